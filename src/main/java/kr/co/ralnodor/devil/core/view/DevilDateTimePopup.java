/*
 * Opens the platform date or time picker over the current Jevil activity. The picker starts at the
 * present moment or at a compact key from option.selectedKey, and the chosen value goes to the
 * given listener.
 */
package kr.co.ralnodor.devil.core.view;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;

import java.util.Calendar;

import kr.co.ralnodor.devil.core.javascript.JevilInstance;

import org.json.JSONObject;

public class DevilDateTimePopup {

    public static void popupDate(JSONObject option, DatePickerDialog.OnDateSetListener callback) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        // An eight-character key is read as four year digits, two month digits and two day digits.
        // The month is lowered by one because Calendar months count from 0, so 01 becomes 0. Other
        // lengths keep today, and non-digit text throws NumberFormatException.
        String selectedKey = option.optString("selectedKey", null);

        if (selectedKey != null && selectedKey.length() == 8) {
            year = Integer.parseInt(selectedKey.substring(0, 4));
            month = Integer.parseInt(selectedKey.substring(4, 6)) - 1;
            day = Integer.parseInt(selectedKey.substring(6, 8));
        }

        DatePickerDialog dialog = new DatePickerDialog(JevilInstance.getCurrentInstance().getActivity(),
                callback,
                year, month, day);

        // The minimum is set to 24 hours after now (1000*60*60*24 = 86,400,000 ms, within int
        // range), so today cannot be chosen.
        if (option.optBoolean("future")) {
            dialog.getDatePicker().setMinDate(System.currentTimeMillis() + 1000 * 60 * 60 * 24);
        }

        if (option.has("title")) {
            dialog.setTitle(option.optString("title"));
        }

        dialog.show();
    }

    public static void popupTime(JSONObject option, TimePickerDialog.OnTimeSetListener callback) {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);

        String selectedKey = option.optString("selectedKey", null);
        // A four-character key is HHmm, so 0930 gives hour 9 and minute 30. The false argument
        // makes the picker use 12-hour display.
        if (selectedKey != null && selectedKey.length() == 4) {
            hour = Integer.parseInt(selectedKey.substring(0, 2));
            minute = Integer.parseInt(selectedKey.substring(2, 4));
        }

        TimePickerDialog dialog = new TimePickerDialog(JevilInstance.getCurrentInstance().getActivity(),
                callback,
                hour, minute, false);

        if (option.has("title")) {
            dialog.setTitle(option.optString("title"));
        }

        dialog.show();
    }
}
