/*
 * Abstract holder for one short column value; getObject widens it to an Integer rather than a
 * Short, and returns null when isNull is set.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.util.Calendar;

/**
 * Holds one SMALLINT or unsigned TINYINT value.
 */
public abstract class BaseSmallIntValue extends BaseValue
{
    public short value;

    protected BaseSmallIntValue(BaseConnection connection, int code)
    {
        super(connection, code);
    }

    @Override
    public Object getObject(Calendar calendar)
    {
        return isNull ? null : Integer.valueOf(value);
    }
}
