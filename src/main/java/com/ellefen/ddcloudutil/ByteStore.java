/*
 * Holds written bytes in an array that grows by doubling, with length marking the end of the valid
 * data. write can overwrite inside the data or append at its end. truncate and reset only move
 * that end, and the array never shrinks. toByteArray copies out the valid part.
 */
package com.ellefen.ddcloudutil;

import java.util.Arrays;

/**
 * Growable byte storage for a long value. The array grows as data is written; the constructor's
 * size is where it starts, up to 2048 bytes.
 */
public class ByteStore
{
  private byte[] bytes;
  private int length;

  public ByteStore(int initialSize)
  {
    // A larger request such as 5000 still starts at 2048; growth in write covers the rest.
    this.bytes = new byte[Math.min(initialSize, 2048)];
  }

  /**
   * Writes all of data at pos and returns data.length.
   */
  public long write(long pos, byte[] data)
  {
    return write(pos, data, 0, data.length);
  }

  /**
   * Writes data[offset, offset + length) at pos, which is at most the current length, and returns
   * length.
   */
  public long write(long pos, byte[] data, int offset, int length)
  {
    final int end = (int) pos + length;
    // Example: with a 16-byte array, pos 10 and length 20 give end 30, so the array grows to
    // max(30, 32) = 32 and length becomes 30.
    if (end > this.bytes.length)
    {
      this.bytes = Arrays.copyOf(this.bytes, Math.max(end, 2 * this.bytes.length));
    }
    System.arraycopy(data, offset, this.bytes, (int) pos, length);
    this.length = Math.max(this.length, end);
    return length;
  }

  /**
   * Cuts the contents to length bytes.
   */
  public void truncate(long length)
  {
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
}
