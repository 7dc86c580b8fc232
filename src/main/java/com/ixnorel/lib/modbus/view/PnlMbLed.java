package com.ixnorel.lib.modbus.view;

import com.ixnorel.lib.modbus.model.ModbusField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.Timer;

/**
 * A round LED with its text, lit in its colour while its field is not 0, grey otherwise.
 */
public class PnlMbLed extends JLabel {

	private static final long serialVersionUID = -2318826415603948466L;
	private static final int SIZE = 16;

	public PnlMbLed(String text, final Color color, final ModbusField field) {
		super(text);
		setIcon(new Icon() {
			public void paintIcon(Component c, Graphics g, int x, int y) {
				g.setColor((field.getValue() != 0) ? color : Color.LIGHT_GRAY);
				g.fillOval(x, y, SIZE, SIZE);
				g.setColor(Color.DARK_GRAY);
				g.drawOval(x, y, SIZE, SIZE);
			}

			public int getIconWidth() {
				return SIZE + 1;
			}

			public int getIconHeight() {
				return SIZE + 1;
			}
		});
		// Follows the field as the panel that holds it reads it
		new Timer(250, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				repaint();
			}
		}).start();
	}
}
