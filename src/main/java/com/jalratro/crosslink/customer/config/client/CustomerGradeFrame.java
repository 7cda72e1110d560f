/*
 * Maintains the master list of customer grades: a code, a name, DISC_RATE and GRD_VAL for each.
 * The constructor defines the columns, and prepareData sets CUST_GRD as the key with nothing extra
 * to load. checkPrivileges sets the four edit permissions, and validateData requires code, name
 * and GRD_VAL before saving. GRD_VAL is the number CustomerGradeControlFrame compares to decide
 * whether a change of grade is an upgrade or a downgrade.
 */
package com.jalratro.crosslink.customer.config.client;

import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.jalratro.crosslink.customer.config.intf.CustomerGrade;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;

/**
 * 客户等级设置
 */
public class CustomerGradeFrame
    extends SingleDataSetFrame {
  public CustomerGradeFrame() {
    initColumns();
    advancedFilterModeEnabled = false;

    pack();
  }

  /**
   * <p>Description: 设置表结构</p>
   */
  private void initColumns() {
    Column col;
    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col.setModel("CUST_GRD.CUST_GRD");
    // Input is forced to upper case, so a grade typed as "vip" is kept as "VIP".
    col.setCharacterCase(CharacterCase.upperCase);
    Column custGrd = col;

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col.setModel("CUST_GRD.CUST_GRD_NAME");
    Column custGrdName = col;

    col = new Column();
    col.setModel("CUST_GRD.DISC_RATE");
    Column rate = col;

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    // Its ordering decides the trend shown in the grade-control frame, so changing a value can
    // change existing rules from upgrade to downgrade.
    col.setModel("CUST_GRD.GRD_VAL");
    Column val = col;

    super.dataSet.setColumns(new Column[] {
                             custGrd, custGrdName, rate, val});

    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 20,
                                                 listTable.
                                                 getRowHeight() * 10));

    this.setTitle(DataModel.getDefault().getCaption("CUST_GRD"));
  }

  /**
 * <p>Description: 加载用户数据集在客户端前的准备工作, 默认取得当前权限下的所有的数据集
 * @return Object
 * @throws Exception
 */
  protected Object prepareData() throws Exception {
    super.entityClass = CustomerGrade.class;
    // The grade code alone identifies a row and must be unique.
    super.keyColumns = new String[] {"CUST_GRD"};
    super.uniqueColumns = new String[] {"CUST_GRD"};
    super.refreshWhenOpened = true;
    // No pick lists in this frame, so there is no extra data to hand to the base class.
    return null;
  }

  /**
   * <p>Description: 设置用户对此数据集的操作权限
   * @throws Exception
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder code = new VariantHolder();
    // Each permission flag is validated against its own CUSTOMER_GRADE_* code.
    super.canView = SysUserPaHelper.validate(null,
                                             "CUSTOMER_GRADE_VIEW", Global.UNKNOWN_ID,
        code);
    super.canInsert = SysUserPaHelper.validate(null,
                                               "CUSTOMER_GRADE_ADD", Global.UNKNOWN_ID,
                                               code);
    super.canModify = SysUserPaHelper.validate(null,
                                               "CUSTOMER_GRADE_MODIFY", Global.UNKNOWN_ID,
                                               code);
    super.canDelete = SysUserPaHelper.validate(null,
                                               "CUSTOMER_GRADE_DELETE", Global.UNKNOWN_ID,
                                               code);
  }

  /**
   * <p>Description: 保存时检验数据</p>
   * @param row ReadWriteRow
   * @param backupRow ReadRow
   * @throws Exception
   */
  protected void validateData(ReadWriteRow row, ReadRow backupRow) throws Exception {
    // 客户级别为主键，不检测重复
    String value = row.getString("CUST_GRD");
    // Nested checks report only the first missing field, in the order code, name, GRD_VAL;
    // DISC_RATE may stay empty.
    if (value.length() == 0) {
        throw new ColumnRequiredException(row.getColumn("CUST_GRD"), super.listTable);
    }
    else {
        // 客户级别名为必填
        value = row.getString("CUST_GRD_NAME");
        if (value.length() == 0) {
            throw new ColumnRequiredException(row.getColumn("CUST_GRD_NAME"), super.listTable);
        }
        else {
            //客户级别价值为必填
            if (row.isNull("GRD_VAL")) {
                throw new ColumnRequiredException(row.getColumn("GRD_VAL"), super.listTable);
            }
        }
    }
    return;
  }


}
