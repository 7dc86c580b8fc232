package com.ixnorel.lib.common.serial.model;

/**
 * The serial port is not usable (not open, or gone).
 */
public class SerialPortException extends Exception {

	private static final long serialVersionUID = 4312987651286513231L;

	public SerialPortException(String message) {
		super(message);
	}
}
