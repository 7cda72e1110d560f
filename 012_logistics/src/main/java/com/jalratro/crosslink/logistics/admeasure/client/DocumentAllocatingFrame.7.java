package com.jalratro.crosslink.logistics.admeasure.client;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class DocumentAllocatingFrame extends FunctionFrame {
    private DataSetFilterPanel filterPanel;
    private JLabel infoLabel;
    private JCheckBox sameProdCheckBox;
    private JPanel buttonPanel;
    private JCheckBox filterCheckBox;
    private JCheckBox groupCheckBox;
    private JCheckBox extraCheckBox;
    private JCheckBox acblOnlyCheckBox2;
    private JCheckBox autoAllocCheck;
    private JButton saveButton;
    private JCheckBox qtyMetCheckBox;
    private JCheckBox fullSpecCheck;
    private JCheckBox acblOnlyCheckBox;
    private JComboBox groupCombo;
    private CancelAction cancelAction = new CancelAction();
    private StorageDataSet masterDataSet;
    private StorageDataSet allocDtlDataSet;
    private TdDataSet allocTdDataSet;
    private TdDataSet altDataView;
    private StorageDataSet tempDataSet;
    private StorageDataSet dtlAllocViewDataSet;
    private TdDataSet allocTdDataSet2;
    private StorageDataSet allocDataSet;
    private StorageDataSet stockDataSet;
    private TdDataSet dtlAllocTdDataSet;
    private RedoAction redoAction = new RedoAction();
    private boolean loading = false;  // Is loading or figuring?

    private String[][] editions;
    private boolean busy = false;     // To prevent reentrance
    private PatternedCodeTable jobDocTypeCodes = null;
    private Record cachedProduct;
    private boolean autoLoad = false;
    private String blankEdition = "";
    private boolean navigating = false;  // Is moving cursor?
    private PatternedCodeTable deliveryAddrTable = null;

    private class DetailDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant variant) throws Exception {
            if (loading) return;

            String value = variant.getString();
            // An empty code clears every product-derived column, so the row keeps no attributes
            // from the previous product.
            if (value.length() == 0) {
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_CLS_CODE");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");
                dataSet.setAssignedNull("SPEC_ID");
                dataSet.setAssignedNull("EDITION");
            }
            else {
                // This reuses cachedProduct only when its code equals the typed value. The keys
                // listener fills the cache just before it writes PROD_CODE, so that write needs no
                // second lookup.
                if (cachedProduct == null ||
                    !(cachedProduct.getField("PROD_CODE").getString().equals(value))) {

                    VariantHolder errMessage = new VariantHolder();
                    RecordSet holder = new TransientRecordSet();
                    VariantHolder h = new VariantHolder();
                    h.value = holder;
                    if (!ProductHelper.getByNumber(value, true, DocumentAllocatingFrame.this, h,
                                                  errMessage)) {
                        throw new Exception( (String) errMessage.value);
                    }
                    cachedProduct = ( (RecordSet) h.value).getRecord(0);
                    // This rewrites the typed value with the code that the lookup returned, so the
                    // column holds the form the lookup gave back.
                    variant.setString(cachedProduct.getField("PROD_CODE").getString());
                }
                try {
                    dataSet.setBigDecimal("PROD_ID",
                                          cachedProduct.getField("PROD_ID").getNumber());
                    dataSet.setBigDecimal("PROD_CLS_ID",
                                          cachedProduct.getField("PROD_CLS_ID").getNumber());
                    dataSet.setString("PROD_CLS_CODE",
                                      cachedProduct.getField("PROD_CLS_CODE").getString());
                    dataSet.setString("PROD_NAME",
                                      cachedProduct.getField("PROD_NAME").getString());
                    dataSet.setBigDecimal("QTY_DIGIT",
                                          cachedProduct.getField("QTY_DIGIT").getNumber());
                    dataSet.setBigDecimal("COLOR_ID",
                                          cachedProduct.getField("COLOR_ID").getNumber());
                    dataSet.setString("SPEC_GRP_ID",
                                      cachedProduct.getField("SPEC_GRP_ID").getString());
                    dataSet.setBigDecimal("SPEC_ID",
                                          cachedProduct.getField("SPEC_ID").getNumber());
                    dataSet.setString("EDITION",

                                      cachedProduct.getField("EDITION").getString());

                }
                finally {
                    // Clearing the cache in finally means a looked-up product is used for one
                    // assignment only, even when a setter throws. A later edit with the same code
                    // will look it up again.
                    cachedProduct = null;
                }
            }
        }
    }

    private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
        public void validate(TdDataSet tdDataSet, ReadWriteRow row) {
            // A product is resolved only when both the class code and the spec number are present.
            // Otherwise PROD_CODE is cleared.
            if (row.getString("PROD_CLS_CODE").length() != 0 &&
                row.getString("SPEC_NUM").length() != 0) {
                // The color code is filled from COLOR_ID only when it is blank and the id is
                // neither the global nor the unknown id. Those two ids have no single color to
                // show.
                if (row.getString("COLOR_CODE").length() == 0 && !tdDataSet.isNull("COLOR_ID") &&
                    tdDataSet.getBigDecimal("COLOR_ID").compareTo(Global.GLOBAL_ID) != 0 &&
                    tdDataSet.getBigDecimal("COLOR_ID").compareTo(Global.UNKNOWN_ID) != 0) {
                    row.setString("COLOR_CODE",
                                  ColorHelper.getByColorId(tdDataSet.getBigDecimal("COLOR_ID")).getField(
                            "COLOR_CODE").getString());
                }
                VariantHolder errMessage = new VariantHolder();
                RecordSet holder = new TransientRecordSet();
                VariantHolder h = new VariantHolder();
                h.value = holder;

                try {
                    if (!ProductHelper.getByNumber(
                            new Object[] {
                                            row.getString("PROD_CLS_CODE"),
                                            row.getString("COLOR_CODE"),
                                            "#" + row.getString("SPEC_NUM"),
                                            row.getString("EDITION")},
                                                       false, null, h,
                                                       errMessage)) {
                        throw new Exception( (String) errMessage.value);
                    }
                    cachedProduct = ( (RecordSet) h.value).getRecord(0);
                    // cachedProduct is set before this write, so the PROD_CODE validator can take
                    // it without querying again. That validator then clears it.
                    tdDataSet.getDataSet().setString("PROD_CODE",
                                                     cachedProduct.getField("PROD_CODE").getString());

                }
                catch (Exception e) {
                    // This listener's validate declares no checked exception, so lookup failures
                    // are rethrown as DataSetException.
                    throw new DataSetException(e.getMessage());
                }
            }
            else {
                tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
            }
        }
    }

    private class DocNumMouseListerner extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // A double-click opens the source document only when a master row exists and its
            // number is not blank.
            if (e.getClickCount() >= 2 && masterDataSet.getRowCount() > 0 &&
                masterDataSet.getString("DOC_NUM").trim().length() > 0) {
                DocHelper.showByKey(Workbench.singleTask?DocumentAllocatingFrame.this:Workbench.workArea,
                                    masterDataSet.getString("DOC_TYPE"),
                                    new Object[] {
                                    (BigDecimal) Consumer.getDefaultConsumer().
                                    getEnv("OWNER_ID"), masterDataSet.getString("DOC_NUM")
                });
            }
        }

    }

    private class DtlAllocDataSetAllocQtyColumnChangeListner extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            // When the previous quantity was empty or zero, ALLOC_VAL is cleared before anything
            // else happens.
            if (oldValue.isNull() ||
                oldValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
                dataSet.setAssignedNull("ALLOC_VAL");
            }
            // With auto allocation on, the ALLOC_QTY entry for the same spec in allocDtlDataSet is
            // kept equal to this row's quantity. If no entry is found, nothing changes.
            if (autoAllocCheck.isSelected()) {
                DataRow keyValues = new DataRow(allocDtlDataSet, new String[] {"SPEC_ID", "QTY_TYPE"});
                keyValues.setBigDecimal("SPEC_ID",
                                        dataSet.getBigDecimal("SPEC_ID"));
                keyValues.setString("QTY_TYPE", "ALLOC_QTY");
                if (allocDtlDataSet.locate(keyValues, 32)) {
                    allocDtlDataSet.setBigDecimal("QTY",
                                                  dataSet.getBigDecimal("ALLOC_QTY"));
                }
            }
        }

        public void validate(DataSet dataSet, Column column, Variant variant) throws Exception,
                DataSetException {
            if (loading) return;

            if (! variant.isNull())
                variant.setBigDecimal(variant.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));

            // A row whose edition equals blankEdition always gets zero quantity and zero value,
            // and no further checks run on it.
            if (dataSet.getString("EDITION").equals(blankEdition)) {  // Is blank product?
                variant.setBigDecimal(BigDecimal.ZERO);
                dataSet.setBigDecimal("ALLOC_VAL", BigDecimal.ZERO);
                return;
            }

            // A negative quantity is rejected only when the job document type maps to false in
            // jobDocTypeCodes. While that table is null, negatives pass.
            if (variant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0 &&
                jobDocTypeCodes != null &&
                !BoolStr.getBoolean(jobDocTypeCodes.get(new String[] {dataSet.getString("JOB_DOC_TYPE")}, null))) { // Is not back-flow?

                throw new DataSetException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                        DataModel.getDefault().getCaption("ADM_UNIT.ALLOC_QTY"),
                        0));

            }
            // TASK_QTY is an upper bound unless acblOnlyCheckBox is selected.
            if (variant.getBigDecimal().compareTo(dataSet.getBigDecimal("TASK_QTY")) > 0
                    && !acblOnlyCheckBox.isSelected()) {

                throw new DataSetException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                        DataModel.getDefault().getCaption("ADM_UNIT.ALLOC_QTY"),
                        dataSet.getBigDecimal("TASK_QTY")));

            }
            // allocateRow runs only for these two views. It returns the part of the change that
            // could not be applied.
            if (dataSet == dtlAllocViewDataSet || dataSet == allocTdDataSet2) {
                BigDecimal extra = allocateRow(variant, dataSet);
                // The new value is pulled back toward the old one by the unapplied part. For
                // example, with an old value of 5, a requested 8 and extra 2, the result is 6.
                // With an old value of 5, a requested 2 and extra 1, the result is 3.
                if (extra.compareTo(BigDecimal.ZERO) != 0)
                    variant.setBigDecimal(
                            (variant.getBigDecimal().
                             compareTo(dataSet.getBigDecimal("ALLOC_QTY")) > 0) ?
                            (variant.getBigDecimal().subtract(extra)) :
                            (variant.getBigDecimal().add(extra)));
            }
            // The value is quantity times final price, e.g. 4 × 12.50 = 50.00. It is set after any
            // pull-back so it matches the stored quantity.
            dataSet.setBigDecimal("ALLOC_VAL",
                                  variant.getBigDecimal().multiply(dataSet.getBigDecimal("FNL_PRICE")));

            // The stock row's ALLOC_QTY moves by the change in this row's allocation. For example,
            // a stock total of 10, an old value of 3 and a new value of 5 give 12.
            if (editions.length > 1) {
                boolean oldLoading = loading;
                try {
                    // loading is raised so that validators triggered by the stock update return
                    // early. The previous value is restored afterward rather than false, so a
                    // nested call does not clear an outer flag.
                    loading = true;
                    // In same-product mode, the stock cursor is moved to this row's product.
                    // Otherwise the stock row currently under the cursor is updated.
                    if (sameProdCheckBox.isSelected()) {
                        DataRow keyValues = new DataRow(stockDataSet, new String[] {"PROD_ID"});
                        keyValues.setBigDecimal("PROD_ID",
                                                dataSet.getBigDecimal("PROD_ID"));
                        stockDataSet.locate(keyValues, 32);
                    }
                    stockDataSet.setBigDecimal(
                            "ALLOC_QTY",
                            stockDataSet.getBigDecimal("ALLOC_QTY").add(variant.getBigDecimal().subtract(dataSet.getBigDecimal("ALLOC_QTY"))));
                    stockDataSet.post();

                }
                finally {
                    loading = oldLoading;
                }
            }
        }
    }

    private class DtlAllocDataSetNavigationListener implements NavigationListener {
        public void navigated(NavigationEvent navigationEvent) {
            // This returns while the cursor is being moved in code or in same-product mode, so
            // programmatic moves do not trigger product events or a redo.
            if (navigating || sameProdCheckBox.isSelected()) return;

            sendProductEvent();

            setAllocEditable(allocDataSet);
            // redo runs only for user navigation outside loading, so refreshing data does not
            // reallocate automatically.
            if (!loading && autoAllocCheck.isSelected())
                redo();
            updateSplitState(allocDataSet);

        }
    }

    private class DtlAllocDataSetRowFilterListener implements RowFilterListener {
        public void filterRow(ReadRow readRow, RowFilterResponse rowFilterResponse) {
            // While busy, or in same-product mode, every row is accepted, so the view does not
            // shrink during bulk work.
            if (busy || sameProdCheckBox.isSelected()) {
                rowFilterResponse.add();
                return;
            }
            boolean match = true;
            if (groupCheckBox.isSelected()) {
                // Grouping keeps only the rows whose product matches the current stock row.
                match = readRow.getBigDecimal("PROD_ID").equals(stockDataSet.getBigDecimal("PROD_ID"));
            }
            if (match && acblOnlyCheckBox2.isSelected())
                match = readRow.getBigDecimal("QTY_ACBL").compareTo(BigDecimal.ZERO) > 0;
            if (match && filterCheckBox.isSelected())
                match = filterPanel.match(readRow);

            if (match) {
                rowFilterResponse.add();
            }
            else {
                rowFilterResponse.ignore();
            }
        }

    }

    private class DtlAllocTdDataSetNavigationListener implements NavigationListener {
        public void navigated(NavigationEvent navigationEvent) {
            sendProductEvent();
            setAllocEditable(dtlAllocTdDataSet);
            if (!loading && autoAllocCheck.isSelected())
                redo();
            updateSplitState(dtlAllocTdDataSet);

        }
    }

    private class DtlAllocTdDataSetRowFilterListener implements RowFilterListener {
        public void filterRow(ReadRow readRow, RowFilterResponse rowFilterResponse) {
            if (busy) {
                rowFilterResponse.add();
                return;
            }
            boolean match = true;
            if (groupCheckBox.isSelected()) {
                // Grouping matches product class, color and edition against the current row of
                // allocTdDataSet.
                match = readRow.getBigDecimal("PROD_CLS_ID").equals(allocTdDataSet.getBigDecimal("PROD_CLS_ID")) &&
                        readRow.getBigDecimal("COLOR_ID").equals(allocTdDataSet.getBigDecimal("COLOR_ID")) &&
                        readRow.getString("EDITION").equals(allocTdDataSet.getString("EDITION"));
            }
            if (match && acblOnlyCheckBox2.isSelected()) {
                match = false;
                // This scans QTY_ACBL$0, QTY_ACBL$1 and so on until a column is missing, and keeps
                // the row if any of them is positive. A row with none of these columns is dropped.
                for (int i = 0; readRow.hasColumn("QTY_ACBL$" + i) != null; ++i) {
                    match = readRow.getBigDecimal("QTY_ACBL$" + i).compareTo(BigDecimal.ZERO) > 0;
                    if (match) break;
                }
            }
            if (match && filterCheckBox.isSelected())
                match = filterPanel.match(readRow);

            if (match)
                rowFilterResponse.add();
            else
                rowFilterResponse.ignore();
        }

    }

    private class FullSpecCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent itemEvent) {
            // Selecting full spec forces the quantity-met check on and locks it; clearing full
            // spec unlocks it without unselecting it.
            if (fullSpecCheck.isSelected())
                qtyMetCheckBox.setSelected(true);
            qtyMetCheckBox.setEnabled(!fullSpecCheck.isSelected());
        }

    }

    private class GroupComboItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent itemEvent) {
            // An empty group code counts as no group and turns automatic loading off.
            autoLoad = groupCombo.getSelectedItem() != null &&
                    !(((CodeValue)groupCombo.getSelectedItem()).code.toString().equals(""));
            onGroupChanged();
        }
    }

    private class MasterDataSetDelivAddrColumnCustomEditListener
            implements ColumnCustomEditListener {

        public Variant customEdit(DataSet ds, Column column) {
            String unitType = null;
            BigDecimal caomId = null;
            if (!ds.isNull("RCV_WAREH_ID")) {
                unitType = "WH";
                caomId = ds.getBigDecimal("RCV_WAREH_ID");
            }
            else if (!ds.isNull("RCV_UNIT_ID")) {
                unitType = "VE";
                caomId = ds.getBigDecimal("RCV_UNIT_ID");
            }
            // The warehouse takes precedence over the receiving unit. With neither set, the
            // free-form editor is used. With one set, deliveryAddrTable must be non-null.
            boolean fixed = (unitType == null) ? false :
                            BoolStr.getBoolean(deliveryAddrTable.
                                               get(new String[] {unitType}, null));
            // Each pair maps a document column to an address field, and the same mapping is used
            // in both directions.
            String mapping =
                    "DELIV_PSTD:POSTCODE;DELIV_PVN:PROVINCE;DELIV_CTY:CITY;" +
                    "DELIV_DIST:DISTRICT;DELIV_ADDR:ADDRESS;" +
                    "RCVR_NAME:LM_NAME;RCVR_TEL_NUM:TEL_NUM";
            Variant result = new Variant();
            if (fixed) {
                HashMap _return = SysUnitAddressDialog.select(DocumentAllocatingFrame.this,
                    "PSO.DELIV_ADDR", caomId);
                // A null from the dialog means it was cancelled, and the column is left unchanged.
                if (_return == null) {
                    return null;
                }
                else {
                    SysUnitAddressDialog.setAddress(ds, mapping, _return);
                }
            }
            else {
                HashMap _return = AddressEditor.defaultEditor.edit(DocumentAllocatingFrame.this,
                    "PSO.DELIV_ADDR",
                    AddressEditor.getAddress(ds, mapping));
                if (_return == null) {
                    return null;
                }
                else {
                    AddressEditor.setAddress(ds, mapping, _return);
                }
            }
            // The address setters have already written this column, so its new content is returned
            // as the edited value.
            result.setString(ds.getString(column.getColumnName()));
            return result;
        }

    }

    private class MergedBxiAllocTdDataSetColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant variant) throws Exception,
                DataSetException {
            // Only ALLOC_BOX is checked. Other columns and loads pass through.
            if (loading || !column.getColumnName().equals("ALLOC_BOX")) return;

            if (variant.getBigDecimal().compareTo(BigDecimal.ZERO) < 0 &&
                jobDocTypeCodes != null &&
                !BoolStr.getBoolean(jobDocTypeCodes.get(new String[] {dataSet.getString("JOB_DOC_TYPE")}, null)))
                throw new DataSetException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                        DataModel.getDefault().getCaption("ADM_UNIT.ALLOC_BOX"),
                        BigDecimal.ZERO));

            // TASK_BOX is an upper bound unless acblOnlyCheckBox is selected.
            if (variant.getBigDecimal().compareTo(dataSet.getBigDecimal("TASK_BOX")) > 0
                    && !acblOnlyCheckBox.isSelected())
                throw new DataSetException(MessageFormat.format(DataModel.getDefault()
                        .getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                        DataModel.getDefault().getCaption("ADM_UNIT.ALLOC_BOX"),
                        dataSet.getBigDecimal("TASK_BOX")));
            // Note: Must not write dataset.

            BigDecimal extra = allocateRow(variant, dataSet);
            // This applies the same pull-back as for quantities, using the old ALLOC_BOX.
            if (extra.compareTo(BigDecimal.ZERO) != 0)
                variant.setBigDecimal(
                        (variant.getBigDecimal().
                         compareTo(dataSet.getBigDecimal("ALLOC_BOX")) > 0) ?
                        (variant.getBigDecimal().subtract(extra)) :
                        (variant.getBigDecimal().add(extra)));
        }
    }

    private class MergedBxiAllocTdDataSetNavigationListener implements NavigationListener {
        public void navigated(NavigationEvent navigationEvent) {
            sendProductEvent();
        }
    }

}
