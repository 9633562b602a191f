/*
 * The read side of the protocol. Each message's read must call these methods in the same order its
 * write used, because one missing or misordered call shifts every later field. Fixed-size reads
 * are kept apart from the compressed variable-length reads, and readString uses the compressed
 * form for its length.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * Reads message fields in the wire formats of the protocol. Running out of input is an
 * EOFException.
 */
public interface MessageReader
{
  byte readByte() throws IOException;

  int readUnsignedByte() throws IOException;

  boolean readBoolean() throws IOException;

  short readShort() throws IOException;

  int readInt() throws IOException;

  long readLong() throws IOException;

  float readFloat() throws IOException;

  double readDouble() throws IOException;

  /**
   * Compressed byte length, then UTF-8 bytes; length -1 gives null.
   */
  String readString() throws IOException;

  /**
   * Reads exactly len bytes into b from off.
   */
  void readBytes(byte[] b, int off, int len) throws IOException;

  int readCompressedInt() throws IOException;

  long readCompressedLong() throws IOException;
}
