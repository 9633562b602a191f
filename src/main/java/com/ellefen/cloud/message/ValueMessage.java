package com.ellefen.cloud.message;

/**
 * Message id 35; all fields come from ThreeStringEntryMessage.
 */
public class ValueMessage extends ThreeStringEntryMessage
{
  public ValueMessage()
  {
    super(35);
  }
}
