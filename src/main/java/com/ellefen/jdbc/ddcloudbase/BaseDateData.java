/*
 * Base for date column values that keep their raw bytes in a buffer sized at construction.
 * getObject returns null for SQL NULL and otherwise asks the subclass's toSqlDate to decode,
 * passing the caller's calendar unchanged, null included.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.Date;
import java.util.Calendar;

/**
 * Holds a date as the bytes read; subclasses decode them.
 */
public abstract class BaseDateData extends BaseData
{
    public final byte[] bytes;
    public int size;

    protected BaseDateData(BaseConnection connection, int code, int length)
    {
        super(connection, code);
        this.bytes = new byte[length];
    }

    protected abstract DateTimeFields toDateFields(Calendar calendar);

    protected abstract Date toSqlDate(Calendar calendar);

    @Override
    public Object getObject(Calendar calendar)
    {
        return isNull ? null : toSqlDate(calendar);
    }
}
