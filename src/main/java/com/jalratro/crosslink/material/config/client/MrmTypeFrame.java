/*
 * Sets up a single-table editing frame for MRM_TYPE records. Each yes/no flag is stored in a
 * hidden code column and edited through a visible description column backed by a pick list. The
 * constructor builds the columns around an empty boolean lookup set, prepareData sets the entity,
 * key and unique columns and fetches the BOOLEAN system codes, and prepared loads those codes into
 * the lookup set that the pick lists already point at. checkPrivileges maps four MRM_TYPE
 * permissions onto the view, insert, modify and delete flags, and validateData rejects a row whose
 * type, description or any flag code is empty.
 */
package com.jalratro.crosslink.material.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.material.config.intf.MrmType;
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

public class MrmTypeFrame extends SingleDataSetFrame {

	/**
	 * Lookup data shared by every flag pick list in this frame; it is created empty in initColumns
	 * and filled only in prepared, so the pick lists offer no choices until then.
	 */
	private StorageDataSet booleanSet;
	
	public MrmTypeFrame() {
		// The columns are built before pack sizes the frame, because initColumns also sets the
		// preferred size of the table pane that pack takes into account.
		this.initColumns();
		
		this.advancedFilterModeEnabled = false;
		
		this.pack();
	}
	
	private void initColumns(){
		// Created here before any pick list refers to it, because each PickListDescriptor below is
		// given this instance as its lookup source.
		this.booleanSet = new StorageDataSet();
		
		// Key column: prepareData names MRM_TYPE as both key and unique column, and validateData
		// checks it first.
		Column mrm_type = new Column();
        mrm_type.setModel("MRM_TYPE.MRM_TYPE");
        mrm_type.setHeaderForeground(SystemColor.activeCaption);
        
        Column description = new Column();
        description.setModel("MRM_TYPE.DESCRIPTION");
        
        Column deliv_unit_reqd = new Column();
        deliv_unit_reqd.setModel("MRM_TYPE.DELIV_UNIT_REQD");
        // The raw flag code stays hidden; users see and edit deliv_unit_reqd_desc instead, and its
        // pick list writes the chosen code back here.
        deliv_unit_reqd.setVisible(0);
        
        Column deliv_unit_reqd_desc = new Column();
        deliv_unit_reqd_desc.setHeaderForeground(SystemColor.activeCaption);
        deliv_unit_reqd_desc.setModel("SYS_CODE_DESC.DELIV_UNIT_REQD_DESC");
        // Picking a row of booleanSet copies that row's CODE into the hidden DELIV_UNIT_REQD
        // column and shows its DESCRIPTION in this column; the final true makes the descriptor
        // enforce that only values from the pick list are accepted.
        deliv_unit_reqd_desc.setPickList(new PickListDescriptor(
                this.booleanSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { 
                        "DELIV_UNIT_REQD" },
                "DESCRIPTION", true));
        
        Column deliv_wareh_reqd = new Column();
        deliv_wareh_reqd.setModel("MRM_TYPE.DELIV_WAREH_REQD");
        deliv_wareh_reqd.setVisible(0);
        
        Column deliv_wareh_reqd_desc = new Column();
        deliv_wareh_reqd_desc.setHeaderForeground(SystemColor.activeCaption);
        deliv_wareh_reqd_desc.setModel("SYS_CODE_DESC.DELIV_WAREH_REQD_DESC");
        deliv_wareh_reqd_desc.setPickList(new PickListDescriptor(
                this.booleanSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { 
                        "DELIV_WAREH_REQD" },
                "DESCRIPTION", true));
        
        // The remaining flags repeat the same pair of a hidden code column and a described
        // pick-list column, with each descriptor naming its own destination column.
        Column mgb_auto_gen = new Column();
        mgb_auto_gen.setModel("MRM_TYPE.MGB_AUTO_GEN");
        mgb_auto_gen.setVisible(0);
        
        Column mgb_auto_gen_desc = new Column();
        mgb_auto_gen_desc.setModel("SYS_CODE_DESC.MGB_AUTO_GEN_DESC");
        mgb_auto_gen_desc.setPickList(new PickListDescriptor(
                this.booleanSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { 
                        "MGB_AUTO_GEN" },
                "DESCRIPTION", true));
        mgb_auto_gen_desc.setHeaderForeground(SystemColor.activeCaption);
        
        Column mgb_auto_chk = new Column();
        mgb_auto_chk.setModel("MRM_TYPE.MGB_AUTO_CHK");
        mgb_auto_chk.setVisible(0);
        
        Column mgb_auto_chk_desc = new Column();
        mgb_auto_chk_desc.setModel("SYS_CODE_DESC.MGB_AUTO_CHK_DESC");
        mgb_auto_chk_desc.setPickList(new PickListDescriptor(
                this.booleanSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { 
                        "MGB_AUTO_CHK" },
                "DESCRIPTION", true));
        mgb_auto_chk_desc.setHeaderForeground(SystemColor.activeCaption);
        
        Column rcv_wareh_reqd = new Column();
        rcv_wareh_reqd.setModel("MRM_TYPE.RCV_WAREH_REQD");
        rcv_wareh_reqd.setVisible(0);
        
        Column rcv_wareh_reqd_desc = new Column();
        rcv_wareh_reqd_desc.setModel("SYS_CODE_DESC.RCV_WAREH_REQD_DESC");
        rcv_wareh_reqd_desc.setPickList(new PickListDescriptor(
                this.booleanSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { 
                        "RCV_WAREH_REQD" },
                "DESCRIPTION", true));
        rcv_wareh_reqd_desc.setHeaderForeground(SystemColor.activeCaption);
        
        Column mrn_auto_gen = new Column();
        mrn_auto_gen.setModel("MRM_TYPE.MRN_AUTO_GEN");
        mrn_auto_gen.setVisible(0);
        
        Column mrn_auto_gen_desc = new Column();
        mrn_auto_gen_desc.setModel("SYS_CODE_DESC.MRN_AUTO_GEN_DESC");
        mrn_auto_gen_desc.setPickList(new PickListDescriptor(
                this.booleanSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { 
                        "MRN_AUTO_GEN" },
                "DESCRIPTION", true));
        mrn_auto_gen_desc.setHeaderForeground(SystemColor.activeCaption);
        
        Column mrn_auto_chk = new Column();
        mrn_auto_chk.setModel("MRM_TYPE.MRN_AUTO_CHK");
        mrn_auto_chk.setVisible(0);
        // Unlike the other code columns, this one also gets a precision of 1 and a header colour,
        // although it stays hidden.
        mrn_auto_chk.setPrecision(1);
        mrn_auto_chk.setHeaderForeground(SystemColor.activeCaption);
        
        Column mrn_auto_chk_desc = new Column();
        mrn_auto_chk_desc.setModel("SYS_CODE_DESC.MRN_AUTO_CHK_DESC");
        mrn_auto_chk_desc.setPickList(new PickListDescriptor(
                this.booleanSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { 
                        "MRN_AUTO_CHK" },
                "DESCRIPTION", true));
        mrn_auto_chk_desc.setHeaderForeground(SystemColor.activeCaption);
        
        Column epClsReqd = new Column();
        epClsReqd.setModel("MTU_TYPE.EP_CLS_REQD");
        epClsReqd.setVisible(0);
        
        Column epClsReqd_desc = new Column();
        epClsReqd_desc.setModel("SYS_CODE_DESC.EP_CLS_REQD_DESC");
        epClsReqd_desc.setHeaderForeground(SystemColor.activeCaption);
        epClsReqd_desc.setPickList(new PickListDescriptor(
                this.booleanSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { 
                        "EP_CLS_REQD" },
                "DESCRIPTION", true));

        // The array order becomes the column order of the data set: each hidden code column sits
        // directly before the description column that fills it.
        this.dataSet.setColumns(new com.borland.dx.dataset.Column[] {
        		mrm_type, description,
        		deliv_unit_reqd, deliv_unit_reqd_desc,
        		deliv_wareh_reqd, deliv_wareh_reqd_desc,
        		mgb_auto_gen, mgb_auto_gen_desc,
        		mgb_auto_chk, mgb_auto_chk_desc,
        		rcv_wareh_reqd, rcv_wareh_reqd_desc,
        		mrn_auto_gen, mrn_auto_gen_desc,
        		mrn_auto_chk, mrn_auto_chk_desc,
        		epClsReqd, epClsReqd_desc
        		});
        
        // Size follows the row height: with rows 16 pixels high, the pane asks for 480 by 240
        // pixels, about 30 rows wide and 15 rows tall.
        this.listTablePane.setPreferredSize(new Dimension(
                this.listTable.getRowHeight() * 30,
                this.listTable.getRowHeight() * 15));
        
        // The title is read from the data model caption for MRM_TYPE instead of a fixed string.
        this.setTitle(DataModel.getDefault().getCaption("MRM_TYPE"));
	}
	
	@Override
	protected Object prepareData() throws Exception {

		// Entity, key and unique settings are assigned on every call, and MRM_TYPE is both the key
		// and the only unique column.
		this.entityClass = MrmType.class;
        this.keyColumns = new String[] { "MRM_TYPE" };
        this.uniqueColumns = new String[] { "MRM_TYPE" };
        this.refreshWhenOpened = true;
        
        // One slot per lookup set; prepared expects index 0 to hold the BOOLEAN codes.
        RecordSet[] sets = new RecordSet[1];
        
        sets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
		
		return  sets;
	}

	@Override
	protected void prepared(Object data) {

		RecordSet[] sets = (RecordSet[]) data;
        // Filling booleanSet here makes the descriptions available to all eight flag pick lists at
        // once, since they all share this one set.
        DataSetHelper.loadFromRecordSet(this.booleanSet, sets[0]);
	}

	@Override
	protected void checkPrivileges() throws Exception {
		// A single message holder is passed to all four checks and is not read afterwards.
		VariantHolder pMessage = new VariantHolder();

        // Each permission is checked with a null first argument and Global.UNKNOWN_ID, and the
        // boolean result becomes the matching access flag of the frame.
        this.canView = SysUserPaHelper.validate(null, "MRM_TYPE_VIEW", Global.UNKNOWN_ID, pMessage);
        this.canInsert = SysUserPaHelper.validate(null, "MRM_TYPE_ADD", Global.UNKNOWN_ID, pMessage);
        this.canModify = SysUserPaHelper.validate(null, "MRM_TYPE_MODIFY", Global.UNKNOWN_ID, pMessage);
        this.canDelete = SysUserPaHelper.validate(null, "MRM_TYPE_DELETE", Global.UNKNOWN_ID, pMessage);
	}

	@Override
	protected void validateData(ReadWriteRow editingRow, ReadRow oldRow)
			throws Exception {
		// The checks run in a fixed order and stop at the first empty value, so only one missing
		// field is reported per save attempt.
		if (editingRow.getString("MRM_TYPE").length() == 0)
            throw new ColumnRequiredException(editingRow.getColumn("MRM_TYPE"), this.listTable);
		
		if (editingRow.getString("DESCRIPTION").length() == 0)
            throw new ColumnRequiredException(editingRow.getColumn("DESCRIPTION"), this.listTable);
		
		// For flags, the empty test is on the hidden code, but the exception names the visible
		// description column, which is the one the user can see and correct.
		if (editingRow.getString("DELIV_UNIT_REQD").length() == 0)
            throw new ColumnRequiredException(editingRow.getColumn("DELIV_UNIT_REQD_DESC"), this.listTable);
		
		if(editingRow.getString("DELIV_WAREH_REQD").length() == 0)
			throw new ColumnRequiredException(editingRow.getColumn("DELIV_WAREH_REQD_DESC"), this.listTable);
		
		if (editingRow.getString("MGB_AUTO_GEN").length() == 0)
            throw new ColumnRequiredException(editingRow.getColumn("MGB_AUTO_GEN_DESC"), this.listTable);
		
		if (editingRow.getString("MGB_AUTO_CHK").length() == 0)
            throw new ColumnRequiredException(editingRow.getColumn("MGB_AUTO_CHK_DESC"), this.listTable);
		
		if (editingRow.getString("RCV_WAREH_REQD").length() == 0)
            throw new ColumnRequiredException(editingRow.getColumn("RCV_WAREH_REQD_DESC"), this.listTable);
		
		if (editingRow.getString("MRN_AUTO_GEN").length() == 0)
            throw new ColumnRequiredException(editingRow.getColumn("MRN_AUTO_GEN_DESC"), this.listTable);
		
		if (editingRow.getString("MRN_AUTO_CHK").length() == 0)
            throw new ColumnRequiredException(editingRow.getColumn("MRN_AUTO_CHK_DESC"), this.listTable);
		// The last check follows the same code-versus-description pattern for EP_CLS_REQD.
		if (editingRow.getString("EP_CLS_REQD").length() == 0)
            throw new ColumnRequiredException(editingRow.getColumn("EP_CLS_REQD_DESC"), this.listTable);
	}

}
