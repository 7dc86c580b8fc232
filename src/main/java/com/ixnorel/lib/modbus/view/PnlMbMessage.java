/*
 * A message that a message list shows while its field, as last read, is not 0, such as a bit field
 * at 1.
 */
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.common.view.PnlMessage;
import com.ixnorel.lib.modbus.model.ModbusField;

/**
 * A message active while its field is not 0.
 */
public class PnlMbMessage extends PnlMessage {

	private static final long serialVersionUID = 7164009237216581347L;

	private final ModbusField mField;

	public PnlMbMessage(String title, String text, ModbusField field) {
		super(title, text);
		mField = field;
	}

	@Override
	public boolean isActive() {
		return mField.getValue() != 0;
	}
}
