package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * Message id 22. The string value follows the three strings of ThreeStringEntryMessage, and read
 * takes them in the same order.
 */
public class StringValueMessage extends ThreeStringEntryMessage
{
  private String value;

  public StringValueMessage()
  {
    super(22);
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
