/*
 * Combines a DatePicker and a TimePicker in a vertical layout, so one view collects a full moment.
 * Callers set the clock style with setIs24HourView, read the selection through get with a Calendar
 * field constant, and return both pickers to the present moment with reset.
 */
package com.oblelia.app.jokesphone.huawei.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * A date picker above a time picker, both built in code. It starts at the current date and time,
 * and get reads the chosen moment one Calendar field at a time.
 */
public class DateTimePicker extends LinearLayout {

    private final DatePicker mDatePicker;
    private final TimePicker mTimePicker;

    /**
     * This two-argument constructor is the one that layout inflation calls, so the view can be
     * declared in XML.
     */
    public DateTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);

        mDatePicker = new DatePicker(context);
        mTimePicker = new TimePicker(context);

        addView(mDatePicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(mTimePicker, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setIs24HourView(boolean is24HourView) {
        mTimePicker.setIs24HourView(is24HourView);
    }

    public boolean is24HourView() {
        return mTimePicker.is24HourView();
    }

    /**
     * Returns one field of the chosen date and time, as Calendar gives it: MONTH counts from 0, and
     * HOUR_OF_DAY runs 0 to 23 whatever the view shows. Seconds are always 0.
     */
    @SuppressWarnings("deprecation")
    public int get(int field) {
        // A new Calendar on each call makes every get reflect the pickers as they are now, so year
        // and month take two calls; for a chosen March, get(Calendar.MONTH) returns 2.
        Calendar calendar = Calendar.getInstance();
        calendar.set(mDatePicker.getYear(), mDatePicker.getMonth(), mDatePicker.getDayOfMonth(),
                mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute(), 0);
        return calendar.get(field);
    }

    /**
     * Sets both pickers back to the current date and time.
     */
    @SuppressWarnings("deprecation")
    public void reset() {
        Calendar now = Calendar.getInstance();
        mDatePicker.updateDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        // The hour is 0 to 23 whatever the display style, matching what get reads back.
        mTimePicker.setCurrentHour(now.get(Calendar.HOUR_OF_DAY));
        mTimePicker.setCurrentMinute(now.get(Calendar.MINUTE));
    }
}
