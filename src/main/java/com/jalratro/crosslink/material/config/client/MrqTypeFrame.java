/*
 * Edits MRQ_TYPE records in one table-style frame, where each stored code column is hidden and
 * shown through a description column with a pick list. prepareData fetches three lookup record
 * sets: MTU types through a remote stub, DOC_TYPE system codes and BOOLEAN system codes. prepared
 * loads them into the three lookup data sets by array position, so both methods must agree on that
 * order. checkPrivileges sets the view, insert, modify and delete flags, and validateData rejects
 * rows with missing required codes before they are saved.
 */
package com.jalratro.crosslink.material.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.material.config.intf.MrqType;
import com.jalratro.crosslink.material.config.intf.MtuType;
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

public class MrqTypeFrame extends SingleDataSetFrame {

    /**
     * Pick-list source for MTU_TYPE_DESC, filled from recordSets[0] in prepared.
     */
    private StorageDataSet mtuTypeDataSet;
    /**
     * Pick-list source for REL_DOC_TYPE_DESC, holding only the PUC and MFO document types.
     */
    private StorageDataSet relDocTypeDataSet;
    /**
     * Shared by the REL_DOC_REQD_DESC and ACTIVE_DESC pick lists, so both offer the same BOOLEAN
     * codes.
     */
    private StorageDataSet booleanCodeDataSet;

    public MrqTypeFrame() {
        initColumns();

        advancedFilterModeEnabled = false;

        // Runs after initColumns so the preferred table-pane size set there is included in the
        // frame's size.
        pack();
    }

    private void initColumns() {
        // The lookup data sets are created here, empty, because the pick lists below must hold
        // references to them before prepared loads any rows.
        mtuTypeDataSet = new StorageDataSet();
        this.relDocTypeDataSet = new StorageDataSet();
        this.booleanCodeDataSet = new StorageDataSet();

        Column mrqTypeColumn;
        Column descriptionColumn;
        Column mtuTypeColumn;
        Column mtuTypeDescColumn;
        Column relDocReqdColumn;
        Column relDocReqdDescColumn;
        Column relDocTypeColumn;
        Column relDocTypeDescColumn;
        Column activeColumn;
        Column activeDescColumn;

        mrqTypeColumn = new Column();
        mrqTypeColumn.setModel("MRQ_TYPE.MRQ_TYPE");
        mrqTypeColumn.setHeaderForeground(java.awt.SystemColor.activeCaption);

        descriptionColumn = new Column();
        descriptionColumn.setModel("MRQ_TYPE.DESCRIPTION");

        mtuTypeColumn = new Column();
        mtuTypeColumn.setModel("MRQ_TYPE.MTU_TYPE");
        mtuTypeColumn.setVisible(0);

        mtuTypeDescColumn = new Column();
        mtuTypeDescColumn.setModel("MTU_TYPE.MTU_TYPE_DESC");
        mtuTypeDescColumn.setHeaderForeground(java.awt.SystemColor.activeCaption);
        // Choosing a row copies that row's MTU_TYPE into the hidden MRQ_TYPE.MTU_TYPE column and
        // shows its DESCRIPTION.
        mtuTypeDescColumn.setPickList(new PickListDescriptor(this.mtuTypeDataSet,
                new String[] {"MTU_TYPE"}, new String[] {"DESCRIPTION"},
                new String[] {"MTU_TYPE"}, "DESCRIPTION", true));


        relDocReqdColumn = new Column();
        relDocReqdColumn.setModel("MRQ_TYPE.REL_DOC_REQD");
        relDocReqdColumn.setVisible(0);

        relDocReqdDescColumn = new Column();
        relDocReqdDescColumn.setHeaderForeground(java.awt.SystemColor.activeCaption);
        relDocReqdDescColumn.setModel("SYS_CODE_DESC.REL_DOC_REQD_DESC");
        // Writes the chosen BOOLEAN CODE into the hidden REL_DOC_REQD column.
        relDocReqdDescColumn.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"REL_DOC_REQD"},
                "DESCRIPTION", true));
        relDocTypeColumn = new Column();
        relDocTypeColumn.setModel("MRQ_TYPE.REL_DOC_TYPE");
        relDocTypeColumn.setVisible(0);

        relDocTypeDescColumn = new Column();
        relDocTypeDescColumn.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
        relDocTypeDescColumn.setPickList(new PickListDescriptor(this.relDocTypeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"REL_DOC_TYPE"}, "DESCRIPTION", true));

        activeColumn = new Column();
        activeColumn.setModel("MRQ_TYPE.ACTIVE");
        activeColumn.setVisible(0);

        activeDescColumn = new Column();
        activeDescColumn.setModel("SYS_CODE_DESC.ACTIVE_DESC");
        activeDescColumn.setHeaderForeground(java.awt.SystemColor.activeCaption);
        activeDescColumn.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"ACTIVE"},
                "DESCRIPTION", true));

        // The array order sets the column order. Each hidden code column sits just before the
        // description column that edits it.
        dataSet.setColumns(new Column[] {
                           mrqTypeColumn,
                           descriptionColumn,
                           mtuTypeColumn,
                           mtuTypeDescColumn,
                           relDocReqdColumn,
                           relDocReqdDescColumn,
                           relDocTypeColumn,
                           relDocTypeDescColumn,
                           activeColumn,
                           activeDescColumn
        });
        // Size is in row heights, 30 wide by 15 tall. For example, a row height of 20 gives a 600
        // by 300 pane.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 30,
                                                          this.listTable.getRowHeight() * 15));

        this.setTitle(DataModel.getDefault().getCaption("MRQ_TYPE"));
    }

    @Override
	protected Object prepareData() throws Exception {
        // Both the key and the uniqueness check use MRQ_TYPE alone, so two records may not share a
        // type code.
        entityClass = MrqType.class;
        keyColumns = new String[] {"MRQ_TYPE"};
        uniqueColumns = new String[] {"MRQ_TYPE"};
        refreshWhenOpened = true;
        // Index 0 holds MTU types, index 1 holds DOC_TYPE codes and index 2 holds BOOLEAN codes.
        // prepared reads them by these positions.
        RecordSet[] recordSets = new RecordSet[3];
        VariantHolder holder = new VariantHolder();
        VariantHolder errorHolder = new VariantHolder();

        MtuType mtuType = (new RMIProxy(Consumer.getDefaultConsumer().
                getSession())).newStub(MtuType.class);
        // The holder starts with an empty record set for list to fill. On failure, list returns
        // false and leaves the message in errorHolder, which is rethrown as a RemoteException.
        holder.value = new TransientRecordSet();
        if (!mtuType.list(null, holder, errorHolder)) {
            throw new RemoteException((String)errorHolder.value);
        }
        recordSets[0] = (RecordSet)holder.value;

        RecordSet recruitPlanTypeCodeSet = SysCodeHelper.getRecordSet("DOC_TYPE");
        recordSets[1] = recruitPlanTypeCodeSet;

        recordSets[2] = SysCodeHelper.getRecordSet("BOOLEAN");

        return recordSets;
    }

    @Override
	protected void prepared(Object data) {
        RecordSet[] recordSets = (RecordSet[]) data;
        // Deletions are made on the result of clone() rather than on recordSets[1] itself.
        RecordSet docTypes = (RecordSet) (recordSets[1].clone());
        // Keep only the PUC and MFO document types
        for (int i = (docTypes.recordCount() - 1); i >= 0; --i) {
            String t = docTypes.getRecord(i).getField("CODE").toString();
            if (t.equals("PUC") || t.equals("MFO")) { ; }
            else {
                docTypes.delete(i);
            }
        }
        DataSetHelper.loadFromRecordSet(this.mtuTypeDataSet, recordSets[0]);
        DataSetHelper.loadFromRecordSet(this.relDocTypeDataSet, docTypes);
        DataSetHelper.loadFromRecordSet(this.booleanCodeDataSet, recordSets[2]);
    }

    @Override
	protected void checkPrivileges() throws Exception {
        // Each check uses a null entity hint and the unknown reference id, so these are frame-wide
        // rights and not rights on one record. All four calls share errorHolder, so it keeps only
        // the last message.
        java.lang.Object entityHint = null;
        java.math.BigDecimal referenceId = Global.UNKNOWN_ID;
        VariantHolder errorHolder = new VariantHolder();

        canView = SysUserPaHelper.validate(entityHint, "MRQ_TYPE_VIEW", referenceId, errorHolder);
        canInsert = SysUserPaHelper.validate(entityHint, "MRQ_TYPE_ADD", referenceId, errorHolder);
        canModify = SysUserPaHelper.validate(entityHint, "MRQ_TYPE_MODIFY", referenceId, errorHolder);
        canDelete = SysUserPaHelper.validate(entityHint, "MRQ_TYPE_DELETE", referenceId, errorHolder);

    }

    @Override
	protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
        // Each check tests the stored code but reports the visible description column where
        // relevant, so the error points the user to the column they actually edit.
        if (row.getString("MRQ_TYPE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("MRQ_TYPE"),
                                              this.listTable);
        }
        if (row.getString("DESCRIPTION").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("DESCRIPTION"),
                                              this.listTable);
        }

        if (row.getString("MTU_TYPE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("MTU_TYPE_DESC"),
                                              this.listTable);
        }

        // The else means the document-type check runs only when REL_DOC_REQD has a value.
        // REL_DOC_TYPE is required only when BoolStr reads that value as true, and may stay empty
        // otherwise.
        if (row.getString("REL_DOC_REQD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("REL_DOC_REQD_DESC"),
                                              this.listTable);
        } else
        if (BoolStr.getBoolean(row.getString("REL_DOC_REQD")) && row.getString("REL_DOC_TYPE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("REL_DOC_TYPE_DESC"),
                                              this.listTable);
        }

        // ACTIVE is checked last, so a row missing several values reports only the first failing
        // column in the order above.
        if (row.getString("ACTIVE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("ACTIVE_DESC"),
                                              this.listTable);
        }


    }
}
