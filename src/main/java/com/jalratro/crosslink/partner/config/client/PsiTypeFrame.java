/*
 * Maintains PSI type records in a single editable grid, with every coded flag shown through a
 * readable description. The constructor builds the columns. Each stored code column is hidden and
 * paired with a visible description column. That column's pick list reads booleanSet, rqdCtrlSet
 * or pscTypeSet and writes the chosen code back into the hidden column. prepareData fetches those
 * lookup lists, and prepared loads them into the three local data sets in the same order. The
 * product category column is filled through a selector dialog, and prodCatRecord carries the
 * picked record from the custom edit listener to the change listener.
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
import com.jalratro.crosslink.partner.config.intf.PsiType;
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

public class PsiTypeFrame extends SingleDataSetFrame
{
    /**
     * Pick-list source for PSC_TYPE_DESC, filled in prepared from the remote PSC type listing; its
     * PSC_TYPE value is copied into the row's PSC_TYPE column.
     */
    private StorageDataSet pscTypeSet;
    /**
     * Holds the RQD_CTRL system codes; only the RQD_CTRL_DESC pick list reads it.
     */
    private StorageDataSet rqdCtrlSet;
    /**
     * Holds the BOOLEAN system codes, shared by every yes/no description column except
     * RQD_CTRL_DESC and PSC_TYPE_DESC.
     */
    private StorageDataSet booleanSet;
    
    /**
     * Hand-off from the selector to the change listener: set when a category is picked in the
     * dialog and reset to null after the next validate that uses it.
     */
    private Record prodCatRecord = null;
    
    /**
     * Exceptions from column setup are printed and not rethrown, so the frame is still packed and
     * shown with whatever columns were set before the failure.
     */
    public PsiTypeFrame() 
    {
        try 
        {
            initColumns();
        }
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        advancedFilterModeEnabled = false;
        pack();
    }

    private void initColumns() throws Exception
    {
    	// The three lookup sets must exist before the pick lists below take references to them;
    	// they stay empty until prepared loads them.
    	booleanSet = new StorageDataSet();
    	rqdCtrlSet = new StorageDataSet();
    	pscTypeSet = new StorageDataSet();
    	
        Column PSIType = new Column();
        PSIType.setHeaderForeground(SystemColor.activeCaption);
        PSIType.setModel("PSI_TYPE.PSI_TYPE");
        Column desc = new Column();
        desc.setModel("PSI_TYPE.DESCRIPTION");
        // Each flag follows this pattern: a hidden column holding the stored code, followed by a
        // visible description column whose pick list matches booleanSet on CODE, shows DESCRIPTION
        // and copies CODE into the hidden column.
        Column rcvWarehReqd = new Column();
        rcvWarehReqd.setModel("PSI_TYPE.RCV_WAREH_REQD");
        rcvWarehReqd.setVisible(0);
        Column rcvWarehReqdDesc = new Column();
        rcvWarehReqdDesc.setHeaderForeground(SystemColor.activeCaption);
        rcvWarehReqdDesc.setModel("SYS_CODE_DESC.RCV_WAREH_REQD_DESC");
        rcvWarehReqdDesc.setPickList(new PickListDescriptor(booleanSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, 
				new String[] {"RCV_WAREH_REQD"}, "DESCRIPTION", true));
        Column puiAutoGen = new Column();
        puiAutoGen.setVisible(0);
        puiAutoGen.setModel("PSI_TYPE.PUI_AUTO_GEN");
        Column puiAutoGenDesc = new Column();
        puiAutoGenDesc.setHeaderForeground(SystemColor.activeCaption);
        puiAutoGenDesc.setPickList(new PickListDescriptor(booleanSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, 
				new String[] {"PUI_AUTO_GEN"}, "DESCRIPTION", true));
        puiAutoGenDesc.setModel("SYS_CODE_DESC.PUI_AUTO_GEN_DESC");
        Column puiAutoChk = new Column();
        puiAutoChk.setVisible(0);
        puiAutoChk.setModel("PSI_TYPE.PUI_AUTO_CHK");
        Column puiAutoChkDesc = new Column();
        puiAutoChkDesc.setHeaderForeground(SystemColor.activeCaption);
        puiAutoChkDesc.setPickList(new PickListDescriptor(booleanSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, 
				new String[] {"PUI_AUTO_CHK"}, "DESCRIPTION", true));
        puiAutoChkDesc.setModel("SYS_CODE_DESC.PUI_AUTO_CHK_DESC");
        Column delivWarehReqd = new Column();
        delivWarehReqd.setVisible(0);
        delivWarehReqd.setModel("PSI_TYPE.DELIV_WAREH_REQD");
        Column delivWarehReqdDesc = new Column();
        delivWarehReqdDesc.setHeaderForeground(SystemColor.activeCaption);
        delivWarehReqdDesc.setPickList(new PickListDescriptor(booleanSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, 
				new String[] {"DELIV_WAREH_REQD"}, "DESCRIPTION", true));
        delivWarehReqdDesc.setModel("SYS_CODE_DESC.DELIV_WAREH_REQD_DESC");
        Column sliAutoGen = new Column();
        sliAutoGen.setVisible(0);
        sliAutoGen.setModel("PSI_TYPE.SLI_AUTO_GEN");
        Column sliAutoGenDesc = new Column();
        sliAutoGenDesc.setHeaderForeground(SystemColor.activeCaption);
        sliAutoGenDesc.setPickList(new PickListDescriptor(booleanSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, 
				new String[] {"SLI_AUTO_GEN"}, "DESCRIPTION", true));
        sliAutoGenDesc.setModel("SYS_CODE_DESC.SLI_AUTO_GEN_DESC");
        Column sliAutoChk = new Column();
        sliAutoChk.setVisible(0);
        sliAutoChk.setModel("PSI_TYPE.SLI_AUTO_CHK");
        Column sliAutoChkDesc = new Column();
        sliAutoChkDesc.setHeaderForeground(SystemColor.activeCaption);
        sliAutoChkDesc.setPickList(new PickListDescriptor(booleanSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, 
				new String[] {"SLI_AUTO_CHK"}, "DESCRIPTION", true));
        sliAutoChkDesc.setModel("SYS_CODE_DESC.SLI_AUTO_CHK_DESC");
        Column tranUnitReqd = new Column();
        tranUnitReqd.setVisible(0);
        tranUnitReqd.setModel("PSC_TYPE.TRAN_UNIT_REQD");
        Column tranUnitReqdDesc = new Column();
        tranUnitReqdDesc.setHeaderForeground(SystemColor.activeCaption);
        tranUnitReqdDesc.setPickList(new PickListDescriptor(booleanSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, 
				new String[] {"TRAN_UNIT_REQD"}, "DESCRIPTION", true));
        tranUnitReqdDesc.setModel("SYS_CODE_DESC.TRAN_UNIT_REQD_DESC");
        Column tfReqd = new Column();
        tfReqd.setVisible(0);
        tfReqd.setModel("PSI_TYPE.TF_REQD");
        Column tfReqdDesc = new Column();
        tfReqdDesc.setHeaderForeground(SystemColor.activeCaption);
        tfReqdDesc.setPickList(new PickListDescriptor(booleanSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, 
				new String[] {"TF_REQD"}, "DESCRIPTION", true));
        tfReqdDesc.setModel("SYS_CODE_DESC.TF_REQD_DESC");
        // Unlike its alternate column RQD_CTRL_ALT, this code draws its choices from rqdCtrlSet
        // rather than booleanSet.
        Column rqdCrtl = new Column();
        rqdCrtl.setVisible(0);
        rqdCrtl.setModel("PSI_TYPE.RQD_CTRL");
        Column rqdCrtlDesc = new Column();
        rqdCrtlDesc.setHeaderForeground(SystemColor.activeCaption);
        rqdCrtlDesc.setPickList(new PickListDescriptor(rqdCtrlSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, 
				new String[] {"RQD_CTRL"}, "DESCRIPTION", true));
        rqdCrtlDesc.setModel("SYS_CODE_DESC.RQD_CTRL_DESC");
        Column rqdCrtlAlt = new Column();
        rqdCrtlAlt.setVisible(0);
        rqdCrtlAlt.setModel("PSI_TYPE.RQD_CTRL_ALT");
        Column rqdCrtlAltDesc = new Column();
        rqdCrtlAltDesc.setHeaderForeground(SystemColor.activeCaption);
        rqdCrtlAltDesc.setPickList(new PickListDescriptor(booleanSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, 
				new String[] {"RQD_CTRL_ALT"}, "DESCRIPTION", true));
        rqdCrtlAltDesc.setModel("SYS_CODE_DESC.RQD_CTRL_ALT_DESC");
        Column bxiEnabled = new Column();
        bxiEnabled.setVisible(0);
        bxiEnabled.setModel("PSI_TYPE.BXI_ENABLED");
        Column bxiEnabledDesc = new Column();
        bxiEnabledDesc.setHeaderForeground(SystemColor.activeCaption);
        bxiEnabledDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
        bxiEnabledDesc.setPickList(new PickListDescriptor(booleanSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, 
				new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));
        Column bxiEnabledAlt = new Column();
        bxiEnabledAlt.setVisible(0);
        bxiEnabledAlt.setModel("PSI_TYPE.BXI_ENABLED_ALT");
        Column bxiEnabledAltDesc = new Column();
        bxiEnabledAltDesc.setHeaderForeground(SystemColor.activeCaption);
        bxiEnabledAltDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_ALT_DESC");
        bxiEnabledAltDesc.setPickList(new PickListDescriptor(booleanSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, 
				new String[] {"BXI_ENABLED_ALT"}, "DESCRIPTION", true));
        // The PSC type pick list matches on the PSC_TYPE column of pscTypeSet rather than on CODE.
        Column pscType = new Column();
        pscType.setVisible(0);
        pscType.setModel("PSI_TYPE.PSC_TYPE");
        Column pscTypeDesc = new Column();
        pscTypeDesc.setModel("PSC_TYPE.PSC_TYPE_DESC");
        pscTypeDesc.setHeaderForeground(SystemColor.activeCaption);
        pscTypeDesc.setPickList(new PickListDescriptor(pscTypeSet, new String[] {"PSC_TYPE"}, new String[] {"DESCRIPTION"}, 
				new String[] {"PSC_TYPE"}, "DESCRIPTION", true));
        // Editing this column opens the category selector through the custom edit listener. Each
        // new value, picked or typed, then passes through the change listener, which fills
        // PROD_CAT_NAME.
        Column prodCatId = new Column();
        prodCatId.setCustomEditable(true);
        prodCatId.addColumnCustomEditListener(new DataSetProdCatIdColumnCustomEditListener());
        prodCatId.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener());
        prodCatId.setModel("PSI_TYPE.PROD_CAT_ID");
        // Read-only; it is set only by the change listener from the matched category record.
        Column prodCatName = new Column();
        prodCatName.setEditable(false);
        prodCatName.setModel("PROD_CAT.PROD_CAT_NAME");
       
        // The array order is the column order of the data set, so each hidden code column sits
        // directly before its description.
        dataSet.setColumns(new Column[] {PSIType, desc, rcvWarehReqd, rcvWarehReqdDesc, puiAutoGen, 
        		puiAutoGenDesc, puiAutoChk, puiAutoChkDesc, delivWarehReqd, delivWarehReqdDesc, 
        		sliAutoGen, sliAutoGenDesc, sliAutoChk, sliAutoChkDesc, tranUnitReqd,
        		tranUnitReqdDesc, tfReqd, tfReqdDesc, rqdCrtl, rqdCrtlDesc, rqdCrtlAlt, rqdCrtlAltDesc,
        		bxiEnabled, bxiEnabledDesc, bxiEnabledAlt, bxiEnabledAltDesc, pscType, pscTypeDesc,
        		prodCatId, prodCatName			
        });
        setTitle(DataModel.getDefault().getCaption("PSI_TYPE"));
        // The list pane is sized in row heights, 30 wide by 15 high; a row height of 20 gives 600
        // by 300.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));
    }

    /**
     * Sets the entity class, key column and refresh flag, then returns a three-element array in a
     * fixed order: BOOLEAN codes, RQD_CTRL codes, then the PSC type listing. prepared reads the
     * array by these indexes.
     */
    protected Object prepareData() throws Exception {
        entityClass = PsiType.class;
        keyColumns = new String[] {"PSI_TYPE"};
        refreshWhenOpened = true;
        RecordSet[] boolAndRqdSet = new RecordSet[3];
        boolAndRqdSet[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        boolAndRqdSet[1] = SysCodeHelper.getRecordSet("RQD_CTRL");
        VariantHolder listing = new VariantHolder();
		VariantHolder refCodes = new VariantHolder();
		listing.value = new TransientRecordSet();
        // listing starts as an empty TransientRecordSet and is read back after the call. A false
        // result raises RemoteException with the text left in refCodes, so no lookup data is
        // returned.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PscType.class).list(null, listing,
				refCodes)) {
			throw new RemoteException((String) refCodes.value);
		}
        boolAndRqdSet[2] = (RecordSet) listing.value;
        return boolAndRqdSet;
    }

    /**
     * Loads each lookup record set into the data set its pick lists read, by the index prepareData
     * used.
     */
    protected void prepared(Object data) {
    	RecordSet[] boolAndRqdSet= (RecordSet[]) data;
    	DataSetHelper.loadFromRecordSet(booleanSet, boolAndRqdSet[0]);
    	DataSetHelper.loadFromRecordSet(rqdCtrlSet, boolAndRqdSet[1]);
    	DataSetHelper.loadFromRecordSet(pscTypeSet, boolAndRqdSet[2]);
    }
    
	/**
	 * Each flag is checked separately against its own privilege code with Global.UNKNOWN_ID, so a
	 * user may, for example, view and modify but not add or delete.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder message = new VariantHolder();
		canView = SysUserPaHelper.validate(null, "PSI_TYPE_VIEW",
				Global.UNKNOWN_ID, message);
		canInsert = SysUserPaHelper.validate(null, "PSI_TYPE_ADD",
				Global.UNKNOWN_ID, message);
		canModify = SysUserPaHelper.validate(null, "PSI_TYPE_MODIFY",
				Global.UNKNOWN_ID, message);
		canDelete = SysUserPaHelper.validate(null, "PSI_TYPE_DELETE",
				Global.UNKNOWN_ID, message);
	}

	/**
	 * Checks run in order, and the first empty code throws. The exception names the visible
	 * description column rather than the hidden code column, pointing the user at the field they
	 * can edit. PROD_CAT_ID is not checked, so a row may be saved without a category.
	 */
	protected void validateData(ReadWriteRow row, ReadRow previousRow) throws Exception{
		if (row.getString("PSI_TYPE").length() == 0) throw new ColumnRequiredException(row.getColumn("PSI_TYPE"), listTable);
		if (row.getString("DESCRIPTION").length() == 0) throw new ColumnRequiredException(row.getColumn("DESCRIPTION"), listTable);
		if (row.getString("RCV_WAREH_REQD").length() == 0) throw new ColumnRequiredException(row.getColumn("RCV_WAREH_REQD_DESC"), listTable);
		if (row.getString("PUI_AUTO_GEN").length() == 0) throw new ColumnRequiredException(row.getColumn("PUI_AUTO_GEN_DESC"), listTable);
		if (row.getString("PUI_AUTO_CHK").length() == 0) throw new ColumnRequiredException(row.getColumn("PUI_AUTO_CHK_DESC"), listTable);
		if (row.getString("DELIV_WAREH_REQD").length() == 0) throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_REQD_DESC"), listTable);
		if (row.getString("RCV_WAREH_REQD").length() == 0) throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_REQD_DESC"), listTable);
		if (row.getString("SLI_AUTO_GEN").length() == 0) throw new ColumnRequiredException(row.getColumn("SLI_AUTO_GEN_DESC"), listTable);
		if (row.getString("SLI_AUTO_CHK").length() == 0) throw new ColumnRequiredException(row.getColumn("SLI_AUTO_CHK_DESC"), listTable);
		if (row.getString("TRAN_UNIT_REQD").length() == 0) throw new ColumnRequiredException(row.getColumn("TRAN_UNIT_REQD_DESC"), listTable);
		if (row.getString("TF_REQD").length() == 0) throw new ColumnRequiredException(row.getColumn("TF_REQD_DESC"), listTable);
		if (row.getString("RQD_CTRL").length() == 0) throw new ColumnRequiredException(row.getColumn("RQD_CTRL_DESC"), listTable);
		if (row.getString("RQD_CTRL_ALT").length() == 0) throw new ColumnRequiredException(row.getColumn("RQD_CTRL_ALT_DESC"), listTable);
		if (row.getString("BXI_ENABLED").length() == 0) throw new ColumnRequiredException(row.getColumn("BXI_ENABLED_DESC"), listTable);
		if (row.getString("BXI_ENABLED_ALT").length() == 0) throw new ColumnRequiredException(row.getColumn("BXI_ENABLED_ALT_DESC"), listTable);
		if (row.getString("PSC_TYPE").length() == 0) throw new ColumnRequiredException(row.getColumn("PSC_TYPE_DESC"), listTable);
	}
	
    /**
     * Runs for every new PROD_CAT_ID value and writes both the ID and the name back into the row
     * being edited.
     */
    private class DataSetProdCatIdColumnChangeListener extends ColumnChangeAdapter {
    	public void validate(DataSet source, Column column, Variant newValue)
        	throws Exception {
            // Clearing the ID also clears the category name, so no stale name stays on the row.
            if(newValue.getString().toString().length() == 0) {
            	source.setAssignedNull("PROD_CAT_NAME");
            }
            else {
                // Reuse the record picked in the selector when it matches, otherwise look it up
                if (prodCatRecord == null
                    || !prodCatRecord.getField("PROD_CAT_ID").getString().equals(newValue.getString())) {
                	// Reached for a typed ID, or when the held record belongs to another ID; the
                	// helper looks the category up by that ID.
                	prodCatRecord = ProductCategoryHelper.get(newValue.getString());
                }
                // The ID is rewritten from the record, so the stored value is the record's own ID
                // string rather than the raw input.
                source.setString("PROD_CAT_ID", prodCatRecord.getField("PROD_CAT_ID").getString());
                source.setString("PROD_CAT_NAME", prodCatRecord.getField("PROD_CAT_NAME").getString());
                // Clearing here stops a later typed value from reusing this record. For example,
                // after picking category A in the dialog, the matching validate for A skips the
                // helper call; a following edit to B then makes a fresh lookup.
                prodCatRecord = null;
            }
        }
    }

    /**
     * Opens the category selector and returns the first selected record's ID as the new column
     * value; a null return leaves the value unchanged.
     */
    private class DataSetProdCatIdColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet source, Column column) {
        	RecordSet recordSet;
            
        	// select returns null when nothing is chosen, which leads to the null return below.
        	if ((recordSet = new ProductCategoryFrame().select(PsiTypeFrame.this, false,
					false)) != null) {
        		// Saved so the change listener triggered by the returned ID can reuse this record
        		// instead of looking it up again.
        		prodCatRecord = recordSet.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(recordSet.getRecord(0).getField("PROD_CAT_ID").getString());

                return v;
            } 
        	else {
                return null;
            }
        }
    }
}
