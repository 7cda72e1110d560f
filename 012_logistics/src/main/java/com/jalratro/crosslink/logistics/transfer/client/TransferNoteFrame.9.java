package com.jalratro.crosslink.logistics.transfer.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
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
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import javax.swing.JLabel;

public class TransferNoteFrame extends MasterDetailFrame {
    private static final String QTY_DIGIT_COLUMN_NAME = "QTY_DIGIT";

    private JLabel statusLabel;
    private boolean allowNegativeQty = false;
    private Record productRecord = null;
    private Record productClassRecord = null; // 商品分类
    private Record colorRecord = null;
    private Record editionRecord = null;
    private String productSelectKey = null;
    private HashMap<String, Object> productSelectParams = null;
    // Name used by DocProductClassColumnsExtender for the extended product class columns
    private String extenderName;

    private class DetailDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet prodClsRecordSet = null;

            // Only the first selected class is used. It is cached so the PROD_CLS_CODE validator
            // can reuse it without a second lookup.
            if ((prodClsRecordSet =
                            ProductClassSelectDialog.select(
                                TransferNoteFrame.this, null, false, false)) != null) {
                productClassRecord = prodClsRecordSet.getRecord(0);

                Variant newValue = new Variant(Variant.STRING);

                newValue.setString(productClassRecord.getField("PROD_CLS_CODE")
                    .getString());

                return newValue;
            } else
                return null;
        }
    }


    private class DetailDataSetProdCodeColumnChangeListener extends
    ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
            String prodCode = value.getString();

            // An empty code clears every column derived from the product, including the extended
            // class columns, so no values from the old product remain.
            if (prodCode.length() == 0) {
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_CLS_CODE");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull(QTY_DIGIT_COLUMN_NAME);
                DocProductClassColumnsExtender.clearExtendedColumnValues(
                    extenderName,
                    (StorageDataSet) dataSet);
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SPEC_ID");
                dataSet.setAssignedNull("EDITION");
            } else {
                // A product picked in the dialog is cached in productRecord, so its code matches
                // and the second lookup is skipped. A typed code, or a mismatch, goes to
                // ProductHelper.getByNumber.
                if (productRecord == null
                    ||
                    !prodCode.equals(productRecord.getField("PROD_CODE")
                        .getString())) {
                    VariantHolder prodRecordSet = new VariantHolder();
                    VariantHolder message = new VariantHolder();

                    prodRecordSet.value = new TransientRecordSet();
                    if (!ProductHelper
                        .getByNumber(prodCode, true, TransferNoteFrame.this,
                            prodRecordSet, message)) {
                        throw new Exception((String) message.value);
                    } else {
                        productRecord =
                                ((RecordSet) prodRecordSet.value)
                                        .getRecord(0);
                        // The value is replaced with the code from the fetched record, so the
                        // stored code matches the server record rather than the typed text.
                        value.setString(productRecord.getField("PROD_CODE")
                            .getString());
                    }
                }

                try {
                    dataSet.setBigDecimal("PROD_ID",
                        productRecord.getField("PROD_ID").getNumber());
                    dataSet.setBigDecimal("PROD_CLS_ID",
                        productRecord.getField("PROD_CLS_ID").getNumber());
                    dataSet.setString("PROD_CLS_CODE",
                        productRecord.getField("PROD_CLS_CODE").getString());
                    dataSet.setString("PROD_NAME",
                        productRecord.getField("PROD_NAME").getString());
                    dataSet.setBigDecimal(QTY_DIGIT_COLUMN_NAME,
                        productRecord.getField(QTY_DIGIT_COLUMN_NAME).getNumber());
                    dataSet.setString("SPEC_GRP_ID",
                        productRecord.getField("SPEC_GRP_ID").getString());
                    DocProductClassColumnsExtender.fillInExtendedColumnValues(
                        extenderName,
                        (StorageDataSet) dataSet,
                            productRecord);
                    dataSet.setBigDecimal("COLOR_ID", productRecord.getField(
                        "COLOR_ID").getNumber());
                    dataSet.setBigDecimal("SPEC_ID", productRecord.getField(
                        "SPEC_ID").getNumber());
                    dataSet.setString("EDITION", productRecord.getField(
                        "EDITION").getString());
                    // Prices are loaded only when the row belongs to the detail data set shown in
                    // the detail table, not when another data set shares this listener.
                    if ((dataSet == detailDataSet)
                        && (detailTable.getDataSet() == detailDataSet))
                        loadPrice(dataSet);
                } finally {
                    // Clearing the cached product here makes the next PROD_CODE validate look the
                    // code up again, and the non-null check in the class and color listeners stops
                    // applying once this listener returns.
                    productRecord = null;
                }
            }
        }
    }

    private class DetailDataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet prodRecordSet = null;

            // The selected product is cached for the PROD_CODE validator, which clears it after
            // filling the row.
            if ((prodRecordSet =
                ProductSelectDialog
                    .select(TransferNoteFrame.this, productSelectKey, productSelectParams,
                        null, null, false, false)) != null) {
                productRecord = prodRecordSet.getRecord(0);

                Variant newValue = new Variant(Variant.STRING);

                newValue
                    .setString(productRecord.getField("PROD_CODE").getString());

                return newValue;
            } else
                return null;
        }

    }


    private class DetailDataSetProdClsCodeColumnChangeListener extends
    ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception {
            // While a product or color record is being applied, the class columns it writes must
            // not start another class lookup. This guard keeps the product and color listeners
            // from triggering this one.
            if ((productRecord == null) && (colorRecord == null)) {
                String prodClsCode = value.getString();

                // Clearing the class leaves PROD_ID and SPEC_ID alone. Only class-derived columns
                // are emptied.
                if (prodClsCode.length() == 0) {
                    dataSet.setAssignedNull("PROD_CLS_ID");
                    dataSet.setAssignedNull("PROD_NAME");
                    dataSet.setAssignedNull("SPEC_GRP_ID");
                    dataSet.setAssignedNull(QTY_DIGIT_COLUMN_NAME);
                    DocProductClassColumnsExtender.clearExtendedColumnValues(
                        extenderName,
                            (StorageDataSet) dataSet);
                    dataSet.setAssignedNull("COLOR_ID");
                    dataSet.setAssignedNull("EDITION");
                } else {
                    if (productClassRecord == null
                            || !prodClsCode.equals(productClassRecord.getField(
                                    "PROD_CLS_CODE").getString())) {
                        VariantHolder prodClsRecordSets = new VariantHolder();
                        VariantHolder message = new VariantHolder();

                        prodClsRecordSets.value = new TransientRecordSet[] {
                            new TransientRecordSet(), null
                        };
                        if (!ProductClassHelper.get(prodClsCode, true,
                            TransferNoteFrame.this, prodClsRecordSets, message)) {
                            throw new Exception((String) message.value);
                        } else {
                            productClassRecord =
                                    ((RecordSet[]) prodClsRecordSets.value)[0]
                                            .getRecord(0);
                            value.setString(productClassRecord.getField("PROD_CLS_CODE")
                                .getString());
                        }
                    }

                    try {
                        dataSet.setBigDecimal("PROD_CLS_ID",
                            productClassRecord.getField("PROD_CLS_ID").getNumber());
                        // loadPrice runs right after PROD_CLS_ID is set, before the name, spec
                        // group and quantity digits are filled in. Any price logic that needs
                        // those later columns would see old values.
                        loadPrice(dataSet);
                        dataSet.setString("PROD_NAME",
                            productClassRecord.getField("PROD_NAME").getString());
                        dataSet.setString("SPEC_GRP_ID",
                            productClassRecord.getField("SPEC_GRP_ID").getString());
                        dataSet.setBigDecimal(QTY_DIGIT_COLUMN_NAME,
                            productClassRecord.getField(QTY_DIGIT_COLUMN_NAME).getNumber());
                        DocProductClassColumnsExtender.fillInExtendedColumnValues(
                            extenderName,
                            (StorageDataSet) dataSet,
                            productClassRecord);

                        // A class that allows several colors, or has no default color, leaves
                        // COLOR_ID untouched. Otherwise its single default color is written.
                        // EDITION below follows the same rule.
                        BigDecimal colorId =
                                BoolStr.getBoolean(productClassRecord.getField(
                                    "MULTI_COLOR").getString())
                                        || productClassRecord.getField("COLOR_ID")
                                                .isNull() ? null : productClassRecord
                                        .getField("COLOR_ID").getNumber();
                        String edition =
                                BoolStr.getBoolean(productClassRecord.getField(
                                    "MULTI_EDITION").getString())
                                        || productClassRecord.getField("EDITION")
                                                .isNull() ? null : productClassRecord
                                        .getField("EDITION").getString();

                        if (colorId != null)
                            dataSet.setBigDecimal("COLOR_ID", colorId);
                        if (edition != null)
                            dataSet.setString("EDITION", edition);
                    } finally {
                        // The finally block resets productClassRecord even when a setter throws,
                        // so a stale class never matches the next code typed.
                        productClassRecord = null;
                    }
                }
            }
        }
    }

    private class DetailDataSetColorIdColumnChangeListener extends
    ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
        throws RemoteException {
            // This runs only for a color chosen directly. Colors written by the product or class
            // listeners are skipped because their records are still set. A null color is ignored.
            if ((productRecord == null) && (productClassRecord == null)
                    && !value.isNull()) {
                if (colorRecord == null) {
                    // A color lookup needs the class id as part of its key. With no class yet, the
                    // PROD_CLS_CODE column is reported as required.
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        throw new ColumnRequiredException(
                            dataSet.getColumn("PROD_CLS_CODE"));
                    } else {
                        VariantHolder prodClsRecordSet = new VariantHolder();
                        VariantHolder message = new VariantHolder();

                        if (ProductColorHelper.get(new Object[] {
                                dataSet.getBigDecimal("PROD_CLS_ID"),
                                value.getBigDecimal() }, prodClsRecordSet,
                            message)) {
                            colorRecord =
                                    ((RecordSet) prodClsRecordSet.value)
                                            .getRecord(0);
                        } else {
                            throw new RuntimeException((String) message.value);
                        }
                    }
                }

                try {
                    // Class-level columns are copied from the color record only when the row has
                    // no class yet. Otherwise the existing class is kept.
                    if (dataSet.isNull("PROD_CLS_ID")) {
                        dataSet.setBigDecimal("PROD_CLS_ID",
                            colorRecord.getField("PROD_CLS_ID").getNumber());
                        dataSet.setString("PROD_CLS_CODE",
                            colorRecord.getField("PROD_CLS_CODE").getString());
                        dataSet.setString("PROD_NAME",
                            colorRecord.getField("PROD_NAME").getString());
                        dataSet.setString("SPEC_GRP_ID",
                            colorRecord.getField("SPEC_GRP_ID").getString());
                        dataSet.setBigDecimal(QTY_DIGIT_COLUMN_NAME,
                            colorRecord.getField(QTY_DIGIT_COLUMN_NAME).getNumber());
                    }

                    // EDITION is overwritten only when the color has a single, non-null edition
                    // that differs from the current one. This avoids needless change events.
                    String edition =
                            BoolStr.getBoolean(colorRecord.getField(
                                "MULTI_EDITION").getString())
                                    || colorRecord.getField("EDITION").isNull()
                                    || colorRecord.getField("EDITION")
                                            .getString().equals(
                                                dataSet.getString("EDITION")) ? null
                                    : colorRecord.getField("EDITION")
                                            .getString();

                    if (edition != null)
                        dataSet.setString("EDITION", edition);
                } finally {
                    colorRecord = null;
                }
            }
        }

    }

    private class DetailDataSetEditionColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // Editions can only be picked within a known class, so the dialog is not opened until
            // PROD_CLS_ID is set.
            if (!dataSet.isNull("PROD_CLS_ID")) {
                RecordSet editionRecordSet =
                        EditionInProductSelectDialog.select(
                        TransferNoteFrame.this,
                                dataSet.getBigDecimal("PROD_CLS_ID"),
                                false);
                if (editionRecordSet != null) {
                    editionRecord = editionRecordSet.getRecord(0);
                    Variant var = new Variant(Variant.STRING);

                    var.setString(editionRecord.getField("EDITION").getString());
                    return var;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    private class DetailDataSetQtyColumnChangeListener extends
    ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
            recalcAmounts(column);
        }

        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (!newValue.isNull()) {
                // A negative quantity is rejected unless allowNegativeQty is set. Zero is always
                // accepted.
                if (!allowNegativeQty
                        && (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0)) {
                    throw new DataSetException(MessageFormat.format(DataModel.getDefault()
                            .getSentence(
                                    "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), //$NON-NLS-1$
                                    DataModel.getDefault().getCaption("TFN_DTL.QTY"), //$NON-NLS-1$
                                    Integer.valueOf(0)));
                }
                // The quantity is rounded half-up to the product's QTY_DIGIT scale, for example
                // 2.345 with two digits becomes 2.35. QTY_DIGIT must be non-null here or intValue
                // fails, so the product or class must be set before the quantity.
                newValue.setBigDecimal(newValue.getBigDecimal().setScale(
                    dataSet.getBigDecimal(QTY_DIGIT_COLUMN_NAME).intValue(),
                        BigDecimal.ROUND_HALF_UP));
            }
        }
    }

    private class DetailDataSetMkUnitPriceColumnChangeListener extends
    ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
            recalcAmounts(column);
        }
    }

    private class DetailDataSetUnitPriceColumnChangeListener extends
    ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
            recalcAmounts(column);
            // Amounts are recalculated before prices are synced, so the sync sees the totals for
            // the new unit price.
            syncPrices(column);
        }
    }

    private class DetailDataSetTaxRateColumnChangeListener extends
    ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
            recalcAmounts(column);
        }
    }

    private class DetailDataSetTaxColumnChangeListener extends
    ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
            recalcAmounts(column);
        }

        public void validate(DataSet dataSet, Column column, Variant value)
        throws Exception, DataSetException {
            // An empty tax becomes zero only when both VAL and TAX_RATE are present. Otherwise it
            // stays null.
            if (value.isNull()) {
                if (!dataSet.isNull("VAL") && !dataSet.isNull("TAX_RATE")) {
                    value.setBigDecimal(BigDecimal.ZERO);
                }
            } else {
                // A tax whose size is at least the size of VAL is replaced with half of VAL, for
                // example VAL 100 and tax 120 give 50. The division goes through double, so the
                // result can carry binary fraction digits.
                if (value.getBigDecimal().abs()
                        .compareTo(dataSet.getBigDecimal("VAL").abs()) >= 0) {
                    value.setBigDecimal(new BigDecimal(dataSet.getBigDecimal(
                            "VAL").doubleValue() / 2));
                }
            }
        }
    }

    private class DetailDataSetDiscRateColumnChangeListener extends
    ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant value) {
            syncPrices(column);
        }
    }

    private class DetailDataSetFnlPriceColumnChangeListener extends
    ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant value) {
            // For the final price the order is reversed: related prices are synced first, then
            // amounts are recalculated from them.
            syncPrices(column);
            recalcAmounts(column);
        }
    }

}
