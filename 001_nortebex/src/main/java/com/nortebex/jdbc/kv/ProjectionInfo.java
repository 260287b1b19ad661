package com.nortebex.jdbc.kv;

/**
 * A projection a routable query can run on.
 */
class ProjectionInfo
{
    final String name;

    ProjectionInfo(String name)
    {
        this.name = name;
    }
}
