package com.jalratro.crosslink.logistics.stocktake.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.types.StockForm;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.table.TableColumn;

public class StockAdjustmentNoteFrame extends MasterDetailFrame {
  private TdDataSet bxiDataSet;
  private TdDataSet detailTdDataSet;
  private boolean editable;
  private boolean bxiFreezeAtWrong;
  private boolean boxFreezeAtWrong;
  private boolean bxiUnitVisible = false;
  private boolean freeProductBxiEnabled = true;
  private boolean bulkBxiEnabled = true;
  private String productBxiDisplayMode = "";
  private String productInputStockLimit;
  private String bxiStockLimit;
  private TableColumn boxColumn = null;
  private int boxColumnIndex = -1;
  private TableColumn bxiColumn = null;
  private int bxiColumnIndex = -1;
  private TableColumn batchColumn = null;
  private int batchColumnIndex = -1;

  /**
   * prepared
   *
   * @param result Object
   * @throws Exception
   */
  protected void prepared(Object result) throws Exception {
    // The result is an array of at least eleven entries in a fixed order: record sets 0 to 5, 9
    // and 10, the expanded spec values in 6, captions in 7 and the default spec in 8.
    Object[] resultArray = (Object[])result;
    DataSetHelper.loadFromRecordSet(flagCodeDataSet, (RecordSet)resultArray[0]);
    DataSetHelper.loadFromRecordSet(productDataSet, (RecordSet)resultArray[1]);
    DataSetHelper.loadFromRecordSet(auxDataSet, (RecordSet)resultArray[2]);
    DataSetHelper.loadFromRecordSet(bxiBatchDataSet,
                                    (RecordSet)resultArray[3]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet)resultArray[4]);
    DataSetHelper.loadFromRecordSet(batchDataSet, (RecordSet)resultArray[5]);

    DataSetHelper.loadFromRecordSet(unitDataSet,(RecordSet) resultArray[10]);
    // Product class columns are copied into the detail rows; the extender may append more names to
    // this buffer before it is used in the key columns below.
    StringBuffer productClassColumns = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");
    DocProductClassColumnsExtender.extend(extenderKey, detailDataSet,
        productClassColumns, null);
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");


    // Both pivot datasets expand on SPEC_NUM, taking the spec values, captions and default from
    // the same result entries 6, 7 and 8.
    detailTdDataSet.setKeyColumns(new String[] {
                                  "PROD_CLS_CODE:*=" + productClassColumns.toString(),
                                  "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                                  "LOC_NUM:#*=LOC_ID",
                                  "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                                  "EDITION:#*=EDITION_DESC",
                                  "*=REMARKS;ROW_NUM;MAX_ROW_NUM"
    });
    detailTdDataSet.setValueColumns(new String[] {"QTY=#S"});
    detailTdDataSet.setEnabledValueColumns(new String[] {"QTY"});
    detailTdDataSet.setExpandedKeyValues( (ArrayList) resultArray[6]);
    detailTdDataSet.setExpandedKeyCaptions( (HashMap) resultArray[7]);
    detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailTdDataSet.setDefaultExpandedKeyValue( (Variant) resultArray[8]);
    // This read-only setting on QTY is overridden later in this method, which always sets QTY back
    // to writable.
    adjustDataSet.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);
    StringBuffer productClassColumns2 = new StringBuffer(
        "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;BXI_UNIT_ID;BXI_UNIT_CODE;BXI_UNIT_NAME");
    DocProductClassColumnsExtender.extend(extenderKey, adjustDataSet,
        productClassColumns2, null);
    if (bulkBxiEnabled) {
      adjustDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      adjustDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      productBxiInputPanel.setBulkBxiEnabled(true);
    }
    if (productBxiDisplayMode.equalsIgnoreCase("N") ||
        productBxiDisplayMode.equalsIgnoreCase("B")) {
            adjustDataSet.getColumn("SAT_NAME").setVisible(1);
    }

    // Quantity in the box-item view is shown when free box items are enabled or the display mode
    // is anything other than N; the same flag drives the value column format and the detail part
    // of the input panel.
    boolean bxiQtyVisible = freeProductBxiEnabled ||
                            !productBxiDisplayMode.equalsIgnoreCase("N");

        bxiDataSet.setKeyColumns(new String[] {
        "PROD_CLS_CODE:*=" + productClassColumns2.toString(),
        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
        "EDITION:#*=EDITION_DESC",
        "LOC_NUM:#*=LOC_ID",
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
        "*=BOX;BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM"
    });

    // The leading "#" in the value column spec depends on bxiQtyVisible, so "QTY=#S" or "QTY=S" is
    // built here.
    bxiDataSet.setValueColumns(new String[] {"QTY=" + (bxiQtyVisible ? "#" : "") + "S"});
    bxiDataSet.setEnabledValueColumns(new String[] {"QTY"});
    bxiDataSet.setExpandedKeyValues( (ArrayList) resultArray[6]);
    bxiDataSet.setExpandedKeyCaptions( (HashMap) resultArray[7]);
    bxiDataSet.setExpandedKeyName("SPEC_NUM");
    bxiDataSet.setDefaultExpandedKeyValue( (Variant) resultArray[8]);
    // Chain the existing calc listener and compute BOX_QTY from BOX and the summed quantity
    try {
      // Only one calc listener is kept on the dataset, so the one already installed is taken out
      // here and called first from the new one; removing it without chaining would drop whatever
      // fields it computes.
      final CalcFieldsListener previousListener = this.bxiDataSet.
          getCalcFieldsListener();
      if (previousListener != null) {
        this.bxiDataSet.removeCalcFieldsListener(previousListener);
      }

      this.bxiDataSet.addCalcFieldsListener(
          new CalcFieldsListener() {
        public void calcFields(ReadRow readRow, DataRow dataRow,
                               boolean nonCalcCol) {
          // The earlier listener runs before BOX_QTY is set, so any value it computes for QTY$SUM
          // is already in dataRow when the product is taken.
          if (previousListener != null) {
            previousListener.calcFields(readRow, dataRow, nonCalcCol);
          }

          // BOX_QTY is BOX times the summed quantity column QTY$SUM, for example BOX 3 and QTY$SUM
          // 12 give 36; a null BOX gives a null BOX_QTY rather than zero.
          if (readRow.isNull("BOX")) {
            dataRow.setAssignedNull("BOX_QTY");
          } else {
            dataRow.setBigDecimal("BOX_QTY",
                                  readRow.getBigDecimal("BOX").multiply(dataRow.
                getBigDecimal("QTY$SUM")));
          }
        }
      });
    } catch (Exception ex) {
    }
    boxSumLabel.setColumnName("BOX_SUM");
    batchValueLabel.setColumnName("BOX_QTY_SUM");

    adjustDataSet.getColumn("QTY").setReadOnly(false);
    DataSetHelper.loadFromRecordSet(boxDataSet2, (RecordSet)resultArray[9]);
    dataSetFilterPanel.getVariables().put("PRIV_WAREH",
                                          "STOCK_ADJUSTMENT_NOTE_VIEW");
    // Each default option is turned on by clicking its check box, so the same listener code runs
    // as for a click by the user.
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) {
      spreadCheckBox.doClick();
    }
    if (BoolStr.getBoolean(SysParameterHelper.getValue(
        "PRODUCT_INPUT_DEFAULT_VISIBLE"))) {
      detailAssisInputCheckBox.doClick();
    }
    if (BoolStr.getBoolean(SysParameterHelper.getValue(
        "PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) {
      bxiAssisCheck.doClick();
    }
    if (BoolStr.getBoolean(SysParameterHelper.getValue(
        "BOX_INPUT_DEFAULT_VISIBLE"))) {
      autoCheckBox.doClick();
    }
    this.productBxiInputPanel.setBxiDetailVisible(bxiQtyVisible);
    productInputPanel.setStockLimit(productInputStockLimit);
    productBxiInputPanel.setStockLimit(bxiStockLimit);
    // The product input panel is given the editable flag as its freeze-at-wrong setting, while the
    // other two panels use their own flags.
    productInputPanel.setFreezeAtWrong(this.editable);
    productBxiInputPanel.setFreezeAtWrong(this.bxiFreezeAtWrong);
    boxInputPanel.setFreezeAtWrong(this.boxFreezeAtWrong);
    // Unit code and name stay in the box-item view only when unit display is enabled.
    if (!this.bxiUnitVisible) {
        this.bxiDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
        this.bxiDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
    }
  }

  /**
   * checkPrivileges
   *
   * @throws Exception
   */
  protected void checkPrivileges() throws Exception {
    // The view, add, modify and delete rights are checked with the unknown id rather than a
    // warehouse; the workflow actions are checked per warehouse when rows are shown.
    VariantHolder priv = new VariantHolder();
    canView = SysUserPaHelper.validate(null,
                                       "STOCK_ADJUSTMENT_NOTE_VIEW",
                                       Global.UNKNOWN_ID, priv);
    canInsert = SysUserPaHelper.validate(null, "STOCK_ADJUSTMENT_NOTE_ADD",
                                         Global.UNKNOWN_ID, priv);
    canModify = SysUserPaHelper.validate(null,
                                         "STOCK_ADJUSTMENT_NOTE_MODIFY",
                                         Global.UNKNOWN_ID, priv);
    canDelete = SysUserPaHelper.validate(null,
                                         "STOCK_ADJUSTMENT_NOTE_DELETE",
                                         Global.UNKNOWN_ID, priv);
  }

  /**
   * canDeleteRow
   *
   * @return boolean
   */
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    // A row can be deleted only in progress PG or CN and only when it is neither suspended nor
    // cancelled.
    if ( (progress.equals("PG") || progress.equals("CN")) && !suspended &&
        !cancelled) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * canModifyRow
   *
   * @return boolean
   */
  @Override
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    // A row can be modified only in progress PG, so a confirmed note in CN can still be deleted
    // but no longer edited.
    if (progress.equals("PG") && !suspended && !cancelled) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * showStatus
   */
  @Override
  protected void showStatus() {
    super.showStatus();
    // With no master rows and no new row being entered, every workflow action is disabled and both
    // status labels are hidden.
    if ( (!masterDataSet.isEditingNewRow()) && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
      postAction.setEnabled(false);
      cancelLabel.setVisible(false);
      infoLabel.setVisible(false);
    }
  }

  @Override
  protected void showRowStatus() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    String stkForm = masterDataSet.getString("STK_FORM");
    BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");
    boolean boxed = stkForm.equals(StockForm.ASSORTED_BOXED) ||
                    stkForm.equals(StockForm.BULK_BOXED);
    boolean assorted = stkForm.equals(StockForm.ASSORTED_BOXED) ||
                       stkForm.equals(StockForm.ASSORTED);

    boolean locAdopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
    // The assorted and box tabs are disabled for stock forms that do not use them; if one of them
    // is selected, the plain detail tab is selected first so a disabled tab is not left showing.
    if (!assorted && detailPane.getSelectedComponent() == assortedPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(assortedPanel), assorted);
    if (!boxed && detailPane.getSelectedComponent() == boxPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(boxPanel), boxed);
    infoLabel.setVisible(suspended);
    cancelLabel.setVisible(cancelled);
    // When locations are not used, the LOC_NUM column is taken out of each of the three tables and
    // kept with its view index, so it can be put back later in the same place.
    if (!locAdopted) {
      // The search stops at the first LOC_NUM found from the right; if none is found, the stored
      // column and index are left as they were.
      for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
        TableColumn tableColumn = detailTable.getColumnModel().getColumn(i);
        if (tableColumn.getIdentifier().equals("LOC_NUM")) {
          boxColumn = tableColumn;
          boxColumnIndex = i;
          detailTable.getColumnModel().removeColumn(tableColumn);
          break;
        }
      }
      for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
        TableColumn tableColumn = bxiTable.getColumnModel().getColumn(i);
        if (tableColumn.getIdentifier().equals("LOC_NUM")) {
          bxiColumn = tableColumn;
          bxiColumnIndex = i;
          bxiTable.getColumnModel().removeColumn(tableColumn);
          break;
        }
      }
      for (int i = boxTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
        TableColumn tableColumn = boxTable.getColumnModel().getColumn(i);
        if (tableColumn.getIdentifier().equals("LOC_NUM")) {
          batchColumn = tableColumn;
          batchColumnIndex = i;
          boxTable.getColumnModel().removeColumn(tableColumn);
          break;
        }
      }
    }
    else {
      // A column is restored only if it was removed before and is not already in the table, so
      // calling this for many rows never adds LOC_NUM twice.
      if (boxColumn != null) {
        boolean has = false;
        for (int i = detailTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
          TableColumn tableColumn = detailTable.getColumnModel().getColumn(i);
          if (tableColumn.getIdentifier().equals("LOC_NUM")) {
            has = true;
            break;
          }
        }
        if (!has) {
          detailTable.getColumnModel().addColumn(boxColumn);
          // The column is moved back to its old index only while that index still exists;
          // otherwise it stays last, where addColumn put it.
          if (boxColumnIndex < detailTable.getColumnModel().getColumnCount()) {
            detailTable.getColumnModel().moveColumn(detailTable.getColumnModel().
                getColumnCount() - 1, boxColumnIndex);
          }
        }
      }
      if (bxiColumn != null) {
        boolean has = false;
        for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
          TableColumn tableColumn = bxiTable.getColumnModel().getColumn(i);
          if (tableColumn.getIdentifier().equals("LOC_NUM")) {
            has = true;
            break;
          }
        }
        if (!has) {
          bxiTable.getColumnModel().addColumn(bxiColumn);
          if (bxiColumnIndex < bxiTable.getColumnModel().getColumnCount()) {
            bxiTable.getColumnModel().moveColumn(bxiTable.getColumnModel().
                getColumnCount() - 1, bxiColumnIndex);
          }
        }
      }
      if (batchColumn != null) {
        boolean has = false;
        for (int i = boxTable.getColumnModel().getColumnCount() - 1; i >= 0; i--) {
          TableColumn tableColumn = boxTable.getColumnModel().getColumn(i);
          if (tableColumn.getIdentifier().equals("LOC_NUM")) {
            has = true;
            break;
          }
        }
        if (!has) {
          boxTable.getColumnModel().addColumn(batchColumn);
          if (batchColumnIndex < boxTable.getColumnModel().getColumnCount()) {
            boxTable.getColumnModel().moveColumn(boxTable.getColumnModel().
                getColumnCount() - 1, batchColumnIndex);
          }
        }
      }
    }
    // The warehouse is given to the location panels only when locations are used; they are hidden
    // in the other case.
    if (locAdopted) {
      locationInputPanel.setWarehouseId(warehId);
      bxiLocationInputPanel.setWarehouseId(warehId);
      boxLocationPanel.setWarehouseId(warehId);
    }
    locationInputPanel.setVisible(locAdopted);
    bxiLocationInputPanel.setVisible(locAdopted);
    boxLocationPanel.setVisible(locAdopted);
    boolean confirmEnabled = false;
    boolean redoEnabled = false;
    boolean checkEnabled = false;
    boolean uncheckEnabled = false;
    boolean suspendEnabled = false;
    boolean resumeEnabled = false;
    boolean abolishEnabled = false;
    boolean postEnabled = false;

    VariantHolder priv = new VariantHolder();
    // Workflow actions stay disabled while the frame holds unsaved changes, because every flag
    // below starts false and is only raised inside this branch.
    if (!isModified()) {
      // With several list rows selected, an action is enabled only when every selected note allows
      // it, so each flag starts true and is ANDed row by row.
      if (listTable.getSelectedRowCount() > 1) {
        // The master row is moved through each selection with dataset events off and masterLoading
        // raised, so the moves do not trigger the row-change handling of the frame; the finally
        // block restores the original row, the events and the old masterLoading value even if a
        // check throws.
        boolean masterLoading = this.masterLoading;
        this.masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        int originalRow = masterDataSet.getRow();
        try {
          int[] selectedRows = listTable.getSelectedRows();
          confirmEnabled = true;
          redoEnabled = true;
          checkEnabled = true;
          uncheckEnabled = true;
          suspendEnabled = true;
          resumeEnabled = true;
          abolishEnabled = true;
          postEnabled = true;
          for (int i : selectedRows) {
            masterDataSet.goToRow(i);
            // warehId, progress, suspended and cancelled are reused here for each selected row, so
            // after the loop they no longer describe the current row; nothing after the loop reads
            // them.
            warehId = masterDataSet.getBigDecimal("WAREH_ID");
            progress = masterDataSet.getString("PROGRESS");
            suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
            confirmEnabled = confirmEnabled && progress.equals("PG") &&
                !suspended && !cancelled &&
                SysUserPaHelper.validate(null,
                                         "STOCK_ADJUSTMENT_NOTE_CONFIRM",
                                         warehId, priv);
            redoEnabled = redoEnabled && progress.equals("CN") && !suspended &&
                !cancelled &&
                SysUserPaHelper.validate(null,
                                         "STOCK_ADJUSTMENT_NOTE_REDO",
                                         warehId, priv);
            checkEnabled = checkEnabled && progress.equals("CN") && !suspended &&
                !cancelled &&
                SysUserPaHelper.validate(null,
                                         "STOCK_ADJUSTMENT_NOTE_CHECK",
                                         warehId, priv);
            uncheckEnabled = uncheckEnabled && progress.equals("CK") &&
                !suspended && !cancelled &&
                SysUserPaHelper.validate(null,
                                         "STOCK_ADJUSTMENT_NOTE_UNCHECK",
                                         warehId, priv);
            // Suspend is offered in any progress except PS, and resume does not look at progress
            // at all, only at the suspended flag.
            suspendEnabled = suspendEnabled && !suspended && !cancelled &&
                !progress.equals("PS") &&
                SysUserPaHelper.validate(null,
                                         "STOCK_ADJUSTMENT_NOTE_SUSPEND",
                                         warehId, priv);
            resumeEnabled = resumeEnabled && suspended && !cancelled &&
                SysUserPaHelper.validate(null,
                                         "STOCK_ADJUSTMENT_NOTE_RESUME",
                                         warehId, priv);
            // Abolish does not look at the suspended flag, so a suspended note in PG, CN or CK can
            // still be abolished.
            abolishEnabled = abolishEnabled && !cancelled &&
                (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) &&
                SysUserPaHelper.validate(null,
                                         "STOCK_ADJUSTMENT_NOTE_ABOLISH",
                                         warehId, priv);
            // Posting is allowed with either the post privilege or the product class adjust
            // privilege; every other action needs exactly one privilege code for the note's
            // warehouse.
            postEnabled = postEnabled && progress.equals("CK") && !suspended &&
                !cancelled &&
                (SysUserPaHelper.validate(null,
                                          "STOCK_ADJUSTMENT_NOTE_POST",
                                          warehId, priv) ||
                 SysUserPaHelper.validate(null,
                                          "STOCK_IN_PRODUCT_CLASS_ADJUST",
                                          warehId, priv));
          }
        }
        finally {
          masterDataSet.goToRow(originalRow);
          masterDataSet.enableDataSetEvents(true);
          this.masterLoading = masterLoading;
        }
      }
      else {
        confirmEnabled = progress.equals("PG") && !suspended && !cancelled &&
            SysUserPaHelper.validate(null, "STOCK_ADJUSTMENT_NOTE_CONFIRM", warehId,
                                     priv);
        redoEnabled = progress.equals("CN") && !suspended && !cancelled &&
            SysUserPaHelper.validate(null, "STOCK_ADJUSTMENT_NOTE_REDO", warehId,
                                     priv);
        checkEnabled = progress.equals("CN") && !suspended && !cancelled &&
            SysUserPaHelper.validate(null, "STOCK_ADJUSTMENT_NOTE_CHECK",
                                     warehId, priv);
        uncheckEnabled = progress.equals("CK") && !suspended && !cancelled &&
            SysUserPaHelper.validate(null, "STOCK_ADJUSTMENT_NOTE_UNCHECK",
                                     warehId, priv);
        suspendEnabled = !suspended && !cancelled && !progress.equals("PS") &&
            SysUserPaHelper.validate(null, "STOCK_ADJUSTMENT_NOTE_SUSPEND",
                                     warehId, priv);
        resumeEnabled = suspended && !cancelled &&
            SysUserPaHelper.validate(null, "STOCK_ADJUSTMENT_NOTE_RESUME", warehId,
                                     priv);
        abolishEnabled = !cancelled && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) &&
            SysUserPaHelper.validate(null, "STOCK_ADJUSTMENT_NOTE_ABOLISH",
                                     warehId, priv);
        postEnabled = progress.equals("CK") && !suspended && !cancelled &&
            (SysUserPaHelper.validate(null, "STOCK_ADJUSTMENT_NOTE_POST", warehId,
                                      priv) ||
             SysUserPaHelper.validate(null, "STOCK_IN_PRODUCT_CLASS_ADJUST",
                                      warehId, priv));
      }
    }
    // Each action is first set to the opposite of its target state and then to the target, so
    // every action sees a real change of its enabled property even when the value it ends on is
    // the same as before.
    confirmAction.setEnabled(!confirmEnabled);
    redoAction.setEnabled(!redoEnabled);
    checkAction.setEnabled(!checkEnabled);
    uncheckAction.setEnabled(!uncheckEnabled);
    suspendAction.setEnabled(!suspendEnabled);
    resumeAction.setEnabled(!resumeEnabled);
    abolishAction.setEnabled(!abolishEnabled);
    postAction.setEnabled(!postEnabled);
    confirmAction.setEnabled(confirmEnabled);
    redoAction.setEnabled(redoEnabled);
    checkAction.setEnabled(checkEnabled);
    uncheckAction.setEnabled(uncheckEnabled);
    suspendAction.setEnabled(suspendEnabled);
    resumeAction.setEnabled(resumeEnabled);
    abolishAction.setEnabled(abolishEnabled);
    postAction.setEnabled(postEnabled);

  }

  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private PostAction postAction = new PostAction();

  private JdbTable boxTable;
  private JPanel boxPanel;
  private JdbTable bxiTable;
  private JPanel assortedPanel;
  private JCheckBox spreadCheckBox;
  private JCheckBox detailAssisInputCheckBox;
  private JPanel bottomPanel;
  private JLabel infoLabel;
  private JLabel cancelLabel;
  private ProductInputPanel productInputPanel;
  private LocationInputPanel locationInputPanel;
  private StorageDataSet adjustDataSet;
  private StorageDataSet batchDataSet;
  private StorageDataSet boxDataSet2;
  private StorageDataSet unitDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet bxiBatchDataSet;
  private StorageDataSet auxDataSet;
  private StorageDataSet productDataSet;
  private StorageDataSet flagCodeDataSet;
  private ProductBxiInputPanel productBxiInputPanel;
  private LocationInputPanel bxiLocationInputPanel;
  private JCheckBox bxiAssisCheck;
  private BoxInputPanel boxInputPanel;
  private LocationInputPanel boxLocationPanel;
  private JCheckBox autoCheckBox;
  private JdbLabel batchValueLabel;
  private JdbLabel boxSumLabel;
  private String extenderKey;
}
