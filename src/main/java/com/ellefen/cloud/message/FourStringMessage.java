/*
 * Message id 18 holding host, user, password and database as four strings after the type byte.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

public class FourStringMessage extends Message
{
  private String host;
  private String user;
  private String password;
  private String database;

  public FourStringMessage()
  {
    super(18);
  }

  @Override
  public void write(MessageWriter writer) throws IOException
  {
    // Order is host, user, password, database, and read mirrors it.
    writer.writeUnsignedByte(this.typeId);
    writer.writeString(this.host);
    writer.writeString(this.user);
    writer.writeString(this.password);
    writer.writeString(this.database);
  }

  @Override
  public void read(MessageReader reader) throws IOException
  {
    // Starts at host, because the caller has already consumed the type byte that write emits. A
    // field moved here but not in write would misassign every later string.
    this.host = reader.readString();
    this.user = reader.readString();
    this.password = reader.readString();
    this.database = reader.readString();
  }

  public String getHost()
  {
    return host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public String getUser()
  {
    return user;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public String getPassword()
  {
    return password;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public String getDatabase()
  {
    return database;
  }

  public void setDatabase(String database)
  {
    this.database = database;
  }
}
