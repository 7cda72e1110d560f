/*
 * Maintains PYO_TYPE rows in a single-data-set list frame. initColumns pairs each coded PYO_TYPE
 * column with a SYS_CODE_DESC column whose pick list writes the chosen CODE back into it.
 * prepareData sets the entity class and key and fetches three system code record sets, and
 * prepared loads them into the lookup data sets. checkPrivileges sets the view, add, modify and
 * delete flags, and validateData rejects rows with a blank required code. The three lookup data
 * sets are shared state: initColumns creates them empty and binds them to pick lists, and only
 * prepared fills them.
 */
package com.jalratro.crosslink.finance.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.config.intf.PyoType;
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

/**
 * Frame implementation of maintenance of <code>PYO_TYPE</code>.
 */
public class PyoTypeFrame extends SingleDataSetFrame {
  /**
   * Shared by the PAY_MTHD_ALT, CF_CODE_ALT, PAY_HA_REQD and ACTIVE pick lists; all four read the
   * BOOLEAN codes that prepared loads into it.
   */
  private StorageDataSet booleanCodes;

  /**
   * Used only by the PAY_MTHD pick list, and filled from the PAY_MTHD system codes in prepared.
   */
  private StorageDataSet payMthdCodes;

  /**
   * Used only by the CF_CODE pick list, and filled from the CF_CODE system codes in prepared.
   */
  private StorageDataSet cfCodeCodes;

  /**
   * Constructs a <code>PyoTypeFrame</code>.
   */
  public PyoTypeFrame() {
    // Any exception from initColumns is only printed, so construction goes on and packs the frame
    // with whatever columns were set before the failure.
    try {
      initColumns();
    } catch (Exception e) {
      e.printStackTrace();
    }

    advancedFilterModeEnabled = false;

    pack();
  }

  private void initColumns() throws Exception {
    booleanCodes = new StorageDataSet();
    payMthdCodes = new StorageDataSet();
    cfCodeCodes = new StorageDataSet();

    // The columns given the activeCaption header colour are exactly the fields validateData
    // rejects when blank: PYO_TYPE, PAY_MTHD_ALT, CF_CODE_ALT, PAY_HA_REQD and ACTIVE.
    Column cPyoType = new Column();
    cPyoType.setHeaderForeground(SystemColor.activeCaption);
    cPyoType.setModel("PYO_TYPE.PYO_TYPE");

    Column cDescription = new Column();
    cDescription.setModel("PYO_TYPE.DESCRIPTION");

    Column cPayMthd = new Column();
    cPayMthd.setVisible(0);
    cPayMthd.setModel("PYO_TYPE.PAY_MTHD");

    Column cPayMthdDesc = new Column();
    // Picking a row from payMthdCodes copies its CODE into the PAY_MTHD column and shows its
    // DESCRIPTION here. The trailing true makes the pick list enforce that the value comes from
    // the list.
    cPayMthdDesc.setPickList(new PickListDescriptor(payMthdCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PAY_MTHD" }, "DESCRIPTION", true));
    cPayMthdDesc.setModel("SYS_CODE_DESC.PAY_MTHD_DESC");

    Column cPayMthdAlt = new Column();
    cPayMthdAlt.setVisible(0);
    cPayMthdAlt.setModel("PYO_TYPE.PAY_MTHD_ALT");

    Column cPayMthdAltDesc = new Column();
    cPayMthdAltDesc.setHeaderForeground(SystemColor.activeCaption);
    cPayMthdAltDesc.setPickList(new PickListDescriptor(booleanCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PAY_MTHD_ALT" }, "DESCRIPTION", true));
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

    Column cPayHaReqd = new Column();
    cPayHaReqd.setVisible(0);
    cPayHaReqd.setModel("PYO_TYPE.PAY_HA_REQD");

    Column cPayHaReqdDesc = new Column();
    cPayHaReqdDesc.setHeaderForeground(SystemColor.activeCaption);
    cPayHaReqdDesc.setPickList(new PickListDescriptor(booleanCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PAY_HA_REQD" }, "DESCRIPTION", true));
    cPayHaReqdDesc.setModel("SYS_CODE_DESC.PAY_HA_REQD_DESC");

    Column cActive = new Column();
    cActive.setVisible(0);
    cActive.setModel("PYO_TYPE.ACTIVE");

    Column cActiveDesc = new Column();
    cActiveDesc.setHeaderForeground(SystemColor.activeCaption);
    cActiveDesc.setPickList(new PickListDescriptor(booleanCodes,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "ACTIVE" }, "DESCRIPTION", true));
    cActiveDesc.setModel("SYS_CODE_DESC.ACTIVE_DESC");

    // The array order sets the column order of dataSet: PYO_TYPE and DESCRIPTION first, then each
    // code column just before the description column that fills it.
    dataSet.setColumns(new Column[] { cPyoType, cDescription, cPayMthd,
        cPayMthdDesc, cPayMthdAlt, cPayMthdAltDesc, cCfCode, cCfCodeDesc,
        cCfCodeAlt, cCfCodeAltDesc, cPayHaReqd, cPayHaReqdDesc, cActive,
        cActiveDesc });

    setTitle(DataModel.getDefault().getCaption("PYO_TYPE"));

    // The pane is sized in row heights, so it follows the table's row height. With a 16-pixel row
    // it prefers 480 by 240 pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
        listTable.getRowHeight() * 15));
  }

  /**
   * prepared casts the result back to RecordSet[] and reads slots 0, 1 and 2 as BOOLEAN, PAY_MTHD
   * and CF_CODE, so this order must stay in step with it.
   */
  protected Object prepareData() throws Exception {
    entityClass = PyoType.class;

    keyColumns = new String[] { "PYO_TYPE" };

    RecordSet[] data = new RecordSet[3];

    data[0] = SysCodeHelper.getRecordSet("BOOLEAN");

    data[1] = SysCodeHelper.getRecordSet("PAY_MTHD");

    data[2] = SysCodeHelper.getRecordSet("CF_CODE");

    refreshWhenOpened = true;

    return data;
  }

  /**
   * Fills the lookup sets that initColumns bound to the pick lists. Until this runs, those lists
   * have no rows to offer.
   */
  protected void prepared(Object data) throws Exception {
    RecordSet[] sets = (RecordSet[]) data;

    DataSetHelper.loadFromRecordSet(booleanCodes, sets[0]);

    DataSetHelper.loadFromRecordSet(payMthdCodes, sets[1]);

    DataSetHelper.loadFromRecordSet(cfCodeCodes, sets[2]);
  }

  /**
   * Each flag comes from its own PYO_TYPE privilege code, and one reason holder is shared by all
   * four calls.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder reason = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "PYO_TYPE_VIEW",
        Global.UNKNOWN_ID, reason);
    canInsert = SysUserPaHelper.validate(null, "PYO_TYPE_ADD",
        Global.UNKNOWN_ID, reason);
    canModify = SysUserPaHelper.validate(null, "PYO_TYPE_MODIFY",
        Global.UNKNOWN_ID, reason);
    canDelete = SysUserPaHelper.validate(null, "PYO_TYPE_DELETE",
        Global.UNKNOWN_ID, reason);
  }

  protected void validateData(ReadWriteRow data, ReadRow dataBackup)
      throws Exception {
    // Each value is trimmed before the length test, so a field holding only spaces counts as
    // blank. The first blank field throws, which ends the check, so only one missing column is
    // reported per attempt.
    if (data.getString("PYO_TYPE").trim().length() == 0) {
      throw new ColumnRequiredException(data.getColumn("PYO_TYPE"), listTable);
    }

    if (data.getString("PAY_MTHD_ALT").trim().length() == 0) {
      throw new ColumnRequiredException(data.getColumn("PAY_MTHD_ALT"),
          listTable);
    }

    if (data.getString("CF_CODE_ALT").trim().length() == 0) {
      throw new ColumnRequiredException(data.getColumn("CF_CODE_ALT"),
          listTable);
    }

    if (data.getString("PAY_HA_REQD").trim().length() == 0) {
      throw new ColumnRequiredException(data.getColumn("PAY_HA_REQD"),
          listTable);
    }

    if (data.getString("ACTIVE").trim().length() == 0) {
      throw new ColumnRequiredException(data.getColumn("ACTIVE"), listTable);
    }
  }
}
