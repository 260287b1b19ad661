/*
 * Opens one server session per instance through the org.postgresql driver and wraps its
 * java.sql.Connection behind the DSI connection interface. connect must run first. It stores the
 * caller's settings under lower-case keys, builds the URL and driver properties from them, and
 * opens the connection. It then applies autocommit, read-only, isolation and the connsettings SQL.
 * Every later call reaches the connection through getServerConnection, which raises 08003 until
 * connect succeeds and again after disconnect. SQLExceptions from the driver become
 * ErrorExceptions with the same SQLState, both here and in the query executors that call
 * toErrorException.
 */
package com.nortebex.core;

import com.nortebex.dataengine.VArray;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.security.TLSMode;
import com.nortebex.support.LogLevel;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ErrorException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;
import java.util.Properties;

/**
 * A session with the database server. The wire protocol is left to org.postgresql, whose
 * connection this class opens with the driver's settings and through which the query executors
 * run SQL (see {@link #getServerConnection()}).
 */
public class VConnection implements IConnection
{
    /**
     * Caller settings with keys lowered; get and copy read it, and getConnectionProperties hands
     * out copies of it.
     */
    private final Properties m_settings = new Properties();

    /**
     * A logger at level OFF until connect replaces it with one built from the loglevel, logpath
     * and lognamespace settings.
     */
    private DSILogger m_log = new DSILogger(LogLevel.OFF, null, null);

    /**
     * Null before connect and after disconnect; getServerConnection and every server call check
     * it.
     */
    private Connection m_server;

    /**
     * Opens the session. Settings read (keys case-insensitive): host (default localhost), port
     * (default 5433), database, user, password, tlsmode (or legacy ssl), logintimeout,
     * label/sessionlabel, searchpath, autocommit, readonly, transactionisolation, connsettings (SQL
     * run once connected), loglevel, logpath, lognamespace.
     * @throws ErrorException with the server's SQLState, e.g. 28P01 for a wrong password or 08001
     * when the server cannot be reached.
     */
    @Override
    public void connect(Properties settings) throws ErrorException
    {
        // Keys are lowered so that "User" and "USER" both match the lower-case constants; if two
        // keys differ only in case, the one iterated last wins. Settings from an earlier connect
        // call stay unless overwritten.
        for (final String key : settings.stringPropertyNames())
        {
            m_settings.setProperty(key.toLowerCase(Locale.ROOT), settings.getProperty(key));
        }
        try
        {
            // The logger is built first so that the entrance log below already uses the caller's
            // level.
            m_log = new DSILogger(LogLevel.getLogLevel(get(VConnectionPropertyKey.LOG_LEVEL, null)),
                get(VConnectionPropertyKey.LOG_PATH, null), get(VConnectionPropertyKey.LOG_NAMESPACE, null));
            final String host = get(VConnectionPropertyKey.HOST, "localhost");
            final String url = "jdbc:postgresql://" + (host.contains(":") ? "[" + host + "]" : host) + ":"
                + get(VConnectionPropertyKey.PORT, String.valueOf(VConnectionPropertyValue.DEFAULT_PORT)) + "/"
                + URLEncoder.encode(get(VConnectionPropertyKey.DATABASE, ""), StandardCharsets.UTF_8);
            final Properties server = new Properties();
            // copy skips missing and empty values, so the org.postgresql defaults apply to those
            // keys.
            copy(server, VConnectionPropertyKey.USER, "user");
            copy(server, VConnectionPropertyKey.PASSWORD, "password");
            copy(server, VConnectionPropertyKey.LOGIN_TIMEOUT, "loginTimeout");
            copy(server, VConnectionPropertyKey.SESSION_LABEL, "ApplicationName");
            // Copied after sessionlabel, so label wins when both are given.
            copy(server, VConnectionPropertyKey.LABEL, "ApplicationName");
            copy(server, VConnectionPropertyKey.SEARCH_PATH, "currentSchema");
            // ssl is consulted only when tlsmode is absent; see getTLSMode.
            server.setProperty("sslmode", getTLSMode().toString());
            // Untyped parameter values (strings included) take the type the server infers for them.
            server.setProperty("stringtype", "unspecified");
            // Only the URL and user name are logged; the password stays in the driver properties.
            LogUtilities.logFunctionEntrance(m_log, url, m_settings.getProperty(VConnectionPropertyKey.USER));
            m_server = new org.postgresql.Driver().connect(url, server);
            // Boolean.parseBoolean treats anything but a case-insensitive "true" as false, so
            // autocommit=yes turns autocommit off.
            m_server.setAutoCommit(Boolean.parseBoolean(get(VConnectionPropertyKey.AUTOCOMMIT, "true")));
            m_server.setReadOnly(Boolean.parseBoolean(get(VConnectionPropertyKey.READ_ONLY, "false")));
            final String isolation = get(VConnectionPropertyKey.TRANSACTION_ISOLATION, "");
            if (!isolation.isEmpty())
            {
                // The setting must be the java.sql.Connection level number, e.g. 8 for
                // TRANSACTION_SERIALIZABLE; a non-numeric value ends in the
                // IllegalArgumentException branch below.
                m_server.setTransactionIsolation(Integer.parseInt(isolation));
            }
            final String connSettings = get(VConnectionPropertyKey.CONN_SETTINGS, "");
            if (!connSettings.isEmpty())
            {
                try (Statement statement = m_server.createStatement())
                {
                    // Runs the whole text as one statement after the session options above are
                    // set; a failure closes the session through the catch below.
                    statement.execute(connSettings);
                }
            }
        }
        catch (SQLException e)
        {
            // Closes whatever was opened, so a failed connect leaves m_server null and
            // getServerConnection reports 08003.
            disconnect();
            throw toErrorException(e);
        }
        catch (IllegalArgumentException e)
        {
            disconnect();
            // NumberFormatException is an IllegalArgumentException, so bad numeric settings land
            // here with SQLState HY024 instead of escaping unchecked.
            throw new ErrorException("HY024", "Invalid connection property value: " + e.getMessage(), 0, e);
        }
    }

    /**
     * @return the org.postgresql connection that carries this session.
     * @throws ErrorException (08003) if the session is not open.
     */
    public Connection getServerConnection() throws ErrorException
    {
        if (null == m_server)
        {
            throw new ErrorException("08003", "The connection is not open");
        }
        return m_server;
    }

    /**
     * @return a copy of the settings the session was opened with (keys in lower case), e.g. to
     * open further sessions like this one.
     */
    public Properties getConnectionProperties()
    {
        // A new Properties each time, so callers may change it without altering this session's
        // settings.
        final Properties copy = new Properties();
        copy.putAll(m_settings);
        return copy;
    }

    /**
     * @return a SQLException of the wire library as an ErrorException with its SQLState and code.
     */
    public static ErrorException toErrorException(SQLException e)
    {
        return new ErrorException(e.getSQLState(), e.getMessage(), e.getErrorCode(), e);
    }

    public boolean getEnableRoutableQueries()
    {
        // False unless the setting is "true" in any case.
        return Boolean.parseBoolean(get(VConnectionPropertyKey.ENABLE_ROUTABLE_QUERIES, "false"));
    }

    public boolean getStreamingBatchInsert()
    {
        // Read each time VStatement.createStreamQueryExecutor is called; false makes that method
        // return null.
        return Boolean.parseBoolean(get(VConnectionPropertyKey.STREAMING_BATCH_INSERT, "false"));
    }

    /**
     * @return the database name as a SQL string literal, for the catalog column of catalog queries.
     */
    public String getCatalogName() throws ErrorException
    {
        // Quotes are doubled so the name can be placed in SQL text, e.g. o'db becomes 'o''db'.
        return "'" + getCatalog().replace("'", "''") + "'";
    }

    @Override
    public void disconnect() throws ErrorException
    {
        // The field is cleared before closing, so the session counts as closed even if close
        // throws, and a second call does nothing.
        final Connection server = m_server;
        m_server = null;
        try
        {
            if (null != server)
            {
                server.close();
            }
        }
        catch (SQLException e)
        {
            throw toErrorException(e);
        }
    }

    @Override
    public boolean isAlive()
    {
        try
        {
            // Asks the driver to validate with a five-second timeout; a closed session or a driver
            // error reads as not alive.
            return null != m_server && m_server.isValid(5);
        }
        catch (SQLException e)
        {
            return false;
        }
    }

    @Override
    public VStatement createStatement() throws ErrorException
    {
        // Called only for its check, so a statement is never made on a closed session.
        getServerConnection();
        return new VStatement(this);
    }

    @Override
    public VArray createArrayOf(String typeName, Object[] elements) throws ErrorException
    {
        // Encodes elements locally without touching the server connection, so this works before
        // connect.
        return VArray.of(typeName, elements);
    }

    @Override
    public DSILogger getConnectionLog()
    {
        return m_log;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws ErrorException
    {
        // server() supplies the open connection and converts SQLExceptions; callers see 08003 when
        // the session is closed.
        server(c -> { c.setAutoCommit(autoCommit); return null; });
    }

    @Override
    public boolean getAutoCommit() throws ErrorException
    {
        return server(Connection::getAutoCommit);
    }

    @Override
    public void commit() throws ErrorException
    {
        server(c -> { c.commit(); return null; });
    }

    @Override
    public void rollback() throws ErrorException
    {
        server(c -> { c.rollback(); return null; });
    }

    @Override
    public void setReadOnly(boolean readOnly) throws ErrorException
    {
        server(c -> { c.setReadOnly(readOnly); return null; });
    }

    @Override
    public boolean isReadOnly() throws ErrorException
    {
        return server(Connection::isReadOnly);
    }

    @Override
    public void setTransactionIsolation(int level) throws ErrorException
    {
        server(c -> { c.setTransactionIsolation(level); return null; });
    }

    @Override
    public int getTransactionIsolation() throws ErrorException
    {
        return server(Connection::getTransactionIsolation);
    }

    @Override
    public String getCatalog() throws ErrorException
    {
        return server(Connection::getCatalog);
    }

    @Override
    public String getSchema() throws ErrorException
    {
        return server(Connection::getSchema);
    }

    @Override
    public void setSchema(String schema) throws ErrorException
    {
        server(c -> { c.setSchema(schema); return null; });
    }

    private TLSMode getTLSMode()
    {
        final String mode = get(VConnectionPropertyKey.TLS_MODE, null);
        final String ssl = get(VConnectionPropertyKey.SSL, null);
        // tlsmode takes precedence; without it ssl=true maps to VERIFY_CA and any other ssl value
        // to DISABLE; with neither, the default from VConnectionPropertyValue applies.
        return null != mode ? TLSMode.fromString(mode)
            : null != ssl ? (Boolean.parseBoolean(ssl) ? TLSMode.VERIFY_CA : TLSMode.DISABLE)
            : VConnectionPropertyValue.DEFAULT_TLSMODE;
    }

    private String get(String key, String defaultValue)
    {
        return m_settings.getProperty(key, defaultValue);
    }

    /**
     * Copies a caller setting to the driver's own key name only when it is present and non-empty.
     */
    private void copy(Properties server, String key, String serverKey)
    {
        final String value = get(key, "");
        if (!value.isEmpty())
        {
            server.setProperty(serverKey, value);
        }
    }

    /**
     * Like a java.util.function.Function that may throw SQLException, so the Connection method
     * references above fit it.
     */
    private interface ServerCall<T>
    {
        T apply(Connection connection) throws SQLException;
    }

    /**
     * Runs a call on the open connection, turning the 08003 check and any SQLException into
     * ErrorException.
     */
    private <T> T server(ServerCall<T> call) throws ErrorException
    {
        try
        {
            return call.apply(getServerConnection());
        }
        catch (SQLException e)
        {
            throw toErrorException(e);
        }
    }
}
