/*
 * Expands date and time placeholders in a path template against a caller-given instant in one
 * regex pass, with no shared state. Each match is resolved from a fixed formatter table, handled
 * directly for "%%" and "%s", or left as it is. "%s" needs a temporal that supports
 * INSTANT_SECONDS, and each table letter needs the fields its pattern reads, or formatting throws.
 */
package net.ixrelia.saymon.agent.sensor.filesystem;

import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoField;
import java.time.temporal.Temporal;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replaces strftime-style placeholders in a path with the given time, so that
 * "/var/log/app-%Y-%m-%d.log" on 5 March 2024 becomes "/var/log/app-2024-03-05.log". Unknown
 * placeholders are left as they are; "%%" gives "%".
 */
final class UnixDatePattern {

    /**
     * One letter or "%" after "%". Matches do not overlap and are scanned left to right, so "%%Y"
     * gives the literal "%Y" and is not expanded again.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("%([a-zA-Z%])");

    /**
     * Fixed-width numeric fields keep file names sortable. For example, 'j' with "DDD" gives "065"
     * for 5 March 2024 (31 + 29 + 5 in a leap year). The English locale keeps "%b" as "Mar"
     * whatever the default locale is.
     */
    private static final Map<Character, DateTimeFormatter> FORMATS = Map.ofEntries(
            Map.entry('Y', DateTimeFormatter.ofPattern("uuuu")),
            Map.entry('y', DateTimeFormatter.ofPattern("uu")),
            Map.entry('m', DateTimeFormatter.ofPattern("MM")),
            Map.entry('d', DateTimeFormatter.ofPattern("dd")),
            Map.entry('H', DateTimeFormatter.ofPattern("HH")),
            Map.entry('M', DateTimeFormatter.ofPattern("mm")),
            Map.entry('S', DateTimeFormatter.ofPattern("ss")),
            Map.entry('j', DateTimeFormatter.ofPattern("DDD")),
            Map.entry('b', DateTimeFormatter.ofPattern("MMM", Locale.ENGLISH)),
            Map.entry('B', DateTimeFormatter.ofPattern("MMMM", Locale.ENGLISH)),
            Map.entry('a', DateTimeFormatter.ofPattern("EEE", Locale.ENGLISH)),
            Map.entry('A', DateTimeFormatter.ofPattern("EEEE", Locale.ENGLISH)),
            Map.entry('F', DateTimeFormatter.ofPattern("uuuu-MM-dd")),
            Map.entry('T', DateTimeFormatter.ofPattern("HH:mm:ss")));

    private UnixDatePattern() {
    }

    static String replace(String source, Temporal now) {
        // A null or placeholder-free source comes back as the same object, with no regex work.
        if (source == null || source.indexOf('%') < 0) {
            return source;
        }
        final Matcher matcher = PLACEHOLDER.matcher(source);
        return matcher.replaceAll(match -> {
            final char c = match.group(1).charAt(0);
            final String value;
            if (c == '%') {
                value = "%";
            } else if (c == 's') {
                // Seconds since the epoch with no padding. A LocalDateTime has no INSTANT_SECONDS,
                // so getLong throws here.
                value = String.valueOf(now.getLong(ChronoField.INSTANT_SECONDS));
            } else {
                final DateTimeFormatter format = FORMATS.get(c);
                // An unknown letter keeps its whole match, so "%Q" stays "%Q".
                value = format != null ? format.format(now) : match.group();
            }
            // replaceAll treats "$" and "\" in a replacement as group references and escapes.
            // Quoting makes every value literal.
            return Matcher.quoteReplacement(value);
        });
    }
}
