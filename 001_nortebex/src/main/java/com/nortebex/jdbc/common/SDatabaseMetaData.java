/*
 * Each catalog call packs its arguments as tag and value pairs for metadata, which drops null
 * values, builds a VMetadataSource on the VConnection and wraps the rows first in
 * MetadataResultSet and then in SForwardResultSet. Arguments that JDBC treats as plain names are
 * escaped by exact when the call matches the other arguments as patterns. The escape character
 * passed to the source must stay the one getSearchStringEscape reports. Server facts go through
 * server(), which asks the server connection for new metadata on every call. Fixed answers about
 * result sets agree with what SConnection enforces: forward-only, read-only, and cursors held over
 * commit.
 */
package com.nortebex.jdbc.common;

import static com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag.*;
import static com.nortebex.exceptions.ExceptionConverter.unsupported;

import com.nortebex.core.VConnection;
import com.nortebex.dataengine.VMetadataSource;
import com.nortebex.dsi.ProductVersion;
import com.nortebex.dsi.dataengine.interfaces.IColumn;
import com.nortebex.dsi.dataengine.interfaces.IMetadataSource;
import com.nortebex.dsi.dataengine.interfaces.IResultSet;
import com.nortebex.dsi.dataengine.utilities.DataWrapper;
import com.nortebex.dsi.dataengine.utilities.MetadataColumnFactory;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.nortebex.dsi.dataengine.utilities.MetadataSourceID;
import com.nortebex.exceptions.ExceptionConverter;
import com.nortebex.jdbc.common.utilities.WrapperUtilities;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;
import com.nortebex.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * The java.sql.DatabaseMetaData of a connection. The catalog calls (schemas, tables, columns, keys,
 * procedures, privileges, types) read the server's catalog through a VMetadataSource, with the
 * columns JDBC documents for each (MetadataColumnFactory). What the driver itself offers (result
 * set kinds, escape, versions) is answered here; what the server is and supports (product, SQL
 * features, limits) is answered by the metadata of the server connection. getAttributes,
 * getClientInfoProperties, getFunctions, getFunctionColumns, getIndexInfo, getPseudoColumns,
 * getSuperTables, getSuperTypes, getUDTs and getVersionColumns fail as not supported.
 */
public class SDatabaseMetaData implements DatabaseMetaData
{
    /**
     * Source of the IConnection for catalog reads and of the URL, read-only flag and warning
     * listener.
     */
    protected final SConnection m_connection;

    /**
     * Passed to converted exceptions and to every SForwardResultSet this class returns.
     */
    protected final ILogger m_logger;

    public SDatabaseMetaData(SConnection connection, ILogger logger) throws SQLException
    {
        m_connection = connection;
        m_logger = logger;
    }

    @Override
    public Connection getConnection() { return m_connection; }
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException { return WrapperUtilities.unwrap(iface, this); }
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException { return WrapperUtilities.isWrapperFor(iface, this); }

    private SQLException convert(ErrorException e)
    {
        // Warnings raised by the conversion go onto the connection's chain through its warning
        // listener.
        return ExceptionConverter.getInstance().toSQLException(e, m_connection.getWarningListener(), m_logger);
    }

    /** @return the metadata of the connection to the server, which tell what the server is. */
    private DatabaseMetaData server() throws SQLException
    {
        try
        {
            // The IConnection must be a VConnection or the cast throws ClassCastException; nothing
            // is cached, so every server-backed answer makes this call again.
            return ((VConnection) m_connection.getConnection()).getServerConnection().getMetaData();
        }
        catch (ErrorException e)
        {
            throw convert(e);
        }
    }

    /**
     * Reads catalog information through a VMetadataSource.
     * @param asIdentifier true to compare every restriction with =, false to match the name-like
     * ones as patterns (ilike, escape \\).
     * @param restrictions pairs of MetadataSourceColumnTag and value; a null value restricts nothing.
     * @return a forward-only result set with the columns of MetadataColumnFactory.
     */
    protected ResultSet metadata(MetadataSourceID type, boolean asIdentifier, Object... restrictions) throws SQLException
    {
        // EnumMap keeps one value per tag, so a tag given twice keeps the last non-null value.
        final Map<MetadataSourceColumnTag, String> filters = new EnumMap<>(MetadataSourceColumnTag.class);
        // Restrictions must come in tag and value pairs: an odd count reads past the end, and a
        // value that is not a String fails the cast. Example: getColumns(null, "app%", "orders",
        // null) gives {SCHEMA_NAME=app%, TABLE_NAME=orders}, because the null catalog and the null
        // column pattern add no filter.
        for (int i = 0; i < restrictions.length; i += 2)
        {
            if (null != restrictions[i + 1])
            {
                filters.put((MetadataSourceColumnTag) restrictions[i], (String) restrictions[i + 1]);
            }
        }
        try
        {
            final VConnection connection = (VConnection) m_connection.getConnection();
            // The backslash escape given here is the one exact inserts and getSearchStringEscape
            // reports; changing one means changing the others.
            final IMetadataSource source = new VMetadataSource(connection, type, filters, "\\", null, asIdentifier);
            // The column set depends only on the source type and is built with a new statement
            // from the VConnection; MetadataResultSet then maps each column to a tag by its name.
            return new SForwardResultSet(null, new MetadataResultSet(source,
                MetadataColumnFactory.createMetadataColumns(connection.createStatement(), type)), m_logger);
        }
        catch (ErrorException e)
        {
            throw convert(e);
        }
    }

    /** @return a name with its pattern characters escaped, so that a pattern match finds only it. */
    private static String exact(String name)
    {
        // Puts a backslash before every backslash, % and _. Example: my_db becomes my\_db and 50%
        // becomes 50\%, so a pattern match with escape \ finds only that text; null stays null and
        // so adds no filter.
        return null == name ? null : name.replaceAll("([\\\\%_])", "\\\\$1");
    }

    /**
     * The rows of a metadata source under the columns of MetadataColumnFactory: each column reads
     * the tag of its name, and a column without one (empty name) reads as null.
     */
    private static final class MetadataResultSet implements IResultSet
    {
        private final IMetadataSource m_source;

        private final ArrayList<IColumn> m_columns;

        /**
         * One tag per column index, null for a column with an empty name; built once, so getData
         * never looks up names.
         */
        private final MetadataSourceColumnTag[] m_tags;

        MetadataResultSet(IMetadataSource source, ArrayList<IColumn> columns)
        {
            m_source = source;
            m_columns = columns;
            m_tags = new MetadataSourceColumnTag[columns.size()];
            for (int i = 0; i < m_tags.length; i++)
            {
                final String name = columns.get(i).getName();
                // Every non-empty column name must be exactly the name of a
                // MetadataSourceColumnTag constant, or valueOf throws IllegalArgumentException
                // while the result set is being built.
                m_tags[i] = name.isEmpty() ? null : MetadataSourceColumnTag.valueOf(name);
            }
        }

        @Override
        public ArrayList<IColumn> getSelectColumns() { return m_columns; }
        @Override
        public boolean moveToNextRow() { return m_source.moveToNextRow(); }
        @Override
        public boolean hasMoreRows() throws ErrorException { return m_source.hasMoreRows(); }

        /** Values of BOOLEAN columns, sent as 0 and 1, are read as booleans. */
        @Override
        public boolean getData(int columnIdx, long offset, long length, DataWrapper buffer) throws ErrorException
        {
            final int type = m_columns.get(columnIdx).getTypeMetadata().getType();
            // An untagged column always reads as null, typed with the column's SQL type, and false
            // reports that no more data remains.
            if (null == m_tags[columnIdx])
            {
                buffer.setNull(type);
                return false;
            }
            // offset and length pass through unchanged for partial reads, and the returned flag is
            // the source's own.
            final boolean more = m_source.getMetadata(m_tags[columnIdx], offset, length, buffer);
            // Null values in BOOLEAN columns stay null; only present values are stored again as
            // booleans.
            if (Types.BOOLEAN == type && !buffer.isNull())
            {
                buffer.setBoolean(buffer.getBoolean());
            }
            return more;
        }

        @Override
        public long getRowCount() { return -1; }
        @Override
        public boolean hasRowCount() { return false; }
        @Override
        public int getFetchSize() { return 0; }
        /**
         * The fetch size is ignored, and getFetchSize always reports 0.
         */
        @Override
        public void setFetchSize(int fetchSize) { }
        /**
         * The listener is dropped, so no warnings from the source are forwarded.
         */
        @Override
        public void registerWarningListener(IWarningListener warningListener) { }
        /**
         * closeCursor and close map one-to-one onto the source's own methods.
         */
        @Override
        public void closeCursor() throws ErrorException { m_source.closeCursor(); }
        @Override
        public void close() { m_source.close(); }
    }

    /**
     * From here on, each answer either comes from the server's metadata through server(), and so
     * can fail with a converted SQLException, or is a constant about this driver's own result sets
     * and features.
     */
    public boolean allProceduresAreCallable() throws SQLException { return server().allProceduresAreCallable(); }
    public boolean allTablesAreSelectable() throws SQLException { return server().allTablesAreSelectable(); }
    /**
     * This false answer, and those for deletes, inserts and updates detected or visible, match
     * result sets that are only forward-only and read-only.
     */
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { return false; }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { return server().dataDefinitionCausesTransactionCommit(); }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { return server().dataDefinitionIgnoredInTransactions(); }
    public boolean deletesAreDetected(int a) throws SQLException { return false; }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { return server().doesMaxRowSizeIncludeBlobs(); }
    /**
     * Agrees with supportsGetGeneratedKeys, which returns false, and with prepareStatement
     * checking the generated-keys flag.
     */
    public boolean generatedKeyAlwaysReturned() throws SQLException { return false; }
    public ResultSet getAttributes(String a, String b, String c, String d) throws SQLException { throw unsupported(); }
    /** The primary key columns, which identify a row for the whole session (any scope) and are never null. */
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
        throws SQLException
    {
        // scope and nullable are not passed on, and every restriction is compared with =; only
        // catalog, schema and table narrow the rows.
        return metadata(MetadataSourceID.SPECIAL_COLUMNS, true, CATALOG_NAME, catalog, SCHEMA_NAME, schema, TABLE_NAME, table);
    }
    public String getCatalogSeparator() throws SQLException { return server().getCatalogSeparator(); }
    public String getCatalogTerm() throws SQLException { return server().getCatalogTerm(); }
    public ResultSet getCatalogs() throws SQLException
    {
        // With no restrictions, every catalog row comes back.
        return metadata(MetadataSourceID.CATALOG_ONLY, true);
    }
    public ResultSet getClientInfoProperties() throws SQLException { throw unsupported(); }
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnPattern) throws SQLException
    {
        // Only the column name is a pattern here, so catalog, schema and table are escaped to
        // match literally under pattern matching.
        return metadata(MetadataSourceID.COLUMN_PRIVILEGES, false, CATALOG_NAME, exact(catalog), SCHEMA_NAME, exact(schema),
            TABLE_NAME, exact(table), COLUMN_NAME, columnPattern);
    }
    public ResultSet getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern)
        throws SQLException
    {
        // The catalog is a plain name and is escaped, while schema, table and column stay
        // patterns, so a backslash inside them escapes the next character.
        return metadata(MetadataSourceID.COLUMNS, false, CATALOG_NAME, exact(catalog), SCHEMA_NAME, schemaPattern,
            TABLE_NAME, tablePattern, COLUMN_NAME, columnPattern);
    }
    public ResultSet getCrossReference(String pkCatalog, String pkSchema, String pkTable, String fkCatalog, String fkSchema,
        String fkTable) throws SQLException
    {
        // Both the primary side and the foreign side are compared with =, and a null argument
        // drops its filter; getExportedKeys and getImportedKeys use the same source with one side
        // only.
        return metadata(MetadataSourceID.FOREIGN_KEYS, true, PRIMARY_KEY_CATALOG_NAME, pkCatalog,
            PRIMARY_KEY_SCHEMA_NAME, pkSchema, PRIMARY_KEY_TABLE_NAME, pkTable, FOREIGN_KEY_CATALOG_NAME, fkCatalog,
            FOREIGN_KEY_SCHEMA_NAME, fkSchema, FOREIGN_KEY_TABLE_NAME, fkTable);
    }
    /**
     * The product name, version and default isolation describe the server, not this driver.
     */
    public int getDatabaseMajorVersion() throws SQLException { return server().getDatabaseMajorVersion(); }
    public int getDatabaseMinorVersion() throws SQLException { return server().getDatabaseMinorVersion(); }
    public String getDatabaseProductName() throws SQLException { return server().getDatabaseProductName(); }
    public String getDatabaseProductVersion() throws SQLException { return server().getDatabaseProductVersion(); }
    public int getDefaultTransactionIsolation() throws SQLException { return server().getDefaultTransactionIsolation(); }
    /**
     * Driver versions come from ProductVersion constants, never from the server.
     */
    public int getDriverMajorVersion() { return ProductVersion.VER_MAJOR; }
    public int getDriverMinorVersion() { return ProductVersion.VER_MINOR; }
    public String getDriverName() throws SQLException { return "nortebex JDBC driver"; }
    public String getDriverVersion() throws SQLException { return ProductVersion.VER_PRODUCTVERSION; }
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException
    {
        // Restricts the primary-key side, so the rows are foreign keys in other tables that refer
        // to this table's key.
        return metadata(MetadataSourceID.FOREIGN_KEYS, true, PRIMARY_KEY_CATALOG_NAME, catalog, PRIMARY_KEY_SCHEMA_NAME, schema,
            PRIMARY_KEY_TABLE_NAME, table);
    }
    public String getExtraNameCharacters() throws SQLException { return server().getExtraNameCharacters(); }
    public ResultSet getFunctionColumns(String a, String b, String c, String d) throws SQLException { throw unsupported(); }
    public ResultSet getFunctions(String a, String b, String c) throws SQLException { throw unsupported(); }
    public String getIdentifierQuoteString() throws SQLException { return server().getIdentifierQuoteString(); }
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException
    {
        // Restricts the foreign-key side, so the rows are this table's foreign keys and the keys
        // they refer to.
        return metadata(MetadataSourceID.FOREIGN_KEYS, true, FOREIGN_KEY_CATALOG_NAME, catalog, FOREIGN_KEY_SCHEMA_NAME, schema,
            FOREIGN_KEY_TABLE_NAME, table);
    }
    public ResultSet getIndexInfo(String a, String b, String c, boolean d, boolean e) throws SQLException { throw unsupported(); }
    /**
     * The reported JDBC version is 4.0.
     */
    public int getJDBCMajorVersion() throws SQLException { return 4; }
    public int getJDBCMinorVersion() throws SQLException { return 0; }
    public int getMaxBinaryLiteralLength() throws SQLException { return server().getMaxBinaryLiteralLength(); }
    public int getMaxCatalogNameLength() throws SQLException { return server().getMaxCatalogNameLength(); }
    public int getMaxCharLiteralLength() throws SQLException { return server().getMaxCharLiteralLength(); }
    public int getMaxColumnNameLength() throws SQLException { return server().getMaxColumnNameLength(); }
    public int getMaxColumnsInGroupBy() throws SQLException { return server().getMaxColumnsInGroupBy(); }
    public int getMaxColumnsInIndex() throws SQLException { return server().getMaxColumnsInIndex(); }
    public int getMaxColumnsInOrderBy() throws SQLException { return server().getMaxColumnsInOrderBy(); }
    public int getMaxColumnsInSelect() throws SQLException { return server().getMaxColumnsInSelect(); }
    public int getMaxColumnsInTable() throws SQLException { return server().getMaxColumnsInTable(); }
    public int getMaxConnections() throws SQLException { return server().getMaxConnections(); }
    public int getMaxCursorNameLength() throws SQLException { return server().getMaxCursorNameLength(); }
    public int getMaxIndexLength() throws SQLException { return server().getMaxIndexLength(); }
    public int getMaxProcedureNameLength() throws SQLException { return server().getMaxProcedureNameLength(); }
    public int getMaxRowSize() throws SQLException { return server().getMaxRowSize(); }
    public int getMaxSchemaNameLength() throws SQLException { return server().getMaxSchemaNameLength(); }
    public int getMaxStatementLength() throws SQLException { return server().getMaxStatementLength(); }
    public int getMaxStatements() throws SQLException { return server().getMaxStatements(); }
    public int getMaxTableNameLength() throws SQLException { return server().getMaxTableNameLength(); }
    public int getMaxTablesInSelect() throws SQLException { return server().getMaxTablesInSelect(); }
    public int getMaxUserNameLength() throws SQLException { return server().getMaxUserNameLength(); }
    public String getNumericFunctions() throws SQLException { return server().getNumericFunctions(); }
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException
    {
        // Exact-name restrictions, as in getBestRowIdentifier; a null argument filters nothing.
        return metadata(MetadataSourceID.PRIMARY_KEYS, true, PRIMARY_KEY_CATALOG_NAME, catalog, PRIMARY_KEY_SCHEMA_NAME, schema,
            PRIMARY_KEY_TABLE_NAME, table);
    }
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedurePattern, String columnPattern)
        throws SQLException
    {
        // The catalog is escaped as a plain name, while the schema, procedure and column arguments
        // stay patterns.
        return metadata(MetadataSourceID.PROCEDURE_COLUMNS, false, CATALOG_NAME, exact(catalog), SCHEMA_NAME, schemaPattern,
            PROCEDURE_NAME, procedurePattern, COLUMN_NAME, columnPattern);
    }
    public String getProcedureTerm() throws SQLException { return server().getProcedureTerm(); }
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedurePattern) throws SQLException
    {
        return metadata(MetadataSourceID.PROCEDURES, false, CATALOG_NAME, exact(catalog), SCHEMA_NAME, schemaPattern,
            PROCEDURE_NAME, procedurePattern);
    }
    public ResultSet getPseudoColumns(String a, String b, String c, String d) throws SQLException { throw unsupported(); }
    /**
     * Matches SConnection.getHoldability and setHoldability, which accept only
     * HOLD_CURSORS_OVER_COMMIT.
     */
    public int getResultSetHoldability() throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT; }
    public RowIdLifetime getRowIdLifetime() throws SQLException { return RowIdLifetime.ROWID_UNSUPPORTED; }
    public String getSQLKeywords() throws SQLException { return server().getSQLKeywords(); }
    public int getSQLStateType() throws SQLException { return server().getSQLStateType(); }
    public String getSchemaTerm() throws SQLException { return server().getSchemaTerm(); }
    public ResultSet getSchemas() throws SQLException
    {
        // With no arguments, every catalog and schema pair comes back.
        return metadata(MetadataSourceID.CATALOG_SCHEMA_ONLY, true);
    }
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException
    {
        // In the pattern form only the catalog is escaped; the schema pattern stays a pattern.
        return metadata(MetadataSourceID.CATALOG_SCHEMA_ONLY, false, CATALOG_NAME, exact(catalog), SCHEMA_NAME, schemaPattern);
    }
    /**
     * Must stay the same escape that metadata passes to VMetadataSource and that exact inserts.
     */
    public String getSearchStringEscape() throws SQLException { return "\\"; }
    public String getStringFunctions() throws SQLException { return server().getStringFunctions(); }
    public ResultSet getSuperTables(String a, String b, String c) throws SQLException { throw unsupported(); }
    public ResultSet getSuperTypes(String a, String b, String c) throws SQLException { throw unsupported(); }
    public String getSystemFunctions() throws SQLException { return server().getSystemFunctions(); }
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tablePattern) throws SQLException
    {
        return metadata(MetadataSourceID.TABLE_PRIVILEGES, false, CATALOG_NAME, exact(catalog), SCHEMA_NAME, schemaPattern,
            TABLE_NAME, tablePattern);
    }
    public ResultSet getTableTypes() throws SQLException
    {
        return metadata(MetadataSourceID.TABLETYPE_ONLY, true);
    }
    public ResultSet getTables(String catalog, String schemaPattern, String tablePattern, String[] types) throws SQLException
    {
        // Types are joined with commas, so {TABLE, VIEW} becomes TABLE,VIEW; a null array adds no
        // type filter, while an empty array gives an empty string that is still passed as a
        // restriction.
        return metadata(MetadataSourceID.TABLES, false, CATALOG_NAME, exact(catalog), SCHEMA_NAME, schemaPattern,
            TABLE_NAME, tablePattern, TABLE_TYPE, null == types ? null : String.join(",", types));
    }
    public String getTimeDateFunctions() throws SQLException { return server().getTimeDateFunctions(); }
    public ResultSet getTypeInfo() throws SQLException
    {
        // Type information comes from the catalog source, not from server().
        return metadata(MetadataSourceID.TYPE_INFO, true);
    }
    public ResultSet getUDTs(String a, String b, String c, int[] d) throws SQLException { throw unsupported(); }
    /**
     * The URL the SConnection was opened with, not the server connection's.
     */
    public String getURL() throws SQLException { return m_connection.getURL(); }
    public String getUserName() throws SQLException { return server().getUserName(); }
    public ResultSet getVersionColumns(String a, String b, String c) throws SQLException { throw unsupported(); }
    public boolean insertsAreDetected(int a) throws SQLException { return false; }
    public boolean isCatalogAtStart() throws SQLException { return server().isCatalogAtStart(); }
    /**
     * Goes through SConnection.isReadOnly and so through dsi, so it throws once the connection is
     * closed.
     */
    public boolean isReadOnly() throws SQLException { return m_connection.isReadOnly(); }
    public boolean locatorsUpdateCopy() throws SQLException { return false; }
    public boolean nullPlusNonNullIsNull() throws SQLException { return server().nullPlusNonNullIsNull(); }
    public boolean nullsAreSortedAtEnd() throws SQLException { return server().nullsAreSortedAtEnd(); }
    public boolean nullsAreSortedAtStart() throws SQLException { return server().nullsAreSortedAtStart(); }
    public boolean nullsAreSortedHigh() throws SQLException { return server().nullsAreSortedHigh(); }
    public boolean nullsAreSortedLow() throws SQLException { return server().nullsAreSortedLow(); }
    public boolean othersDeletesAreVisible(int a) throws SQLException { return false; }
    public boolean othersInsertsAreVisible(int a) throws SQLException { return false; }
    public boolean othersUpdatesAreVisible(int a) throws SQLException { return false; }
    public boolean ownDeletesAreVisible(int a) throws SQLException { return false; }
    public boolean ownInsertsAreVisible(int a) throws SQLException { return false; }
    public boolean ownUpdatesAreVisible(int a) throws SQLException { return false; }
    public boolean storesLowerCaseIdentifiers() throws SQLException { return server().storesLowerCaseIdentifiers(); }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { return server().storesLowerCaseQuotedIdentifiers(); }
    public boolean storesMixedCaseIdentifiers() throws SQLException { return server().storesMixedCaseIdentifiers(); }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { return server().storesMixedCaseQuotedIdentifiers(); }
    public boolean storesUpperCaseIdentifiers() throws SQLException { return server().storesUpperCaseIdentifiers(); }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { return server().storesUpperCaseQuotedIdentifiers(); }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { return server().supportsANSI92EntryLevelSQL(); }
    public boolean supportsANSI92FullSQL() throws SQLException { return server().supportsANSI92FullSQL(); }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { return server().supportsANSI92IntermediateSQL(); }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { return server().supportsAlterTableWithAddColumn(); }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { return server().supportsAlterTableWithDropColumn(); }
    /**
     * Batch support is the driver's fixed answer, not the server's.
     */
    public boolean supportsBatchUpdates() throws SQLException { return true; }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { return server().supportsCatalogsInDataManipulation(); }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { return server().supportsCatalogsInIndexDefinitions(); }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { return server().supportsCatalogsInPrivilegeDefinitions(); }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { return server().supportsCatalogsInProcedureCalls(); }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { return server().supportsCatalogsInTableDefinitions(); }
    public boolean supportsColumnAliasing() throws SQLException { return server().supportsColumnAliasing(); }
    public boolean supportsConvert() throws SQLException { return server().supportsConvert(); }
    public boolean supportsConvert(int fromType, int toType) throws SQLException { return server().supportsConvert(fromType, toType); }
    public boolean supportsCoreSQLGrammar() throws SQLException { return server().supportsCoreSQLGrammar(); }
    public boolean supportsCorrelatedSubqueries() throws SQLException { return server().supportsCorrelatedSubqueries(); }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { return server().supportsDataDefinitionAndDataManipulationTransactions(); }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { return server().supportsDataManipulationTransactionsOnly(); }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { return server().supportsDifferentTableCorrelationNames(); }
    public boolean supportsExpressionsInOrderBy() throws SQLException { return server().supportsExpressionsInOrderBy(); }
    public boolean supportsExtendedSQLGrammar() throws SQLException { return server().supportsExtendedSQLGrammar(); }
    public boolean supportsFullOuterJoins() throws SQLException { return server().supportsFullOuterJoins(); }
    public boolean supportsGetGeneratedKeys() throws SQLException { return false; }
    public boolean supportsGroupBy() throws SQLException { return server().supportsGroupBy(); }
    public boolean supportsGroupByBeyondSelect() throws SQLException { return server().supportsGroupByBeyondSelect(); }
    public boolean supportsGroupByUnrelated() throws SQLException { return server().supportsGroupByUnrelated(); }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { return server().supportsIntegrityEnhancementFacility(); }
    public boolean supportsLikeEscapeClause() throws SQLException { return server().supportsLikeEscapeClause(); }
    public boolean supportsLimitedOuterJoins() throws SQLException { return server().supportsLimitedOuterJoins(); }
    public boolean supportsMinimumSQLGrammar() throws SQLException { return server().supportsMinimumSQLGrammar(); }
    public boolean supportsMixedCaseIdentifiers() throws SQLException { return server().supportsMixedCaseIdentifiers(); }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { return server().supportsMixedCaseQuotedIdentifiers(); }
    public boolean supportsMultipleOpenResults() throws SQLException { return false; }
    public boolean supportsMultipleResultSets() throws SQLException { return server().supportsMultipleResultSets(); }
    public boolean supportsMultipleTransactions() throws SQLException { return server().supportsMultipleTransactions(); }
    public boolean supportsNamedParameters() throws SQLException { return false; }
    public boolean supportsNonNullableColumns() throws SQLException { return server().supportsNonNullableColumns(); }
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { return server().supportsOpenCursorsAcrossCommit(); }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { return server().supportsOpenCursorsAcrossRollback(); }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { return server().supportsOpenStatementsAcrossCommit(); }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { return server().supportsOpenStatementsAcrossRollback(); }
    public boolean supportsOrderByUnrelated() throws SQLException { return server().supportsOrderByUnrelated(); }
    public boolean supportsOuterJoins() throws SQLException { return server().supportsOuterJoins(); }
    public boolean supportsPositionedDelete() throws SQLException { return server().supportsPositionedDelete(); }
    public boolean supportsPositionedUpdate() throws SQLException { return server().supportsPositionedUpdate(); }
    /**
     * Agrees with checkResultSetOptions: only forward-only with read-only passes without a
     * downgrade warning.
     */
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException { return ResultSet.TYPE_FORWARD_ONLY == type && ResultSet.CONCUR_READ_ONLY == concurrency; }
    public boolean supportsResultSetHoldability(int holdability) throws SQLException { return ResultSet.HOLD_CURSORS_OVER_COMMIT == holdability; }
    public boolean supportsResultSetType(int type) throws SQLException { return ResultSet.TYPE_FORWARD_ONLY == type; }
    /**
     * Fixed false, in line with SConnection's savepoint methods, which all throw unsupported.
     */
    public boolean supportsSavepoints() throws SQLException { return false; }
    public boolean supportsSchemasInDataManipulation() throws SQLException { return server().supportsSchemasInDataManipulation(); }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { return server().supportsSchemasInIndexDefinitions(); }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { return server().supportsSchemasInPrivilegeDefinitions(); }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { return server().supportsSchemasInProcedureCalls(); }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { return server().supportsSchemasInTableDefinitions(); }
    public boolean supportsSelectForUpdate() throws SQLException { return server().supportsSelectForUpdate(); }
    public boolean supportsStatementPooling() throws SQLException { return false; }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { return server().supportsStoredFunctionsUsingCallSyntax(); }
    public boolean supportsStoredProcedures() throws SQLException { return server().supportsStoredProcedures(); }
    public boolean supportsSubqueriesInComparisons() throws SQLException { return server().supportsSubqueriesInComparisons(); }
    public boolean supportsSubqueriesInExists() throws SQLException { return server().supportsSubqueriesInExists(); }
    public boolean supportsSubqueriesInIns() throws SQLException { return server().supportsSubqueriesInIns(); }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { return server().supportsSubqueriesInQuantifieds(); }
    public boolean supportsTableCorrelationNames() throws SQLException { return server().supportsTableCorrelationNames(); }
    /**
     * The server answers, while SConnection passes setTransactionIsolation to the IConnection
     * unchanged, so a level reported as unsupported here is not refused earlier.
     */
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException { return server().supportsTransactionIsolationLevel(level); }
    public boolean supportsTransactions() throws SQLException { return server().supportsTransactions(); }
    public boolean supportsUnion() throws SQLException { return server().supportsUnion(); }
    public boolean supportsUnionAll() throws SQLException { return server().supportsUnionAll(); }
    public boolean updatesAreDetected(int a) throws SQLException { return false; }
    public boolean usesLocalFilePerTable() throws SQLException { return server().usesLocalFilePerTable(); }
    public boolean usesLocalFiles() throws SQLException { return server().usesLocalFiles(); }
}
