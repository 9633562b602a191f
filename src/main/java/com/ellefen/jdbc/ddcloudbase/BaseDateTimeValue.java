/*
 * Base for timestamp column values kept as raw bytes. getObject passes the caller's calendar
 * through clientCalendar and has the subclass's toDateTime decode the bytes into DateTimeFields,
 * from which it builds a Timestamp.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A timestamp held as the bytes read; subclasses decode them.
 */
public abstract class BaseDateTimeValue extends BaseBytesValue
{
    public final int scale;

    protected BaseDateTimeValue(BaseConnection connection, int code, int scale, int length)
    {
        super(connection, code, length);
        this.scale = scale;
    }

    protected abstract DateTimeFields toDateTime(Calendar calendar) throws SQLException;

    @Override
    public Object getObject(Calendar calendar) throws SQLException
    {
        if (isNull)
        {
            return null;
        }
        DateTimeFields fields = toDateTime(clientCalendar(calendar));
        Timestamp timestamp = new Timestamp(fields.getMillis());
        // setNanos must follow construction because it replaces the fraction taken from getMillis:
        // millis ending in 123 with nanos 123456789 yield a fraction of .123456789.
        timestamp.setNanos(fields.getNanos());
        return timestamp;
    }
}
