package com.jalratro.crosslink.sales.intent.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.crosslink.sales.fair.client.SalesFairFrame;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.IllogicException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.table.TableColumn;

public class SalesIntentFrame extends MasterDetailFrame {
    private TableScrollPane tableScrollPane;

    private JdbTextField vendeeNumField;

    private ProductInputPanel productInputPanel;

    private PssInfoPanel pssInfoPanel;

    private JdbLabel infoLabel;


    private JdbTextField tranUnitNumField;

    private boolean ptsControlled = false;

    private BigDecimal ownerId =
            (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

    private String restrictionScope = "";

    private PuiTypeControl puiTypeControl = new PuiTypeControl();

    private Record vendeeUnitRecord = null;

    private Record ownerUnitRecord = null;

    private Record tranUnitRecord;

    private Record tfrRecord = null;

    private TableColumn tableColumn = null;

    private RedoAction redoAction = new RedoAction();

    private UncheckAction uncheckAction = new UncheckAction();

    private SuspendAction suspendAction = new SuspendAction();

    private ResumeAction resumeAction = new ResumeAction();

    private TurnToPurchaseAction turnToPurchaseAction =
            new TurnToPurchaseAction();

    /**
     * Changing the sales fair number alters the external restriction, so it is recomputed after
     * every accepted change.
     */
    private class MasterDataSetTfrNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
            updateExternalRestriction();
        }

        /**
         * Rejects or reverts a sales fair number before it is stored, and fills TFR_NAME and
         * ptsControlled from the matching fair.
         */
        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            String original = dataSet.getString("TFR_NUM");

            // When the document type requires a sales fair, changing it needs the user to confirm
            // clearing the detail rows. If the user declines, the old number is written back into
            // the value and the change has no effect.
            if (puiTypeControl.tfReqd &&
                    !confirmAndClearDetail(DataModel.getDefault()
                            .getCaption("PSI.TFR_NUM"))) {
                value.setString(original);

                return;
            }

            String tfrNum = value.getString().trim();

            if (tfrNum.length() == 0) {
                dataSet.setAssignedNull("TFR_NAME");
            } else {
                // The remote lookup is skipped when the cached record already matches. That
                // happens after the picker in MasterDataSetTfrNumColumnCustomEditListener has set
                // tfrRecord.
                if (tfrRecord == null ||
                        !tfrRecord.getField("TFR_NUM").getString().equals(
                                tfrNum)) {
                    SalesFair sf = (SalesFair) (new RMIProxy(Consumer.getDefaultConsumer().
                            getSession())).newStub(SalesFair.class);

                    VariantHolder rsvh = new VariantHolder();

                    rsvh.value = new TransientRecordSet();

                    VariantHolder msgvh = new VariantHolder();

                    try {
                        if (sf.get(tfrNum, rsvh, msgvh)) {
                            tfrRecord = ((RecordSet) rsvh.value).getRecord(0);

                            if (tfrRecord.getField("CLOSED").getString()
                                    .equals("T")
                                    ||
                                    tfrRecord.getField("CHECKED").getString()
                                    .equals("F")) {
                                throw new Exception(MessageFormat.format(
                                        DataModel.getDefault().getSentence(
                                        "MSG_DOC_IS_NOT_VALID"),
                                        DataModel.getDefault().getCaption(
                                        "TFR"), value.getString()));
                            }
                        } else {
                            throw new Exception((String) msgvh.value);
                        }

                    } catch (Exception e) {
                        // Only the message is kept, so a checked server error and an invalid-fair
                        // error both reach the user as plain text.
                        throw new Exception(e.getMessage());
                    }
                }

                // This repeats the closed and checked test because a record taken from the cache
                // never passed the check inside the lookup branch.
                if (!tfrRecord.getField("CHECKED").getString().equals("T")
                        ||
                        !tfrRecord.getField("CLOSED").getString().equals("F")) {
                    throw new IllogicException(MessageFormat.format(
                            DataModel.getDefault().getSentence(
                            "MSG_FIELD_IS_INVALID"),
                            DataModel.getDefault().getCaption("TFR")));
                }

                dataSet.setString("TFR_NAME", tfrRecord.getField("TFR_NAME").
                        getString());
                // PTS_CTRL of the chosen fair decides ptsControlled. A blank number leaves the
                // previous value untouched.
                ptsControlled = BoolStr.getBoolean(tfrRecord.getField("PTS_CTRL").
                        getString());
            }
        }
    }

    /**
     * Opens the sales fair picker, limited to fairs with CLOSED = "F" and CHECKED = "T", the same
     * rule the validator enforces.
     */
    private class MasterDataSetTfrNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            ConditionTree condTree = new ConditionTree();

            condTree.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode condLeaf = new ConditionLeafNode("CLOSED",
                    22, "=");

            condLeaf.setString("F");

            condTree.addChildLast(condTree.getRoot(), condLeaf);

            condLeaf = new ConditionLeafNode("CHECKED",
                    22, "=");

            condLeaf.setString("T");

            condTree.addChildLast(condTree.getRoot(), condLeaf);

            RecordSet rs = new SalesFairFrame().select(SalesIntentFrame.this,
                    condTree, false);

            if (rs != null) {
                // The picked record is cached so the validation that follows accepts the number
                // without a second server call.
                tfrRecord = rs.getRecord(0);

                Variant value = new Variant(Variant.STRING);

                value.setString(tfrRecord.getField("TFR_NUM").getString());

                return value;
            }

            // Returning null leaves the field unchanged when the picker is cancelled.
            return null;
        }
    }

    private class MasterDataSetTranUnitNumColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * A blank unit number clears the transport unit id and name. Any other value must resolve
         * to an owner unit of kind "VD".
         */
        public void validate(DataSet dataSet, Column column, Variant value) {
            if (value.getString().length() == 0) {
                value.setNull(1);
                dataSet.setAssignedNull("TRAN_UNIT_ID");
                dataSet.setAssignedNull("TRAN_UNIT_NAME");
            } else {
                // The lookup is skipped when the picker just cached a record with the same number.
                if (tranUnitRecord == null ||
                        !tranUnitRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
                    VariantHolder rsvh = new VariantHolder();

                    rsvh.value = new TransientRecordSet();

                    VariantHolder msgvh = new VariantHolder();

                    try {
                        if (SysUnitHelper.get(ownerId, value.toString(), "VD", true,
                                SalesIntentFrame.this, rsvh, msgvh)) {
                            tranUnitRecord = ((RecordSet) rsvh.value).getRecord(0);
                            // The value is replaced by the unit number as the server stores it, so
                            // the field always shows the stored form.
                            value.setString(
                                    tranUnitRecord.getField("UNIT_NUM").getString());
                        } else {
                            throw new Exception((String) msgvh.value);
                        }
                    } catch (Exception e) {
                        // The error is bound to tranUnitNumField so focus returns to the field
                        // that caused it.
                        throw new DataAwareException(1004,
                                e.getMessage(), column, tranUnitNumField);
                    }
                }

                dataSet.setBigDecimal("TRAN_UNIT_ID",
                        tranUnitRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("TRAN_UNIT_NAME",
                        tranUnitRecord.getField("UNIT_NAME").getString());
                // The cache is dropped after use. Otherwise a later edit of another row with the
                // same number would reuse this record without asking the server.
                tranUnitRecord = null;
            }
        }
    }

    private class MasterDataSetTranUnitNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = SysOwnerUnitSelectDialog.select(SalesIntentFrame.this,
                    ownerId,
                    "VD", null, false, true);

            if (rs != null) {
                tranUnitRecord = rs.getRecord(0);

                Variant value = new Variant(Variant.STRING);

                value.setString(tranUnitRecord.getField("UNIT_NUM").getString());

                return value;
            }

            return null;
        }
    }

    private class MasterDataSetVendeeNumColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * The product and stock panels depend on the vendee, but their unit scope is synced only
         * while one of them is shown.
         */
        public void changed(DataSet dataSet, Column column, Variant value) {
            updateExternalRestriction();

            if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
                syncUnitScope();
            }
        }

        /**
         * Resolves the vendee number to an owner unit of kind "VE", then fills the name, the
         * receive warehouse and the deliver warehouse. Warehouses are cleared first, so a vendee
         * with no defaults leaves them empty rather than keeping the previous vendee's.
         */
        public void validate(DataSet dataSet, Column column, Variant value) {

            // A blank vendee also drops the receive warehouse, because that warehouse was derived
            // from the vendee.
            if (value.getString().length() == 0) {
                value.setNull(1);
                dataSet.setAssignedNull("VENDEE_ID");
                dataSet.setAssignedNull("VENDEE_NAME");
                dataSet.setAssignedNull("RCV_WAREH_ID");
                dataSet.setAssignedNull("RCV_WAREH_NUM");
                dataSet.setAssignedNull("RCV_WAREH_NAME");
            } else {
                if (vendeeUnitRecord == null ||
                        !vendeeUnitRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
                    VariantHolder rsvh = new VariantHolder();

                    rsvh.value = new TransientRecordSet();

                    VariantHolder msgvh = new VariantHolder();

                    try {
                        if (SysUnitHelper.get(ownerId, value.toString(), "VE", true,
                                SalesIntentFrame.this, rsvh, msgvh)) {
                            vendeeUnitRecord = ((RecordSet) rsvh.value).getRecord(0);
                            value.setString(
                                    vendeeUnitRecord.getField("UNIT_NUM").getString());
                        } else {
                            throw new Exception((String) msgvh.value);
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                e.getMessage(), column, vendeeNumField);
                    }
                }

                dataSet.setBigDecimal("VENDEE_ID",
                        vendeeUnitRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("VENDEE_NAME",
                        vendeeUnitRecord.getField("UNIT_NAME").getString());
                dataSet.setAssignedNull("RCV_WAREH_ID");
                dataSet.setAssignedNull("RCV_WAREH_NUM");
                dataSet.setAssignedNull("RCV_WAREH_NAME");

                // The receive warehouse is chosen from two sources: first the vender record keyed
                // by (owner, vendee unit id), then the vendee's default purchase warehouse. The
                // vendee record is keyed by (vendee number, owner), the reverse key order.
                try {
                    Vendee vendeeObj =
                            (Vendee) (new RMIProxy(Consumer.getDefaultConsumer().
                                    getSession())).newStub(Vendee.class);
                    VariantHolder fetchRsvh = new VariantHolder();

                    fetchRsvh.value = new TransientRecordSet();

                    VariantHolder fetchMsgVh = new VariantHolder();

                    if (!vendeeObj.get(new Object[] {
                                      value.getString(), ownerId
                    }, fetchRsvh, fetchMsgVh)) {
                        // A missing vendee record is an error, but a missing vender record is not.
                        // In that case venderRec stays null and only the vendee default applies.
                        throw new Exception((String) fetchMsgVh.value);
                    }

                    Record vendeeRec =
                            ((RecordSet) fetchRsvh.value).getRecord(0);
                    Vender vrObj = (Vender) (new RMIProxy(Consumer.
                            getDefaultConsumer().getSession())).newStub(Vender.
                            class);

                    // The holder is reused for the second call, so it gets a fresh record set
                    // before that call.
                    fetchRsvh.value = new TransientRecordSet();

                    Object[] vrPk = new Object[] {
                                    ownerId, vendeeUnitRecord.getField("UNIT_ID").getNumber()

                    };
                    Record venderRec = null;

                    if (vrObj.get(vrPk, fetchRsvh, fetchMsgVh)) {
                        venderRec = ((RecordSet) fetchRsvh.value).getRecord(0);

                        if (!venderRec.getField(
                                "CPD_PU_WAREH_ID").isNull()) {
                            dataSet.setString("RCV_WAREH_NUM",
                                    venderRec.getField("CPD_PU_WAREH_NUM").
                                    getString());

                        }
                    }

                    // The vendee default is used only when no vender-specific warehouse was found.
                    if ((venderRec == null ||
                            venderRec.getField("CPD_PU_WAREH_ID").isNull()) &&
                            !vendeeRec.getField("DFLT_PU_WAREH_ID").isNull()) {
                        dataSet.setString("RCV_WAREH_NUM",
                                vendeeRec.getField("DFLT_PU_WAREH_NUM").getString());
                    }

                    // setup default deliver warehouse
                    String defaultWarehouse =
                            SysParameterHelper.getValue("USER_DEFAULT_WAREHOUSE_NUMBER");

                    // The deliver warehouse is chosen in this order: the user's parameter, then
                    // the vendee's CPD_SL warehouse, then the owner unit's default sales
                    // warehouse. ownerUnitRecord may be null, and then that last step is skipped.
                    if (!defaultWarehouse.equals("")) {
                        dataSet.setString("DELIV_WAREH_NUM", defaultWarehouse);
                    } else if (!vendeeRec.getField("CPD_SL_WAREH_ID").
                            isNull()) {
                        dataSet.setString("DELIV_WAREH_NUM",
                                vendeeRec.getField("CPD_SL_WAREH_NUM").
                                getString());
                    } else if (ownerUnitRecord != null &&
                               !ownerUnitRecord.getField("DFLT_SL_WAREH_ID").
                               isNull()) {
                        dataSet.setString("DELIV_WAREH_NUM",
                                ownerUnitRecord.getField("DFLT_SL_WAREH_NUM").getString());
                    }
                } catch (Exception e) {
                    // This error has no focus component, because it can come from either remote
                    // lookup.
                    throw new DataAwareException(1004,
                            e.getMessage(),
                            column, null);
                }

                // The cache is cleared so the next validation queries again, as it does for the
                // transport unit.
                vendeeUnitRecord = null;
            }

            // The row status is refreshed on both the blank and the filled path.
            showRowStatus();
        }
    }

    private class MasterDataSetVendeeNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * Opens the vendee picker. When the restriction scope involves the vendee, a function code
         * is passed: ADD for a new row and MODIFY for an existing one, so the allowed units can
         * follow the right permission.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            boolean bxiEnabled = false;

            if (restrictionScope.equals("VENDEE") ||
                restrictionScope.equals("VENDEE AND WAREHOUSE")) {
                bxiEnabled = true;
            }

            RecordSet rs =
                    SysOwnerUnitSelectDialog.select(SalesIntentFrame.this,
                    ownerId, "VE", null, false, true,
                    bxiEnabled
                    ? (dataSet.isEditingNewRow()
                        ? "SALES_INTENT_ADD"
                        : "SALES_INTENT_MODIFY")
                    : null);

            if (rs != null) {
                vendeeUnitRecord = rs.getRecord(0);

                Variant value = new Variant(Variant.STRING);

                value.setString(vendeeUnitRecord.getField("UNIT_NUM").getString());

                return value;
            }

            return null;
        }
    }

    /**
     * Holds the settings of the current document type, read from the type data set by loadType.
     */
    class PuiTypeControl {
        String sliType;

        String psiType;

        boolean delivWarehReqd;

        boolean rcvWarehReqd;

        boolean sliAutoGen;

        boolean sliAutoChk;

        boolean puiAutoGen;

        boolean puiAutoChk;

        boolean tfReqd;

        String rqdCtrl;

        boolean bxiEnabled;

        boolean bxiEnabledAlt;

        boolean rqdCtrlAlt;

        String prodCatId;

        boolean tranUnitReqd;

        PuiTypeControl() {
            reset();
        }

        void reset() {
            sliType = null;
            psiType = null;
            delivWarehReqd = false;
            rcvWarehReqd = false;
            sliAutoGen = false;
            sliAutoChk = false;
            puiAutoGen = false;
            puiAutoChk = false;
            tfReqd = false;
            rqdCtrl = null;
            bxiEnabled = false;
            rqdCtrlAlt = false;
            bxiEnabledAlt = false;
            prodCatId = "";
            tranUnitReqd = false;
        }

        /**
         * If no row matches the given type, every setting stays at the reset default, so nothing
         * is required and nothing is generated automatically.
         */
        void loadType(String aSliType, DataSet psiTypeDataSet) {
            sliType = aSliType;
            reset();

            DataRow tempRow = new DataRow(psiTypeDataSet, new String[] {
                    "SLI_TYPE"
            });

            tempRow.setString("SLI_TYPE", aSliType);

            if (!(psiTypeDataSet.locate(tempRow, 32))) {
                return;
            }

            psiType = psiTypeDataSet.getString("PSI_TYPE");
            delivWarehReqd = BoolStr.getBoolean(psiTypeDataSet.getString("DELIV_WAREH_REQD"));
            rcvWarehReqd = BoolStr.getBoolean(psiTypeDataSet.getString("RCV_WAREH_REQD"));
            sliAutoGen = BoolStr.getBoolean(psiTypeDataSet.getString("SLI_AUTO_GEN"));
            sliAutoChk = BoolStr.getBoolean(psiTypeDataSet.getString("SLI_AUTO_CHK"));
            puiAutoGen = BoolStr.getBoolean(psiTypeDataSet.getString("PUI_AUTO_GEN"));
            puiAutoChk = BoolStr.getBoolean(psiTypeDataSet.getString("PUI_AUTO_CHK"));
            tfReqd = BoolStr.getBoolean(psiTypeDataSet.getString("TF_REQD"));
            rqdCtrl = psiTypeDataSet.getString("RQD_CTRL");
            rqdCtrlAlt = BoolStr.getBoolean(psiTypeDataSet.getString("RQD_CTRL_ALT"));
            bxiEnabled =
                    BoolStr.getBoolean(psiTypeDataSet.getString("BXI_ENABLED"));
            bxiEnabledAlt =
                    BoolStr.getBoolean(psiTypeDataSet.
                            getString("BXI_ENABLED_ALT"));
            prodCatId = psiTypeDataSet.getString("PROD_CAT_ID");
            tranUnitReqd = BoolStr.getBoolean(psiTypeDataSet.getString("TRAN_UNIT_REQD"));
        }
    }

    /**
     * Redo, resume, suspend and uncheck all hand their own action to runIntentAction, which tells
     * them apart by the instance passed.
     */
    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runIntentAction(redoAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runIntentAction(resumeAction);
        }
    }

    /**
     * A double click on the source document number opens that document. It is keyed by
     * (SRC_DOC_UNIT_ID, number) and opened with SRC_DOC_TYPE.
     */
    private class SliDocNumMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() < 2) {
                return;
            }
            if (masterDataSet.getRowCount() > 0) {
                JdbTextField sliDocNumField = (JdbTextField) e.getSource();
                String docNum = sliDocNumField.getText().trim();

                // An empty number and the "*" placeholder have no document to open.
                if ((docNum.length() <= 0) || (docNum.equals("*"))) {
                    return;
                }

                String docType = masterDataSet.getString("SRC_DOC_TYPE");
                BigDecimal unitId =
                        masterDataSet.getBigDecimal("SRC_DOC_UNIT_ID");

                DocHelper.showByKey(SalesIntentFrame.this, docType,
                        new Object[] {
                                        unitId, docNum
                });
            }
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runIntentAction(suspendAction);
        }
    }

    private class TurnToPurchaseAction extends AbstractAction {
        TurnToPurchaseAction() {
            super(MessageFormat.format(DataModel.getDefault()
                    .getCaption("TRANSFER_TO"), DataModel.getDefault()
                    .getCaption("PUI")), null);
        }

        /**
         * Transfers the current intent to a purchase intent, keyed by (owner, SLI_NUM). The vender
         * is always passed on. The deliver warehouse is passed only when it is set, so a null is
         * never pushed into the new document.
         */
        public void actionPerformed(ActionEvent e) {
            Object[] docPk = new Object[] {
                             ownerId, masterDataSet.getString("SLI_NUM")
            };
            HashMap newColumnValueHashMap = new HashMap();

            newColumnValueHashMap.put("VENDER_ID",
                    masterDataSet.getBigDecimal("VENDER_ID"));

            if (!masterDataSet.isNull("DELIV_WAREH_NUM")) {
                newColumnValueHashMap.put("DELIV_WAREH_NUM",
                        masterDataSet.getString("DELIV_WAREH_NUM"));
            }

            if (SalesIntentTransferDialog.transfer(SalesIntentFrame.this,
                    docPk,
                    newColumnValueHashMap)) {
                // Disabled after a successful transfer so the same intent cannot be transferred
                // twice from this screen.
                turnToPurchaseAction.setEnabled(false);
            }
        }
    }

    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runIntentAction(uncheckAction);
        }
    }

}
