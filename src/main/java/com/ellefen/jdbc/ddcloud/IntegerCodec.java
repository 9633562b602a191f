/*
 * Reads a length-prefixed byte column registered under BINARY_CODE. A four-byte signed int gives
 * either the byte count or a status, and the bytes are copied into the inherited buffer with size
 * set to the count. Status -1 marks NULL, and -3 returns leaving the previous contents in place.
 * Other negative values are parsed as a server error and thrown.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.BaseIntegerData;

import java.io.IOException;
import java.sql.SQLException;

public class IntegerCodec extends BaseIntegerData implements ColumnCodec {
    
    IntegerCodec(BaseConnection p_connection, int p_bufferLength) {
        super(p_connection, ColumnCodec.BINARY_CODE, p_bufferLength);
    }

    public void writeValue(StatementExecutor p_result)
            throws SQLException {
        
        MessageReader in = p_result.response;
        try {
            int length = in.readInt();
            if (length >= 0) {
                isNull = false;
                // A count larger than the buffer is rejected with error 18008 and SQLState HYC00
                // before any data is read, so the stream stays at the start of the payload.
                if (length > bytes.length) {
                    throw baseConnection.getExceptions().createException(18008, new String[] {
                        Integer.toString(length), Integer.toString(bytes.length)
                    }, "HYC00");
                }
                in.readBytes(bytes, 0, length);
                size = length;
            }
            else if (length == -3) {
                return;
            }
            else if (length == -1) {
                isNull = true;
                return;
            }
            else {
                // Skips the message type byte that follows the status before readErrors parses the error.
                in.readUnsignedByte();
                throw ((DDCloudImplConnection)baseConnection.implConnection).readErrors(in, p_result);
            }
        }
        catch (IOException e) {
            throw baseConnection.getExceptions().wrap(e);
        }
    }

    public boolean tryWriteValue(StatementExecutor p_result) throws SQLException {
        writeValue(p_result);
        return true;
    }
}
