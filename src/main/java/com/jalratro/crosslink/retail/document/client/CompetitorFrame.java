/*
 * Shows competitor records in one editable table built on the SingleDataSetFrame base class. The
 * constructor lays out the columns, and the status description column takes its choices from
 * statusSet. prepareData names the entity and its key column and fetches the CPTR_STATUS system
 * codes, which prepared loads into statusSet. New rows get a default status, and validateData
 * rejects a row with an empty ID or a null status.
 */
package com.jalratro.crosslink.retail.document.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.retail.document.intf.Competitor;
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

public class CompetitorFrame extends SingleDataSetFrame {

  public CompetitorFrame() {
    buildView();
    pack();
  }

  private void buildView() {
    // statusSet must exist before the pick list below is built, because the descriptor holds this
    // instance; its rows arrive later in prepared.
    this.statusSet = new StorageDataSet();
    Column id = new Column();
    id.setHeaderForeground(SystemColor.activeCaption);
    id.setModel("COMPETITOR.CPTR_ID");

    Column name = new Column();
    name.setModel("COMPETITOR.CPTR_NAME");

    Column status = new Column();
    status.setModel("COMPETITOR.CPTR_STATUS");
    status.setVisible(0);
    
    Column statusDesc = new Column();
    statusDesc.setModel("SYS_CODE_DESC.CPTR_STATUS_DESC");
    // Choosing a DESCRIPTION from statusSet copies the matching CODE into CPTR_STATUS, and the
    // final true restricts entries to values present in the list.
    statusDesc.setPickList(new PickListDescriptor(this.statusSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CPTR_STATUS"}, "DESCRIPTION", true));
    statusDesc.setHeaderForeground(SystemColor.activeCaption);
    

    Column oprId = new Column();
    oprId.setVisible(0);
    oprId.setModel("OPR.OPR_ID");

    Column oprName = new Column();
    oprName.setVisible(0);
    oprName.setModel("OPR.OPR_NAME");

    Column oprNum = new Column();
    oprNum.setVisible(0);
    oprNum.setModel("OPR.OPR_NUM");

    Column updtime = new Column();
    updtime.setModel("COMPETITOR.UPD_TIME");
    updtime.setEditable(false);

    Column remarks = new Column();
    remarks.setModel("COMPETITOR.REMARKS");

    
    // The array order sets the table's column order, with the status code column next to the
    // description column that fills it.
    dataSet.setColumns(new Column[] {id,name,status,statusDesc,oprId,oprName,oprNum,updtime,remarks});
    dataSet.open();
    dataSet.addEditListener(new CompetitorFrame.DataSetEditListener());
    this.setTitle(DataModel.getDefault().getCaption("COMPETITOR"));
    // Sizes the list to 30 by 15 row heights; a row height of 20 gives a preferred size of 600 by
    // 300 pixels.
    this.listPanel.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 30,this.listTable.getRowHeight() * 15));

  }

  /**
   * Sets defaults on each newly inserted row, so a new row passes the status check in validateData
   * unless the user clears the status.
   */
  private class DataSetEditListener extends EditAdapter {
    @Override
    public void inserted(DataSet dataSet) {
      // new competitors start in status "A"
      dataSet.setString("CPTR_STATUS", "A");
    }
  }

  /**
   * @param data Object
   * @throws Exception
   * @preserve
   * 加载代码描述
   */
  protected void prepared(Object data) throws Exception {

    // Index 0 is the CPTR_STATUS code set that prepareData put there, and loading it fills the
    // source for the status pick list.
    RecordSet[] recordSets = (RecordSet[]) data;
    DataSetHelper.loadFromRecordSet(this.statusSet, recordSets[0]);
  }

  /**
   * @return Object
   * @throws Exception
   * @preserve
   * 初始化父类对象
   */
  protected Object prepareData() throws Exception {
    // Sets the entity class and key column for the base class before it returns the system code
    // sets to load.
    super.entityClass = Competitor.class;
    super.keyColumns = new String[] {"CPTR_ID"};
    RecordSet[] sysCodeSets = new RecordSet[1];
    sysCodeSets[0] = SysCodeHelper.getRecordSet("CPTR_STATUS");
    return sysCodeSets;
  }

  @Override
  protected void showStatus() {
    super.showStatus();
  }

  /**
   * 在保存主数据之前，进行的数据校验
   * @param row ReadWriteRow
   * @param row1 ReadRow
   * @throws Exception
   * @preserve
   *
   */
  protected void validateData(ReadWriteRow row, ReadRow row1) throws Exception {
    // An empty ID string is rejected, and the exception is given the offending column and the list
    // table.
    if (row.getString("CPTR_ID").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("CPTR_ID"), super.listTable);
    }
    if (row.isNull("CPTR_STATUS")) {
      throw new ColumnRequiredException(row.getColumn("CPTR_STATUS"), super.listTable);
    }
  }

  protected void checkPrivileges() throws Exception {
    VariantHolder holder = new VariantHolder();

    // Each flag comes from its own permission code, and all four checks share one holder and
    // Global.UNKNOWN_ID.
    canView = SysUserPaHelper.validate(null, "COMPETITOR_VIEW", Global.UNKNOWN_ID, holder);
    canInsert = SysUserPaHelper.validate(null, "COMPETITOR_ADD", Global.UNKNOWN_ID, holder);
    canModify = SysUserPaHelper.validate(null, "COMPETITOR_MODIFY", Global.UNKNOWN_ID, holder);
    canDelete = SysUserPaHelper.validate(null, "COMPETITOR_DELETE", Global.UNKNOWN_ID, holder);
  }

  private StorageDataSet statusSet;

}
