/*
 * Registers a single instance with DriverManager when the class loads, turning a registration
 * failure into ExceptionInInitializerError. connect returns null for URLs without the prefix,
 * which lets DriverManager try other drivers, and otherwise wraps a new DDCloudImplConnection in a
 * BaseConnection.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.ConnectionPropertyList;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The java.sql.Driver for URLs of the form jdbc:ellefen:ddcloud://host:port;name=value;...
 */
public class DDCloudDriver implements Driver {
    static final String URL_PREFIX = "jdbc:ellefen:ddcloud://";

    static {
        try {
            DriverManager.registerDriver(new DDCloudDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    /**
     * Loads the logging configuration, then opens a connection, which logs in to the service.
     */
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // The logging configuration is loaded again on every accepted connect call, before the
        // connection object exists.
        DDCloudImplConnection.loadLoggingConfig();
        return new BaseConnection(this, "DDCloud", new DDCloudImplConnection(), url, info);
    }

    public boolean acceptsURL(String url) {
        // A case-sensitive prefix match only; a null URL is rejected.
        return url != null && url.startsWith(URL_PREFIX);
    }

    /**
     * The properties a connection registers, with the values that url and info give; no login.
     */
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        ConnectionPropertyList props = new ConnectionPropertyList();
        // A fresh connection object is used only to list its properties, which fill then matches
        // against url and info.
        new DDCloudImplConnection().addConnectionProperties(props);
        props.fill(url, info);
        return props.getPropertyInfo();
    }

    public int getMajorVersion() {
        return 1;
    }

    public int getMinorVersion() {
        return 0;
    }

    public boolean jdbcCompliant() {
        return false;
    }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
