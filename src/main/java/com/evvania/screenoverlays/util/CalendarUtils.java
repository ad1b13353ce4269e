package com.evvania.screenoverlays.util;

import java.util.Calendar;

/**
 * Simple helper class for common use of the Calendar.
 **/
public class CalendarUtils {
    /**
     * 86,400,000 ms. The int product fits without overflow before it is widened to long.
     */
    public final static long TIME_MILLIS_IN_A_DAY = 1000 * 60 * 60 * 24;

    /**
     * Builds a new Calendar object with the current time set, but the current
     * year and day are rolled back to the 01/01/70.
     * @return The newly created Calendar object. 
     */
    public static Calendar nowTime() {
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);

        // make day set to 01/01/70 in the default time zone, the date DBModelUtils parses "HH:mm"
        // onto (the epoch instant falls on 31/12/69 west of UTC)
        now.clear();
        now.set(1970, Calendar.JANUARY, 1);
        // Clearing drops seconds and milliseconds, so calendars built within the same minute
        // compare equal.
        now.set(Calendar.HOUR_OF_DAY, hour);
        now.set(Calendar.MINUTE, minute);
        return now;
    }

    public static Calendar newCalendarAtTime(int hours, int minutes) {
        Calendar calendar = Calendar.getInstance();

        // Uses the same 01/01/70 local date as nowTime(), so the two results can be compared.
        calendar.clear();
        calendar.set(1970, Calendar.JANUARY, 1);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);

        return calendar;
    }
}
