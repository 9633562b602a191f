/*
 * Encodes an interval parameter as milliseconds plus optional nanoseconds, and writes only an
 * empty marker when both match the values last sent. A null parameter writes the null marker and
 * sets resend, so the next non-null value is written in full.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.DateTimeFields;
import com.ellefen.jdbc.ddcloudbase.ParameterValue;

import java.io.IOException;
import java.sql.SQLException;

class IntervalCodec extends ValueEncoder {

    private long lastValue;
    private int lastNanos;
    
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
                // The nanosecond field is compared along with the millis, so a change in either forces
                // a full write.
                int nanos = interval.getNanos();
                if (resend || value != lastValue || nanos != lastNanos) {
                    // The leading byte is the payload length: 8 for the long alone, or 12 when the
                    // four-byte nanos follow. For 1500 ms and 250 nanos it writes 12, 1500, 250.
                    if (nanos == 0) {
                        out.writeByte(8);
                        out.writeLong(value);
                    }
                    else {
                        out.writeByte(12);
                        out.writeLong(value);
                        out.writeInt(nanos);
                    }
                    lastValue = value;
                    lastNanos = nanos;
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
