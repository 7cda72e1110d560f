package com.jalratro.crosslink.purchase.order.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PurchaseOrderFrame extends MasterDetailFrame {
  private JdbTextField pucNumField;
  private JPanel basicInfoPanel;
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;
  private JPanel alternatePanel;
  private JLabel noteLabel;
  private JdbTextField rcvWarehNumField;
  private JLabel discountLabel;
  private JdbTextField delivWarehField;
  private JLabel delivWarehLabel;
  private TdDataSet detailTdDataSet;
  private TdDataSet lineDataSet;
  private StorageDataSet docDataSet;
  private boolean initialized = false;
  private boolean dirty = false;
  private PscTypeControl pscTypeControl = new PscTypeControl();
  private Record productRecord = null;
  private boolean closeEnabled = false;
  private int dateRangeDays = -1;
  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();
  private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();
  PucDocGenerateAction pucDocGenerateAction = new PucDocGenerateAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private JPanel controlInfoPanel;
  private JPanel auxiliaryPanel;
  private JdbComboBox psoKindComboBox;

	/**
	 * Deleting is allowed only for PG or CN orders that are neither suspended nor cancelled. A
	 * relaxed order (IS_SL_ITMD or IS_PU_ITMD) must have no EXEC_PSO_NUM, and a non-relaxed order
	 * must have no ITMD_PSO_NUM.
	 */
	protected boolean canDeleteRow() {
    boolean confirmed;
    boolean drived;
    boolean suspended;
    boolean cancelled;

    confirmed = masterDataSet.getString("ITMD_PSO_NUM").length() > 0;
    drived = masterDataSet.getString("EXEC_PSO_NUM").length() > 0;

    boolean relaxed =
      BoolStr.getBoolean(masterDataSet.getString("IS_SL_ITMD"))
      || BoolStr.getBoolean(masterDataSet.getString("IS_PU_ITMD"));

    // derived already implies confirmed, so the later test "derived && confirmed" has the same
    // value as derived alone.
    boolean derived = !relaxed && confirmed;

    String progress = masterDataSet.getString("PROGRESS");
    suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

    return (progress.equals("PG") || progress.equals("CN"))
           && !suspended && !cancelled
           && !(relaxed && drived) && !(derived && confirmed);
  }

  @Override
  protected void showRowStatus() {
    // The PSC_TYPE settings decide the required-field highlights and price editability below, so
    // they are loaded first.
    pscTypeControl.loadPscType(masterDataSet.getString("PSC_TYPE"), docDataSet);
    delivWarehLabel.setForeground(pscTypeControl.delivWarehouseRequired ? SystemColor.activeCaption : null);
    discountLabel.setForeground(pscTypeControl.rcvWarehouseRequired ? SystemColor.activeCaption : null);
    detailDataSet.getColumn("UNIT_PRICE").setEditable(!pscTypeControl.fixedUnitPrice);
    detailDataSet.getColumn("DISC_RATE").setEditable(!pscTypeControl.fixedUnitPrice);
    detailDataSet.getColumn("FNL_PRICE").setEditable(!pscTypeControl.fixedUnitPrice);
    // Tax rate stays editable when prices are fixed as long as dirty is false. TAX also needs
    // initialized to be set.
    detailDataSet.getColumn("TAX_RATE").setEditable(!pscTypeControl.fixedUnitPrice || !this.dirty);
    detailDataSet.getColumn("TAX").setEditable((!pscTypeControl.fixedUnitPrice || !this.dirty) && this.initialized);
    lineDataSet.getColumn("UNIT_PRICE").setEditable(!pscTypeControl.fixedUnitPrice);
    lineDataSet.getColumn("DISC_RATE").setEditable(!pscTypeControl.fixedUnitPrice);
    lineDataSet.getColumn("FNL_PRICE").setEditable(!pscTypeControl.fixedUnitPrice);
    lineDataSet.getColumn("TAX_RATE").setEditable(!pscTypeControl.fixedUnitPrice || !this.dirty);
    // This only disables the kind box. Nothing here enables it again when PLAN_CTRL is on.
    if(!BoolStr.getBoolean(masterDataSet.getString("PLAN_CTRL"))) psoKindComboBox.setEnabled(false);
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // The tab is moved away before alternatePanel is disabled, so the selection never rests on a
    // disabled tab.
    if(!bxiEnabled && detailPane.getSelectedComponent() == alternatePanel)
      detailPane.setSelectedComponent(detailPanel);
    detailPane.setEnabledAt(detailPane.indexOfComponent(alternatePanel), bxiEnabled);
    VariantHolder valueHolder = new VariantHolder();
    String psoKind = masterDataSet.getString("PSO_KIND");
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    boolean sloGen = BoolStr.getBoolean(masterDataSet.getString("SLO_GEN"));
    boolean vdrInvd = BoolStr.getBoolean(masterDataSet.getString("VDR_INVD"));
    boolean confirmed = masterDataSet.getString("ITMD_PSO_NUM").length() > 0;
    boolean drived = masterDataSet.getString("EXEC_PSO_NUM").length() > 0;
    boolean relaxed =
      BoolStr.getBoolean(masterDataSet.getString("IS_SL_ITMD"))
      || BoolStr.getBoolean(masterDataSet.getString("IS_PU_ITMD"));
    boolean derived = !relaxed && confirmed;
    suspendedLabel.setVisible(suspended);
    cancelledLabel.setVisible(cancelled);
    boolean confirmEnabled                = false;
    boolean redoEnabled                   = false;
    boolean checkEnabled                  = false;
    boolean uncheckEnabled                = false;
    boolean suspendEnabled                = false;
    boolean resumeEnabled                 = false;
    boolean abolishEnabled                = false;
    boolean completeReceiveEnabled = false;
    boolean restartReceiveEnabled         = false;

    // While the current record has unsaved edits, every state action stays disabled because all
    // flags keep their initial false.
    if(isModified());
    else if(listTable.getSelectedRowCount() > 1) {
      // Master events are switched off and masterLoading is raised while the cursor walks the
      // selection, so moving between rows does not trigger the normal row-change handling.
      boolean old = masterLoading;
      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);
      int curRow = masterDataSet.getRow();
      try {
        confirmEnabled                = true;
        redoEnabled                   = true;
        checkEnabled                  = true;
        uncheckEnabled                = true;
        suspendEnabled                = true;
        resumeEnabled                 = true;
        abolishEnabled                = true;
        // The close and reuse actions start from closeEnabled, so with that switch off they stay
        // disabled however the rows look.
        completeReceiveEnabled = closeEnabled;
        restartReceiveEnabled         = closeEnabled;
        for(int row : listTable.getSelectedRows()) {
          masterDataSet.goToRow(row);
          String _psoKind    = masterDataSet.getString("PSO_KIND");
          boolean              _vdrInvd    = BoolStr.getBoolean(masterDataSet.getString("VDR_INVD"));
          String _progress   = masterDataSet.getString("PROGRESS");
          boolean              _suspended  = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
          boolean              _cancelled  = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
          boolean              _sloGen     = BoolStr.getBoolean(masterDataSet.getString("SLO_GEN"));
          boolean              _confirmed  = masterDataSet.getString("ITMD_PSO_NUM").length() > 0;
          boolean              _drived     = masterDataSet.getString("EXEC_PSO_NUM").length() > 0;
          boolean              _relaxed =
            BoolStr.getBoolean(masterDataSet.getString("IS_SL_ITMD"))
            || BoolStr.getBoolean(masterDataSet.getString("IS_PU_ITMD"));
          boolean              _derived = !_relaxed && _confirmed;

          // The same rules are repeated in the single-row branch below, so a rule changed here
          // must also be changed there.
          confirmEnabled                = confirmEnabled
                                          && _progress.equals("PG")
                                          && !_suspended && !_cancelled
                                          && validateRowPrivilege("PURCHASE_ORDER_CONFIRM", valueHolder);
          redoEnabled                   = redoEnabled
                                          && _progress.equals("CN")
                                          && !_suspended && !_cancelled
                                          && !(_relaxed && _drived)
                                          && !(_derived && _confirmed)
                                          && validateRowPrivilege("PURCHASE_ORDER_REDO", valueHolder);
          checkEnabled                  = checkEnabled
                                          && (_progress.equals("CN") || _progress.equals("RK"))
                                          && !_suspended && !_cancelled
                                          && (!_vdrInvd || (_vdrInvd && _sloGen))
                                          && validateRowPrivilege("PURCHASE_ORDER_CHECK", valueHolder);
          uncheckEnabled                = uncheckEnabled
                                          && (_progress.equals("CK") || _progress.equals("EK"))
                                          && !_suspended && !_cancelled
                                          && (!_vdrInvd || (_vdrInvd && _sloGen))
                                          && validateRowPrivilege("PURCHASE_ORDER_UNCHECK", valueHolder);
          suspendEnabled                = suspendEnabled
                                          && !_suspended && !_cancelled
                                          && !_progress.equals("RD")
                                          && validateRowPrivilege("PURCHASE_ORDER_SUSPEND", valueHolder);
          resumeEnabled                 = resumeEnabled
                                          && _suspended && !_cancelled
                                          && validateRowPrivilege("PURCHASE_ORDER_RESUME", valueHolder);
          abolishEnabled                = abolishEnabled
                                          && !_suspended && !_cancelled
                                          && !(_relaxed && _drived)
                                          && !(_derived && _confirmed)
                                          && (_progress.equals("PG") || _progress.equals("CN")
                                              || _progress.equals("CK") || _progress.equals("RK")
                                              || _progress.equals("EK"))
                                          && validateRowPrivilege("PURCHASE_ORDER_ABOLISH", valueHolder);
          completeReceiveEnabled = completeReceiveEnabled
                                          && !_suspended && !_cancelled
                                          && !(_relaxed && _drived)
                                          && !(_derived && _confirmed)
                                          && _psoKind.equals("T")
                                          && (_progress.equals("DD")
                                              || !_vdrInvd && _progress.equals("CK"))
                                          && validateRowPrivilege("PURCHASE_ORDER_CLOSE", valueHolder);
          restartReceiveEnabled         = restartReceiveEnabled
                                          && !_suspended && !_cancelled
                                          && !(_relaxed && _drived)
                                          && !(_derived && _confirmed)
                                          && _psoKind.equals("T")
                                          && _progress.equals("RD")
                                          && validateRowPrivilege("PURCHASE_ORDER_REUSE", valueHolder);
        }
      } finally {
        masterDataSet.goToRow(curRow);
        masterDataSet.enableDataSetEvents(true);
        masterLoading = old;
      }
    }else {
      confirmEnabled                = progress.equals("PG") && !suspended && !cancelled
                                      && validateRowPrivilege("PURCHASE_ORDER_CONFIRM", valueHolder);
      redoEnabled                   = progress.equals("CN") && !suspended && !cancelled
                                      && !(relaxed && drived)
                                      && !(derived && confirmed)
                                      && validateRowPrivilege("PURCHASE_ORDER_REDO", valueHolder);
      checkEnabled                  = (progress.equals("CN") || progress.equals("RK")) && !suspended && !cancelled
                                      && (!vdrInvd || (vdrInvd && sloGen))
                                      && validateRowPrivilege("PURCHASE_ORDER_CHECK", valueHolder);
      uncheckEnabled                = (progress.equals("CK") || progress.equals("EK")) && !suspended && !cancelled
                                      && (!vdrInvd || (vdrInvd && sloGen))
                                      && validateRowPrivilege("PURCHASE_ORDER_UNCHECK", valueHolder);
      suspendEnabled                = !suspended && !cancelled
                                      && !progress.equals("RD")
                                      && validateRowPrivilege("PURCHASE_ORDER_SUSPEND", valueHolder);
      resumeEnabled                 = suspended && !cancelled
                                      && validateRowPrivilege("PURCHASE_ORDER_RESUME", valueHolder);
      abolishEnabled                = !suspended && !cancelled
                                      && !(relaxed && drived)
                                      && !(derived && confirmed)
                                      && (progress.equals("PG") || progress.equals("CN")
                                          || progress.equals("CK") || progress.equals("RK")
                                          || progress.equals("EK"))
                                      && validateRowPrivilege("PURCHASE_ORDER_ABOLISH", valueHolder);
      completeReceiveEnabled = closeEnabled && !suspended && !cancelled
                                      && !(relaxed && drived)
                                      && !(derived && confirmed)
                                      && psoKind.equals("T")
                                      && (progress.equals("DD")
                                          || !vdrInvd && progress.equals("CK"))
                                      && validateRowPrivilege("PURCHASE_ORDER_CLOSE", valueHolder);
      restartReceiveEnabled         = closeEnabled && !suspended && !cancelled
                                      && !(relaxed && drived)
                                      && !(derived && confirmed)
                                      && psoKind.equals("T")
                                      && progress.equals("RD")
                                      && validateRowPrivilege("PURCHASE_ORDER_REUSE", valueHolder);
    }
    // Each action is set to the opposite state and then to the wanted one, so its listeners always
    // receive a change notice and end on the wanted state, even when the value did not actually
    // change.
    confirmAction.setEnabled(!confirmEnabled);
    confirmAction.setEnabled(confirmEnabled);
    redoAction.setEnabled(!redoEnabled);
    redoAction.setEnabled(redoEnabled);
    checkAction.setEnabled(!checkEnabled);
    checkAction.setEnabled(checkEnabled);
    uncheckAction.setEnabled(!uncheckEnabled);
    uncheckAction.setEnabled(uncheckEnabled);
    suspendAction.setEnabled(!suspendEnabled);
    suspendAction.setEnabled(suspendEnabled);
    resumeAction.setEnabled(!resumeEnabled);
    resumeAction.setEnabled(resumeEnabled);
    abolishAction.setEnabled(!abolishEnabled);
    abolishAction.setEnabled(abolishEnabled);
    completeReceiveAction.setEnabled(!completeReceiveEnabled);
    completeReceiveAction.setEnabled(completeReceiveEnabled);
    restartReceiveAction.setEnabled(!restartReceiveEnabled);
    restartReceiveAction.setEnabled(restartReceiveEnabled);
  }

  @Override
  protected void showDetailStatus() {
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // With BXI_ENABLED on, the main detail grid is marked read-only before the base class computes
    // the detail action states.
    detailEditables.put(detailDataSet, !bxiEnabled);
    super.showDetailStatus();
    // Generating documents is enabled when both plain new and batch entry are available, or when
    // the BXI new action is. && binds tighter than ||.
    boolean enabled =
      detailNewAction.isEnabled()
      && detailBatchAction.isEnabled()
      || bxiNewAction.isEnabled();
    pucDocGenerateAction.setEnabled(!enabled);
    pucDocGenerateAction.setEnabled(enabled);
  }

  /**
   * Nothing is changed when dateRangeDays is zero or negative, which includes the default of -1.
   */
  protected void initializeFilter(DataSet filterDataSet) {
    if(dateRangeDays > 0) {
      Calendar calendar = Calendar.getInstance();
      String columnName = "DOC_DATE#TO_DATE";
      // Each bound is set only if the filter actually has that column.
      if(filterDataSet.hasColumn(columnName) != null)
        filterDataSet.setDate(columnName, new Date(calendar.getTimeInMillis()));
      columnName = "DOC_DATE#FROM_DATE";
      if(filterDataSet.hasColumn(columnName) != null) {
        // The range includes today. For example, 7 days on the 10th gives a FROM date of the 4th
        // and a TO date of the 10th.
        calendar.add(Calendar.DAY_OF_MONTH, -(dateRangeDays - 1));
        filterDataSet.setDate(columnName, new Date(calendar.getTimeInMillis()));
      }
    }
  }

  protected void detailBatch() {
    RecordSet product;
    // The selected products are appended as new rows with quantity 1. Nothing happens if the
    // dialog returns null.
    if(null != (product = ProductSelectDialog.select(this, null, true, false))) {
      // A new row with no product yet is thrown away rather than posted, so it does not end up as
      // an empty detail line.
      if(detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID"))
        detailDataSet.cancel();
      else
        detailDataSet.post();
      for(int i = 0; i < product.recordCount(); i++) {
        productRecord = product.getRecord(i);
        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE", productRecord.getField("PROD_CODE").getString());
        // Unit prices are filled only while the grid shows detailTdDataSet. Any failure is
        // rethrown as a DataSetException carrying the message.
        if(detailTable.getDataSet() == detailTdDataSet)
          try {
            fillUnitPrices(product.getRecord(i).getField("PROD_CODE").getString(), false, detailDataSet);
          }catch(Exception e) {
            throw new DataSetException(e.getMessage());
          }
        detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
        detailDataSet.post();
      }
    }
  }

  protected void prepareReport() {
    VariantHolder error = new VariantHolder();
    // The document must be registered before printing. If registration fails, the returned error
    // text is raised and printing stops.
    if(!DocPrintHelper.register("PUO", masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet.getString("PUO_NUM"), error))
      throw new RuntimeException((String)error.value);
  }

  protected Object buildReportDataSource(String reportCode) {
    // The report property detailIndex counts from 1, while the detailDataSets list counts from 0.
    // For example, a detailIndex of 2 selects element 1.
    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("PUO", reportCode, "detailIndex")) - 1);
  }

  protected void validateMaster(ReadWriteRow masterRow, ReadRow detailRow) throws Exception {
    // A purchase contract number made only of spaces counts as empty.
    if(masterRow.getString("PUC_NUM").trim().length() == 0)
      throw new ColumnRequiredException(masterRow.getColumn("PUC_NUM"), pucNumField);
    // A delivery address is kept only when a receiving warehouse is set, and it is cleared
    // silently otherwise.
    if(masterRow.getString("RCV_WAREH_NUM").length() == 0 && masterRow.getString("DELIV_ADDR").length() != 0)
      masterRow.setString("DELIV_ADDR", "");
    if(pscTypeControl.delivWarehouseRequired && masterRow.getString("DELIV_WAREH_NUM").length() == 0) {
      // The tab holding the field is brought forward before throwing, so the user can see the
      // field the exception points to.
      if(detailPane.getSelectedComponent() != basicInfoPanel) detailPane.setSelectedComponent(basicInfoPanel);
      throw new ColumnRequiredException(masterRow.getColumn("DELIV_WAREH_NUM"), delivWarehField);
    }
    // The receiving warehouse is checked after the delivery address was cleared above, so clearing
    // the address never hides this error.
    if(pscTypeControl.rcvWarehouseRequired && masterRow.getString("RCV_WAREH_NUM").length() == 0) {
      if(detailPane.getSelectedComponent() != basicInfoPanel) detailPane.setSelectedComponent(basicInfoPanel);
      throw new ColumnRequiredException(masterRow.getColumn("RCV_WAREH_NUM"), rcvWarehNumField);
    }
    // The order kind is always required, whatever the PSC type says.
    if(masterRow.getString("PSO_KIND").length() == 0) {
      if(detailPane.getSelectedComponent() != controlInfoPanel) detailPane.setSelectedComponent(controlInfoPanel);
      throw new ColumnRequiredException(masterRow.getColumn("PSO_KIND"), psoKindComboBox);
    }
  }
}
