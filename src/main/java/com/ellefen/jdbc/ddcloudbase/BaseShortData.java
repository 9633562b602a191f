/*
 * Abstract holder for one 64-bit column value; getObject boxes it as a Long, or returns null when
 * the inherited isNull flag is set.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.util.Calendar;

/**
 * Holds one BIGINT value.
 */
public abstract class BaseShortData extends BaseData
{
    public long value;

    protected BaseShortData(BaseConnection connection, int code)
    {
        super(connection, code);
    }

    @Override
    public Object getObject(Calendar calendar)
    {
        return isNull ? null : Long.valueOf(value);
    }
}
