/*
 * Extends java.sql.Connection with factories for routable lookups and executors on a named table
 * and projection, a way to drop cached table metadata, and supportsConsistentRead,
 * beginConsistentRead and endConsistentRead for reads pinned to one epoch.
 */
package com.nortebex.jdbc.kv;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection opened with EnableRoutableQueries=true: besides ordinary statements it makes
 * routable lookups and executors, and it can pin their reads to one epoch.
 */
public interface VerticaRoutableConnection extends Connection
{
    VGet prepareGet(String table, String projection) throws SQLException;

    VerticaRoutableExecutor createRoutableExecutor(String table, String projection) throws SQLException;

    void clearMetadataCache() throws SQLException;

    boolean supportsConsistentRead() throws SQLException;

    void beginConsistentRead() throws SQLException;

    void endConsistentRead() throws SQLException;
}
