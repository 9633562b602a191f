/*
 * Base for decimal column values held as raw bytes in a buffer of byteLimit bytes. Subclasses
 * decode the bytes in decodeDecimal, and toBigDecimal returns null for SQL NULL before any
 * decoding happens.
 */
package com.ellefen.jdbc.ddcloudbase;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.Calendar;

/**
 * Holds a decimal as the bytes read; subclasses decode them.
 */
public abstract class BaseDecimalData extends BaseData
{
    public final byte[] bytes;
    public int size;
    private final int scale;

    protected BaseDecimalData(BaseConnection connection, int code, int precision, int scale, int byteLimit)
    {
        super(connection, code);
        this.scale = scale;
        this.bytes = new byte[byteLimit];
    }

    public int getScale()
    {
        return scale;
    }

    public int getByteLimit()
    {
        return bytes.length;
    }

    protected abstract BigDecimal decodeDecimal() throws SQLException;

    public BigDecimal toBigDecimal(ExceptionFactory exceptions) throws SQLException
    {
        return isNull ? null : decodeDecimal();
    }

    /**
     * Rounds half up to the requested scale: 1.235 at scale 2 gives 1.24, -1.235 gives -1.24, and
     * 1.2 at scale 3 pads to 1.200.
     */
    public BigDecimal getBigDecimal(int scale, ExceptionFactory exceptions) throws SQLException
    {
        BigDecimal value = toBigDecimal(exceptions);
        return value == null ? null : value.setScale(scale, RoundingMode.HALF_UP);
    }

    @Override
    public Object getObject(Calendar calendar) throws SQLException
    {
        // toBigDecimal does not use its exception factory, so none is passed.
        return toBigDecimal(null);
    }
}
