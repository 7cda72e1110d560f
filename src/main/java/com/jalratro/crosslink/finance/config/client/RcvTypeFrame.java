/*
 * Maintains RCV_TYPE rows in a single-data-set list frame. initColumns pairs each coded column
 * with a description column whose pick list fills it. prepareData sets the entity class, key and
 * unique column and fetches the BOOLEAN, PAY_MTHD and CF_CODE system codes, which prepared loads
 * into three lookup data sets. checkPrivileges sets the four access flags, and validateData checks
 * each edited row, filling a blank ACTIVE with T instead of rejecting it.
 */
package com.jalratro.crosslink.finance.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.config.intf.RcvType;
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

public class RcvTypeFrame extends SingleDataSetFrame {
  /**
   * Shared by the PAY_MTHD_ALT, CF_CODE_ALT, RCV_HA_REQD and ACTIVE pick lists, and filled from
   * the BOOLEAN codes in prepared.
   */
  private StorageDataSet booleanCodes;

  private StorageDataSet payMthdCodes;

  private StorageDataSet cfCodeCodes;

  public RcvTypeFrame() {
    // These flags are set before initColumns builds the columns, and prepareData sets
    // refreshWhenOpened to true again.
    advancedFilterModeEnabled = false;
    refreshWhenOpened = true;
    setBounds(0, 0, 500, 375);
    initColumns();
    pack();
  }

  private void initColumns() {
    booleanCodes = new StorageDataSet();
    payMthdCodes = new StorageDataSet();
    cfCodeCodes = new StorageDataSet();

    Column cRcvType = new Column();
    cRcvType.setHeaderForeground(SystemColor.activeCaption);
    cRcvType.setModel("RCV_TYPE.RCV_TYPE");

    Column cDescription = new Column();
    cDescription.setModel("RCV_TYPE.DESCRIPTION");

    Column cPayMthd = new Column();
    cPayMthd.setVisible(0);
    cPayMthd.setModel("RCV_TYPE.PAY_MTHD");

    Column cPayMthdDesc = new Column();
    // Choosing a payMthdCodes row writes its CODE into the PAY_MTHD column and shows its
    // DESCRIPTION. The final true enforces that the value comes from the list.
    cPayMthdDesc.setPickList(new PickListDescriptor(payMthdCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PAY_MTHD" }, "DESCRIPTION", true));
    cPayMthdDesc.setHeaderForeground(SystemColor.activeCaption);
    cPayMthdDesc.setModel("SYS_CODE_DESC.PAY_MTHD_DESC");

    Column cPayMthdAlt = new Column();
    cPayMthdAlt.setVisible(0);
    cPayMthdAlt.setModel("RCV_TYPE.PAY_MTHD_ALT");

    Column cPayMthdAltDesc = new Column();
    cPayMthdAltDesc.setPickList(new PickListDescriptor(booleanCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PAY_MTHD_ALT" }, "DESCRIPTION", true));
    cPayMthdAltDesc.setHeaderForeground(SystemColor.activeCaption);
    cPayMthdAltDesc.setModel("SYS_CODE_DESC.PAY_MTHD_ALT_DESC");

    Column cCfCode = new Column();
    cCfCode.setVisible(0);
    cCfCode.setModel("PYO_TYPE.CF_CODE");

    Column cCfCodeDesc = new Column();
    cCfCodeDesc.setPickList(new PickListDescriptor(cfCodeCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "CF_CODE" }, "DESCRIPTION", true));
    cCfCodeDesc.setModel("SYS_CODE_DESC.CF_CODE_DESC");

    Column cCfCodeAlt = new Column();
    cCfCodeAlt.setVisible(0);
    cCfCodeAlt.setModel("PYO_TYPE.CF_CODE_ALT");

    Column cCfCodeAltDesc = new Column();
    cCfCodeAltDesc.setHeaderForeground(SystemColor.activeCaption);
    cCfCodeAltDesc.setPickList(new PickListDescriptor(booleanCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "CF_CODE_ALT" }, "DESCRIPTION", true));
    cCfCodeAltDesc.setModel("SYS_CODE_DESC.CF_CODE_ALT_DESC");

    Column cRcvHaReqd = new Column();
    cRcvHaReqd.setVisible(0);
    cRcvHaReqd.setModel("RCV_TYPE.RCV_HA_REQD");

    Column cRcvHaReqdDesc = new Column();
    cRcvHaReqdDesc.setPickList(new PickListDescriptor(booleanCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "RCV_HA_REQD" }, "DESCRIPTION", true));
    cRcvHaReqdDesc.setModel("SYS_CODE_DESC.RCV_HA_REQD_DESC");

    Column cActive = new Column();
    cActive.setVisible(0);
    cActive.setModel("RCV_TYPE.ACTIVE");

    Column cActiveDesc = new Column();
    cActiveDesc.setPickList(new PickListDescriptor(booleanCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "ACTIVE" }, "DESCRIPTION", true));
    cActiveDesc.setHeaderForeground(SystemColor.activeCaption);
    cActiveDesc.setModel("SYS_CODE_DESC.ACTIVE_DESC");

    // The array fixes the column order: RCV_TYPE and DESCRIPTION first, then each code column
    // followed by the description column that fills it.
    dataSet.setColumns(new Column[] { cRcvType, cDescription, cPayMthd,
        cPayMthdDesc, cPayMthdAlt, cPayMthdAltDesc, cCfCode, cCfCodeDesc,
        cCfCodeAlt, cCfCodeAltDesc, cRcvHaReqd, cRcvHaReqdDesc, cActive,
        cActiveDesc });

    // The pane is 25 by 15 row heights, so a 16-pixel row gives a preferred size of 400 by 240
    // pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 25,
        listTable.getRowHeight() * 15));

    setTitle(DataModel.getDefault().getCaption("RCV_TYPE"));
  }

  /**
   * Returns the three record sets in a plain Object[]. prepared casts each slot to RecordSet by
   * index, so slots 0, 1 and 2 must stay BOOLEAN, PAY_MTHD and CF_CODE.
   */
  protected Object prepareData() throws Exception {
    entityClass = RcvType.class;

    keyColumns = new String[] { "RCV_TYPE" };

    uniqueColumns = new String[] { "RCV_TYPE" };

    refreshWhenOpened = true;

    Object[] data = new Object[3];

    data[0] = SysCodeHelper.getRecordSet("BOOLEAN");

    data[1] = SysCodeHelper.getRecordSet("PAY_MTHD");

    data[2] = SysCodeHelper.getRecordSet("CF_CODE");

    return data;
  }

  /**
   * Loads the lookup sets that initColumns bound to the pick lists. Until this runs, those lists
   * have no rows.
   */
  protected void prepared(Object data) {
    Object[] sets = (Object[]) data;

    DataSetHelper.loadFromRecordSet(booleanCodes, (RecordSet) sets[0]);
    DataSetHelper.loadFromRecordSet(payMthdCodes, (RecordSet) sets[1]);
    DataSetHelper.loadFromRecordSet(cfCodeCodes, (RecordSet) sets[2]);
  }

  /**
   * Each of the four flags comes from its own RCV_TYPE privilege code, and the same reason holder
   * is passed to every call.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder reason = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "RCV_TYPE_VIEW",
        Global.UNKNOWN_ID, reason);

    canInsert = SysUserPaHelper.validate(null, "RCV_TYPE_ADD",
        Global.UNKNOWN_ID, reason);

    canModify = SysUserPaHelper.validate(null, "RCV_TYPE_MODIFY",
        Global.UNKNOWN_ID, reason);

    canDelete = SysUserPaHelper.validate(null, "RCV_TYPE_DELETE",
        Global.UNKNOWN_ID, reason);
  }

  protected void validateData(ReadWriteRow data, ReadRow dataBackup)
      throws Exception {
    // Only CF_CODE_ALT is trimmed before its length test. A value of two spaces therefore passes
    // for RCV_TYPE, PAY_MTHD, PAY_MTHD_ALT and RCV_HA_REQD but fails for CF_CODE_ALT. The first
    // blank field throws and ends the check.
    if (data.getString("RCV_TYPE").length() == 0) {
      throw new ColumnRequiredException(data.getColumn("RCV_TYPE"), listTable);
    }

    if (data.getString("PAY_MTHD").length() == 0) {
      throw new ColumnRequiredException(data.getColumn("PAY_MTHD"), listTable);
    }

    if (data.getString("PAY_MTHD_ALT").length() == 0) {
      throw new ColumnRequiredException(data.getColumn("PAY_MTHD_ALT"),
          listTable);
    }

    if (data.getString("CF_CODE_ALT").trim().length() == 0) {
      throw new ColumnRequiredException(data.getColumn("CF_CODE_ALT"),
          listTable);
    }

    if (data.getString("RCV_HA_REQD").length() == 0) {
      throw new ColumnRequiredException(data.getColumn("RCV_HA_REQD"),
          listTable);
    }

    // ACTIVE is not required. When it is empty, T is written into the row being validated, so the
    // edited row carries that value on.
    if (data.getString("ACTIVE").length() == 0) {
      data.setString("ACTIVE", "T");
    }
  }
}
