/*
 * Wraps one parameter value exactly as the application set it and converts it on demand to text, a
 * short, a Time or calendar fields. Dates and times are read in the calendar given with the value.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * One parameter value as the application set it, with the calendar its dates and times are sent in.
 */
public class ParameterValue
{
    private final Object value;
    private final Calendar calendar;

    ParameterValue(Object value, Calendar calendar)
    {
        this.value = value;
        this.calendar = calendar;
    }

    public boolean isNull()
    {
        return value == null;
    }

    /**
     * The value as set: a byte[], InputStream, String or Reader for the stream types.
     */
    public Object getValue()
    {
        return value;
    }

    public String getString(int maxLength, ExceptionFactory exceptions) throws SQLException
    {
        // A java.sql.Date or Time needs a non-null calendar, since it is rendered from the
        // calendar's fields, whose months are zero-based, hence the +1. A Timestamp is neither
        // type and goes to toText.
        if (value instanceof Date || value instanceof Time)
        {
            calendar.setTime((java.util.Date) value);
            return value instanceof Date
                ? String.format("%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                    calendar.get(Calendar.DAY_OF_MONTH))
                : String.format("%02d:%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE),
                    calendar.get(Calendar.SECOND));
        }
        try
        {
            // A stream or reader is read to its end and bytes are decoded as UTF-8, so a second
            // call finds the source used up.
            if (value instanceof InputStream)
            {
                return new String(((InputStream) value).readAllBytes(), StandardCharsets.UTF_8);
            }
            if (value instanceof Reader)
            {
                StringBuilder text = new StringBuilder();
                char[] chars = new char[8192];
                for (int n; (n = ((Reader) value).read(chars)) != -1;)
                {
                    text.append(chars, 0, n);
                }
                return text.toString();
            }
        }
        catch (IOException ex)
        {
            throw exceptions.wrap(ex);
        }
        return FieldValue.toText(value);
    }

    public short getShort(ExceptionFactory exceptions) throws SQLException
    {
        // Numbers are narrowed directly, so 70000 becomes 4464; other values, null included, go
        // through toNumber and fail with 6024 if they are not numeric.
        return value instanceof Number ? ((Number) value).shortValue() : FieldValue.toNumber(value, exceptions).shortValue();
    }

    public Time getTime(ExceptionFactory exceptions) throws SQLException
    {
        if (value instanceof java.util.Date)
        {
            return new Time(((java.util.Date) value).getTime());
        }
        // A value that is not a Date must print in hh:mm:ss form for Time.valueOf.
        return Time.valueOf(value.toString().trim());
    }

    public DateTimeFields getDateTime(ExceptionFactory exceptions) throws SQLException
    {
        Timestamp timestamp;
        // Timestamp is tested before java.util.Date, its superclass, so its nanosecond fraction
        // survives.
        if (value instanceof Timestamp)
        {
            timestamp = (Timestamp) value;
        }
        else if (value instanceof java.util.Date)
        {
            timestamp = new Timestamp(((java.util.Date) value).getTime());
        }
        else
        {
            // Text must be in yyyy-[m]m-[d]d hh:mm:ss[.f...] form for Timestamp.valueOf.
            timestamp = Timestamp.valueOf(value.toString().trim());
        }
        // This is the calendar set with the value; when it is null, DateTimeFields uses a default
        // one.
        return new DateTimeFields(timestamp, calendar);
    }
}
