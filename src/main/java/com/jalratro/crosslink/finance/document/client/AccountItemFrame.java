/*
 * Maintains AC_ITEM rows in a single-table grid. The type and status are stored as codes in hidden
 * columns and shown through description columns, whose pick lists draw from two local code
 * datasets. `prepareData` fetches the two code sets, and the base frame hands them to `prepared`,
 * which loads them by position: index 0 is status and index 1 is type. The order in these two
 * methods must therefore stay the same. Before a row is saved, `validateData` requires its type,
 * number, name and status. The operator and update time columns are shown read-only.
 */
package com.jalratro.crosslink.finance.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.document.intf.AccountItem;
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

public class AccountItemFrame extends SingleDataSetFrame {
    /**
     * Both pick-list datasets are created empty in `initColumns`, so the descriptors can refer to
     * them, and are filled later in `prepared`.
     */
    private StorageDataSet statusDataSet;
    private StorageDataSet typeDataSet;

    public AccountItemFrame() {
        try {
            initColumns();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        pack();
    }

    /**
     * The four required columns are checked in a fixed order, and the first empty one throws
     * `ColumnRequiredException`. Only a zero length counts as empty, so a value made of spaces
     * passes.
     */
    protected void validateData(ReadWriteRow modifiedRow, ReadRow currentRow) throws
        Exception {


        // AC_TYPE and AC_ITEM_STATUS are hidden and only receive codes through their pick lists.
        // An empty value means no description was chosen.
        if (modifiedRow.getString("AC_TYPE").length() == 0) {
            throw new ColumnRequiredException(modifiedRow.getColumn(
                "AC_TYPE"),
                                              listTable);
        }

        if (modifiedRow.getString("AC_ITEM_NUM").length() == 0) {
            throw new ColumnRequiredException(modifiedRow.getColumn(
                "AC_ITEM_NUM"),
                                              listTable);
        }

        if (modifiedRow.getString("AC_ITEM_NAME").length() == 0) {
            throw new ColumnRequiredException(modifiedRow.getColumn(
                "AC_ITEM_NAME"),
                                              listTable);
        }
        if (modifiedRow.getString("AC_ITEM_STATUS").length() == 0) {
            throw new ColumnRequiredException(modifiedRow.getColumn(
                "AC_ITEM_STATUS"),
                                              listTable);
        }
    }

    protected Object prepareData() throws Exception {
        entityClass = AccountItem.class;

        // Rows are keyed by unit plus item id, while the item number must be unique.
        keyColumns = new String[] {
            "UNIT_ID" , "AC_ITEM_ID"};
        uniqueColumns = new String[] {
            "AC_ITEM_NUM"};

        // The status code set comes first and the type code set second. `prepared` reads them back
        // in that order.
        return new RecordSet[] {
            SysCodeHelper.getRecordSet("AC_ITEM_STATUS") ,
             SysCodeHelper.getRecordSet("AC_TYPE")} ;
    }

    protected void prepared(Object data) throws Exception {
        RecordSet [] recordSets = (RecordSet[])data;
        // If the two entries were swapped, the status description column would offer type codes,
        // and the other way round.
        DataSetHelper.loadFromRecordSet(statusDataSet, recordSets[0]);
        DataSetHelper.loadFromRecordSet(typeDataSet, recordSets[1]);
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder errorHolder = new VariantHolder();

        // Each permission flag comes from its own named check. The shared error holder is not read
        // afterwards.
        canView = SysUserPaHelper.validate( null,
                                           "ACCOUNT_ITEM_VIEW",
                                           Global.UNKNOWN_ID,
                                           errorHolder);

        canInsert = SysUserPaHelper.validate(null,
                                             "ACCOUNT_ITEM_ADD",
                                             Global.UNKNOWN_ID,
                                             errorHolder);

        canModify = SysUserPaHelper.validate(null,
                                             "ACCOUNT_ITEM_MODIFY",
                                             Global.UNKNOWN_ID,
                                             errorHolder);

        canDelete = SysUserPaHelper.validate(null,
                                             "ACCOUNT_ITEM_DELETE",
                                             Global.UNKNOWN_ID,
                                             errorHolder);
    }

    private void initColumns() throws Exception {
        // These datasets must exist before the `PickListDescriptor` instances below are built,
        // because the descriptors hold references to them.
        typeDataSet = new StorageDataSet();
        statusDataSet = new StorageDataSet();

      Column unitIdColumn = new Column();
      unitIdColumn.setVisible(0);
      unitIdColumn.setModel("AC_ITEM.UNIT_ID");

      Column acItemIdColumn = new Column();
      acItemIdColumn.setVisible(0);
      acItemIdColumn.setModel("AC_ITEM.AC_ITEM_ID");

      Column acItemNumColumn = new Column();
      acItemNumColumn.setModel("AC_ITEM.AC_ITEM_NUM");

      Column acItemNameColumn = new Column();
      acItemNameColumn.setModel("AC_ITEM.AC_ITEM_NAME");

      Column acTypeColumn = new Column();
      acTypeColumn.setVisible(0);
      acTypeColumn.setModel("AC_ITEM.AC_TYPE");

      // Picking a row in `typeDataSet` copies its CODE into AC_TYPE, and the column displays the
      // matching DESCRIPTION. The final true asks the pick list to enforce that the value exists
      // in the list.
      PickListDescriptor acTypeDescPld       = new PickListDescriptor(
          typeDataSet,
          new String[] {
          "CODE"}
          ,
          new String[] {
          "DESCRIPTION"},
          new String[] {
          "AC_TYPE"},
          "DESCRIPTION",
          true);

      Column acTypeDescColumn = new Column();
      acTypeDescColumn.setPickList(acTypeDescPld);
      // The caption color sets the two description columns apart from the plain editable columns.
      acTypeDescColumn.setHeaderForeground(SystemColor.activeCaption);
      acTypeDescColumn.setModel("SYS_CODE_DESC.AC_TYPE_DESC");

      Column descriptionColumn = new Column();
      descriptionColumn.setModel("AC_ITEM.DESCRIPTION");

      Column acItemStatusColumn = new Column();
      acItemStatusColumn.setVisible(0);
      acItemStatusColumn.setModel("AC_ITEM.AC_ITEM_STATUS");

      // Works the same way as the type pick list, but maps a status CODE into AC_ITEM_STATUS.
      PickListDescriptor acItemStatus_DescPld = new PickListDescriptor(
          statusDataSet,
          new String[] {
          "CODE"}
          ,
          new String[] {
          "DESCRIPTION"},
          new String[] {
          "AC_ITEM_STATUS"},
          "DESCRIPTION",
          true);

      Column acItemStatusDescColumn = new Column();
      acItemStatusDescColumn.setPickList(acItemStatus_DescPld);
      acItemStatusDescColumn.setHeaderForeground(SystemColor.activeCaption);
      acItemStatusDescColumn.setModel("SYS_CODE_DESC.AC_ITEM_STATUS_DESC");

      Column oprIdColumn = new Column();
      oprIdColumn.setModel("AC_ITEM.OPR_ID");
      oprIdColumn.setVisible(0);

      // The operator code and name are display-only, next to the hidden OPR_ID.
      Column oprCodeColumn = new Column();
      oprCodeColumn.setModel("OPR.OPR_CODE");
      oprCodeColumn.setEditable(false);

      Column oprNameColumn = new Column();
      oprNameColumn.setModel("OPR.OPR_NAME");
      oprNameColumn.setEditable(false);

      // The update time is shown but cannot be edited in the grid.
      Column updTimeColumn = new Column();
      updTimeColumn.setModel("AC_ITEM.UPD_TIME");
      updTimeColumn.setEditable(false);

        dataSet.setColumns(new Column[] {
                           unitIdColumn
                           , acItemIdColumn
                           , acItemNumColumn
                           , acItemNameColumn
                           , acTypeColumn
                           , acTypeDescColumn
                           , acItemStatusColumn
                           , acItemStatusDescColumn
                           , descriptionColumn
                           , oprIdColumn
                           , oprCodeColumn
                           , oprNameColumn
                           , updTimeColumn
                           });
        setTitle(DataModel.getDefault().getCaption("AC_ITEM"));

        //放大面版大小
        listTablePane.setPreferredSize(new Dimension(listTable.
            getRowHeight() * 30,
            listTable.getRowHeight() * 15));

    }
}
