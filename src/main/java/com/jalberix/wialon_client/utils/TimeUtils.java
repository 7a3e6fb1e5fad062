/*
 * Turns Unix timestamps, given mostly in seconds, into localized "time ago" and duration strings,
 * day boundaries, intervals and device-style date and time formats for the Wialon client. Most
 * calendar work is done in the time zone from DateTime.getSimpleTimeZone(), and "now" comes from
 * getServerTime(), which prefers the Wialon session's server clock over the device clock. One
 * static Calendar is created lazily by resetCalendar() and reused by getDayInPast and getDayDate.
 * It is reset to server time on each call, so day offsets never build on each other. Localized
 * wording comes from Android string resources or from a caller-supplied array of unit labels.
 */
package com.jalberix.wialon_client.utils;

import android.content.Context;
import android.content.res.Resources;

import com.jalberix.wialon_client.R;
import com.wialon.core.Session;
import com.wialon.util.DateTime;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class TimeUtils {

    private static final int SECOND = 1000;
    private static final int MINUTE = 60 * SECOND;
    private static final int HOUR = 60 * MINUTE;
    private static final int DAY = 24 * HOUR;
    /**
     * A unit whose last message is a full day old or older counts as inactive; see isUnitActive.
     */
    private static final int TIME_TO_CONSIDER_INACTIVE = DAY;

    /**
     * Public and mutable: setWeekFirstDay overwrites it from the cached locale each time the
     * shared calendar is reset.
     */
    public static int FIRST_WEEK_DAY = Calendar.MONDAY;

    private static final String DEFAULT_EVENTS_DATE_FORMAT_PATTERN = "dd MMM";

    /**
     * Shared by getDayInPast and getDayDate; it stays null until the first resetCalendar call.
     */
    private static Calendar calendar;

    /**
     * Both timestamps are taken in seconds and scaled to milliseconds. Only the largest whole unit
     * is shown, e.g. 7,300 s ago gives 2 hours. A null context yields an empty string.
     */
    public static String getRudeTimeAgo(Context context, long currentTS, long moveTsInMillis) {
        currentTS *= 1000L;
        moveTsInMillis *= 1000L;
        if (context == null) {
            return "";
        }

        Resources resources = context.getResources();

        long timeAgo = currentTS - moveTsInMillis;
        // A time in the future clamps to zero, so it reads as "0 seconds ago" rather than a
        // negative count.
        timeAgo = timeAgo < 0 ? 0 : timeAgo;
        if (timeAgo < MINUTE) {
            return String.format(resources.getString(R.string.seconds_ago), timeAgo / 1000L);
        } else if (timeAgo < HOUR) {
            return String.format(resources.getString(R.string.minutes_ago), timeAgo / MINUTE);
        } else if (timeAgo < DAY) {
            return String.format(resources.getString(R.string.hours_ago), timeAgo / HOUR);
        } else {
            return String.format(resources.getString(R.string.days_ago), timeAgo / DAY);
        }

    }

    /**
     * Shows the two largest units. For example, a 3,725 s gap is 3,725,000 ms, which reaches HOUR,
     * so hours = 1 and minutes = 62 - 60 = 2.
     */
    public static String getDetailedTimeAgo(Context context, long currentTS, long moveTsInMillis) {
        currentTS *= 1000L;
        moveTsInMillis *= 1000L;

        if (context == null) {
            return "";
        }

        Resources resources = context.getResources();

        long timeAgo = currentTS - moveTsInMillis;
        timeAgo = timeAgo < 0 ? 0 : timeAgo;
        if (timeAgo < MINUTE) {
            return String.format(resources.getString(R.string.seconds_ago), timeAgo / 1000L);
        } else if (timeAgo < HOUR) {
            final long minutes = timeAgo / MINUTE;
            // Subtracting the whole minutes leaves the seconds within the current minute.
            final long seconds = (timeAgo / 1000L) - minutes * 60;
            return String.format(
                    resources.getString(R.string.minutes_seconds_ago),
                    minutes, seconds);

        } else if (timeAgo < DAY) {
            final long hours = timeAgo / HOUR;
            final long minutes = (timeAgo / MINUTE) - hours * 60;
            return String.format(
                    resources.getString(R.string.hours_minutes_ago),
                    hours, minutes);
        } else {
            final long days = timeAgo / DAY;
            final long hours = (timeAgo / HOUR) - days * 24;
            return String.format(
                    resources.getString(R.string.days_hours_ago), days, hours);
        }
    }

    /**
     * Takes a duration in seconds and drops a zero lower unit. So 120 s uses the plain minutes
     * string, while 125 s gives minutes = 2 and seconds = 125 % 60 = 5.
     */
    public static String getFormattedDuration(Context context, long duration) {
        long totalDurationInMillis = duration * 1000L;
        if (totalDurationInMillis < MINUTE) {
            return String.format(context.getResources().getString(R.string.seconds), duration);
        } else if (totalDurationInMillis < HOUR) {
            final long minutes = totalDurationInMillis / MINUTE;
            final long seconds = duration % 60L;
            return seconds == 0 ?
                    String.format(
                            context.getResources().getString(R.string.minutes),
                            minutes)
                    :
                    String.format(
                            context.getResources().getString(R.string.minutes_seconds),
                            minutes, seconds);

        } else if (totalDurationInMillis < DAY) {
            final long hours = totalDurationInMillis / HOUR;
            final long minutes = (totalDurationInMillis / MINUTE) - hours * 60L;
            return minutes == 0 ?
                    String.format(
                            context.getResources().getString(R.string.hours),
                            hours)
                    :
                    String.format(
                            context.getResources().getString(R.string.hours_minutes),
                            hours, minutes);
        } else {
            final long days = totalDurationInMillis / DAY;
            // The leftover hours within the last day, e.g. 90,000 s gives days = 1 and hours = 25
            // - 24 = 1.
            final long hours = (totalDurationInMillis / HOUR) - days * 24L;
            return hours == 0 ?
                    String.format(
                            context.getResources().getString(R.string.days),
                            days) :
                    String.format(
                            context.getResources().getString(R.string.days_hours),
                            days, hours);
        }
    }

    /**
     * The order matters: the calendar must exist before setWeekFirstDay writes to it.
     */
    public static void resetCalendar(){
        calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.setTimeInMillis(getServerTime());
        setWeekFirstDay();
    }

    /**
     * Session server time is in seconds and is scaled to milliseconds. A value of zero or less
     * falls back to the device clock.
     */
    private static long getServerTime() {
        return Session.getInstance().getServerTime() > 0 ?
                Session.getInstance().getServerTime() * 1000L :
                System.currentTimeMillis();
    }

    private static void setWeekFirstDay(){
        // The "wd" entry is trimmed and parsed as an int, so a non-numeric value throws
        // NumberFormatException. When it is absent, Calendar.MONDAY is used.
        int weekFirstDay = MemoryCache.locale != null && MemoryCache.locale.get("wd") != null ?
                Integer.valueOf(String.valueOf(MemoryCache.locale.get("wd")).trim()) : Calendar.MONDAY;
        if(weekFirstDay == Calendar.SUNDAY){
            FIRST_WEEK_DAY = Calendar.MONDAY;
        }else{
            FIRST_WEEK_DAY = Calendar.SUNDAY;
        }
        // This dereferences the shared calendar, so this method is only safe after resetCalendar
        // has assigned it.
        calendar.setFirstDayOfWeek(FIRST_WEEK_DAY);
    }

    /**
     * Adds daysInPast to today's date, so a past day needs a negative value, e.g. -1 formats
     * yesterday.
     */
    public static String getDayInPast(int daysInPast, DateFormat dateFormat){
        if(calendar == null){
            resetCalendar();
        }
        // Resetting to server time first keeps earlier add() calls on the shared calendar from
        // building up.
        calendar.setTimeInMillis(getServerTime());
        calendar.add(Calendar.DAY_OF_MONTH, daysInPast);
        return dateFormat.format(calendar.getTime());
    }

    public static Date getDayDate(int daysInPast){
        if(calendar == null){
            resetCalendar();
        }
        calendar.setTimeInMillis(getServerTime());
        calendar.add(Calendar.DAY_OF_MONTH, daysInPast);
        return calendar.getTime();
    }

    /**
     * Returns the start and end of the chosen day in seconds. The end's 999 ms is lost by the
     * division, so the day spans 00:00:00 to 23:59:59.
     */
    public static long[] getEventInterval(int daysInPast) {
        Date day = getDayDate(daysInPast);
        return new long[]{
                (getStartOfDay(day)).getTime() / 1000,
                (getEndOfDay(day)).getTime() / 1000
        };
    }

    /**
     * Truncates rather than rounds: 12:34:56.789 becomes 12:34:00.000.
     */
    public static long roundMinutes(long time){
        Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        return calendar.getTimeInMillis();
    }

    /**
     * Gives the last millisecond of the same calendar day in the simple time zone.
     */
    public static Date getEndOfDay(Date date){
        Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTime();
    }

    public static Date getStartOfDay(Date date){
        Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Seconds in and seconds out; getStartOfDayMills does the same work in milliseconds.
     */
    public static long getStartOfDaySeconds(long timestampSeconds){
        Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.setTime(new Date(timestampSeconds * 1000L));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000L;
    }

    public static long getStartOfDayMills(long timestampMills){
        Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.setTime(new Date(timestampMills));
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * The 999 ms set here is dropped by the final division, so the result ends at second 59.
     */
    public static long getEndOfDaySeconds(long timestampSeconds){
        Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.setTime(new Date(timestampSeconds * 1000L));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis() / 1000L;
    }

    public static long getEndOfDayMills(long timestampMills){
        Calendar calendar = Calendar.getInstance(DateTime.getSimpleTimeZone());
        calendar.setTime(new Date(timestampMills));
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        calendar.set(Calendar.MILLISECOND, 999);
        return calendar.getTimeInMillis();
    }

    /**
     * Matching era, year and day of year is needed, because DAY_OF_YEAR alone would match the same
     * day in other years.
     */
    public static boolean isToday(long utcTimeSeconds){
        Calendar unitDate = Calendar.getInstance(DateTime.getSimpleTimeZone());
        unitDate.setTime(new Date(utcTimeSeconds * 1000L));
        Calendar serverDate = Calendar.getInstance(DateTime.getSimpleTimeZone());
        serverDate.setTime(new Date(getServerTime()));
        return unitDate.get(Calendar.ERA) == serverDate.get(Calendar.ERA) &&
                unitDate.get(Calendar.YEAR) == serverDate.get(Calendar.YEAR) &&
                unitDate.get(Calendar.DAY_OF_YEAR) == serverDate.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Minutes passed since local midnight on the server clock. getDayDate(0) also moves the shared
     * calendar to now as a side effect.
     */
    public static long getTodayLastsMinutes(){
        Calendar todayStart = Calendar.getInstance(DateTime.getSimpleTimeZone());
        todayStart.setTime(getStartOfDay(getDayDate(0)));
        Calendar currentTime = Calendar.getInstance(DateTime.getSimpleTimeZone());
        currentTime.setTime(new Date(getServerTime()));
        long difference = currentTime.getTimeInMillis() - todayStart.getTimeInMillis();
        return (difference) / 1000 / 60;
    }

    /**
     * The timestamp is in seconds. The day-month pattern uses the default locale for month names.
     */
    public static String getFormattedEventDate(long timestamp) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(DEFAULT_EVENTS_DATE_FORMAT_PATTERN);
        dateFormat.setTimeZone(DateTime.getSimpleTimeZone());
        return dateFormat.format(timestamp * 1000L);
    }

    /**
     * The labels are read by index: 0 days, 1 hours, 2 minutes, 3 seconds, so the array needs four
     * entries. Under an hour only minutes are shown, and zero parts still print, e.g. 3,600 s
     * gives "1 <hours> 0 <minutes>".
     */
    public static String getFormattedDuration(String[] daysHoursMinutes, long duration) {
        StringBuilder builder = new StringBuilder();
        long totalDurationInMillis = duration * 1000L;
        if (totalDurationInMillis < MINUTE) {
            builder.append(totalDurationInMillis / 1000L).append(" ").append(daysHoursMinutes[3]);
        } else if (totalDurationInMillis < HOUR) {
            final long minutes = totalDurationInMillis / MINUTE;
            builder.append(minutes).append(" ").append(daysHoursMinutes[2]);

        } else if (totalDurationInMillis < DAY) {
            final long hours = totalDurationInMillis / HOUR;
            final long minutes = (totalDurationInMillis / MINUTE) - hours * 60L;
            builder.append(hours).append(" ").append(daysHoursMinutes[1])
                    .append(" ").append(minutes).append(" ").append(daysHoursMinutes[2]);
        } else {
            final long days = totalDurationInMillis / DAY;
            final long hours = (totalDurationInMillis / HOUR) - days * 24L;
            builder.append(days).append(" ").append(daysHoursMinutes[0])
                    .append(" ").append(hours).append(" ").append(daysHoursMinutes[1]);
        }
        return builder.toString();
    }

    public static DateFormat getDeviceDefaultTimeFormat(Context context, boolean needSeconds) {
        DateFormat format = android.text.format.DateFormat.getTimeFormat(context);
        if (needSeconds) {
            if (format instanceof SimpleDateFormat) {
                SimpleDateFormat simpleDateFormat = (SimpleDateFormat) format;
                String pattern = simpleDateFormat.toPattern();
                // Adds seconds after the minutes field, e.g. "H:mm" becomes "H:mm:ss". A format
                // that is not a SimpleDateFormat keeps its pattern unchanged.
                pattern = pattern.replace("mm", "mm:ss");
                format = new SimpleDateFormat(pattern);
            }
        }
        // Set after any rebuild, so that the new SimpleDateFormat also gets the session's time
        // zone.
        format.setTimeZone(DateTime.getSimpleTimeZone());
        return format;
    }

    public static DateFormat getDeviceDefaultTimeFormat(Context context) {
        return getDeviceDefaultTimeFormat(context, false);
    }

    /**
     * Gives the device's date format with its time zone switched to the one used across this code.
     */
    public static DateFormat getDeviceDefaultDateFormat(Context context) {
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(context);
        dateFormat.setTimeZone(DateTime.getSimpleTimeZone());
        return dateFormat;
    }

    /**
     * Both times are in seconds. A unit is active while less than TIME_TO_CONSIDER_INACTIVE has
     * passed, so exactly 86,400 s counts as inactive.
     */
    public static boolean isUnitActive(Context context, long utcTimeSeconds, long serverTime) {
        utcTimeSeconds *= 1000L;
        serverTime *= 1000L;
        long timeAgo = serverTime - utcTimeSeconds;
        return timeAgo < TIME_TO_CONSIDER_INACTIVE;
    }
}
