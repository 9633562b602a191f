package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.DateTimeFields;
import com.ellefen.jdbc.ddcloudbase.ParameterValue;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Encodes interval parameters as a millisecond long with an optional nanosecond int.
 */
class IntervalCodec extends ValueEncoder {

    private long lastValue;
    private int lastPrecision;
    
    IntervalCodec(DDCloudImplConnection p_connection) {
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
                DateTimeFields interval = data.getDateTime(connection.exceptions);
                long value = interval.getMillis();
                // The nanosecond field is held as precision; it is compared along with the millis,
                // so a change in either forces a full write.
                int precision = interval.getNanos();
                if (resend || value != lastValue || precision != lastPrecision) {
                    // The header is the byte count that follows: 8 for the long alone, or 12 with
                    // the 4-byte int appended.
                    if (precision == 0) {
                        out.writeByte(8);
                        out.writeLong(value);
                    }
                    else {
                        out.writeByte(12);
                        out.writeLong(value);
                        out.writeInt(precision);
                    }
                    lastValue = value;
                    lastPrecision = precision;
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
