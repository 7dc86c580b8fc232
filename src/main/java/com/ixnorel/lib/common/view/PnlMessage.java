/*
 * A panel with a bold title over one line of text. Its isActive result decides whether a message
 * list shows it, and subclasses override it.
 */
package com.ixnorel.lib.common.view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * A message with a title and a text, shown while it is active.
 */
public class PnlMessage extends JPanel {

	private static final long serialVersionUID = 2964215890710436548L;

	public PnlMessage(String title, String text) {
		setLayout(new BorderLayout(0, 2));
		setBorder(new EmptyBorder(4, 4, 4, 4));
		JLabel lblTitle = new JLabel(title);
		lblTitle.setFont(lblTitle.getFont().deriveFont(Font.BOLD));
		add(lblTitle, BorderLayout.NORTH);
		add(new JLabel(text), BorderLayout.CENTER);
		// Caps the height at the preferred height, so a vertical box layout does not stretch the
		// message.
		setMaximumSize(new Dimension(Integer.MAX_VALUE, getPreferredSize().height));
	}

	public boolean isActive() {
		return true;
	}
}
