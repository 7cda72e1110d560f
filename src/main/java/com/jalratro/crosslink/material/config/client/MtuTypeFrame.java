/*
 * Sets up the MTU_TYPE maintenance grid on top of SingleDataSetFrame: ten table columns, a single
 * boolean lookup, four permission flags and the required-field checks. The constructor builds the
 * columns with an empty lookup set. prepareData returns a one-element RecordSet array holding the
 * BOOLEAN system codes, and prepared casts that array back and loads it into booleanCodeDataSet,
 * which fills all eight flag pick lists at once. checkPrivileges sets the view, add, modify and
 * delete flags from the MTU_TYPE_* rights. validateData rejects a row whose key, description or
 * any of the eight flags is empty.
 */
package com.jalratro.crosslink.material.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.material.config.intf.MtuType;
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
 * Maintenance frame for MTU_TYPE rows. Every flag is stored as a hidden BOOLEAN code column and
 * edited through a visible description picked from the shared boolean code set.
 */
public class MtuTypeFrame extends SingleDataSetFrame {

    /**
     * The only lookup in this frame. Every pick list keeps a reference to this instance, so it
     * must be refilled in place; assigning a new StorageDataSet to the field later would leave the
     * pick lists pointing at the old, empty one.
     */
    private StorageDataSet booleanCodeDataSet;

    public MtuTypeFrame() {
        // Columns and the preferred pane size have to exist before pack(), because pack() sizes
        // the window from the preferred sizes of its components.
        initColumns();

        advancedFilterModeEnabled = false;

        // The window comes out about 30 by 15 table rows, because initColumns set that preferred
        // size on listTablePane.
        pack();
    }

    /**
     * Creates the boolean lookup set before any pick list refers to it. prepared() fills it later.
     */
    private void initColumns() {
        this.booleanCodeDataSet = new StorageDataSet();
        Column mtuTypeColumn;
        Column descriptionColumn;
        Column delivUnitReqdColumn;
        Column delivUnitReqdDescColumn;
        Column delivWarehReqdColumn;
        Column delivWarehReqdDescColumn;
        Column mrqAutoGenColumn;
        Column mrqAutoGenDescColumn;
        Column mrqAutoChkColumn;
        Column mrqAutoChkDescColumn;
        Column rcvUnitReqdColumn;
        Column rcvUnitReqdDescColumn;
        Column rcvWarehReqdColumn;
        Column rcvWarehReqdDescColumn;
        Column mavAutoGenColumn;
        Column mavAutoGenDescColumn;
        Column mavAutoChkColumn;
        Column mavAutoChkDescColumn;
        Column epClsReqdColumn;
        Column epClsReqdDescColumn;

        // The key column. Its header uses the system activeCaption color, as the description
        // columns below do; DESCRIPTION keeps the default header color even though validateData
        // requires it too.
        mtuTypeColumn = new Column();
        mtuTypeColumn.setModel("MTU_TYPE.MTU_TYPE");
        mtuTypeColumn.setHeaderForeground(java.awt.SystemColor.activeCaption);

        descriptionColumn = new Column();
        descriptionColumn.setModel("MTU_TYPE.DESCRIPTION");


        // Hidden with setVisible(0), so the user never types a flag code directly; the value only
        // arrives through the pick list on the description column that follows.
        delivUnitReqdColumn = new Column();
        delivUnitReqdColumn.setModel("MTU_TYPE.DELIV_UNIT_REQD");
        delivUnitReqdColumn.setVisible(0);

        // The model name comes from SYS_CODE_DESC, not MTU_TYPE, so this visible column shows a
        // readable description while the hidden column above keeps the stored code.
        delivUnitReqdDescColumn = new Column();
        delivUnitReqdDescColumn.setModel("SYS_CODE_DESC.DELIV_UNIT_REQD_DESC");
        delivUnitReqdDescColumn.setHeaderForeground(java.awt.SystemColor.activeCaption);
        // All eight pick lists share booleanCodeDataSet. Each one writes the chosen CODE into its
        // own hidden flag column, named in the third array.
        delivUnitReqdDescColumn.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DELIV_UNIT_REQD"},
                "DESCRIPTION", true));

        // Same pattern as the pair above: a hidden MTU_TYPE flag column, then a visible
        // SYS_CODE_DESC column whose pick list writes into it.
        delivWarehReqdColumn = new Column();
        delivWarehReqdColumn.setModel("MTU_TYPE.DELIV_WAREH_REQD");
        delivWarehReqdColumn.setVisible(0);

        delivWarehReqdDescColumn = new Column();
        delivWarehReqdDescColumn.setModel("SYS_CODE_DESC.DELIV_WAREH_REQD_DESC");
        delivWarehReqdDescColumn.setHeaderForeground(java.awt.SystemColor.activeCaption);
        delivWarehReqdDescColumn.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DELIV_WAREH_REQD"},
                "DESCRIPTION", true));

        mrqAutoGenColumn = new Column();
        mrqAutoGenColumn.setModel("MTU_TYPE.MRQ_AUTO_GEN");
        mrqAutoGenColumn.setVisible(0);

        mrqAutoGenDescColumn = new Column();
        mrqAutoGenDescColumn.setModel("SYS_CODE_DESC.MRQ_AUTO_GEN_DESC");
        mrqAutoGenDescColumn.setHeaderForeground(java.awt.SystemColor.activeCaption);
        mrqAutoGenDescColumn.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"MRQ_AUTO_GEN"},
                "DESCRIPTION", true));

        // Besides its pick list, this pair differs from the others only in the width set on its
        // description column.
        mrqAutoChkColumn = new Column();
        mrqAutoChkColumn.setModel("MTU_TYPE.MRQ_AUTO_CHK");
        mrqAutoChkColumn.setVisible(0);

        mrqAutoChkDescColumn = new Column();
        mrqAutoChkDescColumn.setModel("SYS_CODE_DESC.MRQ_AUTO_CHK_DESC");
        mrqAutoChkDescColumn.setHeaderForeground(java.awt.SystemColor.activeCaption);
        mrqAutoChkDescColumn.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"MRQ_AUTO_CHK"},
                "DESCRIPTION", true));
        // Widens only this description column. All the other columns keep their default width.
        mrqAutoChkDescColumn.setWidth(14);

        rcvUnitReqdColumn = new Column();
        rcvUnitReqdColumn.setModel("MTU_TYPE.RCV_UNIT_REQD");
        rcvUnitReqdColumn.setVisible(0);

        rcvUnitReqdDescColumn = new Column();
        rcvUnitReqdDescColumn.setModel("SYS_CODE_DESC.RCV_UNIT_REQD_DESC");
        rcvUnitReqdDescColumn.setHeaderForeground(java.awt.SystemColor.activeCaption);
        rcvUnitReqdDescColumn.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"RCV_UNIT_REQD"},
                "DESCRIPTION", true));

        rcvWarehReqdColumn = new Column();
        rcvWarehReqdColumn.setModel("MTU_TYPE.RCV_WAREH_REQD");
        rcvWarehReqdColumn.setVisible(0);

        rcvWarehReqdDescColumn = new Column();
        rcvWarehReqdDescColumn.setModel("SYS_CODE_DESC.RCV_WAREH_REQD_DESC");
        rcvWarehReqdDescColumn.setHeaderForeground(java.awt.SystemColor.activeCaption);
        rcvWarehReqdDescColumn.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"RCV_WAREH_REQD"},
                "DESCRIPTION", true));

        mavAutoGenColumn = new Column();
        mavAutoGenColumn.setModel("MTU_TYPE.MAV_AUTO_GEN");
        mavAutoGenColumn.setVisible(0);

        mavAutoGenDescColumn = new Column();
        mavAutoGenDescColumn.setModel("SYS_CODE_DESC.MAV_AUTO_GEN_DESC");
        mavAutoGenDescColumn.setHeaderForeground(java.awt.SystemColor.activeCaption);
        mavAutoGenDescColumn.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"MAV_AUTO_GEN"},
                "DESCRIPTION", true));

        mavAutoChkColumn = new Column();
        mavAutoChkColumn.setModel("MTU_TYPE.MAV_AUTO_CHK");
        mavAutoChkColumn.setVisible(0);

        mavAutoChkDescColumn = new Column();
        mavAutoChkDescColumn.setModel("SYS_CODE_DESC.MAV_AUTO_CHK_DESC");
        mavAutoChkDescColumn.setHeaderForeground(java.awt.SystemColor.activeCaption);
        mavAutoChkDescColumn.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"MAV_AUTO_CHK"},
                "DESCRIPTION", true));

        // The last pair. Adding a flag means adding both columns, a pick list pointing at
        // booleanCodeDataSet, an entry in the setColumns array and a check in validateData.
        epClsReqdColumn = new Column();
        epClsReqdColumn.setModel("MTU_TYPE.EP_CLS_REQD");
        epClsReqdColumn.setVisible(0);

        epClsReqdDescColumn = new Column();
        epClsReqdDescColumn.setModel("SYS_CODE_DESC.EP_CLS_REQD_DESC");
        epClsReqdDescColumn.setHeaderForeground(java.awt.SystemColor.activeCaption);
        epClsReqdDescColumn.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EP_CLS_REQD"},
                "DESCRIPTION", true));

        // Each hidden flag column comes before its description column. The pick lists and
        // validateData look up columns by these model names.
        dataSet.setColumns(new Column[] {
                           mtuTypeColumn,
                           descriptionColumn,
                           delivUnitReqdColumn,
                           delivUnitReqdDescColumn,
                           delivWarehReqdColumn,
                           delivWarehReqdDescColumn,
                           mrqAutoGenColumn,
                           mrqAutoGenDescColumn,
                           mrqAutoChkColumn,
                           mrqAutoChkDescColumn,
                           rcvUnitReqdColumn,
                           rcvUnitReqdDescColumn,
                           rcvWarehReqdColumn,
                           rcvWarehReqdDescColumn,
                           mavAutoGenColumn,
                           mavAutoGenDescColumn,
                           mavAutoChkColumn,
                           mavAutoChkDescColumn,
                           epClsReqdColumn,
                           epClsReqdDescColumn});
        // The pane is sized in row heights, so it follows the table font: 30 rows by 15 rows.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 30,
                                                          this.listTable.
                                                          getRowHeight() * 15));

        // The title is read from the data model's caption for MTU_TYPE rather than written here as
        // fixed text.
        this.setTitle(DataModel.getDefault().getCaption("MTU_TYPE"));
    }

    @Override
	protected Object prepareData() throws Exception {
        entityClass = MtuType.class;
        keyColumns = new String[] {"MTU_TYPE"};
        uniqueColumns = new String[] {"MTU_TYPE"};
        refreshWhenOpened = true;

        // Also marks MTU_TYPE as both the key and the unique column, and asks the frame to reload
        // on open.
        RecordSet[] recordSets = new RecordSet[1];
        // BOOLEAN is the only lookup fetched. Unlike MrqTypeFrame, no remote list call is made
        // here. If SysCodeHelper throws, the exception leaves prepareData unchanged, because the
        // method declares throws Exception.
        recordSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");

        // prepared reads index 0 of this array. Adding a lookup means making the array longer here
        // and reading the new index there.
        return recordSets;
    }

    @Override
	protected void prepared(Object data) {
        // The cast matches the RecordSet[] that prepareData returns; any other shape would fail
        // here with a ClassCastException.
        RecordSet[] recordSets = (RecordSet[]) data;

        // The BOOLEAN codes are loaded without filtering, unlike the DOC_TYPE codes in
        // MrqTypeFrame, so every flag column offers the same choices.
        DataSetHelper.loadFromRecordSet(this.booleanCodeDataSet, recordSets[0]);
    }

    @Override
	protected void checkPrivileges() throws Exception {
        // A null entity hint together with Global.UNKNOWN_ID checks the rights without tying them
        // to any particular MTU_TYPE row.
        java.lang.Object entityHint = null;
        java.math.BigDecimal referenceId = Global.UNKNOWN_ID;
        // One holder is passed to all four checks, and nothing here reads it afterwards.
        VariantHolder errorHolder = new VariantHolder();

        // Each right is checked separately, so a user can, for example, view rows but not modify
        // or delete them.
        canView = SysUserPaHelper.validate(entityHint, "MTU_TYPE_VIEW", referenceId,
                                           errorHolder);
        canInsert = SysUserPaHelper.validate(entityHint, "MTU_TYPE_ADD", referenceId,
                                             errorHolder);
        canModify = SysUserPaHelper.validate(entityHint, "MTU_TYPE_MODIFY",
                                             referenceId, errorHolder);
        canDelete = SysUserPaHelper.validate(entityHint, "MTU_TYPE_DELETE",
                                             referenceId, errorHolder);

    }

    @Override
	protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
        // The key and the description are visible columns, so their errors name the columns
        // themselves.
        if (row.getString("MTU_TYPE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("MTU_TYPE"),
                                              this.listTable);
        }
        if (row.getString("DESCRIPTION").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("DESCRIPTION"),
                                              this.listTable);
        }
        // The flag checks run in column order, so the first empty flag in the grid is the one
        // reported.
        if (row.getString("DELIV_UNIT_REQD").length() == 0) {
            // The flag column is hidden, so the error names its visible _DESC column, the cell
            // where the user can actually choose a value.
            throw new ColumnRequiredException(row.getColumn("DELIV_UNIT_REQD_DESC"),
                                              this.listTable);
        }
        if (row.getString("DELIV_WAREH_REQD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_REQD_DESC"),
                                              this.listTable);
        }
        if (row.getString("MRQ_AUTO_GEN").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("MRQ_AUTO_GEN_DESC"),
                                              this.listTable);
        }
        if (row.getString("MRQ_AUTO_CHK").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("MRQ_AUTO_CHK_DESC"),
                                              this.listTable);
        }
        if (row.getString("RCV_UNIT_REQD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("RCV_UNIT_REQD_DESC"),
                                              this.listTable);
        }
        if (row.getString("RCV_WAREH_REQD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("RCV_WAREH_REQD_DESC"),
                                              this.listTable);
        }
        if (row.getString("MAV_AUTO_GEN").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("MAV_AUTO_GEN_DESC"),
                                              this.listTable);
        }
        if (row.getString("MAV_AUTO_CHK").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("MAV_AUTO_CHK_DESC"),
                                              this.listTable);
        }
        // The last check. A row passes only when all ten strings tested here are non-empty, and
        // then the method returns normally.
        if (row.getString("EP_CLS_REQD").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("EP_CLS_REQD_DESC"),
                                              this.listTable);
        }

    }
}
