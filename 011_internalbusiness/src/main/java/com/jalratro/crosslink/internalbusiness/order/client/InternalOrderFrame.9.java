package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ActionEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InternalOrderFrame extends MasterDetailFrame {
    private JLabel rcvWarehLabel;

    private JLabel delivWarehLabel;

    private JdbTextField delivWarehField;

    private JPanel productPanel;

    private JPanel bxiDetailPanel;

    private ProductInputPanel productInputPanel;

    private ProductBxiInputPanel productBxiInputPanel;

    private PssInfoPanel pssInfoPanel;

    private JLabel bxiEnabledLabel;

    private JCheckBox bxiEnabledCheckBox;

    private JdbTextField ibcNumField;

    private JLabel ibcNumLabel;

    private PropertyListPanel propertyListPanel;

    private TdDataSet detailTdDataSet;

    private TdDataSet bxiDataSet;

    private String dataPrivilegeField;

    private String currency;

    private PatternedCodeTable codeTable = null;

    private Record headerRecord = null;

    private class MasterDataSetEditListener extends EditAdapter {
        public void inserted(DataSet dataSet) {
            // A new order defaults to the current owner unit from the session environment, with
            // IBO_KIND "T".
            dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
                    .getDefaultConsumer().getEnv("OWNER_ID"));
            dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_NAME"));
            dataSet.setString("IBO_KIND", "T");
            try {
                // Property load failures are ignored so that inserting a row is never blocked by
                // them.
                propertyListPanel.load(null);
            } catch (Exception e) {
            }
        }
    }

    private class MasterDataSetDelivAddrColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            String unitNumRoleCode = null;
            BigDecimal unitId = null;
            if (!dataSet.isNull("RCV_WAREH_ID")) {
                unitNumRoleCode = "WH";
                unitId = dataSet.getBigDecimal("RCV_WAREH_ID");
            } else {
                unitNumRoleCode = "VE";
                unitId = dataSet.getBigDecimal("UNIT_ID");
            }
            // Whether addresses are chosen from the unit's saved address list depends on the code
            // table entry for the role. WH is used when a receiving warehouse is set, otherwise VE
            // with the order's own unit.
            boolean useAddressExplorer = (unitNumRoleCode == null ? false
                    : BoolStr.getBoolean(codeTable.get(new String[] { unitNumRoleCode }, null)));
            // Each pair maps a dataset column to an address-editor key, as column:key, separated
            // by semicolons.
            String addressMap = "DELIV_PSTD:POSTCODE;DELIV_PVN:PROVINCE;DELIV_CTY:CITY;DELIV_DIST:DISTRICT;DELIV_ADDR:ADDRESS;RCVR_NAME:LM_NAME;RCVR_TEL_NUM:TEL_NUM";
            Variant retVal = new Variant();
            HashMap oldAddress;
            HashMap newAddress;
            if (useAddressExplorer) {
                oldAddress = SysUnitAddressDialog.select(InternalOrderFrame.this,
                        "IBO.DELIV_ADDR", unitId);
                // Returning null on cancel leaves the column unchanged.
                if (oldAddress == null) return null;
                SysUnitAddressDialog.setAddress(dataSet, addressMap, oldAddress);
            } else {
                oldAddress = AddressEditor.getAddress(dataSet, addressMap);
                newAddress = AddressEditor.defaultEditor.edit(
                        InternalOrderFrame.this, "IBO.DELIV_ADDR", oldAddress);
                if (newAddress == null) return null;
                AddressEditor.setAddress(dataSet, addressMap, newAddress);
            }
            // The address fields were written into the row above; the edited column's new value is
            // read back from it.
            retVal.setString(dataSet.getString(column.getColumnName()));
            return retVal;
        }
    }

    private class MasterDataSetDelivWarehNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant value) {
            // Delivery inputs are refreshed only when a panel that uses them is visible.
            if (pssInfoPanel.isVisible() || productInputPanel.isVisible())
                refreshDeliveryInputs();
        }

        public void validate(DataSet dataSet, Column column, Variant value) {
            // An empty number clears both the warehouse id and the warehouse name.
            if (value.getString().length() == 0) {
                dataSet.setAssignedNull("DELIV_WAREH_ID");
                dataSet.setAssignedNull("DELIV_WAREH_NAME");
            } else {
                // headerRecord is set when the warehouse is picked from the dialog. If its
                // UNIT_NUM matches the typed value, the lookup is skipped. Otherwise the number is
                // resolved through SysUnitHelper, and a failed lookup becomes DataAwareException
                // 1004 tied to delivWarehField.
                if (headerRecord == null
                        || !headerRecord.getField("UNIT_NUM").getString()
                                .equals(value.getString())) {
                    VariantHolder holder1 = new VariantHolder();
                    holder1.value = new TransientRecordSet();
                    VariantHolder holder2 = new VariantHolder();
                    try {
                        if (!SysUnitHelper.get(
                                dataSet.getBigDecimal("UNIT_ID"), value
                                        .toString(), currency, true,
                                InternalOrderFrame.this, holder1, holder2)) {
                            throw new Exception((String) holder2.value);
                        }
                        headerRecord = ((RecordSet) holder1.value).getRecord(0);
                        // The value is overwritten with the UNIT_NUM the server returned, so the
                        // stored number follows the record.
                        value.setString(headerRecord.getField("UNIT_NUM")
                                .getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(),
                                column, delivWarehField);
                    }
                }
                dataSet.setBigDecimal("DELIV_WAREH_ID", headerRecord.getField(
                        "UNIT_ID").getNumber());
                dataSet.setString("DELIV_WAREH_NAME", headerRecord.getField(
                        "UNIT_NAME").getString());
                // The record is cleared after use so a later edit cannot reuse a stale pick from
                // the dialog.
                headerRecord = null;
            }
            // Both input panels follow the warehouse id, including when it was just cleared to
            // null.
            productInputPanel.setUnitId(masterDataSet
                    .getBigDecimal("DELIV_WAREH_ID"));
            productBxiInputPanel.setUnitId(masterDataSet
                    .getBigDecimal("DELIV_WAREH_ID"));
        }
    }

    private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            boolean isDeliverer = false;
            // The privilege tag is passed only when the user edits as deliverer; a new row asks
            // for the add privilege and an existing row for the modify privilege. Otherwise an
            // empty tag is sent.
            if (dataPrivilegeField.equals("DELIVER")
                    || dataPrivilegeField.equals("DELIVER AND RECEIVER"))
                isDeliverer = true;
            RecordSet select;
            if ((select = SysOwnerUnitSelectDialog.select(
                    InternalOrderFrame.this, dataSet.getBigDecimal("UNIT_ID"),
                    currency, "WAREH_OF_DELIV_MODE", "ITOD", null, false, true,
                    (isDeliverer ? (dataSet.isEditingNewRow() ? "INTERNAL_ORDER_ADD"
                            : "INTERNAL_ORDER_MODIFY") : ""))) != null) {
                // The picked record is kept so the validate step that follows can use it without
                // another server lookup.
                headerRecord = select.getRecord(0);
                Variant retValue = new Variant(Variant.STRING);
                retValue.setString(headerRecord.getField("UNIT_NUM").getString());
                return retValue;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetBxiEnabledColumnChangeListener extends
            ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant value) {
            // Box mode and plain detail are exclusive. Switching it on clears the plain details,
            // and switching it off clears the box rows.
            if (BoolStr.getBoolean(value.getString())) {
                detailDataSet.deleteAllRows();
            } else {
                bxiDataSet.deleteAllRows();
            }
            // If box mode is switched on while the plain detail tab is showing, the box tab is
            // shown instead so the user does not stay on an emptied tab.
            if (BoolStr.getBoolean(value.getString())
                    && detailPane.getSelectedComponent() == detailPanel) {
                detailPane.setSelectedComponent(bxiDetailPanel);
            }
            showRowStatus();
        }
    }

    private class ImportIbcAction extends AbstractAction {

        ImportIbcAction() {
            super(
                    MessageFormat
                            .format(DataModel.getDefault().getCaption(
                                    "IMPORT_OBJECT"), new Object[] { DataModel
                                    .getDefault().getCaption("IBC") }), null);
        }

        public void actionPerformed(ActionEvent e) {
            final String ibcNum = ibcNumField.getText();
            // A blank contract number raises a "field is required" error instead of querying.
            if (ibcNum.trim().length() > 0) {
                {
                    final InternalContract fetch = (InternalContract) new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(InternalContract.class);
                    worker.setWorker(new WireWorker.Worker() {

                        public Object work() throws Throwable {
                            ConditionTree ibcBoundary = new ConditionTree();
                            ibcBoundary
                                    .setRoot(new ConditionJointNode("AND"));
                            ConditionJointNode and = (ConditionJointNode) ibcBoundary
                                    .getRoot();
                            ConditionLeafNode leaf = null;
                            // ibcNum was already checked to be non-blank, so a leaf is always
                            // added. An untrimmed value with spaces is matched as typed.
                            if (ibcNum.length() > 0) {
                                leaf = new ConditionLeafNode("IBC_NUM",
                                        22, "=");
                                leaf.setString(ibcNum);
                                ibcBoundary.addChildLast(and, leaf);
                            }
                            HashMap cond = new HashMap();
                            cond.put("bound", ibcBoundary);
                            VariantHolder bean = new VariantHolder();
                            VariantHolder errorMsg = new VariantHolder();
                            // Slots 1 and 2 are pre-filled as receivers for the detail and box
                            // records. Slot 0 is left null.
                            bean.value = new TransientRecordSet[3];
                            ((TransientRecordSet[]) bean.value)[1] = new TransientRecordSet();
                            ((TransientRecordSet[]) bean.value)[2] = new TransientRecordSet();
                            Object[] args =
                            {
                                    (BigDecimal) Consumer.getDefaultConsumer()
                                            .getEnv("OWNER_ID")
                                    , ibcNum };
                            if (fetch.get(args, bean, errorMsg)) {
                                return bean.value;
                            } else {
                                throw new RuntimeException((String) errorMsg.value);
                            }
                        }
                    });
                }
                worker.setHook(new WireWorker.Hook() {

                    public void hook(Object result) {
                        // The hook removes itself first, so this import handler runs once and is
                        // not reused by a later job on the shared worker.
                        worker.setHook(null);
                        RecordSet[] ibcRecordSets = (RecordSet[]) result;
                        boolean ibcBxiEnabled = BoolStr.getBoolean(masterDataSet
                                .getString("BXI_ENABLED"));
                        if (ibcBxiEnabled) {
                            try {
                                // The loading flag marks this dataset as being loaded, so detail
                                // handlers can skip per-row work while rows are copied in. The
                                // finally block clears it even if a row throws, otherwise the
                                // dataset would stay marked as loading.
                                detailLoadings.put(bxiDataSet, true);
                                bxiDataSet.deleteAllRows();
                                bxiDataSet.post();
                                // Only index 2 (box details) is read when the header has
                                // BXI_ENABLED set, and index 1 when it does not; index 0 is never
                                // used here.
                                RecordSet ibcBxiRecordSet = ibcRecordSets[2];
                                for (int i = 0; i < ibcBxiRecordSet
                                        .recordCount(); i++) {
                                    bxiDataSet.insertRow(false);
                                    DataSetHelper.loadRowFromRecord(bxiDataSet,
                                            ibcBxiRecordSet.getRecord(i));
                                    SpecHelper
                                            .fillInEigenString(
                                                    ibcBxiRecordSet
                                                            .getRecord(i)
                                                            .getField("EGN_STR")
                                                            .getString(),
                                                    bxiDataSet, "QTY", true);
                                    bxiDataSet.post();
                                }

                            } finally {
                                detailLoadings.put(bxiDataSet, false);
                            }

                        } else {
                            try {
                                // Same loading flag as the box branch, cleared in finally so a
                                // failed price lookup or bad record cannot leave the detail
                                // dataset marked as loading.
                                detailLoadings.put(detailDataSet, true);
                                detailDataSet.deleteAllRows();
                                detailDataSet.post();
                                RecordSet ibcDetailRecordSet = ibcRecordSets[1];
                                for (int i = 0; i < ibcDetailRecordSet
                                        .recordCount(); i++) {
                                    detailDataSet.insertRow(false);
                                    detailDataSet.setString("PROD_CODE",
                                            ibcDetailRecordSet.getRecord(i)
                                                    .getField("PROD_CODE")
                                                    .getString());
                                    // Price is only fetched while the detail table shows
                                    // detailTdDataSet. A failed fetch is rethrown as
                                    // DataSetException, which aborts the rest of the import.
                                    if (detailTable.getDataSet() == detailTdDataSet) {
                                        try {
                                            fetchPrice(detailDataSet);
                                        } catch (Exception ex) {
                                            throw new DataSetException(ex
                                                    .getMessage());
                                        }
                                    }
                                    // Quantity still open: contracted minus already delivered
                                    detailDataSet
                                            .setBigDecimal(
                                                    "QTY",
                                                    ibcDetailRecordSet
                                                            .getRecord(i)
                                                            .getField("QTY")
                                                            .getNumber()
                                                            .subtract(
                                                                    ibcDetailRecordSet
                                                                            .getRecord(
                                                                                    i)
                                                                            .getField(
                                                                                    "DELIV_QTY")
                                                                            .getNumber()));
                                    detailDataSet.setString("REMARKS",
                                            ibcDetailRecordSet.getRecord(i)
                                                    .getField("REMARKS")
                                                    .getString());
                                }
                            } finally {
                                detailLoadings.put(detailDataSet, false);
                            }

                        }
                        showStatus();
                    }
                });
                worker.start();
            } else {
                throw new RuntimeException(
                        MessageFormat
                                .format(
                                        DataModel.getDefault().getSentence(
                                                "MSG_FIELD_IS_REQUIRED"),
                                        new Object[] { DataModel.getDefault()
                                                .getCaption("IBC.IBC_NUM") }));
            }
        }
    }

    /**
     * Holds the rule flags of one contract type. Each *Alt flag says whether the matching value
     * may be changed on the document.
     */
    class IbcTypeControl {
        String ibcType;

        boolean delivWarehReqd;

        boolean rcvWarehReqd;

        String drDiffJgd;

        boolean drDiffJgdAlt;

        boolean multiImpl;

        boolean multiImplAlt;

        boolean implByIns;

        boolean implByInsAlt;

        boolean isSpot;

        boolean isSpotAlt;

        boolean fixedUnitPrice;

        boolean splEnabled;

        boolean splEnabledAlt;

        BigDecimal exblRate;

        String rqdCtrl;

        boolean rqdCtrlAlt;

        boolean planCtrl;

        boolean planCtrlAlt;

        boolean bxiEnabled;

        boolean bxiEnabledAlt;

        /**
         * These defaults apply whenever the type is not found in the type dataset.
         */
        void reset() {
            delivWarehReqd = false;
            rcvWarehReqd = false;
            drDiffJgd = "D";
            drDiffJgdAlt = true;
            multiImpl = false;
            multiImplAlt = true;
            implByIns = false;
            implByInsAlt = true;
            isSpot = false;
            isSpotAlt = true;
            fixedUnitPrice = true;
            splEnabled = false;
            splEnabledAlt = true;
            exblRate = null;
            rqdCtrl = "SG";
            rqdCtrlAlt = true;
            planCtrl = false;
            planCtrlAlt = true;
            bxiEnabled = false;
            bxiEnabledAlt = true;
        }

        IbcTypeControl() {
            reset();
        }

        void load(String ibcType, DataSet ibcTypeDataSet) {
            this.ibcType = ibcType;
            // Reset runs before the locate, so fields from a previously loaded type never carry
            // over to a type that is missing.
            reset();
            DataRow row = new DataRow(ibcTypeDataSet, new String[] { "IBC_TYPE" });
            row.setString("IBC_TYPE", ibcType);
            if (ibcTypeDataSet.locate(row, 32)) {
                delivWarehReqd = BoolStr.getBoolean(ibcTypeDataSet
                        .getString("DELIV_WAREH_REQD"));
                rcvWarehReqd = BoolStr.getBoolean(ibcTypeDataSet
                        .getString("RCV_WAREH_REQD"));
                drDiffJgd = ibcTypeDataSet.getString("DR_DIFF_JGD");
                drDiffJgdAlt = BoolStr.getBoolean(ibcTypeDataSet
                        .getString("DR_DIFF_JGD_ALT"));
                multiImpl = BoolStr.getBoolean(ibcTypeDataSet
                        .getString("MULTI_IMPL"));
                multiImplAlt = BoolStr.getBoolean(ibcTypeDataSet
                        .getString("MULTI_IMPL_ALT"));
                implByIns = BoolStr.getBoolean(ibcTypeDataSet
                        .getString("IMPL_BY_INS"));
                implByInsAlt = BoolStr.getBoolean(ibcTypeDataSet
                        .getString("IMPL_BY_INS_ALT"));
                isSpot = BoolStr
                        .getBoolean(ibcTypeDataSet.getString("IS_SPOT"));
                isSpotAlt = BoolStr.getBoolean(ibcTypeDataSet
                        .getString("IS_SPOT_ALT"));
                fixedUnitPrice = BoolStr.getBoolean(ibcTypeDataSet
                        .getString("FIXED_UNIT_PRICE"));
                splEnabled = BoolStr.getBoolean(ibcTypeDataSet
                        .getString("SPL_ENABLED"));
                splEnabledAlt = BoolStr.getBoolean(ibcTypeDataSet
                        .getString("SPL_ENABLED_ALT"));
                exblRate = ibcTypeDataSet.getBigDecimal("EXBL_RATE");
                rqdCtrl = ibcTypeDataSet.getString("RQD_CTRL");
                rqdCtrlAlt = BoolStr.getBoolean(ibcTypeDataSet
                        .getString("RQD_CTRL_ALT"));
                planCtrl = BoolStr.getBoolean(ibcTypeDataSet
                        .getString("PLAN_CTRL"));
                planCtrlAlt = BoolStr.getBoolean(ibcTypeDataSet
                        .getString("PLAN_CTRL_ALT"));
                bxiEnabled = BoolStr.getBoolean(ibcTypeDataSet
                        .getString("BXI_ENABLED"));
                bxiEnabledAlt = BoolStr.getBoolean(ibcTypeDataSet
                        .getString("BXI_ENABLED_ALT"));
            }
        }
    }
}
