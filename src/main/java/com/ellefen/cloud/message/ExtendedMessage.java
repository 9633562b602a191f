package com.ellefen.cloud.message;

/**
 * Message id 34; all fields come from ExtendedMessageBase.
 */
public class ExtendedMessage extends ExtendedMessageBase
{
  public ExtendedMessage()
  {
    super(34);
  }
}
