package com.jalratro.crosslink.purchase.order.client;
import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PurchaseContractGenerateFrame extends FunctionFrame {
    private JPanel contentPanel;

    private boolean clearing = false;

    private JCheckBox allocateCheckBox;

    private JButton actionButton;

    private JdbTable destinationTable;

    private JCheckBox autoAllocateCheckBox;

    private JdbTable demandTable;

    private DataSetFilterPanel demandFilterPanel;

    private JCheckBox autoSplitCheckBox;

    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    private StorageDataSet demandDetailSet;

    private StorageDataSet destinationDataSet;

    private StorageDataSet allocationSet;

    private TdDataSet demandTdDataSet;

    private TdDataSet destinationTdDataSet;

    private TdDataSet demandBxiSet;

    private TdDataSet allocateBoxDataSet;

    private StorageDataSet allocDataSet;

    private TdDataSet allocTdDataSet;

    private boolean allocating3 = false;

    private boolean allocating2 = false;

    private boolean deleteInProgress = false;

    private boolean autoAllocate = false;

    private int selectedRow = -1;

    private boolean deletingRow = false;

    private boolean bxiMode = false;

    private DemandClearButtonAction demandClearAction = new DemandClearButtonAction();

    private class DemandDeleteButtonAction extends AbstractAction {
        public DemandDeleteButtonAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                this.getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
                putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                        "DELETE_LINE"));
            }
        }

        public void actionPerformed(ActionEvent e) {
            if (PurchaseContractGenerateFrame.this.demandTable
                    .getSelectedRowCount() <= 0) {
                return;
            }
            
            DataSet demandDs = PurchaseContractGenerateFrame.this.bxiMode ? PurchaseContractGenerateFrame.this.demandBxiSet
                    : PurchaseContractGenerateFrame.this.demandDetailSet;                    
            
            // A set that is empty but holds an unposted new row still counts, so that pending row
            // can be thrown away by this action.
            if (demandDs.isOpen()
                    && (!demandDs.isEmpty() || demandDs
                            .isEditingNewRow())) {
                try {
                    // Set for the whole delete so other listeners can tell a row removal apart
                    // from a user edit; the finally block clears it even when deleteRow throws.
                    PurchaseContractGenerateFrame.this.deleteInProgress = true;
                    if (PurchaseContractGenerateFrame.this.demandTable
                            .getSelectedRowCount() > 1) {
                        // Every selected view position is turned into an internal row id before
                        // any row is deleted. With rows 2 and 5 selected, deleting row 2 first
                        // would make the old row 5 become row 4.
                        int selectedRows[] = PurchaseContractGenerateFrame.this.demandTable
                                .getSelectedRows();
                        long deleteRows[] = new long[selectedRows.length];
                        for (int i = 0; i < selectedRows.length; i++) {
                            demandDs.goToRow(selectedRows[i]);
                            deleteRows[i] = demandDs.getInternalRow();
                        }
                       
                        for (long r : deleteRows) {
                            demandDs.goToInternalRow(r);
                            demandDs.deleteRow();
                        }
                      
                    } else {
                        // With exactly one selected row, the table's selection is already the data
                        // set's current row, so it is deleted directly.
                        demandDs.deleteRow();
                    }
                } finally {
                    PurchaseContractGenerateFrame.this.deleteInProgress = false;
                    // Going back to the current row after the delete makes the table and data set
                    // agree on the cursor again; a negative row means the set is empty and there
                    // is nothing to go to.
                    if (PurchaseContractGenerateFrame.this.demandTable
                            .getDataSet().getRow() >= 0) {
                        PurchaseContractGenerateFrame.this.demandTable
                                .getDataSet().goToRow(
                                        PurchaseContractGenerateFrame.this.demandTable
                                                .getDataSet().getRow());
                    }
                }
            }
        }
    }

    private class DemandShieldCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            if (PurchaseContractGenerateFrame.this.autoSplitCheckBox
                    .isSelected()) {
                PurchaseContractGenerateFrame.this.demandFilterPanel
                        .setVisible(true);
            } else {
                PurchaseContractGenerateFrame.this.demandFilterPanel
                        .setVisible(false);
            }
        }
    }

    private class DestinationClearButtonAction extends AbstractAction {
        public DestinationClearButtonAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime()) {
                putValue(
                        SMALL_ICON,
                        new ImageIcon(
                                this.getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));
                putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                        "CLEAR_LINES"));
            }
        }

        public void actionPerformed(ActionEvent e) {
            // Clearing is refused while a background wire call runs, so its result cannot land in
            // sets that were just emptied.
            if (!PurchaseContractGenerateFrame.this.wireWorker.isIdle()) {
                return;
            }
            if (PurchaseContractGenerateFrame.this.bxiMode) {

                // In box mode the box allocation set and its allocation detail set are emptied
                // together; in detail mode the destination and allocation sets are. Clearing only
                // one of a pair would leave allocation rows with no matching destination row.
                if (!PurchaseContractGenerateFrame.this.allocateBoxDataSet
                        .isOpen()
                        || PurchaseContractGenerateFrame.this.allocateBoxDataSet
                                .isEmpty()
                        && !PurchaseContractGenerateFrame.this.allocateBoxDataSet
                                .isEditingNewRow()) {
                    return;
                }

                PurchaseContractGenerateFrame.this.allocateBoxDataSet
                        .deleteAllRows();
                PurchaseContractGenerateFrame.this.allocTdDataSet
                        .deleteAllRows();

            } else {

                if (!PurchaseContractGenerateFrame.this.destinationDataSet
                        .isOpen()
                        || PurchaseContractGenerateFrame.this.destinationDataSet
                                .isEmpty()
                        && !PurchaseContractGenerateFrame.this.destinationDataSet
                                .isEditingNewRow()) {
                    return;
                }

                PurchaseContractGenerateFrame.this.destinationDataSet
                        .deleteAllRows();
                PurchaseContractGenerateFrame.this.allocationSet.deleteAllRows();
            }
        }
    }

    private class DestBxiTdDataSetEditListener extends EditAdapter {
        public void deleting(DataSet ds) throws Exception {
            // A destination box row that is new, or that has zero boxes, has no allocation row to
            // remove, so only a posted row with a non-zero BOX is matched in the allocation set.
            if (!PurchaseContractGenerateFrame.this.clearing
                    && !ds.isEditingNewRow()
                    && ds.getBigDecimal("BOX").compareTo(BigDecimal.ZERO) != 0) {
                DataRow refScDetailLocateRow = PurchaseContractGenerateFrame.this
                        .buildLocateRow(DataSetType.RST_BXI_ALLOC);
                refScDetailLocateRow.setBigDecimal("VENDER_ID", ds
                        .getBigDecimal("VENDER_ID"));
                refScDetailLocateRow.setString("DMD_DOC_TYPE", ds
                        .getString("DMD_DOC_TYPE"));
                refScDetailLocateRow.setString("DMD_DOC_NUM", ds
                        .getString("DMD_DOC_NUM"));
                refScDetailLocateRow.setBigDecimal("PROD_CLS_ID", ds
                        .getBigDecimal("PROD_CLS_ID"));
                refScDetailLocateRow.setBigDecimal("COLOR_ID", ds
                        .getBigDecimal("COLOR_ID"));
                refScDetailLocateRow.setString("EDITION", ds
                        .getString("EDITION"));                
                refScDetailLocateRow.setString("EGN_STR", ds
                        .getString("EGN_STR"));

                // The allocation row is found by every key column copied above. When deletingRow
                // is set the allocation side is handled elsewhere, so it is not deleted again
                // here.
                if (PurchaseContractGenerateFrame.this.allocTdDataSet
                        .locate(refScDetailLocateRow, 32)) {
                    if (!PurchaseContractGenerateFrame.this.deletingRow) {
                        PurchaseContractGenerateFrame.this.allocTdDataSet
                                .deleteRow();
                        // The delete is posted at once so the allocation set does not keep a
                        // pending change after the destination row is gone.
                        PurchaseContractGenerateFrame.this.allocTdDataSet
                                .post();
                    }
                }
            }
        }

        /**
         * After an automatic allocation updates a row, the demand cursor is moved back to the row
         * saved in selectedRow. This is queued with invokeLater so it runs after the current edit
         * event has finished, and autoAllocate is reset so it happens once.
         */
        public void updated(DataSet ds) {
            if (PurchaseContractGenerateFrame.this.autoAllocate) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        PurchaseContractGenerateFrame.this.autoAllocate = false;
                        PurchaseContractGenerateFrame.this.demandBxiSet
                                .goToRow(PurchaseContractGenerateFrame.this.selectedRow);
                    }
                });
            }
        }
    }

    private class DestDataSetEditListener extends EditAdapter {
        public void deleting(DataSet ds) throws Exception {
            // Deleting a posted destination row with a non-zero QTY first sets QTY to zero, so the
            // QTY change listeners can undo the allocation it held before the row goes away.
            if (!PurchaseContractGenerateFrame.this.clearing
                    && !ds.isEditingNewRow()
                    && ds.getBigDecimal("QTY").compareTo(BigDecimal.ZERO) != 0) {
                ds.setBigDecimal("QTY", BigDecimal.ZERO);
            }
        }

        public void updated(DataSet ds) {
            if (PurchaseContractGenerateFrame.this.autoAllocate) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        PurchaseContractGenerateFrame.this.autoAllocate = false;
                        PurchaseContractGenerateFrame.this.demandDetailSet
                                .goToRow(PurchaseContractGenerateFrame.this.selectedRow);
                    }
                });
            }
        }
    }

    private class DemandSpreadedCheckActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // Both tables' pending edits are posted before their data sets are swapped, because an
            // unposted edit would be lost when the table is given a new data set.
            try {
                PurchaseContractGenerateFrame.this.demandTable.getDataSet()
                        .post();
                PurchaseContractGenerateFrame.this.destinationTable
                        .getDataSet().post();
            } catch (DataSetException dataSetException) {
                // If posting fails, the checkbox is set back to its previous state so it still
                // matches the data sets the tables show. The error goes to the global data set
                // exception listeners when any are installed, and is thrown otherwise.
                PurchaseContractGenerateFrame.this.autoAllocateCheckBox
                        .setSelected(!PurchaseContractGenerateFrame.this.autoAllocateCheckBox
                                .isSelected());
                if (DataSetException.getExceptionListeners() != null) {

                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(
                                    PurchaseContractGenerateFrame.this.demandDetailSet,
                                    PurchaseContractGenerateFrame.this.demandTable,
                                    dataSetException));
                } else {
                    throw dataSetException;
                }
                return;
            }

            // When checked, each table shows a Td view wrapped around its base set. When
            // unchecked, the Td views are detached and the tables show the base sets directly.
            if (PurchaseContractGenerateFrame.this.autoAllocateCheckBox
                    .isSelected()) {
                PurchaseContractGenerateFrame.this.demandTdDataSet
                        .setDataSet(PurchaseContractGenerateFrame.this.demandDetailSet);
                PurchaseContractGenerateFrame.this.demandTable
                        .setDataSet(PurchaseContractGenerateFrame.this.demandTdDataSet);
                PurchaseContractGenerateFrame.this.destinationTdDataSet
                        .setDataSet(PurchaseContractGenerateFrame.this.destinationDataSet);
                PurchaseContractGenerateFrame.this.destinationTable
                        .setDataSet(PurchaseContractGenerateFrame.this.destinationTdDataSet);
            } else {
                PurchaseContractGenerateFrame.this.demandTdDataSet.setDataSet(null);
                PurchaseContractGenerateFrame.this.demandTable
                        .setDataSet(PurchaseContractGenerateFrame.this.demandDetailSet);
                PurchaseContractGenerateFrame.this.destinationTdDataSet.setDataSet(null);
                PurchaseContractGenerateFrame.this.destinationTable
                        .setDataSet(PurchaseContractGenerateFrame.this.destinationDataSet);
            }
            // Going to the current row after the swap syncs the table's cursor with its new data
            // set; an empty set is skipped.
            if (PurchaseContractGenerateFrame.this.demandTable.getDataSet()
                    .rowCount() > 0) {                
                PurchaseContractGenerateFrame.this.demandTable.getDataSet()
                        .goToRow(
                                PurchaseContractGenerateFrame.this.demandTable
                                        .getDataSet().getRow());
            }
            if (PurchaseContractGenerateFrame.this.destinationTable
                    .getDataSet().rowCount() > 0) {
                PurchaseContractGenerateFrame.this.destinationTable
                        .getDataSet().goToRow(
                                PurchaseContractGenerateFrame.this.destinationTable
                                        .getDataSet().getRow());
            }
            PurchaseContractGenerateFrame.this.updateControlStates();
        }
    }

    private class DestBxiTdDataSetColumnChangeListner extends
            ColumnChangeAdapter {
        public void changed(DataSet ds, Column col, Variant newValue) {
            // Changes made by the code itself (allocating2, allocating3, clearing, deletingRow)
            // are ignored so that writes to allocation rows do not fire this listener again. Only
            // BOX edits are handled.
            if (PurchaseContractGenerateFrame.this.allocating2
                    || PurchaseContractGenerateFrame.this.clearing
                    || PurchaseContractGenerateFrame.this.allocating3
                    || PurchaseContractGenerateFrame.this.deletingRow
                    || !col.getColumnName().equals("BOX")) {
                return;
            }

            try {
                // allocating3 blocks re-entry while the allocation set is changed. The finally
                // block restores the table filter and the flag, and updates the controls even if
                // the change fails.
                PurchaseContractGenerateFrame.this.allocating3 = true;
                PurchaseContractGenerateFrame.this.refilterTable(true);
                DataRow refScDetailLocateRow = PurchaseContractGenerateFrame.this
                        .buildLocateRow(DataSetType.RST_BXI_ALLOC);
                refScDetailLocateRow.setBigDecimal("VENDER_ID", ds
                        .getBigDecimal("VENDER_ID"));
                refScDetailLocateRow.setString("DMD_DOC_TYPE", ds
                        .getString("DMD_DOC_TYPE"));
                refScDetailLocateRow.setString("DMD_DOC_NUM", ds
                        .getString("DMD_DOC_NUM"));
                refScDetailLocateRow.setBigDecimal("PROD_CLS_ID", ds
                        .getBigDecimal("PROD_CLS_ID"));
                refScDetailLocateRow.setBigDecimal("COLOR_ID", ds
                        .getBigDecimal("COLOR_ID"));
                refScDetailLocateRow.setString("EDITION", ds.getString("EDITION"));              
                refScDetailLocateRow
                        .setString("EGN_STR", ds.getString("EGN_STR"));

                // Zero boxes means the allocation row is removed. Any other value inserts or
                // updates the allocation row that matches the locate row, copying every
                // allocDataSet column through saveRow.
                if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) == 0) {
                    if (PurchaseContractGenerateFrame.this.allocTdDataSet
                            .locate(refScDetailLocateRow, 32)) {
                        PurchaseContractGenerateFrame.this.allocTdDataSet
                                .deleteRow();
                        PurchaseContractGenerateFrame.this.allocTdDataSet
                                .post();
                    }
                } else {
                    PurchaseContractGenerateFrame.this.saveRow(
                            PurchaseContractGenerateFrame.this.allocTdDataSet,
                            "BOX", ds, refScDetailLocateRow,
                            PurchaseContractGenerateFrame.this
                                    .getColumnNames(PurchaseContractGenerateFrame.this.allocDataSet));
                }
            } finally {
                PurchaseContractGenerateFrame.this.refilterTable(false);
                PurchaseContractGenerateFrame.this.allocating3 = false;
                PurchaseContractGenerateFrame.this.updateControlStates();
            }
        }

        public void validate(DataSet ds, Column col, Variant newValue)
                throws Exception, DataSetException {
            if (PurchaseContractGenerateFrame.this.allocating2
                    || PurchaseContractGenerateFrame.this.clearing
                    || PurchaseContractGenerateFrame.this.allocating3
                    || PurchaseContractGenerateFrame.this.deletingRow
                    || !col.getColumnName().equals("BOX")) {
                return;
            }

            // A value equal to the current BOX changes nothing and is skipped. A null or blank
            // value is stored as zero boxes.
            if (newValue.isNull()
                    || ds.getBigDecimal("BOX").compareTo(
                            newValue.getBigDecimal()) != 0) {
                if (newValue.isNull()
                        || newValue.toString().trim().length() == 0) {
                    newValue.setBigDecimal(BigDecimal.ZERO);
                    ds.setBigDecimal("BOX", BigDecimal.ZERO);
                } else {
                    // reject negative values
                    if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                        JOptionPane.showMessageDialog(
                                PurchaseContractGenerateFrame.this,
                                MessageFormat.format(DataModel.getDefault()
                                        .getSentence(
                                                "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                        DataModel.getDefault()
                                                .getCaption(
                                                        "B$DOC_BXI.DMD_BOX"),
                                        BigDecimal.ZERO.toString()),
                                PurchaseContractGenerateFrame.this.getTitle(),
                                0);

                        // A rejected value is replaced by the old BOX, so the edit is kept out
                        // without raising an exception.
                        newValue.setBigDecimal(ds.getBigDecimal("BOX"));
                        return;
                    }

                    // check ual qty
                    if (PurchaseContractGenerateFrame.this.autoAllocate) {
                        // In auto allocate mode the demand box cursor is moved to the row that
                        // matches this destination row before its remaining boxes are checked.
                        // deleteInProgress is raised during locate so listeners that react to the
                        // cursor move stay quiet, and its earlier value is put back afterwards.
                        boolean prevDeleteInProgress = PurchaseContractGenerateFrame.this.deleteInProgress;
                        try {
                            PurchaseContractGenerateFrame.this.deleteInProgress = true;

                            DataRow demandLocateRow = PurchaseContractGenerateFrame.this
                                    .buildLocateRow(DataSetType.DMD_BXI);
                            demandLocateRow.setString("DMD_DOC_TYPE", ds
                                    .getString("DMD_DOC_TYPE"));
                            demandLocateRow.setString("DMD_DOC_NUM", ds
                                    .getString("DMD_DOC_NUM"));
                            demandLocateRow.setBigDecimal("PROD_CLS_ID", ds
                                    .getBigDecimal("PROD_CLS_ID"));
                            demandLocateRow.setBigDecimal("COLOR_ID", ds
                                    .getBigDecimal("COLOR_ID"));
                            demandLocateRow.setString("EDITION", ds
                                    .getString("EDITION"));
                            demandLocateRow.setString("EGN_STR", ds
                                    .getString("EGN_STR"));

                            PurchaseContractGenerateFrame.this.demandBxiSet
                                    .locate(demandLocateRow, 32);
                        } finally {
                            PurchaseContractGenerateFrame.this.deleteInProgress = prevDeleteInProgress;
                        }
                    }

                    // Only the increase is checked against UAL_BOX. Example: BOX 3 changed to 8
                    // needs 5 unallocated boxes; lowering BOX gives a negative increase, which
                    // always passes.
                    if (PurchaseContractGenerateFrame.this.demandBxiSet
                            .getBigDecimal("UAL_BOX").compareTo(
                                    newValue.getBigDecimal().subtract(
                                            ds.getBigDecimal("BOX"))) < 0) {
                        JOptionPane
                                .showMessageDialog(
                                        PurchaseContractGenerateFrame.this,
                                        MessageFormat.format(DataModel
                                                .getDefault()
                                                .getSentence(
                                                        "MSG_VALUE1_MUST_BE_LESS_THAN_VALUE2"),
                                                DataModel.getDefault()
                                                        .getCaption("ALLOCATE")
                                                        + DataModel
                                                                .getDefault()
                                                                .getCaption(
                                                                        "PSC_DTL.QTY"),
                                                DataModel.getDefault()
                                                        .getCaption(
                                                                "B$DOC_BXI.DMD_BOX")),
                                        PurchaseContractGenerateFrame.this
                                                .getTitle(), 0);
                        newValue.setBigDecimal(ds.getBigDecimal("BOX"));
                        return;
                    } else {
                        // ok update result
                        PurchaseContractGenerateFrame.this.demandBxiSet
                                .setBigDecimal("ASG_QTY", PurchaseContractGenerateFrame.this.demandBxiSet
                                        .getBigDecimal("ASG_QTY")
                                        .add(
                                                newValue.getBigDecimal()
                                                        .subtract(
                                                                ds
                                                                        .getBigDecimal("BOX"))));
                        PurchaseContractGenerateFrame.this.demandBxiSet
                                .setBigDecimal(
                                        "UAL_BOX",
                                        PurchaseContractGenerateFrame.this.demandBxiSet
                                                .getBigDecimal("DMD_BOX")
                                                .subtract(
                                                        PurchaseContractGenerateFrame.this.demandBxiSet
                                                                .getBigDecimal("ASG_QTY")));
                    }
                }
            }
        }
    }

    private class DestinationBxiTdDataSetLoadRowListener implements
            LoadRowListener {
        public void loadRow(int datasetRow, ReadWriteRow row) {
            // A missing color lookup leaves COLOR_CODE unset, and loading the row still goes on.
            try {
                row
                        .setString(
                                "COLOR_CODE",
                                ColorHelper
                                        .getByColorId(
                                                row.getBigDecimal("COLOR_ID"))
                                        .getField("COLOR_CODE").getString());
            } catch (Exception e) {

            }
            String spec = row.getString("EGN_STR");
            // The EGN_STR spec string is spread into the row's QTY columns.
            SpecHelper.fillInEigenString(spec, row, "QTY", true);            
            // BLK_SPEC_ID is taken from the EGN_STR text before the first "=" only when SAT_ID is
            // the unknown id; for any other SAT_ID both BLK_SPEC columns are set to assigned null.
            if (row.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
                BigDecimal rowId = new BigDecimal(spec.split("=")[0]);
                row.setBigDecimal("BLK_SPEC_ID", rowId);
                row
                        .setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(
                                rowId).getField("SPEC_NUM").getString());
            } else {
                row.setAssignedNull("BLK_SPEC_ID");
                row.setAssignedNull("BLK_SPEC_NUM");

            }
        }
    }

    /**
     * Selects which key columns buildLocateRow sets up for locate calls on each demand,
     * destination and allocation set.
     */
    private enum DataSetType {
        DMD_DTL, DMD_TD_DTL, DMD_BXI, DST_DTL, DST_TD_DTL, DST_BXI, RST_DTL_ALLOC, RST_BXI_ALLOC;
    }

}
