package com.jalratro.crosslink.logistics.delivering.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.LocationInputPanel;
import com.jalratro.crosslink.logistics.box.client.BoxHelper;
import com.jalratro.crosslink.logistics.delivering.intf.PickingNote;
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
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class PickingNoteFrame extends MasterDetailFrame {
    private PickingNoteFrame.DtlSplitAction dtlSplitAction = new PickingNoteFrame.DtlSplitAction();

    private JLabel infoLabel;
    private LocationInputPanel adoptedLocationPanel;
    private LocationInputPanel bxiLocationInputPanel;

    private JPanel firstPanel;
    private JCheckBox checkBoxHold;
    private JPanel secondPanel;
    private JPanel assortedPanel;
    private JdbTable bxiTable;
    private JPanel boxPanel;
    private JTextField searchField;
    private StorageDataSet uidDataSet;
    private JButton actionButton;
    private StorageDataSet boxDataSet;
    private TdDataSet bxiDataSet;

    private Record locationRecord = null;
    private RecordSet boxRecordSet = null;
    private Record boxRecord = null;
    private boolean boxFilling = false;

    private boolean bxiUnitBindingFixed = false;
    private boolean bindFreeOwner = false;
    private boolean flagAutoPrint = true;

    private String assortedUnitUnbinding = null;
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            PickingNoteFrame.this.runPickingAction(PickingNoteFrame.this.confirmAction);
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            PickingNoteFrame.this.runPickingAction(PickingNoteFrame.this.redoAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            PickingNoteFrame.this.runPickingAction(PickingNoteFrame.this.resumeAction);
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent actionEvent) {
            PickingNoteFrame.this.runPickingAction(PickingNoteFrame.this.suspendAction);
        }
    }

    protected void validateDetail(DataSet dataSet, ReadWriteRow readWriteRow,
            ReadRow readRow) throws Exception {
        String currentBxiMsg;

        if (dataSet == this.detailDataSet) {
            if (readWriteRow.getString("PROD_CODE").length() == 0) {
                if (this.detailPane.getSelectedComponent() != this.detailPanel) {
                    this.detailPane.setSelectedComponent(this.detailPanel);
                }

                throw new ColumnRequiredException(readWriteRow.getColumn("PROD_CODE"),
                        this.detailTable);
            }

            // A null allocated quantity is stored as zero, so later sums and comparisons never
            // meet a null.
            if (readWriteRow.isNull("ALLOC_QTY")) {
                readWriteRow.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
            }

            // With adopted locations, a blank LOC_NUM is taken from the location panel, and a row
            // is rejected when the panel has no location. Without them, every row is set to the
            // global location and gets a null LOC_NUM.
            if (BoolStr.getBoolean(this.masterDataSet.getString("LOC_ADOPTED"))) {
                if (readWriteRow.getString("LOC_NUM").length() == 0) {
                    this.locationRecord = this.adoptedLocationPanel.getLocationData();

                    if (this.locationRecord == null) {
                        if (this.detailPane.getSelectedComponent() != this.detailPanel) {
                            this.detailPane.setSelectedComponent(this.detailPanel);
                        }

                        throw new ColumnRequiredException(readWriteRow.getColumn("LOC_NUM"),
                                this.detailTable);
                    }

                    readWriteRow.setString("LOC_NUM", this.locationRecord.getField(
                            "LOC_NUM").getString());
                }
            } else {
                readWriteRow.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
                readWriteRow.setString("LOC_NUM", null);
            }

            // A new row always gets MAX_LINE_NUM + 1, even if LINE_NUM was already filled in; for
            // example, a max of 7 gives 8. An edited row keeps its number unless it is null.
            if (readWriteRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                readWriteRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM")
                        .add(BigDecimal.ONE));
            }

            // ROW_NUM is only filled in when it is null, so edits keep the number they have.
            if (readWriteRow.isNull("ROW_NUM")) {
                readWriteRow.setBigDecimal("ROW_NUM", dataSet.getBigDecimal("MAX_ROW_NUM")
                        .add(BigDecimal.ONE));
            }
        } else if (dataSet == this.bxiDataSet) {
            if (readWriteRow.getString("PROD_CLS_CODE").length() == 0) {
                if (this.detailPane.getSelectedComponent() != this.assortedPanel) {
                    this.detailPane.setSelectedComponent(this.assortedPanel);
                }

                throw new ColumnRequiredException(readWriteRow.getColumn("PROD_CLS_CODE"),
                        this.bxiTable);
            }

            if (readWriteRow.isNull("COLOR_ID")) {
                if (this.detailPane.getSelectedComponent() != this.assortedPanel) {
                    this.detailPane.setSelectedComponent(this.assortedPanel);
                }

                throw new ColumnRequiredException(readWriteRow.getColumn("COLOR_CODE"),
                        this.bxiTable);
            }

            if (readWriteRow.isNull("ALLOC_BOX")) {
                readWriteRow.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
            }

            if (BoolStr.getBoolean(this.masterDataSet.getString("LOC_ADOPTED"))) {
                if (readWriteRow.getString("LOC_NUM").length() == 0) {
                    this.locationRecord = this.bxiLocationInputPanel.getLocationData();

                    if (this.locationRecord == null) {
                        if (this.detailPane.getSelectedComponent() != this.assortedPanel) {
                            this.detailPane.setSelectedComponent(this.assortedPanel);
                        }

                        throw new ColumnRequiredException(readWriteRow.getColumn("LOC_NUM"),
                                this.detailTable);
                    }

                    readWriteRow.setString("LOC_NUM", this.locationRecord.getField(
                            "LOC_NUM").getString());
                }
            } else {
                readWriteRow.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
                readWriteRow.setString("LOC_NUM", null);
            }

            // Without auto print, a bxi row has to have SAT_ID.
            if (!this.flagAutoPrint) {
                if (readWriteRow.isNull("SAT_ID")) {
                    throw new ColumnRequiredException(readWriteRow.getColumn("SAT_NUM"),
                            this.bxiTable);
                }
            }

            // The raw EGN_STR is saved before any changes, because the owner check below has to
            // read the owner from the value as it was entered.
            currentBxiMsg = readWriteRow.getString("EGN_STR");

            // Without SAT_ID the eigen string is computed from the spec group and QTY columns;
            // with SAT_ID the stored string is used with its owner stripped. Either way an empty
            // result is rejected below.
            String strippedEigenString = readWriteRow.isNull("SAT_ID") ? SpecHelper
                    .calculateEigenString(readWriteRow, "SPEC_GRP_ID", "QTY")
                    : SpecHelper.stripEigenStringOwner(readWriteRow.getString("EGN_STR"));

            if (strippedEigenString.length() == 0) {
                if (this.detailPane.getSelectedComponent() != this.assortedPanel) {
                    this.detailPane.setSelectedComponent(this.assortedPanel);
                }

                throw new ColumnRequiredException(readWriteRow.getColumn("EGN_STR"),
                        this.bxiTable);
            }

            // UNIT_QTY is copied from the QTY$SUM total before the owner checks, because
            // checkFreeBxi reads it.
            readWriteRow.setBigDecimal("UNIT_QTY", readWriteRow.getBigDecimal("QTY$SUM"));

            // EGN_STR is only rewritten for rows without BLK_SPEC_ID; rows that have one keep the
            // value as entered.
            if (readWriteRow.isNull("BLK_SPEC_ID")) {
                BigDecimal ownerId = SpecHelper.getEigenStringOwner(currentBxiMsg);

                // The owner read from the incoming EGN_STR is bound back on when no unbinding mode
                // is set, when the mode is "N", or when the mode is "S" and that owner differs
                // from this session's OWNER_ID. For example, with mode "S" and the same owner, the
                // string is left unbound.
                if (ownerId != null
                        && (this.assortedUnitUnbinding == null
                                || this.assortedUnitUnbinding.equalsIgnoreCase("N") || (this.assortedUnitUnbinding
                                .equalsIgnoreCase("S") && ownerId.compareTo(this.ownerId) != 0))) {
                    strippedEigenString = SpecHelper.bindEigenStringOwner(
                            strippedEigenString, ownerId);
                } else {
                    if (readWriteRow.isNull("SAT_ID")) {
                        SpecHelper.checkFreeBxi(readWriteRow.getBigDecimal("UNIT_QTY"));

                        if (this.bindFreeOwner) {
                            strippedEigenString = SpecHelper.bindEigenStringOwner(
                                    strippedEigenString, this.ownerId);
                        }
                    } else if (this.bxiUnitBindingFixed) {
                        strippedEigenString = SpecHelper.bindEigenStringOwner(
                                strippedEigenString, this.ownerId);
                    }
                }

                readWriteRow.setString("EGN_STR", strippedEigenString);
            }

            if (readWriteRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                readWriteRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM")
                        .add(BigDecimal.ONE));
            }
        } else if (dataSet == this.boxDataSet) {
            if (readWriteRow.isNull("BOX_CODE")) {
                if (this.detailPane.getSelectedComponent() != this.boxPanel) {
                    this.detailPane.setSelectedComponent(this.boxPanel);
                }

                throw new ColumnRequiredException(readWriteRow.getColumn("BOX_CODE"),
                        this.bxiTable);
            }

            if (readWriteRow.isNull("LINE_NUM") || dataSet.isEditingNewRow()) {
                readWriteRow.setBigDecimal("LINE_NUM", dataSet.getBigDecimal("MAX_LINE_NUM")
                        .add(BigDecimal.ONE));
            }

            if (readWriteRow.isNull("ALLOC_BOX")) {
                readWriteRow.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
            }

            if (BoolStr.getBoolean(this.masterDataSet.getString("LOC_ADOPTED"))) {
                if (readWriteRow.getString("LOC_NUM").length() == 0) {
                    this.locationRecord = this.bxiLocationInputPanel.getLocationData();

                    if (this.locationRecord == null) {
                        if (this.detailPane.getSelectedComponent() != this.boxPanel) {
                            this.detailPane.setSelectedComponent(this.boxPanel);
                        }

                        throw new ColumnRequiredException(readWriteRow.getColumn("LOC_NUM"),
                                this.detailTable);
                    }

                    readWriteRow.setString("LOC_NUM", this.locationRecord.getField(
                            "LOC_NUM").getString());
                }
            } else {
                readWriteRow.setBigDecimal("LOC_ID", Global.GLOBAL_ID);
                readWriteRow.setString("LOC_NUM", null);
            }

            // Take the old box's contents back out of the bxi and detail rows and put the new box's in
            this.boxFilling = true;
            try {
                String[] bxiMap = new String[] { "LOC_ID", "LOC_NUM" };
                String[] currentBxiMap = new String[] { "PROD_CLS_ID",
                        "COLOR_ID", "EGN_STR", "LOC_ID" };
                String[] detailMap = new String[] { "PROD_ID", "LOC_ID" };
                String[] detailQty = new String[] { "ALLOC_QTY" };
                String[] boxName = new String[] { "ALLOC_BOX" };

                // A null old row means a box row is being inserted, so only the new box's contents
                // go in; otherwise the old box is taken out and the new one put in, by the
                // branches below.
                if (readRow == null) {
                    boolean manualBxi;
                    // For a new row, an ACT_BOX of exactly one makes manualBxi false and any other
                    // count makes it true; the flag is inverted relative to the removal branches,
                    // which is how the helper tells adding from taking out.
                    if (readWriteRow.getBigDecimal("ACT_BOX").compareTo(BigDecimal.ONE) == 0) {
                        manualBxi = false;
                    } else {
                        manualBxi = true;
                    }
                    if (BoolStr.getBoolean(readWriteRow.getString("BXI_ENABLED"))) {
                        BoxHelper.fillInBxi(this.boxRecord, manualBxi,
                                this.bxiDataSet, "ACT_BOX", currentBxiMap, bxiMap,
                                new Object[] { readWriteRow.getBigDecimal("LOC_ID"),
                                        readWriteRow.getString("LOC_NUM") }, null,
                                boxName);
                    }

                    BoxHelper.fillInDetail(this.boxRecordSet, manualBxi,
                            this.detailDataSet, "ACT_QTY", detailMap, bxiMap,
                            new Object[] { readWriteRow.getBigDecimal("LOC_ID"),
                                    readWriteRow.getString("LOC_NUM") }, null,
                            detailQty);
                } else if (readWriteRow.getBigDecimal("ACT_BOX").compareTo(BigDecimal.ZERO) == 0) {
                    boolean manualBxi;
                    // Taking out: an old ACT_BOX of exactly one gives manualBxi true, the opposite
                    // of the adding branches.
                    if (readRow.getBigDecimal("ACT_BOX").compareTo(BigDecimal.ONE) == 0) {
                        manualBxi = true;
                    } else {
                        manualBxi = false;
                    }
                    if (BoolStr.getBoolean(readRow.getString("BXI_ENABLED"))) {
                        BoxHelper.fillInBxi(readRow.getString("BOX_CODE"),
                                manualBxi, this.bxiDataSet, "ACT_BOX",
                                currentBxiMap, bxiMap, new Object[] {
                                        readRow.getBigDecimal("LOC_ID"),
                                        readRow.getString("LOC_NUM") }, null,
                                boxName);
                    }

                    BoxHelper.fillInDetail(readRow.getString("BOX_CODE"),
                            manualBxi, this.detailDataSet, "ACT_QTY",
                            detailMap, bxiMap, new Object[] { readRow
                                    .getBigDecimal("LOC_ID"),
                                    readRow.getString("LOC_NUM") }, null,
                            detailQty);
                } else if (readRow.getBigDecimal("ACT_BOX").compareTo(BigDecimal.ZERO) == 0) {
                    boolean manualBxi;
                    if (readWriteRow.getBigDecimal("ACT_BOX").compareTo(BigDecimal.ONE) == 0) {
                        manualBxi = false;
                    } else {
                        manualBxi = true;
                    }

                    if (BoolStr.getBoolean(readWriteRow.getString("BXI_ENABLED"))) {
                        BoxHelper.fillInBxi(readWriteRow.getString("BOX_CODE"),
                                manualBxi, this.bxiDataSet, "ACT_BOX",
                                currentBxiMap, bxiMap, new Object[] {
                                        readWriteRow.getBigDecimal("LOC_ID"),
                                        readWriteRow.getString("LOC_NUM") }, null,
                                boxName);
                    }

                    BoxHelper.fillInDetail(
                            readWriteRow.getString("BOX_CODE"), manualBxi,
                            this.detailDataSet, "ACT_QTY", detailMap, bxiMap,
                            new Object[] { readWriteRow.getBigDecimal("LOC_ID"),
                                    readWriteRow.getString("LOC_NUM") }, null,
                            detailQty);
                } else {
                    // Both rows hold boxes, so the old contents are removed first and the new ones
                    // added after; doing it in the other order would take the new box's items back
                    // out when both rows use the same box code.
                    boolean manualBxi;
                    if (readRow.getBigDecimal("ACT_BOX").compareTo(BigDecimal.ONE) == 0) {
                        manualBxi = true;
                    } else {
                        manualBxi = false;
                    }

                    if (BoolStr.getBoolean(readRow.getString("BXI_ENABLED"))) {
                        BoxHelper.fillInBxi(readRow.getString("BOX_CODE"),
                                manualBxi, this.bxiDataSet, "ACT_BOX",
                                currentBxiMap, bxiMap, new Object[] {
                                        readRow.getBigDecimal("LOC_ID"),
                                        readRow.getString("LOC_NUM") }, null,
                                boxName);
                    }

                    BoxHelper.fillInDetail(readRow.getString("BOX_CODE"),
                            manualBxi, this.detailDataSet, "ACT_QTY",
                            detailMap, bxiMap, new Object[] { readRow
                                    .getBigDecimal("LOC_ID"),
                                    readRow.getString("LOC_NUM") }, null,
                            detailQty);

                    if (readWriteRow.getBigDecimal("ACT_BOX").compareTo(BigDecimal.ONE) == 0) {
                        manualBxi = false;
                    } else {
                        manualBxi = true;
                    }

                    if (BoolStr.getBoolean(readWriteRow.getString("BXI_ENABLED"))) {
                        BoxHelper.fillInBxi(readWriteRow.getString("BOX_CODE"),
                                manualBxi, this.bxiDataSet, "ACT_BOX",
                                currentBxiMap, bxiMap, new Object[] {
                                        readWriteRow.getBigDecimal("LOC_ID"),
                                        readWriteRow.getString("LOC_NUM") }, null,
                                boxName);
                    }

                    BoxHelper.fillInDetail(
                            readWriteRow.getString("BOX_CODE"), manualBxi,
                            this.detailDataSet, "ACT_QTY", detailMap, bxiMap,
                            new Object[] { readWriteRow.getBigDecimal("LOC_ID"),
                                    readWriteRow.getString("LOC_NUM") }, null,
                            detailQty);
                }

            } finally {
                this.boxFilling = false;
            }
        } else if (dataSet == this.uidDataSet && readWriteRow.isNull("LINE_NUM")) {
            readWriteRow.setBigDecimal("LINE_NUM", this.detailDataSet
                    .getBigDecimal("LINE_NUM"));
        }
    }

    /**
     * Returns a key of the owner and the trimmed search text, or null when the field is empty. A
     * field holding only spaces gives an empty search text rather than null.
     */
    protected Object buildSearchKey() throws Exception {
        if (this.searchField.getText().length() > 0) {
            return new Object[] { this.ownerId, this.searchField.getText().trim() };
        } else {
            return null;
        }
    }

    // Calls the remote method named after the action for the current note, or for each selected note
    private void runPickingAction(final Action action) {
        final int[] selectedRows = this.listTable.getSelectedRows();
        final long savedRow = this.masterDataSet.getInternalRow();
        // Per-row internal ids are kept only when more than one row is selected. A single
        // selection works on the current master row.
        final long[] internalRows = (selectedRows.length > 1 ? new long[selectedRows.length]
                : null);

        this.worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                String methodName = "";
                if (action instanceof PickingNoteFrame.ConfirmAction) {
                    methodName = "confirm";
                } else if (action instanceof PickingNoteFrame.RedoAction) {
                    methodName = "redo";
                } else if (action instanceof PickingNoteFrame.SuspendAction) {
                    methodName = "suspend";
                } else if (action instanceof PickingNoteFrame.ResumeAction) {
                    methodName = "resume";
                }

                Method methodInvoked = PickingNote.class.getMethod(methodName,
                        new Class[] { Object.class, VariantHolder.class,
                                VariantHolder.class });
                PickingNote stub = (PickingNote) new RMIProxy(Consumer
                        .getDefaultConsumer().getSession())
                        .newStub(PickingNote.class);

                VariantHolder errorHolder = new VariantHolder();
                VariantHolder resultHolder = new VariantHolder();
                if (internalRows != null) {
                    // During the batch, masterLoading is set and dataset events are turned off, so
                    // moving between rows does not fire master-detail reloads. Both are put back
                    // in the finally block.
                    boolean oldLoading = PickingNoteFrame.this.masterLoading;
                    PickingNoteFrame.this.masterLoading = true;

                    PickingNoteFrame.this.masterDataSet.enableDataSetEvents(false);
                    Object[] result = new Object[internalRows.length];
                    try {
                        for (int i = 0; i < internalRows.length; i++) {
                            PickingNoteFrame.this.masterDataSet
                                    .goToRow(selectedRows[i]);

                            internalRows[i] = PickingNoteFrame.this.masterDataSet
                                    .getInternalRow();

                            // The result holder is seeded with a five-slot array whose first slot
                            // is filled, for the remote method to fill in. The batch seeds a new
                            // one for every row, so rows never share results.
                            RecordSet[] r = new TransientRecordSet[5];
                            r[0] = new TransientRecordSet();

                            resultHolder.value = r;

                            // A false result stops the batch at that row and raises the server's
                            // error text, and rows that were already processed are not rolled
                            // back.
                            if ((Boolean) methodInvoked.invoke(stub,
                                    new Object[] { PickingNoteFrame.this
                                            .buildKey(), resultHolder,
                                            errorHolder }) == false) {
                                throw new RemoteException((String) errorHolder.value);
                            }

                            result[i] = resultHolder.value;
                        }
                    } finally {
                        // The cursor always goes back to the row that was current before the
                        // batch, even when a call fails.
                        PickingNoteFrame.this.masterDataSet
                                .goToInternalRow(savedRow);

                        PickingNoteFrame.this.masterLoading = oldLoading;
                        PickingNoteFrame.this.masterDataSet
                                .enableDataSetEvents(true);
                    }

                    return result;
                } else {
                    RecordSet[] r = new TransientRecordSet[5];
                    r[0] = new TransientRecordSet();

                    resultHolder.value = r;

                    if ((Boolean) methodInvoked.invoke(stub, new Object[] {
                            PickingNoteFrame.this.buildKey(), resultHolder,
                            errorHolder }) == false) {
                        throw new RemoteException((String) errorHolder.value);
                    }

                    return resultHolder.value;
                }
            }
        });

        this.worker.setHook(new WireWorker.Hook() {
            public void hook(Object workerResult) {
                // The hook removes itself first, so the next worker run does not call it again.
                PickingNoteFrame.this.worker.setHook(null);

                if (internalRows != null) {
                    boolean oldLoading = PickingNoteFrame.this.masterLoading;
                    PickingNoteFrame.this.masterLoading = true;

                    PickingNoteFrame.this.masterDataSet.enableDataSetEvents(false);
                    try {
                        // Each result is loaded into the row it came from, using the internal ids
                        // saved during the work, because the visible selection indexes could have
                        // changed since then.
                        for (int i = 0; i < internalRows.length; i++) {
                            PickingNoteFrame.this.masterDataSet
                                    .goToInternalRow(internalRows[i]);

                            PickingNoteFrame.this
                                    .loadEntity(((RecordSet[]) ((Object[]) workerResult)[i]));
                        }

                        PickingNoteFrame.this.masterDataSet
                                .goToInternalRow(internalRows[0]);
                    } finally {
                        PickingNoteFrame.this.masterDataSet
                                .goToInternalRow(savedRow);

                        PickingNoteFrame.this.masterLoading = oldLoading;
                        PickingNoteFrame.this.masterDataSet
                                .enableDataSetEvents(true);
                    }
                } else {
                    PickingNoteFrame.this
                            .loadEntity(((RecordSet[]) workerResult));
                }

                PickingNoteFrame.this.showStatus();
            }
        });

        this.worker.start();
    }

}
