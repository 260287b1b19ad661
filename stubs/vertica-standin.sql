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
