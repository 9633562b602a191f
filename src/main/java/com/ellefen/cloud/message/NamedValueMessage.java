/*
 * Message id 40, made of the three strings of ThreeStringEntryMessage followed by a value string.
 * read calls super first to match write's order.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

public class NamedValueMessage extends ThreeStringEntryMessage
{
  private String value;

  public NamedValueMessage()
  {
    super(40);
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
    this.value = reader.readString();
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
