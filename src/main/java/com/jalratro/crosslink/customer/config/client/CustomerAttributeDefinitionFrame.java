/*
 * Maintains customer attribute definitions, CUST_ATTR_DEF rows keyed by ATTR_TYPE, in a
 * single-table editing frame. The constructor builds sixteen grid columns. Data type, character
 * case, required flag and default source are stored as codes and picked through description
 * columns backed by four local code datasets. prepareData fetches the BOOLEAN, DATA_TYPE,
 * ATTR_DFLT_SRC and CHAR_CASE code sets, and prepared loads them into those datasets in that
 * order. checkPrivileges derives edit rights from four permission codes, and validateData rejects
 * a row that is missing any required field.
 */
package com.jalratro.crosslink.customer.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.customer.config.intf.CustomerAttributeDefinition;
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

/**
 * 客户属性定义维护功能框
 * 
 */
public class CustomerAttributeDefinitionFrame
    extends SingleDataSetFrame {
  /**
   * Backs only the VAL_REQD_DESC pick list.
   */
  private StorageDataSet booleanCodes;
  private StorageDataSet dataTypeCodes;
  /**
   * Backs the ATTR_DFLT_SRC_DESC pick list, whose column has visibility 0 like the code it writes.
   */
  private StorageDataSet attrDfltSrcCodes;
  private StorageDataSet charCaseCodes;

  /**
   * Setup errors are printed, not thrown, so the frame is still built and packed.
   */
  public CustomerAttributeDefinitionFrame() {
    try {
      initColumns();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    advancedFilterModeEnabled = false;
    pack();
  }

  /**
   * The four code datasets start empty so the pick lists can point at them now. prepared fills
   * them later.
   */
  private void initColumns() throws Exception {
    //生成列和相关的模型
    booleanCodes = new StorageDataSet();
    dataTypeCodes = new StorageDataSet();
    attrDfltSrcCodes = new StorageDataSet();
    charCaseCodes = new StorageDataSet();

    // Key column. A highlighted header here marks a field validateData requires, and a highlighted
    // description stands for its code column.
    Column column = new Column();
    column.setHeaderForeground(java.awt.SystemColor.activeCaption);
    column.setModel("CUST_ATTR_DEF.ATTR_TYPE");
    Column column1 = new Column();
    column1.setModel("CUST_ATTR_DEF.LINE_NUM");
    Column column2 = new Column();
    column2.setHeaderForeground(java.awt.SystemColor.activeCaption);
    column2.setModel("CUST_ATTR_DEF.ATTR_NAME");
    Column column3 = new Column();
    // Stored data type code. It is written by the pick list of the next column and is required by
    // validateData.
    column3.setModel("CUST_ATTR_DEF.DATA_TYPE");
    column3.setVisible(0);
    Column column4 = new Column();
    column4.setHeaderForeground(java.awt.SystemColor.activeCaption);
    column4.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
    // Picking a dataTypeCodes row copies its CODE into DATA_TYPE and shows its DESCRIPTION. The
    // final true limits entries to the list.
    column4.setPickList(new PickListDescriptor(
        dataTypeCodes,
        new String[] {
        "CODE"
    },
        new String[] {
        "DESCRIPTION"
    },
        new String[] {
        "DATA_TYPE"
    },
        "DESCRIPTION",
        true));
    // DATA_LEN, DATA_DEC and WIDTH are checked with isNull rather than as trimmed strings.
    Column column5 = new Column();
    column5.setHeaderForeground(java.awt.SystemColor.activeCaption);
    column5.setModel("CUST_ATTR_DEF.DATA_LEN");
    Column column6 = new Column();
    column6.setHeaderForeground(java.awt.SystemColor.activeCaption);
    column6.setModel("CUST_ATTR_DEF.DATA_DEC");
    Column column7 = new Column();
    column7.setHeaderForeground(java.awt.SystemColor.activeCaption);
    column7.setModel("CUST_ATTR_DEF.WIDTH");
    Column column8 = new Column();
    column8.setModel("CUST_ATTR_DEF.CHAR_CASE");
    column8.setVisible(0);
    Column column9 = new Column();
    column9.setHeaderForeground(java.awt.SystemColor.activeCaption);
    column9.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
    column9.setPickList(new PickListDescriptor(
        charCaseCodes,
        new String[] {
        "CODE"
    },
        new String[] {
        "DESCRIPTION"
    },
        new String[] {
        "CHAR_CASE"
    },
        "DESCRIPTION",
        true));
    // VAL_REQD takes a yes/no code from booleanCodes through column11.
    Column column10 = new Column();
    column10.setModel("CUST_ATTR_DEF.VAL_REQD");
    column10.setVisible(0);
    Column column11 = new Column();
    column11.setModel("SYS_CODE_DESC.VAL_REQD_DESC");
    column11.setHeaderForeground(java.awt.SystemColor.activeCaption);
    column11.setPickList(new PickListDescriptor(
        booleanCodes,
        new String[] {
        "CODE"
    },
        new String[] {
        "DESCRIPTION"
    },
        new String[] {
        "VAL_REQD"
    },
        "DESCRIPTION",
        true));
    // The default source code and its description both have visibility 0, and neither is required.
    Column column12 = new Column();
    column12.setModel("CUST_ATTR_DEF.ATTR_DFLT_SRC");
    column12.setVisible(0);
    Column column13 = new Column();
    column13.setModel("SYS_CODE_DESC.ATTR_DFLT_SRC_DESC");
    column13.setPickList(new PickListDescriptor(
        attrDfltSrcCodes,
        new String[] {
        "CODE"
    },
        new String[] {
        "DESCRIPTION"
    },
        new String[] {
        "ATTR_DFLT_SRC"
    },
        "DESCRIPTION",
        true));
    column13.setVisible(0);
    Column column14 = new Column();
    column14.setModel("CUST_ATTR_DEF.DFLT_FML");
    column14.setVisible(0);
    // EDT_FML is the last column. It has no highlighted header and no check.
    Column column15 = new Column();
    column15.setModel("CUST_ATTR_DEF.EDT_FML");

    dataSet.setColumns(new Column[] {
                       column, column1, column2, column3, column4, column5, column6, column7, column8,
                       column9, column10, column11, column12, column13, column14, column15});
    // The dataset is opened once all sixteen columns are set, before any code list is loaded.
    dataSet.open();
    setTitle(DataModel.getDefault().getCaption("CUST_ATTR_DEF"));
    // Sizes the list to 35 by 18 row heights, for example 700 by 360 pixels with 20-pixel rows.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35,
        listTable.getRowHeight() * 18));
  }

  /**
   * The array order BOOLEAN, DATA_TYPE, ATTR_DFLT_SRC, CHAR_CASE must match the indexes that
   * prepared reads.
   */
  protected Object prepareData() throws Exception {
    entityClass = CustomerAttributeDefinition.class;
    keyColumns = new String[] {
        "ATTR_TYPE"};
    RecordSet booleanRecordSet = SysCodeHelper.getRecordSet("BOOLEAN");
    RecordSet dataTypeRecordSet = SysCodeHelper.getRecordSet("DATA_TYPE");
    RecordSet attrDfltSrcRecordSet = SysCodeHelper.getRecordSet("ATTR_DFLT_SRC");
    RecordSet charCaseRecordSet = SysCodeHelper.getRecordSet("CHAR_CASE");
    RecordSet[] result = new RecordSet[] {
        booleanRecordSet, dataTypeRecordSet, attrDfltSrcRecordSet, charCaseRecordSet};
    refreshWhenOpened = true;
    return result;
  }

  protected void prepared(Object preparedData) throws Exception {
    // Loads indexes 0 to 3 of the array from prepareData into the four pick list datasets.
    RecordSet[] result = (RecordSet[]) preparedData;
    DataSetHelper.loadFromRecordSet(booleanCodes, result[0]);
    DataSetHelper.loadFromRecordSet(dataTypeCodes, result[1]);
    DataSetHelper.loadFromRecordSet(attrDfltSrcCodes, result[2]);
    DataSetHelper.loadFromRecordSet(charCaseCodes, result[3]);
  }

  protected void checkPrivileges() throws Exception {
    // The same holder is passed to each of the four permission checks.
    VariantHolder valueHolder = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "CUSTOMER_ATTR_DEF_VIEW", Global.UNKNOWN_ID,
        valueHolder);
    canInsert = SysUserPaHelper.validate(null, "CUSTOMER_ATTR_DEF_ADD", Global.UNKNOWN_ID,
        valueHolder);
    canModify = SysUserPaHelper.validate(null, "CUSTOMER_ATTR_DEF_MODIFY", Global.UNKNOWN_ID,
        valueHolder);
    canDelete = SysUserPaHelper.validate(null, "CUSTOMER_ATTR_DEF_DELETE", Global.UNKNOWN_ID,
        valueHolder);
  }

  /**
   * Stops at the first missing field in the order listed. Unlike BdbTypeFrame, this checks the
   * code columns DATA_TYPE, CHAR_CASE and VAL_REQD directly. LINE_NUM, ATTR_DFLT_SRC and the
   * formulas are optional.
   */
  protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
    if (row.getString("ATTR_TYPE").trim().length() == 0) {
      throw new ColumnRequiredException(row.getColumn("ATTR_TYPE"), listTable);
    }
    if (row.getString("ATTR_NAME").trim().length() == 0) {
      throw new ColumnRequiredException(row.getColumn("ATTR_NAME"), listTable);
    }
    if (row.getString("DATA_TYPE").trim().length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DATA_TYPE"), listTable);
    }
    if (row.isNull("DATA_LEN")) {
      throw new ColumnRequiredException(row.getColumn("DATA_LEN"), listTable);
    }
    if (row.isNull("DATA_DEC")) {
      throw new ColumnRequiredException(row.getColumn("DATA_DEC"), listTable);
    }
    if (row.isNull("WIDTH")) {
      throw new ColumnRequiredException(row.getColumn("WIDTH"), listTable);
    }
    if (row.getString("CHAR_CASE").trim().length() == 0) {
      throw new ColumnRequiredException(row.getColumn("CHAR_CASE"), listTable);
    }
    if (row.getString("VAL_REQD").trim().length() == 0) {
      throw new ColumnRequiredException(row.getColumn("VAL_REQD"), listTable);
    }
  }

}
