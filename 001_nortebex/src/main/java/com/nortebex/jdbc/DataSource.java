package com.nortebex.jdbc;

import com.nortebex.core.VConnectionPropertyKey;
import com.nortebex.core.VConnectionPropertyValue;
import com.nortebex.core.VDriver;
import com.nortebex.jdbc.common.AbstractDataSource;
import com.nortebex.jdbc.common.AbstractDriver;
import com.nortebex.jdbc.common.JDBCObjectFactory;
import com.nortebex.jdbc.common.utilities.WrapperUtilities;
import com.nortebex.jdbc.hybrid.HybridAbstractDataSource;
import com.nortebex.security.TLSMode;
import com.nortebex.support.LogLevel;
import com.nortebex.util.Versions;
import com.nortebex.utilities.JDBCVersion;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * This subclass of AbstractDataSource is the Vertica implementation of the DataSource
 * interface.
 */
public class DataSource extends HybridAbstractDataSource implements javax.sql.DataSource {

    static {
        // Runs once when the class loads, before any DataSource exists. It names VDriver for the
        // shared base setup and sets the component name that appears in error messages.
        AbstractDataSource.initialize(VDriver.class.getName());
        AbstractDriver.setErrorMessageComponentName("Vertica");
    }

    /**
     * Every setting lives here as a string under a lowercase key. Getters parse it on each read
     * and fall back to a default when the key is absent. Most string setters store null as given;
     * a stored null reads like an absent key, and getProperties leaves it out.
     */
    private Map<String, String> m_properties = new HashMap<String, String>();

    /**
     * Boolean keys are written only by setters through String.valueOf, so the text is always
     * "true" or "false". parseBoolean reads back exactly what was set.
     */
    public boolean areBatchInsertsDirect() {
        String attr = m_properties.get("directbatchinsert");
        if (null != attr) {
            return Boolean.parseBoolean(attr);
        }
        return false;
    }

    public String getDatabase() {
        return m_properties.get("database");
    }

    public String getHost() {
        return m_properties.get("host");
    }

    public String getLocale() {
        return m_properties.get("locale");
    }

    @Override
    public int getLoginTimeout() {
        // Numeric keys are written only by setters through String.valueOf(int), so Integer.valueOf
        // parses them back. The default of 0 applies only while the key is unset.
        String attr = m_properties.get("logintimeout");
        // Default attribute is 0
        if (null != attr) {
            return Integer.valueOf(attr);
        }
        return 0;
    }

    public String getSocketFactoryName() {
        String attr = m_properties.get("socketfactoryname");
        // Default attribute is the empty string.
        if (null != attr) {
            return attr;
        }
        return "";
    }

    public String getSSLSocketFactoryName() {
        String attr = m_properties.get("sslsocketfactoryname");
        // Default attribute is the empty string.
        if (null != attr) {
            return attr;
        }
        return "";
    }

    /**
     * @return The size of the result buffer, in bytes, or 8192, if not set.
     */
    public long getResultBufferSize() {
        // Default attribute is 8192.
        String attr = m_properties.get("resultbuffersize");
        if (null != attr) {
            // setResultBufferSize stores a long, so this parses with Long.valueOf to accept any
            // value that setter can write.
            return Long.valueOf(attr);
        } else {
            return 8192;
        }
    }

    /**
     * setPort(int) shares this key, and Short.valueOf rejects anything above 32767. For example,
     * setPort(50000) makes this getter throw NumberFormatException, while getPortInt returns
     * 50000.
     */
    public short getPort() {
        // Default attribute is 5433.
        String attr = m_properties.get("port");
        if (null != attr) {
            return Short.valueOf(attr);
        } else {
            return VConnectionPropertyValue.DEFAULT_PORT;
        }
    }

    /**
     * Reads the same key as getPort but as an int, so every value setPort(int) accepts parses
     * here.
     */
    public int getPortInt() {
        // Default attribute is 5433.
        String attr = m_properties.get("port");
        if (null != attr) {
            return Integer.valueOf(attr);
        } else {
            return VConnectionPropertyValue.DEFAULT_PORT;
        }
    }

    public boolean isReadOnly() {
        String attr = m_properties.get("readonly");
        if (null != attr) {
            return Boolean.parseBoolean(attr);
        }
        return false;
    }

    public String getSearchPath() {
        // Default attribute is the empty string.
        String attr = m_properties.get("searchpath");
        if (null != attr) {
            return attr;
        }
        return "";
    }

    public String getSessionLabel() {
        return m_properties.get("sessionlabel");
    }

    public int getTransactionIsolation() {
        String attr = m_properties.get("transactionisolation");
        // Default attribute is 2.
        if (null != attr) {
            return Integer.valueOf(attr);
        }
        return Connection.TRANSACTION_READ_COMMITTED;
    }

    public boolean isAutoCommitOnByDefault() {
        String attr = m_properties.get("autocommit");
        // Default attribute is enabled.
        if (null != attr) {
            return Boolean.parseBoolean(attr);
        }
        return true;
    }

    /**
     * True if SSL is enabled
     */
    public boolean isSslEnabled() {
        // Re-parses the string from getTLSMode, so the legacy ssl flag counts too when tlsmode has
        // never been set.
        return TLSMode.fromString(getTLSMode()).requireEncryption();
    }

    /**
     * Return the string representation of the user-requested encryption mode (e.g. what the user
     * set with setter)
     */
    public String getTLSMode() {
    	// The tlsmode key takes precedence. The legacy ssl key is read only when tlsmode is
    	// absent, and the default applies when neither is set.
    	String attr = m_properties.get("tlsmode");
    	
    	TLSMode tlsMode = VConnectionPropertyValue.DEFAULT_TLSMODE;
    	if (null != attr) {
        	tlsMode = TLSMode.fromString(attr);
        } else {
        	// fall back to the legacy ssl property
    		attr = m_properties.get("ssl");
    		if (null != attr) {
    			// ssl=true maps to VERIFY_CA and ssl=false maps to DISABLE. Any text other than
    			// "true" is treated as false.
    			tlsMode = (Boolean.parseBoolean(attr)) ? TLSMode.VERIFY_CA : TLSMode.DISABLE; 
    		}
    	}
    	// Returns the canonical name from TLSMode.toString, so isSslEnabled and callers see one
    	// spelling whichever key supplied the mode.
    	return tlsMode.toString();
    }
    
    public String getHostNameVerifier() {
        return m_properties.get("hostnameverifier");
    }

    public boolean useConnectionLoadBalance(){
        String useLoadBalance = m_properties.get("connectionloadbalance");
        if (null != useLoadBalance) {
            return Boolean.parseBoolean(useLoadBalance);
        }
        return false;
    }

    public String getBackupServerNode() {
        return m_properties.get("backupservernode");
    }

    /**
     * Always throws, since java.util.logging is not used.
     */
    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("java.util.logging not used");
    }

    public void setAutoCommitOnByDefault(boolean isEnabled) {
        m_properties.put("autocommit", String.valueOf(isEnabled));
    }

    public void setBatchInsertsDirect(boolean isEnabled) {
        m_properties.put("directbatchinsert", String.valueOf(isEnabled));
    }

    public void setDatabase(String value) {
        m_properties.put("database", value);
    }

    public void setHost(String value) {
        m_properties.put("host", value);
    }

    public void setLocale(String value) {
        m_properties.put("locale", value);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setLoginTimeout(int value) {
        m_properties.put("logintimeout", String.valueOf(value));
    }

    public void setSSLSocketFactoryName(String factoryName) {
        // Use the empty string as the default value if null is provided.
        if (factoryName == null) {
            factoryName = "";
        }
        m_properties.put("sslsocketfactoryname", factoryName);
    }

    public void setSocketFactoryName(String factoryName) {
        // Use the empty string as the default value if null is provided.
        if (factoryName == null) {
            // A null name is stored as "", which matches the getter's default and keeps the key in
            // getProperties output.
            factoryName = "";
        }
        m_properties.put("socketfactoryname", factoryName);
    }

       /**
     * Sets the desired size of the result buffer.
     *
     * @param messageBufferSize The size of the result buffer.
     */
    public void setResultBufferSize(long messageBufferSize) {
        m_properties.put("resultbuffersize", String.valueOf(messageBufferSize));
    }

    public void setPort(int value) {
        m_properties.put("port", String.valueOf(value));
    }

    public void setPort(short value) {
        m_properties.put("port", String.valueOf(value));
    }

    public void setReadOnly(boolean isEnabled) {
        m_properties.put("readonly", String.valueOf(isEnabled));
    }

    public void setSessionLabel(String sessionLabel) {
        m_properties.put("sessionlabel", sessionLabel);
    }

    /**
     * Writes only the legacy ssl key. Once setTLSMode has been called, getTLSMode ignores this
     * value.
     */
    public void setSslEnabled(boolean ssl) {
        m_properties.put("ssl", String.valueOf(ssl));
    }

    /**
     * Set the encryption mode that should be attempted by this connection.
     */
    public void setTLSMode(String tlsMode) {
    	// Round-tripping through TLSMode stores the canonical spelling, so getTLSMode re-parses a
    	// known form.
    	TLSMode mode = TLSMode.fromString(tlsMode);
        m_properties.put("tlsmode", mode.toString());
    }
    
    public void setHostNameVerifier(String value) {
        m_properties.put("hostnameverifier", value);
    }

    public void setThreePartNaming(boolean isEnabled) {
        m_properties.put("threepartnaming", String.valueOf(isEnabled));
    }

    public void setSearchPath(String searchPath) {
        m_properties.put("searchpath", searchPath);
    }

    public void setBackupServerNode(String server) {
        m_properties.put("backupservernode", server);
    }

    public void setConnectionLoadBalance(boolean useLoadBalance) {
        m_properties.put("connectionloadbalance", String.valueOf(useLoadBalance));
    }

    public boolean useThreePartNaming() {
        // Unlike most boolean settings here, three-part naming is on when the key is unset.
        String attr = m_properties.get("threepartnaming");
        if (null != attr) {
            return Boolean.parseBoolean(attr);
        }
        // Default is always true.
        return true;
    }

    public String getJAASConfigName(){
        String attr = m_properties.get("jaasconfigname");
        if(null != attr){
         return attr;
        }
         return"verticajdbc";
    }

    public void setJAASConfigName(String name){
        m_properties.put("jaasconfigname", name);
    }

    public String getKerberosServiceName(){
        String attr = m_properties.get("kerberosservicename");
        if(null != attr){
         return attr;
        }
         return"vertica";
    }

    public void setKerberosServiceName(String name){
        m_properties.put("kerberosservicename", name);
    }

    public String getKerberosHostName(){
        String attr = m_properties.get("kerberoshostname");
        if(null != attr){
         return attr;
        }
         return"";
    }

    public void setKerberosHostName(String name){
        m_properties.put("kerberoshostname", name);
    }
    /**
     * This method returns a boolean value representing whether or not streaming batch insert has been enabled.
     * @return <code>true</code> if streaming batch insert has been enabled; <code>false</code> if not.
     */
    public boolean getStreamingBatchInsert() {
        String attr = m_properties.get("streamingbatchinsert");
        if (attr == null) {
            return false;
        } else {
            return Boolean.parseBoolean(attr);
        }
    }
    /**
     * Sets whether or not streaming batch insert mode has been enabled.
     *
     * @param enabled A boolean representing whether streaming batch insert has been enabled or disabled.
     */
    public void setStreamingBatchInsert(boolean enabled){
      this.m_properties.put("streamingbatchinsert", String.valueOf(enabled));
    }

    /**
     * This method returns a boolean value representing whether or not COPY LOCAL has been disabled.
     * @return <code>true</code> if COPY LOCAL has been disabled; <code>false</code> if not.
     */    
    public boolean getDisableCopyLocal() {
        String attr = m_properties.get("disablecopylocal");
        if (attr == null) {
            return false;
        } else {
            return Boolean.parseBoolean(attr);
        }
    }

    /**
     * Sets whether or not COPY LOCAL has been disabled.
     *
     * @param disabled A boolean representing whether COPY LOCAL has been disabled or enabled.
     */
    public void setDisableCopyLocal(boolean disabled){
      this.m_properties.put("disablecopylocal", String.valueOf(disabled));
    }

    /**
     * @param connSettings The connection settings to store.
     */
    public void setConnSettings(String connSettings) {
        m_properties.put("connsettings", connSettings);
    }

    /**
     * Get user-supplied connection settings.
     */
    public String getConnSettings() {
        String attr = m_properties.get("connsettings");
        // The default value is the empty string.
        if (null != attr) {
            return attr;
        }
        return "";
    }

    /**
     * @return true if the user has enabled routable queries; false if not
     */
    public boolean getEnableRoutableQueries() {
        String attr = m_properties.get("enableroutablequeries");
        if (null != attr) {
            return Boolean.parseBoolean(attr);
        }
        return false;
    }

    /**
     * @param enabled boolean representing whether routable queries have been enabled or disabled
     */
    public void setEnableRoutableQueries(boolean enabled) {
        this.m_properties.put("enableroutablequeries", String.valueOf(enabled));
    }

    /**
     * @return true if the user has enabled fail on multinode plans
     */
    public boolean getFailOnMultiNodePlans() {
        // Also defaults to true when unset, unlike the other boolean getters.
        String attr = m_properties.get("failonmultinodeplans");
        if (null != attr) {
            return Boolean.parseBoolean(attr);
        }
        return true;
    }

    /**
     * @param enabled boolean representing whether fail on multinode plans have been enabled or disabled
     */
    public void setFailOnMultiNodePlans(boolean enabled) {
        this.m_properties.put("failonmultinodeplans", String.valueOf(enabled));
    }

    /**
     * The maximum number of times a Connection can be reused. By default this value is 1000.
     * 
     * @param maxPooledConnectionUses the maximum number times a Connection can be re-used
     */
    public void setMaxPooledConnectionUses(int maxPooledConnectionUses) {
        m_properties.put("maxpooledconnectionuses", String.valueOf(maxPooledConnectionUses));
    }

    public int getMaxPooledConnectionUses() {
        String attr = m_properties.get("maxpooledconnectionuses");
        // Default attribute is 1000.
        if (null != attr) {
            return Integer.valueOf(attr);
        }
        return 1000;
    }

    /**
     * The number of idle Connections allowed in the pool. By default this is 20.
     *
     * @param maxPooledConnections the maxPooledConnection to set
     */
    public void setMaxPooledConnections(int maxPooledConnections) {
        m_properties.put("maxpooledconnections", String.valueOf(maxPooledConnections));
    }

    public int getMaxPooledConnections() {
        String attr = m_properties.get("maxpooledconnections");
        // Default attribute is 20.
        if (null != attr) {
            return Integer.valueOf(attr);
        }
        return 20;
    }

    /**
     * The maximum number of pooled Connections per node. By default this is 5.
     * 
     * @param maxPerNode maximum number of connections per node.
     */
    public void setMaxPooledConnectionsPerNode(int maxPerNode) {
        m_properties.put("maxpooledconnectionspernode", String.valueOf(maxPerNode));
    }

    public int getMaxPooledConnectionsPerNode() {
        String attr = m_properties.get("maxpooledconnectionspernode");
        // Default attribute is 5.
        if (null != attr) {
            return Integer.valueOf(attr);
        }
        return 5;
    }

    public int getMetadataCacheLifetime() {
        String attr = m_properties.get("metadatacachelifetime");
        // Default attribute is 300.
        if (null != attr) {
            return Integer.valueOf(attr);
        }
        return 300;
    }
    
    public void setMetadataCacheLifetime(int metadataCacheLifetime) {
        m_properties.put("metadatacachelifetime", String.valueOf(metadataCacheLifetime));
    }

    public int getNodeDownWaitTime() {
        String attr = m_properties.get("nodedownwaittime");
        // Default value is 60.
        if (null != attr) {
            return Integer.valueOf(attr);
        }
        return 60;
    }

    public void setNodeDownWaitTime(int nodeDownWaitTime) {
        m_properties.put("nodedownwaittime", String.valueOf(nodeDownWaitTime));
    }

    public void setPreferredAddressFamily(String preferredAddressFamily) {
        m_properties.put("preferredaddressfamily", preferredAddressFamily);
    }

    public String getPreferredAddressFamily() {
        String attr = m_properties.get("preferredaddressfamily");
        // Default value
        if (null != attr) {
            return attr;
        }
        // With no stored value, the family comes from the shared property defaults, rendered
        // through toString.
        return VConnectionPropertyValue.DEFAULT_PREFERRED_ADDRESS_FAMILY.toString();
    }

    public void setMarsEnabled(boolean marsEnabled) {
        m_properties.put("mars", String.valueOf(marsEnabled));
    }

    public boolean getMarsEnabled() {
        String attr = m_properties.get("mars");
        if (null != attr) {
            return Boolean.parseBoolean(attr);
        }
        return false;
    }

   /**
    * Getter for LogNamespace.
    * @return The packages/classes to be logged.
    */
    public String getLogNameSpace() {
        String attr = m_properties.get("lognamespace");
        // Default attribute is com.nortebex
        if (null != attr) {
            return attr;
        } else {
            return "com.nortebex";
        }
    }

   /**
     * Setter for LogNamespace.
     * @param logNameSpace The packages or classes to be logged.<br>
     */
    public void setLogNameSpace(String logNameSpace) {
        m_properties.put("lognamespace", logNameSpace);
    }

    /**
     * Sets the logging level for the driver.
     *
     * @param logLevel The level of logging that the driver should output to the log file.
     */
    @Override
    public void setLogLevel(String logLevel) {
        // The base class is updated first, so if it throws, the map keeps its old level. The map
        // copy is what getLogLevel and getProperties read.
        super.setLogLevel(logLevel);
        m_properties.put("loglevel", logLevel);
    }

    /**
     * Getter for LogLevel.
     * @return Current log level.
     */
    @Override
    public LogLevel getLogLevel() {
        String attr = m_properties.get("loglevel");
        if (null != attr) {
            // The stored text is converted on every read. Setting null falls back to
            // DEFAULT_LOG_LEVEL.
            return LogLevel.getLogLevel(attr);
        }
        return VConnectionPropertyValue.DEFAULT_LOG_LEVEL;
    }

    /**
     * Sets the destination directory for writing the log files.
     *
     * @param logDirectory The destination directory for log files.
     */
    @Override
    public void setLogDirectory(String logDirectory) {
        // As with the log level, the base class goes first and the map copy backs getLogDirectory
        // and getProperties.
        super.setLogDirectory(logDirectory);
        m_properties.put("logpath", logDirectory);
    }

    /**
     * Getter for LogDirectory.
     * @return The full destination path for the directory files
     * where the log files are written.
     */
    @Override
    public String getLogDirectory() {
        String attr = m_properties.get("logpath");
        if (null != attr) {
            return attr;
        }
        return "";
    }

    /**
     * Setter for Key Store Path.
     * @param keyStorePath Path of Key Store.
     */
    public void setKeyStorePath(String keyStorePath) {
        m_properties.put("keystorepath", keyStorePath);
    }

    /**
     * Getter for Key Store Path.
     * @return Path of Key Store.
     */
    public String getKeyStorePath() {
        String attr = m_properties.get("keystorepath");
        if (null != attr) {
            return attr;
        }
        return "";
    }

    /**
     * Setter for Trust Store Path.
     * @param trustStorePath Path of Trust Store.
     */
    public void setTrustStorePath(String trustStorePath) {
        m_properties.put("truststorepath", trustStorePath);
    }

    /**
     * Getter for Trust Store Path.
     * @return Path of Trust Store.
     */
    public String getTrustStorePath() {
        String attr = m_properties.get("truststorepath");
        if (null != attr) {
            return attr;
        }
        return "";
    }

    /**
     * Setter for Trust Store Password.
     * @param trustStorePassword Password of Trust Store.
     */
    public void setTrustStorePassword(String trustStorePassword) {
        m_properties.put("truststorepassword", trustStorePassword);
    }

    /**
     * Getter for Trust Store Password.
     * @return Password of Trust Store.
     */
    public String getTrustStorePassword() {
        String attr = m_properties.get("truststorepassword");
        if (null != attr) {
            return attr;
        }
        return "";

    }

    /**
     * Setter for Key Store Password.
     * @param keyStorePassword Password of Key Store.
     */
    public void setKeyStorePassword(String keyStorePassword) {
        m_properties.put("keystorepassword", keyStorePassword);
    }

    /**
     * Getter for Key Store Password.
     * @return Password of Key Store.
     */
    public String getKeyStorePassword() {
        String attr = m_properties.get("keystorepassword");
        if (null != attr) {
            return attr;
        }
        return "";
    }

    @Override
    protected JDBCObjectFactory createJDBCObjectFactory() {
        // The factory is built for the JDBC version detected at runtime, which selects the
        // connection and statement classes it creates.
        return new VJDBCObjectFactory(runningJDBCVersion());
    }

    @Override
    protected Properties getProperties() {
        // Starts from the base-class properties and layers this map on top. Only keys that were
        // actually set are added, and getter defaults are never written.
        Properties properties = super.getProperties();
        for (Map.Entry<String, String> entry : m_properties.entrySet()) {
            // Properties extends Hashtable, which throws NullPointerException on a null value.
            // Null entries stored by string setters must therefore be skipped.
            if (null == entry.getValue()) {
                continue;
            }
            // A key already present from the base class is overwritten by the value set here.
            properties.put(entry.getKey(), entry.getValue());
        }
        return properties;
    }

    @Override
    protected String getSubProtocol() {
        return Driver.SUBPROTOCOL_NAME;
    }

    @Override
    protected boolean parseSubName(String subName, Properties properties) {
        // The URL subname is parsed by the shared property-key logic, so DataSource and Driver
        // accept the same URL syntax.
        return VConnectionPropertyKey.parseSubName(subName, properties);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        return WrapperUtilities.unwrap(iface, this);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return WrapperUtilities.isWrapperFor(iface, this);
    }

    @Override
    protected JDBCVersion runningJDBCVersion() {
        return Versions.getJDBCVersion();
    }
}
