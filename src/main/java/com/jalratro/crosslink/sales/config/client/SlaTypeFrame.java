/*
 * Edits the SLA_TYPE table in a single-data-set list frame, with PSX_TYPE and ACTIVE stored in
 * hidden columns and chosen through pick lists on description columns. prepareData fetches the PSX
 * type list over RMI and the BOOLEAN system codes, returning them in that order. prepared then
 * loads them into the two lookup data sets created in buildColumns. checkPrivileges sets the four
 * SLA_TYPE permission flags, and validateData requires the type, the PSX type and the active flag.
 */
package com.jalratro.crosslink.sales.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.partner.config.intf.PsxType;
import com.jalratro.crosslink.sales.config.intf.SlaType;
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

public class SlaTypeFrame extends SingleDataSetFrame {
	/**
	 * Lookup rows for the PSX_TYPE pick list, empty until prepared fills them from data[0];
	 * booleanCodes likewise waits for data[1].
	 */
	private StorageDataSet psxTypes;
	private StorageDataSet booleanCodes;

	public SlaTypeFrame() {
		super();
		
		// An exception while building columns is only printed; the constructor still disables
		// advanced filtering and packs, so the frame can open with a partial column set.
		try {
			buildColumns();
		} catch (Exception e) {
			e.printStackTrace();
		}
		advancedFilterModeEnabled = false;
		pack();
	}

	private void buildColumns() throws Exception {
		psxTypes = new StorageDataSet();
		booleanCodes = new StorageDataSet();
		Column SLA_TYPE = new Column();
		SLA_TYPE.setHeaderForeground(SystemColor.activeCaption);
		SLA_TYPE.setModel("SLA_TYPE.SLA_TYPE");
		Column SLA_TYPE_DESC = new Column();
		SLA_TYPE_DESC.setModel("SLA_TYPE.DESCRIPTION");
		Column PSX_TYPE = new Column();
		PSX_TYPE.setVisible(0);
		PSX_TYPE.setModel("SLA_TYPE.PSX_TYPE");
		Column PSX_TYPE_DESC = new Column();
		PSX_TYPE_DESC.setHeaderForeground(SystemColor.activeCaption);
		// Matches on PSX_TYPE in the fetched list, shows its DESCRIPTION, and copies the chosen
		// value into this row's hidden PSX_TYPE column; true restricts input to listed values.
		PSX_TYPE_DESC.setPickList(new PickListDescriptor(psxTypes, new String[] { "PSX_TYPE" },
				new String[] { "DESCRIPTION" }, new String[] { "PSX_TYPE" }, "DESCRIPTION", true));
		PSX_TYPE_DESC.setModel("PSX_TYPE.PSX_TYPE_DESC");
		Column ACTIVE = new Column();
		ACTIVE.setVisible(0);
		ACTIVE.setModel("SLA_TYPE.ACTIVE");
		Column ACTIVE_DESC = new Column();
		ACTIVE_DESC.setHeaderForeground(SystemColor.activeCaption);
		ACTIVE_DESC.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ACTIVE" }, "DESCRIPTION", true));
		ACTIVE_DESC.setModel("SYS_CODE_DESC.ACTIVE_DESC");
		// After the title is set, the pane is sized at 30 by 15 row heights, which is 480 by 240
		// pixels at a 16-pixel row.
		dataSet.setColumns(new Column[] { SLA_TYPE, SLA_TYPE_DESC, PSX_TYPE, PSX_TYPE_DESC, ACTIVE, ACTIVE_DESC });
		// set title
		setTitle(DataModel.getDefault().getCaption("SLA_TYPE"));
		// set the preferred size
		listTablePane.setPreferredSize(
				new Dimension(listTable.getRowHeight() * 30,
						listTable.getRowHeight() * 15));
	}


	@Override
	protected Object prepareData() throws Exception {
		entityClass = SlaType.class;
		keyColumns = new String[] { "SLA_TYPE" }; //$NON-NLS-1$
		RecordSet data[] = new RecordSet[2];
		VariantHolder rsH = new VariantHolder();
		VariantHolder errH = new VariantHolder();
		// get psx type list
		rsH.value = new TransientRecordSet();
		// A failed list call throws a RemoteException with no message, and the text left in errH
		// is not used.
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PsxType.class).list(null, rsH, errH))
			throw new RemoteException();
		data[0] = (RecordSet) rsH.value;
		// set boolean codes
		data[1] = SysCodeHelper.getRecordSet("BOOLEAN");
		refreshWhenOpened = true;
		return data;
	}
	
	@Override
	protected void prepared(Object data) throws Exception {
		// rs[0] is the PSX list and rs[1] holds the BOOLEAN codes, matching the order in which
		// prepareData filled the array.
		RecordSet rs[] = (RecordSet[]) data;
		DataSetHelper.loadFromRecordSet(psxTypes, rs[0]);
		DataSetHelper.loadFromRecordSet(booleanCodes, rs[1]);
	}
	
	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder sysRetInfo = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "SLA_TYPE_VIEW", Global.UNKNOWN_ID, sysRetInfo);
		canInsert = SysUserPaHelper.validate(null, "SLA_TYPE_ADD", Global.UNKNOWN_ID, sysRetInfo);
		canModify = SysUserPaHelper.validate(null, "SLA_TYPE_MODIFY", Global.UNKNOWN_ID, sysRetInfo);
		canDelete = SysUserPaHelper.validate(null, "SLA_TYPE_DELETE", Global.UNKNOWN_ID, sysRetInfo);
	}

	@Override
	protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
		// 不能有空名称
		String sla_type = row.getString("SLA_TYPE");
		// Values are trimmed first, so a code made only of spaces counts as missing; each
		// exception names the hidden code column itself.
		if (sla_type.trim().length() == 0)
			throw new ColumnRequiredException(row.getColumn("SLA_TYPE"), listTable);
		
		String psx_type = row.getString("PSX_TYPE");
		if (psx_type.trim().length() == 0)
			throw new ColumnRequiredException(row.getColumn("PSX_TYPE"), listTable);
		
		String active = row.getString("ACTIVE");
		// ACTIVE must be chosen here, whereas RgoTypeFrame fills a blank ACTIVE with "T".
		if (active.trim().length() == 0)
			throw new ColumnRequiredException(row.getColumn("ACTIVE"), listTable);
	}


}
