/*
 * Declaration order matters: ordinals run from 0 for OFF to 6 for TRACE, and getLogLevel's numeric
 * form indexes values() by them.
 */
package com.nortebex.support;

/**
 * Log levels, from OFF (nothing is written) to TRACE (everything is written).
 */
public enum LogLevel
{
    OFF, FATAL, ERROR, WARNING, INFO, DEBUG, TRACE;

    /**
     * Parses a level given by name (case-insensitive) or by number (0 = OFF to 6 = TRACE).
     * @param level the text of a level; null or empty gives OFF.
     * @return the level.
     * @throws IllegalArgumentException if the text names no level.
     */
    public static LogLevel getLogLevel(String level)
    {
        if (null == level || level.trim().isEmpty())
        {
            return OFF;
        }
        final String text = level.trim().toUpperCase(java.util.Locale.ROOT);
        // Only plain digits count as a number; "+3" or "-1" fall through to valueOf and throw.
        if (text.chars().allMatch(Character::isDigit))
        {
            // Numbers above 6 clamp to TRACE, so "9" gives TRACE; digits too large for an int make
            // parseInt throw NumberFormatException, which is an IllegalArgumentException.
            return values()[Math.min(Integer.parseInt(text), TRACE.ordinal())];
        }
        // The name must match after upper-casing: "debug" gives DEBUG, while "warn" throws.
        return valueOf(text);
    }
}
