// Stand-in for Borland dbSwing, written from the project's callers.
package com.borland.dbswing;

import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * A label that shows a column of the current row as text, or an image column as its icon
 * (setColumnNameIcon). Without a binding it is a plain label.
 */
public class JdbLabel extends JLabel implements ColumnAware, DBBinding.Host {
	private final DBBinding binding = new DBBinding(this);
	private String iconColumn;

	public JdbLabel() {
	}

	public DataSet getDataSet() { return binding.getDataSet(); }
	public void setDataSet(DataSet dataSet) { binding.setDataSet(dataSet); }
	public String getColumnName() { return binding.getColumnName(); }
	public void setColumnName(String columnName) { binding.setColumnName(columnName); }

	/** Shows the image held (as bytes) in that column as the label's icon. */
	public void setColumnNameIcon(String columnName) {
		iconColumn = columnName;
		binding.setColumnName(columnName);
	}

	public void showValue() {
		DataSet ds = getDataSet();
		if (iconColumn != null && iconColumn.equals(getColumnName())) {
			byte[] image = ds.getRowCount() == 0 ? null : ds.getByteArray(iconColumn);
			setIcon(image == null || image.length == 0 ? null : new ImageIcon(image));
		} else
			setText(DBUtil.text(ds, binding.column()));
	}

	public void commit() {
	}
}
