// Stand-in for Borland dbSwing, written from the project's callers.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * A text field bound to a column: shows the current row's value and writes typed text back when
 * the field loses focus, on Enter (which then moves the focus on, see setNextFocusOnEnter) and
 * before the row is posted. The pop-up menu's "Clear" empties the column (setEnableClearAll).
 */
public class JdbTextField extends JTextField implements ColumnAware, DBBinding.Host {
	private final DBBinding binding = new DBBinding(this);
	private final DocumentListener typing = new DocumentListener() {
		public void insertUpdate(DocumentEvent e) { typed(); }
		public void removeUpdate(DocumentEvent e) { typed(); }
		public void changedUpdate(DocumentEvent e) { }
	};
	private String shown = "";
	private boolean dirty, showing, editable = true, nextFocusOnEnter = true, enableClearAll = true;

	public JdbTextField() {
		getDocument().addDocumentListener(typing);
		addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				commitShowingErrors();
			}
		});
		addActionListener(e -> {
			if (commitShowingErrors() && nextFocusOnEnter)
				transferFocus();
		});
		addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) { popup(e); }
			public void mouseReleased(MouseEvent e) { popup(e); }
		});
	}

	private void typed() {
		if (!showing)
			dirty = true;
	}

	@Override
	public void setDocument(Document doc) {
		if (getDocument() != null)
			getDocument().removeDocumentListener(typing);
		super.setDocument(doc);
		if (doc != null && typing != null)
			doc.addDocumentListener(typing);
	}

	public DataSet getDataSet() { return binding.getDataSet(); }
	public void setDataSet(DataSet dataSet) { binding.setDataSet(dataSet); }
	public String getColumnName() { return binding.getColumnName(); }
	public void setColumnName(String columnName) { binding.setColumnName(columnName); }

	public void showValue() {
		String text = DBUtil.text(getDataSet(), binding.column());
		if (!dirty || !text.equals(shown)) {
			showing = true;
			try {
				setText(text);
				setCaretPosition(0);
			} finally {
				showing = false;
			}
			shown = text;
			dirty = false;
		}
		super.setEditable(editable && changeable(binding.column()));
	}

	private boolean changeable(Column c) {
		return c == null || c.isEditable() && !c.isReadOnly() && getDataSet().isEditable() && !getDataSet().isReadOnly();
	}

	public void commit() throws Exception {
		Column c = binding.column();
		if (!dirty || c == null)
			return;
		DBUtil.setText(getDataSet(), c, getText());
		dirty = false;
	}

	/** Commits typed text; a refused value is shown as an error and stays in the field. */
	private boolean commitShowingErrors() {
		try {
			commit();
			return true;
		} catch (Exception e) {
			DBUtil.report(this, getDataSet(), e);
			return false;
		}
	}

	@Override
	public void setEditable(boolean editable) {
		this.editable = editable;
		if (binding == null) {
			super.setEditable(editable);
			return;
		}
		super.setEditable(editable && (getDataSet() == null || changeable(binding.column())));
	}

	/** Whether Enter moves the focus to the next component (the default). */
	public void setNextFocusOnEnter(boolean nextFocusOnEnter) {
		this.nextFocusOnEnter = nextFocusOnEnter;
	}

	/** Whether the pop-up menu offers "Clear", which sets the column to null (the default). */
	public void setEnableClearAll(boolean enableClearAll) {
		this.enableClearAll = enableClearAll;
	}

	private void popup(MouseEvent e) {
		Column c = binding.column();
		if (!e.isPopupTrigger() || !enableClearAll || c == null || !isEnabled() || !changeable(c))
			return;
		JPopupMenu menu = new JPopupMenu();
		JMenuItem clear = new JMenuItem("Clear");
		clear.addActionListener(a -> {
			try {
				DBUtil.setText(getDataSet(), c, "");
			} catch (Exception x) {
				DBUtil.report(this, getDataSet(), x);
			}
		});
		menu.add(clear);
		menu.show(this, e.getX(), e.getY());
	}
}
