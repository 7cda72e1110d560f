// Stand-in for Borland dbSwing, written from the project's callers.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;

import javax.swing.JButton;

/**
 * A button bound to a column: pressing it runs the column's custom edit (its
 * ColumnCustomEditListener) and puts the value chosen there into the current row.
 */
public class JdbButton extends JButton implements ColumnAware {
	private DataSet dataSet;
	private String columnName;

	public JdbButton() {
		DBUtil.init();
		addActionListener(e -> customEdit());
	}

	public DataSet getDataSet() { return dataSet; }
	public void setDataSet(DataSet dataSet) { this.dataSet = dataSet; }
	public String getColumnName() { return columnName; }
	public void setColumnName(String columnName) { this.columnName = columnName; }

	private void customEdit() {
		Column c = DBUtil.column(dataSet, columnName);
		if (c == null || c.getColumnCustomEditListener() == null)
			return;
		try {
			Variant v = c.getColumnCustomEditListener().customEdit(dataSet, c);
			if (v != null)
				dataSet.setVariant(c.getColumnName(), v);
		} catch (Exception e) {
			DBUtil.report(this, dataSet, e);
		}
	}
}
