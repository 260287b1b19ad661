/*
 * Exposes the shared state of the owning routable connection to the pool, the queries and the
 * metadata cache: the pool, the main connection, the logger, the table cache and the epoch of the
 * current read.
 */
package com.nortebex.jdbc.kv;

import com.nortebex.core.VConnection;

import java.util.concurrent.atomic.AtomicLong;

/**
 * What the routable parts (queries, pool, metadata cache) use of their routable connection.
 */
public interface RoutableConnectionInternal
{
    RoutableConnectionPool getPool();

    VConnection getConnection();

    VerticaRoutableConnection getRoutableConnection();

    KVLogger getLog();

    TableMetadataCache getMetaCache();

    /** @return the epoch of the consistent read in progress, or -1. */
    AtomicLong getEpoch();
}
