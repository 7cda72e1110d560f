package com.jalratro.crosslink.logistics.transfer.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TransferNoteFrame extends MasterDetailFrame {
  private JLabel fsclDateLabel;
  private JdbComboBox comboBox1;
  private JdbComboBox bxiEnabledCombo;
  private JdbComboBox comboBox4;
  private JCheckBox bxiCheck;
  private PssInfoPanel pssInfoPanel;
  private ProductInputPanel productInputPanel;
  private ProductBxiInputPanel productBxiInputPanel;
  private JPanel panel;
  private JPanel bxiPanel;
  private JLabel bulkSpecNameLabel;
  private JLabel bulkSpecLabel;
  private JCheckBox autoRefreshCheckBox;
  private JdbTable bxiTable;
  private JLabel statusLabel;
  private JPanel attrPanel;
  private PropertyListPanel propertyListPanel;
  private StorageDataSet productClassDataSet;
  private TdDataSet specDataSet;

  private TdDataSet batchDataSet;

  private StorageDataSet attrDataSet;

  private boolean flag1 = false;

  private String currentColumnName = null;
  private String stockCondition = "";
  private boolean bxiUnitBindingFixed = false;
  private boolean bxiUnitBindingVariable = false;
  private boolean flag8 = true;
  private String bxiSelectKey = null;
  private HashMap<String, Object> bxiSelectParams = null;

  private boolean flag11 = false;
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
      .getEnv("OWNER_ID");
  private BigDecimal bigDecimal1 = Global.UNKNOWN_ID;

  private BigDecimal bigDecimal2 = Global.UNKNOWN_ID;
  private String pssWarehouseScope = "";

  private RecordSet attrRecords = new RecordSet();

  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();
  private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();

  private TfnTypeControl tfnTypeControl = new TfnTypeControl();

  @Override
  protected boolean beforeSave() {
    try {
      if (propertyListPanel.isModified()) {
        attrRecords.clear();
        propertyListPanel.store(attrRecords);
        // Walk backwards because deleteRow shifts the rows after the cursor. A matched record is
        // removed from attrRecords, so the second loop sees only attribute types that have no
        // existing row.
        for (int i = attrDataSet.rowCount() - 1; i >= 0; --i) {
          attrDataSet.goToRow(i);
          int j;
          if ((j = attrRecords.locate(0, "ATTR_TYPE",
              attrDataSet.getString("ATTR_TYPE"), 0)) >= 0) {
            final String attrVal = attrRecords.getRecord(j).getField("ATTR_VAL")
                .getString();
            // A blank value counts as removal: the stored row is deleted instead of updated.
            if (attrVal.trim().length() > 0) {
              if (!attrDataSet.getString("ATTR_VAL").equals(attrVal)) {
                attrDataSet.setString("ATTR_VAL", attrVal);
              }
            }
            else {
              attrDataSet.deleteRow();
            }

            attrRecords.delete(j);
          }
          else {
            attrDataSet.deleteRow();
          }
        }
        // Whatever is left in attrRecords are new attribute types. Blank values are skipped so
        // empty attributes are never inserted.
        for (int i = 0; i < attrRecords.recordCount(); ++i) {
          final String attrVal = attrRecords.getRecord(i).getField("ATTR_VAL")
              .getString().trim();
          if (attrVal.length() > 0) {
            attrDataSet.insertRow(false);
            attrDataSet.setString("ATTR_TYPE", attrRecords.getRecord(i)
                .getField("ATTR_TYPE").getString());
            attrDataSet.setString("ATTR_VAL", attrVal);
            attrDataSet.post();
          }
        }
      }
      else {
        // Even with no edits, the panel contents are still verified before save.
        propertyListPanel.verify();
      }
    } catch (final Exception e) {
      // Any failure switches to the attribute tab and aborts the save. Only the message is kept in
      // the new unchecked exception.
      detailPane.setSelectedComponent(attrPanel);
      throw new RuntimeException(e.getMessage());
    }

    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
      boolean bxiEnabled = true;
      // When this status bit is set, the flag's value before the edit is read from the original
      // row. This tells a note that already used box entry apart from one switched on in this
      // edit.
      if ((masterDataSet.getStatus() & 2) != 0) {
        final DataRow row = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, row);
        bxiEnabled = BoolStr.getBoolean(row.getString("BXI_ENABLED"));
      }
      // If box entry was already on, pending detail edits are discarded. Otherwise every detail
      // row is dropped. In both cases the rows are then rebuilt from the spec/box delta.
      if (bxiEnabled) {
        detailDataSet.reset();
      }
      else {
        detailDataSet.deleteAllRows();
      }
      // LINE_NUM on the detail side is paired with ROW_NUM on the spec side for the merge.
      final HashMap<String, String> columnMap = new HashMap<String, String>();
      columnMap.put("LINE_NUM", "ROW_NUM");
      DataSetHelper.mergeTdDeltaToDataSet(specDataSet, new String[] { "QTY"},
          new String[] { "BOX"}, detailDataSet, new String[] {
              "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"},
          new String[] { "PROD_ID", "PROD_CODE"}, new String[] { "QTY"},
          columnMap);
    }

    return true;
  }

  private void sendProductEvent() {
    final HashMap<String, Object> parameters = new HashMap<String, Object>();
    // With auto refresh on, the event names the product class, colour and edition of the box row.
    // Otherwise it names the product of the current detail row.
    if (autoRefreshCheckBox.isSelected()) {
      parameters
          .put("PROD_CLS_ID", batchDataSet.getBigDecimal("PROD_CLS_ID"));
      parameters.put("COLOR_ID", batchDataSet.getBigDecimal("COLOR_ID"));
      parameters.put("EDITION", batchDataSet.getString("EDITION"));
    }
    else {
      parameters.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));
    }
    pssInfoPanel.sendEvent(parameters);
  }

  private void updateStockParams() {
    if (stockCondition.length() > 0
        && !masterDataSet.isNull("DELIV_WAREH_ID")) {
      // "ALL" in any case selects the extended stock query, which takes no STK_COND. An empty
      // condition or a missing delivery warehouse clears both key and parameters.
      bxiSelectKey = (stockCondition.equalsIgnoreCase("ALL") ? "STOCK_EX"
          : "STOCK");
      bxiSelectParams = new HashMap<String, Object>();
      bxiSelectParams.put("WAREH_ID", masterDataSet
          .getBigDecimal("DELIV_WAREH_ID"));
      if (bxiSelectKey.equals("STOCK")) {
        bxiSelectParams.put("STK_COND", stockCondition);
      }
    }
    else {
      bxiSelectKey = null;
      bxiSelectParams = null;
    }
  }

  private void syncWarehouseScope() {
    BigDecimal bigDecimal1 = Global.UNKNOWN_ID;
    if (!masterDataSet.isNull("DELIV_WAREH_ID")) {
      bigDecimal1 = masterDataSet.getBigDecimal("DELIV_WAREH_ID");
    }
    BigDecimal bigDecimal2 = Global.UNKNOWN_ID;
    if (!masterDataSet.isNull("RCV_WAREH_ID")) {
      bigDecimal2 = masterDataSet.getBigDecimal("RCV_WAREH_ID");
    }

    boolean flag = false;
    // An empty unit scope means first use, so the company is added and a full refresh is forced.
    if (pssInfoPanel.getUnitScope().recordCount() == 0) {
      pssInfoPanel.addCompany(ownerId);
      flag = true;
    }
    else if ((bigDecimal1.compareTo(this.bigDecimal1) != 0 || bigDecimal2
        .compareTo(this.bigDecimal2) != 0)
        && !pssWarehouseScope.equals("C")) {
      flag = true;
    }

    if (flag) {
      pssInfoPanel.removeWarehouses(ownerId);
      // && binds tighter than ||. Scope "W" always lists the individual warehouses, but "D" does
      // so only when both warehouses are set. Otherwise the owner's warehouses are added as a
      // whole.
      if (pssWarehouseScope.equals("W")
          || pssWarehouseScope.equals("D")
          && !masterDataSet.isNull("DELIV_WAREH_ID")
          && !masterDataSet.isNull("RCV_WAREH_ID")) {
        final ArrayList<BigDecimal> list = new ArrayList<BigDecimal>();
        if (!masterDataSet.isNull("DELIV_WAREH_ID")) {
          list.add(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
        }
        if (!masterDataSet.isNull("RCV_WAREH_ID")) {
          list.add(masterDataSet.getBigDecimal("RCV_WAREH_ID"));
        }
        pssInfoPanel.addWarehouses(list.toArray(new BigDecimal[0]));
      }
      else {
        pssInfoPanel.addWarehouses(ownerId);
      }
      pssInfoPanel.refreshUnitScope();
      productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productInputPanel.refreshUnitScope();
      productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
      productBxiInputPanel.refreshUnitScope();
      // The unit is pushed to the panels except when the master is empty and no new row is being
      // edited.
      if (!(masterDataSet.isEmpty() && !masterDataSet.isEditingNewRow())
          && !masterDataSet.isNull("DELIV_WAREH_ID")) {
        pssInfoPanel.setUnitId(masterDataSet
            .getBigDecimal("DELIV_WAREH_ID"));
        productInputPanel.setUnitId(masterDataSet
            .getBigDecimal("DELIV_WAREH_ID"));
        productBxiInputPanel.setUnitId(masterDataSet
            .getBigDecimal("DELIV_WAREH_ID"));
      }
    }
    this.bigDecimal1 = bigDecimal1;
    this.bigDecimal2 = bigDecimal2;
  }

  @Override
  protected void showRowStatus() {
    tfnTypeControl.load(masterDataSet.getString("TFN_TYPE"), productClassDataSet);
    comboBox4.setEnabled(masterDataSet.isEnableUpdate()
        && tfnTypeControl.drDiffJgdAlt);
    bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate()
        && tfnTypeControl.bxiEnabledAlt);
    comboBox1.setEnabled(masterDataSet.isEnableUpdate() && flag11);
    fsclDateLabel
        .setForeground(tfnTypeControl.fsclDateReqd ? SystemColor.activeCaption
            : null);

    final boolean bxiEnabled = BoolStr.getBoolean(masterDataSet
        .getString("BXI_ENABLED"));
    // When box entry is off, its tab is disabled. If that tab is showing, focus moves back to the
    // detail tab first.
    if (!bxiEnabled && detailPane.getSelectedComponent() == bxiPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel),
        bxiEnabled);

    final String progress = masterDataSet.getString("PROGRESS");
    final boolean suspended = BoolStr.getBoolean(masterDataSet
        .getString("SUSPENDED"));
    final boolean cancelled = BoolStr.getBoolean(masterDataSet
        .getString("CANCELLED"));
    bulkSpecLabel.setVisible(suspended);
    bulkSpecNameLabel.setVisible(cancelled);

    boolean b = false;
    boolean b1 = false;
    boolean b2 = false;
    boolean b3 = false;
    boolean b4 = false;
    boolean b5 = false;
    boolean b6 = false;
    boolean b7 = false;
    boolean b8 = false;
    final VariantHolder pinsMsg = new VariantHolder();
    // Unsaved changes leave every workflow action disabled.
    if (!isModified()) {
      if (listTable.getSelectedRowCount() > 1) {
        // Walking the selected rows must not trigger the master's load or change handling. Loading
        // mode and events are therefore suspended, and the finally block restores the row, the
        // events and the previous flag.
        final boolean flag7 = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);

        final int row = masterDataSet.getRow();
        try {
          // With several rows selected, an action is enabled only if it applies to every one of them
          b = true;
          b1 = true;
          b2 = true;
          b3 = true;
          b4 = true;
          b5 = true;
          b6 = true;
          b7 = flag1;
          b8 = flag1;
          for (final int closure : listTable.getSelectedRows()) {
            masterDataSet.goToRow(closure);
            final String progress1 = masterDataSet.getString("PROGRESS");
            final boolean suspended1 = BoolStr.getBoolean(masterDataSet
                .getString("SUSPENDED"));
            final boolean cancelled1 = BoolStr.getBoolean(masterDataSet
                .getString("CANCELLED"));
            b = b && progress1.equals("PG") && !suspended1 && !cancelled1
                && hasWarehouseAccess("TRANSFER_NOTE_CONFIRM", pinsMsg);
            b1 = b1 && progress1.equals("CN") && !suspended1 && !cancelled1
                && hasWarehouseAccess("TRANSFER_NOTE_REDO", pinsMsg);
            b2 = b2 && progress1.equals("CN") && !suspended1 && !cancelled1
                && hasWarehouseAccess("TRANSFER_NOTE_CHECK", pinsMsg);
            b3 = b3 && progress1.equals("CK") && !suspended1 && !cancelled1
                && hasWarehouseAccess("TRANSFER_NOTE_UNCHECK", pinsMsg);
            // Suspend is allowed in any state except "DD". Resume needs only a suspended, not
            // cancelled note.
            b4 = b4 && !suspended1 && !cancelled1 && !progress1.equals("DD")
                && hasWarehouseAccess("TRANSFER_NOTE_SUSPEND", pinsMsg);
            b5 = b5 && suspended1 && !cancelled1
                && hasWarehouseAccess("TRANSFER_NOTE_RESUME", pinsMsg);
            // Abolish ignores the suspended state and needs one of "PG", "CN" or "CK".
            b6 = b6
                && !cancelled1
                && (progress1.equals("PG") || progress1.equals("CN") || progress1
                    .equals("CK"))
                && hasWarehouseAccess("TRANSFER_NOTE_ABOLISH", pinsMsg);
            b7 = b7 && !suspended1 && !cancelled1
                && progress1.equals("DD");
            b8 = b8 && !suspended1 && !cancelled1
                && progress1.equals("RD");
          }
        } finally {
          masterDataSet.goToRow(row);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = flag7;
        }
      }
      else {
        b = progress.equals("PG") && !suspended && !cancelled
            && hasWarehouseAccess("TRANSFER_NOTE_CONFIRM", pinsMsg);
        b1 = progress.equals("CN") && !suspended && !cancelled
            && hasWarehouseAccess("TRANSFER_NOTE_REDO", pinsMsg);
        b2 = progress.equals("CN") && !suspended && !cancelled
            && hasWarehouseAccess("TRANSFER_NOTE_CHECK", pinsMsg);
        b3 = progress.equals("CK") && !suspended && !cancelled
            && hasWarehouseAccess("TRANSFER_NOTE_UNCHECK", pinsMsg);
        b4 = !suspended && !cancelled && !progress.equals("DD")
            && hasWarehouseAccess("TRANSFER_NOTE_SUSPEND", pinsMsg);
        b5 = suspended && !cancelled
            && hasWarehouseAccess("TRANSFER_NOTE_RESUME", pinsMsg);
        b6 = !cancelled
            && (progress.equals("PG") || progress.equals("CN") || progress
                .equals("CK"))
            && hasWarehouseAccess("TRANSFER_NOTE_ABOLISH", pinsMsg);
        b7 = flag1 && !suspended && !cancelled && progress.equals("DD");
        b8 = flag1 && !suspended && !cancelled && progress.equals("RD");
      }
    }

    confirmAction.setEnabled(!b);
    confirmAction.setEnabled(b);
    redoAction.setEnabled(!b1);
    redoAction.setEnabled(b1);
    checkAction.setEnabled(!b2);
    checkAction.setEnabled(b2);
    uncheckAction.setEnabled(!b3);
    uncheckAction.setEnabled(b3);
    suspendAction.setEnabled(!b4);
    suspendAction.setEnabled(b4);
    resumeAction.setEnabled(!b5);
    resumeAction.setEnabled(b5);
    abolishAction.setEnabled(!b6);
    abolishAction.setEnabled(b6);
    completeReceiveAction.setEnabled(!b7);
    completeReceiveAction.setEnabled(b7);
    restartReceiveAction.setEnabled(!b8);
    restartReceiveAction.setEnabled(b8);
  }

  /**
   * Re-entrancy guard. Each setBigDecimal below fires this handler again for VAL, MKV, TAX or
   * TAX_RATE. While currentColumnName is set, those nested calls return at once. The finally block
   * clears it, so a failed calculation cannot leave recalculation switched off. A null QTY clears
   * all three amounts whatever column changed.
   */
  private void recalcAmounts(final Column column) {
    if (currentColumnName != null) {
      return;
    }
    final DataSet dataSet = column.getDataSet();
    if (dataSet.isNull("QTY")) {
      dataSet.setAssignedNull("VAL");
      dataSet.setAssignedNull("TAX");
      dataSet.setAssignedNull("MKV");
      return;
    }
    try {
      currentColumnName = column.getColumnName();
      if (currentColumnName.equals("QTY")
          || currentColumnName.equals("FNL_PRICE")) {
        if (dataSet.isNull("FNL_PRICE")) {
          dataSet.setAssignedNull("VAL");
        }
        else {
          // The product is formed in double, not BigDecimal, so VAL can carry binary rounding
          // digits. Example: FNL_PRICE 12.5 and QTY 4 give VAL 50.
          dataSet.setBigDecimal("VAL", new BigDecimal(dataSet.getBigDecimal(
              "FNL_PRICE").doubleValue()
              * dataSet.getBigDecimal("QTY").doubleValue()));
        }
      }
      if (currentColumnName.equals("QTY")
          || currentColumnName.equals("MK_UNIT_PRICE")) {
        if (dataSet.isNull("MK_UNIT_PRICE")) {
          dataSet.setAssignedNull("MKV");
        }
        else {
          dataSet.setBigDecimal("MKV", new BigDecimal(dataSet.getBigDecimal(
              "MK_UNIT_PRICE").doubleValue()
              * dataSet.getBigDecimal("QTY").doubleValue()));
        }
      }
      if (currentColumnName.equals("QTY")
          || currentColumnName.equals("TAX_RATE")
          || currentColumnName.equals("FNL_PRICE")) {
        if (dataSet.isNull("TAX_RATE") || dataSet.isNull("FNL_PRICE")) {
          dataSet.setAssignedNull("TAX");
        }
        else {
          // TAX is taken out of the tax-inclusive VAL, which the first block has just recomputed
          // when QTY or FNL_PRICE changed. Example: VAL 113, TAX_RATE 0.13 gives 113 / 1.13 * 0.13
          // = 13.
          dataSet.setBigDecimal("TAX", new BigDecimal(dataSet.getBigDecimal(
              "VAL").doubleValue()
              / (1 + dataSet.getBigDecimal("TAX_RATE").doubleValue())
              * dataSet.getBigDecimal("TAX_RATE").doubleValue()));
        }
      }
      if (currentColumnName.equals("TAX")) {
        // This is the reverse of the tax formula, used when TAX is typed in. Example: TAX 13, VAL
        // 113 gives 13 / (113 - 13) = 0.13.
        dataSet.setBigDecimal("TAX_RATE", new BigDecimal(dataSet
            .getBigDecimal("TAX").doubleValue()
            / dataSet.getBigDecimal("VAL").subtract(dataSet.getBigDecimal("TAX"))
                .doubleValue()));
      }
    } finally {
      currentColumnName = null;
    }
  }

  @Override
  protected void validateDetail(final DataSet dataSet, final ReadWriteRow currentRow,
      final ReadRow clearedRow) throws Exception {
    if (dataSet == detailDataSet) {
      // Each failed check leaves the tab of the failing table selected, so the error can point at
      // the offending cell.
      if (detailPane.getSelectedComponent() != detailPanel) {
        detailPane.setSelectedComponent(detailPanel);
      }
      if (currentRow.getString("PROD_CODE").length() == 0) {
        throw new ColumnRequiredException(currentRow.getColumn("PROD_CODE"),
            detailTable);
      }
      if (currentRow.isNull("UNIT_PRICE")) {
        throw new ColumnRequiredException(currentRow.getColumn("UNIT_PRICE"),
            detailTable);
      }
      if (currentRow.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(currentRow.getColumn("DISC_RATE"),
            detailTable);
      }
      if (currentRow.isNull("FNL_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(currentRow.getColumn("FNL_PRICE"),
            detailTable);
      }
      if (currentRow.isNull("TAX_RATE")) {
        throw new ColumnRequiredException(currentRow.getColumn("TAX_RATE"),
            detailTable);
      }
      if (currentRow.isNull("QTY")) {
        throw new ColumnRequiredException(currentRow.getColumn("QTY"),
            detailTable);
      }
      if (currentRow.isNull("VAL")) {
        throw new ColumnRequiredException(currentRow.getColumn("VAL"),
            detailTable);
      }
      if (currentRow.isNull("TAX")) {
        throw new ColumnRequiredException(currentRow.getColumn("TAX"),
            detailTable);
      }
      // A new detail row is always renumbered to MAX_LINE_NUM + 1, even if LINE_NUM was already
      // filled. An existing row is numbered only when its LINE_NUM is null.
      if (currentRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        currentRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal(
            "MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      DocChecker.validatePrice(currentRow, null);
    }
    else if (dataSet == specDataSet) {
      if (currentRow.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(currentRow
            .getColumn("PROD_CLS_CODE"), bxiTable);
      }
      if (currentRow.isNull("COLOR_ID")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        // The check is on COLOR_ID, but the error points at the COLOR_CODE column shown in the
        // table.
        throw new ColumnRequiredException(currentRow.getColumn("COLOR_CODE"),
            bxiTable);
      }
      if (currentRow.isNull("BOX")) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(currentRow.getColumn("BOX"),
            bxiTable);
      }
      // SAT_ID is mandatory only while flag8 is false. The error points at the visible SAT_NUM
      // column.
      if (!flag8 && currentRow.isNull("SAT_ID")) {
        throw new ColumnRequiredException(currentRow.getColumn("SAT_NUM"),
            bxiTable);
      }
      String string;
      // Without SAT_ID the eigen string is computed from the per-spec QTY values. With SAT_ID the
      // stored string is reused with its owner part stripped. An empty result is reported as a
      // missing EGN_STR.
      if (currentRow.isNull("SAT_ID")) {
        string = SpecHelper.calculateEigenString(currentRow, "SPEC_GRP_ID",
            "QTY");
      }
      else {
        string = SpecHelper.stripEigenStringOwner(currentRow
            .getString("EGN_STR"));
      }
      if (string.length() == 0) {
        if (detailPane.getSelectedComponent() != bxiPanel) {
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(currentRow.getColumn("EGN_STR"),
            bxiTable);
      }
      // UNIT_QTY takes the row's summed quantity before the free-box check uses it.
      currentRow.setBigDecimal("UNIT_QTY", currentRow.getBigDecimal("QTY$SUM"));
      // EGN_STR is rewritten only for rows without BLK_SPEC_ID. Whether the owner is bound depends
      // on SAT_ID and on the matching binding flag.
      if (currentRow.isNull("BLK_SPEC_ID")) {
        if (currentRow.isNull("SAT_ID")) {
          SpecHelper
              .checkFreeBxi(currentRow.getBigDecimal("UNIT_QTY"));
          if (bxiUnitBindingVariable) {
            string = SpecHelper.bindEigenStringOwner(string,
                (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                    "OWNER_ID"));
          }

        }
        else if (bxiUnitBindingFixed) {
          string = SpecHelper.bindEigenStringOwner(string,
              (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
        }

        currentRow.setString("EGN_STR", string);
      }
      // Box rows keep an existing LINE_NUM, unlike detail rows, which renumber every new row.
      if (currentRow.isNull("LINE_NUM")) {
        currentRow.setBigDecimal("LINE_NUM", dataSet
            .getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
      }
      DocChecker.validatePrice(currentRow, null);
    }
  }
}
