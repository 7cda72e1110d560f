// Stand-in for Borland dbSwing, written from the project's callers.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/** A text area bound to a column; typed text is written back on focus loss and before a post. */
public class JdbTextArea extends JTextArea implements ColumnAware, DBBinding.Host {
	private final DBBinding binding = new DBBinding(this);
	private final DocumentListener typing = new DocumentListener() {
		public void insertUpdate(DocumentEvent e) { typed(); }
		public void removeUpdate(DocumentEvent e) { typed(); }
		public void changedUpdate(DocumentEvent e) { }
	};
	private String shown = "";
	private boolean dirty, showing, editable = true;

	public JdbTextArea() {
		setLineWrap(true);
		getDocument().addDocumentListener(typing);
		addFocusListener(new FocusAdapter() {
			public void focusLost(FocusEvent e) {
				try {
					commit();
				} catch (Exception x) {
					DBUtil.report(JdbTextArea.this, getDataSet(), x);
				}
			}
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
		setEditable(editable);
	}

	public void commit() throws Exception {
		Column c = binding.column();
		if (dirty && c != null) {
			DBUtil.setText(getDataSet(), c, getText());
			dirty = false;
		}
	}

	@Override
	public void setEditable(boolean editable) {
		this.editable = editable;
		if (binding == null) {
			super.setEditable(editable);
			return;
		}
		Column c = binding.column();
		super.setEditable(editable && (c == null || c.isEditable() && !c.isReadOnly() && getDataSet().isEditable()
			&& !getDataSet().isReadOnly()));
	}
}
