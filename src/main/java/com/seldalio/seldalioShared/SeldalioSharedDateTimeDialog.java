/*
 * Shows a full-screen, non-cancelable dialog for choosing a pickup time, with a 24-hour time
 * picker, a date picker and three quick buttons. The chosen time is kept in the shared calendar
 * pickupDateTime, in the zone named by the timezone string resource. onCreate seeds the pickers
 * from an existing dateTimeOutput, or from the current time plus the application's advance limit,
 * or else starts a one-second clock that keeps replacing pickupDateTime with the current time
 * until a picker changes. Ok and each quick button go through setDateTimeOutput, which checks the
 * time, writes dateTimeOutput as yyMMddHHmmss and dismisses on success, while repeated failures
 * offer a call button that asks for CALL_PHONE through EasyPermissions. Picker colours are
 * restyled by looking up framework views by id name and setting their fields through reflection.
 */
package com.seldalio.seldalioShared;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatDialog;
import androidx.fragment.app.FragmentManager;

import com.seldalio.utils.LOG;

import java.lang.reflect.Field;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as the click listener for its four buttons, as the listener for the alert fragment it shows
 * after repeated invalid input, and as the EasyPermissions callback receiver for the call
 * permission.
 */
public class SeldalioSharedDateTimeDialog extends AppCompatDialog
        implements View.OnClickListener, SeldalioSharedAlertDialogFragment.AlertDialogListener,
        EasyPermissions.PermissionCallbacks {

    Context context;
    /**
     * The pickup time being edited; both picker listeners, the quick buttons and the running clock
     * write to it, and setDateTimeOutput validates and formats it.
     */
    Calendar pickupDateTime;
    /**
     * Result in yyMMddHHmmss form in the configured zone; empty means no time chosen, and a
     * non-empty value present when onCreate runs is parsed to seed the pickers.
     */
    String dateTimeOutput = "";
    TimePicker timePicker;
    DatePicker datePicker;
    Button buttonOk;
    Button buttonCancel;
    Button buttonTime10;
    Button buttonTime20;
    Button buttonTime30;
    FragmentManager contextFragmentManager;
    TimeZone timeZone;
    Locale locale;
    SimpleDateFormat serverTimeFormatter;
    /**
     * Extra minutes added on top of the 10, 20 and 30 minute quick offsets; with 5, the buttons
     * add 15, 25 and 35 minutes.
     */
    int atlOffset = 0;
    /**
     * When true, the advance booking limit is neither applied to the initial time nor enforced in
     * setDateTimeOutput.
     */
    boolean editBooking = false;
    /**
     * True while timerRunnable is scheduled on timerHandler; tells stopRunningClock whether there
     * is a callback to remove.
     */
    boolean runningClock = false;
    /**
     * Counts failed validations since the last reset; reaching CALL_ERR_MAX switches the alert to
     * one with a call button.
     */
    int userErrCount = 0;
    final int CALL_ERR_MAX = 3;

    private static final int RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_DATETIME = 601;

    SeldalioSharedAlertDialogFragment adf;
    boolean showADF = false;
    /**
     * Set by the quick buttons while they push hour and minute into the time picker, so the
     * time-changed listener does not copy the picker's half-updated value back into
     * pickupDateTime.
     */
    boolean manualTimeChange = false;

    Handler timerHandler = new Handler();
    /**
     * Each run replaces pickupDateTime with the current time and reschedules itself one second
     * later on the same handler, until stopRunningClock removes it.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateTime();
            timerHandler.postDelayed(this, 1000);
        }
    };

    public SeldalioSharedDateTimeDialog(Context context, int themeResId) {
        super(context, themeResId);

        init(context);
    }

    /**
     * Keeps the context for resources and registers it as owner activity when it is one; the
     * call-permission code reads getOwnerActivity to pass to EasyPermissions.
     */
    private void init(Context ctx) {

        context = ctx;
        if (context instanceof Activity)
            setOwnerActivity((Activity) context);
    }

    /**
     * Button labels are set in onCreate, so a call after that leaves the labels unchanged, while
     * the click handlers read the value at click time.
     */
    public void setATLoffset(int atlOffset) {
        this.atlOffset = atlOffset;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.date_time_fragment);
        // Back press and outside touches cannot close the dialog; in this class it closes through
        // Cancel or a successful setDateTimeOutput.
        setCancelable(false);

        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        buttonOk = findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(this);
        buttonCancel = findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(this);
        buttonTime10 = findViewById(R.id.button10);
        buttonTime10.setOnClickListener(this);
        buttonTime10.setTransformationMethod(null);
        buttonTime20 = findViewById(R.id.button20);
        buttonTime20.setOnClickListener(this);
        buttonTime20.setTransformationMethod(null);
        buttonTime30 = findViewById(R.id.button30);
        buttonTime30.setOnClickListener(this);
        buttonTime30.setTransformationMethod(null);

        // With atlOffset zero or negative the labels keep the layout's text, though the handlers
        // still add atlOffset.
        if (atlOffset > 0) {
            buttonTime10.setText(context.getString(R.string.in_mins, atlOffset + 10));
            buttonTime20.setText(context.getString(R.string.in_mins, atlOffset + 20));
            buttonTime30.setText(context.getString(R.string.in_mins, atlOffset + 30));
        }

        timePicker = findViewById(R.id.timePickerView);
        timePicker.setIs24HourView(true);
        // Blocking descendant focus keeps the picker's inner number fields from taking focus.
        timePicker.setDescendantFocusability(TimePicker.FOCUS_BLOCK_DESCENDANTS);

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                // Changes made while a quick button is seeding are ignored here; any other change
                // copies hour and minute into pickupDateTime and stops the clock so it no longer
                // overwrites the chosen time.
                if (!manualTimeChange) {
                    pickupDateTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    pickupDateTime.set(Calendar.MINUTE, minute);
                    stopRunningClock();
                    LOG.i("BOOKER", "TIME CHANGED:" + pickupDateTime);
                }
            }
        });

        datePicker = findViewById(R.id.datePicker);
        try {
            datePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
        } catch (Exception e) {
        }

        int advanceTimePickupLimit = SeldalioSharedApplication.getInstance().advanceTimeLimit();

        timeZone = TimeZone.getTimeZone(context.getString(R.string.timezone));
        locale = new Locale(context.getString(R.string.language));
        serverTimeFormatter = new SimpleDateFormat("HH:mm, EEE, dd MMM yyyy", locale);
        serverTimeFormatter.setTimeZone(timeZone);
        // Same pattern setDateTimeOutput writes with, so a value it produced parses back here.
        SimpleDateFormat serverDateFormatter = new SimpleDateFormat("yyMMddHHmmss");
        serverDateFormatter.setTimeZone(timeZone);

        try {

            Calendar tempCalender = getCalender();
            // pickupDateTime is a copy, so the add below leaves tempCalender at the current time.
            pickupDateTime = (Calendar) tempCalender.clone();
            // This call will effectively set the
            // pickupDateTime to the current time + advance pickup time limit.

            pickupDateTime.add(Calendar.MINUTE, SeldalioSharedApplication.getInstance().advanceTimeLimit());
            LOG.i("BOOKER", "onCreate DateTimeDialog: " + dateTimeOutput);

            // Seeds the date picker with now plus the advance limit; its listener writes each date
            // change into pickupDateTime and stops the clock, and it also fires for the updateDate
            // calls below.
            datePicker.init(pickupDateTime.get(Calendar.YEAR),
                    pickupDateTime.get(Calendar.MONTH),
                    pickupDateTime.get(Calendar.DAY_OF_MONTH),
                    new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker view, int yearChosen,
                                                  int monthOfYear, int dayOfMonth) {
                            pickupDateTime.set(yearChosen, monthOfYear, dayOfMonth);
                            stopRunningClock();
                            LOG.i("BOOKER", "DATE CHANGED:" + pickupDateTime);
                        }
                    });

            // A stored time seeds the pickers, or the current time does if the stored one is
            // earlier; a parse failure jumps to the catch, skipping time seeding and colour
            // styling and leaving pickupDateTime at now plus the advance limit.
            if (dateTimeOutput.length() > 0) {
                Date dateInMessage = serverDateFormatter.parse(dateTimeOutput);
                LOG.i("BOOKER", "Time: " + dateInMessage);

                //   A previously set booking time may already have passed
                if (dateInMessage.before(tempCalender.getTime())) {
                    pickupDateTime.setTime(tempCalender.getTime());
                    setTime(Calendar.HOUR_OF_DAY, pickupDateTime.get(Calendar.HOUR_OF_DAY));

                    // Setting the hour fires the time listener when the hour changes, which copies
                    // the new hour with the picker's old minute into pickupDateTime; resetting
                    // pickupDateTime before reading the minute keeps that stale minute out.
                    pickupDateTime.setTime(tempCalender.getTime());
                    setTime(Calendar.MINUTE, pickupDateTime.get(Calendar.MINUTE));

                    datePicker.updateDate(pickupDateTime.get(Calendar.YEAR),
                            pickupDateTime.get(Calendar.MONTH),
                            pickupDateTime.get(Calendar.DAY_OF_MONTH));
                    stopRunningClock();
                } else {
                    pickupDateTime.setTime(dateInMessage);
                    setTime(Calendar.HOUR_OF_DAY, pickupDateTime.get(Calendar.HOUR_OF_DAY));

                    pickupDateTime.setTime(dateInMessage);
                    setTime(Calendar.MINUTE, pickupDateTime.get(Calendar.MINUTE));

                    datePicker.updateDate(pickupDateTime.get(Calendar.YEAR),
                            pickupDateTime.get(Calendar.MONTH),
                            pickupDateTime.get(Calendar.DAY_OF_MONTH));
                    stopRunningClock();
                }

            } else if (!editBooking && (advanceTimePickupLimit > 0)) {
                // No stored time and not editing: the pickers start at now plus the limit, e.g.
                // 14:05 with a 30 minute limit shows 14:35.
                tempCalender.add(Calendar.MINUTE, advanceTimePickupLimit);
                pickupDateTime.setTime(tempCalender.getTime());
                setTime(Calendar.HOUR_OF_DAY, pickupDateTime.get(Calendar.HOUR_OF_DAY));

                pickupDateTime.setTime(tempCalender.getTime());
                setTime(Calendar.MINUTE, pickupDateTime.get(Calendar.MINUTE));

                datePicker.updateDate(pickupDateTime.get(Calendar.YEAR),
                        pickupDateTime.get(Calendar.MONTH),
                        pickupDateTime.get(Calendar.DAY_OF_MONTH));
            } else {
                // Reached when editing or when the limit is not positive; the clock starts at once
                // and its ticks update pickupDateTime without moving the pickers.
                timerHandler.postDelayed(timerRunnable, 0);
                runningClock = true;
            }

            // Hides the date picker's calendar view and restyles both pickers; exceptions from the
            // styling helpers are swallowed so the dialog still opens.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                datePicker.setCalendarViewShown(false);
                try {
                    set_timepicker_text_colour();
                    set_datepicker_text_colour();
                } catch (Exception e) {

                }
            }
        } catch (ParseException pe) {
            LOG.i("BOOKER", "Error in parsing pickup time set :" + dateTimeOutput);
        }


    }


    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.buttonCancel) {
            // Cleared so anything reading dateTimeOutput after dismissal sees no choice.
            dateTimeOutput = "";
            stopRunningClock();
            dismiss();

        } else if (id == R.id.buttonOk) {

            // Validation decides whether the dialog closes; on failure it stays open behind an
            // alert.
            setDateTimeOutput();

        } else if (id == R.id.button10) {
            // Example with atlOffset 5 at 23:58: updateTime resets to now, adding 15 gives 00:13
            // the next day, and both pickers are moved before validation; the flag stays true
            // until both time fields are set.
            manualTimeChange = true;
            stopRunningClock();
            updateTime();
            pickupDateTime.add(Calendar.MINUTE, atlOffset + 10);
            setTime(Calendar.HOUR_OF_DAY, pickupDateTime.get(Calendar.HOUR_OF_DAY));
            setTime(Calendar.MINUTE, pickupDateTime.get(Calendar.MINUTE));
            datePicker.updateDate(pickupDateTime.get(Calendar.YEAR), pickupDateTime.get(Calendar.MONTH),
                    pickupDateTime.get(Calendar.DAY_OF_MONTH));
            manualTimeChange = false;
            LOG.i("BOOKER", "CALENDAR 10 mins to cur time = " + pickupDateTime);
            setDateTimeOutput();

        } else if (id == R.id.button20) {
            manualTimeChange = true;
            stopRunningClock();
            updateTime();
            pickupDateTime.add(Calendar.MINUTE, atlOffset + 20);
            LOG.i("BOOKER","UPDATED TIME 1" + pickupDateTime.getTime());
            setTime(Calendar.HOUR_OF_DAY, pickupDateTime.get(Calendar.HOUR_OF_DAY));
            setTime(Calendar.MINUTE, pickupDateTime.get(Calendar.MINUTE));
            datePicker.updateDate(pickupDateTime.get(Calendar.YEAR), pickupDateTime.get(Calendar.MONTH),
                    pickupDateTime.get(Calendar.DAY_OF_MONTH));
            LOG.i("BOOKER","UPDATED TIME 2" + pickupDateTime.getTime());
            manualTimeChange = false;
            setDateTimeOutput();

        } else if (id == R.id.button30) {
            manualTimeChange = true;
            stopRunningClock();
            updateTime();
            pickupDateTime.add(Calendar.MINUTE, atlOffset + 30);
            LOG.i("BOOKER","UPDATED TIME 1" + pickupDateTime.getTime());
            setTime(Calendar.HOUR_OF_DAY, pickupDateTime.get(Calendar.HOUR_OF_DAY));
            setTime(Calendar.MINUTE, pickupDateTime.get(Calendar.MINUTE));
            datePicker.updateDate(pickupDateTime.get(Calendar.YEAR), pickupDateTime.get(Calendar.MONTH),
                    pickupDateTime.get(Calendar.DAY_OF_MONTH));
            LOG.i("BOOKER","UPDATED TIME 2" + pickupDateTime.getTime());
            manualTimeChange = false;
            setDateTimeOutput();
        }

    }

    /**
     * Checks three bounds in order: not before the current minute, not before now plus the advance
     * limit unless editing or the limit is not positive, and not after one year past the current
     * minute. Success writes dateTimeOutput, stops the clock and dismisses; failure leaves
     * dateTimeOutput unchanged and shows an alert with the matching message.
     */
    public void setDateTimeOutput() {
        boolean rc = false;
        String errorMsg = "";

        SimpleDateFormat serverDateFormatter = new SimpleDateFormat("yyMMddHHmmss");
        serverDateFormatter.setTimeZone(timeZone);


        Calendar tempCal = getCalender();
        // Seconds and milliseconds are zeroed so a pickup in the current minute is measured from
        // that minute's start.
        tempCal.set(tempCal.get(Calendar.YEAR), tempCal.get(Calendar.MONTH),
                tempCal.get(Calendar.DATE), tempCal.get(Calendar.HOUR_OF_DAY),
                tempCal.get(Calendar.MINUTE), 0);
        tempCal.set(Calendar.MILLISECOND, 0);


        int advanceTimePickupLimit = SeldalioSharedApplication.getInstance().advanceTimeLimit();

        // Example: at 14:05:40 the bound is 14:05:00, so a pickup of 14:05 with any seconds passes
        // this check.
        if (pickupDateTime.before(tempCal)) {
            errorMsg = context.getString(R.string.pickup_time_passed);
        } else {
            rc = true;
            if (advanceTimePickupLimit > 0 && !editBooking) {
                try {
                    // With a 30 minute limit at 14:05:40 the pickup must be at or after 14:35:00;
                    // on success the bound is moved back to the current minute for the year check.
                    tempCal.add(Calendar.MINUTE, advanceTimePickupLimit);
                    rc = !pickupDateTime.before(tempCal);
                    if (rc) {
                        tempCal.add(Calendar.MINUTE, -advanceTimePickupLimit);
                    }
                } catch (Exception e) {
                    // Any exception in the advance-limit check counts as passing it.
                    rc = true;
                }
                if (!rc) {
                    try {
                        errorMsg = context.getString(R.string.book_in_advance, advanceTimePickupLimit);
                    } catch (Exception e) {
                    }
                }
            }

            if (rc) {
                // so far so good, let's test to see makes sense
                tempCal.add(Calendar.YEAR, 1);
                // tempCal is now the current minute plus one year; a pickup exactly on that
                // instant is still accepted.
                if (pickupDateTime.after(tempCal)) {
                    errorMsg = context.getString(R.string.pickup_time_over_year_old);
                    rc = false;
                } else {
                    dateTimeOutput = serverDateFormatter.format(pickupDateTime.getTime());
                    LOG.i("BOOKER", "CALENDAR SET: " + pickupDateTime + " dateTimeOutput = " + dateTimeOutput);
                }
            }
        }

        if (rc) {
            if (runningClock) {
                timerHandler.removeCallbacks(timerRunnable);
                runningClock = false;
            }
            dismiss();
        } else {
            // The count resets when it reaches CALL_ERR_MAX, so with 3 the OK-and-call alert
            // appears on failures 3, 6, 9 and reports to onAlertDialogDone; other failures show a
            // plain OK alert with no listener set here.
            userErrCount++;

            if (userErrCount >= CALL_ERR_MAX) {
                userErrCount = 0;
                adf = SeldalioSharedAlertDialogFragment.instance(0,
                        errorMsg,
                        null,
                        SeldalioSharedAlertDialogFragment.BUTTON_OKCALL, 0);
                adf.setClickListener(this);

            } else {
                adf = SeldalioSharedAlertDialogFragment.instance(0,
                        errorMsg,
                        null,
                        SeldalioSharedAlertDialogFragment.BUTTON_OK, 0);

            }
            adf.show(contextFragmentManager, null);

        }
    }

    /**
     * Returns a new calendar at the current instant in the configured zone on each call, so
     * callers may shift it without touching other state.
     */
    private Calendar getCalender() {

        return Calendar.getInstance(TimeZone.getTimeZone(context.getString(R.string.timezone)));
    }

    private boolean isValid() {

        return true;
    }

    /**
     * Replaces pickupDateTime with a fresh current-time calendar rather than changing the old one;
     * the listeners read the field, so they follow the new instance.
     */
    private void updateTime() {

        pickupDateTime = getCalender();

    }

    /**
     * The window goes on dismiss, and also when the owner activity is destroyed with the dialog
     * still shown; the clock must not outlive it.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopRunningClock();
    }

    /**
     * Called from both picker listeners, Cancel, the quick buttons, onCreate and window detach;
     * the flag skips removal when no callback is scheduled.
     */
    private void stopRunningClock() {

        if (runningClock) {
            timerHandler.removeCallbacks(timerRunnable);
            runningClock = false;
        }
    }

    @Override
    public void onAlertDialogDone(int sourceId, int button, int myStatus) {
        //CHECK IF CALL BUTTON PRESSED AND ALERT TYPE IS CALL
        if (button == SeldalioSharedAlertDialogFragment.BUTTON_OKCALL) {
            if (myStatus == SeldalioSharedAlertDialogFragment.ALERT_CALL) {
               contactTaxiCompany();
            }
        }
    }

    /**
     * With CALL_PHONE held it calls at once; otherwise it asks with the rationale string under
     * request code 601, and the AfterPermissionGranted annotation lets EasyPermissions run this
     * method again once that code is granted.
     */
    @AfterPermissionGranted(RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_DATETIME)
    private void contactTaxiCompany() {
        String[] perms = {Manifest.permission.CALL_PHONE};
        Activity activity = getOwnerActivity();

        if (EasyPermissions.hasPermissions(activity, perms)) {
            SeldalioSharedApplication.getInstance().callTaxiCompany();
        } else {
            // Do not have permissions, request them now

            EasyPermissions.requestPermissions(activity, activity.getString(R.string.rationale_call),
                    RC_CALL_PHONE_FOR_TAXI_COMPANY_SHARED_DATETIME, perms);
        }
    }

    /**
     * EasyPermissions turns the raw result into onPermissionsGranted or onPermissionsDenied on
     * this dialog, and re-invokes the annotated method for code 601 when granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        //  Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, SeldalioSharedDateTimeDialog.this);
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        LOG.d("BOOKER", "onPermissionsDenied:" + requestCode + ":" + perms.size());

        // Handle negative (Deny) button
        Activity activity = getOwnerActivity();
        // A permanent denial cannot be asked again from the app, so the user is offered the app
        // settings screen instead.
        if (EasyPermissions.somePermissionPermanentlyDenied(activity, perms)) {
            new AppSettingsDialog.Builder(activity).build().show();
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        LOG.d("BOOKER", "onPermissionsGranted:" + requestCode + ":" + perms.size());
    }

    //.......This method is used to set the time, ...i.e.. hours & minutes in time picker.
    //.......It's implemented because 'setCurrentHour' & 'setCurrentMinute' methods are deprecated
    public void setTime(int what, int value) {
        // what is a Calendar field constant; only HOUR_OF_DAY and MINUTE change the picker, and
        // any other value is ignored.
        LOG.i("BOOKER", "MINUTE: " + value);
        if (what == Calendar.HOUR_OF_DAY) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.setHour(value);
            } else {
                timePicker.setCurrentHour(value);
            }
        } else if (what == Calendar.MINUTE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                timePicker.setMinute(value);
            } else {
                timePicker.setCurrentMinute(value);
            }
        }
    }

    private void set_timepicker_text_colour() {
        Resources system = Resources.getSystem();
        // getIdentifier finds the framework's own view ids by name and returns 0 when a name is
        // unknown.
        int hourNumberPickerId = system.getIdentifier("hour", "id", "android");
        int minuteNumberPickerId = system.getIdentifier("minute", "id", "android");

        int dividerId = system.getIdentifier("divider", "id", "android");
        NumberPicker hourNumberPicker = timePicker.findViewById(hourNumberPickerId);
        NumberPicker minuteNumberPicker = timePicker.findViewById(minuteNumberPickerId);

        try {
            TextView dividerTextView = timePicker.findViewById(dividerId);
            if (dividerTextView != null) {
                // The divider between hour and minute is set to white, apart from the list-item
                // colour used for the wheels.
                int colourText =  SeldalioSharedApplication.getInstance().getResources().getColor(android.R.color.white);
                dividerTextView.setTextColor(colourText);
            }
        }catch (Exception e){
        }

        set_numberpicker_text_colour(hourNumberPicker);
        set_numberpicker_text_colour(minuteNumberPicker);
        setDividerColor(hourNumberPicker);
        setDividerColor(minuteNumberPicker);
    }

    /**
     * Same framework-id lookup as for the time picker, applied to the spinner day, month and year
     * pickers; there is no divider text here.
     */
    private void set_datepicker_text_colour() {
        Resources system = Resources.getSystem();
        int day = system.getIdentifier("day", "id", "android");
        int month = system.getIdentifier("month", "id", "android");
        int year = system.getIdentifier("year", "id", "android");
        NumberPicker datePicker_d = datePicker.findViewById(day);
        NumberPicker datePicker_m = datePicker.findViewById(month);
        NumberPicker datePicker_y = datePicker.findViewById(year);
        set_numberpicker_text_colour(datePicker_d);
        set_numberpicker_text_colour(datePicker_m);
        set_numberpicker_text_colour(datePicker_y);
        setDividerColor(datePicker_d);
        setDividerColor(datePicker_m);
        setDividerColor(datePicker_y);
    }

    /**
     * Reads the private mSelectorWheelPaint field of the picker's exact class through reflection,
     * so a class without that field, or a null picker, ends in the outer catch and is only logged.
     * For each EditText child it sets the text colour and the paint that draws the other wheel
     * values.
     */
    private void set_numberpicker_text_colour(NumberPicker number_picker) {
        try {
            final int count = number_picker.getChildCount();
            final int color = SeldalioSharedApplication.getInstance().getResources().getColor(R.color.ex_list_item_text_color);
            for (int i = 0; i < count; ++i) {
                View child = number_picker.getChildAt(i);
                Field selectorWheelPaintField = number_picker.getClass()
                        .getDeclaredField("mSelectorWheelPaint");
                selectorWheelPaintField.setAccessible(true);
                try {
                    if(EditText.class.isAssignableFrom(child.getClass())) {
                        ((EditText)child).setTextColor(color);
                        ((Paint) selectorWheelPaintField.get(number_picker)).setColor(color);
                    }
                } catch (Exception e) {
                    LOG.e("BOOKER","inner set_numberpicker_text_colour " + e.getMessage());
                }
                number_picker.invalidate();
            }
        } catch (Exception e) {
            LOG.e("BOOKER","set_numberpicker_text_colour" + e.getMessage());
        }
    }

    /**
     * Replaces the private mSelectionDivider drawable with a solid colour; the loop body ignores
     * i, so the same drawable is set once per child, a picker with no children keeps its divider,
     * and null pickers are skipped.
     */
    private void setDividerColor(NumberPicker picker) {

        if (picker != null ) {
            final int count = picker.getChildCount();
            for(int i = 0; i < count; i++){
                try{
                    Field dividerField = picker.getClass().getDeclaredField("mSelectionDivider");
                    dividerField.setAccessible(true);
                    ColorDrawable colorDrawable = new ColorDrawable(picker.getResources().getColor(R.color.ex_list_item_text_color));
                    dividerField.set(picker, colorDrawable);
                    picker.invalidate();
                }
                catch(Exception e){
                    LOG.e("BOOKER","setDividerColor" + e.getMessage());
                }
            }
        }

    }
}
