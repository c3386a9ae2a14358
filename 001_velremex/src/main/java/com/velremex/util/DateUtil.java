/*
 * Recognises which of four fixed date layouts a string uses and hands out private copies of the
 * matching formatter. parseDate tries each shared pattern through validateDateFormat, which works
 * on a clone, and fetchFormatter maps the resulting TangleType back to a fresh clone, so a
 * formatter it returns is never one of the shared instances.
 */
package com.velremex.util;

import com.velremex.model.TangleType;

import java.text.SimpleDateFormat;

/**
 * SimpleDateFormat is not thread-safe: each use works on a copy of these patterns.
 */
public class DateUtil {
    public static SimpleDateFormat BASIC_DATE = new SimpleDateFormat("yyyyMMdd");
    public static SimpleDateFormat STRICT_DATE = new SimpleDateFormat("yyyy-MM-dd");
    public static SimpleDateFormat STRICT_DATE_HOUR_MINUTE_SECOND = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static SimpleDateFormat STRICT_DATE_TIME_NO_MILLIS = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");


    /**
     * Parses with a strict clone, then also requires the input length to equal the pattern length
     * with quote marks removed, because parse accepts a prefix: for yyyy-MM-dd, '2020-01-01x'
     * parses but is 11 characters against 10, and '2020-1-1' parses but is 8, so both return
     * false. Any exception, including a parse failure or a null date, yields false.
     */
    public static boolean validateDateFormat(SimpleDateFormat format, String date) {
        try {
            SimpleDateFormat sdf = (SimpleDateFormat) format.clone();
            sdf.setLenient(false);
            sdf.parse(date);
            if ( date.length() != sdf.toPattern().replace("'", "").length() ) return false;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tries the layouts from longest to shortest and returns the first match, or null when none
     * fits; the length check in validateDateFormat keeps a longer string such as
     * '2020-01-01T10:00:00Z' from matching a shorter layout.
     */
    public static TangleType parseDate(String date) {
        if ( validateDateFormat(STRICT_DATE_TIME_NO_MILLIS, date)) {
            return TangleType.STRICT_DATE_TIME_NO_MILLIS;
        } else if ( validateDateFormat(STRICT_DATE_HOUR_MINUTE_SECOND, date)) {
            return TangleType.STRICT_DATE_HOUR_MINUTE_SECOND;
        } else if ( validateDateFormat(STRICT_DATE, date)) {
            return TangleType.STRICT_DATE;
        } else if ( validateDateFormat(BASIC_DATE, date)) {
            return TangleType.BASIC_DATE;
        }
        return null;
    }

    /**
     * Returns a new clone on each call, so the caller can change or use it without touching the
     * shared formatter; any other type gives null, and a null type throws NullPointerException
     * from type.equals.
     */
    public static SimpleDateFormat fetchFormatter(TangleType type) {
        if ( type.equals(TangleType.BASIC_DATE)) {
            return (SimpleDateFormat) BASIC_DATE.clone();
        } else if ( type.equals(TangleType.STRICT_DATE)) {
            return (SimpleDateFormat) STRICT_DATE.clone();
        } else if ( type.equals(TangleType.STRICT_DATE_HOUR_MINUTE_SECOND)) {
            return (SimpleDateFormat) STRICT_DATE_HOUR_MINUTE_SECOND.clone();
        } else if ( type.equals(TangleType.STRICT_DATE_TIME_NO_MILLIS)) {
            return (SimpleDateFormat) STRICT_DATE_TIME_NO_MILLIS.clone();
        }
        return null;
    }
}
