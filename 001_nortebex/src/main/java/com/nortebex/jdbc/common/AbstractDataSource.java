/*
 * Turns a data source's stored settings into a connection through AbstractDriver.connect, with a
 * factory the subclass supplies. getConnection parses the URL, if one is set, into settings, lays
 * the non-null stored fields over them, then the caller's user and password, and either reuses the
 * URL or builds one from host, port and database. The DSI driver class must be named through
 * initialize before the first connection, since that connection loads it from the shared name.
 */
package com.nortebex.jdbc.common;

import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.exceptions.JDBCMessageKey;
import com.nortebex.support.LogLevel;
import com.nortebex.support.exceptions.ExceptionType;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The javax.sql.DataSource of a DSI driver: it keeps the user, password, optional URL and log
 * settings, and connects like the driver (see AbstractDriver) with the subclass's factory.
 */
public abstract class AbstractDataSource
{
    private String m_user;

    private String m_password;

    private String m_url;

    private String m_logLevel;

    private String m_logDirectory;

    /**
     * Names the DSI driver that data sources connect through.
     */
    public static void initialize(String dsiDriverClassName)
    {
        // Sets the same static name AbstractDriver uses, so a data source and a registered driver
        // in one class loader share it; the name is read only while no DSI driver instance has
        // been set.
        AbstractDriver.setDSIDriverClassName(dsiDriverClassName);
    }

    protected abstract JDBCObjectFactory createJDBCObjectFactory();

    /** @return the subprotocol of the driver's URLs, as in jdbc:SUBPROTOCOL:... */
    protected abstract String getSubProtocol();

    /**
     * Parses the part of a URL after jdbc:SUBPROTOCOL: into connection properties.
     * @return false if it is not a valid URL of the driver.
     */
    protected abstract boolean parseSubName(String subName, Properties properties);

    public String getUser()
    {
        return m_user;
    }

    public void setUser(String user)
    {
        m_user = user;
    }

    public String getPassword()
    {
        return m_password;
    }

    public void setPassword(String password)
    {
        m_password = password;
    }

    /** @return the connection URL, or null if host, port and database are set one by one. */
    public String getURL()
    {
        return m_url;
    }

    /**
     * @param url a connection URL (jdbc:SUBPROTOCOL://host:port/database?key=value...); the
     * data source's own settings take precedence over the URL's.
     */
    public void setURL(String url)
    {
        m_url = url;
    }

    public void setLogLevel(String logLevel)
    {
        // Looked up before it is stored so that, if LogLevel.getLogLevel throws for the string,
        // the error surfaces here and the previous level stays.
        LogLevel.getLogLevel(logLevel);
        m_logLevel = logLevel;
    }

    public LogLevel getLogLevel()
    {
        return LogLevel.getLogLevel(m_logLevel);
    }

    public void setLogDirectory(String logDirectory)
    {
        m_logDirectory = logDirectory;
    }

    public String getLogDirectory()
    {
        return m_logDirectory;
    }

    /**
     * @return the connection settings of this data source, under lower-case keys.
     */
    protected Properties getProperties()
    {
        // Keys are lower case to match the keys AbstractDriver.connect writes for caller
        // properties, and put leaves out null fields so they never hide a value parsed from the
        // URL.
        final Properties properties = new Properties();
        put(properties, "user", m_user);
        put(properties, "password", m_password);
        put(properties, "loglevel", m_logLevel);
        put(properties, "logpath", m_logDirectory);
        return properties;
    }

    public Connection getConnection() throws SQLException
    {
        return getConnection(null, null);
    }

    /**
     * Connects as the given user (null to keep the data source's user and password).
     */
    public Connection getConnection(String user, String password) throws SQLException
    {
        final Properties settings = new Properties();
        final String prefix = "jdbc:" + getSubProtocol() + ":";
        // A set URL must start with jdbc:SUBPROTOCOL: and its remainder must parse; either failure
        // throws INVALID_URL before any connection attempt. With no URL, settings stay empty at
        // this point.
        if (null != m_url && (!m_url.startsWith(prefix) || !parseSubName(m_url.substring(prefix.length()), settings)))
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_URL, null, ExceptionType.NON_TRANSIENT);
        }
        // Laid over the URL's settings, so a non-null stored field wins over the URL for the same
        // key.
        settings.putAll(getProperties());
        // A caller's user replaces the stored one; a null password then keeps the stored password
        // instead of clearing it. A null user ignores both arguments.
        if (null != user)
        {
            settings.setProperty("user", user);
            put(settings, "password", password);
        }
        final String url = null != m_url ? m_url : prefix + "//" + settings.getProperty("host", "localhost")
            + (settings.containsKey("port") ? ":" + settings.getProperty("port") : "") + "/" + settings.getProperty("database", "");
        // A new factory per call; the URL only reaches the factory's connection, since the DSI
        // connection is opened from the settings alone.
        return AbstractDriver.connect(createJDBCObjectFactory(), url, settings);
    }

    private static void put(Properties properties, String key, String value)
    {
        if (null != value)
        {
            properties.setProperty(key, value);
        }
    }
}
