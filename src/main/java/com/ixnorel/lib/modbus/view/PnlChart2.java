/*
 * Plots one chosen field against time. Start builds a fresh series for the combo's field and
 * launches a worker thread that, every 500 ms while the controller is open, reads that one field
 * and hands the scaled value to the event thread, which appends it to the series. The worker keeps
 * looping only while mThread still refers to it, so Stop, or a later Start, retires the old loop
 * after its current pass. Changing the combo while running swaps mField and mSeries, and the
 * worker picks them up on its next pass.
 */
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Collections;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.data.time.Millisecond;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Plots a field of the table against time, twice a second, while started and connected.
 */
public class PnlChart2 extends JPanel {

	private static final long serialVersionUID = 3917742026511480963L;
	private static final String KEY_CHART_FIELD = "chartField";

	private final ModbusCtrl mCtrl;
	private final ModbusTableLoader mTableLoader;
	private final Preferences mPrefs;
	private final JComboBox<String> mCmbField = new JComboBox<String>();
	private final JButton mBtnStart = new JButton("Start");
	private final JButton mBtnStop = new JButton("Stop");
	private final TimeSeriesCollection mDataset = new TimeSeriesCollection();
	private volatile Thread mThread;
	private volatile ModbusField mField;
	private volatile TimeSeries mSeries;

	public PnlChart2(ModbusCtrl ctrl, ModbusTableLoader tableLoader, boolean isDevelopperMode,
			Preferences prefs) {
		mCtrl = ctrl;
		mTableLoader = tableLoader;
		mPrefs = prefs;
		for (ModbusField field : mTableLoader.getFields()) {
			mCmbField.addItem(field.getName());
		}
		// Restores the last choice before the listener below is attached, so restoring does not
		// write the preference back; a saved name that is not in the list leaves the first item
		// selected.
		mCmbField.setSelectedItem(mPrefs.get(KEY_CHART_FIELD, "Output voltage"));
		mCmbField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mPrefs.put(KEY_CHART_FIELD, (String) mCmbField.getSelectedItem());
				// Only a running chart switches curve; when stopped, the next Start builds the
				// curve anyway.
				if (mThread != null) {
					newCurve();
				}
			}
		});
		mBtnStop.setEnabled(false);
		mBtnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				start();
			}
		});
		mBtnStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Clearing mThread is the whole stop signal: at its next loop check the worker
				// sees it no longer owns mThread and ends, at most about 500 ms later.
				mThread = null;
				mBtnStart.setEnabled(true);
				mBtnStop.setEnabled(false);
			}
		});
		JPanel pnlTop = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlTop.add(new JLabel("Field:"));
		pnlTop.add(mCmbField);
		pnlTop.add(mBtnStart);
		pnlTop.add(mBtnStop);
		setLayout(new BorderLayout());
		add(pnlTop, BorderLayout.NORTH);
		add(new ChartPanel(ChartFactory.createTimeSeriesChart(null, "Time", null, mDataset)),
				BorderLayout.CENTER);
	}

	private void newCurve() {
		mField = mTableLoader.getFieldFromName((String) mCmbField.getSelectedItem());
		mSeries = new TimeSeries(mField.getName() + " (" + mField.getUnit() + ")");
		// The dataset holds one series at a time, so the old curve's points and unit never mix
		// with the new field's.
		mDataset.removeAllSeries();
		mDataset.addSeries(mSeries);
	}

	private void start() {
		newCurve();
		mBtnStart.setEnabled(false);
		mBtnStop.setEnabled(true);
		mThread = new Thread(new Runnable() {
			public void run() {
				while (mThread == Thread.currentThread()) {
					// Snapshots both, so a curve change during this pass cannot pair the field
					// just read with another field's series.
					final ModbusField field = mField;
					final TimeSeries series = mSeries;
					if (mCtrl.isOpen()) {
						try {
							mCtrl.readFields(Collections.singletonList(field));
							final double value = field.getUserValue();
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									// addOrUpdate replaces the value when two points fall in the
									// same millisecond, instead of failing on a duplicate period.
									series.addOrUpdate(new Millisecond(), value);
								}
							});
						} catch (IOException | SerialPortException e) {
							e.printStackTrace();
						}
					}
					QuietWrapper.sleep(500);
				}
			}
		}, "Chart");
		mThread.start();
	}
}
