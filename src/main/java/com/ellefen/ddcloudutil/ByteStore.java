package com.ellefen.ddcloudutil;

import java.util.Arrays;

/**
 * Growable byte storage of at most maxLength bytes. The array grows as data is written, so a
 * large maxLength costs nothing up front. Writing past the current length fills the gap with
 * zeros.
 */
public class ByteStore
{
  private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;
  private static final int INITIAL_SIZE = 64;

  private final int maxLength;
  private byte[] bytes;
  private int length;

  public ByteStore(int maxLength)
  {
    this.maxLength = maxLength;
    this.bytes = new byte[Math.min(maxLength, INITIAL_SIZE)];
  }

  /**
   * Writes all of data at pos and returns data.length.
   */
  public long write(long pos, byte[] data)
  {
    return write(pos, data, 0, data.length);
  }

  /**
   * Writes data[offset, offset + length) at pos and returns length. Throws
   * IllegalArgumentException when pos is negative or the end would pass maxLength.
   */
  public long write(long pos, byte[] data, int offset, int length)
  {
    if (offset < 0 || length < 0 || length > data.length - offset)
    {
      throw new IndexOutOfBoundsException("offset " + offset + ", length " + length
          + ", array length " + data.length);
    }
    if (pos < 0)
    {
      throw new IllegalArgumentException("Negative position " + pos);
    }
    final long end = pos + length;
    if (end > this.maxLength || end > MAX_ARRAY_SIZE)
    {
      throw new IllegalArgumentException("Writing " + length + " bytes at " + pos
          + " passes the limit of " + Math.min(this.maxLength, MAX_ARRAY_SIZE) + " bytes");
    }
    final int start = (int) pos;
    ensureCapacity((int) end);
    if (start > this.length)
    {
      // The array may still hold bytes from before a truncate or reset.
      Arrays.fill(this.bytes, this.length, start, (byte) 0);
    }
    System.arraycopy(data, offset, this.bytes, start, length);
    if (end > this.length)
    {
      this.length = (int) end;
    }
    return length;
  }

  /**
   * Cuts the contents to length bytes. Throws IllegalArgumentException when length is negative
   * or greater than the current length.
   */
  public void truncate(long length)
  {
    if (length < 0 || length > this.length)
    {
      throw new IllegalArgumentException("Cannot truncate " + this.length + " bytes to " + length);
    }
    this.length = (int) length;
  }

  /**
   * Empties the store; the argument is not used.
   */
  public void reset(int ignored)
  {
    this.length = 0;
  }

  public long length()
  {
    return this.length;
  }

  /**
   * A copy of the contents.
   */
  public byte[] toByteArray()
  {
    return Arrays.copyOf(this.bytes, this.length);
  }

  private void ensureCapacity(int needed)
  {
    if (needed > this.bytes.length)
    {
      final long doubled = Math.max(2L * this.bytes.length, INITIAL_SIZE);
      final long limit = Math.min(this.maxLength, MAX_ARRAY_SIZE);
      this.bytes = Arrays.copyOf(this.bytes, (int) Math.min(limit, Math.max(needed, doubled)));
    }
  }
}
