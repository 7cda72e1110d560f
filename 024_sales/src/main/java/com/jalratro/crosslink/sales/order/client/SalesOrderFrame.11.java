package com.jalratro.crosslink.sales.order.client;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.pricing.types.PriceValue;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.types.BoolStr;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

public class SalesOrderFrame
        extends MasterDetailFrame {
    // ~ Instance fields
    // --------------------------------------------------------

    private JPanel buttonPanel;
    private JdbTextField slcNumField;
    private JMenuItem menuItem;
    private JCheckBox allowNegativeBox;
    private JLabel statusLabel;
    private JPanel infoPanel;
    private TdDataSet detailSpreadedTdDataSet;
    private TdDataSet bxiDataSet;

    /**
     * When true, rows with a negative open quantity are kept during a contract import.
     */
    private boolean allowNegative = false;

    /**
     * The owner is read once from the consumer environment when the frame is created. All later
     * contract lookups use this value.
     */
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv(
            "OWNER_ID");

    private RedoAction redoAction =
            new RedoAction();

    private UncheckAction uncheckAction =
            new UncheckAction();

    private SuspendAction suspendAction =
            new SuspendAction();

    private ResumeAction resumeAction =
            new ResumeAction();

    private PriceValue priceValue = null;

    // ~ Inner Classes
    // ----------------------------------------------------------

    class PscTypeControl {

        String pscCode;
        String pscType;
        boolean delivWarehReqd;
        boolean rcvWarehReqd;
        String rqdCtrl;
        boolean rqdCtrlAlt;
        String drDiffJgd;
        boolean drDiffJgdAlt;
        boolean multiImpl;
        boolean multiImplAlt;
        boolean implByIns;
        boolean implByInsAlt;
        boolean isSpot;
        boolean isSpotAlt;
        String psStlMthd;
        boolean psStlMthdAlt;
        boolean fixedUnitPrice;

        PscTypeControl() {
            reset();
        }

        /**
         * This puts every field back to null or false, so a reused instance keeps nothing from the
         * previous type.
         */
        void reset() {
            pscCode = null;
            pscType = null;
            delivWarehReqd = false;
            rcvWarehReqd = false;
            rqdCtrl = null;
            rqdCtrlAlt = false;
            drDiffJgd = null;
            drDiffJgdAlt = false;
            multiImpl = false;
            multiImplAlt = false;
            implByIns = false;
            implByInsAlt = false;
            isSpot = false;
            isSpotAlt = false;
            psStlMthd = null;
            psStlMthdAlt = false;
            fixedUnitPrice = false;
        }

        /**
         * Load a type's control flags from psctDataSet by its PSC_TYPE.
         */
        void load(String pscType, DataSet psctDataSet) {
            // All flags are reset first. When the type is not found, every flag is left at its
            // default and only pscType is set. pscCode is never filled here.
            reset();

            this.pscType = pscType;

            DataRow template = new DataRow(psctDataSet, new String[] {
                                           "PSC_TYPE"
            });

            template.setString("PSC_TYPE", pscType);

            // Only the first matching row is used. Boolean columns are read through BoolStr.
            if (psctDataSet.locate(template, Locate.FIRST)) {
                this.delivWarehReqd = BoolStr.getBoolean(psctDataSet.getString(
                        "DELIV_WAREH_REQD"));
                this.rcvWarehReqd = BoolStr.getBoolean(psctDataSet.getString(
                        "RCV_WAREH_REQD"));
                this.rqdCtrl = psctDataSet.getString("RQD_CTRL");
                this.rqdCtrlAlt = BoolStr.getBoolean(psctDataSet.getString(
                        "RQD_CTRL_ALT"));
                this.drDiffJgd = psctDataSet.getString("DR_DIFF_JGD");
                this.drDiffJgdAlt = BoolStr.getBoolean(psctDataSet.getString(
                        "DR_DIFF_JGD_ALT"));
                this.multiImpl = BoolStr.getBoolean(psctDataSet.getString(
                        "MULTI_IMPL"));
                this.multiImplAlt = BoolStr.getBoolean(psctDataSet.getString(
                        "MULTI_IMPL_ALT"));
                this.implByIns = BoolStr.getBoolean(psctDataSet.getString(
                        "IMPL_BY_INS"));
                this.implByInsAlt = BoolStr.getBoolean(psctDataSet.getString(
                        "IMPL_BY_INS_ALT"));
                this.isSpot = BoolStr.getBoolean(psctDataSet.getString(
                        "IS_SPOT"));
                this.isSpotAlt = BoolStr.getBoolean(psctDataSet.getString(
                        "IS_SPOT_ALT"));
                this.psStlMthd = psctDataSet.getString("PS_STL_MTHD");
                this.psStlMthdAlt = BoolStr.getBoolean(psctDataSet.getString(
                        "PS_STL_MTHD_ALT"));
                this.fixedUnitPrice = BoolStr.getBoolean(psctDataSet.getString(
                        "FIXED_UNIT_PRICE"));

            }
        }
    }

    /**
     * Each of the row actions below passes its own shared field instance to runActionOnRows. The
     * instance, not a new object, identifies which operation to run.
     */
    private class RedoAction
            extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(java.awt.event.ActionEvent e) {
            runActionOnRows(redoAction);
        }
    }

    private class ResumeAction
            extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(java.awt.event.ActionEvent e) {
            runActionOnRows(resumeAction);
        }
    }

    private class SlcDocGenerateAction
            extends AbstractAction {

        SlcDocGenerateAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption(
                    "IMPORT_OBJECT"),
                    DataModel.getDefault().getCaption("SLC")), null);
        }

        public void actionPerformed(java.awt.event.ActionEvent e) {
            // The text is checked after trimming. The untrimmed value is what gets sent in the
            // condition and the key.
            final String slcNum = slcNumField.getText();

            if (slcNum.trim().length() > 0) {
                final SalesContract salesContract = (SalesContract) new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                                                   .newStub(SalesContract.class);

                // The lookup runs on the worker. The hook then fills the data sets with the
                // returned result arrays.
                worker.setWorker(new WireWorker.Worker() {

                    public Object work()
                            throws Throwable {
                        ConditionTree psContractWhere = new ConditionTree();

                        psContractWhere.setRoot(new ConditionJointNode("AND"));

                        ConditionLeafNode leaf = null;

                        if (slcNum.length() > 0) {
                            leaf = new ConditionLeafNode("SLC_NUM",
                                    22, "=");
                            leaf.setString(slcNum);
                            psContractWhere.addChildLast(psContractWhere
                                    .getRoot(), leaf);
                        }

                        HashMap bounds = new HashMap();

                        bounds.put("bound", psContractWhere);

                        VariantHolder backup = new VariantHolder();
                        VariantHolder message = new VariantHolder();

                        // Slot 1 receives the contract details, slot 2 the box details
                        TransientRecordSet[] results = new TransientRecordSet[4];

                        results[1] = new TransientRecordSet();
                        results[2] = new TransientRecordSet();
                        backup.value = results;

                        // The contract is looked up by the current owner together with the entered
                        // number.
                        Object[] keys = new Object[] {
                                        ownerId, slcNum
                        };

                        // A failed lookup becomes an exception carrying the server's message, so
                        // the hook never runs for it.
                        if (!((EntityReadable) salesContract).get(keys, backup,
                                message)) {
                            throw new RuntimeException(
                                    (String) message.value);
                        }

                        return backup.value;
                    }
                });
                // The hook clears itself before doing anything else, so it runs only once for this
                // import and a later job on the shared worker does not reload contract rows.
                worker.setHook(new WireWorker.Hook() {

                    public void hook(Object value) {
                        worker.setHook(null);

                        RecordSet[] results = (RecordSet[]) value;
                        boolean bxiEnabled =
                                BoolStr.getBoolean(masterDataSet.getString(
                                        "BXI_ENABLED"));

                        // Slot 1 is read as contract detail lines and slot 2 as box detail lines,
                        // matching the slots prepared in work(). Only one of them is used, chosen
                        // by BXI_ENABLED on the current master row.
                        RecordSet psContractDetailRs = results[1];
                        RecordSet psRelocateDetailRs = results[2];

                        // With box import enabled, only bxiDataSet is rebuilt and detailDataSet is
                        // left untouched. Otherwise the reverse happens.
                        if (bxiEnabled) {
                            // Existing rows are cleared and posted first, so the import replaces
                            // the data rather than adding to it.
                            bxiDataSet.deleteAllRows();
                            bxiDataSet.post();

                            for (int i = 0; i < psRelocateDetailRs.recordCount();
                                         i++) {
                                // The quantity imported is what is still open: ordered boxes minus
                                // delivered boxes. For example, BOX 10 and DELIV_BOX 4 give 6,
                                // while BOX 4 and DELIV_BOX 10 give -6.
                                BigDecimal qty = psRelocateDetailRs.getRecord(i)
                                        .getField("BOX").getNumber().
                                        subtract(psRelocateDetailRs.getRecord(i)
                                                 .getField("DELIV_BOX").
                                                 getNumber
                                                 ());

                                // Zero rows are always skipped. Negative rows are kept only when
                                // allowNegative is set; otherwise an over-delivered line is
                                // dropped.
                                if ((qty.compareTo(BigDecimal.ZERO) != 0) &&
                                    (allowNegative ||
                                     (qty.compareTo(BigDecimal.ZERO) >= 0))) {
                                    bxiDataSet.insertRow(false);
                                    DataSetHelper.loadRowFromRecord(bxiDataSet,
                                            psRelocateDetailRs.getRecord(i));
                                    bxiDataSet.setBigDecimal("BOX", qty);
                                    // The eigen string of the source record is spread into the QTY
                                    // columns of the new box row. BOX has already been set to the
                                    // open quantity at this point.
                                    SpecHelper.fillInEigenString(
                                            psRelocateDetailRs.getRecord(i)
                                            .getField("EGN_STR").getString(),
                                            bxiDataSet, "QTY", true);
                                    bxiDataSet.post();
                                }
                            }
                        } else {
                            detailDataSet.deleteAllRows();
                            detailDataSet.post();

                            for (int i = 0; i < psContractDetailRs.recordCount();
                                         i++) {
                                BigDecimal qty = psContractDetailRs.getRecord(i)
                                        .getField("QTY").getNumber().subtract(
                                                psContractDetailRs.getRecord(i)
                                                .getField("DELIV_QTY").
                                                getNumber());

                                if ((qty.compareTo(BigDecimal.ZERO) != 0) &&
                                    (allowNegative ||
                                     (qty.compareTo(BigDecimal.ZERO) >= 0))) {
                                    detailDataSet.insertRow(false);
                                    detailDataSet.setString("PROD_CODE",
                                            psContractDetailRs.getRecord(i)
                                            .getField("PROD_CODE").getString());
                                    // Prices are applied only while the spreaded detail view is
                                    // shown. In that case they are set after PROD_CODE, because
                                    // the product code is passed to applyProductPrice.
                                    if (detailTable.getDataSet() ==
                                        detailSpreadedTdDataSet) {
                                        try {
                                            applyProductPrice(psContractDetailRs
                                                    .getRecord(i)
                                                    .getField("PROD_CODE")
                                                    .getString(), false,
                                                    detailDataSet);
                                        } catch (Exception ex) {
                                            // Any pricing failure is rethrown as a
                                            // DataSetException, keeping only the message.
                                            throw new DataSetException(ex.
                                                    getMessage());
                                        }
                                    }
                                    // QTY is written after any pricing step, so the open quantity
                                    // is the value the row keeps.
                                    detailDataSet.setBigDecimal("QTY", qty);
                                    detailDataSet.setString("REMARKS",
                                        psContractDetailRs.getRecord(i)
                                        .getField("REMARKS").getString());
                                }
                            }
                        }

                        // The status display is refreshed only after the data sets are rebuilt.
                        showStatus();
                    }
                });
                worker.start();
            } else {
                // An empty or blank contract number stops the action with a "field is required"
                // message, and no server call is made.
                throw new RuntimeException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                        "MSG_FIELD_IS_REQUIRED"),
                        DataModel.getDefault().getCaption("SLC.SLC_NUM")));
            }
        }
    }

    private class SuspendAction
            extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(java.awt.event.ActionEvent e) {
            runActionOnRows(suspendAction);
        }
    }

    private class UncheckAction
            extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(java.awt.event.ActionEvent e) {
            runActionOnRows(uncheckAction);
        }
    }
}
