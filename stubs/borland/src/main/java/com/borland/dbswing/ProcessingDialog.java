// Stand-in for Borland dbSwing, written from the project's callers.
package com.borland.dbswing;

import com.borland.jb.util.ObjectHolder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A modal dialog shown while a worker thread runs. The worker and the dialog share a state
 * holder (an Integer): 0 while running; the dialog's stop button sets 1. When the worker asks
 * about a failure (request, on the event thread), the user's answer is stored as 2 (retry),
 * 3 (skip) or 1 (stop) and the waiting worker is woken. The worker ends the dialog with close().
 */
public class ProcessingDialog extends JDialog {
	private ObjectHolder state;
	private boolean closed;

	public ProcessingDialog() {
		setModal(true);
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}

	/** Starts the worker and shows the dialog with the message until close() is called. */
	public void start(Component parent, ObjectHolder state, String message, Thread worker) {
		this.state = state;
		Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
		if (parent instanceof Window)
			owner = (Window) parent;
		JPanel panel = new JPanel(new BorderLayout(8, 8));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		panel.add(new JLabel(message), BorderLayout.NORTH);
		JProgressBar bar = new JProgressBar();
		bar.setIndeterminate(true);
		panel.add(bar, BorderLayout.CENTER);
		JButton stop = new JButton(javax.swing.UIManager.getString("OptionPane.cancelButtonText"));
		stop.addActionListener(e -> answer(1));
		JPanel south = new JPanel();
		south.add(stop);
		panel.add(south, BorderLayout.SOUTH);
		setContentPane(panel);
		setTitle(owner instanceof java.awt.Frame ? ((java.awt.Frame) owner).getTitle()
			: owner instanceof java.awt.Dialog ? ((java.awt.Dialog) owner).getTitle() : message);
		pack();
		setLocationRelativeTo(parent);
		worker.start();
		if (!closed)
			setVisible(true);
	}

	/** Asks the user what to do about a failure: retry (2), skip (3) or stop (1). */
	public void request(String message) {
		String[] options = { "Retry", "Skip", "Stop" };
		int choice = JOptionPane.showOptionDialog(this, message, getTitle(), JOptionPane.DEFAULT_OPTION,
			JOptionPane.ERROR_MESSAGE, null, options, options[0]);
		answer(choice == 0 ? 2 : choice == 1 ? 3 : 1);
	}

	private void answer(int value) {
		if (state == null)
			return;
		synchronized (state) {
			state.object = Integer.valueOf(value);
			state.notifyAll();
		}
	}

	/** Ends the dialog (the worker calls it, on the event thread, when it has finished). */
	public void close() {
		closed = true;
		setVisible(false);
		dispose();
	}
}
