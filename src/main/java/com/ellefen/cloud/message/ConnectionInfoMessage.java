/*
 * Message id 23 describing a connection target: host, database and user as strings, then the port
 * as a compressed int and a secure flag as a boolean. write emits the type byte first, but read
 * starts at host, so the caller must consume the type byte before calling it.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

public class ConnectionInfoMessage extends Message
{
  private String host;
  private String database;
  private String user;
  private int port;
  private boolean secure;

  public ConnectionInfoMessage()
  {
    super(23);
  }

  @Override
  public void write(MessageWriter writer) throws IOException
  {
    writer.writeUnsignedByte(this.typeId);
    writer.writeString(host);
    writer.writeString(database);
    writer.writeString(user);
    // Compressed form: port 5432 takes three bytes, 0x01 0x13 0x4B, with a payload of 5432 - 493 =
    // 4939.
    writer.writeCompressedInt(port);
    writer.writeBoolean(secure);
  }

  @Override
  public void read(MessageReader reader) throws IOException
  {
    // Reading in exactly write's field order matters, since the strings carry no names and a swap
    // shifts every later field.
    this.host = reader.readString();
    this.database = reader.readString();
    this.user = reader.readString();
    this.port = reader.readCompressedInt();
    this.secure = reader.readBoolean();
  }

  public String getHost()
  {
    return host;
  }

  public void setHost(String host)
  {
    this.host = host;
  }

  public String getDatabase()
  {
    return database;
  }

  public void setDatabase(String database)
  {
    this.database = database;
  }

  public String getUser()
  {
    return user;
  }

  public void setUser(String user)
  {
    this.user = user;
  }

  public int getPort()
  {
    return port;
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public boolean isSecure()
  {
    return secure;
  }

  public void setSecure(boolean secure)
  {
    this.secure = secure;
  }
}
