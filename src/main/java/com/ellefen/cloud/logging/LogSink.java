/*
 * Callback through which Message.logTo hands over each named int field.
 */
package com.ellefen.cloud.logging;

/**
 * Receives the named fields of a message for logging.
 */
public interface LogSink
{
  void logInt(String name, int value);
}
