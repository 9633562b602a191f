/*
 * Feeds column holders bytes written with StreamMessageWriter and read back through a
 * StatementExecutor whose response reader is replaced, so each holder's status handling can be
 * checked without running a query. A single BeforeClass connection supplies the impl and base
 * connection that the holders need. The reading helper builds the executor, and error writes the
 * record that assertRowError expects to surface as a SQLException that also finishes the executor.
 * The tests cover byte-status holders, length-status holders and the decimal layout, whose scale
 * width depends on impl.protocolVersion.
 */
package com.ellefen.jdbc.ddcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ellefen.cloud.message.StreamMessageReader;
import com.ellefen.cloud.message.StreamMessageWriter;
import com.ellefen.ddcloudutil.DefaultStorageFactory;
import com.ellefen.jdbc.ddcloudbase.BaseConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The status rules of the column holders and the decimal layout, on bytes as the service sends them.
 */
public class HolderTest extends StandInTestBase {
    /**
     * Shared by all tests and closed in AfterClass; every holder and executor below works on this
     * one connection.
     */
    private static Connection connection;
    private static DDCloudImplConnection impl;
    private static BaseConnection base;

    /**
     * Lets a lambda write a reply body while still throwing IOException, which a plain Consumer
     * could not declare.
     */
    interface Body {
        void write(StreamMessageWriter w) throws IOException;
    }

    @BeforeClass
    public static void open() throws Exception {
        // The server has to be running before connect is called.
        startStandIn();
        connection = connect("holders");
        impl = impl(connection);
        base = impl.baseConnection;
    }

    @AfterClass
    public static void close() throws SQLException {
        connection.close();
    }

    /**
     * Writes the body into memory, then points a new executor's response at a reader over those
     * bytes, so holder reads consume exactly what the lambda wrote, in order.
     */
    private static StatementExecutor reading(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        StreamMessageWriter w = new StreamMessageWriter(new DefaultStorageFactory());
        w.reset(bytes);
        body.write(w);
        StreamMessageReader reader = new StreamMessageReader(new DefaultStorageFactory());
        reader.setInput(new ByteArrayInputStream(bytes.toByteArray()));
        StatementExecutor executor = new StatementExecutor(impl);
        // Setting response directly sends no request; the executor reads these bytes as if they
        // were a reply.
        executor.response = reader;
        return executor;
    }

    /** Status -2, the error record's type byte and the record, then the end of the reply. */
    private static void error(StreamMessageWriter w) throws IOException {
        // After the type byte come the error code, SQLState and message, then three ints that the
        // assertions do not check.
        w.writeUnsignedByte(5);
        w.writeInt(22012);
        w.writeString("22012");
        w.writeString("Division by zero");
        w.writeInt(4);
        w.writeInt(0);
        w.writeInt(0);
        // assertRowError expects the executor to be finished after this record, which depends on
        // this closing byte.
        w.writeUnsignedByte(255);
    }

    /**
     * Expects writeValue to raise the error written by error, with code and SQLState 22012 and the
     * message prefixed by [Service], and the executor to count as finished afterwards.
     */
    private static void assertRowError(ColumnCodec holder, StatementExecutor executor) {
        try {
            holder.writeValue(executor);
            fail("no error");
        } catch (SQLException ex) {
            assertEquals("22012", ex.getSQLState());
            assertEquals(22012, ex.getErrorCode());
            assertTrue(ex.getMessage(), ex.getMessage().contains("[Service]Division by zero"));
            assertTrue(executor.isFinished());
        }
    }

    @Test
    public void byteStatusHolderReadsValueUnchangedNullAndError() throws Exception {
        // ShortValue reads status 0 and then an unsigned byte, so 255 comes back as 255 rather
        // than as -1.
        ShortValue unsigned = new ShortValue(base);
        unsigned.writeValue(reading(w -> {
            w.writeByte(0);
            w.writeUnsignedByte(255);
        }));
        assertEquals(255, unsigned.getObject(null));
        ShortCodec holder = new ShortCodec(base);
        // One stream carries four rows for the same holder: status 0 with a long, then -3, then
        // -1, then -2 followed by the error record.
        StatementExecutor executor = reading(w -> {
            w.writeByte(0);
            // 9007199254740993 is 2^53 + 1, which a double cannot hold exactly, so the equality
            // shows the long is kept without loss.
            w.writeLong(9007199254740993L);
            w.writeByte(-3);
            w.writeByte(-1);
            w.writeByte(-2);
            error(w);
        });
        holder.writeValue(executor);
        assertEquals(9007199254740993L, holder.getObject(null));
        // Status -3 leaves the previous value in place, so the same long is expected again.
        holder.writeValue(executor);
        assertEquals(9007199254740993L, holder.getObject(null));
        // Status -1 makes the holder null.
        holder.writeValue(executor);
        assertTrue(holder.isNull());
        assertRowError(holder, executor);
    }

    @Test
    public void lengthStatusHoldersReadValueUnchangedNullAndError() throws Exception {
        // Both holders read from one stream in turn, text first and then binary, so the writes
        // alternate between their rows.
        DecodedStringValue text = new DecodedStringValue(base, 10, impl.utilFactory);
        IntegerCodec binary = new IntegerCodec(base, 4);
        StatementExecutor executor = reading(w -> {
            // Row one gives the text as a string and the binary as length 2 followed by its two
            // bytes.
            w.writeString("héllo");
            w.writeInt(2);
            w.writeBytes(new byte[] {7, 8}, 0, 2);
            // In row two, the terminator for text and -3 for binary both leave the values
            // unchanged, as the asserts after the second pair of reads confirm.
            w.writeTerminator();
            w.writeInt(-3);
            // In row three, the end marker for text and -1 for binary both read as null.
            w.writeEnd();
            w.writeInt(-1);
            // A length of 5 exceeds the 4-byte buffer given to IntegerCodec, which must fail with
            // 18008 and HYC00 instead of reading the value.
            w.writeInt(5);
            w.writeCompressedInt(-2);
            error(w);
        });
        text.writeValue(executor);
        binary.writeValue(executor);
        text.writeValue(executor);
        binary.writeValue(executor);
        assertEquals("héllo", text.getObject(null));
        assertArrayEquals(new byte[] {7, 8}, (byte[]) binary.getObject(null));
        text.writeValue(executor);
        binary.writeValue(executor);
        assertTrue(text.isNull() && binary.isNull());
        try {
            binary.writeValue(executor);
            fail("a value longer than the buffer was read");
        } catch (SQLException ex) {
            assertEquals(18008, ex.getErrorCode());
            assertEquals("HYC00", ex.getSQLState());
        }
        // The error case needs a fresh stream, because the first one was left after the rejected
        // length.
        StatementExecutor failing = reading(w -> {
            w.writeCompressedInt(-2);
            error(w);
        });
        assertRowError(text, failing);
        // A stream holding only 0 does not finish the executor, so the isFinished check in
        // assertRowError depends on the error record.
        assertFalse(reading(w -> w.writeInt(0)).isFinished());
    }

    @Test
    public void decimalScaleTakesTwoBytesAboveProtocolEightAndOneAtEight() throws Exception {
        // protocolVersion is a field on the shared connection, so finally restores it to keep
        // other tests unaffected.
        int saved = impl.protocolVersion;
        try {
            impl.protocolVersion = 9;
            // Precision 10 and scale 2: length 4, a two-byte scale of 0,2 and the unscaled value
            // 0x04D2, which is 1234, decode to 12.34.
            DecimalCodec decimal = new DecimalCodec(base, impl, DecimalCodec.byteLength(10, 2), 10, 2);
            decimal.writeValue(reading(w -> {
                w.writeByte(4);
                w.writeBytes(new byte[] {0, 2, 0x04, (byte) 0xD2}, 0, 4);
            }));
            assertEquals(new BigDecimal("12.34"), decimal.getObject(null));
            // Declaring precision and scale as 0 still decodes the same bytes to 12.34, so the
            // scale is taken from the data.
            DecimalCodec unknownPrecision = new DecimalCodec(base, impl, DecimalCodec.byteLength(0, 0), 0, 0);
            unknownPrecision.writeValue(reading(w -> {
                w.writeByte(4);
                w.writeBytes(new byte[] {0, 2, 0x04, (byte) 0xD2}, 0, 4);
            }));
            assertEquals(new BigDecimal("12.34"), unknownPrecision.getObject(null));
            impl.protocolVersion = 8;
            // At protocol 8 the scale is one byte: length 3, scale 3, then 0xFB2E read as signed
            // is -1234, which gives -1.234.
            decimal.writeValue(reading(w -> {
                w.writeByte(3);
                w.writeBytes(new byte[] {3, (byte) 0xFB, 0x2E}, 0, 3);
            }));
            assertEquals(new BigDecimal("-1.234"), decimal.getObject(null));
        } finally {
            impl.protocolVersion = saved;
        }
    }
}
