package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.TableColumn;

/**
 * Client frame for pending stock adjustment notes, with a master list and three detail tabs (bulk
 * detail, assorted, boxed). Which tabs, columns and workflow actions are live depends on the
 * current note's stock form, location flag, progress and the user's per-warehouse permissions.
 */
public class PendingStockAdjustmentNoteFrame extends MasterDetailFrame {
  private TableColumn detailLocColumn = null;
  private int detailLocColumnIndex = -1;
  private TableColumn assortedLocColumn = null;
  private int assortedLocColumnIndex = -1;
  private TableColumn boxedLocColumn = null;
  private int boxedLocColumnIndex = -1;

  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private PostAction postAction = new PostAction();
  private UnpostAction unpostAction = new UnpostAction();
  private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
  private TdDataSet bxiDataSet;
  private JdbTable boxTable;
  private JPanel boxedPanel;
  private JdbTable bxiTable;
  private JPanel assortedPanel;
  private JLabel hintLabel;
  private JdbButton actionButton;
  private JdbTextField warehNumField;
  private JLabel cancelLabel;
  private JdbComboBox stkTypeComboBox;
  private LocationInputPanel locationInputPanel;
  private StorageDataSet boxDataSet;
  private StorageDataSet auxDataSet;
  private LocationInputPanel bxiLocationPanel;
  private LocationInputPanel boxLocationPanel;

  private Record productRecord = null;
  private String dataCollectorDevice = null;
  private String dataCollectorFormatFile = null;
  private int dateRangeDays = -1;

  @Override
  protected void showRowStatus() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    String stkForm = masterDataSet.getString("STK_FORM");
    BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");
    boolean boxed = stkForm.equals(StockForm.ASSORTED_BOXED) || stkForm.equals(StockForm.BULK_BOXED);
    boolean assorted = stkForm.equals(StockForm.ASSORTED_BOXED) || stkForm.equals(StockForm.ASSORTED);
    boolean locAdopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));

    // The selected tab is switched to the main detail panel before the assorted or boxed tab is
    // disabled, so a disabled tab is never left showing.
    if (!assorted && detailPane.getSelectedComponent() == assortedPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.assortedPanel), assorted);
    if (!boxed && detailPane.getSelectedComponent() == boxedPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.boxedPanel), boxed);

    this.hintLabel.setVisible(suspended);
    this.cancelLabel.setVisible(cancelled);

    // When locations are not adopted, the LOC_NUM column is taken out of each table's column
    // model. The column object and its position are kept so they can be put back later. Only the
    // view is affected; the data column stays.
    if (!locAdopted) {
      for (int i = this.detailTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
        TableColumn column = this.detailTable.getColumnModel().getColumn(i);
        if (column.getIdentifier().equals("LOC_NUM")) {
          this.detailLocColumn = column;
          this.detailLocColumnIndex = i;
          this.detailTable.getColumnModel().removeColumn(column);
          break;
        }
      }
      for (int i = this.bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
        TableColumn column = this.bxiTable.getColumnModel().getColumn(i);
        if (column.getIdentifier().equals("LOC_NUM")) {
          this.assortedLocColumn = column;
          this.assortedLocColumnIndex = i;
          this.bxiTable.getColumnModel().removeColumn(column);
          break;
        }
      }
      for (int i = this.boxTable.getColumnModel().getColumnCount() - 1; i >= 0; --i) {
        TableColumn column = this.boxTable.getColumnModel().getColumn(i);
        if (column.getIdentifier().equals("LOC_NUM")) {
          this.boxedLocColumn = column;
          this.boxedLocColumnIndex = i;
          this.boxTable.getColumnModel().removeColumn(column);
          break;
        }
      }
    }
    else {
      // A null saved column means it was never removed, so there is nothing to restore. The search
      // guards against adding the column twice when the status is refreshed repeatedly.
      if (this.detailLocColumn != null) {
        boolean found = false;
        for (int j = this.detailTable.getColumnModel().getColumnCount() - 1; j >= 0; --j) {
          if (this.detailTable.getColumnModel().getColumn(j).getIdentifier().equals("LOC_NUM")) {
            found = true;
            break;
          }
        }
        if (!found) {
          this.detailTable.getColumnModel().addColumn(this.detailLocColumn);
          // addColumn appends at the end, so the column is moved back to its remembered position.
          // For example, if it was removed at index 3 and the table now has 6 columns, it moves
          // from 5 to 3. If the table has since shrunk so the index is out of range, it stays
          // last.
          if (this.detailLocColumnIndex < this.detailTable.getColumnModel().getColumnCount()) {
            this.detailTable.getColumnModel().
                moveColumn(this.detailTable.getColumnModel().getColumnCount() - 1,
                           this.detailLocColumnIndex);
          }
        }
      }
      if (this.assortedLocColumn != null) {
        boolean found = false;
        for (int j = this.bxiTable.getColumnModel().getColumnCount() - 1; j >= 0; --j) {
          if (this.bxiTable.getColumnModel().getColumn(j).getIdentifier().equals("LOC_NUM")) {
            found = true;
            break;
          }
        }
        if (!found) {
          this.bxiTable.getColumnModel().addColumn(this.assortedLocColumn);
          if (this.assortedLocColumnIndex < this.bxiTable.getColumnModel().getColumnCount()) {
            this.bxiTable.getColumnModel().
                moveColumn(this.bxiTable.getColumnModel().getColumnCount() - 1,
                           this.assortedLocColumnIndex);
          }
        }
      }
      if (this.boxedLocColumn != null) {
        boolean found = false;
        for (int j = this.boxTable.getColumnModel().getColumnCount() - 1; j >= 0; --j) {
          if (this.boxTable.getColumnModel().getColumn(j).getIdentifier().equals("LOC_NUM")) {
            found = true;
            break;
          }
        }
        if (!found) {
          this.boxTable.getColumnModel().addColumn(this.boxedLocColumn);
          if (this.boxedLocColumnIndex < this.boxTable.getColumnModel().getColumnCount()) {
            this.boxTable.getColumnModel().
                moveColumn(this.boxTable.getColumnModel().getColumnCount() - 1,
                           this.boxedLocColumnIndex);
          }
        }
      }
    }
    // Location panels get the note's warehouse only when locations are adopted, so lookups are
    // limited to that warehouse.
    if (locAdopted) {
      this.locationInputPanel.setWarehouseId(warehId);
      this.bxiLocationPanel.setWarehouseId(warehId);
      this.boxLocationPanel.setWarehouseId(warehId);
    }
    this.locationInputPanel.setVisible(locAdopted);
    this.bxiLocationPanel.setVisible(locAdopted);
    this.boxLocationPanel.setVisible(locAdopted);

    boolean confirmable = false;
    boolean redoable = false;
    boolean checkable = false;
    boolean uncheckable = false;
    boolean suspendable = false;
    boolean resumable = false;
    boolean abolishable = false;
    boolean postable = false;
    boolean unpostable = false;
    VariantHolder holderReason = new VariantHolder();

    // While the note has unsaved edits, every workflow action stays disabled, because all the
    // flags keep their false defaults.
    if (!this.isModified()) {
      // With several notes selected, an action is enabled only if it is valid and permitted for
      // every selected note.
      if (this.listTable.getSelectedRowCount() > 1) {
        // The master cursor is walked across rows here. masterLoading is raised and dataset events
        // are switched off so the moves do not trigger detail reloads or row-change handling. The
        // finally block returns to the original row and restores both, even if a permission check
        // throws.
        boolean masterLoading = this.masterLoading;
        this.masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        int savedRow = masterDataSet.getRow();
        try {
          int[] rows = this.listTable.getSelectedRows();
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
            warehId = masterDataSet.getBigDecimal("WAREH_ID");
            progress = masterDataSet.getString("PROGRESS");
            suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
            // The flags start true and are ANDed per row, so a single selected note in the wrong
            // state, or one warehouse the user lacks rights for, disables the action for the whole
            // selection.
            confirmable = confirmable && progress.equals("PG") && !suspended && !cancelled &&
                SysUserPaHelper.validate(
                    null, "PENDING_STOCK_ADJUSTMENT_NOTE_CONFIRM", warehId, holderReason);
            redoable = redoable && progress.equals("CN") && !suspended && !cancelled &&
                SysUserPaHelper.validate(
                    null, "PENDING_STOCK_ADJUSTMENT_NOTE_REDO", warehId, holderReason);
            checkable = checkable && progress.equals("CN") && !suspended && !cancelled &&
                SysUserPaHelper.validate(
                    null, "PENDING_STOCK_ADJUSTMENT_NOTE_CHECK", warehId, holderReason);
            uncheckable = uncheckable && progress.equals("CK") && !suspended && !cancelled &&
                SysUserPaHelper.validate(
                    null, "PENDING_STOCK_ADJUSTMENT_NOTE_UNCHECK", warehId, holderReason);
            // Suspending is refused once the note is posted (PS), as well as when it is already
            // suspended or cancelled.
            suspendable = suspendable && !suspended && !cancelled && !progress.equals("PS") &&
                SysUserPaHelper.validate(
                    null, "PENDING_STOCK_ADJUSTMENT_NOTE_SUSPEND", warehId, holderReason);
            resumable = resumable && suspended && !cancelled &&
                SysUserPaHelper.validate(
                    null, "PENDING_STOCK_ADJUSTMENT_NOTE_RESUME", warehId, holderReason);
            // Abolish ignores the suspended flag. It is limited to the pre-post stages PG, CN and
            // CK.
            abolishable = abolishable && !cancelled &&
                (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) &&
                SysUserPaHelper.validate(
                    null, "PENDING_STOCK_ADJUSTMENT_NOTE_ABOLISH", warehId, holderReason);
            postable = postable && progress.equals("CK") && !suspended && !cancelled &&
                SysUserPaHelper.validate(
                    null, "PENDING_STOCK_ADJUSTMENT_NOTE_POST", warehId, holderReason);
            unpostable = unpostable && progress.equals("PS") && !suspended && !cancelled &&
                SysUserPaHelper.validate(
                    null, "PENDING_STOCK_ADJUSTMENT_NOTE_UNPOST", warehId, holderReason);
          }
        }
        finally {
          masterDataSet.goToRow(savedRow);
          masterDataSet.enableDataSetEvents(true);
          this.masterLoading = masterLoading;
        }
      }
      else {
        confirmable = progress.equals("PG") && !suspended && !cancelled &&
            SysUserPaHelper.validate(
                null, "PENDING_STOCK_ADJUSTMENT_NOTE_CONFIRM", warehId, holderReason);
        redoable = progress.equals("CN") && !suspended && !cancelled &&
            SysUserPaHelper.validate(
                null, "PENDING_STOCK_ADJUSTMENT_NOTE_REDO", warehId, holderReason);
        checkable = progress.equals("CN") && !suspended && !cancelled &&
            SysUserPaHelper.validate(
                null, "PENDING_STOCK_ADJUSTMENT_NOTE_CHECK", warehId, holderReason);
        uncheckable = progress.equals("CK") && !suspended && !cancelled &&
            SysUserPaHelper.validate(
                null, "PENDING_STOCK_ADJUSTMENT_NOTE_UNCHECK", warehId, holderReason);
        suspendable = !suspended && !cancelled && !progress.equals("PS") &&
            SysUserPaHelper.validate(
                null, "PENDING_STOCK_ADJUSTMENT_NOTE_SUSPEND", warehId, holderReason);
        resumable = suspended && !cancelled &&
            SysUserPaHelper.validate(
                null, "PENDING_STOCK_ADJUSTMENT_NOTE_RESUME", warehId, holderReason);
        abolishable = !cancelled &&
            (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) &&
            SysUserPaHelper.validate(
                null, "PENDING_STOCK_ADJUSTMENT_NOTE_ABOLISH", warehId, holderReason);
        // For a single note, post is also allowed with the STOCK_IN_PRODUCT_CLASS_ADJUST
        // permission as an alternative. The multi-row branch checks only the post permission.
        postable = progress.equals("CK") && !suspended && !cancelled &&
            (SysUserPaHelper.validate(
                 null, "PENDING_STOCK_ADJUSTMENT_NOTE_POST", warehId, holderReason) ||
             SysUserPaHelper.validate(
                 null, "STOCK_IN_PRODUCT_CLASS_ADJUST", warehId, holderReason));
        unpostable = progress.equals("PS") && !suspended && !cancelled &&
            SysUserPaHelper.validate(
                null, "PENDING_STOCK_ADJUSTMENT_NOTE_UNPOST", warehId, holderReason);
      }
    }

    // Flip each action first so the final setEnabled always fires a change notification
    this.confirmAction.setEnabled(!confirmable);
    this.redoAction.setEnabled(!redoable);
    this.checkAction.setEnabled(!checkable);
    this.uncheckAction.setEnabled(!uncheckable);
    this.suspendAction.setEnabled(!suspendable);
    this.resumeAction.setEnabled(!resumable);
    this.abolishAction.setEnabled(!abolishable);
    this.postAction.setEnabled(!postable);
    this.unpostAction.setEnabled(!unpostable);
    this.confirmAction.setEnabled(confirmable);
    this.redoAction.setEnabled(redoable);
    this.checkAction.setEnabled(checkable);
    this.uncheckAction.setEnabled(uncheckable);
    this.suspendAction.setEnabled(suspendable);
    this.resumeAction.setEnabled(resumable);
    this.abolishAction.setEnabled(abolishable);
    this.postAction.setEnabled(postable);
    this.unpostAction.setEnabled(unpostable);
  }

  @Override
  protected void showDetailStatus() {
    boolean assortedForm = masterDataSet.getString("STK_FORM").equals(StockForm.ASSORTED);
    boolean boxedForm = masterDataSet.getString("STK_FORM").equals(
        StockForm.ASSORTED_BOXED) ||
        masterDataSet.getString("STK_FORM").equals(StockForm.BULK_BOXED);
    // Exactly one detail dataset is editable per stock form. Boxed forms (assorted-boxed or
    // bulk-boxed) edit boxes, plain assorted edits the assorted set, and anything else edits the
    // main detail. These must be set before super.showDetailStatus(), which reads them.
    this.detailEditables.put(detailDataSet, !assortedForm && !boxedForm);
    this.detailEditables.put(bxiDataSet, assortedForm && !boxedForm);
    this.detailEditables.put(boxDataSet, boxedForm);

    super.showDetailStatus();
    // Importing from a data collector needs detail insertion to be allowed, plus both a device and
    // a format file with non-empty values.
    boolean importable = this.detailNewAction.isEnabled() &&
        this.dataCollectorDevice != null && this.dataCollectorDevice.length() > 0 &&
        this.dataCollectorFormatFile != null &&
        this.dataCollectorFormatFile.length() > 0;
    // The same enable-flip as in showRowStatus, so listeners always see a change.
    this.detailImportFromDcAction.setEnabled(!importable);
    this.detailImportFromDcAction.setEnabled(importable);
  }

  protected void initializeFilter(DataSet filterSet) {
    // A zero or negative dateRangeDays (it starts at -1) leaves both filter dates untouched.
    if (this.dateRangeDays > 0) {
      Calendar calendar = Calendar.getInstance();
      String dataviewColumnId = "DOC_DATE#TO_DATE";
      if (filterSet.hasColumn(dataviewColumnId) != null) {
        filterSet.setDate(dataviewColumnId, new Date(calendar.getTimeInMillis()));
      }
      dataviewColumnId = "DOC_DATE#FROM_DATE";
      if (filterSet.hasColumn(dataviewColumnId) != null) {
        // The range is inclusive of today, so it moves back one day fewer than dateRangeDays. With
        // 7, the start is today minus 6 days, giving seven calendar days. With 1, both ends are
        // today.
        calendar.add(Calendar.DAY_OF_MONTH, -(this.dateRangeDays - 1));
        filterSet.setDate(dataviewColumnId, new Date(calendar.getTimeInMillis()));
      }
    }
  }

  protected void detailBatch() {
    RecordSet selectedProductSet;
    if ( (selectedProductSet = ProductSelectDialog.select(this, null, true, false)) != null) {
      // A blank new row with no product is discarded rather than posted, so it cannot fail
      // validation. Any other pending edit is posted before rows are appended.
      if (this.detailDataSet.isEditingNewRow() && this.detailDataSet.isNull("PROD_ID")) {
        this.detailDataSet.cancel();
      }
      else {
        this.detailDataSet.post();
      }

      // Each selected product becomes its own new row with quantity 1. The product record is kept
      // in a field while the row is filled in.
      for (int i = 0; i < selectedProductSet.recordCount(); ++i) {
        this.productRecord = selectedProductSet.getRecord(i);
        this.detailDataSet.insertRow(false);
        this.detailDataSet.setString("PROD_CODE",
                                     this.productRecord.getField("PROD_CODE").getString());
        this.detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);

        this.detailDataSet.post();
      }
    }
  }

  protected void prepareReport() {
    VariantHolder errorMessage = new VariantHolder();
    // If registering the print fails, the report is stopped by throwing the returned message.
    if (!DocPrintHelper.register(
        "SPA",
        masterDataSet.getBigDecimal("UNIT_ID"),
        masterDataSet.getString("SPA_NUM"),
        errorMessage)) {
      throw new RuntimeException( (String) errorMessage.value);
    }
  }

  protected Object buildReportDataSource(String reportNum) {
    // The report property detailIndex is 1-based. For example, "2" selects the second detail
    // dataset (list index 1).
    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
        "SPA", reportNum, "detailIndex")) - 1);
  }

  @Override
  protected void validateMaster(ReadWriteRow masterRow, ReadRow oldMasterRow) throws
      Exception {
    super.validateMaster(masterRow, oldMasterRow);

    // Warehouse and stock type are required. The exception carries the input component so that
    // field can be focused.
    if (masterRow.getString("WAREH_NUM").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("WAREH_NUM"),
                                        warehNumField);
    }
    if (masterRow.getString("STK_TYPE").length() == 0) {
      throw new ColumnRequiredException(masterRow.getColumn("STK_TYPE"),
                                        stkTypeComboBox);
    }
    // Adopting locations is rejected for stock types BK and IT. Focus moves to the stock type box
    // before the error is raised.
    if (BoolStr.getBoolean(masterRow.getString("LOC_ADOPTED")) &&
        (masterRow.getString("STK_TYPE").equals("BK") ||
         masterRow.getString("STK_TYPE").equals("IT"))) {
      stkTypeComboBox.requestFocusInWindow();
      throw new Exception(MessageFormat.format(
          DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"),
          DataModel.getDefault().getCaption("SPA.STK_TYPE")));
    }
    // An empty stock form defaults to bulk, so the form checks above always have a value to
    // compare.
    if (masterRow.getString("STK_FORM").length() == 0) {
      masterRow.setString("STK_FORM", StockForm.BULK);
    }
  }
}
