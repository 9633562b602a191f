/*
 * Abstract holder for a character value of any length, kept in a CharStore. It has a loaded flag
 * that resetState clears, and subclasses supply getLong.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * A character value of any length, held in a char store.
 */
public abstract class BaseCharStreamValue extends BaseValue
{
    public CharStore buffer;

    /**
     * True once the value is in the buffer.
     */
    public boolean loaded;

    protected BaseCharStreamValue(BaseConnection connection, int code)
    {
        super(connection, code);
    }

    protected void resetState()
    {
        loaded = false;
    }

    /**
     * The value as a whole number.
     */
    public abstract long getLong(ExceptionFactory exceptions) throws SQLException;

    /**
     * Parses base-10 text, so "-42" gives -42; any other text, or a number outside long range,
     * makes Long.parseLong throw NumberFormatException.
     */
    protected long toLong(String text)
    {
        return Long.parseLong(text);
    }

    @Override
    public Object getObject(Calendar calendar)
    {
        return isNull ? null : buffer.toString();
    }

    @Override
    public FieldValue copy() throws SQLException
    {
        BaseCharStreamValue copy = (BaseCharStreamValue) super.copy();
        // A null value keeps whatever buffer super.copy gave the copy; a non-null one gets a new
        // store of exactly its char count, so the two never share a store.
        if (!isNull)
        {
            char[] chars = buffer.toString().toCharArray();
            copy.buffer = new CharStore(chars.length, null);
            copy.buffer.write(0, chars, 0, chars.length);
        }
        return copy;
    }
}
