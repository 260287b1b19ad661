package com.nortebex.jdbc.kv;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The table metadata that routable queries look up, by table name.
 */
public class TableMetadataCache
{
    final Map<String, TableMetadata> cache = new ConcurrentHashMap<>();

    private final RoutableConnectionPool m_pool;

    TableMetadataCache(RoutableConnectionPool pool)
    {
        m_pool = pool;
    }
}
