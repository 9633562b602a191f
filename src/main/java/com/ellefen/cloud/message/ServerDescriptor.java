/*
 * Decodes the descriptor that follows login into four lists and answers indexed lookups from them.
 * Whether the last list is present is not marked in the data itself. The extendedInfo flag, set by
 * the constructor or setExtendedInfo, must match what the sender wrote before read is called, or
 * the read stops short or runs into the next message. Before any read, or for an index out of
 * range, the getters fall back to 0, null or false.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * Message id 3, the server descriptor sent after login: counted lists of ints, strings and
 * booleans, then, only with extended info, a counted list of batch counts.
 */
public class ServerDescriptor extends Message
{
  private boolean extendedInfo;
  private int[] ints;
  private String[] strings;
  private boolean[] booleans;
  private int[] batchCounts;

  public ServerDescriptor(boolean extendedInfo)
  {
    super(3);
    this.extendedInfo = extendedInfo;
  }

  public void setExtendedInfo(boolean extendedInfo)
  {
    this.extendedInfo = extendedInfo;
  }

  @Override
  public void read(MessageReader reader) throws IOException
  {
    // Each list is a compressed count followed by that many entries. A negative count makes the
    // array allocation throw NegativeArraySizeException.
    this.ints = readInts(reader);
    final String[] strings = new String[readCount(reader)];
    for (int i = 0; i < strings.length; i++)
    {
      strings[i] = reader.readString();
    }
    // strings and booleans are filled in locals and stored only once complete. A read that fails
    // partway therefore leaves their previous arrays in place, though ints may already have been
    // replaced.
    this.strings = strings;
    final boolean[] booleans = new boolean[readCount(reader)];
    for (int i = 0; i < booleans.length; i++)
    {
      booleans[i] = reader.readBoolean();
    }
    this.booleans = booleans;
    this.batchCounts = this.extendedInfo ? readInts(reader) : null;
  }

  /**
   * The int at index, or 0 when there is none.
   */
  public int getValueC(int index)
  {
    return this.ints != null && index >= 0 && index < this.ints.length ? this.ints[index] : 0;
  }

  /**
   * The string at index, or null when there is none.
   */
  public String getValueE(int index)
  {
    return this.strings != null && index >= 0 && index < this.strings.length
        ? this.strings[index] : null;
  }

  /**
   * The boolean at index, or false when there is none.
   */
  public boolean getValueD(int index)
  {
    return this.booleans != null && index >= 0 && index < this.booleans.length
        ? this.booleans[index] : false;
  }

  /**
   * Null unless the last read had extended info.
   */
  public int[] getBatchCounts()
  {
    // Returns the stored array itself, not a copy.
    return this.batchCounts;
  }

  private static int[] readInts(MessageReader reader) throws IOException
  {
    final int[] values = new int[readCount(reader)];
    for (int i = 0; i < values.length; i++)
    {
      values[i] = reader.readInt();
    }
    return values;
  }

  private static int readCount(MessageReader reader) throws IOException
  {
    return reader.readCompressedInt();
  }
}
