package com.nortebex.jdbc.jdbc4;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.interfaces.IColumn;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.interfaces.IResults;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.ExecutionResult;
import com.nortebex.dsi.dataengine.utilities.ExecutionResultType;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.exceptions.JDBCMessageKey;
import com.nortebex.jdbc.common.SCallableStatement;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SParameterMetaData;
import com.nortebex.jdbc.common.SResultSetMetaData;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ExceptionType;
import com.nortebex.utilities.JDBCVersion;

import java.sql.Array;
import java.sql.ParameterMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * S4CallableStatement implementation of JDBC 4 solid front-end class designed
 * to expose IStatement functionality.
 * Wraps the implementations of the object in the parent classes.
 * </p>
 */
public class S4CallableStatement extends SCallableStatement {

  public S4CallableStatement(String sql, IStatement statement,
      SConnection conn, int concurrency) throws SQLException {
    super(sql, statement, conn, concurrency);
    // Set after the superclass constructor returns, so anything that constructor runs sees the
    // field's earlier value.
    m_jdbcVersion = JDBCVersion.JDBC4;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  protected ResultSet createResultSet(IResultSet internalResultSet,
      boolean updatable, int fetchSize) throws SQLException {
    ResultSet resultSet;
    if (updatable) {
      resultSet = new S4UpdatableForwardResultSet(this,
          internalResultSet, getLogger());
    } else {
      resultSet = new S4ForwardResultSet(this,
          internalResultSet, getLogger());
    }
    // The fetch size is applied before the result set reaches the caller, for both updatable and
    // forward-only results.
    resultSet.setFetchSize(fetchSize);
    return resultSet;
  }
  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized ResultSetMetaData getMetaData() throws SQLException {
    // Metadata is built once and cached. If the single result is not a result set, or has no
    // column list, the cache stays null and the next call re-reads the results.
    try {
      // Logging.
      LogUtilities.logFunctionEntrance(getLogger());
      // Check if the statement is closed.
      checkIfOpen();
      // Check if metadata already exists.
      if (null == getResultSetMetaData()) {
        // Get the result object from the DSI
        IResults execResults = getQueryExecutor().getResults();
        // Get iterator for results
        Iterator<ExecutionResult> itr = execResults.getResultItr();
        // If there is a first result, fetch it. If there is no first result return null.
        if (itr.hasNext()) {
          // Fetch the first result in the batch.
          ExecutionResult execResult = itr.next();
          // If there are more results they will not be processed, so throw an error.
          if (itr.hasNext()) {
            // Metadata can describe only one result, so a batch with more than one is rejected
            // rather than reporting just the first.
            throw ExceptionConverter
            .getInstance()
            .toSQLException(JDBCMessageKey.INVALID_NUMBER_METADATA,
                getWarningListener(), ExceptionType.DEFAULT);
          }
          // Only create the ResultSetMetaData if the result is a ResultSet.
          if (ExecutionResultType.RESULT_SET == execResult.getType()) { 
            // Get the result.
            IResultSet result = (IResultSet) execResult.getResult();
            // Create and set metadata.
            setResultSetMetadata(createResultSetMetaData(result));
          }
        } else {
          // Never encountered a result, return null.
          return null;
        }
      }
      return getResultSetMetaData();
    } catch (Exception e) {
      // Every failure, including the SQLException built above, passes through the converter before
      // reaching the caller.
      throw ExceptionConverter
      .getInstance()
      .toSQLException(e, getWarningListener(),
          getLogger());
    }
  }

  /**
   * @see com.nortebex.jdbc.common.SPreparedStatement#createResultSetMetaData(com.nortebex.dsi.dataengine.interfaces.IResultSet)
   */
  @Override
  protected SResultSetMetaData createResultSetMetaData(
      IResultSet internalResultSet) throws SQLException {
    // A null column list means the statement produces no result set. The caller then sees null
    // metadata.
    try {
      // First get a list of the columns.
      List<? extends IColumn> metadataColumns = internalResultSet
          .getSelectColumns();
      // If there is no column metadata, the resultset does not return a result set.
      if (null == metadataColumns) {
        return null;
      }
      // Create a SResultSetMetadata object off of the list of columns.
      return new S4ResultSetMetaData(metadataColumns,
          getLogger(), getWarningListener());
    } catch (Exception e) {
      throw ExceptionConverter
      .getInstance()
      .toSQLException(e, getWarningListener(),
          getLogger());
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public synchronized ParameterMetaData getParameterMetaData() throws SQLException {
	try {
	  LogUtilities.logFunctionEntrance(getLogger());
	  checkIfOpen();
	  // Parameter metadata is created once and reused until the open parameter metadata is reset
	  // elsewhere.
	  if (null == getOpenParamMetaData()) {
		  SParameterMetaData parameterMetadata = new S4ParameterMetaData(getParameterMetadataList(), getLogger(), getWarningListener());
		  setOpenParamMetaData(parameterMetadata);
	  }
	  return getOpenParamMetaData();
	} catch (Exception e) {
	  throw ExceptionConverter.getInstance().toSQLException(e, getWarningListener(), getLogger());
	}
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Array getArray(int parameterIndex) throws SQLException {
    // The S4Array is tied to the underlying DSI connection, not to the SConnection wrapper.
    try {
      // Logging.
      LogUtilities.logFunctionEntrance(m_logger, parameterIndex);

      // Intial error checking.
      checkIfOpen();

      // Retrieve value from underlying driver.
      DataWrapper data = getOutputParameterValue(parameterIndex);

      // Fetch the parent connection.
      IConnection con = getParentConnection().getConnection();

      // Create the S4Array object.
      return new S4Array(data.getArray(), con, m_logger, m_warningListener);

    }  catch (Exception e) {
      // Any failure, including one from the DSI layer or the array constructor, is rethrown as a
      // converted SQLException.
      throw ExceptionConverter
        .getInstance()
        .toSQLException(e, m_warningListener, m_logger);
    }
  }
}
