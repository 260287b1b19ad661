package com.nortebex.dataengine;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.dataengine.interfaces.IColumn;
import com.nortebex.dsi.dataengine.interfaces.IMetadataSource;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.CursorType;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.MetadataColumnFactory;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;
import com.nortebex.dsi.exceptions.IncorrectTypeException;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.LogUtilities;
import com.nortebex.support.exceptions.ErrorException;
import com.nortebex.support.exceptions.GeneralException;
import com.nortebex.util.TypeUtils;

import java.sql.DatabaseMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Performs retrieval of the data that constitutes metadata for a JDBC statement or ODBC metadata
 * procedure call.
 *
 */
public class VMetadataSource implements IMetadataSource
{
    private VConnection m_connection;
    private SimpleQueryExecutor m_queryExecutor;
    private MetadataSourceID m_type;
    private DSILogger m_log;
    private IResultSet m_results;

    /**
     * The original restrictions that were used to instantiate the class, stored here for
     * reference.
     */
    private Map<MetadataSourceColumnTag, String> m_restrictions;

    private ArrayList<? extends IColumn> m_rowDescription;

    // A mapping between the metadata and SDK column names and the column index.
    private EnumMap<MetadataSourceColumnTag, Integer> m_colNameIndexMap;

    /**
     * Escape char used on the restrictions
     */
    private String m_escapeChar;

    /**
     * If true use the = operator, else use the ILIKE operator.
     */
    private boolean m_filterAsIdentifier;

    /**
     * Creates a metadata source object and executes the query to load all of the result set rows into
     * memory.
     *
     * @param connection The connection to use.
     * @param type The type of metadata to perform a lookup for.
     * @param restrictions Provides additional filters to apply to the query.
     * @param escapeChar Escape character to use on the restrictions
     * @param wildCards Not used.
     * @param filterAsIdentifier If false use LIKE predicate on the restrictions.
     *
     * @throws ErrorException Thrown if there is an error when retrieving the metadata.
     */
    public VMetadataSource(VConnection connection, MetadataSourceID type, Map<MetadataSourceColumnTag,
            String> restrictions, String escapeChar, String wildCards, boolean filterAsIdentifier)
            throws ErrorException
    {
        // Passing null results makes the other constructor run the metadata query itself.
        this(connection, type, restrictions, escapeChar, wildCards, filterAsIdentifier, null);
    }

    /**
     * Creates a metadata source object and initializes it with the result set.
     *
     * @param connection The connection to use.
     * @param type The type of metadata to perform a lookup for.
     * @param restrictions Provides additional filters to apply to the query.
     * @param escapeChar Escape character to use on the restrictions
     * @param wildCards Not used.
     * @param filterAsIdentifier If false use LIKE predicate on the restrictions.
     * @param results is null or contains rows of data.
     *
     * @throws ErrorException Thrown if there is an error when retrieving the metadata.
     */
    public VMetadataSource(final VConnection connection, final MetadataSourceID type, final Map<MetadataSourceColumnTag, String>
            restrictions, final String escapeChar, final String wildCards, final boolean filterAsIdentifier, final VResultSet
            results) throws ErrorException
    {
        m_connection = connection;
        m_log = m_connection.getConnectionLog();
        m_queryExecutor = new SimpleQueryExecutor(m_connection);
        m_restrictions = restrictions;
        m_type = type;
        m_filterAsIdentifier = filterAsIdentifier;
        // The escape character lands inside an E'...' literal, where a backslash is itself an
        // escape. So a lone backslash, or no character at all, becomes two backslash characters,
        // giving escape E'\\' on the server. Any other escape character is used as given.
        if (null == escapeChar || escapeChar.equals("\\"))
        {
            m_escapeChar = "\\\\";
        }
        else
        {
            m_escapeChar = escapeChar;
        }

        //do the fetch
        m_results = results == null ? runMetadataQuery() : new VMetadataResultSet(results.getSelectColumns(), results.getRows());

        // The column descriptions come from whichever result set was chosen above, either the
        // fresh query or the supplied rows.
        m_rowDescription = m_results.getSelectColumns();

        //turn row desc into an easier to use format - key is column name, value is index in row desc
        m_colNameIndexMap = new EnumMap<MetadataSourceColumnTag, Integer>(MetadataSourceColumnTag.class);
        for (int i = 0; i < m_rowDescription.size(); ++i)
        {
            String info = m_rowDescription.get(i).getName();
            // Every result column name, upper-cased, must be the name of a MetadataSourceColumnTag
            // constant, or valueOf throws IllegalArgumentException. This is why each query below
            // aliases its columns to tag names such as catalog_name.
            m_colNameIndexMap.put(MetadataSourceColumnTag.valueOf(info.toUpperCase()), i);
        }

        //make the column info for the sdk
        m_sdkRowDescription = MetadataColumnFactory.createMetadataColumns(m_connection.createStatement(), type);
        //special columns requires the columns query to implicitly have
        //extra columns in the result set. Add the descriptions here.
        if (m_type.equals(MetadataSourceID.SPECIAL_COLUMNS))
        {
            // These three descriptions come from the query's own result columns. If any of them
            // were absent, the map lookup would return null and unboxing it would throw
            // NullPointerException.
            m_sdkRowDescription.add(m_rowDescription.get(m_colNameIndexMap.get(MetadataSourceColumnTag.SCHEMA_NAME)));
            m_sdkRowDescription.add(m_rowDescription.get(m_colNameIndexMap.get(MetadataSourceColumnTag.TABLE_NAME)));
            m_sdkRowDescription.add(m_rowDescription.get(m_colNameIndexMap.get(MetadataSourceColumnTag.CATALOG_NAME)));
        }
    }

    /**
     * Executes a query that is used to retrieve metadata from the server.
     *
     * @return The results that are used to retrieve metadata from the server.
     * @throws ErrorException Thrown by the query executor if there is an error running the
     * query.
     */
    private VResultSet runMetadataQuery() throws ErrorException
    {
        StringBuilder query = new StringBuilder(512);
        // The WHERE clause is built before the switch because the FOREIGN_KEYS case chooses its
        // ORDER BY from it.
        String where = makeWhereClause();
        String databaseName = m_connection.getCatalogName();
        // The query is wrapped as "select * from (...) as vmd" so the WHERE clause can filter on
        // the aliased names (catalog_name, schema_name, ...) rather than on the underlying catalog
        // columns.
        query.append("select * from (");
        //create the query
        switch (m_type)
        {
            case CATALOG_SCHEMA_ONLY:
                // databaseName is spliced in as written and serves as a constant catalog_name
                // value. The v_internal schema is excluded.
                query.append("select ").append(databaseName).append(" as catalog_name, name as schema_name from v_internal.vs_schemata " +
                        "where name <> 'v_internal' order by catalog_name, schema_name");
                break;

            case SCHEMA_ONLY:
                query.append("select ").append(databaseName).append(" as catalog_name, name as schema_name from v_internal.vs_schemata " +
                        "where name <> 'v_internal' order by schema_name");
                break;

            case CATALOG_ONLY:
                // This produces exactly one row, holding the catalog name.
                query.append("select ").append(databaseName).append(" as catalog_name");
                break;

            case TABLETYPE_ONLY:
                // The table-type list is fixed and does not consult the server catalog.
                query.append("select 'GLOBAL TEMPORARY' as table_type union all " +
                        "select 'LOCAL TEMPORARY' as table_type union all " +
                        "select 'SYSTEM TABLE' as table_type union all " +
                        "select 'TABLE' as table_type union all " +
                        "select 'VIEW' as table_type order by table_type");
                break;

            case TYPE_INFO:
                // odbc_type 9 reports odbc_subtype as data_type, and 10 reports 1111
                // (java.sql.Types.OTHER). fixed_prec_scale is 1 only for odbc_type 2, and the
                // other capability columns are the same constants for every type.
                query.append("select type_name as data_type_name, " +
                             "case odbc_type when 9 then odbc_subtype when 10 then 1111 else odbc_type end as data_type, column_size, null as literal_prefix, null as literal_suffix, " +
                             "creation_parameters as create_param, 1 as nullable, 1 as case_sensitive, 3 as searchable, " +
                             "0 as unsigned_attribute, case odbc_type when 2 then 1 else 0 end as fixed_prec_scale, 0 as auto_unique, " +
                             "type_name as local_type_name, min_scale as minimum_scale, max_scale as maximum_scale, odbc_type as sql_data_type, " +
                             "odbc_subtype as sql_datetime_sub, 10 as num_prec_radix " +
                             "from v_catalog.types order by odbc_type, odbc_subtype");
                break;

            case PROCEDURES:
                // In a UNION ALL the output column names come from the first SELECT, so the
                // procedure_schema alias in the second branch still surfaces as schema_name.
                query.append("select ").append(databaseName).append(" as catalog_name, schema_name, function_name as procedure_name, ")
                     .append("0 as num_input_params, 0 as num_output_params, 0 as num_result_sets, function_definition as remarks, 2 as procedure_type ")
                     .append("from v_catalog.user_functions union all ")
                     .append("select ").append(databaseName).append(" as catalog_name, schema_name as procedure_schema, function_name as procedure_name, ")
                     .append("0 as num_input_params, 0 as num_output_params, 0 as num_result_sets, function_definition as remarks, 2 as procedure_type ")
                     .append("from v_catalog.user_transforms ")
                     .append("order by catalog_name, schema_name, procedure_name");
                break;

            case TABLES:
                query.append("select ").append(databaseName).append(" as catalog_name, schema_name, table_name, table_type, remarks from v_catalog.all_tables ")
                     .append("order by table_type, catalog_name, schema_name, table_name");
                break;

            case COLUMNS:
                // A sql_datetime_sub of 10 is reported as data_type 1111 (java.sql.Types.OTHER);
                // all other rows keep their data_type. PROCEDURE_COLUMNS and SPECIAL_COLUMNS apply
                // the same mapping.
                query.append("select ").append(databaseName)
                     .append(" as catalog_name, schema_name, table_name, column_name, case when sql_datetime_sub = 10 then 1111 else data_type end as data_type, data_type_name, column_size, " +
                             "buffer_length, decimal_digits, num_prec_radix, nullable, remarks, column_default as column_def, sql_type_id as sql_data_type, sql_datetime_sub, " +
                             "char_octet_length, ordinal_position, is_nullable from v_catalog.odbc_columns ")
                     .append("order by catalog_name, schema_name, table_name, ordinal_position asc");
                break;

            case PROCEDURE_COLUMNS:
                query.append("select ").append(databaseName)
                     .append(" as catalog_name, proc_schema as schema_name, proc_name as procedure_name, column_name, column_type as procedure_column_type, ")
                     .append("case when sql_datetime_sub = 10 then 1111 else data_type end as data_type, type_name as data_type_name, column_size, buffer_length, ")
                     .append("decimal_digits, num_prec_radix, nullable, remarks from v_internal.odbc_procedure_columns ")
                     .append("order by catalog_name, schema_name, procedure_name, procedure_column_type");
                break;

            case TABLE_PRIVILEGES:
                // isgrantable is 'YES' only when the privileges value exceeds 65536.
                query.append("select ").append(databaseName).append(" as catalog_name, vs_grants.table_schema as schema_name, ")
                     .append("vs_grants.table_name, vs_grants.grantor, vs_grants.grantee, vs_grants.privileges_description as privilege, ")
                     .append("CASE WHEN (vs_grants.privileges <= 65536) THEN 'NO' ELSE 'YES' END as isgrantable ")
                     .append("from v_internal.vs_grants join v_internal.vs_tables on object_id = oid ")
                     .append("order by catalog_name, schema_name, table_name, privilege, grantee");
                break;

            case COLUMN_PRIVILEGES:
                query.append("select ").append(databaseName)
                     .append(" as catalog_name, vs_grants.table_schema as schema_name, vs_grants.table_name, ")
                     .append("vs_columns.attname as column_name, vs_grants.grantor, vs_grants.grantee, vs_grants.privileges_description ")
                     .append("as privilege, case when (vs_grants.privileges <= 65536) then 'NO' else 'YES' end as isgrantable ")
                     .append("from v_internal.vs_grants, v_internal.vs_tables, v_internal.vs_columns where vs_grants.object_id = vs_tables.oid and ")
                     .append("vs_tables.oid = vs_columns.oid ")
                     .append(" order by catalog_name, schema_name, table_name, column_name, privilege");
                break;

            case PRIMARY_KEYS:
                query.append("select ").append(databaseName)
                     .append(" as primary_key_catalog_name, table_schema as primary_key_schema_name, table_name as primary_key_table_name, ")
                     .append("column_name as primary_key_column_name, ordinal_position as key_seq, constraint_name as primary_key_name ")
                     .append("from v_catalog.primary_keys ")
                     .append("order by primary_key_catalog_name, primary_key_schema_name, primary_key_table_name, key_seq");
                break;

            case FOREIGN_KEYS:
                query.append("select ").append(databaseName)
                     .append(" as primary_key_catalog_name, primary_keys.table_schema as primary_key_schema_name, primary_keys.table_name as primary_key_table_name, ")
                     .append("primary_keys.column_name as primary_key_column_name, ").append(databaseName)
                     .append(" as foreign_key_catalog_name, foreign_keys.table_schema as foreign_key_schema_name, foreign_keys.table_name as foreign_key_table_name, ")
                     .append("foreign_keys.column_name as foreign_key_column_name, ")
                     .append("primary_keys.ordinal_position as key_seq, 3 as foreign_key_update_rule, 3 as foreign_key_delete_rule, ")
                     .append("foreign_keys.constraint_name as foreign_key_name, primary_keys.constraint_name as primary_key_name, -1 as deferrability ")
                     .append("from v_catalog.primary_keys join v_catalog.foreign_keys on primary_keys.table_name = foreign_keys.reference_table_name ")
                     .append("and primary_keys.table_schema = foreign_keys.reference_table_schema and primary_keys.column_name = foreign_keys.reference_column_name ");
                // When the finished WHERE text contains "PRIMARY_KEY", rows are ordered by the
                // primary-key side; otherwise they are ordered by the foreign-key side. The test
                // is a plain substring search.
                if (where.contains("PRIMARY_KEY")) //Order by changes depending on which columns have filters.
                {
                    query.append("order by primary_key_catalog_name, primary_key_schema_name, primary_key_table_name, key_seq");
                }
                else
                {
                    query.append("order by foreign_key_catalog_name, foreign_key_schema_name, foreign_key_table_name, key_seq");
                }
                break;

            case SPECIAL_COLUMNS:
                // scope is always 2 and pseudo always 1. The trailing catalog, schema and table
                // columns exist so restrictions on them can filter the rows, and the constructor
                // adds their descriptions to the SDK columns.
                query.append("select ").append(DatabaseMetaData.bestRowSession)
                        .append(" as scope, primary_keys.column_name, case when sql_datetime_sub = 10 then 1111 else data_type end as data_type, data_type_name, column_size, buffer_length, decimal_digits, ")
                        .append(DatabaseMetaData.bestRowNotPseudo)
                        .append(" as pseudo, ").append(databaseName)
                        .append(" as catalog_name, primary_keys.table_schema as schema_name, primary_keys.table_name as table_name")
                        .append(" from v_catalog.primary_keys join v_catalog.odbc_columns on primary_keys.table_schema = odbc_columns.schema_name and ")
                        .append("primary_keys.table_name = odbc_columns.table_name and primary_keys.column_name = odbc_columns.column_name");
                break;

            default:
                // An unknown type is only logged here; no exception is raised at this point.
                LogUtilities.logError("Unknown metadata type: " + m_type, m_log);
                break;
        }

        //add wrapper query and specify order
        query.append(") as vmd ");
        query.append(where);

        VResultSet results = m_queryExecutor.execute(query.toString());
        // The result is stored here as well; the constructor assigns the same object again.
        m_results = results;
        return results;
    }

    public IResultSet getResultSet()
    {
        return m_results;
    }

    /**
     * Converts the restrictions provided when creating the metadata source into a WHERE clause
     * that can be applied to the query.
     */
    private String makeWhereClause()
    {
        // Each restriction becomes "<tag> <op> '<value>' [escape E'x'] ", the first prefixed by
        // "where" and the rest by "and". For example, a schema restriction "pub%" with
        // filterAsIdentifier false gives "where <tag> ilike 'pub%' escape E'\\' ". An empty map
        // yields "", leaving the wrapped query unfiltered.
        StringBuilder where = new StringBuilder(256);
        boolean first = true;

        // LIKE expects a literal string and so we have to escape the escape character that shows
        // in the restrictions.
        String escapeString = "escape E'" + m_escapeChar + "'";

        // Iterate through the restrictions and add a filter for each one.
        Iterator<Entry<MetadataSourceColumnTag, String>> i = m_restrictions.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry<MetadataSourceColumnTag, String> restriction = i.next();
            MetadataSourceColumnTag tag = restriction.getKey();

            if (first)
            {
                where.append("where ");
            }
            else
            {
                where.append("and ");
            }

            // The tag's string form is written as the column name, so it must match an alias of
            // the wrapped query.
            String comparisonOperator = getComparisonOperator(tag);
            where.append(tag.toString());
            where.append(" ");
            where.append(comparisonOperator);
            where.append(" ");

            // The escape clause follows only operators ending in "like", which here means ilike;
            // "=" and "in" take none.
            writeFilterValue(restriction, where);

            // if one of the like operators add the escape char.
            if (comparisonOperator.endsWith("like"))
            {
                where.append(" ");
                where.append(escapeString);
            }
            where.append(" ");
            first = false;
        }

        return where.toString();
    }

    /**
     * Write the filter value to the StringBuilder.
     * @param restriction The restriction
     * @param where The StringBuilder
     */
    private void writeFilterValue(Entry<MetadataSourceColumnTag, String> restriction, StringBuilder where)
    {
        String restrictionFilter = restriction.getValue();

        // Special case table_type because it is a comma-separated list -> "('TABLE','VIEW','SYSTEM TABLE')"
        switch (restriction.getKey())
        {
            case TABLE_TYPE:
                // The list is split on commas without trimming, and each entry is upper-cased and
                // quoted. For example, "table,view" becomes ('TABLE','VIEW'), while "TABLE, VIEW"
                // keeps the space in ' VIEW'.
                String[] tableTypesArray = restrictionFilter.split(",");
                where.append("(");
                for (int x = 0; x < tableTypesArray.length; ++x)
                {
                    where.append("'");
                    where.append(escapeLiteral(tableTypesArray[x].toUpperCase()));
                    where.append("'");
                    if (x < tableTypesArray.length - 1)
                    {
                        where.append(",");
                    }
                }
                where.append(")");
                break;
            default:
                where.append("'");
                where.append(escapeLiteral(restriction.getValue()));
                where.append("'");
        }
    }

    /**
     * Doubles single quotes so the value stays inside its SQL string literal.
     * @param value The value, may be null.
     * @return The escaped value, or null if the value is null.
     */
    private static String escapeLiteral(String value)
    {
        // Only single quotes are doubled, so O'Brien becomes O''Brien. Backslashes and the % and _
        // wildcards pass through unchanged, so the wildcards still act as patterns under ilike.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Get the undecorated comparison operator for the MetadataSourceColumnTag.
     * @param tag The MetaDataSourceColumnTag.
     * @return The comparison operator as a String. e.g. "="
     */
    private String getComparisonOperator(MetadataSourceColumnTag tag)
    {
        switch (tag)
        {
            case TABLE_TYPE:
                return "in";
            case SCOPE:
                // Use equal for numeric values.
                return "=";
            case CATALOG_NAME:
            case COLUMN_NAME:
            case CREATE_PARAM:
            case DATA_TYPE_NAME:
            case FOREIGN_KEY_CATALOG_NAME:
            case FOREIGN_KEY_COLUMN_NAME:
            case FOREIGN_KEY_NAME:
            case FOREIGN_KEY_SCHEMA_NAME:
            case GRANTEE:
            case GRANTOR:
            case INDEX_NAME:
            case ISGRANTABLE:
            case LITERAL_PREFIX:
            case LITERAL_SUFFIX:
            case LOCAL_TYPE_NAME:
            case PRIMARY_KEY_CATALOG_NAME:
            case PRIMARY_KEY_COLUMN_NAME:
            case PRIMARY_KEY_NAME:
            case PRIMARY_KEY_SCHEMA_NAME:
            case PRIMARY_KEY_TABLE_NAME:
            case PROCEDURE_NAME:
            case REMARKS:
            case SCHEMA_NAME:
            case TABLE_NAME:
                // Name-like text columns use exact match when m_filterAsIdentifier is true and
                // case-insensitive pattern match otherwise. All other tags compare with "=".
                return m_filterAsIdentifier ? "=" : "ilike";
            default:
                return "=";
        }
    }

    /**
     * Closes the source and any resources it holds.
     */
    public void close()
    {
        m_results.close();
    }

    public void closeCursor() throws ErrorException
    {
        m_results.closeCursor();
    }

    /**
     * Retrieves a value from the result set.
     */
    public boolean getMetadata(MetadataSourceColumnTag column, long offset, long length,
            DataWrapper buffer) throws ErrorException
    {
        Integer colNum = m_colNameIndexMap.get(column);
        // With assertions disabled, a tag absent from the result returns false and leaves the
        // buffer untouched.
        assert colNum != null;
        if(null != colNum)
        {
            boolean result = m_results.getData(colNum, offset, length, buffer);
            // Conversion runs after the fetch because it reads the text value the fetch has just
            // placed in the buffer.
            checkAndConvertLargeTypes(column, buffer);
            return result;
        }
        else
        {
            return false;
        }
    }

    // The SDK descriptions used to determine if a type needs conversion.
    private ArrayList m_sdkRowDescription;

    /**
     * Convert certain character buffer values to their expected SDK data type representation.
     *
     * @param column The MetadataSourceColumnTag for the column.
     * @param buffer The buffer the data is in.
     */
    private void checkAndConvertLargeTypes(MetadataSourceColumnTag column, DataWrapper buffer)
    {
        if (!buffer.isNull())
        {
            // A column with no matching SDK description keeps Types.NULL, so it falls to
            // the default branch and is left as fetched. If several descriptions share the name,
            // the last one wins.
            short sqlType = Types.NULL;

            Iterator iter = m_sdkRowDescription.iterator();
            while (iter.hasNext())
            {
                IColumn columnDescription = (IColumn)iter.next();
                if (column.toString().equalsIgnoreCase(columnDescription.getName()))
                {
                    sqlType = columnDescription.getTypeMetadata().getType();
                }
            }

            try
            {
                // These values arrive as text and are parsed into the wider Java type each setter
                // takes: Short for TINYINT and Integer for SMALLINT.
                switch (sqlType)
                {
                    case Types.TINYINT:
                        buffer.setTinyInt(Short.valueOf(buffer.getVarChar()));
                        break;
                    case Types.SMALLINT:
                        buffer.setSmallInt(Integer.valueOf(buffer.getVarChar()));
                        break;
                    case Types.REAL:
                        buffer.setReal(Float.valueOf(buffer.getVarChar()));
                        break;
                    default:
                           break;
                }
            }
            catch (IncorrectTypeException e)
            {
                assert false;
            }
        }
    }

    /**
     * At the end of metadata data retrieval.
     */
    public boolean hasMoreRows() throws ErrorException
    {
        return m_results.hasMoreRows();
    }

    /**
     * The next row in the metadata source.
     */
    public boolean moveToNextRow()
    {
        try
        {
            // An ErrorException is reported as false, which a caller cannot tell apart from the
            // end of the rows.
            return m_results.moveToNextRow();
        }
        catch (ErrorException e)
        {
            return false;
        }
    }

    /**
     * An IResultSet implementation for running metadata queries.
     */
    private static class VMetadataResultSet implements IResultSet
    {
        /**
         * All rows are held in memory. m_rowIdx starts at -1, before the first row, and
         * m_rowIdxLock guards every read and write of it.
         */
        private final ArrayList<? extends IColumn> m_rowDescription;
        private final ArrayList<byte[][]> m_rows;
        private int m_rowIdx;
        private Object m_rowIdxLock;
        private final int m_numRows;

        public VMetadataResultSet(ArrayList<ColumnDescription> selectColumns, ArrayList<byte[][]> rows)
        {
            m_rowDescription = selectColumns;
            m_rows = rows;
            m_numRows = rows.size();
            m_rowIdx = -1;
            m_rowIdxLock = new Object();
        }

        /**
         * There is nothing to release; the rows stay referenced until this object is dropped.
         */
        public void close()
        {
        }

        public void closeCursor()
        {
        }

        public boolean getData(int columnIdx, long offset, long length, DataWrapper buffer) throws GeneralException
        {
            ColumnDescription desc = (ColumnDescription) m_rowDescription.get(columnIdx);
            byte[][] row = null;
            synchronized (m_rowIdxLock)
            {
                // Only the index read is locked; deserialization runs outside the lock.
                // moveToNextRow must have been called first, since index -1 is not a row.
                row = m_rows.get(m_rowIdx);
            }
            return TypeUtils.deserialize(desc.getSQLType(), desc.getTypeOID(), desc.getTypeMod(),
                    offset, length, buffer, row[columnIdx]);
        }

        public int getFetchSize()
        {
            // Returns 0 because all rows are already loaded; setFetchSize and setCursorType have
            // no effect.
            return 0;
        }

        public boolean hasMoreRows()
        {
            synchronized (m_rowIdxLock)
            {
                // Returns true while the cursor is before the last row. With 3 rows it is true at
                // -1, 0 and 1 and false at 2. With 0 rows, -1 equals -1, so it is false at once.
                return m_rowIdx != m_numRows - 1;
            }
        }

        public boolean moveToNextRow()
        {
            synchronized (m_rowIdxLock)
            {
                // The index never passes the last row, so once there every call returns false;
                // after an advance the result is always true.
                if (m_rowIdx < m_numRows - 1)
                {
                    ++m_rowIdx;
                }
                else
                {
                    return false;
                }

                return m_rowIdx != m_numRows;
            }
        }

        public void setCursorType(CursorType cursorType)
        {
        }

        public void setFetchSize(int fetchSize)
        {
        }

        public ArrayList<? extends IColumn> getSelectColumns()
        {
            return m_rowDescription;
        }

        public long getRowCount()
        {
            return m_rows.size();
        }

        public boolean hasRowCount()
        {
            return true;
        }

        /**
         * This result set is read-only: writes report false and the row-update hooks do nothing.
         */
        public boolean writeData(int columnIdx, DataWrapper buffer, long offset, boolean isFinal)
        {
            return false;
        }

        public void appendRow()
        {
        }

        public void onStartRowUpdate()
        {
        }

        public void onFinishRowUpdate()
        {
        }

        public boolean rowDeleted()
        {
            return false;
        }

        public boolean rowInserted()
        {
            return false;
        }

        public boolean rowUpdated()
        {
            return false;
        }

        public void deleteRow()
        {
        }

        public void registerWarningListener(IWarningListener warningListener)
        {
        }
    }
}
