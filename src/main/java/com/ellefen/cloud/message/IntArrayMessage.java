package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * Message id 43 (getUDTs: catalog, schema pattern, type name pattern, types): three strings,
 * then a counted list of 4-byte ints whose count is -1 when the list is null.
 */
public class IntArrayMessage extends Message
{
  private String first;
  private String second;
  private String third;
  private int[] values;

  public IntArrayMessage()
  {
    super(43);
  }

  @Override
  public void write(MessageWriter writer) throws IOException
  {
    writer.writeUnsignedByte(this.typeId);
    writer.writeString(this.first);
    writer.writeString(this.second);
    writer.writeString(this.third);
    if (this.values == null)
    {
      writer.writeCompressedInt(-1);
    }
    else
    {
      writer.writeCompressedInt(this.values.length);
      for (final int value : this.values)
      {
        writer.writeInt(value);
      }
    }
  }

  @Override
  public void read(MessageReader reader) throws IOException
  {
    this.first = reader.readString();
    this.second = reader.readString();
    this.third = reader.readString();
    final int count = reader.readCompressedInt();
    if (count == -1)
    {
      this.values = null;
    }
    else if (count < 0)
    {
      throw new IOException("Invalid count " + count);
    }
    else
    {
      this.values = new int[count];
      for (int i = 0; i < count; i++)
      {
        this.values[i] = reader.readInt();
      }
    }
  }

  public void setFirst(String first)
  {
    this.first = first;
  }

  public void setSecond(String second)
  {
    this.second = second;
  }

  public void setThird(String third)
  {
    this.third = third;
  }

  public void setValues(int[] values)
  {
    this.values = values;
  }
}
