/*
 * Edits the TPP_ATTR_DEF rows in one grid. Each coded column is a hidden code column paired with a
 * visible description column, and that description column picks from a lookup StorageDataSet. The
 * constructor builds the columns and the empty lookup sets. prepareData fetches four system-code
 * record sets, and prepared reads them back by position into those lookup sets, so the array order
 * in one must match the indexes in the other. checkPrivileges sets the view, add, modify and
 * delete flags. validateData rejects a row whose required values are blank or null.
 */
package com.jalratro.crosslink.pricing.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.pricing.config.intf.RetailPromotionPolicyAttributeDefinition;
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

public class RetailPromotionPolicyAttributeDefinitionFrame extends
    SingleDataSetFrame {
  /**
   * The four lookup sets are created empty in initColumns so the picklists can refer to them, and
   * they are filled only later, in prepared.
   */
  private StorageDataSet valReqdSet;
  private StorageDataSet dataTypeSet;
  private StorageDataSet attrDfltSrcSet;
  private StorageDataSet charCaseSet;

  /**
   * If initColumns throws, the stack trace is printed and the frame still packs with whatever
   * columns were set up before the failure.
   */
  public RetailPromotionPolicyAttributeDefinitionFrame() {
    try {
      initColumns();
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    advancedFilterModeEnabled = false;
    pack();
  }

  /**
   * Every column whose header is drawn in SystemColor.activeCaption is one that validateData
   * requires, either directly or through its hidden code column. LINE_NUM, the default-source
   * columns and the two formula columns get no colour and no check.
   */
  private void initColumns() throws Exception {
    valReqdSet = new StorageDataSet();
    dataTypeSet = new StorageDataSet();
    attrDfltSrcSet = new StorageDataSet();
    charCaseSet = new StorageDataSet();

    Column ATTR_TYPE = new Column();
    ATTR_TYPE.setHeaderForeground(SystemColor.activeCaption);
    ATTR_TYPE.setModel("TPP_ATTR_DEF.ATTR_TYPE");

    Column LINE_NUM = new Column();
    LINE_NUM.setModel("TPP_ATTR_DEF.LINE_NUM");
    Column ATTR_NAME = new Column();
    ATTR_NAME.setHeaderForeground(SystemColor.activeCaption);
    ATTR_NAME.setModel("TPP_ATTR_DEF.ATTR_NAME");

    // DATA_TYPE holds the code but stays hidden. Picking a DESCRIPTION in DATA_TYPE_DESC copies
    // that entry's CODE into DATA_TYPE, and the final true makes the picklist enforce integrity,
    // so only values from dataTypeSet are accepted.
    Column DATA_TYPE = new Column();
    DATA_TYPE.setModel("TPP_ATTR_DEF.DATA_TYPE");
    DATA_TYPE.setVisible(0);
    Column DATA_TYPE_DESC = new Column();
    DATA_TYPE_DESC.setHeaderForeground(SystemColor.activeCaption);
    DATA_TYPE_DESC.setModel("SYS_CODE_DESC.DATA_TYPE_DESC");
    DATA_TYPE_DESC.setPickList(new PickListDescriptor(dataTypeSet,
        new String[] {
        "CODE"}, new String[] {
        "DESCRIPTION"}, new String[] {
        "DATA_TYPE"}, "DESCRIPTION", true));

    Column DATA_LEN = new Column();
    DATA_LEN.setHeaderForeground(SystemColor.activeCaption);
    DATA_LEN.setModel("TPP_ATTR_DEF.DATA_LEN");
    Column DATA_DEC = new Column();
    DATA_DEC.setHeaderForeground(SystemColor.activeCaption);
    DATA_DEC.setModel("TPP_ATTR_DEF.DATA_DEC");

    Column WIDTH = new Column();
    WIDTH.setHeaderForeground(SystemColor.activeCaption);
    WIDTH.setModel("TPP_ATTR_DEF.WIDTH");

    Column CHAR_CASE = new Column();
    CHAR_CASE.setModel("TPP_ATTR_DEF.CHAR_CASE");
    CHAR_CASE.setVisible(0);
    Column CHAR_CASE_DESC = new Column();
    CHAR_CASE_DESC.setHeaderForeground(SystemColor.activeCaption);
    CHAR_CASE_DESC.setModel("SYS_CODE_DESC.CHAR_CASE_DESC");
    CHAR_CASE_DESC.setPickList(new PickListDescriptor(charCaseSet,
        new String[] {
        "CODE"}, new String[] {
        "DESCRIPTION"}, new String[] {
        "CHAR_CASE"}, "DESCRIPTION", true));

    Column VAL_REQD = new Column();
    VAL_REQD.setModel("TPP_ATTR_DEF.VAL_REQD");
    VAL_REQD.setVisible(0);
    Column VAL_REQD_DESC = new Column();
    VAL_REQD_DESC.setModel("SYS_CODE_DESC.VAL_REQD_DESC");
    VAL_REQD_DESC.setHeaderForeground(SystemColor.activeCaption);
    VAL_REQD_DESC.setPickList(new PickListDescriptor(valReqdSet,
        new String[] {
        "CODE"}, new String[] {
        "DESCRIPTION"}, new String[] {
        "VAL_REQD"}, "DESCRIPTION", true));

    // The default source is kept as both a code and a description, yet both are hidden, as
    // DFLT_FML is. Of the plain model columns, only EDT_FML and LINE_NUM are shown without a
    // highlighted header.
    Column ATTR_DFLT_SRC = new Column();
    ATTR_DFLT_SRC.setModel("TPP_ATTR_DEF.ATTR_DFLT_SRC");
    ATTR_DFLT_SRC.setVisible(0);
    Column ATTR_DFLT_SRC_DESC = new Column();
    ATTR_DFLT_SRC_DESC.setModel("SYS_CODE_DESC.ATTR_DFLT_SRC_DESC");
    ATTR_DFLT_SRC_DESC.setPickList(new PickListDescriptor(attrDfltSrcSet,
        new String[] {
        "CODE"}, new String[] {
        "DESCRIPTION"}, new String[] {
        "ATTR_DFLT_SRC"}, "DESCRIPTION", true));
    ATTR_DFLT_SRC_DESC.setVisible(0);

    Column DFLT_FML = new Column();
    DFLT_FML.setModel("TPP_ATTR_DEF.DFLT_FML");
    DFLT_FML.setVisible(0);

    Column EDT_FML = new Column();
    EDT_FML.setModel("TPP_ATTR_DEF.EDT_FML");

    // The order of this array is the grid's column order. The columns must be set before the data
    // set is opened.
    dataSet.setColumns(new Column[] {
                       ATTR_TYPE, LINE_NUM, ATTR_NAME, DATA_TYPE,
                       DATA_TYPE_DESC,
                       DATA_LEN, DATA_DEC, WIDTH,
                       CHAR_CASE, CHAR_CASE_DESC,
                       VAL_REQD, VAL_REQD_DESC,
                       ATTR_DFLT_SRC, ATTR_DFLT_SRC_DESC,
                       DFLT_FML, EDT_FML});
    dataSet.open();

    setTitle(DataModel.getDefault().getCaption("TPP_ATTR_DEF"));

    // The pane size scales with row height: a 16-pixel row gives 560 by 288 pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 35,
        listTable.getRowHeight() * 18));

  }

  /**
   * The single key column ATTR_TYPE matches the waiter's get, which reads the locator's element 0
   * as ATTR_TYPE. The returned array is handed to prepared, which reads it by index.
   */
  protected Object prepareData() throws Exception {
    entityClass = RetailPromotionPolicyAttributeDefinition.class;
    keyColumns = new String[] {"ATTR_TYPE"};

    RecordSet[] rr = new RecordSet[]
        { SysCodeHelper.getRecordSet("BOOLEAN"), // For VAL_REQD
        SysCodeHelper.getRecordSet("DATA_TYPE"), // For DATA_TYPE
        SysCodeHelper.getRecordSet("ATTR_DFLT_SRC"), //For ATTR_DFLT_SRC

        SysCodeHelper.getRecordSet("CHAR_CASE") // For CHAR_CASE
    };
    refreshWhenOpened = true;
    return rr;
  }

  /**
   * The indexes follow prepareData's order: 0 BOOLEAN for VAL_REQD, 1 DATA_TYPE, 2 ATTR_DFLT_SRC,
   * 3 CHAR_CASE.
   */
  protected void prepared(Object aData) throws Exception {
    RecordSet[] rr = (RecordSet[]) aData;
    DataSetHelper.loadFromRecordSet(valReqdSet, rr[0]);
    DataSetHelper.loadFromRecordSet(dataTypeSet, rr[1]);
    DataSetHelper.loadFromRecordSet(attrDfltSrcSet, rr[2]);
    DataSetHelper.loadFromRecordSet(charCaseSet, rr[3]);

  }

  /**
   * These are the same privilege codes that the waiter's flush checks again on the server for
   * inserted, modified and deleted records. The one remarks holder is reused, so it keeps only the
   * last call's message.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder remarks = new VariantHolder();
    canView = SysUserPaHelper.validate(null,
        "RETAIL_PROMOTION_POLICY_ATTR_DEF_VIEW", Global.UNKNOWN_ID, remarks);
    canInsert = SysUserPaHelper.validate(null,
        "RETAIL_PROMOTION_POLICY_ATTR_DEF_ADD", Global.UNKNOWN_ID, remarks);
    canModify = SysUserPaHelper.validate(null,
        "RETAIL_PROMOTION_POLICY_ATTR_DEF_MODIFY", Global.UNKNOWN_ID, remarks);
    canDelete = SysUserPaHelper.validate(null,
        "RETAIL_PROMOTION_POLICY_ATTR_DEF_DELETE", Global.UNKNOWN_ID, remarks);

  }

  /**
   * Checks run in this order, and only the first missing column is reported. String columns are
   * trimmed, so whitespace alone counts as missing. Numeric columns are tested only with isNull,
   * so zero passes. DATA_TYPE, CHAR_CASE and VAL_REQD are checked on their hidden code columns,
   * which picking a description fills.
   */
  protected void validateData(ReadWriteRow aRow, ReadRow aOldData) throws
      Exception {
    if (aRow.getString("ATTR_TYPE").trim().length() == 0) {
      throw new ColumnRequiredException(aRow.getColumn("ATTR_TYPE"), listTable);
    }
    if (aRow.getString("ATTR_NAME").trim().length() == 0) {
      throw new ColumnRequiredException(aRow.getColumn("ATTR_NAME"), listTable);
    }
    if (aRow.getString("DATA_TYPE").trim().length() == 0) {
      throw new ColumnRequiredException(aRow.getColumn("DATA_TYPE"), listTable);
    }
    if (aRow.isNull("DATA_LEN")) {
      throw new ColumnRequiredException(aRow.getColumn("DATA_LEN"), listTable);
    }
    if (aRow.isNull("DATA_DEC")) {
      throw new ColumnRequiredException(aRow.getColumn("DATA_DEC"), listTable);
    }
    if (aRow.isNull("WIDTH")) {
      throw new ColumnRequiredException(aRow.getColumn("WIDTH"), listTable);
    }
    if (aRow.getString("CHAR_CASE").trim().length() == 0) {
      throw new ColumnRequiredException(aRow.getColumn("CHAR_CASE"), listTable);
    }
    if (aRow.getString("VAL_REQD").trim().length() == 0) {
      throw new ColumnRequiredException(aRow.getColumn("VAL_REQD"), listTable);
    }
  }
}
