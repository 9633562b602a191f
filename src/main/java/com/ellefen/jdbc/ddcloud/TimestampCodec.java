/*
 * Encodes a TIMESTAMP parameter field by field, remembering each field last sent so an identical
 * timestamp writes only an empty marker. A null parameter writes the null marker and sets resend,
 * which forces the next value to be written in full. The constructor sets precision 29 and scale 9
 * on the encoder.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.DateTimeFields;
import com.ellefen.jdbc.ddcloudbase.ParameterValue;

import java.io.IOException;
import java.sql.SQLException;

class TimestampCodec extends ValueEncoder {

    private short lastYear;
    private int lastMonth, lastDay, lastHour;
    private int lastMinute, lastSecond;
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
                // The year, month, day, hour, minute and second fields go on the wire in that order.
                short year = (short)timestamp.getYear();
                int month = timestamp.getMonth();
                int day = timestamp.getDay();
                int hour = timestamp.getHour();
                int minute = timestamp.getMinute();
                int second = timestamp.getSecond();
                int fraction = timestamp.getNanos();
                if (resend || year != lastYear
                        || month != lastMonth
                        || day != lastDay
                        || hour != lastHour
                        || minute != lastMinute
                        || second != lastSecond
                        || fraction != lastFraction) {
                    // The leading byte is the payload length: a two-byte year and five single
                    // bytes make 7, and a nonzero four-byte fraction makes 11.
                    if (fraction == 0) {
                        out.writeByte(7);
                    }
                    else {
                        out.writeByte(11);
                    }
                    lastYear = year;
                    out.writeShort(year);
                    lastMonth = month;
                    // The month goes out one higher than getMonth returns, matching the one-based
                    // month byte that DateCodec reads back with minus one.
                    out.writeByte(month + 1);
                    lastDay = day;
                    out.writeByte(day);
                    lastHour = hour;
                    out.writeByte(hour);
                    lastMinute = minute;
                    out.writeByte(minute);
                    lastSecond = second;
                    out.writeByte(second);
                    // A zero fraction is not written at all, so a reader tells the two forms apart
                    // only by the 7 or 11 length byte.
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
