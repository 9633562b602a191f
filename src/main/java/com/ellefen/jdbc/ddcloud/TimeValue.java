/*
 * Holds a time column as the raw received bytes: hour, minute and second in the first three,
 * optionally followed by a four-byte big-endian nanosecond count. writeValue copies the bytes, and
 * decodeFields unpacks the three clock fields on demand. toDateTime and getTime both build their
 * results from those fields; toDateTime pairs them with fixed year, month and day values.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.BaseTimeValue;
import com.ellefen.jdbc.ddcloudbase.BaseValue;
import com.ellefen.jdbc.ddcloudbase.DateTimeFields;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;

public class TimeValue extends BaseTimeValue implements ColumnCodec
{
    /**
     * Length that includes the nanosecond field; shorter values yield nanos 0.
     */
    private static final int LENGTH = 7;
    private int hour;
    private int minute;
    private int second;
    /**
     * Client calendar cached by the first getTime call made without a caller calendar, then reused
     * and cleared on each such call.
     */
    private Calendar calendar;

    TimeValue(final BaseConnection cnct) {
        super(cnct, ColumnCodec.TIME_CODE, 0, LENGTH, false);
    }

    public TimeValue(final TimeValue v) {
        super(v.connection, ColumnCodec.TIME_CODE, 0, LENGTH, false);
        this.hour = v.hour;
        this.minute = v.minute;
        this.second = v.second;
        // isNull and length are copied by the assignments in the test; raw bytes move only for a
        // non-null value with a positive length.
        if (!(isNull = v.isNull) && (super.length = v.length) > 0) {
            System.arraycopy(v.bytes, 0, super.bytes, 0, v.length);
        }
    }

    @Override
    public BaseValue copy()
            throws SQLException {
        return new TimeValue(this);
    }

    public void writeValue(final StatementExecutor execution)
            throws SQLException {
        final MessageReader msg = execution.response;
        try {
            // A negative first byte is a marker: -3 keeps the current value, -1 marks null, and
            // others are server errors read after skipping one byte.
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
                // Lengths beyond the byte array are refused here and wrapped as SQLException by
                // the catch.
                throw new IOException("Invalid time value length: " + bytes);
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
    {
        decodeFields();
        int nanos = 0;
        // Nanos come from bytes 3 to 6 only when the full length arrived; for example, 0, 0, 0x01
        // and 0x00 give 256.
        if (super.length >= LENGTH) {
            nanos = (super.bytes[3] << 24)
                    | ((super.bytes[4] & 0xff) << 16)
                    | ((super.bytes[5] & 0xff) << 8)
                    | (super.bytes[6] & 0xff);
        }
        return new DateTimeFields(1970, 0, 1, this.hour,
                this.minute, this.second, nanos, calendar);
    }

    @Override
    protected Time getTime(
            final java.util.Calendar calendar)
    {
        // Only hour, minute and second are set, on a calendar that is first cleared, so every
        // other field keeps its cleared value; that calendar's millisecond time becomes the Time.
        decodeFields();
        Calendar cal;
        if (calendar == null) {
            if (this.calendar == null) {
                this.calendar = this.connection
                        .implConnection.getClientCalendar();
            }
            cal = this.calendar;
        }
        else {
            cal = calendar;
        }
        cal.clear();
        cal.set(Calendar.HOUR, this.hour);
        cal.set(Calendar.MINUTE, this.minute);
        cal.set(Calendar.SECOND, this.second);
        return new Time(cal.getTimeInMillis());

    }

    final void decodeFields() {
        this.hour = super.bytes[0];
        this.minute = super.bytes[1];
        this.second = super.bytes[2];
    }
}
