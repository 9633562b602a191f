/*
 * Holds a binary value as a ByteStore and hands it out as a byte array from getObject, or null
 * when the value is null.
 */
package com.ellefen.jdbc.ddcloudbase;

import com.ellefen.ddcloudutil.ByteStore;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * A binary value of any length, held in a byte store.
 */
public abstract class BaseBinaryStreamValue extends BaseValue
{
    public ByteStore buffer;

    protected BaseBinaryStreamValue(BaseConnection connection, int code)
    {
        super(connection, code);
    }

    /**
     * Takes the value of another holder; subclasses copy its bytes.
     */
    public void fillBuffer(BaseValue from) throws SQLException
    {
        isNull = from.isNull;
    }

    @Override
    public Object getObject(Calendar calendar)
    {
        return isNull ? null : buffer.toByteArray();
    }

    @Override
    public FieldValue copy() throws SQLException
    {
        BaseBinaryStreamValue copy = (BaseBinaryStreamValue) super.copy();
        // Whatever store super.copy left is dropped, and fillBuffer fills the copy from this
        // value; in this class that copies only the null flag, leaving buffer null.
        copy.buffer = null;
        copy.fillBuffer(this);
        return copy;
    }
}
