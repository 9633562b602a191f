/*
 * Message holds only a final type id, so each shared instance can be written any number of times.
 */
package com.ellefen.cloud.message;

/**
 * Shared instances of the messages that are only a type byte.
 */
public class EmptyMessages
{
  public static final Message TYPE_INFO = new Message(19);
  public static final Message CATALOGS = new Message(21);
  public static final Message TABLE_TYPES = new Message(37);
}
