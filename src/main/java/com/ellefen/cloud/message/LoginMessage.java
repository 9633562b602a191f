/*
 * Collects login settings through setters and writes them as one request: the type byte, a fixed
 * 4-byte protocol version, nine strings in the compressed-length UTF-8 form, and a fixed 4-byte
 * flags word. Setters can be called in any order, because only write fixes the field order. No
 * read is overridden, so reading one of these consumes nothing after the type byte.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * Message id 2, the body of /login.
 */
public class LoginMessage extends Message
{
  private int protocolVersion;
  private String dataSource;
  private String userId;
  private String password;
  private String dataStoreUserId;
  private String dataStorePassword;
  private String optionalString;
  private String extra;
  private String clientId;
  private String timezone;
  private int flags;

  public LoginMessage()
  {
    super(2);
  }

  @Override
  public void write(MessageWriter writer) throws IOException
  {
    // protocolVersion, nine strings, then flags; read follows the same order.
    writer.writeUnsignedByte(this.typeId);
    // Writing the type byte here rather than through super.write gives the same byte. The order of
    // the calls below is the wire layout, so a new field must be placed where the receiver expects
    // it, or every later field shifts.
    writer.writeInt(this.protocolVersion);
    // A string that was never set is null and goes out as length -1, not as an empty string.
    writer.writeString(this.dataSource);
    writer.writeString(this.userId);
    writer.writeString(this.password);
    writer.writeString(this.dataStoreUserId);
    writer.writeString(this.dataStorePassword);
    writer.writeString(this.optionalString);
    writer.writeString(this.extra);
    writer.writeString(this.clientId);
    writer.writeString(this.timezone);
    // flags goes last as a plain 4-byte int, not in the compressed form.
    writer.writeInt(this.flags);
  }

  public void setProtocolVersion(int protocolVersion)
  {
    this.protocolVersion = protocolVersion;
  }

  public void setDataSource(String dataSource)
  {
    this.dataSource = dataSource;
  }

  public void setUserId(String userId)
  {
    this.userId = userId;
  }

  public void setPassword(String password)
  {
    this.password = password;
  }

  public void setDataStoreUserId(String dataStoreUserId)
  {
    this.dataStoreUserId = dataStoreUserId;
  }

  public void setDataStorePassword(String dataStorePassword)
  {
    this.dataStorePassword = dataStorePassword;
  }

  public void setOptionalString(String optionalString)
  {
    this.optionalString = optionalString;
  }

  public void setExtra(String extra)
  {
    this.extra = extra;
  }

  public void setClientId(String clientId)
  {
    this.clientId = clientId;
  }

  public void setTimezone(String timezone)
  {
    this.timezone = timezone;
  }

  public void setFlags(int flags)
  {
    this.flags = flags;
  }
}
