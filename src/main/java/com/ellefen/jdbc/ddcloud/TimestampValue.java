/*
 * Holds a millisecond timestamp column as raw bytes: an eight-byte big-endian millisecond count
 * and, when all 12 bytes arrived, a four-byte nanosecond field. writeValue copies the bytes after
 * a length check, and decodeFields assembles millis and nanos. toDateTime wraps them in a
 * Timestamp, replaces its nanos with the decoded field, and builds DateTimeFields from it.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.BaseDateTimeValue;
import com.ellefen.jdbc.ddcloudbase.BaseValue;
import com.ellefen.jdbc.ddcloudbase.DateTimeFields;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;

public class TimestampValue extends BaseDateTimeValue implements ColumnCodec
{
    /**
     * Encoded length including nanos; shorter values decode with nanos 0.
     */
    static final int LENGTH = 12;
    private long millis;
    private int nanos;

    public TimestampValue(final BaseConnection cnct, final int scale) {
        super(cnct, ColumnCodec.TIMESTAMP_MILLIS_CODE, scale, LENGTH);
    }

    public TimestampValue(final TimestampValue v) {
        super(v.connection, ColumnCodec.TIMESTAMP_MILLIS_CODE, v.scale, LENGTH);
        this.millis = v.millis;
        this.nanos = v.nanos;
        // The test assigns isNull and length from v; bytes are copied only when the value is
        // non-null with a positive length.
        if (!(isNull = v.isNull) && (super.length = v.length) > 0) {
            System.arraycopy(v.bytes, 0, super.bytes, 0, v.length);
        }
    }

    @Override
    public BaseValue copy()
            throws SQLException {
        return new TimestampValue(this);
    }

    public void writeValue(final StatementExecutor execution)
            throws SQLException {
        final MessageReader msg = execution.response;
        try {
            // A negative byte is a marker: -3 leaves the value as it was, -1 sets null, and others
            // are server errors read after one skipped byte.
            byte bytes = msg.readByte();
            if (bytes < 0) {
                if (bytes == -3) {
                    return;
                }
                else if (bytes == -1) {
                    isNull = true;
                    return;
                }
                msg.readUnsignedByte();
                throw ((DDCloudImplConnection) this.connection
                        .implConnection).readErrors(msg, execution);
            }
            // scalar value
            if (bytes > super.bytes.length) {
                // Oversized lengths fail before any read and surface as SQLException via the
                // catch.
                throw new IOException("Invalid timestamp value length: " + bytes);
            }
            isNull = false;
            msg.readBytes(super.bytes, 0, bytes);
            super.length = bytes;
        } catch (IOException ex) {
            throw this.connection.getExceptions()
                    .wrap(ex);
        }
    }

    @Override
    public boolean tryWriteValue(
            final StatementExecutor execution)
            throws SQLException {
        this.writeValue(execution);
        return true;
    }

    @Override
    protected DateTimeFields toDateTime(
            final Calendar calendar)
            throws SQLException {
        decodeFields();
        final Timestamp timestamp = new Timestamp(this.millis);
        // setNanos overrides the sub-second part derived from millis, so the decoded nanos field
        // alone sets the fraction.
        timestamp.setNanos(this.nanos);
        return new DateTimeFields(timestamp, calendar);
    }

    final void decodeFields() {
        // Bytes 0 to 3 form the high 32 bits and bytes 4 to 7 the low 32 bits. The low half is
        // masked with 0xffffffffL so it stays unsigned. For example, seven zero bytes before 0x03
        // and 0xE8 give 1000 ms.
        this.millis =
                (((long) super.bytes[0] << 56) +
                        ((long) (super.bytes[1] & 0xff) << 48) +
                        ((long) (super.bytes[2] & 0xff) << 40) + ((long) (super.bytes[3] & 0xff) << 32) + ((((super.bytes[4] << 24) +
                                ((super.bytes[5] & 0xff) << 16) +
                                ((super.bytes[6] & 0xff) << 8) +
                                ((super.bytes[7] & 0xff) << 0) &
                                0xffffffffL))));
        // Bytes 8 to 11 give nanos only at full length; for example, 0, 0, 0x01 and 0x00 give 256.
        if (super.length >= LENGTH) {
            this.nanos =
                    ((super.bytes[8] << 24) +
                            ((super.bytes[9] & 0xff) << 16) +
                            ((super.bytes[10] & 0xff) << 8) +
                            ((super.bytes[11] & 0xff) << 0));
        }
        else {
            this.nanos = 0;
        }
    }
}
