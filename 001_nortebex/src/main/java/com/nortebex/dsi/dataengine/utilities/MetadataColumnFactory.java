/*
 * Builds the column list of each catalog result set from one compact spec string per
 * MetadataSourceID. The static block fills COLUMNS once, when the class loads.
 * createMetadataColumns then parses the chosen string token by token into ColumnDescription
 * objects, and each token supplies its column's label, source tag, type metadata and oid. Columns
 * come back in the order they are written in the string.
 */
package com.nortebex.dsi.dataengine.utilities;

import com.nortebex.dataengine.ColumnDescription;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.dsi.dataengine.interfaces.IColumn;
import com.nortebex.util.BaseDataOID;

import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * Makes the column descriptions that the JDBC layer reports for each kind of catalog information.
 */
public final class MetadataColumnFactory
{
    /**
     * The columns of each kind, in order, as JDBC documents them for its DatabaseMetaData call. A
     * column is written LABEL[=TAG][:t]: the MetadataSourceColumnTag it reads (the label itself when
     * no tag is given, none for "-"), and its type: i INTEGER, s SMALLINT, b BOOLEAN, else VARCHAR.
     */
    private static final Map<MetadataSourceID, String> COLUMNS = new EnumMap<>(MetadataSourceID.class);

    /**
     * Every MetadataSourceID constant has an entry here; a constant without one would make
     * createMetadataColumns fail on a null string.
     */
    static
    {
        COLUMNS.put(MetadataSourceID.CATALOG_ONLY, "TABLE_CAT=CATALOG_NAME");
        // CATALOG_SCHEMA_ONLY and SCHEMA_ONLY produce the same two columns.
        COLUMNS.put(MetadataSourceID.CATALOG_SCHEMA_ONLY, "TABLE_SCHEM=SCHEMA_NAME TABLE_CATALOG=CATALOG_NAME");
        COLUMNS.put(MetadataSourceID.SCHEMA_ONLY, "TABLE_SCHEM=SCHEMA_NAME TABLE_CATALOG=CATALOG_NAME");
        COLUMNS.put(MetadataSourceID.TABLETYPE_ONLY, "TABLE_TYPE");
        COLUMNS.put(MetadataSourceID.TYPE_INFO, "TYPE_NAME=DATA_TYPE_NAME DATA_TYPE:i PRECISION=COLUMN_SIZE:i LITERAL_PREFIX "
            + "LITERAL_SUFFIX CREATE_PARAMS=CREATE_PARAM NULLABLE:s CASE_SENSITIVE:b SEARCHABLE:s UNSIGNED_ATTRIBUTE:b "
            + "FIXED_PREC_SCALE:b AUTO_INCREMENT=AUTO_UNIQUE:b LOCAL_TYPE_NAME MINIMUM_SCALE:s MAXIMUM_SCALE:s SQL_DATA_TYPE:i "
            + "SQL_DATETIME_SUB:i NUM_PREC_RADIX:i");
        COLUMNS.put(MetadataSourceID.PROCEDURES, "PROCEDURE_CAT=CATALOG_NAME PROCEDURE_SCHEM=SCHEMA_NAME PROCEDURE_NAME "
            + "NUM_INPUT_PARAMS:i NUM_OUTPUT_PARAMS:i NUM_RESULT_SETS:i REMARKS PROCEDURE_TYPE:s SPECIFIC_NAME=PROCEDURE_NAME");
        // The five trailing "-" columns read no tag, so their values are always null.
        COLUMNS.put(MetadataSourceID.TABLES, "TABLE_CAT=CATALOG_NAME TABLE_SCHEM=SCHEMA_NAME TABLE_NAME TABLE_TYPE REMARKS "
            + "TYPE_CAT=- TYPE_SCHEM=- TYPE_NAME=- SELF_REFERENCING_COL_NAME=- REF_GENERATION=-");
        // For example, SOURCE_DATA_TYPE=-:s yields the label SOURCE_DATA_TYPE, an empty name, a
        // SMALLINT of precision 5 and the INT8 oid.
        COLUMNS.put(MetadataSourceID.COLUMNS, "TABLE_CAT=CATALOG_NAME TABLE_SCHEM=SCHEMA_NAME TABLE_NAME COLUMN_NAME DATA_TYPE:i "
            + "TYPE_NAME=DATA_TYPE_NAME COLUMN_SIZE:i BUFFER_LENGTH:i DECIMAL_DIGITS:i NUM_PREC_RADIX:i NULLABLE:i REMARKS "
            + "COLUMN_DEF SQL_DATA_TYPE:i SQL_DATETIME_SUB:i CHAR_OCTET_LENGTH:i ORDINAL_POSITION:i IS_NULLABLE SCOPE_CATALOG=- "
            + "SCOPE_SCHEMA=- SCOPE_TABLE=- SOURCE_DATA_TYPE=-:s IS_AUTOINCREMENT=- IS_GENERATEDCOLUMN=-");
        // Several labels here differ from their tags: PRECISION reads COLUMN_SIZE, and
        // SPECIFIC_NAME reads PROCEDURE_NAME, the same tag as the third column.
        COLUMNS.put(MetadataSourceID.PROCEDURE_COLUMNS, "PROCEDURE_CAT=CATALOG_NAME PROCEDURE_SCHEM=SCHEMA_NAME "
            + "PROCEDURE_NAME COLUMN_NAME COLUMN_TYPE=PROCEDURE_COLUMN_TYPE:s DATA_TYPE:i TYPE_NAME=DATA_TYPE_NAME "
            + "PRECISION=COLUMN_SIZE:i LENGTH=BUFFER_LENGTH:i SCALE=DECIMAL_DIGITS:s RADIX=NUM_PREC_RADIX:s NULLABLE:s REMARKS "
            + "COLUMN_DEF=- SQL_DATA_TYPE=-:i SQL_DATETIME_SUB=-:i CHAR_OCTET_LENGTH=-:i ORDINAL_POSITION=-:i IS_NULLABLE=- "
            + "SPECIFIC_NAME=PROCEDURE_NAME");
        COLUMNS.put(MetadataSourceID.TABLE_PRIVILEGES, "TABLE_CAT=CATALOG_NAME TABLE_SCHEM=SCHEMA_NAME TABLE_NAME GRANTOR "
            + "GRANTEE PRIVILEGE IS_GRANTABLE=ISGRANTABLE");
        COLUMNS.put(MetadataSourceID.COLUMN_PRIVILEGES, "TABLE_CAT=CATALOG_NAME TABLE_SCHEM=SCHEMA_NAME TABLE_NAME COLUMN_NAME "
            + "GRANTOR GRANTEE PRIVILEGE IS_GRANTABLE=ISGRANTABLE");
        // Key columns read the PRIMARY_KEY_* tags instead of the CATALOG_NAME and SCHEMA_NAME tags
        // the other kinds use.
        COLUMNS.put(MetadataSourceID.PRIMARY_KEYS, "TABLE_CAT=PRIMARY_KEY_CATALOG_NAME TABLE_SCHEM=PRIMARY_KEY_SCHEMA_NAME "
            + "TABLE_NAME=PRIMARY_KEY_TABLE_NAME COLUMN_NAME=PRIMARY_KEY_COLUMN_NAME KEY_SEQ:s PK_NAME=PRIMARY_KEY_NAME");
        COLUMNS.put(MetadataSourceID.FOREIGN_KEYS, "PKTABLE_CAT=PRIMARY_KEY_CATALOG_NAME PKTABLE_SCHEM=PRIMARY_KEY_SCHEMA_NAME "
            + "PKTABLE_NAME=PRIMARY_KEY_TABLE_NAME PKCOLUMN_NAME=PRIMARY_KEY_COLUMN_NAME FKTABLE_CAT=FOREIGN_KEY_CATALOG_NAME "
            + "FKTABLE_SCHEM=FOREIGN_KEY_SCHEMA_NAME FKTABLE_NAME=FOREIGN_KEY_TABLE_NAME FKCOLUMN_NAME=FOREIGN_KEY_COLUMN_NAME "
            + "KEY_SEQ:s UPDATE_RULE=FOREIGN_KEY_UPDATE_RULE:s DELETE_RULE=FOREIGN_KEY_DELETE_RULE:s FK_NAME=FOREIGN_KEY_NAME "
            + "PK_NAME=PRIMARY_KEY_NAME DEFERRABILITY:s");
        COLUMNS.put(MetadataSourceID.SPECIAL_COLUMNS, "SCOPE:s COLUMN_NAME DATA_TYPE:i TYPE_NAME=DATA_TYPE_NAME COLUMN_SIZE:i "
            + "BUFFER_LENGTH:i DECIMAL_DIGITS:s PSEUDO_COLUMN=PSEUDO:s");
    }

    /**
     * Allows no instances; everything in the class is static.
     */
    private MetadataColumnFactory() { }

    /**
     * @return the columns of the given kind, in order: each labelled as JDBC names it and named after
     * the MetadataSourceColumnTag it reads, or with an empty name when it reads none (always null).
     */
    public static ArrayList<IColumn> createMetadataColumns(IStatement statement, MetadataSourceID type)
    {
        final ArrayList<IColumn> columns = new ArrayList<>();
        // Tokens are split on single spaces; two spaces in a row would produce an empty token and
        // so an extra column with an empty label and name.
        for (final String column : COLUMNS.get(type).split(" "))
        {
            // The part after ":" is the type letter, and only its first character is read.
            final String[] parts = column.split(":");
            final String[] names = parts[0].split("=");
            // A token without "=" uses its label as the tag (TABLE_TYPE reads TABLE_TYPE), and
            // "=-" gives an empty tag. Otherwise the text after "=" is the tag, so
            // PRECISION=COLUMN_SIZE reads COLUMN_SIZE.
            final String tag = 1 == names.length ? names[0] : "-".equals(names[1]) ? "" : names[1];
            // "v" marks a token with no type letter and selects VARCHAR.
            final char kind = 1 == parts.length ? 'v' : parts[1].charAt(0);
            // The precisions are 1 for BOOLEAN, 10 for INTEGER, 5 for SMALLINT and 128 for
            // VARCHAR; only the two integer types are signed.
            final TypeMetadata typeMetadata = 'b' == kind ? new TypeMetadata(Types.BOOLEAN, "Boolean", 1, 0, false)
                : 'i' == kind ? new TypeMetadata(Types.INTEGER, "Integer", 10, 0, true)
                : 's' == kind ? new TypeMetadata(Types.SMALLINT, "Smallint", 5, 0, true)
                : new TypeMetadata(Types.VARCHAR, "Varchar", 128, 0, false);
            // INTEGER and SMALLINT columns both get the INT8 oid. Only a token with no type letter
            // gets the VARCHAR oid, so any letter other than b, i or s gives VARCHAR metadata with
            // the INT8 oid.
            final int oid = 'b' == kind ? BaseDataOID.BOOL : 'v' == kind ? BaseDataOID.VARCHAR : BaseDataOID.INT8;
            // Every column is reported as ResultSetMetaData.columnNullable, and the type's
            // precision is passed again after that flag.
            columns.add(new ColumnDescription(tag, names[0], typeMetadata, oid, -1, ResultSetMetaData.columnNullable,
                typeMetadata.getPrecision(), "", "", false));
        }
        return columns;
    }
}
