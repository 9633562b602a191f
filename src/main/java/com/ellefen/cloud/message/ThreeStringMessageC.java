/*
 * Fixes message id 31 on the three-string layout, adding no fields.
 */
package com.ellefen.cloud.message;

public class ThreeStringMessageC extends ThreeStringEntryMessage
{
  public ThreeStringMessageC()
  {
    super(31);
  }
}
