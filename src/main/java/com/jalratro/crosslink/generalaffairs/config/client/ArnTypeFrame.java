/*
 * Builds the editing screen for ARN_TYPE records on the same pattern as AloTypeFrame, with ten
 * columns: four code columns each paired with a SYS_CODE_DESC description column whose pick list
 * reads from codeDataSet. prepareData sets the entity class and keys and fetches the BOOLEAN code
 * set, which prepared loads into codeDataSet. checkPrivileges sets the four access flags, and
 * validateData demands a value in all six stored fields.
 */
package com.jalratro.crosslink.generalaffairs.config.client;

import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.generalaffairs.config.intf.ArnType;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;

public class ArnTypeFrame extends SingleDataSetFrame {
	/**
	 * Shared by all four pick lists and empty until prepared loads the BOOLEAN code set into it.
	 */
	private StorageDataSet codeDataSet;

	public ArnTypeFrame() {
		buildLayout();

		advancedFilterModeEnabled = false;

		pack();
	}

	private void buildLayout() {
		// Must exist before the pick lists below are built, since each descriptor is given this
		// instance.
		codeDataSet = new StorageDataSet();

		Column arnTypeCol = new Column();
		arnTypeCol.setModel("ARN_TYPE.ARN_TYPE");
		arnTypeCol.setHeaderForeground(SystemColor.activeCaption);

		Column descriptionCol = new Column();
		descriptionCol.setHeaderForeground(SystemColor.activeCaption);
		descriptionCol.setModel("ARN_TYPE.DESCRIPTION");

		Column rcvWarehReqdCol = new Column();
		rcvWarehReqdCol.setModel("ARN_TYPE.RCV_WAREH_REQD");
		rcvWarehReqdCol.setVisible(0);
		Column rcvWarehReqdDescCol = new Column();
		rcvWarehReqdDescCol.setModel("SYS_CODE_DESC.RCV_WAREH_REQD_DESC");
		rcvWarehReqdDescCol.setHeaderForeground(SystemColor.activeCaption);
		// Selecting a code row writes its CODE into RCV_WAREH_REQD and shows its DESCRIPTION; the
		// true flag has the descriptor enforce values from the list.
		rcvWarehReqdDescCol.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RCV_WAREH_REQD" }, "DESCRIPTION", true));

		Column bxiEnabledCol = new Column();
		bxiEnabledCol.setModel("ARN_TYPE.BXI_ENABLED");
		bxiEnabledCol.setVisible(0);
		Column bxiEnabledDescCol = new Column();
		bxiEnabledDescCol.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
		bxiEnabledDescCol.setHeaderForeground(SystemColor.activeCaption);
		// Only this description column is given CalcType.LOOKUP; the other three rely on their
		// pick list alone.
		bxiEnabledDescCol.setCalcType(CalcType.LOOKUP);
		bxiEnabledDescCol.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "BXI_ENABLED" }, "DESCRIPTION", true));

		Column bxiEnabledAltCol = new Column();
		bxiEnabledAltCol.setModel("ARN_TYPE.BXI_ENABLED_ALT");
		bxiEnabledAltCol.setVisible(0);
		Column bxiEnabledAltDescCol = new Column();
		bxiEnabledAltDescCol.setModel("SYS_CODE_DESC.BXI_ENABLED_ALT_DESC");
		bxiEnabledAltDescCol.setHeaderForeground(SystemColor.activeCaption);
		bxiEnabledAltDescCol.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "BXI_ENABLED_ALT" }, "DESCRIPTION", true));

		Column activeCol = new Column();
		activeCol.setModel("ARN_TYPE.ACTIVE");
		activeCol.setVisible(0);
		Column activeDescCol = new Column();
		activeDescCol.setModel("SYS_CODE_DESC.ACTIVE_DESC");
		activeDescCol.setHeaderForeground(SystemColor.activeCaption);
		activeDescCol.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "ACTIVE" }, "DESCRIPTION", true));

		// Each code column is followed by its description column; there is no delivery warehouse
		// pair here.
		dataSet.setColumns(new Column[] { arnTypeCol, descriptionCol,
				rcvWarehReqdCol, rcvWarehReqdDescCol, bxiEnabledCol,
				bxiEnabledDescCol, bxiEnabledAltCol, bxiEnabledAltDescCol,
				activeCol, activeDescCol });

		// 30 by 15 row heights, so a 20-pixel row gives a 600 by 300 pane.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 30, listTable.getRowHeight() * 15));

		setTitle(DataModel.getDefault()
				.getCaption("ARN_TYPE"));
	}

	/**
	 * Declared before prepareData, but source order does not matter; the cast expects the
	 * RecordSet that prepareData returns.
	 */
	protected void prepared(Object data) throws Exception {
		RecordSet codeRs = (RecordSet) data;

		DataSetHelper.loadFromRecordSet(codeDataSet, codeRs);
	}

	protected Object prepareData() throws Exception {
		// ARN_TYPE alone is both the key and the unique column.
		entityClass = ArnType.class;
		keyColumns = new String[] { "ARN_TYPE" };
		uniqueColumns = new String[] { "ARN_TYPE" };
		refreshWhenOpened = true;

		// Only the BOOLEAN code set is fetched, and every flag picks from it.
		return SysCodeHelper.getRecordSet("BOOLEAN");
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder expression = new VariantHolder();

		// Each access flag comes from its own privilege code, all checked with a null first
		// argument, Global.UNKNOWN_ID and one shared expression holder.
		canView = SysUserPaHelper.validate(null, "ARN_TYPE_VIEW",
				Global.UNKNOWN_ID, expression);
		canInsert = SysUserPaHelper.validate(null, "ARN_TYPE_ADD",
				Global.UNKNOWN_ID, expression);
		canModify = SysUserPaHelper.validate(null, "ARN_TYPE_MODIFY",
				Global.UNKNOWN_ID, expression);
		canDelete = SysUserPaHelper.validate(null, "ARN_TYPE_DELETE",
				Global.UNKNOWN_ID, expression);
	}

	protected void validateData(ReadWriteRow currentRow,
			ReadRow parentDetailRow) throws Exception {
		// The first empty field throws and stops the checks, so a row with both BXI_ENABLED and
		// BXI_ENABLED_ALT blank names BXI_ENABLED_ALT, which is tested earlier.
		if (currentRow.getString("ARN_TYPE").length() == 0) {
			throw new ColumnRequiredException(currentRow.getColumn("ARN_TYPE"),
					listTable);
		}
		if (currentRow.getString("DESCRIPTION").length() == 0) {
			throw new ColumnRequiredException(currentRow
					.getColumn("DESCRIPTION"), listTable);
		}
		// Here the exception names the code column itself, not its description column as
		// AloTypeFrame does.
		if (currentRow.getString("RCV_WAREH_REQD").length() == 0) {
			throw new ColumnRequiredException(currentRow
					.getColumn("RCV_WAREH_REQD"), listTable);
		}
		if (currentRow.getString("BXI_ENABLED_ALT").length() == 0) {
			throw new ColumnRequiredException(currentRow
					.getColumn("BXI_ENABLED_ALT"), listTable);
		}
		// Unlike AloTypeFrame, an empty ACTIVE is rejected rather than defaulted.
		if (currentRow.getString("ACTIVE").length() == 0) {
			throw new ColumnRequiredException(currentRow.getColumn("ACTIVE"),
					listTable);
		}
		if (currentRow.getString("BXI_ENABLED").length() == 0) {
			throw new ColumnRequiredException(currentRow
					.getColumn("BXI_ENABLED"), listTable);
		}

	}
}
