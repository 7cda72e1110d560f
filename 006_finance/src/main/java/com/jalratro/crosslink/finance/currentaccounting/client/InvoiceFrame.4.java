package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.finance.config.intf.InvType;
import com.jalratro.crosslink.finance.currentaccounting.intf.Invoice;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.SystemColor;
import java.math.BigDecimal;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.TableColumn;

public class InvoiceFrame extends MasterDetailFrame {

  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private PostAction postAction = new PostAction();
  private UnpostAction unpostAction = new UnpostAction();
  private DdtNewAction ddtNewAction = new DdtNewAction();
  private DdtDeleteAction ddtDeleteAction = new DdtDeleteAction();
  private DdtClearAction ddtClearAction = new DdtClearAction();
  private PerdNewAction perdNewAction = new PerdNewAction();
  private PerdDeleteAction perdDeleteAction = new PerdDeleteAction();
  private PerdClearAction perdClearAction = new PerdClearAction();
  private InvPcNewAction invPcNewAction = new InvPcNewAction();
  protected InvPcBatchAction invPcBatchAction = new InvPcBatchAction();
  private InvPcDeleteAction invPcDeleteAction = new InvPcDeleteAction();
  private InvPcClearAction invPcClearAction = new InvPcClearAction();
  private JLabel suspendedLabel;
  private JLabel cancelledLabel;
  private JdbTable perdTable;
  private JdbTable invPcTable;
  private JPanel fieldsPanelD;
  private JdbTextField docNumberField;
  private JLabel docDateLabel;
  private JdbComboBox rcvrTypeComboBox;
  private JLabel vendeeLabel;
  private JdbTextField vendeeNumField;
  private JdbButton vendeeButton;
  private JLabel shopLabel;
  private JdbTextField shopNumField;
  private JdbButton shopButton;
  private JdbComboBox dtlTypeComboBox;
  private JdbTextField taxRateField;
  private JLabel ddtRowCountLabel;
  private JLabel perdRowCountLabel;
  private JLabel invPcRowCountLabel;
  private StorageDataSet ddtDataSet;
  private StorageDataSet invPcDataSet;
  private StorageDataSet perdDataSet;
  private StorageDataSet invTypeDataSet;
  private StorageDataSet rcvrTypeDataSet;
  private StorageDataSet dtlTypeDataSet;
  private StorageDataSet booleanDataSet;
  private StorageDataSet brandDataSet;
  private StorageDataSet drTypeDataSet;
  private StorageDataSet progDataSet;
  private StorageDataSet auxDataSet;
  private StorageDataSet ddtMethodDataSet;
  private JPanel shopPanel;
  private JPanel vendeePanel;
  private boolean invoiceQuantityEditable = false;
  private boolean invPcEnabled = false;
  private boolean allowNegativeQty = false;
  private String docCode;
  private TableColumn detailSellValColumn = null;
  private int detailSellValColumnIndex = -1;
  private TableColumn invPcSellValColumn = null;
  private int invPcSellValColumnIndex = -1;
  private TableColumn perdSellValColumn = null;
  private int perdSellValColumnIndex = -1;
  private int defaultDaysInDocFilter = -1;
  private InvoiceTypeControl invoiceTypeControl = new InvoiceTypeControl();
  private boolean typeChanging = false;

  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();

    // Each detail set is registered together with its new, delete, clear and row-count controls.
    // Only the product-class set also gets a batch action.
    this.detailDataSets.add(this.ddtDataSet);
    this.detailNewActions.put(this.ddtDataSet, this.ddtNewAction);
    this.detailDeleteActions.put(this.ddtDataSet, this.ddtDeleteAction);
    this.detailClearActions.put(this.ddtDataSet, this.ddtClearAction);
    this.detailRowCountLabels.put(this.ddtDataSet, this.ddtRowCountLabel);
    this.detailDataSets.add(this.perdDataSet);
    this.detailNewActions.put(this.perdDataSet, this.perdNewAction);
    this.detailDeleteActions.put(this.perdDataSet, this.perdDeleteAction);
    this.detailClearActions.put(this.perdDataSet, this.perdClearAction);
    this.detailRowCountLabels.put(this.perdDataSet, this.perdRowCountLabel);
    this.detailDataSets.add(this.invPcDataSet);
    this.detailNewActions.put(this.invPcDataSet, this.invPcNewAction);
    this.detailBatchActions.put(this.invPcDataSet, this.invPcBatchAction);
    this.detailDeleteActions.put(this.invPcDataSet, this.invPcDeleteAction);
    this.detailClearActions.put(this.invPcDataSet, this.invPcClearAction);
    this.detailRowCountLabels.put(this.invPcDataSet, this.invPcRowCountLabel);
  }

  protected Object prepareData() throws Exception {
    entityClass = Invoice.class;
    keyColumns = new String[] { "UNIT_ID", "INV_NUM" };
    detailKeyColumns.put(detailDataSet, new String[] { "STB_UNIT_ID",
        "STB_NUM" });
    detailKeyColumns.put(ddtDataSet, new String[] { "LINE_NUM" });
    // Period lines are keyed by their date range, so two lines with the same FROM_DATE and TO_DATE
    // collide.
    detailKeyColumns.put(perdDataSet, new String[] { "FROM_DATE", "TO_DATE" });
    detailKeyColumns.put(invPcDataSet, new String[] { "STB_UNIT_ID", "STB_NUM",
        "PROD_CLS_ID" });
    // A missing or non-numeric parameter leaves the filter default at -1 instead of failing
    // preparation.
    try {
      this.defaultDaysInDocFilter = Integer
          .valueOf(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
      // keep the default of -1
    }

    // The slot order must match the casts in prepared(): 0 receiver type, 1 detail type, 2
    // boolean, 3 progress, 4 DDT_TYPE, 5 DDT_MTHD, 6 invoice types, 7 DR_TYPE, 8 brands. Slot 6 is
    // filled only after the remote list call.
    Object result[] = new Object[9];
    result[0] = SysCodeHelper.getRecordSet("INV_RCVR_TYPE");
    result[1] = SysCodeHelper.getRecordSet("INV_DTL_TYPE");
    result[2] = SysCodeHelper.getRecordSet("BOOLEAN");
    result[3] = SysCodeHelper.getRecordSet("INV_PROG");
    result[4] = SysCodeHelper.getRecordSet("DDT_TYPE");
    result[5] = SysCodeHelper.getRecordSet("DDT_MTHD");
    result[7] = SysCodeHelper.getRecordSet("DR_TYPE");
    result[8] = BrandHelper.getRecordSet();
    VariantHolder holder = new VariantHolder();
    VariantHolder locaterror = new VariantHolder();
    holder.value = new TransientRecordSet();
    InvType invTypeDelegate = (InvType) new RMIProxy(Consumer
        .getDefaultConsumer().getSession())
            .newStub(InvType.class);

    // A false return aborts preparation with the server-supplied message, so the frame never opens
    // with an empty invoice type list.
    if (!invTypeDelegate.list(null, holder, locaterror)) {
      throw new RemoteException((String) locaterror.value);
    }
    result[6] = (RecordSet) holder.value;
    String docNegativeQuantityAllowed = SysParameterHelper
        .getValue("DOC_NEGATIVE_QUANTITY_ALLOWED");
    // The parameter holds per-document patterns, and the "INV" entry selects this document type's
    // setting.
    allowNegativeQty = BoolStr
        .getBoolean(new PatternedCodeTable(docNegativeQuantityAllowed).get(
            new String[] { "INV" }, null));

    String docNumberEditable = SysParameterHelper
        .getValue("DOC_NUMBER_EDITABLE");
    // Whether the document number field is editable is decided once, at preparation time, from the
    // "INV" entry of DOC_NUMBER_EDITABLE.
    masterComponents.put(docNumberField, BoolStr
        .getBoolean(new PatternedCodeTable(docNumberEditable).get(
            new String[] { "INV" }, null)));
    docCode = DocProductClassColumnsExtender.getFormula("INV");
    return result;
  }

  protected void prepared(Object data) {
    Object[] progData = (Object[]) data;

    DataSetHelper.loadFromRecordSet(rcvrTypeDataSet, (RecordSet) progData[0]);
    DataSetHelper.loadFromRecordSet(dtlTypeDataSet, (RecordSet) progData[1]);
    DataSetHelper.loadFromRecordSet(booleanDataSet, (RecordSet) progData[2]);
    DataSetHelper.loadFromRecordSet(progDataSet, (RecordSet) progData[3]);
    DataSetHelper.loadFromRecordSet(invTypeDataSet, (RecordSet) progData[6]);
    DataSetHelper.loadFromRecordSet(drTypeDataSet, (RecordSet) progData[7]);
    DataSetHelper.loadFromRecordSet(brandDataSet, (RecordSet) progData[8]);
    DataSetHelper.loadFromRecordSet(auxDataSet, (RecordSet) progData[4]);
    DataSetHelper.loadFromRecordSet(ddtMethodDataSet, (RecordSet) progData[5]);
    suspendedLabel.setVisible(false);
    cancelledLabel.setVisible(false);
    DocProductClassColumnsExtender.extend(docCode, invPcDataSet, null, null);

    invoiceQuantityEditable = BoolStr.getBoolean(SysParameterHelper
        .getValue("INVOICE_QUANTITY_EDITABLE"));
    invPcEnabled = BoolStr.getBoolean(SysParameterHelper
        .getValue("INVOICE_QUOTA_ZERO_VALUE_ENABLED"));
    // When quantities are not editable, QTY on the product-class detail is locked for every
    // invoice.
    if (!invoiceQuantityEditable) {
      invPcDataSet.getColumn("QTY").setEditable(false);
    }
  }

  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] { "OPR_NUM",
        "CHKR_NUM", "ACCK_NUM" },
        new ConditionValuePickable() {

          public boolean pick(ConditionItem cond,
              VariantHolder<Object> value) {
            Object result = null;

            if (cond.name.equals("OPR_NUM") || cond.name.equals("CHKR_NUM")
                || cond.name.equals("ACCK_NUM")) {
              // All three condition items use the same personnel picker, scoped to the session's
              // OWNER_ID environment value.
              RecordSet rs = SysOwnerPersonnelSelectDialog.select(
                  InvoiceFrame.this, (BigDecimal) Consumer
                      .getDefaultConsumer().getEnv("OWNER_ID"),
                  "US", null, true, true);

              if (rs != null) {
                // A multi-row pick yields a String array of personnel numbers, and a single pick
                // yields one String. A cancelled dialog (null) leaves the condition value
                // untouched and returns false.
                if (rs.recordCount() > 1) {
                  result = new String[rs.recordCount()];

                  for (int i = 0; i < rs.recordCount(); i++) {
                    ((String[]) result)[i] = rs.getRecord(i).getField(
                        "PRSNL_NUM").getString();
                  }
                } else {
                  result = rs.getRecord(0).getField("PRSNL_NUM")
                      .getString();
                }
              }
            }

            if (result != null) {
              value.value = result;
            }

            if (result != null) {
              return true;
            } else {
              return false;
            }
          }
        });
  }

  /**
   * The same certificate holder is reused across the four document-level checks, which are made
   * against Global.UNKNOWN_ID rather than a specific owner.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder certificate = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "INVOICE_VIEW",
        Global.UNKNOWN_ID, certificate);
    canInsert = SysUserPaHelper.validate(null, "INVOICE_ADD",
        Global.UNKNOWN_ID, certificate);
    canModify = SysUserPaHelper.validate(null, "INVOICE_MODIFY",
        Global.UNKNOWN_ID, certificate);
    canDelete = SysUserPaHelper.validate(null, "INVOICE_DELETE",
        Global.UNKNOWN_ID, certificate);
  }

  @Override
  protected void showStatus() {
    super.showStatus();

    // With no rows and no new row being edited, there is nothing to act on, so every workflow
    // action is disabled.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
      postAction.setEnabled(false);
      unpostAction.setEnabled(false);
    }

    updateDetailTabs();
  }

  protected void afterInsert() {
    // When zero-value quota is enabled, every new invoice starts with detail type "PC". The combo
    // box and the row are both set so they agree.
    if (invPcEnabled) {
      dtlTypeComboBox.setSelectedItem("PC");
      masterDataSet.setString("INV_DTL_TYPE", "PC");
    }
  }

  protected void showRowStatus() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet
        .getString("CANCELLED"));

    this.suspendedLabel.setVisible(suspended);
    this.cancelledLabel.setVisible(cancelled);
    // While the invoice type is being changed, the type control is not reloaded from the row. This
    // keeps it from overwriting the change in progress.
    if (!this.typeChanging)
      this.invoiceTypeControl.load(masterDataSet.getString("INV_TYPE"),this.invTypeDataSet);
    boolean confirmable = false;
    boolean redoable = false;
    boolean checkable = false;
    boolean uncheckable = false;
    boolean suspendable = false;
    boolean resumable = false;
    boolean abolishable = false;
    boolean postable = false;
    boolean unpostable = false;
    VariantHolder certificate = new VariantHolder();
    BigDecimal ownerId;

    // The owner used for every privilege check is the vendee when one is set, and otherwise the
    // shop.
    if (!masterDataSet.isNull("VENDEE_ID")) {
      ownerId = masterDataSet.getBigDecimal("VENDEE_ID");
    } else {
      ownerId = masterDataSet.getBigDecimal("SHOP_ID");
    }
    // Only one of vendee and shop is true for a given receiver type. Each lookup field is editable
    // only for its own type and only while the master row can be updated.
    boolean vendee = masterDataSet.getString("INV_RCVR_TYPE").equals("VE");
    boolean shop = masterDataSet.getString("INV_RCVR_TYPE").equals("SH");

    this.vendeeNumField.setEditable(masterDataSet.isEnableUpdate() && vendee);
    this.vendeeButton.setEnabled(vendeeNumField.isEditable());
    vendeePanel.setEnabled(vendeeNumField.isEditable());
    this.shopNumField.setEditable(masterDataSet.isEnableUpdate() && shop);
    this.shopButton.setEnabled(shopNumField.isEditable());
    this.shopPanel.setEnabled(shopNumField.isEditable());

    // The active receiver's label is highlighted. For any other receiver type, the label colours
    // are left unchanged.
    if (shop) {
      this.shopLabel.setForeground(SystemColor.activeCaption);
      this.vendeeLabel.setForeground(SystemColor.black);

    } else if (vendee) {
      this.vendeeLabel.setForeground(SystemColor.activeCaption);
      this.shopLabel.setForeground(SystemColor.black);
    }

    // Marks SELL_VAL visible on all three data sets each time, so a rebuilt table includes it.
    // Non-shop receivers then strip it out of the column model below.
    this.invPcDataSet.getColumn("SELL_VAL").setVisible(1);
    this.detailDataSet.getColumn("SELL_VAL").setVisible(1);
    this.perdDataSet.getColumn("SELL_VAL").setVisible(1);

    // Detaching and reattaching each table makes it rebuild its columns from the data set. This
    // brings back SELL_VAL after setVisible, before the re-insert logic below checks whether it is
    // present.
    if (shop) {
      this.detailTable.setDataSet(null);
      this.detailTable.setDataSet(this.detailDataSet);
      this.invPcTable.setDataSet(null);
      this.invPcTable.setDataSet(invPcDataSet);
      this.perdTable.setDataSet(null);
      this.perdTable.setDataSet(perdDataSet);
    }
    // The selling value columns are shown only for shop receivers; removed
    // columns are remembered with their positions so they can be put back.
    if (!shop) {

      // The scan runs from the last column down and stops at the first SELL_VAL found. The
      // remembered index is that column's view position at removal time.
      for (int colId = detailTable.getColumnModel().getColumnCount() - 1; colId >= 0; colId--) {
        TableColumn col = detailTable.getColumnModel().getColumn(colId);
        if (col.getIdentifier().equals("SELL_VAL")) {
          this.detailSellValColumn = col;
          this.detailSellValColumnIndex = colId;
          detailTable.getColumnModel().removeColumn(col);
          break;
        }
      }

      for (int colId = invPcTable.getColumnModel().getColumnCount() - 1; colId >= 0; colId--) {
        TableColumn col = invPcTable.getColumnModel().getColumn(colId);
        if (col.getIdentifier().equals("SELL_VAL")) {
          this.invPcSellValColumn = col;
          this.invPcSellValColumnIndex = colId;
          invPcTable.getColumnModel().removeColumn(col);
          break;
        }
      }

      for (int colId = perdTable.getColumnModel().getColumnCount() - 1; colId >= 0; colId--) {
        TableColumn col = perdTable.getColumnModel().getColumn(colId);
        if (col.getIdentifier().equals("SELL_VAL")) {
          this.perdSellValColumn = col;
          this.perdSellValColumnIndex = colId;
          perdTable.getColumnModel().removeColumn(col);
          break;
        }
      }
    } else {
      // This is null until a non-shop row has removed the column once, so nothing is re-added
      // before that.
      if (detailSellValColumn != null) {
        boolean found = false;
        // The presence check avoids adding a second SELL_VAL when the reattach above already
        // rebuilt the column.
        for (int colId = detailTable.getColumnModel().getColumnCount() - 1; colId >= 0; colId--) {
          TableColumn col = detailTable.getColumnModel().getColumn(colId);
          if (col.getIdentifier().equals("SELL_VAL")) {
            found = true;
            break;
          }
        }

        if (!found) {
          detailTable.getColumnModel().addColumn(detailSellValColumn);

          // The column is re-added at the end. It is moved back only if its old position still
          // exists. For example, an old index of 5 with 4 columns left keeps it last.
          if (this.detailSellValColumnIndex < detailTable.getColumnModel()
              .getColumnCount()) {
            detailTable
                .getColumnModel()
                .moveColumn(
                    detailTable.getColumnModel().getColumnCount() - 1,
                    detailSellValColumnIndex);
          }
        }
      }

      if (invPcSellValColumn != null) {
        boolean found = false;
        for (int colId = invPcTable.getColumnModel().getColumnCount() - 1; colId >= 0; colId--) {
          TableColumn col = invPcTable.getColumnModel().getColumn(colId);
          if (col.getIdentifier().equals("SELL_VAL")) {
            found = true;
            break;
          }
        }

        if (!found) {
          invPcTable.getColumnModel().addColumn(this.invPcSellValColumn);

          if (this.invPcSellValColumnIndex < invPcTable.getColumnModel()
              .getColumnCount()) {
            invPcTable
                .getColumnModel()
                .moveColumn(
                    invPcTable.getColumnModel().getColumnCount() - 1,
                    invPcSellValColumnIndex);
          }
        }
      }

      if (perdSellValColumn != null) {
        boolean found = false;
        for (int colId = perdTable.getColumnModel().getColumnCount() - 1; colId >= 0; colId--) {
          TableColumn col = perdTable.getColumnModel().getColumn(colId);
          if (col.getIdentifier().equals("SELL_VAL")) {
            found = true;
            break;
          }
        }

        if (!found) {
          perdTable.getColumnModel().addColumn(this.perdSellValColumn);

          if (this.perdSellValColumnIndex < perdTable.getColumnModel()
              .getColumnCount()) {
            perdTable
                .getColumnModel()
                .moveColumn(
                    perdTable.getColumnModel().getColumnCount() - 1,
                    perdSellValColumnIndex);
          }
        }
      }
    }

    // While the document has unsaved edits, all flags stay false and every workflow action is
    // disabled.
    if (!isModified()) {
      // With several list rows selected, the actions apply to the whole selection. Otherwise only
      // the current row is checked.
      if (listTable.getSelectedRowCount() > 1) {
        // Events are switched off and masterLoading is forced on because the loop moves the master
        // cursor across every selected row. Without this, each goToRow could fire row-change
        // handling and re-enter this method. The previous masterLoading value is saved so that a
        // caller already loading keeps its state.
        boolean masterLoading = this.masterLoading;
        this.masterLoading = true;
        masterDataSet.enableDataSetEvents(false);

        // This is the current row, restored in the finally block so the user's cursor ends where
        // it started even if a privilege check throws.
        int row = masterDataSet.getRow();

        try {
          int[] rows = listTable.getSelectedRows();

          // Each flag starts true and is ANDed over every selected row, so an action is enabled
          // only when it is allowed for all of them. For example, with one row at "PG" and one at
          // "CN", both confirmable and redoable end false.
          confirmable = true;
          redoable = true;
          checkable = true;
          uncheckable = true;
          suspendable = true;
          resumable = true;
          abolishable = true;
          postable = true;
          unpostable = true;

          for (int r : rows) {
            masterDataSet.goToRow(r);

            BigDecimal rowOwnerId;

            if (!masterDataSet.isNull("VENDEE_ID")) {
              rowOwnerId = masterDataSet.getBigDecimal("VENDEE_ID");
            } else {
              rowOwnerId = masterDataSet.getBigDecimal("SHOP_ID");
            }

            String rowProgress = masterDataSet.getString("PROGRESS");
            boolean rowSuspended = BoolStr.getBoolean(masterDataSet
                .getString("SUSPENDED"));
            boolean rowCancelled = BoolStr.getBoolean(masterDataSet
                .getString("CANCELLED"));

            confirmable = confirmable
                && SysUserPaHelper.validate(null, "INVOICE_CONFIRM",
                    rowOwnerId, certificate) && rowProgress.equals("PG")
                && !rowSuspended && !rowCancelled;
            redoable = redoable
                && SysUserPaHelper.validate(null, "INVOICE_REDO", rowOwnerId,
                    certificate) && rowProgress.equals("CN") && !rowSuspended
                && !rowCancelled;
            checkable = checkable
                && SysUserPaHelper.validate(null, "INVOICE_CHECK", rowOwnerId,
                    certificate) && rowProgress.equals("CN") && !rowSuspended
                && !rowCancelled;
            uncheckable = uncheckable
                && SysUserPaHelper.validate(null, "INVOICE_UNCHECK",
                    rowOwnerId, certificate) && rowProgress.equals("CK")
                && !rowSuspended && !rowCancelled;
            // Suspending is allowed at any progress except "PS", but not for a row that is already
            // suspended or cancelled.
            suspendable = suspendable
                && SysUserPaHelper.validate(null, "INVOICE_SUSPEND", rowOwnerId,
                    certificate) && !rowSuspended && !rowCancelled
                && !rowProgress.equals("PS");
            // Resuming depends only on the privilege and the suspended flag. Cancellation and
            // progress are not checked.
            resumable = resumable
                && SysUserPaHelper.validate(null, "INVOICE_RESUME", rowOwnerId,
                    certificate) && rowSuspended;
            // Abolishing ignores suspension. It needs a non-cancelled row at "PG", "CN" or "CK".
            abolishable = abolishable
                && SysUserPaHelper.validate(null, "INVOICE_ABOLISH",
                    rowOwnerId, certificate) && !rowCancelled
                && (rowProgress.equals("PG") || rowProgress.equals("CN") || rowProgress
                    .equals("CK"));
            postable = postable
                && SysUserPaHelper.validate(null, "INVOICE_POST", rowOwnerId,
                    certificate) && rowProgress.equals("CK") && !rowSuspended
                && !rowCancelled;
            unpostable = unpostable
                && SysUserPaHelper.validate(null, "INVOICE_UNPOST", rowOwnerId,
                    certificate) && rowProgress.equals("PS") && !rowSuspended
                && !rowCancelled;
          }
        } finally {
          // The order of restore is the cursor first, then events, then the flag, so the jump back
          // to the original row fires no events.
          masterDataSet.goToRow(row);
          masterDataSet.enableDataSetEvents(true);
          this.masterLoading = masterLoading;
        }
      } else {
        confirmable = SysUserPaHelper.validate(null, "INVOICE_CONFIRM",
            ownerId, certificate) && progress.equals("PG") && !suspended
            && !cancelled;
        redoable = SysUserPaHelper.validate(null, "INVOICE_REDO", ownerId,
            certificate) && progress.equals("CN") && !suspended && !cancelled;
        checkable = SysUserPaHelper.validate(null, "INVOICE_CHECK", ownerId,
            certificate) && progress.equals("CN") && !suspended && !cancelled;
        uncheckable = SysUserPaHelper.validate(null, "INVOICE_UNCHECK",
            ownerId, certificate) && progress.equals("CK") && !suspended
            && !cancelled;
        suspendable = SysUserPaHelper.validate(null, "INVOICE_SUSPEND",
            ownerId, certificate) && !suspended && !cancelled
            && !progress.equals("PS");
        resumable = SysUserPaHelper.validate(null, "INVOICE_RESUME", ownerId,
            certificate) && suspended;
        abolishable = SysUserPaHelper.validate(null, "INVOICE_ABOLISH",
            ownerId, certificate) && !cancelled
            && (progress.equals("PG") || progress.equals("CN") || progress
                .equals("CK"));
        postable = SysUserPaHelper.validate(null, "INVOICE_POST", ownerId,
            certificate) && progress.equals("CK") && !suspended && !cancelled;
        unpostable = SysUserPaHelper.validate(null, "INVOICE_UNPOST", ownerId,
            certificate) && progress.equals("PS") && !suspended && !cancelled;
      }
    }

    // Toggle each action first so that its listeners always see a change.
    confirmAction.setEnabled(!confirmable);
    confirmAction.setEnabled(confirmable);
    redoAction.setEnabled(!redoable);
    redoAction.setEnabled(redoable);
    checkAction.setEnabled(!checkable);
    checkAction.setEnabled(checkable);
    uncheckAction.setEnabled(!uncheckable);
    uncheckAction.setEnabled(uncheckable);
    suspendAction.setEnabled(!suspendable);
    suspendAction.setEnabled(suspendable);
    resumeAction.setEnabled(!resumable);
    resumeAction.setEnabled(resumable);
    abolishAction.setEnabled(!abolishable);
    abolishAction.setEnabled(abolishable);
    postAction.setEnabled(!postable);
    postAction.setEnabled(postable);
    unpostAction.setEnabled(!unpostable);
    unpostAction.setEnabled(unpostable);

    this.updateDetailTabs();
    // The detail type is locked whenever zero-value quota is enabled, and also when the invoice
    // type does not allow changing it.
    dtlTypeComboBox.setEnabled(!this.invPcEnabled && masterDataSet.isEnableUpdate() && this.invoiceTypeControl.dtlTypeAlt);
    rcvrTypeComboBox.setEnabled(masterDataSet.isEnableUpdate() && this.invoiceTypeControl.rcvrTypeAlt);

    // The tax rate can be changed only while all four detail sets are empty, so existing lines
    // always share one rate.
    this.taxRateField
        .setEditable(detailDataSet.rowCount() <= 0
            && perdDataSet.rowCount() <= 0 && invPcDataSet.rowCount() <= 0 && ddtDataSet.rowCount() <= 0);
  }

}
