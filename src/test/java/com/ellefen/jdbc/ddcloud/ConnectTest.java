/*
 * Exercises connection setup through DriverManager against a CloudSqlStandIn server. A successful
 * login reads type metadata and then logs out, and wrong credentials or bad URL properties fail
 * with specific codes. A server capped at a lower protocol yields a connection at that version,
 * and getPropertyInfo reports the registered properties with the URL's values filled in. The
 * failConnect helper turns an expected SQLException into a return value, so each case can check
 * its state, code and message.
 */
package com.ellefen.jdbc.ddcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.cloud.message.StreamMessageReader;
import com.ellefen.ddcloudutil.DefaultStorageFactory;
import com.ellefen.stub.CloudSqlStandIn;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.Test;

public class ConnectTest extends StandInTestBase {

    @Test
    public void connectsReadsTypeInfoAndLogsOut() throws Exception {
        Connection connection = connect("demo");
        assertTrue(connection.isValid(0));
        Set<String> types = new HashSet<>();
        try (ResultSet rs = connection.getMetaData().getTypeInfo()) {
            while (rs.next()) {
                types.add(rs.getString("TYPE_NAME"));
            }
        }
        assertTrue(types.toString(), types.contains("INTEGER") && types.contains("CHARACTER VARYING"));
        // On the shared server the connection records protocol version 9, compared with the capped
        // server used in logsInAgainAtTheServiceMaximumProtocol.
        assertEquals(9, impl(connection).protocolVersion);
        // The session id is read before close so that the logout request below can send it as the
        // Authorization header.
        String session = impl(connection).sessionId;
        connection.close();
        assertTrue(connection.isClosed());
        // A second logout with the closed connection's session id is expected to be refused with
        // ERR_PROXY_MISSING, which shows that close already ended the session on the service.
        HttpResponse<byte[]> reply = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://localhost:" + standIn.getPort() + "/cloudservice/CloudSql/logout"))
                .header("Authorization", session).build(), HttpResponse.BodyHandlers.ofByteArray());
        StreamMessageReader refusal = new StreamMessageReader(new DefaultStorageFactory());
        refusal.setInput(new ByteArrayInputStream(reply.body()));
        // The reply opens with the error record's type byte 5 followed by the error code as an
        // int, the same layout the error helper in HolderTest writes.
        assertEquals(5, refusal.readUnsignedByte());
        assertEquals(DDCloudImplConnection.ERR_PROXY_MISSING, refusal.readInt());
    }

    /**
     * Returns the SQLException from a connect that must fail; the return null is never reached but
     * keeps the compiler satisfied, since fail throws an AssertionError that the SQLException
     * catch does not take.
     */
    private static SQLException failConnect(String url, String password) {
        try {
            DriverManager.getConnection(url, "demo", password).close();
            fail("connected");
            return null;
        } catch (SQLException ex) {
            return ex;
        }
    }

    @Test
    public void wrongPasswordFailsWithTheServiceError() {
        SQLException ex = failConnect(url(standIn, "demo"), "wrong");
        // SQLState 28000 is the standard class for an authorization failure, and the message must
        // keep the service's bracketed prefix.
        assertEquals("28000", ex.getSQLState());
        assertTrue(ex.getMessage(), ex.getMessage().contains("[H2]Invalid user or password"));
    }

    @Test
    public void badPropertiesFailBeforeAnyRequest() {
        // This URL has no databaseName, so the connect must fail inside the driver with code 6097
        // and name that property.
        String base = "jdbc:ellefen:ddcloud://localhost:" + standIn.getPort() + ";EncryptionMethod=noEncryption";
        // The log size is sampled first so that the equality below proves no request reached the
        // server for the missing-property case.
        int requests = standIn.log().size();
        SQLException ex = failConnect(base, "secret");
        assertEquals(6097, ex.getErrorCode());
        assertTrue(ex.getMessage(), ex.getMessage().contains("databaseName"));
        assertEquals(requests, standIn.log().size());

        // An unknown EncryptionMethod value and a negative wstimeout both fail with 6103, and the
        // message names the offending property.
        ex = failConnect(url(standIn, "demo") + ";EncryptionMethod=bogus", "secret");
        assertEquals(6103, ex.getErrorCode());
        assertEquals("08001", ex.getSQLState());
        assertTrue(ex.getMessage(), ex.getMessage().contains("EncryptionMethod=bogus"));

        ex = failConnect(url(standIn, "demo") + ";wstimeout=-1", "secret");
        assertEquals(6103, ex.getErrorCode());
        assertTrue(ex.getMessage(), ex.getMessage().contains("wstimeout"));
    }

    @Test
    public void logsInAgainAtTheServiceMaximumProtocol() throws Exception {
        // A separate server started with --max-protocol 8 must produce a connection at version 8,
        // below the 9 seen on the shared server.
        CloudSqlStandIn old = CloudSqlStandIn.start("--port", "0", "--user", "demo:secret", "--max-protocol", "8");
        try (Connection connection = DriverManager.getConnection(url(old, "demo"), "demo", "secret")) {
            assertEquals(8, impl(connection).protocolVersion);
        } finally {
            old.stop();
        }
    }

    @Test
    public void propertyInfoListsTheRegisteredPropertiesWithTheGivenValues() throws Exception {
        // The URL is only handed to getPropertyInfo, which must take the databaseName and
        // wstimeout values from it.
        String url = "jdbc:ellefen:ddcloud://localhost:1;databaseName=shop;wstimeout=5000";
        Map<String, DriverPropertyInfo> byName = new HashMap<>();
        for (DriverPropertyInfo info : DriverManager.getDriver(url).getPropertyInfo(url, new Properties())) {
            byName.put(info.name, info);
        }
        // Seventeen registered properties are expected; because the map is keyed by name,
        // duplicate names would lower this count.
        assertEquals(17, byName.size());
        assertEquals("shop", byName.get("databaseName").value);
        assertEquals("Database Name", byName.get("databaseName").description);
        assertEquals("5000", byName.get("wstimeout").value);
        // transactionmode is not in the URL, so it reports TXN_MODE_NO_TRANSACTIONS along with two
        // allowed choices.
        assertEquals(DDCloudImplConnection.TXN_MODE_NO_TRANSACTIONS, byName.get("transactionmode").value);
        assertEquals(2, byName.get("transactionmode").choices.length);
        assertTrue(byName.get("user").required);
    }
}
