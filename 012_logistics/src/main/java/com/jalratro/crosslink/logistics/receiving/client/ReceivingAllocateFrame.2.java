package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdArrangeType;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.logistics.receiving.intf.ReceivePlan;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

public class ReceivingAllocateFrame extends FunctionFrame {
    private JButton extraButton;

    private JComboBox progressCombo;

    private JComboBox receivePlanCombo;

    private JCheckBox optionCheckBox;

    private JSplitPane splitPane;

    private JButton receiveQtyButton;

    private JCheckBox extraCheckBox;

    private JCheckBox receiveTdCheckBox;

    private JdbTable receiveTable;

    private ProductInputPanel productInputPanel;

    private ProductBxiInputPanel productBxiInputPanel;

    private JdbLabel totalReceiveLabel;

    private JdbLabel totalAllocateLabel;

    private JLabel receiveCountLabel;

    private JCheckBox allocateCheckBox;

    private JCheckBox pucCheckBox;

    private JCheckBox puoCheckBox;

    private JCheckBox srcCheckBox;

    private JdbTable destinationTable;

    private JCheckBox resultTdCheckBox;

    private JdbTable allocTable;

    private JLabel resultCountLabel;

    private StorageDataSet masterDataSet;

    private StorageDataSet rcpDtlDataSet;

    private TdDataSet rcpDtlTdDataSet;

    private TdDataSet allocTdDataSet;

    private StorageDataSet allocQtyDataSet;

    private TdDataSet allocQtyTdDataSet;

    private StorageDataSet allocBoxDataSet;

    private TdDataSet allocBoxTdDataSet;

    private StorageDataSet resultDataSet;

    private TdDataSet allocView;

    private StorageDataSet resultBoxDataSet;

    private TdDataSet resultBoxTdDataSet;

    private StorageDataSet colorLookupDataSet;

    private StorageDataSet secondaryLookupDataSet;

    private StorageDataSet tertiaryLookupDataSet;

    private StorageDataSet auxLookupDataSet;

    private StorageDataSet extraLookupDataSet;

    private boolean allocatePermitted = false;

    private boolean dirty = false;

    private boolean allocateAllMode = false;

    private String deviceId = null;

    private String docDtlFormatFile = null;

    private String lastKey = null;

    private String printOptions = null;

    private boolean freezeAtWrong;

    private boolean bxiFreezeAtWrong;

    private RefreshAction refreshAction = new RefreshAction();

    private NewAction newAction = new NewAction();

    private SaveAction saveAction = new SaveAction();

    private CancelAction cancelAction = new CancelAction();

    private RemoveAction removeAction = new RemoveAction();

    private PreprocessAction preprocessAction = new PreprocessAction();

    private GenerateAction generateAction = new GenerateAction();

    private ReceiveNewNewAction receiveNewAction = new ReceiveNewNewAction();

    private ReceiveDeleteAction receiveDeleteAction = new ReceiveDeleteAction();

    private ReceiveClearAction receiveClearAction = new ReceiveClearAction();

    private ReceiveAllocateAction receiveAllocateAction = new ReceiveAllocateAction();

    private ReceiveImportFromDcAction receiveImportFromDcAction = new ReceiveImportFromDcAction();

    private ReceiveAllocateAllAction receiveAllocateAllAction = new ReceiveAllocateAllAction();

    private DtlAllocDeleteAction dtlAllocDeleteAction = new DtlAllocDeleteAction();

    private DtlAllocClearAction dtlAllocClearAction = new DtlAllocClearAction();

    private ResultDeleteAction resultDeleteAction = new ResultDeleteAction();

    private ResultClearAction resultClearAction = new ResultClearAction();

    /**
     * Unpacks the array fetched when the frame loads. Slots 0 to 3 and 7 fill lookup data sets, 4
     * to 6 configure every spec-expanded grid, and 8 lists the receive plans.
     */
    private void loadResult(Object resultO) throws Exception {
        Object[] result = (Object[]) resultO;

        DataSetHelper.loadFromRecordSet(this.auxLookupDataSet,
                (RecordSet) result[0]);

        Vector v = new Vector();
        int temp = -1;
        int index = -1;
        for (int i = 0; i < ((RecordSet) result[0]).recordCount(); i++) {
            String code = ((RecordSet) result[0]).getRecord(i).getField(
                    "CODE").getString();
            // Only the PG, CN and RD codes appear in the progress combo, in the order the record
            // set returns them.
            if (code.equals("PG") || code.equals("CN") || code.equals("RD")) {
                v.add(new CodeValue(code, ((RecordSet) result[0]).getRecord(i)
                        .getField("DESCRIPTION").getString()));
                // temp counts only the codes that were added, so index is the combo position of CN
                // and not its record position.
                temp++;
                if (code.equals("CN")) {
                    index = temp;
                }
            }
        }
        progressCombo.setModel(new DefaultComboBoxModel(v));
        // If CN is absent, index stays -1 and the combo keeps its default selection.
        if (index >= 0) {
            progressCombo.setSelectedIndex(index);
        }

        DataSetHelper.loadFromRecordSet(this.colorLookupDataSet,
                (RecordSet) result[1]);
        DataSetHelper.loadFromRecordSet(this.secondaryLookupDataSet, (RecordSet) result[2]);
        DataSetHelper.loadFromRecordSet(this.tertiaryLookupDataSet, (RecordSet) result[3]);

        DataSetHelper.loadFromRecordSet(this.extraLookupDataSet,
                (RecordSet) result[7]);

        RecordSet rcps = (RecordSet) result[8];
        v = new Vector();
        // The leading empty entry puts the first real plan at index 1. The checks elsewhere that
        // compare against "> 0" rely on this to mean a plan is chosen.
        v.add("");
        for (int i = 0; i < rcps.recordCount(); i++) {
            v.add(rcps.getRecord(i).getField("RCP_NUM").getString());
        }
        receivePlanCombo.setModel(new DefaultComboBoxModel(v));

        receiveTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        receiveTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        receiveTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        receiveTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        destinationTable
                .setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        destinationTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        destinationTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        destinationTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        allocTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        allocTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        allocTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        allocTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        this.rcpDtlTdDataSet
                .setKeyColumns(new String[] {
                        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME", "EDITION:#*=EDITION_DESC",
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                        "*=REMARKS" });
        this.rcpDtlTdDataSet
                .setValueColumns(new String[] { "RCV_QTY=#S", "ALLOC_QTY=#S" });
        this.rcpDtlTdDataSet
                .setEnabledValueColumns(new String[] { "RCV_QTY", "ALLOC_QTY" });
        // All six grids share result[4] to result[6], so their spec columns expand the same way
        // and use the same captions.
        this.rcpDtlTdDataSet.setExpandedKeyValues((ArrayList) result[4]);
        this.rcpDtlTdDataSet
                .setExpandedKeyCaptions((HashMap) result[5]);
        this.rcpDtlTdDataSet.setExpandedKeyName("SPEC_NUM");
        this.rcpDtlTdDataSet.setDefaultExpandedKeyValue((Variant) result[6]);
        this.allocQtyTdDataSet
                .setKeyColumns(new String[] {
                        "SRC_DOC_UNIT_ID",
                        "SRC_DOC_TYPE=SRC_DOC_TYPE_DESC",
                        "SRC_DOC_NUM",
                        "DELIV_UNIT_NUM",
                        "DELIV_UNIT_NAME",
                        "DELIV_WAREH_ID",
                        "DELIV_WAREH_NUM",
                        "DELIV_WAREH_NAME",
                        "REQD_DATE",
                        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                        "COLOR_CODE:*=COLOR_ID;COLOR_NAME",
                        "EDITION:*=EDITION_DESC",
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME" });
        this.allocQtyTdDataSet
                .setValueColumns(new String[] { "QTY=#S", "ALLOC_QTY=#S" });
        this.allocQtyTdDataSet
                .setEnabledValueColumns(new String[] { "QTY", "ALLOC_QTY" });
        this.allocQtyTdDataSet.setExpandedKeyValues((ArrayList) result[4]);
        this.allocQtyTdDataSet
                .setExpandedKeyCaptions((HashMap) result[5]);
        this.allocQtyTdDataSet.setExpandedKeyName("SPEC_NUM");
        // Only the destination quantity grid arranges its expanded keys by column. The other grids
        // keep the default arrangement.
        this.allocQtyTdDataSet.setArrangeType(TdArrangeType.byColumn);
        this.allocQtyTdDataSet.setDefaultExpandedKeyValue((Variant) result[6]);
        this.allocView
                .setKeyColumns(new String[] {
                        "SRC_DOC_UNIT_ID",
                        "SRC_DOC_TYPE=SRC_DOC_TYPE_DESC",
                        "SRC_DOC_NUM",
                        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                        "COLOR_CODE:*=COLOR_ID;COLOR_NAME",
                        "EDITION:*=EDITION_DESC",
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME" });
        this.allocView.setValueColumns(new String[] { "QTY=#S" });
        this.allocView.setEnabledValueColumns(new String[] { "QTY" });
        this.allocView.setExpandedKeyValues((ArrayList) result[4]);
        this.allocView.setExpandedKeyCaptions((HashMap) result[5]);
        this.allocView.setExpandedKeyName("SPEC_NUM");
        this.allocView.setDefaultExpandedKeyValue((Variant) result[6]);
        this.allocTdDataSet
                .setKeyColumns(new String[] {
                        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                        "EDITION:#*=EDITION_DESC",
                        "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                        "*=RCV_BOX;ALLOC_BOX;REMARKS;TTL_RCV_BOX;TTL_ALLOC_BOX" });
        this.allocTdDataSet.setValueColumns(new String[] { "QTY=#S" });
        this.allocTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
        this.allocTdDataSet.setExpandedKeyValues((ArrayList) result[4]);
        this.allocTdDataSet.setExpandedKeyCaptions((HashMap) result[5]);
        this.allocTdDataSet.setExpandedKeyName("SPEC_NUM");
        this.allocTdDataSet.setDefaultExpandedKeyValue((Variant) result[6]);
        this.allocBoxTdDataSet
                .setKeyColumns(new String[] {
                        "SRC_DOC_UNIT_ID",
                        "SRC_DOC_TYPE=SRC_DOC_TYPE_DESC", "SRC_DOC_NUM",
                        "DELIV_UNIT_NUM", "DELIV_UNIT_NAME", "DELIV_WAREH_ID",
                        "DELIV_WAREH_NUM", "DELIV_WAREH_NAME",
                        "REQD_DATE",
                        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                        "COLOR_CODE:*=COLOR_ID;COLOR_NAME",
                        "EDITION:*=EDITION_DESC",
                        "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                        "*=BOX;ALLOC_BOX" });
        this.allocBoxTdDataSet.setValueColumns(new String[] { "QTY=#S" });
        this.allocBoxTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
        this.allocBoxTdDataSet.setExpandedKeyValues((ArrayList) result[4]);
        this.allocBoxTdDataSet
                .setExpandedKeyCaptions((HashMap) result[5]);
        this.allocBoxTdDataSet.setExpandedKeyName("SPEC_NUM");
        this.allocBoxTdDataSet.setDefaultExpandedKeyValue((Variant) result[6]);
        this.resultBoxTdDataSet
                .setKeyColumns(new String[] {
                        "SRC_DOC_UNIT_ID",
                        "SRC_DOC_TYPE=SRC_DOC_TYPE_DESC",
                        "SRC_DOC_NUM",
                        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID",
                        "COLOR_CODE:*=COLOR_ID;COLOR_NAME",
                        "EDITION:*=EDITION_DESC",
                        "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                        "*=BOX" });
        this.resultBoxTdDataSet.setValueColumns(new String[] { "QTY=#S" });
        this.resultBoxTdDataSet.setEnabledValueColumns(new String[] { "QTY" });
        this.resultBoxTdDataSet.setExpandedKeyValues((ArrayList) result[4]);
        this.resultBoxTdDataSet.setExpandedKeyCaptions((HashMap) result[5]);
        this.resultBoxTdDataSet.setExpandedKeyName("SPEC_NUM");
        this.resultBoxTdDataSet.setDefaultExpandedKeyValue((Variant) result[6]);

        // Indexes rcpDtlDataSet by PROD_CODE, and allocTdDataSet by product, colour, edition and
        // EGN_STR.
        this.rcpDtlDataSet.addIndex(new SortDescriptor("UIDX$",
                new String[] { "PROD_CODE" }, new boolean[] { false }, Locale
                        .getDefault().toString(), 3),
                null);
        this.allocTdDataSet.addIndex(new SortDescriptor("UIDX$", new String[] {
                "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR" },
                new boolean[] { false, false, false }, Locale.getDefault()
                        .toString(), 3), null);

        // Selects the first real plan when any exists. With no plans, the combo stays on the empty
        // entry.
        if (receivePlanCombo.getItemCount() > 1) {
            receivePlanCombo.setSelectedIndex(1);
        }

        optionCheckBox.setSelected(true);

        // printOptions is a semicolon-separated list. Unknown tokens are ignored, and boxes not
        // named here keep their current state. split throws if printOptions is still null at this
        // point.
        String[] options = printOptions.split(";");
        for (String option : options) {
            if (option.equals("PUC")) {
                pucCheckBox.setSelected(true);
            } else if (option.equals("PUO")) {
                puoCheckBox.setSelected(true);
            } else if (option.equals("SRC")) {
                srcCheckBox.setSelected(true);
            }
        }

        productInputPanel.setFreezeAtWrong(freezeAtWrong);
        productBxiInputPanel.setFreezeAtWrong(bxiFreezeAtWrong);
    }

    /**
     * Only sets allocatePermitted from the RECEIVING_ALLOCATE check. The returned permit holder is
     * not read here.
     */
    private void checkPermission() throws Exception {
        VariantHolder permit = new VariantHolder();
        this.allocatePermitted = SysUserPaHelper.validate(null,
                "RECEIVING_ALLOCATE", Global.UNKNOWN_ID, permit);
    }

    /**
     * Enables actions and rebinds tables according to the dirty flag, the selected plan and the
     * BXI setting of the master record. Calls made off the event dispatch thread do nothing, so
     * Swing components are only touched on that thread.
     */
    private void updateControls() {
        if (!SwingUtilities.isEventDispatchThread()) {
            return;
        }

        this.newAction.setEnabled(!this.dirty);
        // Refresh accepts index 0, the empty plan, but remove, preprocess and generate need a real
        // plan at index 1 or above.
        this.refreshAction.setEnabled(receivePlanCombo.getSelectedIndex() >= 0
                && !this.dirty);
        this.saveAction.setEnabled(this.dirty);
        this.cancelAction.setEnabled(this.dirty);
        this.removeAction.setEnabled(receivePlanCombo.getSelectedIndex() > 0);
        this.preprocessAction.setEnabled(receivePlanCombo.getSelectedIndex() > 0
                && !this.dirty);
        this.generateAction.setEnabled(receivePlanCombo.getSelectedIndex() > 0
                && !this.dirty);

        // A closed master data set counts as BXI disabled, so the quantity-based layout is the
        // fallback before any plan is loaded.
        boolean bxiEnabled = this.masterDataSet.isOpen()
                && BoolStr.getBoolean(this.masterDataSet
                        .getString("BXI_ENABLED"));

        // Each column name is cleared before its data set is swapped and then set again, so the
        // label is never bound to a column that does not exist in the new data set.
        if (bxiEnabled) {
            totalReceiveLabel.setColumnName(null);
            totalReceiveLabel.setDataSet(allocTdDataSet);
            totalReceiveLabel.setColumnName("TTL_RCV_BOX");
            totalAllocateLabel.setColumnName(null);
            totalAllocateLabel.setDataSet(allocTdDataSet);
            totalAllocateLabel.setColumnName("TTL_ALLOC_BOX");
        } else {
            totalReceiveLabel.setColumnName(null);
            totalReceiveLabel.setDataSet(rcpDtlDataSet);
            totalReceiveLabel.setColumnName("TTL_RCV_QTY");
            totalAllocateLabel.setColumnName(null);
            totalAllocateLabel.setDataSet(rcpDtlDataSet);
            totalAllocateLabel.setColumnName("TTL_ALLOC_QTY");
        }

        // The XOR is true only when the bound data set disagrees with the BXI flag, so tables are
        // rebound only when the mode changes and are left alone on every other refresh.
        if (bxiEnabled ^ (this.receiveTable.getDataSet() == this.allocTdDataSet)) {
            if (bxiEnabled) {
                this.receiveTable.setDataSet(this.allocTdDataSet);
                this.receiveTable.setName("receiveBxiTable");
                // The tabular and quantity controls are hidden in BXI mode, because the receive
                // grid is always the box grid there.
                receiveTdCheckBox.setVisible(false);
                receiveQtyButton.setVisible(false);
            } else {
                // When leaving BXI mode, the tabular check box decides between the spec-expanded
                // view and the flat detail rows.
                if (receiveTdCheckBox.isSelected()) {
                    this.receiveTable.setDataSet(this.rcpDtlTdDataSet);
                } else {
                    this.receiveTable.setDataSet(this.rcpDtlDataSet);
                }
                this.receiveTable.setName("receiveTable");
                receiveTdCheckBox.setVisible(true);
                receiveQtyButton.setVisible(true);
            }
        }

        if (bxiEnabled
                ^ (this.destinationTable.getDataSet() == this.allocBoxTdDataSet)) {
            if (bxiEnabled) {
                this.destinationTable.setDataSet(this.allocBoxTdDataSet);
                this.destinationTable.setName("destinationBxiTable");
                allocateCheckBox.setVisible(false);
            } else {
                if (allocateCheckBox.isSelected()) {
                    this.destinationTable.setDataSet(this.allocQtyTdDataSet);
                } else {
                    this.destinationTable.setDataSet(this.allocQtyDataSet);
                }
                this.destinationTable.setName("destinationTable");
                allocateCheckBox.setVisible(true);
            }
        }

        if (bxiEnabled ^ (this.allocTable.getDataSet() == this.resultBoxTdDataSet)) {
            if (bxiEnabled) {
                this.allocTable.setDataSet(this.resultBoxTdDataSet);
                this.allocTable.setName("resultBxiTable");
                resultTdCheckBox.setVisible(false);
            } else {
                if (resultTdCheckBox.isSelected()) {
                    this.allocTable.setDataSet(this.allocView);
                } else {
                    this.allocTable.setDataSet(this.resultDataSet);
                }
                this.allocTable.setName("resultTable");
                resultTdCheckBox.setVisible(true);
            }
        }

        // Outside allocate-all mode, any rows left in the destination grid are discarded from all
        // four allocation data sets on every refresh. Only allocate-all mode keeps them.
        if (!allocateAllMode && this.destinationTable.getDataSet().getRowCount() > 0) {
            this.allocQtyDataSet.empty();
            this.allocQtyTdDataSet.empty();
            this.allocBoxDataSet.empty();
            this.allocBoxTdDataSet.empty();
        }

        if (this.receiveTable.getDataSet().getRowCount() > 0) {
            this.receiveDeleteAction.setEnabled(true);
            this.receiveClearAction.setEnabled(true);
        } else {
            this.receiveDeleteAction.setEnabled(false);
            this.receiveClearAction.setEnabled(false);
        }

        // Allocate and allocate-all are enabled together, and only when allocate-all mode is on
        // and the receive grid has rows.
        if (this.receiveTable.getDataSet().getRowCount() > 0
                && allocateAllMode) {
            this.receiveAllocateAction.setEnabled(true);
            this.receiveAllocateAllAction.setEnabled(true);
       } else {
            this.receiveAllocateAction.setEnabled(false);
            this.receiveAllocateAllAction.setEnabled(false);
        }

        if (this.destinationTable.getDataSet().getRowCount() > 0) {
            this.dtlAllocDeleteAction.setEnabled(true);
            this.dtlAllocClearAction.setEnabled(true);
        } else {
            this.dtlAllocDeleteAction.setEnabled(false);
            this.dtlAllocClearAction.setEnabled(false);
        }

        if (this.allocTable.getDataSet().getRowCount() > 0) {
            this.resultDeleteAction.setEnabled(true);
            this.resultClearAction.setEnabled(true);
        } else {
            this.resultDeleteAction.setEnabled(false);
            this.resultClearAction.setEnabled(false);
        }

        // A closed data set shows a count of 0 instead of a row count.
        if (this.allocTable.getDataSet().isOpen()) {
            resultCountLabel.setText(Integer.toString(this.allocTable.getDataSet()
                    .getRowCount()));
        } else {
            resultCountLabel.setText("0");
        }

        // The plan cannot be switched while edits are unsaved.
        receivePlanCombo.setEnabled(!this.dirty);

        // A WMS link needs quantity mode plus both a non-empty device id and a non-empty detail
        // format file. A null value and an empty string are treated the same.
        boolean isWmsLinked = !bxiEnabled
                && this.deviceId != null && this.deviceId.length() > 0
                && this.docDtlFormatFile != null
                && this.docDtlFormatFile.length() > 0;

        this.receiveImportFromDcAction.setEnabled(!isWmsLinked);
        this.receiveImportFromDcAction.setEnabled(isWmsLinked);

        // The receive grid also gets a null check before isOpen, and shows 0 when it has no data
        // set or the data set is closed.
        if (this.receiveTable.getDataSet() != null
                && this.receiveTable.getDataSet().isOpen()) {
            receiveCountLabel.setText(Integer.toString(this.receiveTable.getDataSet()
                    .getRowCount()));
        } else {
            receiveCountLabel.setText("0");
        }
    }

    /**
     * Lists receive plans through the ReceivePlan remote stub. When plans are not shared between
     * users, only those whose OPR_ID equals the current USER_ID are returned. A false return from
     * list is turned into an exception carrying the server message.
     */
    private RecordSet listReceivePlans() throws Exception {
        ConditionTree filter = new ConditionTree();
        filter.setRoot(new ConditionJointNode("AND"));
        // An AND root with no children applies no restriction, so shared mode lists every plan.
        if (!BoolStr.getBoolean(SysParameterHelper.getValue("RECEIVE_PLAN_SHARED_BETWEEN_USERS"))) {
            ConditionLeafNode node = new ConditionLeafNode("OPR_ID", 1, "=");
            node.setNumber((BigDecimal)Consumer.getDefaultConsumer().getEnv("USER_ID"));
            filter.addChildLast(filter.getRoot(), node);
        }

        java.util.Map params = new HashMap();
        params.put("filter", filter);

        VariantHolder records = new VariantHolder();
        records.value = new TransientRecordSet();
        VariantHolder msg = new VariantHolder();
        if (!((ReceivePlan) (new RMIProxy(
                Consumer.getDefaultConsumer()
                        .getSession()).newStub(ReceivePlan.class))).list(
                params, records, msg)) {
            throw new Exception((String) msg.value);
        }
        return (RecordSet) records.value;
    }

    /**
     * Returns the internal row ids of every rcpDtlDataSet row whose product, colour and edition
     * match the current row of rcpDtlTdDataSet. Returns an empty array when none match.
     */
    private long[] locateMatchingRows() {
        ArrayList<Long> rows = new ArrayList<Long>();

        // The key is read from the tabular view's current row, so that row must be positioned
        // before this is called.
        DataRow lookupKey = new DataRow(this.rcpDtlDataSet,
                new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION" });
        lookupKey.setBigDecimal("PROD_CLS_ID", this.rcpDtlTdDataSet
                .getBigDecimal("PROD_CLS_ID"));
        lookupKey.setBigDecimal("COLOR_ID", this.rcpDtlTdDataSet
                .getBigDecimal("COLOR_ID"));
        lookupKey.setString("EDITION", this.rcpDtlTdDataSet
                .getString("EDITION"));

        // first match, then every following match
        if (rcpDtlDataSet.locate(lookupKey, 32)) {
            rows.add(rcpDtlDataSet.getInternalRow());
            while (rcpDtlDataSet.locate(lookupKey, 2)) {
                rows.add(rcpDtlDataSet.getInternalRow());
            }
        }

        // The ids are copied into a primitive array in match order.
        long[] ret = new long[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            ret[i] = rows.get(i);
        }

        return ret;
    }

}
