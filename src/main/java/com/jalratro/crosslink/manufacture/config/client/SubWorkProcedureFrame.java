/*
 * Shows sub-work-procedures as an editable table of SubWorkProcedure rows keyed by SWP_ID, with
 * SWP_NUM as the unique column. The constructor builds the columns once through initColumns. That
 * call also creates two lookup data sets that drive pick lists for the parent work procedure and
 * the status. prepareData fetches the status codes and the full work-procedure list from the
 * server, and prepared copies them into those lookup sets. checkPrivileges sets the four action
 * flags, and validateData rejects rows missing any column whose header is drawn in the
 * active-caption colour.
 */
package com.jalratro.crosslink.manufacture.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.manufacture.config.intf.SubWorkProcedure;
import com.jalratro.crosslink.manufacture.config.intf.WorkProcedure;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;

import java.awt.Dimension;
import java.awt.SystemColor;

/**
 * Client frame for managing sub-work-procedures.
 */
public class SubWorkProcedureFrame extends SingleDataSetFrame {

  /**
   * Lookup source for the WPC_NAME pick list. It is created in initColumns and filled in prepared
   * from the second record set.
   */
  private StorageDataSet workProcedureSet;

  /**
   * Lookup source for the status pick list. It is created in initColumns and filled in prepared
   * from the first record set.
   */
  private StorageDataSet statusCodeSet;

  public SubWorkProcedureFrame() {
    super();

    setBounds(0, 0, 600, 400);

    // A failure here is only printed, and construction goes on to pack, so the frame keeps
    // whatever columns were set before the failure.
    try {
      initColumns();
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }

    pack();
  }

  protected Object prepareData() throws Exception {
    entityClass = SubWorkProcedure.class;
    keyColumns = new String[] {"SWP_ID"};
    uniqueColumns = new String[] {"SWP_NUM"};

    // The slot order is what prepared relies on: index 0 holds the SWP_STATUS codes and index 1
    // holds the work procedures.
    RecordSet[] result = new RecordSet[2];
    result[0] = SysCodeHelper.getRecordSet("SWP_STATUS");

    // The output holder is seeded with an empty TransientRecordSet before the remote call. On
    // success it is replaced by the set the call returns.
    VariantHolder record_set_holder = new VariantHolder();
    record_set_holder.value = new TransientRecordSet();
    VariantHolder error_code_holder = new VariantHolder();
    // Lists work procedures through a stub on the default consumer's session, with a null first
    // argument. A false result becomes an Exception whose message is the string left in the error
    // holder.
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(WorkProcedure.class).
        list(null, record_set_holder, error_code_holder)) {
      throw new Exception((String) error_code_holder.value);
    } else {
      result[1] = (RecordSet) record_set_holder.value;
    }

    return result;
  }

  protected void prepared(Object data) {
    // Indexes must match the array built in prepareData. Swapping them would load work procedures
    // into the status lookup.
    DataSetHelper.loadFromRecordSet(statusCodeSet, ((RecordSet[]) data)[0]);
    DataSetHelper.loadFromRecordSet(workProcedureSet, ((RecordSet[]) data)[1]);
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder error_code_holder = new VariantHolder();
    // Each flag comes from its own validate call for a SUB_WORK_PROCEDURE_* privilege with
    // Global.UNKNOWN_ID, and the same error holder is reused for all four calls.
    canView = SysUserPaHelper.
        validate(null, "SUB_WORK_PROCEDURE_VIEW", Global.UNKNOWN_ID,
                 error_code_holder);
    canInsert = SysUserPaHelper.
        validate(null, "SUB_WORK_PROCEDURE_ADD", Global.UNKNOWN_ID,
                 error_code_holder);
    canModify = SysUserPaHelper.
        validate(null, "SUB_WORK_PROCEDURE_MODIFY", Global.UNKNOWN_ID,
                 error_code_holder);
    canDelete = SysUserPaHelper.
        validate(null, "SUB_WORK_PROCEDURE_DELETE", Global.UNKNOWN_ID,
                 error_code_holder);
  }

  protected void validateData(ReadWriteRow row, ReadRow /*not used*/ oldRow) throws
      Exception {
    // The five checks cover exactly the columns given an active-caption header in initColumns. The
    // first missing one raises the exception against listTable.
    if (row.getString("SWP_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("SWP_NUM"),
                                        listTable);
    }
    if (row.getString("SWP_NAME").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("SWP_NAME"),
                                        listTable);
    }
    if (row.getString("WPC_NAME").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("WPC_NAME"),
                                        listTable);
    }
    if (row.isNull("DFLT_WORK_PNT")) {
      throw new ColumnRequiredException(row.getColumn("DFLT_WORK_PNT"),
                                        listTable);
    }
    // SWP_STATUS is hidden, so the error is reported on the visible SWP_STATUS_DESC column the
    // user actually edits.
    if (row.isNull("SWP_STATUS")) {
      throw new ColumnRequiredException(row.getColumn("SWP_STATUS_DESC"),
                                        listTable);
    }
  }

  private void initColumns() throws Exception {
    statusCodeSet = new StorageDataSet();
    workProcedureSet = new StorageDataSet();
    Column c_unit_id = new Column();
    c_unit_id.setModel("SWP.UNIT_ID");
    c_unit_id.setVisible(0);
    Column c_swp_id = new Column();
    c_swp_id.setModel("SWP.SWP_ID");
    c_swp_id.setVisible(0);
    Column c_swp_num = new Column();
    c_swp_num.setModel("SWP.SWP_NUM");
    c_swp_num.setHeaderForeground(SystemColor.activeCaption);
    Column c_swp_name = new Column();
    c_swp_name.setModel("SWP.SWP_NAME");
    c_swp_name.setHeaderForeground(SystemColor.activeCaption);
    Column c_wpc_id = new Column();
    c_wpc_id.setModel("SWP.WPC_ID");
    c_wpc_id.setVisible(0);
    Column c_wpc_name = new Column();
    c_wpc_name.setModel("WPC.WPC_NAME");
    c_wpc_name.setHeaderForeground(SystemColor.activeCaption);
    // Picking a WPC_NAME from workProcedureSet copies that entry's WPC_ID into this row's WPC_ID.
    // The final true keeps the value limited to entries in the list.
    c_wpc_name.setPickList(new PickListDescriptor(workProcedureSet,
        new String[] {"WPC_ID"}, new String[] {"WPC_NAME"},
        new String[] {"WPC_ID"}, "WPC_NAME", true));
    Column c_dflt_work_pnt = new Column();
    c_dflt_work_pnt.setModel("SWP.DFLT_WORK_PNT");
    c_dflt_work_pnt.setHeaderForeground(SystemColor.activeCaption);
    Column c_description = new Column();
    c_description.setModel("SWP.DESCRIPTION");
    Column c_swp_status = new Column();
    c_swp_status.setModel("SWP.SWP_STATUS");
    c_swp_status.setVisible(0);
    Column c_swp_status_desc = new Column();
    c_swp_status_desc.setModel("SYS_CODE_DESC.SWP_STATUS_DESC");
    c_swp_status_desc.setHeaderForeground(SystemColor.activeCaption);
    // The visible DESCRIPTION is looked up by CODE in statusCodeSet, and the chosen CODE is
    // written to the hidden SWP_STATUS column.
    c_swp_status_desc.setPickList(new PickListDescriptor(statusCodeSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"SWP_STATUS"}, "DESCRIPTION", true));

    // The array order is the column order. Columns hidden with setVisible(0) still carry the key,
    // parent id and status code.
    dataSet.setColumns(new Column[] {
                       c_unit_id,
                       c_swp_id,
                       c_swp_num,
                       c_swp_name,
                       c_wpc_id,
                       c_wpc_name,
                       c_dflt_work_pnt,
                       c_description,
                       c_swp_status,
                       c_swp_status_desc});

    setTitle(DataModel.getDefault().getCaption("SWP"));
    // The size is measured in table rows. With a row height of 16 pixels this asks for 480 by 320.
    listPanel.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,
        listTable.getRowHeight() * 20));
  }

}
