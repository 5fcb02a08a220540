/*
 * Turns feed date text into a Date by trying RFC 822 forms first and ISO 8601 forms second. Each
 * text is rewritten to suit its patterns, and the private helper accepts the first pattern that
 * consumes the whole text. Null comes back when nothing matches.
 */
package com.prirovio.KumpulanShalawatCengZamZam;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Parses the dates that podcast feeds carry: RFC 822 ("Tue, 10 Jun 2003 04:00:00 GMT" and its
 * variants) and ISO 8601 ("2003-06-10T04:00:00Z", "2003-06-10").
 */
public class DateParser {
    /**
     * RFC 822 forms, after the optional day name was dropped (feeds often get it wrong). "yy"
     * takes two-digit years in the current century and longer years as they are; "z" takes zone
     * names as well as offsets such as -0800. Without a zone the time is taken as UTC.
     */
    private static final String[] RFC822_PATTERNS = {
            "d MMM yy HH:mm:ss z",
            "d MMM yy HH:mm z",
            "d MMM yy HH:mm:ss",
            "d MMM yy",
    };

    /**
     * ISO 8601 forms, after a trailing "Z" became "+0000" and an offset lost its colon. Without a
     * zone the time is taken as UTC.
     */
    private static final String[] ISO8601_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
            "yyyy-MM-dd'T'HH:mm:ssZ",
            "yyyy-MM-dd'T'HH:mmZ",
            "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd",
    };

    /**
     * The date text stands for, or null when no known form matches all of it.
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String value = text.trim();
        // Drops a leading day name and comma, e.g. "Tue, 10 Jun 2003 04:00:00 GMT" becomes "10 Jun
        // 2003 04:00:00 GMT", so a wrong day name cannot fail the parse.
        Date date = parse(value.replaceFirst("^[A-Za-z]+,\\s*", ""), RFC822_PATTERNS);
        if (date == null) {
            // The ISO attempt starts again from the trimmed text, not from the text with the day
            // name removed.
            String iso = value;
            if (iso.endsWith("Z") || iso.endsWith("z")) {
                // "2003-06-10T04:00:00Z" becomes "2003-06-10T04:00:00+0000", which the Z pattern
                // letter reads as an offset.
                iso = iso.substring(0, iso.length() - 1) + "+0000";
            } else if (iso.matches(".*T.*[+-]\\d\\d:\\d\\d")) {
                // Removes the colon of an offset only after a T, e.g. "...04:00:00+05:30" becomes
                // "...04:00:00+0530". A plain date such as "2003-06-10" is left as it is.
                iso = iso.substring(0, iso.length() - 3) + iso.substring(iso.length() - 2);
            }
            date = parse(iso, ISO8601_PATTERNS);
        }
        return date;
    }

    /**
     * Patterns are tried in order, longest forms first, so a fuller form is matched before a
     * shorter prefix of it could be.
     */
    private static Date parse(String value, String[] patterns) {
        for (String pattern : patterns) {
            // A new formatter on every attempt, since SimpleDateFormat keeps parse state and must
            // not be shared between threads.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // into the next year.
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // The whole text must be consumed. "2003-06-10T04:00" parses its first ten characters
            // with "yyyy-MM-dd", but the index stops at 10 of 16, so that match is refused and
            // null results.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        return null;
    }
}
