/*
 * Encodes a string parameter, sending the full string only when it differs from the last one
 * written and only a terminator when it repeats. Unlike the other encoders, a null parameter
 * writes an end marker. It also sets resend, so the next string is written in full.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.ParameterValue;

import java.io.IOException;
import java.sql.SQLException;

class StringColumnCodec extends ValueEncoder {
    
    private String lastString;
    
    StringColumnCodec(DDCloudImplConnection p_connection) {
        super(p_connection);
    }

    @Override
    final void encode(ParameterValue data, MessageWriter out,
            StatementExecutor p_result) throws SQLException {
        try {
            if (data.isNull()) {
                out.writeEnd();
                resend = true;
            }
            else {
                String value = data.getString(-1, connection.exceptions);
                // The length comparison rejects most changed strings before the full equals runs.
                if (resend || value.length() != lastString.length()
                        || !value.equals(lastString)) {
                    lastString = value;
                    out.writeString(value);
                    resend = false;
                }
                else {
                    out.writeTerminator();
                }
            }
        }
        catch (IOException e) {
            throw connection.exceptions.wrap(e);
        }
    }

}
