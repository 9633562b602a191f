/*
 * Base for binary column values read into a buffer of fixed length. getObject returns a fresh copy
 * of the first size bytes, so callers get an array of their own.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Calendar;

/**
 * Holds a binary value of at most the buffer's length.
 */
public abstract class BaseIntegerData extends BaseData
{
    public byte[] bytes;
    public int size;

    protected BaseIntegerData(BaseConnection connection, int code, int bufferLength)
    {
        super(connection, code);
        this.bytes = new byte[bufferLength];
    }

    @Override
    public Object getObject(Calendar calendar)
    {
        return isNull ? null : Arrays.copyOf(bytes, size);
    }

    @Override
    public FieldValue copy() throws SQLException
    {
        BaseIntegerData copy = (BaseIntegerData) super.copy();
        // Gives the copy a buffer of its own, so later reads into this value leave the copy's
        // bytes unchanged. This is why bytes is not final.
        copy.bytes = bytes.clone();
        return copy;
    }
}
