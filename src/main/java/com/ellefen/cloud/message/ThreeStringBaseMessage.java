/*
 * Concrete message of three strings with a caller-chosen id, laid out as the type byte followed by
 * first, second and third. read takes the strings in that order and expects the type byte already
 * consumed. TypedValueMessage builds on it by appending a fourth string after calling super.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

public class ThreeStringBaseMessage extends Message
{
  private String first;
  private String second;
  private String third;

  public ThreeStringBaseMessage(int messageId)
  {
    super(messageId);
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

  public String getThird()
  {
    return third;
  }

  public void setThird(String third)
  {
    this.third = third;
  }
}
