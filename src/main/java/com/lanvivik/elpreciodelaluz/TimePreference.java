/*
 * A dialog preference that lets the user pick a time on a 24-hour picker and saves it as an
 * "hour:minute" string. onCreateDialogView creates the TimePicker and onBindDialogView loads it
 * with the stored hour and minute. onDialogClosed reads the picker back, and onSetInitialValue
 * fills the two fields from the stored or default string.
 */
package com.lanvivik.elpreciodelaluz;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

public class TimePreference extends DialogPreference {
        private int lastHour=0;
        private int lastMinute=0;
        private TimePicker picker=null;

        /**
         * Expects digits before the first ":", so "7:30" gives 7; a non-number there throws
         * NumberFormatException.
         */
        public static int getHour(String time) {
            String[] pieces=time.split(":");
            return(Integer.parseInt(pieces[0]));
        }

        /**
         * Text with no ":" throws ArrayIndexOutOfBoundsException, because pieces then has one
         * element.
         */
        public static int getMinute(String time) {
            String[] pieces=time.split(":");
            return(Integer.parseInt(pieces[1]));
        }

        public TimePreference(Context ctxt, AttributeSet attrs) {
            super(ctxt, attrs);
            setPositiveButtonText("Establecer");
            setNegativeButtonText("Cancelar");
        }

        protected View onCreateDialogView() {
            picker = new TimePicker(getContext());
            picker.setIs24HourView(true);
            return(picker);
        }

        protected void onBindDialogView(View v) {
            super.onBindDialogView(v);
            // picker is assigned in onCreateDialogView, which the dialog calls before this bind
            // step.
            picker.setCurrentHour(lastHour);
            picker.setCurrentMinute(lastMinute);
        }

        protected void onDialogClosed(boolean positiveResult) {
            super.onDialogClosed(positiveResult);
            if (positiveResult) {
                lastHour=picker.getCurrentHour();
                lastMinute=picker.getCurrentMinute();
                // Values are not zero-padded, so 9:05 is saved as "9:5", which getHour and
                // getMinute still parse back.
                String time=String.valueOf(lastHour)+":" + String.valueOf(lastMinute);
                // If a listener rejects the value, nothing is persisted, although lastHour and
                // lastMinute already hold the new time.
                if(callChangeListener(time)){
                    persistString(time);
                }
            }
        }

        protected Object onGetDefaultValue(TypedArray a,
                                           int index) {
            return(a.getString(index));
        }

        protected void onSetInitialValue(boolean restoreValue,
                                         Object defaultValue) {
            String time;
            if (restoreValue) {
                if (defaultValue==null) {
                    // When no default is given, "00:00" is used if nothing has been stored yet.
                    time=getPersistedString("00:00");
                }
                else {
                    time=getPersistedString(defaultValue.toString());
                }
            }
            else {
                time = defaultValue.toString();
            }
            lastHour = getHour(time);
            lastMinute=getMinute(time);
        }
}
