/*
 * Defines a single-table editing frame for workshop records with two pick lists: a status
 * description drawn from WS_STATUS codes and a work procedure name drawn from a list fetched over
 * a remote stub. prepareData gathers both record sets into a two-element array. prepared then
 * loads them by position into the two pick list data sets that buildColumns created.
 * checkPrivileges sets the four action flags from WORKSHOP permission codes, and validateData
 * requires a non-empty WS_NUM and a non-null WS_STATUS.
 */
package com.jalratro.crosslink.manufacture.document.client;

import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.manufacture.config.intf.WorkProcedure;
import com.jalratro.crosslink.manufacture.document.intf.Workshop;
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
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;

public class WorkshopFrame extends SingleDataSetFrame {

  // Private fields

  private StorageDataSet wpcSet;
  /**
   * Holds the status code rows, while wpcSet holds the work procedure rows. Both are created empty
   * in buildColumns and filled only in prepared.
   */
  private StorageDataSet wsStatusSet;

  // Private methods

  private void buildColumns() throws Exception {

    wpcSet = new StorageDataSet();
    wsStatusSet = new StorageDataSet();

    Column unitIdColumn = new Column();
    unitIdColumn.setModel("WORKSHOP.UNIT_ID");
    unitIdColumn.setVisible(0);

    Column wsIdColumn = new Column();
    wsIdColumn.setModel("WORKSHOP.WS_ID");
    wsIdColumn.setVisible(0);

    Column wsNumColumn = new Column();
    wsNumColumn.setModel("WORKSHOP.WS_NUM");
    // WS_NUM values are forced to upper case as they are entered.
    wsNumColumn.setCharacterCase(CharacterCase.upperCase);
    wsNumColumn.setHeaderForeground(SystemColor.activeCaption);

    Column wsNameColumn = new Column();
    wsNameColumn.setModel("WORKSHOP.WS_NAME");

    Column wpcIdColumn = new Column();
    wpcIdColumn.setModel("WORKSHOP.WPC_ID");
    wpcIdColumn.setVisible(0);

    Column wpcNameColumn = new Column();
    wpcNameColumn.setModel("WPC.WPC_NAME");
    wpcNameColumn.setHeaderForeground(SystemColor.activeCaption);
    // Choosing a work procedure copies its WPC_ID into this row's WPC_ID column and shows
    // WPC_NAME. The true flag enforces that only listed procedures are accepted.
    wpcNameColumn.setPickList(new PickListDescriptor(wpcSet,
        new String[] {"WPC_ID"}, new String[] {"WPC_NAME"},
        new String[] {"WPC_ID"}, "WPC_NAME", true));

    Column wsStatusColumn = new Column();
    wsStatusColumn.setModel("WORKSHOP.WS_STATUS");
    wsStatusColumn.setVisible(0);

    Column wsStatusDescColumn = new Column();
    wsStatusDescColumn.setModel("SYS_CODE_DESC.WS_STATUS_DESC");
    wsStatusDescColumn.setHeaderForeground(SystemColor.activeCaption);
    // Picking a status copies its CODE into WS_STATUS and shows its DESCRIPTION, with values
    // limited to the list.
    wsStatusDescColumn.setPickList(new PickListDescriptor(wsStatusSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"WS_STATUS"},
        "DESCRIPTION",
        true));

    this.dataSet.setColumns(
        new Column[] {unitIdColumn, wsIdColumn, wsNumColumn, wsNameColumn,
        wpcIdColumn, wpcNameColumn, wsStatusColumn, wsStatusDescColumn});

    this.setTitle(DataModel.getDefault().getCaption("WORKSHOP"));

    //按行高设置列表面板的首选尺寸
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 25,
        listTable.getRowHeight() * 15));
  }

  // Public constructors

  public WorkshopFrame() {
    advancedFilterModeEnabled = false;
    try {
      buildColumns();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    // pack comes after buildColumns so that the frame is sized with the list pane's preferred size
    // already set.
    this.pack();
  }

  // Protected methods

  protected Object prepareData() throws Exception {
    this.entityClass = Workshop.class;

    this.keyColumns = new String[] {"WS_ID"};
    this.uniqueColumns = new String[] {"WS_NUM"};

    this.refreshWhenOpened = true;

    // Index 0 holds the status codes and index 1 the work procedures. prepared reads them by these
    // positions, so the order must not change.
    RecordSet[] data = new RecordSet[2];

    data[0] = SysCodeHelper.getRecordSet("WS_STATUS");

    // Builds a remote WorkProcedure stub over the default consumer's session in order to fetch the
    // procedure list.
    RMIProxy proxy = new RMIProxy(Consumer.getDefaultConsumer().getSession());
    WorkProcedure workProcedure = proxy.newStub(
        WorkProcedure.class);
    VariantHolder variantHolder = new VariantHolder();
    VariantHolder msgHolder = new VariantHolder();
    // The holder is seeded with an empty TransientRecordSet before the call. The filled result is
    // then read back from the same holder as data[1].
    variantHolder.value = new TransientRecordSet();
    // A false return aborts preparation with a RemoteException that carries the message string the
    // call left in msgHolder.
    if (!workProcedure.list(null, variantHolder, msgHolder)) {
      throw new RemoteException( (String) msgHolder.value);
    }

    data[1] = (RecordSet) variantHolder.value;

    return data;
  }

  protected void prepared(Object data) {
    // The cast and both indexes rely on the two-element array built in prepareData.
    RecordSet[] recordSets = (RecordSet[]) data;
    DataSetHelper.loadFromRecordSet(this.wsStatusSet, recordSets[0]);
    DataSetHelper.loadFromRecordSet(this.wpcSet, recordSets[1]);
  }

  protected void checkPrivileges() throws Exception {
    // The four permission checks share one message holder, and each flag depends only on its own
    // WORKSHOP_ permission code.
    VariantHolder message = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "WORKSHOP_VIEW", Global.UNKNOWN_ID,
                                       message);
    canInsert = SysUserPaHelper.validate(null, "WORKSHOP_ADD", Global.UNKNOWN_ID,
                                         message);
    canModify = SysUserPaHelper.validate(null, "WORKSHOP_MODIFY",
                                         Global.UNKNOWN_ID, message);
    canDelete = SysUserPaHelper.validate(null, "WORKSHOP_DELETE",
                                         Global.UNKNOWN_ID, message);
  }

  protected void validateData(ReadWriteRow rwRow, ReadRow originalRow) throws
      Exception {
    if (rwRow.getString("WS_NUM").length() == 0) {
      throw new ColumnRequiredException(rwRow.getColumn("WS_NUM"), listTable);
    }
    if (rwRow.isNull("WS_STATUS")) {
      // A missing status is reported against WS_STATUS_DESC, the column whose pick list fills
      // WS_STATUS.
      throw new ColumnRequiredException(rwRow.getColumn("WS_STATUS_DESC"),
                                        listTable);
    }
  }
}
