/*
 * Maintains MRO_TYPE records in a single-table frame, where each row holds a key, a description,
 * seven code flags and ACTIVE. initComponents builds eighteen columns and pairs each flag's hidden
 * code column with a visible SYS_CODE_DESC description column whose pick list draws on
 * sysCodeDataSet. prepareData sets the entity class and the MRO_TYPE key and fetches the BOOLEAN
 * code list; prepared loads that list into sysCodeDataSet, which stays empty until then.
 * checkPrivileges derives the four access flags from MRO_TYPE privilege codes, and validateData
 * requires every field except ACTIVE, which it fills with a default code instead.
 */
package com.jalratro.crosslink.manufacture.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.manufacture.config.intf.MroType;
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

public class MroTypeFrame extends SingleDataSetFrame {
  /**
   * The BOOLEAN code list behind all seven flag pick lists and the ACTIVE one; it is created empty
   * in initComponents and loaded only in prepared.
   */
  private StorageDataSet sysCodeDataSet;

  /**
   * Constructs new instance of the frame.
   */
  public MroTypeFrame() {
    // Runs before pack so that the columns and the pane's preferred size of 30 by 15 row heights
    // exist when the frame is sized; a 20-pixel row, for example, gives 600 by 300 pixels.
    initComponents();

    // Disable advanced filter mode run-time

    advancedFilterModeEnabled = false;

    // Resize to preferred size

    pack();
  }

  /**
   * Creates the columns and sets up the UI components.
   */
  private void initComponents() {
    // Creates temp DataSet

    sysCodeDataSet = new StorageDataSet();

    // Creates columns

    Column column1 = new Column();

    // MRO_TYPE is the frame's key and its one unique column, set in prepareData and required by
    // validateData.
    column1.setModel("MRO_TYPE.MRO_TYPE");
    column1.setHeaderForeground(SystemColor.activeCaption);

    Column column2 = new Column();

    column2.setModel("MRO_TYPE.DESCRIPTION");

    Column column3 = new Column();

    // Keeps the stored MFO_REQD code out of sight; the next column is where users pick it by
    // description.
    column3.setModel("MRO_TYPE.MFO_REQD");
    column3.setVisible(0);

    Column column4 = new Column();
    
    column4.setModel("SYS_CODE_DESC.MFO_REQD_DESC");
    // A DESCRIPTION picked from sysCodeDataSet writes the matching CODE into the hidden MFO_REQD
    // column, and the remaining flag pairs below follow the same shape.
    column4.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"MFO_REQD"}, "DESCRIPTION", true));
    column4.setHeaderForeground(SystemColor.activeCaption);

    Column column5 = new Column();
    
    column5.setModel("MRO_TYPE.DELIV_WAREH_REQD");
    column5.setVisible(0);

    Column column6 = new Column();
    
    column6.setModel("SYS_CODE_DESC.DELIV_WAREH_REQD_DESC");
    column6.setHeaderForeground(SystemColor.activeCaption);
    column6.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"DELIV_WAREH_REQD"}, "DESCRIPTION", true));

    Column column7 = new Column();
    
    column7.setModel("MRO_TYPE.WS_REQD");
    column7.setVisible(0);

    Column column8 = new Column();

    column8.setModel("SYS_CODE_DESC.WS_REQD_DESC");
    column8.setHeaderForeground(SystemColor.activeCaption);
    column8.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"WS_REQD"}, "DESCRIPTION", true));

    Column column9 = new Column();

    column9.setModel("MRO_TYPE.DMD_UNIT_REQD");
    column9.setVisible(0);

    Column column10 = new Column();

    column10.setModel("SYS_CODE_DESC.DMD_UNIT_REQD_DESC");
    column10.setHeaderForeground(SystemColor.activeCaption);
    column10.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"DMD_UNIT_REQD"}, "DESCRIPTION", true));

    Column column11 = new Column();

    column11.setModel("MRO_TYPE.DMD_WAREH_REQD");
    column11.setVisible(0);

    Column column12 = new Column();

    column12.setModel("SYS_CODE_DESC.DMD_WAREH_REQD_DESC");
    column12.setHeaderForeground(SystemColor.activeCaption);
    column12.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"DMD_WAREH_REQD"}, "DESCRIPTION", true));

    Column column13 = new Column();

    column13.setModel("MRO_TYPE.BXI_ENABLED");
    column13.setVisible(0);

    Column column14 = new Column();

    column14.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
    column14.setHeaderForeground(SystemColor.activeCaption);
    column14.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));

    Column column15 = new Column();

    column15.setModel("MRO_TYPE.BXI_ENABLED_ALT");
    column15.setVisible(0);

    Column column16 = new Column();

    column16.setModel("SYS_CODE_DESC.BXI_ENABLED_ALT_DESC");
    column16.setHeaderForeground(SystemColor.activeCaption);
    column16.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"BXI_ENABLED_ALT"}, "DESCRIPTION", true));

    Column column17 = new Column();

    // ACTIVE is hidden and edited through its description like the other flags, but a blank value
    // is defaulted by validateData instead of rejected.
    column17.setModel("MRO_TYPE.ACTIVE");
    column17.setVisible(0);

    Column column18 = new Column();

    column18.setModel("SYS_CODE_DESC.ACTIVE_DESC");
    column18.setHeaderForeground(SystemColor.activeCaption);
    column18.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"ACTIVE"}, "DESCRIPTION", true));

    // Sets column array of the data set

    dataSet.setColumns(new Column[] {column1,column2,column3,column4,column5,
      column6,column7,column8,column9,column10,column11,column12,column13,
      column14,column15,column16,column17,column18});

    // Preferred size

    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() *
      30, listTable.getRowHeight() * 15));

    // Prepares title

    {
      DataModel dm = DataModel.getDefault();

      // The title is looked up as the data model's caption for MRO_TYPE.
      setTitle(dm.getCaption("MRO_TYPE"));
    }
  }

  /**
   * Sets the entity settings and fetches the code list for the pick lists.
   *
   * @return An array of record sets holding the BOOLEAN code list.
   * @throws Exception when the code list cannot be fetched.
   */
  protected Object prepareData() throws Exception {
    // The entity class, key columns and refresh flag are inherited fields that the base frame
    // reads; MRO_TYPE serves as both the key and the uniqueness check.
    entityClass = MroType.class;

    keyColumns = new String[] {"MRO_TYPE"};
    uniqueColumns = new String[] {"MRO_TYPE"};
    refreshWhenOpened = true;

    // The single BOOLEAN record set sits at index 0, the position prepared reads from; a second
    // code list added here would need its own index there.
    return new RecordSet[] {
      SysCodeHelper.getRecordSet("BOOLEAN"),
    };
  }

  /**
   * Loads the record sets returned by <code>prepareData()</code>.
   *
   * @param result An object returned by <code>prepareData()</code>.
   * @see #prepareData()
   */
  protected void prepared(Object result) {
    // Initializes data sets

    {
      // The cast and the args[0] read assume result is exactly the one-element array returned by
      // prepareData.
      RecordSet[] args = (RecordSet[])result;

      // BOOLEAN

      DataSetHelper.loadFromRecordSet(sysCodeDataSet, args[0]);
    }
  }

  /**
   * Checks run-time privileges.
   *
   * @throws Exception if can't successfully check run-time privileges.
   */
  protected void checkPrivileges() throws Exception {
    // Checks run-time privileges

    VariantHolder rights = new VariantHolder();

    // 1. MRO_TYPE_VIEW

    canView = SysUserPaHelper.validate(null, "MRO_TYPE_VIEW",
      Global.UNKNOWN_ID, rights);

    // 2. MRO_TYPE_ADD

    canInsert = SysUserPaHelper.validate(null, "MRO_TYPE_ADD",
      Global.UNKNOWN_ID, rights);

    // 3. MRO_TYPE_MODIFY

    canModify = SysUserPaHelper.validate(null, "MRO_TYPE_MODIFY",
      Global.UNKNOWN_ID, rights);

    // 4. MRO_TYPE_DELETE

    canDelete = SysUserPaHelper.validate(null, "MRO_TYPE_DELETE",
      Global.UNKNOWN_ID, rights);
  }

  /**
   * Validates a data row.
   *
   * @param row The data row to be validated.
   * @param oldRow The original data of the row to be validated.
   * @throws Exception when can't be validated.
   */
  protected void validateData(ReadWriteRow row, ReadRow oldRow)
    throws Exception{
    // MRO_TYPE

    if (row.getString("MRO_TYPE").length() == 0) {
      // The first empty required column stops validation, checked in the order listed, so a row
      // that is blank everywhere is reported on MRO_TYPE first; listTable is passed along with the
      // column.
      throw new ColumnRequiredException(row.getColumn("MRO_TYPE"), listTable);
    }

    // DESCRIPTION

    if (row.getString("DESCRIPTION").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DESCRIPTION"),
        listTable);
    }

    // MFO_REQD

    if (row.getString("MFO_REQD").length() == 0) {
      // MFO_REQD and every later flag except ACTIVE must hold a code, since each of them is only
      // set through a pick list and may still be blank on a new row.
      throw new ColumnRequiredException(row.getColumn("MFO_REQD"),
        listTable);
    }

    // DELIV_WAREH_REQD

    if (row.getString("DELIV_WAREH_REQD").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_REQD"),
        listTable);
    }

    // WS_REQD

    if (row.getString("WS_REQD").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("WS_REQD"),
        listTable);
    }

    // DMD_UNIT_REQD

    if (row.getString("DMD_UNIT_REQD").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DMD_UNIT_REQD"),
        listTable);
    }

    // DMD_WAREH_REQD

    if (row.getString("DMD_WAREH_REQD").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DMD_WAREH_REQD"),
        listTable);
    }

    // BXI_ENABLED

    if (row.getString("BXI_ENABLED").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("BXI_ENABLED"),
        listTable);
    }

    // BXI_ENABLED_ALT

    if (row.getString("BXI_ENABLED_ALT").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("BXI_ENABLED_ALT"),
        listTable);
    }

    // ACTIVE

    if (row.getString("ACTIVE").length() == 0) {
      // ACTIVE is filled with the code T rather than rejected, so a row left blank there still
      // passes validation.
      row.setString("ACTIVE", "T");
    }
  }
}
