package com.ellefen.ddcloudutil;

/**
 * Converts between chars and UTF-8 bytes, and owns the scratch arrays its callers fill and read.
 * The scratch arrays are shared by all callers of one instance, so their uses must not overlap.
 */
public interface CharsetConverter
{
  /**
   * The most bytes one char can take: 3. A surrogate pair takes 4 bytes for its 2 chars.
   */
  int getMaxBytesPerChar();

  /**
   * Returns the scratch byte array, grown to at least size bytes. Its contents are not kept
   * when it grows.
   */
  byte[] getByteBuffer(int size);

  /**
   * Encodes count chars from chars[offset] as UTF-8 into bytes from byteOffset and returns the
   * number of bytes written. A surrogate without its partner is an EncodingException.
   */
  int encode(char[] chars, int offset, int count, byte[] bytes, int byteOffset)
      throws EncodingException;

  /**
   * Decodes length UTF-8 bytes from bytes[offset] into chars from charOffset and returns the
   * number of chars written. Malformed input, or a char array too short for the result, is a
   * DataException.
   */
  int decode(byte[] bytes, int offset, int length, char[] chars, int charOffset)
      throws DataException;

  /**
   * Grows the scratch byte array and the scratch char array to at least byteCount elements each,
   * enough to decode byteCount bytes.
   */
  void ensureCapacity(int byteCount);

  /**
   * The scratch byte array, the same one getByteBuffer returns.
   */
  byte[] getBytes();

  /**
   * The scratch char array.
   */
  char[] getChars();
}
