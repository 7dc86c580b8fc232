/*
 * Runs a Stdfu download sequence against a device found by its USB IDs and checks the state
 * reported after each command, including an erase the device refuses and the recovery from it.
 */
package com.pelderen.lib.stdfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelderen.lib.usb.LibUsb;

import java.io.IOException;

import org.junit.Test;

/* runs on the stand-in stubs/libusb_dfu.c (jna.library.path=target/stubs) */
public class StdfuTest
{
  /**
   * Each download command is expected to read busy on the first status request and idle on the
   * second.
   */
  static final String[] BUSY_IDLE = { "State=DFU_DOWNLOAD_BUSY", "State=DFU_DOWNLOAD_IDLE" };

  private static void expect(Stdfu device, String... states) throws IOException
  {
    for (String state : states)
    {
      // Every getStatus call is one status request, so the expected states are consumed in order;
      // only the end of the string is compared.
      String s = String.valueOf(device.getStatus());
      assertTrue(s, s.endsWith(state));
    }
  }

  @Test
  public void testDownload() throws IOException
  {
    Stdfu device = new Stdfu();
    device.connect(LibUsb.discoverByVidPid(0x0483, 0xDF11).get(0));
    // Clears any leftover status so the sequence starts from DFU_IDLE.
    device.clrStatus();
    assertEquals(Stdfu.State.DFU_IDLE, device.getState());

    device.dnloadMassErase();
    expect(device, BUSY_IDLE);
    device.dnloadErase(0x08000000);
    expect(device, BUSY_IDLE);
    device.dnloadSetWritePointer(0x08000000);
    expect(device, BUSY_IDLE);
    device.dnloadWriteMemory(new byte[] { 1, 2, 3, 4 });
    expect(device, BUSY_IDLE);
    device.dnloadLeaveDfu();
    expect(device, "State=DFU_MANIFEST");

    device.clrStatus();
    // This address is refused with ERR_ADDRESS, which leaves DFU_ERROR until clrStatus brings the
    // device back to idle.
    device.dnloadErase(0x20000000);
    expect(device, "Status=ERR_ADDRESS, State=DFU_ERROR");
    device.clrStatus();
    assertEquals(Stdfu.State.DFU_IDLE, device.getState());
    device.close();
  }
}
