/*
 * Abstract holder for one 32-bit int column value; getObject boxes it as an Integer, or returns
 * null when the inherited isNull flag is set.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.util.Calendar;

/**
 * Holds one INTEGER value.
 */
public abstract class BaseSmallIntData extends BaseData
{
    public int value;

    protected BaseSmallIntData(BaseConnection connection, int code)
    {
        super(connection, code);
    }

    @Override
    public Object getObject(Calendar calendar)
    {
        return isNull ? null : Integer.valueOf(value);
    }
}
