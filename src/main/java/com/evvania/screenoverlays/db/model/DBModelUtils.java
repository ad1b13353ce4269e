package com.evvania.screenoverlays.db.model;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DBModelUtils {
    /**
     * One formatter is shared by every call, and SimpleDateFormat keeps state, so these methods
     * must not run on several threads at once. Locale.US keeps the digits ASCII on any device
     * locale.
     */
    private static DateFormat dbTimeFormatter = new SimpleDateFormat("HH:mm", Locale.US);

    /**
     * @return a Calendar represents time (HH:mm) from db time presentation.<br /><br />
     * the returned Calendar's date will be of the Unix epoch: Jan 1st 1970.<br />
     * this is caused by Java's design to consider dates at parsing of HH:mm formatted time.<br />
     * therefore, any usage (i.e. logic or display) of the output Calendar should be only
     * on its HOUR and MINUTE parts.<br />
     */
    public static Calendar dbTimeToCalendar(String dbTime) throws ParseException {
        Calendar time = null;
        // A null or empty string gives null. Other text that does not match HH:mm throws
        // ParseException. For example, "07:30" gives 07:30 on the epoch date.
        if (dbTime != null && !"".equals(dbTime)) {
            time = Calendar.getInstance();
            time.setTimeInMillis(dbTimeFormatter.parse(dbTime).getTime());
        }

        return time;
    }

    /**
     * A null calendar yields null, so a cleared time stays null.
     */
    public static String calendarToDBTime(Calendar calendar) {
        return calendar == null ? null : dbTimeFormatter.format(calendar.getTime());
    }
}
