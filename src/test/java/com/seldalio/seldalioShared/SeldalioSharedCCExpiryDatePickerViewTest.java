/*
 * Drives the start activity's card-expiry field through its month-and-year picker dialog and
 * through autofill. pick taps the field, finds the latest dialog's month and year NumberPickers,
 * checks the values they start on, sets new ones and presses a button. autofill feeds in day 15 of
 * a given 1-based month. The tests check the MM/yyyy text, that Cancel changes nothing, that after
 * a rotation the picker writes to the new field, and that an error set on the field stays while
 * the picked date has passed.
 */
package com.seldalio.seldalioShared;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.autofill.AutofillValue;
import android.widget.NumberPicker;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SeldalioSharedCCExpiryDatePickerViewTest {

    private ActivityController<SeldalioSharedStartActivity> controller;
    private SeldalioSharedCCExpiryDatePickerView field;
    /**
     * Taken when the test object is made; the expected values for this month and year come from
     * it.
     */
    private final Calendar now = Calendar.getInstance();
    private final int thisYear = now.get(Calendar.YEAR);

    @Before
    public void start() {
        controller = Robolectric.buildActivity(SeldalioSharedStartActivity.class).setup();
        field = controller.get().findViewById(R.id.expiryDate);
    }

    /** Taps the field, checks where the picker starts, picks and presses a button. */
    private void pick(int startMonth, int startYear, int month, int year, int button) {
        field.performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker monthPicker = picker.findViewById(R.id.picker_month);
        NumberPicker yearPicker = picker.findViewById(R.id.picker_year);
        assertEquals(startMonth, monthPicker.getValue());
        assertEquals(startYear, yearPicker.getValue());
        monthPicker.setValue(month);
        yearPicker.setValue(year);
        picker.getButton(button).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void autofill(int year, int month) {
        Calendar date = Calendar.getInstance();
        // Calendar months are 0-based, so month 3 becomes MARCH. Day 15 keeps the date clear of
        // month edges whatever the time zone.
        date.set(year, month - 1, 15);
        field.autofill(AutofillValue.forDate(date.getTimeInMillis()));
    }

    @Test
    public void pickingWritesMonthAndYear() {
        // The picker starts on this month (MONTH + 1, since the picker is 1-based) and this year;
        // picking 3 and next year writes "03/" followed by next year.
        pick(now.get(Calendar.MONTH) + 1, thisYear, 3, thisYear + 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals("03/" + (thisYear + 1), field.getText().toString());
    }

    @Test
    public void aRotationKeepsThePickerWritingToTheField() {
        field.performClick();
        shadowOf(getMainLooper()).idle();
        // recreate destroys and rebuilds the activity, so the field has to be looked up again, and
        // the restored picker must write to the new field.
        controller.recreate();
        shadowOf(getMainLooper()).idle();
        field = controller.get().findViewById(R.id.expiryDate);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.picker_month)).setValue(4);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(String.format("04/%d", thisYear), field.getText().toString());
    }

    @Test
    public void anExpiredPickKeepsTheErrorAndAValidOneClearsIt() {
        field.setError("expired");
        // May 2020 has passed, so the picker opens on 5/2020. Picking June 2020 keeps the error,
        // and a date next year clears it.
        autofill(2020, 5);
        assertEquals("05/2020", field.getText().toString());
        pick(5, 2020, 6, 2020, DialogInterface.BUTTON_POSITIVE);
        assertEquals("06/2020", field.getText().toString());
        assertEquals("expired", field.getError().toString());

        pick(6, 2020, 6, thisYear + 1, DialogInterface.BUTTON_POSITIVE);
        assertNull(field.getError());
    }

    @Test
    public void cancelChangesNothing() {
        autofill(2027, 3);
        // NEGATIVE leaves the text at 03/2027 even though the picker was moved to 7/2030.
        pick(3, 2027, 7, 2030, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("03/2027", field.getText().toString());
    }

    @Test
    public void autofillKeepsTheMonthAndResetGoesBackToThisMonth() {
        autofill(2027, 3);
        Calendar value = Calendar.getInstance();
        value.setTimeInMillis(field.getAutofillValue().getDateValue());
        assertEquals(Calendar.MARCH, value.get(Calendar.MONTH));
        assertEquals(2027, value.get(Calendar.YEAR));
        // Feeding the field's own autofill value back in must give the same text.
        field.autofill(field.getAutofillValue());
        assertEquals("03/2027", field.getText().toString());

        // reset returns to the current month, zero-padded by %02d, so March gives "03".
        field.reset();
        assertEquals(String.format("%02d/%d", now.get(Calendar.MONTH) + 1, thisYear), field.getText().toString());
    }
}
