/*
 * Installs this subclass as the inherited defaultListTable on class initialization.
 */
package com.jalratro.crosslink.clientutil;

public class ListTable extends com.jalratro.workbench.clientutil.ListTable {

	static {
		defaultListTable = new ListTable();
	}
}
