/*
 * Provides an editing screen for RIA_TYPE rows. The constructor sets up the type, description,
 * GBA_TYPE and ACTIVE columns, and each of the last two is filled through a pick list on a paired
 * description column. prepareData fetches the remote GbaType list and the BOOLEAN codes as a
 * two-slot array, which prepared loads into gbaTypeSet and activeSet. checkPrivileges sets the
 * four access flags from the RIA_TYPE_* privileges, and validateData requires type, description
 * and GBA_TYPE while defaulting an empty ACTIVE.
 */
package com.jalratro.crosslink.purchase.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.partner.config.intf.GbaType;
import com.jalratro.crosslink.purchase.config.intf.RiaType;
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
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;

public class RiaTypeFrame extends SingleDataSetFrame {
	/**
	 * Holds the BOOLEAN system codes that back the ACTIVE pick list.
	 */
	private StorageDataSet activeSet;
	/**
	 * Holds the rows of the remote GbaType list that back the GBA_TYPE pick list.
	 */
	private StorageDataSet gbaTypeSet;

	public RiaTypeFrame() {
		initColumns();
		advancedFilterModeEnabled=false;
		pack();
	}

	private void initColumns() {
		gbaTypeSet=new StorageDataSet();
		activeSet=new StorageDataSet();

		Column riaTypeColumn=new Column();
		riaTypeColumn.setHeaderForeground(SystemColor.activeCaption);
		riaTypeColumn.setModel("RIA_TYPE.RIA_TYPE");

		Column descriptionColumn=new Column();
		descriptionColumn.setHeaderForeground(SystemColor.activeCaption);
		descriptionColumn.setModel("RIA_TYPE.DESCRIPTION");

		Column gbaTypeColumn=new Column();
		gbaTypeColumn.setVisible(0);
		gbaTypeColumn.setModel("RIA_TYPE.GBA_TYPE");

		Column gbaTypeDescColumn=new Column();
		gbaTypeDescColumn.setHeaderForeground(SystemColor.activeCaption);
		// Picking a DESCRIPTION copies the matching GBA_TYPE into the row; the final true keeps
		// entries to values present in gbaTypeSet.
		gbaTypeDescColumn.setPickList(new PickListDescriptor(gbaTypeSet, new String[]{"GBA_TYPE"}, new String[]{"DESCRIPTION"}, new String[]{"GBA_TYPE"}, "DESCRIPTION",true));
		gbaTypeDescColumn.setModel("GBA_TYPE.GBA_TYPE_DESC");

		Column activeColumn=new Column();
		activeColumn.setVisible(0);
		activeColumn.setModel("RIA_TYPE.ACTIVE");
		Column activeDescColumn=new Column();
		activeDescColumn.setPickList(new PickListDescriptor(activeSet, new String[] {"CODE"} ,new String[] {"DESCRIPTION"} ,new String[] {"ACTIVE"} ,"DESCRIPTION",true));
		activeDescColumn.setHeaderForeground(SystemColor.activeCaption);
		activeDescColumn.setModel("SYS_CODE_DESC.ACTIVE_DESC");

		dataSet.setColumns(new Column[] { riaTypeColumn, descriptionColumn, gbaTypeColumn, gbaTypeDescColumn, activeColumn, activeDescColumn });

		// The pane is sized as 30 by 15 row heights; for example, a row height of 16 gives 480 by
		// 240 pixels.
		listTablePane.setPreferredSize(new Dimension( listTable.getRowHeight() * 30,listTable.getRowHeight() * 15));

		setTitle(DataModel.getDefault().getCaption("RIA_TYPE"));
	}

	protected Object prepareData() throws Exception {
		entityClass=RiaType.class;
		keyColumns=new String[] {"RIA_TYPE"};
		uniqueColumns=new String[] {"RIA_TYPE"};
		refreshWhenOpened=true;
		// Slot 0 holds the GbaType list and slot 1 the BOOLEAN codes; slot 1 is filled first,
		// which is harmless because prepared reads by index, not by order of filling.
		RecordSet[] record=new RecordSet[2];
		VariantHolder vhRS=new VariantHolder();
		VariantHolder vhMessage=new VariantHolder();
		vhRS.value=new TransientRecordSet();
		record[1] =SysCodeHelper.getRecordSet("BOOLEAN");
		GbaType gbaTypeOb=new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(GbaType.class);
		// A false return aborts with a RemoteException carrying the message from vhMessage, so the
		// array is never returned half filled.
		if(!gbaTypeOb.list(null, vhRS, vhMessage))throw new RemoteException((String)vhMessage.value);
		record[0]=(RecordSet)vhRS.value;
		return record;
	}

	protected void prepared(Object data) {
		RecordSet[] record=(RecordSet[])data;
		DataSetHelper.loadFromRecordSet(gbaTypeSet, record[0]);
		DataSetHelper.loadFromRecordSet(activeSet, record[1]);
	}
	protected void checkPrivileges() throws Exception{
		VariantHolder vhMessage=new VariantHolder();

		// Each flag is set by its own check; the shared message holder's text is not used.
		canView=SysUserPaHelper.validate(null, "RIA_TYPE_VIEW", Global.UNKNOWN_ID, vhMessage);
		canInsert=SysUserPaHelper.validate(null, "RIA_TYPE_ADD", Global.UNKNOWN_ID, vhMessage);
		canModify=SysUserPaHelper.validate(null, "RIA_TYPE_MODIFY", Global.UNKNOWN_ID, vhMessage);
		canDelete=SysUserPaHelper.validate(null, "RIA_TYPE_DELETE", Global.UNKNOWN_ID, vhMessage);
	}

	protected void validateData(ReadWriteRow changedRow, ReadRow readRow) throws Exception {
    // Checks run in order and stop at the first empty required column, so that column is the only
    // one reported.
    if (changedRow.getString("RIA_TYPE").length() == 0) {
      throw new ColumnRequiredException(changedRow.getColumn("RIA_TYPE"), listTable);
    }

    if (changedRow.getString("DESCRIPTION").length() == 0) {
      throw new ColumnRequiredException(changedRow.getColumn("DESCRIPTION"), listTable);
    }

    if (changedRow.getString("GBA_TYPE").length() == 0) {
    	throw new ColumnRequiredException(changedRow.getColumn("GBA_TYPE"), listTable);
    }

    // An empty ACTIVE is filled with "T" instead of being rejected.
    if (changedRow.getString("ACTIVE").length() == 0) {
    	changedRow.setString("ACTIVE", "T");
    }

	}
}
