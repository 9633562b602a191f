package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.BaseSmallIntData;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Reads an INTEGER: one status byte, then the four-byte value when the status is non-negative.
 */
public class SmallIntCodec extends BaseSmallIntData implements ColumnCodec {
    
    SmallIntCodec(BaseConnection p_connection) {
        super(p_connection, ColumnCodec.INTEGER_CODE);
    }

    public void writeValue(StatementExecutor p_result)
            throws SQLException {

        MessageReader in = p_result.response;
        try {
            byte header = in.readByte();
            if (header >= 0) {
                isNull = false;
                this.value = in.readInt();
            }
            else if (header == -3) {
                return;
            }
            else if (header == -1) {
                isNull = true;
                return;
            }
            else {
                // Any other negative status starts an error record; the message type byte that
                // follows the status is skipped before readErrors parses the error.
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
