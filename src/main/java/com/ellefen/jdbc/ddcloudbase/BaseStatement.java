/*
 * Implements java.sql.Statement over a StatementHandler. execute closes the previous result and
 * passes the SQL, with the max-row, fetch-size and scrollability settings, to the handler.
 * takeResult then turns the handler's reply into either a BaseResultSet or an update count.
 * executeQuery, executeUpdate and executeBatch all go through execute, so each call discards the
 * result of the one before. Query timeout and warnings live on the connection and are shared by
 * all its statements, and calls outside this path throw the connection's unsupported error.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * A java.sql.Statement: runs SQL text through the connection's statement handler.
 */
public class BaseStatement implements Statement
{
    final BaseConnection connection;
    final StatementHandler handler;
    /**
     * One of the ResultSet TYPE_ constants chosen at creation; anything but forward-only asks the
     * handler for a scrollable cursor.
     */
    final int type;
    /**
     * maxRows and fetchSize start at 0 and are passed to the handler unchecked on every execute.
     */
    int maxRows;
    int fetchSize;
    /**
     * Result of the last execution, or null; startExecution closes and clears it before the next
     * one.
     */
    private BaseResultSet resultSet;
    /**
     * -1 means no count: either the last execution made a result set, or nothing has run since
     * startExecution.
     */
    private int updateCount = -1;
    private boolean closed;
    /**
     * SQL texts queued by addBatch, run in order by executeBatch.
     */
    private final List<String> batch = new ArrayList<>();

    BaseStatement(BaseConnection connection, StatementHandler handler, int type)
    {
        this.connection = connection;
        this.handler = handler;
        this.type = type;
    }

    boolean scrollable()
    {
        return type != ResultSet.TYPE_FORWARD_ONLY;
    }

    void checkOpen() throws SQLException
    {
        // The statement counts as closed once either it or its connection is closed, so closing
        // the connection makes it unusable without a call to close here.
        if (closed || connection.isClosed())
        {
            throw new SQLException("[DDCloud]The statement is closed.", "HY010");
        }
    }

    /**
     * Closes the last result before the next execution.
     */
    void startExecution() throws SQLException
    {
        checkOpen();
        if (resultSet != null)
        {
            resultSet.close();
            resultSet = null;
        }
        // Reset after closing the old result, so a failing execution leaves getUpdateCount at -1
        // and getResultSet at null rather than the previous result.
        updateCount = -1;
    }

    /**
     * Takes the result of an execution from the handler.
     */
    boolean takeResult(boolean hasCursor)
    {
        // Rows are read before the branch: a non-null row array builds a result set even when
        // hasCursor is false, and that result set then gets a null cursor and only those rows.
        FieldValue[][] rows = handler.getRows();
        if (hasCursor || rows != null)
        {
            resultSet = new BaseResultSet(connection, this, handler.getColumns(), hasCursor ? handler.getCursor() : null, rows);
            return true;
        }
        // Reached only when there is neither a cursor nor a row array; the handler's count is
        // stored as given.
        updateCount = handler.getUpdateCount();
        return false;
    }

    @Override
    public boolean execute(String sql) throws SQLException
    {
        startExecution();
        // The handler's boolean says whether a cursor is open; takeResult can still return true
        // when the handler returned rows without one.
        return takeResult(handler.execute(sql, maxRows, fetchSize, scrollable()));
    }

    @Override
    public ResultSet executeQuery(String sql) throws SQLException
    {
        if (!execute(sql))
        {
            throw new SQLException("[DDCloud]The statement returned no result set.", "07000");
        }
        return resultSet;
    }

    @Override
    public int executeUpdate(String sql) throws SQLException
    {
        execute(sql);
        // updateCount stays -1 when the SQL produced a result set, so this returns 0 then. For
        // example, a SELECT yields 0 while an UPDATE touching 3 rows yields 3, and the SELECT's
        // result set stays open on the statement.
        return Math.max(updateCount, 0);
    }

    @Override
    public ResultSet getResultSet() throws SQLException
    {
        return resultSet;
    }

    @Override
    public int getUpdateCount() throws SQLException
    {
        return updateCount;
    }

    @Override
    public boolean getMoreResults() throws SQLException
    {
        // Only one result per execution is kept, so moving on closes it and resets the count to
        // -1, which matches the false return.
        startExecution();
        return false;
    }

    @Override
    public void setMaxRows(int maxRows) throws SQLException
    {
        this.maxRows = maxRows;
    }

    @Override
    public int getMaxRows() throws SQLException
    {
        return maxRows;
    }

    @Override
    public void setFetchSize(int fetchSize) throws SQLException
    {
        this.fetchSize = fetchSize;
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        return fetchSize;
    }

    /**
     * The timeout holds for the connection's executions, as the service checks it between parts.
     */
    @Override
    public void setQueryTimeout(int seconds) throws SQLException
    {
        // Written to the shared implConnection as given, with no range check, so it changes the
        // value every statement on that connection reads.
        connection.implConnection.queryTimeout = seconds;
    }

    @Override
    public int getQueryTimeout() throws SQLException
    {
        return connection.implConnection.queryTimeout;
    }

    @Override
    public void cancel() throws SQLException
    {
        // No checkOpen is made here; the request goes straight to the handler.
        handler.cancel();
    }

    @Override
    public void close() throws SQLException
    {
        // startExecution would throw through checkOpen once the connection is closed, so the
        // release is skipped then; a second close does nothing.
        if (!closed && !connection.isClosed())
        {
            startExecution();
        }
        // Set even when the release was skipped, so isClosed reports true afterwards.
        closed = true;
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        // Reports only this flag, while checkOpen also treats a closed connection as closed.
        return closed;
    }

    /**
     * Warnings reach the connection's chain, which this returns.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        return connection.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        connection.clearWarnings();
    }

    @Override
    public void addBatch(String sql) throws SQLException
    {
        // Nothing runs and no checkOpen is made until executeBatch.
        batch.add(sql);
    }

    @Override
    public void clearBatch() throws SQLException
    {
        batch.clear();
    }

    @Override
    public int[] executeBatch() throws SQLException
    {
        // Each entry runs through executeUpdate in order, so each run closes the previous entry's
        // result and an entry that returns a result set records 0. For example, two updates
        // touching 2 and 5 rows give {2, 5}.
        int[] counts = new int[batch.size()];
        for (int i = 0; i < counts.length; i++)
        {
            counts[i] = executeUpdate(batch.get(i));
        }
        // Cleared only after every entry succeeds; if one throws, the list is kept, including the
        // entries already run.
        batch.clear();
        return counts;
    }

    @Override
    public Connection getConnection() throws SQLException
    {
        return connection;
    }

    @Override
    public int getResultSetType() throws SQLException
    {
        return type;
    }

    @Override
    public int getResultSetConcurrency() throws SQLException
    {
        // Fixed, whatever type was given at creation.
        return ResultSet.CONCUR_READ_ONLY;
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        return ResultSet.FETCH_FORWARD;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return BaseConnection.unwrap(this, iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

    // Methods no job of the driver reaches.
    public int getMaxFieldSize() throws SQLException { throw BaseConnection.unsupported(); }
    public void setMaxFieldSize(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public void setEscapeProcessing(boolean p1) throws SQLException { throw BaseConnection.unsupported(); }
    public void setCursorName(String p1) throws SQLException { throw BaseConnection.unsupported(); }
    public void setFetchDirection(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public boolean getMoreResults(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public ResultSet getGeneratedKeys() throws SQLException { throw BaseConnection.unsupported(); }
    /**
     * Only the plain executeUpdate and execute forms are supported; these overloads with
     * generated-key options throw.
     */
    public int executeUpdate(String p1, int p2) throws SQLException { throw BaseConnection.unsupported(); }
    public int executeUpdate(String p1, int[] p2) throws SQLException { throw BaseConnection.unsupported(); }
    public int executeUpdate(String p1, String[] p2) throws SQLException { throw BaseConnection.unsupported(); }
    public boolean execute(String p1, int p2) throws SQLException { throw BaseConnection.unsupported(); }
    public boolean execute(String p1, int[] p2) throws SQLException { throw BaseConnection.unsupported(); }
    public boolean execute(String p1, String[] p2) throws SQLException { throw BaseConnection.unsupported(); }
    public int getResultSetHoldability() throws SQLException { throw BaseConnection.unsupported(); }
    public void setPoolable(boolean p1) throws SQLException { throw BaseConnection.unsupported(); }
    public boolean isPoolable() throws SQLException { throw BaseConnection.unsupported(); }
    public void closeOnCompletion() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean isCloseOnCompletion() throws SQLException { throw BaseConnection.unsupported(); }
}
