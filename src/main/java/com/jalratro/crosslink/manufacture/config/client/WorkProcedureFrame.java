/*
 * Shows work procedures as an editable table of WorkProcedure rows keyed by WPC_ID, with WPC_NUM
 * as the unique column. The constructor builds the columns and disables advanced filter mode.
 * prepareData fetches only the WPC_STATUS codes, and prepared loads them into the lookup set
 * behind the status pick list. checkPrivileges sets the four action flags from WORK_PROCEDURE_*
 * privileges, and validateData requires the number, name and status.
 */
package com.jalratro.crosslink.manufacture.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.manufacture.config.intf.WorkProcedure;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;

/**
 * Client frame for managing work-procedures.
 */
public class WorkProcedureFrame extends SingleDataSetFrame {

  /**
   * Lookup source for the status pick list. It is created in initColumns before the pick list
   * refers to it and filled in prepared.
   */
  private StorageDataSet statusCodeSet;

  public WorkProcedureFrame() {
    super();

    try {
      // A failure is printed and construction continues to the flag setting and pack.
      initColumns();
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }

    advancedFilterModeEnabled = false;
    pack();
  }

  protected Object prepareData() throws Exception {
    entityClass = WorkProcedure.class;
    keyColumns = new String[] {"WPC_ID"};
    uniqueColumns = new String[] {"WPC_NUM"};

    refreshWhenOpened = true;

    // A single slot holding the status codes, read back as index 0 in prepared.
    RecordSet[] result = new RecordSet[1];
    result[0] = SysCodeHelper.getRecordSet("WPC_STATUS");

    return result;
  }

  protected void prepared(Object data) {
    DataSetHelper.loadFromRecordSet(statusCodeSet, ((RecordSet[]) data)[0]);
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder error_code_holder = new VariantHolder();
    // Each flag is the result of a separate validate call with Global.UNKNOWN_ID and a shared
    // error holder.
    canView = SysUserPaHelper.
        validate(null, "WORK_PROCEDURE_VIEW", Global.UNKNOWN_ID,
                 error_code_holder);
    canInsert = SysUserPaHelper.
        validate(null, "WORK_PROCEDURE_ADD", Global.UNKNOWN_ID,
                 error_code_holder);
    canModify = SysUserPaHelper.
        validate(null, "WORK_PROCEDURE_MODIFY", Global.UNKNOWN_ID,
                 error_code_holder);
    canDelete = SysUserPaHelper.
        validate(null, "WORK_PROCEDURE_DELETE", Global.UNKNOWN_ID,
                 error_code_holder);
  }

  protected void validateData(ReadWriteRow row, ReadRow oldRow) throws
      Exception {
    // These checks match the active-caption headers set in initColumns: WPC_NUM, WPC_NAME and
    // WPC_STATUS_DESC.
    if (row.getString("WPC_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("WPC_NUM"),
                                        listTable);
    }
    if (row.getString("WPC_NAME").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("WPC_NAME"),
                                        listTable);
    }
    // WPC_STATUS is hidden, so the error names the visible WPC_STATUS_DESC column.
    if (row.isNull("WPC_STATUS")) {
      throw new ColumnRequiredException(row.getColumn("WPC_STATUS_DESC"),
                                        listTable);
    }
  }

  private void initColumns() {
    statusCodeSet = new StorageDataSet();

    Column c_wpc_id = new Column();
    c_wpc_id.setModel("WPC.WPC_ID");
    c_wpc_id.setVisible(0);
    Column c_wpc_num = new Column();
    c_wpc_num.setModel("WPC.WPC_NUM");
    c_wpc_num.setHeaderForeground(SystemColor.activeCaption);
    Column c_wpc_name = new Column();
    c_wpc_name.setModel("WPC.WPC_NAME");
    c_wpc_name.setHeaderForeground(SystemColor.activeCaption);
    Column c_description = new Column();
    c_description.setModel("WPC.DESCRIPTION");
    Column c_wpc_status = new Column();
    c_wpc_status.setModel("WPC.WPC_STATUS");
    c_wpc_status.setVisible(0);
    Column c_wpc_status_desc = new Column();
    c_wpc_status_desc.setModel("SYS_CODE_DESC.WPC_STATUS_DESC");
    c_wpc_status_desc.setHeaderForeground(SystemColor.activeCaption);
    // The chosen CODE from statusCodeSet goes into the hidden WPC_STATUS column while DESCRIPTION
    // is displayed. The true flag limits entries to listed codes.
    c_wpc_status_desc.setPickList(new PickListDescriptor(statusCodeSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"WPC_STATUS"}, "DESCRIPTION", true));
    Column c_unit_id = new Column();
    c_unit_id.setModel("WPC.UNIT_ID");
    c_unit_id.setVisible(0);

    dataSet.setColumns(new Column[] {
                       c_wpc_id,
                       c_wpc_num,
                       c_wpc_name,
                       c_description,
                       c_wpc_status,
                       c_wpc_status_desc,
                       c_unit_id});

    setTitle(DataModel.getDefault().getCaption("WPC"));
    // The size is in table rows. With a row height of 16 pixels this requests 400 by 240.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 25,
        listTable.getRowHeight() * 15));
  }

}
