/*
 * Maintains records of one code table, GBA_TYPE, in an editable grid: a key, a description, a
 * reference to an RGO_TYPE record, and many yes/no style settings. The inherited frame drives the
 * lifecycle. The constructor builds the grid columns; prepareData fetches two lookup record sets
 * off the UI path; prepared loads them into the pick-list data sets; validateData rejects a row
 * whose required values are empty. Each stored code column is hidden and paired with a visible
 * description column whose pick list writes the chosen code back into it. The two private data
 * sets are shared between column setup and the load step.
 */
package com.jalratro.crosslink.partner.config.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.partner.config.intf.GbaType;
import com.jalratro.crosslink.sales.config.intf.RgoType;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.Dimension;
import java.awt.SystemColor;

/**
 * Grid editor for GBA_TYPE rows; loading, saving and privilege handling come from
 * SingleDataSetFrame, which calls the protected hooks below.
 */
public class GbaTypeFrame extends SingleDataSetFrame {
  /**
   * Creates new form GbaTypeFrame
   */
  public GbaTypeFrame() {
    // Columns must exist before pack() so the grid and its pane size are known when the frame is
    // laid out.
    initializeColumns();
    // Turns off the base frame's advanced filter mode for this table.
    advancedFilterModeEnabled = false;

    pack();
  }

  /**
   * Builds all grid columns in display order, binding each one to a model path of the form
   * TABLE.COLUMN.
   */
  private void initializeColumns() {
    // Both lookup sets are created empty here so the pick lists below can reference them;
    // prepared() fills them once the data arrives.
    codeDataSet = new StorageDataSet();
    rgoTypeDataSet = new StorageDataSet();

    Column column1 = new Column();
    column1.setHeaderForeground(SystemColor.activeCaption);
    // The key column; validateData rejects a row whose value here is empty, and prepareData names
    // it as the only key column.
    column1.setModel("GBA_TYPE.GBA_TYPE");

    Column column2 = new Column();
    column2.setHeaderForeground(SystemColor.activeCaption);
    column2.setModel("GBA_TYPE.DESCRIPTION");

    Column column3 = new Column();
    // Value 0 hides the column from the grid; it still holds the stored code that the visible
    // column after it maintains.
    column3.setVisible(0);
    column3.setModel("GBA_TYPE.TRAN_WAREH_REQD");

    Column column4 = new Column();
    column4.setHeaderForeground(SystemColor.activeCaption);
    // Chooses from codeDataSet: the selected row's CODE goes into the hidden TRAN_WAREH_REQD
    // column and its DESCRIPTION is what the user sees. Every later *_DESC column repeats this
    // pattern against its own hidden partner.
    column4.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"TRAN_WAREH_REQD"},
        "DESCRIPTION", true));
    // Display-only companion of TRAN_WAREH_REQD; validateData reports an empty TRAN_WAREH_REQD
    // against this column because it is the one the user sees.
    column4.setModel("SYS_CODE_DESC.TRAN_WAREH_REQD_DESC");


    Column column5 = new Column();
    column5.setVisible(0);
    column5.setModel("GBA_TYPE.RGA_AUTO_GEN");

    Column column6 = new Column();
    column6.setHeaderForeground(SystemColor.activeCaption);
    // Same boolean code lookup, targeting RGA_AUTO_GEN; adding a new flag means adding both a
    // hidden code column and a pick-list column like this pair, plus a check in validateData.
    column6.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"RGA_AUTO_GEN"},
        "DESCRIPTION", true));
    column6.setModel("SYS_CODE_DESC.RGA_AUTO_GEN_DESC");

    Column column7 = new Column();
    column7.setVisible(0);
    column7.setModel("GBA_TYPE.RGA_AUTO_CHK");

    Column column8 = new Column();
    column8.setHeaderForeground(SystemColor.activeCaption);
    column8.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"RGA_AUTO_CHK"},
        "DESCRIPTION", true));
    column8.setModel("SYS_CODE_DESC.RGA_AUTO_CHK_DESC");

    Column column9 = new Column();
    column9.setVisible(0);
    column9.setModel("GBA_TYPE.RCV_WAREH_REQD");

    Column column10 = new Column();
    column10.setHeaderForeground(SystemColor.activeCaption);
    column10.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"RCV_WAREH_REQD"},
        "DESCRIPTION", true));
    column10.setModel("SYS_CODE_DESC.RCV_WAREH_REQD_DESC");

    Column column11 = new Column();
    column11.setVisible(0);
    column11.setModel("GBA_TYPE.ROQ_BND");

    Column column12 = new Column();
    column12.setHeaderForeground(SystemColor.activeCaption);
    column12.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"ROQ_BND"},
        "DESCRIPTION", true));
    column12.setModel("SYS_CODE_DESC.ROQ_BND_DESC");

    Column column13 = new Column();
    column13.setVisible(0);
    column13.setModel("GBA_TYPE.ROQ_BND_ALT");

    Column column14 = new Column();
    column14.setHeaderForeground(SystemColor.activeCaption);
    column14.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"ROQ_BND_ALT"},
        "DESCRIPTION", true));
    column14.setModel("SYS_CODE_DESC.ROQ_BND_ALT_DESC");


    Column column15 = new Column();
    column15.setVisible(0);
    column15.setModel("GBA_TYPE.ROA_AUTO_GEN");

    Column column16 = new Column();
    column16.setHeaderForeground(SystemColor.activeCaption);
    column16.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"ROA_AUTO_GEN"},
        "DESCRIPTION", true));
    column16.setModel("SYS_CODE_DESC.ROA_AUTO_GEN_DESC");

    Column column17 = new Column();
    column17.setVisible(0);
    column17.setModel("GBA_TYPE.ROA_AUTO_CHK");

    Column column18 = new Column();
    column18.setHeaderForeground(SystemColor.activeCaption);
    column18.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"ROA_AUTO_CHK"},
        "DESCRIPTION", true));
    column18.setModel("SYS_CODE_DESC.ROA_AUTO_CHK_DESC");

    Column column19 = new Column();
    column19.setVisible(0);
    column19.setModel("GBA_TYPE.DELIV_WAREH_REQD");

    Column column20 = new Column();
    column20.setHeaderForeground(SystemColor.activeCaption);
    column20.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"DELIV_WAREH_REQD"},
        "DESCRIPTION", true));
    column20.setModel("SYS_CODE_DESC.DELIV_WAREH_REQD_DESC");

    Column column21 = new Column();
    column21.setVisible(0);
    column21.setModel("GBA_TYPE.RIQ_BND");

    Column column22 = new Column();
    column22.setHeaderForeground(SystemColor.activeCaption);
    column22.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"RIQ_BND"},
        "DESCRIPTION", true));
    column22.setModel("SYS_CODE_DESC.RIQ_BND_DESC");

    Column column23 = new Column();
    column23.setVisible(0);
    column23.setModel("GBA_TYPE.RIQ_BND_ALT");

    Column column24 = new Column();
    column24.setHeaderForeground(SystemColor.activeCaption);
    column24.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"RIQ_BND_ALT"},
        "DESCRIPTION", true));
    column24.setModel("SYS_CODE_DESC.RIQ_BND_ALT_DESC");


    Column column25 = new Column();
    column25.setVisible(0);
    column25.setModel("GBA_TYPE.RIA_AUTO_GEN");

    Column column26 = new Column();
    column26.setHeaderForeground(SystemColor.activeCaption);
    column26.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"RIA_AUTO_GEN"},
        "DESCRIPTION", true));
    column26.setModel("SYS_CODE_DESC.RIA_AUTO_GEN_DESC");

    Column column27 = new Column();
    column27.setVisible(0);
    column27.setModel("GBA_TYPE.RIA_AUTO_CHK");

    Column column28 = new Column();
    column28.setHeaderForeground(SystemColor.activeCaption);
    column28.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"RIA_AUTO_CHK"},
        "DESCRIPTION", true));
    column28.setModel("SYS_CODE_DESC.RIA_AUTO_CHK_DESC");

    Column column29 = new Column();
    column29.setVisible(0);
    column29.setModel("GBA_TYPE.BXI_ENABLED");

    Column column30 = new Column();
    column30.setHeaderForeground(SystemColor.activeCaption);
    column30.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"BXI_ENABLED"},
        "DESCRIPTION", true));
    column30.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

    Column column31 = new Column();
    column31.setVisible(0);
    column31.setModel("GBA_TYPE.BXI_ENABLED_ALT");

    Column column32 = new Column();
    column32.setHeaderForeground(SystemColor.activeCaption);
    column32.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"},
        new String[] {"DESCRIPTION"}, new String[] {"BXI_ENABLED_ALT"},
        "DESCRIPTION", true));
    column32.setModel("SYS_CODE_DESC.BXI_ENABLED_ALT_DESC");


    // Hidden reference to an RGO_TYPE record; unlike the flag columns, its choices come from
    // rgoTypeDataSet, not the boolean code set.
    Column column33 = new Column();
    column33.setVisible(0);
    column33.setModel("GBA_TYPE.RGO_TYPE");

    Column column34 = new Column();
    column34.setHeaderForeground(SystemColor.activeCaption);
    // Matches on RGO_TYPE in the lookup set and copies it into the hidden GBA_TYPE.RGO_TYPE
    // column, showing that record's DESCRIPTION.
    column34.setPickList(new PickListDescriptor(rgoTypeDataSet, new String[] {"RGO_TYPE"},
        new String[] {"DESCRIPTION"}, new String[] {"RGO_TYPE"},
        "DESCRIPTION", true));
    column34.setModel("RGO_TYPE.RGO_TYPE_DESC");

    // ACTIVE uses the same hidden code plus visible description pairing as the other boolean
    // flags.
    Column column35 = new Column();
    column35.setModel("GBA_TYPE.ACTIVE");
    column35.setVisible(0);

    Column column36 = new Column();
    column36.setPickList(new PickListDescriptor(codeDataSet, new String[] {
                                                "CODE"}, new String[] {
                                                "DESCRIPTION"},
                                                new String[] {
                                                "ACTIVE"},
                                                "DESCRIPTION",
                                                true));
    column36.setHeaderForeground(SystemColor.activeCaption);
    column36.setModel("SYS_CODE_DESC.ACTIVE_DESC");

    // The array order is the grid's column order; hidden columns sit just before their visible
    // description partners.
    dataSet.setColumns(new Column[] {
                       column1,
                       column2,
                       column3,
                       column4,
                       column5,
                       column6,
                       column7,
                       column8,
                       column9,
                       column10,
                       column11,
                       column12,
                       column13,
                       column14,
                       column15,
                       column16,
                       column17,
                       column18,
                       column19,
                       column20,
                       column21,
                       column22,
                       column23,
                       column24,
                       column25,
                       column26,
                       column27,
                       column28,
                       column29,
                       column30,
                       column31,
                       column32,
                       column33,
                       column34,
                       column35,
                       column36
    });

    // The window title comes from the data model's caption for the GBA_TYPE table, not from a
    // literal in this class.
    setTitle(DataModel.getDefault().getCaption("GBA_TYPE"));

    // Sizes the pane from the row height: 30 rows wide and 15 rows tall, meaning one header plus
    // 14 data rows. At a row height of 16 that gives 480 by 240.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30,listTable.getRowHeight() * (1 + 14)));
  }

  /**
   * Returns a two-element RecordSet array: index 0 holds the boolean codes and index 1 holds the
   * RGO_TYPE list. prepared() relies on that order.
   */
  protected Object prepareData() throws Exception {
    // Tells the base frame which entity interface serves the load and save calls for this table.
    this.entityClass = GbaType.class;
    // Rows are identified by GBA_TYPE alone.
    this.keyColumns = new String[]{"GBA_TYPE"};
    // Makes the base frame reload the rows each time the frame is opened.
    this.refreshWhenOpened = true;

    VariantHolder vhTransientRecordSets = new VariantHolder();
    TransientRecordSet[] trsData = new TransientRecordSet[2];
    trsData[1] = new TransientRecordSet();//empty data set
    vhTransientRecordSets.value = trsData;
    boolean result = true;
    VariantHolder vhError = new VariantHolder();

    RecordSet[] rs = new RecordSet[2];
    // One shared BOOLEAN code set feeds every flag pick list built in initializeColumns.
    rs[0] = SysCodeHelper.getRecordSet("BOOLEAN");

    // Builds a remote stub for RgoType over the current consumer session.
    RMIProxy p = new RMIProxy(Consumer.getDefaultConsumer().getSession());
    RgoType type = p.newStub(RgoType.class);
    // The holder is reset to a single TransientRecordSet, which list() fills.
    vhTransientRecordSets.value = new TransientRecordSet();
    // list() reports failure through its boolean result and puts the message in vhError rather
    // than throwing.
    result = type.list(null, vhTransientRecordSets, vhError);
    if (!result) {
      // Turns a failed listing into an exception, so prepared() is not reached with a missing
      // RGO_TYPE list.
      throw new RemoteException((String) vhError.value);
    }
    // After a successful list() the holder's value is read as the RGO_TYPE record set.
    rs[1] = (RecordSet) vhTransientRecordSets.value;
    return rs;
  }

  /**
   * Receives the array built by prepareData and loads each element into the pick-list data set
   * created in initializeColumns.
   */
  protected void prepared(Object rs) {
    RecordSet[] t = (RecordSet[]) rs;
    // Index 0 holds the boolean codes, so it goes to codeDataSet.
    DataSetHelper.loadFromRecordSet(codeDataSet, t[0]);
    // Index 1 holds the RGO_TYPE rows, so it goes to rgoTypeDataSet; swapping the two would leave
    // both sets of pick lists without matching codes.
    DataSetHelper.loadFromRecordSet(rgoTypeDataSet, t[1]);
  }

  /**
   * Sets the four inherited permission flags by checking one privilege code each, passing null and
   * Global.UNKNOWN_ID to every call.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder vhMessage = new VariantHolder();
    // All four calls share vhMessage, so after the method returns it holds only what the last
    // validate call put there.
    canView = SysUserPaHelper.validate(null, "GBA_TYPE_VIEW", Global.UNKNOWN_ID, vhMessage);
    canInsert = SysUserPaHelper.validate(null, "GBA_TYPE_ADD", Global.UNKNOWN_ID, vhMessage);
    canModify = SysUserPaHelper.validate(null, "GBA_TYPE_MODIFY", Global.UNKNOWN_ID, vhMessage);
    canDelete = SysUserPaHelper.validate(null, "GBA_TYPE_DELETE", Global.UNKNOWN_ID, vhMessage);
  }

  /**
   * Checks required values in a fixed order and stops at the first empty one. For example, if
   * GBA_TYPE is filled but DESCRIPTION is empty, the exception names DESCRIPTION and no later
   * check runs.
   */
  protected void validateData(ReadWriteRow row, ReadRow old) throws Exception {
    //To check required fields at first
    if (row.getString("GBA_TYPE").length() == 0) {
      // The exception carries the offending column and listTable, so the report is tied to that
      // column in the grid.
      throw new ColumnRequiredException(row.getColumn("GBA_TYPE"), listTable);
    }
    if (row.getString("DESCRIPTION").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DESCRIPTION"), listTable);
    }
    // The value tested is the hidden code, but the column reported is its visible *_DESC partner;
    // every later flag check follows the same pairing.
    if (row.getString("TRAN_WAREH_REQD").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("TRAN_WAREH_REQD_DESC"), listTable);
    }
    if (row.getString("RGA_AUTO_GEN").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("RGA_AUTO_GEN_DESC"), listTable);
    }
    if (row.getString("RGA_AUTO_CHK").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("RGA_AUTO_CHK_DESC"), listTable);
    }
    if (row.getString("RCV_WAREH_REQD").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("RCV_WAREH_REQD_DESC"), listTable);
    }
    if (row.getString("ROQ_BND").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("ROQ_BND_DESC"), listTable);
    }
    if (row.getString("ROQ_BND_ALT").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("ROQ_BND_ALT_DESC"), listTable);
    }
    if (row.getString("ROA_AUTO_GEN").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("ROA_AUTO_GEN_DESC"), listTable);
    }
    if (row.getString("ROA_AUTO_CHK").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("ROA_AUTO_CHK_DESC"), listTable);
    }
    if (row.getString("DELIV_WAREH_REQD").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("DELIV_WAREH_REQD_DESC"), listTable);
    }
    if (row.getString("RIQ_BND").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("RIQ_BND_DESC"), listTable);
    }
    if (row.getString("RIQ_BND_ALT").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("RIQ_BND_ALT_DESC"), listTable);
    }
    if (row.getString("RIA_AUTO_GEN").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("RIA_AUTO_GEN_DESC"), listTable);
    }
    if (row.getString("RIA_AUTO_CHK").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("RIA_AUTO_CHK_DESC"), listTable);
    }
    if (row.getString("BXI_ENABLED").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("BXI_ENABLED_DESC"), listTable);
    }
    if (row.getString("BXI_ENABLED_ALT").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("BXI_ENABLED_ALT_DESC"), listTable);
    }
    // RGO_TYPE is both tested and reported under its own name rather than a description column.
    if (row.getString("RGO_TYPE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("RGO_TYPE"), listTable);
    }
    // Last check; once ACTIVE passes, the method returns normally and the row is accepted by this
    // validation.
    if (row.getString("ACTIVE").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("ACTIVE_DESC"), listTable);
    }

  }

  /**
   * Lookup set for the BOOLEAN codes; filled in prepared() and read by the flag pick lists.
   */
  private StorageDataSet codeDataSet;
  /**
   * Lookup set of RGO_TYPE rows, filled in prepared() and read by the RGO_TYPE_DESC pick list.
   */
  private StorageDataSet rgoTypeDataSet;

}
