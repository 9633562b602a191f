/*
 * Reads a BOOLEAN column cell from a statement response, where one status byte carries both the
 * null state and the value. A non-negative byte sets the value to whether it is nonzero. A -1
 * marks NULL, and -3 returns leaving the value and null flag from the earlier read untouched. Any
 * other negative byte hands the stream to the connection's error parser, whose exception is
 * thrown, and an IOException is wrapped as a SQLException.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseBooleanData;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;

import java.io.IOException;
import java.sql.SQLException;

public class BooleanCodec extends BaseBooleanData implements ColumnCodec {
    
    public BooleanCodec(BaseConnection p_connection) {
        super(p_connection, ColumnCodec.BOOLEAN_CODE);
    }

    public void writeValue(StatementExecutor p_result)
            throws SQLException {

        MessageReader in = p_result.response;
        try {
            byte value = in.readByte();
            if (value >= 0) {
                isNull = false;
                this.value = (value != 0);
            }
            else if (value == -3) {
                return;
            }
            else if (value == -1) {
                isNull = true;
                return;
            }
            else {
                // Other negative bytes start an error record; the message type byte that
                // follows the status is skipped before readErrors parses the error.
                in.readUnsignedByte();
                throw ((DDCloudImplConnection)baseConnection.implConnection).readErrors(in, p_result);
            }
        }
        catch (IOException e) {
            throw baseConnection.getExceptions().wrap(e);
        }
    }

    /**
     * Returns true whenever writeValue returns, since writeValue either stores a result or throws.
     */
    public boolean tryWriteValue(StatementExecutor p_result) throws SQLException {
        writeValue(p_result);
        return true;
    }
}
