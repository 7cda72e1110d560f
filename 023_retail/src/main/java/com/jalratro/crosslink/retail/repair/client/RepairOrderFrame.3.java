package com.jalratro.crosslink.retail.repair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.math.BigDecimal;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Master-detail frame for repair orders. It turns the state of the selected order or orders into
 * the enabled state of every workflow action and of the compound-only tabs and fields.
 */
public class RepairOrderFrame extends MasterDetailFrame {
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
    private RegisterAction registerAction = new RegisterAction();
    private DeregisterAction deregisterAction = new DeregisterAction();
    private SettleAction settleAction = new SettleAction();
    private UnsettleAction unsettleAction = new UnsettleAction();
    private AdmitAction admitAction = new AdmitAction();
    private UnadmitAction unadmitAction = new UnadmitAction();

    private SuggestAction suggestAction = new SuggestAction();
    private UnsuggestAction unsuggestAction = new UnsuggestAction();
    private JudgeAction judgeAction = new JudgeAction();
    private UnjudgeAction unjudgeAction = new UnjudgeAction();
    private AgreeAction agreeAction = new AgreeAction();
    private UnagreeAction unagreeAction = new UnagreeAction();
    private RepairAction repairAction = new RepairAction();
    private UnrepairAction unrepairAction = new UnrepairAction();
    private RecheckAction recheckAction = new RecheckAction();
    private UnrecheckAction unrecheckAction = new UnrecheckAction();
    private ReclaimAction reclaimAction = new ReclaimAction();
    private UnreclaimAction unreclaimAction = new UnreclaimAction();
    private ReissueAction reissueAction = new ReissueAction();
    private UnreissueAction unreissueAction = new UnreissueAction();
    private ReplaceAction replaceAction = new ReplaceAction();
    private UnreplaceAction unreplaceAction = new UnreplaceAction();

    private ReturnAction returnAction = new ReturnAction();
    private UnreturnAction unreturnAction = new UnreturnAction();
    private TransferInAction transferInAction = new TransferInAction();
    private UntransferInAction untransferInAction = new UntransferInAction();
    private TransferOutAction transferOutAction = new TransferOutAction();
    private UntransferOutAction untransferOutAction = new UntransferOutAction();
    private DataMatntaindAction dataMaintainAction = new DataMatntaindAction();
    private PostAction postAction = new PostAction();
    private UnpostAction unpostAction = new UnpostAction();
    private FirstSettleAction firstSettleAction = new FirstSettleAction();
    private UnfirstSettleAction unfirstSettleAction = new UnfirstSettleAction();
    private FinalSettleAction finalSettleAction = new FinalSettleAction();
    private UnfinalSettleAction unfinalSettleAction = new UnfinalSettleAction();
    private JPanel basicPanel;
    private JdbTextField detailField;
    private JLabel cancelHintLabel;
    private JLabel suspendHintLabel;
    private JPanel advancePayPanel;
    private JPanel feesPanel;
    private JPanel settlementPanel;
    private JdbComboBox typeComboBox;
    private JdbTextField remarkField;
    private JdbButton actionButton;
    /**
     * Index 0 is the DS part, 1 the RT part, 2 the FEE part and 3 the MON part, matching the
     * dsOk/rtOk/feeOk/monOk checks below. A true entry means that part takes part in first
     * settlement.
     */
    private boolean[] firstSettleFlags = new boolean[4];
    /**
     * Same index layout as firstSettleFlags, used for final settlement.
     */
    private boolean[] finalSettleFlags = new boolean[4];

    /**
     * Recomputes which actions are enabled from the current master row, or from all selected rows
     * when more than one is selected. PROGRESS, JDG_RSLT, REP_KIND, RPO_OP and REP_REQM are
     * dereferenced without null checks, and every compared id column must be non-null, otherwise
     * compareTo throws.
     */
    protected void showRowStatus() {
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));
        boolean effective = BoolStr.getBoolean(masterDataSet.getString("EFFECTIVE"));
        // ownerId comes from the client environment, not from the row. Every "belongs to us" test
        // below compares a row unit against it.
        BigDecimal ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv(
                "OWNER_ID");
        BigDecimal opWarehId = masterDataSet.getBigDecimal("OP_WAREH_ID");
        String judgeResult = masterDataSet.getString("JDG_RSLT");
        String repairRequirement = masterDataSet.getString("REP_REQM");
        BigDecimal repProdId = masterDataSet.getBigDecimal("REP_PROD_ID");
        BigDecimal rplProdId = masterDataSet.getBigDecimal("RPL_PROD_ID");
        BigDecimal regWarehId = masterDataSet.getBigDecimal("REG_WAREH_ID");
        BigDecimal stlWarehId = masterDataSet.getBigDecimal("STL_WAREH_ID");
        BigDecimal opUnitId = masterDataSet.getBigDecimal("OP_UNIT_ID");
        BigDecimal rclWarehId = masterDataSet.getBigDecimal("RCL_WAREH_ID");
        BigDecimal risWarehId = masterDataSet.getBigDecimal("RIS_WAREH_ID");
        String  rpoOp = masterDataSet.getString("RPO_OP");
        BigDecimal cpdUnitId = masterDataSet.getBigDecimal("CPD_UNIT_ID");
        BigDecimal cpdWarehId = masterDataSet.getBigDecimal("CPD_WAREH_ID");
        BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
        boolean isRev = BoolStr.getBoolean(masterDataSet.getString("IS_REV"));
        String repKind = masterDataSet.getString("REP_KIND");
        boolean dsStld = BoolStr.getBoolean(masterDataSet.getString("DS_STLD"));
        boolean rtStld = BoolStr.getBoolean(masterDataSet.getString("RT_STLD"));
        boolean feeStld = BoolStr.getBoolean(masterDataSet.getString("FEE_STLD"));
        boolean monStld = BoolStr.getBoolean(masterDataSet.getString("MON_STLD"));

        // && binds tighter than ||, so kind "C" always matches and kind "I" matches only when the
        // operating unit equals the order's unit. Any other kind never matches.
        boolean unitMatch = repKind.equals("C") || repKind.equals("I")
            && opUnitId.compareTo(unitId) == 0;

        boolean isCompound = masterDataSet.getString("REP_KIND").equals("C");

        // The settlement, advance-pay and fees tabs only apply to compound ("C") orders.
        detailPane.setEnabledAt(detailPane.indexOfComponent(settlementPanel), isCompound);
        detailPane.setEnabledAt(detailPane.indexOfComponent(advancePayPanel), isCompound);
        detailPane.setEnabledAt(detailPane.indexOfComponent(feesPanel), isCompound);
        // A disabled tab must not stay selected, so the view falls back to the basic panel.
        if (!isCompound && detailPane.getSelectedComponent() == settlementPanel) {
            detailPane.setSelectedComponent(basicPanel);
        }
        // Type selection is editable only for non-compound orders. The remark, action button and
        // detail field are the opposite and are editable only for compound orders. All of them
        // also need the data set to allow updates.
        typeComboBox.setEnabled(!isCompound && masterDataSet.isEnableUpdate());
        remarkField.setEditable(isCompound && masterDataSet.isEnableUpdate());
        actionButton.setEnabled(isCompound && masterDataSet.isEnableUpdate());
        detailField.setEditable(isCompound && masterDataSet.isEnableUpdate());

        suspendHintLabel.setVisible(suspended);
        cancelHintLabel.setVisible(cancelled);

        boolean canConfirm = false;
        boolean canRedo = false;
        boolean canSuspend = false;
        boolean canResume = false;
        boolean canAbolish = false;
        boolean canRegister = false;
        boolean canDeregister = false;
        boolean canSettle = false;
        boolean canUnsettle = false;
        boolean canAdmit = false;
        boolean canUnadmit = false;

        boolean canSuggest = false;
        boolean canUnsuggest = false;
        boolean canJudge = false;
        boolean canUnjudge = false;
        boolean canAgree = false;
        boolean canUnagree = false;
        boolean canRepair = false;
        boolean canUnrepair = false;
        boolean canRecheck = false;
        boolean canUnrecheck = false;
        boolean canReclaim = false;
        boolean canUnreclaim = false;
        boolean canReissue = false;
        boolean canUnreissue = false;
        boolean canReclaimReissue = false;
        boolean canUnreclaimUnreissue = false;

        boolean canReturn = false;
        boolean canUnreturn = false;
        boolean canTransferIn = false;
        boolean canUntransferIn = false;
        boolean canTransferOut = false;
        boolean canUntransferOut = false;
        boolean canMaintain = false;
        // Post and unpost start as true, unlike the other flags. Outside view mode they are not
        // recomputed and stay true.
        boolean canPost = true;
        boolean canUnpost = true;


        // These stay true when one row is selected. They only turn false in the multi-row loop
        // when a selected row differs from the current one.
        boolean sameAdvance = true;
        boolean sameStlVal = true;

        // A DS part can be settled if it is not settled yet and the order is not at a stage where
        // that part is still pending. Example: JDG_RSLT "R" with PROGRESS "RP" gives false, and
        // "R" with "RL" gives true.
        boolean dsOk = !dsStld &&
                       !(judgeResult.equals("R") &&
                         (progress.equals("JD") ||
                          progress.equals("RP"))) &&
                       !(judgeResult.equals("L") &&
                         (progress.equals("JD") ||
                          progress.equals("RP") ||
                          progress.equals("RL")));
        // RT is blocked only for judge result "L" before it reaches RI.
        boolean rtOk = !rtStld &&
                       !(judgeResult.equals("L") &&
                         (progress.equals("JD") ||
                          progress.equals("RP") ||
                          progress.equals("RL")));
        // FEE is blocked only for judge result "P" while still at JD.
        boolean feeOk = !feeStld &&
                        !(judgeResult.equals("P") &&
                          progress.equals("JD"));
        // MON only becomes settleable once the order is at ST or RT.
        boolean monOk = !monStld &&
                        (progress.equals("ST") ||
                         progress.equals("RT"));

        // These start true and are first narrowed by the part flags. Each flag that is set demands
        // that its part be settleable (or already settled, for the undo actions). A flag that is
        // clear imposes nothing, so all-false flags leave the action enabled here.
        boolean canFirstSettle = true;
        boolean canUnfirstSettle = true;
        boolean canFinalSettle = true;
        boolean canUnfinalSettle = true;

        // Example: flags {true,false,false,true} require dsOk and monOk. rtOk and feeOk are
        // ignored.
        canFirstSettle = canFirstSettle && (!firstSettleFlags[0] || dsOk);
        canFirstSettle = canFirstSettle && (!firstSettleFlags[1] || rtOk);
        canFirstSettle = canFirstSettle && (!firstSettleFlags[2] || feeOk);
        canFirstSettle = canFirstSettle && (!firstSettleFlags[3] || monOk);

        // The undo checks require every flagged part to be already settled, which mirrors the
        // settle checks.
        canUnfirstSettle = canUnfirstSettle && (!firstSettleFlags[0] || dsStld);
        canUnfirstSettle = canUnfirstSettle && (!firstSettleFlags[1] || rtStld);
        canUnfirstSettle = canUnfirstSettle && (!firstSettleFlags[2] || feeStld);
        canUnfirstSettle = canUnfirstSettle && (!firstSettleFlags[3] || monStld);

        canFinalSettle = canFinalSettle && (!finalSettleFlags[0] || dsOk);
        canFinalSettle = canFinalSettle && (!finalSettleFlags[1] || rtOk);
        canFinalSettle = canFinalSettle && (!finalSettleFlags[2] || feeOk);
        canFinalSettle = canFinalSettle && (!finalSettleFlags[3] || monOk);

        canUnfinalSettle = canUnfinalSettle && (!finalSettleFlags[0] || dsStld);
        canUnfinalSettle = canUnfinalSettle && (!finalSettleFlags[1] || rtStld);
        canUnfinalSettle = canUnfinalSettle && (!finalSettleFlags[2] || feeStld);
        canUnfinalSettle = canUnfinalSettle && (!finalSettleFlags[3] || monStld);

        // System parameters are read on every refresh, so a change takes effect on the next row
        // status update.
        boolean recheckEnabled = BoolStr.getBoolean(SysParameterHelper.
                getValue("REPAIR_RECHECK_ENABLED"));
        boolean negotiationEnabled = BoolStr.getBoolean(SysParameterHelper.
                getValue("REPAIR_NEGOTIATION_ENABLED"));

        VariantHolder vh = new VariantHolder();
        // Actions are only evaluated while nothing is being edited. While the frame holds
        // modifications, every workflow action except post/unpost and the settle actions stays
        // disabled.
        if (!isModified()) { // View Mode
            if (listTable.getSelectedRowCount() > 1) {
                // Walking the selection moves the data set cursor. Events are switched off and
                // masterLoading is forced on so that the cursor moves do not trigger row-change
                // handling. The old values are restored in finally.
                boolean _masterLoading = masterLoading;
                masterLoading = true;
                masterDataSet.enableDataSetEvents(false);
                int _row = masterDataSet.getRow();
                try {
                    // With several rows selected, every action starts enabled and is ANDed with
                    // each row's own check. An action survives only if it applies to all selected
                    // rows.
                    canConfirm = true;
                    canRedo = true;
                    canSuspend = true;
                    canResume = true;
                    canAbolish = true;
                    canRegister = true;
                    canDeregister = true;
                    canSettle = true;
                    canUnsettle = true;
                    canAdmit = true;
                    canUnadmit = true;

                    canSuggest = true;
                    canUnsuggest = true;
                    canJudge = true;
                    canUnjudge = true;
                    canAgree = true;
                    canUnagree = true;
                    canRepair = true;
                    canUnrepair = true;
                    canRecheck = true;
                    canUnrecheck = true;
                    canReclaim = true;
                    canUnreclaim = true;
                    canReissue = true;
                    canUnreissue = true;
                    canReclaimReissue = true;
                    canUnreclaimUnreissue = true;

                    canReturn = true;
                    canUnreturn = true;
                    canTransferIn = true;
                    canUntransferIn = true;
                    canTransferOut = true;
                    canUntransferOut = true;
                    canMaintain = true;
                    canPost = true;
                    canUnpost = true;

                    // The current row's amounts are the baseline that every selected row is
                    // compared against.
                    BigDecimal paidInAdv = masterDataSet.getBigDecimal(
                            "PAID_IN_ADV");
                    BigDecimal stlVal = masterDataSet.getBigDecimal("STL_VAL");
                    // An action stays enabled only if it applies to every selected row.
                    for (int idx : listTable.getSelectedRows()) {
                        // The table selection index is used directly as a data set row, so table
                        // order and data set order must match.
                        masterDataSet.goToRow(idx);
                        BigDecimal adv = masterDataSet.getBigDecimal(
                                "PAID_IN_ADV");
                        // compareTo is used instead of equals so that values such as 1.0 and 1.00
                        // count as equal. A null amount in any row throws.
                        sameAdvance = sameAdvance && paidInAdv.compareTo(adv) == 0;
                        BigDecimal val = masterDataSet.getBigDecimal("STL_VAL");
                        sameStlVal = sameStlVal && stlVal.compareTo(val) == 0;

                        String rowProgress = masterDataSet.getString("PROGRESS");
                        String rowJudgeResult = masterDataSet.getString("JDG_RSLT");
                        String rowRepairRequirement = masterDataSet.getString("REP_REQM");
                        boolean rowDsStld = BoolStr.getBoolean(masterDataSet.getString("DS_STLD"));
                        boolean rowRtStld = BoolStr.getBoolean(masterDataSet.getString("RT_STLD"));
                        boolean rowFeeStld = BoolStr.getBoolean(masterDataSet.getString("FEE_STLD"));
                        boolean rowMonStld = BoolStr.getBoolean(masterDataSet.getString("MON_STLD"));
                        BigDecimal rowRegWarehId = masterDataSet.getBigDecimal("REG_WAREH_ID");
                        BigDecimal rowStlWarehId = masterDataSet.getBigDecimal("STL_WAREH_ID");
                        BigDecimal rowOpWarehId = masterDataSet.getBigDecimal("OP_WAREH_ID");
                        BigDecimal rowOpUnitId = masterDataSet.getBigDecimal("OP_UNIT_ID");
                        BigDecimal rowRepProdId = masterDataSet.getBigDecimal("REP_PROD_ID");
                        BigDecimal rowRplProdId = masterDataSet.getBigDecimal("RPL_PROD_ID");
                        BigDecimal rowRclWarehId = masterDataSet.getBigDecimal("RCL_WAREH_ID");
                        BigDecimal rowRisWarehId = masterDataSet.getBigDecimal("RIS_WAREH_ID");
                        String rowRpoOp = masterDataSet.getString("RPO_OP");
                        BigDecimal rowCpdUnitId = masterDataSet.getBigDecimal("CPD_UNIT_ID");
                        BigDecimal rowCpdWarehId = masterDataSet.getBigDecimal("CPD_WAREH_ID");
                        String rowIsRev = masterDataSet.getString("IS_REV");
                        String rowRepKind = masterDataSet.getString("REP_KIND");
                        // Same kind/unit rule as unitMatch, evaluated per row, but still against
                        // the current row's UNIT_ID.
                        boolean rowUnitMatch = rowRepKind.equals("C") ||
                                    (rowRepKind.equals("I") &&
                                     rowOpUnitId.compareTo(unitId) == 0);
                        boolean rowSuspended = BoolStr.getBoolean(masterDataSet.
                                getString("SUSPENDED"));
                        boolean rowCancelled = BoolStr.getBoolean(masterDataSet.
                                getString("CANCELLED"));
                        boolean rowEffective = BoolStr.getBoolean(masterDataSet.
                                getString("EFFECTIVE"));

                        boolean rowDsOk = !rowDsStld &&
                               !(rowJudgeResult.equals("R") &&
                                 (rowProgress.equals("JD") ||
                                  rowProgress.equals("RP"))) &&
                               !(rowJudgeResult.equals("L") &&
                                 (rowProgress.equals("JD") ||
                                  rowProgress.equals("RP") ||
                                  rowProgress.equals("RL")));
                        boolean rowRtOk = !rowRtStld &&
                               !(rowJudgeResult.equals("L") &&
                                 (rowProgress.equals("JD") ||
                                  rowProgress.equals("RP") ||
                                  rowProgress.equals("RL")));
                        boolean rowFeeOk = !rowFeeStld &&
                                !(rowJudgeResult.equals("P") &&
                                  rowProgress.equals("JD"));
                        boolean rowMonOk = !rowMonStld &&
                                (rowProgress.equals("ST") ||
                                 rowProgress.equals("RT"));

                        boolean fsOk = (!firstSettleFlags[0] || rowDsOk);
                        fsOk = fsOk && (!firstSettleFlags[1] || rowRtOk);
                        fsOk = fsOk && (!firstSettleFlags[2] || rowFeeOk);
                        fsOk = fsOk && (!firstSettleFlags[3] || rowMonOk);

                        boolean unfsOk = (!firstSettleFlags[0] || rowDsStld);
                        unfsOk = unfsOk && (!firstSettleFlags[1] || rowRtStld);
                        unfsOk = unfsOk && (!firstSettleFlags[2] || rowFeeStld);
                        unfsOk = unfsOk && (!firstSettleFlags[3] || rowMonStld);

                        boolean fnsOk = (!finalSettleFlags[0] || rowDsOk);
                        fnsOk = fnsOk && (!finalSettleFlags[1] || rowRtOk);
                        fnsOk = fnsOk && (!finalSettleFlags[2] || rowFeeOk);
                        fnsOk = fnsOk && (!finalSettleFlags[3] || rowMonOk);

                        boolean unfnsOk = (!finalSettleFlags[0] || rowDsStld);
                        unfnsOk = unfnsOk && (!finalSettleFlags[1] || rowRtStld);
                        unfnsOk = unfnsOk && (!finalSettleFlags[2] || rowFeeStld);
                        unfnsOk = unfnsOk && (!finalSettleFlags[3] || rowMonStld);

                        // vh only receives output from each permission check and is reused for all
                        // of them. Its content is not read here.
                        canConfirm = canConfirm && rowProgress.equals("PG")
                                && !rowSuspended &&
                                !rowCancelled &&
                                SysUserPaHelper.
                                validate(null, "REPAIR_ORDER_CONFIRM",
                                         Global.UNKNOWN_ID, vh);
                        canRedo = canRedo && rowProgress.equals("CN")
                                && !rowSuspended &&
                                !rowCancelled &&
                                SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_REDO", Global.UNKNOWN_ID,
                                vh);
                        canSuspend = canSuspend && !rowSuspended &&
                                     !rowCancelled &&
                                     !rowProgress.equals("ST") &&
                                     !rowProgress.equals("RT") &&
                                     SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_SUSPEND", Global.UNKNOWN_ID,
                                vh);
                        canResume = canResume && rowSuspended && !rowCancelled &&
                                    SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_RESUME", Global.UNKNOWN_ID,
                                vh);
                        canAbolish = canAbolish && !rowCancelled &&
                                     (rowProgress.equals("PG") ||
                                      rowProgress.equals("CN")) &&
                                     SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_ABOLISH", Global.UNKNOWN_ID,
                                vh);
                        canRegister = canRegister &&
                                      rowProgress.equals("CN") &&
                                      !rowSuspended &&
                                      !rowCancelled &&
                                      rowRegWarehId.compareTo(BigDecimal.ZERO) != 0 &&
                                      SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_REGISTER", Global.UNKNOWN_ID,
                                vh);
                        // Several actions below share the clause "RPO_OP is not TO, or IS_REV is
                        // set". An order that is marked TO and not reversed only allows the
                        // transfer actions.
                        canDeregister = canDeregister &&
                                        rowProgress.equals("RG")
                                        && !rowSuspended &&
                                        !rowCancelled &&
                                        rowRegWarehId.compareTo(opWarehId) == 0 &&
                                        (!rowRpoOp.equals("TO") ||
                                         BoolStr.getBoolean(rowIsRev)) &&
                                        SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNREGISTER",
                                Global.UNKNOWN_ID, vh);
                        // Settlement is reached by a different route for each judge result: P
                        // after RP, R after RL, L after RI, and J straight from JD.
                        canSettle = canSettle && ((rowJudgeResult.equals("P") &&
                                                    rowProgress.equals("RP")) ||
                                                   (rowJudgeResult.equals("R") &&
                                                    rowProgress.equals("RL")) ||
                                                   (rowJudgeResult.equals("L") &&
                                                    rowProgress.equals("RI")) ||
                                                   (rowJudgeResult.equals("J") &&
                                                    rowProgress.equals("JD"))) &&
                                !rowSuspended &&
                                !rowCancelled &&
                                rowUnitMatch &&
                                rowOpUnitId.compareTo(ownerId) == 0 &&
                                rowOpWarehId.compareTo(opWarehId) == 0 &&
                                (!rowRpoOp.equals("TO") ||
                                 BoolStr.getBoolean(rowIsRev)) &&
                                SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_SETTLE", Global.UNKNOWN_ID,
                                vh);
                        // Unsettle is refused once the RT or MON part has been settled.
                        canUnsettle = canUnsettle && rowProgress.equals("ST") &&
                                      !rowRtStld &&
                                      !rowMonStld &&
                                      !rowSuspended &&
                                      !rowCancelled &&
                                      rowOpUnitId.compareTo(ownerId) == 0 &&
                                      (!rowRpoOp.equals("TO") ||
                                       BoolStr.getBoolean(rowIsRev)) &&
                                      SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNSETTLE", Global.UNKNOWN_ID,
                                vh);
                        canAdmit = canAdmit && rowProgress.equals("RG") &&
                                   !rowSuspended &&
                                   !rowCancelled &&
                                   rowRegWarehId.compareTo(opWarehId) == 0 &&
                                   rowOpUnitId.compareTo(ownerId) == 0 &&
                                   (!rowRpoOp.equals("TO") ||
                                    BoolStr.getBoolean(rowIsRev)) &&
                                   SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_ADMIT", Global.UNKNOWN_ID,
                                vh);
                        canUnadmit = canUnadmit && rowProgress.equals("AM") &&
                                     !rowSuspended &&
                                     !rowCancelled &&
                                     rowRegWarehId.compareTo(opWarehId) == 0 &&
                                     rowOpUnitId.compareTo(ownerId) == 0 &&
                                     (!rowRpoOp.equals("TO") ||
                                      BoolStr.getBoolean(rowIsRev)) &&
                                     SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNADMIT", Global.UNKNOWN_ID,
                                vh);

                        canSuggest = canSuggest && rowProgress.equals("AM") &&
                                     !rowSuspended &&
                                     !rowCancelled &&
                                     rowOpUnitId.compareTo(ownerId) == 0 &&
                                     rowOpWarehId.compareTo(opWarehId) == 0 &&
                                     (!rowRpoOp.equals("TO") ||
                                      BoolStr.getBoolean(rowIsRev)) &&
                                     SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_SUGGEST", Global.UNKNOWN_ID,
                                vh);
                        // An order at JD can only be stepped back this way when negotiation is
                        // off, or when the judged result equals the requirement and, for "L", the
                        // replacement product equals the repaired one. Otherwise unagree covers
                        // that case.
                        canUnsuggest = canUnsuggest &&
                                       (rowProgress.equals("NI") ||
                                        (rowProgress.equals("JD") &&
                                         (!negotiationEnabled ||
                                          (rowRepairRequirement.equals(
                                                 rowJudgeResult) &&
                                           (!rowJudgeResult.equals("L") ||
                                            rowRepProdId.compareTo(rowRplProdId) == 0)))))
                                       &&
                                       !rowSuspended &&
                                       !rowCancelled &&
                                       rowOpUnitId.compareTo(ownerId) == 0 &&
                                       rowOpWarehId.compareTo(opWarehId) == 0 &&
                                       (!rowRpoOp.equals("TO") ||
                                        BoolStr.getBoolean(rowIsRev)) &&
                                       SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNSUGGEST", Global.UNKNOWN_ID,
                                vh);
                        canJudge = canJudge && rowProgress.equals("AM") &&
                                   !rowSuspended &&
                                   !rowCancelled &&
                                   rowOpUnitId.compareTo(ownerId) == 0 &&
                                   rowOpWarehId.compareTo(opWarehId) == 0 &&
                                   (!rowRpoOp.equals("TO") ||
                                    BoolStr.getBoolean(rowIsRev)) &&
                                   SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_JUDGE", Global.UNKNOWN_ID,
                                vh);
                        canUnjudge = canUnjudge &&
                                     (rowProgress.equals("NI") ||
                                      (rowProgress.equals("JD") &&
                                       (!negotiationEnabled ||
                                        (rowRepairRequirement.equals(rowJudgeResult) &&
                                         (!rowJudgeResult.equals("L") ||
                                          rowRepProdId.compareTo(rowRplProdId) == 0)))))
                                     &&
                                     !rowSuspended &&
                                     !rowCancelled &&
                                     rowOpUnitId.compareTo(ownerId) == 0 &&
                                     rowOpWarehId.compareTo(opWarehId) == 0 &&
                                     (!rowRpoOp.equals("TO") ||
                                      BoolStr.getBoolean(rowIsRev)) &&
                                     !dsStld && !rtStld && !feeStld &&
                                     SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNNEGOTIATE", Global.UNKNOWN_ID,
                                vh);
                        canAgree = canAgree &&
                                   rowProgress.equals("NI") &&
                                   !rowSuspended &&
                                   !rowCancelled &&
                                   rowOpUnitId.compareTo(ownerId) == 0 &&
                                   rowOpWarehId.compareTo(opWarehId) == 0 &&
                                   (!rowRpoOp.equals("TO") ||
                                    BoolStr.getBoolean(rowIsRev)) &&
                                   SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_AGREE", Global.UNKNOWN_ID,
                                vh);
                        // This is the complement of the JD branch in unsuggest/unjudge. It needs
                        // negotiation enabled and a result that differs from the requirement, or
                        // an "L" result with a different replacement product.
                        canUnagree = canUnagree &&
                                     rowProgress.equals("JD") &&
                                     negotiationEnabled &&
                                     (!rowRepairRequirement.equals(rowJudgeResult) ||
                                      (rowJudgeResult.equals("L") &&
                                       rowRepProdId.compareTo(rowRplProdId) != 0)) &&
                                     !rowSuspended &&
                                     !rowCancelled &&
                                     rowOpUnitId.compareTo(ownerId) == 0 &&
                                     rowOpWarehId.compareTo(opWarehId) == 0 &&
                                     (!rowRpoOp.equals("TO") ||
                                      BoolStr.getBoolean(rowIsRev)) &&
                                     !dsStld && !rtStld && !feeStld &&
                                     SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNAGREE", Global.UNKNOWN_ID,
                                vh);
                        canRepair = canRepair && rowProgress.equals("JD") &&
                                    rowJudgeResult.equals("P") &&
                                    !rowSuspended &&
                                    !rowCancelled &&
                                    rowOpUnitId.compareTo(ownerId) == 0 &&
                                    rowOpWarehId.compareTo(opWarehId) == 0 &&
                                    (!rowRpoOp.equals("TO") ||
                                     BoolStr.getBoolean(rowIsRev)) &&
                                    SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_REPAIR", Global.UNKNOWN_ID,
                                vh);
                        // With recheck enabled an RP order must go through unrecheck. Unrepair
                        // then only applies at RH.
                        canUnrepair = canUnrepair &&
                                      (rowProgress.equals("RH") ||
                                       (rowProgress.equals("RP") &&
                                        !recheckEnabled)) &&
                                      !rowSuspended &&
                                      !rowCancelled &&
                                      rowOpUnitId.compareTo(ownerId) == 0 &&
                                      rowOpWarehId.compareTo(opWarehId) == 0 &&
                                      (!rowRpoOp.equals("TO") ||
                                       BoolStr.getBoolean(rowIsRev)) &&
                                      !dsStld && !rtStld && !feeStld &&
                                      SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNREPAIR", Global.UNKNOWN_ID,
                                vh);
                        canRecheck = canRecheck &&
                                     rowProgress.equals("RH") &&
                                     !rowSuspended &&
                                     !rowCancelled &&
                                     rowOpUnitId.compareTo(ownerId) == 0 &&
                                     rowOpWarehId.compareTo(opWarehId) == 0 &&
                                     (!rowRpoOp.equals("TO") ||
                                      BoolStr.getBoolean(rowIsRev)) &&
                                     SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_RECHECK", Global.UNKNOWN_ID,
                                vh);
                        canUnrecheck = canUnrecheck &&
                                       rowProgress.equals("RP") &&
                                       recheckEnabled &&
                                       !rowSuspended &&
                                       !rowCancelled &&
                                       rowOpUnitId.compareTo(ownerId) == 0 &&
                                       rowOpWarehId.compareTo(opWarehId) == 0 &&
                                       (!rowRpoOp.equals("TO") ||
                                        BoolStr.getBoolean(rowIsRev)) &&
                                       !dsStld && !rtStld && !feeStld &&
                                       SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNRECHECK", Global.UNKNOWN_ID,
                                vh);
                        canReclaim = canReclaim && rowProgress.equals("JD") &&
                                     (rowJudgeResult.equals("R") ||
                                      rowJudgeResult.equals("L")) &&
                                     !rowSuspended &&
                                     !rowCancelled &&
                                     rowOpUnitId.compareTo(ownerId) == 0 &&
                                     rowOpWarehId.compareTo(opWarehId) == 0 &&
                                     (!rowRpoOp.equals("TO") ||
                                      BoolStr.getBoolean(rowIsRev)) &&
                                     SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_RECLAIM", Global.UNKNOWN_ID,
                                vh);
                        // Undoing a reclaim is limited to the warehouse that performed it.
                        canUnreclaim = canUnreclaim && rowProgress.equals("RL") &&
                                       !rowSuspended &&
                                       !rowCancelled &&
                                       rowOpUnitId.compareTo(ownerId) == 0 &&
                                       rowOpWarehId.compareTo(opWarehId) == 0 &&
                                       (!rowRpoOp.equals("TO") ||
                                        BoolStr.getBoolean(rowIsRev)) &&
                                       rowRclWarehId.compareTo(opWarehId) == 0 &&
                                       !dsStld && !rtStld && !feeStld &&
                                       SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNRECLAIM", Global.UNKNOWN_ID,
                                vh);
                        canReissue = canReissue && rowProgress.equals("RL") &&
                                     rowJudgeResult.equals("L") &&
                                     !rowSuspended &&
                                     !rowCancelled &&
                                     rowOpUnitId.compareTo(ownerId) == 0 &&
                                     rowOpWarehId.compareTo(opWarehId) == 0 &&
                                     (!rowRpoOp.equals("TO") ||
                                      BoolStr.getBoolean(rowIsRev)) &&
                                     SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_REISSUE", Global.UNKNOWN_ID,
                                vh);
                        canUnreissue = canUnreissue && rowProgress.equals("RI") &&
                                       !rowSuspended &&
                                       !rowCancelled &&
                                       rowOpUnitId.compareTo(ownerId) == 0 &&
                                       rowOpWarehId.compareTo(opWarehId) == 0 &&
                                       (!rowRpoOp.equals("TO") ||
                                        BoolStr.getBoolean(rowIsRev)) &&
                                       rowRisWarehId.compareTo(opWarehId) == 0 &&
                                       !dsStld && !rtStld && !feeStld &&
                                       SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNREISSUE", Global.UNKNOWN_ID,
                                vh);
                        // Replace combines reclaim and reissue, so both permissions are required.
                        canReclaimReissue = canReclaimReissue &&
                                            rowProgress.equals("JD") &&
                                            rowJudgeResult.equals("L") &&
                                            !rowSuspended &&
                                            !rowCancelled &&
                                            rowOpUnitId.compareTo(ownerId) == 0 &&
                                            rowOpWarehId.compareTo(opWarehId) == 0 &&
                                            (!rowRpoOp.equals("TO") ||
                                             BoolStr.getBoolean(rowIsRev)) &&
                                            SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_RECLAIM", Global.UNKNOWN_ID,
                                vh) &&
                                            SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_REISSUE", Global.UNKNOWN_ID,
                                vh);
                        // Undoing both steps needs both warehouses to be the operating one and
                        // both undo permissions.
                        canUnreclaimUnreissue = canUnreclaimUnreissue &&
                                                rowProgress.equals("RI") &&
                                                !rowSuspended &&
                                                !rowCancelled &&
                                                rowOpUnitId.compareTo(ownerId) == 0 &&
                                                rowOpWarehId.compareTo(opWarehId) ==
                                                0 &&
                                                (!rowRpoOp.equals("TO") ||
                                                 BoolStr.getBoolean(rowIsRev)) &&
                                                rowRclWarehId.compareTo(opWarehId) ==
                                                0 &&
                                                rowRisWarehId.compareTo(opWarehId) ==
                                                0 &&
                                                !dsStld && !rtStld && !feeStld &&
                                                SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNRECLAIM", Global.UNKNOWN_ID,
                                vh) &&
                                                SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNREISSUE", Global.UNKNOWN_ID,
                                vh);
                        // Return requires settlement at the operating warehouse, and is never
                        // offered for judge result "R".
                        canReturn = canReturn && rowProgress.equals("ST") &&
                                    !rowJudgeResult.equals("R") &&
                                    !rowSuspended &&
                                    !rowCancelled &&
                                    rowOpUnitId.compareTo(ownerId) == 0 &&
                                    rowStlWarehId.compareTo(opWarehId) == 0 &&
                                    (!rowRpoOp.equals("TO") ||
                                     BoolStr.getBoolean(rowIsRev)) &&
                                    SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_RETURN", Global.UNKNOWN_ID,
                                vh);
                        canUnreturn = canUnreturn && rowProgress.equals("RT") &&
                                      !rowSuspended &&
                                      !rowCancelled &&
                                      rowOpUnitId.compareTo(ownerId) == 0 &&
                                      rowStlWarehId.compareTo(opWarehId) == 0 &&
                                      (!rowRpoOp.equals("TO") ||
                                       BoolStr.getBoolean(rowIsRev)) &&
                                      SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNRETURN", Global.UNKNOWN_ID,
                                vh);
                        // Transfer-in is decided by the counterpart unit and warehouse, because
                        // the order still belongs to the sending side.
                        canTransferIn = canTransferIn && rowEffective && !rowSuspended &&
                                        !rowCancelled &&
                                        rowRpoOp.equals("TO") &&
                                        !BoolStr.getBoolean(rowIsRev) &&
                                        rowCpdUnitId.compareTo(ownerId) == 0 &&
                                        rowCpdWarehId.compareTo(cpdWarehId) == 0 &&
                                        SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_TRANSFER_IN", Global.UNKNOWN_ID,
                                vh);
                        canUntransferIn = canUntransferIn && rowEffective &&
                                          !rowSuspended &&
                                          !rowCancelled &&
                                          rowRpoOp.equals("TI") &&
                                          !BoolStr.getBoolean(rowIsRev) &&
                                          rowOpUnitId.compareTo(ownerId) == 0 &&
                                          rowOpWarehId.compareTo(opWarehId) == 0 &&
                                          SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNTRANSFER_IN", Global.UNKNOWN_ID,
                                vh);
                        // An order cannot be transferred out while it is at RG, ST or RT.
                        canTransferOut = canTransferOut && rowEffective &&
                                         !rowProgress.equals("RG") &&
                                         !rowProgress.equals("ST") &&
                                         !rowProgress.equals("RT") &&
                                         !rowSuspended &&
                                         !rowCancelled &&
                                         (!rowRpoOp.equals("TO") ||
                                          BoolStr.getBoolean(rowIsRev)) &&
                                         rowOpUnitId.compareTo(ownerId) == 0 &&
                                         rowOpWarehId.compareTo(opWarehId) == 0 &&
                                         SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_TRANSFER_OUT",
                                Global.UNKNOWN_ID, vh);
                        canUntransferOut = canUntransferOut && rowEffective &&
                                           !rowSuspended &&
                                           !rowCancelled &&
                                           rowRpoOp.equals("TO") &&
                                           !BoolStr.getBoolean(rowIsRev) &&
                                           rowOpUnitId.compareTo(ownerId) == 0 &&
                                           rowOpWarehId.compareTo(opWarehId) == 0 &&
                                           SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNTRANSFER_OUT",
                                Global.UNKNOWN_ID, vh);
                        canMaintain = canMaintain &&
                                      !rowProgress.equals("ST") &&
                                      !rowProgress.equals("RT") &&
                                      !rowSuspended &&
                                      !rowCancelled &&
                                      rowOpUnitId.compareTo(ownerId) == 0 &&
                                      rowOpWarehId.compareTo(opWarehId) == 0 &&
                                      (!rowRpoOp.equals("TO") ||
                                       BoolStr.getBoolean(rowIsRev)) &&
                                      SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_DATA_MAINTAIN", Global.UNKNOWN_ID,
                                vh);
                        // Posting needs one settleable pair: DS with FEE, or RT with MON.
                        canPost = canPost &&
                                  (rowProgress.equals("JD") ||
                                   rowProgress.equals("RP") ||
                                   rowProgress.equals("RL") ||
                                   rowProgress.equals("RI") ||
                                   rowProgress.equals("ST") ||
                                   rowProgress.equals("RT")) &&
                                  !rowSuspended && !rowCancelled &&
                                  rowOpUnitId.compareTo(ownerId) == 0 &&
                                  (!rowRpoOp.equals("TO") ||
                                   BoolStr.getBoolean(rowIsRev)) &&
                                  (rowDsOk && rowFeeOk || rowRtOk && rowMonOk) &&
                                  SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_POST", Global.UNKNOWN_ID,
                                vh);
                        // Unpost is possible as soon as any part has been settled.
                        canUnpost = canUnpost && !rowSuspended && !rowCancelled &&
                                    (rowDsStld || rowRtStld || rowFeeStld || rowMonStld) &&
                                    rowOpUnitId.compareTo(ownerId) == 0 &&
                                    (!rowRpoOp.equals("TO") ||
                                     BoolStr.getBoolean(rowIsRev)) &&
                                    SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNPOST", Global.UNKNOWN_ID,
                                vh);

                        boolean postFs = fsOk &&
                                         (progress.equals("JD") ||
                                          progress.equals("RP") ||
                                          progress.equals("RL") ||
                                          progress.equals("RI") ||
                                          progress.equals("ST") ||
                                          progress.equals("RT")) &&
                                         !suspended && !cancelled &&
                                         opUnitId.compareTo(ownerId) == 0 &&
                                         (!rpoOp.equals("TO") ||
                                          isRev) &&
                                         SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_POST_FS", Global.UNKNOWN_ID,
                                vh);

                        boolean unpostFs = unfsOk && !suspended && !cancelled &&
                                           opUnitId.compareTo(ownerId) == 0 &&
                                           (!rpoOp.equals("TO") ||
                                            isRev) &&
                                           SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNPOST_FS", Global.UNKNOWN_ID,
                                vh);

                        boolean postLs = fnsOk &&
                                         (progress.equals("JD") ||
                                          progress.equals("RP") ||
                                          progress.equals("RL") ||
                                          progress.equals("RI") ||
                                          progress.equals("ST") ||
                                          progress.equals("RT")) &&
                                         !suspended && !cancelled &&
                                         opUnitId.compareTo(ownerId) == 0 &&
                                         (!rpoOp.equals("TO") ||
                                          isRev) &&
                                         SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_POST_LS", Global.UNKNOWN_ID,
                                vh);

                        boolean unpostLs = unfnsOk && !suspended && !cancelled &&
                                           opUnitId.compareTo(ownerId) == 0 &&
                                           (!rpoOp.equals("TO") ||
                                            isRev) &&
                                           SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNPOST_LS", Global.UNKNOWN_ID,
                                vh);

                    }

                }
                finally {
                    // Restores the cursor, events and the loading flag even if a check throws, so
                    // the frame is left on the row it showed before.
                    masterDataSet.goToRow(_row);
                    masterDataSet.enableDataSetEvents(true);
                    masterLoading = _masterLoading;
                }

            }
            else {
                // The single-row path applies the same rules to the current row only.
                canConfirm = progress.equals("PG") &&
                             !suspended &&
                             !cancelled &&
                             SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_CONFIRM", Global.UNKNOWN_ID,
                                vh);
                canRedo = progress.equals("CN") &&
                          !suspended && !cancelled &&
                          SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_REDO", Global.UNKNOWN_ID,
                                vh);
                canSuspend = !suspended && !cancelled &&
                             !progress.equals("ST") &&
                             !progress.equals("RT") &&
                             SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_SUSPEND", Global.UNKNOWN_ID,
                                vh);
                canResume = suspended && !cancelled &&
                            SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_RESUME", Global.UNKNOWN_ID,
                                vh);
                canAbolish = !cancelled &&
                             (progress.equals("PG") ||
                              progress.equals("CN")) &&
                             SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_ABOLISH", Global.UNKNOWN_ID,
                                vh);
                canRegister = progress.equals("CN") &&
                              !suspended && !cancelled &&
                              regWarehId.compareTo(BigDecimal.ZERO) != 0 &&
                              SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_REGISTER", Global.UNKNOWN_ID,
                                vh);
                canDeregister = progress.equals("RG") &&
                                !suspended && !cancelled &&
                                regWarehId.compareTo(opWarehId) == 0 &&
                                (!rpoOp.equals("TO") ||
                                 isRev) &&
                                SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNREGISTER", Global.UNKNOWN_ID,
                                vh);
                canSettle = ((judgeResult.equals("P") &&
                              progress.equals("RP")) ||
                             (judgeResult.equals("R") &&
                              progress.equals("RL")) ||
                             (judgeResult.equals("L") &&
                              progress.equals("RI")) ||
                             (judgeResult.equals("J") &&
                              progress.equals("JD"))) &&
                            !suspended &&
                            !cancelled && unitMatch &&
                            opUnitId.compareTo(ownerId) == 0 &&
                            (!rpoOp.equals("TO") || isRev) &&
                            SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_SETTLE", Global.UNKNOWN_ID,
                                vh);
                canUnsettle = progress.equals("ST") &&
                              !dsStld && !rtStld && !monStld && !suspended &&
                              !cancelled && opUnitId.compareTo(ownerId) == 0 &&
                              (!rpoOp.equals("TO") || isRev) &&
                              SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNSETTLE", Global.UNKNOWN_ID,
                                vh);
                canAdmit = progress.equals("RG") &&
                           !suspended &&
                           !cancelled && regWarehId.compareTo(opWarehId) == 0 &&
                           opUnitId.compareTo(ownerId) == 0 &&
                           (!rpoOp.equals("TO") || isRev) &&
                           SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_ADMIT", Global.UNKNOWN_ID,
                                vh);
                canUnadmit = progress.equals("AM") &&
                             !suspended &&
                             !cancelled && regWarehId.compareTo(opWarehId) == 0 &&
                             opUnitId.compareTo(ownerId) == 0 &&
                             (!rpoOp.equals("TO") || isRev) &&
                             SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNADMIT", Global.UNKNOWN_ID,
                                vh);

                canSuggest = progress.equals("AM") &&
                             !suspended &&
                             !cancelled && opUnitId.compareTo(ownerId) == 0 &&
                             (!rpoOp.equals("TO") || isRev) &&
                             SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_SUGGEST", Global.UNKNOWN_ID,
                                vh);
                canUnsuggest = (progress.equals("NI") ||
                                (progress.equals("JD") &&
                                 (!negotiationEnabled ||
                                  (repairRequirement.equals(judgeResult) &&
                                   (!judgeResult.equals("L") ||
                                    repProdId.compareTo(rplProdId) == 0))))) &&
                               !suspended &&
                               !cancelled && opUnitId.compareTo(ownerId) == 0 &&
                               (!rpoOp.equals("TO") || isRev) &&
                               SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNSUGGEST", Global.UNKNOWN_ID,
                                vh);
                canJudge = progress.equals("AM") &&
                           !suspended &&
                           !cancelled && opUnitId.compareTo(ownerId) == 0 &&
                           (!rpoOp.equals("TO") || isRev) &&
                           SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_JUDGE", Global.UNKNOWN_ID,
                                vh);
                canUnjudge = (progress.equals("NI") ||
                              (progress.equals("JD") &&
                               (!negotiationEnabled ||
                                (repairRequirement.equals(judgeResult) &&
                                 (!judgeResult.equals("L") ||
                                  repProdId.compareTo(rplProdId) == 0))))) &&
                             !suspended &&
                             !cancelled && opUnitId.compareTo(ownerId) == 0 &&
                             (!rpoOp.equals("TO") || isRev) &&
                             !dsStld && !rtStld && !feeStld &&
                             SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNNEGOTIATE", Global.UNKNOWN_ID,
                                vh);
                canAgree = progress.equals("NI") &&
                           !suspended &&
                           !cancelled && opUnitId.compareTo(ownerId) == 0 &&
                           (!rpoOp.equals("TO") || isRev) &&
                           SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_AGREE", Global.UNKNOWN_ID,
                                vh);
                canUnagree = progress.equals("JD") &&
                             negotiationEnabled &&
                             (!repairRequirement.equals(judgeResult) ||
                              (judgeResult.equals("L") &&
                               repProdId.compareTo(rplProdId) != 0)) &&
                             !suspended &&
                             !cancelled && opUnitId.compareTo(ownerId) == 0 &&
                             (!rpoOp.equals("TO") || isRev) &&
                             !dsStld && !rtStld && !feeStld &&
                             SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNAGREE", Global.UNKNOWN_ID,
                                vh);
                canRepair = progress.equals("JD") &&
                            judgeResult.equals("P") &&
                            !suspended &&
                            !cancelled && opUnitId.compareTo(ownerId) == 0 &&
                            (!rpoOp.equals("TO") || isRev) &&
                            SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_REPAIR", Global.UNKNOWN_ID,
                                vh);
                canUnrepair = (progress.equals("RH") ||
                               (progress.equals("RP") &&
                                !recheckEnabled)) &&
                              !suspended &&
                              !cancelled && opUnitId.compareTo(ownerId) == 0 &&
                              (!rpoOp.equals("TO") || isRev) &&
                              !dsStld && !rtStld && !feeStld &&
                              SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNREPAIR", Global.UNKNOWN_ID,
                                vh);
                canRecheck = progress.equals("RH") &&
                             !suspended &&
                             !cancelled && opUnitId.compareTo(ownerId) == 0 &&
                             (!rpoOp.equals("TO") || isRev) &&
                             SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_RECHECK", Global.UNKNOWN_ID,
                                vh);
                canUnrecheck = progress.equals("RP") &&
                               recheckEnabled &&
                               !suspended &&
                               !cancelled && opUnitId.compareTo(ownerId) == 0 &&
                               (!rpoOp.equals("TO") || isRev) &&
                               !dsStld && !rtStld && !feeStld &&
                               SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNRECHECK", Global.UNKNOWN_ID,
                                vh);
                canReclaim = progress.equals("JD") &&
                             (judgeResult.equals("R") ||
                              judgeResult.equals("L")) &&
                             !suspended &&
                             !cancelled && opUnitId.compareTo(ownerId) == 0 &&
                             (!rpoOp.equals("TO") || isRev) &&
                             SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_RECLAIM", Global.UNKNOWN_ID,
                                vh);
                canUnreclaim = progress.equals("RL") &&
                               !suspended &&
                               !cancelled && opUnitId.compareTo(ownerId) == 0 &&
                               (!rpoOp.equals("TO") || isRev) &&
                               rclWarehId.compareTo(opWarehId) == 0 &&
                               !dsStld && !rtStld && !feeStld &&
                               SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNRECLAIM", Global.UNKNOWN_ID,
                                vh);
                canReissue = progress.equals("RL") &&
                             judgeResult.equals("L") &&
                             !suspended &&
                             !cancelled && opUnitId.compareTo(ownerId) == 0 &&
                             (!rpoOp.equals("TO") || isRev) &&
                             SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_REISSUE", Global.UNKNOWN_ID,
                                vh);
                canUnreissue = progress.equals("RI") &&
                               !suspended &&
                               !cancelled && opUnitId.compareTo(ownerId) == 0 &&
                               (!rpoOp.equals("TO") || isRev) &&
                               risWarehId.compareTo(opWarehId) == 0 &&
                               !dsStld && !rtStld && !feeStld &&
                               SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNREISSUE", Global.UNKNOWN_ID,
                                vh);
                canReclaimReissue = progress.equals("JD") &&
                                    judgeResult.equals("L") &&
                                    !suspended &&
                                    !cancelled &&
                                    opUnitId.compareTo(ownerId) == 0 &&
                                    (!rpoOp.equals("TO") ||
                                     isRev) &&
                                    SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_RECLAIM", Global.UNKNOWN_ID,
                                vh) &&
                                    SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_REISSUE", Global.UNKNOWN_ID,
                                vh);
                canUnreclaimUnreissue = progress.equals("RI") &&
                                        !suspended &&
                                        !cancelled &&
                                        opUnitId.compareTo(ownerId) == 0 &&
                                        (!rpoOp.equals("TO") ||
                                         isRev) &&
                                        rclWarehId.compareTo(opWarehId) == 0 &&
                                        risWarehId.compareTo(opWarehId) == 0 &&
                                        !dsStld && !rtStld && !feeStld &&
                                        SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNRECLAIM", Global.UNKNOWN_ID,
                                vh) &&
                                        SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNREISSUE", Global.UNKNOWN_ID,
                                vh);
                canReturn = progress.equals("ST") &&
                            !judgeResult.equals("R") &&
                            !suspended &&
                            !cancelled && opUnitId.compareTo(ownerId) == 0 &&
                            stlWarehId.compareTo(opWarehId) == 0 &&
                            (!rpoOp.equals("TO") || isRev) &&
                            SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_RETURN", Global.UNKNOWN_ID,
                                vh);
                canUnreturn = progress.equals("RT") &&
                              !suspended &&
                              !cancelled && opUnitId.compareTo(ownerId) == 0 &&
                              stlWarehId.compareTo(opWarehId) == 0 &&
                              (!rpoOp.equals("TO") || isRev) &&
                              SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNRETURN", Global.UNKNOWN_ID,
                                vh);
                canTransferIn = effective && !suspended &&
                                !cancelled &&
                                rpoOp.equals("TO") &&
                                cpdUnitId.compareTo(ownerId) == 0 && !isRev &&
                                SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_TRANSFER_IN", Global.UNKNOWN_ID,
                                vh);
                canUntransferIn = effective && !suspended &&
                                  !cancelled &&
                                  rpoOp.equals("TI") &&
                                  opUnitId.compareTo(ownerId) == 0 && !isRev &&
                                  SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNTRANSFER_IN", Global.UNKNOWN_ID,
                                vh);
                canTransferOut = effective &&
                                 !progress.equals("RG") &&
                                 !progress.equals("ST") &&
                                 !progress.equals("RT") &&
                                 !suspended &&
                                 !cancelled &&
                                 opUnitId.compareTo(ownerId) == 0 &&
                                 (!rpoOp.equals("TO") || isRev) &&
                                 SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_TRANSFER_OUT", Global.UNKNOWN_ID,
                                vh);
                canUntransferOut = effective && !suspended && !cancelled &&
                                   rpoOp.equals("TO") &&
                                   opUnitId.compareTo(ownerId) == 0 && !isRev &&
                                   SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNTRANSFER_OUT", Global.UNKNOWN_ID,
                                vh);
                canMaintain = !progress.equals("ST") &&
                              !progress.equals("RT") &&
                              !suspended &&
                              !cancelled && opUnitId.compareTo(ownerId) == 0 &&
                              (!rpoOp.equals("TO") || isRev) &&
                              SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_DATA_MAINTAIN", Global.UNKNOWN_ID,
                                vh);
                canPost = (progress.equals("JD") ||
                           progress.equals("RP") ||
                           progress.equals("RL") ||
                           progress.equals("RI") ||
                           progress.equals("ST") ||
                           progress.equals("RT")) &&
                          !suspended && !cancelled &&
                          opUnitId.compareTo(ownerId) == 0 &&
                          (!rpoOp.equals("TO") || isRev) &&
                          (dsOk && feeOk || rtOk && monOk) &&
                          SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_POST", Global.UNKNOWN_ID,
                                vh);
                canUnpost = !suspended && !cancelled &&
                            (dsStld || rtStld || feeStld || monStld) &&
                            opUnitId.compareTo(ownerId) == 0 &&
                            (!rpoOp.equals("TO") || isRev) &&
                            SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNPOST", Global.UNKNOWN_ID,
                                vh);

                // Besides the part flags checked above, first and final settlement need a
                // post-capable stage, an active order owned by this unit, and their own
                // permission.
                canFirstSettle = canFirstSettle && (progress.equals("JD") ||
                                                    progress.equals("RP") ||
                                                    progress.equals("RL") ||
                                                    progress.equals("RI") ||
                                                    progress.equals("ST") ||
                                                    progress.equals("RT")) && !suspended &&
                                 !cancelled &&
                                 opUnitId.compareTo(ownerId) == 0 &&
                                 (!rpoOp.equals("TO") || isRev) &&
                                 SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_POST_FS", Global.UNKNOWN_ID,
                                vh);
                canUnfirstSettle = canUnfirstSettle && !suspended && !cancelled &&
                                   opUnitId.compareTo(ownerId) == 0 &&
                                   (!rpoOp.equals("TO") ||
                                    isRev) &&
                                   SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNPOST_FS", Global.UNKNOWN_ID,
                                vh);

                canFinalSettle = canFinalSettle && (progress.equals("JD") ||
                                                    progress.equals("RP") ||
                                                    progress.equals("RL") ||
                                                    progress.equals("RI") ||
                                                    progress.equals("ST") ||
                                                    progress.equals("RT")) && !suspended &&
                                 !cancelled &&
                                 opUnitId.compareTo(ownerId) == 0 &&
                                 (!rpoOp.equals("TO") || isRev) &&
                                 SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_POST_LS", Global.UNKNOWN_ID,
                                vh);
                canUnfinalSettle = canUnfinalSettle && !suspended && !cancelled &&
                                   opUnitId.compareTo(ownerId) == 0 &&
                                   (!rpoOp.equals("TO") ||
                                    isRev) &&
                                   SysUserPaHelper.validate(null,
                                "REPAIR_ORDER_UNPOST_LS", Global.UNKNOWN_ID,
                                vh);

            }
        }
        // Each action is first set to the opposite value and then to the computed one, so the
        // second call of each pair decides the final state.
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
        registerAction.setEnabled(!canRegister);
        // Registering several orders at once also requires that they all carry the same advance
        // payment.
        registerAction.setEnabled(canRegister && sameAdvance);
        deregisterAction.setEnabled(!canDeregister);
        deregisterAction.setEnabled(canDeregister);
        settleAction.setEnabled(!canSettle);
        // Settling several orders at once also requires that they all carry the same settlement
        // value.
        settleAction.setEnabled(canSettle && sameStlVal);
        unsettleAction.setEnabled(!canUnsettle);
        unsettleAction.setEnabled(canUnsettle);
        admitAction.setEnabled(!canAdmit);
        admitAction.setEnabled(canAdmit);
        unadmitAction.setEnabled(!canUnadmit);
        unadmitAction.setEnabled(canUnadmit);
        suggestAction.setEnabled(!canSuggest);
        suggestAction.setEnabled(canSuggest);
        unsuggestAction.setEnabled(!canUnsuggest);
        unsuggestAction.setEnabled(canUnsuggest);
        judgeAction.setEnabled(!canJudge);
        judgeAction.setEnabled(canJudge);
        unjudgeAction.setEnabled(!canUnjudge);
        unjudgeAction.setEnabled(canUnjudge);
        agreeAction.setEnabled(!canAgree);
        agreeAction.setEnabled(canAgree);
        unagreeAction.setEnabled(!canUnagree);
        unagreeAction.setEnabled(canUnagree);
        repairAction.setEnabled(!canRepair);
        repairAction.setEnabled(canRepair);
        unrepairAction.setEnabled(!canUnrepair);
        unrepairAction.setEnabled(canUnrepair);
        recheckAction.setEnabled(!canRecheck);
        recheckAction.setEnabled(canRecheck);
        unrecheckAction.setEnabled(!canUnrecheck);
        unrecheckAction.setEnabled(canUnrecheck);
        reclaimAction.setEnabled(!canReclaim);
        reclaimAction.setEnabled(canReclaim);
        unreclaimAction.setEnabled(!canUnreclaim);
        unreclaimAction.setEnabled(canUnreclaim);
        reissueAction.setEnabled(!canReissue);
        reissueAction.setEnabled(canReissue);
        unreissueAction.setEnabled(!canUnreissue);
        unreissueAction.setEnabled(canUnreissue);
        replaceAction.setEnabled(!canReclaimReissue);
        replaceAction.setEnabled(canReclaimReissue);
        unreplaceAction.setEnabled(!canUnreclaimUnreissue);
        unreplaceAction.setEnabled(canUnreclaimUnreissue);
        returnAction.setEnabled(!canReturn);
        returnAction.setEnabled(canReturn);
        unreturnAction.setEnabled(!canUnreturn);
        unreturnAction.setEnabled(canUnreturn);
        transferInAction.setEnabled(!canTransferIn);
        transferInAction.setEnabled(canTransferIn);
        untransferInAction.setEnabled(!canUntransferIn);
        untransferInAction.setEnabled(canUntransferIn);
        transferOutAction.setEnabled(!canTransferOut);
        transferOutAction.setEnabled(canTransferOut);
        untransferOutAction.setEnabled(!canUntransferOut);
        untransferOutAction.setEnabled(canUntransferOut);
        dataMaintainAction.setEnabled(!canMaintain);
        dataMaintainAction.setEnabled(canMaintain);
        postAction.setEnabled(!canPost);
        postAction.setEnabled(canPost);
        unpostAction.setEnabled(!canUnpost);
        unpostAction.setEnabled(canUnpost);
        firstSettleAction.setEnabled(!canFirstSettle);
        firstSettleAction.setEnabled(canFirstSettle);
        unfirstSettleAction.setEnabled(!canUnfirstSettle);
        unfirstSettleAction.setEnabled(canUnfirstSettle);
        finalSettleAction.setEnabled(!canFinalSettle);
        finalSettleAction.setEnabled(canFinalSettle);
        unfinalSettleAction.setEnabled(!canUnfinalSettle);
        unfinalSettleAction.setEnabled(canUnfinalSettle);
    }
}
