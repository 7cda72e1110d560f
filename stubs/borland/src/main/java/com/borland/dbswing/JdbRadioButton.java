// Stand-in for Borland dbSwing, written from the project's callers.
package com.borland.dbswing;

import javax.swing.JRadioButton;

/** The data-aware radio button; the project uses it unbound, as a plain radio button. */
public class JdbRadioButton extends JRadioButton {
	/**
	 * Unlike the data-aware dbSwing JdbRadioButton, this stub has no setDataSet or setColumnName.
	 */
	public JdbRadioButton() {
	}
}
