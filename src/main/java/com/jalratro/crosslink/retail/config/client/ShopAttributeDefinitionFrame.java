/*
 * Provides a single-table editing screen for SHOP_ATTR_DEF rows held in the inherited dataSet.
 * Code fields such as data type, character case, required flag and default source each get a
 * SYS_CODE_DESC description column whose pick list writes the chosen CODE back into the code
 * field. prepareData fetches four system-code record sets and prepared loads them by array index
 * into the lookup sets, so the two must keep the same order. checkPrivileges sets the view, add,
 * modify and delete flags, and validateData throws ColumnRequiredException at the first missing
 * required value.
 */
package com.jalratro.crosslink.retail.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.config.intf.ShopAttributeDefinition;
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

public class ShopAttributeDefinitionFrame extends SingleDataSetFrame {
    /**
     * Lookup rows for the BOOLEAN system code, used by VAL_REQD_DESC; empty until prepared() runs.
     */
    private StorageDataSet booleanSet;
    private StorageDataSet dataTypeSet;
    private StorageDataSet attrDfltSrcSet;
    private StorageDataSet charCaseSet;
  
    /**
     * Any exception from initColumns is printed and swallowed, so the frame is still built and
     * packed even if column setup stopped partway.
     */
    public ShopAttributeDefinitionFrame() {
        try {
            initColumns();
        } catch (Exception e) {
            e.printStackTrace();
        }
        advancedFilterModeEnabled = false;
        pack();
    }

    private void initColumns() throws Exception {
        booleanSet = new StorageDataSet();
        dataTypeSet = new StorageDataSet();
        attrDfltSrcSet = new StorageDataSet();
        charCaseSet = new StorageDataSet();

        // Each code column is paired with a description column; numeric and formula columns have
        // no pick list.
        Column ATTR_TYPE = new Column();
        Column LINE_NUM = new Column();
        Column ATTR_NAME = new Column();
        Column DATA_TYPE = new Column();
        Column DATA_TYPE_DESC = new Column();
        Column DATA_LEN = new Column();
        Column DATA_DEC = new Column();
        Column WIDTH = new Column();
        Column CHAR_CASE = new Column();
        Column CHAR_CASE_DESC = new Column();
        Column VAL_REQD = new Column();
        Column VAL_REQD_DESC = new Column();
        Column ATTR_DFLT_SRC  = new Column();
        Column ATTR_DFLT_SRC_DESC = new Column();
        Column DFLT_FML = new Column();
        Column EDT_FML = new Column();

        ATTR_TYPE.setHeaderForeground(SystemColor.activeCaption);
        ATTR_TYPE.setModel("SHOP_ATTR_DEF.ATTR_TYPE");
        LINE_NUM.setModel("SHOP_ATTR_DEF.LINE_NUM");
        ATTR_NAME.setHeaderForeground(SystemColor.activeCaption);
        ATTR_NAME.setModel("SHOP_ATTR_DEF.ATTR_NAME");
        DATA_TYPE.setModel("SHOP_ATTR_DEF.DATA_TYPE");
        DATA_TYPE.setVisible(0);
        DATA_TYPE_DESC.setHeaderForeground(SystemColor.activeCaption);
        DATA_TYPE_DESC.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
        // Rows of dataTypeSet are matched on CODE and listed by DESCRIPTION; the picked CODE is
        // written into DATA_TYPE, and true limits values to those in the list.
        DATA_TYPE_DESC.setPickList(new PickListDescriptor(dataTypeSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "DATA_TYPE" }, "DESCRIPTION", true));
        DATA_LEN.setHeaderForeground(SystemColor.activeCaption);
        DATA_LEN.setModel("SHOP_ATTR_DEF.DATA_LEN");
        DATA_DEC.setHeaderForeground(SystemColor.activeCaption);
        DATA_DEC.setModel("SHOP_ATTR_DEF.DATA_DEC");
        WIDTH.setHeaderForeground(SystemColor.activeCaption);
        WIDTH.setModel("SHOP_ATTR_DEF.WIDTH");
        CHAR_CASE.setModel("SHOP_ATTR_DEF.CHAR_CASE"); 
        CHAR_CASE.setVisible(0);
        CHAR_CASE_DESC.setHeaderForeground(SystemColor.activeCaption);
        CHAR_CASE_DESC.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
        CHAR_CASE_DESC.setPickList(new PickListDescriptor(charCaseSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "CHAR_CASE" }, "DESCRIPTION", true));
        VAL_REQD.setModel("SHOP_ATTR_DEF.VAL_REQD");
        VAL_REQD.setVisible(0);
        VAL_REQD_DESC.setModel("SYS_CODE_DESC.VAL_REQD_DESC");
        VAL_REQD_DESC.setHeaderForeground(SystemColor.activeCaption);
        VAL_REQD_DESC.setPickList(new PickListDescriptor(booleanSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "VAL_REQD" }, "DESCRIPTION", true));
        ATTR_DFLT_SRC.setModel("SHOP_ATTR_DEF.ATTR_DFLT_SRC");
        ATTR_DFLT_SRC.setVisible(0);
        ATTR_DFLT_SRC_DESC.setModel("SYS_CODE_DESC.ATTR_DFLT_SRC_DESC");
        ATTR_DFLT_SRC_DESC.setPickList(new PickListDescriptor(attrDfltSrcSet,
                new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "ATTR_DFLT_SRC" }, "DESCRIPTION", true));
        // This description column also gets setVisible(0), after its pick list is attached.
        ATTR_DFLT_SRC_DESC.setVisible(0);
        DFLT_FML.setModel("SHOP_ATTR_DEF.DFLT_FML");
        DFLT_FML.setVisible(0);
        EDT_FML.setModel("SHOP_ATTR_DEF.EDT_FML");

        dataSet.setColumns(new Column[] { ATTR_TYPE, LINE_NUM, ATTR_NAME, DATA_TYPE,
            DATA_TYPE_DESC, DATA_LEN, DATA_DEC, WIDTH, CHAR_CASE, CHAR_CASE_DESC, VAL_REQD, 
            VAL_REQD_DESC, ATTR_DFLT_SRC, ATTR_DFLT_SRC_DESC, DFLT_FML, EDT_FML });
        
        // The data set is opened here, after setColumns, so it opens with the full column list.
        dataSet.open();

        setTitle(DataModel.getDefault().getCaption("SHOP_ATTR_DEF"));

        // Pane size scales with row height: a 16-pixel row gives 560 by 288 pixels.
        listTablePane.setPreferredSize(new Dimension(
                listTable.getRowHeight() * 35,
                listTable.getRowHeight() * 18));
    }
 
    /**
     * ATTR_TYPE is the only key column and no unique columns are set. entityClass and keyColumns
     * are assigned before the lookups are fetched, and refreshWhenOpened only after all four
     * fetches return.
     */
    protected Object prepareData() throws Exception {
        entityClass = ShopAttributeDefinition.class;
        keyColumns = new String[] { "ATTR_TYPE" };

        // Index order (BOOLEAN, DATA_TYPE, ATTR_DFLT_SRC, CHAR_CASE) must match the index order
        // used in prepared.
        RecordSet[] rss = new RecordSet[4];
        rss[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        rss[1] = SysCodeHelper.getRecordSet("DATA_TYPE");
        rss[2] = SysCodeHelper.getRecordSet("ATTR_DFLT_SRC");
        rss[3] = SysCodeHelper.getRecordSet("CHAR_CASE");

        refreshWhenOpened = true;

        return rss;
    }

    /**
     * Expects the four-element RecordSet array from prepareData and loads each entry into the
     * lookup set with the same index.
     */
    protected void prepared(Object data) throws Exception {
        RecordSet[] rss = (RecordSet[])data;

        DataSetHelper.loadFromRecordSet(booleanSet, rss[0]);
        DataSetHelper.loadFromRecordSet(dataTypeSet, rss[1]);
        DataSetHelper.loadFromRecordSet(attrDfltSrcSet, rss[2]);
        DataSetHelper.loadFromRecordSet(charCaseSet, rss[3]);
    }

    /**
     * Each flag comes from its own SHOP_ATTR_DEF privilege name, with one VariantHolder passed to
     * all four calls.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder actions = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "SHOP_ATTR_DEF_VIEW", Global.UNKNOWN_ID, actions);
        canInsert = SysUserPaHelper.validate(null, "SHOP_ATTR_DEF_ADD", Global.UNKNOWN_ID, actions);
        canModify = SysUserPaHelper.validate(null, "SHOP_ATTR_DEF_MODIFY", Global.UNKNOWN_ID, actions);
        canDelete = SysUserPaHelper.validate(null, "SHOP_ATTR_DEF_DELETE", Global.UNKNOWN_ID, actions);
    }

    /**
     * Text fields are trimmed first, so a value of only spaces fails; the first failing field
     * throws. For coded fields the exception names the code column, not its description column.
     */
    protected void validateData(ReadWriteRow rwRow, ReadRow oldRow)
            throws Exception {
        if (rwRow.getString("ATTR_TYPE").trim().length() == 0) {
            throw new ColumnRequiredException(rwRow.getColumn("ATTR_TYPE"),
                    listTable);
        }
        if (rwRow.getString("ATTR_NAME").trim().length() == 0) {
            throw new ColumnRequiredException(rwRow.getColumn("ATTR_NAME"),
                    listTable);
        }
        if (rwRow.getString("DATA_TYPE").trim().length() == 0) {
            throw new ColumnRequiredException(rwRow.getColumn("DATA_TYPE"),
                    listTable);
        }
        // Numeric fields are checked only for null, so a value of 0 passes for DATA_LEN, DATA_DEC
        // and WIDTH.
        if (rwRow.isNull("DATA_LEN")) {
          throw new ColumnRequiredException(rwRow.getColumn("DATA_LEN"),
                  listTable);
        }
        if (rwRow.isNull("DATA_DEC")) {
            throw new ColumnRequiredException(rwRow.getColumn("DATA_DEC"),
                    listTable);
        }
        if (rwRow.isNull("WIDTH")) {
            throw new ColumnRequiredException(rwRow.getColumn("WIDTH"),
                    listTable);
        }
        if (rwRow.getString("CHAR_CASE").trim().length() == 0) {
            throw new ColumnRequiredException(rwRow.getColumn("CHAR_CASE"),
                    listTable);
        }
        if (rwRow.getString("VAL_REQD").trim().length() == 0) {
            throw new ColumnRequiredException(rwRow.getColumn("VAL_REQD"),
                    listTable);
        }
    }
}
