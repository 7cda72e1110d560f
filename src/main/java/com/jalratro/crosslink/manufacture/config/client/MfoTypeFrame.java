/*
 * Defines a single-table maintenance frame for MFO_TYPE records, where each row holds a key, a
 * description, eight code flags and ACTIVE. initComponents lays out twenty columns: the key, the
 * description, and for each flag a hidden MFO_TYPE column with the stored code next to a visible
 * SYS_CODE_DESC column that shows its description through a pick list backed by the shared
 * sysCodeDataSet. prepareData sets the entity class and key and fetches the BOOLEAN code list,
 * which prepared then loads into sysCodeDataSet, so the pick lists have nothing to offer until
 * prepared has run. checkPrivileges sets the view, add, modify and delete flags from four MFO_TYPE
 * privilege codes through one shared rights holder, and validateData rejects a row whose key,
 * description or any flag but ACTIVE is empty.
 */
package com.jalratro.crosslink.manufacture.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.manufacture.config.intf.MfoType;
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

public class MfoTypeFrame extends SingleDataSetFrame {
  /**
   * Holds the BOOLEAN code list, read through its CODE and DESCRIPTION columns, and is shared by
   * every pick list in this frame; initComponents creates it empty and only prepared fills it.
   */
  private StorageDataSet sysCodeDataSet;

  /**
   * Constructs new instance of the frame.
   */
  public MfoTypeFrame() {
    // The columns and the list pane's preferred size must be set before pack below, because pack
    // sizes the frame from them; the pane asks for 30 row heights wide by 15 high, so a 16-pixel
    // row gives a 480 by 240 pixel pane.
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

    // The key column; prepareData names it as both the key and the unique column, and validateData
    // refuses a row where it is empty.
    column1.setModel("MFO_TYPE.MFO_TYPE");
    column1.setHeaderForeground(SystemColor.activeCaption);

    Column column2 = new Column();

    column2.setModel("MFO_TYPE.DESCRIPTION");
    column2.setHeaderForeground(SystemColor.activeCaption);

    Column column3 = new Column();

    // Hidden column holding the stored code; users set it only through the description column that
    // follows it.
    column3.setModel("MFO_TYPE.RCV_WAREH_REQD");
    column3.setVisible(0);

    Column column4 = new Column();

    column4.setModel("SYS_CODE_DESC.RCV_WAREH_REQD_DESC");
    column4.setHeaderForeground(SystemColor.activeCaption);
    // Choosing a DESCRIPTION from sysCodeDataSet copies that entry's CODE into the hidden
    // RCV_WAREH_REQD column; each flag pair below repeats this pattern and differs only in the
    // column names.
    column4.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"RCV_WAREH_REQD"}, "DESCRIPTION", true));

    Column column5 = new Column();

    column5.setModel("MFO_TYPE.WS_REQD");
    column5.setVisible(0);

    Column column6 = new Column();

    column6.setModel("SYS_CODE_DESC.WS_REQD_DESC");
    column6.setHeaderForeground(SystemColor.activeCaption);
    column6.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"WS_REQD"}, "DESCRIPTION", true));

    Column column7 = new Column();

    column7.setModel("MFO_TYPE.DMD_UNIT_REQD");
    column7.setVisible(0);

    Column column8 = new Column();

    column8.setModel("SYS_CODE_DESC.DMD_UNIT_REQD_DESC");
    column8.setHeaderForeground(SystemColor.activeCaption);
    column8.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"DMD_UNIT_REQD"}, "DESCRIPTION", true));

    Column column9 = new Column();

    column9.setModel("MFO_TYPE.DMD_WAREH_REQD");
    column9.setVisible(0);

    Column column10 = new Column();

    column10.setModel("SYS_CODE_DESC.DMD_WAREH_REQD_DESC");
    column10.setHeaderForeground(SystemColor.activeCaption);
    column10.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"DMD_WAREH_REQD"}, "DESCRIPTION", true));

    Column column11 = new Column();

    column11.setVisible(0);
    column11.setModel("MFO_TYPE.MULTI_IMPL");

    Column column12 = new Column();

    column12.setHeaderForeground(SystemColor.activeCaption);
    // The pick list is attached before the model here, but it still writes the chosen CODE into
    // MULTI_IMPL like the other pairs.
    column12.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"MULTI_IMPL"}, "DESCRIPTION", true));
    column12.setModel("SYS_CODE_DESC.MULTI_IMPL_DESC");

    Column column13 = new Column();

    column13.setVisible(0);

    column13.setModel("MFO_TYPE.MULTI_IMPL_ALT");

    Column column14 = new Column();

    column14.setHeaderForeground(SystemColor.activeCaption);
    column14.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"MULTI_IMPL_ALT"}, "DESCRIPTION", true));
    column14.setModel("SYS_CODE_DESC.MULTI_IMPL_ALT_DESC");

    Column column15 = new Column();

    column15.setModel("MFO_TYPE.MF_ENABLED");
    column15.setVisible(0);

    Column column16 = new Column();

    column16.setModel("SYS_CODE_DESC.MF_ENABLED_DESC");
    column16.setHeaderForeground(SystemColor.activeCaption);
    column16.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"MF_ENABLED"}, "DESCRIPTION", true));

    Column column17 = new Column();

    column17.setModel("MFO_TYPE.MF_ENABLED_ALT");
    column17.setVisible(0);

    Column column18 = new Column();

    column18.setModel("SYS_CODE_DESC.MF_ENABLED_ALT_DESC");
    column18.setHeaderForeground(SystemColor.activeCaption);
    column18.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"MF_ENABLED_ALT"}, "DESCRIPTION", true));

    Column column19 = new Column();

    // ACTIVE is the one flag that validateData does not require, since it fills an empty value
    // with a code instead of throwing.
    column19.setModel("MFO_TYPE.ACTIVE");
    column19.setVisible(0);

    Column column20 = new Column();

    column20.setModel("SYS_CODE_DESC.ACTIVE_DESC");
    column20.setHeaderForeground(SystemColor.activeCaption);
    column20.setPickList(new PickListDescriptor(sysCodeDataSet,
      new String[] {"CODE"}, new String[] {"DESCRIPTION"},
      new String[] {"ACTIVE"}, "DESCRIPTION", true));

    // Sets column array of the data set

    dataSet.setColumns(new Column[] {column1,column2,column3,column4,column5,
      column6,column7,column8,column9,column10,column11,column12,column13,
      column14,column15,column16,column17,column18,column19,column20});

    // Preferred size

    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() *
      30, listTable.getRowHeight() * 15));

    // Prepares title

    {
      DataModel dm = DataModel.getDefault();

      // The window title comes from the default data model's caption for MFO_TYPE rather than a
      // fixed string.
      setTitle(dm.getCaption("MFO_TYPE"));
    }
  }

  /**
   * Sets the entity settings and fetches the code list for the pick lists.
   *
   * @return An array of record sets holding the BOOLEAN code list.
   * @throws Exception when the code list cannot be fetched.
   */
  protected Object prepareData() throws Exception {
    // These inherited settings tell the base frame which entity this frame edits and that MFO_TYPE
    // is both its key and its uniqueness column.
    entityClass = MfoType.class;

    keyColumns = new String[] {"MFO_TYPE"};
    uniqueColumns = new String[] {"MFO_TYPE"};
    refreshWhenOpened = true;

    // Only one record set is returned, so prepared reads it at index 0; adding another code list
    // here needs a matching index there, or the pick lists load the wrong data.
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
      // The cast holds only while result is the RecordSet array built by prepareData.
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

    // 1. MFO_TYPE_VIEW

    canView = SysUserPaHelper.validate(null, "MFO_TYPE_VIEW",
      Global.UNKNOWN_ID, rights);

    // 2. MFO_TYPE_ADD

    canInsert = SysUserPaHelper.validate(null, "MFO_TYPE_ADD",
      Global.UNKNOWN_ID, rights);

    // 3. MFO_TYPE_MODIFY

    canModify = SysUserPaHelper.validate(null, "MFO_TYPE_MODIFY",
      Global.UNKNOWN_ID, rights);

    // 4. MFO_TYPE_DELETE

    canDelete = SysUserPaHelper.validate(null, "MFO_TYPE_DELETE",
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
    throws Exception {
    // MFO_TYPE

    if (row.getString("MFO_TYPE").length() == 0) {
      // Checks run in column order and the first empty column throws, so a row with both an empty
      // key and an empty description is reported on MFO_TYPE; the exception carries that column
      // together with listTable.
      throw new ColumnRequiredException(row.getColumn("MFO_TYPE"), listTable);
    }

    // DESCRIPTION

    if (row.getString("DESCRIPTION").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DESCRIPTION"),
        listTable);
    }

    // RCV_WAREH_REQD

    if (row.getString("RCV_WAREH_REQD").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("RCV_WAREH_REQD"),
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

    // MULTI_IMPL

    if (row.getString("MULTI_IMPL").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("MULTI_IMPL"),
        listTable);
    }

    // MULTI_IMPL_ALT

    if (row.getString("MULTI_IMPL_ALT").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("MULTI_IMPL_ALT"),
        listTable);
    }

    // MF_ENABLED

    if (row.getString("MF_ENABLED").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("MF_ENABLED"),
        listTable);
    }

    // MF_ENABLED_ALT

    if (row.getString("MF_ENABLED_ALT").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("MF_ENABLED_ALT"),
        listTable);
    }

    // ACTIVE

    if (row.getString("ACTIVE").length() == 0) {
      // An empty ACTIVE is not an error like the other flags: it is set to the code T in the row
      // being validated, so validation goes on to pass.
      row.setString("ACTIVE", "T");
    }
  }
}
