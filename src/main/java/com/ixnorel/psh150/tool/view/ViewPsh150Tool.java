/*
 * Builds the main window content: a tabbed pane with connection, status, variables, logs and chart
 * panels that share one controller, plus a status bar at the bottom. A tab-change listener tells
 * each tab's panel whether it is selected, looking through a scroll pane when the tab wraps one.
 * Device-specific parts come from the DEVICE constant, and settings come from CfgSw.
 */
package com.ixnorel.psh150.tool.view;

import com.ixnorel.lib.common.IxnorelTypes;
import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.lib.modbus.model.DefaultLogFormatter;
import com.ixnorel.lib.modbus.view.IPanelSelection;
import com.ixnorel.lib.modbus.view.PnlChart2;
import com.ixnorel.lib.modbus.view.PnlDeviceAndConnection;
import com.ixnorel.lib.modbus.view.PnlLogs;
import com.ixnorel.lib.modbus.view.PnlStatusBar;
import com.ixnorel.lib.modbus.view.PnlVariables;
import com.ixnorel.psh150.tool.model.CfgSw;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * this the top pannel, the base of the windows.
 *
 */
public class ViewPsh150Tool extends JPanel implements ModbusCtrl.IModbusCtrl {

	private static final long serialVersionUID = -16307026643279358L;
	
	private final ModbusCtrl mCtrl;
	private JPanel mPnlConnection;
	private JPanel mPnlStatus;
	private JPanel mPnlVariables;
	private JPanel mPnlLogs;
	private JPanel mPnlChart;
	private JPanel mPnlStatusBar;
	
	/**
	 * Supplies firmware info and the Modbus table loader for the panels built below.
	 */
	private static final IxnorelTypes.Device DEVICE = IxnorelTypes.Device.PSH150;

	public ViewPsh150Tool(ModbusCtrl ctrl) {
		this.mCtrl = ctrl;
		mCtrl.addListener(this);
		initComponents();
		this.setPreferredSize(new Dimension(800, 800));
		
	}

	private void initComponents() {
		setLayout(new BorderLayout(0, 0));
		
		final JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		tabbedPane.addChangeListener(new ChangeListener() {
			
			@Override
			public void stateChanged(ChangeEvent event) {
				// The selected tab gets true and every other tab gets false. A tab component is
				// first cast directly to IPanelSelection. If that fails, it is treated as a
				// JScrollPane and the first child of its viewport is tried. Anything else is
				// skipped silently.
				int idx = tabbedPane.getSelectedIndex();
				for (int i = 0; i < tabbedPane.getComponentCount(); i++) {
					try {
						IPanelSelection sel = (IPanelSelection) tabbedPane.getComponent(i);
						sel.onSelectionStateChanged(idx == i);
					} catch (Exception e) {
						// Tab content may be wrapped in a scroll pane
						try {
							JScrollPane scroll = (JScrollPane) tabbedPane.getComponent(i);
							JViewport view = scroll.getViewport();
							IPanelSelection sel = (IPanelSelection) view.getComponent(0);
							sel.onSelectionStateChanged(idx == i);
						} catch (Exception e1) {
						}
						
					}		
				}
			}
		});
		add(tabbedPane);
		
		mPnlConnection = new PnlDeviceAndConnection(
				mCtrl, DEVICE.getMainFw().getFw(), true,
				CfgSw.isDevelopperMode(), CfgSw.isDevelopperMode(), 
				DEVICE, CfgSw.getPreferences());
		JScrollPane scrollConnection = new JScrollPane();
		scrollConnection.setViewportView(mPnlConnection);
		tabbedPane.addTab("Device and Connection", null, scrollConnection, null);
		
		// The status panel is wrapped in a scroll pane, so selection changes reach it through the
		// listener's fallback branch.
		mPnlStatus = new PnlStatus(mCtrl, DEVICE.getTableLoader());
		JScrollPane scrollStatus = new JScrollPane();
		scrollStatus.setViewportView(mPnlStatus);
		tabbedPane.addTab("Status", null, scrollStatus, null);
		
		mPnlVariables = new PnlVariables(mCtrl, DEVICE.getTableLoader(), CfgSw.isDevelopperMode(), 
				CfgSw.getPreferences(), DEVICE);
		tabbedPane.addTab("Variables", null, mPnlVariables, null);
		
		
		mPnlLogs = new PnlLogs(mCtrl, new DefaultLogFormatter(DEVICE.getTableLoader()), 
				CfgSw.isDevelopperMode(), CfgSw.getPreferences());
		tabbedPane.addTab("Logs", null, mPnlLogs, null);
		
		mPnlChart = new PnlChart2(mCtrl, DEVICE.getTableLoader(), CfgSw.isDevelopperMode(),
				CfgSw.getPreferences());
		tabbedPane.addTab("Chart", null, mPnlChart, null);
		
		// The automatic update setting is stored in and read from CfgSw.
		mPnlStatusBar = new PnlStatusBar(mCtrl, new PnlStatusBar.Listener() {
			
			@Override
			public void setAutomaticUpdate(boolean state) {
				CfgSw.setIsCheckForUpdate(state);
			}
			
			@Override
			public boolean isAutomaticUpdate() {
				return CfgSw.isCheckForUpdate();
			}
		});
		
		mPnlStatusBar.setBorder(new EtchedBorder());
		add(mPnlStatusBar, BorderLayout.SOUTH);
		
		// The first tab added is already selected, so selecting index 0 alone would fire no change
		// event. Switching to 1 and back fires two events, so every panel gets its initial
		// selection state, and only the connection tab ends up selected.
		tabbedPane.setSelectedIndex(1);
		tabbedPane.setSelectedIndex(0);
		
		mCtrl.setCheckPort(true);
	}
	
	/**
	 * Registered as a controller listener, but port events need no action at this level.
	 */
	@Override
	public void onPortOpen(boolean result) {
	}

	@Override
	public void onPortClose() {
	}

	@Override
	public void onRxPkt() {
		// Not used
	}

	@Override
	public void onTxPkt() {
		// Not used
	}
}
