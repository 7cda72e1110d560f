/*
 * Edits ARQ_TYPE rows in a single-table list frame whose yes/no style columns are stored as codes
 * but shown as descriptions. initLayout defines the grid columns and pairs each hidden code column
 * with a visible description column that looks up codeDataSet. prepareData declares the entity,
 * key and unique columns and fetches the BOOLEAN system codes, which prepared copies into
 * codeDataSet so the pick lists have rows to offer. checkPrivileges sets the view, add, modify and
 * delete flags, and validateData rejects a row with an empty required column before it is
 * accepted.
 */
package com.jalratro.crosslink.generalaffairs.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.generalaffairs.config.intf.ArqType;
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

public class ArqTypeFrame extends SingleDataSetFrame {
    /**
     * Holds the BOOLEAN system codes; all four description columns read CODE and DESCRIPTION from
     * it for their pick lists, so it stays empty until prepared loads it.
     */
    private StorageDataSet codeDataSet;

    public ArqTypeFrame() {
        initLayout();

        advancedFilterModeEnabled = false;

        // pack runs after initLayout, so the window size follows the preferred size that
        // initLayout set on listTablePane.
        pack();
    }

    private void initLayout() {
        codeDataSet = new StorageDataSet();

        Column arqType = new Column();

        arqType.setModel("ARQ_TYPE.ARQ_TYPE");
        arqType.setHeaderForeground(SystemColor.activeCaption);

        Column description = new Column();

        description.setHeaderForeground(SystemColor.activeCaption);
        description.setModel("ARQ_TYPE.DESCRIPTION");

        Column delivWarehReqd = new Column();

        delivWarehReqd.setModel("ARQ_TYPE.DELIV_WAREH_REQD");
        // The stored code stays hidden; users see and edit it only through the
        // DELIV_WAREH_REQD_DESC column below.
        delivWarehReqd.setVisible(0);

        Column delivWarehReqdDesc = new Column();

        delivWarehReqdDesc.setModel("SYS_CODE_DESC.DELIV_WAREH_REQD_DESC");
        delivWarehReqdDesc.setHeaderForeground(SystemColor.activeCaption);
        // Choosing a DESCRIPTION from codeDataSet writes its matching CODE into the hidden
        // DELIV_WAREH_REQD column; the same pairing repeats for BXI_ENABLED, BXI_ENABLED_ALT and
        // ACTIVE.
        delivWarehReqdDesc.setPickList(new PickListDescriptor(codeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"DELIV_WAREH_REQD"}, "DESCRIPTION", true));

        Column bxiEnabled = new Column();

        bxiEnabled.setModel("ARQ_TYPE.BXI_ENABLED");
        bxiEnabled.setVisible(0);

        Column bxiEnabledDesc = new Column();

        bxiEnabledDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
        bxiEnabledDesc.setHeaderForeground(SystemColor.activeCaption);
        bxiEnabledDesc.setPickList(new PickListDescriptor(codeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));

        Column bxiEnabledAlt = new Column();

        bxiEnabledAlt.setModel("ARQ_TYPE.BXI_ENABLED_ALT");
        bxiEnabledAlt.setVisible(0);

        Column bxiEnabledAltDesc = new Column();

        bxiEnabledAltDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_ALT_DESC");
        bxiEnabledAltDesc.setHeaderForeground(SystemColor.activeCaption);
        bxiEnabledAltDesc.setPickList(new PickListDescriptor(codeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"BXI_ENABLED_ALT"}, "DESCRIPTION", true));

        Column active = new Column();

        active.setModel("ARQ_TYPE.ACTIVE");
        active.setVisible(0);

        Column activeDesc = new Column();

        activeDesc.setModel("SYS_CODE_DESC.ACTIVE_DESC");
        activeDesc.setHeaderForeground(SystemColor.activeCaption);
        activeDesc.setWidth(4);
        activeDesc.setPickList(new PickListDescriptor(codeDataSet,
                new String[] {"CODE"}, new String[] {"DESCRIPTION"},
                new String[] {"ACTIVE"}, "DESCRIPTION", true));
        // The array order sets the column order of dataSet, so each hidden code column sits just
        // before its description column.
        dataSet.setColumns(new Column[] {arqType, description, delivWarehReqd,
                                delivWarehReqdDesc, bxiEnabled, bxiEnabledDesc,
                                bxiEnabledAlt, bxiEnabledAltDesc, active,
                                activeDesc});
        // Sized in row heights, 30 wide by 15 tall; with a row height of 16 the pane asks for 480
        // by 240 pixels.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() *
                30, listTable.getRowHeight() * 15));
        setTitle(DataModel.getDefault().getCaption("ARQ_TYPE"));
    }

    protected Object prepareData() throws Exception {
        entityClass = ArqType.class;
        // ARQ_TYPE alone identifies a row and is also the only column declared unique.
        keyColumns = new String[] {"ARQ_TYPE"};
        uniqueColumns = new String[] {"ARQ_TYPE"};
        refreshWhenOpened = true;

        // prepared casts its argument to RecordSet, matching this return value; its rows become
        // the choices of every pick list.
        return SysCodeHelper.getRecordSet("BOOLEAN");
    }

    protected void prepared(Object data) {
        RecordSet rds = (RecordSet) data;

        // Until this load the description columns have no codes to look up.
        DataSetHelper.loadFromRecordSet(codeDataSet, rds);
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder vCode = new VariantHolder();

        canView = SysUserPaHelper.validate(null,
                                           "ARQ_TYPE_VIEW",
                                           Global.UNKNOWN_ID, vCode);
        canInsert = SysUserPaHelper.validate(null,
                                             "ARQ_TYPE_ADD",
                                             Global.UNKNOWN_ID, vCode);
        canModify = SysUserPaHelper.validate(null,
                                             "ARQ_TYPE_MODIFY",
                                             Global.UNKNOWN_ID, vCode);
        canDelete = SysUserPaHelper.validate(null,
                                             "ARQ_TYPE_DELETE",
                                             Global.UNKNOWN_ID, vCode);
    }

    protected void validateData(ReadWriteRow row, ReadRow oldRow) throws
            Exception {
        // Checks run in column order and stop at the first empty column, so a row missing both
        // ARQ_TYPE and DESCRIPTION reports only ARQ_TYPE.
        if (row.getString("ARQ_TYPE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("ARQ_TYPE"),
                    listTable);
        }

        if (row.getString("DESCRIPTION").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("DESCRIPTION"),
                    listTable);
        }

        if (row.getString("DELIV_WAREH_REQD").length() ==
                0) {
            throw new ColumnRequiredException(row.getColumn(
                    "DELIV_WAREH_REQD"), listTable);
        }

        if (row.getString("BXI_ENABLED").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"),
                    listTable);
        }

        if (row.getString("BXI_ENABLED_ALT").length() ==
                0) {
            throw new ColumnRequiredException(row.getColumn(
                    "BXI_ENABLED_ALT"), listTable);
        }

        // Defaults to active when left empty
        if (row.getString("ACTIVE").length() == 0) {
            row.setString("ACTIVE", "T");
        }
    }
}
