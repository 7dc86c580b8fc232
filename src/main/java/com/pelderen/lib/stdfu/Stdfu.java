/*
 * Drives a USB device in DFU mode through libusb over JNA, using standard DFU class requests and
 * single-byte download commands. connect opens a handle, selects configuration 1 and claims the
 * interface, then stores the handle in mCurrentHandle. Every transfer method uses that handle, so
 * connect must succeed before any request and close ends its use. The nested enums map raw
 * protocol numbers to constants, falling back to UNDEFINED, and GETSTATUS replies are parsed into
 * StatusStruct. main shows the expected order: clear the status, then follow each download command
 * with status reads.
 */
package com.pelderen.lib.stdfu;

import com.pelderen.lib.Converter;
import com.pelderen.lib.Offset;
import com.pelderen.lib.Structure;
import com.pelderen.lib.usb.LibUsb;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.PointerByReference;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.TreeMap;

public class Stdfu
{
  /**
   * Base added to every Error code, so each Error value is this offset plus a small index; NOERROR
   * is exactly 0x12340000.
   */
  static final int        STDFU_ERROR_OFFSET  = 0x12340000;
  
  /**
   * Standard DFU command requests.
   */
  public enum Cmd
  {
    /**
     * Values are the DFU bRequest codes; the transfer methods below cast getValue() to a byte for
     * the request field.
     */
    DETACH      (0x00),     /**< Detach from DFU */
    DNLOAD      (0x01),     /**< Download order */
    UPLOAD      (0x02),     /**< Upload order */
    GETSTATUS   (0x03),     /**< Get status order */
    CLRSTATUS   (0x04),     /**< Clear status order */
    GETSTATE    (0x05),     /**< Get state order */
    ABORT       (0x06),     /**< Abort download/upload order */
    
    /**
     * UNDEFINED is what lookup returns for any unmapped value; its own value -1 is also in the
     * map, so lookup(-1) returns it directly.
     */
    UNDEFINED   (-1);

    private final int mValue;
    /**
     * Filled once by the static block below, after every constant exists; keys are numeric values,
     * so two constants sharing a value would keep only the one later in values() order.
     */
    private static TreeMap<Integer, Cmd> mMap = new TreeMap<Integer, Cmd>();
    
    static
    {
      for (Cmd element : values())
      {
        mMap.put(element.getValue(), element);
      }
    }
    
    private Cmd(int value)
    {
      mValue        = value;
    }
    
    public int getValue()
    {
      return mValue;
    }
    
    /**
     * Returns UNDEFINED rather than null for values with no constant, e.g. lookup(0x07) gives
     * UNDEFINED, so callers never need a null check.
     */
    static public Cmd lookup(int value)
    {
      Cmd element = mMap.get(value);
      
      if (element == null)
      {
        element = UNDEFINED;
      }
      return element;
    }
  }
  
  /**
   * DFU device status.
   */
  public enum Status
  {
    /**
     * Values are the bStatus byte of a GETSTATUS reply, decoded by StatusStruct.
     */
    OK                  (0x00),     /**< OK (no error) */
    ERR_TARGET          (0x01),     /**< File is not the right one */
    ERR_FILE            (0x02),     /**< File is not targeted for the device */
    ERR_WRITE           (0x03),     /**< Write error */
    ERR_ERASE           (0x04),     /**< Erase error */
    ERR_CHECK_ERASE     (0x05),     /**< Check Erase error */
    ERR_PROG            (0x06),     /**< Programming error */
    ERR_VERIFY          (0x07),     /**< Verify error */
    ERR_ADDRESS         (0x08),     /**< Address error (out of range) */
    ERR_NOTDONE         (0x09),     /**< Inconsistent Download done status */
    ERR_FIRMWARE        (0x0A),     /**< Bad firmware */
    ERR_VENDOR          (0x0B),     /**< Vendor error */
    ERR_USBR            (0x0C),     /**< USB Reset received */
    ERR_POR             (0x0D),     /**< Unexpected power on reset received */
    ERR_UNKNOWN         (0x0E),     /**< Unknown error */
    ERR_STALLEDPKT      (0x0F),     /**< Unexpected packet while idle */

    UNDEFINED           (-1);     /**< Undefined error */

    private final int mValue;
    private static TreeMap<Integer, Status> mMap = new TreeMap<Integer, Status>();
    
    static
    {
      for (Status element : values())
      {
        mMap.put(element.getValue(), element);
      }
    }
    
    private Status(int value)
    {
      mValue        = value;
    }
    
    public int getValue()
    {
      return mValue;
    }
    
    /**
     * Unknown status bytes, e.g. 0x10, map to UNDEFINED instead of failing.
     */
    static public Status lookup(int value)
    {
      Status element = mMap.get(value);
      
      if (element == null)
      {
        element = UNDEFINED;
      }
      return element;
    }
  }

  /**
   * DFU device state.
   */
  public enum State
  {
    /**
     * Values are the bState byte, returned both inside GETSTATUS replies and by the GETSTATE
     * request.
     */
    IDLE                  (0x00),   /**< Disconnected */
    DETACH                (0x01),   /**< Detach... */
    DFU_IDLE              (0x02),   /**< Device idle */
    DFU_DOWNLOAD_SYNC     (0x03),   /**< Sync */
    DFU_DOWNLOAD_BUSY     (0x04),   /**< Device programming memory */
    DFU_DOWNLOAD_IDLE     (0x05),   /**< Download idle */
    DFU_MANIFEST_SYNC     (0x06),   /**< Sync */
    DFU_MANIFEST          (0x07),   /**< Manifest */
    DFU_MANIFEST_WAIT_RESET(0x08),  /**< Manifest wait reset */
    DFU_UPLOAD_IDLE       (0x09),   /**< Idle */
    DFU_ERROR             (0x0A),   /**< Error */

    UNDEFINED             (-1);   /**< Undefined state */

    private final int mValue;
    private static TreeMap<Integer, State> mMap = new TreeMap<Integer, State>();
    
    static
    {
      for (State element : values())
      {
        mMap.put(element.getValue(), element);
      }
    }
    
    private State(int value)
    {
      mValue        = value;
    }
    
    public int getValue()
    {
      return mValue;
    }
    
    /**
     * Same fallback as the other lookups: an unknown state byte yields UNDEFINED.
     */
    static public State lookup(int value)
    {
      State element = mMap.get(value);
      
      if (element == null)
      {
        element = UNDEFINED;
      }
      return element;
    }
  }
  
  public enum Request
  {
    /**
     * Each code sits in the top byte of the int, e.g. OPEN is 0x0A shifted left by 24; none of
     * these constants are referenced elsewhere in this class.
     */
    GET_DEVICE_DESCRIPTOR       (0x02000000),
    GET_DFU_DESCRIPTOR          (0x03000000),
    GET_STRING_DESCRIPTOR       (0x04000000),
    GET_NB_OF_CONFIGURATIONS    (0x05000000),
    GET_CONFIGURATION_DESCRIPTOR(0x06000000),
    GET_NB_OF_INTERFACES        (0x07000000),
    GET_NB_OF_ALTERNATES        (0x08000000),
    GET_INTERFACE_DESCRIPTOR    (0x09000000),
    OPEN                        (0x0A000000),
    CLOSE                       (0x0B000000),
    DETACH                      (0x0C000000),
    DOWNLOAD                    (0x0D000000),
    UPLOAD                      (0x0E000000),
    GET_STATUS                  (0x0F000000),
    CLR_STATUS                  (0x10000000),
    GET_STATE                   (0x11000000),
    ABORT                       (0x12000000),
    SELECT_ALTERNATE            (0x13000000),
    AWAITINGPNPUNPLUGEVENT      (0x14000000),
    AWAITINGPNPPLUGEVENT        (0x15000000),
    IDENTIFYINGDEVICE           (0x16000000),

    UNDEFINED                   (-1);
    
    private final int mValue;
    private static TreeMap<Integer, Request> mMap = new TreeMap<Integer, Request>();
    
    static
    {
      for (Request element : values())
      {
        mMap.put(element.getValue(), element);
      }
    }
    
    private Request(int value)
    {
      mValue = value;
    }
    
    public int getValue()
    {
      return mValue;
    }
    
    static public Request lookup(int value)
    {
      Request element = mMap.get(value);
      
      if (element == null)
      {
        element = UNDEFINED;
      }
      return element;
    }
  }

  public enum Attribute
  {
    /**
     * Single-bit flags matched by exact value, so lookup of a combined mask such as 0x03 returns
     * UNDEFINED rather than being split into flags.
     */
    ATTR_DNLOAD_CAPABLE           (0x00000001),
    ATTR_UPLOAD_CAPABLE           (0x00000002),
    ATTR_MANIFESTATION_TOLERANT   (0x00000004),
    ATTR_WILL_DETACH              (0x00000008),
    ATTR_ST_CAN_ACCELERATE        (0x0000080A),
    
    UNDEFINED                     (-1);
    
    private final int mValue;
    private static TreeMap<Integer, Attribute> mMap = new TreeMap<Integer, Attribute>();
    
    static
    {
      for (Attribute element : values())
      {
        mMap.put(element.getValue(), element);
      }
    }
    
    private Attribute(int value)
    {
      mValue = value;
    }
    
    public int getValue()
    {
      return mValue;
    }
    
    static public Attribute lookup(int value)
    {
      Attribute element = mMap.get(value);
      
      if (element == null)
      {
        element = UNDEFINED;
      }
      return element;
    }
  }

  public enum Error
  {
    /**
     * lookup expects the full offset value: lookup(0x12340017) gives TIMEOUTWAITINGFORRESET while
     * lookup(0x17) gives UNDEFINED.
     */
    NOERROR                       (STDFU_ERROR_OFFSET + 0x00000000),  
    MEMORY                        (STDFU_ERROR_OFFSET + 0x00000001),  /* no more memory available */
    BADPARAMETER                  (STDFU_ERROR_OFFSET + 0x00000002),  /* bad parameters specified */
    NOTIMPLEMENTED                (STDFU_ERROR_OFFSET + 0x00000003),  /* function not implemented */
    ENUMFINISHED                  (STDFU_ERROR_OFFSET + 0x00000004),  /* enumeration finished */
    OPENDRIVERERROR               (STDFU_ERROR_OFFSET + 0x00000005),  /* error opening driver */    
    ERRORDESCRIPTORBUILDING       (STDFU_ERROR_OFFSET + 0x00000006),  /* error building descriptor */
    PIPECREATIONERROR             (STDFU_ERROR_OFFSET + 0x00000007),  /* error creating pipe */
    PIPERESETERROR                (STDFU_ERROR_OFFSET + 0x00000008),  /* error resetting pipe */
    PIPEABORTERROR                (STDFU_ERROR_OFFSET + 0x00000009),  /* error aborting pipe */
    STRINGDESCRIPTORERROR         (STDFU_ERROR_OFFSET + 0x0000000A),  /* error getting string descriptor */
    DRIVERISCLOSED                (STDFU_ERROR_OFFSET + 0x0000000B),  /* channel closed */
    VENDOR_RQ_PB                  (STDFU_ERROR_OFFSET + 0x0000000C),  /* vendor request failed */
    ERRORWHILEREADING             (STDFU_ERROR_OFFSET + 0x0000000D),  /* reading problem */
    ERRORBEFOREREADING            (STDFU_ERROR_OFFSET + 0x0000000E),  /* reading problem */
    ERRORWHILEWRITING             (STDFU_ERROR_OFFSET + 0x0000000F),  /* writing problem */
    ERRORBEFOREWRITING            (STDFU_ERROR_OFFSET + 0x00000010),  /* writing problem */
    DEVICERESETERROR              (STDFU_ERROR_OFFSET + 0x00000011),  /* error resetting device */
    CANTUSEUNPLUGEVENT            (STDFU_ERROR_OFFSET + 0x00000012),  /* can't use unplugged device */
    INCORRECTBUFFERSIZE           (STDFU_ERROR_OFFSET + 0x00000013),  /* wrong buffer size */
    DESCRIPTORNOTFOUND            (STDFU_ERROR_OFFSET + 0x00000014),  /* requested descriptor not found */
    PIPESARECLOSED                (STDFU_ERROR_OFFSET + 0x00000015),  /* pipes are closed */
    PIPESAREOPEN                  (STDFU_ERROR_OFFSET + 0x00000016),  /* pipes are opened */
    TIMEOUTWAITINGFORRESET        (STDFU_ERROR_OFFSET + 0x00000017),    /* timeout elapsed while waiting device reset */

    UNDEFINED                     (-1);
    
    private final int mValue;
    private static TreeMap<Integer, Error> mMap = new TreeMap<Integer, Error>();
    
    static
    {
      for (Error element : values())
      {
        mMap.put(element.getValue(), element);
      }
    }
    
    private Error(int value)
    {
      mValue = value;
    }
    
    public int getValue()
    {
      return mValue;
    }
    
    static public Error lookup(int value)
    {
      Error element = mMap.get(value);
      
      if (element == null)
      {
        element = UNDEFINED;
      }
      return element;
    }
  }
  
  
  /**
   * Six-byte GETSTATUS reply in wire order: status, three poll-timeout bytes, state and string
   * index; getArrayLength matches the buffer size getStatus allocates.
   */
  private class StatusStruct extends Structure
  {
    Status    mStatus     = Status.UNDEFINED;
    /**
     * Kept as three separate unsigned bytes, not combined; in the DFU standard they form a
     * little-endian millisecond delay the host should wait before the next GETSTATUS.
     */
    int []    mPollTimeout= new int[3];
    State     mState      = State.UNDEFINED;
    /**
     * Index of a string descriptor for the status, stored as the raw byte.
     */
    int       mStringId;
    
    public StatusStruct(byte[] bytes, int offset)
    {
      // Delegates to the Structure base class overload that takes a plain int start position.
      setFieldsFromArray(bytes, offset);
    }
    
    @Override
    public void setArrayFromFields(byte[] bytes, Offset offset)
    {
      // The same Offset is passed to every call, so the order of these calls is the byte order of
      // the reply; it must stay the mirror of setFieldsFromArray.
      Converter.setU8(mStatus.getValue(), bytes, offset);
      Converter.setU8(mPollTimeout[0], bytes, offset);
      Converter.setU8(mPollTimeout[1], bytes, offset);
      Converter.setU8(mPollTimeout[2], bytes, offset);
      Converter.setU8(mState.getValue(), bytes, offset);
      Converter.setU8(mStringId, bytes, offset);
    }

    @Override
    public void setFieldsFromArray(byte[] bytes, Offset offset)
    {
      // Codes outside the enums become UNDEFINED through lookup, so parsing never fails on an
      // unexpected device value.
      mStatus = Status.lookup(Converter.getU8(bytes, offset));
      mPollTimeout[0] = Converter.getU8(bytes, offset);
      mPollTimeout[1] = Converter.getU8(bytes, offset);
      mPollTimeout[2] = Converter.getU8(bytes, offset);
      mState = State.lookup(Converter.getU8(bytes, offset));
      mStringId = Converter.getU8(bytes, offset);
    }

    @Override
    public int getArrayLength()
    {
      return 6;
    }
    
    @Override
    public String toString()
    {
      return "Status=" + mStatus + ", State=" + mState;
    }

    
  }


  /**
   * Handle from libusb_open, null before connect and after close; each transfer passes it straight
   * to libusb, so requests need a successful connect first.
   */
  Pointer mCurrentHandle;
  
  public void connect(LibUsb.DeviceInterface deviceInterface) throws IOException
  {
    PointerByReference refHandle = new PointerByReference();
    
    // rc 0 means success; other values are libusb error codes, turned to text by getCodeString for
    // the exception message.
    int rc = LibUsb.libusb_open(deviceInterface.getDevice(), refHandle);
    
    if (rc != 0)
    {
      throw new IOException("libusb_open error: " + LibUsb.Result.getCodeString(rc));
    }

    
    // Configuration 1 is selected unconditionally, before the interface is claimed.
    rc = LibUsb.libusb_set_configuration(refHandle.getValue(), 1);
    if (rc != 0)
    {
      // The handle is closed on each later failure so a failed connect does not leave the device
      // open; mCurrentHandle is only assigned at the end, so on failure it keeps its earlier
      // value.
      LibUsb.libusb_close(refHandle.getValue());
      throw new IOException("libusb_set_configuration error: " + LibUsb.Result.getCodeString(rc));
    }
    
    rc = LibUsb.libusb_claim_interface(refHandle.getValue(), deviceInterface.getIface());
    if (rc != 0)
    {
      LibUsb.libusb_close(refHandle.getValue());
      throw new IOException("libusb_claim_interface error: " + LibUsb.Result.getCodeString(rc));
    }
    
    mCurrentHandle = refHandle.getValue();
  }
  
  public void close() throws IOException
  {
    LibUsb.libusb_close(mCurrentHandle);
    mCurrentHandle = null;
  }

  public StatusStruct getStatus() throws IOException
  {
    byte[] buffer = new byte[6];

    // libusb_control_transfer returns the number of bytes moved or a negative error code, so
    // comparing with the buffer length catches both errors and short replies; the last argument is
    // a 500 ms timeout.
    final int rc = LibUsb.libusb_control_transfer(
        mCurrentHandle, 
        (byte) 0xA1,    /* device-to-host, class request, interface recipient */
        (byte) Cmd.GETSTATUS.getValue(), 
        (short) 0, 
        (short) 0, 
        ByteBuffer.wrap(buffer),
        (short) buffer.length,
        500);

    if (rc != buffer.length)
    {
      throw new IOException("Control transfer error");
    }

    return new StatusStruct(buffer, 0);
  }
  
  public State getState() throws IOException
  {
    byte[] buffer = new byte[1];

    final int rc = LibUsb.libusb_control_transfer(
        mCurrentHandle, 
        (byte) 0xA1,    /* device-to-host, class request, interface recipient */
        (byte) Cmd.GETSTATE.getValue(), 
        (short) 0, 
        (short) 0, 
        ByteBuffer.wrap(buffer),
        (short) buffer.length,
        500);

    if (rc != buffer.length)
    {
      throw new IOException("Control transfer error");
    }
    
    // Only the single bState byte is requested and decoded.
    return State.lookup(buffer[0]);    
  }
  
  public void clrStatus() throws IOException
  {
    // Zero-length request, so success means rc equals 0.
    byte[] buffer = new byte[0];

    final int rc = LibUsb.libusb_control_transfer(
        mCurrentHandle, 
        (byte) 0x21,    /* host-to-device, class request, interface recipient */
        (byte) Cmd.CLRSTATUS.getValue(), 
        (short) 0, 
        (short) 0, 
        ByteBuffer.wrap(buffer),
        (short) buffer.length,
        500);

    if (rc != buffer.length)
    {
      throw new IOException("Control transfer error");
    }
  }
  
  /**
   * Sends the data as block 2, which the existing comment ties to the address pointer set by
   * dnloadSetWritePointer; the data length must fit the 16-bit length field used by dnload.
   */
  public void dnloadWriteMemory(byte[] data) throws IOException
  {
    /* block 2: write the data at the address pointer */
    dnload(2, data);
  }
  
  public void dnloadSetWritePointer(long address) throws IOException
  {
    // Five bytes: one command byte, then the 32-bit address written by Converter.setU32 starting
    // at index 1.
    byte[] buffer = new byte[5];
    
    /* set address pointer command, followed by the address */
    buffer[0] = (byte) 0x21;
    Converter.setU32(address, buffer, 1);
    
    // Sent with wValue 0, as every command here is, while data goes as block 2; the device acts on
    // the command when the following GETSTATUS is read, as main does.
    final int rc = LibUsb.libusb_control_transfer(
        mCurrentHandle, 
        (byte) 0x21,    /* host-to-device, class request, interface recipient */
        (byte) Cmd.DNLOAD.getValue(), 
        (short) 0, 
        (short) 0, 
        ByteBuffer.wrap(buffer),
        (short) buffer.length,
        500);

    if (rc != buffer.length)
    {
      throw new IOException("Control transfer error");
    }
  }
  
  
  
  public void dnloadMassErase() throws IOException
  {
    // A single command byte with no address, so the erase is not limited to one address.
    byte[] buffer = new byte[1];
    
    /* erase command without an address */
    buffer[0] = (byte) 0x41;
    
    final int rc = LibUsb.libusb_control_transfer(
        mCurrentHandle, 
        (byte) 0x21,    /* host-to-device, class request, interface recipient */
        (byte) Cmd.DNLOAD.getValue(), 
        (short) 0, 
        (short) 0, 
        ByteBuffer.wrap(buffer),
        (short) buffer.length,
        500);

    if (rc != buffer.length)
    {
      throw new IOException("Control transfer error");
    }
  }
  
  public void dnloadErase(long address) throws IOException
  {
    // Same layout as dnloadSetWritePointer: the erase command byte, then the 32-bit address to
    // erase at index 1.
    byte[] buffer = new byte[5];
    
    /* erase command, followed by the address */
    buffer[0] = (byte) 0x41;
    Converter.setU32(address, buffer, 1);
    
    final int rc = LibUsb.libusb_control_transfer(
        mCurrentHandle, 
        (byte) 0x21,    /* host-to-device, class request, interface recipient */
        (byte) Cmd.DNLOAD.getValue(), 
        (short) 0, 
        (short) 0, 
        ByteBuffer.wrap(buffer),
        (short) buffer.length,
        500);

    if (rc != buffer.length)
    {
      throw new IOException("Control transfer error");
    }
  }
  
  
  
  /**
   * Goes through dnload as block 0, so it gets the same length check as the other commands.
   */
  public void dnloadReadUnprotect() throws IOException
  {
    /* read unprotect command */
    dnload(0, new byte[] { (byte) 0x92 });
  }
  
  /**
   * With an empty buffer the expected rc is 0.
   */
  public void dnloadLeaveDfu() throws IOException
  {
    /* a download of length 0 leaves DFU */
    dnload(0, new byte[0]);
  }
  
  /**
   * Shared path for block downloads: block goes into wValue and the payload length into wLength,
   * both cast to short, so only their low 16 bits survive, e.g. a 70000-byte buffer would announce
   * 4464 bytes.
   */
  private void dnload(int block, byte[] buffer) throws IOException
  {
    final int rc = LibUsb.libusb_control_transfer(
        mCurrentHandle, 
        (byte) 0x21,    /* host-to-device, class request, interface recipient */
        (byte) Cmd.DNLOAD.getValue(), 
        (short) block, 
        (short) 0, 
        ByteBuffer.wrap(buffer),
        (short) buffer.length,
        500);

    if (rc != buffer.length)
    {
      throw new IOException("Control transfer error");
    }
  }
  
  
  
  
  public static void main(String[] arg)
  {
    // The vendor and product IDs the discovery searches for; only the first matching device is
    // used.
    final int DfuPid = 0xDF11;
    final int DfuVid = 0x0483;
    
    List<LibUsb.DeviceInterface> devices = LibUsb.discoverByVidPid(DfuVid, DfuPid);
    
    // With no matching device nothing is printed and the method returns at once.
    if (devices.size() <= 0)
    {
      return;
    }
    
    
    try
    {
      Stdfu device = new Stdfu();
      
      device.connect(devices.get(0));
      
      // CLRSTATUS comes first so any earlier error state is cleared before commands are issued.
      device.clrStatus();
      StatusStruct status = device.getStatus();
      System.out.println(status);
      // After each download command the status is read twice: in the DFU standard the first
      // GETSTATUS starts the operation and the second shows the state that follows it.
      device.dnloadMassErase();
      
      status = device.getStatus();
      System.out.println(status);
      status = device.getStatus();
      System.out.println(status);
      
      // The same address is used for the erase and for the write pointer set below.
      device.dnloadErase(0x08000000);
      
      status = device.getStatus();
      System.out.println(status);
      status = device.getStatus();
      System.out.println(status);

      device.dnloadSetWritePointer(0x08000000);
      
      status = device.getStatus();
      System.out.println(status);
      status = device.getStatus();
      System.out.println(status);

    }
    catch (IOException e)
    {
      // An IOException stops the sequence at the failing step and is only printed.
      e.printStackTrace();
    }

    
    
    // Reached whether or not the sequence succeeded.
    System.out.println(devices);
  }
  
}
