/*
 * Edits the rules that move a customer from one grade to another, each row pairing a from-grade
 * and a to-grade with PNT_ACMD and SGL_VAL and showing a computed trend caption. The constructor
 * builds the columns in initColumns and then attaches a calc listener that fills DESCRIPTION.
 * prepareData sets the key columns and returns the grade list from CustomerGradeHelper. prepared
 * casts that argument to RecordSet and loads it into gradeValues. That one dataset feeds both
 * grade pick lists and the GRD_VAL lookup in getTrendDescription. validateData requires both
 * grades and PNT_ACMD before a row is saved.
 */
package com.jalratro.crosslink.customer.config.client;

import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.customer.config.intf.CustomerGradeControl;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.util.TooManyListenersException;

public class CustomerGradeControlFrame extends SingleDataSetFrame {
  /**
   * Shared by the two grade pick lists and by getTrendDescription; a grade code that cannot be
   * found in it is treated as having GRD_VAL 0.
   */
  private StorageDataSet gradeValues;
  /**
   * 客户升降级配置模块的类, 使用 SingleDataSetFrame
   */
  public CustomerGradeControlFrame() {
    // 设置窗体打开大小
    this.setBounds(0, 0, 500, 375);
    try {
      // 调用初始化数据集方法
      initColumns();
    }
    catch (Exception e) {
    }
    advancedFilterModeEnabled = false;

    pack();
    try {
      // Attached after initColumns so the DESCRIPTION column already exists; it recomputes the
      // trend from the row's two grade codes whenever calculated fields are refreshed.
      dataSet.addCalcFieldsListener(new CalcFieldsListener() {
        public void calcFields(ReadRow changedRow, DataRow calculatedRow, boolean calcWholeFile) {
          calculatedRow.setString("DESCRIPTION",
                                  getTrendDescription(changedRow.getString("FROM_CUST_GRD"),
                                                      changedRow.getString("TO_CUST_GRD")));
        }
      });
    }
    catch (TooManyListenersException ex) {
    }
  }

  /**
   * <p>Description: 列数据集运行时定义</p>
   * @throws Exception
   */
  private void initColumns() throws Exception {
    Column col;

    // CUST_GRD 值引用
    gradeValues = new StorageDataSet();

    // 数据集初始化
    col = new Column();
    // Hidden code column; the user edits it only through the pick list on the visible name column
    // that follows.
    col.setVisible(0);
    col.setModel("CUST_GDC.FROM_CUST_GRD");
    Column fromCustGrd = col;

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    // The user picks a row of gradeValues by its CUST_GRD_NAME, and the matching CUST_GRD is
    // copied into FROM_CUST_GRD; the final true limits entries to values found in the list.
    col.setPickList(new PickListDescriptor(gradeValues,
                                           new String[] {"CUST_GRD"},
                                           new String[] {"CUST_GRD_NAME"},
                                           new String[] {"FROM_CUST_GRD"},
                                           "CUST_GRD_NAME",
                                           true));
    col.setModel("CUST_GRD.FROM_CUST_GRD_NAME");
    // Renamed so validateData can point the user at this visible column when the hidden
    // FROM_CUST_GRD code is empty.
    col.setColumnName("FROM_CUST_GRD_DESC");
    Column fromCustGrdName = col;

    col = new Column();
    col.setVisible(0);
    col.setModel("CUST_GDC.TO_CUST_GRD");
    Column toCustGrd = col;

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    // Same lookup as the from-grade, but the chosen CUST_GRD is written into TO_CUST_GRD.
    col.setPickList(new PickListDescriptor(gradeValues,
                                           new String[] {"CUST_GRD"},
                                           new String[] {"CUST_GRD_NAME"},
                                           new String[] {"TO_CUST_GRD"},
                                           "CUST_GRD_NAME",
                                           true));
    col.setModel("CUST_GRD.TO_CUST_GRD_NAME");
    col.setColumnName("TO_CUST_GRD_DESC");
    Column toCustGrdName = col;

    col = new Column();
    col.setHeaderForeground(SystemColor.activeCaption);
    col.setModel("CUST_GDC.PNT_ACMD");
    Column pntAcmd = col;

    col = new Column();
    col.setModel("CUST_GDC.SGL_VAL");
    Column sglVal = col;

    // 升降变化计算列
    col = new Column();
    // Calculated column filled only by the CalcFieldsListener; it is not editable, and its
    // 50-character precision bounds the trend caption.
    col.setCalcType(1);
    col.setWidth(8);
    col.setEditable(false);
    col.setCaption(DataModel.getDefault().getCaption("TREND"));
    col.setColumnName("DESCRIPTION");
    col.setDataType(Variant.STRING);
    col.setPrecision(50);
    Column description = col;

    // The calc listener reads FROM_CUST_GRD and TO_CUST_GRD by name, so both must stay in this
    // column set.
    super.dataSet.setColumns(new Column[] {
                             fromCustGrd,
                             fromCustGrdName,
                             toCustGrd,
                             toCustGrdName,
                             pntAcmd,
                             sglVal,
                             description
    });

    this.setTitle(DataModel.getDefault().getCaption("CUST_GDC"));
    // Sizes the list to 20 row heights wide by 10 high, so it scales with the table's font.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 20,
                                                 listTable.
                                                 getRowHeight() * 10));

  }

  /**
   * <p>Description: 加载用户数据集在客户端前的准备工作, 默认取得当前权限下的所有的数据集
   * @return Object
   * @throws Exception
   */
  protected Object prepareData() throws Exception {
    super.entityClass = CustomerGradeControl.class;
    // A rule is identified by its pair of grades, so the same pair is declared as both key and
    // unique.
    super.keyColumns = new String[] {"FROM_CUST_GRD", "TO_CUST_GRD"};
    super.uniqueColumns = new String[] {"FROM_CUST_GRD", "TO_CUST_GRD"};
    super.refreshWhenOpened = true;
    // Returns the cached grade list; on the first call CustomerGradeHelper fetches it from the
    // server and turns any failure into a RuntimeException.
    return CustomerGradeHelper.getRecordSet();
  }

  /**
   * <p>Description: 加载用户数据集在客户端后的处理工作
   * @param data Object : 数据
   */
  protected void prepared(Object data) {
    RecordSet rs = (RecordSet) data;
    // Fills gradeValues so the pick lists and the trend lookup have grades to match against.
    DataSetHelper.loadFromRecordSet(gradeValues, rs);
  }

  /**
   * <p>Description: 设置用户对此数据集的操作权限
   * @throws Exception
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder code = new VariantHolder();
    // Each permission flag is checked against its own code; the same holder is reused for all four
    // calls.
    super.canView = SysUserPaHelper.validate(null,
                                             "CUSTOMER_GRADE_CONTROL_VIEW",
                                             Global.UNKNOWN_ID,
                                             code);
    super.canInsert = SysUserPaHelper.validate(null,
                                               "CUSTOMER_GRADE_CONTROL_ADD",
                                               Global.UNKNOWN_ID,
                                               code);
    super.canModify = SysUserPaHelper.validate(null,
                                               "CUSTOMER_GRADE_CONTROL_MODIFY",
                                               Global.UNKNOWN_ID,
                                               code);
    super.canDelete = SysUserPaHelper.validate(null,
                                               "CUSTOMER_GRADE_CONTROL_DELETE",
                                               Global.UNKNOWN_ID,
                                               code);
  }

  /**
   * <p>Description: 保存时检验数据</p>
   * @param row ReadWriteRow
   * @param backupRow ReadRow
   * @throws Exception
   */
  protected void validateData(ReadWriteRow row, ReadRow backupRow) throws
      Exception {
    // The checks run in order and stop at the first failure. The exception names the visible
    // description column rather than the hidden code, pointing the user at the field they actually
    // edit.
    String value = row.getString("FROM_CUST_GRD");
    if (value.length() == 0) {
      throw new ColumnRequiredException(row.getColumn("FROM_CUST_GRD_DESC"),
                                        super.listTable);
    }
    value = row.getString("TO_CUST_GRD");
    if (value.length() == 0) {
      throw new ColumnRequiredException(row.getColumn("TO_CUST_GRD_DESC"),
                                        super.listTable);
    }
    // Checked for null rather than empty text; SGL_VAL is not required.
    if (row.isNull("PNT_ACMD")) {
      throw new ColumnRequiredException(row.getColumn("PNT_ACMD"),
                                        super.listTable);
    }
    return;
  }

  // 描述处理变化
  private String getTrendDescription(String fromCustGrd, String toCustGrd) {
    // 按两个级别的 GRD_VAL 比较得出升降
    DataRow locateRow = new DataRow(gradeValues, "CUST_GRD");
    // Starts at 0, so a grade code that is missing from gradeValues compares as value 0.
    BigDecimal fromValue = new BigDecimal(0);
    locateRow.setString("CUST_GRD", fromCustGrd);
    // Moves the shared gradeValues cursor; after the lookup it is left on the last matched row.
    gradeValues.first();
    if (gradeValues.locate(locateRow, Locate.FIRST)) {
      fromValue = gradeValues.getBigDecimal("GRD_VAL");
    }
    BigDecimal toValue = new BigDecimal(0);
    locateRow.setString("CUST_GRD", toCustGrd);
    gradeValues.first();
    if (gradeValues.locate(locateRow, Locate.FIRST)) {
      toValue = gradeValues.getBigDecimal("GRD_VAL");
    }
    int compareResult;
    String trend = null;
    // Example: from GRD_VAL 3 to 5 gives -1, which maps to UPGRADE; from 5 to 3 gives 1, which
    // maps to DEGRADE. A higher GRD_VAL therefore means a higher grade.
    compareResult = fromValue.compareTo(toValue);
    // BigDecimal.compareTo returns only -1, 0 or 1, so these three cases cover every result; 2.0
    // against 2.00 compares as 0 and gives KEEP.
    switch (compareResult) {
      case 0:
        trend = DataModel.getDefault().getCaption("KEEP");     
          break;
      case 1:
        trend = DataModel.getDefault().getCaption("DEGRADE");
        break;
      case -1:
        trend = DataModel.getDefault().getCaption("UPGRADE");
    }
    return trend;
  }

}
