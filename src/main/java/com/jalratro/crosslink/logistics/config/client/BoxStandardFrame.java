/*
 * Client grid frame for editing box standards. It defines the BOX_STD columns, names BoxStandard
 * as the entity, requires a code and a name on each row, and sets the four edit privileges from
 * the user's rights.
 */
package com.jalratro.crosslink.logistics.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.crosslink.logistics.config.intf.BoxStandard;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;

public class BoxStandardFrame extends SingleDataSetFrame {

	/**
	 * Columns are bound by "TABLE.COLUMN" model names. The id and DELETED columns are hidden but
	 * still carried in the data set.
	 */
	private void initColumns() {
		Column c = new Column();
		c.setVisible(0);
		c.setModel("BOX_STD.BOX_STD_ID");

		Column column1 = new Column();
		// The active-caption header colour marks the code and name columns, the two that
		// validateData requires.
		column1.setHeaderForeground(SystemColor.activeCaption);
		column1.setModel("BOX_STD.BOX_STD_CODE");

		Column column2 = new Column();
		column2.setHeaderForeground(SystemColor.activeCaption);
		column2.setModel("BOX_STD.BOX_STD_NAME");

		Column column3 = new Column();
		column3.setModel("BOX_STD.DESCRIPTION");

		Column column4 = new Column();
		column4.setVisible(0);
		column4.setModel("BOX_STD.DELETED");

		// The order of this array is the grid's column order. The data set is opened only after
		// the columns are set.
		dataSet.setColumns(new Column[] { c, column1, column2, column3, column4 });
		dataSet.open();
		setTitle(DataModel.getDefault().getCaption("BOX_STD"));

		// Makes the pane 15 row heights wide and 15 high.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 15,
				listTable.getRowHeight() * 15));
	}

	public BoxStandardFrame() {
		// pack below resizes the frame to its preferred size, so these bounds mainly fix the
		// origin.
		setBounds( 0, 0, 450, 600);
		try {
			initColumns();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		this.advancedFilterModeEnabled = false;
		this.refreshWhenOpened = true;
		pack();
	}

	protected Object prepareData() throws Exception {
		this.entityClass = BoxStandard.class;
		// Returns null because this frame needs no lookup data beyond the entity list.
		return null;
	}

	protected void validateData(ReadWriteRow data, ReadRow originData)
			throws Exception {
		// Trimming rejects values made only of spaces as well as empty ones.
		if (data.getString("BOX_STD_CODE").trim().length() == 0) {
			throw new ColumnRequiredException(data.getColumn("BOX_STD_CODE"),
					this.listTable);
		}
		if (data.getString("BOX_STD_NAME").trim().length() == 0) {
			throw new ColumnRequiredException(data.getColumn("BOX_STD_NAME"),
					this.listTable);
		}
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder erroeMsg = new VariantHolder();

		// Each right is checked separately. The same message holder is reused, so only the last
		// message survives, and it is not read.
		this.canModify = SysUserPaHelper.validate(null, "BOX_STANDARD_MODIFY",
				Global.UNKNOWN_ID, erroeMsg);
		this.canInsert = SysUserPaHelper.validate(null, "BOX_STANDARD_ADD",
				Global.UNKNOWN_ID, erroeMsg);
		this.canView = SysUserPaHelper.validate(null, "BOX_STANDARD_VIEW",
				Global.UNKNOWN_ID, erroeMsg);
		this.canDelete = SysUserPaHelper.validate(null, "BOX_STANDARD_DELETE",
				Global.UNKNOWN_ID, erroeMsg);
	}

}
