/*
 * Serializes message fields onto an OutputStream set by reset, keeping a running count of bytes
 * handed to it. Fixed-width numbers go out big-endian. Ints and longs also have a variable-length
 * form, where -3..236 take one byte and other values take a prefix byte from 0x00 to 0x0F followed
 * by 1 to 8 payload bytes. Strings are a compressed length followed by converter-encoded bytes,
 * and the marker writes reuse these encodings. reset must come before any write, and finish closes
 * the stream and drops it.
 */
package com.ellefen.cloud.message;

import com.ellefen.ddcloudutil.CharsetConverter;
import com.ellefen.ddcloudutil.EncodingException;
import com.ellefen.ddcloudutil.StringAccess;
import java.io.IOException;
import java.io.OutputStream;

public class StreamMessageWriter implements MessageWriter
{
  /**
   * Null until reset and again after finish, so writes in those states fail with an exception.
   */
  private OutputStream out;
  /**
   * Bytes passed to out since the last reset, and each write method adds exactly what it wrote.
   */
  private int written;
  private final CharsetConverter encoder;
  /**
   * Scratch space shared by writeLong and the multi-byte compressed forms. The longest form needs
   * 9 of its 16 bytes.
   */
  private byte[] buffer = new byte[16];

  // Bounds of the variable-length integer encoding
  public static final int SMALL_MAX = 236;
  /**
   * Smallest value with a one-byte form, and together with SMALL_MAX it gives the range -3..236.
   */
  private static final int SMALL_MIN = -3;
  /**
   * Added to one-byte values, mapping -3..236 onto bytes 16..255 so that bytes 0..15 stay free as
   * length prefixes.
   */
  private static final int SMALL_OFFSET = 19;
  /**
   * Each positive bound is the previous one plus the payload's range: 492 = 236 + 256, 66028 = 492
   * + 65536, 16843244 = 66028 + 16777216, and so on up to eight payload bytes.
   */
  private static final int TWO_BYTE_MAX = 492;
  private static final int THREE_BYTE_MAX = 66028;
  private static final int FOUR_BYTE_MAX = 16843244;
  private static final long FIVE_BYTE_MAX = 4311810540L;
  private static final long SIX_BYTE_MAX = 1103823438316L;
  private static final long SEVEN_BYTE_MAX = 282578800148972L;
  private static final long EIGHT_BYTE_MAX = 72340172838076908L;
  /**
   * Negative bounds apply to the magnitude and start past the one-byte minimum of -3: 259 = 3 +
   * 256, 65795 = 259 + 65536, and so on.
   */
  private static final int NEG_TWO_BYTE_MAX = 259;
  private static final int NEG_THREE_BYTE_MAX = 65795;
  private static final int NEG_FOUR_BYTE_MAX = 16843011;
  private static final long NEG_FIVE_BYTE_MAX = 4311810307L;
  private static final long NEG_SIX_BYTE_MAX = 1103823438083L;
  private static final long NEG_SEVEN_BYTE_MAX = 282578800148739L;
  private static final long NEG_EIGHT_BYTE_MAX = 72340172838076675L;

  /**
   * The converter is kept for the writer's lifetime and also lends the byte buffer that
   * writeString encodes into.
   */
  public StreamMessageWriter(final CharsetConverter encoder)
  {
    this.encoder = encoder;
  }

  @Override
  public void reset(final OutputStream out)
  {
    // Zeroing the count here makes getBytesWritten count per stream rather than per writer.
    this.written = 0;
    this.out = out;
  }

  @Override
  public CharsetConverter getCodec()
  {
    return this.encoder;
  }


  @Override
  public void writeBoolean(final boolean value) throws IOException
  {
    // One byte, 1 for true and 0 for false.
    this.out.write(value ? 1 : 0);
    this.written++;
  }

  @Override
  public void writeShort(final short value) throws IOException
  {
    // High byte first, so 0x1234 goes out as 0x12 0x34.
    this.out.write((value >>> 8) & 0xFF);
    this.out.write((value >>> 0) & 0xFF);
    this.written += 2;
  }

  @Override
  public void writeInt(final int value) throws IOException
  {
    this.out.write((value >>> 24) & 0xFF);
    this.out.write((value >>> 16) & 0xFF);
    this.out.write((value >>> 8) & 0xFF);
    this.out.write((value >>> 0) & 0xFF);
    this.written += 4;
  }

  @Override
  public void writeLong(final long value) throws IOException
  {
    // Built in the scratch buffer so that all eight bytes go out in one stream write, high byte
    // first.
    buffer[0] = (byte) (value >>> 56);
    buffer[1] = (byte) (value >>> 48);
    buffer[2] = (byte) (value >>> 40);
    buffer[3] = (byte) (value >>> 32);
    buffer[4] = (byte) (value >>> 24);
    buffer[5] = (byte) (value >>> 16);
    buffer[6] = (byte) (value >>> 8);
    buffer[7] = (byte) (value);

    this.out.write(buffer, 0, 8);
    this.written += 8;
  }

  @Override
  public void writeCompressedLong(final long value) throws IOException
  {
    final int v;
    // Same one-byte form as writeCompressedInt, so for example 100 becomes byte 119.
    if (value >= SMALL_MIN && value <= SMALL_MAX)
    {
      v = (int) value;
      this.out.write(v + SMALL_OFFSET);
      this.written++;
      return;
    }
    else if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
    {
      // Any other value that fits an int gets exactly the bytes writeCompressedInt produces, so
      // the int and long forms agree on this whole range.
      v = (int) value;
      writeCompressedInt(v);
      return;
    }
    else
    {
      final byte[] buffer = this.buffer;
      final int length;
      if (value > 0)
      {
        // Only values above Integer.MAX_VALUE reach here. Prefix 0x03 continues the int five-byte
        // form. The cast to int keeps the low 32 bits, which are the whole payload even above
        // Integer.MAX_VALUE: 2147483648 gives payload 2147483648 - 16843245 = 2130640403.
        if (value <= FIVE_BYTE_MAX)
        {
          v = (int) (value - FOUR_BYTE_MAX - 1);
          buffer[0] = 0x03;
          buffer[1] = (byte) (v >> 24);
          buffer[2] = (byte) (v >> 16);
          buffer[3] = (byte) (v >> 8);
          buffer[4] = (byte) v;
          length = 5;
        }
        else if (value <= SIX_BYTE_MAX)
        {
          // Prefixes 0x04 to 0x07 carry 5 to 8 payload bytes. Each one subtracts the previous
          // bound plus one, so its payloads start at zero.
          final long vl = value - FIVE_BYTE_MAX - 1;
          buffer[0] = 0x04;
          buffer[1] = (byte) (vl >> 32);
          buffer[2] = (byte) (vl >> 24);
          buffer[3] = (byte) (vl >> 16);
          buffer[4] = (byte) (vl >> 8);
          buffer[5] = (byte) vl;
          length = 6;
        }
        else if (value <= SEVEN_BYTE_MAX)
        {
          final long vl = value - SIX_BYTE_MAX - 1;
          buffer[0] = 0x05;
          buffer[1] = (byte) (vl >> 40);
          buffer[2] = (byte) (vl >> 32);
          buffer[3] = (byte) (vl >> 24);
          buffer[4] = (byte) (vl >> 16);
          buffer[5] = (byte) (vl >> 8);
          buffer[6] = (byte) vl;
          length = 7;
        }
        else if (value <= EIGHT_BYTE_MAX)
        {
          final long vl = value - SEVEN_BYTE_MAX - 1;
          buffer[0] = 0x06;
          buffer[1] = (byte) (vl >> 48);
          buffer[2] = (byte) (vl >> 40);
          buffer[3] = (byte) (vl >> 32);
          buffer[4] = (byte) (vl >> 24);
          buffer[5] = (byte) (vl >> 16);
          buffer[6] = (byte) (vl >> 8);
          buffer[7] = (byte) vl;
          length = 8;
        }
        else
        {
          // Values past EIGHT_BYTE_MAX, up to Long.MAX_VALUE, use all eight payload bytes after
          // prefix 0x07.
          final long vl = value - EIGHT_BYTE_MAX - 1;
          buffer[0] = 0x07;
          buffer[1] = (byte) (vl >> 56);
          buffer[2] = (byte) (vl >> 48);
          buffer[3] = (byte) (vl >> 40);
          buffer[4] = (byte) (vl >> 32);
          buffer[5] = (byte) (vl >> 24);
          buffer[6] = (byte) (vl >> 16);
          buffer[7] = (byte) (vl >> 8);
          buffer[8] = (byte) vl;
          length = 9;
        }
      }
      else
      {
        // Negated to work on the magnitude. For Long.MIN_VALUE the negation overflows and stays
        // negative, which sends it to the fixed form below.
        final long vl = -value;
        if (vl > 0)
        {
          // Negative prefixes are the positive ones plus 8 (0x0B to 0x0F), and each payload is
          // measured from the previous negative bound.
          if (vl <= NEG_FIVE_BYTE_MAX)
          {
            v = (int) (vl - NEG_FOUR_BYTE_MAX - 1);
            buffer[0] = 0x0B;
            buffer[1] = (byte) (v >> 24);
            buffer[2] = (byte) (v >> 16);
            buffer[3] = (byte) (v >> 8);
            buffer[4] = (byte) v;
            length = 5;
          }
          else if (vl <= NEG_SIX_BYTE_MAX)
          {
            final long tmp = vl - NEG_FIVE_BYTE_MAX - 1;
            buffer[0] = 0x0C;
            buffer[1] = (byte) (tmp >> 32);
            buffer[2] = (byte) (tmp >> 24);
            buffer[3] = (byte) (tmp >> 16);
            buffer[4] = (byte) (tmp >> 8);
            buffer[5] = (byte) tmp;
            length = 6;
          }
          else if (vl <= NEG_SEVEN_BYTE_MAX)
          {
            final long tmp = vl - NEG_SIX_BYTE_MAX - 1;
            buffer[0] = 0x0D;
            buffer[1] = (byte) (tmp >> 40);
            buffer[2] = (byte) (tmp >> 32);
            buffer[3] = (byte) (tmp >> 24);
            buffer[4] = (byte) (tmp >> 16);
            buffer[5] = (byte) (tmp >> 8);
            buffer[6] = (byte) tmp;
            length = 7;
          }
          else if (vl <= NEG_EIGHT_BYTE_MAX)
          {
            final long tmp = vl - NEG_SEVEN_BYTE_MAX - 1;
            buffer[0] = 0x0E;
            buffer[1] = (byte) (tmp >> 48);
            buffer[2] = (byte) (tmp >> 40);
            buffer[3] = (byte) (tmp >> 32);
            buffer[4] = (byte) (tmp >> 24);
            buffer[5] = (byte) (tmp >> 16);
            buffer[6] = (byte) (tmp >> 8);
            buffer[7] = (byte) tmp;
            length = 8;
          }
          else
          {
            final long tmp = vl - NEG_EIGHT_BYTE_MAX - 1;
            buffer[0] = 0x0F;
            buffer[1] = (byte) (tmp >> 56);
            buffer[2] = (byte) (tmp >> 48);
            buffer[3] = (byte) (tmp >> 40);
            buffer[4] = (byte) (tmp >> 32);
            buffer[5] = (byte) (tmp >> 24);
            buffer[6] = (byte) (tmp >> 16);
            buffer[7] = (byte) (tmp >> 8);
            buffer[8] = (byte) tmp;
            length = 9;
          }
        }
        else
        {
          // Min value
          // Fixed bytes: prefix 0x0F, then 0x80 followed by seven zero bytes.
          buffer[0] = 0x0F;
          buffer[1] = (byte) (0x80);
          buffer[2] = (byte) 0x00;
          buffer[3] = (byte) 0x00;
          buffer[4] = (byte) 0x00;
          buffer[5] = (byte) 0x00;
          buffer[6] = (byte) 0x00;
          buffer[7] = (byte) 0x00;
          buffer[8] = (byte) 0x00;
          length = 9;
        }
      }

      // One stream write covers the prefix and the payload together.
      this.out.write(buffer, 0, length);
      this.written += length;
    }
  }

  @Override
  public void writeByte(final int value) throws IOException
  {
    // OutputStream.write(int) keeps only the low 8 bits, so writeByte and writeUnsignedByte send
    // the same byte for any int.
    this.out.write(value);
    this.written++;
  }

  @Override
  public void writeUnsignedByte(final int value) throws IOException
  {
    this.out.write(value);
    this.written++;
  }

  @Override
  public void writeDouble(final double value) throws IOException
  {
    // Sent as the eight IEEE 754 bits through writeLong.
    writeLong(Double.doubleToLongBits(value));
  }

  @Override
  public void writeFloat(final float value) throws IOException
  {
    // Sent as the four IEEE 754 bits through writeInt.
    writeInt(Float.floatToIntBits(value));
  }

  @Override
  public void writeString(final String value) throws IOException
  {
    // Null is written as compressed -1 (byte 18) and empty as compressed 0 (byte 19), so the two
    // stay distinguishable without any payload.
    if (value == null)
    {
      writeCompressedInt(-1);
    }
    else
    {
      final int count = value.length();
      if (count == 0)
      {
        writeCompressedInt(0);
      }
      else
      {
        final char[] valueChars = StringAccess.getChars(value);
        final int offset = StringAccess.getOffset(value);
        // Sizing at the converter's per-char maximum means any string of count chars fits, so 10
        // chars at 3 bytes each asks for 30 bytes.
        final int localEncodingSize = count * this.encoder.getMaxBytesPerChar();
        final byte[] localEncoding = this.encoder.getByteBuffer(localEncodingSize);
        final int encodedCount;
        try
        {
          encodedCount = this.encoder.encode(valueChars, offset, count, localEncoding, 0);
        }
        catch (final EncodingException e)
        {
          // Only the message of the EncodingException carries over into the IOException.
          throw new IOException(e.getMessage());
        }

        // The length prefix is the encoded byte count, not the char count, so it can only be
        // written after encoding.
        writeCompressedInt(encodedCount);
        this.out.write(localEncoding, 0, encodedCount);
        this.written += encodedCount;
      }
    }
  }

  @Override
  public void writeBytes(final byte[] data, final int dataOffset, final int length)
      throws IOException
  {
    this.out.write(data, dataOffset, length);
    this.written += length;
  }

  @Override
  public void writeCompressedInt(final int value) throws IOException
  {
    final int v;
    // Shifted into one byte, so -3 becomes byte 16 and 236 becomes byte 255.
    if (value >= SMALL_MIN && value <= SMALL_MAX)
    {
      this.out.write(value + SMALL_OFFSET);
      this.written++;
      return;
    }

    final byte[] buffer = this.buffer;
    final int length;
    if (value > 0)
    {
      // The payload is value - 237, so 237..492 fit one byte, and 300 goes out as 0x00 0x3F.
      if (value <= TWO_BYTE_MAX)
      {
        v = value - SMALL_MAX - 1;
        final int hi = 0x00;
        final int lo = v;

        buffer[0] = (byte) hi;
        buffer[1] = (byte) lo;
        length = 2;
      }
      else if (value <= THREE_BYTE_MAX)
      {
        // The payload is value - 493, so 1000 becomes payload 507 and is written 0x01 0x01 0xFB.
        v = value - TWO_BYTE_MAX - 1;
        final int hi = 0x01;
        final int mid = v >> 8;
        final int lo = v;

        buffer[0] = (byte) hi;
        buffer[1] = (byte) mid;
        buffer[2] = (byte) lo;
        length = 3;
      }
      else if (value <= FOUR_BYTE_MAX)
      {
        v = value - THREE_BYTE_MAX - 1;
        final int hi = 0x02;
        final int mhi = v >> 16;
        final int mlo = v >> 8;
        final int lo = v;

        buffer[0] = (byte) hi;
        buffer[1] = (byte) mhi;
        buffer[2] = (byte) mlo;
        buffer[3] = (byte) lo;
        length = 4;
      }
      else
      {
        // value - 16843245 is non-negative and fits an int, so four payload bytes hold it.
        v = (int) (value - FOUR_BYTE_MAX - 1);
        buffer[0] = 0x03;
        buffer[1] = (byte) (v >> 24);
        buffer[2] = (byte) (v >> 16);
        buffer[3] = (byte) (v >> 8);
        buffer[4] = (byte) v;
        length = 5;
      }
    }
    else
    {
      // Works on the magnitude. Integer.MIN_VALUE negates to itself and takes the else branch.
      v = -value;
      if (v > 0)
      {
        if (v <= NEG_TWO_BYTE_MAX)
        {
          // Magnitudes 4..259 store magnitude - 4, so -10 goes out as 0x08 0x06.
          final int hi = 0x08;
          final int lo = v - 4;
          buffer[0] = (byte) hi;
          buffer[1] = (byte) lo;
          length = 2;
        }
        else if (v <= NEG_THREE_BYTE_MAX)
        {
          final int u = v - NEG_TWO_BYTE_MAX - 1;
          final int hi = 0x09;
          final int mid = u >> 8;
          final int lo = u;

          buffer[0] = (byte) hi;
          buffer[1] = (byte) mid;
          buffer[2] = (byte) lo;
          length = 3;
        }
        else if (v <= NEG_FOUR_BYTE_MAX)
        {
          final int u = v - NEG_THREE_BYTE_MAX - 1;
          final int hi = 0x0A;
          final int mhi = u >> 16;
          final int mlo = u >> 8;
          final int lo = u;

          buffer[0] = (byte) hi;
          buffer[1] = (byte) mhi;
          buffer[2] = (byte) mlo;
          buffer[3] = (byte) lo;
          length = 4;
        }
        else
        {
          final int u = v - NEG_FOUR_BYTE_MAX - 1;
          final int hi = 0x0B;
          final int mhi = u >> 24;
          final int mlo = u >> 16;
          final int glo = u >> 8;
          final int lo = u;

          buffer[0] = (byte) hi;
          buffer[1] = (byte) mhi;
          buffer[2] = (byte) mlo;
          buffer[3] = (byte) glo;
          buffer[4] = (byte) lo;
          length = 5;
        }
      }
      else
      {
        // Integer.MIN_VALUE: the subtraction wraps to the unsigned payload 2^31 - 16843012.
        final int vv = v - NEG_FOUR_BYTE_MAX - 1;
        final int hi = 0x0B;

        buffer[0] = (byte) hi;
        buffer[1] = (byte) (vv >> 24);
        buffer[2] = (byte) (vv >> 16);
        buffer[3] = (byte) (vv >> 8);
        buffer[4] = (byte) vv;
        length = 5;
      }
    }

    this.out.write(buffer, 0, length);
    this.written += length;
  }

  @Override
  public void finish() throws IOException
  {
    // Flushes before closing, then drops the stream, so later writes need a fresh reset.
    this.out.flush();
    this.out.close();
    this.out = null;
  }

  public OutputStream getOutputStream()
  {
    return this.out;
  }

  @Override
  public int getBytesWritten()
  {
    // Count since the last reset, including the bytes of marker writes.
    return this.written;
  }

  @Override
  public void flush() throws IOException
  {
    // Writes one byte, 0xFE, into the data. The stream itself is flushed only by finish.
    writeByte((byte) -2);
  }

  @Override
  public void writeNull() throws IOException
  {
    // One raw byte, 0xFF, unlike writeEnd's compressed -1, which is byte 18.
    writeByte((byte) -1);
  }

  @Override
  public void writeEmpty() throws IOException
  {
    // One raw byte, 0xFD.
    writeByte((byte) -3);
  }

  @Override
  public void writeStart() throws IOException
  {
    // Compressed -2, which is the single byte 17.
    writeCompressedInt(-2);
  }

  @Override
  public void writeEnd() throws IOException
  {
    // Compressed -1, byte 18, the same byte writeString uses for null.
    writeCompressedInt(-1);
  }

  @Override
  public void writeTerminator() throws IOException
  {
    // Compressed -3, which is the single byte 16.
    writeCompressedInt(-3);
  }

}
