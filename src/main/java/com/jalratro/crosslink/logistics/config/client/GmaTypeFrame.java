/*
 * Defines a single-table editor frame for GMA_TYPE rows. The constructor builds sixteen columns:
 * each coded field is a code column followed by a description column, whose pick list is backed by
 * one of three StorageDataSets of system codes and writes the chosen CODE back into that code
 * column. prepareData sets the entity class and key columns and gathers the BOOLEAN, MV_DIR and
 * STK_FORM code sets; prepared copies them into the lookup data sets by position. checkPrivileges
 * sets the view, add, modify and delete flags, and validateData requires every field except
 * ACTIVE, which it fills with "T" when blank.
 */
package com.jalratro.crosslink.logistics.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.config.intf.GmaType;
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

@SuppressWarnings("serial")
public class GmaTypeFrame extends SingleDataSetFrame {
  /**
   * Lookup rows for the BOOLEAN code type, shared by the MV_DIR_ALT, FROM_STK_FORM_ALT,
   * TO_STK_FORM_ALT and ACTIVE pick lists, so one load fills all four.
   */
  private StorageDataSet booleanCodes;
  /**
   * MV_DIR codes, read only by the MV_DIR_DESC pick list.
   */
  private StorageDataSet mvDirCodes;
  /**
   * STK_FORM codes, shared by the FROM_STK_FORM and TO_STK_FORM pick lists.
   */
  private StorageDataSet stkFormCodes;

  public GmaTypeFrame() {
    // Columns and the table's preferred size must be set before pack, which sizes the frame from
    // them.
    initColumns();

    advancedFilterModeEnabled = false;

    pack();
  }

  private void initColumns() {
    // The lookup data sets start empty and are filled later in prepared. The pick lists keep
    // references to these objects, so replacing a field after this point would leave its pick
    // lists reading the old, empty set.
    booleanCodes = new StorageDataSet();

    mvDirCodes = new StorageDataSet();

    stkFormCodes = new StorageDataSet();

    Column column1 = new Column();

    column1.setHeaderForeground(SystemColor.activeCaption);
    column1.setModel("GMA_TYPE.GMA_TYPE");

    Column column2 = new Column();

    column2.setModel("GMA_TYPE.DESCRIPTION");

    Column column3 = new Column();

    column3.setVisible(0);
    column3.setModel("GMA_TYPE.MV_DIR");

    Column column4 = new Column();

    column4.setHeaderForeground(SystemColor.activeCaption);
    // The pick list displays DESCRIPTION from mvDirCodes and, on selection, copies that row's CODE
    // into MV_DIR. The final true makes DataExpress require the value to come from the list.
    column4.setPickList(new PickListDescriptor(mvDirCodes, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "MV_DIR" }, "DESCRIPTION", true));
    column4.setModel("SYS_CODE_DESC.MV_DIR_DESC");

    Column column5 = new Column();

    column5.setVisible(0);
    column5.setModel("GMA_TYPE.MV_DIR_ALT");

    Column column6 = new Column();

    column6.setHeaderForeground(SystemColor.activeCaption);
    column6.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "MV_DIR_ALT" }, "DESCRIPTION", true));
    column6.setModel("SYS_CODE_DESC.MV_DIR_ALT_DESC");

    Column column7 = new Column();

    column7.setVisible(0);
    column7.setModel("GMA_TYPE.FROM_STK_FORM");

    Column column8 = new Column();

    column8.setHeaderForeground(SystemColor.activeCaption);
    column8.setPickList(new PickListDescriptor(stkFormCodes, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "FROM_STK_FORM" }, "DESCRIPTION", true));
    column8.setModel("SYS_CODE_DESC.FROM_STK_FORM_DESC");

    Column column9 = new Column();

    column9.setVisible(0);
    column9.setModel("GMA_TYPE.FROM_STK_FORM_ALT");

    Column column10 = new Column();

    column10.setHeaderForeground(SystemColor.activeCaption);
    column10.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "FROM_STK_FORM_ALT" }, "DESCRIPTION", true));
    column10.setModel("SYS_CODE_DESC.FROM_STK_FORM_ALT_DESC");

    Column column11 = new Column();

    column11.setVisible(0);
    column11.setModel("GMA_TYPE.TO_STK_FORM");

    Column column12 = new Column();

    column12.setHeaderForeground(SystemColor.activeCaption);
    column12.setPickList(new PickListDescriptor(stkFormCodes, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "TO_STK_FORM" }, "DESCRIPTION", true));
    column12.setModel("SYS_CODE_DESC.TO_STK_FORM_DESC");

    Column column13 = new Column();

    column13.setVisible(0);
    column13.setModel("GMA_TYPE.TO_STK_FORM_ALT");

    Column column14 = new Column();

    column14.setHeaderForeground(SystemColor.activeCaption);
    column14.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "TO_STK_FORM_ALT" }, "DESCRIPTION", true));
    column14.setModel("SYS_CODE_DESC.TO_STK_FORM_ALT_DESC");

    Column column15 = new Column();

    column15.setModel("GMA_TYPE.ACTIVE");
    column15.setVisible(0);

    Column column16 = new Column();

    column16.setHeaderForeground(SystemColor.activeCaption);
    column16.setWidth(4);
    column16.setPickList(new PickListDescriptor(booleanCodes, new String[] { "CODE" },
        new String[] { "DESCRIPTION" }, new String[] { "ACTIVE" }, "DESCRIPTION", true));
    column16.setModel("SYS_CODE_DESC.ACTIVE_DESC");

    dataSet.setColumns(new Column[] { column1, column2, column3, column4, column5, column6, column7,
        column8, column9, column10, column11, column12, column13, column14, column15, column16 });

    // Sizes the list at 30 row heights wide by 15 tall; with a 16-pixel row height that is 480 by
    // 240 pixels.
    listTablePane.setPreferredSize(
        new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 15));

    setTitle(DataModel.getDefault().getCaption("GMA_TYPE"));
  }

  @Override
  protected void checkPrivileges() throws Exception {
    // One holder is passed to all four privilege checks, and nothing here reads it afterwards.
    final VariantHolder reason = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "GMA_TYPE_VIEW", Global.UNKNOWN_ID, reason);

    canInsert = SysUserPaHelper.validate(null, "GMA_TYPE_ADD", Global.UNKNOWN_ID, reason);

    canModify = SysUserPaHelper.validate(null, "GMA_TYPE_MODIFY", Global.UNKNOWN_ID, reason);

    canDelete = SysUserPaHelper.validate(null, "GMA_TYPE_DELETE", Global.UNKNOWN_ID, reason);
  }

  @Override
  protected void prepared(Object result) throws Exception {
    // Indexes follow the order that prepareData returns: 0 is BOOLEAN, 1 is MV_DIR and 2 is
    // STK_FORM. If one list is reordered without the other, codes load into the wrong lookup.
    final RecordSet[] recordSets = (RecordSet[]) result;

    DataSetHelper.loadFromRecordSet(booleanCodes, recordSets[0]);

    DataSetHelper.loadFromRecordSet(mvDirCodes, recordSets[1]);

    DataSetHelper.loadFromRecordSet(stkFormCodes, recordSets[2]);
  }

  @Override
  protected Object prepareData() throws Exception {
    entityClass = GmaType.class;

    // Key and unique columns both name GMA_TYPE, so the type code identifies a row and may not
    // repeat.
    keyColumns = new String[] { "GMA_TYPE" };

    uniqueColumns = new String[] { "GMA_TYPE" };

    refreshWhenOpened = true;

    return new RecordSet[] { SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("MV_DIR"), SysCodeHelper.getRecordSet("STK_FORM") };
  }

  @Override
  protected void validateData(ReadWriteRow row1, ReadRow row2) throws Exception {
    // Checks run in column order and stop at the first blank field, so the user is sent to one
    // column at a time. For coded fields the error names the _DESC column that carries the pick
    // list, not the code column it fills.
    if (row1.getString("GMA_TYPE").length() == 0) {
      throw new ColumnRequiredException(row1.getColumn("GMA_TYPE"), listTable);
    }

    if (row1.getString("DESCRIPTION").length() == 0) {
      throw new ColumnRequiredException(row1.getColumn("DESCRIPTION"), listTable);
    }

    if (row1.getString("MV_DIR").length() == 0) {
      throw new ColumnRequiredException(row1.getColumn("MV_DIR_DESC"), listTable);
    }

    if (row1.getString("MV_DIR_ALT").length() == 0) {
      throw new ColumnRequiredException(row1.getColumn("MV_DIR_ALT_DESC"), listTable);
    }

    if (row1.getString("FROM_STK_FORM").length() == 0) {
      throw new ColumnRequiredException(row1.getColumn("FROM_STK_FORM_DESC"), listTable);
    }

    if (row1.getString("FROM_STK_FORM_ALT").length() == 0) {
      throw new ColumnRequiredException(row1.getColumn("FROM_STK_FORM_ALT_DESC"), listTable);
    }

    if (row1.getString("TO_STK_FORM").length() == 0) {
      throw new ColumnRequiredException(row1.getColumn("TO_STK_FORM_DESC"), listTable);
    }

    if (row1.getString("TO_STK_FORM_ALT").length() == 0) {
      throw new ColumnRequiredException(row1.getColumn("TO_STK_FORM_ALT_DESC"), listTable);
    }

    if (row1.getString("ACTIVE").length() == 0) {
      // A blank ACTIVE is not an error. A new row with every coded field chosen but no ACTIVE pick
      // passes with ACTIVE set to "T".
      row1.setString("ACTIVE", "T");
    }
  }
}
