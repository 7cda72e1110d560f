/*
 * Runs an unbox-note form: a list of notes with a master panel, a plain or spread-out detail grid,
 * and tabs for box items, UIDs, basic info, control info and remarks. Entering a box code fetches
 * the box from the remote Box service and copies its header fields, detail rows and box-item rows
 * into the note. Column change listeners check warehouse, location, unpacker and related-document
 * numbers against remote services, and each reuses a record picked in a selection dialog when its
 * number matches. prepareData gathers code tables and parameters off the UI path and hands them by
 * array slot to prepared, which loads the pick-list datasets and configures both TdDataSet views.
 * showRowStatus and showDetailStatus then set tabs, fields and the four operations from PROGRESS,
 * CANCELLED, UNBOX_KIND and privileges, and performAction runs an operation remotely and reloads
 * the affected rows.
 */
package com.jalratro.crosslink.logistics.box.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadRowListener;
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
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalContract;
import com.jalratro.crosslink.internalbusiness.order.intf.InternalReturnContract;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.box.intf.UnboxNote;
import com.jalratro.crosslink.logistics.config.intf.BoxStandard;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.document.client.LocationSelectDialog;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.receiving.intf.GoodsReceiptNote;
import com.jalratro.crosslink.logistics.transfer.intf.TransferNote;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.purchase.order.intf.PurchaseReturnContract;
import com.jalratro.crosslink.sales.order.intf.SalesContract;
import com.jalratro.crosslink.sales.order.intf.VenderComplimentaryNote;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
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
import com.jalratro.workbench.clientutil.UIHelper;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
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
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Overrides the MasterDetailFrame hooks: prepareData gathers data, prepared applies it to the UI,
 * and the status, validate and navigate methods react to cursor moves and edits. masterDataSet,
 * detailDataSet, detailTable, detailPane, listTable, worker, filterTree, masterLoading and the
 * detail actions are not declared here, so they come from the base class. The widget fields below
 * are created once in jbInit and bound by column name to the master, detail, box-item or UID
 * dataset.
 */
public class UnboxNoteFrame extends MasterDetailFrame {
    private JdbTextField editionField;
    private JLabel editionLabel;
    private JdbTextField boxStdNameField;
    private JLabel boxStdNameLabel;
    private JdbTextField satNumField;
    private JLabel unbNumLabel;
    private JdbTextField unbNumField;
    private JLabel docDateLabel;
    private JdbTextField docDateField;
    private JLabel unboxRsnLabel;
    private JPanel footerSpacerPanel;
    private JdbLabel ttlQtySumLabel;
    private JLabel ttlQtyCaptionLabel;
    private JdbComboBox unboxRsnCombo;
    private JdbTextField uidEnabledField;
    private JLabel uidEnabledLabel;
    private JdbTextField warehNameField;
    private JLabel warehNameLabel;
    private JdbButton warehNumButton;
    private JdbTextField warehNumField;
    private JPanel warehNumPanel;
    private JLabel warehNumLabel;
    private JLabel unboxKindLabel;
    private JdbComboBox unboxKindCombo;
    private JLabel boxCodeLabel;
    private JdbTextField boxCodeField;
    private PssInfoPanel assistInfoPanel;
    private JPanel assistHolderPanel;
    private JCheckBox spreadCheck;
    private JCheckBox assistInfoCheck;
    private JPanel oprPanel;
    private JPanel footerLeftPanel;
    private JdbLabel oprNumLabel;
    private JdbLabel oprNameLabel;
    private JLabel oprLabel;
    private JdbLabel progressLabel;
    private JLabel cancelledLabel;
    private JdbLabel qtySumLabel;
    private JLabel qtySumCaptionLabel;
    private JPanel detailSummaryFiller;
    private JPanel basicInfoPanel;
    private JLabel relDocTypeLabel;
    private JdbComboBox relDocTypeCombo;
    private JdbButton locNumButton;
    private JdbTextField locNumField;
    private JPanel locNumPanel;
    private JLabel locNumLabel;
    private JdbTextField relDocNumField;
    private JPanel relDocNumPanel;
    private JdbButton relDocNumButton;
    private JLabel relDocNumLabel;
    private JdbTextField prodNameField;
    private JLabel prodNameLabel;
    private JdbTextField prodClsCodeField;
    private JLabel prodClsCodeLabel;
    private JdbTextField prodCodeField;
    private JLabel prodCodeLabel;
    private JLabel colorCodeLabel;
    private JdbTextField colorNameField;
    private JdbTextField colorCodeField;
    private JLabel colorNameLabel;
    private JLabel satNumLabel;
    private JdbTextField egnStrField;
    private JLabel egnStrLabel;
    private JdbTextField ttlQtyField;
    private JLabel ttlQtyLabel;
    private JLabel upkrNameLabel;
    private JdbTextField upkrNameField;
    private JdbTextField upkrNumField;
    private JLabel upkrNumLabel;
    private JdbButton upkrNumButton;
    private JPanel upkrPanel;
    private JdbTextField opTimeField;
    private JLabel opTimeLabel;
    private JdbTextField upkTimeField;
    private JLabel upkTimeLabel;
    private JPanel basicInfoFiller;
    private JPanel remarksPanel;
    private JdbTextArea remarksArea;
    private JScrollPane remarksScrollPane;
    private JMenuItem abolishMenuItem;
    private JMenuItem packMenuItem;
    private JMenuItem redoMenuItem;
    private JMenuItem confirmMenuItem;
    private StorageDataSet booleanCodes;
    private StorageDataSet relDocTypeCodes;
    private StorageDataSet unboxRsnCodes;
    private StorageDataSet unboxKindCodes;
    private StorageDataSet progressCodes;
    private StorageDataSet colorSet;
    private StorageDataSet specSet;
    private StorageDataSet boxStdSet;
    private TdDataSet detailTdDataSet;
    private StorageDataSet bxiDataSet;
    private TdDataSet bxiTdDataSet;
    private StorageDataSet uidDataSet;
    private StorageDataSet editionCodes;
    private JdbTable bxiTable;
    private TableScrollPane bxiScrollPane;
    private JPanel bxiPanel;
    private JLabel lineCountLabel;
    private JLabel lineCountCaptionLabel;
    private JPanel lineCountPanel;
    private JPanel bxiLeftPanel;
    private JPanel bxiFooterPanel;
    private JPanel controlSpacerPanel;
    private JPanel controlInfoPanel;
    private JLabel locAdoptedLabel;
    private JdbTextField locAdoptedField;
    private JLabel rowCountLabel;
    private JLabel rowCountCaptionLabel;
    private JPanel rowCountPanel;
    private JPanel uidFooterPanel;
    private JdbTable uidTable;
    private TableScrollPane uidScrollPane;
    private JPanel uidPanel;
    
    /**
     * These records carry a dialog pick over to the validate listener of the same column.
     * customEdit stores the chosen record and returns its number, and validate reuses the record
     * when that number equals the entered value. Otherwise validate looks the value up remotely.
     * The warehouse, location and unpacker listeners reset their field to null after use, while
     * relDocRecord is reset only after a remote lookup. prodRecord is written and read only by the
     * TdDataSet key validator.
     */
    private Record warehRecord = null;
    private Record locRecord = null;
    private Record upkrRecord = null;
    private Record prodRecord = null;
    private Record relDocRecord = null;
    
    /**
     * Filled from UNBOX_NOTE_DEFAULT_UNBOX_KIND in prepareData and written into UNBOX_KIND by
     * MasterDataSetEditListener when a note is inserted.
     */
    private String defaultUnboxKind;
    /**
     * Stays false until prepareData reads DOC_BXI_UNIT_VISIBLE for the UBN code. prepared hides
     * BXI_UNIT_CODE and BXI_UNIT_NAME in the box-item grid when it is still false.
     */
    private boolean bxiVisible = false;
    
    /**
     * Formula for UBN fetched in prepareData. prepared passes it to DocProductClassColumnsExtender
     * for both the detail and the box-item key lists.
     */
    private String productClassFormula;
    
    /**
     * The warehouse id from the previous refreshAssistScope call. It starts as Global.UNKNOWN_ID,
     * which is also the value refreshAssistScope uses when WAREH_ID is null, so a note with no
     * warehouse compares equal to the starting value.
     */
    private BigDecimal prevWarehId = Global.UNKNOWN_ID;
    
    /**
     * Scope code for the assist panel, set in prepareData. refreshAssistScope compares it with
     * "C", "W" and "D".
     */
    private String warehScope = "";
    
    /**
     * initializeFilter presets the document date range only when this is above zero, so a
     * parameter value of zero or less also leaves the filter dates alone.
     */
    private int defaultDaysInFilter = -1;
    
    /**
     * The four actions are created with the frame, before jbInit runs, because jbInit attaches
     * them to menu items and performAction tells them apart by class. Their enabled state is set
     * by showRowStatus and cleared by showStatus when there is no note.
     */
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private AbolishAction abolishAction = new AbolishAction();
    private PackAction packAction = new PackAction();

    /**
     * Builds every dataset, column and widget through jbInit. The code tables that the pick lists
     * read from are still empty here and are filled when prepared runs.
     */
    public UnboxNoteFrame() {
        setBounds(0, 0, 720, 660);
        try {
            // An exception from jbInit is printed and swallowed, so the constructor still packs
            // the frame even if only part of the layout was built.
            jbInit();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // pack sizes the frame from the preferred sizes set in jbInit, such as the table panes
        // measured in row heights, and replaces the 720 by 660 bounds set above.
        pack();
        // Styles the related-document label as a link. Opening the linked document is handled by
        // RelDocNumMouseListener, which is attached to relDocNumField.
        UIHelper.enableHyperlink(relDocNumLabel, true);
    }
    
    protected void prepareConditions() {
        // Registers one picker for five filter conditions. Each branch opens the matching
        // selection dialog and turns the chosen records into the code the condition compares:
        // UNIT_NUM for warehouses, PROD_CLS_CODE for classes, PROD_CODE for products, and
        // PRSNL_NUM for both operator and unpacker.
        ConditionItemsHelper.bindPicker(conditionItems,
                new String[]{"WAREH_NUM", "PROD_CLS_CODE", "PROD_CODE",
            "OPR_NUM", "UPKR_NUM"}, new ConditionValuePickable() {
            public boolean pick(ConditionItem conditionItem,
                    VariantHolder<Object> variantHolder) {
                // result stays null when the dialog returns null. pick then returns false and
                // leaves the holder unchanged.
                Object result = null;
                if (conditionItem.name.equals("WAREH_NUM")) {
                    // Warehouse candidates are limited to the owner unit read from the session
                    // environment under OWNER_ID.
                    RecordSet recordSet = SysOwnerUnitSelectDialog.select(
                            UnboxNoteFrame.this, (BigDecimal) Consumer.
                            getDefaultConsumer().getEnv("OWNER_ID"),
                            "WH", null, true,
                            true);
                    if (recordSet != null) {
                        // With more than one record the result is a String array in dialog order.
                        // For example, three picked warehouses give a String[3] of their UNIT_NUM
                        // values, and a single record gives a plain String. Every branch builds
                        // the same two shapes.
                        if (recordSet.recordCount() > 1) {
                            result = new String[recordSet.recordCount()];
                            for (int i = 0; i < recordSet.recordCount(); i++) {
                                ((String[]) result)[i] =
                                        recordSet.getRecord(i).getField(
                                        "UNIT_NUM").getString();
                            }
                        } else {
                            result = recordSet.getRecord(0).getField(
                                    "UNIT_NUM").getString();
                        }
                    }
                } else if (conditionItem.name.equals("PROD_CLS_CODE")) {
                    // Product classes and products are picked without an owner argument. The code
                    // returned is the class or product code itself.
                    RecordSet recordSet =
                            ProductClassSelectDialog.select(
                            UnboxNoteFrame.this, null, true, false);
                    if (recordSet != null) {
                        if (recordSet.recordCount() > 1) {
                            result = new String[recordSet.recordCount()];
                            for (int i = 0; i < recordSet.recordCount(); i++) {
                                ((String[]) result)[i] =
                                        recordSet.getRecord(i).getField(
                                        "PROD_CLS_CODE").getString();
                            }
                        } else {
                            result = recordSet.getRecord(0).getField(
                                    "PROD_CLS_CODE").getString();
                        }
                    }
                } else if (conditionItem.name.equals("PROD_CODE")) {
                    RecordSet recordSet = ProductSelectDialog.select(
                            UnboxNoteFrame.this, null, true, false);
                    if (recordSet != null) {
                        if (recordSet.recordCount() > 1) {
                            result = new String[recordSet.recordCount()];
                            for (int i = 0; i < recordSet.recordCount(); i++) {
                                ((String[]) result)[i] =
                                        recordSet.getRecord(i).getField(
                                        "PROD_CODE").getString();
                            }
                        } else {
                            result = recordSet.getRecord(0).getField(
                                    "PROD_CODE").getString();
                        }
                    }
                } else {
                    RecordSet recordSet;
                    // Operator and unpacker share one personnel dialog and differ only in the type
                    // code passed, "US" for OPR_NUM and "EM" for UPKR_NUM. Any other condition
                    // name leaves result null, so pick returns false.
                    if (conditionItem.name.equals("OPR_NUM") ||
                            conditionItem.name.equals("UPKR_NUM")) {
                        recordSet = SysOwnerPersonnelSelectDialog.select
                                (UnboxNoteFrame.this, (BigDecimal)
                                Consumer.getDefaultConsumer().getEnv(
                                "OWNER_ID"),
                                conditionItem.name.equals("OPR_NUM") ?
                                    "US" :
                                    "EM",
                                null, true, true);
                        if (recordSet != null) {
                            if (recordSet.recordCount() > 1) {
                                result = new String[recordSet.recordCount()];
                                for (int i = 0; i < recordSet.recordCount();
                                        i++) {
                                    ((String[]) result)[i] =
                                            recordSet.getRecord(i).getField(
                                            "PRSNL_NUM").getString();
                                }
                            } else {
                                result = recordSet.getRecord(0).getField(
                                        "PRSNL_NUM").getString();
                            }
                        }
                    }
                }
                // The holder is written only when something was picked. The boolean return tells
                // the caller whether a value is there to use.
                if (result != null) {
                    variantHolder.value = result;
                }
                return result != null;
            }
        });
    }
    
    // Calls the remote operation matching the action on the current note,
    // or on every selected note when several rows are selected.
    private void performAction(Action action) {
        // The selection and the current internal row are captured before the worker starts. The
        // worker and the hook then move the cursor away, and this row is where it is put back.
        final int[] mss = listTable.getSelectedRows();
        final long ds = masterDataSet.getInternalRow();
        // iss is non-null only for a multi-row selection. For that case it collects each note's
        // internal row id, so that the hook can write each result back to its own row after the
        // worker returns.
        final long[] iss = mss.length > 1 ? new long[mss.length] : null;
        // The value returned by work() is the argument the hook receives as ao. It is an Object[]
        // with one result per selected note in the multi-row path, or the single result holder's
        // value otherwise.
        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                // ms stays empty for any action other than the four classes checked below, and
                // getMethod then throws NoSuchMethodException out of work().
                String ms = "";
                // The remote method is picked by the action's class. PackAction maps to "unpack",
                // not "pack". All four methods are looked up with the same (Object, VariantHolder,
                // VariantHolder) signature and must return Boolean.
                if (action instanceof ConfirmAction) {
                    ms = "confirm";
                } else if (action instanceof RedoAction) {
                    ms = "redo";
                } else if (action instanceof AbolishAction) {
                    ms = "abolish";
                } else if (action instanceof PackAction) {
                    ms = "unpack";
                }
                Method m = UnboxNote.class.getMethod(ms,
                        new Class[]{Object.class, VariantHolder.class,
                    VariantHolder.class});
                // rh receives the reloaded note and ah the error text on failure. In the multi-row
                // path both holders are reused for every note, and rh.value is replaced before
                // each call.
                VariantHolder rh = new VariantHolder();
                VariantHolder ah = new VariantHolder();
                // A new stub is created from the current session each time performAction runs.
                UnboxNote un = new RMIProxy(Consumer.
                        getDefaultConsumer().getSession()).newStub(
                        UnboxNote.class);
                if (iss != null) {
                    // While the rows are walked, dataset events and masterLoading are suppressed,
                    // so moving the cursor does not trigger the row-status or navigation
                    // refreshes. The finally block restores both, and the cursor, even when a call
                    // fails.
                    boolean ml = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    // os[i] holds the result for the i-th selected note, in the same order as mss
                    // and iss.
                    Object[] os = new Object[iss.length];
                    try {
                        for (int i = 0; i < iss.length; i++) {
                            masterDataSet.goToRow(mss[i]);
                            iss[i] = masterDataSet.getInternalRow();
                            // The result holder is pre-shaped as four TransientRecordSets for the
                            // remote call to fill. This is the same layout that loadEntity later
                            // reads back.
                            rh.value = new TransientRecordSet[4];
                            ((TransientRecordSet[]) rh.value)[0] =
                                    new TransientRecordSet();
                            // The first failing note aborts the loop with the server's message.
                            // Notes already processed are not rolled back here, and their results
                            // are dropped because nothing is returned.
                            if (!(Boolean) m.invoke(un, new Object[]{
                                        buildKey(), rh, ah})) {
                                throw new RemoteException((String) ah.value);
                            }
                            os[i] = rh.value;
                        }
                        // The array returned here is what the hook indexes, position by position,
                        // against iss.
                        return os;
                    } finally {
                        masterDataSet.goToInternalRow(ds);
                        masterLoading = ml;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    // With zero or one selected rows, iss is null and one call is made for the row
                    // under the cursor. Its filled holder value goes straight to the hook.
                    if (!(Boolean) m.invoke(un, new Object[]{
                                buildKey(), rh, ah})) {
                        throw new RemoteException((String) ah.value);
                    }
                    return rh.value;
                }
            }
        });
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object ao) {
                // The hook clears itself first, so a later worker run on the same WireWorker does
                // not reuse this callback.
                worker.setHook(null);
                // The hook goes back to each note by its saved internal row id rather than by list
                // position, with the same event and masterLoading suppression the worker used.
                if (iss != null) {
                    boolean ml = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    try {
                        for (int i = 0; i < iss.length; i++) {
                            masterDataSet.goToInternalRow(iss[i]);
                            // The results are matched to rows by position: os[i] belongs to the
                            // row saved in iss[i] during the worker loop.
                            loadEntity((RecordSet[]) ((Object[]) ao)[i]);
                        }
                    } finally {
                        masterDataSet.goToInternalRow(ds);
                        masterLoading = ml;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    // For a single note, ao is the note's RecordSet array and is passed to
                    // loadEntity for the current row.
                    loadEntity((RecordSet[]) ao);
                }
                // showStatus runs once at the end of either path, after every result has been
                // loaded.
                showStatus();
            }
        });
        // Nothing after start waits for the worker. All result handling happens in the hook set
        // above.
        worker.start();
    }

    /**
     * Builds the master, detail, box-item and UID datasets, then the widgets bound to them. Each
     * column's model, such as "UBN.UBN_NUM", sets its source, and the rest of the class refers to
     * columns by the part after the dot, as in getString("PROGRESS"), except where setColumnName
     * gives another name such as BOX_PROG or TTL_QTY_SUM.
     */
    private void jbInit() throws Exception {
        // The code-table datasets are created first because the PickListDescriptors built below
        // refer to them. They stay empty until prepared loads them.
        booleanCodes = new StorageDataSet();
        progressCodes = new StorageDataSet();
        relDocTypeCodes = new StorageDataSet();
        unboxRsnCodes = new StorageDataSet();
        unboxKindCodes = new StorageDataSet();
        colorSet = new StorageDataSet();
        specSet = new StorageDataSet();
        boxStdSet = new StorageDataSet();
        editionCodes = new StorageDataSet();

        // A local alias for masterDataSet, used for setColumns, the edit listener and open.
        StorageDataSet dataSet = masterDataSet;
        Column columnUbnUnitId = new Column();
        columnUbnUnitId.setModel("UBN.UNIT_ID");
        columnUbnUnitId.setVisible(0);
        Column columnUnitIdUnitCode = new Column();
        columnUnitIdUnitCode.setModel("SYS_UNIT.UNIT_CODE");
        columnUnitIdUnitCode.setVisible(0);
        Column columnUnitIdUnitName = new Column();
        columnUnitIdUnitName.setModel("SYS_UNIT.UNIT_NAME");
        columnUnitIdUnitName.setVisible(0);
        Column columnUbnNum = new Column();
        columnUbnNum.setModel("UBN.UBN_NUM");
        Column columnDocDate = new Column();
        columnDocDate.setModel("UBN.DOC_DATE");
        Column columnWarehId = new Column();
        columnWarehId.setModel("UBN.WAREH_ID");
        columnWarehId.setVisible(0);
        Column columnWarehNum = new Column();
        columnWarehNum.setModel("WAREH.WAREH_NUM");
        // The change listener checks the number and fills WAREH_ID, WAREH_NAME and LOC_ADOPTED.
        // The custom-edit listener opens the warehouse dialog and hands its pick to the change
        // listener through warehRecord.
        columnWarehNum.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
        columnWarehNum.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
        Column columnWarehName = new Column();
        columnWarehName.setModel("WAREH.WAREH_NAME");
        Column columnLocAdopted = new Column();
        columnLocAdopted.setModel("WAREH.LOC_ADOPTED");
        columnLocAdopted.setVisible(0);
        Column columnLocAdoptedDesc = new Column();
        columnLocAdoptedDesc.setModel("SYS_CODE_DESC.LOC_ADOPTED_DESC");
        // LOC_ADOPTED_DESC is looked up in booleanCodes: the note's LOC_ADOPTED value is matched
        // against CODE and the DESCRIPTION is shown. The other _DESC columns use the same pattern
        // with their own code table, such as relDocTypeCodes, unboxRsnCodes, unboxKindCodes and
        // progressCodes.
        columnLocAdoptedDesc.setPickList(new PickListDescriptor(booleanCodes, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"LOC_ADOPTED"}, "DESCRIPTION", true));
        columnLocAdoptedDesc.setCalcType(3);
        Column columnUbnLocId = new Column();
        columnUbnLocId.setModel("UBN.LOC_ID");
        columnUbnLocId.setVisible(0);
        Column columnLocNum = new Column();
        columnLocNum.setModel("WAREH_LOC.LOC_NUM");
        columnLocNum.addColumnChangeListener(new MasterDataSetLocNumColumnChangeListener());
        columnLocNum.addColumnCustomEditListener(new MasterDataSetLocNumColumnCustomEditListener());
        // Entering a box code runs MasterDataSetBoxCodeColumnChangeListener, which loads the box
        // and replaces the detail and box-item rows.
        Column columnBoxCode = new Column();
        columnBoxCode.addColumnChangeListener(new MasterDataSetBoxCodeColumnChangeListener());
        columnBoxCode.setModel("UBN.BOX_CODE");
        Column columnRelDocType = new Column();
        // Changing REL_DOC_TYPE clears REL_DOC_NUM, and setting it requires UNBOX_RSN to be filled
        // first.
        columnRelDocType.addColumnChangeListener(new MasterDataSetRelDocTypeColumnChangeListener());
        columnRelDocType.setModel("UBN.REL_DOC_TYPE");
        columnRelDocType.setVisible(0);
        Column columnRelDocTypeDesc = new Column();
        columnRelDocTypeDesc.setModel("SYS_CODE_DESC.REL_DOC_TYPE_DESC");
        columnRelDocTypeDesc.setPickList(new PickListDescriptor(relDocTypeCodes, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"REL_DOC_TYPE"}, "DESCRIPTION", true));
        columnRelDocTypeDesc.setCalcType(3);
        Column columnUbnRelDocUnitId = new Column();
        columnUbnRelDocUnitId.setModel("UBN.REL_DOC_UNIT_ID");
        columnUbnRelDocUnitId.setVisible(0);
        Column columnRelDocUnitIdUnitCode = new Column();
        columnRelDocUnitIdUnitCode.setModel("REL_DOC_UNIT.REL_DOC_UNIT_CODE");
        columnRelDocUnitIdUnitCode.setVisible(0);
        Column columnRelDocUnitIdUnitName = new Column();
        columnRelDocUnitIdUnitName.setModel("REL_DOC_UNIT.REL_DOC_UNIT_NAME");
        columnRelDocUnitIdUnitName.setVisible(0);
        Column columnRelDocNum = new Column();
        // REL_DOC_NUM is checked against the service for the current REL_DOC_TYPE. Its dialog is
        // filtered to the progress state that the check accepts.
        columnRelDocNum.addColumnChangeListener(new MasterDataSetRelDocNumColumnChangeListener());
        columnRelDocNum.addColumnCustomEditListener(new MasterDataSetRelDocNumColumnCustomEditListener());
        columnRelDocNum.setModel("UBN.REL_DOC_NUM");
        Column columnUnboxRsn = new Column();
        // A new unbox reason filters relDocTypeCodes and presets REL_DOC_TYPE, which in turn
        // clears REL_DOC_NUM through the type listener.
        columnUnboxRsn.addColumnChangeListener(new MasterDataSetBoxRsnColumnChangeListener());
        columnUnboxRsn.setModel("UBN.UNBOX_RSN");
        columnUnboxRsn.setVisible(0);
        Column columnUnboxRsnDesc = new Column();
        columnUnboxRsnDesc.setModel("SYS_CODE_DESC.UNBOX_RSN_DESC");
        columnUnboxRsnDesc.setPickList(new PickListDescriptor(unboxRsnCodes, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"UNBOX_RSN"}, "DESCRIPTION", true));
        columnUnboxRsnDesc.setCalcType(3);
        Column columnUnboxKind = new Column();
        columnUnboxKind.setModel("UBN.UNBOX_KIND");
        // A new unbox kind deletes the detail and box-item rows and refreshes the tab state,
        // because AA and AB switch the box-item tab on.
        columnUnboxKind.addColumnChangeListener(new MasterDataSetBoxKindColumnChangeListener());
        columnUnboxKind.setVisible(0);
        Column columnUnboxKindDesc = new Column();
        columnUnboxKindDesc.setModel("SYS_CODE_DESC.UNBOX_KIND_DESC");
        columnUnboxKindDesc.setPickList(new PickListDescriptor(unboxKindCodes, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"UNBOX_KIND"}, "DESCRIPTION", true));
        columnUnboxKindDesc.setCalcType(3);
        Column columnBxiEnabled = new Column();
        columnBxiEnabled.setModel("BOX.BXI_ENABLED");
        columnBxiEnabled.setVisible(0);
        // UID_ENABLED is copied from the box by the box code listener and decides in showRowStatus
        // whether the UID tab is enabled.
        Column columnUidEnabled = new Column();
        columnUidEnabled.setVisible(0);
        columnUidEnabled.setModel("BOX.UID_ENABLED");
        Column columnUidEnabledDesc = new Column();
        columnUidEnabledDesc.setPickList(new PickListDescriptor(booleanCodes, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"UID_ENABLED"}, "DESCRIPTION", true));
        columnUidEnabledDesc.setModel("SYS_CODE_DESC.UID_ENABLED_DESC");
        Column columnBoxProg = new Column();
        columnBoxProg.setModel("BOX.PROGRESS");
        // BOX.PROGRESS is renamed to BOX_PROG so it does not collide with the note's own PROGRESS
        // column from UBN.PROGRESS, which the status checks read.
        columnBoxProg.setColumnName("BOX_PROG");
        columnBoxProg.setVisible(0);
        Column columnBoxProdClsId = new Column();
        columnBoxProdClsId.setModel("BOX.PROD_CLS_ID");
        columnBoxProdClsId.setVisible(0);
        Column columnBoxProdClsName = new Column();
        columnBoxProdClsName.setModel("PROD_CLS.PROD_CLS_CODE");
        Column columnProdClsName = new Column();
        columnProdClsName.setModel("PROD_CLS.PROD_NAME");
        Column columnBoxColorId = new Column();
        columnBoxColorId.setModel("BOX.COLOR_ID");
        columnBoxColorId.setVisible(0);
        Column columnColorCode = new Column();
        columnColorCode.setModel("COLOR.COLOR_CODE");
        columnColorCode.setVisible(0);
        // Colour code and name are both looked up in colorSet by COLOR_ID, so the box code
        // listener only has to set COLOR_ID for both to show.
        columnColorCode.setPickList(new PickListDescriptor(colorSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
        columnColorCode.setCalcType(3);
        Column columnColorName = new Column();
        columnColorName.setModel("COLOR.COLOR_NAME");
        columnColorName.setPickList(new PickListDescriptor(colorSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
        columnColorName.setCalcType(3);
        Column columnMasterEdition = new Column();
        columnMasterEdition.setModel("PRODUCT.EDITION");
        columnMasterEdition.setVisible(0);
        Column columnMasterEditionDesc = new Column();
        columnMasterEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
        columnMasterEditionDesc.setEditable(false);
        // The edition description is read-only and looked up in editionCodes from the product's
        // EDITION.
        columnMasterEditionDesc.setPickList(new PickListDescriptor(editionCodes, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
        Column columnBoxProdId = new Column();
        columnBoxProdId.setModel("BOX.PROD_ID");
        columnBoxProdId.setVisible(0);
        Column columnBoxProdCode = new Column();
        columnBoxProdCode.setModel("PRODUCT.PROD_CODE");
        Column columnEgnStr = new Column();
        columnEgnStr.setModel("BOX.EGN_STR");
        Column columnBoxSatId = new Column();
        columnBoxSatId.setModel("BOX.SAT_ID");
        columnBoxSatId.setVisible(0);
        Column columnBoxSatNum = new Column();
        columnBoxSatNum.setModel("SAT.SAT_NUM");
        Column columnBoxStd = new Column();
        columnBoxStd.setVisible(0);
        columnBoxStd.setModel("BOX.BOX_STD_ID");
        Column columnBoxStdName = new Column();
        // The box standard name is looked up in boxStdSet, loaded from BoxStandard.list in
        // prepareData, by BOX_STD_ID.
        columnBoxStdName.setPickList(new PickListDescriptor(boxStdSet, new String[]{"BOX_STD_ID"}, new String[]{"BOX_STD_NAME"}, new String[]{"BOX_STD_ID"}, "BOX_STD_NAME", true));
        columnBoxStdName.setModel("BOX_STD.BOX_STD_NAME");
        Column columnProdClsSpecGrpId = new Column();
        columnProdClsSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
        columnProdClsSpecGrpId.setVisible(0);
        Column columnBoxTtlQty = new Column();
        columnBoxTtlQty.setModel("BOX.TTL_QTY");
        Column columnUbnUpkrId = new Column();
        columnUbnUpkrId.setModel("UBN.UPKR_ID");
        columnUbnUpkrId.setVisible(0);
        Column columnUpkrNum = new Column();
        columnUpkrNum.setModel("UPKR.UPKR_NUM");
        // These listeners handle the unpacker number. Their class names use "Pckr" but they work
        // on UPKR_NUM and the UPKR_ID and UPKR_NAME columns.
        columnUpkrNum.addColumnChangeListener(new MasterDataSetPckrNumColumnChangeListener());
        columnUpkrNum.addColumnCustomEditListener(new MasterDataSetPckrNumColumnCustomEditListener());
        Column columnUpkrName = new Column();
        columnUpkrName.setModel("UPKR.UPKR_NAME");
        Column columnUbnUpkTime = new Column();
        columnUbnUpkTime.setModel("UBN.UPK_TIME");
        Column columnUbnOprId = new Column();
        columnUbnOprId.setModel("UBN.OPR_ID");
        columnUbnOprId.setVisible(0);
        Column columnOprNum = new Column();
        columnOprNum.setModel("OPR.OPR_NUM");
        Column columnOprName = new Column();
        columnOprName.setModel("OPR.OPR_NAME");
        Column columnUbnOpTime = new Column();
        columnUbnOpTime.setModel("UBN.OP_TIME");
        Column columnUbnEffective = new Column();
        columnUbnEffective.setModel("UBN.EFFECTIVE");
        columnUbnEffective.setVisible(0);
        Column columnUbnEffectiveDesc = new Column();
        columnUbnEffectiveDesc.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        columnUbnEffectiveDesc.setPickList(new PickListDescriptor(booleanCodes, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EFFECTIVE"}, "DESCRIPTION", true));
        columnUbnEffectiveDesc.setCalcType(3);
        Column columnUbnProgress = new Column();
        columnUbnProgress.setModel("UBN.PROGRESS");
        columnUbnProgress.setVisible(0);
        Column columnUbnProgressDesc = new Column();
        columnUbnProgressDesc.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        columnUbnProgressDesc.setPickList(new PickListDescriptor(progressCodes, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"PROGRESS"}, "DESCRIPTION", true));
        columnUbnProgressDesc.setCalcType(3);
        Column columnUbnCancelled = new Column();
        columnUbnCancelled.setModel("UBN.CANCELLED");
        columnUbnCancelled.setVisible(0);
        Column columnUbnCancelledDesc = new Column();
        columnUbnCancelledDesc.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        columnUbnCancelledDesc.setPickList(new PickListDescriptor(booleanCodes, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"CANCELLED"}, "DESCRIPTION", true));
        columnUbnCancelledDesc.setCalcType(3);
        Column columnUbnRemarks = new Column();
        columnUbnRemarks.setModel("UBN.REMARKS");
        Column columnTtlQtySum = new Column();
        columnTtlQtySum.setModel("ARQ.TTL_QTY");
        columnTtlQtySum.setColumnName("TTL_QTY_SUM");
        // TTL_QTY_SUM sums TTL_QTY over every master row, since no group columns are given, and is
        // shown by ttlQtySumLabel in the footer.
        columnTtlQtySum.setAgg(new AggDescriptor(null, "TTL_QTY", new SumAggOperator()));
        columnTtlQtySum.setCalcType(2);
        // This array fixes the master column order. Every column is configured before it is added,
        // and later code addresses them only by name.
        dataSet.setColumns(new Column[]{
            columnUbnUnitId,
            columnUnitIdUnitCode,
            columnUnitIdUnitName,
            columnUbnNum,
            columnDocDate,
            columnWarehId,
            columnWarehNum,
            columnWarehName,
            columnLocAdopted,
            columnLocAdoptedDesc,
            columnUbnLocId,
            columnLocNum,
            columnBoxCode,
            columnRelDocType,
            columnRelDocTypeDesc,
            columnUbnRelDocUnitId,
            columnRelDocUnitIdUnitCode,
            columnRelDocUnitIdUnitName,
            columnRelDocNum,
            columnUnboxRsn,
            columnUnboxRsnDesc,
            columnUnboxKind,
            columnUnboxKindDesc,
            columnBxiEnabled,
            columnUidEnabled,
            columnUidEnabledDesc,
            columnBoxProg,
            columnBoxProdClsId,
            columnBoxProdClsName,
            columnProdClsName,
            columnProdClsSpecGrpId,
            columnBoxColorId,
            columnColorCode,
            columnColorName,
            columnMasterEdition,
            columnMasterEditionDesc,
            columnBoxProdId,
            columnBoxProdCode,
            columnEgnStr,
            columnBoxSatId,
            columnBoxSatNum,
            columnBoxStd,
            columnBoxStdName,
            columnBoxTtlQty,
            columnUbnOprId,
            columnOprNum,
            columnOprName,
            columnUbnOpTime,
            columnUbnUpkrId,
            columnUpkrNum,
            columnUpkrName,
            columnUbnUpkTime,
            columnUbnEffective,
            columnUbnEffectiveDesc,
            columnUbnProgress,
            columnUbnProgressDesc,
            columnUbnCancelled,
            columnUbnCancelledDesc,
            columnUbnRemarks,
            columnTtlQtySum});
        // The edit listener is attached before open, so every inserted note gets its owner unit
        // and default unbox kind.
        dataSet.addEditListener(new MasterDataSetEditListener());
        dataSet.open();
        Column columnDetailProdId = new Column();
        columnDetailProdId.setModel("BOX_DTL.PROD_ID");
        columnDetailProdId.setVisible(0);
        Column columnDetailProdCode = new Column();
        columnDetailProdCode.setModel("PRODUCT.PROD_CODE");
        Column columnDetailProdClsId = new Column();
        columnDetailProdClsId.setModel("PRODUCT.PROD_CLS_ID");
        columnDetailProdClsId.setVisible(0);
        Column columnDetailProdClsName = new Column();
        columnDetailProdClsName.setModel("PROD_CLS.PROD_CLS_CODE");
        columnDetailProdClsName.setVisible(0);
        Column columnDetailProdName = new Column();
        columnDetailProdName.setModel("PROD_CLS.PROD_NAME");
        columnDetailProdName.setEditable(false);
        columnDetailProdName.setDataType(Variant.STRING);
        Column columnDetailSpecGrpId = new Column();
        columnDetailSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
        columnDetailSpecGrpId.setVisible(0);
        Column columnDetailQtyDigit = new Column();
        columnDetailQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
        columnDetailQtyDigit.setVisible(0);
        Column columnDetailColorId = new Column();
        columnDetailColorId.setModel("PROD_CLS.COLOR_ID");
        columnDetailColorId.setVisible(0);
        // The detail dataset gets its own Column objects for the colour and spec lookups. They
        // read from the same colorSet and specSet tables as the master columns.
        Column columnColorCode_ = new Column();
        columnColorCode_.setModel("COLOR.COLOR_CODE");
        columnColorCode_.setPickList(new PickListDescriptor(colorSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
        columnColorCode_.setVisible(0);
        Column columnColorName_ = new Column();
        columnColorName_.setModel("COLOR.COLOR_NAME");
        columnColorName_.setEditable(false);
        columnColorName_.setCalcType(3);
        columnColorName_.setPickList(new PickListDescriptor(colorSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
        Column columnDetailSpecId = new Column();
        columnDetailSpecId.setModel("PRODUCT.SPEC_ID");
        columnDetailSpecId.setVisible(0);
        Column columnDetailSpecCode = new Column();
        columnDetailSpecCode.setModel("SPEC.SPEC_CODE");
        columnDetailSpecCode.setPickList(new PickListDescriptor(specSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"}, "SPEC_CODE", true));
        columnDetailSpecCode.setCalcType(3);
        columnDetailSpecCode.setVisible(0);
        Column columnDetailSpecNum = new Column();
        columnDetailSpecNum.setModel("SPEC.SPEC_NUM");
        columnDetailSpecNum.setCalcType(3);
        columnDetailSpecNum.setPickList(new PickListDescriptor(specSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
        columnDetailSpecNum.setVisible(0);
        Column columnDetailSpecName = new Column();
        columnDetailSpecName.setModel("SPEC.SPEC_NAME");
        columnDetailSpecName.setEditable(false);
        columnDetailSpecName.setPickList(new PickListDescriptor(specSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));
        columnDetailSpecName.setCalcType(3);
        Column columnDetailEdition = new Column();
        columnDetailEdition.setModel("PRODUCT.EDITION");
        columnDetailEdition.setVisible(0);
        Column columnDetailEditionDesc = new Column();
        columnDetailEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
        columnDetailEditionDesc.setEditable(false);
        columnDetailEditionDesc.setPickList(new PickListDescriptor(editionCodes, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
        Column columnDetailLineNum = new Column();
        columnDetailLineNum.setModel("BOX_DTL.LINE_NUM");
        columnDetailLineNum.setVisible(0);
        Column columnDetailRowNum = new Column();
        columnDetailRowNum.setModel("BOX_DTL.ROW_NUM");
        columnDetailRowNum.setVisible(0);
        Column columnDetailQty = new Column();
        columnDetailQty.setModel("BOX_DTL.QTY");
        Column columnDetailMaxLineNum = new Column();
        columnDetailMaxLineNum.setVisible(0);
        // MAX_LINE_NUM and MAX_ROW_NUM hold the highest LINE_NUM and ROW_NUM over the detail rows,
        // as BigDecimals with precision 6 and scale 0, so values up to 999999. MAX_ROW_NUM travels
        // with the "*=ROW_NUM;MAX_ROW_NUM" key of the spread view.
        columnDetailMaxLineNum.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
        columnDetailMaxLineNum.setCalcType(2);
        columnDetailMaxLineNum.setScale(0);
        columnDetailMaxLineNum.setPrecision(6);
        columnDetailMaxLineNum.setDataType(Variant.BIGDECIMAL);
        columnDetailMaxLineNum.setColumnName("MAX_LINE_NUM");
        Column columnDetailMaxRowNum = new Column();
        columnDetailMaxRowNum.setVisible(0);
        columnDetailMaxRowNum.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
        columnDetailMaxRowNum.setCalcType(2);
        columnDetailMaxRowNum.setScale(0);
        columnDetailMaxRowNum.setPrecision(6);
        columnDetailMaxRowNum.setDataType(Variant.BIGDECIMAL);
        columnDetailMaxRowNum.setColumnName("MAX_ROW_NUM");
        Column columnQtySum = new Column();
        columnQtySum.setModel("BOX_DTL.QTY");
        columnQtySum.setColumnName("QTY_SUM");
        // QTY_SUM sums QTY over all detail rows and is shown by qtySumLabel under the detail grid.
        columnQtySum.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
        columnQtySum.setCalcType(2);
        detailDataSet.setColumns(new Column[]{columnDetailProdId, columnDetailProdCode, columnDetailProdClsId, columnDetailProdClsName, columnDetailProdName, columnDetailSpecGrpId, columnDetailQtyDigit, columnDetailColorId, columnColorCode_, columnColorName_, columnDetailSpecId, columnDetailSpecCode, columnDetailSpecNum, columnDetailSpecName, columnDetailEdition, columnDetailEditionDesc, columnDetailLineNum, columnDetailRowNum, columnDetailQty, columnDetailMaxLineNum, columnDetailMaxRowNum, columnQtySum});
        detailDataSet.open();
        detailDataSet.setEditable(false);
        // Navigation on the plain detail set updates the assist panel only while the view is not
        // spread out. The TdDataSet's listener covers the spread case.
        detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());
        bxiDataSet = new StorageDataSet();

        Column columnProdId = new Column();
        columnProdId.setVisible(0);
        columnProdId.setModel("BOX_DTL.PROD_ID");
        Column columnProdCode = new Column();
        columnProdCode.setModel("PRODUCT.PROD_CODE");
        Column columnProdClsId = new Column();
        columnProdClsId.setVisible(0);
        columnProdClsId.setModel("BOX.PROD_CLS_ID");
        Column columnProdClsCode = new Column();
        // PROD_CLS_CODE in the box-item set is marked custom-editable, and it heads the key list
        // that prepared builds for bxiTdDataSet.
        columnProdClsCode.setCustomEditable(true);
        columnProdClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
        Column columnProdClsName_ = new Column();
        columnProdClsName_.setEditable(false);
        columnProdClsName_.setModel("PROD_CLS.PROD_NAME");
        Column columnSpecGrpId = new Column();
        columnSpecGrpId.setVisible(0);
        columnSpecGrpId.setModel("PROD_CLS.SPEC_GRP_ID");
        Column columnQtyDigit = new Column();
        columnQtyDigit.setVisible(0);
        columnQtyDigit.setModel("PROD_CLS.QTY_DIGIT");
        Column columnColorId = new Column();
        columnColorId.setModel("BOX.COLOR_ID");
        columnColorId.setVisible(0);
        Column columnColorCode_1 = new Column();
        columnColorCode_1.setPickList(new PickListDescriptor(colorSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_CODE"}, new String[]{"COLOR_ID"}, "COLOR_CODE", true));
        columnColorCode_1.setModel("COLOR.COLOR_CODE");
        columnColorCode_1.setCalcType(3);
        Column columnColorName_1 = new Column();
        columnColorName_1.setEditable(false);
        columnColorName_1.setPickList(new PickListDescriptor(colorSet, new String[]{"COLOR_ID"}, new String[]{"COLOR_NAME"}, new String[]{"COLOR_ID"}, "COLOR_NAME", true));
        columnColorName_1.setModel("COLOR.COLOR_NAME");
        columnColorName_1.setCalcType(3);
        Column columnEdition = new Column();
        columnEdition.setModel("PRODUCT.EDITION");
        columnEdition.setVisible(0);
        Column columnEditionDesc = new Column();
        columnEditionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
        columnEditionDesc.setEditable(false);
        columnEditionDesc.setPickList(new PickListDescriptor(editionCodes, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"EDITION"}, "DESCRIPTION", true));
        Column columnEgnStr_ = new Column();
        columnEgnStr_.setVisible(0);
        columnEgnStr_.setModel("EGN_TBL.EGN_STR");
        Column columnSatId = new Column();
        columnSatId.setVisible(0);
        columnSatId.setModel("BOX.SAT_ID");
        Column columnSatNum = new Column();
        columnSatNum.setModel("SAT.SAT_NUM");
        Column columnBxiUnitCode = new Column();
        columnBxiUnitCode.setEditable(false);
        columnBxiUnitCode.setModel("BXI_UNIT.BXI_UNIT_CODE");
        Column columnBxiUnitName = new Column();
        columnBxiUnitName.setEditable(false);
        columnBxiUnitName.setModel("BXI_UNIT.BXI_UNIT_NAME");
        Column columnUnitQty = new Column();
        columnUnitQty.setModel("BOX_BXI.UNIT_QTY");
        columnUnitQty.setVisible(0);
        Column columnSpecId = new Column();
        columnSpecId.setVisible(0);
        columnSpecId.setModel("PRODUCT.SPEC_ID");
        Column columnSpecCode = new Column();
        columnSpecCode.setPickList(new PickListDescriptor(specSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_CODE"}, new String[]{"SPEC_ID"}, "SPEC_CODE", true));
        columnSpecCode.setVisible(0);
        columnSpecCode.setModel("SPEC.SPEC_CODE");
        columnSpecCode.setCalcType(3);
        Column columnSpecNum = new Column();
        columnSpecNum.setPickList(new PickListDescriptor(specSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NUM"}, new String[]{"SPEC_ID"}, "SPEC_NUM", true));
        columnSpecNum.setVisible(0);
        columnSpecNum.setModel("SPEC.SPEC_NUM");
        columnSpecNum.setCalcType(3);
        Column columnSpecName = new Column();
        columnSpecName.setEditable(false);
        columnSpecName.setPickList(new PickListDescriptor(specSet, new String[]{"SPEC_ID"}, new String[]{"SPEC_NAME"}, new String[]{"SPEC_ID"}, "SPEC_NAME", true));
        columnSpecName.setModel("SPEC.SPEC_NAME");
        columnSpecName.setCalcType(3);
        Column columnEtdQty = new Column();
        columnEtdQty.setModel("EGN_TBL_DTL.QTY");
        // bxiDataSet mirrors the detail layout and adds SAT, box-unit and UNIT_QTY columns, with
        // QTY taken from EGN_TBL_DTL.
        bxiDataSet.setColumns(new Column[]{columnProdId, columnProdCode, columnProdClsId, columnProdClsCode, columnProdClsName_, columnSpecGrpId, columnQtyDigit, columnColorId, columnColorCode_1, columnColorName_1, columnEdition, columnEditionDesc, columnEgnStr_, columnSatId, columnSatNum, columnBxiUnitCode, columnBxiUnitName, columnUnitQty, columnSpecId, columnSpecCode, columnSpecNum, columnSpecName, columnEtdQty});
        bxiDataSet.open();
        bxiDataSet.setEditable(false);
        // bxiTable shows the box items through this TdDataSet rather than through bxiDataSet
        // directly. Its load-row listener fills COLOR_CODE and passes EGN_STR to SpecHelper for
        // each row it loads.
        bxiTdDataSet = new TdDataSet();
        bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
        bxiTdDataSet.setDataSet(bxiDataSet);
        // The UID dataset holds one PROD_UID per row with a hidden PROD_ID. linkDetailDataSets
        // registers it as a detail set and counts its rows in rowCountLabel.
        uidDataSet = new StorageDataSet();
        uidDataSet.setEditable(false);

        Column columnProdUid = new Column();
        columnProdUid.setModel("BOX_UID.PROD_UID");
        Column columnProdId_ = new Column();
        columnProdId_.setModel("BOX_UID.PROD_ID");
        columnProdId_.setVisible(0);
        uidDataSet.setColumns(new Column[]{columnProdUid,columnProdId_});
        uidDataSet.open();


        // The title and every label below come from DataModel captions and labels, so display text
        // is looked up by key rather than written here.
        setTitle(DataModel.getDefault().getCaption("UBN"));
        formFooterPanel.setLayout(new BorderLayout());
        GridBagLayout gridBagLayout3 = new GridBagLayout();
        gridBagLayout3.rowHeights = new int[]{5, 5, 5};
        gridBagLayout3.columnWidths = new int[]{5, 5, 5, 5};
        detailSummaryExtendedPanel.setLayout(gridBagLayout3);
        formPane.setResizeWeight(0.0);
        GridBagLayout gridBagLayout4 = new GridBagLayout();
        // The 5-pixel rows and columns act as gaps. In masterPanel the labels and fields sit at
        // grid columns 1–2, 4–5 and 7–8 on rows 0, 2 and 4, leaving columns 0, 3, 6 and 9 and the
        // odd rows as spacers.
        gridBagLayout4.columnWidths = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        gridBagLayout4.rowHeights = new int[]{5, 5, 5, 5, 5, 5};
        masterPanel.setLayout(gridBagLayout4);
        // The list pane asks for 12 row heights across and 10 down. At a 16-pixel row height that
        // is 192 by 160 pixels before pack.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12, listTable.getRowHeight() * 10));
        GridBagLayout gridBagLayout5 = new GridBagLayout();
        gridBagLayout5.columnWidths = new int[]{5, 0, 0, 5};
        footerExtendedPanel.setLayout(gridBagLayout5);
        // The detail, box-item and UID panes all ask for 32 by 13 row heights, for example 512 by
        // 208 pixels at a 16-pixel row height.
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 32, detailTable.getRowHeight() * 13));

        // The extra-operations menu lists confirm and redo, then abolish, then the pack item, with
        // separators between the groups. The pack item runs PackAction, whose caption is UNPACK.
        confirmMenuItem = new JMenuItem();
        confirmMenuItem.setAction(confirmAction);
        extOpMenu.add(confirmMenuItem);
        redoMenuItem = new JMenuItem();
        redoMenuItem.setAction(redoAction);
        extOpMenu.add(redoMenuItem);
        extOpMenu.addSeparator();
        abolishMenuItem = new JMenuItem();
        abolishMenuItem.setAction(abolishAction);
        extOpMenu.add(abolishMenuItem);
        extOpMenu.addSeparator();
        packMenuItem = new JMenuItem();
        packMenuItem.setAction(packAction);
        extOpMenu.add(packMenuItem);
        // prepareData also registers unbNumField in masterComponents with the DOC_NUMBER_EDITABLE
        // flag for UBN. setEditable(false) here is only the starting state.
        unbNumLabel = new JLabel();
        unbNumLabel.setText(DataModel.getDefault().getLabel("UBN.UBN_NUM"));
        masterPanel.add(unbNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        unbNumField = new JdbTextField();
        unbNumField.setDataSet(masterDataSet);
        unbNumField.setEditable(false);
        unbNumField.setColumnName("UBN_NUM");
        masterPanel.add(unbNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        docDateLabel = new JLabel();
        docDateLabel.setText(DataModel.getDefault().getLabel("UBN.DOC_DATE"));
        masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        docDateField = new JdbTextField();
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        docDateField.setEditable(false);
        masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        unboxRsnLabel = new JLabel();
        // The reason, warehouse and unbox-kind labels are coloured activeCaption. Their columns
        // are among those validateMaster requires.
        unboxRsnLabel.setForeground(SystemColor.activeCaption);
        unboxRsnLabel.setText(DataModel.getDefault().getLabel("UBN.UNBOX_RSN"));
        masterPanel.add(unboxRsnLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        unboxRsnCombo = new JdbComboBox();
        unboxRsnCombo.setDataSet(masterDataSet);
        // An empty prototype display value stops the combo from sizing itself to its longest
        // description, so its width comes from the grid-bag constraints.
        unboxRsnCombo.setPrototypeDisplayValue("");
        unboxRsnCombo.setColumnName("UNBOX_RSN_DESC");
        masterPanel.add(unboxRsnCombo, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        warehNumLabel = new JLabel();
        warehNumLabel.setForeground(SystemColor.activeCaption);
        warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        masterPanel.add(warehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        // The warehouse number field and its find button share a BorderLayout panel, with the
        // field in the centre and the button on the east.
        warehNumPanel = new JPanel();
        warehNumPanel.setLayout(new BorderLayout());
        masterPanel.add(warehNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        warehNumField = new JdbTextField();
        warehNumField.setDataSet(masterDataSet);
        warehNumField.setColumnName("WAREH_NUM");
        warehNumPanel.add(warehNumField);
        warehNumButton = new JdbButton();
        warehNumButton.setDataSet(masterDataSet);
        warehNumButton.setColumnName("WAREH_NUM");
        warehNumButton.setMargin(new Insets(0, 0, 0, 0));
        // The find icon is loaded from the classpath by the frame's class loader. The same
        // resource is used for the location, related-document and unpacker buttons.
        warehNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        warehNumPanel.add(warehNumButton, BorderLayout.EAST);
        warehNameLabel = new JLabel();
        warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        masterPanel.add(warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        warehNameField = new JdbTextField();
        warehNameField.setDataSet(masterDataSet);
        warehNameField.setColumnName("WAREH_NAME");
        warehNameField.setEditable(false);
        masterPanel.add(warehNameField, new GridBagConstraints(5, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        detailToolBar.addSeparator();
        assistInfoCheck = new JCheckBox();
        // The assist checkbox reacts through an ItemListener, so it follows any change to its
        // selected state.
        assistInfoCheck.addItemListener(new DetailAssisInfoCheckItemListener());
        assistInfoCheck.setText(DataModel.getDefault().getCaption("ASSISTANCE_INFO"));
        detailToolBar.add(assistInfoCheck);
        spreadCheck = new JCheckBox();
        // spreadCheck uses an ActionListener, which fires on user clicks and on doClick in
        // prepared but not on setSelected. This is why the listener's own setSelected revert does
        // not run it again.
        spreadCheck.addActionListener(new DetailSpreadedCheckActionListener());
        spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
        detailToolBar.add(spreadCheck);
        assistHolderPanel = new JPanel();
        assistHolderPanel.setLayout(new BorderLayout());
        detailFooterPanel.add(assistHolderPanel, BorderLayout.NORTH);
        assistInfoPanel = new PssInfoPanel();
        assistHolderPanel.add(assistInfoPanel, BorderLayout.NORTH);
        // The assist panel starts hidden. DetailAssisInfoCheckItemListener shows it and starts the
        // first scope refresh.
        assistInfoPanel.setVisible(false);
        qtySumCaptionLabel = new JLabel();
        detailSummaryExtendedPanel.add(qtySumCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        qtySumCaptionLabel.setText(DataModel.getDefault().getLabel("BOX.TTL_QTY"));
        qtySumLabel = new JdbLabel();
        // qtySumLabel shows the QTY_SUM aggregate of the detail set, not a master column.
        qtySumLabel.setDataSet(detailDataSet);
        qtySumLabel.setColumnName("QTY_SUM");
        detailSummaryExtendedPanel.add(qtySumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        detailSummaryFiller = new JPanel();
        detailSummaryExtendedPanel.add(detailSummaryFiller, new GridBagConstraints(3, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        footerLeftPanel = new JPanel();
        formFooterPanel.add(footerLeftPanel, BorderLayout.WEST);
        progressLabel = new JdbLabel();
        footerLeftPanel.add(progressLabel);
        progressLabel.setDataSet(masterDataSet);
        // The footer progress text is the PROGRESS_DESC lookup of the note's UBN.PROGRESS.
        progressLabel.setColumnName("PROGRESS_DESC");
        cancelledLabel = new JLabel();
        // The red cancelled caption is hidden in prepared and shown by showRowStatus when
        // CANCELLED is true.
        cancelledLabel.setForeground(SystemColor.RED);
        footerLeftPanel.add(cancelledLabel);
        cancelledLabel.setText(DataModel.getDefault().getCaption("UBN.CANCELLED"));
        oprPanel = new JPanel();
        GridBagLayout gridBagLayout7 = new GridBagLayout();
        gridBagLayout7.rowHeights = new int[]{5, 5, 5};
        gridBagLayout7.columnWidths = new int[]{5, 5, 5, 5, 5, 5};
        oprPanel.setLayout(gridBagLayout7);
        formFooterPanel.add(oprPanel, BorderLayout.EAST);
        oprLabel = new JLabel();
        oprPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
        oprNumLabel = new JdbLabel();
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");
        oprPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel = new JdbLabel();
        oprPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        bxiPanel = new JPanel();
        bxiPanel.setLayout(new BorderLayout());
        // The box-item tab is added to detailPane after the detail tab. showRowStatus finds it
        // with indexOfComponent, so its position can change without breaking that code.
        detailPane.addTab(DataModel.getDefault().getCaption("BXI_INFO"), null, bxiPanel, null);
        bxiScrollPane = new TableScrollPane();
        bxiPanel.add(bxiScrollPane);
        bxiTable = new JdbTable();
        bxiTable.setName("bxiTable");
        bxiScrollPane.setViewportView(bxiTable);
        bxiScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight() * 32, bxiTable.getRowHeight() * 13));
        // bxiTable is bound to bxiTdDataSet, so the box items always appear spread by SPEC_NUM,
        // unlike the detail grid, which spreads only when spreadCheck is selected.
        bxiTable.setDataSet(bxiTdDataSet);
        bxiFooterPanel = new JPanel();
        bxiFooterPanel.setLayout(new BorderLayout());
        bxiPanel.add(bxiFooterPanel, BorderLayout.SOUTH);
        bxiLeftPanel = new JPanel();
        GridBagLayout gridBagLayout9 = new GridBagLayout();
        gridBagLayout9.rowHeights = new int[]{5, 0, 5};
        gridBagLayout9.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
        bxiLeftPanel.setLayout(gridBagLayout9);
        bxiFooterPanel.add(bxiLeftPanel, BorderLayout.WEST);
        lineCountPanel = new JPanel();
        GridBagLayout gridBagLayout11 = new GridBagLayout();
        gridBagLayout11.rowHeights = new int[]{5, 0, 5};
        gridBagLayout11.columnWidths = new int[]{5, 0, 0, 5};
        lineCountPanel.setLayout(gridBagLayout11);
        bxiFooterPanel.add(lineCountPanel, BorderLayout.EAST);
        lineCountCaptionLabel = new JLabel();
        lineCountCaptionLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        lineCountPanel.add(lineCountCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        lineCountLabel = new JLabel();
        // lineCountLabel starts at "0". linkDetailDataSets registers it as the row counter for
        // bxiTdDataSet.
        lineCountLabel.setText("0");
        lineCountPanel.add(lineCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        uidPanel =  new JPanel();
        uidPanel.setLayout(new BorderLayout());
        // The UID tab caption is built by formatting the INFO_OF caption with the UID caption.
        detailPane.addTab(MessageFormat.format(DataModel.getDefault().
                getCaption("INFO_OF"), DataModel.getDefault().
                getCaption("UID")), null, uidPanel, null);
        uidScrollPane =  new TableScrollPane();
        uidPanel.add(uidScrollPane, java.awt.BorderLayout.CENTER);
        uidTable = new JdbTable();
        uidTable.setName("uidTable");
        // The UID table is read-only, matching uidDataSet.setEditable(false) above.
        uidTable.setEditable(false);
        uidTable.setDataSet(uidDataSet);
        uidScrollPane.setViewportView(uidTable);
        uidScrollPane.setPreferredSize(new java.awt.Dimension(uidTable.getRowHeight() * 32, uidTable.getRowHeight() * 13));
        uidFooterPanel = new JPanel();
        uidFooterPanel.setLayout(new java.awt.BorderLayout());
        uidPanel.add(uidFooterPanel, java.awt.BorderLayout.PAGE_END);
        rowCountPanel = new JPanel();
        GridBagLayout gridBagLayout20 = new GridBagLayout();
        gridBagLayout20.rowHeights = new int[]{5, 0, 5};
        gridBagLayout20.columnWidths = new int[]{5, 0, 0, 5};
        rowCountPanel.setLayout(gridBagLayout20);
        uidFooterPanel.add(rowCountPanel, java.awt.BorderLayout.EAST);
        rowCountCaptionLabel = new JLabel();
        rowCountCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        rowCountPanel.add(rowCountCaptionLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        rowCountLabel = new JLabel();
        rowCountLabel.setText("0");
        rowCountPanel.add(rowCountLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        basicInfoPanel = new JPanel();
        GridBagLayout gridBagLayout6 = new GridBagLayout();
        gridBagLayout6.rowHeights = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        gridBagLayout6.columnWidths = new int[]{5, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        basicInfoPanel.setLayout(gridBagLayout6);
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
        relDocTypeLabel = new JLabel();
        relDocTypeLabel.setText(DataModel.getDefault().getLabel("UBN.REL_DOC_TYPE"));
        basicInfoPanel.add(relDocTypeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The related-document type combo shows REL_DOC_TYPE_DESC from relDocTypeCodes, which
        // prepared cuts down to eight types and filterRelDocTypes narrows further by reason.
        relDocTypeCombo = new JdbComboBox();
        relDocTypeCombo.setPrototypeDisplayValue("");
        relDocTypeCombo.setDataSet(masterDataSet);
        relDocTypeCombo.setColumnName("REL_DOC_TYPE_DESC");
        basicInfoPanel.add(relDocTypeCombo, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        relDocNumLabel = new JLabel();
        relDocNumLabel.setText(DataModel.getDefault().getLabel("UBN.REL_DOC_NUM"));
        basicInfoPanel.add(relDocNumLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        relDocNumPanel = new JPanel();
        relDocNumPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(relDocNumPanel, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        relDocNumField = new JdbTextField();
        relDocNumField.setDataSet(masterDataSet);
        relDocNumField.setColumnName("REL_DOC_NUM");
        // A double-click on the related-document number opens that document through
        // RelDocNumMouseListener.
        relDocNumField.addMouseListener(new RelDocNumMouseListener());
        relDocNumPanel.add(relDocNumField);
        relDocNumButton = new JdbButton();
        relDocNumButton.setDataSet(masterDataSet);
        relDocNumButton.setColumnName("REL_DOC_NUM");
        relDocNumButton.setMargin(new Insets(0, 0, 0, 0));
        relDocNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        relDocNumPanel.add(relDocNumButton, BorderLayout.EAST);
        boxStdNameLabel = new JLabel();
        boxStdNameLabel.setText(DataModel.getDefault().getLabel("BOX_STD.BOX_STD_NAME"));
        basicInfoPanel.add(boxStdNameLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        prodClsCodeLabel = new JLabel();
        prodClsCodeLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_CLS_CODE"));
        basicInfoPanel.add(prodClsCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        prodClsCodeField = new JdbTextField();
        // Product class, product name, box standard, edition, SAT, EGN_STR, colour and total
        // quantity are read-only. They are filled from the box by the box code listener.
        prodClsCodeField.setEditable(false);
        prodClsCodeField.setDataSet(masterDataSet);
        prodClsCodeField.setColumnName("PROD_CLS_CODE");
        basicInfoPanel.add(prodClsCodeField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        prodNameLabel = new JLabel();
        prodNameLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.PROD_NAME"));
        basicInfoPanel.add(prodNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        prodNameField = new JdbTextField();
        prodNameField.setDataSet(masterDataSet);
        prodNameField.setColumnName("PROD_NAME");
        prodNameField.setEditable(false);
        basicInfoPanel.add(prodNameField, new GridBagConstraints(5, 3, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        boxStdNameField = new JdbTextField();
        boxStdNameField.setEditable(false);
        boxStdNameField.setDataSet(masterDataSet);
        boxStdNameField.setColumnName("BOX_STD_NAME");
        basicInfoPanel.add(boxStdNameField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        editionLabel = new JLabel();
        editionLabel.setText(DataModel.getDefault().getLabel("PROD_CLS.EDITION"));
        basicInfoPanel.add(editionLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        editionField = new JdbTextField();
        editionField.setDataSet(masterDataSet);
        editionField.setEditable(false);
        editionField.setColumnName("EDITION_DESC");
        basicInfoPanel.add(editionField, new GridBagConstraints(8, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        satNumLabel = new JLabel();
        satNumLabel.setText(DataModel.getDefault().getLabel("SAT.SAT_NUM"));
        basicInfoPanel.add(satNumLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        satNumField = new JdbTextField();
        satNumField.setDataSet(masterDataSet);
        satNumField.setColumnName("SAT_NUM");
        satNumField.setEditable(false);
        basicInfoPanel.add(satNumField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        egnStrLabel = new JLabel();
        egnStrLabel.setText(DataModel.getDefault().getLabel("BOX.EGN_STR"));
        basicInfoPanel.add(egnStrLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        egnStrField = new JdbTextField();
        egnStrField.setDataSet(masterDataSet);
        egnStrField.setEditable(false);
        egnStrField.setColumnName("EGN_STR");
        basicInfoPanel.add(egnStrField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        colorCodeLabel = new JLabel();
        colorCodeLabel.setText(DataModel.getDefault().getLabel("COLOR.COLOR_CODE"));
        basicInfoPanel.add(colorCodeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        colorCodeField = new JdbTextField();
        colorCodeField.setDataSet(masterDataSet);
        colorCodeField.setColumnName("COLOR_CODE");
        colorCodeField.setEditable(false);
        basicInfoPanel.add(colorCodeField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        colorNameLabel = new JLabel();
        colorNameLabel.setText(DataModel.getDefault().getLabel("COLOR.COLOR_NAME"));
        basicInfoPanel.add(colorNameLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        colorNameField = new JdbTextField();
        colorNameField.setDataSet(masterDataSet);
        colorNameField.setColumnName("COLOR_NAME");
        colorNameField.setEditable(false);
        basicInfoPanel.add(colorNameField, new GridBagConstraints(5, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        ttlQtyLabel = new JLabel();
        ttlQtyLabel.setText(DataModel.getDefault().getLabel("BOX.TTL_QTY"));
        basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlQtyField = new JdbTextField();
        ttlQtyField.setEditable(false);
        ttlQtyField.setDataSet(masterDataSet);
        ttlQtyField.setColumnName("TTL_QTY");
        basicInfoPanel.add(ttlQtyField, new GridBagConstraints(8, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        upkrPanel = new JPanel();
        upkrPanel.setLayout(new BorderLayout());
        // The unpacker number field and its find button share a panel in the basic-info grid, at
        // row 9, column 5.
        basicInfoPanel.add(upkrPanel, new GridBagConstraints(5, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        upkrNumField = new JdbTextField();
        upkrNumField.setDataSet(masterDataSet);
        upkrNumField.setColumnName("UPKR_NUM");
        upkrPanel.add(upkrNumField);
        upkrNumButton = new JdbButton();
        upkrNumButton.setDataSet(masterDataSet);
        upkrNumButton.setColumnName("UPKR_NUM");
        upkrNumButton.setMargin(new Insets(0, 0, 0, 0));
        upkrNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        upkrPanel.add(upkrNumButton, BorderLayout.EAST);
        prodCodeLabel = new JLabel();
        prodCodeLabel.setText(DataModel.getDefault().getLabel("PRODUCT.PROD_CODE"));
        basicInfoPanel.add(prodCodeLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        prodCodeField = new JdbTextField();
        prodCodeField.setDataSet(masterDataSet);
        prodCodeField.setColumnName("PROD_CODE");
        prodCodeField.setEditable(false);
        basicInfoPanel.add(prodCodeField, new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        upkrNumLabel = new JLabel();
        upkrNumLabel.setText(DataModel.getDefault().getLabel("UPKR.UPKR_NUM"));
        basicInfoPanel.add(upkrNumLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
        upkrNameLabel = new JLabel();
        upkrNameLabel.setText(DataModel.getDefault().getLabel("UPKR.UPKR_NAME"));
        basicInfoPanel.add(upkrNameLabel, new GridBagConstraints(7, 9, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        upkrNameField = new JdbTextField();
        upkrNameField.setDataSet(masterDataSet);
        upkrNameField.setColumnName("UPKR_NAME");
        upkrNameField.setEditable(false);
        basicInfoPanel.add(upkrNameField, new GridBagConstraints(8, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        upkTimeLabel = new JLabel();
        upkTimeLabel.setText(DataModel.getDefault().getLabel("UBN.UPK_TIME"));
        basicInfoPanel.add(upkTimeLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        upkTimeField = new JdbTextField();
        upkTimeField.setEditable(false);
        upkTimeField.setDataSet(masterDataSet);
        upkTimeField.setColumnName("UPK_TIME");
        basicInfoPanel.add(upkTimeField, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        opTimeLabel = new JLabel();
        opTimeLabel.setText(DataModel.getDefault().getLabel("UBN.OP_TIME"));
        basicInfoPanel.add(opTimeLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        opTimeField = new JdbTextField();
        opTimeField.setEditable(false);
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setColumnName("OP_TIME");
        basicInfoPanel.add(opTimeField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        basicInfoFiller = new JPanel();
        // The filler has weighty 1.0 and fills both directions, so it takes the spare height and
        // keeps the basic-info rows at the top.
        basicInfoPanel.add(basicInfoFiller, new GridBagConstraints(1, 12, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        controlInfoPanel = new JPanel();
        GridBagLayout gridBagLayout4_ = new GridBagLayout();
        gridBagLayout4_.rowHeights = new int[]{5, 0, 5};
        gridBagLayout4_.columnWidths = new int[]{5, 0, 0, 5};
        controlInfoPanel.setLayout(gridBagLayout4_);
        detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"), null, controlInfoPanel, null);
        locAdoptedLabel = new JLabel();
        // The location-adopted caption is looked up under the DAN.LOC_ADOPTED key, while the field
        // shows this note's LOC_ADOPTED_DESC.
        locAdoptedLabel.setText(DataModel.getDefault().getLabel("DAN.LOC_ADOPTED"));
        controlInfoPanel.add(locAdoptedLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        locAdoptedField = new JdbTextField();
        locAdoptedField.setEditable(false);
        locAdoptedField.setDataSet(masterDataSet);
        locAdoptedField.setColumns(18);
        locAdoptedField.setColumnName("LOC_ADOPTED_DESC");
        controlInfoPanel.add(locAdoptedField, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        controlSpacerPanel = new JPanel();
        controlSpacerPanel.setLayout(new BorderLayout());
        // The spacer at grid cell (3, 2) has both weights at 1.0, so it takes the spare space and
        // keeps the control-info field at the top left.
        controlInfoPanel.add(controlSpacerPanel, new GridBagConstraints(3, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("UBN.REMARKS"), null, remarksPanel, null);
        remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);
        remarksArea = new JdbTextArea();
        // Remarks edit the master REMARKS column directly.
        remarksArea.setDataSet(masterDataSet);
        remarksArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksArea);
        // detailTdDataSet is created here with its key validator and navigation listener, but it
        // is bound to detailDataSet only while spreadCheck is selected.
        detailTdDataSet = new TdDataSet();
        detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
        detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
        locNumLabel = new JLabel();
        locNumLabel.setText(DataModel.getDefault().getLabel("WAREH_LOC.LOC_NUM"));
        masterPanel.add(locNumLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        unboxKindLabel = new JLabel();
        unboxKindLabel.setForeground(SystemColor.activeCaption);
        unboxKindLabel.setText(DataModel.getDefault().getLabel("UBN.UNBOX_KIND"));
        masterPanel.add(unboxKindLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The unbox-kind combo edits UNBOX_KIND through its description, and a change there fires
        // MasterDataSetBoxKindColumnChangeListener.
        unboxKindCombo = new JdbComboBox();
        unboxKindCombo.setDataSet(masterDataSet);
        unboxKindCombo.setColumnName("UNBOX_KIND_DESC");
        unboxKindCombo.setPrototypeDisplayValue("");
        masterPanel.add(unboxKindCombo, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        locNumPanel = new JPanel();
        locNumPanel.setLayout(new BorderLayout());
        masterPanel.add(locNumPanel, new GridBagConstraints(8, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The location field and button are enabled only when LOC_ADOPTED is true. showRowStatus
        // sets this, and validateMaster then requires LOC_NUM.
        locNumField = new JdbTextField();
        locNumField.setDataSet(masterDataSet);
        locNumField.setColumnName("LOC_NUM");
        locNumPanel.add(locNumField);
        locNumButton = new JdbButton();
        locNumButton.setDataSet(masterDataSet);
        locNumButton.setColumnName("LOC_NUM");
        locNumButton.setMargin(new Insets(0, 0, 0, 0));
        locNumButton.setIcon(new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
        locNumPanel.add(locNumButton, BorderLayout.EAST);
        uidEnabledLabel = new JLabel();
        uidEnabledLabel.setText(DataModel.getDefault().getLabel("BOX.UID_ENABLED"));
        masterPanel.add(uidEnabledLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // UID_ENABLED_DESC is shown read-only. It reflects the box's UID_ENABLED as copied by the
        // box code listener.
        uidEnabledField = new JdbTextField();
        uidEnabledField.setDataSet(masterDataSet);
        uidEnabledField.setColumnName("UID_ENABLED_DESC");
        uidEnabledField.setEditable(false);
        masterPanel.add(uidEnabledField, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        boxCodeLabel = new JLabel();
        boxCodeLabel.setText(DataModel.getDefault().getLabel("UBN.BOX_CODE"));
        masterPanel.add(boxCodeLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // The box code is typed directly, without a picker. Its change listener performs the
        // lookup and the checks.
        boxCodeField = new JdbTextField();
        boxCodeField.setDataSet(masterDataSet);
        boxCodeField.setColumnName("BOX_CODE");
        masterPanel.add(boxCodeField, new GridBagConstraints(8, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        ttlQtyCaptionLabel = new JLabel();
        ttlQtyCaptionLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
        footerExtendedPanel.add(ttlQtyCaptionLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ttlQtySumLabel = new JdbLabel();
        ttlQtySumLabel.setText("0");
        // ttlQtySumLabel shows the TTL_QTY_SUM aggregate over all listed notes.
        ttlQtySumLabel.setDataSet(masterDataSet);
        ttlQtySumLabel.setColumnName("TTL_QTY_SUM");
        footerExtendedPanel.add(ttlQtySumLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        footerSpacerPanel = new JPanel();
        // The spacer at column 3 has weightx 1.0 and pushes the total-quantity caption and value
        // to the left of the footer.
        footerExtendedPanel.add(footerSpacerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }
    
    @Override
    protected Object prepareData() throws Exception {
        // UnboxNote is the entity class here and, in performAction, the interface whose methods
        // are looked up by name.
        entityClass = UnboxNote.class;
        // A note is identified by its unit and its number together.
        keyColumns = new String[]{"UNIT_ID", "UBN_NUM"};
        // Plain detail rows are keyed by product code. Box-item rows are keyed by the spread key
        // columns, which include EGN_STR.
        detailKeyColumns.put(detailDataSet, new String[]{
                    "PROD_CODE"});
        detailKeyColumns.put(bxiTdDataSet, new String[]{
                    "PROD_CLS_CODE", "COLOR_ID",
                    "EDITION", "EGN_STR"
                });
        // If the parameter is missing or not numeric, the exception is swallowed and the default
        // stays at -1, which turns off the date presetting in initializeFilter.
        try {
            defaultDaysInFilter = new Integer(SysParameterHelper.getValue(
                    "DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
        } catch (Exception e) {
        }
        // The slot order in this array is a contract with prepared(). Index 4 is the document-type
        // codes, 7 is the box standards, 8 to 10 are the spec expansion data, and 11 is the
        // editions.
        Object[] os = new Object[12];
        // Slots 0 to 3 are the code tables behind booleanCodes, progressCodes, unboxKindCodes and
        // unboxRsnCodes. Slots 5 and 6 are the colour and spec tables.
        os[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        os[1] = SysCodeHelper.getRecordSet("UBN_PROG");
        os[2] = SysCodeHelper.getRecordSet("UNBOX_KIND");
        os[3] = SysCodeHelper.getRecordSet("UNBOX_RSN");
        os[4] = SysCodeHelper.getRecordSet("DOC_TYPE");
        os[5] = ColorHelper.getRecordSet();
        os[6] = SpecHelper.getRecordSet();
        VariantHolder vh = new VariantHolder();
        VariantHolder ah = new VariantHolder();
        vh.value = new TransientRecordSet();
        // Box standards are listed with a null argument. A false return is turned into an
        // exception carrying the server's message, which ends prepareData.
        if (!new RMIProxy(Consumer.getDefaultConsumer().
                getSession()).newStub(BoxStandard.class).list(null, vh, ah)) {
            throw new Exception((String) ah.value);
        }
        os[7] = vh.value;
        os[8] = SpecHelper.getSpecValues();
        os[9] = SpecHelper.getSpecCaptions();
        os[10] = SpecHelper.getDefaultSpecNumber();
        os[11] = SysCodeHelper.getRecordSet("EDITION");
        // Parameter values are fetched here, on the data-gathering step, and kept in fields for
        // listeners and prepared to read.
        defaultUnboxKind = SysParameterHelper.getValue(
                "UNBOX_NOTE_DEFAULT_UNBOX_KIND");
        // PatternedCodeTable turns the parameter value into a lookup table, and get with {"UBN"}
        // reads this document type's entry.
        bxiVisible =
                BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
                getValue("DOC_BXI_UNIT_VISIBLE")).
                get(new String[]{"UBN"},null));
        // The number field is registered with the DOC_NUMBER_EDITABLE flag for UBN.
        masterComponents.put(unbNumField,
                BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.
                getValue("DOC_NUMBER_EDITABLE")).
                get(new String[]{"UBN"},null)));
        productClassFormula =
                DocProductClassColumnsExtender.getFormula("UBN");
        warehScope =
                new PatternedCodeTable(SysParameterHelper.getValue(
                "PSS_WAREHOUSE_SCOPE")).get(
                new String[]{"UBN"},null);
        // An empty or missing scope falls back to "C". refreshAssistScope treats "C" as "don't
        // refresh when the warehouse changes".
        if (warehScope == null || warehScope.length() == 0) {
            warehScope = "C";
        }
        // The array goes to prepared, which reads each slot by the indexes listed above.
        return os;
    }
    
    @Override
    protected void prepared(Object o) {
        // The slots are cast back to the types prepareData stored: RecordSets for code tables, and
        // ArrayList, HashMap and Variant for the spec expansion data.
        Object[] os = (Object[]) o;
        // The deletions below are made on the result of clone(), and that filtered set is what
        // relDocTypeCodes receives.
        RecordSet currentRecordSet =
                (RecordSet) ((RecordSet) os[4]).
                clone();
        // This runs from the last record back to the first, so deleting record i does not shift
        // the indexes still to be visited.
        for (int i = currentRecordSet.recordCount() - 1; i >= 0; i--) {
            String code = currentRecordSet.getRecord(i).getField(
                    "CODE").toString();
            // Only these eight document types can be linked to an unbox note. The same set is
            // handled by filterRelDocTypes and by both REL_DOC_NUM listeners, so a new type has to
            // be added in all four places.
            if (!(code.equals("GDN") ||
                    code.equals("GRN") ||
                    code.equals("SLC") ||
                    code.equals("PRC") ||
                    code.equals("CPR") ||
                    code.equals("IBC") ||
                    code.equals("IRC") ||
                    code.equals("TFN"))) {
                currentRecordSet.delete(i);
            }
        }
        // Loading these tables fills the pick lists that jbInit attached to the _DESC, colour,
        // spec and box standard columns.
        DataSetHelper.loadFromRecordSet(booleanCodes,
                (RecordSet) os[0]);
        DataSetHelper.loadFromRecordSet(progressCodes,
                (RecordSet) os[1]);
        DataSetHelper.loadFromRecordSet(unboxKindCodes,
                (RecordSet) os[2]);
        DataSetHelper.loadFromRecordSet(unboxRsnCodes,
                (RecordSet) os[3]);
        DataSetHelper.loadFromRecordSet(relDocTypeCodes, currentRecordSet);
        DataSetHelper.loadFromRecordSet(colorSet,
                (RecordSet) os[5]);
        DataSetHelper.loadFromRecordSet(specSet,
                (RecordSet) os[6]);
        DataSetHelper.loadFromRecordSet(boxStdSet,
                (RecordSet) os[7]);

        // fs starts with the columns that go with PROD_CLS_CODE in the spread key. It is passed to
        // the extender so that the key list built from it below can include the formula's columns.
        StringBuffer fs = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID");
        DocProductClassColumnsExtender.extend(productClassFormula,
                detailDataSet, fs, null);
        // Both grids group their multi-line spec headers by SPEC_GRP_ID, using SpecHelper's header
        // mode, fixed line count and group map.
        detailTable.setMultiLineHeaderMode(
                SpecHelper.getSpecHeaderMode());
        detailTable.setHeaderFixedLineCount(
                SpecHelper.getSpecHeaderFixedLineCount());
        detailTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        detailTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        bxiTable.setMultiLineHeaderMode(
                SpecHelper.getSpecHeaderMode());
        bxiTable.setHeaderFixedLineCount(
                SpecHelper.getSpecHeaderFixedLineCount());
        bxiTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
        bxiTable.setHeaderGroupColumnName("SPEC_GRP_ID");
        // Both TdDataSets spread the detail by SPEC_NUM across columns. Each key string lists the
        // columns that travel with that key, and "*=ROW_NUM;MAX_ROW_NUM" carries the row
        // numbering.
        detailTdDataSet.setKeyColumns(new String[]{
                    "PROD_CLS_CODE:*=" + fs.toString(),
                    "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                    "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
                    "EDITION:#*=EDITION_DESC",
                    "*=ROW_NUM;MAX_ROW_NUM"
                });
        // Only QTY is a value column, and it is the only one left enabled for editing in the
        // spread grid.
        detailTdDataSet.setValueColumns(new String[]{
                    "QTY=#S"});
        detailTdDataSet.setEnabledValueColumns(new String[]{
                    "QTY"});
        // The expanded key values, captions and default from slots 8 to 10 decide which SPEC_NUM
        // columns the spread view shows.
        detailTdDataSet.setExpandedKeyValues(
                (ArrayList) os[8]);
        detailTdDataSet.setExpandedKeyCaptions(
                (HashMap) os[9]);
        detailTdDataSet.setExpandedKeyName("SPEC_NUM");
        detailTdDataSet.setDefaultExpandedKeyValue(
                (Variant) os[10]);
        // The box-item grid keys also include the box unit columns. When DOC_BXI_UNIT_VISIBLE is
        // off for UBN, those columns are hidden below.
        StringBuffer bxiFs = new StringBuffer("PROD_CLS_ID;PROD_NAME;QTY_DIGIT;SPEC_GRP_ID;BXI_UNIT_CODE;BXI_UNIT_NAME");
        // The box-item key list is built the same way as the detail one, with its own
        // StringBuffer, so each set gets the formula's columns added separately.
        DocProductClassColumnsExtender.extend(productClassFormula,
                                              bxiDataSet, bxiFs, null);
        bxiTdDataSet.setKeyColumns(
            new String[] {"PROD_CLS_CODE:*=" +
                          bxiFs.toString(),
                          "COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
                          "EDITION:#*=EDITION_DESC",
                          "EGN_STR=SAT_ID;SAT_NUM;UNIT_QTY",
                          "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
            });
        bxiTdDataSet.setValueColumns(new String[] {
            "QTY=#S"});
        bxiTdDataSet.setEnabledValueColumns(new String[] {
            "QTY"});
        bxiTdDataSet.setExpandedKeyValues(
            (ArrayList) os[8]);
        bxiTdDataSet.setExpandedKeyCaptions(
            (HashMap) os[9]);
        bxiTdDataSet.setExpandedKeyName("SPEC_NUM");
        bxiTdDataSet.setDefaultExpandedKeyValue(
            (Variant) os[10]);
        // editionCodes is loaded last, after both TdDataSets are configured.
        DataSetHelper.loadFromRecordSet(editionCodes,
                (RecordSet) os[11]);
        // The cancelled caption is hidden until showRowStatus finds a cancelled note.
        cancelledLabel.setVisible(false);
        if (BoolStr.getBoolean(SysParameterHelper.getValue(
                "DEFAULT_SPREADED"))) {
            // doClick is used instead of setSelected so that DetailSpreadedCheckActionListener
            // runs and swaps the detail table onto the TdDataSet.
            spreadCheck.doClick();
        }
        if (!bxiVisible) {
            bxiTdDataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
            bxiTdDataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
        }
    }
    
    @Override
    protected void initializeFilter(DataSet filterDataSet) {
        // With 7 days and today as the 20th, TO_DATE becomes the 20th and FROM_DATE the 14th.
        // Nothing is set when the parameter gave zero or less.
        if (defaultDaysInFilter > 0) {
            Calendar calendar = Calendar.getInstance();
            String fcn = "DOC_DATE#TO_DATE";
            // hasColumn returns null when the filter dataset has no such column, so a filter
            // without a date range is left alone.
            if (filterDataSet.hasColumn(fcn) != null) {
                filterDataSet.setDate(fcn, new Date(calendar.getTimeInMillis()));
            }
            fcn = "DOC_DATE#FROM_DATE";
            if (filterDataSet.hasColumn(fcn) != null) {
                // The range is inclusive of today. For example, with 7 days, FROM_DATE is set 6
                // days back, so today counts as day 7.
                calendar.add(Calendar.DATE, -(defaultDaysInFilter - 1));
                filterDataSet.setDate(fcn, new Date(calendar.getTimeInMillis()));
            }
        }
    }
    
    @Override
    protected void checkPrivileges() throws Exception {
        VariantHolder eh = new VariantHolder();
        // These checks use Global.UNKNOWN_ID as the unit, so they are not tied to a unit, unlike
        // the per-unit checks in showRowStatus. One holder, eh, collects any message for all four
        // checks.
        canView = SysUserPaHelper.validate(null,
                "UNBOX_NOTE_VIEW", Global.UNKNOWN_ID, eh);
        canInsert = SysUserPaHelper.validate(null,
                "UNBOX_NOTE_ADD", Global.UNKNOWN_ID, eh);
        canModify = SysUserPaHelper.validate(null,
                "UNBOX_NOTE_MODIFY", Global.UNKNOWN_ID, eh);
        canDelete = SysUserPaHelper.validate(null,
                "UNBOX_NOTE_DELETE", Global.UNKNOWN_ID, eh);
    }
    
    @Override
    protected boolean canDeleteRow() {
        // Both checks read the master row under the cursor. canDeleteRow accepts PG or CN while
        // canModifyRow accepts only PG, and a cancelled note passes neither.
        String prog = masterDataSet.getString("PROGRESS");
        boolean canc = BoolStr.getBoolean(masterDataSet.getString(
                "CANCELLED"));
        // Deletion is allowed while the note is in PG or CN and not cancelled. Modification,
        // below, is allowed only in PG.
        return (prog.equals("PG") ||
                prog.equals("CN")) &&
                !canc;
    }
    
    @Override
    protected boolean canModifyRow() {
        String prog = masterDataSet.getString("PROGRESS");
        boolean canc = BoolStr.getBoolean(masterDataSet.getString(
                "CANCELLED"));
        return prog.equals("PG") &&
                !canc;
    }
    
    @Override
    protected void showStatus() {
        // The base status runs first, and this override then disables all four operations when
        // there is no note.
        super.showStatus();
        // With no rows and no new row being edited, there is no note to act on, so every extra
        // operation is disabled regardless of what showRowStatus decided.
        if (!masterDataSet.isEditingNewRow() &&
                masterDataSet.isEmpty()) {
            confirmAction.setEnabled(false);
            redoAction.setEnabled(false);
            abolishAction.setEnabled(false);
            packAction.setEnabled(false);
        }
    }
    
    @Override
    protected void showRowStatus() {
        // The box-item tab is usable only for unbox kinds AA and AB. If it is currently shown when
        // it becomes disabled, focus moves to the detail tab first, so a disabled tab is never
        // left selected.
        boolean bxiEnabled = masterDataSet.getString(
                "UNBOX_KIND").equals(
                "AA") ||
                masterDataSet.getString("UNBOX_KIND").equals(
                "AB");
        if (!bxiEnabled &&
                detailPane.getSelectedComponent() == bxiPanel) {
            detailPane.setSelectedComponent(detailPanel);
        }
        detailPane.setEnabledAt(detailPane.indexOfComponent(bxiPanel),
                bxiEnabled);
        // prog and canc belong to the current row and are used only in the single-selection
        // branch. The multi-selection branch reads each selected row itself.
        String prog = masterDataSet.getString("PROGRESS");
        boolean canc = BoolStr.getBoolean(masterDataSet.getString(
                "CANCELLED"));
        // LOC_ADOPTED decides whether a location can be entered. validateMaster also makes LOC_NUM
        // required only when it is true.
        boolean adopted = BoolStr.getBoolean(masterDataSet.getString("LOC_ADOPTED"));
        // unitId scopes the per-unit privilege checks, so rights can differ between notes of
        // different units.
        BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");
        cancelledLabel.setVisible(canc);
        boolean confirmEnabled = false;
        boolean redoEnabled = false;
        boolean abolishEnabled = false;
        boolean packEnabled = false;
        VariantHolder eh = new VariantHolder();
        // The extra operations stay disabled while the current note has unsaved edits.
        if (!isModified()) {
            // With several notes selected, an operation is enabled only if every selected note
            // qualifies, including the per-unit privilege check. The events are muted while the
            // cursor walks the selection, and row r is restored afterwards.
            if (listTable.getSelectedRowCount() > 1) {
                boolean isLoading = masterLoading;
                masterLoading = true;
                masterDataSet.enableDataSetEvents(false);
                // getRow saves the current position, and the finally block returns to it after
                // walking the selection.
                int r = masterDataSet.getRow();
                try {
                    int[] sr = listTable.getSelectedRows();
                    confirmEnabled = true;
                    redoEnabled = true;
                    abolishEnabled = true;
                    packEnabled = true;
                    // Each enable flag starts true and is ANDed for every selected note. For
                    // example, with one note in PG and one in CN, confirm fails because CN is not
                    // PG, while abolish can stay enabled because it accepts both, subject to
                    // privileges.
                    for (int s : sr) {
                        masterDataSet.goToRow(s);
                        BigDecimal uid = masterDataSet.getBigDecimal(
                                "UNIT_ID");
                        String pro = masterDataSet.getString(
                                "PROGRESS");
                        boolean canc2 = BoolStr.getBoolean(masterDataSet.
                                getString("CANCELLED"));
                        confirmEnabled = confirmEnabled &&
                                pro.equals("PG") &&
                                !canc2 &&
                                SysUserPaHelper.validate(null,
                                "UNBOX_NOTE_CONFIRM", uid, eh);
                        redoEnabled = redoEnabled &&
                                pro.equals("CN") &&
                                !canc2 &&
                                SysUserPaHelper.validate(null,
                                "UNBOX_NOTE_REDO", uid, eh);
                        abolishEnabled = abolishEnabled && !canc2 &&
                                (pro.equals("PG") ||
                                pro.equals("CN")) &&
                                SysUserPaHelper.validate(null,
                                "UNBOX_NOTE_ABOLISH", uid, eh);
                        packEnabled = packEnabled && !canc2 &&
                                pro.equals("CN") &&
                                SysUserPaHelper.validate(null,
                                "UNBOX_NOTE_UNPACK", uid, eh);
                    }
                } finally {
                    masterDataSet.goToRow(r);
                    masterDataSet.enableDataSetEvents(true);
                    masterLoading = isLoading;
                }
            } else {
                // The single-note rules match the multi-row ones: confirm needs PG, redo and
                // unpack need CN, abolish needs PG or CN, and none applies to a cancelled note.
                confirmEnabled = prog.equals("PG") &&
                        !canc &&
                        SysUserPaHelper.validate(null,
                        "UNBOX_NOTE_CONFIRM", unitId, eh);
                redoEnabled = prog.equals("CN") &&
                        !canc &&
                        SysUserPaHelper.validate(null,
                        "UNBOX_NOTE_REDO", unitId, eh);
                abolishEnabled = !canc &&
                        (prog.equals("PG") ||
                        prog.equals("CN")) &&
                        SysUserPaHelper.validate(null,
                        "UNBOX_NOTE_ABOLISH", unitId, eh);
                packEnabled = !canc &&
                        prog.equals("CN") &&
                        SysUserPaHelper.validate(null,
                        "UNBOX_NOTE_UNPACK", unitId, eh);
            }
        }
        // Each action is set to the opposite state first and then to the wanted one.
        // AbstractAction fires a property change only when the value actually changes, so this
        // pair makes sure listeners are always told the final state, even when it equals the
        // previous one.
        confirmAction.setEnabled(!confirmEnabled);
        confirmAction.setEnabled(confirmEnabled);
        redoAction.setEnabled(!redoEnabled);
        redoAction.setEnabled(redoEnabled);
        abolishAction.setEnabled(!abolishEnabled);
        abolishAction.setEnabled(abolishEnabled);
        packAction.setEnabled(!packEnabled);
        packAction.setEnabled(packEnabled);
        // The location field and button follow LOC_ADOPTED, and validateMaster requires LOC_NUM
        // under the same condition.
        locNumButton.setEnabled(adopted);
        locNumField.setEnabled(adopted);
        // When UID_ENABLED is false the UID tab is disabled, and if it was selected the first tab
        // is selected instead. This relies on index 0 not being the UID tab.
        if (BoolStr.getBoolean(masterDataSet.getString(
                       "UID_ENABLED"))) {
            detailPane.setEnabledAt(detailPane.indexOfComponent(
                    uidPanel), true);
        } else {
            detailPane.setEnabledAt(detailPane.indexOfComponent(
                    uidPanel), false);
            if (detailPane.getSelectedIndex() ==
                    detailPane.indexOfComponent(uidPanel)) {
                detailPane.setSelectedIndex(0);
            }
        }
    }
    
    @Override
    protected void linkDetailDataSets() {
        // The box-item TdDataSet and the UID dataset join the base class's detail set list, with
        // lineCountLabel and rowCountLabel as their row counters.
        super.linkDetailDataSets();
        detailDataSets.add(bxiTdDataSet);
        detailRowCountLabels.put(bxiTdDataSet, lineCountLabel);
        detailDataSets.add(uidDataSet);
        detailRowCountLabels.put(uidDataSet, rowCountLabel);
    }
    
    @Override
    protected void showDetailStatus() {
        // The plain detail grid is editable only for unbox kinds other than AA and AB. Regardless
        // of that, row creation, batch entry, deletion and clearing are always turned off, because
        // detail rows come from the chosen box.
        boolean dt = !(masterDataSet.getString(
                "UNBOX_KIND").equals(
                "AA") ||
                masterDataSet.getString("UNBOX_KIND").equals(
                "AB"));
        // The editable flag is stored before super.showDetailStatus runs, so the base logic
        // applies it when it sets up the detail grid.
        detailEditables.put(detailDataSet, dt);
        super.showDetailStatus();
        detailNewAction.setEnabled(false);
        detailBatchAction.setEnabled(false);
        detailDeleteAction.setEnabled(false);
        detailClearAction.setEnabled(false);
    }
    
    @Override
    protected void validateMaster(ReadWriteRow row,
            ReadRow currentRow) throws Exception {
        // The base checks run first. The checks below then run in order, and the first empty
        // required field throws with its column and the widget to focus.
        super.validateMaster(row, currentRow);
        if (row.getString("WAREH_NUM").length() == 0) {
            throw new ColumnRequiredException(
                    row.getColumn("WAREH_NUM"),
                    warehNumField);
        }
        if (row.getString("UNBOX_RSN").length() == 0) {
            throw new ColumnRequiredException(row.getColumn(
                    "UNBOX_RSN"), unboxRsnCombo);
        }
        if (row.getString("UNBOX_KIND").length() == 0) {
            throw new ColumnRequiredException(row.getColumn(
                    "UNBOX_KIND"), unboxKindCombo);
        }
        // LOC_NUM is required only for a warehouse whose LOC_ADOPTED is true, so a note in a
        // warehouse without locations can be saved with no location.
        if (BoolStr.getBoolean(row.getString("LOC_ADOPTED")) &&
                row.getString("LOC_NUM").length() == 0) {
            throw new ColumnRequiredException(
                    row.getColumn("LOC_NUM"),
                    locNumField);
        }
        if (row.getString("BOX_CODE").length() == 0) {
            throw new ColumnRequiredException(
                    row.getColumn("BOX_CODE"),
                    boxCodeField);
        }
    }
    
    @Override
    protected void afterNavigate() {
        // After the base navigation handling, the assist scope is refreshed only while the panel
        // is visible, which avoids remote calls when it is hidden.
        super.afterNavigate();
        if (assistInfoPanel.isVisible()) {
            refreshAssistScope();
        }
    }
    
    private void sendAssistEvent() {
        // Nothing is sent unless the assist checkbox is selected. Both navigation listeners call
        // this method, and it checks the box itself.
        if (assistInfoCheck.isSelected()) {
            HashMap<String, Object> ek =
                    new HashMap<String, Object>();
            // In spread mode, the assist panel is keyed by product class, colour and edition from
            // the TdDataSet row. Otherwise it is keyed by the single product on the plain detail
            // row.
            if (spreadCheck.isSelected()) {
                ek.put("PROD_CLS_ID",
                        detailTdDataSet.getBigDecimal(
                        "PROD_CLS_ID"));
                ek.put("COLOR_ID",
                        detailTdDataSet.getBigDecimal(
                        "COLOR_ID"));
                ek.put("EDITION",
                        detailTdDataSet.getString("EDITION"));
            } else {
                ek.put("PROD_ID",
                        detailDataSet.getBigDecimal(
                        "PROD_ID"));
            }
            // The key map is rebuilt on every call and holds either the three spread keys or
            // PROD_ID, never both.
            assistInfoPanel.sendEvent(ek);
        }
    }
    
    private void refreshAssistScope() {
        // A null WAREH_ID is treated as Global.UNKNOWN_ID, the same value prevWarehId starts with.
        BigDecimal warehId = Global.UNKNOWN_ID;
        if (!masterDataSet.isNull("WAREH_ID")) {
            warehId = masterDataSet.getBigDecimal(
                    "WAREH_ID");
        }
        // The owner id comes from the session environment and adds the company and its warehouses
        // to the panel.
        BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().
                getEnv("OWNER_ID");
        boolean refresh = false;
        // On the first use the scope is empty, so the company is added and a refresh is forced.
        // After that, a refresh happens only when the warehouse differs from the previous call and
        // the scope is not "C".
        if (assistInfoPanel.getUnitScope().recordCount() ==
                0) {
            assistInfoPanel.addCompany(ownerId);
            refresh = true;
        } else if (warehId.compareTo(prevWarehId) !=
                0 &&
                !warehScope.equals("C")) {
            refresh = true;
        }
        if (refresh) {
            // Warehouses are removed before new ones are added, so a refresh replaces the panel's
            // warehouse set rather than adding to it.
            assistInfoPanel.removeWarehouses(ownerId);
            // Scope "W", or "D" with a warehouse chosen, narrows the panel to the note's
            // warehouse. Every other case shows all of the owner's warehouses.
            if (warehScope.equals("W") ||
                    (warehScope.equals("D") &&
                    !masterDataSet.isNull(
                    "WAREH_ID"))) {
                // Example with scope "W" and prevWarehId already at 12: moving to a note in
                // warehouse 15 refreshes and narrows the panel to 15, and moving to another note
                // in 15 does not refresh.
                assistInfoPanel.addWarehouses(
                        new BigDecimal[]{masterDataSet.
                            getBigDecimal("WAREH_ID")});
            } else {
                assistInfoPanel.addWarehouses(ownerId);
            }
            assistInfoPanel.refreshUnitScope();
            // The unit is set only when there is a note, either a saved row or a new one being
            // edited, and that note has a warehouse.
            if (!(masterDataSet.isEmpty() &&
                    !masterDataSet.isEditingNewRow()) &&
                    !masterDataSet.isNull("WAREH_ID")) {
                assistInfoPanel.setUnitId(masterDataSet.
                        getBigDecimal("WAREH_ID"));
            }
        }
        // This is updated on every call, refreshed or not, so the next comparison is against the
        // warehouse seen most recently.
        prevWarehId = warehId;
    }
    
    // Keeps only the related document types allowed for the given unbox reason.
    private void filterRelDocTypes(String boxRsn) {
        // The code list is reset to the full set before filtering, so switching reasons does not
        // work from an already-filtered list.
        relDocTypeCodes.reset();
        // Example with reason "R" and rows GDN, GRN, SLC: GDN is deleted and the cursor lands on
        // GRN, GRN is kept and next moves to SLC, and SLC is deleted, leaving only GRN after three
        // passes.
        int rc = relDocTypeCodes.rowCount();
        relDocTypeCodes.first();
        // The loop runs rc times. deleteRow moves onto the next row by itself, so next() is called
        // only when a row is kept. A reason other than L, R or D leaves the list unfiltered.
        for (int i = 0; i < rc; i++) {
            String code = relDocTypeCodes.
                    getString("CODE");
            // Reason "L" keeps SLC, PRC, CPR, IBC, IRC and TFN, "R" keeps only GRN, and "D" keeps
            // only GDN. The reason listener then presets GRN or GDN for R and D.
            if (boxRsn.equals("L")) {
                if (!(code.equals("SLC") ||
                        code.equals("PRC") ||
                        code.equals("CPR") ||
                        code.equals("IBC") ||
                        code.equals("IRC") ||
                        code.equals("TFN"))) {
                    relDocTypeCodes.deleteRow();
                } else {
                    relDocTypeCodes.next();
                }
            } else if (boxRsn.equals("R")) {
                if (!code.equals("GRN")) {
                    relDocTypeCodes.deleteRow();
                } else {
                    relDocTypeCodes.next();
                }
            } else if (boxRsn.equals("D")) {
                if (!code.equals("GDN")) {
                    relDocTypeCodes.deleteRow();
                } else {
                    relDocTypeCodes.next();
                }
            }
        }
    }
    
    /**
     * Abolish is the only operation that asks for confirmation first. Choosing anything other than
     * Yes does nothing.
     */
    private class AbolishAction extends AbstractAction {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
            // The prompt is built from the MSG_ABOLISH_OBJECT_PROMPT sentence with the UBN
            // caption, and the frame title is used as the dialog title.
            if (JOptionPane.showConfirmDialog(UnboxNoteFrame.this,
                    MessageFormat.format(DataModel.getDefault().
                    getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                    DataModel.getDefault().getCaption("UBN")),
                    getTitle(), JOptionPane.YES_NO_OPTION,
                    JOptionPane.QUESTION_MESSAGE) ==
                    JOptionPane.YES_OPTION) {
                performAction(abolishAction);
            }
        }
        
        /**
         * Each action takes its menu caption from DataModel and has no icon.
         */
        AbolishAction() {
            super(DataModel.getDefault().getCaption(
                    "ABOLISH"), null);
        }
    }
    
    /**
     * Called for each row the box-item TdDataSet loads. It fills the colour code from COLOR_ID and
     * passes EGN_STR, QTY and the row to SpecHelper.fillInEigenString.
     */
    private class BxiTdDataSetLoadRowListener implements LoadRowListener {
        public void loadRow(int rowNum, ReadWriteRow row) {
            // Colour lookup failures are ignored, so a row with an unknown COLOR_ID loads with no
            // colour code instead of aborting the load.
            try {
                row.setString("COLOR_CODE",
                        ColorHelper.getByColorId(row.getBigDecimal(
                        "COLOR_ID")).getField("COLOR_CODE").
                        getString());
            } catch (Exception e) {
            }
            SpecHelper.fillInEigenString(row.getString("EGN_STR"),
                    row, "QTY", true);
        }
    }
    
    /**
     * Confirm runs at once, without a prompt, on the current note or on the whole selection.
     */
    private class ConfirmAction extends AbstractAction {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
            performAction(confirmAction);
        }
        
        ConfirmAction() {
            super(DataModel.getDefault().getCaption(
                    "CONFIRM"), null);
        }
    }
    
    /**
     * Showing the panel first refreshes its scope and then sends the current row's key, so the
     * first event goes to a panel that already has its units.
     */
    private class DetailAssisInfoCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent itemEvent) {
            // Unchecking only hides the panel. Its scope is kept, and refreshAssistScope later
            // compares against prevWarehId.
            assistInfoPanel.setVisible(assistInfoCheck.isSelected());
            if (assistInfoPanel.isVisible()) {
                refreshAssistScope();
                sendAssistEvent();
            }
        }
    }
    
    /**
     * Works with DetailTdDataSetNavigationListener: spreadCheck decides which of the two sends the
     * event, so a move in either grid updates the panel once.
     */
    private class DetailDataSetNavigationListener implements NavigationListener {
        public void navigated(NavigationEvent navigationEvent) {
            if (!spreadCheck.isSelected()) {
                sendAssistEvent();
            }
        }
    }
    
    /**
     * Switches the detail grid between the plain dataset and the spread TdDataSet, keeping
     * detailTdDataSets, the assist panel's detail mode and the detail status in step with the
     * checkbox.
     */
    private class DetailSpreadedCheckActionListener implements ActionListener {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            try {
                // Any pending edit is posted before the grid is swapped. If posting fails, the
                // checkbox is flipped back so that it matches the grid still in use, and the error
                // goes to the registered exception listeners, or is rethrown when there are none.
                detailTable.getDataSet().post();
            } catch (DataSetException ex) {
                spreadCheck.setSelected(!spreadCheck.isSelected());
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(detailDataSet, detailTable, ex));
                } else {
                    throw ex;
                }
                return;
            }
            if (spreadCheck.isSelected()) {
                // In spread mode the TdDataSet is bound to detailDataSet before the table switches
                // to it, and the pair is recorded in detailTdDataSets.
                detailTdDataSet.setDataSet(detailDataSet);
                detailTable.setDataSet(detailTdDataSet);
                detailTdDataSets.put(detailDataSet, detailTdDataSet);
            } else {
                // Leaving spread mode unbinds the TdDataSet and removes the pair from
                // detailTdDataSets, so nothing still refers to the spread view.
                detailTdDataSet.setDataSet(null);
                detailTable.setDataSet(detailDataSet);
                detailTdDataSets.remove(detailDataSet);
            }
            // The assist panel's detail mode follows the checkbox, matching the keys
            // sendAssistEvent sends in each mode.
            assistInfoPanel.setDetailVisible(spreadCheck.isSelected());
            // Re-positioning on the same row fires navigation on the newly bound dataset, so the
            // assist panel and status follow the swap.
            detailTable.getDataSet().goToRow(
                    detailTable.getDataSet().getRow());
            showDetailStatus();
        }
    }
    
    /**
     * Sends assist events only in spread mode. In that mode the key comes from the TdDataSet row's
     * class, colour and edition.
     */
    private class DetailTdDataSetNavigationListener implements NavigationListener {
        public void navigated(NavigationEvent navigationEvent) {
            if (spreadCheck.isSelected()) {
                sendAssistEvent();
            }
        }
    }
    
    /**
     * Runs when the spread key columns of a row are validated and resolves the product that
     * PROD_CODE should name from class code, colour code, spec and edition.
     */
    private class DetailTdDataSetTdKeysValidateListener implements TdKeysValidateListener {
        public void validate(TdDataSet tdDataSet,
                ReadWriteRow readWriteRow) {
            String cs = readWriteRow.getString(
                    "PROD_CLS_CODE");
            String sz = readWriteRow.getString("SPEC_NUM");
            // A product is resolved only when both the class and the spec are filled in. Otherwise
            // PROD_CODE is cleared, so a half-entered key never keeps an old product. The spec is
            // passed with a "#" prefix.
            if (cs.length() != 0 && sz.length() != 0) {
                VariantHolder rh = new VariantHolder();
                rh.value = new TransientRecordSet();
                VariantHolder sh = new VariantHolder();
                try {
                    // The lookup key order is class code, colour code, "#" plus spec number, and
                    // edition. A false return becomes an exception with the server's message.
                    if (!ProductHelper.getByNumber(
                            new Object[]{
                                cs, readWriteRow.getString(
                                "COLOR_CODE"), "#" + sz,
                                readWriteRow.getString("EDITION")},
                            false, null, rh, sh)) {
                        throw new Exception((String) sh.value);
                    }
                    // The first record returned is taken as the product, and its PROD_CODE is
                    // written to the underlying detail dataset, not to the TdDataSet row.
                    prodRecord = ((RecordSet) rh.value).getRecord(0);
                    tdDataSet.getDataSet().setString("PROD_CODE",
                            prodRecord.getField("PROD_CODE").
                            getString());
                } catch (Exception e) {
                    // Any failure, from the remote call or from a missing record, is rethrown as a
                    // DataSetException with the same message.
                    throw new DataSetException(e.getMessage());
                }
            } else {
                tdDataSet.getDataSet().setAssignedNull("PROD_CODE");
            }
        }
    }
    
    /**
     * Uses validate, which the dataset library calls before the new value is stored. Throwing here
     * rejects the box code, while returning normally stores it after the fields below have been
     * copied.
     */
    private class MasterDataSetBoxCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column,
                Variant variant) throws Exception {
            // Changing the box code always discards the current detail and box-item rows, even
            // when the new code is empty.
            detailDataSet.deleteAllRows();
            bxiDataSet.deleteAllRows();
            // An empty box code skips the lookup and leaves the copied box fields as they were.
            // Only the rows are cleared.
            if (variant.getString().length() > 0) {
                Box box = new RMIProxy(Consumer.getDefaultConsumer().
                      getSession()).newStub(Box.class);
                VariantHolder rh = new VariantHolder();
                // Box.get fills three record sets: the box header, the detail rows and the
                // box-item rows, in that order.
                rh.value = new TransientRecordSet[3];
                ((TransientRecordSet[]) rh.value)[0] = new TransientRecordSet();
                ((TransientRecordSet[]) rh.value)[1] = new TransientRecordSet();
                ((TransientRecordSet[]) rh.value)[2] = new TransientRecordSet();
                VariantHolder ah = new VariantHolder();
                // A false return from Box.get rejects the code with the server's message.
                if (!box.get(variant.toString(), rh, ah)) {
                    throw new Exception((String) ah.value);
                }
                Record boxRecord = ((RecordSet[]) rh.value)[0].
                        getRecord(0);
                // The check reads UNBOX_KIND, so the kind has to be chosen before the box code.
                // Example: with kind AA, a box is accepted only in PK and with BXI_ENABLED equal
                // to BoolStr.getString(true).
                boolean bxiEnabled = (masterDataSet.
                        getString("UNBOX_KIND").equals(
                        "AA") ||
                        masterDataSet.getString("UNBOX_KIND").equals(
                        "AB"));
                // A box is accepted only in progress PK, and only when its BXI_ENABLED flag agrees
                // with the note's unbox kind. AA and AB need a box-item box, other kinds need one
                // without.
                if (!boxRecord.getField("PROGRESS").getString().
                        equals("PK") ||
                        !BoolStr.getString(bxiEnabled).
                        equals(boxRecord.getField("BXI_ENABLED").
                        getString())) {
                    throw new Exception(MessageFormat.format(DataModel.getDefault().
                            getSentence("MSG_OBJECT_IS_NOT_VALID"),
                            DataModel.getDefault().getCaption("BOX"),
                            variant.toString()));
                }

                // The box's flags, progress, EGN_STR, SAT and product class fields are copied onto
                // the note. COLOR_ID alone is enough for the colour code and name lookups.
                masterDataSet.setString("BXI_ENABLED",
                        boxRecord.getField("BXI_ENABLED").
                        getString());
                masterDataSet.setString("UID_ENABLED", boxRecord.getField(
                        "UID_ENABLED").getString());
                masterDataSet.setString("BOX_PROG", boxRecord.getField(
                        "PROGRESS").getString());
                masterDataSet.setString("EGN_STR",
                        boxRecord.getField("EGN_STR").getString());
                masterDataSet.setBigDecimal("SAT_ID",
                        boxRecord.getField("SAT_ID").getNumber());
                masterDataSet.setString("SAT_NUM",
                        boxRecord.getField("SAT_NUM").getString());
                masterDataSet.setBigDecimal("PROD_CLS_ID",
                        boxRecord.getField("PROD_CLS_ID").getNumber());
                masterDataSet.setString("PROD_CLS_CODE",
                        boxRecord.getField("PROD_CLS_CODE").getString());
                masterDataSet.setString("PROD_NAME",
                        boxRecord.getField("PROD_NAME").getString());
                masterDataSet.setBigDecimal("COLOR_ID",
                               boxRecord.getField("COLOR_ID").getNumber());

                // A null detail or box-item set leaves that dataset as deleteAllRows left it. A
                // non-null set is emptied and reset before the rows are loaded.
                RecordSet detailRecordSet = ((RecordSet[]) rh.value)[1];
                if (detailRecordSet != null) {
                    detailDataSet.empty();
                    detailDataSet.reset();
                    DataSetHelper.loadFromRecordSet(detailDataSet,
                            detailRecordSet);
                }
                RecordSet bxiRecordSet = ((RecordSet[]) rh.value)[2];
                if (bxiRecordSet != null) {
                    bxiDataSet.empty();
                    bxiDataSet.reset();
                    DataSetHelper.loadFromRecordSet(bxiDataSet,
                            bxiRecordSet);
                }
            }
            // showDetailStatus runs for every box code change, including an empty one, so detail
            // editability follows the new state.
            showDetailStatus();
        }
    }
    
    /**
     * Uses changed, which runs after UNBOX_KIND is stored, so showRowStatus reads the new kind
     * when it enables or disables the box-item tab.
     */
    private class MasterDataSetBoxKindColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column,
                Variant variant) {
            // Any kind change drops the rows that came from a box, because whether a box is
            // acceptable depends on the kind.
            detailDataSet.deleteAllRows();
            bxiDataSet.deleteAllRows();
            // Kind BB clears the product and attribute fields that were copied from a box.
            if (variant.toString().equals(
                    "BB")) {
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("PROD_CLS_CODE");
                dataSet.setAssignedNull("PROD_ID");
                dataSet.setAssignedNull("PROD_CODE");
                dataSet.setAssignedNull("PROD_NAME");
                dataSet.setAssignedNull("SAT_ID");
                dataSet.setAssignedNull("EGN_STR");
            }
            // showRowStatus re-evaluates the box-item tab for AA and AB and moves focus off it if
            // needed.
            showRowStatus();
        }
    }
    
    /**
     * Runs after UNBOX_RSN is stored. The type list is filtered first, so the preset type is one
     * the filtered list keeps.
     */
    private class MasterDataSetBoxRsnColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column,
                Variant variant) {
            // The reason string is passed as is, and reasons other than L, R and D leave all eight
            // types.
            filterRelDocTypes(variant.toString());
            // Reasons R and D fix the related type to GRN and GDN. Any other reason clears it,
            // leaving the user to pick from the filtered list.
            if (variant.toString().equals(
                    "R")) {
                dataSet.setString("REL_DOC_TYPE",
                                  "GRN");
            } else if (variant.toString().equals(
                    "D")) {
                dataSet.setString("REL_DOC_TYPE",
                                  "GDN");
            } else {
                dataSet.setAssignedNull("REL_DOC_TYPE");
            }
        }
    }
    
    /**
     * The owner's id, code and name from the session environment become both the note's unit and
     * its related-document unit. The related-document picker and lookup use the latter.
     */
    private class MasterDataSetEditListener extends EditAdapter {
        public void inserted(DataSet dataSet) {
            dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.
                    getDefaultConsumer().getEnv("OWNER_ID"));
            dataSet.setString("UNIT_CODE", (String) Consumer.
                    getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer.
                    getDefaultConsumer().getEnv("OWNER_NAME"));
            dataSet.setBigDecimal("REL_DOC_UNIT_ID", (BigDecimal) Consumer.
                    getDefaultConsumer().getEnv("OWNER_ID"));
            dataSet.setString("REL_DOC_UNIT_CODE", (String) Consumer.
                    getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("REL_DOC_UNIT_NAME", (String) Consumer.
                    getDefaultConsumer().getEnv("OWNER_NAME"));
            // New notes take their unit and related-document unit from the logged-in owner. The
            // default unbox kind comes from a system parameter.
            dataSet.setString("UNBOX_KIND", defaultUnboxKind);
        }
    }
    
    /**
     * Resolves LOC_NUM to LOC_ID within the note's warehouse. An empty entry is stored as an
     * assigned null and clears LOC_ID.
     */
    private class MasterDataSetLocNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column,
                Variant variant) throws Exception {
            if (variant.getString().length() == 0) {
                variant.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("LOC_ID");
            } else {
                // locRecord is set by the picker dialog. When it already matches the typed number,
                // the remote lookup is skipped. It is cleared after use, so a stale pick never
                // matches a later edit.
                if (locRecord == null ||
                        !locRecord.getField("LOC_NUM").getString().
                        equals(variant.getString())) {
                    Location location = new RMIProxy(
                            Consumer.getDefaultConsumer().
                            getSession()).newStub(Location.class);
                    VariantHolder rh = new VariantHolder();
                    rh.value = new TransientRecordSet();
                    VariantHolder ah = new VariantHolder();
                    try {
                        // The location is looked up by warehouse id and number, so the same number
                        // in another warehouse resolves to a different LOC_ID.
                        if (!location.get(dataSet.getBigDecimal(
                                "WAREH_ID"), variant.getString(),
                                rh, ah)) {
                            throw new Exception((String) ah.value);
                        }
                        locRecord = ((RecordSet) rh.value).getRecord(0);
                    } catch (Exception e) {
                        // Wrapping the error in a DataAwareException ties the message to the
                        // LOC_NUM column and locNumField.
                        throw new DataAwareException(1004,
                                e.getMessage(), column, locNumField);
                    }
                }
                // LOC_ID comes from the cached pick or from the lookup, whichever branch ran.
                dataSet.setBigDecimal("LOC_ID",
                        locRecord.getField(
                        "LOC_ID").getNumber());
                locRecord = null;
            }
        }
    }
    
    /**
     * Opens the location dialog for the note's warehouse, keeps the chosen record in locRecord and
     * returns its number as the new value.
     */
    private class MasterDataSetLocNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet,
                Column column) {
            RecordSet sr = LocationSelectDialog.select(
                    UnboxNoteFrame.this,
                    dataSet.getBigDecimal("WAREH_ID"),
                    null, false, false);
            if (sr != null) {
                locRecord = sr.getRecord(0);
                Variant variant = new Variant(
                        Variant.STRING);
                variant.setString(
                        sr.getRecord(0).getField("LOC_NUM").
                        getString());
                return variant;
            }
            // A cancelled dialog returns null and locRecord is left as it was.
            return null;
        }
    }
    
    /**
     * Resolves UPKR_NUM to UPKR_ID and UPKR_NAME. An empty entry clears both and is stored as an
     * assigned null.
     */
    private class MasterDataSetPckrNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column,
                Variant variant) throws Exception {
            if (variant.getString().length() == 0) {
                variant.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("UPKR_ID");
                dataSet.setAssignedNull("UPKR_NAME");
            } else {
                // The same pick-then-validate cache applies to the unpacker: a record from the
                // dialog is reused only when its PRSNL_NUM equals the entered value.
                if (upkrRecord == null ||
                        !upkrRecord.getField(
                        "PRSNL_NUM").getString().
                        equals(variant.getString())) {
                    VariantHolder rh = new VariantHolder();
                    rh.value = new TransientRecordSet();
                    VariantHolder ah = new VariantHolder();
                    try {
                        // The unpacker is looked up as personnel type "EM" within the note's
                        // UNIT_ID, with the frame as parent for any dialog the helper shows.
                        if (!SysPersonnelHelper.get(dataSet.
                                getBigDecimal("UNIT_ID"),
                                variant.toString(),
                                "EM", true,
                                UnboxNoteFrame.this, rh, ah)) {
                            throw new Exception((String) ah.value);
                        }
                        upkrRecord = ((RecordSet) rh.value).getRecord(
                                0);
                        // The entry is replaced with the number returned by the server, so the
                        // stored value uses its spelling rather than the user's.
                        variant.setString(upkrRecord.getField(
                                "PRSNL_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                e.getMessage(),
                                column,
                                upkrNumField);
                    }
                }
                // UPKR_ID and UPKR_NAME come from the record's PRSNL_ID and FULL_NAME fields.
                dataSet.setBigDecimal("UPKR_ID",
                        upkrRecord.getField("PRSNL_ID").
                        getNumber());
                dataSet.setString("UPKR_NAME",
                        upkrRecord.getField("FULL_NAME").
                        getString());
                upkrRecord = null;
            }
        }
    }
    
    /**
     * Opens the personnel dialog for type "EM" in the note's unit and returns the picked
     * PRSNL_NUM, which the change listener then resolves through upkrRecord.
     */
    private class MasterDataSetPckrNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet,
                Column column) {
            RecordSet sr = SysOwnerPersonnelSelectDialog.
                    select(UnboxNoteFrame.this, dataSet.
                    getBigDecimal("UNIT_ID"),
                    "EM",
                    null, false, true);
            if (sr != null) {
                upkrRecord = sr.getRecord(0);
                Variant variant = new Variant(
                        Variant.STRING);
                variant.setString(
                        upkrRecord.getField("PRSNL_NUM").
                        getString());
                return variant;
            }
            return null;
        }
    }
    
    /**
     * Checks a typed or picked related-document number against the service for REL_DOC_TYPE. Each
     * type has its own service, result-holder size and accepted progress.
     */
    private class MasterDataSetRelDocNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column,
                Variant variant) throws Exception {
            // An empty number is accepted without any check.
            if (variant.toString().length() > 0) {
                String rdt = dataSet.getString("REL_DOC_TYPE");
                if (rdt.length() == 0) {
                    // Focus moves to the type combo before the exception, so the user lands on the
                    // field that is missing.
                    relDocTypeCombo.requestFocusInWindow();
                    throw new Exception(MessageFormat.format(DataModel.
                            getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                            DataModel.getDefault().getCaption("UBN.REL_DOC_TYPE")));
                }
                // dn is the number of the document picked in the dialog, read from the field named
                // after the current type. It is compared with the entered value to decide whether
                // a remote lookup is needed.
                String dn = "";
                if (relDocRecord != null) {
                    if (rdt.equals("GDN")) {
                        dn = relDocRecord.getField("GDN_NUM").getString();
                    } else if (rdt.equals("GRN")) {
                        dn = relDocRecord.getField("GRN_NUM").getString();
                    } else if (rdt.equals("SLC")) {
                        dn = relDocRecord.getField("SLC_NUM").getString();
                    } else if (rdt.equals("PRC")) {
                        dn = relDocRecord.getField("PRC_NUM").getString();
                    } else if (rdt.equals("CPR")) {
                        dn = relDocRecord.getField("CPR_NUM").getString();
                    } else if (rdt.equals("IBC")) {
                        dn = relDocRecord.getField("IBC_NUM").getString();
                    } else if (rdt.equals("IRC")) {
                        dn = relDocRecord.getField("IRC_NUM").getString();
                    } else if (rdt.equals("TFN")) {
                        dn = relDocRecord.getField("TFN_NUM").getString();
                    }
                }
                // When relDocRecord came from the dialog and its number field equals the entry,
                // the remote lookup is skipped and relDocRecord is kept.
                if (relDocRecord == null ||
                        !dn.equals(variant.toString())) {
                    VariantHolder rh = new VariantHolder();
                    rh.value = new TransientRecordSet();
                    // The key is the related-document unit set on insert plus the entered number,
                    // so documents are looked up within that unit only.
                    Object[] key = new Object[]{
                        dataSet.getBigDecimal("REL_DOC_UNIT_ID"),
                        variant.toString()};
                    VariantHolder ah = new VariantHolder();
                    try {
                        // A type outside the eight branches makes no lookup, so the number is
                        // accepted as entered.
                        if (rdt.equals("GDN")) {
                            GoodsDeliveryNote goodsDeliveryNote = new RMIProxy(
                                    Consumer.getDefaultConsumer().getSession()).
                                    newStub(GoodsDeliveryNote.class);
                            // Delivery, receipt, complimentary, internal return and transfer
                            // lookups get a three-slot holder. Sales, purchase return and internal
                            // contracts get four slots.
                            rh.value = new TransientRecordSet[3];
                            ((TransientRecordSet[]) rh.value)[0] =
                                    new TransientRecordSet();
                            if (!goodsDeliveryNote.get(key, rh, ah)) {
                                throw new Exception((String) ah.value);
                            }
                            relDocRecord = ((RecordSet) rh.value).getRecord(0);
                            // A delivery note must be finished (FI) and a receipt note must be in
                            // TI. Every other type must be in CK. Cancelled documents are rejected
                            // in all cases, matching the filters used by the selection dialog.
                            if (!relDocRecord.getField("PROGRESS").toString().equals(
                                    "FI") ||
                                    relDocRecord.getField("CANCELLED").toString().equals(
                                    "T")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault().
                                        getSentence("MSG_DOC_IS_NOT_VALID"),
                                        DataModel.getDefault().getCaption("GDN"),
                                        variant.toString()));
                            }
                        } else if (rdt.equals("GRN")) {
                            GoodsReceiptNote goodsReceiptNote = new RMIProxy(
                                    Consumer.getDefaultConsumer().getSession()).
                                    newStub(GoodsReceiptNote.class);
                            rh.value = new TransientRecordSet[3];
                            ((TransientRecordSet[]) rh.value)[0] =
                                    new TransientRecordSet();
                            if (!goodsReceiptNote.get(key, rh, ah)) {
                                throw new Exception((String) ah.value);
                            }
                            relDocRecord =
                                    ((RecordSet) rh.value).getRecord(0);
                            if (!relDocRecord.getField("PROGRESS").toString().equals(
                                    "TI") ||
                                    relDocRecord.getField("CANCELLED").toString().equals(
                                    "T")) {
                                throw new Exception(MessageFormat.format(DataModel.getDefault().
                                        getSentence("MSG_DOC_IS_NOT_VALID"),
                                        DataModel.getDefault().getCaption("GRN"),
                                        variant.toString()));
                            }
                        } else if (rdt.equals("SLC")) {
                            SalesContract salesContract = new RMIProxy(
                                    Consumer.getDefaultConsumer().getSession()).
                                    newStub(SalesContract.class);
                            rh.value = new TransientRecordSet[4];
                            ((TransientRecordSet[]) rh.value)[0] = new TransientRecordSet();
                            if (!salesContract.get(key, rh, ah)) {
                                throw new Exception((String) ah.value);
                            }
                            relDocRecord =
                                    ((RecordSet) rh.value).getRecord(0);
                            if (!relDocRecord.getField("PROGRESS").toString().equals(
                                    "CK") ||
                                    relDocRecord.getField("CANCELLED").toString().equals(
                                    "T")) {
                                throw new Exception(MessageFormat.format(DataModel.
                                        getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
                                        DataModel.getDefault().getCaption("SLC"),
                                        variant.toString()));
                            }
                        } else if (rdt.equals("PRC")) {
                            PurchaseReturnContract purchaseReturnContract =
                                    new RMIProxy(Consumer.
                                    getDefaultConsumer().getSession()).newStub(
                                    PurchaseReturnContract.class);
                            rh.value = new TransientRecordSet[4];
                            ((TransientRecordSet[]) rh.value)[0] = new TransientRecordSet();
                            if (!purchaseReturnContract.get(key, rh, ah)) {
                                throw new Exception((String) ah.value);
                            }
                            relDocRecord =
                                    ((RecordSet) rh.value).getRecord(0);
                            if (!relDocRecord.getField("PROGRESS").toString().equals(
                                    "CK") ||
                                    relDocRecord.getField("CANCELLED").toString().equals(
                                    "T")) {
                                throw new Exception(MessageFormat.format(DataModel.
                                        getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
                                        DataModel.getDefault().getCaption("PRC"),
                                        variant.toString()));
                            }
                        } else if (rdt.equals("CPR")) {
                            VenderComplimentaryNote venderComplimentaryNote =
                                    new RMIProxy(Consumer.
                                    getDefaultConsumer().getSession()).newStub(
                                    VenderComplimentaryNote.class);
                            rh.value = new TransientRecordSet[3];
                            ((TransientRecordSet[]) rh.value)[0] =
                                    new TransientRecordSet();
                            if (!venderComplimentaryNote.get(key, rh, ah)) {
                                throw new Exception((String) ah.value);
                            }
                            relDocRecord =
                                    ((RecordSet) rh.value).getRecord(0);
                            if (!relDocRecord.getField("PROGRESS").toString().equals(
                                    "CK") ||
                                    relDocRecord.getField("CANCELLED").toString().equals(
                                    "T")) {
                                throw new Exception(MessageFormat.format(DataModel.
                                        getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
                                        DataModel.getDefault().getCaption("CPR"),
                                        variant.toString()));
                            }
                        } else if (rdt.equals("IBC")) {
                            InternalContract internalSalesContract =
                                    new RMIProxy(Consumer.
                                    getDefaultConsumer().getSession()).newStub(
                                    InternalContract.class);
                            rh.value = new TransientRecordSet[4];
                            ((TransientRecordSet[]) rh.value)[0] = new TransientRecordSet();
                            if (!internalSalesContract.get(key, rh, ah)) {
                                throw new Exception((String) ah.value);
                            }
                            relDocRecord =
                                    ((RecordSet) rh.value).getRecord(0);
                            if (!relDocRecord.getField("PROGRESS").toString().equals(
                                    "CK") ||
                                    relDocRecord.getField("CANCELLED").toString().equals(
                                    "T")) {
                                throw new Exception(MessageFormat.format(DataModel.
                                        getDefault().getSentence("MSG_DOC_IS_NOT_VALID"),
                                        DataModel.getDefault().getCaption("IBC"),
                                        variant.toString()));
                            }
                        } else if (rdt.equals("IRC")) {
                            InternalReturnContract internalPurchaseReturnContract =
                                    new RMIProxy(Consumer.
                                    getDefaultConsumer().getSession()).newStub(
                                    InternalReturnContract.class);
                            rh.value = new TransientRecordSet[3];
                            ((TransientRecordSet[]) rh.value)[0] =
                                    new TransientRecordSet();
                            if (!internalPurchaseReturnContract.get(key, rh, ah)) {
                                throw new Exception((String) ah.value);
                            }
                            relDocRecord =
                                    ((RecordSet) rh.value).getRecord(0);
                            if (!relDocRecord.getField("PROGRESS").toString().equals(
                                    "CK") ||
                                    relDocRecord.getField("CANCELLED").toString().equals(
                                    "T")) {
                                throw new Exception(
                                        MessageFormat.format(DataModel.getDefault().
                                        getSentence("MSG_DOC_IS_NOT_VALID"),
                                        DataModel.getDefault().getCaption("IRC"),
                                        variant.toString()));
                            }
                        } else if (rdt.equals("TFN")) {
                            TransferNote transferNote =
                                    new RMIProxy(Consumer.
                                    getDefaultConsumer().getSession()).newStub(
                                    TransferNote.class);
                            rh.value = new TransientRecordSet[3];
                            ((TransientRecordSet[]) rh.value)[0] =
                                    new TransientRecordSet();
                            if (!transferNote.get(key, rh, ah)) {
                                throw new Exception((String) ah.value);
                            }
                            relDocRecord =
                                    ((RecordSet) rh.value).getRecord(0);
                            if (!relDocRecord.getField("PROGRESS").toString().equals(
                                    "CK") ||
                                    relDocRecord.getField("CANCELLED").toString().equals(
                                    "T")) {
                                throw new Exception(
                                        MessageFormat.format(DataModel.getDefault().
                                        getSentence("MSG_DOC_IS_NOT_VALID"),
                                        DataModel.getDefault().getCaption("TFN"),
                                        variant.toString()));
                            }
                        }
                    } catch (Exception e) {
                        // Every failure, whether from the service, the status check or a bad
                        // record, is reported against REL_DOC_NUM and relDocNumField.
                        throw new DataAwareException(
                                1004,
                                e.getMessage(), column, relDocNumField);
                    }
                    // The cache is cleared after a successful lookup so that the next edit is
                    // validated again.
                    relDocRecord = null;
                }
            }
        }
    }
    
    /**
     * Opens the document picker for the current REL_DOC_TYPE. It stores the chosen record in
     * relDocRecord and returns the number from that type's number field, such as GDN_NUM.
     */
    private class MasterDataSetRelDocNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet,
                Column column) {
            RecordSet sr;
            String rdt = dataSet.getString("REL_DOC_TYPE");
            // Without a type there is no service to pick from, so a message is shown, focus moves
            // to the type combo and null is returned.
            if (rdt.length() == 0) {
                JOptionPane.showMessageDialog(UnboxNoteFrame.this,
                        MessageFormat.format(DataModel.getDefault().
                        getSentence("MSG_FIELD_IS_REQUIRED"),
                        DataModel.getDefault().getCaption("UBN.REL_DOC_TYPE")),
                        getTitle(), 0);
                relDocTypeCombo.requestFocusInWindow();
                return null;
            }
            String dn = "";
            // The shared filter tree is rebuilt on each pick. It restricts candidates to the
            // related-document unit, not cancelled, and the progress state that the matching
            // validation accepts.
            filterTree.clear();
            filterTree.setRoot(new ConditionJointNode("AND"));
            // The unit leaf filters on the note's REL_DOC_UNIT_ID, and the next leaf keeps only
            // CANCELLED equal to "F".
            ConditionLeafNode leaf =
                    new ConditionLeafNode("UNIT_ID",
                    1, "=");
            leaf.setNumber(dataSet.
                    getBigDecimal("REL_DOC_UNIT_ID"));
            filterTree.addChildLast(filterTree.getRoot(), leaf);
            leaf = new ConditionLeafNode("CANCELLED",
                    22, "=");
            leaf.setString("F");
            filterTree.addChildLast(filterTree.getRoot(), leaf);
            if (rdt.equals("GDN")) {
                // Each type adds one PROGRESS leaf: FI for GDN, TI for GRN, and CK for the other
                // six, the same states the validate listener accepts.
                leaf = new ConditionLeafNode(
                        "PROGRESS",
                        22, "=");
                leaf.setString(
                        "FI");
                filterTree.addChildLast(filterTree.getRoot(), leaf);
                dn = "GDN_NUM";
            } else if (rdt.equals(
                    "GRN")) {
                leaf = new ConditionLeafNode(
                        "PROGRESS",
                        22, "=");
                leaf.setString(
                        "TI");
                filterTree.addChildLast(filterTree.getRoot(), leaf);
                dn = "GRN_NUM";
            } else if (rdt.equals(
                    "SLC")) {
                leaf = new ConditionLeafNode(
                        "PROGRESS",
                        22, "=");
                leaf.setString(
                        "CK");
                filterTree.addChildLast(filterTree.getRoot(), leaf);
                dn = "SLC_NUM";
            } else if (rdt.equals(
                    "PRC")) {
                leaf = new ConditionLeafNode(
                        "PROGRESS",
                        22, "=");
                leaf.setString(
                        "CK");
                filterTree.addChildLast(filterTree.getRoot(), leaf);
                dn = "PRC_NUM";
            } else if (rdt.equals(
                    "CPR")) {
                leaf = new ConditionLeafNode(
                        "PROGRESS",
                        22, "=");
                leaf.setString(
                        "CK");
                filterTree.addChildLast(filterTree.getRoot(), leaf);
                dn = "CPR_NUM";
            } else if (rdt.equals(
                    "IBC")) {
                leaf = new ConditionLeafNode(
                        "PROGRESS",
                        22, "=");
                leaf.setString(
                        "CK");
                filterTree.addChildLast(filterTree.getRoot(), leaf);
                dn = "IBC_NUM";
            } else if (rdt.equals(
                    "IRC")) {
                leaf = new ConditionLeafNode(
                        "PROGRESS",
                        22, "=");
                leaf.setString(
                        "CK");
                filterTree.addChildLast(filterTree.getRoot(), leaf);
                dn = "IRC_NUM";
            } else if (rdt.equals(
                    "TFN")) {
                leaf = new ConditionLeafNode(
                        "PROGRESS",
                        22, "=");
                leaf.setString(
                        "CK");
                filterTree.addChildLast(filterTree.getRoot(), leaf);
                dn = "TFN_NUM";
            }
            // DocHelper.select receives the type code and the filter tree. A null result means
            // nothing was picked and null is returned.
            sr = DocHelper.select(UnboxNoteFrame.this, rdt,
                    filterTree, false, true);
            if (sr != null) {
                relDocRecord = sr.getRecord(0);
                Variant variant = new Variant(
                        Variant.STRING);
                variant.setString(
                        relDocRecord.getField(dn).getString());
                return variant;
            } else {
                return null;
            }
        }
    }
    
    /**
     * Clearing REL_DOC_NUM on every type change keeps a number from being checked against the
     * wrong document type.
     */
    private class MasterDataSetRelDocTypeColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column,
                Variant variant) {
            // A new related type invalidates any number entered for the old type.
            dataSet.setAssignedNull("REL_DOC_NUM");
        }
        
        /**
         * Also applies to the presets made by the reason listener, which run only after UNBOX_RSN
         * has a value.
         */
        public void validate(DataSet dataSet, Column column,
                Variant variant) throws Exception {
            // A related type can be set only after an unbox reason exists, because the reason
            // determines which types are allowed.
            if (dataSet.getString("UNBOX_RSN").length() == 0) {
                unboxRsnCombo.requestFocusInWindow();
                throw new Exception(MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                        DataModel.getDefault().getCaption("UBN.UNBOX_RSN")));
            }
        }
    }
    
    /**
     * Runs after WAREH_NUM is stored and refreshes the assist scope only while the panel is
     * visible. refreshAssistScope compares against the previous warehouse.
     */
    private class MasterDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
        public void changed(DataSet dataSet, Column column,
                Variant variant) {
            if (assistInfoPanel.isVisible()) {
                refreshAssistScope();
            }
        }
        
        public void validate(DataSet dataSet, Column column,
                Variant variant) throws Exception {
            // An empty number clears WAREH_ID, WAREH_NAME and LOC_ADOPTED, and showRowStatus then
            // disables the location field.
            if (variant.getString().length() == 0) {
                variant.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("WAREH_NAME");
                dataSet.setAssignedNull("LOC_ADOPTED");
            } else {
                VariantHolder rh = new VariantHolder();
                rh.value = new TransientRecordSet();
                VariantHolder ah = new VariantHolder();
                // A warehouse record picked from the dialog is reused when the numbers match. A
                // second call to the Warehouse service then fetches LOC_ADOPTED, which the unit
                // record does not carry.
                if (warehRecord == null ||
                        !warehRecord.getField("UNIT_NUM").getString().
                        equals(variant.getString())) {
                    try {
                        // The warehouse is looked up as unit type "WH" within the note's UNIT_ID.
                        // On success the entry is replaced by the server's UNIT_NUM.
                        if (!SysUnitHelper.get(
                                dataSet.getBigDecimal("UNIT_ID"),
                                variant.toString(), "WH",
                                true, UnboxNoteFrame.this, rh, ah)) {
                            throw new Exception((String) ah.value);
                        }
                        warehRecord = ((RecordSet) rh.value).getRecord(0);
                        variant.setString(warehRecord.getField("UNIT_NUM").
                                getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                                e.getMessage(),
                                column, warehNumField);
                    }
                }
                dataSet.setBigDecimal("WAREH_ID",
                        warehRecord.getField(
                        "UNIT_ID").getNumber());
                dataSet.setString("WAREH_NAME",
                        warehRecord.getField("UNIT_NAME").
                        getString());
                // The Warehouse service gives LOC_ADOPTED, which decides whether a location is
                // required. A failure here is rethrown as a plain Exception rather than a
                // DataAwareException.
                Warehouse warehouse = new RMIProxy(Consumer.
                        getDefaultConsumer().getSession()).newStub(
                        Warehouse.class);
                rh.value = new TransientRecordSet();
                if (!warehouse.get(warehRecord.getField("UNIT_ID").getNumber(), rh, ah)) {
                    throw new Exception((String) ah.value);
                }
                // LOC_ADOPTED is stored before showRowStatus runs, so the location field's enabled
                // state reflects the new warehouse.
                dataSet.setString("LOC_ADOPTED", ((RecordSet)rh.value).getRecord(0).getField("LOC_ADOPTED").getString());
                warehRecord = null;
            }
            // showRowStatus runs for both empty and filled entries.
            showRowStatus();
        }
    }
    
    /**
     * Opens the warehouse dialog for the note's unit, keeps the pick in warehRecord and returns
     * its UNIT_NUM, which the validate listener resolves without a lookup.
     */
    private class MasterDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet,
                Column column) {
            RecordSet sr = SysOwnerUnitSelectDialog.select(
                    UnboxNoteFrame.this,
                    dataSet.getBigDecimal("UNIT_ID"),
                    "WH", null, false, true);
            if (sr != null) {
                warehRecord = sr.getRecord(0);
                Variant variant = new Variant(
                        Variant.STRING);
                variant.setString(
                        warehRecord.getField("UNIT_NUM").
                        getString());
                return variant;
            }
            return null;
        }
    }
    
    /**
     * Runs the remote "unpack" method through performAction. showRowStatus enables it only for CN
     * notes that are not cancelled.
     */
    private class PackAction extends AbstractAction {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
            performAction(packAction);
        }
        
        PackAction() {
            super(DataModel.getDefault().getCaption(
                    "UNPACK"), null);
        }
    }
    
    /**
     * Runs the remote "redo" method through performAction. It is enabled only for CN notes that
     * are not cancelled.
     */
    private class RedoAction extends AbstractAction {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
            performAction(redoAction);
        }
        
        RedoAction() {
            super(DataModel.getDefault().getCaption(
                    "REDO"), null);
        }
    }
    
    /**
     * Opens the linked document on a double-click in the related-document number field.
     */
    private class RelDocNumMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(java.awt.event.MouseEvent e) {
            // Two or more clicks count, and a list with no rows is ignored.
            if (e.getClickCount() >= 2 && masterDataSet.getRowCount() > 0) {
                String rdt = masterDataSet.getString("REL_DOC_TYPE");
                BigDecimal rdUnitId = masterDataSet.
                        getBigDecimal("REL_DOC_UNIT_ID");
                String dn = masterDataSet.getString("REL_DOC_NUM");
                // The linked document opens on double-click only when a type and number are
                // present and the document belongs to the current owner.
                if (rdt.length() > 0 && rdUnitId != null && rdUnitId.compareTo((BigDecimal)
                        Consumer.getDefaultConsumer().getEnv("OWNER_ID")) ==
                        0 && dn.length() > 0) {
                    // The document is opened by type with a key of its unit and number, the same
                    // key shape the validate listener uses.
                    DocHelper.showByKey(UnboxNoteFrame.this,
                            rdt, new Object[]{rdUnitId, dn});
                }
            }
        }
    }
    
}
