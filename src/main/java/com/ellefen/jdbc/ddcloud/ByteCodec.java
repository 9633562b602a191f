/*
 * Reads a TINYINT column cell: one status byte, followed by the value byte only when the status is
 * non-negative. Status -1 sets NULL, and -3 returns without reading more, so the value and null
 * flag from the earlier read stay. Other negative statuses are parsed as a server error and
 * thrown, and an IOException from the stream is wrapped as a SQLException.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseByteData;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;

import java.io.IOException;
import java.sql.SQLException;

public class ByteCodec extends BaseByteData implements ColumnCodec {
    
    ByteCodec(BaseConnection p_connection) {
        super(p_connection, ColumnCodec.TINYINT_CODE);
    }

    public void writeValue(StatementExecutor p_result)
            throws SQLException {

        MessageReader in = p_result.response;
        try {
            byte header = in.readByte();
            if (header >= 0) {
                isNull = false;
                // The status byte only signals presence; the value is the next byte, so status 0
                // followed by 5 stores 5.
                value = in.readByte();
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
