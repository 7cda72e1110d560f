package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientutil.SilentException;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import java.awt.CardLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.event.InternalFrameEvent;

public class PurchaseFairOrderFrame extends FunctionFrame {
    private static ResourceBundle resources = ResourceBundle
            .getBundle(PurchaseFairOrderFrame.class.getPackage().getName()
                    + ".Res");

    private JToolBar toolBar;

    private JButton closeButton;

    private JButton queryButton;

    private JButton saveButton;

    private JButton cancelButton;

    private JSplitPane splitPane;

    private JPanel mainPanel;

    private JPanel lowerPanel;

    private JPanel headerPanel;

    private JPanel cardPanel;

    private JPanel westPanel;

    private JLabel fairLabel;

    private JdbTextField fairNameField;

    private JLabel fairTypeLabel;

    private JdbTextField warehNameField;

    private JLabel tfrNameLabel;

    private JComboBox fairCombo;

    private JLabel puiNumLabel;

    private JdbComboBox puiNumCombo;

    private JLabel ttlQtyLabel;

    private JdbTextField ttlQtyField;

    private JLabel ttlValLabel;

    private JdbTextField ttlValField;

    private JLabel fairNameLabel;

    private JdbTextField prodClsCodeField;

    private JLabel prodNameLabel;

    private JdbTextField prodNameField;

    private JLabel mkUnitPriceLabel;

    private JdbTextField mkUnitPriceField;

    private JLabel waveNumLabel;

    private JdbTextField waveNumField;

    private JLabel salesDateLabel;

    private JdbTextField salesDateField;

    private JPanel detailPanel;

    private TableScrollPane detailScrollPane;

    private JdbTable detailTable;

    private JPanel detailSouthPanel;

    private JPanel detailSumPanel;

    private JPanel detailCenterPanel;

    private JLabel detailQtySumLabel;

    private JdbLabel detailQtySumValue;

    private JLabel detailValSumLabel;

    private JdbLabel detailValSumValue;

    private JPanel warehButtonPanel;

    private JdbButton actionButton;

    private JPanel bxiPanel;

    private JToolBar bxiToolBar;

    private JButton bxiDittoButton;

    private JButton bxiRemoveButton;

    private TableScrollPane bxiScrollPane;

    private JdbTable bxiTable;

    private JPanel bxiSouthPanel;

    private JPanel bxiSumPanel;

    private JLabel bxiBoxSumLabel;

    private JdbLabel boxCountLabel;

    private JPanel bxiCenterPanel;

    private JPanel southPanel;

    private JPanel inputPanel;

    private JLabel inputProdClsCodeLabel;

    private JPanel inputButtonPanel;

    private JTextField inputField;

    private JButton prodClsCodeInputButton;

    private JPanel bxiInputPanel;

    private JLabel bxiLabel;

    private JComboBox satNumCombo;

    private JLabel qtyLabel;

    private JTextField qtyField;

    private JLabel inputHintLabel;

    private JButton buildIntentButton;

    private JButton sumButton;

    private JPanel tfrPanel;

    private JLabel puiTypeLabel;

    private JComboBox puiTypeCombo;

    private JCheckBox spreadCheckBox;

    private JCheckBox focusQtyCheckBox;

    private JLabel bxiQtySumLabel;

    private JdbLabel bxiValSumValue;

    private JLabel bxiValSumLabel;

    private JdbLabel totalValueLabel;

    private StorageDataSet masterDataSet;

    private StorageDataSet prodClsDataSet;

    private StorageDataSet detailDataSet2;

    private TdDataSet detailDataSet;

    private StorageDataSet colorDataSet;

    private StorageDataSet specDataSet;

    private StorageDataSet editionDataSet;

    private StorageDataSet bxiDataSet;

    private TdDataSet bxiDataSet2;

    private StorageDataSet typeDataSet;

    private StorageDataSet puiSet;

    private StorageDataSet genderDataSet;

    private StorageDataSet specScopeDataSet;

    private RecordSet selectedProdClsRecords;

    private Record fairRecord;

    private Record productRecord = null;
    
    private Record currentProduct = null;

    private RecordSet rtoRecordSet = null;

    private RecordSet optionRecordSet = null;

    private boolean allowNegative = false;

    String defaultWarehouseNum = "";

    private String partyType = "";

    private String fairType = null;

    private boolean bxiEnabled = false;

    private boolean exitPending = false;

    private boolean firstOpen = true;

    private boolean editLocked = false;

    private boolean ignoreChanges = false;

    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    private boolean bxiBindByVendee = false;
    
    private boolean bxiBindByVendeeV = false;

    private boolean defaultQtyEntry = false;

    private boolean bxiUnitVisible = false;

    private boolean autoRefresh = true;

    private String assortedUnitUnbinding = null;

    private HashMap<String, Object> fairFilter = null;

    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
            .getEnv("OWNER_ID");

    private PuiTypeControl puiTypeControl = new PuiTypeControl();

    private CloseAction closeAction = new CloseAction();

    private RefreshAction refreshAction = new RefreshAction();

    private SaveAction saveAction = new SaveAction();

    private CancelAction cancelAction = new CancelAction();

    private BuildIntentAction buildIntentAction = new BuildIntentAction();

    private SumAction sumAction = new SumAction();

    private BxiDittoAction bxiDittoAction = new BxiDittoAction();

    private BxiRemoveAction bxiRemoveAction = new BxiRemoveAction();

    private PurchaseFairOrderFrame.ProdClsCodeInputFieldKeyListener prodClsCodeKeyListener = new PurchaseFairOrderFrame.ProdClsCodeInputFieldKeyListener();

    public PurchaseFairOrderFrame() {
        // A failure while building the UI is only printed; the code after it still runs and
        // expects the datasets created in initUi.
        try {
            this.initUi();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Shortcuts are bound for any focused child, so Ctrl+R, Ctrl+S and Ctrl+Z work from the
        // grids and input fields as well.
        InputMap inputMap = this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK), "REFRESH");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), "SAVE");
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK), "CANCEL");

        ActionMap actionMap = this.getActionMap();

        actionMap.put("REFRESH", this.refreshAction);
        actionMap.put("SAVE", this.saveAction);
        actionMap.put("CANCEL", this.cancelAction);

        this.detailDataSet2.addEditListener(new EditAdapter() {
            @Override
            public void inserting(DataSet dataSet) throws Exception {
                // Inserting into this grid while spreading is active is only tolerated as a side
                // effect of a master detailDataSet insert; otherwise the user sees the
                // invalid-spec message.
                if (PurchaseFairOrderFrame.this.spreadCheckBox.isSelected()
                        && !PurchaseFairOrderFrame.this.detailDataSet.isInserting()) {
                    throw new Exception(PurchaseFairOrderFrame.resources.getString("MSG_INVALID_SPEC"));
                }

                // Every insert attempted directly on detailDataSet2 is rejected; the spread case
                // gets a visible message, any other case is cancelled without one.
                throw new SilentException();
            }

            @Override
            public void modifying(DataSet dataSet) {
                // ignoreChanges is set while rows are filled in programmatically, so those edits
                // must not lock the frame as if the user made them.
                if (PurchaseFairOrderFrame.this.ignoreChanges) {
                    return;
                }

                // Any user edit of a detail row locks editing of the header, keeping header and
                // unsaved detail rows consistent until save or cancel.
                PurchaseFairOrderFrame.this.applyEditLocked(true);
            }
        });

        this.detailDataSet2.addDataChangeListener(new DataChangeAdapter() {
            @Override
            public void dataChanged(DataChangeEvent e) {
                if (PurchaseFairOrderFrame.this.ignoreChanges) {
                    return;
                }

                // A change that arrives without an edit event (for example a deletion) still has
                // to lock the frame, so the lock is applied here too.
                PurchaseFairOrderFrame.this.applyEditLocked(true);
            }
        });

        this.bxiDataSet2.addEditListener(new EditAdapter() {
            @Override
            public void modifying(DataSet dataSet) {
                if (PurchaseFairOrderFrame.this.ignoreChanges) {
                    return;
                }

                PurchaseFairOrderFrame.this.applyEditLocked(true);
            }

            @Override
            public void updating(DataSet dataSet, ReadWriteRow newRow,
                                 ReadRow oldRow) throws Exception {
                // Programmatic updates skip row preparation; otherwise every bulk fill would
                // re-derive the values it is writing.
                if (PurchaseFairOrderFrame.this.ignoreChanges) {
                    return;
                }

                // Derived columns of the box row are filled before the update is posted, so the
                // stored row already holds consistent values.
                PurchaseFairOrderFrame.this.prepareItemRow(dataSet, newRow, oldRow);
            }
        });

        this.bxiDataSet2.addDataChangeListener(new DataChangeAdapter() {
            @Override
            public void dataChanged(DataChangeEvent e) {
                if (PurchaseFairOrderFrame.this.ignoreChanges) {
                    return;
                }

                PurchaseFairOrderFrame.this.applyEditLocked(true);
            }
        });

        // The card shown at startup depends on bxiEnabled as it stands right after initUi;
        // changing the flag later does not switch cards by itself.
        if (this.bxiEnabled) {
            ((CardLayout) this.cardPanel.getLayout()).show(this.cardPanel,
                    this.bxiPanel.getName());
        } else {
            ((CardLayout) this.cardPanel.getLayout()).show(this.cardPanel,
                    this.detailPanel.getName());
        }

        // pack runs last so the size reflects the card chosen above.
        this.pack();
    }

    // Recomputes value, tax and market value of the current row after the given column changed.
    private void recalcRowAmounts(Column column) {
        // The column may belong to either the detail or the box dataset; the row to update is the
        // current row of the column's own dataset.
        DataSet dataSet = column.getDataSet();
        String columnName = column.getColumnName();

        // With no quantity, every amount is cleared whichever column changed, so stale totals
        // never remain.
        if (dataSet.isNull("QTY")) {
            dataSet.setAssignedNull("VAL");
            dataSet.setAssignedNull("TAX");
            dataSet.setAssignedNull("MKV");
        } else {
            // VAL = FNL_PRICE * QTY, e.g. 12.50 * 4 = 50.00. Only the columns that feed it trigger
            // a recomputation.
            if (columnName.equals("QTY") || columnName.equals("FNL_PRICE")) {
                if (dataSet.isNull("FNL_PRICE")) {
                    dataSet.setAssignedNull("VAL");
                } else {
                    // The product is formed in double and wrapped in BigDecimal, so the stored
                    // value carries binary rounding and scale, e.g. 0.1 * 3 gives
                    // 0.30000000000000004.
                    dataSet.setBigDecimal(
                            "VAL",
                            new BigDecimal(dataSet.getBigDecimal("FNL_PRICE")
                                    .doubleValue()
                                    * dataSet.getBigDecimal("QTY").doubleValue()));
                }
            }

            // Tax depends on VAL, so a quantity or price change must recompute it after VAL has
            // been updated above.
            if (columnName.equals("QTY") || columnName.equals("TAX_RATE")
                    || columnName.equals("FNL_PRICE")) {
                // A missing price leaves VAL null above, so tax is cleared in that case as well.
                if (dataSet.isNull("TAX_RATE") || dataSet.isNull("FNL_PRICE")) {
                    dataSet.setAssignedNull("TAX");
                } else {
                    // TAX treats VAL as tax-inclusive: VAL / (1 + rate) * rate, e.g. 113 / 1.13 *
                    // 0.13 = 13.
                    dataSet.setBigDecimal("TAX", new BigDecimal(dataSet
                            .getBigDecimal("VAL").doubleValue()
                            / (1 + dataSet.getBigDecimal("TAX_RATE")
                            .doubleValue())
                            * dataSet.getBigDecimal("TAX_RATE")
                            .doubleValue()));
                }
            }

            // MKV = MK_UNIT_PRICE * QTY, e.g. 20 * 4 = 80, computed in double like VAL and
            // independent of tax.
            if (columnName.equals("QTY") || columnName.equals("MK_UNIT_PRICE")) {
                if (dataSet.isNull("MK_UNIT_PRICE")) {
                    dataSet.setAssignedNull("MKV");
                } else {
                    dataSet.setBigDecimal(
                            "MKV",
                            new BigDecimal(dataSet
                                    .getBigDecimal("MK_UNIT_PRICE")
                                    .doubleValue()
                                    * dataSet.getBigDecimal("QTY")
                                    .doubleValue()));
                }
            }
        }
    }

    private class CloseAction extends AbstractAction {
        public CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            // Icons are loaded only at run time; a GUI designer instantiating the action would
            // have no resource class loader to use.
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader()
                                .getResource("com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Closing sends the same closing event as the frame's close box, so any close-time
            // checks in the listeners still run.
            PurchaseFairOrderFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    private class SumAction extends AbstractAction {
        SumAction() {
            super(resources.getString("PURCHASE_FAIR_ORDER_LIST"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader()
                                .getResource("com/jalratro/workbench/resources/buttons/sum.png")));
            }
            putValue(SHORT_DESCRIPTION, resources.getString("PURCHASE_FAIR_ORDER_LIST"));
        }

        public void actionPerformed(ActionEvent e) {
            // Each press opens a separate list frame; nothing here reuses an open one.
            new PurchaseFairOrderListFrame().bindParent();
        }
    }

}
