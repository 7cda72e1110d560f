package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.SystemColor;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.Calendar;
import java.util.HashMap;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 内返合同
 */
public class InternalReturnContractFrame extends MasterDetailFrame {
  private JdbButton newButton;

  private JdbTextField numField;

  /**
   * 调出仓库标签
   */
  private JLabel delivWarehNumLabel;

  /**
   * BXI输入面板
   */
  private ProductBxiInputPanel bxiInputPanel;

  /**
   * BXI详细页签
   */
  private JPanel bxiPanel;

  /**
   * 商品输入面板
   */
  private ProductInputPanel productInputPanel;

  /**
   * 作废标签
   */
  private JLabel cancelledLabel;

  /**
   * 挂起标签
   */
  private JLabel suspendedLabel;

  private JPanel buttonPanel;

  private JdbButton actionButton;

  private JLabel hyperlinkLabel;

  /**
   * BXI允许
   */
  private JdbComboBox bxiEnabledBox;

  /**
   * 收货仓库标签
   */
  private JLabel ircFlagLabelL;

  private TdDataSet productDataSet;

  private TdDataSet bxiDataSet;

  private StorageDataSet storageDataSet;

  private StorageDataSet typeDataSet;

  private boolean batchFlag = false;

  /**
   * 条件树
   */
  private ConditionTree conditionTree = new ConditionTree();

  private boolean rowStatusLocked = false;

  private BigDecimal[] amounts = new BigDecimal[4];

  /**
   * 数据采集设备
   */
  private String dataCollectorDevice = null;

  /**
   * 数据采集格式文件
   */
  private String dataCollectorFormatFile = null;

  private boolean taxEditable = false;

  private boolean taxRateFixed = false;

  private String bxiSelectFilter = null;

  private HashMap<String, Object> bxiSelectParams = null;

  /**
   * 确认动作
   */
  private ConfirmAction confirmAction = new ConfirmAction();

  /**
   * 翻工动作
   */
  private RedoAction redoAction = new RedoAction();

  /**
   * 审核动作
   */
  private CheckAction checkAction = new CheckAction();

  /**
   * 反核动作
   */
  private UncheckAction uncheckAction = new UncheckAction();

  /**
   * 挂起动作
   */
  private SuspendAction suspendAction = new SuspendAction();

  /**
   * 解挂起动作
   */
  private ResumeAction resumeAction = new ResumeAction();

  /**
   * 关闭动作
   */
  private CloseAction closeAction = new CloseAction();

  /**
   * 重启动作
   */
  private ReuseAction reuseAction = new ReuseAction();

  /**
   * 作废动作
   */
  private AbolishAction abolishAction = new AbolishAction();

  /**
   * 完成入库动作
   */
  private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();

  /**
   * 重启入库动作
   */
  private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();

  /**
   * BXI新增动作
   */
  private BxiNewAction bxiNewAction = new BxiNewAction();

  /**
   * IRC类型控制
   */
  private IrcTypeControl typeControl = new IrcTypeControl();

  private PriceValue priceValue = null;

  private Record currentRecord = null;

  private int defaultDaysInDocFilter = -1;

  private JdbComboBox splEnabledBox;

  private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();

  private ImportSrcDocAction importSrcDocAction = new ImportSrcDocAction();

  /**
   * 自定义条件
   */
  protected void prepareConditions() {

    ConditionItemsHelper.bindPicker(this.conditionItems, new String[] { "DELIV_FSCL_UNIT_CODE", "RCV_FSCL_UNIT_CODE", "SRC_DOC_UNIT_CODE",
            "DELIV_WAREH_NUM", "RCV_WAREH_NUM", "OPR_NUM", "CHKR_NUM" }, new ConditionValuePickable() {

              @Override
              public boolean pick(ConditionItem ci, VariantHolder<Object> value) {
                Object newValue = null;
                RecordSet result = null;

                // A single pick is returned as one String. Several picks are returned as a String
                // array, so the condition item receives either form.
                if (ci.name.equals("DELIV_FSCL_UNIT_CODE") || ci.name.equals("RCV_FSCL_UNIT_CODE") || ci.name.endsWith("SRC_DOC_UNIT_CODE")) {
                  if ((result = SysOwnerUnitSelectDialog.select(InternalReturnContractFrame.this,
                          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "PT", null, true, true)) != null) {
                    if (result.recordCount() > 1) {
                      newValue = new String[result.recordCount()];

                      for (int i = 0; i < result.recordCount(); i++)
                        ((String[]) newValue)[i] = result.getRecord(i).getField("UNIT_CODE").getString();
                    } else
                      newValue = result.getRecord(0).getField("UNIT_CODE").getString();
                  }
                } else if (ci.name.equals("DELIV_WAREH_NUM") || ci.name.equals("RCV_WAREH_NUM")) {
                  if ((result = SysOwnerUnitSelectDialog.select(InternalReturnContractFrame.this,
                          (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, true, true,
                          ci.name.equals("RCV_WAREH_NUM") ? "INTERNAL_CONTRACT_VIEW" : null)) != null) {
                    if (result.recordCount() > 1) {
                      newValue = new String[result.recordCount()];

                      for (int i = 0; i < result.recordCount(); i++)
                        ((String[]) newValue)[i] = result.getRecord(i).getField("UNIT_NUM").getString();
                    } else
                      newValue = result.getRecord(0).getField("UNIT_NUM").getString();
                  }
                } else if ((ci.name.equals("OPR_NUM") || ci.name.equals("CHKR_NUM"))
                        && (result = SysOwnerPersonnelSelectDialog.select(InternalReturnContractFrame.this,
                                (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "US", null, true, true)) != null) {
                  if (result.recordCount() > 1) {
                    newValue = new String[result.recordCount()];

                    for (int i = 0; i < result.recordCount(); i++)
                      ((String[]) newValue)[i] = result.getRecord(i).getField("PRSNL_NUM").getString();
                  } else
                    newValue = result.getRecord(0).getField("PRSNL_NUM").getString();
                }

                // When the dialog is cancelled, value is left unchanged and false tells the caller
                // that nothing was picked.
                if (newValue != null)
                  value.value = newValue;

                return newValue != null;
              }
            });
  }

  /**
   * 保存前逻辑
   */
  protected boolean beforeSave() {
    boolean enabled;

    // With BXI enabled, the detail rows are rebuilt from the BXI grid before saving. The BXI delta
    // is merged into detailDataSet, keyed by class, color, spec and edition, and its QTY is
    // carried into the detail QTY.
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
      enabled = true;

      // 已修改的行取原始的BXI允许状态
      if ((masterDataSet.getStatus() & 2) != 0) {
        DataRow row = new DataRow(masterDataSet);

        masterDataSet.getOriginalRow(masterDataSet, row);
        enabled = BoolStr.getBoolean(row.getString("BXI_ENABLED"));
      }

      // If BXI was already on before this edit, only the detail changes are reset and the BXI
      // delta is merged back. If it has just been switched on, all existing detail rows are
      // dropped first.
      if (enabled)
        detailDataSet.reset();
      else
        detailDataSet.deleteAllRows();

      DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet, new String[] { "QTY" }, new String[] { "BOX" }, detailDataSet,
              new String[] { "PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION" }, new String[] { "PROD_ID", "PROD_CODE" },
              new String[] { "QTY" });
    }

    return true;
  }

  /**
   * 核查权限
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder holder = new VariantHolder();

    // All four rights are checked with the unknown id, so they apply to the user as a whole and
    // not to one unit.
    this.canView = SysUserPaHelper.validate(null, "INTERNAL_RETURN_CONTRACT_VIEW", Global.UNKNOWN_ID, holder);
    this.canInsert = SysUserPaHelper.validate(null, "INTERNAL_RETURN_CONTRACT_ADD", Global.UNKNOWN_ID, holder);
    this.canModify = SysUserPaHelper.validate(null, "INTERNAL_RETURN_CONTRACT_MODIFY", Global.UNKNOWN_ID, holder);
    this.canDelete = SysUserPaHelper.validate(null, "INTERNAL_RETURN_CONTRACT_DELETE", Global.UNKNOWN_ID, holder);
  }

  /**
   * 显示状态
   */
  @Override
  protected void showStatus() {
    super.showStatus();

    // With no row loaded and none being inserted, every workflow action is turned off after the
    // base status update.
    if (!masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      this.confirmAction.setEnabled(false);
      this.redoAction.setEnabled(false);
      this.checkAction.setEnabled(false);
      this.uncheckAction.setEnabled(false);
      this.suspendAction.setEnabled(false);
      this.resumeAction.setEnabled(false);
      this.closeAction.setEnabled(false);
      this.reuseAction.setEnabled(false);
      this.abolishAction.setEnabled(false);
      this.completeReceiveAction.setEnabled(false);
      this.restartReceiveAction.setEnabled(false);
    }
  }

  /**
   * 显示细节状态
   */
  @Override
  protected void showDetailStatus() {
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"));
    // The detail grid is editable only when BXI is off. When BXI is on, detail lines come from the
    // BXI grid instead.
    this.detailEditables.put(this.detailDataSet, !bxiEnabled);

    super.showDetailStatus();
    // Importing from a data collector needs the detail new action to be enabled and both a device
    // and a format file to be configured. An empty string counts as not configured.
    boolean enabled = this.detailNewAction.isEnabled() && this.dataCollectorDevice != null && this.dataCollectorDevice.length() > 0
            && this.dataCollectorFormatFile != null && this.dataCollectorFormatFile.length() > 0;
    this.detailImportFromDcAction.setEnabled(!enabled);
    this.detailImportFromDcAction.setEnabled(enabled);
    // Importing a source document is offered when plain detail rows can be added in batch or when
    // BXI rows can be added.
    boolean importEnabled = (this.detailNewAction.isEnabled() && this.detailBatchAction.isEnabled()) || this.bxiNewAction.isEnabled();
    this.importSrcDocAction.setEnabled(!importEnabled);
    this.importSrcDocAction.setEnabled(importEnabled);
  }
  
  /**
   * 判断是否能修改单据状态
   */
  protected boolean canModifyRow() {
	    String progress = this.masterDataSet.getString("PROGRESS");
	    boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
	    boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
	    // Editing is allowed only in PG, and only while the row is neither suspended nor
	    // cancelled.
	    if(progress.equals("PG") && !suspended && !cancelled) {
	      return true;	
	    }else {
	      return false;
	    }
  }
  
  /**
   * 判断是否能删除单据状态
   */
  protected boolean canDeleteRow() {
	    String progress = this.masterDataSet.getString("PROGRESS");
	    boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
	    boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
	    // Deleting is allowed in PG or CN, and only while the row is neither suspended nor
	    // cancelled.
	    if((progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled) {
	      return true;	
	    }else {
	      return false;
	    }
  }

  /**
   * 显示行状态
   */
  @Override
  protected void showRowStatus() {
    boolean enabled;
    VariantHolder holder;

    if (this.rowStatusLocked)
      return;

    // The bound tree is rebuilt on every row change, so the product pickers only ever see the
    // current row's constraint. With an empty PROD_CAT_ID the AND root has no children and nothing
    // is restricted.
    this.conditionTree.setRoot(new ConditionJointNode("AND"));

    String progressCat = this.masterDataSet.getString("PROD_CAT_ID");
    ConditionLeafNode conditionLeafNode;

    if (progressCat.length() != 0) {
      conditionLeafNode = new ConditionLeafNode("PROD_CAT_ID", 22, "LL");
      conditionLeafNode.setString(progressCat);
      this.conditionTree.addChildLast(this.conditionTree.getRoot(), conditionLeafNode);
    }

    this.productInputPanel.setBound(this.conditionTree);
    this.bxiInputPanel.setBound(this.conditionTree);
    this.typeControl.load(this.masterDataSet.getString("IRC_TYPE"), this.typeDataSet);
    this.delivWarehNumLabel.setForeground(this.typeControl.delivWarehRequired ? SystemColor.activeCaption : null);
    this.ircFlagLabelL.setForeground(this.typeControl.rcvWarehRequired ? SystemColor.activeCaption : null);
    this.hyperlinkLabel.setForeground(this.typeControl.ibcRequired ? SystemColor.activeCaption : null);
    this.detailDataSet.getColumn("UNIT_PRICE").setEditable(!this.typeControl.fixedUnitPrice);
    this.detailDataSet.getColumn("DISC_RATE").setEditable(!this.typeControl.fixedUnitPrice);
    this.detailDataSet.getColumn("FNL_PRICE").setEditable(!this.typeControl.fixedUnitPrice);
    // Tax rate stays editable unless the unit price is fixed by the type and the tax rate is fixed
    // as well. Tax follows the same test and is also limited by taxEditable.
    this.detailDataSet.getColumn("TAX_RATE").setEditable(!this.typeControl.fixedUnitPrice || !this.taxRateFixed);
    this.detailDataSet.getColumn("TAX").setEditable(!this.typeControl.fixedUnitPrice || !this.taxRateFixed ? this.taxEditable : false);
    this.bxiDataSet.getColumn("UNIT_PRICE").setEditable(!this.typeControl.fixedUnitPrice);
    this.bxiDataSet.getColumn("DISC_RATE").setEditable(!this.typeControl.fixedUnitPrice);
    this.bxiDataSet.getColumn("FNL_PRICE").setEditable(!this.typeControl.fixedUnitPrice);
    this.bxiDataSet.getColumn("TAX_RATE").setEditable(!this.typeControl.fixedUnitPrice || !this.taxRateFixed);
    // The number field and the new button are usable only while the row can be updated and the
    // type does not pin a product category.
    this.numField.setEditable(this.masterDataSet.isEnableUpdate() ? this.typeControl.prodCatId == null || this.typeControl.prodCatId.length() <= 0 : false);
    this.newButton.setEnabled(this.masterDataSet.isEnableUpdate() ? this.typeControl.prodCatId == null || this.typeControl.prodCatId.length() <= 0 : false);
    this.splEnabledBox.setEnabled(this.masterDataSet.isEnableUpdate() ? this.typeControl.splEnabledAlt : false);
    this.bxiEnabledBox.setEnabled(this.masterDataSet.isEnableUpdate() ? this.typeControl.bxiEnabledAlt : false);
    enabled = BoolStr.getBoolean(this.masterDataSet.getString("BXI_ENABLED"));

    // When BXI is off, the BXI tab is disabled. If it is currently shown, the view moves to the
    // plain detail tab first, so a disabled tab is never left selected.
    if (!enabled && this.detailPane.getSelectedComponent() == this.bxiPanel)
      this.detailPane.setSelectedComponent(this.detailPanel);

    this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.bxiPanel), enabled);

    String progress = this.masterDataSet.getString("PROGRESS");
    boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
    boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));

    this.suspendedLabel.setVisible(suspended);
    this.cancelledLabel.setVisible(cancelled);
    enabled = false;
    boolean enabled1 = false;
    boolean enabled2 = false;
    boolean enabled3 = false;
    boolean enabled4 = false;
    boolean enabled6 = false;
    boolean enabled7 = false;
    boolean enabled8 = false;
    boolean enabled5 = false;
    boolean enabled9 = false;
    boolean enabled10 = false;
    holder = new VariantHolder();

    // While the frame holds unsaved changes, none of the branches run and every workflow action
    // stays disabled.
    if (!this.isModified())
      if (this.listTable.getSelectedRowCount() > 1) {
        boolean z = this.masterLoading;

        this.masterLoading = true;
        this.masterDataSet.enableDataSetEvents(false);

        // With several list rows selected, the master cursor walks every selected row. The current
        // row is saved here and restored in the finally block. Events are off and masterLoading is
        // set during the walk so that moving the cursor does not trigger the usual row-change
        // handling. The previous masterLoading value is put back rather than cleared, so nested
        // calls keep working.
        int i = this.masterDataSet.getRow();

        try {
          int[] selectedRows = this.listTable.getSelectedRows();

          // Every flag starts true and is ANDed row by row, so an action is enabled only if every
          // selected row allows it. A single failing row disables it for the whole selection. The
          // two receive flags start from batchFlag instead, so they stay off when batchFlag is
          // false.
          enabled = true;
          enabled1 = true;
          enabled2 = true;
          enabled3 = true;
          enabled4 = true;
          enabled6 = true;
          enabled7 = true;
          enabled5 = true;
          enabled8 = true;
          enabled9 = this.batchFlag;
          enabled10 = this.batchFlag;

          for (int row : selectedRows) {
            this.masterDataSet.goToRow(row);
            progress = this.masterDataSet.getString("PROGRESS");
            suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
            cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
            enabled = enabled && progress.equals("PG") && !suspended
                    && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_CONFIRM", holder);
            enabled1 = enabled1 && progress.equals("CN") && !suspended && !cancelled
                    && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_REDO", holder);
            enabled2 = enabled2 && progress.equals("CN") && !suspended && !cancelled
                    && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_CHECK", holder);
            enabled5 = enabled5 && progress.equals("CL") && !suspended && !cancelled
                    && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_REUSE", holder);
            enabled3 = enabled3 && progress.equals("CK") && !suspended && !cancelled
                    && this.masterDataSet.getBigDecimal("TASKS_IN_DELIV").intValue() == 0 && this.masterDataSet.getBigDecimal("TASKS_IN_RCV").intValue() == 0
                    && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_UNCHECK", holder);
            enabled4 = enabled4 && !suspended && !cancelled && !progress.equals("RD")
                    && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_SUSPEND", holder);
            enabled6 = enabled6 && suspended && !cancelled && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_RESUME", holder);
            enabled7 = enabled7 && progress.equals("CK") && !suspended && !cancelled
                    && BoolStr.getBoolean(this.masterDataSet.getString("MULTI_IMPL")) && this.masterDataSet.getBigDecimal("TASKS_IN_DELIV").intValue() == 0
                    && this.masterDataSet.getBigDecimal("TASKS_IN_RCV").intValue() == 0
                    && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_CLOSE", holder);
            enabled8 = enabled8 && !suspended && !cancelled && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK"))
                    && this.masterDataSet.getBigDecimal("TASKS_IN_DELIV").intValue() == 0 && this.masterDataSet.getBigDecimal("TASKS_IN_RCV").intValue() == 0
                    && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_ABOLISH", holder);
            enabled9 = enabled9 && !suspended && !cancelled && progress.equals("DD");
            enabled10 = enabled10 && !suspended && !cancelled && progress.equals("RD");
          }

        } finally {
          this.masterDataSet.goToRow(i);
          this.masterDataSet.enableDataSetEvents(true);
          this.masterLoading = z;
        }
      } else {
        // Single-row rules. Confirm needs PG and not suspended. Redo and check need CN. Uncheck
        // needs CK with no open delivery or receiving tasks. Suspend is allowed in any progress
        // except RD. Resume needs the row to be suspended. Close additionally needs MULTI_IMPL.
        // Abolish needs PG, CN or CK with no open tasks. Reuse needs CL. Apart from resume, all of
        // these require the row to be neither suspended nor cancelled, except confirm, which does
        // not test cancelled. Each rule is also gated by the warehouse-user permission for its
        // action.
        boolean enabled12 = progress.equals("PG") && !suspended;
        boolean enabled13 = progress.equals("CN") && !suspended && !cancelled;
        boolean enabled14 = progress.equals("CN") && !suspended && !cancelled;
        boolean enabled15 = progress.equals("CK") && !suspended && !cancelled && this.masterDataSet.getBigDecimal("TASKS_IN_DELIV").intValue() == 0
                && this.masterDataSet.getBigDecimal("TASKS_IN_RCV").intValue() == 0;
        boolean enabled16 = !suspended && !cancelled && !progress.equals("RD");
        boolean enabled17 = suspended && !cancelled;
        boolean enabled18 = progress.equals("CK") && !suspended && !cancelled && BoolStr.getBoolean(this.masterDataSet.getString("MULTI_IMPL"))
                && this.masterDataSet.getBigDecimal("TASKS_IN_DELIV").intValue() == 0 && this.masterDataSet.getBigDecimal("TASKS_IN_RCV").intValue() == 0;
        boolean enabled19 = !suspended && !cancelled && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK"))
                && this.masterDataSet.getBigDecimal("TASKS_IN_DELIV").intValue() == 0 && this.masterDataSet.getBigDecimal("TASKS_IN_RCV").intValue() == 0;
        boolean enabled20 = progress.equals("CL") && !suspended && !cancelled;

        enabled = enabled12 && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_CONFIRM", holder);
        enabled1 = enabled13 && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_REDO", holder);
        enabled2 = enabled14 && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_CHECK", holder);
        enabled5 = enabled20 && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_REUSE", holder);
        enabled3 = enabled15 && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_UNCHECK", holder);
        enabled4 = enabled16 && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_SUSPEND", holder);
        enabled6 = enabled17 && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_RESUME", holder);
        enabled7 = enabled18 && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_CLOSE", holder);
        enabled8 = enabled19 && this.validateWarehouseUser("INTERNAL_RETURN_CONTRACT_ABOLISH", holder);
        enabled9 = this.batchFlag && !suspended && !cancelled && progress.equals("DD");
        enabled10 = this.batchFlag && !suspended && !cancelled && progress.equals("RD");
      }

    // Each action gets the opposite value first, so the second call always changes the value and
    // listeners that react only to a change are notified even when the state is the same as
    // before.
    this.confirmAction.setEnabled(!enabled);
    this.confirmAction.setEnabled(enabled);
    this.redoAction.setEnabled(!enabled1);
    this.redoAction.setEnabled(enabled1);
    this.checkAction.setEnabled(!enabled2);
    this.checkAction.setEnabled(enabled2);
    this.uncheckAction.setEnabled(!enabled3);
    this.uncheckAction.setEnabled(enabled3);
    this.suspendAction.setEnabled(!enabled4);
    this.suspendAction.setEnabled(enabled4);
    this.resumeAction.setEnabled(!enabled6);
    this.resumeAction.setEnabled(enabled6);
    this.closeAction.setEnabled(!enabled7);
    this.closeAction.setEnabled(enabled7);
    this.reuseAction.setEnabled(!enabled5);
    this.reuseAction.setEnabled(enabled5);
    this.abolishAction.setEnabled(!enabled8);
    this.abolishAction.setEnabled(enabled8);
    this.completeReceiveAction.setEnabled(!enabled9);
    this.completeReceiveAction.setEnabled(enabled9);
    this.restartReceiveAction.setEnabled(!enabled10);
    this.restartReceiveAction.setEnabled(enabled10);
  }

  /**
   * 初始化过滤器
   */
  @Override
  protected void initializeFilter(DataSet filter) {
    // Presets the document-date range so that it ends today and covers defaultDaysInDocFilter days
    // inclusive. For example, with 7 the range starts today minus 6 days. A value of 0 or less
    // leaves the filter untouched. Each bound is set only if the filter has that column.
    if (this.defaultDaysInDocFilter > 0) {
      Calendar calendar = Calendar.getInstance();
      String fieldName = "DOC_DATE#TO_DATE";

      if (filter.hasColumn(fieldName) != null)
        filter.setDate(fieldName, new Date(calendar.getTimeInMillis()));

      fieldName = "DOC_DATE#FROM_DATE";

      if (filter.hasColumn(fieldName) != null) {
        calendar.add(Calendar.DATE, -(this.defaultDaysInDocFilter - 1));
        filter.setDate(fieldName, new Date(calendar.getTimeInMillis()));
      }
    }
  }

  /**
   * 细节批次
   */
  protected void detailBatch() {
    int i = 0;
    RecordSet result = null;

    if ((result = ProductSelectDialog.select(this, this.bxiSelectFilter, this.bxiSelectParams, this.conditionTree, null, true, false)) != null) {
      // A blank new row without a product is discarded instead of posted, so it does not end up as
      // an empty line ahead of the selected products.
      if (this.detailDataSet.isEditingNewRow() && this.detailDataSet.isNull("PROD_ID"))
        this.detailDataSet.cancel();
      else
        this.detailDataSet.post();

      for (i = 0; i < result.recordCount(); ++i) {
        this.currentRecord = result.getRecord(i);
        this.detailDataSet.insertRow(false);
        this.detailDataSet.setString("PROD_CODE", this.currentRecord.getField("PROD_CODE").getString());

        // A price is applied only when the detail table is bound to productDataSet. Any failure is
        // rethrown as DataSetException so it surfaces through the data set's error handling.
        if (this.detailTable.getDataSet() == this.productDataSet)
          try {
            this.applyPrice(this.detailDataSet);
          } catch (Exception ex) {
            throw new DataSetException(ex.getMessage());
          }

        // Every selected product is added as a separate line with quantity 1.
        this.detailDataSet.setBigDecimal("QTY", BigDecimal.ONE);
        this.detailDataSet.post();
      }
    }
  }

}
