/*
 * Provides an editing screen for PUI_TYPE rows. The constructor sets up the type, description,
 * PSI_TYPE and ACTIVE columns, and each of the last two is paired with a description column that
 * fills it through a pick list. prepareData fetches the remote PsiType list and the BOOLEAN codes
 * as a two-slot array, which prepared loads into the two lookup data sets. checkPrivileges sets
 * the four access flags from the PUI_TYPE_* privileges, and validateData requires all four stored
 * values, ACTIVE included.
 */
package com.jalratro.crosslink.purchase.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.partner.config.intf.PsiType;
import com.jalratro.crosslink.purchase.config.intf.PuiType;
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

public class PuiTypeFrame extends SingleDataSetFrame {
	/**
	 * Holds the rows of the remote PsiType list that back the PSI_TYPE pick list.
	 */
	private StorageDataSet psiTypeSet;
	/**
	 * Holds the BOOLEAN system codes that back the ACTIVE pick list.
	 */
	private StorageDataSet codeSet;

	public PuiTypeFrame() {
		initColumns();
		advancedFilterModeEnabled=false;
		pack();
	}
	private void initColumns() {
		psiTypeSet=new StorageDataSet();
		codeSet=new StorageDataSet();

		Column puiTypeColumn=new Column();
		puiTypeColumn.setHeaderForeground(SystemColor.activeCaption);
		puiTypeColumn.setModel("PUI_TYPE.PUI_TYPE");

		Column descriptionColumn=new Column();
		descriptionColumn.setHeaderForeground(SystemColor.activeCaption);
		descriptionColumn.setModel("PUI_TYPE.DESCRIPTION");

		Column psiTypeColumn=new Column();
		psiTypeColumn.setVisible(0);
		psiTypeColumn.setModel("PUI_TYPE.PSI_TYPE");

		Column psiTypeDescColumn=new Column();
		psiTypeDescColumn.setHeaderForeground(SystemColor.activeCaption);
		// Picking a DESCRIPTION copies the matching PSI_TYPE into the row; the final true limits
		// entries to values present in psiTypeSet.
		psiTypeDescColumn.setPickList(new PickListDescriptor(psiTypeSet,new String[]{"PSI_TYPE"}, new String[]{"DESCRIPTION"},new String[]{"PSI_TYPE"},"DESCRIPTION",true));
		psiTypeDescColumn.setModel("PSI_TYPE.PSI_TYPE_DESC");

		Column activeColumn=new Column();
		activeColumn.setVisible(0);
		activeColumn.setModel("PUI_TYPE.ACTIVE");

		Column activeDescColumn=new Column();
		activeDescColumn.setHeaderForeground(SystemColor.activeCaption);
		activeDescColumn.setPickList(new PickListDescriptor(codeSet, new String[] {"CODE"} ,new String[] {"DESCRIPTION"} ,new String[] {"ACTIVE"} ,"DESCRIPTION",true));
		activeDescColumn.setModel("SYS_CODE_DESC.ACTIVE_DESC");

		dataSet.setColumns(new Column[] { puiTypeColumn, descriptionColumn, psiTypeColumn, psiTypeDescColumn, activeColumn, activeDescColumn });

		// The pane is sized as 30 by 15 row heights; a row height of 16 gives 480 by 240 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));

		setTitle(DataModel.getDefault().getCaption("PUI_TYPE"));
	}

	protected Object prepareData() throws Exception {
		entityClass=PuiType.class;
		keyColumns = new String[] {"PUI_TYPE"};
		// PUI_TYPE is the key column, while PSI_TYPE is the column listed as unique.
		uniqueColumns = new String[] {"PSI_TYPE"};
		refreshWhenOpened = true;
		// Slot 0 receives the PsiType list and slot 1 the BOOLEAN codes; prepared loads them in
		// that order.
		RecordSet[] record=new RecordSet[2];
		VariantHolder vhRS=new VariantHolder();
		VariantHolder vhMessage=new VariantHolder();
		PsiType psiTypeOb=new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PsiType.class);
		vhRS.value=new TransientRecordSet();
		// A false return aborts with a RemoteException carrying the message from vhMessage, so no
		// array is returned.
		if(!psiTypeOb.list(null, vhRS, vhMessage))throw new RemoteException((String)vhMessage.value);
		record[0]=(RecordSet)vhRS.value;
		record[1]=SysCodeHelper.getRecordSet("BOOLEAN");
		return record;
	}

	protected void prepared(Object data) {
		RecordSet[] record=(RecordSet[])data;
		DataSetHelper.loadFromRecordSet(psiTypeSet, record[0]);
		DataSetHelper.loadFromRecordSet(codeSet, record[1]);
	}
	protected void checkPrivileges() throws Exception{
		VariantHolder vhMessage=new VariantHolder();

		// The four flags come from separate checks sharing one message holder whose text is
		// ignored.
		canView=SysUserPaHelper.validate(null, "PUI_TYPE_VIEW", Global.UNKNOWN_ID, vhMessage);
		canInsert=SysUserPaHelper.validate(null, "PUI_TYPE_ADD", Global.UNKNOWN_ID, vhMessage);
		canModify=SysUserPaHelper.validate(null, "PUI_TYPE_MODIFY", Global.UNKNOWN_ID, vhMessage);
		canDelete=SysUserPaHelper.validate(null, "PUI_TYPE_DELETE", Global.UNKNOWN_ID, vhMessage);
	}

	protected void validateData(ReadWriteRow changedRow, ReadRow readRow) throws Exception {
    // The first empty column throws, so only one missing value is reported per attempt.
    if (changedRow.getString("PUI_TYPE").length() == 0) {
      throw new ColumnRequiredException(changedRow.getColumn("PUI_TYPE"), listTable);
    }

    if (changedRow.getString("DESCRIPTION").length() == 0) {
      throw new ColumnRequiredException(changedRow.getColumn("DESCRIPTION"), listTable);
    }

    // The test reads the stored PSI_TYPE value, while the exception names the column
    // PSI_TYPE_DESC.
    if (changedRow.getString("PSI_TYPE").length() == 0) {
    	throw new ColumnRequiredException(changedRow.getColumn("PSI_TYPE_DESC"), listTable);
    }

    // Here an empty ACTIVE is rejected rather than given a default.
    if (changedRow.getString("ACTIVE").length() == 0) {
    	throw new ColumnRequiredException(changedRow.getColumn("ACTIVE_DESC"), listTable);
    }

	}
}
