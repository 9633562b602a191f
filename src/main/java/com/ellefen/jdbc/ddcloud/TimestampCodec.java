package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.DateTimeFields;
import com.ellefen.jdbc.ddcloudbase.ParameterValue;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Encodes date-time parameters, writing the full value only when a field differs from the last one
 * sent.
 */
class TimestampCodec extends ValueEncoder {

    private short lastSign;
    private int lastPrecision, lastScale, lastLength;
    private int lastOffsetHours, lastOffsetMinutes;
    private int lastFraction;
    
    TimestampCodec(DDCloudImplConnection p_connection) {
        super(p_connection);
        setPrecision(29);
        setScale(9);
    }

    @Override
    final void encode(ParameterValue data, MessageWriter out,
            StatementExecutor p_result) throws SQLException {
        try {
            if (data.isNull()) {
                out.writeNull();
                resend = true;
            }
            else {
                DateTimeFields timestamp = data.getDateTime(connection.exceptions);
                // The year, month, day, hour, minute and second fields are held in sign,
                // precision, scale, length, offsetHours and offsetMinutes, and go on the wire in
                // that order.
                short sign = (short)timestamp.getYear();
                int precision = timestamp.getMonth();
                int scale = timestamp.getDay();
                int length = timestamp.getHour();
                int offsetHours = timestamp.getMinute();
                int offsetMinutes = timestamp.getSecond();
                int fraction = timestamp.getNanos();
                if (resend || sign != lastSign
                        || precision != lastPrecision
                        || scale != lastScale
                        || length != lastLength
                        || offsetHours != lastOffsetHours
                        || offsetMinutes != lastOffsetMinutes
                        || fraction != lastFraction) {
                    // The header is the byte count that follows: a short (2) plus five single
                    // bytes gives 7, or 11 with the 4-byte nanosecond int.
                    if (fraction == 0) {
                        out.writeByte(7);
                    }
                    else {
                        out.writeByte(11);
                    }
                    lastSign = sign;
                    out.writeShort(sign);
                    lastPrecision = precision;
                    // This field is sent one higher than it is held, so 0 goes out as 1.
                    out.writeByte(precision + 1);
                    lastScale = scale;
                    out.writeByte(scale);
                    lastLength = length;
                    out.writeByte(length);
                    lastOffsetHours = offsetHours;
                    out.writeByte(offsetHours);
                    lastOffsetMinutes = offsetMinutes;
                    out.writeByte(offsetMinutes);
                    // Nanoseconds are written only when nonzero, matching the 7-byte header.
                    if (fraction != 0)
                        out.writeInt(fraction);
                    lastFraction = fraction;
                }
                else {
                    out.writeEmpty();
                }
            }
        }
        catch (IOException e) {
            throw connection.exceptions.wrap(e);
        }
    }
}
