/*
 * Adds to ThreeStringEntryMessage, under type id 43, a list of ints written as a compressed count
 * followed by fixed 4-byte values.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * Message id 43 (getUDTs: catalog, schema pattern, type name pattern, types): the three strings of
 * ThreeStringEntryMessage, then a counted list of 4-byte ints whose count is -1 when the list is
 * null.
 */
public class IntArrayMessage extends ThreeStringEntryMessage
{
  private int[] values;

  public IntArrayMessage()
  {
    super(43);
  }

  @Override
  public void write(MessageWriter writer) throws IOException
  {
    super.write(writer);
    // Example: {7, 9} writes count 2 and then two 4-byte ints, 8 bytes in all. A null array writes
    // only -1, and an empty array writes only 0.
    writer.writeCompressedInt(this.values == null ? -1 : this.values.length);
    for (int i = 0; this.values != null && i < this.values.length; i++)
    {
      writer.writeInt(this.values[i]);
    }
  }

  public void setValues(int[] values)
  {
    this.values = values;
  }
}
