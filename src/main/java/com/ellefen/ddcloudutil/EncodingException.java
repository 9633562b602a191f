/*
 * DefaultStorageFactory.encode throws it for a surrogate char missing its partner.
 */
package com.ellefen.ddcloudutil;

/**
 * Thrown when characters cannot be encoded, for example a lone surrogate.
 */
public class EncodingException extends UtilException
{
  public EncodingException(String message)
  {
    super(message);
  }
}
