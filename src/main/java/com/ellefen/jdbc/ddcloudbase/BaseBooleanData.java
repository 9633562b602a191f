/*
 * Abstract holder of one boolean column value; getObject boxes it as a Boolean, or returns null
 * when isNull is set.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.util.Calendar;

/**
 * Holds one BOOLEAN value.
 */
public abstract class BaseBooleanData extends BaseData
{
    public boolean value;

    protected BaseBooleanData(BaseConnection connection, int code)
    {
        super(connection, code);
    }

    @Override
    public Object getObject(Calendar calendar)
    {
        return isNull ? null : Boolean.valueOf(value);
    }
}
