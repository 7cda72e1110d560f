/*
 * Builds a single-table editor for TFN_TYPE records in which each stored flag code is hidden and
 * shown through a description column with a pick list. The two code data sets are created empty
 * when the columns are built. prepareData sets the entity and key and fetches the BOOLEAN and
 * DR_ROLE code record sets, and prepared loads them into those data sets. checkPrivileges sets the
 * four permission flags, and validateData rejects rows with missing codes.
 */
package com.jalratro.crosslink.logistics.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.config.intf.TfnType;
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

public class TfnTypeFrame extends SingleDataSetFrame {
	/**
	 * BOOLEAN codes, the pick list source for every description column except DR_DIFF_JGD_DESC.
	 */
	private StorageDataSet booleanCodes;
	/**
	 * DR_ROLE codes, used only by the DR_DIFF_JGD_DESC pick list.
	 */
	private StorageDataSet roleCodes;

	public TfnTypeFrame() {
		advancedFilterModeEnabled = false;
		// initColumns sets the list pane's preferred size, so it must run before pack sizes the
		// window.
		initColumns();
        pack();
	}

	

	private void initColumns() {

		// These are created empty here because the pick lists below keep these references;
		// prepared fills them later.
		booleanCodes = new StorageDataSet();
		roleCodes = new StorageDataSet();

		Column colTfnType = new Column();
		Column colDesc = new Column();
		Column colFsclDateReqd = new Column();
		Column colFsclDateReqdDesc = new Column();
		Column colDrDiffJgd = new Column();
		Column colDrDiffJgdDesc = new Column();
		Column colDrDiffJgdAlt = new Column();
		Column colDrDiffJgdAltDesc = new Column();
		// The only column built with a string argument; it gets no setModel call.
		Column colBxiEnabled = new Column("TFN_TYPE.BXI_ENABLED");
		Column colBxiEnabledDesc = new Column();
		Column colBxiEnabledAlt = new Column();
		Column colBxiEnabledAltDesc = new Column();
		Column colActive = new Column();
		Column colActiveDesc = new Column();

		colTfnType.setModel("TFN_TYPE.TFN_TYPE");
		colDesc.setModel("TFN_TYPE.DESCRIPTION");

		// Each flag pairs a hidden code column with a description column. The description column's
		// pick list matches CODE in a code set, copies it into the named code column and shows
		// DESCRIPTION.
		colFsclDateReqd.setModel("TFN_TYPE.FSCL_DATE_REQD");  
		colFsclDateReqd.setVisible(0);
		colFsclDateReqdDesc.setHeaderForeground(SystemColor.activeCaption);
		colFsclDateReqdDesc.setModel("SYS_CODE_DESC.FSCL_DATE_REQD_DESC");
		colFsclDateReqdDesc.setCalcType(3);
		colFsclDateReqdDesc.setPickList(new PickListDescriptor(booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"FSCL_DATE_REQD"}, "DESCRIPTION", true));

		colDrDiffJgd.setVisible(0);
		colDrDiffJgd.setModel("TFN_TYPE.DR_DIFF_JGD"); 
		colDrDiffJgdDesc.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");
		colDrDiffJgdDesc.setCalcType(3);
		// Fed by roleCodes, so this flag takes DR_ROLE codes rather than boolean ones.
		colDrDiffJgdDesc.setPickList(new PickListDescriptor(roleCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DR_DIFF_JGD"}, "DESCRIPTION", true));
				
		colDrDiffJgdAlt.setModel("TFN_TYPE.DR_DIFF_JGD_ALT");
		colDrDiffJgdAlt.setVisible(0);
		colDrDiffJgdAltDesc.setModel("SYS_CODE_DESC.DR_DIFF_JGD_ALT_DESC");
		colDrDiffJgdAltDesc.setCalcType(3);
		colDrDiffJgdAltDesc.setPickList(new PickListDescriptor(booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DR_DIFF_JGD_ALT"}, "DESCRIPTION", true));

		colBxiEnabled.setVisible(0);
		colBxiEnabledDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
		colBxiEnabledDesc.setCalcType(3);
		colBxiEnabledDesc.setPickList(new PickListDescriptor(booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));
		
		colBxiEnabledAlt.setModel("TFN_TYPE.BXI_ENABLED_ALT");
        colBxiEnabledAlt.setVisible(0);
		colBxiEnabledAltDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_ALT_DESC");
		colBxiEnabledAltDesc.setPickList(new PickListDescriptor(booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"BXI_ENABLED_ALT"}, "DESCRIPTION", true));
		colBxiEnabledAltDesc.setCalcType(3);

		colActive.setModel("TFN_TYPE.ACTIVE");
		colActive.setVisible(0);
		colActiveDesc.setPickList(new PickListDescriptor(booleanCodes, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"ACTIVE"}, "DESCRIPTION", true));
		colActiveDesc.setCalcType(3);
		colActiveDesc.setModel("SYS_CODE_DESC.ACTIVE_DESC");

        // Array order is column order: each hidden code sits just before its description.
        dataSet.setColumns(new Column[]{
		        colTfnType,
		        colDesc,
		        colFsclDateReqd,
		        colFsclDateReqdDesc,
				colDrDiffJgd,
				colDrDiffJgdDesc,
		        colDrDiffJgdAlt,
		        colDrDiffJgdAltDesc,
		        colBxiEnabled,
		        colBxiEnabledDesc,
		        colBxiEnabledAlt,
		        colBxiEnabledAltDesc,
		        colActive,
		        colActiveDesc});
		// The list is 30 row heights wide by 15 tall; a 16-pixel row gives 480 by 240.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));
		setTitle(DataModel.getDefault().getCaption("TFN_TYPE"));
	}

	/**
	 * Sets the entity class, key column and refresh-on-open flag, then returns both code record
	 * sets as one array; prepared relies on BOOLEAN at index 0 and DR_ROLE at index 1.
	 */
	protected Object prepareData() throws Exception {

    	entityClass = TfnType.class;
    	keyColumns = new String[]{"TFN_TYPE"};
    	refreshWhenOpened = true;

		return new RecordSet[]{
			SysCodeHelper.getRecordSet("BOOLEAN"),
			SysCodeHelper.getRecordSet("DR_ROLE")
		};
	}

	/**
	 * Swapping these indexes would show role descriptions for boolean flags.
	 */
	protected void prepared(Object data) {
		RecordSet[] recordSets = (RecordSet[])data;
		DataSetHelper.loadFromRecordSet(booleanCodes, recordSets[0]);
        DataSetHelper.loadFromRecordSet(roleCodes, recordSets[1]);
	}

	/**
	 * Asks SysUserPaHelper for each TFN_TYPE permission and stores the results in the frame's
	 * view, insert, modify and delete flags.
	 */
	protected void checkPrivileges() throws Exception {

		VariantHolder errorHolder = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "TFN_TYPE_VIEW", Global.UNKNOWN_ID, errorHolder);
		canInsert = SysUserPaHelper.validate(null, "TFN_TYPE_ADD", Global.UNKNOWN_ID, errorHolder);
		canModify = SysUserPaHelper.validate(null, "TFN_TYPE_MODIFY", Global.UNKNOWN_ID, errorHolder);
		canDelete = SysUserPaHelper.validate(null, "TFN_TYPE_DELETE", Global.UNKNOWN_ID, errorHolder);
	}

	/**
	 * Throws on the first empty code in this order, so only one missing column is reported per
	 * attempt.
	 */
	protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
		if (row.getString("TFN_TYPE").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("TFN_TYPE"), listTable);
		}
		if (row.getString("FSCL_DATE_REQD").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("FSCL_DATE_REQD"), listTable);
		}
		// The exception points at the visible description column rather than the hidden code
		// column that was tested.
		if (row.getString("DR_DIFF_JGD").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("DR_DIFF_JGD_DESC"), listTable);
		}
		if (row.getString("DR_DIFF_JGD_ALT").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("DR_DIFF_JGD_ALT_DESC"), listTable);
		}
		if (row.getString("BXI_ENABLED").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("BXI_ENABLED_DESC"), listTable);
		}
		if (row.getString("BXI_ENABLED_ALT").length() == 0) {
			throw new ColumnRequiredException(row.getColumn("BXI_ENABLED_ALT_DESC"), listTable);
		}
		// ACTIVE is not required: an empty value becomes T instead of being rejected.
		if (row.getString("ACTIVE").length() == 0) {
			row.setString("ACTIVE", "T");
		}
	}
}
