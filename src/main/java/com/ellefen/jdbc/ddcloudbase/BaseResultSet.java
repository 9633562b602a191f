/*
 * Serves a statement's result rows to JDBC callers, read-only. A forward-only result pulls each
 * row from an AbstractCursor with next, while a scrollable one indexes an in-memory Object[][] by
 * the row field. Every getter goes through holder, which checks closed state, column range and
 * position, fetches the element and records wasNull. value then unwraps ColumnAccessor holders
 * with getObject(calendar). Typed getters convert that object: numerics through number, text and
 * booleans through FieldValue, dates and times through dateTime. Label forms resolve the index
 * with findColumn, and all positioning funnels into absolute, which needs the in-memory rows.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.function.Function;

/**
 * A read-only java.sql.ResultSet: forward over a cursor, or over rows held in memory, which it can
 * move back and forth on. A row's elements are column value holders or plain Java values.
 */
public class BaseResultSet implements ResultSet
{
    /**
     * Supplies the exception factory used for conversion errors and the warnings chain that
     * getWarnings and clearWarnings act on.
     */
    private final BaseConnection connection;
    private final Statement statement;
    /**
     * One description per column, in row element order; its length bounds every column index, and
     * findColumn searches it.
     */
    private final ColumnMetadata[] columns;
    /**
     * Read only when rows is null. next advances it with the fetch size, and close closes it once
     * when it is non-null.
     */
    private final AbstractCursor cursor;
    /**
     * Non-null makes the result set scrollable: getType reports TYPE_SCROLL_INSENSITIVE, and all
     * positioning works on this array, indexed by row.
     */
    private final Object[][] rows;
    /**
     * Position in rows: -1 before the first, rows.length after the last; for a cursor, 0 on a row.
     */
    private int row = -1;
    /**
     * Starts at 0 and is handed to cursor.next on each forward step; with in-memory rows it is
     * only stored.
     */
    private int fetchSize;
    /**
     * Set by every read through holder and value, so it answers for the last column read, even
     * when a later conversion failed.
     */
    private boolean wasNull;
    /**
     * Once true, every read fails, and a cursor result set's next returns false without reaching
     * the cursor.
     */
    private boolean closed;

    /**
     * Stores what it is given without checks; row starts at -1, before the first row.
     */
    BaseResultSet(BaseConnection connection, Statement statement, ColumnMetadata[] columns, AbstractCursor cursor,
            Object[][] rows)
    {
        this.connection = connection;
        this.statement = statement;
        this.columns = columns;
        this.cursor = cursor;
        this.rows = rows;
    }

    /**
     * The row's element for the column, a column value holder or a plain Java value.
     */
    private Object holder(int column) throws SQLException
    {
        // Tested before the index, so reading a closed set reports HY010 even for a bad column
        // number.
        if (closed)
        {
            throw new SQLException("[DDCloud]The result set is closed.", "HY010");
        }
        // Column numbers are 1-based: with three columns, 1 to 3 pass and 0 or 4 fail with 07009.
        if (column < 1 || column > columns.length)
        {
            throw new SQLException("[DDCloud]Column index " + column + " is out of range.", "07009");
        }
        // For a cursor, only row below 0 can fail here, since row is 0 after a successful next.
        // For in-memory rows, both the before-first (-1) and after-last (rows.length) positions
        // fail with 24000.
        if (row < 0 || (rows != null && row >= rows.length))
        {
            throw new SQLException("[DDCloud]The result set is not on a row.", "24000");
        }
        // In-memory rows are indexed by row and the 0-based column. A cursor is asked for the
        // 1-based column of its current row, with -1 as its second argument.
        Object value = rows != null ? rows[row][column - 1] : cursor.getValue(column, -1);
        // A plain Java null and an accessor that reports isNull both count as SQL NULL. This keeps
        // wasNull right for callers that stop at the holder, like getLong and the scaled
        // getBigDecimal.
        wasNull = value == null || value instanceof ColumnAccessor && ((ColumnAccessor) value).isNull();
        return value;
    }

    private Object value(int column, Calendar calendar) throws SQLException
    {
        Object value = holder(column);
        // Holders are unwrapped with the caller's calendar, which date and time accessors can use;
        // plain values are used as they are.
        if (value instanceof ColumnAccessor)
        {
            value = ((ColumnAccessor) value).getObject(calendar);
        }
        // Recomputed after unwrapping, so an accessor whose getObject yields null also reads as
        // NULL.
        wasNull = value == null;
        return value;
    }

    /**
     * In-memory rows step with relative(1); a cursor result set moves the cursor itself.
     */
    @Override
    public boolean next() throws SQLException
    {
        if (rows != null)
        {
            return relative(1);
        }
        // A closed set answers false without calling the cursor; the fetch size goes along as set.
        boolean onRow = !closed && cursor.next(fetchSize);
        // A cursor exposes only its current row, so 0 means on a row and -1 means none, which
        // makes holder refuse reads after the end.
        row = onRow ? 0 : -1;
        return onRow;
    }

    /**
     * A second call does nothing, so the cursor is closed at most once; the statement is left
     * open.
     */
    @Override
    public void close() throws SQLException
    {
        if (!closed)
        {
            closed = true;
            if (cursor != null)
            {
                cursor.close();
            }
        }
    }

    @Override
    public boolean isClosed() throws SQLException
    {
        return closed;
    }

    /**
     * Only meaningful after a getter has run; before any read it is false.
     */
    @Override
    public boolean wasNull() throws SQLException
    {
        return wasNull;
    }

    /**
     * A new BaseMetaData over the same columns array on each call; it answers even after close.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException
    {
        return new BaseMetaData(columns);
    }

    /**
     * Scans columns in order and returns the first whose label or name matches ignoring case. With
     * columns labelled ID and name, "id" returns 1. An unmatched label fails with 42S22. It checks
     * neither the closed state nor the position.
     */
    @Override
    public int findColumn(String label) throws SQLException
    {
        for (int i = 0; i < columns.length; i++)
        {
            if (label.equalsIgnoreCase(columns[i].columnLabel) || label.equalsIgnoreCase(columns[i].columnName))
            {
                return i + 1;
            }
        }
        throw new SQLException("[DDCloud]No column " + label + ".", "42S22");
    }

    /**
     * No calendar is passed, so each accessor applies its own default for date and time values.
     */
    @Override
    public Object getObject(int column) throws SQLException
    {
        return value(column, null);
    }

    /**
     * Whatever value the row holds is turned into text by FieldValue.toText.
     */
    @Override
    public String getString(int column) throws SQLException
    {
        return FieldValue.toText(value(column, null));
    }

    /**
     * Conversion and its errors are left to FieldValue.toBoolean, which gets the connection's
     * exception factory.
     */
    @Override
    public boolean getBoolean(int column) throws SQLException
    {
        return FieldValue.toBoolean(value(column, null), exceptions());
    }

    /**
     * Feeds the numeric getters. SQL NULL becomes 0, as JDBC requires for primitive getters, while
     * wasNull stays true. A Number is returned as is, and anything else, such as text, goes
     * through FieldValue.toNumber.
     */
    private Number number(int column) throws SQLException
    {
        Object value = value(column, null);
        return value == null ? Integer.valueOf(0) : value instanceof Number ? (Number) value
            : FieldValue.toNumber(value, exceptions());
    }

    /**
     * Narrows with byteValue, so out-of-range values wrap: an Integer 300 gives 44, that is 300
     * minus 256.
     */
    @Override
    public byte getByte(int column) throws SQLException
    {
        return number(column).byteValue();
    }

    /**
     * Narrows with shortValue: 70000 gives 4464, that is 70000 minus 65536.
     */
    @Override
    public short getShort(int column) throws SQLException
    {
        return number(column).shortValue();
    }

    /**
     * intValue keeps the low 32 bits of a Long and truncates a Double toward zero, so 2.9 gives 2
     * and -2.9 gives -2.
     */
    @Override
    public int getInt(int column) throws SQLException
    {
        return number(column).intValue();
    }

    /**
     * A long character value converts itself.
     */
    @Override
    public long getLong(int column) throws SQLException
    {
        // The holder is inspected before unwrapping so a BaseCharStreamValue can do its own
        // conversion; other values go through number, which reads the holder again.
        Object holder = holder(column);
        return holder instanceof BaseCharStreamValue ? ((BaseCharStreamValue) holder).getLong(exceptions())
            : number(column).longValue();
    }

    /**
     * floatValue can round large integers: a Long 16777217 gives 16777216.0.
     */
    @Override
    public float getFloat(int column) throws SQLException
    {
        return number(column).floatValue();
    }

    /**
     * doubleValue can round integers above 2^53: a Long 9007199254740993 gives 9007199254740992.0.
     */
    @Override
    public double getDouble(int column) throws SQLException
    {
        return number(column).doubleValue();
    }

    /**
     * NULL and BigDecimal values are returned as they are, and Long and Integer convert exactly
     * through BigDecimal.valueOf. Every other value, Double and Short included, is turned into
     * text first and then converted by FieldValue.toNumber.
     */
    @Override
    public BigDecimal getBigDecimal(int column) throws SQLException
    {
        Object value = value(column, null);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value
            : value instanceof Long || value instanceof Integer ? BigDecimal.valueOf(((Number) value).longValue())
            : FieldValue.toNumber(FieldValue.toText(value), exceptions());
    }

    /**
     * A decimal value sets its own scale; any other is rounded half up.
     */
    @Override
    public BigDecimal getBigDecimal(int column, int scale) throws SQLException
    {
        // Read before unwrapping so a BaseDecimalData can scale its own decoded value; that path
        // also rounds half up.
        Object holder = holder(column);
        if (holder instanceof BaseDecimalData)
        {
            return ((BaseDecimalData) holder).getBigDecimal(scale, exceptions());
        }
        // Other values go through the unscaled getBigDecimal, so NULL stays null here instead of
        // becoming zero.
        BigDecimal value = getBigDecimal(column);
        // Half-up rounding: 2.345 at scale 2 gives 2.35 and 2.344 gives 2.34; a larger scale pads,
        // so 2.3 at scale 3 gives 2.300.
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    /**
     * A byte[] value is returned as it is; any other value becomes the UTF-8 bytes of its text, so
     * the one-character text é gives two bytes.
     */
    @Override
    public byte[] getBytes(int column) throws SQLException
    {
        Object value = value(column, null);
        return value == null || value instanceof byte[] ? (byte[]) value
            : FieldValue.toText(value).getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * The calendar goes to the holder's getObject, and the result is then converted. A
     * java.sql.Date is returned unchanged, and any other java.util.Date, such as a Timestamp,
     * keeps its milliseconds in a new Date. Text is parsed by Date.valueOf, which expects the
     * yyyy-[m]m-[d]d form.
     */
    @Override
    public Date getDate(int column, Calendar calendar) throws SQLException
    {
        Object value = value(column, calendar);
        return value == null || value instanceof Date ? (Date) value
            : value instanceof java.util.Date ? new Date(((java.util.Date) value).getTime())
            : dateTime(value, Date::valueOf);
    }

    /**
     * Same order as getDate. A java.sql.Date value is a java.util.Date, so it becomes a Time with
     * the same milliseconds. Text must be in the hh:mm:ss form for Time.valueOf.
     */
    @Override
    public Time getTime(int column, Calendar calendar) throws SQLException
    {
        Object value = value(column, calendar);
        return value == null || value instanceof Time ? (Time) value
            : value instanceof java.util.Date ? new Time(((java.util.Date) value).getTime())
            : dateTime(value, Time::valueOf);
    }

    /**
     * Same order again. A java.util.Date that is not a Timestamp carries only milliseconds into
     * the new Timestamp. Text goes to Timestamp.valueOf, which takes yyyy-[m]m-[d]d hh:mm:ss with
     * an optional fraction of up to nine digits.
     */
    @Override
    public Timestamp getTimestamp(int column, Calendar calendar) throws SQLException
    {
        Object value = value(column, calendar);
        return value == null || value instanceof Timestamp ? (Timestamp) value
            : value instanceof java.util.Date ? new Timestamp(((java.util.Date) value).getTime())
            : dateTime(value, Timestamp::valueOf);
    }

    /**
     * Text converted by valueOf; text that is not a date or time fails with 6025.
     */
    private <T> T dateTime(Object value, Function<String, T> valueOf) throws SQLException
    {
        try
        {
            // The text is trimmed first, so values padded with blanks, as fixed-width character
            // columns can return, still parse.
            return valueOf.apply(value.toString().trim());
        }
        catch (IllegalArgumentException ex)
        {
            // valueOf reports bad text with IllegalArgumentException; only that exception is
            // caught here and turned into the factory's error.
            throw exceptions().create(6025);
        }
    }

    /**
     * Fetched from the connection on every use.
     */
    private ExceptionFactory exceptions()
    {
        return connection.getExceptions();
    }

    /**
     * The forms without a calendar pass null, so each holder's own default applies.
     */
    @Override
    public Date getDate(int column) throws SQLException
    {
        return getDate(column, null);
    }

    @Override
    public Time getTime(int column) throws SQLException
    {
        return getTime(column, null);
    }

    @Override
    public Timestamp getTimestamp(int column) throws SQLException
    {
        return getTimestamp(column, null);
    }

    /**
     * The reader is built over the complete text, so a long value is held in memory first; SQL
     * NULL gives a null reader, not an empty one.
     */
    @Override
    public Reader getCharacterStream(int column) throws SQLException
    {
        String text = getString(column);
        return text == null ? null : new StringReader(text);
    }

    /**
     * Wraps the bytes from getBytes, so text columns stream their UTF-8 bytes; SQL NULL gives
     * null.
     */
    @Override
    public InputStream getBinaryStream(int column) throws SQLException
    {
        byte[] bytes = getBytes(column);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    /**
     * Every label form first resolves the index with findColumn, so an unknown label fails with
     * 42S22 before the closed or position checks run.
     */
    @Override
    public Object getObject(String label) throws SQLException
    {
        return getObject(findColumn(label));
    }

    @Override
    public String getString(String label) throws SQLException
    {
        return getString(findColumn(label));
    }

    @Override
    public boolean getBoolean(String label) throws SQLException
    {
        return getBoolean(findColumn(label));
    }

    @Override
    public byte getByte(String label) throws SQLException
    {
        return getByte(findColumn(label));
    }

    @Override
    public short getShort(String label) throws SQLException
    {
        return getShort(findColumn(label));
    }

    /**
     * SQL NULL gives 0 here as well, with wasNull set.
     */
    @Override
    public int getInt(String label) throws SQLException
    {
        return getInt(findColumn(label));
    }

    /**
     * Goes through getLong(int), so a BaseCharStreamValue column still converts itself.
     */
    @Override
    public long getLong(String label) throws SQLException
    {
        return getLong(findColumn(label));
    }

    @Override
    public float getFloat(String label) throws SQLException
    {
        return getFloat(findColumn(label));
    }

    @Override
    public double getDouble(String label) throws SQLException
    {
        return getDouble(findColumn(label));
    }

    @Override
    public BigDecimal getBigDecimal(String label) throws SQLException
    {
        return getBigDecimal(findColumn(label));
    }

    @Override
    public byte[] getBytes(String label) throws SQLException
    {
        return getBytes(findColumn(label));
    }

    @Override
    public Date getDate(String label) throws SQLException
    {
        return getDate(findColumn(label));
    }

    @Override
    public Time getTime(String label) throws SQLException
    {
        return getTime(findColumn(label));
    }

    @Override
    public Timestamp getTimestamp(String label) throws SQLException
    {
        return getTimestamp(findColumn(label));
    }

    /**
     * Keeps the scaled path, so a BaseDecimalData column still sets its own scale.
     */
    @Override
    public BigDecimal getBigDecimal(String label, int scale) throws SQLException
    {
        return getBigDecimal(findColumn(label), scale);
    }

    @Override
    public InputStream getBinaryStream(String label) throws SQLException
    {
        return getBinaryStream(findColumn(label));
    }

    @Override
    public Reader getCharacterStream(String label) throws SQLException
    {
        return getCharacterStream(findColumn(label));
    }

    /**
     * The calendar reaches the holder unchanged, as in the index form.
     */
    @Override
    public Date getDate(String label, Calendar calendar) throws SQLException
    {
        return getDate(findColumn(label), calendar);
    }

    @Override
    public Time getTime(String label, Calendar calendar) throws SQLException
    {
        return getTime(findColumn(label), calendar);
    }

    @Override
    public Timestamp getTimestamp(String label, Calendar calendar) throws SQLException
    {
        return getTimestamp(findColumn(label), calendar);
    }

    /**
     * Answers even after close, since it checks no state.
     */
    @Override
    public Statement getStatement() throws SQLException
    {
        return statement;
    }

    /**
     * Scroll-insensitive exactly when in-memory rows were given; a cursor result set is forward
     * only.
     */
    @Override
    public int getType() throws SQLException
    {
        return rows != null ? TYPE_SCROLL_INSENSITIVE : TYPE_FORWARD_ONLY;
    }

    /**
     * Always read-only, and every update method below throws.
     */
    @Override
    public int getConcurrency() throws SQLException
    {
        return CONCUR_READ_ONLY;
    }

    /**
     * Stored without checks, zero and negative values included, and used on the next cursor step;
     * in-memory rows ignore it.
     */
    @Override
    public void setFetchSize(int rows) throws SQLException
    {
        this.fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        return fetchSize;
    }

    /**
     * Warnings reach the connection's chain, which this returns.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        // The result set has no chain of its own, so this shows warnings from anything on the same
        // connection.
        return connection.getWarnings();
    }

    /**
     * Clears the connection's whole chain, not just warnings raised while reading this result set.
     */
    @Override
    public void clearWarnings() throws SQLException
    {
        connection.clearWarnings();
    }

    /**
     * Guard for all positioning: a cursor result set has no rows array and fails with HY106.
     */
    private Object[][] scrollRows() throws SQLException
    {
        if (rows == null)
        {
            throw new SQLException("[DDCloud]The result set is forward only.", "HY106");
        }
        return rows;
    }

    /**
     * Moves to the 1-based row; a negative one counts from the end. Past either end, the position
     * stays before the first or after the last row.
     */
    @Override
    public boolean absolute(int position) throws SQLException
    {
        int count = scrollRows().length;
        // Positions become 0-based targets: 2 gives 1, 0 gives -1 (before the first row), and -1
        // with three rows gives 2, the last row.
        int target = position >= 0 ? position - 1 : count + position;
        // Clamped to the range -1 to count. With three rows, position 10 gives target 9 and lands
        // on 3, after the last row; -5 gives target -2 and lands on -1.
        row = Math.max(-1, Math.min(count, target));
        // True only when the clamped position is a real row, so an empty set always gives false.
        return row >= 0 && row < count;
    }

    @Override
    public boolean relative(int offset) throws SQLException
    {
        // Builds the 1-based position row + 1 + offset and clamps it to 0 through length + 1
        // before calling absolute. The clamp stops a large negative offset from being read as
        // counting from the end: with three rows, on the first row, offset -5 gives -4, clamped to
        // 0, before the first row. From the last row, next gives 4, after the last row.
        return absolute(Math.max(0, Math.min(scrollRows().length + 1, row + 1 + offset)));
    }

    /**
     * From the first row it moves before the first row and returns false; from before the first
     * row it stays there.
     */
    @Override
    public boolean previous() throws SQLException
    {
        return relative(-1);
    }

    /**
     * On an empty set, absolute(1) lands on 0, which equals the length and so is the after-last
     * position, and returns false.
     */
    @Override
    public boolean first() throws SQLException
    {
        return absolute(1);
    }

    /**
     * Counts from the end: with three rows it lands on index 2. An empty set lands on -1, before
     * the first row, and returns false.
     */
    @Override
    public boolean last() throws SQLException
    {
        return absolute(-1);
    }

    /**
     * absolute(0) maps to target -1, before the first row.
     */
    @Override
    public void beforeFirst() throws SQLException
    {
        absolute(0);
    }

    /**
     * length + 1 maps to target length, the after-last position.
     */
    @Override
    public void afterLast() throws SQLException
    {
        absolute(scrollRows().length + 1);
    }

    /**
     * An empty set is never before the first row, whatever the position.
     */
    @Override
    public boolean isBeforeFirst() throws SQLException
    {
        return row < 0 && scrollRows().length > 0;
    }

    /**
     * scrollRows runs first, so rows is non-null when its length is read; an empty set is never
     * after the last row.
     */
    @Override
    public boolean isAfterLast() throws SQLException
    {
        return row >= scrollRows().length && rows.length > 0;
    }

    /**
     * Only index 0 of a non-empty set counts as the first row.
     */
    @Override
    public boolean isFirst() throws SQLException
    {
        return row == 0 && scrollRows().length > 0;
    }

    /**
     * On an empty set before the first row, row -1 equals length - 1, so the length test is what
     * keeps the answer false.
     */
    @Override
    public boolean isLast() throws SQLException
    {
        return row == scrollRows().length - 1 && rows.length > 0;
    }

    /**
     * 1-based: index 2 gives 3; before the first row or after the last row gives 0.
     */
    @Override
    public int getRow() throws SQLException
    {
        return row >= 0 && row < scrollRows().length ? row + 1 : 0;
    }

    /**
     * Delegates to BaseConnection.unwrap.
     */
    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return BaseConnection.unwrap(this, iface);
    }

    /**
     * True exactly for types this object is an instance of, such as ResultSet.
     */
    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return iface.isInstance(this);
    }

    // Methods no job of the driver reaches.
    public InputStream getAsciiStream(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    /**
     * Like getAsciiStream, this throws through BaseConnection.unsupported; text is read with
     * getString or getCharacterStream instead.
     */
    public InputStream getUnicodeStream(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public InputStream getAsciiStream(String p1) throws SQLException { throw BaseConnection.unsupported(); }
    public InputStream getUnicodeStream(String p1) throws SQLException { throw BaseConnection.unsupported(); }
    public String getCursorName() throws SQLException { throw BaseConnection.unsupported(); }
    /**
     * Fetch direction can be neither set nor read; moving backward needs the in-memory rows and
     * the positioning methods.
     */
    public void setFetchDirection(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public int getFetchDirection() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean rowUpdated() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean rowInserted() throws SQLException { throw BaseConnection.unsupported(); }
    public boolean rowDeleted() throws SQLException { throw BaseConnection.unsupported(); }
    /**
     * Every update method throws, in line with CONCUR_READ_ONLY.
     */
    public void updateNull(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateBoolean(int p1, boolean p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateByte(int p1, byte p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateShort(int p1, short p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateInt(int p1, int p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateLong(int p1, long p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateFloat(int p1, float p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateDouble(int p1, double p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateBigDecimal(int p1, BigDecimal p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateString(int p1, String p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateBytes(int p1, byte[] p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateDate(int p1, Date p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateTime(int p1, Time p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateTimestamp(int p1, Timestamp p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateAsciiStream(int p1, InputStream p2, int p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateBinaryStream(int p1, InputStream p2, int p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateCharacterStream(int p1, Reader p2, int p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateObject(int p1, Object p2, int p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateObject(int p1, Object p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateNull(String p1) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateBoolean(String p1, boolean p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateByte(String p1, byte p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateShort(String p1, short p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateInt(String p1, int p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateLong(String p1, long p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateFloat(String p1, float p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateDouble(String p1, double p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateBigDecimal(String p1, BigDecimal p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateString(String p1, String p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateBytes(String p1, byte[] p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateDate(String p1, Date p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateTime(String p1, Time p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateTimestamp(String p1, Timestamp p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateAsciiStream(String p1, InputStream p2, int p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateBinaryStream(String p1, InputStream p2, int p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateCharacterStream(String p1, Reader p2, int p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateObject(String p1, Object p2, int p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateObject(String p1, Object p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void insertRow() throws SQLException { throw BaseConnection.unsupported(); }
    public void updateRow() throws SQLException { throw BaseConnection.unsupported(); }
    public void deleteRow() throws SQLException { throw BaseConnection.unsupported(); }
    public void refreshRow() throws SQLException { throw BaseConnection.unsupported(); }
    public void cancelRowUpdates() throws SQLException { throw BaseConnection.unsupported(); }
    public void moveToInsertRow() throws SQLException { throw BaseConnection.unsupported(); }
    public void moveToCurrentRow() throws SQLException { throw BaseConnection.unsupported(); }
    /**
     * Type maps are not accepted; getObject without a map returns the holder's own object.
     */
    public Object getObject(int p1, Map<String, Class<?>> p2) throws SQLException { throw BaseConnection.unsupported(); }
    public Ref getRef(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public Blob getBlob(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public Clob getClob(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public Array getArray(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public Object getObject(String p1, Map<String, Class<?>> p2) throws SQLException { throw BaseConnection.unsupported(); }
    public Ref getRef(String p1) throws SQLException { throw BaseConnection.unsupported(); }
    public Blob getBlob(String p1) throws SQLException { throw BaseConnection.unsupported(); }
    public Clob getClob(String p1) throws SQLException { throw BaseConnection.unsupported(); }
    public Array getArray(String p1) throws SQLException { throw BaseConnection.unsupported(); }
    public URL getURL(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public URL getURL(String p1) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateRef(int p1, Ref p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateRef(String p1, Ref p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateBlob(int p1, Blob p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateBlob(String p1, Blob p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateClob(int p1, Clob p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateClob(String p1, Clob p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateArray(int p1, Array p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateArray(String p1, Array p2) throws SQLException { throw BaseConnection.unsupported(); }
    public RowId getRowId(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public RowId getRowId(String p1) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateRowId(int p1, RowId p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateRowId(String p1, RowId p2) throws SQLException { throw BaseConnection.unsupported(); }
    /**
     * Holdability is not reported; the call throws.
     */
    public int getHoldability() throws SQLException { throw BaseConnection.unsupported(); }
    public void updateNString(int p1, String p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateNString(String p1, String p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateNClob(int p1, NClob p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateNClob(String p1, NClob p2) throws SQLException { throw BaseConnection.unsupported(); }
    public NClob getNClob(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public NClob getNClob(String p1) throws SQLException { throw BaseConnection.unsupported(); }
    public SQLXML getSQLXML(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public SQLXML getSQLXML(String p1) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateSQLXML(int p1, SQLXML p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateSQLXML(String p1, SQLXML p2) throws SQLException { throw BaseConnection.unsupported(); }
    /**
     * getNString throws, while getString returns the same column's text.
     */
    public String getNString(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public String getNString(String p1) throws SQLException { throw BaseConnection.unsupported(); }
    public Reader getNCharacterStream(int p1) throws SQLException { throw BaseConnection.unsupported(); }
    public Reader getNCharacterStream(String p1) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateNCharacterStream(int p1, Reader p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateNCharacterStream(String p1, Reader p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateAsciiStream(int p1, InputStream p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateBinaryStream(int p1, InputStream p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateCharacterStream(int p1, Reader p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateAsciiStream(String p1, InputStream p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateBinaryStream(String p1, InputStream p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateCharacterStream(String p1, Reader p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateBlob(int p1, InputStream p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateBlob(String p1, InputStream p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateClob(int p1, Reader p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateClob(String p1, Reader p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateNClob(int p1, Reader p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateNClob(String p1, Reader p2, long p3) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateNCharacterStream(int p1, Reader p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateNCharacterStream(String p1, Reader p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateAsciiStream(int p1, InputStream p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateBinaryStream(int p1, InputStream p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateCharacterStream(int p1, Reader p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateAsciiStream(String p1, InputStream p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateBinaryStream(String p1, InputStream p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateCharacterStream(String p1, Reader p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateBlob(int p1, InputStream p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateBlob(String p1, InputStream p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateClob(int p1, Reader p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateClob(String p1, Reader p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateNClob(int p1, Reader p2) throws SQLException { throw BaseConnection.unsupported(); }
    public void updateNClob(String p1, Reader p2) throws SQLException { throw BaseConnection.unsupported(); }
    /**
     * getObject with a target class throws; the typed getters cover the conversions.
     */
    public <T> T getObject(int p1, Class<T> p2) throws SQLException { throw BaseConnection.unsupported(); }
    public <T> T getObject(String p1, Class<T> p2) throws SQLException { throw BaseConnection.unsupported(); }
}
