/*
 * Builds semicolon-separated log lines from a table's fields, in table order. The header gives
 * "Time" and then each name with its unit in brackets, such as "Time;Voltage (V)". Each line gives
 * the current time and then each field's value as last read, without its unit.
 */
package com.ixnorel.lib.modbus.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Logs every field of a table: a header line naming them, then a line of values with the time first.
 */
public class DefaultLogFormatter {

	private static final String SEPARATOR = ";";

	private final ModbusTableLoader mTableLoader;

	public DefaultLogFormatter(ModbusTableLoader tableLoader) {
		mTableLoader = tableLoader;
	}

	public List<ModbusField> getFields() {
		return mTableLoader.getFields();
	}

	public String getHeader() {
		StringBuilder line = new StringBuilder("Time");
		for (ModbusField field : getFields()) {
			line.append(SEPARATOR).append(field.getName());
			if (!field.getUnit().isEmpty()) {
				line.append(" (").append(field.getUnit()).append(")");
			}
		}
		return line.toString();
	}

	public String getLine() {
		StringBuilder line = new StringBuilder(
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		for (ModbusField field : getFields()) {
			// Values use a dot decimal whatever the locale, so ';' stays the only separator.
			line.append(SEPARATOR).append(field.getUserValueAsNumber());
		}
		return line.toString();
	}
}
