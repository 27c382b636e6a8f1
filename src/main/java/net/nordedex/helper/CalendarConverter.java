/*
 * Converts between Calendar and the profile's date strings. Private parse and format helpers do
 * the work with US-locale SimpleDateFormat, and each public method picks the pattern. Parsing is
 * strict and returns null on failure. getLocaleFormattedDate builds on them to show a stored value
 * in the device's own style.
 */
package net.nordedex.helper;

import android.content.Context;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import net.nordedex.schema.ElementType;

/**
 * Dates are stored in the profile as "dd-MM-yyyy" and month-years as "MM-yyyy".
 */
public class CalendarConverter {

    private static final String DATE_FORMAT = "dd-MM-yyyy";
    private static final String MONTH_YEAR_FORMAT = "MM-yyyy";

    private static Calendar parse(String value, String format) {
        if (value == null) {
            return null;
        }
        SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
        // Non-lenient, so impossible dates are rejected: "31-02-2020" gives null instead of
        // rolling over into March.
        parser.setLenient(false);
        try {
            Calendar calendar = Calendar.getInstance();
            // Spaces around the value are trimmed before parsing.
            calendar.setTime(parser.parse(value.trim()));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    private static String format(Calendar calendar, String format) {
        // calendar must not be null.
        return new SimpleDateFormat(format, Locale.US).format(calendar.getTime());
    }

    /**
     * A stored date; null when it does not parse.
     */
    public static Calendar from(String stored) {
        return parse(stored, DATE_FORMAT);
    }

    public static String from(Calendar calendar) {
        return format(calendar, DATE_FORMAT);
    }

    /**
     * A stored month-year; null when it does not parse.
     */
    public static Calendar fromMonthYear(String stored) {
        return parse(stored, MONTH_YEAR_FORMAT);
    }

    public static String fromMonthYear(Calendar calendar) {
        return format(calendar, MONTH_YEAR_FORMAT);
    }

    /**
     * Day, month and year joined as "d-M-y"; null when they are no date.
     */
    public static Calendar fromString(String dayMonthYear) {
        // Single-letter fields accept unpadded parts, so "5-3-2021" parses to 5 March 2021.
        return parse(dayMonthYear, "d-M-y");
    }

    /**
     * Month and year joined as "M-y"; null when they are no month-year.
     */
    public static Calendar fromMonthYearString(String monthYear) {
        return parse(monthYear, "M-y");
    }

    /**
     * A stored date or month-year as the user reads it; other values unchanged.
     */
    public static String getLocaleFormattedDate(String value, ElementType type, Context context) {
        if (value == null || type == null) {
            return value;
        }
        if (type.type == ElementType.Type.DATE) {
            Calendar calendar = from(value);
            // The MEDIUM style follows the default locale; a value that does not parse is shown as
            // stored.
            return calendar == null ? value : DateFormat.getDateInstance(DateFormat.MEDIUM).format(calendar.getTime());
        }
        if (type.type == ElementType.Type.MONTHYEAR) {
            Calendar calendar = fromMonthYear(value);
            // Example: a stored "03-2021" is shown as "03/2021".
            return calendar == null ? value : format(calendar, "MM/yyyy");
        }
        return value;
    }
}
