/*
 * Builds an editing frame for salary items with four columns, where SAL_ITEM_ID is the key and
 * SAL_ITEM_NUM is declared unique. It needs no lookup data, so prepareData only sets the entity
 * class, key, unique column and refresh flag before returning null, and prepared has nothing to
 * do. checkPrivileges sets the four access flags from the SALARY_ITEM permissions, and
 * validateData requires a number and a name.
 */
package com.jalratro.crosslink.humanresource.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.crosslink.humanresource.config.intf.SalaryItem;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;

public class SalaryItemFrame extends SingleDataSetFrame {
  /**
   * Layout failures are printed and construction goes on; pack then sizes the window from the
   * preferred table size set in initializeLayout.
   */
  public SalaryItemFrame() {
    try {
      this.initializeLayout();
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.advancedFilterModeEnabled = false;

    this.pack();
  }

  private void initializeLayout() throws Exception {
    Column unitId = new Column();

    unitId.setModel("SAL_ITEM.UNIT_ID");
    unitId.setVisible(0);

    Column salItemId = new Column();

    salItemId.setModel("SAL_ITEM.SAL_ITEM_ID");
    salItemId.setVisible(0);

    Column salItemNum = new Column();

    // The header colour marks the two columns that validateData requires.
    salItemNum.setModel("SAL_ITEM.SAL_ITEM_NUM");
    salItemNum.setHeaderForeground(SystemColor.activeCaption);

    Column salItemName = new Column();

    salItemName.setModel("SAL_ITEM.SAL_ITEM_NAME");
    salItemName.setHeaderForeground(SystemColor.activeCaption);

    // The array order gives the table's column order.
    this.dataSet.setColumns(new Column[] {unitId, salItemId, salItemNum,
        salItemName});
    this.setTitle(DataModel.getDefault().getCaption("SAL_ITEM"));
    // 20 by 15 row heights; a 16-pixel row gives 320 by 240.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() *
        20, this.listTable.getRowHeight() * 15));
  }

  //准备数据，在prepared()执行之前被调用。
  //@see com.jalratro.workbench.framebase.SingleDataSetFrame#prepareData()
  //@see #prepared(Object)
  protected Object prepareData() {
    this.entityClass = SalaryItem.class;
    // Rows are keyed by SAL_ITEM_ID, and SAL_ITEM_NUM is listed separately as a unique column.
    this.keyColumns = new String[] {"SAL_ITEM_ID"};
    this.uniqueColumns = new String[] {"SAL_ITEM_NUM"};
    this.refreshWhenOpened = true;

    // No lookup lists are needed, so prepared receives null.
    return null;
  }

  //使用准备的数据，在prepareData()执行之后被调用。
  //@param data 数据。是prepareData()的返回值，可能为null
  //@see com.jalratro.workbench.framebase.SingleDataSetFrame#prepared(Object)
  //@see #prepareData()
  protected void prepared(Object data) {
  }

  //@see com.jalratro.workbench.framebase.SingleDataSetFrame#checkPrivileges()
  protected void checkPrivileges() throws Exception {
    // Each flag takes the result of its own SALARY_ITEM permission, and the shared message holder
    // is not read.
    VariantHolder errMsg = new VariantHolder();

    this.canView = SysUserPaHelper.validate(null, "SALARY_ITEM_VIEW",
        Global.UNKNOWN_ID, errMsg);
    this.canInsert = SysUserPaHelper.validate(null, "SALARY_ITEM_ADD",
        Global.UNKNOWN_ID, errMsg);
    this.canModify = SysUserPaHelper.validate(null, "SALARY_ITEM_MODIFY",
        Global.UNKNOWN_ID, errMsg);
    this.canDelete = SysUserPaHelper.validate(null, "SALARY_ITEM_DELETE",
        Global.UNKNOWN_ID, errMsg);
  }

  //校验数据，必填列为空时抛出异常。
  //@param newRow 新的或修改后的记录
  //@param oldRow 原记录
  //@see com.jalratro.workbench.framebase.SingleDataSetFrame#validateData(ReadWriteRow, ReadRow)
  protected void validateData(ReadWriteRow newRow, ReadRow oldRow)
      throws Exception {
    // Only an empty string fails here, since the value is not trimmed; the number is checked
    // before the name.
    if (newRow.getString("SAL_ITEM_NUM").length() == 0) {
      throw new ColumnRequiredException(newRow.getColumn("SAL_ITEM_NUM"),
                                        this.listTable);
    }

    if (newRow.getString("SAL_ITEM_NAME").length() == 0) {
      throw new ColumnRequiredException(newRow.getColumn("SAL_ITEM_NAME"),
                                        this.listTable);
    }
  }
}
