/*
 * Defines an editable grid for CPN_TYPE records on top of SingleDataSetFrame. Each stored code
 * column is hidden and paired with a visible description column. That column's pick list looks the
 * code up in one of two lookup datasets and writes the chosen CODE back into the hidden column.
 * prepareData fetches the BOOLEAN and DR_ROLE system-code record sets and returns them as an
 * array, which prepared unpacks by position into those lookup datasets. checkPrivileges sets the
 * four permission flags, and validateData rejects a row on its first empty required value.
 */
package com.jalratro.crosslink.partner.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.partner.config.intf.CpnType;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;

public class CpnTypeFrame extends SingleDataSetFrame {
    /**
     * Lookup rows from the BOOLEAN system-code record set, filled in prepared; every pick list
     * except the DR_DIFF_JGD one reads from it.
     */
    private StorageDataSet booleanDataSet;
    /**
     * Lookup rows from the DR_ROLE system-code record set, filled in prepared; only the
     * DR_DIFF_JGD pick list reads from it.
     */
    private StorageDataSet drRoleDataSet;

    /**
     * Constructs a CpnTypeFrame.
     */
    public CpnTypeFrame() {
        super();
        // Columns and the list pane's preferred size are set before pack, so pack sizes the frame
        // from them.
        initUi();
        
        // Turns off the base frame's advanced filter mode for this table.
        advancedFilterModeEnabled = false;
        
        pack();
    }
    
    private void initUi() {
        // Both lookups start empty and are filled only when prepared runs; the pick lists below
        // keep references to these same instances, so the load needs no rebinding.
        booleanDataSet = new StorageDataSet();
        drRoleDataSet = new StorageDataSet();

        Column cpnTypeColumn = new Column();
        cpnTypeColumn.setHeaderForeground(SystemColor.activeCaption);
        // The model string names the bound field as TABLE.FIELD; the highlighted header marks a
        // column the user sees.
        cpnTypeColumn.setModel("CPN_TYPE.CPN_TYPE");

        Column descriptionColumn = new Column();
        descriptionColumn.setHeaderForeground(SystemColor.activeCaption);
        descriptionColumn.setModel("CPN_TYPE.DESCRIPTION");

        Column rcvWarehReqdColumn = new Column();
        // setVisible(0) hides the raw code; the user edits it through the description column that
        // follows.
        rcvWarehReqdColumn.setVisible(0);
        rcvWarehReqdColumn.setModel("CPN_TYPE.RCV_WAREH_REQD");

        Column rcvWarehReqdDescColumn = new Column();
        rcvWarehReqdDescColumn.setHeaderForeground(SystemColor.activeCaption);
        // Choosing a lookup row copies its CODE into RCV_WAREH_REQD, and the column shows the
        // DESCRIPTION of the row whose CODE matches that value. For example, if booleanDataSet
        // holds a row with CODE c and DESCRIPTION d, picking d stores c. The final true limits
        // entries to codes present in the lookup.
        rcvWarehReqdDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet,
                new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"RCV_WAREH_REQD"},
                "DESCRIPTION",
                true));
        // validateData finds this column by this name when it reports a missing RCV_WAREH_REQD.
        rcvWarehReqdDescColumn.setColumnName("RCV_WAREH_REQD_DESC");
        rcvWarehReqdDescColumn.setModel("SYS_CODE_DESC.RCV_WAREH_REQD_DESC");

        Column cpeAutoGenColumn = new Column();
        cpeAutoGenColumn.setVisible(0);
        cpeAutoGenColumn.setModel("CPN_TYPE.CPE_AUTO_GEN");

        Column cpeAutoGenDescColumn = new Column();
        cpeAutoGenDescColumn.setHeaderForeground(SystemColor.activeCaption);
        cpeAutoGenDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet,
                new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"CPE_AUTO_GEN"},
                "DESCRIPTION",
                true));
        cpeAutoGenDescColumn.setModel("SYS_CODE_DESC.CPE_AUTO_GEN_DESC");

        Column cpeAutoChkColumn = new Column();
        cpeAutoChkColumn.setVisible(0);
        cpeAutoChkColumn.setModel("CPN_TYPE.CPE_AUTO_CHK");

        Column cpeAutoChkDescColumn = new Column();
        cpeAutoChkDescColumn.setHeaderForeground(SystemColor.activeCaption);
        cpeAutoChkDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet,
                new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"CPE_AUTO_CHK"},
                "DESCRIPTION",
                true));
        cpeAutoChkDescColumn.setModel("SYS_CODE_DESC.CPE_AUTO_CHK_DESC");

        Column delivWarehReqdColumn = new Column();
        delivWarehReqdColumn.setVisible(0);
        delivWarehReqdColumn.setModel("CPN_TYPE.DELIV_WAREH_REQD");

        Column delivWarehReqdDescColumn = new Column();
        delivWarehReqdDescColumn.setHeaderForeground(SystemColor.activeCaption);
        delivWarehReqdDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet,
                new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"DELIV_WAREH_REQD"},
                "DESCRIPTION",
                true));
        delivWarehReqdDescColumn.setModel("SYS_CODE_DESC.DELIV_WAREH_REQD_DESC");

        Column cprAutoGenColumn = new Column();
        cprAutoGenColumn.setVisible(0);
        cprAutoGenColumn.setModel("CPN_TYPE.CPR_AUTO_GEN");

        Column cprAutoGenDescColumn = new Column();
        cprAutoGenDescColumn.setHeaderForeground(SystemColor.activeCaption);
        cprAutoGenDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet,
                new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"CPR_AUTO_GEN"},
                "DESCRIPTION",
                true));
        cprAutoGenDescColumn.setModel("SYS_CODE_DESC.CPR_AUTO_GEN_DESC");

        Column cprAutoChkColumn = new Column();
        cprAutoChkColumn.setVisible(0);
        cprAutoChkColumn.setModel("CPN_TYPE.CPR_AUTO_CHK");

        Column cprAutoChkDescColumn = new Column();
        cprAutoChkDescColumn.setHeaderForeground(SystemColor.activeCaption);
        cprAutoChkDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet,
                new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"CPR_AUTO_CHK"},
                "DESCRIPTION",
                true));
        cprAutoChkDescColumn.setModel("SYS_CODE_DESC.CPR_AUTO_CHK_DESC");

        Column drDiffJgdColumn = new Column();
        drDiffJgdColumn.setVisible(0);
        drDiffJgdColumn.setModel("CPN_TYPE.DR_DIFF_JGD");

        Column drDiffJgdDescColumn = new Column();
        drDiffJgdDescColumn.setHeaderForeground(SystemColor.activeCaption);
        // This pick list draws on drRoleDataSet, so DR_DIFF_JGD holds a DR_ROLE code rather than a
        // BOOLEAN one.
        drDiffJgdDescColumn.setPickList(new PickListDescriptor(
                drRoleDataSet,
                new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"DR_DIFF_JGD"},
                "DESCRIPTION",
                true));
        drDiffJgdDescColumn.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");

        Column drDiffJgdAltColumn = new Column();
        drDiffJgdAltColumn.setVisible(0);
        drDiffJgdAltColumn.setModel("CPN_TYPE.DR_DIFF_JGD_ALT");

        Column drDiffJgdAltDescColumn = new Column();
        drDiffJgdAltDescColumn.setHeaderForeground(SystemColor.activeCaption);
        // The _ALT companion uses the BOOLEAN lookup, not DR_ROLE.
        drDiffJgdAltDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet,
                new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"DR_DIFF_JGD_ALT"},
                "DESCRIPTION",
                true));
        drDiffJgdAltDescColumn.setModel("SYS_CODE_DESC.DR_DIFF_JGD_ALT_DESC");

        Column bxiEnabledColumn = new Column();
        bxiEnabledColumn.setVisible(0);
        bxiEnabledColumn.setModel("CPN_TYPE.BXI_ENABLED");

        Column bxiEnabledDescColumn = new Column();
        bxiEnabledDescColumn.setHeaderForeground(SystemColor.activeCaption);
        bxiEnabledDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet,
                new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"BXI_ENABLED"},
                "DESCRIPTION",
                true));
        bxiEnabledDescColumn.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

        Column bxiEnabledAltColumn = new Column();
        bxiEnabledAltColumn.setVisible(0);
        bxiEnabledAltColumn.setModel("CPN_TYPE.BXI_ENABLED_ALT");

        Column bxiEnabledAltDescColumn = new Column();
        bxiEnabledAltDescColumn.setHeaderForeground(SystemColor.activeCaption);
        bxiEnabledAltDescColumn.setPickList(new PickListDescriptor(
                booleanDataSet,
                new String[]{"CODE"},
                new String[]{"DESCRIPTION"},
                new String[]{"BXI_ENABLED_ALT"},
                "DESCRIPTION",
                true));
        bxiEnabledAltDescColumn.setModel("SYS_CODE_DESC.BXI_ENABLED_ALT_DESC");

        // Array order sets the dataset's column order, which differs from the order the columns
        // were built in above. Each pick-list destination named above is one of the hidden code
        // columns in this array.
        dataSet.setColumns(new Column[]{
                          cpnTypeColumn,
                          descriptionColumn,
                          delivWarehReqdColumn,
                          delivWarehReqdDescColumn,
                          cpeAutoGenColumn,
                          cpeAutoGenDescColumn,
                          cpeAutoChkColumn,
                          cpeAutoChkDescColumn,
                          rcvWarehReqdColumn,
                          rcvWarehReqdDescColumn,
                          cprAutoChkColumn,
                          cprAutoGenColumn,
                          cprAutoGenDescColumn,
                          cprAutoChkDescColumn,
                          drDiffJgdColumn,
                          drDiffJgdDescColumn,
                          drDiffJgdAltColumn,
                          drDiffJgdAltDescColumn,
                          bxiEnabledColumn,
                          bxiEnabledDescColumn,
                          bxiEnabledAltColumn,
                          bxiEnabledAltDescColumn});

        // The window title is the data model's caption for CPN_TYPE rather than a literal.
        setTitle(DataModel.getDefault().getCaption("CPN_TYPE"));

        // The list pane is sized in row-height units, 30 rows wide by 15 tall; a 16-pixel row
        // gives 480 by 240 pixels.
        listTablePane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 30, 
                listTable.getRowHeight() * 15));
    }
    
    /**
     * Tells the base frame which entity class it edits, makes CPN_TYPE the only key column and
     * asks for a refresh when the frame opens. It then fetches the two system-code record sets.
     * The result puts BOOLEAN at index 0 and DR_ROLE at index 1, and prepared depends on that
     * order when it unpacks the array.
     */
    protected Object prepareData() throws Exception {
        entityClass = CpnType.class;
        keyColumns = new String[] {"CPN_TYPE"};
        
        refreshWhenOpened = true;
        
        RecordSet[] recordSets = new RecordSet[2];
        recordSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        recordSets[1] = SysCodeHelper.getRecordSet("DR_ROLE");
        return recordSets;
    }
    
    /**
     * Receives the array from prepareData; the casts and fixed indices assume a RecordSet array of
     * at least two elements. Loading fills the lookups that the pick-list columns already
     * reference.
     */
    protected void prepared(Object data) {
        RecordSet booleanRecordSet = ((RecordSet[])data)[0];
        RecordSet drRoleRecordSet = ((RecordSet[])data)[1];
        DataSetHelper.loadFromRecordSet(
                booleanDataSet, 
                booleanRecordSet);
        DataSetHelper.loadFromRecordSet(
                drRoleDataSet,
                drRoleRecordSet);
    }

    /**
     * Checks one permission code for each operation and assigns the result to the matching view,
     * insert, modify or delete flag of the base frame. Every call passes null and
     * Global.UNKNOWN_ID, and all four share one VariantHolder that is not read here afterwards.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder oHolder = new VariantHolder();
        canView = SysUserPaHelper.validate(
                null,
                "CPN_TYPE_VIEW",
                Global.UNKNOWN_ID,
                oHolder);
        canInsert = SysUserPaHelper.validate(
                null,
                "CPN_TYPE_ADD",
                Global.UNKNOWN_ID,
                oHolder);
        canModify = SysUserPaHelper.validate(
                null, 
                "CPN_TYPE_MODIFY",
                Global.UNKNOWN_ID,
                oHolder);
        canDelete = SysUserPaHelper.validate(
                null,
                "CPN_TYPE_DELETE",
                Global.UNKNOWN_ID, 
                oHolder);
    }
    
    /**
     * Tests the twelve required values in a fixed order and throws on the first empty one, so only
     * one missing field is reported per attempt; oldRow is not consulted. For the code columns it
     * tests the hidden value but passes the matching _DESC column to the exception. That points
     * the user at the visible pick-list column they can actually edit.
     */
    protected void validateData(ReadWriteRow row, ReadRow oldRow)
            throws Exception {
        if (row.getString("CPN_TYPE").length() == 0)
            throw new ColumnRequiredException(row.getColumn("CPN_TYPE"), listTable);
        if (row.getString("DESCRIPTION").length() == 0)
            throw new ColumnRequiredException(row.getColumn("DESCRIPTION"), listTable);
        // For example, a row with a key and description but no DELIV_WAREH_REQD code fails here,
        // and DELIV_WAREH_REQD_DESC is the column reported.
        if (row.getString("DELIV_WAREH_REQD").length() == 0)
            throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_REQD_DESC"), listTable);
        if (row.getString("RCV_WAREH_REQD").length() == 0)
            throw new ColumnRequiredException(row.getColumn("RCV_WAREH_REQD_DESC"), listTable);
        if (row.getString("CPE_AUTO_GEN").length() == 0)
            throw new ColumnRequiredException(row.getColumn("CPE_AUTO_GEN_DESC"), listTable);
        if (row.getString("CPE_AUTO_CHK").length() == 0)
            throw new ColumnRequiredException(row.getColumn("CPE_AUTO_CHK_DESC"), listTable);
        if (row.getString("CPR_AUTO_GEN").length() == 0)
            throw new ColumnRequiredException(row.getColumn("CPR_AUTO_GEN_DESC"), listTable);
        if (row.getString("CPR_AUTO_CHK").length() == 0)
            throw new ColumnRequiredException(row.getColumn("CPR_AUTO_CHK_DESC"), listTable);
        // The DR_DIFF_JGD check covers a DR_ROLE code, not a BOOLEAN one; the test is still only
        // for an empty string.
        if (row.getString("DR_DIFF_JGD").length() == 0)
            throw new ColumnRequiredException(row.getColumn("DR_DIFF_JGD_DESC"), listTable);
        if (row.getString("DR_DIFF_JGD_ALT").length() == 0)
            throw new ColumnRequiredException(row.getColumn("DR_DIFF_JGD_ALT_DESC"), listTable);
        if (row.getString("BXI_ENABLED").length() == 0)
            throw new ColumnRequiredException(row.getColumn("BXI_ENABLED_DESC"), listTable);
        // Last of the twelve checks; a row that passes all of them returns normally.
        if (row.getString("BXI_ENABLED_ALT").length() == 0)
            throw new ColumnRequiredException(row.getColumn("BXI_ENABLED_ALT_DESC"), listTable);
    }

}
