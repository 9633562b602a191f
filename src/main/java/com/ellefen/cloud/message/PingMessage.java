/*
 * Writes its type byte and then three strings in field order. The public constructor uses id 42,
 * and the protected one lets subclasses such as AuthMessage reuse this three-string layout under
 * their own id.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * Message id 42 (getTablePrivileges: catalog, schema pattern, table pattern): three strings.
 */
public class PingMessage extends Message
{
  private String host;
  private String user;
  private String password;

  public PingMessage()
  {
    super(42);
  }

  protected PingMessage(int typeId)
  {
    super(typeId);
  }

  @Override
  public void write(MessageWriter writer) throws IOException
  {
    writer.writeUnsignedByte(this.typeId);
    // Fields never set are null and go out as length -1.
    writer.writeString(this.host);
    writer.writeString(this.user);
    writer.writeString(this.password);
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }
}
