/*
 * Message id 20 carrying two strings, first and second, after the type byte. read fills them in
 * the same order.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

public class TwoStringMessage extends Message
{
  private String first;
  private String second;

  public TwoStringMessage()
  {
    super(20);
  }

  @Override
  public void write(MessageWriter writer) throws IOException
  {
    // read expects the type byte to be consumed already.
    writer.writeUnsignedByte(this.typeId);
    // With StreamMessageWriter, null goes out as length -1 and empty as length 0, so both cases
    // stay separate.
    writer.writeString(this.first);
    writer.writeString(this.second);
  }

  @Override
  public void read(MessageReader reader) throws IOException
  {
    this.first = reader.readString();
    this.second = reader.readString();
  }

  public String getFirst()
  {
    return first;
  }

  public void setFirst(String first)
  {
    this.first = first;
  }

  public String getSecond()
  {
    return second;
  }

  public void setSecond(String second)
  {
    this.second = second;
  }
}
