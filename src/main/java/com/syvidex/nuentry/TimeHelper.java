/*
 * Converts between Date values and strings. Display strings are in English and in the device's
 * default time zone, while wire strings use fixed patterns, parsed and formatted in UTC. A new
 * formatter is built on each call. The formatting methods return null for a null Date, and the
 * parse methods return null whenever parsing throws, including for null input.
 */
package com.syvidex.nuentry;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeHelper {

    public static String localDateTime(Date eventDate) {
        if (eventDate == null) {
            return null;
        }
        // No zone is set here or in the other display methods, so they show the device's local
        // time.
        SimpleDateFormat df = new SimpleDateFormat("d MMMM yyyy HH:mm", Locale.ENGLISH);
        String formatttedDate = df.format(eventDate);
        return formatttedDate;
    }

    public static String localDayMonth(Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat df = new SimpleDateFormat("d MMMM", Locale.ENGLISH);
        String formatttedDate = df.format(date);
        return formatttedDate;
    }

    public static Date createDate(String eventDateString) {
        // dateToString formats with this same pattern, so its output can be read back here.
        DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        df1.setTimeZone(tz);

        Date result = null;
        try {
            result = df1.parse(eventDateString);
        } catch (Exception e) {
        }
        return result;
    }

    public static Date createDateYearMonthDay(String eventDateString) {
        // With UTC set, a day-only string yields midnight UTC of that day.
        DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        df1.setTimeZone(tz);

        Date result = null;
        try {
            result = df1.parse(eventDateString);
        } catch (Exception e) {
        }
        return result;
    }

    public static Date createDateWithMilliseconds(String eventDateString) {
        // The pattern has no zone field, so the text is read as UTC. parse(String) ignores
        // trailing text, so a string from dateToStringWithMilliseconds still parses despite its
        // final Z.
        DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        df1.setTimeZone(tz);

        Date result = null;
        try {
            result = df1.parse(eventDateString);
        } catch (Exception e) {
        }
        return result;
    }


    public static String dateToString(Date eventDate) {
        if (eventDate == null) {
            return null;
        }
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.ENGLISH);
        df1.setTimeZone(tz);

        String result = df1.format(eventDate);
        return  result;
    }

    public static String localDateTimeWithDayName(Date eventDate) {
        if (eventDate == null) {
            return null;
        }
        SimpleDateFormat df = new SimpleDateFormat("EEEE, d MMMM", Locale.ENGLISH);
        SimpleDateFormat tf = new SimpleDateFormat("HH:mm", Locale.ENGLISH);
        String formatttedDate = df.format(eventDate) + " at " + tf.format(eventDate);
        return formatttedDate;
    }

    public static String dateToStringWithMilliseconds(Date eventDate) {
        if (eventDate == null) {
            return null;
        }
        TimeZone tz = TimeZone.getTimeZone("UTC");
        DateFormat df1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.ENGLISH);
        df1.setTimeZone(tz);
        // Z is appended as literal text because the pattern has no zone field and the value is
        // already in UTC; a time half a second past a whole second ends in .500Z.
        String result = df1.format(eventDate) + "Z";
        return  result;
    }
}
