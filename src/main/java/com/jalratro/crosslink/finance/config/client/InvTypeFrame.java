/*
 * Edits INV_TYPE rows. The receiver type, detail type, their alternate flags and the active flag
 * are each stored in a hidden code column and edited through a visible description column backed
 * by a pick list. prepareData declares INV_TYPE as the key and unique column and fetches three
 * system code lists: BOOLEAN, INV_RCVR_TYPE and INV_DTL_TYPE. prepared loads these into the three
 * lookup data sets the pick lists were built on. validateData requires the type and the four code
 * columns and fills an empty ACTIVE with "T".
 */
package com.jalratro.crosslink.finance.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.config.intf.InvType;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;

public class InvTypeFrame extends SingleDataSetFrame {
	public InvTypeFrame() {
		buildColumns();
		advancedFilterModeEnabled = false;
		this.pack();
	}

	private void buildColumns() {
		// The three lookup data sets are created before any pick list refers to them. prepared
		// later loads rows into these same instances, so they must not be replaced afterwards.
		booleanCodes = new StorageDataSet();
		invRcvrTypeCodes = new StorageDataSet();
		invDtlTypeCodes = new StorageDataSet();

		Column inv_type_col = new Column();
		inv_type_col.setHeaderForeground(SystemColor.activeCaption);
		inv_type_col.setModel("INV_TYPE.INV_TYPE");

		Column description_col = new Column();
		description_col.setHeaderForeground(SystemColor.activeCaption);
		description_col.setModel("INV_TYPE.DESCRIPTION");
		
		Column inv_rcvr_type_col = new Column();
		inv_rcvr_type_col.setVisible(0);
		inv_rcvr_type_col.setModel("INV_TYPE.INV_RCVR_TYPE");
		
		Column ircv_rcvr_type_desc_col = new Column();
		ircv_rcvr_type_desc_col.setHeaderForeground(SystemColor.activeCaption);
		// Choosing a description from the INV_RCVR_TYPE codes writes that row's CODE into the
		// hidden INV_RCVR_TYPE column. The final true keeps the value limited to codes in the
		// list.
		ircv_rcvr_type_desc_col.setPickList(new PickListDescriptor(
				invRcvrTypeCodes, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "INV_RCVR_TYPE" }, "DESCRIPTION", true));
		ircv_rcvr_type_desc_col.setModel("SYS_CODE_DESC.INV_RCVR_TYPE_DESC");
		
		Column inv_rcvr_type_alt_col = new Column();
		inv_rcvr_type_alt_col.setVisible(0);
		inv_rcvr_type_alt_col.setModel("INV_TYPE.INV_RCVR_TYPE_ALT");
		
		Column inv_rcvr_type_alt_desc_col = new Column();
		inv_rcvr_type_alt_desc_col.setHeaderForeground(SystemColor.activeCaption);
		// The alternate flag uses the shared BOOLEAN codes, as do the detail alternate and active
		// pick lists, so one data set serves three columns.
		inv_rcvr_type_alt_desc_col.setPickList(new PickListDescriptor(
				booleanCodes, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "INV_RCVR_TYPE_ALT" }, "DESCRIPTION", true));
		inv_rcvr_type_alt_desc_col.setModel("SYS_CODE_DESC.INV_RCVR_TYPE_ALT_DESC");
		
		Column inv_dtl_type_col = new Column();
		inv_dtl_type_col.setVisible(0);
		inv_dtl_type_col.setModel("INV_TYPE.INV_DTL_TYPE");
		
		Column inv_dtl_type_desc_col = new Column();
		inv_dtl_type_desc_col.setHeaderForeground(SystemColor.activeCaption);
		// Same pattern for the detail type: the picked CODE goes into the hidden INV_DTL_TYPE
		// column.
		inv_dtl_type_desc_col.setPickList(new PickListDescriptor(
				invDtlTypeCodes, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "INV_DTL_TYPE" },
				"DESCRIPTION", true));
		inv_dtl_type_desc_col.setModel("SYS_CODE_DESC.INV_DTL_TYPE_DESC");
		
		Column inv_dtl_type_alt_col = new Column();
		inv_dtl_type_alt_col.setVisible(0);
		inv_dtl_type_alt_col.setModel("INV_TYPE.INV_DTL_TYPE_ALT");
		
		Column inv_dtl_type_alt_desc_col = new Column();
		inv_dtl_type_alt_desc_col.setHeaderForeground(SystemColor.activeCaption);
		inv_dtl_type_alt_desc_col.setPickList(new PickListDescriptor(
				booleanCodes, new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "INV_DTL_TYPE_ALT" }, "DESCRIPTION", true));
		inv_dtl_type_alt_desc_col.setModel("SYS_CODE_DESC.INV_DTL_TYPE_ALT_DESC");
		
		Column tax_rate_col = new Column();
		tax_rate_col.setModel("INV_TYPE.TAX_RATE");
		
		Column active_col = new Column();
		active_col.setModel("INV_TYPE.ACTIVE");
		active_col.setVisible(0);		
		
		Column active_desc_col = new Column();
		active_desc_col.setHeaderForeground(SystemColor.activeCaption);
		active_desc_col.setPickList(new PickListDescriptor(booleanCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "ACTIVE" }, "DESCRIPTION", true));
		active_desc_col.setModel("SYS_CODE_DESC.ACTIVE_DESC");
		
		// Each hidden code column sits just before the description column that fills it.
		dataSet.setColumns(new Column[] { inv_type_col, description_col, inv_rcvr_type_col,
				ircv_rcvr_type_desc_col, inv_rcvr_type_alt_col, inv_rcvr_type_alt_desc_col, 
				inv_dtl_type_col, inv_dtl_type_desc_col, inv_dtl_type_alt_col, 
				inv_dtl_type_alt_desc_col, tax_rate_col, active_col, active_desc_col });

		// With a 16-pixel row height the list pane asks for 480 by 240 pixels.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 30, this.listTable.getRowHeight() * 15));
		this.setTitle(DataModel.getDefault().getCaption("INV_TYPE"));
	}

	protected Object prepareData() throws Exception {
		entityClass = InvType.class;
		keyColumns = new String[] { "INV_TYPE" };
		uniqueColumns = new String[] { "INV_TYPE" };
		refreshWhenOpened = true;

		RecordSet booleanCodesRecordSet = SysCodeHelper
				.getRecordSet("BOOLEAN");
		RecordSet invRcvrTypeCodesRecordSet = SysCodeHelper
				.getRecordSet("INV_RCVR_TYPE");
		RecordSet invDtlTypeCodesRecordSet = SysCodeHelper
				.getRecordSet("INV_DTL_TYPE");
		// Array order matters: prepared reads index 0 as BOOLEAN, 1 as INV_RCVR_TYPE and 2 as
		// INV_DTL_TYPE.
		return new RecordSet[] { booleanCodesRecordSet,
				invRcvrTypeCodesRecordSet, invDtlTypeCodesRecordSet };
	}

	protected void prepared(Object preparedPayload) {
		RecordSet[] rss = (RecordSet[]) preparedPayload;
		DataSetHelper.loadFromRecordSet(booleanCodes, rss[0]);
		DataSetHelper.loadFromRecordSet(invRcvrTypeCodes, rss[1]);
		DataSetHelper.loadFromRecordSet(invDtlTypeCodes, rss[2]);
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder responseHolder = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "INV_TYPE_VIEW",
				Global.UNKNOWN_ID, responseHolder);
		canInsert = SysUserPaHelper.validate(null, "INV_TYPE_ADD",
				Global.UNKNOWN_ID, responseHolder);
		canModify = SysUserPaHelper.validate(null, "INV_TYPE_MODIFY",
				Global.UNKNOWN_ID, responseHolder);
		canDelete = SysUserPaHelper.validate(null, "INV_TYPE_DELETE",
				Global.UNKNOWN_ID, responseHolder);
	}

	protected void validateData(ReadWriteRow dataRow, ReadRow shadowRow)
			throws Exception {
		// An empty string counts as missing. Checks stop at the first failing column, in the order
		// type, receiver type, receiver alternate, detail type, detail alternate.
		if (dataRow.getString("INV_TYPE").length() == 0) {
			throw new ColumnRequiredException(dataRow.getColumn("INV_TYPE"),
					listTable);
		}

		if (dataRow.getString("INV_RCVR_TYPE").length() == 0) {
			throw new ColumnRequiredException(dataRow
					.getColumn("INV_RCVR_TYPE"), listTable);
		}
		if (dataRow.getString("INV_RCVR_TYPE_ALT").length() == 0) {
			throw new ColumnRequiredException(dataRow
					.getColumn("INV_RCVR_TYPE_ALT"), listTable);
		}

		if (dataRow.getString("INV_DTL_TYPE").length() == 0) {
			throw new ColumnRequiredException(dataRow
					.getColumn("INV_DTL_TYPE"), listTable);
		}
		if (dataRow.getString("INV_DTL_TYPE_ALT").length() == 0) {
			throw new ColumnRequiredException(dataRow
					.getColumn("INV_DTL_TYPE_ALT"), listTable);
		}
		// An empty ACTIVE is not rejected but set to "T" on the row being validated.
		if (dataRow.getString("ACTIVE").length() == 0) {
			dataRow.setString("ACTIVE", "T");
		}
	}

	/**
	 * Shared by three pick lists: the receiver alternate flag, the detail alternate flag and the
	 * active flag.
	 */
	private StorageDataSet booleanCodes;
	private StorageDataSet invRcvrTypeCodes;
	private StorageDataSet invDtlTypeCodes;
}
