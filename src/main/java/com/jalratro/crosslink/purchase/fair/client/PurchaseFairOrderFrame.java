/*
 * Drives an internal frame for entering purchase fair orders against a chosen fair, receiving
 * warehouse and purchase intent number. A one-row header data set holds the warehouse, the intent
 * number and the running totals. Typing a product class code fetches that class from the server
 * and loads its lines into one of two places: a flat detail data set, shown as is or spread into
 * one column per spec through a two-dimensional view, or a box data set seen through its own
 * two-dimensional wrapper. Column, edit and data-change listeners keep row amounts, footer sums
 * and header totals current, and they raise an edit lock on the first change. Save posts the
 * edits, checks spec ratios, builds an intent when none is chosen and stores the delta on a
 * background worker, while cancel rolls the lines back. The lock decides which toolbar actions are
 * live, and startup lookups load through the same worker the first time the frame opens.
 */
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
import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.DBTableModel;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.DataSetView;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.SortDescriptor;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.config.client.BusinessTypeHelper;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.config.client.SpecScopeHelper;
import com.jalratro.crosslink.product.config.intf.Sat;
import com.jalratro.crosslink.product.document.client.ProductClassPickDialog;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFair;
import com.jalratro.crosslink.purchase.fair.intf.PurchaseFairOrder;
import com.jalratro.crosslink.purchase.intent.intf.PurchaseIntent;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Vector;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;

/**
 * Workbench function frame for the order screen. Server calls made through wireWorker run off the
 * event thread with a hook for the result. Column validation, the PUI_NUM listener and the product
 * fetch call the server directly from the listener that triggers them.
 */
public class PurchaseFairOrderFrame extends FunctionFrame {
    /** The resources. */
    private static ResourceBundle resources = ResourceBundle
            .getBundle(PurchaseFairOrderFrame.class.getPackage().getName() + ".Res");

    /**
     * Top toolbar with the close, refresh, save, cancel, generate and list buttons, the fair combo
     * and the two check boxes. internalFrameClosed disposes its top-level window when that window
     * is not the frame's own.
     */
    private javax.swing.JToolBar mainToolBar;

    /**
     * Same button object as queryButton (assigned together in initUi). Both names are used to
     * click refresh from code.
     */
    private JButton refreshButton;

    private JToolBar toolBar;

    private JButton closeButton;

    private JButton queryButton;

    private JButton saveButton;

    private JButton cancelButton;

    private JSplitPane splitPane;

    private JPanel mainPanel;

    private JPanel lowerPanel;

    private javax.swing.JPanel productPanel;

    private JPanel headerPanel;

    private JPanel cardPanel;

    /**
     * Caption label whose text is never set in initUi.
     */
    private JLabel fairNumLabel;

    /**
     * Alias of warehNumField, assigned together in initUi. refreshControlStates toggles the
     * warehouse field's editability through this name.
     */
    private JdbTextField fairNumField;

    private JPanel westPanel;

    /**
     * Caption for the warehouse number field, first cell of the header panel.
     */
    private JLabel fairLabel;

    private com.borland.dbswing.JdbTextField warehNumField;

    private javax.swing.JLabel warehNameLabel;

    private JdbTextField fairNameField;

    private JLabel fairTypeLabel;

    private JdbTextField warehNameField;

    private JLabel tfrNameLabel;

    /**
     * Lists the checked, unclosed fairs as CodeValue items whose code is the fair number. Most
     * actions first require a selected item with a non-empty code.
     */
    private JComboBox fairCombo;

    private JLabel puiNumLabel;

    /**
     * Bound to the header's PUI_NUM column, so choosing an item writes that column and fires
     * OptionDataSetPuiNumColumnChangeListener. The refresh hook fills it, and generate and save
     * may append a new number.
     */
    private JdbComboBox puiNumCombo;

    private JLabel ttlQtyLabel;

    private JdbTextField ttlQtyField;

    private JLabel ttlValLabel;

    private JdbTextField ttlValField;

    /**
     * Caption for the product class code field in the product panel.
     */
    private JLabel fairNameLabel;

    /**
     * Displays PROD_CLS_CODE of prodClsDataSet, which the product fetch fills.
     */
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

    /**
     * Find button bound to WAREH_NUM, placed beside the warehouse field in the header.
     */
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

    /**
     * Box total across all box rows. The box listeners and the fetch code write it directly as
     * text.
     */
    private JdbLabel boxCountLabel;

    private JPanel bxiCenterPanel;

    private JPanel southPanel;

    private JPanel inputPanel;

    private JLabel inputProdClsCodeLabel;

    private javax.swing.JPanel inputFieldPanel;

    private JPanel inputButtonPanel;

    /**
     * Product class code entry. applyInitData gives it an upper-casing document, and Enter runs
     * the fetch in ProdClsCodeInputFieldKeyListener.
     */
    private JTextField inputField;

    /**
     * Same panel as bxiSatNumPanel. refreshControlStates shows it only when bxiView is true.
     */
    private JPanel bottomPanel;

    private JButton prodClsCodeInputButton;

    private javax.swing.JPanel bxiSatNumPanel;

    private JPanel bxiInputPanel;

    private JLabel bxiLabel;

    /**
     * Filled once with every SAT_NUM from the init data. Enter writes the chosen number into the
     * current box row.
     */
    private JComboBox satNumCombo;

    private JLabel qtyLabel;

    /**
     * Optional quick quantity entry, shown while focusQtyCheckBox is selected. Its key listener
     * writes the parsed value into a cell and moves the cursor by arrow keys.
     */
    private JTextField qtyField;

    private JLabel inputHintLabel;

    private JButton buildIntentButton;

    private JButton sumButton;

    private JPanel tfrPanel;

    private JLabel puiTypeLabel;

    /**
     * PUI types loaded from the init data as CodeValue items. Changing it clears every line data
     * set and reloads the type flags.
     */
    private JComboBox puiTypeCombo;

    /**
     * Same label as bxiQtySumValue. It holds the box quantity total as text, which the box
     * listener parses back as the previous total, so it must always contain a plain number.
     */
    private JdbLabel totalQtyLabel;

    /**
     * When selected, the detail table shows detailDataSet, the spec-spread view over
     * detailDataSet2. When clear, it shows detailDataSet2 rows directly.
     */
    private JCheckBox spreadCheckBox;

    /**
     * Shows or hides the quantity input and its hint through QtyInputFieldCheckItemListener. It
     * also picks whether a fetch focuses the quantity field or the table.
     */
    private JCheckBox focusQtyCheckBox;

    private JLabel bxiQtySumLabel;

    private com.borland.dbswing.JdbLabel bxiQtySumValue;

    private JdbLabel bxiValSumValue;

    private JLabel bxiValSumLabel;

    /**
     * Box value total as text. Like totalQtyLabel it starts at 0 and is parsed back as a number
     * before each update.
     */
    private JdbLabel totalValueLabel;

    /**
     * One-row header with WAREH_ID, WAREH_NUM, WAREH_NAME, PUI_NUM, TTL_QTY and TTL_VAL. Every
     * total update adds a delta to TTL_QTY and TTL_VAL here.
     */
    private StorageDataSet masterDataSet;

    /**
     * Product class shown in the product panel after a fetch. All its visible columns are
     * non-editable, so only code writes them.
     */
    private StorageDataSet prodClsDataSet;

    /**
     * Flat order lines, one per product and spec, with aggregated QTY_SUM and VAL_SUM columns for
     * the footer. The constructor's edit listener refuses any insert into it.
     */
    private StorageDataSet detailDataSet2;

    /**
     * Two-dimensional view that spreads detailDataSet2 rows into one quantity column per spec
     * number. It is bound to detailDataSet2 only while spreadCheckBox is selected.
     */
    private TdDataSet detailDataSet;

    /**
     * Color pick-list source for the COLOR_CODE and COLOR_NAME columns of both line sets, loaded
     * from init slot 0.
     */
    private StorageDataSet colorDataSet;

    /**
     * Spec pick-list source for SPEC_CODE, SPEC_NUM and SPEC_NAME, loaded from init slot 1.
     */
    private StorageDataSet specDataSet;

    /**
     * Edition description pick-list source, loaded from init slot 2.
     */
    private StorageDataSet editionDataSet;

    /**
     * Flat box lines keyed by product, color, edition and eigen string, with BOX counts and
     * prices. Wrapped by bxiDataSet2.
     */
    private StorageDataSet bxiDataSet;

    /**
     * Two-dimensional view over bxiDataSet with QTY$ spec columns and QTY$SUM. The box table,
     * save, ditto, remove and the box listeners all work on this view.
     */
    private TdDataSet bxiDataSet2;

    /**
     * PUI type rows for the user's PUI document type. It carries the flag columns that
     * PuiTypeControl reads and is searched by the PUI_NUM listener.
     */
    private StorageDataSet typeDataSet;

    /**
     * Receives the intent list from refresh. The combo itself is filled from the returned record
     * set rather than from this data set.
     */
    private StorageDataSet puiSet;

    /**
     * Gender description pick-list source, loaded from init slot 10.
     */
    private StorageDataSet genderDataSet;

    /**
     * Spec scope pick-list source. The init data prepends a row with a null id and an empty name,
     * so a line without a scope still resolves.
     */
    private StorageDataSet specScopeDataSet;

    /**
     * Result of the last product class select dialog, or null when the dialog was dismissed. The
     * Enter handler checks it after clicking the find button to decide whether to fetch.
     */
    private RecordSet selectedProdClsRecords;

    /**
     * Last warehouse unit found by lookup or by the select dialog. Validation reuses it when the
     * typed number equals its UNIT_NUM, which avoids a second server call.
     */
    private Record fairRecord;

    /**
     * Rebinds the detail table when spreadCheckBox toggles, between the spread view and the flat
     * data set.
     */
    private class SpreadedCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            try {
                // Posts the pending edit of whichever data set the table shows before the binding
                // changes. Without this, an unposted cell would be left on the set that is about
                // to be replaced.
                detailTable.getDataSet().post();
            } catch (DataSetException ex) {
                // Undo the check box change when the pending edit cannot be posted
                spreadCheckBox.setSelected(!spreadCheckBox.isSelected());
                // When global exception listeners exist, the post error is handed to them and the
                // toggle stops. Otherwise the exception propagates out of the item listener.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(detailDataSet2, detailTable, ex));
                    return;
                }
                throw ex;
            }
            if (spreadCheckBox.isSelected()) {
                // Binding the view to the flat set and then the table to the view shows the spread
                // columns.
                detailDataSet.setDataSet(detailDataSet2);
                detailTable.setDataSet(detailDataSet);
            } else {
                // Detaching the view and pointing the table at the flat set shows one row per spec
                // again.
                detailDataSet.setDataSet(null);
                detailTable.setDataSet(detailDataSet2);
            }
            // Going to the current row again makes the table and its bound controls pick up the
            // position in the newly bound set.
            detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());
            refreshControlStates();
        }
    }

    /**
     * Product record matched by the latest box key validation.
     */
    private Record productRecord = null;
    
    /**
     * Product picked for a box PROD_CODE change. Validation reuses it when its code matches and
     * clears it in a finally block either way.
     */
    private Record currentProduct = null;

    /**
     * Spec percentage rules for the selected fair, loaded by refresh. Save checks each line's spec
     * share against their MIN_RTO and MAX_RTO.
     */
    private RecordSet rtoRecordSet = null;

    /**
     * First of the three record sets returned by the intent get call. It supplies PUI_TYPE,
     * BXI_ENABLED, the totals and the VENDEE_ID used for eigen string binding.
     */
    private RecordSet optionRecordSet = null;

    /**
     * Set from DOC_NEGATIVE_QUANTITY_ALLOWED for PUI. When false, detail quantities below zero and
     * box counts of zero or less are rejected.
     */
    private boolean allowNegative = false;

    /**
     * 默认仓库编号.
     */
    String defaultWarehouseNum = "";

    // 采购数据权限字段
    private String partyType = "";

    /**
     * Set to TFR while a fair is selected and to null otherwise by updateFairFilter. It is passed
     * with fairFilter to every product lookup.
     */
    private String fairType = null;

    /**
     * Read by refreshControlStates to choose between the box card and data set and the detail
     * ones. No code in this class sets it to true.
     */
    private boolean bxiView = false;

    /**
     * True when the current intent or PUI type works in boxes. It routes save, cancel, quantity
     * entry, fetch and the PUI_NUM reload to the box data sets instead of the detail ones.
     */
    private boolean bxiEnabled = false;

    /**
     * Result of the privilege check. Despite the name, the init hook closes the frame when it is
     * false.
     */
    private boolean exitPending = false;

    /**
     * Makes internalFrameOpened load the init data only once. The init hook clears it.
     */
    private boolean firstOpen = true;

    private boolean dataModified = false;

    /**
     * Raised by the first edit to either line data set and cleared by save, cancel, fetch and fair
     * change. While it is set, refresh and the header selectors are disabled and save and cancel
     * are enabled.
     */
    private boolean editLocked = false;

    /**
     * Guard set around changes made by code so the guarded listeners neither raise the lock nor
     * run lookups. Each setter resets it in a finally block.
     */
    private boolean ignoreChanges = false;

    /**
     * Runs one server call at a time off the event thread. Each caller installs its own worker,
     * hook and optional corrector, resumer or cleaner, and the handlers clear them.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    /**
     * Taken from DOC_BXI_UNIT_BINDING for the keys PUI and F. When set, prepareItemRow binds the
     * eigen strings of assortment rows to the vendee.
     */
    private boolean bxiBindByVendee = false;
    
    /**
     * Same binding flag for the keys PUI and V. It applies to free rows, meaning rows without a
     * SAT_ID.
     */
    private boolean bxiBindByVendeeV = false;

    /**
     * Taken from TRADE_FAIR_ORDER_DEFAULT_QUANTITY_ENTRY. It decides whether the quantity input
     * starts visible.
     */
    private boolean defaultQtyEntry = false;

    /**
     * Taken from DOC_BXI_UNIT_VISIBLE for PUI. When false, the box unit code and name columns are
     * hidden.
     */
    private boolean bxiUnitVisible = false;

    /**
     * Taken from FREE_PRODUCT_BXI_ENABLED. When false, prepareItemRow requires an assortment on
     * every box row.
     */
    private boolean autoRefresh = true;

    /**
     * Holds the flags of one PUI type row copied from typeDataSet. Only bxiEnabled is read
     * elsewhere in this class, by the PUI type listener.
     */
    class PuiTypeControl {
        String puiType;
        String psiType;
        boolean delivWarehReqd;
        boolean rcvWarehReqd;
        boolean sliAutoGen;
        boolean sliAutoChk;
        boolean tfReqd;
        String rqdCtrl;
        boolean bxiEnabled;
        boolean bxiEnabledAlt;
        boolean rqdCtrlAlt;

        PuiTypeControl() {
            this.reset();
        }

        void reset() {
            this.puiType = null;
            this.psiType = null;
            this.delivWarehReqd = false;
            this.rcvWarehReqd = false;
            this.sliAutoGen = false;
            this.sliAutoChk = false;
            this.tfReqd = false;
            this.rqdCtrl = null;
            this.bxiEnabled = false;
            this.rqdCtrlAlt = false;
            this.bxiEnabledAlt = false;
        }

        /**
         * Resets all fields, then copies the flags from the matching type row; if no row matches,
         * every field keeps its reset default. A successful locate also moves dataSet's cursor to
         * that row.
         */
        void loadPuiType(String puiType, DataSet dataSet) {
            this.puiType = puiType;
            this.reset();
            // One-column search row keyed on PUI_TYPE, used by locate.
            DataRow row = new DataRow(dataSet, new String[]{"PUI_TYPE"});
            row.setString("PUI_TYPE", puiType);
            if(dataSet.locate(row, 32)) {
                this.psiType = dataSet.getString("PSI_TYPE");
                // Flag columns hold boolean strings that BoolStr converts.
                this.delivWarehReqd = BoolStr.getBoolean(dataSet.getString("DELIV_WAREH_REQD"));
                this.rcvWarehReqd = BoolStr.getBoolean(dataSet.getString("RCV_WAREH_REQD"));
                this.sliAutoGen = BoolStr.getBoolean(dataSet.getString("SLI_AUTO_GEN"));
                this.sliAutoChk = BoolStr.getBoolean(dataSet.getString("SLI_AUTO_CHK"));
                this.tfReqd = BoolStr.getBoolean(dataSet.getString("TF_REQD"));
                this.rqdCtrl = dataSet.getString("RQD_CTRL");
                this.rqdCtrlAlt = BoolStr.getBoolean(dataSet.getString("RQD_CTRL_ALT"));
                this.bxiEnabled = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"));
                this.bxiEnabledAlt = BoolStr.getBoolean(dataSet.getString("BXI_ENABLED_ALT"));
            }

        }
    }

    /**
     * Keyboard driver for the quantity field. Enter writes the value, Up and Down change rows,
     * Left and Right move between quantity columns, and keypad plus duplicates a box line.
     */
    private class QtyFieldKeyListener extends KeyAdapter {
        public void keyPressed(KeyEvent e) {
            String tmpQty = PurchaseFairOrderFrame.this.qtyField.getText().trim();
            // Enter: apply the typed quantity to the current cell
            if(e.getKeyCode() == KeyEvent.VK_ENTER) {
                // Enter on an empty field only hands focus back to the product code input.
                if(tmpQty.length() == 0) {
                    PurchaseFairOrderFrame.this.inputField.requestFocusInWindow();
                    return;
                }

                BigDecimal qty;
                try {
                    // Scale comes from QTY_DIGIT of the current row, or 0 when no row is current.
                    // Rounding mode 4 is half up, so 2.5 with QTY_DIGIT 0 becomes 3.
                    int scale = 0;
                    if(PurchaseFairOrderFrame.this.detailTable.getDataSet().getRow() >= 0) {
                        scale = PurchaseFairOrderFrame.this.detailTable.getDataSet().getBigDecimal("QTY_DIGIT").intValue();
                    }

                    qty = (new BigDecimal(tmpQty)).setScale(scale, 4);
                } catch (Exception ex) {
                    // Any parse or scale failure reports the quantity caption as invalid and keeps
                    // focus in the field so the value can be corrected.
                    JOptionPane.showMessageDialog(PurchaseFairOrderFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_INVALID"), DataModel.getDefault().getCaption("PSI_DTL.QTY")), PurchaseFairOrderFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
                    PurchaseFairOrderFrame.this.qtyField.requestFocusInWindow();
                    return;
                }

                if(PurchaseFairOrderFrame.this.bxiEnabled) {
                    if(PurchaseFairOrderFrame.this.bxiTable.getDataSet().getRow() < 0) {
                        return;
                    }

                    // Takes the box table's selected column only when it is a QTY$ spec column
                    // other than QTY$SUM, or BOX. Any other column, or no selection, falls back to
                    // BOX.
                    boolean useSelCol = false;
                    String colName = null;
                    if(PurchaseFairOrderFrame.this.bxiTable.getSelectedColumn() >= 0) {
                        colName = ((DBTableModel)PurchaseFairOrderFrame.this.bxiTable.getModel()).getColumn(PurchaseFairOrderFrame.this.bxiTable.getColumnModel().getColumn(PurchaseFairOrderFrame.this.bxiTable.getSelectedColumn()).getModelIndex()).getColumnName();
                        if(colName.startsWith("QTY$") && !colName.equals("QTY$SUM") || colName.equals("BOX")) {
                            useSelCol = true;
                        }
                    }

                    if(!useSelCol) {
                        colName = "BOX";
                    }

                    PurchaseFairOrderFrame.this.detailDataSet.setBigDecimal(colName, qty);
                } else if(PurchaseFairOrderFrame.this.detailTable.getDataSet().getRow() < 0) {
                    return;
                } else if(PurchaseFairOrderFrame.this.spreadCheckBox.isSelected()) {
                    // When spread, the selected column is used only when it is a QTY$ spec column
                    // other than QTY$SUM. Otherwise the value goes to QTY$0.
                    boolean useSelCol = false;
                    String colName = null;
                    if(PurchaseFairOrderFrame.this.detailTable.getSelectedColumn() >= 0) {
                        colName = ((DBTableModel)PurchaseFairOrderFrame.this.detailTable.getModel()).getColumn(PurchaseFairOrderFrame.this.detailTable.getColumnModel().getColumn(PurchaseFairOrderFrame.this.detailTable.getSelectedColumn()).getModelIndex()).getColumnName();
                        if(colName.startsWith("QTY$") && !colName.equals("QTY$SUM")) {
                            useSelCol = true;
                        }
                    }

                    if(!useSelCol) {
                        colName = "QTY$0";
                    }

                    PurchaseFairOrderFrame.this.detailDataSet.setBigDecimal(colName, qty);
                } else {
                    // The flat layout has a single QTY column on detailDataSet2.
                    PurchaseFairOrderFrame.this.detailDataSet2.setBigDecimal("QTY", qty);
                }

                // Cleared only after a successful write, so the next number starts from an empty
                // field.
                PurchaseFairOrderFrame.this.qtyField.setText("");
            } else if(e.getKeyCode() == KeyEvent.VK_UP) {
                // Up and Down move the cursor of the active table's data set and stop at the first
                // and last rows.
                if(PurchaseFairOrderFrame.this.bxiEnabled) {
                    if(PurchaseFairOrderFrame.this.bxiTable.getDataSet().getRow() > 0) {
                        PurchaseFairOrderFrame.this.bxiTable.getDataSet().prior();
                    }
                } else if(PurchaseFairOrderFrame.this.detailTable.getDataSet().getRow() > 0) {
                    PurchaseFairOrderFrame.this.detailTable.getDataSet().prior();
                }
            } else if(e.getKeyCode() == KeyEvent.VK_DOWN) {
                if(PurchaseFairOrderFrame.this.bxiEnabled) {
                    if(PurchaseFairOrderFrame.this.bxiTable.getDataSet().getRow() < PurchaseFairOrderFrame.this.bxiTable.getDataSet().getRowCount() - 1) {
                        PurchaseFairOrderFrame.this.bxiTable.getDataSet().next();
                    }
                } else if(PurchaseFairOrderFrame.this.detailTable.getDataSet().getRow() < PurchaseFairOrderFrame.this.detailTable.getDataSet().getRowCount() - 1) {
                    PurchaseFairOrderFrame.this.detailTable.getDataSet().next();
                }
            } else {
                int c;
                String colName;
                int i;
                // Left arrow: move to the previous editable quantity column
                if(e.getKeyCode() == KeyEvent.VK_LEFT) {
                    if(PurchaseFairOrderFrame.this.bxiEnabled) {
                        c = -1;
                        int selColIdx = PurchaseFairOrderFrame.this.bxiTable.getSelectedColumn();
                        if(selColIdx < 0) {
                            // With no selected column, the leftward scan starts from the last
                            // column.
                            selColIdx = PurchaseFairOrderFrame.this.bxiTable.getColumnCount() - 1;
                        }

                        i = -1;

                        // Scans left for the nearest spec quantity column or BOX. If none is
                        // found, the selection stays where it is.
                        for(i = selColIdx - 1; i >= 0; --i) {
                            colName = ((DBTableModel)PurchaseFairOrderFrame.this.bxiTable.getModel()).getColumn(PurchaseFairOrderFrame.this.bxiTable.getColumnModel().getColumn(i).getModelIndex()).getColumnName();
                            if(colName.startsWith("QTY$") && !colName.equals("QTY$SUM") || colName.equals("BOX")) {
                                c = i;
                                break;
                            }
                        }

                        if(c >= 0) {
                            PurchaseFairOrderFrame.this.bxiTable.changeSelection(PurchaseFairOrderFrame.this.bxiTable.getDataSet().getRow(), c, false, false);
                        }

                        return;
                    }

                    c = -1;
                    int selColIdx = PurchaseFairOrderFrame.this.detailTable.getSelectedColumn();
                    if(selColIdx < 0) {
                        selColIdx = PurchaseFairOrderFrame.this.detailTable.getColumnCount() - 1;
                    }

                    i = -1;
                    if(PurchaseFairOrderFrame.this.spreadCheckBox.isSelected()) {
                        // The spread layout scans left for the nearest QTY$ column other than
                        // QTY$SUM.
                        for(i = selColIdx - 1; i >= 0; --i) {
                            colName = ((DBTableModel)PurchaseFairOrderFrame.this.detailTable.getModel()).getColumn(PurchaseFairOrderFrame.this.detailTable.getColumnModel().getColumn(i).getModelIndex()).getColumnName();
                            if(colName.startsWith("QTY$") && !colName.equals("QTY$SUM")) {
                                c = i;
                                break;
                            }
                        }
                    } else {
                        // The flat layout always jumps to the QTY column, wherever it sits.
                        for(i = 0; i < PurchaseFairOrderFrame.this.detailTable.getColumnCount(); ++i) {
                            colName = ((DBTableModel)PurchaseFairOrderFrame.this.detailTable.getModel()).getColumn(PurchaseFairOrderFrame.this.detailTable.getColumnModel().getColumn(i).getModelIndex()).getColumnName();
                            if(colName.equals("QTY")) {
                                c = i;
                                break;
                            }
                        }
                    }

                    if(c >= 0) {
                        PurchaseFairOrderFrame.this.detailTable.changeSelection(PurchaseFairOrderFrame.this.detailTable.getDataSet().getRow(), c, false, false);
                    }
                // Right arrow: move to the next editable quantity column
                } else if(e.getKeyCode() == KeyEvent.VK_RIGHT) {
                    int selColIdx;
                    if(PurchaseFairOrderFrame.this.bxiEnabled) {
                        c = -1;
                        selColIdx = PurchaseFairOrderFrame.this.bxiTable.getSelectedColumn();
                        if(selColIdx < 0) {
                            // With no selected column the rightward scan starts after column 0, so
                            // column 0 itself is never chosen.
                            selColIdx = 0;
                        }

                        for(i = selColIdx + 1; i < PurchaseFairOrderFrame.this.bxiTable.getColumnCount(); ++i) {
                            colName = ((DBTableModel)PurchaseFairOrderFrame.this.bxiTable.getModel()).getColumn(PurchaseFairOrderFrame.this.bxiTable.getColumnModel().getColumn(i).getModelIndex()).getColumnName();
                            if(colName.startsWith("QTY$") && !colName.equals("QTY$SUM") || colName.equals("BOX")) {
                                c = i;
                                break;
                            }
                        }

                        if(c >= 0) {
                            PurchaseFairOrderFrame.this.bxiTable.changeSelection(PurchaseFairOrderFrame.this.bxiTable.getDataSet().getRow(), c, false, false);
                        }

                        return;
                    }

                    c = -1;
                    selColIdx = PurchaseFairOrderFrame.this.detailTable.getSelectedColumn();
                    if(selColIdx < 0) {
                        selColIdx = 0;
                    }

                    i = -1;
                    if(PurchaseFairOrderFrame.this.spreadCheckBox.isSelected()) {
                        // The spread layout scans right for the next QTY$ column other than
                        // QTY$SUM.
                        for(i = selColIdx + 1; i < PurchaseFairOrderFrame.this.detailTable.getColumnCount(); ++i) {
                            colName = ((DBTableModel)PurchaseFairOrderFrame.this.detailTable.getModel()).getColumn(PurchaseFairOrderFrame.this.detailTable.getColumnModel().getColumn(i).getModelIndex()).getColumnName();
                            if(colName.startsWith("QTY$") && !colName.equals("QTY$SUM")) {
                                c = i;
                                break;
                            }
                        }
                    } else {
                        for(i = 0; i < PurchaseFairOrderFrame.this.detailTable.getColumnCount(); ++i) {
                            colName = ((DBTableModel)PurchaseFairOrderFrame.this.detailTable.getModel()).getColumn(PurchaseFairOrderFrame.this.detailTable.getColumnModel().getColumn(i).getModelIndex()).getColumnName();
                            if(colName.equals("QTY")) {
                                c = i;
                                break;
                            }
                        }
                    }

                    if(c >= 0) {
                        PurchaseFairOrderFrame.this.detailTable.changeSelection(PurchaseFairOrderFrame.this.detailTable.getDataSet().getRow(), c, false, false);
                    }
                } else if(e.getKeyCode() == KeyEvent.VK_ADD && PurchaseFairOrderFrame.this.bxiEnabled) {
                    // Keypad plus acts as the duplicate-line button, only in box mode.
                    PurchaseFairOrderFrame.this.bxiDittoButton.doClick();
                }
            }

        }
    }

    /**
     * Shows or hides the quantity label, field and hint. Column widths switch between 11 entries
     * and 6, so the spacer widths of columns 6 to 10 disappear while the input is hidden.
     */
    private class QtyInputFieldCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            if(PurchaseFairOrderFrame.this.focusQtyCheckBox.isSelected()) {
                GridBagLayout gbl = (GridBagLayout)PurchaseFairOrderFrame.this.inputPanel.getLayout();
                gbl.columnWidths = new int[]{5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5};
                PurchaseFairOrderFrame.this.qtyLabel.setVisible(true);
                PurchaseFairOrderFrame.this.qtyField.setVisible(true);
                PurchaseFairOrderFrame.this.inputHintLabel.setVisible(true);
            } else {
                GridBagLayout gbl = (GridBagLayout)PurchaseFairOrderFrame.this.inputPanel.getLayout();
                gbl.columnWidths = new int[]{5, 0, 0, 5, 0, 5};
                PurchaseFairOrderFrame.this.qtyLabel.setVisible(false);
                PurchaseFairOrderFrame.this.qtyField.setVisible(false);
                PurchaseFairOrderFrame.this.inputHintLabel.setVisible(false);
            }

        }
    }

    /**
     * Loads the open intents for the selected warehouse and fair, plus the fair's spec percentage
     * rules, and then rebuilds the intent combo.
     */
    private class RefreshAction extends AbstractAction {
        public RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);
            if(!Beans.isDesignTime()) {
                this.putValue("SmallIcon", new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
            }

            this.putValue("ShortDescription", DataModel.getDefault().getCaption("REFRESH"));
        }

        public void actionPerformed(ActionEvent actionevent) {
            // Requires a warehouse first and then a fair with a non-empty code. Each missing value
            // is reported and its field focused.
            if(PurchaseFairOrderFrame.this.masterDataSet.isNull("WAREH_ID")) {
                JOptionPane.showMessageDialog(PurchaseFairOrderFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), new Object[]{DataModel.getDefault().getCaption("WAREH.WAREH_NUM")}), PurchaseFairOrderFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
                PurchaseFairOrderFrame.this.warehNumField.requestFocusInWindow();
            } else if(PurchaseFairOrderFrame.this.fairCombo.getSelectedItem() != null && ((CodeValue)PurchaseFairOrderFrame.this.fairCombo.getSelectedItem()).code.toString().length() != 0) {
                // Worker-thread part: lists the intents for this receiving warehouse and fair with
                // PROGRESS equal to PG and SUSPENDED and CANCELLED equal to F.
                class RefreshWorker implements WireWorker.Worker {
                    public Object work() throws Throwable {
                        PurchaseIntent trb = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(PurchaseIntent.class);
                        ConditionTree ct = new ConditionTree();
                        // All leaves hang under a single AND node, so every condition must hold.
                        ct.setRoot(new ConditionJointNode("AND"));
                        ConditionLeafNode cln = new ConditionLeafNode("RCV_WAREH_ID", 1, "=");
                        cln.setNumber(PurchaseFairOrderFrame.this.masterDataSet.getBigDecimal("WAREH_ID"));
                        ct.addChildLast(ct.getRoot(), cln);
                        cln = new ConditionLeafNode("TFR_NUM", 22, "=");
                        cln.setString(((CodeValue)PurchaseFairOrderFrame.this.fairCombo.getSelectedItem()).code.toString());
                        ct.addChildLast(ct.getRoot(), cln);
                        cln = new ConditionLeafNode("PROGRESS", 22, "=");
                        cln.setString("PG");
                        ct.addChildLast(ct.getRoot(), cln);
                        cln = new ConditionLeafNode("SUSPENDED", 22, "=");
                        cln.setString("F");
                        ct.addChildLast(ct.getRoot(), cln);
                        cln = new ConditionLeafNode("CANCELLED", 22, "=");
                        cln.setString("F");
                        ct.addChildLast(ct.getRoot(), cln);
                        HashMap parameters = new HashMap();
                        parameters.put("filter", ct);
                        VariantHolder recordSet = new VariantHolder();
                        recordSet.value = new TransientRecordSet();
                        VariantHolder message = new VariantHolder();
                        // A false return carries the server message, which is rethrown out of the
                        // worker.
                        if(!trb.list(parameters, recordSet, message)) {
                            throw new Exception((String)message.value);
                        } else {
                            RecordSet recordSet1 = (RecordSet)recordSet.value;
                            // Loads puiSet and clears editLocked directly on the worker thread,
                            // before the hook runs.
                            DataSetHelper.loadFromRecordSet(PurchaseFairOrderFrame.this.puiSet, recordSet1);
                            PurchaseFairOrderFrame.this.editLocked = false;
                            PurchaseFair trf = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(PurchaseFair.class);
                            VariantHolder rtoRecordSetH = new VariantHolder();
                            rtoRecordSetH.value = new TransientRecordSet();
                            // Second call: fetches the fair's spec percentage rules with a null
                            // second argument. They replace rtoRecordSet for use by save.
                            if(!trf.listSpecPercentage(((CodeValue)PurchaseFairOrderFrame.this.fairCombo.getSelectedItem()).code.toString(), (String)null, rtoRecordSetH, message)) {
                                throw new Exception((String)message.value);
                            } else {
                                PurchaseFairOrderFrame.this.rtoRecordSet = (RecordSet)rtoRecordSetH.value;
                                return recordSet1;
                            }
                        }
                    }
                }

                // Rebuilds the intent combo from the result. It keeps the previous PUI_NUM when
                // that number is still listed and otherwise picks the first entry.
                class RefreshHook implements WireWorker.Hook {
                    public void hook(Object result) {
                        PurchaseFairOrderFrame.this.wireWorker.setHook(null);
                        // The previous number is captured before the combo is cleared, because
                        // clearing also nulls the header column.
                        String prevPuiNum = "";
                        if(PurchaseFairOrderFrame.this.masterDataSet.getString("PUI_NUM").length() != 0) {
                            prevPuiNum = PurchaseFairOrderFrame.this.masterDataSet.getString("PUI_NUM");
                        }

                        PurchaseFairOrderFrame.this.puiNumCombo.removeAllItems();
                        // Nulling PUI_NUM first means the following selection writes a fresh value
                        // and fires the PUI_NUM listener, which loads that intent.
                        PurchaseFairOrderFrame.this.masterDataSet.setAssignedNull("PUI_NUM");
                        RecordSet resultSet = (RecordSet)result;

                        int r;
                        for(r = 0; r < resultSet.recordCount(); ++r) {
                            PurchaseFairOrderFrame.this.puiNumCombo.addItem(resultSet.getRecord(r).getField("PUI_NUM").getString());
                        }

                        // Keep the previously chosen number selected if it is still listed
                        if(prevPuiNum != null && prevPuiNum.length() != 0) {
                            // b records a match and r keeps the matching index after the break.
                            // For example, previous P2 listed at index 1 reselects index 1.
                            boolean b = false;
                            for(r = 0; r < resultSet.recordCount(); ++r) {
                                if(prevPuiNum.equals(resultSet.getRecord(r).getField("PUI_NUM").getString())) {
                                    b = true;
                                    break;
                                }
                            }

                            if(b) {
                                PurchaseFairOrderFrame.this.puiNumCombo.setSelectedIndex(r);
                            } else if(resultSet.recordCount() > 0) {
                                PurchaseFairOrderFrame.this.puiNumCombo.setSelectedIndex(0);
                            }
                        } else if(resultSet.recordCount() > 0) {
                            PurchaseFairOrderFrame.this.puiNumCombo.setSelectedIndex(0);
                        }

                        // Puts the cursor back in the product code input for the next fetch.
                        PurchaseFairOrderFrame.this.inputField.requestFocusInWindow();
                        PurchaseFairOrderFrame.this.refreshControlStates();
                    }
                }

                PurchaseFairOrderFrame.this.wireWorker.setWorker(new RefreshWorker());
                PurchaseFairOrderFrame.this.wireWorker.setHook(new RefreshHook());
                PurchaseFairOrderFrame.this.wireWorker.start();
            } else {
                JOptionPane.showMessageDialog(PurchaseFairOrderFrame.this, MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), new Object[]{DataModel.getDefault().getCaption("TFR.TFR_NAME")}), PurchaseFairOrderFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
                PurchaseFairOrderFrame.this.fairCombo.requestFocusInWindow();
            }

        }
    }

    /**
     * Raw ASSORTED_STOCK_UNIT_UNBINDING value. prepareItemRow compares it case-insensitively with
     * N and S.
     */
    private String assortedUnitUnbinding = null;

    /**
     * Product lookup filter rebuilt by updateFairFilter from the fair, with a preselected flag and
     * the owner. It is null while no fair is selected.
     */
    private HashMap<String, Object> fairFilter = null;

    /**
     * Asks the server to create a purchase intent for the selected fair, PUI type and warehouse,
     * then selects the new number in the combo.
     */
    private class BuildIntentAction extends AbstractAction {
        public BuildIntentAction() {
            super(DataModel.getDefault().getCaption("GENERATE"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/generate.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("GENERATE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Does nothing once an intent number is set. refreshControlStates also enables this
            // action only while the combo is empty.
            if (masterDataSet.getString("PUI_NUM").length() > 0) {
                return;
            }
            class IntentWorker implements WireWorker.Worker {
                public Object work() throws Throwable {
                    PurchaseFairOrder purchaseFairOrder = new RMIProxy(Consumer.getDefaultConsumer()
                            .getSession()).newStub(PurchaseFairOrder.class);

                    VariantHolder o = new VariantHolder();

                    // Three empty record sets for the server to fill. The hook reads PUI_NUM from
                    // record 0 of the first one.
                    o.value = new TransientRecordSet[] { new TransientRecordSet(),
                            new TransientRecordSet(), new TransientRecordSet() };

                    VariantHolder e = new VariantHolder();
                    HashMap params = new HashMap();

                    // The parameters carry the selected PUI type, the current box mode and the
                    // receiving warehouse id.
                    params.put("PUI_TYPE", ((CodeValue) puiTypeCombo.getSelectedItem()).code.toString());
                    params.put("BXI_ENABLED", Boolean.valueOf(bxiEnabled));
                    params.put("RCV_WAREH_ID", masterDataSet.getBigDecimal("WAREH_ID"));
                    if (!purchaseFairOrder.buildIntent(((CodeValue) fairCombo.getSelectedItem()).code
                            .toString(), params, o, e)) {
                        throw new Exception((String) e.value);
                    }
                    return o.value;
                }
            }

            wireWorker.setWorker(new IntentWorker());

            class IntentHook implements WireWorker.Hook {
                public void hook(Object result) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    String puiNum = "";

                    // The result may come back as delta or as plain record sets. In both cases the
                    // number is read from the first record of the first set.
                    if (result instanceof DeltaRecordSet[]) {
                        puiNum = ((DeltaRecordSet[]) result)[0].getNewRecord(0)
                                .getField("PUI_NUM").getString();
                    } else {
                        puiNum = ((RecordSet[]) result)[0].getRecord(0).getField("PUI_NUM")
                                .getString();
                    }
                    if (puiNum.length() > 0) {
                        int found = -1;

                        for (int i = 0; i < puiNumCombo.getItemCount(); ++i) {
                            if (puiNum.equals(puiNumCombo.getItemAt(i))) {
                                found = i;
                                break;
                            }
                        }
                        // The PUI_NUM listener checks ignoreChanges, so selecting the new number
                        // here does not clear or reload the lines.
                        ignoreChanges = true;
                        try {
                            if (found > 0) {
                                puiNumCombo.setSelectedIndex(found);
                            } else {
                                puiNumCombo.addItem(puiNum);
                                puiNumCombo.setSelectedIndex(puiNumCombo.getItemCount() - 1);
                            }
                        } finally {
                            ignoreChanges = false;
                        }
                    }
                    // Unlocks and refreshes, which disables generate now that the combo has an
                    // item.
                    editLocked = false;
                    refreshControlStates();
                }
            }

            wireWorker.setHook(new IntentHook());
            wireWorker.start();
        }
    }

    /**
     * Owner id from the consumer environment, read once when the frame is created. It is used in
     * warehouse, intent and product lookups and as the fallback owner for eigen strings.
     */
    private BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

    /**
     * Flags of the currently selected PUI type, filled by applyInitData and the PUI type listener.
     */
    private PuiTypeControl puiTypeControl = new PuiTypeControl();

    /**
     * Action objects are created as fields so initUi and the constructor can bind buttons and
     * keystrokes to the same instances.
     */
    private CloseAction closeAction = new CloseAction();

    private RefreshAction refreshAction = new RefreshAction();

    /**
     * Fills each loaded box row's COLOR_CODE from its COLOR_ID and spreads its EGN_STR into the
     * spec quantity columns of the row buffer.
     */
    private class BxiTdDataSetLoadRowListener implements LoadRowListener {
        public void loadRow(int row, ReadWriteRow rowBuffer) {
            try {
                // A failed color lookup is swallowed, so the row still loads, just without a code.
                rowBuffer.setString("COLOR_CODE", ColorHelper.getByColorId(rowBuffer.getBigDecimal("COLOR_ID")).getField("COLOR_CODE").getString())
                ;
            }
            catch (Exception ex) {
            }
            // Passes the row's EGN_STR to SpecHelper, which writes the QTY spec values into the
            // same row buffer.
            SpecHelper.fillInEigenString(rowBuffer.getString("EGN_STR"),
                                                                     rowBuffer, "QTY", true);
        }
    }

    private SaveAction saveAction = new SaveAction();

    /**
     * Posts the pending edits, checks spec shares against the fair's rules, then stores the delta
     * of the line set for the current intent or a newly built one.
     */
    private class SaveAction extends AbstractAction {
        public SaveAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);
            if (!Beans.isDesignTime()) {
                this
                        .putValue(
                                Action.SMALL_ICON,
                                new ImageIcon(
                                        this
                                                .getClass()
                                                .getClassLoader()
                                                .getResource(
                                                        "com/jalratro/workbench/resources/buttons/save.png")));
            }
            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("SAVE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Holds the delta of whichever line set is active, which becomes the stored data.
            DeltaRecordSet detailDeltaRecordSet2 = new DeltaRecordSet();
            if (bxiEnabled) {
                // The box view is posted before the delta is taken, so the row under edit is
                // included.
                bxiDataSet2.post();
                DataSetHelper.saveToDeltaRecordSet(bxiDataSet2,
                        detailDeltaRecordSet2, false, false);
            } else {
                if (spreadCheckBox.isSelected()) {
                    // The spread view is posted first so its edits reach detailDataSet2 before
                    // that set is posted and read.
                    detailDataSet.post();
                }
                detailDataSet2.post();
                DataSetHelper.saveToDeltaRecordSet(detailDataSet2,
                        detailDeltaRecordSet2, false, false);
            }

            if (rtoRecordSet != null
                    && rtoRecordSet.recordCount() > 0
                    && (bxiEnabled || spreadCheckBox.isSelected())) { // 有多箱比管理,且箱规/等单量比描述展开(数据同步)
                // In box mode each box row is checked against its UNIT_QTY. In spread mode each
                // spread row is checked against QTY$SUM.
                StorageDataSet dataSet = bxiEnabled ? bxiDataSet2 : detailDataSet;
                String qtyColumnName = bxiEnabled ? "UNIT_QTY" : "QTY$SUM";
                dataSet.first();
                BigDecimal specId = null;
                BigDecimal qty = BigDecimal.ZERO;
                StringBuffer sb = null;
                String tmps = "";
                // Distinct descriptions of conflicting lines. The contains check drops duplicates
                // before the prompt.
                ArrayList errMsgs = new ArrayList();
                // Caption keys whose part after the dot names the row column read for the conflict
                // text. For example, COLOR.COLOR_NAME reads COLOR_NAME.
                String[] detailCols = { "PROD_CLS.PROD_CLS_CODE",
                        "COLOR.COLOR_NAME", "SYS_CODE_DESC.EDITION_DESC",
                        "SPEC_SCP.SPEC_SCP_NAME", "PROD_CAT.PROD_CAT_NAME",
                        "SYS_CODE_DESC.GENDER_DESC" };
                while (dataSet.inBounds()) {
                    // 如果有真实分单行数据关联的件数列大于0,则校验规则(bxiEnabled或者展开等单量比)
                    if (dataSet.getBigDecimal(qtyColumnName).compareTo(BigDecimal.ZERO) == 0) {
                        dataSet.next();
                        continue;
                    }

                    String egnStr;
                    BigDecimal rate;
                    // Box rows bring their own eigen string and use BOX as the multiplier. Spread
                    // rows compute the string from the spec columns with a multiplier of one.
                    if (bxiEnabled) {
                        egnStr = dataSet.getString("EGN_STR");
                        rate = dataSet.getBigDecimal("BOX");
                    } else {
                        // Copies the row at the table's selected index into a scratch row, and the
                        // string is computed from that copy.
                        DataRow rowToCalc = new DataRow(dataSet);
                        dataSet.getDataRow(detailTable.getSelectedRow(),
                                rowToCalc);
                        egnStr = SpecHelper.calculateEigenString(rowToCalc,
                                "SPEC_GRP_ID", "QTY");
                        rate = BigDecimal.ONE;
                    }

                    // An empty eigen string means no spec quantities, so the row is skipped.
                    if (egnStr.length() == 0) {
                        dataSet.next();
                        continue;
                    }

                    String gender = dataSet.getString("GENDER");
                    BigDecimal specToralQty = dataSet.getBigDecimal(qtyColumnName);
                    // Rules are matched on SPEC_SCP_ID, falling back to SPEC_GRP_ID when the line
                    // has no scope.
                    String specScpId = dataSet.isNull("SPEC_SCP_ID") ? dataSet
                            .getString("SPEC_GRP_ID") : dataSet
                            .getString("SPEC_SCP_ID");
                    if (dataSet.isNull("SPEC_SCP_ID")) {
                        detailCols[3] = "SPEC_SCP.SPEC_SCP_NAME";
                    }
                    String prodCatId = dataSet.getString("PROD_CAT_ID");
                    // Each eigen item is a pair of spec id and quantity. The map stores quantity
                    // times the multiplier per spec, so item spec 7 quantity 2 with 3 boxes maps
                    // spec 7 to 6.
                    BigDecimal[][] eigenItems = SpecHelper.splitEigenString(egnStr);
                    HashMap inputSpecQtyMap = new HashMap();

                    for (int n = 0; n < eigenItems.length; ++n) {
                        BigDecimal qty2;
                        inputSpecQtyMap.put(eigenItems[n][0],
                                (qty2 = eigenItems[n][1]).multiply(rate)); // 规格数量
                    }

                    Record rtoRecord = null;
                    BigDecimal inputRto = null;
                    // A rule applies when it has a minimum or a maximum and each of scope, gender
                    // and category is * or matches. Category matches by prefix of the line's
                    // PROD_CAT_ID.
                    for (int i = 0; i < rtoRecordSet.recordCount(); i++) {
                        rtoRecord = rtoRecordSet.getRecord(i);
                        if ((!rtoRecord.getField("MAX_RTO").isNull() || !rtoRecord
                                .getField("MIN_RTO").isNull()) // 只有数量比值有效才进行校验(暂不判断其他条件为空的情况)
                                && (rtoRecord.getField("SPEC_SCP_ID")
                                        .getString().equals("*") || rtoRecord
                                        .getField("SPEC_SCP_ID").getString()
                                        .equals(specScpId)) // 只有分区或者特殊分区相符才校验
                                && (rtoRecord.getField("GENDER").getString()
                                        .equals("*") || rtoRecord.getField(
                                        "GENDER").getString().equals(gender))
                                && (rtoRecord.getField("PROD_CAT_ID")
                                        .getString().equals("*") || prodCatId
                                        .startsWith(rtoRecord.getField(
                                                "PROD_CAT_ID").getString()))) {
                            if (inputSpecQtyMap.get(rtoRecord.getField(
                                    "SPEC_ID").getNumber()) == null) {
                                // A spec missing from the line counts as a share of zero, so any
                                // positive MIN_RTO flags it.
                                inputRto = BigDecimal.ZERO;
                            } else {
                                inputRto = (BigDecimal) inputSpecQtyMap
                                        .get(rtoRecord.getField("SPEC_ID")
                                                .getNumber()); // 输入框中的规格数量
                                // Share is the spec quantity over the line total, at four decimals
                                // with half-up rounding. A map value of 6 over a total of 24 gives
                                // 0.2500.
                                inputRto = inputRto.divide(specToralQty, 4,
                                        BigDecimal.ROUND_HALF_UP);
                            }

                            // A share above MAX_RTO or below MIN_RTO builds a description of the
                            // line for the prompt.
                            if ((!rtoRecord.getField("MAX_RTO").isNull() && inputRto
                                    .compareTo(rtoRecord.getField("MAX_RTO")
                                            .getNumber()) > 0)
                                    || (!rtoRecord.getField("MIN_RTO").isNull() && inputRto
                                            .compareTo(rtoRecord.getField(
                                                    "MIN_RTO").getNumber()) < 0)) {
                                sb = new StringBuffer();

                                // Builds caption:value pairs joined by semicolons, starting with a
                                // line separator.
                                for (int i2 = 0; i2 < detailCols.length; i2++) {
                                    if (i2 == 0) {
                                        sb.append(System
                                                .getProperty("line.separator"));
                                    }
                                    sb
                                            .append((i2 != 0 ? ";" : "")
                                                    + DataModel
                                                            .getDefault()
                                                            .getCaption(
                                                                    detailCols[i2])
                                                    + ":"
                                                    + dataSet
                                                            .getString(detailCols[i2]
                                                                    .substring(
                                                                            detailCols[i2]
                                                                                    .indexOf('.') + 1,
                                                                            detailCols[i2]
                                                                                    .length())));

                                }

                                if (!errMsgs.contains(sb.toString())) {
                                    errMsgs.add(sb.toString());
                                }
                            }
                        }
                    }
                    dataSet.next();
                }

                // With conflicts the user must confirm. Any answer other than Yes returns before
                // the server is called, leaving the posted edits and the lock in place.
                if (errMsgs.size() > 0) {
                    StringBuffer msg = new StringBuffer(
                            resources
                                    .getString("MSG_TFR_DTL_HAS_CONFLICT_WITH_TFR_SPECT")
                                    + sb.toString());

                    msg.append(System.getProperty("line.separator"));
                    msg.append(resources.getString("MSG_CONTINUE_SAVING_PROMPT"));
                    if (JOptionPane
                            .showConfirmDialog(PurchaseFairOrderFrame.this, msg
                                    .toString(), PurchaseFairOrderFrame.this
                                    .getTitle(), JOptionPane.YES_NO_OPTION,
                                    JOptionPane.QUESTION_MESSAGE) != 0) {
                        return;
                    }
                }
            }

            // Worker-thread part: builds an intent first when no PUI_NUM is set, then stores the
            // delta under the resulting number.
            class SaveWorker implements WireWorker.Worker {
                private Object data;

                public SaveWorker(Object data) {
                    this.data = data;
                }

                public Object work() throws Throwable {
                    PurchaseFairOrder purchaseFairOrder = (new RMIProxy(
                            Consumer.getDefaultConsumer().getSession()))
                            .newStub(PurchaseFairOrder.class);
                    VariantHolder mfiDataHolder = new VariantHolder();
                    // Three empty record sets for buildIntent. The hook later reads the first one
                    // as a delta record set.
                    mfiDataHolder.value = new TransientRecordSet[3];
                    for (int i = 0; i < 3; ++i) {
                        ((TransientRecordSet[]) mfiDataHolder.value)[i] = new TransientRecordSet();
                    }
                    VariantHolder message = new VariantHolder();
                    HashMap intentInput = new HashMap();
                    intentInput.put("PUI_TYPE", ((CodeValue) puiTypeCombo
                            .getSelectedItem()).code.toString());
                    intentInput.put("BXI_ENABLED", bxiEnabled);
                    intentInput.put("RCV_WAREH_ID", masterDataSet
                            .getBigDecimal("WAREH_ID"));
                    // Short-circuit: buildIntent is called only when no number is set, and a false
                    // return throws its message.
                    if (masterDataSet.getString("PUI_NUM").length() == 0
                            && !purchaseFairOrder.buildIntent(((CodeValue) fairCombo
                                    .getSelectedItem()).code.toString(),
                                    intentInput, mfiDataHolder, message)) {
                        throw new Exception((String) message.value);
                    }
                    String puiNum = "";
                    if (masterDataSet.getString("PUI_NUM").length() == 0) {
                        // The new number comes from the first new record of the built intent.
                        puiNum = ((DeltaRecordSet[]) mfiDataHolder.value)[0]
                                .getNewRecord(0).getField("PUI_NUM")
                                .getString();
                    } else {
                        puiNum = masterDataSet.getString("PUI_NUM");
                    }
                    VariantHolder kdpDataHolder = new VariantHolder();
                    // store receives the fair number, the intent number and the delta. A false
                    // result aborts with its message, so the hook never runs.
                    if (!purchaseFairOrder.store(((CodeValue) fairCombo
                            .getSelectedItem()).code.toString(), puiNum, data,
                            kdpDataHolder, message)) {
                        throw new Exception((String) message.value);
                    }
                    // Returns both outputs. The hook reads index 0, the build result.
                    return new Object[] { mfiDataHolder.value,
                            kdpDataHolder.value };
                }
            }

            wireWorker.setWorker(new SaveWorker(detailDeltaRecordSet2));
            class SaveHook implements WireWorker.Hook {
                public void hook(Object result) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    String puiNum = "";
                    // When this save created the intent, its number is appended and selected under
                    // ignoreChanges, so the PUI_NUM listener does not clear the lines just saved.
                    if (masterDataSet.getString("PUI_NUM").length() == 0) {
                        DeltaRecordSet puiDeltaRecordSet = ((DeltaRecordSet[]) ((Object[]) result)[0])[0];
                        if (puiDeltaRecordSet.recordCount() > 0) {
                            puiNum = puiDeltaRecordSet.getNewRecord(0)
                                    .getField("PUI_NUM").getString();
                            puiNumCombo.addItem(puiNum);
                            ignoreChanges = true;
                            try {
                                puiNumCombo.setSelectedIndex(puiNumCombo
                                        .getItemCount() - 1);
                            } finally {
                                ignoreChanges = false;
                            }
                        }
                    }
                    if (bxiEnabled) {
                        // Merges the saved changes into the local data so the next delta holds
                        // only new edits, then goes to the current row again to refresh bound
                        // controls.
                        bxiDataSet2.mergeChanges(false);
                        if (bxiDataSet2.getRow() >= 0) {
                            bxiDataSet2.goToRow(bxiDataSet2.getRow());
                        }
                    } else {
                        detailDataSet2.mergeChanges(false);
                        if (detailDataSet2.getRow() >= 0) {
                            detailDataSet2.goToRow(detailDataSet2.getRow());
                        }
                    }
                    // Clears the product code input and focuses it for the next product.
                    inputField.setText(null);

                    inputField.requestFocusInWindow();

                    // Drops the lock. applyEditLocked refreshes control states only when the flag
                    // actually changes, so the explicit refresh below always runs once more.
                    applyEditLocked(false);
                    refreshControlStates();
                }
            }

            wireWorker.setHook(new SaveHook());
            wireWorker.start();
        }
    }

    private CancelAction cancelAction = new CancelAction();

    private BuildIntentAction buildIntentAction = new BuildIntentAction();

    private SumAction sumAction = new SumAction();

    private BxiDittoAction bxiDittoAction = new BxiDittoAction();

    private BxiRemoveAction bxiRemoveAction = new BxiRemoveAction();

    /**
     * Rebuilds fairType and fairFilter from the fair combo. It runs on every refreshControlStates,
     * so lookups always see the current fair.
     */
    private void updateFairFilter() {
        // 装载传递数据
        String fairNum = "";
        if( fairCombo.getSelectedItem() != null && ((CodeValue)fairCombo.getSelectedItem()).code.toString().length() > 0 )
            fairNum = ((CodeValue)fairCombo.getSelectedItem()).code.toString();
        if (fairNum.length() == 0) {
            fairType = null;
            fairFilter = null;
        } else {
            fairType = "TFR";
            // Reuses the existing map by clearing it, so any holder of the old reference sees the
            // new values.
            if (fairFilter == null) {
                fairFilter = new HashMap<String, Object>();
            } else {
                fairFilter.clear();
            }
            fairFilter.put("TFR_NUM", fairNum);
            fairFilter.put("PREELECTED", "T");
            // The filter carries the fair number, PREELECTED set to T, and the owner id under
            // PTP_ID.
            fairFilter.put("PTP_ID", ownerId);

        }
    }

    /**
     * Runs on the worker thread at first open and gathers every lookup into a 12-slot array that
     * applyInitData unpacks by index. It also sets several parameter-driven fields directly.
     */
    private Object loadInitData() throws Exception {
        Object[] vector = new Object[12];

        vector[0] = ColorHelper.getRecordSet();

        vector[1] = SpecHelper.getRecordSet();

        vector[2] = SysCodeHelper.getRecordSet("EDITION");

        vector[3] = SpecHelper.getSpecValues();
        vector[4] = SpecHelper.getSpecCaptions();
        vector[5] = SpecHelper.getDefaultSpecNumber();
        // Slot 6: business types for document type PUI. It feeds typeDataSet and the PUI type
        // combo, which therefore share row order.
        vector[6] = BusinessTypeHelper.getByUserDocType(null, "PUI");

        PurchaseFair fairProxy = new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(PurchaseFair.class);

        // 只取已审核且未关闭的展销会
        ConditionTree cTree = new ConditionTree();
        cTree.setRoot(new ConditionJointNode("AND"));

        ConditionLeafNode fairTypeLeaf = new ConditionLeafNode("CHECKED",
                22, "=");
        fairTypeLeaf.setString("T");
        cTree.addChildLast(cTree.getRoot(), fairTypeLeaf);
        fairTypeLeaf = new ConditionLeafNode("CLOSED",
                22, "=");
        fairTypeLeaf.setString("F");
        // The CLOSED leaf goes in first and CHECKED last. Under an AND node the order does not
        // change the result.
        cTree.addChildFirst(cTree.getRoot(), fairTypeLeaf);

        VariantHolder outBuff = new VariantHolder();
        outBuff.value = new TransientRecordSet();
        VariantHolder fatVH = new VariantHolder();
        HashMap<String, ConditionTree> fbparams = new HashMap<String, ConditionTree>();
        fbparams.put("filter", cTree);
        fairProxy.list(fbparams, outBuff, fatVH);

        // Slot 7 holds the fair list for the fair combo.
        vector[7] = outBuff.value;

        // 默认仓库
        defaultWarehouseNum = SysParameterHelper
                .getValue("USER_DEFAULT_WAREHOUSE_NUMBER");

        Warehouse warehProxy = new RMIProxy(Consumer
                .getDefaultConsumer().getSession())
                .newStub(Warehouse.class);
        // Looks up the warehouse named by USER_DEFAULT_WAREHOUSE_NUMBER for this owner. Slot 8
        // receives the result, which may be empty.
        Object[] wparams = new Object[] { defaultWarehouseNum, ownerId };
        VariantHolder wfairVH = new VariantHolder();
        wfairVH.value = new TransientRecordSet();
        warehProxy.get(wparams, wfairVH, fatVH);

        vector[8] = wfairVH.value;

        Sat satProxy = new RMIProxy(Consumer.getDefaultConsumer()
                .getSession()).newStub(Sat.class);

        VariantHolder satVH = new VariantHolder();
        satVH.value = new TransientRecordSet();
        // Slot 9: every SAT, with no filter, used to fill satNumCombo.
        satProxy.list(null, satVH, fatVH);
        vector[9] = satVH.value;
        vector[10] = SysCodeHelper.getRecordSet("GENDER");
        RecordSet rs = SpecScopeHelper.getRecordSet();
        // Inserts a blank scope at position 0 and posts it before storing slot 11.
        Record r = rs.insert(0);
        r.getField("SPEC_SCP_ID").setString(null);
        r.getField("SPEC_SCP_NAME").setString("");
        r.post();
        vector[11] = rs;
        // DOC_BXI_UNIT_BINDING is a patterned code table. The keys PUI plus F or V select the two
        // owner-binding flags.
        PatternedCodeTable docBxiUnitBinding = new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
        bxiBindByVendee = BoolStr.getBoolean(docBxiUnitBinding.get(new String[] {"PUI", "F"}, null));
        bxiBindByVendeeV = BoolStr.getBoolean(docBxiUnitBinding.get(new String[] {"PUI", "V"}, null));
        defaultQtyEntry = BoolStr.getBoolean(SysParameterHelper.getValue("TRADE_FAIR_ORDER_DEFAULT_QUANTITY_ENTRY"));
        bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE")).get(new String[] {"PUI"}, null));
        // Also sets autoRefresh and the unbinding text, both read later by prepareItemRow.
        autoRefresh = BoolStr.getBoolean(SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"));
        assortedUnitUnbinding = SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_UNBINDING");
        return vector;
    }

    /**
     * Runs in the init hook on the array from loadInitData. It fills data sets and combos,
     * configures both two-dimensional views, and sets the input layout and spread mode.
     */
    private void applyInitData(Object initData) throws Exception {
        Object[] vector = (Object[]) initData;
        DataSetHelper.loadFromRecordSet(colorDataSet,
                (RecordSet) vector[0]);
        DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) vector[1]);
        DataSetHelper.loadFromRecordSet(editionDataSet,
                (RecordSet) vector[2]);
        DataSetHelper.loadFromRecordSet(typeDataSet,
                (RecordSet) vector[6]);
        DataSetHelper.loadFromRecordSet(genderDataSet,
                (RecordSet) vector[10]);
        DataSetHelper.loadFromRecordSet(specScopeDataSet,
                (RecordSet) vector[11]);

        // 采购数据权限字段
        partyType = SysParameterHelper
                .getValue("PURCHASE_DATA_PRIVILEGE_FIELD");

        // 是否允许负数量
        PatternedCodeTable docNegQtyAllowed = new PatternedCodeTable(
                SysParameterHelper
                        .getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"));
        String[] code = new String[] { "PUI" };
        // Looks up the PUI entry in the negative-quantity table, which the quantity and box
        // validators then follow.
        allowNegative = BoolStr.getBoolean(
                docNegQtyAllowed.get(code, null));

        // PUI类型
        Vector<CodeValue> puiTypes = new Vector<CodeValue>();
        RecordSet fairRS = (RecordSet) vector[6];
        // One CodeValue per type, with PUI_TYPE as code and DESCRIPTION as display text.
        for (int i = 0; i < fairRS.recordCount(); i++) {
            puiTypes.add(new CodeValue(fairRS.getRecord(i).getField(
                    "PUI_TYPE").getString(), fairRS.getRecord(i).getField(
                    "DESCRIPTION").getString()));
        }
        puiTypeCombo.setModel(
                new DefaultComboBoxModel<CodeValue>(puiTypes));
        // Selects the first type explicitly when there is more than one.
        if (typeDataSet.rowCount() > 1) {
            puiTypeCombo.setSelectedIndex(0);
        }

        // 设置默认的PUI类型
        if (puiTypeCombo.getSelectedItem() != null
                && ((CodeValue) puiTypeCombo.getSelectedItem()).code
                        .toString().length() != 0) {
            // Loads the flags of the initially selected type so PuiTypeControl is filled before
            // any change event.
            puiTypeControl.loadPuiType(
                    ((CodeValue) puiTypeCombo.getSelectedItem()).code
                            .toString(), typeDataSet);
        }

        //  展销会
        fairRS = (RecordSet) vector[7];
        Vector<CodeValue> fairs = new Vector<CodeValue>();
        for (int i = 0; i < fairRS.recordCount(); i++) {
            fairs.add(new CodeValue(fairRS.getRecord(i).getField(
                    "TFR_NUM").getString(), fairRS.getRecord(i)
                    .getField("TFR_NAME").getString()));
        }
        fairCombo
                .setModel(new DefaultComboBoxModel<CodeValue>(fairs));

        //设置默认的展销会
        String defaultFairNum = SysParameterHelper
                .getValue("DEFAULT_PURCHASE_FAIR_NUMBER");
        // Index of DEFAULT_PURCHASE_FAIR_NUMBER in the fair list. It stays 0 when the parameter is
        // empty or not found.
        int index = 0;
        if (defaultFairNum.length() != 0) {
            for (int i = 0; i < fairRS.recordCount(); i++) {
                if (defaultFairNum.equals(fairRS.getRecord(i).getField(
                        "TFR_NUM").getString())) {
                    index = i;
                    break;
                }
            }
        }
        final int selectIndex = index;
        // Selecting a fair fires TfrNameComboItemListener only if the selection changes, and that
        // listener clears the lines and may refresh.
        if (fairRS.recordCount() > 0)
            fairCombo.setSelectedIndex(selectIndex);

        // 头部数据显示默认仓库信息
        RecordSet outWarehRS = (RecordSet) vector[8];
        if (outWarehRS.recordCount() > 0) {
            // The default warehouse is written under ignoreChanges, so validate skips its lookup.
            // The changed listener does not check the flag and clicks refresh when a fair is
            // selected.
            ignoreChanges = true;
            try {
                masterDataSet.setBigDecimal("WAREH_ID", outWarehRS
                        .getRecord(0).getField("WAREH_ID").getNumber());
                masterDataSet.setString("WAREH_NUM", outWarehRS
                        .getRecord(0).getField("WAREH_NUM").getString());
                masterDataSet.setString("WAREH_NAME", outWarehRS
                        .getRecord(0).getField("WAREH_NAME").getString());
            } finally {
                ignoreChanges = false;
            }
        }

        RecordSet satRS = (RecordSet) vector[9];
        for (int i = 0; i < satRS.recordCount(); i++) {
            satNumCombo.addItem(satRS.getRecord(i).getField("SAT_NUM")
                    .getString());
        }
        // Multi-line spec headers grouped by SPEC_GRP_ID, with settings taken from SpecHelper.
        detailTable.setMultiLineHeaderMode(SpecHelper
                .getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // Key layout of the spread view in TdDataSet's own notation. SPEC_NUM is the expanded key
        // named below.
        detailDataSet
                .setKeyColumns(new String[] {
                        "PROD_CLS_CODE=PROD_CLS_ID;PROD_NAME;GENDER;GENDER_DESC;SPEC_SCP_ID;SPEC_SCP_NAME;PROD_CAT_ID;PROD_CAT_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE",
                        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                        "EDITION:#*=EDITION_DESC",
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                        "*=REMARKS;ROW_NUM" });
        // QTY, VAL, TAX, MKV and HLDR are spread per spec and all enabled. HLDR is set to one on
        // each loaded row by DetailDataSetLoadRowListener.
        detailDataSet.setValueColumns(new String[] { "QTY=#S", "VAL=S",
                "TAX=S", "MKV=S", "HLDR=S" });
        detailDataSet.setEnabledValueColumns(new String[] { "QTY", "VAL",
                "TAX", "MKV", "HLDR" });
        // Slots 3 and 4 define the spec values and captions that become columns. Slot 5 is the
        // default spec number.
        detailDataSet.setExpandedKeyValues((ArrayList) vector[3]);
        detailDataSet.setExpandedKeyCaptions((HashMap) vector[4]);
        detailDataSet.setExpandedKeyName("SPEC_NUM");
        detailDataSet.setDefaultExpandedKeyValue((Variant) vector[5]);

        bxiDataSet.getColumn("QTY").setReadOnly(!autoRefresh);
        bxiTable.setMultiLineHeaderMode(SpecHelper
                .getSpecHeaderMode());
        bxiTable.setHeaderFixedLineCount(SpecHelper
                .getSpecHeaderFixedLineCount());
        bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        // The box view's key layout adds EGN_STR with SAT_ID, SAT_NUM and UNIT_QTY, plus BOX and
        // the line numbers. Only QTY is spread.
        bxiDataSet2
                .setKeyColumns(new String[] {
                        "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;GENDER;GENDER_DESC;SPEC_SCP_ID;SPEC_SCP_NAME;PROD_CAT_ID;PROD_CAT_NAME;QTY_DIGIT;SPEC_GRP_ID;REQD_DATE;UNIT_PRICE;DISC_RATE;FNL_PRICE;TAX_RATE;MK_UNIT_PRICE;BXI_UNIT_CODE;BXI_UNIT_NAME",
                        "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                        "EDITION:#*=EDITION_DESC",
                        "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
                        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                        "*=BOX;REMARKS;LINE_NUM;MAX_LINE_NUM" });
        bxiDataSet2.setValueColumns(new String[] { "QTY=#S" });
        bxiDataSet2.setEnabledValueColumns(new String[] { "QTY" });
        bxiDataSet2.setExpandedKeyValues((ArrayList) vector[3]);
        bxiDataSet2.setExpandedKeyCaptions((HashMap) vector[4]);
        bxiDataSet2.setExpandedKeyName("SPEC_NUM");
        bxiDataSet2.setDefaultExpandedKeyValue((Variant) vector[5]);
        // Leaves QTY editable whatever the earlier autoRefresh-based call set.
        bxiDataSet.getColumn("QTY").setReadOnly(false);
        // Typed product codes are upper-cased as they are entered.
        inputField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));

        // Applies the same layout as QtyInputFieldCheckItemListener directly, in case setSelected
        // causes no change event.
        if (defaultQtyEntry) {
            focusQtyCheckBox.setSelected(true);
            GridBagLayout grid;
            grid = (GridBagLayout) inputPanel.getLayout();
            grid.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
            qtyLabel.setVisible(true);
            qtyField.setVisible(true);
            inputHintLabel.setVisible(true);
        } else {
            focusQtyCheckBox.setSelected(false);
            GridBagLayout grid;
            grid = (GridBagLayout) inputPanel.getLayout();
            grid.columnWidths = new int[] { 5, 0, 0, 5, 0, 5 };
            qtyLabel.setVisible(false);
            qtyField.setVisible(false);
            inputHintLabel.setVisible(false);
        }

        // Hides the box unit code and name columns when the parameter is off.
        if (!bxiUnitVisible) {
            bxiDataSet2.getColumn("BXI_UNIT_CODE").setVisible(0);
            bxiDataSet2.getColumn("BXI_UNIT_NAME").setVisible(0);
        }
        // 自动分配
        spreadCheckBox.setSelected(true);
    }

    /**
     * Checks the PURCHASE_FAIR_ORDER privilege on the worker thread and stores the result in
     * exitPending. The init hook closes the frame when it is false.
     */
    private void checkPrivilege() throws Exception {
        VariantHolder outBuff = new VariantHolder();
        exitPending = SysUserPaHelper.validate(null, "PURCHASE_FAIR_ORDER",
                Global.UNKNOWN_ID, outBuff);
    }

    /**
     * Central enable and visibility routine, ignored off the event thread. It refreshes the fair
     * filter, toggles actions by the edit lock and switches cards.
     */
    private void refreshControlStates() {
        if(!SwingUtilities.isEventDispatchThread()) return;
        updateFairFilter();
        DataSet dataSet = detailDataSet2;
        if (bxiView) {
            dataSet = bxiDataSet;
        }
        boolean open = dataSet.isOpen();
        boolean locked = isEditLocked();
        boolean refreshEnabled = !locked;

        // 状态变化时先置反再设置, 以触发属性变更
        if (refreshAction.isEnabled() != refreshEnabled) {
            refreshAction.setEnabled(!refreshEnabled);
            refreshAction.setEnabled(refreshEnabled);
        }

        if (open) {
            // With an open data set, save and cancel are enabled exactly when edits are locked.
            // With a closed one they are forced off.
            if (saveAction.isEnabled() != locked) {
                saveAction.setEnabled(!locked);
                saveAction.setEnabled(locked);
            }
            if (cancelAction.isEnabled() != locked) {
                cancelAction.setEnabled(!locked);
                cancelAction.setEnabled(locked);
            }
        } else {
            if (saveAction.isEnabled()) {
                saveAction.setEnabled(true);
                saveAction.setEnabled(false);
            }
            if (cancelAction.isEnabled()) {
                cancelAction.setEnabled(true);
                cancelAction.setEnabled(false);
            }
        }

        // The header selectors and the warehouse field are editable only while nothing is pending.
        fairNumField.setEditable(!isEditLocked());
        actionButton.setEnabled(!isEditLocked());

        // 展销会选择、PUI类型变更、生成样单
        fairCombo.setEnabled(!isEditLocked());
        puiNumCombo.setEnabled(!isEditLocked());
        puiTypeCombo.setEnabled(!isEditLocked());
        // Generate needs a warehouse, a fair code and an empty intent combo.
        buildIntentAction.setEnabled(masterDataSet.getString("WAREH_NUM").length() != 0
                && fairCombo.getSelectedItem() != null
                && ((CodeValue) fairCombo.getSelectedItem()).code.toString().length() != 0
                && puiNumCombo.getItemCount() == 0);
        // Overrides the lock-based setting just above: the PUI type stays selectable only while no
        // intent number is set.
        puiTypeCombo.setEnabled(masterDataSet.getString(
                "PUI_NUM").length() == 0);

        // The box view cannot be spread. Unselecting the check box here fires its listener, which
        // rebinds the detail table.
        if (bxiView && spreadCheckBox.isSelected()) {
            spreadCheckBox.setSelected(false);
        }
        spreadCheckBox.setEnabled(! bxiView);

        if (bxiView) {
            (( ( CardLayout )cardPanel.getLayout() )).show (cardPanel, bxiPanel.getName());
        } else {
            (( ( CardLayout )cardPanel.getLayout() )).show (cardPanel, detailPanel.getName());
        }

        // Duplicating and removing box lines need at least one box row.
        bxiDittoAction.setEnabled(bxiDataSet2.getRowCount() > 0);
        bxiRemoveAction.setEnabled(bxiDataSet2.getRowCount() > 0);
        bottomPanel.setVisible(bxiView);
    }

    private boolean isEditLocked() {
        return editLocked;
    }

    /**
     * Only a real change of the flag triggers a refresh, so repeated edit events cost nothing
     * extra.
     */
    private void applyEditLocked(boolean editLocked) {
        if (this.editLocked == editLocked) {
            return;
        }
        this.editLocked = editLocked;
        refreshControlStates();
    }

    /**
     * Called from the box updating event. It copies QTY$SUM into UNIT_QTY and rewrites EGN_STR,
     * binding it to an owner according to the parameters.
     */
    private void prepareItemRow(DataSet dataSet, ReadWriteRow row,
            ReadRow readRow) throws Exception {
        if (dataSet == bxiDataSet2) {
            if (!this.autoRefresh && row.isNull("SAT_ID")) {
                // Without autoRefresh every row needs an assortment, so a missing SAT_ID raises a
                // required-column error on SAT_NUM.
                throw new ColumnRequiredException(row.getColumn("SAT_NUM"), this.bxiTable);
            }
            row.setBigDecimal("UNIT_QTY", row.getBigDecimal("QTY$SUM"));
            String rawEigenStr = row.getString("EGN_STR");
            // Free rows, those without SAT_ID, compute the string from the spec columns.
            // Assortment rows take the stored string without its owner.
            String eigenStr = row.isNull("SAT_ID") ? SpecHelper.calculateEigenString(row, "SPEC_GRP_ID", "QTY") : SpecHelper.stripEigenStringOwner(rawEigenStr);
            BigDecimal eigenStrOwner = SpecHelper.getEigenStringOwner(rawEigenStr);
            // Rebinds when the string has no owner. It also rebinds when the unbinding text is
            // set, is not N, and is either not S or the owner is ownerId. In any other case the
            // string keeps its existing owner, so text S with a foreign owner leaves it alone.
            if (eigenStrOwner == null || this.assortedUnitUnbinding != null && ! this.assortedUnitUnbinding.equalsIgnoreCase("N") && (!this.assortedUnitUnbinding.equalsIgnoreCase("S") || eigenStrOwner.compareTo(ownerId) == 0)) {
                if (row.isNull("SAT_ID")) {
                    // 检查封箱明细自由品数目
                    SpecHelper.checkFreeBxi(row.getBigDecimal("UNIT_QTY"));
                    if (this.bxiBindByVendeeV) {
                        // The vendee comes from the first intent header record, or ownerId when
                        // that record set is empty.
                        eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, this.optionRecordSet.recordCount() > 0 ? this.optionRecordSet.getRecord(0).getField("VENDEE_ID").getNumber() : ownerId);
                    }
                } else if (this.bxiBindByVendee) {
                    eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, this.optionRecordSet.recordCount() > 0 ? this.optionRecordSet.getRecord(0).getField("VENDEE_ID").getNumber() : ownerId);
                }
            } else {
                eigenStr = SpecHelper.bindEigenStringOwner(eigenStr, eigenStrOwner);
            }
            row.setString("EGN_STR", eigenStr);
        }
    }

    /**
     * Rejects zero or negative box counts unless negatives are allowed. A null value passes.
     */
    private class BxiDataSetBoxColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (!newValue.isNull() && !allowNegative && newValue.getBigDecimal().compareTo(BigDecimal.ZERO) <= 0)
                throw new DataSetException(MessageFormat.format(
                        DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                        DataModel.getDefault().getCaption("PSI_BXI.BOX"), 0));
        }
    }

    /**
     * When PROD_CODE changes on a box row, looks the product up and copies its ids and attributes.
     * An empty code nulls them all.
     */
    private class BxiDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
            if (ignoreChanges) {
                return;
            }
            String prodCode = value.getString();

            if (prodCode.length() == 0) {
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_CLS_CODE");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");
                dataSet.setAssignedNull("SPEC_ID");
                dataSet.setAssignedNull("EDITION");
            } else {
                // Reuses currentProduct when its code already matches. Otherwise it asks
                // ProductHelper with the fair filter and replaces the typed code with the stored
                // one.
                if (currentProduct == null
                        || !currentProduct.getField("PROD_CODE").getString().equals(prodCode)) {
                    VariantHolder o = new VariantHolder();

                    o.value = new TransientRecordSet();

                    VariantHolder e = new VariantHolder();

                    if (!ProductHelper.getByNumberEr(fairType, fairFilter, prodCode, true,
                            PurchaseFairOrderFrame.this, o, e)) {
                        throw new Exception((String) e.value);
                    }
                    currentProduct = ((RecordSet) o.value).getRecord(0);
                    value.setString(currentProduct.getField("PROD_CODE").getString());
                }
                try {
                    dataSet.setBigDecimal("PROD_ID", currentProduct.getField("PROD_ID").getNumber());
                    dataSet.setBigDecimal("PROD_CLS_ID", currentProduct.getField("PROD_CLS_ID")
                            .getNumber());
                    dataSet.setString("PROD_CLS_CODE", currentProduct.getField("PROD_CLS_CODE")
                            .getString());
                    dataSet.setString("PROD_NAME", currentProduct.getField("PROD_NAME").getString());
                    dataSet.setBigDecimal("QTY_DIGIT", currentProduct.getField("QTY_DIGIT")
                            .getNumber());
                    dataSet.setBigDecimal("COLOR_ID", currentProduct.getField("COLOR_ID")
                            .getNumber());
                    dataSet.setString("SPEC_GRP_ID", currentProduct.getField("SPEC_GRP_ID")
                            .getString());
                    dataSet.setBigDecimal("SPEC_ID", currentProduct.getField("SPEC_ID").getNumber());
                    dataSet.setString("EDITION", currentProduct.getField("EDITION").getString());
                    // Prices are copied from the current row of bxiDataSet2, not from the product.
                    dataSet.setBigDecimal("UNIT_PRICE", bxiDataSet2.getBigDecimal("UNIT_PRICE"));
                    dataSet.setBigDecimal("DISC_RATE", bxiDataSet2.getBigDecimal("DISC_RATE"));
                    dataSet.setBigDecimal("FNL_PRICE", bxiDataSet2.getBigDecimal("FNL_PRICE"));
                    dataSet.setBigDecimal("MK_UNIT_PRICE", bxiDataSet2.getBigDecimal("MK_UNIT_PRICE"));
                    dataSet.setBigDecimal("TAX_RATE", bxiDataSet2.getBigDecimal("TAX_RATE"));
                } finally {
                    // Cleared even on failure, so the next change looks the product up again.
                    currentProduct = null;
                }
            }
        }
    }

    /**
     * Box quantity rules: a change recomputes the row amounts, and validation rounds to QTY_DIGIT.
     */
    private class BxiDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant newValue) {
            recalcRowAmounts(column);
        }

        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (!newValue.isNull()) {
                // Rounds half up to the row's QTY_DIGIT, so 1.6 with QTY_DIGIT 0 becomes 2. Zero
                // and negative values are then rejected whatever allowNegative says.
                newValue.setBigDecimal(
                        newValue.getBigDecimal().setScale(dataSet.getBigDecimal("QTY_DIGIT").intValue(), 4));
                if (newValue.getBigDecimal().compareTo(BigDecimal.ZERO) <= 0)
                    throw new DataSetException(MessageFormat.format(
                            DataModel.getDefault().getSentence("MSG_VALUE1_MUST_BE_GREATER_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("PSI_DTL.QTY"), 0));
            }
        }
    }

    /**
     * Appends a copy of the current box line without its assortment, so the same product can take
     * another box mix.
     */
    private class BxiDittoAction extends AbstractAction {
        public BxiDittoAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            try {
                DataRow currentRow = new DataRow(bxiDataSet2);

                bxiDataSet2.getDataRow(currentRow);

                // Builds a record format matching bxiDataSet2's columns so the row can round-trip
                // through a Record.
                RecordFormat bxiFormat = new RecordFormat("@");

                DataSetHelper.saveMetaToRecordFormat(bxiDataSet2, bxiFormat);

                Record record = new Record(bxiFormat);

                DataSetHelper.saveRowToRecord(currentRow, record);
                // Copies nothing from a line that has neither an assortment number nor a nonzero
                // box count.
                if (record.getField("SAT_NUM").getString().length() == 0
                        && record.getField("BOX").getNumber().compareTo(BigDecimal.ZERO) == 0) {
                    return;
                }
                record.getField("SAT_ID").clear();
                record.getField("SAT_NUM").clear();
                // Goes to the last row so that the copy, inserted after the cursor, lands at the
                // end.
                if (!bxiDataSet2.atLast()) {
                    bxiDataSet2.last();
                }
                bxiDataSet2.insertRow(false);
                DataSetHelper.loadRowFromRecord(bxiDataSet2, record);
            } catch (DataSetException ex) {
                // Errors are routed to the global exception listeners when any exist and rethrown
                // otherwise.
                if (DataSetException.getExceptionListeners() == null) {
                    throw ex;
                }
                DataSetException.getExceptionListeners().dispatch(
                        new ExceptionEvent(bxiDataSet2, bxiTable, ex));
            }
        }
    }

    private class BxiRemoveAction extends AbstractAction {
        public BxiRemoveAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);

            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent e) {
            // Requires a selected row in the box table.
            if (bxiTable.getSelectedRowCount() <= 0) {
                return;
            }
            int row = bxiDataSet2.getRow();

            // A cloned view counts matching lines without moving bxiDataSet2's cursor.
            DataSetView dsv = bxiDataSet2.cloneDataSetView();

            dsv.goToRow(row);
            String prodClsCode = dsv.getString("PROD_CLS_CODE");
            BigDecimal colorID = dsv.getBigDecimal("COLOR_ID");
            String edition = dsv.getString("EDITION");
            int prodCount = 0;

            // A line is only removed when another line holds the same product, color and edition.
            dsv.first();
            while (dsv.inBounds()) {
                // The pre-increment runs only when product, color and edition all match, and the
                // scan stops at two. For example, two red lines of the same product and edition
                // give 2 and allow the delete.
                if (prodClsCode.equals(dsv.getString("PROD_CLS_CODE"))
                        && colorID.compareTo(dsv.getBigDecimal("COLOR_ID")) == 0
                        && edition.equals(dsv.getString("EDITION")) && ++prodCount >= 2) {
                    break;
                }
                dsv.next();
            }
            if (prodCount > 1) {
                bxiDataSet2.goToRow(row);
                bxiDataSet2.deleteRow();
            }
        }
    }

    /**
     * Enter writes the chosen assortment to SAT_NUM of the current box row, whose validation
     * expands it into spec quantities, then moves to the quantity field.
     */
    private class BxiSatNumComboKeyListener extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER && bxiDataSet2.getRowCount() > 0
                    && bxiEnabled) {
                if (bxiTable.getSelectedRow() < 0) {
                    return;
                }
                bxiDataSet2.setString("SAT_NUM", (String) satNumCombo.getSelectedItem());
                qtyField.requestFocusInWindow();
            }
        }
    }

    /**
     * Keeps the box footer labels and header totals in step with BOX and spec quantity edits, and
     * resolves SAT_NUM to an assortment.
     */
    private class BxiTdDataSetColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column, Variant value) {
            if (column.getColumnName().equals("BOX")) {
                // A null box value is stored as null and totals are left unchanged.
                if (value.getBigDecimal() == null) {
                    dataSet.setAssignedNull("BOX");
                    return;
                }
                int curRow = dataSet.getRow();
                DataSetView dsv = dataSet.cloneDataSetView();
                // The box total is the new value plus BOX of every other row. A new 3 with others
                // at 2 and 5 shows 10.
                BigDecimal totalBox = BigDecimal.ZERO.add(value.getBigDecimal());

                for (int i = 0; i < dsv.rowCount(); ++i) {
                    if (i != curRow) {
                        dsv.goToRow(i);
                        totalBox = totalBox.add(dsv.getBigDecimal("BOX"));
                    }
                }
                boxCountLabel.setText(totalBox.toString());

                // A row with no assortment and no spec quantities contributes nothing, so the
                // quantity and value totals stay as they are.
                boolean emptyAssort = true;
                for (int i = 0; i < dataSet.columnCount(); ++i) {
                    if (dataSet.getColumn(i).getColumnName().startsWith("QTY$")
                            && !dataSet.getColumn(i).getColumnName().equals("QTY$SUM")
                            && !dataSet.isNull(dataSet.getColumn(i).getColumnName())) {
                        emptyAssort = false;
                    }
                }
                if (dataSet.isNull("SAT_ID") && emptyAssort) {
                    return;
                }

                // Posts the underlying box set before the totals are recomputed from the clone.
                bxiDataSet.post();

                BigDecimal newTotalQty = BigDecimal.ZERO;
                BigDecimal newTotalValue = BigDecimal.ZERO;
                // The previous totals are parsed from the labels, which must hold plain numbers.
                // The header then moves by the difference.
                BigDecimal oldTotalQty = new BigDecimal(totalQtyLabel.getText());
                BigDecimal oldTotalValue = new BigDecimal(totalValueLabel.getText());

                for (int i = 0; i < dsv.rowCount(); ++i) {
                    dsv.goToRow(i);
                    if (i == curRow) {
                        // Row quantity is QTY$SUM times BOX, using the new BOX on the edited row,
                        // and value multiplies in FNL_PRICE. For example, 12 per box, 3 boxes and
                        // price 10 give 36 and 360.
                        newTotalQty = newTotalQty.add(dsv.getBigDecimal("QTY$SUM").multiply(
                                value.getBigDecimal()));
                        newTotalValue = newTotalValue.add(dsv.getBigDecimal("QTY$SUM").multiply(
                                value.getBigDecimal()).multiply(dsv.getBigDecimal("FNL_PRICE")));
                    } else {
                        newTotalQty = newTotalQty.add(dsv.getBigDecimal("QTY$SUM").multiply(
                                dsv.getBigDecimal("BOX")));
                        newTotalValue = newTotalValue.add(dsv.getBigDecimal("QTY$SUM").multiply(
                                dsv.getBigDecimal("BOX")).multiply(dsv.getBigDecimal("FNL_PRICE")));
                    }
                }
                totalQtyLabel.setText(newTotalQty.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
                totalValueLabel.setText(newTotalValue.setScale(2, BigDecimal.ROUND_HALF_UP)
                        .toString());

                // The header moves by new minus old, so other contributions remain. TTL_QTY 100
                // with the label going from 36 to 48 becomes 112.
                masterDataSet.setBigDecimal("TTL_QTY",
                        masterDataSet.getBigDecimal("TTL_QTY").add(newTotalQty.subtract(oldTotalQty)));
                masterDataSet.setBigDecimal("TTL_VAL",
                        masterDataSet.getBigDecimal("TTL_VAL").add(
                                newTotalValue.subtract(oldTotalValue)));
            } else if (column.getColumnName().startsWith("QTY$")
                    && !column.getColumnName().equals("QTY$SUM")) {
                // Spec quantity edit: the change in QTY$SUM times BOX adjusts the labels and the
                // header.
                BigDecimal oldTotalQty = new BigDecimal(totalQtyLabel.getText());
                BigDecimal oldTotalValue = new BigDecimal(totalValueLabel.getText());
                BigDecimal oldTotalQty$Sum = dataSet.getBigDecimal("QTY$SUM");
                BigDecimal newTotalQty$Sum = BigDecimal.ZERO;
                BigDecimal newTotalQty = BigDecimal.ZERO;
                BigDecimal newTotalValue = BigDecimal.ZERO;

                // Posts the view, then sums every QTY$ column except QTY$SUM. A sum that was 10
                // and is now 12 with 3 boxes gives a delta of 6.
                bxiDataSet2.post();
                for (int i = 0; i < dataSet.getColumnCount(); ++i) {
                    if (dataSet.getColumn(i).getColumnName().startsWith("QTY$")
                            && !dataSet.getColumn(i).getColumnName().equals("QTY$SUM")) {
                        newTotalQty$Sum = newTotalQty$Sum.add(dataSet.getBigDecimal(dataSet.getColumn(
                                i).getColumnName()));
                    }
                }
                BigDecimal delta = newTotalQty$Sum.subtract(oldTotalQty$Sum).multiply(
                        bxiDataSet2.getBigDecimal("BOX"));
                BigDecimal deltaValue = delta.multiply(dataSet.getBigDecimal("FNL_PRICE"));

                totalQtyLabel.setText(oldTotalQty.add(delta).setScale(0, BigDecimal.ROUND_HALF_UP)
                        .toString());
                totalValueLabel.setText(oldTotalValue.add(deltaValue).setScale(2,
                        BigDecimal.ROUND_HALF_UP).toString());

                masterDataSet.setBigDecimal("TTL_QTY", masterDataSet.getBigDecimal("TTL_QTY")
                        .add(delta));
                masterDataSet.setBigDecimal("TTL_VAL",
                        masterDataSet.getBigDecimal("TTL_VAL").add(deltaValue));

                // A manual spec change on an assortment row clears SAT_ID and SAT_NUM, turning it
                // into a free row.
                if (!dataSet.isNull("SAT_ID")
                        && (value.getBigDecimal().compareTo(dataSet.getBigDecimal(column
                                .getColumnName())) != 0 || value.isNull() != dataSet.isNull(column
                                .getColumnName()))) {
                    dataSet.setAssignedNull("SAT_ID");
                    dataSet.setAssignedNull("SAT_NUM");
                }
            }
        }

        public void validate(DataSet dataSet, Column column, Variant value) {
            // SAT_NUM validation clears SAT_ID first. A non-empty number then loads that
            // assortment for the row's spec group and writes its spec quantities, id and eigen
            // string.
            if (column.getColumnName().equals("SAT_NUM")) {
                dataSet.setAssignedNull("SAT_ID");
                if (value.getString().length() == 0) {
                    return;
                }
                Record satRecord = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"), value
                        .getString());
                String egnStr = satRecord.getField("EGN_STR").getString();

                SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
                dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
                dataSet.setString("EGN_STR", egnStr);
            } else if (column.getColumnName().equals("BOX")) {
                // BOX validation updates the box total label before the value is stored, using the
                // same summing as the changed handler.
                if (value.getBigDecimal() == null) {
                    dataSet.setAssignedNull("BOX");
                    return;
                }
                int curRow = dataSet.getRow();
                DataSetView dsv = dataSet.cloneDataSetView();
                BigDecimal totalBox = BigDecimal.ZERO.add(value.getBigDecimal());

                for (int i = 0; i < dsv.rowCount(); ++i) {
                    if (i != curRow) {
                        dsv.goToRow(i);
                        totalBox = totalBox.add(dsv.getBigDecimal("BOX"));
                    }
                }
                boxCountLabel.setText(totalBox.toString());
            }
        }
    }

    /**
     * Sets HLDR to one on every loaded detail row. HLDR is one of the spread view's value columns.
     */
    private class DetailDataSetLoadRowListener implements LoadRowListener {
        public void loadRow(int rowIndex, ReadWriteRow readWriteRow) {
            readWriteRow.setBigDecimal("HLDR", BigDecimal.ONE);
        }
    }

    /**
     * When the spread keys of a box row change, resolves class, color, spec number and edition to
     * a PROD_CODE, whose own listener then fills in the product.
     */
    private class BxiTdDataSetTdKeysValidateListener implements
            TdKeysValidateListener {
        public void validate(TdDataSet tdds, ReadWriteRow rowBuffer) {
            // An empty class code or spec number clears PROD_CODE and skips the lookup.
            if ( (rowBuffer.getString("PROD_CLS_CODE").length() == 0) ||
                    (rowBuffer.getString("SPEC_NUM").length() == 0)) {
                tdds.getDataSet().setAssignedNull("PROD_CODE");
                return;
            }
            VariantHolder rsh = new VariantHolder();
            rsh.value = new TransientRecordSet();
            VariantHolder messageVH = new VariantHolder();
            try {
                if (!ProductHelper.getByNumberEr(fairType, fairFilter,
                                                                                 new Object[] {
                                                                                 rowBuffer.getString("PROD_CLS_CODE"),
                                                                                 rowBuffer.getString("COLOR_CODE"),
                                                                                 "#" + rowBuffer.getString("SPEC_NUM"),
                                                                                 rowBuffer.getString("EDITION")},
                                                                                 false, null, rsh, messageVH)) {
                    throw new Exception( (String) messageVH.value);
                }
                productRecord = ( (RecordSet) rsh.value).getRecord(0);
                tdds.getDataSet().setString("PROD_CODE",
                                                                        productRecord.getField("PROD_CODE").
                                                                        getString());
            }
            catch (Exception ex) {
                // Lookup failures surface as a DataSetException carrying the server message.
                throw new DataSetException(ex.getMessage());
            }
        }
    }

    /**
     * Handles Left and Right on the detail table by selecting a column found among spec quantity
     * columns, BOX or QTY, depending on the mode.
     */
    private class DetailTableKeyListener extends KeyAdapter {
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_LEFT) {
                if (bxiEnabled) {
                    int c = bxiTable.getSelectedColumn();
                    if (c < 0) {
                        c = bxiTable.getColumnCount() - 1;
                    }
                    int nextCol = -1;
                    for (int i = c - 1; i >= 0; i--) {
                        String name = ((DBTableModel) detailTable.getModel()).getColumn((
                                detailTable.getColumnModel().getColumn(i).getModelIndex())).
                                getColumnName();
                        if ( ( (name.startsWith("QTY$")) && !(name.equals("QTY$SUM"))) ||
                                name.equals("BOX")) {
                            nextCol = i;
                            break;
                        }
                    }
                    if (nextCol >= 0) {
                        bxiTable.changeSelection(bxiTable.getDataSet().getRow(), nextCol,
                                                                         false, false);
                    }
                }
                else {
                    int c = detailTable.getSelectedColumn();
                    if (c < 0) {
                        c = detailTable.getColumnCount() - 1;
                    }
                    int nextCol = -1;
                    // When spread, the scan looks for QTY$ columns other than QTY$SUM. Otherwise
                    // it looks for QTY.
                    if (spreadCheckBox.isSelected()) {
                        for (int i = c - 1; i >= 0; i--) {
                            String name = ( (DBTableModel) detailTable.getModel()).getColumn((
                                    detailTable.getColumnModel().getColumn(i).getModelIndex())).
                                    getColumnName();
                            if ( (name.startsWith("QTY$")) && !(name.equals("QTY$SUM"))) {
                                nextCol = i;
                                break;
                            }
                        }
                    }
                    else {
                        for (int i = 0; i < detailTable.getColumnCount(); i++) {
                            if ( ( ( (DBTableModel) detailTable.getModel()).getColumn((
                                    detailTable.getColumnModel().getColumn(i).getModelIndex()))).
                                    getColumnName().equals(
                                    "QTY")) {
                                nextCol = i;
                                break;
                            }
                        }
                    }
                    if (nextCol >= 0) {
                        detailTable.changeSelection(detailTable.getDataSet().getRow(),
                                                                                nextCol + 1,
                                                                                false, false);
                    }
                }
            }
            else if (e.getKeyCode() == KeyEvent.VK_RIGHT) { {
                if (bxiEnabled) {
                    int c = bxiTable.getSelectedColumn();
                    if (c < 0) {
                        c = 0;
                    }
                    int nextCol = -1;
                    for (int i = c + 1; i < bxiTable.getColumnCount(); i++) {
                        String name = ( (DBTableModel) detailTable.getModel()).getColumn((
                                detailTable.getColumnModel().getColumn(i).getModelIndex())).
                                getColumnName();
                        if ( ( (name.startsWith("QTY$")) && !(name.equals("QTY$SUM"))) ||
                                name.equals("BOX")) {
                            nextCol = i;
                            break;
                        }
                    }
                    if (nextCol >= 0) {
                        bxiTable.changeSelection(bxiTable.getDataSet().getRow(), nextCol, false, false);
                    }
                }
                else {
                    int c = detailTable.getSelectedColumn();
                    if (c < 0) {
                        c = 0;
                    }
                    int nextCol = -1;
                    if (spreadCheckBox.isSelected()) {
                        for (int i = c + 1; i < detailTable.getColumnCount(); i++) {
                            String name = ( (DBTableModel) detailTable.getModel()).getColumn((
                                    detailTable.getColumnModel().getColumn(i).getModelIndex())).
                                    getColumnName();
                            if ( (name.startsWith("QTY$")) && !(name.equals("QTY$SUM"))) {
                                nextCol = i;
                                break;
                            }
                        }
                    }
                    else {
                        for (int i = 0; i < detailTable.getColumnCount(); i++) {
                            if ( ( ( (DBTableModel) detailTable.getModel()).getColumn((
                                    detailTable.getColumnModel().getColumn(i).getModelIndex()))).
                                    getColumnName().equals(
                                    "QTY")) {
                                nextCol = i;
                                break;
                            }
                        }
                    }
                    if (nextCol >= 0) {
                        detailTable.changeSelection(detailTable.getDataSet().getRow(),
                                                                                nextCol - 1,
                                                                                false, false);
                    }
                }
            }
      
            }
        }
    }

    /**
     * Rules for detail QTY. Validation rounds half up to QTY_DIGIT and rejects negatives unless
     * allowed, so zero passes. A change refreshes the row amounts, footers and header.
     */
    private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet ds, Column column, Variant newValue) {
            if (!newValue.isNull()) {
                BigDecimal value = newValue.getBigDecimal();
                value = value.setScale(ds.getBigDecimal("QTY_DIGIT").intValue(),
                                                             BigDecimal.ROUND_HALF_UP);
                newValue.setBigDecimal(value);
                value = newValue.getBigDecimal();
                if (!allowNegative) {
                    if (value.compareTo(BigDecimal.ZERO) < 0) {
                        throw new DataSetException(MessageFormat.format(DataModel.getDefault().
                                getSentence("MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                                DataModel.getDefault().
                                getCaption("PSI_DTL.QTY"), Integer.valueOf(0)));
                    }
                }
            }
        }

        public void changed(DataSet ds, Column column, Variant oldValue) {
            // Aggregated sums are read before the row is posted and serve as the baseline for the
            // header adjustment.
            BigDecimal qtySum = detailDataSet2.getBigDecimal("QTY_SUM");
            BigDecimal valSum = detailDataSet2.getBigDecimal("VAL_SUM");
            recalcRowAmounts(column);
            BigDecimal masterQtySum = BigDecimal.ZERO;
            BigDecimal masterValSum = BigDecimal.ZERO;
            detailDataSet2.post();
            // Sums QTY and VAL of every row through a clone, leaving the cursor where it is.
            DataSetView catalogDataSetView = detailDataSet2.cloneDataSetView();
            for (catalogDataSetView.first(); catalogDataSetView.inBounds();
                     catalogDataSetView.next()) {
                masterQtySum = masterQtySum.add(catalogDataSetView.getBigDecimal("QTY"));
                masterValSum = masterValSum.add(catalogDataSetView.getBigDecimal("VAL"));
            }
            detailQtySumValue.setText(masterQtySum.toString());
            detailValSumValue.setText(masterValSum.toString());
            // The header moves by the new sum minus the old. A sum going from 40 to 45 adds 5 to
            // TTL_QTY.
            masterDataSet.setBigDecimal("TTL_QTY",
                                                                    masterDataSet.getBigDecimal("TTL_QTY").add(masterQtySum.subtract(qtySum)));
            masterDataSet.setBigDecimal("TTL_VAL",
                                                                    masterDataSet.getBigDecimal("TTL_VAL").
                                                                    add(masterValSum.
                                                                            subtract(valSum)));
        }
    }

    /**
     * When PUI_NUM changes, clears the lines, loads the intent header, aligns the PUI type and box
     * mode, and sets the header totals.
     */
    private class OptionDataSetPuiNumColumnChangeListener extends
            ColumnChangeAdapter {
        public void changed(DataSet ds, Column column, Variant value) {
            if (ignoreChanges) {
                return;
            }
            // Clears the sets of the current mode before bxiEnabled is updated from the new
            // intent.
            if (bxiEnabled) {
                bxiDataSet.empty();
                bxiDataSet.reset();
                bxiDataSet2.empty();
                bxiDataSet2.reset();
            }
            else {
                detailDataSet2.empty();
                detailDataSet2.reset();
            }
            prodClsDataSet.empty();
            prodClsDataSet.reset();
            // An empty number leaves everything cleared and only refreshes the controls.
            if (value.toString().length() == 0) {
                refreshControlStates();
                return;
            }
            final PurchaseIntent intent = (new RMIProxy(Consumer.
                    getDefaultConsumer().getSession())).newStub(PurchaseIntent.class);
            VariantHolder rsh = new VariantHolder();
            rsh.value = new TransientRecordSet[] {new TransientRecordSet(),
                    new TransientRecordSet(),
                    new TransientRecordSet()};
            VariantHolder messageVH = new VariantHolder();
            try {
                // Calls the server synchronously on the listener's thread. A failure is shown and
                // returns with the data sets already empty.
                if (!intent.get(new Object[] {ownerId, value.toString()}, rsh, messageVH)) {
                    throw new Exception( (String) messageVH.value);
                }
            }
            catch (Exception ex) {
                JOptionPane.showMessageDialog(PurchaseFairOrderFrame.this,
                                                                            ex.getMessage(), getTitle(),
                                                                            javax.swing.JOptionPane.ERROR_MESSAGE);
                return;
            }
            if (optionRecordSet != null) {
                optionRecordSet.clear();
                optionRecordSet = null;
            }
            optionRecordSet = ( (RecordSet[]) rsh.value)[0];
            int l = 0;
            // Finds the intent's PUI type in typeDataSet and defaults to index 0. The combo and
            // the data set share row order, so the index carries over.
            for (int i = 0; i < typeDataSet.getRowCount(); i++) {
                typeDataSet.goToRow(i);
                if (typeDataSet.getString("PUI_TYPE").equals(optionRecordSet.getRecord(0).getField("PUI_TYPE").getString())) {
                    l = i;
                    break;
                }
            }
            // Selecting the type fires its listener. With PUI_NUM already set, that listener
            // neither refreshes nor changes bxiEnabled.
            puiTypeCombo.setSelectedIndex(l);
            // bxiEnabled follows the intent and overrides the type's default.
            bxiEnabled = BoolStr.getBoolean(optionRecordSet.getRecord(0).getField("BXI_ENABLED").
                                                                            getString());
            // With a number set, both branches copy the intent's TTL_QTY and TTL_VAL into the
            // header.
            if (masterDataSet.getString("PUI_NUM").length() > 0) {
                if (bxiEnabled) {
                    masterDataSet.setBigDecimal("TTL_QTY",
                                                                            optionRecordSet.getRecord(0).getField(
                            "TTL_QTY").getNumber());
                    masterDataSet.setBigDecimal("TTL_VAL",
                                                                            optionRecordSet.getRecord(0).getField(
                            "TTL_VAL").getNumber());
                }
                else {
                    masterDataSet.setBigDecimal("TTL_QTY",
                                                                            optionRecordSet.getRecord(0).getField(
                            "TTL_QTY").getNumber());
                    masterDataSet.setBigDecimal("TTL_VAL",
                                                                            optionRecordSet.getRecord(0).getField(
                            "TTL_VAL").getNumber());
                }
            }
            else {
                masterDataSet.setAssignedNull("TTL_QTY");
                masterDataSet.setAssignedNull("TTL_VAL");
            }
            // Box intents turn spreading off and other intents turn it on, which rebinds the
            // detail table.
            spreadCheckBox.setSelected(!bxiEnabled);
            refreshControlStates();
        }
    }

    /**
     * Discards unsaved line edits and restores the header totals.
     */
    private class CancelAction extends AbstractAction {
        public CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
            if (!Beans.isDesignTime()) {
                putValue("SmallIcon",
                                 new ImageIcon(getClass().getClassLoader().
                                                             getResource("com/jalratro/workbench/resources/buttons/cancel.png")));
            }
            putValue(Action.SHORT_DESCRIPTION,
                             DataModel.getDefault().getCaption("CANCEL"));
        }

        public void actionPerformed(ActionEvent e) {
            // Runs only while edits are locked and no worker call is in progress.
            if (!isEditLocked() || !wireWorker.isIdle()) {
                return;
            }
            if (bxiEnabled) {
                if (!bxiDataSet2.isOpen()) {
                    return;
                }
                ignoreChanges = true;
                try {
                    // Rolls back under ignoreChanges so the revert does not raise the lock again.
                    bxiDataSet2.cancel();
                    bxiDataSet2.reset();
                }
                finally {
                    ignoreChanges = false;
                }
                if (!bxiDataSet2.isEmpty()) {
                    // Restores a usable cursor: the first row at or before the start, the previous
                    // row at the end marker, otherwise the same row.
                    if (bxiDataSet2.getLongRow() <= 0) {
                        bxiDataSet2.first();
                    }
                    else if (bxiDataSet2.getLongRow() == Long.MAX_VALUE) {
                        bxiDataSet2.goToRow(bxiDataSet2.getLongRow() - 1);
                    }
                    else {
                        bxiDataSet2.goToRow(bxiDataSet2.getLongRow());
                    }
                }
            }
            else {
                if (!detailDataSet2.isOpen()) {
                    return;
                }
                // The header is reduced by the drop in sums. TTL_QTY 100 with sums going from 30
                // to 20 becomes 90.
                BigDecimal qtySum = detailDataSet2.getBigDecimal("QTY_SUM");
                BigDecimal valSum = detailDataSet2.getBigDecimal("VAL_SUM");
                BigDecimal masterOldQtySum = BigDecimal.ZERO;
                BigDecimal masterOldValSum = BigDecimal.ZERO;
                ignoreChanges = true;
                try {
                    detailDataSet2.cancel();
                    detailDataSet2.reset();
                }
                finally {
                    ignoreChanges = false;
                }
                BigDecimal masterNewQtySum = detailDataSet2.getBigDecimal("QTY_SUM");
                BigDecimal masterNewValSum = detailDataSet2.getBigDecimal("VAL_SUM");
                masterDataSet.setBigDecimal("TTL_QTY",
                                                                        masterDataSet.getBigDecimal("TTL_QTY").
                                                                        subtract(qtySum.subtract(masterNewQtySum)));
                masterDataSet.setBigDecimal("TTL_VAL",
                                                                        masterDataSet.getBigDecimal("TTL_VAL").
                                                                        subtract(valSum.
                                                                                subtract(masterNewValSum)));
                if (spreadCheckBox.isSelected()) {
                    // Rebuilds the spread view from the reverted rows.
                    detailDataSet.build();
                }
                if (!detailDataSet2.isEmpty()) {
                    if (detailDataSet2.getLongRow() <= 0) {
                        detailDataSet2.first();
                    }
                    else if (detailDataSet2.getLongRow() == Long.MAX_VALUE) {
                        detailDataSet2.goToRow(detailDataSet2.getLongRow() - 1);
                    }
                    else {
                        detailDataSet2.goToRow(detailDataSet2.getLongRow());
                    }
                }
            }
            inputField.requestFocusInWindow();
            applyEditLocked(false);
            refreshControlStates();
        }
    }

    /**
     * Initializes the user interface components.
     * 
     * @throws Exception
     */
    private void initUi() throws Exception {
        // //////////////////////////////////////////////////////////////////////////
        // Instantiate needed DataSets:
        // //////////////////////////////////////////////////////////////////////////
        masterDataSet = new com.borland.dx.dataset.StorageDataSet();
        puiSet = new com.borland.dx.dataset.StorageDataSet();
        typeDataSet = new com.borland.dx.dataset.StorageDataSet();
        // Header columns are described by data model names. WAREH_NUM gets the select-dialog
        // editor and the lookup listener, and PUI_NUM gets the intent loader.
        com.borland.dx.dataset.Column Column10 = new com.borland.dx.dataset.Column();
        Column10.setModel("WAREH.WAREH_ID");
        Column10.setVisible(0);
        com.borland.dx.dataset.Column Column11 = new com.borland.dx.dataset.Column();
        // Custom editing of the warehouse number is served by the owner unit select dialog.
        Column11.setCustomEditable(true);
        Column11.addColumnCustomEditListener(new OptionDataSetWarehNumColumnCustomEditListener());
        Column11.addColumnChangeListener(new OptionDataSetWarehNumColumnChangeListener());
        Column11.setModel("WAREH.WAREH_NUM");
        com.borland.dx.dataset.Column Column12 = new com.borland.dx.dataset.Column();
        Column12.setEditable(false);
        Column12.setModel("WAREH.WAREH_NAME");
        com.borland.dx.dataset.Column Column13 = new com.borland.dx.dataset.Column();
        Column13.addColumnChangeListener(new OptionDataSetPuiNumColumnChangeListener());
        Column13.setModel("PUI.PUI_NUM");
        com.borland.dx.dataset.Column Column14 = new com.borland.dx.dataset.Column();
        Column14.setModel("PSI.TTL_QTY");
        com.borland.dx.dataset.Column Column15 = new com.borland.dx.dataset.Column();
        Column15.setModel("PSI.TTL_VAL");
        masterDataSet.setColumns(new com.borland.dx.dataset.Column[] { Column10, Column11, Column12, Column13, Column14,
                Column15 });
        // The header opens empty. The warehouse and totals are written later by the init hook and
        // the listeners.
        masterDataSet.open();
        // Product panel columns are all read-only, so only the fetch writes them.
        prodClsDataSet = new com.borland.dx.dataset.StorageDataSet();
        com.borland.dx.dataset.Column Column16 = new com.borland.dx.dataset.Column();
        Column16.setVisible(0);
        Column16.setModel("PROD_CLS.PROD_CLS_ID");
        com.borland.dx.dataset.Column Column17 = new com.borland.dx.dataset.Column();
        Column17.setEditable(false);
        Column17.setModel("PROD_CLS.PROD_CLS_CODE");
        com.borland.dx.dataset.Column Column18 = new com.borland.dx.dataset.Column();
        Column18.setEditable(false);
        Column18.setModel("PROD_CLS.PROD_NAME");
        com.borland.dx.dataset.Column Column19 = new com.borland.dx.dataset.Column();
        Column19.setEditable(false);
        Column19.setModel("PSI_DTL.MK_UNIT_PRICE");
        com.borland.dx.dataset.Column Column20 = new com.borland.dx.dataset.Column();
        Column20.setEditable(false);
        Column20.setModel("TFR_WAVE.WAVE_NUM");
        com.borland.dx.dataset.Column Column21 = new com.borland.dx.dataset.Column();
        Column21.setEditable(false);
        Column21.setModel("PROD_CLS.SALES_DATE");
        prodClsDataSet.setColumns(new com.borland.dx.dataset.Column[] { Column16, Column17, Column18, Column19, Column20,
                Column21 });
        prodClsDataSet.open();
        detailDataSet2 = new com.borland.dx.dataset.StorageDataSet();
        colorDataSet = new com.borland.dx.dataset.StorageDataSet();
        specDataSet = new com.borland.dx.dataset.StorageDataSet();
        editionDataSet = new com.borland.dx.dataset.StorageDataSet();
        genderDataSet = new com.borland.dx.dataset.StorageDataSet();
        specScopeDataSet = new com.borland.dx.dataset.StorageDataSet();
        // Detail line columns: most are hidden or read-only, and only QTY carries a change
        // listener.
        com.borland.dx.dataset.Column Column22 = new com.borland.dx.dataset.Column();
        Column22.setVisible(0);
        Column22.setModel("PSI_DTL.PROD_ID");
        com.borland.dx.dataset.Column Column23 = new com.borland.dx.dataset.Column();
        Column23.setEditable(false);
        Column23.setModel("PRODUCT.PROD_CODE");
        com.borland.dx.dataset.Column Column231 = new com.borland.dx.dataset.Column();
        Column231.setVisible(0);
        Column231.setModel("PROD_CLS.PROD_CLS_ID");
        Column231.setEditable(false);
        com.borland.dx.dataset.Column Column232 = new com.borland.dx.dataset.Column();
        Column232.setVisible(0);
        Column232.setModel("PROD_CLS.PROD_CLS_CODE");
        Column232.setEditable(false);
        com.borland.dx.dataset.Column Column233 = new com.borland.dx.dataset.Column();
        Column233.setEditable(false);
        Column233.setVisible(0);
        Column233.setModel("PROD_CLS.PROD_NAME");

        com.borland.dx.dataset.Column Column234 = new com.borland.dx.dataset.Column();
        Column234.setVisible(0);
        Column234.setModel("PROD_CLS.GENDER");
        com.borland.dx.dataset.Column Column235 = new com.borland.dx.dataset.Column();
        Column235.setVisible(0);
        // Shows the description of the row's GENDER code from genderDataSet.
        Column235.setPickList(new com.borland.dx.dataset.PickListDescriptor(genderDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "GENDER" }, "DESCRIPTION", true));
        Column235.setModel("SYS_CODE_DESC.GENDER_DESC");
        com.borland.dx.dataset.Column Column236 = new com.borland.dx.dataset.Column();
        Column236.setVisible(0);
        Column236.setModel("PROD_CLS.SPEC_SCP_ID");
        com.borland.dx.dataset.Column Column237 = new com.borland.dx.dataset.Column();
        Column237.setVisible(0);
        // Shows the scope name for the row's SPEC_SCP_ID, including the blank row prepended at
        // init.
        Column237.setPickList(new com.borland.dx.dataset.PickListDescriptor(specScopeDataSet, new String[] { "SPEC_SCP_ID" },
                new String[] { "SPEC_SCP_NAME" }, new String[] { "SPEC_SCP_ID" }, "SPEC_SCP_NAME", true));
        Column237.setModel("SPEC_SCP.SPEC_SCP_NAME");
        com.borland.dx.dataset.Column Column238 = new com.borland.dx.dataset.Column();
        Column238.setVisible(0);
        Column238.setEditable(false);
        Column238.setModel("PROD_CLS.PROD_CAT_ID");
        com.borland.dx.dataset.Column Column239 = new com.borland.dx.dataset.Column();
        Column239.setVisible(0);
        Column239.setEditable(false);
        Column239.setModel("PROD_CAT.PROD_CAT_NAME");
        com.borland.dx.dataset.Column Column24 = new com.borland.dx.dataset.Column();
        Column24.setVisible(0);
        Column24.setModel("PROD_CLS.SPEC_GRP_ID");
        com.borland.dx.dataset.Column Column24_QTY = new com.borland.dx.dataset.Column();
        Column24_QTY.setVisible(0);
        Column24_QTY.setModel("PROD_CLS.QTY_DIGIT");
        com.borland.dx.dataset.Column Column25 = new com.borland.dx.dataset.Column();
        Column25.setVisible(0);
        Column25.setModel("COLOR.COLOR_ID");
        Column25.setEditable(false);
        com.borland.dx.dataset.Column Column26 = new com.borland.dx.dataset.Column();
        // Color and spec code and name columns resolve through pick lists keyed on the row's ids.
        Column26.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        Column26.setVisible(0);
        Column26.setModel("COLOR.COLOR_CODE");
        Column26.setEditable(false);
        com.borland.dx.dataset.Column Column27 = new com.borland.dx.dataset.Column();
        Column27.setEditable(false);
        Column27.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        Column27.setModel("COLOR.COLOR_NAME");
        com.borland.dx.dataset.Column Column28 = new com.borland.dx.dataset.Column();
        Column28.setVisible(0);
        Column28.setModel("PRODUCT.SPEC_ID");
        com.borland.dx.dataset.Column Column29 = new com.borland.dx.dataset.Column();
        Column29.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        Column29.setVisible(0);
        Column29.setModel("SPEC.SPEC_CODE");
        com.borland.dx.dataset.Column Column30 = new com.borland.dx.dataset.Column();
        Column30.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        Column30.setVisible(0);
        Column30.setModel("SPEC.SPEC_NUM");
        com.borland.dx.dataset.Column Column31 = new com.borland.dx.dataset.Column();
        Column31.setEditable(false);
        Column31.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        Column31.setModel("SPEC.SPEC_NAME");
        com.borland.dx.dataset.Column Column32 = new com.borland.dx.dataset.Column();
        Column32.setModel("PRODUCT.EDITION");
        Column32.setVisible(0);
        Column32.setEditable(false);
        com.borland.dx.dataset.Column Column33 = new com.borland.dx.dataset.Column();
        Column33.setModel("SYS_CODE_DESC.EDITION_DESC");
        Column33.setEditable(false);
        Column33.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
        com.borland.dx.dataset.Column Column34 = new com.borland.dx.dataset.Column();
        Column34.setVisible(0);
        Column34.setModel("PSI_DTL.LINE_NUM");
        com.borland.dx.dataset.Column Column35 = new com.borland.dx.dataset.Column();
        Column35.setVisible(0);
        Column35.setModel("PSI_DTL.ROW_NUM");
        com.borland.dx.dataset.Column Column36 = new com.borland.dx.dataset.Column();
        Column36.setVisible(0);
        Column36.setEditable(false);
        Column36.setModel("PSI_DTL.REQD_DATE");
        com.borland.dx.dataset.Column Column37 = new com.borland.dx.dataset.Column();
        Column37.setEditable(false);
        Column37.setModel("PSI_DTL.UNIT_PRICE");
        com.borland.dx.dataset.Column Column38 = new com.borland.dx.dataset.Column();
        Column38.setEditable(false);
        Column38.setModel("PSI_DTL.DISC_RATE");
        com.borland.dx.dataset.Column Column39 = new com.borland.dx.dataset.Column();
        Column39.setEditable(false);
        Column39.setModel("PSI_DTL.FNL_PRICE");
        com.borland.dx.dataset.Column Column40 = new com.borland.dx.dataset.Column();
        Column40.setEditable(false);
        Column40.setModel("PSI_DTL.TAX_RATE");
        com.borland.dx.dataset.Column Column401 = new com.borland.dx.dataset.Column();
        Column401.setEditable(false);
        Column401.setModel("PSI_DTL.MK_UNIT_PRICE");
        Column401.setVisible(0);
        com.borland.dx.dataset.Column Column41 = new com.borland.dx.dataset.Column();
        // QTY is the only editable amount. VAL, TAX and MKV are derived by recalcRowAmounts.
        Column41.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
        Column41.setModel("PSI_DTL.QTY");
        com.borland.dx.dataset.Column Column42 = new com.borland.dx.dataset.Column();
        Column42.setEditable(false);
        Column42.setModel("PSI_DTL.VAL");
        com.borland.dx.dataset.Column Column43 = new com.borland.dx.dataset.Column();
        Column43.setEditable(false);
        Column43.setModel("PSI_DTL.TAX");
        com.borland.dx.dataset.Column Column49 = new com.borland.dx.dataset.Column();
        Column49.setEditable(false);
        Column49.setModel("PSI_DTL.MKV");
        com.borland.dx.dataset.Column Column44 = new com.borland.dx.dataset.Column();
        Column44.setVisible(0);
        Column44.setModel("PSI_DTL.REMARKS");
        com.borland.dx.dataset.Column Column45 = new com.borland.dx.dataset.Column();
        Column45.setModel("PSI_DTL.QTY");
        // HLDR reuses the QTY model under its own name and is filled with one on load.
        Column45.setColumnName("HLDR");
        Column45.setVisible(0);
        com.borland.dx.dataset.Column Column46 = new com.borland.dx.dataset.Column();
        Column46.setModel("PSI_DTL.QTY");
        Column46.setColumnName("QTY_SUM");
        // Aggregated sum of QTY across all rows, shown in the detail footer.
        Column46.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "QTY", new com.borland.dx.dataset.SumAggOperator()));
        Column46.setCalcType(2);
        com.borland.dx.dataset.Column Column47 = new com.borland.dx.dataset.Column();
        Column47.setModel("PSI_DTL.VAL");
        Column47.setColumnName("VAL_SUM");
        // Aggregated sum of VAL, shown next to the quantity sum.
        Column47.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "VAL", new com.borland.dx.dataset.SumAggOperator()));
        Column47.setCalcType(2);
        detailDataSet2.setColumns(new com.borland.dx.dataset.Column[] { Column22, Column23, Column231, Column232, Column233,
                Column234, Column235, Column236, Column237, Column238, Column239, Column24, Column24_QTY, Column25, Column26,
                Column27, Column28, Column29, Column30, Column31, Column32, Column33, Column34, Column35, Column36, Column37,
                Column38, Column39, Column40, Column401, Column41, Column42, Column43, Column49, Column44, Column45, Column46,
                Column47 });
        detailDataSet2.open();
        // Rows cannot be deleted from the detail set.
        detailDataSet2.setEnableDelete(false);
        detailDataSet2.addLoadRowListener(new DetailDataSetLoadRowListener());
        detailDataSet = new com.borland.dx.dataset.TdDataSet();
        bxiDataSet = new com.borland.dx.dataset.StorageDataSet();
        com.borland.dx.dataset.Column Column48 = new com.borland.dx.dataset.Column();
        Column48.setVisible(0);
        Column48.setModel("PRODUCT.PROD_ID");
        com.borland.dx.dataset.Column Column50 = new com.borland.dx.dataset.Column();
        Column50.setEditable(false);
        // PROD_CODE is read-only in the grid. Its change listener runs when key validation writes
        // it.
        Column50.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
        Column50.setModel("PRODUCT.PROD_CODE");
        com.borland.dx.dataset.Column Column5001 = new com.borland.dx.dataset.Column();
        Column5001.setVisible(0);
        Column5001.setModel("PSI_BXI.PROD_CLS_ID");
        com.borland.dx.dataset.Column Column5002 = new com.borland.dx.dataset.Column();
        Column5002.setEditable(false);
        Column5002.setModel("PROD_CLS.PROD_CLS_CODE");
        com.borland.dx.dataset.Column Column5003 = new com.borland.dx.dataset.Column();
        Column5003.setEditable(false);
        Column5003.setModel("PROD_CLS.PROD_NAME");

        com.borland.dx.dataset.Column Column5004 = new com.borland.dx.dataset.Column();
        Column5004.setVisible(0);
        Column5004.setModel("PROD_CLS.GENDER");
        com.borland.dx.dataset.Column Column5005 = new com.borland.dx.dataset.Column();
        Column5005.setVisible(0);
        Column5005.setEditable(false);
        Column5005.setPickList(new com.borland.dx.dataset.PickListDescriptor(genderDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "GENDER" }, "DESCRIPTION", true));
        Column5005.setModel("SYS_CODE_DESC.GENDER_DESC");
        com.borland.dx.dataset.Column Column5006 = new com.borland.dx.dataset.Column();
        Column5006.setVisible(0);
        Column5006.setModel("PROD_CLS.SPEC_SCP_ID");
        com.borland.dx.dataset.Column Column5007 = new com.borland.dx.dataset.Column();
        Column5007.setVisible(0);
        Column5007.setPickList(new com.borland.dx.dataset.PickListDescriptor(specScopeDataSet, new String[] { "SPEC_SCP_ID" },
                new String[] { "SPEC_SCP_NAME" }, new String[] { "SPEC_SCP_ID" }, "SPEC_SCP_NAME", true));
        Column5007.setModel("SPEC_SCP.SPEC_SCP_NAME");
        com.borland.dx.dataset.Column Column5008 = new com.borland.dx.dataset.Column();
        Column5008.setVisible(0);
        Column5008.setEditable(false);
        Column5008.setModel("PROD_CLS.PROD_CAT_ID");
        com.borland.dx.dataset.Column Column5009 = new com.borland.dx.dataset.Column();
        Column5009.setVisible(0);
        Column5009.setEditable(false);
        Column5009.setModel("PROD_CAT.PROD_CAT_NAME");
        com.borland.dx.dataset.Column Column5010 = new com.borland.dx.dataset.Column();
        Column5010.setVisible(0);
        Column5010.setModel("PROD_CLS.SPEC_GRP_ID");
        com.borland.dx.dataset.Column Column5011 = new com.borland.dx.dataset.Column();
        Column5011.setVisible(0);
        Column5011.setModel("PROD_CLS.QTY_DIGIT");
        com.borland.dx.dataset.Column Column5012 = new com.borland.dx.dataset.Column();
        Column5012.setVisible(0);
        Column5012.setModel("PSI_BXI.COLOR_ID");
        com.borland.dx.dataset.Column Column5013 = new com.borland.dx.dataset.Column();
        Column5013.setVisible(0);
        Column5013.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        Column5013.setModel("COLOR.COLOR_CODE");
        Column5013.setEditable(false);
        com.borland.dx.dataset.Column Column5014 = new com.borland.dx.dataset.Column();
        Column5014.setPickList(new com.borland.dx.dataset.PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        Column5014.setModel("COLOR.COLOR_NAME");
        Column5014.setEditable(false);
        com.borland.dx.dataset.Column Column5015 = new com.borland.dx.dataset.Column();
        Column5015.setModel("PROD_CLS.EDITION");
        Column5015.setVisible(0);
        Column5015.setEditable(false);
        com.borland.dx.dataset.Column Column5016 = new com.borland.dx.dataset.Column();
        Column5016.setModel("SYS_CODE_DESC.EDITION_DESC");
        Column5016.setEditable(false);
        Column5016.setPickList(new com.borland.dx.dataset.PickListDescriptor(editionDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
        com.borland.dx.dataset.Column Column5017 = new com.borland.dx.dataset.Column();
        Column5017.setVisible(0);
        Column5017.setModel("PSI_BXI.EGN_STR");
        com.borland.dx.dataset.Column Column5018 = new com.borland.dx.dataset.Column();
        Column5018.setVisible(0);
        Column5018.setModel("PSI_BXI.LINE_NUM");
        com.borland.dx.dataset.Column Column5019 = new com.borland.dx.dataset.Column();
        Column5019.setEditable(false);
        Column5019.setModel("PSI_DTL.MK_UNIT_PRICE");
        com.borland.dx.dataset.Column Column5020 = new com.borland.dx.dataset.Column();
        Column5020.setVisible(0);
        Column5020.setModel("PSI_BXI.SAT_ID");
        com.borland.dx.dataset.Column Column5021 = new com.borland.dx.dataset.Column();
        // SAT_NUM is editable, and its validation expands the assortment into spec quantities.
        Column5021.setModel("SAT.SAT_NUM");
        com.borland.dx.dataset.Column Column5022 = new com.borland.dx.dataset.Column();
        Column5022.setEditable(false);
        Column5022.setModel("BXI_UNIT.BXI_UNIT_CODE");
        com.borland.dx.dataset.Column Column5023 = new com.borland.dx.dataset.Column();
        Column5023.setEditable(false);
        Column5023.setModel("BXI_UNIT.BXI_UNIT_NAME");
        com.borland.dx.dataset.Column Column5024 = new com.borland.dx.dataset.Column();
        Column5024.setVisible(0);
        Column5024.setModel("PSI_BXI.UNIT_QTY");
        com.borland.dx.dataset.Column Column51 = new com.borland.dx.dataset.Column();
        Column51.setEditable(false);
        Column51.setVisible(0);
        Column51.setModel("PSI_BXI.REQD_DATE");
        com.borland.dx.dataset.Column Column52 = new com.borland.dx.dataset.Column();
        Column52.setModel("PSI_BXI.BOX");
        // Box count validation against zero and negative values.
        Column52.addColumnChangeListener(new BxiDataSetBoxColumnChangeListener());
        com.borland.dx.dataset.Column Column53 = new com.borland.dx.dataset.Column();
        Column53.setVisible(0);
        Column53.setModel("PRODUCT.SPEC_ID");
        com.borland.dx.dataset.Column Column54 = new com.borland.dx.dataset.Column();
        Column54.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        Column54.setVisible(0);
        Column54.setModel("SPEC.SPEC_CODE");
        com.borland.dx.dataset.Column Column55 = new com.borland.dx.dataset.Column();
        Column55.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        Column55.setVisible(0);
        Column55.setModel("SPEC.SPEC_NUM");
        com.borland.dx.dataset.Column Column56 = new com.borland.dx.dataset.Column();
        Column56.setEditable(false);
        Column56.setPickList(new com.borland.dx.dataset.PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
                new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        Column56.setModel("SPEC.SPEC_NAME");
        com.borland.dx.dataset.Column Column57 = new com.borland.dx.dataset.Column();
        // Box QTY gets the same amount recalculation as the detail set, with a stricter positive
        // check.
        Column57.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
        Column57.setModel("PSI_DTL.QTY");
        com.borland.dx.dataset.Column Column58 = new com.borland.dx.dataset.Column();
        Column58.setEditable(false);
        Column58.setModel("PSI_DTL.VAL");
        com.borland.dx.dataset.Column Column59000 = new com.borland.dx.dataset.Column();
        Column59000.setEditable(false);
        Column59000.setModel("PSI_DTL.UNIT_PRICE");
        com.borland.dx.dataset.Column Column60 = new com.borland.dx.dataset.Column();
        Column60.setEditable(false);
        Column60.setModel("PSI_DTL.DISC_RATE");
        com.borland.dx.dataset.Column Column61 = new com.borland.dx.dataset.Column();
        Column61.setEditable(false);
        Column61.setModel("PSI_DTL.FNL_PRICE");
        com.borland.dx.dataset.Column Column611 = new com.borland.dx.dataset.Column();
        Column611.setEditable(false);
        Column611.setModel("PSI_DTL.TAX");
        com.borland.dx.dataset.Column Column612 = new com.borland.dx.dataset.Column();
        Column612.setEditable(false);
        Column612.setModel("PSI_DTL.MKV");
        com.borland.dx.dataset.Column Column62 = new com.borland.dx.dataset.Column();
        Column62.setEditable(false);
        Column62.setModel("PSI_DTL.TAX_RATE");
        com.borland.dx.dataset.Column Column63 = new com.borland.dx.dataset.Column();
        Column63.setVisible(0);
        Column63.setModel("PSI_BXI.REMARKS");
        com.borland.dx.dataset.Column Column64 = new com.borland.dx.dataset.Column();
        Column64.setVisible(0);
        // Highest LINE_NUM across box rows, hidden.
        Column64.setAgg(new com.borland.dx.dataset.AggDescriptor(null, "LINE_NUM", new com.borland.dx.dataset.MaxAggOperator()));
        Column64.setCalcType(2);
        Column64.setScale(0);
        Column64.setPrecision(6);
        Column64.setDataType(10);
        Column64.setColumnName("MAX_LINE_NUM");
        bxiDataSet.setColumns(new com.borland.dx.dataset.Column[] { Column48, Column50, Column5001, Column5002, Column5003,
                Column5004, Column5005, Column5006, Column5007, Column5008, Column5009, Column5010, Column5011, Column5012,
                Column5013, Column5014, Column5015, Column5016, Column5017, Column5018, Column5019, Column5020, Column5021,
                Column5022, Column5023, Column5024, Column59000, Column60, Column61, Column62, Column51, Column52, Column53, Column54,
                Column55, Column56, Column57, Column58, Column611, Column612, Column63, Column64 });
        bxiDataSet.open();
        bxiDataSet2 = new com.borland.dx.dataset.TdDataSet();
        // Listeners on the box view: totals, key resolution and row loading.
        bxiDataSet2.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
        bxiDataSet2.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
        bxiDataSet2.addLoadRowListener(new BxiTdDataSetLoadRowListener());
        // Wraps bxiDataSet. The box table binds to this view.
        bxiDataSet2.setDataSet(bxiDataSet);

        // //////////////////////////////////////////////////////////////////////////
        // Set frame's properties:
        // //////////////////////////////////////////////////////////////////////////
        this.setTitle(resources.getString("PURCHASE_FAIR_ORDER"));
        this.setResizable(true);
        this.setIconifiable(true);
        this.setMaximizable(true);
        this.setClosable(true);
        // Close requests go to ThisInternalFrameListener, which can prompt to save first.
        this.setDefaultCloseOperation(javax.swing.JInternalFrame.DO_NOTHING_ON_CLOSE);
        // //////////////////////////////////////////////////////////////////////////
        // Add event listeners:
        addInternalFrameListener(new ThisInternalFrameListener());

        // //////////////////////////////////////////////////////////////////////////
        // Compose all components of this frame:
        // //////////////////////////////////////////////////////////////////////////

        // Get the default content pane of this frame:
        java.awt.Container parent = getContentPane();

        // Initialize frame's components:
        mainToolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        parent.add(mainToolBar, "North");
        closeButton = new javax.swing.JButton();
        closeButton.setAction(closeAction);
        closeButton.setText("");
        mainToolBar.add(closeButton);
        mainToolBar.addSeparator();
        // One button, two field names.
        refreshButton = queryButton = new javax.swing.JButton();
        queryButton.setAction(refreshAction);
        queryButton.setText("");
        mainToolBar.add(queryButton);
        mainToolBar.addSeparator();
        saveButton = new javax.swing.JButton();
        saveButton.setAction(saveAction);
        saveButton.setText("");
        mainToolBar.add(saveButton);
        cancelButton = new javax.swing.JButton();
        cancelButton.setAction(cancelAction);
        cancelButton.setText("");
        mainToolBar.add(cancelButton);
        mainToolBar.addSeparator();
        buildIntentButton = new javax.swing.JButton();
        buildIntentButton.setAction(buildIntentAction);
        buildIntentButton.setText("");
        mainToolBar.add(buildIntentButton);
        mainToolBar.addSeparator();
        sumButton = new javax.swing.JButton();
        sumButton.setAction(sumAction);
        sumButton.setText("");
        mainToolBar.add(sumButton);
        mainToolBar.addSeparator();
        tfrNameLabel = new javax.swing.JLabel();
        tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
        mainToolBar.add(tfrNameLabel);
        fairCombo = new javax.swing.JComboBox();
        // Fair changes clear all lines and may refresh.
        fairCombo.addItemListener(new TfrNameComboItemListener());
        // Reserves the width of 20 characters for fair names.
        fairCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 20));
        mainToolBar.add(fairCombo);
        tfrPanel = new javax.swing.JPanel();
        mainToolBar.add(tfrPanel);
        tfrPanel.setLayout(new java.awt.BorderLayout(0, 0));
        spreadCheckBox = new javax.swing.JCheckBox();
        mainToolBar.add(spreadCheckBox);
        spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        // Toggles between the spread and flat detail layouts.
        spreadCheckBox.addItemListener(new SpreadedCheckItemListener());
        focusQtyCheckBox = new javax.swing.JCheckBox();
        mainToolBar.add(focusQtyCheckBox);
        focusQtyCheckBox
                .setText(MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("QUANTITY")));
        focusQtyCheckBox.addItemListener(new QtyInputFieldCheckItemListener());
        splitPane = new javax.swing.JSplitPane();
        splitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);
        splitPane.setOneTouchExpandable(true);
        parent.add(splitPane, "Center");
        mainPanel = new javax.swing.JPanel();
        mainPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("OPTION"), 0, 0, null, null));
        splitPane.setTopComponent(mainPanel);
        java.awt.GridBagLayout layoutMgr12 = new java.awt.GridBagLayout();
        layoutMgr12.rowHeights = new int[4];
        layoutMgr12.rowHeights[1] = 5;
        layoutMgr12.rowHeights[3] = 5;
        layoutMgr12.columnWidths = new int[10];
        layoutMgr12.columnWidths[0] = 5;
        layoutMgr12.columnWidths[3] = 5;
        layoutMgr12.columnWidths[6] = 5;
        layoutMgr12.columnWidths[9] = 5;
        mainPanel.setLayout(layoutMgr12);
        fairLabel = new javax.swing.JLabel();
        fairLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        mainPanel
                .add(fairLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        warehButtonPanel = new javax.swing.JPanel();
        warehButtonPanel.setLayout(new java.awt.BorderLayout());
        mainPanel.add(warehButtonPanel, new java.awt.GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        // Same text field under two names.
        fairNumField = warehNumField = new com.borland.dbswing.JdbTextField();
        warehNumField.setColumns(8);
        warehNumField.setDataSet(masterDataSet);
        warehNumField.setColumnName("WAREH_NUM");
        warehButtonPanel.add(warehNumField);
        // Find button bound to WAREH_NUM.
        actionButton = new com.borland.dbswing.JdbButton();
        actionButton.setDataSet(masterDataSet);
        actionButton.setColumnName("WAREH_NUM");
        actionButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        actionButton.setIcon(new javax.swing.ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        warehButtonPanel.add(actionButton, "East");
        warehNameLabel = new javax.swing.JLabel();
        warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        mainPanel.add(warehNameLabel, new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        warehNameField = new com.borland.dbswing.JdbTextField();
        warehNameField.setDataSet(masterDataSet);
        warehNameField.setColumnName("WAREH_NAME");
        warehNameField.setColumns(16);
        mainPanel.add(warehNameField, new java.awt.GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 16, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        puiTypeLabel = new javax.swing.JLabel();
        puiTypeLabel.setText(DataModel.getDefault().getLabel("PUI.PUI_TYPE"));
        mainPanel.add(puiTypeLabel, new java.awt.GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        puiTypeCombo = new javax.swing.JComboBox();
        // PUI type changes clear the lines and reload the type flags.
        puiTypeCombo.addItemListener(new PuiTypeComboItemListener());
        puiTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
        mainPanel.add(puiTypeCombo, new java.awt.GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        puiNumLabel = new javax.swing.JLabel();
        puiNumLabel.setText(DataModel.getDefault().getLabel("PUI.PUI_NUM"));
        mainPanel.add(puiNumLabel, new java.awt.GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        puiNumCombo = new com.borland.dbswing.JdbComboBox();
        // Bound to PUI_NUM, so a selection writes the header and fires the intent loader.
        puiNumCombo.setDataSet(masterDataSet);
        puiNumCombo.setColumnName("PUI_NUM");
        puiNumCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        mainPanel.add(puiNumCombo, new java.awt.GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        ttlQtyLabel = new javax.swing.JLabel();
        mainPanel.add(ttlQtyLabel, new java.awt.GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        ttlQtyLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_QTY"));
        ttlQtyField = new com.borland.dbswing.JdbTextField();
        ttlQtyField.setColumns(8);
        ttlQtyField.setEditable(false);
        ttlQtyField.setDataSet(masterDataSet);
        ttlQtyField.setColumnName("TTL_QTY");
        mainPanel.add(ttlQtyField, new java.awt.GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        ttlValLabel = new javax.swing.JLabel();
        mainPanel.add(ttlValLabel, new java.awt.GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        ttlValLabel.setText(DataModel.getDefault().getLabel("PSI.TTL_VAL"));
        ttlValField = new com.borland.dbswing.JdbTextField();
        ttlValField.setColumns(12);
        ttlValField.setEditable(false);
        ttlValField.setDataSet(masterDataSet);
        ttlValField.setColumnName("TTL_VAL");
        mainPanel.add(ttlValField, new java.awt.GridBagConstraints(8, 2, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));

        lowerPanel = new javax.swing.JPanel();
        lowerPanel.setLayout(new java.awt.BorderLayout());
        splitPane.setBottomComponent(lowerPanel);

        productPanel = new javax.swing.JPanel();
        productPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("PRODUCT"), 0, 0, null, null));
        java.awt.GridBagLayout layoutMgr16 = new java.awt.GridBagLayout();
        layoutMgr16.rowHeights = new int[2];
        layoutMgr16.rowHeights[1] = 5;
        layoutMgr16.columnWidths = new int[16];
        layoutMgr16.columnWidths[0] = 5;
        layoutMgr16.columnWidths[3] = 5;
        layoutMgr16.columnWidths[6] = 5;
        layoutMgr16.columnWidths[9] = 5;
        layoutMgr16.columnWidths[12] = 5;
        layoutMgr16.columnWidths[15] = 5;
        productPanel.setLayout(layoutMgr16);
        lowerPanel.add(productPanel, "North");
        fairNameLabel = new javax.swing.JLabel();
        fairNameLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
        productPanel.add(fairNameLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        prodClsCodeField = new com.borland.dbswing.JdbTextField();
        prodClsCodeField.setDataSet(prodClsDataSet);
        prodClsCodeField.setColumnName("PROD_CLS_CODE");
        prodClsCodeField.setColumns(15);
        productPanel
                .add(prodClsCodeField, new java.awt.GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        prodNameLabel = new javax.swing.JLabel();
        prodNameLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_NAME"));
        productPanel.add(prodNameLabel, new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        prodNameField = new com.borland.dbswing.JdbTextField();
        prodNameField.setDataSet(prodClsDataSet);
        prodNameField.setColumnName("PROD_NAME");
        prodNameField.setColumns(16);
        productPanel.add(prodNameField, new java.awt.GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        mkUnitPriceLabel = new javax.swing.JLabel();
        mkUnitPriceLabel.setText(DataModel.getDefault().getLabel("PSI_DTL.MK_UNIT_PRICE"));
        productPanel.add(mkUnitPriceLabel, new java.awt.GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        mkUnitPriceField = new com.borland.dbswing.JdbTextField();
        mkUnitPriceField.setColumns(8);
        mkUnitPriceField.setDataSet(prodClsDataSet);
        mkUnitPriceField.setColumnName("MK_UNIT_PRICE");
        productPanel.add(mkUnitPriceField, new java.awt.GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        waveNumLabel = new javax.swing.JLabel();
        waveNumLabel.setText(DataModel.getDefault().getLabel("TFR_WAVE.WAVE_NUM"));
        productPanel.add(waveNumLabel, new java.awt.GridBagConstraints(10, 0, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        waveNumField = new com.borland.dbswing.JdbTextField();
        waveNumField.setColumns(10);
        waveNumField.setDataSet(prodClsDataSet);
        waveNumField.setColumnName("WAVE_NUM");
        productPanel.add(waveNumField, new java.awt.GridBagConstraints(11, 0, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        salesDateLabel = new javax.swing.JLabel();
        salesDateLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.SALES_DATE"));
        productPanel.add(salesDateLabel, new java.awt.GridBagConstraints(13, 0, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        salesDateField = new com.borland.dbswing.JdbTextField();
        salesDateField.setColumns(10);
        salesDateField.setDataSet(prodClsDataSet);
        salesDateField.setColumnName("SALES_DATE");
        productPanel.add(salesDateField, new java.awt.GridBagConstraints(14, 0, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        cardPanel = new javax.swing.JPanel();
        cardPanel.setLayout(new java.awt.CardLayout());
        lowerPanel.add(cardPanel, "Center");
        detailPanel = new javax.swing.JPanel();
        detailPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("LIST"), 0, 0, null, null));
        detailPanel.setLayout(new java.awt.BorderLayout());
        detailPanel.setName("detailPanel");
        cardPanel.add(detailPanel, detailPanel.getName());
        detailScrollPane = new com.borland.dbswing.TableScrollPane();
        detailPanel.add(detailScrollPane);
        // hasFocus reports true while a cell is being rendered, so renderers draw focused-style
        // cells even when the table lacks focus.
        detailTable = new com.borland.dbswing.JdbTable() {
            private Boolean rendering = null;

            @Override
            public boolean hasFocus() {
                if (rendering != null)
                    return rendering.booleanValue();

                return super.hasFocus();
            }

            @Override
            public java.awt.Component prepareRenderer(javax.swing.table.TableCellRenderer renderer, int row, int col) {
                rendering = Boolean.TRUE;
                try {
                    return super.prepareRenderer(renderer, row, col);
                } finally {
                    rendering = null;
                }
            }
        };
        detailTable.addKeyListener(new DetailTableKeyListener());
        detailTable.setName("detailTable");
        // Starts on the flat detail set. The spread listener rebinds it later.
        detailTable.setDataSet(detailDataSet2);
        detailScrollPane.setViewportView(detailTable);
        // Preferred size of 35 by 10 row heights.
        detailScrollPane
                .setPreferredSize(new java.awt.Dimension(detailTable.getRowHeight() * 35, detailTable.getRowHeight() * 10));
        detailSouthPanel = new javax.swing.JPanel();
        detailSouthPanel.setLayout(new java.awt.BorderLayout());
        detailPanel.add(detailSouthPanel, "South");
        detailSumPanel = new javax.swing.JPanel();
        java.awt.GridBagLayout layoutMgr38 = new java.awt.GridBagLayout();
        layoutMgr38.rowHeights = new int[1];
        layoutMgr38.columnWidths = new int[2];
        detailSumPanel.setLayout(layoutMgr38);
        detailSouthPanel.add(detailSumPanel, "East");
        detailQtySumLabel = new javax.swing.JLabel();
        detailQtySumLabel.setText(resources.getString("MSG_QTY_SUM").concat(DataModel.getDefault().promptSymbol));
        detailSumPanel.add(detailQtySumLabel,
                new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 5, 5, 0), 0, 0));
        detailQtySumValue = new com.borland.dbswing.JdbLabel();
        // Footer labels are bound to the aggregated QTY_SUM and VAL_SUM columns.
        detailQtySumValue.setDataSet(detailDataSet2);
        detailQtySumValue.setColumnName("QTY_SUM");
        detailSumPanel.add(detailQtySumValue, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 0, 5, 5),
                0, 0));
        detailValSumLabel = new javax.swing.JLabel();
        detailValSumLabel.setText(resources.getString("MSG_VAL_SUM").concat(DataModel.getDefault().promptSymbol));
        detailSumPanel.add(detailValSumLabel,
                new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 5, 5, 0), 0, 0));
        detailValSumValue = new com.borland.dbswing.JdbLabel();
        detailValSumValue.setDataSet(detailDataSet2);
        detailValSumValue.setColumnName("VAL_SUM");
        detailSumPanel.add(detailValSumValue, new java.awt.GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 0, 5, 5),
                0, 0));
        detailCenterPanel = new javax.swing.JPanel();
        detailSouthPanel.add(detailCenterPanel, "Center");
        bxiPanel = new javax.swing.JPanel();
        bxiPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("LIST"), 0, 0, null, null));
        bxiPanel.setLayout(new java.awt.BorderLayout());
        bxiPanel.setName("bxiPanel");
        cardPanel.add(bxiPanel, bxiPanel.getName());
        bxiToolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        bxiPanel.add(bxiToolBar, "North");
        bxiDittoButton = new javax.swing.JButton();
        bxiDittoButton.setAction(bxiDittoAction);
        bxiDittoButton.setText("");
        bxiToolBar.add(bxiDittoButton);
        bxiRemoveButton = new javax.swing.JButton();
        bxiRemoveButton.setAction(bxiRemoveAction);
        bxiRemoveButton.setText("");
        bxiToolBar.add(bxiRemoveButton);
        bxiScrollPane = new com.borland.dbswing.TableScrollPane();
        bxiPanel.add(bxiScrollPane);
        bxiTable = new com.borland.dbswing.JdbTable() {
            private Boolean rendering = null;

            @Override
            public boolean hasFocus() {
                if (rendering != null)
                    return rendering.booleanValue();

                return super.hasFocus();
            }

            @Override
            public java.awt.Component prepareRenderer(javax.swing.table.TableCellRenderer renderer, int row, int col) {
                rendering = Boolean.TRUE;
                try {
                    return super.prepareRenderer(renderer, row, col);
                } finally {
                    rendering = null;
                }
            }
        };
        // Box table with the same rendering override as the detail table.
        bxiTable.setName("bxiTable");
        bxiTable.setDataSet(bxiDataSet2);
        bxiScrollPane.setViewportView(bxiTable);
        bxiScrollPane.setPreferredSize(new java.awt.Dimension(bxiTable.getRowHeight() * 35, bxiTable.getRowHeight() * 10));
        bxiSouthPanel = new javax.swing.JPanel();

        bxiSouthPanel.setLayout(new java.awt.BorderLayout());
        bxiPanel.add(bxiSouthPanel, "South");

        bxiSumPanel = new javax.swing.JPanel();
        java.awt.GridBagLayout layoutMgr39 = new java.awt.GridBagLayout();
        layoutMgr39.rowHeights = new int[1];
        layoutMgr39.columnWidths = new int[2];
        bxiSumPanel.setLayout(layoutMgr39);
        bxiSouthPanel.add(bxiSumPanel, "East");

        bxiQtySumLabel = new javax.swing.JLabel();
        bxiQtySumLabel.setText(resources.getString("MSG_QTY_SUM").concat(DataModel.getDefault().promptSymbol));
        bxiSumPanel.add(bxiQtySumLabel,
                new java.awt.GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 5, 5, 0), 0, 0));

        // The box quantity label starts at 0 so the first parse works.
        totalQtyLabel = bxiQtySumValue = new com.borland.dbswing.JdbLabel();
        bxiQtySumValue.setText("0");
        bxiSumPanel.add(bxiQtySumValue, new java.awt.GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 0, 5, 5), 0, 0));

        bxiValSumLabel = new javax.swing.JLabel();
        bxiValSumLabel.setText(resources.getString("MSG_VAL_SUM").concat(DataModel.getDefault().promptSymbol));
        bxiSumPanel.add(bxiValSumLabel,
                new java.awt.GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 5, 5, 0), 0, 0));

        totalValueLabel = new com.borland.dbswing.JdbLabel();
        totalValueLabel.setText("0");
        bxiSumPanel.add(totalValueLabel, new java.awt.GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 0, 5, 5), 0, 0));

        bxiBoxSumLabel = new javax.swing.JLabel();
        bxiBoxSumLabel.setText(resources.getString("MSG_BOX_SUM").concat(DataModel.getDefault().promptSymbol));
        bxiSumPanel.add(bxiBoxSumLabel,
                new java.awt.GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 5, 5, 0), 0, 0));

        boxCountLabel = new com.borland.dbswing.JdbLabel();
        boxCountLabel.setText("0");
        bxiSumPanel.add(boxCountLabel, new java.awt.GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, 10, 0, new java.awt.Insets(5, 0, 5, 5), 0, 0));

        bxiCenterPanel = new javax.swing.JPanel();
        bxiSouthPanel.add(bxiCenterPanel, "Center");

        southPanel = new javax.swing.JPanel();
        southPanel.setLayout(new java.awt.BorderLayout());
        parent.add(southPanel, "South");

        westPanel = new javax.swing.JPanel();
        westPanel.setLayout(new java.awt.BorderLayout());
        southPanel.add(westPanel, "West");

        inputPanel = new javax.swing.JPanel();
        inputPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("INPUT"), 0, 0, null, null));
        java.awt.GridBagLayout layoutMgr5 = new java.awt.GridBagLayout();
        layoutMgr5.columnWidths = new int[11];
        layoutMgr5.columnWidths[0] = 5;
        layoutMgr5.columnWidths[3] = 5;
        layoutMgr5.columnWidths[5] = 5;
        layoutMgr5.columnWidths[8] = 5;
        layoutMgr5.columnWidths[10] = 5;
        layoutMgr5.rowHeights = new int[3];
        layoutMgr5.rowHeights[0] = 5;
        layoutMgr5.rowHeights[2] = 5;
        inputPanel.setLayout(layoutMgr5);
        southPanel.add(inputPanel, "Center");
        inputProdClsCodeLabel = new javax.swing.JLabel();
        inputProdClsCodeLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
        inputPanel.add(inputProdClsCodeLabel, new java.awt.GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        inputFieldPanel = new javax.swing.JPanel();
        inputFieldPanel.setLayout(new java.awt.BorderLayout());
        inputPanel.add(inputFieldPanel, new java.awt.GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        inputField = new javax.swing.JTextField();
        inputField.addKeyListener(new ProdClsCodeInputFieldKeyListener());
        inputField.setColumns(20);
        inputFieldPanel.add(inputField);
        prodClsCodeInputButton = new javax.swing.JButton();
        prodClsCodeInputButton.addActionListener(new ProdClsCodeInputButtonActionListener());
        prodClsCodeInputButton.setMargin(new java.awt.Insets(0, 0, 0, 0));
        prodClsCodeInputButton.setIcon(new javax.swing.ImageIcon(getClass().getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        inputFieldPanel.add(prodClsCodeInputButton, "East");
        // Assortment input panel, also reachable as bottomPanel.
        bottomPanel = bxiSatNumPanel = new javax.swing.JPanel();
        bxiSatNumPanel.setLayout(new java.awt.BorderLayout());
        inputPanel.add(bxiSatNumPanel, new java.awt.GridBagConstraints(4, 1, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        bxiLabel = new javax.swing.JLabel();
        bxiLabel.setText(DataModel.getDefault().getLabel("BXI"));
        bxiSatNumPanel.add(bxiLabel, "West");
        satNumCombo = new javax.swing.JComboBox();
        satNumCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
        satNumCombo.addKeyListener(new BxiSatNumComboKeyListener());
        bxiSatNumPanel.add(satNumCombo, "Center");
        qtyLabel = new javax.swing.JLabel();
        qtyLabel.setText(DataModel.getDefault().getLabel("PSI_DTL.QTY"));
        inputPanel.add(qtyLabel, new java.awt.GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        qtyField = new javax.swing.JTextField();
        qtyField.setColumns(10);
        // Quantity field keyboard handling.
        qtyField.addKeyListener(new QtyFieldKeyListener());
        inputPanel.add(qtyField, new java.awt.GridBagConstraints(7, 1, 1, 1, 1.0, 0.0, 10, 2, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        inputHintLabel = new javax.swing.JLabel();
        inputHintLabel.setText(resources.getString("MSG_CAN_USER_ARROW"));
        inputPanel.add(inputHintLabel, new java.awt.GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, 17, 0, new java.awt.Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Separate listener instance used to run the Enter handling again after a dialog pick.
     */
    private PurchaseFairOrderFrame.ProdClsCodeInputFieldKeyListener prodClsCodeKeyListener = new PurchaseFairOrderFrame.ProdClsCodeInputFieldKeyListener();

    /**
     * Reacts to the warehouse number: validation resolves it to a unit, and a change either
     * refreshes intents or clears everything.
     */
    private class OptionDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {

        @Override
        public void changed(DataSet dataSet, Column column, Variant variant) {
        	// Without a fair code or warehouse number the header totals, intents and all lines are
        	// cleared.
        	boolean fairEmpty = fairCombo.getSelectedItem() == null ||
        		((CodeValue) fairCombo.getSelectedItem()).code.toString().length() == 0;
        	if (variant.toString().length() > 0 && !fairEmpty) {
              	// A warehouse number together with a fair refreshes intents through the button.
              	queryButton.doClick();
        	} else  {
                dataSet.setAssignedNull("TTL_QTY");
                dataSet.setAssignedNull("TTL_VAL");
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
            // Code-driven writes skip the lookup.
            if (ignoreChanges) {
                return;
            }
            // An empty number becomes null and clears WAREH_ID and WAREH_NAME.
            if (variant.getString().length() == 0) {
                variant.setNull(1);
                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("WAREH_NAME");
            } else {
                // Reuses fairRecord from the select dialog when its UNIT_NUM equals the typed
                // value. Otherwise it looks up a WH unit for the owner.
                if (fairRecord == null ||
                    !fairRecord.getField("UNIT_NUM").getString().equals(variant.getString())) {
                    VariantHolder m = new VariantHolder();
                    m.value = new TransientRecordSet();
                    VariantHolder ms = new VariantHolder();
                    try {
                        if (!SysUnitHelper.get(ownerId, variant.toString(), "WH", true, PurchaseFairOrderFrame.this, m, ms)) {
                            throw new Exception((String) ms.value);
                        }
                        fairRecord = ((RecordSet) m.value).getRecord(0);
                        variant.setString(fairRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        // The failure is tied to the column and the warehouse field for reporting.
                        throw new DataAwareException(1004, e.getMessage(),
                                column, warehNumField);
                    }
                }
                // Copies the unit id and name into the header.
                dataSet.setBigDecimal("WAREH_ID", fairRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("WAREH_NAME", fairRecord.getField("UNIT_NAME").getString());
            }
        }

    }

    /**
     * Opens the owner unit selector for WH units. When PURCHASE_DATA_PRIVILEGE_FIELD is VENDER or
     * VENDER AND WAREHOUSE, the PURCHASE_FAIR_ORDER privilege restricts the list.
     */
    private class OptionDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {

        @Override
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet selectedWarehouseRecords = null;
            int targetFlag = 0;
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
                // Stores the pick so validation finds it and skips the server lookup.
                fairRecord = selectedWarehouseRecords.getRecord(0);
                Variant v = new Variant(Variant.STRING);
                v.setString(fairRecord.getField("UNIT_NUM").getString());
                return v;
            }
            // Returning null leaves the value unchanged.
            return null;
        }

    }

    /**
     * Opens the product class selector for the selected fair and puts the first picked code into
     * the input field.
     */
    private class ProdClsCodeInputButtonActionListener implements
            ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            // Requires a warehouse, a fair and an intent number in turn, reporting and focusing
            // the first one missing.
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
            // The selector is filtered by fairType and fairFilter.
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
     * Enter on the product code input fetches that class for the fair and intent and loads its
     * lines.
     */
    private class ProdClsCodeInputFieldKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(final KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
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
                        // Empty input opens the selector. A pick runs this handler again with the
                        // same event to fetch it.
                        if (inputField.getText().length() == 0) {
                            prodClsCodeInputButton.doClick();
                            if (selectedProdClsRecords != null) {
                                prodClsCodeKeyListener.keyPressed(e);
                            } else {
                                inputField.requestFocusInWindow();
                            }
                        } else {
                            // Synchronous fetch on the listener's thread of the matching classes
                            // and their lines for the fair, intent and typed code.
                            PurchaseFairOrder purchaseFairOrder = (new RMIProxy(
                                                                                                                    Consumer.getDefaultConsumer()
                                                                                                                            .getSession())).newStub(PurchaseFairOrder.class);
                            VariantHolder prodClsRecords = new VariantHolder();
                            prodClsRecords.value = new TransientRecordSet();
                            VariantHolder bxiRecords = new VariantHolder();
                            bxiRecords.value = new TransientRecordSet();
                            VariantHolder ms = new VariantHolder();
                            try {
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
                                // Shows the server message and stops.
                                JOptionPane
                                        .showMessageDialog(PurchaseFairOrderFrame.this,
                                                                             ms.value,
                                                                             getTitle(),
                                                                             JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                            RecordSet prodClsRecordSet = (RecordSet) prodClsRecords.value;
                            RecordSet bxiRecordSet = (RecordSet) bxiRecords.value;
                            // Several matches: the user picks one, its code goes into the field,
                            // and the handler runs again expecting a single match.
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
                                // Cancelling the pick does nothing.
                                if (prodClsCode.length() == 0) {
                                    return;
                                }
                                inputField.setText(prodClsCode);
                                prodClsCodeKeyListener.keyPressed(e);
                            } else if (prodClsRecordSet.recordCount() == 1) {
                                // A single match fills the product panel from the class record.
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
                                // A null SALES_DATE stays null. Otherwise it is converted to
                                // java.sql.Date.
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
                                if (bxiEnabled) {
                                    // Box mode replaces all box rows with the fetched ones.
                                    bxiDataSet.empty();
                                    bxiDataSet.reset();
                                    bxiDataSet2.empty();
                                    bxiDataSet2.reset();
                                    if (bxiRecordSet.recordCount() > 0) {
                                        DataSetHelper.loadFromRecordSet(bxiDataSet2, bxiRecordSet, true, null);
                                        // The sort groups lines by class, color, edition and eigen
                                        // string, with all four boolean flags false.
                                        bxiDataSet2.setSort(new SortDescriptor("UIDX$",
                                                                                                  new String[] { "PROD_CLS_CODE",
                                                                                                          "COLOR_ID",
                                                                                                          "EDITION",
                                                                                                          "EGN_STR" },
                                                                                                  new boolean[4],
                                                                                                  Locale
                                                                                                                  .getDefault().toString(),
                                                                                                  3));
                                        DataSetView dsv = bxiDataSet2.cloneDataSetView();
                                        BigDecimal totalQty = BigDecimal.ZERO;
                                        BigDecimal totalValue = BigDecimal.ZERO;
                                        BigDecimal totalBox = BigDecimal.ZERO;
                                        // Totals: quantity is QTY$SUM times BOX per row, and value
                                        // also multiplies in FNL_PRICE. Rows of 12 by 2 and 6 by 1
                                        // at price 5 give 30 and 150.
                                        for (int i = 0; i < dsv.rowCount(); i++) {
                                            dsv.goToRow(i);
                                            totalQty = totalQty.add(dsv
                                                                                        .getBigDecimal("QTY$SUM").multiply(dsv.getBigDecimal("BOX")));
                                            totalValue = totalValue
                                                                                        .add(dsv.getBigDecimal("QTY$SUM")
                                                                                                                .multiply(dsv.getBigDecimal("BOX").multiply(dsv.getBigDecimal("FNL_PRICE"))));
                                            totalBox = totalBox.add(dsv.getBigDecimal("BOX"));
                                        }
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
                                    // Detail mode replaces all detail rows with the fetched ones.
                                    detailDataSet2.empty();
                                    detailDataSet2.reset();
                                    if (bxiRecordSet.recordCount() > 0) {
                                        DataSetHelper.loadFromRecordSet(detailDataSet2, bxiRecordSet, true, null);
                                        int firstEditColumnPosition = -1;
                                        // The first editable column is the first spec column when
                                        // spread and QTY otherwise.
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
                                        if (firstEditColumnPosition >= 0) {
                                            detailTable
                                                                            .changeSelection(detailTable
                                                                                                                  .getDataSet()
                                                                                                                  .getRow(),
                                                                                                    firstEditColumnPosition,
                                                                                                    false,
                                                                                                    false);
                                        }
                                        // Focus goes to the quantity field when it is shown, else
                                        // to the table.
                                        if (focusQtyCheckBox.isSelected()) {
                                            qtyField.requestFocusInWindow();
                                        } else {
                                            detailTable.requestFocusInWindow();
                                        }
                                    } else {
                                        inputField.requestFocusInWindow();
                                    }
                                }
                                // A freshly loaded product starts unlocked.
                                applyEditLocked(false);
                                refreshControlStates();
                            }
                        }
                    }

                };
                // Unsaved edits: Yes saves and then fetches after a save that clears the lock, No
                // fetches over the edits, and Cancel or closing the dialog does nothing.
                if (isEditLocked()) {
                    final int choice = JOptionPane
                            .showConfirmDialog(PurchaseFairOrderFrame.this,
                                    DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                                    getTitle(),
                                    JOptionPane.YES_NO_CANCEL_OPTION,
                                    JOptionPane.QUESTION_MESSAGE);
                    switch (choice) {
                    case JOptionPane.YES_OPTION: {
                        // Captures the typed code because the save hook clears inputField.
                        final String text = inputField.getText();
                        wireWorker.setCleaner(new WireWorker.Cleaner() {

                            @Override
                            public void clean() {
                                wireWorker.setCleaner(null);
                                // Fetches only when the save actually cleared the lock.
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
     * Clears every line and product set, reloads the type flags and refreshes intents when none is
     * chosen.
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
            puiTypeControl.loadPuiType(((CodeValue) puiTypeCombo.getSelectedItem()).code.toString(), typeDataSet);
            if (masterDataSet.getString("PUI_NUM").length() == 0
                    && masterDataSet.getString("WAREH_NUM").length() != 0
                    && fairCombo.getSelectedItem() != null
                    && ((CodeValue) fairCombo.getSelectedItem()).code.toString().length() != 0) {
                // Refreshes only without an intent number but with a warehouse and a fair.
                queryButton.doClick();
            }
            // The type decides box mode only while no intent is chosen.
            if (masterDataSet.getString("PUI_NUM").length() == 0) {
                bxiEnabled = puiTypeControl.bxiEnabled;
            }
            refreshControlStates();
        }

    }

    /**
     * Builds the UI, binds keystrokes and adds the edit listeners that drive the lock.
     */
    public PurchaseFairOrderFrame() {
        try {
            // UI build failures are only printed, and construction continues.
            this.initUi();
        } catch (Exception e) {
            e.printStackTrace();
        }

        InputMap inputMap = this.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

        // Ctrl+R, Ctrl+S and Ctrl+Z fire refresh, save and cancel anywhere inside the frame.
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
                // Every insert into detailDataSet2 is refused: with a message when spread and not
                // inserting through the view, silently otherwise.
                if (PurchaseFairOrderFrame.this.spreadCheckBox.isSelected()
                        && !PurchaseFairOrderFrame.this.detailDataSet.isInserting()) {
                    throw new Exception(PurchaseFairOrderFrame.resources.getString("MSG_INVALID_SPEC"));
                }

                throw new SilentException();
            }

            @Override
            public void modifying(DataSet dataSet) {
                if (PurchaseFairOrderFrame.this.ignoreChanges) {
                    return;
                }

                // The first modification raises the lock.
                PurchaseFairOrderFrame.this.applyEditLocked(true);
            }
        });

        this.detailDataSet2.addDataChangeListener(new DataChangeAdapter() {
            @Override
            public void dataChanged(DataChangeEvent e) {
                if (PurchaseFairOrderFrame.this.ignoreChanges) {
                    return;
                }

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
                if (PurchaseFairOrderFrame.this.ignoreChanges) {
                    return;
                }

                // Rows are normalized before update, so UNIT_QTY and EGN_STR match the spec
                // columns.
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

        // bxiEnabled is false at construction, so the detail card shows first.
        if (this.bxiEnabled) {
            ((CardLayout) this.cardPanel.getLayout()).show(this.cardPanel,
                    this.bxiPanel.getName());
        } else {
            ((CardLayout) this.cardPanel.getLayout()).show(this.cardPanel,
                    this.detailPanel.getName());
        }

        this.pack();
    }

    // Recomputes value, tax and market value of the current row after the given column changed.
    private void recalcRowAmounts(Column column) {
        // Uses the column's own data set, so one method serves both detail and box sets.
        DataSet dataSet = column.getDataSet();
        String columnName = column.getColumnName();

        // A null quantity clears all derived amounts.
        if (dataSet.isNull("QTY")) {
            dataSet.setAssignedNull("VAL");
            dataSet.setAssignedNull("TAX");
            dataSet.setAssignedNull("MKV");
        } else {
            // VAL is FNL_PRICE times QTY computed in double arithmetic, so 12.5 by 4 gives 50.
            if (columnName.equals("QTY") || columnName.equals("FNL_PRICE")) {
                if (dataSet.isNull("FNL_PRICE")) {
                    dataSet.setAssignedNull("VAL");
                } else {
                    dataSet.setBigDecimal(
                            "VAL",
                            new BigDecimal(dataSet.getBigDecimal("FNL_PRICE")
                                    .doubleValue()
                                    * dataSet.getBigDecimal("QTY").doubleValue()));
                }
            }

            // TAX treats VAL as tax-inclusive: VAL divided by one plus rate, times rate. 113 at
            // 0.13 gives 13.
            if (columnName.equals("QTY") || columnName.equals("TAX_RATE")
                    || columnName.equals("FNL_PRICE")) {
                if (dataSet.isNull("TAX_RATE") || dataSet.isNull("FNL_PRICE")) {
                    dataSet.setAssignedNull("TAX");
                } else {
                    dataSet.setBigDecimal("TAX", new BigDecimal(dataSet
                            .getBigDecimal("VAL").doubleValue()
                            / (1 + dataSet.getBigDecimal("TAX_RATE")
                            .doubleValue())
                            * dataSet.getBigDecimal("TAX_RATE")
                            .doubleValue()));
                }
            }

            // MKV is MK_UNIT_PRICE times QTY.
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

    /**
     * Close fires the closing event so the same prompt logic applies as for the frame's close box.
     */
    private class CloseAction extends AbstractAction {
        public CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            if (!Beans.isDesignTime()) {
                putValue(SMALL_ICON,
                        new ImageIcon(getClass().getClassLoader()
                                .getResource("com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            PurchaseFairOrderFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    /**
     * Opens the order list frame.
     */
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

        /**
         * Each click opens a new list frame.
         */
        public void actionPerformed(ActionEvent e) {
            new PurchaseFairOrderListFrame().bindParent();
        }
    }

    /**
     * A fair change clears all lines, leaves box mode, selects the first type, unlocks and
     * refreshes when a warehouse is set.
     */
    private class TfrNameComboItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            detailDataSet2.empty();
            detailDataSet2.reset();
            bxiDataSet.empty();
            bxiDataSet.reset();
            bxiDataSet2.empty();
            bxiDataSet2.reset();
            prodClsDataSet.empty();
            prodClsDataSet.reset();
            bxiEnabled = false;
            ((CardLayout) cardPanel.getLayout()).show(cardPanel, detailPanel
                    .getName());
            if (typeDataSet.rowCount() > 0) {
                // Selecting the first type may fire the type listener, which can click refresh as
                // well.
                puiTypeCombo.setSelectedIndex(0);
            }
            applyEditLocked(false);
            refreshControlStates();
            if (masterDataSet.getString("WAREH_NUM").length() != 0
                    && fairCombo.getSelectedItem() != null
                    && ((CodeValue) fairCombo.getSelectedItem()).code
                            .toString().length() != 0) {
                refreshButton.doClick();
            }
        }
    }

    /**
     * Close prompt, first-open loading and toolbar cleanup.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        @Override
        public void internalFrameClosing(InternalFrameEvent e) {
            // Events without a source are ignored.
            if (e.getSource() == null) {
                return;
            }

            // Unsaved edits: Yes saves and disposes once saved, No discards and closes, and Cancel
            // or no choice keeps the frame open.
            if (isEditLocked()) {
                switch (JOptionPane
                        .showConfirmDialog(
                                PurchaseFairOrderFrame.this,
                                DataModel
                                        .getDefault()
                                        .getSentence(
                                                "MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                                PurchaseFairOrderFrame.this.getTitle(),
                                JOptionPane.YES_NO_CANCEL_OPTION,
                                JOptionPane.QUESTION_MESSAGE)) {
                case JOptionPane.YES_OPTION:
                    if (isEditLocked()) {
                        // The cleaner disposes only if the save cleared the lock.
                        wireWorker.setCleaner(new WireWorker.Cleaner() {
                            public void clean() {
                                wireWorker.setCleaner(null);

                                if (!isEditLocked()) {
                                    PurchaseFairOrderFrame.this.dispose();
                                }
                            }
                        });
                        // Calls save directly with a synthetic event.
                        saveAction
                                .actionPerformed(new ActionEvent(
                                        saveAction,
                                        0,
                                        (String) saveAction
                                                .getValue(Action.ACTION_COMMAND_KEY)));
                    }
                    break;
                case JOptionPane.NO_OPTION:
                    // Stops any running call before disposing.
                    wireWorker.interrupt();
                    dispose();
                    break;
                case JOptionPane.CANCEL_OPTION:
                    break;
                // Closing the dialog without a choice is handled like Cancel.
                default:
                    break;
                }
            } else {
                wireWorker.interrupt();
                dispose();
            }
        }

        @Override
        public void internalFrameOpened(InternalFrameEvent e) {
            // Only the first open loads data.
            if (!firstOpen) {
                return;
            }

            // Attaches the worker to this frame with westPanel and mainPanel passed as its
            // components.
            wireWorker.attachDesktop(PurchaseFairOrderFrame.this.getTitle(), 3,
                    westPanel, new Component[] { mainPanel });
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    // Loads the lookups first, then checks the privilege.
                    Object ret = loadInitData();

                    checkPrivilege();

                    return ret;
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    firstOpen = false;

                    int ok = 1;
                    try {
                        // Failures while applying are shown, and then the frame closes.
                        applyInitData(result);
                    } catch (Throwable t) {
                        ok = 0;

                        JOptionPane.showMessageDialog(
                                PurchaseFairOrderFrame.this, ExceptionFormat
                                        .format(t), PurchaseFairOrderFrame.this
                                        .getTitle(), JOptionPane.ERROR_MESSAGE);
                    }
                    // Closes when the privilege check failed or applying failed.
                    if (!exitPending || ok == 0) {
                        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    }

                    refreshControlStates();
                }
            });
            // The corrector and the resumer both clear the handlers and close the frame.
            wireWorker.setCorrector(new WireWorker.Corrector() {
                public void correct(Throwable t) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            wireWorker.setResumer(new WireWorker.Resumer() {
                public void resume() {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            wireWorker.start();
        }

        @Override
        public void internalFrameClosed(InternalFrameEvent e) {
            // Disposes the toolbar's window when it is a separate window.
            for (JToolBar toolBar : new JToolBar[] { mainToolBar }) {
                Container container = toolBar.getTopLevelAncestor();
                if (container instanceof Window) {
                    ((Window) container).dispose();
                }
            }
        }
    }

}
