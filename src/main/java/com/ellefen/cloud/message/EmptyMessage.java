package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * Message id 44 (getVersionColumns: catalog, schema, table): three strings. Despite the name it
 * has fields; the shared field-less messages are in EmptyMessages.
 */
public class EmptyMessage extends Message
{
  private String first;
  private String second;
  private String third;

  public EmptyMessage()
  {
    super(44);
  }

  @Override
  public void write(MessageWriter writer) throws IOException
  {
    writer.writeUnsignedByte(this.typeId);
    writer.writeString(this.first);
    writer.writeString(this.second);
    writer.writeString(this.third);
  }

  @Override
  public void read(MessageReader reader) throws IOException
  {
    this.first = reader.readString();
    this.second = reader.readString();
    this.third = reader.readString();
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
}
