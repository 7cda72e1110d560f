package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.SystemColor;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class GoodsReceiptNoteFrame extends MasterDetailFrame {

    private JdbTextField totalRewardField;
    private TdDataSet boxDataSet2;
    private JdbButton delivWarehCodeButton;
    private JdbTextField delivWarehCodeField;
    private JdbButton delivUnitCodeButton;
    private JdbTextField delivUnitCodeField;
    private JdbTextField srcDocNumField;
    private JdbButton srcDocNoButton;
    private JdbComboBox srcDocTypeCombo;
    private JdbDatePicker fiscalDatePicker;
    private JPanel panel;
    private JPanel bxiPanel;
    private JdbButton ldgStbLookupButton;
    private JdbTextField warehNumField;
    private JdbComboBox rcvModeCombo;
    private JdbButton srcDocPickButton;
    private JdbTextField srcDocRefField;
    private JdbButton actionButton;
    private JdbTextField srcDocRemarkField;
    private JPanel boxTabPanel;
    private JLabel cancelledLabel;
    private JLabel hintLabel;
    private ProductInputPanel productInputPanel;
    private JdbTextField lgcWarehNumField;
    private JdbButton remarkButton;
    private StorageDataSet boxDataSet;
    private StorageDataSet uidDataSet;
    private JLabel locAdoptedLabel2;
    private JdbTextField locNumField;
    private JdbButton locationButton;
    private String dataCollectorId = null;
    private String currentPoNo = null;
    private String bxiCollectorFormat = null;
    private String boxCollectorFormat = null;
    private boolean detailStatusVisible = true;
    private boolean taxAllowedFlag = false;
    private boolean taxRateEditableByUnitPrice = false;
    private GrnControl grnControl = new GrnControl();
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
    private DeliverScanAction deliverScanAction = new DeliverScanAction();
    private ReceiveRcrAction receiveRcrAction = new ReceiveRcrAction();
    private StartAcceptAction startAcceptAction = new StartAcceptAction();
    private StopAcceptAction stopAcceptAction = new StopAcceptAction();
    private AcceptAction acceptAction = new AcceptAction();
    private ReverseAcceptAction reverseAcceptAction = new ReverseAcceptAction();
    private ReceiveAction receiveAction = new ReceiveAction();
    private ReverseReceiveAction reverseReceiveAction = new ReverseReceiveAction();
    private StartStoreAction startStoreAction = new StartStoreAction();
    private StopStoreAction stopStoreAction = new StopStoreAction();
    private StoreAction storeAction = new StoreAction();
    private ReverseStoreAction reverseStoreAction = new ReverseStoreAction();
    private ReceivingReportListAction receivingReportListAction = new ReceivingReportListAction();
    private PutAwayNoteListAction putAwayNoteListAction = new PutAwayNoteListAction();
    private BoxListAction boxListAction = new BoxListAction();
    private BoxNewAction boxNewAction = new BoxNewAction();
    private BxiNewAction bxiNewAction = new BxiNewAction();
    private DetailImportFromDcAction detailImportAction = new DetailImportFromDcAction();
    private BxiImportFromDcAction bxiImportAction = new BxiImportFromDcAction();
    private BoxImportFromDcAction boxImportAction = new BoxImportFromDcAction();

    /**
     * 행 상태를 표시하다. <br>
     */
    @Override
    protected void showRowStatus() {
        String progress = this.masterDataSet.getString("PROGRESS");
        String rcvMode = this.masterDataSet.getString("RCV_MODE");

        boolean hasLdgStb = this.masterDataSet.getString("LDG_STB_NUM").length() > 0;

        boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
        boolean boxReqd = BoolStr.getBoolean(this.masterDataSet.getString("BOX_REQD"));
        boolean boxSchd = BoolStr.getBoolean(this.masterDataSet.getString("BOX_SCHD"));
        boolean paReqd = BoolStr.getBoolean(this.masterDataSet.getString("PA_REQD"));
        // Take-over steps apply when boxing is required but not yet scheduled, or when acceptance
        // is required. For example, BOX_REQD true with BOX_SCHD true and ACPT_REQD false gives
        // false, so receive can go straight from "CN".
        boolean boxOrAcptReqd = (boxReqd && !boxSchd)
                || BoolStr.getBoolean(this.masterDataSet.getString("ACPT_REQD"));
        boolean fiscalDateAdopted = BoolStr.getBoolean(this.masterDataSet
                .getString("FSCL_DATE_APTD"));
        // A note counts as having no source document only when both SRC_DOC_TYPE and SRC_DOC_NUM
        // are empty.
        boolean noSrcDoc = this.masterDataSet.getString("SRC_DOC_TYPE").length() <= 0
                && this.masterDataSet.getString("SRC_DOC_NUM").length() <= 0;
        boolean locAdopted = BoolStr.getBoolean(this.masterDataSet.getString("LOC_ADOPTED"));
        boolean uidAdopted = BoolStr.getBoolean(this.masterDataSet.getString("UID_ADOPTED"));
        boolean bxiEnabled = BoolStr.getBoolean(this.masterDataSet.getString("BXI_ENABLED"));

        // Each control keeps its existing state ANDed with noSrcDoc. Once a source document type
        // or number is set these can only be turned off here, never on, so the enabling has to
        // happen earlier.
        this.delivUnitCodeButton.setEnabled(this.delivUnitCodeButton.isEnabled() && noSrcDoc);
        this.delivWarehCodeButton.setEnabled(this.delivWarehCodeButton.isEnabled() && noSrcDoc);
        this.delivUnitCodeField.setEditable(this.delivUnitCodeField.isEditable() && noSrcDoc);
        this.delivWarehCodeField.setEditable(this.delivWarehCodeField.isEditable() && noSrcDoc);
        this.srcDocPickButton.setEnabled(this.srcDocPickButton.isEnabled() && noSrcDoc);
        this.srcDocRefField.setEditable(this.srcDocRefField.isEditable() && noSrcDoc);
        this.actionButton.setEnabled(this.actionButton.isEnabled() && noSrcDoc);
        this.srcDocRemarkField.setEditable(this.srcDocRemarkField.isEditable() && noSrcDoc);
        this.locationButton.setEnabled(this.masterDataSet.isEnableUpdate() && locAdopted);
        this.locNumField.setEditable(this.masterDataSet.isEnableUpdate() && locAdopted);
        this.locAdoptedLabel2.setForeground(locAdopted ? SystemColor.activeCaption : null);
        this.hintLabel.setVisible(suspended);
        this.cancelledLabel.setVisible(cancelled);
        // The control is loaded for the current warehouse and receive mode before its
        // priceModifiable and priceLocked flags are read below.
        this.grnControl
                .load(this.masterDataSet.getBigDecimal("WAREH_ID"), rcvMode);
        this.totalRewardField.setEditable(this.masterDataSet.isEnableUpdate()
                && this.grnControl.priceModifiable);
        this.detailDataSet.getColumn("UNIT_PRICE").setEditable(!this.grnControl.priceLocked);
        this.detailDataSet.getColumn("DISC_RATE").setEditable(!this.grnControl.priceLocked);
        this.detailDataSet.getColumn("FNL_PRICE").setEditable(!this.grnControl.priceLocked);
        // The tax rate stays editable while prices are locked unless the tax rate is tied to the
        // unit price. TAX also requires taxAllowedFlag.
        this.detailDataSet.getColumn("TAX_RATE").setEditable(
                !this.grnControl.priceLocked || !this.taxRateEditableByUnitPrice);
        this.detailDataSet.getColumn("TAX").setEditable(
                (!this.grnControl.priceLocked || !this.taxRateEditableByUnitPrice) && this.taxAllowedFlag);
        this.boxDataSet2.getColumn("UNIT_PRICE").setEditable(!this.grnControl.priceLocked);
        this.boxDataSet2.getColumn("DISC_RATE").setEditable(!this.grnControl.priceLocked);
        this.boxDataSet2.getColumn("FNL_PRICE").setEditable(!this.grnControl.priceLocked);
        this.boxDataSet2.getColumn("TAX_RATE").setEditable(
                !this.grnControl.priceLocked || !this.taxRateEditableByUnitPrice);

        // Once any progress exists, the receive mode, warehouse and source document keys are
        // frozen. Before that, the source document type opens only after a receive mode is chosen,
        // and the number only after a type is chosen.
        if (progress.length() > 0) {
            this.rcvModeCombo.setEnabled(false);
            this.warehNumField.setEditable(false);
            this.ldgStbLookupButton.setEnabled(false);
            this.srcDocTypeCombo.setEnabled(false);
            this.srcDocNumField.setEditable(false);
            this.srcDocNoButton.setEnabled(false);
        } else {
            this.srcDocTypeCombo.setEnabled(rcvMode.length() > 0);
            this.srcDocNumField.setEditable(this.masterDataSet.getString("SRC_DOC_TYPE").length() > 0);
            this.srcDocNoButton
                    .setEnabled(this.masterDataSet.getString("SRC_DOC_TYPE").length() > 0);
        }

        this.lgcWarehNumField.setEditable(progress.length() == 0 || progress.equals("PG"));
        this.remarkButton.setEnabled(progress.length() == 0 || progress.equals("PG"));
        // The fiscal date is editable only while the record is being modified and FSCL_DATE_APTD
        // is set.
        this.fiscalDatePicker.setEditable(fiscalDateAdopted && this.isModified());

        boolean enableConfirm = false;
        boolean enableRedo = false;
        boolean enableSuspend = false;
        boolean enableResume = false;
        boolean enableAbolish = false;
        boolean enableTakeOver = false;
        boolean enableUntakeOver = false;
        boolean enableTakeOver2 = false;
        boolean enableUntakeOver2 = false;
        boolean enableReceive = false;
        boolean enableUnreceive = false;
        boolean enableStore = false;
        boolean enableUnstore = false;
        boolean enableStore2 = false;
        boolean enableUnstore2 = false;
        boolean enableReportList = false;
        boolean enablePutAway = false;
        boolean enableBoxList = false;
        boolean deliverScan = false;
        boolean enableReceiveRcr = false;

        VariantHolder<String> privilegeHolder = new VariantHolder<String>();

        // Workflow actions are only evaluated when the current record has no unsaved edits. While
        // it is modified every enable flag keeps its initial false, so every workflow and list
        // action is disabled.
        if (!this.isModified()) {
            // With several rows selected, each flag starts true and is ANDed across every selected
            // row. An action stays enabled only if every selected row allows it, so one suspended
            // or cancelled row is enough to disable most of them.
            if (this.listTable.getSelectedRowCount() > 1) {
                // Walking the selected rows moves the master cursor. masterLoading is raised and
                // dataset events are switched off so these moves do not trigger the usual
                // row-change handling. The previous state is saved so the finally block can
                // restore it exactly.
                boolean wasMasterLoading = this.masterLoading;

                this.masterLoading = true;
                boolean eventsEnabled = this.masterDataSet.isEnableDataSetEvents();
                this.masterDataSet.enableDataSetEvents(false);

                // The cursor row is remembered so that the finally block returns to it even if a
                // row read or privilege check throws.
                int savedRow = this.masterDataSet.getRow();

                try {
                    int[] selectedRows = this.listTable.getSelectedRows();

                    enableConfirm = true;
                    enableRedo = true;
                    enableSuspend = true;
                    enableResume = true;
                    enableAbolish = true;
                    enableTakeOver = true;
                    enableUntakeOver = true;
                    enableTakeOver2 = true;
                    enableUntakeOver2 = true;
                    enableReceive = true;
                    enableUnreceive = true;
                    enableStore = true;
                    enableUnstore = true;
                    enableStore2 = true;
                    enableUnstore2 = true;

                    int[] rows;
                    int j = (rows = selectedRows).length;
                    for (int i = 0; i < j; i++) {
                        int selected = rows[i];

                        this.masterDataSet.goToRow(selected);

                        String progress2 = this.masterDataSet.getString("PROGRESS");
                        boolean suspended2 = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
                        boolean cancelled2 = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
                        boolean paReqd2 = BoolStr
                                .getBoolean(this.masterDataSet.getString("PA_REQD"));
                        boolean boxReqd2 = BoolStr.getBoolean(this.masterDataSet.getString("BOX_REQD"));
                        boolean boxSchd2 = BoolStr.getBoolean(this.masterDataSet.getString("BOX_SCHD"));
                        boolean boxOrAcptReqd2 = (boxReqd2 && !boxSchd2)
                                || BoolStr.getBoolean(this.masterDataSet.getString("ACPT_REQD"));
                        boolean hasLdgStb2 = this.masterDataSet.getString("LDG_STB_NUM").length() > 0;

                        // Confirm moves "PG" to "CN" and needs no loading stub number. The "CN"
                        // state then feeds redo, take-over or direct receive below. Each privilege
                        // check runs only when the earlier conditions hold, because of
                        // short-circuit &&.
                        enableConfirm = (enableConfirm) && (!hasLdgStb2) && (progress2.equals("PG"))
                                && (!suspended2) && (!cancelled2)
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_CONFIRM", privilegeHolder));
                        enableRedo = (enableRedo) && (!hasLdgStb2) && (progress2.equals("CN"))
                                && (!suspended2) && (!cancelled2)
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_REDO", privilegeHolder));
                        // Suspend is blocked once the note has reached "RD", "SI" or "SD". It is
                        // still allowed from an empty progress value.
                        enableSuspend = (enableSuspend) && (!suspended2) && (!cancelled2)
                                && (!progress2.equals("SI")) && (!progress2.equals("SD"))
                                && (!progress2.equals("RD"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_SUSPEND",
                                privilegeHolder));
                        enableResume = (enableResume) && (suspended2) && (!cancelled2)
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_RESUME", privilegeHolder));
                        enableAbolish = (enableAbolish) && (!hasLdgStb2) && (!cancelled2)
                                && ((progress2.equals("PG")) || (progress2.equals("CN")))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_ABOLISH", privilegeHolder));
                        enableTakeOver = (enableTakeOver) && (!suspended2) && (!cancelled2)
                                && (boxOrAcptReqd2) && (progress2.equals("CN"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_TAKE_OVER", privilegeHolder));
                        enableUntakeOver = (enableUntakeOver) && (!suspended2) && (!cancelled2)
                                && (boxOrAcptReqd2) && (progress2.equals("TI"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNTAKE_OVER", privilegeHolder));
                        enableTakeOver2 = (enableTakeOver2) && (!suspended2) && (!cancelled2)
                                && (boxOrAcptReqd2) && (progress2.equals("TI"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_TAKE_OVER", privilegeHolder));
                        enableUntakeOver2 = (enableUntakeOver2) && (!suspended2) && (!cancelled2)
                                && (boxOrAcptReqd2) && (progress2.equals("TD"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNTAKE_OVER", privilegeHolder));
                        // Receive is allowed from "TD" after take-over, or straight from "CN" only
                        // when neither boxing (required but not yet scheduled) nor acceptance is
                        // required.
                        enableReceive = (enableReceive) && (!hasLdgStb2) && (!suspended2)
                                && (!cancelled2)
                                && ((progress2.equals("TD")) || ((progress2.equals("CN"))
                                && (!boxOrAcptReqd2)))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_RECEIVE", privilegeHolder));
                        enableUnreceive = (enableUnreceive) && (!hasLdgStb2) && (!suspended2)
                                && (!cancelled2) && (progress2.equals("RD"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNRECEIVE",
                                privilegeHolder));
                        enableStore = (enableStore) && (!suspended2) && (!cancelled2)
                                && (paReqd2) && (progress2.equals("RD"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_STORE", privilegeHolder));
                        enableUnstore = (enableUnstore) && (!suspended2) && (!cancelled2)
                                && (paReqd2) && (progress2.equals("SI"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNSTORE", privilegeHolder));
                        enableStore2 = (enableStore2) && (!suspended2) && (!cancelled2)
                                && (paReqd2) && (progress2.equals("SI"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_STORE", privilegeHolder));
                        enableUnstore2 = (enableUnstore2) && (!suspended2) && (!cancelled2)
                                && (paReqd2) && (progress2.equals("SD"))
                                && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNSTORE", privilegeHolder));

                        // These four list flags are overwritten on every pass instead of being
                        // ANDed. After the loop they reflect only the last selected row, not all
                        // of them.
                        enableReportList = BoolStr.getBoolean(this.masterDataSet
                                .getString("ACPT_REQD"));
                        enableReceiveRcr = BoolStr.getBoolean(this.masterDataSet
                                .getString("ACPT_REQD"));
                        enablePutAway = paReqd2;
                        enableBoxList = boxReqd2;
                        deliverScan = false;
                    }

                } finally {
                    // The finally block restores the cursor first and then re-enables events, so
                    // listeners see no row changes from the loop. Events are switched back on only
                    // if they were enabled before, and masterLoading gets back its saved value
                    // rather than false.
                    this.masterDataSet.goToRow(savedRow);

                    if (eventsEnabled) {
                        this.masterDataSet.enableDataSetEvents(true);
                    }

                    this.masterLoading = wasMasterLoading;
                }
            } else {
                // This is the single-row form of the same rules, read from the current record. It
                // also enables deliver-scan when progress is "TI".
                enableConfirm = (progress.equals("PG")) && (!hasLdgStb) && (!suspended)
                        && (!cancelled)
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_CONFIRM", privilegeHolder));
                enableRedo = (progress.equals("CN")) && (!hasLdgStb) && (!suspended)
                        && (!cancelled)
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_REDO", privilegeHolder));
                enableSuspend = (!suspended) && (!cancelled) && (!progress.equals("SI"))
                        && (!progress.equals("SD")) && (!progress.equals("RD"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_SUSPEND",
                        privilegeHolder));
                enableResume = (suspended) && (!cancelled)
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_RESUME", privilegeHolder));
                enableAbolish = (!cancelled) && (!hasLdgStb)
                        && ((progress.equals("PG")) || (progress.equals("CN")))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_ABOLISH", privilegeHolder));
                enableTakeOver = (!suspended) && (!cancelled) && (boxOrAcptReqd)
                        && (progress.equals("CN"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_TAKE_OVER", privilegeHolder));
                enableUntakeOver = (!suspended) && (!cancelled) && (boxOrAcptReqd)
                        && (progress.equals("TI"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNTAKE_OVER", privilegeHolder));
                enableTakeOver2 = (!suspended) && (!cancelled) && (boxOrAcptReqd)
                        && (progress.equals("TI"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_TAKE_OVER", privilegeHolder));
                enableUntakeOver2 = (!suspended) && (!cancelled) && (boxOrAcptReqd)
                        && (progress.equals("TD"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNTAKE_OVER", privilegeHolder));
                enableReceive = (!suspended)
                        && (!hasLdgStb)
                        && (!cancelled)
                        && ((progress.equals("TD")) || ((progress.equals("CN")) && (!boxOrAcptReqd)))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_RECEIVE", privilegeHolder));
                enableUnreceive = (!suspended) && (!hasLdgStb) && (!cancelled)
                        && (progress.equals("RD"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNRECEIVE", privilegeHolder));
                enableStore = (!suspended) && (!cancelled) && (paReqd)
                        && (progress.equals("RD"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_STORE", privilegeHolder));
                enableUnstore = (!suspended) && (!cancelled) && (paReqd)
                        && (progress.equals("SI"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNSTORE", privilegeHolder));
                enableStore2 = (!suspended) && (!cancelled) && (paReqd)
                        && (progress.equals("SI"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_STORE", privilegeHolder));
                enableUnstore2 = (!suspended) && (!cancelled) && (paReqd)
                        && (progress.equals("SD"))
                        && (checkUnitWarehousePrivilege("GOODS_RECEIPT_NOTE_UNSTORE", privilegeHolder));

                enableReportList = BoolStr.getBoolean(this.masterDataSet.getString("ACPT_REQD"));
                enableReceiveRcr = BoolStr.getBoolean(this.masterDataSet.getString("ACPT_REQD"));
                enablePutAway = paReqd;
                enableBoxList = boxReqd;
                deliverScan = progress.equals("TI");
            }
        }

        // Under the "FISCAL" filter schema every workflow transition is forced off, whatever the
        // row state. The four list actions (report list, put-away, box list, receive RCR) and
        // deliver-scan are not affected.
        if ((this.dataSetFilterPanel.getSchema() != null)
                && (this.dataSetFilterPanel.getSchema().equals("FISCAL"))) {
            enableConfirm = false;
            enableRedo = false;
            enableSuspend = false;
            enableResume = false;
            enableAbolish = false;
            enableTakeOver = false;
            enableUntakeOver = false;
            enableTakeOver2 = false;
            enableUntakeOver2 = false;
            enableReceive = false;
            enableUnreceive = false;
            enableStore = false;
            enableUnstore = false;
            enableStore2 = false;
            enableUnstore2 = false;
        }

        // Each action is set to the opposite state first, so that the final setEnabled always fires a change
        this.confirmAction.setEnabled(!enableConfirm);
        this.redoAction.setEnabled(!enableRedo);
        this.suspendAction.setEnabled(!enableSuspend);
        this.resumeAction.setEnabled(!enableResume);
        this.abolishAction.setEnabled(!enableAbolish);
        this.startAcceptAction.setEnabled(!enableTakeOver);
        this.stopAcceptAction.setEnabled(!enableUntakeOver);
        this.acceptAction.setEnabled(!enableTakeOver2);
        this.reverseAcceptAction.setEnabled(!enableUntakeOver2);
        this.receiveAction.setEnabled(!enableReceive);
        this.reverseReceiveAction.setEnabled(!enableUnreceive);
        this.startStoreAction.setEnabled(!enableStore);
        this.stopStoreAction.setEnabled(!enableUnstore);
        this.storeAction.setEnabled(!enableStore2);
        this.reverseStoreAction.setEnabled(!enableUnstore2);
        this.receivingReportListAction.setEnabled(!enableReportList);
        this.putAwayNoteListAction.setEnabled(!enablePutAway);
        this.boxListAction.setEnabled(!enableBoxList);
        this.receiveRcrAction.setEnabled(!enableReceiveRcr);
        this.confirmAction.setEnabled(enableConfirm);
        this.redoAction.setEnabled(enableRedo);
        this.suspendAction.setEnabled(enableSuspend);
        this.resumeAction.setEnabled(enableResume);
        this.abolishAction.setEnabled(enableAbolish);
        this.startAcceptAction.setEnabled(enableTakeOver);
        this.stopAcceptAction.setEnabled(enableUntakeOver);
        this.acceptAction.setEnabled(enableTakeOver2);
        this.reverseAcceptAction.setEnabled(enableUntakeOver2);
        this.receiveAction.setEnabled(enableReceive);
        this.reverseReceiveAction.setEnabled(enableUnreceive);
        this.startStoreAction.setEnabled(enableStore);
        this.stopStoreAction.setEnabled(enableUnstore);
        this.storeAction.setEnabled(enableStore2);
        this.reverseStoreAction.setEnabled(enableUnstore2);
        this.receivingReportListAction.setEnabled(enableReportList);
        this.putAwayNoteListAction.setEnabled(enablePutAway);
        this.boxListAction.setEnabled(enableBoxList);
        // Same flip-then-set pattern as above. deliverScan is false in the multi-row branch and
        // also when the record is modified, so here this only ends enabled for a single unmodified
        // row in progress "TI".
        this.deliverScanAction.setEnabled(!deliverScan);
        this.deliverScanAction.setEnabled(deliverScan);
        this.receiveRcrAction.setEnabled(enableReceiveRcr);

        // If a tab is about to be disabled while it is selected, the selection moves to the main
        // detail panel first, so a disabled tab is never left showing.
        if ((!bxiEnabled) && (this.detailPane.getSelectedComponent() == this.bxiPanel)) {
            this.detailPane.setSelectedComponent(this.detailPanel);
        }

        this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.bxiPanel), bxiEnabled);

        // The selection test uses BOX_SCHD, but the tab is enabled by BOX_REQD. A note that
        // requires boxing but has none scheduled keeps the tab enabled, while the selection still
        // leaves it.
        if ((!boxSchd) && (this.detailPane.getSelectedComponent() == this.panel)) {
            this.detailPane.setSelectedComponent(this.detailPanel);
        }

        this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.panel), boxReqd);

        if ((!uidAdopted) && (!this.detailStatusVisible)
                && (this.detailPane.getSelectedComponent() == this.boxTabPanel)) {
            this.detailPane.setSelectedComponent(this.detailPanel);
        }

        this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(this.boxTabPanel),
                uidAdopted || this.detailStatusVisible);
    }

    /**
     * 세부정보의 상태를 표시하다. <br>
     */
    @Override
    protected void showDetailStatus() {
        boolean bxiEnabled = BoolStr.getBoolean(this.masterDataSet.getString("BXI_ENABLED"));
        boolean boxSchd = BoolStr.getBoolean(this.masterDataSet.getString("BOX_SCHD"));
        boolean boxReqd = BoolStr.getBoolean(this.masterDataSet.getString("BOX_REQD"));
        boolean boxOrAcptReqd = (boxReqd && !boxSchd)
                || BoolStr.getBoolean(this.masterDataSet.getString("ACPT_REQD"));

        // UID entry opens only for a plain detail grid: no box items, no boxing or acceptance
        // requirement, and boxing not required. Box UID entry follows BOX_SCHD, and box-item UID
        // is used only when neither of the other two applies.
        boolean uidEnabled = (BoolStr.getBoolean(this.masterDataSet.getString("UID_ADOPTED")) || this.detailStatusVisible)
                && !bxiEnabled && !boxOrAcptReqd && !boxReqd;
        boolean boxuidEnabled = boxSchd;
        boolean bxiuidEnabled = !uidEnabled && !boxuidEnabled && bxiEnabled;

        // These editability flags must be put into detailEditables before
        // super.showDetailStatus(), which presumably reads them to set the detail actions.
        this.detailEditables.put(this.detailDataSet, !bxiEnabled);
        this.detailEditables.put(this.boxDataSet2, bxiuidEnabled);
        this.detailEditables.put(this.boxDataSet, boxuidEnabled);
        this.detailEditables.put(this.uidDataSet, uidEnabled);

        super.showDetailStatus();

        this.productInputPanel.setUIDOpen(uidEnabled);
        this.productInputPanel.setUIDOnly(uidEnabled);

        // Scheduled box rows can only be added, never deleted or cleared, so this overrides what
        // the superclass just enabled.
        if (boxuidEnabled) {
            this.detailDeleteAction.setEnabled(false);
            this.detailClearAction.setEnabled(false);
        }

        // Import needs the matching new action to be enabled and a non-empty collector id. Detail
        // import also needs a current PO number, while box and box-item import need their
        // collector format. The toggle forces a change event, as in showRowStatus.
        boolean enableImport = (this.detailNewAction.isEnabled())
                && (this.dataCollectorId != null) && (this.dataCollectorId.length() > 0)
                && (this.currentPoNo != null) && (this.currentPoNo.length() > 0);
        this.detailImportAction.setEnabled(!enableImport);
        this.detailImportAction.setEnabled(enableImport);
        enableImport = (this.bxiNewAction.isEnabled()) && (this.dataCollectorId != null)
                && (this.dataCollectorId.length() > 0) && (this.bxiCollectorFormat != null)
                && (this.bxiCollectorFormat.length() > 0);
        this.bxiImportAction.setEnabled(!enableImport);
        this.bxiImportAction.setEnabled(enableImport);
        enableImport = (this.boxNewAction.isEnabled()) && (this.dataCollectorId != null)
                && (this.dataCollectorId.length() > 0) && (this.boxCollectorFormat != null)
                && (this.boxCollectorFormat.length() > 0);
        this.boxImportAction.setEnabled(!enableImport);
        this.boxImportAction.setEnabled(enableImport);
    }

    /**
     * 행을 지울수 있는가를 돌려주다. <br>
     *
     * @return 지울수 있으면 true, 아니면 false <br>
     */
    protected boolean canDeleteRow() {
        String progress = this.masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));

        // Deletion is allowed only in "PG" or "CN" under the "BUSINESS" schema, and only when the
        // note is neither suspended nor cancelled. The loading stub is not checked here.
        if (((progress.equals("PG")) || (progress.equals("CN"))) && (!suspended) && (!cancelled)
                && (this.dataSetFilterPanel.getSchema() != null)
                && (this.dataSetFilterPanel.getSchema().equals("BUSINESS"))) {
            return true;
        }
        return false;
    }

    /**
     * 행을 수정할수 있는가를 돌려주다. <br>
     *
     * @return 수정할수 있으면 true, 아니면 false <br>
     */
    @Override
    protected boolean canModifyRow() {
        String progress = this.masterDataSet.getString("PROGRESS");

        boolean hasLdgStb = this.masterDataSet.getString("LDG_STB_NUM").length() > 0;

        boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));

        // Editing is narrower than deletion: it needs "PG" only and no loading stub number, and
        // also requires the "BUSINESS" schema.
        if ((progress.equals("PG")) && (!suspended) && (!cancelled)
                && (this.dataSetFilterPanel.getSchema() != null)
                && (this.dataSetFilterPanel.getSchema().equals("BUSINESS")) && (!hasLdgStb)) {
            return true;
        }
        return false;
    }
}
