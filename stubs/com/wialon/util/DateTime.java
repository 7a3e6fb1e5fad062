// Stand-in for the tracking server SDK's time helpers: the logged-in user's time zone, taken from
// the login reply (the device zone until then).
package com.wialon.util;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class DateTime {
    private static volatile Integer sOffset;

    /** Called by the session with the user's offset from UTC in seconds. */
    public static void setTimezoneOffset(int seconds) {
        sOffset = seconds;
    }

    public static TimeZone getSimpleTimeZone() {
        Integer offset = sOffset;
        return offset != null ? new SimpleTimeZone(offset * 1000, "user") : TimeZone.getDefault();
    }

    public static Calendar userTime(long unixSeconds) {
        Calendar c = Calendar.getInstance(getSimpleTimeZone());
        c.setTimeInMillis(unixSeconds * 1000);
        return c;
    }

    public static int getTimezoneOffset() {
        return getSimpleTimeZone().getOffset(System.currentTimeMillis()) / 1000;
    }
}
