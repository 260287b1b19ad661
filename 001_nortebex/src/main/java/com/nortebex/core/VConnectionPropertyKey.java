/*
 * Holds the lower-case names of the connection settings and parses the
 * "//host:port/database?key=value" part of a connection URL into those settings. parseSubName
 * writes host, port, database and each query pair into the caller's Properties, which
 * VConnection.connect later reads back by these same names.
 */
package com.nortebex.core;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

/**
 * Names of the connection properties (lower case: keys are matched case-insensitively) and the
 * parsing of connection URLs, shared by Driver and DataSource.
 */
public final class VConnectionPropertyKey
{
    private VConnectionPropertyKey() { }

    public static final String HOST = "host";
    public static final String PORT = "port";
    public static final String DATABASE = "database";
    public static final String USER = "user";
    public static final String PASSWORD = "password";
    public static final String AUTOCOMMIT = "autocommit";
    public static final String READ_ONLY = "readonly";
    public static final String TRANSACTION_ISOLATION = "transactionisolation";
    public static final String SEARCH_PATH = "searchpath";
    public static final String CONN_SETTINGS = "connsettings";
    public static final String LABEL = "label";
    public static final String SESSION_LABEL = "sessionlabel";
    public static final String LOGIN_TIMEOUT = "logintimeout";
    public static final String TLS_MODE = "tlsmode";
    public static final String SSL = "ssl";
    public static final String LOG_LEVEL = "loglevel";
    public static final String LOG_PATH = "logpath";
    public static final String LOG_NAMESPACE = "lognamespace";
    public static final String ENABLE_ROUTABLE_QUERIES = "enableroutablequeries";
    public static final String STREAMING_BATCH_INSERT = "streamingbatchinsert";

    /**
     * Parses the part of a connection URL after "jdbc:SUBPROTOCOL:", of the form
     * {@code //host[:port][/database][?key=value[&key=value...]]} (an IPv6 host in brackets;
     * keys and values URL-encoded), into host, port, database and one property per key, with the
     * keys in lower case.
     * @return false if the text is not of that form; the properties may then be half filled.
     */
    public static boolean parseSubName(String subName, Properties properties)
    {
        // Example: "//db1:5433/sales?User=bob&ssl=true" gives host db1, port 5433, database sales,
        // user bob and ssl true.
        if (null == subName || !subName.startsWith("//"))
        {
            return false;
        }
        String rest = subName.substring(2);
        // Only the first '?' splits, so later '?' characters belong to the parameters.
        final int query = rest.indexOf('?');
        final String parameters = query < 0 ? "" : rest.substring(query + 1);
        rest = query < 0 ? rest : rest.substring(0, query);
        final int slash = rest.indexOf('/');
        final String authority = slash < 0 ? rest : rest.substring(0, slash);
        final String host;
        String port = null;
        if (authority.startsWith("["))
        {
            final int end = authority.indexOf(']');
            // A bracketed host must be followed by nothing or by ':', so "[::1]x" is rejected.
            if (end < 0 || (end + 1 < authority.length() && ':' != authority.charAt(end + 1)))
            {
                return false;
            }
            host = authority.substring(1, end);
            port = end + 1 < authority.length() ? authority.substring(end + 2) : null;
        }
        else
        {
            // Without brackets the last ':' separates the port, so "::1" splits into host ":" and
            // port "1", which the check below rejects because the host still contains ':'.
            final int colon = authority.lastIndexOf(':');
            host = colon < 0 ? authority : authority.substring(0, colon);
            port = colon < 0 ? null : authority.substring(colon + 1);
        }
        // The port must be one to five digits, so an empty port as in "//db1:" fails; the numeric
        // range is not checked here.
        if (host.isEmpty() || host.contains(":") && !authority.startsWith("[") || null != port && !port.matches("\\d{1,5}"))
        {
            return false;
        }
        try
        {
            // Properties are written only after the authority is checked, but a bad parameter
            // later still leaves host, port and database set.
            properties.setProperty(HOST, host);
            if (null != port)
            {
                properties.setProperty(PORT, port);
            }
            // "//db1/" sets no database, since nothing follows the slash.
            if (slash >= 0 && slash + 1 < rest.length())
            {
                properties.setProperty(DATABASE, decode(rest.substring(slash + 1)));
            }
            // Parameters are set after host, port and database, so a parameter such as host=other
            // overrides the authority. Empty pairs from "&&" or a trailing "&" are skipped; a pair
            // with no '=' or an empty key fails.
            for (final String pair : parameters.split("&"))
            {
                final int equals = pair.indexOf('=');
                if (equals == 0 || (equals < 0 && !pair.isEmpty()))
                {
                    return false;
                }
                if (equals > 0)
                {
                    properties.setProperty(decode(pair.substring(0, equals)).toLowerCase(Locale.ROOT), decode(pair.substring(equals + 1)));
                }
            }
            return true;
        }
        catch (IllegalArgumentException e)
        {
            // URLDecoder throws IllegalArgumentException on a malformed escape such as "%zz",
            // which makes the whole text invalid.
            return false;
        }
    }

    private static String decode(String text)
    {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
