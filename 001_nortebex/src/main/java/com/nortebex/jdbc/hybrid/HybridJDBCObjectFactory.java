/*
 * Builds the driver's JDBC wrapper objects (statements, connections, connection handles, database
 * metadata and pooled connections) for one JDBC level chosen when the factory is made.
 * HybridAbstractDriver creates it with runningJDBCVersion(). Every create method then branches on
 * that stored version, so one factory class serves JDBC 4, 4.1 and 4.2 callers.
 */
package com.nortebex.jdbc.hybrid;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.common.JDBCObjectFactory;
import com.nortebex.jdbc.common.SCallableStatement;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SConnectionHandle;
import com.nortebex.jdbc.common.SDatabaseMetaData;
import com.nortebex.jdbc.common.SPooledConnection;
import com.nortebex.jdbc.common.SPreparedStatement;
import com.nortebex.jdbc.common.SStatement;
import com.nortebex.jdbc.jdbc4.S4CallableStatement;
import com.nortebex.jdbc.jdbc4.S4Connection;
import com.nortebex.jdbc.jdbc4.S4ConnectionHandle;
import com.nortebex.jdbc.jdbc4.S4DatabaseMetaData;
import com.nortebex.jdbc.jdbc4.S4PooledConnection;
import com.nortebex.jdbc.jdbc4.S4PreparedStatement;
import com.nortebex.jdbc.jdbc4.S4Statement;
import com.nortebex.jdbc.jdbc41.S41CallableStatement;
import com.nortebex.jdbc.jdbc41.S41Connection;
import com.nortebex.jdbc.jdbc41.S41ConnectionHandle;
import com.nortebex.jdbc.jdbc41.S41DatabaseMetaData;
import com.nortebex.jdbc.jdbc41.S41PooledConnection;
import com.nortebex.jdbc.jdbc41.S41PreparedStatement;
import com.nortebex.jdbc.jdbc41.S41Statement;
import com.nortebex.jdbc.jdbc42.S42CallableStatement;
import com.nortebex.jdbc.jdbc42.S42Connection;
import com.nortebex.jdbc.jdbc42.S42ConnectionHandle;
import com.nortebex.jdbc.jdbc42.S42DatabaseMetaData;
import com.nortebex.jdbc.jdbc42.S42PooledConnection;
import com.nortebex.jdbc.jdbc42.S42PreparedStatement;
import com.nortebex.jdbc.jdbc42.S42Statement;
import com.nortebex.support.ILogger;
import com.nortebex.utilities.JDBCVersion;

import java.sql.SQLException;

import javax.sql.PooledConnection;

/**
 * JDBCObjectFactory implementation that creates JDBC objects
 * using the JDBC version specified by the caller.
 */
public class HybridJDBCObjectFactory extends JDBCObjectFactory
{
  /**
   * Fixed for the factory's life because it is assigned only in the constructor, so every object
   * this factory creates belongs to the same JDBC level.
   */
  private JDBCVersion m_jdbcVersion;

  /**
   * No null check is made here; a null version matches neither JDBC4 nor JDBC41 in the create
   * methods and therefore yields the JDBC 4.2 classes.
   */
  protected HybridJDBCObjectFactory(JDBCVersion jdbcVersion) {
    m_jdbcVersion = jdbcVersion;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  protected SCallableStatement createCallableStatement(String sql,
      IStatement dsiStatement, SConnection parentConnection, int concurrency)
      throws SQLException {
    // Enum constants compare correctly with ==, and the constant on the left means a null field
    // cannot throw here. Any version other than JDBC4 or JDBC41 reaches the final branch, so
    // JDBC42 is the default. A newly added enum value would get S42 objects unless a branch is
    // added here and in each sibling method.
    if (JDBCVersion.JDBC4 == m_jdbcVersion) {
      return new S4CallableStatement(sql, dsiStatement, parentConnection, concurrency);
    } else if (JDBCVersion.JDBC41 == m_jdbcVersion) {
      return new S41CallableStatement(sql, dsiStatement, parentConnection, concurrency);
    } else {
      return new S42CallableStatement(sql, dsiStatement, parentConnection, concurrency);
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  protected SConnection createConnection(IConnection dsiConnection, String url)
      throws SQLException {
    // Example: if the driver's runningJDBCVersion() returns JDBC41, this returns an S41Connection,
    // and the same JDBC41 branch is taken in every other create method of this factory.
    if (JDBCVersion.JDBC4 == m_jdbcVersion) {
      return new S4Connection(dsiConnection, url);
    } else if (JDBCVersion.JDBC41 == m_jdbcVersion) {
      return new S41Connection(dsiConnection, url);
    } else {
      return new S42Connection(dsiConnection, url);
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  protected SConnectionHandle createConnectionHandle(SConnection connection,
      SPooledConnection pooledConnection) throws SQLException {
    // The handle pairs the physical SConnection with its pooled owner; both arguments go to the
    // level-specific class unchanged.
    if (JDBCVersion.JDBC4 == m_jdbcVersion) {
      return new S4ConnectionHandle(connection, pooledConnection);
    } else if (JDBCVersion.JDBC41 == m_jdbcVersion) {
      return new S41ConnectionHandle(connection, pooledConnection);
    } else {
      return new S42ConnectionHandle(connection, pooledConnection);
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  protected SDatabaseMetaData createDatabaseMetaData(SConnection conn, ILogger logger)
      throws SQLException {
    if (JDBCVersion.JDBC4 == m_jdbcVersion) {
      return new S4DatabaseMetaData(conn, logger);
    } else if (JDBCVersion.JDBC41 == m_jdbcVersion) {
      return new S41DatabaseMetaData(conn, logger);
    } else {
      return new S42DatabaseMetaData(conn, logger);
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  protected PooledConnection createPooledConnection(SConnection connection)
      throws SQLException {
    // The declared return type is the javax.sql.PooledConnection interface rather than
    // SPooledConnection, yet each branch still builds a level-specific pooled connection class.
    if (JDBCVersion.JDBC4 == m_jdbcVersion) {
      return new S4PooledConnection(connection);
    } else if (JDBCVersion.JDBC41 == m_jdbcVersion) {
      return new S41PooledConnection(connection);
    } else {
      return new S42PooledConnection(connection);
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  protected SPreparedStatement createPreparedStatement(String sql,
      IStatement dsiStatement, SConnection parentConnection, int concurrency)
      throws SQLException {
    if (JDBCVersion.JDBC4 == m_jdbcVersion) {
      return new S4PreparedStatement(sql, dsiStatement, parentConnection, concurrency);
    } else if (JDBCVersion.JDBC41 == m_jdbcVersion) {
      return new S41PreparedStatement(sql, dsiStatement, parentConnection, concurrency);
    } else {
      return new S42PreparedStatement(sql, dsiStatement, parentConnection, concurrency);
    }
  }
  /**
   * {@inheritDoc}
   */
  @Override
  protected SStatement createStatement(IStatement dsiStatement, SConnection parentConnection, int concurrency) throws SQLException {
    // Unlike the prepared and callable variants, a plain statement takes no SQL text when it is
    // created; concurrency is forwarded unchanged in all three branches.
    if (JDBCVersion.JDBC4 == m_jdbcVersion) {
      return new S4Statement(dsiStatement, parentConnection, concurrency);
    } else if (JDBCVersion.JDBC41 == m_jdbcVersion) {
      return new S41Statement(dsiStatement, parentConnection, concurrency);
    } else {
      return new S42Statement(dsiStatement, parentConnection, concurrency);
    }
  }
}
