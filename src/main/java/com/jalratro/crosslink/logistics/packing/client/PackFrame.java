/*
 * A packing window where the user chooses a warehouse, and a location when that warehouse uses
 * locations. The user then enters box lines (product class, color, edition, box count and one
 * quantity per spec) and submits them to the server as a single packing note. Box lines are edited
 * through bxiTdDataSet, a pivot over bxiDataSet. On pack, beforeSave copies the header into a new
 * masterDataSet row and merges the pivot's changes into detailDataSet; the three deltas then go
 * through a PackingNote stub on the shared background worker. Lookup columns share the record
 * fields (prodRecord, colorRecord and the rest) with their selection dialogs: a dialog stores the
 * picked record, and the next validate uses it and sets it back to null, so a server lookup runs
 * only when no matching record is waiting. On the first open, code tables and the spec layout load
 * in the background, prepared configures the tables, and showStatus recomputes the button states
 * after each change.
 */
package com.jalratro.crosslink.logistics.packing.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ProviderHelp;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.packing.intf.PackingNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameEvent;

public class PackFrame extends FunctionFrame {
  private JPanel leftFillerPanel;
  private JPanel topPanel;
  private JPanel optionPanel;
  private JPanel totalQtyPanel;
  private JPanel mainPanel;
  private JPanel assortedPanel;
  private JPanel locNumPanel;
  private JPanel bottomWestPanel;
  private JPanel bottomPanel;
  private JPanel statusPanel;
  private JPanel statusSpacerPanel;
  private JCheckBox spreadCheckBox;
  private JButton detailClearButton;
  private JButton deleteLineButton;
  private JButton newLineButton;
  private JButton closeButton;
  private JButton packButton;
  private JToolBar detailToolBar;
  private JdbTable bxiTable;
  /**
   * Stays true until the first background load succeeds, so internalFrameOpened starts the load
   * only once. A failed load leaves it true.
   */
  private boolean firstOpen = true;
  private JdbButton locNumFindButton;
  private JdbTextField locNumField;
  private JLabel locNumLabel;
  private JLabel locAdoptedLabel;
  private JdbTextField locAdoptedDescField;
  private JdbTextField warehNameField;
  private JLabel warehNameLabel;
  private JdbButton warehFindButton;
  private JdbTextField warehNumField;
  private JPanel warehNumPanel;
  private JdbTable detailTable;
  private JLabel warehNumLabel;
  private TableScrollPane tableScrollPane;
  private JdbLabel totalQtyLabel;
  private JLabel lineCountLabel;
  private JLabel lineCountValueLabel;
  private JToolBar mainToolBar;

  /**
   * Flat box-item rows behind the pivot. The table shows either these rows directly (spread box
   * unchecked) or bxiTdDataSet over them (checked). The line count in the status bar counts these
   * rows, not pivot lines.
   */
  private StorageDataSet bxiDataSet;
  private StorageDataSet specDataSet;
  /**
   * Editable row for the warehouse and location fields in the option panel. It is never sent
   * itself; beforeSave copies its values into a new masterDataSet row.
   */
  private StorageDataSet headerDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet progressCodeDataSet;
  private StorageDataSet booleanCodeDataSet;
  /**
   * Holds the single packing-note row that beforeSave inserts and that is sent as deltas[0]. Its
   * TTL_QTY also drives the total label in showStatus.
   */
  private StorageDataSet masterDataSet;
  /**
   * Filled by mergeTdDeltaToDataSet from the pivot's pending changes and sent as deltas[1]. Its
   * MAX_LINE_NUM and MAX_ROW_NUM aggregates number new rows in validateDetail.
   */
  private StorageDataSet detailDataSet;
  /**
   * Pivot over bxiDataSet with one QTY column per spec value, configured in prepared. Its own
   * delta is sent as deltas[2], and its edit listener runs validateDetail.
   */
  private TdDataSet bxiTdDataSet;
  /**
   * Gets the same value-column and expanded-key settings as bxiTdDataSet. Its keys-validate
   * listener is the one bxiTdDataSet delegates to for resolving PROD_CODE.
   */
  private TdDataSet detailTdDataSet;
  private StorageDataSet editionDataSet;

  /**
   * Set on the worker thread by checkPrivileges and read by the open hook, which fires event 25550
   * when it is false.
   */
  private boolean hasPrivilege = false;
  /**
   * Maps bxiDataSet to bxiTdDataSet while the spread view is on; the spread checkbox listener adds
   * and removes the entry.
   */
  private HashMap<StorageDataSet, TdDataSet> detailDataSetMap;
  /**
   * One worker shared by the open-time load and the pack. Each run installs its own worker, hook,
   * corrector and resumer, and each of those handlers resets them to null, so a later run starts
   * from a clean worker.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * These records carry a selection from a custom-edit dialog to the matching column's validate. A
   * non-null record means the value was just picked, so validate skips the server lookup and then
   * resets the field. prodRecord, prodClsRecord and colorRecord also make the other product
   * listeners step aside while one of them is filling the row.
   */
  private Record prodRecord = null;
  private Record prodClsRecord = null;
  private Record colorRecord = null;
  private Record editionRecord = null;
  private Record warehRecord = null;
  private Record locRecord = null;
  private Record pckrRecord = null;
  /**
   * Each action is created once and bound to its toolbar button. showStatus enables and disables
   * packAction directly, and the closing handler reads its enabled state.
   */
  private CloseAction closeAction = new CloseAction();
  private PackAction packAction = new PackAction();
  private DetailNewAction detailNewAction = new DetailNewAction();
  private DetailDeleteAction detailDeleteAction = new DetailDeleteAction();
  private DetailClearAction detailClearAction = new DetailClearAction();

  /**
   * Called after a successful pack. For each dataset it deletes all rows, marks the pending
   * deletes as resolved, merges them and empties storage, so no delta is left for the next note.
   * The two pivot views are then emptied and the total shows 0.
   */
  protected void clear() {
    this.masterDataSet.deleteAllRows();
    this.masterDataSet.resetPendingStatus(true);
    this.masterDataSet.mergeChanges(false);
    this.masterDataSet.emptyAllRows();

    this.detailDataSet.deleteAllRows();
    this.detailDataSet.resetPendingStatus(true);
    this.detailDataSet.mergeChanges(false);
    this.detailDataSet.emptyAllRows();

    this.detailDataSet.deleteAllRows();
    this.bxiDataSet.resetPendingStatus(true);
    this.bxiDataSet.mergeChanges(false);
    this.bxiDataSet.emptyAllRows();

    // The pivots are emptied separately because emptying their backing datasets does not reset the
    // pivot views' own rows.
    this.detailTdDataSet.emptyAllRows();
    this.bxiTdDataSet.emptyAllRows();

    // Written directly because showStatus updates the label only when masterDataSet has a row with
    // a non-null TTL_QTY.
    this.totalQtyLabel.setText("0");
  }

  /**
   * Drops the master and detail rows built by beforeSave, leaving no delta behind.
   */
  private void discardSaveRows() {
    // cancel comes first so that a row still being edited, such as a master row whose post failed,
    // is dropped before the delete, reset and merge steps run.
    this.masterDataSet.cancel();
    this.masterDataSet.deleteAllRows();
    this.masterDataSet.resetPendingStatus(true);
    this.masterDataSet.mergeChanges(false);
    this.masterDataSet.emptyAllRows();

    this.detailDataSet.cancel();
    this.detailDataSet.deleteAllRows();
    this.detailDataSet.resetPendingStatus(true);
    this.detailDataSet.mergeChanges(false);
    this.detailDataSet.emptyAllRows();
  }

  /**
   * Runs on the worker thread from the open-time worker. Slots 0–1 and 8 hold code tables, 3
   * colors, 4 specs, 5 the spec values list, 6 the caption map and 7 the default spec number. Slot
   * 2 stays null. prepared reads the slots by these same indexes, so the two methods must change
   * together.
   */
  protected Object prepareData() throws Exception {
    Object[] objs = new Object[9];
    objs[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    objs[1] = SysCodeHelper.getRecordSet("PCK_PROG");

    objs[3] = ColorHelper.getRecordSet();
    objs[4] = SpecHelper.getRecordSet();
    objs[5] = SpecHelper.getSpecValues();
    objs[6] = SpecHelper.getSpecCaptions();
    objs[7] = SpecHelper.getDefaultSpecNumber();
    objs[8] = SysCodeHelper.getRecordSet("EDITION");

    return objs;
  }

  /**
   * Runs in the open hook on the UI side, after prepareData and checkPrivileges have succeeded. It
   * fills the lookup datasets that the pick lists read, applies the spec header layout to both
   * tables, and configures both pivots from the same spec lists.
   */
  protected void prepared(Object result) {
    Object[] objs = (Object[]) result;

    DataSetHelper.loadFromRecordSet(this.booleanCodeDataSet,
        (RecordSet) objs[0]);
    DataSetHelper.loadFromRecordSet(this.progressCodeDataSet,
        (RecordSet) objs[1]);

    DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) objs[3]);
    DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet) objs[4]);
    DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet) objs[8]);
    // Header mode, fixed line count and group map all come from SpecHelper, and SPEC_GRP_ID is the
    // column that selects the header group. Both tables get identical settings so either can show
    // the spec columns.
    this.detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    this.detailTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    this.detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    this.detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    this.bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    this.bxiTable.setHeaderFixedLineCount(SpecHelper
        .getSpecHeaderFixedLineCount());
    this.bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    this.bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    // The value column and the expanded-key settings match those given to bxiTdDataSet below, so
    // both pivots produce the same QTY columns per spec value.
    this.detailTdDataSet.setValueColumns(new String[] { "QTY=#S" });
    this.detailTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    // objs[5] lists the SPEC_NUM values to spread out as columns, objs[6] gives their captions,
    // and objs[7] is the default key value. The casts fail at run time if prepareData's slots
    // change.
    this.detailTdDataSet.setExpandedKeyValues((ArrayList) objs[5]);
    this.detailTdDataSet.setExpandedKeyCaptions((HashMap) objs[6]);
    this.detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    this.detailTdDataSet.setDefaultExpandedKeyValue((Variant) objs[7]);

    // Only bxiTdDataSet receives key columns. Each string names key columns and, after "=",
    // further columns. EGN_STR and SPEC_NUM are among them, and the last entry carries BOX,
    // REMARKS and the line numbers.
    this.bxiTdDataSet
        .setKeyColumns(new String[] {
            "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
            "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
            "*=BOX;REMARKS;LINE_NUM;MAX_LINE_NUM" });
    this.bxiTdDataSet.setValueColumns(new String[] { "QTY=#S" });
    this.bxiTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
    this.bxiTdDataSet.setExpandedKeyValues((ArrayList) objs[5]);
    this.bxiTdDataSet.setExpandedKeyCaptions((HashMap) objs[6]);
    this.bxiTdDataSet.setExpandedKeyName("SPEC_NUM");
    this.bxiTdDataSet.setDefaultExpandedKeyValue((Variant) objs[7]);
  }

  /**
   * Recomputes enabled states from the current data after edits, selections, deletes and the pack.
   * The location field and its find button follow LOC_ADOPTED, and an empty value leaves them
   * unchanged.
   */
  protected void showStatus() {
    if (this.headerDataSet.getString("LOC_ADOPTED").trim().length() > 0) {
      if (this.headerDataSet.getString("LOC_ADOPTED").equals("T")) {
        this.locNumFindButton.setEnabled(true);
        this.locNumField.setEditable(true);
      } else {
        this.locNumFindButton.setEnabled(false);
        this.locNumField.setEditable(false);
      }
    }

    // The line buttons act only in the spread view, when the table shows the pivot. In the flat
    // view all three are disabled and packAction keeps its previous state.
    if (this.bxiTable.getDataSet() == this.bxiTdDataSet) {
      // With a posted pivot line present, New is disabled, Delete and Clear are enabled, and Pack
      // is enabled only once a warehouse number is set. With no lines, or while a line is being
      // inserted, Pack is disabled and only New is offered.
      if ((this.bxiTdDataSet.getRowCount() > 0)
          && (!this.bxiTdDataSet.isInserting())) {
        this.newLineButton.setEnabled(false);
        this.deleteLineButton.setEnabled(true);
        this.detailClearButton.setEnabled(true);

        if (this.headerDataSet.getString("WAREH_NUM").trim().length() > 0) {
          this.packAction.setEnabled(true);
        }
      } else {
        this.packAction.setEnabled(false);
        this.newLineButton.setEnabled(true);
        this.deleteLineButton.setEnabled(false);
        this.detailClearButton.setEnabled(false);
      }
    } else {
      this.newLineButton.setEnabled(false);
      this.deleteLineButton.setEnabled(false);
      this.detailClearButton.setEnabled(false);
    }

    // Counts bxiDataSet rows, which may be more than the pivot lines shown in the table.
    this.lineCountValueLabel.setText(String.valueOf(this.bxiDataSet
        .getRowCount()));
    // setScale(0) throws ArithmeticException if TTL_QTY has a fractional part. A missing value
    // leaves the label as it is.
    if ((this.masterDataSet.getRowCount() > 0)
        && !this.masterDataSet.isNull("TTL_QTY")) {
      this.totalQtyLabel.setText(this.masterDataSet.getBigDecimal("TTL_QTY")
          .setScale(0).toString());
    }
  }

  /**
   * Called from MasterDataSetEditListener on adding and updating. The warehouse number is always
   * required. The location number is required only when masterDataSet's LOC_ADOPTED reads true
   * through BoolStr. Each ColumnRequiredException names the column and the field it belongs to.
   */
  protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
      throws Exception {
    if (row.getString("WAREH_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("WAREH_NUM"),
          this.warehNumField);
    }

    if (BoolStr.getBoolean(this.masterDataSet.getString("LOC_ADOPTED"))
        && (row.getString("LOC_NUM").length() == 0)) {
      throw new ColumnRequiredException(row.getColumn("LOC_NUM"),
          this.locNumField);
    }
  }

  /**
   * Runs on the worker thread after prepareData. It checks the PACK privilege with no object and
   * Global.UNKNOWN_ID and stores the result in hasPrivilege for the open hook.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder pvilege = new VariantHolder();

    this.hasPrivilege = SysUserPaHelper.validate(
        null,
        "PACK",
        Global.UNKNOWN_ID,
        pvilege);

  }

  /**
   * Called from the edit listener on bxiTdDataSet for both adding and updating, and fills in
   * derived columns before a row is stored.
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow row,
      ReadRow oldRow) throws Exception {
    if (dataSet == this.detailDataSet) {
      if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM")
            .add(BigDecimal.ONE));
      }
      if (row.isNull("ROW_NUM")) {
        row.setBigDecimal("ROW_NUM", dataSet.getBigDecimal("MAX_ROW_NUM")
            .add(BigDecimal.ONE));
      }
    } else if (dataSet == this.bxiTdDataSet) {
      // The checks run in a fixed order and stop at the first failure: product class code, then
      // color, then box count. A missing COLOR_ID is reported on COLOR_CODE because COLOR_ID is a
      // hidden column.
      if (row.getString("PROD_CLS_CODE").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"),
            this.bxiTable);
      } else if (row.isNull("COLOR_ID")) {
        throw new ColumnRequiredException(row.getColumn("COLOR_CODE"),
            this.bxiTable);
      } else if (row.isNull("BOX")) {
        throw new ColumnRequiredException(row.getColumn("BOX"), this.bxiTable);
      }

      String egnStr = null;

      // Without an assortment (SAT_ID null), the eigen string is built from the row's QTY values
      // for its spec group. With an assortment, the stored EGN_STR is used after stripping its
      // owner part. An empty result means no quantity was entered and is reported on EGN_STR.
      if (row.isNull("SAT_ID")) {
        egnStr = SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY");
      } else {
        egnStr = SpecHelper.stripEigenStringOwner(row.getString("EGN_STR"));
      }

      if (egnStr.length() == 0) {
        throw new ColumnRequiredException(row.getColumn("EGN_STR"),
            this.bxiTable);
      }

      if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM")
            .add(BigDecimal.ONE));
      }

      // UNIT_QTY is taken from the pivot's QTY$SUM column, and the eigen string computed above
      // replaces EGN_STR, so both describe the quantities as they stand when the row is stored.
      row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
      row.setString("EGN_STR", egnStr);
    }
  }

  /**
   * Runs on the worker thread inside the pack worker, before the deltas are taken. Each call
   * inserts a fresh master row. Both failure handlers call discardSaveRows, so a retry starts
   * without the previous attempt's master and detail rows.
   */
  protected void beforeSave() {
    // Posting the header first commits any pending edit in the warehouse or location fields, so
    // the values copied below are current.
    this.headerDataSet.post();
    // insertRow fires MasterDataSetEditListener.inserted, which fills UNIT_ID, UNIT_CODE and
    // UNIT_NAME from the consumer environment before the warehouse fields are set.
    this.masterDataSet.insertRow(false);
    this.masterDataSet.setString("WAREH_NUM", this.headerDataSet
        .getString("WAREH_NUM"));
    this.masterDataSet.setBigDecimal("WAREH_ID", this.headerDataSet
        .getBigDecimal("WAREH_ID"));
    this.masterDataSet.setString("WAREH_NAME", this.headerDataSet
        .getString("WAREH_NAME"));
    // Every note built here starts with PROGRESS "EX".
    this.masterDataSet.setString("PROGRESS", "EX");

    // Location fields are copied only when the header's LOC_ADOPTED reads true. Otherwise the
    // master row gets LOC_ADOPTED "F" and no location.
    if (BoolStr.getBoolean(this.headerDataSet.getString("LOC_ADOPTED"))) {
      this.masterDataSet.setString("LOC_ADOPTED", "T");
      this.masterDataSet.setBigDecimal("LOC_ID", this.headerDataSet
          .getBigDecimal("LOC_ID"));
      this.masterDataSet.setString("LOC_NUM", this.headerDataSet
          .getString("LOC_NUM"));
    } else {
      this.masterDataSet.setString("LOC_ADOPTED", "F");
    }

    // This post runs validateMaster through the master edit listener, so a missing warehouse, or a
    // missing location when locations are used, fails the pack here.
    this.masterDataSet.post();
    // The current pivot line is posted, which runs validateDetail, before its pending changes are
    // merged into detailDataSet.
    this.bxiTdDataSet.post();
    // The helper takes the pivot's QTY changes together with BOX and writes them into
    // detailDataSet. It matches rows on product class, color, spec and edition, and fills PROD_ID
    // and PROD_CODE.
    DataSetHelper.mergeTdDeltaToDataSet(this.bxiTdDataSet, new String[] {
        "QTY", }, new String[] { "BOX" }, this.detailDataSet, new String[] {
        "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION" }, new String[] {
        "PROD_ID", "PROD_CODE", }, new String[] { "QTY" });
    this.detailDataSet.post();
  }

  /**
   * An exception from jbInit is only printed, so the frame can still open partly built. pack()
   * then replaces the 730×660 size from setBounds with the preferred size.
   */
  public PackFrame() {
    this.setBounds(0, 0, 730, 660);

    try {
      jbInit();
    } catch (Exception e) {
      e.printStackTrace();
    }

    pack();
  }

  /**
   * Builds every dataset and its columns, wires the column and dataset listeners, and lays out the
   * widgets. A dataset must exist before any pick list that reads it is created, which is why
   * booleanCodeDataSet and editionDataSet are created first.
   */
  private void jbInit() throws Exception {
    this.booleanCodeDataSet = new StorageDataSet();
    this.detailDataSetMap = new HashMap<StorageDataSet, TdDataSet>();
    this.detailDataSet = new StorageDataSet();
    this.headerDataSet = new StorageDataSet();
    this.editionDataSet = new StorageDataSet();

    // The column metadata comes from the "TABLE.COLUMN" model names. This code table supplies the
    // CODE→DESCRIPTION pick lists for LOC_ADOPTED, EFFECTIVE, SUSPENDED and CANCELLED.
    Column column_11 = new Column();
    column_11.setModel("SYS_CODE_DTL.CODE");

    Column column_12 = new Column();
    column_12.setModel("SYS_CODE_DTL.DESCRIPTION");

    this.booleanCodeDataSet.setColumns(new Column[] { column_11, column_12, });

    this.booleanCodeDataSet.open();

    this.progressCodeDataSet = new StorageDataSet();

    Column column_21 = new Column();
    column_21.setModel("SYS_CODE_DTL.CODE");

    Column column_22 = new Column();
    column_22.setModel("SYS_CODE_DTL.DESCRIPTION");

    this.progressCodeDataSet.setColumns(new Column[] { column_21, column_22, });

    this.progressCodeDataSet.open();

    // Columns of the packing-note master row. Hidden id columns sit next to the visible number and
    // name columns that the lookup listeners fill.
    Column column_31 = new Column();
    column_31.setVisible(0);
    column_31.setModel("PCK.UNIT_ID");

    Column column_32 = new Column();
    column_32.setVisible(0);
    column_32.setModel("SYS_UNIT.UNIT_CODE");

    Column column_33 = new Column();
    column_33.setVisible(0);
    column_33.setModel("SYS_UNIT.UNIT_NAME");

    Column column_34 = new Column();
    column_34.setModel("PCK.PCK_NUM");

    Column column_35 = new Column();
    column_35.setModel("PCK.DOC_DATE");

    Column column_36 = new Column();
    column_36.setVisible(0);
    column_36.setModel("PCK.WAREH_ID");

    Column column_37 = new Column();
    column_37.setModel("WAREH.WAREH_NUM");

    Column column_38 = new Column();
    column_38.setModel("WAREH.WAREH_NAME");

    Column column_39 = new Column();
    column_39.addColumnChangeListener(new MasterDataSetLocAdoptedColumnChangeListener());
    column_39.setVisible(0);
    column_39.setModel("WAREH.LOC_ADOPTED");

    // A pick-list column: it looks up LOC_ADOPTED in booleanCodeDataSet's CODE and shows the
    // matching DESCRIPTION. The other *_DESC columns work the same way on their own code columns.
    Column column_40 = new Column();
    column_40.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "LOC_ADOPTED" }, "DESCRIPTION", true));
    column_40.setCalcType(3);
    column_40.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");

    Column column_41 = new Column();
    column_41.setVisible(0);
    column_41.setModel("PCK.LOC_ID");

    Column column_42 = new Column();
    column_42.addColumnChangeListener(new MasterDataSetLocNumColumnChangeListener());
    column_42.addColumnCustomEditListener(new MasterDataSetLocNumColumnCustomEditListener());
    column_42.setModel("WAREH_LOC.LOC_NUM");

    Column column_43 = new Column();
    column_43.setModel("WAREH_LOC.LOC_NAME");

    Column column_44 = new Column();
    column_44.setModel("PCK.TTL_QTY");

    Column column_45 = new Column();
    column_45.setModel("PCK.TTL_BOX");

    Column column_46 = new Column();
    column_46.setVisible(0);
    column_46.setModel("PCK.PCKR_ID");

    Column column_47 = new Column();
    column_47.addColumnChangeListener(new MasterDataSetPckrNumColumnChangeListener());
    column_47.addColumnCustomEditListener(new MasterDataSetPckrNumColumnCustomEditListener());
    column_47.setModel("PCKR.PCKR_NUM");

    Column column_48 = new Column();
    column_48.setModel("PCKR.PCKR_NAME");

    Column column_49 = new Column();
    column_49.setModel("PCK.PCK_TIME");

    Column column_50 = new Column();
    column_50.setVisible(0);
    column_50.setModel("PCK.OPR_ID");

    Column column_51 = new Column();
    column_51.setModel("OPR.OPR_NUM");

    Column column_52 = new Column();
    column_52.setModel("OPR.OPR_NAME");

    Column column_53 = new Column();
    column_53.setModel("PCK.OP_TIME");

    Column column_54 = new Column();
    column_54.setVisible(0);
    column_54.setModel("PCK.EFFECTIVE");

    Column column_55 = new Column();
    column_55.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
    column_55.setCalcType(3);
    column_55.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

    Column column_56 = new Column();
    column_56.setVisible(0);
    column_56.setModel("PCK.PROGRESS");

    Column column_57 = new Column();
    column_57.setPickList(new PickListDescriptor(this.progressCodeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PROGRESS" }, "DESCRIPTION", true));
    column_57.setModel("SYS_CODE_DESC.PROGRESS_DESC");

    Column column_58 = new Column();
    column_58.setVisible(0);
    column_58.setModel("PCK.SUSPENDED");

    Column column_59 = new Column();
    column_59.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SUSPENDED" }, "DESCRIPTION", true));
    column_59.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

    Column column_60 = new Column();
    column_60.setVisible(0);
    column_60.setModel("PCK.CANCELLED");

    Column column_61 = new Column();
    column_61.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "CANCELLED" }, "DESCRIPTION", true));
    column_61.setModel("SYS_CODE_DESC.CANCELLED_DESC");

    Column column_62 = new Column();
    column_62.setModel("PCK.REMARKS");

    // The columns are attached and the dataset opened before the edit listener is added.
    this.masterDataSet = new StorageDataSet();
    this.masterDataSet.setColumns(new Column[] { column_31, column_32,
        column_33, column_34, column_35, column_36, column_37, column_38,
        column_39, column_40, column_41, column_42, column_43, column_44,
        column_45, column_46, column_47, column_48, column_49, column_50,
        column_51, column_52, column_53, column_54, column_55, column_56,
        column_57, column_58, column_59, column_60, column_61, column_62, });
    this.masterDataSet.open();
    this.masterDataSet.addEditListener(new MasterDataSetEditListener());

    // Columns of the header row behind the option panel. The warehouse number carries the lookup
    // and dialog listeners here, and the location number carries the same listener classes as the
    // master's location column.
    Column column_71 = new Column();
    column_71.setVisible(0);
    column_71.setModel("PCK.UNIT_ID");

    Column column_72 = new Column();
    column_72.setVisible(0);
    column_72.setModel("PCK.WAREH_ID");

    Column column_73 = new Column();
    column_73.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
    column_73.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
    column_73.setModel("WAREH.WAREH_NUM");

    Column column_74 = new Column();
    column_74.setModel("WAREH.WAREH_NAME");

    Column column_75 = new Column();
    column_75.addColumnChangeListener(new MasterDataSetLocAdoptedColumnChangeListener());
    column_75.setVisible(0);
    column_75.setModel("WAREH.LOC_ADOPTED");

    Column column_76 = new Column();
    column_76.setPickList(new PickListDescriptor(this.booleanCodeDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "LOC_ADOPTED" }, "DESCRIPTION", true));
    column_76.setCalcType(3);
    column_76.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");

    Column column_77 = new Column();
    column_77.setVisible(0);
    column_77.setModel("PCK.LOC_ID");

    Column column_78 = new Column();
    column_78.setModel("WAREH_LOC.LOC_NAME");

    Column column_79 = new Column();
    column_79.addColumnCustomEditListener(new MasterDataSetLocNumColumnCustomEditListener());
    column_79.addColumnChangeListener(new MasterDataSetLocNumColumnChangeListener());
    column_79.setModel("WAREH_LOC.LOC_NUM");

    this.headerDataSet.setColumns(new Column[] { column_71, column_72,
        column_73, column_74, column_75, column_76, column_77, column_79,
        column_78, });

    StorageDataSet storageDataSet_80 = this.masterDataSet;

    // Color lookup table loaded in prepared. Its COLOR_ID→COLOR_CODE and COLOR_ID→COLOR_NAME pick
    // lists show color details on both line datasets.
    this.colorDataSet = new StorageDataSet();

    Column column_81 = new Column();
    column_81.setVisible(0);
    column_81.setModel("COLOR.COLOR_ID");

    Column column_82 = new Column();
    column_82.setModel("COLOR.COLOR_CODE");

    Column column_83 = new Column();
    column_83.setModel("COLOR.COLOR_NAME");

    this.colorDataSet.setColumns(new Column[] { column_81, column_82, column_83,
        });

    this.colorDataSet.open();

    // Spec lookup table loaded in prepared. Its pick lists map SPEC_ID to SPEC_CODE, SPEC_NUM and
    // SPEC_NAME.
    this.specDataSet = new StorageDataSet();

    Column column_91 = new Column();
    column_91.setVisible(0);
    column_91.setModel("SPEC.SPEC_ID");

    Column column_92 = new Column();
    column_92.setModel("SPEC.SPEC_CODE");

    Column column_93 = new Column();
    column_93.setVisible(0);
    column_93.setModel("SPEC.SPEC_GRP_ID");

    Column column_94 = new Column();
    column_94.setModel("SPEC.SPEC_NUM");

    Column column_95 = new Column();
    column_95.setModel("SPEC.SPEC_NAME");

    this.specDataSet.setColumns(new Column[] { column_91, column_92, column_93,
        column_94, column_95, });

    this.specDataSet.open();

    // Columns of the packing-note detail rows. PROD_CODE, PROD_CLS_CODE, COLOR_CODE and EDITION
    // open selection dialogs, and the bxiDataSet columns below borrow these same listeners.
    Column column_101 = new Column();
    column_101.setVisible(0);
    column_101.setModel("PCK_DTL.PROD_ID");

    Column column_102 = new Column();
    column_102.setCustomEditable(true);
    column_102.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
    column_102.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
    column_102.setModel("PRODUCT.PROD_CODE");

    Column column_103 = new Column();
    column_103.setVisible(0);
    column_103.setModel("PROD_CLS.PROD_CLS_ID");

    Column column_104 = new Column();
    column_104.setCustomEditable(true);
    column_104.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
    column_104.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
    column_104.setVisible(0);
    column_104.setModel("PROD_CLS.PROD_CLS_CODE");

    Column column_105 = new Column();
    column_105.setEditable(false);
    column_105.setModel("PROD_CLS.PROD_NAME");

    Column column_106 = new Column();
    column_106.setVisible(0);
    column_106.setModel("PROD_CLS.SPEC_GRP_ID");

    Column column_107 = new Column();
    column_107.setVisible(0);
    column_107.setModel("PROD_CLS.QTY_DIGIT");

    Column column_108 = new Column();
    // The change listener sits on the hidden COLOR_ID, not on COLOR_CODE. The COLOR_CODE pick list
    // is keyed on COLOR_ID.
    column_108.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
    column_108.setVisible(0);
    column_108.setModel("PRODUCT.COLOR_ID");

    Column column_109 = new Column();
    column_109.setCustomEditable(true);
    column_109.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
    column_109.setCalcType(3);
    column_109.setPickList(new PickListDescriptor(this.colorDataSet, new String[] { "COLOR_ID", },
        new String[] { "COLOR_CODE", }, new String[] { "COLOR_ID", }, "COLOR_CODE", true));
    column_109.setVisible(0);
    column_109.setModel("COLOR.COLOR_CODE");

    Column column_110 = new Column();
    column_110.setEditable(false);
    column_110.setCalcType(3);
    column_110.setPickList(new PickListDescriptor(this.colorDataSet,
        new String[] { "COLOR_ID", }, new String[] { "COLOR_NAME", },
        new String[] { "COLOR_ID", }, "COLOR_NAME", true));
    column_110.setModel("COLOR.COLOR_NAME");

    Column column_111 = new Column();
    column_111.setVisible(0);
    column_111.setModel("PRODUCT.SPEC_ID");

    Column column_112 = new Column();
    column_112
        .setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID", },
            new String[] { "SPEC_CODE", }, new String[] { "SPEC_ID", }, "SPEC_CODE", true));
    column_112.setVisible(0);
    column_112.setModel("SPEC.SPEC_CODE");

    Column column_113 = new Column();
    // SPEC_NUM is forced to upper case, and the keys-validate listener uses it to build the
    // product lookup key.
    column_113.setCharacterCase(CharacterCase.upperCase);
    column_113.setCalcType(3);
    column_113
        .setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID", },
            new String[] { "SPEC_NUM", }, new String[] { "SPEC_ID", }, "SPEC_NUM", true));
    column_113.setVisible(0);
    column_113.setModel("SPEC.SPEC_NUM");

    Column column_114 = new Column();
    column_114.setEditable(false);
    column_114.setCalcType(3);
    column_114.setPickList(new PickListDescriptor(this.specDataSet,
        new String[] { "SPEC_ID", }, new String[] { "SPEC_NAME", },
        new String[] { "SPEC_ID", }, "SPEC_NAME", true));
    column_114.setModel("SPEC.SPEC_NAME");

    Column column_115 = new Column();
    column_115.setModel("PRODUCT.EDITION");
    column_115.setCustomEditable(true);
    column_115.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
    column_115.setVisible(0);

    Column column_116 = new Column();
    column_116.setModel("SYS_CODE_DESC.EDITION_DESC");
    column_116.setEditable(false);
    column_116.setPickList(new PickListDescriptor(this.editionDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));

    Column column_117 = new Column();
    column_117.setModel("PCK_DTL.QTY");

    Column column_118 = new Column();
    column_118.setModel("PCK_DTL.REMARKS");

    Column column_119 = new Column();
    column_119.setVisible(0);
    column_119.setModel("PCK_DTL.LINE_NUM");

    Column column_120 = new Column();
    column_120.setVisible(0);
    column_120.setModel("PCK_DTL.ROW_NUM");

    // Maximum LINE_NUM over the whole dataset, since the group columns are null. validateDetail
    // adds one to it for a new row. MAX_ROW_NUM below does the same for ROW_NUM.
    Column column_121 = new Column();
    column_121.setVisible(0);
    column_121.setAgg(new AggDescriptor(null, "LINE_NUM",
        new MaxAggOperator()));
    column_121.setCalcType(2);
    column_121.setScale(0);
    column_121.setPrecision(6);
    column_121.setDataType(Variant.BIGDECIMAL);
    column_121.setColumnName("MAX_LINE_NUM");

    Column column_122 = new Column();
    column_122.setVisible(0);
    column_122.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
    column_122.setCalcType(2);
    column_122.setScale(0);
    column_122.setPrecision(6);
    column_122.setDataType(Variant.BIGDECIMAL);
    column_122.setColumnName("MAX_ROW_NUM");

    this.detailDataSet.setColumns(new Column[] { column_101, column_102,
        column_103, column_104, column_105, column_106, column_107, column_108,
        column_109, column_110, column_111, column_112, column_113, column_114,
        column_115, column_116, column_117, column_118, column_119, column_120,
        column_121, column_122, });

    this.detailDataSet.open();

    // Columns of the flat box-item rows behind the pivot. Most lookup columns forward to
    // detailDataSet's listeners, and BOX and QTY share the total-preview listener.
    this.bxiDataSet = new StorageDataSet();

    Column column_141 = new Column();
    column_141.setModel("PRODUCT.PROD_ID");
    column_141.setVisible(0);

    Column column_142 = new Column();
    column_142.setModel("PRODUCT.PROD_CODE");
    column_142.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
    column_142.setCustomEditable(true);

    Column column_143 = new Column();
    column_143.setModel("PROD_CLS.PROD_CLS_ID");
    column_143.setVisible(0);

    Column column_144 = new Column();
    column_144.setModel("PROD_CLS.PROD_CLS_CODE");
    column_144.setCustomEditable(true);
    column_144.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
    column_144.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());

    Column column_145 = new Column();
    column_145.setModel("PROD_CLS.PROD_NAME");
    column_145.setEditable(false);

    Column column_146 = new Column();
    column_146.setModel("PROD_CLS.SPEC_GRP_ID");
    column_146.setVisible(0);

    Column column_147 = new Column();
    column_147.setModel("PROD_CLS.QTY_DIGIT");
    column_147.setVisible(0);

    Column column_148 = new Column();
    column_148.setModel("PRODUCT.COLOR_ID");
    column_148.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
    column_148.setVisible(0);

    Column column_149 = new Column();
    column_149.setModel("COLOR.COLOR_CODE");
    column_149.setCustomEditable(true);
    column_149.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
    column_149.setVisible(0);
    column_149.setPickList(new PickListDescriptor(this.colorDataSet, new String[] { "COLOR_ID", },
        new String[] { "COLOR_CODE", }, new String[] { "COLOR_ID", }, "COLOR_CODE", true));

    Column column_150 = new Column();
    column_150.setModel("COLOR.COLOR_NAME");
    column_150.setEditable(false);
    column_150.setPickList(new PickListDescriptor(this.colorDataSet,
        new String[] { "COLOR_ID", }, new String[] { "COLOR_NAME", },
        new String[] { "COLOR_ID", }, "COLOR_NAME", true));

    // EDITION here uses the PROD_CLS table model. It shares detailDataSet's edition dialog, which
    // refuses input until a product class is set.
    Column column_151 = new Column();
    column_151.setModel("PROD_CLS.EDITION");
    column_151.setCustomEditable(true);
    column_151.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
    column_151.setVisible(0);

    Column column_152 = new Column();
    column_152.setModel("SYS_CODE_DESC.EDITION_DESC");
    column_152.setEditable(false);
    column_152.setPickList(new PickListDescriptor(this.editionDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));

    // EGN_STR, SAT_ID and SAT_NUM record the assortment. Choosing SAT_NUM fills the QTY columns
    // from the assortment's eigen string, and changing a QTY afterwards clears the assortment.
    Column column_153 = new Column();
    column_153.setModel("PCK_BXI.EGN_STR");
    column_153.setVisible(0);

    Column column_154 = new Column();
    column_154.setModel("PCK_BXI.SAT_ID");
    column_154.setVisible(0);

    Column column_155 = new Column();
    column_155.setModel("SAT.SAT_NUM");

    Column column_156 = new Column();
    column_156.setModel("PCK_BXI.UNIT_QTY");
    column_156.setVisible(0);

    Column column_157 = new Column();
    column_157.setModel("PCK_BXI.BOX");
    column_157.addColumnChangeListener(new BxiTdDataSetQtyColumnChangeListenerListener());

    Column column_158 = new Column();
    column_158.setModel("PRODUCT.SPEC_ID");
    column_158.setVisible(0);

    Column column_159 = new Column();
    column_159.setModel("SPEC.SPEC_CODE");
    column_159
        .setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID", },
            new String[] { "SPEC_CODE", }, new String[] { "SPEC_ID", }, "SPEC_CODE", true));
    column_159.setVisible(0);

    Column column_160 = new Column();
    column_160.setModel("SPEC.SPEC_NUM");
    column_160
        .setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID", },
            new String[] { "SPEC_NUM", }, new String[] { "SPEC_ID", }, "SPEC_NUM", true));
    column_160.setVisible(0);

    Column column_161 = new Column();
    column_161.setModel("SPEC.SPEC_NAME");
    column_161.setEditable(false);
    column_161.setPickList(new PickListDescriptor(this.specDataSet,
        new String[] { "SPEC_ID", }, new String[] { "SPEC_NAME", },
        new String[] { "SPEC_ID", }, "SPEC_NAME", true));

    Column column_162 = new Column();
    column_162.setModel("EGN_TBL_DTL.QTY");
    column_162.addColumnChangeListener(new BxiTdDataSetQtyColumnChangeListenerListener());

    // SUM_QTY is the total of QTY over all bxiDataSet rows, which the total-preview listener
    // reads.
    Column column_1621 = new Column();
    column_1621.setVisible(0);
    column_1621.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    column_1621.setCalcType(2);
    column_1621.setWidth(6);
    column_1621.setScale(0);
    column_1621.setPrecision(6);
    column_1621.setDataType(Variant.BIGDECIMAL);
    column_1621.setColumnName("SUM_QTY");

    Column column_163 = new Column();
    column_163.setModel("PCK_BXI.REMARKS");

    Column column_164 = new Column();
    column_164.setModel("PCK_BXI.LINE_NUM");
    column_164.setVisible(0);

    Column column_165 = new Column();
    column_165.setVisible(0);
    column_165.setAgg(new AggDescriptor(null, "LINE_NUM",
        new MaxAggOperator()));
    column_165.setCalcType(2);
    column_165.setWidth(6);
    column_165.setScale(0);
    column_165.setPrecision(6);
    column_165.setDataType(Variant.BIGDECIMAL);
    column_165.setColumnName("MAX_LINE_NUM");

    // SUM_QTY is placed before BOX in this list, so the column order differs from the order the
    // columns were built in.
    this.bxiDataSet.setColumns(new Column[] { column_141, column_142,
        column_143, column_144, column_145, column_146, column_147, column_148,
        column_149, column_150, column_151, column_152, column_153, column_154,
        column_155, column_156, column_1621, column_157, column_158, column_159,
        column_160, column_161, column_162, column_163, column_164, column_165,
        });

    this.bxiDataSet.open();

    // detailTdDataSet is opened here with only its keys-validate listener. Its other settings
    // arrive in prepared.
    this.detailTdDataSet = new TdDataSet();
    this.detailTdDataSet.addKeysValidateListener(new com.jalratro.crosslink.logistics.packing.client.PackFrame.DetailTdDataSetTdKeysValidateListener());
    this.detailTdDataSet.open();

    // The pivot's listeners: column changes handle assortments, keys-validate resolves PROD_CODE,
    // load-row fills color codes and QTY columns, and the edit listener runs validateDetail. It is
    // bound to bxiDataSet because the spread box starts checked.
    this.bxiTdDataSet = new TdDataSet();
    this.bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
    this.bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
    this.bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    this.bxiTdDataSet.addEditListener(new PackFrame.DetailDataSetEditListener());
    this.bxiTdDataSet.setDataSet(this.bxiDataSet);
    this.getContentPane().setLayout(new BorderLayout());
    // Closing is routed through internalFrameClosing, which asks before discarding unsaved lines.
    this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    this.addInternalFrameListener(new ThisInternalFrameListener());
    this.setResizable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);
    this.setClosable(true);
    this.setTitle(DataModel.getDefault().getCaption("BXI_PACK"));
    this.mainToolBar = new JToolBar(DataModel.getDefault().getCaption(
        "TOOL_BAR"));
    this.getContentPane().add(this.mainToolBar, BorderLayout.NORTH);
    this.closeButton = new JButton();
    this.closeButton.setAction(closeAction);
    this.closeButton.setText("");
    this.mainToolBar.add(this.closeButton);
    this.mainToolBar.addSeparator();
    this.packButton = new JButton();
    this.packButton.setAction(packAction);
    this.packButton.setText("");
    this.mainToolBar.add(this.packButton);
    this.mainPanel = new JPanel();
    this.mainPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.mainPanel, BorderLayout.CENTER);
    this.topPanel = new JPanel();
    this.topPanel.setAutoscrolls(true);
    this.topPanel.setLayout(new BorderLayout());
    this.mainPanel.add(this.topPanel, BorderLayout.NORTH);
    this.optionPanel = new JPanel();
    this.optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.topPanel.add(this.optionPanel, BorderLayout.CENTER);

    // Minimum 5-pixel rows and columns give the option grid its spacing. Warehouse widgets go in
    // row 0 and location widgets in row 2, in grid columns 1–2 and 4–5.
    GridBagLayout gridBagLayout_2 = new GridBagLayout();

    gridBagLayout_2.rowHeights = new int[] { 5, 5, 5, 5 };
    gridBagLayout_2.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5 };
    this.optionPanel.setLayout(gridBagLayout_2);

    this.warehNumLabel = new JLabel();
    this.warehNumLabel.setText(DataModel.getDefault().getLabel(
        "WAREH.WAREH_NUM"));
    this.warehNumLabel.setForeground(SystemColor.activeCaption);
    this.optionPanel.add(this.warehNumLabel, new GridBagConstraints(1, 0, 1, 1,
        0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));

    this.warehNumPanel = new JPanel();
    this.warehNumPanel.setLayout(new BorderLayout());
    this.optionPanel.add(this.warehNumPanel, new GridBagConstraints(2, 0, 1, 1,
        1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.warehNumField = new JdbTextField();
    this.warehNumField.setMargin(new Insets(0, 0, 0, 0));
    this.warehNumField.setDataSet(this.headerDataSet);
    this.warehNumField.setColumnName("WAREH_NUM");
    this.warehNumField.setColumns(8);
    this.warehNumPanel.add(this.warehNumField);

    // The find button is bound to the same header column as the text field beside it.
    this.warehFindButton = new JdbButton();
    this.warehFindButton.setDataSet(this.headerDataSet);
    this.warehFindButton.setColumnName("WAREH_NUM");
    this.warehFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.warehFindButton.setIcon(new ImageIcon(this.getClass()
        .getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    this.warehNumPanel.add(this.warehFindButton, BorderLayout.EAST);

    this.warehNameLabel = new JLabel();
    this.warehNameLabel.setText(DataModel.getDefault().getLabel(
        "WAREH.WAREH_NAME"));
    this.warehNameLabel.setForeground(SystemColor.activeCaption);
    this.optionPanel.add(this.warehNameLabel, new GridBagConstraints(4, 0, 1, 1,
        0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));

    this.warehNameField = new JdbTextField();
    this.warehNameField.setMargin(new Insets(0, 0, 0, 0));
    this.warehNameField.setDataSet(this.headerDataSet);
    this.warehNameField.setColumnName("WAREH_NAME");
    this.warehNameField.setColumns(8);
    this.warehNameField.setEditable(false);
    this.optionPanel.add(this.warehNameField, new GridBagConstraints(5, 0, 1, 1,
        1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.locAdoptedLabel = new JLabel();
    this.locAdoptedLabel.setForeground(SystemColor.activeCaption);
    this.locAdoptedLabel.setText(DataModel.getDefault().getLabel(
        "PCK.LOC_ADOPTED"));
    this.optionPanel.add(this.locAdoptedLabel, new GridBagConstraints(1, 2, 1,
        1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(
            0, 0, 0, 0), 0, 0));

    this.locAdoptedDescField = new JdbTextField();
    this.locAdoptedDescField.setDataSet(this.headerDataSet);
    this.locAdoptedDescField.setColumnName("LOC_ADOPTED_DESC");
    this.locAdoptedDescField.setEditable(false);
    this.optionPanel.add(this.locAdoptedDescField, new GridBagConstraints(2, 2,
        1, 1, 1.0, 0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.locNumLabel = new JLabel();
    this.locNumLabel.setText(DataModel.getDefault().getLabel(
        "WAREH_LOC.LOC_NUM"));
    this.optionPanel.add(this.locNumLabel, new GridBagConstraints(4, 2, 1, 1, 0,
        0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
            0, 15), 0, 0));

    this.locNumPanel = new JPanel();
    this.locNumPanel.setLayout(new BorderLayout());
    this.optionPanel.add(this.locNumPanel, new GridBagConstraints(5, 2, 1, 1,
        1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // showStatus makes this field and its find button editable only when the chosen warehouse uses
    // locations.
    this.locNumField = new JdbTextField();
    this.locNumField.setDataSet(this.headerDataSet);
    this.locNumField.setColumnName("LOC_NUM");
    this.locNumField.setColumns(8);
    this.locNumPanel.add(this.locNumField);

    this.locNumFindButton = new JdbButton();
    this.locNumFindButton.setDataSet(this.headerDataSet);
    this.locNumFindButton.setColumnName("LOC_NUM");
    this.locNumFindButton.setMargin(new Insets(0, 0, 0, 0));
    this.locNumFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
        .getResource("com/jalratro/workbench/resources/buttons/find.png")));
    this.locNumPanel.add(this.locNumFindButton, BorderLayout.EAST);

    this.leftFillerPanel = new JPanel();
    this.leftFillerPanel.setLayout(new BorderLayout());
    this.optionPanel.add(this.leftFillerPanel, new GridBagConstraints(1, 3, 1,
        1, 0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.totalQtyPanel = new JPanel();
    this.totalQtyPanel.setLayout(new FlowLayout());
    this.totalQtyPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("PCK.TTL_QTY"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.topPanel.add(this.totalQtyPanel, BorderLayout.EAST);

    // The label is bound to master TTL_QTY but is also set directly: to 0 by clear, from TTL_QTY
    // by showStatus, and as a preview by the BOX/QTY listener.
    this.totalQtyLabel = new JdbLabel();
    this.totalQtyLabel.setDataSet(this.masterDataSet);
    this.totalQtyLabel.setColumnName("TTL_QTY");
    this.totalQtyLabel.setHorizontalAlignment(SwingConstants.CENTER);
    this.totalQtyLabel.setForeground(SystemColor.activeCaption);
    // The font is tripled, and the preferred width is four times the width measured with the text
    // "0", which leaves room for multi-digit totals.
    this.totalQtyLabel.setFont(new Font(this.totalQtyLabel.getFont().getName(),
        this.totalQtyLabel.getFont().getStyle(), this.totalQtyLabel.getFont()
            .getSize()
            * 3));
    this.totalQtyLabel.setText("0");

    Dimension totalQtyLabel_d = this.totalQtyLabel.getPreferredSize();

    totalQtyLabel_d.width *= 4;
    this.totalQtyLabel.setPreferredSize(totalQtyLabel_d);
    this.totalQtyPanel.add(this.totalQtyLabel);

    this.assortedPanel = new JPanel();
    this.mainPanel.add(this.assortedPanel, BorderLayout.CENTER);
    this.assortedPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("ASSORTED"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.assortedPanel.setLayout(new BorderLayout());
    this.detailToolBar = new JToolBar(MessageFormat.format(DataModel
        .getDefault().getCaption("TOOL_BAR_OF"), new Object[] { DataModel
        .getDefault().getCaption("BXI") }));
    this.assortedPanel.add(this.detailToolBar, BorderLayout.NORTH);
    this.newLineButton = new JButton();
    this.newLineButton.setAction(detailNewAction);
    this.newLineButton.setText("");
    this.detailToolBar.add(this.newLineButton);
    this.deleteLineButton = new JButton();
    this.deleteLineButton.setAction(detailDeleteAction);
    this.deleteLineButton.setText("");
    this.detailToolBar.add(this.deleteLineButton);
    this.detailClearButton = new JButton();
    this.detailClearButton.setAction(detailClearAction);
    this.detailClearButton.setText("");
    this.detailToolBar.add(this.detailClearButton);
    this.spreadCheckBox = new JCheckBox();
    this.spreadCheckBox.addActionListener(new PackFrame.DetailSpreadedCheckActionListener());
    this.spreadCheckBox.setText(DataModel.getDefault().getCaption(
        "SPREAD_OUT"));
    this.spreadCheckBox.setSelected(true);
    this.detailToolBar.add(this.spreadCheckBox);

    this.tableScrollPane = new TableScrollPane();
    this.assortedPanel.add(tableScrollPane);
    this.bxiTable = new JdbTable();
    this.bxiTable.setName("bxiTable");
    this.detailTable = new JdbTable();
    this.detailTable.setName("detailTable");
    this.tableScrollPane.setViewportView(this.bxiTable);
    // The scroll pane's preferred width is 30 table row heights and its height 15 row heights.
    this.tableScrollPane.setPreferredSize(new Dimension(this.bxiTable
        .getRowHeight()
        * 30, this.detailTable.getRowHeight() * 15));
    // The second call wins, so the table opens on the pivot, consistent with the checked spread
    // box.
    this.bxiTable.setDataSet(this.bxiDataSet);
    this.bxiTable.setDataSet(this.bxiTdDataSet);
    this.bottomPanel = new JPanel();
    this.bottomPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.bottomPanel, BorderLayout.SOUTH);
    this.bottomWestPanel = new JPanel();
    this.bottomPanel.add(this.bottomWestPanel, BorderLayout.WEST);
    this.statusPanel = new JPanel();

    // The spacer at weight 6.0 pushes the line-count label and value to the right of the status
    // bar.
    GridBagLayout gridBagLayout_3 = new GridBagLayout();

    gridBagLayout_3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    gridBagLayout_3.rowHeights = new int[] { 0, 5 };
    this.statusPanel.setLayout(gridBagLayout_3);
    this.bottomPanel.add(this.statusPanel, BorderLayout.CENTER);
    this.statusSpacerPanel = new JPanel();
    this.statusPanel.add(this.statusSpacerPanel, new GridBagConstraints(1, 0, 1,
        1, 6.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.lineCountLabel = new JLabel();
    this.lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
    this.statusPanel.add(this.lineCountLabel, new GridBagConstraints(2, 0, 1, 1,
        0.1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
            0, 0, 0), 0, 0));
    this.lineCountValueLabel = new JLabel();
    this.statusPanel.add(this.lineCountValueLabel, new GridBagConstraints(3, 0,
        1, 1, 0.1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Each Bxi* column listener below looks up the listener registered on detailDataSet's column of
   * the same name and calls it with the bxi dataset and column. The flat rows therefore get the
   * same dialogs and lookups as detail rows.
   */
  private class BxiDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      return detailDataSet.getColumn("COLOR_CODE")
          .getColumnCustomEditListener().customEdit(ds, column);
    }
  }

  private class BxiDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value)
        throws DataSetException, Exception {
      detailDataSet.getColumn("COLOR_ID").getColumnChangeListener().validate(
          ds, column, value);
    }
  }

  private class BxiDataSetEditionColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      return detailDataSet.getColumn("EDITION").getColumnCustomEditListener()
          .customEdit(ds, column);
    }
  }

  private class BxiDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value)
        throws Exception {
      detailDataSet.getColumn("PROD_CLS_CODE").getColumnChangeListener()
          .validate(ds, column, value);
    }
  }

  private class BxiDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      return detailDataSet.getColumn("PROD_CLS_CODE")
          .getColumnCustomEditListener().customEdit(ds, column);
    }
  }

  private class BxiDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value)
        throws Exception {
      detailDataSet.getColumn("PROD_CODE").getColumnChangeListener().validate(
          ds, column, value);
    }
  }

  /**
   * Only SAT_NUM and columns whose names start with "QTY$" are handled; changes to any other
   * column pass through.
   */
  private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value) {
      if (column.getColumnName().equals("SAT_NUM")) {
        // SAT_ID is cleared first and set only after fillInEigenString. Any QTY$ validation caused
        // by the fill therefore sees SAT_ID null and does not clear the assortment. An empty
        // SAT_NUM just leaves the row without an assortment.
        ds.setAssignedNull("SAT_ID");

        if (value.getString().length() == 0) {
          return;
        }

        // The assortment is looked up by the row's spec group and the typed number. Its eigen
        // string fills the row's QTY columns and is stored in EGN_STR next to SAT_ID.
        Record satRecord = SatHelper.getBySatNumber(ds
            .getString("SPEC_GRP_ID"), value.getString());
        String egnStr = satRecord.getField("EGN_STR").getString();

        SpecHelper.fillInEigenString(egnStr, ds, "QTY", true);
        ds.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
        ds.setString("EGN_STR", egnStr);
      } else if (column.getColumnName().startsWith("QTY$")
          && !ds.isNull("SAT_ID")
          && (value.isNull() != ds.isNull(column.getColumnName())
              || (!value.isNull() && value.getBigDecimal().compareTo(
                  ds.getBigDecimal(column.getColumnName())) != 0))) {
        /* a changed quantity no longer matches the chosen assortment */
        ds.setAssignedNull("SAT_ID");
        ds.setAssignedNull("SAT_NUM");
      }
    }
  }

  private class BxiTdDataSetLoadRowListener implements LoadRowListener {
    /**
     * Runs for each row the pivot loads. COLOR_CODE is filled from COLOR_ID, and the stored
     * EGN_STR is spread back into the QTY columns so the pivot shows per-spec quantities.
     */
    public void loadRow(int status, ReadWriteRow row) {
      try {
        row.setString("COLOR_CODE", ColorHelper.getByColorId(
            row.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString());
      } catch (Exception ex) {
        // color code stays empty when the color cannot be looked up
      }

      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row, "QTY", true);
    }
  }

  private class BxiTdDataSetQtyColumnChangeListenerListener extends
      ColumnChangeAdapter {
    /**
     * Shows a preview total of quantity × box count while the user types. For example, with
     * SUM_QTY 10, a newly entered QTY of 5 and BOX 3, the label shows (10 + 5) × 3 = 45. Entering
     * BOX 4 with SUM_QTY 10 shows 40.
     */
    public void validate(DataSet ds, Column column, Variant value) {
      BigDecimal qty;
      BigDecimal box;

      // A null or zero value, an unset BOX when QTY changes, or an unset QTY when BOX changes
      // leaves the label unchanged.
      if (column.getColumnName().equals("QTY") && !value.isNull()
          && value.getBigDecimal().compareTo(BigDecimal.ZERO) != 0) {
        qty = ds.getBigDecimal("SUM_QTY").add(value.getBigDecimal());

        if (ds.isNull("BOX")) {
          return;
        }

        box = ds.getBigDecimal("BOX");
      } else {
        if (!column.getColumnName().equals("BOX") || value.isNull()
            || value.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
          return;
        }

        box = value.getBigDecimal();

        if (ds.isNull("QTY")) {
          return;
        }

        qty = ds.getBigDecimal("SUM_QTY");
      }

      // setScale(0) throws ArithmeticException if the product has a fractional part.
      totalQtyLabel.setText(qty.multiply(box).setScale(0).toString());
    }
  }

  private class BxiTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    /**
     * Delegates to detailTdDataSet's keys-validate listener, passing the bxi pivot, so PROD_CODE
     * is resolved in bxiDataSet.
     */
    public void validate(TdDataSet td, ReadWriteRow row) {
      detailTdDataSet.getKeysValidateListener().validate(td, row);
    }
  }

  private class CloseAction extends javax.swing.AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      if (!java.beans.Beans.isDesignTime()) {
        this
            .putValue(
                javax.swing.Action.SMALL_ICON,
                new ImageIcon(
                    this
                        .getClass()
                        .getClassLoader()
                        .getResource(
                            "com/jalratro/workbench/resources/buttons/close.png")));
      }

      this.putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel
          .getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(java.awt.event.ActionEvent e) {
      // Because the frame uses DO_NOTHING_ON_CLOSE, this goes through internalFrameClosing and its
      // unsaved-lines prompt.
      doDefaultCloseAction();
    }
  }

  private class DetailClearAction extends javax.swing.AbstractAction {
    DetailClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);

      if (!java.beans.Beans.isDesignTime()) {
        this
            .putValue(
                javax.swing.Action.SMALL_ICON,
                new ImageIcon(
                    this
                        .getClass()
                        .getClassLoader()
                        .getResource(
                            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }

      this.putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel
          .getDefault().getCaption("CLEAR_LINES"));
    }

    /**
     * Removes every box line without leaving a delta, using the same delete, reset, merge and
     * empty sequence as clear. The pivot is then emptied and the buttons refreshed, which disables
     * Pack.
     */
    public void actionPerformed(java.awt.event.ActionEvent e) {
      bxiDataSet.deleteAllRows();
      bxiDataSet.resetPendingStatus(true);
      bxiDataSet.mergeChanges(false);
      bxiDataSet.emptyAllRows();
      bxiTdDataSet.emptyAllRows();
      showStatus();
    }
  }

  private class DetailDataSetColorCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * Without a product class, the dialog offers any product color. With one, it offers only that
     * class's colors. The chosen record is kept in colorRecord for the COLOR_ID listener, and a
     * cancelled dialog returns null.
     */
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet colorRecordSet;

      if (ds.isNull("PROD_CLS_ID")) {
        // input any color code
        colorRecordSet = ProductColorSelectDialog.select(
            PackFrame.this, null, false, false);
      } else {
        // color choosen in this product class
        colorRecordSet = ColorInProductSelectDialog.select(PackFrame.this, ds
            .getBigDecimal("PROD_CLS_ID"), false);
      }

      if (colorRecordSet != null) {
        colorRecord = colorRecordSet.getRecord(0);
      } else {
        return null;
      }

      Variant v = new Variant(Variant.STRING);

      v.setString(colorRecord.getField("COLOR_CODE").getString());

      return v;
    }
  }

  private class DetailDataSetColorIdColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Returns at once while a product or product-class fill is running, since those listeners set
     * COLOR_ID themselves and clear their records only afterwards.
     */
    public void validate(DataSet ds, Column column, Variant value)
        throws RemoteException {
      if ((prodRecord != null) || (prodClsRecord != null)) {
        // ignore
        return;
      }

      if (!value.isNull()) { // if color not null
        // A color not chosen in the dialog must belong to a product class already on the row. The
        // product-color record is fetched for that class and color, and a failed lookup raises the
        // server's error message.
        if (colorRecord == null) { // get from find-as user input
          if (ds.isNull("PROD_CLS_ID")) {
            throw new ColumnRequiredException(ds.getColumn("PROD_CLS_CODE"));
          }

          VariantHolder colorRecordSet = new VariantHolder();
          VariantHolder errorMessage = new VariantHolder();

          if (!ProductColorHelper.get(new Object[] {
                  ds.getBigDecimal("PROD_CLS_ID"), // prod_cls.prod_cls_id
                  value.getBigDecimal(), // color.color_id
              },
              colorRecordSet,
              errorMessage)) {
            throw new RuntimeException((String) errorMessage.value);
          } else {
            colorRecord = ((RecordSet) colorRecordSet.value).getRecord(0);
          }
        }

        try {
          // When the row has no product class, it is taken from the color's record. While
          // colorRecord is set, the PROD_CLS_CODE listener returns early, so this does not start a
          // second lookup.
          if (ds.isNull("PROD_CLS_ID")) { // if no product class specified
            ds.setBigDecimal("PROD_CLS_ID", colorRecord.getField("PROD_CLS_ID")
                .getNumber());
            ds.setString("PROD_CLS_CODE", colorRecord.getField("PROD_CLS_CODE")
                .getString());
            ds.setString("PROD_NAME", colorRecord.getField("PROD_NAME")
                .getString());
            ds.setString("SPEC_GRP_ID", colorRecord.getField("SPEC_GRP_ID")
                .getString());
            ds.setBigDecimal("QTY_DIGIT", colorRecord.getField("QTY_DIGIT")
                .getNumber());
          }

          String edition = null;

          // The edition is set only when the product is single-edition, has an edition, and
          // differs from the row's current one. Multi-edition products leave the edition to the
          // user.
          if (!BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION")
              .getString())
              && !colorRecord.getField("EDITION").isNull()) {
            if (!colorRecord.getField("EDITION").getString().equals(
                ds.getString("EDITION"))) {
              edition = colorRecord.getField("EDITION").getString();
            }
          }

          if (edition != null) {
            ds.setString("EDITION", edition);
          }
        } finally {
          // Cleared in finally so that a failure in the copying above does not leave a stale
          // record for the next color change.
          colorRecord = null;
        }
      }
    }
  }

  private class DetailDataSetEditListener extends EditAdapter {
    /**
     * This listener is registered on bxiTdDataSet. Both adding and updating pass null as the old
     * row, so validateDetail sees only the new values.
     */
    public void adding(DataSet ds, ReadWriteRow newRow) throws Exception {
      validateDetail(ds, newRow, null);
    }

    public void updating(DataSet ds, ReadWriteRow newRow, ReadRow oldRow)
        throws Exception {
      validateDetail(ds, newRow, null);
    }

    /**
     * Refreshes the buttons as soon as an edit starts, for example disabling Pack while a line is
     * open for editing.
     */
    public void modifying(DataSet ds) {
      showStatus();
    }
  }

  private class DetailDataSetEditionColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {

      /* do not allow user input edition if product class not specified */
      if (ds.isNull("PROD_CLS_ID")) {
        return null;
      }

      RecordSet editionRecordSet = EditionInProductSelectDialog.select(
          PackFrame.this, ds.getBigDecimal("PROD_CLS_ID"), false);

      if (editionRecordSet != null) {
        editionRecord = editionRecordSet.getRecord(0);
      } else {
        return null;
      }

      Variant v = new Variant(Variant.STRING);

      v.setString(editionRecord.getField("EDITION").getString());

      return v;
    }
  }

  private class DetailDataSetProdClsCodeColumnChangeListener extends
      ColumnChangeAdapter {
    /**
     * Returns early while a product or color fill is setting PROD_CLS_CODE, because those
     * listeners copy the class fields themselves.
     */
    public void validate(DataSet ds, Column column, Variant value)
        throws Exception {
      if ((prodRecord != null) || (colorRecord != null)) {
        return;
      }

      String prodClsCode = value.getString();

      // An empty code clears the class and everything that depends on it: name, spec group,
      // quantity digits, color and edition.
      if (prodClsCode.length() == 0) {
        ds.setAssignedNull("PROD_CLS_ID");
        ds.setAssignedNull("PROD_NAME");
        ds.setAssignedNull("SPEC_GRP_ID");
        ds.setAssignedNull("QTY_DIGIT");
        ds.setAssignedNull("COLOR_ID");
        ds.setAssignedNull("EDITION");
      } else {
        if (prodClsRecord == null) {
          VariantHolder recordSetHolder = new VariantHolder();

          // The lookup expects an array of two record sets with slot 0 pre-filled, and its result
          // is read back from slot 0.
          recordSetHolder.value = new TransientRecordSet[2];
          ((TransientRecordSet[]) recordSetHolder.value)[0] = new TransientRecordSet();

          VariantHolder errorMessageHolder = new VariantHolder();

          if (!ProductClassHelper.get(prodClsCode, true, PackFrame.this,
              recordSetHolder, errorMessageHolder)) {
            throw new Exception((String) errorMessageHolder.value);
          } else {
            prodClsRecord = ((RecordSet[]) recordSetHolder.value)[0]
                .getRecord(0);
            // The typed value is replaced by the code as stored on the product-class record, so
            // the column holds the canonical form.
            value.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());
          }
        }

        try {
          ds.setBigDecimal("PROD_CLS_ID", prodClsRecord.getField("PROD_CLS_ID")
              .getNumber());
          ds.setString("PROD_NAME", prodClsRecord.getField("PROD_NAME")
              .getString());
          ds.setString("SPEC_GRP_ID", prodClsRecord.getField("SPEC_GRP_ID")
              .getString());
          ds.setBigDecimal("QTY_DIGIT", prodClsRecord.getField("QTY_DIGIT")
              .getNumber());

          BigDecimal colorId = null;
          String edition = null;

          // Color and edition are filled only when the class allows a single value and has one.
          // For example, a class with MULTI_COLOR true leaves COLOR_ID as it was.
          if (!BoolStr.getBoolean(prodClsRecord.getField("MULTI_COLOR")
              .getString())
              && !prodClsRecord.getField("COLOR_ID").isNull()) {
            colorId = prodClsRecord.getField("COLOR_ID").getNumber();
          }

          if (!BoolStr.getBoolean(prodClsRecord.getField("MULTI_EDITION")
              .getString())
              && !prodClsRecord.getField("EDITION").isNull()) {
            edition = prodClsRecord.getField("EDITION").getString();
          }

          if (colorId != null) {
            ds.setBigDecimal("COLOR_ID", colorId);
          }

          if (edition != null) {
            ds.setString("EDITION", edition);
          }
        } finally {
          prodClsRecord = null;
        }
      }
    }
  }

  private class DetailDataSetProdClsCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    /**
     * The chosen record is kept in prodClsRecord so the following validate uses it without a
     * server lookup. Returning null on cancel leaves the cell unchanged.
     */
    public Variant customEdit(DataSet ds, Column column) {
      RecordSet ProdClsRecordSet = ProductClassSelectDialog.select(
          PackFrame.this, null, false, false);

      if (ProdClsRecordSet != null) {
        prodClsRecord = ProdClsRecordSet.getRecord(0);
      } else {
        return null;
      }

      /* set return record's value as return variant */
      Variant v = new Variant(Variant.STRING);

      v.setString(prodClsRecord.getField("PROD_CLS_CODE").getString());

      return v;
    }
  }

  private class DetailDataSetProdCodeColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value)
        throws Exception {
      // Product codes drive the whole row: a chosen or looked-up product sets the class, color,
      // spec and edition. prodRecord is reset in finally, which lets the color and class listeners
      // fired by those sets return early.
      String prodCode = value.getString();

      if (prodCode.length() == 0) {
        this_DetailDataSet_setAssignedNull(ds);
      } else {
        if (prodRecord == null) {
          fetchProductByCode(value, prodCode);
        }

        try {
          DetailDataSet_setValuesFromProductRecord(ds);
        } finally {
          prodRecord = null;
        }
      }
    }

    /**
     * Clears the nine columns that a product record fills, so an empty code leaves no stale
     * product data behind.
     */
    private void this_DetailDataSet_setAssignedNull(DataSet ds) {
      ds.setAssignedNull("PROD_ID");
      ds.setAssignedNull("PROD_CLS_ID");
      ds.setAssignedNull("PROD_CLS_CODE");
      ds.setAssignedNull("PROD_NAME");
      ds.setAssignedNull("COLOR_ID");
      ds.setAssignedNull("SPEC_GRP_ID");
      ds.setAssignedNull("QTY_DIGIT");
      ds.setAssignedNull("SPEC_ID");
      ds.setAssignedNull("EDITION");
    }

    /**
     * Looks up the product by code and stores it in prodRecord. The typed value is replaced by the
     * stored code, and a failed lookup raises the server's message.
     */
    private void fetchProductByCode(Variant value, String prodCode)
        throws Exception {
      VariantHolder recordSetHolder = new VariantHolder();

      recordSetHolder.value = new TransientRecordSet();

      VariantHolder errorMessageHolder = new VariantHolder();

      if (!ProductHelper
          .getByNumber(prodCode, true, PackFrame.this,
              recordSetHolder, errorMessageHolder)) {
        throw new Exception((String) errorMessageHolder.value);
      } else {
        prodRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
        value.setString(prodRecord.getField("PROD_CODE").getString());
      }
    }

    /**
     * Copies every field from prodRecord without null checks. The COLOR_ID and PROD_CLS_CODE
     * listeners fired here return early because prodRecord is still set.
     */
    private void DetailDataSet_setValuesFromProductRecord(DataSet ds) {
      ds.setBigDecimal("PROD_ID", prodRecord.getField("PROD_ID").getNumber());
      ds.setBigDecimal("PROD_CLS_ID", prodRecord.getField("PROD_CLS_ID")
          .getNumber());
      ds.setString("PROD_CLS_CODE", prodRecord.getField("PROD_CLS_CODE")
          .getString());
      ds.setString("PROD_NAME", prodRecord.getField("PROD_NAME").getString());
      ds.setBigDecimal("QTY_DIGIT", prodRecord.getField("QTY_DIGIT")
          .getNumber());
      ds.setBigDecimal("COLOR_ID", prodRecord.getField("COLOR_ID").getNumber());
      ds.setString("SPEC_GRP_ID", prodRecord.getField("SPEC_GRP_ID")
          .getString());
      ds.setBigDecimal("SPEC_ID", prodRecord.getField("SPEC_ID").getNumber());
      ds.setString("EDITION", prodRecord.getField("EDITION").getString());
    }
  }

  private class DetailDataSetProdCodeColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      // The chosen product is kept in prodRecord for the PROD_CODE validate, and a cancelled
      // dialog returns null.
      RecordSet prodRecordSet = ProductSelectDialog.select(this_form(), null,
          false, false);

      if (prodRecordSet != null) {
        prodRecord = prodRecordSet.getRecord(0);
      } else {
        return null;
      }

      /* set return record's value as return variant */
      Variant v = new Variant(Variant.STRING);

      v.setString(prodRecord.getField("PROD_CODE").getString());

      return v;
    }

    private PackFrame this_form() {
      return PackFrame.this;
    }
  }

  /**
   * Deletes the current box line with its rows in bxiDataSet. The other lines stay pending for the pack.
   */
  protected class DetailDeleteAction extends javax.swing.AbstractAction {
    DetailDeleteAction() {
      super(DataModel.getDefault().getCaption("DELETE"), null);

      if (!java.beans.Beans.isDesignTime()) {
        this
            .putValue(
                javax.swing.Action.SMALL_ICON,
                new ImageIcon(
                    this
                        .getClass()
                        .getClassLoader()
                        .getResource(
                            "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
      }

      this.putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel
          .getDefault().getCaption("DELETE"));
    }

    /**
     * @param e ActionEvent
     */
    public void actionPerformed(java.awt.event.ActionEvent e) {
      // Deletes the current pivot line, which removes its rows in bxiDataSet, then refreshes the
      // buttons. When no lines remain, Pack is disabled and New is enabled again.
      if (!bxiDataSet.isOpen()) {
        return;
      }

      bxiTdDataSet.deleteRow();
      showStatus();
    }
  }

  private class DetailNewAction extends javax.swing.AbstractAction {
    DetailNewAction() {
      super(DataModel.getDefault().getCaption("NEW_LINE"), null);

      if (!java.beans.Beans.isDesignTime()) {
        this
            .putValue(
                javax.swing.Action.SMALL_ICON,
                new ImageIcon(
                    this
                        .getClass()
                        .getClassLoader()
                        .getResource(
                            "com/jalratro/workbench/resources/buttons/addDetail.png")));
      }

      this.putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel
          .getDefault().getCaption("NEW_LINE"));
    }

    /**
     * @param e ActionEvent
     */
    public void actionPerformed(java.awt.event.ActionEvent e) {
      // insertRow(false) adds a line after the current one. showStatus then disables Pack while
      // the new line is being inserted.
      bxiTdDataSet.insertRow(false);
      showStatus();
    }
  }

  private class DetailSpreadedCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // The current row is posted before switching views. If validation fails, the checkbox is
      // turned back, the error goes to the registered exception listeners (or is rethrown), and
      // the view stays as it was.
      try {
        bxiTable.getDataSet().post();
      } catch (DataSetException ex) {
        spreadCheckBox.setSelected(!spreadCheckBox.isSelected());

        if (DataSetException.getExceptionListeners() != null) {
          DataSetException.getExceptionListeners().dispatch(
              new ExceptionEvent(bxiDataSet, bxiTable, ex));
        } else {
          throw ex;
        }

        return;
      }

      // When checked, the pivot is bound to bxiDataSet and shown editable. When unchecked, the
      // pivot is unbound and the flat rows are shown read-only, which also disables the line
      // buttons through showStatus.
      if (spreadCheckBox.isSelected()) {
        bxiTdDataSet.setDataSet(bxiDataSet);
        bxiTable.setDataSet(bxiTdDataSet);
        detailDataSetMap.put(bxiDataSet, bxiTdDataSet);
        bxiTable.setEditable(true);
        showStatus();
      } else {
        bxiTdDataSet.setDataSet(null);
        bxiTable.setDataSet(bxiDataSet);
        detailDataSetMap.remove(bxiDataSet);
        bxiTable.setEditable(false);
        showStatus();
      }

      // Moves to the current row again on whichever dataset is now shown, to resync the table's
      // cursor after switching datasets.
      bxiTable.getDataSet().goToRow(bxiTable.getDataSet().getRow());
    }
  }

  private class DetailTdDataSetTdKeysValidateListener implements
      TdKeysValidateListener {
    public void validate(TdDataSet td, ReadWriteRow detailRow) {
      // A product can be resolved only once both the class code and the spec number are known.
      // Until then, PROD_CODE on the pivot's dataset is cleared.
      if (detailRow.getString("PROD_CLS_CODE").length() == 0
          || detailRow.getString("SPEC_NUM").length() == 0) {
        td.getDataSet().setAssignedNull("PROD_CODE");
        return;
      }

      VariantHolder recordSetHolder = new VariantHolder();

      recordSetHolder.value = new TransientRecordSet();

      VariantHolder errorMessageHolder = new VariantHolder();

      try {
        // The lookup key is class code, color code, "#" + spec number and edition. For example,
        // SPEC_NUM 42 gives "#42" as the third element.
        if (!ProductHelper
            .getByNumber(new Object[] {
                    detailRow.getString("PROD_CLS_CODE") // prod_cls.prod_cls_code
                    , detailRow.getString("COLOR_CODE") // color.color_code
                    , "#" + detailRow.getString("SPEC_NUM") // spec.spec_num
                    , detailRow.getString("EDITION") // prod_cls.edition
                },
                false, null,
                recordSetHolder, errorMessageHolder)) {
          throw new Exception((String) errorMessageHolder.value);
        } else {
          // prodRecord stays set, so the PROD_CODE change listener reached through the setString
          // below can copy the product fields without another lookup and then clear it.
          prodRecord = ((RecordSet) recordSetHolder.value).getRecord(0);
          td.getDataSet().setString("PROD_CODE", prodRecord.getField("PROD_CODE").getString());
        }
      } catch (Exception ex) {
        // Every failure, including a failed lookup, reaches the caller as a DataSetException
        // carrying the message.
        throw new DataSetException(ex.getMessage());
      }
    }
  }

  private class MasterDataSetEditListener extends EditAdapter {
    public void adding(DataSet ds, ReadWriteRow newRow) throws Exception {
      validateMaster(ds, newRow);
    }

    public void updating(DataSet ds, ReadWriteRow newRow, ReadRow oldRow)
        throws Exception {
      validateMaster(ds, newRow);
    }

    /**
     * A newly inserted note row is stamped with the owner unit from the consumer environment. This
     * happens at insert, before beforeSave sets the warehouse fields.
     */
    public void inserted(DataSet ds) {
      ds.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer()
          .getEnv("OWNER_ID"));
      ds.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_CODE"));
      ds.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv(
          "OWNER_NAME"));
    }
  }

  private class MasterDataSetLocAdoptedColumnChangeListener extends
      ColumnChangeAdapter {
    public void changed(DataSet ds, Column column, Variant value) {
    }
  }

  private class MasterDataSetLocNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value)
        throws Exception {
      // An empty number becomes an assigned null and clears LOC_ID and LOC_NAME.
      if (value.getString().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("LOC_ID");
        ds.setAssignedNull("LOC_NAME");
      } else {
        /* get location from the server unless it was already selected */
        if ((locRecord == null)
            || !locRecord.getField("LOC_NUM").getString().equals(
                value.getString())) {
          Location locProxy = new RMIProxy(Consumer
              .getDefaultConsumer().getSession())
              .newStub(Location.class);
          VariantHolder locRecordSetHolder = new VariantHolder();

          locRecordSetHolder.value = new TransientRecordSet();

          VariantHolder errorMessageHolder = new VariantHolder();

          try {
            if (!locProxy.get(ds.getBigDecimal("WAREH_ID"), // warehouse
                // id
                value.getString(), // location number
                locRecordSetHolder, // result record set
                errorMessageHolder)) { // error message
              throw new Exception((String) errorMessageHolder.value);
            } else {
              locRecord = ((RecordSet) locRecordSetHolder.value).getRecord(0);
            }
          } catch (Exception e) {
            throw new DataAwareException(1004, e
                .getMessage(), column, locNumField);
          }
        }

        // After copying the id and name, locRecord is cleared so the next edit starts a fresh
        // lookup, and the buttons are refreshed.
        ds.setBigDecimal("LOC_ID", locRecord.getField("LOC_ID").getNumber());
        ds.setString("LOC_NAME", locRecord.getField("LOC_NAME").getString());
        locRecord = null;
        showStatus();
      }
    }
  }

  private class MasterDataSetLocNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      // Posting the header first commits a warehouse that is still being edited, so the dialog
      // gets the current WAREH_ID.
      headerDataSet.post();

      RecordSet locRecordSet = LocationSelectDialog.select(PackFrame.this, headerDataSet
          .getBigDecimal("WAREH_ID"), null, false, false);

      if (locRecordSet != null) {
        locRecord = locRecordSet.getRecord(0);
      } else {
        return null;
      }

      Variant v = new Variant(Variant.STRING);

      v.setString(locRecordSet.getRecord(0).getField("LOC_NUM").getString());

      return v;
    }
  }

  private class MasterDataSetPckrNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value)
        throws Exception {
      // Works like the location listener, but looks up personnel of type "EM" in the row's unit
      // and normalizes the typed value to the stored personnel number.
      if (value.getString().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("PCKR_ID");
        ds.setAssignedNull("PCKR_NAME");
      } else {
        if ((pckrRecord == null)
            || !pckrRecord.getField("PRSNL_NUM").getString().equals(
                value.getString())) {
          VariantHolder pckrRecordSetHolder = new VariantHolder();

          pckrRecordSetHolder.value = new TransientRecordSet();

          VariantHolder errorMessageHolder = new VariantHolder();

          try {
            if (!SysPersonnelHelper.get(ds.getBigDecimal("UNIT_ID"),
                value.toString(), "EM", true, PackFrame.this,
                pckrRecordSetHolder, errorMessageHolder)) {
              throw new Exception((String) errorMessageHolder.value);
            } else {
              pckrRecord = ((RecordSet) pckrRecordSetHolder.value).getRecord(0);
              value.setString(pckrRecord.getField("PRSNL_NUM").getString());
            }
          } catch (Exception e) {
            throw new DataAwareException(1004, e
                .getMessage(), column, locNumField);
          }
        }

        ds.setBigDecimal("PCKR_ID", pckrRecord.getField("PRSNL_ID").getNumber());
        ds.setString("PCKR_NAME", pckrRecord.getField("FULL_NAME").getString());
        pckrRecord = null;
      }
    }
  }

  private class MasterDataSetPckrNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      // The dialog lists personnel of type "EM" for the owner unit from the consumer environment.
      // The chosen record is kept in pckrRecord for the following validate.
      RecordSet resultRecordSet = SysOwnerPersonnelSelectDialog.select(
          PackFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
          "EM", null, false, true);

      if (resultRecordSet != null) {
        pckrRecord = resultRecordSet.getRecord(0);
      } else {
        return null;
      }

      /* set return record's value as return variant */
      Variant v = new Variant(Variant.STRING);

      v.setString(pckrRecord.getField("PRSNL_NUM").getString());

      return v;
    }
  }

  private class MasterDataSetWarehNumColumnChangeListener extends
      ColumnChangeAdapter {
    public void validate(DataSet ds, Column column, Variant value)
        throws Exception {
      // An empty number becomes an assigned null and clears WAREH_ID and WAREH_NAME. LOC_ADOPTED
      // and the location fields keep their values.
      if (value.getString().length() == 0) {
        value.setNull(Variant.ASSIGNED_NULL);
        ds.setAssignedNull("WAREH_ID");
        ds.setAssignedNull("WAREH_NAME");
      } else {
        VariantHolder warehRecordSetHolder = new VariantHolder();

        warehRecordSetHolder.value = new TransientRecordSet();

        VariantHolder errorMessageHolder = new VariantHolder();

        // The unit of type "WH" is looked up only when no record is cached or the cached UNIT_NUM
        // differs. warehRecord is never reset here, so re-entering the same number reuses it.
        if ((warehRecord == null)
            || !warehRecord.getField("UNIT_NUM").getString().equals(
                value.getString())) {
          try {
            if (!SysUnitHelper.get(ds.getBigDecimal("UNIT_ID"), value
                .toString(), "WH", true, PackFrame.this,
                warehRecordSetHolder, errorMessageHolder)) {
              throw new Exception((String) errorMessageHolder.value);
            } else {
              warehRecord = ((RecordSet) warehRecordSetHolder.value).getRecord(0);
              value.setString(warehRecord.getField("UNIT_NUM").getString());
            }
          } catch (Exception e) {
            throw new DataAwareException(1004, e
                .getMessage(), column, warehNumField);
          }
        }

        // The warehouse details are fetched by UNIT_ID into the same holder. A warehouse whose
        // AST_ADOPTED is not true is rejected with a formatted message on the warehouse field.
        Warehouse wrhProxy = new RMIProxy(Consumer.getDefaultConsumer()
            .getSession()).newStub(Warehouse.class);
        RecordSet wrhRecordSet;

        try {
          if (!wrhProxy.get(warehRecord.getField("UNIT_ID").getNumber(),
              warehRecordSetHolder, errorMessageHolder)) {
            throw new Exception((String) errorMessageHolder.value);
          } else {
            wrhRecordSet = (RecordSet) warehRecordSetHolder.value;

            if (!BoolStr.getBoolean(wrhRecordSet.getRecord(0).getField("AST_ADOPTED").getString())) {
              MessageFormat mf = new MessageFormat(DataModel.getDefault().getSentence(
                  "MSG_OBJECT_MUST_ENABLE_ATTRIBUTE"));

              throw new Exception(mf.format(new Object[] {
                  DataModel.getDefault().getCaption("WAREH"),
                  value.getString(),
                  DataModel.getDefault().getCaption("WAREH.AST_ADOPTED") }));
            }
          }
        } catch (Exception e) {
          throw new DataAwareException(1004, e
              .getMessage(), column, warehNumField);
        }

        ds.setBigDecimal("WAREH_ID", warehRecord.getField("UNIT_ID")
            .getNumber());
        ds.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME")
            .getString());

        String locAdopted;

        // LOC_ADOPTED is copied so that showStatus and beforeSave follow this warehouse's setting.
        locAdopted = wrhRecordSet.getRecord(0).getField("LOC_ADOPTED")
            .getString();
        ds.setString("LOC_ADOPTED", locAdopted);

        /* adjust following fields by location adopted attribute */
        boolean adopted = BoolStr.getBoolean(locAdopted);
        BigDecimal locId = null;

        // PCK_LOC_ID is read before the record set is cleared and reused below.
        if (!wrhRecordSet.getRecord(0).getField("PCK_LOC_ID").isNull()) {
          locId = wrhRecordSet.getRecord(0).getField("PCK_LOC_ID")
              .getNumber();
        }

        // There are three cases. If the warehouse uses locations and has a packing location, that
        // location is filled in. If it uses locations but has none, the location is blanked for
        // the user to choose (validateMaster then requires it). If it does not use locations,
        // LOC_NUM and LOC_NAME are cleared.
        if (adopted) {
          if (locId != null) {
            ds.setBigDecimal("LOC_ID", locId);

            /* get location number from database */
            Location locProxy = new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(Location.class);

            // The warehouse record set is emptied and reused as the result holder for the location
            // lookup by WAREH_ID and LOC_ID.
            wrhRecordSet.clear();
            warehRecordSetHolder.value = wrhRecordSet;

            try {
              if (!locProxy.get(ds.getBigDecimal("WAREH_ID"),
                  locId, warehRecordSetHolder,
                  errorMessageHolder)) {
                throw new Exception((String) errorMessageHolder.value);
              } else {
                locRecord = ((RecordSet) warehRecordSetHolder.value).getRecord(0);
              }
            } catch (Exception e) {
              throw new DataAwareException(1004, e
                  .getMessage(), column, locNumField);
            }

            // Setting LOC_NUM fires the location listener. Because locRecord already holds the
            // matching record, that listener copies LOC_ID and LOC_NAME without another server
            // call.
            ds.setString("LOC_NUM", locRecord.getField("LOC_NUM").getString());
          } else {
            ds.setAssignedNull("LOC_ID");
            ds.setAssignedNull("LOC_NUM");
            ds.setAssignedNull("LOC_NAME");
          }
        } else {
          ds.setAssignedNull("LOC_NUM");
          ds.setAssignedNull("LOC_NAME");
        }

        // Cleared again here, because the branches that skip the location lookup must not leave an
        // older record behind.
        locRecord = null;
        showStatus();
      }
    }
  }

  private class MasterDataSetWarehNumColumnCustomEditListener implements
      ColumnCustomEditListener {
    public Variant customEdit(DataSet ds, Column column) {
      // The dialog lists units of type "WH" for the owner unit. The chosen record is kept in
      // warehRecord, so the following validate skips the unit lookup but still fetches warehouse
      // details.
      RecordSet resultRecordSet = SysOwnerUnitSelectDialog.select(
          PackFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
          "WH", null, false, true);

      if (resultRecordSet != null) {
        warehRecord = resultRecordSet.getRecord(0);
      } else {
        return null;
      }

      /* set return record's value as return variant */
      Variant v = new Variant(Variant.STRING);

      v.setString(warehRecord.getField("UNIT_NUM").getString());
      showStatus();

      return v;
    }
  }

  private class PackAction extends javax.swing.AbstractAction {
    PackAction() {
      super(DataModel.getDefault().getCaption("BXI_PACK"), null);

      if (!java.beans.Beans.isDesignTime()) {
        this
            .putValue(
                javax.swing.Action.SMALL_ICON,
                new ImageIcon(
                    this
                        .getClass()
                        .getClassLoader()
                        .getResource(
                            "com/jalratro/workbench/resources/buttons/run.png")));
      }

      this.putValue(javax.swing.Action.SHORT_DESCRIPTION, DataModel
          .getDefault().getCaption("BXI_PACK"));
    }

    /**
     * @param e ActionEvent
     */
    public void actionPerformed(java.awt.event.ActionEvent e) {
      // The worker runs on the background thread: beforeSave builds the master and detail rows,
      // and the master, detail and pivot deltas are sent as one note. A false return from add
      // raises the server's message, so the corrector runs.
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          PackingNote note = new RMIProxy(Consumer
              .getDefaultConsumer().getSession()).newStub(PackingNote.class);
          VariantHolder errorMessage = new VariantHolder();
          DeltaRecordSet[] deltas = {
              new DeltaRecordSet(), new DeltaRecordSet(), new DeltaRecordSet(),
            };

          beforeSave();

          // The delta order (master, detail, box items) is the order add receives them in.
          DataSetHelper.saveToDeltaRecordSet(masterDataSet,
              deltas[0],
              false, false);

          DataSetHelper.saveToDeltaRecordSet(detailDataSet, deltas[1], false,
              false);

          DataSetHelper.saveToDeltaRecordSet(bxiTdDataSet, deltas[2], false,
              false);

          VariantHolder vhStub = new VariantHolder();
          VariantHolder vhTime = new VariantHolder();

          if (!note.add(
              null,
              deltas,
              vhTime,
              vhStub,
              errorMessage)) {
            throw new Exception((String) errorMessage.value);
          }
          
          return vhTime.value;
        }
      });
      // On success, each dataset's pending status is reset as resolved, its resolution is ended
      // and its changes are merged. A confirmation is shown, and clear then empties the window for
      // the next note.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // The handlers are detached first so that the next run, or the open-time load, installs
          // its own.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          masterDataSet.resetPendingStatus(true);
          ProviderHelp.endResolution(masterDataSet);
          masterDataSet.mergeChanges(false);
          detailDataSet.resetPendingStatus(true);
          ProviderHelp.endResolution(detailDataSet);
          detailDataSet.mergeChanges(false);
          bxiDataSet.resetPendingStatus(true);
          ProviderHelp.endResolution(bxiDataSet);
          bxiDataSet.mergeChanges(false);

          JOptionPane.showMessageDialog(PackFrame.this, DataModel.getDefault()
              .getSentence("MSG_DONE"), PackFrame.this.getTitle(),
              JOptionPane.INFORMATION_MESSAGE);
          clear();
          showStatus();
        }
      });

      // On failure, the pending changes are kept (reset false) so the user can retry. The master
      // and detail rows made by beforeSave are discarded, so beforeSave builds them again.
      class FailureCorrector implements WireWorker.Corrector {
        public void correct(Throwable throwable) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          // Pending status is reset as unresolved, which keeps the entered lines for another try.
          masterDataSet.resetPendingStatus(false);
          ProviderHelp.endResolution(masterDataSet);
          detailDataSet.resetPendingStatus(false);
          ProviderHelp.endResolution(detailDataSet);
          bxiTdDataSet.resetPendingStatus(false);
          ProviderHelp.endResolution(bxiDataSet);
          discardSaveRows();
          showStatus();
        }
      }

      wireWorker.setCorrector(new FailureCorrector());

      class FailureResumer implements WireWorker.Resumer {
        /**
         * Resets the same state as the corrector but calls no endResolution. It also discards the
         * rows that beforeSave built.
         */
        public void resume() {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          masterDataSet.resetPendingStatus(false);
          detailDataSet.resetPendingStatus(false);
          bxiDataSet.resetPendingStatus(false);
          discardSaveRows();
          showStatus();
        }
      }

      wireWorker.setResumer(new FailureResumer());
      // Pack starts in the background. The hook, corrector or resumer then runs when it finishes.
      wireWorker.start();
    }
  }

  private class ThisInternalFrameListener extends
      javax.swing.event.InternalFrameAdapter {
    public void internalFrameOpened(InternalFrameEvent event) {
      // Later openings skip the load, because datasets, pick lists and privileges are already in
      // place.
      if (!firstOpen) {
        return;
      }

      // Attaches the worker to the frame with its title and the bottom panel. The toolbar and main
      // panel are the components passed for the duration of a run.
      wireWorker.attachDesktop(PackFrame.this.getTitle(),
          3, bottomPanel,
          new Component[] { mainToolBar, mainPanel, });
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // prepareData runs before checkPrivileges, and both run off the UI thread. An exception
          // in either goes to the corrector.
          Object o = prepareData();

          checkPrivileges();

          return o;
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);

          // A missing privilege fires event 25550, but the frame is still marked as opened and
          // prepared.
          if (!hasPrivilege) {
            PackFrame.this.fireInternalFrameEvent(25550);
          }

          firstOpen = false;
          prepared(result);
          showStatus();
        }
      });
      // Both a failed and an aborted load fire the same event 25550 as a missing privilege.
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable exception) {
          PackFrame.this.fireInternalFrameEvent(25550);
        }
      });
      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          PackFrame.this.fireInternalFrameEvent(25550);
        }
      });
      wireWorker.start();
    }

    public void internalFrameClosing(InternalFrameEvent event) {
      // An enabled pack action means unsaved lines. Every answer except Cancel, or closing the
      // dialog, closes without saving.
      if (packAction.isEnabled()) {
        int opt = JOptionPane.showConfirmDialog(PackFrame.this,
            DataModel.getDefault().getSentence(
                "MSG_EXIT_WITHOUT_SAVING_PROMPT"),
            PackFrame.this.getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE);

        if (opt == JOptionPane.NO_OPTION) {
          PackFrame.this.dispose();
        } else if (opt == JOptionPane.CANCEL_OPTION || opt == JOptionPane.CLOSED_OPTION) {
          return;
        } else { // default
          PackFrame.this.dispose();
        }
      } else {
        // With no unsaved lines, any running background job is interrupted before the frame is
        // disposed.
        wireWorker.interrupt();
        PackFrame.this.dispose();
      }
    }

    public void internalFrameClosed(InternalFrameEvent event) {
      // A toolbar dragged out into its own window is disposed through that window. Otherwise the
      // floating window would stay after the frame closes.
      for (JToolBar toolBar : new JToolBar[] { mainToolBar, detailToolBar }) {
        Container c = toolBar.getTopLevelAncestor();

        if (c instanceof Window) {
          ((Window) c).dispose();
        }
      }
    }
  }
}
