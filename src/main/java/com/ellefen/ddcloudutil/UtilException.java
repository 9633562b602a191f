/*
 * A checked exception carrying only a message, with no cause.
 */
package com.ellefen.ddcloudutil;

/**
 * Base of the checked exceptions thrown by the utility classes.
 */
public class UtilException extends Exception
{
  public UtilException(String message)
  {
    super(message);
  }
}
