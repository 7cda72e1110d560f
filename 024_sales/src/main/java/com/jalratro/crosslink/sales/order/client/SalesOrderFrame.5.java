package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.sales.order.intf.SalesOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class SalesOrderFrame extends MasterDetailFrame {
    private JPanel bottomPanel;

    private JPanel summaryPanel;

    private JMenuItem menuItem;

    private JdbTable bulkTable;

    private JPanel bxiPanel;

    private JLabel statusLabel;

    private JPanel infoPanel;

    private TdDataSet bulkDataSet;

    private boolean bindOwnerOnSat = false;

    private boolean bindOwnerFree = false;

    private boolean autoSaveFlag = true;

    private String assortedStockUnitUnbinding = null;

    private String confirmedBy = null;

    private BigDecimal ownerId
            = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

    private PriceValue priceValue = null;

    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Abolishing asks for confirmation first; any answer but the first option cancels.
            if (JOptionPane.showConfirmDialog(SalesOrderFrame.this,
                    MessageFormat.format(DataModel.getDefault().
                                         getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                                         new Object[] {
                                         DataModel.getDefault().getCaption("SLO")}),
                    SalesOrderFrame.this.getTitle(),
                    0,
                    3) != 0) {
                return;
            }

            runActionOnRows(abolishAction);
        }
    }

    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runActionOnRows(checkAction);
        }
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runActionOnRows(confirmAction);
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runActionOnRows(redoAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runActionOnRows(resumeAction);
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runActionOnRows(suspendAction);
        }
    }

    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runActionOnRows(uncheckAction);
        }
    }

    /**
     * Checks required columns in a fixed order and throws on the first one missing, after
     * switching the detail pane to the tab holding the table so the error is shown in place.
     */
    protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow oldRow) throws
            Exception {
        if (dataSet == detailDataSet) {
            if (row.getString("PROD_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(
                        row.getColumn("PROD_CODE"), detailTable);
            } else if (row.isNull("UNIT_PRICE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(
                        row.getColumn("UNIT_PRICE"), detailTable);
            } else if (row.isNull("DISC_RATE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(
                        row.getColumn("DISC_RATE"), detailTable);
            } else if (row.isNull("FNL_PRICE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(
                        row.getColumn("FNL_PRICE"), detailTable);
            } else if (row.isNull("TAX_RATE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(
                        row.getColumn("TAX_RATE"), detailTable);
            } else if (row.isNull("QTY")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(
                        row.getColumn("QTY"), detailTable);
            } else if (row.isNull("VAL")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(
                        row.getColumn("VAL"), detailTable);
            } else if (row.isNull("TAX")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(
                        row.getColumn("TAX"), detailTable);
            }
            // New lines are numbered one past MAX_LINE_NUM of the data set, e.g. a maximum of 7
            // gives line 8.
            if (row.isNull("LINE_NUM")) {
                row.setBigDecimal("LINE_NUM",
                                  dataSet.getBigDecimal("MAX_LINE_NUM").add(new BigDecimal(1)));
            }
            DocChecker.validatePrice(row, null);
        } else {
            if (dataSet == bulkDataSet) {
                if (row.getString("PROD_CLS_CODE").length() == 0) {
                    if (detailPane.getSelectedComponent() != bxiPanel) {
                        detailPane.setSelectedComponent(bxiPanel);
                    }
                    throw new ColumnRequiredException(
                            row.getColumn("PROD_CLS_CODE"), bulkTable);
                } else
                if (row.isNull("COLOR_ID")) {
                    if (detailPane.getSelectedComponent() != bxiPanel) {
                        detailPane.setSelectedComponent(bxiPanel);
                    }
                    throw new ColumnRequiredException(
                            row.getColumn("COLOR_CODE"), bulkTable);
                } else
                if (row.isNull("UNIT_PRICE")) {
                    if (detailPane.getSelectedComponent() != bxiPanel) {
                        detailPane.setSelectedComponent(bxiPanel);
                    }
                    throw new ColumnRequiredException(
                            row.getColumn("UNIT_PRICE"), bulkTable);
                } else
                if (row.isNull("DISC_RATE")) {
                    if (detailPane.getSelectedComponent() != bxiPanel) {
                        detailPane.setSelectedComponent(bxiPanel);
                    }
                    throw new ColumnRequiredException(
                            row.getColumn("DISC_RATE"), bulkTable);
                } else
                if (row.isNull("BOX")) {
                    if (detailPane.getSelectedComponent() != bxiPanel) {
                        detailPane.setSelectedComponent(bxiPanel);
                    }
                    throw new ColumnRequiredException(
                            row.getColumn("BOX"), bulkTable);
                } else
                if (row.isNull("TAX_RATE")) {
                    if (detailPane.getSelectedComponent() != bxiPanel) {
                        detailPane.setSelectedComponent(bxiPanel);
                    }
                    throw new ColumnRequiredException(
                            row.getColumn("TAX_RATE"), bulkTable);
                } else
                if (!autoSaveFlag && row.isNull("SAT_ID")) {
                    if (detailPane.getSelectedComponent() != bxiPanel) {
                        detailPane.setSelectedComponent(bxiPanel);
                    }
                    throw new ColumnRequiredException(
                            row.getColumn("SAT_NUM"), bulkTable);
                }

                String oldEgnStr = row.getString("EGN_STR");
                String egnStr;
                // Without a set, the eigen string is computed from the per-spec quantities; with
                // one, the stored string is kept with its owner part stripped. An empty result
                // means no quantities and is rejected.
                if (row.isNull("SAT_ID")) {
                    egnStr = SpecHelper.calculateEigenString(row, "SPEC_GRP_ID",
                            "QTY");
                } else {
                    egnStr = SpecHelper.stripEigenStringOwner(row.getString(
                            "EGN_STR"));
                }
                if (egnStr.length() == 0) {
                    if (detailPane.getSelectedComponent() != bxiPanel) {
                        detailPane.setSelectedComponent(bxiPanel);
                    }
                    throw new ColumnRequiredException(
                            row.getColumn("EGN_STR"), bulkTable);
                } else {
                    // UNIT_QTY takes the summed quantity of the spec columns.
                    row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));

                    // Owner binding is redone only for lines not tied to a BLK_SPEC_ID. An owner
                    // already on the old string is kept when unbinding is unset, "N", or "S" with
                    // an owner other than this one; otherwise free lines are checked and
                    // optionally bound to the vendee, and set lines are bound to it when
                    // bindOwnerOnSat is on.
                    if (row.isNull("BLK_SPEC_ID")) {
                        BigDecimal bulkOwnerId =
                                SpecHelper.getEigenStringOwner(oldEgnStr);
                        if (bulkOwnerId != null &&
                            (assortedStockUnitUnbinding == null ||
                             assortedStockUnitUnbinding.equalsIgnoreCase("N") ||
                             (assortedStockUnitUnbinding.equalsIgnoreCase("S"))
                             && bulkOwnerId.compareTo(ownerId) != 0)) {
                            egnStr = SpecHelper.bindEigenStringOwner(egnStr,
                                    bulkOwnerId);

                        } else if (row.isNull("SAT_ID")) {
                            SpecHelper.checkFreeBxi(row.
                                                    getBigDecimal("UNIT_QTY"));
                            if (bindOwnerFree) {
                                egnStr = SpecHelper.bindEigenStringOwner(egnStr,
                                        masterDataSet.getBigDecimal(
                                                "VENDEE_ID"));
                            }
                        } else {
                            if (bindOwnerOnSat) {
                                egnStr = SpecHelper.bindEigenStringOwner(egnStr,
                                        masterDataSet.getBigDecimal("VENDEE_ID"));
                            }
                        }
                        row.setString("EGN_STR", egnStr);
                    }
                    // Called with the final, possibly owner-bound eigen string, after EGN_STR is
                    // written.
                    checkBxiInDocument(row.getString("PROD_CLS_CODE"),
                                       row.getBigDecimal("COLOR_ID"),
                                       row.getString("EDITION"), egnStr);

                    // Bulk lines also renumber whenever a new row is being edited, not only when
                    // LINE_NUM is null.
                    if (row.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                        row.setBigDecimal("LINE_NUM",
                                          dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
                    }
                }
                DocChecker.validatePrice(row, null);
            }
        }
    }

    private void updatePrice(Column targetCol) {
        // Guards against re-entry while the dependent price columns are being set
        if (confirmedBy != null) {
            return;
        }
        confirmedBy = targetCol.getColumnName();
        try {
            DataSet dataSet = targetCol.getDataSet();
            if (confirmedBy.equals("UNIT_PRICE") || confirmedBy.equals("DISC_RATE")) {
                if (dataSet.isNull("UNIT_PRICE") || dataSet.isNull("DISC_RATE")) {
                    dataSet.setAssignedNull("FNL_PRICE");
                } else {
                    // FNL_PRICE = UNIT_PRICE * DISC_RATE, computed through double, so the stored
                    // BigDecimal carries the binary expansion of the product: 10.00 * 0.85 gives
                    // about 8.4999999999999996447, not 8.5.
                    dataSet.setBigDecimal("FNL_PRICE",
                        new BigDecimal(dataSet.getBigDecimal("UNIT_PRICE").doubleValue() *
                                     dataSet.getBigDecimal("DISC_RATE").doubleValue()));
                }
            }
            if (confirmedBy.equals("FNL_PRICE")) {
                if (dataSet.isNull("FNL_PRICE")) {
                    // Clearing the final price clears both of its inputs, so the three price
                    // columns never disagree.
                    dataSet.setAssignedNull("UNIT_PRICE");
                    dataSet.setAssignedNull("DISC_RATE");
                } else if (dataSet.isNull("UNIT_PRICE") || dataSet.getBigDecimal("UNIT_PRICE").doubleValue() == 0) {
                    dataSet.setBigDecimal("UNIT_PRICE", dataSet.getBigDecimal("FNL_PRICE"));
                    dataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
                } else {
                    // Back-derives the discount rate from the final price, e.g. FNL_PRICE 80 over
                    // UNIT_PRICE 100 gives DISC_RATE 0.8, again through double arithmetic.
                    dataSet.setBigDecimal("DISC_RATE", new BigDecimal(dataSet.getBigDecimal(
                            "FNL_PRICE").doubleValue() / dataSet.getBigDecimal(
                            "UNIT_PRICE").doubleValue()));
                }
            }
        } finally {
            confirmedBy = null;
        }
    }

    /**
     * Recomputes the line amounts after one column changes; only amounts depending on the changed
     * column are touched. A null QTY clears VAL, TAX and MKV and stops.
     */
    private void updateAmounts(Column targetCol) {
        DataSet dataSet = targetCol.getDataSet();
        String columnName = targetCol.getColumnName();
        if (dataSet.isNull("QTY")) {
            dataSet.setAssignedNull("VAL");
            dataSet.setAssignedNull("TAX");
            dataSet.setAssignedNull("MKV");
            return;
        }
        if (columnName.equals("QTY") || columnName.equals("FNL_PRICE")) {
            if (dataSet.isNull("FNL_PRICE")) {
                dataSet.setAssignedNull("VAL");
            } else {
                dataSet.setBigDecimal("VAL",
                                      new BigDecimal(dataSet.getBigDecimal("FNL_PRICE").doubleValue()
                                                     * dataSet.getBigDecimal("QTY").doubleValue()));
            }
        }
        if (columnName.equals("QTY") || columnName.equals("TAX_RATE") ||
            columnName.equals("FNL_PRICE")) {
            // VAL is not null-checked here; it is non-null only because a non-null FNL_PRICE with
            // a non-null QTY made it so just above.
            if (dataSet.isNull("TAX_RATE") || dataSet.isNull("FNL_PRICE")) {
                dataSet.setAssignedNull("TAX");
            } else {
                // TAX is taken out of a tax-inclusive VAL: VAL / (1 + rate) * rate, e.g. VAL 113
                // at rate 0.13 gives 113 / 1.13 * 0.13 = 13. It reads VAL as already set, so the
                // VAL step above must run first.
                dataSet.setBigDecimal("TAX",
                                      new BigDecimal(dataSet.getBigDecimal("VAL").doubleValue() /
                                                     (1 + dataSet.getBigDecimal("TAX_RATE").doubleValue()) *
                                                     dataSet.getBigDecimal("TAX_RATE").doubleValue()));
            }
        }
        if (columnName.equals("QTY") || columnName.equals("MK_UNIT_PRICE")) {
            if (dataSet.isNull("MK_UNIT_PRICE")) {
                dataSet.setAssignedNull("MKV");
            } else {
                dataSet.setBigDecimal("MKV",
                                      new BigDecimal(dataSet.getBigDecimal("MK_UNIT_PRICE").doubleValue() *
                                                     dataSet.getBigDecimal("QTY").doubleValue()));
            }
        }
    }

    /**
     * Sends the given status action to the server for every selected list row in a background
     * worker, then reloads each returned entity into the master data set on the hook.
     */
    private void runActionOnRows(final Action action) {
        final int[] rows = listTable.getSelectedRows();
        final long internalRow = masterDataSet.getInternalRow();
        // Internal row ids are kept only when several rows are selected, so the hook can find each
        // row again after the work step moves the cursor; one row uses the current position.
        final long[] rowInternals = rows.length > 1 ? new long[rows.length] :
                null;
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                String methodName = "";
                if (action instanceof ConfirmAction) {
                    methodName = "confirm";
                } else if (action instanceof RedoAction) {
                    methodName = "redo";
                } else if (action instanceof CheckAction) {
                    methodName = "check";
                } else if (action instanceof UncheckAction) {
                    methodName = "uncheck";
                } else if (action instanceof SuspendAction) {
                    methodName = "suspend";
                } else if (action instanceof ResumeAction) {
                    methodName = "resume";
                } else if (action instanceof AbolishAction) {
                    methodName = "abolish";
                }

                // Each status action maps to a SalesOrder method of the same name taking (key,
                // record sets holder, error code holder); it returns true on success.
                Method method = SalesOrder.class.getMethod(methodName,
                        new Class[] {Object.class, VariantHolder.class, VariantHolder.class});

                VariantHolder sqlErrorCode = new VariantHolder();
                VariantHolder recordSets = new VariantHolder();

                SalesOrder salesOrder = (SalesOrder) new RMIProxy(
                        Consumer.getDefaultConsumer().getSession()).newStub(SalesOrder.class);
                if (rowInternals != null) {
                    // Loading flag set and data set events off while the cursor walks the
                    // selection, so moving between rows does not fire the frame's row-change
                    // handling; all three are restored in finally along with the original row.
                    boolean masterLoadingState = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    Object[] recordSetHolders = new Object[rowInternals.length];
                    try {
                        for (int i = 0; i < rowInternals.length; i++) {
                            // buildKey() reads the current master row, so the cursor must be on
                            // each selected row before the call.
                            masterDataSet.goToRow(rows[i]);
                            rowInternals[i] = masterDataSet.getInternalRow();
                            TransientRecordSet[] sets = new TransientRecordSet[3];
                            sets[0] = new TransientRecordSet();
                            recordSets.value = sets;
                            if (((Boolean)method.invoke(salesOrder,
                                                        new Object[] {buildKey(), recordSets,
                                        sqlErrorCode})).booleanValue()) {
                                recordSetHolders[i] = recordSets.value;
                            } else {
                                // The first failing row aborts the loop; rows already handled on
                                // the server stay changed, but no results are loaded for any of
                                // them.
                                throw new RemoteException((String)sqlErrorCode.value);
                            }
                        }
                        return recordSetHolders;
                    } finally {
                        masterDataSet.goToInternalRow(internalRow);
                        masterLoading = masterLoadingState;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    TransientRecordSet[] sets = new TransientRecordSet[3];
                    sets[0] = new TransientRecordSet();
                    recordSets.value = sets;
                    if (((Boolean)method.invoke(salesOrder,
                                                new Object[] {buildKey(), recordSets,
                                sqlErrorCode})).booleanValue()) {
                        return recordSets.value;
                    } else {
                        throw new RemoteException((String)sqlErrorCode.value);
                    }
                }
            }
        });
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // The hook removes itself so a later job on the same worker does not reload these
                // results.
                worker.setHook(null);
                if (rowInternals != null) {
                    boolean masterLoadingState = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    try {
                        for (int i = 0; i < rowInternals.length; i++) {
                            masterDataSet.goToInternalRow(rowInternals[i]);
                            // Results come back in selection order, index i matching
                            // rowInternals[i].
                            loadEntity((RecordSet[]) ((Object[]) result)[i]);
                        }
                    } finally {
                        masterDataSet.goToInternalRow(internalRow);
                        masterLoading = masterLoadingState;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    loadEntity((RecordSet[]) result);
                }
                showStatus();
            }
        });

        worker.start();
    }

}
