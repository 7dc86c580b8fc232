/*
 * A mutable position that the read and write helpers advance in place.
 */
package com.pelderen.lib;

public class Offset
{
  public int mValue;

  public Offset(int value)
  {
    mValue = value;
  }
}
