/*
 * Executes one SQL text through the org.postgresql connection held by the owning VConnection. It
 * turns what comes back into in-memory VResultSets, row counts and output values. create prepares
 * a prepared text once and describes it. execute then takes one of three paths: caching parameter
 * sets for a streaming batch, running a JDBC batch (several sets, or the end of a stream), or
 * running one set and walking every result. Each execution's results replace the previous ones and
 * are read through getResults; close releases the server statement, which a prepared executor
 * reuses across executions.
 */
package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.core.VStatement;
import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortebex.dsi.dataengine.interfaces.IResults;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.ExecutionContexts;
import com.nortebex.dsi.dataengine.utilities.ExecutionResult;
import com.nortebex.dsi.dataengine.utilities.ExecutionResultType;
import com.nortebex.dsi.dataengine.utilities.ParameterInputValue;
import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;
import com.nortebex.dsi.dataengine.utilities.TypeMetadata;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.util.BaseDataOID;
import com.nortebex.util.TypeUtils;

import java.math.BigDecimal;
import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs one SQL text on the server through the connection's wire-protocol connection
 * (org.postgresql), and turns what comes back into VResultSets (rows in the form of TypeUtils),
 * row counts and output parameter values. A prepared text is prepared on the server once and run
 * with each parameter set; more than one set runs as one batch. In streaming batch-insert mode
 * the sets are kept until an execution with no sets and m_finishStreamExecute ends the stream.
 */
public class VQueryExecutor implements IQueryExecutor
{
    /** Parameter sets added to the current streaming batch. */
    protected int m_addBatchCount;

    /** True if executions with parameter sets only add them to a batch (see VStreamQueryExecutor). */
    protected boolean m_isStreamingBatchInsert;

    /** True for a prepared text, whose batch can be cleared. */
    protected boolean m_isPreparedExecuteBatch;

    /** True while the execution that ends a streaming batch runs. */
    protected boolean m_finishStreamExecute;

    /**
     * The connection's logger, taken at construction.
     */
    protected ILogger m_log;

    /** The parameter sets of the streaming batch, kept until it ends. */
    protected ArrayList<ArrayList<ParameterInputValue>> m_pushedDataCache = new ArrayList<>();

    private final VStatement m_statement;

    private final String m_queryText;

    /**
     * Built by create and returned by getMetadataForParameters; callers pass it back in the
     * execution contexts that bind walks.
     */
    private final ArrayList<ParameterMetadata> m_parameterMetadata;

    private final boolean m_isCallable;

    private final boolean m_isPrepared;

    /** The server statement of a prepared text; of a plain text, the one of the last execution. */
    private Statement m_serverStatement;

    /**
     * Replaced as a whole, not appended to, by each execution that produces results.
     */
    private List<ExecutionResult> m_results = new ArrayList<>();

    /**
     * Keyed by one-based parameter index; filled only after a call runs.
     */
    private final Map<Integer, DataWrapper> m_outputValues = new HashMap<>();

    /**
     * @param statement the statement this executor runs for.
     * @param queryText the SQL text, run as given.
     * @param queryName name of the statement on the server; unused, as the wire library names
     * prepared statements itself.
     * @param queryId id of the statement on the server; unused likewise.
     * @param parameterMetadata one entry per parameter marker.
     * @param columnDescriptions the columns of the result, if the text is known to return one;
     * else null.
     * @param lobs unused.
     * @param isCallable true for a procedure call.
     * @param isPrepared true if the text is prepared on the server (see {@link #create}).
     */
    public VQueryExecutor(VStatement statement, String queryText, String queryName, String queryId,
        ArrayList<ParameterMetadata> parameterMetadata, ArrayList<ColumnDescription> columnDescriptions,
        List<String> lobs, boolean isCallable, boolean isPrepared)
    {
        m_statement = statement;
        m_queryText = queryText;
        m_parameterMetadata = parameterMetadata;
        m_isCallable = isCallable;
        m_isPrepared = isPrepared;
        m_isPreparedExecuteBatch = isPrepared;
        m_log = statement.getConnection().getConnectionLog();
        // An executor whose prepared text describes result columns starts with one empty result
        // set, so its columns are known before the first execution; the first run replaces it.
        if (null != columnDescriptions && !columnDescriptions.isEmpty())
        {
            m_results.add(new ExecutionResult(ExecutionResultType.RESULT_SET, new VResultSet(columnDescriptions, new ArrayList<>())));
        }
    }

    /**
     * Makes the executor of a SQL text. A prepared text is prepared on the server now, which
     * describes its parameters and its result columns (a call is only counted: its parameter
     * types are known once it runs).
     * @throws ErrorException with the server's SQLState if the server rejects the text.
     */
    public static VQueryExecutor create(VStatement statement, String sql, boolean isCallable, boolean isPrepared)
        throws ErrorException
    {
        if (!isPrepared)
        {
            // A plain text gets no parameter metadata and reaches the server only when it runs.
            return new VQueryExecutor(statement, sql, null, null, new ArrayList<>(), null, Collections.emptyList(), isCallable, false);
        }
        final Connection server = statement.getConnection().getServerConnection();
        PreparedStatement prepared = null;
        try
        {
            // A call is prepared through prepareCall so that bind can register its output
            // parameters later.
            prepared = isCallable ? server.prepareCall(sql) : server.prepareStatement(sql);
            final ArrayList<ParameterMetadata> parameters = new ArrayList<>();
            ArrayList<ColumnDescription> columns = null;
            if (isCallable)
            {
                // Every marker of a call is listed as an input of unknown type; execute binds with
                // the metadata passed in its contexts, so which parameters are outputs comes from
                // the caller's metadata, not from these entries.
                for (int i = 1, n = countParameterMarkers(sql); i <= n; i++)
                {
                    parameters.add(new ParameterMetadata(i, ParameterMetaData.parameterModeIn,
                        new TypeMetadata(Types.OTHER, "Unknown", 0, 0, true), ParameterMetaData.parameterNullableUnknown));
                }
            }
            else
            {
                final ParameterMetaData described = prepared.getParameterMetaData();
                for (int i = 1; i <= described.getParameterCount(); i++)
                {
                    // Server type names are mapped to the driver's type ids, and the id then gives
                    // the JDBC type and name of each parameter.
                    final int oid = TypeUtils.oidForTypeName(described.getParameterTypeName(i));
                    parameters.add(new ParameterMetadata(i, ParameterMetaData.parameterModeIn,
                        new TypeMetadata(TypeUtils.sqlTypeForOid(oid), TypeUtils.typeNameForOid(oid), described.getPrecision(i),
                            described.getScale(i), described.isSigned(i)), ParameterMetaData.parameterNullableUnknown));
                }
                final ResultSetMetaData result = prepared.getMetaData();
                // getMetaData returns null for a text without a result, such as an INSERT, so no
                // placeholder result is made.
                columns = null == result ? null : describeColumns(result);
            }
            final VQueryExecutor executor = new VQueryExecutor(statement, sql, null, null, parameters, columns,
                Collections.emptyList(), isCallable, true);
            // The statement passes to the executor, which closes it in close.
            executor.m_serverStatement = prepared;
            return executor;
        }
        catch (SQLException e)
        {
            // The half-made statement is closed so that a rejected text does not leave it open.
            close(prepared);
            throw VConnection.toErrorException(e);
        }
    }

    @Override
    public void execute(ExecutionContexts contexts, IWarningListener warningListener) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_log, m_queryText);
        final ArrayList<ArrayList<ParameterInputValue>> inputs = contexts.getInputs();
        try
        {
            // Streaming mode caches the sets of every execution except the one that ends the
            // stream with no sets; the caching executions empty the results, so getResults shows
            // nothing for them.
            if (m_isStreamingBatchInsert && !(m_finishStreamExecute && inputs.isEmpty()))
            {
                m_pushedDataCache.addAll(inputs);
                m_results = new ArrayList<>();
            }
            else if (m_isStreamingBatchInsert || inputs.size() > 1)
            {
                // Reached when a stream ends (streaming mode with m_finishStreamExecute set and no
                // sets) or when several sets arrive at once; a stream runs its cached sets,
                // otherwise the given ones run.
                try
                {
                    runBatch(m_isStreamingBatchInsert ? m_pushedDataCache : inputs, contexts.getMetadata());
                }
                finally
                {
                    // A batch ends when it runs, whether it succeeded or failed.
                    m_pushedDataCache.clear();
                    m_addBatchCount = 0;
                }
            }
            else
            {
                // Zero or one set: with no set, the text runs with no parameters bound.
                run(inputs.isEmpty() ? new ArrayList<>() : inputs.get(0), contexts.getMetadata(), warningListener);
            }
        }
        catch (SQLException e)
        {
            // SQLExceptions from the wire library keep their SQLState; ErrorExceptions from
            // getServerConnection pass through unchanged.
            throw VConnection.toErrorException(e);
        }
    }

    /**
     * @return an executor that streams batch rows of this prepared text; null for a call.
     */
    public VStreamQueryExecutor createStreamQueryExecutor()
    {
        // The stream executor gets this executor's text and parameter metadata but not its server
        // statement, so it prepares its own on first use.
        return m_isCallable || !m_isPrepared ? null
            : new VStreamQueryExecutor(m_statement, m_queryText, null, null, m_parameterMetadata, null, List.of(), false, true);
    }

    /**
     * Drops the parameter sets of a streaming batch that has not ended.
     */
    public void clearBatch()
    {
        // The server statement is untouched, since sets reach it only when a batch runs.
        m_pushedDataCache.clear();
        m_addBatchCount = 0;
    }

    @Override
    public IResults getResults()
    {
        // The method reference captures the list that is current now; a later execution assigns a
        // new list, so an IResults taken earlier keeps showing the older results.
        return m_results::iterator;
    }

    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters()
    {
        return m_parameterMetadata;
    }

    @Override
    public DataWrapper getOutputValue(int index) throws ErrorException
    {
        // Output values are cleared at every run and refilled only by calls.
        final DataWrapper value = m_outputValues.get(index);
        if (null == value)
        {
            throw new ErrorException("HY010", "No output value: the call has not run, or parameter " + index + " is not an output");
        }
        return value;
    }

    @Override
    public void close()
    {
        // The field is cleared, so a prepared executor that runs again after close prepares anew
        // through prepared().
        close(m_serverStatement);
        m_serverStatement = null;
    }

    private void run(List<ParameterInputValue> values, List<ParameterMetadata> metadata, IWarningListener warningListener)
        throws SQLException, ErrorException
    {
        final Statement statement;
        final boolean isResultSet;
        if (m_isPrepared)
        {
            // Reuses the statement made by create, or prepares again after close.
            statement = prepared();
            applyOptions(statement);
            bind((PreparedStatement) statement, values, metadata);
            isResultSet = ((PreparedStatement) statement).execute();
        }
        else
        {
            // A plain text gets a new statement per execution; the previous one is closed first,
            // which also closes its open results.
            close();
            statement = m_serverStatement = m_statement.getConnection().getServerConnection().createStatement();
            applyOptions(statement);
            isResultSet = statement.execute(m_queryText);
        }
        final List<ExecutionResult> results = new ArrayList<>();
        // Walks every result the text produced until getMoreResults gives false and the update
        // count is -1; e.g. "UPDATE ...; SELECT ..." gives a ROW_COUNT followed by a RESULT_SET.
        for (boolean next = isResultSet; ; next = statement.getMoreResults())
        {
            if (next)
            {
                // Each result set is read fully and closed before moving on, as getMoreResults
                // would close it anyway.
                try (ResultSet rows = statement.getResultSet())
                {
                    results.add(new ExecutionResult(ExecutionResultType.RESULT_SET, read(rows)));
                }
            }
            else if (statement.getLargeUpdateCount() >= 0)
            {
                // A count of 0 still counts as a result; only -1 ends the walk.
                results.add(new ExecutionResult(ExecutionResultType.ROW_COUNT, statement.getLargeUpdateCount()));
            }
            else
            {
                break;
            }
        }
        m_outputValues.clear();
        // Only calls fetch outputs, using the metadata passed to execute; wrap converts each
        // value.
        for (final ParameterMetadata parameter : m_isCallable ? metadata : Collections.<ParameterMetadata>emptyList())
        {
            if (parameter.isOutput())
            {
                m_outputValues.put(parameter.getIndex(), wrap(((CallableStatement) statement).getObject(parameter.getIndex())));
            }
        }
        // Warnings are copied into new SQLWarnings with message, state and code, and only when a
        // listener is given; clearWarnings runs either way so warnings do not carry into the next
        // execution.
        for (SQLWarning warning = statement.getWarnings(); null != warning && null != warningListener; warning = warning.getNextWarning())
        {
            warningListener.postWarning(new SQLWarning(warning.getMessage(), warning.getSQLState(), warning.getErrorCode()));
        }
        statement.clearWarnings();
        // Assigned only after all results are read, so a failure midway leaves the previous result
        // list in place.
        m_results = results;
    }

    private void runBatch(List<ArrayList<ParameterInputValue>> inputs, List<ParameterMetadata> metadata)
        throws SQLException, ErrorException
    {
        // A batch always runs on the prepared statement, with one addBatch per parameter set, all
        // bound with the same metadata.
        final PreparedStatement statement = prepared();
        applyOptions(statement);
        for (final ArrayList<ParameterInputValue> values : inputs)
        {
            bind(statement, values, metadata);
            statement.addBatch();
        }
        final List<ExecutionResult> results = new ArrayList<>();
        // With no sets nothing is sent, e.g. a stream ended before any set arrived yields no
        // results; each count from executeLargeBatch becomes one ROW_COUNT, in set order.
        for (final long count : inputs.isEmpty() ? new long[0] : statement.executeLargeBatch())
        {
            results.add(new ExecutionResult(ExecutionResultType.ROW_COUNT, count));
        }
        m_results = results;
    }

    /**
     * @return the server statement of a prepared text, prepared now if {@link #create} did not.
     */
    private PreparedStatement prepared() throws SQLException, ErrorException
    {
        if (null == m_serverStatement)
        {
            final Connection server = m_statement.getConnection().getServerConnection();
            // A call needs prepareCall so that output parameters can be registered.
            m_serverStatement = m_isCallable ? server.prepareCall(m_queryText) : server.prepareStatement(m_queryText);
        }
        return (PreparedStatement) m_serverStatement;
    }

    private void applyOptions(Statement statement) throws SQLException
    {
        // Applied on every run, so changes to the VStatement between runs take effect.
        statement.setMaxRows(m_statement.getMaxRows());
        statement.setQueryTimeout(m_statement.getQueryTimeout());
        statement.setFetchSize(m_statement.getFetchSize());
    }

    /**
     * Binds one parameter set; a missing value (null entry) leaves an output parameter unbound.
     */
    private void bind(PreparedStatement statement, List<ParameterInputValue> values, List<ParameterMetadata> metadata)
        throws SQLException, ErrorException
    {
        for (final ParameterMetadata parameter : metadata)
        {
            final int index = parameter.getIndex();
            // Output registration comes before binding the input value, so an INOUT parameter gets
            // both.
            if (m_isCallable && parameter.isOutput())
            {
                ((CallableStatement) statement).registerOutParameter(index, parameter.getTypeMetadata().getType());
            }
            // Values match metadata by one-based index, e.g. parameter 3 uses values.get(2);
            // parameters past the end of the set are left unbound.
            final ParameterInputValue input = index <= values.size() ? values.get(index - 1) : null;
            final Object value = null == input ? null : input.getValue();
            if (null == input)
            {
                continue;
            }
            else if (null == value)
            {
                // A null value binds SQL NULL, typed with the caller's SQL type.
                statement.setNull(index, input.getSqlType());
            }
            else if (value instanceof IArray)
            {
                final IArray array = (IArray) value;
                // A driver array is rebuilt as a server array: its element type name is mapped to
                // an id and then to the server name, e.g. INT8 elements become "int8", and the
                // elements are decoded first.
                statement.setArray(index, statement.getConnection().createArrayOf(
                    serverTypeName(TypeUtils.oidForTypeName(array.getBaseTypeName())), array.getElements(0, array.getLength())));
            }
            else if (value instanceof Array)
            {
                final Array array = (Array) value;
                // Any other JDBC array is passed on with its own base type name and elements.
                statement.setArray(index, statement.getConnection().createArrayOf(array.getBaseTypeName(), (Object[]) array.getArray()));
            }
            else if (Types.OTHER == input.getSqlType())
            {
                // Without a type the wire library sends the value untyped; with
                // stringtype=unspecified set at connect, the server infers the type.
                statement.setObject(index, value);
            }
            else
            {
                // Any other SQL type is passed as the target type for conversion.
                statement.setObject(index, value, input.getSqlType());
            }
        }
    }

    /**
     * Reads all rows of a server result into memory.
     */
    static VResultSet read(ResultSet rows) throws SQLException
    {
        // Every row is read and serialized now, so the result no longer depends on the server
        // result once that is closed.
        final ArrayList<ColumnDescription> columns = describeColumns(rows.getMetaData());
        final ArrayList<byte[][]> data = new ArrayList<>();
        while (rows.next())
        {
            final byte[][] row = new byte[columns.size()][];
            for (int i = 0; i < row.length; i++)
            {
                final ColumnDescription column = columns.get(i);
                final Object value = readValue(rows, i + 1, column);
                // wasNull catches primitives such as getLong, which return 0 for NULL; array
                // values are stored in the pack layout, other values by TypeUtils under the
                // column's type id.
                row[i] = rows.wasNull() || null == value ? null
                    : Types.ARRAY == column.getSQLType() ? ((VArray) value).pack() : TypeUtils.serialize(value, column.getTypeOID());
            }
            data.add(row);
        }
        return new VResultSet(columns, data);
    }

    private static Object readValue(ResultSet rows, int index, ColumnDescription column) throws SQLException
    {
        // An array column's type id is its element type, so VArray.of encodes the elements with
        // it.
        if (Types.ARRAY == column.getSQLType())
        {
            final Array array = rows.getArray(index);
            return null == array ? null : VArray.of(column.getTypeOID(), (Object[]) array.getArray());
        }
        // Types without a case here, including text and the VARCHAR fallback, are read as strings.
        switch (column.getTypeOID())
        {
            case BaseDataOID.BOOL: return rows.getBoolean(index);
            case BaseDataOID.INT8: return rows.getLong(index);
            case BaseDataOID.FLOAT8: return rows.getDouble(index);
            case BaseDataOID.NUMERIC: return rows.getBigDecimal(index);
            case BaseDataOID.DATE: return rows.getObject(index, LocalDate.class);
            case BaseDataOID.TIME: return rows.getObject(index, LocalTime.class);
            case BaseDataOID.TIMESTAMP: return rows.getObject(index, LocalDateTime.class);
            case BaseDataOID.TIMESTAMPTZ: return rows.getObject(index, OffsetDateTime.class);
            case BaseDataOID.VARBINARY: return rows.getBytes(index);
            default: return rows.getString(index);
        }
    }

    /**
     * Describes the columns of a server result; server types the driver has no id for are read
     * as text.
     */
    static ArrayList<ColumnDescription> describeColumns(ResultSetMetaData result) throws SQLException
    {
        final ArrayList<ColumnDescription> columns = new ArrayList<>();
        for (int i = 1; i <= result.getColumnCount(); i++)
        {
            final String serverType = result.getColumnTypeName(i);
            // Type names starting with '_' are treated as arrays of the type named after it, e.g.
            // _int8 as arrays of int8.
            final boolean isArray = serverType.startsWith("_");
            int oid = TypeUtils.oidForTypeName(isArray ? serverType.substring(1) : serverType);
            // Unknown names fall back to VARCHAR, so their values are read as text.
            oid = BaseDataOID.UNKNOWN == oid ? BaseDataOID.VARCHAR : oid;
            final int precision = result.getPrecision(i);
            final int scale = result.getScale(i);
            // Example: NUMERIC with precision 10 and scale 2 gives ((10 << 16) | 2) + 4 = 655366
            // and VARCHAR(80) gives 84; a precision close enough to Integer.MAX_VALUE that adding
            // 4 would overflow gives -1.
            final int typeMod = BaseDataOID.NUMERIC == oid ? ((precision << 16) | scale) + 4
                : (BaseDataOID.CHAR == oid || BaseDataOID.VARCHAR == oid) && precision < Integer.MAX_VALUE - 4 ? precision + 4 : -1;
            // Array columns carry no precision or scale and are reported unsigned.
            final TypeMetadata type = isArray
                ? new TypeMetadata(Types.ARRAY, "Array[" + TypeUtils.typeNameForOid(oid) + "]", 0, 0, false)
                : new TypeMetadata(TypeUtils.sqlTypeForOid(oid), TypeUtils.typeNameForOid(oid), precision, scale, result.isSigned(i));
            columns.add(new ColumnDescription(result.getColumnName(i), result.getColumnLabel(i), type, oid, typeMod,
                result.isNullable(i), result.getColumnDisplaySize(i), result.getSchemaName(i), result.getTableName(i),
                result.isAutoIncrement(i)));
        }
        return columns;
    }

    private static DataWrapper wrap(Object value) throws SQLException
    {
        final DataWrapper wrapper = new DataWrapper();
        if (null == value)
        {
            // NULL outputs are marked with Types.NULL.
            wrapper.setNull(Types.NULL);
        }
        else if (value instanceof Array)
        {
            final Array array = (Array) value;
            wrapper.setArray(VArray.of(TypeUtils.oidForTypeName(array.getBaseTypeName()), (Object[]) array.getArray()));
        }
        else if (value instanceof Boolean)
        {
            wrapper.setBoolean((Boolean) value);
        }
        else if (value instanceof Long || value instanceof Integer || value instanceof Short)
        {
            // Integral values of any of these widths are widened to BIGINT.
            wrapper.setBigInt(((Number) value).longValue());
        }
        else if (value instanceof Float || value instanceof Double)
        {
            wrapper.setDouble(((Number) value).doubleValue());
        }
        else if (value instanceof BigDecimal)
        {
            wrapper.setNumeric((BigDecimal) value);
        }
        else if (value instanceof java.sql.Date)
        {
            wrapper.setDate((java.sql.Date) value);
        }
        else if (value instanceof java.sql.Time)
        {
            wrapper.setTime((java.sql.Time) value);
        }
        else if (value instanceof java.sql.Timestamp)
        {
            wrapper.setTimestamp((java.sql.Timestamp) value);
        }
        else if (value instanceof byte[])
        {
            wrapper.setBinary((byte[]) value, Types.VARBINARY);
        }
        else
        {
            // Any other type, strings included, is stored as its toString text.
            wrapper.setVarChar(value.toString(), Types.VARCHAR);
        }
        return wrapper;
    }

    /**
     * @return the server's name for arrays of a type id's elements.
     */
    private static String serverTypeName(int oid)
    {
        // Element ids without a case here become "varchar".
        switch (oid)
        {
            case BaseDataOID.BOOL: return "bool";
            case BaseDataOID.INT8: return "int8";
            case BaseDataOID.FLOAT8: return "float8";
            case BaseDataOID.NUMERIC: return "numeric";
            case BaseDataOID.DATE: return "date";
            case BaseDataOID.TIME: return "time";
            case BaseDataOID.TIMESTAMP: return "timestamp";
            case BaseDataOID.TIMESTAMPTZ: return "timestamptz";
            // Both binary ids map to bytea.
            case BaseDataOID.VARBINARY: case BaseDataOID.BINARY: return "bytea";
            default: return "varchar";
        }
    }

    /**
     * Counts the '?' markers outside quotes, dollar quotes and comments.
     */
    static int countParameterMarkers(String sql)
    {
        // Skips text inside quotes and comments so that a '?' there is not counted; e.g. "CALL
        // p(?, '?', ?) -- ?" counts 2.
        int count = 0;
        for (int i = 0; i < sql.length(); i++)
        {
            final char c = sql.charAt(i);
            if ('\'' == c || '"' == c)
            {
                // The scan resumes after the closing quote; a doubled quote as in 'it''s' is seen
                // as two adjacent quoted runs, which counts the same. An unclosed quote ends the
                // scan.
                final int end = sql.indexOf(c, i + 1);
                i = end < 0 ? sql.length() : end;
            }
            else if ('-' == c && sql.startsWith("--", i))
            {
                final int end = sql.indexOf('\n', i);
                i = end < 0 ? sql.length() : end;
            }
            else if ('/' == c && sql.startsWith("/*", i))
            {
                final int end = sql.indexOf("*/", i + 2);
                i = end < 0 ? sql.length() : end + 1;
            }
            else if ('$' == c && sql.startsWith("$$", i))
            {
                final int end = sql.indexOf("$$", i + 2);
                // As with comments, i lands on the first '$' of the closing pair, and the
                // increment moves onto its second '$'.
                i = end < 0 ? sql.length() : end + 1;
            }
            else if ('?' == c)
            {
                count++;
            }
        }
        return count;
    }

    private static void close(Statement statement)
    {
        try
        {
            if (null != statement)
            {
                statement.close();
            }
        }
        catch (SQLException e)
        {
            // Nothing is left to release on a statement whose close fails.
        }
    }
}
