package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.BaseData;
import com.ellefen.jdbc.ddcloudbase.BaseDecimalData;
import com.ellefen.jdbc.ddcloudbase.ExceptionFactory;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

/**
 * Reads decimal values as raw bytes, a scale followed by a two's-complement unscaled integer, and
 * decodes them only on request.
 */
public class DecimalCodec extends BaseDecimalData implements ColumnCodec {

    /**
     * Approximate number of bits per decimal digit
     */
    static final double LOG2_10 = 3.322;
    
    /**
     * Estimates the byte buffer size from the digit count; e.g. precision 10, scale 2 gives
     * (int)(1.0 + 10 * 3.322) = 34, 34 / 8 = 4, plus 3 = 7. A negative scale adds its magnitude to
     * the digits, so precision 10 with scale -3 gives 8.
     */
    static final int byteLength(int p_precision, int p_scale) {
        if (p_precision <= 0) {
            // unknown precision: use a default length
            return 64;
        }
        else if (p_precision > 4900) {
            // use a big default if in overflow of precision
            return 2048;
        }
        
        // bytes needed for the digits of precision - min(0, scale),
        // plus a fixed overhead
        return 3 + (int)(1.0 + (p_precision
                - (p_scale < 0 ? p_scale : 0)) * LOG2_10) / 8;
    }

    final int precision;
    int roundingMode;
    
    final DDCloudImplConnection connection;
    byte[][] buffers;
    
    DecimalCodec(BaseConnection p_connection, DDCloudImplConnection p_driverConn,
            int byteLimit, int precision, int scale) {
        super(p_connection, ColumnCodec.DECIMAL_CODE, precision, scale, byteLimit);
        this.connection = p_driverConn;
        this.precision = precision;
        this.roundingMode = -1;
    }

    public DecimalCodec(DecimalCodec p_value) {
        super(p_value.baseConnection, ColumnCodec.DECIMAL_CODE,
                p_value.precision, p_value.getScale(), p_value.getByteLimit());
        this.precision = p_value.precision;
        this.connection = p_value.connection;
        this.roundingMode = p_value.roundingMode;
        if (!(isNull = p_value.isNull)) {
            if ((size = p_value.size) > 0)
                System.arraycopy(p_value.bytes, 0, bytes, 0, p_value.size);
        }
    }
    
    @Override
    public BaseData copy() throws SQLException {
        return new DecimalCodec(this);
    }
    
    /**
     * A requested scale equal to the value's scale returns the value as is, and a larger one pads
     * with zeros. A smaller one rounds with the mode from connection property 37, which is read
     * once and kept in roundingMode.
     */
    @Override
    public BigDecimal getBigDecimal(int p_scale, ExceptionFactory p_context)
            throws SQLException {

        BigDecimal bd = toBigDecimal(p_context);
        if (bd == null)
            return null;
        int valScale = bd.scale();
        if (p_scale == valScale) {
            return bd;
        }
        if (p_scale > valScale) {
            // Raising the scale never needs rounding, e.g. 1.5 at scale 3 becomes 1.500.
            return bd.setScale(p_scale);
        }
        if (this.roundingMode < 0)
            this.roundingMode = connection.serverDescriptor
                    .getValueC(37);
        return bd.setScale(p_scale, this.roundingMode);
    }

    public void writeValue(StatementExecutor p_result)
            throws SQLException {

        MessageReader in = p_result.response;
        try {
            // The signed count byte allows at most 127 data bytes; negative values are status
            // codes handled as in the other codecs.
            int count = in.readByte();
            if (count < 0) {
                if (count == -3) {
                    return;
                }
                else if (count == -1) {
                    isNull = true;
                    return;
                }
                else {
                    in.readUnsignedByte();
                    throw this.connection.readErrors(in, p_result);
                }
            }
            isNull = false;
            if (count > bytes.length) {
                throw this.baseConnection.getExceptions().createException(18008, new String[] {
                    Integer.toString(count), Integer.toString(bytes.length)
                }, "HYC00");
            }
            in.readBytes(bytes, 0, count);
            size = count;
        }
        catch (IOException e) {
            throw baseConnection.getExceptions().wrap(e);
        }
    }

    public boolean tryWriteValue(StatementExecutor p_result) throws SQLException {
        writeValue(p_result);
        return true;
    }

    @Override
    protected BigDecimal decodeDecimal() throws SQLException {
        // [scale] [big integer]
        int scale, offset;
        // Protocol versions above 8 send a two-byte big-endian scale, and earlier ones a single
        // signed byte. For example, 00 02 04 D2 gives scale 2 and unscaled 1234, which is 12.34.
        if (this.connection.protocolVersion > 8) {
            scale = (bytes[0] << 8) | (bytes[1] & 0xFF);
            offset = 2;
        }
        else {
            scale = bytes[0];
            offset = 1;
        }
        final int len = size - offset;
        // BigInteger needs an array of exactly the value's length, so one array per length is
        // reused rather than allocated for every row.
        final byte[] buffer = buffer(len);
        System.arraycopy(bytes, offset, buffer, 0, len);
        return new BigDecimal(new BigInteger(buffer), scale);
    }
    
    /**
     * Indexed by length - 1, so length must be between 1 and the byte limit; the returned array is
     * shared and overwritten by the next call with the same length.
     */
    private final byte[] buffer(int length) {
        if (this.buffers == null) {
            this.buffers = new byte[this.bytes.length][];
        }
        byte[] buffer = this.buffers[length - 1];
        if (buffer == null) {
            // create new shared buffer
            buffer = new byte[length];
            this.buffers[length - 1] = buffer;
        }
        return buffer;
    }
}
