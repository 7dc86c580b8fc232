/*
 * Drives one Modbus RTU master. open and close manage the connection and notify listeners,
 * readFields and writeField build requests that the private send runs on the open master, and a
 * background thread closes the port when it disappears. Every public method and checkPort lock
 * this instance, so requests, opening and closing never overlap, and a caller can hold its monitor
 * to group calls. Listeners run on the calling thread while the lock is held.
 */
package com.ixnorel.lib.modbus.ctrl;

import com.fazecast.jSerialComm.SerialPort;
import com.ghgande.j2mod.modbus.ModbusException;
import com.ghgande.j2mod.modbus.facade.ModbusSerialMaster;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;
import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.model.ModbusField;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Modbus RTU master on a serial port (slave 1, 115200 8N1). Its calls are safe from several threads.
 */
public class ModbusCtrl {

	public interface IModbusCtrl {
		void onPortOpen(boolean result);
		void onPortClose();
		void onRxPkt();
		void onTxPkt();
	}

	private interface Request<T> {
		T send(ModbusSerialMaster master) throws ModbusException;
	}

	private static final int SLAVE_ID = 1;
	private static final int BAUD_RATE = 115200;
	private static final int TIMEOUT_MS = 500;

	private final List<IModbusCtrl> mListeners = new CopyOnWriteArrayList<IModbusCtrl>();
	private ModbusSerialMaster mMaster;
	private String mPortName;
	private volatile boolean mIsCheckPort;

	/**
	 * A daemon thread, so it does not keep the program running. It polls every 500 ms but checks
	 * the port only while setCheckPort(true) is in force.
	 */
	public ModbusCtrl() {
		Thread thread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					if (mIsCheckPort) {
						checkPort();
					}
					QuietWrapper.sleep(500);
				}
			}
		}, "Check port");
		thread.setDaemon(true);
		thread.start();
	}

	public void addListener(IModbusCtrl listener) {
		mListeners.add(listener);
	}

	/** While set, a port that goes away (cable pulled) is closed. */
	public void setCheckPort(boolean state) {
		mIsCheckPort = state;
	}

	public synchronized void open(String portName) {
		// Closing first disconnects any previous master, notifies its listeners and leaves mMaster
		// null, so a failed connect reports false.
		close();
		SerialParameters params = new SerialParameters();
		params.setPortName(portName);
		params.setBaudRate(BAUD_RATE);
		ModbusSerialMaster master = new ModbusSerialMaster(params, TIMEOUT_MS);
		try {
			master.connect();
			mMaster = master;
			mPortName = portName;
		} catch (Exception e) {
			// On failure, mPortName keeps the name of the last port that opened.
			master.disconnect();
		}
		for (IModbusCtrl listener : mListeners) {
			listener.onPortOpen(mMaster != null);
		}
	}

	public synchronized void close() {
		if (mMaster != null) {
			mMaster.disconnect();
			mMaster = null;
			for (IModbusCtrl listener : mListeners) {
				listener.onPortClose();
			}
		}
	}

	public synchronized boolean isOpen() {
		return mMaster != null;
	}

	public synchronized String getPortName() {
		return mPortName;
	}

	/** Reads the registers of the fields in one request and sets each field's value. */
	public synchronized void readFields(List<ModbusField> fields) throws IOException, SerialPortException {
		int first = Integer.MAX_VALUE;
		int last = 0;
		for (ModbusField field : fields) {
			first = Math.min(first, field.getRegister());
			last = Math.max(last, field.getRegister());
		}
		final int start = first;
		// The request spans the lowest to the highest register. For registers 10, 12 and 15, start
		// is 10 and count is 6, which includes the unused 11, 13 and 14.
		final int count = last - first + 1;
		Register[] registers = send(new Request<Register[]>() {
			public Register[] send(ModbusSerialMaster master) throws ModbusException {
				return master.readMultipleRegisters(SLAVE_ID, start, count);
			}
		});
		for (ModbusField field : fields) {
			// The index is the offset from the first register, so the field at 12 takes
			// registers[2]. Bit fields that share a register each take their own bit.
			field.setRegisterValue(registers[field.getRegister() - first].getValue());
		}
	}

	/** Writes the field's value; a bit field changes only its bit of its register. */
	public synchronized void writeField(final ModbusField field) throws IOException, SerialPortException {
		send(new Request<Object>() {
			public Object send(ModbusSerialMaster master) throws ModbusException {
				if (field.getBit() < 0) {
					return master.writeSingleRegister(SLAVE_ID, field.getRegister(),
							new SimpleRegister(field.getValue()));
				}
				// A mask write keeps the other bits. For bit 3 and value 1, the AND mask is 0xFFF7
				// and the OR mask is 0x0008, so only bit 3 changes, to 1.
				return master.maskWriteRegister(SLAVE_ID, field.getRegister(),
						~(1 << field.getBit()) & 0xFFFF, field.getValue() << field.getBit());
			}
		});
	}

	/**
	 * Called only from synchronized methods. TX is signalled before each request and RX only after
	 * an answer. A ModbusException becomes an IOException with the same message.
	 */
	private <T> T send(Request<T> request) throws IOException, SerialPortException {
		if (mMaster == null) {
			throw new SerialPortException("No serial port is open");
		}
		for (IModbusCtrl listener : mListeners) {
			listener.onTxPkt();
		}
		try {
			T answer = request.send(mMaster);
			for (IModbusCtrl listener : mListeners) {
				listener.onRxPkt();
			}
			return answer;
		} catch (ModbusException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	private synchronized void checkPort() {
		if ((mMaster != null) && !isPortPresent(mPortName)) {
			close();
		}
	}

	private static boolean isPortPresent(String name) {
		// A full port path is found as an existing file; otherwise the name is compared with the
		// system name of each port found.
		if (new File(name).exists()) {
			return true;
		}
		for (SerialPort port : SerialPort.getCommPorts()) {
			if (port.getSystemPortName().equals(name)) {
				return true;
			}
		}
		return false;
	}
}
