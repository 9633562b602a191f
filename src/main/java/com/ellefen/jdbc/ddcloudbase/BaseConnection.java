/*
 * Wraps the driver's CloudBaseConnection as a java.sql.Connection, and the constructor links the
 * two before the connection is opened. Statements and metadata objects are built around handlers
 * and sources taken from that inner connection, which also owns warnings, read-only mode and
 * transaction control. A closed flag, checked before object creation and transaction calls, makes
 * the wrapper unusable after close. Every call outside this set throws
 * SQLFeatureNotSupportedException.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * The java.sql.Connection the application holds, around the driver's cloud connection. The URL has
 * the form jdbc:ellefen:ddcloud://host:port;name=value;... and its properties, with those of the
 * Properties argument, fill the connection's property list.
 */
public class BaseConnection implements Connection
{
    /**
     * The Driver instance that opened this connection; the metadata object reports its class name
     * and loads its properties file from beside that class.
     */
    public final Driver driver;

    /**
     * Names the driver's properties file, tag.properties in lower case.
     */
    public final String driverTag;

    /**
     * Inner connection that does the work; the constructor points its baseConnection field back at
     * this wrapper, and most calls here delegate to it.
     */
    public final CloudBaseConnection implConnection;

    /**
     * The URL exactly as given, kept so the metadata object's getURL can return it.
     */
    final String url;
    /**
     * Starts true, as JDBC expects of a new connection; setAutoCommit compares against the old
     * value to detect the switch to manual mode.
     */
    private boolean autoCommit = true;
    /**
     * Set once by close and never cleared, so a closed connection cannot be reopened; checkOpen,
     * isClosed and isValid read it.
     */
    private boolean closed;

    /**
     * Opens the connection: registers the properties, fills them from the URL and info, applies them
     * (which logs in) and calls onOpen.
     */
    public BaseConnection(Driver driver, String driverTag, CloudBaseConnection implConnection, String url,
            Properties info) throws SQLException
    {
        this.driver = driver;
        this.driverTag = driverTag;
        this.implConnection = implConnection;
        this.url = url;
        // The back-link is set first, so it is already in place while the property steps and
        // onOpen below run.
        implConnection.baseConnection = this;
        ConnectionPropertyList props = implConnection.connectionProperties;
        // Registration comes before fill and fill before apply, so apply sees the values taken
        // from the URL and info; an SQLException from any step aborts construction.
        implConnection.addConnectionProperties(props);
        props.fill(url, info);
        implConnection.applyConnectionProperties();
        implConnection.onOpen();
    }

    public ExceptionFactory getExceptions()
    {
        return implConnection.exceptions;
    }

    /**
     * Package-private lookup of one property by name, for example "user" for the metadata object's
     * getUserName.
     */
    String getProperty(String name)
    {
        return implConnection.connectionProperties.getProperty(name);
    }

    /**
     * Shared with BaseDatabaseMetaData; SQLState 0A000 is the standard class for a feature that is
     * not supported.
     */
    static SQLFeatureNotSupportedException unsupported()
    {
        return new SQLFeatureNotSupportedException("[DDCloud]This operation is not supported.", "0A000");
    }

    /**
     * SQLState 08003 is the standard code for a connection that does not exist; only object
     * creation, setAutoCommit, commit and rollback call this check.
     */
    private void checkOpen() throws SQLException
    {
        if (closed)
        {
            throw new SQLException("[DDCloud]The connection is closed.", "08003");
        }
    }

    @Override
    public Statement createStatement() throws SQLException
    {
        // Defaults to forward-only and read-only, and goes through the two-argument form so the
        // open check runs there.
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public Statement createStatement(int type, int concurrency) throws SQLException
    {
        checkOpen();
        // The inner connection builds the handler for the requested type and concurrency; the type
        // is also handed to the statement itself.
        return new BaseStatement(this, implConnection.createStatementHandler(type, concurrency), type);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int type, int concurrency) throws SQLException
    {
        checkOpen();
        // The SQL is only handed to the new statement object; nothing in this method sends it to
        // the service.
        return new BasePreparedStatement(this, implConnection.createStatementHandler(type, concurrency), type, sql);
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        checkOpen();
        // Only the switch from true to false begins a transaction. Setting false twice begins one
        // transaction, not two, and going back to true just updates the flag without calling the
        // inner connection.
        if (!autoCommit && this.autoCommit)
        {
            implConnection.beginTransaction();
        }
        this.autoCommit = autoCommit;
    }

    @Override
    public boolean getAutoCommit() throws SQLException
    {
        return autoCommit;
    }

    @Override
    public void commit() throws SQLException
    {
        checkOpen();
        // commit and rollback both end the transaction through the same endTransaction call;
        // neither changes the autoCommit flag.
        implConnection.endTransaction();
    }

    @Override
    public void rollback() throws SQLException
    {
        checkOpen();
        implConnection.endTransaction();
    }

    /**
     * Logs out of the service; the connection is closed even when that fails.
     */
    @Override
    public void close() throws SQLException
    {
        // A second close returns at once, so logout and onClose run at most once.
        if (closed)
        {
            return;
        }
        // The flag is set before logout, so a failing logout still leaves the wrapper closed;
        // onClose runs in finally, and the logout exception then propagates.
        closed = true;
        try
        {
            implConnection.logout();
        }
        finally
        {
            implConnection.onClose();
        }
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException
    {
        checkOpen();
        return new BaseDatabaseMetaData(this);
    }

    @Override
    public boolean isReadOnly() throws SQLException
    {
        // This, getAutoCommit, getWarnings and isClosed skip checkOpen, so none of them throws the
        // closed error from here.
        return implConnection.isReadOnlyMode();
    }

    @Override
    public String getCatalog() throws SQLException
    {
        return null;
    }

    @Override
    public int getTransactionIsolation() throws SQLException
    {
        // Always TRANSACTION_NONE, whatever the autoCommit state; setTransactionIsolation below
        // throws.
        return TRANSACTION_NONE;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        // Reading and clearing both go to the inner connection's warnings holder, so this wrapper
        // keeps no warnings of its own.
        return implConnection.warnings.get();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        implConnection.warnings.clear();
    }

    @Override
    public boolean isValid(int timeout) throws SQLException
    {
        // The timeout is ignored and no round trip is made; the answer is just the closed flag.
        return !closed;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return unwrap(this, iface);
    }

    /**
     * Shared with BaseDatabaseMetaData: it returns the wrapper itself when it implements iface,
     * and otherwise throws the not-supported exception rather than looking deeper.
     */
    static <T> T unwrap(Object wrapper, Class<T> iface) throws SQLException
    {
        if (iface.isInstance(wrapper))
        {
            return iface.cast(wrapper);
        }
        throw unsupported();
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

    // Methods no job of the driver reaches.
    public CallableStatement prepareCall(String p1) throws SQLException { throw unsupported(); }
    public String nativeSQL(String p1) throws SQLException { throw unsupported(); }
    public void setReadOnly(boolean p1) throws SQLException { throw unsupported(); }
    public void setCatalog(String p1) throws SQLException { throw unsupported(); }
    public void setTransactionIsolation(int p1) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String p1, int p2, int p3) throws SQLException { throw unsupported(); }
    public Map<String, Class<?>> getTypeMap() throws SQLException { throw unsupported(); }
    public void setTypeMap(Map<String, Class<?>> p1) throws SQLException { throw unsupported(); }
    public void setHoldability(int p1) throws SQLException { throw unsupported(); }
    public int getHoldability() throws SQLException { throw unsupported(); }
    public Savepoint setSavepoint() throws SQLException { throw unsupported(); }
    public Savepoint setSavepoint(String p1) throws SQLException { throw unsupported(); }
    public void rollback(Savepoint p1) throws SQLException { throw unsupported(); }
    public void releaseSavepoint(Savepoint p1) throws SQLException { throw unsupported(); }
    public Statement createStatement(int p1, int p2, int p3) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String p1, int p2, int p3, int p4) throws SQLException { throw unsupported(); }
    public CallableStatement prepareCall(String p1, int p2, int p3, int p4) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String p1, int p2) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String p1, int[] p2) throws SQLException { throw unsupported(); }
    public PreparedStatement prepareStatement(String p1, String[] p2) throws SQLException { throw unsupported(); }
    public Clob createClob() throws SQLException { throw unsupported(); }
    public Blob createBlob() throws SQLException { throw unsupported(); }
    public NClob createNClob() throws SQLException { throw unsupported(); }
    public SQLXML createSQLXML() throws SQLException { throw unsupported(); }
    /**
     * These two declare only SQLClientInfoException, so they throw that instead of the
     * not-supported exception.
     */
    public void setClientInfo(String p1, String p2) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public void setClientInfo(Properties p1) throws SQLClientInfoException { throw new SQLClientInfoException(); }
    public String getClientInfo(String p1) throws SQLException { throw unsupported(); }
    public Properties getClientInfo() throws SQLException { throw unsupported(); }
    public Array createArrayOf(String p1, Object[] p2) throws SQLException { throw unsupported(); }
    public Struct createStruct(String p1, Object[] p2) throws SQLException { throw unsupported(); }
    public void setSchema(String p1) throws SQLException { throw unsupported(); }
    public String getSchema() throws SQLException { throw unsupported(); }
    public void abort(Executor p1) throws SQLException { throw unsupported(); }
    public void setNetworkTimeout(Executor p1, int p2) throws SQLException { throw unsupported(); }
    public int getNetworkTimeout() throws SQLException { throw unsupported(); }
}
