// Stand-in for Borland DataExpress, written from the project's callers.
package com.borland.dx.dataset;

public class EditAdapter implements EditListener {
	public void inserting(DataSet dataSet) throws Exception {
	}

	public void inserted(DataSet dataSet) {
	}

	public void modifying(DataSet dataSet) throws Exception {
	}

	public void adding(DataSet dataSet, ReadWriteRow newRow) throws Exception {
	}

	public void added(DataSet dataSet) {
	}

	public void updating(DataSet dataSet, ReadWriteRow newRow, ReadRow oldRow) throws Exception {
	}

	public void updated(DataSet dataSet) {
	}

	public void deleting(DataSet dataSet) throws Exception {
	}

	public void deleted(DataSet dataSet) {
	}
}
