/*
 * Checks that StreamMessageWriter and StreamMessageReader agree: values written in sequence to an
 * in-memory buffer are read back in the same order, and one case pins the exact bytes. reader()
 * takes the buffer's contents at the moment it is called, so all writes must come first.
 */
package com.ellefen.cloud.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.ellefen.ddcloudutil.DefaultStorageFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/**
 * The compressed forms and strings, written by StreamMessageWriter and read back by
 * StreamMessageReader.
 */
public class StreamMessageTest {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private final StreamMessageWriter writer = new StreamMessageWriter(new DefaultStorageFactory());

    public StreamMessageTest() {
        // JUnit makes a new instance for each test, so every test starts with an empty buffer
        // bound to this writer.
        writer.reset(bytes);
    }

    private StreamMessageReader reader() {
        StreamMessageReader reader = new StreamMessageReader(new DefaultStorageFactory());
        // The reader takes whatever has reached bytes at this point, with no flush, so the tests
        // rely on each write landing in the buffer at once.
        reader.setInput(new ByteArrayInputStream(bytes.toByteArray()));
        return reader;
    }

    @Test
    public void compressedIntsRoundTripAtEveryBoundary() throws IOException {
        // The values come in adjacent pairs such as 236 and 237, one on each side of a boundary,
        // for positive and negative numbers and both extremes.
        int[] values = {-3, 0, 236, 237, 300, 492, 493, 66028, 66029, 16843244, 16843245, Integer.MAX_VALUE,
            -4, -10, -259, -260, -65795, -65796, -16843011, -16843012, Integer.MIN_VALUE + 1, Integer.MIN_VALUE};
        for (int value : values) {
            writer.writeCompressedInt(value);
        }
        StreamMessageReader reader = reader();
        for (int value : values) {
            assertEquals(value, reader.readCompressedInt());
        }
    }

    @Test
    public void compressedLongsRoundTripAtEveryBoundary() throws IOException {
        long[] values = {236, 16843245, 4311810540L, 4311810541L, 1103823438316L, 1103823438317L,
            282578800148972L, 282578800148973L, 72340172838076908L, 72340172838076909L, Long.MAX_VALUE,
            -4311810307L, -4311810308L, -1103823438083L, -1103823438084L, -282578800148739L, -282578800148740L,
            -72340172838076675L, -72340172838076676L, Long.MIN_VALUE + 1, Long.MIN_VALUE,
            Integer.MIN_VALUE, -2164326660L};
        for (long value : values) {
            writer.writeCompressedLong(value);
        }
        StreamMessageReader reader = reader();
        for (long value : values) {
            assertEquals(value, reader.readCompressedLong());
        }
    }

    @Test
    public void compressedFormsHaveTheDocumentedBytes() throws IOException {
        writer.writeCompressedInt(300);
        writer.writeCompressedInt(-10);
        writer.writeCompressedInt(0);
        writer.writeCompressedLong(-1);
        // The four writes together must give exactly these six bytes, in call order, so a change
        // to any one encoding breaks this test.
        assertArrayEquals(new byte[] {0x00, 0x3F, 0x08, 0x06, 19, 18}, bytes.toByteArray());
    }

    @Test
    public void stringsKeepNullEmptyAndNonAscii() throws IOException {
        // The strings cover null, the empty string, ASCII, and text with multi-byte and
        // supplementary characters, the last written as a surrogate pair. The reader must return
        // null for null, not "".
        String[] values = {null, "", "plain", "Grüße 東京 \uD83D\uDE00"};
        for (String value : values) {
            writer.writeString(value);
        }
        StreamMessageReader reader = reader();
        for (String value : values) {
            assertEquals(value, reader.readString());
        }
    }
}
