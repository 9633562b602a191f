/*
 * Implements every ColumnAccessor getter by converting the subclass's getObject(null) result, so a
 * holder need only supply its natural object. The static helpers do the conversions and are reused
 * by ParameterValue. typeCodeFor maps a java.sql.Types code to the internal code of the holder
 * that reads it.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Root of the column value holders: the null flag, the conversions, and the internal type code of
 * each SQL type.
 */
public abstract class FieldValue implements ColumnAccessor, Cloneable
{
    /**
     * The holder sets this public flag as it reads; every getter tests it before calling
     * getObject.
     */
    public boolean isNull;

    @Override
    public boolean isNull()
    {
        return isNull;
    }

    @Override
    public String getString(int maxLength, ExceptionFactory exceptions) throws SQLException
    {
        return isNull ? null : toText(getObject(null));
    }

    @Override
    public Boolean getBoolean(ExceptionFactory exceptions) throws SQLException
    {
        return isNull ? null : toBoolean(getObject(null), exceptions);
    }

    @Override
    public Short getShort(ExceptionFactory exceptions) throws SQLException
    {
        // Narrowing keeps the low 16 bits of the integer part: 2.9 gives 2, and 70000 gives 4464.
        return isNull ? null : toNumber(getObject(null), exceptions).shortValue();
    }

    @Override
    public Integer getInt(ExceptionFactory exceptions) throws SQLException
    {
        return isNull ? null : toNumber(getObject(null), exceptions).intValue();
    }

    /**
     * A shallow copy, enough for holders of one primitive value; holders of arrays copy them.
     */
    @Override
    public FieldValue copy() throws SQLException
    {
        try
        {
            return (FieldValue) clone();
        }
        catch (CloneNotSupportedException ex)
        {
            throw new SQLException(ex);
        }
    }

    /**
     * The internal type code of the holder that reads a column of this SQL type.
     */
    public static int typeCodeFor(int sqlType)
    {
        // The cases are java.sql.Types values. Types that share a holder share a code, as BIT and
        // BOOLEAN do, and every unlisted type, CHAR and VARCHAR included, falls to 51.
        switch (sqlType)
        {
        case -7: case 16: return 55;
        case -6: return 59;
        case -5: return 56;
        case -3: case -2: return 156;
        case -4: case 2004: return 60;
        case -1: case 2005: case 2011: return 57;
        case 2: case 3: return 155;
        case 4: return 52;
        case 5: return 54;
        case 6: case 8: return 53;
        case 7: return 58;
        case 91: return 153;
        case 92: return 154;
        case 93: return 151;
        case 2100: return 152;
        default: return 51;
        }
    }

    static String toText(Object value)
    {
        if (value instanceof byte[])
        {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        if (value instanceof BigDecimal)
        {
            // toPlainString avoids exponent notation, so a BigDecimal of 1E+3 becomes "1000".
            return ((BigDecimal) value).toPlainString();
        }
        return value == null ? null : value.toString();
    }

    static boolean toBoolean(Object value, ExceptionFactory exceptions) throws SQLException
    {
        if (value instanceof Boolean)
        {
            return (Boolean) value;
        }
        if (value instanceof String)
        {
            String s = ((String) value).trim();
            // "true" and "false" are matched ignoring case and surrounding blanks. Any other text
            // must be a number, which is true when non-zero, so "2" is true and "yes" fails with
            // 6024.
            return s.equalsIgnoreCase("true") || (!s.equalsIgnoreCase("false") && toNumber(s, exceptions).signum() != 0);
        }
        return value != null && toNumber(value, exceptions).signum() != 0;
    }

    /**
     * The value as a number; text that is not a number fails with 6024.
     */
    static BigDecimal toNumber(Object value, ExceptionFactory exceptions) throws SQLException
    {
        try
        {
            if (value instanceof BigDecimal)
            {
                return (BigDecimal) value;
            }
            if (value instanceof Boolean)
            {
                return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
            }
            if (value instanceof Double || value instanceof Float)
            {
                // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
                // 0.1000000000000000055511151231257827021181583404541015625; NaN and infinity
                // throw NumberFormatException.
                return new BigDecimal(((Number) value).doubleValue());
            }
            return new BigDecimal(value.toString().trim());
        }
        catch (RuntimeException ex)
        {
            // A null value failing at toString and unparsable text both end up here, so every
            // failure reports code 6024.
            throw exceptions.create(6024);
        }
    }
}
