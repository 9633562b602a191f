/*
 * Message id 30 carrying the three strings of ThreeStringEntryMessage plus two booleans. write and
 * read both delegate to super before the flags, so the body is the type byte, three strings,
 * autoCommit and then readOnly, and read must take them in that order.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

public class FlaggedMessage extends ThreeStringEntryMessage
{
  private boolean autoCommit;
  private boolean readOnly;

  public FlaggedMessage()
  {
    super(30);
  }

  @Override
  public void write(MessageWriter writer) throws IOException
  {
    super.write(writer);
    writer.writeBoolean(autoCommit);
    writer.writeBoolean(readOnly);
  }

  @Override
  public void read(MessageReader reader) throws IOException
  {
    super.read(reader);
    this.autoCommit = reader.readBoolean();
    this.readOnly = reader.readBoolean();
  }

  public boolean isAutoCommit()
  {
    return autoCommit;
  }

  public void setAutoCommit(boolean autoCommit)
  {
    this.autoCommit = autoCommit;
  }

  public boolean isReadOnly()
  {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly)
  {
    this.readOnly = readOnly;
  }
}
