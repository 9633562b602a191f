/*
 * Decodes a small integer column: a signed marker byte comes first, then the value, which is read
 * as a two-byte short into value.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageReader;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.BaseSmallIntValue;

import java.io.IOException;
import java.sql.SQLException;

public class ByteValue extends BaseSmallIntValue implements ColumnCodec
{
    public ByteValue(final BaseConnection connection) {
        super(connection, ColumnCodec.SMALLINT_CODE);
    }

    public void writeValue(final StatementExecutor execution) throws SQLException
    {
        final MessageReader msg = execution.response;
        try {
            // -3 keeps the previous value and null flag, and -1 marks null. Any other negative
            // skips one byte, then throws the error that readErrors reads from msg. Zero or
            // positive goes on to readShort.
            byte b = msg.readByte();
            if (b < 0) {
                if (b == -3) {
                    return;
                }
                else if (b == -1) {
                    isNull = true;
                    return;
                }
                msg.readUnsignedByte();
                throw ((DDCloudImplConnection) this.connection
                        .implConnection).readErrors(msg, execution);
            }
            // scalar value
            isNull = false;
            this.value = msg.readShort();
        } catch (IOException ex) {
            throw this.connection.getExceptions()
                    .wrap(ex);
        }
    }

    @Override
    public boolean tryWriteValue(
            final StatementExecutor execution)
            throws SQLException {
        // Errors leave writeValue as exceptions, so every normal return is true.
        this.writeValue(execution);
        return true;
    }
}
