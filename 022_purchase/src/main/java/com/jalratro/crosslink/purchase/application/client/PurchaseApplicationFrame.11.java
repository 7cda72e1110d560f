package com.jalratro.crosslink.purchase.application.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PurchaseApplicationFrame extends MasterDetailFrame {
    private JPanel contentPanel;
    private ProductInputPanel productInputPanel;
    private ProductBxiInputPanel productBxiInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JdbTextField rcvWarehNumField;
    private JdbTextField venderNumField;
    private TdDataSet bxiTdDataSet;

    private Record masterRecord = null;
    private Record stWarehRecord = null;
    private String deliverableWarehouseTypes;
    private String endWarehOwnerType;
    private BigDecimal ownerId =
            (BigDecimal) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_ID");

    private RedoAction redoAction = new RedoAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private ReuseAction reuseAction = new ReuseAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();

    private String checkTarget = "";

    private Record venderRecord = null;

    private Record rcvWarehRecord = null;

    private JdbTextField stUnitNumField;

    private JdbTextField stWarehNumField;

    private JLabel infoLabel;

    private class MasterDataSetRcvWarehNumColumnChangeListener
            extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant variant) {
            // An empty entry is stored as null and clears the derived id and name, so no stale
            // warehouse stays attached to the row.
            if (variant.getString().length() == 0) {
                variant.setNull(1);

                dataSet.setAssignedNull("RCV_WAREH_ID");
                dataSet.setAssignedNull("RCV_WAREH_NAME");
            } else {
                // A record set by the custom editor is reused when its UNIT_NUM matches the
                // entered value, which skips a second lookup after a dialog pick; otherwise the
                // typed value is resolved through SysUnitHelper.
                if ((rcvWarehRecord == null)
                        || !rcvWarehRecord.getField("UNIT_NUM")
                                .getString().equals(variant.getString())) {
                    VariantHolder result = new VariantHolder();

                    result.value = new TransientRecordSet();

                    VariantHolder message = new VariantHolder();

                    try {
                        if (SysUnitHelper
                                .get(dataSet.getBigDecimal("UNIT_ID"),
                                        variant.toString(), endWarehOwnerType,
                                        true, PurchaseApplicationFrame.this,
                                        result, message)) {
                            rcvWarehRecord = ((RecordSet) result.value)
                                    .getRecord(0);

                            // The value is replaced by the UNIT_NUM of the found record, so the
                            // stored number is the one the lookup returned rather than the raw
                            // input.
                            variant
                                    .setString(rcvWarehRecord
                                            .getField("UNIT_NUM")
                                            .getString());
                        } else {
                            // A failed lookup carries its text in message; it is rethrown so the
                            // catch below turns it into a DataAwareException tied to the column
                            // and field.
                            throw new Exception((String) message.value);
                        }
                    } catch (Exception e) {
                        // Any failure, including one from the lookup itself, rejects the edit and
                        // points it at rcvWarehNumField.
                        throw new DataAwareException(
                                1004, e
                                        .getMessage(), column, rcvWarehNumField);
                    }
                }

                dataSet.setBigDecimal("RCV_WAREH_ID",
                        rcvWarehRecord.getField("UNIT_ID")
                                .getNumber());
                dataSet.setString("RCV_WAREH_NAME",
                        rcvWarehRecord.getField("UNIT_NAME")
                                .getString());

                // The cached record is cleared once its fields are copied, so the next validation
                // of any value goes back to the lookup; only a record just picked in the custom
                // editor is reused, and only while its UNIT_NUM still equals the typed value.
                rcvWarehRecord = null;

                // Both product panels are given the new receiving warehouse id; the empty branch
                // above leaves them unchanged.
                productInputPanel.setUnitId(masterDataSet
                        .getBigDecimal("RCV_WAREH_ID"));
                productBxiInputPanel.setUnitId(masterDataSet
                        .getBigDecimal("RCV_WAREH_ID"));
            }
        }
    }

    private class MasterDataSetRcvWarehNumColumnCustomEditListener
            implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;

            if ((recordSet = SysOwnerUnitSelectDialog
                    .select(PurchaseApplicationFrame.this,
                            dataSet.getBigDecimal("UNIT_ID"),
                            endWarehOwnerType, "WAREH_OF_RCV_MODE",
                            "PURC;CDPU", null, false, true,
                            null)) != null) {
                rcvWarehRecord = recordSet.getRecord(0);

                Variant variant = new Variant(Variant.STRING);

                variant.setString(rcvWarehRecord.getField(
                        "UNIT_NUM").getString());

                return variant;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetRqdCtrlColumnChangeListener
            extends
            ColumnChangeAdapter {
        /**
         * A change of the required-date control resets the required date before the row status is
         * refreshed.
         */
        public void changed(DataSet dataSet, Column column, Variant variant) {
            clearReqdDate(column);

            showRowStatus();
        }
    }

    private class MasterDataSetStUnitNumColumnChangeListener
            extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant variant) {
            showRowStatus();
        }

        public void validate(DataSet dataSet, Column column, Variant variant) {
            // Clearing the stock unit also clears the stock warehouse, which belongs to it.
            if (variant.getString().length() == 0) {
                variant.setNull(1);

                dataSet.setAssignedNull("ST_UNIT_ID");
                dataSet.setAssignedNull("ST_UNIT_NAME");
                dataSet.setAssignedNull("ST_WAREH_ID");
                dataSet.setAssignedNull("ST_WAREH_NUM");
                dataSet.setAssignedNull("ST_WAREH_NAME");
            } else {
                // The stock unit is looked up under VENDER_ID with type "VD", so it depends on the
                // vendor already set on the row.
                if ((masterRecord == null)
                        || !masterRecord.getField("UNIT_NUM")
                                .getString().equals(variant.getString())) {
                    VariantHolder result = new VariantHolder();

                    result.value = new TransientRecordSet();

                    VariantHolder message = new VariantHolder();

                    try {
                        if (SysUnitHelper
                                .get(masterDataSet
                                        .getBigDecimal("VENDER_ID"),
                                        variant.toString(), "VD",
                                        true, PurchaseApplicationFrame.this,
                                        result, message)) {
                            masterRecord = ((RecordSet) result.value)
                                    .getRecord(0);

                            variant
                                    .setString(masterRecord
                                            .getField("UNIT_NUM")
                                            .getString());
                        } else {
                            throw new Exception((String) message.value);
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(
                                1004, e
                                        .getMessage(), column, stUnitNumField);
                    }
                }

                dataSet.setBigDecimal("ST_UNIT_ID",
                        masterRecord.getField("UNIT_ID")
                                .getNumber());
                dataSet.setString("ST_UNIT_NAME",
                        masterRecord.getField("UNIT_NAME")
                                .getString());
                // A new stock unit invalidates the chosen stock warehouse.
                dataSet.setAssignedNull("ST_WAREH_ID");
                dataSet.setAssignedNull("ST_WAREH_NUM");
                dataSet.setAssignedNull("ST_WAREH_NAME");

                // Clearing the cache forces the next validation to look the value up again unless
                // the custom editor has just filled it.
                masterRecord = null;
            }
        }
    }

    private class MasterDataSetStUnitNumColumnCustomEditListener
            implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet recordSet;

            if ((recordSet = SysOwnerUnitSelectDialog.select(
                    PurchaseApplicationFrame.this, masterDataSet
                            .getBigDecimal("VENDER_ID"),
                    "VD", null, false, true)) != null) {
                masterRecord = recordSet.getRecord(0);

                Variant variant = new Variant(Variant.STRING);

                variant.setString(masterRecord.getField(
                        "UNIT_NUM").getString());

                return variant;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetStWarehNumColumnChangeListener
            extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant variant)
                throws Exception {
            if (variant.getString().length() == 0) {
                variant.setNull(1);

                dataSet.setAssignedNull("ST_WAREH_ID");
                dataSet.setAssignedNull("ST_WAREH_NAME");
            } else {
                BigDecimal unitId = dataSet
                        .getBigDecimal("ST_UNIT_ID");

                // A stock warehouse can only be resolved under a stock unit; a null or zero
                // ST_UNIT_ID moves focus to the unit field and rejects the entry before any
                // lookup.
                if ((unitId == null) || (unitId.intValue() == 0)) {
                    stUnitNumField.requestFocusInWindow();

                    // This plain exception is thrown outside the try below, so it is not wrapped
                    // in a DataAwareException.
                    throw new Exception(MessageFormat.format(DataModel
                            .getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                    new Object[] { DataModel.getDefault().getCaption(
                            "ST_UNIT.ST_UNIT_NUM") }));
                }

                if ((stWarehRecord == null)
                        || !stWarehRecord.getField("UNIT_NUM")
                                .getString().equals(variant.getString())) {
                    VariantHolder result = new VariantHolder();

                    result.value = new TransientRecordSet();

                    VariantHolder message = new VariantHolder();

                    try {
                        if (SysUnitHelper.get(unitId, variant.toString(),
                                deliverableWarehouseTypes, true,
                                PurchaseApplicationFrame.this, result, message)) {
                            stWarehRecord = ((RecordSet) result.value).getRecord(0);

                            variant.setString(stWarehRecord.getField(
                                    "UNIT_NUM").getString());
                        } else {
                            throw new Exception((String) message.value);
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(
                                1004, e
                                        .getMessage(), column, stWarehNumField);
                    }
                }

                dataSet.setBigDecimal("ST_WAREH_ID",
                        stWarehRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("ST_WAREH_NAME",
                        stWarehRecord.getField("UNIT_NAME").getString());

                // The cache is cleared after use, as in the other number listeners.
                stWarehRecord = null;
            }
        }
    }

    private class MasterDataSetStWarehNumColumnCustomEditListener
            implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            BigDecimal unitId = dataSet
                    .getBigDecimal("ST_UNIT_ID");

            // Unlike validate, the editor reports a missing stock unit with a dialog and returns
            // null, which leaves the column value as it was.
            if ((unitId == null) || (unitId.intValue() == 0)) {
                JOptionPane.showMessageDialog(
                        PurchaseApplicationFrame.this,
                        MessageFormat.format(DataModel.getDefault()
                                .getSentence("MSG_FIELD_IS_REQUIRED"),
                                new Object[] { DataModel.getDefault()
                                        .getCaption(
                                                "ST_UNIT.ST_UNIT_NUM") }),
                        getTitle(), JOptionPane.ERROR_MESSAGE);

                stUnitNumField.requestFocusInWindow();

                return null;
            }

            RecordSet recordSet;

            if ((recordSet = SysOwnerUnitSelectDialog.select(
                    PurchaseApplicationFrame.this, unitId,
                    deliverableWarehouseTypes, null, false, true)) != null) {
                stWarehRecord = recordSet.getRecord(0);

                Variant variant = new Variant(Variant.STRING);

                variant.setString(stWarehRecord.getField("UNIT_NUM")
                        .getString());

                return variant;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetVenderNumColumnChangeListener
            extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant variant) {
            // The unit scope is only synced while one of these panels is shown.
            if (pssInfoPanel.isVisible()
                    || productInputPanel.isVisible()) {
                syncUnitScope();
            }
        }

        public void validate(DataSet dataSet, Column column, Variant variant) {
            if (variant.getString().length() == 0) {
                variant.setNull(1);

                // Clearing the vendor also clears the delivery warehouse, which depends on it.
                dataSet.setAssignedNull("VENDER_ID");
                dataSet.setAssignedNull("VENDER_NAME");
                dataSet.setAssignedNull("DELIV_WAREH_ID");
                dataSet.setAssignedNull("DELIV_WAREH_NUM");
                dataSet.setAssignedNull("DELIV_WAREH_NAME");
            } else {
                if ((venderRecord == null)
                        || !venderRecord.getField("UNIT_NUM").getString()
                                .equals(variant.getString())) {
                    VariantHolder result = new VariantHolder();

                    result.value = new TransientRecordSet();

                    VariantHolder message = new VariantHolder();

                    try {
                        // Vendors are looked up under ownerId, taken once from the consumer
                        // environment when the frame is built.
                        if (SysUnitHelper.get(ownerId, variant.toString(),
                                "VD", true, PurchaseApplicationFrame.this,
                                result, message)) {
                            venderRecord = ((RecordSet) result.value).getRecord(0);

                            variant.setString(venderRecord.getField(
                                    "UNIT_NUM").getString());
                        } else {
                            throw new Exception((String) message.value);
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(
                                1004, e
                                        .getMessage(), column, venderNumField);
                    }
                }

                dataSet.setBigDecimal("VENDER_ID", venderRecord
                        .getField("UNIT_ID").getNumber());
                dataSet.setString("VENDER_NAME", venderRecord
                        .getField("UNIT_NAME").getString());

                // A new vendor invalidates the chosen delivery warehouse.
                dataSet.setAssignedNull("DELIV_WAREH_ID");
                dataSet.setAssignedNull("DELIV_WAREH_NUM");
                dataSet.setAssignedNull("DELIV_WAREH_NAME");

                venderRecord = null;
            }
        }
    }

    private class MasterDataSetVenderNumColumnCustomEditListener
            implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            boolean isQryPermission = false;

            // The selection dialog is given a permission key only when checkTarget covers vendors;
            // the key depends on whether the row being edited is new.
            if (checkTarget.equals("VENDER")
                    || checkTarget
                            .equals("VENDER AND WAREHOUSE")) {
                isQryPermission = true;
            }

            RecordSet recordSet;

            if ((recordSet = SysOwnerUnitSelectDialog.select(
                    PurchaseApplicationFrame.this, ownerId,
                    "VD", null, false, true,
                    (isQryPermission) ? (dataSet.isEditingNewRow() ? "PURCHASE_APPLICATION_ADD"
                            : "PURCHASE_APPLICATION_MODIFY")
                            : null)) != null) {
                venderRecord = recordSet.getRecord(0);

                Variant variant = new Variant(Variant.STRING);

                variant.setString(venderRecord.getField("UNIT_NUM")
                        .getString());

                return variant;
            } else {
                return null;
            }
        }
    }

    /**
     * Per-type settings of a purchase application; reset gives the defaults used when the type is
     * not found.
     */
    class PuaTypeControl {
        String puaType;
        String psxType;
        boolean vdrReqd;
        boolean rcvWarehReqd;
        boolean delivWarehReqd;
        String rqdCtrl;
        boolean rqdCtrlAlt;
        boolean slaAutoGen;
        boolean slaAutoChk;
        boolean bxiEnabled;
        boolean bxiEnabledAlt;
        String prodCatId;

        PuaTypeControl() {
            this.reset();
        }

        void reset() {
            this.puaType = null;
            this.psxType = null;
            this.rcvWarehReqd = false;
            this.vdrReqd = false;
            this.delivWarehReqd = false;
            this.slaAutoGen = false;
            this.slaAutoChk = false;
            // Defaults: required-date control "SG" and both Alt flags true, everything else off
            // and no product category.
            this.rqdCtrl = "SG";
            this.rqdCtrlAlt = true;
            this.bxiEnabled = false;
            this.bxiEnabledAlt = true;
            this.prodCatId = "";
        }

        // Loads the settings of the given purchase application type from the type data set.
        void load(String puaType, DataSet dataSet) {
            // puaType is kept because reset does not clear it; reset only clears the other fields.
            this.puaType = puaType;
            this.reset();

            DataRow row = new DataRow(dataSet, new String[] { "PUA_TYPE" });

            row.setString("PUA_TYPE", puaType);

            // If no row matches, the fields keep the reset defaults; locate moves the cursor of
            // the shared type data set when it finds the row.
            if (dataSet.locate(row, 32)) {
                this.psxType = dataSet.getString("PSX_TYPE");
                this.vdrReqd = BoolStr.getBoolean(dataSet
                        .getString("VDR_REQD"));
                this.rcvWarehReqd = BoolStr.getBoolean(dataSet
                        .getString("RCV_WAREH_REQD"));
                this.delivWarehReqd = BoolStr.getBoolean(dataSet
                        .getString("DELIV_WAREH_REQD"));
                this.slaAutoGen = BoolStr.getBoolean(dataSet
                        .getString("SLA_AUTO_GEN"));
                this.slaAutoChk = BoolStr.getBoolean(dataSet
                        .getString("SLA_AUTO_CHK"));
                this.rqdCtrl = dataSet.getString("RQD_CTRL");
                this.rqdCtrlAlt = BoolStr.getBoolean(dataSet
                        .getString("RQD_CTRL_ALT"));
                this.bxiEnabled = BoolStr
                        .getBoolean(dataSet.getString("BXI_ENABLED"));
                this.bxiEnabledAlt = BoolStr
                        .getBoolean(dataSet.getString("BXI_ENABLED_ALT"));
                this.prodCatId = dataSet
                        .getString("PROD_CAT_ID");
            }
        }
    }

    /**
     * Each of these actions hands itself to runAction, so one handler serves all of them and can
     * tell them apart by identity.
     */
    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption(
                    "REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(redoAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption(
                    "RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(resumeAction);
        }
    }

    private class ReuseAction extends AbstractAction {
        ReuseAction() {
            super(DataModel.getDefault().getCaption(
                    "REUSE"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(reuseAction);
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption(
                    "SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(suspendAction);
        }
    }

    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption(
                    "UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(uncheckAction);
        }
    }
}
