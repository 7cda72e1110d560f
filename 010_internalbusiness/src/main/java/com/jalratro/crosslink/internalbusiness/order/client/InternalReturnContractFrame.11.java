package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class InternalReturnContractFrame extends MasterDetailFrame {
    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(InternalReturnContractFrame.class.getPackage()
                    .getName()
                    + ".Res");

    private JLabel infoLabel;

    private JdbTextField delivWarehNumField;

    private ProductBxiInputPanel bxiInputPanel;

    private JCheckBox optionCheckBox;

    /** The BXI detail panel. */
    private JPanel bxiPanel;

    private ProductInputPanel productInputPanel;

    private JdbButton actionButton;

    private JdbTextField ibcNumField;

    private TdDataSet bxiDataSet;

    private StorageDataSet auxDataSet;

    private StorageDataSet typeDataSet;

    private String delivMode;

    private BigDecimal[] amounts = new BigDecimal[4];

    /** The unit types offered when selecting the delivering warehouse. */
    private String deliverableWarehouseTypes;

    private PriceValue priceValue = null;

    /** The delivery unit record. */
    private Record delivUnitRecord = null;

    /** The IBC record. */
    private Record ibcRecord = null;

    /** 来源单据导入 */
    private class ImportSrcDocAction extends AbstractAction {
        ImportSrcDocAction() {
            super(MessageFormat
                    .format(DataModel.getDefault().getCaption("IMPORT_OBJECT"),
                            DataModel.getDefault().getCaption("SOURCE_DOCUMENT")), null); //$NON-NLS-1$ //$NON-NLS-2$
        }

        public void actionPerformed(ActionEvent e) {
            // The contract type must be chosen first, since it decides whether BXI applies to the
            // imported lines.
            if (masterDataSet.isNull("IRC_TYPE")
                    || masterDataSet.getString("IRC_TYPE").trim().length() == 0) //$NON-NLS-1$
                throw new RuntimeException(

                MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_FIELD_IS_REQUIRED"), // $NON-NLS-1$
                        DataModel.getDefault().getCaption("IRC.IRC_TYPE"))); // $NON-NLS-1$

            String srcDocType = masterDataSet.getString("SRC_DOC_TYPE"); // $NON-NLS-1$

            final String srcDocNum = masterDataSet.getString("SRC_DOC_NUM"); // $NON-NLS-1$

            // Only sales contracts are handled as a source document type; any other type leaves
            // the action without effect.
            if (srcDocType.equals("SLC")) { // $NON-NLS-1$
                final EntityReadable contract = (EntityReadable) new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(SalesContract.class);

                if (srcDocNum.trim().length() == 0)
                    throw new RuntimeException(
                            MessageFormat.format(DataModel.getDefault()
                                    .getSentence("MSG_FIELD_IS_REQUIRED"),
                                    DataModel.getDefault().getCaption(
                                            "IRC.SRC_DOC_NUM")));

                worker.setWorker(new WireWorker.Worker() {
                    public Object work() throws Throwable {
                        VariantHolder rcode = new VariantHolder();

                        VariantHolder message = new VariantHolder();

                        // Only the first three slots are used by the hook below; the remaining two
                        // stay null.
                        RecordSet[] outputRecordSets = new TransientRecordSet[5];
                        outputRecordSets[0] = new TransientRecordSet();
                        outputRecordSets[1] = new TransientRecordSet();
                        outputRecordSets[2] = new TransientRecordSet();

                        rcode.value = outputRecordSets;

                        Object[] id = new Object[] {
                                (BigDecimal) Consumer.getDefaultConsumer()
                                        .getEnv("OWNER_ID"), srcDocNum }; //$NON-NLS-1$

                        // The stub fills rcode.value with the result record sets: index 0 holds
                        // the contract header, 1 its detail lines and 2 its BXI detail lines; a
                        // false return carries the reason in message.
                        if (!contract.get(id, rcode, message)) {
                            throw new RuntimeException((String) message.value);
                        }

                        return rcode.value;
                    }
                });

                // The hook clears itself first so the shared worker does not run this import again
                // on its next task.
                worker.setHook(new WireWorker.Hook() {
                    public void hook(Object result) {
                        worker.setHook(null);

                        RecordSet[] resultRecordSets = (RecordSet[]) result;

                        boolean srcDocBxiEnabled = resultRecordSets[0]
                                .getRecord(0).getField("BXI_ENABLED") // $NON-NLS-1$
                                .getString().equals("T"); //$NON-NLS-1$

                        boolean irContractBxiEnabled = masterDataSet.getString(
                                "BXI_ENABLED").equals("T"); // $NON-NLS-1$ //$NON-NLS-1$

                        // 当欲导入的源单据不是BXI时，但需要创建的“内部退货单”是BXI时
                        if (!srcDocBxiEnabled && irContractBxiEnabled)
                            throw new RuntimeException(
                                    resourceBundle
                                            .getString("MSG_SOURCE_DOC_IS_NOT_BXI_ENABLED"));

                        RecordSet detailRs = resultRecordSets[1];

                        RecordSet bxiDetailRs = resultRecordSets[2];

                        if (srcDocBxiEnabled) {
                            if (irContractBxiEnabled) {
                                // Existing BXI rows are replaced, not merged, so importing twice
                                // does not duplicate lines.
                                bxiDataSet.deleteAllRows();
                                bxiDataSet.post();
                                for (int i = 0; i < bxiDetailRs.recordCount(); i++) {
                                    bxiDataSet.insertRow(false);

                                    DataSetHelper.loadRowFromRecord(bxiDataSet,
                                            bxiDetailRs.getRecord(i));

                                    // The eigen string of each source line is expanded into the
                                    // row's quantity columns before the row is posted.
                                    SpecHelper
                                            .fillInEigenString(
                                                    bxiDetailRs
                                                            .getRecord(i)
                                                            .getField("EGN_STR") // $NON-NLS-1$
                                                            .getString(),
                                                    bxiDataSet, "QTY", true);

                                    bxiDataSet.post();
                                }
                            } else {
                                detailDataSet.deleteAllRows();
                                detailDataSet.post();
                                // Only product code, quantity and remarks are copied; other detail
                                // columns are left to the data set's own defaults and listeners.
                                for (int i = 0; i < detailRs.recordCount(); i++) {
                                    detailDataSet.insertRow(false); // $NON-NLS-1$
                                    detailDataSet.setString("PROD_CODE", detailRs // $NON-NLS-1$
                                            .getRecord(i).getField("PROD_CODE") // $NON-NLS-1$
                                            .getString());
                                    detailDataSet.setBigDecimal("QTY", detailRs // $NON-NLS-1$
                                            .getRecord(i).getField("QTY") // $NON-NLS-1$
                                            .getNumber());
                                    detailDataSet.setString("REMARKS", // $NON-NLS-1$
                                            detailRs.getRecord(i)
                                                    .getField("REMARKS") // $NON-NLS-1$
                                                    .getString());

                                }
                            }
                        } else {
                            detailDataSet.deleteAllRows();
                            detailDataSet.post();
                            for (int i = 0; i < detailRs.recordCount(); i++) {
                                detailDataSet.insertRow(false); // $NON-NLS-1$
                                detailDataSet.setString("PROD_CODE", detailRs // $NON-NLS-1$
                                        .getRecord(i).getField("PROD_CODE") // $NON-NLS-1$
                                        .getString());
                                detailDataSet.setBigDecimal("QTY", detailRs // $NON-NLS-1$
                                        .getRecord(i).getField("QTY") // $NON-NLS-1$
                                        .getNumber());
                                detailDataSet.setString("REMARKS", // $NON-NLS-1$
                                        detailRs.getRecord(i)
                                                .getField("REMARKS") // $NON-NLS-1$
                                                .getString());

                            }

                        }

                        showStatus();

                    }
                });

                worker.start();
            }
        }
    }

    /** Settings of an internal return contract type. */
    class IrcTypeControl {
        String ircType;

        boolean ibcRequired;

        boolean delivWarehRequired;

        boolean rcvWarehRequired;

        boolean reservedFlagD;

        boolean reservedFlagH;

        boolean fixedUnitPrice;

        boolean splEnabled;

        boolean splEnabledAlt;

        BigDecimal exblRate;

        boolean bxiEnabled;

        boolean bxiEnabledAlt;

        String drDiffJgd;

        boolean drDiffJgdAlt;

        String prodCatId;

        IrcTypeControl() {
            reset();
        }

        /**
         * Defaults used when the type is not found: nothing required, SPL and BXI off but
         * alterable, and no product category.
         */
        void reset() {
            this.ibcRequired = false;
            this.delivWarehRequired = false;
            this.rcvWarehRequired = false;
            this.fixedUnitPrice = false;
            this.splEnabled = false;
            this.splEnabledAlt = true;
            this.exblRate = null;
            this.bxiEnabled = false;
            this.bxiEnabledAlt = true;
            this.drDiffJgd = null;
            this.drDiffJgdAlt = true;
            this.prodCatId = "";
        }

        /**
         * reset runs before the lookup so a type that cannot be located never keeps settings from
         * the previously loaded type.
         */
        void load(String ircType, DataSet ircTypeDataSet) {
            this.ircType = ircType;

            reset();

            DataRow keyRow = new DataRow(ircTypeDataSet,
                    new String[] { "IRC_TYPE" }); //$NON-NLS-1$

            keyRow.setString("IRC_TYPE", ircType); //$NON-NLS-1$

            if (ircTypeDataSet.locate(keyRow, 32)) { // found
                this.ibcRequired = BoolStr.getBoolean(ircTypeDataSet
                        .getString("IBC_REQD")); //$NON-NLS-1$

                this.delivWarehRequired = BoolStr.getBoolean(ircTypeDataSet
                        .getString("DELIV_WAREH_REQD")); //$NON-NLS-1$

                this.rcvWarehRequired = BoolStr.getBoolean(ircTypeDataSet
                        .getString("RCV_WAREH_REQD")); //$NON-NLS-1$

                this.fixedUnitPrice = BoolStr.getBoolean(ircTypeDataSet
                        .getString("FIXED_UNIT_PRICE")); //$NON-NLS-1$

                this.splEnabled = BoolStr.getBoolean(ircTypeDataSet
                        .getString("SPL_ENABLED")); //$NON-NLS-1$

                this.splEnabledAlt = BoolStr.getBoolean(ircTypeDataSet
                        .getString("SPL_ENABLED_ALT")); //$NON-NLS-1$

                this.exblRate = ircTypeDataSet.getBigDecimal("EXBL_RATE"); //$NON-NLS-1$

                this.bxiEnabled = BoolStr.getBoolean(ircTypeDataSet
                        .getString("BXI_ENABLED")); //$NON-NLS-1$

                this.bxiEnabledAlt = BoolStr.getBoolean(ircTypeDataSet
                        .getString("BXI_ENABLED_ALT")); //$NON-NLS-1$

                this.drDiffJgd = ircTypeDataSet.getString("DR_DIFF_JGD"); //$NON-NLS-1$

                this.drDiffJgdAlt = BoolStr.getBoolean(ircTypeDataSet
                        .getString("DR_DIFF_JGD_ALT")); //$NON-NLS-1$

                this.prodCatId = ircTypeDataSet.getString("PROD_CAT_ID"); //$NON-NLS-1$
            }
        }
    }

    private class MasterDataSetEditListener extends EditAdapter {
        /**
         * A new contract always starts with the logged-in owner as its unit.
         */
        public void inserted(DataSet dataSet) {
            dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer //$NON-NLS-1$
                    .getDefaultConsumer().getEnv("OWNER_ID")); //$NON-NLS-1$

            dataSet.setString("UNIT_CODE", (String) Consumer //$NON-NLS-1$
                    .getDefaultConsumer().getEnv("OWNER_CODE")); //$NON-NLS-1$

            dataSet.setString("UNIT_NAME", (String) Consumer //$NON-NLS-1$
                    .getDefaultConsumer().getEnv("OWNER_NAME")); //$NON-NLS-1$

            // With exactly one contract type available it is picked for the new row. The
            // assignment is deferred so it runs after the insert has finished, letting the type's
            // column listeners act on a settled row.
            if (typeDataSet.rowCount() == 1) { // Defaults
                final DataSet ds = dataSet;

                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ds.setString("IRC_TYPE", typeDataSet.getString("IRC_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                });
            }
        }
    }

    private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(final DataSet dataSet, Column column) {
            RecordSet recordSet;

            boolean resourceReadOnly = false;

            // In deliver modes the unit selector is restricted by the add or modify resource
            // matching whether the row is new; otherwise an empty resource is passed and no such
            // restriction is named.
            if (delivMode.equals("DELIVER") // $NON-NLS-1$
                    || delivMode.equals("DELIVER AND RECEIVER")) // $NON-NLS-1$
                resourceReadOnly = true;

            if ((recordSet = SysOwnerUnitSelectDialog.select(
                    InternalReturnContractFrame.this, 
                    dataSet.getBigDecimal("UNIT_ID"), 
                    deliverableWarehouseTypes, // $NON-NLS-1$
                    "WAREH_OF_DELIV_MODE", 
                    "ITRT",
                    null,
                    false, 
                    true,
                    (resourceReadOnly ? (dataSet.isEditingNewRow() ? "INTERNAL_RETURN_CONTRACT_ADD" // $NON-NLS-1$
                                    : "INTERNAL_RETURN_CONTRACT_MODIFY") // $NON-NLS-1$
                            : ""))) != null) {
                // The chosen record is kept so that validate can reuse it instead of looking the
                // unit up again by number.
                delivUnitRecord = recordSet.getRecord(0);

                Variant value = new Variant(Variant.STRING);

                value.setString(recordSet.getRecord(0).getField("UNIT_NUM") // $NON-NLS-1$
                        .getString());

                return value;
            }

            return null;
        }
    }

    private class MasterDataSetDelivWarehNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            // Changing the delivering warehouse may discard entered details; if the user declines,
            // the old number is put back into value and nothing else changes.
            if (!confirmClearDetails(DataModel.getDefault().getCaption(
                    "DELIV_WAREH.DELIV_WAREH_NUM"))) { // $NON-NLS-1$
                value.setString(dataSet.getString("DELIV_WAREH_NUM")); // $NON-NLS-1$

                return;
            }

            // An empty number clears the warehouse and its fiscal unit together so no stale
            // identifiers remain.
            if (value.getString().length() == 0) {
                value.setNull(Variant.UNASSIGNED_NULL);

                dataSet.setAssignedNull("DELIV_WAREH_ID"); // $NON-NLS-1$

                dataSet.setAssignedNull("DELIV_WAREH_NAME"); // $NON-NLS-1$

                dataSet.setAssignedNull("DELIV_FSCL_UNIT_ID"); // $NON-NLS-1$
                
                dataSet.setAssignedNull("DELIV_FSCL_UNIT_CODE"); // $NON-NLS-1$
                
                dataSet.setAssignedNull("DELIV_FSCL_UNIT_NAME"); // $NON-NLS-1$
            } else {
                VariantHolder rcode = new VariantHolder();

                VariantHolder message = new VariantHolder();

                // A server lookup is needed only when the number was typed rather than picked, or
                // differs from the picked record.
                if (delivUnitRecord == null
                        || !delivUnitRecord.getField("UNIT_NUM").getString() // $NON-NLS-1$
                                .equals(value.getString())) {
                    rcode.value = new TransientRecordSet();

                    try {
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), // $NON-NLS-1$
                                value.toString(), deliverableWarehouseTypes, // $NON-NLS-1$
                                true, InternalReturnContractFrame.this, rcode,
                                message))
                            throw new Exception((String) message.value);

                        delivUnitRecord = ((RecordSet) rcode.value)
                                .getRecord(0);

                        value.setString(delivUnitRecord.getField("UNIT_NUM") // $NON-NLS-1$
                                .getString());
                    } catch (Exception e) {
                        // The failure is tied to the column and the field so the user is returned
                        // to the warehouse number input.
                        throw new DataAwareException(
                                1004,
                                e.getMessage(), column, delivWarehNumField);
                    }
                }

                Warehouse warehouse = (Warehouse) new RMIProxy(Consumer
                        .getDefaultConsumer().getSession())
                        .newStub(Warehouse.class);

                rcode.value = new TransientRecordSet();

                if (!warehouse.get(delivUnitRecord.getField("UNIT_ID") // $NON-NLS-1$
                        .getNumber(), rcode, message))
                    throw new Exception((String) message.value);

                Record warehouseRecord = ((RecordSet) rcode.value).getRecord(0);

                // Fiscal unit columns are set only when the warehouse has one; otherwise their
                // previous values stay as they were.
                if (!warehouseRecord.getField("FSCL_UNIT_ID").isNull()) { // Warehouse belongs to a fiscal unit // $NON-NLS-1$
                    dataSet
                            .setBigDecimal(
                                    "DELIV_FSCL_UNIT_ID", warehouseRecord.getField("FSCL_UNIT_ID").getNumber()); // $NON-NLS-1$ // $NON-NLS-2$

                    dataSet.setString("DELIV_FSCL_UNIT_CODE", warehouseRecord.getField("FSCL_UNIT_CODE").getString()); // $NON-NLS-1$ // $NON-NLS-2$

                    dataSet.setString("DELIV_FSCL_UNIT_NAME", warehouseRecord.getField("FSCL_UNIT_NAME").getString());
                }

                dataSet.setBigDecimal("DELIV_WAREH_ID", delivUnitRecord.getField( // $NON-NLS-1$
                        "UNIT_ID").getNumber()); // $NON-NLS-1$
                
                dataSet.setString("DELIV_WAREH_NAME", delivUnitRecord.getField( // $NON-NLS-1$
                        "UNIT_NAME").getString()); // $NON-NLS-1$

                // The cached record is used once; clearing it makes the next typed number be
                // looked up again.
                delivUnitRecord = null;
            }
            
            // Both input panels follow the warehouse so product entry is scoped to it, including
            // after it has been cleared.
            productInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID")); //$NON-NLS-1$
            bxiInputPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID")); //$NON-NLS-1$
        }
    }

    private class MasterDataSetIbcNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // The selection is limited to contracts that are effective, not suspended and not
            // cancelled.
            filterTree.clear();

            filterTree.setRoot(new ConditionJointNode("AND")); // $NON-NLS-1$

            ConditionLeafNode node = new ConditionLeafNode("EFFECTIVE", // $NON-NLS-1$
                    22, "="); // $NON-NLS-1$

            node.setString("T");//$NON-NLS-1$

            filterTree.addChildLast(filterTree.getRoot(), node);

            node = new ConditionLeafNode("SUSPENDED", // $NON-NLS-1$
                    22, "="); // $NON-NLS-1$

            node.setString("F");//$NON-NLS-1$

            filterTree.addChildLast(filterTree.getRoot(), node);

            node = new ConditionLeafNode("CANCELLED", // $NON-NLS-1$
                    22, "="); // $NON-NLS-1$

            node.setString("F");//$NON-NLS-1$

            filterTree.addChildLast(filterTree.getRoot(), node);

            RecordSet recordSet;

            InternalContractFrame frame = new InternalContractFrame();
            if ((recordSet = frame.select(
                            InternalReturnContractFrame.this, filterTree, false)) != null) {
                ibcRecord = recordSet.getRecord(0);

                Variant value = new Variant(Variant.STRING);

                value.setString(ibcRecord.getField("IBC_NUM").getString()); //$NON-NLS-1$

                return value;
            }

            return null;
        }
    }

    private class MasterDataSetIbcNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value) {
            if (value.getString().length() == 0) {
                dataSet.setAssignedNull("IBC_NUM"); //$NON-NLS-1$
            } else {
                // Switching to another contract discards entered lines, after confirmation;
                // answering anything but the first option clears the new value instead.
                if (detailDataSet.getRowCount() > 0) {
                    int option = JOptionPane.showConfirmDialog(
                            InternalReturnContractFrame.this, resourceBundle
                                    .getString("MSG_IBC_NUM_CHANGE_PROMPT"), //$NON-NLS-1$
                            getTitle(), 0,
                            3);

                    if (option != 0) {
                        value.setNull(Variant.UNASSIGNED_NULL);

                        return;
                    }

                    detailDataSet.deleteAllRows();
                    bxiDataSet.deleteAllRows();
                    showRowStatus();
                }

                if (ibcRecord == null
                        || !ibcRecord.getField("IBC_NUM").getString() // $NON-NLS-1$
                                .equals(value.getString())) {
                    InternalContract contract = (InternalContract) new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(InternalContract.class);

                    VariantHolder rcode = new VariantHolder();

                    // Only the header record set is filled; the remaining slots stay null.
                    RecordSet[] outputRecordSets = new TransientRecordSet[3];

                    outputRecordSets[0] = new TransientRecordSet();

                    rcode.value = outputRecordSets;

                    VariantHolder message = new VariantHolder();

                    try {
                        BigDecimal ownerId = dataSet
                                .getBigDecimal("UNIT_ID"); //$NON-NLS-1$

                        String ibcNum = value.getString();

                        Object[] id = new Object[] { ownerId, ibcNum };

                        if (!contract.get(id, rcode, message))
                            throw new Exception((String) message.value);

                        ibcRecord = ((RecordSet[]) rcode.value)[0]
                                .getRecord(0);
                    } catch (Exception e) {
                        throw new DataAwareException(
                                1004, e
                                        .getMessage(), column, ibcNumField);
                    }
                }

                // The warehouses are swapped on purpose: goods return to the contract's delivering
                // warehouse from its receiving one. Example: a contract delivering A to B gives a
                // return delivering from B to A.
                dataSet.setBigDecimal("DELIV_WAREH_ID", ibcRecord.getField( // $NON-NLS-1$
                        "RCV_WAREH_ID").getNumber()); // $NON-NLS-1$

                dataSet.setString("DELIV_WAREH_NUM", ibcRecord.getField( // $NON-NLS-1$
                        "RCV_WAREH_NUM").getString()); // $NON-NLS-1$

                dataSet.setString("DELIV_WAREH_NAME", ibcRecord.getField( // $NON-NLS-1$
                        "RCV_WAREH_NAME").getString()); // $NON-NLS-1$

                dataSet.setBigDecimal("RCV_WAREH_ID", ibcRecord.getField( // $NON-NLS-1$
                        "DELIV_WAREH_ID").getNumber()); // $NON-NLS-1$

                dataSet.setString("RCV_WAREH_NUM", ibcRecord.getField( // $NON-NLS-1$
                        "DELIV_WAREH_NUM").getString()); // $NON-NLS-1$

                dataSet.setString("RCV_WAREH_NAME", ibcRecord.getField( // $NON-NLS-1$
                        "DELIV_WAREH_NAME").getString()); // $NON-NLS-1$

                // Cleared so a later typed number is always fetched from the server.
                ibcRecord = null;
            }
        }
    }

    private class MasterDataSetDelivWarehIdColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * Stock parameters follow the delivering warehouse whenever its identifier changes,
         * whether set by hand or from a contract.
         */
        public void changed(DataSet dataSet, Column column, Variant rowId) {
            buildStockParams();
        }
    }

    private class MasterDataSetBxiEnabledColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
            // Only one kind of detail is kept: turning BXI on clears plain lines, turning it off
            // clears BXI lines.
            if (BoolStr.getBoolean(value.getString())) {
                detailDataSet.deleteAllRows();
            } else {
                bxiDataSet.deleteAllRows();
            }

            // When BXI is enabled while the plain detail tab is shown, the BXI tab is brought
            // forward since plain lines no longer apply.
            if (BoolStr.getBoolean(value.getString())
                    && detailPane.getSelectedComponent() == detailPanel)
                detailPane.setSelectedComponent(bxiPanel);

            showRowStatus();
        }
    }
}
