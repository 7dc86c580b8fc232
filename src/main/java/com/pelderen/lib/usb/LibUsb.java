/*
 * Declares libusb calls bound through JNA and uses them to find devices by vendor and product id.
 * discoverByVidPid reads each device's descriptor. For a match, it counts the interfaces of the
 * device's first configuration and gives one DeviceInterface per interface.
 */
package com.pelderen.lib.usb;

import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * JNA binding of the parts of libusb-1.0 used here.
 */
public class LibUsb
{
  static
  {
    // Binds each static native method to the function of the same name in libusb-1.0, which is
    // loaded when the class is first used.
    Native.register("usb-1.0");
  }

  public static native int libusb_init(Pointer ctx);
  public static native int libusb_get_device_list(Pointer ctx, PointerByReference list);
  public static native void libusb_free_device_list(Pointer list, int unrefDevices);
  public static native int libusb_get_device_descriptor(Pointer dev, byte[] desc);
  public static native int libusb_get_config_descriptor(Pointer dev, byte index, PointerByReference config);
  public static native void libusb_free_config_descriptor(Pointer config);
  public static native int libusb_open(Pointer dev, PointerByReference handle);
  public static native void libusb_close(Pointer handle);
  public static native int libusb_set_configuration(Pointer handle, int configuration);
  public static native int libusb_claim_interface(Pointer handle, int iface);
  public static native int libusb_control_transfer(Pointer handle, byte requestType, byte request,
      short value, short index, ByteBuffer data, short length, int timeout);
  public static native String libusb_error_name(int code);

  public static class DeviceInterface
  {
    private final Pointer mDevice;
    private final int     mIface;
    private final String  mName;

    DeviceInterface(Pointer device, int iface, String name)
    {
      mDevice = device;
      mIface  = iface;
      mName   = name;
    }

    public Pointer getDevice()
    {
      return mDevice;
    }

    public int getIface()
    {
      return mIface;
    }

    @Override
    public String toString()
    {
      return mName;
    }
  }

  public static class Result
  {
    public static String getCodeString(int code)
    {
      return libusb_error_name(code);
    }
  }

  /**
   * One entry per interface of each device with the given ids; the devices stay referenced.
   */
  public static List<DeviceInterface> discoverByVidPid(int vid, int pid)
  {
    List<DeviceInterface> result = new ArrayList<DeviceInterface>();
    PointerByReference ref = new PointerByReference();
    // A USB device descriptor is 18 bytes long.
    byte[] desc = new byte[18];

    libusb_init(null);
    libusb_get_device_list(null, ref);
    Pointer list = ref.getValue();

    // The libusb device list ends with a null pointer, where reading the array stops.
    for (Pointer device : list.getPointerArray(0))
    {
      libusb_get_device_descriptor(device, desc);
      // USB descriptors are little-endian; idVendor is at offset 8 and idProduct at offset 10.
      ByteBuffer ids = ByteBuffer.wrap(desc).order(ByteOrder.LITTLE_ENDIAN);

      // Comparing as shorts also matches ids above 0x7FFF. ref is reused here to receive the
      // configuration.
      if (ids.getShort(8) == (short) vid && ids.getShort(10) == (short) pid
          && libusb_get_config_descriptor(device, (byte) 0, ref) == 0)
      {
        // bNumInterfaces is the byte at offset 4 of the configuration descriptor, after bLength,
        // bDescriptorType and the two-byte wTotalLength.
        int count = ref.getValue().getByte(4);
        libusb_free_config_descriptor(ref.getValue());

        for (int i = 0; i < count; i++)
        {
          result.add(new DeviceInterface(device, i, String.format("%04X:%04X interface %d", vid, pid, i)));
        }
      }
    }
    // Passing 0 frees the list without unreferencing the devices, so the pointers kept in the
    // results stay valid.
    libusb_free_device_list(list, 0);
    return result;
  }
}
