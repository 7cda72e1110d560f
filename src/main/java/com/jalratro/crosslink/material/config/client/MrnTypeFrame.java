/*
 * Sets up a single-table editing frame for MRN_TYPE records. Each coded value sits in a hidden
 * column and is chosen through a visible description column with a pick list. The constructor
 * builds the columns around three empty lookup sets. prepareData fetches the MRM types through a
 * remote MrmType stub, plus the DOC_TYPE and BOOLEAN system codes, and prepared loads them into
 * the lookup sets, keeping only the PUC and MFO document types. validateData requires the type,
 * description, MRM type, related-document flag and ACTIVE, and requires a related document type
 * only when that flag is true.
 */
package com.jalratro.crosslink.material.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.material.config.intf.MrmType;
import com.jalratro.crosslink.material.config.intf.MrnType;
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
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;

public class MrnTypeFrame extends SingleDataSetFrame {
    /**
     * Lookup sets for the three kinds of pick list; created empty in initColumns and filled in
     * prepared from the array that prepareData returns.
     */
    private StorageDataSet mrmTypeSet;
    private StorageDataSet docTypeSet;
    private StorageDataSet booleanSet;

    public MrnTypeFrame() {
        this.initColumns();

        this.advancedFilterModeEnabled = false;

        this.pack();
    }

    /**
     * 初始化列对象
     */
    private void initColumns() {
        this.mrmTypeSet = new StorageDataSet();
        this.docTypeSet = new StorageDataSet();
        this.booleanSet = new StorageDataSet();

        Column mrn_type = new Column();
        mrn_type.setModel("MRN_TYPE.MRN_TYPE");
        mrn_type.setHeaderForeground(SystemColor.activeCaption);

        Column description = new Column();
        description.setModel("MRN_TYPE.DESCRIPTION");

        Column mrm_type = new Column();
        mrm_type.setModel("MRN_TYPE.MRM_TYPE");
        mrm_type.setVisible(0);

        Column mrm_type_desc = new Column();
        // Choosing an MRM type copies its MRM_TYPE into the hidden MRN_TYPE.MRM_TYPE column and
        // shows its DESCRIPTION; the lookup rows come from the remote list call in prepareData.
        mrm_type_desc.setModel("MRM_TYPE.MRM_TYPE_DESC");
        mrm_type_desc.setHeaderForeground(SystemColor.activeCaption);
        mrm_type_desc.setPickList(new PickListDescriptor(
                this.mrmTypeSet, new String[] { "MRM_TYPE" },
                new String[] { "DESCRIPTION" }, new String[] { 
                        "MRM_TYPE" },
                "DESCRIPTION", true));

        Column rel_doc_reqd = new Column();
        rel_doc_reqd.setModel("MRN_TYPE.REL_DOC_REQD");
        rel_doc_reqd.setVisible(0);

        Column rel_doc_reqd_desc = new Column();
        rel_doc_reqd_desc.setModel("SYS_CODE_DESC.REL_DOC_REQD_DESC");
        rel_doc_reqd_desc.setHeaderForeground(SystemColor.activeCaption);
        rel_doc_reqd_desc.setPickList(new PickListDescriptor(
                this.booleanSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { 
                        "REL_DOC_REQD" },
                "DESCRIPTION", true));

        Column rel_doc_type = new Column();
        rel_doc_type.setModel("MRN_TYPE.REL_DOC_TYPE");
        rel_doc_type.setVisible(0);
        
        Column rel_doc_type_desc = new Column();
        rel_doc_type_desc.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
        // Backed by docTypeSet, which prepared restricts to PUC and MFO, so only those two codes
        // can be picked.
        rel_doc_type_desc.setPickList(new PickListDescriptor(
                this.docTypeSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { 
                        "REL_DOC_TYPE" },
                "DESCRIPTION", true));
        
        Column active = new Column();
        active.setModel("MRN_TYPE.ACTIVE");
        active.setVisible(0);
        
        Column active_desc = new Column();
        active_desc.setModel("SYS_CODE_DESC.ACTIVE_DESC");
        active_desc.setHeaderForeground(SystemColor.activeCaption);
        active_desc.setPickList(new PickListDescriptor(
                this.booleanSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { 
                        "ACTIVE" },
                "DESCRIPTION", true));

        // Each hidden code column is listed just before the description column whose pick list
        // fills it.
        this.dataSet.setColumns(new com.borland.dx.dataset.Column[] {
                mrn_type, description, 
                mrm_type, mrm_type_desc,
                rel_doc_reqd, rel_doc_reqd_desc,
                rel_doc_type, rel_doc_type_desc,
                active, active_desc});

        this.listTablePane.setPreferredSize(new Dimension(
                this.listTable.getRowHeight() * 30,
                this.listTable.getRowHeight() * 15));

        this.setTitle(DataModel.getDefault().getCaption("MRN_TYPE"));
    }

    @Override
    protected Object prepareData() throws Exception {
        this.entityClass = MrnType.class;
        this.keyColumns = new String[] { "MRN_TYPE" };
        this.uniqueColumns = new String[] { "MRN_TYPE" };
        this.refreshWhenOpened = true;

        // The slot order is what prepared relies on: 0 holds MRM types, 1 holds DOC_TYPE codes and
        // 2 holds BOOLEAN codes.
        RecordSet[] sets = new RecordSet[3];
        VariantHolder pData = new VariantHolder();
        VariantHolder pMessage = new VariantHolder();
        // The stub makes MrmType calls over the default consumer's session.
        MrmType yMrmType = (new RMIProxy(
                Consumer.getDefaultConsumer().getSession())
            .newStub(MrmType.class));

        // The list call is handed a fresh TransientRecordSet through pData; a false return turns
        // the message left in pMessage into a RemoteException, so prepareData fails with that
        // text.
        pData.value = new TransientRecordSet();
        if(!yMrmType.list(null, pData, pMessage))
        	throw new RemoteException((String) pMessage.value);
        sets[0] = (RecordSet) pData.value;
        
        sets[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
        sets[2] = SysCodeHelper.getRecordSet("BOOLEAN");

        return sets;
    }

	@Override
    protected void prepared(Object data) {
        RecordSet[] sets = (RecordSet[]) data;
        
        // Filtering is done on the object returned by clone(), not on sets[1] itself.
        RecordSet recordSet = (RecordSet)sets[1].clone();
        // Walking from the last index down keeps deletions from shifting records not yet visited:
        // for codes PUC, X, MFO, index 2 stays, index 1 is deleted and index 0 stays, leaving PUC
        // and MFO.
        for(int i=recordSet.recordCount()-1; i>=0; i--){
        	String docTypeCode = recordSet.getRecord(i).getField("CODE").toString();
        	if(!(docTypeCode.equals("PUC")||docTypeCode.equals("MFO"))){
        		//排除其它类型，只保留 PUC 和 MFO
        		recordSet.delete(i);
        	}
        }

        // The document types are loaded only after filtering, so the REL_DOC_TYPE pick list never
        // sees any other type.
        DataSetHelper.loadFromRecordSet(this.mrmTypeSet, sets[0]);
        DataSetHelper.loadFromRecordSet(this.docTypeSet, recordSet);
        DataSetHelper.loadFromRecordSet(this.booleanSet, sets[2]);
    }

    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder pMessage = new VariantHolder();

        // Each MRN_TYPE permission is checked with a null first argument and Global.UNKNOWN_ID;
        // the shared pMessage holder is not read afterwards.
        this.canView = SysUserPaHelper.validate(null, "MRN_TYPE_VIEW", 
                Global.UNKNOWN_ID, pMessage);
        this.canInsert = SysUserPaHelper.validate(null, "MRN_TYPE_ADD", 
                Global.UNKNOWN_ID, pMessage);
        this.canModify = SysUserPaHelper.validate(null, "MRN_TYPE_MODIFY",
                Global.UNKNOWN_ID, pMessage);
        this.canDelete = SysUserPaHelper.validate(null,"MRN_TYPE_DELETE",
                Global.UNKNOWN_ID, pMessage);
    }

    @Override
    protected void validateData(ReadWriteRow editingRow, ReadRow oldRow) throws Exception {
        if (editingRow.getString("MRN_TYPE").length() == 0)
            throw new ColumnRequiredException(editingRow.getColumn("MRN_TYPE"), this.listTable);

        if (editingRow.getString("DESCRIPTION").length() == 0)
            throw new ColumnRequiredException(editingRow.getColumn("DESCRIPTION"), this.listTable);

        // Empty codes are tested on the hidden column but reported against the visible description
        // column that the user edits.
        if (editingRow.getString("MRM_TYPE").length() == 0)
            throw new ColumnRequiredException(editingRow.getColumn("MRM_TYPE_DESC"), this.listTable);

        if (editingRow.getString("REL_DOC_REQD").length() == 0)
            throw new ColumnRequiredException(editingRow.getColumn("REL_DOC_REQD_DESC"), this.listTable);

        // REL_DOC_REQD has already been checked as non-empty, so here it is read as a boolean:
        // when true, an empty REL_DOC_TYPE is rejected; when false, a blank document type is
        // allowed.
        if (BoolStr.getBoolean(editingRow.getString("REL_DOC_REQD"))
                && editingRow.getString("REL_DOC_TYPE").length() == 0)
            throw new ColumnRequiredException(editingRow.getColumn("REL_DOC_TYPE_DESC"), this.listTable);
        
        // ACTIVE is checked last, so it is reported only when every earlier field has passed.
        if (editingRow.getString("ACTIVE").length() == 0)
        	throw new ColumnRequiredException(editingRow.getColumn("ACTIVE_DESC"), this.listTable);
    }
}
