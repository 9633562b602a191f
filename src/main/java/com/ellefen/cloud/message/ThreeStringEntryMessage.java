/*
 * Abstract base for messages whose body starts with three strings. write emits the type byte and
 * then first, second and third, and read fills them in that order, expecting the type byte already
 * consumed. Subclasses fix the message id in their constructors and may append fields, calling
 * super first so the strings lead the body.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

public abstract class ThreeStringEntryMessage extends Message
{
  private String first;
  private String second;
  private String third;

  protected ThreeStringEntryMessage(int messageId)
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
