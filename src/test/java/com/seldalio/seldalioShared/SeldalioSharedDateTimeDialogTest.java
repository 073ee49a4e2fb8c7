/*
 * Tests the pickup date-time dialog opened from the start activity. start stores an advance-time
 * limit in the app settings before it builds the activity, presses the pickup button and takes the
 * dialog from the activity's field. Other helpers click the dialog's buttons and return any alert
 * that appears, move the date picker relative to today in the service time zone, and measure how
 * many minutes ahead the picked time lies. The tests cover the opening time, the presets, the
 * alerts for bad times, the live clock, and the Call path through the CALL_PHONE permission.
 */
package com.seldalio.seldalioShared;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

@RunWith(RobolectricTestRunner.class)
public class SeldalioSharedDateTimeDialogTest {

    private static final long MINUTE = 60_000;
    /**
     * pickDay and output use this zone so that picked days and formatted times are in the
     * service's zone rather than the device's.
     */
    private final TimeZone serviceZone =
            TimeZone.getTimeZone(RuntimeEnvironment.getApplication().getString(R.string.timezone));
    private static final String[] CALL_PHONE = {Manifest.permission.CALL_PHONE};
    private ActivityController<SeldalioSharedStartActivity> controller;
    private SeldalioSharedStartActivity activity;

    private SeldalioSharedDateTimeDialog start(int advanceTimeLimit) {
        // commit rather than apply, so the value is written before the activity and its dialog are
        // built.
        RuntimeEnvironment.getApplication()
                .getSharedPreferences(SeldalioSharedApplication.SETTINGS, 0).edit()
                .putInt(SeldalioSharedApplication.ADVANCE_TIME_LIMIT, advanceTimeLimit).commit();
        controller = Robolectric.buildActivity(SeldalioSharedStartActivity.class).setup();
        activity = controller.get();
        return clickPickupTime();
    }

    private SeldalioSharedDateTimeDialog clickPickupTime() {
        activity.findViewById(R.id.buttonPickupTime).performClick();
        shadowOf(getMainLooper()).idle();
        return activity.dateTimeDialog;
    }

    /** Clicks a button of the dialog; returns the alert that it brings up, or null. */
    private AlertDialog click(SeldalioSharedDateTimeDialog dialog, int id) {
        dialog.findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
        android.app.Dialog latest = ShadowDialog.getLatestDialog();
        // The latest dialog may be the date-time dialog itself or an alert already closed; only an
        // AlertDialog still showing counts, so a click that raises no alert gives null.
        return latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
    }

    private static String message(AlertDialog alert) {
        return ((TextView) alert.findViewById(android.R.id.message)).getText().toString();
    }

    private void pickDay(SeldalioSharedDateTimeDialog dialog, int field, int amount) {
        Calendar day = Calendar.getInstance(serviceZone);
        day.add(field, amount);
        // updateDate takes a 0-based month, the same as Calendar.MONTH.
        dialog.datePicker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    private String output(SeldalioSharedDateTimeDialog dialog) {
        // The format that dateTimeOutput holds, for example 200101120000 for noon on 1 January
        // 2020.
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss");
        format.setTimeZone(serviceZone);
        return format.format(dialog.pickupDateTime.getTime());
    }

    private static long minutesAhead(SeldalioSharedDateTimeDialog dialog) {
        // Rounds to the nearest minute so the seconds that pass while a test runs do not change
        // the count; 29.9 minutes gives 30.
        return Math.round((dialog.pickupDateTime.getTimeInMillis() - System.currentTimeMillis()) / (double) MINUTE);
    }

    @Test
    public void opensPastTheAdvanceLimitAndOkKeepsThePickedTime() throws InterruptedException {
        // OK counts the limit from the start of the current minute, so open and confirm in one.
        while (Calendar.getInstance().get(Calendar.SECOND) >= 55)
            Thread.sleep(100);
        SeldalioSharedDateTimeDialog dialog = start(30);
        assertTrue(dialog.isShowing());
        assertTrue(dialog.timePicker.is24HourView());
        // With a limit set, the dialog opens on now plus 30 minutes and its clock does not run.
        assertFalse(dialog.runningClock);
        assertEquals(30, minutesAhead(dialog));
        assertEquals(dialog.pickupDateTime.get(Calendar.HOUR_OF_DAY), dialog.timePicker.getHour());
        assertEquals(dialog.pickupDateTime.get(Calendar.MINUTE), dialog.timePicker.getMinute());

        // A valid OK raises no alert, closes the dialog, and through the dismiss listener writes
        // the formatted time to the field.
        assertNull(click(dialog, R.id.buttonOk));
        assertFalse(dialog.isShowing());
        assertEquals(output(dialog), ((TextView) activity.findViewById(R.id.pickupTime)).getText().toString());
    }

    @Test
    public void reopeningShowsThePresetAndCancelClearsIt() {
        SeldalioSharedDateTimeDialog first = start(0);
        // The 30-minute preset closes the first dialog. The second is seeded from the text that
        // the first wrote, so it opens on the same time with the clock stopped.
        click(first, R.id.button30);
        SeldalioSharedDateTimeDialog second = clickPickupTime();
        assertFalse(second.runningClock);
        assertEquals(first.pickupDateTime.get(Calendar.HOUR_OF_DAY), second.timePicker.getHour());
        assertEquals(first.pickupDateTime.get(Calendar.MINUTE), second.timePicker.getMinute());
        assertEquals(first.pickupDateTime.get(Calendar.DAY_OF_MONTH), second.datePicker.getDayOfMonth());

        // Cancel empties the output, and the dismiss listener copies that empty text to the field.
        click(second, R.id.buttonCancel);
        assertFalse(second.isShowing());
        assertEquals("", second.dateTimeOutput);
        assertEquals("", ((TextView) activity.findViewById(R.id.pickupTime)).getText().toString());
    }

    @Test
    public void withoutLimitTheClockRunsUntilAPickerIsTouched() {
        SeldalioSharedDateTimeDialog dialog = start(0);
        assertTrue(dialog.runningClock);
        assertEquals(0, minutesAhead(dialog));
        // Changing a picker stops the clock, so the chosen time stops following now.
        dialog.timePicker.setHour((dialog.timePicker.getHour() + 1) % 24);
        assertFalse(dialog.runningClock);
    }

    @Test
    public void theClockStopsWhenTheActivityIsDestroyed() {
        SeldalioSharedDateTimeDialog dialog = start(0);
        // The tick callback stays posted while the clock runs, and destroying the activity must
        // remove it.
        assertTrue(dialog.timerHandler.hasCallbacks(dialog.timerRunnable));
        controller.pause().stop().destroy();
        assertFalse(dialog.timerHandler.hasCallbacks(dialog.timerRunnable));
    }

    @Test
    public void aPresetThatHasPassedShowsNow() {
        start(30).dismiss();
        SeldalioSharedDateTimeDialog dialog = new SeldalioSharedDateTimeDialog(activity, 0);
        // A preset in 2020 has passed, so the dialog shows now instead, 0 minutes ahead.
        dialog.dateTimeOutput = "200101120000";
        dialog.show();
        assertEquals(0, minutesAhead(dialog));
        assertEquals(dialog.pickupDateTime.get(Calendar.HOUR_OF_DAY), dialog.timePicker.getHour());
        assertEquals(dialog.pickupDateTime.get(Calendar.MINUTE), dialog.timePicker.getMinute());
    }

    @Test
    public void badTimesShowAnAlertAndKeepTheDialog() {
        SeldalioSharedDateTimeDialog dialog = start(60);
        // Yesterday gives the passed alert. Ten minutes ahead under a 60-minute limit gives the
        // advance alert without Call. Two years ahead gives the over-a-year alert, which has Call;
        // as in pressCall, Call appears on the third failed attempt.
        pickDay(dialog, Calendar.DAY_OF_MONTH, -1);
        assertEquals(activity.getString(R.string.pickup_time_passed), message(click(dialog, R.id.buttonOk)));

        AlertDialog alert = click(dialog, R.id.button10);
        assertEquals(activity.getString(R.string.book_in_advance, 60), message(alert));
        assertFalse(alert.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        // The alert is closed before the next click so that click finds a new one.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        pickDay(dialog, Calendar.YEAR, 2);
        alert = click(dialog, R.id.buttonOk);
        assertEquals(activity.getString(R.string.pickup_time_over_year_old), message(alert));
        assertTrue(alert.getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        assertTrue(dialog.isShowing());
        // Failures keep the dialog open and leave its output empty.
        assertEquals("", dialog.dateTimeOutput);
    }

    @Test
    public void anEditedBookingSkipsTheAdvanceLimit() {
        SeldalioSharedDateTimeDialog dialog = start(60);
        // editBooking skips the 60-minute limit, so a time 10 minutes ahead is accepted and
        // written out.
        dialog.editBooking = true;
        assertNull(click(dialog, R.id.button10));
        assertEquals(10, minutesAhead(dialog));
        assertEquals(output(dialog), dialog.dateTimeOutput);
    }

    @Test
    public void presetsAddTheAtlOffset() {
        start(0).dismiss();
        SeldalioSharedDateTimeDialog dialog = new SeldalioSharedDateTimeDialog(activity, 0);
        dialog.contextFragmentManager = activity.getSupportFragmentManager();
        // An offset of 15 is added to every preset: the 30 button reads 45, and the 10 button
        // books 25 minutes ahead.
        dialog.setATLoffset(15);
        dialog.show();
        assertEquals("In 45 mins", ((Button) dialog.findViewById(R.id.button30)).getText().toString());
        assertNull(click(dialog, R.id.button10));
        assertEquals(25, minutesAhead(dialog));
        assertFalse(dialog.isShowing());
    }

    /** Fails three times, presses the third alert's Call, and returns the permission request. */
    private ShadowActivity.PermissionsRequest pressCall() {
        // A limit of 0 with yesterday's date makes each OK fail the same way, and the third alert
        // offers Call.
        SeldalioSharedDateTimeDialog dialog = start(0);
        pickDay(dialog, Calendar.DAY_OF_MONTH, -1);
        AlertDialog alert = null;
        for (int i = 0; i < 3; i++) {
            alert = click(dialog, R.id.buttonOk);
        }
        assertEquals(activity.getString(R.string.call), alert.getButton(DialogInterface.BUTTON_NEUTRAL).getText());
        alert.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(getMainLooper()).idle();
        // The permission has not been granted yet, so Call requests CALL_PHONE instead of
        // dialling.
        return shadowOf(activity).getLastRequestedPermission();
    }

    @Test
    public void callAsksForThePermissionThenDialsTheCompany() {
        ShadowActivity.PermissionsRequest request = pressCall();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        Application app = RuntimeEnvironment.getApplication();
        // Asking for the permission, and no call yet.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app).getNextStartedActivity().getAction());

        // The grant is set on the shadow before the result arrives, since dialling needs it; the
        // activity passes the result on to the dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(request.requestCode, CALL_PHONE,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + activity.getString(R.string.taxi_company_number), call.getDataString());
    }

    @Test
    public void aPermanentRefusalOpensTheAppSettingsDialog() {
        ShadowActivity.PermissionsRequest request = pressCall();
        // A denial here is treated as permanent, so the settings dialog holder activity from the
        // easypermissions library starts next.
        activity.onRequestPermissionsResult(request.requestCode, CALL_PHONE,
                new int[]{PackageManager.PERMISSION_DENIED});
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), next.getComponent().getClassName());
    }
}
