/*
 * Grid editor for document print-control rows built on SingleDataSetFrame. The constructor defines
 * the columns. prepareData names the DocPrintControl entity, sets DOC_TYPE as key and unique
 * column, and fetches the DOC_TYPE and BOOLEAN system-code record sets. prepared casts its
 * argument to the same two-element array and loads those sets into the pick-list data sets.
 * checkPrivileges sets the four permission flags, and validateData rejects rows with an empty code
 * column.
 */
package com.jalratro.crosslink.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.config.intf.DocPrintControl;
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

public class DocPrintControlFrame extends SingleDataSetFrame {
  /**
   * Pick-list source of document-type codes, filled in prepared.
   */
  private StorageDataSet docTypeDataSet;
  /**
   * One source shared by the log-enabled pick list and both privilege-control pick lists.
   */
  private StorageDataSet boolCodeDataSet;

  public DocPrintControlFrame() {
    this.setBounds(0, 0, 800, 500);
    try {
      // Failures here are only printed, so the frame is still packed and shown.
      this.buildColumns();
    } catch (Exception e) {
      e.printStackTrace();
    }
    this.pack();
  }

  private void buildColumns() throws Exception {
    this.setTitle(DataModel.getDefault().getCaption("DOC_PRN_CTRL"));

    docTypeDataSet = new StorageDataSet();
    boolCodeDataSet = new StorageDataSet();

    // Each code below is paired with a description column; the description's pick list matches
    // CODE and writes it into the column named as its destination, here DOC_TYPE.
    Column col01 = new Column();
    col01.setVisible(0);
    col01.setModel("DOC_PRN_CTRL.DOC_TYPE");
    Column col02 = new Column();
    col02.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
    col02.setHeaderForeground(SystemColor.activeCaption);
    col02.setWidth(22);
    col02.setPickList(new PickListDescriptor(docTypeDataSet,
                                             new String[] {"CODE"},
                                             new String[] {"DESCRIPTION"},
                                             new String[] {"DOC_TYPE"},
                                             "DESCRIPTION",
                                             true));

    Column col03 = new Column();
    col03.setVisible(0);
    // Code column filled by the PRN_LOG_ENABLED_DESC pick list.
    col03.setModel("DOC_PRN_CTRL.PRN_LOG_ENABLED");
    Column col04 = new Column();
    col04.setModel("SYS_CODE_DESC.PRN_LOG_ENABLED_DESC");
    col04.setHeaderForeground(SystemColor.activeCaption);
    col04.setPickList(new PickListDescriptor(boolCodeDataSet,
                                             new String[] {"CODE"},
                                             new String[] {"DESCRIPTION"},
                                             new String[] {"PRN_LOG_ENABLED"},
                                             "DESCRIPTION",
                                             true));

    Column col05 = new Column();
    col05.setVisible(0);
    // Code column filled by the PRN_PRIV_CTRL_DESC pick list.
    col05.setModel("DOC_PRN_CTRL.PRN_PRIV_CTRL");
    Column col06 = new Column();
    col06.setModel("SYS_CODE_DESC.PRN_PRIV_CTRL_DESC");
    col06.setHeaderForeground(SystemColor.activeCaption);
    col06.setPickList(new PickListDescriptor(boolCodeDataSet,
                                             new String[] {"CODE"},
                                             new String[] {"DESCRIPTION"},
                                             new String[] {"PRN_PRIV_CTRL"},
                                             "DESCRIPTION",
                                             true));

    // Plain editable column with no pick list.
    Column col07 = new Column();
    col07.setModel("DOC_PRN_CTRL.PRN_PRIV_ID");

    Column col08 = new Column();
    col08.setVisible(0);
    // Code column filled by the RPN_PRIV_CTRL_DESC pick list.
    col08.setModel("DOC_PRN_CTRL.RPN_PRIV_CTRL");
    Column col09 = new Column();
    col09.setModel("SYS_CODE_DESC.RPN_PRIV_CTRL_DESC");
    col09.setHeaderForeground(SystemColor.activeCaption);
    col09.setPickList(new PickListDescriptor(boolCodeDataSet,
                                             new String[] {"CODE"},
                                             new String[] {"DESCRIPTION"},
                                             new String[] {"RPN_PRIV_CTRL"},
                                             "DESCRIPTION",
                                             true));

    Column col10 = new Column();
    col10.setModel("DOC_PRN_CTRL.RPN_PRIV_ID");

    // This order is the grid's column order; every column named in validateData must be listed
    // here.
    dataSet.setColumns(new Column[] {
                       col01, col02, col03, col04, col05, col06, col07,
                       col08, col09, col10});

    // Sized in row heights, 30 wide by 15 tall, so a row height of 20 gives 600 by 300.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable.
        getRowHeight() * 30, this.listTable.getRowHeight() * 15));
  }

  protected Object prepareData() throws Exception {
    entityClass = DocPrintControl.class;

    // DOC_TYPE as both key and unique column allows one row per document type.
    keyColumns = new String[] {"DOC_TYPE"};
    uniqueColumns = new String[] {"DOC_TYPE"};

    // Element order matters: prepared reads index 0 as document types and index 1 as booleans.
    return new Object[] {
        SysCodeHelper.getRecordSet("DOC_TYPE"),
        SysCodeHelper.getRecordSet("BOOLEAN")};
  }

  protected void prepared(Object data) throws Exception {
    Object[] objs = (Object[]) data;

    DataSetHelper.loadFromRecordSet(docTypeDataSet, (RecordSet) objs[0]);
    DataSetHelper.loadFromRecordSet(boolCodeDataSet, (RecordSet) objs[1]);
  }

  /**
   * Every check passes a null user and Global.UNKNOWN_ID; msg is overwritten by each call and only
   * the booleans are kept.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder msg = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "DOC_PRINT_CONTROL_VIEW",
                                       Global.UNKNOWN_ID, msg);
    canInsert = SysUserPaHelper.validate(null, "DOC_PRINT_CONTROL_ADD",
                                         Global.UNKNOWN_ID, msg);
    canModify = SysUserPaHelper.validate(null, "DOC_PRINT_CONTROL_MODIFY",
                                         Global.UNKNOWN_ID, msg);
    canDelete = SysUserPaHelper.validate(null, "DOC_PRINT_CONTROL_DELETE",
                                         Global.UNKNOWN_ID, msg);
  }

  /**
   * Stops at the first empty code and points at its description column, which is the column the
   * user picks from.
   */
  protected void validateData(ReadWriteRow rwRow,
                              ReadRow backup) throws Exception {
    if (rwRow.getString("DOC_TYPE").length() == 0) {
      throw new ColumnRequiredException(rwRow.getColumn("DOC_TYPE_DESC"),
                                        this.listTable);
    }
    if (rwRow.getString("PRN_LOG_ENABLED").length() == 0) {
      throw new ColumnRequiredException(rwRow.getColumn("PRN_LOG_ENABLED_DESC"),
                                        this.listTable);
    }
    if (rwRow.getString("PRN_PRIV_CTRL").length() == 0) {
      throw new ColumnRequiredException(rwRow.getColumn("PRN_PRIV_CTRL_DESC"),
                                        this.listTable);
    }
    if (rwRow.getString("RPN_PRIV_CTRL").length() == 0) {
      throw new ColumnRequiredException(rwRow.getColumn("RPN_PRIV_CTRL_DESC"),
                                        this.listTable);
    }
  }
}
