/*
 * Defines a single-table editing frame for work group records. The constructor builds seven
 * data-aware columns, one of which is a status description column whose pick list draws from a
 * status code set. prepareData sets the entity class, key column and unique column, then fetches
 * the WG_STATUS code rows, which prepared loads into that pick list set. checkPrivileges sets the
 * view, add, modify and delete flags, and validateData rejects a row whose WG_NUM is empty or
 * whose WG_STATUS is null.
 */
package com.jalratro.crosslink.manufacture.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.manufacture.document.intf.WorkGroup;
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

public class WorkGroupFrame extends SingleDataSetFrame {

  /**
   * Holds the WG_STATUS code rows. It is created empty in buildColumns and filled only in
   * prepared, so the pick list refers to it before it has any data.
   */
  private StorageDataSet wgStatusSet;

  public WorkGroupFrame() {
    advancedFilterModeEnabled = false;

    try {
      buildColumns();
    } catch (Throwable t) {
      t.printStackTrace();
    }

    // pack runs after buildColumns, which sets the preferred size of the list pane.
    pack();
  }

  protected Object prepareData() throws Exception {
    entityClass = WorkGroup.class;

    keyColumns = new String[] {"WG_ID"};
    uniqueColumns = new String[] {"WG_NUM"};

    refreshWhenOpened = true;

    // prepared casts its argument to RecordSet, so this must stay a single RecordSet and not an
    // array.
    return SysCodeHelper.getRecordSet("WG_STATUS");
  }

  protected void prepared(Object data) {
    RecordSet recordSet = (RecordSet) data;

    DataSetHelper.loadFromRecordSet(wgStatusSet, recordSet);
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder messageHolder = new VariantHolder();

    // Each flag depends only on its own WORK_GROUP_ permission code, and all four calls reuse the
    // same messageHolder.
    canView = SysUserPaHelper.validate(null, "WORK_GROUP_VIEW",
        Global.UNKNOWN_ID, messageHolder);
    canInsert = SysUserPaHelper.validate(null, "WORK_GROUP_ADD",
        Global.UNKNOWN_ID, messageHolder);
    canModify = SysUserPaHelper.validate(null, "WORK_GROUP_MODIFY",
        Global.UNKNOWN_ID, messageHolder);
    canDelete = SysUserPaHelper.validate(null, "WORK_GROUP_DELETE",
        Global.UNKNOWN_ID, messageHolder);
  }

  protected void validateData(ReadWriteRow rwRow, ReadRow originalRow)
      throws Exception {
    // An empty WG_NUM is rejected here; WG_NUM is also the only unique column declared in
    // prepareData.
    if (rwRow.getString("WG_NUM").length() == 0) {
      throw new ColumnRequiredException(rwRow.getColumn("WG_NUM"), listTable);
    }
    if (rwRow.isNull("WG_STATUS")) {
      // The error names WG_STATUS_DESC rather than WG_STATUS because the description column
      // carries the pick list that writes WG_STATUS.
      throw new ColumnRequiredException(rwRow.getColumn("WG_STATUS_DESC"),
                                        listTable);
    }
  }

  // Constructed data-aware columns:

  private void buildColumns() throws Exception {
    wgStatusSet = new StorageDataSet();

    Column unitIdColumn = new Column();
    unitIdColumn.setModel("WRK_GRP.UNIT_ID");
    unitIdColumn.setVisible(0);

    Column wgIdColumn = new Column();
    wgIdColumn.setModel("WRK_GRP.WG_ID");
    wgIdColumn.setVisible(0);

    Column wgNumColumn = new Column();
    wgNumColumn.setModel("WRK_GRP.WG_NUM");
    // WG_NUM and WG_STATUS_DESC are the only columns given the caption-colored header, and they
    // are the two columns that validateData requires.
    wgNumColumn.setHeaderForeground(SystemColor.activeCaption);

    Column wgNameColumn = new Column();
    wgNameColumn.setModel("WRK_GRP.WG_NAME");

    Column descriptionColumn = new Column();
    descriptionColumn.setModel("WRK_GRP.DESCRIPTION");

    Column wgStatus = new Column();
    wgStatus.setModel("WRK_GRP.WG_STATUS");
    wgStatus.setVisible(0);

    Column wgStatusDesc = new Column();
    // This column comes from the SYS_CODE_DESC model rather than WRK_GRP, so its text is taken
    // from wgStatusSet through the pick list.
    wgStatusDesc.setModel("SYS_CODE_DESC.WG_STATUS_DESC");
    wgStatusDesc.setHeaderForeground(SystemColor.activeCaption);
    // Picking a row of wgStatusSet copies its CODE into WG_STATUS and shows its DESCRIPTION. The
    // final true makes the pick list enforce that the value comes from the list.
    wgStatusDesc.setPickList(new PickListDescriptor(wgStatusSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"WG_STATUS"},
        "DESCRIPTION",
        true));

    // The array order is the order in which the columns are set on dataSet.
    dataSet.setColumns(new Column[] {
                       unitIdColumn,
                       wgIdColumn,
                       wgNumColumn,
                       wgNameColumn,
                       descriptionColumn,
                       wgStatus,
                       wgStatusDesc});

    setTitle(DataModel.getDefault().getCaption("WRK_GRP"));

    //按行高设置列表面板的首选尺寸
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 25,
        listTable.getRowHeight() * 15));
  }
}
