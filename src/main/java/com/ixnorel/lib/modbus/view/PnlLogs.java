/*
 * Keeps a log of the formatter's fields. Start opens the typed file for appending, writes the
 * formatter's header if the file is empty, and launches a worker that, every second while the
 * controller is open, reads the fields, writes one line and shows the newest lines in the text
 * area. The worker owns the writer and closes it when it stops. Stop clears mThread, which the
 * worker checks before each pass.
 */
package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.DefaultLogFormatter;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayDeque;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Logs the formatter's fields to a file, one line a second, while started and connected.
 */
public class PnlLogs extends JPanel {

	private static final long serialVersionUID = -7001235338431776523L;
	private static final String KEY_LOG_FILE = "logFile";
	/**
	 * How many of the newest lines the text area keeps; older ones leave the view but stay in the
	 * file.
	 */
	private static final int LINES_SHOWN = 20;

	private final ModbusCtrl mCtrl;
	private final DefaultLogFormatter mFormatter;
	private final Preferences mPrefs;
	private final JTextField mTxtFile;
	private final JButton mBtnStart = new JButton("Start");
	private final JButton mBtnStop = new JButton("Stop");
	private final JLabel mLblState = new JLabel("Stopped");
	private final JTextArea mTxtLines = new JTextArea();
	private volatile Thread mThread;

	public PnlLogs(ModbusCtrl ctrl, DefaultLogFormatter formatter, boolean isDevelopperMode,
			Preferences prefs) {
		mCtrl = ctrl;
		mFormatter = formatter;
		mPrefs = prefs;
		mTxtFile = new JTextField(mPrefs.get(KEY_LOG_FILE, ""), 30);
		mBtnStop.setEnabled(false);
		mBtnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				start();
			}
		});
		mBtnStop.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mThread = null;
				// The buttons come back at once, while the worker may still finish its current
				// pass and close the file up to about a second later.
				setStarted(false, "Stopped");
			}
		});
		JPanel pnlTop = new JPanel(new FlowLayout(FlowLayout.LEFT));
		pnlTop.add(new JLabel("Log file:"));
		pnlTop.add(mTxtFile);
		pnlTop.add(mBtnStart);
		pnlTop.add(mBtnStop);
		pnlTop.add(mLblState);
		mTxtLines.setEditable(false);
		setLayout(new BorderLayout());
		add(pnlTop, BorderLayout.NORTH);
		add(new JScrollPane(mTxtLines), BorderLayout.CENTER);
	}

	private void setStarted(boolean state, String text) {
		mBtnStart.setEnabled(!state);
		mBtnStop.setEnabled(state);
		// Locks the path while logging, so it keeps showing the file being written.
		mTxtFile.setEnabled(!state);
		mLblState.setText(text);
	}

	private void start() {
		String path = mTxtFile.getText().trim();
		if (path.isEmpty()) {
			mLblState.setText("Type the path of the log file first.");
			return;
		}
		File file = new File(path);
		final PrintWriter writer;
		try {
			// Appends to an existing file, and autoflush makes every println reach the file at
			// once, so a reader sees each line as soon as it is logged.
			writer = new PrintWriter(new FileWriter(file, true), true);
		} catch (IOException e) {
			mLblState.setText("Cannot write " + path);
			return;
		}
		// Saved only once the file has opened, so a path that cannot be written is not remembered.
		mPrefs.put(KEY_LOG_FILE, path);
		// Checked after opening, which creates a missing file: a new or empty file gets the
		// header, while restarting on an existing log, as Stop then Start does, adds no second
		// header.
		if (file.length() == 0) {
			writer.println(mFormatter.getHeader());
		}
		setStarted(true, "Logging to " + path);
		mThread = new Thread(new Runnable() {
			public void run() {
				ArrayDeque<String> lines = new ArrayDeque<String>();
				while (mThread == Thread.currentThread()) {
					if (mCtrl.isOpen()) {
						try {
							mCtrl.readFields(mFormatter.getFields());
							String line = mFormatter.getLine();
							writer.println(line);
							lines.addLast(line);
							if (lines.size() > LINES_SHOWN) {
								lines.removeFirst();
							}
							// The text is joined on the worker and handed over whole, so the event
							// thread never touches the deque.
							final String text = String.join("\n", lines);
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									mTxtLines.setText(text);
								}
							});
						} catch (IOException | SerialPortException e) {
							e.printStackTrace();
						}
					}
					QuietWrapper.sleep(1000);
				}
				// Runs once the loop ends, whether Stop cleared mThread or a later Start replaced
				// it.
				writer.close();
			}
		}, "Logs");
		mThread.start();
	}
}
