/*
 * Message id 25 with six strings, in the order host, user, password, database, schema and role,
 * written after the type byte. read takes them back in the same order and expects the caller to
 * have consumed the type byte.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

public class SixStringMessage extends Message
{
  private String host;
  private String user;
  private String password;
  private String database;
  private String schema;
  private String role;

  public SixStringMessage()
  {
    super(25);
  }

  @Override
  public void write(MessageWriter writer) throws IOException
  {
    writer.writeUnsignedByte(this.typeId);
    // Each field goes through writeString, so with StreamMessageWriter a null and an empty string
    // stay distinct on the wire.
    writer.writeString(this.host);
    writer.writeString(this.user);
    writer.writeString(this.password);
    writer.writeString(this.database);
    writer.writeString(this.schema);
    writer.writeString(this.role);
  }

  @Override
  public void read(MessageReader reader) throws IOException
  {
    // Reordering any line here or in write shifts every later field, since the strings carry no
    // names.
    this.host = reader.readString();
    this.user = reader.readString();
    this.password = reader.readString();
    this.database = reader.readString();
    this.schema = reader.readString();
    this.role = reader.readString();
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

  public String getSchema()
  {
    return schema;
  }

  public void setSchema(String schema)
  {
    this.schema = schema;
  }

  public String getRole()
  {
    return role;
  }

  public void setRole(String role)
  {
    this.role = role;
  }
}
