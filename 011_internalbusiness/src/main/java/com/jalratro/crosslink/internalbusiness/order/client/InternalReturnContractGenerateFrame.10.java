package com.jalratro.crosslink.internalbusiness.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContractGenerate;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class InternalReturnContractGenerateFrame extends FunctionFrame {

    private class SourceRefreshAction extends AbstractAction {

        public SourceRefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(SMALL_ICON,
                    new ImageIcon(this.getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/refresh.png")));
                this.putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("REFRESH"));
            }
        }

        /**
         * Clicks while a background call is running are ignored, so two loads can never write into
         * the same data set at once.
         */
        public void actionPerformed(ActionEvent evt) {
            if (!wireWorker.isIdle()) {
                return;
            }

            // Only the data set for the current mode is cleared. The sourceDataSet is also reset,
            // and bxiDetailData is only emptied.
            if (bxiEnabled) {
                bxiDetailData.empty();
            } else {
                sourceDataSet.empty();
                sourceDataSet.reset();
            }

            class ReturnableWorker implements WireWorker.Worker {

                public Object work() throws Throwable {
                    HashMap options = new HashMap();

                    options.put("GROUP_BY", currentDocType);
                    // The server receives the mode as the flag "T" or "F", not as a boolean.
                    options.put("BXI_ENABLED", bxiEnabled ? "T" : "F");

                    HashMap criteria = new HashMap();

                    criteria.put("filter", filterPanel.buildFilterTree());

                    InternalReturnContractGenerate returnable = (InternalReturnContractGenerate) new RMIProxy(Consumer
                            .getDefaultConsumer().getSession())
                            .newStub(InternalReturnContractGenerate.class);
                    VariantHolder errmsg = new VariantHolder();
                    VariantHolder source = new VariantHolder();

                    source.value = new TransientRecordSet();
                    // The result is filled into the holder that is passed in. On a false return,
                    // errmsg carries the text that becomes the exception message.
                    if (!returnable.listReturnable(options, criteria, source,
                            errmsg)) {
                        throw new Exception((String) errmsg.value);
                    }

                    return source.value;
                }

            }

            wireWorker.setWorker(new ReturnableWorker());

            class ReturnableHook implements WireWorker.Hook {

                public void hook(Object resultObject) {
                    // The hook clears itself first, so a later start of this shared worker does
                    // not run this load logic again.
                    wireWorker.setHook(null);

                    if (bxiEnabled) {
                        DataSetHelper.loadFromRecordSet(bxiDetailData,
                            (RecordSet) resultObject);
                    } else {
                        DataSetHelper.loadFromRecordSet(sourceDataSet,
                            (RecordSet) resultObject);
                    }

                    DataSet source = bxiEnabled ? bxiDetailData : sourceDataSet;

                    // When nothing is returned, the accumulation is skipped, but the UI state is
                    // still refreshed below.
                    if (source.rowCount() > 0) {
                        try {
                            // While accumulating is set, the QTY column listener ignores these
                            // programmatic writes. Otherwise each write would re-enter
                            // distribution and delete or redistribute detail rows.
                            accumulating = true;
                            setBusy(true);

                            DataSet target = bxiEnabled ? bxiGroupData
                                    : detailDataSet;
                            String qtyColumnName = bxiEnabled ? "BOX" : "QTY";

                            // Add the quantities already picked in the target set to the freshly loaded rows.
                            if (target.rowCount() > 0) {
                                // The lookup key depends on the mode. It uses IBC_NUM when
                                // grouping by the default type and DELIV_WAREH_ID otherwise. Box
                                // mode adds PROD_CLS_ID, COLOR_ID, EDITION and EGN_STR, and detail
                                // mode adds PROD_ID.
                                DataRow pk = new DataRow(target, rowStructure(bxiEnabled ? DataSetType.BXI
                                        : DataSetType.DTL));

                                for (int row = 0; row < source.rowCount(); row++) {
                                    source.goToRow(row);

                                    if (currentDocType.equals(defaultFilterType)) {
                                        pk.setString("IBC_NUM",
                                            source.getString("IBC_NUM"));
                                    } else {
                                        pk.setBigDecimal("DELIV_WAREH_ID",
                                            source.getBigDecimal("DELIV_WAREH_ID"));
                                    }
                                    if (bxiEnabled) {
                                        pk.setBigDecimal("PROD_CLS_ID",
                                            source.getBigDecimal("PROD_CLS_ID"));
                                        pk.setBigDecimal("COLOR_ID",
                                            source.getBigDecimal("COLOR_ID"));
                                        pk.setString("EDITION",
                                            source.getString("EDITION"));
                                        pk.setString("EGN_STR",
                                            source.getString("EGN_STR"));
                                    } else {
                                        pk.setBigDecimal("PROD_ID",
                                            source.getBigDecimal("PROD_ID"));
                                    }

                                    boolean found = false;

                                    // The first locate call finds a matching target row, and each
                                    // later call moves on to the next one. The quantities of all
                                    // matching rows are added, so a source row of 5 with target
                                    // rows of 2 and 3 ends at 10.
                                    do {
                                        if (!found) {
                                            found = target.locate(pk, 32);
                                        }
                                        if (found) {
                                            source.setBigDecimal(qtyColumnName,
                                                source.getBigDecimal(qtyColumnName)
                                                    .add(target.getBigDecimal(qtyColumnName)));
                                            source.post();
                                        }
                                    } while (found
                                            && target.locate(pk, 2));
                                }
                            }
                        } finally {
                            // The flags are cleared in finally, so an exception during
                            // accumulation does not leave the listener switched off.
                            setBusy(false);
                            accumulating = false;
                        }
                    }

                    refreshState();
                }

            }

            wireWorker.setHook(new ReturnableHook());
            wireWorker.start();
        }

    }

    /**
     * This keeps detailDataSet in step with edits to the QTY column of the source rows.
     */
    private class SourceDataSetQtyColumnChangeListener extends
        ColumnChangeAdapter {

        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            // Edits made by the frame itself, such as accumulating, deleting or suppressed loads,
            // must not trigger another distribution.
            if (suppressEvents || accumulating || deleting) {
                return;
            }
            try {
                accumulating = true;
                setBusy(true);

                DataRow pk = new DataRow(detailDataSet,
                        rowStructure(DataSetType.DTL));

                if (currentDocType.equals(defaultFilterType)) {
                    pk.setString("IBC_NUM",
                        dataSet.getString("IBC_NUM"));
                } else {
                    pk.setBigDecimal("DELIV_WAREH_ID",
                        dataSet.getBigDecimal("DELIV_WAREH_ID"));
                }
                pk.setBigDecimal("PROD_ID",
                    dataSet.getBigDecimal("PROD_ID"));

                // A previous quantity of zero leads to deleting the matching detail row, and any
                // other value leads to redistributing QTY over the detail rows with the same key.
                if (oldValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
                    if (detailDataSet.locate(pk, 32)) {
                        detailDataSet.deleteRow();
                    }
                } else {
                    distributeQuantity(detailDataSet, "QTY", dataSet, pk,
                        keyColumns(detailDataSet));
                }
            } finally {
                setBusy(false);
                accumulating = false;
                // refreshState runs in finally, so the buttons reflect the data even when
                // distribution fails.
                refreshState();
            }
        }

        public void validate(DataSet dataSet, Column column,
            Variant oldValue) throws Exception, DataSetException {
            // Validation runs only when the value is null or differs from the current QTY, so a
            // value that has not changed is accepted without checks.
            if (suppressEvents || accumulating || deleting) {
                return;
            } else if (!(oldValue.isNull() || (dataSet.getBigDecimal("QTY")
                    .compareTo(oldValue.getBigDecimal()) != 0))) {
                return;
            }

            loadGroupRows(dataSet, false);

            // A null or blank entry is stored as zero, both in the value and in the QTY column.
            if (oldValue.isNull()
                    || (oldValue.toString().trim().length() == 0)) {
                oldValue.setBigDecimal(BigDecimal.ZERO);
                dataSet.setBigDecimal("QTY", BigDecimal.ZERO);
            } else {
                if (oldValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                    throw new Exception(MessageFormat.format(DataModel
                            .getDefault()
                            .getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                        DataModel.getDefault().getCaption("IRC_DTL.QTY"),
                        BigDecimal.ZERO.toString()));
                }

                // The upper limit is received minus already returned. For example, RCV_QTY 10 and
                // RR_QTY 3 allow at most 7.
                BigDecimal maxIrcQty = dataSet.getBigDecimal("RCV_QTY")
                        .subtract(dataSet.getBigDecimal("RR_QTY"));

                if (oldValue.getBigDecimal().compareTo(maxIrcQty) > 0) {
                    // The value is clamped to the limit before the exception is thrown, so the
                    // offending entry is replaced by the maximum.
                    oldValue.setBigDecimal(maxIrcQty);

                    throw new Exception(MessageFormat.format(DataModel
                            .getDefault()
                            .getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
                        DataModel.getDefault().getCaption("IRC_DTL.QTY"),
                        maxIrcQty));
                }
            }
        }

    }

    private class SourceSpreadedCheckItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent evt) {
            try {
                // Pending edits are posted before the table switches data sets. If the post fails,
                // the checkbox is flipped back so it still matches the view that is shown.
                detailTable.getDataSet().post();
            } catch (DataSetException ex) {
                showDetailCheckBox.setSelected(!showDetailCheckBox
                        .isSelected());
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                        new ExceptionEvent(sourceDataSet, detailTable, ex));
                } else {
                    // With no exception listeners registered, the failure is rethrown to the
                    // caller.
                    throw ex;
                }

                return;
            }

            // When selected, the table shows the sourceDataSet through the tree wrapper. Otherwise
            // the wrapper is detached and the table shows the plain set.
            if (showDetailCheckBox.isSelected()) {
                tdDtlTreeDataSet.setDataSet(sourceDataSet);
                detailTable.setDataSet(tdDtlTreeDataSet);
            } else {
                tdDtlTreeDataSet.setDataSet(null);
                detailTable.setDataSet(sourceDataSet);
            }
            // Going to the current row again puts the cursor on the row the table now shows.
            detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
            refreshState();
        }

    }

    private class ThisInternalFrameListener extends InternalFrameAdapter {

        public void internalFrameOpened(InternalFrameEvent evt) {
            // Loading runs on the first open only. Reopening does not fetch the data again.
            if (!firstOpen) {
                return;
            }

            wireWorker.attachDesktop(getTitle(), 3,
                desktopPanel, new Component[] { mainToolBar, buttonPanel });
            wireWorker.setWorker(new WireWorker.Worker() {

                public Object work() throws Throwable {
                    Object source = fetchData();

                    // loadInitialData runs on the worker thread, right after the fetch.
                    loadInitialData();

                    return source;
                }

            });
            wireWorker.setHook(new WireWorker.Hook() {

                public void hook(Object resultObject) {
                    // The hook, corrector and resumer each clear all three, so whichever of them
                    // runs first ends this one-off setup.
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    firstOpen = false;

                    boolean dataApplied = true;

                    try {
                        // If applying the data fails, the error is shown and a pending exit is not
                        // completed.
                        applyData(resultObject);
                    } catch (Exception ex) {
                        dataApplied = false;
                        JOptionPane.showMessageDialog(
                            InternalReturnContractGenerateFrame.this,
                            ExceptionFormat.format(ex), getTitle(), 0);
                    }
                    // An exit requested while loading was still running is finished here, and only
                    // when the data was applied.
                    if (exitPending && dataApplied) {
                        finishExit();
                        refreshState();
                        return;
                    }
                    // Success, failure and resume all fire this same frame event, so listeners see
                    // the end of loading on every path.
                    fireInternalFrameEvent(25550);
                }

            });
            wireWorker.setCorrector(new WireWorker.Corrector() {

                public void correct(Throwable ex) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    fireInternalFrameEvent(25550);
                }

            });
            wireWorker.setResumer(new WireWorker.Resumer() {

                public void resume() {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    fireInternalFrameEvent(25550);
                }

            });
            wireWorker.start();
        }

        public void internalFrameClosed(InternalFrameEvent evt) {
            // A toolbar whose parent differs from the one recorded has been dragged out into its
            // own window. That window is disposed together with the frame.
            for (JToolBar toolBar : toolBarParents.keySet()) {
                if (toolBar.getParent() != toolBarParents.get(toolBar)) {
                    Container top = toolBar.getTopLevelAncestor();

                    if (top instanceof Window) {
                        ((Window) top).dispose();
                    }
                }
            }
        }

        public void internalFrameClosing(InternalFrameEvent evt) {
            // Closing events without a source are ignored.
            if (evt.getSource() == null) {
                return;
            }

            // With no results, or a result set that is not open, the frame closes without asking.
            if (!(resultTable.getDataSet().isOpen())
                    || (resultTable.getDataSet().rowCount() <= 0)) {
                wireWorker.interrupt();
                dispose();
            } else {

                switch (JOptionPane.showConfirmDialog(
                    InternalReturnContractGenerateFrame.this,
                    resourceBundle.getString("MSG_EXIT_IRC_GEN_PROMPT"),
                    getTitle(), 1, 3)) {
                    // Choice 0 closes the frame, choices 1 and 2 keep it open, and any other
                    // return also closes it.
                    case 0:
                        wireWorker.interrupt();
                        dispose();
                        return;
                    case 1:
                    case 2:
                        return;
                    default: {
                        wireWorker.interrupt();
                        dispose();
                    }
                    return;
                }
            }
        }

    }

    /**
     * These values select which key columns rowStructure and keyColumns build.
     */
    private enum DataSetType {
                              DTL,
                              TD_DTL,
                              BXI,
                              GROUP,
                              DTL_K,
                              BXI_K
    };

    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle((InternalReturnContractGenerateFrame.class
                            .getPackage()).getName()
                    + ".Res");

    private JToolBar mainToolBar;

    private JPanel buttonPanel;

    private String selectedNum = null;

    private JPanel desktopPanel;

    private DataSetFilterPanel filterPanel;

    private JdbTable detailTable;

    private JCheckBox showDetailCheckBox;

    private JCheckBox selectAllCheckBox;

    private JdbTable resultTable;

    private JButton generateButton;

    private StorageDataSet sourceDataSet;

    private TdDataSet bxiDetailData;

    private TdDataSet tdDtlTreeDataSet;

    private StorageDataSet detailDataSet;

    private TdDataSet bxiGroupData;

    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    private boolean exitPending = false;

    private boolean firstOpen = true;

    private boolean suppressEvents = false;

    private boolean deleting = false;

    /**
     * When set, work is done on box rows with the BOX quantity, through bxiDetailData and
     * bxiGroupData. When clear, work is done on product rows with QTY, through sourceDataSet and
     * detailDataSet.
     */
    private boolean bxiEnabled = false;

    private boolean bxiToggling = false;

    /**
     * This is set while the frame itself writes quantities, and the QTY listener then skips its
     * handling.
     */
    private boolean accumulating = false;

    private boolean allowNoSat = true;

    private boolean autoCalcQty = true;

    private BigDecimal selectedId = Global.UNKNOWN_ID;

    private BigDecimal currentId = Global.UNKNOWN_ID;

    private String defaultFilterType = "DOC";

    /**
     * This holds the value sent as GROUP_BY. When it equals defaultFilterType, rows are matched by
     * IBC_NUM. Otherwise they are matched by DELIV_WAREH_ID.
     */
    private String currentDocType = "DOC";

    private ArrayList<String> selectedKeys = null;

    /**
     * This maps each toolbar to the container it was in originally, and is used when closing to
     * find toolbars that were floated.
     */
    private HashMap<JToolBar, Container> toolBarParents = new HashMap<JToolBar, Container>();

}
