/*
 * Decides for each value whether to send it inline or upload it first. It reads up to one block,
 * sized from the server descriptor, and writes a value inline only if it ends before the block
 * fills. A full block goes to the executor's ChunkedUploader together with the rest of the source,
 * and the parameter then carries a reference to the upload.
 */
package com.ellefen.jdbc.ddcloud;

import com.ellefen.cloud.message.MessageWriter;
import com.ellefen.jdbc.ddcloudbase.ParameterValue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Encodes binary and long character parameters. A value that fits one block of the send limit goes
 * inline; a longer one is uploaded first, and the value refers to the upload.
 */
class StreamEncoder extends ValueEncoder {
    private final boolean characters;

    StreamEncoder(DDCloudImplConnection p_connection, boolean characters) {
        super(p_connection);
        this.characters = characters;
    }

    @Override
    final void encode(ParameterValue data, MessageWriter out,
            StatementExecutor p_result) throws SQLException {
        try {
            if (data.isNull()) {
                out.writeEnd();
                return;
            }
            Object value = data.getValue();
            // Clamped to at least 1, so a zero or negative server value still gives a one-element
            // buffer.
            int block = Math.max(1, connection.serverDescriptor.getValueC(30));
            StatementExecutor.UploadResult upload;
            if (characters) {
                Reader reader = value instanceof Reader ? (Reader) value
                        : new StringReader(data.getString(-1, connection.exceptions));
                char[] buffer = new char[block];
                int filled = 0;
                // Reader.read may return fewer chars than asked, so reading repeats until the
                // block is full or the reader ends.
                for (int n; filled < block && (n = reader.read(buffer, filled, block - filled)) != -1;) {
                    filled += n;
                }
                // A value of exactly block length is uploaded too: with block 4, "abcd" fills the
                // buffer, and a full buffer cannot show whether more follows.
                if (filled < block) {
                    out.writeString(new String(buffer, 0, filled));
                    return;
                }
                // The chars already read go along as the first part, so the uploader continues the
                // reader from where this loop stopped.
                upload = p_result.new ChunkedUploader().uploadReader(buffer, block, reader);
            }
            else {
                InputStream stream = value instanceof InputStream ? (InputStream) value
                        : new ByteArrayInputStream(value instanceof byte[] ? (byte[]) value
                                : data.getString(-1, connection.exceptions)
                                        .getBytes(StandardCharsets.UTF_8));
                byte[] buffer = new byte[block];
                int filled = stream.readNBytes(buffer, 0, block);
                if (filled < block) {
                    // Inline bytes are written as their count followed by the bytes.
                    out.writeCompressedInt(filled);
                    out.writeBytes(buffer, 0, filled);
                    return;
                }
                upload = p_result.new ChunkedUploader().uploadStream(buffer, block, stream);
            }
            // The value refers to the first uploaded chunk and carries the total length.
            out.writeCompressedInt(-4);
            upload.firstChunkId.write(out);
            out.writeCompressedLong(upload.totalLength);
        }
        catch (IOException e) {
            throw connection.exceptions.wrap(e);
        }
    }
}
