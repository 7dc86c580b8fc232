/*
 * Helpers that put integers into byte arrays and read them back. The Offset forms move a shared
 * position one byte per call.
 */
package com.pelderen.lib;

public class Converter
{
  public static void setU8(int value, byte[] bytes, Offset offset)
  {
    bytes[offset.mValue++] = (byte) value;
  }

  public static int getU8(byte[] bytes, Offset offset)
  {
    return bytes[offset.mValue++] & 0xFF;
  }

  /* little-endian */
  public static void setU32(long value, byte[] bytes, int index)
  {
    for (int i = 0; i < 4; i++)
    {
      // Least significant byte first: 0x12345678 at index 0 gives 78 56 34 12.
      bytes[index + i] = (byte) (value >> (8 * i));
    }
  }
}
