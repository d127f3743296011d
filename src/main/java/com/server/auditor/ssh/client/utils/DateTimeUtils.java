/*
 * Date and time helpers for sync labels and server timestamps. Most parsers and formatters here
 * use UTC with a "yyyy-MM-dd HH:mm:ss" layout, or its ISO form with a 'T' separator, and a new
 * SimpleDateFormat is built on every call. Each parser handles bad input in its own way: it may
 * return an empty string, null, zero or the current time, or it may throw.
 */
package com.server.auditor.ssh.client.utils;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.TermiusApplication;
import com.server.auditor.ssh.client.synchronization.SyncConstants;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class DateTimeUtils {

    /**
     * Builds a Calendar set to the current moment in the default time zone. It is used only to
     * compare day-of-year values.
     */
    private static Calendar nowCalendar() {
        Calendar today = Calendar.getInstance();
        today.setTime(new Date());
        return today;
    }

    /**
     * Produces a relative label with day granularity, such as "3 days ago", measured against the
     * current clock.
     */
    public static CharSequence formatRelativeTime(long timeInMillis) {
        CharSequence formatTime =  DateUtils.getRelativeTimeSpanString(timeInMillis, System.currentTimeMillis(),
                                                           DateUtils.DAY_IN_MILLIS);
        // The exact text "0 days ago" is replaced by the app's localized "today" string. Any other
        // text is returned unchanged.
        if (formatTime.equals("0 days ago")) {
            formatTime =  TermiusApplication.getTermiusAppContext().getString(R.string.relative_day_today);
        }
        return formatTime;
    }

    /**
     * Parses timeString with the shared last-sync format. When the result falls on the same day as
     * now, it is reformatted with the "today" format. Otherwise the input string is returned as
     * given, and an unparseable string returns the empty string.
     */
    public static String formatLastSyncTime(String timeString) {
        try {
            Date lastSyncDate = SyncConstants.LastSyncTime.sLastSyncFormat.parse(timeString);
            Calendar lastSyncCalendar = Calendar.getInstance();
            lastSyncCalendar.setTime(lastSyncDate);
            int lastSyncDay = lastSyncCalendar.get(Calendar.DAY_OF_YEAR);
            int nowDay = nowCalendar().get(Calendar.DAY_OF_YEAR);
            // The same-day check compares only the Calendar.DAY_OF_YEAR values of the two dates.
            if (lastSyncDay == nowDay) {
                return SyncConstants.LastSyncTime.sLastSyncFomratToday.format(lastSyncDate);
            }
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
        return timeString;
    }

    /**
     * Locale.ENGLISH keeps digits and month names independent of the device locale. The UTC zone
     * means that parsed and formatted times are never shifted by the device's offset.
     */
    public static SimpleDateFormat createUtcFormat(final String format) {
        final SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf;
    }

    /**
     * Falls back to the current time when the text does not match "yyyy-MM-dd HH:mm:ss".
     */
    public static Date parseUtcDateOrNow(String date) {
        final SimpleDateFormat format = createUtcFormat("yyyy-MM-dd HH:mm:ss");
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return new Date();
        }
    }

    /**
     * Returns epoch milliseconds, or 0 when the input is null, empty or unparseable. Parsing with
     * a ParsePosition reports failure by returning null instead of throwing.
     */
    public static long parseUtcMillis(String date) {
        long timeStampMilliseconds = 0;

        if (date != null && !TextUtils.isEmpty(date)) {
            // Every 'T' is replaced by a space, so an ISO "yyyy-MM-ddTHH:mm:ss" string and a
            // space-separated one both fit the single pattern below.
            date = date.replaceAll("T", " ");

            ParsePosition pos = new ParsePosition(0);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date_tmp = dateFormat.parse(date, pos);

            if (date_tmp != null) {
                timeStampMilliseconds = date_tmp.getTime();
            }
        }

        return timeStampMilliseconds;
    }

    /**
     * Writes the date in UTC as "yyyy-MM-dd HH:mm:ss", which is the layout that parseUtcDateOrNow
     * reads back.
     */
    public static String formatDateTime(final Date date) {
        final SimpleDateFormat format = createUtcFormat("yyyy-MM-dd HH:mm:ss");
        return format.format(date);
    }

    /**
     * Converts an ISO string with a 'T' separator into the space-separated UTC layout of
     * formatDateTime. It returns null for empty input or a parse failure.
     */
    public static String convertIsoToDateTime(final String isoDate) {
        if (TextUtils.isEmpty(isoDate)) {
            return null;
        }

        final SimpleDateFormat isoFormat = createUtcFormat("yyyy-MM-dd'T'HH:mm:ss");
        try {
            final Date date = isoFormat.parse(isoDate);
            return formatDateTime(date);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unlike the other parsers, this one lets ParseException reach the caller. The text is read as
     * UTC.
     */
    @SuppressLint("SimpleDateFormat")
    public static long parseIsoDateMillis(final String isoDate) throws ParseException {
        final DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.parse(isoDate).getTime();
    }

    /**
     * Uses truncating integer division at each step. For example, 172800000 ms becomes 172800 s,
     * then 2880 min, then 48 h, then 2 days, while 86399999 ms gives 0 days.
     */
    public static long millisToDays(long millis) {
        long seconds = millis/1000;
        long minutes = seconds/60;
        long hours = minutes/60;
        return hours/24;
    }
}
