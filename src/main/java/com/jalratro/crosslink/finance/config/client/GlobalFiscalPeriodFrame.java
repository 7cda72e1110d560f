/*
 * Sets up an editing frame over fiscal period rows, with year, period, from date, to date and
 * remarks columns bound to FSCL_PERD models. prepareData declares year plus period as both the key
 * and the uniqueness rule. checkPrivileges turns four named permissions into the view, insert,
 * modify and delete flags. validateData rejects a row unless all four non-remark columns are set
 * and the from date does not fall after the to date.
 */
package com.jalratro.crosslink.finance.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.crosslink.finance.config.intf.GlobalFiscalPeriod;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.text.MessageFormat;

public class GlobalFiscalPeriodFrame extends SingleDataSetFrame {
	public GlobalFiscalPeriodFrame() {
		this.setBounds(0, 0, 600, 375);
		buildColumns();
		// pack runs after buildColumns, so the frame is sized from the columns and the preferred
		// table size set there.
		this.pack();
	}

	private void buildColumns() {
		Column fscl_year_col = new Column();
		fscl_year_col.setModel("FSCL_PERD.FSCL_YEAR");
		Column fscl_perd_col = new Column();
		fscl_perd_col.setModel("FSCL_PERD.FSCL_PERD");
		Column from_date_col = new Column();
		from_date_col.setModel("FSCL_PERD.FROM_DATE");
		Column to_date_col = new Column();
		to_date_col.setModel("FSCL_PERD.TO_DATE");
		Column remarks_col = new Column();
		remarks_col.setModel("FSCL_PERD.REMARKS");

		dataSet.setColumns(new Column[] { fscl_year_col, fscl_perd_col,
				from_date_col, to_date_col, remarks_col });

		// The list pane is sized in row heights, 25 wide by 15 tall, so a 16-pixel row asks for
		// 400 by 240 pixels.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 25, this.listTable.getRowHeight() * 15));
		this.setTitle(DataModel.getDefault().getCaption("GL_FSCL_PERD"));
	}

	protected Object prepareData() throws Exception {
		entityClass = GlobalFiscalPeriod.class;
		keyColumns = new String[] { "FSCL_YEAR", "FSCL_PERD" };
		uniqueColumns = new String[] { "FSCL_YEAR", "FSCL_PERD" };
		return null;
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder responseHolder = new VariantHolder();

		// One response holder is reused by all four checks, and each call may overwrite what the
		// previous one left in it.
		canView = SysUserPaHelper.validate(null,
				"GLOBAL_FISCAL_PERIOD_VIEW", Global.UNKNOWN_ID,
				responseHolder);
		canInsert = SysUserPaHelper.validate(null,
				"GLOBAL_FISCAL_PERIOD_ADD", Global.UNKNOWN_ID, responseHolder);
		canModify = SysUserPaHelper.validate(null,
				"GLOBAL_FISCAL_PERIOD_MODIFY", Global.UNKNOWN_ID,
				responseHolder);
		canDelete = SysUserPaHelper.validate(null,
				"GLOBAL_FISCAL_PERIOD_DELETE", Global.UNKNOWN_ID,
				responseHolder);
	}

	protected void validateData(ReadWriteRow dataRow, ReadRow shadowRow)
			throws Exception {
		// Checks run in column order and stop at the first null, so a row missing both the year
		// and the dates is reported only for the year.
		if (dataRow.isNull("FSCL_YEAR")) {
			throw new ColumnRequiredException(
					dataRow.getColumn("FSCL_YEAR"), listTable);
		}
		if (dataRow.isNull("FSCL_PERD")) {
			throw new ColumnRequiredException(
					dataRow.getColumn("FSCL_PERD"), listTable);
		}
		if(dataRow.isNull("FROM_DATE")) {
			throw new ColumnRequiredException(
          	  dataRow.getColumn("FROM_DATE"), listTable);
        }
        if(dataRow.isNull("TO_DATE")) {
        	throw new ColumnRequiredException(
        	  dataRow.getColumn("TO_DATE"), listTable);
        }
        // Equal dates pass because after is strict, while a from date one day past the to date
        // fails. The message fills its two placeholders with the from and to column captions.
        if(dataRow.getDate("FROM_DATE").after(dataRow.getDate("TO_DATE"))) {
        	throw new Exception(MessageFormat.format(
	          DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
        	  dataRow.getColumn("FROM_DATE").getCaption(), dataRow.getColumn("TO_DATE").getCaption()));
        }
	}
}
