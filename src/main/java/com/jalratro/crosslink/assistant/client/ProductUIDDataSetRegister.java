/*
 * Adds a code to a client dataset keyed by one column. An unseen key inserts a new row filled from
 * the input record's fields that share a column name. A key already present only adds the input's
 * amount to that row's amount column, when one is configured. Insert or update permission is
 * switched on just for the write.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.Variant;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.workbench.clientdataset.DataSetHelper;

public class ProductUIDDataSetRegister implements ProductUIDRegister {
	private DataSet dataSet = null;
	private String keyColumn = null;
	private String amountColumn = null;

	public ProductUIDDataSetRegister(DataSet dataSet, String keyColumn,
			String amountColumn) {
		this.dataSet = dataSet;
		this.keyColumn = keyColumn;
		this.amountColumn = amountColumn;
	}

	public void register(String uid, Record inputData) {
		// The lookup row carries only the key column, so locate matches on that column alone and
		// leaves the cursor on the hit.
		DataRow row = new DataRow(dataSet, this.keyColumn);
		row.setString(this.keyColumn, uid);
		// 32: locate the first matching row
		if (!dataSet.locate(row, Locate.FIRST)) {
			// The finally block turns the permission back off only if it was off before, even when
			// post throws.
			boolean enableInsert = dataSet.isEnableInsert();
			if (!enableInsert)
				dataSet.setEnableInsert(true);
			try {
				dataSet.insertRow(false);
				Variant v = new Variant();
				for (int i = 0; i < dataSet.getColumnCount(); ++i)
					if (inputData.getField(dataSet.getColumn(i).getColumnName()) != null) {
						DataSetHelper.loadValueFromField(dataSet.getColumn(i)
								.getDataType(), v, inputData.getField(dataSet
								.getColumn(i).getColumnName()));
						dataSet.setVariant(i, v);
					}
				// Written after the copy loop, so an input field that shares the key column's name
				// cannot replace the uid.
				dataSet.setString(this.keyColumn, uid);
				if ((this.amountColumn != null) && (this.amountColumn.length() > 0))
					dataSet.setBigDecimal(this.amountColumn, inputData
							.getField(this.amountColumn).getNumber());
				dataSet.post();
			} finally {
				if (!enableInsert)
					dataSet.setEnableInsert(false);
			}
		} else {
			boolean enableUpdate = dataSet.isEnableUpdate();
			if (!enableUpdate)
				dataSet.setEnableUpdate(true);
			try {
				// Example: a stored amount of 3 and an input amount of 1 leave 4 in the row.
				if ((this.amountColumn != null) && (this.amountColumn.length() > 0))
					dataSet.setBigDecimal(this.amountColumn, dataSet
							.getBigDecimal(this.amountColumn).add(
									inputData.getField(this.amountColumn).getNumber()));
				dataSet.post();
			} finally {
				if (!enableUpdate)
					dataSet.setEnableUpdate(false);
			}
		}
		dataSet.goToRow(dataSet.getRow());
	}
}
