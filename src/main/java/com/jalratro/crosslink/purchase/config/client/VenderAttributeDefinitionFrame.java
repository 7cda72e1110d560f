/*
 * Edits attribute definition rows from the VDR_ATTR_DEF model in a single data set grid. initUi
 * binds sixteen columns to model names, four of them description columns whose pick lists draw on
 * four lookup data sets. prepareData names the entity class and key, then fetches four code record
 * sets, and prepared loads them into those lookup sets in the same index order. checkPrivileges
 * sets the four access flags, and validateData rejects a row whose required fields are blank or
 * null.
 */
package com.jalratro.crosslink.purchase.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.purchase.config.intf.VenderAttributeDefinition;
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

public class VenderAttributeDefinitionFrame extends SingleDataSetFrame {

    /**
     * Lookup rows for the VAL_REQD pick list, filled from index 0 in prepared.
     */
    private StorageDataSet booleanSet;

    /**
     * Lookup rows for the DATA_TYPE pick list, filled from index 1.
     */
    private StorageDataSet dataTypeSet;

    /**
     * Lookup rows for the ATTR_DFLT_SRC pick list, filled from index 2.
     */
    private StorageDataSet attrDfltSrcSet;

    /**
     * Lookup rows for the CHAR_CASE pick list, filled from index 3.
     */
    private StorageDataSet charCaseSet;

    public VenderAttributeDefinitionFrame() {
        // A failure in initUi is only printed, so the frame is still packed, possibly with an
        // incomplete column set.
        try {
            this.initUi();
        } catch (Exception e) {
            e.printStackTrace();
        }

        advancedFilterModeEnabled = false;

        this.pack();
    }

    /**
     * The four lookup sets are created first because the pick list descriptors below keep
     * references to them; they stay empty until prepared loads them.
     */
    private void initUi() throws Exception {
        booleanSet = new StorageDataSet();

        dataTypeSet = new StorageDataSet();

        attrDfltSrcSet = new StorageDataSet();

        charCaseSet = new StorageDataSet();

        Column attrType = new Column();

        // An activeCaption header marks a value that validateData requires; for hidden code
        // columns the mark sits on the visible description column instead.
        attrType.setHeaderForeground(SystemColor.activeCaption);
        attrType.setModel("VDR_ATTR_DEF.ATTR_TYPE");

        Column lineNum = new Column();

        lineNum.setModel("VDR_ATTR_DEF.LINE_NUM");

        Column attrName = new Column();

        attrName.setHeaderForeground(SystemColor.activeCaption);
        attrName.setModel("VDR_ATTR_DEF.ATTR_NAME");

        Column dataType = new Column();

        dataType.setModel("VDR_ATTR_DEF.DATA_TYPE");
        // Hidden, so the user sets the code through dataTypeDesc, whose pick list writes the
        // chosen CODE here.
        dataType.setVisible(0);

        Column dataTypeDesc = new Column();

        dataTypeDesc.setHeaderForeground(SystemColor.activeCaption);
        dataTypeDesc.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
        // The chosen dataTypeSet row's CODE is copied into DATA_TYPE, DESCRIPTION is shown, and
        // true makes entries match a list row.
        dataTypeDesc.setPickList(new PickListDescriptor(this.dataTypeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "DATA_TYPE" }, "DESCRIPTION", true));

        Column dataLen = new Column();

        dataLen.setHeaderForeground(SystemColor.activeCaption);
        dataLen.setModel("VDR_ATTR_DEF.DATA_LEN");

        Column dataDec = new Column();

        dataDec.setHeaderForeground(SystemColor.activeCaption);
        dataDec.setModel("VDR_ATTR_DEF.DATA_DEC");

        Column width = new Column();

        width.setHeaderForeground(SystemColor.activeCaption);
        width.setModel("VDR_ATTR_DEF.WIDTH");

        Column charCase = new Column();

        charCase.setModel("VDR_ATTR_DEF.CHAR_CASE");
        charCase.setVisible(0);

        Column charCaseDesc = new Column();

        charCaseDesc.setHeaderForeground(SystemColor.activeCaption);
        charCaseDesc.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
        charCaseDesc.setPickList(new PickListDescriptor(this.charCaseSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "CHAR_CASE" }, "DESCRIPTION", true));

        Column valReqd = new Column();

        valReqd.setModel("VDR_ATTR_DEF.VAL_REQD");
        valReqd.setVisible(0);

        Column valReqdDesc = new Column();

        valReqdDesc.setModel("SYS_CODE_DESC.VAL_REQD_DESC");
        valReqdDesc.setHeaderForeground(SystemColor.activeCaption);
        valReqdDesc.setPickList(new PickListDescriptor(this.booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "VAL_REQD" }, "DESCRIPTION", true));

        Column dfltSrc = new Column();

        dfltSrc.setModel("VDR_ATTR_DEF.ATTR_DFLT_SRC");
        dfltSrc.setVisible(0);

        Column dfltSrcDesc = new Column();

        dfltSrcDesc.setModel("SYS_CODE_DESC.ATTR_DFLT_SRC_DESC");
        dfltSrcDesc.setPickList(new PickListDescriptor(this.attrDfltSrcSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "ATTR_DFLT_SRC" }, "DESCRIPTION", true));
        // Also hidden, so ATTR_DFLT_SRC has no visible editor in the grid even though its pick
        // list is set up.
        dfltSrcDesc.setVisible(0);

        Column dfltFml = new Column();

        dfltFml.setModel("VDR_ATTR_DEF.DFLT_FML");
        dfltFml.setVisible(0);

        Column edtFml = new Column();

        // Left visible, unlike dfltFml above.
        edtFml.setModel("VDR_ATTR_DEF.EDT_FML");

        // Array order sets grid column order; columns must be set before open.
        this.dataSet.setColumns(new Column[] { attrType, lineNum, attrName,
                dataType, dataTypeDesc, dataLen, dataDec, width, charCase,
                charCaseDesc, valReqd, valReqdDesc, dfltSrc, dfltSrcDesc,
                dfltFml, edtFml });
        this.dataSet.open();
        this.setTitle(DataModel.getDefault().getCaption("VDR_ATTR_DEF"));
        // Sized in row-height units, 35 wide by 18 high; a 20-pixel row gives 700 by 360.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable
                .getRowHeight() * 35, this.listTable.getRowHeight() * 18));
    }

    protected Object prepareData() throws Exception {
        // ATTR_TYPE is the only key column.
        this.entityClass = VenderAttributeDefinition.class;
        this.keyColumns = new String[] { "ATTR_TYPE" };

        // Index order here must match the indexes prepared reads.
        RecordSet[] result = new RecordSet[4];

        result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        result[1] = SysCodeHelper.getRecordSet("DATA_TYPE");
        result[2] = SysCodeHelper.getRecordSet("ATTR_DFLT_SRC");
        result[3] = SysCodeHelper.getRecordSet("CHAR_CASE");
        this.refreshWhenOpened = true;

        return result;
    }

    protected void prepared(Object preparedData) throws Exception {
        // The cast and indexes 0 to 3 depend on the array built in prepareData.
        RecordSet[] data = (RecordSet[]) preparedData;

        DataSetHelper.loadFromRecordSet(this.booleanSet, data[0]);
        DataSetHelper.loadFromRecordSet(this.dataTypeSet, data[1]);
        DataSetHelper.loadFromRecordSet(this.attrDfltSrcSet, data[2]);
        DataSetHelper.loadFromRecordSet(this.charCaseSet, data[3]);
    }

    protected void checkPrivileges() throws Exception {
        // One holder is passed to all four checks.
        VariantHolder unitId = new VariantHolder();

        this.canView = SysUserPaHelper.validate(null, "VENDER_ATTR_DEF_VIEW", Global.UNKNOWN_ID, unitId);
        this.canInsert = SysUserPaHelper.validate(null, "VENDER_ATTR_DEF_ADD", Global.UNKNOWN_ID, unitId);
        this.canModify = SysUserPaHelper.validate(null, "VENDER_ATTR_DEF_MODIFY", Global.UNKNOWN_ID, unitId);
        this.canDelete = SysUserPaHelper.validate(null, "VENDER_ATTR_DEF_DELETE", Global.UNKNOWN_ID, unitId);
    }

    /**
     * Checks run in order and the first failure throws, naming that column and the list table;
     * LINE_NUM, ATTR_DFLT_SRC, DFLT_FML and EDT_FML are not checked.
     */
    protected void validateData(ReadWriteRow row, ReadRow oldRow)
            throws Exception {
        // Trimming makes a value of spaces count as blank, so "  " fails like "".
        if (row.getString("ATTR_TYPE").trim().equals(""))
            throw new ColumnRequiredException(row.getColumn("ATTR_TYPE"),
                    this.listTable);

        if (row.getString("ATTR_NAME").trim().equals(""))
            throw new ColumnRequiredException(row.getColumn("ATTR_NAME"),
                    this.listTable);

        if (row.getString("DATA_TYPE").trim().equals(""))
            throw new ColumnRequiredException(row.getColumn("DATA_TYPE"),
                    this.listTable);

        // Numeric fields fail only when null, so 0 passes.
        if (row.isNull("DATA_LEN"))
            throw new ColumnRequiredException(row.getColumn("DATA_LEN"),
                    this.listTable);

        if (row.isNull("DATA_DEC"))
            throw new ColumnRequiredException(row.getColumn("DATA_DEC"),
                    this.listTable);

        if (row.isNull("WIDTH"))
            throw new ColumnRequiredException(row.getColumn("WIDTH"),
                    this.listTable);

        if (row.getString("CHAR_CASE").trim().equals(""))
            throw new ColumnRequiredException(row.getColumn("CHAR_CASE"),
                    this.listTable);

        if (row.getString("VAL_REQD").trim().equals(""))
            throw new ColumnRequiredException(row.getColumn("VAL_REQD"),
                    this.listTable);
    }
}
