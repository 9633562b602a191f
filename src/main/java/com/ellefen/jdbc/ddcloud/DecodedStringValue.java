/*
 * Decodes a string column. writeValue reads a compressed length and handles the negative markers.
 * It then converts that many bytes through decoder straight into the inherited chars array and
 * records the decoded char count as length. tryWriteValue just delegates.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageReader;
import com.ellefen.ddcloudutil.CharsetConverter;
import com.ellefen.ddcloudutil.DataException;
import com.ellefen.jdbc.ddcloudbase.BaseCharValue;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;

import java.io.IOException;
import java.sql.SQLException;

public class DecodedStringValue extends BaseCharValue implements ColumnCodec
{
    final CharsetConverter decoder;

    protected DecodedStringValue(final BaseConnection connection, final int maxLength,
            final CharsetConverter decoder)
    {
        super(connection, ColumnCodec.STRING_CODE, maxLength);
        this.decoder = decoder;
    }

    public void writeValue(final StatementExecutor execution)
            throws SQLException {
        final MessageReader msg = execution.response;
        try {
            // -3 leaves the value and null flag unchanged, and -1 marks null. Any other negative
            // is a server error, thrown after one skipped byte.
            final int len = msg.readCompressedInt();
            if (len < 0) {
                if (len == -3) {
                    return;
                }
                else if (len == -1) {
                    isNull = true;
                    return;
                }
                msg.readUnsignedByte();
                throw ((DDCloudImplConnection) this.connection
                        .implConnection).readErrors(msg, execution);
            }
            // scalar value
            isNull = false;
            final byte[] bytes = this.decoder.getByteBuffer(len);
            msg.readBytes(bytes, 0, len);
            // length holds the char count returned by decode, not the byte count len.
            length = this.decoder.decode(bytes, 0, len,
                    super.chars, 0);
        } catch (IOException ex) {
            throw this.connection.getExceptions()
                    .wrap(ex);
        } catch (DataException ex2) {
            throw this.connection.getExceptions()
                    .wrap(ex2);
        }
    }

    @Override
    public boolean tryWriteValue(
            final StatementExecutor execution)
            throws SQLException {
        // Failures are thrown by writeValue, so a normal return is always true.
        this.writeValue(execution);
        return true;
    }
}
