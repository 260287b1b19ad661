package com.nortebex.jdbc.jdbc4;

import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.jdbc.common.SArray;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * <p>
 * S4Array implementation of JDBC 4 S4 front-end class designed to expose IArray functionality.
 * Wraps the implementations of the object in the parent class.
 * </p>
 */
public class S4Array extends SArray
{
  public S4Array(IArray array, IConnection conn, ILogger logger,
      IWarningListener warningListener) {
    super(array, conn, logger, warningListener);
  }

  /**
   * {@inheritDoc}
   * 
   * This implementation creates an S4ArrayResultSet.
   */
  @Override
  protected ResultSet createResultSet(long index, int count) throws SQLException {
    // The driver should be 1 indexed, so throw IndexOutOfBoundsException if
    //  you're attempting to access element 0 or below
    if (0 >= index) {
      // JDBC array indexes start at 1. Zero or negative indexes raise an unchecked exception whose
      // message is the index.
      throw new IndexOutOfBoundsException("" + index);
    }
    // Converts to the 0-based DSI index. For example, JDBC index 1 becomes DSI index 0 and index 5
    // becomes 4. count is passed through unchanged.
    IResultSet rs = getDSIArray().createResultSet(index - 1, count);
    assert null != rs;
    return new S4ArrayResultSet(this, rs, getLogger());
  }
  
  /**
   * Returns the DSI connection that created this array.
   * @return DSI connection that created this array.
   */
  @Override
  protected IConnection getParentConnection() {
    // Redeclaring the method in this package lets S4ArrayResultSet call it. That class shares the
    // package but is not a subclass of SArray.
    return super.getParentConnection();
  }
}
