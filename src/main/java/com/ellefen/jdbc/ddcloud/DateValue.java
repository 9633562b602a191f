/*
 * Holds a timestamp column as the raw bytes received and decodes them into date-time fields only
 * when toDateTime asks. writeValue reads a length byte and copies that many bytes. decodeFields
 * unpacks a two-byte big-endian year; one-byte month, day, hour, minute and second; and a
 * four-byte nanos value when all 11 bytes are present. The copy constructor duplicates both the
 * decoded fields and the raw bytes.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.BaseDateTimeValue;
import com.ellefen.jdbc.ddcloudbase.BaseValue;
import com.ellefen.jdbc.ddcloudbase.DateTimeFields;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Calendar;

public class DateValue extends BaseDateTimeValue implements ColumnCodec
{
    /**
     * Full encoded length including nanoseconds; shorter values decode with nanos 0.
     */
    static final int LENGTH = 11;
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int second;
    private int nanos;

    public DateValue(final BaseConnection cnct, final int scale) {
        super(cnct, ColumnCodec.TIMESTAMP_CODE, scale, LENGTH);
    }

    public DateValue(final DateValue v) {
        super(v.connection, ColumnCodec.TIMESTAMP_CODE, v.scale, LENGTH);
        this.year = v.year;
        this.month = v.month;
        this.day = v.day;
        this.hour = v.hour;
        this.minute = v.minute;
        this.second = v.second;
        this.nanos = v.nanos;
        // The assignments inside the test copy isNull and length even when no bytes move; bytes
        // are copied only for a non-null value with a positive length.
        if (!(isNull = v.isNull) && (super.length = v.length) > 0) {
            System.arraycopy(v.bytes, 0, super.bytes, 0, v.length);
        }
    }

    @Override
    public BaseValue copy()
            throws SQLException {
        return new DateValue(this);
    }

    public void writeValue(final StatementExecutor execution)
            throws SQLException {
        final MessageReader msg = execution.response;
        try {
            // A negative byte is a marker: -3 keeps the current value, -1 marks null, and anything
            // else is a server error read after skipping one byte.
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
                // A length beyond the byte array is rejected before reading and becomes an
                // SQLException through the catch below.
                throw new IOException("Invalid date value length: " + bytes);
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
        return new DateTimeFields(this.year, this.month,
                this.day, this.hour, this.minute, this.second, this.nanos,
                calendar);
    }

    final void decodeFields() {
        // Bytes 0 and 1 form the year big-endian, for example 0x01 and 0x02 give 258.
        this.year = ((super.bytes[0] & 0xff) << 8)
                + ((super.bytes[1] & 0xff) << 0);
        // The stored month is one higher than the field passed on, so a byte of 1 becomes 0.
        this.month = super.bytes[2] - 1;
        this.day = super.bytes[3];
        this.hour = super.bytes[4];
        this.minute = super.bytes[5];
        this.second = super.bytes[6];
        // Nanos are read only at exactly LENGTH bytes; for example, bytes 0, 0, 0x03 and 0xE8 give
        // 1000.
        if (super.length == LENGTH) {
            this.nanos =
                    ((super.bytes[7] & 0xff) << 24) +
                            ((super.bytes[8] & 0xff) << 16) +
                            ((super.bytes[9] & 0xff) << 8) +
                            ((super.bytes[10] & 0xff) << 0);
        }
        else {
            this.nanos = 0;
        }
    }
}
