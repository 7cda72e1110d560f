package com.jalratro.crosslink.manufacture.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class ManufactureReworkOrderFrame extends MasterDetailFrame {
  private boolean enabledFlag = true;

  private boolean bulkBxiEnabled = true;

  private JLabel cancelLabel;

  private JLabel checkStatusLabel;

  private JdbTextField costValueField;

  private String captionText;

  private StorageDataSet editionDataSet;

  protected boolean beforeSave() {
    // For box-input orders the detail rows are rebuilt from the box grid before saving, so the box
    // grid is the source of the quantities.
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED")) == true) {
      boolean detailVisible = true;
      // For a stored row, take BXI_ENABLED as it was before editing
      if ((masterDataSet.getStatus() & 2) != 0) {
        DataRow oldRow = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, oldRow);
        detailVisible = BoolStr.getBoolean(oldRow.getString("BXI_ENABLED"));
      }
      // If box input was already on when the row was stored, the detail is reset to its stored
      // state before merging; otherwise the existing detail rows came from plain entry and are
      // dropped.
      if (detailVisible == true) detailDataSet.reset();
      else detailDataSet.deleteAllRows();
      // Merges the box grid delta into the detail: QTY is multiplied by BOX and rows are matched
      // on class, color, spec and edition.
      DataSetHelper.mergeTdDeltaToDataSet(bxiTdDataSet,
                                          new String[] {"QTY"},
                                          new String[] {"BOX"},
                                          detailDataSet,
                                          new String[] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"},
                                          new String[] {"PROD_ID", "PROD_CODE"},
                                          new String[] {"QTY"});
    }
    return true;
  }

  @Override
  protected void showStatus() {
    super.showStatus();
    // When the list is empty and nothing new is being edited, no row exists to act on, so every
    // document action is switched off after the base status.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      abolishAction.setEnabled(false);
    }
  }

  /**
   * Only rows at progress PG that are neither suspended nor cancelled may be edited.
   */
  protected boolean canModifyRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    if (progress.equals("PG") && !suspended && !cancelled) {
      return true;
    }
    return false;
  }

  /**
   * Deletion is allowed at progress PG or CN, and never for a suspended or cancelled row.
   */
  protected boolean canDeleteRow() {
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    // The ANDed progress tests bind before the ORs, so any other progress, a suspension or a
    // cancellation each block deletion.
    if (!progress.equals("PG") && !progress.equals("CN") || suspended || cancelled) {
      return false;
    }
    return true;
  }

  protected void showRowStatus() {
    mroTypeControl.loadMroType(masterDataSet.getString("MRO_TYPE"), mroTypeDataSet);
    confirmStatusLabel.setForeground(mroTypeControl.mfoRequired ? SystemColor.activeCaption : null);
    delivWarehNumLabel.setForeground(mroTypeControl.delivWarehRequired ? SystemColor.activeCaption : null);
    checkStatusLabel.setForeground(mroTypeControl.wsRequired ? SystemColor.activeCaption : null);
    dmdUnitNumLabel.setForeground(mroTypeControl.dmdUnitRequired ? SystemColor.activeCaption : null);
    abolishStatusLabel.setForeground(mroTypeControl.dmdWarehRequired ? SystemColor.activeCaption : null);
    // The box-input switch is editable only when the row can be updated and the order type allows
    // changing it.
    bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate() && mroTypeControl.bxiEnabledAlt);
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // Leave the box tab before disabling it so the pane never shows a disabled tab as selected.
    if (bxiEnabled == false && detailPane.getSelectedComponent() == bxiPanel) detailPane.setSelectedComponent(detailPanel);
    detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel), bxiEnabled);
    String progress = masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
    label.setVisible(suspended);
    cancelLabel.setVisible(cancelled);

    boolean canConfirm = false;
    boolean canRedo = false;
    boolean canCheck = false;
    boolean canUncheck = false;
    boolean canSuspend = false;
    boolean canResume = false;
    boolean canAbolish = false;
    VariantHolder hasPrivilege = new VariantHolder();
    BigDecimal unknownId = com.jalratro.workbench.types.Global.UNKNOWN_ID;
    // With unsaved changes every action stays disabled, since all flags keep their false start.
    if (isModified() == false) {
      // With several rows selected, an action is enabled only if every selected row allows it and
      // the user holds its privilege; the loop starts each flag at true and ANDs each row in.
      if (listTable.getSelectedRowCount() > 1) {
        // Row navigation below must not fire master change handling, so loading is flagged and
        // dataset events are off while the cursor moves.
        boolean oldMasterLoading = masterLoading;
        masterLoading = true;
        masterDataSet.enableDataSetEvents(false);
        int oldRow = masterDataSet.getRow();
        try {
          int[] selectedRows = listTable.getSelectedRows();
          canConfirm = true;
          canRedo = true;
          canCheck = true;
          canUncheck = true;
          canSuspend = true;
          canResume = true;
          canAbolish = true;
          for (int row : selectedRows) {
            masterDataSet.goToRow(row);
            progress = masterDataSet.getString("PROGRESS");
            suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
            cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
            canConfirm = canConfirm && progress.equals("PG") && !suspended && !cancelled
                && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_CONFIRM", unknownId, hasPrivilege);
            canRedo = canRedo && progress.equals("CN") && !suspended && !cancelled
                && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_REDO", unknownId, hasPrivilege);
            canCheck = canCheck && progress.equals("CN") && !suspended && !cancelled
                && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_CHECK", unknownId, hasPrivilege);
            canUncheck = canUncheck && progress.equals("CK") && !suspended && !cancelled
                && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_UNCHECK", unknownId, hasPrivilege);
            // Suspend and resume depend only on the suspended and cancelled flags, not on
            // progress.
            canSuspend = canSuspend && !suspended && !cancelled
                && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_SUSPEND", unknownId, hasPrivilege);
            canResume = canResume && suspended && !cancelled
                && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_RESUME", unknownId, hasPrivilege);
            // Abolish needs progress PG, CN or CK, not suspended and not cancelled.
            canAbolish = canAbolish && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) && !suspended && !cancelled
                && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_ABOLISH", unknownId, hasPrivilege);
          }
        }
        finally {
          masterDataSet.goToRow(oldRow);
          masterDataSet.enableDataSetEvents(true);
          masterLoading = oldMasterLoading;
        }
      }
      else {
        canConfirm =
            progress.equals("PG") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_CONFIRM", unknownId, hasPrivilege);
        canRedo =
            progress.equals("CN") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_REDO", unknownId, hasPrivilege);
        canCheck =
            progress.equals("CN") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_CHECK", unknownId, hasPrivilege);
        canUncheck =
            progress.equals("CK") && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_UNCHECK", unknownId, hasPrivilege);
        canSuspend = !suspended && !cancelled
            && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_SUSPEND", unknownId, hasPrivilege);
        canResume = suspended && !cancelled
            && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_RESUME", unknownId, hasPrivilege);
        canAbolish =
            (progress.equals("PG") || progress.equals("CN") || progress.equals("CK")) && !suspended && !cancelled
            && SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_ABOLISH", unknownId, hasPrivilege);
      }
    }
    // Set the opposite state first so that listeners are always notified
    confirmAction.setEnabled(!canConfirm);
    confirmAction.setEnabled(canConfirm);
    redoAction.setEnabled(!canRedo);
    redoAction.setEnabled(canRedo);
    checkAction.setEnabled(!canCheck);
    checkAction.setEnabled(canCheck);
    uncheckAction.setEnabled(!canUncheck);
    uncheckAction.setEnabled(canUncheck);
    suspendAction.setEnabled(!canSuspend);
    suspendAction.setEnabled(canSuspend);
    resumeAction.setEnabled(!canResume);
    resumeAction.setEnabled(canResume);
    abolishAction.setEnabled(!canAbolish);
    abolishAction.setEnabled(canAbolish);
  }

  @Override
  protected void showDetailStatus() {
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // With box input on, detail rows come from the box grid, so the plain detail grid is made
    // read-only.
    detailEditables.put(detailDataSet, !bxiEnabled);
    super.showDetailStatus();
  }

  private JLabel delivWarehNumLabel;
  private JdbTable bxiTable;
  private JdbComboBox bxiEnabledCombo;
  private JMenuItem menuItem;
  private JdbLabel delivUnitLabel;
  private JLabel dmdUnitNumLabel;
  private JCheckBox spreadCheckBox;
  private ManufactureReworkOrderFrame.CheckAction checkAction = new ManufactureReworkOrderFrame.CheckAction();
  private JCheckBox bxiAssisInputCheckBox;
  private JdbLabel boxSumLabel;
  private JdbLabel boxQtySumLabel;
  private JdbLabel boxValSumLabel;
  private JLabel bxiTtlValLabel;
  private JLabel detailTtlValLabel;
  private JLabel label;
  private JdbLabel deliveryLabel;
  private JLabel ttlValLabel;
  private JCheckBox assisInputCheckBox;
  private JLabel confirmStatusLabel;
  private StorageDataSet colorDataSet;
  private StorageDataSet mroTypeDataSet;

  private boolean productInputFreezeAtWrong;

  private StorageDataSet auxDataSet2;

  private StorageDataSet personnelDataSet;

  private StorageDataSet blockSpecDataSet;

  protected void prepared(Object object) {
    // The array entries are read by position: 0 to 4 fill lookup datasets, 5 to 7 give the spec
    // expansion keys, captions and default key, and 8 and 9 fill editions and block specs.
    Object[] a = (Object[]) object;
    DataSetHelper.loadFromRecordSet(auxDataSet2, (RecordSet) a[0]);
    DataSetHelper.loadFromRecordSet(personnelDataSet, (RecordSet) a[1]);
    DataSetHelper.loadFromRecordSet(mroTypeDataSet, (RecordSet) a[2]);
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) a[3]);
    DataSetHelper.loadFromRecordSet(editionDataSet2, (RecordSet) a[4]);
    DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) a[8]);
    DataSetHelper.loadFromRecordSet(blockSpecDataSet, (RecordSet) a[9]);
    detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    // The extender may append product class columns to this list, so it is built before the key
    // column definitions that use it.
    StringBuffer prodClsIdColumnList = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE");
    DocProductClassColumnsExtender.extend(
        docProductClassFormula,
        detailDataSet,
        prodClsIdColumnList,
        null);
    detailTdDataSet.setKeyColumns(
        new String[] {
            "PROD_CLS_CODE:*=".concat(String.valueOf(prodClsIdColumnList)),
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "EDITION:#*=EDITION_DESC",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
        });
    detailTdDataSet.setValueColumns(new String[] {"QTY=#S", "VAL=S", "DELIV_QTY=#S", "DELIV_VAL=S"});
    detailTdDataSet.setEnabledValueColumns(new String[] {"QTY", "VAL"});
    detailTdDataSet.setExpandedKeyValues((ArrayList) a[5]);
    detailTdDataSet.setExpandedKeyCaptions((HashMap) a[6]);
    detailTdDataSet.setExpandedKeyName("SPEC_NUM");
    detailTdDataSet.setDefaultExpandedKeyValue((Variant) a[7]);

    bxiDataSet.getColumn("QTY").setReadOnly(!enabledFlag);
    StringBuffer prodClsIdColumnList2 = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;UNIT_PRICE");
    DocProductClassColumnsExtender.extend(
            docProductClassFormula,
            bxiDataSet,
            prodClsIdColumnList2,
            null);
    if (lastKeyword.equalsIgnoreCase("N") || lastKeyword.equalsIgnoreCase("B")) bxiDataSet.getColumn("SAT_NAME").setVisible(1);
    // The box QTY column gets the "#" flag unless box detail is hidden, which happens only when
    // enabledFlag is false and lastKeyword is "N".
    boolean bxiDetailVisible = enabledFlag || !lastKeyword.equalsIgnoreCase("N");
    if (bulkBxiEnabled) {
      bxiDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
      bxiDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
      productBxiInputPanel.setBulkBxiEnabled(true);
    }
    productBxiInputPanel.setBxiDetailVisible(bxiDetailVisible);
    bxiTdDataSet.setKeyColumns(
        new String[] {
            "PROD_CLS_CODE:*=".concat(String.valueOf(prodClsIdColumnList2)),
            "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
            "EDITION:#*=EDITION_DESC",
            "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
            "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
            "*=BOX;BOX_QTY;BOX_VAL;DELIV_BOX;DELIV_BOX_QTY;DELIV_BOX_VAL;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM;BOX_VAL_SUM"
        });
    // With box detail visible this yields "QTY=#S", otherwise "QTY=S".
    bxiTdDataSet.setValueColumns(new String[] {"QTY=".concat(String.valueOf(bxiDetailVisible ? "#" : "")).concat("S")});
    bxiTdDataSet.setEnabledValueColumns(new String[] {"QTY"});
    bxiTdDataSet.setExpandedKeyValues((ArrayList) a[5]);
    bxiTdDataSet.setExpandedKeyCaptions((HashMap) a[6]);
    bxiTdDataSet.setExpandedKeyName("SPEC_NUM");
    try {
      // Chain any existing calc listener rather than replace it: the previous listener runs first,
      // then the box columns are computed on top of its results.
      final CalcFieldsListener previousListener = bxiTdDataSet.getCalcFieldsListener();
      if (previousListener != null) bxiTdDataSet.removeCalcFieldsListener(previousListener);
      bxiTdDataSet.addCalcFieldsListener(
          new CalcFieldsListener() {
            public void calcFields(ReadRow detailRow, DataRow calcRow, boolean calcAll) {
              if (previousListener != null) previousListener.calcFields(detailRow, calcRow, calcAll);
              // A null BOX leaves both box quantity and box value null rather than zero, so totals
              // skip the row instead of counting it as empty.
              if (detailRow.isNull("BOX")) {
                calcRow.setAssignedNull("BOX_QTY");
                calcRow.setAssignedNull("BOX_VAL");
              }
              else {
                // Box quantity is boxes times the per-box quantity sum QTY$SUM, and box value is
                // unit price times that, e.g. 3 boxes of 12 at 5.00 gives BOX_QTY 36 and BOX_VAL
                // 180.00.
                calcRow.setBigDecimal("BOX_QTY", detailRow.getBigDecimal("BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
                calcRow.setBigDecimal("BOX_VAL", detailRow.getBigDecimal("UNIT_PRICE").multiply(calcRow.getBigDecimal("BOX_QTY")));
              }
              // Delivered boxes follow the same rule as ordered boxes, with a null DELIV_BOX
              // giving null delivered quantity and value.
              if (detailRow.isNull("DELIV_BOX")) {
                calcRow.setAssignedNull("DELIV_BOX_QTY");
                calcRow.setAssignedNull("DELIV_BOX_VAL");
              }
              else {
                calcRow.setBigDecimal("DELIV_BOX_QTY", detailRow.getBigDecimal("DELIV_BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
                calcRow.setBigDecimal("DELIV_BOX_VAL", detailRow.getBigDecimal("UNIT_PRICE").multiply(calcRow.getBigDecimal("DELIV_BOX_QTY")));
              }
            }
          });
    }
    catch (Exception e) {
    }
    boxSumLabel.setColumnName("BOX_SUM");
    boxQtySumLabel.setColumnName("BOX_QTY_SUM");
    boxValSumLabel.setColumnName("BOX_VAL_SUM");
    // This runs after the earlier setting from enabledFlag, so box QTY always ends up editable.
    bxiDataSet.getColumn("QTY").setReadOnly(false);
    label.setVisible(false);
    cancelLabel.setVisible(false);
    // When cost viewing is controlled and the user lacks DOC_STOCK_COST_VIEW, every price and
    // value column, total and label is hidden and the cost fields are unbound.
    boolean costViewControl = BoolStr.getBoolean(com.jalratro.workbench.config.client.SysParameterHelper.getValue("DOC_STOCK_COST_VIEW_CONTROL"));
    VariantHolder hasPrivilege = new VariantHolder();
    if (costViewControl == true && !com.jalratro.workbench.security.client.SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW", com.jalratro.workbench.types.Global.UNKNOWN_ID, hasPrivilege)) {
      detailDataSet.getColumn("UNIT_PRICE").setVisible(0);
      detailDataSet.getColumn("VAL").setVisible(0);
      detailDataSet.getColumn("DELIV_VAL").setVisible(0);
      detailTtlValLabel.setVisible(false);
      delivUnitLabel.setVisible(false);
      bxiTdDataSet.getColumn("UNIT_PRICE").setVisible(0);
      bxiTtlValLabel.setVisible(false);
      boxValSumLabel.setVisible(false);
      masterDataSet.getColumn("TTL_VAL").setVisible(0);
      masterDataSet.getColumn("TTL_DELIV_VAL").setVisible(0);
      ttlValLabel.setVisible(false);
      deliveryLabel.setVisible(false);
      costValueField.setColumnName(null);
      deliveryCostValueField.setColumnName(null);
    }
    // The default-on options are applied by clicking the check boxes so that their own handlers
    // run, just as a user click would.
    if (BoolStr.getBoolean(SysParameterHelper.getValue("DEFAULT_SPREADED"))) spreadCheckBox.doClick();
    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_INPUT_DEFAULT_VISIBLE"))) assisInputCheckBox.doClick();
    if (BoolStr.getBoolean(SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE"))) bxiAssisInputCheckBox.doClick();
    productInputPanel.setStockLimit(productInputStockLimit);
    productBxiInputPanel.setStockLimit(bxiStockLimit);
    productInputPanel.setFreezeAtWrong(productInputFreezeAtWrong);
    productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);
    dataSetFilterPanel.getVariables().put("PRIV_DELIV_WAREH", "MANUFACTURE_REWORK_ORDER_VIEW");
    dataSetFilterPanel.getVariables().put("DELIV_WAREH_TYPES", captionText);
  }

  private String bxiStockLimit;

  private boolean bxiFreezeAtWrong;

  private TdDataSet bxiTdDataSet;

  private TdDataSet detailTdDataSet;

  private MroTypeControl mroTypeControl = new MroTypeControl();

  private StorageDataSet editionDataSet2;

  private JLabel abolishStatusLabel;

  private String productInputStockLimit;

  private String docProductClassFormula;

  protected void checkPrivileges() throws Exception {
    VariantHolder hasPrivilege = new VariantHolder();
    canView = SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_VIEW", Global.UNKNOWN_ID, hasPrivilege);
    canInsert = SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_ADD", Global.UNKNOWN_ID, hasPrivilege);
    canModify = SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_MODIFY", Global.UNKNOWN_ID, hasPrivilege);
    canDelete = SysUserPaHelper.validate(null, "MANUFACTURE_REWORK_ORDER_DELETE", Global.UNKNOWN_ID, hasPrivilege);
  }

  protected void initializeFilter(DataSet filterDataSet) {
    // A non-positive day count, including the default of -1, leaves the date filter unset.
    if (defaultDaysInDocFilter > 0) {
      Calendar calendar = Calendar.getInstance();
      String columnNameTo = "DOC_DATE#TO_DATE";
      // Each date bound is set only if the filter has that column.
      if (filterDataSet.hasColumn(columnNameTo) != null) filterDataSet.setDate(columnNameTo, new java.sql.Date(calendar.getTimeInMillis()));
      String columnNameFrom = "DOC_DATE#FROM_DATE";
      if (filterDataSet.hasColumn(columnNameFrom) != null) {
        // The range covers the given number of days including today, e.g. 7 days sets the start to
        // six days before today.
        calendar.add(Calendar.DATE, -(defaultDaysInDocFilter - 1));
        filterDataSet.setDate(columnNameFrom, new java.sql.Date(calendar.getTimeInMillis()));
      }
    }
  }

  private StorageDataSet bxiDataSet;

  private ProductInputPanel productInputPanel;

  private ProductBxiInputPanel productBxiInputPanel;

  private JdbTextField deliveryCostValueField;

  private String lastKeyword = "";

  private SuspendAction suspendAction = new SuspendAction();

  private ResumeAction resumeAction = new ResumeAction();

  private AbolishAction abolishAction = new AbolishAction();

  private JLabel bxiLabel;

  private JPanel bxiPanel;

  private RedoAction redoAction = new RedoAction();

  private int defaultDaysInDocFilter = -1;

  private UncheckAction uncheckAction = new UncheckAction();

  private ConfirmAction confirmAction = new ConfirmAction();
}
