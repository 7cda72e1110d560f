/*
 * Provides an editing screen for PUC_TYPE rows. The constructor sets up fourteen columns: eight
 * stored PUC_TYPE values and six description columns that show stored codes through pick lists.
 * prepareData fetches three lookup record sets: the BOOLEAN codes, the remote PscType list and the
 * BRDG_MODE codes. It returns them as an array whose slot order prepared relies on to load the
 * three lookup data sets behind the pick lists. checkPrivileges sets the four access flags from
 * the PUC_TYPE_* privileges, and validateData requires every stored value except ACTIVE, which it
 * defaults instead.
 */
package com.jalratro.crosslink.purchase.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.partner.config.intf.PscType;
import com.jalratro.crosslink.purchase.config.intf.PucType;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;

public class PucTypeFrame extends SingleDataSetFrame {
	/**
	 * Holds the BOOLEAN system codes; four pick lists read from it (PU_BRDG_MODE_ALT, AC_REQD,
	 * AC_REQD_ALT, ACTIVE), so all four offer the same choices.
	 */
	private StorageDataSet codeSet;

	/**
	 * Holds the BRDG_MODE system codes and feeds only the PU_BRDG_MODE pick list.
	 */
	private StorageDataSet brdgModeSet;

	/**
	 * Holds the rows of the remote PscType list, matched to this table on PSC_TYPE.
	 */
	private StorageDataSet pscTypeSet;

	/**
	 * Columns and the list pane size are set before pack() so that the layout includes them.
	 */
	public PucTypeFrame() {
		initColumns();
		advancedFilterModeEnabled = false;
		pack();
	}

	private void initColumns() {
		// The lookup sets start empty and are filled only in prepared, so until then the pick
		// lists have nothing to offer.
		codeSet = new StorageDataSet();
		pscTypeSet = new StorageDataSet();
		brdgModeSet = new StorageDataSet();

		Column pucTypeColumn = new Column();
		pucTypeColumn.setHeaderForeground(SystemColor.activeCaption);
		pucTypeColumn.setModel("PUC_TYPE.PUC_TYPE");

		Column descriptionColumn = new Column();
		descriptionColumn.setHeaderForeground(SystemColor.activeCaption);
		descriptionColumn.setModel("PUC_TYPE.DESCRIPTION");

		Column pscTypeColumn = new Column();
		pscTypeColumn.setVisible(0);
		pscTypeColumn.setModel("PUC_TYPE.PSC_TYPE");

		Column pscTypeDescColumn = new Column();
		pscTypeDescColumn.setHeaderForeground(SystemColor.activeCaption);
		// Picking a DESCRIPTION from pscTypeSet copies that row's PSC_TYPE into this row's
		// PSC_TYPE column; the final true makes the pick list enforce integrity, so only values
		// present in the lookup are accepted.
		pscTypeDescColumn.setPickList(new PickListDescriptor(pscTypeSet, new String[] { "PSC_TYPE" },
				new String[] { "DESCRIPTION" }, new String[] { "PSC_TYPE" }, "DESCRIPTION", true));
		pscTypeDescColumn.setModel("PSC_TYPE.PSC_TYPE_DESC");

		Column puBrdgModeColumn = new Column();
		puBrdgModeColumn.setVisible(0);
		puBrdgModeColumn.setModel("PUC_TYPE.PU_BRDG_MODE");

		Column puBrdgModeDescColumn = new Column();
		puBrdgModeDescColumn.setHeaderForeground(SystemColor.activeCaption);
		puBrdgModeDescColumn.setPickList(new PickListDescriptor(brdgModeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "PU_BRDG_MODE" }, "DESCRIPTION", true));
		puBrdgModeDescColumn.setModel("SYS_CODE_DESC.PU_BRDG_MODE_DESC");

		Column puBrdgModeAltColumn = new Column();
		puBrdgModeAltColumn.setVisible(0);
		puBrdgModeAltColumn.setModel("PUC_TYPE.PU_BRDG_MODE_ALT");

		Column puBrdgModeAltDescColumn = new Column();
		puBrdgModeAltDescColumn.setHeaderForeground(SystemColor.activeCaption);
		// This pick list reads codeSet rather than brdgModeSet, so the alternate mode offers the
		// BOOLEAN codes, not the BRDG_MODE codes.
		puBrdgModeAltDescColumn.setPickList(
				new PickListDescriptor(codeSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
						new String[] { "PU_BRDG_MODE_ALT" }, "DESCRIPTION", true));
		puBrdgModeAltDescColumn.setModel("SYS_CODE_DESC.PU_BRDG_MODE_ALT_DESC");

		Column acReqdColumn = new Column();
		acReqdColumn.setVisible(0);
		acReqdColumn.setModel("PUC_TYPE.AC_REQD");

		Column acReqdDescColumn = new Column();
		acReqdDescColumn.setHeaderForeground(SystemColor.activeCaption);
		acReqdDescColumn.setPickList(new PickListDescriptor(codeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "AC_REQD" }, "DESCRIPTION", true));
		acReqdDescColumn.setModel("SYS_CODE_DESC.AC_REQD_DESC");

		Column acReqdAltColumn = new Column();
		acReqdAltColumn.setVisible(0);
		acReqdAltColumn.setModel("PUC_TYPE.AC_REQD_ALT");

		Column acReqdAltDescColumn = new Column();
		acReqdAltDescColumn.setHeaderForeground(SystemColor.activeCaption);
		acReqdAltDescColumn
				.setPickList(new PickListDescriptor(codeSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
						new String[] { "AC_REQD_ALT" }, "DESCRIPTION", true));
		acReqdAltDescColumn.setModel("SYS_CODE_DESC.AC_REQD_ALT_DESC");

		Column acitveColumn = new Column();
		acitveColumn.setModel("PUC_TYPE.ACTIVE");
		acitveColumn.setVisible(0);

		Column activeDescColumn = new Column();
		activeDescColumn.setHeaderForeground(SystemColor.activeCaption);
		activeDescColumn.setPickList(new PickListDescriptor(codeSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ACTIVE" }, "DESCRIPTION", true));
		activeDescColumn.setModel("SYS_CODE_DESC.ACTIVE_DESC");

		// The array order fixes the column order, with each code column given setVisible(0) placed
		// just before the description column that fills it.
		dataSet.setColumns(new Column[] { pucTypeColumn, descriptionColumn, pscTypeColumn, pscTypeDescColumn,
				puBrdgModeColumn, puBrdgModeDescColumn, puBrdgModeAltColumn, puBrdgModeAltDescColumn, acReqdColumn,
				acReqdDescColumn, acReqdAltColumn, acReqdAltDescColumn, acitveColumn, activeDescColumn });

		// The pane is sized as 30 by 15 row heights; with a row height of 16 that gives 480 by 240
		// pixels.
		listTablePane.setPreferredSize(
				new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));

		setTitle(DataModel.getDefault().getCaption("PUC_TYPE"));
	}

	@Override
	protected Object prepareData() throws Exception {
		// These frame settings are assigned here, not in the constructor; PUC_TYPE serves as both
		// the key and the unique column.
		entityClass = PucType.class;
		keyColumns = new String[] { "PUC_TYPE" };
		uniqueColumns = new String[] { "PUC_TYPE" };
		refreshWhenOpened = true;

		VariantHolder vhRS = new VariantHolder();
		VariantHolder vhMessage = new VariantHolder();
		// Slot order matters to prepared: 0 holds the BOOLEAN codes for codeSet, 1 the PscType
		// list for pscTypeSet and 2 the BRDG_MODE codes for brdgModeSet.
		RecordSet[] record = new RecordSet[3];
		record[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		record[2] = SysCodeHelper.getRecordSet("BRDG_MODE");
		// The result holder is seeded with an empty TransientRecordSet before the call, and its
		// value is cast to RecordSet once the call returns.
		vhRS.value = new TransientRecordSet();
		PscType pscTypeOb = new RMIProxy(Consumer.getDefaultConsumer().getSession())
				.newStub(PscType.class);
		// A false return aborts with a RemoteException carrying the message from vhMessage, so no
		// partly filled array is returned.
		if (!pscTypeOb.list(null, vhRS, vhMessage)) {
			throw new RemoteException((String) vhMessage.value);
		}
		record[1] = (RecordSet) vhRS.value;
		return record;
	}

	@Override
	protected void prepared(Object data) {
		// The cast assumes the three-slot array from prepareData; each slot is loaded into the
		// data set its pick lists read.
		RecordSet[] record = (RecordSet[]) data;
		DataSetHelper.loadFromRecordSet(codeSet, record[0]);
		DataSetHelper.loadFromRecordSet(pscTypeSet, record[1]);
		DataSetHelper.loadFromRecordSet(brdgModeSet, record[2]);
	}

	@Override
	protected void checkPrivileges() throws Exception {
		// One message holder is reused for all four checks and its text is not read here; each
		// flag is set independently, so a user may, for example, view but not delete.
		VariantHolder vhMessage = new VariantHolder();

		canView = SysUserPaHelper.validate(null, "PUC_TYPE_VIEW", Global.UNKNOWN_ID, vhMessage); //$NON-NLS-1$
		canInsert = SysUserPaHelper.validate(null, "PUC_TYPE_ADD", Global.UNKNOWN_ID, vhMessage); //$NON-NLS-1$
		canModify = SysUserPaHelper.validate(null, "PUC_TYPE_MODIFY", Global.UNKNOWN_ID, vhMessage); //$NON-NLS-1$
		canDelete = SysUserPaHelper.validate(null, "PUC_TYPE_DELETE", Global.UNKNOWN_ID, vhMessage); //$NON-NLS-1$
	}

	@Override
	protected void validateData(ReadWriteRow changedRow, ReadRow originalRow) throws Exception {
		// Checks run in order and the first empty column throws; if both DESCRIPTION and PSC_TYPE
		// are empty, only DESCRIPTION is reported.
		if (changedRow.getString("PUC_TYPE").length() == 0) {
			throw new ColumnRequiredException(changedRow.getColumn("PUC_TYPE"), listTable);
		}

		if (changedRow.getString("DESCRIPTION").length() == 0) {
			throw new ColumnRequiredException(changedRow.getColumn("DESCRIPTION"), listTable);
		}

		// This tests the stored code column, which stays empty until a value is picked in its
		// description column.
		if (changedRow.getString("PSC_TYPE").length() == 0) {
			throw new ColumnRequiredException(changedRow.getColumn("PSC_TYPE"), listTable);
		}

		if (changedRow.getString("PU_BRDG_MODE").length() == 0) {
			throw new ColumnRequiredException(changedRow.getColumn("PU_BRDG_MODE"), listTable);
		}

		if (changedRow.getString("PU_BRDG_MODE_ALT").length() == 0) {
			throw new ColumnRequiredException(changedRow.getColumn("PU_BRDG_MODE_ALT"), listTable);
		}

		if (changedRow.getString("AC_REQD").length() == 0) {
			throw new ColumnRequiredException(changedRow.getColumn("AC_REQD"), listTable);
		}

		if (changedRow.getString("AC_REQD_ALT").length() == 0) {
			throw new ColumnRequiredException(changedRow.getColumn("AC_REQD_ALT"), listTable);
		}

		// An empty ACTIVE is not an error: it is filled with "T" and the row passes.
		if (changedRow.getString("ACTIVE").length() == 0) {
			changedRow.setString("ACTIVE","T");
		}
	}
}
