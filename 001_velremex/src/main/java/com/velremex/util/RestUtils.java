/*
 * Collects string and length constants shared across the service and converts between epoch
 * seconds and 'yyyy-MM-dd HH:mm:ss' text, using a fresh clone of one shared formatter for each
 * conversion.
 */
package com.velremex.util;

import com.velremex.log.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RestUtils {
    private static final Log log = Log.getLogger(RestUtils.class);

    public static final String SYSTEM_USER = "system";
    public static final String GUID = "guid";
    public static final int FIXED_MASKED_LENGTH = 8;
    public static final int TINY_KEYWORD_MAX_LENGTH = 32;
    public static final String[] TANGLED_VALUE_PREFIXES = {"ti:", "t2:", "t3:", "t4:"};
    public static final String COLON = ":";
    public static final String GUID_TITANIAM_PREFIX = "tn:";
    public static final String T2_TITANIAM_PREFIX = "t2:";
    public static final String T3_TITANIAM_PREFIX = "t3:";
    public static final String T4_TITANIAM_PREFIX = "t4:";
    public static final String TI_TITANIAM_PREFIX = "ti:";
    public static final String STRICT_DATE_FORMAT_NO_MILLIS = "yyyy-MM-dd HH:mm:ss";
    // not thread-safe: each use works on a copy
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat(STRICT_DATE_FORMAT_NO_MILLIS);
    public static final int VARCHAR_FIXED_LENGTH = 255;


    /**
     * Takes seconds, not milliseconds: 0 gives '1970-01-01 00:00:00' when the JVM's default time
     * zone is UTC, since the formatter keeps the default zone it was built with.
     */
    public static String convertDateToStr(long untangled) {

        Date date = new Date(untangled*1000L); // *1000 is to convert seconds to milliseconds
        return ((DateFormat) DATE_FORMAT.clone()).format(date);
    }

    /**
     * Inverse of convertDateToStr: the parsed milliseconds are divided by 1000, dropping any
     * fraction, and cast to int. Text that doesn't parse raises AppArgumentException with
     * INVALID_VALUE instead of ParseException.
     */
    public static Integer convertStrToDate(String value) {
        try {
            Date date = ((DateFormat) DATE_FORMAT.clone()).parse(value);
            return (int) (date.getTime() / 1000);
        } catch (ParseException pe) {
            throw new AppArgumentException(ErrorCode.INVALID_VALUE, String.format("Provide valid date %s ", value));
        }
    }
}
