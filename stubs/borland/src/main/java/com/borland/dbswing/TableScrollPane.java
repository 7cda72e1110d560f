// Stand-in for Borland dbSwing, written from the project's callers.
package com.borland.dbswing;

import java.awt.Component;

import javax.swing.JScrollPane;

/** The scroll pane of a JdbTable; disabling it disables the table it shows. */
public class TableScrollPane extends JScrollPane {
	public TableScrollPane() {
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		Component view = getViewport().getView();
		if (view != null)
			view.setEnabled(enabled);
	}
}
