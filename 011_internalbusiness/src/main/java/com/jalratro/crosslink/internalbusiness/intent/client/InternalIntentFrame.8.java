package com.jalratro.crosslink.internalbusiness.intent.client;
import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionTree;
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
import java.util.HashMap;
import java.util.ResourceBundle;
import javax.swing.JCheckBox;

public class InternalIntentFrame extends MasterDetailFrame {
    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(InternalIntentFrame.class
            .getPackage().getName() + ".Res");
    private ProductInputPanel productInputPanel;
    private PssInfoPanel pssInfoPanel;
    private JCheckBox classColorCheckBox;
    private JCheckBox assisInputCheckBox;
    private JCheckBox assisInfoCheckBox;
    private JdbLabel infoLabel2;
    
    /**
     * The condition tree is shared by the product and class selection dialogs. bxiSelectCondition
     * and bxiSelectParams also restrict typed lookups.
     */
    private ConditionTree conditionTree = new ConditionTree();
    private boolean negativeBoxAllowed = false;
    private String bxiSelectCondition = null;
    private HashMap<String, Object> bxiSelectParams = null;
    private String docType;
    /**
     * These records carry one selection from a custom editor to the matching column validator.
     * Each validator always nulls its record afterwards. A non-null record also tells the other
     * validators to skip their own lookups.
     */
    private Record productRecord = null;
    private Record bxiRecord = null;
    private Record colorRecord = null;
    private Record editionRecord = null;

    /**
     * Showing the stock info panel refreshes the warehouse scope and then the detail state. Hiding
     * it refreshes nothing.
     */
    private class DetailAssisInfoCheckItemListener implements ItemListener {
        @Override
		public void itemStateChanged(ItemEvent e) {
            pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());
            if (pssInfoPanel.isVisible()) {
                refreshWarehouseScope();
                refreshDetailState();
            }
        }
    }

    /**
     * Showing the product input panel refreshes the warehouse scope so its input uses the current
     * warehouses.
     */
    private class DetailAssisInputCheckItemListener implements ItemListener {
        @Override
		public void itemStateChanged(ItemEvent e) {
            productInputPanel.setVisible(assisInputCheckBox.isSelected());
            if (productInputPanel.isVisible()) {
                refreshWarehouseScope();
            }
        }
    }

    private class DetailDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        @Override
		public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;
            
            // Without a class, any color may be chosen, and the color validator then fills in the
            // class. With a class, the choice is limited to that class's colors.
            if (dataSet.isNull("PROD_CLS_ID")) { // $NON-NLS-1$
                rs = ProductColorSelectDialog.select(
                        InternalIntentFrame.this, null, false, false);
            } else {
                rs = ColorInProductSelectDialog.select(
                        InternalIntentFrame.this,
                        dataSet.getBigDecimal("PROD_CLS_ID"), false); // $NON-NLS-1$                
            }
            
            if (rs != null) {
                // Only the first selected row is used. It is kept for the COLOR_ID validator,
                // which consumes it and clears it.
                colorRecord = rs.getRecord(0);

                Variant result = new Variant(Variant.STRING);
                result.setString(colorRecord.getField("COLOR_CODE").getString());
                return result;
            }

            return null;
        }
    }

    private class DetailDataSetColorIdColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
		public void validate(DataSet dataSet, Column column,
                Variant proposedVariant) throws RemoteException {
            // Skipped while a product or class pick is writing COLOR_ID, since those flows already
            // set the class columns consistently.
            if (productRecord != null || bxiRecord != null) {
                return;
            }

            if (!proposedVariant.isNull()) {
                try {
                    // A typed color id needs a class to resolve against, so an empty class raises
                    // a required-column error on PROD_CLS_CODE. A color picked from the dialog
                    // arrives in colorRecord and skips this lookup.
                    if (colorRecord == null) {
                        if (dataSet.isNull("PROD_CLS_ID")) { // $NON-NLS-1$
                            throw new ColumnRequiredException(dataSet
                                    .getColumn("PROD_CLS_CODE")); // $NON-NLS-1$
                        }

                        VariantHolder rs = new VariantHolder();
                        VariantHolder errmsgHolder = new VariantHolder();

                        if (ProductColorHelper.get(new Object[] {
                                dataSet.getBigDecimal("PROD_CLS_ID"), // $NON-NLS-1$
                                proposedVariant.getBigDecimal() }, rs,
                                errmsgHolder)) {
                            colorRecord = ((RecordSet) rs.value).getRecord(0);
                        } else {
                            throw new RuntimeException((String) errmsgHolder.value);
                        }
                    }

                    // The class is filled from the color only when the row has none yet. This is
                    // the case when the color came from the class-independent color dialog.
                    if (dataSet.isNull("PROD_CLS_ID")) { // $NON-NLS-1$
                        dataSet.setBigDecimal("PROD_CLS_ID", //$NON-NLS-1$
                                colorRecord.getField("PROD_CLS_ID").getNumber()); // $NON-NLS-1$
                        dataSet.setString("PROD_CLS_CODE", //$NON-NLS-1$
                                colorRecord.getField("PROD_CLS_CODE").getString()); // $NON-NLS-1$
                        dataSet.setString("PROD_NAME", colorRecord //$NON-NLS-1$
                                .getField("PROD_NAME").getString()); // $NON-NLS-1$
                        dataSet.setString("SPEC_GRP_ID", colorRecord //$NON-NLS-1$
                                .getField("SPEC_GRP_ID").getString()); // $NON-NLS-1$
                        dataSet.setBigDecimal("QTY_DIGIT", colorRecord //$NON-NLS-1$
                                .getField("QTY_DIGIT").getNumber()); // $NON-NLS-1$
                    }

                    // Edition is overwritten only when the color's class has a single edition that
                    // differs from the current one. A multi-edition class, a missing edition, or
                    // an already matching value leaves EDITION unchanged.
                    String edition = BoolStr
                            .getBoolean(colorRecord.getField("MULTI_EDITION").getString()) || colorRecord //$NON-NLS-1$
                            .getField("EDITION").isNull() || colorRecord.getField("EDITION").getString() //$NON-NLS-1$ //$NON-NLS-2$
                            .equals(dataSet.getString("EDITION")) ? null : colorRecord //$NON-NLS-1$
                            .getField("EDITION").getString(); //$NON-NLS-1$
                    if (edition != null) {
                        dataSet.setString("EDITION", edition); //$NON-NLS-1$
                    }
                } finally {
                    // This one-shot handoff from the custom editor is always reset, even when the
                    // lookup throws.
                    colorRecord = null;
                }
            }
        }
    }

    private class DetailDataSetDiscRateColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
		public void changed(DataSet dataSet, Column column,
                Variant proposedVariant) {
            calcPriceFields(column);
        }
    }

    private class DetailDataSetEditionColumnCustomEditListener implements
            ColumnCustomEditListener {
        @Override
		public Variant customEdit(DataSet dataSet, Column column) {
            if (dataSet.isNull("PROD_CLS_ID")) { // $NON-NLS-1$
                return null;
            }

            RecordSet rs = EditionInProductSelectDialog.select(
                    InternalIntentFrame.this,
                    dataSet.getBigDecimal("PROD_CLS_ID"), // $NON-NLS-1$
                    false);

            if (rs != null) {
                // The picked edition record is kept in editionRecord. Returning null when there is
                // no class or the dialog is cancelled leaves EDITION unchanged.
                editionRecord = rs.getRecord(0);

                Variant result = new Variant(Variant.STRING);
                result
                        .setString(editionRecord.getField("EDITION").getString()); //$NON-NLS-1$
                return result;
            }

            return null;
        }
    }

    /**
     * A final-price change updates both the derived price fields and the amounts. A discount rate
     * or unit price change updates only the price fields, and a market unit price change only the
     * amounts.
     */
    private class DetailDataSetFnlPriceColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
		public void changed(DataSet dataSet, Column column,
                Variant proposedVariant) {
            calcPriceFields(column);
            calcAmounts(column);
        }
    }

    private class DetailDataSetMkUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
		public void changed(DataSet dataSet, Column column,
                Variant proposedVariant) {
            calcAmounts(column);
        }
    }

    private class DetailDataSetNavigationListener implements
            NavigationListener {
        @Override
		public void navigated(NavigationEvent e) {
            // While class/color mode is selected, moving between detail rows does not refresh the
            // detail state.
            if (!classColorCheckBox.isSelected()) {
                refreshDetailState();
            }
        }
    }

    private class DetailDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
		public void validate(DataSet dataSet, Column column,
                Variant proposedVariant) throws Exception {
            // Skipped while a product or color pick is filling the row, because those paths write
            // PROD_CLS_CODE themselves and must not trigger a second lookup.
            if (productRecord != null || colorRecord != null) {
                return;
            }

            String prodClsCode = proposedVariant.getString();

            // An empty class code clears every column derived from the class, including color and
            // edition, which belong to the class.
            if (prodClsCode.length() == 0) {
                dataSet.setAssignedNull("PROD_CLS_ID"); // $NON-NLS-1$
                dataSet.setAssignedNull("PROD_NAME"); // $NON-NLS-1$
                dataSet.setAssignedNull("SPEC_GRP_ID"); // $NON-NLS-1$
                dataSet.setAssignedNull("QTY_DIGIT"); // $NON-NLS-1$
                DocProductClassColumnsExtender
                        .clearExtendedColumnValues(docType, (StorageDataSet) dataSet);
                dataSet.setAssignedNull("COLOR_ID"); // $NON-NLS-1$
                dataSet.setAssignedNull("EDITION"); // $NON-NLS-1$
            } else {

                try {
                    // A null bxiRecord means the class code was typed, so it is resolved through
                    // ProductClassHelper. A dialog pick has already filled bxiRecord in the custom
                    // editor. The canonical code then replaces the proposed value, so a partial
                    // entry is stored as the full code.
                    if (bxiRecord == null) {
                        VariantHolder rs = new VariantHolder();
                        // The helper is given a two-slot array, and only slot 0 is read back as
                        // the matched class.
                        rs.value = new RecordSet[2];
                        ((RecordSet[]) rs.value)[0] = new TransientRecordSet();

                        VariantHolder errmsgHolder = new VariantHolder();

                        if (ProductClassHelper.getEr(bxiSelectCondition,
                                bxiSelectParams, prodClsCode, true, InternalIntentFrame.this,
                                rs, errmsgHolder)) {
                            bxiRecord = ((RecordSet[]) rs.value)[0]
                                    .getRecord(0);

                            prodClsCode = bxiRecord.getField("PROD_CLS_CODE").getString(); //$NON-NLS-1$
                            proposedVariant.setString(prodClsCode);
                        } else {
                            throw new Exception((String) errmsgHolder.value);
                        }
                    }

                    String prodCatId = masterDataSet.getString("PROD_CAT_ID"); // $NON-NLS-1$

                    // A master category restricts detail lines to classes whose category id starts
                    // with it. For example, master "01" accepts "0102" but rejects "02". An empty
                    // master category accepts any class.
                    if (prodCatId.length() != 0
                            && !bxiRecord.getField("PROD_CAT_ID").getString().startsWith(prodCatId)) { // $NON-NLS-1$
                        throw new Exception(MessageFormat.format(resourceBundle
                                .getString("MSG_UNMATCH_PROD_CAT_ID"), //$NON-NLS-1$
                                new Object[] { proposedVariant.getString(),
                                        prodCatId }));
                    }

                    dataSet.setBigDecimal("PROD_CLS_ID", //$NON-NLS-1$
                            bxiRecord.getField("PROD_CLS_ID").getNumber()); // $NON-NLS-1$
                    
                    // The price is applied after PROD_CLS_ID is set and before the remaining
                    // descriptive columns are filled.
                    applyPrice(dataSet);

                    dataSet.setString("PROD_NAME", bxiRecord.getField( //$NON-NLS-1$
                            "PROD_NAME").getString()); // $NON-NLS-1$
                    dataSet.setString("SPEC_GRP_ID", bxiRecord.getField( //$NON-NLS-1$
                            "SPEC_GRP_ID").getString()); // $NON-NLS-1$
                    dataSet.setBigDecimal("QTY_DIGIT", bxiRecord.getField( //$NON-NLS-1$
                            "QTY_DIGIT").getNumber()); // $NON-NLS-1$
                    DocProductClassColumnsExtender.fillInExtendedColumnValues(
                            docType, (StorageDataSet) dataSet, bxiRecord);

                    // A color is filled in only when the class has a single color, meaning
                    // MULTI_COLOR is false and COLOR_ID is present. Otherwise the existing
                    // COLOR_ID is left alone for the user to choose. Edition follows the same rule
                    // with MULTI_EDITION.
                    BigDecimal colorId = BoolStr
                            .getBoolean(bxiRecord.getField("MULTI_COLOR").getString()) || bxiRecord.getField( //$NON-NLS-1$
                            "COLOR_ID").isNull() ? null : bxiRecord.getField( //$NON-NLS-1$
                            "COLOR_ID").getNumber(); //$NON-NLS-1$

                    String edition = BoolStr
                            .getBoolean(bxiRecord.getField("MULTI_EDITION").getString()) || bxiRecord.getField( //$NON-NLS-1$
                            "EDITION").isNull() ? null : bxiRecord.getField( //$NON-NLS-1$
                            "EDITION").getString(); //$NON-NLS-1$

                    if (colorId != null) {
                        dataSet.setBigDecimal("COLOR_ID", colorId); //$NON-NLS-1$
                    }

                    if (edition != null) {
                        dataSet.setString("EDITION", edition); //$NON-NLS-1$
                    }
                } finally {
                    // Cleared whether or not validation succeeds, so the next typed class code is
                    // looked up again instead of reusing this record.
                    bxiRecord = null;
                }
            }
        }
    }

    private class DetailDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        @Override
		public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;

            if ((rs = ProductClassSelectDialog
                    .selectEr(InternalIntentFrame.this, bxiSelectCondition,
                            bxiSelectParams, conditionTree, null, false,
                            false)) != null) {
                // The picked class is handed to the PROD_CLS_CODE validator through bxiRecord, so
                // that validator skips its own lookup.
                bxiRecord = rs.getRecord(0);

                Variant result = new Variant(Variant.STRING);
                result.setString(bxiRecord.getField("PROD_CLS_CODE").getString()); //$NON-NLS-1$
                return result;
            }

            return null;
        }
    }

    private class DetailDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
		public void validate(DataSet dataSet, Column column,
                Variant proposedVariant) throws Exception {
            String prodCode = proposedVariant.getString();

            // An empty product code clears the product and everything derived from it, including
            // SPEC_ID, which only a full product sets.
            if (prodCode.length() == 0) {
                dataSet.setAssignedNull("PROD_ID"); // $NON-NLS-1$
                dataSet.setAssignedNull("PROD_CLS_ID"); // $NON-NLS-1$
                dataSet.setAssignedNull("PROD_CLS_CODE"); // $NON-NLS-1$
                dataSet.setAssignedNull("PROD_NAME"); // $NON-NLS-1$
                dataSet.setAssignedNull("SPEC_GRP_ID"); // $NON-NLS-1$
                dataSet.setAssignedNull("QTY_DIGIT"); // $NON-NLS-1$
                DocProductClassColumnsExtender
                        .clearExtendedColumnValues(docType, (StorageDataSet) dataSet);
                dataSet.setAssignedNull("COLOR_ID"); // $NON-NLS-1$
                dataSet.setAssignedNull("SPEC_ID"); // $NON-NLS-1$
                dataSet.setAssignedNull("EDITION"); // $NON-NLS-1$
            } else {
                // A null productRecord means the code was typed rather than picked, so the product
                // is looked up here. After a dialog pick, the record set by the custom editor is
                // used as is.
                if (productRecord == null) { // 输入模式下的触发;
                    VariantHolder rs = new VariantHolder();
                    rs.value = new TransientRecordSet();

                    VariantHolder errmsgHolder = new VariantHolder();

                    if (ProductHelper.getByNumberEr(bxiSelectCondition, bxiSelectParams,
                            prodCode, true, InternalIntentFrame.this, rs,
                            errmsgHolder)) {
                        productRecord = ((RecordSet) rs.value).getRecord(0);

                        prodCode = productRecord.getField("PROD_CODE").getString(); //$NON-NLS-1$
                        proposedVariant.setString(prodCode);
                    } else {
                        throw new Exception((String) errmsgHolder.value);
                    }
                }

                try {
                    String prodCatId = masterDataSet.getString("PROD_CAT_ID"); // $NON-NLS-1$

                    if (prodCatId.length() != 0
                            && !productRecord.getField("PROD_CAT_ID").getString() // $NON-NLS-1$
                                    .startsWith(prodCatId)) {
                        throw new Exception(MessageFormat.format(resourceBundle
                                .getString("MSG_UNMATCH_PROD_CAT_ID"), //$NON-NLS-1$
                                new Object[] { proposedVariant.getString(),
                                        prodCatId }));
                    }

                    dataSet.setBigDecimal("PROD_ID", productRecord.getField( //$NON-NLS-1$
                            "PROD_ID").getNumber()); //$NON-NLS-1$
                    dataSet.setBigDecimal("PROD_CLS_ID", productRecord.getField( //$NON-NLS-1$
                            "PROD_CLS_ID").getNumber()); // $NON-NLS-1$
                    dataSet.setString("PROD_CLS_CODE", productRecord.getField( //$NON-NLS-1$
                            "PROD_CLS_CODE").getString()); // $NON-NLS-1$
                    dataSet.setString("PROD_NAME", productRecord.getField( //$NON-NLS-1$
                            "PROD_NAME").getString()); // $NON-NLS-1$
                    dataSet.setBigDecimal("QTY_DIGIT", productRecord.getField( //$NON-NLS-1$
                            "QTY_DIGIT").getNumber()); // $NON-NLS-1$
                    dataSet.setString("SPEC_GRP_ID", productRecord.getField( //$NON-NLS-1$
                            "SPEC_GRP_ID").getString()); // $NON-NLS-1$
                    DocProductClassColumnsExtender.fillInExtendedColumnValues(
                            docType, (StorageDataSet) dataSet, productRecord);
                    dataSet.setBigDecimal("COLOR_ID", productRecord.getField( //$NON-NLS-1$
                            "COLOR_ID").getNumber()); // $NON-NLS-1$
                    dataSet.setBigDecimal("SPEC_ID", productRecord.getField( //$NON-NLS-1$
                            "SPEC_ID").getNumber()); // $NON-NLS-1$
                    dataSet.setString("EDITION", productRecord.getField( //$NON-NLS-1$
                            "EDITION").getString()); // $NON-NLS-1$
                    
                    // Price is applied only when the row belongs to the detail data set shown in
                    // the detail table. Product codes entered through other data sets, such as the
                    // input panel, get product fields but no price.
                    if (dataSet == detailDataSet && detailTable.getDataSet()==detailDataSet) { // 仅对单据行输入有效;
                    	applyPrice(dataSet);
                    }
                } finally {
                    // Cleared in finally so a failed validation cannot leave a stale record that
                    // later edits would take as a fresh pick. While productRecord is set, the
                    // class-code and color validators return early, so the columns written above
                    // are not looked up again.
                    productRecord = null;
                }
            }
        }
    }

    private class DetailDataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        @Override
		public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;

            if ((rs = ProductSelectDialog.selectEr(InternalIntentFrame.this,
                    bxiSelectCondition, bxiSelectParams, conditionTree, null,
                    false, false)) != null) {
                // The picked product is handed to the PROD_CODE validator through productRecord,
                // so that validator skips getByNumberEr.
                productRecord = rs.getRecord(0);

                Variant result = new Variant(Variant.STRING);
                result.setString(productRecord.getField("PROD_CODE").getString()); //$NON-NLS-1$
                return result;
            }

            return null;
        }
    }

    private class DetailDataSetQtyColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
		public void changed(DataSet dataSet, Column column,
                Variant proposedVariant) {
            calcAmounts(column);
        }

        @Override
		public void validate(DataSet dataSet, Column column,
                Variant proposedVariant) {
            if (!proposedVariant.isNull()) {
                // Quantity is rounded half-up to the class's QTY_DIGIT decimals. For example,
                // 2.345 with QTY_DIGIT 2 becomes 2.35. QTY_DIGIT must be set, so a class or
                // product is expected before quantity is entered.
                proposedVariant.setBigDecimal(proposedVariant.getBigDecimal() // $NON-NLS-1$
                        .setScale(dataSet.getBigDecimal("QTY_DIGIT") // $NON-NLS-1$
                                .intValue(), BigDecimal.ROUND_HALF_UP));

                // Negative quantities are rejected unless negativeBoxAllowed is set.
                if (!negativeBoxAllowed
                        && proposedVariant.getBigDecimal().compareTo(
                                BigDecimal.ZERO) < 0) {
                    throw new DataSetException(
                            MessageFormat.format(
                                    DataModel.getDefault().getSentence(
                                            "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), //$NON-NLS-1$
                                    new Object[] {
                                            DataModel
                                                    .getDefault()
                                                    .getCaption(
                                                            "IBI_DTL.QTY"), 0 })); //$NON-NLS-1$
                }
            }
        }
    }

    private class DetailDataSetTaxColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
		public void changed(DataSet dataSet, Column column,
                Variant proposedVariant) {
            calcAmounts(column);
        }

        @Override
		public void validate(DataSet dataSet, Column column,
                Variant proposedVariant) throws Exception, DataSetException {
            // A cleared tax becomes zero when both VAL and TAX_RATE are present, and otherwise
            // stays null.
            if (proposedVariant.isNull()) {
                if (!dataSet.isNull("VAL") && !dataSet.isNull("TAX_RATE")) { //$NON-NLS-1$ //$NON-NLS-2$                    
                    proposedVariant.setBigDecimal(BigDecimal.ZERO);
                }
            } else if (proposedVariant.getBigDecimal().abs().compareTo(
                    dataSet.getBigDecimal("VAL").abs()) >= 0) { //$NON-NLS-1$
                proposedVariant.setBigDecimal(new BigDecimal(dataSet
                        .getBigDecimal("VAL").doubleValue() / 2)); //$NON-NLS-1$
            }
        }
    }

    private class DetailDataSetTaxRateColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
		public void changed(DataSet dataSet, Column column,
                Variant proposedVariant) {
            calcAmounts(column);
        }
    }

    private class DetailDataSetUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {
        @Override
		public void changed(DataSet dataSet, Column column,
                Variant proposedVariant) {
            calcPriceFields(column);
        }
    }

}
