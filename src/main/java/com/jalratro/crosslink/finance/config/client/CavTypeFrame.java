/*
 * Edits CAV_TYPE rows in a single-dataset grid where each stored code has a hidden column plus a
 * visible description column whose pick list reads one of four lookup data sets. The constructor
 * builds the columns and binds the pick lists to lookup sets that are still empty. prepareData
 * returns four system-code record sets in a fixed order, and prepared copies them by position into
 * the lookup sets, then drops the DV and RV transaction-kind options. checkPrivileges sets the
 * four permission flags, and validateData rejects a row that has any required column empty.
 */
package com.jalratro.crosslink.finance.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.finance.config.intf.CavType;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.SystemColor;
import java.util.Vector;

public class CavTypeFrame extends SingleDataSetFrame {
  /**
   * Lookup rows for the CA_VAL_FORM pick list, filled in prepared from the first element of the
   * prepared data.
   */
  private StorageDataSet valFormCodes;
  /**
   * Lookup rows shared by six pick lists (CA_VAL_FORM_ALT, IS_MEMO, IS_MEMO_ALT, CA_TX_TYPE_ALT,
   * CA_TX_KIND_ALT, ACTIVE), filled from the second element of the prepared data.
   */
  private StorageDataSet booleanCodes;
  /**
   * Lookup rows for the CA_TX_TYPE pick list, filled from the third element of the prepared data.
   */
  private StorageDataSet txTypeCodes;
  /**
   * Lookup rows for the CA_TX_KIND pick list, filled from the fourth element; prepared removes DV
   * and RV from it after loading.
   */
  private StorageDataSet txKindCodes;

  public CavTypeFrame() {
    this.advancedFilterModeEnabled = false;
    this.refreshWhenOpened = true;

    // An exception from buildColumns is printed and swallowed, so the frame is still packed, with
    // only the columns registered before the failure.
    try {
      buildColumns();
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.pack();
  }

  private void buildColumns() {
    // Initialize StorageDataSets

    valFormCodes = new StorageDataSet();
    // The lookup sets must exist before the columns are defined, because each PickListDescriptor
    // keeps the reference it is given; prepared loads rows into these same objects, and assigning
    // new sets to the fields later would leave the pick lists on the old, empty ones.
    booleanCodes = new StorageDataSet();
    txTypeCodes = new StorageDataSet();
    txKindCodes = new StorageDataSet();

    // Define columns

    Column c1 = new Column();
    c1.setHeaderForeground(SystemColor.activeCaption);
    c1.setModel("CAV_TYPE.CAV_TYPE");

    Column c2 = new Column();
    c2.setModel("CAV_TYPE.DESCRIPTION");

    Column c3 = new Column();
    // Hidden column that holds the stored code; the next column shows its description and writes
    // the chosen code back here.
    c3.setVisible(0);
    c3.setModel("CAV_TYPE.CA_VAL_FORM");

    Column c4 = new Column();
    c4.setHeaderForeground(SystemColor.activeCaption);
    // Matches the lookup set's CODE to the destination column CA_VAL_FORM, lists the DESCRIPTION
    // column, and shows DESCRIPTION for the current row; the code/description pairs below follow
    // the same pattern.
    c4.setPickList(new PickListDescriptor(//
                    this.valFormCodes, //
                    new String[] { "CODE" }, //
                    new String[] { "DESCRIPTION" }, //
                    new String[] { "CA_VAL_FORM" }, //
                    "DESCRIPTION", //
                    true));
    // The model is a description field under SYS_CODE_DESC, not a CAV_TYPE field, so only the
    // hidden CA_VAL_FORM column carries the stored value.
    c4.setModel("SYS_CODE_DESC.CA_VAL_FORM_DESC");

    Column c5 = new Column();
    c5.setVisible(0);
    c5.setModel("CAV_TYPE.CA_VAL_FORM_ALT");

    Column c6 = new Column();
    c6.setHeaderForeground(SystemColor.activeCaption);
    // Yes/no style columns all reuse booleanCodes, so a change to that set shows up in all six
    // pick lists at once.
    c6.setPickList(new PickListDescriptor(//
                    this.booleanCodes, //
                    new String[] { "CODE" }, //
                    new String[] { "DESCRIPTION" }, //
                    new String[] { "CA_VAL_FORM_ALT" }, //
                    "DESCRIPTION", //
                    true));
    c6.setModel("SYS_CODE_DESC.CA_VAL_FORM_ALT_DESC");

    Column c7 = new Column();
    c7.setVisible(0);
    c7.setModel("CAV_TYPE.IS_MEMO");

    Column c8 = new Column();
    c8.setHeaderForeground(SystemColor.activeCaption);
    c8.setPickList(new PickListDescriptor(//
                    this.booleanCodes, //
                    new String[] { "CODE" }, //
                    new String[] { "DESCRIPTION" }, //
                    new String[] { "IS_MEMO" }, //
                    "DESCRIPTION", //
                    true));
    c8.setModel("SYS_CODE_DESC.IS_MEMO_DESC");

    Column c9 = new Column();
    c9.setVisible(0);
    c9.setModel("CAV_TYPE.IS_MEMO_ALT");

    Column c10 = new Column();
    c10.setHeaderForeground(SystemColor.activeCaption);
    c10.setPickList(new PickListDescriptor(//
                        this.booleanCodes, //
                        new String[] { "CODE" }, //
                        new String[] { "DESCRIPTION" }, //
                        new String[] { "IS_MEMO_ALT" }, //
                        "DESCRIPTION", //
                        true));
    c10.setModel("SYS_CODE_DESC.IS_MEMO_ALT_DESC");

    Column c11 = new Column();
    c11.setVisible(0);
    c11.setModel("CAV_TYPE.CA_TX_TYPE");

    Column c12 = new Column();
    c12.setHeaderForeground(SystemColor.activeCaption);
    // Transaction types use their own lookup set, loaded from the CA_TX_TYPE system codes.
    c12.setPickList(new PickListDescriptor(//
                        this.txTypeCodes, //
                        new String[] { "CODE" }, //
                        new String[] { "DESCRIPTION" }, //
                        new String[] { "CA_TX_TYPE" }, //
                        "DESCRIPTION", //
                        true));
    c12.setModel("SYS_CODE_DESC.CA_TX_TYPE_DESC");

    Column c13 = new Column();
    c13.setVisible(0);
    c13.setModel("CAV_TYPE.CA_TX_TYPE_ALT");

    Column c14 = new Column();
    c14.setHeaderForeground(SystemColor.activeCaption);
    c14.setPickList(new PickListDescriptor(//
                        this.booleanCodes, //
                        new String[] { "CODE" }, //
                        new String[] { "DESCRIPTION" }, //
                        new String[] { "CA_TX_TYPE_ALT" }, //
                        "DESCRIPTION", //
                        true));
    c14.setModel("SYS_CODE_DESC.CA_TX_TYPE_ALT_DESC");

    Column c15 = new Column();
    c15.setVisible(0);
    c15.setModel("CAV_TYPE.CA_TX_KIND");

    Column c16 = new Column();
    c16.setHeaderForeground(SystemColor.activeCaption);
    // Reads txKindCodes after prepared has removed DV and RV, so those two codes cannot be picked
    // here.
    c16.setPickList(new PickListDescriptor(//
                        this.txKindCodes, //
                        new String[] { "CODE" }, //
                        new String[] { "DESCRIPTION" }, //
                        new String[] { "CA_TX_KIND" }, //
                        "DESCRIPTION", //
                        true));
    c16.setModel("SYS_CODE_DESC.CA_TX_KIND_DESC");

    Column c17 = new Column();
    c17.setVisible(0);
    c17.setModel("CAV_TYPE.CA_TX_KIND_ALT");

    Column c18 = new Column();
    c18.setHeaderForeground(SystemColor.activeCaption);
    c18.setPickList(new PickListDescriptor(//
                        this.booleanCodes, //
                        new String[] { "CODE" }, //
                        new String[] { "DESCRIPTION" }, //
                        new String[] { "CA_TX_KIND_ALT" }, //
                        "DESCRIPTION", //
                        true));
    c18.setModel("SYS_CODE_DESC.CA_TX_KIND_ALT_DESC");

    Column c19 = new Column();
    c19.setVisible(0);
    c19.setModel("CAV_TYPE.ACTIVE");

    Column c20 = new Column();
    c20.setHeaderForeground(SystemColor.activeCaption);
    c20.setPickList(new PickListDescriptor(//
                        this.booleanCodes, //
                        new String[] { "CODE" }, //
                        new String[] { "DESCRIPTION" }, //
                        new String[] { "ACTIVE" }, //
                        "DESCRIPTION", //
                        true));
    c20.setModel("SYS_CODE_DESC.ACTIVE_DESC");

    // Register columns to main data set

    this.dataSet.setColumns(new Column[] { c1, c2, c3, c4, c5, c6, c7, c8, c9, //
        c10, c11, c12, c13, c14, c15, c16, c17, c18, c19, c20 });

    // The frame title is the data model caption for CAV_TYPE.
    this.setTitle(DataModel.getDefault().getCaption("CAV_TYPE"));
    // The list panel is sized in row heights, 25 wide by 15 high; with a row height of 16 pixels
    // this asks for 400 by 240 pixels.
    this.listPanel.setPreferredSize(new java.awt.Dimension(//
        this.listTable.getRowHeight() * 25, this.listTable.getRowHeight() * 15));
  }

  protected Object prepareData() throws Exception {
    // Entity type, key and unique columns are set when data is prepared; CAV_TYPE serves as both
    // the key and the uniqueness check.
    this.entityClass = CavType.class;
    this.keyColumns = new String[] { "CAV_TYPE" };
    this.uniqueColumns = new String[] { "CAV_TYPE" };

    VariantHolder vhSysUser = new VariantHolder();

    RecordSet[] rsSysUser = new RecordSet[2];

    rsSysUser[1] = new TransientRecordSet();
    vhSysUser.value = rsSysUser;

    // The order of these four record sets must match the indexes 0 to 3 that prepared reads;
    // swapping two would load the wrong codes into a pick list.
    return new Object[] { //
        // Load record set of sys_code where sys_code_id = CA_VAL_FORM
        SysCodeHelper.getRecordSet("CA_VAL_FORM"), //
        // Load record set of sys_code where sys_code_id = BOOLEAN
        SysCodeHelper.getRecordSet("BOOLEAN"), //
        // Load record set of sys_code where sys_code_id = CA_TX_TYPE
        SysCodeHelper.getRecordSet("CA_TX_TYPE"), //
        // Load record set of sys_code where sys_code_id = CA_TX_KIND
        SysCodeHelper.getRecordSet("CA_TX_KIND") //
        };
  }

  /**
   * Receives the array built by prepareData and loads each record set into the lookup set bound to
   * the matching pick lists.
   */
  protected void prepared(Object data) {
    // Load sys_code to combox codes

    Object[] objs = (Object[]) data;
    DataSetHelper.loadFromRecordSet(this.valFormCodes, (RecordSet) objs[0]);
    DataSetHelper.loadFromRecordSet(this.booleanCodes, (RecordSet) objs[1]);
    DataSetHelper.loadFromRecordSet(this.txTypeCodes, (RecordSet) objs[2]);
    DataSetHelper.loadFromRecordSet(this.txKindCodes, (RecordSet) objs[3]);

    // Delete DV & RV code option of field transaction kind
    DataRow dr = new DataRow(this.txKindCodes, "CODE");
    // The locate row holds only CODE, so the search is by code; on a hit locate moves to that row
    // and deleteRow removes it from the lookup set only.
    dr.setString("CODE", "DV");
    if (this.txKindCodes.locate(dr, 32)) {
      this.txKindCodes.deleteRow();
    }
    // The same DataRow is reused with the next code, so one matching RV row is also removed if
    // present.
    dr.setString("CODE", "RV");
    if (this.txKindCodes.locate(dr, 32)) {
      this.txKindCodes.deleteRow();
    }

    Vector vHasMemoCodej = new Vector();
    vHasMemoCodej.add(new CodeValue("", ""));

    for (int i = 0; i < ((RecordSet) objs[1]).recordCount(); i++) {
      vHasMemoCodej.add(new CodeValue(((RecordSet) objs[1]).getRecord(i).getField(
              "CODE").getString(), //
              ((RecordSet) objs[1]).getRecord(i).getField("DESCRIPTION").getString()));
    }
  }

  /**
   * Each flag comes from a separate validate call with its own action name, passing null,
   * Global.UNKNOWN_ID and one shared holder.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder pa = new VariantHolder();

    this.canView = SysUserPaHelper.validate(null,
            "CAV_TYPE_VIEW", Global.UNKNOWN_ID, pa);
    this.canInsert = SysUserPaHelper.validate(null,
            "CAV_TYPE_ADD", Global.UNKNOWN_ID, pa);
    this.canModify = SysUserPaHelper.validate(null,
            "CAV_TYPE_MODIFY", Global.UNKNOWN_ID, pa);
    this.canDelete = SysUserPaHelper.validate(null, //
        "CAV_TYPE_DELETE", Global.UNKNOWN_ID, pa);
  }

  /**
   * Checks run in a fixed order and the first empty column throws, so the error names only that
   * column. The stored code columns are checked, not their visible description columns, so a row
   * with no choice made fails on the hidden code column.
   */
  protected void validateData(ReadWriteRow row, ReadRow oldRow) throws Exception {
    if (row.getString("CAV_TYPE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("CAV_TYPE"),
              this.listTable);
    }
    if (row.getString("DESCRIPTION").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DESCRIPTION"),
              this.listTable);
    }
    if (row.getString("CA_VAL_FORM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("CA_VAL_FORM"),
              this.listTable);
    }
    if (row.getString("CA_VAL_FORM_ALT").length() == 0) {
      throw new ColumnRequiredException(
              row.getColumn("CA_VAL_FORM_ALT"), this.listTable);
    }
    if (row.getString("IS_MEMO").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("IS_MEMO"),
              this.listTable);
    }
    if (row.getString("IS_MEMO_ALT").length() == 0) {
      throw new ColumnRequiredException(
              row.getColumn("IS_MEMO_ALT"), this.listTable);
    }
    if (row.getString("CA_TX_TYPE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("CA_TX_TYPE"),
              this.listTable);
    }
    if (row.getString("CA_TX_TYPE_ALT").length() == 0) {
      throw new ColumnRequiredException(
              row.getColumn("CA_TX_TYPE_ALT"), this.listTable);
    }
    if (row.getString("CA_TX_KIND").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("CA_TX_KIND"),
              this.listTable);
    }
    if (row.getString("CA_TX_KIND_ALT").length() == 0) {
      throw new ColumnRequiredException(
              row.getColumn("CA_TX_KIND_ALT"), this.listTable);
    }
    if (row.getString("ACTIVE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("ACTIVE"),
              this.listTable);
    }
  }
}
