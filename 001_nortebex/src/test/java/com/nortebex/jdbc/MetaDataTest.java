/*
 * Checks DatabaseMetaData results by flattening each result set into "a|b|c" strings through rows,
 * so expectations compare whole rows in order. One connection and its md are set up once in
 * createObjects, which builds schema d4 with two related tables, a table comment, a function and a
 * grant, and dropObjects removes the schema and closes the connection when all tests are done.
 * Since d4 is a real schema and not temporary, the tests share it and only read from it.
 */
package com.nortebex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The driver's DatabaseMetaData, on a schema d4 of two tables with a primary and a foreign key, a
 * function and a grant, against the stand-in database server (stubs/pg-standin.sh start).
 */
class MetaDataTest
{
    static Connection connection;

    static DatabaseMetaData md;

    @BeforeAll
    static void createObjects() throws SQLException
    {
        connection = DriverJobsTest.connect();
        md = connection.getMetaData();
        try (Statement statement = connection.createStatement())
        {
            // Dropped first so a schema left by a run that stopped before dropObjects does not
            // make create schema fail.
            statement.execute("drop schema if exists d4 cascade");
            statement.execute("create schema d4");
            statement.execute("create table d4.cust (id int primary key, name varchar(30) not null, score numeric(6,2))");
            statement.execute("comment on table d4.cust is 'customers'");
            // The reference from ord.cust_id to cust.id is the single foreign key that keys
            // expects.
            statement.execute("create table d4.ord (no int primary key, cust_id int references d4.cust (id), at date)");
            // One out parameter s, which procedures expects with column type 4,
            // procedureColumnOut.
            statement.execute("create function d4.f_add(a int, b int, out s int) language sql as 'select a + b'");
            statement.execute("grant select on d4.cust to public");
        }
    }

    @AfterAll
    static void dropObjects() throws SQLException
    {
        try (Statement statement = connection.createStatement())
        {
            statement.execute("drop schema d4 cascade");
        }
        connection.close();
    }

    /** @return each row as its values of the given columns, joined with '|'. */
    static List<String> rows(ResultSet result, String... labels) throws SQLException
    {
        final List<String> rows = new ArrayList<>();
        // try (result) closes the passed result set once it is read, so callers must not use it
        // afterwards.
        try (result)
        {
            while (result.next())
            {
                final StringBuilder row = new StringBuilder();
                for (final String label : labels)
                {
                    // The separator goes before every value but the first; a SQL NULL arrives as a
                    // null String, which StringBuilder.append writes as the text "null".
                    row.append(row.length() > 0 ? "|" : "").append(result.getString(label));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    @Test
    void schemasAndCatalogs() throws SQLException
    {
        // The single catalog is the database named in URL.
        assertEquals(List.of("vmart"), rows(md.getCatalogs(), "TABLE_CAT"));
        final List<String> schemas = rows(md.getSchemas(), "TABLE_SCHEM", "TABLE_CATALOG");
        assertTrue(schemas.contains("d4|vmart") && schemas.contains("public|vmart"), schemas.toString());
        // The internal schema v_internal is not listed.
        assertFalse(schemas.contains("v_internal|vmart"));
        // d%4 is a LIKE pattern in which % matches any run of characters, and it finds d4 alone.
        assertEquals(List.of("d4|vmart"), rows(md.getSchemas("vmart", "d%4"), "TABLE_SCHEM", "TABLE_CATALOG"));
        // Table types come sorted by name, as JDBC asks of getTableTypes.
        assertEquals(List.of("GLOBAL TEMPORARY", "LOCAL TEMPORARY", "SYSTEM TABLE", "TABLE", "VIEW"),
            rows(md.getTableTypes(), "TABLE_TYPE"));
        assertEquals("vmart", md.getConnection().getCatalog());
        assertEquals("PostgreSQL", md.getDatabaseProductName());
        assertEquals(DriverJobsTest.URL, md.getURL());
    }

    @Test
    void tablesAndColumns() throws SQLException
    {
        // Rows come in table name order; the comment set on cust shows as REMARKS, and ord, which
        // has none, gives null.
        assertEquals(List.of("vmart|d4|cust|TABLE|customers", "vmart|d4|ord|TABLE|null"),
            rows(md.getTables(null, "d4", "%", null), "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS"));
        // DATA_TYPE holds java.sql.Types codes, 4 INTEGER, 12 VARCHAR and 2 NUMERIC; NULLABLE 0 is
        // columnNoNulls and 1 columnNullable, so the primary key id counts as not null.
        assertEquals(List.of("id|4|integer|10|0|1|NO", "name|12|character varying|30|0|2|NO", "score|2|numeric|6|1|3|YES"),
            rows(md.getColumns(null, "d4", "cust", null), "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "NULLABLE",
                "ORDINAL_POSITION", "IS_NULLABLE"));
        try (ResultSet columns = md.getColumns("vmart", "d4", "cust", "score"))
        {
            assertTrue(columns.next());
            // numeric(6,2) gives DECIMAL_DIGITS 2; 24 is the number of columns JDBC defines for
            // getColumns.
            assertEquals(2, columns.getInt("DECIMAL_DIGITS"));
            assertEquals(10, columns.getInt("NUM_PREC_RADIX"));
            assertEquals(24, columns.getMetaData().getColumnCount());
        }
    }

    @Test
    void keys() throws SQLException
    {
        // KEY_SEQ counts from 1 within the key; the key name is the one the server generated for
        // cust.
        assertEquals(List.of("d4|cust|id|1|cust_pkey"),
            rows(md.getPrimaryKeys(null, "d4", "cust"), "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "KEY_SEQ", "PK_NAME"));
        // The same nine columns serve all three foreign-key views, so one expected row checks that
        // imported, exported and cross-reference results agree.
        final String[] fk = {"PKTABLE_CAT", "PKTABLE_NAME", "PKCOLUMN_NAME", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ", "FK_NAME",
            "UPDATE_RULE", "DEFERRABILITY"};
        // UPDATE_RULE 3 is importedKeyNoAction, and PKTABLE_CAT is the database name.
        final List<String> expected = List.of("vmart|cust|id|ord|cust_id|1|ord_cust_id_fkey|3|-1");
        assertEquals(expected, rows(md.getImportedKeys(null, "d4", "ord"), fk));
        assertEquals(expected, rows(md.getExportedKeys(null, "d4", "cust"), fk));
        assertEquals(expected, rows(md.getCrossReference(null, "d4", "cust", null, "d4", "ord"), fk));
        // cust imports no keys; it is only referenced.
        assertEquals(List.of(), rows(md.getImportedKeys(null, "d4", "cust"), fk));
        // bestRowSession is scope 2, and PSEUDO_COLUMN 1 is bestRowNotPseudo, so the primary key
        // id is reported as the row identifier.
        assertEquals(List.of("2|id|4|integer|1"), rows(md.getBestRowIdentifier(null, "d4", "cust", DatabaseMetaData.bestRowSession,
            false), "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "PSEUDO_COLUMN"));
    }

    @Test
    void procedures() throws SQLException
    {
        // PROCEDURE_TYPE 2 is procedureReturnsResult.
        assertEquals(List.of("vmart|d4|f_add|2"),
            rows(md.getProcedures(null, "d4", "%"), "PROCEDURE_CAT", "PROCEDURE_SCHEM", "PROCEDURE_NAME", "PROCEDURE_TYPE"));
        // COLUMN_TYPE 1 is procedureColumnIn and 4 procedureColumnOut; DATA_TYPE 4 is
        // Types.INTEGER for all three.
        assertEquals(List.of("a|1|4|integer", "b|1|4|integer", "s|4|4|integer"),
            rows(md.getProcedureColumns(null, "d4", "f_add", null), "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME"));
    }

    @Test
    void privileges() throws SQLException
    {
        // Each grantee and privilege is its own row: the SELECT granted to public, and the INSERT
        // the owning user holds on its own table.
        final List<String> grants = rows(md.getTablePrivileges(null, "d4", "cust"), "TABLE_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE",
            "IS_GRANTABLE");
        assertTrue(grants.contains("cust|dbadmin|public|SELECT|NO") && grants.contains("cust|dbadmin|dbadmin|INSERT|NO"),
            grants.toString());
        // Filtering by table name keeps every privilege on ord out.
        assertFalse(grants.toString().contains("ord"));
        // The na% pattern limits columns to name, where the table-wide SELECT granted to public
        // shows up per column.
        final List<String> columns = rows(md.getColumnPrivileges(null, "d4", "cust", "na%"), "COLUMN_NAME", "GRANTEE", "PRIVILEGE");
        assertTrue(columns.contains("name|public|SELECT") && columns.stream().allMatch(c -> c.startsWith("name|")), columns.toString());
    }

    @Test
    void typeInfo() throws SQLException
    {
        // PRECISION is each type's maximum: 10 digits for integer, 1000 for numeric and 10485760
        // characters for varchar; only numeric has a fixed precision and scale.
        final List<String> types = rows(md.getTypeInfo(), "TYPE_NAME", "DATA_TYPE", "PRECISION", "FIXED_PREC_SCALE", "NULLABLE");
        assertTrue(types.contains("integer|4|10|false|1") && types.contains("numeric|2|1000|true|1")
            && types.contains("character varying|12|10485760|false|1") && types.contains("date|91|13|false|1"), types.toString());
        try (ResultSet type = md.getTypeInfo())
        {
            // Only the first type's flags are checked; typeSearchable is 3, read here as a short.
            assertTrue(type.next());
            assertTrue(type.getBoolean("CASE_SENSITIVE"));
            assertEquals(Short.valueOf((short) DatabaseMetaData.typeSearchable), type.getShort("SEARCHABLE"));
        }
    }

    @Test
    void restrictionsByPatternAndByExactName() throws SQLException
    {
        // The upper-case schema pattern D_, with _ matching one character, still finds d4, and %U%
        // finds cust but not ord.
        assertEquals(List.of("cust"), rows(md.getTables("vmart", "D_", "%U%", new String[] {"TABLE", "VIEW"}), "TABLE_NAME"));
        // d4 holds no views, so the VIEW filter gives nothing.
        assertEquals(List.of(), rows(md.getTables(null, "d4", "%", new String[] {"VIEW"}), "TABLE_NAME"));
        // In Java source cust\\_id is the pattern cust\_id, whose escaped underscore matches only
        // a literal underscore.
        assertEquals(List.of("cust_id"), rows(md.getColumns(null, "d4", "ord", "cust\\_id"), "COLUMN_NAME"));
        assertEquals(List.of("ord|no"), rows(md.getPrimaryKeys("vmart", "d4", "ord"), "TABLE_NAME", "COLUMN_NAME"));
        // getPrimaryKeys takes an exact table name rather than a pattern, so or% matches nothing.
        assertEquals(List.of(), rows(md.getPrimaryKeys(null, "d4", "or%"), "TABLE_NAME"));
        // A catalog other than the connected database gives no rows.
        assertEquals(List.of(), rows(md.getPrimaryKeys("other", "d4", "ord"), "TABLE_NAME"));
    }
}
