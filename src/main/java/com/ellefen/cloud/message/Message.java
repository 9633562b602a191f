/*
 * Base of all messages: holds the type id, writes it as the first byte, and reads nothing more.
 * Subclasses override write and read to add their fields.
 */
package com.ellefen.cloud.message;

import com.ellefen.cloud.logging.LogSink;
import java.io.IOException;

/**
 * A message with a type id and no fields. Subclasses add fields after the type byte; read starts
 * after the type byte, which the caller has consumed.
 */
public class Message
{
  protected final int typeId;

  public Message(int typeId)
  {
    this.typeId = typeId;
  }

  public void write(MessageWriter writer) throws IOException
  {
    // Only the low 8 bits are written, so ids must stay within 0..255; an id of 256 would go out
    // as 0.
    writer.writeUnsignedByte(this.typeId);
  }

  public void read(MessageReader reader) throws IOException
  {
  }

  public void logTo(LogSink sink)
  {
    sink.logInt("typeId", this.typeId);
  }
}
