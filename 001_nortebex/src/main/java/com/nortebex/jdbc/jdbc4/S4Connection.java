package com.nortebex.jdbc.jdbc4;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.support.LogUtilities;

import java.sql.Array;
import java.sql.SQLException;

/**
 * <p>
 * S4Connection implementation of JDBC 4 S4 front-end class designed to expose Connection functionality.
 * Wraps the implementations of the object in the parent class.
 * </p>
 */
public class S4Connection extends SConnection {

  public S4Connection(IConnection conn, String url) throws SQLException {
    super(conn, url);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    // The array keeps the DSI connection as its parent, matching S4CallableStatement.getArray. Any
    // exception from the DSI layer is converted into a SQLException.
    try {
      LogUtilities.logFunctionEntrance(m_logger, typeName, elements);
      IConnection dsiConnection = getDSIConnection();
      IArray dsiArray = dsiConnection.createArrayOf(typeName, elements);
      return new S4Array(dsiArray, dsiConnection, m_logger, m_warningListener);
    } catch (Exception e) {
      throw ExceptionConverter.getInstance().toSQLException(e, m_warningListener, m_logger);
    }
  }
}
