package com.ellefen.cloud.message;

/**
 * Shared instances of the messages that are only a type byte.
 */
public class EmptyMessages
{
  // getTypeInfo
  public static final Message EMPTY_19 = new Message(19);
  // getCatalogs
  public static final Message EMPTY_21 = new Message(21);
  // getTableTypes
  public static final Message EMPTY_37 = new Message(37);
}
