/*
 * Shows every field of a table in a JTable: its name, its value with unit and, in developer mode,
 * its register. While the panel is shown, a thread reads all fields through the controller every
 * second and redraws the rows. An edited value is checked, set on the field and written on a new
 * thread, then read back. Status and errors go to the label below the table.
 */
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

/**
 * Every field of the device's table with its value; a writable one is edited and written to the device.
 */
public class PnlVariables extends JPanel implements IPanelSelection {

	private static final long serialVersionUID = 1254820769015368201L;
	private static final String[] COLUMNS = {"Name", "Value", "Register"};

	private final ModbusCtrl mCtrl;
	private final List<ModbusField> mFields;
	private final boolean mIsDevelopperMode;
	private final AbstractTableModel mModel;
	private final JLabel mLblState = new JLabel(" ");
	/**
	 * Set by the tab selection and read by the refresh thread, hence volatile.
	 */
	private volatile boolean mIsPanelVisible;

	public PnlVariables(ModbusCtrl ctrl, ModbusTableLoader tableLoader, boolean isDevelopperMode,
			Preferences prefs, IxnorelTypes.Device device) {
		mCtrl = ctrl;
		mFields = tableLoader.getFields();
		mIsDevelopperMode = isDevelopperMode;
		mModel = new AbstractTableModel() {
			private static final long serialVersionUID = 6312577620145851023L;

			public int getRowCount() {
				return mFields.size();
			}

			public int getColumnCount() {
				// Developer mode shows each field's register
				return mIsDevelopperMode ? 3 : 2;
			}

			@Override
			public String getColumnName(int column) {
				return COLUMNS[column];
			}

			public Object getValueAt(int row, int column) {
				ModbusField field = mFields.get(row);
				if (column == 0) {
					return field.getName();
				} else if (column == 1) {
					return field.getUserValueAsString();
				}
				// A bit field shows as register.bit, such as "12.3" for bit 3 of register 12.
				return field.getRegister() + ((field.getBit() >= 0) ? "." + field.getBit() : "");
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				return (column == 1) && mFields.get(row).isWritable();
			}

			@Override
			public void setValueAt(Object value, int row, int column) {
				// Called by the table on the event thread when editing ends.
				write(mFields.get(row), String.valueOf(value));
			}
		};
		setLayout(new BorderLayout());
		add(new JScrollPane(new JTable(mModel)), BorderLayout.CENTER);
		add(mLblState, BorderLayout.SOUTH);

		new Thread(new Runnable() {
			public void run() {
				while (true) {
					QuietWrapper.sleep(1000);
					if (mIsPanelVisible) {
						refresh();
					}
				}
			}
		}, "Refresh variables").start();
	}

	/**
	 * Nothing is read while no port is open. After a read, all rows are redrawn and the last
	 * message stays; a failed read shows its message instead.
	 */
	private void refresh() {
		if (mCtrl.isOpen()) {
			try {
				mCtrl.readFields(mFields);
				setState(null);
			} catch (IOException | SerialPortException e) {
				setState(e.getMessage());
			}
		}
	}

	private void write(final ModbusField field, final String text) {
		try {
			// A quick check on the event thread refuses text that is not a number at once. The
			// field checks the range later, on the write thread.
			Double.parseDouble(text);
		} catch (NumberFormatException e) {
			mLblState.setText("Refused, not a number: " + text);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				try {
					// No read may come between the new value and its writing
					synchronized (mCtrl) {
						// readFields sets each field's value, so a refresh between these two calls
						// could replace the typed value with the device's old one. Holding the
						// controller's monitor, which its methods lock, keeps reads out.
						field.setUserValueFromString(text);
						mCtrl.writeField(field);
					}
					// Reads back so the table shows what the device holds.
					refresh();
				} catch (NumberFormatException | IOException | SerialPortException e) {
					setState("Not written: " + e.getMessage());
				}
			}
		}, "Write variable").start();
	}

	/** Shows the values read, and the text unless it is null. */
	private void setState(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (text != null) {
					mLblState.setText(text);
				}
				// All rows are redrawn, since every read updates every field.
				mModel.fireTableRowsUpdated(0, mFields.size() - 1);
			}
		});
	}

	@Override
	public void onSelectionStateChanged(boolean state) {
		mIsPanelVisible = state;
		// Reads at once when the panel is shown, instead of waiting for the next second.
		if (state) {
			new Thread(new Runnable() {
				public void run() {
					refresh();
				}
			}, "Refresh variables").start();
		}
	}
}
