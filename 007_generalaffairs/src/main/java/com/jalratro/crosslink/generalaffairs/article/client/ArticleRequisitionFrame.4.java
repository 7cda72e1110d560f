package com.jalratro.crosslink.generalaffairs.article.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleRequisition;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePrice;
import com.jalratro.crosslink.pricing.retail.intf.RetailPrice;
import com.jalratro.crosslink.pricing.sales.intf.SalesPrice;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ArticleRequisitionFrame extends MasterDetailFrame {

    private Record priceRecord = null;
    private Record fallbackRecord = null;
    private BigDecimal lastWarehouseId = null;
    private BigDecimal lastProdClsId = null;
    private PriceValue priceValue = null;
    private JPanel auxPanel;
    private JdbTable specTable;
    private JPanel specPanel;
    private JLabel satNumLabel;
    private JdbTextField satNumField;
    private JLabel satHintLabel;
    private StorageDataSet stockDataSet;
    private TdDataSet satDataSet;
    // Guards against re-entry while dependent price columns are being updated.
    private String currentColumn = null;
    // Price source: "PP" purchase, "SP" sales, "UC" unit cost, "TP" list price, otherwise retail.
    private String priceType = "";
    private boolean ignorePriceError = false;
    private boolean bindOwnerWithSat = false;
    private boolean bindOwnerNoSat = false;
    private boolean satOptional = true;

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(confirmAction);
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

    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(checkAction);
        }
    }

    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(uncheckAction);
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

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(resumeAction);
        }
    }

    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // 0 = yes/no option, 3 = question message
            if (0 != JOptionPane.showConfirmDialog(ArticleRequisitionFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_ABOLISH_OBJECT_PROMPT"), DataModel
                            .getDefault().getCaption("ARQ")), getTitle(),
                    0, 3))
                return;

            runAction(abolishAction);
        }
    }

    /**
     * Detail rows and spec rows are validated separately; spec rows report missing price columns
     * against detailTable even though they belong to specTable.
     */
    protected void validateDetail(DataSet detail, ReadWriteRow editing,
            ReadRow oldData) throws Exception {
        if (detail == detailDataSet) {
            if (editing.getString("PROD_CODE").length() == 0)
                throw new ColumnRequiredException(editing.getColumn("PROD_CODE"),
                        detailTable);

            if (editing.isNull("UNIT_PRICE"))
                throw new ColumnRequiredException(editing.getColumn("UNIT_PRICE"),
                        detailTable);

            if (editing.isNull("DISC_RATE"))
                throw new ColumnRequiredException(editing.getColumn("DISC_RATE"),
                        detailTable);

            if (editing.isNull("QTY"))
                throw new ColumnRequiredException(editing.getColumn("QTY"),
                        detailTable);

            // New rows always get the next line number past MAX_LINE_NUM, even if one was already
            // filled in.
            if (editing.isNull("LINE_NUM") || detail.isEditingNewRow())
                editing.setBigDecimal("LINE_NUM", detail.getBigDecimal("MAX_LINE_NUM")
                        .add(BigDecimal.ONE));

            if (editing.isNull("ROW_NUM"))
                editing.setBigDecimal("ROW_NUM", detail.getBigDecimal("MAX_ROW_NUM")
                        .add(BigDecimal.ONE));

            DocChecker.validatePrice(editing, null);
        } else if (detail == satDataSet) {
            if (editing.getString("PROD_CLS_CODE").length() == 0)
                throw new ColumnRequiredException(editing.getColumn("PROD_CLS_CODE"),
                        specTable);

            if (editing.isNull("COLOR_ID"))
                throw new ColumnRequiredException(editing.getColumn("COLOR_CODE"),
                        specTable);

            if (editing.isNull("UNIT_PRICE"))
                throw new ColumnRequiredException(editing.getColumn("UNIT_PRICE"),
                        detailTable);

            if (editing.isNull("DISC_RATE"))
                throw new ColumnRequiredException(editing.getColumn("DISC_RATE"),
                        detailTable);

            if (editing.isNull("BOX"))
                throw new ColumnRequiredException(editing.getColumn("BOX"), specTable);

            if (!satOptional && editing.isNull("SAT_ID"))
                throw new ColumnRequiredException(editing.getColumn("SAT_NUM"),
                        specTable);

            // Without a set id the eigen string is built from the spec quantities; with one, the
            // stored string is used with any owner binding stripped.
            String egnStr = editing.isNull("SAT_ID") ? SpecHelper
                    .calculateEigenString(editing, "SPEC_GRP_ID", "QTY") : SpecHelper
                    .stripEigenStringOwner(editing.getString("EGN_STR"));

            // An empty eigen string means no spec quantities, so the spec tab is shown before the
            // error so the user can see the empty grid.
            if (egnStr.length() == 0) {
                if (detailPane.getSelectedComponent() != specPanel)
                    detailPane.setSelectedComponent(specPanel);

                throw new ColumnRequiredException(editing.getColumn("EGN_STR"),
                        specTable);
            }

            // UNIT_QTY takes the summed spec quantity, and free box checking runs only for rows
            // with no set id.
            editing.setBigDecimal("UNIT_QTY", editing.getBigDecimal("QTY$SUM"));
            // The eigen string is rewritten, with the owner bound when configured, only for rows
            // without a block spec id.
            if (editing.isNull("BLK_SPEC_ID")) {
                if (editing.isNull("SAT_ID")) {
                    SpecHelper.checkFreeBxi(editing.getBigDecimal("UNIT_QTY"));
                    if (bindOwnerNoSat)
                        egnStr = SpecHelper.bindEigenStringOwner(egnStr,
                                (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                                        "OWNER_ID"));
                } else if (bindOwnerWithSat)
                    egnStr = SpecHelper.bindEigenStringOwner(egnStr,
                            (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                                    "OWNER_ID"));

                editing.setString("EGN_STR", egnStr);
            }

            if (editing.isNull("LINE_NUM") || detail.isEditingNewRow())
                editing.setBigDecimal("LINE_NUM", detail.getBigDecimal("MAX_LINE_NUM")
                        .add(BigDecimal.ONE));

            DocChecker.validatePrice(editing, null);
        }
    }

    private void applyPrice(DataSet editing) throws Exception {
        BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
        BigDecimal warehouseId = masterDataSet.getBigDecimal("DELIV_WAREH_ID");
        BigDecimal prodClsId = editing.getBigDecimal("PROD_CLS_ID");

        VariantHolder vsPriceValue = new VariantHolder();
        VariantHolder vsErrMsg = new VariantHolder();
        vsPriceValue.value = new PriceValue();

        // The server is asked again only when the warehouse or product class differs from the
        // previous lookup; otherwise the cached priceValue is reused as is.
        if (!warehouseId.equals(lastWarehouseId) || !prodClsId.equals(lastProdClsId)) {
            // Purchase and sales lookups pass the global id and "SP", not the warehouse, so for
            // these types the warehouse only affects whether the cache is reused.
            if (priceType.equals("PP")) {
                PurchasePrice price = (PurchasePrice) new RMIProxy(Consumer
                        .getDefaultConsumer().getSession()).newStub(PurchasePrice.class);

                if (price.get(unitId, Global.GLOBAL_ID, "SP", null, prodClsId,
                        vsPriceValue, vsErrMsg))
                    priceValue = (PriceValue) vsPriceValue.value;
                else if (ignorePriceError) {
                    ((PriceValue) vsPriceValue.value).prodClsId = prodClsId;
                    ((PriceValue) vsPriceValue.value).unitPrice = BigDecimal.ZERO;
                    ((PriceValue) vsPriceValue.value).discountRate = BigDecimal.ONE;
                    ((PriceValue) vsPriceValue.value).finalPrice = BigDecimal.ZERO;
                    priceValue = (PriceValue) vsPriceValue.value;
                } else
                    throw new Exception((String) vsErrMsg.value);
            } else if (priceType.equals("SP")) {
                SalesPrice price = (SalesPrice) new RMIProxy(Consumer
                        .getDefaultConsumer().getSession()).newStub(SalesPrice.class);

                if (price.get(unitId, Global.GLOBAL_ID, "SP", null, prodClsId,
                        vsPriceValue, vsErrMsg))
                    priceValue = (PriceValue) vsPriceValue.value;
                else if (ignorePriceError) {
                    ((PriceValue) vsPriceValue.value).prodClsId = prodClsId;
                    ((PriceValue) vsPriceValue.value).unitPrice = BigDecimal.ZERO;
                    ((PriceValue) vsPriceValue.value).discountRate = BigDecimal.ONE;
                    ((PriceValue) vsPriceValue.value).finalPrice = BigDecimal.ZERO;
                    priceValue = (PriceValue) vsPriceValue.value;
                } else
                    throw new Exception((String) vsErrMsg.value);
            } else if (priceType.equals("UC")) {
                StockCost price = (StockCost) new RMIProxy(Consumer
                        .getDefaultConsumer().getSession()).newStub(StockCost.class);
                VariantHolder unitCost = new VariantHolder();

                if (price.getByUnit(unitId, Global.GLOBAL_ID, prodClsId, unitCost,
                        vsErrMsg)) {
                    // Unit cost has no discount, so unit and final price are both the cost and
                    // discount rate is 1.
                    priceValue = new PriceValue();
                    priceValue.unitPrice = (BigDecimal) unitCost.value;
                    priceValue.discountRate = BigDecimal.ONE;
                    priceValue.finalPrice = (BigDecimal) unitCost.value;
                } else if (ignorePriceError) {
                    ((PriceValue) vsPriceValue.value).prodClsId = prodClsId;
                    ((PriceValue) vsPriceValue.value).unitPrice = BigDecimal.ZERO;
                    ((PriceValue) vsPriceValue.value).discountRate = BigDecimal.ONE;
                    ((PriceValue) vsPriceValue.value).finalPrice = BigDecimal.ZERO;
                    priceValue = (PriceValue) vsPriceValue.value;
                } else
                    throw new Exception((String) vsErrMsg.value);
            } else if (priceType.equals("TP")) {
                // List price comes from priceRecord when set, else from fallbackRecord;
                // fallbackRecord must be non-null whenever priceRecord is null.
                priceValue = new PriceValue();
                priceValue.unitPrice = priceRecord != null ? priceRecord.getField(
                        "LST_PRICE").getNumber() : fallbackRecord.getField("LST_PRICE")
                        .getNumber();
                priceValue.discountRate = BigDecimal.ONE;
                priceValue.finalPrice = priceRecord != null ? priceRecord.getField(
                        "LST_PRICE").getNumber() : fallbackRecord.getField("LST_PRICE")
                        .getNumber();
            } else {
                RetailPrice price = (RetailPrice) new RMIProxy(Consumer
                        .getDefaultConsumer().getSession()).newStub(RetailPrice.class);

                if (price.get(unitId, warehouseId, "PB", prodClsId, vsPriceValue,
                        vsErrMsg))
                    priceValue = (PriceValue) vsPriceValue.value;
                else if (ignorePriceError) {
                    ((PriceValue) vsPriceValue.value).prodClsId = prodClsId;
                    ((PriceValue) vsPriceValue.value).unitPrice = BigDecimal.ZERO;
                    ((PriceValue) vsPriceValue.value).discountRate = BigDecimal.ONE;
                    ((PriceValue) vsPriceValue.value).finalPrice = BigDecimal.ZERO;
                    priceValue = (PriceValue) vsPriceValue.value;
                } else
                    throw new Exception((String) vsErrMsg.value);
            }
        }

        // The cache keys are updated even when the lookup threw, so this line is reached only
        // after a successful or tolerated lookup.
        lastWarehouseId = warehouseId;
        lastProdClsId = prodClsId;

        if (priceValue != null) {
		    editing.setBigDecimal("UNIT_PRICE", priceValue.unitPrice);
		    editing.setBigDecimal("DISC_RATE", priceValue.discountRate);
		    editing.setBigDecimal("FNL_PRICE", priceValue.finalPrice);
        } else {
            editing.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
            editing.setBigDecimal("DISC_RATE", BigDecimal.ZERO);
            editing.setBigDecimal("FNL_PRICE", BigDecimal.ZERO);
        }
    }

    /**
     * Setting one price column fires change events for the others; currentColumn blocks those
     * nested calls so only the user's column drives the update.
     */
    private void linkPriceColumns(Column changed) {
        if (currentColumn != null)
            return;

        currentColumn = changed.getColumnName();
        try {
            DataSet editing = changed.getDataSet();

            // Final price = unit price × discount rate, e.g. 80 × 0.9 gives 72; computed through
            // double, so the stored BigDecimal carries binary rounding.
            if (currentColumn.equals("UNIT_PRICE") || currentColumn.equals("DISC_RATE"))
                if (editing.isNull("UNIT_PRICE") || editing.isNull("DISC_RATE"))
                    editing.setAssignedNull("FNL_PRICE");
                else
                    editing.setBigDecimal("FNL_PRICE", new BigDecimal(editing.getBigDecimal(
                            "UNIT_PRICE").doubleValue()
                            * editing.getBigDecimal("DISC_RATE").doubleValue()));

            if (currentColumn.equals("FNL_PRICE"))
                if (editing.isNull("FNL_PRICE")) {
                    editing.setAssignedNull("UNIT_PRICE");
                    editing.setAssignedNull("DISC_RATE");
                } else if (!editing.isNull("UNIT_PRICE")
                        && 0 != editing.getBigDecimal("UNIT_PRICE").doubleValue())
                    editing.setBigDecimal("DISC_RATE", new BigDecimal(editing
                            .getBigDecimal("FNL_PRICE").doubleValue()
                            / editing.getBigDecimal("UNIT_PRICE").doubleValue()));
                else {
                    editing.setBigDecimal("UNIT_PRICE", editing
                            .getBigDecimal("FNL_PRICE"));
                    editing.setBigDecimal("DISC_RATE", new BigDecimal(1));
                }
        } finally {
            // Cleared in finally so an exception does not leave later edits permanently ignored.
            currentColumn = null;
        }
    }

    /**
     * Value = final price × quantity, e.g. 72 × 5 gives 360; it is cleared whenever either input
     * is null.
     */
    private void calcValue(Column changed) {
        DataSet editing = changed.getDataSet();
        String columnName = changed.getColumnName();

        if (editing.isNull("QTY") || editing.isNull("FNL_PRICE")) {
            editing.setAssignedNull("VAL");
            return;
        }

        if (columnName.equals("QTY") || columnName.equals("FNL_PRICE"))
            if (editing.isNull("FNL_PRICE"))
                editing.setAssignedNull("VAL");
            else
                editing.setBigDecimal("VAL", new BigDecimal(editing.getBigDecimal(
                        "FNL_PRICE").doubleValue()
                        * editing.getBigDecimal("QTY").doubleValue()));
    }

    private void runAction(final Action action) {
        final int[] selectedRows = listTable.getSelectedRows();
        final long internalRow = masterDataSet.getInternalRow();
        // Per-row internal ids are only collected when more than one list row is selected;
        // otherwise the single-record path runs on the current row and rowIds stays null, which is
        // also what the hook tests to choose how to load results.
        final long[] rowIds = selectedRows.length > 1
                ? new long[selectedRows.length] : null;

        // The worker runs off the event thread, so the master cursor is moved and restored inside
        // it; the hook later replays the same rows by internal id rather than by list position.
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                String actionMethod = "";

                if (action instanceof ConfirmAction)
                    actionMethod = "confirm";
                else if (action instanceof RedoAction)
                    actionMethod = "redo";
                else if (action instanceof CheckAction)
                    actionMethod = "check";
                else if (action instanceof UncheckAction)
                    actionMethod = "uncheck";
                else if (action instanceof SuspendAction)
                    actionMethod = "suspend";
                else if (action instanceof ResumeAction)
                    actionMethod = "resume";
                else if (action instanceof AbolishAction)
                    actionMethod = "abolish";

                // The action class picks the remote method by name; every method must take
                // (Object, VariantHolder, VariantHolder) and return Boolean, or getMethod throws
                // before any call is made.
                Method doActionMethod = ArticleRequisition.class.getMethod(actionMethod,
                        Object.class, VariantHolder.class, VariantHolder.class);
                VariantHolder vsRecordSets = new VariantHolder();
                VariantHolder vsErrMsg = new VariantHolder();

                ArticleRequisition docOp = (ArticleRequisition) new RMIProxy(Consumer
                        .getDefaultConsumer().getSession())
                        .newStub(ArticleRequisition.class);

                if (null != rowIds) {
                    // Row events are suppressed and masterLoading is forced on while the cursor
                    // walks the selection, so navigation does not fire master-change handling;
                    // both flags are restored in the finally block even when one action fails.
                    boolean autoEvent = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    Object[] results = new Object[rowIds.length];

                    try {
                        for (int i = 0; i < rowIds.length; i++) {
                            // Moving to each selected row first makes buildKey read that row's
                            // key; the internal id is recorded so the hook can return to the same
                            // record after reloads shift positions.
                            masterDataSet.goToRow(selectedRows[i]);
                            rowIds[i] = masterDataSet.getInternalRow();

                            // Each call gets a fresh three-slot holder with only slot 0 prefilled;
                            // the remote method may replace vsRecordSets.value, so its value is
                            // read back after the call.
                            TransientRecordSet[] recordSets = new TransientRecordSet[3];
                            recordSets[0] = new TransientRecordSet();
                            vsRecordSets.value = recordSets;
                            // A false result aborts the whole loop with the server message;
                            // actions already done for earlier rows are not undone, and their
                            // results are not loaded because the hook is not reached.
                            if (!((Boolean) doActionMethod.invoke(docOp, new Object[] {
                                    buildKey(), vsRecordSets, vsErrMsg}))
                                    .booleanValue())
                                throw new RemoteException((String) vsErrMsg.value);
                            results[i] = vsRecordSets.value;
                        }
                    } finally {
                        // The cursor goes back to the row that was current before the action,
                        // whatever the outcome.
                        masterDataSet.goToInternalRow(internalRow);

                        masterLoading = autoEvent;
                        masterDataSet.enableDataSetEvents(true);
                    }

                    // results holds one RecordSet array per selected row, in selection order,
                    // matching rowIds index for index.
                    return results;
                } else {
                    TransientRecordSet[] recordSets = new TransientRecordSet[3];
                    recordSets[0] = new TransientRecordSet();
                    vsRecordSets.value = recordSets;
                    if (!((Boolean) doActionMethod.invoke(docOp, new Object[] {
                            buildKey(), vsRecordSets, vsErrMsg}))
                            .booleanValue())
                        throw new RemoteException((String) vsErrMsg.value);
                    return vsRecordSets.value;
                }
            }
        });

        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // The hook removes itself first so a later worker run does not reuse this frame's
                // row list.
                worker.setHook(null);

                if (null != rowIds) {
                    boolean autoEvent = false;
                    autoEvent = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < rowIds.length; i++) {
                            masterDataSet.goToInternalRow(rowIds[i]);
                            // Each result is loaded while positioned on the row it came from, so
                            // loadEntity updates the right master record.
                            loadEntity(((RecordSet[]) ((Object[]) result)[i]));
                        }
                    } finally {
                        masterDataSet.goToInternalRow(internalRow);

                        masterLoading = autoEvent;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    loadEntity((RecordSet[]) result);
                }

                // Status is refreshed once after all rows are loaded.
                showStatus();
            }
        });

        worker.start();
    }

}
