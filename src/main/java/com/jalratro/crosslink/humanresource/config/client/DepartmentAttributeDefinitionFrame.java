/*
 * Builds a single-table editing frame for department attribute definitions, keyed by attribute
 * type, with columns for name, data type, length, decimals, width, character case, required flag,
 * default source and two formulas. Four of these values are stored as codes and chosen through
 * SYS_CODE_DESC description columns whose pick lists read from four private StorageDataSets. The
 * constructor creates the columns and opens the data set. prepareData then fetches the four system
 * code lists and sets the entity class and key, and prepared copies those lists into the pick-list
 * sets by array position. checkPrivileges sets the view, insert, modify and delete flags from
 * permission checks, and validateData refuses rows with blank required columns.
 */
package com.jalratro.crosslink.humanresource.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.humanresource.config.intf.DepartmentAttributeDefinition;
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

public class DepartmentAttributeDefinitionFrame extends SingleDataSetFrame {
  /**
   * There is one pick-list source per coded column, and prepared fills each of them from a system
   * code list; this one gets the BOOLEAN list for VAL_REQD.
   */
  private StorageDataSet valReqdSet;

  private StorageDataSet dataTypeSet;

  private StorageDataSet attrDfltSrcSet;

  private StorageDataSet charCaseSet;

  /**
   * 构造DepartmentAttributeDefinitionFrame。
   */
  public DepartmentAttributeDefinitionFrame() {
    // Layout runs first so that the columns and the preferred table size exist before pack sizes
    // the window; a layout failure is only printed, and the frame is still built.
    try {
      this.initializeLayout();
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.advancedFilterModeEnabled = false;

    this.pack();
  }

  //初始化用户界面布局。
  private void initializeLayout() throws Exception {
    // The four sets are created before any column so that each PickListDescriptor below holds
    // these same instances, which prepared fills later; assigning a new set to one of these fields
    // afterwards would leave its pick list on the old, empty one.
    this.valReqdSet = new StorageDataSet();
    this.dataTypeSet = new StorageDataSet();
    this.attrDfltSrcSet = new StorageDataSet();
    this.charCaseSet = new StorageDataSet();

    Column attrType = new Column();

    // This header colour marks exactly the columns that validateData requires, counting a
    // description column for the code it writes; keep the two in step when a column becomes
    // required.
    attrType.setHeaderForeground(SystemColor.activeCaption);
    attrType.setModel("DEPT_ATTR_DEF.ATTR_TYPE");

    Column lineNum = new Column();

    lineNum.setModel("DEPT_ATTR_DEF.LINE_NUM");

    Column attrName = new Column();

    attrName.setHeaderForeground(SystemColor.activeCaption);
    attrName.setModel("DEPT_ATTR_DEF.ATTR_NAME");

    Column dataType = new Column();

    dataType.setModel("DEPT_ATTR_DEF.DATA_TYPE");
    dataType.setVisible(0);

    Column dataTypeDesc = new Column();

    dataTypeDesc.setHeaderForeground(SystemColor.activeCaption);
    dataTypeDesc.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
    // DATA_TYPE itself stores the code: choosing a list row copies its CODE there, and DESCRIPTION
    // is the column shown in the list and used for display.
    dataTypeDesc.setPickList(new PickListDescriptor(dataTypeSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"DATA_TYPE"}, "DESCRIPTION", true));

    Column dataLen = new Column();

    dataLen.setHeaderForeground(SystemColor.activeCaption);
    dataLen.setModel("DEPT_ATTR_DEF.DATA_LEN");

    Column dataDec = new Column();

    dataDec.setHeaderForeground(SystemColor.activeCaption);
    dataDec.setModel("DEPT_ATTR_DEF.DATA_DEC");

    Column width = new Column();

    width.setHeaderForeground(SystemColor.activeCaption);
    width.setModel("DEPT_ATTR_DEF.WIDTH");

    Column charCase = new Column();

    charCase.setModel("DEPT_ATTR_DEF.CHAR_CASE");
    charCase.setVisible(0);

    Column charCaseDesc = new Column();

    charCaseDesc.setHeaderForeground(SystemColor.activeCaption);
    charCaseDesc.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
    charCaseDesc.setPickList(new PickListDescriptor(charCaseSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"CHAR_CASE"}, "DESCRIPTION", true));

    Column valReqd = new Column();

    valReqd.setModel("DEPT_ATTR_DEF.VAL_REQD");
    valReqd.setVisible(0);

    Column valReqdDesc = new Column();

    valReqdDesc.setModel("SYS_CODE_DESC.VAL_REQD_DESC");
    valReqdDesc.setHeaderForeground(SystemColor.activeCaption);
    valReqdDesc.setPickList(new PickListDescriptor(valReqdSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"VAL_REQD"}, "DESCRIPTION", true));

    Column attrDfltSrc = new Column();

    attrDfltSrc.setModel("DEPT_ATTR_DEF.ATTR_DFLT_SRC");
    attrDfltSrc.setVisible(0);

    Column attrDfltSrcDesc = new Column();

    attrDfltSrcDesc.setModel("SYS_CODE_DESC.ATTR_DFLT_SRC_DESC");
    // This pick list is built like the others but has no required-column header colour, which
    // matches validateData not checking ATTR_DFLT_SRC.
    attrDfltSrcDesc.setPickList(new PickListDescriptor(attrDfltSrcSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"ATTR_DFLT_SRC"}, "DESCRIPTION", true));
    attrDfltSrcDesc.setVisible(0);

    Column dfltFml = new Column();

    dfltFml.setModel("DEPT_ATTR_DEF.DFLT_FML");
    dfltFml.setVisible(0);

    Column edtFml = new Column();

    edtFml.setModel("DEPT_ATTR_DEF.EDT_FML");

    // The array order becomes the column order of the data set, and the columns are set before
    // open so that the data set opens with this structure.
    this.dataSet.setColumns(new Column[] {attrType, lineNum, attrName, dataType,
        dataTypeDesc, dataLen, dataDec, width, charCase, charCaseDesc, valReqd,
        valReqdDesc, attrDfltSrc, attrDfltSrcDesc, dfltFml, edtFml});
    this.dataSet.open();

    this.setTitle(DataModel.getDefault().getCaption("DEPT_ATTR_DEF"));

    // Sizes the table in row heights, 35 wide by 18 high; with a row height of 16 pixels that
    // gives 560 by 288.
    this.listTablePane.setPreferredSize(new Dimension(
        this.listTable.getRowHeight() * 35, this.listTable.getRowHeight() * 18));
  }

  //准备数据，在prepared()执行之前被调用。
  //@see com.jalratro.workbench.framebase.SingleDataSetFrame#prepareData()
  //@see #prepared(Object)
  protected Object prepareData() throws Exception {
    this.entityClass = DepartmentAttributeDefinition.class;
    // ATTR_TYPE is the only key column; LINE_NUM is not part of the key.
    this.keyColumns = new String[] {"ATTR_TYPE"};

    // The slot order is a contract with prepared: 0 is BOOLEAN for valReqdSet, 1 is DATA_TYPE, 2
    // is ATTR_DFLT_SRC and 3 is CHAR_CASE; changing one side alone loads the wrong codes into a
    // pick list.
    RecordSet[] data = new RecordSet[4];

    data[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    data[1] = SysCodeHelper.getRecordSet("DATA_TYPE");
    data[2] = SysCodeHelper.getRecordSet("ATTR_DFLT_SRC");
    data[3] = SysCodeHelper.getRecordSet("CHAR_CASE");
    this.refreshWhenOpened = true;

    return data;
  }

  //使用准备的数据，在prepareData()执行之后被调用。
  //@param data 数据。是prepareData()的返回值
  //@see com.jalratro.workbench.framebase.SingleDataSetFrame#prepared(Object)
  //@see #prepareData()
  protected void prepared(Object data) throws Exception {
    RecordSet[] set = (RecordSet[]) data;

    // Loading into the existing sets updates the pick lists bound in initializeLayout, because
    // those pick lists refer to these same objects.
    DataSetHelper.loadFromRecordSet(this.valReqdSet, set[0]);
    DataSetHelper.loadFromRecordSet(this.dataTypeSet, set[1]);
    DataSetHelper.loadFromRecordSet(this.attrDfltSrcSet, set[2]);
    DataSetHelper.loadFromRecordSet(this.charCaseSet, set[3]);
  }

  //@see com.jalratro.workbench.framebase.SingleDataSetFrame#checkPrivileges()
  protected void checkPrivileges() throws Exception {
    // One holder is passed to all four checks and its message is not read here; each flag takes
    // only the result for its own permission name.
    VariantHolder errMsg = new VariantHolder();

    this.canView = SysUserPaHelper.validate(null, "DEPARTMENT_ATTR_DEF_VIEW",
        Global.UNKNOWN_ID, errMsg);
    this.canInsert = SysUserPaHelper.validate(null, "DEPARTMENT_ATTR_DEF_ADD",
        Global.UNKNOWN_ID, errMsg);
    this.canModify = SysUserPaHelper.validate(null,
        "DEPARTMENT_ATTR_DEF_MODIFY", Global.UNKNOWN_ID, errMsg);
    this.canDelete = SysUserPaHelper.validate(null,
        "DEPARTMENT_ATTR_DEF_DELETE", Global.UNKNOWN_ID, errMsg);
  }

  //校验数据，必填列为空时抛出异常。
  //@param newRow 新的或修改后的记录
  //@param oldRow 原记录
  //@see com.jalratro.workbench.framebase.SingleDataSetFrame#validateData(ReadWriteRow, ReadRow)
  protected void validateData(ReadWriteRow newRow, ReadRow oldRow)
      throws Exception {
    // The checks run in this order and stop at the first blank column; trimming makes a value of
    // only spaces count as empty, so "  " in ATTR_TYPE throws with that column.
    if (newRow.getString("ATTR_TYPE").trim().length() == 0) {
      throw new ColumnRequiredException(newRow.getColumn("ATTR_TYPE"),
          this.listTable);
    }

    if (newRow.getString("ATTR_NAME").trim().length() == 0) {
      throw new ColumnRequiredException(newRow.getColumn("ATTR_NAME"),
          this.listTable);
    }

    // DATA_TYPE is the code written by the description pick list, so a row whose data type was
    // never chosen fails here.
    if (newRow.getString("DATA_TYPE").trim().length() == 0) {
      throw new ColumnRequiredException(newRow.getColumn("DATA_TYPE"),
          this.listTable);
    }

    // Numeric columns are checked for null rather than for value, so a DATA_LEN or DATA_DEC of 0
    // passes.
    if (newRow.isNull("DATA_LEN")) {
      throw new ColumnRequiredException(newRow.getColumn("DATA_LEN"),
          this.listTable);
    }

    if (newRow.isNull("DATA_DEC")) {
      throw new ColumnRequiredException(newRow.getColumn("DATA_DEC"),
          this.listTable);
    }

    if (newRow.isNull("WIDTH")) {
      throw new ColumnRequiredException(newRow.getColumn("WIDTH"),
          this.listTable);
    }

    // CHAR_CASE and VAL_REQD are code columns set through their pick lists; ATTR_DFLT_SRC and the
    // two formula columns are not checked.
    if (newRow.getString("CHAR_CASE").trim().length() == 0) {
      throw new ColumnRequiredException(newRow.getColumn("CHAR_CASE"),
          this.listTable);
    }

    if (newRow.getString("VAL_REQD").trim().length() == 0) {
      throw new ColumnRequiredException(newRow.getColumn("VAL_REQD"),
          this.listTable);
    }
  }
}
