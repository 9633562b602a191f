/*
 * Fixes message id 26 on the three-string layout, adding no fields.
 */
package com.ellefen.cloud.message;

public class ThreeStringMessageA extends ThreeStringEntryMessage
{
  public ThreeStringMessageA()
  {
    super(26);
  }
}
