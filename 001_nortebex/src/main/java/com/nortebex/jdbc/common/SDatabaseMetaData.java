package com.nortebex.jdbc.common;

import com.nortebex.dsi.ProductVersion;
import com.nortebex.jdbc.common.utilities.WrapperUtilities;
import com.nortebex.support.ILogger;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;

/**
 * The java.sql.DatabaseMetaData of a connection. Not yet filled in: apart from getConnection and
 * the wrapper methods and the driver version, every method fails as not supported.
 */
public class SDatabaseMetaData implements DatabaseMetaData
{
    protected final SConnection m_connection;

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

    protected static SQLFeatureNotSupportedException unsupported()
    {
        return new SQLFeatureNotSupportedException("Not supported by this driver", "0A000");
    }

    public boolean allProceduresAreCallable() throws SQLException { throw unsupported(); }
    public boolean allTablesAreSelectable() throws SQLException { throw unsupported(); }
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException { throw unsupported(); }
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException { throw unsupported(); }
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException { throw unsupported(); }
    public boolean deletesAreDetected(int a) throws SQLException { throw unsupported(); }
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException { throw unsupported(); }
    public boolean generatedKeyAlwaysReturned() throws SQLException { throw unsupported(); }
    public ResultSet getAttributes(String a, String b, String c, String d) throws SQLException { throw unsupported(); }
    public ResultSet getBestRowIdentifier(String a, String b, String c, int d, boolean e) throws SQLException { throw unsupported(); }
    public String getCatalogSeparator() throws SQLException { throw unsupported(); }
    public String getCatalogTerm() throws SQLException { throw unsupported(); }
    public ResultSet getCatalogs() throws SQLException { throw unsupported(); }
    public ResultSet getClientInfoProperties() throws SQLException { throw unsupported(); }
    public ResultSet getColumnPrivileges(String a, String b, String c, String d) throws SQLException { throw unsupported(); }
    public ResultSet getColumns(String a, String b, String c, String d) throws SQLException { throw unsupported(); }
    public ResultSet getCrossReference(String a, String b, String c, String d, String e, String f) throws SQLException { throw unsupported(); }
    public int getDatabaseMajorVersion() throws SQLException { throw unsupported(); }
    public int getDatabaseMinorVersion() throws SQLException { throw unsupported(); }
    public String getDatabaseProductName() throws SQLException { throw unsupported(); }
    public String getDatabaseProductVersion() throws SQLException { throw unsupported(); }
    public int getDefaultTransactionIsolation() throws SQLException { throw unsupported(); }
    public int getDriverMajorVersion() { return ProductVersion.VER_MAJOR; }
    public int getDriverMinorVersion() { return ProductVersion.VER_MINOR; }
    public String getDriverName() throws SQLException { throw unsupported(); }
    public String getDriverVersion() throws SQLException { throw unsupported(); }
    public ResultSet getExportedKeys(String a, String b, String c) throws SQLException { throw unsupported(); }
    public String getExtraNameCharacters() throws SQLException { throw unsupported(); }
    public ResultSet getFunctionColumns(String a, String b, String c, String d) throws SQLException { throw unsupported(); }
    public ResultSet getFunctions(String a, String b, String c) throws SQLException { throw unsupported(); }
    public String getIdentifierQuoteString() throws SQLException { throw unsupported(); }
    public ResultSet getImportedKeys(String a, String b, String c) throws SQLException { throw unsupported(); }
    public ResultSet getIndexInfo(String a, String b, String c, boolean d, boolean e) throws SQLException { throw unsupported(); }
    public int getJDBCMajorVersion() throws SQLException { throw unsupported(); }
    public int getJDBCMinorVersion() throws SQLException { throw unsupported(); }
    public int getMaxBinaryLiteralLength() throws SQLException { throw unsupported(); }
    public int getMaxCatalogNameLength() throws SQLException { throw unsupported(); }
    public int getMaxCharLiteralLength() throws SQLException { throw unsupported(); }
    public int getMaxColumnNameLength() throws SQLException { throw unsupported(); }
    public int getMaxColumnsInGroupBy() throws SQLException { throw unsupported(); }
    public int getMaxColumnsInIndex() throws SQLException { throw unsupported(); }
    public int getMaxColumnsInOrderBy() throws SQLException { throw unsupported(); }
    public int getMaxColumnsInSelect() throws SQLException { throw unsupported(); }
    public int getMaxColumnsInTable() throws SQLException { throw unsupported(); }
    public int getMaxConnections() throws SQLException { throw unsupported(); }
    public int getMaxCursorNameLength() throws SQLException { throw unsupported(); }
    public int getMaxIndexLength() throws SQLException { throw unsupported(); }
    public int getMaxProcedureNameLength() throws SQLException { throw unsupported(); }
    public int getMaxRowSize() throws SQLException { throw unsupported(); }
    public int getMaxSchemaNameLength() throws SQLException { throw unsupported(); }
    public int getMaxStatementLength() throws SQLException { throw unsupported(); }
    public int getMaxStatements() throws SQLException { throw unsupported(); }
    public int getMaxTableNameLength() throws SQLException { throw unsupported(); }
    public int getMaxTablesInSelect() throws SQLException { throw unsupported(); }
    public int getMaxUserNameLength() throws SQLException { throw unsupported(); }
    public String getNumericFunctions() throws SQLException { throw unsupported(); }
    public ResultSet getPrimaryKeys(String a, String b, String c) throws SQLException { throw unsupported(); }
    public ResultSet getProcedureColumns(String a, String b, String c, String d) throws SQLException { throw unsupported(); }
    public String getProcedureTerm() throws SQLException { throw unsupported(); }
    public ResultSet getProcedures(String a, String b, String c) throws SQLException { throw unsupported(); }
    public ResultSet getPseudoColumns(String a, String b, String c, String d) throws SQLException { throw unsupported(); }
    public int getResultSetHoldability() throws SQLException { throw unsupported(); }
    public RowIdLifetime getRowIdLifetime() throws SQLException { throw unsupported(); }
    public String getSQLKeywords() throws SQLException { throw unsupported(); }
    public int getSQLStateType() throws SQLException { throw unsupported(); }
    public String getSchemaTerm() throws SQLException { throw unsupported(); }
    public ResultSet getSchemas() throws SQLException { throw unsupported(); }
    public ResultSet getSchemas(String a, String b) throws SQLException { throw unsupported(); }
    public String getSearchStringEscape() throws SQLException { throw unsupported(); }
    public String getStringFunctions() throws SQLException { throw unsupported(); }
    public ResultSet getSuperTables(String a, String b, String c) throws SQLException { throw unsupported(); }
    public ResultSet getSuperTypes(String a, String b, String c) throws SQLException { throw unsupported(); }
    public String getSystemFunctions() throws SQLException { throw unsupported(); }
    public ResultSet getTablePrivileges(String a, String b, String c) throws SQLException { throw unsupported(); }
    public ResultSet getTableTypes() throws SQLException { throw unsupported(); }
    public ResultSet getTables(String a, String b, String c, String[] d) throws SQLException { throw unsupported(); }
    public String getTimeDateFunctions() throws SQLException { throw unsupported(); }
    public ResultSet getTypeInfo() throws SQLException { throw unsupported(); }
    public ResultSet getUDTs(String a, String b, String c, int[] d) throws SQLException { throw unsupported(); }
    public String getURL() throws SQLException { throw unsupported(); }
    public String getUserName() throws SQLException { throw unsupported(); }
    public ResultSet getVersionColumns(String a, String b, String c) throws SQLException { throw unsupported(); }
    public boolean insertsAreDetected(int a) throws SQLException { throw unsupported(); }
    public boolean isCatalogAtStart() throws SQLException { throw unsupported(); }
    public boolean isReadOnly() throws SQLException { throw unsupported(); }
    public boolean locatorsUpdateCopy() throws SQLException { throw unsupported(); }
    public boolean nullPlusNonNullIsNull() throws SQLException { throw unsupported(); }
    public boolean nullsAreSortedAtEnd() throws SQLException { throw unsupported(); }
    public boolean nullsAreSortedAtStart() throws SQLException { throw unsupported(); }
    public boolean nullsAreSortedHigh() throws SQLException { throw unsupported(); }
    public boolean nullsAreSortedLow() throws SQLException { throw unsupported(); }
    public boolean othersDeletesAreVisible(int a) throws SQLException { throw unsupported(); }
    public boolean othersInsertsAreVisible(int a) throws SQLException { throw unsupported(); }
    public boolean othersUpdatesAreVisible(int a) throws SQLException { throw unsupported(); }
    public boolean ownDeletesAreVisible(int a) throws SQLException { throw unsupported(); }
    public boolean ownInsertsAreVisible(int a) throws SQLException { throw unsupported(); }
    public boolean ownUpdatesAreVisible(int a) throws SQLException { throw unsupported(); }
    public boolean storesLowerCaseIdentifiers() throws SQLException { throw unsupported(); }
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
    public boolean storesMixedCaseIdentifiers() throws SQLException { throw unsupported(); }
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
    public boolean storesUpperCaseIdentifiers() throws SQLException { throw unsupported(); }
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
    public boolean supportsANSI92EntryLevelSQL() throws SQLException { throw unsupported(); }
    public boolean supportsANSI92FullSQL() throws SQLException { throw unsupported(); }
    public boolean supportsANSI92IntermediateSQL() throws SQLException { throw unsupported(); }
    public boolean supportsAlterTableWithAddColumn() throws SQLException { throw unsupported(); }
    public boolean supportsAlterTableWithDropColumn() throws SQLException { throw unsupported(); }
    public boolean supportsBatchUpdates() throws SQLException { throw unsupported(); }
    public boolean supportsCatalogsInDataManipulation() throws SQLException { throw unsupported(); }
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException { throw unsupported(); }
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException { throw unsupported(); }
    public boolean supportsCatalogsInProcedureCalls() throws SQLException { throw unsupported(); }
    public boolean supportsCatalogsInTableDefinitions() throws SQLException { throw unsupported(); }
    public boolean supportsColumnAliasing() throws SQLException { throw unsupported(); }
    public boolean supportsConvert() throws SQLException { throw unsupported(); }
    public boolean supportsConvert(int a, int b) throws SQLException { throw unsupported(); }
    public boolean supportsCoreSQLGrammar() throws SQLException { throw unsupported(); }
    public boolean supportsCorrelatedSubqueries() throws SQLException { throw unsupported(); }
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException { throw unsupported(); }
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException { throw unsupported(); }
    public boolean supportsDifferentTableCorrelationNames() throws SQLException { throw unsupported(); }
    public boolean supportsExpressionsInOrderBy() throws SQLException { throw unsupported(); }
    public boolean supportsExtendedSQLGrammar() throws SQLException { throw unsupported(); }
    public boolean supportsFullOuterJoins() throws SQLException { throw unsupported(); }
    public boolean supportsGetGeneratedKeys() throws SQLException { throw unsupported(); }
    public boolean supportsGroupBy() throws SQLException { throw unsupported(); }
    public boolean supportsGroupByBeyondSelect() throws SQLException { throw unsupported(); }
    public boolean supportsGroupByUnrelated() throws SQLException { throw unsupported(); }
    public boolean supportsIntegrityEnhancementFacility() throws SQLException { throw unsupported(); }
    public boolean supportsLikeEscapeClause() throws SQLException { throw unsupported(); }
    public boolean supportsLimitedOuterJoins() throws SQLException { throw unsupported(); }
    public boolean supportsMinimumSQLGrammar() throws SQLException { throw unsupported(); }
    public boolean supportsMixedCaseIdentifiers() throws SQLException { throw unsupported(); }
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException { throw unsupported(); }
    public boolean supportsMultipleOpenResults() throws SQLException { throw unsupported(); }
    public boolean supportsMultipleResultSets() throws SQLException { throw unsupported(); }
    public boolean supportsMultipleTransactions() throws SQLException { throw unsupported(); }
    public boolean supportsNamedParameters() throws SQLException { throw unsupported(); }
    public boolean supportsNonNullableColumns() throws SQLException { throw unsupported(); }
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException { throw unsupported(); }
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException { throw unsupported(); }
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException { throw unsupported(); }
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException { throw unsupported(); }
    public boolean supportsOrderByUnrelated() throws SQLException { throw unsupported(); }
    public boolean supportsOuterJoins() throws SQLException { throw unsupported(); }
    public boolean supportsPositionedDelete() throws SQLException { throw unsupported(); }
    public boolean supportsPositionedUpdate() throws SQLException { throw unsupported(); }
    public boolean supportsResultSetConcurrency(int a, int b) throws SQLException { throw unsupported(); }
    public boolean supportsResultSetHoldability(int a) throws SQLException { throw unsupported(); }
    public boolean supportsResultSetType(int a) throws SQLException { throw unsupported(); }
    public boolean supportsSavepoints() throws SQLException { throw unsupported(); }
    public boolean supportsSchemasInDataManipulation() throws SQLException { throw unsupported(); }
    public boolean supportsSchemasInIndexDefinitions() throws SQLException { throw unsupported(); }
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException { throw unsupported(); }
    public boolean supportsSchemasInProcedureCalls() throws SQLException { throw unsupported(); }
    public boolean supportsSchemasInTableDefinitions() throws SQLException { throw unsupported(); }
    public boolean supportsSelectForUpdate() throws SQLException { throw unsupported(); }
    public boolean supportsStatementPooling() throws SQLException { throw unsupported(); }
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException { throw unsupported(); }
    public boolean supportsStoredProcedures() throws SQLException { throw unsupported(); }
    public boolean supportsSubqueriesInComparisons() throws SQLException { throw unsupported(); }
    public boolean supportsSubqueriesInExists() throws SQLException { throw unsupported(); }
    public boolean supportsSubqueriesInIns() throws SQLException { throw unsupported(); }
    public boolean supportsSubqueriesInQuantifieds() throws SQLException { throw unsupported(); }
    public boolean supportsTableCorrelationNames() throws SQLException { throw unsupported(); }
    public boolean supportsTransactionIsolationLevel(int a) throws SQLException { throw unsupported(); }
    public boolean supportsTransactions() throws SQLException { throw unsupported(); }
    public boolean supportsUnion() throws SQLException { throw unsupported(); }
    public boolean supportsUnionAll() throws SQLException { throw unsupported(); }
    public boolean updatesAreDetected(int a) throws SQLException { throw unsupported(); }
    public boolean usesLocalFilePerTable() throws SQLException { throw unsupported(); }
    public boolean usesLocalFiles() throws SQLException { throw unsupported(); }
}
