/*
 * Decodes an error record from a reply into six fields, read in a fixed order, and exposes them
 * through getters. originName turns an origin code into a label for display. The type id comes
 * from the caller. The write inherited from Message sends only the type byte, so these fields are
 * never written out.
 */
package com.ellefen.cloud.message;

import java.io.IOException;

/**
 * An error record, token 5 in replies.
 */
public class ErrorMessage extends Message
{
  private int errorCode;
  private String sqlState;
  private String message;
  private int originCode;
  private int row;
  private int column;

  public ErrorMessage(int typeId)
  {
    super(typeId);
  }

  /**
   * Order is errorCode, sqlState, message, originCode, row, column.
   */
  @Override
  public void read(MessageReader reader) throws IOException
  {
    // errorCode, originCode, row and column are fixed 4-byte ints, and the two strings use the
    // reader's length-prefixed form. A record cut short ends in EOFException, and any fields read
    // before that point have already been replaced.
    this.errorCode = reader.readInt();
    this.sqlState = reader.readString();
    this.message = reader.readString();
    this.originCode = reader.readInt();
    this.row = reader.readInt();
    this.column = reader.readInt();
  }

  /**
   * The name of an origin code: 1 Driver, 2 Server, 3 Data source, 4 Service; any other code is
   * "Unknown".
   */
  public static String originName(int originCode)
  {
    // Example: originName(3) gives "Data source", and originName(0) falls to the default.
    switch (originCode)
    {
      case 1:
        return "Driver";
      case 2:
        return "Server";
      case 3:
        return "Data source";
      case 4:
        return "Service";
      default:
        return "Unknown";
    }
  }

  public int getErrorCode()
  {
    return errorCode;
  }

  public String getSqlState()
  {
    return sqlState;
  }

  public String getMessage()
  {
    return message;
  }

  public int getOriginCode()
  {
    return originCode;
  }

  public int getRow()
  {
    return row;
  }

  public int getColumn()
  {
    return column;
  }

}
