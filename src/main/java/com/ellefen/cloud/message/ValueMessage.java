package com.ellefen.cloud.message;

/**
 * Message id 35; all fields come from ValueMessageBase.
 */
public class ValueMessage extends ValueMessageBase
{
  public ValueMessage()
  {
    super(35);
  }
}
