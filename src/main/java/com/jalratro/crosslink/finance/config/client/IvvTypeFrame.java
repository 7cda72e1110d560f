/*
 * Edits IVV_TYPE rows with a hidden code column plus pick-list layout. The detail type, its
 * alternate flag and the active flag are stored in hidden columns and set through description
 * columns. prepareData declares IVV_TYPE as the key column and fetches the BOOLEAN and
 * INV_DTL_TYPE codes, which prepared loads into the two lookup data sets the pick lists were built
 * on. validateData only requires a non-blank IVV_TYPE.
 */
package com.jalratro.crosslink.finance.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.config.intf.IvvType;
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

public class IvvTypeFrame extends SingleDataSetFrame {
	public IvvTypeFrame() {
		// A column-building failure is only printed, and the frame is still packed with whatever
		// columns were set up.
		try {
			buildColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}
		advancedFilterModeEnabled = false;
		this.pack();
	}

	private void buildColumns() throws Exception {
		// Both lookup data sets must exist before the pick lists below take references to them,
		// and prepared fills these instances later.
		booleanCodes = new StorageDataSet();
		invDtlTypeCodes = new StorageDataSet();

		Column ivv_type_col = new Column();
		ivv_type_col.setModel("IVV_TYPE.IVV_TYPE");

		Column description_col = new Column();
		description_col.setModel("IVV_TYPE.DESCRIPTION");
		
		Column inv_dtl_type_col = new Column();
		inv_dtl_type_col.setVisible(0);
		inv_dtl_type_col.setModel("IVV_TYPE.IVV_DTL_TYPE");
		
		Column inv_dtl_type_desc_col = new Column();
		inv_dtl_type_desc_col.setHeaderForeground(SystemColor.activeCaption);
		// Descriptions come from the INV_DTL_TYPE code list, and the picked CODE lands in the
		// hidden IVV_DTL_TYPE column.
		inv_dtl_type_desc_col.setPickList(new PickListDescriptor(
				invDtlTypeCodes, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "IVV_DTL_TYPE" },
				"DESCRIPTION", true));
		inv_dtl_type_desc_col.setModel("SYS_CODE_DESC.IVV_DTL_TYPE_DESC");
		
		Column inv_dtl_type_alt_col = new Column();
		inv_dtl_type_alt_col.setVisible(0);
		inv_dtl_type_alt_col.setModel("IVV_TYPE.IVV_DTL_TYPE_ALT");
		
		Column inv_dtl_type_alt_desc_col = new Column();
		// The alternate flag and the active flag below share the BOOLEAN codes.
		inv_dtl_type_alt_desc_col
				.setPickList(new PickListDescriptor(booleanCodes,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "IVV_DTL_TYPE_ALT" }, "DESCRIPTION",
						true));
		inv_dtl_type_alt_desc_col
				.setModel("SYS_CODE_DESC.IVV_DTL_TYPE_ALT_DESC");
		
		Column tax_rate_col = new Column();
		tax_rate_col.setModel("IVV_TYPE.TAX_RATE");
		
		Column active_col = new Column();
		active_col.setVisible(0);
		active_col.setModel("IVV_TYPE.ACTIVE");

		Column active_desc_col = new Column();
		active_desc_col
				.setPickList(new PickListDescriptor(booleanCodes,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "ACTIVE" }, "DESCRIPTION", true));
		active_desc_col.setModel("SYS_CODE_DESC.ACTIVE_DESC");
		
		dataSet.setColumns(new Column[] { ivv_type_col, description_col, inv_dtl_type_col,
				inv_dtl_type_desc_col, inv_dtl_type_alt_col, inv_dtl_type_alt_desc_col,
				tax_rate_col, active_col, active_desc_col });
		this.setTitle(DataModel.getDefault().getCaption("IVV_TYPE"));
		// With a 16-pixel row height the list pane asks for 480 by 240 pixels.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 30, this.listTable.getRowHeight() * 15));
	}

	protected Object prepareData() throws Exception {
		entityClass = IvvType.class;
		keyColumns = new String[] { "IVV_TYPE" };

		RecordSet booleanCodesRecordSet = SysCodeHelper
				.getRecordSet("BOOLEAN");
		RecordSet invDtlTypeCodesRecordSet = SysCodeHelper
				.getRecordSet("INV_DTL_TYPE");
		
		refreshWhenOpened = true;
		// prepared reads index 0 as BOOLEAN and index 1 as INV_DTL_TYPE, so this order must stay
		// in step with it.
		return new RecordSet[] { booleanCodesRecordSet, invDtlTypeCodesRecordSet };
	}

	protected void prepared(Object preparedPayload) throws Exception {
		RecordSet[] rss = (RecordSet[]) preparedPayload;
		DataSetHelper.loadFromRecordSet(booleanCodes, rss[0]);
		DataSetHelper.loadFromRecordSet(invDtlTypeCodes, rss[1]);
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder responseHolder = new VariantHolder();

		// Each flag comes from its own named permission, and one response holder is passed to all
		// four calls.
		canView = SysUserPaHelper.validate(null, "IVV_TYPE_VIEW",
				Global.UNKNOWN_ID, responseHolder);
		canInsert = SysUserPaHelper.validate(null, "IVV_TYPE_ADD",
				Global.UNKNOWN_ID, responseHolder);
		canModify = SysUserPaHelper.validate(null, "IVV_TYPE_MODIFY",
				Global.UNKNOWN_ID, responseHolder);
		canDelete = SysUserPaHelper.validate(null, "IVV_TYPE_DELETE",
				Global.UNKNOWN_ID, responseHolder);
	}

	protected void validateData(ReadWriteRow dataRow, ReadRow shadowRow)
			throws Exception {
		// Trimming makes a value of only spaces count as missing. IVV_TYPE is the only column this
		// method checks.
		if (dataRow.getString("IVV_TYPE").trim().length() == 0) {
			throw new ColumnRequiredException(dataRow.getColumn("IVV_TYPE"),
					listTable);
		}
	}

	private StorageDataSet booleanCodes;
	private StorageDataSet invDtlTypeCodes;
}
