/*
 * Checks how the driver reads results from the CloudSqlStandIn server. It covers every column type
 * and its null and extreme values, results split into parts and fetched with /continue, long
 * values streamed in parts, and closing, cancelling and timing out a running execution. It also
 * covers conversions done by the ResultSet getters, scrolling, warnings, and errors raised while
 * rows are being read. Most tests use the connection opened in createTables. Tests that need other
 * server options start their own server and stop it in finally. Request counts are taken from the
 * shared server log as differences before and after each test, because the log keeps growing
 * across tests and classes.
 */
package com.ellefen.jdbc.ddcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import com.ellefen.stub.CloudSqlStandIn;

import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Instant;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class QueryTest extends StandInTestBase {
    /**
     * Opened in createTables and closed in close. Tests that change session settings on it reset
     * them before they end.
     */
    private static Connection connection;

    @BeforeClass
    public static void createTables() throws Exception {
        startStandIn();
        connection = connect("query");
        try (Statement st = connection.createStatement()) {
            // Three rows follow: row 1 holds typical values, row 2 holds the limits of each type
            // and empty strings and binaries, and row 3 sets only ID so that every other column is
            // null.
            st.executeUpdate("CREATE TABLE ALLTYPES(ID INT PRIMARY KEY, B BOOLEAN, TI TINYINT, SI SMALLINT, I INT,"
                    + " BI BIGINT, R REAL, D DOUBLE, N NUMERIC(30,6), C CHAR(3), V VARCHAR(20), LV CLOB,"
                    + " BIN VARBINARY(8), BL BLOB, DT DATE, TM TIME, TS TIMESTAMP(6), TZ TIMESTAMP WITH TIME ZONE)");
            // 9007199254740993 is 2^53 + 1, which a double cannot hold. This value and
            // -123456789012345678.123456 check that BIGINT and NUMERIC keep every digit.
            st.executeUpdate("INSERT INTO ALLTYPES VALUES(1, TRUE, -128, -32768, -2147483648, 9007199254740993,"
                    + " 1.5, 0.1, -123456789012345678.123456, 'ab', 'Grüße 東京', 'clob text', X'00FF', X'0A0B0C',"
                    + " DATE '2024-02-29', TIME '23:59:58', TIMESTAMP '1999-12-31 23:59:59.123456',"
                    + " TIMESTAMP WITH TIME ZONE '2024-03-15 13:45:56.5+02:00')");
            st.executeUpdate("INSERT INTO ALLTYPES VALUES(2, FALSE, 127, 32767, 2147483647, -9223372036854775808,"
                    + " -3.4E38, 1.7976931348623157E308, 0.000001, 'xyz', '', '', X'', X'', DATE '0001-01-01',"
                    + " TIME '00:00:00', TIMESTAMP '2100-01-01 00:00:00', TIMESTAMP WITH TIME ZONE '1970-01-01 00:00:00Z')");
            st.executeUpdate("INSERT INTO ALLTYPES(ID) VALUES(3)");
        }
    }

    @AfterClass
    public static void close() throws SQLException {
        connection.close();
    }

    @Test
    public void readsEveryColumnTypeBackEqual() throws Exception {
        try (Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery("SELECT * FROM ALLTYPES ORDER BY ID")) {
            // Column 18 (TZ) is declared TIMESTAMP WITH TIME ZONE but is expected to be reported
            // as Types.TIMESTAMP.
            assertEquals(Types.TIMESTAMP, rs.getMetaData().getColumnType(18));
            assertEquals("V", rs.getMetaData().getColumnName(11));
            assertTrue(rs.next());
            assertTrue(rs.getBoolean("B"));
            assertEquals(-128, rs.getByte("TI"));
            assertEquals(-32768, rs.getShort("SI"));
            assertEquals(Integer.MIN_VALUE, rs.getInt("I"));
            assertEquals(9007199254740993L, rs.getLong("BI"));
            assertEquals(1.5f, rs.getFloat("R"), 0f);
            assertEquals(0.1, rs.getDouble("D"), 0d);
            assertEquals(new BigDecimal("-123456789012345678.123456"), rs.getBigDecimal("N"));
            // CHAR(3) pads the two-letter value with one trailing space.
            assertEquals("ab ", rs.getString("C"));
            assertEquals("Grüße 東京", rs.getString("V"));
            assertEquals("clob text", rs.getString("LV"));
            assertArrayEquals(new byte[] {0, (byte) 0xFF}, rs.getBytes("BIN"));
            assertArrayEquals(new byte[] {10, 11, 12}, rs.getBytes("BL"));
            assertEquals(Date.valueOf("2024-02-29"), rs.getDate("DT"));
            assertEquals(Time.valueOf("23:59:58"), rs.getTime("TM"));
            assertEquals(Timestamp.valueOf("1999-12-31 23:59:59.123456"), rs.getTimestamp("TS"));
            // The stored value carries offset +02:00, so 13:45:56.5 local time is the instant
            // 11:45:56.5 UTC. Comparing instants makes the check independent of the JVM's zone.
            assertEquals(Instant.parse("2024-03-15T11:45:56.5Z"), rs.getTimestamp("TZ").toInstant());
            assertTrue(rs.next());
            assertFalse(rs.getBoolean("B"));
            assertEquals(127, rs.getInt("TI"));
            assertEquals(Long.MIN_VALUE, rs.getLong("BI"));
            // -3.4E38 is close to the float range limit and must come back exactly; the delta is
            // 0.
            assertEquals(-3.4E38f, rs.getFloat("R"), 0f);
            assertEquals(Double.MAX_VALUE, rs.getDouble("D"), 0d);
            assertEquals(new BigDecimal("0.000001"), rs.getBigDecimal("N"));
            assertEquals("", rs.getString("V"));
            assertEquals(0, rs.getBytes("BIN").length);
            assertEquals(Date.valueOf("0001-01-01"), rs.getDate("DT"));
            // The row-2 TZ value is the epoch itself at UTC, so getTime must be 0.
            assertEquals(0L, rs.getTimestamp("TZ").getTime());
            assertTrue(rs.next());
            // Row 3 has only ID set, so columns 2 to 18 must all read as null, and wasNull must
            // report each one.
            for (int column = 2; column <= 18; column++) {
                assertNull(rs.getObject(column));
                assertTrue(rs.wasNull());
            }
            assertFalse(rs.next());
        }
    }

    /**
     * Counts the log lines that contain text. Tests read the count before and after an action and
     * compare, because the log already holds lines from earlier tests.
     */
    private static long logged(String text) {
        return standIn.log().stream().filter(line -> line.contains(text)).count();
    }

    @Test
    public void largeResultsArriveInPartsInOrder() throws Exception {
        long continues = logged("/continue");
        try (Statement st = connection.createStatement()) {
            // With a fetch size of 100, the 10000 rows arrive in 100 parts. The first part comes
            // in the execute reply and each of the other 99 parts needs one /continue request, so
            // 333 expects at least 99 new /continue lines.
            st.setFetchSize(100);
            try (ResultSet rs = st.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 10000) ORDER BY X")) {
                for (int expected = 1; expected <= 10000; expected++) {
                    assertTrue(rs.next());
                    assertEquals(expected, rs.getInt(1));
                }
                assertFalse(rs.next());
            }
        }
        assertTrue(logged("/continue") - continues >= 99);
    }

    @Test
    public void longValuesTravelAsStreamsAndArriveWhole() throws Exception {
        // REPEAT gives a CLOB of 100000 characters, which is 120000 UTF-8 bytes because é takes
        // two bytes. The BLOB is 5 * 40000 = 200000 bytes. Both are above the server's inline
        // limits, so they are sent as streams.
        try (Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery("SELECT CAST(REPEAT('abcdé', 20000) AS CLOB), B, OCTET_LENGTH(B)"
                        + " FROM (SELECT CAST(REPEAT(X'00010203FF', 40000) AS BLOB) B)")) {
            assertTrue(rs.next());
            String text = rs.getString(1);
            assertEquals(100000, text.length());
            // Checking the start and the end of the text catches a part boundary that split é or
            // dropped bytes. The length check at 343 catches characters lost in between.
            assertTrue(text.startsWith("abcdéabcdé") && text.endsWith("abcdé"));
            byte[] bytes = rs.getBytes(2);
            assertTrue(bytes.length >= 200000);
            // The byte count is compared with the server's own OCTET_LENGTH, so the whole BLOB
            // must have arrived.
            assertEquals(rs.getLong(3), bytes.length);
        }
        // A /continue line with a stream id other than 0 shows that at least one value was fetched
        // as a stream rather than as rows.
        assertTrue(standIn.log().stream().anyMatch(line -> line.contains("/continue") && !line.contains("stream_id=0")));
    }

    @Test
    public void closingBeforeTheEndClearsTheExecution() throws Exception {
        long clears = logged("/clear");
        try (Statement st = connection.createStatement()) {
            // A fetch size of 50 for 1000 rows leaves rows on the server after the first part.
            // Closing after one row must therefore send exactly one /clear, and 360 counts it.
            st.setFetchSize(50);
            ResultSet rs = st.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 1000)");
            assertTrue(rs.next());
            rs.close();
            assertEquals(clears + 1, logged("/clear"));
            // The statement has to work again after its earlier result was cleared.
            try (ResultSet again = st.executeQuery("SELECT COUNT(*) FROM SYSTEM_RANGE(1, 1000)")) {
                assertTrue(again.next());
                assertEquals(1000, again.getInt(1));
            }
        }
    }

    @Test
    public void cancelStopsAQueryBeingPolled() throws Exception {
        // With --wait 200 the server answers an execute that is still running after 200 ms with an
        // id, and the driver keeps polling that id with /continue. This lets the cancel below
        // arrive while the query is being polled.
        CloudSqlStandIn polled = CloudSqlStandIn.start("--port", "0", "--user", "demo:secret", "--wait", "200");
        try (Connection c = DriverManager.getConnection(url(polled, "cancel"), "demo", "secret");
                Statement st = c.createStatement()) {
            st.setQueryTimeout(20); // a cancel that misses ends in HYT00, not a hang
            Thread canceller = new Thread(() -> {
                try {
                    // The first /continue line shows that the query is past its first wait. The
                    // thread checks the log every 50 ms until that line appears.
                    while (polled.log().stream().noneMatch(line -> line.contains("/continue"))) {
                        Thread.sleep(50);
                    }
                    st.cancel();
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            });
            canceller.start();
            try {
                // A cross join of 200000000 by 50 rows runs long enough to still be running when
                // the cancel arrives.
                st.executeQuery("SELECT SUM(A.X * B.X) FROM SYSTEM_RANGE(1, 200000000) A, SYSTEM_RANGE(1, 50) B");
                fail("not cancelled");
            } catch (SQLException ex) {
                // 57014 is the SQLSTATE for a cancelled statement. A timeout would give HYT00
                // instead.
                assertEquals("57014", ex.getSQLState());
            }
            // Joining first makes sure st.cancel has returned before the log is checked for the
            // /cancel request.
            canceller.join();
            assertTrue(polled.log().stream().anyMatch(line -> line.contains("/cancel?stmt_id=")));
            // After the cancel, the same statement must run a new query normally.
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM SYSTEM_RANGE(1, 10)")) {
                assertTrue(rs.next());
                assertEquals(10, rs.getInt(1));
            }
        } finally {
            polled.stop();
        }
    }

    private interface Getter {
        Object get() throws SQLException;
    }

    /**
     * Passes only when getter throws an SQLException with exactly this SQLSTATE. A value returned
     * without an error fails the test.
     */
    private static void assertFails(String state, Getter getter) {
        try {
            getter.get();
            fail("converted");
        } catch (SQLException ex) {
            assertEquals(state, ex.getSQLState());
        }
    }

    @Test
    public void gettersByLabelWithScaleAndTheHoldersOwnConversions() throws Exception {
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("CREATE TABLE G(ID INT, NAME VARCHAR(10), AMT DECIMAL(10,4), B VARBINARY(4), T TIME,"
                    + " D DATE, TS TIMESTAMP, L CLOB)");
            st.executeUpdate("INSERT INTO G VALUES(1, 'Lamp', 12.3456, X'0102', TIME '10:20:30', DATE '2022-03-04',"
                    + " TIMESTAMP '2022-03-04 05:06:07', '  77 ')");
            try (ResultSet rs = st.executeQuery("SELECT * FROM G")) {
                assertTrue(rs.next());
                // Date, time and timestamp values read with this calendar are taken as UTC, so the
                // expected epoch milliseconds do not depend on the JVM's zone.
                Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                // X'0102' read as a binary stream; the byte at index 1 is 2.
                assertEquals(2, rs.getBinaryStream("B").readAllBytes()[1]);
                Reader name = rs.getCharacterStream("NAME");
                assertEquals('L', name.read());
                // A DATE read with the UTC calendar must be midnight UTC of the stored day.
                assertEquals(Instant.parse("2022-03-04T00:00:00Z").toEpochMilli(), rs.getDate("D", utc).getTime());
                // 10:20:30 is 10 * 3600 + 20 * 60 + 30 = 37230 seconds, so 37230000 ms after
                // midnight of the epoch day in UTC.
                assertEquals(37230000L, rs.getTime("T", utc).getTime());
                assertEquals(Instant.parse("2022-03-04T05:06:07Z"), rs.getTimestamp("TS", utc).toInstant());
                // Asking for scale 2 rounds 12.3456 to 12.35.
                assertEquals(new BigDecimal("12.35"), rs.getBigDecimal("AMT", 2));
                // The CLOB '  77 ' is read as the number 77; the spaces around it are ignored.
                assertEquals(77L, rs.getLong("L"));
                // 'Lamp' is neither a number (22018) nor a date (22007). Each of these conversions
                // must fail with the matching SQLSTATE.
                assertFails("22018", () -> rs.getInt("NAME"));
                assertFails("22018", () -> rs.getBigDecimal("NAME"));
                assertFails("22007", () -> rs.getDate("NAME"));
            }
        }
    }

    @Test
    public void emptyResultsMetadataWarningsAndLateStatementClose() throws Exception {
        try (Statement st = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = st.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 0)")) {
            // An empty scrollable result has no last row, so isLast is false.
            assertFalse(rs.isLast());
        }
        // A second connection to the same database. Closing it below does not touch the shared
        // connection.
        Connection c = connect("query");
        try (ResultSet tables = c.getMetaData().getTables(null, null, "%", null)) {
            // The warnings of a metadata result are expected to be the same as the connection's
            // warnings.
            assertEquals(c.getWarnings(), tables.getWarnings());
        }
        Statement st = c.createStatement();
        // The connection is closed before its statement. Closing the statement afterwards must not
        // throw, and the statement must then report itself closed.
        c.close();
        st.close();
        assertTrue(st.isClosed());
    }

    @Test
    public void scrollInsensitiveResultsMoveBothWays() throws Exception {
        // Rows X = 1 to 5, each with a CLOB of X copies of 'x', so the CLOB shows which row the
        // cursor is on after each move.
        try (Statement st = connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                ResultSet rs = st.executeQuery("SELECT X, CAST(REPEAT('x', X) AS CLOB) FROM SYSTEM_RANGE(1, 5)")) {
            assertEquals(ResultSet.TYPE_SCROLL_INSENSITIVE, rs.getType());
            assertTrue(rs.last());
            assertEquals(5, rs.getInt(1));
            // previous from row 5 lands on row 4, whose CLOB is "xxxx".
            assertTrue(rs.previous());
            assertEquals("xxxx", rs.getString(2));
            assertTrue(rs.absolute(2));
            assertEquals(2, rs.getInt(1));
            assertTrue(rs.first());
            assertEquals(1, rs.getRow());
            // From afterLast, next must return false. beforeFirst followed by next must then land
            // on row 1, whose CLOB is "x".
            rs.afterLast();
            assertFalse(rs.next());
            assertTrue(rs.isAfterLast());
            rs.beforeFirst();
            assertTrue(rs.next());
            assertEquals("x", rs.getString(2));
        }
    }

    @Test
    public void badStatementsFailWithTheServiceError() throws Exception {
        try (Statement st = connection.createStatement()) {
            try {
                // The misspelled keyword must fail with a syntax-class SQLSTATE that starts with
                // 42.
                st.executeQuery("SELEC 1");
                fail("executed");
            } catch (SQLException ex) {
                assertTrue(ex.getSQLState(), ex.getSQLState().startsWith("42"));
                // The message has to carry "[H2]" and the failing SQL text. The server sends "H2"
                // among the names in its login reply.
                assertTrue(ex.getMessage(), ex.getMessage().contains("[H2]") && ex.getMessage().contains("SELEC 1"));
            }
            // The statement still works after the error. Rows 1 and 2 match ID < 3, so the count
            // is 2.
            assertEquals(2, st.executeUpdate("UPDATE ALLTYPES SET V = V WHERE ID < 3"));
        }
    }

    @Test
    public void errorsAndWarningsDuringTheRowsReachTheApplication() throws Exception {
        try (Statement st = connection.createStatement()) {
            // With lazy execution H2 computes each row only when it is fetched. The division by
            // zero therefore happens while rows are being read, after earlier rows were already
            // sent.
            st.execute("SET LAZY_QUERY_EXECUTION TRUE");
            ResultSet rs = st.executeQuery("SELECT 10 / (X - 3) FROM SYSTEM_RANGE(1, 5)");
            assertTrue(rs.next());
            // X = 1 gives 10 / (1 - 3) = -5, X = 2 gives -10, and X = 3 divides by zero, which
            // fails with 22012 on the third next.
            assertEquals(-5, rs.getInt(1));
            assertTrue(rs.next());
            try {
                rs.next();
                fail("divided by zero");
            } catch (SQLException ex) {
                assertEquals("22012", ex.getSQLState());
            }
            // After the error the result is over, so next returns false instead of throwing again.
            assertFalse(rs.next());
            // The setting is reset because it would otherwise carry over to later tests on the
            // shared connection.
            st.execute("SET LAZY_QUERY_EXECUTION FALSE");
        }
        try (Statement st = connection.createStatement()) {
            connection.clearWarnings();
            // Only 3 of the 10 rows may arrive. Because a limit is set, the server also sends
            // warning 01000, which names the limit.
            st.setMaxRows(3);
            try (ResultSet rs = st.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 10)")) {
                int rows = 0;
                while (rs.next()) {
                    rows++;
                }
                assertEquals(3, rows);
            }
            assertEquals("01000", st.getWarnings().getSQLState());
            assertTrue(st.getWarnings().getMessage(), st.getWarnings().getMessage().contains("Rows are limited to 3"));
            // The row-limit warning must be found on the connection as well as on the statement.
            assertEquals(st.getWarnings(), connection.getWarnings());
        }
    }

    @Test
    public void queriesRunningPastTheirTimeoutAreCleared() throws Exception {
        // A separate server that answers after 200 ms while the statement runs, so the driver is
        // polling when the 1-second timeout expires.
        CloudSqlStandIn polled = CloudSqlStandIn.start("--port", "0", "--user", "demo:secret", "--wait", "200");
        try (Connection c = DriverManager.getConnection(url(polled, "timeout"), "demo", "secret");
                Statement st = c.createStatement()) {
            // The 1-second timeout is far shorter than the cross join of 1000000000 by 100 rows
            // needs.
            st.setQueryTimeout(1);
            long clears = polled.log().stream().filter(line -> line.contains("/clear")).count();
            try {
                st.executeQuery("SELECT COUNT(*) FROM SYSTEM_RANGE(1, 1000000000) A, SYSTEM_RANGE(1, 100) B");
                fail("no timeout");
            } catch (SQLException ex) {
                // A timeout is reported with vendor code 6085 and SQLSTATE HYT00.
                assertEquals(6085, ex.getErrorCode());
                assertEquals("HYT00", ex.getSQLState());
            }
            // Exactly one /clear must follow the timeout, which shows the driver cleared the
            // running execution on the server.
            assertEquals(clears + 1, polled.log().stream().filter(line -> line.contains("/clear")).count());
            // A timeout of 0 means no limit. The statement must run normally again.
            st.setQueryTimeout(0);
            try (ResultSet rs = st.executeQuery("SELECT 1")) {
                assertTrue(rs.next());
            }
        } finally {
            polled.stop();
        }
    }
}
