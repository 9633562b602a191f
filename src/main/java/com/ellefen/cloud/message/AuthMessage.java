/*
 * Extends the three-string layout of PingMessage, under type id 41, with a trailing string list
 * that is sent as a count followed by its elements.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * Message id 41 (getTables: catalog, schema pattern, table pattern, table types): the three
 * strings of PingMessage, then a counted list of strings whose count is -1 when the list is null.
 */
public class AuthMessage extends PingMessage
{
  private String[] options;

  public AuthMessage()
  {
    super(41);
  }

  @Override
  public void write(MessageWriter writer) throws IOException
  {
    super.write(writer);
    // A null list writes only the count -1 and an empty array writes only 0, while {"a", "b"}
    // writes 2 and then both strings.
    writer.writeCompressedInt(this.options == null ? -1 : this.options.length);
    for (int i = 0; this.options != null && i < this.options.length; i++)
    {
      writer.writeString(this.options[i]);
    }
  }

  public void setOptions(String[] options)
  {
    // Keeps the caller's array itself, so changes made to it before write are what gets sent.
    this.options = options;
  }
}
