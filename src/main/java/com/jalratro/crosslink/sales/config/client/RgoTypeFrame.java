/*
 * Edits the RGO_TYPE table in a single-data-set list frame, where each flag or code column is
 * stored hidden and shown through a description column that picks its value from a lookup data
 * set. The constructor builds the columns and four empty lookup data sets. prepareData then
 * fetches the BOOLEAN and DR_ROLE system codes and the SLC and SRC type lists, and prepared loads
 * them into those data sets by array position. checkPrivileges sets the view, add, modify and
 * delete flags. validateData rejects rows whose required codes are empty, and fills ACTIVE with
 * "T" when it is blank.
 */
package com.jalratro.crosslink.sales.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.sales.config.intf.RgoType;
import com.jalratro.crosslink.sales.config.intf.SlcType;
import com.jalratro.crosslink.sales.config.intf.SrcType;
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

public class RgoTypeFrame extends SingleDataSetFrame {
	/**
	 * Lookup rows shared by every yes/no pick list in the frame, which is all of them except
	 * DR_DIFF_JGD, SRC_TYPE and SLC_TYPE; empty until prepared loads the BOOLEAN system codes.
	 */
	private StorageDataSet booleanCodes;
	/**
	 * Lookup rows for the DR_DIFF_JGD pick list only, loaded from the DR_ROLE system codes.
	 */
	private StorageDataSet drRoleCodes;
	/**
	 * This field and slcTypes hold the type lists fetched over RMI; their pick lists match on the
	 * SRC_TYPE or SLC_TYPE column rather than on CODE.
	 */
	private StorageDataSet srcTypes;
	private StorageDataSet slcTypes;

	public RgoTypeFrame() {
		super();

		// Columns and the list pane's preferred size are set inside buildColumns, so it must run
		// before pack() for the frame to be sized around them.
		buildColumns();
		advancedFilterModeEnabled = false;
		pack();
	}

	/**
	 * The lookup data sets are created first because every pick list descriptor below keeps a
	 * reference to one of them; they stay empty here and receive rows later in prepared. Each
	 * field follows one pattern: a hidden column bound to RGO_TYPE.X that holds the stored code,
	 * then a visible X_DESC column whose pick list writes the chosen code into X and shows its
	 * DESCRIPTION.
	 */
	private void buildColumns() {
		booleanCodes = new StorageDataSet();
		drRoleCodes = new StorageDataSet();
		srcTypes = new StorageDataSet();
		slcTypes = new StorageDataSet();
		Column ONE = new Column();
		ONE.setHeaderForeground(SystemColor.activeCaption);
		ONE.setModel("RGO_TYPE.RGO_TYPE");
		Column TWO = new Column();
		TWO.setModel("RGO_TYPE.DESCRIPTION");
		Column col_tran_wareh_reqd = new Column();
		col_tran_wareh_reqd.setVisible(0);
		col_tran_wareh_reqd.setModel("RGO_TYPE.TRAN_WAREH_REQD");
		Column col_tran_wareh_reqd_desc = new Column();
		col_tran_wareh_reqd_desc.setHeaderForeground(SystemColor.activeCaption);
		// PickListDescriptor arguments in order: the lookup data set, its match column CODE, its
		// shown column DESCRIPTION, the destination column in this row, the lookup display column,
		// and true so that only values present in the lookup are accepted. Every pick list below
		// uses the same layout.
		col_tran_wareh_reqd_desc
				.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "TRAN_WAREH_REQD" }, "DESCRIPTION", true));
		col_tran_wareh_reqd_desc.setModel("SYS_CODE_DESC.TRAN_WAREH_REQD_DESC");
		Column col_deliv_wareh_reqd = new Column();
		col_deliv_wareh_reqd.setVisible(0);
		col_deliv_wareh_reqd.setModel("RGO_TYPE.DELIV_WAREH_REQD");
		Column col_deliv_wareh_reqd_desc = new Column();
		col_deliv_wareh_reqd_desc.setHeaderForeground(SystemColor.activeCaption);
		col_deliv_wareh_reqd_desc
				.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "DELIV_WAREH_REQD" }, "DESCRIPTION", true));
		col_deliv_wareh_reqd_desc.setModel("SYS_CODE_DESC.DELIV_WAREH_REQD_DESC");
		Column col_prc_auto_gen = new Column();
		col_prc_auto_gen.setVisible(0);
		col_prc_auto_gen.setModel("RGO_TYPE.PRC_AUTO_GEN");
		Column col_prc_auto_gen_desc = new Column();
		col_prc_auto_gen_desc.setHeaderForeground(SystemColor.activeCaption);
		col_prc_auto_gen_desc
				.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "PRC_AUTO_GEN" }, "DESCRIPTION", true));
		col_prc_auto_gen_desc.setModel("SYS_CODE_DESC.PRC_AUTO_GEN_DESC");
		Column col_prc_auto_chk = new Column();
		col_prc_auto_chk.setVisible(0);
		col_prc_auto_chk.setModel("RGO_TYPE.PRC_AUTO_CHK");
		Column col_prc_auto_chk_desc = new Column();
		col_prc_auto_chk_desc.setHeaderForeground(SystemColor.activeCaption);
		col_prc_auto_chk_desc
				.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "PRC_AUTO_CHK" }, "DESCRIPTION", true));
		col_prc_auto_chk_desc.setModel("SYS_CODE_DESC.PRC_AUTO_CHK_DESC");
		Column col_rcv_wareh_reqd = new Column();
		col_rcv_wareh_reqd.setVisible(0);
		col_rcv_wareh_reqd.setModel("RGO_TYPE.RCV_WAREH_REQD");
		Column col_rcv_wareh_reqd_desc = new Column();
		col_rcv_wareh_reqd_desc.setHeaderForeground(SystemColor.activeCaption);
		col_rcv_wareh_reqd_desc
				.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "RCV_WAREH_REQD" }, "DESCRIPTION", true));
		col_rcv_wareh_reqd_desc.setModel("SYS_CODE_DESC.RCV_WAREH_REQD_DESC");
		Column col_puc_auto_gen = new Column();
		col_puc_auto_gen.setVisible(0);
		col_puc_auto_gen.setModel("RGO_TYPE.PUC_AUTO_GEN");
		Column col_puc_auto_gen_desc = new Column();
		col_puc_auto_gen_desc.setHeaderForeground(SystemColor.activeCaption);
		col_puc_auto_gen_desc
				.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "PUC_AUTO_GEN" }, "DESCRIPTION", true));
		// Only this description column sets a calc type; every other column keeps the default.
		col_puc_auto_gen_desc.setCalcType(3);
		col_puc_auto_gen_desc.setModel("SYS_CODE_DESC.PUC_AUTO_GEN_DESC");
		Column col_puc_auto_chk = new Column();
		col_puc_auto_chk.setVisible(0);
		col_puc_auto_chk.setModel("RGO_TYPE.PUC_AUTO_CHK");
		Column col_puc_auto_chk_desc = new Column();
		col_puc_auto_chk_desc.setHeaderForeground(SystemColor.activeCaption);
		col_puc_auto_chk_desc
				.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "PUC_AUTO_CHK" }, "DESCRIPTION", true));
		col_puc_auto_chk_desc.setModel("SYS_CODE_DESC.PUC_AUTO_CHK_DESC");
		Column col_dr_diff_jgd = new Column();
		col_dr_diff_jgd.setVisible(0);
		col_dr_diff_jgd.setModel("RGO_TYPE.DR_DIFF_JGD");
		Column col_dr_diff_jgd_desc = new Column();
		col_dr_diff_jgd_desc.setHeaderForeground(SystemColor.activeCaption);
		// The only pick list drawing on drRoleCodes, so DR_DIFF_JGD takes a DR_ROLE code while its
		// _ALT companion below takes a BOOLEAN code.
		col_dr_diff_jgd_desc
				.setPickList(new PickListDescriptor(drRoleCodes, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "DR_DIFF_JGD" }, "DESCRIPTION", true));
		col_dr_diff_jgd_desc.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");
		Column col_dr_diff_jgd_alt = new Column();
		col_dr_diff_jgd_alt.setVisible(0);
		col_dr_diff_jgd_alt.setModel("RGO_TYPE.DR_DIFF_JGD_ALT");
		Column col_dr_diff_jgd_alt_desc = new Column();
		col_dr_diff_jgd_alt_desc.setHeaderForeground(SystemColor.activeCaption);
		col_dr_diff_jgd_alt_desc
				.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "DR_DIFF_JGD_ALT" }, "DESCRIPTION", true));
		col_dr_diff_jgd_alt_desc.setModel("SYS_CODE_DESC.DR_DIFF_JGD_ALT_DESC");
		Column col_fixed_unit_price = new Column();
		col_fixed_unit_price.setVisible(0);
		col_fixed_unit_price.setModel("RGO_TYPE.FIXED_UNIT_PRICE");
		Column col_fixed_unit_price_desc = new Column();
		col_fixed_unit_price_desc.setHeaderForeground(SystemColor.activeCaption);
		col_fixed_unit_price_desc
				.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "FIXED_UNIT_PRICE" }, "DESCRIPTION", true));
		col_fixed_unit_price_desc.setModel("SYS_CODE_DESC.FIXED_UNIT_PRICE_DESC");
		Column col_bxi_enabled = new Column();
		col_bxi_enabled.setVisible(0);
		col_bxi_enabled.setModel("RGO_TYPE.BXI_ENABLED");
		Column col_bxi_enabled_desc = new Column();
		col_bxi_enabled_desc.setHeaderForeground(SystemColor.activeCaption);
		col_bxi_enabled_desc
				.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "BXI_ENABLED" }, "DESCRIPTION", true));
		col_bxi_enabled_desc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
		Column col_bxi_enabled_alt = new Column();
		col_bxi_enabled_alt.setVisible(0);
		col_bxi_enabled_alt.setModel("RGO_TYPE.BXI_ENABLED_ALT");
		Column col_bxi_enabled_alt_desc = new Column();
		col_bxi_enabled_alt_desc.setHeaderForeground(SystemColor.activeCaption);
		col_bxi_enabled_alt_desc
				.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "BXI_ENABLED_ALT" }, "DESCRIPTION", true));
		col_bxi_enabled_alt_desc.setModel("SYS_CODE_DESC.BXI_ENABLED_ALT_DESC");
		// ACTIVE uses the same hidden-code and description pair, but validateData fills it with
		// "T" instead of rejecting a blank value.
		Column ACTIVE = new Column();
		ACTIVE.setModel("RGO_TYPE.ACTIVE");
		ACTIVE.setVisible(0);
		Column ACTIVE_1 = new Column();
		ACTIVE_1.setHeaderForeground(SystemColor.activeCaption);
		ACTIVE_1.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "ACTIVE" }, "DESCRIPTION", true));
		ACTIVE_1.setModel("SYS_CODE_DESC.ACTIVE_DESC");
		Column SRC_TYPE = new Column();
		SRC_TYPE.setVisible(0);
		SRC_TYPE.setModel("RGO_TYPE.SRC_TYPE");
		Column SRC_TYPE_DESC = new Column();
		// Matches on the SRC_TYPE column of the fetched type list, not on CODE, and copies it into
		// this row's hidden SRC_TYPE column.
		SRC_TYPE_DESC.setPickList(new PickListDescriptor(srcTypes, new String[] { "SRC_TYPE" },
				new String[] { "DESCRIPTION" }, new String[] { "SRC_TYPE" }, "DESCRIPTION", true));
		SRC_TYPE_DESC.setModel("SRC_TYPE.SRC_TYPE_DESC");
		Column SLC_TYPE = new Column();
		SLC_TYPE.setVisible(0);
		SLC_TYPE.setModel("RGO_TYPE.SLC_TYPE");
		Column SLC_TYPE_DESC = new Column();
		SLC_TYPE_DESC.setPickList(new PickListDescriptor(slcTypes, new String[] { "SLC_TYPE" },
				new String[] { "DESCRIPTION" }, new String[] { "SLC_TYPE" }, "DESCRIPTION", true));
		SLC_TYPE_DESC.setModel("SLC_TYPE.SLC_TYPE_DESC");
		// Registers all 32 columns with the frame's data set, including the hidden code columns
		// that the pick lists write into by name. The list pane is then sized in row heights, 30
		// wide by 15 high; with a 16-pixel row that gives 480 by 240 pixels.
		dataSet.setColumns(new Column[] { ONE, TWO, col_tran_wareh_reqd, col_tran_wareh_reqd_desc, col_deliv_wareh_reqd,
				col_deliv_wareh_reqd_desc, col_prc_auto_gen, col_prc_auto_gen_desc, col_prc_auto_chk,
				col_prc_auto_chk_desc, col_rcv_wareh_reqd, col_rcv_wareh_reqd_desc, col_puc_auto_chk, col_puc_auto_gen,
				col_puc_auto_gen_desc, col_puc_auto_chk_desc, col_dr_diff_jgd, col_dr_diff_jgd_desc,
				col_dr_diff_jgd_alt, col_dr_diff_jgd_alt_desc, col_fixed_unit_price, col_fixed_unit_price_desc,
				col_bxi_enabled, col_bxi_enabled_desc, col_bxi_enabled_alt, col_bxi_enabled_alt_desc, ACTIVE,
				ACTIVE_1, SRC_TYPE, SRC_TYPE_DESC, SLC_TYPE, SLC_TYPE_DESC });
		// set the preferred size
		listTablePane.setPreferredSize(
				new Dimension(listTable.getRowHeight() * 30,
						listTable.getRowHeight() * 15));
		// set title
		setTitle(DataModel.getDefault().getCaption("RGO_TYPE"));
	}

	/**
	 * Fetches everything the pick lists need and returns it as a RecordSet array whose order
	 * prepared depends on: index 0 holds the BOOLEAN codes, 1 the DR_ROLE codes, 2 the SLC types
	 * and 3 the SRC types. RGO_TYPE is named as both the key and the unique column.
	 */
	protected Object prepareData() throws Exception {
		entityClass = RgoType.class;
		keyColumns = new String[] { "RGO_TYPE" };
		uniqueColumns = new String[] { "RGO_TYPE" }; //$NON-NLS-1$
		refreshWhenOpened = true;
		RecordSet data[] = new RecordSet[4];
		data[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		data[1] = SysCodeHelper.getRecordSet("DR_ROLE");
		VariantHolder listRet = new VariantHolder();
		// The list result is read back from listRet.value, so the holder is primed with an empty
		// TransientRecordSet before the call.
		listRet.value = new TransientRecordSet();
		VariantHolder err = new VariantHolder();
		boolean success = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SlcType.class)
				.list(null, listRet, err);
		// A false return aborts preparation with a RemoteException carrying the message left in
		// err, and the record sets already fetched are discarded.
		if (!success)
			throw new RemoteException((String) err.value);
		data[2] = (RecordSet) listRet.value;
		// Re-primes the same holder so that the SRC list does not land in the record set already
		// stored in data[2].
		listRet.value = new TransientRecordSet();
		success = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(SrcType.class)
				.list(null, listRet, err);
		if (!success)
			throw new RemoteException((String) err.value);
		data[3] = (RecordSet) listRet.value;
		return data;
	}

	/**
	 * Receives prepareData's array; both the Object[] and the RecordSet[] casts succeed because
	 * that array was created as a RecordSet[].
	 */
	protected void prepared(Object data) {
		Object oneData[] = (Object[]) data;
		RecordSet booleanRs = (RecordSet) oneData[0];
		RecordSet drRoleRs = (RecordSet) oneData[1];
		// The pick lists built in buildColumns gain their rows only here, each set going into the
		// lookup data set that matches its array index.
		DataSetHelper.loadFromRecordSet(booleanCodes, booleanRs);
		DataSetHelper.loadFromRecordSet(drRoleCodes, drRoleRs);
		DataSetHelper.loadFromRecordSet(slcTypes, ((RecordSet[]) data)[2]);
		DataSetHelper.loadFromRecordSet(srcTypes, ((RecordSet[]) data)[3]);
	}

	/**
	 * Each flag comes from one privilege code checked with null and Global.UNKNOWN_ID as the other
	 * arguments; sysRetInfo is passed to every call but never read here.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder sysRetInfo = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "RGO_TYPE_VIEW", Global.UNKNOWN_ID, sysRetInfo);
		canInsert = SysUserPaHelper.validate(null, "RGO_TYPE_ADD", Global.UNKNOWN_ID, sysRetInfo);
		canModify = SysUserPaHelper.validate(null, "RGO_TYPE_MODIFY", Global.UNKNOWN_ID, sysRetInfo);
		canDelete = SysUserPaHelper.validate(null, "RGO_TYPE_DELETE", Global.UNKNOWN_ID, sysRetInfo);
	}

	/**
	 * Receives the edited row along with its prior values, though oldRow is unused. Each required
	 * code is read as a string, and the first empty one throws ColumnRequiredException against
	 * listTable, so the fields after it are not checked.
	 */
	protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
		String RGO_TYPE = row.getString("RGO_TYPE");
		if (RGO_TYPE.length() == 0) {
			throw new ColumnRequiredException(row.getColumn("RGO_TYPE"), listTable);
		}
		String DESCRIPTION = row.getString("DESCRIPTION");
		if (DESCRIPTION.length() == 0) {
			throw new ColumnRequiredException(row.getColumn("DESCRIPTION"), listTable);
		}
		String TRAN_WAREH_REQD = row.getString("TRAN_WAREH_REQD");
		if (TRAN_WAREH_REQD.length() == 0) {
			throw new ColumnRequiredException(row.getColumn("TRAN_WAREH_REQD"), listTable);
		}
		String DELIV_WAREH_REQD = row.getString("DELIV_WAREH_REQD");
		if (DELIV_WAREH_REQD.length() == 0) {
			// From here on the exception names the visible _DESC column, where the user picks the
			// value; RGO_TYPE, DESCRIPTION, TRAN_WAREH_REQD and BXI_ENABLED name the stored column
			// itself.
			throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_REQD_DESC"), listTable);
		}
		String RCV_WAREH_REQD = row.getString("RCV_WAREH_REQD");
		if (RCV_WAREH_REQD.length() == 0) {
			throw new ColumnRequiredException(row.getColumn("RCV_WAREH_REQD_DESC"), listTable);
		}
		String PRC_AUTO_GEN = row.getString("PRC_AUTO_GEN");
		if (PRC_AUTO_GEN.length() == 0) {
			throw new ColumnRequiredException(row.getColumn("PRC_AUTO_GEN_DESC"), listTable);
		}
		String PRC_AUTO_CHK = row.getString("PRC_AUTO_CHK");
		if (PRC_AUTO_CHK.length() == 0) {
			throw new ColumnRequiredException(row.getColumn("PRC_AUTO_CHK_DESC"), listTable);
		}
		String PUC_AUTO_GEN = row.getString("PUC_AUTO_GEN");
		if (PUC_AUTO_GEN.length() == 0) {
			throw new ColumnRequiredException(row.getColumn("PUC_AUTO_GEN_DESC"), listTable);
		}
		String PUC_AUTO_CHK = row.getString("PUC_AUTO_CHK");
		if (PUC_AUTO_CHK.length() == 0) {
			throw new ColumnRequiredException(row.getColumn("PUC_AUTO_CHK_DESC"), listTable);
		}
		String DR_DIFF_JGD = row.getString("DR_DIFF_JGD");
		if (DR_DIFF_JGD.length() == 0) {
			throw new ColumnRequiredException(row.getColumn("DR_DIFF_JGD_DESC"), listTable);
		}
		String DR_DIFF_JGD_ALT = row.getString("DR_DIFF_JGD_ALT");
		if (DR_DIFF_JGD_ALT.length() == 0) {
			throw new ColumnRequiredException(row.getColumn("DR_DIFF_JGD_ALT_DESC"), listTable);
		}
		String BXI_ENABLED = row.getString("BXI_ENABLED");
		if (BXI_ENABLED.length() == 0) {
			throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"), listTable);
		}
		String BXI_ENABLED_ALT = row.getString("BXI_ENABLED_ALT");
		if (BXI_ENABLED_ALT.length() == 0) {
			throw new ColumnRequiredException(row.getColumn("BXI_ENABLED_ALT_DESC"), listTable);
		}
		String ACTIVE = row.getString("ACTIVE");
		if (ACTIVE.length() == 0) {
			// A blank ACTIVE is not an error: it is set to "T" in the row being validated, so the
			// row goes on with that value.
			row.setString("ACTIVE", "T");
		}
	}
}
