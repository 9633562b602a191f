/*
 * Decodes a long binary column from a server response, keeping either inline bytes or a streamed
 * value fetched in parts. writeValue reads a marker or length. A -4 marker starts a stream:
 * fetchPart reads the stream id, records its execution id on the executor and sends a continue
 * request, and readChunks appends that reply to the buffer until no further -4 appears. encoder
 * and totalLength persist between rows, so the next writeValue can send a clear for the previous
 * stream when its length exceeded inlineThreshold. tryWriteValue consumes one value without
 * storing it, and fillBuffer copies bytes from another value.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.ExecutionStreamId;
import com.ellefen.cloud.message.MessageReader;
import com.ellefen.ddcloudutil.ByteStore;
import com.ellefen.ddcloudutil.CharsetConverter;
import com.ellefen.ddcloudutil.DataException;
import com.ellefen.jdbc.ddcloudbase.BaseBinaryStreamValue;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;
import com.ellefen.jdbc.ddcloudbase.BaseValue;

import java.io.IOException;
import java.sql.SQLException;

public class BinaryStreamValue extends BaseBinaryStreamValue implements ColumnCodec
{
    final CharsetConverter reader;
    /**
     * Limit read from the server descriptor; a previous stream longer than this gets a clear sent
     * before the next value is read.
     */
    final int inlineThreshold;
    /**
     * Stream id of the most recent streamed value, created lazily and reused; a streamId of 0
     * means no stream is held.
     */
    private ExecutionStreamId encoder;
    /**
     * Total length reported by the server for a stream, or the byte count copied by fillBuffer;
     * reset to 0 on every writeValue.
     */
    private long totalLength;

    public BinaryStreamValue(final BaseConnection connection, final DDCloudImplConnection cloudConnection,
            final CharsetConverter reader)
    {
        super(connection, ColumnCodec.LONG_BINARY_CODE);
        this.reader = reader;
        this.inlineThreshold = cloudConnection.serverDescriptor
                .getValueC(34);
    }

    @Override
    public void fillBuffer(final BaseValue from) throws SQLException
    {
        super.fillBuffer(from);
        if (!isNull) {
            try {
                // A first load allocates a store with capacity Integer.MAX_VALUE; later loads
                // truncate the existing store to empty so old bytes never trail the copy.
                if (super.buffer == null) {
                    super.buffer = new ByteStore(Integer.MAX_VALUE);
                }
                else {
                    super.buffer.truncate(0);
                }
                // The count returned by write becomes totalLength, so a copied value above
                // inlineThreshold makes the next writeValue send a clear if encoder still holds a
                // stream.
                this.totalLength = super.buffer.write(0,
                        from.getBinaryData(-1, this.connection, this.connection
                                .getExceptions(), false));
            } catch (Exception e) {
                // Any failure, checked or not, reaches the caller as the SQLException produced by
                // the connection's exception factory.
                throw this.connection.getExceptions().wrap(
                        e);
            }
        }
    }

    public void writeValue(final StatementExecutor execution) throws SQLException
    {
        final MessageReader msg = execution.response;
        // Before overwriting, release the stream left by the previous row: the server is told to
        // clear it only when its length exceeded inlineThreshold, and the local id is cleared in
        // either case.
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
                // -3 returns with the earlier content and null flag untouched.
                if (b == -3) {
                    return;
                }
                else if (b == -1) {
                    isNull = true;
                    return;
                }
                else if (b == -4) {
                    isNull = false;
                    if (super.buffer == null) {
                        super.buffer = new ByteStore(2048);
                    }
                    else {
                        super.buffer.reset(2);
                    }
                    // One byte sits between the marker and the stream id and is skipped.
                    msg.readUnsignedByte();
                    MessageReader part = fetchPart(msg, execution);
                    // The total length follows the stream id in msg, so it can only be read after
                    // fetchPart has consumed the id.
                    this.totalLength = msg.readCompressedLong();
                    // readChunks returns true when the part ends in another -4 marker; each such
                    // part then carries a skipped byte and a fresh stream id for the next fetch.
                    while (readChunks(part)) {
                        part.readUnsignedByte();
                        part = fetchPart(part, execution);
                    }
                    return;
                }
                else if (b == -2) {
                    // After one skipped byte, readErrors builds the server error from the rest of
                    // msg and it is thrown.
                    msg.readUnsignedByte();
                    throw execution.connection.readErrors(msg,
                            execution);
                }
                // Any other negative marker leaves the value unchanged.
                return;
            }
            // scalar values
            isNull = false;
            if (super.buffer == null) {
                super.buffer = new ByteStore(2048);
            }
            else {
                super.buffer.reset(2);
            }
            // A zero or positive b is an inline byte count: the bytes pass through the reader's
            // scratch buffer and are written at position 0.
            byte[] bytes = this.reader.getByteBuffer(b);
            msg.readBytes(bytes, 0, b);
            super.buffer.write(0, bytes, 0, b);
        } catch (IOException ex) {
            throw this.connection.getExceptions()
                    .wrap(ex);
        } catch (DataException ex2) {
            throw this.connection.getExceptions()
                    .wrap(ex2);
        }
    }

    /**
     * Consumes one value without filling the buffer. For a stream it records the id and execution
     * id and skips the length, so no part is fetched. -2 returns false with the error details left
     * unread in msg.
     */
    @Override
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
            final byte[] bytes = this.reader.getByteBuffer(b);
            // Inline bytes are still read so that msg ends up positioned at the next column.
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
     * Reads a stream id from msg into encoder, copies its execution id to the executor, and
     * returns the reply reader obtained from sendContinue for that id.
     */
    private final MessageReader fetchPart(
            final MessageReader msg, final StatementExecutor execution)
            throws IOException, SQLException {
        if (encoder == null) {
            encoder = new ExecutionStreamId();
        }
        encoder.read(msg);
        execution.execId = encoder.executionId;
        return execution.connection
                .getSendBuffer().sendContinue(encoder);
    }

    /**
     * Appends length-prefixed chunks after the current buffer end until a non-positive length. For
     * example, with 100 bytes already buffered and chunks of 30 and 20, the writes land at 100 and
     * 130. A closing -4 returns true, while 0 or -1 returns false.
     */
    private final boolean readChunks(final MessageReader msg)
            throws IOException, DataException, SQLException {
        int b = msg.readCompressedInt();
        final long position = super.buffer.length();
        int offset = 0;
        while (b > 0) {
            final byte[] bytes = this.reader.getByteBuffer(b);
            msg.readBytes(bytes, 0, b);
            super.buffer.write(position + offset, bytes,
                    0, b);
            offset += b;
            b = msg.readCompressedInt();
        }
        return b == -4; // more data?
    }
}
