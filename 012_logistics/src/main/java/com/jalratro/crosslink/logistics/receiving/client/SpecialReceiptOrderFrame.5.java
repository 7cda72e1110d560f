package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SpecialReceiptOrderFrame
    extends MasterDetailFrame {
  private JdbComboBox bxiEnabledCombo;
  private JdbComboBox rcvModeCombo;
  private JdbComboBox multiImplCombo;
  private JLabel infoLabel;
  private JCheckBox assisInputCheck;
  private JdbTable bxiTable;
  private TableScrollPane tableScrollPane;
  private JPanel bxiPanel;
  private JLabel cancelledLabel;
  private JLabel suspendedLabel;
  private TdDataSet detailTdDataSet;
  private TdDataSet boxDataSet;
  private Record currentProduct = null;

  private String cachedCode = null;

  private boolean forceOwnerBinding = false;

  private boolean bindOwnerOnFree = false;

  private boolean freeProductBxiEnabled = true;

  private String assortedStockUnitUnbinding = null;

  private BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().
      getEnv("OWNER_ID");

  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private AbolishAction abolishAction = new AbolishAction();
  private CloseAction closeAction = new CloseAction();
  private ReuseAction reuseAction = new ReuseAction();

  /**
   * The rows picked in the dialog are appended with QTY 1. A new row that is still blank, with no
   * PROD_ID, is discarded first so it does not fail validation, and any other pending edit is
   * posted. Prices are filled only when the detail table shows detailTdDataSet. A pricing failure
   * is rethrown as DataSetException, which stops the loop, so the rows already inserted stay in
   * place.
   */
  protected void detailBatch(){
    RecordSet recordSet = ProductSelectDialog.select(this, null, true,false);
    if(recordSet != null){
      if(detailDataSet.isEditingNewRow() && detailDataSet.isNull("PROD_ID")){
        detailDataSet.cancel();
      }
      else{
        detailDataSet.post();
      }
      for(int i = 0;i < recordSet.recordCount();i++){
        currentProduct = recordSet.getRecord(i);
        detailDataSet.insertRow(false);
        detailDataSet.setString("PROD_CODE",
                                currentProduct.getField("PROD_CODE").getString());
        if(detailTable.getDataSet() == detailTdDataSet){
          try{
            applyPrice(detailDataSet);
          }
          catch(Exception ex){
            throw new DataSetException(ex.getMessage());
          }
        }
        detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
        detailDataSet.post();
      }
    }
  }

  /**
   * The print is registered against the order's unit and number. A refusal aborts the print with
   * the message that came back.
   */
  protected void prepareReport() {
    VariantHolder message = new VariantHolder();
    if (!DocPrintHelper.register("SRO", masterDataSet.getBigDecimal("UNIT_ID"),
                                 masterDataSet.getString("SRO_NUM"), message)) {
      throw new RuntimeException( (String)message.value);
    }
  }

  /**
   * The report property detailIndex counts from 1, so 1 selects the first detail data set. A
   * missing or non-numeric value makes parseInt throw.
   */
  protected Object buildReportDataSource(String reportName) {
    return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
        "SRO", reportName, "detailIndex")) - 1);
  }

  /**
   * The three master combos must hold a value. The error names the combo so the user can be sent
   * to it.
   */
  protected void validateMaster(ReadWriteRow masterRow, ReadRow oldRow) throws Exception{
    if(masterRow.getString("BXI_ENABLED").length() == 0){
      throw new ColumnRequiredException(masterRow.getColumn("BXI_ENABLED"), bxiEnabledCombo);
    }
    if(masterRow.getString("RCV_MODE").length() == 0){
      throw new ColumnRequiredException(masterRow.getColumn("RCV_MODE"), rcvModeCombo);
    }
    if(masterRow.getString("MULTI_IMPL").length() == 0){
      throw new ColumnRequiredException(masterRow.getColumn("MULTI_IMPL"), multiImplCombo);
    }
  }

  protected void validateDetail(DataSet detailDataSet, ReadWriteRow detailRow, ReadRow oldRow) throws Exception{
    if(detailDataSet == this.detailDataSet){
      // The tab that holds the failing row is brought forward, so the required-column error is
      // shown where the user can see it.
      if(detailPane.getSelectedComponent() != detailPanel){
        detailPane.setSelectedComponent(detailPanel);
      }
      if(detailRow.getString("PROD_CODE").length() == 0){
        throw new ColumnRequiredException(detailRow.getColumn("PROD_CODE"), detailTable);
      }
      if(detailRow.isNull("QTY")){
        throw new ColumnRequiredException(detailRow.getColumn("QTY"), detailTable);
      }
      if(detailRow.isNull("UNIT_PRICE")){
        throw new ColumnRequiredException(detailRow.getColumn("UNIT_PRICE"), detailTable);
      }
      if(detailRow.isNull("DISC_RATE")){
        throw new ColumnRequiredException(detailRow.getColumn("DISC_RATE"), detailTable);
      }
      // A new line gets the next number after the data set's MAX_LINE_NUM and MAX_ROW_NUM. For
      // example, a maximum of 7 gives 8.
      if(detailRow.isNull("LINE_NUM")){
        detailRow.setBigDecimal("LINE_NUM", detailDataSet.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
      }
      if(detailRow.isNull("ROW_NUM")){
        detailRow.setBigDecimal("ROW_NUM", detailDataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
      }
      DocChecker.validatePrice(detailRow, null);
    }
    if(detailDataSet == boxDataSet){
      if(detailPane.getSelectedComponent() != bxiPanel){
        detailPane.setSelectedComponent(bxiPanel);
      }
      if(detailRow.getString("PROD_CLS_CODE").length() == 0){
        throw new ColumnRequiredException(detailRow.getColumn("PROD_CLS_CODE"), bxiTable);
      }
      if(detailRow.isNull("COLOR_ID")){
        throw new ColumnRequiredException(detailRow.getColumn("COLOR_CODE"), bxiTable);
      }
      if(detailRow.isNull("UNIT_PRICE")){
        throw new ColumnRequiredException(detailRow.getColumn("UNIT_PRICE"), detailTable);
      }
      if(detailRow.isNull("DISC_RATE")){
        throw new ColumnRequiredException(detailRow.getColumn("DISC_RATE"), detailTable);
      }
      if(detailRow.isNull("BOX")){
        throw new ColumnRequiredException(detailRow.getColumn("BOX"), bxiTable);
      }
      // A SAT_ID is required only when free-product box input is switched off. The error points at
      // the visible SAT_NUM column.
      if(!freeProductBxiEnabled && detailRow.isNull("SAT_ID")){
        throw new ColumnRequiredException(detailRow.getColumn("SAT_NUM"), bxiTable);
      }
      String egnStr = detailRow.getString("EGN_STR");
      // With no SAT_ID the string is computed from the spec-group quantities. Otherwise the stored
      // string is used without its owner. An empty result means no quantities were entered.
      String stripedEgnStr = detailRow.isNull("SAT_ID") ?
          SpecHelper.calculateEigenString(detailRow, "SPEC_GRP_ID", "QTY"):
          SpecHelper.stripEigenStringOwner(detailRow.getString("EGN_STR"));
      if(stripedEgnStr.length() == 0){
        if(detailPane.getSelectedComponent() != bxiPanel){
          detailPane.setSelectedComponent(bxiPanel);
        }
        throw new ColumnRequiredException(detailRow.getColumn("EGN_STR"), bxiTable);
      }
      // UNIT_QTY is taken from the row's QTY$SUM before the free-box check below uses it.
      detailRow.setBigDecimal("UNIT_QTY", detailRow.getBigDecimal("QTY$SUM"));
      // Only rows without BLK_SPEC_ID get their eigen string rebuilt and owner-bound here. An
      // owner already in the string is kept when the unbinding setting is null or "N", or when it
      // is "S" and that owner differs from ownerId. Otherwise, a row with no SAT_ID must pass the
      // free-box check and takes ownerId only if bindOwnerOnFree is set, and a row with a SAT_ID
      // takes ownerId only if forceOwnerBinding is set.
      if(detailRow.isNull("BLK_SPEC_ID")){
        BigDecimal egnOwner = SpecHelper.getEigenStringOwner(egnStr);
        if(egnOwner != null && (assortedStockUnitUnbinding == null ||
            assortedStockUnitUnbinding.equalsIgnoreCase("N") ||
            (assortedStockUnitUnbinding.equalsIgnoreCase("S") &&
             egnOwner.compareTo(ownerId) != 0))){
          stripedEgnStr = SpecHelper.bindEigenStringOwner(stripedEgnStr,
              egnOwner);
        }
        else if(detailRow.isNull("SAT_ID")){
          SpecHelper.checkFreeBxi(detailRow.getBigDecimal("UNIT_QTY"));
          if(bindOwnerOnFree){
            stripedEgnStr = SpecHelper.bindEigenStringOwner(stripedEgnStr, ownerId);
          }
        }
        else if(forceOwnerBinding){
          stripedEgnStr = SpecHelper.bindEigenStringOwner(stripedEgnStr, ownerId);
        }
        detailRow.setString("EGN_STR", stripedEgnStr);
      }
      DocChecker.validatePrice(detailRow, null);
    }
  }

  // Keeps unit price, discount rate and final price consistent; the column name
  // held during the update guards against re-entrant change events.
  private void updatePrice(Column column) {
    if (cachedCode != null) {
      return;
    }
    cachedCode = column.getColumnName();
    try {
      DataSet dataSet = column.getDataSet();
      if (cachedCode.equals("UNIT_PRICE") || cachedCode.equals("DISC_RATE")) {
        if (!dataSet.isNull("UNIT_PRICE") &&
            !dataSet.isNull("DISC_RATE")) {
          dataSet.setBigDecimal("FNL_PRICE", new BigDecimal(dataSet.
              getBigDecimal("UNIT_PRICE").doubleValue() *
              dataSet.getBigDecimal("DISC_RATE").doubleValue()));
        }
        else {
          dataSet.setAssignedNull("FNL_PRICE");
        }
      }
      if (cachedCode.equals("FNL_PRICE")) {
        if (dataSet.isNull("FNL_PRICE")) {
          dataSet.setAssignedNull("UNIT_PRICE");
          dataSet.setAssignedNull("DISC_RATE");
        }
        else if (!dataSet.isNull("UNIT_PRICE") &&
            dataSet.getBigDecimal("UNIT_PRICE").doubleValue() != 0.0) {
          dataSet.setBigDecimal("DISC_RATE", new BigDecimal(dataSet.
              getBigDecimal("FNL_PRICE").doubleValue() /
              dataSet.getBigDecimal("UNIT_PRICE").doubleValue()));
        }
        else {
          dataSet.setBigDecimal("UNIT_PRICE", dataSet.
                                getBigDecimal("FNL_PRICE"));
          dataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
        }
      }
    }
    finally {
      cachedCode = null;
    }
  }

  /**
   * VAL = FNL_PRICE * QTY, for example 160 * 3 = 480. VAL is null whenever either value is null,
   * and a null QTY clears VAL whatever column changed.
   */
  private void updateAmount(Column column) {
    DataSet dataSet = column.getDataSet();
    String name = column.getColumnName();
    if (dataSet.isNull("QTY")) {
      dataSet.setAssignedNull("VAL");
      return;
    }
    if (name.equals("QTY") || name.equals("FNL_PRICE")) {
      if (dataSet.isNull("FNL_PRICE")) {
        dataSet.setAssignedNull("VAL");
      }
      else {
        dataSet.setBigDecimal("VAL", new BigDecimal(dataSet.
            getBigDecimal("FNL_PRICE").doubleValue() *
            dataSet.getBigDecimal("QTY").doubleValue()));
      }
    }
  }

  protected void checkPrivileges() throws Exception{
    VariantHolder privilege = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "SPECIAL_RECEIPT_ORDER_VIEW", Global.UNKNOWN_ID, privilege);
    canInsert = SysUserPaHelper.validate(null, "SPECIAL_RECEIPT_ORDER_ADD", Global.UNKNOWN_ID, privilege);
    canModify = SysUserPaHelper.validate(null, "SPECIAL_RECEIPT_ORDER_MODIFY", Global.UNKNOWN_ID, privilege);
    canDelete = SysUserPaHelper.validate(null, "SPECIAL_RECEIPT_ORDER_DELETE", Global.UNKNOWN_ID, privilege);
  }

  protected void showStatus(){
    super.showStatus();
    // If there is no current order, and none is being added, all workflow actions are disabled.
    if(!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()){
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
      closeAction.setEnabled(false);
      reuseAction.setEnabled(false);
    }
  }

  /**
   * When box input is on for the order, the plain detail grid becomes read-only.
   */
  protected void showDetailStatus(){
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    detailEditables.put(detailDataSet, !bxiEnabled);
    super.showDetailStatus();
  }

  /**
   * Rows can be edited only on an order in progress "PG" that is neither suspended nor cancelled
   * and has no related document number. Deleting also allows "CN" and does not look at the related
   * document.
   */
  protected boolean canModifyRow(){
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    int outNum = masterDataSet.isNull("REL_DOC_NUM") ? 0 : 1;
    if(progress.equals("PG") && !suspended && !cancelled && outNum == 0){
      return true;
    }
    else{
      return false;
    }
  }

  protected boolean canDeleteRow(){
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if((progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled){
      return true;
    }
    else{
      return false;
    }
  }

  protected void showRowStatus(){
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // When box input is off, the box tab is disabled, and if it was showing, the view switches
    // back to the plain detail tab.
    if(!bxiEnabled && detailPane.getSelectedComponent() == bxiPanel){
      detailPane.setSelectedComponent(detailPanel);
    }
    detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), bxiEnabled);
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    boolean multiImpl = BoolStr.getBoolean(masterDataSet.getString("MULTI_IMPL"));
    suspendedLabel.setVisible(suspended);
    cancelledLabel.setVisible(cancelled);
    int outNum = masterDataSet.isNull("REL_DOC_NUM") ? 0 : 1;
    BigDecimal warehId = masterDataSet.getBigDecimal("RCV_WAREH_ID");
    DataSetHelper.enableDataAwareComponents(masterComponents, masterDataSet.isEnableUpdate() && outNum == 0);
    VariantHolder privilege = new VariantHolder();
    boolean canConfirm = false;
    boolean canRedo = false;
    boolean canCheck = false;
    boolean canUncheck = false;
    boolean canSuspend = false;
    boolean canResume = false;
    boolean canAbolish = false;
    boolean canClose = false;
    boolean canReuse = false;
    // Unsaved edits leave every action disabled, because all the flags start out false.
    if(isModified()){
      ;
    }
    else if(listTable.getSelectedRowCount() > 1){
      // With several list rows selected, an action is enabled only if every selected order allows
      // it and the user holds its privilege for that order's receiving warehouse. Events are off
      // and masterLoading is set while the cursor walks the rows, and the finally block restores
      // the original row, the events and the previous loading flag even if a privilege check
      // throws.
      boolean initializing = masterLoading;
      masterLoading = true;
      masterDataSet.enableDataSetEvents(false);
      int orgRow = masterDataSet.getRow();
      try{
        int[] selectedRows = listTable.getSelectedRows();
        canConfirm = true;
        canRedo = true;
        canCheck = true;
        canUncheck = true;
        canSuspend = true;
        canResume = true;
        canClose = true;
        canReuse = true;
        canAbolish = true;
        for(int rowIndex : selectedRows){
          masterDataSet.goToRow(rowIndex);
          warehId = masterDataSet.getBigDecimal("RCV_WAREH_ID");
          progress = masterDataSet.getString("PROGRESS");
          suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
          cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
          canConfirm = canConfirm && progress.equals("PG") &&
              !suspended && !cancelled && SysUserPaHelper.validate(null,
              "SPECIAL_RECEIPT_ORDER_CONFIRM", warehId, privilege);
          canRedo = canRedo && progress.equals("CN") &&
              !suspended && !cancelled && SysUserPaHelper.validate(null,
              "SPECIAL_RECEIPT_ORDER_REDO", warehId, privilege);
          canCheck = canCheck && progress.equals("CN") &&
              !suspended && !cancelled && SysUserPaHelper.validate(null,
              "SPECIAL_RECEIPT_ORDER_CHECK", warehId, privilege);
          canUncheck = canUncheck && progress.equals("CK") &&
              !suspended && !cancelled && SysUserPaHelper.validate(null,
              "SPECIAL_RECEIPT_ORDER_UNCHECK", warehId, privilege);
          canSuspend = canSuspend && !suspended && !cancelled && !progress.equals("RD") && !progress.equals("CL") &&
              SysUserPaHelper.validate(null, "SPECIAL_RECEIPT_ORDER_SUSPEND", warehId, privilege);
          canResume = canResume && suspended && !cancelled && SysUserPaHelper.validate(null,
              "SPECIAL_RECEIPT_ORDER_RESUME", warehId, privilege);
          // multiImpl was read from the row that was current before the loop, so closing several
          // orders needs that row and each selected row to have MULTI_IMPL true.
          canClose = multiImpl && canClose && progress.equals("CK") &&
              !suspended && !cancelled &&
              BoolStr.getBoolean(masterDataSet.getString("MULTI_IMPL")) &&
              SysUserPaHelper.validate(null,
              "SPECIAL_RECEIPT_ORDER_CLOSE", warehId, privilege);
          canReuse = canReuse && progress.equals("CL") &&
              !suspended && !cancelled && SysUserPaHelper.validate(null,
              "SPECIAL_RECEIPT_ORDER_REUSE", warehId, privilege);
          canAbolish = canAbolish && !cancelled &&
              (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) &&
              SysUserPaHelper.validate(null, "SPECIAL_RECEIPT_ORDER_ABOLISH", warehId, privilege);
        }
      }
      finally{
        masterDataSet.goToRow(orgRow);
        masterDataSet.enableDataSetEvents(true);
        masterLoading = initializing;
      }
    }
    else{
      canConfirm = progress.equals("PG") &&
          !suspended && !cancelled && SysUserPaHelper.validate(null,
          "SPECIAL_RECEIPT_ORDER_CONFIRM", warehId, privilege);
      canRedo = progress.equals("CN") &&
          !suspended && !cancelled && SysUserPaHelper.validate(null,
          "SPECIAL_RECEIPT_ORDER_REDO", warehId, privilege);
      canCheck = progress.equals("CN") &&
          !suspended && !cancelled && SysUserPaHelper.validate(null,
          "SPECIAL_RECEIPT_ORDER_CHECK", warehId, privilege);
      canUncheck = progress.equals("CK") &&
          !suspended && !cancelled && SysUserPaHelper.validate(null,
          "SPECIAL_RECEIPT_ORDER_UNCHECK", warehId, privilege);
      canSuspend = !suspended && !cancelled && !progress.equals("RD") && !progress.equals("CL") &&
          SysUserPaHelper.validate(null, "SPECIAL_RECEIPT_ORDER_SUSPEND", warehId, privilege);
      canResume = suspended && !cancelled && SysUserPaHelper.validate(null,
          "SPECIAL_RECEIPT_ORDER_RESUME", warehId, privilege);
      canClose = multiImpl && progress.equals("CK") &&
          !suspended && !cancelled &&
          BoolStr.getBoolean(masterDataSet.getString("MULTI_IMPL")) &&
          SysUserPaHelper.validate(null,
          "SPECIAL_RECEIPT_ORDER_CLOSE", warehId, privilege);
      canReuse = progress.equals("CL") &&
          !suspended && !cancelled && SysUserPaHelper.validate(null,
          "SPECIAL_RECEIPT_ORDER_REUSE", warehId, privilege);
      canAbolish = !cancelled &&
          (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) &&
          SysUserPaHelper.validate(null, "SPECIAL_RECEIPT_ORDER_ABOLISH", warehId, privilege);
    }
    // Each action is first set to the opposite state and then to the wanted one, so the pair
    // always ends on the computed value, whatever state the action was in before.
    confirmAction.setEnabled(!canConfirm);
    confirmAction.setEnabled(canConfirm);
    redoAction.setEnabled(!canRedo);
    redoAction.setEnabled(canRedo);
    checkAction.setEnabled(!canCheck);
    checkAction.setEnabled(canCheck);
    uncheckAction.setEnabled(!canUncheck);
    uncheckAction.setEnabled(canUncheck);
    closeAction.setEnabled(!canClose);
    closeAction.setEnabled(canClose);
    reuseAction.setEnabled(!canReuse);
    reuseAction.setEnabled(canReuse);
    suspendAction.setEnabled(!canSuspend);
    suspendAction.setEnabled(canSuspend);
    resumeAction.setEnabled(!canResume);
    resumeAction.setEnabled(canResume);
    abolishAction.setEnabled(!canAbolish);
    abolishAction.setEnabled(canAbolish);
  }

}
