/*
 * Shows a window of salary documents: each master row holds a unit, a document number, a year, a
 * month, a total and workflow flags, and each detail line holds an employee, a salary item and an
 * amount. prepareData loads the code tables, the salary item catalogue and the parameters.
 * prepared binds them to the local lookup sets and to the spread view of the detail lines.
 * showRowStatus enables the workflow actions from each selected row's PROGRESS, SUSPENDED and
 * CANCELLED values. runAction sends each workflow step to the matching PayList remote method for
 * one or many rows and reloads the rows from the returned record sets. The detail column listeners
 * turn typed employee and salary item numbers into ids, names and default amounts.
 */
package com.jalratro.crosslink.humanresource.salary.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.humanresource.config.intf.SalaryItem;
import com.jalratro.crosslink.humanresource.salary.intf.BasicSalary;
import com.jalratro.crosslink.humanresource.salary.intf.PayList;
import com.jalratro.crosslink.retail.achievement.intf.SellerCommission;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.config.intf.SysParameter;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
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
import java.beans.Beans;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Overrides the MasterDetailFrame hooks below. It works on the inherited master and detail data
 * sets, the tables, the toolbars, the menu and the worker, and it adds ten workflow actions.
 */
public class PayListFrame extends MasterDetailFrame {
    private JdbTextField pylNumField;
    private JLabel pylNumLabel;
    private JdbTextField docDateField;
    private JLabel docDateLabel;
    private JLabel yearLabel;
    private JdbTextField yearField;
    private JLabel monthLabel;
    private JdbTextField monthField;
    private JPanel basicInfoPanel;
    private JLabel totalValueLabel;
    private JdbTextField totalValueField;
    private JdbTextField opTimeField;
    private JLabel opTimeLabel;
    private JdbTextField checkTimeField;
    private JLabel checkTimeLabel;
    private JdbTextField postTimeField;
    private JLabel postTimeLabel;
    private JPanel spacerPanel;
    private JdbTextArea remarksArea;
    private JScrollPane remarksScrollPane;
    private JPanel remarksPanel;
    private JLabel cancelledLabel;
    private JLabel suspendedLabel;
    private JMenuItem abolishMenuItem;
    private JMenuItem resumeMenuItem;
    private JMenuItem suspendMenuItem;
    private JMenuItem uncheckMenuItem;
    private JMenuItem checkMenuItem;
    private JMenuItem redoMenuItem;
    private JMenuItem confirmMenuItem;
    private JMenuItem postMenuItem;
    private JMenuItem unpostMenuItem;
    private JButton commissionButton;
    private JPanel operatorPanel;
    private JPanel progressPanel;
    private JdbLabel progressDescLabel;
    private JLabel checkerLabel;
    private JdbLabel operatorNameLabel;
    private JLabel operatorLabel;
    private JdbLabel checkerNameLabel;
    private JdbLabel operatorNumLabel;
    private JLabel acceptorLabel;
    private JdbLabel acceptorNameLabel;
    private JPanel summaryPanel;
    private JCheckBox spreadCheckBox;
    /**
     * Holds code and description rows from the BOOLEAN code table, loaded in prepared. The
     * EFFECTIVE, SUSPENDED and CANCELLED description columns look up their text here.
     */
    private StorageDataSet booleanCodeDataSet;
    /**
     * Holds the PYL_PROG code rows that give PROGRESS_DESC its text. The footer shows that text
     * through progressDescLabel.
     */
    private StorageDataSet progressCodeDataSet;
    /**
     * Wraps detailDataSet while the spread box is checked. prepared configures it, and
     * DetailSpreadedCheckActionListener attaches it or detaches it.
     */
    private TdDataSet spreadDataSet;
    /**
     * Holds the salary item record picked in the custom edit dialog until the SAL_ITEM_NUM change
     * listener uses it and resets it to null. When its number equals the new value, the remote
     * BasicSalary lookup is skipped.
     */
    private Record salaryItemRecord = null;
    /**
     * Holds the personnel record picked in the custom edit dialog until the EMPL_NUM change
     * listener uses it and resets it to null. When its PRSNL_NUM equals the new value, the
     * SysPersonnelHelper lookup is skipped.
     */
    private Record personnelRecord = null;
    /**
     * Holds every salary item loaded in prepareData. importCommissions checks the commission item
     * number against these records.
     */
    private RecordSet salaryItemRecords = null;
    /**
     * Holds the commission rows only while importCommissions runs. A completed run sets it back to
     * null.
     */
    private RecordSet commissionRecords = null;
    /**
     * Holds the salary item number read from COMMISSION_SALARY_ITEM_NUMBER. prepareData sets it to
     * null when no loaded item carries that number. Commission import is enabled only when the
     * value is non-null and non-empty.
     */
    private String commissionItemNumber = null;
    /**
     * Sets the span, in days, of the default document date filter. It stays -1 when the parameter
     * is missing or not an integer, and initializeFilter then leaves the filter alone.
     */
    private int defaultDocDays = -1;
    /**
     * The menus, the toolbar and showRowStatus share these single instances. runAction tells them
     * apart by their class, so each workflow step needs its own subclass.
     */
    private ConfirmAction confirmAction = new ConfirmAction();
    private RedoAction redoAction = new RedoAction();
    private CheckAction checkAction = new CheckAction();
    private UncheckAction uncheckAction = new UncheckAction();
    private PostAction postAction = new PostAction();
    private UnpostAction unpostAction = new UnpostAction();
    private SuspendAction suspendAction = new SuspendAction();
    private ResumeAction resumeAction = new ResumeAction();
    private AbolishAction abolishAction = new AbolishAction();
    private CommissionAction commissionAction = new CommissionAction();

    /**
     * Default contructor
     */
    public PayListFrame() {
        // pack below resizes the window to its preferred size, so only the top left position of
        // these bounds lasts.
        setBounds(0, 0, 730, 660);

        try {
            // Builds the data set columns and the widgets. A failure is only printed, which leaves
            // the frame partly built.
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        pack();

        // Added after initComponents so the master columns exist. Each inserted master row then
        // gets the current owner unit.
        masterDataSet.addEditListener(new MasterDataSetEditListener());
    }

    /**
     * Runs the workflow step for action on the selected master rows through the shared worker,
     * then reloads the rows from what the server returns. With one row selected the current row is
     * sent. With several, the rows go one by one, and the first false result throws and ends the
     * run, so no row of that run is reloaded on the client.
     */
    private void runAction(final Action action) {
        // Captured before the worker starts, so both the work and the hook see the selection as it
        // was when the action fired.
        final int[] rows = listTable.getSelectedRows();
        final long internalRow = masterDataSet.getInternalRow();
        // Gives the cursor row to restore afterwards. rowKeys is allocated only for a multi-row
        // selection, and it also marks that case in both the work and the hook.
        final long[] rowKeys = rows.length > 1 ? new long[rows.length] : null;

        worker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                String methodName = "";

                // Maps the action class to the PayList method name. The nine classes are
                // unrelated, so the order of these instanceof branches has no effect.
                if (action instanceof ConfirmAction) {
                    methodName = "confirm";
                } else if (action instanceof RedoAction) {
                    methodName = "redo";
                } else if (action instanceof CheckAction) {
                    methodName = "check";
                } else if (action instanceof UncheckAction) {
                    methodName = "uncheck";
                } else if (action instanceof PostAction) {
                    methodName = "post";
                } else if (action instanceof UnpostAction) {
                    methodName = "unpost";
                } else if (action instanceof SuspendAction) {
                    methodName = "suspend";
                } else if (action instanceof ResumeAction) {
                    methodName = "resume";
                } else if (action instanceof AbolishAction) {
                    methodName = "abolish";
                }

                // Every workflow method takes a key, a record set holder and an error holder and
                // returns a Boolean. That lets one reflective call serve all nine steps.
                Method method = PayList.class.getMethod(methodName,
                    new Class[] { Object.class, VariantHolder.class,
                        VariantHolder.class });
                // A fresh remote stub is made for each run, bound to the default consumer's
                // session.
                PayList entity = new RMIProxy(Consumer
                        .getDefaultConsumer().getSession()).newStub(PayList.class);
                VariantHolder errorHolder = new VariantHolder();
                VariantHolder masterRecordSetsHolder = new VariantHolder();

                if (rowKeys != null) {
                    // The cursor moves below must not count as navigation, so masterLoading is
                    // raised and data set events are off. The finally block puts back the old
                    // values and the original row, even when a call fails.
                    boolean oldMasterLoading = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    Object[] results = new Object[rowKeys.length];

                    try {
                        for (int i = 0; i < rowKeys.length; i++) {
                            // buildKey is called while the cursor is on this row, so each call
                            // sends this row's key. The internal row id is stored because it stays
                            // with the row, while a position in the selection can shift once rows
                            // are reloaded.
                            masterDataSet.goToRow(rows[i]);
                            rowKeys[i] = masterDataSet.getInternalRow();
                            // Each row gets a fresh holder value: one empty TransientRecordSet and
                            // two null slots. The hook later passes this array to loadEntity.
                            masterRecordSetsHolder.value = new TransientRecordSet[] {
                                    new TransientRecordSet(), null, null, };

                            // A false return turns the error text into a RemoteException, which
                            // stops the loop at this row.
                            if (!((Boolean) method.invoke(entity,
                                        new Object[] { buildKey(),
                                            masterRecordSetsHolder, errorHolder })).booleanValue()) {
                                throw new RemoteException((String) errorHolder.value);
                            }

                            // Each row keeps its own array, because the holder gets a new one on
                            // the next pass.
                            results[i] = masterRecordSetsHolder.value;
                        }
                    } finally {
                        masterDataSet.goToInternalRow(internalRow);
                        masterLoading = oldMasterLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }

                    return results;
                } else {
                    // Single-row case: one call on the current row's key, and the filled array is
                    // the whole result.
                    masterRecordSetsHolder.value = new TransientRecordSet[] {
                            new TransientRecordSet(), null, null, };

                    if (!((Boolean) method.invoke(entity,
                                new Object[] { buildKey(), masterRecordSetsHolder,
                                    errorHolder })).booleanValue()) {
                        throw new RemoteException((String) errorHolder.value);
                    }

                    return masterRecordSetsHolder.value;
                }
            }
        });

        // The hook receives the work's return value: an Object[] holding one record set array per
        // row for a multi-row run, or a single record set array otherwise.
        worker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                // Cleared first so that the shared worker does not run this hook again after a
                // later, unrelated job.
                worker.setHook(null);

                if (rowKeys != null) {
                    // The reload moves the cursor as the work did, so the loading flag and events
                    // are suppressed again and restored in the finally block.
                    boolean oldMasterLoading = masterLoading;

                    masterLoading = true;
                    masterDataSet.enableDataSetEvents(false);

                    try {
                        for (int i = 0; i < rowKeys.length; i++) {
                            // Rows are found again by internal id, so loadEntity refreshes the
                            // same rows the server changed, matched by index with the results.
                            masterDataSet.goToInternalRow(rowKeys[i]);
                            loadEntity(((RecordSet[]) ((Object[]) result)[i]));
                        }
                    } finally {
                        masterDataSet.goToInternalRow(internalRow);
                        masterLoading = oldMasterLoading;
                        masterDataSet.enableDataSetEvents(true);
                    }
                } else {
                    loadEntity(((RecordSet[]) result));
                }

                // Refreshes the status and the action states after the reloaded progress and flags
                // are in place.
                showStatus();
            }
        });

        worker.start();
    }

    /**
     * Puts each seller's commission for the document's year and month into the detail as the
     * configured commission salary item, editing rows that exist and inserting the missing ones.
     * A failure is shown to the user.
     */
    private void importCommissions() {
        try {
            // Year and month must be set before they can bound the commission period. A missing
            // one throws ColumnRequiredException, which the catch below reports.
            validateMaster(masterDataSet, null);

            // The configured commission item must still be among the loaded salary items.
            // Otherwise the error message names the parameter.
            if (salaryItemRecords.locate(0, new String[] { "SAL_ITEM_NUM" },
                        new Object[] { commissionItemNumber }, 0) < 0) {
                throw new RuntimeException(MessageFormat.format(
                        DataModel.getDefault().getSentence(
                            "MSG_OBJECT_IS_NOT_VALID"),
                        new Object[] { DataModel.getDefault().getCaption(
                                "PARAMETER"), "COMMISSION_SALARY_ITEM_NUMBER" }));
            }

            VariantHolder errorHolder = new VariantHolder();
            SellerCommission sellerCommission = new RMIProxy(Consumer
                        .getDefaultConsumer().getSession()).newStub(SellerCommission.class);
            VariantHolder commissionRecordSetsHolder = new VariantHolder();
            commissionRecordSetsHolder.value = new TransientRecordSet();

            // Day 1 is set before YEAR and MONTH so that a current day beyond the target month's
            // length cannot roll the calendar into the next month. getActualMaximum then gives the
            // month's last day: 28 for month 2 in a non-leap year, 31 for month 1.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.YEAR, masterDataSet.getInt("YEAR_VAL"));
            // Calendar months count from zero, so MONTH_VAL 1 becomes 0.
            calendar.set(Calendar.MONTH, masterDataSet.getInt("MONTH_VAL") - 1);
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "yyyy-MM-dd");
            // The period runs from day one to the last day of the month, both written as
            // yyyy-MM-dd text built from the year and month values.
            Date startDate = sdf.parse(masterDataSet.getInt("YEAR_VAL") + "-" +
                    masterDataSet.getInt("MONTH_VAL") + "-" + BigDecimal.ONE.toString());
            // The parse accepts single-digit month and day fields, so month 3 and day 9 need no
            // zero padding.
            Date endDate = sdf.parse(masterDataSet.getInt("YEAR_VAL") + "-" +
                    masterDataSet.getInt("MONTH_VAL") + "-" +
                    calendar.getActualMaximum(Calendar.DAY_OF_MONTH));

            // Builds a filter with one FSCL_DATE leaf under an AND root, holding the start date in
            // slot 0 and the end date in slot 1.
            ConditionTree filterTree2 = new ConditionTree();
            filterTree2.setRoot(new ConditionJointNode("AND"));

            ConditionLeafNode leafNode2 = new ConditionLeafNode("FSCL_DATE",
                    11, "BT");
            leafNode2.setDate(0, startDate);
            leafNode2.setDate(1, endDate);
            filterTree2.addChildLast(filterTree2.getRoot(), leafNode2);

            // The SELLER_GROUP_EXPANDED flag goes with the date filter as T.
            HashMap params = new HashMap();
            params.put("SELLER_GROUP_EXPANDED", "T");

            // On success the holder carries the commission record set, whose rows supply
            // SELLER_ID, SELLER_NUM and CMS_VAL. A false return throws with the server's error
            // text, and nothing has been changed yet.
            if (sellerCommission.list(params, filterTree2, commissionRecordSetsHolder, errorHolder)) {
                commissionRecords = (RecordSet) commissionRecordSetsHolder.value;
            } else {
                throw new Exception((String) errorHolder.value);
            }

            // This search row over EMPL_ID and SAL_ITEM_NUM is reused for every commission.
            // Locate.FIRST finds the first detail line for that employee and item.
            DataRow findRow = new DataRow(detailDataSet,
                    new String[] { "EMPL_ID", "SAL_ITEM_NUM" });

            for (int i = 0; i < commissionRecords.recordCount(); i++) {
                findRow.setBigDecimal("EMPL_ID",
                    commissionRecords.getRecord(i).getField("SELLER_ID").getNumber());
                findRow.setString("SAL_ITEM_NUM", commissionItemNumber);

                if (detailDataSet.locate(findRow, Locate.FIRST)) {
                    // An existing line is rewritten only when compareTo finds a different amount.
                    // 100 and 100.00 compare as equal, so such a row is left untouched.
                    if (detailDataSet.getBigDecimal("SAL_ITEM_SAL").compareTo(commissionRecords.getRecord(i)
                                                                                               .getField("CMS_VAL")
                                                                                               .getNumber()) != 0) {
                        detailDataSet.editRow();
                        detailDataSet.setBigDecimal("SAL_ITEM_SAL",
                            commissionRecords.getRecord(i).getField("CMS_VAL")
                                             .getNumber());
                        detailDataSet.post();
                    }
                } else {
                    // A new line is filled in this order. EMPL_NUM goes first, and its change
                    // listener sets EMPL_ID and EMPL_NAME. SAL_ITEM_NUM comes next, and its
                    // listener needs EMPL_ID and may write a default amount. SAL_ITEM_SAL comes
                    // last, so the commission replaces that default.
                    detailDataSet.insertRow(false);
                    detailDataSet.setString("EMPL_NUM",
                        commissionRecords.getRecord(i).getField("SELLER_NUM")
                                         .getString());
                    detailDataSet.setString("SAL_ITEM_NUM", commissionItemNumber);
                    detailDataSet.setBigDecimal("SAL_ITEM_SAL",
                        commissionRecords.getRecord(i).getField("CMS_VAL")
                                         .getNumber());
                    detailDataSet.post();
                }
            }

            // Cleared so that the commission list is not kept after a completed import.
            commissionRecords = null;
        } catch (Exception e) {
            e.printStackTrace();
            // The line the failure left half-filled is dropped; the lines imported before it stay.
            detailDataSet.cancel();
            JOptionPane.showMessageDialog(PayListFrame.this, ExceptionFormat.format(e), getTitle(),
                JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Fetches what the frame needs and returns four slots: BOOLEAN codes, PYL_PROG codes, the
     * distinct salary item numbers as Variants, and a map from each Variant to its item name. It
     * also sets the entity class and key columns and reads the filter-day and commission
     * parameters. It throws when the salary item list call fails.
     */
    protected Object prepareData() throws Exception {
        entityClass = PayList.class;
        // Master rows are keyed by unit and document number. Detail lines are keyed by employee id
        // and salary item id.
        keyColumns = new String[] { "UNIT_ID", "PYL_NUM", };
        detailKeyColumns.put(detailDataSet,
            new String[] { "EMPL_ID", "SAL_ITEM_ID", });

        try {
            // A missing or non-numeric value is swallowed here, which leaves defaultDocDays at -1.
            defaultDocDays = new Integer(SysParameterHelper.getValue(
                        "DEFAULT_DAYS_IN_DOC_FILTER")).intValue();
        } catch (Exception e) {
        }

        Object[] result = new Object[4];
        result[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        result[1] = SysCodeHelper.getRecordSet("PYL_PROG");

        SalaryItem salaryItem = new RMIProxy(Consumer
                .getDefaultConsumer().getSession()).newStub(SalaryItem.class);
        VariantHolder salaryItemRecordSetsHolder = new VariantHolder();
        salaryItemRecordSetsHolder.value = new RecordSet();
        VariantHolder errorHolder = new VariantHolder();

        // Only a successful list call prepares the spread columns and the commission item. A
        // failure throws with the error text, and no result is returned.
        if (salaryItem.list(null, salaryItemRecordSetsHolder, errorHolder)) {
            salaryItemRecords = (RecordSet) salaryItemRecordSetsHolder.value;

            ArrayList expandedKeyValues = new ArrayList();
            HashMap expandedKeyCaptions = new HashMap();

            // Collects each SAL_ITEM_NUM once, in the order first met. indexOf skips a number that
            // is already present, so an item number listed twice gives one spread column.
            for (int i = 0; i < salaryItemRecords.recordCount(); i++) {
                Variant keyValue = new Variant();
                keyValue.setString(salaryItemRecords.getRecord(i).getField("SAL_ITEM_NUM")
                                                    .getString());

                if (expandedKeyValues.indexOf(keyValue) < 0) {
                    expandedKeyValues.add(keyValue);
                }
            }

            Iterator iterator = expandedKeyValues.iterator();

            while (iterator.hasNext()) {
                Variant keyValue = (Variant) iterator.next();

                String keyCaption = "";

                if (keyCaption.length() > 0) {
                    keyCaption = keyCaption + System.getProperty("line.separator");
                }

                // The caption is the SAL_ITEM_NAME of the first record carrying that number.
                int rowAt = salaryItemRecords.locate(0,
                        new String[] { "SAL_ITEM_NUM" },
                        new Object[] { keyValue.getString() }, 0);

                if (rowAt >= 0) {
                    keyCaption = keyCaption +
                        salaryItemRecords.getRecord(rowAt).getField("SAL_ITEM_NAME")
                                         .getString();
                }

                expandedKeyCaptions.put(keyValue, keyCaption);
            }

            result[2] = expandedKeyValues;
            result[3] = expandedKeyCaptions;

            // Read through a fresh SysParameter stub. A null or empty value leaves commission
            // import disabled, and a value that names no loaded salary item is reset to null
            // below.
            commissionItemNumber = new RMIProxy(Consumer
                    .getDefaultConsumer().getSession()).newStub(SysParameter.class)
                .getValue("COMMISSION_SALARY_ITEM_NUMBER");

            if (commissionItemNumber != null &&
                    commissionItemNumber.length() > 0) {
                if (salaryItemRecords.locate(0,
                            new String[] { "SAL_ITEM_NUM" },
                            new Object[] { commissionItemNumber }, 0) < 0) {
                    commissionItemNumber = null;
                }
            }
        } else {
            throw new Exception((String) errorHolder.value);
        }

        // Registers pylNumField in masterComponents with the flag that DOC_NUMBER_EDITABLE gives
        // for the PYL key through PatternedCodeTable, read as a boolean by BoolStr.
        masterComponents.put(pylNumField,
            BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper.getValue(
                        "DOC_NUMBER_EDITABLE")).get(new String[] { "PYL" }, null)));

        return result;
    }

    /**
     * Expects the four-slot array that prepareData builds. The code rows fill the two lookup sets,
     * and the salary item numbers and captions set up the spread view's expanded columns.
     */
    protected void prepared(Object data) {
        Object[] result = (Object[]) data;

        DataSetHelper.loadFromRecordSet(booleanCodeDataSet, (RecordSet) result[0]);
        DataSetHelper.loadFromRecordSet(progressCodeDataSet,
            (RecordSet) result[1]);

        // The status labels start hidden, and showRowStatus shows them for each row.
        suspendedLabel.setVisible(false);
        cancelledLabel.setVisible(false);

        // Sets the key and value column specifications. SAL_ITEM_SAL is the only editable value,
        // and SAL_ITEM_NUM is the expanded key whose values and captions come from slots 2 and 3.
        spreadDataSet.setKeyColumns(new String[] {
                "EMPL_NUM:*=EMPL_ID;EMPL_NAME", "SAL_ITEM_NUM=SAL_ITEM_ID;SAL_ITEM_NAME",
            });
        spreadDataSet.setValueColumns(new String[] { "SAL_ITEM_SAL=#S", });
        spreadDataSet.setEnabledValueColumns(new String[] { "SAL_ITEM_SAL", });
        spreadDataSet.setExpandedKeyValues((ArrayList) result[2]);
        spreadDataSet.setExpandedKeyCaptions((HashMap) result[3]);
        spreadDataSet.setExpandedKeyName("SAL_ITEM_NUM");

        // doClick goes through DetailSpreadedCheckActionListener like a user click, so the detail
        // table opens in spread mode when DEFAULT_SPREADED is true.
        if (BoolStr.getBoolean(SysParameterHelper.getValue(
                    "DEFAULT_SPREADED"))) {
            spreadCheckBox.doClick();
        }
    }

    /**
     * Gives the OPR_NUM, CHKR_NUM and ACCK_NUM filter conditions a picker that opens the personnel
     * select dialog for the OWNER_ID unit. Several picked rows give a String[] of PRSNL_NUM
     * values, and one row gives a single String. A null dialog result returns false and leaves
     * targetHolder unchanged.
     */
    protected void prepareConditions() {
        ConditionItemsHelper.bindPicker(conditionItems,
            new String[] { "OPR_NUM", "CHKR_NUM", "ACCK_NUM", },
            new ConditionValuePickable() {
                public boolean pick(ConditionItem source,
                    VariantHolder targetHolder) {
                    Object target = null;

                    // The name check repeats the bound names, so any other item that reaches this
                    // picker gets no dialog and a false return.
                    if (source.name.equals("OPR_NUM") ||
                            source.name.equals("CHKR_NUM") ||
                            source.name.equals("ACCK_NUM")) {
                        RecordSet selectRecords = SysOwnerPersonnelSelectDialog.select(PayListFrame.this,
                                (BigDecimal) Consumer.getDefaultConsumer()
                                                     .getEnv("OWNER_ID"), "US",
                                null, true, true);

                        if (selectRecords != null) {
                            if (selectRecords.recordCount() > 1) {
                                target = new String[selectRecords.recordCount()];

                                for (int i = 0; i < selectRecords.recordCount();
                                        i++) {
                                    ((String[]) target)[i] = selectRecords.getRecord(i)
                                                                          .getField("PRSNL_NUM")
                                                                          .getString();
                                }
                            } else {
                                target = selectRecords.getRecord(0).getField("PRSNL_NUM")
                                                      .getString();
                            }
                        }
                    }

                    if (target != null) {
                        targetHolder.value = target;
                    }

                    return (target != null);
                }
            });
    }

    /**
     * Sets the four frame-wide flags from the PAY_LIST view, add, modify and delete privileges,
     * checked against Global.UNKNOWN_ID rather than a unit. The error text in the shared
     * errorHolder is not read. The workflow privileges are checked per unit in showRowStatus.
     */
    protected void checkPrivileges() throws Exception {
        VariantHolder errorHolder = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "PAY_LIST_VIEW",
                Global.UNKNOWN_ID, errorHolder);
        canInsert = SysUserPaHelper.validate(null, "PAY_LIST_ADD",
                Global.UNKNOWN_ID, errorHolder);
        canModify = SysUserPaHelper.validate(null, "PAY_LIST_MODIFY",
                Global.UNKNOWN_ID, errorHolder);
        canDelete = SysUserPaHelper.validate(null, "PAY_LIST_DELETE",
                Global.UNKNOWN_ID, errorHolder);
    }

    /**
     * After the base refresh, all ten workflow actions are disabled only when the master set is
     * empty and no new row is being edited. Otherwise the states left by showRowStatus stand.
     */
    protected void showStatus() {
        super.showStatus();

        if (masterDataSet.isEditingNewRow() || !masterDataSet.isEmpty()) {
            return;
        }

        confirmAction.setEnabled(false);
        redoAction.setEnabled(false);
        checkAction.setEnabled(false);
        uncheckAction.setEnabled(false);
        postAction.setEnabled(false);
        unpostAction.setEnabled(false);
        suspendAction.setEnabled(false);
        resumeAction.setEnabled(false);
        abolishAction.setEnabled(false);
        commissionAction.setEnabled(false);
    }

    /**
     * A row can be edited only at progress PG while it is neither suspended nor cancelled. For
     * example, PG with SUSPENDED true gives false. showRowStatus also uses this check to gate
     * commission import.
     */
    protected boolean canModifyRow() {
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
                    "SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
                    "CANCELLED"));

        if (progress.equals("PG") && !suspended && !cancelled) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Deletion also allows progress CN under the same suspended and cancelled rules, so rows at CK
     * or PS cannot be deleted.
     */
    protected boolean canDeleteRow() {
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
                    "SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
                    "CANCELLED"));

        if ((progress.equals("PG") || progress.equals("CN")) && !suspended &&
                !cancelled) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the suspended and cancelled labels for the current row and enables each workflow
     * action. While the frame holds unsaved changes, every action stays disabled. With several
     * rows selected, an action is enabled only if every selected row qualifies.
     */
    protected void showRowStatus() {
        String progress = masterDataSet.getString("PROGRESS");
        boolean suspended = BoolStr.getBoolean(masterDataSet.getString(
                    "SUSPENDED"));
        boolean cancelled = BoolStr.getBoolean(masterDataSet.getString(
                    "CANCELLED"));

        suspendedLabel.setVisible(suspended);
        cancelledLabel.setVisible(cancelled);

        boolean confirmable = false;
        boolean redoable = false;
        boolean checkable = false;
        boolean uncheckable = false;
        boolean postable = false;
        boolean unpostable = false;
        boolean suspendable = false;
        boolean resumable = false;
        boolean abolishable = false;
        boolean commissionable = false;
        VariantHolder errorHolder = new VariantHolder();
        // unitId is read once from the row that is current on entry, so in the multi-row loop
        // every privilege check uses that row's unit.
        BigDecimal unitId = masterDataSet.getBigDecimal("UNIT_ID");

        // A pending modification keeps all ten flags false.
        if (!isModified()) {
            if (listTable.getSelectedRowCount() > 1) {
                boolean oldMasterLoading = masterLoading;

                masterLoading = true;
                masterDataSet.enableDataSetEvents(false);

                int oldRow = masterDataSet.getRow();

                try {
                    int[] rows = listTable.getSelectedRows();

                    // Each flag starts true and is ANDed for each row. Because && short-circuits,
                    // a flag that has turned false skips the remaining privilege calls for its
                    // action.
                    confirmable = true;
                    redoable = true;
                    checkable = true;
                    uncheckable = true;
                    postable = true;
                    unpostable = true;
                    suspendable = true;
                    resumable = true;
                    abolishable = true;
                    commissionable = true;

                    for (int i = 0; i < rows.length; i++) {
                        masterDataSet.goToRow(rows[i]);
                        progress = masterDataSet.getString("PROGRESS");
                        suspended = BoolStr.getBoolean(masterDataSet.getString(
                                    "SUSPENDED"));
                        cancelled = BoolStr.getBoolean(masterDataSet.getString(
                                    "CANCELLED"));

                        // Every rule requires the row not to be cancelled. Confirm needs PG. Redo
                        // and check need CN. Uncheck and post need CK, and unpost needs PS; these
                        // and confirm also need the row not suspended. Suspend needs the row not
                        // suspended and not at PS. Resume needs it suspended. Abolish needs PG, CN
                        // or CK. Post and unpost have no privilege check here.
                        confirmable = confirmable && (progress.equals("PG") && !suspended
                        && !cancelled) && SysUserPaHelper.validate(null,
                            "PAY_LIST_CONFIRM", unitId, errorHolder);
                        redoable = redoable && (progress.equals("CN") && !suspended &&
                            !cancelled) && SysUserPaHelper.validate(null,
                            "PAY_LIST_REDO", unitId, errorHolder);
                        checkable = checkable && (progress.equals("CN") && !suspended &&
                            !cancelled) && SysUserPaHelper.validate(null,
                            "PAY_LIST_CHECK", unitId, errorHolder);
                        uncheckable = uncheckable && (progress.equals("CK") && !suspended &&
                            !cancelled) && SysUserPaHelper.validate(null,
                            "PAY_LIST_UNCHECK", unitId, errorHolder);
                        suspendable = suspendable && (!suspended && !cancelled &&
                            !progress.equals("PS")) && SysUserPaHelper.validate(null,
                            "PAY_LIST_SUSPEND", unitId, errorHolder);
                        resumable = resumable && (suspended && !cancelled) &&
                            SysUserPaHelper.validate(null, "PAY_LIST_RESUME",
                                unitId, errorHolder);
                        abolishable = abolishable && (!cancelled &&
                            (progress.equals("PG") ||
                                progress.equals("CN") ||
                                progress.equals("CK"))) &&
                            SysUserPaHelper.validate(null, "PAY_LIST_ABOLISH",
                                unitId, errorHolder);
                        postable = postable && (progress.equals("CK") && !cancelled &&
                            !suspended);
                        unpostable = unpostable && (progress.equals("PS") && !cancelled &&
                            !suspended);
                        // canModifyRow reads the row the cursor now sits on, which is row i of the
                        // selection.
                        commissionable = commissionable && (canModifyRow() &&
                            (commissionItemNumber != null) &&
                            (commissionItemNumber.length() > 0));
                    }
                } finally {
                    // Restores the row by position, then the events and the loading flag, even
                    // when a privilege check throws.
                    masterDataSet.goToRow(oldRow);
                    masterDataSet.enableDataSetEvents(true);
                    masterLoading = oldMasterLoading;
                }
            } else {
                // Single-row case: the same rules as the loop, applied to the values read at the
                // top.
                confirmable = progress.equals("PG") && !suspended &&
                    !cancelled &&
                    SysUserPaHelper.validate(null, "PAY_LIST_CONFIRM", unitId,
                        errorHolder);
                redoable = progress.equals("CN") && !suspended &&
                    !cancelled &&
                    SysUserPaHelper.validate(null, "PAY_LIST_REDO", unitId,
                        errorHolder);
                checkable = progress.equals("CN") && !suspended &&
                    !cancelled &&
                    SysUserPaHelper.validate(null, "PAY_LIST_CHECK", unitId,
                        errorHolder);
                uncheckable = progress.equals("CK") && !suspended &&
                    !cancelled &&
                    SysUserPaHelper.validate(null, "PAY_LIST_UNCHECK", unitId,
                        errorHolder);
                suspendable = !suspended && !cancelled &&
                    !progress.equals("PS") &&
                    SysUserPaHelper.validate(null, "PAY_LIST_SUSPEND", unitId,
                        errorHolder);
                resumable = suspended && !cancelled &&
                    SysUserPaHelper.validate(null, "PAY_LIST_RESUME", unitId,
                        errorHolder);
                abolishable = !cancelled &&
                    (progress.equals("PG") || progress.equals("CN") ||
                    progress.equals("CK")) &&
                    SysUserPaHelper.validate(null, "PAY_LIST_ABOLISH", unitId,
                        errorHolder);
                postable = progress.equals("CK") && !cancelled && !suspended;
                unpostable = progress.equals("PS") && !cancelled && !suspended;
                commissionable = canModifyRow() &&
                    (commissionItemNumber != null) &&
                    (commissionItemNumber.length() > 0);
            }
        }

        // Each action is first set to the opposite value and then to the wanted one.
        // AbstractAction then fires an enabled change every time, even when the value was already
        // right.
        confirmAction.setEnabled(!confirmable);
        confirmAction.setEnabled(confirmable);
        redoAction.setEnabled(!redoable);
        redoAction.setEnabled(redoable);
        checkAction.setEnabled(!checkable);
        checkAction.setEnabled(checkable);
        uncheckAction.setEnabled(!uncheckable);
        uncheckAction.setEnabled(uncheckable);
        postAction.setEnabled(!postable);
        postAction.setEnabled(postable);
        unpostAction.setEnabled(!unpostable);
        unpostAction.setEnabled(unpostable);
        suspendAction.setEnabled(!suspendable);
        suspendAction.setEnabled(suspendable);
        resumeAction.setEnabled(!resumable);
        resumeAction.setEnabled(resumable);
        abolishAction.setEnabled(!abolishable);
        abolishAction.setEnabled(abolishable);
        commissionAction.setEnabled(!commissionable);
        commissionAction.setEnabled(commissionable);
    }

    /**
     * With a positive defaultDocDays, fills whichever of the DOC_DATE#TO_DATE and
     * DOC_DATE#FROM_DATE filter columns exist. TO gets today, and FROM gets the day defaultDocDays
     * - 1 earlier. For 7, the range runs from six days ago through today, seven days counting both
     * ends.
     */
    protected void initializeFilter(DataSet filterDataSet) {
        if (defaultDocDays > 0) {
            Calendar now = Calendar.getInstance();

            String column = "DOC_DATE#TO_DATE";

            if (filterDataSet.hasColumn(column) != null) {
                filterDataSet.setDate(column,
                    new java.sql.Date(now.getTimeInMillis()));
            }

            column = "DOC_DATE#FROM_DATE";

            if (filterDataSet.hasColumn(column) != null) {
                // Must stay after the TO_DATE write, because the same Calendar moves back here and
                // the earlier write already used today.
                now.add(Calendar.DATE, -(defaultDocDays - 1));
                filterDataSet.setDate(column,
                    new java.sql.Date(now.getTimeInMillis()));
            }
        }
    }

    /**
     * Registers the print of the current document (PYL, its unit and its number) with
     * DocPrintHelper. A false return throws a RuntimeException carrying the error text.
     */
    protected void prepareReport() {
        VariantHolder errorHolder = new VariantHolder();

        if (!DocPrintHelper.register("PYL", masterDataSet.getBigDecimal(
                        "UNIT_ID"), masterDataSet.getString("PYL_NUM"),
                    errorHolder)) {
            throw new RuntimeException((String) errorHolder.value);
        }
    }

    /**
     * detailIndex is one-based while detailDataSets counts from zero, so a value of 1 selects the
     * first detail data set. A missing or non-numeric property makes parseInt throw.
     */
    protected Object buildReportDataSource(String dataModelID) {
        return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
                        "PYL", dataModelID, "detailIndex")) - 1);
    }

    /**
     * YEAR_VAL and MONTH_VAL are required, and each ColumnRequiredException carries the field
     * bound to the missing column. importCommissions also calls this before it builds its date
     * range.
     */
    protected void validateMaster(ReadWriteRow row, ReadRow oldRow)
        throws Exception {
        if (row.isNull("YEAR_VAL")) {
            throw new ColumnRequiredException(row.getColumn("YEAR_VAL"),
                yearField);
        }

        if (row.isNull("MONTH_VAL")) {
            throw new ColumnRequiredException(row.getColumn("MONTH_VAL"),
                monthField);
        }
    }

    /**
     * Only rows of detailDataSet are checked. EMPL_ID, SAL_ITEM_ID and SAL_ITEM_SAL are required
     * in that order, so a row missing several of them reports the first.
     */
    protected void validateDetail(DataSet dataSet, ReadWriteRow row,
        ReadRow oldRow) throws Exception {
        if (dataSet == detailDataSet) {
            if (row.isNull("EMPL_ID")) {
                throw new ColumnRequiredException(row.getColumn("EMPL_ID"),
                    detailTable);
            }

            if (row.isNull("SAL_ITEM_ID")) {
                throw new ColumnRequiredException(row.getColumn("SAL_ITEM_ID"),
                    detailTable);
            }

            if (row.isNull("SAL_ITEM_SAL")) {
                throw new ColumnRequiredException(row.getColumn("SAL_ITEM_SAL"),
                    detailTable);
            }
        }
    }

    /**
     * Defines the columns of the two code lookup sets and of the master and detail sets. It then
     * lays out the master fields, the basic info and remarks tabs, the footer, the toolbar button,
     * the menu items and the spread box. The code sets open before the pick lists refer to them,
     * and each data set opens only after setColumns.
     */
    private void initComponents() throws Exception {
        booleanCodeDataSet = new StorageDataSet();

        Column column1 = new Column();
        column1.setModel("SYS_CODE_DTL.CODE");

        Column column2 = new Column();
        column2.setModel("SYS_CODE_DTL.DESCRIPTION");
        booleanCodeDataSet.setColumns(new Column[] { column1, column2 });

        booleanCodeDataSet.open();

        progressCodeDataSet = new StorageDataSet();

        Column column3 = new Column();
        column3.setModel("SYS_CODE_DTL.CODE");

        Column column4 = new Column();
        column4.setModel("SYS_CODE_DTL.DESCRIPTION");
        progressCodeDataSet.setColumns(new Column[] { column3, column4 });

        progressCodeDataSet.open();

        Column dataSetColumn1 = new Column();
        dataSetColumn1.setVisible(0);
        dataSetColumn1.setModel("PYL.UNIT_ID");

        Column dataSetColumn2 = new Column();
        dataSetColumn2.setVisible(0);
        dataSetColumn2.setModel("SYS_UNIT.UNIT_CODE");

        Column dataSetColumn3 = new Column();
        dataSetColumn3.setVisible(0);
        dataSetColumn3.setModel("SYS_UNIT.UNIT_NAME");

        Column dataSetColumn4 = new Column();
        dataSetColumn4.setCharacterCase(CharacterCase.upperCase);
        dataSetColumn4.setModel("PYL.PYL_NUM");

        Column dataSetColumn5 = new Column();
        dataSetColumn5.setModel("PYL.DOC_DATE");

        Column dataSetColumn6 = new Column();
        dataSetColumn6.setModel("PYL.YEAR_VAL");

        Column dataSetColumn7 = new Column();
        dataSetColumn7.setModel("PYL.MONTH_VAL");

        Column dataSetColumn8 = new Column();
        dataSetColumn8.setModel("PYL.TTL_VAL");

        Column dataSetColumn9 = new Column();
        dataSetColumn9.setVisible(0);
        dataSetColumn9.setModel("PYL.OPR_ID");

        Column dataSetColumn10 = new Column();
        dataSetColumn10.setModel("OPR.OPR_NUM");

        Column dataSetColumn11 = new Column();
        dataSetColumn11.setModel("OPR.OPR_NAME");

        Column dataSetColumn12 = new Column();
        dataSetColumn12.setModel("PYL.OP_TIME");

        Column dataSetColumn13 = new Column();
        dataSetColumn13.setVisible(0);
        dataSetColumn13.setModel("PYL.CHKR_ID");

        Column dataSetColumn14 = new Column();
        dataSetColumn14.setModel("CHKR.CHKR_NUM");

        Column dataSetColumn15 = new Column();
        dataSetColumn15.setModel("CHKR.CHKR_NAME");

        Column dataSetColumn16 = new Column();
        dataSetColumn16.setModel("PYL.CHK_TIME");

        Column dataSetColumn17 = new Column();
        dataSetColumn17.setVisible(0);
        dataSetColumn17.setModel("PYL.ACCK_ID");

        Column dataSetColumn18 = new Column();
        dataSetColumn18.setModel("ACCK.ACCK_NUM");

        Column dataSetColumn19 = new Column();
        dataSetColumn19.setModel("ACCK.ACCK_NAME");

        Column dataSetColumn20 = new Column();
        dataSetColumn20.setModel("PYL.POST_TIME");

        Column dataSetColumn21 = new Column();
        dataSetColumn21.setVisible(0);
        dataSetColumn21.setModel("PYL.EFFECTIVE");

        // Each *_DESC column maps its code column (here EFFECTIVE) to DESCRIPTION through a pick
        // list on CODE in a code set opened above.
        Column dataSetColumn22 = new Column();
        dataSetColumn22.setPickList(new PickListDescriptor(
                booleanCodeDataSet, new String[] { "CODE", },
                new String[] { "DESCRIPTION", },
                new String[] { "EFFECTIVE", }, "DESCRIPTION", true));
        dataSetColumn22.setCalcType(3);
        dataSetColumn22.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

        Column dataSetColumn23 = new Column();
        dataSetColumn23.setVisible(0);
        dataSetColumn23.setModel("PYL.PROGRESS");

        Column dataSetColumn24 = new Column();
        dataSetColumn24.setPickList(new PickListDescriptor(
                progressCodeDataSet, new String[] { "CODE", },
                new String[] { "DESCRIPTION", },
                new String[] { "PROGRESS", }, "DESCRIPTION", true));
        dataSetColumn24.setCalcType(3);
        dataSetColumn24.setModel("SYS_CODE_DESC.PROGRESS_DESC");

        Column dataSetColumn25 = new Column();
        dataSetColumn25.setVisible(0);
        dataSetColumn25.setModel("PYL.SUSPENDED");

        Column dataSetColumn26 = new Column();
        dataSetColumn26.setPickList(new PickListDescriptor(
                booleanCodeDataSet, new String[] { "CODE", },
                new String[] { "DESCRIPTION", },
                new String[] { "SUSPENDED", }, "DESCRIPTION", true));
        dataSetColumn26.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

        Column dataSetColumn27 = new Column();
        dataSetColumn27.setVisible(0);
        dataSetColumn27.setModel("PYL.CANCELLED");

        Column dataSetColumn28 = new Column();
        dataSetColumn28.setPickList(new PickListDescriptor(
                booleanCodeDataSet, new String[] { "CODE", },
                new String[] { "DESCRIPTION", },
                new String[] { "CANCELLED", }, "DESCRIPTION", true));
        dataSetColumn28.setModel("SYS_CODE_DESC.CANCELLED_DESC");

        Column dataSetColumn29 = new Column();
        dataSetColumn29.setModel("PYL.REMARKS");
        // masterDataSet is opened once all 29 columns are in place.
        masterDataSet.setColumns(new Column[] {
                dataSetColumn1, dataSetColumn2, dataSetColumn3, dataSetColumn4,
                dataSetColumn5, dataSetColumn6, dataSetColumn7, dataSetColumn8,
                dataSetColumn9, dataSetColumn10, dataSetColumn11,
                dataSetColumn12, dataSetColumn13, dataSetColumn14,
                dataSetColumn15, dataSetColumn16, dataSetColumn17,
                dataSetColumn18, dataSetColumn19, dataSetColumn20,
                dataSetColumn21, dataSetColumn22, dataSetColumn23,
                dataSetColumn24, dataSetColumn25, dataSetColumn26,
                dataSetColumn27, dataSetColumn28, dataSetColumn29,
            });

        masterDataSet.open();

        Column dataSetColumn30 = new Column();
        dataSetColumn30.setVisible(0);
        dataSetColumn30.setModel("PYL_DTL.EMPL_ID");

        Column dataSetColumn31 = new Column();
        // EMPL_NUM is filled through the custom edit dialog or by typing. The change listener then
        // sets EMPL_ID and EMPL_NAME from the record found.
        dataSetColumn31.addColumnCustomEditListener(new DetailDataSetEmplNumColumnCustomEditListener());
        dataSetColumn31.addColumnChangeListener(new DetailDataSetEmplNumColumnChangeListener());
        dataSetColumn31.setCustomEditable(true);
        dataSetColumn31.setModel("EMPLOYEE.EMPL_NUM");

        Column dataSetColumn32 = new Column();
        dataSetColumn32.setEditable(false);
        dataSetColumn32.setModel("EMPLOYEE.EMPL_NAME");

        Column dataSetColumn33 = new Column();
        dataSetColumn33.setVisible(0);
        dataSetColumn33.setModel("PYL_DTL.SAL_ITEM_ID");

        // SAL_ITEM_NUM works the same way. Its change listener fills SAL_ITEM_ID, SAL_ITEM_NAME
        // and, outside spread mode, SAL_ITEM_SAL.
        Column dataSetColumn34 = new Column();
        dataSetColumn34.setCustomEditable(true);
        dataSetColumn34.addColumnChangeListener(new DetailDataSetSalItemlNumColumnChangeListener());
        dataSetColumn34.addColumnCustomEditListener(new DetailDataSetSalItemlNumColumnCustomEditListener());
        dataSetColumn34.setModel("SAL_ITEM.SAL_ITEM_NUM");

        Column dataSetColumn35 = new Column();
        dataSetColumn35.setEditable(false);
        dataSetColumn35.setModel("SAL_ITEM.SAL_ITEM_NAME");

        Column dataSetColumn36 = new Column();
        dataSetColumn36.setModel("PYL_DTL.SAL_ITEM_SAL");
        detailDataSet.setColumns(new Column[] {
                dataSetColumn30, dataSetColumn31, dataSetColumn32,
                dataSetColumn33, dataSetColumn34, dataSetColumn35,
                dataSetColumn36,
            });
        detailDataSet.open();
        setTitle(DataModel.getDefault().getCaption("PYL"));

        GridBagLayout gridBagLayout1 = new GridBagLayout();
        (gridBagLayout1).rowHeights = new int[] { 5, 0, 5 };
        (gridBagLayout1).columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        detailSummaryExtendedPanel.setLayout(gridBagLayout1);
        formFooterPanel.setLayout(new BorderLayout());
        formPane.setResizeWeight(0.0);

        // 5-pixel gap columns and rows sit between the zero-width label and field slots used by
        // the constraints below.
        GridBagLayout gridBagLayout2 = new GridBagLayout();
        (gridBagLayout2).columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        (gridBagLayout2).rowHeights = new int[] { 0, 5, 0, 5 };
        masterPanel.setLayout(gridBagLayout2);
        // Preferred sizes scale with the table row height: 12 by 10 rows for the list and 20 by 13
        // for the detail.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 12,
                listTable.getRowHeight() * 10));
        detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight() * 20,
                detailTable.getRowHeight() * 13));

        pylNumLabel = new JLabel();
        pylNumLabel.setText(DataModel.getDefault().getLabel("PYL.PYL_NUM"));
        masterPanel.add(pylNumLabel,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        pylNumField = new JdbTextField();
        pylNumField.setDataSet(masterDataSet);
        pylNumField.setColumnName("PYL_NUM");
        // Read-only when built. prepareData also registers the field in masterComponents with the
        // DOC_NUMBER_EDITABLE flag.
        pylNumField.setEditable(false);
        pylNumField.setColumns(8);
        masterPanel.add(pylNumField,
            new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        docDateLabel = new JLabel();
        docDateLabel.setText(DataModel.getDefault().getLabel(
                "PYL.DOC_DATE"));
        masterPanel.add(docDateLabel,
            new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        docDateField = new JdbTextField();
        docDateField.setDataSet(masterDataSet);
        docDateField.setColumnName("DOC_DATE");
        docDateField.setEditable(false);
        docDateField.setColumns(8);
        masterPanel.add(docDateField,
            new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        yearLabel = new JLabel();
        yearLabel.setText(DataModel.getDefault().getLabel("PYL.YEAR_VAL"));
        masterPanel.add(yearLabel,
            new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        yearField = new JdbTextField();
        yearField.setDataSet(masterDataSet);
        yearField.setColumnName("YEAR_VAL");
        yearField.setEditable(true);
        yearField.setColumns(8);
        masterPanel.add(yearField,
            new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        monthLabel = new JLabel();
        monthLabel.setText(DataModel.getDefault().getLabel("PYL.MONTH_VAL"));
        masterPanel.add(monthLabel,
            new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        monthField = new JdbTextField();
        monthField.setDataSet(masterDataSet);
        monthField.setColumnName("MONTH_VAL");
        monthField.setEditable(true);
        monthField.setColumns(8);
        masterPanel.add(monthField,
            new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        basicInfoPanel = new JPanel();

        GridBagLayout gridBagLayout3 = new GridBagLayout();
        (gridBagLayout3).columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
        (gridBagLayout3).rowHeights = new int[] { 5, 0, 5, 0, 5 };
        basicInfoPanel.setLayout(gridBagLayout3);
        // The basic info tab shows the read-only total and the operation, check and post times.
        detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
            null, basicInfoPanel, null);

        totalValueLabel = new JLabel();
        totalValueLabel.setText(DataModel.getDefault().getLabel("PYL.TTL_VAL"));
        basicInfoPanel.add(totalValueLabel,
            new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        totalValueField = new JdbTextField();
        totalValueField.setDataSet(masterDataSet);
        totalValueField.setColumnName("TTL_VAL");
        totalValueField.setEditable(false);
        totalValueField.setColumns(8);
        basicInfoPanel.add(totalValueField,
            new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        opTimeLabel = new JLabel();
        opTimeLabel.setText(DataModel.getDefault().getLabel("PYL.OP_TIME"));
        basicInfoPanel.add(opTimeLabel,
            new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        opTimeField = new JdbTextField();
        opTimeField.setDataSet(masterDataSet);
        opTimeField.setColumnName("OP_TIME");
        opTimeField.setEditable(false);
        basicInfoPanel.add(opTimeField,
            new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        checkTimeLabel = new JLabel();
        checkTimeLabel.setText(DataModel.getDefault().getLabel("PYL.CHK_TIME"));
        basicInfoPanel.add(checkTimeLabel,
            new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        checkTimeField = new JdbTextField();
        checkTimeField.setDataSet(masterDataSet);
        checkTimeField.setEditable(false);
        checkTimeField.setColumnName("CHK_TIME");
        basicInfoPanel.add(checkTimeField,
            new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        postTimeLabel = new JLabel();
        postTimeLabel.setText(DataModel.getDefault().getLabel("PYL.POST_TIME"));
        basicInfoPanel.add(postTimeLabel,
            new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        postTimeField = new JdbTextField();
        postTimeField.setDataSet(masterDataSet);
        postTimeField.setEditable(false);
        postTimeField.setColumnName("POST_TIME");
        basicInfoPanel.add(postTimeField,
            new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        spacerPanel = new JPanel();
        // This spacer spans all ten grid columns with vertical weight 1, so it takes the spare
        // height and keeps the fields at the top.
        basicInfoPanel.add(spacerPanel,
            new GridBagConstraints(0, 4, 10, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        remarksPanel = new JPanel();
        remarksPanel.setLayout(new BorderLayout());
        detailPane.addTab(DataModel.getDefault().getCaption("PYL.REMARKS"),
            null, remarksPanel, null);

        remarksScrollPane = new JScrollPane();
        remarksPanel.add(remarksScrollPane);

        remarksArea = new JdbTextArea();
        remarksArea.setDataSet(masterDataSet);
        remarksArea.setColumnName("REMARKS");
        remarksScrollPane.setViewportView(remarksArea);

        mainToolBar.addSeparator();

        commissionButton = new JButton();
        commissionButton.setAction(commissionAction);
        // The text is cleared after setAction copied the action name into it, so the toolbar
        // button shows only the import icon.
        commissionButton.setText("");
        mainToolBar.add(commissionButton);

        confirmMenuItem = new JMenuItem();
        confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
        confirmMenuItem.setAction(confirmAction);
        extOpMenu.add(confirmMenuItem);

        redoMenuItem = new JMenuItem();
        redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
        redoMenuItem.setAction(redoAction);
        extOpMenu.add(redoMenuItem);
        extOpMenu.addSeparator();

        checkMenuItem = new JMenuItem();
        checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
        checkMenuItem.setAction(checkAction);
        extOpMenu.add(checkMenuItem);
        uncheckMenuItem = new JMenuItem();
        uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
        uncheckMenuItem.setAction(uncheckAction);
        extOpMenu.add(uncheckMenuItem);
        extOpMenu.addSeparator();

        postMenuItem = new JMenuItem();
        postMenuItem.setText(DataModel.getDefault().getCaption(
                "POST_ACCOUNT"));
        postMenuItem.setAction(postAction);
        extOpMenu.add(postMenuItem);

        unpostMenuItem = new JMenuItem();
        // The reverse-post caption is the REVERSE_ACTION pattern filled with the POST_ACCOUNT
        // caption, the same text UnpostAction gets.
        unpostMenuItem.setText(MessageFormat.format(
                DataModel.getDefault().getCaption("REVERSE_ACTION"),
                new Object[] { DataModel.getDefault().getCaption(
                        "POST_ACCOUNT"), }));
        unpostMenuItem.setAction(unpostAction);
        extOpMenu.add(unpostMenuItem);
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

        progressPanel = new JPanel();
        formFooterPanel.add(progressPanel, BorderLayout.WEST);

        // Shows PROGRESS_DESC of the current master row. The red suspended and cancelled labels
        // beside it are toggled by showRowStatus.
        progressDescLabel = new JdbLabel();
        progressPanel.add(progressDescLabel);
        progressDescLabel.setDataSet(masterDataSet);
        progressDescLabel.setColumnName("PROGRESS_DESC");

        suspendedLabel = new JLabel();
        suspendedLabel.setForeground(SystemColor.RED);
        progressPanel.add(suspendedLabel);
        suspendedLabel.setText(DataModel.getDefault().getCaption(
                "PYL.SUSPENDED"));

        cancelledLabel = new JLabel();
        cancelledLabel.setForeground(SystemColor.RED);
        progressPanel.add(cancelledLabel);
        cancelledLabel.setText(DataModel.getDefault().getCaption(
                "PYL.CANCELLED"));
        operatorPanel = new JPanel();

        GridBagLayout gridBagLayout4 = new GridBagLayout();
        (gridBagLayout4).columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
        (gridBagLayout4).rowHeights = new int[] { 5, 0, 5 };
        // The operator, checker and acceptor number and name labels sit in the right-hand footer,
        // bound to the master row.
        operatorPanel.setLayout(gridBagLayout4);
        formFooterPanel.add(operatorPanel, BorderLayout.EAST);

        operatorLabel = new JLabel();
        operatorPanel.add(operatorLabel,
            new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        operatorLabel.setText(DataModel.getDefault().getLabel("OPR"));

        operatorNumLabel = new JdbLabel();
        operatorNumLabel.setDataSet(masterDataSet);
        operatorNumLabel.setColumnName("OPR_NUM");
        operatorPanel.add(operatorNumLabel,
            new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        operatorNameLabel = new JdbLabel();
        operatorPanel.add(operatorNameLabel,
            new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        operatorNameLabel.setDataSet(masterDataSet);
        operatorNameLabel.setColumnName("OPR_NAME");

        checkerLabel = new JLabel();
        operatorPanel.add(checkerLabel,
            new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        checkerLabel.setText(DataModel.getDefault().getLabel("CHKR"));

        // checkerNumLabel and acceptorNumLabel stay local because nothing refers to them after
        // layout.
        JdbLabel checkerNumLabel = new JdbLabel();
        checkerNumLabel.setDataSet(masterDataSet);
        checkerNumLabel.setColumnName("CHKR_NUM");
        operatorPanel.add(checkerNumLabel,
            new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        checkerNameLabel = new JdbLabel();
        operatorPanel.add(checkerNameLabel,
            new GridBagConstraints(9, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        checkerNameLabel.setDataSet(masterDataSet);
        checkerNameLabel.setColumnName("CHKR_NAME");
        acceptorLabel = new JLabel();
        operatorPanel.add(acceptorLabel,
            new GridBagConstraints(11, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        acceptorLabel.setText(DataModel.getDefault().getLabel("ACCK"));

        JdbLabel acceptorNumLabel = new JdbLabel();
        acceptorNumLabel.setDataSet(masterDataSet);
        acceptorNumLabel.setColumnName("ACCK_NUM");
        operatorPanel.add(acceptorNumLabel,
            new GridBagConstraints(12, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        acceptorNameLabel = new JdbLabel();
        operatorPanel.add(acceptorNameLabel,
            new GridBagConstraints(14, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        acceptorNameLabel.setDataSet(masterDataSet);
        acceptorNameLabel.setColumnName("ACCK_NAME");
        summaryPanel = new JPanel();
        detailSummaryExtendedPanel.add(summaryPanel,
            new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        spreadCheckBox = new JCheckBox();
        spreadCheckBox.setText(DataModel.getDefault().getCaption(
                "SPREAD_OUT"));
        // The box sits on the detail toolbar, and prepared may click it at startup.
        spreadCheckBox.addActionListener(new DetailSpreadedCheckActionListener());
        detailToolBar.add(spreadCheckBox);

        // Created last and left unconfigured until prepared sets its columns.
        spreadDataSet = new TdDataSet();
    }

    /**
     * Asks for confirmation first, and only a YES answer runs the abolish step through runAction.
     * showRowStatus enables it for rows at PG, CN or CK that are not cancelled.
     */
    private class AbolishAction extends AbstractAction {
        AbolishAction() {
            super(DataModel.getDefault().getCaption("ABOLISH"), null);
        }

        public void actionPerformed(ActionEvent e) {
            if (JOptionPane.showConfirmDialog(PayListFrame.this,
                        MessageFormat.format(DataModel.getDefault()
                                                      .getSentence("MSG_ABOLISH_OBJECT_PROMPT"),
                            new Object[] { DataModel.getDefault().getCaption("PYL") }),
                        PayListFrame.this.getTitle(), JOptionPane.YES_NO_OPTION,
                        JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
                return;
            }

            runAction(abolishAction);
        }
    }

    /**
     * Passes the shared checkAction field, which is this instance, to runAction. showRowStatus
     * enables it for rows at CN that are neither suspended nor cancelled.
     */
    private class CheckAction extends AbstractAction {
        CheckAction() {
            super(DataModel.getDefault().getCaption("CHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(checkAction);
        }
    }

    /**
     * The name and tooltip come from the IMPORT_OBJECT pattern with the COMMISSION caption. The
     * import icon is loaded from the class path only outside design time.
     */
    private class CommissionAction extends AbstractAction {
        CommissionAction() {
            super(MessageFormat.format(DataModel.getDefault()
                                                .getCaption("IMPORT_OBJECT"),
                    new Object[] { DataModel.getDefault().getCaption("COMMISSION") }),
                null);

            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                    new ImageIcon(this.getClass().getClassLoader()
                                      .getResource(
                            "com/jalratro/workbench/resources/buttons/import.png")));
            }

            putValue(Action.SHORT_DESCRIPTION,
                MessageFormat.format(DataModel.getDefault()
                                              .getCaption("IMPORT_OBJECT"),
                    new Object[] { DataModel.getDefault().getCaption("COMMISSION") }));
        }

        public void actionPerformed(ActionEvent e) {
            // Runs the import directly, not through the worker that runAction uses.
            importCommissions();
        }
    }

    /**
     * Enabled for rows at PG that are neither suspended nor cancelled and whose unit grants
     * PAY_LIST_CONFIRM.
     */
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(confirmAction);
        }
    }

    /**
     * Turns a typed or picked employee number into EMPL_ID and EMPL_NAME on the detail row.
     */
    private class DetailDataSetEmplNumColumnChangeListener
        extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            // An empty entry sets the number to null and clears both derived columns.
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("EMPL_ID");
                dataSet.setAssignedNull("EMPL_NAME");
            } else {
                // A record left by the custom edit dialog with the same number is used as it is.
                // Otherwise SysPersonnelHelper looks the number up in the master row's unit.
                if ((personnelRecord == null) ||
                        !personnelRecord.getField("PRSNL_NUM").getString()
                                            .equals(newValue.getString())) {
                    VariantHolder recordSetsHolder = new VariantHolder();
                    recordSetsHolder.value = new TransientRecordSet();

                    VariantHolder errorHolder = new VariantHolder();

                    try {
                        if (!SysPersonnelHelper.get(masterDataSet.getBigDecimal("UNIT_ID"),
                                    newValue.toString(), "EM", true,
                                    PayListFrame.this, recordSetsHolder,
                                    errorHolder)) {
                            throw new Exception((String) errorHolder.value);
                        }

                        personnelRecord = ((RecordSet) recordSetsHolder.value).getRecord(0);
                        // The entered text is replaced by the number from the record found.
                        newValue.setString(personnelRecord.getField("PRSNL_NUM")
                                                          .getString());
                    } catch (Exception e) {
                        // Any lookup failure becomes a DataAwareException with code 1004 tied to
                        // the column, which rejects the new value.
                        throw new DataAwareException(1004,
                            e.getMessage(), column, listTable);
                    }
                }

                dataSet.setBigDecimal("EMPL_ID",
                    personnelRecord.getField("PRSNL_ID").getNumber());
                dataSet.setString("EMPL_NAME",
                    personnelRecord.getField("FULL_NAME").getString());
                // Cleared after each use, so a later edit does not reuse an old record.
                personnelRecord = null;
            }
        }
    }

    /**
     * Opens the personnel select dialog for the master row's unit and returns the first picked
     * PRSNL_NUM. The record is kept in personnelRecord, so the change listener skips its lookup. A
     * null dialog result returns null.
     */
    private class DetailDataSetEmplNumColumnCustomEditListener
        implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet personnelRecords = SysOwnerPersonnelSelectDialog.select(PayListFrame.this,
                    masterDataSet.getBigDecimal("UNIT_ID"), "EM", null, false,
                    true);

            if (personnelRecords != null) {
                personnelRecord = personnelRecords.getRecord(0);

                Variant result = new Variant(Variant.STRING);
                result.setString(personnelRecords.getRecord(0).getField("PRSNL_NUM")
                                                 .getString());

                return result;
            }

            return null;
        }
    }

    /**
     * Turns a salary item number into SAL_ITEM_ID, SAL_ITEM_NAME and, outside spread mode, the
     * amount held by BasicSalary for this unit and employee.
     */
    private class DetailDataSetSalItemlNumColumnChangeListener
        extends ColumnChangeAdapter {
        public void validate(DataSet dataSet, Column column, Variant newValue) {
            if (newValue.getString().length() == 0) {
                newValue.setNull(1);
                dataSet.setAssignedNull("SAL_ITEM_ID");
                dataSet.setAssignedNull("SAL_ITEM_NAME");
            } else {
                if ((salaryItemRecord == null) ||
                        !salaryItemRecord.getField("SAL_ITEM_NUM").getString()
                                             .equals(newValue.getString())) {
                    BasicSalary basicSalary = new RMIProxy(Consumer
                                .getDefaultConsumer().getSession()).newStub(BasicSalary.class);
                    VariantHolder recordSetsHolder = new VariantHolder();
                    recordSetsHolder.value = new TransientRecordSet();

                    VariantHolder errorHolder = new VariantHolder();

                    try {
                        BigDecimal unitId;
                        BigDecimal emplId;
                        String salItemNum = null;

                        // The lookup is per employee, so EMPL_ID must already be set on the detail
                        // line and UNIT_ID on the master row. Either one missing throws a message
                        // that names the field.
                        if (detailDataSet.isNull("EMPL_ID")) {
                            throw new RuntimeException(MessageFormat.format(
                                    DataModel.getDefault()
                                                    .getSentence("MSG_FIELD_IS_REQUIRED"),
                                    new Object[] { DataModel.getDefault().getCaption(
                                            "PYL_DTL.EMPL_ID") }));
                        } else {
                            emplId = detailDataSet.getBigDecimal("EMPL_ID");
                        }

                        if (masterDataSet.isNull("UNIT_ID")) {
                            errorHolder.value = MessageFormat.format(DataModel.getDefault()
                                                                              .getSentence("MSG_FIELD_IS_REQUIRED"),
                                    new Object[] { DataModel.getDefault().getCaption(
                                            "PYL.UNIT_ID") });

                            throw new RuntimeException((String) errorHolder.value);
                        } else {
                            unitId = masterDataSet.getBigDecimal("UNIT_ID");
                        }

                        salItemNum = newValue.getString();

                        // basicSalary.get is keyed by unit, employee and item number, in that
                        // order.
                        if (!basicSalary.get(
                                    new Object[] { unitId, emplId, salItemNum },
                                    recordSetsHolder, errorHolder)) {
                            throw new Exception((String) errorHolder.value);
                        }

                        salaryItemRecord = ((RecordSet) recordSetsHolder.value).getRecord(0);
                    } catch (Exception e) {
                        throw new DataAwareException(1004,
                            e.getMessage(), column, listTable);
                    }
                }

                dataSet.setBigDecimal("SAL_ITEM_ID",
                    salaryItemRecord.getField("SAL_ITEM_ID").getNumber());
                dataSet.setString("SAL_ITEM_NAME",
                    salaryItemRecord.getField("SAL_ITEM_NAME").getString());

                // In spread mode the current amount is kept. Otherwise the record's SAL_ITEM_SAL
                // becomes the line amount.
                if (!spreadCheckBox.isSelected()) {
                    dataSet.setBigDecimal("SAL_ITEM_SAL",
                        salaryItemRecord.getField("SAL_ITEM_SAL").getNumber());
                }

                salaryItemRecord = null;
            }
        }
    }

    /**
     * Opens a BasicSalaryFrame selection and returns the first record's SAL_ITEM_NUM, keeping that
     * record for the change listener. A null result returns null. The local salaryItemRecords
     * hides the frame field of the same name.
     */
    private class DetailDataSetSalItemlNumColumnCustomEditListener
        implements ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet salaryItemRecords = new BasicSalaryFrame().select(PayListFrame.this,
                    null, false);

            if (salaryItemRecords != null) {
                salaryItemRecord = salaryItemRecords.getRecord(0);

                Variant result = new Variant(Variant.STRING);
                result.setString(salaryItemRecords.getRecord(0).getField(
                        "SAL_ITEM_NUM").getString());

                return result;
            }

            return null;
        }
    }

    /**
     * Switches the detail table between detailDataSet and the spreadDataSet view built over it.
     */
    private class DetailSpreadedCheckActionListener
        implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            try {
                // A pending detail edit is posted first. If that fails, the box is set back to
                // undo the click, and the error goes to the registered DataSetException listeners,
                // or is rethrown when there are none.
                detailTable.getDataSet().post();
            } catch (DataSetException dse) {
                spreadCheckBox.setSelected(!spreadCheckBox.isSelected());

                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners()
                                    .dispatch(new ExceptionEvent(detailDataSet,
                            detailTable, dse));
                } else {
                    throw dse;
                }

                return;
            }

            // Spread mode wraps detailDataSet and records the pair in detailTdDataSets. Leaving
            // spread mode unwraps it and removes the entry.
            if (spreadCheckBox.isSelected()) {
                spreadDataSet.setDataSet(detailDataSet);
                detailTable.setDataSet(spreadDataSet);
                detailTdDataSets.put(detailDataSet, spreadDataSet);
            } else {
                spreadDataSet.setDataSet(null);
                detailTable.setDataSet(detailDataSet);
                detailTdDataSets.remove(detailDataSet);
            }

            // The newly shown data set goes to its current row again before showDetailStatus
            // refreshes the detail actions.
            detailTable.getDataSet().goToRow(detailTable.getDataSet().getRow());

            showDetailStatus();
        }
    }

    /**
     * Each new master row starts with the unit id, code and name from the consumer environment's
     * OWNER_ID, OWNER_CODE and OWNER_NAME.
     */
    private class MasterDataSetEditListener extends EditAdapter {
        public void inserted(DataSet dataSet) {
            dataSet.setBigDecimal("UNIT_ID",
                (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
            dataSet.setString("UNIT_CODE",
                (String) Consumer.getDefaultConsumer().getEnv("OWNER_CODE"));
            dataSet.setString("UNIT_NAME",
                (String) Consumer.getDefaultConsumer().getEnv("OWNER_NAME"));
        }
    }

    /**
     * Enabled for rows at CK that are neither suspended nor cancelled, with no privilege check in
     * showRowStatus.
     */
    private class PostAction extends AbstractAction {
        PostAction() {
            super(DataModel.getDefault().getCaption("POST_ACCOUNT"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(postAction);
        }
    }

    /**
     * Enabled for rows at CN that are neither suspended nor cancelled and whose unit grants
     * PAY_LIST_REDO.
     */
    private class RedoAction extends AbstractAction {
        RedoAction() {
            super(DataModel.getDefault().getCaption("REDO"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(redoAction);
        }
    }

    /**
     * Enabled for suspended rows that are not cancelled and whose unit grants PAY_LIST_RESUME.
     */
    private class ResumeAction extends AbstractAction {
        ResumeAction() {
            super(DataModel.getDefault().getCaption("RESUME"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(resumeAction);
        }
    }

    /**
     * Enabled for rows that are not suspended, not cancelled and not at PS, and whose unit grants
     * PAY_LIST_SUSPEND.
     */
    private class SuspendAction extends AbstractAction {
        SuspendAction() {
            super(DataModel.getDefault().getCaption("SUSPEND"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(suspendAction);
        }
    }

    /**
     * Enabled for rows at CK that are neither suspended nor cancelled and whose unit grants
     * PAY_LIST_UNCHECK.
     */
    private class UncheckAction extends AbstractAction {
        UncheckAction() {
            super(DataModel.getDefault().getCaption("UNCHECK"), null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(uncheckAction);
        }
    }

    /**
     * Enabled for rows at PS that are neither suspended nor cancelled. Its caption is the
     * REVERSE_ACTION pattern filled with POST_ACCOUNT.
     */
    private class UnpostAction extends AbstractAction {
        UnpostAction() {
            super(MessageFormat.format(DataModel.getDefault()
                                                .getCaption("REVERSE_ACTION"),
                    new Object[] { DataModel.getDefault().getCaption("POST_ACCOUNT") }),
                null);
        }

        public void actionPerformed(ActionEvent e) {
            runAction(unpostAction);
        }
    }
}
