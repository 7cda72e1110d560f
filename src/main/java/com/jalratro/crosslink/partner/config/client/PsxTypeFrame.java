/*
 * Provides an editor for PSX_TYPE rows in which most stored code columns are hidden, and each is
 * shown and picked through a description column that looks up one of three lookup datasets.
 * prepareData fetches the lookup record sets (BOOLEAN and RQD_CTRL system codes, plus the remote
 * PscType list), and prepared copies them into those datasets in the same index order.
 * validateData rejects a row at the first empty required code. The product category ID is chosen
 * in a category frame or typed in. Two listeners share prodCatRecord so the category name can be
 * filled in without fetching the same record twice.
 */
package com.jalratro.crosslink.partner.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.partner.config.intf.PscType;
import com.jalratro.crosslink.partner.config.intf.PsxType;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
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

public class PsxTypeFrame extends SingleDataSetFrame {
	/**
	 * Backs the PSC_TYPE_TYPE_DESC pick list and is filled from resultSet[2] in prepared.
	 */
	private StorageDataSet pscTypeSet;

	/**
	 * Backs only the RQD_CTRL_DESC pick list and is filled from the RQD_CTRL system codes.
	 */
	private StorageDataSet rqdCtrlSet;

	/**
	 * Backs every other description pick list and is filled from the BOOLEAN system codes.
	 */
	private StorageDataSet sysCodeSet;

	/**
	 * Category record shared by the two PROD_CAT_ID listeners: customEdit stores the chosen
	 * record, validate reuses it when its ID matches the new value, and validate then clears it.
	 */
	private Record prodCatRecord = null;

	/**
	 * Construct the frame
	 */
	public PsxTypeFrame() {
		// Any exception from jbInit is only printed, so the frame is still packed with whatever
		// columns were set up before the failure.
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}

		this.advancedFilterModeEnabled = false;

		pack();
	}

	//Component initialization
	private void jbInit() throws Exception  {
		// The lookup datasets must exist before the PickListDescriptors below refer to them; they
		// stay empty until prepared loads them.
		sysCodeSet = new StorageDataSet();
		rqdCtrlSet = new StorageDataSet();
		pscTypeSet = new StorageDataSet();
		Column PSX_TYPE = new Column();
		Column DESCRIPTION = new Column();
		Column VDE_REQD = new Column();
		Column VDE_REQD_DESC = new Column();
		Column RCV_WAREH_REQD = new Column();
		Column RCV_WAREH_REQD_DESC = new Column();
		Column PUA_AUTO_GEN = new Column();
		Column PUA_AUTO_GEN_DESC = new Column();
		Column PUA_AUTO_CHK = new Column();
		Column PUA_AUTO_CHK_DESC = new Column();
		Column VDR_REQD = new Column();
		Column VDR_REQD_DESC = new Column();
		Column DELIV_WAREH_REQD = new Column();
		Column DELIV_WAREH_REQD_DESC = new Column();
		Column SLA_AUTO_GEN = new Column();
		Column SLA_AUTO_GEN_DESC = new Column();
		Column SLA_AUTO_CHK = new Column();
		Column SLA_AUTO_CHK_DESC = new Column();
		Column RQD_CTRL = new Column();
		Column RQD_CTRL_DESC = new Column();
		Column RQD_CTRL_ALT = new Column();
		Column RQD_CTRL_ALT_DESC = new Column();
		Column BXI_ENABLED = new Column();
		Column BXI_ENABLED_DESC = new Column();
		Column BXI_ENABLED_ALT = new Column();
		Column BXI_ENABLED_ALT_DESC = new Column();
		Column PSC_TYPE = new Column();
		Column PSC_TYPE_TYPE_DESC = new Column();
		Column PROD_CAT_ID = new Column();
		Column PROD_CAT_PROD_CAT_NAME = new Column();
		// The activeCaption header colour is given to PSX_TYPE, DESCRIPTION and each visible
		// description column whose code validateData requires; PROD_CAT_ID, which is not checked,
		// keeps the default colour.
		PSX_TYPE.setHeaderForeground(SystemColor.activeCaption);
		PSX_TYPE.setModel("PSX_TYPE.PSX_TYPE");
		DESCRIPTION.setHeaderForeground(SystemColor.activeCaption);
		DESCRIPTION.setModel("PSX_TYPE.DESCRIPTION");
		// The pattern repeats for each flag: the hidden column holds the stored code, and the
		// paired _DESC column displays the DESCRIPTION of the lookup row whose CODE matches it.
		// Choosing a description writes that row's CODE into the hidden column.
		VDE_REQD.setVisible(0);
		VDE_REQD.setModel("PSX_TYPE.VDE_REQD");
		VDE_REQD_DESC.setPickList(new PickListDescriptor(sysCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"VDE_REQD"}, "DESCRIPTION", true));
		VDE_REQD_DESC.setHeaderForeground(SystemColor.activeCaption);
		VDE_REQD_DESC.setModel("SYS_CODE_DESC.VDE_REQD_DESC");
		RCV_WAREH_REQD.setVisible(0);
		RCV_WAREH_REQD.setModel("PSX_TYPE.RCV_WAREH_REQD");
		RCV_WAREH_REQD_DESC.setPickList(new PickListDescriptor(sysCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"RCV_WAREH_REQD"}, "DESCRIPTION", true));
		RCV_WAREH_REQD_DESC.setHeaderForeground(SystemColor.activeCaption);
		RCV_WAREH_REQD_DESC.setModel("SYS_CODE_DESC.RCV_WAREH_REQD_DESC");
		PUA_AUTO_GEN.setVisible(0);
		PUA_AUTO_GEN.setModel("PSX_TYPE.PUA_AUTO_GEN");
		PUA_AUTO_GEN_DESC.setHeaderForeground(SystemColor.activeCaption);
		PUA_AUTO_GEN_DESC.setPickList(new PickListDescriptor(sysCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PUA_AUTO_GEN"}, "DESCRIPTION", true));
		PUA_AUTO_GEN_DESC.setModel("SYS_CODE_DESC.PUA_AUTO_GEN_DESC");
		PUA_AUTO_CHK.setVisible(0);
		PUA_AUTO_CHK.setModel("PSX_TYPE.PUA_AUTO_CHK");
		PUA_AUTO_CHK_DESC.setHeaderForeground(SystemColor.activeCaption);
		PUA_AUTO_CHK_DESC.setPickList(new PickListDescriptor(sysCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PUA_AUTO_CHK"}, "DESCRIPTION", true));
		PUA_AUTO_CHK_DESC.setModel("SYS_CODE_DESC.PUA_AUTO_CHK_DESC");
		VDR_REQD.setVisible(0);
		VDR_REQD.setModel("PSX_TYPE.VDR_REQD");
		VDR_REQD_DESC.setPickList(new PickListDescriptor(sysCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"VDR_REQD"}, "DESCRIPTION", true));
		VDR_REQD_DESC.setHeaderForeground(SystemColor.activeCaption);
		VDR_REQD_DESC.setModel("SYS_CODE_DESC.VDR_REQD_DESC");
		DELIV_WAREH_REQD.setVisible(0);
		DELIV_WAREH_REQD.setModel("PSX_TYPE.DELIV_WAREH_REQD");
		DELIV_WAREH_REQD_DESC.setPickList(new PickListDescriptor(sysCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DELIV_WAREH_REQD"}, "DESCRIPTION", true));
		DELIV_WAREH_REQD_DESC.setHeaderForeground(SystemColor.activeCaption);
		DELIV_WAREH_REQD_DESC.setModel("SYS_CODE_DESC.DELIV_WAREH_REQD_DESC");
		SLA_AUTO_GEN.setVisible(0);
		SLA_AUTO_GEN.setModel("PSX_TYPE.SLA_AUTO_GEN");
		SLA_AUTO_GEN_DESC.setHeaderForeground(SystemColor.activeCaption);
		SLA_AUTO_GEN_DESC.setPickList(new PickListDescriptor(sysCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SLA_AUTO_GEN"}, "DESCRIPTION", true));
		SLA_AUTO_GEN_DESC.setModel("SYS_CODE_DESC.SLA_AUTO_GEN_DESC");
		SLA_AUTO_CHK.setVisible(0);
		SLA_AUTO_CHK.setModel("PSX_TYPE.SLA_AUTO_CHK");
		SLA_AUTO_CHK_DESC.setHeaderForeground(SystemColor.activeCaption);
		SLA_AUTO_CHK_DESC.setPickList(new PickListDescriptor(sysCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SLA_AUTO_CHK"}, "DESCRIPTION", true));
		SLA_AUTO_CHK_DESC.setModel("SYS_CODE_DESC.SLA_AUTO_CHK_DESC");
		RQD_CTRL.setVisible(0);
		RQD_CTRL.setModel("PSX_TYPE.RQD_CTRL");
		// Unlike the other flags, RQD_CTRL takes its choices from rqdCtrlSet; RQD_CTRL_ALT below
		// still uses the BOOLEAN codes in sysCodeSet.
		RQD_CTRL_DESC.setPickList(new PickListDescriptor(rqdCtrlSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"RQD_CTRL"}, "DESCRIPTION", true));
		RQD_CTRL_DESC.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");
		RQD_CTRL_DESC.setHeaderForeground(SystemColor.activeCaption);
		RQD_CTRL_ALT.setVisible(0);
		RQD_CTRL_ALT.setModel("PSX_TYPE.RQD_CTRL_ALT");
		RQD_CTRL_ALT_DESC.setPickList(new PickListDescriptor(sysCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"RQD_CTRL_ALT"}, "DESCRIPTION", true));
		RQD_CTRL_ALT_DESC.setHeaderForeground(SystemColor.activeCaption);
		RQD_CTRL_ALT_DESC.setModel("SYS_CODE_DESC.RQD_CTRL_ALT_DESC");
		BXI_ENABLED.setVisible(0);
		BXI_ENABLED.setModel("PSX_TYPE.BXI_ENABLED");
		BXI_ENABLED_DESC.setPickList(new PickListDescriptor(sysCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));
		BXI_ENABLED_DESC.setHeaderForeground(SystemColor.activeCaption);
		BXI_ENABLED_DESC.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
		BXI_ENABLED_ALT.setVisible(0);
		BXI_ENABLED_ALT.setModel("PSX_TYPE.BXI_ENABLED_ALT");
		BXI_ENABLED_ALT_DESC.setPickList(new PickListDescriptor(sysCodeSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"BXI_ENABLED_ALT"}, "DESCRIPTION", true));
		BXI_ENABLED_ALT_DESC.setHeaderForeground(SystemColor.activeCaption);
		BXI_ENABLED_ALT_DESC.setModel("SYS_CODE_DESC.BXI_ENABLED_ALT_DESC");
		PSC_TYPE.setVisible(0);
		PSC_TYPE.setModel("PSX_TYPE.PSC_TYPE");
		// Here the lookup key in pscTypeSet is its PSC_TYPE column rather than CODE.
		PSC_TYPE_TYPE_DESC.setPickList(new PickListDescriptor(pscTypeSet, new String[] {"PSC_TYPE"}, new String[] {"DESCRIPTION"}, new String[] {"PSC_TYPE"}, "DESCRIPTION", true));
		PSC_TYPE_TYPE_DESC.setHeaderForeground(SystemColor.activeCaption);
		PSC_TYPE_TYPE_DESC.setModel("PSC_TYPE.PSC_TYPE_DESC");
		// Custom editing lets the category chooser supply the value, and the change listener fills
		// the category name when the ID changes.
		PROD_CAT_ID.setCustomEditable(true);
		PROD_CAT_ID.addColumnCustomEditListener(new DataSetProdCatIdColumnCustomEditListener());
		PROD_CAT_ID.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener());
		PROD_CAT_ID.setModel("PSX_TYPE.PROD_CAT_ID");
		// The name is read-only and is written only by DataSetProdCatIdColumnChangeListener.
		PROD_CAT_PROD_CAT_NAME.setEditable(false);
		PROD_CAT_PROD_CAT_NAME.setModel("PROD_CAT.PROD_CAT_NAME");
		// The order of this array is the column order of the dataset.
		dataSet.setColumns(new Column[] {PSX_TYPE, DESCRIPTION, VDE_REQD, VDE_REQD_DESC, RCV_WAREH_REQD, RCV_WAREH_REQD_DESC, PUA_AUTO_GEN, PUA_AUTO_GEN_DESC, PUA_AUTO_CHK, PUA_AUTO_CHK_DESC, VDR_REQD, VDR_REQD_DESC, DELIV_WAREH_REQD, DELIV_WAREH_REQD_DESC, SLA_AUTO_GEN, SLA_AUTO_GEN_DESC, SLA_AUTO_CHK, SLA_AUTO_CHK_DESC, RQD_CTRL, RQD_CTRL_DESC, RQD_CTRL_ALT, RQD_CTRL_ALT_DESC, BXI_ENABLED, BXI_ENABLED_DESC, BXI_ENABLED_ALT, BXI_ENABLED_ALT_DESC, PSC_TYPE, PSC_TYPE_TYPE_DESC, PROD_CAT_ID, PROD_CAT_PROD_CAT_NAME});
		// The list is sized in row-height units, 30 wide by 15 high; with a row height of 16 that
		// gives 480 by 240 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));
		this.setTitle(DataModel.getDefault().getCaption("PSX_TYPE"));
	}

	/**
	 * Sets up the entity and loads the lookup record sets for the pick lists
	 */
	protected Object prepareData() throws Exception {
		// PSX_TYPE is both the key and the only unique column, so rows are identified by their
		// type code alone.
		entityClass = PsxType.class;
		keyColumns = new String[] {"PSX_TYPE"};
		uniqueColumns = new String[] {"PSX_TYPE"};
		refreshWhenOpened = true;
		VariantHolder pscSet = new VariantHolder();
		TransientRecordSet[] detail = new TransientRecordSet[2];
		detail[1] = new TransientRecordSet();
		pscSet.value = detail;
		VariantHolder message = new VariantHolder();
		// The index order is fixed: 0 holds the BOOLEAN codes, 1 holds the RQD_CTRL codes and 2
		// holds the PscType list. prepared relies on this order to fill sysCodeSet, rqdCtrlSet and
		// pscTypeSet.
		RecordSet[] resultSet = new RecordSet[3];
		resultSet[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		resultSet[1] = SysCodeHelper.getRecordSet("RQD_CTRL");
		// The stub calls the server over the default consumer's session; list fills pscSet.value
		// with the rows.
		PscType pscType = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PscType.class);
		pscSet.value = new TransientRecordSet();
		// A false result means the listing failed, and the server's text in message.value becomes
		// the RemoteException message.
		if (!pscType.list(null, pscSet, message))
			throw new RemoteException((String) message.value);
		resultSet[2] = (RecordSet) pscSet.value;
		return resultSet;
	}

	/**
	 * Loads each fetched record set into the lookup dataset that its pick lists read, using the
	 * same indexes as prepareData.
	 */
	protected void prepared(Object result) {
		RecordSet[] resultSet = (RecordSet[]) result;
		DataSetHelper.loadFromRecordSet(sysCodeSet, resultSet[0]);
		DataSetHelper.loadFromRecordSet(rqdCtrlSet, resultSet[1]);
		DataSetHelper.loadFromRecordSet(pscTypeSet, resultSet[2]);
	}

	/**
	 * Each permission is checked on its own with Global.UNKNOWN_ID, so a user may, for example, be
	 * able to view and add but not delete. The shared message holder is not read afterwards.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder message = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "PSX_TYPE_VIEW", Global.UNKNOWN_ID, message);
		canInsert = SysUserPaHelper.validate(null, "PSX_TYPE_ADD", Global.UNKNOWN_ID, message);
		canModify = SysUserPaHelper.validate(null, "PSX_TYPE_MODIFY", Global.UNKNOWN_ID, message);
		canDelete = SysUserPaHelper.validate(null, "PSX_TYPE_DELETE", Global.UNKNOWN_ID, message);
	}

	/**
	 * The checks run in a fixed order, and only the first empty value throws, so a row missing
	 * both DESCRIPTION and BXI_ENABLED reports only DESCRIPTION. For the auto generation and check
	 * flags and for PSC_TYPE, the exception names the description column rather than the hidden
	 * code column. PROD_CAT_ID is not checked, so it may stay empty.
	 */
	protected void validateData(ReadWriteRow curRow, ReadRow oldRow) throws Exception  {
		if (curRow.getString("PSX_TYPE").length() == 0)
			throw new ColumnRequiredException(curRow.getColumn("PSX_TYPE"), listTable);
		if (curRow.getString("DESCRIPTION").length() == 0)
			throw new ColumnRequiredException(curRow.getColumn("DESCRIPTION"), listTable);
		if (curRow.getString("VDE_REQD").length() == 0)
			throw new ColumnRequiredException(curRow.getColumn("VDE_REQD"), listTable);
		if (curRow.getString("RCV_WAREH_REQD").length() == 0)
			throw new ColumnRequiredException(curRow.getColumn("RCV_WAREH_REQD"), listTable);
		if (curRow.getString("PUA_AUTO_GEN").length() == 0)
			throw new ColumnRequiredException(curRow.getColumn("PUA_AUTO_GEN_DESC"), listTable);
		if (curRow.getString("PUA_AUTO_CHK").length() == 0)
			throw new ColumnRequiredException(curRow.getColumn("PUA_AUTO_CHK_DESC"), listTable);
		if (curRow.getString("VDR_REQD").length() == 0)
			throw new ColumnRequiredException(curRow.getColumn("VDR_REQD"), listTable);
		if (curRow.getString("DELIV_WAREH_REQD").length() == 0)
			throw new ColumnRequiredException(curRow.getColumn("DELIV_WAREH_REQD"), listTable);
		if (curRow.getString("SLA_AUTO_GEN").length() == 0)
			throw new ColumnRequiredException(curRow.getColumn("SLA_AUTO_GEN_DESC"), listTable);
		if (curRow.getString("SLA_AUTO_CHK").length() == 0)
			throw new ColumnRequiredException(curRow.getColumn("SLA_AUTO_CHK_DESC"), listTable);
		if (curRow.getString("RQD_CTRL").length() == 0)
			throw new ColumnRequiredException(curRow.getColumn("RQD_CTRL"), listTable);
		if (curRow.getString("RQD_CTRL_ALT").length() == 0)
			throw new ColumnRequiredException(curRow.getColumn("RQD_CTRL_ALT"), listTable);
		if (curRow.getString("BXI_ENABLED").length() == 0)
			throw new ColumnRequiredException(curRow.getColumn("BXI_ENABLED"), listTable);
		if (curRow.getString("BXI_ENABLED_ALT").length() == 0)
			throw new ColumnRequiredException(curRow.getColumn("BXI_ENABLED_ALT"), listTable);
		if (curRow.getString("PSC_TYPE").length() == 0)
			throw new ColumnRequiredException(curRow.getColumn("PSC_TYPE_DESC"), listTable);
	}

	/**
	 * Opens ProductCategoryFrame with this frame as owner. When a selection comes back, the first
	 * record is cached in prodCatRecord and its PROD_CAT_ID is returned as a string Variant. When
	 * select returns null, customEdit returns null.
	 */
	private class DataSetProdCatIdColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet = null;
			recordSet = (new ProductCategoryFrame()).select(PsxTypeFrame.this, false, false);
			if (recordSet != null) {
				prodCatRecord = recordSet.getRecord(0);
				Variant newValue = new Variant(Variant.STRING);
				newValue.setString(recordSet.getRecord(0).getField("PROD_CAT_ID").getString());
				return newValue;
			}
			return null;
		}
	}

	private class DataSetProdCatIdColumnChangeListener extends ColumnChangeAdapter {
		/**
		 * For a non-empty ID, the cached record is reused only when its PROD_CAT_ID equals the new
		 * value; otherwise ProductCategoryHelper.get fetches it. For example, picking A1 in the
		 * chooser caches A1, so no fetch happens, but typing B2 afterwards finds the cache cleared
		 * and fetches B2.
		 */
		public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
			if (!value.getString().toString().equals("")) {
				if ((prodCatRecord == null) || (!prodCatRecord.getField("PROD_CAT_ID").getString().equals(value.getString()))) {
					prodCatRecord = ProductCategoryHelper.get(value.getString());
				}
			}
			// An empty ID clears the category name by assigning it null.
			if ((value.getString().toString().length() == 0)) {
				dataSet.setAssignedNull("PROD_CAT_NAME");
			} else {
				// The ID and name are both copied from the record, so the row carries the record's
				// own PROD_CAT_ID next to its name.
				dataSet.setString("PROD_CAT_ID", prodCatRecord.getField("PROD_CAT_ID").getString());
				dataSet.setString("PROD_CAT_NAME", prodCatRecord.getField("PROD_CAT_NAME").getString());
				// Clearing the cache means that a later typed ID is always fetched again rather
				// than matched against a stale selection.
				prodCatRecord = null;
			}
		}
	}
}
