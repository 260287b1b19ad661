/*
 * Five TLS modes whose text forms round-trip through toString and fromString, with
 * requireEncryption telling the strict modes from the lenient ones.
 */
package com.nortebex.security;

import java.util.Locale;

/**
 * How a connection uses TLS. The text forms are "disable", "prefer", "require", "verify-ca" and
 * "verify-full"; toString gives them and fromString reads them back (also with '_').
 */
public enum TLSMode
{
    DISABLE, PREFER, REQUIRE, VERIFY_CA, VERIFY_FULL;

    /**
     * @throws IllegalArgumentException for text that names no mode.
     */
    public static TLSMode fromString(String mode)
    {
        if (null == mode)
        {
            throw new IllegalArgumentException("TLS mode is null");
        }
        // Trims, upper-cases in the root locale and maps '-' to '_', so " verify-ca " and
        // "VERIFY_CA" both give VERIFY_CA; valueOf throws IllegalArgumentException for any other
        // text.
        return valueOf(mode.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
    }

    /**
     * @return true if the connection fails rather than run unencrypted.
     */
    public boolean requireEncryption()
    {
        return this != DISABLE && this != PREFER;
    }

    @Override
    public String toString()
    {
        // Locale.ROOT keeps the text the same under locales such as Turkish, where 'I' lower-cases
        // to a different letter.
        return name().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
