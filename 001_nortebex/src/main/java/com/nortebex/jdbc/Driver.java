package com.nortebex.jdbc;

import com.nortebex.core.VConnectionPropertyKey;
import com.nortebex.core.VDriver;
import com.nortebex.jdbc.common.JDBCObjectFactory;
import com.nortebex.jdbc.hybrid.HybridAbstractDriver;
import com.nortebex.util.Versions;
import com.nortebex.utilities.JDBCVersion;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * This subclass of AbstractDriver is the Vertica implementation of the Driver
 * interface.
 */
public class Driver extends HybridAbstractDriver 
{
    /**
     * The subprotocol in jdbc:vertica: URLs, which getSubProtocol returns.
     */
    public static final String SUBPROTOCOL_NAME = "vertica";

    /**
     * Initializes the driver with an instance of this class.
     */
    static {
        // Creates and registers one instance at class load. A static initializer cannot throw a
        // checked exception, so the SQLException must be caught here, and a failure leaves no
        // trace.
        try {
            HybridAbstractDriver.initialize(new Driver(), VDriver.class.getName());
            HybridAbstractDriver.setErrorMessageComponentName("Vertica");
        } catch (SQLException e) {
            // initialization failures are ignored
        }
    }

    @Override
    protected JDBCObjectFactory createJDBCObjectFactory() {
        return new VJDBCObjectFactory(runningJDBCVersion());
    }

    /**
     * Always throws, since java.util.logging is not used.
     * @return  Nothing, this will throw a SQLFeatureNotSupportedException.
     * @throws SQLFeatureNotSupportedException "java.util.logging not used", always.
     */
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("java.util.logging not used");
    }

    @Override
    protected String getSubProtocol() {
        return SUBPROTOCOL_NAME;
    }

    @Override
    protected boolean parseSubName(String subName, Properties properties) {
        // Shares URL subname parsing with DataSource.
        return VConnectionPropertyKey.parseSubName(subName, properties);
    }

	@Override
	protected JDBCVersion runningJDBCVersion() {
		return Versions.getJDBCVersion();
	}

}
