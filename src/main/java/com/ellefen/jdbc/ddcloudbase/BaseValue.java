/*
 * Adds to FieldValue the connection a value was read through. The connection supplies the client
 * calendar when a caller passes none, and the class also gives a default byte form of any value
 * for copying.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Root of the value holders that read through an execution.
 */
public abstract class BaseValue extends FieldValue
{
    public final BaseConnection connection;

    protected BaseValue(BaseConnection connection, int code)
    {
        this.connection = connection;
    }

    /**
     * The value's bytes, for copying it into another holder.
     */
    public byte[] getBinaryData(int maxLength, BaseConnection connection, ExceptionFactory exceptions, boolean copy)
            throws SQLException
    {
        Object value = getObject(null);
        // A byte[] object comes back as it is; every other object becomes the UTF-8 bytes of its
        // String.valueOf text.
        return value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes(StandardCharsets.UTF_8);
    }

    Calendar clientCalendar(Calendar calendar)
    {
        return calendar != null ? calendar : connection.implConnection.getClientCalendar();
    }
}
