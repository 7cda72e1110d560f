package com.jalratro.crosslink.logistics.receiving.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import javax.swing.JCheckBox;

public class GoodsReceiptNoteFrame extends MasterDetailFrame {

    private JCheckBox spreadCheckBox;

    private JCheckBox detailAssisInputCheck;

    private ProductInputPanel productInputPanel;

    private PssInfoPanel pssInfoPanel;

    private JCheckBox checkBox;

    private JCheckBox detailAssisInfoCheckBox;

    private StorageDataSet uidDataSet;

    private Record colorRecord = null;

    private boolean suppressEvents = false;

    private Record productRecord = null;

    private Record bxiRecord = null;

    private boolean allowNegativeBox = false;

    private boolean detailStatusVisible = true;

    private String docClassCode;

    /**
     * Registered as a value-column change listener but reacts to nothing, so edits to that column
     * trigger no price or amount recalculation.
     */
    private class DetailDataSetValColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
        }
    }

    /**
     * Shows or hides the product input panel. Its unit scope is refreshed only when it becomes
     * visible.
     */
    private class DetailAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            productInputPanel.setVisible(detailAssisInputCheck.isSelected());
            if (productInputPanel.isVisible()) {
                updateUnitScope();
            }
        }
    }

    private class DetailDataSetUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updatePrices(column);
        }
    }

    private class DetailDataSetDiscRateColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updatePrices(column);
        }
    }

    /**
     * A final price change recalculates the related prices first and then the amounts.
     */
    private class DetailDataSetFnlPriceColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updatePrices(column);
            updateAmounts(column);
        }
    }

    /**
     * Shows or hides the PSS info panel. On becoming visible it refreshes the unit scope and
     * pushes the current row's info, so the panel never starts out stale.
     */
    private class DetailAssisInfoCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            pssInfoPanel.setVisible(detailAssisInfoCheckBox.isSelected());
            if (pssInfoPanel.isVisible()) {
                updateUnitScope();
                sendPssInfoEvent();
            }
        }
    }

    private class DetailDataSetMkUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updateAmounts(column);
        }
    }

    /**
     * Runs on every detail row move. PSS info is resent only when spreading is off. Row status is
     * shown when the master adopts UIDs or the status display flag is set.
     */
    private class DetailDataSetNavigationListener implements NavigationListener {
        public void navigated(NavigationEvent e) {
            if (!spreadCheckBox.isSelected()) {
                sendPssInfoEvent();
            }
            if (BoolStr.getBoolean(masterDataSet.getString("UID_ADOPTED"))
                    || detailStatusVisible) {
                showDetailStatus();
            }
        }
    }

    /**
     * Restricts the color picker to the row's product class when one is set, and offers all colors
     * otherwise. The picked record is kept in colorRecord so the COLOR_ID validator can use it
     * without a second lookup.
     */
    private class DetailDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataModel, Column column) {
            RecordSet rs;
            if (dataModel.isNull("PROD_CLS_ID")) {
                rs = ProductColorSelectDialog.select(GoodsReceiptNoteFrame.this,
                        null, false, false);
            } else { // !dataModel.isNull("PROD_CLS_ID")
                rs = ColorInProductSelectDialog.select(
                        GoodsReceiptNoteFrame.this, dataModel
                                .getBigDecimal("PROD_CLS_ID"), false);
            }
            if (rs != null) {
                colorRecord = rs.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(colorRecord.getField("COLOR_CODE").getString());
                return v;
            }
            return null;
        }
    }

    /**
     * The tax column recalculates amounts after each change, and its validator adjusts the value
     * before it is stored.
     */
    private class DetailDataSetTaxColumnChangeListener extends
            ColumnChangeAdapter {

        public void changed(DataSet dataModel, Column column, Variant newValue) {
            updateAmounts(column);
        }

        public void validate(DataSet dataModel, Column column,
                Variant newValue) throws Exception, DataSetException {

            // An empty tax becomes zero only when both VAL and TAX_RATE are present. Otherwise it
            // stays null.
            if (newValue.isNull()) {
                if (!dataModel.isNull("VAL") && !dataModel.isNull("TAX_RATE")) {
                    newValue.setBigDecimal(BigDecimal.ZERO);
                }
            } else if (newValue.getBigDecimal().abs().compareTo(
                    dataModel.getBigDecimal("VAL").abs()) >= 0) {
                newValue.setBigDecimal(new BigDecimal(dataModel.getBigDecimal(
                        "VAL").doubleValue()/2));
            }
        }
    }

    private class DetailDataSetQtyColumnChangeListener extends
            ColumnChangeAdapter {

        public void changed(DataSet dataModel, Column column, Variant newValue) {
            updateAmounts(column);
        }

        /**
         * A negative quantity is rejected unless allowNegativeBox is set. Any accepted value is
         * rounded half up to QTY_DIGIT places. With QTY_DIGIT 2, 1.235 becomes 1.24, and with 0,
         * 2.5 becomes 3.
         */
        public void validate(DataSet dataModel, Column column, Variant newValue) {

            if (!newValue.isNull()) {
                if (!allowNegativeBox) {
                    if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                        throw new DataSetException(
                                MessageFormat
                                        .format(
                                                DataModel
                                                        .getDefault()
                                                        .getSentence(
                                                                "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                                DataModel.getDefault()
                                                        .getCaption(
                                                                "STB_DTL.QTY"),
                                                0));
                    }
                }

                // QTY_DIGIT must already be filled by the product or class lookup. Otherwise
                // intValue is called on a missing value.
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                        dataModel.getBigDecimal("QTY_DIGIT").intValue(),
                        BigDecimal.ROUND_HALF_UP));
            }
        }
    }

    private class DetailDataSetAppPriceColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updatePrices(column);
        }
    }

    private class DetailDataSetUnitCostColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updateAmounts(column);
        }
    }

    private class DetailDataSetTaxRateColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            updateAmounts(column);
        }
    }

    /**
     * Fills class data from the chosen color. It does nothing when a product or class selection is
     * in flight, because those paths set the color themselves.
     */
    private class DetailDataSetColorIdColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataModel, Column column,
                Variant newValue) throws RemoteException {

            if (productRecord == null && bxiRecord == null
                    && !newValue.isNull()) {
                // A typed color without a picker selection is looked up by class and color ID,
                // which requires the class to be set first.
                if (colorRecord == null) {
                    if (dataModel.isNull("PROD_CLS_ID")) {
                        throw new ColumnRequiredException(dataModel
                                .getColumn("PROD_CLS_CODE"));
                    } else { // !dataModel.isNull("PROD_CLS_ID")
                        VariantHolder recordSet = new VariantHolder();
                        VariantHolder errorMessage = new VariantHolder();
                        if (!ProductColorHelper.get(new Object[] {
                                dataModel.getBigDecimal("PROD_CLS_ID"),
                                newValue.getBigDecimal() }, recordSet,
                                errorMessage)) {
                            throw new RuntimeException((String) errorMessage
                                    .value);
                        }

                        colorRecord = ((RecordSet) recordSet.value)
                                .getRecord(0);
                    }
                }
                // colorRecord is cleared in finally, so a failed fill cannot leak into the next
                // validation.
                try {
                    // 自动填写字段值
                    if (dataModel.isNull("PROD_CLS_ID")) {
                        dataModel
                                .setBigDecimal("PROD_CLS_ID", colorRecord
                                        .getField("PROD_CLS_ID").getNumber());
                        dataModel.setString("PROD_CLS_CODE", colorRecord
                                .getField("PROD_CLS_CODE").getString());
                        dataModel.setString("PROD_NAME", colorRecord.getField(
                                "PROD_NAME").getString());
                        dataModel.setString("UID_ADOPTED", colorRecord.getField("UID_ADOPTED").getString());
                        dataModel.setString("SPEC_GRP_ID", colorRecord.getField("SPEC_GRP_ID").getString());
                        dataModel.setBigDecimal("QTY_DIGIT", colorRecord.getField("QTY_DIGIT").getNumber());
                    }

                    // EDITION is overwritten only when the color has a single, non-null edition
                    // that differs from the current one.
                    String fillinEdition = BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION").getString())
                            || colorRecord.getField("EDITION").isNull()
                            || colorRecord.getField("EDITION").getString().equals(dataModel.getString("EDITION")) ? null
                            : colorRecord.getField("EDITION").getString();
                    if (fillinEdition != null) {
                        dataModel.setString("EDITION", fillinEdition);
                    }
                } finally {
                    colorRecord = null;
                }
            }
        }
    }

    /**
     * Product code validation. An empty code clears every product-derived column. While
     * suppressEvents is set, only pricing is applied. Otherwise the product is resolved and its
     * columns are copied in.
     */
    private class DetailDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataModel, Column column,
                Variant newValue) throws Exception {

            String code = newValue.getString();
            if (code.length() == 0) { //清空相关字段
                dataModel.setAssignedNull("PROD_ID");
                dataModel.setAssignedNull("PROD_CLS_ID");
                dataModel.setAssignedNull("PROD_CLS_CODE");
                dataModel.setAssignedNull("PROD_NAME");
                dataModel.setAssignedNull("UID_ADOPTED");
                dataModel.setAssignedNull("SPEC_GRP_ID");
                dataModel.setAssignedNull("QTY_DIGIT");
                DocProductClassColumnsExtender.clearExtendedColumnValues(
                        docClassCode, (StorageDataSet) dataModel);
                dataModel.setAssignedNull("COLOR_ID");
                dataModel.setAssignedNull("SPEC_ID");
                dataModel.setAssignedNull("EDITION");

                // Barcodes are cleared only on the detail data set, because other data sets
                // sharing this listener are not touched there.
                if (dataModel == detailDataSet) {
                    dataModel.setAssignedNull("INNER_BC");
                    dataModel.setAssignedNull("INTL_BC");
                }
            } else if (suppressEvents) { //只根据商品代码赋价格
                applyPricing(dataModel, false, code);
            } else {
                // Without a record from the picker, the code is resolved by number. The stored
                // value is then replaced by the canonical PROD_CODE, so input that differs from
                // the stored code ends up saved as the product's code.
                if (productRecord == null) {
                    VariantHolder getRs = new VariantHolder();
                    getRs.value = new TransientRecordSet();
                    VariantHolder errorMsg = new VariantHolder();
                    if (!ProductHelper.getByNumber(code,
                            true, GoodsReceiptNoteFrame.this, getRs, errorMsg)) {
                        throw new Exception((String) errorMsg.value);
                    }
                    productRecord = ((RecordSet) getRs.value).getRecord(0);
                    
                    newValue.setString(productRecord.getField("PROD_CODE").getString());
                }

                // productRecord is always cleared in finally, so a picker selection applies to
                // exactly one validation.
                try {
                    dataModel.setBigDecimal("PROD_ID", productRecord.getField("PROD_ID").getNumber());

                    dataModel.setBigDecimal("PROD_CLS_ID", productRecord.getField("PROD_CLS_ID").getNumber());
                    dataModel.setString("PROD_CLS_CODE", productRecord.getField("PROD_CLS_CODE").getString());
                    dataModel.setString("PROD_NAME", productRecord.getField("PROD_NAME").getString());
                    dataModel.setString("UID_ADOPTED", productRecord.getField("UID_ADOPTED").getString());
                    dataModel.setBigDecimal("QTY_DIGIT", productRecord.getField("QTY_DIGIT").getNumber());
                    dataModel.setString("SPEC_GRP_ID", productRecord.getField("SPEC_GRP_ID").getString());
                    DocProductClassColumnsExtender.fillInExtendedColumnValues(
                            docClassCode, (StorageDataSet) dataModel,
                            productRecord);

                    dataModel.setBigDecimal("COLOR_ID", productRecord.getField("COLOR_ID").getNumber());
                    dataModel.setBigDecimal("SPEC_ID", productRecord.getField("SPEC_ID").getNumber());
                    dataModel.setString("EDITION", productRecord.getField("EDITION").getString());
                    if (dataModel == detailDataSet) {
                        dataModel.setString("INNER_BC", productRecord.getField("INNER_BC").getString());
                        dataModel.setString("INTL_BC", productRecord.getField("INTL_BC").getString());
                    }

                    // Prices are applied only when the detail data set is the one shown in the
                    // detail table.
                    if (dataModel == detailDataSet
                            && detailTable.getDataSet() == detailDataSet) {
                        applyPricing(dataModel, false, newValue.getString());
                    }
                } finally {
                    productRecord = null;
                }
            }
        }
    }

    /**
     * Before a detail row is deleted, every UID row with the same PROD_ID is removed. This is
     * skipped while details are loading or while events are suppressed.
     */
    private class DetailDataSetEditListener extends EditAdapter {
        @Override
        public void deleting(DataSet dataModel) {
            if (suppressEvents) {
                return;
            }
            if ((Boolean) detailLoadings.get(detailDataSet)) {
                return;
            }
            // Setting suppressEvents while UID rows are deleted keeps those deletions from
            // re-entering this handler or other guarded listeners.
            suppressEvents = true;
            try {
                DataRow searchBy = new DataRow(uidDataSet, "PROD_ID");
                searchBy.setBigDecimal("PROD_ID", dataModel
                        .getBigDecimal("PROD_ID"));
                // The loop repeats until no UID row with the product ID remains, so duplicates are
                // removed as well.
                while (uidDataSet.locate(searchBy, 32)) {
                    uidDataSet.deleteRow();
                }
            } finally {
                suppressEvents = false;
            }
        }
    }

    /**
     * The picked product is stored in productRecord for the code validator. Only the code is
     * returned as the edited value.
     */
    private class DetailDataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataModel, Column column) {
            RecordSet rs;
            if ((rs = ProductSelectDialog.select(GoodsReceiptNoteFrame.this,
                    null, false, false)) != null) {
                productRecord = rs.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(rs.getRecord(0).getField("PROD_CODE").getString());

                return v;
            }
            return null;
        }
    }

    /**
     * The picked class is stored in bxiRecord. The class code validator skips the lookup when the
     * code still matches this record.
     */
    private class DetailDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataModel, Column column) {
            RecordSet rs;
            if ((rs = ProductClassSelectDialog.select(
                    GoodsReceiptNoteFrame.this, null, false, false)) != null) {
                bxiRecord = rs.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(bxiRecord.getField("PROD_CLS_CODE").getString());
                return v;
            }
            return null;
        }
    }

    private class DetailDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {
        public void validate(DataSet dataModel, Column column,
                Variant newValue) throws Exception {

            String code = newValue.getString();
            // During suppressed updates, class-based pricing is applied only when the row has no
            // unit price yet, so a price already set from the product code is kept.
            if (suppressEvents && dataModel.isNull("UNIT_PRICE")) { //只根据分类代码赋价格
                applyPricing(dataModel, true, code);
            } else if (productRecord == null && colorRecord == null
                    && !suppressEvents) {
                if (code.length() == 0) { //清空相关字段
                    dataModel.setAssignedNull("PROD_CLS_ID");
                    dataModel.setAssignedNull("PROD_NAME");
                    dataModel.setAssignedNull("UID_ADOPTED");
                    dataModel.setAssignedNull("SPEC_GRP_ID");
                    dataModel.setAssignedNull("QTY_DIGIT");
                    DocProductClassColumnsExtender.clearExtendedColumnValues(
                            docClassCode, (StorageDataSet) dataModel);
                    dataModel.setAssignedNull("COLOR_ID");
                    dataModel.setAssignedNull("EDITION");
                } else {
                    // A cached picker record is reused only while its code equals the entered one.
                    // A differing code forces a fresh lookup.
                    if (bxiRecord == null
                            || !bxiRecord.getField("PROD_CLS_CODE").getString()
                                    .equals(code)) {
                        VariantHolder recordSet = new VariantHolder();
                        recordSet.value = new TransientRecordSet[] { new TransientRecordSet(), null };

                        VariantHolder errorMessage = new VariantHolder();

                        if (!ProductClassHelper.get(code,
                                true, GoodsReceiptNoteFrame.this, recordSet, errorMessage)) {
                            throw new Exception((String) errorMessage.value);
                        }

                        bxiRecord = ((RecordSet[]) recordSet.value)[0]
                                .getRecord(0);
                        
                        // Writes the canonical class code back into the edited value.
                        newValue.setString(bxiRecord.getField("PROD_CLS_CODE")
                                .getString());
                    }

                    try {
                        // PROD_CLS_ID is set before pricing, and the cached record is cleared in
                        // finally even if the fill fails.
                        dataModel.setBigDecimal("PROD_CLS_ID", bxiRecord.getField("PROD_CLS_ID").getNumber());
                        applyPricing(dataModel, true, newValue.getString());
                        dataModel.setString("PROD_NAME", bxiRecord.getField("PROD_NAME").getString());
                        dataModel.setString("UID_ADOPTED", bxiRecord.getField("UID_ADOPTED").getString());
                        dataModel.setString("SPEC_GRP_ID", bxiRecord.getField("SPEC_GRP_ID").getString());
                        dataModel.setBigDecimal("QTY_DIGIT", bxiRecord.getField("QTY_DIGIT").getNumber());
                        DocProductClassColumnsExtender
                                .fillInExtendedColumnValues(docClassCode,
                                        (StorageDataSet) dataModel, bxiRecord);

                        // Color and edition are filled only for a class with a single, non-null
                        // color or edition. Multi-color or multi-edition classes leave the row's
                        // current values unchanged.
                        BigDecimal fillinColorId = BoolStr.getBoolean(
                                bxiRecord.getField("MULTI_COLOR").getString())
                                || bxiRecord.getField("COLOR_ID").isNull() ? null
                                : bxiRecord.getField("COLOR_ID").getNumber();
                        String fillinEdition = BoolStr.getBoolean(
                                bxiRecord.getField("MULTI_EDITION").getString())
                                || bxiRecord.getField("EDITION").isNull() ? null
                                : bxiRecord.getField("EDITION").getString();

                        if (fillinColorId != null) {
                            dataModel.setBigDecimal("COLOR_ID", fillinColorId);
                        }
                        if (fillinEdition != null) {
                            dataModel.setString("EDITION", fillinEdition);
                        }
                    } finally {
                        bxiRecord = null;
                    }
                }
            }
        }
    }

}
