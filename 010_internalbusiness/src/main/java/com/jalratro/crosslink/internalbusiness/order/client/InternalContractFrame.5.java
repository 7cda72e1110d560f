package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.SystemColor;
import javax.swing.JButton;

public class InternalContractFrame extends MasterDetailFrame {
    private com.borland.dbswing.JdbTextField ibcNumField;
    private com.borland.dbswing.JdbComboBox isSpotCombo;
    private com.borland.dbswing.JdbComboBox implByInsCombo;
    private javax.swing.JPanel bxiPanel;
    private JButton baseIbcLinkButton;
    private TdDataSet bxiTdDataSet;
    private TdDataSet bxiDataSet;
    private StorageDataSet storageDataSet;
    private StorageDataSet ibcTypeDataSet;
    private StorageDataSet auxStorageDataSet;
    private boolean autoCheckEnabled = false;
    private boolean receiveEnabled = false;
    private ConditionTree conditionTree = new ConditionTree();
    private boolean rowStatusFrozen = false;
    private boolean taxDirectlyEditable = false;
    private boolean taxIncluded = false;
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
    private IbcTypeControl ibcTypeControl = new IbcTypeControl();

    @Override
    protected void showRowStatus() {
        // While frozen the whole refresh is skipped, leaving the action states and column layout
        // as they were.
        if (rowStatusFrozen) {
            return;
        }

        // The product condition is rebuilt on each refresh, so a category from a previously shown
        // row never carries over; with an empty PROD_CAT_ID the tree holds only an empty AND root.
        conditionTree.setRoot(new ConditionJointNode("AND"));

        String prodCatId = masterDataSet.getString("PROD_CAT_ID");

        if (prodCatId.length() != 0) {
            ConditionLeafNode prodCatIdLeaf = new ConditionLeafNode(
                "PROD_CAT_ID", 22, "LL");

            prodCatIdLeaf.setString(prodCatId);
            conditionTree.addChildLast(conditionTree.getRoot(), prodCatIdLeaf);
        }

        // Both product input panels share the same tree, so they are always bound by the same
        // category condition.
        productInputPanel.setBound(conditionTree);
        productBxiInputPanel.setBound(conditionTree);
        ibcTypeControl.loadByIbcType(masterDataSet.getString("IBC_TYPE"),
            ibcTypeDataSet);
        delivWarehNumLabel.setForeground(ibcTypeControl.implByIns ? SystemColor.activeCaption
            : null);
        statusLabel.setForeground(ibcTypeControl.delivWarehReqd ? SystemColor.activeCaption
            : null);
        detailDataSet.getColumn("UNIT_PRICE")
                     .setEditable(!ibcTypeControl.fixedUnitPrice);
        detailDataSet.getColumn("DISC_RATE")
                     .setEditable(!ibcTypeControl.fixedUnitPrice);
        detailDataSet.getColumn("FNL_PRICE")
                     .setEditable(!ibcTypeControl.fixedUnitPrice);
        // Tax rate stays editable when prices are fixed as long as prices exclude tax; tax itself
        // also needs taxDirectlyEditable.
        detailDataSet.getColumn("TAX_RATE")
                     .setEditable(!ibcTypeControl.fixedUnitPrice ||
                !taxIncluded);
        detailDataSet.getColumn("TAX")
                     .setEditable((!ibcTypeControl.fixedUnitPrice ||
                !taxIncluded) && taxDirectlyEditable);
        bxiDataSet.getColumn("UNIT_PRICE")
                  .setEditable(!ibcTypeControl.fixedUnitPrice);
        bxiDataSet.getColumn("DISC_RATE")
                  .setEditable(!ibcTypeControl.fixedUnitPrice);
        bxiDataSet.getColumn("FNL_PRICE")
                  .setEditable(!ibcTypeControl.fixedUnitPrice);
        bxiDataSet.getColumn("TAX_RATE")
                  .setEditable(!ibcTypeControl.fixedUnitPrice ||
                !taxIncluded);
        // The contract number and its select button are only editable when the contract type
        // carries no product category.
        ibcNumField.setEditable(masterDataSet.isEnableUpdate() &&
            ((ibcTypeControl.prodCatId == null) ||
                (ibcTypeControl.prodCatId.length() <= 0)));
        ibcNumSelectButton.setEnabled(masterDataSet.isEnableUpdate() &&
            ((ibcTypeControl.prodCatId == null) ||
                (ibcTypeControl.prodCatId.length() <= 0)));
        receiveCombo.setEnabled(masterDataSet.isEnableUpdate() &&
            ibcTypeControl.rcvWarehReqd);
        drDiffJgdCombo.setEnabled(masterDataSet.isEnableUpdate() &&
            ibcTypeControl.drDiffJgdAlt);
        multiImplCombo.setEnabled(masterDataSet.isEnableUpdate() &&
            ibcTypeControl.multiImplAlt);
        implByInsCombo.setEnabled(masterDataSet.isEnableUpdate() &&
            ibcTypeControl.implByInsAlt);
        isSpotCombo.setEnabled(masterDataSet.isEnableUpdate() &&
            ibcTypeControl.isSpotAlt);
        bxiEnabledCombo.setEnabled(masterDataSet.isEnableUpdate() &&
            ibcTypeControl.bxiEnabledAlt);

        boolean bxiEnabled = com.jalratro.workbench.types.BoolStr.getBoolean(
                masterDataSet.getString("BXI_ENABLED"));

        // When box items are turned off while their tab is shown, the detail tab is selected first
        // so the tab is not left active once disabled below.
        if (!bxiEnabled && (detailPane.getSelectedComponent() == bxiPanel)) {
            detailPane.setSelectedComponent(detailPanel);
        }

        ibcDirectionCombo.setEnabled(masterDataSet.isEnableUpdate() &&
            ibcTypeControl.planCtrlAlt);
        rqdCtrlCombo.setEnabled(masterDataSet.isEnableUpdate() &&
            ibcTypeControl.rqdCtrlAlt);
        reqdDatePicker.setEnabled(masterDataSet.getString("RQD_CTRL")
                                               .equals("SG"));

        // REQD_DATE per line is shown only under RQD_CTRL PD; otherwise the column is removed from
        // each table's view and kept with its old index so it can be put back where it was.
        if (!masterDataSet.getString("RQD_CTRL").equals("PD")) {
            for (int i = detailTable.getColumnModel().getColumnCount() - 1;
                    i >= 0; i--) {
                javax.swing.table.TableColumn column = detailTable.getColumnModel()
                                                                  .getColumn(i);

                if (column.getIdentifier().equals("REQD_DATE")) {
                    detailReqdColumn = column;
                    detailReqdColumnIndex = i;

                    detailTable.getColumnModel().removeColumn(column);

                    break;
                }
            }

            for (int i = bxiTable.getColumnModel().getColumnCount() - 1; i >= 0;
                    i--) {
                javax.swing.table.TableColumn column = bxiTable.getColumnModel()
                                                               .getColumn(i);

                if (column.getIdentifier().equals("REQD_DATE")) {
                    subReqdColumn = column;
                    subReqdColumnIndex = i;

                    bxiTable.getColumnModel().removeColumn(column);

                    break;
                }
            }
        } else {
            // The column is re-added only if it was removed before and is not already present,
            // which keeps repeated refreshes from adding it twice.
            if (detailReqdColumn != null) {
                boolean found = false;

                for (int i = detailTable.getColumnModel().getColumnCount() - 1;
                        i >= 0; i--) {
                    if (detailTable.getColumnModel().getColumn(i).getIdentifier()
                                       .equals("REQD_DATE")) {
                        found = true;

                        break;
                    }
                }

                if (!found) {
                    detailTable.getColumnModel().addColumn(detailReqdColumn);

                    // addColumn appends at the end; the move puts it back at its old index,
                    // skipped if that index is no longer within the column count.
                    if (detailReqdColumnIndex < detailTable.getColumnModel()
                                                               .getColumnCount()) {
                        detailTable.getColumnModel().moveColumn(detailTable
                            .getColumnModel().getColumnCount() - 1,
                            detailReqdColumnIndex);
                    }
                }
            }

            if (subReqdColumn != null) {
                boolean found = false;

                for (int i = bxiTable.getColumnModel().getColumnCount() - 1;
                        i >= 0; i--) {
                    if (bxiTable.getColumnModel().getColumn(i).getIdentifier()
                                    .equals("REQD_DATE")) {
                        found = true;

                        break;
                    }
                }

                if (!found) {
                    bxiTable.getColumnModel().addColumn(subReqdColumn);

                    if (subReqdColumnIndex < bxiTable.getColumnModel()
                                                         .getColumnCount()) {
                        bxiTable.getColumnModel().moveColumn(bxiTable
                            .getColumnModel().getColumnCount() - 1,
                            subReqdColumnIndex);
                    }
                }
            }
        }

        detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel),
            bxiEnabled);

        // 执行条件
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = com.jalratro.workbench.types.BoolStr.getBoolean(
                masterDataSet.getString("SUSPENDED"));
        boolean cancelled = com.jalratro.workbench.types.BoolStr.getBoolean(
                masterDataSet.getString("CANCELLED"));
        VariantHolder whRight = new VariantHolder();
        String puCtrl = masterDataSet.getString("PU_CTRL");
        boolean effective = com.jalratro.workbench.types.BoolStr.getBoolean(
                masterDataSet.getString("EFFECTIVE"));

        suspendedLabel.setVisible(suspended);
        cancelledLabel.setVisible(cancelled);

        // 具体状态
        boolean confirmed = false;
        boolean redoAllowed = false;
        boolean checkAllowed = false;
        boolean uncheckAllowed = false;
        boolean suspendAllowed = false;
        boolean resumeAllowed = false;
        boolean closeAllowed = false;
        boolean reuse_Allowed = false;
        boolean abolishAllowed = false;
        boolean completeReceiveAllowed = false;
        boolean restartReceiveAllowed = false;
        boolean adjustAllowed = false;
        boolean adjustHistoryAllowed = false;
        boolean hasBaseIbc = masterDataSet.getString("BASE_IBC_NUM").length() > 0;
        boolean joinPurchaseAllowed = false;
        boolean quitPurchaseAllowed = false;
        boolean finishPurchaseAllowed = false;
        boolean restartPurchaseAllowed = false;

        // Action flags are only computed when the frame holds no unsaved edits; with pending
        // changes every flag keeps its false default, so all workflow actions below stay disabled.
        if (!isModified()) {
            if (listTable.getSelectedRowCount() > 1) {
                boolean lastMasterLoading = masterLoading;
                masterLoading = true;
                masterDataSet.enableDataSetEvents(false);

                // The multi-selection branch walks every selected list row on masterDataSet
                // itself, so the current row is saved here and restored in the finally block;
                // events are switched off and masterLoading is set so that moving the cursor does
                // not re-enter row handling or reload details.
                int currentRow = masterDataSet.getRow();

                try {
                    // Each flag starts true and is ANDed row by row, so an action is enabled only
                    // if every selected row allows it; one failing row disables it for the whole
                    // selection.
                    confirmed = true;
                    redoAllowed = true;
                    checkAllowed = true;
                    uncheckAllowed = true;
                    suspendAllowed = true;
                    resumeAllowed = true;
                    closeAllowed = true;
                    reuse_Allowed = true;
                    abolishAllowed = true;
                    // The two receive flags start from receiveEnabled instead of true, so with
                    // receiving switched off they stay false whatever the rows hold.
                    completeReceiveAllowed = receiveEnabled;
                    restartReceiveAllowed = receiveEnabled;

                    for (int r : listTable.getSelectedRows()) {
                        masterDataSet.goToRow(r);

                        String rowProgress = masterDataSet.getString(
                                "PROGRESS");

                        // A row counts as suspended only while its progress is neither RD nor CL,
                        // so a suspended flag on a row in RD or CL does not block the other
                        // actions for that row here.
                        boolean rowSuspended = com.jalratro.workbench.types.BoolStr.getBoolean(masterDataSet.getString(
                                    "SUSPENDED")) &&
                            !rowProgress.equals("RD") &&
                            !rowProgress.equals("CL");
                        boolean rowCancelled = com.jalratro.workbench.types.BoolStr.getBoolean(masterDataSet.getString(
                                    "CANCELLED"));
                        String rowPuCtrl = masterDataSet.getString("PU_CTRL");
                        boolean rowEffective = com.jalratro.workbench.types.BoolStr.getBoolean(masterDataSet.getString(
                                    "EFFECTIVE"));

                        confirmed = confirmed && rowProgress.equals("PG") &&
                            !rowSuspended && (!rowCancelled &&
                            checkWarehousePermission("INTERNAL_CONTRACT_CONFIRM",
                                whRight));
                        redoAllowed = redoAllowed && rowProgress.equals("CN") &&
                            !rowSuspended && (!rowCancelled &&
                            checkWarehousePermission("INTERNAL_CONTRACT_REDO",
                                whRight));
                        checkAllowed = checkAllowed && rowProgress.equals("CN") &&
                            !rowSuspended && (!rowCancelled &&
                            checkWarehousePermission("INTERNAL_CONTRACT_CHECK",
                                whRight));
                        uncheckAllowed = uncheckAllowed &&
                            rowProgress.equals("CK") && !rowSuspended &&
                            (!rowCancelled &&
                            checkWarehousePermission("INTERNAL_CONTRACT_UNCHECK",
                                whRight));
                        suspendAllowed = suspendAllowed && !rowSuspended &&
                            !rowCancelled && !rowProgress.equals("RD") &&
                            !rowProgress.equals("CL") &&
                            checkWarehousePermission("INTERNAL_CONTRACT_SUSPEND",
                                whRight);
                        reuse_Allowed = reuse_Allowed &&
                            rowProgress.equals("CL") && !rowSuspended &&
                            (!rowCancelled &&
                            checkWarehousePermission("INTERNAL_CONTRACT_REUSE",
                                whRight));
                        resumeAllowed = resumeAllowed && rowSuspended &&
                            !rowCancelled &&
                            checkWarehousePermission("INTERNAL_CONTRACT_RESUME",
                                whRight);
                        abolishAllowed = abolishAllowed &&
                            !rowSuspended && !rowCancelled &&
                            (rowProgress.equals("PG") ||
                                rowProgress.equals("CN") ||
                                rowProgress.equals("CK")) &&
                            checkWarehousePermission("INTERNAL_CONTRACT_ABOLISH",
                                whRight);
                        closeAllowed = closeAllowed && rowProgress.equals("CK") &&
                            !rowSuspended && (!rowCancelled &&
                            checkWarehousePermission("INTERNAL_CONTRACT_CLOSE",
                                whRight));
                        completeReceiveAllowed = completeReceiveAllowed &&
                            !rowSuspended && !rowCancelled &&
                            rowProgress.equals("DD");
                        restartReceiveAllowed = restartReceiveAllowed &&
                            !rowSuspended && !rowCancelled &&
                            rowProgress.equals("RD");
                        // The four purchase flags start false and are only ever ANDed, so in the
                        // multi-selection branch they always end false and the purchase actions
                        // are disabled for any multi-row selection.
                        joinPurchaseAllowed = joinPurchaseAllowed &&
                            rowEffective && !rowSuspended &&
                            rowPuCtrl.equals("I") &&
                            checkWarehousePermission("INTERNAL_CONTRACT_JOIN_PURCHASE",
                                whRight);
                        quitPurchaseAllowed = quitPurchaseAllowed &&
                            !rowSuspended && rowPuCtrl.equals("P") &&
                            checkWarehousePermission("INTERNAL_CONTRACT_QUIT_PURCHASE",
                                whRight);
                        finishPurchaseAllowed = finishPurchaseAllowed &&
                            !rowSuspended && rowPuCtrl.equals("P") &&
                            checkWarehousePermission("INTERNAL_CONTRACT_FINISH_PURCHASE",
                                whRight);
                        restartPurchaseAllowed = restartPurchaseAllowed &&
                            rowEffective && !rowSuspended &&
                            rowPuCtrl.equals("F") &&
                            checkWarehousePermission("INTERNAL_CONTRACT_RESTART_PURCHASE",
                                whRight);
                    }

                    // Adjust never applies to a multi-row selection; adjust history still depends
                    // only on the current row having no base contract.
                    adjustAllowed = false;
                    adjustHistoryAllowed = !hasBaseIbc;
                } finally {
                    // Restoring the row before re-enabling events leaves the dataset on the row
                    // the user had before the loop.
                    masterDataSet.goToRow(currentRow);
                    masterDataSet.enableDataSetEvents(true);
                    masterLoading = lastMasterLoading;
                }
            } else {
                // Single-row rules: each action first needs its progress state (PG confirm, CN
                // redo/check, CK uncheck/close, CL reuse), not suspended and not cancelled, and is
                // then ANDed with its own warehouse permission below.
                confirmed = progress.equals("PG") && !suspended && !cancelled;
                redoAllowed = progress.equals("CN") && !suspended &&
                    !cancelled;
                checkAllowed = progress.equals("CN") && !suspended &&
                    !cancelled;
                uncheckAllowed = progress.equals("CK") && !suspended &&
                    !cancelled;
                // Suspend is refused once progress reaches RD or CL; abolish only applies in PG,
                // CN or CK.
                suspendAllowed = !suspended && !cancelled &&
                    !progress.equals("RD") && !progress.equals("CL");
                resumeAllowed = suspended && !cancelled;
                closeAllowed = progress.equals("CK") && !suspended &&
                    !cancelled;
                reuse_Allowed = progress.equals("CL") && !suspended &&
                    !cancelled;
                abolishAllowed = !suspended && !cancelled &&
                    (progress.equals("PG") || progress.equals("CN") ||
                        progress.equals("CK"));
                confirmed = confirmed &&
                    checkWarehousePermission("INTERNAL_CONTRACT_CONFIRM",
                        whRight);
                redoAllowed = redoAllowed &&
                    checkWarehousePermission("INTERNAL_CONTRACT_REDO",
                        whRight);
                checkAllowed = checkAllowed &&
                    checkWarehousePermission("INTERNAL_CONTRACT_CHECK",
                        whRight);
                uncheckAllowed = uncheckAllowed &&
                    checkWarehousePermission("INTERNAL_CONTRACT_UNCHECK",
                        whRight);
                suspendAllowed = suspendAllowed &&
                    checkWarehousePermission("INTERNAL_CONTRACT_SUSPEND",
                        whRight);
                reuse_Allowed = reuse_Allowed &&
                    checkWarehousePermission("INTERNAL_CONTRACT_REUSE",
                        whRight);
                resumeAllowed = resumeAllowed &&
                    checkWarehousePermission("INTERNAL_CONTRACT_RESUME",
                        whRight);
                abolishAllowed = abolishAllowed &&
                    checkWarehousePermission("INTERNAL_CONTRACT_ABOLISH",
                        whRight);
                closeAllowed = closeAllowed &&
                    checkWarehousePermission("INTERNAL_CONTRACT_CLOSE",
                        whRight);
                // The receive actions need no warehouse permission check, only the receiveEnabled
                // setting plus progress DD to complete or RD to restart.
                completeReceiveAllowed = receiveEnabled && !suspended &&
                    !cancelled && progress.equals("DD");
                restartReceiveAllowed = receiveEnabled && !suspended &&
                    !cancelled && progress.equals("RD");
                // Adjust needs autoCheckEnabled, progress CK and a contract with no base contract
                // number; it also checks no warehouse permission.
                adjustAllowed = autoCheckEnabled && progress.equals("CK") &&
                    !suspended && !cancelled && !hasBaseIbc;
                adjustHistoryAllowed = !hasBaseIbc;

                joinPurchaseAllowed = effective && !suspended &&
                    puCtrl.equals("I") &&
                    checkWarehousePermission("INTERNAL_CONTRACT_JOIN_PURCHASE",
                        whRight);
                quitPurchaseAllowed = !suspended && puCtrl.equals("P") &&
                    checkWarehousePermission("INTERNAL_CONTRACT_QUIT_PURCHASE",
                        whRight);
                finishPurchaseAllowed = !suspended && puCtrl.equals("P") &&
                    checkWarehousePermission("INTERNAL_CONTRACT_FINISH_PURCHASE",
                        whRight);
                restartPurchaseAllowed = effective && !suspended &&
                    puCtrl.equals("F") &&
                    checkWarehousePermission("INTERNAL_CONTRACT_RESTART_PURCHASE",
                        whRight);
            }
        }

        // Each action is first set to the opposite value and then to the real one, so the enabled
        // value always changes and a property change is raised even when the flag matches the
        // previous state.
        confirmAction.setEnabled(!confirmed);
        confirmAction.setEnabled(confirmed);
        redoAction.setEnabled(!redoAllowed);
        redoAction.setEnabled(redoAllowed);
        checkAction.setEnabled(!checkAllowed);
        checkAction.setEnabled(checkAllowed);
        uncheckAction.setEnabled(!uncheckAllowed);
        uncheckAction.setEnabled(uncheckAllowed);
        suspendAction.setEnabled(!suspendAllowed);
        suspendAction.setEnabled(suspendAllowed);
        resumeAction.setEnabled(!resumeAllowed);
        resumeAction.setEnabled(resumeAllowed);
        closeAction.setEnabled(!closeAllowed);
        closeAction.setEnabled(closeAllowed);
        reuseAction.setEnabled(!reuse_Allowed);
        reuseAction.setEnabled(reuse_Allowed);
        abolishAction.setEnabled(!abolishAllowed);
        abolishAction.setEnabled(abolishAllowed);
        completeReceiveAction.setEnabled(!completeReceiveAllowed);
        completeReceiveAction.setEnabled(completeReceiveAllowed);
        restartReceiveAction.setEnabled(!restartReceiveAllowed);
        restartReceiveAction.setEnabled(restartReceiveAllowed);
        adjustAction.setEnabled(adjustAllowed);
        adjustHistoryAction.setEnabled(adjustHistoryAllowed);
        joinPurchaseAction.setEnabled(!joinPurchaseAllowed);
        joinPurchaseAction.setEnabled(joinPurchaseAllowed);
        quitPurchaseAction.setEnabled(!quitPurchaseAllowed);
        quitPurchaseAction.setEnabled(quitPurchaseAllowed);
        finishPurchaseAction.setEnabled(!finishPurchaseAllowed);
        finishPurchaseAction.setEnabled(finishPurchaseAllowed);
        restartPurchaseAction.setEnabled(!restartPurchaseAllowed);
        restartPurchaseAction.setEnabled(restartPurchaseAllowed);
        // The link button is only enabled when a base contract exists and box items are off; the
        // base link button needs just the base contract.
        ibcLinkButton.setEnabled(hasBaseIbc && !bxiEnabled);
        baseIbcLinkButton.setEnabled(hasBaseIbc);

        // A contract derived from a base contract always has its master fields locked, applied
        // after every other enable setting above.
        if (hasBaseIbc) {
            disableMasterComponents();
        }
    }

    private com.borland.dbswing.JdbComboBox ibcDirectionCombo;
    private com.borland.dbswing.JdbButton ibcNumSelectButton;
    private com.borland.dbswing.JdbTextField contractNumField;
    private com.borland.dbswing.JdbComboBox multiImplCombo;
    private com.borland.dbswing.JdbComboBox drDiffJgdCombo;
    private javax.swing.JLabel delivWarehNumLabel;
    private com.borland.dbswing.JdbTable bxiTable;
    private com.jalratro.crosslink.assistant.client.ProductInputPanel productInputPanel;
    private com.jalratro.crosslink.assistant.client.ProductBxiInputPanel productBxiInputPanel;
    private javax.swing.JLabel cancelledLabel;
    private javax.swing.JLabel suspendedLabel;
    private com.borland.dbswing.JdbComboBox bxiEnabledCombo;
    private com.borland.dbswing.JdbDatePicker reqdDatePicker;
    private com.borland.dbswing.JdbComboBox rqdCtrlCombo;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JButton ibcLinkButton;

    @Override
    protected void initializeFilter(com.borland.dx.dataset.DataSet filterDataSet) {
        // A filter default of zero or less leaves the date filters untouched.
        if (defaultDaysInDocFilter > 0) {
            java.util.Calendar toDay = java.util.Calendar.getInstance();
            String toDateColumnName = "DOC_DATE#TO_DATE";

            if ((filterDataSet.hasColumn(toDateColumnName) != null)) {
                filterDataSet.setDate(toDateColumnName,
                    new java.sql.Date(toDay.getTimeInMillis()));
            }

            String fromDateColumnName = "DOC_DATE#FROM_DATE";

            if ((filterDataSet.hasColumn(fromDateColumnName) != null)) {
                // The range includes today, so N days go back N-1 days; with 7 the from date is
                // six days before the to date.
                toDay.add(java.util.Calendar.DATE, -(defaultDaysInDocFilter -
                    1));
                filterDataSet.setDate(fromDateColumnName,
                    new java.sql.Date(toDay.getTimeInMillis()));
            }
        }
    }

    protected void detailBatch() {
        RecordSet productRecordSet;

        // Nothing happens when the dialog returns null; otherwise an empty new detail row with no
        // product is dropped and any other pending row is posted first, so inserts below start
        // from a clean state.
        if ((productRecordSet = ProductSelectDialog.select(this, conditionTree,
                    true, false)) != null) {
            if (detailDataSet.isEditingNewRow() &&
                    detailDataSet.isNull("PROD_ID")) {
                detailDataSet.cancel();
            } else {
                detailDataSet.post();
            }

            for (int i = 0; i < productRecordSet.recordCount(); i++) {
                productRecord = productRecordSet.getRecord(i);

                // Each chosen product becomes one new detail row with quantity 1, posted one at a
                // time.
                detailDataSet.insertRow(false);
                detailDataSet.setString("PROD_CODE",
                    productRecord.getField("PROD_CODE").getString());

                // Prices are applied only while the detail table shows bxiTdDataSet; any failure
                // is rethrown as a DataSetException carrying the original message.
                if (detailTable.getDataSet() == bxiTdDataSet) {
                    try {
                        applyPrice(detailDataSet);
                    } catch (Exception e) {
                        throw new com.borland.dx.dataset.DataSetException(e.getMessage());
                    }
                }

                detailDataSet.setBigDecimal("QTY",
                    java.math.BigDecimal.ONE);
                detailDataSet.post();
            }
        }
    }

    private javax.swing.table.TableColumn detailReqdColumn = null;
    private int detailReqdColumnIndex = -1;
    private javax.swing.table.TableColumn subReqdColumn = null;
    private int subReqdColumnIndex = -1;
    private int defaultDaysInDocFilter = -1;

    private Record productRecord = null;

    protected void prepareReport() {
        VariantHolder errMsg = new VariantHolder();

        // Registering the print fails the report with the message placed in errMsg.
        if (!com.jalratro.crosslink.assistant.client.DocPrintHelper.register(
                    "IBC", masterDataSet.getBigDecimal("UNIT_ID"),
                    masterDataSet.getString("IBC_NUM"), errMsg)) {
            throw new RuntimeException((String) errMsg.value);
        }
    }

    protected Object buildReportDataSource(String reportName) {
        // The report's detailIndex property counts from 1, while detailDataSets is indexed from 0;
        // a property of 1 selects the first detail dataset.
        return detailDataSets.get(Integer.parseInt(
                ReportBuilder.getProperty("IBC", reportName, "detailIndex")) -
            1);
    }

    private com.borland.dbswing.JdbComboBox receiveCombo;
}
