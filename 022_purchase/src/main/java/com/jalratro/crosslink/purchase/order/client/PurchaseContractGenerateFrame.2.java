package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.ContainerHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToolBar;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class PurchaseContractGenerateFrame extends FunctionFrame {

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle(PurchaseContractGenerateFrame.class.getPackage().getName() + ".Res"); //$NON-NLS-1$

    private static enum DataSetType {
        DMD_DTL,
        DMD_TD_DTL,
        DMD_BXI,
        DST_DTL,
        DST_TD_DTL,
        DST_BXI,
        RST_DTL_ALLOC,
        RST_BXI_ALLOC
    };

    private JSplitPane mainSplitPane;
    private JPanel contractPanel;
    private JPanel demandPanel;
    private JPanel contentPanel;
    private JdbTable resultTable;
    private DataSetFilterPanel allocationFilterPanel;
    private JCheckBox allocationFilterCheckBox;
    private boolean clearing = false;
    private ButtonGroup modeButtonGroup;
    private DataSetFilterPanel filterPanel;
    private JCheckBox allocateCheckBox;
    private JButton actionButton;
    private JCheckBox autoAllocateCheckBox;
    private JdbTable demandTable;
    private DataSetFilterPanel demandFilterPanel;
    private JdbTable venderTable;
    private JCheckBox autoSplitCheckBox;
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    boolean active = true;
    private boolean canGenerate = true;

    private StorageDataSet demandSet;
    private StorageDataSet demandDetailSet;
    private StorageDataSet venderDataSet;
    private StorageDataSet destinationDataSet;
    private StorageDataSet allocationSet;

    private TdDataSet demandTdDataSet;
    private TdDataSet demandBxiSet;
    private TdDataSet allocTdDataSet;

    private boolean loadingVenders = false;
    private boolean allocating = false;
    private int selectedRow = -1;
    private boolean removing = false;
    private boolean bxiMode = false;
    private HashMap<JToolBar, Container> toolBarContainers = new HashMap<>();
    private DemandAllocateButtonAction demandAllocateAction = new DemandAllocateButtonAction();
    private VenderClearButtonAction venderClearAction = new VenderClearButtonAction();

    public PurchaseContractGenerateFrame() {
        try {
            this.buildUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.filterPanel.topGap = 0;
        this.filterPanel.bottomGap = 1;
        this.filterPanel.leftGap = 1;
        this.filterPanel.rightGap = 1;
        this.filterPanel.addLayoutListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {}
        });
        this.filterPanel.loadConfig(this.demandSet,
                this.getClass().getName().replace('.', '/') + "#" + this.filterPanel.getName()); //$NON-NLS-1$
        this.demandFilterPanel.loadConfig(this.demandDetailSet,
                PurchaseContractGenerateFrame.class.getName().replace('.', '/') + "#" + this.demandFilterPanel.getName()); //$NON-NLS-1$
        this.demandFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
            public void filter(ReadRow row) {
                if (PurchaseContractGenerateFrame.this.autoSplitCheckBox.isSelected()) {
                    PurchaseContractGenerateFrame.this.demandTable.getDataSet().refilter();
                }
            }
        });
        this.allocationFilterPanel.loadConfig(this.allocationSet,
                PurchaseContractGenerateFrame.class.getName().replace('.', '/') + "#" + this.allocationFilterPanel.getName()); //$NON-NLS-1$
        this.allocationFilterPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
            public void filter(ReadRow row) {
                if (PurchaseContractGenerateFrame.this.allocationFilterCheckBox.isSelected()) {
                    PurchaseContractGenerateFrame.this.resultTable.getDataSet().refilter();
                }
            }
        });
        // Rebuild the unique VENDER_ID index: dropIndex first so the constructor can be run again
        // without adding a second index of the same name.
        SortDescriptor descriptor = new SortDescriptor("UIDX$", new String[]{"VENDER_ID"}, new boolean[1], //$NON-NLS-1$ //$NON-NLS-2$
                Locale.getDefault().toString(), 3);
        this.venderDataSet.dropIndex(descriptor, null);
        this.venderDataSet.addIndex(descriptor, null);
        this.demandDetailSet.addEditListener(new EditAdapter() {
            public void added(DataSet set) {
                // Allocation posts changes to demand rows in a loop; skipping control-state
                // updates here avoids one refresh per posted row.
                if (PurchaseContractGenerateFrame.this.allocating) {
                    return;
                }
                PurchaseContractGenerateFrame.this.updateControlStates();
            }

            public void deleted(DataSet set) {
                // A deleted row that was still new never produced an allocation, so only deletions
                // of posted rows trigger a refresh; bulk clearing skips the refresh as well.
                if (!set.isEditingNewRow() && !PurchaseContractGenerateFrame.this.clearing) {
                    PurchaseContractGenerateFrame.this.refreshAllocation();
                    PurchaseContractGenerateFrame.this.updateControlStates();
                }
            }

            public void deleting(DataSet set) throws Exception {
                // While the whole set is being cleared the dependent allocation rows are handled
                // elsewhere, so no per-row cascade is run.
                if (PurchaseContractGenerateFrame.this.clearing) {
                    return;
                }
                try {
                    PurchaseContractGenerateFrame.this.removing = true;
                    // Filtering is suspended while allocation rows are searched and deleted so
                    // that locate and goToRow see rows hidden by the allocation filter; the
                    // finally block re-applies it even if a delete throws.
                    PurchaseContractGenerateFrame.this.refilterTable(true);
                    // With auto-allocation on, allocation rows are matched by demand document,
                    // product class, color and edition rather than by product, so removing one
                    // detail row clears every allocation built from the same class/color/edition
                    // of that document. The method returns early, and the finally block still
                    // restores the filter and the removing flag.
                    if (PurchaseContractGenerateFrame.this.autoAllocateCheckBox.isSelected()) {
                        BigDecimal prodClsId = PurchaseContractGenerateFrame.this.demandTdDataSet.getBigDecimal("PROD_CLS_ID"); //$NON-NLS-1$
                        BigDecimal colorId = PurchaseContractGenerateFrame.this.demandTdDataSet.getBigDecimal("COLOR_ID"); //$NON-NLS-1$
                        String edition = PurchaseContractGenerateFrame.this.demandTdDataSet.getString("EDITION"); //$NON-NLS-1$
                        String docType = PurchaseContractGenerateFrame.this.demandTdDataSet.getString("DMD_DOC_TYPE"); //$NON-NLS-1$
                        String docNum = PurchaseContractGenerateFrame.this.demandTdDataSet.getString("DMD_DOC_NUM"); //$NON-NLS-1$
                        // Remove every allocation row of the same demand document, product class, color and edition.
                        for (int i = PurchaseContractGenerateFrame.this.allocationSet.rowCount() - 1; i >= 0; i--) {
                            PurchaseContractGenerateFrame.this.allocationSet.goToRow(i);
                            if (PurchaseContractGenerateFrame.this.allocationSet.getString("DMD_DOC_TYPE").equals(docType) //$NON-NLS-1$
                                    && PurchaseContractGenerateFrame.this.allocationSet.getString("DMD_DOC_NUM").equals(docNum) //$NON-NLS-1$
                                    && PurchaseContractGenerateFrame.this.allocationSet.getString("EDITION").equals(edition) //$NON-NLS-1$
                                    && PurchaseContractGenerateFrame.this.allocationSet.getBigDecimal("PROD_CLS_ID") //$NON-NLS-1$
                                            .compareTo(prodClsId) == 0
                                    && PurchaseContractGenerateFrame.this.allocationSet.getBigDecimal("COLOR_ID") //$NON-NLS-1$
                                            .compareTo(colorId) == 0
                                    && PurchaseContractGenerateFrame.this.allocationSet.getString("EDITION").equals(edition)) { //$NON-NLS-1$
                                PurchaseContractGenerateFrame.this.allocationSet.deleteRow();
                            }
                        }
                        return;
                    }
                    DataRow key = new DataRow(PurchaseContractGenerateFrame.this.allocationSet,
                            new String[]{"DMD_DOC_TYPE", "DMD_DOC_NUM", "PROD_ID"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    key.setString("DMD_DOC_TYPE", set.getString("DMD_DOC_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setString("DMD_DOC_NUM", set.getString("DMD_DOC_NUM")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setBigDecimal("PROD_ID", set.getBigDecimal("PROD_ID")); //$NON-NLS-1$ //$NON-NLS-2$
                    // locate moves the cursor to the first match, and deleteRow removes it;
                    // looping until locate fails removes every allocation row for this document
                    // and product, whatever the vendor.
                    while (PurchaseContractGenerateFrame.this.allocationSet.locate(key, 32)) {
                        PurchaseContractGenerateFrame.this.allocationSet.deleteRow();
                    }
                } finally {
                    PurchaseContractGenerateFrame.this.refilterTable(false);
                    PurchaseContractGenerateFrame.this.removing = false;
                }
            }

            public void inserted(DataSet set) {
                if (PurchaseContractGenerateFrame.this.allocating) {
                    return;
                }
                PurchaseContractGenerateFrame.this.updateControlStates();
            }
        });
        this.demandBxiSet.addEditListener(new EditAdapter() {
            public void added(DataSet set) {
                if (PurchaseContractGenerateFrame.this.allocating) {
                    return;
                }
                PurchaseContractGenerateFrame.this.updateControlStates();
            }

            public void deleted(DataSet set) {
                if (!set.isEditingNewRow() && !PurchaseContractGenerateFrame.this.clearing) {
                    PurchaseContractGenerateFrame.this.refreshAllocation();
                    PurchaseContractGenerateFrame.this.updateControlStates();
                }
            }

            public void deleting(DataSet set) throws Exception {
                if (PurchaseContractGenerateFrame.this.clearing) {
                    return;
                }
                try {
                    PurchaseContractGenerateFrame.this.removing = true;
                    PurchaseContractGenerateFrame.this.refilterTable(true);
                    // In box mode an allocation row is identified by document, product class,
                    // color, edition and the EGN_STR string, so all six columns must match for the
                    // row to be removed.
                    DataRow key = new DataRow(PurchaseContractGenerateFrame.this.allocTdDataSet,
                            new String[]{"DMD_DOC_TYPE", "DMD_DOC_NUM", "PROD_CLS_ID", "COLOR_ID", "EDITION", "EGN_STR"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                    key.setString("DMD_DOC_TYPE", set.getString("DMD_DOC_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setString("DMD_DOC_NUM", set.getString("DMD_DOC_NUM")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setBigDecimal("PROD_CLS_ID", set.getBigDecimal("PROD_CLS_ID")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setBigDecimal("COLOR_ID", set.getBigDecimal("COLOR_ID")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setString("EDITION", set.getString("EDITION")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setString("EGN_STR", set.getString("EGN_STR")); //$NON-NLS-1$ //$NON-NLS-2$
                    while (PurchaseContractGenerateFrame.this.allocTdDataSet.locate(key, 32)) {
                        PurchaseContractGenerateFrame.this.allocTdDataSet.deleteRow();
                    }
                } finally {
                    PurchaseContractGenerateFrame.this.refilterTable(false);
                    PurchaseContractGenerateFrame.this.removing = false;
                }
            }

            public void inserted(DataSet set) {
                if (PurchaseContractGenerateFrame.this.allocating) {
                    return;
                }
                PurchaseContractGenerateFrame.this.updateControlStates();
            }
        });
        this.venderDataSet.addEditListener(new EditAdapter() {
            public void added(DataSet set) {
                if (PurchaseContractGenerateFrame.this.loadingVenders) {
                    return;
                }
            }

            // Warehouse numbers are checked both before a vendor row is added and before it is
            // updated; a thrown exception rejects the edit.
            public void adding(DataSet set, ReadWriteRow row) throws Exception {
                PurchaseContractGenerateFrame.this.checkWarehouseNums(set, row, null);
            }

            public void deleting(DataSet set) throws Exception {
                // Rows that are new, have no VENDER_ID, or are removed during a bulk clear have no
                // allocations tied to them, so removeVender is only called for posted vendor rows
                // with an id.
                if (!PurchaseContractGenerateFrame.this.clearing && !set.isEditingNewRow() && !set.isNull("VENDER_ID")) { //$NON-NLS-1$
                    try {
                        PurchaseContractGenerateFrame.this.refilterTable(true);
                        PurchaseContractGenerateFrame.this.removeVender(set.getBigDecimal("VENDER_ID")); //$NON-NLS-1$
                    } finally {
                        PurchaseContractGenerateFrame.this.refilterTable(false);
                    }
                }
            }

            public void inserted(DataSet set) {
                if (PurchaseContractGenerateFrame.this.loadingVenders) {
                    return;
                }
                PurchaseContractGenerateFrame.this.updateControlStates();
            }

            public void updating(DataSet set, ReadWriteRow row, ReadRow oldRow) throws Exception {
                PurchaseContractGenerateFrame.this.checkWarehouseNums(set, row, oldRow);
            }
        });
        this.addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            public void internalFrameClosed(InternalFrameEvent event) {
                // Dispose the windows of toolbars that were floated out of their original container.
                for (JToolBar bar : PurchaseContractGenerateFrame.this.toolBarContainers.keySet()) {
                    if (bar.getParent() != PurchaseContractGenerateFrame.this.toolBarContainers.get(bar)) {
                        Container topLevelAncestor = bar.getTopLevelAncestor();
                        if (topLevelAncestor instanceof Window) {
                            ((Window) topLevelAncestor).dispose();
                        }
                    }
                }
            }

            @Override
            public void internalFrameClosing(InternalFrameEvent event) {
                if (event.getSource() == null) {
                    return;
                }
                PurchaseContractGenerateFrame.this.wireWorker.interrupt();
                PurchaseContractGenerateFrame.this.dispose();
            }

            @Override
            public void internalFrameOpened(InternalFrameEvent event) {
                // active is cleared once the first load has been handled, so reopening the frame
                // does not start the initial load again.
                if (!PurchaseContractGenerateFrame.this.active) {
                    return;
                }
                PurchaseContractGenerateFrame.this.wireWorker.attachDesktop(PurchaseContractGenerateFrame.this.getTitle(), 3,
                        PurchaseContractGenerateFrame.this.demandPanel,
                        new Component[]{PurchaseContractGenerateFrame.this.mainSplitPane});
                PurchaseContractGenerateFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
                    public Object work() throws Throwable {
                        // loadInitData and checkPermissions run on the worker, not on the Swing
                        // thread; their result is handed to the hook below.
                        Object result = PurchaseContractGenerateFrame.this.loadInitData();
                        PurchaseContractGenerateFrame.this.checkPermissions();
                        return result;
                    }
                });
                PurchaseContractGenerateFrame.this.wireWorker.setHook(new WireWorker.Hook() {
                    public void hook(Object result) {
                        // Hook, corrector and resumer are all removed in whichever callback runs
                        // first, so the same worker cannot fire any of them a second time.
                        PurchaseContractGenerateFrame.this.wireWorker.setHook(null);
                        PurchaseContractGenerateFrame.this.wireWorker.setCorrector(null);
                        PurchaseContractGenerateFrame.this.wireWorker.setResumer(null);
                        PurchaseContractGenerateFrame.this.active = false;
                        boolean ok = true;
                        try {
                            PurchaseContractGenerateFrame.this.applyLoadedData(result);
                            PurchaseContractGenerateFrame.this.filterPanel.initializer = new DataSetFilterPanel.Initializer() {
                                public void initialize(DataSet set) {
                                    PurchaseContractGenerateFrame.this.onDataSetRefresh(set);
                                }
                            };
                            PurchaseContractGenerateFrame.this.filterPanel.initializeFilter();
                        } catch (Throwable t) {
                            ok = false;
                            JOptionPane.showMessageDialog(PurchaseContractGenerateFrame.this,
                                    ExceptionFormat.format(t), PurchaseContractGenerateFrame.this.getTitle(), 0);
                        }
                        // Unless loading succeeded and generating is allowed, the frame fires
                        // event 25550 instead of enabling its controls.
                        if (PurchaseContractGenerateFrame.this.canGenerate && ok) {
                            PurchaseContractGenerateFrame.this.updateControlStates();
                            return;
                        }
                        PurchaseContractGenerateFrame.this.fireInternalFrameEvent(25550);
                    }
                });
                PurchaseContractGenerateFrame.this.wireWorker.setCorrector(new WireWorker.Corrector() {
                    public void correct(Throwable thw) {
                        PurchaseContractGenerateFrame.this.wireWorker.setHook(null);
                        PurchaseContractGenerateFrame.this.wireWorker.setCorrector(null);
                        PurchaseContractGenerateFrame.this.wireWorker.setResumer(null);
                        PurchaseContractGenerateFrame.this.fireInternalFrameEvent(25550);
                    }
                });
                PurchaseContractGenerateFrame.this.wireWorker.setResumer(new WireWorker.Resumer() {
                    public void resume() {
                        PurchaseContractGenerateFrame.this.wireWorker.setHook(null);
                        PurchaseContractGenerateFrame.this.wireWorker.setCorrector(null);
                        PurchaseContractGenerateFrame.this.wireWorker.setResumer(null);
                        PurchaseContractGenerateFrame.this.fireInternalFrameEvent(25550);
                    }
                });
                PurchaseContractGenerateFrame.this.wireWorker.start();
            }
        });
        this.pack();
        // Remember each toolbar's original parent.
        ArrayList<Component> components = new ArrayList<>();
        ContainerHelper.listComponents(this.getContentPane(), components, JToolBar.class);
        for (Component component : components) {
            this.toolBarContainers.put((JToolBar) component, component.getParent());
        }
    }

    /**
     * Allocates the demand rows given by internal row ids to the vendor selected in the vender
     * table. Each row's whole unallocated amount goes to one new allocation row, unless that
     * vendor already holds an allocation with the same key. Afterwards the demand row has ASG
     * equal to its demand amount and an unallocated amount of zero.
     */
    private void allocateSelectedRows(Long[] internalRows) {
        if (this.bxiMode) {
            DataRow key = this.buildLocateRow(DataSetType.RST_BXI_ALLOC);
            DataRow demandDetailRow = new DataRow(this.demandBxiSet);
            DataRow allocationRow = new DataRow(this.allocTdDataSet);
            for (int i = 0; i < internalRows.length; i++) {
                this.demandBxiSet.goToInternalRow(internalRows[i]);
                // addVender decides per row whether it can be allocated; rows it rejects are
                // skipped without a message.
                if (!this.addVender(this.demandBxiSet)) {
                    continue;
                }
                if (this.venderDataSet.isEmpty() || this.venderTable.getSelectedRow() < 0) {
                    JOptionPane.showMessageDialog(this, PurchaseContractGenerateFrame.resourceBundle.getString("MSG_VENDER_MUST_BE_SET"), this.getTitle(), 0); //$NON-NLS-1$
                    // In box mode a missing vendor stops the whole batch, while the detail branch
                    // below shows the message and goes on with the next row.
                    return;
                }
                // Rows with nothing left to allocate are skipped; an existing allocation under the
                // same key is left unchanged instead of being topped up.
                if (this.demandBxiSet.getBigDecimal("UAL_BOX").compareTo(BigDecimal.ZERO) != 0) { //$NON-NLS-1$ //$NON-NLS-2$
                    key.setBigDecimal("VENDER_ID", this.venderDataSet.getBigDecimal("VENDER_ID")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setString("DMD_DOC_TYPE", this.demandBxiSet.getString("DMD_DOC_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setString("DMD_DOC_NUM", this.demandBxiSet.getString("DMD_DOC_NUM")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setBigDecimal("PROD_CLS_ID", this.demandBxiSet.getBigDecimal("PROD_CLS_ID")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setString("EGN_STR", this.demandBxiSet.getString("EGN_STR")); //$NON-NLS-1$ //$NON-NLS-2$
                    if (!this.allocTdDataSet.locate(key, 32)) {
                        this.demandBxiSet.getDataRow(demandDetailRow);
                        demandDetailRow.copyTo(allocationRow);
                        // The allocation amount is the unallocated box count: for example UAL_BOX
                        // 3 of DMD_BOX 5 gives an allocation of BOX 3, after which ASG_QTY is set
                        // to 5 and UAL_BOX to 0.
                        allocationRow.setBigDecimal("BOX", demandDetailRow.getBigDecimal("UAL_BOX")); //$NON-NLS-1$ //$NON-NLS-2$
                        this.allocTdDataSet.addRow(allocationRow);
                        this.copyMatchingColumns(this.venderDataSet, this.allocTdDataSet);
                        // Spread the box count into the size quantity columns named by EGN_STR
                        // before posting, so the row is posted complete.
                        SpecHelper.fillInEigenString(this.allocTdDataSet.getString("EGN_STR"), this.allocTdDataSet, "QTY", true); //$NON-NLS-1$ //$NON-NLS-2$
                        this.allocTdDataSet.post();
                        this.demandBxiSet.setBigDecimal("ASG_QTY", this.demandBxiSet.getBigDecimal("DMD_BOX")); //$NON-NLS-1$ //$NON-NLS-2$
                        this.demandBxiSet.setBigDecimal("UAL_BOX", BigDecimal.ZERO); //$NON-NLS-1$
                        this.demandBxiSet.post();
                    }
                }
            }
        } else {
            DataRow key = this.buildLocateRow(DataSetType.RST_DTL_ALLOC);
            DataRow demandDetailRow = new DataRow(this.demandDetailSet);
            DataRow allocationRow = new DataRow(this.allocationSet);
            for (int i = 0; i < internalRows.length; i++) {
                this.demandDetailSet.goToInternalRow(internalRows[i]);
                if (!this.addVender(this.demandDetailSet)) {
                    continue;
                }
                if (this.venderDataSet.isEmpty() || this.venderTable.getSelectedRow() < 0) {
                    JOptionPane.showMessageDialog(this, PurchaseContractGenerateFrame.resourceBundle.getString("MSG_VENDER_MUST_BE_SET"), this.getTitle(), 0); //$NON-NLS-1$
                    continue;
                }
                if (this.demandDetailSet.getBigDecimal("UAL_QTY").compareTo(BigDecimal.ZERO) != 0) { //$NON-NLS-1$ //$NON-NLS-2$
                    key.setBigDecimal("VENDER_ID", this.venderDataSet.getBigDecimal("VENDER_ID")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setString("DMD_DOC_TYPE", this.demandDetailSet.getString("DMD_DOC_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setString("DMD_DOC_NUM", this.demandDetailSet.getString("DMD_DOC_NUM")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setBigDecimal("PROD_ID", this.demandDetailSet.getBigDecimal("PROD_ID")); //$NON-NLS-1$ //$NON-NLS-2$
                    // The key includes VENDER_ID, so the same demand product can be allocated once
                    // to each vendor but never twice to the same vendor.
                    if (!this.allocationSet.locate(key, 32)) {
                        this.allocationSet.last();
                        this.demandDetailSet.getDataRow(demandDetailRow);
                        demandDetailRow.copyTo(allocationRow);
                        // For example UAL_QTY 40 out of DMD_QTY 100 creates an allocation of QTY
                        // 40 and leaves the demand row with ASG_QTY 100 and UAL_QTY 0.
                        allocationRow.setBigDecimal("QTY", demandDetailRow.getBigDecimal("UAL_QTY")); //$NON-NLS-1$ //$NON-NLS-2$
                        this.allocationSet.addRow(allocationRow);
                        this.copyMatchingColumns(this.venderDataSet, this.allocationSet);
                        this.allocationSet.post();
                        this.demandDetailSet.setBigDecimal("ASG_QTY", this.demandDetailSet.getBigDecimal("DMD_QTY")); //$NON-NLS-1$ //$NON-NLS-2$
                        this.demandDetailSet.setBigDecimal("UAL_QTY", BigDecimal.ZERO); //$NON-NLS-1$
                        this.demandDetailSet.post();
                    }
                }
            }
        }
    }
    
    /**
     * Allocates every demand row that still has an unallocated amount to the vendor at the current
     * row of venderDataSet. Because VENDER_ID is fixed in the key once, rows this vendor already
     * holds are skipped. Unlike allocateSelectedRows, addVender is not called and no vendor check
     * is made.
     */
    private void allocateAllRows() {
        BigDecimal venderId;
        if (this.bxiMode) {
            DataRow key = this.buildLocateRow(DataSetType.RST_BXI_ALLOC);
            venderId = this.venderDataSet.getBigDecimal("VENDER_ID"); //$NON-NLS-1$
            key.setBigDecimal("VENDER_ID", venderId); //$NON-NLS-1$
            for (int i = 0; i < this.demandBxiSet.rowCount(); i++) {
                this.demandBxiSet.goToRow(i);
                if (this.demandBxiSet.getBigDecimal("UAL_BOX").compareTo(BigDecimal.ZERO) != 0) { //$NON-NLS-1$
                    key.setString("DMD_DOC_TYPE", this.demandBxiSet.getString("DMD_DOC_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setString("DMD_DOC_NUM", this.demandBxiSet.getString("DMD_DOC_NUM")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setBigDecimal("PROD_CLS_ID", this.demandBxiSet.getBigDecimal("PROD_CLS_ID")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setString("EGN_STR", this.demandBxiSet.getString("EGN_STR")); //$NON-NLS-1$ //$NON-NLS-2$
                    if (!this.allocTdDataSet.locate(key, 32)) {
                        this.allocTdDataSet.last();
                        this.allocTdDataSet.insertRow(false);
                        // The amount comes from copyMatchingColumns rather than from UAL_BOX, so
                        // the allocation takes whatever like-named columns the demand row carries.
                        this.copyMatchingColumns(this.demandBxiSet, this.allocTdDataSet);
                        this.copyMatchingColumns(this.venderDataSet, this.allocTdDataSet);
                        SpecHelper.fillInEigenString(this.allocTdDataSet.getString("EGN_STR"), this.allocTdDataSet, "QTY", true); //$NON-NLS-1$ //$NON-NLS-2$
                        this.allocTdDataSet.post();
                        this.demandBxiSet.setBigDecimal("ASG_QTY", this.demandBxiSet.getBigDecimal("DMD_BOX")); //$NON-NLS-1$ //$NON-NLS-2$
                        this.demandBxiSet.setBigDecimal("UAL_BOX", BigDecimal.ZERO); //$NON-NLS-1$
                        this.demandBxiSet.post();
                    }
                }
            }
        } else {
            DataRow key = this.buildLocateRow(DataSetType.RST_DTL_ALLOC);
            venderId = this.venderDataSet.getBigDecimal("VENDER_ID"); //$NON-NLS-1$
            key.setBigDecimal("VENDER_ID", venderId); //$NON-NLS-1$
            for (int i = 0; i < this.demandDetailSet.rowCount(); i++) {
                this.demandDetailSet.goToRow(i);
                if (this.demandDetailSet.getBigDecimal("UAL_QTY").compareTo(BigDecimal.ZERO) != 0) { //$NON-NLS-1$
                    key.setString("DMD_DOC_TYPE", this.demandDetailSet.getString("DMD_DOC_TYPE")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setString("DMD_DOC_NUM", this.demandDetailSet.getString("DMD_DOC_NUM")); //$NON-NLS-1$ //$NON-NLS-2$
                    key.setBigDecimal("PROD_ID", this.demandDetailSet.getBigDecimal("PROD_ID")); //$NON-NLS-1$ //$NON-NLS-2$
                    if (!this.allocationSet.locate(key, 32)) {
                        this.allocationSet.last();
                        // Insert after the last row so new allocations are appended to the end of
                        // the set.
                        this.allocationSet.insertRow(false);
                        this.copyMatchingColumns(this.demandDetailSet, this.allocationSet);
                        this.copyMatchingColumns(this.venderDataSet, this.allocationSet);
                        this.allocationSet.post();
                        this.demandDetailSet.setBigDecimal("ASG_QTY", this.demandDetailSet.getBigDecimal("DMD_QTY")); //$NON-NLS-1$ //$NON-NLS-2$
                        this.demandDetailSet.setBigDecimal("UAL_QTY", BigDecimal.ZERO); //$NON-NLS-1$
                        this.demandDetailSet.post();
                    }
                }
            }
        }
    }
}
