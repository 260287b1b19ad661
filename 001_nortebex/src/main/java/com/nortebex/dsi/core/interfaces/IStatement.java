/*
 * Makes the executors that run SQL text on a connection and holds the limits they run with: max
 * rows, timeout and fetch size. A streaming executor is made from a prepared executor of this
 * statement. It may be null, so callers need a path that runs the batch through the prepared
 * executor instead.
 */
package com.nortebex.dsi.core.interfaces;

import com.nortebex.dsi.dataengine.interfaces.IQueryExecutor;
import com.nortebex.dsi.dataengine.interfaces.IStreamQueryExecutor;
import com.nortebex.support.exceptions.ErrorException;

/**
 * A statement of a connection: it makes the query executors that run SQL text and holds the
 * options they run with.
 */
public interface IStatement
{
    /**
     * @param sql the SQL text, run as given.
     * @param isCallable true for a procedure call ({call ...} or {? = call ...}).
     * @param isPrepared true if the text is prepared now and run later with parameters.
     */
    IQueryExecutor createQueryExecutor(String sql, boolean isCallable, boolean isPrepared) throws ErrorException;

    /**
     * @param prepared an executor this statement made for a prepared text.
     * @return an executor that streams batch rows of the same text, or null if the connection does
     * not stream batch inserts (StreamingBatchInsert) or the text is a call.
     */
    IStreamQueryExecutor createStreamQueryExecutor(IQueryExecutor prepared);

    /** @param maxRows the most rows a result keeps; 0 for no limit. */
    void setMaxRows(int maxRows);

    /** @param seconds how long an execution may run; 0 for no limit. */
    void setQueryTimeout(int seconds);

    /** @param rows a hint for how many rows to fetch at a time. */
    void setFetchSize(int rows);

    /**
     * Ends the statement.
     */
    void close();
}
