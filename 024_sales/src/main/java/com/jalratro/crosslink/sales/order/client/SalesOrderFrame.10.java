package com.jalratro.crosslink.sales.order.client;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.CaInfoPanel;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class SalesOrderFrame extends MasterDetailFrame {

    private JPanel contractInfoPanel;

    private JdbTextField slcNumField;

    private ProductInputPanel productInputPanel;

    private ProductBxiInputPanel productBxiInputPanel;

    private PssInfoPanel pssInfoPanel;

    private JCheckBox allowNegativeBox;

    private JdbTextField codeField;

    private JPanel taxInfoPanel;

    private JdbComboBox psoKindComboBox;

    private StorageDataSet pscTypeDataSet;

    private TdDataSet contractDetailDataSet;

    private CaInfoPanel caInfoPanel;

    private RecordSet contractDetailRecords;

    private RecordSet contractBxiRecords;

    private String delivUnitType;

    private String orderType;

    private String codeValue = "";

    private PscTypeControl pscTypeControl = new PscTypeControl();

    private Record delivWarehRecord = null;

    private Record rcvWarehRecord = null;

    private Record paymentRecord = null;

    private String defaultPsoKind = null;

    private ConditionTree docConditionTree = null;

    /**
     * The owner id is read once when the frame is created and is used for every contract and
     * delivering warehouse lookup.
     */
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

    private class PscNumFieldMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Only a double click opens the linked contract, and only when a row exists and its
            // contract number is not blank.
            if (e.getClickCount() < 2) {
            } else {
                if (masterDataSet.rowCount() > 0
                        && !masterDataSet.getString("SLC_NUM").trim().equals("")) {
                    Object[] key = { masterDataSet.getBigDecimal("UNIT_ID"),
                            masterDataSet.getString("SLC_NUM") };
                    DocHelper.showByKey(SalesOrderFrame.this, "SLC", key);
                }
            }
        }

    }

    private class MasterDataSetSlcNumColumnCustomEditListener
            implements ColumnCustomEditListener{
        public Variant customEdit(DataSet dataSet, Column column){
            buildDocConditionTree();
            // The dialog's first selected record is cached so the following validate call can
            // reuse it instead of querying the server again.
            RecordSet rs = new SalesContractFrame().select(SalesOrderFrame.this,
                    docConditionTree,false);
            if (rs != null) {
                paymentRecord = rs.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(paymentRecord.getField("SLC_NUM").getString());
                return value;
            }
            return null;
        }
    }

    private class MasterDataSetSlcNumColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            // Product and customer panels are refreshed only while visible, since hidden panels do
            // not need current data.
            if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
                refreshProductInfo();
            }
            if (caInfoPanel.isVisible()) {
                refreshCaInfo();
            }
        }

        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            String slcNum = newValue.getString().trim();
            // Changing the contract number clears the order details, so the user is asked first;
            // on refusal the old number is written back into the new value and nothing else
            // changes.
            if (!confirmClearDetails(DataModel.getDefault().getCaption("SLC.SLC_NUM"))) {
                newValue.setString(dataSet.getString("SLC_NUM"));
                return;
            }
            // An empty contract number clears every field copied from a contract, so no header
            // values from a previous contract remain.
            if (slcNum.length() == 0) {
                dataSet.setAssignedNull("PSC_NUM");
                dataSet.setAssignedNull("BXI_ENABLED");
                dataSet.setAssignedNull("VENDEE_ID");
                dataSet.setAssignedNull("VENDEE_NUM");
                dataSet.setAssignedNull("VENDEE_NAME");
                dataSet.setAssignedNull("RCV_WAREH_ID");
                dataSet.setAssignedNull("RCV_WAREH_NUM");
                dataSet.setAssignedNull("RCV_WAREH_NAME");
                dataSet.setAssignedNull("DELIV_WAREH_ID");
                dataSet.setAssignedNull("VDE_FSCL_UNIT_ID");
                dataSet.setAssignedNull("VDR_FSCL_UNIT_ID");
                dataSet.setAssignedNull("DELIV_WAREH_NUM");
                dataSet.setAssignedNull("DELIV_WAREH_NAME");
                dataSet.setAssignedNull("VDE_INVD");
                dataSet.setAssignedNull("IS_SPOT");
                dataSet.setAssignedNull("IS_CMS");
                dataSet.setAssignedNull("IS_PU_ITMD");
                dataSet.setAssignedNull("IS_SL_ITMD");
                dataSet.setAssignedNull("PLAN_CTRL");
                dataSet.setAssignedNull("SPL_ENABLED");
                contractDetailRecords = null;
                contractBxiRecords = null;
            } else {
                // The contract is fetched from the server only when the typed number differs from
                // the record picked in the lookup dialog; a number chosen through the dialog
                // reuses that record and skips the remote call.
                if (paymentRecord == null ||
                    !paymentRecord.getField("SLC_NUM").getString().equals(slcNum)) {
                    SalesContract salesContract = (SalesContract) (new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())).
                            newStub(SalesContract.class);
                    VariantHolder ret_vh = new VariantHolder();
                    VariantHolder message_vh = new VariantHolder();
                    // Slots 0, 1 and 2 receive the contract header, its detail lines and its BXI
                    // lines; slot 3 is left null so no fourth set is requested.
                    TransientRecordSet[] docRs = {
                                                 new TransientRecordSet(),
                                                 new TransientRecordSet(),
                                                 new TransientRecordSet(),
                                                 null
                                                 };
                    Object[] slcId = {
                                    ownerId, slcNum
                    };
                    ret_vh.value = docRs;
                    try {
                        if (!salesContract.get(slcId, ret_vh, message_vh)) {
                            contractDetailRecords = null;
                            contractBxiRecords = null;
                            throw new Exception((String) message_vh.value);
                        }
                        paymentRecord = ((RecordSet[]) ret_vh.value)[0].
                                        getRecord(0);
                        // A contract is accepted only if it is implemented by instruction, is not
                        // an intermediary purchase or sale contract, has progress CK, is not
                        // cancelled and has no base contract number; otherwise the cached record
                        // and detail sets are discarded so a later lookup cannot reuse them.
                        if (paymentRecord.getField("IMPL_BY_INS").getString().
                            equals("F") ||
                            paymentRecord.getField("IS_PU_ITMD").getString().
                            equals("T") ||
                            paymentRecord.getField("IS_SL_ITMD").getString().
                            equals("T") ||
                            !paymentRecord.getField("PROGRESS").getString().
                            equals("CK") ||
                            !paymentRecord.getField("CANCELLED").getString().
                            equals("F") ||
                            !paymentRecord.getField("BASE_PSC_NUM").isNull()) {
                            paymentRecord = null;
                            contractDetailRecords = null;
                            contractBxiRecords = null;
                            throw new Exception(MessageFormat.format(
                                    DataModel.getDefault().getSentence("MSG_OBJECT_IS_NOT_VALID"),
                                    DataModel.getDefault().getCaption("SLC"), slcNum));
                        }
                        contractDetailRecords = ((RecordSet[]) ret_vh.value)[1];
                        contractBxiRecords = ((RecordSet[]) ret_vh.value)[2];
                    } catch (Exception e) {
                        // Any failure, including the server's own message, is rethrown as a
                        // data-aware error tied to the contract number field so the edit is
                        // rejected and focus can return there.
                        throw new DataAwareException(1004, e.getMessage(),
                                                     column, slcNumField);
                    }
                }
                // The contract type is loaded before the header fields are copied so the type
                // control's data set matches the new contract.
                pscTypeControl.load(paymentRecord.getField("PSC_TYPE").
                                    getString(), pscTypeDataSet);
                dataSet.setString("PSC_NUM",
                                    paymentRecord.getField(
                        "PSC_NUM").getString());
                dataSet.setString("PSC_TYPE",
                                    paymentRecord.getField(
                        "PSC_TYPE").getString());
                dataSet.setString("BXI_ENABLED",
                                    paymentRecord.getField(
                        "BXI_ENABLED").getString());
                dataSet.setBigDecimal("VENDEE_ID",
                                        paymentRecord.getField(
                        "VENDEE_ID").getNumber());
                dataSet.setString("VENDEE_NUM",
                                    paymentRecord.getField(
                        "VENDEE_NUM").getString());
                dataSet.setString("VENDEE_NAME",
                                    paymentRecord.getField(
                        "VENDEE_NAME").getString());
                dataSet.setBigDecimal("VDE_FSCL_UNIT_ID",
                                        paymentRecord.getField(
                        "VDE_FSCL_UNIT_ID").getNumber());
                dataSet.setBigDecimal("VDR_FSCL_UNIT_ID",
                                        paymentRecord.getField(
                        "VDR_FSCL_UNIT_ID").getNumber());
                // The receiving warehouse comes from the contract's vendee warehouse and the
                // delivering warehouse from its vendor warehouse.
                dataSet.setBigDecimal("RCV_WAREH_ID",
                                        paymentRecord.getField(
                        "VDE_WAREH_ID").getNumber());
                dataSet.setString("RCV_WAREH_NUM",
                                    paymentRecord.getField(
                        "VDE_WAREH_NUM").getString());
                dataSet.setString("RCV_WAREH_NAME",
                                    paymentRecord.getField(
                        "VDE_WAREH_NAME").getString());
                dataSet.setBigDecimal("DELIV_WAREH_ID",
                                        paymentRecord.getField(
                        "VDR_WAREH_ID").getNumber());
                dataSet.setString("DELIV_WAREH_NUM",
                                    paymentRecord.getField(
                        "VDR_WAREH_NUM").getString());
                dataSet.setString("DELIV_WAREH_NAME",
                                    paymentRecord.getField(
                        "VDR_WAREH_NAME").getString());
                dataSet.setString("VDE_INVD",
                                    paymentRecord.getField(
                        "VDE_INVD").getString());
                dataSet.setString("IS_SPOT",
                                    paymentRecord.getField(
                        "IS_SPOT").getString());
                dataSet.setString("IS_CMS",
                                    paymentRecord.getField(
                        "IS_CMS").getString());
                dataSet.setString("SPL_ENABLED",
                                    paymentRecord.getField(
                        "SPL_ENABLED").getString());
                dataSet.setString("IS_PU_ITMD",
                                    paymentRecord.getField(
                        "IS_PU_ITMD").getString());
                dataSet.setString("IS_SL_ITMD",
                                    paymentRecord.getField(
                        "IS_SL_ITMD").getString());
                String planCtrl = paymentRecord.getField(
                        "PLAN_CTRL").getString();
                dataSet.setString("PLAN_CTRL",
                                    planCtrl);
                // Remarks are copied only when the contract has them, so existing order remarks
                // are not overwritten with null.
                if (!paymentRecord.getField("REMARKS").isNull()) {
                    dataSet.setString("REMARKS",
                            paymentRecord.getField(
                            "REMARKS").getString());
                }
                // Without plan control the order kind is forced to T and locked; with plan control
                // the configured default kind is used when present, otherwise the kind is left
                // empty for the user to choose.
                if (!BoolStr.getBoolean(planCtrl)){
                    dataSet.setString("PSO_KIND", "T");
                    psoKindComboBox.setEnabled(false);
                }else if (defaultPsoKind!=null && !defaultPsoKind.isEmpty()){
                    dataSet.setString("PSO_KIND", defaultPsoKind);
                    psoKindComboBox.setEnabled(true);
                }else{
                    dataSet.setAssignedNull("PSO_KIND");
                    psoKindComboBox.setEnabled(true);
                }
                // Both detail sets are emptied after a contract is applied, because their lines
                // belonged to the previous contract.
                detailDataSet.deleteAllRows();
                contractDetailDataSet.deleteAllRows();
            }
        }
    }

    private class MasterDataSetEditListener extends EditAdapter {
        /**
         * A new order always belongs to the current owner unit taken from the client environment.
         */
        public void inserted(DataSet dataSet) {
            dataSet.setBigDecimal("UNIT_ID", ownerId);
            dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
        }
    }

    private class MasterDataSetDelivWarehNumColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs;
            boolean enableCreate = false;
            // New warehouses may be created from the dialog only when the code value allows it;
            // the permission key then depends on whether the row is being added or modified.
            if (codeValue.equals("WAREHOUSE") ||
                codeValue.equals("VENDEE AND WAREHOUSE")) {
                enableCreate = true;
            }
            if ((rs = SysOwnerUnitSelectDialog.select(SalesOrderFrame.this,
                    ownerId, delivUnitType,
                    "WAREH_OF_DELIV_MODE", "SELL;CMSL",
                    null, false,
                    true,enableCreate?
                    (dataSet.isEditingNewRow()?
                     "SALES_ORDER_ADD":"SALES_ORDER_MODIFY"):null)) != null) {
                delivWarehRecord = rs.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(delivWarehRecord.getField("UNIT_NUM").getString());
                return value;
            }
            return null;
        }
    }

    private class MasterDataSetDelivWarehNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // An empty warehouse number is stored as null and clears the dependent id and name.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("DELIV_WAREH_ID");
                dataSet.setAssignedNull("DELIV_WAREH_NAME");
            } else {
                // The unit is looked up only when the typed number differs from the one picked in
                // the dialog; the lookup may also normalize the number written back into the
                // field.
                if (delivWarehRecord == null ||
                    !delivWarehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
                    VariantHolder retVH = new VariantHolder();
                    retVH.value = new TransientRecordSet();
                    VariantHolder msgVH = new VariantHolder();
                    try {
                        if (!SysUnitHelper.get(ownerId,
                                               newValue.toString(),
                                               delivUnitType,
                                               true,SalesOrderFrame.this,
                                               retVH, msgVH)) {
                            throw new Exception((String) msgVH.value);
                        }
                        delivWarehRecord = ((RecordSet) retVH.value).getRecord(
                                0);
                        newValue.setString(delivWarehRecord.getField("UNIT_NUM").
                                         getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(),
                                                     column, codeField);
                    }
                }
                dataSet.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DELIV_WAREH_NAME",
                                  delivWarehRecord.getField("UNIT_NAME").
                                  getString());
                // The cached record is cleared after use so a later typed entry is always looked
                // up again.
                delivWarehRecord = null;
                // The product panels are switched to the new delivering warehouse so stock and
                // product lookups use it.
                pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
                productInputPanel.
                        setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
                productBxiInputPanel.
                        setUnitId(masterDataSet.getBigDecimal("DELIV_WAREH_ID"));
            }
        }
    }

    private class MasterDataSetRcvWarehNumColumnCustomEditListener
            implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            // Receiving warehouses belong to the vendee, so a contract must be chosen first; the
            // user is told so and sent to the contract number field.
            if (dataSet.isNull("VENDEE_ID")) {
                JOptionPane.showMessageDialog(SalesOrderFrame.this,
                                              MessageFormat.
                                              format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED")
                        , DataModel.getDefault().
                        getCaption("SLC.SLC_NUM")),
                        SalesOrderFrame.this.getTitle(),
                                              JOptionPane.ERROR_MESSAGE);
                slcNumField.requestFocusInWindow();
                return null;
            }
            RecordSet rs;
            if ((rs = SysOwnerUnitSelectDialog.select(SalesOrderFrame.this,
                    dataSet.getBigDecimal("VENDEE_ID"), orderType,
                    "WAREH_OF_RCV_MODE", "PURC;CDPU", null, false,
                    true, null)) != null) {
                rcvWarehRecord = rs.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(rcvWarehRecord.getField("UNIT_NUM").getString());
                return value;
            }
            return null;
        }
    }

    private class MasterDataSetRcvWarehNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception {
            // Clearing the receiving warehouse also clears the delivery address and receiver
            // fields taken from it.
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
                // Typed entries are rejected the same way when no vendee is set, because the
                // lookup needs the vendee id.
                if (dataSet.isNull("VENDEE_ID")) {
                    slcNumField.requestFocusInWindow();
                    throw new Exception(MessageFormat.
                                        format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED")
                            , DataModel.getDefault().
                            getCaption("SLC.SLC_NUM")));
                }
                if (rcvWarehRecord == null ||
                    !rcvWarehRecord.getField("UNIT_NUM").getString().equals(newValue.getString())) {
                    VariantHolder retVH = new VariantHolder();
                    retVH.value = new TransientRecordSet();
                    VariantHolder msgVH = new VariantHolder();
                    try {
                        if (!SysUnitHelper.get(dataSet.getBigDecimal(
                                "VENDEE_ID"), newValue.toString(),
                                               orderType, true,SalesOrderFrame.this,
                                               retVH, msgVH)) {
                            throw new Exception((String) msgVH.value);
                        }
                        rcvWarehRecord = ((RecordSet) retVH.value).getRecord(0);
                        newValue.setString(rcvWarehRecord.getField("UNIT_NUM").
                                         getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(),
                                                     column, codeField);
                    }
                }
                dataSet.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("RCV_WAREH_NAME",
                                  rcvWarehRecord.getField("UNIT_NAME").
                                  getString());
                // The delivery address and receiver contact are copied from the chosen receiving
                // warehouse, replacing any earlier values.
                dataSet.setString("DELIV_PSTD", rcvWarehRecord.getField("POSTCODE").getString());
                dataSet.setString("DELIV_PVN", rcvWarehRecord.getField("PROVINCE").getString());
                dataSet.setString("DELIV_CTY", rcvWarehRecord.getField("CITY").getString());
                dataSet.setString("DELIV_DIST", rcvWarehRecord.getField("DISTRICT").getString());
                dataSet.setString("DELIV_ADDR", rcvWarehRecord.getField("ADDRESS").getString());
                dataSet.setString("RCVR_NAME", rcvWarehRecord.getField("LM_NAME").getString());
                dataSet.setString("RCVR_TEL_NUM", rcvWarehRecord.getField("TEL_NUM").getString());
                // The cached record is cleared after use so a later typed entry is always looked
                // up again.
                rcvWarehRecord = null;
            }
        }
    }

}
