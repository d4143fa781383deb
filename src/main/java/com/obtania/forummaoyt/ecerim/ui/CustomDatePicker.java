package com.obtania.forummaoyt.ecerim.ui;

import android.app.DatePickerDialog;
import android.content.Context;

import java.util.Locale;

/**
 * Date picker dialog working on "yyyy-MM-dd" strings: show opens it at the given date, and the
 * chosen date goes to the handler in the same form.
 */
public class CustomDatePicker {

    private final Context context;
    private final ResultHandler handler;

    public CustomDatePicker(Context context, ResultHandler handler) {
        this.context = context;
        this.handler = handler;
    }

    /**
     * Opens the picker at the date "yyyy-MM-dd"; a date that does not parse opens at 2000-01-01.
     */
    public void show(String date) {
        int year = 2000, month = 0, day = 1;
        try {
            String[] parts = date.trim().split("-");
            year = Integer.parseInt(parts[0]);
            month = Integer.parseInt(parts[1]) - 1;
            day = Integer.parseInt(parts[2]);
        } catch (RuntimeException e) {
            // keeps the default date
        }
        new DatePickerDialog(context, (view, y, m, d) -> {
            if (handler != null) {
                handler.handle(String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d));
            }
        }, year, month, day).show();
    }

    public interface ResultHandler {
        void handle(String time);
    }
}
