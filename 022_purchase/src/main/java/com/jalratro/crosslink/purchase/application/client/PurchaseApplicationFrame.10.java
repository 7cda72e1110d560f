package com.jalratro.crosslink.purchase.application.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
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
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PurchaseApplicationFrame extends MasterDetailFrame {
    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(PurchaseApplicationFrame.class.getPackage().getName()
                    + ".Res");

    private JPanel contentPanel;

    private ProductInputPanel productInputPanel;

    private ProductBxiInputPanel productBxiInputPanel;

    private JPanel detailNorthPanel;

    private JdbTextField venderNumField;

    private Record endUnitRecord = null;

    private Record endWarehRecord = null;

    private Record prodCatRecord = null;

    private ConditionTree conditionTree = new ConditionTree();

    private String deliverableWarehouseTypes;

    private String endWarehOwnerType;

    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");

    private StorageDataSet puaTypeDataSet;

    private CloseDocAction closeDocAction = new CloseDocAction();

    private BxiClearAction bxiClearAction = new BxiClearAction();

    private PuaTypeControl puaTypeControl = new PuaTypeControl();

    private JLabel statusLabel;

    private String checkTarget = "";

    private Record delivWarehRecord = null;

    private Record deptRecord = null;

    private JCheckBox bxiAssisCheckBox;

    private JdbTextField endUnitField;

    private JLabel infoLabel;

    private JdbTextField endWarehField;

    private JdbTextField deptField;

    /**
     * Opens the owner-unit dialog for delivery warehouses of the row's vender. The chosen record
     * is stored so validate can reuse it.
     */
    private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet set, Column column) {
            BigDecimal venderId = set.getBigDecimal("VENDER_ID");

            // Delivery warehouses are listed under the vender, so a vender must be chosen first.
            // An id of zero counts as not chosen.
            if (venderId == null || venderId.intValue() == 0) {
                JOptionPane.showMessageDialog(PurchaseApplicationFrame.this,
                        resourceBundle.getString("MSG_NOT_SELECT_VENDER"),
                        getTitle(), 0);
                venderNumField.requestFocusInWindow();
                return null;
            }

            RecordSet rs;
            String types = deliverableWarehouseTypes, usage = "WAREH_OF_DELIV_MODE", uses = "SELL;CMSL";

            // A null result means the dialog was cancelled. Returning null leaves the column value
            // unchanged.
            if ((rs = SysOwnerUnitSelectDialog.select(
                    PurchaseApplicationFrame.this, venderId, types, usage,
                    uses, null, false, true, null)) == null)
                return null;

            delivWarehRecord = rs.getRecord(0);

            Variant v = new Variant(Variant.STRING);

            v.setString(delivWarehRecord.getField("UNIT_NUM").getString());

            return v;
        }
    }

    private class MasterDataSetDeptNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet set, Column column, Variant newVal) {
            // An empty department number clears both the id and the name. The new value becomes
            // null, so the column stores null instead of an empty string.
            if (newVal.getString().length() == 0) {
                newVal.setNull(1);
                set.setAssignedNull("DEPT_ID");
                set.setAssignedNull("DEPT_NAME");
            } else {
                if (deptRecord != null
                        && deptRecord.getField("UNIT_NUM").getString().equals(
                                newVal.getString())) {
                    // Keeping the number the dialog already resolved skips a second server lookup.
                    // The record is filled by the custom edit listener just before this validate
                    // runs.
                    ;
                } else {
                    VariantHolder rs = new VariantHolder();

                    rs.value = new TransientRecordSet();

                    VariantHolder reason = new VariantHolder();

                    try {
                        if (SysUnitHelper.get(
                                set.getBigDecimal("UNIT_ID"),
                                newVal.toString(), "DP", true,
                                PurchaseApplicationFrame.this, rs, reason)) {
                            deptRecord = ((RecordSet) rs.value).getRecord(0);

                            newVal.setString(deptRecord.getField("UNIT_NUM")
                                    .getString());
                        } else
                            throw new Exception((String) reason.value);
                    } catch (Exception e) {
                        // Wraps the lookup failure so that focus goes back to the department
                        // field; the message comes from the helper's reason text.
                        throw new DataAwareException(1004,
                                e.getMessage(), column, deptField);
                    }
                }

                set.setBigDecimal("DEPT_ID", deptRecord.getField("UNIT_ID")
                        .getNumber());

                set.setString("DEPT_NAME", deptRecord.getField("UNIT_NAME")
                        .getString());

                // Cleared after use so a later typed value with the same number is looked up again
                // instead of reusing a stale department row.
                deptRecord = null;
            }
        }
    }

    private class MasterDataSetDeptNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet set, Column column) {
            // The add/modify right is checked only when the check target
            // includes the department
            boolean check = checkTarget.equals("DEPARTMENT")
                    || checkTarget.equals("DEPARTMENT AND WAREHOUSE");

            RecordSet rs;
            String types = "DP", usage = null, uses = null;
            
            // The right asked for depends on whether the row being edited is new or existing.
            if (check)
                usage =
                        set.isEditingNewRow() ? "PURCHASE_APPLICATION_ADD"
                                : "PURCHASE_APPLICATION_MODIFY";

            if ((rs = SysOwnerUnitSelectDialog
                    .select(PurchaseApplicationFrame.this, set
                            .getBigDecimal("UNIT_ID"), types, uses, false, true,
                            usage)) == null)
                return null;

            deptRecord = rs.getRecord(0);

            Variant v = new Variant(Variant.STRING);

            v.setString(deptRecord.getField("UNIT_NUM").getString());

            return v;
        }
    }

    private class MasterDataSetEditListener extends EditAdapter {

        public void inserted(DataSet set) {
            // New rows always start with the signed-in owner unit taken from the consumer
            // environment.
            set.setBigDecimal("UNIT_ID", ownerId);

            set.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_CODE"));

            set.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer()
                    .getEnv("OWNER_NAME"));

            // Fills in the type only when exactly one type is available. With zero or several, it
            // is left for the user to pick.
            if (puaTypeDataSet.rowCount() == 1)
                set.setString("PUA_TYPE", puaTypeDataSet.getString("PUA_TYPE"));
        }
    }

    private class MasterDataSetEndUnitNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet set, Column column, Variant newVal) {
            // Clearing the end unit also clears the end warehouse, since the warehouse belongs to
            // that unit.
            if (newVal.getString().length() == 0) {
                newVal.setNull(1);
                set.setAssignedNull("END_UNIT_ID");
                set.setAssignedNull("END_UNIT_NAME");
                set.setAssignedNull("END_WAREH_ID");
                set.setAssignedNull("END_WAREH_NUM");
                set.setAssignedNull("END_WAREH_NAME");
            } else {
                if (endUnitRecord != null
                        && endUnitRecord.getField("UNIT_NUM").getString()
                                .equals(newVal.getString())) {
                    ;
                } else {
                    VariantHolder rs = new VariantHolder();

                    rs.value = new TransientRecordSet();

                    VariantHolder reason = new VariantHolder();

                    try {
                        if (SysUnitHelper.get(ownerId, newVal.toString(), "VE",
                                true, PurchaseApplicationFrame.this, rs, reason)) {
                            endUnitRecord = ((RecordSet) rs.value).getRecord(0);

                            newVal.setString(endUnitRecord
                                    .getField("UNIT_NUM").getString());
                        } else
                            throw new Exception((String) reason.value);
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                e.getMessage(), column, endUnitField);
                    }
                }

                set.setBigDecimal("END_UNIT_ID", endUnitRecord.getField(
                        "UNIT_ID").getNumber());

                set.setString("END_UNIT_NAME", endUnitRecord.getField(
                        "UNIT_NAME").getString());

                // A new end unit makes any previously chosen end warehouse invalid, because
                // warehouses are looked up under the end unit's id.
                set.setAssignedNull("END_WAREH_ID");

                set.setAssignedNull("END_WAREH_NUM");

                set.setAssignedNull("END_WAREH_NAME");

                // Cleared after use, so only a pick made in the selection dialog right before this
                // validate can skip the server lookup.
                endUnitRecord = null;
            }

            // Runs on both the clear path and the set path, so the status label follows every end
            // unit change.
            showRowStatus();
        }
    }

    private class MasterDataSetEndUnitNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet set, Column column) {
            RecordSet rs;
            String types = "VE", usage = null;

            if ((rs = SysOwnerUnitSelectDialog.select(
                    PurchaseApplicationFrame.this, ownerId, types, usage,
                    false, true)) == null)
                return null;

            endUnitRecord = rs.getRecord(0);

            Variant v = new Variant(Variant.STRING);

            v.setString(endUnitRecord.getField("UNIT_NUM").getString());

            return v;
        }
    }

    private class MasterDataSetEndWarehNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet set, Column column, Variant newVal)
                throws Exception {
            if (newVal.getString().length() == 0) {
                newVal.setNull(1);
                set.setAssignedNull("END_WAREH_ID");
                set.setAssignedNull("END_WAREH_NAME");
            } else {
                BigDecimal endUnitId = set.getBigDecimal("END_UNIT_ID");

                // The warehouse is resolved under the end unit, so an end unit must be set first.
                // Zero is treated the same as no unit.
                if (endUnitId == null || endUnitId.intValue() == 0) {
                    endUnitField.requestFocusInWindow();

                    throw new Exception(MessageFormat.format(DataModel
                            .getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                            DataModel.getDefault().getCaption(
                                    "END_UNIT.END_UNIT_NUM")));
                }

                if (endWarehRecord != null
                        && endWarehRecord.getField("UNIT_NUM").getString()
                                .equals(newVal.getString())) {
                    ;
                } else {
                    VariantHolder rs = new VariantHolder();

                    rs.value = new TransientRecordSet();

                    VariantHolder reason = new VariantHolder();

                    try {
                        if (SysUnitHelper.get(endUnitId, newVal.toString(),
                                endWarehOwnerType, true,
                                PurchaseApplicationFrame.this, rs, reason)) {
                            endWarehRecord = ((RecordSet) rs.value)
                                    .getRecord(0);

                            newVal.setString(endWarehRecord.getField(
                                    "UNIT_NUM").getString());
                        } else
                            throw new Exception((String) reason.value);
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                e.getMessage(), column, endWarehField);
                    }
                }

                set.setBigDecimal("END_WAREH_ID", endWarehRecord.getField(
                        "UNIT_ID").getNumber());

                set.setString("END_WAREH_NAME", endWarehRecord.getField(
                        "UNIT_NAME").getString());

                // Cleared so the next change to the warehouse number goes back to the server
                // unless the dialog has just set the record again.
                endWarehRecord = null;
            }
        }
    }

    private class MasterDataSetEndWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet set, Column column) {
            BigDecimal endUnitId = set.getBigDecimal("END_UNIT_ID");

            if (endUnitId == null || endUnitId.intValue() == 0) {
                // Clears leftover end unit and warehouse name values before the user is sent back
                // to the end unit field.
                set.setAssignedNull("END_UNIT_ID");
                set.setAssignedNull("END_WAREH_NAME");

                JOptionPane.showMessageDialog(PurchaseApplicationFrame.this,
                        MessageFormat.format(DataModel.getDefault()
                                .getSentence("MSG_FIELD_IS_REQUIRED"),
                                DataModel.getDefault().getCaption(
                                        "END_UNIT.END_UNIT_NUM")), getTitle(),
                        0);
                endUnitField.requestFocusInWindow();

                return null;
            }

            RecordSet rs;
            String types = endWarehOwnerType, usage = null;

            if ((rs = SysOwnerUnitSelectDialog.select(
                    PurchaseApplicationFrame.this, endUnitId, types, usage,
                    false, true)) == null)
                return null;

            endWarehRecord = rs.getRecord(0);

            Variant v = new Variant(Variant.STRING);

            v.setString(endWarehRecord.getField("UNIT_NUM").getString());

            return v;
        }
    }

    private class MasterDataSetProdCatIdColumnChangeLister extends
            ColumnChangeAdapter {
        public void validate(DataSet set, Column column, Variant newVal)
                throws Exception {
            String prodCatId = newVal.getString();

            if (prodCatId.length() == 0)
                set.setAssignedNull("PROD_CAT_NAME");
            else {
                // If the user declines clearing the detail rows, the old category id is put back
                // into the new value, which leaves the column unchanged.
                if (!confirmClearDetail(DataModel.getDefault().getCaption(
                        "PROD_CAT.PROD_CAT_ID"))) {
                    // Returning here skips the bound update below; the product panels keep the
                    // bound they already had.
                    newVal.setString(set.getString("PROD_CAT_ID"));

                    return;
                }

                if (prodCatRecord == null
                        || !prodCatRecord.getField("PROD_CAT_ID").getString()
                                .equals(prodCatId)) {
                    ProductCategory productCategory = (ProductCategory) new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(ProductCategory.class);

                    VariantHolder pPrcs = new VariantHolder();

                    pPrcs.value = new TransientRecordSet();

                    VariantHolder pMessage = new VariantHolder();

                    if (productCategory.get(prodCatId, pPrcs, pMessage)) {
                        prodCatRecord = ((RecordSet) pPrcs.value).getRecord(0);
                    } else {
                        throw new Exception((String) pMessage.value);
                    }
                }

                set.setString("PROD_CAT_NAME", prodCatRecord.getField(
                        "PROD_CAT_NAME").getString());

                // Cleared after use; a later edit with the same id fetches the category again
                // unless the selection dialog set it first.
                prodCatRecord = null;
            }

            // Limit the product inputs to the selected category
            conditionTree.setRoot(new ConditionJointNode("AND"));

            if (prodCatId.length() != 0) {
                // Adds a single leaf that limits products to PROD_CAT_ID with the given operator
                // code; the code is used here exactly as written.
                ConditionLeafNode node = new ConditionLeafNode("PROD_CAT_ID",
                        22, "LL");

                node.setString(prodCatId);
                conditionTree.addChildLast(conditionTree.getRoot(), node);
            }

            productInputPanel.setBound(conditionTree);

            productBxiInputPanel.setBound(conditionTree);
        }
    }

    private class MasterDataSetProdCatIdColumnCustomEditLister implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet set, Column column) {
            RecordSet rs;

            // A null result means the category picker was cancelled, and the column keeps its
            // value.
            if ((rs = (new ProductCategoryFrame()).select(
                    PurchaseApplicationFrame.this, false, false)) == null)
                return null;

            prodCatRecord = rs.getRecord(0);

            Variant v = new Variant(Variant.STRING);

            v.setString(prodCatRecord.getField("PROD_CAT_ID").getString());

            return v;
        }
    }

    private class MasterDataSetPuaTypeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet set, Column column, Variant pVar)
                throws Exception, DataSetException {
            if (!confirmClearDetail(DataModel.getDefault().getCaption(
                    "PUA.PUA_TYPE"))) {
                // Declining keeps the old type. The value is restored rather than rejected, so the
                // edit ends without an error.
                pVar.setString(set.getString("PUA_TYPE"));

                return;
            }
        }

        public void changed(DataSet set, Column column, Variant pVar) {
            // Runs only after validate has accepted the new type; the control settings come from
            // the row in puaTypeDataSet that matches the chosen type.
            puaTypeControl.load(pVar.getString(), puaTypeDataSet);

            // Copy the control settings of the chosen application type
            set.setString("PSX_TYPE", puaTypeControl.psxType);

            set.setString("RQD_CTRL", puaTypeControl.rqdCtrl);

            set.setString("BXI_ENABLED", BoolStr
                    .getString(puaTypeControl.bxiEnabled));

            set.setString("SLA_AUTO_GEN", BoolStr
                    .getString(puaTypeControl.slaAutoGen));

            set.setString("SLA_AUTO_CHK", BoolStr
                    .getString(puaTypeControl.slaAutoChk));

            // An empty category from the type control clears PROD_CAT_ID. A non-empty one sets it,
            // which in turn runs the category listener and its confirm prompt.
            if (puaTypeControl.prodCatId != null
                    && puaTypeControl.prodCatId.length() > 0)
                set.setString("PROD_CAT_ID", puaTypeControl.prodCatId);
            else
                set.setAssignedNull("PROD_CAT_ID");
        }
    }

}
