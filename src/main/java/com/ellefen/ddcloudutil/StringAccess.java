/*
 * Lets callers read a String's chars by array and offset; each getChars call allocates a new array
 * that the caller owns.
 */
package com.ellefen.ddcloudutil;

/**
 * Gives the chars of a String as an array and an offset into it. The array is a copy.
 */
public class StringAccess
{
  public static char[] getChars(String s)
  {
    return s.toCharArray();
  }

  /**
   * Always 0, because getChars returns a copy that starts at the first char.
   */
  public static int getOffset(String s)
  {
    return 0;
  }
}
