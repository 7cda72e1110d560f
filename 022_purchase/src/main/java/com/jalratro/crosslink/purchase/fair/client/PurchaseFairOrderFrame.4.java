package com.jalratro.crosslink.purchase.fair.client;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFairOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class PurchaseFairOrderFrame extends FunctionFrame {

    private JLabel fairLabel;

    private JComboBox fairCombo;

    private JdbComboBox puiNumCombo;

    private JdbButton actionButton;

    private JdbTable bxiTable;

    private JdbLabel boxCountLabel;

    private JComboBox satNumCombo;

    private JTextField qtyField;

    private JComboBox puiTypeCombo;

    private JdbLabel totalQtyLabel;

    private JdbLabel totalValueLabel;

    private StorageDataSet masterDataSet;

    private StorageDataSet detailDataSet2;

    private StorageDataSet bxiDataSet;

    private TdDataSet bxiDataSet2;

    private Record currentProduct = null;

    private boolean allowNegative = false;

    private String fairType = null;

    private boolean bxiEnabled = false;

    private boolean editLocked = false;

    private boolean ignoreChanges = false;

    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    private boolean autoRefresh = true;

    private HashMap<String, Object> fairFilter = null;

    private class BuildIntentAction extends AbstractAction {
        public BuildIntentAction() {
            super(DataModel.getDefault().getCaption("GENERATE"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/generate.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GENERATE"));
        }

        public void actionPerformed(ActionEvent e) {
            // An order number already exists, so no new intent is generated.
            if (masterDataSet.getString("PUI_NUM").length() > 0) {
                return;
            }
            class IntentWorker implements WireWorker.Worker {
                public Object work() throws Throwable {
                    PurchaseFairOrder purchaseFairOrder = (PurchaseFairOrder) new RMIProxy(Consumer.getDefaultConsumer()
                            .getSession()).newStub(PurchaseFairOrder.class);

                    VariantHolder o = new VariantHolder();

                    o.value = new TransientRecordSet[] { new TransientRecordSet(),
                            new TransientRecordSet(), new TransientRecordSet() };

                    VariantHolder e = new VariantHolder();
                    HashMap params = new HashMap();

                    params.put("PUI_TYPE", ((CodeValue) puiTypeCombo.getSelectedItem()).code.toString());
                    params.put("BXI_ENABLED", Boolean.valueOf(bxiEnabled));
                    params.put("RCV_WAREH_ID", masterDataSet.getBigDecimal("WAREH_ID"));
                    // Runs on the worker thread; a false result raises the server's message so the
                    // worker reports it instead of calling the hook.
                    if (!purchaseFairOrder.buildIntent(((CodeValue) fairCombo.getSelectedItem()).code
                            .toString(), params, o, e)) {
                        throw new Exception((String) e.value);
                    }
                    return o.value;
                }
            }

            wireWorker.setWorker(new IntentWorker());

            class IntentHook implements WireWorker.Hook {
                public void hook(Object result) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    String puiNum = "";

                    // The server may answer with delta or plain record sets; in both cases the
                    // first record of the first set holds the new PUI_NUM.
                    if (result instanceof DeltaRecordSet[]) {
                        puiNum = ((DeltaRecordSet[]) result)[0].getNewRecord(0)
                                .getField("PUI_NUM").getString();
                    } else {
                        puiNum = ((RecordSet[]) result)[0].getRecord(0).getField("PUI_NUM")
                                .getString();
                    }
                    if (puiNum.length() > 0) {
                        int found = -1;

                        for (int i = 0; i < puiNumCombo.getItemCount(); ++i) {
                            if (puiNum.equals(puiNumCombo.getItemAt(i))) {
                                found = i;
                                break;
                            }
                        }
                        // Blocks change listeners while the combo is switched to the new order
                        // number.
                        ignoreChanges = true;
                        try {
                            // Index 0 is never reused here: a match at 0 falls through and the
                            // number is added again as a new item.
                            if (found > 0) {
                                puiNumCombo.setSelectedIndex(found);
                            } else {
                                puiNumCombo.addItem(puiNum);
                                puiNumCombo.setSelectedIndex(puiNumCombo.getItemCount() - 1);
                            }
                        } finally {
                            ignoreChanges = false;
                        }
                    }
                    // Editing is unlocked even when no order number came back.
                    editLocked = false;
                    refreshControlStates();
                }
            }

            wireWorker.setHook(new IntentHook());
            wireWorker.start();
        }
    }

    private class BxiDataSetBoxColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value) {
            // BOX must be above zero unless allowNegative is set; null is allowed.
            if (!value.isNull() && !allowNegative) {
                if (value.getBigDecimal().compareTo(BigDecimal.ZERO) <= 0) {
                    throw new DataSetException(MessageFormat.format(DataModel.getDefault()
                            .getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                            new Object[] { DataModel.getDefault().getCaption("PSI_BXI.BOX"),
                                    Integer.valueOf(0) }));
                }
            }
        }
    }

    private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
            // Set while rows are loaded programmatically so that filling PROD_CODE does not
            // trigger a lookup.
            if (ignoreChanges) {
                return;
            }
            String prodCode = value.getString();

            if (prodCode.length() == 0) {
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_CLS_CODE");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");
                dataSet.setAssignedNull("SPEC_ID");
                dataSet.setAssignedNull("EDITION");
            } else {
                // Skips the product lookup when currentProduct already holds this code, such as a
                // product chosen elsewhere just before.
                if (currentProduct == null
                        || !currentProduct.getField("PROD_CODE").getString().equals(prodCode)) {
                    VariantHolder o = new VariantHolder();

                    o.value = new TransientRecordSet();

                    VariantHolder e = new VariantHolder();

                    if (!ProductHelper.getByNumberEr(fairType, fairFilter, prodCode, true,
                            PurchaseFairOrderFrame.this, o, e)) {
                        throw new Exception((String) e.value);
                    }
                    // The first match found is used, and its own PROD_CODE replaces the typed text
                    // so the cell shows the canonical code.
                    currentProduct = ((RecordSet) o.value).getRecord(0);
                    value.setString(currentProduct.getField("PROD_CODE").getString());
                }
                try {
                    dataSet.setBigDecimal("PROD_ID", currentProduct.getField("PROD_ID").getNumber());
                    dataSet.setBigDecimal("PROD_CLS_ID", currentProduct.getField("PROD_CLS_ID")
                            .getNumber());
                    dataSet.setString("PROD_CLS_CODE", currentProduct.getField("PROD_CLS_CODE")
                            .getString());
                    dataSet.setString("PROD_NAME", currentProduct.getField("PROD_NAME").getString());
                    dataSet.setBigDecimal("QTY_DIGIT", currentProduct.getField("QTY_DIGIT")
                            .getNumber());
                    dataSet.setBigDecimal("COLOR_ID", currentProduct.getField("COLOR_ID")
                            .getNumber());
                    dataSet.setString("SPEC_GRP_ID", currentProduct.getField("SPEC_GRP_ID")
                            .getString());
                    dataSet.setBigDecimal("SPEC_ID", currentProduct.getField("SPEC_ID").getNumber());
                    dataSet.setString("EDITION", currentProduct.getField("EDITION").getString());
                    // Prices and tax rate are taken from the current row of bxiDataSet2, not from
                    // the product record.
                    dataSet.setBigDecimal("UNIT_PRICE", bxiDataSet2.getBigDecimal("UNIT_PRICE"));
                    dataSet.setBigDecimal("DISC_RATE", bxiDataSet2.getBigDecimal("DISC_RATE"));
                    dataSet.setBigDecimal("FNL_PRICE", bxiDataSet2.getBigDecimal("FNL_PRICE"));
                    dataSet.setBigDecimal("MK_UNIT_PRICE", bxiDataSet2.getBigDecimal("MK_UNIT_PRICE"));
                    dataSet.setBigDecimal("TAX_RATE", bxiDataSet2.getBigDecimal("TAX_RATE"));
                } finally {
                    // currentProduct is single-use: it is cleared even if a copy fails, so the
                    // next code entered triggers a fresh lookup.
                    currentProduct = null;
                }
            }
        }
    }

    private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
            recalcQtyTotals(column);
        }

        public void validate(DataSet dataSet, Column column, Variant value) {
            if (!value.isNull()) {
                // Quantity is rounded half up to the product's QTY_DIGIT decimals before the
                // positive check; e.g. 2.456 with QTY_DIGIT 1 becomes 2.5.
                value.setBigDecimal(value.getBigDecimal().setScale(
                        dataSet.getBigDecimal("QTY_DIGIT").intValue(), BigDecimal.ROUND_HALF_UP));
                if (value.getBigDecimal().compareTo(BigDecimal.ZERO) <= 0) {
                    throw new DataSetException(MessageFormat.format(DataModel.getDefault()
                            .getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                            new Object[] { DataModel.getDefault().getCaption("PSI_DTL.QTY"),
                                    Integer.valueOf(0) }));
                }
            }
        }
    }

    private class BxiDittoAction extends AbstractAction {
        public BxiDittoAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                DataRow currentRow = new DataRow(bxiDataSet2);

                bxiDataSet2.getDataRow(currentRow);

                RecordFormat bxiFormat = new RecordFormat("@");

                DataSetHelper.saveMetaToRecordFormat(bxiDataSet2, bxiFormat);

                Record record = new Record(bxiFormat);

                DataSetHelper.saveRowToRecord(currentRow, record);
                // A blank line with no assortment and zero boxes is not copied.
                if (record.getField("SAT_NUM").getString().length() == 0
                        && record.getField("BOX").getNumber().compareTo(BigDecimal.ZERO) == 0) {
                    return;
                }
                // The copy keeps the product, prices and box count but drops the assortment, so a
                // different one can be picked for the new line.
                record.getField("SAT_ID").clear();
                record.getField("SAT_NUM").clear();
                // The copy is always appended at the end rather than after the current line.
                if (!bxiDataSet2.atLast()) {
                    bxiDataSet2.last();
                }
                bxiDataSet2.insertRow(false);
                DataSetHelper.loadRowFromRecord(bxiDataSet2, record);
            } catch (DataSetException ex) {
                // With no exception listeners registered the error is rethrown; otherwise it is
                // shown against the box table.
                if (DataSetException.getExceptionListeners() == null) {
                    throw ex;
                }
                DataSetException.getExceptionListeners().dispatch(
                        new ExceptionEvent(bxiDataSet2, bxiTable, ex));
            }
        }
    }

    private class BxiRemoveAction extends AbstractAction {
        public BxiRemoveAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            if (bxiTable.getSelectedRowCount() <= 0) {
                return;
            }
            int row = bxiDataSet2.getRow();

            // A cloned view is used for the scan so the cursor of bxiDataSet2 stays on the row
            // that may be deleted.
            DataSetView dsv = bxiDataSet2.cloneDataSetView();

            dsv.goToRow(row);
            String prodClsCode = dsv.getString("PROD_CLS_CODE");
            BigDecimal colorID = dsv.getBigDecimal("COLOR_ID");
            String edition = dsv.getString("EDITION");
            int prodCount = 0;

            // A line is only removed when another line holds the same product, color and edition.
            dsv.first();
            while (dsv.inBounds()) {
                if (prodClsCode.equals(dsv.getString("PROD_CLS_CODE"))
                        && colorID.compareTo(dsv.getBigDecimal("COLOR_ID")) == 0
                        && edition.equals(dsv.getString("EDITION")) && ++prodCount >= 2) {
                    break;
                }
                dsv.next();
            }
            if (prodCount > 1) {
                bxiDataSet2.goToRow(row);
                bxiDataSet2.deleteRow();
            }
        }
    }

    private class BxiSatNumComboKeyListener extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            // Enter applies the combo's assortment number to the current box row and moves focus
            // to the quantity field.
            if (e.getKeyCode() == KeyEvent.VK_ENTER && bxiDataSet2.getRowCount() > 0
                    && bxiEnabled) {
                if (bxiTable.getSelectedRow() < 0) {
                    return;
                }
                bxiDataSet2.setString("SAT_NUM", (String) satNumCombo.getSelectedItem());
                qtyField.requestFocusInWindow();
            }
        }
    }

    private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
            if (column.getColumnName().equals("BOX")) {
                // A cleared BOX is stored as an assigned null and leaves all totals untouched.
                if (value.getBigDecimal() == null) {
                    dataSet.setAssignedNull("BOX");
                    return;
                }
                // Box count is the new value for the current row plus the stored BOX of every
                // other row.
                int curRow = dataSet.getRow();
                DataSetView dsv = dataSet.cloneDataSetView();
                BigDecimal totalBox = BigDecimal.ZERO.add(value.getBigDecimal());

                for (int i = 0; i < dsv.rowCount(); ++i) {
                    if (i != curRow) {
                        dsv.goToRow(i);
                        totalBox = totalBox.add(dsv.getBigDecimal("BOX"));
                    }
                }
                boxCountLabel.setText(totalBox.toString());

                // Looks at every per-size QTY$ column except the QTY$SUM total; any non-null one
                // means the row carries an assortment.
                boolean emptyAssort = true;
                for (int i = 0; i < dataSet.columnCount(); ++i) {
                    if (dataSet.getColumn(i).getColumnName().startsWith("QTY$")
                            && !dataSet.getColumn(i).getColumnName().equals("QTY$SUM")
                            && !dataSet.isNull(dataSet.getColumn(i).getColumnName())) {
                        emptyAssort = false;
                    }
                }
                // A row with no assortment and no size quantities adds nothing to the totals, so
                // only the box count is refreshed.
                if (dataSet.isNull("SAT_ID") && emptyAssort) {
                    return;
                }

                // Posts the pending edit before the totals are rebuilt, since the loop below reads
                // every row through the cloned view.
                bxiDataSet.post();

                BigDecimal newTotalQty = BigDecimal.ZERO;
                BigDecimal newTotalValue = BigDecimal.ZERO;
                // The labels hold the totals shown before this change; their difference from the
                // new totals is what gets applied to TTL_QTY and TTL_VAL, so the labels must stay
                // numeric text.
                BigDecimal oldTotalQty = new BigDecimal(totalQtyLabel.getText());
                BigDecimal oldTotalValue = new BigDecimal(totalValueLabel.getText());

                // Rebuilds both totals over all rows, taking the new BOX value for the current row
                // because the view may still hold its old one; e.g. QTY$SUM 6, BOX 3, FNL_PRICE 10
                // adds 18 pieces and 180 to the value.
                for (int i = 0; i < dsv.rowCount(); ++i) {
                    dsv.goToRow(i);
                    if (i == curRow) {
                        newTotalQty = newTotalQty.add(dsv.getBigDecimal("QTY$SUM").multiply(
                                value.getBigDecimal()));
                        newTotalValue = newTotalValue.add(dsv.getBigDecimal("QTY$SUM").multiply(
                                value.getBigDecimal()).multiply(dsv.getBigDecimal("FNL_PRICE")));
                    } else {
                        newTotalQty = newTotalQty.add(dsv.getBigDecimal("QTY$SUM").multiply(
                                dsv.getBigDecimal("BOX")));
                        newTotalValue = newTotalValue.add(dsv.getBigDecimal("QTY$SUM").multiply(
                                dsv.getBigDecimal("BOX")).multiply(dsv.getBigDecimal("FNL_PRICE")));
                    }
                }
                // Quantity is shown with no decimals and value with two, both rounded half up.
                totalQtyLabel.setText(newTotalQty.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
                totalValueLabel.setText(newTotalValue.setScale(2, BigDecimal.ROUND_HALF_UP)
                        .toString());

                masterDataSet.setBigDecimal("TTL_QTY",
                        masterDataSet.getBigDecimal("TTL_QTY").add(newTotalQty.subtract(oldTotalQty)));
                masterDataSet.setBigDecimal("TTL_VAL",
                        masterDataSet.getBigDecimal("TTL_VAL").add(
                                newTotalValue.subtract(oldTotalValue)));
            } else if (column.getColumnName().startsWith("QTY$")
                    && !column.getColumnName().equals("QTY$SUM")) {
                BigDecimal oldTotalQty = new BigDecimal(totalQtyLabel.getText());
                BigDecimal oldTotalValue = new BigDecimal(totalValueLabel.getText());
                BigDecimal oldTotalQty$Sum = dataSet.getBigDecimal("QTY$SUM");
                BigDecimal newTotalQty$Sum = BigDecimal.ZERO;
                BigDecimal newTotalQty = BigDecimal.ZERO;
                BigDecimal newTotalValue = BigDecimal.ZERO;

                // Flushes the pending cell edit so the QTY$ loop below reads the value just
                // entered, not the one from before the edit.
                bxiDataSet2.post();
                for (int i = 0; i < dataSet.getColumnCount(); ++i) {
                    if (dataSet.getColumn(i).getColumnName().startsWith("QTY$")
                            && !dataSet.getColumn(i).getColumnName().equals("QTY$SUM")) {
                        newTotalQty$Sum = newTotalQty$Sum.add(dataSet.getBigDecimal(dataSet.getColumn(
                                i).getColumnName()));
                    }
                }
                // Box quantity delta is the per-box size change times BOX; e.g. QTY$SUM going from
                // 6 to 8 with BOX 5 gives delta 10 and deltaValue 10 × FNL_PRICE.
                BigDecimal delta = newTotalQty$Sum.subtract(oldTotalQty$Sum).multiply(
                        bxiDataSet2.getBigDecimal("BOX"));
                BigDecimal deltaValue = delta.multiply(dataSet.getBigDecimal("FNL_PRICE"));

                totalQtyLabel.setText(oldTotalQty.add(delta).setScale(0, BigDecimal.ROUND_HALF_UP)
                        .toString());
                totalValueLabel.setText(oldTotalValue.add(deltaValue).setScale(2,
                        BigDecimal.ROUND_HALF_UP).toString());

                masterDataSet.setBigDecimal("TTL_QTY", masterDataSet.getBigDecimal("TTL_QTY")
                        .add(delta));
                masterDataSet.setBigDecimal("TTL_VAL",
                        masterDataSet.getBigDecimal("TTL_VAL").add(deltaValue));

                // Changing any size quantity by hand breaks the match with the chosen assortment,
                // so SAT_ID and SAT_NUM are cleared once they no longer describe the row.
                if (!dataSet.isNull("SAT_ID")
                        && (value.getBigDecimal().compareTo(dataSet.getBigDecimal(column
                                .getColumnName())) != 0 || value.isNull() != dataSet.isNull(column
                                .getColumnName()))) {
                    dataSet.setAssignedNull("SAT_ID");
                    dataSet.setAssignedNull("SAT_NUM");
                }
            }
        }

        /**
         * Choosing an assortment number fills the per-size QTY columns from its eigen string; an
         * empty number only clears SAT_ID.
         */
        public void validate(DataSet dataSet, Column column, Variant value) {
            if (column.getColumnName().equals("SAT_NUM")) {
                dataSet.setAssignedNull("SAT_ID");
                if (value.getString().length() == 0) {
                    return;
                }
                Record satRecord = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), value
                        .getString());
                String egnStr = satRecord.getField("EGN_STR").getString();

                SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
                dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
                dataSet.setString("EGN_STR", egnStr);
            } else if (column.getColumnName().equals("BOX")) {
                if (value.getBigDecimal() == null) {
                    dataSet.setAssignedNull("BOX");
                    return;
                }
                // Repeats the box count from changed() so the label is already updated while the
                // value is being validated.
                int curRow = dataSet.getRow();
                DataSetView dsv = dataSet.cloneDataSetView();
                BigDecimal totalBox = BigDecimal.ZERO.add(value.getBigDecimal());

                for (int i = 0; i < dsv.rowCount(); ++i) {
                    if (i != curRow) {
                        dsv.goToRow(i);
                        totalBox = totalBox.add(dsv.getBigDecimal("BOX"));
                    }
                }
                boxCountLabel.setText(totalBox.toString());
            }
        }
    }
}
