/*
 * Starts the tool. It builds a window around the main view with a new ModbusCtrl, on the event
 * thread as Swing requires, and ends the program when the window closes.
 */
package com.ixnorel.psh150.tool;

import com.ixnorel.lib.modbus.ctrl.ModbusCtrl;
import com.ixnorel.psh150.tool.view.ViewPsh150Tool;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class Psh150Tool {

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				JFrame frame = new JFrame("PSH150 Tool");
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().add(new ViewPsh150Tool(new ModbusCtrl()));
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
