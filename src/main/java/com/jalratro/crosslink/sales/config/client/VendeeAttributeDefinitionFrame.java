/*
 * Builds a single-table editing window for VDE_ATTR_DEF rows. initView lays out sixteen columns,
 * pairing each hidden code column with a description column whose pick list draws from one of four
 * lookup datasets. prepareData fetches four system code record sets in a fixed order, and prepared
 * loads them into those datasets by the same indexes, so the two methods must stay in step.
 * checkPrivileges sets the view, add, modify and delete flags. validateData stops a row from being
 * saved while any required value is blank.
 */
package com.jalratro.crosslink.sales.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.sales.config.intf.VendeeAttributeDefinition;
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

public class VendeeAttributeDefinitionFrame extends SingleDataSetFrame {

  /**
   * If initView throws, the stack trace is printed and the frame is still packed, holding whatever
   * columns were set before the failure.
   */
  public VendeeAttributeDefinitionFrame() {
    try {
      initView();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }

    advancedFilterModeEnabled = false;

    this.pack();
  }

  /**
   * Lookup rows for VAL_REQD choices; prepared fills this from the BOOLEAN system code set, not
   * from a set of its own name.
   */
  private StorageDataSet valReqdSet;
  private StorageDataSet dataTypeSet;
  private StorageDataSet attrDfltSrcSet;
  private StorageDataSet charCaseSet;

  private void initView() throws Exception {
    valReqdSet = new StorageDataSet();
    dataTypeSet = new StorageDataSet();
    attrDfltSrcSet = new StorageDataSet();
    charCaseSet = new StorageDataSet();

    Column column = new Column();
    column.setHeaderForeground(SystemColor.activeCaption);
    column.setModel("VDE_ATTR_DEF.ATTR_TYPE");
    Column column1 = new Column();
    column1.setModel("VDE_ATTR_DEF.LINE_NUM");
    Column column2 = new Column();
    column2.setHeaderForeground(SystemColor.activeCaption);
    column2.setModel("VDE_ATTR_DEF.ATTR_NAME");
    Column column3 = new Column();
    column3.setModel("VDE_ATTR_DEF.DATA_TYPE");
    column3.setVisible(0);
    Column column4 = new Column();
    column4.setHeaderForeground(SystemColor.activeCaption);
    column4.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
    // Choosing a description copies that row's CODE into the hidden DATA_TYPE column (column3),
    // and validateData checks that column; the final true limits entries to values in the list.
    column4.setPickList(new PickListDescriptor(dataTypeSet,
        new String[] { "CODE" },
        new String[] { "DESCRIPTION" },
        new String[] { "DATA_TYPE" },
        "DESCRIPTION", true));
    Column column5 = new Column();
    column5.setHeaderForeground(SystemColor.activeCaption);
    column5.setModel("VDE_ATTR_DEF.DATA_LEN");
    Column column6 = new Column();
    column6.setHeaderForeground(SystemColor.activeCaption);
    column6.setModel("VDE_ATTR_DEF.DATA_DEC");
    Column column7 = new Column();
    column7.setHeaderForeground(SystemColor.activeCaption);
    column7.setModel("VDE_ATTR_DEF.WIDTH");
    Column column8 = new Column();
    column8.setModel("VDE_ATTR_DEF.CHAR_CASE");
    column8.setVisible(0);
    Column column9 = new Column();
    column9.setHeaderForeground(SystemColor.activeCaption);
    column9.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
    // Same pairing as the data type pick list: the chosen CODE lands in the hidden CHAR_CASE
    // column (column8).
    column9.setPickList(new PickListDescriptor(charCaseSet,
        new String[] { "CODE" },
        new String[] { "DESCRIPTION" },
        new String[] { "CHAR_CASE" },
        "DESCRIPTION", true));
    Column column10 = new Column();
    column10.setModel("VDE_ATTR_DEF.VAL_REQD");
    column10.setVisible(0);
    Column column11 = new Column();
    column11.setModel("SYS_CODE_DESC.VAL_REQD_DESC");
    column11.setHeaderForeground(SystemColor.activeCaption);
    // Writes the chosen BOOLEAN code into the hidden VAL_REQD column (column10).
    column11.setPickList(new PickListDescriptor(valReqdSet,
        new String[] { "CODE" },
        new String[] { "DESCRIPTION" },
        new String[] { "VAL_REQD" },
        "DESCRIPTION", true));
    Column column12 = new Column();
    column12.setModel("VDE_ATTR_DEF.ATTR_DFLT_SRC");
    column12.setVisible(0);
    Column column13 = new Column();
    column13.setModel("SYS_CODE_DESC.ATTR_DFLT_SRC_DESC");
    column13.setPickList(new PickListDescriptor(attrDfltSrcSet,
        new String[] { "CODE" },
        new String[] { "DESCRIPTION" },
        new String[] { "ATTR_DFLT_SRC" },
        "DESCRIPTION", true));
    // With both ATTR_DFLT_SRC and its description hidden, this table gives that value no visible
    // editor, and validateData does not require it.
    column13.setVisible(0);
    Column column14 = new Column();
    column14.setModel("VDE_ATTR_DEF.DFLT_FML");
    column14.setVisible(0);
    Column column15 = new Column();
    column15.setModel("VDE_ATTR_DEF.EDT_FML");

    // The array order sets the column order of the list table.
    dataSet.setColumns(new Column[] {
        column, column1, column2, column3, column4, column5, column6, column7,
        column8, column9, column10, column11, column12, column13, column14,
        column15
    });

    // Opened only after every column is set, so the dataset opens with the full layout.
    dataSet.open();

    setTitle(DataModel.getDefault().getCaption("VDE_ATTR_DEF"));
    // The size scales with row height, 35 rows wide by 18 tall; a row height of 16 gives 560 by
    // 288 pixels.
    listTablePane.setPreferredSize(new Dimension(listTable
        .getRowHeight() * 35, listTable.getRowHeight() * 18));
  }

  protected Object prepareData() throws Exception {
    // ATTR_TYPE is the only key column, so two rows with the same ATTR_TYPE share a key.
    entityClass = VendeeAttributeDefinition.class;
    keyColumns = new String[] { "ATTR_TYPE" };

    // Index order here must match prepared: 0 BOOLEAN, 1 DATA_TYPE, 2 ATTR_DFLT_SRC, 3 CHAR_CASE.
    RecordSet[] resultSets = new RecordSet[4];

    resultSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    resultSets[1] = SysCodeHelper.getRecordSet("DATA_TYPE");
    resultSets[2] = SysCodeHelper.getRecordSet("ATTR_DFLT_SRC");
    resultSets[3] = SysCodeHelper.getRecordSet("CHAR_CASE");

    this.refreshWhenOpened = true;

    return resultSets;
  }

  protected void prepared(Object data) throws Exception {
    // The cast assumes data is the four-element array from prepareData; each element goes into the
    // dataset that feeds the matching pick list.
    RecordSet[] resultSets = (RecordSet[]) data;

    DataSetHelper.loadFromRecordSet(valReqdSet, resultSets[0]);
    DataSetHelper.loadFromRecordSet(dataTypeSet, resultSets[1]);
    DataSetHelper.loadFromRecordSet(attrDfltSrcSet, resultSets[2]);
    DataSetHelper.loadFromRecordSet(charCaseSet, resultSets[3]);
  }

  protected void checkPrivileges() throws Exception {
    // One token is shared by all four checks, so after the method returns it holds only what the
    // last call left in it.
    VariantHolder errorToken = new VariantHolder();

    // Each flag comes from its own permission code, passed with a null first argument and
    // Global.UNKNOWN_ID.
    canView = SysUserPaHelper.validate(null, "VENDEE_ATTR_DEF_VIEW",
                                       Global.UNKNOWN_ID, errorToken);
    canInsert = SysUserPaHelper.validate(null, "VENDEE_ATTR_DEF_ADD",
                                         Global.UNKNOWN_ID, errorToken);
    canModify = SysUserPaHelper.validate(null, "VENDEE_ATTR_DEF_MODIFY",
                                         Global.UNKNOWN_ID, errorToken);
    canDelete = SysUserPaHelper.validate(null, "VENDEE_ATTR_DEF_DELETE",
                                         Global.UNKNOWN_ID, errorToken);
  }

  protected void validateData(ReadWriteRow currentRow, ReadRow oldRow) throws
      Exception {
    // The checks run in order and the first gap throws, so the user is sent to one missing column
    // at a time. String values are trimmed, so an all-blank ATTR_TYPE counts as empty.
    if (currentRow.getString("ATTR_TYPE").trim().length() == 0) {
      throw new ColumnRequiredException(
          currentRow.getColumn("ATTR_TYPE"), listTable);
    }
    if (currentRow.getString("ATTR_NAME").trim().length() == 0) {
      throw new ColumnRequiredException(
          currentRow.getColumn("ATTR_NAME"), listTable);
    }
    // DATA_TYPE is the hidden code column filled by the pick list, so a description typed without
    // a pick still leaves this blank.
    if (currentRow.getString("DATA_TYPE").trim().length() == 0) {
      throw new ColumnRequiredException(
          currentRow.getColumn("DATA_TYPE"), listTable);
    }
    // Numeric columns are tested only for null, so a value of 0, such as DATA_DEC 0, passes.
    if (currentRow.isNull("DATA_LEN")) {
      throw new ColumnRequiredException(
          currentRow.getColumn("DATA_LEN"), listTable);
    }
    if (currentRow.isNull("DATA_DEC")) {
      throw new ColumnRequiredException(
          currentRow.getColumn("DATA_DEC"), listTable);
    }
    if (currentRow.isNull("WIDTH")) {
      throw new ColumnRequiredException(
          currentRow.getColumn("WIDTH"), listTable);
    }
    if (currentRow.getString("CHAR_CASE").trim().length() == 0) {
      throw new ColumnRequiredException(
          currentRow.getColumn("CHAR_CASE"), listTable);
    }
    // LINE_NUM, ATTR_DFLT_SRC, DFLT_FML and EDT_FML are not checked, so they may be left empty.
    if (currentRow.getString("VAL_REQD").trim().length() == 0) {
      throw new ColumnRequiredException(
          currentRow.getColumn("VAL_REQD"), listTable);
    }

  }

}
