/*
 * Extends VerticaJdbc41ConnectionImpl with key-value routing support: the constructor builds a
 * logger, a RoutableConnectionPool bound to this connection and a TableMetadataCache over that
 * pool, and sets the consistent-read epoch to -1. prepareGet and createRoutableExecutor hand this
 * object to VGetImpl and VerticaRoutableExecutorImpl, which reach the pool, cache, log and epoch
 * through the RoutableConnectionInternal getters. beginConsistentRead and endConsistentRead change
 * the shared AtomicLong epoch, where -1 means no consistent read is active. After close, the
 * routable methods throw through checkClosed.
 */
package com.nortebex.jdbc.kv;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.jdbc.VerticaJdbc41ConnectionImpl;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A proxying implementation of {@link Connection} that implements {@link VerticaRoutableConnection}.
 * This object contains a real connection, to allow normal queries to go to the coordinator node,
 * but all the extra KV functionality should be implemented separately. 
 */
public class VerticaJdbc41RoutableConnectionImpl extends VerticaJdbc41ConnectionImpl implements 
    VerticaRoutableConnection, RoutableConnectionInternal {
    
    RoutableConnectionPool pool;
    TableMetadataCache metaCache;
    KVLogger log;
    /**
     * Volatile so checkClosed, which runs in unsynchronized methods, sees a close made under the
     * close lock on another thread.
     */
    volatile boolean closed;
    /**
     * Shared with every VGet and executor through getEpoch; -1 means no consistent read, any other
     * value is the epoch stored by beginConsistentRead.
     */
    AtomicLong epoch;
    
    
    public VerticaJdbc41RoutableConnectionImpl(IConnection iconn, String connString) throws SQLException {
        super(iconn, connString);
        log = new KVLogger(iconn.getConnectionLog());
        pool = new RoutableConnectionPool(this, log);
        // The cache is built on the pool, so the pool must be created first.
        metaCache = new TableMetadataCache(pool);
        epoch = new AtomicLong(-1);
    }
    
    
    @Override
    public VGet prepareGet(String table, String projection) throws SQLException {
        checkClosed();
        return new VGetImpl(this, table, projection);
    }
    
    
    @Override
    public synchronized void close() throws SQLException {
        // Marks closed first so later routable calls fail, then shuts down the pool and closes the
        // base connection; both steps always run, and any failures are chained and thrown together
        // at the end.
        if (!closed) {
            closed = true;
            SQLExceptionChainer chainer = new SQLExceptionChainer();
            try {
                pool.shutdown();
            } catch (SQLException e) {
                chainer.add(e);
            }
            
            try {
                super.close();
            } catch (SQLException e) {
                chainer.add(e);
            }
            
            chainer.throwIfSet();
        }
    }
    
    
    @Override
    public void clearMetadataCache() throws SQLException {
        checkClosed();
        // Clears the shared cache, so later metadata lookups by any VGet or executor on this
        // connection start from an empty cache.
        metaCache.cache.clear();
    }
    
    
    @Override
    public boolean supportsConsistentRead() throws SQLException {
        checkClosed();
        // Get any connection from the pool.
        RoutableConnection rpconn = pool.getAnyConnection();
        try {
            Statement s = rpconn.conn.createStatement();
            ResultSet rs = s.executeQuery("select get_config_parameter('HistoryRetentionTime')");
            rs.next();
            long hrtime = rs.getLong(1);
            // Example: a HistoryRetentionTime of 0 gives false, 600 gives true, and -1 falls
            // through to HistoryRetentionEpochs, where only a nonzero value gives true.
            boolean toRet = hrtime != 0;
            if (hrtime < 0) {
                rs.close();
                rs = s.executeQuery("select get_config_parameter('HistoryRetentionEpochs')");
                rs.next();
                toRet = rs.getLong(1) != 0;
            }
            rs.close();
            s.close();
            
            // Return the connection to the pool.
            pool.returnConnection(rpconn);
            return toRet;
        }
        catch (SQLException e) {
            // On any SQL failure the pooled connection is destroyed rather than returned, then the
            // error is rethrown.
            pool.destroyConnection(rpconn);
            throw e;
        }
    }
    
    
    @Override
    public void beginConsistentRead() throws SQLException {
        checkClosed();
        
        long eph = -1;
        RoutableConnection rpconn = pool.getAnyConnection();
        try {
            Statement s = rpconn.conn.createStatement();
            ResultSet rs = s.executeQuery("select get_current_epoch()");
            rs.next();
            // Stores one less than the current epoch; a current epoch of 42 stores 41.
            eph = rs.getLong(1) - 1;
            rs.close();
            s.close();
            pool.returnConnection(rpconn);
        }
        catch (SQLException e) {
            pool.destroyConnection(rpconn);
            throw e;
        }
        finally {
            // Runs in finally, so once the epoch has been read it is recorded even if closing the
            // statement or returning the connection then fails; a current epoch of 0 yields -1 and
            // leaves the stored value unchanged.
            if (eph != -1) {
                epoch.set(eph);
            }
        }
    }
    
    
    @Override
    public void endConsistentRead() throws SQLException {
        checkClosed();
        // Throws when no consistent read is active, that is when the epoch is still -1.
        if (epoch.get() > -1) {
            epoch.set(-1);
        }
        else {
            throw KVErrors.ConsistentReadNotStarted.makeException();
        }
    }
    
    
    @Override
    public VerticaRoutableExecutor createRoutableExecutor(String table, String projection) throws SQLException {
        checkClosed();
        return new VerticaRoutableExecutorImpl(this, table, projection);
    }
    
    
    @Override
    public RoutableConnectionPool getPool() {
        return pool;
    }
    
    private void checkClosed() throws SQLException {
        if (closed) {
            throw KVErrors.RoutableConnectionClosed.makeException();
        }
    }
    
    @Override
    public VConnection getConnection() {
        // Returns the m_vconn field inherited from the base connection class.
        return m_vconn;
    }
    
    @Override
    public VerticaRoutableConnection getRoutableConnection() {
        return this;
    }
    

    @Override
    public KVLogger getLog() {
        return log;
    }
    
    
    @Override
    public TableMetadataCache getMetaCache() {
        return metaCache;
    }
    
    
    @Override
    public AtomicLong getEpoch() {
        return epoch;
    }
}
