/*
 * Base for records copied to and from byte arrays at a shared Offset. The int form starts a new
 * Offset at the given index.
 */
package com.pelderen.lib;

public abstract class Structure
{
  public abstract void setArrayFromFields(byte[] bytes, Offset offset);

  public abstract void setFieldsFromArray(byte[] bytes, Offset offset);

  public abstract int getArrayLength();

  public void setFieldsFromArray(byte[] bytes, int offset)
  {
    setFieldsFromArray(bytes, new Offset(offset));
  }
}
