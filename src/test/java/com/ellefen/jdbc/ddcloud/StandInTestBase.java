/*
 * Gives the test classes one CloudSqlStandIn server per JVM, kept in a static field so that later
 * classes reuse it. It also has helpers that build a driver URL for any server, log in as demo,
 * and unwrap a Connection down to its DDCloudImplConnection.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.stub.CloudSqlStandIn;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.BeforeClass;

/**
 * Starts the service's stand-in once, in process, on a free loopback port, with user demo.
 */
public abstract class StandInTestBase {
    static CloudSqlStandIn standIn;

    @BeforeClass
    public static void startStandIn() throws Exception {
        if (standIn == null) {
            standIn = CloudSqlStandIn.start("--port", "0", "--user", "demo:secret");
        }
    }

    /**
     * Uses the server's bound port, so a server started with --port 0 is reached on the port it
     * actually received.
     */
    static String url(CloudSqlStandIn server, String database) {
        return "jdbc:ellefen:ddcloud://localhost:" + server.getPort() + ";databaseName=" + database
                + ";EncryptionMethod=noEncryption";
    }

    static Connection connect(String database) throws SQLException {
        return DriverManager.getConnection(url(standIn, database), "demo", "secret");
    }

    static DDCloudImplConnection impl(Connection connection) throws SQLException {
        return (DDCloudImplConnection) connection.unwrap(BaseConnection.class).implConnection;
    }
}
