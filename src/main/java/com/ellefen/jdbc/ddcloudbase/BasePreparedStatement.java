/*
 * Runs one SQL text as a prepared statement. The constructor has the StatementHandler prepare the
 * text and keeps the parameter descriptions and result column descriptions for metadata. Each
 * setter records a ParameterValue, with the caller's calendar or the connection's client calendar,
 * in the current ParameterSet. execute sends sql with that set through handler.executePrepared and
 * hands the outcome to takeResult. addBatch moves the current set into batch and starts a new one
 * seeded with the same values, and executeBatch sends every batched set and empties the list
 * whether or not it succeeds.
 */
package com.ellefen.jdbc.ddcloudbase;

import com.ellefen.ddcloudutil.ObjectList;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A java.sql.PreparedStatement: the statement is described once when it is prepared, and runs with
 * its parameter values, one set or a batch of sets.
 */
public class BasePreparedStatement extends BaseStatement implements PreparedStatement
{
    /**
     * Passed to the handler again on every execute and executeBatch, alongside the parameter
     * values.
     */
    private final String sql;
    /**
     * Its length fixes the valid parameter index range and the size of every ParameterSet.
     */
    private final FieldDescription[] parameters;
    /**
     * An empty array makes getMetaData return null.
     */
    private final ColumnMetadata[] columns;
    /**
     * Not final: addBatch and clearParameters replace it, and set always writes into whichever set
     * is current.
     */
    private ParameterSet values;
    /**
     * Holds ParameterSet objects in addBatch order until executeBatch or clearBatch empties it.
     */
    private final ObjectList batch = new ObjectList();

    /**
     * getColumns is called only after prepare has run. If prepare throws, no statement is created.
     * values starts as an empty set with one slot per parameter.
     */
    BasePreparedStatement(BaseConnection connection, StatementHandler handler, int type, String sql)
            throws SQLException
    {
        super(connection, handler, type);
        this.sql = sql;
        this.parameters = handler.prepare(sql);
        this.columns = handler.getColumns();
        this.values = new ParameterSet(parameters.length);
    }

    /**
     * checkOpen runs before the index test, so a closed statement fails that way even for a bad
     * index. With three parameters, index 3 fills values[2], and 0 or 4 fails with 07009.
     */
    private void set(int index, Object value, Calendar calendar) throws SQLException
    {
        checkOpen();
        if (index < 1 || index > parameters.length)
        {
            throw new SQLException("[DDCloud]Parameter index " + index + " is out of range.", "07009");
        }
        // The slot gets a new ParameterValue rather than a changed one, which keeps sets already
        // in batch untouched. The fallback calendar is fetched when the value is set, not at
        // execution.
        values.values[index - 1] = new ParameterValue(value,
            calendar != null ? calendar : connection.implConnection.getClientCalendar());
    }

    /**
     * startExecution runs first; the result is true when takeResult reports a result set. The
     * current values stay in place for the next run.
     */
    @Override
    public boolean execute() throws SQLException
    {
        startExecution();
        return takeResult(handler.executePrepared(sql, maxRows, fetchSize, values, scrollable()));
    }

    /**
     * The statement runs before the check, so an update without a result set has already taken
     * effect when the 07000 error is raised.
     */
    @Override
    public ResultSet executeQuery() throws SQLException
    {
        if (!execute())
        {
            throw new SQLException("[DDCloud]The statement returned no result set.", "07000");
        }
        return getResultSet();
    }

    /**
     * getUpdateCount gives -1 when the result is a result set; Math.max turns that into 0, so a
     * query reports 0 updated rows.
     */
    @Override
    public int executeUpdate() throws SQLException
    {
        execute();
        return Math.max(getUpdateCount(), 0);
    }

    /**
     * The set just added is not copied; instead a new current set takes its place. That new set
     * starts with the same ParameterValue references, so parameters carry over. For example, after
     * setting 1 and 2, calling addBatch, then setting only 2 again and calling addBatch, the
     * second batched set holds the new 2 and the old 1.
     */
    @Override
    public void addBatch() throws SQLException
    {
        batch.add(values);
        ParameterSet next = new ParameterSet(parameters.length);
        System.arraycopy(values.values, 0, next.values, 0, parameters.length);
        values = next;
    }

    /**
     * Leaves the current parameter values as they are.
     */
    @Override
    public void clearBatch() throws SQLException
    {
        batch.clear();
    }

    /**
     * The whole batch list goes to the handler in one call, even when it is empty.
     */
    @Override
    public int[] executeBatch() throws SQLException
    {
        startExecution();
        try
        {
            return handler.executeBatch(sql, batch);
        }
        finally
        {
            // Runs even when the handler throws, so a failed batch is gone and must be added again
            // before a retry.
            batch.clear();
        }
    }

    /**
     * Starts a fresh set; sets already batched keep their values.
     */
    @Override
    public void clearParameters() throws SQLException
    {
        values = new ParameterSet(parameters.length);
    }

    /**
     * A new BaseMetaData over the same columns array on each call.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        return columns.length == 0 ? null : new BaseMetaData(columns);
    }

    /**
     * Built from FieldDescription entries, so getParameterMode reports each parameter's mode.
     */
    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException
    {
        return new BaseMetaData(parameters);
    }

    /**
     * The sqlType is not kept; the slot holds a plain null.
     */
    @Override
    public void setNull(int index, int sqlType) throws SQLException
    {
        set(index, null, null);
    }

    /**
     * The primitive setters autobox their argument, so the slot holds a Boolean, Byte, Short,
     * Integer, Long, Float or Double.
     */
    @Override
    public void setBoolean(int index, boolean x) throws SQLException
    {
        set(index, x, null);
    }

    @Override
    public void setByte(int index, byte x) throws SQLException
    {
        set(index, x, null);
    }

    @Override
    public void setShort(int index, short x) throws SQLException
    {
        set(index, x, null);
    }

    @Override
    public void setInt(int index, int x) throws SQLException
    {
        set(index, x, null);
    }

    @Override
    public void setLong(int index, long x) throws SQLException
    {
        set(index, x, null);
    }

    @Override
    public void setFloat(int index, float x) throws SQLException
    {
        set(index, x, null);
    }

    @Override
    public void setDouble(int index, double x) throws SQLException
    {
        set(index, x, null);
    }

    /**
     * A null BigDecimal is stored as null, just as setNull stores it.
     */
    @Override
    public void setBigDecimal(int index, BigDecimal x) throws SQLException
    {
        set(index, x, null);
    }

    @Override
    public void setString(int index, String x) throws SQLException
    {
        set(index, x, null);
    }

    @Override
    public void setBytes(int index, byte[] x) throws SQLException
    {
        set(index, x, null);
    }

    /**
     * Without a calendar, the connection's client calendar is recorded with the value.
     */
    @Override
    public void setDate(int index, Date x) throws SQLException
    {
        set(index, x, null);
    }

    /**
     * A null calendar falls back to the connection's client calendar, the same as the two-argument
     * form.
     */
    @Override
    public void setDate(int index, Date x, Calendar calendar) throws SQLException
    {
        set(index, x, calendar);
    }

    @Override
    public void setTime(int index, Time x) throws SQLException
    {
        set(index, x, null);
    }

    @Override
    public void setTime(int index, Time x, Calendar calendar) throws SQLException
    {
        set(index, x, calendar);
    }

    @Override
    public void setTimestamp(int index, Timestamp x) throws SQLException
    {
        set(index, x, null);
    }

    @Override
    public void setTimestamp(int index, Timestamp x, Calendar calendar) throws SQLException
    {
        set(index, x, calendar);
    }

    /**
     * The object is stored as given; no conversion happens here.
     */
    @Override
    public void setObject(int index, Object x) throws SQLException
    {
        set(index, x, null);
    }

    /**
     * The sqlType is not kept with the value.
     */
    @Override
    public void setObject(int index, Object x, int sqlType) throws SQLException
    {
        set(index, x, null);
    }

    /**
     * The stream object itself is stored; it is not read when set.
     */
    @Override
    public void setBinaryStream(int index, InputStream x) throws SQLException
    {
        set(index, x, null);
    }

    /**
     * The length argument is not stored with the stream.
     */
    @Override
    public void setBinaryStream(int index, InputStream x, int length) throws SQLException
    {
        set(index, x, null);
    }

    @Override
    public void setBinaryStream(int index, InputStream x, long length) throws SQLException
    {
        set(index, x, null);
    }

    /**
     * The Reader itself is stored; it is not read when set.
     */
    @Override
    public void setCharacterStream(int index, Reader x) throws SQLException
    {
        set(index, x, null);
    }

    @Override
    public void setCharacterStream(int index, Reader x, int length) throws SQLException
    {
        set(index, x, null);
    }

    @Override
    public void setCharacterStream(int index, Reader x, long length) throws SQLException
    {
        set(index, x, null);
    }

    // Methods no job of the driver reaches.
    public void setAsciiStream(int p1, InputStream p2, int p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void setUnicodeStream(int p1, InputStream p2, int p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void setRef(int p1, Ref p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void setBlob(int p1, Blob p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void setClob(int p1, Clob p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void setArray(int p1, Array p2) throws SQLException { throw BaseConnection.unsupported(); }
    /**
     * Unlike the two-argument setNull, this form with a type name throws.
     */
    public void setNull(int p1, int p2, String p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void setURL(int p1, URL p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void setRowId(int p1, RowId p2) throws SQLException { throw BaseConnection.unsupported(); }
    /**
     * setNString throws, while setString stores the text.
     */
    public void setNString(int p1, String p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void setNCharacterStream(int p1, Reader p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void setNClob(int p1, NClob p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void setClob(int p1, Reader p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void setBlob(int p1, InputStream p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void setNClob(int p1, Reader p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void setSQLXML(int p1, SQLXML p2) throws SQLException { throw BaseConnection.unsupported(); }
    /**
     * The form with a scale throws, unlike the other setObject forms.
     */
    public void setObject(int p1, Object p2, int p3, int p4) throws SQLException { throw BaseConnection.unsupported(); }
    public void setAsciiStream(int p1, InputStream p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void setAsciiStream(int p1, InputStream p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void setNCharacterStream(int p1, Reader p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void setClob(int p1, Reader p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void setBlob(int p1, InputStream p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void setNClob(int p1, Reader p2) throws SQLException { throw BaseConnection.unsupported(); }
}
