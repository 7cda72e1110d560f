package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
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
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.panelbase.PropertyListPanel;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

public class SpecialDeliveryOrderFrame extends MasterDetailFrame {
    private JdbTextField dateField;

    private JCheckBox autoConfirmCheckBox;

    private JPanel bxiInfoPanel;

    private PssInfoPanel pssInfoPanel;

    private ProductInputPanel productInputPanel;

    private ProductBxiInputPanel productBxiInputPanel;

    private JPanel secondaryPanel;

    private PropertyListPanel propertyListPanel;

    private TdDataSet detailTdDataSet;

    private TdDataSet bulkDataSet;

    private StorageDataSet docAttrDataSet;

    private Record currentRecord;

    private Record bindingRecord;

    private Record delivWarehRecord;

    private Record colorRecord;

    /**
     * 最后一次操作产品的字段。
     * 
     * @see DetailDataSetProdCodeColumnChangeListener
     * @see DetailDataSetProdCodeColumnCustomEditListener
     */
    private Record cachedRecord;

    private boolean bxiEnabled;

    private String docProductClassFormula;

    private final RecordSet attrRecords = new RecordSet();

    private class MasterDataSetBxiEnabledColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.dataset.DataSet,
         *      com.borland.dx.dataset.Column,
         *      com.borland.dx.dataset.Variant)
         */
        @Override
        public void changed(final DataSet dataSet, final Column column,
                final Variant value) {
            // Turning BXI on discards ordinary detail rows and turning it off discards bulk rows,
            // so the order never holds both kinds. The visible tab follows the mode.
            if (BoolStr.getBoolean(value.getString())) {
                detailDataSet.deleteAllRows();

                if (detailPane.getSelectedComponent() == detailPanel) {
                    detailPane.setSelectedComponent(bxiInfoPanel);
                }
            } else {
                bulkDataSet.deleteAllRows();

                if (detailPane.getSelectedComponent() == bxiInfoPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
            }

            showRowStatus();
        }
    }

    private class MasterDataSetDelivModeColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.dataset.DataSet,
         *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
         */
        @Override
        public void changed(final DataSet dataSet, final Column column,
                final Variant value) {
            showRowStatus();
        }

        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.dataset.DataSet,
         *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
         */
        @Override
        public void validate(final DataSet dataSet, final Column column,
                final Variant value) throws Exception {
            // Asking the user before the switch lets a refused change be undone: writing the
            // current DELIV_MODE back into the new value leaves the column unchanged. If the user
            // agrees, the receiving unit and warehouse are cleared because they belong to the old
            // mode.
            if (!confirmClearDetail(DataModel.getDefault().getCaption(
                    "GDN.DELIV_MODE"))) {
                value.setString(dataSet.getString("DELIV_MODE"));
            } else {
                dataSet.setAssignedNull("RCV_UNIT_ID");
                dataSet.setAssignedNull("RCV_UNIT_CODE");
                dataSet.setAssignedNull("RCV_UNIT_NAME");
                dataSet.setAssignedNull("RCV_WAREH_ID");
                dataSet.setAssignedNull("RCV_WAREH_NUM");
                dataSet.setAssignedNull("RCV_WAREH_NAME");
            }
        }
    }

    private class MasterDataSetDelivWarehNumColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.dataset.DataSet,
         *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
         */
        @Override
        public void changed(final DataSet dataSet, final Column column,
                final Variant value) {
            // The unit scope is only refreshed while a panel that depends on it is on screen.
            if (pssInfoPanel.isVisible() || productInputPanel.isVisible()) {
                updateUnitScope();
            }
        }

        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.dataset.DataSet,
         *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
         */
        @Override
        public void validate(final DataSet dataSet, final Column column,
                final Variant value) {
            final String delivWarehNum = value.getString();

            // An empty warehouse number nulls the column itself and its ID and name.
            if (delivWarehNum.length() == 0) {
                value.setNull(1);
                dataSet.setAssignedNull("DELIV_WAREH_ID");
                dataSet.setAssignedNull("DELIV_WAREH_NAME");
            } else {
                // The lookup is skipped when the record already matches the typed number. After
                // use delivWarehRecord is reset to null, so in practice every validation queries
                // SysUnitHelper again.
                if ((delivWarehRecord == null)
                        || !delivWarehRecord.getField("UNIT_NUM").getString()
                                .equals(value.getString())) {
                    final VariantHolder outputDataHolder = new VariantHolder();
                    outputDataHolder.value = new TransientRecordSet();
                    final VariantHolder infoMessageHolder = new VariantHolder();

                    try {
                        if (!SysUnitHelper.get(
                                dataSet.getBigDecimal("UNIT_ID"),
                                value.toString(), "WH", true,
                                SpecialDeliveryOrderFrame.this, outputDataHolder,
                                infoMessageHolder)) {
                            throw new Exception((String) infoMessageHolder.value);
                        }

                        delivWarehRecord = ((RecordSet) outputDataHolder.value)
                                .getRecord(0);
                        value.setString(delivWarehRecord.getField("UNIT_NUM")
                                .getString());
                    } catch (final Exception e) {
                        // A lookup failure is raised as a DataAwareException tied to this column.
                        throw new DataAwareException(1004,
                                e.getMessage(), column, dateField);
                    }
                }

                dataSet.setBigDecimal("DELIV_WAREH_ID",
                        delivWarehRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("DELIV_WAREH_NAME",
                        delivWarehRecord.getField("UNIT_NAME").getString());
                // The record is dropped once its ID and name are copied, so a later edit cannot
                // reuse it.
                delivWarehRecord = null;
                productInputPanel.setUnitId(dataSet
                        .getBigDecimal("DELIV_WAREH_ID"));
                productBxiInputPanel.setUnitId(dataSet
                        .getBigDecimal("DELIV_WAREH_ID"));
            }
        }

    }

    private class DetailDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.dataset.DataSet,
         *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
         */
        @Override
        public void validate(final DataSet dataSet, final Column column,
                final Variant value) throws Exception {
            // The class code is only resolved when the change was typed by the user. It is skipped
            // while a product record is being applied (cachedRecord), while colorRecord is set,
            // and in BXI mode, so setting PROD_CLS_CODE from the product listener does not start a
            // second lookup.
            if ((cachedRecord == null) && (colorRecord == null) && !bxiEnabled) {
                final String prodClsCode = value.getString();

                if (prodClsCode.length() == 0) {
                    dataSet.setAssignedNull("PROD_CLS_ID");
                    dataSet.setAssignedNull("PROD_NAME");
                    dataSet.setAssignedNull("SPEC_GRP_ID");
                    dataSet.setAssignedNull("QTY_DIGIT");
                    DocProductClassColumnsExtender
                            .clearExtendedColumnValues(docProductClassFormula,
                                    (StorageDataSet) dataSet);
                    dataSet.setAssignedNull("COLOR_ID");
                    dataSet.setAssignedNull("EDITION");
                } else {
                    // bindingRecord is already set when the class came from the select dialog in
                    // the custom edit listener. In that case no lookup is made.
                    if (bindingRecord == null) {
                        final VariantHolder outputDataHolder = new VariantHolder();
                        outputDataHolder.value = new TransientRecordSet[] { new TransientRecordSet(), null };
                        final VariantHolder infoMessageHolder = new VariantHolder();

                        if (!ProductClassHelper.get(prodClsCode, true,
                                SpecialDeliveryOrderFrame.this,
                                outputDataHolder, infoMessageHolder)) {
                            throw new Exception((String) infoMessageHolder.value);
                        }

                        // The lookup result is a two-element array whose first record set holds
                        // the class. The typed code is replaced by its canonical form.
                        bindingRecord = ((RecordSet[]) outputDataHolder.value)[0]
                                .getRecord(0);
                        value.setString(bindingRecord.getField("PROD_CLS_CODE")
                                .getString());
                    }

                    try {
                        dataSet.setBigDecimal("PROD_CLS_ID", bindingRecord
                                .getField("PROD_CLS_ID").getNumber());
                        refreshPrices(dataSet, true, value.getString());
                        dataSet.setString("PROD_NAME", bindingRecord
                                .getField("PROD_NAME").getString());
                        dataSet.setString("SPEC_GRP_ID", bindingRecord
                                .getField("SPEC_GRP_ID").getString());
                        dataSet.setBigDecimal("QTY_DIGIT", bindingRecord
                                .getField("QTY_DIGIT").getNumber());
                        DocProductClassColumnsExtender
                                .fillInExtendedColumnValues(
                                        docProductClassFormula,
                                        (StorageDataSet) dataSet,
                                        bindingRecord);

                        /* 尝试带入产品颜色和规格版本的默认值 */
                        final BigDecimal colorId = ((!BoolStr
                                .getBoolean(bindingRecord
                                        .getField("MULTI_COLOR").getString()) && !bindingRecord
                                .getField("COLOR_ID").isNull()) ? bindingRecord
                                .getField("COLOR_ID").getNumber() : null);
                        final String edition = (!BoolStr
                                .getBoolean(bindingRecord
                                        .getField("MULTI_EDITION").getString()) && !bindingRecord
                                .getField("EDITION").isNull()) ? bindingRecord
                                .getField("EDITION").getString() : null;

                        if (colorId != null) {
                            dataSet.setBigDecimal("COLOR_ID", colorId);
                        }

                        if (edition != null) {
                            dataSet.setString("EDITION", edition);
                        }
                    } finally {
                        bindingRecord = null;
                    }
                }
            }
        }
    }

    private class DetailDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.dataset.DataSet,
         *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
         */
        @Override
        public void validate(final DataSet dataSet, final Column column,
                final Variant value) throws Exception {
            final String prodCode = value.getString();

            if (prodCode.length() == 0) {
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_CLS_CODE");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");
                DocProductClassColumnsExtender
                        .clearExtendedColumnValues(docProductClassFormula,
                                (StorageDataSet) dataSet);
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SPEC_ID");
                dataSet.setAssignedNull("EDITION");
            } else if (bxiEnabled) {
                /* BXI 产品模式 */
                refreshPrices(dataSet, false, prodCode);
            } else {
                // cachedRecord is already set when the product was picked in the select dialog.
                // Otherwise the typed number is resolved here and replaced with the canonical
                // PROD_CODE.
                if (cachedRecord == null) {
                    final VariantHolder outputDataHolder = new VariantHolder();
                    outputDataHolder.value = new TransientRecordSet();
                    final VariantHolder infoMessageHolder = new VariantHolder();

                    if (!ProductHelper.getByNumber(prodCode, true,
                            SpecialDeliveryOrderFrame.this, outputDataHolder,
                            infoMessageHolder)) {
                        throw new Exception((String) infoMessageHolder.value);
                    }

                    cachedRecord = ((RecordSet) outputDataHolder.value)
                            .getRecord(0);
                    value.setString(cachedRecord.getField("PROD_CODE")
                            .getString());
                }

                try {
                    dataSet.setBigDecimal("PROD_ID",
                            cachedRecord.getField("PROD_ID").getNumber());
                    dataSet.setBigDecimal("PROD_CLS_ID", cachedRecord
                            .getField("PROD_CLS_ID").getNumber());
                    dataSet.setString("PROD_CLS_CODE",
                            cachedRecord.getField("PROD_CLS_CODE").getString());
                    dataSet.setString("PROD_NAME", cachedRecord
                            .getField("PROD_NAME").getString());
                    dataSet.setBigDecimal("QTY_DIGIT",
                            cachedRecord.getField("QTY_DIGIT").getNumber());
                    dataSet.setString("SPEC_GRP_ID",
                            cachedRecord.getField("SPEC_GRP_ID").getString());
                    DocProductClassColumnsExtender
                            .fillInExtendedColumnValues(docProductClassFormula,
                                    (StorageDataSet) dataSet, currentRecord);
                    dataSet.setBigDecimal("COLOR_ID",
                            cachedRecord.getField("COLOR_ID").getNumber());
                    dataSet.setBigDecimal("SPEC_ID",
                            cachedRecord.getField("SPEC_ID").getNumber());
                    dataSet.setString("EDITION",
                            cachedRecord.getField("EDITION").getString());

                    // Prices are refreshed only when editing the main detail set while the table
                    // shows it directly, not through the size-matrix TdDataSet.
                    if (dataSet == detailDataSet
                            && detailTable.getDataSet() == detailDataSet) {
                        refreshPrices(dataSet, false, value.getString());
                    }
                } finally {
                    cachedRecord = null;
                }
            }
        }
    }

    private class DetailDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland.dx.dataset.DataSet,
         *      com.borland.dx.dataset.Column)
         */
        @Override
        public Variant customEdit(final DataSet dataSet, final Column column) {
            final RecordSet recordSet = ProductClassSelectDialog.select(
                    SpecialDeliveryOrderFrame.this, null, false, false);

            if (recordSet != null) {
                // The picked class is kept in bindingRecord so the following validate uses it
                // without a second lookup.
                bindingRecord = recordSet.getRecord(0);

                // A Variant of type 16 holds the code string. Returning null means the dialog was
                // cancelled and leaves the column as it was.
                final Variant newValue = new Variant(16);
                newValue.setString(bindingRecord.getField("PROD_CLS_CODE")
                        .getString());

                return newValue;
            } else {
                return null;
            }
        }

    }

    private class DetailDataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {
        /**
         * @see com.borland.dx.dataset.ColumnCustomEditListener#customEdit(com.borland.dx.dataset.DataSet,
         *      com.borland.dx.dataset.Column)
         */
        @Override
        public Variant customEdit(final DataSet dataSet, final Column column) {
            final RecordSet recordSet = ProductSelectDialog.select(
                    SpecialDeliveryOrderFrame.this, null, false, false);

            if (recordSet != null) {
                // The picked product is kept in cachedRecord so the following validate skips the
                // number lookup.
                cachedRecord = recordSet.getRecord(0);

                final Variant newValue = new Variant(16);
                newValue.setString(recordSet.getRecord(0).getField("PROD_CODE")
                        .getString());

                return newValue;
            } else {
                return null;
            }
        }

    }

    private class DetailDataSetUnitPriceColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.dataset.DataSet,
         *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
         */
        @Override
        public void changed(final DataSet dataSet, final Column column,
                final Variant value) {
            onPriceColumnChanged(column);
        }
    }

    private class DetailDataSetQtyColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.dataset.DataSet,
         *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
         */
        @Override
        public void changed(final DataSet dataSet, final Column column,
                final Variant value) {
            recalculateValueAndTax(column);
        }

        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.dataset.DataSet,
         *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
         */
        @Override
        public void validate(final DataSet dataSet, final Column column,
                final Variant value) {
            if (!value.isNull()) {
                // The quantity is rounded half-up to the product's QTY_DIGIT decimals, for example
                // 2.345 with QTY_DIGIT 2 becomes 2.35. This needs QTY_DIGIT to be set before any
                // quantity is entered.
                value.setBigDecimal(value.getBigDecimal().setScale(
                        dataSet.getBigDecimal("QTY_DIGIT").intValue(),
                        BigDecimal.ROUND_HALF_UP));
            }
        }
    }

    private class DetailDataSetTaxRateColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.dataset.DataSet,
         *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
         */
        @Override
        public void changed(final DataSet dataSet, final Column column,
                final Variant value) {
            recalculateValueAndTax(column);
        }
    }

    private class DetailDataSetTaxColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#changed(com.borland.dx.dataset.DataSet,
         *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
         */
        @Override
        public void changed(final DataSet dataSet, final Column column,
                final Variant value) {
            recalculateValueAndTax(column);
        }

        /**
         * @see com.borland.dx.dataset.ColumnChangeAdapter#validate(com.borland.dx.dataset.DataSet,
         *      com.borland.dx.dataset.Column, com.borland.dx.dataset.Variant)
         */
        @Override
        public void validate(final DataSet dataSet, final Column column,
                final Variant value) throws Exception, DataSetException {
            // An empty tax becomes zero only when both VAL and TAX_RATE are set. Otherwise it
            // stays null.
            if (value.isNull()) {
                if (!dataSet.isNull("VAL") && !dataSet.isNull("TAX_RATE")) {
                    value.setBigDecimal(BigDecimal.ZERO);
                }
            } else if (value.getBigDecimal().abs()
                    .compareTo(dataSet.getBigDecimal("VAL").abs()) >= 0) {
                // A tax at least as large as the line value, compared by absolute amount, is
                // replaced by half of VAL. For example VAL 100 and tax 120 becomes tax 50. The
                // value goes through double, so the result can carry binary rounding digits.
                value.setBigDecimal(new BigDecimal(dataSet
                        .getBigDecimal("VAL").doubleValue() / 2.00D));
            }
        }
    }

    private class DetailSpreadedCheckActionListener implements ActionListener {
        /**
         * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
         */
        @Override
        public void actionPerformed(final ActionEvent e) {
            try {
                // The pending row is posted before the table's data set is swapped. If the post
                // fails, the checkbox is flipped back so it still matches the data set actually
                // shown.
                detailTable.getDataSet().post();
            } catch (final DataSetException de) {
                autoConfirmCheckBox
                        .setSelected(!autoConfirmCheckBox.isSelected());

                // The error goes to the registered exception listeners when there are any.
                // Otherwise it is rethrown.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(detailDataSet, detailTable, de));
                    return;
                } else {
                    throw de;
                }
            }

            // While checked, the table edits through the TdDataSet view, registered in
            // detailTdDataSets. Unchecking unbinds it and shows the raw detail rows.
            if (autoConfirmCheckBox.isSelected()) {
                detailTdDataSet.setDataSet(detailDataSet);
                detailTable.setDataSet(detailTdDataSet);
                detailTdDataSets.put(detailDataSet, detailTdDataSet);
            } else {
                detailTdDataSet.setDataSet(null);
                detailTable.setDataSet(detailDataSet);
                detailTdDataSets.remove(detailDataSet);
            }

            pssInfoPanel.setDetailVisible(autoConfirmCheckBox.isSelected());
            // Going to the current row again makes the newly bound data set and the status display
            // agree on the row.
            detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
            showDetailStatus();
        }
    }

    private class DetailTdDataSetNavigationListener implements
            NavigationListener {
        /**
         * @see com.borland.dx.dataset.NavigationListener#navigated(com.borland.dx.dataset.NavigationEvent)
         */
        @Override
        public void navigated(final NavigationEvent e) {
            if (autoConfirmCheckBox.isSelected()) {
                sendPssEvent();
            }
        }
    }

    private class DetailTdDataSetTdKeysValidateListener implements
            TdKeysValidateListener {
        private Record prodRecord;

        /**
         * @see com.borland.dx.dataset.TdKeysValidateListener#validate(com.borland.dx.dataset.TdDataSet,
         *      com.borland.dx.dataset.ReadWriteRow)
         */
        @Override
        public void validate(final TdDataSet source, final ReadWriteRow row) {
            // Without both a class code and a size number no product can be formed, so PROD_CODE
            // is cleared.
            if ((row.getString("PROD_CLS_CODE").length() == 0)
                    || (row.getString("SPEC_NUM").length() == 0)) {
                source.getDataSet().setAssignedNull("PROD_CODE");
            } else {
                final VariantHolder outputDataHolder = new VariantHolder();
                outputDataHolder.value = new TransientRecordSet();
                final VariantHolder infoMessageHolder = new VariantHolder();

                try {
                    // The product is looked up by class, colour, "#"-prefixed size number and
                    // edition. It is silent, with no owner window, and any failure surfaces as a
                    // DataSetException.
                    if (!ProductHelper
                            .getByNumber(new Object[] {
                                    row.getString("PROD_CLS_CODE"),
                                    row.getString("COLOR_CODE"),
                                    String.format("#%s",
                                            row.getString("SPEC_NUM")),
                                    row.getString("EDITION") }, false, null,
                                    outputDataHolder, infoMessageHolder)) {
                        throw new Exception((String) infoMessageHolder.value);
                    }

                    prodRecord = ((RecordSet) outputDataHolder.value)
                            .getRecord(0);
                    source.getDataSet().setString("PROD_CODE",
                            prodRecord.getField("PROD_CODE").getString());
                } catch (final Exception e) {
                    throw new DataSetException(e.getMessage());
                }
            }
        }
    }

    private class DocAttrDataSetLoadListener implements LoadListener {
        /**
         * @see com.borland.dx.dataset.LoadListener#dataLoaded(com.borland.dx.dataset.LoadEvent)
         */
        @Override
        public void dataLoaded(final LoadEvent e) {
            // The loading flag is set for the duration of the load, and the finally block always
            // resets it, even when the load fails.
            detailLoadings.put(docAttrDataSet, true);

            try {
                // An empty attribute set loads the panel with null instead of an empty record set.
                if (docAttrDataSet.getRowCount() > 0) {
                    attrRecords.clear();
                    DataSetHelper.saveToRecordSet(docAttrDataSet, attrRecords,
                            true, null);
                    propertyListPanel.load(attrRecords);
                } else {
                    propertyListPanel.load(null);
                }
            } catch (final Exception be) {
                // A failure while loading is dropped silently and the panel keeps its previous
                // contents.
                return;
            } finally {
                detailLoadings.put(docAttrDataSet, false);
            }
        }
    }
}
