/*
 * Abstract holder of one byte column value; getObject widens it to an Integer, not a Byte, and
 * returns null when isNull is set.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.util.Calendar;

/**
 * Holds one TINYINT value.
 */
public abstract class BaseByteData extends BaseData
{
    public byte value;

    protected BaseByteData(BaseConnection connection, int code)
    {
        super(connection, code);
    }

    @Override
    public Object getObject(Calendar calendar)
    {
        return isNull ? null : Integer.valueOf(value);
    }
}
