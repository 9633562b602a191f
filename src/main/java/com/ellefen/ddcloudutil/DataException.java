/*
 * DefaultStorageFactory.decode throws it; StreamMessageReader.readString rewraps it as an
 * IOException.
 */
package com.ellefen.ddcloudutil;

/**
 * Thrown when received data cannot be decoded, for example malformed UTF-8.
 */
public class DataException extends UtilException
{
  public DataException(String message)
  {
    super(message);
  }
}
