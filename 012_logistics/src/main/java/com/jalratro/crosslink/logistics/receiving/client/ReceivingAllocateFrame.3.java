package com.jalratro.crosslink.logistics.receiving.client;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import java.math.BigDecimal;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JSplitPane;

public class ReceivingAllocateFrame extends FunctionFrame {
    private JButton actionButton;
    private JdbTextField warehNumField;
    private JLabel headerLabel;
    private JSplitPane splitPane;
    private JCheckBox matchByClassCheckBox;
    private JdbTable receiveTable;
    private JLabel detailLabel;
    private JdbTable destinationTable;
    private JCheckBox filterCheckBox;
    private StorageDataSet masterDataSet;
    private StorageDataSet rcpDtlDataSet;
    private TdDataSet rcpDtlTdDataSet;
    private StorageDataSet boxStorageDataSet;
    private TdDataSet allocTdDataSet;
    private StorageDataSet allocQtyDataSet;
    private TdDataSet allocQtyTdDataSet;
    private StorageDataSet allocBoxDataSet;
    private TdDataSet allocBoxTdDataSet;
    private StorageDataSet allocDataSet2;
    private TdDataSet allocView;
    private StorageDataSet allocDataSet;
    private TdDataSet allocTdDataSet2;
    private com.jalratro.econnect.dataformat.Index index1;
    private String currentKey = null;
    private ReceiveNewNewAction receiveNewNewAction = new ReceiveNewNewAction();

    /**
     * Rebuilds the destination grid from the index records for the current receipt row(s). Any
     * active filter is cleared first so that the emptied datasets are refilled in full.
     */
    private void reloadAllocations() {
        // With no receipt rows there is nothing to show, and the destination grid is left as it
        // was.
        if (receiveTable.getDataSet().getRowCount() == 0) {
            return;
        }

        if (filterCheckBox.isSelected()) {
            filterCheckBox.doClick();
        }

        // Both view pairs are cleared on every call, so a grid from the other mode never lingers.
        allocQtyDataSet.empty();
        allocQtyTdDataSet.empty();
        allocBoxDataSet.empty();
        allocBoxTdDataSet.empty();

        if (receiveTable.getDataSet() == rcpDtlDataSet
                || receiveTable.getDataSet() == rcpDtlTdDataSet) {
            // Inserts are allowed only while this method fills the grid, and the finally block
            // disables them again even if loading throws an exception.
            allocQtyDataSet.setEnableInsert(true);
            allocQtyTdDataSet.setEnableInsert(true);

            try {
                DataRow row2 = new DataRow(allocDataSet2,
                        new String[] { "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM", "PROD_ID" });
                long[] rows;

                if (receiveTable.getDataSet() == rcpDtlDataSet) {
                    rows = new long[] { rcpDtlDataSet.getInternalRow() };
                } else {
                    rows = locateMatchingRows();
                }

                for (long row : rows) {
                    // The cursor is moved only when it is not already on the target row.
                    if (allocDataSet2.getInternalRow() != row) {
                        allocDataSet2.goToInternalRow(row);
                    }

                    com.jalratro.econnect.dataformat.Record[] records = index1.list();

                    if (records != null) {
                        for (com.jalratro.econnect.dataformat.Record r2 : records) {
                            // With class matching on, records match on class, color and edition
                            // rather than on exact PROD_ID, so records for sibling products show
                            // as well. The comparison values are read from rcpDtlDataSet's current
                            // row.
                            if (matchByClassCheckBox.isSelected() ? (r2.getField("PROD_CLS_ID").getNumber()
                                    .compareTo(rcpDtlDataSet.getBigDecimal("PROD_CLS_ID")) == 0)
                                            && (r2.getField("COLOR_ID").getNumber()
                                                    .compareTo(rcpDtlDataSet.getBigDecimal("COLOR_ID")) == 0)
                                            && r2.getField("EDITION").getString()
                                                    .equals(rcpDtlDataSet.getString("EDITION"))
                                    : r2.getField("PROD_ID").getNumber()
                                            .compareTo(rcpDtlDataSet.getBigDecimal("PROD_ID")) == 0) {
                                // Exclude zero and negative allocations
                                if (r2.getField("QTY").getNumber().compareTo(BigDecimal.ZERO) > 0) {
                                    allocQtyDataSet.insertRow(false);
                                    DataSetHelper
                                            .loadRowFromRecord(allocQtyDataSet, r2);

                                    row2.setBigDecimal("SRC_DOC_UNIT_ID",
                                            allocQtyDataSet.getBigDecimal("SRC_DOC_UNIT_ID"));
                                    row2.setString("SRC_DOC_TYPE",
                                            allocQtyDataSet.getString("SRC_DOC_TYPE"));
                                    row2.setString("SRC_DOC_NUM",
                                            allocQtyDataSet.getString("SRC_DOC_NUM"));
                                    row2.setBigDecimal("PROD_ID",
                                            allocQtyDataSet.getBigDecimal("PROD_ID"));

                                    // ALLOC_QTY is filled only when an allocation row already
                                    // exists for the same source document and product. Otherwise
                                    // it keeps whatever loadRowFromRecord set.
                                    if (allocDataSet2.locate(row2, 32)) {
                                        allocQtyDataSet.setBigDecimal("ALLOC_QTY",
                                                allocDataSet2.getBigDecimal("QTY"));
                                    }

                                    allocQtyDataSet.post();
                                }
                            }
                        }
                    }
                }
            } finally {
                allocQtyDataSet.setEnableInsert(false);
                allocQtyTdDataSet.setEnableInsert(false);
            }
        } else if (receiveTable.getDataSet() == allocTdDataSet) {
            allocBoxDataSet.setEnableInsert(true);
            allocBoxTdDataSet.setEnableInsert(true);

            try {
                DataRow row2 = new DataRow(allocTdDataSet2,
                        new String[] { "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" });
                com.jalratro.econnect.dataformat.Record[] records = index1.list();

                if (records != null) {
                    for (com.jalratro.econnect.dataformat.Record r2 : records) {
                        if (r2.getField("PROD_CLS_ID").getNumber()
                                .compareTo(allocTdDataSet.getBigDecimal("PROD_CLS_ID")) == 0 &&
                                r2.getField("COLOR_ID").getNumber()
                                        .compareTo(allocTdDataSet.getBigDecimal("COLOR_ID")) == 0 &&
                                r2.getField("EDITION").getString()
                                        .equals(allocTdDataSet.getString("EDITION")) &&
                                r2.getField("EGN_STR").getString()
                                        .equals(allocTdDataSet.getString("EGN_STR"))) {
                            allocBoxTdDataSet.insertRow(false);
                            DataSetHelper.loadRowFromRecord(allocBoxTdDataSet, r2);
                            // Fill in quantity from EIGEN_STRING
                            SpecHelper.fillInEigenString(allocBoxTdDataSet.getString("EGN_STR"),
                                    allocBoxTdDataSet, "QTY", true);

                            row2.setBigDecimal("SRC_DOC_UNIT_ID",
                                    allocBoxTdDataSet.getBigDecimal("SRC_DOC_UNIT_ID"));
                            row2.setString("SRC_DOC_TYPE",
                                    allocBoxTdDataSet.getString("SRC_DOC_TYPE"));
                            row2.setString("SRC_DOC_NUM",
                                    allocBoxTdDataSet.getString("SRC_DOC_NUM"));
                            row2.setBigDecimal("PROD_CLS_ID",
                                    allocBoxTdDataSet.getBigDecimal("PROD_CLS_ID"));
                            row2.setBigDecimal("COLOR_ID",
                                    allocBoxTdDataSet.getBigDecimal("COLOR_ID"));
                            row2.setString("EDITION",
                                    allocBoxTdDataSet.getString("EDITION"));
                            row2.setString("EGN_STR",
                                    allocBoxTdDataSet.getString("EGN_STR"));

                            if (allocTdDataSet2.locate(row2, 32)) {
                                allocBoxTdDataSet.setBigDecimal("ALLOC_BOX",
                                        allocTdDataSet2.getBigDecimal("BOX"));
                            }

                            // Both the dataset and its view are posted so that the inserted row is
                            // committed in each.
                            allocBoxDataSet.post();
                            allocBoxTdDataSet.post();
                        }
                    }
                }
            } finally {
                allocBoxDataSet.setEnableInsert(false);
                allocBoxTdDataSet.setEnableInsert(false);
            }
        }

        // The destination grid is returned to its first row after rebuilding, even when nothing
        // was inserted.
        destinationTable.getDataSet().first();
    }

    /**
     * Tops up allocations for the current receipt row(s) from the index records, taking from each
     * positive source until nothing remains to allocate. Example: RCV_QTY 10, ALLOC_QTY 2 and
     * sources of 5 and 6 give new allocations of 5 and 3, and ALLOC_QTY becomes 10.
     */
    private void allocateRows() {
        if (filterCheckBox.isSelected()) {
            filterCheckBox.doClick();
        }

        if (receiveTable.getDataSet() == rcpDtlDataSet
                || receiveTable.getDataSet() == rcpDtlTdDataSet) {
            allocDataSet2.setEnableInsert(true);
            allocView.setEnableInsert(true);
            // ALLOC_QTY is normally read-only, so it is unlocked only for this write and locked
            // again in the finally block.
            rcpDtlDataSet.getColumn("ALLOC_QTY").setEditable(true);

            try {
                long[] rows;

                if (receiveTable.getDataSet() == rcpDtlDataSet) {
                    rows = new long[] { rcpDtlDataSet.getInternalRow() };
                } else {
                    rows = locateMatchingRows();
                }

                DataRow row2 = new DataRow(allocDataSet2,
                        new String[] { "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM", "PROD_ID" });

                // With a single row the array holds the current internal row. Otherwise it holds
                // every row returned by locateMatchingRows, and each one is visited in turn.
                for (long row : rows) {
                    if (rcpDtlDataSet.getInternalRow() != row) {
                        rcpDtlDataSet.goToInternalRow(row);
                    }

                    // This remaining amount is taken once per receipt row, before any of the index
                    // records for that row are consumed.
                    BigDecimal rqtyRemains =
                            rcpDtlDataSet.getBigDecimal("RCV_QTY").subtract(
                                    rcpDtlDataSet.getBigDecimal("ALLOC_QTY"));
                    com.jalratro.econnect.dataformat.Record[] records = index1.list();

                    if (records != null) {
                        for (com.jalratro.econnect.dataformat.Record r2 : records) {
                            if (r2.getField("PROD_ID").getNumber()
                                    .compareTo(rcpDtlDataSet.getBigDecimal("PROD_ID")) == 0) {
                                // Once the remaining quantity reaches zero or below, the rest of
                                // the records for this product are skipped, and records later in
                                // the list() order get nothing.
                                if (rqtyRemains.compareTo(BigDecimal.ZERO) <= 0) {
                                    break;
                                }

                                BigDecimal inventQty = r2.getField("QTY").getNumber();

                                // Exclude zero and negative inventory
                                if (inventQty.compareTo(BigDecimal.ZERO) > 0) {
                                    BigDecimal allocated = BigDecimal.ZERO;

                                    row2.setBigDecimal("SRC_DOC_UNIT_ID",
                                            r2.getField("SRC_DOC_UNIT_ID").getNumber());
                                    row2.setString("SRC_DOC_TYPE", r2.getField("SRC_DOC_TYPE")
                                            .getString());
                                    row2.setString("SRC_DOC_NUM", r2.getField("SRC_DOC_NUM")
                                            .getString());
                                    row2.setBigDecimal("PROD_ID",
                                            r2.getField("PROD_ID").getNumber());

                                    // When an allocation row already exists for this source, it is
                                    // raised up to the full inventory quantity and rqtyRemains is
                                    // not used as a cap. Only the new-row branch clamps to the
                                    // remaining amount, so the receipt row can end up with
                                    // ALLOC_QTY above RCV_QTY.
                                    if (allocDataSet2.locate(row2, 32)) {
                                        // Just set quantity if existing allocation record
                                        allocated =
                                                inventQty.subtract(allocDataSet2
                                                        .getBigDecimal("QTY"));

                                        // When the existing allocation already covers the
                                        // inventory, nothing is added, and allocated is reset so
                                        // that rqtyRemains is not increased by a negative
                                        // difference.
                                        if (allocated.compareTo(BigDecimal.ZERO) > 0) {
                                            allocDataSet2.setBigDecimal("QTY",
                                                    allocDataSet2.getBigDecimal("QTY").add(
                                                            allocated));
                                            allocDataSet2.post();
                                        } else {
                                            allocated = BigDecimal.ZERO;
                                        }
                                    } else {
                                        // A new allocation takes the smaller of the remaining
                                        // amount and the inventory. Example: 8 remaining against 5
                                        // in inventory takes 5, leaving 3.
                                        allocated =
                                                (rqtyRemains.compareTo(inventQty) > 0 ? inventQty
                                                        : rqtyRemains);

                                        // Make a new allocation if not existing one
                                        allocDataSet2.insertRow(false);
                                        DataSetHelper.loadRowFromRecord(allocDataSet2, r2);
                                        allocDataSet2.setBigDecimal("QTY", allocated);
                                        allocDataSet2.post();
                                    }

                                    rqtyRemains = rqtyRemains.subtract(allocated);
                                }
                            }
                        }
                    }

                    // The amount still open is recomputed from the row and compared with
                    // rqtyRemains, so the row is written only when something was actually
                    // allocated.
                    if (rqtyRemains.compareTo(rcpDtlDataSet.getBigDecimal("RCV_QTY").subtract(
                            rcpDtlDataSet.getBigDecimal("ALLOC_QTY"))) != 0) {
                        // ALLOC_QTY is derived as RCV_QTY minus what is left. Example: RCV_QTY 10
                        // with 3 left gives 7.
                        rcpDtlDataSet.setBigDecimal("ALLOC_QTY",
                                rcpDtlDataSet.getBigDecimal("RCV_QTY").subtract(rqtyRemains));
                        rcpDtlDataSet.post();
                    }
                }
            } finally {
                allocDataSet2.setEnableInsert(false);
                allocView.setEnableInsert(false);
                rcpDtlDataSet.getColumn("ALLOC_QTY").setEditable(false);
            }
        } else if (receiveTable.getDataSet() == allocTdDataSet) {
            // This is the box mode, mirroring the quantity mode. Here the match uses class, color,
            // edition and EGN_STR, and the amounts are counted in BOX.
            allocDataSet.setEnableInsert(true);
            allocTdDataSet2.setEnableInsert(true);
            boxStorageDataSet.getColumn("ALLOC_BOX").setEditable(true);
            allocTdDataSet.getColumn("ALLOC_BOX").setEditable(true);

            try {
                DataRow row2 = new DataRow(allocTdDataSet2,
                        new String[] { "SRC_DOC_UNIT_ID", "SRC_DOC_TYPE", "SRC_DOC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR" });
                // Only the current allocTdDataSet row is processed, because the box mode has no
                // multi-row path.
                BigDecimal localQtyRemains =
                        allocTdDataSet.getBigDecimal("RCV_BOX").subtract(
                                allocTdDataSet.getBigDecimal("ALLOC_BOX"));
                com.jalratro.econnect.dataformat.Record[] records = index1.list();

                if (records != null) {
                    for (com.jalratro.econnect.dataformat.Record r2 : records) {
                        if (r2.getField("PROD_CLS_ID").getNumber()
                                .compareTo(allocTdDataSet.getBigDecimal("PROD_CLS_ID")) == 0 &&
                                r2.getField("COLOR_ID").getNumber()
                                        .compareTo(allocTdDataSet.getBigDecimal("COLOR_ID")) == 0 &&
                                r2.getField("EDITION").getString()
                                        .equals(allocTdDataSet.getString("EDITION")) &&
                                r2.getField("EGN_STR").getString()
                                        .equals(allocTdDataSet.getString("EGN_STR"))) {
                            if (localQtyRemains.compareTo(BigDecimal.ZERO) <= 0) {
                                break;
                            }

                            BigDecimal invBox = r2.getField("BOX").getNumber();

                            // Exclude zero and negative inventory
                            if (invBox.compareTo(BigDecimal.ZERO) > 0) {
                                BigDecimal localAllocated = BigDecimal.ZERO;

                                row2.setBigDecimal("SRC_DOC_UNIT_ID",
                                        r2.getField("SRC_DOC_UNIT_ID").getNumber());
                                row2.setString("SRC_DOC_TYPE", r2.getField("SRC_DOC_TYPE")
                                        .getString());
                                row2.setString("SRC_DOC_NUM", r2.getField("SRC_DOC_NUM")
                                        .getString());
                                row2.setBigDecimal("PROD_CLS_ID",
                                        r2.getField("PROD_CLS_ID").getNumber());
                                row2.setBigDecimal("COLOR_ID",
                                        r2.getField("COLOR_ID").getNumber());
                                row2.setString("EDITION",
                                        r2.getField("EDITION").getString());
                                row2.setString("EGN_STR",
                                        r2.getField("EGN_STR").getString());

                                // As in the quantity mode, an existing allocation is raised to the
                                // full invBox without the localQtyRemains cap.
                                if (allocTdDataSet2.locate(row2, 32)) {
                                    // Just set box if existing allocation record
                                    localAllocated =
                                            invBox.subtract(allocTdDataSet2
                                                    .getBigDecimal("BOX"));

                                    if (localAllocated.compareTo(BigDecimal.ZERO) > 0) {
                                        allocTdDataSet2.setBigDecimal("BOX",
                                                allocTdDataSet2.getBigDecimal("BOX")
                                                        .add(localAllocated));
                                        // allocDataSet is posted together with allocTdDataSet2
                                        // whenever the latter changes, so both stay in step.
                                        allocDataSet.post();
                                        allocTdDataSet2.post();
                                    } else {
                                        localAllocated = BigDecimal.ZERO;
                                    }
                                } else {
                                    localAllocated =
                                            (localQtyRemains.compareTo(invBox) > 0 ? invBox
                                                    : localQtyRemains);

                                    // Make a new allocation if not existing one
                                    allocTdDataSet2.insertRow(false);
                                    DataSetHelper.loadRowFromRecord(allocTdDataSet2, r2);
                                    // Fill in quantity from EIGEN_STRING
                                    SpecHelper.fillInEigenString(
                                            allocTdDataSet2.getString("EGN_STR"),
                                            allocTdDataSet2, "QTY", true);

                                    allocTdDataSet2.setBigDecimal("BOX", localAllocated);
                                    allocDataSet.post();
                                    allocTdDataSet2.post();
                                }

                                localQtyRemains = localQtyRemains.subtract(localAllocated);
                            }
                        }
                    }

                    // ALLOC_BOX is written back only when some boxes were allocated. Example:
                    // RCV_BOX 4 with 1 left gives ALLOC_BOX 3.
                    if (localQtyRemains.compareTo(allocTdDataSet.getBigDecimal("RCV_BOX")
                            .subtract(allocTdDataSet.getBigDecimal("ALLOC_BOX"))) != 0) {
                        allocTdDataSet.setBigDecimal("ALLOC_BOX",
                                allocTdDataSet.getBigDecimal("RCV_BOX").subtract(localQtyRemains));
                        allocTdDataSet.post();
                    }
                }
            } finally {
                allocDataSet.setEnableInsert(false);
                allocTdDataSet2.setEnableInsert(false);
                boxStorageDataSet.getColumn("ALLOC_BOX").setEditable(false);
                allocTdDataSet.getColumn("ALLOC_BOX").setEditable(false);
            }
        }
    }

    /**
     * Blocks saving while the master row has no WAREH_ID. The error points at the warehouse number
     * field, because that is what the user edits.
     */
    private void validateWarehouse(DataSet dataSet, ReadWriteRow row) {
        if (masterDataSet.isNull("WAREH_ID")) {
            throw new ColumnRequiredException(masterDataSet.getColumn("WAREH_NUM"), warehNumField);
        }
    }

    private void validateQtyRow(DataSet dataSet, ReadWriteRow row) {
        // An empty PROD_CODE is rejected. A null value is not checked first, so it must not reach
        // this line.
        if (row.getString("PROD_CODE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("PROD_CODE"), receiveTable);
        }
        if (row.isNull("RCV_QTY")) {
            throw new ColumnRequiredException(rcpDtlDataSet.getColumn("RCV_QTY"), receiveTable);
        }
        // A null ALLOC_QTY is normalised to zero, so the RCV_QTY minus ALLOC_QTY arithmetic in
        // allocateRows never meets a null.
        if (row.isNull("ALLOC_QTY")) {
            row.setBigDecimal("ALLOC_QTY", BigDecimal.ZERO);
        }
    }

    /**
     * Validates a box row: class, color and RCV_BOX are required, and EGN_STR is rebuilt in
     * normalised form.
     */
    private void validateBoxRow(DataSet dataSet, ReadWriteRow row) {
        if (row.getString("PROD_CLS_CODE").length() == 0) {
            throw new ColumnRequiredException(row.getColumn("PROD_CLS_CODE"), receiveTable);
        }
        if (row.isNull("COLOR_ID")) {
            throw new ColumnRequiredException(row.getColumn("COLOR_CODE"), receiveTable);
        }

        // RCV_BOX and ALLOC_BOX are read from allocTdDataSet rather than from the row being
        // validated.
        if (allocTdDataSet.isNull("RCV_BOX")) {
            throw new ColumnRequiredException(allocTdDataSet.getColumn("RCV_BOX"), receiveTable);
        }
        if (allocTdDataSet.isNull("ALLOC_BOX")) {
            allocTdDataSet.setBigDecimal("ALLOC_BOX", BigDecimal.ZERO);
        }

        String eigenString;
        // Without SAT_ID the eigen string is computed from the per-spec QTY columns. With SAT_ID
        // the stored EGN_STR is used after its owner part is stripped.
        if (row.isNull("SAT_ID")) {
            // Calculate the eigen string when no SAT_ID is set
            eigenString =
                    SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY");
        } else {
            eigenString =
                    SpecHelper.stripEigenStringOwner(row
                            .getString("EGN_STR"));
        }

        // An empty eigen string means no quantities or spec were given, so the row is rejected.
        if (eigenString.length() == 0) {
            throw new ColumnRequiredException(row.getColumn("EGN_STR"),
                    receiveTable);
        }

        // Copy quantity summary to unit quantity
        row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
        // EGN_STR is overwritten only after validation passes and UNIT_QTY has been set.
        row.setString("EGN_STR", eigenString);
    }

}
