/*
 * Base for DOUBLE column values: the decoded number sits in value, and getObject boxes it as a
 * Double unless isNull is set.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.util.Calendar;

/**
 * Holds one DOUBLE value.
 */
public abstract class BaseFloatData extends BaseData
{
    public double value;

    protected BaseFloatData(BaseConnection connection, int code)
    {
        super(connection, code);
    }

    @Override
    public Object getObject(Calendar calendar)
    {
        return isNull ? null : Double.valueOf(value);
    }
}
