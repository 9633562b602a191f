/*
 * Checks DatabaseMetaData calls and request handling against a catalog built once in BeforeClass.
 * The catalog holds a SALES schema with two tables linked by a foreign key, an index, a view and
 * an alias, plus one PUBLIC table. One test walks the catalog calls and compares the returned
 * columns with that schema. Another shows the request handler returns null and sends nothing for
 * request types it does not handle. The last shows that a forgotten session is logged in again
 * with warnings, and that a connect fails with ERR_PROXY_MISSING after exactly two logins when the
 * relogin does not help.
 */
package com.ellefen.jdbc.ddcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.jdbc.ddcloudbase.RequestParams;
import com.ellefen.stub.CloudSqlStandIn;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MetadataTest extends StandInTestBase {
    /**
     * Shared across the tests, so the schema is created only once per class.
     */
    private static Connection connection;
    private static DatabaseMetaData meta;

    @BeforeClass
    public static void createSchema() throws Exception {
        startStandIn();
        connection = connect("catalog");
        meta = connection.getMetaData();
        try (Statement st = connection.createStatement()) {
            st.executeUpdate("CREATE SCHEMA SALES");
            st.executeUpdate("CREATE TABLE SALES.CUSTOMER(ID INT PRIMARY KEY, NAME VARCHAR(40) NOT NULL)");
            st.executeUpdate("CREATE TABLE SALES.ORDERS(ID INT PRIMARY KEY, CUSTOMER_ID INT REFERENCES SALES.CUSTOMER(ID),"
                    + " AMOUNT NUMERIC(10,2))");
            st.executeUpdate("CREATE INDEX ORDERS_AMOUNT ON SALES.ORDERS(AMOUNT)");
            // The view filters ORDERS and gives getTables exactly one VIEW row to find.
            st.executeUpdate("CREATE VIEW SALES.BIG_ORDERS AS SELECT * FROM SALES.ORDERS WHERE AMOUNT > 100");
            st.executeUpdate("CREATE TABLE PUBLIC.NOTE(ID INT)");
            // The alias gives getProcedures a SALES routine, while getFunctions is expected to
            // find nothing for it.
            st.executeUpdate("CREATE ALIAS SALES.MAGNITUDE FOR 'java.lang.Math.abs(int)'");
        }
    }

    @AfterClass
    public static void close() throws SQLException {
        connection.close();
    }

    /**
     * Drains and closes the result set and returns one column's values in row order; the ordered
     * list comparisons depend on the order in which the driver returns rows.
     */
    private static List<String> column(ResultSet rs, String name) throws SQLException {
        List<String> values = new ArrayList<>();
        try (ResultSet r = rs) {
            while (r.next()) {
                values.add(r.getString(name));
            }
        }
        return values;
    }

    @Test
    public void catalogCallsAnswerWhatTheDatabaseHolds() throws Exception {
        // The table type filter is applied: VIEW finds only BIG_ORDERS, and BASE TABLE finds only
        // the two tables.
        assertEquals(List.of("BIG_ORDERS"), column(meta.getTables(null, "SALES", "%", new String[] {"VIEW"}), "TABLE_NAME"));
        assertEquals(List.of("CUSTOMER", "ORDERS"), column(meta.getTables(null, "SALES", "%", new String[] {"BASE TABLE"}),
                "TABLE_NAME"));
        try (ResultSet rs = meta.getColumns(null, "SALES", "CUSTOMER", "%")) {
            assertTrue(rs.next());
            assertEquals("ID", rs.getString("COLUMN_NAME"));
            assertEquals(java.sql.Types.INTEGER, rs.getInt("DATA_TYPE"));
            assertTrue(rs.next());
            // Column 4 is COLUMN_NAME in the standard getColumns layout, so positional access is
            // checked alongside access by name.
            assertEquals("NAME", rs.getString(4));
            assertEquals(40, rs.getInt("COLUMN_SIZE"));
            assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
            assertFalse(rs.next());
        }
        assertEquals(List.of("ID"), column(meta.getPrimaryKeys(null, "SALES", "ORDERS"), "COLUMN_NAME"));
        assertEquals(List.of("CUSTOMER_ID"), column(meta.getImportedKeys(null, "SALES", "ORDERS"), "FKCOLUMN_NAME"));
        assertEquals(List.of("ORDERS"), column(meta.getExportedKeys(null, "SALES", "CUSTOMER"), "FKTABLE_NAME"));
        // The cross reference from CUSTOMER to ORDERS yields the referenced key column of
        // CUSTOMER.
        assertEquals(List.of("ID"), column(meta.getCrossReference(null, "SALES", "CUSTOMER", null, "SALES", "ORDERS"),
                "PKCOLUMN_NAME"));
        assertTrue(column(meta.getIndexInfo(null, "SALES", "ORDERS", false, false), "INDEX_NAME").contains("ORDERS_AMOUNT"));
        assertTrue(column(meta.getSchemas(), "TABLE_SCHEM").containsAll(List.of("PUBLIC", "SALES")));
        assertEquals(List.of("SALES"), column(meta.getSchemas(null, "SAL%"), "TABLE_SCHEM"));
        assertEquals(List.of("CATALOG"), column(meta.getCatalogs(), "TABLE_CAT"));
        assertTrue(column(meta.getTableTypes(), "TABLE_TYPE").containsAll(List.of("BASE TABLE", "VIEW")));
        assertTrue(column(meta.getTypeInfo(), "TYPE_NAME").contains("NUMERIC"));
        // The alias shows up as a procedure and not as a function, so the MAG% function search is
        // empty.
        assertEquals(List.of(), column(meta.getFunctions(null, "SALES", "MAG%"), "FUNCTION_NAME"));
        assertEquals(List.of("MAGNITUDE"), column(meta.getProcedures(null, "SALES", "%"), "PROCEDURE_NAME"));
        assertEquals(".", meta.getCatalogSeparator());
        assertEquals("demo", meta.getUserName());
        assertTrue(meta.getURL().startsWith("jdbc:ellefen:ddcloud://localhost:"));
        // The driver version must have three numeric parts and a final word part.
        assertTrue(meta.getDriverVersion(), meta.getDriverVersion().matches("\\d+\\.\\d+\\.\\d+\\.\\w+"));
        // isReadOnly is expected to be true even though the same connection ran DDL in
        // BeforeClass.
        assertTrue(meta.isReadOnly());
    }

    @Test
    public void unlistedRequestTypesSendNothing() throws Exception {
        // The metadata source is a CloudRequestHandler, whose executeRequest can be called
        // directly with a request type number.
        CloudRequestHandler handler = (CloudRequestHandler) impl(connection).getMetadataSource();
        RequestParams params = new RequestParams();
        params.put(1, "kept");
        int requests = standIn.log().size();
        // Types 3 and 22 are not handled: executeRequest returns null, leaves params untouched and
        // sends nothing, as the unchanged log size shows.
        assertNull(handler.executeRequest(3, params, null, null));
        assertNull(handler.executeRequest(22, params, null, null));
        assertEquals("kept", params.get(1));
        assertEquals(requests, standIn.log().size());
    }

    @Test
    public void aForgottenSessionLogsInAgainOnce() throws Exception {
        // A fresh server, so forgetting its sessions affects only this connection.
        CloudSqlStandIn restarted = CloudSqlStandIn.start("--port", "0", "--user", "demo:secret");
        try (Connection c = DriverManager.getConnection(url(restarted, "failover"), "demo", "secret")) {
            // Once the server drops every session, the next metadata call must log in again and
            // still return its row.
            restarted.forgetSessions();
            assertEquals(List.of("TABLES"), column(c.getMetaData().getTables(null, "INFORMATION_SCHEMA", "TABLES", null),
                    "TABLE_NAME"));
            // The relogin leaves two chained warnings on the connection, 18007 followed by 18006.
            SQLWarning warning = c.getWarnings();
            assertEquals(18007, warning.getErrorCode());
            assertEquals(18006, warning.getNextWarning().getErrorCode());
        } finally {
            restarted.stop();
        }
        // Against this server the connect must fail with ERR_PROXY_MISSING after exactly two
        // logins, the first attempt and one retry.
        CloudSqlStandIn forgetful = CloudSqlStandIn.start("--port", "0", "--user", "demo:secret", "--idle", "1",
                "--delay", "1100");
        try {
            DriverManager.getConnection(url(forgetful, "failover"), "demo", "secret");
            fail("connected");
        } catch (SQLException ex) {
            assertEquals(DDCloudImplConnection.ERR_PROXY_MISSING, ex.getErrorCode());
            assertEquals(2, forgetful.log().stream().filter(line -> line.startsWith("login")).count());
        } finally {
            forgetful.stop();
        }
    }
}
