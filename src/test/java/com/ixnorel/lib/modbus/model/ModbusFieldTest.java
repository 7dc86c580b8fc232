/*
 * Checks ModbusField's conversions between register words, scaled text and typed input on fields
 * of the PSH150 table.
 */
package com.ixnorel.lib.modbus.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixnorel.lib.common.IxnorelTypes;

import org.junit.Test;

public class ModbusFieldTest {

	private final ModbusTableLoader mTable = IxnorelTypes.Device.PSH150.getTableLoader();

	@Test
	public void testFieldRules() {
		assertEquals(15, mTable.getFields().size());
		ModbusField voltage = mTable.getFieldFromName("Output voltage");
		voltage.setRegisterValue(2400);
		assertEquals("24.00V", voltage.getUserValueAsString());
		// On this unsigned field 0xFFCE stays 65486, shown as 654.86 at two decimals.
		voltage.setRegisterValue(0xFFCE);
		assertEquals("654.86V", voltage.getUserValueAsString());

		ModbusField current = mTable.getFieldFromName("Output current");
		current.setRegisterValue(2500);
		assertEquals("2500mA", current.getUserValueAsString());
		assertEquals(2500, current.getUserValueAsInteger());

		ModbusField temperature = mTable.getFieldFromName("Internal temperature");
		// On a signed field the same word is -50, and times 0.1 that gives -5.0 at one decimal.
		temperature.setRegisterValue(0xFFCE);
		assertEquals("-5.0°C", temperature.getUserValueAsString());

		ModbusField shortCircuit = mTable.getFieldFromName("Output short circuit");
		// This field is bit 1, so 0b10 sets it and 0b01 does not.
		shortCircuit.setRegisterValue(0b10);
		assertEquals(1, shortCircuit.getValue());
		shortCircuit.setRegisterValue(0b01);
		assertEquals(0, shortCircuit.getValue());

		// After trimming, 12.5 / 0.01 rounds to 1250; the rounding covers a double quotient that
		// falls just below.
		voltage.setUserValueFromString(" 12.5 ");
		assertEquals(1250, voltage.getValue());
		// "abc" fails parsing, and "-1" becomes -100, below the unsigned minimum of 0; either way
		// the previous 1250 must remain.
		for (String refused : new String[] {"abc", "-1"}) {
			try {
				voltage.setUserValueFromString(refused);
				fail(refused + " was taken");
			} catch (NumberFormatException e) {
				assertEquals(1250, voltage.getValue());
			}
		}
		try {
			// A bit's maximum is 1, so 2 is refused and the 0 left by 0b01 stays.
			shortCircuit.setUserValueFromString("2");
			fail("2 was taken for a bit");
		} catch (NumberFormatException e) {
			assertEquals(0, shortCircuit.getValue());
		}
	}
}
