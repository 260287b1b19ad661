/*
 * Implements java.sql.Driver for jdbc:SUBPROTOCOL: URLs: connect parses the URL into settings,
 * overlays the caller's properties under lower-case keys and DriverManager's login timeout, then
 * the static connect opens a DSI connection and wraps it with a fresh factory. The DSI driver is
 * built once by reflection from the class name set through initialize or
 * AbstractDataSource.initialize and kept in DSIDriverSingleton, so that name must be set before
 * the first connection. AbstractDataSource connects through the same static connect.
 */
package com.nortebex.jdbc.common;

import com.nortebex.dsi.ProductVersion;
import com.nortebex.dsi.core.impl.DSIDriverSingleton;
import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.IDriver;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.exceptions.JDBCMessageKey;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.ExceptionType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Properties;

/**
 * The java.sql.Driver of a DSI driver: it accepts jdbc:SUBPROTOCOL: URLs, connects the DSI
 * connection with the URL's and the caller's properties, and wraps it in the JDBC objects that
 * the subclass's factory makes.
 */
public abstract class AbstractDriver implements java.sql.Driver
{
    /** True once a driver has registered with DriverManager. */
    protected static boolean s_isInitialized;

    /** Class name of the DSI driver, loaded on the first connection. */
    private static volatile String s_dsiDriverClassName;

    /**
     * Names the DSI driver and registers the driver.
     * @throws SQLException if registration fails.
     */
    public static void initialize(AbstractDriver driver, String dsiDriverClassName) throws SQLException
    {
        // The name is set before registering, so a connection requested through DriverManager as
        // soon as the driver is registered already finds it.
        setDSIDriverClassName(dsiDriverClassName);
        driver.initializeDriver();
    }

    /**
     * @param name the component named at the start of the driver's error messages.
     */
    public static void setErrorMessageComponentName(String name)
    {
        ExceptionConverter.setComponentName(name);
    }

    static void setDSIDriverClassName(String dsiDriverClassName)
    {
        // Once a DSI driver instance exists, a new name has no effect, because getDSIDriver reads
        // it only while DSIDriverSingleton is empty.
        s_dsiDriverClassName = dsiDriverClassName;
    }

    /**
     * Registers this driver with DriverManager.
     */
    public void initializeDriver() throws SQLException
    {
        // The flag turns true only after registerDriver returns; if registration throws, it stays
        // as it was.
        DriverManager.registerDriver(this);
        s_isInitialized = true;
    }

    protected abstract JDBCObjectFactory createJDBCObjectFactory();

    /** @return the subprotocol of the driver's URLs, as in jdbc:SUBPROTOCOL:... */
    protected abstract String getSubProtocol();

    /**
     * Parses the part of a URL after jdbc:SUBPROTOCOL: into connection properties.
     * @return false if it is not a valid URL of the driver.
     */
    protected abstract boolean parseSubName(String subName, Properties properties);

    /**
     * Connects. The caller's properties (keys case-insensitive) take precedence over the URL's;
     * DriverManager's login timeout applies unless a logintimeout property is given.
     * @return null if the URL is not one of this driver.
     */
    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        // Returning null for a foreign URL lets DriverManager try its other drivers, as
        // java.sql.Driver requires.
        if (!acceptsURL(url))
        {
            return null;
        }
        final Properties settings = new Properties();
        // A URL with the right prefix whose remainder does not parse is an error, not a null
        // result.
        if (!parseSubName(url.substring(prefix().length()), settings))
        {
            throw ExceptionConverter.getInstance().toSQLException(JDBCMessageKey.INVALID_URL, null, ExceptionType.NON_TRANSIENT);
        }
        if (null != info)
        {
            // stringPropertyNames includes defaults but only string keys and values; each key is
            // lower-cased with Locale.ROOT, so User and USER both become user and override the
            // URL's user, and when both are present which one wins depends on the set's iteration
            // order.
            for (final String key : info.stringPropertyNames())
            {
                settings.setProperty(key.toLowerCase(Locale.ROOT), info.getProperty(key));
            }
        }
        // DriverManager's timeout, in seconds, applies only when positive and not already given;
        // with a timeout of 30 and no logintimeout property, logintimeout becomes 30.
        if (DriverManager.getLoginTimeout() > 0 && !settings.containsKey("logintimeout"))
        {
            settings.setProperty("logintimeout", String.valueOf(DriverManager.getLoginTimeout()));
        }
        return connect(createJDBCObjectFactory(), url, settings);
    }

    /**
     * Opens a DSI connection with the settings and wraps it with the factory's objects.
     */
    static SConnection connect(JDBCObjectFactory factory, String url, Properties settings) throws SQLException
    {
        IConnection dsiConnection = null;
        try
        {
            dsiConnection = getDSIDriver().createConnection();
            dsiConnection.connect(settings);
            final SConnection connection = factory.createConnection(dsiConnection, url);
            // The connection keeps the factory that made it, so its statements and metadata come
            // from the same JDBC version's classes.
            connection.setObjectFactory(factory);
            return connection;
        }
        catch (ErrorException e)
        {
            throw ExceptionConverter.getInstance().toSQLException(e, null, null);
        }
        catch (SQLException | RuntimeException e)
        {
            // Disconnect failures are swallowed so the first SQLException or RuntimeException is
            // rethrown unchanged; a failure inside createConnection leaves dsiConnection null and
            // skips the disconnect.
            try
            {
                if (null != dsiConnection)
                {
                    dsiConnection.disconnect();
                }
            }
            catch (ErrorException | RuntimeException ignored)
            {
                // The original failure is the one to report.
            }
            throw e;
        }
    }

    /**
     * Synchronized on the class so concurrent first connections load only one DSI driver through
     * this method. The class is initialized with AbstractDriver's class loader and built with its
     * no-argument constructor; a null name, a missing class or constructor, a failing constructor
     * or a class that is not an IDriver all become an HY000 ErrorException naming the class.
     */
    private static synchronized IDriver getDSIDriver() throws ErrorException
    {
        if (null == DSIDriverSingleton.getInstance())
        {
            try
            {
                DSIDriverSingleton.setInstance((IDriver) Class.forName(s_dsiDriverClassName, true,
                    AbstractDriver.class.getClassLoader()).getDeclaredConstructor().newInstance());
            }
            catch (ReflectiveOperationException | RuntimeException e)
            {
                throw new ErrorException("HY000", "Cannot load the DSI driver " + s_dsiDriverClassName, 0, e);
            }
        }
        return DSIDriverSingleton.getInstance();
    }

    private String prefix()
    {
        return "jdbc:" + getSubProtocol() + ":";
    }

    @Override
    public boolean acceptsURL(String url)
    {
        // The prefix match is case-sensitive, and a null URL is rejected instead of throwing.
        return null != url && url.startsWith(prefix());
    }

    /** The driver asks for nothing beyond what the URL and properties give. */
    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion()
    {
        return ProductVersion.VER_MAJOR;
    }

    @Override
    public int getMinorVersion()
    {
        return ProductVersion.VER_MINOR;
    }

    /** Not every part of JDBC is implemented. */
    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }
}
