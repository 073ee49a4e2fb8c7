/*
 * A text field that holds a card expiry as a 1-based month and a year, shows it as MM/YYYY, and
 * exposes it to Android autofill as a date. Autofill, reset and the dialog's OK button all go
 * through setDate, which stores both values, clears any error when Stripe's Card check passes, and
 * rewrites the text. tempCalendar is one shared scratch Calendar reused by getCalendar, autofill
 * and reset, so each call overwrites what the previous one left in it. The nested fragment reads
 * the stored values to seed its pickers and writes the choice back through onDateSet.
 */
package com.seldalio.seldalioShared;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.autofill.AutofillValue;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.stripe.android.model.Card;

import java.lang.reflect.Field;
import java.util.Calendar;

public class SeldalioSharedCCExpiryDatePickerView extends AppCompatEditText {

    private static final int CC_EXP_YEARS_COUNT = 5;
    private int expYear;
    private int expMonth;
    private final Calendar tempCalendar;


    public SeldalioSharedCCExpiryDatePickerView(Context context) {
        this(context, null);
    }

    public SeldalioSharedCCExpiryDatePickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeldalioSharedCCExpiryDatePickerView(Context context, AttributeSet attrs,
                                 int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tempCalendar = Calendar.getInstance();
        // Calendar.MONTH is 0-based, so March gives 2 and expMonth becomes 3.
        this.expYear = tempCalendar.get(Calendar.YEAR);
        this.expMonth = tempCalendar.get(Calendar.MONTH)+1;
    }

    private Calendar getCalendar() {
        // clear() drops the time and other fields, so the result is midnight on the first of the
        // month; 12/2030 gives 1 December 2030 with month index 11.
        tempCalendar.clear();
        tempCalendar.set(Calendar.YEAR, expYear);
        tempCalendar.set(Calendar.MONTH, expMonth - 1);
        tempCalendar.set(Calendar.DAY_OF_MONTH, 1);
        return tempCalendar;
    }

    @Override
    public int getAutofillType () {
        // Declaring a date type makes autofill exchange millisecond values rather than text.
        return AUTOFILL_TYPE_DATE;
    }

    @Nullable
    @Override
    public AutofillValue getAutofillValue() {
        // Day and time are fixed by getCalendar, so only month and year carry meaning.
        return AutofillValue.forDate(getCalendar().getTimeInMillis());
    }

    @Override
    public void autofill(final AutofillValue value) {
        // Null and non-date values are ignored; the day and time in a date value are dropped.
        if (value != null && value.isDate()) {
            final long dateMillis = value.getDateValue();
            tempCalendar.setTimeInMillis(dateMillis);
            this.setDate(tempCalendar.get(Calendar.YEAR), tempCalendar.get(Calendar.MONTH)+1);
        }
    }

    private void setDate(int expYear, int expMonth) {
        this.expYear = expYear;
        this.expMonth = expMonth;
        // An invalid date keeps whatever error is already shown; this method never sets one.
        if (isValidExpMonthYear())
            this.setError(null);
        // Month 3 and year 2027 show as 03/2027: the month is zero-padded, the year is not.
        this.setText(String.format("%02d/%d", this.expMonth, this.expYear));
    }

    private boolean isValidExpMonthYear() {
        // Only month and year go into the Card, with number and CVC null, so only its expiry check
        // is used.
        return new Card.Builder(null, this.expMonth, this.expYear, null).build().validateExpiryDate();
    }

    public void reset() {
        // Resets to the current month and year rather than to an empty field.
        this.tempCalendar.setTimeInMillis(System.currentTimeMillis());
        this.setDate(this.tempCalendar.get(Calendar.YEAR), this.tempCalendar.get(Calendar.MONTH)+1);
    }

    public void showDatePickerDialog(FragmentManager fm) {
        ExpiryDatePickerFragment datePicker = new ExpiryDatePickerFragment();
        // The direct reference serves the first show; the id in the arguments lets a recreated
        // fragment find the field again, so the field needs an id.
        datePicker.parent = this;
        Bundle args = new Bundle();
        args.putInt("parentId", getId());
        datePicker.setArguments(args);
        datePicker.show(fm, "datePicker");
    }

    @SuppressLint("ValidFragment")
    public static class ExpiryDatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        private SeldalioSharedCCExpiryDatePickerView parent;


        public static void setNumberPickerTextColor(NumberPicker numberPicker, int color)
        {
            // The wheel is drawn with a private Paint that has no setter, so reflection reaches
            // it; if that fails the warning is logged and only the text children below are
            // recoloured.
            try{
                Field selectorWheelPaintField = numberPicker.getClass()
                        .getDeclaredField("mSelectorWheelPaint");
                selectorWheelPaintField.setAccessible(true);
                ((Paint)selectorWheelPaintField.get(numberPicker)).setColor(color);
            }
            catch(NoSuchFieldException e){
                Log.w("setNPTextColor", e);
            }
            catch(IllegalAccessException e){
                Log.w("setNPTextColor", e);
            }
            catch(IllegalArgumentException e){
                Log.w("setNPTextColor", e);
            }

            // The child EditText shows the value while it is being edited and is coloured apart
            // from the wheel.
            final int count = numberPicker.getChildCount();
            for(int i = 0; i < count; i++){
                View child = numberPicker.getChildAt(i);
                if(child instanceof EditText){
                    ((EditText)child).setTextColor(color);
                }
            }
            // Redraws so the new colour shows at once.
            numberPicker.invalidate();
        }


        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // A fragment recreated after a rotation finds the new field by its id.
            if (parent == null)
                parent = getActivity().findViewById(getArguments().getInt("parentId"));
            // Start the pickers at the parent's current expiry month and year
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.ExpiryDatePickerTheme);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View view = inflater.inflate(R.layout.card_expiry_date, null);

            final NumberPicker month = view.findViewById(R.id.picker_month);
            final NumberPicker year = view.findViewById(R.id.picker_year);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                setNumberPickerTextColor(month, ContextCompat.getColor(getContext(), R.color.ex_list_item_text_color));
                setNumberPickerTextColor(year, ContextCompat.getColor(getContext(), R.color.ex_list_item_text_color));
            }

            // Months run 1 to 12, the same 1-based form as expMonth.
            month.setMinValue(1);
            month.setMaxValue(12);
            month.setValue(parent.expMonth);

            int currentYear = parent.expYear;
            // The range starts at the stored year, not today's, and spans 11 years: a stored 2027
            // allows 2027 to 2037, so earlier years cannot be picked once a later one is saved.
            year.setMinValue(currentYear);
            year.setMaxValue(currentYear+10);
            year.setValue(currentYear);


            return builder.setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Passes year then month as setDate expects; month is the picker's
                            // 1-based value, not the 0-based month a DatePickerDialog would give,
                            // and the view and day are unused.
                            onDateSet(null, year.getValue(), month.getValue(), 0);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Cancelling leaves the field unchanged.
                            ExpiryDatePickerFragment.this.getDialog().cancel();
                        }
                    })
                    .create();
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Forwards only year and month; parent must already be set by showDatePickerDialog or
            // onCreateDialog.
            this.parent.setDate(year, month);
        }
    }
}
