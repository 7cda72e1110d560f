/*
 * Provides the editing frame for employee attribute definitions: one row per attribute type,
 * holding its name, data type, length, decimals, display width, character case, required flag,
 * default source and two formulas stored in EMPL_ATTR_DEF columns. The data type, character case,
 * required flag and default source are kept as codes and chosen through SYS_CODE_DESC description
 * columns backed by four private StorageDataSets. After the constructor has built and opened the
 * columns, prepareData fetches four system code lists and fixes the entity class and key, and
 * prepared loads the lists into those sets by position. checkPrivileges and validateData then
 * decide who may change rows and which columns may not be blank.
 */
package com.jalratro.crosslink.humanresource.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.humanresource.config.intf.EmployeeAttributeDefinition;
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

public class EmployeeAttributeDefinitionFrame extends SingleDataSetFrame {
  /**
   * These four sets are the pick-list sources for the coded columns; this one receives the BOOLEAN
   * system codes used for VAL_REQD.
   */
  private StorageDataSet valReqdSet;

  private StorageDataSet dataTypeSet;

  private StorageDataSet attrDfltSrcSet;

  private StorageDataSet charCaseSet;

  /**
   * 构造EmployeeAttributeDefinitionFrame。
   */
  public EmployeeAttributeDefinitionFrame() {
    // The columns and the preferred table size are set up before pack, so the window is sized from
    // them; an exception from the layout is printed and construction continues.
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
    // Each set must exist before its PickListDescriptor is built, because the descriptor keeps
    // this instance and prepared later loads rows into it rather than replacing it.
    this.valReqdSet = new StorageDataSet();
    this.dataTypeSet = new StorageDataSet();
    this.attrDfltSrcSet = new StorageDataSet();
    this.charCaseSet = new StorageDataSet();

    Column attrType = new Column();

    // The activeCaption header colour is used on exactly the columns validateData requires, with
    // each description column standing for the code column it fills.
    attrType.setHeaderForeground(SystemColor.activeCaption);
    attrType.setModel("EMPL_ATTR_DEF.ATTR_TYPE");

    Column lineNum = new Column();

    lineNum.setModel("EMPL_ATTR_DEF.LINE_NUM");

    Column attrName = new Column();

    attrName.setHeaderForeground(SystemColor.activeCaption);
    attrName.setModel("EMPL_ATTR_DEF.ATTR_NAME");

    Column dataType = new Column();

    dataType.setModel("EMPL_ATTR_DEF.DATA_TYPE");
    dataType.setVisible(0);

    Column dataTypeDesc = new Column();

    dataTypeDesc.setHeaderForeground(SystemColor.activeCaption);
    dataTypeDesc.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
    // A chosen pick-list row puts its CODE value into the DATA_TYPE column, and DESCRIPTION is
    // shown in the list and as the looked-up display text.
    dataTypeDesc.setPickList(new PickListDescriptor(this.dataTypeSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"DATA_TYPE"}, "DESCRIPTION", true));

    Column dataLen = new Column();

    dataLen.setHeaderForeground(SystemColor.activeCaption);
    dataLen.setModel("EMPL_ATTR_DEF.DATA_LEN");

    Column dataDec = new Column();

    dataDec.setHeaderForeground(SystemColor.activeCaption);
    dataDec.setModel("EMPL_ATTR_DEF.DATA_DEC");

    Column width = new Column();

    width.setHeaderForeground(SystemColor.activeCaption);
    width.setModel("EMPL_ATTR_DEF.WIDTH");

    Column charCase = new Column();

    charCase.setModel("EMPL_ATTR_DEF.CHAR_CASE");
    charCase.setVisible(0);

    Column charCaseDesc = new Column();

    charCaseDesc.setHeaderForeground(SystemColor.activeCaption);
    charCaseDesc.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
    charCaseDesc.setPickList(new PickListDescriptor(charCaseSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"CHAR_CASE"}, "DESCRIPTION", true));

    Column valReqd = new Column();

    valReqd.setModel("EMPL_ATTR_DEF.VAL_REQD");
    valReqd.setVisible(0);

    Column valReqdDesc = new Column();

    valReqdDesc.setModel("SYS_CODE_DESC.VAL_REQD_DESC");
    valReqdDesc.setHeaderForeground(SystemColor.activeCaption);
    valReqdDesc.setPickList(new PickListDescriptor(this.valReqdSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"VAL_REQD"}, "DESCRIPTION", true));

    Column attrDfltSrc = new Column();

    attrDfltSrc.setModel("EMPL_ATTR_DEF.ATTR_DFLT_SRC");
    attrDfltSrc.setVisible(0);

    Column attrDfltSrcDesc = new Column();

    attrDfltSrcDesc.setModel("SYS_CODE_DESC.ATTR_DFLT_SRC_DESC");
    // Built the same way as the other lists but without the required-column colour, since
    // ATTR_DFLT_SRC is not among the columns that validateData checks.
    attrDfltSrcDesc.setPickList(new PickListDescriptor(this.attrDfltSrcSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"ATTR_DFLT_SRC"}, "DESCRIPTION", true));
    attrDfltSrcDesc.setVisible(0);

    Column dfltFml = new Column();

    dfltFml.setModel("EMPL_ATTR_DEF.DFLT_FML");
    dfltFml.setVisible(0);

    Column edtFml = new Column();

    edtFml.setModel("EMPL_ATTR_DEF.EDT_FML");

    // Column order on screen follows this array; the columns are set first so that open works on
    // this structure.
    this.dataSet.setColumns(new Column[] {attrType, lineNum, attrName, dataType,
        dataTypeDesc, dataLen, dataDec, width, charCase, charCaseDesc, valReqd,
        valReqdDesc, attrDfltSrc, attrDfltSrcDesc, dfltFml, edtFml});
    this.dataSet.open();

    this.setTitle(DataModel.getDefault().getCaption("EMPL_ATTR_DEF"));

    // 35 by 18 row heights; for example, a row height of 20 pixels gives a preferred size of 700
    // by 360.
    this.listTablePane.setPreferredSize(new Dimension(
        this.listTable.getRowHeight() * 35, this.listTable.getRowHeight() * 18));
  }

  //准备数据，在prepared()执行之前被调用。
  //@see com.jalratro.workbench.framebase.SingleDataSetFrame#prepareData()
  //@see #prepared(Object)
  protected Object prepareData() throws Exception {
    this.entityClass = EmployeeAttributeDefinition.class;
    // Rows are identified by ATTR_TYPE alone.
    this.keyColumns = new String[] {"ATTR_TYPE"};

    // Positions must match prepared: BOOLEAN at 0 goes to valReqdSet, DATA_TYPE at 1 to
    // dataTypeSet, ATTR_DFLT_SRC at 2 to attrDfltSrcSet and CHAR_CASE at 3 to charCaseSet.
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

    // Loading into the sets that the pick lists already hold makes the fetched codes available to
    // them, with no rebinding needed.
    DataSetHelper.loadFromRecordSet(this.valReqdSet, set[0]);
    DataSetHelper.loadFromRecordSet(this.dataTypeSet, set[1]);
    DataSetHelper.loadFromRecordSet(this.attrDfltSrcSet, set[2]);
    DataSetHelper.loadFromRecordSet(this.charCaseSet, set[3]);
  }

  //@see com.jalratro.workbench.framebase.SingleDataSetFrame#checkPrivileges()
  protected void checkPrivileges() throws Exception {
    // The same message holder goes to every check and is left unread; each permission name decides
    // one flag.
    VariantHolder errMsg = new VariantHolder();

    this.canView = SysUserPaHelper.validate(null, "EMPLOYEE_ATTR_DEF_VIEW",
        Global.UNKNOWN_ID, errMsg);
    this.canInsert = SysUserPaHelper.validate(null, "EMPLOYEE_ATTR_DEF_ADD",
        Global.UNKNOWN_ID, errMsg);
    this.canModify = SysUserPaHelper.validate(null, "EMPLOYEE_ATTR_DEF_MODIFY",
        Global.UNKNOWN_ID, errMsg);
    this.canDelete = SysUserPaHelper.validate(null, "EMPLOYEE_ATTR_DEF_DELETE",
        Global.UNKNOWN_ID, errMsg);
  }

  //校验数据，必填列为空时抛出异常。
  //@param newRow 新的或修改后的记录
  //@param oldRow 原记录
  //@see com.jalratro.workbench.framebase.SingleDataSetFrame#validateData(ReadWriteRow, ReadRow)
  protected void validateData(ReadWriteRow newRow, ReadRow oldRow)
      throws Exception {
    // The first blank column found throws, in this order; the value is trimmed first, so a name
    // such as "   " is treated as missing.
    if (newRow.getString("ATTR_TYPE").trim().length() == 0) {
      throw new ColumnRequiredException(newRow.getColumn("ATTR_TYPE"),
          this.listTable);
    }

    if (newRow.getString("ATTR_NAME").trim().length() == 0) {
      throw new ColumnRequiredException(newRow.getColumn("ATTR_NAME"),
          this.listTable);
    }

    if (newRow.getString("DATA_TYPE").trim().length() == 0) {
      throw new ColumnRequiredException(newRow.getColumn("DATA_TYPE"),
          this.listTable);
    }

    // DATA_LEN, DATA_DEC and WIDTH only need to be non-null, so a value of 0 is accepted.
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

    // The last two checks cover codes chosen through pick lists; the default source and both
    // formulas may stay empty.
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
