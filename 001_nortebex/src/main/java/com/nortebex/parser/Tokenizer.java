/*
 * A holder of static helpers with a private constructor so it is never instantiated;
 * quoteIdentifier turns any text into one quoted identifier for SQL the driver builds.
 */
package com.nortebex.parser;

/**
 * Helpers for the SQL text the driver writes itself.
 */
public final class Tokenizer
{
    private Tokenizer() { }

    /**
     * Quotes an identifier, doubling the double quotes inside it: a"b becomes "a""b".
     */
    public static String quoteIdentifier(String identifier)
    {
        return '"' + identifier.replace("\"", "\"\"") + '"';
    }
}
