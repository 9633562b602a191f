package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.BaseFloatData;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Reads a float: one status byte, then the four-byte value when the status is non-negative.
 */
class FloatCodec extends BaseFloatData implements ColumnCodec {
    
    FloatCodec(BaseConnection p_connection) {
        super(p_connection, ColumnCodec.ARRAY_CODE);
    }

    public void writeValue(CloudRequest p_result)
            throws SQLException {

        MessageReader in = p_result.response;
        try {
            byte value = in.readByte();
            if (value >= 0) {
                isNull = false;
                this.value = in.readFloat();
            }
            else if (value == -3) {
                return;
            }
            else if (value == -1) {
                isNull = true;
                return;
            }
            else {
                // Any other negative status starts an error record; the reader is rewound before
                // readServerError parses it.
                in.rewind();
                throw ((DDCloudImplConnection)baseConnection.implConnection).readServerError(in, p_result);
            }
        }
        catch (IOException e) {
            throw baseConnection.getExceptions().toSQLException(e);
        }
    }

    public boolean tryWriteValue(CloudRequest p_result) throws SQLException {
        writeValue(p_result);
        return true;
    }
}
