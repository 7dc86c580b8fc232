/*
 * Shows the device and firmware names and, when asked, a port chooser with a connect/disconnect
 * button and a state label. The button opens the chosen port on a new thread, or closes the open
 * one. The ModbusCtrl then calls back onPortOpen or onPortClose, which update the label and button
 * on the event thread. A port that opened is stored in the preferences for the next start.
 */
package com.ixnorel.lib.modbus.view;

import com.fazecast.jSerialComm.SerialPort;
import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * The device, its firmware, and the serial port to connect it through.
 */
public class PnlDeviceAndConnection extends JPanel implements ModbusCtrl.IModbusCtrl {

	private static final long serialVersionUID = -5794452201466931204L;
	private static final String KEY_PORT = "serialPort";

	private final ModbusCtrl mCtrl;
	private final Preferences mPrefs;
	private final JComboBox<String> mCmbPort = new JComboBox<String>();
	private final JButton mBtnConnect = new JButton("Connect");
	private final JLabel mLblState = new JLabel("Not connected");
	private String mPortName;

	public PnlDeviceAndConnection(ModbusCtrl ctrl, String fw, boolean isConnectionVisible,
			boolean isFwUpdateVisible, boolean isBootloaderVisible,
			IxnorelTypes.Device device, Preferences prefs) {
		mCtrl = ctrl;
		mPrefs = prefs;
		mCtrl.addListener(this);

		JPanel pnlForm = new JPanel(new GridLayout(0, 2, 8, 8));
		pnlForm.add(new JLabel("Device:"));
		pnlForm.add(new JLabel(device.toString()));
		pnlForm.add(new JLabel("Firmware:"));
		pnlForm.add(new JLabel(fw));

		// The ports found; another (a pty, say) can be typed
		for (SerialPort port : SerialPort.getCommPorts()) {
			mCmbPort.addItem(port.getSystemPortPath());
		}
		mCmbPort.setEditable(true);
		// Preselects the port last connected; the empty default leaves the editor blank.
		mCmbPort.setSelectedItem(mPrefs.get(KEY_PORT, ""));
		mBtnConnect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				onConnectClicked();
			}
		});
		JPanel pnlConnection = new JPanel(new GridLayout(0, 2, 8, 8));
		pnlConnection.add(new JLabel("Serial port:"));
		pnlConnection.add(mCmbPort);
		pnlConnection.add(mBtnConnect);
		pnlConnection.add(mLblState);
		pnlConnection.setVisible(isConnectionVisible);

		JPanel pnlTop = new JPanel(new BorderLayout(0, 8));
		pnlTop.setBorder(new EmptyBorder(10, 10, 10, 10));
		pnlTop.add(pnlForm, BorderLayout.NORTH);
		pnlTop.add(pnlConnection, BorderLayout.CENTER);
		setLayout(new BorderLayout());
		add(pnlTop, BorderLayout.NORTH);
	}

	private void onConnectClicked() {
		// The same button disconnects while a port is open.
		if (mCtrl.isOpen()) {
			mCtrl.close();
			return;
		}
		// Reads the editor rather than the selection, so a typed name counts even before Enter is
		// pressed.
		mPortName = String.valueOf(mCmbPort.getEditor().getItem()).trim();
		if (mPortName.isEmpty()) {
			mLblState.setText("Type or choose a serial port.");
			return;
		}
		mLblState.setText("Connecting to " + mPortName + "...");
		// Opening can wait for the controller lock and for the connect itself, so it runs off the
		// event thread to keep the window responsive.
		new Thread(new Runnable() {
			public void run() {
				mCtrl.open(mPortName);
			}
		}, "Open port").start();
	}

	/**
	 * Listeners are called from the opening thread or the port-check thread, so Swing is updated
	 * only through invokeLater.
	 */
	private void setState(final String text, final String button) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mLblState.setText(text);
				mBtnConnect.setText(button);
			}
		});
	}

	@Override
	public void onPortOpen(boolean result) {
		if (result) {
			// Only a port that opened is remembered.
			mPrefs.put(KEY_PORT, mCtrl.getPortName());
			setState("Connected to " + mCtrl.getPortName(), "Disconnect");
		} else {
			setState("Could not open " + mPortName, "Connect");
		}
	}

	@Override
	public void onPortClose() {
		setState("Not connected", "Connect");
	}

	/**
	 * Packet activity is not shown here.
	 */
	@Override
	public void onRxPkt() {
	}

	@Override
	public void onTxPkt() {
	}
}
