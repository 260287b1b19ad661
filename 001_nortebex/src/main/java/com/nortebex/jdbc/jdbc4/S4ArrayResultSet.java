/*
 * Presents an S4Array's elements as a forward-only JDBC 4 result set. It has no parent statement,
 * so the connection comes from the owning array.
 */
package com.nortebex.jdbc.jdbc4;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.exceptions.JDBCMessageKey;
import com.nortebex.support.ILogger;
import com.nortebex.support.exceptions.ExceptionType;

import java.sql.SQLException;

/**
 * S4ArrayResultSet implementation of JDBC 4 S4 front-end class designed to expose IResultSet functionality.
 */
 public class S4ArrayResultSet extends S4ForwardResultSet {
  private S4Array m_parentArray;

  public S4ArrayResultSet(S4Array array, IResultSet resultSet, ILogger logger) throws SQLException {
    // Null is passed as the parent statement because the rows come from an array, not from
    // executing a statement; m_parentArray is still unset while the superclass constructor runs.
    super(null, resultSet, logger);
    m_parentArray = array;
    initializeColumnNameMap();
  }

  /**
   * @see com.nortebex.jdbc.common.SForwardResultSet#checkIfOpen()
   */
  @Override
  protected void checkIfOpen() throws SQLException {
    synchronized (this) {
      if (!m_isOpen) {
        throw ExceptionConverter
            .getInstance()
            .toSQLException(JDBCMessageKey.RESULTSET_CLOSED, m_warningListener,
                ExceptionType.NON_TRANSIENT);
      }
    }
  }

  /**
   * @see com.nortebex.jdbc.common.SResultSet#getParentConnection()
   */
  @Override
  protected IConnection getParentConnection() throws SQLException {
    // Delegates to the array because no statement was supplied.
    return m_parentArray.getParentConnection();
  }
}
