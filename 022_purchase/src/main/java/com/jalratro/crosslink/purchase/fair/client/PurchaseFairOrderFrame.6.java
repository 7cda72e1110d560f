package com.jalratro.crosslink.purchase.fair.client;

import com.borland.dbswing.DBTableModel;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.client.ProductClassPickDialog;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFairOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Order-entry window for a purchase fair: the user picks a warehouse, a fair and a purchase
 * number, then enters product class codes one at a time to load their detail rows for editing.
 */
public class PurchaseFairOrderFrame extends FunctionFrame {
    private JButton queryButton;
    private JButton saveButton;
    private JLabel fairLabel;
    private JdbTextField warehNumField;
    private JComboBox fairCombo;
    private JdbComboBox puiNumCombo;
    private JdbTable detailTable;
    private JdbButton actionButton;
    private JdbLabel boxCountLabel;
    private JTextField inputField;
    private JButton prodClsCodeInputButton;
    private JComboBox satNumCombo;
    private JLabel qtyLabel;
    private JTextField qtyField;
    private JComboBox puiTypeCombo;
    private JCheckBox spreadCheckBox;
    private JCheckBox focusQtyCheckBox;
    private JdbLabel totalQtyLabel;
    private JdbLabel totalValueLabel;
    private StorageDataSet masterDataSet;
    private StorageDataSet prodClsDataSet;
    private StorageDataSet detailDataSet2;
    private TdDataSet detailDataSet;
    private StorageDataSet bxiDataSet;
    private TdDataSet bxiDataSet2;
    private StorageDataSet typeDataSet;
    private RecordSet selectedProdClsRecords;
    private Record fairRecord;
    private String partyType = "";
    private String fairType = null;
    /**
     * Chooses which dataset a fetched product class loads into: true loads into bxiDataSet2 with
     * box totals, false loads into detailDataSet2 for the detail table.
     */
    private boolean bxiEnabled = false;
    /**
     * While true, warehouse-number validation is skipped entirely, so values can be written into
     * the master row without triggering a server lookup.
     */
    private boolean ignoreChanges = false;
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    private boolean autoRefresh = true;
    private HashMap<String, Object> fairFilter = null;
    /**
     * Read once at construction from the default consumer's environment; every warehouse lookup
     * and selection dialog in this frame is scoped to this owner.
     */
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    private PuiTypeControl puiTypeControl = new PuiTypeControl();

    private RefreshAction refreshAction = new RefreshAction();
    private ProdClsCodeInputFieldKeyListener prodClsCodeKeyListener = new ProdClsCodeInputFieldKeyListener();

    /**
     * Keeps the master row's warehouse fields consistent with WAREH_NUM and reloads or clears the
     * dependent data when the number changes.
     */
    private class OptionDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void changed(DataSet dataSet, Column column, Variant variant) {
        	// A fair counts as missing when nothing is selected or the selected code is an empty
        	// string; the same test recurs throughout this frame.
        	boolean fairEmpty = fairCombo.getSelectedItem() == null ||
        		((CodeValue) fairCombo.getSelectedItem()).code.toString().length() == 0;
        	// A query only runs when both a warehouse number and a fair are present; otherwise
        	// every dependent view is cleared so no rows from the previous warehouse stay on
        	// screen.
        	if (variant.toString().length() > 0 && !fairEmpty) {
              	queryButton.doClick();
        	} else  {
                dataSet.setAssignedNull("TTL_QTY");
                dataSet.setAssignedNull("TTL_VAL");
                // Clearing the purchase numbers also nulls PUI_NUM, because the old number belongs
                // to the previous warehouse and fair.
                puiNumCombo.removeAllItems();
                masterDataSet.setAssignedNull("PUI_NUM");
                detailDataSet2.empty();
                detailDataSet2.reset();
                prodClsDataSet.empty();
                prodClsDataSet.reset();
                bxiDataSet2.empty();
                bxiDataSet2.reset();
        	}
        }

        @Override
        public void validate(DataSet dataSet, Column column, Variant variant)
                throws Exception {
            if (ignoreChanges) {
                return;
            }
            // An empty entry is stored as null rather than as an empty string, and the warehouse
            // id and name are cleared with it.
            if (variant.getString().length() == 0) {
                variant.setNull(1);
                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("WAREH_NAME");
            } else {
                // The server lookup is skipped when the cached record already matches the entered
                // number; that is the case right after the custom-edit dialog has set fairRecord.
                if (fairRecord == null ||
                    !fairRecord.getField("UNIT_NUM").getString().equals(variant.getString())) {
                    VariantHolder m = new VariantHolder();
                    m.value = new TransientRecordSet();
                    VariantHolder ms = new VariantHolder();
                    try {
                        // On failure the helper's message is rethrown so it reaches the user as a
                        // DataAwareException tied to the warehouse field.
                        if (!SysUnitHelper.get(ownerId, variant.toString(), "WH", true, PurchaseFairOrderFrame.this, m, ms)) {
                            throw new Exception((String) ms.value);
                        }
                        fairRecord = ((RecordSet) m.value).getRecord(0);
                        // Writes back the number exactly as the lookup returned it, so the stored
                        // value matches the unit record.
                        variant.setString(fairRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        // Any lookup failure, including an exception thrown by the helper itself,
                        // is reported with code 1004 and focus is returned to the warehouse field.
                        throw new DataAwareException(1004, e.getMessage(),
                                column, warehNumField);
                    }
                }
                // Reached on both paths, so WAREH_ID and WAREH_NAME always come from the same
                // record that matched the number.
                dataSet.setBigDecimal("WAREH_ID", fairRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("WAREH_NAME", fairRecord.getField("UNIT_NAME").getString());
            }
        }

    }

    /**
     * Opens the warehouse picker for WAREH_NUM and returns the chosen unit number; returns null
     * when the dialog is cancelled.
     */
    private class OptionDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet selectedWarehouseRecords = null;
            int targetFlag = 0;
            // Vendor-type parties get the picker restricted by the "PURCHASE_FAIR_ORDER" argument;
            // all other party types pass null.
            if (partyType.equals("VENDER")
                    || partyType.equals("VENDER AND WAREHOUSE")) {
                targetFlag = 1;
            }
            if ((selectedWarehouseRecords = SysOwnerUnitSelectDialog
                    .select(
                            PurchaseFairOrderFrame.this,
                            PurchaseFairOrderFrame.this.ownerId,
                            "WH",
                            null,
                            false,
                            true,
                            targetFlag != 0 ? "PURCHASE_FAIR_ORDER" : null)) != null) {
                // The selected record is cached so that validate() sees a matching UNIT_NUM and
                // does not repeat the lookup.
                fairRecord = selectedWarehouseRecords.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(fairRecord.getField("UNIT_NUM").getString());
                return v;
            }
            return null;
        }

    }

    /**
     * Opens the product class picker once warehouse, fair and purchase number are all set, then
     * puts the first chosen code into the input field.
     */
    private class ProdClsCodeInputButtonActionListener implements
            ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // The three prerequisite checks run in screen order, and each one puts focus on the
            // first field still missing.
            if (masterDataSet.isNull("WAREH_ID")) {
                JOptionPane.showMessageDialog(PurchaseFairOrderFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("WAREH.WAREH_NUM")),
                        getTitle(),
                        JOptionPane.ERROR_MESSAGE);
                warehNumField.requestFocusInWindow();
                return;
            }
            if (fairCombo.getSelectedItem() == null
            		|| ((CodeValue) fairCombo.getSelectedItem()).code.toString().length() == 0) {
                JOptionPane.showMessageDialog(PurchaseFairOrderFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("TFR.TFR_NAME")),
                        getTitle(),
                        JOptionPane.ERROR_MESSAGE);
                fairCombo.requestFocusInWindow();
                return;
            }
            if (masterDataSet.isNull("PUI_NUM")) {
                JOptionPane.showMessageDialog(PurchaseFairOrderFrame.this,
                        MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("PUI.PUI_NUM")),
                        getTitle(),
                        JOptionPane.ERROR_MESSAGE);
                puiNumCombo.requestFocusInWindow();
                return;
            }
            // The result is stored in a field, not a local, because the Enter handler checks it
            // after calling doClick() on this button.
            selectedProdClsRecords = ProductClassSelectDialog.selectEr(PurchaseFairOrderFrame.this,
                                                                          fairType,
                                                                          fairFilter,
                                                                          null,
                                                                          false,
                                                                          true);
            if (selectedProdClsRecords != null) {
                inputField.setText(selectedProdClsRecords.getRecord(0)
                        .getField("PROD_CLS_CODE").getString());
                inputField.requestFocusInWindow();
            }
        }

    }

    /**
     * Pressing Enter in the product class field fetches that class for the current fair and
     * purchase number and loads its rows.
     */
    private class ProdClsCodeInputFieldKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(final KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                // These are the same prerequisite checks as the picker button; without them the
                // fetch below would use an empty fair or purchase number.
                if (masterDataSet.isNull("WAREH_ID")) {
                    JOptionPane
                            .showMessageDialog(
                                PurchaseFairOrderFrame.this,
                                MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("WAREH.WAREH_NUM")),
                                getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                    warehNumField.requestFocusInWindow();
                    return;
                }
            	if (fairCombo.getSelectedItem() == null
                		|| ((CodeValue) fairCombo.getSelectedItem()).code.toString().length() == 0) {
                    JOptionPane.showMessageDialog(PurchaseFairOrderFrame.this,
                            MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("TFR.TFR_NAME")),
                            getTitle(),
                            JOptionPane.ERROR_MESSAGE);
                    fairCombo.requestFocusInWindow();
                    return;
                }
                if (masterDataSet.isNull("PUI_NUM")) {
                    JOptionPane
                            .showMessageDialog(PurchaseFairOrderFrame.this,
                            MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("PUI.PUI_NUM")),
                                getTitle(), JOptionPane.ERROR_MESSAGE);
                    puiNumCombo.requestFocusInWindow();
                    return;
                }
                // Looks up the entered product class and loads its data into the order view.
                Runnable r = new Runnable() {

                    @Override
                    public void run() {
                        // An empty field opens the picker instead. If a class was chosen, the
                        // handler runs again with the filled-in code; this relies on doClick()
                        // returning only after the modal picker closes.
                        if (inputField.getText().length() == 0) {
                            prodClsCodeInputButton.doClick();
                            if (selectedProdClsRecords != null) {
                                prodClsCodeKeyListener.keyPressed(e);
                            } else {
                                inputField.requestFocusInWindow();
                            }
                        } else {
                            PurchaseFairOrder purchaseFairOrder = (PurchaseFairOrder) (new RMIProxy(
                                                                                                                    Consumer.getDefaultConsumer()
                                                                                                                            .getSession())).newStub(PurchaseFairOrder.class);
                            VariantHolder prodClsRecords = new VariantHolder();
                            prodClsRecords.value = new TransientRecordSet();
                            VariantHolder bxiRecords = new VariantHolder();
                            bxiRecords.value = new TransientRecordSet();
                            VariantHolder ms = new VariantHolder();
                            try {
                                // The fetch returns the matching product classes and their size
                                // rows in a single call; a false result carries its message in ms.
                                if (!purchaseFairOrder
                                                                 .fetch(((CodeValue) fairCombo.getSelectedItem()).code.toString(),
                                                                         masterDataSet.getString("PUI_NUM"),
                                                                         inputField.getText().trim(),
                                                                         prodClsRecords,
                                                                         bxiRecords,
                                                                         ms)) {
                                    throw new Exception((String) ms.value);
                                }
                            } catch (Exception e) {
                                JOptionPane
                                        .showMessageDialog(PurchaseFairOrderFrame.this,
                                                                             ms.value,
                                                                             getTitle(),
                                                                             JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                            RecordSet prodClsRecordSet = (RecordSet) prodClsRecords.value;
                            RecordSet bxiRecordSet = (RecordSet) bxiRecords.value;
                            // An ambiguous code with several matches lets the user pick one; the
                            // chosen code is put into the field and the handler runs again.
                            // Cancelling leaves the current data unchanged.
                            if (prodClsRecordSet.recordCount() > 1) {
                                RecordSet selectedRecords;
                                String prodClsCode = "";
                                if ((selectedRecords = ProductClassPickDialog
                                                                                        .select(PurchaseFairOrderFrame.this,
                                                                                                                prodClsRecordSet)) != null) {
                                    prodClsCode = selectedRecords
                                            .getRecord(0)
                                            .getField("PROD_CLS_CODE").getString();
                                }
                                if (prodClsCode.length() == 0) {
                                    return;
                                }
                                inputField.setText(prodClsCode);
                                prodClsCodeKeyListener.keyPressed(e);
                            } else if (prodClsRecordSet.recordCount() == 1) {
                                // The header fields are written into the current prodClsDataSet
                                // row. SALES_DATE may be null and is converted to java.sql.Date
                                // only when it is present.
                                prodClsDataSet
                                                                .setString("PROD_CLS_CODE",
                                                                                  prodClsRecordSet
                                                                                                           .getRecord(0)
                                                                                                           .getField("PROD_CLS_CODE")
                                                                                                           .getString());
                                prodClsDataSet
                                                                .setString("PROD_NAME",
                                                                                  prodClsRecordSet
                                                                                                           .getRecord(0)
                                                                                                           .getField("PROD_NAME")
                                                                                                           .getString());
                                prodClsDataSet
                                                                .setBigDecimal("MK_UNIT_PRICE",
                                                                                        prodClsRecordSet
                                                                                                                             .getRecord(0)
                                                                                                                             .getField("MK_UNIT_PRICE")
                                                                                                                             .getNumber());
                                prodClsDataSet
                                                                .setString("WAVE_NUM",
                                                                                  prodClsRecordSet
                                                                                                           .getRecord(0)
                                                                                                           .getField("WAVE_NUM")
                                                                                                           .getString());
                                prodClsDataSet
                                                                .setDate("SALES_DATE",
                                                                                prodClsRecordSet
                                                                                                                .getRecord(0)
                                                                                                                .getField("SALES_DATE")
                                                                                                                .isNull() ? null
                                                                                                                          : new Date(
                                                                                                                                              prodClsRecordSet
                                                                                                                                                                                        .getRecord(0)
                                                                                                                                                                                        .getField("SALES_DATE")
                                                                                                                                                                                        .getDate().getTime()));
                                // Both box datasets are cleared before loading so that rows from
                                // the previously entered class never mix with the new ones.
                                if (bxiEnabled) {
                                    bxiDataSet.empty();
                                    bxiDataSet.reset();
                                    bxiDataSet2.empty();
                                    bxiDataSet2.reset();
                                    if (bxiRecordSet.recordCount() > 0) {
                                        DataSetHelper.loadFromRecordSet(bxiDataSet2, bxiRecordSet, true, null);
                                        // Sorted by class, colour, edition and EGN_STR, all
                                        // ascending because the boolean array is all false.
                                        bxiDataSet2.setSort(new SortDescriptor("UIDX$",
                                                                                                  new String[] { "PROD_CLS_CODE",
                                                                                                          "COLOR_ID",
                                                                                                          "EDITION",
                                                                                                          "EGN_STR" },
                                                                                                  new boolean[4],
                                                                                                  Locale
                                                                                                                  .getDefault().toString(),
                                                                                                  3));
                                        // A cloned view is used for totalling so that moving
                                        // through rows does not move the cursor of the bound
                                        // dataset.
                                        DataSetView dsv = bxiDataSet2.cloneDataSetView();
                                        BigDecimal totalQty = BigDecimal.ZERO;
                                        BigDecimal totalValue = BigDecimal.ZERO;
                                        BigDecimal totalBox = BigDecimal.ZERO;
                                        for (int i = 0; i < dsv.rowCount(); i++) {
                                            dsv.goToRow(i);
                                            // Each box row counts QTY$SUM pieces times BOX boxes.
                                            // For example, QTY$SUM 12, BOX 3 and FNL_PRICE 5.50
                                            // add 36 to the quantity, 198.00 to the value and 3 to
                                            // the box count.
                                            totalQty = totalQty.add(dsv
                                                                                        .getBigDecimal("QTY$SUM").multiply(dsv.getBigDecimal("BOX")));
                                            totalValue = totalValue
                                                                                        .add(dsv.getBigDecimal("QTY$SUM")
                                                                                                                .multiply(dsv.getBigDecimal("BOX").multiply(dsv.getBigDecimal("FNL_PRICE"))));
                                            totalBox = totalBox.add(dsv.getBigDecimal("BOX"));
                                        }
                                        // The quantity is rounded half-up to a whole number and
                                        // the value to 2 decimals; the box count is shown
                                        // unrounded.
                                        totalQtyLabel.setText(totalQty.setScale(0,
                                                                                       BigDecimal.ROUND_HALF_UP)
                                                                                                                    .toString());
                                        totalValueLabel.setText(totalValue.setScale(2,
                                                                                           BigDecimal.ROUND_HALF_UP)
                                                                                                                        .toString());
                                        boxCountLabel.setText(totalBox.toString());
                                        satNumCombo.requestFocusInWindow();
                                    } else {
                                        inputField.requestFocusInWindow();
                                    }
                                } else {
                                    detailDataSet2.empty();
                                    detailDataSet2.reset();
                                    if (bxiRecordSet.recordCount() > 0) {
                                        DataSetHelper.loadFromRecordSet(detailDataSet2, bxiRecordSet, true, null);
                                        int firstEditColumnPosition = -1;
                                        // In spread mode the cursor goes to the first size column
                                        // whose name starts with QTY$, skipping the QTY$SUM total.
                                        // Otherwise it goes to the single QTY column.
                                        if (spreadCheckBox.isSelected()) {
                                            detailDataSet.goToRow(0);
                                            for (int i = 0; i < detailTable
                                                                             .getColumnCount(); i++) {
                                                if (((DBTableModel) detailTable
                                                                                               .getModel())
                                                                                                           .getColumn(detailTable
                                                                                                                                         .getColumnModel()
                                                                                                                                         .getColumn(i)
                                                                                                                                         .getModelIndex()).getColumnName()
                                                        .startsWith("QTY$")
                                                        && !((DBTableModel) detailTable
                                                                                                       .getModel())
                                                                                                                   .getColumn(detailTable
                                                                                                                                                 .getColumnModel()
                                                                                                                                                 .getColumn(i)
                                                                                                                                                 .getModelIndex())
                                                                                                                   .getColumnName()
                                                                                                                   .equals("QTY$SUM")) {
                                                    firstEditColumnPosition = i;
                                                    break;
                                                }
                                            }
                                        } else {
                                            for (int i = 0; i < detailTable
                                                                             .getColumnCount(); i++) {
                                                if (((DBTableModel) detailTable
                                                                                               .getModel())
                                                                                                           .getColumn(detailTable
                                                                                                                                         .getColumnModel()
                                                                                                                                         .getColumn(i)
                                                                                                                                         .getModelIndex()).getColumnName()
                                                        .equals("QTY")) {
                                                    firstEditColumnPosition = i;
                                                    break;
                                                }
                                            }
                                        }
                                        // The position stays -1 when no such column is visible,
                                        // and the selection is then left unchanged.
                                        if (firstEditColumnPosition >= 0) {
                                            detailTable
                                                                            .changeSelection(detailTable
                                                                                                                  .getDataSet()
                                                                                                                  .getRow(),
                                                                                                    firstEditColumnPosition,
                                                                                                    false,
                                                                                                    false);
                                        }
                                        if (focusQtyCheckBox.isSelected()) {
                                            qtyField.requestFocusInWindow();
                                        } else {
                                            detailTable.requestFocusInWindow();
                                        }
                                    } else {
                                        inputField.requestFocusInWindow();
                                    }
                                }
                                // Runs only when exactly one class matched, which puts the frame
                                // into its edited state; a fetch that matched nothing changes
                                // neither the data nor this state.
                                applyEditLocked(false);
                                refreshControlStates();
                            }
                        }
                    }

                };
                // Unsaved edits prompt before another class replaces them. Yes saves first, No
                // discards the edits, and Cancel or closing the dialog keeps the current class.
                if (isEditLocked()) {
                    final int choice = JOptionPane
                            .showConfirmDialog(PurchaseFairOrderFrame.this,
                                    DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                                    getTitle(),
                                    JOptionPane.YES_NO_CANCEL_OPTION,
                                    JOptionPane.QUESTION_MESSAGE);
                    switch (choice) {
                    case JOptionPane.YES_OPTION: {
                        // The entered code is captured now because the field could change while
                        // the save is running.
                        final String text = inputField.getText();
                        wireWorker.setCleaner(new WireWorker.Cleaner() {

                            @Override
                            public void clean() {
                                // The cleaner removes itself so it fires only for this one save.
                                wireWorker.setCleaner(null);
                                // The queued lookup runs only when the save has cleared the edit
                                // lock; a failed save leaves the edits in place and skips the
                                // lookup.
                                if (!isEditLocked()) {
                                    SwingUtilities.invokeLater(new Runnable() {

                                        @Override
                                        public void run() {
                                            inputField.setText(text);
                                            r.run();
                                        }

                                    });
                                }
                            }

                        });
                        saveButton.doClick();
                        break;
                    }
                    case JOptionPane.NO_OPTION:
                        r.run();
                        break;
                    default:
                        return;
                    }
                } else {
                    r.run();
                }
            }
        }

    }

    /**
     * Changing the purchase type clears all loaded class data, reloads the type's settings and,
     * when no purchase number is set yet, re-runs the query for the current warehouse and fair.
     */
    private class PuiTypeComboItemListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            detailDataSet2.empty();
            detailDataSet2.reset();
            bxiDataSet.empty();
            bxiDataSet.reset();
            bxiDataSet2.empty();
            bxiDataSet2.reset();
            prodClsDataSet.empty();
            prodClsDataSet.reset();
            // Assumes the purchase type combo always has a selection; a null item would fail on
            // this cast.
            puiTypeControl.loadPuiType(((CodeValue) puiTypeCombo.getSelectedItem()).code.toString(), typeDataSet);
            if (masterDataSet.getString("PUI_NUM").length() == 0
                    && masterDataSet.getString("WAREH_NUM").length() != 0
                    && fairCombo.getSelectedItem() != null
                    && ((CodeValue) fairCombo.getSelectedItem()).code.toString().length() != 0) {
                queryButton.doClick();
            }
            // The box mode follows the new purchase type only while no purchase number is set, so
            // an order that is already open keeps its mode.
            if (masterDataSet.getString("PUI_NUM").length() == 0) {
                bxiEnabled = puiTypeControl.bxiEnabled;
            }
            refreshControlStates();
        }

    }

}
