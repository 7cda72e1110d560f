package com.jalratro.crosslink.generalaffairs.article.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.clientutil.DocChecker;
import com.jalratro.crosslink.finance.costing.intf.StockCost;
import com.jalratro.crosslink.generalaffairs.article.intf.ArticleLendingOrder;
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
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ArticleLendingOrderFrame extends MasterDetailFrame {
    private ConfirmAction s = new ConfirmAction();

    private JPanel C;
    private JLabel i;
    // table bound to the spec detail data set
    private JdbTable Æ;
    private JButton o;
    // panel holding the spec detail table
    private JPanel ğ;
    private JLabel z;
    private JLabel B;
    // spec detail data set
    private TdDataSet k;
    // name of the price column being synchronized, guards against re-entry
    private String Ü = null;
    /**
     * Record whose LST_PRICE is preferred for the "TP" source.
     */
    private Record ï = null;
    /**
     * Fallback record for LST_PRICE when ï is null.
     */
    private Record ĉ = null;
    // warehouse and product class of the last price lookup
    private BigDecimal Å = null;
    private BigDecimal ¤ = null;
    // price source: "PP", "SP", "UC", "TP", otherwise retail price
    private String ď = "";
    // use a zero price instead of failing when no price is found
    private boolean f = false;
    /**
     * Last looked-up price, reused while warehouse and product class are unchanged.
     */
    private PriceValue h = null;
    // bind the owner to the eigen string of rows with a SAT_ID
    private boolean Î = false;
    // bind the owner to the eigen string of rows without a SAT_ID
    private boolean µ = false;
    /**
     * When false, spec rows must have a SAT_ID.
     */
    private boolean Į = true;

    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent e) {
            if (JOptionPane.showConfirmDialog(ArticleLendingOrderFrame.this,
                                              MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                                                                   new Object[] {DataModel.getDefault().getCaption("ALO")}),
                                              getTitle(), 0,
                                              3) !=
                    0) {
                return;
            }
            // Runs only when the user answers yes in the confirm dialog.
            M(á);
        }
    }



    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            M(ì);
        }
    }

    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            M(Ė);
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            M(Û);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            M(Ò);
        }
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            M(s);
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            M(I);
        }
    }

    /**
     * Checks required columns of a detail row before posting, switching to the tab that shows the
     * offending table. Rows of the plain detail set and of the spec set k are validated
     * separately.
     */
    protected void validateDetail(DataSet dataSet, ReadWriteRow detailRow, ReadRow masterRow) throws
            Exception {
        if (dataSet == detailDataSet) {
            if (detailRow.getString("PROD_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn("PROD_CODE"),
                                                  detailTable);
            }
            if (detailRow.isNull("UNIT_PRICE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn("UNIT_PRICE"),
                                                  detailTable);
            }
            if (detailRow.isNull("DISC_RATE")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn("DISC_RATE"),
                                                  detailTable);
            }
            if (detailRow.isNull("QTY")) {
                if (detailPane.getSelectedComponent() != detailPanel) {
                    detailPane.setSelectedComponent(detailPanel);
                }
                throw new ColumnRequiredException(detailRow.getColumn("QTY"),
                                                  detailTable);
            }
            // New rows always get the next line number after MAX_LINE_NUM, even when one was
            // already set, so copied rows do not keep a duplicate.
            if (detailRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                detailRow.setBigDecimal("LINE_NUM",
                                        dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.
                        ONE));
            }
            if (detailRow.isNull("ROW_NUM")) {
                detailRow.setBigDecimal("ROW_NUM",
                                        dataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.
                        ONE));
            }
            DocChecker.validatePrice(detailRow, null);
        } else if (dataSet == k) {
            if (detailRow.getString("PROD_CLS_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != ğ) {
                    detailPane.setSelectedComponent(ğ);
                }
                throw new ColumnRequiredException(detailRow.getColumn("PROD_CLS_CODE"),
                                                  Æ);
            }
            if (detailRow.isNull("COLOR_ID")) {
                if (detailPane.getSelectedComponent() != ğ) {
                    detailPane.setSelectedComponent(ğ);
                }
                throw new ColumnRequiredException(detailRow.getColumn("COLOR_CODE"),
                                                  Æ);
            }
            if (detailRow.isNull("UNIT_PRICE")) {
                if (detailPane.getSelectedComponent() != ğ) {
                    detailPane.setSelectedComponent(ğ);
                }
                throw new ColumnRequiredException(detailRow.getColumn("UNIT_PRICE"),
                                                  detailTable);
            }
            if (detailRow.isNull("DISC_RATE")) {
                if (detailPane.getSelectedComponent() != ğ) {
                    detailPane.setSelectedComponent(ğ);
                }
                throw new ColumnRequiredException(detailRow.getColumn("DISC_RATE"),
                                                  detailTable);
            }
            if (detailRow.isNull("BOX")) {
                if (detailPane.getSelectedComponent() != ğ) {
                    detailPane.setSelectedComponent(ğ);
                }
                throw new ColumnRequiredException(detailRow.getColumn("BOX"),
                                                  Æ);
            }
            // When Į is false, every spec row must reference a SAT_ID.
            if (!Į && detailRow.isNull("SAT_ID")) {
                throw new ColumnRequiredException(detailRow.getColumn("SAT_NUM"),
                                                  Æ);
            }
            // Rows without SAT_ID get their eigen string from the per-spec QTY columns; rows with
            // one reuse the stored EGN_STR with any owner removed, so binding below does not stack
            // owners.
            String eigenString = detailRow.isNull("SAT_ID") ?
                                 SpecHelper.calculateEigenString(detailRow,
                    "SPEC_GRP_ID", "QTY") :
                                 SpecHelper.stripEigenStringOwner(detailRow.getString("EGN_STR"));
            if (eigenString.length() == 0) {
                if (detailPane.getSelectedComponent() != ğ) {
                    detailPane.setSelectedComponent(ğ);
                }
                throw new ColumnRequiredException(detailRow.getColumn("EGN_STR"),
                                                  Æ);
            }
            if (detailRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                detailRow.setBigDecimal("LINE_NUM",
                                        dataSet.getBigDecimal("MAX_LINE_NUM").add(BigDecimal.
                        ONE));
            }
            // UNIT_QTY takes the QTY$SUM total of the spec columns.
            detailRow.setBigDecimal("UNIT_QTY", detailRow.getBigDecimal("QTY$SUM"));
            // The eigen string is rewritten only for rows with no BLK_SPEC_ID; other rows keep the
            // stored value.
            if (detailRow.isNull("BLK_SPEC_ID")) {
                if (detailRow.isNull("SAT_ID")) {
                    // Free box quantities are checked only for rows not tied to a SAT_ID.
                    SpecHelper.checkFreeBxi(detailRow.getBigDecimal("UNIT_QTY"));
		    if (µ)
	                eigenString = SpecHelper.bindEigenStringOwner(eigenString,
        	                (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
                } else {
		    if (Î)
	                eigenString = SpecHelper.bindEigenStringOwner(eigenString,
        	                (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
                }
                detailRow.setString("EGN_STR", eigenString);
            }
            DocChecker.validatePrice(detailRow, null);
        }
    }
    /**
     * Fills UNIT_PRICE, DISC_RATE and FNL_PRICE of the current row of dataSet from the source
     * chosen by ď. The cached price in h is reused while warehouse and product class match the
     * last lookup. A failed lookup throws the service message unless f is set, in which case a
     * zero price at rate 1 is used.
     */
    private void M(DataSet dataSet) throws Exception {
        // warehouseId and prodClsId are dereferenced through equals, so a null in either throws
        // before any lookup.
        BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
        BigDecimal warehouseId = masterDataSet.getBigDecimal("DELIV_WAREH_ID");
        BigDecimal prodClsId = dataSet.getBigDecimal("PROD_CLS_ID");
        VariantHolder specId = new VariantHolder();
        specId.value = new PriceValue();
        VariantHolder errorMessage = new VariantHolder();
        // look the price up again only when warehouse or product class changed
        if (!warehouseId.equals(Å) ||
            !prodClsId.equals(¤)) {

            if (ď.equals("PP")) {
                PurchasePrice purchasePrice = (PurchasePrice)(new
                        RMIProxy(Consumer.getDefaultConsumer().getSession())).
                        newStub(PurchasePrice.class);
                if (purchasePrice.get(unitId, Global.GLOBAL_ID, "SP",
                                      null, prodClsId, specId, errorMessage)) {
                    h = (PriceValue) specId.value;
                } else {
                    if (!f) {
                        throw new Exception( (String) errorMessage.value);
                    } else {
                        ( (PriceValue) specId.value).prodClsId = prodClsId;
                        ( (PriceValue) specId.value).unitPrice = BigDecimal.ZERO;
                        ( (PriceValue) specId.value).discountRate = BigDecimal.
                                ONE;
                        ( (PriceValue) specId.value).finalPrice = BigDecimal.ZERO;
                        h = (PriceValue) specId.value;
                    }

                }
            } else if (ď.equals("SP")) {
                SalesPrice salesPrice = (SalesPrice)(new
                                                     RMIProxy(Consumer.
                        getDefaultConsumer().getSession())).newStub(SalesPrice.
                        class);
                if (salesPrice.get(unitId, Global.GLOBAL_ID, "SP",
                                   null, prodClsId, specId, errorMessage)) {
                    h = (PriceValue) specId.value;
                } else {
                    if (!f) {
                        throw new Exception( (String) errorMessage.value);
                    } else {
                        ( (PriceValue) specId.value).prodClsId = prodClsId;
                        ( (PriceValue) specId.value).unitPrice = BigDecimal.ZERO;
                        ( (PriceValue) specId.value).discountRate = BigDecimal.
                                ONE;
                        ( (PriceValue) specId.value).finalPrice = BigDecimal.ZERO;
                        h = (PriceValue) specId.value;
                    }
                }
            } else if (ď.equals("UC")) {
                StockCost stockCost = (StockCost)(new
                        RMIProxy(Consumer.getDefaultConsumer().getSession())).
                        newStub(StockCost.class);
                VariantHolder value = new VariantHolder();
                if (stockCost.getByUnit(unitId, Global.GLOBAL_ID, prodClsId,
                                        value, errorMessage)) {
                    h = new PriceValue();
                    h.unitPrice = (BigDecimal) value.value;
                    h.discountRate = BigDecimal.ONE;
                    h.finalPrice = (BigDecimal) value.value;
                } else {
                    if (!f) {
                        throw new Exception( (String) errorMessage.value);
                    } else {
                        ( (PriceValue) specId.value).prodClsId = prodClsId;
                        ( (PriceValue) specId.value).unitPrice = BigDecimal.ZERO;
                        ( (PriceValue) specId.value).discountRate = BigDecimal.
                                ONE;
                        ( (PriceValue) specId.value).finalPrice = BigDecimal.ZERO;
                        h = (PriceValue) specId.value;
                    }
                }
            } else if (ď.equals("TP")) {
            	h = new PriceValue();
            	// Transfer price comes from LST_PRICE of ï when set, otherwise of ĉ; with both
            	// null this throws.
            	h.unitPrice =  ï != null ? ï.getField("LST_PRICE").getNumber(): ĉ.getField("LST_PRICE").getNumber();
            	h.discountRate = BigDecimal.ONE;
            	h.finalPrice =  ï != null ? ï.getField("LST_PRICE").getNumber(): ĉ.getField("LST_PRICE").getNumber();
            } else {
                RetailPrice retailPrice = (RetailPrice)(new
                        RMIProxy(Consumer.getDefaultConsumer().getSession())).
                        newStub(RetailPrice.class);
                // Only the retail lookup passes the delivery warehouse; the other sources price by
                // unit and the global id alone.
                if (retailPrice.get(unitId, warehouseId, "PB", prodClsId, specId, errorMessage)) {
                    h = (PriceValue) specId.value;
                } else {
                    if (!f) {
                        throw new Exception( (String) errorMessage.value);
                    } else {
                        ( (PriceValue) specId.value).prodClsId = prodClsId;
                        ( (PriceValue) specId.value).unitPrice = BigDecimal.ZERO;
                        ( (PriceValue) specId.value).discountRate = BigDecimal.
                                ONE;
                        ( (PriceValue) specId.value).finalPrice = BigDecimal.ZERO;
                        h = (PriceValue) specId.value;
                    }
                }

            }
        }
        // The cache keys are updated even when no lookup ran, so they always describe the values h
        // was last computed for.
        Å = warehouseId;
        ¤ = prodClsId;

        // h is null only when no lookup has ever succeeded; zeros, including a zero rate, are
        // written then.
        if (h != null) {
            dataSet.setBigDecimal("UNIT_PRICE", h.unitPrice);
            dataSet.setBigDecimal("DISC_RATE", h.discountRate);
            dataSet.setBigDecimal("FNL_PRICE", h.finalPrice);

        } else {
            dataSet.setBigDecimal("UNIT_PRICE", BigDecimal.ZERO);
            dataSet.setBigDecimal("DISC_RATE", BigDecimal.ZERO);
            dataSet.setBigDecimal("FNL_PRICE", BigDecimal.ZERO);
        }
    }


    /**
     * Keeps UNIT_PRICE, DISC_RATE and FNL_PRICE consistent after one of them is edited. Each write
     * below can fire this handler again, so the first column name is held in Ü and nested calls
     * return at once; the finally block clears it even when a write throws.
     */
    private void M(Column column) {
        if (Ü != null) {
            return;
        }
        Ü = column.getColumnName();
        try {
            DataSet dataSet = column.getDataSet();
            if (Ü.equals("UNIT_PRICE") ||
                Ü.equals("DISC_RATE")) {
                if (dataSet.isNull("UNIT_PRICE") ||
                    dataSet.isNull("DISC_RATE")) {
                    dataSet.setAssignedNull("FNL_PRICE");
                } else {
                    // Final price is unit price times discount rate, computed in double, so the
                    // stored BigDecimal carries binary rounding noise, e.g. 100 * 0.8 gives 80 but
                    // 19.9 * 0.3 does not give exactly 5.97.
                    dataSet.setBigDecimal("FNL_PRICE",
                                          new BigDecimal(dataSet.getBigDecimal(
                            "UNIT_PRICE").doubleValue() *
                            dataSet.getBigDecimal("DISC_RATE").doubleValue()));
                }
            }
            if (Ü.equals("FNL_PRICE")) {
                if (dataSet.isNull("FNL_PRICE")) {
                    dataSet.setAssignedNull("UNIT_PRICE");
                    dataSet.setAssignedNull("DISC_RATE");
                } else {
                    // With no usable unit price the final price is taken as the unit price at full
                    // rate (1), which also avoids dividing by zero below.
                    if (dataSet.isNull("UNIT_PRICE") ||
                        dataSet.getBigDecimal("UNIT_PRICE").doubleValue() ==
                        0) {
                        dataSet.setBigDecimal("UNIT_PRICE",
                                              dataSet.getBigDecimal("FNL_PRICE"));
                        dataSet.setBigDecimal("DISC_RATE", new BigDecimal(1));
                    } else {
                        // Back-derives the rate from final over unit price, e.g. final 80 over
                        // unit 100 gives 0.8.
                        dataSet.setBigDecimal("DISC_RATE",
                                              new BigDecimal(dataSet.getBigDecimal(
                                "FNL_PRICE").doubleValue() /
                                dataSet.getBigDecimal("UNIT_PRICE").doubleValue()));
                    }
                }
            }
        } finally {
            Ü = null;
        }
    }

    /**
     * Recomputes VAL as FNL_PRICE times QTY, in double, e.g. 12.5 * 4 gives 50. A null in either
     * clears VAL; other columns change nothing when both are set.
     */
    private void N(Column column) {
        DataSet dataSet = column.getDataSet();
        String columnName = column.getColumnName();
        if (dataSet.isNull("QTY") ||
            dataSet.isNull("FNL_PRICE")) {
            dataSet.setAssignedNull("VAL");
        } else {
            if (columnName.equals("QTY") ||
                columnName.equals("FNL_PRICE")) {
                if (dataSet.isNull("FNL_PRICE")) {
                    dataSet.setAssignedNull("VAL");
                } else {
                    dataSet.setBigDecimal("VAL", new BigDecimal(dataSet.
                            getBigDecimal("FNL_PRICE").doubleValue() *
                            dataSet.getBigDecimal("QTY").doubleValue()));
                }
            }
        }
    }
    /**
     * Runs the server operation matching action on each selected order through the background
     * worker, then reloads the returned entities into the master rows. With one selection only the
     * current master row is used.
     */
    private void M(final Action action) {
        final int[] ids = listTable.getSelectedRows();
        final long mid = masterDataSet.getInternalRow();
        // Internal row ids are recorded during the remote loop and reused in the hook, because
        // visible row indexes can shift once entities are reloaded.
        final long[] iids = ids.length > 1 ? new long[ids.length] : null;
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                Method method = null;
                {
                    String name = "";
                    if (action instanceof ConfirmAction) {
                        name = "confirm";
                    } else if (action instanceof RedoAction) {
                        name = "redo";
                    } else if (action instanceof CheckAction) {
                        name = "check";
                    } else if (action instanceof UncheckAction) {
                        name = "uncheck";
                    } else if (action instanceof SuspendAction) {
                        name = "suspend";
                    } else if (action instanceof ResumeAction) {
                        name = "resume";
                    } else if (action instanceof AbolishAction) {
                        name = "abolish";
                    }
                    // All order operations share the signature (key, entity holder, message
                    // holder) returning Boolean, so one reflective lookup serves every action. An
                    // action not listed leaves the name empty and getMethod throws.
                    method = ArticleLendingOrder.class.getMethod(name, new Class[] {Object.
                            class, VariantHolder.class, VariantHolder.class});
                }

                VariantHolder keyHolder = new VariantHolder();
                VariantHolder entityHolder = new VariantHolder();
                ArticleLendingOrder stub = (ArticleLendingOrder)new RMIProxy(Consumer.
                        getDefaultConsumer().getSession()).newStub(ArticleLendingOrder.class);
                if (iids != null) {
                    // Master events are muted and masterLoading is set while rows are walked, so
                    // moving the cursor does not reload details. The finally block restores the
                    // original row and flag even when a call fails.
                    boolean interimMasterLoading = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    Object result[] = new Object[iids.length];
                    try {
                        for (int i = 0; i < iids.length; ++i) {
                            masterDataSet.goToRow(ids[i]);
                            iids[i] = masterDataSet.getInternalRow();
                            TransientRecordSet[] sets = new TransientRecordSet[3];
                            sets[0] = new TransientRecordSet();
                            entityHolder.value = sets;
                            if (!((Boolean)method.invoke(stub,
                                                         new Object[] {buildKey(),
                                                         entityHolder,
                                                         keyHolder})).booleanValue()) {
                                // On failure the second holder carries the error text; the first
                                // failure stops the loop, and orders already processed are not
                                // reloaded.
                                throw new RemoteException( (String) keyHolder.value);
                            }
                            result[i] = entityHolder.value;
                        }
                    } finally {
                        masterDataSet.goToInternalRow(mid);
                        masterLoading = interimMasterLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                    return result;
                }
                TransientRecordSet[] sets = new TransientRecordSet[3];
                sets[0] = new TransientRecordSet();
                entityHolder.value = sets;
                if (!((Boolean)method.invoke(stub,
                                             new Object[] {buildKey(),
                                             entityHolder,
                                             keyHolder})).booleanValue()) {
                    throw new RemoteException( (String) keyHolder.value);
                }
                return entityHolder.value;
            }

        });

        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // The hook clears itself so a later run of the shared worker does not reload with
                // stale row ids.
                worker.setHook(null);
                if (iids != null) {
                    boolean interimMasterLoading = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    try {
                        for (int i = 0; i < iids.length; ++i) {
                            masterDataSet.goToInternalRow(iids[i]);
                            loadEntity( (RecordSet[]) ( (Object[])result)[i]);
                        }
                    } finally {
                        masterDataSet.goToInternalRow(mid);
                        masterLoading = interimMasterLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    loadEntity( (RecordSet[]) result);
                }
                showStatus();
            }

        });

        worker.start();
    }

}
