/*
 * Fixes message id 29 on the three-string layout, adding no fields.
 */
package com.ellefen.cloud.message;

public class ThreeStringMessageB extends ThreeStringEntryMessage
{
  public ThreeStringMessageB()
  {
    super(29);
  }
}
