/*
 * Encodes a SMALLINT parameter as type code 2 followed by the two-byte value, or as an empty
 * marker when the value equals the last one written and no resend is pending. A null writes the
 * null marker and forces the next value out in full.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.ParameterValue;

import java.io.IOException;
import java.sql.SQLException;

class ShortValueCodec extends ValueEncoder {
    /**
     * Last value written; it is compared only while resend is false.
     */
    private short lastValue;
    
    static final int TYPE_CODE = 2;
    
    ShortValueCodec(DDCloudImplConnection p_connection) {
        super(p_connection);
        setSigned(true);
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
                short value = data.getShort(connection.exceptions);
                if (resend || value != lastValue) {
                    out.writeByte(TYPE_CODE);
                    lastValue = value;
                    out.writeShort(value);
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
