package com.lanravo.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date helpers for values sent to the server.
 */
public final class DateUtils {

    private static final String PRECISE_UTC_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    private DateUtils() {
    }

    /**
     * The current time in UTC with milliseconds, e.g. "2019-05-04T13:02:11.042Z" (used for
     * reported_at).
     */
    public static String getPreciseUtcDatetimeAsString() {
        // A new format on each call because SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII in every locale.
        SimpleDateFormat format = new SimpleDateFormat(PRECISE_UTC_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
