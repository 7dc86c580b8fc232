/*
 * Tests ModbusCtrl. Reading with no open port must fail. Against the PSH150 process, the
 * controller must report its open results in order, read the table's fields with the values that
 * process produces, and report a close once the port disappears.
 */
package com.ixnorel.lib.modbus.ctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixnorel.Psh150StandIn;
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ModbusCtrlTest {

	private final ModbusTableLoader mTable = IxnorelTypes.Device.PSH150.getTableLoader();
	private final List<String> mEvents = new ArrayList<String>();

	@Test(expected = SerialPortException.class)
	public void testReadWithNoPort() throws Exception {
		new ModbusCtrl().readFields(mTable.getFields());
	}

	@Test
	public void testLinkThroughStandIn() throws Exception {
		String port = new File("target/ttyCtrlTest").getAbsolutePath();
		Psh150StandIn standIn = new Psh150StandIn(port);
		final ModbusCtrl ctrl = new ModbusCtrl();
		ctrl.addListener(new ModbusCtrl.IModbusCtrl() {
			public void onPortOpen(boolean result) {
				mEvents.add("open " + result);
			}

			public void onPortClose() {
				mEvents.add("close");
			}

			public void onRxPkt() {
			}

			public void onTxPkt() {
			}
		});
		// The missing path makes the first open fail, which gives the event list its "open false"
		// before the real port's "open true".
		ctrl.open(port + ".missing");
		ctrl.open(port);
		assertEquals("[open false, open true]", mEvents.toString());

		ModbusField voltage = mTable.getFieldFromName("Output voltage");
		ctrl.readFields(mTable.getFields());
		// The process holds the output at about 23.65 to 23.85 V, so a value above 20 shows a live
		// read; on failure, the message prints the value.
		assertTrue(voltage.getUserValueAsString(), voltage.getUserValue() > 20);
		assertEquals("12.00V", mTable.getFieldFromName("Auxiliary voltage").getUserValueAsString());
		assertEquals(1, mTable.getFieldFromName("DC OK").getValue());

		// With port checking on, stopping the process removes the port, and this must end in a
		// close event within five seconds.
		ctrl.setCheckPort(true);
		standIn.stop();
		assertTrue(Psh150StandIn.await(() -> !ctrl.isOpen()));
		assertEquals("close", mEvents.get(2));
	}
}
