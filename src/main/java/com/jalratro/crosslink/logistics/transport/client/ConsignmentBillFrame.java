/*
 * Edits consignment bills: the master row holds the bill header, and the detail side holds either
 * delivery-note rows (detailDataSet) or box-code rows (boxDataSet), with CSB_SRC deciding which
 * tab is live. prepareData loads code tables and system parameters off the UI thread, and prepared
 * applies them to the pick lists, filters, print wiring and editability. Warehouse, receiving
 * unit, forwarder, delivery note and box numbers are resolved by column change listeners that call
 * the server. The matching custom-edit pickers park the chosen Record in a shared field that the
 * next validate reuses and then nulls. showRowStatus and showDetailStatus enable the workflow
 * actions from PROGRESS, SUSPENDED, CANCELLED and per-unit privileges, and every workflow action
 * goes through runBillAction. runBillAction calls the ConsignmentBill method of the same name on a
 * background worker and reloads the affected master rows in its hook.
 */
package com.jalratro.crosslink.logistics.transport.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbDateTimePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.ProcessingDialog;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.borland.jb.util.ObjectHolder;
import com.jalratro.crosslink.assistant.client.BoxInputListener;
import com.jalratro.crosslink.assistant.client.BoxInputPanel;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.crosslink.logistics.delivering.intf.GoodsDeliveryNote;
import com.jalratro.crosslink.logistics.document.intf.Warehouse;
import com.jalratro.crosslink.logistics.transport.intf.ConsignmentBill;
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
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.econnect.util.ResourceLocater;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AddressEditor;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.device.DataCollectorFactory;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitAddressDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.FormattedData;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Component;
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
import java.beans.Beans;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Master-detail editor for consignment bills. The detail side holds either goods delivery notes
 * (detailDataSet) or box codes (boxDataSet), and CSB_SRC decides which of the two tabs is enabled.
 */
public class ConsignmentBillFrame extends MasterDetailFrame {
    /**
     * Header widgets for the bill number and the two dates. Each is bound to a masterDataSet
     * column in initComponents, so typing writes the current master row and moving the cursor
     * refreshes what is shown.
     */
    private JLabel csbNumLabel = null;
    private JdbTextField csbNumField = null;
    private JLabel docDateLabel = null;
    private JdbDatePicker docDatePicker = null;
    private JLabel fsclDateLabel = null;
    private JdbDatePicker fsclDatePicker = null;

    /**
     * Warehouse number field, its find button and the read-only name field. The WAREH_NUM column
     * carries the change and custom-edit listeners that fill WAREH_ID, WAREH_NAME and the three
     * fiscal unit columns.
     */
    private JdbTextField warehNameField = null;
    private JLabel warehNameLabel = null;
    private JdbButton warehNumButton = null;
    private JdbTextField warehNumField = null;
    private JPanel warehNumPanel = null;
    private JLabel warehNumLabel = null;

    /**
     * Receiving unit widgets, laid out like the warehouse ones. RCV_UNIT_NUM is resolved as a "PT"
     * unit of the bill's owner and fills RCV_UNIT_ID and RCV_UNIT_NAME.
     */
    private JdbTextField rcvUnitNameField = null;
    private JLabel rcvUnitNameLabel = null;
    private JdbButton rcvUnitNumButton = null;
    private JdbTextField rcvUnitNumField = null;
    private JPanel rcvUnitNumPanel = null;
    private JLabel rcvUnitNumLabel = null;

    /**
     * Widgets of the basic-info and other-info tabs. initComponents makes the fiscal unit,
     * receiving warehouse, time and EFFECTIVE fields read-only, and prepared may also lock the
     * five receiving address fields.
     */
    private JPanel basicInfoPanel = null;
    private JLabel fsclUnitCodeLabel = null;
    private JdbTextField fsclUnitCodeField = null;
    private JLabel fsclUnitNameLabel = null;
    private JdbTextField fsclUnitNameField = null;
    private JLabel rcvFsclUnitCodeLabel = null;
    private JdbTextField rcvFsclUnitCodeField = null;
    private JLabel rcvFsclUnitNameLabel = null;
    private JdbTextField rcvFsclUnitNameField = null;
    private JLabel rcvWarehCodeLabel = null;
    private JdbTextField rcvWarehCodeField = null;
    private JLabel rcvWarehNameLabel = null;
    private JdbTextField rcvWarehNameField = null;
    /**
     * The combo boxes in this frame bind to *_DESC pick-list columns. Choosing an entry stores the
     * matching code in the hidden code column, so picking a PAYED_DESC entry writes its CODE into
     * PAYED.
     */
    private JdbComboBox payedComboBox = null;
    private JLabel payedLabel = null;
    private JLabel rcvPstdLabel = null;
    private JdbTextField rcvPstdField = null;
    private JLabel rcvPvnLabel = null;
    private JdbTextField rcvPvnField = null;
    private JLabel rcvCtyLabel = null;
    private JdbTextField rcvCtyField = null;
    private JLabel rcvDistLabel = null;
    private JdbTextField rcvDistField = null;
    private JdbTextField rcvTelNumField = null;
    private JLabel rcvAddrLabel = null;
    private JPanel rcvAddrPanel = null;
    private JdbTextField rcvAddrField = null;
    private JdbButton rcvAddrButton = null;
    private JLabel rcvTelNumLabel = null;
    private JLabel rcvrNameLabel = null;
    private JdbTextField rcvrNameField = null;
    private JLabel fwdrNumLabel = null;
    private JPanel fwdrNumPanel = null;
    private JdbTextField fwdrNumField = null;
    private JdbButton fwdrNumButton = null;
    private JLabel fwdrNameLabel = null;
    private JdbTextField fwdrNameField = null;
    private JLabel fwdrTelNumLabel = null;
    private JdbTextField fwdrTelNumField = null;
    private JLabel fwdrCsbNumLabel = null;
    private JdbTextField fwdrCsbNumField = null;
    private JLabel delivMthdLabel = null;
    private JdbComboBox delivMthdComboBox = null;
    private JdbTextField weightField = null;
    private JLabel weightLabel = null;
    private JdbTextField packQtyField = null;
    private JLabel packQtyLabel = null;
    private JdbTextField volumeField = null;
    private JLabel volumeLabel = null;
    private JdbTextField freightField = null;
    private JLabel freightLabel = null;
    private JLabel delivTimeLabel = null;
    private JdbDateTimePicker delivTimePicker = null;
    private JLabel etaLabel = null;
    private JdbDateTimePicker etaPicker = null;
    private JPanel basicInfoFillerPanel = null;
    private JPanel otherInfoFillerPanel = null;
    private JPanel otherInfoPanel = null;
    private JdbTextField effectiveField = null;
    private JLabel effectiveLabel = null;
    private JdbTextField execTimeField = null;
    private JLabel execTimeLabel = null;
    private JdbTextField opTimeField = null;
    private JLabel opTimeLabel = null;
    private JdbTextField chkTimeField = null;
    private JLabel chkTimeLabel = null;
    /**
     * Remarks tab: a JdbTextArea bound to REMARKS inside a scroll pane.
     */
    private JPanel remarksPanel = null;
    private JdbTextArea remarksArea = null;
    private JScrollPane remarksScrollPane = null;

    /**
     * Footer widgets. The JdbLabels show operator, checker and executor numbers and names of the
     * current master row, and progressDescLabel shows PROGRESS_DESC. The two red labels are shown
     * or hidden per row by showRowStatus.
     */
    private JdbLabel oprNumLabel = null;
    private JLabel chkrLabel = null;
    private JdbLabel chkrNameLabel = null;
    private JLabel extrLabel = null;
    private JdbLabel extrNumLabel = null;
    private JdbLabel extrNameLabel = null;
    private JLabel oprLabel = null;
    private JdbLabel oprNameLabel = null;
    private JPanel footerRightPanel = null;
    private JPanel footerLeftPanel = null;
    private JdbLabel progressDescLabel = null;
    private JLabel cancelLabel = null;
    private JLabel suspendLabel = null;

    /*******************************************************************************************************************
     * Action Components
     */
    private JMenuItem abolishMenuItem = null;
    /**
     * Menu items for the workflow actions. initComponents adds them to extOpMenu in pairs split by
     * separators (confirm and redo, check and uncheck, consign and unconsign, suspend and resume),
     * then abolish on its own.
     */
    private JMenuItem resumeMenuItem = null;
    private JMenuItem suspendMenuItem = null;
    private JMenuItem unconsignMenuItem = null;
    private JMenuItem consignMenuItem = null;
    private JMenuItem uncheckMenuItem = null;
    private JMenuItem checkMenuItem = null;
    private JMenuItem redoMenuItem = null;
    private JMenuItem confirmMenuItem = null;
    /**
     * Icon-only print button on the detail toolbar, driven by dtlPrintAction.
     */
    private JButton dtlPrintButton = null;

    private JPopupMenu detailPopupMenu;
    /*******************************************************************************************************************
     * Box Components
     */
    private JPanel boxPanel = null;
    /**
     * Toolbar of the box tab. Its new, delete and clear buttons use the box actions that
     * linkDetailDataSets registers with the base frame.
     */
    private JToolBar boxToolBar = null;
    private JButton boxNewButton = null;
    private JButton boxDeleteButton = null;
    private JButton boxClearButton = null;
    private JButton boxImportButton = null;
    /**
     * Its item listener shows or hides boxInputPanel.
     */
    private JCheckBox boxAssisInputCheckBox = null;

    /**
     * Bottom strip of the box tab: the assisted-input holder on top, an empty inner panel in the
     * centre and the row count on the right.
     */
    private JPanel boxRightPanel = null;
    private JPanel boxRightInnerPanel = null;
    private JPanel boxCountPanel = null;
    private JLabel lineCountLabel = null;
    /**
     * Row count of the box grid. It starts at "0" and is registered in linkDetailDataSets as the
     * count label of boxDataSet, so the base frame updates it.
     */
    private JLabel lineCountValueLabel = null;
    private TableScrollPane boxTableScrollPane = null;
    /**
     * Grid over boxDataSet. The constructor's input listener checks its isEditable flag before
     * adding scanned codes, and a double click on a row opens the box.
     */
    private JdbTable boxTable = null;
    private JPanel boxInputHolderPanel = null;
    /**
     * Hidden until the assisted-input check box is ticked. Its listener, set in the constructor,
     * appends one row per scanned BOX_CODE, and prepared passes it the freeze-at-wrong flag.
     */
    private BoxInputPanel boxInputPanel;

    private JLabel csbSrcLabel = null;
    /**
     * Bound to CSB_SRC_DESC. A choice writes CSB_SRC, whose change listener clears the detail rows
     * on a real change and switches the enabled tab.
     */
    private JdbComboBox csbSrcComboBox = null;

    /**
     * Code tables behind the pick lists, filled in prepared from SysCodeHelper record sets.
     * booleanDataSet backs four columns at once: PAYED, EFFECTIVE, SUSPENDED and CANCELLED.
     */
    private StorageDataSet progressDataSet = null;
    private StorageDataSet booleanDataSet = null;
    private StorageDataSet delivMthdDataSet = null;
    private StorageDataSet csbSrcDataSet = null;
    /**
     * Second detail set, one row per box code with hidden attributes copied from the server. It
     * exists next to detailDataSet, but for a given CSB_SRC only one of the two tabs is enabled.
     */
    private StorageDataSet boxDataSet = null;

    /**
     * Records handed from a custom-edit picker to the validate of the same column. Validate reuses
     * the record when its UNIT_NUM or GDN_NUM equals the incoming value, otherwise it looks the
     * value up again, and after copying from the record it sets the field back to null.
     */
    private Record warehRecord = null;
    private Record rcvUnitRecord = null;
    private Record fwdrRecord = null;
    private Record gdnRecord = null;

    /**
     * Both come from PatternedCodeTable lookups in prepareData. The import action is enabled only
     * when both are non-null and non-empty.
     */
    private String dataCollectorDevice = null;
    private String dataCollectorFormatFile = null;
    /**
     * Passed to boxInputPanel in prepared.
     */
    private boolean boxInputFreezeAtWrong;
    /**
     * When false, validateMaster requires WAREH_NUM and prepared colours its label as required.
     */
    private boolean multiWarehouseEnabled = false;
    /**
     * Set by the delivery-note print hook to the Object[] its worker returned, then read by the
     * report builder while executor.execute() runs. It is replaced for each printed note.
     */
    private Object[] reportResults;
    /**
     * Server record of the last box code validated. The box code listener keeps it only when the
     * row's BXI_ENABLED is true.
     */
    private Record boxRecord = null;
    /**
     * Compared against "WAREHOUSE", "CPD_UNIT" and "CPD_UNIT AND WAREHOUSE" to choose which
     * pickers and list filters apply privileges. prepareData turns an empty parameter into
     * "WAREHOUSE".
     */
    private String transportPrivilegeField = "";
    /**
     * Number of days for the default document-date filter. A value of 0 or less, including this
     * -1, leaves the filter untouched.
     */
    private int defaultDaysInDocFilter = -1;
    /**
     * When true, prepared marks the five receiving address fields as non-editable in
     * masterComponents.
     */
    private boolean addressManualEditingDisabled = false;
    /**
     * Kept whole and queried by unit type ("WH" or "PT") each time the receiving address editor
     * opens.
     */
    private PatternedCodeTable unitMultiAddressTable = null;

    /**
     * Loaded once for the class from the "Res" bundle in this class's package. It supplies the
     * delivery-note rejection messages and the data collector loading text.
     */
    private static ResourceBundle resourceBundle = ResourceBundle
            .getBundle(ConsignmentBillFrame.class.getPackage().getName() + ".Res");

    /*******************************************************************************************************************
     * Action Objects
     */
    private ConsignmentBillFrame.ConfirmAction confirmAction = new ConsignmentBillFrame.ConfirmAction();

    /**
     * Each workflow action is a single instance held in a field. runBillAction picks the server
     * method by the action's class, and showRowStatus enables or disables these same instances, so
     * the menu items follow them.
     */
    private ConsignmentBillFrame.RedoAction redoAction = new ConsignmentBillFrame.RedoAction();

    private ConsignmentBillFrame.CheckAction checkAction = new ConsignmentBillFrame.CheckAction();

    private ConsignmentBillFrame.UncheckAction uncheckAction = new ConsignmentBillFrame.UncheckAction();

    private ConsignmentBillFrame.ConsignAction consignAction = new ConsignmentBillFrame.ConsignAction();

    private ConsignmentBillFrame.UnconsignAction unconsignAction = new ConsignmentBillFrame.UnconsignAction();

    private ConsignmentBillFrame.SuspendAction suspendAction = new ConsignmentBillFrame.SuspendAction();

    private ConsignmentBillFrame.ResumeAction resumeAction = new ConsignmentBillFrame.ResumeAction();

    private ConsignmentBillFrame.AbolishAction abolishAction = new ConsignmentBillFrame.AbolishAction();

    /**
     * Its printListener stays null unless prepared finds a list file for "GDN".
     */
    private ConsignmentBillFrame.DtlPrintAction dtlPrintAction = new ConsignmentBillFrame.DtlPrintAction();

    /**
     * The new, delete and clear box actions are registered with the base frame in
     * linkDetailDataSets. The import action is enabled separately in showDetailStatus.
     */
    private ConsignmentBillFrame.BoxNewAction boxNewAction = new ConsignmentBillFrame.BoxNewAction();

    private ConsignmentBillFrame.BoxDeleteAction boxDeleteAction = new ConsignmentBillFrame.BoxDeleteAction();

    private ConsignmentBillFrame.BoxClearAction boxClearAction = new ConsignmentBillFrame.BoxClearAction();

    private ConsignmentBillFrame.BoxImportFromDcAction boxImportFromDcAction = new ConsignmentBillFrame.BoxImportFromDcAction();

    public ConsignmentBillFrame() {
        this.setBounds(0, 0, 800, 660);
        try {
            this.initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // pack() replaces the 800 x 660 size from setBounds with the preferred size of the
        // laid-out widgets and leaves the location at 0,0.
        this.pack();

        // The assisted-input panel appends one box row per scanned record. Rows are added only
        // while the box table is editable, so read-only bills ignore input.
        boxInputPanel.listener = new BoxInputListener() {
            // Only the BOX_CODE field of each scanned record is read.
            public void input(RecordSet records) {
                if (!boxTable.isEditable()) {
                    return;
                }
                // Posts any pending edit first, so the row being typed is not overwritten by the
                // first inserted box.
                boxDataSet.post();
                for (int i = 0; i < records.recordCount(); i++) {
                    String boxCode = records.getRecord(i).getField("BOX_CODE").getString();
                    // insertRow(false) adds the new row after the current one. Setting BOX_CODE
                    // then runs BoxDataSetBoxCodeColumnChangeListener, so each scanned code is
                    // checked on the server. If that check throws, the loop stops at that record
                    // and the later records are not added.
                    boxDataSet.insertRow(false);
                    boxDataSet.setString("BOX_CODE", boxCode);
                }
            }
        };
    }

    /**
     * Binds lookup dialogs to the filter condition fields. Several picked units become a String[]
     * and a single pick becomes a plain String.
     */
    protected void prepareConditions() {
        // Opens one of three lookup dialogs depending on the condition name. From the returned
        // RecordSet it takes the unit number, unit code or personnel number.
        ConditionItemsHelper.bindPicker(conditionItems, new String[] { "WAREH_NUM", "RCV_UNIT_NUM",
                "RCV_WAREH_CODE", "FSCL_UNIT_CODE", "RCV_FSCL_UNIT_CODE", "FWDR_NUM", "EXTR_NUM", "OPR_NUM",
                "CHKR_NUM" }, new ConditionValuePickable() {
            public boolean pick(ConditionItem item, VariantHolder<Object> value) {
                Object obj = null;
                RecordSet selectResult;
                // Warehouse, receiving unit and forwarder filters share the owner-scoped unit
                // dialog, with unit type "WH", "PT" or "FW" in that order. For example, the
                // RCV_UNIT_NUM condition lists only "PT" units of the current OWNER_ID.
                if (item.name.equals("WAREH_NUM") || item.name.equals("RCV_UNIT_NUM") || item.name.equals("FWDR_NUM")) {
                    selectResult = SysOwnerUnitSelectDialog.select(ConsignmentBillFrame.this, (BigDecimal) Consumer
                            .getDefaultConsumer().getEnv("OWNER_ID"), item.name.equals("WAREH_NUM") ? "WH" : item.name
                            .equals("RCV_UNIT_NUM") ? "PT" : "FW", null, true, true);
                    if (selectResult != null) {
                        // Two or more picks become a String[] of UNIT_NUM values, so three chosen
                        // warehouses give a three-element array. A single pick gives a plain
                        // String.
                        if (selectResult.recordCount() > 1) {
                            obj = new String[selectResult.recordCount()];
                            for (int i = 0; i < selectResult.recordCount(); i++) {
                                ((String[]) obj)[i] = selectResult.getRecord(i).getField("UNIT_NUM").getString();
                            }
                        } else {
                            // recordCount() is at least 1 here, so index 0 is always present.
                            obj = selectResult.getRecord(0).getField("UNIT_NUM").getString();
                        }
                    }
                } else if (item.name.equals("FSCL_UNIT_CODE")) {
                    // Fiscal unit codes use the owner-scoped dialog without a unit type and read
                    // UNIT_CODE rather than UNIT_NUM.
                    selectResult = SysOwnerUnitSelectDialog.select(ConsignmentBillFrame.this, (BigDecimal) Consumer
                            .getDefaultConsumer().getEnv("OWNER_ID"), null, true, true);
                    if (selectResult != null) {
                        if (selectResult.recordCount() > 1) {
                            obj = new String[selectResult.recordCount()];
                            for (int i = 0; i < selectResult.recordCount(); i++) {
                                ((String[]) obj)[i] = selectResult.getRecord(i).getField("UNIT_CODE").getString();
                            }
                        } else {
                            obj = selectResult.getRecord(0).getField("UNIT_CODE").getString();
                        }
                    }
                } else if (item.name.equals("RCV_FSCL_UNIT_CODE") || item.name.equals("RCV_WAREH_CODE")) {
                    // Receiving fiscal units are chosen from all units (type null), while
                    // receiving warehouses are limited to type "WH". Both go through
                    // SysUnitSelectDialog, not the owner-scoped dialog.
                    selectResult = SysUnitSelectDialog.select(ConsignmentBillFrame.this, item.name
                            .equals("RCV_FSCL_UNIT_CODE") ? null : "WH", null, true,
                            item.name.equals("RCV_FSCL_UNIT_CODE") ? false : false);
                    if (selectResult != null) {
                        if (selectResult.recordCount() > 1) {
                            obj = new String[selectResult.recordCount()];
                            for (int i = 0; i < selectResult.recordCount(); i++) {
                                ((String[]) obj)[i] = selectResult.getRecord(i).getField("UNIT_CODE").getString();
                            }
                        } else {
                            obj = selectResult.getRecord(0).getField("UNIT_CODE").getString();
                        }
                    }
                } else if (item.name.equals("OPR_NUM") || item.name.equals("CHKR_NUM") || item.name.equals("EXTR_NUM")) {
                    // Operator, checker and executor filters pick personnel of type "US" under the
                    // current owner and read PRSNL_NUM.
                    selectResult = SysOwnerPersonnelSelectDialog.select(ConsignmentBillFrame.this, (BigDecimal) Consumer
                            .getDefaultConsumer().getEnv("OWNER_ID"), "US", null, true, true);
                    if (selectResult != null) {
                        if (selectResult.recordCount() > 1) {
                            obj = new String[selectResult.recordCount()];
                            for (int i = 0; i < selectResult.recordCount(); i++) {
                                ((String[]) obj)[i] = selectResult.getRecord(i).getField("PRSNL_NUM").getString();
                            }
                        } else {
                            obj = selectResult.getRecord(0).getField("PRSNL_NUM").getString();
                        }
                    }
                }
                if (obj != null) {
                    value.value = obj;
                }
                // Returning false tells the picker that nothing was chosen, and value is then left
                // untouched.
                return obj != null ? true : false;
            }
        });
    }

    /**
     * Runs one server-side state transition (confirm, check, consign and so on) on the selected
     * bills in the background, then reloads each affected master row from the server result.
     */
    private void runBillAction(final Action action) {
        // Read on the UI thread before the worker starts. The worker later uses these view indices
        // as row positions of masterDataSet.
        final int[] selectedRows = listTable.getSelectedRows();
        // The current row is captured up front so the cursor can be put back after the loop walks
        // the other selected rows.
        final long masterRow = this.masterDataSet.getInternalRow();

        // internalRows is allocated only for a multi-row selection. A null value marks the
        // single-row path in both the worker and the hook.
        final long[] internalRows = (selectedRows.length > 1) ? new long[selectedRows.length] : null;

        // The work runs through the frame's shared WireWorker, whose result goes to the hook set
        // below. Setting a new worker or hook replaces whatever an earlier run left there.
        this.worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                // An action of none of the nine types leaves the name empty, and getMethod then
                // throws NoSuchMethodException.
                String methodName = "";
                if (action instanceof ConsignmentBillFrame.ConfirmAction) {
                    methodName = "confirm";
                } else if (action instanceof ConsignmentBillFrame.RedoAction) {
                    methodName = "redo";
                } else if (action instanceof ConsignmentBillFrame.CheckAction) {
                    methodName = "check";
                } else if (action instanceof ConsignmentBillFrame.UncheckAction) {
                    methodName = "uncheck";
                } else if (action instanceof ConsignmentBillFrame.ConsignAction) {
                    methodName = "consign";
                } else if (action instanceof ConsignmentBillFrame.UnconsignAction) {
                    methodName = "unconsign";
                } else if (action instanceof ConsignmentBillFrame.SuspendAction) {
                    methodName = "suspend";
                } else if (action instanceof ConsignmentBillFrame.ResumeAction) {
                    methodName = "resume";
                } else if (action instanceof ConsignmentBillFrame.AbolishAction) {
                    methodName = "abolish";
                }
                // The action type picks the ConsignmentBill method by name through reflection.
                // Every method must have the signature (Object key, VariantHolder recordSets,
                // VariantHolder success).
                Method method = ConsignmentBill.class.getMethod(methodName, Object.class, VariantHolder.class,
                        VariantHolder.class);
                VariantHolder success = new VariantHolder();
                VariantHolder recordSetsHolder = new VariantHolder();
                // A new remote stub is built for each run from the default consumer's session.
                ConsignmentBill consignmentBill = new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession())
                        .newStub(ConsignmentBill.class);
                if (internalRows != null) {
                    // Dataset events are suppressed and masterLoading is raised while the cursor
                    // walks the selection, so the row navigation does not trigger detail reloads
                    // or status refreshes.
                    boolean b = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    // One slot per selected row, in selection order. The hook reads them back by
                    // the same index.
                    Object[] results = new Object[internalRows.length];
                    try {
                        for (int i = 0; i < internalRows.length; i++) {
                            // Visible row indices are turned into internal row ids here. The hook
                            // can then find the same rows again even if sorting or positions
                            // change in between.
                            masterDataSet.goToRow(selectedRows[i]);
                            internalRows[i] = masterDataSet.getInternalRow();
                            // A fresh holder is made for each call. Slot 0 receives the master
                            // record, and the server fills the other slots.
                            recordSetsHolder.value = new RecordSet[] { new TransientRecordSet(), null, null };
                            // A false result stops the whole batch at the first failure. Bills
                            // processed before it are already changed on the server but are not
                            // reloaded here.
                            if (!((Boolean) method.invoke(consignmentBill, buildKey(), recordSetsHolder, success)))
                                throw new RemoteException((String) success.value);
                            // Stores the whole RecordSet[] the server filled, not only the master
                            // record in slot 0.
                            results[i] = recordSetsHolder.value;
                        }
                        // Reached only when every selected bill succeeded.
                        return results;
                    } finally {
                        // The cursor returns to the row that was current when the action started,
                        // whether the batch finished or failed.
                        masterDataSet.goToInternalRow(masterRow);
                        masterLoading = b;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    // Single-row path: the call is made for the master row that is current,
                    // without moving the cursor.
                    recordSetsHolder.value = new RecordSet[] { new TransientRecordSet(), null, null };
                    if (!((Boolean) method.invoke(consignmentBill, buildKey(), recordSetsHolder, success)))
                        throw new RemoteException((String) success.value);
                    return recordSetsHolder.value;
                }
            }
        });

        this.worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // The hook is one-shot, so it is cleared first and a later worker run does not
                // re-apply this result.
                worker.setHook(null);
                // The multi-row path repeats the events-off walk of the worker, but moves by
                // internal row id instead of view position.
                if (internalRows != null) {
                    boolean b = masterLoading;
                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);
                    try {
                        for (int i = 0; i < internalRows.length; i++) {
                            masterDataSet.goToInternalRow(internalRows[i]);
                            // result[i] lines up with internalRows[i]. Both were filled in the
                            // same loop order.
                            loadEntity(((RecordSet[]) ((Object[]) result)[i]));
                        }
                    } finally {
                        masterDataSet.goToInternalRow(masterRow);
                        masterLoading = b;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    // loadEntity receives the server's RecordSet[] while the row the action ran on
                    // is still current.
                    loadEntity((RecordSet[]) result);
                }
                // Refreshes the action states, since the reloaded rows may carry a new PROGRESS,
                // SUSPENDED or CANCELLED value.
                showStatus();
            }
        });
        this.worker.start();
    }

    /**
     * Builds all dataset columns and Swing widgets. The column models such as "CSB.CSB_NUM" are
     * resolved through DataModel for captions, types and formats.
     */
    private void initComponents() throws Exception {
        // The four code-table sets are created empty here and filled in prepared, so the pick
        // lists built below have nothing to offer until then.
        this.booleanDataSet = new StorageDataSet();
        this.delivMthdDataSet = new StorageDataSet();
        this.progressDataSet = new StorageDataSet();
        this.csbSrcDataSet = new StorageDataSet();

        Column unitIdColumn = new Column();
        unitIdColumn.setModel("CSB.UNIT_ID");
        unitIdColumn.setVisible(0);
        Column unitCodeColumn = new Column();
        unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
        unitCodeColumn.setVisible(0);
        Column unitNameColumn = new Column();
        unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
        unitNameColumn.setVisible(0);
        // The widgets below refer to each column by the part of the model after the dot, such as
        // CSB_NUM for "CSB.CSB_NUM".
        Column csbNumColumn = new Column();
        csbNumColumn.setModel("CSB.CSB_NUM");
        Column docDateColumn = new Column();
        docDateColumn.setModel("CSB.DOC_DATE");
        Column fsclDateColumn = new Column();
        fsclDateColumn.setModel("CSB.FSCL_DATE");
        Column warehIdColumn = new Column();
        warehIdColumn.setModel("CSB.WAREH_ID");
        warehIdColumn.setVisible(0);
        // The warehouse number gets both listeners. The custom-edit one opens the picker, and the
        // change one validates the value and fills WAREH_ID, WAREH_NAME and the fiscal unit.
        Column warehNumColumn = new Column();
        warehNumColumn.setModel("WAREH.WAREH_NUM");
        warehNumColumn.addColumnChangeListener(new MasterDataSetWarehNumColumnChangeListener());
        warehNumColumn.addColumnCustomEditListener(new MasterDataSetWarehNumColumnCustomEditListener());
        Column warehNameColumn = new Column();
        warehNameColumn.setModel("WAREH.WAREH_NAME");
        Column fsclUnitIdColumn = new Column();
        fsclUnitIdColumn.setModel("CSB.FSCL_UNIT_ID");
        fsclUnitIdColumn.setVisible(0);
        Column fsclUnitCodeColumn = new Column();
        fsclUnitCodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
        Column fsclUnitNameColumn = new Column();
        fsclUnitNameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
        Column csbSrcColumn = new Column();
        csbSrcColumn.setModel("CSB.CSB_SRC");
        csbSrcColumn.setVisible(0);
        // Changing CSB_SRC clears both detail sets and toggles the detail tabs. See
        // MasterDataSetVwcSrcColumnChangeListener.
        csbSrcColumn.addColumnChangeListener(new MasterDataSetVwcSrcColumnChangeListener());
        Column csbSrcDescColumn = new Column();
        csbSrcDescColumn.setModel("SYS_CODE_DESC.CSB_SRC_DESC");
        // The *_DESC columns are pick lists over code tables. Choosing a description writes the
        // matching CODE into the hidden code column. For example, picking a CSB_SRC description
        // stores its code in CSB_SRC.
        csbSrcDescColumn.setPickList(new PickListDescriptor(csbSrcDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" }, new String[] { "CSB_SRC" }, "DESCRIPTION", true));
        Column rcvUnitIdColumn = new Column();
        rcvUnitIdColumn.setModel("CSB.RCV_UNIT_ID");
        rcvUnitIdColumn.setVisible(0);
        // The receiving unit number gets the same picker-and-validate pair as the warehouse, with
        // unit type "PT".
        Column rcvUnitNumColumn = new Column();
        rcvUnitNumColumn.setModel("RCV_UNIT.RCV_UNIT_NUM");
        rcvUnitNumColumn.addColumnChangeListener(new MasterDataSetRcvUnitNumColumnChangeListener());
        rcvUnitNumColumn.addColumnCustomEditListener(new MasterDataSetRcvUnitNumColumnCustomEditListener());
        Column rcvUnitNameColumn = new Column();
        rcvUnitNameColumn.setModel("RCV_UNIT.RCV_UNIT_NAME");
        Column rcvFsclUnitIdColumn = new Column();
        rcvFsclUnitIdColumn.setModel("CSB.RCV_FSCL_UNIT_ID");
        rcvFsclUnitIdColumn.setVisible(0);
        Column rcvFsclUnitCodeColumn = new Column();
        rcvFsclUnitCodeColumn.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_CODE");
        Column rcvFsclUnitNameColumn = new Column();
        rcvFsclUnitNameColumn.setModel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME");
        Column rcvWarehIdColumn = new Column();
        rcvWarehIdColumn.setVisible(0);
        rcvWarehIdColumn.setModel("CSB.RCV_WAREH_ID");
        Column rcvWarehCodeColumn = new Column();
        rcvWarehCodeColumn.setModel("RCV_WAREH.RCV_WAREH_CODE");
        Column rcvWarehNameColumn = new Column();
        rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");
        Column rcvPstdColumn = new Column();
        rcvPstdColumn.setModel("CSB.RCV_PSTD");
        Column rcvPvnColumn = new Column();
        rcvPvnColumn.setModel("CSB.RCV_PVN");
        Column rcvCtyColumn = new Column();
        rcvCtyColumn.setModel("CSB.RCV_CTY");
        Column rcvDistColumn = new Column();
        rcvDistColumn.setModel("CSB.RCV_DIST");
        // This column has only a custom-edit listener. The address dialog writes RCV_ADDR together
        // with postcode, province, city, district, receiver name and phone.
        Column rcvAddrColumn = new Column();
        rcvAddrColumn.setModel("CSB.RCV_ADDR");
        rcvAddrColumn.addColumnCustomEditListener(new MasterDataSetRcvAddrColumnCustomEditListener());
        Column rcvrNameColumn = new Column();
        rcvrNameColumn.setModel("CSB.RCVR_NAME");
        Column rcvTelNumColumn = new Column();
        rcvTelNumColumn.setModel("CSB.RCV_TEL_NUM");
        Column fwdrIdColumn = new Column();
        fwdrIdColumn.setModel("CSB.FWDR_ID");
        fwdrIdColumn.setVisible(0);
        // The forwarder number gets the picker-and-validate pair with unit type "FW".
        Column fwdrNumColumn = new Column();
        fwdrNumColumn.setModel("FORWARDER.FWDR_NUM");
        fwdrNumColumn.addColumnChangeListener(new MasterDataSetFwdrNumColumnChangeListener());
        fwdrNumColumn.addColumnCustomEditListener(new MasterDataSetFwdrNumColumnCustomEditListener());
        Column fwdrNameColumn = new Column();
        fwdrNameColumn.setModel("FORWARDER.FWDR_NAME");
        Column fwdrTelNumColumn = new Column();
        fwdrTelNumColumn.setModel("CSB.FWDR_TEL_NUM");
        Column fwdrCsbNumColumn = new Column();
        fwdrCsbNumColumn.setModel("CSB.FWDR_CSB_NUM");
        Column delivMthdColumn = new Column();
        delivMthdColumn.setModel("CSB.DELIV_MTHD");
        delivMthdColumn.setVisible(0);
        Column delivMthdDescColumn = new Column();
        delivMthdDescColumn.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");
        // Choosing a delivery method description stores its CODE in the hidden DELIV_MTHD column.
        delivMthdDescColumn.setPickList(new PickListDescriptor(delivMthdDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "DELIV_MTHD" }, "DESCRIPTION", true));
        Column unitFrtColumn = new Column();
        unitFrtColumn.setModel("CSB.UNIT_FRT");
        Column weightColumn = new Column();
        weightColumn.setModel("CSB.WEIGHT");
        Column packQtyColumn = new Column();
        packQtyColumn.setModel("CSB.PACK_QTY");
        Column volumeColumn = new Column();
        volumeColumn.setModel("CSB.VOLUME");
        Column freightColumn = new Column();
        freightColumn.setModel("CSB.FREIGHT");
        Column payedColumn = new Column();
        payedColumn.setModel("CSB.PAYED");
        payedColumn.setVisible(0);
        Column payedDescColumn = new Column();
        payedDescColumn.setModel("SYS_CODE_DESC.PAYED_DESC");
        // booleanDataSet backs this pick list and those of EFFECTIVE, SUSPENDED and CANCELLED, so
        // all four show the same BOOLEAN descriptions.
        payedDescColumn.setPickList(new PickListDescriptor(booleanDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "PAYED" }, "DESCRIPTION", true));
        Column delivTimeColumn = new Column();
        delivTimeColumn.setModel("CSB.DELIV_TIME");
        Column etaColumn = new Column();
        etaColumn.setModel("CSB.ETA");
        Column oprIdColumn = new Column();
        oprIdColumn.setModel("CSB.OPR_ID");
        oprIdColumn.setVisible(0);
        Column oprNumColumn = new Column();
        oprNumColumn.setModel("OPR.OPR_NUM");
        Column oprNameColumn = new Column();
        oprNameColumn.setModel("OPR.OPR_NAME");
        Column opTimeColumn = new Column();
        opTimeColumn.setModel("CSB.OP_TIME");
        Column chkrIdColumn = new Column();
        chkrIdColumn.setModel("CSB.CHKR_ID");
        chkrIdColumn.setVisible(0);
        Column chkrNumColumn = new Column();
        chkrNumColumn.setModel("CHKR.CHKR_NUM");
        Column chkrNameColumn = new Column();
        chkrNameColumn.setModel("CHKR.CHKR_NAME");
        Column chkTimeColumn = new Column();
        chkTimeColumn.setModel("CSB.CHK_TIME");
        Column extrIdColumn = new Column();
        extrIdColumn.setModel("CSB.EXTR_ID");
        extrIdColumn.setVisible(0);
        Column extrNumColumn = new Column();
        extrNumColumn.setModel("EXTR.EXTR_NUM");
        Column extrNameColumn = new Column();
        extrNameColumn.setModel("EXTR.EXTR_NAME");
        Column execTimeColumn = new Column();
        execTimeColumn.setModel("CSB.EXEC_TIME");
        Column effectiveColumn = new Column();
        effectiveColumn.setModel("CSB.EFFECTIVE");
        effectiveColumn.setVisible(0);
        Column effectiveDescColumn = new Column();
        effectiveDescColumn.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
        effectiveDescColumn.setPickList(new PickListDescriptor(booleanDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "EFFECTIVE" }, "DESCRIPTION", true));
        // Descriptions of the PROGRESS codes used by canModifyRow and showRowStatus ("PG", "CN",
        // "CK", "CS") come from the CSB_PROG code table.
        Column progressColumn = new Column();
        progressColumn.setModel("CSB.PROGRESS");
        progressColumn.setVisible(0);
        Column progressDescColumn = new Column();
        progressDescColumn.setModel("SYS_CODE_DESC.PROGRESS_DESC");
        progressDescColumn.setPickList(new PickListDescriptor(progressDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "PROGRESS" }, "DESCRIPTION", true));
        Column suspendedColumn = new Column();
        suspendedColumn.setModel("CSB.SUSPENDED");
        suspendedColumn.setVisible(0);
        Column suspendedDescColumn = new Column();
        suspendedDescColumn.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
        suspendedDescColumn.setPickList(new PickListDescriptor(booleanDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "SUSPENDED" }, "DESCRIPTION", true));
        Column cancelledColumn = new Column();
        cancelledColumn.setModel("CSB.CANCELLED");
        cancelledColumn.setVisible(0);
        Column cancelledDescColumn = new Column();
        cancelledDescColumn.setModel("SYS_CODE_DESC.CANCELLED_DESC");
        cancelledDescColumn.setPickList(new PickListDescriptor(booleanDataSet, new String[] { "CODE" },
                new String[] { "DESCRIPTION" },
                new String[] { "CANCELLED" }, "DESCRIPTION", true));
        Column remarksColumn = new Column();
        remarksColumn.setModel("CSB.REMARKS");
        // Aggregated sum over PACK_QTY for all master rows, shown in the footer as a running
        // total.
        Column ttlPackQtyColumn = new Column();
        // The model is taken from PACK_QTY for type and format. The column is then renamed to
        // TTL_PACK_QTY_SUM so it does not clash with the real PACK_QTY column.
        ttlPackQtyColumn.setModel("CSB.PACK_QTY");
        ttlPackQtyColumn.setColumnName("TTL_PACK_QTY_SUM");
        // With no group columns (null), the sum covers every row of masterDataSet. For rows with
        // PACK_QTY 3, 5 and 2, the footer shows 10.
        ttlPackQtyColumn.setAgg(new AggDescriptor(null, "PACK_QTY", new SumAggOperator()));
        // Calc type 2 makes this an aggregate column, computed by the dataset, not stored.
        ttlPackQtyColumn.setCalcType(2);
        // Same aggregate for WEIGHT, shown in the footer as TTL_WEIGHT_SUM.
        Column ttlWeightColumn = new Column();
        ttlWeightColumn.setModel("CSB.WEIGHT");
        ttlWeightColumn.setColumnName("TTL_WEIGHT_SUM");
        ttlWeightColumn.setAgg(new AggDescriptor(null, "WEIGHT", new SumAggOperator()));
        ttlWeightColumn.setCalcType(2);
        // Registered before the columns are set, so MasterDataSetEditListener fills the defaults
        // of every inserted bill.
        this.masterDataSet.addEditListener(new MasterDataSetEditListener());
        // Every column built above must appear in this array. Widgets and listeners refer to these
        // names, and a column left out is not part of masterDataSet.
        this.masterDataSet
                .setColumns(new Column[] { unitIdColumn, unitCodeColumn, unitNameColumn, csbNumColumn,
                        docDateColumn, fsclDateColumn, warehIdColumn, fsclUnitIdColumn, fsclUnitCodeColumn,
                        fsclUnitNameColumn, csbSrcColumn, csbSrcDescColumn, rcvUnitIdColumn, rcvUnitNumColumn,
                        rcvUnitNameColumn, rcvFsclUnitIdColumn, rcvFsclUnitCodeColumn, rcvWarehIdColumn,
                        rcvWarehCodeColumn, rcvWarehNameColumn, rcvFsclUnitNameColumn, warehNumColumn, warehNameColumn,
                        rcvPstdColumn, rcvPvnColumn, rcvCtyColumn, rcvDistColumn, rcvAddrColumn, rcvrNameColumn,
                        rcvTelNumColumn, fwdrIdColumn, fwdrNumColumn, fwdrNameColumn, fwdrTelNumColumn, fwdrCsbNumColumn,
                        delivMthdColumn, delivMthdDescColumn, unitFrtColumn, weightColumn, packQtyColumn, volumeColumn,
                        freightColumn, payedColumn, payedDescColumn, delivTimeColumn, etaColumn, oprIdColumn,
                        oprNumColumn, oprNameColumn, opTimeColumn, chkrIdColumn, chkrNumColumn, chkrNameColumn,
                        chkTimeColumn, extrIdColumn, extrNumColumn, extrNameColumn, execTimeColumn, effectiveColumn,
                        effectiveDescColumn, progressColumn, progressDescColumn, suspendedColumn, suspendedDescColumn,
                        cancelledColumn, cancelledDescColumn, remarksColumn, ttlPackQtyColumn, ttlWeightColumn });
        this.masterDataSet.open();

        // Delivery-note detail columns. Only GDN_NUM is editable, and the rest are filled from the
        // chosen note by DetailDataSetGdnNumColumnChangeListener.
        Column gdnNumColumn = new Column();
        gdnNumColumn.setModel("CSB_GDN.GDN_NUM");
        // Custom-editable, so the cell button opens the delivery note picker
        // (DetailDataSetGdnNumColumnCustomEditListener).
        gdnNumColumn.setCustomEditable(true);
        
        gdnNumColumn.addColumnChangeListener(new DetailDataSetGdnNumColumnChangeListener());
        gdnNumColumn.addColumnCustomEditListener(new DetailDataSetGdnNumColumnCustomEditListener());
        Column docDate1Column = new Column();
        // The note attributes below are copied from the selected delivery note and are read-only
        // in the grid.
        docDate1Column.setEditable(false);
        docDate1Column.setModel("STB.DOC_DATE");
        Column warehIdColumn1 = new Column();
        warehIdColumn1.setVisible(0);
        warehIdColumn1.setModel("STB.WAREH_ID");
        Column warehNumColumn1 = new Column();
        warehNumColumn1.setEditable(false);
        warehNumColumn1.setModel("WAREH.WAREH_NUM");
        Column warehNameColumn1 = new Column();
        warehNameColumn1.setEditable(false);
        warehNameColumn1.setModel("WAREH.WAREH_NAME");
        Column rcvUnitIdColumn1 = new Column();
        rcvUnitIdColumn1.setVisible(0);
        rcvUnitIdColumn1.setModel("GDN.RCV_UNIT_ID");
        Column rcvUnitCodeColumn = new Column();
        rcvUnitCodeColumn.setEditable(false);
        rcvUnitCodeColumn.setModel("RCV_UNIT.RCV_UNIT_CODE");
        Column rcvUnitNameColumn1 = new Column();
        rcvUnitNameColumn1.setEditable(false);
        rcvUnitNameColumn1.setModel("RCV_UNIT.RCV_UNIT_NAME");
        Column rcvWarehIdColumn1 = new Column();
        rcvWarehIdColumn1.setVisible(0);
        rcvWarehIdColumn1.setModel("GDN.RCV_WAREH_ID");
        Column rcvWarehCodeColumn1 = new Column();
        rcvWarehCodeColumn1.setEditable(false);
        rcvWarehCodeColumn1.setModel("RCV_WAREH.RCV_WAREH_CODE");
        Column rcvWarehNameColumn1 = new Column();
        rcvWarehNameColumn1.setEditable(false);
        rcvWarehNameColumn1.setModel("RCV_WAREH.RCV_WAREH_NAME");
        Column ttlQtyColumn = new Column();
        ttlQtyColumn.setEditable(false);
        ttlQtyColumn.setModel("STB.TTL_QTY");
        Column ttlBoxColumn = new Column();
        ttlBoxColumn.setEditable(false);
        ttlBoxColumn.setModel("STB.TTL_BOX");
        Column remarksColumn1 = new Column();
        remarksColumn1.setEditable(false);
        remarksColumn1.setModel("STB.REMARKS");
        // This order sets the grid's column order, with GDN_NUM first.
        detailDataSet.setColumns(new Column[] { gdnNumColumn, docDate1Column, warehIdColumn1, warehNumColumn1,
                warehNameColumn1, rcvUnitIdColumn1, rcvUnitCodeColumn, rcvUnitNameColumn1, rcvWarehIdColumn1,
                rcvWarehCodeColumn1, rcvWarehNameColumn1, ttlQtyColumn, ttlBoxColumn, remarksColumn1 });
        
        detailDataSet.open();
        // A double click on a note row opens that note through GdnNumMouseListener.
        detailTable.addMouseListener(new ConsignmentBillFrame.GdnNumMouseListener());
        
        
        // Box detail set. The input listener, the import action and the key columns in prepareData
        // rely on the names set here, above all BOX_CODE and BOX.
        boxDataSet = new StorageDataSet();
        Column boxCodeColumn = new Column();
        // The listener is added before setModel. It validates each entered box code against the
        // server and fills the hidden box attributes.
        boxCodeColumn.addColumnChangeListener(new ConsignmentBillFrame.BoxDataSetBoxCodeColumnChangeListener());
        boxCodeColumn.setModel("VWC_BOX.BOX_CODE");
        // BOX holds a quantity per code. The data collector import adds to it when the same code
        // arrives again.
        Column boxColumn = new Column();
        boxColumn.setVisible(0);
        boxColumn.setModel("STB_BOX.BOX");
        Column bxiEnabledColumn = new Column();
        bxiEnabledColumn.setVisible(0);
        bxiEnabledColumn.setModel("BOX.BXI_ENABLED");
        Column prodClsIdColumn = new Column();
        prodClsIdColumn.setVisible(0);
        prodClsIdColumn.setModel("BOX.PROD_CLS_ID");
        Column colorIdColumn = new Column();
        colorIdColumn.setModel("BOX.COLOR_ID");
        colorIdColumn.setVisible(0);
        Column editionColumn = new Column();
        editionColumn.setModel("PRODUCT.EDITION");
        editionColumn.setVisible(0);
        Column egnStrColumn = new Column();
        egnStrColumn.setVisible(0);
        egnStrColumn.setModel("BOX.EGN_STR");
        Column satIdColumn = new Column();
        satIdColumn.setVisible(0);
        satIdColumn.setModel("BOX.SAT_ID");
        // BOX_CODE comes first; it is the key column set for this set in prepareData.
        boxDataSet.setColumns(new Column[] {boxCodeColumn,boxColumn,bxiEnabledColumn,prodClsIdColumn,colorIdColumn,editionColumn,egnStrColumn,satIdColumn});
        boxDataSet.open();
        this.setTitle(DataModel.getDefault().getCaption("CSB"));
        this.formFooterPanel.setLayout(new BorderLayout());
        this.formPane.setResizeWeight(0D);
        // Ten 5-pixel minimum columns. Labels sit in columns 1, 4 and 7 and fields in 2, 5 and 8,
        // so columns 0, 3, 6 and 9 act as gaps. Rows 0, 2 and 4 hold widgets, and rows 1, 3 and 5
        // give spacing.
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        gridBagLayout1.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
        gridBagLayout1.rowHeights = new int[] { 5, 5, 5, 5, 5, 5 };
        this.masterPanel.setLayout(gridBagLayout1);
        // Sized in row heights so it scales with the font. At a row height of 16 pixels the list
        // asks for 192 by 160 pixels.
        this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 12, this.listTable
                .getRowHeight() * 10));
        // Footer totals layout: labels and values use columns 1-2 and 4-5, with 5-pixel gaps at
        // columns 0, 3 and 6.
        GridBagLayout gridBagLayout31 = new GridBagLayout();
        gridBagLayout31.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        this.footerExtendedPanel.setLayout(gridBagLayout31);
        // At a row height of 16 this is 512 by 208 pixels, room for about 13 rows.
        this.detailTablePane.setPreferredSize(new Dimension(this.detailTable.getRowHeight() * 32, this.detailTable
                .getRowHeight() * 13));
        csbNumLabel = new JLabel();
        csbNumLabel.setText(DataModel.getDefault().getLabel("CSB.CSB_NUM"));
        this.masterPanel.add(csbNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        csbNumField = new JdbTextField();
        csbNumField.setDataSet(masterDataSet);
        // Starts read-only. prepareData records in masterComponents whether DOC_NUMBER_EDITABLE
        // allows editing for "CSB".
        csbNumField.setEditable(false);
        csbNumField.setColumnName("CSB_NUM");
        csbNumField.setColumns(10);
        this.masterPanel.add(csbNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        docDateLabel = new JLabel();
        docDateLabel.setText(DataModel.getDefault().getLabel("CSB.DOC_DATE"));
        this.masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        docDatePicker = new JdbDatePicker();
        docDatePicker.setDataSet(masterDataSet);
        docDatePicker.setColumnName("DOC_DATE");
        docDatePicker.setEditable(false);
        ((JTextField) this.docDatePicker.getTextEditor()).setColumns(8);
        this.masterPanel.add(docDatePicker, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        fsclDateLabel = new JLabel();
        fsclDateLabel.setText(DataModel.getDefault().getLabel("CSB.FSCL_DATE"));
        this.masterPanel.add(fsclDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        fsclDatePicker = new JdbDatePicker();
        fsclDatePicker.setDataSet(masterDataSet);
        fsclDatePicker.setColumnName("FSCL_DATE");
        ((JTextField) this.fsclDatePicker.getTextEditor()).setColumns(8);
        this.masterPanel.add(fsclDatePicker, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // Row 2: the warehouse number with its find button, then the read-only warehouse name
        // spanning four grid columns.
        warehNumLabel = new JLabel();
        warehNumLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NUM"));
        this.masterPanel.add(warehNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 0, 0));
        warehNumPanel = new JPanel();
        warehNumPanel.setLayout(new BorderLayout());
        this.masterPanel.add(warehNumPanel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        warehNumField = new JdbTextField();
        warehNumField.setDataSet(masterDataSet);
        warehNumField.setColumnName("WAREH_NUM");
        warehNumPanel.add(warehNumField);
        warehNumButton = new JdbButton();
        warehNumButton.setDataSet(masterDataSet);
        warehNumButton.setColumnName("WAREH_NUM");
        warehNumButton.setMargin(new Insets(0, 0, 0, 0));
        // Icon loaded from the class path. The same find.png is used for the receiving unit,
        // address and forwarder buttons.
        warehNumButton.setIcon(new ImageIcon(this
                .getClass()
                .getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        warehNumPanel.add(warehNumButton, BorderLayout.EAST);
        warehNameLabel = new JLabel();
        warehNameLabel.setText(DataModel.getDefault().getLabel("WAREH.WAREH_NAME"));
        this.masterPanel.add(warehNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        warehNameField = new JdbTextField();
        warehNameField.setDataSet(masterDataSet);
        warehNameField.setColumnName("WAREH_NAME");
        warehNameField.setEditable(false);
        this.masterPanel.add(warehNameField, new GridBagConstraints(5, 2, 4, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // Row 4: bill source combo, then receiving unit number and name. The label uses the
        // activeCaption colour, like payedLabel, and like warehNumLabel when the warehouse is
        // required.
        csbSrcLabel = new JLabel();
        
        csbSrcLabel.setForeground(SystemColor.activeCaption);
        csbSrcLabel.setText(DataModel.getDefault().getLabel("CSB.CSB_SRC"));
        this.masterPanel.add(csbSrcLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        csbSrcComboBox = new JdbComboBox();
        csbSrcComboBox.setDataSet(masterDataSet);
        csbSrcComboBox.setColumnName("CSB_SRC_DESC");
        
        this.masterPanel.add(csbSrcComboBox, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        rcvUnitNumLabel = new JLabel();
        rcvUnitNumLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_NUM"));
        this.masterPanel.add(rcvUnitNumLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvUnitNumPanel = new JPanel();
        rcvUnitNumPanel.setLayout(new BorderLayout());
        this.masterPanel.add(rcvUnitNumPanel, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvUnitNumField = new JdbTextField();
        rcvUnitNumField.setDataSet(masterDataSet);
        rcvUnitNumField.setColumnName("RCV_UNIT_NUM");
        rcvUnitNumPanel.add(rcvUnitNumField);
        rcvUnitNumButton = new JdbButton();
        rcvUnitNumButton.setDataSet(masterDataSet);
        rcvUnitNumButton.setColumnName("RCV_UNIT_NUM");
        rcvUnitNumButton.setMargin(new Insets(0, 0, 0, 0));
        rcvUnitNumButton.setIcon(new ImageIcon(this
                .getClass()
                .getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        rcvUnitNumPanel.add(rcvUnitNumButton, BorderLayout.EAST);
        rcvUnitNameLabel = new JLabel();
        rcvUnitNameLabel.setText(DataModel.getDefault().getLabel("RCV_UNIT.RCV_UNIT_NAME"));
        this.masterPanel.add(rcvUnitNameLabel, new GridBagConstraints(7, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvUnitNameField = new JdbTextField();
        rcvUnitNameField.setDataSet(masterDataSet);
        rcvUnitNameField.setColumnName("RCV_UNIT_NAME");
        rcvUnitNameField.setEditable(false);
        this.masterPanel.add(rcvUnitNameField, new GridBagConstraints(8, 4, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        // Box tab, added to detailPane after the tabs the base frame created. showRowStatus
        // enables it only when CSB_SRC is "BOX".
        boxPanel = new JPanel();
        boxPanel.setLayout(new BorderLayout());
        this.detailPane.addTab(DataModel.getDefault().getCaption("BOX_INFO"), null, boxPanel, null);
        // The toolbar title is built from the TOOL_BAR_OF pattern with the BOX caption as its
        // argument.
        boxToolBar = new JToolBar(MessageFormat.format(DataModel
                .getDefault()
                .getCaption(
                "TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("BOX")));
        boxPanel.add(boxToolBar, BorderLayout.PAGE_START);
        boxNewButton = new JButton();
        boxNewButton.setAction(boxNewAction);
        // setAction copies the action's NAME into the button text. Clearing it leaves an icon-only
        // button, with SHORT_DESCRIPTION as the tooltip.
        boxNewButton.setText("");
        boxToolBar.add(boxNewButton);
        boxDeleteButton = new JButton();
        boxDeleteButton.setAction(boxDeleteAction);
        boxDeleteButton.setText("");
        boxToolBar.add(boxDeleteButton);
        boxClearButton = new JButton();
        boxClearButton.setAction(boxClearAction);
        boxClearButton.setText("");
        boxToolBar.add(boxClearButton);
        boxToolBar.addSeparator();
        boxImportButton = new JButton();
        boxImportButton.setAction(boxImportFromDcAction);
        boxImportButton.setText("");
        boxToolBar.add(boxImportButton);
        boxToolBar.addSeparator();
        // Ticking the box shows the assisted-input panel, and unticking hides it.
        boxAssisInputCheckBox = new JCheckBox();
        boxAssisInputCheckBox.addItemListener(new ConsignmentBillFrame.BoxAssisInputCheckItemListener());
        boxAssisInputCheckBox.setText(DataModel.getDefault().getCaption("ASSISTANCE_INPUT"));
        boxToolBar.add(boxAssisInputCheckBox);
        // Bottom strip of the box tab: input holder at NORTH, an empty panel in the centre and the
        // row count at EAST.
        boxRightPanel = new JPanel();
        boxRightPanel.setLayout(new BorderLayout());
        boxPanel.add(boxRightPanel, BorderLayout.PAGE_END);
        boxRightInnerPanel = new JPanel();
        boxRightPanel.add(boxRightInnerPanel);
        boxCountPanel = new JPanel();
        boxRightPanel.add(boxCountPanel, BorderLayout.EAST);
        lineCountLabel = new JLabel();
        lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
        boxCountPanel.add(lineCountLabel);
        lineCountValueLabel = new JLabel();
        lineCountValueLabel.setText("0");
        boxCountPanel.add(lineCountValueLabel);
        boxTableScrollPane = new TableScrollPane();
        boxPanel.add(boxTableScrollPane, BorderLayout.CENTER);
        boxTable = new JdbTable();
       
        boxTable.setName("boxTable");
        boxTable.setDataSet(boxDataSet);
        // A double click opens the box through BoxTableMouseListener.
        boxTable.addMouseListener(new ConsignmentBillFrame.BoxTableMouseListener());
        boxTableScrollPane.setViewportView(boxTable);
        // Same preferred size as the delivery-note grid, 32 by 13 row heights.
        boxTableScrollPane.setPreferredSize(new Dimension(boxTable.getRowHeight() * 32, boxTable.getRowHeight() * 13));
        boxInputHolderPanel = new JPanel();
        boxInputHolderPanel.setLayout(new BorderLayout());
        boxRightPanel.add(boxInputHolderPanel, BorderLayout.NORTH);

        // Added hidden. BoxAssisInputCheckItemListener makes it visible.
        boxInputPanel = new BoxInputPanel();
        boxInputHolderPanel.add(boxInputPanel, BorderLayout.SOUTH);
        boxInputPanel.setVisible(false);

        basicInfoPanel = new JPanel();
        GridBagLayout gridBagLayout35 = new GridBagLayout();
        // Field columns 2, 5 and 8 have weight 1.0 and share any extra width equally, while label
        // and gap columns keep their size. rowHeights alternate 5-pixel gaps with the widget rows
        // 1, 3, ..., 15.
        gridBagLayout35.columnWeights = new double[] { 0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0, 0.0, 1.0, 0.0 };
        gridBagLayout35.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
        gridBagLayout35.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        basicInfoPanel.setLayout(gridBagLayout35);
        this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"), null, basicInfoPanel, null);
        rcvWarehCodeLabel = new JLabel();
        rcvWarehCodeLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_CODE"));
        basicInfoPanel.add(rcvWarehCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // Receiving warehouse code and name are shown read-only.
        rcvWarehCodeField = new JdbTextField();
        rcvWarehCodeField.setEditable(false);
        rcvWarehCodeField.setDataSet(masterDataSet);
        rcvWarehCodeField.setColumnName("RCV_WAREH_CODE");
        basicInfoPanel.add(rcvWarehCodeField, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvWarehNameLabel = new JLabel();
        rcvWarehNameLabel.setText(DataModel.getDefault().getLabel("RCV_WAREH.RCV_WAREH_NAME"));
        basicInfoPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvWarehNameField = new JdbTextField();
        rcvWarehNameField.setEditable(false);
        rcvWarehNameField.setDataSet(masterDataSet);
        rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
        basicInfoPanel.add(rcvWarehNameField, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        payedLabel = new JLabel();
        payedLabel.setForeground(SystemColor.activeCaption);
        payedLabel.setText(DataModel.getDefault().getLabel("CSB.PAYED"));
        basicInfoPanel.add(payedLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        payedComboBox = new JdbComboBox();
        payedComboBox.setDataSet(masterDataSet);
        payedComboBox.setColumnName("PAYED_DESC");
        // An empty prototype keeps the combo from sizing itself to its longest description.
        payedComboBox.setPrototypeDisplayValue("");
        basicInfoPanel.add(payedComboBox, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // Rows 3 to 7 hold the receiving address: postcode, province and city, then district and
        // full address, then receiver name and phone. Only the postcode, province, city, district
        // and address fields can be locked by ADDRESS_MANUAL_EDITING_DISABLED.
        rcvPstdLabel = new JLabel();
        rcvPstdLabel.setText(DataModel.getDefault().getLabel("CSB.RCV_PSTD"));
        basicInfoPanel.add(rcvPstdLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvPstdField = new JdbTextField();
        rcvPstdField.setDataSet(masterDataSet);
        rcvPstdField.setColumnName("RCV_PSTD");
        basicInfoPanel.add(rcvPstdField, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvPvnLabel = new JLabel();
        rcvPvnLabel.setText(DataModel.getDefault().getLabel("CSB.RCV_PVN"));
        basicInfoPanel.add(rcvPvnLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvPvnField = new JdbTextField();
        rcvPvnField.setDataSet(masterDataSet);
        rcvPvnField.setColumnName("RCV_PVN");
        basicInfoPanel.add(rcvPvnField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvCtyLabel = new JLabel();
        rcvCtyLabel.setText(DataModel.getDefault().getLabel("CSB.RCV_CTY"));
        basicInfoPanel.add(rcvCtyLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvCtyField = new JdbTextField();
        rcvCtyField.setDataSet(masterDataSet);
        rcvCtyField.setColumnName("RCV_CTY");
        basicInfoPanel.add(rcvCtyField, new GridBagConstraints(8, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvDistLabel = new JLabel();
        rcvDistLabel.setText(DataModel.getDefault().getLabel("CSB.RCV_DIST"));
        basicInfoPanel.add(rcvDistLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvDistField = new JdbTextField();
        rcvDistField.setDataSet(masterDataSet);
        rcvDistField.setColumnName("RCV_DIST");
        basicInfoPanel.add(rcvDistField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // The phone field is added before its label. Both go to row 7, the field at column 5 and
        // the label at column 4.
        rcvTelNumField = new JdbTextField();
        rcvTelNumField.setDataSet(masterDataSet);
        rcvTelNumField.setColumnName("RCV_TEL_NUM");
        basicInfoPanel.add(rcvTelNumField, new GridBagConstraints(5, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvAddrLabel = new JLabel();
        rcvAddrLabel.setText(DataModel.getDefault().getLabel("CSB.RCV_ADDR"));
        basicInfoPanel.add(rcvAddrLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvAddrPanel = new JPanel();
        rcvAddrPanel.setLayout(new BorderLayout());
        // Spans columns 5 to 8, so the address field and its button take the rest of row 5.
        basicInfoPanel.add(rcvAddrPanel, new GridBagConstraints(5, 5, 4, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvAddrField = new JdbTextField();
        rcvAddrField.setDataSet(masterDataSet);
        rcvAddrField.setColumnName("RCV_ADDR");
        rcvAddrPanel.add(rcvAddrField, BorderLayout.CENTER);
        // Bound to RCV_ADDR, whose column has the custom-edit listener that opens either the unit
        // address dialog or the free address editor.
        rcvAddrButton = new JdbButton();
        rcvAddrButton.setMargin(new Insets(0, 0, 0, 0));
        rcvAddrButton.setIcon(new ImageIcon(this
                .getClass()
                .getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        rcvAddrButton.setDataSet(masterDataSet);
        rcvAddrButton.setColumnName("RCV_ADDR");
        rcvAddrPanel.add(rcvAddrButton, BorderLayout.EAST);
        
        
        rcvTelNumLabel = new JLabel();
        rcvTelNumLabel.setText(DataModel.getDefault().getLabel("CSB.RCV_TEL_NUM"));
        basicInfoPanel.add(rcvTelNumLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvrNameLabel = new JLabel();
        rcvrNameLabel.setText(DataModel.getDefault().getLabel("CSB.RCVR_NAME"));
        basicInfoPanel.add(rcvrNameLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvrNameField = new JdbTextField();
        rcvrNameField.setDataSet(masterDataSet);
        rcvrNameField.setColumnName("RCVR_NAME");
        basicInfoPanel.add(rcvrNameField, new GridBagConstraints(2, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // Row 9: forwarder number with find button and a four-column name. Row 11: forwarder
        // phone, forwarder's bill number and delivery method.
        fwdrNumLabel = new JLabel();
        fwdrNumLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NUM"));
        basicInfoPanel.add(fwdrNumLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        fwdrNumPanel = new JPanel();
        fwdrNumPanel.setLayout(new BorderLayout());
        basicInfoPanel.add(fwdrNumPanel, new GridBagConstraints(2, 9, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        fwdrNumField = new JdbTextField();
        fwdrNumField.setDataSet(masterDataSet);
        fwdrNumField.setColumnName("FWDR_NUM");
        fwdrNumPanel.add(fwdrNumField);
        fwdrNumButton = new JdbButton();
        fwdrNumButton.setDataSet(masterDataSet);
        fwdrNumButton.setColumnName("FWDR_NUM");
        fwdrNumButton.setMargin(new Insets(0, 0, 0, 0));
        fwdrNumButton.setIcon(new ImageIcon(this
                .getClass()
                .getClassLoader()
                .getResource("com/jalratro/workbench/resources/buttons/find.png")));
        fwdrNumPanel.add(fwdrNumButton, BorderLayout.EAST);
        fwdrNameLabel = new JLabel();
        fwdrNameLabel.setText(DataModel.getDefault().getLabel("FORWARDER.FWDR_NAME"));
        basicInfoPanel.add(fwdrNameLabel, new GridBagConstraints(4, 9, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        fwdrNameField = new JdbTextField();
        fwdrNameField.setEditable(false);
        fwdrNameField.setDataSet(masterDataSet);
        fwdrNameField.setColumnName("FWDR_NAME");
        basicInfoPanel.add(fwdrNameField, new GridBagConstraints(5, 9, 4, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        fwdrTelNumLabel = new JLabel();
        fwdrTelNumLabel.setText(DataModel.getDefault().getLabel("CSB.FWDR_TEL_NUM"));
        basicInfoPanel.add(fwdrTelNumLabel, new GridBagConstraints(1, 11, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        fwdrTelNumField = new JdbTextField();
        fwdrTelNumField.setDataSet(masterDataSet);
        fwdrTelNumField.setColumnName("FWDR_TEL_NUM");
        basicInfoPanel.add(fwdrTelNumField, new GridBagConstraints(2, 11, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        fwdrCsbNumLabel = new JLabel();
        fwdrCsbNumLabel.setText(DataModel.getDefault().getLabel("CSB.FWDR_CSB_NUM"));
        basicInfoPanel.add(fwdrCsbNumLabel, new GridBagConstraints(4, 11, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        fwdrCsbNumField = new JdbTextField();
        fwdrCsbNumField.setDataSet(masterDataSet);
        fwdrCsbNumField.setColumnName("FWDR_CSB_NUM");
        basicInfoPanel.add(fwdrCsbNumField, new GridBagConstraints(5, 11, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        delivMthdLabel = new JLabel();
        delivMthdLabel.setText(DataModel.getDefault().getLabel("CSB.DELIV_MTHD"));
        basicInfoPanel.add(delivMthdLabel, new GridBagConstraints(7, 11, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        delivMthdComboBox = new JdbComboBox();
        delivMthdComboBox.setDataSet(masterDataSet);
        delivMthdComboBox.setColumnName("DELIV_MTHD_DESC");
        // Same empty prototype as the payed combo.
        delivMthdComboBox.setPrototypeDisplayValue("");
        basicInfoPanel.add(delivMthdComboBox, new GridBagConstraints(8, 11, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // Row 13: weight, pack quantity and volume. WEIGHT and PACK_QTY are the columns summed in
        // the footer.
        weightLabel = new JLabel();
        weightLabel.setText(DataModel.getDefault().getLabel("CSB.WEIGHT"));
        basicInfoPanel.add(weightLabel, new GridBagConstraints(1, 13, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        weightField = new JdbTextField();
        weightField.setColumns(12);
        weightField.setDataSet(masterDataSet);
        weightField.setColumnName("WEIGHT");
        basicInfoPanel.add(weightField, new GridBagConstraints(2, 13, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        packQtyLabel = new JLabel();
        packQtyLabel.setText(DataModel.getDefault().getLabel("CSB.PACK_QTY"));
        basicInfoPanel.add(packQtyLabel, new GridBagConstraints(4, 13, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        packQtyField = new JdbTextField();
        packQtyField.setDataSet(masterDataSet);
        packQtyField.setColumnName("PACK_QTY");
        basicInfoPanel.add(packQtyField, new GridBagConstraints(5, 13, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        volumeLabel = new JLabel();
        volumeLabel.setText(DataModel.getDefault().getLabel("CSB.VOLUME"));
        basicInfoPanel.add(volumeLabel, new GridBagConstraints(7, 13, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        volumeField = new JdbTextField();
        volumeField.setDataSet(masterDataSet);
        volumeField.setColumnName("VOLUME");
        basicInfoPanel.add(volumeField, new GridBagConstraints(8, 13, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // Row 15: freight, delivery time and ETA. The two times use date-time pickers 10
        // characters wide.
        freightLabel = new JLabel();
        freightLabel.setText(DataModel.getDefault().getLabel("CSB.FREIGHT"));
        basicInfoPanel.add(freightLabel, new GridBagConstraints(1, 15, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        freightField = new JdbTextField();
        freightField.setDataSet(masterDataSet);
        freightField.setColumnName("FREIGHT");
        basicInfoPanel.add(freightField, new GridBagConstraints(2, 15, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        delivTimeLabel = new JLabel();
        delivTimeLabel.setText(DataModel.getDefault().getLabel("CSB.DELIV_TIME"));
        basicInfoPanel.add(delivTimeLabel, new GridBagConstraints(4, 15, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        delivTimePicker = new JdbDateTimePicker();
        ((JTextField) this.delivTimePicker.getTextEditor()).setColumns(10);
        delivTimePicker.setDataSet(masterDataSet);
        delivTimePicker.setColumnName("DELIV_TIME");
        basicInfoPanel.add(delivTimePicker, new GridBagConstraints(5, 15, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        etaLabel = new JLabel();
        etaLabel.setText(DataModel.getDefault().getLabel("CSB.ETA"));
        basicInfoPanel.add(etaLabel, new GridBagConstraints(7, 15, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        etaPicker = new JdbDateTimePicker();
        ((JTextField) this.etaPicker.getTextEditor()).setColumns(10);
        etaPicker.setDataSet(masterDataSet);
        etaPicker.setColumnName("ETA");
        basicInfoPanel.add(etaPicker, new GridBagConstraints(8, 15, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // Takes the spare height (weighty 1.0) in the last row, so the form rows stay at the top
        // of the tab.
        basicInfoFillerPanel = new JPanel();
        basicInfoPanel.add(basicInfoFillerPanel, new GridBagConstraints(1, 16, 1, 1, 0.0, 1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        basicInfoFillerPanel.setLayout(new BorderLayout(0, 0));
        // Other-info tab: fiscal units, then operation, check and execution times, then EFFECTIVE.
        // Every field on this tab is made read-only.
        otherInfoPanel = new JPanel();
        GridBagLayout gridBagLayout39 = new GridBagLayout();
        gridBagLayout39.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5 };
        gridBagLayout39.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        otherInfoPanel.setLayout(gridBagLayout39);
        this.detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"), null, otherInfoPanel, null);
        fsclUnitCodeLabel = new JLabel();
        fsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_CODE"));
        otherInfoPanel.add(fsclUnitCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // Filled by the warehouse validate, from the warehouse's fiscal unit or, when it has none,
        // from the bill's owner unit.
        fsclUnitCodeField = new JdbTextField();
        fsclUnitCodeField.setEditable(false);
        fsclUnitCodeField.setDataSet(masterDataSet);
        fsclUnitCodeField.setColumnName("FSCL_UNIT_CODE");
        otherInfoPanel.add(fsclUnitCodeField, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        fsclUnitNameLabel = new JLabel();
        fsclUnitNameLabel.setText(DataModel.getDefault().getLabel("FSCL_UNIT.FSCL_UNIT_NAME"));
        otherInfoPanel.add(fsclUnitNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        fsclUnitNameField = new JdbTextField();
        fsclUnitNameField.setEditable(false);
        fsclUnitNameField.setDataSet(masterDataSet);
        fsclUnitNameField.setColumnName("FSCL_UNIT_NAME");
        otherInfoPanel.add(fsclUnitNameField, new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvFsclUnitCodeLabel = new JLabel();
        rcvFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_CODE"));
        otherInfoPanel.add(rcvFsclUnitCodeLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // The receiving fiscal unit is only displayed here.
        rcvFsclUnitCodeField = new JdbTextField();
        rcvFsclUnitCodeField.setEditable(false);
        rcvFsclUnitCodeField.setDataSet(masterDataSet);
        rcvFsclUnitCodeField.setColumnName("RCV_FSCL_UNIT_CODE");
        otherInfoPanel.add(rcvFsclUnitCodeField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvFsclUnitNameLabel = new JLabel();
        rcvFsclUnitNameLabel.setText(DataModel.getDefault().getLabel("RCV_FSCL_UNIT.RCV_FSCL_UNIT_NAME"));
        otherInfoPanel.add(rcvFsclUnitNameLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        rcvFsclUnitNameField = new JdbTextField();
        rcvFsclUnitNameField.setEditable(false);
        rcvFsclUnitNameField.setDataSet(masterDataSet);
        rcvFsclUnitNameField.setColumnName("RCV_FSCL_UNIT_NAME");
        otherInfoPanel.add(rcvFsclUnitNameField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        opTimeLabel = new JLabel();
        opTimeLabel.setText(DataModel.getDefault().getLabel("CSB.OP_TIME"));
        otherInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        opTimeField = new JdbTextField();
        opTimeField.setColumns(12);
        opTimeField.setEditable(false);
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setColumnName("OP_TIME");
        otherInfoPanel.add(opTimeField, new GridBagConstraints(2, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        chkTimeLabel = new JLabel();
        chkTimeLabel.setText(DataModel.getDefault().getLabel("CSB.CHK_TIME"));
        otherInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        chkTimeField = new JdbTextField();
        chkTimeField.setColumns(12);
        chkTimeField.setEditable(false);
        chkTimeField.setDataSet(masterDataSet);
        chkTimeField.setColumnName("CHK_TIME");
        otherInfoPanel.add(chkTimeField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        execTimeLabel = new JLabel();
        execTimeLabel.setText(DataModel.getDefault().getLabel("CSB.EXEC_TIME"));
        otherInfoPanel.add(execTimeLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        execTimeField = new JdbTextField();
        execTimeField.setColumns(12);
        execTimeField.setEditable(false);
        execTimeField.setDataSet(masterDataSet);
        execTimeField.setColumnName("EXEC_TIME");
        otherInfoPanel.add(execTimeField, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        effectiveLabel = new JLabel();
        effectiveLabel.setText(DataModel.getDefault().getLabel("CSB.EFFECTIVE"));
        otherInfoPanel.add(effectiveLabel, new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        effectiveField = new JdbTextField();
        effectiveField.setColumns(12);
        effectiveField.setEditable(false);
        effectiveField.setDataSet(masterDataSet);
        // Shows the description, not the EFFECTIVE code.
        effectiveField.setColumnName("EFFECTIVE_DESC");
        otherInfoPanel.add(effectiveField, new GridBagConstraints(2, 9, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // Filler spanning four columns with weight 1.0 both ways, which pushes the fields to the
        // top left.
        otherInfoFillerPanel = new JPanel();
        otherInfoFillerPanel.setLayout(new BorderLayout());
        otherInfoPanel.add(otherInfoFillerPanel, new GridBagConstraints(1, 10, 4, 2, 1.0, 1.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        // Remarks tab, with its caption taken from "CSB.REMARKS".
        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        this.detailPane.addTab(DataModel.getDefault().getCaption("CSB.REMARKS"), null, remarksPanel, null);
        remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);
        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(masterDataSet);
        remarksArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksArea);
        // Footer left: the progress description, then the red suspend and cancel markers. prepared
        // hides the markers and showRowStatus shows them per row.
        footerLeftPanel = new JPanel();
        this.formFooterPanel.add(footerLeftPanel, BorderLayout.WEST);
        progressDescLabel = new JdbLabel();
        footerLeftPanel.add(progressDescLabel);
        progressDescLabel.setDataSet(masterDataSet);
        progressDescLabel.setColumnName("PROGRESS_DESC");
        suspendLabel = new JLabel();
        suspendLabel.setForeground(SystemColor.RED);
        footerLeftPanel.add(suspendLabel);
        suspendLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
        cancelLabel = new JLabel();
        cancelLabel.setForeground(SystemColor.RED);
        footerLeftPanel.add(cancelLabel);
        cancelLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
        footerRightPanel = new JPanel();
        GridBagLayout gridBagLayout33 = new GridBagLayout();
        gridBagLayout33.rowHeights = new int[] { 5, 5, 5 };
        // Nineteen 5-pixel minimum columns. Caption, number and name sit at columns 1-2-4 for the
        // operator, 6-7-9 for the checker and 11-12-14 for the executor.
        gridBagLayout33.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
        footerRightPanel.setLayout(gridBagLayout33);
        this.formFooterPanel.add(footerRightPanel, BorderLayout.EAST);
        oprLabel = new JLabel();
        footerRightPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        oprLabel.setText(DataModel.getDefault().getLabel("OPR"));
        oprNumLabel = new JdbLabel();
        oprNumLabel.setDataSet(masterDataSet);
        oprNumLabel.setColumnName("OPR_NUM");
        footerRightPanel.add(oprNumLabel, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel = new JdbLabel();
        footerRightPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        oprNameLabel.setDataSet(masterDataSet);
        oprNameLabel.setColumnName("OPR_NAME");
        chkrLabel = new JLabel();
        footerRightPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));
        // Checker number label, held only in this local variable. Its binding to CHKR_NUM keeps it
        // up to date.
        JdbLabel horseDesignatorLabel1 = new JdbLabel();
        horseDesignatorLabel1.setDataSet(masterDataSet);
        horseDesignatorLabel1.setColumnName("CHKR_NUM");
        footerRightPanel.add(horseDesignatorLabel1, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        chkrNameLabel = new JdbLabel();
        footerRightPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        chkrNameLabel.setDataSet(masterDataSet);
        chkrNameLabel.setColumnName("CHKR_NAME");
        extrLabel = new JLabel();
        footerRightPanel.add(extrLabel, new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        extrLabel.setText(DataModel.getDefault().getLabel("EXTR"));
        extrNumLabel = new JdbLabel();
        extrNumLabel.setDataSet(masterDataSet);
        extrNumLabel.setColumnName("EXTR_NUM");
        footerRightPanel.add(extrNumLabel, new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        extrNameLabel = new JdbLabel();
        footerRightPanel.add(extrNameLabel, new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        extrNameLabel.setDataSet(masterDataSet);
        extrNameLabel.setColumnName("EXTR_NAME");
        JLabel totalPackQtyLabel = new JLabel();
        // TOTAL_VALUE is a pattern that takes the field label as its argument.
        totalPackQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getCaption("TOTAL_VALUE"), DataModel
                .getDefault()
                .getLabel("CSB.PACK_QTY")));
        footerExtendedPanel.add(totalPackQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        JdbLabel ttlPackQtyLabel = new JdbLabel();
        // "0" shows until the aggregate column supplies a value.
        ttlPackQtyLabel.setText("0");
        ttlPackQtyLabel.setDataSet(masterDataSet);
        ttlPackQtyLabel.setColumnName("TTL_PACK_QTY_SUM");
        footerExtendedPanel.add(ttlPackQtyLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        JLabel totalWeightLabel = new JLabel();
        totalWeightLabel.setText(MessageFormat.format(DataModel.getDefault().getCaption("TOTAL_VALUE"), DataModel
                .getDefault()
                .getLabel("CSB.WEIGHT")));
        footerExtendedPanel.add(totalWeightLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        JdbLabel ttlWeightLabel = new JdbLabel();
        ttlWeightLabel.setText("0");
        ttlWeightLabel.setDataSet(masterDataSet);
        ttlWeightLabel.setColumnName("TTL_WEIGHT_SUM");
        footerExtendedPanel.add(ttlWeightLabel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // The filler takes the extra width (weightx 1.0), so the totals stay on the left.
        JPanel footerExtendedFillerPanel = new JPanel();
        footerExtendedPanel.add(footerExtendedFillerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        confirmMenuItem = new JMenuItem();
        confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
        // setAction copies the action's NAME into the item, so the text shown is the action's own
        // caption.
        confirmMenuItem.setAction(confirmAction);
        this.extOpMenu.add(confirmMenuItem);
        redoMenuItem = new JMenuItem();
        redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        redoMenuItem.setAction(redoAction);
        this.extOpMenu.add(redoMenuItem);
        this.extOpMenu.addSeparator();
        checkMenuItem = new JMenuItem();
        checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
        checkMenuItem.setAction(checkAction);
        this.extOpMenu.add(checkMenuItem);
        uncheckMenuItem = new JMenuItem();
        uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
        uncheckMenuItem.setAction(uncheckAction);
        this.extOpMenu.add(uncheckMenuItem);
        this.extOpMenu.addSeparator();
        consignMenuItem = new JMenuItem();
        consignMenuItem.setText(DataModel.getDefault().getCaption("CONSIGN"));
        consignMenuItem.setAction(consignAction);
        this.extOpMenu.add(consignMenuItem);
        unconsignMenuItem = new JMenuItem();
        // Same REVERSE_ACTION pattern as UnconsignAction's name.
        unconsignMenuItem.setText(MessageFormat.format(DataModel
                .getDefault()
                .getCaption("REVERSE_ACTION"),
                DataModel.getDefault().getCaption("CONSIGN")));
        unconsignMenuItem.setAction(unconsignAction);
        this.extOpMenu.add(unconsignMenuItem);
        this.extOpMenu.addSeparator();
        suspendMenuItem = new JMenuItem();
        suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
        suspendMenuItem.setAction(suspendAction);
        this.extOpMenu.add(suspendMenuItem);
        resumeMenuItem = new JMenuItem();
        resumeMenuItem.setAction(resumeAction);
        resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
        this.extOpMenu.add(resumeMenuItem);
        this.extOpMenu.addSeparator();
        abolishMenuItem = new JMenuItem();
        abolishMenuItem.setAction(abolishAction);
        abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
        this.extOpMenu.add(abolishMenuItem);
        this.detailToolBar.addSeparator();
        dtlPrintButton = new JButton();
        // Icon-only, like the box toolbar buttons.
        dtlPrintButton.setAction(dtlPrintAction);
        dtlPrintButton.setText("");
        this.detailToolBar.add(dtlPrintButton);

        detailPopupMenu = new JPopupMenu();
        // The helper is empty, so the popup menu is created but never attached to the button.
        installPopupMenu(dtlPrintButton, detailPopupMenu);
    }

    private static void installPopupMenu(Component c, final JPopupMenu popupMenu) {
    }

    /**
     * Registers the box set as a second detail set, so the base frame drives its new, delete and
     * clear actions and its row count label.
     */
    @Override
    protected void linkDetailDataSets() {
        // super runs first, so boxDataSet is registered after the base frame's detail set.
        // buildReportDataSource counts on that order.
        super.linkDetailDataSets();
        detailDataSets.add(boxDataSet);
        // The base frame enables and runs these box actions the same way as its own detail
        // actions.
        detailNewActions.put(boxDataSet, boxNewAction);
        detailDeleteActions.put(boxDataSet, boxDeleteAction);
        detailClearActions.put(boxDataSet, boxClearAction);
        detailRowCountLabels.put(boxDataSet, lineCountValueLabel);
    }
    
    /**
     * Runs off the UI thread. It loads the code tables and the system parameters that shape this
     * frame, and prepared() applies the result.
     */
    protected Object prepareData() throws Exception {
        this.entityClass = ConsignmentBill.class;
        // A bill is identified by owner unit plus bill number. Detail rows are keyed by delivery
        // note number or box code.
        this.keyColumns = new String[] { "UNIT_ID", "CSB_NUM" };
        this.detailKeyColumns.put(this.detailDataSet, new String[] { "GDN_NUM" });
        this.detailKeyColumns.put(boxDataSet, new String[] { "BOX_CODE" });
        try {
            // A missing or non-numeric parameter leaves the filter default at -1, which turns off
            // the default date range.
            this.defaultDaysInDocFilter = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) {
        }
        // Four code tables fetched in one go. prepared reads the array by position.
        RecordSet[] sets = new RecordSet[] { SysCodeHelper.getRecordSet("BOOLEAN"),
                SysCodeHelper.getRecordSet("CSB_PROG"), SysCodeHelper.getRecordSet("DELIV_MTHD"),
                SysCodeHelper.getRecordSet("CSB_SRC") };
        // BoolStr turns the parameter text into a boolean.
        this.multiWarehouseEnabled = BoolStr.getBoolean(SysParameterHelper
                .getValue("MULTI_WAREHOUSE_CONSIGNMENT_ENABLED"));
        // The bill number field is editable only if the DOC_NUMBER_EDITABLE pattern table says so
        // for "CSB".
        this.masterComponents.put(this.csbNumField, Boolean.valueOf(BoolStr.getBoolean(new PatternedCodeTable(
                SysParameterHelper.getValue("DOC_NUMBER_EDITABLE")).get(new String[] { "CSB" }, null))));
        // Device and format file are looked up under "DOC_DTL" and "DOC_BOX". An empty or missing
        // entry leaves box import disabled.
        this.dataCollectorDevice = new PatternedCodeTable(SysParameterHelper.getValue("DATA_COLLECTOR_DEVICE")).get(
                new String[] { "DOC_DTL" }, null);
        this.dataCollectorFormatFile = new PatternedCodeTable(SysParameterHelper
                .getValue("DATA_COLLECTOR_FORMAT_FILE")).get(new String[] { "DOC_BOX" }, null);
        // Looked up for "CSB", and passed to boxInputPanel in prepared.
        this.boxInputFreezeAtWrong = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
                .getValue("BOX_INPUT_LOCKED_AT_WRONG_FORMULA")).get(new String[] { "CSB" }, null));
        this.transportPrivilegeField = SysParameterHelper.getValue("TRANSPORT_DATA_PRIVILEGE_FIELD");
        // An empty parameter falls back to warehouse-based data privilege.
        if (this.transportPrivilegeField.length() == 0) {
            this.transportPrivilegeField = "WAREHOUSE";
        }
        this.addressManualEditingDisabled = BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
                .getValue("ADDRESS_MANUAL_EDITING_DISABLED")).get(new String[] { "CSB" }, null));
        // Only built here. The receiving address listener queries it by unit type.
        this.unitMultiAddressTable = new PatternedCodeTable(SysParameterHelper
                .getValue("UNIT_MULTI_ADDRESS_ENABLED"));
        // Only the code tables travel through the return value. The parameter results are already
        // stored in fields.
        return sets;
    }

    /**
     * Runs on the UI thread with the RecordSet[] built in prepareData. The array order must match
     * the order there: BOOLEAN, CSB_PROG, DELIV_MTHD, CSB_SRC.
     */
    protected void prepared(Object data) {
        RecordSet[] sets = (RecordSet[]) data;
        DataSetHelper.loadFromRecordSet(this.booleanDataSet, sets[0]);
        DataSetHelper.loadFromRecordSet(this.progressDataSet, sets[1]);
        DataSetHelper.loadFromRecordSet(this.delivMthdDataSet, sets[2]);
        DataSetHelper.loadFromRecordSet(this.csbSrcDataSet, sets[3]);
        // Both markers start hidden, and showRowStatus shows them per row.
        this.suspendLabel.setVisible(false);
        this.cancelLabel.setVisible(false);

        // The warehouse label is highlighted as a required field only when multi-warehouse bills
        // are off. This matches validateMaster.
        if (!this.multiWarehouseEnabled) {
            warehNumLabel.setForeground(SystemColor.activeCaption);
        }
        // Under warehouse-based privilege, the list filter is limited to warehouses and receiving
        // units the user may view bills for.
        if (this.transportPrivilegeField.equals("WAREHOUSE") || this.transportPrivilegeField.equals("CPD_UNIT AND WAREHOUSE")) {
            // Both variables carry the privilege name "CONSIGNMENT_BILL_VIEW" for the filter
            // panel.
            this.dataSetFilterPanel.getVariables().put("PRIV_WAREH", "CONSIGNMENT_BILL_VIEW");
            this.dataSetFilterPanel.getVariables().put("PRIV_RCV_UNIT", "CONSIGNMENT_BILL_VIEW");
        }
        // The base detail tab is renamed to the delivery note caption.
        this.detailPane.setTitleAt(this.detailPane.indexOfComponent(this.detailPanel), DataModel.getDefault()
                .getCaption("GDN"));

        String listFile = null;
        try {
            // A failed lookup is swallowed and leaves listFile null.
            listFile = ReportBuilder.defaultListFileGetter.getListFile("GDN");
        } catch (Exception e) {
        }
        // Printing delivery notes is wired up only when a list file for "GDN" is configured.
        // Otherwise printListener stays null and the print button does nothing.
        if (listFile != null) {
            // The listener combines the print button, the list file, a builder that supplies
            // params and data for one note, and a controller that walks the selected notes.
            this.dtlPrintAction.printListener = Report.buildReportAction(this.dtlPrintButton, listFile, new Report.Builder() {
                public void build(String reportName, VariantHolder<HashMap<String, Object>> params, VariantHolder<Object> data) {
                    // reportResults holds {data, params} from the worker below. buildData fills its
                    // fourth argument (there named data) with the params, so index 0 is the params.
                    HashMap map = (HashMap)reportResults[0];
                    VariantHolder errorHolder = new VariantHolder();
                    // Each note is registered for printing before its report is built. A refusal
                    // throws with the server's message, and that note is not printed.
                    if (!DocPrintHelper.register("GDN", (BigDecimal)map.get("UNIT_ID"), (String)map.get("GDN_NUM"), errorHolder)) {
                        throw new RuntimeException((String)errorHolder.value);
                    }
                    params.value = map;
                    data.value = reportResults[1];
                }
            }, new Report.Controller() {
                // Prints the selected delivery notes one at a time. Each finished print restarts
                // the same worker with the next index, so data is fetched lazily, one row per
                // round.
                public void execute(final Report.Executor executor) {
                    // Captured once per print run, so later changes of selection do not affect it.
                    final int[] selectedRows = detailTable.getSelectedRows();
                    if (selectedRows.length == 0) {
                        return;
                    }
                    // Shared by work() and hook(). It holds the index into selectedRows of the
                    // note being printed.
                    final VariantHolder indexHolder = new VariantHolder();
                    worker.setWorker(new WireWorker.Worker() {
                        public Object work() throws Throwable {
                            detailDataSet.goToRow(selectedRows[((Integer)indexHolder.value).intValue()]);
                            VariantHolder data = new VariantHolder();
                            VariantHolder params = new VariantHolder();
                            // The note key is the bill's owner UNIT_ID plus the row's GDN_NUM.
                            ReportBuilder.defaultDataBuilder.buildData("GDN", new Object[] {masterDataSet.getBigDecimal("UNIT_ID"), detailDataSet.getString("GDN_NUM")}, null, data, params);
                            return new Object[] {data.value, params.value};
                        }
                    });
                    worker.setHook(new WireWorker.Hook() {
                        public void hook(Object result) {
                            reportResults = (Object[])result;
                            executor.execute();
                            // Trace for three selected notes: index 0 prints and moves to 1, index
                            // 1 prints and moves to 2, index 2 prints and the hook is cleared.
                            if (((Integer)indexHolder.value).intValue() < selectedRows.length - 1) {
                                indexHolder.value = ((Integer)indexHolder.value).intValue() + 1;
                                // The restart is deferred, because it would otherwise run while
                                // the worker is still inside its own hook.
                                SwingUtilities.invokeLater(new Runnable() {
                                    public void run() {
                                        worker.start();
                                    }       
                                });
                            } else {
                                // Clearing the hook after the last note keeps later worker runs
                                // from printing again.
                                worker.setHook(null);
                            }
                        }
                    });
                    indexHolder.value = 0;
                    // The first round prints the note at index 0.
                    worker.start();
                }
            });
        }
        this.boxInputPanel.setFreezeAtWrong(this.boxInputFreezeAtWrong);
        // With manual address editing disabled, the address fields stay read-only. Addresses can
        // then be set only through the address dialog.
        if (this.addressManualEditingDisabled) {
            // Receiver name and phone are not in this list and stay editable.
            for (DataSetAware aware : new DataSetAware[] { this.rcvPstdField, this.rcvPvnField, this.rcvCtyField, this.rcvDistField, this.rcvAddrField })
            {
                this.masterComponents.put(aware, Boolean.FALSE);
            }
        }
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder objectId = new VariantHolder();
        // Frame-wide privileges are checked against Global.UNKNOWN_ID rather than a particular
        // unit. Per-unit checks for the workflow actions happen in showRowStatus with the
        // receiving unit id. The four calls share one objectId holder.
        this.canView = SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_VIEW", Global.UNKNOWN_ID, objectId);
        this.canInsert = SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_ADD", Global.UNKNOWN_ID, objectId);
        this.canModify = SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_MODIFY", Global.UNKNOWN_ID, objectId);
        this.canDelete = SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_DELETE", Global.UNKNOWN_ID, objectId);
    }

    /**
     * Editing is allowed only on bills in progress "PG" that are neither suspended nor cancelled.
     */
    @Override
    protected boolean canModifyRow() {
        // For example, a "PG" bill that is neither suspended nor cancelled is editable, while a
        // "CN" bill is read-only.
        String progress = this.masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
        return progress.equals("PG") && !suspended && !cancelled;
    }

    /**
     * Deletion also allows "CN" bills, beyond the states that allow editing.
     */
    protected boolean canDeleteRow() {
        // For example, a "CN" bill that is neither suspended nor cancelled can be deleted but not
        // edited.
        String progress = this.masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
        return (progress.equals("PG") || progress.equals("CN")) && !suspended && !cancelled;
    }

    /**
     * Enables each workflow action from the bill state and the user's privilege for the receiving
     * unit. For a multi-row selection, an action is enabled only if every selected row allows it.
     */
    @Override
    protected void showRowStatus() {
            String progress = this.masterDataSet.getString("PROGRESS");
            boolean suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
        this.suspendLabel.setVisible(suspended);
        this.cancelLabel.setVisible(cancelled);
        boolean confirmEnabled = false;
        boolean redoEnabled = false;
        boolean checkEnabled = false;
        boolean uncheckEnabled = false;
        boolean consignEnabled = false;
        boolean unconsignEnabled = false;
        boolean suspendEnabled = false;
        boolean resumeEnabled = false;
        boolean abolishEnabled = false;
        // Printing needs a saved bill with at least one delivery-note row.
        boolean dtlPrintEnabled = !this.isModified() && !this.detailDataSet.isEmpty();
        VariantHolder objectId = new VariantHolder();
        // Privileges are checked against the receiving unit, so the same user may see an action
        // enabled on one bill and not on another.
        BigDecimal rcvUnitId = this.masterDataSet.getBigDecimal("RCV_UNIT_ID");
        // Any unsaved change disables every workflow action, because the flags keep their false
        // defaults.
        if (!this.isModified()) {
            if (this.listTable.getSelectedRowCount() > 1) {
                boolean b = this.masterLoading;
                this.masterLoading = true;
                this.masterDataSet.enableDataSetEvents(false);
                // Row position saved so the finally block can put the cursor back after walking
                // the selection.
                int currentRow = this.masterDataSet.getRow();
                try {
                    int[] rows = this.listTable.getSelectedRows();
                    // All flags start true and are ANDed below. With one "PG" and one "CN" bill
                    // selected, confirm fails on the "CN" row and redo and check fail on the "PG"
                    // row. Suspend stays on if neither bill is suspended or cancelled and the
                    // privilege holds for both.
                    confirmEnabled = true;
                    redoEnabled = true;
                    checkEnabled = true;
                    uncheckEnabled = true;
                    consignEnabled = true;
                    unconsignEnabled = true;
                    suspendEnabled = true;
                    resumeEnabled = true;
                    abolishEnabled = true;
                    // Walks the selected rows with events off. The flags AND together, so a single
                    // row that does not qualify disables the action for the whole selection.
                    for (int row : rows) {
                        this.masterDataSet.goToRow(row);
                        rcvUnitId = this.masterDataSet.getBigDecimal("RCV_UNIT_ID");
                        progress = this.masterDataSet.getString("PROGRESS");
                            suspended = BoolStr.getBoolean(this.masterDataSet.getString("SUSPENDED"));
                        cancelled = BoolStr.getBoolean(this.masterDataSet.getString("CANCELLED"));
                        confirmEnabled = confirmEnabled && progress.equals("PG") && !suspended && !cancelled
                                && SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_CONFIRM", rcvUnitId, objectId);
                        redoEnabled = redoEnabled && progress.equals("CN") && !suspended && !cancelled
                                && SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_REDO", rcvUnitId, objectId);
                        checkEnabled = checkEnabled && progress.equals("CN") && !suspended && !cancelled
                                && SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_CHECK", rcvUnitId, objectId);
                        uncheckEnabled = uncheckEnabled && progress.equals("CK") && !suspended && !cancelled
                                && SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_UNCHECK", rcvUnitId, objectId);
                        consignEnabled = consignEnabled && progress.equals("CK") && !suspended && !cancelled
                                && SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_CONSIGN", rcvUnitId, objectId);
                        unconsignEnabled = unconsignEnabled && progress.equals("CS") && !suspended && !cancelled
                                && SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_UNCONSIGN", rcvUnitId, objectId);
                        // Suspend is refused once a bill reaches "CS". Abolish is limited to "PG",
                        // "CN" and "CK".
                        suspendEnabled = suspendEnabled && !suspended && !cancelled && !progress.equals("CS")
                                && SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_SUSPEND", rcvUnitId, objectId);
                        resumeEnabled = resumeEnabled && suspended && !cancelled
                                && SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_RESUME", rcvUnitId, objectId);
                        abolishEnabled = abolishEnabled
                                && !cancelled
                                && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK"))
                                && SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_ABOLISH", rcvUnitId, objectId);
                    }
                } finally {
                    this.masterDataSet.goToRow(currentRow);
                    this.masterDataSet.enableDataSetEvents(true);
                    this.masterLoading = b;
                }
            } else {
                // Single-row rules follow the progress chain: "PG" allows confirm, "CN" allows
                // redo and check, "CK" allows uncheck and consign, and "CS" allows unconsign.
                confirmEnabled = progress.equals("PG") && !suspended && !cancelled
                        && SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_CONFIRM", rcvUnitId, objectId);
                redoEnabled = progress.equals("CN") && !suspended && !cancelled
                        && SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_REDO", rcvUnitId, objectId);
                checkEnabled = progress.equals("CN") && !suspended && !cancelled
                        && SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_CHECK", rcvUnitId, objectId);
                uncheckEnabled = progress.equals("CK") && !suspended && !cancelled
                        && SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_UNCHECK", rcvUnitId, objectId);
                consignEnabled = progress.equals("CK") && !suspended && !cancelled
                        && SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_CONSIGN", rcvUnitId, objectId);
                unconsignEnabled = progress.equals("CS") && !suspended && !cancelled
                        && SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_UNCONSIGN", rcvUnitId, objectId);
                // Suspend, resume and abolish do not depend on one progress step. A suspended "CN"
                // bill can have resume and abolish enabled while redo and check stay off, because
                // abolish ignores SUSPENDED.
                suspendEnabled = !suspended && !cancelled && !progress.equals("CS")
                        && SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_SUSPEND", rcvUnitId, objectId);
                resumeEnabled = suspended && !cancelled
                        && SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_RESUME", rcvUnitId, objectId);
                abolishEnabled = !cancelled && (progress.equals("PG") || progress.equals("CN") || progress.equals("CK"))
                        && SysUserPaHelper.validate(null, "CONSIGNMENT_BILL_ABOLISH", rcvUnitId, objectId);
            }
        }
        // Each action is set to the opposite value and then back. This forces a property change
        // event, so bound menu items refresh even if the value is unchanged.
        this.confirmAction.setEnabled(!confirmEnabled);
        this.confirmAction.setEnabled(confirmEnabled);
        this.redoAction.setEnabled(!redoEnabled);
        this.redoAction.setEnabled(redoEnabled);
        this.checkAction.setEnabled(!checkEnabled);
        this.checkAction.setEnabled(checkEnabled);
        this.uncheckAction.setEnabled(!uncheckEnabled);
        this.uncheckAction.setEnabled(uncheckEnabled);
        this.consignAction.setEnabled(!consignEnabled);
        this.consignAction.setEnabled(consignEnabled);
        this.unconsignAction.setEnabled(!unconsignEnabled);
        this.unconsignAction.setEnabled(unconsignEnabled);
        this.suspendAction.setEnabled(!suspendEnabled);
        this.suspendAction.setEnabled(suspendEnabled);
        this.resumeAction.setEnabled(!resumeEnabled);
        this.resumeAction.setEnabled(resumeEnabled);
        this.abolishAction.setEnabled(!abolishEnabled);
        this.abolishAction.setEnabled(abolishEnabled);
        this.dtlPrintAction.setEnabled(!dtlPrintEnabled);
        this.dtlPrintAction.setEnabled(dtlPrintEnabled);
        // Read after the multi-row walk, so it comes from the row restored in finally, or from the
        // single current row.
        String csbSrc = this.masterDataSet.getString("CSB_SRC");
        // Only the tab that matches CSB_SRC is enabled ("BOX" or "GDN"). If the disabled tab is
        // showing, the view moves to the other one.
        this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(boxPanel), csbSrc.equals("BOX"));
        this.detailPane.setEnabledAt(this.detailPane.indexOfComponent(detailPanel), csbSrc.equals("GDN"));
        if (!csbSrc.equals("BOX") && this.detailPane.getSelectedComponent() == boxPanel) {
            this.detailPane.setSelectedComponent(detailPanel);
        } else if (!csbSrc.equals("GDN") && this.detailPane.getSelectedComponent() == detailPanel) {
            this.detailPane.setSelectedComponent(boxPanel);
        }
    }

    @Override
    protected void showDetailStatus() {
        // super updates the box new action first, and import depends on its new enabled state.
        super.showDetailStatus();
        // Import needs a configured collector device, a format file and an enabled new-box action.
        boolean boxImportFromDcEnabled = this.boxNewAction.isEnabled() && dataCollectorDevice != null && dataCollectorDevice.length() > 0 && dataCollectorFormatFile != null && dataCollectorFormatFile.length() > 0;
        // Toggled like the workflow actions so bound buttons refresh.
        this.boxImportFromDcAction.setEnabled(!boxImportFromDcEnabled);
        this.boxImportFromDcAction.setEnabled(boxImportFromDcEnabled);
    }

    @Override
    protected void showStatus() {
        super.showStatus();
        // With no rows and no new row being edited, every workflow action is forced off, whatever
        // the base class set.
        if (!this.masterDataSet.isEditingNewRow() && this.masterDataSet.isEmpty()) {
            this.confirmAction.setEnabled(false);
            this.redoAction.setEnabled(false);
            this.checkAction.setEnabled(false);
            this.uncheckAction.setEnabled(false);
            this.consignAction.setEnabled(false);
            this.unconsignAction.setEnabled(false);
            this.suspendAction.setEnabled(false);
            this.resumeAction.setEnabled(false);
            this.abolishAction.setEnabled(false);
            this.dtlPrintAction.setEnabled(false);
        }
    }

    /**
     * Presets the document date filter to the last N days, today included. For example, N = 7 and
     * today the 10th gives the 4th to the 10th.
     */
    protected void initializeFilter(DataSet filterSet) {
        if (this.defaultDaysInDocFilter > 0) {
            // One Calendar serves both dates. TO_DATE takes today first, then the calendar is
            // moved back for FROM_DATE, so the two blocks must stay in this order.
            Calendar calendar = Calendar.getInstance();
            String key = "DOC_DATE#TO_DATE";
            // A filter set lacking either column is left as it is.
            if (filterSet.hasColumn(key) != null) {
                filterSet.setDate(key, new Date(calendar.getTimeInMillis()));
            }
            key = "DOC_DATE#FROM_DATE";
            if (filterSet.hasColumn(key) != null) {
                // Field 5 is Calendar.DAY_OF_MONTH. The value subtracted is N-1, so the range
                // counts today as one of the N days.
                calendar.add(Calendar.DATE, -(this.defaultDaysInDocFilter - 1));
                filterSet.setDate(key, new Date(calendar.getTimeInMillis()));
            }
        }
    }

    /**
     * A delivery note row with an empty GDN_NUM is rejected. The GDN tab is brought to front first
     * so the error can point at the grid.
     */
    protected void validateDetail(DataSet dataSet, ReadWriteRow row, ReadRow oldRow) throws Exception {
        // Only delivery-note rows are checked here. Box rows get no extra check in this method.
        if (dataSet == this.detailDataSet && row.getString("GDN_NUM").length() == 0) {
            if (this.detailPane.getSelectedComponent() != this.detailPanel) {
                this.detailPane.setSelectedComponent(this.detailPanel);
            }
            throw new ColumnRequiredException(row.getColumn("GDN_NUM"), this.detailTable);
        }
    }

    protected void prepareReport() {
        VariantHolder errorMessage = new VariantHolder();
        // The bill is registered for printing under its owner UNIT_ID and CSB_NUM. A refusal stops
        // the report with the server's message.
        if (!DocPrintHelper.register("CSB", this.masterDataSet.getBigDecimal("UNIT_ID"), this.masterDataSet
                .getString("CSB_NUM"), errorMessage)) {
            throw new RuntimeException((String) errorMessage.value);
        }
    }

    /**
     * A missing or non-numeric detailIndex makes parseInt throw, so every bill report needs that
     * property.
     */
    protected Object buildReportDataSource(String reportName) {
        // The report's "detailIndex" property is 1-based. 1 selects the first detail set (delivery
        // notes) and 2 selects boxes, in the order of linkDetailDataSets.
        return this.detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty("CSB", reportName, "detailIndex")) - 1);
    }

    @Override
    protected void validateMaster(ReadWriteRow masterDataSet, ReadRow oldRow) throws Exception {
        // Warehouse is required only when multi-warehouse consignment is disabled.
        if (!this.multiWarehouseEnabled && masterDataSet.getString("WAREH_NUM").length() == 0) {
            // The error points at the warehouse number field.
            throw new ColumnRequiredException(masterDataSet.getColumn("WAREH_NUM"), this.warehNumField);
        }
        // An empty PAYED value defaults to "F" before saving, not rejected.
        if (masterDataSet.getString("PAYED").length() == 0) {
            masterDataSet.setString("PAYED", "F");
        }
        // New bills start with "GDN" from MasterDataSetEditListener. This check rejects a bill
        // whose source is empty at save time.
        if (masterDataSet.getString("CSB_SRC").length() == 0) {
            throw new ColumnRequiredException(masterDataSet.getColumn("CSB_SRC"), this.csbSrcComboBox);
        }
    }

    /**
     * Asks for confirmation before abolishing. A dialog result other than 0 (yes) cancels the
     * action.
     */
    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // The prompt is MSG_ABOLISH_OBJECT_PROMPT filled with the bill caption.
            if (JOptionPane
                    .showConfirmDialog(
                            ConsignmentBillFrame.this,
                            MessageFormat.format(DataModel.getDefault().getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                                    DataModel.getDefault().getCaption(
                                            "CSB")),
                            getTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION)
            {
                return;
            }
            // Passes the abolishAction field, which runBillAction maps to the "abolish" method.
            runBillAction(abolishAction);
        }
    }

    private class BoxAssisInputCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // Follows the check box on every toggle.
            boxInputPanel.setVisible(boxAssisInputCheckBox.isSelected());
        }
    }

    private class BoxClearAction extends AbstractAction {
        BoxClearAction() {
            super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
            // Icons load only outside design time. The caption and tooltip are set in both cases.
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this
                        .getClass()
                        .getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
            }
            this.putValue(
                    Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR_LINES"));
        }

        public void actionPerformed(ActionEvent e) {
            // Removes every box row at once, with no confirmation.
            boxDataSet.deleteAllRows();
        }
    }

    /**
     * Checks a box code on the server. The box must exist and be effective, and its attributes are
     * copied into the hidden columns. An empty code clears them all.
     */
    private class BoxDataSetBoxCodeColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column col, Variant value) throws Exception {
            if (value.getString().length() == 0) {
                // Storing null in place of "" keeps empty codes out of the BOX_CODE key.
                value.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("BXI_ENABLED");
                dataSet.setAssignedNull("PROD_CLS_ID");
                dataSet.setAssignedNull("COLOR_ID");
                dataSet.setAssignedNull("EDITION");
                dataSet.setAssignedNull("SAT_ID");
                dataSet.setAssignedNull("EGN_STR");
                boxRecord = null;
            } else {
                try {
                    // A new stub per validation, so each typed or scanned code costs one server
                    // call.
                    Box box = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Box.class);
                    VariantHolder recordSets = new VariantHolder();
                    // Slots 0 and 1 get empty record sets for the server to fill. Only slot 0 is
                    // read here.
                    recordSets.value = new TransientRecordSet[] { new TransientRecordSet(), new TransientRecordSet(), null };
                    VariantHolder success = new VariantHolder();
                    if (!box.get(value.getString(), recordSets, success)) {
                        throw new RemoteException((String) success.value);
                    }
                    // The box attributes come from the first record of slot 0.
                    boxRecord = ((RecordSet[]) recordSets.value)[0].getRecord(0);
                    if (!BoolStr.getBoolean(boxRecord.getField("EFFECTIVE").toString())) {
                        throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
                                "MSG_OBJECT_IS_NOT_VALID"), DataModel.getDefault().getCaption("BOX"), value.getString()));
                    }
                    // Copies the box's flag, product class, colour, edition, SAT_ID and EGN_STR
                    // into the hidden columns of the row.
                    dataSet.setString("BXI_ENABLED", boxRecord.getField("BXI_ENABLED").getString());
                    dataSet.setBigDecimal("PROD_CLS_ID", boxRecord.getField("PROD_CLS_ID").getNumber());
                    dataSet.setBigDecimal("COLOR_ID", boxRecord.getField("COLOR_ID").getNumber());
                    dataSet.setString("EDITION", boxRecord.getField("EDITION").getString());
                    // SAT_ID may be null on the box, and then the column keeps whatever it held
                    // before.
                    if (!boxRecord.getField("SAT_ID").isNull()) {
                        dataSet.setBigDecimal("SAT_ID", boxRecord.getField("SAT_ID").getNumber());
                    }
                    dataSet.setString("EGN_STR", boxRecord.getField("EGN_STR").getString());
                } finally {
                    // boxRecord is kept only for boxes with BXI_ENABLED, and it is cleared
                    // whenever validation fails part way.
                    if (!BoolStr.getBoolean(dataSet.getString("BXI_ENABLED"))) {
                        boxRecord = null;
                    }
                }
            }
        }
    }

    private class BoxDeleteAction extends AbstractAction {
        BoxDeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE_LINE"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this
                        .getClass()
                        .getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/deleteDetail.png")));
            }
            this.putValue(
                    Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("DELETE_LINE"));
        }

        /**
         * For a multi-row delete, internal row ids are collected first. Deleting by visible index
         * would shift the later indexes after each removal.
         */
        public void actionPerformed(ActionEvent e) {
            // Example: rows 2 and 5 are selected. Removing row 2 first would turn the old row 5
            // into row 4, which is why the ids captured in the first loop are used.
            if (boxTable.getSelectedRowCount() > 1) {
                int[] rows = boxTable.getSelectedRows();
                long[] internalRows = new long[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    boxDataSet.goToRow(rows[i]);
                    internalRows[i] = boxDataSet.getInternalRow();
                }
                for (long internalRow : internalRows) {
                    boxDataSet.goToInternalRow(internalRow);
                    boxDataSet.deleteRow();
                }
            } else {
                // With one row or none selected, only the current row is deleted.
                boxDataSet.deleteRow();
            }
        }
    }

    private class BoxImportFromDcAction extends AbstractAction {
        BoxImportFromDcAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this
                        .getClass()
                        .getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/import.png")));
            }
            this.putValue(
                    Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("IMPORT"));
        }

        /**
         * Imports box codes from a data collector on a background thread. Each record is applied
         * on the EDT, and a code that already exists has its BOX quantity added instead of getting
         * a second row.
         */
        public void actionPerformed(ActionEvent e) {
            if (boxDataSet.isEditing()) {
                // Any pending edit is posted first so locate() sees the current rows.
                boxDataSet.post();
            }
            // holder is shared with the processing dialog, which sets its value from the user's
            // answer while this thread runs.
            final ObjectHolder holder = new ObjectHolder();
            // holder carries the dialog's reply. 0 means keep going. A nonzero value set by the
            // dialog stops the loop, except for the retry and skip codes handled below.
            holder.object = 0;
            // Started at the end of this method together with the worker thread.
            final ProcessingDialog processingDialog = new ProcessingDialog();
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    String errorMessage = null;
                    try {
                        // The collector writes a file and returns its path. The format file, named
                        // by the parameter plus ".format", describes how that file is parsed.
                        String uploadFile = DataCollectorFactory.getDevice(dataCollectorDevice).uploadFile();
                        InputStream is = ResourceLocater.loadStream(dataCollectorFormatFile + ".format");
                        FormattedData formattedData = new FormattedData(is);
                        is.close();
                        FileInputStream fis = new FileInputStream(uploadFile);
                        formattedData.load(fis);
                        fis.close();
                        RecordSet records = formattedData.getData();
                        // A one-column DataRow holding only BOX_CODE, reused as the search key for
                        // locate.
                        final DataRow lookupRow = new DataRow(boxDataSet, "BOX_CODE");
                        int i = 0;
                        // The loop ends when every record is processed or when the dialog has set
                        // holder to a nonzero value.
                        while (i < records.recordCount() && ((Integer) holder.object).intValue() == 0) {
                            final ObjectHolder actionResult = new ObjectHolder();
                            actionResult.object = true;
                            final Record record = records.getRecord(i);
                            // Dataset work runs on the event thread through invokeAndWait, so this
                            // thread finishes each record before it reads the next.
                            SwingUtilities.invokeAndWait(new Runnable() {
                                public void run() {
                                    try {
                                        final String boxCode = record.getField("BOX_CODE").getString();
                                        final BigDecimal box = record.getField("BOX").getNumber();
                                        lookupRow.setString("BOX_CODE", boxCode);
                                        // Option 32 makes locate() search from the first row, so a
                                        // box code entered earlier is found.
                                        if (boxDataSet.locate(lookupRow, Locate.FIRST)) {
                                            // Example: records A with 2, B with 1 and A with 3
                                            // give two rows, A with BOX 5 and B with BOX 1.
                                            boxDataSet.editRow();
                                            boxDataSet.setBigDecimal("BOX", boxDataSet.getBigDecimal("BOX").add(box));
                                        } else {
                                            boxDataSet.insertRow(false);
                                            boxDataSet.setString("BOX_CODE", boxCode);
                                            boxDataSet.setBigDecimal("BOX", box);
                                            boxDataSet.post();
                                        }
                                    } catch (Exception e) {
                                        // A failed record cancels its partial insert or edit. The
                                        // worker thread then blocks until the user answers in the
                                        // dialog.
                                        boxDataSet.cancel();
                                        // Shows the error in the dialog so the user can choose
                                        // what happens to this record.
                                        processingDialog.request(e.getMessage());
                                        actionResult.object = false;
                                    }
                                }
                            });
                            if (((Boolean) actionResult.object).booleanValue()) {
                                i++;
                            } else {
                                // Waits on holder, which the dialog is expected to notify once the
                                // user answers.
                                synchronized (holder) {
                                    while (((Integer) holder.object).intValue() == 0) {
                                        try {
                                            holder.wait();
                                        } catch (InterruptedException e) {
                                            break;
                                        }
                                    }
                                }
                                // the dialog's answer: 2 retries the record, 3 skips it, anything else aborts
                                if (((Integer) holder.object).intValue() == 2) {
                                    // Leaves i unchanged, so the same record is tried again.
                                    holder.object = 0;
                                } else if (((Integer) holder.object).intValue() == 3) {
                                    holder.object = 0;
                                    i++;
                                } else {
                                    // Any other answer is turned into 4 before leaving the loop.
                                    holder.object = 4;
                                    break;
                                }
                            }
                        }
                    } catch (Exception e) {
                        // An InterruptedException from invokeAndWait ends the import without a
                        // message.
                        if (!(e instanceof InterruptedException)) {
                            errorMessage = ExceptionFormat.format(e);
                        }
                    }
                    try {
                        SwingUtilities.invokeAndWait(new Runnable() {
                            public void run() {
                                processingDialog.close();
                                // Re-seats the cursor on the current row so bound controls show
                                // the final imported values.
                                boxDataSet.goToRow(boxDataSet.getRow());
                            }
                        });
                    } catch (Exception e) {
                    }
                    if (errorMessage != null) {
                        final String message = errorMessage;
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                // Queued on the event thread, so it appears after the dialog has
                                // closed.
                                JOptionPane.showMessageDialog(ConsignmentBillFrame.this, message, getTitle(), 0);
                            }
                        });
                    }
                }
            });
            // The dialog receives holder, the loading message and the worker thread.
            processingDialog.start(ConsignmentBillFrame.this, holder, resourceBundle
                    .getString("MSG_LOADING_FROM_DATA_COLLECTOR"), thread);
        }
    }

    private class BoxNewAction extends AbstractAction {
        BoxNewAction() {
            super(DataModel.getDefault().getCaption("NEW_LINE"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this
                        .getClass()
                        .getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/addDetail.png")));
            }
            this.putValue(
                    Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("NEW_LINE"));
        }

        /**
         * Insert failures go to the registered dataset exception listeners, with the box table as
         * the error source. They are rethrown only when no listener is registered.
         */
        public void actionPerformed(ActionEvent e) {
            try {
                // insertRow(false) adds the new row after the current one.
                boxDataSet.insertRow(false);
            } catch (DataSetException ex) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(boxDataSet, boxTable, ex));
                } else {
                    throw ex;
                }
            }
        }
    }

    private class BoxTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // A double click on a single non-empty box row opens that box. In single-task mode the
            // box opens over this frame, otherwise in the work area.
            if (e.getClickCount() >= 2 && boxTable.getSelectedRowCount() == 1
                    && !boxDataSet.isNull("BOX_CODE")) {
                DocHelper.showByKey(Workbench.singleTask ? ConsignmentBillFrame.this : Workbench.workArea, "BOX",
                        boxDataSet.getString("BOX_CODE"));
            }
        }
    }

    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Passes the shared checkAction, which runBillAction maps to ConsignmentBill "check".
            runBillAction(checkAction);
        }
    }

    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Passes the shared confirmAction, which runBillAction maps to ConsignmentBill
            // "confirm".
            runBillAction(confirmAction);
        }
    }

    private class ConsignAction extends AbstractAction {
        ConsignAction() {
            super(DataModel.getDefault().getCaption("CONSIGN"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Passes the shared consignAction, which runBillAction maps to ConsignmentBill
            // "consign".
            runBillAction(consignAction);
        }
    }

    /**
     * Checks a delivery note number and copies its header into the row. The note must need
     * consignment (CNSN_REQD other than "F") and belong to the bill's warehouse if one is set.
     */
    private class DetailDataSetGdnNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column col, Variant value) throws Exception {
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);

            } else {

                // The server is called only if the picker did not already supply this exact note.
                // gdnRecord is cleared at the end, so a typed number always triggers a fresh
                // lookup.
                if (gdnRecord == null || !gdnRecord.getField("GDN_NUM").getString().equals(value.getString())) {
                    // A new stub per lookup, built from the default consumer's session.
                    GoodsDeliveryNote delivNote = new RMIProxy(Consumer.getDefaultConsumer()
                            .getSession()).newStub(GoodsDeliveryNote.class);

                    VariantHolder recordSets = new VariantHolder();
                    // Four slots, with a fresh RecordSet in slot 0. The note header is read from
                    // slot 0.
                    recordSets.value = new RecordSet[] { new RecordSet(), null, null, null };
                    VariantHolder success = new VariantHolder();

                    try {
                        BigDecimal UNIT_ID = masterDataSet.getBigDecimal("UNIT_ID");
                        // The note is looked up under the bill's owner UNIT_ID and the entered
                        // number.
                        if (!delivNote.get(new Object[] { UNIT_ID, value.getString() }, recordSets, success))
                            throw new Exception((String) success.value);
                        gdnRecord = ((RecordSet[]) recordSets.value)[0].getRecord(0);
                    } catch (Exception e) {
                        // Any lookup failure becomes a DataAwareException tied to the column and
                        // detailTable, so the error is reported against the grid.
                        throw new DataAwareException(1004, e.getMessage(), col,
                                detailTable);
                    }
                }

                try {
                    // A note whose CNSN_REQD is "F" is refused. Any other value, including an
                    // empty one, passes.
                    if (gdnRecord.getField("CNSN_REQD").getString().equals("F")) {
                        throw new Exception(MessageFormat.format(ConsignmentBillFrame.resourceBundle
                                .getString("MSG_GDN_NOT_NEED_CNSN_REQD"), value.getString()));
                    }
                    String MASTER_WAREH_NUM = masterDataSet.getString("WAREH_NUM");
                    // Example: a bill with WAREH_NUM "W1" refuses a note from "W2". A bill with no
                    // warehouse accepts notes from any warehouse.
                    if (MASTER_WAREH_NUM.length() > 0
                            && !gdnRecord.getField("WAREH_NUM").getString().equals(MASTER_WAREH_NUM)) {
                        throw new Exception(MessageFormat.format(ConsignmentBillFrame.resourceBundle
                                .getString("MSG_GDN_WAREH_NOT_EQUAL_WITH_CURRENT_WAREH"), value.getString()));
                    }
                } catch (Exception e) {
                    throw new DataAwareException(1004, e.getMessage(), col,
                            detailTable);
                }

                // The note date is turned into a java.sql.Date through its millisecond value.
                dataSet.setDate("DOC_DATE", new Date(gdnRecord.getField("DOC_DATE").getDate().getTime()));
                dataSet.setBigDecimal("WAREH_ID", gdnRecord.getField("WAREH_ID").getNumber());
                dataSet.setString("WAREH_NUM", gdnRecord.getField("WAREH_NUM").getString());
                dataSet.setString("WAREH_NAME", gdnRecord.getField("WAREH_NAME").getString());
                dataSet.setBigDecimal("RCV_UNIT_ID", gdnRecord.getField("RCV_UNIT_ID").getNumber());
                dataSet.setString("RCV_UNIT_CODE", gdnRecord.getField("RCV_UNIT_CODE").getString());
                dataSet.setString("RCV_UNIT_NAME", gdnRecord.getField("RCV_UNIT_NAME").getString());
                dataSet.setBigDecimal("RCV_WAREH_ID", gdnRecord.getField("RCV_WAREH_ID").getNumber());
                dataSet.setString("RCV_WAREH_CODE", gdnRecord.getField("RCV_WAREH_CODE").getString());
                dataSet.setString("RCV_WAREH_NAME", gdnRecord.getField("RCV_WAREH_NAME").getString());
                dataSet.setBigDecimal("TTL_QTY", gdnRecord.getField("TTL_QTY").getNumber());
                dataSet.setBigDecimal("TTL_BOX", gdnRecord.getField("TTL_BOX").getNumber());
                dataSet.setString("REMARKS", gdnRecord.getField("REMARKS").getString());
                gdnRecord = null;
            }
        }
    }

    /**
     * The picker lists only notes of this owner that need consignment, are in progress "DD" or
     * "VD", and have no bill yet (CSB_NUM is null). When the bill has a warehouse, the list is
     * also limited to it.
     */
    private class DetailDataSetGdnNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column col) {
            // filterTree is a frame field that is cleared and rebuilt on every open, so no earlier
            // filter carries over into this picker.
            filterTree.clear();
            filterTree.setRoot(new ConditionJointNode("AND"));
            ConditionLeafNode node = new ConditionLeafNode("UNIT_ID", 1, "=");
            node.setNumber(masterDataSet.getBigDecimal("UNIT_ID"));
            filterTree.addChildLast(filterTree.getRoot(), node);
            node = new ConditionLeafNode("CNSN_REQD", 22, "=");
            node.setString("T");
            filterTree.addChildLast(filterTree.getRoot(), node);

            node = new ConditionLeafNode("PROGRESS", 22, "IN");
            node.setStringList(new String[] { "DD", "VD" });
            filterTree.addChildLast(filterTree.getRoot(), node);

            node = new ConditionLeafNode("CSB_NUM", 22, "ISN");
            filterTree.addChildLast(filterTree.getRoot(), node);

            String MASTER_WAREH_NUM = masterDataSet.getString("WAREH_NUM");
            if (MASTER_WAREH_NUM.length() > 0) {
                node = new ConditionLeafNode("WAREH_NUM", 22, "=");
                node.setString(MASTER_WAREH_NUM);
                filterTree.addChildLast(filterTree.getRoot(), node);
            }

            // Only the first record of the result is used.
            RecordSet selectResult = DocHelper.select(ConsignmentBillFrame.this, "GDN", filterTree, false, false);
            if (selectResult != null) {
                Variant value = new Variant(Variant.STRING);
                // The picked record is kept in gdnRecord so the following validate() skips a
                // second server lookup.
                gdnRecord = selectResult.getRecord(0);
                value.setString(gdnRecord.getField("GDN_NUM").getString());
                return value;
            }
            // Returns null when the picker closes without a choice, and the cell keeps its value.
            return null;
        }
    }

    private class DtlPrintAction extends AbstractAction {
        private ActionListener printListener = null;

        DtlPrintAction() {
            super(DataModel.getDefault().getCaption("PRINT"), null);
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON, new ImageIcon(this
                        .getClass()
                        .getClassLoader()
                        .getResource("com/jalratro/workbench/resources/buttons/print.png")));
            }
            this.putValue(
                    Action.SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("PRINT"));
        }

        public void actionPerformed(ActionEvent e) {
            // Does nothing until prepared installs a print listener.
            if (printListener != null) {
                printListener.actionPerformed(e);
            }
        }
    }

    private class GdnNumMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent evt) {
            if (evt.getClickCount() >= 2) {
                // Opens the note of the current detail row. Empty grids and blank GDN_NUM values
                // are ignored.
                if (detailDataSet.getRowCount() > 0) {
                    if (detailDataSet.getString("GDN_NUM").trim().length() > 0) {
                        DocHelper.showByKey(ConsignmentBillFrame.this, "GDN", new Object[] {
                                masterDataSet.getBigDecimal("UNIT_ID"), detailDataSet.getString("GDN_NUM") });
                    }
                }
            }
        }
    }

    /**
     * New bills default to the logged-in owner unit and to delivery note source ("GDN").
     */
    private class MasterDataSetEditListener extends EditAdapter {
        public void inserted(DataSet dataSet) {
            // New bills take the owner id, code and name from the consumer environment.
            dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
            dataSet.setString("UNIT_CODE", (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME", (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
            // Setting CSB_SRC runs the source listener. With CSB_SRC still empty on the new row it
            // deletes nothing, and its changed step refreshes the tabs.
            dataSet.setString("CSB_SRC", "GDN");
        }
    }

    private class MasterDataSetFwdrNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column col, Variant value) throws Exception {
            // An empty number clears the forwarder id and name.
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("FWDR_ID");
                dataSet.setAssignedNull("FWDR_NAME");
            } else {
                VariantHolder recordSets = new VariantHolder();
                recordSets.value = new TransientRecordSet();
                VariantHolder errorMessage = new VariantHolder();
                // A typed number is looked up as a forwarder ("FW") unit. A record from the picker
                // is reused when its number matches.
                if (fwdrRecord == null || !fwdrRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
                    try {
                        // Looks the number up as a forwarder ("FW") unit of the bill's owner
                        // UNIT_ID.
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), value.toString(), "FW", true,
                                ConsignmentBillFrame.this, recordSets, errorMessage)) {
                            throw new Exception((String) errorMessage.value);
                        }
                        fwdrRecord = ((RecordSet) recordSets.value).getRecord(0);
                        // The value is replaced with the canonical UNIT_NUM from the server, which
                        // may differ from what was typed.
                        value.setString(fwdrRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        // The error points at the forwarder number field.
                        throw new DataAwareException(1004, e.getMessage(), col,
                                fwdrNumField);
                    }
                }
                // Copies id and name from the typed lookup or from the record the picker left.
                dataSet.setBigDecimal("FWDR_ID", fwdrRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("FWDR_NAME", fwdrRecord.getField("UNIT_NAME").getString());
                fwdrRecord = null;
            }
        }
    }

    private class MasterDataSetFwdrNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column col) {
            // Picks one forwarder of the bill's owner unit and keeps the record for validate.
            RecordSet selectResult = SysOwnerUnitSelectDialog.select(ConsignmentBillFrame.this, dataSet
                    .getBigDecimal("UNIT_ID"), "FW", null, false, true);
            if (selectResult != null) {
                fwdrRecord = selectResult.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(fwdrRecord.getField("UNIT_NUM").getString());
                return value;
            }
            return null;
        }
    }

    /**
     * Fills the receiving address fields together through the mapping string, which pairs each
     * bill column with its address key. The receiving warehouse, if set, takes priority over the
     * receiving unit as the address owner.
     */
    private class MasterDataSetRcvAddrColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column col) {
            String unitType = null;
            BigDecimal unitId = null;
            // Example: when both RCV_WAREH_ID and RCV_UNIT_ID are set, the receiving warehouse's
            // addresses are used, as unit type "WH".
            if (!dataSet.isNull("RCV_WAREH_ID")) {
                unitType = "WH";
                unitId = dataSet.getBigDecimal("RCV_WAREH_ID");
            } else if (!dataSet.isNull("RCV_UNIT_ID")) {
                unitType = "PT";
                unitId = dataSet.getBigDecimal("RCV_UNIT_ID");
            }
            // The multi-address dialog is used only if UNIT_MULTI_ADDRESS_ENABLED allows it for
            // that unit type. With no receiving unit or warehouse, the free address editor is
            // used.
            boolean unitMultiAddressEnabled = unitType == null ? false : BoolStr
                    .getBoolean(unitMultiAddressTable.get(new String[] { unitType }, null));
            // Seven pairs of bill column and address key. ";" separates the pairs, and ":"
            // separates the two names in a pair.
            String mapping = "RCV_PSTD:POSTCODE;RCV_PVN:PROVINCE;RCV_CTY:CITY;RCV_DIST:DISTRICT;RCV_ADDR:ADDRESS;RCVR_NAME:LM_NAME;RCV_TEL_NUM:TEL_NUM";
            Variant value = new Variant();
            if (unitMultiAddressEnabled) {
                // The dialog lists the unit's saved addresses. Closing it returns null and changes
                // nothing.
                HashMap map = SysUnitAddressDialog.select(ConsignmentBillFrame.this, "CSB.RCV_ADDR", unitId);
                if (map == null) {
                    return null;
                } else {
                    SysUnitAddressDialog.setAddress(dataSet, mapping, map);
                }
            } else {
                // The free editor starts from the current values, read through the same mapping.
                HashMap map = AddressEditor.defaultEditor.edit(ConsignmentBillFrame.this, "CSB.RCV_ADDR", AddressEditor
                        .getAddress(dataSet, mapping));
                if (map == null) {
                    return null;
                } else {
                    AddressEditor.setAddress(dataSet, mapping, map);
                }
            }
            // Returns the new RCV_ADDR, which the other address columns were written alongside.
            value.setString(dataSet.getString(col.getColumnName()));
            return value;
        }
    }

    private class MasterDataSetRcvUnitNumColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column col, Variant value) throws Exception {
            // An empty number clears the receiving unit id and name.
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("RCV_UNIT_ID");
                dataSet.setAssignedNull("RCV_UNIT_NAME");
            } else {
                VariantHolder recordSets = new VariantHolder();
                recordSets.value = new TransientRecordSet();
                VariantHolder errorMessage = new VariantHolder();
                if (rcvUnitRecord == null || !rcvUnitRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
                    try {
                        // Looks the number up as a "PT" unit of the bill's owner UNIT_ID.
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), value.toString(), "PT", true,
                                ConsignmentBillFrame.this, recordSets, errorMessage)) {
                            throw new Exception((String) errorMessage.value);
                        }
                        rcvUnitRecord = ((RecordSet) recordSets.value).getRecord(0);
                        value.setString(rcvUnitRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), col,
                                rcvUnitNumField);
                    }
                }
                // Unlike a warehouse change, a new receiving unit leaves the detail rows alone.
                dataSet.setBigDecimal("RCV_UNIT_ID", rcvUnitRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("RCV_UNIT_NAME", rcvUnitRecord.getField("UNIT_NAME").getString());
                rcvUnitRecord = null;
            }
        }
    }

    private class MasterDataSetRcvUnitNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column col) {
            boolean checkPrivilege = false;
            // Under unit-based privilege, the choice of receiving unit is limited by the view
            // privilege. Otherwise the add or modify privilege applies, depending on whether the
            // row is new.
            if (transportPrivilegeField.equals("CPD_UNIT") || transportPrivilegeField.equals("CPD_UNIT AND WAREHOUSE")) {
                checkPrivilege = true;
            }
            // Example: under "WAREHOUSE" privilege on a new row, units are filtered by
            // "CONSIGNMENT_BILL_ADD". On an existing row they are filtered by
            // "CONSIGNMENT_BILL_MODIFY".
            RecordSet selectResult = SysOwnerUnitSelectDialog.select(ConsignmentBillFrame.this, dataSet
                    .getBigDecimal("UNIT_ID"), "PT", null, false, true, checkPrivilege ? "CONSIGNMENT_BILL_VIEW"
                            : dataSet.isEditingNewRow() ? "CONSIGNMENT_BILL_ADD" : "CONSIGNMENT_BILL_MODIFY");
            if (selectResult != null) {
                // The chosen unit is kept for the validate that follows.
                rcvUnitRecord = selectResult.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(rcvUnitRecord.getField("UNIT_NUM").getString());
                return value;
            }
            return null;
        }
    }

    /**
     * A real change of source, from a set value to a different one, deletes all detail rows of both
     * kinds, because a bill holds either notes or boxes, never both.
     */
    private class MasterDataSetVwcSrcColumnChangeListener extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column col, Variant value) throws Exception {
            // Example: "GDN" to "BOX" deletes both sets. "" to "GDN" on a new bill, and "GDN" to
            // "GDN", delete nothing.
            if (dataSet.getString("CSB_SRC").length() > 0
                    && !dataSet.getString("CSB_SRC").equals(value.getString())) {
                detailDataSet.deleteAllRows();
                boxDataSet.deleteAllRows();
            }
        }

        public void changed(DataSet dataSet, Column col, Variant value) {
            // Re-enables the tab that matches the new source.
            showRowStatus();
        }
    }

    private class MasterDataSetWarehNumColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Any change of warehouse drops the delivery note rows, since each note must match the
         * bill's warehouse.
         */
        public void changed(DataSet dataSet, Column col, Variant oldValue) {
            // Runs only after validate has accepted the value.
            detailDataSet.deleteAllRows();
            // Refreshes the detail actions once the rows are gone.
            showDetailStatus();
        }

        public void validate(DataSet dataSet, Column col, Variant value) throws Exception {
            // An empty number clears WAREH_ID and the name, and the fiscal unit columns keep their
            // values.
            if (value.getString().length() == 0) {
                value.setNull(Variant.ASSIGNED_NULL);
                dataSet.setAssignedNull("WAREH_ID");
                dataSet.setAssignedNull("WAREH_NAME");
            } else {
                VariantHolder recordSets = new VariantHolder();
                recordSets.value = new TransientRecordSet();
                VariantHolder errorMessage = new VariantHolder();
                if (warehRecord == null || !warehRecord.getField("UNIT_NUM").getString().equals(value.getString())) {
                    try {
                        // Looks the number up as a "WH" unit of the bill's owner UNIT_ID.
                        if (!SysUnitHelper.get(dataSet.getBigDecimal("UNIT_ID"), value.toString(), "WH", true,
                                ConsignmentBillFrame.this, recordSets, errorMessage)) {
                            throw new Exception((String) errorMessage.value);
                        }
                        warehRecord = ((RecordSet) recordSets.value).getRecord(0);
                        value.setString(warehRecord.getField("UNIT_NUM").getString());
                    } catch (Exception e) {
                        throw new DataAwareException(1004, e.getMessage(), col,
                                warehNumField);
                    }
                }
                // The fiscal unit comes from the warehouse. If the warehouse has none, it falls
                // back to the bill's owner unit.
                Warehouse warehouse = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Warehouse.class);
                try {
                    // A second call fetches the warehouse entity by its UNIT_ID to read its fiscal
                    // unit.
                    if (!warehouse.get(warehRecord.getField("UNIT_ID").getNumber(), recordSets, errorMessage)) {
                        throw new Exception((String)errorMessage.value);
                    }
                    RecordSet records = (RecordSet)recordSets.value;
                    if (records.getRecord(0).getField("FSCL_UNIT_ID").isNull()) {
                        dataSet.setBigDecimal("FSCL_UNIT_ID", dataSet.getBigDecimal("UNIT_ID"));
                        dataSet.setString("FSCL_UNIT_CODE", dataSet.getString("UNIT_CODE"));
                        dataSet.setString("FSCL_UNIT_NAME", dataSet.getString("UNIT_NAME"));
                    } else {
                        dataSet.setBigDecimal("FSCL_UNIT_ID", records.getRecord(0).getField("FSCL_UNIT_ID").getNumber());
                        dataSet.setString("FSCL_UNIT_CODE", records.getRecord(0).getField("FSCL_UNIT_CODE").getString());
                        dataSet.setString("FSCL_UNIT_NAME", records.getRecord(0).getField("FSCL_UNIT_NAME").getString());
                    }
                } catch (Exception e) {
                    // The error points at the fiscal unit code field.
                    throw new DataAwareException(1004, e.getMessage(), col,
                            fsclUnitCodeField);
                }
                // WAREH_ID and WAREH_NAME are set only after the fiscal unit lookup succeeds, so a
                // failure leaves them unchanged.
                dataSet.setBigDecimal("WAREH_ID", warehRecord.getField("UNIT_ID").getNumber());
                dataSet.setString("WAREH_NAME", warehRecord.getField("UNIT_NAME").getString());
                warehRecord = null;
            }
        }
    }

    private class MasterDataSetWarehNumColumnCustomEditListener implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column col) {
            boolean checkPrivilege = false;
            // Warehouse choices are limited by the view privilege only under warehouse-based
            // privilege. Otherwise no privilege filter applies.
            if (transportPrivilegeField.equals("WAREHOUSE") || transportPrivilegeField.equals("CPD_UNIT AND WAREHOUSE")) {
                checkPrivilege = true;
            }
            // Under "CPD_UNIT" the dialog gets a null privilege name. Under "WAREHOUSE" or
            // "CPD_UNIT AND WAREHOUSE" it gets "CONSIGNMENT_BILL_VIEW".
            RecordSet selectResult = SysOwnerUnitSelectDialog.select(ConsignmentBillFrame.this, dataSet
                    .getBigDecimal("UNIT_ID"), "WH", null, false, true, checkPrivilege ? "CONSIGNMENT_BILL_VIEW"
                            : (String) null);
            if (selectResult != null) {
                // The chosen warehouse is kept for the validate that follows.
                warehRecord = selectResult.getRecord(0);
                Variant value = new Variant(Variant.STRING);
                value.setString(warehRecord.getField("UNIT_NUM").getString());
                return value;
            }
            return null;
        }
    }

    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Passes the shared redoAction, which runBillAction maps to ConsignmentBill "redo".
            runBillAction(redoAction);
        }
    }

    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Passes the shared resumeAction, which runBillAction maps to ConsignmentBill
            // "resume".
            runBillAction(resumeAction);
        }
    }

    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Passes the shared suspendAction, which runBillAction maps to ConsignmentBill
            // "suspend".
            runBillAction(suspendAction);
        }
    }

    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Passes the shared uncheckAction, which runBillAction maps to ConsignmentBill
            // "uncheck".
            runBillAction(uncheckAction);
        }
    }

    private class UnconsignAction extends AbstractAction {
        UnconsignAction() {
            super(MessageFormat.format(DataModel.getDefault().getCaption("REVERSE_ACTION"), DataModel
                    .getDefault()
                    .getCaption("CONSIGN")), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Passes the shared unconsignAction, which runBillAction maps to ConsignmentBill
            // "unconsign".
            runBillAction(unconsignAction);
        }
    }

    
}
