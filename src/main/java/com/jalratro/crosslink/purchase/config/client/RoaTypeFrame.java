/*
 * Builds an editing screen for the ROA_TYPE table: each row has a code, a description, a GBA_TYPE
 * picked from a list fetched over RMI, and an ACTIVE flag picked from the BOOLEAN system codes.
 * prepareData fetches both lists into a two-slot array and prepared loads slot 0 into gbaTypeSet
 * and slot 1 into codeSet, so the slot order must match in both methods. checkPrivileges sets the
 * four action flags from ROA_TYPE_* permission codes, and validateData requires code, description
 * and GBA_TYPE while filling a blank ACTIVE with "T".
 */
package com.jalratro.crosslink.purchase.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.partner.config.intf.GbaType;
import com.jalratro.crosslink.purchase.config.intf.RoaType;
import com.jalratro.crosslink.types.Global;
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

import java.awt.Dimension;
import java.awt.SystemColor;

/**
 * ROA_TYPE(采购到货通知单类型)表维护界面类.
 */
public class RoaTypeFrame
    extends SingleDataSetFrame {
  /**
   * Source for the GBA_TYPE pick list; it stays empty until prepared loads the remote list into
   * it.
   */
  private StorageDataSet gbaTypeSet; // GBA_TYPE 集
  private StorageDataSet codeSet; // SysCode 集

  public RoaTypeFrame() {
    buildColumns();
    // 此界面不用高级过滤及因此而被使用的保存视图功能
    advancedFilterModeEnabled = false;
    this.pack();
  }

  private void buildColumns() {
    gbaTypeSet = new StorageDataSet();
    codeSet = new StorageDataSet();

    Column roaType = new Column();
    roaType.setHeaderForeground(SystemColor.activeCaption);
    roaType.setModel("ROA_TYPE.ROA_TYPE");

    Column description = new Column();
    description.setHeaderForeground(SystemColor.activeCaption);
    description.setModel("ROA_TYPE.DESCRIPTION");

    Column gbaType = new Column();
    gbaType.setVisible(0);
    gbaType.setModel("ROA_TYPE.GBA_TYPE");

    Column gbaTypeDesc = new Column();
    gbaTypeDesc.setHeaderForeground(SystemColor.activeCaption);
    // Matches gbaTypeSet.GBA_TYPE against this row's GBA_TYPE to show its DESCRIPTION; picking an
    // entry copies the GBA_TYPE code into the hidden column.
    gbaTypeDesc.setPickList(new PickListDescriptor(gbaTypeSet,
                                                   new String[] {
                                                   "GBA_TYPE"},
                                                   new String[] {"DESCRIPTION"},
                                                   new String[] {"GBA_TYPE"},
                                                   "DESCRIPTION", true));
    gbaTypeDesc.setModel("GBA_TYPE.GBA_TYPE_DESC");

    Column active = new Column();
    active.setVisible(0);
    active.setModel("ROA_TYPE.ACTIVE");

    Column activeDesc = new Column();
    activeDesc.setHeaderForeground(SystemColor.activeCaption);
    activeDesc.setPickList(new PickListDescriptor(codeSet,
                                                  new String[] {"CODE"},
                                                  new String[] {"DESCRIPTION"},
                                                  new String[] {"ACTIVE"},
                                                  "DESCRIPTION", true));
    activeDesc.setModel("SYS_CODE_DESC.ACTIVE_DESC");

    dataSet.setColumns(new Column[] {roaType, description, gbaType,
                       gbaTypeDesc, active, activeDesc});
    // Width is 30 row heights and height 15, so a 16-pixel row gives a 480 by 240 preferred size.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() *
        30, listTable.getRowHeight() * 15));

    setTitle(DataModel.getDefault().getCaption("ROA_TYPE"));
  }

  protected Object prepareData() throws Exception {
    entityClass = RoaType.class;
    keyColumns = new String[] {"ROA_TYPE"};
    uniqueColumns = new String[] {"ROA_TYPE"};
    refreshWhenOpened = true;

    // 准备数据
    RecordSet[] data = new RecordSet[2];

    VariantHolder valueHolder = new VariantHolder();
    VariantHolder errorHolder = new VariantHolder();
    // The remote list call leaves its result in this holder, which starts as an empty
    // TransientRecordSet.
    valueHolder.value = new TransientRecordSet();

    // 取得 SysCode(布尔值)
    data[1] = SysCodeHelper.getRecordSet("BOOLEAN");

    // On a false return the error text in errorHolder becomes a RemoteException, so prepareData
    // fails and no array reaches prepared.
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
          newStub(GbaType.class).list(null, valueHolder, errorHolder)) {
      // GbaType 该项返回失败
      throw new RemoteException( (String)errorHolder.value);
    }

    // The cast assumes the remote call put a RecordSet into valueHolder when it returned true.
    data[0] = (RecordSet)valueHolder.value;

    return data;
  }

  protected void prepared(Object dataObject) {
    RecordSet[] data = (RecordSet[]) dataObject;

    DataSetHelper.loadFromRecordSet(gbaTypeSet, data[0]);
    DataSetHelper.loadFromRecordSet(codeSet, data[1]);
  }

  protected void checkPrivileges() throws Exception {
    // Each flag depends only on its own permission code; the actions holder is shared by the four
    // calls.
    VariantHolder actions = new VariantHolder();

    canView = SysUserPaHelper.validate(null,
                                       "ROA_TYPE_VIEW",
                                       Global.UNKNOWN_ID, actions);
    canInsert = SysUserPaHelper.validate(null,
                                         "ROA_TYPE_ADD",
                                         Global.UNKNOWN_ID, actions);
    canModify = SysUserPaHelper.validate(null,
                                         "ROA_TYPE_MODIFY",
                                         Global.UNKNOWN_ID, actions);
    canDelete = SysUserPaHelper.validate(null,
                                         "ROA_TYPE_DELETE",
                                         Global.UNKNOWN_ID, actions);
  }

  protected void validateData(ReadWriteRow row,
                              ReadRow oldRow) throws
      Exception {
    // Checks stop at the first empty required field, and a blank ACTIVE is only reached once the
    // three earlier fields pass.
    if (row.getString("ROA_TYPE").length() == 0)
      throw new ColumnRequiredException(row.getColumn("ROA_TYPE"),
                                        listTable);

    if (row.getString("DESCRIPTION").length() == 0)
      throw new ColumnRequiredException(row.getColumn("DESCRIPTION"),
                                        listTable);

    if (row.getString("GBA_TYPE").length() == 0)
      throw new ColumnRequiredException(row.getColumn("GBA_TYPE"),
                                        listTable);

    // A blank ACTIVE is not an error here: the row continues through validation with ACTIVE set to
    // "T".
    if (row.getString("ACTIVE").length() == 0)
      row.setString("ACTIVE", "T");
  }
}
