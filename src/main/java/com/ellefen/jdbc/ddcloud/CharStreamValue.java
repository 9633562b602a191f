/*
 * Decodes a long character column using the same stream protocol as the binary stream value, but
 * converts bytes to chars through decoder. writeValue first resets state and releases the previous
 * stream. It then either decodes an inline value or, for a -4 marker, pulls parts with fetchPart
 * and decodes each chunk in readChunks into the CharStore. encoder and totalLength survive between
 * rows to decide whether a clear is sent. tryWriteValue skips a value without decoding, and
 * getLong parses the text as a number.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.ExecutionStreamId;
import com.ellefen.cloud.message.MessageReader;
import com.ellefen.ddcloudutil.CharsetConverter;
import com.ellefen.ddcloudutil.DataException;
import com.ellefen.jdbc.ddcloudbase.BaseCharStreamValue;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.CharStore;
import com.ellefen.jdbc.ddcloudbase.ExceptionFactory;

import java.io.IOException;
import java.sql.SQLException;

public class CharStreamValue extends BaseCharStreamValue implements ColumnCodec
{
    final CharsetConverter decoder;
    /**
     * Limit read from the server descriptor; when the prior stream's totalLength exceeds it,
     * writeValue sends a clear for that stream.
     */
    final int inlineThreshold;
    /**
     * Reused stream id holder; a streamId of 0 means no stream is outstanding.
     */
    private ExecutionStreamId encoder;
    private long totalLength;

    public CharStreamValue(final BaseConnection connection, final DDCloudImplConnection cloudConnection,
            final CharsetConverter decoder)
    {
        super(connection, ColumnCodec.LONG_STRING_CODE);
        this.decoder = decoder;
        this.inlineThreshold = cloudConnection.serverDescriptor
                .getValueC(33);
    }

    public void writeValue(final StatementExecutor execution) throws SQLException
    {
        final MessageReader msg = execution.response;
        // resetState runs before the stream release and the marker read, so even the -3 and -1
        // outcomes follow it.
        resetState();
        // The previous stream is cleared on the server only above inlineThreshold; the local id is
        // cleared whenever a stream id is held.
        if (this.encoder != null && this.encoder.streamId != 0) {
            if (this.totalLength > this.inlineThreshold) {
                execution.connection.getSendBuffer().sendClear(
                        this.encoder);
            }
            this.encoder.clear();
        }
        this.totalLength = 0;
        try {
            int b = msg.readCompressedInt();
            if (b < 0) {
                if (b == -3) {
                    return;
                }
                else if (b == -1) {
                    isNull = true;
                    return;
                }
                else if (b == -4) {
                    isNull = false;
                    // First use allocates a 2048-char store; later rows empty the existing store
                    // so appends in readChunks start at position 0.
                    if (super.buffer == null) {
                        super.buffer = new CharStore(2048, this.connection
                                .getExceptions());
                    }
                    else {
                        super.buffer.clear();
                    }
                    msg.readUnsignedByte();
                    // fetchPart consumes the stream id, so the total length can only be read from
                    // msg afterwards.
                    MessageReader part = fetchPart(msg, execution);
                    this.totalLength = msg.readCompressedLong();
                    // Each part that ends in -4 is followed by a skipped byte and a new stream id,
                    // which fetchPart reads from that part.
                    while (readChunks(part)) {
                        part.readUnsignedByte();
                        part = fetchPart(part, execution);
                    }
                    return;
                }
                else if (b == -2) {
                    msg.readUnsignedByte();
                    // One byte is skipped, then the error read by readErrors is thrown.
                    throw execution.connection.readErrors(msg,
                            execution);
                }
                return;
            }
            isNull = false;
            if (super.buffer == null) {
                super.buffer = new CharStore(2048, this.connection
                        .getExceptions());
            }
            else {
                super.buffer.clear();
            }
            // loaded is set here only on the inline path; the streamed path does not touch it.
            super.loaded = true;
            // The decoder's buffers are grown to hold b bytes before reading. n, the decoded char
            // count, is what gets stored at position 0.
            this.decoder.ensureCapacity(b);
            final byte[] b4 = this.decoder.getBytes();
            msg.readBytes(b4, 0, b);
            final char[] c = this.decoder.getChars();
            final int n = this.decoder.decode(b4, 0,
                    b, c, 0);
            super.buffer.write(0, c, 0, n);
        } catch (IOException ex) {
            throw this.connection.getExceptions()
                    .wrap(ex);
        } catch (DataException ex2) {
            throw this.connection.getExceptions()
                    .wrap(ex2);
        }
    }

    /**
     * Consumes one value without decoding it. A stream records its id and execution id and skips
     * the length. -2 returns false, leaving the error unread. Inline bytes are read only to
     * advance msg.
     */
    public boolean tryWriteValue(
            final StatementExecutor execution)
            throws SQLException {
        final MessageReader msg = execution.response;
        try {
            int b = msg.readCompressedInt();
            if (b < 0) {
                if (b == -1) {
                    this.isNull = true;
                    return true;
                }
                else if (b == -4) {
                    if (this.encoder == null) {
                        this.encoder = new ExecutionStreamId();
                    }
                    msg.readUnsignedByte();
                    this.encoder.read(msg);
                    execution.execId = this.encoder.executionId;
                    msg.readCompressedLong(); // length
                    return true;
                }
                else {
                    if (b == -2) {
                        return false;
                    }
                    return true;
                }
            }
            // scalar values
            final byte[] bytes = this.decoder.getByteBuffer(b);
            if (b != 0) {
                msg.readBytes(bytes, 0, b);
            }
            return true;
        } catch (IOException ex) {
            throw this.connection.getExceptions()
                    .wrap(ex);
        }
    }

    /**
     * A null value gives 0; otherwise the full text is trimmed and parsed, so " 42 " gives 42. An
     * SQLException passes through unchanged, while any other failure is replaced by
     * exceptions.create(6024).
     */
    @Override
    public long getLong(final ExceptionFactory exceptions)
            throws SQLException {
        if (this.isNull) {
            return 0L;
        }
        else {
            try {
                return this.toLong(this.getString(-1, exceptions)
                        .trim());
            } catch (Exception ex) {
                if (ex instanceof SQLException) {
                    throw (SQLException) ex;
                }
                else {
                    throw exceptions.create(6024);
                }
            }
        }
    }

    /**
     * Reads a stream id from msg, copies its execution id to the executor, and returns the reply
     * reader from sendContinue.
     */
    private final MessageReader fetchPart(
            final MessageReader msg, final StatementExecutor execution)
            throws IOException, SQLException {
        if (this.encoder == null) {
            this.encoder = new ExecutionStreamId();
        }
        this.encoder.read(msg);
        execution.execId = this.encoder.executionId;
        return execution.connection
                .getSendBuffer().sendContinue(this.encoder);
    }

    /**
     * Decodes length-prefixed byte chunks and appends them after the current store length. offset
     * advances by decoded chars, so with 10 chars stored and chunks decoding to 4 and 6 chars, the
     * writes land at 10 and 14. Returns true only when the closing marker is -4.
     */
    private final boolean readChunks(final MessageReader msg)
            throws IOException, DataException, SQLException {
        int b = msg.readCompressedInt();
        final long position = super.buffer.length();
        int offset = 0;
        while (b > 0) {
            this.decoder.ensureCapacity(b);
            final byte[] b2 = this.decoder.getBytes();
            msg.readBytes(b2, 0, b);
            final char[] c = this.decoder.getChars();
            final int n = this.decoder.decode(b2, 0,
                    b, c, 0);
            super.buffer.write(position + offset, c, 0,
                    n);
            offset += n;
            b = msg.readCompressedInt();
        }
        return b == -4;
    }
}
