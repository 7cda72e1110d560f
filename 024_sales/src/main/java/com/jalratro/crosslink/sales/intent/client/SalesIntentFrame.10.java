package com.jalratro.crosslink.sales.intent.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.intf.ProductCategory;
import com.jalratro.crosslink.product.document.client.ProductHelper;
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
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SalesIntentFrame extends MasterDetailFrame {
    
    private static ResourceBundle resourceBundle = //
            ResourceBundle.getBundle(SalesIntentFrame.class.getPackage()
                    .getName()
                    + ".Res");

    private Record prodCatRecord = null;

    private Record delivWarehRecord = null;

    private Record rcvWarehRecord = null;

    private Record extraRecord = null;

    private Record productRecord = null;

    private String restrictionType = null;

    private HashMap<String, Object> selectParams = null;

    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

    // Scope of the unit access restriction, e.g. "WAREHOUSE" or "VENDEE AND WAREHOUSE"
    private String restrictScope = "";

    private JPanel bxiPanel;

    private JdbTextField amountTextField;

    private JdbTextField vendeeNumField;

    private JPanel buttonPanel;

    private ProductInputPanel productInputPanel;

    private PssInfoPanel pssInfoPanel;

    private JCheckBox spreadCheckBox;

    private JdbLabel infoLabel;

    private JdbTextField rcvWarehNumField;

    private JdbTextField delivWarehNumField;

    private StorageDataSet sliTypeDataSet;

    private TdDataSet detailTdDataSet;

    private TdDataSet bxiTdDataSet;

    private ProductBxiInputPanel productBxiInputPanel;

    private JCheckBox autoCheckBox;

    private JLabel captionLabel;

    private JLabel remarkLabel;

    private PuiTypeControl puiTypeControl = new PuiTypeControl();

    private ConditionTree conditionTree = new ConditionTree();

    private class DetailSpreadedCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            try{
                detailTable.getDataSet().post();
            }catch (DataSetException dse) {
                // A failed post leaves the row as it was, so the checkbox is flipped back to keep
                // it in step with the table's data set; the error goes to registered exception
                // listeners, or is rethrown when none exist.
                spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(detailDataSet, detailTable, dse));
                } else
                    throw dse;
                return;
            }
            if (spreadCheckBox.isSelected()) {
                // When spread, the table edits through the TD wrapper and the wrapper is
                // registered for this detail set; unchecking undoes all three steps so no stale
                // mapping remains.
                detailTdDataSet.setDataSet(detailDataSet);
                detailTable.setDataSet(detailTdDataSet);
                detailTdDataSets.put(detailDataSet, detailTdDataSet);
            } else {
                detailTdDataSet.setDataSet(null);
                detailTable.setDataSet(detailDataSet);
                detailTdDataSets.remove(detailDataSet);
            }
            pssInfoPanel.setDetailVisible(spreadCheckBox.isSelected());
            // Re-positioning on the current row after swapping the table's data set makes the
            // table and the info panel follow the row that was being edited.
            detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
            showDetailStatus();
        }
    }

    private class DetailTdDataSetNavigationListener implements
            NavigationListener {
        public void navigated(NavigationEvent e) {
            // Product information follows navigation only while the spread view is active.
            if (spreadCheckBox.isSelected()) {
                sendProductEvent();
            }
        }
    }

    private class DetailTdDataSetTdKeysValidateListener implements
            TdKeysValidateListener {
        public void validate(TdDataSet dataSet, ReadWriteRow row) {
            // Without both a class code and a spec number no product can be resolved, so the
            // product code is cleared instead of looked up.
            if ((row.getString("PROD_CLS_CODE").length() == 0)
                    || (row.getString("SPEC_NUM").length() == 0)) {
                dataSet.getDataSet().setAssignedNull("PROD_CODE");
                return;
            }

            VariantHolder recordSet = new VariantHolder();
            recordSet.value = new TransientRecordSet();
            VariantHolder exceptionMessage = new VariantHolder();
            // The lookup key is class code, color code, spec number and edition; the spec number
            // is passed with a leading "#".
            Object[] values = new Object[] {
                    row.getString("PROD_CLS_CODE"),
                    row.getString("COLOR_CODE"),
                    "#" + row.getString("SPEC_NUM"),
                    row.getString("EDITION") };
            try {
                if (!ProductHelper.getByNumberEr(restrictionType, selectParams,
                        values, false, null, recordSet, exceptionMessage)) {
                    throw new Exception((String) exceptionMessage.value);
                }
                productRecord = ((RecordSet) recordSet.value).getRecord(0);
                dataSet.getDataSet().setString("PROD_CODE",
                        productRecord.getField("PROD_CODE").getString());
            } catch (Exception e) {
                // Any lookup failure surfaces as a DataSetException so the data set rejects the
                // key edit.
                throw new DataSetException(e.getMessage());
            }

        }
    }

    private class MasterDataSetProdCatIdColumnChangeLister extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant variant)
                throws Exception {
            String value = variant.getString();
            String prodCatName = null;
            if (value.length() == 0) {
                dataSet.setAssignedNull("PROD_CAT_NAME");
            } else {
                // Changing the category requires confirming that detail rows are cleared; on
                // refusal the old value is put back into the variant.
                if (!confirmAndClearDetail(DataModel.getDefault().getCaption(
                        "PROD_CAT.PROD_CAT_ID"))) {
                    variant.setString(dataSet.getString("PROD_CAT_ID"));
                    return;
                }
                // A record picked in the custom editor is reused when its id matches the typed
                // value, avoiding a server call; otherwise the category is fetched by id.
                if ((prodCatRecord == null)
                        || ((!(prodCatRecord.getField("PROD_CAT_ID").getString()
                                .equals(value))))) {
                    ProductCategory service = (ProductCategory) new RMIProxy(
                            Consumer.getDefaultConsumer().getSession())
                            .newStub(ProductCategory.class);
                    VariantHolder recordSet = new VariantHolder();
                    recordSet.value = new TransientRecordSet();
                    VariantHolder exceptionMessage = new VariantHolder();
                    if (!service.get(value, recordSet, exceptionMessage)) {
                        throw new Exception((String) exceptionMessage.value);
                    }
                    prodCatRecord = ((RecordSet) recordSet.value).getRecord(0);
                }
                prodCatName = prodCatRecord.getField("PROD_CAT_NAME")
                        .getString();
                dataSet.setString("PROD_CAT_NAME", prodCatName);
                // The cached record is dropped after use so a later edit never reuses a stale
                // selection.
                prodCatRecord = null;
            }

            // 头信息中指定产品品类后,设置头信息中存放的产品品类过滤条件
            conditionTree.setRoot(new ConditionJointNode("AND"));
            if (value.length() != 0) {
                ConditionLeafNode node = new ConditionLeafNode("PROD_CAT_ID",
                        22, "LL");
                node.setString(value);
                conditionTree.addChildLast(conditionTree.getRoot(), node);
            }
            productInputPanel.setBound(conditionTree);
            productBxiInputPanel.setBound(conditionTree);
        }
    }

    private class MasterDataSetProdCatIdColumnCustomEditLister implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet selectedRecordSet = null;
            if ((selectedRecordSet = new ProductCategoryFrame().select(
                    SalesIntentFrame.this, false, false)) != null) {
                prodCatRecord = selectedRecordSet.getRecord(0);
                Variant returnVariant = new Variant(16);
                returnVariant.setString(prodCatRecord.getField("PROD_CAT_ID")
                        .getString());
                return returnVariant;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetRcvWarehNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant variant) {
            BigDecimal vendeeId = dataSet.getBigDecimal("VENDEE_ID");
            // A receiving warehouse belongs to the vendee, so nothing is looked up until a vendee
            // is chosen; a zero id counts as not chosen.
            if ((vendeeId == null) || (vendeeId.intValue() == 0)) {
                JOptionPane.showMessageDialog(SalesIntentFrame.this, //
                        resourceBundle.getString("MSG_NOT_SELECT_VENDEE"), //
                        getTitle(), 0);
                vendeeNumField.requestFocusInWindow();
                return;
            }
            if (variant.getString().length() == 0) {
                // An empty number is stored as null and the derived id and name are cleared with
                // it.
                variant.setNull(1);
                dataSet.setAssignedNull("RCV_WAREH_ID");
                dataSet.setAssignedNull("RCV_WAREH_NAME");
                return;
            }
            // The record set by the custom editor is reused only when its number matches what was
            // entered; otherwise the warehouse is looked up under the vendee.
            if (((rcvWarehRecord == null) || ((!(rcvWarehRecord.getField("UNIT_NUM")
                    .getString().equals(variant.getString())))))) {
                VariantHolder recordSet = new VariantHolder();
                recordSet.value = new TransientRecordSet();
                VariantHolder exceptionMessage = new VariantHolder();
                try {
                    if (!SysUnitHelper.get(vendeeId, variant.toString(), "WH",
                            true, SalesIntentFrame.this, recordSet,
                            exceptionMessage)) {
                        throw new Exception((String) exceptionMessage.value);
                    }
                    rcvWarehRecord = ((RecordSet) (recordSet.value)).getRecord(0);
                    // The variant is overwritten with the number from the server so the stored
                    // value matches the unit record.
                    variant.setString(rcvWarehRecord.getField("UNIT_NUM")
                            .getString());
                } catch (Exception e) {
                    // Failures are reported against the warehouse field, so focus can be returned
                    // there.
                    throw new DataAwareException(
                            1004, e
                                    .getMessage(), column, rcvWarehNumField);
                }
            }
            dataSet.setBigDecimal("RCV_WAREH_ID", rcvWarehRecord.getField("UNIT_ID")
                    .getNumber());
            dataSet.setString("RCV_WAREH_NAME", rcvWarehRecord.getField(
                    "UNIT_NAME").getString());
            // Cleared after copying so the next edit always checks afresh.
            rcvWarehRecord = null;
        }
    }

    private class MasterDataSetRcvWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            BigDecimal vendeeId = dataSet.getBigDecimal("VENDEE_ID");
            if ((vendeeId == null) || (vendeeId.intValue() == 0)) {
                // Derived warehouse fields are cleared before warning, so they never remain from
                // an earlier vendee.
                dataSet.setAssignedNull("RCV_WAREH_ID");
                dataSet.setAssignedNull("RCV_WAREH_NAME");
                JOptionPane.showMessageDialog(SalesIntentFrame.this, //
                        resourceBundle.getString("MSG_NOT_SELECT_VENDEE"), //
                        getTitle(), 0);
                vendeeNumField.requestFocusInWindow();
                return null;
            }

            RecordSet selectedRecordSet = null;
            if ((selectedRecordSet = SysOwnerUnitSelectDialog.select(
                    SalesIntentFrame.this, vendeeId, "WH", null, false, true)) != null) {
                rcvWarehRecord = selectedRecordSet.getRecord(0);
                Variant returnVariant = new Variant(16);
                returnVariant
                        .setString(rcvWarehRecord.getField("UNIT_NUM").getString());
                return returnVariant;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetDelivWarehNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant variant) {
            if (variant.getString().length() == 0) {
                variant.setNull(1);
                dataSet.setAssignedNull("DELIV_WAREH_ID");
                dataSet.setAssignedNull("DELIV_WAREH_NAME");
                return;
            }
            if (((delivWarehRecord == null) || ((!(delivWarehRecord.getField("UNIT_NUM")
                    .getString().equals(variant.getString())))))) {
                VariantHolder recordSet = new VariantHolder();
                recordSet.value = new TransientRecordSet();
                VariantHolder exceptionMessage = new VariantHolder();
                try {
                    // The delivering warehouse is looked up among the owner's units rather than
                    // the vendee's.
                    if (!SysUnitHelper.get(ownerId, variant.toString(), "WH",
                            true, SalesIntentFrame.this, recordSet,
                            exceptionMessage)) {
                        throw new Exception((String) exceptionMessage.value);
                    }
                    delivWarehRecord = ((RecordSet) (recordSet.value)).getRecord(0);
                    variant.setString(delivWarehRecord.getField("UNIT_NUM")
                            .getString());
                } catch (Exception e) {
                    throw new DataAwareException(
                            1004, e
                                    .getMessage(), column, delivWarehNumField);
                }
            }
            dataSet.setBigDecimal("DELIV_WAREH_ID", delivWarehRecord.getField(
                    "UNIT_ID").getNumber());
            dataSet.setString("DELIV_WAREH_NAME", delivWarehRecord.getField(
                    "UNIT_NAME").getString());
            delivWarehRecord = null;
            // The product panels are told the new delivering warehouse so their input works
            // against that unit.
            productInputPanel.setUnitId(masterDataSet
                    .getBigDecimal("DELIV_WAREH_ID"));
            productBxiInputPanel.setUnitId(masterDataSet
                    .getBigDecimal("DELIV_WAREH_ID"));
        }
    }

    private class MasterDataSetDelivWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet selectedRecordSet = null;
            boolean restrictSource = false;
            // Selection is restricted only for these two scopes; the restriction key differs for
            // new rows and for edits of existing ones.
            if (restrictScope.equals("WAREHOUSE")
                    || restrictScope.equals("VENDEE AND WAREHOUSE")) {
                restrictSource = true;
            }
            if ((selectedRecordSet = SysOwnerUnitSelectDialog.select(
                    SalesIntentFrame.this, ownerId, "WH", null, false,
                    true, (restrictSource) ? (dataSet
                            .isEditingNewRow() ? "SALES_INTENT_ADD"
                            : "SALES_INTENT_MODIFY") : null)) != null) {
                delivWarehRecord = selectedRecordSet.getRecord(0);
                Variant returnVariant = new Variant(16);
                returnVariant
                        .setString(delivWarehRecord.getField("UNIT_NUM").getString());
                return returnVariant;
            } else {
                return null;
            }
        }
    }

    private class MasterDataSetEditListener extends EditAdapter {
        public void inserted(DataSet dataSet) {
            // New rows take the owning unit from the session environment.
            dataSet.setBigDecimal("UNIT_ID", ownerId);
            dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
            // The sales intent type is filled in automatically only when exactly one type is
            // available.
            if (sliTypeDataSet.rowCount() == 1) {
                dataSet.setString("SLI_TYPE", sliTypeDataSet
                        .getString("SLI_TYPE"));
            }
        }
    }

    private class MasterDataSetSliTypeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue)
                throws Exception, DataSetException {
            // Changing the type requires confirming that detail rows are cleared; on refusal the
            // old type is restored.
            if (!confirmAndClearDetail(DataModel.getDefault().getCaption(
                    "SLI.SLI_TYPE"))) {
                newValue.setString(dataSet.getString("SLI_TYPE"));
            }
        }

        @Override
        public void changed(DataSet dataSet, Column column, Variant variant) {
            // The chosen type drives the order flags, the requirement control and the default
            // category; a blank category from the type clears the field.
            puiTypeControl.loadType(variant.getString(), sliTypeDataSet);
            dataSet.setString("PSI_TYPE", puiTypeControl.psiType);
            dataSet.setString("SLI_AUTO_GEN",
                    BoolStr.getString(puiTypeControl.sliAutoGen));
            dataSet.setString("SLI_AUTO_CHK",
                    BoolStr.getString(puiTypeControl.sliAutoChk));
            dataSet.setString("PUI_AUTO_GEN",
                    BoolStr.getString(puiTypeControl.puiAutoGen));
            dataSet.setString("PUI_AUTO_CHK",
                    BoolStr.getString(puiTypeControl.puiAutoChk));
            dataSet.setString("BXI_ENABLED",
                    BoolStr.getString(puiTypeControl.bxiEnabled));
            dataSet.setString("RQD_CTRL", puiTypeControl.rqdCtrl);
            if ((puiTypeControl.prodCatId != null)
                    && (puiTypeControl.prodCatId.length() > 0)) {
                dataSet.setString("PROD_CAT_ID", puiTypeControl.prodCatId);
            } else {
                dataSet.setAssignedNull("PROD_CAT_ID");
            }
            showRowStatus();
        }
    }

    private class MasterDataSetRqdCtrlColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            // Changing the requirement control clears the requirement dates that depend on it.
            clearRequiredDates(column);
            showRowStatus();
        }
    }

    private class MasterDataSetBxiEnabledColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            // Ordinary detail rows and box rows exclude each other: enabling box entry empties the
            // detail rows, disabling it empties the box rows.
            if (BoolStr.getBoolean(newValue.getString())) {
                detailDataSet.deleteAllRows();
            } else {
                bxiTdDataSet.deleteAllRows();
            }
            // When box entry is turned on while the ordinary detail tab is showing, the box tab is
            // brought forward.
            if (BoolStr.getBoolean(newValue.getString())
                    && (detailPane.getSelectedComponent() == detailPanel)) {
                detailPane.setSelectedComponent(bxiPanel);
            }
            showRowStatus();
        }
    }
}
