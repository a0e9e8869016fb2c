package org.syroren.trgazimustafakemalataturk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates of feed items: RFC 822 as in RSS pubDate ("Tue, 10 Jun 2003 04:00:00 GMT" or
 * "+0000", day name optional) and ISO 8601 ("2003-06-10T04:00:00Z").
 */
public final class DateHelper {
    private static final String[] PATTERNS = {
            "EEE, d MMM yyyy HH:mm:ss Z",
            "d MMM yyyy HH:mm:ss Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX"
    };

    private DateHelper() {
    }

    /**
     * Never returns null: a date in none of the forms gives the epoch.
     */
    public static Date parseDate(String date) {
        for (String pattern : PATTERNS) {
            try {
                // A new format each time, since SimpleDateFormat is not thread-safe.
                return new SimpleDateFormat(pattern, Locale.US).parse(date.trim());
            } catch (ParseException e) {
                // Try the next form.
            }
        }
        return new Date(0);
    }
}
