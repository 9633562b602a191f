/*
 * Holds a time-of-day column value as raw bytes and leaves decoding to subclasses, which give both
 * a calendar-based field view and a java.sql.Time. getObject returns null for SQL NULL and
 * otherwise the subclass's Time.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.Time;
import java.util.Calendar;

/**
 * A time held as the bytes read; subclasses decode them.
 */
public abstract class BaseTimeValue extends BaseBytesValue
{
    public final int scale;

    protected BaseTimeValue(BaseConnection connection, int code, int scale, int length, boolean withZone)
    {
        super(connection, code, length);
        this.scale = scale;
    }

    protected abstract DateTimeFields toDateTime(Calendar calendar);

    protected abstract Time getTime(Calendar calendar);

    @Override
    public Object getObject(Calendar calendar)
    {
        return isNull ? null : getTime(calendar);
    }
}
