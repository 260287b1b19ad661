package com.nortebex.jdbc.hybrid;

import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.common.AbstractDriver;
import com.nortebex.jdbc.common.JDBCObjectFactory;
import com.nortebex.support.exceptions.ExceptionType;
import com.nortebex.utilities.JDBCVersion;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * An abstract implementation of the driver class that should be instantiated
 * once for each version of JDBC to be supported. The constructor sets the
 * version of JDBC being run and the JDBCObjectFactory to create corresponding
 * objects.
 */
public abstract class HybridAbstractDriver extends AbstractDriver
{
  /**
   * The constructor installs the version-specific ExceptionConverter before any later driver code
   * calls ExceptionConverter.getInstance(). runningJDBCVersion() runs here, before subclass
   * constructors, so subclass implementations must not read their own instance fields.
   */
  public HybridAbstractDriver() {
    HybridUtilities.setExceptionConverter(runningJDBCVersion());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected JDBCObjectFactory createJDBCObjectFactory() {
    return new HybridJDBCObjectFactory(runningJDBCVersion());
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public void initializeDriver() throws SQLException {
    // Register the driver.
    try {
      DriverManager.registerDriver(this);
      // The flag is set only when registerDriver returns without throwing.
      s_isInitialized = true;
    } catch (SQLException e) {
      throw ExceptionConverter
        .getInstance()
        .toSQLException(
        "HY000",
        "A database access error occurred while registering the driver",
        0, ExceptionType.DEFAULT);
    }
   }

  /**
   * @return the version of JDBC that is running
   */
  protected abstract JDBCVersion runningJDBCVersion();
}
