/*
 * Encodes a TIME parameter as type code 3 followed by hour, minute and second bytes taken in the
 * connection's client calendar zone; milliseconds are not sent. The last Time and zone are kept,
 * so an unchanged pair writes only an empty marker. A null writes the null marker and forces the
 * next value out in full.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.ParameterValue;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Time;
import java.util.Calendar;
import java.util.TimeZone;

class TimeCodec extends ValueEncoder {
    private Time lastTime;
    private TimeZone lastTimeZone;
    
    static final int TYPE_CODE = 3;
    
    TimeCodec(DDCloudImplConnection p_connection) {
        super(p_connection);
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
                Time value = data.getTime(connection.exceptions);
                Calendar clientCalendar = connection.getClientCalendar();
                TimeZone timeZone = clientCalendar.getTimeZone();
                // The zone is compared too, because the same instant gives different hour fields
                // in another zone.
                if (resend || !value.equals(lastTime) || !timeZone.equals(lastTimeZone)) {
                    // Moves the calendar returned by getClientCalendar to the value's instant
                    // before its fields are read.
                    clientCalendar.setTimeInMillis(value.getTime());
                    out.writeByte(TYPE_CODE);
                    out.writeByte(clientCalendar.get(Calendar.HOUR_OF_DAY));
                    out.writeByte(clientCalendar.get(Calendar.MINUTE));
                    out.writeByte(clientCalendar.get(Calendar.SECOND));
                    lastTime = value;
                    lastTimeZone = timeZone;
                    resend = false;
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
