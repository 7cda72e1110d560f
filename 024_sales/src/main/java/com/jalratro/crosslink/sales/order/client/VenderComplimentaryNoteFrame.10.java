package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.purchase.document.intf.Vender;
import com.jalratro.crosslink.sales.document.intf.Vendee;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.intf.SysDomain;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class VenderComplimentaryNoteFrame extends MasterDetailFrame {
    private JdbTextField delivPvnField;
    private ProductInputPanel productInputPanel;
    private PssInfoPanel pssInfoPanel;
    private ProductBxiInputPanel bxiInputPanel;
    private JCheckBox optionCheckBox;
    private JLabel statusLabel;
    private JdbTextField codeField;
    private JLabel captionLabel;
    private StorageDataSet cprTypeDataSet;

    private String delivUnitType;
    private String rcvUnitType;

    /**
     * Owner unit of the current session, read once when the frame is created; new master rows and
     * the delivery-warehouse lookups are scoped to it.
     */
    private BigDecimal ownerId =
            (BigDecimal) Consumer.getDefaultConsumer().
            getEnv("OWNER_ID");

    // Which selections ("VENDEE", "WAREHOUSE" or both) are checked against the add/modify rights
    private String partyType = "";

    /**
     * Holds the settings of the selected complimentary type; refilled each time CPR_TYPE changes.
     */
    private CprTypeControl cprTypeControl = new CprTypeControl();

    /**
     * The delivWarehRecord, vendeeUnitRecord and rcvWarehRecord fields carry a unit picked in a
     * custom-edit dialog over to the matching validate call. That call then skips a second server
     * lookup when the number is unchanged, and clears the field once it has copied the unit's
     * fields.
     */
    private Record delivWarehRecord = null;
    private Record selectedRecord = null;
    private Record vendeeUnitRecord = null;
    private Record rcvWarehRecord = null;
    /**
     * Cached domain of the current vendee; it is fetched again only when VENDEE_ID differs from
     * its UNIT_ID.
     */
    private Record vendeeDomainRecord = null;
    private JdbTextField vendeeNumField;
    private JdbTextField rcvWarehNumField;
    private JdbTextField delivWarehField;

    private RedoAction redoAction = new RedoAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();

    /**
     * Fills a new master row with the owner unit and, when only one complimentary type exists,
     * preselects it.
     */
    private class MasterDataSetEditListener extends EditAdapter {
        public void inserted(final DataSet dataSet) {
            dataSet.setBigDecimal("UNIT_ID",
                    VenderComplimentaryNoteFrame.this.ownerId);
            dataSet.setString("UNIT_CODE",
                    (String) Consumer.getDefaultConsumer().
                    getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME",
                    (String) Consumer.getDefaultConsumer().
                    getEnv("OWNER_NAME"));

            // The type is set on a later event-queue turn so the insert has finished first;
            // setting it here would fire the CPR_TYPE change listener in the middle of the insert.
            if (VenderComplimentaryNoteFrame.this.cprTypeDataSet.rowCount() == 1) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        dataSet.setString("CPR_TYPE",
                                VenderComplimentaryNoteFrame.this.cprTypeDataSet.
                                getString("CPR_TYPE"));
                    }
                });
            }
        }

    }

    /**
     * Copies the flags of the chosen complimentary type into the master row so the row keeps the
     * rules that applied when it was entered.
     */
    private class MasterDataSetSlcTypeColumnChangeListener
    extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            VenderComplimentaryNoteFrame.this.cprTypeControl.load(newValue.
                    getString(), VenderComplimentaryNoteFrame.this.cprTypeDataSet);
            dataSet.setString("CPN_TYPE",
                    VenderComplimentaryNoteFrame.this.cprTypeControl.cpnType);
            dataSet.setString("CPE_AUTO_GEN",
                    BoolStr.
                    getString(VenderComplimentaryNoteFrame.this.cprTypeControl.
                    cpeAutoGen));
            dataSet.setString("CPE_AUTO_CHK",
                    BoolStr.
                    getString(VenderComplimentaryNoteFrame.this.cprTypeControl.
                    cpeAutoChk));
            dataSet.setString("BXI_ENABLED",
                    BoolStr.
                    getString(VenderComplimentaryNoteFrame.this.cprTypeControl.
                    bxiEnabled));
            dataSet.setString("DR_DIFF_JGD",
                    VenderComplimentaryNoteFrame.this.cprTypeControl.drDiffJgd);

            // The row status is refreshed after the flags are copied because it depends on them.
            VenderComplimentaryNoteFrame.this.showRowStatus();
        }

    }

    /**
     * Opens the vendee picker. The add or modify right is passed only when partyType covers
     * vendees, and which one depends on whether the row is new.
     */
    private class MasterDataSetVendeeNumColumnCustomEditListener
    implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            boolean newRow = false;

            if (VenderComplimentaryNoteFrame.this.partyType.equals("VENDEE") ||
                    VenderComplimentaryNoteFrame.this.partyType.
                    equals("VENDEE AND WAREHOUSE")) {
                newRow = true;
            } else {
                newRow = false;
            }

            RecordSet result = SysOwnerUnitSelectDialog.select(VenderComplimentaryNoteFrame.this,
                    VenderComplimentaryNoteFrame.this.ownerId, "VE", null,
                    false, true,
                    newRow ? (dataSet.isEditingNewRow() ?
                    "VENDER_COMPLIMENTARY_NOTE_ADD" :
                    "VENDER_COMPLIMENTARY_NOTE_MODIFY") : null);
            // A cancelled dialog returns null, which leaves the column unchanged.
            if (result != null) {
                VenderComplimentaryNoteFrame.this.vendeeUnitRecord = result.getRecord(0);
                Variant variant = new Variant(Variant.STRING);

                variant.setString(VenderComplimentaryNoteFrame.this.vendeeUnitRecord.
                        getField("UNIT_NUM").getString());

                return variant;
            } else {
                return null;
            }
        }
    }

    /**
     * A different vendee makes the old receiving warehouse meaningless, so that warehouse is
     * cleared. The product panels are rescoped only while they are shown.
     */
    private class MasterDataSetVendeeNumColumnChangeListener
    extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            if (VenderComplimentaryNoteFrame.this.pssInfoPanel.isVisible() ||
                    VenderComplimentaryNoteFrame.this.productInputPanel.
                    isVisible()) {
                syncUnitScope();
            }

            dataSet.setAssignedNull("RCV_WAREH_ID");
            dataSet.setAssignedNull("RCV_WAREH_NUM");
            dataSet.setAssignedNull("RCV_WAREH_NAME");
        }

        /**
         * Resolves a typed or picked vendee number into the vendee fields, delivery address,
         * default warehouses and domain. Any failed lookup rejects the edit with error 1004.
         */
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // An empty entry is stored as null and clears every field that came from the vendee.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);

                dataSet.setAssignedNull("VENDEE_ID");
                dataSet.setAssignedNull("VENDEE_NAME");
                dataSet.setAssignedNull("RCV_WAREH_ID");
                dataSet.setAssignedNull("RCV_WAREH_NUM");
                dataSet.setAssignedNull("RCV_WAREH_NAME");
                dataSet.setAssignedNull("DELIV_PSTD");
                dataSet.setAssignedNull("DELIV_PVN");
                dataSet.setAssignedNull("DELIV_CTY");
                dataSet.setAssignedNull("DELIV_DIST");
                dataSet.setAssignedNull("DELIV_ADDR");
                dataSet.setAssignedNull("RCVR_NAME");
                dataSet.setAssignedNull("RCVR_TEL_NUM");
            } else {
                // The server is queried only when the number was typed or differs from the unit
                // picked in the dialog.
                if (VenderComplimentaryNoteFrame.this.vendeeUnitRecord == null ||
                        !VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
                        "UNIT_NUM").getString().equals(newValue.
                        getString())) {
                    VariantHolder record = new VariantHolder();
                    VariantHolder errorMessage = new VariantHolder();

                    record.value = new TransientRecordSet();
                    try {
                        if (!SysUnitHelper.get(VenderComplimentaryNoteFrame.this.masterDataSet.
                                getBigDecimal("UNIT_ID"), newValue.toString(), "VE",
                                true,
                                VenderComplimentaryNoteFrame.this, record, errorMessage)) {
                            throw new Exception((String) errorMessage.value);
                        }
                        VenderComplimentaryNoteFrame.this.vendeeUnitRecord = ((RecordSet) record.value).
                                getRecord(0);

                        // The value is replaced with the number as stored, so the column holds the
                        // canonical form of what was entered.
                        newValue.setString(
                                VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
                                "UNIT_NUM").
                                getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                e.getMessage(),
                                column,
                                VenderComplimentaryNoteFrame.this.vendeeNumField);
                    }
                }

                dataSet.setBigDecimal("VENDEE_ID",
                        VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
                        "UNIT_ID").getNumber());
                dataSet.setString("VENDEE_NAME",
                        VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
                        "UNIT_NAME").getString());

                dataSet.setString("DELIV_PSTD",
                        VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
                        "POSTCODE").getString());
                dataSet.setString("DELIV_PVN",
                        VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
                        "PROVINCE").getString());
                dataSet.setString("DELIV_CTY",
                        VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
                        "CITY").getString());
                dataSet.setString("DELIV_DIST",
                        VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
                        "DISTRICT").getString());
                dataSet.setString("DELIV_ADDR",
                        VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
                        "ADDRESS").getString());
                dataSet.setString("RCVR_NAME",
                        VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
                        "LM_NAME").getString());
                dataSet.setString("RCVR_TEL_NUM",
                        VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
                        "TEL_NUM").getString());

                // Default warehouses: the vender setting for this vendee wins over the vendee's
                // own default. The delivery warehouse falls back to the selectedRecord default.
                try {
                    Vendee vendeeObj =
                            (Vendee) new RMIProxy(Consumer.getDefaultConsumer().
                            getSession()).newStub(Vendee.
                            class);
                    VariantHolder record = new VariantHolder();
                    VariantHolder errorMessage = new VariantHolder();

                    record.value = new TransientRecordSet();
                    if (!vendeeObj.get(new Object[] {
                            newValue.getString(),
                            VenderComplimentaryNoteFrame.this.ownerId},
                            record,
                            errorMessage)) {
                        throw new Exception((String) errorMessage.value);
                    }
                    Record vendeeRecord = ((RecordSet) record.value).getRecord(0);

                    Vender venderObj =
                            (Vender) new RMIProxy(Consumer.getDefaultConsumer().
                            getSession()).newStub(Vender.
                            class);

                    record.value = new TransientRecordSet();
                    Object[] args = new Object[] {
                            VenderComplimentaryNoteFrame.this.ownerId,
                            VenderComplimentaryNoteFrame.this.vendeeUnitRecord.getField(
                            "UNIT_ID").getNumber()
                    };
                    Record venderRecord = null;
                    // A failed vender lookup is not an error; it only means the vendee default is
                    // used.
                    if (venderObj.get(args, record, errorMessage)) {
                        venderRecord = ((RecordSet) record.value).getRecord(0);

                        if (!venderRecord.getField("CPD_PU_WAREH_ID").isNull()) {
                            dataSet.setString("RCV_WAREH_NUM",
                                    venderRecord.getField("CPD_PU_WAREH_NUM").
                                    getString());
                        }
                    }
                    if ((venderRecord == null ||
                            venderRecord.getField("CPD_PU_WAREH_ID").isNull()) &&
                            (!vendeeRecord.getField("DFLT_PU_WAREH_ID").
                            isNull())) {
                        dataSet.setString("RCV_WAREH_NUM",
                                vendeeRecord.getField("DFLT_PU_WAREH_NUM").
                                getString());
                    }

                    if (!vendeeRecord.getField("CPD_SL_WAREH_ID").isNull()) {
                        dataSet.setString("DELIV_WAREH_NUM",
                                vendeeRecord.getField("CPD_SL_WAREH_NUM").
                                getString());
                    } else {
                        if (VenderComplimentaryNoteFrame.this.selectedRecord !=
                                null &&
                                !VenderComplimentaryNoteFrame.this.selectedRecord.
                                getField("DFLT_SL_WAREH_ID").isNull()) {
                            dataSet.setString("DELIV_WAREH_NUM",
                                    VenderComplimentaryNoteFrame.this.selectedRecord.
                                    getField("DFLT_SL_WAREH_NUM").
                                    getString());
                        }
                    }
                } catch (Exception e) {
                    throw new DataAwareException(1004,
                            e.getMessage(),
                            column,
                            null);
                }

                // The picked vendee is consumed so that a later edit with the same number looks it
                // up again.
                VenderComplimentaryNoteFrame.this.vendeeUnitRecord = null;

                if (!(VenderComplimentaryNoteFrame.this.vendeeDomainRecord != null &&
                        VenderComplimentaryNoteFrame.this.vendeeDomainRecord.getField(
                        "UNIT_ID").getNumber().compareTo(dataSet.getBigDecimal(
                        "VENDEE_ID")) == 0)) {
                    VariantHolder record = new VariantHolder();
                    VariantHolder errorMessage = new VariantHolder();

                    record.value = new TransientRecordSet();

                    SysDomain sysDomainObj =
                            (SysDomain) new RMIProxy(Consumer.getDefaultConsumer().
                            getSession()).newStub(SysDomain.
                            class);

                    try {
                        if (sysDomainObj.get(dataSet.getBigDecimal("VENDEE_ID"),
                                record, errorMessage)) {
                            VenderComplimentaryNoteFrame.this.vendeeDomainRecord = ((RecordSet) record.
                                    value).
                                    getRecord(0);
                        } else {
                            VenderComplimentaryNoteFrame.this.vendeeDomainRecord = null;
                        }
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                e.getMessage(),
                                column,
                                null);
                    }
                }
            }

            VenderComplimentaryNoteFrame.this.showRowStatus();
        }
    }

    /**
     * Opens the receiving warehouse picker under the chosen vendee. A vendee must be chosen first,
     * so a missing or zero VENDEE_ID shows a required-field message and moves focus to the vendee
     * field.
     */
    private class MasterDataSetRcvWarehNumColumnCustomEditListener
    implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            BigDecimal vendeeId = dataSet.getBigDecimal("VENDEE_ID");
            if (vendeeId != null && vendeeId.intValue() != 0) {
                boolean newRow = false;
                if (VenderComplimentaryNoteFrame.this.partyType.equals(
                        "WAREHOUSE") ||
                        VenderComplimentaryNoteFrame.this.partyType.equals(
                        "VENDEE AND WAREHOUSE")) {
                    newRow = true;
                }
                // The add or modify right is checked only when partyType covers warehouses.
                RecordSet result = SysOwnerUnitSelectDialog.
                        select(VenderComplimentaryNoteFrame.this,
                        vendeeId,
                        VenderComplimentaryNoteFrame.this.rcvUnitType,
                        "WAREH_OF_RCV_MODE",
                        "PRES",
                        null,
                        false,
                        true,
                        newRow ? (dataSet.isEditingNewRow() ?
                        "VENDER_COMPLIMENTARY_NOTE_ADD" :
                        "VENDER_COMPLIMENTARY_NOTE_MODIFY") : null);
                if (result != null) {
                    VenderComplimentaryNoteFrame.this.rcvWarehRecord = result.
                            getRecord(0);
                    Variant variant = new Variant(Variant.STRING);

                    variant.setString(VenderComplimentaryNoteFrame.this.
                            rcvWarehRecord.getField("UNIT_NUM").
                            getString());

                    return variant;
                } else {
                    return null;
                }
            } else {
                JOptionPane.showMessageDialog(VenderComplimentaryNoteFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().
                        getCaption("VENDEE.VENDEE_NUM")),
                        VenderComplimentaryNoteFrame.this.getTitle(),
                        0);
                VenderComplimentaryNoteFrame.this.vendeeNumField.
                        requestFocusInWindow();

                return null;
            }
        }
    }

    private class MasterDataSetRcvWarehNumColumnChangeListener
    extends ColumnChangeAdapter {
        /**
         * Resolves the receiving warehouse under the current vendee; its address and contact
         * replace the delivery address taken from the vendee.
         */
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            BigDecimal vendeeId = dataSet.getBigDecimal("VENDEE_ID");

            // Clearing the warehouse also clears the delivery address and receiver, because these
            // came from the warehouse or from the vendee.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);

                dataSet.setAssignedNull("RCV_WAREH_ID");
                dataSet.setAssignedNull("RCV_WAREH_NAME");
                dataSet.setAssignedNull("DELIV_PSTD");
                dataSet.setAssignedNull("DELIV_PVN");
                dataSet.setAssignedNull("DELIV_CTY");
                dataSet.setAssignedNull("DELIV_DIST");
                dataSet.setAssignedNull("DELIV_ADDR");
                dataSet.setAssignedNull("RCVR_NAME");
                dataSet.setAssignedNull("RCVR_TEL_NUM");
            } else {
                if (VenderComplimentaryNoteFrame.this.rcvWarehRecord == null ||
                        !VenderComplimentaryNoteFrame.this.rcvWarehRecord.
                        getField("UNIT_NUM").getString().equals(newValue.
                        getString())) {
                    VariantHolder result = new VariantHolder();
                    VariantHolder errorMessage = new VariantHolder();

                    result.value = new TransientRecordSet();

                    try {
                        if (!SysUnitHelper.
                                get(vendeeId,
                                newValue.toString(),
                                VenderComplimentaryNoteFrame.this.rcvUnitType,
                                true,
                                VenderComplimentaryNoteFrame.this,
                                result,
                                errorMessage)) {
                            throw new Exception((String) errorMessage.value);
                        }

                        VenderComplimentaryNoteFrame.this.rcvWarehRecord =
                                ((RecordSet) result.value).getRecord(0);
                        newValue.setString(VenderComplimentaryNoteFrame.this.
                                rcvWarehRecord.getField("UNIT_NUM").
                                getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                e.getMessage(),
                                column,
                                VenderComplimentaryNoteFrame.this.
                                rcvWarehNumField);
                    }
                }

                dataSet.setBigDecimal("RCV_WAREH_ID",
                        VenderComplimentaryNoteFrame.this.rcvWarehRecord.
                        getField("UNIT_ID").getNumber());
                dataSet.setString("RCV_WAREH_NAME",
                        VenderComplimentaryNoteFrame.this.rcvWarehRecord.
                        getField("UNIT_NAME").getString());
                dataSet.setString("DELIV_PSTD",
                        VenderComplimentaryNoteFrame.this.rcvWarehRecord.
                        getField("POSTCODE").getString());
                dataSet.setString("DELIV_PVN",
                        VenderComplimentaryNoteFrame.this.rcvWarehRecord.
                        getField("PROVINCE").getString());
                dataSet.setString("DELIV_CTY",
                        VenderComplimentaryNoteFrame.this.rcvWarehRecord.
                        getField("CITY").getString());
                dataSet.setString("DELIV_DIST",
                        VenderComplimentaryNoteFrame.this.rcvWarehRecord.
                        getField("DISTRICT").getString());
                dataSet.setString("DELIV_ADDR",
                        VenderComplimentaryNoteFrame.this.rcvWarehRecord.
                        getField("ADDRESS").getString());
                dataSet.setString("RCVR_NAME",
                        VenderComplimentaryNoteFrame.this.rcvWarehRecord.
                        getField("LM_NAME").getString());
                dataSet.setString("RCVR_TEL_NUM",
                        VenderComplimentaryNoteFrame.this.rcvWarehRecord.
                        getField("TEL_NUM").getString());

                // The picked warehouse is consumed after use; see the delivWarehRecord field.
                VenderComplimentaryNoteFrame.this.rcvWarehRecord = null;
            }
        }
    }

    /**
     * Resolves the delivery warehouse within the owner unit and points both product input panels
     * at it.
     */
    private class MasterDataSetDelivWarehNumColumnChangeListener
    extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // An empty entry clears only the warehouse fields; the product panels keep their
            // previous unit.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);

                dataSet.setAssignedNull("DELIV_WAREH_ID");
                dataSet.setAssignedNull("DELIV_WAREH_NAME");
            } else {
                if (VenderComplimentaryNoteFrame.this.delivWarehRecord == null ||
                        !VenderComplimentaryNoteFrame.this.delivWarehRecord.
                        getField("UNIT_NUM").getString().equals(newValue.
                        getString())) {
                    VariantHolder result = new VariantHolder();
                    VariantHolder errorMessage = new VariantHolder();

                    result.value = new TransientRecordSet();
                    try {
                        if (!SysUnitHelper.
                                get(VenderComplimentaryNoteFrame.this.ownerId,
                                newValue.toString(),
                                VenderComplimentaryNoteFrame.this.delivUnitType,
                                true,
                                VenderComplimentaryNoteFrame.this,
                                result,
                                errorMessage)) {
                            throw new Exception((String) errorMessage.value);
                        }

                        VenderComplimentaryNoteFrame.this.delivWarehRecord =
                                ((RecordSet) result.value).getRecord(0);
                        newValue.setString(VenderComplimentaryNoteFrame.this.
                                delivWarehRecord.getField("UNIT_NUM").
                                getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                e.getMessage(),
                                column,
                                VenderComplimentaryNoteFrame.this.
                                delivWarehField);
                    }
                }

                dataSet.setBigDecimal("DELIV_WAREH_ID",
                        VenderComplimentaryNoteFrame.this.delivWarehRecord.
                        getField("UNIT_ID").getNumber());
                dataSet.setString("DELIV_WAREH_NAME",
                        VenderComplimentaryNoteFrame.this.delivWarehRecord.
                        getField("UNIT_NAME").getString());

                VenderComplimentaryNoteFrame.this.delivWarehRecord = null;

                // The panels are given the new warehouse so product entry is scoped to it.
                VenderComplimentaryNoteFrame.this.productInputPanel.setUnitId(
                        VenderComplimentaryNoteFrame.this.masterDataSet.
                        getBigDecimal("DELIV_WAREH_ID"));
                VenderComplimentaryNoteFrame.this.bxiInputPanel.setUnitId(
                        VenderComplimentaryNoteFrame.this.masterDataSet.
                        getBigDecimal("DELIV_WAREH_ID"));
            }
        }
    }

    /**
     * Opens the delivery warehouse picker within the owner unit. No right is checked here, unlike
     * the vendee and receiving warehouse pickers.
     */
    private class MasterDataSetDelivWarehNumColumnCustomEditListener
    implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet result = SysOwnerUnitSelectDialog.
                    select(VenderComplimentaryNoteFrame.this,
                    VenderComplimentaryNoteFrame.this.ownerId,
                    VenderComplimentaryNoteFrame.this.delivUnitType,
                    "WAREH_OF_DELIV_MODE",
                    "PRES",
                    null,
                    false,
                    true,
                    null);

            if (result != null) {
                VenderComplimentaryNoteFrame.this.delivWarehRecord = result.
                        getRecord(0);
                Variant variant = new Variant(Variant.STRING);

                variant.setString(VenderComplimentaryNoteFrame.this.
                        delivWarehRecord.getField("UNIT_NUM").getString());

                return variant;
            } else {
                return null;
            }
        }
    }

    /**
     * RedoAction, UncheckAction, SuspendAction and ResumeAction each pass themselves to
     * executeAction, so the frame decides the outcome from which action instance it receives.
     */
    private class RedoAction
    extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption(
                    "REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            VenderComplimentaryNoteFrame.this.executeAction(VenderComplimentaryNoteFrame.this.
                    redoAction);
        }
    }

    private class UncheckAction
    extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption(
                    "UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            VenderComplimentaryNoteFrame.this.executeAction(VenderComplimentaryNoteFrame.this.
                    uncheckAction);
        }
    }

    private class SuspendAction
    extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption(
                    "SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            VenderComplimentaryNoteFrame.this.executeAction(VenderComplimentaryNoteFrame.this.
                    suspendAction);
        }
    }

    private class ResumeAction
    extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption(
                    "RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            VenderComplimentaryNoteFrame.this.executeAction(VenderComplimentaryNoteFrame.this.
                    resumeAction);
        }
    }

}
