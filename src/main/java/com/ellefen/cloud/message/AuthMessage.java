package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * Message id 41 (getTables: catalog, schema pattern, table pattern, table types): three strings,
 * then a counted list of strings whose count is -1 when the list is null.
 */
public class AuthMessage extends Message
{
  private String host;
  private String user;
  private String password;
  private String[] options;

  public AuthMessage()
  {
    super(41);
  }

  @Override
  public void write(MessageWriter writer) throws IOException
  {
    writer.writeUnsignedByte(this.typeId);
    writer.writeString(this.host);
    writer.writeString(this.user);
    writer.writeString(this.password);
    if (this.options == null)
    {
      writer.writeCompressedInt(-1);
    }
    else
    {
      writer.writeCompressedInt(this.options.length);
      for (final String option : this.options)
      {
        writer.writeString(option);
      }
    }
  }

  @Override
  public void read(MessageReader reader) throws IOException
  {
    this.host = reader.readString();
    this.user = reader.readString();
    this.password = reader.readString();
    final int count = reader.readCompressedInt();
    if (count == -1)
    {
      this.options = null;
    }
    else if (count < 0)
    {
      throw new IOException("Invalid count " + count);
    }
    else
    {
      this.options = new String[count];
      for (int i = 0; i < count; i++)
      {
        this.options[i] = reader.readString();
      }
    }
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

  public void setOptions(String[] options)
  {
    this.options = options;
  }
}
