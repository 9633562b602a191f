/*
 * Defines how one column value is read: a null test, the natural object in a calendar, text, the
 * typed getters used by catalog readers, and a copy that survives the holder moving on. FieldValue
 * implements the getters by converting the natural object.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * One column value as the driver read it. The typed getters answer the catalog readers: each
 * converts the value to the Java type it returns, and all return null for SQL NULL.
 */
public interface ColumnAccessor
{
    /**
     * True for SQL NULL, in which case every getter here returns null.
     */
    boolean isNull();

    /**
     * The value as its natural Java object (null for SQL NULL); dates and times in the calendar, or
     * the client calendar when null.
     */
    Object getObject(Calendar calendar) throws SQLException;

    /**
     * The value as text.
     */
    String getString(int maxLength, ExceptionFactory exceptions) throws SQLException;

    /**
     * The value as a Boolean.
     */
    Boolean getBoolean(ExceptionFactory exceptions) throws SQLException;

    /**
     * The value as a Short.
     */
    Short getShort(ExceptionFactory exceptions) throws SQLException;

    /**
     * The value as an Integer.
     */
    Integer getInt(ExceptionFactory exceptions) throws SQLException;

    /**
     * A copy that keeps this value when the holder reads the next row.
     */
    FieldValue copy() throws SQLException;
}
