/*
 * Reads the whole table once, in the constructor, into a list of fields in file order. getFields
 * returns that same list, so every holder shares the field objects and their values.
 */
package com.ixnorel.lib.modbus.model;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a device's register table: one field a line,
 * "name;register;bit;scale;unit;signed;writable" ('#' starts a comment).
 */
public class ModbusTableLoader {

	private final List<ModbusField> mFields = new ArrayList<ModbusField>();

	public ModbusTableLoader(URL table) {
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(table.openStream(), StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isBlank() || line.startsWith("#")) {
					continue;
				}
				// The -1 limit keeps trailing empty columns, so a line with an empty unit still
				// has seven columns. An empty bit column means the whole register, and only "1"
				// means signed or writable.
				String[] cols = line.split(";", -1);
				mFields.add(new ModbusField(cols[0], Integer.parseInt(cols[1]),
						cols[2].isEmpty() ? -1 : Integer.parseInt(cols[2]),
						Double.parseDouble(cols[3]), cols[4], cols[5].equals("1"), cols[6].equals("1")));
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public List<ModbusField> getFields() {
		return mFields;
	}

	public ModbusField getFieldFromName(String name) {
		for (ModbusField field : mFields) {
			if (field.getName().equals(name)) {
				return field;
			}
		}
		return null;
	}
}
