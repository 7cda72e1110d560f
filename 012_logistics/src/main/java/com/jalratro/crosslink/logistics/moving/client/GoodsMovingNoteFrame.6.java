package com.jalratro.crosslink.logistics.moving.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GoodsMovingNoteFrame
	extends MasterDetailFrame {
// = UI Components
  private JLabel statusLabel;
  private JdbTextField warehNumField;
  private JdbComboBox allocStkFormCombo;
  private JdbComboBox destStkFormCombo;
  private JdbComboBox actStkFormCombo;
  private JCheckBox autoCheckBox;

  private JLabel bxiHintLabel;
  private JLabel infoLabel;
  private JPanel assortedPanel;
  private JButton addButton;
  private JButton bxiDeleteButton;
  private JButton boxClearButton;
  private JButton boxDeleteButton;
  private JPanel boxPanel2;

  private StorageDataSet bxiDataSet2;
  private StorageDataSet boxDataSet;
  private StorageDataSet gmnTypeDataSet;
// = INTERNAL DATA
  private TdDataSet bxiDataSet;
  private TdDataSet boxDetailDataSet;
  private Record currentProductRecord = null;
  private boolean boxFilling = false;
// == Stock form alternative control
  private GmnTypeControl typeControl=new GmnTypeControl();
  private int currentRow = -1;
  private ConfirmAction confirmAction=new ConfirmAction();
  private RedoAction redoAction=new RedoAction();
  private SuspendAction suspendAction=new SuspendAction();
  private ResumeAction resumeAction=new ResumeAction();
  private AbolishAction abolishAction=new AbolishAction();
  private ExecuteAction executeAction=new ExecuteAction();
  private ReverseExecuteAction reverseExecuteAction=new ReverseExecuteAction();
  private JPanel contentPanel;

  // * Row status show *
  // Update any correlated component's status according to the current row status of the table
  @Override
  protected void showRowStatus() {
    // The stock-form alternatives are not reloaded while boxes are being filled. The flags loaded
    // earlier stay in force.
    if (!boxFilling) {
      typeControl.load(masterDataSet.getString("GMN_TYPE"), gmnTypeDataSet);
    }

    // A fix to the stock form could eliminate the alternative possibilities
    allocStkFormCombo.setEnabled(masterDataSet.isEnableUpdate() & typeControl.allocStkFormAlt);
    destStkFormCombo.setEnabled(masterDataSet.isEnableUpdate() & typeControl.destStkFormAlt);
    actStkFormCombo.setEnabled(masterDataSet.isEnableUpdate() & typeControl.actStkFormAlt);

    // Enable or disable the corresponding panels explicitly by setting the enabled property of the
    // corresponding tabs of their host tabbed pane. To guard the invisible ones being figured out
    // as editing objects by the operator.
    boolean isAssorted = StockForm.ASSORTED.equals(masterDataSet.getString("ACT_STK_FORM")) |
        StockForm.ASSORTED_BOXED.equals(masterDataSet.getString("ACT_STK_FORM"));
    boolean isBoxTab = StockForm.BULK_BOXED.equals(masterDataSet.getString("ACT_STK_FORM")) |
        StockForm.ASSORTED_BOXED.equals(masterDataSet.getString("ACT_STK_FORM"));

    // The selection moves off the assorted tab before that tab is disabled, so the disabled tab is
    // never left as the active one.
    if (!isAssorted && detailPane.getSelectedComponent() == assortedPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }

    detailPane.setEnabledAt(detailPane.indexOfComponent(assortedPanel), isAssorted);
    detailPane.setEnabledAt(detailPane.indexOfComponent(boxPanel2), isBoxTab);

    // Visual control
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean disposed = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    infoLabel.setVisible(suspended);
    bxiHintLabel.setVisible(disposed);

    // determines what and which buttons to control

    // = Availability Calculation by a Row
    boolean canConfirm = false;
    boolean canRedo = false;
    boolean canSuspend = false;
    boolean canResume = false;
    boolean canAbolish = false;
    boolean canExecute = false;
    boolean canReverseExecute = false;

    // Create a holder
    VariantHolder vh = new VariantHolder();
    BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");

    // While the note has unsaved edits, every workflow action stays disabled because all the flags
    // keep their initial false.
    if (!isModified()) {
      if (this.listTable.getSelectedRowCount() > 1) { // With several rows selected, an action is available only if it is for every selected row
        // While several rows are selected, an action stays on only if it is allowed for every
        // selected row, so the checks are ANDed across the selection.
        boolean isMasterLoading = masterLoading;
        // The loading flag is raised and dataset events are switched off so that stepping through
        // the selected rows does not fire row-change handling or re-enter this method. The
        // previous flag value is kept so it can be restored exactly.
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        int row = masterDataSet.getRow();
        try {
          // Every flag starts true so the AND over the selected rows can only clear it. Once a
          // flag is false, short-circuiting skips the permission check for the remaining rows.
          canConfirm = canRedo = canSuspend = canResume = canAbolish = canExecute =
              canReverseExecute = true;
          int[] selectRows = this.listTable.getSelectedRows();
          for (int rowIndex:selectRows) {
            masterDataSet.goToRow(rowIndex);
            BigDecimal mWarehId = masterDataSet.getBigDecimal("WAREH_ID");
            String mProgress = masterDataSet.getString("PROGRESS");
            boolean mSuspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            boolean mDisposed = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

            canConfirm = canConfirm &&
                mProgress.equals("PG") && !mSuspended && !mDisposed &&
                SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_CONFIRM", mWarehId, vh);
            canRedo = canRedo &&
                mProgress.equals("CN") && !mSuspended && !mDisposed &&
                SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_REDO", mWarehId, vh);
            canExecute = canExecute &&
                mProgress.equals("CN") && !mSuspended && !mDisposed &&
                SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_EXECUTE", mWarehId, vh);
            canReverseExecute = canReverseExecute &&
                mProgress.equals("EX") && !mSuspended && !mDisposed &&
                SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_REVERSE_EXECUTE", mWarehId, vh);
            // A note cannot be suspended once it is executed ("EX"). It can be abolished only
            // while it is in "PG" or "CN".
            canSuspend = canSuspend &&
                !mSuspended && !mDisposed && !mProgress.equals("EX") &&
                SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_SUSPEND", mWarehId, vh);
            canResume = canResume &&
                mSuspended && !mDisposed &&
                SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_RESUME", mWarehId, vh);
            canAbolish = canAbolish &&
                !mDisposed && (mProgress.equals("PG") || mProgress.equals("CN")) &&
                SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_ABOLISH", mWarehId, vh);
          }
        } finally {
          // The original row, the events and the loading flag are restored even if a check throws,
          // so the frame is left on the row the user had selected.
          masterDataSet.goToRow(row);
          masterDataSet.enableDataSetEvents(true);
          this.masterLoading = isMasterLoading;
        }
      } else {

        canConfirm = progress.equals("PG") && !suspended && !disposed &&
            SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_CONFIRM", warehId, vh);

        canRedo = progress.equals("CN") && !suspended && !disposed &&
            SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_REDO", warehId, vh);
        canExecute = progress.equals("CN") && !suspended && !disposed &&
            SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_EXECUTE", warehId, vh);
        canReverseExecute = progress.equals("EX") && !suspended && !disposed &&
            SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_REVERSE_EXECUTE", warehId, vh);
        canSuspend = !suspended && !disposed && !progress.equals("EX") &&
            SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_SUSPEND", warehId, vh);
        canResume = suspended && !disposed &&
            SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_RESUME", warehId, vh);
        canAbolish = !disposed && (progress.equals("PG") || progress.equals("CN")) &&
            SysUserPaHelper.validate(null, "GOODS_MOVING_NOTE_ABOLISH", warehId, vh);
      }
    }

    // Each action is first set to the opposite state, then to the final one
    confirmAction.setEnabled(!canConfirm);
    confirmAction.setEnabled(canConfirm);

    redoAction.setEnabled(!canRedo);
    redoAction.setEnabled(canRedo);

    suspendAction.setEnabled(!canSuspend);
    suspendAction.setEnabled(canSuspend);

    resumeAction.setEnabled(!canResume);
    resumeAction.setEnabled(canResume);

    abolishAction.setEnabled(!canAbolish);
    abolishAction.setEnabled(canAbolish);

    executeAction.setEnabled(!canExecute);
    executeAction.setEnabled(canExecute);

    reverseExecuteAction.setEnabled(!canReverseExecute);
    reverseExecuteAction.setEnabled(canReverseExecute);

    // 各个数据集行状态改变时应有的通用变化
    if (this.autoCheckBox.isSelected()) {
      boxDetailDataSet.getColumn("FROM_LOC_NUM").setVisible(1);
      boxDetailDataSet.getColumn("TO_LOC_NUM").setVisible(1);
    }
    else {
      detailDataSet.getColumn("FROM_LOC_NUM").setVisible(1);
      detailDataSet.getColumn("TO_LOC_NUM").setVisible(1);
    }

    if (isAssorted) {
      bxiDataSet.getColumn("FROM_LOC_NUM").setVisible(1);
      bxiDataSet.getColumn("TO_LOC_NUM").setVisible(1);
    }
    if (isBoxTab) {
      boxDataSet.getColumn("FROM_LOC_NUM").setVisible(1);
      boxDataSet.getColumn("TO_LOC_NUM").setVisible(1);
    }

  }

  // * Row status showDisplay *
  // Update any correlated component's status according to the current row status of DetailDataSet
  @Override
  protected void showDetailStatus() {
    // Tune availabilities of the row data according to the status
    String actForm = masterDataSet.getString("ACT_STK_FORM");
    boolean isAssorted = actForm.equals(StockForm.ASSORTED_BOXED) || actForm.equals(StockForm.ASSORTED);
    boolean isBoxTab = actForm.equals(StockForm.ASSORTED_BOXED) || actForm.equals(StockForm.BULK_BOXED);
    // Only one kind of detail is editable per actual stock form. Plain details are editable for
    // non-assorted, non-boxed forms, box-item details for assorted forms that are not boxed, and
    // box details for any boxed form.
    detailEditables.put(detailDataSet, !isAssorted && !isBoxTab);
    detailEditables.put(bxiDataSet, isAssorted && !isBoxTab);
    detailEditables.put(boxDataSet, isBoxTab);

    // The base class sets the buttons first. The allocation checks below can then only turn
    // buttons off on top of it.
    super.showDetailStatus();

    // Rows and documents that already have allocations cannot be deleted or cleared
    if (detailDataSet.getBigDecimal("ALLOC_QTY").compareTo(BigDecimal.ZERO) > 0) {
      this.detailDeleteButton.setEnabled(false);
    }
    if (masterDataSet.getBigDecimal("TTL_ALLOC_QTY").compareTo(BigDecimal.ZERO) > 0) {
      this.detailClearButton.setEnabled(false);
    }
    if (bxiDataSet2.getBigDecimal("ALLOC_BOX").compareTo(BigDecimal.ZERO) > 0) {
      this.bxiDeleteButton.setEnabled(false);
    }

    if (boxDataSet.getBigDecimal("ALLOC_BOX").compareTo(BigDecimal.ZERO) > 0) {
      this.boxDeleteButton.setEnabled(false);
    }
    if (masterDataSet.getBigDecimal("TTL_ALLOC_BOX").compareTo(BigDecimal.ZERO) > 0) {
      this.addButton.setEnabled(false);
      this.boxClearButton.setEnabled(false);
    }

    // The allocation stock form may change while there is no GMA number or no allocation stock form yet
    if (warehNumField.isEditable() && (!(masterDataSet.getString("GMA_NUM").length() > 0) ||
                                                    !(masterDataSet.getString("ALLOC_STK_FORM").length() > 0))){
        allocStkFormCombo.setEnabled(true);
    } else {
        allocStkFormCombo.setEnabled(false);
    }

    // The actual stock form can be chosen only while no actual quantity is recorded, meaning the
    // total is zero or less, or while no form is set yet.
    if (warehNumField.isEditable() && ((masterDataSet.getBigDecimal("TTL_ACT_QTY").compareTo(BigDecimal.ZERO) <=
            0)||!(masterDataSet.getString("ACT_STK_FORM").length() > 0))) {
       actStkFormCombo.setEnabled(true);
    } else {
       actStkFormCombo.setEnabled(false);
    }
  }

  protected void initializeFilter(DataSet filter) {
	// The default date filter applies only when currentRow is positive, and the initial -1 applies
	// none. The range covers currentRow days ending today. For example, with 7 the range runs from
	// today minus 6 days to today.
	if (currentRow > 0) {
	      Calendar cal = Calendar.getInstance();
	      String colId = "DOC_DATE#TO_DATE";

	      if (filter.hasColumn(colId) != null) {
	        filter.setDate(colId, new Date(cal.getTimeInMillis()));
	      }

	      colId = "DOC_DATE#FROM_DATE";
	      if (filter.hasColumn(colId) != null) {
	        // The calendar already holds today, so subtracting currentRow - 1 makes both end days
	        // count.
	        cal.add(Calendar.DATE, -(currentRow - 1));
	        filter.setDate(colId, new Date(cal.getTimeInMillis()));
	      }
	    }
  }

  protected void detailBatch() {
    RecordSet rs = null;
    if ( (rs = ProductSelectDialog.select(this, null, true, false)) != null) {

      // An untouched new row with no product is dropped rather than posted. Any other pending edit
      // is posted before the batch rows are inserted.
      if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
        detailDataSet.cancel();
      }
      else {
        detailDataSet.post();
      }
      // add new filling each row
      for (int i = 0; i < rs.recordCount(); i++) {
        currentProductRecord = rs.getRecord(i);
        // Each selected product becomes a new posted row with an allocated and actual quantity of
        // 1. The record is kept in currentProductRecord while the row is filled.
        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE",
                                currentProductRecord.getField("PROD_CODE").getString());
        detailDataSet.setBigDecimal("ALLOC_QTY", new BigDecimal(1));
        detailDataSet.setBigDecimal("ACT_QTY", new BigDecimal(1));
        detailDataSet.post();
      }
    }
  }

   protected void prepareReport() {
	      VariantHolder error = new VariantHolder();
	      // Printing goes ahead only if the note registers with the print helper. On failure, the
	      // helper's error text is raised as a runtime exception.
	      if (!DocPrintHelper.register("GMN",
	    		  masterDataSet.getBigDecimal("UNIT_ID"), 
	    		  masterDataSet.getString("GMN_NUM"),
	                                   error)) {
	        throw new RuntimeException( (String) error.value);
	      }
	    }

  protected Object buildReportDataSource(String reportCode) {
	  // The report property gives a 1-based detail index. "1" selects the first detail dataset. A
	  // missing or non-numeric value makes parseInt throw.
	  String detailIndex = ReportBuilder.getProperty("GMN", reportCode, "detailIndex");
      return detailDataSets.get(Integer.parseInt(detailIndex) - 1);
  }  
  
@Override
protected void validateMaster(ReadWriteRow row, ReadRow paraRow) throws Exception {
    // Required fields are checked in a fixed order, and only the first empty one is reported with
    // focus on its editor. The three stock form descriptions come first, then the warehouse
    // number.
    if (row.getString("ALLOC_STK_FORM_DESC").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("ALLOC_STK_FORM_DESC"), allocStkFormCombo);
    }
    if (row.getString("ACT_STK_FORM_DESC").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("ACT_STK_FORM_DESC"), actStkFormCombo);
    }
    if (row.getString("DEST_STK_FORM_DESC").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("DEST_STK_FORM_DESC"), destStkFormCombo);
    }
    
    if (row.getString("WAREH_NUM").length() == 0) {
        throw new ColumnRequiredException(row.getColumn("WAREH_NUM"), warehNumField);
    }
}
}
