package com.jalratro.crosslink.logistics.delivering.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.util.ArrayList;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SpecialDeliveryOrderFrame extends MasterDetailFrame {

  private JdbComboBox modeCombo;

  private JdbComboBox bxiEnabledCombo;

  private JPanel bxiInfoPanel;

  private TableScrollPane detailScrollPane;

  private JdbTable bxiTable;

  private JLabel bxiTtlBoxLabel;

  private JLabel lineCountValue;

  private JPanel bottomPanel;

  private JLabel suspendedLabel;

  private JLabel cancelledLabel;

  private TdDataSet detailTdDataSet;

  private TdDataSet bulkDataSet;

  private StorageDataSet docAttrDataSet;

  private Record currentRecord;

  private boolean bxiEnabled;

  /**
   * This flag and bindOwnerOnFree decide whether bulk eigen strings get the current OWNER_ID bound
   * to them.
   */
  private boolean bindOwnerOnSat = false;

  private boolean bindOwnerOnFree = false;

  private boolean autoCalc = true;

  private String assortedStockUnitUnbinding = null;

  private ArrayList<DataSetAware> dataAwareComponents = new ArrayList<DataSetAware>();

  private int defaultDaysInDocFilter = -1;

  /**
   * The current owner comes from the consumer environment and is compared with owners stored in
   * eigen strings.
   */
  private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

  private ConfirmAction confirmAction = new ConfirmAction();

  private RedoAction redoAction = new RedoAction();

  private CheckAction checkAction = new CheckAction();

  private UncheckAction uncheckAction = new UncheckAction();

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private AbolishAction abolishAction = new AbolishAction();

  private CloseAction closeAction = new CloseAction();

  private ReuseAction reuseAction = new ReuseAction();

  private BxiNewAction bxiNewAction = new BxiNewAction();

  private BxiBatchAction bxiBatchAction = new BxiBatchAction();

  private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

  private BxiClearAction bxiClearAction = new BxiClearAction();

  @Override
  protected void linkDetailDataSets() {
    super.linkDetailDataSets();
    // The bulk data set is registered with its own new, batch, delete and clear actions and its
    // row-count label. docAttrDataSet is added only as a linked detail, without actions.
    detailDataSets.add(bulkDataSet);
    detailNewActions.put(bulkDataSet, bxiNewAction);
    detailBatchActions.put(bulkDataSet, bxiBatchAction);
    detailDeleteActions.put(bulkDataSet, bxiDeleteAction);
    detailClearActions.put(bulkDataSet, bxiClearAction);
    detailRowCountLabels.put(bulkDataSet, lineCountValue);
    detailDataSets.add(docAttrDataSet);
  }

  @Override
  protected void showStatus() {
    super.showStatus();

    if (masterDataSet.isEmpty() && !masterDataSet.isEditingNewRow()) {
      for (DataSetAware d : dataAwareComponents) {
        DataSetHelper.enableDataAwareComponent(d, false);
      }
    }
    else {
      // Components are editable for a new unsaved row, or for an existing row that canModifyRow
      // allows.
      boolean p = masterDataSet.isEditingNewRow() || canModifyRow();
      for (DataSetAware d : dataAwareComponents) {
        DataSetHelper.enableDataAwareComponent(d, p);
      }
    }

    // With no current row and nothing being inserted, every workflow action is switched off
    // regardless of earlier state.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      closeAction.setEnabled(false);
      reuseAction.setEnabled(false);
      abolishAction.setEnabled(false);
    }
  }

  @Override
  protected void showDetailStatus() {
    // The ordinary detail grid is read-only when bulk (BXI) entry is on, so quantities are entered
    // in only one of the two grids.
    boolean isBulk = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    detailEditables.put(detailDataSet, !isBulk);
    super.showDetailStatus();
  }

  @Override
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    // An order is editable only in progress PG, when not suspended or cancelled, and with an empty
    // REL_DOC_NUM. Any related document locks it.
    boolean noImpl = masterDataSet.getString("REL_DOC_NUM").length() == 0;
    if (progress.equals("PG") && !suspended && !cancelled && noImpl)
      return true;
    else
      return false;
  }

  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    // Deletion is wider than modification: CN orders can be deleted too, and REL_DOC_NUM is not
    // consulted.
    if ((progress.equals("PG") || progress.equals("CN")) && !suspended &&
        !cancelled)
      return true;
    else
      return false;
  }

  /**
   * 展示行状态
   */
  @Override
  protected void showRowStatus() {
    // This test reads the field, not the local variable declared below that shadows it; while the
    // field is true, the rest of the row status refresh is skipped.
    if (bxiEnabled) {
      return;
    }
    bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate());
    boolean bxiEnabled = BoolStr
        .getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // When the current row has bulk entry off, the bulk tab is left if it is open and then
    // disabled, so the user is never kept on a disabled tab.
    if (!bxiEnabled && detailPane.getSelectedComponent() ==
        bxiInfoPanel) {
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(bxiInfoPanel),
                            bxiEnabled);

    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr
        .getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr
        .getBoolean(masterDataSet.getString("CANCELLED"));

    BigDecimal warehId = masterDataSet.getBigDecimal("DELIV_WAREH_ID");
    suspendedLabel.setVisible(suspended);
    cancelledLabel.setVisible(cancelled);

    boolean enableConfirmAction = false;
    boolean enableRedoAction = false;
    boolean enableCheckAction = false;
    boolean enableUncheckAction = false;
    boolean enableSuspendAction = false;
    boolean enableResumeAction = false;
    boolean enableCloseAction = false;
    boolean enableReuseAction = false;
    boolean enableAbolishAction = false;
    VariantHolder message = new VariantHolder();

    // Action flags are only computed when there are no unsaved edits; otherwise they all stay
    // false and every workflow action is disabled.
    if (!isModified()) {
      // With several list rows selected, an action is enabled only if it is allowed for every
      // selected row, so each flag starts true and is ANDed row by row.
      if(listTable.getSelectedRowCount() > 1) {
        // The master data set is walked row by row. masterLoading is raised and data set events
        // are suppressed so that moving the cursor does not trigger the usual row-change handling,
        // including a recursive call back into this method.
        boolean saveMasterLoading = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        int oldRow = masterDataSet.getRow();
        try
        {
          int[] selectedRows = listTable.getSelectedRows();
          enableConfirmAction = true;
          enableRedoAction = true;
          enableCheckAction = true;
          enableUncheckAction = true;
          enableSuspendAction = true;
          enableResumeAction = true;
          enableCloseAction = true;
          enableReuseAction = true;
          enableAbolishAction = true;
          int[] rows = selectedRows;
          int rowCount = rows.length;
          for (int index = 0; index < rowCount; index++) {
            int i = rows[index];
            masterDataSet.goToRow(i);
            BigDecimal rowWarehId = masterDataSet.getBigDecimal("DELIV_WAREH_ID");
            String rowProgress = masterDataSet.getString("PROGRESS");
            boolean rowSuspended = BoolStr
                .getBoolean(masterDataSet.getString("SUSPENDED"));
            boolean rowcancelled = BoolStr
                .getBoolean(masterDataSet.getString("CANCELLED"));
            // Permission checks run last in each chain, so SysUserPaHelper.validate is only called
            // for rows that already pass the status tests. Once a flag turns false,
            // short-circuiting skips its check for the remaining rows.
            enableConfirmAction = enableConfirmAction && rowProgress.equals("PG") &&
                !rowSuspended && !rowcancelled && SysUserPaHelper.
                validate(null, "SPECIAL_DELIVERY_ORDER_CONFIRM",
                rowWarehId, message);
            enableRedoAction = enableRedoAction && rowProgress.equals("CN") &&
                !rowSuspended && !rowcancelled && SysUserPaHelper.
                validate(null, "SPECIAL_DELIVERY_ORDER_REDO",
                rowWarehId, message);
            enableCheckAction = enableCheckAction && rowProgress.equals("CN") &&
                !rowSuspended && !rowcancelled && SysUserPaHelper.
                validate(null, "SPECIAL_DELIVERY_ORDER_CHECK",
                rowWarehId, message);
            enableUncheckAction = enableUncheckAction && rowProgress.equals("CK") &&
                !rowSuspended && !rowcancelled && SysUserPaHelper.
                validate(null, "SPECIAL_DELIVERY_ORDER_UNCHECK",
                rowWarehId, message);
            enableSuspendAction = enableSuspendAction && !rowSuspended &&
                !rowcancelled && !rowProgress.equals("DD") &&
                !rowProgress.equals("CL") &&
                SysUserPaHelper.validate(null,
                "SPECIAL_DELIVERY_ORDER_SUSPEND", rowWarehId, message);
            enableResumeAction = enableResumeAction && rowSuspended &&
                !rowcancelled && SysUserPaHelper.
                validate(null, "SPECIAL_DELIVERY_ORDER_RESUME",
                rowWarehId, message);
            // Closing also requires MULTI_IMPL to be true, so orders that are not marked for
            // multiple implementation can never be closed from here.
            enableCloseAction = enableCloseAction && rowProgress.equals("CK") &&
                !rowSuspended && !rowcancelled &&
                BoolStr.getBoolean(masterDataSet.getString("MULTI_IMPL")) &&
                SysUserPaHelper.validate(null,
                "SPECIAL_DELIVERY_ORDER_CLOSE", rowWarehId, message);
            enableReuseAction = enableReuseAction && rowProgress.equals("CL") &&
                !rowSuspended && !rowcancelled && SysUserPaHelper.
                validate(null, "SPECIAL_DELIVERY_ORDER_REUSE",
                rowWarehId, message);
            // Abolish is allowed while not cancelled and in PG, CN or CK, even when suspended,
            // unlike the other progress-changing actions.
            enableAbolishAction = enableAbolishAction && !rowcancelled &&
                (rowProgress.equals("PG") ||
                 rowProgress.equals("CN") ||
                 rowProgress.equals("CK")) &&
                SysUserPaHelper.validate(null,
                "SPECIAL_DELIVERY_ORDER_ABOLISH", rowWarehId, message);
          }
        }
        finally
        {
          // The original row, events and loading flag are restored in finally, so an exception
          // while evaluating a row never leaves the cursor moved or events switched off.
          masterDataSet.goToRow(oldRow);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = saveMasterLoading;
        }
      }else{
      enableConfirmAction = progress.equals("PG") && !suspended && !cancelled &&
          SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_CONFIRM",
                                   warehId, message);
      enableRedoAction = progress.equals("CN") && !suspended && !cancelled &&
          SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_REDO", warehId,
                                   message);
      enableCheckAction = progress.equals("CN") && !suspended && !cancelled &&
          SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_CHECK",
                                   warehId, message);
      enableUncheckAction = progress.equals("CK") && !suspended && !cancelled &&
          SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_UNCHECK",
                                   warehId, message);
      enableSuspendAction = !suspended && !cancelled && !progress.equals("DD") &&
          !progress.equals("CL") &&
          SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_SUSPEND",
                                   warehId, message);
      enableResumeAction = suspended && !cancelled &&
          SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_RESUME",
                                   warehId, message);
      enableCloseAction = progress.equals("CK") && !suspended && !cancelled &&
          BoolStr.getBoolean(masterDataSet.getString("MULTI_IMPL")) &&
          SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_CLOSE",
                                   warehId, message);
      enableReuseAction = progress.equals("CL") && !suspended && !cancelled &&
          SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_REUSE",
                                   warehId, message);
      enableAbolishAction = !cancelled &&
          (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) &&
          SysUserPaHelper.validate(null, "SPECIAL_DELIVERY_ORDER_ABOLISH",
                                   warehId, message);
    }
  }
    // Each action is set to the opposite value and then to the wanted one. Because the last call
    // always wins, the final state is the computed flag, and the first call forces an
    // enabled-state change so that any listener fires even when the value is unchanged.
    confirmAction.setEnabled(!enableConfirmAction);
    confirmAction.setEnabled(enableConfirmAction);
    redoAction.setEnabled(!enableRedoAction);
    redoAction.setEnabled(enableRedoAction);
    checkAction.setEnabled(!enableCheckAction);
    checkAction.setEnabled(enableCheckAction);
    uncheckAction.setEnabled(!enableUncheckAction);
    uncheckAction.setEnabled(enableUncheckAction);
    suspendAction.setEnabled(!enableSuspendAction);
    suspendAction.setEnabled(enableSuspendAction);
    resumeAction.setEnabled(!enableResumeAction);
    resumeAction.setEnabled(enableResumeAction);
    closeAction.setEnabled(!enableCloseAction);
    closeAction.setEnabled(enableCloseAction);
    reuseAction.setEnabled(!enableReuseAction);
    reuseAction.setEnabled(enableReuseAction);
    abolishAction.setEnabled(!enableAbolishAction);
    abolishAction.setEnabled(enableAbolishAction);

  }

  /**
   * 初始化过滤条件dataset
   * @param filter DataSet : the filter row data set
   */
  protected void initializeFilter(DataSet filter) {
    // The filter defaults to the last N days including today. For example, with N = 7 on day 10,
    // the range is day 4 to day 10, because the start moves back N - 1 days.
    if (defaultDaysInDocFilter > 0) {
      java.util.Calendar now = java.util.Calendar.getInstance();
      String toDateColumn = "DOC_DATE#TO_DATE";
      if (filter.hasColumn(toDateColumn) != null) {
        filter.setDate(toDateColumn,
                       new java.sql.Date(now.getTimeInMillis()));
      }

      String fromDateColumn = "DOC_DATE#FROM_DATE";
      if (filter.hasColumn(fromDateColumn) != null) {
        // This shifts the same Calendar already used for the end date, so it must run after the
        // end date has been set.
        now.add(java.util.Calendar.DAY_OF_MONTH, -
                (defaultDaysInDocFilter - 1));
        filter.setDate(fromDateColumn,
                       new java.sql.Date(now.getTimeInMillis()));
      }
    }
  }

  protected void detailBatch() {
    RecordSet records;
    if ( (records = ProductSelectDialog.select(this, null, true, false)) !=
        null) {
      // A blank new row with no product is discarded instead of posted, so it does not fail
      // PROD_CODE validation before the selected products are appended.
      if (detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")) {
        detailDataSet.cancel();
      }
      else {
        detailDataSet.post();
      }
      for (int i = 0; i < records.recordCount(); i++) {
        currentRecord = records.getRecord(i);
        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE",
                               currentRecord.getField("PROD_CODE").getString());
        // Prices are filled only when the detail table is bound to detailTdDataSet. Any failure is
        // rethrown as DataSetException, which stops the loop with the earlier rows already posted.
        if (detailTable.getDataSet() == detailTdDataSet) {
          try {
            refreshPrices(detailDataSet, false,
                          records.getRecord(i).getField("PROD_CODE").getString());
          }
          catch (Exception ex) {
            throw new DataSetException(ex.getMessage());
          }
        }
        // Each selected product is added with quantity 1.
        detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
        detailDataSet.post();
      }
    }
  }

  /**
   * 打印
   */
  protected void prepareReport() {
    VariantHolder errMsg = new VariantHolder();
    if (!DocPrintHelper.register("SDO", masterDataSet.getBigDecimal("UNIT_ID"),
                                 masterDataSet.getString("SDO_NUM"), errMsg)) {
      throw new RuntimeException( (String) errMsg.value);
    }
  }

  /**
   * 生成报表数据源
   * @param component String
   * @return Object
   */
  protected Object buildReportDataSource(String component) {
    // The report property detailIndex is 1-based, so 1 maps to detailDataSets entry 0. A missing
    // or non-numeric value makes parseInt throw.
    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("SDO",
        component, "detailIndex")) - 1);

  }

  /**
   * 验证主表
   * @param newMaster ReadWriteRow
   * @param oldMaster ReadRow
   * @throws Exception
   */
  @Override
  protected void validateMaster(ReadWriteRow newMaster, ReadRow oldMaster) throws
      Exception {
    if (newMaster.getString("BXI_ENABLED").length() == 0) {
      throw new ColumnRequiredException(newMaster.getColumn("BXI_ENABLED"),
                                        bxiEnabledCombo);
    }

    if (newMaster.getString("MULTI_IMPL").length() == 0) {
      throw new ColumnRequiredException(newMaster.getColumn("MULTI_IMPL"),
                                        modeCombo);
    }
    // Both MULTI_IMPL and DELIV_MODE point the user to the same modeCombo.
    if (newMaster.getString("DELIV_MODE").length() == 0) {
      throw new ColumnRequiredException(newMaster.getColumn("DELIV_MODE"),
                                        modeCombo);
    }
  }

  /**
   * 验证从表
   * @param dataSet DataSet
   * @param newDetail ReadWriteRow
   * @param oldDetail ReadRow
   * @throws Exception
   */
  protected void validateDetail(DataSet dataSet, ReadWriteRow newDetail,
                                ReadRow oldDetail) throws Exception {
    if (dataSet == detailDataSet) {
      if (newDetail.getString("PROD_CODE").length() == 0) {
        // Before each required-field error, the tab holding the failing grid is selected so the
        // highlighted cell is visible.
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("PROD_CODE"),
                                          detailTable);
      }
      if (newDetail.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("UNIT_PRICE"),detailTable);
      }
      if (newDetail.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("DISC_RATE"),detailTable);
      }
      if (newDetail.isNull("FNL_PRICE")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("FNL_PRICE"),detailTable);
      }
      if (newDetail.isNull("QTY")) {
        if (detailPane.getSelectedComponent() != detailPanel) {
          detailPane.setSelectedComponent(detailPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("QTY"),detailTable);
      }
      // New rows always get MAX_LINE_NUM + 1, even if a line number was already set; for example,
      // a maximum of 5 gives 6. ROW_NUM is only filled when it is null.
      if (newDetail.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        newDetail.setBigDecimal("LINE_NUM",
                                dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }
      if (newDetail.isNull("ROW_NUM")) {
        newDetail.setBigDecimal("ROW_NUM",
                                dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
      }

      com.jalratro.crosslink.clientutil.DocChecker.validatePrice(newDetail,
          null);

    }
    else if (dataSet == bulkDataSet) {
      if (newDetail.getString("PROD_CLS_CODE").length() == 0) {
        if (detailPane.getSelectedComponent() != bxiInfoPanel) {
          detailPane.setSelectedComponent(bxiInfoPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("PROD_CLS_CODE"),
            bxiTable);
      }


      if (newDetail.isNull("COLOR_ID")) {
        if (detailPane.getSelectedComponent() != bxiInfoPanel) {
          detailPane.setSelectedComponent(bxiInfoPanel);
        }
        // A missing COLOR_ID is reported against COLOR_CODE, the column the user edits in the
        // grid.
        throw new ColumnRequiredException(newDetail.getColumn("COLOR_CODE"),
            bxiTable);
      }
      if (newDetail.isNull("UNIT_PRICE")) {
        if (detailPane.getSelectedComponent() != bxiInfoPanel) {
          detailPane.setSelectedComponent(bxiInfoPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("UNIT_PRICE"),
            bxiTable);
      }
      if (newDetail.isNull("DISC_RATE")) {
        if (detailPane.getSelectedComponent() != bxiInfoPanel) {
          detailPane.setSelectedComponent(bxiInfoPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("DISC_RATE"),
            bxiTable);
      }
      if (newDetail.isNull("FNL_PRICE")) {
        if (detailPane.getSelectedComponent() != bxiInfoPanel) {
          detailPane.setSelectedComponent(bxiInfoPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("FNL_PRICE"),
            bxiTable);
      }
      if (newDetail.isNull("BOX")) {
        if (detailPane.getSelectedComponent() != bxiInfoPanel) {
          detailPane.setSelectedComponent(bxiInfoPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("BOX"), bxiTable);
      }
      if (newDetail.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
        newDetail.setBigDecimal("LINE_NUM",
                                dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
      }

      // With autoCalc off, a bulk row must reference an assortment (SAT_ID).
      if (!autoCalc && newDetail.isNull("SAT_ID")) {
        throw new ColumnRequiredException(newDetail.getColumn("SAT_NUM"),
            bxiTable);
      }
      String oldEigenString = newDetail.getString("EGN_STR");
      // Without SAT_ID the eigen string is computed from the spec group quantities. With SAT_ID
      // the stored string is reused with its owner removed, and the owner may be bound again
      // below.
      String eigenString = newDetail.isNull("SAT_ID") ?
          SpecHelper.calculateEigenString(newDetail, "SPEC_GRP_ID",
                                          "QTY") :
          SpecHelper.stripEigenStringOwner(newDetail.getString("EGN_STR"));
      // An empty eigen string means no quantities were given for the row.
      if (eigenString.length() == 0) {
        if (detailPane.getSelectedComponent() != bxiInfoPanel) {
          detailPane.setSelectedComponent(bxiInfoPanel);
        }
        throw new ColumnRequiredException(newDetail.getColumn("EGN_STR"), bxiTable);
      }
      // UNIT_QTY takes the summed QTY$SUM, so it reflects the quantities entered across the row.
      newDetail.setBigDecimal("UNIT_QTY", newDetail.getBigDecimal("QTY$SUM"));

      // Owner binding runs only when BLK_SPEC_ID is empty.
      if (newDetail.isNull("BLK_SPEC_ID")) {
        BigDecimal owner = SpecHelper.getEigenStringOwner(oldEigenString);
        // The previous owner is kept when the unbinding setting is null or N, or when it is S and
        // the previous owner differs from the current OWNER_ID.
        if ( (owner != null) &&
            ( (assortedStockUnitUnbinding == null)
             || assortedStockUnitUnbinding.equalsIgnoreCase("N")
             || (assortedStockUnitUnbinding.equalsIgnoreCase("S") && owner.compareTo(ownerId) != 0))) { //保留货主时，保留原属组的货主
          eigenString = SpecHelper.bindEigenStringOwner(eigenString, owner);
        }
        else if (newDetail.isNull("SAT_ID")) {
          // Free (non-assortment) rows are checked through checkFreeBxi on their unit quantity,
          // and are bound to the current owner only when bindOwnerOnFree is set.
          SpecHelper.checkFreeBxi(newDetail.getBigDecimal("UNIT_QTY"));
          if (this.bindOwnerOnFree) {
            eigenString = SpecHelper.bindEigenStringOwner(eigenString, ownerId);

          }
        }
        else if (bindOwnerOnSat) {
          eigenString = SpecHelper.bindEigenStringOwner(eigenString, ownerId);

        }
        newDetail.setString("EGN_STR", eigenString);
      }

      com.jalratro.crosslink.clientutil.DocChecker.validatePrice(newDetail,
          null);
    }
  }
}
