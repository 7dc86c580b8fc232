package com.ixnorel.lib.modbus.view;

/**
 * A tab's panel told when it is shown or hidden.
 */
public interface IPanelSelection {

	void onSelectionStateChanged(boolean state);
}
