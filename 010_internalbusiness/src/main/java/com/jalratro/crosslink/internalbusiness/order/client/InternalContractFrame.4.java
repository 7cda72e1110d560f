package com.jalratro.crosslink.internalbusiness.order.client;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import javax.swing.JButton;
import javax.swing.JLabel;

public class InternalContractFrame extends MasterDetailFrame {
  private JLabel headerLabel;
  private JLabel infoLabel;
  private JButton ibcLinkButton;
  private JButton baseIbcLinkButton;
  private TdDataSet bxiDataSet;
  private StorageDataSet tempDataSet;

  private String dataCollectorDevice = null;
  private String dataCollectorFormatFile = null;

  private boolean autoCheckEnabled = false;

  private ConfirmAction confirmAction = new ConfirmAction();
  private RedoAction redoAction = new RedoAction();
  private CheckAction checkAction = new CheckAction();
  private UncheckAction uncheckAction = new UncheckAction();
  private SuspendAction suspendAction = new SuspendAction();
  private ResumeAction resumeAction = new ResumeAction();
  private JoinPurchaseAction joinPurchaseAction = new JoinPurchaseAction();
  private RestartPurchaseAction restartPurchaseAction = new RestartPurchaseAction();
  private QuitPurchaseAction quitPurchaseAction = new QuitPurchaseAction();
  private FinishPurchaseAction finishPurchaseAction = new FinishPurchaseAction();
  private CloseAction closeAction = new CloseAction();
  private ReuseAction reuseAction = new ReuseAction();
  private AbolishAction abolishAction = new AbolishAction();
  private CompleteReceiveAction completeReceiveAction = new CompleteReceiveAction();
  private RestartReceiveAction restartReceiveAction = new RestartReceiveAction();
  private AdjustAction adjustAction = new AdjustAction();
  private AdjustHistoryAction adjustHistoryAction = new AdjustHistoryAction();
  private BxiNewAction bxiNewAction = new BxiNewAction();
  private DetailImportFromDcAction detailImportFromDcAction = new DetailImportFromDcAction();
  private ImportSrcDocAction importSrcDocAction = new ImportSrcDocAction();

    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems,
          new String[] {
          "DELIV_FSCL_UNIT_CODE",
          "RCV_FSCL_UNIT_CODE",
          "SRC_DOC_UNIT_CODE",
          "DELIV_WAREH_NUM",
          "RCV_WAREH_NUM",
          "OPR_NUM",
          "CHKR_NUM"
        }, new ConditionValuePickable() {
          public boolean pick(ConditionItem item, VariantHolder<Object> holder) {
            Object value = null;
            // endsWith also matches any name ending in SRC_DOC_UNIT_CODE; among the names bound
            // above, only SRC_DOC_UNIT_CODE itself does.
            if (item.name.equals("DELIV_FSCL_UNIT_CODE") ||
                item.name.equals("RCV_FSCL_UNIT_CODE") ||
                item.name.endsWith("SRC_DOC_UNIT_CODE")) {
              RecordSet result;
              if ((result = SysOwnerUnitSelectDialog.select(
                  InternalContractFrame.this, (BigDecimal) Consumer.
                  getDefaultConsumer().getEnv("OWNER_ID"), "PT",
                  null, true, true)) != null) {
                // Several selected units give a String[] of codes, and a single one gives a plain
                // String, so the condition holder may receive either type.
                if (result.recordCount() > 1) {
                  value = new String[result.recordCount()];
                  for (int index = 0; index < result.recordCount(); index++)
                    ( (String[]) value)[index] =
                        result.getRecord(index).
                        getField("UNIT_CODE").
                        getString();
                }
                else
                  value = result.getRecord(0).
                      getField("UNIT_CODE").
                      getString();
              }
            }
            else if (item.name.equals("DELIV_WAREH_NUM") ||
                     item.name.equals("RCV_WAREH_NUM")) {
              RecordSet result;
              if ((result = SysOwnerUnitSelectDialog.select(
                  InternalContractFrame.this, (BigDecimal) Consumer.
                  getDefaultConsumer().getEnv("OWNER_ID"), "WH",
                  null, true, true, item.name.equals("RCV_WAREH_NUM") ? "INTERNAL_CONTRACT_VIEW" : null)) != null) {
                if (result.recordCount() > 1) {
                  value = new String[result.recordCount()];
                  for (int index = 0; index < result.recordCount(); index++)
                    ( (String[]) value)[index] =
                        result.getRecord(index).
                        getField("UNIT_NUM").
                        getString();
                }
                else
                  value = result.getRecord(0).
                      getField("UNIT_NUM").
                      getString();
              }
            }
            else if (item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM")) {
              RecordSet result;
              if ((result = SysOwnerPersonnelSelectDialog.select(
                  InternalContractFrame.this, (BigDecimal) Consumer.
                  getDefaultConsumer().getEnv("OWNER_ID"), "US",
                  null, true, true)) !=
                  null) {
                if (result.recordCount() > 1) {
                  value = new String[result.recordCount()];
                  for (int index = 0; index < result.recordCount(); index++)
                    ( (String[]) value)[index] =
                        result.getRecord(index).
                        getField("PRSNL_NUM").
                        getString();
                }
                else
                  value = result.getRecord(0).
                      getField("PRSNL_NUM").
                      getString();
              }
            }
            // A cancelled dialog leaves value null, so the holder keeps its previous value and
            // false is returned.
            if (value != null)
              holder.value = value;
            return value != null;
          }
        });
    }

  /**
   * When box entry (BXI_ENABLED) is on, the detail rows are rebuilt from the box data set before
   * saving, so any detail edits made directly are replaced.
   */
  protected boolean beforeSave() {
    if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
      // Stays true when the master row is unmodified, so the detail is reset rather than cleared
      // in that case.
      boolean requireReset = true;
      // row status bit 2: the master row has been modified
      if ( (masterDataSet.getStatus() & 2) != 0) {
        DataRow originalRow = new DataRow(masterDataSet);
        masterDataSet.getOriginalRow(masterDataSet, originalRow);
        // Reset only if box entry was already on before this edit; if it has just been switched
        // on, the old detail rows are deleted, so none survive alongside the merged box
        // quantities.
        requireReset = BoolStr.getBoolean(originalRow.getString("BXI_ENABLED"));
      }
      if (requireReset)
        detailDataSet.reset();
      else
        detailDataSet.deleteAllRows();
      // The box QTY is merged into detail QTY using product class, color, spec and edition as the
      // key, and PROD_ID and PROD_CODE are carried over.
      DataSetHelper.mergeTdDeltaToDataSet(bxiDataSet,
          new String[] {"QTY"}, new String[] {"BOX"},
          detailDataSet,
          new String[] {"PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"},
          new String[] {"PROD_ID", "PROD_CODE"},
          new String[] {"QTY"}
          );
    }
    // Saving is never blocked here; the method always returns true.
    return true;
  }

    protected void checkPrivileges() throws Exception {
        VariantHolder result = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "INTERNAL_CONTRACT_VIEW", Global.UNKNOWN_ID, result);
        canInsert = SysUserPaHelper.validate(null, "INTERNAL_CONTRACT_ADD", Global.UNKNOWN_ID, result);
        canModify = SysUserPaHelper.validate(null, "INTERNAL_CONTRACT_MODIFY", Global.UNKNOWN_ID, result);
        canDelete = SysUserPaHelper.validate(null, "INTERNAL_CONTRACT_DELETE", Global.UNKNOWN_ID, result);
        // The adjust privilege also drives autoCheckEnabled, and the same holder is reused for
        // every check.
        autoCheckEnabled = SysUserPaHelper.validate(null, "INTERNAL_CONTRACT_ADJUST", Global.UNKNOWN_ID, result);
    }

  @Override
  protected void showStatus() {
    super.showStatus();
    // Only when there is no current row and none is being added are all workflow actions and both
    // link buttons turned off; otherwise their state is left to other code.
    if ( ! masterDataSet.isEditingNewRow() && masterDataSet.isEmpty()) {
      confirmAction.setEnabled(false);
      redoAction.setEnabled(false);
      checkAction.setEnabled(false);
      uncheckAction.setEnabled(false);
      suspendAction.setEnabled(false);
      resumeAction.setEnabled(false);
      closeAction.setEnabled(false);
      reuseAction.setEnabled(false);
      abolishAction.setEnabled(false);
      completeReceiveAction.setEnabled(false);
      restartReceiveAction.setEnabled(false);
      adjustAction.setEnabled(false);
      adjustHistoryAction.setEnabled(false);
      joinPurchaseAction.setEnabled(false);
      quitPurchaseAction.setEnabled(false);
      finishPurchaseAction.setEnabled(false);
      restartPurchaseAction.setEnabled(false);

        ibcLinkButton.setEnabled(false);
        baseIbcLinkButton.setEnabled(false);
    }
  }

  @Override
  protected void showDetailStatus() {
    boolean bxiEnabled = BoolStr.getBoolean(masterDataSet.getString(
        "BXI_ENABLED"));
    // Detail rows are read-only while box entry is on, because beforeSave rebuilds them from the
    // box data set.
    detailEditables.put(detailDataSet, !bxiEnabled);
    super.showDetailStatus();
    // && binds tighter than ||, so this is (new and batch both enabled) or box-new enabled.
    boolean importEnabled = detailNewAction.isEnabled() &&
           detailBatchAction.isEnabled() || bxiNewAction.isEnabled();
    importSrcDocAction.setEnabled(!importEnabled);
    importSrcDocAction.setEnabled(importEnabled);

    // Import from a data collector needs detail insertion allowed and both a device and a format
    // file configured; null and empty strings both count as unset.
    boolean detailImportEnabled = detailNewAction.isEnabled() &&
        dataCollectorDevice != null && dataCollectorDevice.length() > 0 &&
        dataCollectorFormatFile != null && dataCollectorFormatFile.length() > 0;
    detailImportFromDcAction.setEnabled(!detailImportEnabled);
    detailImportFromDcAction.setEnabled(detailImportEnabled);
  }


    /**
     * Editing is allowed only when PROGRESS is "PG" and the row is neither suspended nor
     * cancelled.
     */
    protected boolean canModifyRow() {
        String progress=masterDataSet.getString("PROGRESS"); //状态
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
                "SUSPENDED"));  //暂停状态
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
                         "CANCELLED"));  //作废状态
               // 合同处于结束状态，合同不可更改；单据取消，合同不可更改
               // 修改的标准是合同处于准备状态，且没有暂停、作废情况才可以继续修改
        if ((progress.equals("PG")) && !suspended && !cancelled){
                    return true;
                }
        return false;
    }

    /**
     * Deletion also accepts PROGRESS "CN", so a row can be deletable while no longer modifiable.
     */
    protected boolean canDeleteRow() {
        String progress=masterDataSet.getString("PROGRESS");    //状态
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
                "SUSPENDED"));  //暂停状态
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
                         "CANCELLED"));  //作废状态
               // 合同处于结束状态，合同不可删除
               // 删除的标准是合同处于准备或已确认状态，且没有暂停、作废的情况才可以继续删除
        if (((progress.equals("PG")) || progress.equals("CN")) && !suspended && !cancelled){
            return true;
        }
        return false;
    }
}
