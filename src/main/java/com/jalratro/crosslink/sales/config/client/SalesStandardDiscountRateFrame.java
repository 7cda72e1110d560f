/*
 * Edits the SL_STD_DR table of selling values and discount rates in a single-data-set list frame
 * with two columns and no lookup data. prepareData only sets the entity class and the key, so
 * prepared has nothing to load. checkPrivileges reads the four SALES_STANDARD_DISCOUNT_RATE
 * privileges, and validateData requires both values.
 */
package com.jalratro.crosslink.sales.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.crosslink.sales.config.intf.SalesStandardDiscountRate;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;

public class SalesStandardDiscountRateFrame extends SingleDataSetFrame {

	public SalesStandardDiscountRateFrame() {
		super();
		buildColumns();
		advancedFilterModeEnabled = false;
		pack();
	}

	private void buildColumns() {
		Column SELL_VAL = new Column();
		SELL_VAL.setHeaderForeground(SystemColor.activeCaption);
		SELL_VAL.setModel("SL_STD_DR.SELL_VAL");
		Column DISC_RATE = new Column();
		DISC_RATE.setHeaderForeground(SystemColor.activeCaption);
		DISC_RATE.setModel("SL_STD_DR.DISC_RATE");
		// The pane is sized at 15 by 10 row heights, so 16-pixel rows give 240 by 160 pixels.
		dataSet.setColumns(new Column[] { SELL_VAL, DISC_RATE });
		// set the preferred size
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 15,
				listTable.getRowHeight() * 10));
		// set title
		setTitle(DataModel.getDefault().getCaption("SL_STD_DR"));
	}

	@Override
	protected Object prepareData() throws Exception {
		entityClass = SalesStandardDiscountRate.class;
		// SELL_VAL is both the key and the unique column, so each selling value identifies exactly
		// one rate row.
		keyColumns = new String[] { "SELL_VAL" };
		uniqueColumns = new String[] { "SELL_VAL" }; //$NON-NLS-1$
		refreshWhenOpened = true;
		// Returning null is harmless here because prepared ignores its argument.
		return null;
	}

	@Override
	protected void prepared(Object data) {
	}

	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder sysRetInfo = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "SALES_STANDARD_DISCOUNT_RATE_VIEW", Global.UNKNOWN_ID, sysRetInfo);
		canInsert = SysUserPaHelper.validate(null, "SALES_STANDARD_DISCOUNT_RATE_ADD", Global.UNKNOWN_ID, sysRetInfo);
		canModify = SysUserPaHelper.validate(null, "SALES_STANDARD_DISCOUNT_RATE_MODIFY", Global.UNKNOWN_ID,
				sysRetInfo);
		canDelete = SysUserPaHelper.validate(null, "SALES_STANDARD_DISCOUNT_RATE_DELETE", Global.UNKNOWN_ID,
				sysRetInfo);
	}

	@Override
	protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
		// Both columns are checked with isNull rather than with the empty-string test used by the
		// other frames.
		if (row.isNull("SELL_VAL")) {
			throw new ColumnRequiredException(row.getColumn("SELL_VAL"), listTable);
		}
		if (row.isNull("DISC_RATE")) {
			throw new ColumnRequiredException(row.getColumn("DISC_RATE"), listTable);
		}
	}

}
