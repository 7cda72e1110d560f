package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbCheckBox;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.logistics.stock.intf.Stock;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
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
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.types.BoolStr;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;

@SuppressWarnings("rawtypes")
public class DeliveringAllocateFrame extends FunctionFrame {

    private JButton deliverButton;

    private JdbCheckBox assortedCheckBox;

    private JCheckBox destinationSpreadCheckBox;

    private JdbTable destinationTable;

    private JdbTable allocTable;

    private JButton actionButton2;

    private JButton actionButton;

    private JCheckBox autoAllocCheckBox;

    private JdbTable resultTable;

    private JLabel infoLabel;

    private JComboBox typeComboBox;

    private StorageDataSet masterDataSet;

    private StorageDataSet allocDataSet;

    private TdDataSet allocDetailDataSet;

    private TdDataSet boxDataSet;

    private StorageDataSet allocDataSet2;

    private TdDataSet clsColorDataSet;

    private boolean modified = false;

    private boolean allocateMode = false;

    private boolean updating = false;

    private Record assignRecord = null;

    private RecordSet loadedRecords = null;

    private String warehNum = null;

    private static ResourceBundle resourceBundle = ResourceBundle.getBundle(DeliveringAllocateFrame.class
            .getPackage().getName()
        + ".Res");

    private class DtlAllocClearAction extends AbstractAction {

        DtlAllocClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                    .getResource(
                        "com/jalratro/workbench/resources/buttons/"
                            + "clearDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // updating is raised for the whole bulk clear so per-row listeners neither recompute
            // totals nor touch the result tables while every quantity is zeroed.
            updating = true;
            try {
                int allocRow = allocTable.getDataSet().getRow();

                // With box data enabled the boxes are cleared instead of the product lines.
                if (BoolStr.getBoolean(masterDataSet.getString("BXI_ENABLED"))) {
                    boxDataSet.first();
                    while (boxDataSet.inBounds()) {
                        boxDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
                        boxDataSet.next();
                    }
                } else {
                    allocDataSet.first();
                    while (allocDataSet.inBounds()) {
                        allocDataSet.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
                        allocDataSet.next();
                    }
                }
                // Clearing walks the data set and leaves the cursor on the last row, so the
                // selected row is restored afterwards; -1 means nothing was selected.
                if (allocRow >= 0) {
                    allocTable.getDataSet().goToRow(allocRow);
                }
                resultTable.getDataSet().deleteAllRows();
                destinationTable.getDataSet().deleteAllRows();
            } finally {
                updating = false;
            }
            modified = true;
            updateControlStates();

        }

    }

    private class DtlAllocDataSetEditListener extends EditAdapter {

        @Override
        public void deleting(DataSet ds) {
            if (updating) {
                return;
            }
            if (autoAllocCheckBox.isSelected()) {
                autoAllocCheckBox.doClick();
            }
            updating = true;
            try {
                DataRow keyRow;
                // The result table's key depends on the spread mode: with destination spread it is
                // grouped by class, colour and edition, otherwise by product, and both share the
                // source document fields.
                if (destinationSpreadCheckBox.isSelected()) {
                    keyRow =
                        new DataRow(clsColorDataSet, new String[] { "SRC_DOC_UNIT_ID",
                            "SRC_DOC_TYPE", "SRC_DOC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION" });
                    keyRow.setBigDecimal("PROD_CLS_ID", ds.getBigDecimal("PROD_CLS_ID"));
                    keyRow.setBigDecimal("COLOR_ID", ds.getBigDecimal("COLOR_ID"));
                    keyRow.setString("EDITION", ds.getString("EDITION"));
                } else {
                    keyRow =
                        new DataRow(allocDataSet2, new String[] { "SRC_DOC_UNIT_ID",
                            "SRC_DOC_TYPE", "SRC_DOC_NUM", "PROD_ID" });
                    keyRow.setBigDecimal("PROD_ID", ds.getBigDecimal("PROD_ID"));
                }
                keyRow.setBigDecimal("SRC_DOC_UNIT_ID", ds.getBigDecimal("SRC_DOC_UNIT_ID"));
                keyRow.setString("SRC_DOC_TYPE", ds.getString("SRC_DOC_TYPE"));
                keyRow.setString("SRC_DOC_NUM", ds.getString("SRC_DOC_NUM"));
                if (resultTable.getDataSet().locate(keyRow, Locate.FIRST)) {
                    resultTable.getDataSet().deleteRow();
                }
                // The parent product row is found by PROD_ID alone, so each product is expected to
                // appear once in allocDataSet.
                keyRow = new DataRow(allocDataSet, new String[] { "PROD_ID" });
                keyRow.setBigDecimal("PROD_ID", ds.getBigDecimal("PROD_ID"));
                if (allocDataSet.locate(keyRow, Locate.FIRST)) {
                    allocDataSet.setBigDecimal("ALLOC_QTY", allocDataSet.getBigDecimal("ALLOC_QTY")
                        .subtract(ds.getBigDecimal("ALLOC_QTY")));
                    allocDataSet.post();
                }
            } finally {
                updating = false;
            }

        }

    }

    private class DtlAllocDataSetAllocQtyColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void validate(DataSet ds, Column column, Variant value) throws Exception,
                DataSetException {
            if (updating) {
                return;
            }

            if (!value.isNull()) {
                // Rounds the entered quantity to the product's own precision before any limit
                // check, so a QTY_DIGIT of 2 turns 3.456 into 3.46 (half up) and every later
                // comparison uses the stored scale.
                value.setBigDecimal(value.getBigDecimal().setScale(ds.getBigDecimal("QTY_DIGIT")
                    .intValue(), BigDecimal.ROUND_HALF_UP));
            }

            // Negative allocations are rejected after rounding, so a value that rounds to zero
            // passes as zero.
            if (value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                throw new DataSetException(MessageFormat.format(DataModel.getDefault()
                    .getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"), DataModel
                    .getDefault().getCaption("DLP_DTL.ALLOC_QTY"), BigDecimal.ZERO));
            }

            // Setting a row to zero releases its whole previous allocation from the product total
            // and skips the limit checks, since zero can never exceed them.
            if (value.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
                try {
                    updating = true;
                    allocDataSet.setBigDecimal("ALLOC_QTY", allocDataSet.getBigDecimal("ALLOC_QTY")
                        .subtract(ds.getBigDecimal("ALLOC_QTY")));
                } finally {
                    updating = false;
                }
                return;
            }

            // Room left on the product line is its DELIV_QTY minus what is already allocated; the
            // row's old ALLOC_QTY is then subtracted from the new value so only the change counts.
            // With DELIV_QTY 10, ALLOC_QTY 7, a row moving from 2 to 5 needs 3, which fits
            // exactly.
            BigDecimal allocQty = allocDataSet.getBigDecimal("DELIV_QTY")
                .subtract(allocDataSet.getBigDecimal("ALLOC_QTY"));
            BigDecimal adjustQty = value.getBigDecimal().subtract(ds.getBigDecimal("ALLOC_QTY"));
            // Both limits apply: the change may not exceed the remaining room on the product line,
            // and the row's own value may not exceed its own QTY.
            if (adjustQty.compareTo(allocQty) > 0
                || value.getBigDecimal().compareTo(ds.getBigDecimal("QTY")) > 0) {
                throw new DataSetException(resourceBundle.getString("MSG_ALLOC_QTY_EXCEEDS_LIMIT"));
            }
            // The parent total is adjusted inside validate, before the detail value is stored,
            // with updating set so the parent's listeners do not react to this write.
            try {
                updating = true;
                allocDataSet.setBigDecimal("ALLOC_QTY",
                    allocDataSet.getBigDecimal("ALLOC_QTY").add(adjustQty));
            } finally {
                updating = false;
            }
        }

        @Override
        public void changed(DataSet ds, Column column, Variant value) {
            if (updating) {
                return;
            }

            // Manual edits switch automatic allocation off by clicking the box, so its own
            // listeners run just as for a user click.
            if (autoAllocCheckBox.isSelected()) {
                autoAllocCheckBox.doClick();
            }
            updating = true;
            // allocDataSet2 accepts inserts only for the span of this update; the finally block
            // posts and locks it again even when the lookup or copy fails.
            allocDataSet2.setEnableInsert(true);
            try {
                DataRow keyRow =
                    new DataRow(allocDataSet2, new String[] { "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE",
                        "SRC_DOC_NUM", "PROD_ID" });
                keyRow.setBigDecimal("SRC_DOC_UNIT_ID", ds.getBigDecimal("SRC_DOC_UNIT_ID"));
                keyRow.setString("SRC_DOC_TYPE", ds.getString("SRC_DOC_TYPE"));
                keyRow.setString("SRC_DOC_NUM", ds.getString("SRC_DOC_NUM"));
                keyRow.setBigDecimal("PROD_ID", ds.getBigDecimal("PROD_ID"));
                boolean found = allocDataSet2.locate(keyRow, Locate.FIRST);
                if (value.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
                    if (found) {
                        allocDataSet2.deleteRow();
                    }
                } else {
                    if (!found) {
                        allocDataSet2.insertRow(false);
                        ds.copyTo(allocDataSet2);
                    }
                    allocDataSet2.setBigDecimal("QTY", value.getBigDecimal());
                }
            } finally {
                allocDataSet2.post();
                updating = false;
                allocDataSet2.setEnableInsert(false);
            }
            modified = true;
            updateControlStates();
        }

    }

    private class DlpLookupComboItemListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            deliverButton.doClick();
        }

    }

    private class DlpDtlTdDataSetNavigationListener implements NavigationListener {

        @Override
        public void navigated(NavigationEvent e) {
            if (updating) {
                return;
            }
            // Destinations are only refreshed while the detail set is the one shown in allocTable
            // and allocation mode is on.
            if (allocTable.getDataSet() != allocDetailDataSet) {
                return;
            }
            if (allocateMode) {
                updating = true;
                try {
                    populateDestination();
                } finally {
                    updating = false;
                }
            }
        }

    }

    private class DlpDtlTdDataSetTdKeysValidateListener implements TdKeysValidateListener {

        @Override
        public void validate(TdDataSet ds, ReadWriteRow tdRow) {
            // Without both class code and spec number no product can be identified, so the product
            // code is cleared instead of looked up.
            if (tdRow.getString("PROD_CLS_CODE").length() == 0
                || tdRow.getString("SPEC_NUM").length() == 0) {
                ds.getDataSet().setAssignedNull("PROD_CODE");
                return;
            }

            VariantHolder records = new VariantHolder();
            records.value = new TransientRecordSet();
            VariantHolder errorMessage = new VariantHolder();
            try {
                // The spec number is looked up with a leading "#" added to it.
                if (!ProductHelper.getByNumber(new Object[] { tdRow.getString("PROD_CLS_CODE"),
                    tdRow.getString("COLOR_CODE"), "#" + tdRow.getString("SPEC_NUM"),
                    tdRow.getString("EDITION") }, false, null, records, errorMessage)) {
                    throw new Exception((String) errorMessage.value);
                }
                // The found product is parked in assignRecord so the PROD_CODE change listener can
                // reuse it without a second lookup.
                assignRecord = ((RecordSet) records.value).getRecord(0);
                ds.getDataSet().setString("PROD_CODE", assignRecord.getField("PROD_CODE").getString());
            } catch (Exception e) {
                throw new DataSetException(e.getMessage());
            }

        }

    }

    private class DlpDtlTdDataSetDataChangeListener extends DataChangeAdapter {

        @Override
        public void dataChanged(DataChangeEvent event) {
            if (updating) {
                return;
            }
            modified = true;
            // Any user edit to the detail data leaves allocation mode, so results computed earlier
            // are no longer treated as current.
            allocateMode = false;
            updateControlStates();
        }

    }

    private class DlpDtlTdDataSetColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void validate(DataSet ds, Column column, Variant value) {
            if (updating) {
                return;
            }
            // On existing rows these identifying columns keep their stored value: the proposed
            // value is overwritten with the current one, so edits to them never take effect. New
            // rows may be edited freely.
            if (ds.isEditingNewRow()) {
                return;
            }
            if (!column.getColumnName().equals("PROD_CLS_CODE")
                && !column.getColumnName().equals("COLOR_CODE")
                && !column.getColumnName().equals("EDITION")
                && !column.getColumnName().equals("SAT_NUM")
                && !column.getColumnName().equals("QTY")) {
                return;
            }
            Variant value2 = new Variant();
            ds.getVariant(column.getColumnName(), value2);
            value.setVariant(value2);
        }

    }

    private class DlpDtlDataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet ds, Column column) {
            // The product picker is offered only on new rows; existing rows keep their product.
            if (!ds.isEditingNewRow()) {
                return null;
            }
            RecordSet records = ProductSelectDialog.select(DeliveringAllocateFrame.this, null,
                false, false);
            if (records != null) {
                // The first selected product is remembered in assignRecord, so the later PROD_CODE
                // validation fills the other columns from it without a lookup.
                assignRecord = records.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(assignRecord.getField("PROD_CODE").getString());
                return v;
            }
            return null;
        }

    }

    private class DlpDtlDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void validate(DataSet ds, Column column, Variant value) throws Exception {
            if (updating) {
                return;
            }
            // Existing rows of allocDataSet keep their product code whatever was typed.
            if (!ds.isEditingNewRow() && ds == allocDataSet) {
                value.setString(ds.getString("PROD_CODE"));
                return;
            }
            String prodCode = value.getString();
            // An empty code clears every column derived from the product, keeping the row
            // consistent.
            if (prodCode.length() == 0) {
                ds.setAssignedNull("PROD_ID");
                ds.setAssignedNull("PROD_CLS_ID");
                ds.setAssignedNull("PROD_CLS_CODE");
                ds.setAssignedNull("PROD_NAME");
                ds.setAssignedNull("COLOR_ID");
                ds.setAssignedNull("QTY_DIGIT");
                ds.setAssignedNull("SPEC_GRP_ID");
                ds.setAssignedNull("SPEC_ID");
                ds.setAssignedNull("EDITION");
            } else {
                // A product already found by the picker or the key lookup is used as it is; only
                // free typing goes to the server by code.
                if (assignRecord == null) {
                    VariantHolder records = new VariantHolder();
                    records.value = new TransientRecordSet();
                    VariantHolder errorMessage = new VariantHolder();
                    if (!ProductHelper.getByNumber(prodCode, true, DeliveringAllocateFrame.this,
                        records, errorMessage)) {
                        throw new Exception((String) errorMessage.value);
                    }
                    assignRecord = ((RecordSet) records.value).getRecord(0);
                    value.setString(assignRecord.getField("PROD_CODE").getString());
                }
                BigDecimal prodClsId = assignRecord.getField("PROD_CLS_ID").getNumber();
                // Stock figures are fetched only for non-assorted entry into allocDataSet.
                if (!assortedCheckBox.isSelected() && ds == allocDataSet) {
                    // Stock of the product class is loaded once and reused while it stays the same
                    if ((loadedRecords == null ? -1 : loadedRecords.locate(0, "PROD_CLS_ID",
                        prodClsId, 0)) < 0) {
                        int operation = 0 | 1;
                        String unitName = "WAREHOUSE";
                        String context = "PRODUCT";
                        HashMap configMap = new HashMap();
                        configMap.put("WAREHOUSE", unitName);
                        configMap.put("PRODUCT", context);

                        VariantHolder records = new VariantHolder();
                        records.value = new TransientRecordSet();
                        VariantHolder errorMessage = new VariantHolder();

                        Stock stock =
                            (Stock) new RMIProxy(Consumer.getDefaultConsumer().getSession())
                                .newStub(Stock.class);

                        ConditionTree filter = new ConditionTree();
                        filter.setRoot(new ConditionJointNode("AND"));
                        ConditionLeafNode leaf;
                        leaf = new ConditionLeafNode("WAREH_NUM", 22, "=");
                        leaf.setString(masterDataSet.getString("WAREH_NUM"));
                        filter.addChildLast(filter.getRoot(), leaf);
                        leaf = new ConditionLeafNode("PROD_CLS_ID", 1, "=");
                        leaf.setNumber(prodClsId);
                        filter.addChildLast(filter.getRoot(), leaf);
                        HashMap criterionMap = new HashMap();
                        criterionMap.put("filter", filter);

                        if (!stock.list(operation, configMap, criterionMap, records, errorMessage)) {
                            throw new RemoteException((String) errorMessage.value);
                        }
                        loadedRecords = (RecordSet) records.value;
                    }
                    // When the product has no stock record the stock columns are set to null, and
                    // DELIV_QTY keeps its earlier value. Otherwise DELIV_QTY starts at the
                    // available quantity QTY_ACBL.
                    int row = loadedRecords.locate(0, "PROD_ID",
                        assignRecord.getField("PROD_ID").getNumber(), 0);
                    if (row >= 0) {
                        ds.setBigDecimal("STK_ON_HAND",
                            loadedRecords.getRecord(row).getField("STK_ON_HAND").getNumber());
                        ds.setBigDecimal("QTY_CMTD",
                            loadedRecords.getRecord(row).getField("QTY_CMTD").getNumber());
                        ds.setBigDecimal("QTY_ACBL",
                            loadedRecords.getRecord(row).getField("QTY_ACBL").getNumber());
                        ds.setBigDecimal("DELIV_QTY",
                            loadedRecords.getRecord(row).getField("QTY_ACBL").getNumber());
                    } else {
                        ds.setAssignedNull("STK_ON_HAND");
                        ds.setAssignedNull("QTY_CMTD");
                        ds.setAssignedNull("QTY_ACBL");
                    }
                }
                // assignRecord is cleared in finally so a later edit never reuses a stale product,
                // even when a column write fails.
                try {
                    ds.setBigDecimal("PROD_ID", assignRecord.getField("PROD_ID").getNumber());
                    ds.setBigDecimal("PROD_CLS_ID", prodClsId);
                    ds.setString("PROD_CLS_CODE", assignRecord.getField("PROD_CLS_CODE")
                        .getString());
                    ds.setString("PROD_NAME", assignRecord.getField("PROD_NAME").getString());
                    ds.setBigDecimal("COLOR_ID", assignRecord.getField("COLOR_ID").getNumber());
                    ds.setBigDecimal("QTY_DIGIT", assignRecord.getField("QTY_DIGIT").getNumber());
                    ds.setString("SPEC_GRP_ID", assignRecord.getField("SPEC_GRP_ID").getString());
                    ds.setBigDecimal("SPEC_ID", assignRecord.getField("SPEC_ID").getNumber());
                    ds.setString("EDITION", assignRecord.getField("EDITION").getString());
                } finally {
                    assignRecord = null;
                }
            }
        }

    }

}
