/*
 * Names the supported devices and their firmware. Each device ties its main firmware to a register
 * table file that sits next to this class; the table is loaded on first request and then shared.
 */
package com.ixnorel.lib.common;

import com.ixnorel.lib.modbus.model.ModbusTableLoader;

public class IxnorelTypes {

	public enum Fw {
		PSH150_MAIN("PSH150 main firmware");

		private final String mFw;

		private Fw(String fw) {
			mFw = fw;
		}

		public String getFw() {
			return mFw;
		}
	}

	public enum Device {
		PSH150(Fw.PSH150_MAIN, "psh150.csv");

		private final Fw mMainFw;
		private final String mTable;
		private ModbusTableLoader mTableLoader;

		private Device(Fw mainFw, String table) {
			mMainFw = mainFw;
			mTable = table;
		}

		public Fw getMainFw() {
			return mMainFw;
		}

		/** One loader for the device, so that all panels share its fields. */
		public synchronized ModbusTableLoader getTableLoader() {
			// Synchronized so that two first calls cannot load the table twice and hand panels
			// different field objects.
			if (mTableLoader == null) {
				mTableLoader = new ModbusTableLoader(IxnorelTypes.class.getResource(mTable));
			}
			return mTableLoader;
		}
	}
}
