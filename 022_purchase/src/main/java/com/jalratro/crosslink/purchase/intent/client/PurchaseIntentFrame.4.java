package com.jalratro.crosslink.purchase.intent.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.table.TableColumn;

public class PurchaseIntentFrame extends MasterDetailFrame {
  private JdbTable auxTable;

  private JPanel bxiPanel;

  private JdbDatePicker reqdDatePicker;

  private JdbTextField tfrNumField;

  private JLabel tfrNumCaption;

  private JdbComboBox bxiEnabledCombo;

  private JdbComboBox reqdCtrlComboBox;

  private JdbButton venderNumFindButton;

  private JdbTextField venderNumField;

  private JLabel cancelCaption;

  private JLabel suspendCaption;

  private JMenuItem menuItem;

  private ProductInputPanel productInputPanel;

  private ProductBxiInputPanel productBxiInputPanel;

  private JdbComboBox puiTypeCombo;

  private JPanel basicInfoPanel;

  private JdbTextField rcvWarehField;

  private JLabel rcvWarehNumCaption;

  private JdbButton delivWarehButton;

  private JdbTextField delivWarehNumField;

  private JLabel delivWarehLabel;

  private StorageDataSet puiTypeDataSet;

  private TdDataSet detailTableDataSet;

  private TdDataSet bxiDataSet;

  private JPanel ordTypePanel;

  private JdbComboBox ordTypeCombo;

  private JdbButton pendingNumButton;

  private JdbTextField pendingNumField;

  private ConditionTree conditionTree = new ConditionTree();

  private boolean ordTypeRequired = false;

  /**
   * The removed REQD_DATE columns and their old indexes are kept here; -1 means none has been
   * removed yet.
   */
  private TableColumn detailReqdDateColumn = null;

  private int detailReqdDateColumnIndex = -1;

  private TableColumn auxReqdDateColumn = null;

  private int auxReqdDateColumnIndex = -1;

  private PuiTypeControl puiTypeControl = new PuiTypeControl();

  private Record currentProductRecord = null;

  private String bxiSelectFilter = null;

  private HashMap<String, Object> bxiSelectParams = null;

  private boolean endPsiEnabled = false;

  /**
   * Saved and restored around the line deletion in confirmClearDetail.
   */
  private boolean validationSuppressed = false;

  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private CheckAction checkAction = new CheckAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private AbolishAction abolishAction = new AbolishAction();

  private TurnToSalesAction turnToSalesAction = new TurnToSalesAction();

  private JdbTextField tranUnitNumField;

  @Override
  protected void showRowStatus() {
    // The product lookup bound is rebuilt on every call, so a cleared PROD_CAT_ID also clears the
    // category filter in both input panels.
    conditionTree.setRoot(new ConditionJointNode("AND"));
    String cond = masterDataSet.getString("PROD_CAT_ID");
    if (cond.length() != 0) {
      ConditionLeafNode node = new ConditionLeafNode("PROD_CAT_ID", 22, "LL");

      node.setString(cond);

      conditionTree.addChildLast(conditionTree.getRoot(), node);
    }

    productInputPanel.setBound(conditionTree);
    productBxiInputPanel.setBound(conditionTree);
    puiTypeControl.load(masterDataSet.getString("PUI_TYPE"),
            puiTypeDataSet);
    delivWarehLabel
            .setForeground(puiTypeControl.delivWarehReqd ? SystemColor.activeCaption
                    : null);
    rcvWarehNumCaption
            .setForeground(puiTypeControl.rcvWarehReqd ? SystemColor.activeCaption
                    : null);
    tfrNumCaption.setForeground(puiTypeControl.tfReqd ? SystemColor.activeCaption
            : null);
    // The pending number can be edited only when the purchase-intent type does not fix a product
    // category.
    pendingNumField.setEditable(masterDataSet.isEnableUpdate()
            && (puiTypeControl.prodCatId == null || puiTypeControl.prodCatId
                    .length() <= 0));
    pendingNumButton.setEnabled(masterDataSet.isEnableUpdate()
            && (puiTypeControl.prodCatId == null || puiTypeControl.prodCatId
                    .length() <= 0));
    bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate()
            && puiTypeControl.bxiEnabledAlt);
    boolean visible = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // Leave the BXI tab before disabling it, so the selected tab is never a disabled one.
    if (!visible && (detailPane.getSelectedComponent() == bxiPanel)) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), visible);
    reqdCtrlComboBox.setEnabled(masterDataSet.isEnableUpdate()
            && puiTypeControl.rqdCtrlAlt);
    reqdDatePicker.setEnabled((masterDataSet.getString("RQD_CTRL"))
            .equals("SG"));
    // The per-row required-date column is shown only when RQD_CTRL is PD; SG uses the single date
    // on the master, which is why the master date picker is enabled only for SG.
    if (!(masterDataSet.getString("RQD_CTRL")).equals("PD")) {
      // Only the first REQD_DATE column found is taken out, and its object and position are kept
      // so the PD branch can put it back where it was.
      for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
        TableColumn col = detailTable.getColumnModel().getColumn(i);
        if (col.getIdentifier().equals("REQD_DATE")) {
          detailReqdDateColumn = col;
          detailReqdDateColumnIndex = i;
          detailTable.getColumnModel().removeColumn(col);
          break;
        }
      }
      for (int i = auxTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
        TableColumn col = auxTable.getColumnModel().getColumn(i);
        if (col.getIdentifier().equals("REQD_DATE")) {
          auxReqdDateColumn = col;
          auxReqdDateColumnIndex = i;
          auxTable.getColumnModel().removeColumn(col);
          break;
        }
      }
    }
    else {
      // A null saved column means it was never removed, so there is nothing to restore.
      if (detailReqdDateColumn != null) {
        boolean hidden = true;
        for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
          TableColumn col = detailTable.getColumnModel().getColumn(i);
          if (col.getIdentifier().equals("REQD_DATE")) {
            hidden = false;
            break;
          }
        }
        // Re-adds the column only if it is not already present, so repeated calls with RQD_CTRL at
        // PD never add it twice.
        if (hidden) {
          detailTable.getColumnModel().addColumn(detailReqdDateColumn);
          // Moves the appended column back to its old position only while that index still exists;
          // if columns were removed since, it stays last.
          if (detailReqdDateColumnIndex < detailTable.getColumnModel()
                  .getColumnCount()) {
            detailTable.getColumnModel().moveColumn(
                    detailTable.getColumnModel().getColumnCount() - 1,
                    detailReqdDateColumnIndex);
          }
        }
      }
      if (auxReqdDateColumn != null) {
        boolean hidden = true;
        for (int i = auxTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
          TableColumn col = auxTable.getColumnModel().getColumn(i);
          if (col.getIdentifier().equals("REQD_DATE")) {
            hidden = false;
            break;
          }
        }
        if (hidden) {
          auxTable.getColumnModel().addColumn(auxReqdDateColumn);
          if (auxReqdDateColumnIndex < auxTable.getColumnModel()
                  .getColumnCount()) {
            auxTable.getColumnModel().moveColumn(
                    auxTable.getColumnModel().getColumnCount() - 1,
                    auxReqdDateColumnIndex);
          }
        }
      }
    }

    // Once SLI_GEN is set, the vendor and delivery warehouse are locked; nothing here unlocks them
    // again, so other code must reset them for other rows.
    if (BoolStr.getBoolean(masterDataSet.getString("SLI_GEN"))) {
      venderNumField.setEditable(false);
      venderNumFindButton.setEnabled(false);
      delivWarehNumField.setEditable(false);
      delivWarehButton.setEnabled(false);
    }

    String sts = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    suspendCaption.setVisible(suspended);
    cancelCaption.setVisible(cancelled);

    boolean confirm = false;
    boolean redo = false;
    boolean check = false;
    boolean uncheck = false;
    boolean suspend = false;
    boolean resume = false;
    boolean abolish = false;
    boolean undoEndPsi = false;
    VariantHolder allowed = new VariantHolder();
    // With unsaved edits every workflow action stays disabled, because all flags keep their false
    // defaults.
    if (!isModified()) {
      if (listTable.getSelectedRowCount() > 1) {
        // Walking the selected rows moves the master cursor, so loading mode and dataset events
        // are switched off to keep the per-row moves from acting as user navigation; the finally
        // block restores the row, events and the previous loading flag even if an authority check
        // throws.
        boolean loadingSaved = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        int savedRow = masterDataSet.getRow();
        try {
          int[] rows = listTable.getSelectedRows();
          confirm = true;
          redo = true;
          check = true;
          uncheck = true;
          suspend = true;
          resume = true;
          abolish = true;
          for (int row : rows) {
            masterDataSet.goToRow(row);
            String progress = masterDataSet.getString("PROGRESS");
            boolean sus = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            boolean can = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

            // Each flag starts true and is ANDed over every selected row, so a batch action is
            // enabled only when all selected rows allow it; one row that does not allow it
            // disables it for the whole selection.
            confirm = confirm
                    && progress.equals("PG")
                    && !sus
                    && !can
                    && checkAuthority("PURCHASE_INTENT_CONFIRM", allowed);

            redo = redo
                    && progress.equals("CN")
                    && !sus
                    && !can
                    && checkAuthority("PURCHASE_INTENT_REDO", allowed);

            check = check
                    && (progress.equals("CN") || progress.equals("RK"))
                    && !sus
                    && !can
                    && checkAuthority("PURCHASE_INTENT_CHECK", allowed);

            uncheck = uncheck
                    && (progress.equals("CK") || progress.equals("EK"))
                    && !sus
                    && !can
                    && checkAuthority("PURCHASE_INTENT_UNCHECK", allowed);

            suspend = suspend
                    && !sus
                    && !can
                    && !progress.equals("CL")
                    && checkAuthority("PURCHASE_INTENT_SUSPEND", allowed);

            resume = resume && sus && !can
                    && checkAuthority("PURCHASE_INTENT_RESUME", allowed);

            abolish = abolish
                    && !sus
                    && !can
                    && (progress.equals("PG") || progress.equals("CN")
                            || progress.equals("CK") || progress.equals("RK") || progress
                            .equals("EK"))
                    && checkAuthority("PURCHASE_INTENT_ABOLISH", allowed);
          }
          // Undoing end-PSI is never offered for a multi-row selection; it is decided only for a
          // single row below.
          undoEndPsi = false;
        }
        finally {
          masterDataSet.goToRow(savedRow);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = loadingSaved;
        }
      }
      else {
        confirm = sts.equals("PG") && !suspended && !cancelled
                && checkAuthority("PURCHASE_INTENT_CONFIRM", allowed);

        redo = sts.equals("CN") && !suspended && !cancelled
                && checkAuthority("PURCHASE_INTENT_REDO", allowed);

        check = (sts.equals("CN") || sts.equals("RK")) && !suspended
                && !cancelled
                && checkAuthority("PURCHASE_INTENT_CHECK", allowed);

        uncheck = (sts.equals("CK") || sts.equals("EK")) && !suspended
                && !cancelled
                && checkAuthority("PURCHASE_INTENT_UNCHECK", allowed);

        suspend = !suspended
                && !cancelled
                && !sts.equals("CL")
                && checkAuthority("PURCHASE_INTENT_SUSPEND", allowed);

        resume = suspended && !cancelled
                && checkAuthority("PURCHASE_INTENT_RESUME", allowed);

        abolish = !suspended
                && !cancelled
                && (sts.equals("PG") || sts.equals("CN")
                        || sts.equals("CK") || sts.equals("RK") || sts
                        .equals("EK"))
                && checkAuthority("PURCHASE_INTENT_ABOLISH", allowed);

        // Undoing end-PSI needs the feature switched on, a checked (CK) row and no END_PSI_NUM
        // yet.
        undoEndPsi = endPsiEnabled && sts.equals("CK")
                && (masterDataSet.getString("END_PSI_NUM")).length() <= 0;
      }
    }
    // Each action is set to the opposite state first, then to the wanted one
    confirmAction.setEnabled(!confirm);
    confirmAction.setEnabled(confirm);
    redoAction.setEnabled(!redo);
    redoAction.setEnabled(redo);
    checkAction.setEnabled(!check);
    checkAction.setEnabled(check);
    uncheckAction.setEnabled(!uncheck);
    uncheckAction.setEnabled(uncheck);
    suspendAction.setEnabled(!suspend);
    suspendAction.setEnabled(suspend);
    resumeAction.setEnabled(!resume);
    resumeAction.setEnabled(resume);
    abolishAction.setEnabled(!abolish);
    abolishAction.setEnabled(abolish);
    turnToSalesAction.setEnabled(!undoEndPsi);
    turnToSalesAction.setEnabled(undoEndPsi);
  }

  private boolean confirmClearDetail(String propName) {
    boolean result = false;
    // Nothing to clear when both the detail and the BXI lines are empty, so no prompt is shown and
    // the change goes ahead.
    if (detailDataSet.getRowCount() <= 0
            && this.bxiDataSet.getRowCount() <= 0) {
      result = true;
    }
    else {
      // Option type 0 gives yes/no buttons and 0 is the yes answer; any other answer leaves the
      // lines alone and returns false.
      if (JOptionPane.showConfirmDialog(this, MessageFormat.format(DataModel
              .getDefault().getSentence(
                      "MSG_CLEAR_DETAIL_IF_PROPERTY_CHANGED_PROMPT"), propName),
              getTitle(), 0, 3) == 0) {
        // The flag is restored in finally so a failed delete cannot leave validation in a changed
        // state.
        boolean savedValidationSuppressed = this.validationSuppressed;
        this.validationSuppressed = false;
        try {
          detailDataSet.deleteAllRows();
          this.bxiDataSet.deleteAllRows();
        }
        finally {
          this.validationSuppressed = savedValidationSuppressed;
        }
        result = true;
      }
    }
    return result;
  }

  protected void detailBatch() {
    RecordSet productRs;
    if ((productRs = ProductSelectDialog.selectEr(this, bxiSelectFilter,
            bxiSelectParams, conditionTree, true, false)) != null) {
      // An empty new row with no product is dropped instead of posted, so it does not fail
      // required-column checks before the batch lines are added.
      if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
        detailDataSet.cancel();
      }
      else {
        detailDataSet.post();
      }

      for (int i = 0; i < productRs.recordCount(); i++) {
        // Kept in a field so code that reacts to the inserted row can read the chosen product.
        currentProductRecord = productRs.getRecord(i);
        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE", currentProductRecord.getField(
                "PROD_CODE").getString());
        // Prices are filled only while the table shows the plain detail dataset; other views get
        // lines without prices.
        if (detailTable.getDataSet() == detailTableDataSet) {
          try {
            fillPrices(detailDataSet);
          }
          catch (Exception e) {
            // Any pricing failure is rethrown as a DataSetException with the same message, so the
            // dataset layer reports it.
            throw new DataSetException(e.getMessage());
          }
        }
        // Each chosen product is added with a quantity of one.
        detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
        detailDataSet.post();
      }
    }
  }

  protected void prepareReport() {
    VariantHolder variant = new VariantHolder();
    if (!DocPrintHelper.register("PUI", masterDataSet.getBigDecimal("UNIT_ID"),
            masterDataSet.getString("PUI_NUM"), variant)) {
      // Registration failure stops printing, and the message put in the holder becomes the
      // exception text.
      throw new RuntimeException((String) variant.value);
    }
  }

  protected Object buildReportDataSource(String reportName) {
    // The report's detailIndex property counts from 1, so a value of 1 picks the first detail
    // dataset; a missing or non-numeric value fails to parse.
    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
            "PUI", reportName, "detailIndex")) - 1);
  }

  /**
   * Checks run in a fixed order and stop at the first empty required column, after switching to
   * the tab that holds its editor so the user sees it.
   */
  protected void validateMaster(ReadWriteRow changingDataSet,
          ReadRow changingDataSetBase) throws Exception {
    // While suppressed, no master check runs at all.
    if (validationSuppressed) {
      return;
    }

    if (changingDataSet.getString("PUI_TYPE").length() == 0) {
      throw new ColumnRequiredException(changingDataSet.getColumn("PUI_TYPE"),
              puiTypeCombo);
    }

    if (changingDataSet.getString("BXI_ENABLED").length() == 0) {
      throw new ColumnRequiredException(changingDataSet
              .getColumn("BXI_ENABLED"), bxiEnabledCombo);
    }

    if (changingDataSet.getString("RQD_CTRL").length() == 0) {
      throw new ColumnRequiredException(changingDataSet.getColumn("RQD_CTRL"),
              reqdCtrlComboBox);
    }

    // These columns are required only when the current PUI type says so, as loaded from
    // puiTypeControl in showRowStatus.
    if (puiTypeControl.tfReqd
            && changingDataSet.getString("TFR_NUM").length() == 0) {
      if (detailPane.getSelectedComponent() != basicInfoPanel) {
        detailPane.setSelectedComponent(basicInfoPanel);
      }
      throw new ColumnRequiredException(changingDataSet.getColumn("TFR_NUM"),
              tfrNumField);
    }
    if (puiTypeControl.delivWarehReqd
            && changingDataSet.getString("DELIV_WAREH_NUM").length() == 0) {
      if (detailPane.getSelectedComponent() != basicInfoPanel) {
        detailPane.setSelectedComponent(basicInfoPanel);
      }
      throw new ColumnRequiredException(changingDataSet
              .getColumn("DELIV_WAREH_NUM"), delivWarehNumField);
    }
    if (changingDataSet.getString("VENDER_NUM").length() == 0) {
      throw new ColumnRequiredException(changingDataSet.getColumn("VENDER_NUM"),
              venderNumField);
    }
    if (puiTypeControl.rcvWarehReqd
            && changingDataSet.getString("RCV_WAREH_NUM").length() == 0) {
      if (detailPane.getSelectedComponent() != basicInfoPanel) {
        detailPane.setSelectedComponent(basicInfoPanel);
      }
      throw new ColumnRequiredException(changingDataSet
              .getColumn("RCV_WAREH_NUM"), rcvWarehField);
    }

    // The order type is checked only when ordTypeRequired is set; it is shown on its own tab.
    if (ordTypeRequired
            && changingDataSet.getString("ORD_TYPE").length() == 0) {
      if (detailPane.getSelectedComponent() != ordTypePanel) {
        detailPane.setSelectedComponent(ordTypePanel);
      }
      throw new ColumnRequiredException(changingDataSet.getColumn("ORD_TYPE"),
              ordTypeCombo);
    }
    if (puiTypeControl.tranUnitReqd
            && changingDataSet.getString("TRAN_UNIT_NUM").length() == 0) {
      if (detailPane.getSelectedComponent() != basicInfoPanel) {
        detailPane.setSelectedComponent(basicInfoPanel);
      }
      throw new ColumnRequiredException(changingDataSet
              .getColumn("TRAN_UNIT_NUM"), tranUnitNumField);
    }
  }
}
