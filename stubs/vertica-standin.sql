-- Stand-in for the database server of the JDBC driver (001_nortebex, 002_dataengine, 003_util):
-- a local PostgreSQL that the driver's core reaches through org.postgresql:postgresql.
-- Creates the login role and the database the driver's tests, example and docs connect to:
--   jdbc:vertica://127.0.0.1:5432/vmart  user dbadmin  password dbadmin
-- Idempotent: run it as the postgres superuser with psql, any number of times.
-- The catalog views and functions the driver's metadata and routable parts read come later.
SELECT 'CREATE ROLE dbadmin LOGIN PASSWORD ''dbadmin'''
 WHERE NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'dbadmin')\gexec
SELECT 'CREATE DATABASE vmart OWNER dbadmin'
 WHERE NOT EXISTS (SELECT FROM pg_database WHERE datname = 'vmart')\gexec

-- Routable queries (issue 7): the cluster's nodes, each table's columns and projections, the
-- segment map, and the functions the routable connection calls. On the stand-in the cluster is
-- one node, the server itself, and every table is its own single projection, segmented by the
-- hash of its first column; a table with a __raw__ column counts as a flex table.
\connect vmart
SET client_min_messages = warning;
CREATE SCHEMA IF NOT EXISTS v_catalog;
GRANT USAGE ON SCHEMA v_catalog TO PUBLIC;
CREATE OR REPLACE VIEW v_catalog.nodes AS
  SELECT 'v_' || current_database() || '_node0001' AS node_name,
         coalesce(host(inet_server_addr()), 'localhost') AS node_address, 'UP'::text AS node_state;
CREATE OR REPLACE VIEW v_catalog.kv_columns AS
  SELECT n.nspname::text AS table_schema, c.relname::text AS table_name, a.attname::text AS column_name,
         format_type(a.atttypid, a.atttypmod) AS data_type, a.attnum::int AS ordinal_position,
         EXISTS (SELECT FROM pg_attribute r WHERE r.attrelid = c.oid AND r.attname = '__raw__' AND NOT r.attisdropped) AS is_flextable,
         array_position(current_schemas(false), n.nspname) AS search_rank
    FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace JOIN pg_attribute a ON a.attrelid = c.oid
   WHERE c.relkind IN ('r', 'p') AND a.attnum > 0 AND NOT a.attisdropped AND has_table_privilege(c.oid, 'SELECT');
CREATE OR REPLACE VIEW v_catalog.kv_projections AS
  SELECT DISTINCT ON (table_schema, table_name) table_schema AS projection_schema, table_name AS projection_name,
         table_schema AS anchor_table_schema, table_name AS anchor_table_name, true AS is_segmented,
         column_name AS segment_columns
    FROM v_catalog.kv_columns ORDER BY table_schema, table_name, ordinal_position;
-- segment_columns: comma-separated. Node k of n holds the hashes from (k-1)*2^32/n to k*2^32/n - 1.
CREATE OR REPLACE VIEW v_catalog.kv_segments AS
  SELECT p.projection_schema, p.projection_name, s.node_name,
         (s.k - 1) * 4294967296 / s.n AS lower_bound, s.k * 4294967296 / s.n - 1 AS upper_bound
    FROM v_catalog.kv_projections p
    CROSS JOIN (SELECT node_name, row_number() OVER (ORDER BY node_name) AS k, count(*) OVER () AS n
                  FROM v_catalog.nodes WHERE node_state = 'UP') s
   WHERE p.is_segmented;
-- The segment hash of the segmentation values, given as text.
CREATE OR REPLACE FUNCTION v_catalog.kv_segment_hash(VARIADIC v text[]) RETURNS bigint
  LANGUAGE sql IMMUTABLE AS $$ SELECT hashtext(array_to_string(v, chr(31), chr(30)))::bigint & 4294967295 $$;
GRANT SELECT ON v_catalog.nodes, v_catalog.kv_columns, v_catalog.kv_projections, v_catalog.kv_segments TO PUBLIC;
-- Configuration parameters are database settings standin.<lower-case name>. PostgreSQL keeps the
-- rows an open snapshot sees for as long as it is open, so history is kept without a limit in
-- time (-1: see the epochs) or in epochs (-1).
ALTER DATABASE vmart SET standin.historyretentiontime = '-1';
ALTER DATABASE vmart SET standin.historyretentionepochs = '-1';
CREATE OR REPLACE FUNCTION public.get_config_parameter(name text) RETURNS text LANGUAGE plpgsql STABLE AS $$
DECLARE
  v text := current_setting('standin.' || lower(name), true);
BEGIN
  IF coalesce(v, '') = '' THEN
    RAISE EXCEPTION 'Unknown configuration parameter %', name USING ERRCODE = '42704';
  END IF;
  RETURN v;
END $$;
-- The current epoch: the transaction id the server assigns next; current - 1 is the last one
-- assigned.
CREATE OR REPLACE FUNCTION public.get_current_epoch() RETURNS bigint LANGUAGE sql VOLATILE AS
  $$ SELECT pg_snapshot_xmax(pg_current_snapshot())::text::bigint $$;

-- Catalog views that DatabaseMetaData reads (VMetadataSource), built over PostgreSQL's own catalog
-- in vmart, so they show what users really created. Schemas pg_* and information_schema are the
-- stand-in's own and stay hidden; v_catalog and v_internal show as the server's system schemas.
\connect vmart
SET client_min_messages = warning;
CREATE SCHEMA IF NOT EXISTS v_internal;
CREATE SCHEMA IF NOT EXISTS v_catalog;
GRANT USAGE ON SCHEMA v_internal, v_catalog TO PUBLIC;
CREATE OR REPLACE VIEW v_internal.vs_schemata AS
 SELECT n.oid, n.nspname::varchar AS name, n.nspname::varchar AS schema_name, pg_get_userbyid(n.nspowner)::varchar AS owner
 FROM pg_namespace n WHERE n.nspname NOT LIKE 'pg\_%' AND n.nspname <> 'information_schema';
-- Tables and views the user may see: the session's own temporary tables included.
CREATE OR REPLACE VIEW v_internal.vs_tables AS
 SELECT c.oid, n.nspname::varchar AS schema_name, c.relname::varchar AS table_name,
  (CASE WHEN n.nspname IN ('v_catalog', 'v_internal') THEN 'SYSTEM TABLE' WHEN c.relpersistence = 't' THEN 'LOCAL TEMPORARY'
   WHEN c.relkind IN ('v', 'm') THEN 'VIEW' ELSE 'TABLE' END)::varchar AS table_type,
  obj_description(c.oid, 'pg_class')::varchar AS remarks, pg_get_userbyid(c.relowner)::varchar AS owner
 FROM pg_class c JOIN pg_namespace n ON n.oid = c.relnamespace
 WHERE c.relkind IN ('r', 'p', 'v', 'm', 'f') AND (n.oid = pg_my_temp_schema() OR (n.nspname NOT LIKE 'pg\_%' AND n.nspname <> 'information_schema'))
  AND (pg_has_role(c.relowner, 'USAGE') OR has_table_privilege(c.oid, 'SELECT, INSERT, UPDATE, DELETE, TRUNCATE, REFERENCES, TRIGGER'));
CREATE OR REPLACE VIEW v_catalog.all_tables AS
 SELECT schema_name, oid AS table_id, table_name, table_type, remarks FROM v_internal.vs_tables;
CREATE OR REPLACE VIEW v_internal.vs_columns AS
 SELECT a.attrelid AS oid, a.attname::varchar AS attname, a.attnum::int AS attnum
 FROM pg_attribute a JOIN v_internal.vs_tables t ON t.oid = a.attrelid WHERE a.attnum > 0 AND NOT a.attisdropped;
-- One row per table privilege; privileges holds its bit (PostgreSQL's ACL order) and, when it may
-- be granted on, the same bit 16 places higher.
CREATE OR REPLACE VIEW v_internal.vs_grants AS
 SELECT t.oid AS object_id, t.schema_name AS table_schema, t.table_name, pg_get_userbyid(a.grantor)::varchar AS grantor,
  (CASE a.grantee WHEN 0 THEN 'public' ELSE pg_get_userbyid(a.grantee) END)::varchar AS grantee,
  a.privilege_type::varchar AS privileges_description, b.bit | CASE WHEN a.is_grantable THEN b.bit << 16 ELSE 0 END AS privileges
 FROM v_internal.vs_tables t JOIN pg_class c ON c.oid = t.oid
  CROSS JOIN LATERAL aclexplode(coalesce(c.relacl, acldefault('r', c.relowner))) a
  CROSS JOIN LATERAL (SELECT 1 << (array_position(ARRAY['INSERT', 'SELECT', 'UPDATE', 'DELETE', 'TRUNCATE', 'REFERENCES', 'TRIGGER'], a.privilege_type) - 1) AS bit) b;
-- The types the driver maps: odbc_type is the java.sql.Types code, or 9 (datetime) with the code in
-- odbc_subtype, or 10 (interval).
CREATE OR REPLACE VIEW v_catalog.types AS
 SELECT t.oid AS type_id, format_type(t.oid, NULL)::varchar AS type_name, m.odbc_type, m.odbc_subtype, m.column_size,
  m.creation_parameters::varchar AS creation_parameters, m.min_scale, m.max_scale
 FROM pg_type t JOIN (VALUES ('bool', 16, NULL, 1, NULL, NULL, NULL), ('int2', 5, NULL, 5, NULL, 0, 0), ('int4', 4, NULL, 10, NULL, 0, 0),
  ('int8', -5, NULL, 19, NULL, 0, 0), ('float4', 7, NULL, 8, NULL, NULL, NULL), ('float8', 8, NULL, 17, NULL, NULL, NULL),
  ('numeric', 2, NULL, 1000, 'precision,scale', 0, 1000), ('bpchar', 1, NULL, 10485760, 'length', NULL, NULL),
  ('varchar', 12, NULL, 10485760, 'max length', NULL, NULL), ('text', 12, NULL, 1073741823, NULL, NULL, NULL),
  ('bytea', -3, NULL, 1073741823, NULL, NULL, NULL), ('date', 9, 91, 13, NULL, NULL, NULL), ('time', 9, 92, 15, 'precision', 0, 6),
  ('timetz', 9, 92, 21, 'precision', 0, 6), ('timestamp', 9, 93, 29, 'precision', 0, 6), ('timestamptz', 9, 93, 35, 'precision', 0, 6),
  ('interval', 10, 110, 49, 'precision', 0, 6)) AS m (typname, odbc_type, odbc_subtype, column_size, creation_parameters, min_scale, max_scale)
  ON m.typname = t.typname WHERE t.typnamespace = 'pg_catalog'::regnamespace;
CREATE OR REPLACE VIEW v_catalog.odbc_columns AS
 SELECT c.table_schema::varchar AS schema_name, c.table_name::varchar AS table_name, c.column_name::varchar AS column_name,
  coalesce(CASE y.odbc_type WHEN 9 THEN y.odbc_subtype WHEN 10 THEN 1111 ELSE y.odbc_type END, 1111) AS data_type,
  format_type(a.atttypid, NULL)::varchar AS data_type_name,
  coalesce(c.character_maximum_length, CASE c.numeric_precision_radix WHEN 10 THEN c.numeric_precision END, y.column_size)::int AS column_size,
  c.character_octet_length::int AS buffer_length, coalesce(c.numeric_scale, c.datetime_precision)::int AS decimal_digits,
  CASE WHEN c.numeric_precision IS NOT NULL THEN 10 END AS num_prec_radix, CASE c.is_nullable WHEN 'YES' THEN 1 ELSE 0 END AS nullable,
  col_description(a.attrelid, a.attnum)::varchar AS remarks, c.column_default::varchar AS column_default,
  coalesce(y.odbc_type, 1111) AS sql_type_id, CASE y.odbc_type WHEN 9 THEN y.odbc_subtype - 90 WHEN 10 THEN y.odbc_subtype - 100 END AS sql_datetime_sub,
  c.character_octet_length::int AS char_octet_length, c.ordinal_position::int AS ordinal_position, c.is_nullable::varchar AS is_nullable
 FROM information_schema.columns c JOIN v_internal.vs_tables t ON t.schema_name = c.table_schema AND t.table_name = c.table_name
  JOIN pg_attribute a ON a.attrelid = t.oid AND a.attname = c.column_name LEFT JOIN v_catalog.types y ON y.type_id = a.atttypid;
CREATE OR REPLACE VIEW v_catalog.primary_keys AS
 SELECT t.schema_name AS table_schema, t.table_name, a.attname::varchar AS column_name, k.pos::int AS ordinal_position, o.conname::varchar AS constraint_name
 FROM pg_constraint o JOIN v_internal.vs_tables t ON t.oid = o.conrelid CROSS JOIN LATERAL unnest(o.conkey) WITH ORDINALITY AS k (attnum, pos)
  JOIN pg_attribute a ON a.attrelid = o.conrelid AND a.attnum = k.attnum WHERE o.contype = 'p';
CREATE OR REPLACE VIEW v_catalog.foreign_keys AS
 SELECT t.schema_name AS table_schema, t.table_name, a.attname::varchar AS column_name, k.pos::int AS ordinal_position,
  o.conname::varchar AS constraint_name, n.nspname::varchar AS reference_table_schema, r.relname::varchar AS reference_table_name,
  ra.attname::varchar AS reference_column_name
 FROM pg_constraint o JOIN v_internal.vs_tables t ON t.oid = o.conrelid JOIN pg_class r ON r.oid = o.confrelid JOIN pg_namespace n ON n.oid = r.relnamespace
  CROSS JOIN LATERAL unnest(o.conkey, o.confkey) WITH ORDINALITY AS k (attnum, refnum, pos)
  JOIN pg_attribute a ON a.attrelid = o.conrelid AND a.attnum = k.attnum JOIN pg_attribute ra ON ra.attrelid = o.confrelid AND ra.attnum = k.refnum
 WHERE o.contype = 'f';
-- Functions and procedures of the user's schemas; those returning sets count as transforms. The
-- stand-in's own functions (owned by the bootstrap superuser, OID 10) are the server's built-ins.
CREATE OR REPLACE VIEW v_internal.vs_functions AS
 SELECT p.oid, n.name AS schema_name, p.proname::varchar AS function_name, p.proretset,
  (p.proname || '(' || pg_get_function_arguments(p.oid) || ')' || coalesce(' RETURNS ' || pg_get_function_result(p.oid), ''))::varchar AS function_definition
 FROM pg_proc p JOIN v_internal.vs_schemata n ON n.oid = p.pronamespace WHERE p.prokind IN ('f', 'p') AND p.proowner <> 10 AND n.name NOT IN ('v_catalog', 'v_internal');
CREATE OR REPLACE VIEW v_catalog.user_functions AS
 SELECT schema_name, function_name, function_definition FROM v_internal.vs_functions WHERE NOT proretset;
CREATE OR REPLACE VIEW v_catalog.user_transforms AS
 SELECT schema_name, function_name, function_definition FROM v_internal.vs_functions WHERE proretset;
-- Parameters (column_type 1 in, 2 in/out, 4 out, 3 result column) and return values (5).
CREATE OR REPLACE VIEW v_internal.odbc_procedure_columns AS
 SELECT f.schema_name AS proc_schema, f.function_name AS proc_name, x.column_name::varchar AS column_name, x.column_type,
  coalesce(CASE y.odbc_type WHEN 9 THEN y.odbc_subtype WHEN 10 THEN 1111 ELSE y.odbc_type END, 1111) AS data_type,
  CASE y.odbc_type WHEN 9 THEN y.odbc_subtype - 90 WHEN 10 THEN y.odbc_subtype - 100 END AS sql_datetime_sub,
  format_type(x.type_id, NULL)::varchar AS type_name, y.column_size, NULL::int AS buffer_length, NULL::int AS decimal_digits,
  CASE WHEN y.odbc_type BETWEEN -6 AND 8 THEN 10 END AS num_prec_radix, 1 AS nullable, NULL::varchar AS remarks
 FROM v_internal.vs_functions f JOIN pg_proc p ON p.oid = f.oid CROSS JOIN LATERAL (
  SELECT a.name AS column_name, CASE a.mode WHEN 'o' THEN 4 WHEN 'b' THEN 2 WHEN 't' THEN 3 ELSE 1 END AS column_type, a.type_id, a.pos
  FROM unnest(coalesce(p.proallargtypes, p.proargtypes::oid[]), p.proargmodes, p.proargnames) WITH ORDINALITY AS a (type_id, mode, name, pos)
  UNION ALL SELECT 'returnValue', 5, p.prorettype, 0 WHERE p.proallargtypes IS NULL AND p.prokind = 'f' AND p.prorettype <> 'void'::regtype) x
  LEFT JOIN v_catalog.types y ON y.type_id = x.type_id;
GRANT SELECT ON ALL TABLES IN SCHEMA v_internal, v_catalog TO PUBLIC;
