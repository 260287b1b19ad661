/*
 * Hands the statement text to the DSI statement once, at construction, to create a query executor
 * whose parameter metadata fixes the number of parameter slots. Setters store a
 * ParameterInputValue in a 1-based slot; execute copies the slots after checking that every input
 * has a value and runs them through SStatement's execute. A batch row is either streamed at once
 * to a stream executor, made lazily when the DSI statement supplies one, or buffered in m_batch.
 * executeBatch then ends the stream or runs the buffered rows together, returning one update count
 * per result.
 */
package com.nortebex.jdbc.common;

import static com.nortebex.exceptions.ExceptionConverter.unsupported;

import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.interfaces.IStreamQueryExecutor;
import com.nortebex.dsi.dataengine.utilities.ExecutionContexts;
import com.nortebex.dsi.dataengine.utilities.ExecutionResult;
import com.nortebex.dsi.dataengine.utilities.ExecutionResultType;
import com.nortebex.dsi.dataengine.utilities.ParameterInputValue;
import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.exceptions.JDBCMessageKey;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.ExceptionType;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;

/**
 * The java.sql.PreparedStatement: its text is prepared by the DSI layer when the statement is
 * made, and each execution sends the values set for its parameters.
 */
public abstract class SPreparedStatement extends SStatement implements PreparedStatement
{
    /**
     * One entry per parameter in order, read from the executor at construction; its size bounds
     * every parameter index.
     */
    private final ArrayList<ParameterMetadata> m_parameterMetadata;

    /** The value set for each parameter; null where none is set. */
    private final ArrayList<ParameterInputValue> m_parameters;

    /**
     * Cached description of the returned result set, filled by getMetaData or by a subclass
     * through the setter; once set it is not rebuilt.
     */
    private SResultSetMetaData m_resultSetMetaData;

    private SParameterMetaData m_openParamMetaData;

    /** Streams the rows of addBatch; made by the first batch call. */
    private IStreamQueryExecutor m_streamExecutor;

    /** The rows of addBatch, kept for executeBatch when the connection does not stream them. */
    private final ArrayList<ArrayList<ParameterInputValue>> m_batch = new ArrayList<>();

    public SPreparedStatement(String sql, IStatement statement, SConnection connection, int concurrency) throws SQLException
    {
        // Passes false for isCallable.
        this(sql, statement, connection, concurrency, false);
    }

    /**
     * @param isCallable true for a procedure call, whose parameters may be outputs.
     */
    protected SPreparedStatement(String sql, IStatement statement, SConnection connection, int concurrency,
        boolean isCallable) throws SQLException
    {
        super(statement, connection, concurrency);
        try
        {
            // The executor is made before any metadata is read, because the parameter list comes
            // from it.
            setQueryExecutor(statement.createQueryExecutor(sql, isCallable, true));
        }
        catch (ErrorException e)
        {
            throw convert(e);
        }
        // Runs after setQueryExecutor, so getQueryExecutor returns the executor just made.
        m_parameterMetadata = getQueryExecutor().getMetadataForParameters();
        // nCopies gives one null per parameter, for example [null, null, null] for three, so
        // set(index - 1) works and unset slots can be found; the ArrayList copy is needed because
        // the nCopies list cannot be changed.
        m_parameters = new ArrayList<>(Collections.nCopies(m_parameterMetadata.size(), null));
    }

    /**
     * Describes the columns of a DSI result set for this statement's version.
     */
    protected abstract SResultSetMetaData createResultSetMetaData(IResultSet internalResultSet) throws SQLException;

    protected SResultSetMetaData getResultSetMetaData()
    {
        return m_resultSetMetaData;
    }

    protected void setResultSetMetadata(SResultSetMetaData metaData)
    {
        m_resultSetMetaData = metaData;
    }

    protected SParameterMetaData getOpenParamMetaData()
    {
        return m_openParamMetaData;
    }

    protected void setOpenParamMetaData(SParameterMetaData metaData)
    {
        m_openParamMetaData = metaData;
    }

    protected ArrayList<ParameterMetadata> getParameterMetadataList()
    {
        return m_parameterMetadata;
    }

    protected void checkParameterIndex(int index) throws SQLException
    {
        checkIfOpen();
        // Same 1-to-size range as SParameterMetaData; the open check runs first, so a closed
        // statement reports that rather than a bad index.
        if (index < 1 || index > m_parameterMetadata.size())
        {
            throw error(JDBCMessageKey.INVALID_PARAMETER_INDEX);
        }
    }

    /**
     * Sets the value of a parameter.
     * @param sqlType the java.sql.Types code the value is sent as; Types.OTHER to let the server decide.
     */
    protected synchronized void setParameter(int index, int sqlType, Object value) throws SQLException
    {
        checkParameterIndex(index);
        // Replaces any earlier value; a null value still gives a non-null ParameterInputValue, so
        // setNull counts as set.
        m_parameters.set(index - 1, new ParameterInputValue(sqlType, value));
    }

    /**
     * @return a copy of the values set, once every input parameter has one.
     */
    private synchronized ArrayList<ParameterInputValue> currentParameters() throws SQLException
    {
        checkIfOpen();
        for (int i = 0; i < m_parameters.size(); i++)
        {
            // Only input slots must be set. With [v, null] where slot 2 is an output this passes;
            // if slot 2 is an input it fails with PARAMETER_NOT_SET.
            if (null == m_parameters.get(i) && !m_parameterMetadata.get(i).isOutput())
            {
                throw error(JDBCMessageKey.PARAMETER_NOT_SET);
            }
        }
        // A copy, so later setter calls or clearParameters cannot change a row already added to
        // the batch or being run.
        return new ArrayList<>(m_parameters);
    }

    @Override
    public boolean execute() throws SQLException
    {
        execute(currentParameters());
        // True only when the run left a result set to read, as PreparedStatement.execute requires.
        return null != getResultSet();
    }

    /**
     * @return the executor that streams the batch, made on first use; null unless the connection
     * streams batch inserts.
     */
    private IStreamQueryExecutor streamExecutor() throws SQLException
    {
        checkIfOpen();
        if (null == m_streamExecutor)
        {
            // When the DSI statement returns null, nothing is cached, so the next call asks it
            // again.
            m_streamExecutor = getDSIStatement().createStreamQueryExecutor(getQueryExecutor());
        }
        return m_streamExecutor;
    }

    /** Sends the row of the values set to the stream of the batch, or keeps it for executeBatch. */
    @Override
    public synchronized void addBatch() throws SQLException
    {
        // Values are checked and copied before a path is chosen, so an unset parameter fails
        // before anything is queued or streamed.
        final ArrayList<ParameterInputValue> parameters = currentParameters();
        final IStreamQueryExecutor stream = streamExecutor();
        if (null == stream)
        {
            m_batch.add(parameters);
            return;
        }
        try
        {
            // Each row is sent as a whole parameter set, opened and finalized together.
            stream.startParamSet(parameters, getWarningListener());
            stream.finalizeParamSet(getWarningListener());
        }
        catch (ErrorException e)
        {
            throw convert(e);
        }
    }

    /**
     * Ends the stream of the batch, or runs the kept rows as one batch; either way the batch is
     * empty afterwards.
     * @return the update count of each row.
     * @throws BatchUpdateException with the server's SQLState and the counts of the rows that ran.
     */
    @Override
    public synchronized int[] executeBatch() throws SQLException
    {
        final IStreamQueryExecutor stream = streamExecutor();
        final IQueryExecutor executor = null == stream ? getQueryExecutor() : stream;
        // The buffered rows are copied and cleared before running, so the batch is empty
        // afterwards even if execution throws.
        final ArrayList<ArrayList<ParameterInputValue>> rows = new ArrayList<>(m_batch);
        m_batch.clear();
        // The buffered path with no rows returns an empty array without running; the stream path
        // always runs, since its rows were already sent.
        if (null == stream && rows.isEmpty())
        {
            return new int[0];
        }
        try
        {
            if (null != stream)
            {
                stream.execute(getWarningListener());
            }
            else
            {
                executor.execute(new ExecutionContexts(m_parameterMetadata, rows), getWarningListener());
            }
        }
        catch (ErrorException e)
        {
            final SQLException error = convert(e);
            // The counts of rows that ran come from a BatchUpdateException cause of the DSI error,
            // else an empty array; the new exception keeps the converted message, SQLState and
            // vendor code and chains the converted error.
            final int[] ran = e.getCause() instanceof BatchUpdateException
                ? ((BatchUpdateException) e.getCause()).getUpdateCounts() : new int[0];
            throw new BatchUpdateException(error.getMessage(), error.getSQLState(), error.getErrorCode(), ran, error);
        }
        final ArrayList<Integer> counts = new ArrayList<>();
        // Each result is read as a Long and narrowed with intValue, which keeps the low 32 bits;
        // three rows each changing one row give [1, 1, 1].
        executor.getResults().getResultItr().forEachRemaining(r -> counts.add(((Long) r.getResult()).intValue()));
        return counts.stream().mapToInt(Integer::intValue).toArray();
    }

    @Override
    public synchronized void clearBatch() throws SQLException
    {
        m_batch.clear();
        // The call may create the stream executor if none exists yet; both buffered and streamed
        // rows are dropped.
        if (null != streamExecutor())
        {
            m_streamExecutor.clearBatch();
        }
    }

    @Override
    public synchronized void close() throws SQLException
    {
        // The stream executor, if one was made, is closed before the base statement closes.
        if (null != m_streamExecutor)
        {
            m_streamExecutor.close();
        }
        super.close();
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        // A run that produces an update count instead of a result set fails with NO_RESULT_SET.
        if (!execute())
        {
            throw error(JDBCMessageKey.NO_RESULT_SET);
        }
        return getResultSet();
    }

    @Override
    public int executeUpdate() throws SQLException
    {
        // A run that produces a result set fails with RESULT_SET_RETURNED; otherwise the update
        // count from the run is returned.
        if (execute())
        {
            throw error(JDBCMessageKey.RESULT_SET_RETURNED);
        }
        return getUpdateCount();
    }

    @Override
    public synchronized void clearParameters() throws SQLException
    {
        checkIfOpen();
        // The slot count stays the same, but every slot is empty again, so the next execute or
        // addBatch fails with PARAMETER_NOT_SET until each input is set.
        Collections.fill(m_parameters, null);
    }

    /**
     * Describes the result set the statement returns, without running it if it has not run.
     * @return null if it returns no result set.
     */
    @Override
    public synchronized ResultSetMetaData getMetaData() throws SQLException
    {
        checkIfOpen();
        if (null == m_resultSetMetaData)
        {
            // Only the executor's first result is looked at; when it is not a result set nothing
            // is cached, so the next call looks again.
            final Iterator<ExecutionResult> results = getQueryExecutor().getResults().getResultItr();
            final ExecutionResult result = results.hasNext() ? results.next() : null;
            if (null != result && ExecutionResultType.RESULT_SET == result.getType())
            {
                m_resultSetMetaData = createResultSetMetaData((IResultSet) result.getResult());
            }
        }
        return m_resultSetMetaData;
    }

    private SQLException notOnPrepared()
    {
        // Reported as the general SQLState HY000 with vendor code 0.
        return ExceptionConverter.getInstance().toSQLException("HY000",
            "A SQL text cannot be given to a prepared statement", 0, ExceptionType.DEFAULT);
    }

    /** SStatement's executeQuery(sql) and executeUpdate(sql) run this, so they fail alike. */
    @Override
    public boolean execute(String sql) throws SQLException { throw notOnPrepared(); }

    @Override
    public void setNull(int index, int sqlType) throws SQLException { setParameter(index, sqlType, null); }
    @Override
    public void setNull(int index, int sqlType, String typeName) throws SQLException { setParameter(index, sqlType, null); }
    @Override
    public void setBoolean(int index, boolean x) throws SQLException { setParameter(index, Types.BOOLEAN, x); }
    /**
     * The byte is widened to short and sent as SMALLINT, so -5 stays -5.
     */
    @Override
    public void setByte(int index, byte x) throws SQLException { setParameter(index, Types.SMALLINT, (short) x); }
    @Override
    public void setShort(int index, short x) throws SQLException { setParameter(index, Types.SMALLINT, x); }
    @Override
    public void setInt(int index, int x) throws SQLException { setParameter(index, Types.INTEGER, x); }
    @Override
    public void setLong(int index, long x) throws SQLException { setParameter(index, Types.BIGINT, x); }
    @Override
    public void setFloat(int index, float x) throws SQLException { setParameter(index, Types.REAL, x); }
    @Override
    public void setDouble(int index, double x) throws SQLException { setParameter(index, Types.DOUBLE, x); }
    @Override
    public void setBigDecimal(int index, BigDecimal x) throws SQLException { setParameter(index, Types.NUMERIC, x); }
    @Override
    public void setString(int index, String x) throws SQLException { setParameter(index, Types.VARCHAR, x); }
    /**
     * Sent as VARCHAR, the same as setString.
     */
    @Override
    public void setNString(int index, String x) throws SQLException { setParameter(index, Types.VARCHAR, x); }
    @Override
    public void setBytes(int index, byte[] x) throws SQLException { setParameter(index, Types.VARBINARY, x); }
    @Override
    public void setDate(int index, Date x) throws SQLException { setParameter(index, Types.DATE, x); }
    @Override
    public void setTime(int index, Time x) throws SQLException { setParameter(index, Types.TIME, x); }
    @Override
    public void setTimestamp(int index, Timestamp x) throws SQLException { setParameter(index, Types.TIMESTAMP, x); }
    /**
     * An SArray is unwrapped to its DSI array; any other Array is passed through as is.
     */
    @Override
    public void setArray(int index, Array x) throws SQLException { setParameter(index, Types.ARRAY, x instanceof SArray ? ((SArray) x).getDSIArray() : x); }
    /**
     * The value is sent with the target type alone; the scale is not passed on.
     */
    @Override
    public void setObject(int index, Object x, int targetSqlType, int scale) throws SQLException { setObject(index, x, targetSqlType); }

    @Override
    public void setObject(int index, Object x, int targetSqlType) throws SQLException
    {
        // Array values go through setArray whatever target type is given, so SArray unwrapping
        // always applies.
        if (x instanceof Array)
        {
            setArray(index, (Array) x);
        }
        else
        {
            setParameter(index, targetSqlType, x);
        }
    }

    @Override
    public void setObject(int index, Object x) throws SQLException
    {
        // Types.OTHER leaves the type to the server, as the setParameter comment says.
        setObject(index, x, Types.OTHER);
    }

    /**
     * These setters all throw the converter's unsupported exception, without checking the index or
     * whether the statement is open.
     */
    public void setAsciiStream(int a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void setAsciiStream(int a, InputStream b) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int a, InputStream b, int c) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void setBinaryStream(int a, InputStream b) throws SQLException { throw unsupported(); }
    public void setBlob(int a, InputStream b, long c) throws SQLException { throw unsupported(); }
    public void setBlob(int a, InputStream b) throws SQLException { throw unsupported(); }
    public void setBlob(int a, Blob b) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int a, Reader b, int c) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void setCharacterStream(int a, Reader b) throws SQLException { throw unsupported(); }
    public void setClob(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void setClob(int a, Reader b) throws SQLException { throw unsupported(); }
    public void setClob(int a, Clob b) throws SQLException { throw unsupported(); }
    public void setDate(int a, Date b, Calendar c) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void setNCharacterStream(int a, Reader b) throws SQLException { throw unsupported(); }
    public void setNClob(int a, Reader b, long c) throws SQLException { throw unsupported(); }
    public void setNClob(int a, Reader b) throws SQLException { throw unsupported(); }
    public void setNClob(int a, NClob b) throws SQLException { throw unsupported(); }
    public void setRef(int a, Ref b) throws SQLException { throw unsupported(); }
    public void setRowId(int a, RowId b) throws SQLException { throw unsupported(); }
    public void setSQLXML(int a, SQLXML b) throws SQLException { throw unsupported(); }
    public void setTime(int a, Time b, Calendar c) throws SQLException { throw unsupported(); }
    public void setTimestamp(int a, Timestamp b, Calendar c) throws SQLException { throw unsupported(); }
    public void setURL(int a, URL b) throws SQLException { throw unsupported(); }
    public void setUnicodeStream(int a, InputStream b, int c) throws SQLException { throw unsupported(); }
}
