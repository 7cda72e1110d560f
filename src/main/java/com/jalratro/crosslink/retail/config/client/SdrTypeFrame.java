/*
 * Provides a single-table editing screen for SDR_TYPE rows held in the inherited dataSet. Each
 * code column from SDR_TYPE is paired with a SYS_CODE_DESC description column whose pick list
 * looks the code up in one of four lookup data sets and writes the chosen CODE back. prepareData
 * fetches the system-code record sets for BOOLEAN, SDR_RSN, SDR_PROP and CF_CODE, and prepared
 * loads them into the lookup sets by array position, so both methods must keep the same order.
 * checkPrivileges sets the view, add, modify and delete flags, and validateData rejects a row by
 * throwing ColumnRequiredException at its first empty required field.
 */
package com.jalratro.crosslink.retail.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.config.intf.SdrType;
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

/**
 * SDR Types
 */
public class SdrTypeFrame extends SingleDataSetFrame {
    /**
     * Lookup rows for the BOOLEAN system code; six description columns share this one set, so
     * reloading it changes the choices in all of them.
     */
    private StorageDataSet booleanSet;
    /**
     * Lookup rows for SDR_RSN; only SDR_RSN_DESC uses it.
     */
    private StorageDataSet sdrRsnSet;
    private StorageDataSet sdrPropSet;
    /**
     * Lookup rows for CF_CODE, shared by CF_CODE_DESC and CPD_CF_CODE_DESC, so both columns offer
     * the same code list.
     */
    private StorageDataSet cfCodeSet;

    /**
     * initColumns must run first because it builds the columns and sets the preferred pane size,
     * and pack() comes after so that size is already in place.
     */
    public SdrTypeFrame() {
        initColumns();
        advancedFilterModeEnabled = false;
        pack();
    }

    private void initColumns() {
        // The four lookup sets start empty and stay empty until prepared() loads them; pick lists
        // built on them below have no choices before that.
        booleanSet = new StorageDataSet();
        sdrRsnSet = new StorageDataSet();
        sdrPropSet = new StorageDataSet();
        cfCodeSet = new StorageDataSet();

        // Columns come in pairs: one bound to an SDR_TYPE field that holds the stored code, and
        // one bound to SYS_CODE_DESC that shows the matching description.
        Column SDR_TYPE = new Column();
        Column DESCRIPTION = new Column();
        Column SDR_RSN = new Column();
        Column SDR_RSN_DESC = new Column();
        Column SDR_RSN_ALT = new Column();
        Column SDR_RSN_ALT_DESC = new Column();
        Column SDR_PROP = new Column();
        Column SDR_PROP_DESC = new Column();
        Column SDR_PROP_ALT = new Column();
        Column SDR_PROP_ALT_DESC = new Column();
        Column CF_CODE = new Column();
        Column CF_CODE_DESC = new Column();
        Column CF_CODE_ALT = new Column();
        Column CF_CODE_ALT_DESC = new Column();
        Column CPD_HA_REQD = new Column();
        Column CPD_HA_REQD_DESC = new Column();
        Column CPD_CF_CODE = new Column();
        Column CPD_CF_CODE_DESC = new Column();
        Column CPD_CF_CODE_ALT = new Column();
        Column CPD_CF_CODE_ALT_DESC = new Column();
        Column ACTIVE = new Column();
        Column ACTIVE_DESC = new Column();

        SDR_TYPE.setModel("SDR_TYPE.SDR_TYPE");
        SDR_TYPE.setHeaderForeground(SystemColor.activeCaption);
        DESCRIPTION.setModel("SDR_TYPE.DESCRIPTION");
        DESCRIPTION.setHeaderForeground(SystemColor.activeCaption);
        SDR_RSN.setModel("SDR_TYPE.SDR_RSN");
        SDR_RSN.setVisible(0);
        SDR_RSN_DESC.setModel("SYS_CODE_DESC.SDR_RSN_DESC");
        // Per the DataExpress PickListDescriptor signature, rows of sdrRsnSet are matched on CODE,
        // DESCRIPTION is listed for choosing, the picked CODE is copied into this row's SDR_RSN
        // column, DESCRIPTION is what this column displays, and true enforces that the value
        // exists in the list; e.g. picking a lookup row with CODE "A" stores "A" in SDR_RSN.
        SDR_RSN_DESC.setPickList(new PickListDescriptor(sdrRsnSet,
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "SDR_RSN" },
                "DESCRIPTION",
                true));
        SDR_RSN_ALT.setModel("SDR_TYPE.SDR_RSN_ALT");
        SDR_RSN_ALT.setVisible(0);
        SDR_RSN_ALT_DESC.setModel("SYS_CODE_DESC.SDR_RSN_ALT_DESC");
        SDR_RSN_ALT_DESC.setHeaderForeground(SystemColor.activeCaption);
        // Same pattern against the shared booleanSet, writing the picked CODE into SDR_RSN_ALT.
        SDR_RSN_ALT_DESC.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "SDR_RSN_ALT" },
                "DESCRIPTION",
                true));
        SDR_PROP.setModel("SDR_TYPE.SDR_PROP");
        SDR_PROP.setVisible(0);
        SDR_PROP_DESC.setModel("SYS_CODE_DESC.SDR_PROP_DESC");
        SDR_PROP_DESC.setPickList(new PickListDescriptor(sdrPropSet,
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "SDR_PROP" },
                "DESCRIPTION",
                true));
        SDR_PROP_ALT.setModel("SDR_TYPE.SDR_PROP_ALT");
        SDR_PROP_ALT.setVisible(0);
        SDR_PROP_ALT_DESC.setModel("SYS_CODE_DESC.SDR_PROP_ALT_DESC");
        SDR_PROP_ALT_DESC.setHeaderForeground(SystemColor.activeCaption);
        SDR_PROP_ALT_DESC.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "SDR_PROP_ALT" },
                "DESCRIPTION",
                true));
        CF_CODE.setModel("SDR_TYPE.CF_CODE");
        CF_CODE.setVisible(0);
        CF_CODE_DESC.setModel("SYS_CODE_DESC.CF_CODE_DESC");
        CF_CODE_DESC.setPickList(new PickListDescriptor(cfCodeSet,
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "CF_CODE" },
                "DESCRIPTION",
                true));
        CF_CODE_ALT.setModel("SDR_TYPE.CF_CODE_ALT");
        CF_CODE_ALT.setVisible(0);
        CF_CODE_ALT_DESC.setModel("SYS_CODE_DESC.CF_CODE_ALT_DESC");
        CF_CODE_ALT_DESC.setHeaderForeground(SystemColor.activeCaption);
        CF_CODE_ALT_DESC.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "CF_CODE_ALT" },
                "DESCRIPTION",
                true));
        CPD_HA_REQD.setModel("SDR_TYPE.CPD_HA_REQD");
        CPD_HA_REQD.setVisible(0);
        CPD_HA_REQD_DESC.setModel("SYS_CODE_DESC.CPD_HA_REQD_DESC");
        CPD_HA_REQD_DESC.setHeaderForeground(SystemColor.activeCaption);
        CPD_HA_REQD_DESC.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "CPD_HA_REQD" },
                "DESCRIPTION",
                true));
        CPD_CF_CODE.setModel("SDR_TYPE.CPD_CF_CODE");
        CPD_CF_CODE.setVisible(0);
        CPD_CF_CODE_DESC.setModel("SYS_CODE_DESC.CPD_CF_CODE_DESC");
        // Draws from the same cfCodeSet as CF_CODE_DESC but writes into CPD_CF_CODE instead.
        CPD_CF_CODE_DESC.setPickList(new PickListDescriptor(cfCodeSet,
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "CPD_CF_CODE" },
                "DESCRIPTION",
                true));
        CPD_CF_CODE_ALT.setModel("SDR_TYPE.CPD_CF_CODE_ALT");
        CPD_CF_CODE_ALT.setVisible(0);
        CPD_CF_CODE_ALT_DESC.setModel("SYS_CODE_DESC.CPD_CF_CODE_ALT_DESC");
        CPD_CF_CODE_ALT_DESC.setHeaderForeground(SystemColor.activeCaption);
        CPD_CF_CODE_ALT_DESC.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "CPD_CF_CODE_ALT" },
                "DESCRIPTION",
                true));
        ACTIVE.setModel("SDR_TYPE.ACTIVE");
        ACTIVE.setVisible(0);
        ACTIVE_DESC.setModel("SYS_CODE_DESC.ACTIVE_DESC");
        ACTIVE_DESC.setHeaderForeground(SystemColor.activeCaption);
        ACTIVE_DESC.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "ACTIVE" },
                "DESCRIPTION",
                true));

        // Every column built above is registered here; the array order is the column order of
        // dataSet.
        dataSet.setColumns(new Column[] {
            SDR_TYPE, DESCRIPTION, SDR_RSN, SDR_RSN_DESC, SDR_RSN_ALT, SDR_RSN_ALT_DESC,
            SDR_PROP, SDR_PROP_DESC, SDR_PROP_ALT, SDR_PROP_ALT_DESC, CF_CODE, CF_CODE_DESC,
            CF_CODE_ALT, CF_CODE_ALT_DESC, CPD_HA_REQD, CPD_HA_REQD_DESC, CPD_CF_CODE, CPD_CF_CODE_DESC,
            CPD_CF_CODE_ALT, CPD_CF_CODE_ALT_DESC, ACTIVE, ACTIVE_DESC });

        // The window title comes from the data model's caption for SDR_TYPE.
        setTitle(DataModel.getDefault().getCaption("SDR_TYPE"));

        // Pane size scales with the table's row height: a 16-pixel row gives 480 by 240 pixels.
        listTablePane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 30,
                listTable.getRowHeight() * 15));
    }
 
    /**
     * Sets the entity metadata, then fetches the four lookup record sets; SDR_TYPE is both the key
     * and the only unique column. The returned array is passed to prepared, which reads it by
     * index.
     */
    protected Object prepareData() throws Exception {
        entityClass = SdrType.class;
        keyColumns = new String[] { "SDR_TYPE" };
        uniqueColumns = new String[] { "SDR_TYPE" };
        refreshWhenOpened = true;

        // Index order here (BOOLEAN, SDR_RSN, SDR_PROP, CF_CODE) must match the index order used
        // in prepared.
        return new RecordSet[] {
            SysCodeHelper.getRecordSet("BOOLEAN"),
            SysCodeHelper.getRecordSet("SDR_RSN"),
            SysCodeHelper.getRecordSet("SDR_PROP"),
            SysCodeHelper.getRecordSet("CF_CODE")
        };
    }

    /**
     * Expects the RecordSet array built by prepareData; index 0 goes to booleanSet, 1 to
     * sdrRsnSet, 2 to sdrPropSet and 3 to cfCodeSet.
     */
    protected void prepared(Object data) {
        RecordSet[] recordSet = (RecordSet[])data;

        DataSetHelper.loadFromRecordSet(booleanSet, recordSet[0]);
        DataSetHelper.loadFromRecordSet(sdrRsnSet, recordSet[1]);
        DataSetHelper.loadFromRecordSet(sdrPropSet, recordSet[2]);
        DataSetHelper.loadFromRecordSet(cfCodeSet, recordSet[3]);
    }

    /**
     * Each flag comes from its own privilege name, with one VariantHolder passed to all four
     * calls.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder actions = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "SDR_TYPE_VIEW",
                Global.UNKNOWN_ID, actions);
        canInsert = SysUserPaHelper.validate(null, "SDR_TYPE_ADD",
                Global.UNKNOWN_ID, actions);
        canModify = SysUserPaHelper.validate(null, "SDR_TYPE_MODIFY",
                Global.UNKNOWN_ID, actions);
        canDelete = SysUserPaHelper.validate(null, "SDR_TYPE_DELETE",
                Global.UNKNOWN_ID, actions);
    }

    /**
     * Checks run in a fixed order and the first empty field throws, so only one field is reported
     * at a time. Values are not trimmed, so a value of only spaces passes.
     */
    protected void validateData(ReadWriteRow rwRow, ReadRow oldRow)
            throws Exception {
        if (rwRow.getString("SDR_TYPE").length() == 0) {
            throw new ColumnRequiredException(rwRow.getColumn("SDR_TYPE"),
                    listTable);
        }
        if (rwRow.getString("DESCRIPTION").length() == 0) {
            throw new ColumnRequiredException(rwRow.getColumn("DESCRIPTION"),
                    listTable);
        }
        // The test reads the code column, but the exception names SDR_RSN_DESC, the column that
        // carries the pick list the user edits; the checks that follow do the same.
        if (rwRow.getString("SDR_RSN").length() == 0) {
            throw new ColumnRequiredException(rwRow.getColumn("SDR_RSN_DESC"),
                    listTable);
        }
        if (rwRow.getString("SDR_RSN_ALT").length() == 0) {
            throw new ColumnRequiredException(rwRow.getColumn("SDR_RSN_ALT_DESC"),
                    listTable);
        }
        if (rwRow.getString("SDR_PROP_ALT").length() == 0) {
            throw new ColumnRequiredException(rwRow.getColumn("SDR_PROP_ALT_DESC"),
                    listTable);
        }
        if (rwRow.getString("CF_CODE_ALT").length() == 0) {
            throw new ColumnRequiredException(rwRow.getColumn("CF_CODE_ALT_DESC"),
                    listTable);
        }
        if (rwRow.getString("CPD_HA_REQD").length() == 0) {
            throw new ColumnRequiredException(rwRow.getColumn("CPD_HA_REQD_DESC"),
                    listTable);
        }
        if (rwRow.getString("CPD_CF_CODE_ALT").length() == 0) {
            throw new ColumnRequiredException(rwRow.getColumn("CPD_CF_CODE_ALT_DESC"),
                    listTable);
        }
        // Unlike the checks above, this one names the ACTIVE code column itself rather than
        // ACTIVE_DESC.
        if (rwRow.getString("ACTIVE").length() == 0) {
            throw new ColumnRequiredException(rwRow.getColumn("ACTIVE"),
                    listTable);
        }
    }
}
