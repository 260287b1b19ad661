/*
 * The constructor loads the table's cached metadata and resolves an optional projection name.
 * execute builds a query from a template and a predicate map, and executeSQLQuery sends the
 * caller's SQL unchanged. Both pick a projection, find its node through the catalog's segment
 * hash, borrow that node's pooled connection, align its transaction with the read epoch, then run
 * and record the node and projection used.
 */
package com.nortebex.jdbc.kv;

import com.nortebex.parser.Tokenizer;
import com.nortebex.support.LogLevel;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

/**
 * A query on one table and projection, routed to the node that holds its rows: the node whose
 * segment holds the hash of the values given for the projection's segmentation columns
 * (v_catalog.kv_segments); any node for a projection that is not segmented. Without a projection
 * named, the first of the table's projections whose segmentation columns all have values is used.
 * <p>
 * While a consistent read is in progress (an epoch is set), each node connection reads in one
 * repeatable-read transaction, whose snapshot is taken by its first query of that read; the
 * transaction ends when the read ends.
 */
class RoutableQuery
{
    final String table;

    TableMetadata metadata;

    String lastNodeUsed;

    ProjectionInfo lastProjUsed;

    private final RoutableConnectionInternal m_connection;

    /** The projection named by the caller; null to choose one for each query. */
    private final ProjectionInfo m_projection;

    private final SQLWarningChainer m_warnings;

    RoutableQuery(RoutableConnectionInternal connection, String table, String projection, SQLWarningChainer warnings)
        throws SQLException
    {
        this.table = table;
        m_connection = connection;
        m_warnings = warnings;
        metadata = connection.getMetaCache().get(table);
        ProjectionInfo named = null;
        if (null != projection && !projection.isEmpty())
        {
            for (final ProjectionInfo candidate : metadata.projections)
            {
                // Matches the bare name or schema.name, ignoring case; if several match, the last
                // one wins because the loop does not stop.
                if (candidate.name.equalsIgnoreCase(projection) || (candidate.schema + "." + candidate.name).equalsIgnoreCase(projection))
                {
                    named = candidate;
                }
            }
            // An unknown name fails here at construction rather than at the first query.
            if (null == named)
            {
                throw KVErrors.NoSuchProjection.makeException(projection);
            }
        }
        m_projection = named;
    }

    /**
     * Runs a VGet: the '?' after "from" in the template becomes the projection, and the predicates
     * (values as parameters) and predicate expressions become its WHERE clause.
     */
    ResultSet execute(Map<String, Object> predicateColumns, Set<String> predicateExpressions, List<OutputColumn> outputs,
        List<SortColumn> sortColumns, String sqlTemplate) throws SQLException
    {
        final ProjectionInfo projection = chooseProjection(predicateColumns.keySet());
        final StringBuilder where = new StringBuilder();
        final List<Object> values = new ArrayList<>();
        // A non-null value becomes column = ? with the value bound; a null becomes column is null,
        // because = null never matches. For example, id=5 with tag=null yields " where id = ? and
        // tag is null" (names quoted) with parameters [5].
        for (final Map.Entry<String, Object> predicate : predicateColumns.entrySet())
        {
            where.append(where.length() == 0 ? " where " : " and ").append(Tokenizer.quoteIdentifier(predicate.getKey()));
            if (null == predicate.getValue())
            {
                where.append(" is null");
            }
            else
            {
                where.append(" = ?");
                values.add(predicate.getValue());
            }
        }
        // Each expression is wrapped in parentheses, so an or inside it cannot escape the and that
        // joins the predicates.
        for (final String expression : predicateExpressions)
        {
            where.append(where.length() == 0 ? " where (" : " and (").append(expression).append(')');
        }
        // The template must contain " from ? as " followed by the quoted table name. Its first
        // occurrence is replaced by the projection, the same alias and the where clause. If the
        // text is absent, indexOf returns -1 and substring throws.
        final String from = " from ? as " + Tokenizer.quoteIdentifier(table);
        final int at = sqlTemplate.indexOf(from);
        final String sql = sqlTemplate.substring(0, at) + " from " + projection.quotedName() + " as "
            + Tokenizer.quoteIdentifier(table) + where + sqlTemplate.substring(at + from.length());
        // Only the where clause's values are bound, so any other '?' in the template is left
        // without a value.
        return run(projection, predicateColumns, sql, values.toArray());
    }

    /**
     * Checks that a value can be compared with a column: numbers with numeric columns, text with
     * character columns, booleans, dates and times, and bytes with binary columns; null with any.
     */
    void checkTypeSupported(String column, Object value) throws SQLException
    {
        final String type = metadata.typeOf(column);
        if (null == value || null == type)
        {
            return;
        }
        // The type name is matched case-sensitively against whole-string patterns. An Integer
        // passes against int8 or numeric(10,2), and a String passes against varchar(20). Any value
        // class not listed is refused.
        final boolean isSupported = value instanceof Number
            ? type.matches("(tiny|small|big)?int(eger|[248])?|numeric.*|decimal.*|number.*|money|real|float.*|double precision")
            : value instanceof CharSequence || value instanceof Character ? type.matches(".*char.*|text|uuid")
            : value instanceof Boolean ? type.startsWith("bool")
            : value instanceof java.util.Date || value instanceof Temporal ? type.matches("(date|time|smalldatetime).*")
            : value instanceof byte[] && type.matches(".*(binary|bytea|raw).*");
        if (!isSupported)
        {
            throw KVErrors.UnsupportedPredicateType.makeException(value.getClass().getSimpleName(), column, type);
        }
    }

    /**
     * Runs the caller's SQL as it is on the node the segmentation values pick.
     */
    ResultSet executeSQLQuery(String sql, Map<String, Object> segmentationValues) throws SQLException
    {
        // A bad column name or a mismatched value type fails here, before the catalog hash lookup
        // runs.
        for (final Map.Entry<String, Object> value : segmentationValues.entrySet())
        {
            if (!metadata.containsColumn(value.getKey()))
            {
                throw KVErrors.NoSuchColumn.makeException(value.getKey());
            }
            checkTypeSupported(value.getKey(), value.getValue());
        }
        // The caller's SQL is sent with no parameters, and the values serve only to pick the node.
        return run(chooseProjection(segmentationValues.keySet()), segmentationValues, sql);
    }

    /** Holds no resources: each query returns its connection to the pool. */
    void close() throws SQLException
    {
    }

    private ProjectionInfo chooseProjection(Collection<String> columnsWithValues) throws SQLException
    {
        // A named projection is always used, even when values for its segmentation columns are
        // missing, in which case nodeOf fails.
        if (null != m_projection)
        {
            return m_projection;
        }
        for (final ProjectionInfo projection : metadata.projections)
        {
            // The first unsegmented or fully covered projection wins, so the order of the metadata
            // list decides the choice.
            if (!projection.isSegmented || columnsWithValues.containsAll(projection.segmentColumns))
            {
                return projection;
            }
        }
        if (metadata.projections.isEmpty())
        {
            throw KVErrors.NoSuchProjection.makeException(table);
        }
        // None can be routed with these values: the first one reports which are missing.
        return metadata.projections.get(0);
    }

    private ResultSet run(ProjectionInfo projection, Map<String, Object> values, String sql, Object... parameters)
        throws SQLException
    {
        final RoutableConnectionPool pool = m_connection.getPool();
        // An unsegmented projection goes to the first up node by name.
        final String node = projection.isSegmented ? nodeOf(projection, values) : pool.anyNode();
        final RoutableConnection connection = pool.getConnection(node);
        try
        {
            final long epoch = m_connection.getEpoch().get();
            // For example, a connection last at -1 that meets epoch 42 is set to true and then
            // false, so its next query opens the read's transaction. Going from 42 back to -1
            // commits that transaction and stays in auto-commit mode.
            if (connection.epoch != epoch)
            {
                // Ends the transaction of the previous read; with an epoch, the next query begins one.
                connection.conn.setAutoCommit(true);
                connection.conn.setAutoCommit(epoch < 0);
                connection.epoch = epoch;
            }
            m_connection.getLog().log(LogLevel.DEBUG, "Routed to node " + node + ", projection " + projection.name + ": " + sql);
            final ResultSet rows = connection.query(sql, m_warnings::add, parameters);
            // The connection goes back to the pool only after a successful query. On failure it is
            // destroyed, and lastNodeUsed and lastProjUsed keep their earlier values.
            pool.returnConnection(connection);
            lastNodeUsed = node;
            lastProjUsed = projection;
            return rows;
        }
        catch (SQLException e)
        {
            pool.destroyConnection(connection);
            throw e;
        }
    }

    /**
     * @return the node whose segment of the projection holds the hash of the segmentation values.
     */
    private String nodeOf(ProjectionInfo projection, Map<String, Object> values) throws SQLException
    {
        // Schema and name come first, then one value per segmentation column in order, sent as
        // text, with null kept. For example, [id] with id=7 gives [schema, name, "7"] and
        // kv_segment_hash(?).
        final List<Object> parameters = new ArrayList<>(List.of(projection.schema, projection.name));
        final StringJoiner markers = new StringJoiner(", ");
        for (final String column : projection.segmentColumns)
        {
            // A key that is present with a null value passes; only an absent key fails.
            if (!values.containsKey(column))
            {
                throw KVErrors.MissingSegmentationInformation.makeException();
            }
            final Object value = values.get(column);
            parameters.add(null == value ? null : value.toString());
            markers.add("?");
        }
        final RoutableConnectionPool pool = m_connection.getPool();
        // The lookup borrows any pooled connection, whatever the target node is.
        final RoutableConnection connection = pool.getAnyConnection();
        final String node;
        try (ResultSet rows = connection.query("select node_name from v_catalog.kv_segments where projection_schema = ?"
            + " and projection_name = ? and v_catalog.kv_segment_hash(" + markers + ") between lower_bound and upper_bound",
            null, parameters.toArray()))
        {
            // Only the first matching segment counts. No match leaves node null, which raises
            // NodeNotAvailable below.
            node = rows.next() ? rows.getString(1) : null;
        }
        catch (SQLException e)
        {
            pool.destroyConnection(connection);
            throw e;
        }
        pool.returnConnection(connection);
        if (null == node)
        {
            throw KVErrors.NodeNotAvailable.makeException("(segment of " + projection.name + ")");
        }
        return node;
    }
}
