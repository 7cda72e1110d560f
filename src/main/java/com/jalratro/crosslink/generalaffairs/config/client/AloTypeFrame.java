/*
 * Builds a single-table editing screen for ALO_TYPE records on top of SingleDataSetFrame. The
 * constructor lays out twelve columns, with five code columns each paired with a SYS_CODE_DESC
 * description column whose pick list reads from codeDataSet. prepareData sets the entity class and
 * key columns and fetches the BOOLEAN code set, which prepared loads into codeDataSet so the pick
 * lists have rows. checkPrivileges sets the four access flags, and validateData rejects empty
 * required fields but defaults ACTIVE to T.
 */
package com.jalratro.crosslink.generalaffairs.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.generalaffairs.config.intf.AloType;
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

public class AloTypeFrame extends SingleDataSetFrame {
	/**
	 * Backs all five pick lists; it is created empty in buildLayout and filled only when prepared
	 * runs, so until then the lists offer no choices.
	 */
	private StorageDataSet codeDataSet;

	public AloTypeFrame() {
		buildLayout();

		advancedFilterModeEnabled = false;

		pack();
	}

	private void buildLayout() {
		// Created before any column so that every PickListDescriptor below gets this same
		// instance; replacing it later would leave the pick lists pointing at the old one.
		codeDataSet = new StorageDataSet();

		Column aloTypeCol = new Column();
		aloTypeCol.setModel("ALO_TYPE.ALO_TYPE");
		aloTypeCol.setHeaderForeground(SystemColor.activeCaption);

		Column descriptionCol = new Column();
		descriptionCol.setHeaderForeground(SystemColor.activeCaption);
		descriptionCol.setModel("ALO_TYPE.DESCRIPTION");

		Column delivWarehReqdCol = new Column();
		delivWarehReqdCol.setModel("ALO_TYPE.DELIV_WAREH_REQD");
		delivWarehReqdCol.setVisible(0);
		Column delivWarehReqdDescCol = new Column();
		delivWarehReqdDescCol.setModel("SYS_CODE_DESC.DELIV_WAREH_REQD_DESC");
		delivWarehReqdDescCol.setHeaderForeground(SystemColor.activeCaption);
		// Choosing a row from codeDataSet copies its CODE into DELIV_WAREH_REQD and shows its
		// DESCRIPTION here; the final true makes the descriptor enforce values from the list. The
		// four pick lists below follow the same pattern.
		delivWarehReqdDescCol.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "DELIV_WAREH_REQD" }, "DESCRIPTION", true));

		Column rcvWarehReqdCol = new Column();
		rcvWarehReqdCol.setModel("ALO_TYPE.RCV_WAREH_REQD");
		rcvWarehReqdCol.setVisible(0);
		Column rcvWarehReqdDescCol = new Column();
		rcvWarehReqdDescCol.setModel("SYS_CODE_DESC.RCV_WAREH_REQD_DESC");
		rcvWarehReqdDescCol.setHeaderForeground(SystemColor.activeCaption);
		rcvWarehReqdDescCol.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "RCV_WAREH_REQD" }, "DESCRIPTION", true));

		Column bxiEnabledCol = new Column();
		bxiEnabledCol.setModel("ALO_TYPE.BXI_ENABLED");
		bxiEnabledCol.setVisible(0);
		Column bxiEnabledDescCol = new Column();
		bxiEnabledDescCol.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
		bxiEnabledDescCol.setHeaderForeground(SystemColor.activeCaption);
		bxiEnabledDescCol.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "BXI_ENABLED" }, "DESCRIPTION", true));

		Column bxiEnabledAltCol = new Column();
		bxiEnabledAltCol.setModel("ALO_TYPE.BXI_ENABLED_ALT");
		bxiEnabledAltCol.setVisible(0);
		Column bxiEnabledAltDescCol = new Column();
		bxiEnabledAltDescCol.setModel("SYS_CODE_DESC.BXI_ENABLED_ALT_DESC");
		bxiEnabledAltDescCol.setHeaderForeground(SystemColor.activeCaption);
		bxiEnabledAltDescCol.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "BXI_ENABLED_ALT" }, "DESCRIPTION", true));

		Column activeCol = new Column();
		activeCol.setModel("ALO_TYPE.ACTIVE");
		activeCol.setVisible(0);
		Column activeDescCol = new Column();
		activeDescCol.setModel("SYS_CODE_DESC.ACTIVE_DESC");
		activeDescCol.setHeaderForeground(SystemColor.activeCaption);
		activeDescCol.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "ACTIVE" }, "DESCRIPTION", true));

		// Each code column is followed directly by its description column; adding a new flag means
		// adding both and a pick list on the description.
		dataSet.setColumns(new Column[] { aloTypeCol, descriptionCol,
				delivWarehReqdCol, delivWarehReqdDescCol, rcvWarehReqdCol,
				rcvWarehReqdDescCol, bxiEnabledCol, bxiEnabledDescCol,
				bxiEnabledAltCol, bxiEnabledAltDescCol, activeCol, activeDescCol });

		// Sizes the list pane in row heights, 30 wide by 15 tall; with a 20-pixel row it asks for
		// 600 by 300 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 30, listTable.getRowHeight() * 15));

		setTitle(DataModel.getDefault().getCaption(
				"ALO_TYPE"));
	}

	protected Object prepareData() throws Exception {
		// ALO_TYPE alone is both the key and the unique column, so the type code identifies a row.
		entityClass = AloType.class;
		keyColumns = new String[] { "ALO_TYPE" };
		uniqueColumns = new String[] { "ALO_TYPE" };
		refreshWhenOpened = true;

		// The BOOLEAN code set is the only data fetched here, and all five flags draw their
		// choices from it.
		return SysCodeHelper.getRecordSet("BOOLEAN");
	}

	protected void prepared(Object data) {
		RecordSet codeRs = (RecordSet) data;

		DataSetHelper.loadFromRecordSet(codeDataSet, codeRs);
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder expression = new VariantHolder();

		// Each flag comes from its own privilege code, checked with a null first argument and
		// Global.UNKNOWN_ID; one expression holder is reused across all four calls.
		canView = SysUserPaHelper.validate(null, "ALO_TYPE_VIEW",
				Global.UNKNOWN_ID, expression);
		canInsert = SysUserPaHelper.validate(null, "ALO_TYPE_ADD",
				Global.UNKNOWN_ID, expression);
		canModify = SysUserPaHelper.validate(null, "ALO_TYPE_MODIFY",
				Global.UNKNOWN_ID, expression);
		canDelete = SysUserPaHelper.validate(null, "ALO_TYPE_DELETE",
				Global.UNKNOWN_ID, expression);
	}

	protected void validateData(ReadWriteRow currentRow,
			ReadRow parentDetailRow) throws Exception {
		// Checks run in order and the first empty field throws, so a row missing both DESCRIPTION
		// and BXI_ENABLED names only DESCRIPTION.
		if (currentRow.getString("ALO_TYPE").length() == 0) {
			throw new ColumnRequiredException(currentRow.getColumn("ALO_TYPE"),
					listTable);
		}
		if (currentRow.getString("DESCRIPTION").length() == 0) {
			throw new ColumnRequiredException(currentRow
					.getColumn("DESCRIPTION"), listTable);
		}
		// For the two warehouse flags the exception names the description column, the one edited
		// through the pick list, rather than the code column that was tested.
		if (currentRow.getString("DELIV_WAREH_REQD").length() == 0) {
			throw new ColumnRequiredException(currentRow
					.getColumn("DELIV_WAREH_REQD_DESC"), listTable);
		}
		if (currentRow.getString("RCV_WAREH_REQD").length() == 0) {
			throw new ColumnRequiredException(currentRow
					.getColumn("RCV_WAREH_REQD_DESC"), listTable);
		}
		if (currentRow.getString("BXI_ENABLED").length() == 0) {
			throw new ColumnRequiredException(currentRow
					.getColumn("BXI_ENABLED"), listTable);
		}
		if (currentRow.getString("BXI_ENABLED_ALT").length() == 0) {
			throw new ColumnRequiredException(currentRow
					.getColumn("BXI_ENABLED_ALT"), listTable);
		}
		// ACTIVE alone is not required: an empty value is filled with T instead of raising an
		// exception.
		if (currentRow.getString("ACTIVE").length() == 0) {
			currentRow.setString("ACTIVE", "T");
		}
	}
}
