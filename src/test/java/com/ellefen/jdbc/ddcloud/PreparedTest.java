/*
 * Checks that PreparedStatement parameters of every column type reach the database and read back
 * unchanged, against the CloudSqlStandIn server that StandInTestBase starts. createTable opens one
 * connection and one table P for the whole class, and every test writes its own ID range so that
 * test order does not matter. Long values, repeated parameter values and batches go through
 * separate requests, so the tests also count lines in the server's request log. Batch tests check
 * which SQLException subtype the driver raises and which update counts that exception still
 * carries.
 */
package com.ellefen.jdbc.ddcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.stub.CloudSqlStandIn;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class PreparedTest extends StandInTestBase {
    /**
     * Shared by every test and closed once in close. The tests use separate IDs of P (1 to 2, 10
     * to 12, 100 to 101, and 200 and up), so no insert hits another test's key.
     */
    private static Connection connection;

    @BeforeClass
    public static void createTable() throws Exception {
        // JUnit also runs the base class's own @BeforeClass. The null check in startStandIn makes
        // whichever call comes second reuse the same server.
        startStandIn();
        connection = connect("prepared");
        try (Statement st = connection.createStatement()) {
            // The 16 columns are in the same order as the parameters of the full INSERT below, so
            // parameter index n fills column n.
            st.executeUpdate("CREATE TABLE P(ID INT PRIMARY KEY, B BOOLEAN, TI TINYINT, SI SMALLINT, BI BIGINT,"
                    + " R REAL, D DOUBLE, N NUMERIC(20,4), V VARCHAR(40), BIN VARBINARY(16), LV CLOB, BL BLOB,"
                    + " DT DATE, TM TIME, TS TIMESTAMP(6), TZ TIMESTAMP WITH TIME ZONE)");
        }
    }

    @AfterClass
    public static void close() throws SQLException {
        connection.close();
    }

    /**
     * Binds id as parameter 1 and the values from parameter 2 on, with setObject choosing the type
     * from each value's class. It expects exactly one inserted row per call.
     */
    private static void row(PreparedStatement insert, int id, Object... values) throws SQLException {
        insert.setInt(1, id);
        for (int i = 0; i < values.length; i++) {
            insert.setObject(i + 2, values[i]);
        }
        assertEquals(1, insert.executeUpdate());
    }

    @Test
    public void parametersOfEveryTypeAreStoredEqual() throws Exception {
        // 100000 characters and 300000 bytes are larger than the server's default send limit of
        // 65536, so these values are expected to travel in upload requests (see the log check at
        // the end).
        char[] letters = new char[100000];
        Arrays.fill(letters, 'q');
        byte[] bytes = new byte[300000];
        for (int i = 0; i < bytes.length; i++) {
            // The product wraps modulo 256, so the bytes cycle through many values rather than
            // repeating one. For example, i = 37 gives 259, which is stored as 3.
            bytes[i] = (byte) (i * 7);
        }
        Timestamp ts = Timestamp.valueOf("2024-01-02 03:04:05.123456");
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO P VALUES(?, ?, ?, ?, ?, ?, ?, ?,"
                + " ?, ?, ?, ?, ?, ?, ?, ?)")) {
            // Read before any value is bound, so the count and the types come from describing the
            // SQL text alone. Parameter 4 is the SI column.
            ParameterMetaData meta = insert.getParameterMetaData();
            assertEquals(16, meta.getParameterCount());
            assertEquals(Types.SMALLINT, meta.getParameterType(4));
            insert.setInt(1, 1);
            insert.setBoolean(2, true);
            insert.setByte(3, (byte) -7);
            insert.setShort(4, (short) -300);
            // 9007199254740993 is 2^53 + 1, which no double can hold exactly. Equality on
            // read-back shows that the value never passed through a floating type.
            insert.setLong(5, 9007199254740993L);
            insert.setFloat(6, 1.5f);
            insert.setDouble(7, 0.1);
            insert.setBigDecimal(8, new BigDecimal("-1234567.8912"));
            insert.setString(9, "Grüße");
            insert.setBytes(10, new byte[] {1, 2, 3});
            insert.setCharacterStream(11, new StringReader(new String(letters)));
            insert.setBinaryStream(12, new ByteArrayInputStream(bytes));
            insert.setDate(13, Date.valueOf("2024-02-29"));
            insert.setTime(14, Time.valueOf("13:14:15"));
            insert.setTimestamp(15, ts);
            // 86400000 ms is one day after the epoch. The read-back compares getTime, so the check
            // does not depend on the JVM's time zone.
            insert.setTimestamp(16, new Timestamp(86400000L));
            assertEquals(1, insert.executeUpdate());
            // Row 2 binds NULL to every column but ID. It tests the null path for each type with
            // the same prepared statement.
            insert.clearParameters();
            insert.setInt(1, 2);
            for (int i = 2; i <= 16; i++) {
                insert.setNull(i, Types.NULL);
            }
            assertEquals(1, insert.executeUpdate());
        }
        try (PreparedStatement query = connection.prepareStatement("SELECT * FROM P WHERE ID = ?")) {
            // Column metadata is asked for before the query has run, so it too has to come from
            // describing the SQL.
            assertEquals("LV", query.getMetaData().getColumnName(11));
            query.setInt(1, 1);
            try (ResultSet rs = query.executeQuery()) {
                assertTrue(rs.next());
                assertTrue(rs.getBoolean(2));
                assertEquals(-7, rs.getInt(3));
                assertEquals(-300, rs.getInt(4));
                assertEquals(9007199254740993L, rs.getLong(5));
                assertEquals(1.5f, rs.getFloat(6), 0f);
                assertEquals(0.1, rs.getDouble(7), 0d);
                assertEquals(new BigDecimal("-1234567.8912"), rs.getBigDecimal(8));
                assertEquals("Grüße", rs.getString(9));
                assertArrayEquals(new byte[] {1, 2, 3}, rs.getBytes(10));
                // The long character and binary values have to arrive whole. A short or reordered
                // part fails these equality checks.
                assertEquals(new String(letters), rs.getString(11));
                assertArrayEquals(bytes, rs.getBytes(12));
                assertEquals(Date.valueOf("2024-02-29"), rs.getDate(13));
                assertEquals(Time.valueOf("13:14:15"), rs.getTime(14));
                assertEquals(ts, rs.getTimestamp(15));
                assertEquals(86400000L, rs.getTimestamp(16).getTime());
            }
            query.setInt(1, 2);
            try (ResultSet rs = query.executeQuery()) {
                assertTrue(rs.next());
                for (int i = 2; i <= 16; i++) {
                    assertNull(rs.getObject(i));
                }
                assertFalse(rs.next());
            }
        }
        // The server logs one line per request with its URI, so an "/upload" line shows that at
        // least one long parameter was sent ahead of the execute request rather than inline.
        assertTrue(standIn.log().stream().anyMatch(line -> line.contains("/upload")));
    }

    @Test
    public void unchangedValuesAcrossExecutionsKeepTheirValue() throws Exception {
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO P(ID, SI, V, TM, TS) VALUES(?, ?, ?, ?, ?)")) {
            Timestamp ts = Timestamp.valueOf("2020-05-06 07:08:09");
            row(insert, 10, (short) 5, "same", Time.valueOf("01:02:03"), ts);
            row(insert, 11, (short) 5, "same", Time.valueOf("01:02:03"), ts);
            row(insert, 12, (short) 6, "other", Time.valueOf("01:02:03"), ts);
        }
        try (Statement st = connection.createStatement();
                ResultSet rs = st.executeQuery("SELECT ID, SI, V, TM, TS FROM P WHERE ID >= 10 AND ID < 20 ORDER BY ID")) {
            for (int id = 10; id <= 12; id++) {
                assertTrue(rs.next());
                assertEquals(id == 12 ? 6 : 5, rs.getInt(2));
                assertEquals(id == 12 ? "other" : "same", rs.getString(3));
                assertEquals(Time.valueOf("01:02:03"), rs.getTime(4));
                assertEquals(Timestamp.valueOf("2020-05-06 07:08:09"), rs.getTimestamp(5));
            }
        }
    }

    @Test
    public void largeBatchesGoUpInChunks() throws Exception {
        // A separate server whose login reply announces a send limit of 2000. That limit only
        // applies to connections to this server, so the shared one is unaffected. The finally
        // block stops it even when an assertion fails.
        CloudSqlStandIn small = CloudSqlStandIn.start("--port", "0", "--user", "demo:secret", "--send-limit", "2000");
        try (Connection c = DriverManager.getConnection(url(small, "batch"), "demo", "secret");
                Statement st = c.createStatement()) {
            st.executeUpdate("CREATE TABLE B(ID INT PRIMARY KEY, V VARCHAR(20))");
            try (PreparedStatement insert = c.prepareStatement("INSERT INTO B VALUES(?, ?)")) {
                for (int i = 0; i < 5000; i++) {
                    insert.setInt(1, i);
                    // i % 3 == 0 holds for 0, 3, ..., 4998, which is 1667 of the 5000 rows.
                    insert.setString(2, i % 3 == 0 ? "fizz" : "n" + i);
                    insert.addBatch();
                }
                int[] counts = insert.executeBatch();
                assertEquals(5000, counts.length);
            }
            try (ResultSet rs = st.executeQuery("SELECT COUNT(*), SUM(ID), COUNT(CASE WHEN V = 'fizz' THEN 1 END) FROM B")) {
                assertTrue(rs.next());
                assertEquals(5000, rs.getInt(1));
                // The sum of 0 to 4999 is 4999 * 5000 / 2 = 12497500.
                assertEquals(4999L * 5000 / 2, rs.getLong(2));
                assertEquals(1667, rs.getInt(3));
            }
            // More than two upload requests means the 5000 parameter sets were split into several
            // chunks under the 2000 limit.
            assertTrue(small.log().stream().filter(line -> line.contains("/upload")).count() > 2);
        } finally {
            small.stop();
        }
    }

    @Test
    public void batchErrorsAfterCountsCarryThem() throws Exception {
        try (PreparedStatement insert = connection.prepareStatement("INSERT INTO P(ID) VALUES(?)")) {
            // The third ID repeats the first, so only the third insert fails, with unique
            // violation 23505. The counts for the first two rows must still reach the exception.
            for (int id : new int[] {100, 101, 100}) {
                insert.setInt(1, id);
                insert.addBatch();
            }
            try {
                insert.executeBatch();
                fail("no error");
            } catch (BatchUpdateException ex) {
                assertEquals("23505", ex.getSQLState());
                assertEquals(1, ex.getUpdateCounts()[0]);
                assertEquals(1, ex.getUpdateCounts()[1]);
            }
        }
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("CREATE TABLE GONE(ID INT)");
            // The statement is prepared while GONE exists and the table is dropped before
            // executeBatch. The batch then fails as a whole with 42S02, as a plain SQLException
            // and not a BatchUpdateException.
            PreparedStatement insert = connection.prepareStatement("INSERT INTO GONE VALUES(?)");
            insert.setInt(1, 1);
            insert.addBatch();
            st.executeUpdate("DROP TABLE GONE");
            try {
                insert.executeBatch();
                fail("no error");
            } catch (SQLException ex) {
                assertFalse(ex instanceof BatchUpdateException);
                assertEquals("42S02", ex.getSQLState());
            }
            // After both failures the plain Statement still runs a batch. The UPDATE matches only
            // the row that the first entry inserted, so both counts are 1.
            st.addBatch("INSERT INTO P(ID) VALUES(200)");
            st.addBatch("UPDATE P SET V = 'x' WHERE ID >= 200");
            assertArrayEquals(new int[] {1, 1}, st.executeBatch());
        }
    }
}
