/*
 * Turns a millisecond timestamp string into a relative "updated ... ago" text, using the largest
 * unit that fits.
 */
package com.brinedor.instapage.Utils;

import android.content.Context;
import android.text.TextUtils;

import com.brinedor.instapage.R;

public class TimeUtil {

    private static final long ONE_MINUTE = 60 * 1000L;
    private static final long ONE_HOUR = 60 * ONE_MINUTE;
    private static final long ONE_DAY = 24 * ONE_HOUR;
    /**
     * Months are fixed at 30 days and years at 12 such months, 360 days.
     */
    private static final long ONE_MONTH = 30 * ONE_DAY;
    private static final long ONE_YEAR = 12 * ONE_MONTH;

    public static String revertTime(Context context, String time) {
        // Null or empty input yields an empty string.
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        // The time must be decimal epoch milliseconds; other text throws NumberFormatException. A
        // future timestamp gives a negative gap and so "just now".
        long passed = System.currentTimeMillis() - Long.parseLong(time);
        if (passed < ONE_MINUTE) {
            return context.getString(R.string.updated_just_now);
        }
        long count;
        int unit;
        // Each branch divides with truncation: a gap of 3 hours 50 minutes falls under one day and
        // yields 3 hours.
        if (passed < ONE_HOUR) {
            count = passed / ONE_MINUTE;
            unit = R.string.minutes;
        } else if (passed < ONE_DAY) {
            count = passed / ONE_HOUR;
            unit = R.string.hours;
        } else if (passed < ONE_MONTH) {
            count = passed / ONE_DAY;
            unit = R.string.days;
        } else if (passed < ONE_YEAR) {
            count = passed / ONE_MONTH;
            unit = R.string.months;
        } else {
            count = passed / ONE_YEAR;
            unit = R.string.years;
        }
        return context.getString(R.string.updated_time_ago, count + " " + context.getString(unit));
    }
}
