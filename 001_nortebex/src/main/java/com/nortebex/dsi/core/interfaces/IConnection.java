/*
 * Declares the session operations the JDBC layer calls. IDriver.createConnection returns a
 * connection that is not yet connected, so connect comes first; after it the session makes
 * statements and arrays, manages transactions and session attributes, and ends with disconnect.
 */
package com.nortebex.dsi.core.interfaces;

import com.nortebex.dsi.core.impl.DSILogger;
import com.nortebex.dsi.dataengine.interfaces.IArray;
import com.nortebex.support.exceptions.ErrorException;

import java.util.Properties;

/**
 * One session with the server, as the JDBC connection sees it.
 */
public interface IConnection
{
    /**
     * Opens the session.
     * @param settings connection settings under lower-case keys (host, port, database, user,
     * password, ...), as VConnectionPropertyKey.parseSubName and the DataSource give them.
     */
    void connect(Properties settings) throws ErrorException;

    /** Ends the session; a second call does nothing. */
    void disconnect() throws ErrorException;

    /** @return false once the session is closed or broken. */
    boolean isAlive();

    /**
     * The statement and the executors it makes run against this session.
     */
    IStatement createStatement() throws ErrorException;

    /**
     * @param typeName name of the element type, e.g. "int" or "varchar".
     */
    IArray createArrayOf(String typeName, Object[] elements) throws ErrorException;

    /**
     * The logger for this connection's lines.
     */
    DSILogger getConnectionLog();

    /**
     * When autoCommit is on, each statement commits by itself; commit and rollback end the current
     * transaction when it is off.
     */
    void setAutoCommit(boolean autoCommit) throws ErrorException;

    boolean getAutoCommit() throws ErrorException;

    /**
     * Makes the current transaction's changes permanent.
     */
    void commit() throws ErrorException;

    /**
     * Discards the current transaction's changes.
     */
    void rollback() throws ErrorException;

    void setReadOnly(boolean readOnly) throws ErrorException;

    boolean isReadOnly() throws ErrorException;

    /** @param level one of the java.sql.Connection TRANSACTION_* levels. */
    void setTransactionIsolation(int level) throws ErrorException;

    /**
     * Returns one of the same TRANSACTION_* levels that setTransactionIsolation takes.
     */
    int getTransactionIsolation() throws ErrorException;

    /** @return the name of the database the session is in. */
    String getCatalog() throws ErrorException;

    /**
     * The current schema of the session.
     */
    String getSchema() throws ErrorException;

    /**
     * Changes the current schema for later statements of this session.
     */
    void setSchema(String schema) throws ErrorException;
}
