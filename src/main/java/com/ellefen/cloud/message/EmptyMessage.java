/*
 * Adds no fields or behaviour; only the type id 44 given to the superclass sets it apart.
 */
package com.ellefen.cloud.message;

/**
 * Message id 44 (getVersionColumns: catalog, schema, table); all fields come from
 * ThreeStringEntryMessage.
 */
public class EmptyMessage extends ThreeStringEntryMessage
{
  public EmptyMessage()
  {
    super(44);
  }
}
