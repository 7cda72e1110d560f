/*
 * Implements the editing window for unpacking notes: a master record naming the warehouse, the
 * location and the unpacker, a tab of product lines and a tab of assorted box lines whose spec
 * quantities are spread across one column per spec. prepareData reads code tables and per-document
 * parameters on its own, and prepared uses its results array to load lookup sets and lay out both
 * spread views. Dialogs and input panels put the picked record into one of the selected*Record
 * fields before a value is assigned, and the column change listeners read and clear it. Before
 * saving, the box lines are merged into the product lines. The confirm, redo, execute, suspend,
 * resume and abolish actions call a server stub by method name for one note or for every selected
 * note, then reload the returned entities.
 */
package com.jalratro.crosslink.logistics.packing.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcFieldsListener;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.TdKeysValidateListener;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.assistant.client.ProductBxiInputListener;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputListener;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.packing.intf.UnpackingNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ColorInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.EditionInProductSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductBxiSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductColorHelper;
import com.jalratro.crosslink.product.document.client.ProductColorSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.product.document.client.SpecInProductSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * Master-detail editor for an unpacking note, with two detail views: product lines (detailDataSet,
 * optionally spread by spec through detailTdDataSet) and assorted box lines (bxiTdDataSet over
 * bxiSourceDataSet). Before saving, the box lines are merged into the product lines.
 */
public class UnpackingNoteFrame extends MasterDetailFrame {

    /**
     * Holds the "UPK_PROG" code table loaded in prepared. It is the pick list that turns PROGRESS
     * into the PROGRESS_DESC text shown in the footer.
     */
    private StorageDataSet statusDataSet;

    /**
     * Holds the "BOOLEAN" code table. Its CODE to DESCRIPTION pairs back the description columns
     * for LOC_ADOPTED, EFFECTIVE, SUSPENDED and CANCELLED.
     */
    private StorageDataSet codeDataSet;

    private JMenuItem confirmMenuItem;

    private JMenuItem redoMenuItem;

    private JMenuItem runMenuItem;

    private PssInfoPanel pssInfoPanel;

    private JCheckBox assisInputCheckBox;

    private ProductInputPanel productInputPanel;

    private JMenuItem suspendMenuItem;

    private JMenuItem resumeMenuItem;

    private JMenuItem abolishMenuItem;

    /**
     * The six lifecycle actions are single instances, each shared by its menu item and by the
     * enable logic in showStatus and showRowStatus. runWorkerAction picks the server method from
     * the action's class.
     */
    private ConfirmAction confirmAction = new ConfirmAction();

    private RedoAction redoAction = new RedoAction();

    private SuspendAction suspendAction = new SuspendAction();

    private ResumeAction resumeAction = new ResumeAction();

    private AbolishAction abolishAction = new AbolishAction();

    private ExecuteAction executeAction = new ExecuteAction();

    private BxiNewAction bxiNewAction = new BxiNewAction();

    private BxiBatchAction bxiBatchAction = new BxiBatchAction();

    private BxiDeleteAction bxiDeleteAction = new BxiDeleteAction();

    private BxiClearAction bxiClearAction = new BxiClearAction();

    /**
     * The selected*Record fields carry a record chosen in a dialog or an input panel over to the
     * column change listener that the value assignment fires next. Each listener clears its record
     * when it is done, so a stale record never applies to a later edit.
     */
    private Record selectedProductRecord = null;

    /**
     * Set by the class dialog, the box input panel and the box batch action, then read by the
     * class and color change listeners. DetailDataSetProdClsCodeColumnChangeListener clears it in
     * its finally block.
     */
    private Record selectedClassRecord = null;

    /**
     * Set by the color dialog and read by the color change listener. While it is non-null, the
     * class change listener leaves the row alone.
     */
    private Record selectedColorRecord = null;

    private Record selectedEditionRecord = null;

    /**
     * Set by the bulk spec dialog, or by the lookup in the BLK_SPEC_NUM branch of
     * BxiTdDataSetColumnChangeListener, and cleared there once its SPEC_ID has been read.
     */
    private Record selectedSpecRecord = null;

    private JCheckBox assisInfoCheckBox;

    /**
     * Spread view of detailDataSet with one QTY column per spec. It is bound to detailDataSet and
     * shown in detailTable only while spreadedCheckBox is ticked; otherwise its data set is null.
     */
    private TdDataSet detailTdDataSet;

    private JdbLabel ttlQtyLabel;

    private JLabel detailTtlQtyCaption;

    /**
     * Storage for the box lines. Users never edit it directly: bxiTdDataSet is bound to it in
     * initComponents and is what bxiTable shows and what the box listeners write to.
     */
    private StorageDataSet bxiSourceDataSet ;

    /**
     * Spec lookup rows from SpecHelper. They back the SPEC_CODE, SPEC_NUM, SPEC_NAME and
     * BLK_SPEC_NAME pick lists of both line sets.
     */
    private StorageDataSet specDataSet;

    private StorageDataSet colorDataSet;

    /**
     * Spread view of bxiSourceDataSet. Every box line is keyed by class, color, edition and eigen
     * string, with one QTY column per spec plus BOX and its totals.
     */
    private TdDataSet bxiTdDataSet;

    private StorageDataSet editionDataSet;

    private StorageDataSet satDataSet;

    /**
     * Read by the QTY and BOX change listeners. It stays false, so negatives are rejected, until
     * prepareData reads the "UPK" entry of DOC_NEGATIVE_QUANTITY_ALLOWED.
     */
    private boolean allowNegativeQuantity = false;

    /**
     * Passed to productInputPanel.setFreezeAtWrong in prepared. Its value comes from
     * PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA.
     */
    private boolean freezeProductInputAtWrongFormula;

    /**
     * Passed to productBxiInputPanel.setFreezeAtWrong in prepared. Its value comes from
     * PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA under "UPK".
     */
    private boolean freezeBxiInputAtWrongFormula;

    private JLabel oprLabel;

    private JdbLabel oprNumLabel;

    private JdbLabel oprNameLabel;

    private JdbTextField opTimeField;

    private JLabel opTimeLabel;

    private JPanel basicInfoPanel;

    private JPanel footerRightPanel;

    private JPanel footerLeftPanel;

    private JdbLabel progressDescLabel;

    private JLabel cancelledLabel;

    private JLabel suspendedLabel;

    public UnpackingNoteFrame() {
        super();
        this.setBounds(0, 0, 730, 660);
        try {
            // Any exception thrown while the components are built is printed rather than rethrown,
            // so the constructor always returns a frame.
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();

        // Listeners are attached after initComponents, because the data sets and panels they refer
        // to are created there.
        masterDataSet.addEditListener(new MasterDataSetEditListener());
        // The panel's default quantity loader is given detailDataSet, the same product line set
        // the listener below writes into.
        productInputPanel.quantityLoader = new ProductInputPanel.DefaultQuantityLoader(
                detailDataSet, null, null);
        productInputPanel.listener = (new ProductInputListener() {
            // Adds scanned or typed products to the product lines. An existing PROD_CODE is summed
            // or replaced as the panel says; otherwise it raises an error. Amounts are worked out
            // line by line, so two records with the same code in one batch also accumulate: 3 then
            // 2 gives 5.
            public void input(RecordSet recordSet) {
                // Input goes through when the table is editable or when the panel has its UID mode
                // open.
                if (!detailTable.isEditable() && !productInputPanel.isUIDOpen())
                    return;

                // The pending cell edit is committed and posted first, so locate sees the current
                // row values and the insert does not clash with a half-edited row.
                if (detailTable.isEditing())
                    detailTable.getCellEditor().stopCellEditing();
                // This posts through the table's current data set, which is detailTdDataSet in
                // spread mode and detailDataSet otherwise.
                detailTable.getDataSet().post();

                // A one-column key row used with locate. It is refilled with each record's code
                // inside the loop.
                DataRow productCode = new DataRow(detailDataSet, "PROD_CODE");
                // Both modes are read once, before the loop, so the whole batch follows one rule.
                // When neither is set, an existing code is an error and not an update.
                boolean isAccumulative = productInputPanel.isAccumulative();
                boolean isOverwrite = productInputPanel.isOverwrite();
                // Records are handled one at a time, and each one is posted or inserted before the
                // next locate. A code that appears twice in one batch therefore finds the line the
                // first occurrence made.
                for (int i = 0; i < recordSet.recordCount(); i++) {
                    selectedProductRecord = recordSet.getRecord(i);
                    String prodCode = selectedProductRecord.getField(
                            "PROD_CODE").getString();
                    BigDecimal qty = selectedProductRecord.getField("QTY")
                            .getNumber();
                    // Becomes true only when an existing line was updated. That is what stops the
                    // insert further down.
                    boolean isVariantExist = false;

                    // The key holds only PROD_CODE, matching the detailKeyColumns entry that
                    // prepareData registers for detailDataSet.
                    productCode.setString("PROD_CODE", prodCode);
                    // The 32 passed to locate is the library's locate-option flag and is kept as
                    // it stands.
                    if (detailDataSet.locate(productCode, Locate.FIRST)) {
                        if (isAccumulative || isOverwrite) {
                            isVariantExist = true;

                            // The found line is edited in place. With an existing QTY of 3 and an
                            // input of 2, accumulative mode stores 5 and overwrite mode stores 2.
                            detailDataSet.editRow();
                            detailDataSet
                                    .setBigDecimal(
                                            "QTY",
                                            isAccumulative ? detailDataSet
                                                    .getBigDecimal("QTY").add(
                                                            qty) : qty);
                            detailDataSet.post();

                            // Cleared before goToRow so navigation listeners do not treat the
                            // record as a pending pick.
                            selectedProductRecord = null;

                            // Moving to the row the cursor is already on fires navigation, so the
                            // assist panels pick up the changed line.
                            detailDataSet.goToRow(detailDataSet.getRow());
                        } else {
                            selectedProductRecord = null;
                            // The whole input call stops here. Records handled earlier in the
                            // batch stay in detailDataSet, and later ones are not processed.
                            throw new DataSetException(
                                    MessageFormat
                                            .format(
                                                    DataModel
                                                            .getDefault()
                                                            .getSentence(
                                                                    "MSG_OBJECT_HAS_EXISTED"),
                                                    DataModel
                                                            .getDefault()
                                                            .getCaption(
                                                                    "PRODUCT.PROD_CODE"),
                                                    prodCode));
                        }
                    }

                    if (!isVariantExist) {
                        // Reached for a code with no existing line. The new row takes its columns
                        // from the PROD_CODE listener and is not posted here.
                        detailDataSet.insertRow(false);
                        // Set before the PROD_CODE assignment, so
                        // DetailDataSetProdCodeColumnChangeListener fills the row from this record
                        // and skips the server lookup.
                        selectedProductRecord = recordSet.getRecord(i);
                        detailDataSet.setString("PROD_CODE", prodCode);
                        // QTY comes straight from the input record and goes in after PROD_CODE,
                        // once the listener has filled the product columns.
                        detailDataSet.setBigDecimal("QTY", qty);
                    }
                }
            }
        });
        // Both UID options start off, so at first the input above goes through only while
        // detailTable is editable.
        productInputPanel.setUIDOpen(false);
        productInputPanel.setUIDOnly(false);

        productBxiInputPanel.listener = (new ProductBxiInputListener() {
            // Box-line version of the product input. The line key is PROD_CLS_CODE + COLOR_ID +
            // EDITION + EGN_STR, matching detailKeyColumns for bxiTdDataSet in prepareData.
            public void input(RecordSet recordSet) {
                // Unlike the product input, box input has no UID bypass: a read-only box table
                // ignores it.
                if (!bxiTable.isEditable())
                    return;

                // Posting first lets locate see the last edited box line. The edit would otherwise
                // be pending and could be matched twice.
                bxiTdDataSet.post();
                // A key row over the four box key columns. It is reused for every record in the
                // batch.
                DataRow productClassCodes = new DataRow(bxiTdDataSet, new String[]{
                        "PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});
                boolean isAccumulative = productBxiInputPanel
                        .isAccumulative();
                boolean isOverwrite = productBxiInputPanel.isOverwrite();
                for (int i = 0; i < recordSet.recordCount(); i++) {
                    selectedClassRecord = recordSet.getRecord(i);
                    String prodCode = selectedClassRecord.getField(
                            "PROD_CLS_CODE").getString();
                    // COLOR_CODE is used only in the duplicate message. COLOR_ID is the key part.
                    BigDecimal colorId  = selectedClassRecord.getField("COLOR_ID").getNumber();
                    String colorCode = selectedClassRecord.getField("COLOR_CODE").getString();
                    String edition = selectedClassRecord.getField("EDITION").getString();
                    String egnStr = selectedClassRecord.getField("EGN_STR").getString();
                    // SAT_NUM and BLK_SPEC_NUM decide below how the spec quantities of a new line
                    // are filled.
                    String satNum = selectedClassRecord.getField("SAT_NUM").getString();
                    String blkSpecNum = selectedClassRecord.getField("BLK_SPEC_NUM").getString();
                    // The record's BOX field is the box count and ends up in the line's BOX
                    // column, not in a spec quantity.
                    BigDecimal qty = selectedClassRecord.getField("BOX").getNumber();
                    boolean isVariantExist = false;

                    productClassCodes.setString("PROD_CLS_CODE", prodCode);
                    productClassCodes.setBigDecimal("COLOR_ID", colorId);
                    productClassCodes.setString("EDITION", edition);
                    productClassCodes.setString("EGN_STR", egnStr);
                    // A match is found only when all four key parts are equal. The same class and
                    // color with a different assortment string becomes a new line.
                    if (bxiTdDataSet.locate(productClassCodes, Locate.FIRST)) {
                        if (isAccumulative || isOverwrite) {
                            isVariantExist = true;

                            // An existing line's box count is raised or replaced. With BOX 4 and
                            // an input of 2, accumulative gives 6 and overwrite gives 2.
                            bxiTdDataSet.editRow();
                            bxiTdDataSet
                                    .setBigDecimal(
                                            "BOX",
                                            isAccumulative ? bxiTdDataSet
                                                    .getBigDecimal("BOX").add(
                                                            qty) : qty);
                            bxiTdDataSet.post();

                            selectedClassRecord = null;

                            bxiTdDataSet.goToRow(bxiTdDataSet.getRow());
                        } else {
                            selectedClassRecord = null;
                            // The four key parts are joined with no separator to name the
                            // offending line in the message.
                            throw new DataSetException(
                                    MessageFormat.format(DataModel.getDefault()
                                            .getSentence("MSG_OBJECT_HAS_EXISTED"),
                                            DataModel.getDefault().getCaption("BXI"),
                                            prodCode + colorCode + edition + egnStr));
                        }
                    }

                    if (!isVariantExist) {
                        // A new box line is opened. Its columns are filled in key order: class
                        // first, then color, edition and eigen string.
                        bxiTdDataSet.insertRow(false);
                        selectedClassRecord = recordSet.getRecord(i);
                        // When DetailDataSetProdClsCodeColumnChangeListener runs for this class
                        // code, reached through BxiDataSetProdClsCodeColumnChangeListener, it uses
                        // selectedClassRecord and clears it in its finally block. The record is
                        // therefore set again right before a class code assignment that should use
                        // it.
                        bxiTdDataSet.setString("PROD_CLS_CODE", prodCode);
                        selectedClassRecord = recordSet.getRecord(i);
                        bxiTdDataSet.setString("PROD_CLS_CODE", prodCode);
                        // The color, edition and eigen string from the record are written after
                        // the class. They take the place of any single-color or single-edition
                        // default the class listener put in.
                        bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
                        bxiTdDataSet.setString("EDITION", edition);
                        bxiTdDataSet.setString("EGN_STR", egnStr);
                        bxiTdDataSet.setString("SAT_NUM", satNum);
                        // A standard assortment number wins over a bulk spec. With neither
                        // present, the spec quantities are spread straight from the eigen string.
                        // Setting SAT_NUM or BLK_SPEC_NUM fires BxiTdDataSetColumnChangeListener,
                        // which rewrites EGN_STR and the quantities.
                        if (satNum.length() >0 ){
                            bxiTdDataSet.setString("SAT_NUM", satNum);
                        }else if (blkSpecNum.length() > 0){
                            bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                        }else {
                            SpecHelper.fillInEigenString(egnStr, bxiTdDataSet, "QTY", true);
                        }
                        // After BOX the line is posted at once. Unlike the product input, each new
                        // box line is complete in bxiTdDataSet before the next record is located.
                        bxiTdDataSet.setBigDecimal("BOX", qty);
                        bxiTdDataSet.post();
                    }
                }
            }
        });
        // The box-line tab is the one shown first.
        detailPane.setSelectedComponent(bxiTabPanel);
    }

    /**
     * Builds the unit scope of the info and input panels only once, from the owner company and its
     * warehouses. After that it just points all three panels at the note's warehouse when one is
     * set.
     */
    private void prepareUnitScope() {
        // An empty unit scope marks the first call. Later calls skip the rebuild and only move the
        // panels to the current warehouse.
        if(pssInfoPanel.getUnitScope().recordCount() <= 0) {
            // OWNER_ID is taken from the client consumer's environment, the same source the
            // filters, the master insert and the eigen string binding use.
            BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
            pssInfoPanel.clearUnitScope();
            pssInfoPanel.addCompany(ownerId);
            pssInfoPanel.addWarehouses(ownerId);
            pssInfoPanel.refreshUnitScope();
            // Both input panels get the info panel's unit scope, so all three work over the same
            // company and warehouses.
            productInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productInputPanel.refreshUnitScope();

            productBxiInputPanel.setUnitScope(pssInfoPanel.getUnitScope());
            productBxiInputPanel.refreshUnitScope();
        }

        // A note that is empty and not being inserted has no row to read WAREH_ID from.
        if((!masterDataSet.isEmpty() || masterDataSet.isEditingNewRow())
                        && !masterDataSet.isNull("WAREH_ID")) {
            // Each panel gets the same WAREH_ID. A note whose warehouse is still null leaves them
            // on the unit they had before.
            pssInfoPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
            productInputPanel.setUnitId(masterDataSet
                    .getBigDecimal("WAREH_ID"));

            productBxiInputPanel.setUnitId(masterDataSet.getBigDecimal("WAREH_ID"));
        }
    }

    /**
     * Sends the current line's identity to the info panel, only while it is shown. Spread mode
     * sends class, color and edition, because a spread row stands for several products. Otherwise
     * it sends PROD_ID.
     */
    private void sendAssistEvent() {
        if (assisInfoCheckBox.isSelected()) {
            // The map's keys name the identity fields read from the current line. pssInfoPanel
            // decides what to show for them.
            HashMap map = new HashMap();
            if (spreadedCheckBox.isSelected()) {
                // In spread mode the values come from detailTdDataSet's current row, since that is
                // the set detailTable then shows.
                map.put("PROD_CLS_ID", detailTdDataSet.getBigDecimal("PROD_CLS_ID"));
                map.put("COLOR_ID", detailTdDataSet.getBigDecimal("COLOR_ID"));
                map.put("EDITION", detailTdDataSet.getString("EDITION"));
            } else
                map.put("PROD_ID", detailDataSet.getBigDecimal("PROD_ID"));

            pssInfoPanel.sendEvent(map);
        }
    }

    private JdbComboBox locAdoptedCombo;

    private JLabel locAdoptedLabel;

    private JdbTextField docDateField;

    private JLabel docDateLabel;

    private JdbTextField docNumField;

    private JdbTextField locAdoptedDescField;

    private JLabel docNumLabel;

    private JPanel detailInfoSpacerPanel;

    private JPanel ttlSummaryPanel;

    private JdbTextField ttlBoxField;

    private JdbTextField ttlQtyField;

    private JLabel ttlBoxNameLabel;

    private JLabel ttlQtyNameLabel;

    private JLabel upkrNumLabel;

    private JPanel upkrNumPanel;

    private JdbTextField upkrNumField;

    private JdbButton upkrNumFindButton;

    private JLabel upkTimeLabel;

    private JdbTextField upkTimeField;

    private JLabel upkrNameLabel;

    private JdbTextField upkrNameField;

    private JPanel footerTopPanel;

    private JdbTextArea remarksArea;

    private JScrollPane remarksScrollPane;

    private JPanel remarksPanel;

    private JCheckBox spreadedCheckBox;

    private JLabel bxiLineCountLabel;

    private JLabel lineCountLabel;

    private JPanel bxiSummaryRightPanel;

    private JPanel bxiSummaryLeftPanel;

    private ProductBxiInputPanel productBxiInputPanel;

    private JPanel bxiInputNorthPanel;

    private JCheckBox bxiAssisInputCheckBox;

    private JPanel bxiSouthPanel;

    private JdbTable bxiTable;

    private TableScrollPane bxiTableScrollPane;

    private JButton bxiClearButton;

    private JPanel footerSpacerPanel;

    private JdbLabel footerTtlQtySumLabel;

    private JLabel footerTtlQtyLabel;

    private JButton bxiDeleteButton;

    private JButton bxiNewButton;

    private JButton bxiBatchButton;

    private JToolBar bxiToolBar;

    private JPanel bxiTabPanel;

    /**
     * Lets the filter fields for warehouse, operator and unpacker be picked from dialogs. Picking
     * more than one record gives an array of numbers; picking one gives a single string.
     */
    protected void prepareConditions() {
        // One picker serves all three filter fields. It opens a warehouse dialog or a personnel
        // dialog depending on the item's name.
        ConditionItemsHelper.bindPicker(conditionItems, new String[] {
                "WAREH_NUM", "OPR_NUM", "UPKR_NUM" },
                new ConditionValuePickable() {

                    public boolean pick(ConditionItem item,
                            VariantHolder<Object> value) {
                        Object pickedValue = null;
                        if (item.name.equals("WAREH_NUM")) {
                            // The warehouse dialog is limited to the owner unit and the "WH" unit
                            // type, the same type the note's own warehouse field uses.
                            RecordSet r = SysOwnerUnitSelectDialog.select(
                                    UnpackingNoteFrame.this,
                                    (BigDecimal) Consumer
                                            .getDefaultConsumer().getEnv(
                                                    "OWNER_ID"), "WH",
                                    null, true, true);
                            if (r != null)
                                if (r.recordCount() > 1) {
                                    String[] numbers = new String[r
                                            .recordCount()];
                                    for (int i = 0; i < r.recordCount(); i++)
                                        numbers[i] = r.getRecord(i).getField(
                                                "UNIT_NUM").getString();
                                    pickedValue = numbers;
                                } else
                                    pickedValue = r.getRecord(0).getField("UNIT_NUM")
                                            .getString();
                        } else if (item.name.equals("OPR_NUM")
                                || item.name.equals("UPKR_NUM")) {
                            // OPR_NUM opens the personnel dialog with code "US". UPKR_NUM uses
                            // "EM", the same code the unpacker field's own dialog and lookup use.
                            RecordSet r = SysOwnerPersonnelSelectDialog
                                    .select(UnpackingNoteFrame.this,
                                            (BigDecimal) Consumer
                                                    .getDefaultConsumer().getEnv(
                                                            "OWNER_ID"),
                                            item.name.equals("OPR_NUM") ? "US"
                                                    : "EM", null, true, true);
                            if (r != null)
                                if (r.recordCount() > 1) {
                                    String[] numbers = new String[r
                                            .recordCount()];
                                    for (int i = 0; i < r.recordCount(); i++)
                                        numbers[i] = r.getRecord(i).getField(
                                                "PRSNL_NUM").getString();
                                    pickedValue = numbers;
                                } else
                                    pickedValue = r.getRecord(0).getField("PRSNL_NUM")
                                            .getString();
                        }

                        // The holder keeps its earlier value when the dialog returns nothing.
                        if (pickedValue != null)
                            value.value = pickedValue;

                        // Returns false when the dialog is cancelled, so the filter value is left
                        // as it was.
                        return (pickedValue != null ? true : false);
                    }

                });
    }

    /**
     * Runs before prepared. It loads code tables and reads the per-document parameters, most
     * looked up under the "UPK" document key. Slot 2 of the results array is never filled or read.
     */
    protected Object prepareData() throws Exception {
        // The server interface used for this document, also the type whose lifecycle methods
        // runWorkerAction calls by name.
        entityClass = UnpackingNote.class;
        // UNIT_ID plus UPK_NUM identify one note in the master set.
        keyColumns = new String[]{"UNIT_ID", "UPK_NUM"};
        // PROD_CODE alone keys a product line, which is also the column the product input locates
        // on.
        detailKeyColumns.put(detailDataSet, new String[]{"PROD_CODE"});
        // These four columns key a box line and match the key row the box input locates with. The
        // same class and color with another assortment is a separate line.
        detailKeyColumns.put(bxiTdDataSet, new String[]{"PROD_CLS_CODE", "COLOR_ID", "EDITION", "EGN_STR"});
        // A missing or non-numeric parameter leaves the value at -1, which turns off the default
        // date range in initializeFilter.
        try {
            // SysParameterHelper returns the setting as text. new Integer parses it, and the empty
            // catch leaves -1 for a missing or malformed value.
            defaultDaysInDocFilter = new Integer(SysParameterHelper
                    .getValue("DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
        } catch (Exception e) {}
        // Ten slots so the indexes match what prepared reads: 0 booleans, 1 progress codes, 3
        // colors, 4 specs, 5 spec values, 6 spec captions, 7 default spec, 8 editions and 9
        // assortments.
        Object[] results = new Object[10];
        results[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        results[1] = SysCodeHelper.getRecordSet("UPK_PROG");
        results[3] = ColorHelper.getRecordSet();
        results[4] = SpecHelper.getRecordSet();
        results[5] = SpecHelper.getSpecValues();
        results[6] = SpecHelper.getSpecCaptions();
        results[7] = SpecHelper.getDefaultSpecNumber();
        results[8] = SysCodeHelper.getRecordSet("EDITION");
        results[9] = SatHelper.getRecordSet();

        // Each parameter is a patterned code table looked up by document key. BoolStr turns the
        // text found into a flag.
        allowNegativeQuantity = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_NEGATIVE_QUANTITY_ALLOWED"))
                .get(new String[]{"UPK"}, null));

        // Unlike the others, this flag is looked up under the key "SLC".
        freezeProductInputAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("PRODUCT_INPUT_LOCKED_AT_WRONG_FORMULA"))
                .get(new String[]{"SLC"}, null));

        freezeBxiInputAtWrongFormula = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("PRODUCT_BXI_INPUT_LOCKED_AT_WRONG_FORMULA"))
                .get(new String[]{"UPK"}, null));

        // The binding table is parsed once and then queried with two keys.
        PatternedCodeTable bindingTable = new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_BXI_UNIT_BINDING"));
        // These flags decide in validateDetail whether an assortment string is bound to the owner:
        // "F" for standard lines, "V" for free lines.
        bxiFreeUnitBound = BoolStr.getBoolean(bindingTable.get(new String[] {"UPK", "F"}, null));
        bxiVirtualUnitBound = BoolStr.getBoolean(bindingTable.get(new String[] {"UPK", "V"}, null));

        bxiUnitVisible = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_BXI_UNIT_VISIBLE"))
                .get(new String[]{"UPK"}, null));

        freeProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("FREE_PRODUCT_BXI_ENABLED"))
                .get(new String[]{"UPK"}, null));

        // The map ties docNumField to a flag read from DOC_NUMBER_EDITABLE under "UPK". The field
        // itself starts read-only in initComponents.
        masterComponents.put(docNumField, BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_NUMBER_EDITABLE"))
                .get(new String[] {"UPK"}, null)));

        // The formula is what DocProductClassColumnsExtender uses to add, fill and clear the
        // class-level columns in prepared and in the class and product listeners.
        productClassFormula = DocProductClassColumnsExtender.getFormula("UPK");

        bulkProductBxiEnabled = BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("BULK_PRODUCT_BXI_ENABLED"))
                .get(new String[]{"UPK"}, null));

        // A single code string. prepared tests it against "N" and "B" to decide whether SAT_NAME
        // shows and whether spec quantities are editable.
        bxiDisplayMode = new PatternedCodeTable(
                SysParameterHelper.getValue("PRODUCT_BXI_DISPLAY_MODE"))
                .get(new String[]{"UPK"}, null);
        // Set to empty so the equalsIgnoreCase calls in prepared never hit null.
        if(bxiDisplayMode == null) bxiDisplayMode = "";

        return results;
    }

    /**
     * Runs with the results of prepareData. It loads the lookup data sets, then sets up both
     * spread views. The key and value column layout of each TdDataSet must be set before any data
     * is bound through it.
     */
    protected void prepared(Object result) {
        // The array built by prepareData. Its slot numbers must match the ones filled there.
        Object[] results = (Object[]) result;

        // The code tables go into the storage sets that initComponents already gave to the pick
        // lists, so descriptions resolve as soon as the data arrives.
        DataSetHelper.loadFromRecordSet(codeDataSet, (RecordSet) results[0]);
        DataSetHelper.loadFromRecordSet(statusDataSet, (RecordSet) results[1]);
        DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) results[3]);
        DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) results[4]);
        DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) results[8]);
        DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) results[9]);

        //
        // Set Product Table
        //

        detailTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        // Both tables use the same spec header layout: spec columns are grouped under headers by
        // each row's SPEC_GRP_ID.
        detailTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        //
        // Set Bxi Table
        //

        bxiTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
        bxiTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
        bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");

        // Column list for the class-level key. The extender may append formula columns to it, so
        // the same columns go into the key definition below.
        StringBuffer topColumns = new StringBuffer(
                "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");
        DocProductClassColumnsExtender.extend(productClassFormula,
                detailDataSet, topColumns, null);

        // Each entry is a key name followed by the columns carried with it. SPEC_NUM is the
        // expanded key: each spec becomes its own QTY column, named like QTY$<spec>, with the
        // QTY$SUM total referred to in this class.
        detailTdDataSet.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*="
                        + topColumns.toString(),
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                "EDITION:#*=EDITION_DESC",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                "*=REMARKS;ROW_NUM;MAX_ROW_NUM" });
        // QTY is the only value column, and it spreads into one column per spec.
        detailTdDataSet.setValueColumns(new String[]{"QTY=#S"});
        detailTdDataSet.setEnabledValueColumns(new String[]{"QTY"});
        // The spec values from slot 5 set which QTY$ columns exist, the captions from slot 6 head
        // them, and slot 7 is the spec used when none is given.
        detailTdDataSet.setExpandedKeyValues((ArrayList) results[5]);
        detailTdDataSet.setExpandedKeyCaptions((HashMap) results[6]);
        detailTdDataSet.setExpandedKeyName("SPEC_NUM");
        detailTdDataSet.setDefaultExpandedKeyValue((Variant) results[7]);

        // Overwritten further down, where QTY is made always editable.
        bxiSourceDataSet.getColumn("QTY").setReadOnly(!freeProductBxiEnabled);

        //Extend Bxi SourceDataSet
        if(bulkProductBxiEnabled) {
            // Bulk columns exist in the source set but stay hidden unless bulk assortments are
            // turned on for "UPK".
            bxiSourceDataSet.getColumn("BLK_SPEC_NUM").setVisible(1);
            bxiSourceDataSet.getColumn("BLK_SPEC_NAME").setVisible(1);
            productBxiInputPanel.setBulkBxiEnabled(true);
        }

        // Display mode "N" or "B" shows the assortment name column.
        boolean satEnabled = (bxiDisplayMode.equalsIgnoreCase("N") ||
                                    bxiDisplayMode.equalsIgnoreCase("B"));
        if(satEnabled) {
            bxiSourceDataSet.getColumn("SAT_NAME").setVisible(1);
        }

        // With display mode "N" and free assortments turned off, spec quantities are not editable:
        // the value column loses its "#" marker and the detail part of the input panel is hidden.
        boolean bxiEditable = (freeProductBxiEnabled || !bxiDisplayMode.equalsIgnoreCase("N"));
        productBxiInputPanel.setBxiDetailVisible(bxiEditable);

        // Unlike the product view, the box view's class key also carries the BXI unit columns.
        // They are hidden again below when the unit is not to be shown.
        String keyColumn = "PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;BXI_UNIT_CODE;BXI_UNIT_NAME";
        StringBuffer sb = new StringBuffer(keyColumn);
        DocProductClassColumnsExtender.extend(productClassFormula, bxiSourceDataSet, sb, null);

        // With bxiEditable the value spec is "QTY=#S"; without it, "QTY=S".
        String valueColumn = "QTY=" + (bxiEditable ? "#" : "") + "S";

        // EGN_STR is itself a key, carrying the assortment and bulk columns with it. BOX, its
        // totals and the line numbers are listed under "*" and so are carried per line rather than
        // per spec.
        bxiTdDataSet.setKeyColumns(new String[] {
                "PROD_CLS_CODE:*="
                        + sb.toString(),
                "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                "EDITION:#*=EDITION_DESC",
                "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
                "SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
                "*=BOX;BOX_QTY;REMARKS;LINE_NUM;MAX_LINE_NUM;BOX_SUM;BOX_QTY_SUM"});
        bxiTdDataSet.setValueColumns(new String[]{valueColumn});
        bxiTdDataSet.setEnabledValueColumns(new String[]{"QTY"});
        bxiTdDataSet.setExpandedKeyValues((ArrayList) results[5]);
        bxiTdDataSet.setExpandedKeyCaptions((HashMap) results[6]);
        bxiTdDataSet.setExpandedKeyName("SPEC_NUM");
        bxiTdDataSet.setDefaultExpandedKeyValue((Variant) results[7]);

        // Wraps any existing calc listener so BOX_QTY = BOX × QTY$SUM is worked out after it. For
        // example, 3 boxes of an assortment holding 12 pieces give 36. A null BOX gives a null
        // BOX_QTY instead of a failing multiply.
        try {
            final CalcFieldsListener oldListener = bxiTdDataSet.getCalcFieldsListener();
            if (oldListener!=null) bxiTdDataSet.removeCalcFieldsListener(oldListener);
            bxiTdDataSet.addCalcFieldsListener(new CalcFieldsListener() {
                public void calcFields(ReadRow readRow, DataRow calcRow, boolean originAreRelative) {
                    if (oldListener!=null) oldListener.calcFields(readRow, calcRow, originAreRelative);
                    if (readRow.isNull("BOX")) {
                        calcRow.setAssignedNull("BOX_QTY");
                    } else {
                        calcRow.setBigDecimal("BOX_QTY", readRow.getBigDecimal("BOX").multiply(calcRow.getBigDecimal("QTY$SUM")));
                    }
                }});
        } catch (Exception ex) {
            //Ignore
        }

        // The box tab's labels show two aggregates: BOX_SUM adds up BOX and BOX_QTY_SUM adds up
        // BOX_QTY. Lines of 3 boxes × 12 and 2 boxes × 6 show 5 and 48.
        ttlBoxValueLabel.setColumnName("BOX_SUM");
        bxiTtlQtyLabel.setColumnName("BOX_QTY_SUM");
        // This cancels the earlier setting: the source QTY column is always editable.
        bxiSourceDataSet.getColumn("QTY").setReadOnly(false);

        // Both flags start hidden. showRowStatus shows them from the current note's SUSPENDED and
        // CANCELLED values.
        suspendedLabel.setVisible(false);
        cancelledLabel.setVisible(false);

        // doClick is used rather than setSelected so the check box listeners run and switch the
        // views.
        if (BoolStr.getBoolean(SysParameterHelper
                .getValue("DEFAULT_SPREADED")))
            spreadedCheckBox.doClick();

        if (BoolStr.getBoolean(
                SysParameterHelper.getValue("PRODUCT_BXI_INPUT_DEFAULT_VISIBLE")))
            bxiAssisInputCheckBox.doClick();

        // The lock settings read in prepareData reach the panels only here, after they exist.
        productInputPanel.setFreezeAtWrong(freezeProductInputAtWrongFormula);
        productBxiInputPanel.setFreezeAtWrong(freezeBxiInputAtWrongFormula);

        // The BXI unit columns are hidden through bxiTdDataSet, where the key definition carried
        // them.
        if(!bxiUnitVisible) {
            bxiTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            bxiTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
        }
    }

    /**
     * Merge bxiTdDataSet's delta into unpacking detail dataset.
     */
    protected boolean beforeSave() {
        // The four columns given for detailDataSet are class, color, spec and edition, which
        // together name one product. Each spec cell of a box line therefore lines up with one
        // product line. The method always returns true, so saving goes on after the merge.
        DataSetHelper.mergeTdDeltaToDataSet(bxiTdDataSet, new String[]{"QTY"}, new String[]{"BOX"},
                detailDataSet, new String[]{"PROD_CLS_ID", "COLOR_ID", "SPEC_ID", "EDITION"},
                new String[]{"PROD_ID", "PROD_CODE"}, new String[] {"QTY"});

        return true;
    }

    /**
     * Only global privileges are checked here. The per-warehouse action privileges are checked in
     * showRowStatus.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder errorMessage = new VariantHolder();
        // Global.UNKNOWN_ID is passed in place of a warehouse, so these checks do not depend on
        // any note's unit. The single errorMessage holder is overwritten by each call and is not
        // read afterwards.
        canView = SysUserPaHelper.validate(null, "UNPACKING_NOTE_VIEW",
                Global.UNKNOWN_ID, errorMessage);
        canInsert = SysUserPaHelper.validate(null, "UNPACKING_NOTE_ADD",
                Global.UNKNOWN_ID, errorMessage);
        canModify = SysUserPaHelper.validate(null, "UNPACKING_NOTE_MODIFY",
                Global.UNKNOWN_ID, errorMessage);
        canDelete = SysUserPaHelper.validate(null, "UNPACKING_NOTE_DELETE",
                Global.UNKNOWN_ID, errorMessage);
    }

    protected void showStatus() {
        // The base frame sets its own state first, and this method then narrows it. Reversing the
        // order would let super re-enable actions for an empty list.
        super.showStatus();

        // if there is no data
        if ((!masterDataSet.isEditingNewRow()) && masterDataSet.isEmpty()) {
            confirmAction.setEnabled(false);
            redoAction.setEnabled(false);
            suspendAction.setEnabled(false);
            resumeAction.setEnabled(false);
            abolishAction.setEnabled(false);
            executeAction.setEnabled(false);
        }

        // LOC_ADOPTED "T" opens the location field for editing. A blank value leaves it as it is.
        if (masterDataSet.getString("LOC_ADOPTED").trim().length() > 0) {
            // Only the exact value "T" opens the location field. Any other non-blank value closes
            // it and its find button.
            if (masterDataSet.getString("LOC_ADOPTED").equals("T")) {
                locNumFindButton.setEnabled(true);
                locNumField.setEditable(true);
            } else {
                locNumFindButton.setEnabled(false);
                locNumField.setEditable(false);
            }
        }
    }

    /**
     * Only an in-progress ("PG") note that is neither suspended nor cancelled can be edited.
     */
    protected boolean canModifyRow() {
        // For example, a "PG" note with SUSPENDED true returns false, as does any note whose
        // progress is "CN".
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet
                .getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet
                .getString("CANCELLED"));

        if (progress.equals("PG") && !suspended && !cancelled)
            return true;

        return false;
    }

    /**
     * Deletion also allows "CN", the state in which redo and execute become available.
     */
    protected boolean canDeleteRow() {
        // A "CN" note that is neither suspended nor cancelled can be deleted but not edited,
        // because canModifyRow accepts only "PG".
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet
                .getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet
                .getString("CANCELLED"));

        if ((progress.equals("PG") || progress.equals("CN")) && !suspended
                && !cancelled)
            return true;

        return false;
    }

    protected void showRowStatus() {
        // A blank or false LOC_ADOPTED means the warehouse does not use locations.
        boolean locAdopted = BoolStr.getBoolean(masterDataSet
                .getString("LOC_ADOPTED"));
        // The location label takes the same color as the required fields' captions when a location
        // is needed, and the default color otherwise.
        locNumLabel.setForeground(locAdopted ? SystemColor.activeCaption
                : null);
        // This only closes the location controls. Opening them for "T" is done by showStatus.
        if (!locAdopted) {
            locNumFindButton.setEnabled(false);
            locNumField.setEditable(false);
        }

        // Always true, so the box tab is never disabled or switched away from.
        boolean bxiEnabled = true;
        if (!bxiEnabled && detailPane.getSelectedComponent() == bxiTabPanel)
            detailPane.setSelectedComponent(detailPanel);

        detailPane.setEnabledAt(detailPane.indexOfComponent(bxiTabPanel),
                bxiEnabled);

        // get progress and status flags
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet
                .getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet
                .getString("CANCELLED"));
        // Privileges below are checked against the note's warehouse, so a user may confirm in one
        // warehouse and not in another.
        BigDecimal unitId = masterDataSet.getBigDecimal("WAREH_ID");
        suspendedLabel.setVisible(suspended);
        cancelledLabel.setVisible(cancelled);

        // Every flag starts false, which is what is left when the note has unsaved changes.
        boolean confirmEnabled = false;
        boolean redoEnabled = false;
        boolean suspendEnabled = false;
        boolean resumeEnabled = false;
        boolean abolishEnabled = false;
        boolean executeEnabled = false;

        // check various state according to current record
        VariantHolder errorMessage = new VariantHolder();

        // While the note has unsaved edits, every action stays disabled. With several rows
        // selected, an action is enabled only if every selected row allows it.
        if (!isModified())
            if( listTable.getSelectedRowCount() > 1) {
                // Events are turned off and masterLoading is set while moving across the selected
                // rows. This keeps row-change handlers from reloading details, and the finally
                // block puts the cursor back.
                boolean loading = masterLoading;

                masterLoading = true;
                masterDataSet.enableDataSetEvents(false);

                // oldRow is the master cursor position before the scan. It is restored in the
                // finally block even if a privilege check throws.
                int oldRow = masterDataSet.getRow();
                try {
                    // check selected rows
                    int[] rows = listTable.getSelectedRows();

                    // Each flag starts true and is ANDed with every selected row. Selecting a "PG"
                    // note and a "CN" note turns both confirm and redo off, while abolish can stay
                    // on.
                    confirmEnabled = true;
                    redoEnabled = true;
                    suspendEnabled = true;
                    resumeEnabled = true;
                    abolishEnabled = true;
                    executeEnabled = true;

                    for (int r : rows) {
                        masterDataSet.goToRow(r);
                        BigDecimal warehId = masterDataSet.getBigDecimal("WAREH_ID");
                        String prog = masterDataSet.getString("PROGRESS");
                        boolean susp = BoolStr.getBoolean(masterDataSet.getString("SUSPENDED"));
                        boolean canc = BoolStr.getBoolean(masterDataSet.getString("CANCELLED"));

                        confirmEnabled = confirmEnabled
                                && prog.equals("PG") && !susp && !canc
                                && SysUserPaHelper.validate(null,
                                        "UNPACKING_NOTE_CONFIRM", warehId,
                                        errorMessage);
                        redoEnabled = redoEnabled && prog.equals("CN")
                                && !susp && !canc
                                && SysUserPaHelper.validate(null,
                                        "UNPACKING_NOTE_REDO",
                                        warehId, errorMessage);
                        executeEnabled = executeEnabled && prog.equals("CN")
                                && !susp && !canc
                                && SysUserPaHelper.validate(null,
                                        "UNPACKING_NOTE_EXECUTE",
                                        warehId, errorMessage);
                        // Suspend ignores progress. Any note that is not suspended or cancelled
                        // can be suspended when the privilege allows.
                        suspendEnabled = suspendEnabled && !susp && !canc
                                && SysUserPaHelper.validate(null,
                                        "UNPACKING_NOTE_SUSPEND",
                                        warehId, errorMessage);
                        resumeEnabled = resumeEnabled && susp && !canc
                                && SysUserPaHelper.validate(null,
                                        "UNPACKING_NOTE_RESUME",
                                        warehId, errorMessage);
                        // Abolish does not look at the suspended flag, so a suspended "PG" or "CN"
                        // note can still be abolished.
                        abolishEnabled = abolishEnabled && !canc
                                && (prog.equals("PG") || prog.equals("CN"))
                                && SysUserPaHelper.validate(null,
                                        "UNPACKING_NOTE_ABOLISH",
                                        warehId, errorMessage);
                    }
                } finally {
                    // The rows are read out of order by selection index, and the original position
                    // is restored before events are turned back on.
                    masterDataSet.goToRow(oldRow);

                    masterDataSet.enableDataSetEvents(true);
                    masterLoading = loading;
                }
            } else {
                // With one selected row or none, the flags come from the current note's values
                // read above.
                confirmEnabled = (progress.equals("PG") && !suspended && !cancelled)
                        && SysUserPaHelper.validate(null,
                                "UNPACKING_NOTE_CONFIRM",
                                unitId, errorMessage);
                redoEnabled = (progress.equals("CN") && !suspended && !cancelled)
                        && SysUserPaHelper.validate(null, "UNPACKING_NOTE_REDO",
                                unitId, errorMessage);
                executeEnabled = (progress.equals("CN") && !suspended && !cancelled)
                        && SysUserPaHelper.validate(null, "UNPACKING_NOTE_EXECUTE",
                                unitId, errorMessage);
                suspendEnabled = (!suspended && !cancelled)
                        && SysUserPaHelper.validate(null, "UNPACKING_NOTE_SUSPEND",
                                unitId, errorMessage);
                resumeEnabled = (suspended && !cancelled)
                        && SysUserPaHelper.validate(null, "UNPACKING_NOTE_RESUME",
                                unitId, errorMessage);
                abolishEnabled = (!cancelled && (progress.equals("PG") || progress
                        .equals("CN")))
                        && SysUserPaHelper.validate(null, "UNPACKING_NOTE_ABOLISH",
                                unitId, errorMessage);
            }

        // Each action is set to the opposite value and then to the wanted one, so a property
        // change event fires even when the state is unchanged.
        confirmAction.setEnabled(!confirmEnabled);
        confirmAction.setEnabled(confirmEnabled);
        redoAction.setEnabled(!redoEnabled);
        redoAction.setEnabled(redoEnabled);
        suspendAction.setEnabled(!suspendEnabled);
        suspendAction.setEnabled(suspendEnabled);
        resumeAction.setEnabled(!resumeEnabled);
        resumeAction.setEnabled(resumeEnabled);
        abolishAction.setEnabled(!abolishEnabled);
        abolishAction.setEnabled(abolishEnabled);
        executeAction.setEnabled(!executeEnabled);
        executeAction.setEnabled(executeEnabled);

        // While the info panel is shown, each row change moves it and the input panels to the
        // note's warehouse.
        if (assisInfoCheckBox.isSelected()) {
            prepareUnitScope();
        }
    }

    protected void showDetailStatus() {
        // The product line table is always read-only; lines are changed through the box tab.
        detailEditables.put(detailDataSet, false);

        // detailEditables is set before super runs, so the base frame applies read-only to the
        // product lines every time.
        super.showDetailStatus();
    }

    /**
     * Fills the date range with the last N days, today included. For N = 7, FROM is today minus 6
     * days.
     */
    protected void initializeFilter(DataSet filterDataSet) {
        // With the default of -1, or any value of zero or less, the filter keeps whatever dates it
        // had.
        if (defaultDaysInDocFilter > 0) {
            Calendar c = Calendar.getInstance();
            String col = "DOC_DATE#TO_DATE";
            // hasColumn returns null when the filter has no such column, so each end of the range
            // is set only if the filter offers it.
            if (filterDataSet.hasColumn(col) != null)
                filterDataSet.setDate(col, new Date(c.getTimeInMillis()));
            col = "DOC_DATE#FROM_DATE";
            if (filterDataSet.hasColumn(col) != null) {
                c.add(Calendar.DAY_OF_MONTH, -(defaultDaysInDocFilter - 1));
                filterDataSet.setDate(col, new Date(c.getTimeInMillis()));
            }
        }
    }

    private int defaultDaysInDocFilter = -1;

    /**
     * Adds the selected products as detail lines.
     */
    protected void detailBatch() {
        // Nothing changes when the dialog returns null.
        RecordSet productRecordSet = ProductSelectDialog.select(this,
                null, true, false);
        if (productRecordSet != null) {
            // An untouched new row is dropped rather than posted, since validateDetail would
            // reject it for its empty PROD_CODE.
            if (detailDataSet.isEditingNewRow()
                    && detailDataSet.isNull("PROD_ID"))
                detailDataSet.cancel();
            else
                detailDataSet.post();

            for (int i = 0; i < productRecordSet.recordCount(); i++) {
                // The record is set before the insert and the PROD_CODE assignment, so the
                // PROD_CODE listener fills the line from it without a lookup and then clears it.
                selectedProductRecord = productRecordSet.getRecord(i);
                detailDataSet.insertRow(false);
                detailDataSet.setString("PROD_CODE",
                        selectedProductRecord.getField("PROD_CODE")
                                .getString());
                // Every line added this way starts with QTY 1 and is posted right away.
                detailDataSet.setBigDecimal("QTY", new BigDecimal(1));
                detailDataSet.post();
            }
        }
    }

    protected void prepareReport() {
        VariantHolder information = new VariantHolder();
        // Registration is keyed by document type "UPK", the note's unit and its number. On failure
        // the message returned in information becomes the exception text.
        if (!DocPrintHelper.register("UPK", masterDataSet.getBigDecimal("UNIT_ID"), masterDataSet.getString("UPK_NUM"), information))
            throw new RuntimeException((String) information.value);
    }

    /**
     * The report property detailIndex counts from 1, while detailDataSets counts from 0.
     */
    protected Object buildReportDataSource(String reportRepositoryIndex) {
        Object dataSource = null;
        // For example, a detailIndex of "2" picks entry 1 of detailDataSets, which
        // linkDetailDataSets fills through super and then with bxiTdDataSet.
        int detailIndex = Integer.parseInt(ReportBuilder.getProperty("UPK",
                reportRepositoryIndex, "detailIndex")) - 1;

        dataSource = detailDataSets.get(detailIndex);

        return dataSource;
    }

    private JLabel locNumLabel;

    private JPanel locNumPanel;

    /**
     * Its editability follows LOC_ADOPTED: showStatus opens it for "T" and showRowStatus closes it
     * when the flag is false.
     */
    private JdbTextField locNumField;

    private JdbButton locNumFindButton;

    private JdbTextField warehNameField;

    private JLabel warehNameLabel;

    private JdbButton warehNumFindButton;

    private JdbTextField warehNumField;

    private JPanel warehNumPanel;

    private JLabel warehNumLabel;

    protected void validateMaster(ReadWriteRow masterRow,
            ReadRow originalMasterRow) throws Exception {
        // The ColumnRequiredException names the column and the component to point the user at.
        if (masterRow.getString("LOC_ADOPTED").length() == 0)
            throw new ColumnRequiredException(masterRow
                    .getColumn("LOC_ADOPTED"), locAdoptedCombo);
        if (masterRow.getString("WAREH_NUM").length() == 0)
            throw new ColumnRequiredException(masterRow
                    .getColumn("WAREH_NUM"), warehNumField);

        // A location is required only when the warehouse uses locations.
        if (BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"))
                && masterRow.getString("LOC_NUM").length() == 0)
            throw new ColumnRequiredException(masterRow
                    .getColumn("LOC_NUM"), locNumField);
    }

    /**
     * Checks a posted line and fills its numbers. A failure switches to the tab that owns the bad
     * cell before throwing, so the error is shown in front of the user.
     */
    protected void validateDetail(DataSet detailDataSet, ReadWriteRow detailRow,
            ReadRow originalMasterRow) throws Exception {
        // The data set is told apart by identity with the frame's fields, not by name. The
        // parameter hides this.detailDataSet here.
        if (detailDataSet == this.detailDataSet) {
            if (detailRow.getString("PROD_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != detailPanel)
                    detailPane.setSelectedComponent(detailPanel);
                throw new ColumnRequiredException(detailRow
                        .getColumn("PROD_CODE"), detailTable);
            }

            if (detailRow.isNull("QTY")) {
                if (detailPane.getSelectedComponent() != detailPanel)
                    detailPane.setSelectedComponent(detailPanel);
                throw new ColumnRequiredException(detailRow
                        .getColumn("QTY"), detailTable);
            }
            // New lines always get max + 1, even if copied with a number. With MAX_LINE_NUM at 4
            // the new line gets 5.
            if (detailRow.isNull("LINE_NUM") || detailDataSet.isEditingNewRow())
                detailRow.setBigDecimal("LINE_NUM", detailDataSet
                        .getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
            // ROW_NUM is filled only when empty, so unlike LINE_NUM a line that already has one
            // keeps it. With MAX_ROW_NUM at 7, an empty one becomes 8.
            if (detailRow.isNull("ROW_NUM"))
                detailRow.setBigDecimal("ROW_NUM", detailDataSet
                        .getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
        } else if (detailDataSet == bxiTdDataSet) {
            if (detailRow.getString("PROD_CLS_CODE").length() == 0) {
                if (detailPane.getSelectedComponent() != bxiTabPanel)
                    detailPane.setSelectedComponent(bxiTabPanel);
                throw new ColumnRequiredException(detailRow
                        .getColumn("PROD_CLS_CODE"), bxiTable);
            }
            // COLOR_ID is checked but the error points at COLOR_CODE, the column the user actually
            // types into.
            if (detailRow.isNull("COLOR_ID")) {
                if (detailPane.getSelectedComponent() != bxiTabPanel)
                    detailPane.setSelectedComponent(bxiTabPanel);
                throw new ColumnRequiredException(detailRow
                        .getColumn("COLOR_CODE"), bxiTable);
            }

            if(detailRow.isNull("BOX")) {
                if(detailPane.getSelectedComponent() != bxiTabPanel)
                    detailPane.setSelectedComponent(bxiTabPanel);
                throw new ColumnRequiredException(detailRow.getColumn("BOX"), bxiTable);
            }
            // Without free assortments, every box line must name a standard assortment.
            if(!freeProductBxiEnabled && detailRow.isNull("SAT_ID")) {
                if(detailPane.getSelectedComponent() != bxiTabPanel)
                    detailPane.setSelectedComponent(bxiTabPanel);
                throw new ColumnRequiredException(detailRow.getColumn("SAT_NUM"), bxiTable);
            }

            // A free line's eigen string is worked out from its spec quantities. A standard line's
            // stored string first has any owner binding removed, so binding is not applied twice.
            String egnStr = (detailRow.isNull("SAT_ID") ? SpecHelper.calculateEigenString(detailRow,
                    "SPEC_GRP_ID", "QTY") : SpecHelper.stripEigenStringOwner(detailRow.getString("EGN_STR")));

            if (egnStr.length() == 0) {
                if (detailPane.getSelectedComponent() != bxiTabPanel)
                    detailPane.setSelectedComponent(bxiTabPanel);
                throw new ColumnRequiredException(detailRow
                        .getColumn("EGN_STR"), bxiTable);
            }

            // UNIT_QTY stores the total pieces in one box, the QTY$SUM of this line's spec
            // quantities.
            detailRow.setBigDecimal("UNIT_QTY", detailRow.getBigDecimal("QTY$SUM"));
            // Only non-bulk lines may be owner-bound. A free line must also pass the free
            // assortment limit on its unit quantity.
            if(detailRow.isNull("BLK_SPEC_ID")) {  //It is not a Bulk Bxi
                if(detailRow.isNull("SAT_ID")) { //It is not a Standard
                    //Check free product bxi limit.
                    SpecHelper.checkFreeBxi(detailRow.getBigDecimal("UNIT_QTY"));

                    if(bxiVirtualUnitBound) egnStr = SpecHelper.bindEigenStringOwner(
                            egnStr, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
                } else { //It is a Standard
                    if(bxiFreeUnitBound) egnStr = SpecHelper.bindEigenStringOwner(
                            egnStr, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
                }
            }

            detailRow.setString("EGN_STR", egnStr);

            // The box line number follows the same rule as product lines, using the box view's own
            // MAX_LINE_NUM.
            if (detailRow.isNull("LINE_NUM") || detailDataSet.isEditingNewRow())
                detailRow.setBigDecimal("LINE_NUM", detailDataSet
                        .getBigDecimal("MAX_LINE_NUM").add(BigDecimal.ONE));
        }
    }

    private class BxiAssisInputCheckItemListener implements ItemListener {

        /**
         * Ticking the box shows the box input panel and brings its unit scope up to date before
         * any input reaches it. Unticking only hides it.
         */
        public void itemStateChanged(ItemEvent arg0) {
            productBxiInputPanel.setVisible(bxiAssisInputCheckBox.isSelected());
            if (productBxiInputPanel.isVisible())
                prepareUnitScope();
        }

    }

    /**
     * Adds one box line, with BOX 1, for each assortment chosen in the dialog. The same rules as
     * the input panel set SAT_NUM, BLK_SPEC_NUM or spec quantities.
     */
    private class BxiBatchAction extends AbstractAction {
        BxiBatchAction() {
            super(DataModel.getDefault().getCaption("NEW_LINES"), null);
            // Outside design time the action gets its toolbar icon from the workbench button
            // resources. Its tooltip is the same caption as its name.
            if (!Beans.isDesignTime())
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/batchDetail.png")));

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("NEW_LINES"));
        }

        public void actionPerformed(ActionEvent arg0) {
            HashMap result = new HashMap();
            RecordSet productClassRecord = ProductBxiSelectDialog.select(
                    UnpackingNoteFrame.this, null, result, true, false);
            if (productClassRecord != null) {
                // An empty new line with no class is cancelled instead of posted, so it does not
                // fail validateDetail.
                if (bxiTdDataSet.isEditingNewRow()
                        && bxiTdDataSet.isNull("PROD_CLS_ID"))
                    bxiTdDataSet.cancel();
                else
                    bxiTdDataSet.post();

                // The cursor moves to the last box line before the new lines are inserted.
                bxiTdDataSet.last();
                for (int i = 0; i < productClassRecord.recordCount(); i++) {
                    selectedClassRecord = productClassRecord.getRecord(i);
                    String prodClsCode = selectedClassRecord.getField(
                            "PROD_CLS_CODE").getString();
                    BigDecimal colorId = selectedClassRecord.getField("COLOR_ID").getNumber();
                    String edition = selectedClassRecord.getField("EDITION").getString();
                    String egnStr = selectedClassRecord.getField("EGN_STR").getString();
                    String satNum = selectedClassRecord.getField("SAT_NUM").getString();
                    String blkSpecNum = selectedClassRecord.getField("BLK_SPEC_NUM").getString();

                    bxiTdDataSet.insertRow(false);
                    // The record is set again just before PROD_CLS_CODE, because the class
                    // listener clears it when it finishes.
                    selectedClassRecord = productClassRecord.getRecord(i);
                    bxiTdDataSet.setString("PROD_CLS_CODE", prodClsCode);
                    bxiTdDataSet.setBigDecimal("COLOR_ID", colorId);
                    bxiTdDataSet.setString("EDITION", edition);
                    // Here EGN_STR is written straight from the record before SAT_NUM,
                    // BLK_SPEC_NUM or the spec quantities. Those settings then rewrite it through
                    // BxiTdDataSetColumnChangeListener.
                    bxiTdDataSet.setString("EGN_STR", egnStr);

                    if (satNum.length() >0 ){
                        bxiTdDataSet.setString("SAT_NUM", satNum);
                    }else if (blkSpecNum.length() > 0){
                        bxiTdDataSet.setString("BLK_SPEC_NUM", blkSpecNum);
                    }else{
                        SpecHelper.fillInEigenString(egnStr, bxiTdDataSet, "QTY", true);
                    }

                    // Every line from the batch dialog starts at one box and is posted at once.
                    bxiTdDataSet.setBigDecimal("BOX", BigDecimal.ONE);
                    bxiTdDataSet.post();
                }
            }
        }
    }

    /**
     * These defaults apply until prepareData replaces them with the parameter values.
     */
    private boolean bulkProductBxiEnabled = true;
    private boolean bxiFreeUnitBound = false;
    private boolean bxiVirtualUnitBound = false;
    private boolean bxiUnitVisible = false;
    private boolean freeProductBxiEnabled = true;

    private class BxiTdDataSetLoadRowListener implements LoadRowListener {

        /**
         * Rebuilds display values for each loaded box line. A SAT_ID equal to Global.UNKNOWN_ID
         * marks a bulk line, whose EGN_STR looks like "<specId>=1". Its spec id is the part before
         * the first "=".
         */
        public void loadRow(int row, ReadWriteRow rowset) {
            // A failed color lookup leaves COLOR_CODE as it was.
            try {
                rowset.setString("COLOR_CODE", ColorHelper.getByColorId(
                        rowset.getBigDecimal("COLOR_ID")).getField("COLOR_CODE")
                        .getString());
            } catch (Exception ex) {
            }

            String egString = rowset.getString("EGN_STR");
            // The spec quantities are rebuilt from the stored eigen string, because the loaded row
            // holds only the string.
            SpecHelper.fillInEigenString(egString, rowset, "QTY", true);
            if(!rowset.isNull("SAT_ID") && rowset.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
                // For example, "42=1" splits to "42", which becomes BLK_SPEC_ID 42. Its SPEC_NUM
                // is then read from SpecHelper.
                BigDecimal blkSpecId = new BigDecimal(egString.split("=")[0]);
                rowset.setBigDecimal("BLK_SPEC_ID", blkSpecId);
                Record specRecord = SpecHelper.getBySpecId(blkSpecId);
                rowset.setString("BLK_SPEC_NUM", specRecord.getField("SPEC_NUM").getString());
            } else {
                // A non-bulk line gets both bulk columns set to null explicitly, so no value is
                // carried from another row.
                rowset.setAssignedNull("BLK_SPEC_ID");
                rowset.setAssignedNull("BLK_SPEC_NUM");
            }

            // refresh bxiSourceDataSet to correctly setup bxi Value Column
            bxiSourceDataSet.enableDataSetEvents(false);
            try {
                // Events are off while the source set is reset, and the finally block turns them
                // back on even if the reset throws.
                bxiSourceDataSet.reset();
            } finally {
                bxiSourceDataSet.enableDataSetEvents(true);
            }
        }

    }

    private class BxiTdDataSetTdKeysValidateListener implements
            TdKeysValidateListener {

        /**
         * Uses the product view's key validation, which looks up PROD_CODE from the keys.
         */
        public void validate(TdDataSet dataSet, ReadWriteRow keysRow) {
            // The box keys go through the same lookup, so a complete spec key writes PROD_CODE
            // into the underlying box source row.
            detailTdDataSet.getKeysValidateListener().validate(dataSet, keysRow);
        }

    }

    //Support Bulk Spec.
    private class BxiDataSetBlkSpecNumColumnCustomEditListener
            implements ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // One spec is picked from those of the row's class. The record is kept in
            // selectedSpecRecord for the BLK_SPEC_NUM change that the returned value triggers.
            RecordSet specRecordSet = SpecInProductSelectDialog.select(
                    UnpackingNoteFrame.this, dataSet.getBigDecimal("PROD_CLS_ID"),
                    false);
            if (specRecordSet != null) {
                selectedSpecRecord = specRecordSet.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(specRecordSet.getRecord(0).getField(
                        "SPEC_NUM").getString());
                return value;
            }

            // A null result leaves BLK_SPEC_NUM as it was.
            return null;
        }
    }

    /**
     * This and the other Bxi*Listener classes below call the listener of the same column on
     * detailDataSet. Box lines and product lines therefore share the same dialogs, lookups and
     * selected*Record fields.
     */
    private class BxiDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // The color dialog offers the class's colors, or all product colors when the box line
            // has no class yet.
            return detailDataSet.getColumn("COLOR_CODE")
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }

    }

    private class BxiDataSetColorIdColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value)
                throws DataSetException, Exception {
            // COLOR_ID changes on box lines go through DetailDataSetColorIdColumnChangeListener.
            detailDataSet.getColumn("COLOR_ID").getColumnChangeListener()
                    .validate(dataSet, column, value);
        }

    }

    private class BxiDataSetEditionColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // The edition dialog opens only when the box line already has a class.
            return detailDataSet.getColumn("EDITION")
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }

    }

    private class BxiDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            // A class code typed on a box line is looked up and filled by
            // DetailDataSetProdClsCodeColumnChangeListener.
            detailDataSet.getColumn("PROD_CLS_CODE")
                    .getColumnChangeListener().validate(dataSet, column, value);
        }

    }

    private class BxiDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // The class dialog stores its record in selectedClassRecord, which the delegated
            // change listener then uses.
            return detailDataSet.getColumn("PROD_CLS_CODE")
                    .getColumnCustomEditListener().customEdit(dataSet, column);
        }

    }

    private class BxiDataSetProdCodeColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            // PROD_CODE written into the box source, for example by the keys validation, is filled
            // by the product code listener.
            detailDataSet.getColumn("PROD_CODE")
                    .getColumnChangeListener().validate(dataSet, column, value);
        }

    }

    private JdbLabel ttlBoxValueLabel;

    private JLabel ttlBoxCaption;

    private JLabel bxiTtlQtyCaption;

    private JdbLabel bxiTtlQtyLabel;

    private class BxiNewAction extends AbstractAction {
        BxiNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime())
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/addDetail.png")));

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("NEW_LINE"));
        }

        public void actionPerformed(ActionEvent event) {
            try {
                // A failed insert goes to the registered DataSetException listeners with bxiTable
                // as the component. It is rethrown only when none are registered.
                bxiTdDataSet.insertRow(false);
            } catch (DataSetException e) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(bxiTdDataSet, bxiTable, e));
                } else {
                    throw e;
                }
            }
        }
    }

    private class BxiDeleteAction extends AbstractAction {
        BxiDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime())
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/deleteDetail.png")));

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("DELETE_LINE"));
        }

        public void actionPerformed(ActionEvent event) {
            // Internal row ids are collected first, because deleting by visible index would shift
            // the rows still to go. With rows 2 and 3 selected, deleting 2 first would move the
            // old row 3 to index 2.
            if (bxiTable.getSelectedRowCount() > 1) {
                // check selected rows
                int[] rows = bxiTable.getSelectedRows();
                long[] rowIds = new long[rows.length];

                for (int i = 0; i < rows.length; i++) {
                    bxiTdDataSet.goToRow(rows[i]);
                    rowIds[i] = bxiTdDataSet.getInternalRow();
                }

                for (long rowId : rowIds) {
                    bxiTdDataSet.goToInternalRow(rowId);
                    bxiTdDataSet.deleteRow();
                }
            } else
                bxiTdDataSet.deleteRow();
        }
    }

    private class BxiClearAction extends AbstractAction {
        BxiClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            if (!Beans.isDesignTime())
                putValue(
                        Action.SMALL_ICON,
                        new ImageIcon(
                                getClass()
                                        .getClassLoader()
                                        .getResource(
                                                "com/jalratro/workbench/resources/buttons/clearDetail.png")));

            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent event) {
            // Every box line goes. Merging into the product lines happens only when beforeSave
            // runs.
            bxiTdDataSet.deleteAllRows();
        }
    }

    private String bxiDisplayMode = "";

    private class BxiTdDataSetColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * Keeps SAT_ID, BLK_SPEC_ID and EGN_STR consistent as one of them changes.
         */
        public void validate(DataSet dataSet,  Column column, Variant value) {
            // Registered on the whole TdDataSet, this listener sees every column and acts on
            // SAT_NUM, BLK_SPEC_NUM, the QTY$ columns and BOX.
            if(column.getColumnName().equals("SAT_NUM")) {

                // SAT_ID is cleared first, so clearing SAT_NUM turns the line back into a free
                // one.
                dataSet.setAssignedNull("SAT_ID");
                if(value.getString().length() == 0) return;
                // A bulk line that gets an assortment number loses its bulk spec, so the line
                // stops being a bulk line.
                if(!dataSet.isNull("BLK_SPEC_ID")) dataSet.setAssignedNull("BLK_SPEC_NUM");
                // The assortment is looked up by the row's spec group and the typed number. Its
                // eigen string then fills the QTY columns, SAT_ID and EGN_STR.
                Record satRecord = SatHelper.getBySatNumber(dataSet.getString("SPEC_GRP_ID"),
                        value.getString());
                String egnStr = satRecord.getField("EGN_STR").getString();
                SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
                dataSet.setBigDecimal("SAT_ID", satRecord.getField("SAT_ID").getNumber());
                dataSet.setString("EGN_STR", egnStr);
            }else if(column.getColumnName().equals("BLK_SPEC_NUM")) {
              // An empty bulk spec clears BLK_SPEC_ID. SAT_ID is cleared only when it holds the
              // bulk marker, not a real assortment.
              if(value.isNull() || value.getString().length() <= 0) {
                    dataSet.setAssignedNull("BLK_SPEC_ID");
                    // Clearing a bulk spec also clears the marker SAT_ID.
                    if(!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0)
                        dataSet.setAssignedNull("SAT_ID");
                    return;
                }
                // A spec typed in, rather than picked in the dialog, is found through the product
                // lookup. A leading "#" marks the spec part of the key.
                if(selectedSpecRecord == null) {
                    VariantHolder holder = new VariantHolder();
                    holder.value = new TransientRecordSet();
                    VariantHolder msg = new VariantHolder();
                    Object[] keys = new Object[]{dataSet.getString("PROD_CLS_CODE"),
                            dataSet.getString("COLOR_CODE"), "#" + value.getString(),
                            dataSet.getString("EDITION")};
                    try {
                        if(!ProductHelper.getByNumber(keys, false, null, holder, msg))
                            throw new Exception((String) msg.value);
                        RecordSet record = (RecordSet) holder.value;
                        selectedSpecRecord = record.getRecord(0);
                    } catch(Exception ex) {
                        throw new DataSetException(ex.getMessage());
                    }
                }

                // The spec id is read before the record is released, so a later edit cannot reuse
                // this pick.
                BigDecimal blkSpecId = selectedSpecRecord.getField("SPEC_ID").getNumber();
                selectedSpecRecord = null;

                // SAT_NUM is cleared before the marker is written. If the SAT_NUM branch runs for
                // that change, its SAT_ID reset happens first and the marker written below
                // survives.
                dataSet.setAssignedNull("SAT_NUM");
                dataSet.setAssignedNull("BLK_SPEC_ID");
                // A bulk line holds one piece of the chosen spec per unit, for example
                // "<specId>=1". The SAT_ID marker tells it apart from a standard line.
                String egnStr = blkSpecId + "=1";

                SpecHelper.fillInEigenString(egnStr, dataSet, "QTY", true);
                dataSet.setBigDecimal("SAT_ID", Global.UNKNOWN_ID);
                dataSet.setString("EGN_STR", egnStr);
                // BLK_SPEC_ID is written last, after the setAssignedNull above, so the line ends
                // up holding the new bulk spec.
                dataSet.setBigDecimal("BLK_SPEC_ID", blkSpecId);
            } else if(column.getColumnName().startsWith("QTY$")) {
                // Only lines tied to an assortment or bulk spec are checked. Free lines accept any
                // spec quantity.
                if(!dataSet.isNull("SAT_ID")) {
                    // Editing a single spec quantity so it no longer matches the assortment turns
                    // the line into a free one.
                    if(value.isNull() != dataSet.isNull(column.getColumnName()) ||
                            (!value.isNull() && value.getBigDecimal().compareTo(dataSet.getBigDecimal(column.getColumnName())) != 0)) {
                        dataSet.setAssignedNull("SAT_ID");
                        dataSet.setAssignedNull("SAT_NUM");
                        if(!dataSet.isNull("BLK_SPEC_ID")) dataSet.setAssignedNull("BLK_SPEC_NUM");
                    }
                }
            } else if(column.getColumnName().equals("BOX")) {
                // Negative box counts are allowed only when the "UPK" negative-quantity parameter
                // says so. Null values are not checked.
                if(!value.isNull() && !allowNegativeQuantity &&
                        value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                    throw new DataSetException(
                            MessageFormat.format(DataModel.getDefault().getSentence(
                            "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                            DataModel.getDefault().getCaption("UPK_BXI.BOX"), 0));
                }
            }
        }
    }

    private Record selectedWarehRecord = null;

    private class MasterDataSetWarehNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // The dialog lists warehouses of the note's own unit, with "WH" as the type. The
            // picked record is kept for the change listener that the returned UNIT_NUM triggers.
            RecordSet warehRecordSet = SysOwnerUnitSelectDialog.select(
                    UnpackingNoteFrame.this, dataSet
                            .getBigDecimal("UNIT_ID"), "WH", null, false, true);
            if (warehRecordSet != null) {
                selectedWarehRecord = warehRecordSet.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(warehRecordSet.getRecord(0).getField("UNIT_NUM")
                        .getString());

                return value;
            }
            return null;
        }

    }

    private class MasterDataSetWarehNumColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * Checks the warehouse number and fills in its id and name, its location flag and its
         * default packing location. The warehouse must have AST_ADOPTED set. A value picked in the
         * dialog skips the lookup by number.
         */
        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            // Clearing the number also clears the warehouse id and name. Location fields are not
            // touched on this path.
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("WAREH_NAME");
            } else {
                VariantHolder holder = new VariantHolder();
                holder.value = new TransientRecordSet();
                VariantHolder msg = new VariantHolder();

                // The picked record is reused only when its UNIT_NUM equals the typed value.
                // Otherwise the number is looked up under the note's UNIT_ID.
                if (selectedWarehRecord == null
                        || !selectedWarehRecord.getField("UNIT_NUM").getString()
                                .equals(value.getString())) {
                    try {
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                value.toString(), "WH", true, UnpackingNoteFrame.this, holder, msg))
                            throw new Exception((String) msg.value);

                        RecordSet recordSet = (RecordSet) holder.value;
                        selectedWarehRecord = recordSet.getRecord(0);
                        // The value is replaced with the stored number, so the field shows the
                        // number as the lookup returned it.
                        value.setString(selectedWarehRecord.getField("UNIT_NUM")
                                .getString());
                    } catch (Exception e) {
                        // Lookup failures are reported against the column and warehNumField, so
                        // the error shows on that field.
                        throw new DataAwareException(
                                1004, e
                                        .getMessage(), column, warehNumField);
                    }
                }

                // retrieve warehouse details with the specified code
                Warehouse whs = new RMIProxy(Consumer
                        .getDefaultConsumer().getSession())
                        .newStub(Warehouse.class);
                RecordSet recordSet;
                try {
                    // The full warehouse record is fetched by UNIT_ID for AST_ADOPTED, LOC_ADOPTED
                    // and the default packing location.
                    if (!whs.get(selectedWarehRecord.getField("UNIT_ID")
                            .getNumber(), holder, msg))
                        throw new Exception((String) msg.value);
                    recordSet = (RecordSet) holder.value;

                    String astAdopted = recordSet.getRecord(0).getField("AST_ADOPTED").getString();

                    // A warehouse without AST_ADOPTED is rejected, and the message names the
                    // warehouse number and the attribute.
                    if(!BoolStr.getBoolean(astAdopted))
                        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                "MSG_OBJECT_MUST_ENABLE_ATTRIBUTE"),
                                DataModel.getDefault().getCaption("WAREH"), value.getString(),
                                DataModel.getDefault().getCaption("WAREH.AST_ADOPTED")));
                } catch(Exception e) {
                    throw new DataAwareException(1004, e.getMessage(),
                            column, warehNumField);
                }
                // WAREH_ID and WAREH_NAME are written only after the AST_ADOPTED check passes.
                dataSet.setBigDecimal("WAREH_ID", selectedWarehRecord.getField(
                        "UNIT_ID").getNumber());
                dataSet.setString("WAREH_NAME", selectedWarehRecord.getField(
                        "UNIT_NAME").getString());

                // check Location Adopted
                String adopted = recordSet.getRecord(0).getField(
                        "LOC_ADOPTED").getString();
                // Writing LOC_ADOPTED fires MasterDataSetLocAdoptedColumnChangeListener, which
                // runs showRowStatus for the new flag.
                dataSet.setString("LOC_ADOPTED", adopted);

                boolean locAdopted = BoolStr.getBoolean(adopted);
                BigDecimal locId = null;
                // PCK_LOC_ID stays null in locId when the warehouse has no default location.
                if (!recordSet.getRecord(0).getField("PCK_LOC_ID")
                        .isNull()) {
                    locId = recordSet.getRecord(0).getField("PCK_LOC_ID")
                            .getNumber();
                }
                // With locations in use, the default location is filled in only if the warehouse
                // has one. Otherwise any LOC_NUM is left as it was.
                if (locAdopted) {
                    if (locId != null) {
                        dataSet.setBigDecimal("LOC_ID", locId);
                        // get loc_num
                        Location loc = new RMIProxy(Consumer
                                .getDefaultConsumer().getSession())
                                .newStub(Location.class);
                        // The warehouse record set is cleared and reused to hold the location
                        // lookup result.
                        recordSet.clear();
                        holder.value = recordSet;
                        try {
                            // The default location is fetched by warehouse and location id into
                            // the reused record set.
                            if (!loc.get(dataSet.getBigDecimal("WAREH_ID"),
                                    locId, holder, msg))
                                throw new Exception((String) msg.value);
                            recordSet = (RecordSet) holder.value;
                            selectedLocRecord = recordSet.getRecord(0);
                        } catch (Exception e) {
                            throw new DataAwareException(
                                    1004, e
                                            .getMessage(), column,
                                    locNumField);
                        }
                        // Writing LOC_NUM fires the location listener. It finds selectedLocRecord
                        // already matching, so it does no second lookup and fills LOC_ID and
                        // LOC_NAME from that record.
                        dataSet.setString("LOC_NUM", selectedLocRecord
                                .getField("LOC_NUM").getString());
                    }
                } else {
                    // A warehouse without locations clears the number and name. LOC_ID is left as
                    // it was here.
                    dataSet.setAssignedNull("LOC_NUM");
                    dataSet.setAssignedNull("LOC_NAME");
                }
                // The panels move to the new warehouse before the picked records are released.
                prepareUnitScope();
                selectedLocRecord = null;
                selectedWarehRecord = null;
            }
        }

    }

    private Record selectedLocRecord = null;

    private class MasterDataSetLocNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // Locations are listed for the note's current WAREH_ID. The picked record is kept for
            // the change listener.
            RecordSet locRecordSet = LocationSelectDialog.select(
                    UnpackingNoteFrame.this, dataSet
                            .getBigDecimal("WAREH_ID"), null, false, false);
            if (locRecordSet != null) {
                selectedLocRecord = locRecordSet.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(locRecordSet.getRecord(0).getField("LOC_NUM")
                        .getString());

                return value;
            }
            return null;
        }

    }

    private class MasterDataSetLocNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            // Clearing the number clears LOC_ID and LOC_NAME.
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("LOC_ID");
                dataSet.setAssignedNull("LOC_NAME");
            } else {
                VariantHolder holder = new VariantHolder();
                RecordSet recordSet;

                // The typed number is looked up within the note's warehouse unless the picked
                // record already carries it.
                if (selectedLocRecord == null
                        || !selectedLocRecord.getField("LOC_NUM").getString()
                                .equals(value.getString())) {
                    // retrieve location details with the specified code
                    Location locIntf = new RMIProxy(Consumer
                            .getDefaultConsumer().getSession()).newStub(Location.class);
                    holder.value = new TransientRecordSet();

                    VariantHolder msg = new VariantHolder();
                    try {
                        if (!locIntf.get(dataSet.getBigDecimal("WAREH_ID"),
                                value.getString(), holder, msg))
                            throw new Exception((String) msg.value);
                        recordSet = (RecordSet) holder.value;
                        selectedLocRecord = recordSet.getRecord(0);
                    } catch (Exception e) {
                        throw new DataAwareException(
                                1004, e
                                        .getMessage(), column, locNumField);
                    }

                }

                // LOC_ID and LOC_NAME are filled from whichever record was used, picked or looked
                // up.
                dataSet.setBigDecimal("LOC_ID", selectedLocRecord
                        .getField("LOC_ID").getNumber());
                dataSet.setString("LOC_NAME", selectedLocRecord.getField(
                        "LOC_NAME").getString());
                // showStatus is called again so the location controls follow the new value.
                showStatus();
                selectedLocRecord = null;

            }
        }

    }

    private Record selectedUpkrRecord = null;

    private class MasterDataSetUpkrNumColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // Employees of the note's unit are listed with code "EM". The picked record is kept
            // for the change listener that follows.
            RecordSet upkrRecordSet = SysOwnerPersonnelSelectDialog.select(
                    UnpackingNoteFrame.this, dataSet.getBigDecimal("UNIT_ID"),
                    "EM", null, false, true);
            if (upkrRecordSet != null) {
                selectedUpkrRecord = upkrRecordSet.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(selectedUpkrRecord.getField("PRSNL_NUM")
                        .getString());

                return value;
            }
            return null;
        }

    }

    private class MasterDataSetUpkrNumColumnChangeListener extends
            ColumnChangeAdapter {

        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            // Clearing the number clears the unpacker id and name.
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("UPKR_ID");
                dataSet.setAssignedNull("UPKR_NAME");
            } else {
                // A typed number is looked up under the note's UNIT_ID with code "EM", and the
                // value is replaced by the stored PRSNL_NUM.
                if (selectedUpkrRecord == null
                        || !selectedUpkrRecord.getField("PRSNL_NUM").getString()
                                .equals(value.getString())) {
                    VariantHolder holder = new VariantHolder();
                    holder.value = new TransientRecordSet();
                    VariantHolder msg = new VariantHolder();
                    try {
                        if (!SysPersonnelHelper.get(dataSet.getBigDecimal("UNIT_ID"),
                                value.toString(), "EM", true, UnpackingNoteFrame.this, holder, msg))
                            throw new Exception((String) msg.value);
                        selectedUpkrRecord = ((RecordSet) holder.value).getRecord(0);
                        value.setString(selectedUpkrRecord.getField("PRSNL_NUM")
                                .getString());
                    } catch (Exception e) {
                        throw new DataAwareException(
                                1004, e.getMessage(), column, upkrNumField);
                    }
                }

                // The unpacker id comes from PRSNL_ID and the name from FULL_NAME. The record is
                // released afterwards.
                dataSet.setBigDecimal("UPKR_ID", selectedUpkrRecord
                        .getField("PRSNL_ID").getNumber());
                dataSet.setString("UPKR_NAME", selectedUpkrRecord.getField(
                        "FULL_NAME").getString());
                selectedUpkrRecord = null;
            }
        }

    }

    private class DeatilDataSetNavigationListener implements
            NavigationListener {

        /**
         * Sends only while spread mode is on, the same guard DetailTdDataSetNavigationListener
         * uses.
         */
        public void navigated(NavigationEvent event) {
            if (spreadedCheckBox.isSelected())
                sendAssistEvent();
        }

    }

    private class DetailAssisInfoCheckItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent arg0) {
            // Ticking the box shows the info panel and sends the current line at once. Unticking
            // only hides it.
            pssInfoPanel.setVisible(assisInfoCheckBox.isSelected());
            if (assisInfoCheckBox.isSelected()) {
                prepareUnitScope();
                sendAssistEvent();
            }

        }

    }

    private class DetailAssisInputCheckItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent arg0) {
            // Ticking the box shows the product input panel and brings its unit scope up to date.
            // Unticking only hides it.
            productInputPanel.setVisible(assisInputCheckBox.isSelected());
            if (productInputPanel.isVisible())
                prepareUnitScope();
        }

    }

    private class DetailDataSetColorCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rs = null;
            // With no class yet, all product colors are offered. With a class, only that class's
            // colors are offered.
            if (dataSet.isNull("PROD_CLS_ID"))
                rs = ProductColorSelectDialog.select(UnpackingNoteFrame.this,
                        null, false, false);
            else
                rs = ColorInProductSelectDialog.select(UnpackingNoteFrame.this,
                        dataSet.getBigDecimal("PROD_CLS_ID"), false);
            if (rs != null) {
                selectedColorRecord = rs.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(selectedColorRecord.getField("COLOR_CODE")
                        .getString());

                return value;
            }
            return null;
        }

    }

    private class DetailDataSetColorIdColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * Does nothing when a product or class pick is filling the row. Those paths set COLOR_ID
         * themselves.
         */
        public void validate(DataSet dataSet, Column column, Variant value)
                throws RemoteException {
            // A product or class pick sets COLOR_ID from its own record, so the lookup here is
            // skipped while either is pending.
            if (selectedProductRecord != null || selectedClassRecord != null)
                return;
            // A cleared COLOR_ID needs no lookup and leaves the other columns as they are.
            if (value.isNull())
                return;
            Record colorRecord = selectedColorRecord;
            if (selectedColorRecord == null) {
                // A typed color id can be resolved only within a class, so without one the class
                // code is reported as required.
                if(dataSet.isNull("PROD_CLS_ID"))
                    throw new ColumnRequiredException(dataSet.getColumn("PROD_CLS_CODE"));

                // get color_code
                VariantHolder errorMessage = new VariantHolder();
                VariantHolder result = new VariantHolder();
                // The key is the class id and the color id. Its first record supplies the class
                // columns and the edition.
                if (!ProductColorHelper.get(new Object[] {dataSet.getBigDecimal("PROD_CLS_ID"),
                                value.getBigDecimal()}, result, errorMessage))
                    throw new RuntimeException((String) errorMessage.value);
                RecordSet rs = (RecordSet) result.value;
                colorRecord = rs.getRecord(0);
            }
            try {
                // A color picked from all product colors brings its class along, filling the row's
                // class columns when the row had none.
                if(dataSet.isNull("PROD_CLS_ID")) {
                    dataSet.setBigDecimal("PROD_CLS_ID", colorRecord.getField("PROD_CLS_ID").getNumber());
                    dataSet.setString("PROD_CLS_CODE", colorRecord.getField("PROD_CLS_CODE").getString());
                    dataSet.setString("PROD_NAME", colorRecord.getField("PROD_NAME").getString());
                    dataSet.setString("SPEC_GRP_ID", colorRecord.getField("SPEC_GRP_ID").getString());
                    dataSet.setBigDecimal("QTY_DIGIT", colorRecord.getField("QTY_DIGIT").getNumber());
                }

                // The edition is copied from the color only when the class has a single edition
                // that differs from the row's current one.
                String edition = (BoolStr.getBoolean(colorRecord.getField("MULTI_EDITION")
                        .getString()) ||
                        colorRecord.getField("EDITION").isNull() ||
                        colorRecord.getField("EDITION").getString().equals(dataSet.getString("EDITION")) ? null :
                        colorRecord.getField("EDITION").getString());
                if(edition != null) dataSet.setString("EDITION", edition);
            } finally {
                // The picked color is released even when a lookup or assignment throws.
                selectedColorRecord = null;
            }
        }
    }

    private class DetailDataSetEditionColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // Without a class there is nothing to choose from, so null leaves EDITION unchanged.
            if(dataSet.isNull("PROD_CLS_ID")) return null;

            RecordSet rs = EditionInProductSelectDialog
                   .select(UnpackingNoteFrame.this, dataSet
                            .getBigDecimal("PROD_CLS_ID"), false);
            if (rs != null) {
                // The picked record is kept in selectedEditionRecord, and its EDITION text becomes
                // the new value.
                selectedEditionRecord = rs.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(selectedEditionRecord.getField("EDITION")
                        .getString());

                return value;
            }
            return null;
        }

    }

    private class DetailDataSetProdClsCodeColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * Does nothing while a product or color pick fills the row. An empty code clears the class
         * and everything that depends on it.
         */
        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            // A product or color pick fills the class columns itself, so this listener steps aside
            // while either record is pending.
            if (selectedProductRecord != null || selectedColorRecord != null)
                return;

            String prodClsCode = value.getString();
            // Everything derived from the class is cleared, including the extender's columns, the
            // color and the edition.
            if (prodClsCode.length() == 0) {
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("SPEC_GRP_ID");
                dataSet.setAssignedNull("QTY_DIGIT");
                DocProductClassColumnsExtender.clearExtendedColumnValues(productClassFormula,
                        (StorageDataSet) dataSet);
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("EDITION");
            } else {
                // A typed code is looked up by number. The holder is a two-element array, and only
                // its first record set is read.
                if(selectedClassRecord == null) {
                    VariantHolder holder = new VariantHolder();
                    holder.value = new TransientRecordSet[] {new TransientRecordSet(), null};
                    VariantHolder msg = new VariantHolder();
                    if (!ProductClassHelper.get(prodClsCode, true,
                            UnpackingNoteFrame.this, holder, msg))
                        throw new Exception((String) msg.value);
                    selectedClassRecord = ((RecordSet[])holder.value)[0].getRecord(0);
                    // The value is replaced with the stored class code.
                    value.setString(selectedClassRecord.getField("PROD_CLS_CODE")
                                        .getString());
                }

                try {
                    dataSet.setBigDecimal("PROD_CLS_ID", selectedClassRecord
                            .getField("PROD_CLS_ID").getNumber());
                    dataSet.setString("PROD_NAME", selectedClassRecord.getField("PROD_NAME").getString());
                    dataSet.setString("SPEC_GRP_ID", selectedClassRecord.getField("SPEC_GRP_ID").getString());
                    dataSet.setBigDecimal("QTY_DIGIT", selectedClassRecord.getField("QTY_DIGIT").getNumber());
                    // The extender fills the formula columns that prepared added to the key
                    // definition.
                    DocProductClassColumnsExtender.fillInExtendedColumnValues(productClassFormula,
                            (StorageDataSet) dataSet, selectedClassRecord);
                    // Color and edition are taken as defaults only when the class has a single one
                    // of each.
                    BigDecimal colorId = (BoolStr.getBoolean(selectedClassRecord.getField("MULTI_COLOR")
                            .getString()) || selectedClassRecord.getField("COLOR_ID").isNull() ? null :
                            selectedClassRecord.getField("COLOR_ID").getNumber());
                    String edition = (BoolStr.getBoolean(selectedClassRecord.getField("MULTI_EDITION")
                            .getString()) || selectedClassRecord.getField("EDITION").isNull() ? null :
                            selectedClassRecord.getField("EDITION").getString());
                    // Only a single default color or edition is written. A class with several
                    // keeps the row's current values.
                    if(colorId != null) dataSet.setBigDecimal("COLOR_ID", colorId);
                    if(edition != null) dataSet.setString("EDITION", edition);
                } finally {
                    selectedClassRecord = null;
                }
            }
        }
    }

    private class DetailDataSetProdClsCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // The picked class is kept in selectedClassRecord for the change listener that the
            // returned code triggers.
            RecordSet rs = ProductClassSelectDialog.select(
                    UnpackingNoteFrame.this, null, false, false);
            if (rs != null) {
                selectedClassRecord = rs.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(selectedClassRecord.getField("PROD_CLS_CODE")
                        .getString());
                return value;
            }
            return null;
        }

    }

    private class DetailDataSetProdCodeColumnChangeListener extends ColumnChangeAdapter {

        /**
         * An empty code clears every product-derived column. Any other code fills them from the
         * picked record or from a lookup by number.
         */
        public void validate(DataSet dataSet, Column column, Variant value) throws Exception {
            String prodCode = value.getString();
            // Every product-derived column is cleared, so a blank code never leaves a stale class,
            // color, spec or edition.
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
                // With no record handed over by a dialog or a keys validation, the code is looked
                // up by number and the value is replaced by the stored code.
                if (selectedProductRecord == null) {
                    VariantHolder holder = new VariantHolder();
                    holder.value = new TransientRecordSet();
                    VariantHolder msg = new VariantHolder();
                    if (!ProductHelper.getByNumber(prodCode, true,
                            UnpackingNoteFrame.this, holder, msg))
                        throw new Exception((String) msg.value);
                    selectedProductRecord = ((RecordSet) holder.value)
                            .getRecord(0);
                    value.setString(selectedProductRecord.getField("PROD_CODE")
                            .getString());
                }

                try {
                    // Identity, class, color, spec and edition all come from one record, so the
                    // line names exactly one product.
                    dataSet.setBigDecimal("PROD_ID", selectedProductRecord
                            .getField("PROD_ID").getNumber());

                    dataSet.setBigDecimal("PROD_CLS_ID", selectedProductRecord
                            .getField("PROD_CLS_ID").getNumber());
                    dataSet.setString("PROD_CLS_CODE", selectedProductRecord
                            .getField("PROD_CLS_CODE").getString());
                    dataSet.setString("PROD_NAME", selectedProductRecord
                            .getField("PROD_NAME").getString());
                    dataSet.setBigDecimal("QTY_DIGIT", selectedProductRecord
                            .getField("QTY_DIGIT").getNumber());

                    dataSet.setString("SPEC_GRP_ID", selectedProductRecord
                            .getField("SPEC_GRP_ID").getString());
                    // The class-level extended columns are filled from the product record too.
                    DocProductClassColumnsExtender.fillInExtendedColumnValues(productClassFormula,
                            (StorageDataSet) dataSet, selectedProductRecord);

                    dataSet.setBigDecimal("COLOR_ID", selectedProductRecord
                            .getField("COLOR_ID").getNumber());
                    dataSet.setBigDecimal("SPEC_ID", selectedProductRecord
                            .getField("SPEC_ID").getNumber());
                    dataSet.setString("EDITION", selectedProductRecord.getField(
                            "EDITION").getString());
                } finally {
                    // The record is released whether or not filling succeeds, so it cannot reach a
                    // later edit.
                    selectedProductRecord = null;
                }
            }
        }
    }

    private class DetailDataSetProdCodeColumnCustomEditListener implements
            ColumnCustomEditListener {

        public Variant customEdit(DataSet dataSet, Column column) {
            // The picked product is kept in selectedProductRecord for the PROD_CODE change the
            // returned value triggers.
            RecordSet rs = ProductSelectDialog.select(UnpackingNoteFrame.this,
                    null, false, false);
            if (rs != null) {
                selectedProductRecord = rs.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(selectedProductRecord.getField("PROD_CODE")
                        .getString());

                return value;
            }
            return null;
        }
    }

    private class DetailDataSetQtyColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant value)
            throws DataSetException, Exception {
            // With negatives not allowed, -1 is rejected while 0 and null pass.
            if(!value.isNull() && !allowNegativeQuantity &&
                value.getBigDecimal().compareTo(BigDecimal.ZERO) < 0) {
                throw new DataSetException(
                        MessageFormat.format(DataModel.getDefault().getSentence(
                        "MSG_VALUE1_MUST_BE_NO_LESS_THAN_VALUE2"),
                        DataModel.getDefault().getCaption("UPK_DTL.QTY"), 0));
            }
        }
    }

    private class DetailSpreadedCheckActionListener implements ActionListener {
        /**
         * An ActionListener rather than an ItemListener, so setSelected alone does not switch
         * views. prepared uses doClick for that reason.
         */
        public void actionPerformed(ActionEvent arg0) {
            // Before switching views the current row is posted. On failure the box state is undone
            // and the error is reported.
            try {
                detailTable.getDataSet().post();
            } catch (DataSetException ex) {
                // The check box is flipped back, so the view stays as it was and agrees with the
                // box.
                spreadedCheckBox.setSelected(!spreadedCheckBox.isSelected());

                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(detailDataSet, detailTable, ex));
                } else {
                    throw ex;
                }

                return;
            }

            if (spreadedCheckBox.isSelected()) {
                // In spread mode the table shows the TdDataSet built over the same lines, which is
                // also recorded in detailTdDataSets for the base frame.
                detailTdDataSet.setDataSet(detailDataSet);
                detailTable.setDataSet(detailTdDataSet);
                detailTdDataSets.put(detailDataSet, detailTdDataSet);
            } else {
                // Leaving spread mode detaches the view and removes the mapping, so the base frame
                // works on detailDataSet directly again.
                detailTdDataSet.setDataSet(null);
                detailTable.setDataSet(detailDataSet);
                detailTdDataSets.remove(detailDataSet);
            }

            // The info panel's detail part is shown only in spread mode.
            pssInfoPanel.setDetailVisible(spreadedCheckBox.isSelected());

            // Going back to the current row fires navigation, so the dependent panels refresh.
            detailTable.getDataSet().goToRow(
                    detailTable.getDataSet().getRow());
            // The detail status runs again, so the base frame's editable and action state follows
            // the new data set.
            showDetailStatus();
        }

    }

    private class DetailTdDataSetNavigationListener implements
            NavigationListener {

        /**
         * Moving across spread rows sends class, color and edition to the info panel.
         */
        public void navigated(NavigationEvent event) {
            if (spreadedCheckBox.isSelected())
                sendAssistEvent();
        }

    }

    private class DetailTdDataSetTdKeysValidateListener implements
            TdKeysValidateListener {

        /**
         * Once class and spec are both set, the spread keys resolve to one PROD_CODE. An unknown
         * combination is an error; partial keys clear the code.
         */
        public void validate(final TdDataSet dataSet, final ReadWriteRow keysRow) {
            // Color and edition may be blank. Only class and spec must be set before a lookup.
            if (keysRow.getString("PROD_CLS_CODE").length() != 0
                    && keysRow.getString("SPEC_NUM").length() != 0) {
                VariantHolder holder = new VariantHolder();
                holder.value = new TransientRecordSet();
                VariantHolder msg = new VariantHolder();
                Object[] keys = new Object[]{keysRow.getString("PROD_CLS_CODE"),
                        keysRow.getString("COLOR_CODE"), "#" + keysRow.getString("SPEC_NUM"),
                        keysRow.getString("EDITION")};
                try {
                    if (!ProductHelper.getByNumber(keys, false, null, holder, msg))
                        throw new Exception((String) msg.value);
                    // The record is set before PROD_CODE is written, so the PROD_CODE listener
                    // fills the row from it without a second lookup and then clears it.
                    selectedProductRecord = ((RecordSet) holder.value).getRecord(0);
                    // getDataSet returns the set under the view. That is detailDataSet for product
                    // lines, or bxiSourceDataSet when the box keys listener delegates here.
                    dataSet.getDataSet().setString("PROD_CODE",
                            selectedProductRecord.getField("PROD_CODE").getString());
                } catch (Exception ex) {
                    // Lookup failures are wrapped as DataSetException with the same message.
                    throw new DataSetException(ex.getMessage());
                }
            } else {
                // With class or spec missing, the underlying row's PROD_CODE is cleared.
                dataSet.getDataSet().setAssignedNull("PROD_CODE");
            }
        }

    }

    private class MasterDataSetEditListener extends EditAdapter {
        /**
         * A new note always belongs to the current owner unit.
         */
        public void inserted(DataSet dataSet) {
            // The owner's id, code and name come from the client consumer environment.
            dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
                    .getDefaultConsumer().getEnv("OWNER_ID"));
            dataSet.setString("UNIT_CODE", (String) Consumer
                    .getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer
                    .getDefaultConsumer().getEnv("OWNER_NAME"));

            // The panels' unit scope is built, or moved to the note's warehouse, as soon as a new
            // note is started.
            prepareUnitScope();
        }
    }

    private class MasterDataSetLocAdoptedColumnChangeListener extends
            ColumnChangeAdapter {

        /**
         * changed runs after the new LOC_ADOPTED is stored, so showRowStatus sees the new value.
         */
        public void changed(DataSet dataSet, Column column, Variant oldValue) {
            showRowStatus();
        }

    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // The server method is chosen from this action's class inside runWorkerAction.
            runWorkerAction(confirmAction);
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Called on "CN" notes, as showRowStatus allows.
            runWorkerAction(redoAction);
        }
    }

    private class ExecuteAction extends AbstractAction {
        ExecuteAction() {
            super(DataModel.getDefault().getCaption("RUN"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Like redo, this is enabled only for "CN" notes.
            runWorkerAction(executeAction);
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Enabled for any note that is not suspended or cancelled.
            runWorkerAction(suspendAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Enabled only for suspended notes that are not cancelled.
            runWorkerAction(resumeAction);
        }
    }

    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // In the confirm dialog, option type 0 is yes/no and 0 is the "yes" answer.
            if (JOptionPane.showConfirmDialog(
                    UnpackingNoteFrame.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                    "MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption("UPK")), getTitle(),
                    JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION)
                runWorkerAction(abolishAction);
        }
    }

    /**
     * Runs one of confirm, redo, execute, suspend, resume or abolish on the server. The method is
     * found by name and must take a key plus two VariantHolders. With several rows selected it
     * calls once per row, stops at the first failure, then reloads each changed row.
     */
    private void runWorkerAction(Action action) {
        // The selection is read when the action starts. The worker and hook use these indexes even
        // if the selection changes later.
        final int[] rows = listTable.getSelectedRows();
        // Rows are tracked by internal row id, which stays valid while the cursor moves. The
        // selection indexes give the visible order.
        final long internalRow = masterDataSet.getInternalRow();
        // internalRows is non-null only for a multi-row selection, which picks the per-row path in
        // both the worker and the hook.
        final long[] internalRows = (rows.length > 1 ? new long[rows.length] : null);
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                String actionName = "";
                // The action's class maps to a lowercase method name on UnpackingNote. Any other
                // action leaves it empty, and getMethod then fails.
                if (action instanceof ConfirmAction)
                    actionName = "confirm";
                else if (action instanceof RedoAction)
                    actionName = "redo";
                else if (action instanceof ExecuteAction)
                    actionName = "execute";
                else if (action instanceof SuspendAction)
                    actionName = "suspend";
                else if (action instanceof ResumeAction)
                    actionName = "resume";
                else if (action instanceof AbolishAction)
                    actionName = "abolish";

                // The method is looked up on the interface with an Object key and two
                // VariantHolders, the result holder and the error message.
                Method method = UnpackingNote.class.getMethod(
                        actionName, new Class[] { Object.class,
                                VariantHolder.class, VariantHolder.class });
                VariantHolder result = new VariantHolder();
                VariantHolder errorMessage = new VariantHolder();
                // The stub is built from the consumer session each time the work runs.
                UnpackingNote stub = new RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(UnpackingNote.class);

                if (internalRows != null) {
                    boolean loading = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    Object[] results = new Object[internalRows.length];
                    try {
                        for (int i = 0; i < internalRows.length; i++) {
                            // The cursor moves by selection index, and the internal id is stored
                            // so the hook can return to the same note later.
                            masterDataSet.goToRow(rows[i]);
                            internalRows[i] = masterDataSet.getInternalRow();
                            result.value = new TransientRecordSet[]{
                                new TransientRecordSet(), null, null
                                    };
                            // Each call gets a new result holder. results[i] stays in line with
                            // internalRows[i], which the hook uses to load each entity into its
                            // own row.
                            if ((Boolean) method.invoke(stub, new Object[]{
                                buildKey(),
                                result,
                                errorMessage}) == false) {
                                // A false return stops the loop with the server's message. Rows
                                // before it have already been processed by the server.
                                throw new RemoteException((String) errorMessage.value);
                            }
                            results[i] = result.value;
                        }
                        return results;
                    } finally {
                        // The original note is made current again and events are turned back on,
                        // whether the loop ended or threw.
                        masterDataSet.goToInternalRow(internalRow);
                        masterLoading = loading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                }

                // A single action works on the current note's key, and one fresh holder receives
                // the updated entity.
                result.value = new TransientRecordSet[]{new TransientRecordSet(), null, null};
                if ((Boolean) method.invoke(stub, new Object[]{buildKey(),
                        result, errorMessage}) == false) {
                    throw new RemoteException((String) errorMessage.value);
                }
                return result.value;
            }
        });
        // The hook receives the worker's return value: an Object[] of per-row results for a
        // multi-row run, or a single RecordSet[] otherwise.
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // The hook removes itself so it runs once, for this action only.
                worker.setHook(null);
                if (internalRows != null) {
                    boolean loading = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    try {
                        for (int i = 0; i < internalRows.length; i++) {
                            // Each result is loaded into the note it was fetched for, found by
                            // internal id, not by the selection index.
                            masterDataSet.goToInternalRow(internalRows[i]);
                            loadEntity(((RecordSet[]) ((Object[]) result)[i]));
                        }
                    } finally {
                        masterDataSet.goToInternalRow(internalRow);
                        masterLoading = loading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else
                    loadEntity((RecordSet[]) result);
                // After reloading, showStatus updates the action states for the changed notes.
                showStatus();
            }
        });
        worker.start();
    }

    /**
     * Registers the box data set with the base frame, so its actions, row count and validation
     * work like the product lines.
     */
    protected void linkDetailDataSets() {
        // super runs first, so the base frame's own lines are registered before the box set is
        // appended.
        super.linkDetailDataSets();

        // The box set joins detailDataSets, so validateDetail and report index lookups see it too.
        detailDataSets.add(bxiTdDataSet);
        detailNewActions.put(bxiTdDataSet, bxiNewAction);
        detailBatchActions.put(bxiTdDataSet, bxiBatchAction);
        detailDeleteActions.put(bxiTdDataSet, bxiDeleteAction);
        detailClearActions.put(bxiTdDataSet, bxiClearAction);
        // The base frame keeps bxiLineCountLabel's "0" text up to date for the box lines.
        detailRowCountLabels.put(bxiTdDataSet, bxiLineCountLabel);
    }

    /**
     * All visual components are initialized here.
     *
     * @throws Exception
     */
    private void initComponents() throws Exception {
                // The lookup sets are created before the columns below use them in pick lists.
                // prepared fills them later.
                codeDataSet = new StorageDataSet();
                statusDataSet = new StorageDataSet();
                editionDataSet = new StorageDataSet();
                satDataSet = new StorageDataSet();
                // setModel ties a column to a data model field such as "UPK.UNIT_ID". Hidden id
                // columns here are paired with a visible code or name column listed after them.
                Column column58 = new Column();
                column58.setModel("UPK.UNIT_ID");
                column58.setVisible(0);
                    Column column59 = new Column();
                    column59.setModel("SYS_UNIT.UNIT_CODE");
                    column59.setVisible(0);
                        Column column60 = new Column();
                        column60.setModel("SYS_UNIT.UNIT_NAME");
                        column60.setVisible(0);
                    Column column61 = new Column();
                    column61.setModel("UPK.UPK_NUM");
                    Column column62 = new Column();
                    column62.setModel("UPK.DOC_DATE");
                    Column column63 = new Column();
                    column63.setModel("UPK.WAREH_ID");
                    column63.setVisible(0);
                        Column column64 = new Column();
                        column64.setModel("WAREH.WAREH_NUM");
                        // The warehouse number field looks up or picks a warehouse and fills the
                        // columns that depend on it.
                        column64.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
                        column64.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
                    Column column65 = new Column();
                    column65.setModel("WAREH.WAREH_NAME");
                    Column column66 = new Column();
                    column66.setModel("UPK.LOC_ADOPTED");
                    // Changes to LOC_ADOPTED refresh the row state, opening or closing the
                    // location controls.
                    column66.addColumnChangeListener(new MasterDataSetLocAdoptedColumnChangeListener());
                    column66.setVisible(0);
                        Column column67 = new Column();
                        column67.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
                        // The description column shows the BOOLEAN code table's DESCRIPTION for
                        // the row's LOC_ADOPTED code.
                        column67.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"LOC_ADOPTED"}, "DESCRIPTION", true));
                    Column column68 = new Column();
                    column68.setModel("UPK.LOC_ID");
                    column68.setVisible(0);
                        Column column69 = new Column();
                        column69.setModel("WAREH_LOC.LOC_NUM");
                        // The location number column has a dialog and a validating change
                        // listener, like the warehouse number.
                        column69.addColumnChangeListener(new MasterDataSetLocNumColumnChangeListener());
                        column69.addColumnCustomEditListener(new MasterDataSetLocNumColumnCustomEditListener());
                    Column column70 = new Column();
                    column70.setModel("WAREH_LOC.LOC_NAME");
                    Column column71 = new Column();
                    column71.setModel("UPK.TTL_QTY");
                    Column column72 = new Column();
                    column72.setModel("UPK.TTL_BOX");
                    Column column73 = new Column();
                    column73.setModel("UPK.UPKR_ID");
                    column73.setVisible(0);
                        Column column74 = new Column();
                        column74.setModel("UPKR.UPKR_NUM");
                        // The unpacker number is validated against employees of the note's unit.
                        column74.addColumnChangeListener(new MasterDataSetUpkrNumColumnChangeListener());
                        column74.addColumnCustomEditListener(new MasterDataSetUpkrNumColumnCustomEditListener());
                    Column column75 = new Column();
                    column75.setModel("UPKR.UPKR_NAME");
                    Column column76 = new Column();
                    column76.setModel("UPK.UPK_TIME");
                    Column column77 = new Column();
                    column77.setModel("UPK.OPR_ID");
                    column77.setVisible(0);
                        Column column78 = new Column();
                        column78.setModel("OPR.OPR_NUM");
                    Column column79 = new Column();
                    column79.setModel("OPR.OPR_NAME");
                    Column column80 = new Column();
                    column80.setModel("UPK.OP_TIME");
                    Column column81 = new Column();
                    column81.setModel("UPK.EFFECTIVE");
                    column81.setVisible(0);
                        Column column82 = new Column();
                        column82.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
                        column82.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EFFECTIVE"}, "DESCRIPTION", true));
                    Column column83 = new Column();
                    column83.setModel("UPK.PROGRESS");
                    column83.setVisible(0);
                        Column column84 = new Column();
                        column84.setModel("SYS_CODE_DESC.PROGRESS_DESC");
                        // PROGRESS_DESC is resolved against statusDataSet, the "UPK_PROG" table,
                        // rather than the boolean codes.
                        column84.setPickList(new PickListDescriptor(statusDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"PROGRESS"}, "DESCRIPTION", true));
                    Column column85 = new Column();
                    column85.setModel("UPK.SUSPENDED");
                    column85.setVisible(0);
                        Column column86 = new Column();
                        column86.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
                        column86.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SUSPENDED"}, "DESCRIPTION", true));
                    Column column87 = new Column();
                    column87.setModel("UPK.CANCELLED");
                    column87.setVisible(0);
                        Column column88 = new Column();
                        column88.setModel("SYS_CODE_DESC.CANCELLED_DESC");
                        column88.setPickList(new PickListDescriptor(codeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"CANCELLED"}, "DESCRIPTION", true));
                    Column column89 = new Column();
                    column89.setModel("UPK.REMARKS");
                    Column column90 = new Column();
                    column90.setModel("ARQ.TTL_QTY");
                    column90.setColumnName("TTL_QTY_SUM");
                    // The aggregate sums TTL_QTY over the master rows, and footerTtlQtySumLabel
                    // shows it.
                    column90.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
                    // Calc type 2 marks an aggregate column. TTL_QTY_SUM sums TTL_QTY over the
                    // loaded notes.
                    column90.setCalcType(2);
                masterDataSet.setColumns(new Column[] {
                    column58,
                    column59,
                    column60,
                    column61,
                    column62,
                    column63,
                    column64,
                    column65,
                    column66,
                    column67,
                    column68,
                    column69,
                    column70,
                    column71,
                    column72,
                    column73,
                    column74,
                    column75,
                    column76,
                    column77,
                    column78,
                    column79,
                    column80,
                    column81,
                    column82,
                    column83,
                    column84,
                    column85,
                    column86,
                    column87,
                    column88,
                    column89,
                    column90
                });
                // The master set is opened once its columns are set, before any component is bound
                // to it.
                masterDataSet.open();
                    StorageDataSet masterDataSet = this.masterDataSet;
                colorDataSet = new StorageDataSet();
                specDataSet = new StorageDataSet();
                Column column91 = new Column();
                column91.setModel("UPK_DTL.PROD_ID");
                column91.setVisible(0);
                Column column92 = new Column();
                column92.setModel("PRODUCT.PROD_CODE");
                // A custom-editable column gets its dialog from the custom edit listener. The
                // change listener fills the product columns for whatever code arrives.
                column92.setCustomEditable(true);
                column92.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
                column92.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
                Column column93 = new Column();
                column93.setModel("PROD_CLS.PROD_CLS_ID");
                column93.setVisible(0);
                Column column94 = new Column();
                column94.setModel("PROD_CLS.PROD_CLS_CODE");
                column94.setCustomEditable(true);
                column94.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
                column94.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
                // The class code stays hidden in the plain table. In spread mode the TdDataSet key
                // shows it.
                column94.setVisible(0);
                Column column95 = new Column();
                column95.setModel("PROD_CLS.PROD_NAME");
                    column95.setEditable(false);
                Column column96 = new Column();
                column96.setModel("PROD_CLS.SPEC_GRP_ID");
                column96.setVisible(0);
                Column column97 = new Column();
                column97.setModel("PROD_CLS.QTY_DIGIT");
                column97.setVisible(0);
                Column column98 = new Column();
                column98.setModel("PRODUCT.COLOR_ID");
                column98.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
                column98.setVisible(0);
                    Column column99 = new Column();
                    column99.setModel("COLOR.COLOR_CODE");
                    column99.setCustomEditable(true);
                    column99.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
                    // COLOR_CODE is resolved from COLOR_ID through colorDataSet, and the dialog
                    // listener lets a color be chosen.
                    column99.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
                    column99.setVisible(0);
                    Column column100 = new Column();
                    column100.setModel("COLOR.COLOR_NAME");
                        column100.setEditable(false);
                    column100.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
                Column column101 = new Column();
                column101.setModel("PRODUCT.SPEC_ID");
                column101.setVisible(0);
                    Column column102 = new Column();
                    column102.setModel("SPEC.SPEC_CODE");
                    column102.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"}, new String[] {"SPEC_ID"}, "SPEC_CODE", true));
                    column102.setVisible(0);
                    Column column103 = new Column();
                    column103.setModel("SPEC.SPEC_NUM");
                    column103.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"}, "SPEC_NUM", true));
                    column103.setVisible(0);
                    Column column104 = new Column();
                    column104.setModel("SPEC.SPEC_NAME");
                        column104.setEditable(false);
                    column104.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {"SPEC_ID"}, "SPEC_NAME", true));
                Column column105 = new Column();
                column105.setModel("PRODUCT.EDITION");
                column105.setCustomEditable(true);
                column105.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
                column105.setVisible(0);
                    Column column106 = new Column();
                    column106.setModel("SYS_CODE_DESC.EDITION_DESC");
                    column106.setEditable(false);
                    column106.setPickList(new PickListDescriptor(editionDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION", true));
                Column column107 = new Column();
                // The QTY check is registered before the model is set.
                column107.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
                column107.setModel("UPK_DTL.QTY");
                Column column108 = new Column();
                column108.setModel("UPK_DTL.REMARKS");
                Column column109 = new Column();
                column109.setModel("UPK_DTL.LINE_NUM");
                column109.setVisible(0);
                Column column110 = new Column();
                column110.setModel("UPK_DTL.ROW_NUM");
                column110.setVisible(0);
                Column column111 = new Column();
                column111.setVisible(0);
                // MAX_LINE_NUM and MAX_ROW_NUM are kept as aggregates so validateDetail can hand
                // out the next number.
                column111.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
                column111.setCalcType(2);
                // Scale 0 and precision 6 keep the maximum a whole number, matching the LINE_NUM
                // values validateDetail adds one to.
                column111.setScale(0);
                column111.setPrecision(6);
                column111.setDataType(Variant.BIGDECIMAL);
                column111.setColumnName("MAX_LINE_NUM");
                Column column112 = new Column();
                column112.setVisible(0);
                column112.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
                column112.setCalcType(2);
                column112.setScale(0);
                column112.setPrecision(6);
                column112.setDataType(Variant.BIGDECIMAL);
                column112.setColumnName("MAX_ROW_NUM");
            // The column order here is the order of the plain product table.
            detailDataSet.setColumns(new Column[] {
										column91,
										column92,
										column93,
										column94,
										column95,
										column96,
										column97,
										column98,
										column99,
										column100,
										column101,
										column102,
										column103,
										column104,
										column105,
										column106,
										column107,
										column108,
										column109,
										column110,
										column111,
										column112
            });
            detailDataSet.open();

            // Navigation on the plain product lines goes to the info panel through
            // sendAssistEvent.
            detailDataSet.addNavigationListener(new DeatilDataSetNavigationListener());

            bxiSourceDataSet = new StorageDataSet();
											Column column113 = new Column();
											column113.setModel("PRODUCT.PROD_ID");
											column113.setVisible(0);
											Column column114 = new Column();
											column114.setModel("PRODUCT.PROD_CODE");
											// PROD_CODE on box rows uses the product line's
											// listener, which is where the keys validation writes
											// the resolved product.
											column114.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
											column114.setCustomEditable(true);
											Column column115 = new Column();
											column115.setModel("PROD_CLS.PROD_CLS_ID");
											column115.setVisible(0);
											Column column116 = new Column();
											column116.setModel("PROD_CLS.PROD_CLS_CODE");
											column116.setCustomEditable(true);
											column116.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
											column116.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
											Column column117 = new Column();
											column117.setModel("PROD_CLS.PROD_NAME");
												column117.setEditable(false);
											Column column118 = new Column();
											column118.setModel("PROD_CLS.SPEC_GRP_ID");
											column118.setVisible(0);
											Column column119 = new Column();
											column119.setModel("PROD_CLS.QTY_DIGIT");
											column119.setVisible(0);
											Column column120 = new Column();
											column120.setModel("PRODUCT.COLOR_ID");
											column120.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
											column120.setVisible(0);
												Column column121 = new Column();
												column121.setModel("COLOR.COLOR_CODE");
												column121.setCustomEditable(true);
												column121.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
												column121.setVisible(0);
												column121.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
												Column column122 = new Column();
												column122.setModel("COLOR.COLOR_NAME");
												    column122.setEditable(false);
												column122.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
											Column column123 = new Column();
											column123.setModel("PROD_CLS.EDITION");
											column123.setCustomEditable(true);
											column123.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
											column123.setVisible(0);
												Column column124 = new Column();
												// EDITION_DESC comes from editionDataSet, loaded
												// from the "EDITION" code table.
												column124.setModel("SYS_CODE_DESC.EDITION_DESC");
												column124.setEditable(false);
												column124.setPickList(new PickListDescriptor(editionDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION", true));
											Column column125 = new Column();
											// EGN_STR is a hidden key column.
											// BxiTdDataSetColumnChangeListener and validateDetail
											// rewrite it from the spec quantities, the assortment
											// or the bulk spec.
											column125.setModel("UPK_BXI.EGN_STR");
											column125.setVisible(0);
											Column column126 = new Column();
											// SAT_ID stays hidden and SAT_NUM is the entry column.
											// SAT_ID also carries Global.UNKNOWN_ID as the bulk
											// marker.
											column126.setModel("UPK_BXI.SAT_ID");
											column126.setVisible(0);
												Column column127 = new Column();
												column127.setModel("SAT.SAT_NUM");
												Column column128 = new Column();
												column128.setModel("SAT.SAT_NAME");
												column128.setPickList(new PickListDescriptor(satDataSet, new String[] {"SAT_ID"}, new String[] {"SAT_NAME"}, new String[] {"SAT_ID"}, "SAT_NAME", true));
												column128.setEditable(false);
												column128.setVisible(0);
												Column column129 = new Column();
												column129.setModel("UPK_BXI.UNIT_QTY");
												column129.setVisible(0);
												Column column130 = new Column();
												column130.setModel("SPEC.SPEC_ID");
												// Renamed to BLK_SPEC_ID so it does not clash with
												// the per-line SPEC_ID column based on
												// PRODUCT.SPEC_ID.
												column130.setColumnName("BLK_SPEC_ID");
												column130.setVisible(0);
												Column column131 = new Column();
												column131.setModel("SPEC.SPEC_NUM");
												column131.setColumnName("BLK_SPEC_NUM");
												column131.setCustomEditable(true);
												column131.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
												column131.setVisible(0);
												Column column132 = new Column();
												column132.setModel("SPEC.SPEC_NAME");
												column132.setColumnName("BLK_SPEC_NAME");
												column132.setEditable(false);
												// BLK_SPEC_NAME is looked up through the renamed
												// BLK_SPEC_ID column.
												column132.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
												column132.setVisible(0);
											Column column141 = new Column();
											column141.setEditable(false);
											column141.setModel("BXI_UNIT.BXI_UNIT_CODE");
											Column column142 = new Column();
											column142.setEditable(false);
											column142.setModel("BXI_UNIT.BXI_UNIT_NAME");
											Column column143 = new Column();
											// BOX is the number of boxes on the line, and its sum
											// feeds BOX_SUM.
											column143.setModel("UPK_BXI.BOX");
											Column column144 = new Column();
											column144.setModel("UPK_DTL.QTY");
											column144.setColumnName("BOX_QTY");
											// BOX_QTY is read-only because the calc listener added
											// in prepared fills it.
											column144.setEditable(false);
											// Calc type 1 marks a calculated column, filled by the
											// listener added in prepared.
											column144.setCalcType(1);
											Column column133 = new Column();
											// SPEC_ID and SPEC_NUM are the columns the spread key
											// SPEC_NUM expands over.
											column133.setModel("PRODUCT.SPEC_ID");
											column133.setVisible(0);
												Column column134 = new Column();
												column134.setModel("SPEC.SPEC_NUM");
												column134.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"}, "SPEC_NUM", true));
												column134.setVisible(0);
											Column column135 = new Column();
											// The per-spec quantity. The TdDataSet spreads it into
											// one QTY$ column per spec with a QTY$SUM total.
											column135.setModel("EGN_TBL_DTL.QTY");
											Column column136 = new Column();
											column136.setModel("UPK_BXI.REMARKS");
											Column column137 = new Column();
											column137.setModel("UPK_BXI.LINE_NUM");
											column137.setVisible(0);
											Column column138 = new Column();
											column138.setVisible(0);
											column138.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
											column138.setCalcType(2);
											column138.setScale(0);
											column138.setPrecision(6);
											column138.setDataType(Variant.BIGDECIMAL);
											column138.setColumnName("MAX_LINE_NUM");
											Column column139 = new Column();
											column139.setVisible(0);
											column139.setModel("UPK_BXI.BOX");
											column139.setColumnName("BOX_SUM");
											// BOX_SUM adds BOX over all box lines.
											column139.setAgg(new AggDescriptor(null, "BOX", new SumAggOperator()));
											column139.setCalcType(2);
											Column column140 = new Column();
											column140.setVisible(0);
											column140.setModel("UPK_DTL.QTY");
											column140.setColumnName("BOX_QTY_SUM");
											// BOX_QTY_SUM adds the calculated BOX_QTY column over
											// all box lines.
											column140.setAgg(new AggDescriptor(null, "BOX_QTY", new SumAggOperator()));
											column140.setCalcType(2);
            // The column order here is the source set's own. The BXI unit columns come before QTY.
            bxiSourceDataSet.setColumns(new Column[] {
                    column113,
                    column114,
                    column115,
                    column116,
                    column117,
                    column118,
                    column119,
                    column120,
                    column121,
                    column122,
                    column123,
                    column124,
                    column125,
                    column126,
                    column127,
                    column128,
                    column129,
                    column130,
                    column131,
                    column132,
                    column133,
                    column134,
                    column141,
                    column142,
                    column135,
                    column143,
                    column144,
                    column136,
                    column137,
                    column138,
                    column139,
                    column140,
                    });
            // The source set is opened before bxiTdDataSet is bound to it further down.
            bxiSourceDataSet.open();

            setTitle(DataModel.getDefault().getCaption("UPK"));

            GridBagLayout gridBagLayout3 = new GridBagLayout();
                // Rows of 5 pixels are spacers, and a 0 lets the content row size itself to its
                // components.
                gridBagLayout3.rowHeights = new int[] {
                        5,
                        0,
                        5,
                    };
            gridBagLayout3.columnWidths = new int[] {
                    5,
                    0,
                    0,
                    5,
                    0,
                    0,
                    5,
                    0,
                    0,
                    5,
                    0,
                    0,
                    5,
                    };
        detailSummaryExtendedPanel.setLayout(gridBagLayout3);


        formFooterPanel.setLayout(new BorderLayout());
        formPane.setResizeWeight(0.0);

        GridBagLayout gridBagLayout1 = new GridBagLayout();
            // Columns 1, 2 and 4, 5 hold two label and field pairs with 5-pixel gaps. Rows 0, 2
            // and 4 hold the number, warehouse and location rows placed below.
            gridBagLayout1.columnWidths = new int[] {
                    5,
                    0,
                    0,
                    5,
                    0,
                    0,
                    5,
            };
            gridBagLayout1.rowHeights = new int[] {
                    0,
                    5,
                    0,
                    5,
                    0,
                    5,
            };
        masterPanel.setLayout(gridBagLayout1);

        // The list is sized in row heights, 12 wide by 10 tall, so it scales with the table font.
        listTablePane.setPreferredSize(new Dimension(listTable
                .getRowHeight() * 12, listTable.getRowHeight() * 10));

        GridBagLayout gridBagLayout2 = new GridBagLayout();
            gridBagLayout2.columnWidths = new int[] {
                    5,
                    0,
                    0,
                    5,
            };
        footerExtendedPanel.setLayout(gridBagLayout2);

        // The product table is sized at 32 by 13 row heights, the same as the box table.
        detailTablePane.setPreferredSize(new Dimension(detailTable
                .getRowHeight() * 32, detailTable.getRowHeight() * 13));

        docNumLabel = new JLabel();
            docNumLabel.setText(DataModel.getDefault().getLabel("UPK.UPK_NUM"));
        masterPanel.add(docNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        docNumField = new JdbTextField();
            docNumField.setDataSet(masterDataSet);
            // It starts read-only; prepareData records in masterComponents whether the number may
            // be edited.
            docNumField.setEditable(false);
            docNumField.setColumnName("UPK_NUM");
        masterPanel.add(docNumField, new GridBagConstraints(2, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        docDateLabel = new JLabel();
            docDateLabel.setText(DataModel.getDefault().getLabel("UPK.DOC_DATE"));
        masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        docDateField = new JdbTextField();
            docDateField.setDataSet(masterDataSet);
            docDateField.setColumnName("DOC_DATE");
            docDateField.setEditable(false);
        masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        warehNumLabel = new JLabel();
            // The colored caption matches the required fields checked in validateMaster.
            warehNumLabel.setForeground(SystemColor.activeCaption);
            warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        masterPanel.add(warehNumLabel, new GridBagConstraints(1, 2, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));


        warehNumPanel = new JPanel();
            warehNumPanel.setLayout(new BorderLayout());
        masterPanel.add(warehNumPanel, new GridBagConstraints(2, 2, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));


            warehNumField = new JdbTextField();
                warehNumField.setDataSet(masterDataSet);

            warehNumField.setColumnName("WAREH_NUM");
        warehNumPanel.add(warehNumField);

            // The find button is bound to the same column as the field next to it.
            warehNumFindButton = new JdbButton();
                warehNumFindButton.setDataSet(masterDataSet);
                warehNumFindButton.setColumnName("WAREH_NUM");
                warehNumFindButton.setMargin(new Insets(0,0,0,0));
                warehNumFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        warehNumPanel.add(warehNumFindButton, "East");

        warehNameLabel = new JLabel();
            warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        masterPanel.add(warehNameLabel, new GridBagConstraints(4, 2, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        warehNameField = new JdbTextField();
            warehNameField.setDataSet(masterDataSet);
            warehNameField.setColumnName("WAREH_NAME");
            warehNameField.setEditable(false);
        masterPanel.add(warehNameField, new GridBagConstraints(5, 2, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        locAdoptedLabel = new JLabel();
            locAdoptedLabel.setForeground(SystemColor.activeCaption);
            locAdoptedLabel.setText(DataModel.getDefault().getLabel("PCK.LOC_ADOPTED"));
        masterPanel.add(locAdoptedLabel, new GridBagConstraints(1, 4, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        locAdoptedDescField = new JdbTextField();
            locAdoptedDescField.setDataSet(masterDataSet);
            // The field shows the code's description read-only. LOC_ADOPTED itself comes from the
            // warehouse.
            locAdoptedDescField.setColumnName("LOC_ADOPTED_DESC");
            locAdoptedDescField.setEditable(false);
        masterPanel.add(locAdoptedDescField, new GridBagConstraints(2, 4, 1,
                1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        locNumLabel = new JLabel();
            locNumLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.LOC_NUM"));
        masterPanel.add(locNumLabel, new GridBagConstraints(4, 4, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));


        locNumPanel = new JPanel();
            locNumPanel.setLayout(new BorderLayout());
        masterPanel.add(locNumPanel, new GridBagConstraints(5, 4, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));


            locNumField = new JdbTextField();
                locNumField.setDataSet(masterDataSet);

            locNumField.setColumnName("LOC_NUM");
        locNumPanel.add(locNumField);

            locNumFindButton = new JdbButton();
                locNumFindButton.setDataSet(masterDataSet);

            locNumFindButton.setColumnName("LOC_NUM");
                locNumFindButton.setMargin(new Insets(0,0,0,0));
                // The location find button is opened and closed with locNumField in showStatus and
                // showRowStatus.
                locNumFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        locNumPanel.add(locNumFindButton, "East");

            detailTtlQtyCaption = new JLabel();
            detailSummaryExtendedPanel.add(detailTtlQtyCaption, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                detailTtlQtyCaption.setText(DataModel.getDefault().getLabel("UPK.TTL_QTY"));

            ttlQtyLabel = new JdbLabel();

            ttlQtyLabel.setDataSet(masterDataSet);
            ttlQtyLabel.setColumnName("TTL_QTY");
            detailSummaryExtendedPanel.add(ttlQtyLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        bxiTabPanel = new JPanel();
        bxiTabPanel.setLayout(new BorderLayout());
        // The box tab is added after the tabs the base frame already has.
        detailPane.addTab(DataModel.getDefault().getCaption("ASSORTED"), null, bxiTabPanel, null);


        bxiToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption(
                "TOOL_BAR_OF"), DataModel.getDefault().getCaption("BXI")));
        bxiTabPanel.add(bxiToolBar, "North");


            bxiNewButton = new JButton();
                bxiNewButton.setAction(bxiNewAction);
                // The action supplies the icon and tooltip. Clearing the text keeps the toolbar
                // icon-only.
                bxiNewButton.setText("");
        bxiToolBar.add(bxiNewButton);


            bxiBatchButton = new JButton();
                bxiBatchButton.setAction(bxiBatchAction);
                bxiBatchButton.setText("");
        bxiToolBar.add(bxiBatchButton);


            bxiDeleteButton = new JButton();
                bxiDeleteButton.setAction(bxiDeleteAction);
                bxiDeleteButton.setText("");
        bxiToolBar.add(bxiDeleteButton);


            bxiClearButton = new JButton();
                bxiClearButton.setAction(bxiClearAction);
                bxiClearButton.setText("");
        bxiToolBar.add(bxiClearButton);

        bxiToolBar.addSeparator();


            bxiAssisInputCheckBox = new JCheckBox();
                bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
                // This box toggles the box input panel below the box table.
                bxiAssisInputCheckBox.addItemListener(new BxiAssisInputCheckItemListener());
        bxiToolBar.add(bxiAssisInputCheckBox);


            bxiTableScrollPane = new TableScrollPane();
        bxiTabPanel.add(bxiTableScrollPane);


                bxiTable = new JdbTable();

                bxiTable.setName("bxiTable");


                        // Created here but bound to detailDataSet only in spread mode by
                        // DetailSpreadedCheckActionListener.
                        detailTdDataSet = new TdDataSet();
                detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
                detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
                        bxiTdDataSet = new TdDataSet();
                // One change listener for the whole box view, which branches on the column's name.
                bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
                bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
                // Each loaded box line rebuilds its spec quantities, color code and bulk columns.
                bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
            // The box TdDataSet is bound here. Its keys are set in prepared, after the lookup data
            // is loaded.
            bxiTdDataSet.setDataSet(bxiSourceDataSet);

            bxiTableScrollPane.setViewportView(bxiTable);

            bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32, bxiTable.getRowHeight()*13));
        // The box table always shows the spread view, never bxiSourceDataSet directly.
        bxiTable.setDataSet(bxiTdDataSet);

        bxiSouthPanel = new JPanel();
            bxiSouthPanel.setLayout(new BorderLayout());
        bxiTabPanel.add(bxiSouthPanel, "South");


            bxiInputNorthPanel = new JPanel();
                bxiInputNorthPanel.setLayout(new BorderLayout());
        bxiSouthPanel.add(bxiInputNorthPanel, "North");

                productBxiInputPanel = new ProductBxiInputPanel();
        bxiInputNorthPanel.add(productBxiInputPanel, "South");
                // Hidden until bxiAssisInputCheckBox is ticked, either by the user or by doClick
                // in prepared.
                productBxiInputPanel.setVisible(false);

            bxiSummaryLeftPanel = new JPanel();
                GridBagLayout gridBagLayout = new GridBagLayout();
                    gridBagLayout.rowHeights = new int[] {
                            5,
                            0,
                            5,
                            };
                    gridBagLayout.columnWidths = new int[] {
                            5,
                            0,
                            0,
                            5,
                            0,
                            0,
                            5,
                    };
            bxiSummaryLeftPanel.setLayout(gridBagLayout);
        bxiSouthPanel.add(bxiSummaryLeftPanel, "West");

                ttlBoxCaption = new JLabel();
        bxiSummaryLeftPanel.add(ttlBoxCaption, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                    ttlBoxCaption.setText(DataModel.getDefault().getLabel("UPK.TTL_BOX"));

                ttlBoxValueLabel = new JdbLabel();

                // Its column is set in prepared to BOX_SUM. The "0" below is shown until then.
                ttlBoxValueLabel.setDataSet(bxiTdDataSet);
        bxiSummaryLeftPanel.add(ttlBoxValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                ttlBoxValueLabel.setText("0");


                bxiTtlQtyCaption = new JLabel();
                bxiTtlQtyCaption.setText(DataModel.getDefault().getLabel("UPK.TTL_QTY"));
        bxiSummaryLeftPanel.add(bxiTtlQtyCaption, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));


                bxiTtlQtyLabel = new JdbLabel();
                // Its column is set in prepared to BOX_QTY_SUM.
                bxiTtlQtyLabel.setDataSet(bxiTdDataSet);
        bxiSummaryLeftPanel.add(bxiTtlQtyLabel, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                bxiTtlQtyLabel.setText("0");

            bxiSummaryRightPanel = new JPanel();
                GridBagLayout gridBagLayout4 = new GridBagLayout();
                    gridBagLayout4.rowHeights = new int[] {
                            5,
                            0,
                            5,
                        };
                    gridBagLayout4.columnWidths = new int[] {
                            5,
                            0,
                            0,
                            5,
                    };
            bxiSummaryRightPanel.setLayout(gridBagLayout4);
        bxiSouthPanel.add(bxiSummaryRightPanel, "East");


                lineCountLabel = new JLabel();
                    lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        bxiSummaryRightPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

                bxiLineCountLabel = new JLabel();
                // The base frame updates this text through detailRowCountLabels.
                bxiLineCountLabel.setText("0");
        bxiSummaryRightPanel.add(bxiLineCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        detailToolBar.addSeparator();


            assisInfoCheckBox = new JCheckBox();
                // Ticking this box shows the info panel and sends the current line.
                assisInfoCheckBox.addItemListener(new DetailAssisInfoCheckItemListener());
                assisInfoCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        detailToolBar.add(assisInfoCheckBox);


            assisInputCheckBox = new JCheckBox();
                assisInputCheckBox.addItemListener(new DetailAssisInputCheckItemListener());
                assisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        detailToolBar.add(assisInputCheckBox);


            spreadedCheckBox = new JCheckBox();
                // This box switches detailTable between the plain and spread product views.
                spreadedCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
                spreadedCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        detailToolBar.add(spreadedCheckBox);

        basicInfoPanel = new JPanel();
            GridBagLayout gridBagLayout5 = new GridBagLayout();
            // Alternating 5-pixel spacer rows and content rows. Content sits at rows 1, 3 and 5
            // and columns 1, 2 and 4, 5.
            gridBagLayout5.rowHeights = new int[] {
        5,
        0,
        5,
        0,
        5,
        0,
        5,
        };
        gridBagLayout5.columnWidths = new int[] {
                5,
                0,
                0,
                5,
                0,
                0,
                5,
                0,
                0,
                5,
        };

        basicInfoPanel.setLayout(gridBagLayout5);
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);

                ttlQtyNameLabel = new JLabel();
                ttlQtyNameLabel.setText(DataModel.getDefault().getLabel("UPK.TTL_QTY"));
        basicInfoPanel.add(ttlQtyNameLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

                ttlQtyField = new JdbTextField();
                    ttlQtyField.setDataSet(masterDataSet);
                    ttlQtyField.setColumnName("TTL_QTY");
                    // The totals are shown read-only here.
                    ttlQtyField.setEditable(false);
                    ttlQtyField.setColumns(8);
        basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

                ttlBoxNameLabel = new JLabel();
                    ttlBoxNameLabel.setText(DataModel.getDefault().getLabel("UPK.TTL_BOX"));
        basicInfoPanel.add(ttlBoxNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

                ttlBoxField = new JdbTextField();
                    ttlBoxField.setDataSet(masterDataSet);
                    ttlBoxField.setColumnName("TTL_BOX");
                    ttlBoxField.setEditable(false);
                    ttlBoxField.setColumns(8);
        basicInfoPanel.add(ttlBoxField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            upkrNumLabel = new JLabel();
                upkrNumLabel.setText(DataModel.getDefault().getLabel("UPKR.UPKR_NUM"));
            basicInfoPanel.add(upkrNumLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));

            upkrNumPanel = new JPanel();
                upkrNumPanel.setLayout(new BorderLayout());
            basicInfoPanel.add(upkrNumPanel, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

                upkrNumField = new JdbTextField();
                    upkrNumField.setDataSet(masterDataSet);
                    upkrNumField.setColumnName("UPKR_NUM");

            upkrNumPanel.add(upkrNumField);

                upkrNumFindButton = new JdbButton();
                    upkrNumFindButton.setDataSet(masterDataSet);
                    upkrNumFindButton.setColumnName("UPKR_NUM");
                    upkrNumFindButton.setMargin(new Insets(0, 0, 0, 0));
                    upkrNumFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource(
                    "com/jalratro/workbench/resources/buttons/find.png")));

            upkrNumPanel.add(upkrNumFindButton, "East");

            upkrNameLabel = new JLabel();
                upkrNameLabel.setText(DataModel.getDefault().getLabel("UPKR.UPKR_NAME"));
            basicInfoPanel.add(upkrNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            upkrNameField = new JdbTextField();
                upkrNameField.setDataSet(masterDataSet);
                upkrNameField.setColumnName("UPKR_NAME");
                upkrNameField.setEditable(false);

            basicInfoPanel.add(upkrNameField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            upkTimeLabel = new JLabel();
                upkTimeLabel.setText(DataModel.getDefault().getLabel("UPK.UPK_TIME"));
            basicInfoPanel.add(upkTimeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            upkTimeField = new JdbTextField();
                upkTimeField.setEditable(false);
                upkTimeField.setDataSet(masterDataSet);
                upkTimeField.setColumns(8);
                upkTimeField.setColumnName("UPK_TIME");
            basicInfoPanel.add(upkTimeField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            opTimeLabel = new JLabel();
                opTimeLabel.setText(DataModel.getDefault().getLabel("UPK.OP_TIME"));
            basicInfoPanel.add(opTimeLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            opTimeField = new JdbTextField();
                opTimeField.setEditable(false);
                opTimeField.setDataSet(masterDataSet);
                opTimeField.setColumns(8);
                opTimeField.setColumnName("OP_TIME");
            basicInfoPanel.add(opTimeField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            detailInfoSpacerPanel = new JPanel();
            // The spacer spans all ten columns with vertical weight 1.0, taking the spare height
            // so the rows above stay at the top.
            basicInfoPanel.add(detailInfoSpacerPanel, new GridBagConstraints(0, 6, 10, 1, 0.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        remarksPanel = new JPanel();
            remarksPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("UPK.REMARKS"), null, remarksPanel, null);


            remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);


                remarksArea = new JdbTextArea();
                    remarksArea.setDataSet(masterDataSet);
                    remarksArea.setColumnName("REMARKS");
            remarksScrollPane.setViewportView(remarksArea);

        footerTopPanel = new JPanel();
            footerTopPanel.setLayout(new BorderLayout());
        detailFooterPanel.add(footerTopPanel, "North");


            // Hidden until assisInfoCheckBox is ticked.
            pssInfoPanel = new PssInfoPanel();
        footerTopPanel.add(pssInfoPanel, "North");
                pssInfoPanel.setVisible(false);


            productInputPanel = new ProductInputPanel();
        footerTopPanel.add(productInputPanel, "South");
                // Hidden until assisInputCheckBox is ticked.
                productInputPanel.setVisible(false);


            confirmMenuItem = new JMenuItem();
                confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
                // setAction sets the item's text from the action's name, the same caption as the
                // setText above.
                confirmMenuItem.setAction(confirmAction);

            extOpMenu.add(confirmMenuItem);


            redoMenuItem = new JMenuItem();
                redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
                redoMenuItem.setAction(redoAction);

            extOpMenu.add(redoMenuItem);

            extOpMenu.addSeparator();

            runMenuItem = new JMenuItem();
                runMenuItem.setText(DataModel.getDefault().getCaption("RUN"));
                runMenuItem.setAction(executeAction);

            extOpMenu.add(runMenuItem);

            extOpMenu.addSeparator();

            suspendMenuItem = new JMenuItem();
                suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
                suspendMenuItem.setAction(suspendAction);
            extOpMenu.add(suspendMenuItem);


            resumeMenuItem = new JMenuItem();
                resumeMenuItem.setAction(resumeAction);
                resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
            extOpMenu.add(resumeMenuItem);

            extOpMenu.addSeparator();

            abolishMenuItem = new JMenuItem();
                abolishMenuItem.setAction(abolishAction);
                abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
            extOpMenu.add(abolishMenuItem);

        footerLeftPanel = new JPanel();
        formFooterPanel.add(footerLeftPanel, "West");

            // Shows the PROGRESS_DESC description, with the suspended and cancelled flags next to
            // it.
            progressDescLabel = new JdbLabel();
        footerLeftPanel.add(progressDescLabel);

            progressDescLabel.setDataSet(masterDataSet);
                progressDescLabel.setColumnName("PROGRESS_DESC");

            suspendedLabel = new JLabel();
                // Red marks the state. showRowStatus sets whether it is visible.
                suspendedLabel.setForeground(SystemColor.RED);
            footerLeftPanel.add(suspendedLabel);

                suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
            cancelledLabel = new JLabel();
                cancelledLabel.setForeground(SystemColor.RED);
            footerLeftPanel.add(cancelledLabel);

                cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));


        footerRightPanel = new JPanel();
            GridBagLayout gridBagLayout7 = new GridBagLayout();
                gridBagLayout7.rowHeights = new int[] {
                        5,
                        0,
                        5,
                        };
                // Label and value pairs sit at columns 1, 2 and 4 of row 1, with 5-pixel spacer
                // columns.
                gridBagLayout7.columnWidths = new int[] {
                        5,
                        0,
                        0,
                        5,
                        0,
                        5,
                        0,
                        0,
                        5,
                        0,
                        5,
            };
        footerRightPanel.setLayout(gridBagLayout7);
        formFooterPanel.add(footerRightPanel, "East");

            oprLabel = new JLabel();
        footerRightPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

                oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

            oprNumLabel = new JdbLabel();

            oprNumLabel.setDataSet(masterDataSet);
            // OPR_NUM and OPR_NAME are shown read-only. They have no editor on this frame.
            oprNumLabel.setColumnName("OPR_NUM");
        footerRightPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            oprNameLabel = new JdbLabel();
        footerRightPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            oprNameLabel.setDataSet(masterDataSet);
            oprNameLabel.setColumnName("OPR_NAME");


                ttlSummaryPanel = new JPanel();
        // An empty panel with horizontal weight 1.0 that takes the summary row's spare width.
        detailSummaryExtendedPanel.add(ttlSummaryPanel, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            footerTtlQtyLabel = new JLabel();
                footerTtlQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));

                footerExtendedPanel.add(footerTtlQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            footerTtlQtySumLabel = new JdbLabel();
                footerTtlQtySumLabel.setText("0");
                footerTtlQtySumLabel.setDataSet(masterDataSet);
                // Shows the TTL_QTY_SUM aggregate, the total over the master rows.
                footerTtlQtySumLabel.setColumnName("TTL_QTY_SUM");
            footerExtendedPanel.add(footerTtlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

                footerSpacerPanel = new JPanel();

                footerExtendedPanel.add(footerSpacerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Set in prepareData from the "UPK" formula and passed to every DocProductClassColumnsExtender
     * call.
     */
    private String productClassFormula;

}
