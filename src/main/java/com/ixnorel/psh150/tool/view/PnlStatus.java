/*
 * Shows a live status view of the device: five measured values as text, eight state LEDs and a
 * scrolling list of notification messages, each bound to a Modbus field looked up by name through
 * the table loader. The constructor registers with the controller, resolves the fields, then
 * builds the messages and LEDs from those fields and lays everything out, so the init steps must
 * keep that order. A background thread calls refreshAllFields in a loop, but reads happen only
 * while the port is open and the tab is selected; the controller callbacks and
 * onSelectionStateChanged set those two flags. Each read fills all fields in one call, then the
 * labels are set on the event dispatch thread and the message list is updated.
 */
package com.ixnorel.psh150.tool.view;

import com.ixnorel.lib.common.QuietWrapper;
import com.ixnorel.lib.common.serial.model.SerialPortException;
import com.ixnorel.lib.common.view.PnlMessage;
import com.ixnorel.lib.common.view.PnlMessages;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.ModbusField;
import com.ixnorel.lib.modbus.model.ModbusTableLoader;
import com.ixnorel.lib.modbus.view.IPanelSelection;
import com.ixnorel.lib.modbus.view.PnlMbLed;
import com.ixnorel.lib.modbus.view.PnlMbMessage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class PnlStatus extends JPanel implements ModbusCtrl.IModbusCtrl, IPanelSelection {

	private static final long serialVersionUID = -4664089542591741098L;

	/**
	 * Delivers port events to this panel and performs every field read.
	 */
	private final ModbusCtrl mCtrl;
	private final ModbusTableLoader mTableLoader;
	

	/**
	 * Resolved by table name in initFields; the labels, LEDs, messages and the read list all hold
	 * these same field objects.
	 */
	private ModbusField mMbFieldOutU;
	private ModbusField mMbFieldOutI;
	private ModbusField mMbFieldOutP;
	private ModbusField mMbFieldAuxU;
	private ModbusField mMbFieldIntT;

	private ModbusField mMbFieldDcOk;
	private ModbusField mMbFieldOutputShortCircuit;
	private ModbusField mMbFieldAuxOverload;
	private ModbusField mMbFieldInhibit;
	private ModbusField mMbFieldUsbPowered;
	private ModbusField mMbFieldWarningOverT;
	private ModbusField mMbFieldErrorOverT;
	private ModbusField mMbFieldInternalError;
	private ModbusField mMbFieldOutputDisabled;
	private ModbusField mMbFieldAuxiliaryOutputDisabled;
	
	/**
	 * All fifteen fields, passed together to readFields so a single refresh covers every label,
	 * LED and message.
	 */
	private List<ModbusField> mMbFields;
	/**
	 * Notification entries, each tied to one flag field; handed to PnlMessages when the layout is
	 * built.
	 */
	private List<PnlMessage> mMessages;
	private PnlMessages mPnlNotifications;
	/**
	 * Set by the port open and close callbacks; together with mIsPanelVisible it gates every
	 * refresh.
	 */
	private boolean mIsConnected;
	/**
	 * True while the Status tab is the selected tab, as reported through IPanelSelection.
	 */
	private boolean mIsPanelVisible;

	/**
	 * Value labels show "..." until the first successful read replaces the text.
	 */
	private JLabel mLblOutputU;
	
	private JLabel mLblOutputI;
	private JLabel mLblOutputP;
	private JLabel mLblAuxiliaryU;
	private JLabel mLblInternalT;
	private PnlMbLed mPnlLedDcOk;
	private PnlMbLed mPnlLedOutputShortCircuit;
	private PnlMbLed mPnlLedAuxOverload;
	private PnlMbLed mPnlLedInhibit;
	private PnlMbLed mPnlLedUsbPowered;
	private PnlMbLed mPnlLedWarningOverT;
	private PnlMbLed mPnlLedErrorOverT;
	private PnlMbLed mPnlLedInternalError;

	/**
	 * initMessages and initLeds take field references, so initFields must run first, and
	 * initComponents places the messages and LEDs built before it. The listener is added before
	 * any of this, so a port callback that arrives early only sets mIsConnected.
	 */
	public PnlStatus(ModbusCtrl ctrl, ModbusTableLoader tableLoader) {
		this.mCtrl = ctrl;
		this.mTableLoader = tableLoader;
		this.mCtrl.addListener(this);
		initFields();
		initMessages();
		initLeds();
		initComponents();
	}
	
	private void initFields() {
		mMbFieldOutU = mTableLoader.getFieldFromName("Output voltage");
		mMbFieldOutI = mTableLoader.getFieldFromName("Output current");
		mMbFieldOutP = mTableLoader.getFieldFromName("Output power");
		mMbFieldAuxU = mTableLoader.getFieldFromName("Auxiliary voltage");
		mMbFieldIntT = mTableLoader.getFieldFromName("Internal temperature");
		mMbFieldDcOk = mTableLoader.getFieldFromName("DC OK");
		mMbFieldOutputShortCircuit = mTableLoader.getFieldFromName("Output short circuit");
		mMbFieldAuxOverload = mTableLoader.getFieldFromName("Auxiliary output overload");
		mMbFieldInhibit = mTableLoader.getFieldFromName("Inhibit signal");
		mMbFieldUsbPowered = mTableLoader.getFieldFromName("USB powered");
		mMbFieldWarningOverT = mTableLoader.getFieldFromName("Over temperature warning");
		mMbFieldErrorOverT = mTableLoader.getFieldFromName("Over temperature error");
		mMbFieldInternalError = mTableLoader.getFieldFromName("Internal error");
		mMbFieldOutputDisabled = mTableLoader.getFieldFromName("Output disabled");
		mMbFieldAuxiliaryOutputDisabled = mTableLoader.getFieldFromName("Auxiliary output disabled");
		
		// Holds the same instances as the named fields, so a read through this list updates the
		// objects that the LEDs, messages and labels use.
		mMbFields = new ArrayList<ModbusField>();
		mMbFields.add(mMbFieldOutU);
		mMbFields.add(mMbFieldOutI);
		mMbFields.add(mMbFieldOutP);
		mMbFields.add(mMbFieldAuxU);
		mMbFields.add(mMbFieldIntT);
		mMbFields.add(mMbFieldDcOk);
		mMbFields.add(mMbFieldOutputShortCircuit);
		mMbFields.add(mMbFieldAuxOverload);
		mMbFields.add(mMbFieldInhibit);
		mMbFields.add(mMbFieldUsbPowered);
		mMbFields.add(mMbFieldWarningOverT);
		mMbFields.add(mMbFieldErrorOverT);
		mMbFields.add(mMbFieldInternalError);
		mMbFields.add(mMbFieldOutputDisabled);
		mMbFields.add(mMbFieldAuxiliaryOutputDisabled);
	}
	
	/**
	 * Each message has a title, a hint and the flag field it belongs to. DC OK and inhibit have no
	 * message, while the two disabled flags have a message but no LED.
	 */
	private void initMessages() {
		mMessages = new ArrayList<PnlMessage>();
		mMessages.add(new PnlMbMessage("Output short circuit",
				"Check output for overload condition.",
				mMbFieldOutputShortCircuit));

		mMessages.add(new PnlMbMessage("Auxiliary overload",
				"Check auxiliary output for overload condition.",
				mMbFieldAuxOverload));

		mMessages.add(new PnlMbMessage("USB powered",
				"Device is powered by USB only.",
				mMbFieldUsbPowered));

		mMessages.add(new PnlMbMessage("Over temperature warning",
				"Internal temeperature is high. "
				+ "The device may switch OFF soon.",
				mMbFieldWarningOverT));

		mMessages.add(new PnlMbMessage("Over temperature error",
				"Internal temeperature is too high. The device is turned OFF.",
				mMbFieldErrorOverT));

		mMessages.add(new PnlMbMessage("Internal error",
				"An internal error occured. The device is turned OFF.",
				mMbFieldInternalError));

		mMessages.add(new PnlMbMessage("Output disabled.",
				"Output is disabled in settings.",
				mMbFieldOutputDisabled));

		mMessages.add(new PnlMbMessage("Auxiliary output disabled.",
				"Auxiliary output is disabled in settings.",
				mMbFieldAuxiliaryOutputDisabled));

	}
	
	/**
	 * Each LED gets a caption, a colour and its field; fault flags use red, DC OK green, and
	 * inhibit and USB powered shades of yellow.
	 */
	private void initLeds() {
		mPnlLedDcOk	 = new PnlMbLed("DC OK ", Color.GREEN, mMbFieldDcOk);
		mPnlLedInhibit = new PnlMbLed("Inhibit", Color.YELLOW,
				mMbFieldInhibit);
		mPnlLedUsbPowered = new PnlMbLed("UsbPowered", new Color(255, 255, 50),
				mMbFieldUsbPowered);
		mPnlLedOutputShortCircuit = new PnlMbLed("Output short circuit",
				Color.RED, mMbFieldOutputShortCircuit);
		mPnlLedAuxOverload = new PnlMbLed("Aux. overload", Color.RED,
				mMbFieldAuxOverload);
		mPnlLedWarningOverT = new PnlMbLed("Warning over temp.", Color.RED,
				mMbFieldWarningOverT);
		mPnlLedErrorOverT = new PnlMbLed("Error over temp.", Color.RED,
				mMbFieldErrorOverT);
		mPnlLedInternalError = new PnlMbLed("Internal error",
				Color.RED, mMbFieldInternalError);

	}
	
	/**
	 * The outer panel has a single cell with weight 1.0, so pnlTop fills it. Inside pnlTop,
	 * Measures sits at column 0 row 0, State at column 0 row 1, and Messages at column 1 spanning
	 * both rows. Row 2 is empty but carries the vertical weight, so extra height goes below these
	 * panels. Column 0 takes the extra width, while column 1 has a minimum of 180.
	 */
	private void initComponents() {
		
		
		setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{20};
		gridBagLayout.rowHeights = new int[1];
		gridBagLayout.columnWeights = new double[]{1.0};
		gridBagLayout.rowWeights = new double[]{1.0};
		setLayout(gridBagLayout);
		
		JPanel pnlTop = new JPanel();
		pnlTop.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[]{4, 180, 0};
		gridBagLayout.rowHeights = new int[]{0, 64, 0, 0};
		gridBagLayout.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		pnlTop.setLayout(gridBagLayout);
		GridBagConstraints gbc_pnlTop = new GridBagConstraints();
		gbc_pnlTop.fill = GridBagConstraints.BOTH;
		gbc_pnlTop.gridx = 0;
		gbc_pnlTop.gridy = 0;
		add(pnlTop, gbc_pnlTop);
		
		JPanel pnlMeasures = new JPanel();
		pnlMeasures.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, 
				null, null), "Measures", 
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlMeasures = new GridBagConstraints();
		gbc_pnlMeasures.insets = new Insets(0, 0, 5, 5);
		gbc_pnlMeasures.fill = GridBagConstraints.BOTH;
		gbc_pnlMeasures.gridx = 0;
		gbc_pnlMeasures.gridy = 0;
		pnlTop.add(pnlMeasures, gbc_pnlMeasures);
		GridBagLayout gbl_pnlMeasures = new GridBagLayout();
		// Captions go in column 0 and values in column 1, which has a minimum width of 128; column
		// 2 stays empty and absorbs extra width so the two text columns keep their size.
		gbl_pnlMeasures.columnWidths = new int[]{0, 128, 0, 0};
		gbl_pnlMeasures.rowHeights = new int[]{0, 0, 0, 0, 0, 0};
		gbl_pnlMeasures.columnWeights = new double[]{0.0, 0.0, 1.0, Double.MIN_VALUE};
		gbl_pnlMeasures.rowWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
		pnlMeasures.setLayout(gbl_pnlMeasures);
		
		// Each of rows 0 to 4 pairs an italic caption with a bold value label that the refresh
		// rewrites.
		JLabel lblOutputU = new JLabel("Output voltage:");
		lblOutputU.setFont(new Font("SansSerif", Font.ITALIC, 16));
		GridBagConstraints gbc_lblOutputU = new GridBagConstraints();
		gbc_lblOutputU.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblOutputU.insets = new Insets(0, 0, 5, 5);
		gbc_lblOutputU.gridx = 0;
		gbc_lblOutputU.gridy = 0;
		pnlMeasures.add(lblOutputU, gbc_lblOutputU);
		
		mLblOutputU = new JLabel("...");
		mLblOutputU.setFont(new Font("SansSerif", Font.BOLD, 16));
		GridBagConstraints gbc_LblOutputU = new GridBagConstraints();
		gbc_LblOutputU.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblOutputU.insets = new Insets(0, 0, 5, 5);
		gbc_LblOutputU.gridx = 1;
		gbc_LblOutputU.gridy = 0;
		pnlMeasures.add(mLblOutputU, gbc_LblOutputU);
		
		
		JLabel lblOutputI = new JLabel("Output current:");
		lblOutputI.setFont(new Font("SansSerif", Font.ITALIC, 16));
		GridBagConstraints gbc_lblOutputI = new GridBagConstraints();
		gbc_lblOutputI.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblOutputI.insets = new Insets(0, 0, 5, 5);
		gbc_lblOutputI.gridx = 0;
		gbc_lblOutputI.gridy = 1;
		pnlMeasures.add(lblOutputI, gbc_lblOutputI);
		
		mLblOutputI = new JLabel("...");
		mLblOutputI.setFont(new Font("SansSerif", Font.BOLD, 16));
		GridBagConstraints gbc_LblOutputI = new GridBagConstraints();
		gbc_LblOutputI.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblOutputI.insets = new Insets(0, 0, 5, 5);
		gbc_LblOutputI.gridx = 1;
		gbc_LblOutputI.gridy = 1;
		pnlMeasures.add(mLblOutputI, gbc_LblOutputI);
		
		
		JLabel lblOutputP = new JLabel("Output power:");
		lblOutputP.setFont(new Font("SansSerif", Font.ITALIC, 16));
		GridBagConstraints gbc_lblOutputP = new GridBagConstraints();
		gbc_lblOutputP.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblOutputP.insets = new Insets(0, 0, 5, 5);
		gbc_lblOutputP.gridx = 0;
		gbc_lblOutputP.gridy = 2;
		pnlMeasures.add(lblOutputP, gbc_lblOutputP);
		
		mLblOutputP = new JLabel("...");
		mLblOutputP.setFont(new Font("SansSerif", Font.BOLD, 16));
		GridBagConstraints gbc_mLblOutputP = new GridBagConstraints();
		gbc_mLblOutputP.fill = GridBagConstraints.HORIZONTAL;
		gbc_mLblOutputP.insets = new Insets(0, 0, 5, 5);
		gbc_mLblOutputP.gridx = 1;
		gbc_mLblOutputP.gridy = 2;
		pnlMeasures.add(mLblOutputP, gbc_mLblOutputP);
		
		
		JLabel lblAuxiliaryU = new JLabel("Auxiliary voltage:");
		lblAuxiliaryU.setFont(new Font("SansSerif", Font.ITALIC, 16));
		GridBagConstraints gbc_lblAuxiliaryU = new GridBagConstraints();
		gbc_lblAuxiliaryU.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblAuxiliaryU.insets = new Insets(0, 0, 5, 5);
		gbc_lblAuxiliaryU.gridx = 0;
		gbc_lblAuxiliaryU.gridy = 3;
		pnlMeasures.add(lblAuxiliaryU, gbc_lblAuxiliaryU);
		
		mLblAuxiliaryU = new JLabel("...");
		mLblAuxiliaryU.setFont(new Font("SansSerif", Font.BOLD, 16));
		GridBagConstraints gbc_LblAuxiliaryU = new GridBagConstraints();
		gbc_LblAuxiliaryU.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblAuxiliaryU.insets = new Insets(0, 0, 5, 5);
		gbc_LblAuxiliaryU.gridx = 1;
		gbc_LblAuxiliaryU.gridy = 3;
		pnlMeasures.add(mLblAuxiliaryU, gbc_LblAuxiliaryU);
		
		
		JLabel lblInternalT = new JLabel("Internal temperature:");
		lblInternalT.setFont(new Font("SansSerif", Font.ITALIC, 16));
		GridBagConstraints gbc_lblInternalT = new GridBagConstraints();
		gbc_lblInternalT.fill = GridBagConstraints.HORIZONTAL;
		// This is the last row, so it has no bottom inset.
		gbc_lblInternalT.insets = new Insets(0, 0, 0, 5);
		gbc_lblInternalT.gridx = 0;
		gbc_lblInternalT.gridy = 4;
		pnlMeasures.add(lblInternalT, gbc_lblInternalT);
		
		mLblInternalT = new JLabel("...");
		mLblInternalT.setFont(new Font("SansSerif", Font.BOLD, 16));
		GridBagConstraints gbc_LblInternalT = new GridBagConstraints();
		gbc_LblInternalT.fill = GridBagConstraints.HORIZONTAL;
		gbc_LblInternalT.insets = new Insets(0, 0, 0, 5);
		gbc_LblInternalT.gridx = 1;
		gbc_LblInternalT.gridy = 4;
		pnlMeasures.add(mLblInternalT, gbc_LblInternalT);

		
		JPanel pnlMessages = new JPanel();
		pnlMessages.setBorder(new TitledBorder(
				new EtchedBorder(EtchedBorder.LOWERED, null, null), "Messages", 
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlMessages = new GridBagConstraints();
		gbc_pnlMessages.insets = new Insets(0, 0, 5, 0);
		gbc_pnlMessages.gridheight = 2;
		gbc_pnlMessages.fill = GridBagConstraints.BOTH;
		gbc_pnlMessages.gridx = 1;
		gbc_pnlMessages.gridy = 0;
		pnlTop.add(pnlMessages, gbc_pnlMessages);
		pnlMessages.setLayout(new BorderLayout(0, 0));
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBorder(null);
		pnlMessages.add(scrollPane);
		// Only vertical scrolling is allowed; the preferred size fixes the width at 300, and the
		// height of 0 leaves the height to the two rows the panel spans.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		
		mPnlNotifications = new PnlMessages(mMessages);
		scrollPane.setViewportView(mPnlNotifications);
		scrollPane.setPreferredSize(new Dimension(300, 0));
		mPnlNotifications.setBorder(null);
		
		
		JPanel pnlState = new JPanel();
		pnlState.setBorder(new TitledBorder(
				new EtchedBorder(EtchedBorder.LOWERED, null, null), "State", 
				TitledBorder.LEADING, TitledBorder.TOP, null, null));
		GridBagConstraints gbc_pnlState = new GridBagConstraints();
		gbc_pnlState.insets = new Insets(0, 0, 5, 5);
		gbc_pnlState.fill = GridBagConstraints.BOTH;
		gbc_pnlState.gridx = 0;
		gbc_pnlState.gridy = 1;
		// With zero rows and two columns, GridLayout adds rows as needed: the eight LEDs fill four
		// rows, left to right in the add order below.
		pnlState.setLayout(new GridLayout(0, 2, 0, 0));
		pnlTop.add(pnlState, gbc_pnlState);
		
		pnlState.add(mPnlLedDcOk);
		
		pnlState.add(mPnlLedInhibit);
		
		pnlState.add(mPnlLedUsbPowered);
		
		pnlState.add(mPnlLedOutputShortCircuit);
		
		pnlState.add(mPnlLedAuxOverload);
		
		pnlState.add(mPnlLedWarningOverT);
		
		pnlState.add(mPnlLedErrorOverT);
		
		pnlState.add(mPnlLedInternalError);
		
		// Periodic refresh; only reads the device while connected and visible
		new Thread(new Runnable() {
			public void run() {
				// The loop has no exit condition, so the thread lives as long as the process; the
				// pause between passes sets the polling rate.
				while (true) {
					refreshAllFields();
					QuietWrapper.sleep(500);
				}
			}
		}, "Refresh status").start();
	}
	

	/**
	 * Called from the polling loop and from onSelectionStateChanged. On the event dispatch thread,
	 * for example during a tab change, the read runs in a new thread. From the polling loop it
	 * runs inline.
	 */
	private void refreshAllFields() {
		if ((mIsConnected == true) && (mIsPanelVisible == true)) {
			// Keep the blocking device read off the event dispatch thread
			if (SwingUtilities.isEventDispatchThread()) {
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						internalRefreshAllFields();
					}
				}, "Refresh status pannel").start();
			} else {
				internalRefreshAllFields();
			}
		}
	}
	
	/**
	 * Synchronized so that a read started by a tab selection and one from the polling loop never
	 * run readFields at the same time on the shared fields. The label text is posted with
	 * invokeLater, while mPnlNotifications.update() runs on the calling thread. An IOException or
	 * SerialPortException is printed and dropped; the labels keep their previous text and the next
	 * pass tries again.
	 */
	private synchronized void internalRefreshAllFields() {
		try {
			mCtrl.readFields(mMbFields);
			
			// Labels are set on the event dispatch thread
			SwingUtilities.invokeLater(new Runnable() {
				
				@Override
				public void run() {
					mLblOutputU.setText(mMbFieldOutU.getUserValueAsString());
					mLblOutputI.setText(mMbFieldOutI.getUserValueAsString());
					
					// Power is shown only when the integer value of the current is above zero.
					// Otherwise the label reads 0W whatever the power field holds, so a current of
					// 0 shows 0W even when the power field reads nonzero.
					if (mMbFieldOutI.getUserValueAsInteger() > 0) {
						mLblOutputP.setText(mMbFieldOutP.getUserValueAsString());
					} else {
						mLblOutputP.setText("0W");
					}

					mLblAuxiliaryU.setText(mMbFieldAuxU.getUserValueAsString());
					mLblInternalT.setText(mMbFieldIntT.getUserValueAsString());
				}
			});
			
			mPnlNotifications.update();
			
		} catch (IOException | SerialPortException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only sets the flag; no read starts here, and the polling loop picks up the change on its
	 * next pass.
	 */
	private void onConnectionStateChanged(boolean state) {
		mIsConnected = state;
	}

	/**
	 * A failed open passes false, so the panel stays disconnected.
	 */
	@Override
	public void onPortOpen(boolean result) {
		onConnectionStateChanged(result);
	}

	@Override
	public void onPortClose() {
		onConnectionStateChanged(false);
	}

	/**
	 * Packet traffic events need no action in this panel.
	 */
	@Override
	public void onRxPkt() {
	}

	@Override
	public void onTxPkt() {
	}

	/**
	 * Called on each tab change. Becoming visible triggers an immediate refresh instead of waiting
	 * for the next poll. Becoming hidden only clears the flag, so polling reads stop.
	 */
	@Override
	public void onSelectionStateChanged(boolean state) {
		mIsPanelVisible = state;
		if (state == true) {
			refreshAllFields();
		}
	}
}
