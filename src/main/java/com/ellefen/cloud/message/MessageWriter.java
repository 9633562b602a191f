/*
 * The write side of the protocol. Call reset with a target stream, write the fields in the order
 * the matching read expects, then call finish. Besides data fields, it writes single-byte markers
 * and the compressed markers -1, -2 and -3.
 */
package com.ellefen.cloud.message;

import com.ellefen.ddcloudutil.CharsetConverter;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes message fields in the wire formats of the protocol, most significant byte first.
 */
public interface MessageWriter
{
  /**
   * Starts writing to out and restarts the byte count.
   */
  void reset(OutputStream out);

  /**
   * The converter's scratch arrays are shared by every caller of that converter, so using them
   * must not overlap another encode or decode through the same instance.
   */
  CharsetConverter getCodec();

  void writeBoolean(boolean value) throws IOException;

  void writeShort(short value) throws IOException;

  void writeInt(int value) throws IOException;

  void writeLong(long value) throws IOException;

  void writeCompressedLong(long value) throws IOException;

  /**
   * Writes the low 8 bits of value.
   */
  void writeByte(int value) throws IOException;

  /**
   * Writes the low 8 bits of value.
   */
  void writeUnsignedByte(int value) throws IOException;

  void writeDouble(double value) throws IOException;

  void writeFloat(float value) throws IOException;

  /**
   * Compressed byte length, then UTF-8 bytes; null is length -1.
   */
  void writeString(String value) throws IOException;

  void writeBytes(byte[] data, int dataOffset, int length) throws IOException;

  /**
   * In the form StreamMessageReader decodes, values -3..236 take one byte (16..255), and others
   * take a prefix byte plus payload. In that form the markers of writeTerminator, writeStart and
   * writeEnd are the single bytes 16, 17 and 18.
   */
  void writeCompressedInt(int value) throws IOException;

  /**
   * Flushes and closes the stream given to reset.
   */
  void finish() throws IOException;

  /**
   * Bytes written since the last reset.
   */
  int getBytesWritten();

  /**
   * Writes the marker byte 0xFE; despite the name, the stream is not flushed.
   */
  void flush() throws IOException;

  /**
   * Writes the byte 0xFF.
   */
  void writeNull() throws IOException;

  /**
   * Writes the byte 0xFD.
   */
  void writeEmpty() throws IOException;

  /**
   * Writes compressed -2.
   */
  void writeStart() throws IOException;

  /**
   * Writes compressed -1.
   */
  void writeEnd() throws IOException;

  /**
   * Writes compressed -3.
   */
  void writeTerminator() throws IOException;
}
