package com.ixnorel.lib.common.view;

import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows the active messages of a list, one under the other.
 */
public class PnlMessages extends JPanel {

	private static final long serialVersionUID = -3358212461092571153L;

	private final List<PnlMessage> mMessages;

	public PnlMessages(List<PnlMessage> messages) {
		mMessages = messages;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		for (PnlMessage message : mMessages) {
			message.setVisible(false);
			add(message);
		}
	}

	/** Shows the active messages and hides the others, on the event thread. */
	public void update() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (PnlMessage message : mMessages) {
					message.setVisible(message.isActive());
				}
				revalidate();
				repaint();
			}
		});
	}
}
