package com.jalratro.crosslink.retail.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.Component;
import java.awt.Container;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;

public class CustomerOrderFrame extends MasterDetailFrame {
  private AdjustAction adjustAction = new AdjustAction();
  private AdjustHistoryAction adjustHistoryAction = new AdjustHistoryAction();
  private MiscFeeButtonAction miscFeeAction = new MiscFeeButtonAction();
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private SubmitAction submitAction = new SubmitAction();
  private CloseAction closeAction = new CloseAction();
  private ReuseAction reuseAction = new ReuseAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private EnableAutoAdmAction enableAutoAdmAction = new EnableAutoAdmAction();
  private DisableAutoAdmAction disableAutoAdmAction = new DisableAutoAdmAction();
  private AbolishAction abolishAction = new AbolishAction();
  private boolean autoFilling = false;
  private JLabel accumulativeLabel;
  private JLabel suspendedLabel;
  private JLabel closedLabel;
  private JRadioButton listModeRadio;
  private JRadioButton alternateRadio;
  private JButton baseCuoButton;
  private JdbButton shopNumQueryButton;
  private JdbTextField shopNumField;
  private JdbComboBox deliveryComboBox;
  private JdbButton fchShopNumQueryButton;
  private JdbTextField fchShopNumField;
  private JLabel fchShopLabel;
  private JLabel feeLabel;
  private JLabel freightLabel;
  private JdbTextField freightField;
  private JLabel statusLabel;
  private JPanel freightPanel;
  private JLabel cardPasswordLabel;
  private JPasswordField cardPasswordField;
  private JdbComboBox rccIdComboBox;
  private JLabel countLabel;
  private JButton saveInletButton;
  private JButton cancelInletButton;
  private TableScrollPane inletScrollPane;
  private StorageDataSet inletDataSet;
  // Semicolon-separated names of master columns that must be filled in
  private String mandatoryFields;
  private boolean canAdjust = false;
  private boolean canViewAlias;
  private boolean autoAdm;
  private JButton removeInletButton;
  private JButton clearInletButton;

  /**
   * Syncs the delivery and freight widgets with the current master row. Every editable flag also
   * requires masterDataSet.isEnableUpdate(), so a read-only row keeps all of them locked whatever
   * DELIV_WAY or FREE_PSTG holds.
   */
  private void refreshDeliveryFields() {
    // DELIV_WAY "S" enables the pickup shop fields and disables the delivery combo. Any other
    // value, an empty one included, does the reverse.
    boolean isSelfDeliv = masterDataSet.getString("DELIV_WAY").equals("S");

    fchShopNumField.setEditable(masterDataSet.isEnableUpdate() && isSelfDeliv);
    fchShopNumQueryButton.setEnabled(masterDataSet.isEnableUpdate() && isSelfDeliv);
    fchShopLabel.setForeground(isSelfDeliv?SystemColor.activeCaption:null);
    deliveryComboBox.setEnabled(masterDataSet.isEnableUpdate() && !isSelfDeliv);

    // With FREE_PSTG true the freight amount stays read-only. validateMaster also clears FREIGHT
    // in that case, so an entered value would not survive saving.
    freightField.setEditable(masterDataSet.isEnableUpdate() &&
        !BoolStr.getBoolean(masterDataSet.getString("FREE_PSTG")));
    freightLabel.setForeground(
        BoolStr.getBoolean(masterDataSet.getString("FREE_PSTG"))?null:
        SystemColor.activeCaption);
  }

  /**
   * Recomputes which document actions are enabled for the list selection. The row widgets for shop
   * and RCC_ID are editable only while a new row is being entered, because they identify the
   * order.
   */
  protected void showRowStatus() {
    if (masterDataSet.isEditingNewRow()) {
      shopNumField.setEditable(true);
      shopNumQueryButton.setEnabled(true);
      rccIdComboBox.setEnabled(true);
    }
    else {
      shopNumField.setEditable(false);
      shopNumQueryButton.setEnabled(false);
      rccIdComboBox.setEnabled(false);
    }

    refreshDeliveryFields();

    String progress = masterDataSet.getString("PROGRESS");
    boolean isSuspended = BoolStr.getBoolean(
        masterDataSet.getString("SUSPENDED"));
    boolean isCancelled = BoolStr.getBoolean(
        masterDataSet.getString("CANCELLED"));
    boolean isClosed = BoolStr.getBoolean(masterDataSet.getString("CLOSED"));
    boolean isAutoAdm = BoolStr.getBoolean(masterDataSet.getString("AUTO_ADM"));
    boolean hasBase = !masterDataSet.isNull("BASE_CUO_NUM");
    boolean isEffective = BoolStr.getBoolean(
        masterDataSet.getString("EFFECTIVE"));

    suspendedLabel.setVisible(isSuspended); //SUSPENDED
    accumulativeLabel.setVisible(isCancelled); //CANCELLED
    closedLabel.setVisible(isClosed); //CLOSED

    boolean allowConfirmAll = false;
    boolean allowRedoAll = false;
    boolean allowSubmitAll = false;
    boolean allowSuspendAll = false;
    boolean allowResumeAll = false;
    boolean allowAbolishAll = false;
    boolean allowCloseAll = false;
    boolean allowReuseAll = false;
    boolean allowEnableAutoAdm = false;
    boolean allowDisableAutoAdm = false;
    boolean allowAdjust = false;
    boolean allowAdjustHistory = false;

    // Actions stay disabled when the list view is not active, nothing is selected, or there are
    // unsaved edits, since every flag below starts false.
    if (listModeRadio.isSelected() && listTable.getSelectedRowCount() > 0) {
      VariantHolder<String> reason = new VariantHolder<String>();

      if (!isModified()) {
        if (listTable.getSelectedRowCount() > 1) {
          // For a multi-row selection the dataset cursor visits each selected row. Events are
          // switched off and masterLoading is set so that these moves do not fire row-change
          // handling or recursive status refreshes.
          boolean loading = this.masterLoading;
          this.masterLoading = true;
          masterDataSet.enableDataSetEvents(false);

          // The current row is saved here and restored in the finally block, so the user's cursor
          // position survives even if a permission check throws.
          int row = masterDataSet.getRow();

          try {
            int rows[] = listTable.getSelectedRows();

            // Each flag starts true and is ANDed over every row, so an action is offered only when
            // it is allowed for all selected orders. For example, selecting one "PG" order and one
            // "CN" order disables both Confirm and Submit.
            allowConfirmAll = true;
            allowRedoAll = true;
            allowSubmitAll = true;
            allowCloseAll = true;
            allowReuseAll = true;
            allowSuspendAll = true;
            allowResumeAll = true;
            allowAbolishAll = true;
            allowEnableAutoAdm = true;
            allowDisableAutoAdm = true;

            // The rows[] indexes come from listTable and are used directly as dataset row numbers.
            // This assumes the table view and masterDataSet share the same ordering.
            for (int i = 0; i < rows.length; ++i) {
              masterDataSet.goToRow(rows[i]);

              String _progress = masterDataSet.getString("PROGRESS");
              boolean _isSuspended = BoolStr.getBoolean(
                  masterDataSet.getString("SUSPENDED"));
              boolean _isCancelled = BoolStr.getBoolean(
                  masterDataSet.getString("CANCELLED"));
              boolean _isClosed = BoolStr.getBoolean(
                  masterDataSet.getString("CLOSED"));
              boolean _isAutoAdm = BoolStr.getBoolean(
                  masterDataSet.getString("AUTO_ADM"));
              // A source document number that is null or blank means the order was entered by
              // hand. Only such orders can be confirmed here.
              boolean _isBlankSrc = masterDataSet.isNull("SRC_DOC_NUM") ||
                (masterDataSet.getString("SRC_DOC_NUM").trim().length() == 0);
              boolean _hasBase = !masterDataSet.isNull("BASE_CUO_NUM");

              // Permission is checked per row against that row's SHOP_ID. Because &&
              // short-circuits, once a flag turns false the remaining rows skip the permission
              // lookup.
              allowConfirmAll =
                  allowConfirmAll &&
                  _isBlankSrc &&
                  _progress.equals("PG") &&
                  !_isSuspended && !_isCancelled &&
                  validateUserPa("CUSTOMER_ORDER_CONFIRM",
                  masterDataSet.getBigDecimal("SHOP_ID"), reason);
              allowRedoAll = allowRedoAll &&
                  _progress.equals("CN") &&
                  !_isCancelled && !_isSuspended &&
                  validateUserPa("CUSTOMER_ORDER_REDO",
                  masterDataSet.getBigDecimal("SHOP_ID"), reason);
              allowSubmitAll =
                  allowSubmitAll &&
                  _progress.equals("CN") &&
                  !_isCancelled && !_isSuspended &&
                  validateUserPa("CUSTOMER_ORDER_SUBMIT",
                  masterDataSet.getBigDecimal("SHOP_ID"), reason);
              // Close and Reuse have no permission check of their own and depend only on document
              // state.
              allowCloseAll = allowCloseAll && !_hasBase &&
                  (_progress.equals("SB") || _progress.equals("AD")) &&
                  !_isCancelled && !_isSuspended && !_isClosed;
              allowReuseAll = allowReuseAll && _isClosed &&
                  !_isCancelled && !_isSuspended && !_hasBase;
              allowSuspendAll =
                  allowSuspendAll && !_isSuspended && !_isCancelled &&
                  !_isClosed && !_hasBase &&
                  validateUserPa("CUSTOMER_ORDER_SUSPEND",
                  masterDataSet.getBigDecimal("SHOP_ID"), reason);
              allowResumeAll =
                  allowResumeAll && _isSuspended && !_isCancelled &&
                  !_hasBase &&
                  validateUserPa("CUSTOMER_ORDER_RESUME",
                  masterDataSet.getBigDecimal("SHOP_ID"), reason);
              allowAbolishAll =
                  allowAbolishAll &&
                  !_hasBase &&
                  !_isSuspended && !_isCancelled &&
                  (_progress.equals("PG") || _progress.equals("CN") ||
                  _progress.equals("SB")) &&
                  validateUserPa("CUSTOMER_ORDER_ABOLISH",
                  masterDataSet.getBigDecimal("SHOP_ID"), reason);

              // The auto-adm toggles use the frame-wide canModify instead of a per-shop
              // permission.
              allowEnableAutoAdm =
                  allowEnableAutoAdm &&
                  !_isAutoAdm &&
                  !_isSuspended && !_isCancelled && !_isClosed &&
                  (_progress.equals("PG") || _progress.equals("CN") ||
                  _progress.equals("SB")) && canModify;

              allowDisableAutoAdm =
                  allowDisableAutoAdm &&
                  _isAutoAdm &&
                  !_isSuspended && !_isCancelled && !_isClosed &&
                  (_progress.equals("PG") || _progress.equals("CN") ||
                  _progress.equals("SB")) && canModify;
            }

            // Price adjustment always applies to one order only. allowAdjustHistory uses hasBase,
            // read before the loop from the originally current row, not from the whole selection.
            allowAdjust = false;
            allowAdjustHistory = !hasBase;
          }
          finally {
            masterDataSet.goToRow(row);
            masterDataSet.enableDataSetEvents(true);
            this.masterLoading = loading;
          }
        }
        else {
          // For a single selected row the same rules are applied to the current row directly,
          // without moving the cursor.
          allowConfirmAll = progress.equals("PG") &&
              (masterDataSet.isNull("SRC_DOC_NUM") ||
               (masterDataSet.getString("SRC_DOC_NUM").trim().length() == 0)) &&
              !isSuspended && !isCancelled &&
              validateUserPa("CUSTOMER_ORDER_CONFIRM",
              masterDataSet.getBigDecimal("SHOP_ID"), reason);
          allowRedoAll = progress.equals("CN") &&
              !isCancelled && !isSuspended &&
              validateUserPa("CUSTOMER_ORDER_REDO",
              masterDataSet.getBigDecimal("SHOP_ID"), reason);
          allowSubmitAll = (progress.equals("CN")) &&
              !isCancelled && !isSuspended &&
              validateUserPa("CUSTOMER_ORDER_SUBMIT",
              masterDataSet.getBigDecimal("SHOP_ID"), reason);
          allowCloseAll = (progress.equals("SB") || progress.equals("AD")) &&
              !isCancelled && !isSuspended && !isClosed && !hasBase;
          allowReuseAll = isClosed && !isCancelled && !isSuspended && !hasBase;
          allowSuspendAll = !isSuspended && !isCancelled && !isClosed &&
              !hasBase &&
              validateUserPa("CUSTOMER_ORDER_SUSPEND",
              masterDataSet.getBigDecimal("SHOP_ID"), reason);
          allowResumeAll = isSuspended && !isCancelled && !hasBase &&
              validateUserPa("CUSTOMER_ORDER_RESUME",
              masterDataSet.getBigDecimal("SHOP_ID"), reason);
          allowAbolishAll = !isSuspended && !isCancelled &&
              (progress.equals("PG") || progress.equals("CN") ||
              progress.equals("SB")) &&
              !hasBase &&
              validateUserPa("CUSTOMER_ORDER_ABOLISH",
              masterDataSet.getBigDecimal("SHOP_ID"), reason);
          allowEnableAutoAdm =
              !isAutoAdm &&
              !isSuspended && !isCancelled && !isClosed &&
              (progress.equals("PG") || progress.equals("CN") ||
              progress.equals("SB")) && canModify;

          allowDisableAutoAdm =
              isAutoAdm &&
              !isSuspended && !isCancelled && !isClosed &&
              (progress.equals("PG") || progress.equals("CN") ||
              progress.equals("SB")) && canModify;

          // Adjust is possible only on an effective, active order with no base order, and only
          // when canAdjust is set.
          allowAdjust = canAdjust && isEffective && !isSuspended &&
              !isCancelled && !isClosed && !hasBase;

          allowAdjustHistory = !hasBase;
        }
      }
    }

    // Each action is set to the opposite state first and then to the real one, so setEnabled
    // always fires a property change even if the value has not changed.
    this.confirmAction.setEnabled(!allowConfirmAll);
    this.confirmAction.setEnabled(allowConfirmAll);
    this.redoAction.setEnabled(!allowRedoAll);
    this.redoAction.setEnabled(allowRedoAll);
    this.submitAction.setEnabled(!allowSubmitAll);
    this.submitAction.setEnabled(allowSubmitAll);
    this.closeAction.setEnabled(!allowCloseAll);
    this.closeAction.setEnabled(allowCloseAll);
    this.reuseAction.setEnabled(!allowReuseAll);
    this.reuseAction.setEnabled(allowReuseAll);
    this.suspendAction.setEnabled(!allowSuspendAll);
    this.suspendAction.setEnabled(allowSuspendAll);
    this.resumeAction.setEnabled(!allowResumeAll);
    this.resumeAction.setEnabled(allowResumeAll);
    this.abolishAction.setEnabled(!allowAbolishAll);
    this.abolishAction.setEnabled(allowAbolishAll);
    this.enableAutoAdmAction.setEnabled(!allowEnableAutoAdm);
    this.enableAutoAdmAction.setEnabled(allowEnableAutoAdm);
    this.disableAutoAdmAction.setEnabled(!allowDisableAutoAdm);
    this.disableAutoAdmAction.setEnabled(allowDisableAutoAdm);
    this.adjustAction.setEnabled(allowAdjust);
    this.adjustHistoryAction.setEnabled(allowAdjustHistory);

    this.baseCuoButton.setEnabled(hasBase);

    // An order that is still confirmable but derives from a base order has its data-aware editors
    // disabled.
    if (allowConfirmAll && hasBase) {
      disableDataAwareComponents();
    }
  }

  protected boolean listInlet() {
    inletDataSet.refresh();

    return true;
  }

  protected void clearInlet() {
    inletDataSet.empty();
  }

  /**
   * The cleaner removes itself and then refreshes the status once the worker finishes. Returning
   * false tells the caller that the flush is not complete synchronously.
   */
  public boolean flushInlet() {
    worker.setCleaner(new WireWorker.Cleaner() {
      public void clean() {
        worker.setCleaner(null);
        showStatus();
      }
    });

    inletDataSet.saveChanges();

    return false;
  }

  public void showInletStatus() {
    // While the master has unsaved edits, or the user cannot modify, all inlet editing buttons are
    // disabled and the method returns early. In that case the misc fee action and the count label
    // are not updated.
    if (isModified() || !canModify) {
      saveInletButton.setEnabled(false);
      cancelInletButton.setEnabled(false);
      removeInletButton.setEnabled(false);
      clearInletButton.setEnabled(false);

      return;
    }

    saveInletButton.setEnabled(isInletModified());
    cancelInletButton.setEnabled(isInletModified());
    removeInletButton.setEnabled(inletDataSet.rowCount() > 0);
    clearInletButton.setEnabled(inletDataSet.rowCount() > 0);
    miscFeeAction.setEnabled(canViewAlias && !isInletModified());
    inletScrollPane.setEnabled(!isModified() && autoAdm);
    countLabel.setText(Integer.toString(inletDataSet.getRowCount()));
  }

  @Override
  protected void showStatus() {
    super.showStatus();

    if (!masterDataSet.isEditingNewRow()) {
      if (masterDataSet.isEmpty()) {
        this.confirmAction.setEnabled(false);
        this.redoAction.setEnabled(false);
        this.submitAction.setEnabled(false);
        this.suspendAction.setEnabled(false);
        this.enableAutoAdmAction.setEnabled(false);
        this.disableAutoAdmAction.setEnabled(false);
        this.resumeAction.setEnabled(false);
        this.abolishAction.setEnabled(false);
        this.closeAction.setEnabled(false);
        this.reuseAction.setEnabled(false);
        this.adjustAction.setEnabled(false);
        this.adjustHistoryAction.setEnabled(false);

        baseCuoButton.setEnabled(false);
      }
    }

    listModeRadio.setEnabled(!isModified());
    alternateRadio.setEnabled(!isModified());

    // This local canModify shadows the field. The card password is shown only for rows the user
    // can change, including a new row.
    boolean canModify = canModifyRow() || masterDataSet.isEditingNewRow();

    cardPasswordLabel.setVisible(canModify);
    cardPasswordField.setVisible(canModify);

    miscFeeAction.setEnabled(!masterDataSet.isEmpty() && !isModified() &&
        canViewAlias);
  }

  /**
   * Every required-column failure first switches to the detail tab, so the editor that
   * ColumnRequiredException focuses is visible.
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow row,
      ReadRow oldRow) throws Exception {
    if (row.getString("PROD_CODE").length() == 0) {
      if (detailPane.getSelectedComponent() != detailPanel) {
        detailPane.setSelectedComponent(detailPanel);
      }

      throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
          detailTable);
    }

    if (row.isNull("UNIT_PRICE")) {
      if (detailPane.getSelectedComponent() != detailPanel) {
        detailPane.setSelectedComponent(detailPanel);
      }

      throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
          detailTable);
    }

    if (row.isNull("DISC_RATE")) {
      if (detailPane.getSelectedComponent() != detailPanel) {
        detailPane.setSelectedComponent(detailPanel);
      }

      throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
          detailTable);
    }

    if (row.isNull("QTY")) {
      if (detailPane.getSelectedComponent() != detailPanel) {
        detailPane.setSelectedComponent(detailPanel);
      }

      throw new ColumnRequiredException(row.getColumn("QTY"), detailTable);
    }

    // New lines get MAX_LINE_NUM + 1, taken from the dataset's current row. For example, a maximum
    // of 7 gives the next line 8. ROW_NUM is numbered the same way on its own counter.
    if (row.isNull("LINE_NUM")) {
      row.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM").
          add(new BigDecimal(1)));
    }

    if (row.isNull("ROW_NUM")) {
      row.setBigDecimal("ROW_NUM", dataSet.getBigDecimal("MAX_ROW_NUM").
        add(BigDecimal.ONE));
    }

    // The price is validated before the INIT_* snapshot, so the initial values record an already
    // checked price, discount, quantity and value.
    DocChecker.validatePrice(row, null);

    row.setBigDecimal("INIT_UNIT_PRICE", row.getBigDecimal("UNIT_PRICE"));
    row.setBigDecimal("INIT_DISC_RATE", row.getBigDecimal("DISC_RATE"));
    row.setBigDecimal("INIT_FNL_PRICE", row.getBigDecimal("FNL_PRICE"));
    row.setBigDecimal("INIT_QTY", row.getBigDecimal("QTY"));
    row.setBigDecimal("INIT_VAL", row.getBigDecimal("VAL"));
  }

  protected void prepareReport() {
    VariantHolder<String> error = new VariantHolder<String>();

    if (!DocPrintHelper.register("CUO", Global.GLOBAL_ID,
        masterDataSet.getString("CUO_NUM"), error)) {
      throw new RuntimeException(error.value);
    }
  }

  /**
   * "detailIndex" in the report setting is 1-based. A value of 1 selects detailDataSets.get(0). A
   * missing or non-numeric value throws NumberFormatException.
   */
  protected Object buildReportDataSource(String setting) {
    return detailDataSets.get(
        Integer.parseInt(ReportBuilder.getProperty(
            "CUO", setting, "detailIndex")) - 1
    );
  }

  protected void validateMaster(ReadWriteRow row, ReadRow oldRow) throws
      Exception {
    if (row.getString("SHOP_NUM").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("SHOP_NUM"),
        shopNumField);
    }

    if (row.getString("RCC_ID").length() == 0) {
      throw new ColumnRequiredException(row.getColumn("RCC_ID"), rccIdComboBox);
    }

    // Missing flags default to "T". ALLOC_INVD is tested as an empty string, but CIV_REQD and
    // FREE_PSTG are tested as null.
    if (row.getString("ALLOC_INVD").length() == 0) {
      row.setString("ALLOC_INVD", "T");
    }

    if (row.isNull("CIV_REQD")) {
      row.setString("CIV_REQD", "T");
    }

    if (row.isNull("FREE_PSTG")) {
      row.setString("FREE_PSTG", "T");
    }

    // Free postage forces FREIGHT to null. Otherwise a freight amount is required, and the freight
    // tab is shown before the error is thrown.
    if (row.getString("FREE_PSTG").equals("T")) {
      row.setAssignedNull("FREIGHT");
    }
    else if (row.isNull("FREIGHT")) {
      if (detailPane.getSelectedComponent() != freightPanel) {
        detailPane.setSelectedComponent(freightPanel);
      }

      throw new ColumnRequiredException(row.getColumn("FREIGHT"), freightField);
    }

    // Self-pickup with no pickup shop defaults the pickup shop to the order's own shop.
    // autoFilling is set so column-change handlers can tell this copy apart from user input, and
    // the finally block makes sure it is reset.
    if (!row.isNull("DELIV_WAY") && row.getString("DELIV_WAY").equals("S") &&
        row.isNull("FCH_SHOP_NUM")) {
      if (detailPane.getSelectedComponent() != freightPanel) {
        detailPane.setSelectedComponent(freightPanel);
      }

      try {
        autoFilling = true;
        row.setBigDecimal("FCH_UNIT_ID", row.getBigDecimal("UNIT_ID"));
        row.setBigDecimal("FCH_SHOP_ID", row.getBigDecimal("SHOP_ID"));
        row.setString("FCH_SHOP_NUM", row.getString("SHOP_NUM"));
        row.setString("FCH_SHOP_NAME", row.getString("SHOP_NAME"));
      }
      finally {
        autoFilling = false;
      }
    }

    // The password field content is copied into CARD_PSWD on every validation, trimmed, and an
    // empty field gives "".
    row.setString("CARD_PSWD", String.valueOf(cardPasswordField.getPassword()).
        trim());

    if ((mandatoryFields == null) || (mandatoryFields.length() <= 0)) {
      return;
    }

    // Names that are empty or unknown to masterDataSet are skipped. The value is read from
    // masterDataSet, not from row, and for string columns a value of only blanks counts as
    // missing.
    for (String fieldName : mandatoryFields.split(";")) {
      if ((fieldName.length() == 0) ||
          (masterDataSet.hasColumn(fieldName) == null)) {
        continue;
      }

      if (masterDataSet.isNull(fieldName)    ||
          (masterDataSet.getColumn(fieldName).getDataType() ==
              Variant.STRING &&
              masterDataSet.getString(fieldName).trim().equals(""))) {
        Component component = null;

        // This finds the bound editor for the missing column, then selects the detail tab that
        // contains it, so the error can focus it. If no editor matches, the exception carries a
        // null component.
        for (DataSetAware key :
            (Set<DataSetAware>) (Set) masterComponents.keySet()) {
          if (key instanceof ColumnAware &&
              ((ColumnAware) key).getColumnName() != null &&
              ((ColumnAware) key).getColumnName().equals(fieldName) &&
              key instanceof Component) {
            component = (Component) key;

            break;
          }
        }

        if (component != null) {
          for (Component _component : detailPane.getComponents()) {
            if (_component instanceof Container &&
                ((Container) _component).isAncestorOf(component)) {
              detailPane.setSelectedComponent(_component);

              break;
            }
          }
        }

        throw new ColumnRequiredException(
            row.getColumn(fieldName), component);
      }
    }
  }

  private boolean validateUserPa(String paName, BigDecimal shopId,
      VariantHolder<String> reason) {
    return SysUserPaHelper.validate(null, paName, shopId, reason);
  }

  /**
   * VAL = FNL_PRICE * QTY, computed through double. For example, 19.9 * 3 can produce a long
   * binary fraction instead of exactly 59.7. VAL becomes null if either input is null.
   */
  private void updateValue(Column column) {
    DataSet dataSet = column.getDataSet();

    if (!dataSet.isNull("FNL_PRICE") && !dataSet.isNull("QTY")) {
      dataSet.setBigDecimal("VAL",
          new BigDecimal(dataSet.getBigDecimal("FNL_PRICE").doubleValue()
          * dataSet.getBigDecimal("QTY").doubleValue()));
    }
    else {
      dataSet.setAssignedNull("VAL");
    }
  }

  private class AbolishAction extends AbstractAction {
    AbolishAction() {
      super(DataModel.getDefault().getCaption("ABOLISH"), null);
    }

    public void actionPerformed(ActionEvent event) {
      // Abolishing happens only when the user picks the first option (0) of the confirm dialog.
      // Any other choice, or closing the dialog, cancels.
      if (JOptionPane.showConfirmDialog(CustomerOrderFrame.this,
          MessageFormat.format(DataModel.getDefault()
              .getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
              DataModel.getDefault().getCaption("CUO")),
          CustomerOrderFrame.this.getTitle(), 0, 3) != 0) {
        return;
      }

      CustomerOrderFrame.this.performDocAction(CustomerOrderFrame.this.abolishAction);
    }
  }
}
