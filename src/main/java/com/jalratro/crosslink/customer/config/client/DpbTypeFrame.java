/*
 * Defines a grid editor for DPB_TYPE records on top of SingleDataSetFrame. The constructor defines
 * the grid columns. Each stored code column is paired with a description column whose picklist
 * draws from one of three lookup datasets. prepareData names the entity and key, and fetches three
 * sys code record sets. prepared then loads those record sets into the lookup datasets in the same
 * slot order. checkPrivileges sets the view, insert, modify and delete flags from named
 * permissions, and validateData rejects a row when any of its four required values is blank.
 */
package com.jalratro.crosslink.customer.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.customer.config.intf.DpbType;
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

public class DpbTypeFrame extends SingleDataSetFrame {
	/**
	 * Lookup rows from the BOOLEAN code set. This one dataset is the picklist source for three
	 * description columns: DA_TYPE_ALT, DEP_TYPE_ALT and ACTIVE. It stays empty until prepared
	 * loads slot 0.
	 */
	private StorageDataSet booleanCodes;
	/**
	 * Lookup rows for the DA_TYPE and DEP_TYPE codes, filled by prepared from slots 1 and 2 of the
	 * prepareData result.
	 */
	private StorageDataSet daTypeCodes;
	private StorageDataSet depTypeCodes;

	public DpbTypeFrame() {
		// A failure here is only printed. The frame is still packed, possibly with an incomplete
		// column set.
		try {
			this.initColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}

		advancedFilterModeEnabled = false;

		pack();
	}

	private void initColumns() throws Exception {
		// The lookup datasets must exist before the picklists below capture them, even though
		// their rows only arrive later in prepared.
		booleanCodes = new StorageDataSet();
		daTypeCodes = new StorageDataSet();
		depTypeCodes = new StorageDataSet();

		Column dpbTypeCol = new Column();
		// The activeCaption header colour is set on exactly the four columns whose values
		// validateData requires.
		dpbTypeCol.setHeaderForeground(SystemColor.activeCaption);
		dpbTypeCol.setModel("DPB_TYPE.DPB_TYPE");

		Column dpbTypeDescCol = new Column();
		dpbTypeDescCol.setModel("DPB_TYPE.DESCRIPTION");

		Column daTypeCol = new Column();
		daTypeCol.setVisible(0);
		daTypeCol.setModel("DPB_TYPE.DA_TYPE");

		Column daTypeDescCol = new Column();
		// Choosing a DESCRIPTION row from daTypeCodes copies that row's CODE into the DA_TYPE
		// column defined above. The final true turns on the descriptor's integrity enforcement.
		daTypeDescCol.setPickList(new PickListDescriptor(daTypeCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DA_TYPE" }, "DESCRIPTION", true));
		daTypeDescCol.setModel("SYS_CODE_DESC.DA_TYPE_DESC");

		Column daTypeAltCol = new Column();
		daTypeAltCol.setVisible(0);
		daTypeAltCol.setModel("DPB_TYPE.DA_TYPE_ALT");

		Column daTypeAltDescCol = new Column();
		daTypeAltDescCol.setHeaderForeground(SystemColor.activeCaption);
		daTypeAltDescCol.setPickList(new PickListDescriptor(booleanCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DA_TYPE_ALT" }, "DESCRIPTION", true));
		daTypeAltDescCol.setModel("SYS_CODE_DESC.DA_TYPE_ALT_DESC");

		Column depTypeCol = new Column();
		depTypeCol.setVisible(0);
		depTypeCol.setModel("DPB_TYPE.DEP_TYPE");

		Column depTypeDescCol = new Column();
		depTypeDescCol.setPickList(new PickListDescriptor(depTypeCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DEP_TYPE" }, "DESCRIPTION", true));
		depTypeDescCol.setModel("SYS_CODE_DESC.DEP_TYPE_DESC");

		Column depTypeAltCol = new Column();
		depTypeAltCol.setVisible(0);
		depTypeAltCol.setModel("DPB_TYPE.DEP_TYPE_ALT");

		Column depTypeAltDescCol = new Column();
		depTypeAltDescCol.setHeaderForeground(SystemColor.activeCaption);
		depTypeAltDescCol.setPickList(new PickListDescriptor(booleanCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DEP_TYPE_ALT" }, "DESCRIPTION", true));
		depTypeAltDescCol.setModel("SYS_CODE_DESC.DEP_TYPE_ALT_DESC");

		Column dpbTypeActiveCol = new Column();
		dpbTypeActiveCol.setVisible(0);
		dpbTypeActiveCol.setModel("BDB_TYPE.ACTIVE");

		Column dpbTypeActiveDescCol = new Column();
		dpbTypeActiveDescCol.setHeaderForeground(SystemColor.activeCaption);
		dpbTypeActiveDescCol.setPickList(new PickListDescriptor(booleanCodes,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "ACTIVE" }, "DESCRIPTION", true));
		dpbTypeActiveDescCol.setModel("SYS_CODE_DESC.ACTIVE_DESC");

		// Each stored code column is placed directly before the description column that fills it.
		dataSet
				.setColumns(new Column[] { dpbTypeCol, dpbTypeDescCol,
						daTypeCol, daTypeDescCol, daTypeAltCol,
						daTypeAltDescCol, depTypeCol, depTypeDescCol,
						depTypeAltCol, depTypeAltDescCol, dpbTypeActiveCol,
						dpbTypeActiveDescCol });

		setTitle(DataModel.getDefault().getCaption("DPB_TYPE"));

		// The list pane is sized in row heights, 30 wide by 15 tall. For example, a 20-pixel row
		// gives a 600 by 300 pixel pane.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 30, listTable.getRowHeight() * 15));
	}

	protected Object prepareData() throws Exception {
		// Sets the entity class and key column that the base frame works with.
		this.entityClass = DpbType.class;

		this.keyColumns = new String[] { "DPB_TYPE" };

		// The array's runtime type is RecordSet[], which is why the cast in prepared succeeds.
		Object[] result = new RecordSet[3];
		result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		result[1] = SysCodeHelper.getRecordSet("DA_TYPE");
		result[2] = SysCodeHelper.getRecordSet("DEP_TYPE");

		// This flag is set here alongside the entity and key settings.
		this.refreshWhenOpened = true;

		return result;
	}

	protected void prepared(Object result) throws Exception {
		// Slot order must match prepareData: 0 is BOOLEAN, 1 is DA_TYPE and 2 is DEP_TYPE.
		RecordSet[] datas = (RecordSet[]) result;

		DataSetHelper.loadFromRecordSet(booleanCodes, datas[0]);
		DataSetHelper.loadFromRecordSet(daTypeCodes, datas[1]);
		DataSetHelper.loadFromRecordSet(depTypeCodes, datas[2]);
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder flags = new VariantHolder();
		// All four checks pass null and Global.UNKNOWN_ID, and share one flags holder. Only the
		// permission name differs.
		canView = SysUserPaHelper.validate(null, "DPB_TYPE_VIEW",
				Global.UNKNOWN_ID, flags);
		canInsert = SysUserPaHelper.validate(null, "DPB_TYPE_ADD",
				Global.UNKNOWN_ID, flags);
		canModify = SysUserPaHelper.validate(null, "DPB_TYPE_MODIFY",
				Global.UNKNOWN_ID, flags);
		canDelete = SysUserPaHelper.validate(null, "DPB_TYPE_DELETE",
				Global.UNKNOWN_ID, flags);
	}

	protected void validateData(ReadWriteRow assistRow, ReadRow modifiedRow)
			throws Exception {
		// Values are trimmed before the check, so a value made only of spaces counts as missing.
		// The checks run in order, and the first blank column is the one reported against
		// listTable.
		if (assistRow.getString("DPB_TYPE").trim().length() == 0) {
			throw new ColumnRequiredException(assistRow.getColumn("DPB_TYPE"),
					this.listTable);
		}

		if (assistRow.getString("DA_TYPE_ALT_DESC").trim().length() == 0) {
			throw new ColumnRequiredException(assistRow
					.getColumn("DA_TYPE_ALT_DESC"), this.listTable);
		}

		if (assistRow.getString("DEP_TYPE_ALT_DESC").trim().length() == 0) {
			throw new ColumnRequiredException(assistRow
					.getColumn("DEP_TYPE_ALT_DESC"), this.listTable);
		}

		if (assistRow.getString("ACTIVE_DESC").trim().length() == 0) {
			throw new ColumnRequiredException(assistRow.getColumn("ACTIVE_DESC"),
					this.listTable);
		}
	}
}
