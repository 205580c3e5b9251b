package com.dranetec.hyperlog.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Device time for request headers, as ISO 8601 in UTC.
 */
public class HLDateTimeUtility {

    public static String getCurrentTime() {
        // A new format is made on every call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        // The pattern writes a literal Z, so the zone must be UTC or the suffix would be wrong.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
