/*
 * Listens to a ModbusCtrl. The state label follows opening and closing, and the RX and TX marks
 * light on each packet and dim 150 ms after the last one. The check box reads and writes the
 * update setting through the given Listener.
 */
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The bar at the bottom of the window: connection state, RX/TX activity, "check for updates".
 */
public class PnlStatusBar extends JPanel implements ModbusCtrl.IModbusCtrl {

	private static final long serialVersionUID = 8526147190368871276L;

	/**
	 * Supplies and stores the "check for updates" setting.
	 */
	public interface Listener {
		boolean isAutomaticUpdate();
		void setAutomaticUpdate(boolean state);
	}

	private final ModbusCtrl mCtrl;
	private final JLabel mLblState = new JLabel("Not connected");
	private final JLabel mLblRx = new JLabel("RX");
	private final JLabel mLblTx = new JLabel("TX");
	/**
	 * Field initializers run before the constructor body, so both marks start dimmed with their
	 * timers ready.
	 */
	private final Timer mTimerRx = newFlashTimer(mLblRx);
	private final Timer mTimerTx = newFlashTimer(mLblTx);

	public PnlStatusBar(ModbusCtrl ctrl, final Listener listener) {
		mCtrl = ctrl;
		mCtrl.addListener(this);
		setLayout(new FlowLayout(FlowLayout.LEFT, 10, 2));
		add(mLblState);
		add(mLblRx);
		add(mLblTx);
		final JCheckBox chkUpdate = new JCheckBox("Check for updates", listener.isAutomaticUpdate());
		chkUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				listener.setAutomaticUpdate(chkUpdate.isSelected());
			}
		});
		add(chkUpdate);
	}

	/** A mark is lit (enabled) for a moment after each packet. */
	private static Timer newFlashTimer(final JLabel label) {
		label.setEnabled(false);
		// Non-repeating, so it dims the mark once. flash restarts it, so packets less than 150 ms
		// apart keep the mark lit.
		Timer timer = new Timer(150, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				label.setEnabled(false);
			}
		});
		timer.setRepeats(false);
		return timer;
	}

	private static void flash(final JLabel label, final Timer timer) {
		// Packets are signalled from the thread that sends them, so the label and timer are
		// touched only on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				label.setEnabled(true);
				timer.restart();
			}
		});
	}

	private void setState(final String text) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mLblState.setText(text);
			}
		});
	}

	@Override
	public void onPortOpen(boolean result) {
		// A failed open leaves the label unchanged.
		if (result) {
			setState("Connected to " + mCtrl.getPortName());
		}
	}

	@Override
	public void onPortClose() {
		setState("Not connected");
	}

	@Override
	public void onRxPkt() {
		flash(mLblRx, mTimerRx);
	}

	@Override
	public void onTxPkt() {
		flash(mLblTx, mTimerTx);
	}
}
