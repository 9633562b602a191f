/*
 * Adds a value string after the three strings of ThreeStringBaseMessage, with the id supplied by
 * the caller. write and read both call super first so that value stays last.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

public class TypedValueMessage extends ThreeStringBaseMessage
{
  private String value;

  public TypedValueMessage(int typeId)
  {
    super(typeId);
  }

  @Override
  public void write(MessageWriter writer) throws IOException
  {
    super.write(writer);
    writer.writeString(value);
  }

  @Override
  public void read(MessageReader reader) throws IOException
  {
    super.read(reader);
    value = reader.readString();
  }

  public String getValue()
  {
    return value;
  }

  public void setValue(String value)
  {
    this.value = value;
  }
}
