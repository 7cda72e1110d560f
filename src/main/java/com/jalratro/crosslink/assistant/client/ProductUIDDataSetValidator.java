/*
 * Reports whether a client dataset already holds a row whose key column equals the given code, by
 * locating the first match. A hit also moves the dataset cursor to that row.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;

public class ProductUIDDataSetValidator implements ProductUIDValidator {
	private DataSet dataSet = null;
	private String keyColumn = null;

	public ProductUIDDataSetValidator(DataSet dataSet, String keyColumn) {
		this.dataSet = dataSet;
		this.keyColumn = keyColumn;
	}

	public boolean locate(String uid) {
		DataRow row = new DataRow(dataSet, this.keyColumn);
		row.setString(this.keyColumn, uid);
		// 32: locate the first matching row
		return dataSet.locate(row, Locate.FIRST);
	}
}
