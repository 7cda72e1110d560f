package com.jalratro.crosslink.retail.order.client;

import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.document.intf.ExternalSystemCustomer;
import com.jalratro.crosslink.retail.document.client.RetailCircleFrame;
import com.jalratro.crosslink.retail.document.intf.RetailCircle;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.intf.SysUnitHierarchy;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JToggleButton;

public class CustomerOrderFrame extends MasterDetailFrame {

    private RedoAction redoAction = new RedoAction();
    private SubmitAction submitAction = new SubmitAction();

    private ReuseAction reuseAction = new ReuseAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();

    private Record fwdrRecord = null;

    private boolean autoFilling = false;

    private Record shopRec = null;
    private Record fchShopRecord = null;

    private Record customerRecord;

    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");

    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(CustomerOrderFrame.class.getPackage().getName() + ".Res");

    private JdbTextField shopNumField;

    private JdbTextField fwdrField;

    private JdbTextField fchShopNumField;

    private JLabel statusLabel;

    private JdbComboBox shopCombo;

    private JToggleButton miscFeeButton;

    private CardLayout cardLayout;

    private StorageDataSet circleDataSet;

    // Regular expression that customer phone numbers must match; empty means no check
    private String telNumPattern = "";

    private class MasterDataSetCustTelNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet ds, Column column, Variant value) {
            // Skipped while fields are filled by code, for an empty value, and when no pattern is
            // set. A non-empty value must match the whole pattern, not just a part of it.
            if (!autoFilling && value.getString().length() != 0
                    && telNumPattern.length() != 0) {
                if (!Pattern.compile(telNumPattern).matcher(value.getString())
                        .matches()) {
                    throw new DataSetException(DataModel.getDefault()
                            .getSentence("MSG_INVALID_PHONE_NUMBER"));
                }
            }
        }
    }

    private class MasterDataSetFchShopNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet ds, Column column) {
            // Every franchise shop pick needs a retail circle first; without one focus moves to
            // the circle combo and the edit is refused.
            if (ds.isNull("RCC_ID") || ds.getString("RCC_ID").length() == 0) {
                shopCombo.requestFocusInWindow();
                throw new ColumnRequiredException(ds.getColumn("RCC_ID"),
                        shopCombo);
            }

            String shopHierId = null;
            DataRow dr = new DataRow(circleDataSet, "RCC_ID");
            dr.setString("RCC_ID", ds.getString("RCC_ID"));

            // The circle's UNIT_HIER_ID, when set, limits the choice to shops in that hierarchy;
            // otherwise any shop of the order's UNIT_ID may be picked.
            if (circleDataSet.locate(dr, 32)) {
                shopHierId = circleDataSet.getString("UNIT_HIER_ID");
            }

            BigDecimal ownerId = ds.getBigDecimal("UNIT_ID");
            RecordSet rs = null;

            if (shopHierId != null && shopHierId.length() != 0) {
                rs = SysHierarchyUnitSelectDialog
                        .select(CustomerOrderFrame.this, ownerId, shopHierId,
                                new String[] { "VE", "SH" },
                                new String[] { "SH" }, false,
                                "CUSTOMER_ORDER_ADD");

            } else {
                rs = SysOwnerUnitSelectDialog.select(CustomerOrderFrame.this,
                        ownerId, "SH", null, false, true, "CUSTOMER_ORDER_ADD");
            }

            // Only the first selected record is used. It is kept in fchShopRecord so the change
            // listener can skip the second lookup when the number is unchanged.
            if (rs != null && rs.recordCount() > 0) {
                fchShopRecord = rs.getRecord(0);
                Variant var = new Variant(16);
                var.setString(fchShopRecord.getField("UNIT_NUM").getString());

                return var;
            }

            return null;
        }

    }

    private class MasterDataSetFchShopNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet ds, Column column, Variant value)
                throws Exception {
            // Values written by code while autoFilling is set skip all lookups and checks.
            if (autoFilling) {
                return;
            }

            if ((ds.isNull("RCC_ID") || ds.getString("RCC_ID").length() == 0)) {
                shopCombo.requestFocusInWindow();
                throw new ColumnRequiredException(ds.getColumn("RCC_ID"),
                        shopCombo);
            }

            // An empty number is stored as null and also clears the franchise unit, shop id and
            // name, so no stale ids remain.
            if (value.getString().length() == 0) {
                value.setNull(1);
                ds.setAssignedNull("FCH_UNIT_ID");
                ds.setAssignedNull("FCH_SHOP_ID");
                ds.setAssignedNull("FCH_SHOP_NAME");
            } else {
                String shopHierId = null;
                DataRow dr = new DataRow(circleDataSet, "RCC_ID");
                dr.setString("RCC_ID", ds.getString("RCC_ID"));

                if (circleDataSet.locate(dr, 32)) {
                    shopHierId = circleDataSet.getString("UNIT_HIER_ID");
                }

                String fchShopNum = value.getString();

                try {
                    VariantHolder ei = new VariantHolder();

                    // The record cached by the picker is reused only while its UNIT_NUM still
                    // equals the typed text; any mismatch, or no cached record, forces a fresh
                    // server lookup, so a stale pick can never be applied to a different number.
                    if (fchShopRecord == null
                            || !fchShopRecord.getField("UNIT_NUM").getString()
                                    .equals(fchShopNum)) {
                        VariantHolder vh = new VariantHolder();
                        vh.value = new TransientRecordSet();

                        if (shopHierId != null && shopHierId.length() != 0) {

                            SysUnitHierarchy sysUnitHierarchyProxy = (SysUnitHierarchy) new RMIProxy(
                                    Consumer.getDefaultConsumer()
                                            .getSession())
                                    .newStub(SysUnitHierarchy.class);

                            if (!sysUnitHierarchyProxy.getNode(shopHierId,
                                    masterDataSet.getBigDecimal("UNIT_ID"),
                                    value.getString(), new String[] { "SH" },
                                    vh, ei)) {
                                throw new Exception((String) ei.value);
                            }

                            // Only the hierarchy branch leaves value untouched; the owner-unit
                            // branch below rewrites value to the looked-up UNIT_NUM, so typed
                            // input is normalised to the stored number only in that branch.
                            fchShopRecord = ((RecordSet) vh.value).getRecord(0);
                        } else {

                            if (!SysUnitHelper.get(
                                    masterDataSet.getBigDecimal("UNIT_ID"),
                                    value.toString(), "SH", true,
                                    CustomerOrderFrame.this, vh, ei)) {
                                throw new Exception((String) ei.value);
                            }

                            fchShopRecord = ((RecordSet) vh.value).getRecord(0);

                            value.setString(fchShopRecord.getField("UNIT_NUM")
                                    .getString());
                        }

                    }

                    RetailCircle rclGroupProxy = (RetailCircle) new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(RetailCircle.class);
                    if (!rclGroupProxy.isShopMember(ds.getString("RCC_ID"),
                            fchShopRecord.getField("UNIT_ID").getNumber(), ei)) {
                        // On a non-member shop the cached record is dropped and the value is reset
                        // to the column's current FCH_SHOP_NUM, so the edit is reverted before the
                        // error is raised.
                        fchShopRecord = null;
                        value.setString(ds.getString("FCH_SHOP_NUM"));
                        throw new Exception(MessageFormat.format(DataModel
                                .getDefault().getSentence(
                                        "MSG_INVALID_OBJECT"),
                                DataModel.getDefault().getCaption(
                                        "FCH_SHOP.FCH_SHOP_NUM"), fchShopNum));
                    }

                    // With a shop hierarchy the franchise shop may belong to another owner, so
                    // FCH_UNIT_ID takes the found unit's OWNER_ID; without one the shop was looked
                    // up under this order's UNIT_ID, which is reused.
                    ds.setBigDecimal("FCH_UNIT_ID",
                            shopHierId != null && shopHierId.length() != 0 ? fchShopRecord
                                    .getField("OWNER_ID").getNumber()
                                    : masterDataSet.getBigDecimal("UNIT_ID"));
                    ds.setBigDecimal("FCH_SHOP_ID", fchShopRecord.getField(
                            "UNIT_ID").getNumber());
                    ds.setString("FCH_SHOP_NAME", fchShopRecord.getField(
                            "UNIT_NAME").getString());
                } catch (Exception e) {
                    // Every lookup or membership failure is rethrown as a DataAwareException tied
                    // to this column and fchShopNumField, carrying the original message.
                    throw new DataAwareException(1004,
                            e.getMessage(), column, fchShopNumField);
                }

                // Clear the cached pick after a successful apply so the next edit always looks the
                // number up again unless the picker sets it anew.
                fchShopRecord = null;
            }
        }
    }

    private class MasterDataSetFwdrNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet ds, Column column) {
            RecordSet rs = SysOwnerUnitSelectDialog.select(
                    CustomerOrderFrame.this, ownerId, "FW", null, false, true,
                    "CUSTOMER_ORDER_ADD");

            // Unlike the shop picker, only null is tested here, so an empty result set would fail
            // at getRecord(0).
            if (rs != null) {
                fwdrRecord = rs.getRecord(0);
                Variant var = new Variant(16);
                var.setString(fwdrRecord.getField("UNIT_NUM").getString());

                return var;
            }

            return null;
        }
    }

    private class MasterDataSetFwdrNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet ds, Column column, Variant value) {
            if (autoFilling) {
                return;
            }

            // An empty forwarder number is stored as null and also clears FWDR_ID and FWDR_NAME.
            if (value.getString().length() == 0) {
                value.setNull(1);
                ds.setAssignedNull("FWDR_ID");
                ds.setAssignedNull("FWDR_NAME");
            } else {

                // Skips the server lookup when the number came from the picker and was not changed
                // afterwards.
                if (fwdrRecord == null
                        || !fwdrRecord.getField("UNIT_NUM").getString()
                                .equals(value.getString())) {
                    VariantHolder vh = new VariantHolder();
                    vh.value = new TransientRecordSet();
                    VariantHolder ei = new VariantHolder();

                    try {
                        // Forwarders are looked up under the session's OWNER_ID, not the order's
                        // UNIT_ID.
                        if (!SysUnitHelper.get(ownerId, value.toString(), "FW",
                                true, CustomerOrderFrame.this, vh, ei)) {
                            throw new Exception((String) ei.value);
                        }

                        fwdrRecord = ((RecordSet) vh.value).getRecord(0);
                        value.setString(fwdrRecord.getField("UNIT_NUM")
                                .getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                e.getMessage(), column, fwdrField);
                    }
                }

                ds.setBigDecimal("FWDR_ID", fwdrRecord.getField("UNIT_ID")
                        .getNumber());
                ds.setString("FWDR_NAME", fwdrRecord.getField("UNIT_NAME")
                        .getString());

                // Cleared after use so a later typed number is never matched against an old picker
                // result.
                fwdrRecord = null;
            }
        }
    }

    private class MasterDataSetExCustCodeColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet ds, Column column, Variant value)
                throws Exception, DataSetException {
            // An empty external code is stored as null, with no lookup.
            if (value.getString().length() == 0) {
                value.setNull(1);
            } else {

                if (!ds.isNull("EX_SYS_ID")) {
                    ExternalSystemCustomer execProxy = (ExternalSystemCustomer) new RMIProxy(
                            Consumer.getDefaultConsumer()
                                    .getSession()).newStub(ExternalSystemCustomer.class);

                    VariantHolder holder = new VariantHolder();
                    holder.value = new RecordSet();

                    VariantHolder ei = new VariantHolder();

                    try {
                        // Runs only when an external system is set. An external code that resolves
                        // to a customer fills CUST_NUM; a failed lookup is only printed, so the
                        // typed code is still accepted.
                        if (execProxy.get(new Object[] {
                                ds.getString("EX_SYS_ID"), value.getString() },
                                holder, ei)) {
                            Record extCustRec = ((RecordSet) holder.value)
                                    .getRecord(0);

                            Customer custProxy = (Customer) new RMIProxy(
                                    Consumer.getDefaultConsumer()
                                            .getSession()).newStub(Customer.class);

                            VariantHolder custHolder = new VariantHolder();
                            // The customer call expects an array of four record sets; only slot 0
                            // is prepared and read here.
                            RecordSet[] custSets = new RecordSet[4];
                            custSets[0] = new TransientRecordSet();
                            custHolder.value = custSets;

                            if (custProxy
                                    .get(new Object[] {
                                            extCustRec.getField("CUST_ID")
                                                    .getNumber(),
                                            extCustRec.getField("CUST_OWNER_ID")
                                                    .getNumber() }, custHolder, ei)) {
                                customerRecord = ((RecordSet[]) custHolder.value)[0]
                                        .getRecord(0);

                                ds.setString("CUST_NUM", customerRecord.getField("CUST_NUM").getString());
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }
    }

    private class MasterDataSetDelivWayColumnChangeListener extends
            ColumnChangeAdapter {

        public void changed(DataSet ds, Column column, Variant value) {
            // Delivery way "S" forces free postage. Any other way, including null, clears the
            // franchise shop number, which is relevant only to "S".
            if (!value.isNull() && value.getString().equals("S")) {
                ds.setString("FREE_PSTG", "T");
            } else {

                if (!ds.isNull("FCH_SHOP_NUM")) {
                    ds.setAssignedNull("FCH_SHOP_NUM");
                }

            }

            // Runs after either branch so the delivery fields always match the new delivery way.
            refreshDeliveryFields();
        }

    }

    /**
     * Each action passes itself to runAction, which handles the work for that action.
     */
    private class SubmitAction extends AbstractAction {

        SubmitAction() {
            super(DataModel.getDefault().getCaption("SUBMIT"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(submitAction);
        }
    }

    private class ReuseAction extends AbstractAction {
        ReuseAction() {
            super(DataModel.getDefault().getCaption("REUSE"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(reuseAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(resumeAction);
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(redoAction);
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(suspendAction);
        }
    }

    private class MasterDataSetRccIdColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet ds, Column column, Variant var)
                throws Exception, DataSetException {
            // A shop already chosen must stay a member of the retail circle: a null circle clears
            // SHOP_NUM, and a circle the shop does not belong to also clears it. Nothing is
            // checked while SHOP_NUM is null.
            if (!ds.isNull("SHOP_NUM")) {
                if (var.isNull()) {
                    ds.setAssignedNull("SHOP_NUM");
                } else {
                    RetailCircle circleProxy = (RetailCircle) new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(RetailCircle.class);
                    VariantHolder vh = new VariantHolder();

                    if (!circleProxy.isShopMember(var.getString(),
                            ds.getBigDecimal("SHOP_ID"), vh)) {
                        ds.setAssignedNull("SHOP_NUM");
                    }
                }
            }
        }
    }

    private class MasterDataSetRccIdColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet ds, Column column) {
            // Returns the first chosen circle's RCC_ID, or null when the picker is cancelled,
            // which leaves the value unchanged.
            RecordSet rs = new RetailCircleFrame().select(
                    CustomerOrderFrame.this, null, false);

            if (rs != null) {
                Variant var = new Variant(16);
                var.setString(rs.getRecord(0).getField("RCC_ID").getString());

                return var;
            }

            return null;
        }
    }

    private class MasterDataSetShopNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet ds, Column column, Variant value)
                throws Exception {
            if (ds.isNull("RCC_ID") || ds.getString("RCC_ID").length() == 0) {
                shopCombo.requestFocusInWindow();
                throw new ColumnRequiredException(ds.getColumn("RCC_ID"),
                        shopCombo);
            }

            // Changing the shop may clear the detail rows; if the user declines, the value is
            // reset to the current SHOP_NUM and the change is dropped.
            if (!confirmClearDetail(DataModel.getDefault().getCaption(
                    "SHOP.SHOP_NUM"))) {
                value.setString(ds.getString("SHOP_NUM"));
                return;
            }

            if (value.getString().length() == 0) {
                value.setNull(1);
                ds.setAssignedNull("SHOP_ID");
                ds.setAssignedNull("SHOP_NAME");
            } else {
                String shopNum = value.getString();

                try {
                    VariantHolder ei = new VariantHolder();

                    // Reuses the picker's record only while its UNIT_NUM equals the typed number;
                    // otherwise it looks the shop up under the order's UNIT_ID and normalises the
                    // text.
                    if (shopRec == null
                            || !shopRec.getField("UNIT_NUM").getString()
                                    .equals(shopNum)) {
                        VariantHolder vh = new VariantHolder();
                        vh.value = new TransientRecordSet();

                        if (!SysUnitHelper.get(ds.getBigDecimal("UNIT_ID"),
                                shopNum, "SH", true, CustomerOrderFrame.this,
                                vh, ei)) {
                            throw new Exception((String) ei.value);
                        }

                        shopRec = ((RecordSet) vh.value).getRecord(0);
                        value.setString(shopRec.getField("UNIT_NUM")
                                .getString());
                    }

                    RetailCircle rclGroupProxy = (RetailCircle) new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(RetailCircle.class);
                    // Shops are checked against the current retail circle after lookup; a
                    // non-member is reverted to the previous SHOP_NUM before the error.
                    if (!rclGroupProxy.isShopMember(ds.getString("RCC_ID"),
                            shopRec.getField("UNIT_ID").getNumber(), ei)) {
                        shopRec = null;
                        value.setString(ds.getString("SHOP_NUM"));
                        throw new Exception(MessageFormat.format(DataModel
                                .getDefault().getSentence(
                                        "MSG_INVALID_OBJECT"),
                                DataModel.getDefault().getCaption(
                                        "SHOP.SHOP_NUM"), shopNum));
                    }

                    ds.setBigDecimal("SHOP_ID", shopRec.getField("UNIT_ID")
                            .getNumber());
                    ds.setString("SHOP_NAME", shopRec.getField("UNIT_NAME")
                            .getString());
                } catch (Exception e) {
                    throw new DataAwareException(1004,
                            e.getMessage(), column, shopNumField);
                }
            }

            // Reached on every path that does not throw, including the empty-value path, so a
            // cached pick never outlives one validation.
            shopRec = null;
        }
    }

    private class MasterDataSetShopNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet ds, Column column) {
            // Picking a shop needs a retail circle, as the change listener demands the same.
            if (ds.isNull("RCC_ID") || ds.getString("RCC_ID").length() == 0) {
                shopCombo.requestFocusInWindow();
                throw new ColumnRequiredException(ds.getColumn("RCC_ID"),
                        shopCombo);
            }

            RecordSet rs = SysOwnerUnitSelectDialog.select(
                    CustomerOrderFrame.this, ds.getBigDecimal("UNIT_ID"), "SH",
                    null, false, true, "CUSTOMER_ORDER_ADD");

            if (rs != null) {
                // Kept so the change listener can use this record without a second lookup.
                shopRec = rs.getRecord(0);
                Variant var = new Variant(16);
                var.setString(shopRec.getField("UNIT_NUM").getString());

                return var;
            }

            return null;
        }
    }

    private class MiscFeeButtonAction extends AbstractAction {

        MiscFeeButtonAction() {
            super(resourceBundle.getString("MISC_FEE"), null);

            // The icon is loaded only at run time, so design-time tools need not resolve the
            // resource.
            if (!Beans.isDesignTime()) {
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/parameter.png")));
            }

            putValue(Action.SHORT_DESCRIPTION, resourceBundle
                    .getString("MISC_FEE"));
        }

        public void actionPerformed(ActionEvent e) {

            // The right pane is detached first, and attached again only while the inlet panel is
            // shown, so hiding the fee panel leaves no stale component.
            contentPane.setRightComponent(null);

            if (miscFeeButton.isSelected()) {
                inletPanel.setVisible(true);
                cardLayout.show(inletPanel, "cuoMiscFeePanel");
                contentPane.setRightComponent(inletPanel);
            } else {
                inletPanel.setVisible(false);
            }

            if (inletPanel.isVisible()) {
                contentPane.setRightComponent(inletPanel);
            }

            // Sizes are reset and the frame repacked so the split matches whether the inlet panel
            // is shown.
            mainPane.resetToPreferredSizes();

            showInletStatus();

            pack();
        }
    }

    /**
     * 表格中点击此处可以取得单据的内码，需要实现鼠标事件对此列的监听
     */
    private class SrcDocNumMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // 1.获取鼠标点击的次数，如果是双击的可以做某些事。
            if (e.getClickCount() < 2) {
                return;
            }
            // 2.获取单据内码和类型业务类型
            if (CustomerOrderFrame.this.masterDataSet.getRowCount() > 0) {
                // Opens the source document by its type, unit id and number only when the current
                // order has a source number; single clicks and empty grids do nothing.
                if (!CustomerOrderFrame.this.masterDataSet
                        .isNull("SRC_DOC_NUM")) {
                    DocHelper.showByKey(CustomerOrderFrame.this,
                            CustomerOrderFrame.this.masterDataSet
                                    .getString("SRC_DOC_TYPE"),
                            new Object[] {
                                    CustomerOrderFrame.this.masterDataSet
                                            .getBigDecimal("SRC_DOC_UNIT_ID"),
                                    CustomerOrderFrame.this.masterDataSet
                                            .getString("SRC_DOC_NUM") });
                }
            }
        }
    }

}
