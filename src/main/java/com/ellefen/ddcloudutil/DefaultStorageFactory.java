/*
 * Implements the converter with a hand-written UTF-8 encoder and a JDK CharsetDecoder, plus
 * scratch byte and char arrays that callers borrow. Both arrays start at 1024 and grow through
 * grownSize by replacement, not copying. A caller must therefore fetch an array again after asking
 * for more room, and must not expect earlier contents to survive. The decoder is reset at every
 * decode, so no state carries over between calls.
 */
package com.ellefen.ddcloudutil;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * The UTF-8 converter of a connection. It keeps one scratch byte array, one scratch char array
 * and one decoder, so it is not safe for use by several threads at once.
 */
public class DefaultStorageFactory implements StorageFactory
{
  private static final int INITIAL_SIZE = 1024;

  private byte[] bytes = new byte[INITIAL_SIZE];
  private char[] chars = new char[INITIAL_SIZE];
  /**
   * REPORT makes invalid bytes an error result instead of a silent replacement char, and decode
   * turns that result into a DataException.
   */
  private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
      .onMalformedInput(CodingErrorAction.REPORT)
      .onUnmappableCharacter(CodingErrorAction.REPORT);

  public DefaultStorageFactory()
  {
  }

  @Override
  public int getMaxBytesPerChar()
  {
    return 3;
  }

  @Override
  public byte[] getByteBuffer(final int size)
  {
    // Growth allocates a fresh array, so the bytes in the old one are lost, and earlier references
    // still point to the old array.
    if (this.bytes.length < size)
    {
      this.bytes = new byte[grownSize(this.bytes.length, size)];
    }
    return this.bytes;
  }

  @Override
  public int encode(final char[] chars, final int offset, final int count, final byte[] bytes,
      final int byteOffset) throws EncodingException
  {
    // The caller sizes bytes. count * getMaxBytesPerChar() always suffices, since only a two-char
    // surrogate pair takes 4 bytes.
    final int end = offset + count;
    int b = byteOffset;
    for (int i = offset; i < end; i++)
    {
      final char c = chars[i];
      if (c < 0x80)
      {
        bytes[b++] = (byte) c;
      }
      else if (c < 0x800)
      {
        // Example: U+00E9 becomes 0xC3 0xA9.
        bytes[b++] = (byte) (0xC0 | (c >> 6));
        bytes[b++] = (byte) (0x80 | (c & 0x3F));
      }
      else if (Character.isHighSurrogate(c))
      {
        // The partner must lie within the count chars, so a pair split by the end of the range
        // counts as unpaired.
        if (i + 1 >= end || !Character.isLowSurrogate(chars[i + 1]))
        {
          throw new EncodingException("Unpaired high surrogate at char " + (i - offset));
        }
        // ++i consumes the low surrogate so the loop does not visit it again. Example: U+1F600
        // gives F0 9F 98 80.
        final int codePoint = Character.toCodePoint(c, chars[++i]);
        bytes[b++] = (byte) (0xF0 | (codePoint >> 18));
        bytes[b++] = (byte) (0x80 | ((codePoint >> 12) & 0x3F));
        bytes[b++] = (byte) (0x80 | ((codePoint >> 6) & 0x3F));
        bytes[b++] = (byte) (0x80 | (codePoint & 0x3F));
      }
      else if (Character.isLowSurrogate(c))
      {
        throw new EncodingException("Unpaired low surrogate at char " + (i - offset));
      }
      else
      {
        // The rest of the Basic Multilingual Plane, for example U+20AC, becomes 0xE2 0x82 0xAC.
        bytes[b++] = (byte) (0xE0 | (c >> 12));
        bytes[b++] = (byte) (0x80 | ((c >> 6) & 0x3F));
        bytes[b++] = (byte) (0x80 | (c & 0x3F));
      }
    }
    return b - byteOffset;
  }

  @Override
  public int decode(final byte[] bytes, final int offset, final int length, final char[] chars,
      final int charOffset) throws DataException
  {
    final ByteBuffer in = ByteBuffer.wrap(bytes, offset, length);
    final CharBuffer out = CharBuffer.wrap(chars, charOffset, chars.length - charOffset);
    // The decoder is shared, and an earlier decode that failed can leave it in the middle of a
    // sequence.
    this.decoder.reset();
    CoderResult result = this.decoder.decode(in, out, true);
    if (result.isUnderflow())
    {
      // flush emits anything the decoder still holds; it can also report overflow, which the next
      // check catches.
      result = this.decoder.flush(out);
    }
    if (result.isOverflow())
    {
      throw new DataException("Char array too short to decode " + length + " bytes");
    }
    if (result.isError())
    {
      // On malformed input, the decoder leaves the buffer position at the bad sequence, so this
      // count is that sequence's first byte relative to offset.
      throw new DataException("Malformed UTF-8 input at byte " + (in.position() - offset));
    }
    return out.position() - charOffset;
  }

  @Override
  public void ensureCapacity(final int byteCount)
  {
    getByteBuffer(byteCount);
    if (this.chars.length < byteCount)
    {
      this.chars = new char[grownSize(this.chars.length, byteCount)];
    }
  }

  @Override
  public byte[] getBytes()
  {
    return this.bytes;
  }

  @Override
  public char[] getChars()
  {
    return this.chars;
  }

  /**
   * At least needed, and at least double the current size while that stays a valid array size.
   */
  private static int grownSize(final int current, final int needed)
  {
    // Example: current 1024 with needed 1500 gives 2048, and needed 5000 gives 5000. Near the
    // limit, the doubled size is clamped to Integer.MAX_VALUE - 8 instead of overflowing.
    final int doubled = current <= Integer.MAX_VALUE / 2 - 8 ? current * 2 : Integer.MAX_VALUE - 8;
    return Math.max(needed, doubled);
  }
}
