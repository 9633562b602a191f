/*
 * Collects a request through the stream from beginWrite, then receives a reply through readFrom
 * and replays it through beginRead. One array and a length carry all the state. Growth replaces
 * the array, so an array taken from getBytes, or a stream from beginRead, keeps seeing the old
 * contents. readFrom appends, so a reply replaces a request only after reset or beginWrite.
 */
package com.ellefen.ddcloudutil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * One growable byte array that holds a request while it is written and then a reply while it is
 * read. Only bytes [0, getLength()) are valid.
 */
public class MessageBuffer
{
  private static final int MAX_ARRAY_SIZE = Integer.MAX_VALUE - 8;

  private byte[] bytes;
  private int length;

  public MessageBuffer(int initialCapacity)
  {
    this.bytes = new byte[initialCapacity];
  }

  /**
   * Empties the buffer and returns a stream that appends to it. The stream stays usable until the
   * next reset, beginWrite or readFrom, which also change the contents.
   */
  public OutputStream beginWrite()
  {
    // Writing starts over at 0, and the old bytes stay in the array until they are overwritten.
    this.length = 0;
    return new OutputStream()
    {
      @Override
      public void write(int b)
      {
        ensureFree(1);
        MessageBuffer.this.bytes[MessageBuffer.this.length++] = (byte) b;
      }

      @Override
      public void write(byte[] b, int off, int len)
      {
        // This is the bounds rule OutputStream.write documents. Writing it as a subtraction avoids
        // int overflow of off + len.
        if (off < 0 || len < 0 || len > b.length - off)
        {
          throw new IndexOutOfBoundsException();
        }
        ensureFree(len);
        System.arraycopy(b, off, MessageBuffer.this.bytes, MessageBuffer.this.length, len);
        MessageBuffer.this.length += len;
      }
    };
  }

  /**
   * The internal array; it is replaced when the buffer grows.
   */
  public byte[] getBytes()
  {
    return this.bytes;
  }

  public int getLength()
  {
    return this.length;
  }

  /**
   * Empties the buffer and makes the array hold at least capacity bytes.
   */
  public void reset(int capacity)
  {
    this.length = 0;
    // A new array is allocated only when the current one is too small, and nothing is copied,
    // since length is already 0.
    if (this.bytes.length < capacity)
    {
      this.bytes = new byte[capacity];
    }
  }

  /**
   * Appends everything in in up to its end after the current contents. in is not closed.
   */
  public void readFrom(InputStream in) throws IOException
  {
    while (true)
    {
      if (this.length == this.bytes.length)
      {
        // Making room before each read keeps the requested length above zero. A zero-length read
        // returns 0, and the loop would never end.
        ensureFree(1);
      }
      final int n = in.read(this.bytes, this.length, this.bytes.length - this.length);
      if (n < 0)
      {
        return;
      }
      this.length += n;
    }
  }

  /**
   * A stream over the current contents, [0, getLength()).
   */
  public InputStream beginRead()
  {
    return new ByteArrayInputStream(this.bytes, 0, this.length);
  }

  private void ensureFree(int count)
  {
    // As a long, the sum cannot overflow before it is compared with the cap.
    final long needed = (long) this.length + count;
    if (needed <= this.bytes.length)
    {
      return;
    }
    if (needed > MAX_ARRAY_SIZE)
    {
      throw new OutOfMemoryError("Message buffer cannot hold " + needed + " bytes");
    }
    // The floor of 16 lets an empty array grow. Example: with 100 of 100 bytes used and 1 more
    // needed, the new size is max(101, 200) = 200.
    final long doubled = Math.max(2L * this.bytes.length, 16);
    this.bytes = Arrays.copyOf(this.bytes, (int) Math.min(MAX_ARRAY_SIZE, Math.max(needed, doubled)));
  }
}
