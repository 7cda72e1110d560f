// Stand-in for Borland dbSwing, written from the project's callers.
package com.borland.dbswing;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;

import javax.swing.JCheckBox;

/**
 * A check box bound to a column: it is ticked when the value equals the selected data value
 * (or is true, for a boolean column), and clicking it writes the selected or unselected value.
 */
public class JdbCheckBox extends JCheckBox implements ColumnAware, DBBinding.Host {
	private final DBBinding binding = new DBBinding(this);
	private String selectedValue = "T", unselectedValue = "F";

	public JdbCheckBox() {
		addActionListener(e -> {
			Column c = binding.column();
			if (c == null)
				return;
			try {
				if (c.getDataType() == Variant.BOOLEAN)
					getDataSet().setBoolean(c.getColumnName(), isSelected());
				else
					DBUtil.setText(getDataSet(), c, isSelected() ? selectedValue : unselectedValue);
			} catch (Exception x) {
				DBUtil.report(this, getDataSet(), x);
				showValue();
			}
		});
	}

	public DataSet getDataSet() { return binding.getDataSet(); }
	public void setDataSet(DataSet dataSet) { binding.setDataSet(dataSet); }
	public String getColumnName() { return binding.getColumnName(); }
	public void setColumnName(String columnName) { binding.setColumnName(columnName); }

	public void setSelectedDataValue(String value) {
		selectedValue = value;
		binding.refresh();
	}

	public void setUnselectedDataValue(String value) {
		unselectedValue = value;
		binding.refresh();
	}

	public void showValue() {
		Column c = binding.column();
		DataSet ds = getDataSet();
		boolean on = ds.getRowCount() > 0 && !ds.isNull(c.getColumnName())
			&& (c.getDataType() == Variant.BOOLEAN ? ds.getBoolean(c.getColumnName())
				: DBUtil.text(ds, c).equals(selectedValue));
		setSelected(on);
	}

	public void commit() {
	}
}
