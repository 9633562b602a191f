/*
 * Decodes protocol fields from the stream given to setInput. readUnsigned assembles fixed-size
 * values big-endian from a reused 8-byte buffer. Counts and lengths use a variable-length form:
 * either one byte for -3..236, or a prefix byte 0x00..0x0F followed by 1 to 8 payload bytes.
 * readString combines the two: it reads a compressed length, pulls the bytes into the converter's
 * scratch array, and decodes them into a reused char array. End of input at any point is an
 * EOFException, and a value outside the range a method returns is an IOException.
 */
package com.ellefen.cloud.message;

import com.ellefen.ddcloudutil.DataException;
import com.ellefen.ddcloudutil.StorageFactory;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads message fields from an InputStream in the forms StreamMessageWriter writes them. Strings
 * are decoded through the converter's shared scratch buffer, so calls on one instance must not
 * overlap with other users of that converter.
 */
public class StreamMessageReader implements MessageReader
{
  private InputStream in;
  /**
   * Supplies the scratch byte array for string reads and does the UTF-8 decoding.
   */
  private final StorageFactory converter;
  /**
   * Scratch space for multi-byte reads; the longest is 8 bytes.
   */
  private final byte[] buffer = new byte[8];
  /**
   * Decoded string chars; UTF-8 never yields more chars than bytes, so byte length is enough.
   */
  private char[] chars = new char[256];

  // Bounds of the variable-length integer encoding, the same as in StreamMessageWriter
  private static final int SMALL_OFFSET = 19;
  /**
   * Single bytes 16..255 carry -3..236; 0x00..0x0F are length prefixes.
   */
  private static final int FIRST_SMALL_BYTE = 16;
  /**
   * The constants are running totals, with each prefix starting one past the previous maximum.
   * Example: prefix 0x00 followed by byte 5 gives 5 + 236 + 1 = 242; prefix 0x01 covers
   * 493..66028; prefix 0x03 starts at 16843245.
   */
  private static final int SMALL_MAX = 236;
  private static final int TWO_BYTE_MAX = 492;
  private static final int THREE_BYTE_MAX = 66028;
  private static final long FOUR_BYTE_MAX = 16843244L;
  private static final long FIVE_BYTE_MAX = 4311810540L;
  private static final long SIX_BYTE_MAX = 1103823438316L;
  private static final long SEVEN_BYTE_MAX = 282578800148972L;
  private static final long EIGHT_BYTE_MAX = 72340172838076908L;
  /**
   * Negative magnitudes work the same way, starting from 3: prefix 0x08 covers -4..-259, and 0x09
   * covers -260..-65795.
   */
  private static final int NEG_ONE_BYTE_MAX = 3;
  private static final int NEG_TWO_BYTE_MAX = 259;
  private static final int NEG_THREE_BYTE_MAX = 65795;
  private static final long NEG_FOUR_BYTE_MAX = 16843011L;
  private static final long NEG_FIVE_BYTE_MAX = 4311810307L;
  private static final long NEG_SIX_BYTE_MAX = 1103823438083L;
  private static final long NEG_SEVEN_BYTE_MAX = 282578800148739L;
  private static final long NEG_EIGHT_BYTE_MAX = 72340172838076675L;
  /**
   * The fixed payload of Long.MIN_VALUE (after prefix 0x0F). No other value of the 9-byte long form
   * sets the top payload bit.
   */
  private static final long LONG_MIN_PAYLOAD = 0x8000000000000000L;

  public StreamMessageReader(final StorageFactory converter)
  {
    this.converter = converter;
  }

  /**
   * Must be called before any read.
   */
  public void setInput(final InputStream in)
  {
    this.in = in;
  }

  @Override
  public byte readByte() throws IOException
  {
    // The unsigned value is narrowed, so 255 comes back as -1.
    return (byte) readUnsignedByte();
  }

  @Override
  public int readUnsignedByte() throws IOException
  {
    final int b = this.in.read();
    // InputStream.read signals end of input with -1, which must not be taken as a byte value.
    if (b < 0)
    {
      throw new EOFException();
    }
    return b;
  }

  @Override
  public boolean readBoolean() throws IOException
  {
    // Any nonzero byte is true, not just 1.
    return readUnsignedByte() != 0;
  }

  @Override
  public short readShort() throws IOException
  {
    // The cast reinterprets the two bytes as signed: 0xFF 0xFE gives 65534, which becomes -2.
    return (short) readUnsigned(2);
  }

  @Override
  public int readInt() throws IOException
  {
    return (int) readUnsigned(4);
  }

  @Override
  public long readLong() throws IOException
  {
    return readUnsigned(8);
  }

  @Override
  public float readFloat() throws IOException
  {
    return Float.intBitsToFloat(readInt());
  }

  @Override
  public double readDouble() throws IOException
  {
    return Double.longBitsToDouble(readLong());
  }

  @Override
  public String readString() throws IOException
  {
    // The length is the UTF-8 byte count; -1 is null and 0 the empty string.
    final int length = readCompressedInt();
    if (length == -1)
    {
      return null;
    }
    if (length == 0)
    {
      return "";
    }
    // Compressed -2 and -3 are not lengths here, so any negative value other than -1 is rejected
    // before it reaches an array allocation.
    if (length < 0)
    {
      throw new IOException("Invalid string length " + length);
    }
    // The converter's array can be longer than length; only the first length bytes are filled and
    // decoded.
    final byte[] bytes = this.converter.getByteBuffer(length);
    readBytes(bytes, 0, length);
    if (this.chars.length < length)
    {
      this.chars = new char[length];
    }
    final int count;
    try
    {
      count = this.converter.decode(bytes, 0, length, this.chars, 0);
    }
    catch (final DataException e)
    {
      throw new IOException(e.getMessage(), e);
    }
    // The String constructor copies the chars, so reusing this.chars on the next call leaves
    // earlier results unchanged.
    return new String(this.chars, 0, count);
  }

  @Override
  public void readBytes(final byte[] b, final int off, final int len) throws IOException
  {
    int done = 0;
    while (done < len)
    {
      // read may return fewer bytes than asked for, so the loop repeats until all len bytes have
      // arrived.
      final int n = this.in.read(b, off + done, len - done);
      if (n < 0)
      {
        throw new EOFException("Expected " + len + " bytes, got " + done);
      }
      done += n;
    }
  }

  @Override
  public int readCompressedInt() throws IOException
  {
    // Example: byte 19 gives 0, byte 16 gives -3 and byte 255 gives 236, with no further bytes
    // read.
    final int first = readUnsignedByte();
    if (first >= FIRST_SMALL_BYTE)
    {
      return first - SMALL_OFFSET;
    }
    switch (first)
    {
      case 0x00:
        // Prefixes 0x00..0x02 stay within the int range: the largest, 0x02 with three 0xFF bytes,
        // gives 16843244.
        return (int) readUnsigned(1) + SMALL_MAX + 1;
      case 0x01:
        return (int) readUnsigned(2) + TWO_BYTE_MAX + 1;
      case 0x02:
        return (int) readUnsigned(3) + THREE_BYTE_MAX + 1;
      case 0x03:
      {
        // Prefix 0x03 reaches 4311810540, so the sum is formed as a long and checked before
        // narrowing.
        final long value = readUnsigned(4) + FOUR_BYTE_MAX + 1;
        if (value > Integer.MAX_VALUE)
        {
          throw notAnInt(value);
        }
        return (int) value;
      }
      case 0x08:
        return -((int) readUnsigned(1) + NEG_ONE_BYTE_MAX + 1);
      case 0x09:
        return -((int) readUnsigned(2) + NEG_TWO_BYTE_MAX + 1);
      case 0x0A:
        return -((int) readUnsigned(3) + NEG_THREE_BYTE_MAX + 1);
      case 0x0B:
      {
        final long value = -(readUnsigned(4) + NEG_FOUR_BYTE_MAX + 1);
        if (value < Integer.MIN_VALUE)
        {
          throw notAnInt(value);
        }
        return (int) value;
      }
      default:
        // Prefixes 0x04..0x07 and 0x0C..0x0F only carry values outside the int range.
        throw new IOException("Compressed value with prefix " + first + " does not fit an int");
    }
  }

  @Override
  public long readCompressedLong() throws IOException
  {
    final int first = readUnsignedByte();
    if (first >= FIRST_SMALL_BYTE)
    {
      // Uses the same single-byte and prefix ranges as readCompressedInt, plus prefixes 0x04..0x07
      // and 0x0C..0x0F for longer payloads.
      return first - SMALL_OFFSET;
    }
    switch (first)
    {
      case 0x00:
        return readUnsigned(1) + SMALL_MAX + 1;
      case 0x01:
        return readUnsigned(2) + TWO_BYTE_MAX + 1;
      case 0x02:
        return readUnsigned(3) + THREE_BYTE_MAX + 1;
      case 0x03:
        return readUnsigned(4) + FOUR_BYTE_MAX + 1;
      case 0x04:
        return readUnsigned(5) + FIVE_BYTE_MAX + 1;
      case 0x05:
        return readUnsigned(6) + SIX_BYTE_MAX + 1;
      case 0x06:
        return readUnsigned(7) + SEVEN_BYTE_MAX + 1;
      case 0x07:
      {
        final long value = readUnsigned(8) + EIGHT_BYTE_MAX + 1;
        if (value < 0)
        {
          throw new IOException("Compressed value with prefix 7 passes Long.MAX_VALUE");
        }
        return value;
      }
      case 0x08:
        return -(readUnsigned(1) + NEG_ONE_BYTE_MAX + 1);
      case 0x09:
        return -(readUnsigned(2) + NEG_TWO_BYTE_MAX + 1);
      case 0x0A:
        return -(readUnsigned(3) + NEG_THREE_BYTE_MAX + 1);
      case 0x0B:
        return -(readUnsigned(4) + NEG_FOUR_BYTE_MAX + 1);
      case 0x0C:
        return -(readUnsigned(5) + NEG_FIVE_BYTE_MAX + 1);
      case 0x0D:
        return -(readUnsigned(6) + NEG_SIX_BYTE_MAX + 1);
      case 0x0E:
        return -(readUnsigned(7) + NEG_SEVEN_BYTE_MAX + 1);
      default:
      {
        // 0x0F, the 9-byte negative form
        final long payload = readUnsigned(8);
        if (payload == LONG_MIN_PAYLOAD)
        {
          return Long.MIN_VALUE;
        }
        final long magnitude = payload + NEG_EIGHT_BYTE_MAX + 1;
        if (magnitude < 0)
        {
          throw new IOException("Compressed value with prefix 15 passes Long.MIN_VALUE");
        }
        return -magnitude;
      }
    }
  }

  /**
   * Reads count (1..8) bytes as a big-endian unsigned number; 8 bytes may come back negative.
   */
  private long readUnsigned(final int count) throws IOException
  {
    final byte[] buffer = this.buffer;
    readBytes(buffer, 0, count);
    long value = 0;
    for (int i = 0; i < count; i++)
    {
      // Example: count 2 with bytes 0x01 0x02 gives 258. With count 8, the first byte lands in the
      // sign bit.
      value = (value << 8) | (buffer[i] & 0xFF);
    }
    return value;
  }

  private static IOException notAnInt(final long value)
  {
    return new IOException("Compressed value " + value + " does not fit an int");
  }
}
