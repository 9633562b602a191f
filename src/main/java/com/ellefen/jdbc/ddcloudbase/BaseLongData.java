/*
 * Base for REAL column values: the decoded number is held in value as a float, and getObject boxes
 * it as a Float unless isNull is set.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.util.Calendar;

/**
 * Holds one REAL value.
 */
public abstract class BaseLongData extends BaseData
{
    public float value;

    protected BaseLongData(BaseConnection connection, int code)
    {
        super(connection, code);
    }

    @Override
    public Object getObject(Calendar calendar)
    {
        return isNull ? null : Float.valueOf(value);
    }
}
