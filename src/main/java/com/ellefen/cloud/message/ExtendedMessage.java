package com.ellefen.cloud.message;

/**
 * Message id 34; all fields come from ThreeStringEntryMessage.
 */
public class ExtendedMessage extends ThreeStringEntryMessage
{
  public ExtendedMessage()
  {
    super(34);
  }
}
