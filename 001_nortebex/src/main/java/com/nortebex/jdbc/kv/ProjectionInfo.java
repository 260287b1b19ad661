/*
 * Describes one projection a routed query may target: its schema and name, whether it is
 * segmented, and the lower-case columns whose values choose a row's node.
 */
package com.nortebex.jdbc.kv;

import com.nortebex.parser.Tokenizer;

import java.util.List;

/**
 * A projection a routable query can run on.
 */
class ProjectionInfo
{
    final String name;

    final String schema;

    /** False for a projection whose rows are on every node. */
    final boolean isSegmented;

    /** The columns (lower case) whose values pick the node of a row. */
    final List<String> segmentColumns;

    ProjectionInfo(String schema, String name, boolean isSegmented, List<String> segmentColumns)
    {
        this.schema = schema;
        this.name = name;
        this.isSegmented = isSegmented;
        this.segmentColumns = segmentColumns;
    }

    /** @return the schema-qualified, quoted name, for SQL. */
    String quotedName()
    {
        // The schema and the name are quoted separately before the dot is added, so a dot inside
        // either one stays part of that identifier.
        return Tokenizer.quoteIdentifier(schema) + "." + Tokenizer.quoteIdentifier(name);
    }
}
