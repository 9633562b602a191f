/*
 * Checks that connection options change what the driver sends and how it behaves. The options
 * covered are TLS over HTTPS, transaction modes, timeouts and retries, login options, connector
 * headers, an HTTP proxy, stream thresholds for wide columns, and logging configured from a file
 * in the working folder. Most tests start their own CloudSqlStandIn server with the needed flags
 * and stop it in finally; the rest use the shared standIn and inspect its request log. The helpers
 * build a connection from a server and an option string, count log lines that contain a text, and
 * return the SQLException from a statement that must fail.
 */
package com.ellefen.jdbc.ddcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.stub.CloudSqlStandIn;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.Test;

public class OptionsTest extends StandInTestBase {

    /**
     * Options are appended to the base URL exactly as written, so each option string must begin
     * with a semicolon.
     */
    private static Connection connect(CloudSqlStandIn server, String database, String options) throws SQLException {
        return DriverManager.getConnection(url(server, database) + options, "demo", "secret");
    }

    /**
     * Taking a count before and after an action measures how many matching requests that action
     * made.
     */
    private static long logged(CloudSqlStandIn server, String text) {
        return server.log().stream().filter(line -> line.contains(text)).count();
    }

    /**
     * The return null after fail is never reached; it is only there because fail throws.
     */
    private static SQLException failing(Connection connection, String sql) {
        try (Statement st = connection.createStatement()) {
            st.executeUpdate(sql);
            fail("executed " + sql);
            return null;
        } catch (SQLException ex) {
            return ex;
        }
    }

    @Test
    public void sslEncryptionConnectsOverHttps() throws Exception {
        // The empty temp file is deleted so that keytool creates the keystore itself at that path
        // instead of reading an empty file as one.
        File keystore = File.createTempFile("standin", ".p12");
        keystore.delete();
        // keytool from the running JDK makes a self-signed RSA key pair for localhost, and the SAN
        // entry lets HTTPS hostname checking accept localhost.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "standin",
                "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2")
                .redirectErrorStream(true).start();
        assertEquals(0, keytool.waitFor());
        // The old trust store setting is saved, and the property is pointed at the new keystore so
        // the client trusts the self-signed certificate; finally restores or clears it.
        String trustStore = System.getProperty("javax.net.ssl.trustStore");
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        CloudSqlStandIn secure = CloudSqlStandIn.start("--port", "0", "--user", "demo:secret", "--tls",
                keystore.getPath() + ":changeit");
        // Unlike url(), this URL leaves out EncryptionMethod, so the driver's default setting is
        // what has to connect to the TLS server.
        String url = "jdbc:ellefen:ddcloud://localhost:" + secure.getPort() + ";databaseName=tls";
        try (Connection c = DriverManager.getConnection(url, "demo", "secret");
                ResultSet rs = c.createStatement().executeQuery("SELECT 42")) {
            rs.next();
            assertEquals(42, rs.getInt(1));
        } finally {
            secure.stop();
            if (trustStore == null) {
                System.clearProperty("javax.net.ssl.trustStore");
            } else {
                System.setProperty("javax.net.ssl.trustStore", trustStore);
            }
            keystore.delete();
        }
        try {
            // Swapping noEncryption for SSL against the plain HTTP standIn must fail; wstimeout
            // keeps the wait short, and the test requires only a non-null SQLState.
            DriverManager.getConnection(url(standIn, "tls").replace("noEncryption", "SSL") + ";wstimeout=2000", "demo", "secret");
            fail("HTTPS to an HTTP port");
        } catch (SQLException ex) {
            assertNotNull(ex.getSQLState());
        }
    }

    @Test
    public void transactionModes() throws Exception {
        // Without transactionmode, setAutoCommit(false) is refused with 18004 and HYC00, while
        // commit and rollback in auto-commit still succeed.
        try (Connection c = connect(standIn, "tx", "")) {
            SQLException ex = null;
            try {
                c.setAutoCommit(false);
            } catch (SQLException e) {
                ex = e;
            }
            assertEquals(18004, ex.getErrorCode());
            assertEquals("HYC00", ex.getSQLState());
            c.commit();
            c.rollback();
        }
        // With transactionmode=Ignore, turning off auto-commit is accepted, but commit then fails
        // with 18005 and SQLState 25000.
        try (Connection c = connect(standIn, "tx", ";transactionmode=Ignore")) {
            c.setAutoCommit(false);
            try {
                c.commit();
                fail("committed");
            } catch (SQLException e) {
                assertEquals(18005, e.getErrorCode());
                assertEquals("25000", e.getSQLState());
            }
        }
    }

    @Test
    public void lateAnswersAreRetriedThenTimeOut() throws Exception {
        // Every answer from this server is delayed by 1500 ms.
        CloudSqlStandIn slow = CloudSqlStandIn.start("--port", "0", "--user", "demo:secret", "--delay", "1500");
        try (Connection c = connect(slow, "slow", ";wstimeout=3000;wsretrycount=2")) {
            slow.log().clear();
            // wsTimeout is lowered below the server's 1500 ms delay on the open connection and a
            // new login follows, so the next call cannot be answered in time.
            impl(c).wsTimeout = 400;
            impl(c).login(true);
            long posts = logged(slow, "/execute");
            try {
                c.getMetaData().getTables(null, null, "%", null);
                fail("answered in time");
            } catch (SQLException ex) {
                assertEquals("HYT00", ex.getSQLState());
            }
            // With wsretrycount=2 the call is posted three times, once plus two retries, before
            // HYT00 is raised.
            assertEquals(posts + 3, logged(slow, "/execute"));
            // wsTimeout goes back to the URL's 3000 ms, above the delay, and another login follows
            // before the connection is closed.
            impl(c).wsTimeout = 3000;
            impl(c).login(true);
        } finally {
            slow.stop();
        }
        // This socket is never read or answered, so the login must time out after 300 ms with
        // HYT00.
        try (ServerSocket silent = new ServerSocket(0)) {
            String url = "jdbc:ellefen:ddcloud://localhost:" + silent.getLocalPort()
                    + ";databaseName=x;EncryptionMethod=noEncryption;wstimeout=300";
            try {
                DriverManager.getConnection(url, "demo", "secret");
                fail("logged in");
            } catch (SQLException ex) {
                assertEquals("HYT00", ex.getSQLState());
            }
        }
    }

    @Test
    public void loginOptionsReachTheService() throws Exception {
        // The timezone option appears in the login line and also decides how TIME and DATE values
        // are converted below.
        try (Connection c = connect(standIn, "options", ";clientTimezone=GMT+05:00;authenticationMethod=internalProgressID"
                + ";requestD2Cinfo=true;extendedProperties=(a=1,b=2);datasourceUserId=dsu;datasourcePassword=dsp")) {
            // Takes the last login line for this database, so lines from earlier connects to it do
            // not match.
            String login = standIn.log().stream().filter(line -> line.contains("dataSource=options")).reduce((a, b) -> b).get();
            // extendedProperties is sent without its parentheses, and datasourceUserId and
            // datasourcePassword are sent as dataStoreUserId and dataStorePassword.
            assertTrue(login, login.contains("timezone=GMT+05:00") && login.contains("flags=11")
                    && login.contains("extendedProperties=a=1,b=2 ") && login.contains("dataStoreUserId=dsu")
                    && login.contains("dataStorePassword=dsp"));
            // With these options getServerBatchCounts returns two entries; the plain connect below
            // gets null.
            assertEquals(2, impl(c).getServerBatchCounts().length);
            try (Statement st = c.createStatement()) {
                st.executeUpdate("CREATE TABLE Z(TM TIME, DT DATE)");
                st.executeUpdate("INSERT INTO Z(DT) VALUES(DATE '2024-03-15')");
            }
            try (PreparedStatement ps = c.prepareStatement("UPDATE Z SET TM = ?")) {
                // 10 * 3600 * 1000 ms is 10:00 UTC, and read back as text it shows 15:00:00, the
                // same instant at +05:00.
                ps.setTime(1, new Time(10 * 3600 * 1000L));
                ps.executeUpdate();
            }
            try (ResultSet rs = c.createStatement().executeQuery("SELECT CAST(TM AS VARCHAR), DT FROM Z")) {
                rs.next();
                assertEquals("15:00:00", rs.getString(1));
                // The stored DATE comes back as midnight at +05:00, which is five hours before
                // midnight UTC of that day, in epoch millis.
                assertEquals(OffsetDateTime.of(2024, 3, 15, 0, 0, 0, 0, ZoneOffset.ofHours(5)).toInstant().toEpochMilli(),
                        rs.getDate(2).getTime());
            }
        }
        try (Connection c = connect(standIn, "options", "")) {
            assertNull(impl(c).getServerBatchCounts());
        }
    }

    @Test
    public void connectorHeadersGoWithEveryRequest() throws Exception {
        // connectorID and OPowner are sent joined as the Hostid header abcx1, and
        // OnPremiseTraceOptions=1 adds an MsgTS timestamp with milliseconds.
        try (Connection c = connect(standIn, "onprem", ";connectorID=abc;OPowner=x1;OnPremiseTraceOptions=1")) {
            c.getMetaData().getTables(null, null, "%", null).close();
        }
        List<String> lines = standIn.log();
        String execute = lines.stream().filter(line -> line.contains("Hostid=abcx1")).reduce((a, b) -> b).get();
        assertTrue(execute, execute.matches(".*MsgTS=\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}.*"));
        // The logout sent at close carries the same Hostid header.
        assertTrue(lines.stream().anyMatch(line -> line.contains("/logout") && line.contains("Hostid=abcx1")));
        // Without OPowner the user name demo takes its place, and without the trace option no
        // MsgTS is sent.
        try (Connection c = connect(standIn, "onprem", ";connectorID=abc")) {
            assertTrue(standIn.log().stream().anyMatch(line -> line.contains("Hostid=abcdemo") && !line.contains("MsgTS")));
        }
    }

    @Test
    public void requestsGoThroughTheProxy() throws Exception {
        // proxied counts the requests that reach the proxy, and refuse, while set, makes the next
        // /continue request fail once.
        AtomicInteger proxied = new AtomicInteger();
        AtomicBoolean refuse = new AtomicBoolean();
        HttpClient forward = HttpClient.newHttpClient();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", exchange -> {
            proxied.incrementAndGet();
            if (exchange.getRequestURI().getPath().endsWith("/continue") && refuse.getAndSet(false)) {
                exchange.sendResponseHeaders(502, 11); // a body and no Content-Type
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write("Bad gateway".getBytes());
                }
                return;
            }
            try {
                // Forwards the request to the URI the client sent, copying the method, body and
                // Authorization header, then returns the reply with an octet-stream content type.
                HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(exchange.getRequestURI().toString()))
                        .method(exchange.getRequestMethod(),
                                HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes()));
                String auth = exchange.getRequestHeaders().getFirst("Authorization");
                if (auth != null) {
                    request.header("Authorization", auth);
                }
                HttpResponse<byte[]> response = forward.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
                exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
                exchange.sendResponseHeaders(response.statusCode(), response.body().length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(response.body());
                }
            } catch (InterruptedException ex) {
                // send throws InterruptedException, which the handler lambda cannot declare.
                throw new RuntimeException(ex);
            }
        });
        proxy.start();
        try (Connection c = connect(standIn, "proxied", ";proxyhost=127.0.0.1;proxyport=" + proxy.getAddress().getPort()
                + ";proxyuser=pu;proxypassword=pp")) {
            int before = proxied.get();
            c.getMetaData().getTables(null, null, "%", null).close();
            // The login had already passed through the proxy at least twice, and one metadata call
            // must add exactly one request.
            assertTrue(before >= 2);
            assertEquals(before + 1, proxied.get());
            refuse.set(true);
            try (Statement st = c.createStatement()) {
                // A fetch size of 50 over 1000 rows needs follow-up /continue requests; the first
                // is refused with 502, which must surface as 08S01.
                st.setFetchSize(50);
                ResultSet rs = st.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 1000)");
                while (rs.next()) {
                }
                fail("the refused part was read");
            } catch (SQLException ex) {
                assertEquals("08S01", ex.getSQLState());
            }
            // The same connection must stay usable after the refused request.
            try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery("SELECT 41 + 1")) {
                assertTrue(rs.next());
                assertEquals(42, rs.getInt(1));
            }
        } finally {
            proxy.stop(0);
        }
    }

    @Test
    public void widerColumnsThanTheThresholdsAreReadAsStreams() throws Exception {
        // The server and the URL both use 10 as the inline limit, so these 100-wide columns travel
        // as streams.
        CloudSqlStandIn narrow = CloudSqlStandIn.start("--port", "0", "--user", "demo:secret", "--char-inline", "10",
                "--binary-inline", "10");
        try (Connection c = connect(narrow, "narrow", ";varcharToLongThreshold=10;varbinaryToLongThreshold=10");
                Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE W(V VARCHAR(100), B VARBINARY(100))");
            // The value is 60 characters and the binary holds 17 bytes, from 0x00 to 0x10, so both
            // exceed 10.
            st.executeUpdate("INSERT INTO W VALUES(REPEAT('w', 60), X'000102030405060708090A0B0C0D0E0F10')");
            // The count before the query is the baseline; reading the streams must add more lines
            // with a stream_id.
            long streams = logged(narrow, "stream_id=1");
            try (ResultSet rs = st.executeQuery("SELECT V, B FROM W")) {
                rs.next();
                assertEquals(60, rs.getString(1).length());
                assertEquals(17, rs.getBytes(2).length);
                // The byte at index 16 is 0x10, the last one written, so the whole stream was
                // read.
                assertEquals(16, rs.getBytes(2)[16]);
            }
            assertTrue(logged(narrow, "stream_id=") > streams);
        } finally {
            narrow.stop();
        }
    }

    @Test
    public void loggingFollowsTheWorkingFolderConfiguration() throws Exception {
        // Writes a config into the working folder that sets both loggers to FINEST, then clears
        // loggingConfigured so that loadLoggingConfig reads the file again.
        File config = new File(DDCloudImplConnection.LOGGING_CONFIG_FILE);
        Files.writeString(config.toPath(), "datadirect.jdbc.ddcloud.level=FINEST\ndatadirect.jdbc.spy.level=FINEST\n");
        DDCloudImplConnection.loggingConfigured = false;
        AtomicInteger fine = new AtomicInteger();
        AtomicInteger bytes = new AtomicInteger();
        AtomicInteger errors = new AtomicInteger();
        // Counts three kinds of records: FINE lines starting with POST, FINEST lines containing
        // request bytes, and CONFIG error lines.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                String text = String.valueOf(record.getMessage());
                if (record.getLevel() == Level.FINE && text.startsWith("POST")) {
                    fine.incrementAndGet();
                } else if (record.getLevel() == Level.FINEST && text.contains(" request: ")) {
                    bytes.incrementAndGet();
                } else if (record.getLevel() == Level.CONFIG && text.startsWith("ERROR - CODE:")) {
                    errors.incrementAndGet();
                }
            }

            public void flush() {
            }

            public void close() {
            }
        };
        DDCloudImplConnection.loadLoggingConfig();
        // The handler sits on this logger, so records logged to it or to its descendant loggers
        // reach the handler.
        Logger parent = Logger.getLogger("datadirect.jdbc.ddcloud");
        try {
            parent.addHandler(handler);
            try (Connection c = connect(standIn, "logged", "")) {
                // With spy logging at FINEST, getSpyLogName builds an option string that appends
                // the two given names to the spy logger name.
                assertEquals("(log=(generic)com.ellefen.jdbc.ddcloud.DDCloudCommonLoggingWriter:datadirect.jdbc.spy.c.s;logIS=yes)",
                        DDCloudImplConnection.getSpyLogName("c", "s"));
                // A failing DROP produces the CONFIG error record that the handler counts.
                failing(c, "DROP TABLE NOT_THERE");
            }
            assertTrue(fine.get() > 0 && bytes.get() > 0 && errors.get() > 0);
        } finally {
            parent.removeHandler(handler);
            config.delete();
            // Resetting the LogManager drops the levels set from the file, so afterwards
            // getSpyLogName returns null.
            LogManager.getLogManager().reset();
        }
        assertNull(DDCloudImplConnection.getSpyLogName("c", "s"));
    }
}
