/*
 * Abstract holder for a character value in an array of maxLength chars; copy clones that array so
 * the copy never shares it with this holder.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.sql.SQLException;
import java.util.Calendar;

/**
 * Holds a character value of at most maxLength chars.
 */
public abstract class BaseCharValue extends BaseValue
{
    public char[] chars;
    public int length;

    protected BaseCharValue(BaseConnection connection, int code, int maxLength)
    {
        super(connection, code);
        this.chars = new char[maxLength];
    }

    @Override
    public Object getObject(Calendar calendar)
    {
        // Only the first length chars count: a 10-char array with length 3 yields a 3-char string.
        return isNull ? null : new String(chars, 0, length);
    }

    @Override
    public FieldValue copy() throws SQLException
    {
        BaseCharValue copy = (BaseCharValue) super.copy();
        copy.chars = chars.clone();
        return copy;
    }
}
