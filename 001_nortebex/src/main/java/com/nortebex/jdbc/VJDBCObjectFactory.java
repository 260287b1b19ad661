/*
 * Builds this driver's JDBC objects (connections, statements, prepared statements and connection
 * handles) and picks a class for each from the JDBC version fixed when the factory is made.
 * DataSource and Driver each create one in createJDBCObjectFactory, passing the version from
 * runningJDBCVersion. Callable statements and pooled connections come straight from the hybrid
 * base factory. Connection creation also reads a per-connection routable-queries flag. Statement
 * creation casts the given connection to the type for the same version, so it relies on getting a
 * connection of the matching version.
 */
package com.nortebex.jdbc;

import com.nortebex.core.VConnection;
import com.nortebex.dsi.core.interfaces.IConnection;
import com.nortebex.dsi.core.interfaces.IStatement;
import com.nortebex.jdbc.common.SCallableStatement;
import com.nortebex.jdbc.common.SConnection;
import com.nortebex.jdbc.common.SConnectionHandle;
import com.nortebex.jdbc.common.SPooledConnection;
import com.nortebex.jdbc.common.SPreparedStatement;
import com.nortebex.jdbc.common.SStatement;
import com.nortebex.jdbc.hybrid.HybridJDBCObjectFactory;
import com.nortebex.jdbc.jdbc4.S4Connection;
import com.nortebex.jdbc.jdbc41.S41Connection;
import com.nortebex.jdbc.jdbc42.S42Connection;
import com.nortebex.jdbc.kv.VerticaJdbc41RoutableConnectionImpl;
import com.nortebex.jdbc.kv.VerticaJdbc42RoutableConnectionImpl;
import com.nortebex.jdbc.kv.VerticaJdbc4RoutableConnectionImpl;
import com.nortebex.utilities.JDBCVersion;

import java.sql.SQLException;

import javax.sql.PooledConnection;

final class VJDBCObjectFactory extends HybridJDBCObjectFactory {
    // The JDBC version selects which classes are created.
    private final JDBCVersion m_JDBCVersion;

    /**
     * The version goes to the hybrid base and is also kept here, because every switch below reads
     * m_JDBCVersion; a null version would make each of those switches throw NullPointerException.
     */
    protected VJDBCObjectFactory(JDBCVersion jdbcVersion) {
        super(jdbcVersion);
        this.m_JDBCVersion = jdbcVersion;
    }

    /**
     * Delegates to the hybrid factory.
     */
    @Override
    protected SCallableStatement createCallableStatement(String escapedProcedureCallString,
            IStatement statement, SConnection connectionObject, int databaseMetaDataCalls) throws SQLException {
        
        // Adds no behaviour of its own; the JDBC version is not consulted for callable statements.
        return super.createCallableStatement(escapedProcedureCallString, statement, connectionObject, databaseMetaDataCalls);
    }

    /**
     * Creates a version-specific {@link SConnection} subclass for JDBC 4, JDBC 4.1 or JDBC 4.2.
     * Will create an instance of a routable connection class if enableRoutableQueries is enabled.
     */
    @Override
    protected SConnection createConnection(IConnection iConnection, String url)
            throws SQLException {

        // The cast requires iConnection to be a VConnection, or ClassCastException is thrown. The
        // flag is read for each connection: for JDBC41 with routable queries on, the result is
        // VerticaJdbc41RoutableConnectionImpl, and with it off, VerticaJdbc41ConnectionImpl.
        boolean enableRoutableQueries = ((VConnection) iConnection).getEnableRoutableQueries();
        SConnection sConnection = null;

        switch(m_JDBCVersion) {
        case JDBC4:
            sConnection = (enableRoutableQueries) ? new VerticaJdbc4RoutableConnectionImpl(iConnection, url) : new VerticaJdbc4ConnectionImpl(iConnection, url);
            break;
        case JDBC41:
            sConnection = (enableRoutableQueries) ? new VerticaJdbc41RoutableConnectionImpl(iConnection, url) : new VerticaJdbc41ConnectionImpl(iConnection, url);
            break;
        case JDBC42:
            sConnection = (enableRoutableQueries) ? new VerticaJdbc42RoutableConnectionImpl(iConnection, url) : new VerticaJdbc42ConnectionImpl(iConnection, url);
            break;
        // Any version not listed above falls back to the JDBC 4.2 classes, still honouring the
        // routable-queries flag.
        default:
            sConnection = (enableRoutableQueries) ? new VerticaJdbc42RoutableConnectionImpl(iConnection, url) : new VerticaJdbc42ConnectionImpl(iConnection, url);
            break;
        }
        
        return sConnection;
    }
    
    /**
     * Creates a version-specific (JDBC 4, JDBC 4.1 or JDBC 4.2) {@link SPreparedStatement} subclass.
     */
    @Override
    protected SPreparedStatement createPreparedStatement(String sql, IStatement iStatement,
            SConnection sConnection, int resultSetType) throws SQLException {
        SPreparedStatement sPreparedStatement = null;
        
        // Each case casts sConnection to the connection type of the same version, so a connection
        // of another version causes ClassCastException before any statement is built.
        switch (m_JDBCVersion) {
        case JDBC4:           
            sPreparedStatement = new VerticaJdbc4PreparedStatementImpl(sql, iStatement,(S4Connection) sConnection, resultSetType);
            break;
        case JDBC41:
            sPreparedStatement = new VerticaJdbc41PreparedStatementImpl(sql, iStatement,(S41Connection) sConnection, resultSetType);
            break;
        case JDBC42:
            sPreparedStatement = new VerticaJdbc42PreparedStatementImpl(sql, iStatement,(S42Connection) sConnection, resultSetType);
            break;
        // Like the other factory methods here, an unlisted version gets the JDBC 4.2 class.
        default:
            sPreparedStatement = new VerticaJdbc42PreparedStatementImpl(sql, iStatement,(S42Connection) sConnection, resultSetType);
            break;
        }
        return sPreparedStatement;
    }
    
    /**
     * Creates a version-specific {@link SStatement} subclass for JDBC 4, JDBC 4.1 or JDBC 4.2.
     */
    @Override
    protected SStatement createStatement(IStatement iStatement,
            SConnection sConnection, int resultSetType) throws SQLException {
    
        SStatement sStatement = null;
        
        // Follows the same cast rule as prepared statements: for JDBC41 the connection must be an
        // S41Connection, and an unlisted version needs an S42Connection.
        switch(m_JDBCVersion) {
        case JDBC4:
            sStatement = new VerticaJdbc4StatementImpl(iStatement, (S4Connection)sConnection, resultSetType);
            break;
        case JDBC41:
            sStatement = new VerticaJdbc41StatementImpl(iStatement, (S41Connection)sConnection, resultSetType);
            break;
        case JDBC42:
            sStatement = new VerticaJdbc42StatementImpl(iStatement, (S42Connection)sConnection, resultSetType);
            break;
        default:
            sStatement = new VerticaJdbc42StatementImpl(iStatement, (S42Connection)sConnection, resultSetType);
            break;
        }
    
        return sStatement;
    }
    
    /**
     * Delegates to the hybrid factory.
     */
    @Override
    protected PooledConnection createPooledConnection(SConnection connection)
            throws SQLException {

        // Delegates unchanged, so pooled connections do not depend on m_JDBCVersion in this class.
        return super.createPooledConnection(connection);
    }

    /**
     * Creates a version-specific {@link SConnectionHandle} subclass for JDBC 4, JDBC 4.1,
     * or JDBC 4.2
     */
    @Override
    protected SConnectionHandle createConnectionHandle(SConnection connection,
            SPooledConnection spooledConnection) throws SQLException {

        SConnectionHandle sConnectionHandle = null;
        // No cast is needed here because the handle classes take the base SConnection and
        // SPooledConnection; an unlisted version again gets the JDBC 4.2 handle.
        switch(m_JDBCVersion) {
        case JDBC4:
            sConnectionHandle =  new VerticaJdbc4ConnectionHandle(connection, spooledConnection);
            break;
        case JDBC41:
            sConnectionHandle =  new VerticaJdbc41ConnectionHandle(connection, spooledConnection);
            break;
        case JDBC42:
            sConnectionHandle =  new VerticaJdbc42ConnectionHandle(connection, spooledConnection);
            break;
        default:
            sConnectionHandle =  new VerticaJdbc42ConnectionHandle(connection, spooledConnection);
            break;
        }
        return sConnectionHandle;
    }
}
