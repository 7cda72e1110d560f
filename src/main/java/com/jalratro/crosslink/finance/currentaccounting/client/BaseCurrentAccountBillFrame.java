/*
 * Shows a current-account bill for one unit over a date range: a one-row criteria set with unit
 * number, account type and dates, an optional monitored book in the toolbar, a one-row summary
 * spread over four tabs, a daily table and a transaction table. On first open a background task
 * fetches code tables, monitored books and permissions, and its hook either closes the frame or
 * calls applyInitialData, which creates the criteria row. RefreshAction calls the own or partner
 * bill service, and its hook loads three result sets and derives a second transaction list with
 * cancelling pairs removed. The protected billOfSelf flag picks the service, the permission and
 * which documents open.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.RowFilterListener;
import com.borland.dx.dataset.RowFilterResponse;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.finance.currentaccounting.intf.CurrentAccountBill;
import com.jalratro.crosslink.finance.currentaccounting.intf.PartnerCurrentAccountBill;
import com.jalratro.crosslink.finance.document.client.MonitoredAccountBookFrame;
import com.jalratro.crosslink.finance.document.intf.MonitoredAccountBook;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.AttributeChecker;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The class exposes two protected members: the billOfSelf flag, which a subclass can set, and the
 * empty showStatus hook, which it can override. The title set in jbInit stays unless a subclass
 * changes it. All data reaches the screen through data sets bound to dbSwing controls, so most
 * methods work by filling, emptying or refiltering those sets rather than by touching components
 * directly.
 */
public class BaseCurrentAccountBillFrame extends FunctionFrame {
    /**
     * The three actions back the toolbar buttons. printAction has no report behaviour until
     * applyInitialData stores a listener in it.
     */
    private CloseAction closeAction = new CloseAction();
    private RefreshAction refreshAction = new RefreshAction();
    private PrintAction printAction = new PrintAction();
    private JPanel southPanel;
    private JLabel unitNumLabel;
    private JButton refreshButton;
    private JButton closeButton;
    private JButton printButton;
    private JToolBar toolBar;
    /**
     * Holds the single criteria row that applyInitialData inserts. The unit, type and date
     * controls bind to it, and RefreshAction reads it. Until that row is inserted, the set is open
     * but empty.
     */
    private StorageDataSet criteriaDataSet;
    private JdbTextField unitNumField;
    private JPanel unitInfoPanel;
    private JPanel centerPanel;
    private JLabel infoUnitNumLabel;
    private JdbTextField infoUnitNumField;
    private JLabel infoUnitNameLabel;
    private JdbTextField infoUnitNameField;
    private JPanel optionPanel;
    private JPanel queryPanel;
    private JPanel unitInfoSpacerPanel;
    private JPanel mainPanel;
    private JPanel txListPanel;
    private TableScrollPane txScrollPane;
    private JdbTable txTable;
    private JLabel fromDateLabel;
    private JdbDatePicker fromDatePicker;
    private JLabel toDateLabel;
    private JdbDatePicker toDatePicker;
    private JPanel dailyPanel;
    private JTabbedPane dataTabbedPane;
    private TableScrollPane dailyScrollPane;
    private JdbTable dailyTable;
    private JPanel unitNumPanel;
    private JdbButton unitFindButton;
    private JLabel initDbBalLabel;
    private JdbTextField initDbBalField;
    private JLabel endDbBalLabel;
    private JdbTextField endDbBalField;
    private JLabel curDbBalLabel;
    private JdbTextField curDbBalField;
    private JLabel initCrBalLabel;
    private JdbTextField initCrBalField;
    private JLabel curCrBalLabel;
    private JdbTextField curCrBalField;
    private JLabel endCrBalLabel;
    private JdbTextField endCrBalField;
    /**
     * One row of balances and period values, replaced on each refresh from result slot 0. The unit
     * validate listener also writes CA_UNIT_NUM and CA_UNIT_NAME into it, and the print builder
     * takes its report parameters from it.
     */
    private StorageDataSet summaryDataSet;
    /**
     * Daily rows from result slot 1. The report prints this set unless its detail index resolves
     * to 2.
     */
    private StorageDataSet dailyDataSet;
    /**
     * Every transaction from result slot 2. It is loaded before the pair removal changes that
     * record set.
     */
    private StorageDataSet txDataSet;
    /**
     * The same transactions with cancelling pairs removed. The table shows this set while the
     * counter-pair box is ticked.
     */
    private StorageDataSet txShieldDataSet;
    private StorageDataSet docTypeDataSet;
    /**
     * CA_VAL_FORM codes. Besides feeding a pick list, applyInitialData reads the BL, PG, AC and FZ
     * descriptions from it to caption the shield check boxes.
     */
    private StorageDataSet caValFormDataSet;
    private StorageDataSet caTxTypeDataSet;
    private StorageDataSet caTxKindDataSet;
    /**
     * CA_TYPE codes plus one blank-code row that applyInitialData adds, so the criteria type combo
     * can offer an empty choice.
     */
    private StorageDataSet caTypeDataSet;
    private JLabel caTypeLabel;
    private JdbComboBox caTypeCombo;
    private JLabel initDbMemoBalLabel;
    private JdbTextField initDbMemoBalField;
    private JLabel curDbMemoBalLabel;
    private JdbTextField curDbMemoBalField;
    private JLabel endDbMemoBalLabel;
    private JdbTextField endDbMemoBalField;
    private JLabel initCrMemoBalLabel;
    private JdbTextField initCrMemoBalField;
    private JLabel curCrMemoBalLabel;
    private JdbTextField curCrMemoBalField;
    private JLabel endCrMemoBalLabel;
    private JdbTextField endCrMemoBalField;
    private JLabel rvValLabel;
    private JdbTextField rvValField;
    private JLabel dvValLabel;
    private JdbTextField dvValField;
    private JLabel riValLabel;
    private JdbTextField riValField;
    private JLabel roValLabel;
    private JdbTextField roValField;
    private JPanel summaryPanel1;
    private JLabel siValLabel;
    private JdbTextField siValField;
    private JLabel soValLabel;
    private JdbTextField soValField;
    private JLabel fiValLabel;
    private JdbTextField fiValField;
    private JLabel foValLabel;
    private JdbTextField foValField;
    private JLabel oiValLabel;
    private JdbTextField oiValField;
    private JLabel ooValLabel;
    private JdbTextField ooValField;
    private JLabel initDbAccBalLabel;
    private JdbTextField initDbAccBalField;
    private JLabel curDbAccBalLabel;
    private JdbTextField curDbAccBalField;
    private JLabel endDbAccBalLabel;
    private JdbTextField endDbAccBalField;
    private JLabel dbAccValLabel;
    private JdbTextField dbAccValField;
    private JLabel initDbFrzBalLabel;
    private JdbTextField initDbFrzBalField;
    private JLabel curDbFrzBalLabel;
    private JdbTextField curDbFrzBalField;
    private JLabel endDbFrzBalLabel;
    private JdbTextField endDbFrzBalField;
    private JLabel dbFrzValLabel;
    private JdbTextField dbFrzValField;
    private JLabel initCrAccBalLabel;
    private JdbTextField initCrAccBalField;
    private JLabel curCrAccBalLabel;
    private JdbTextField curCrAccBalField;
    private JLabel endCrAccBalLabel;
    private JdbTextField endCrAccBalField;
    private JLabel crAccValLabel;
    private JdbTextField crAccValField;
    private JLabel initCrFrzBalLabel;
    private JdbTextField initCrFrzBalField;
    private JLabel curCrFrzBalLabel;
    private JdbTextField curCrFrzBalField;
    private JLabel endCrFrzBalLabel;
    private JdbTextField endCrFrzBalField;
    private JLabel crFrzValLabel;
    private JdbTextField crFrzValField;
    private JLabel dbMemoValLabel;
    private JdbTextField dbMemoValField;
    private JLabel crMemoValLabel;
    private JdbTextField crMemoValField;
    /**
     * Filled from the BOOLEAN code table, so the IS_MEMO descriptions in the transaction lists
     * come from those codes.
     */
    private StorageDataSet isMemoDataSet;
    private JTabbedPane summaryTabbedPane;
    private JPanel summaryPanel2;
    private JPanel summarySpacerPanel1;
    private JPanel summarySpacerPanel2;
    private JPanel summaryPanel3;
    private JPanel summarySpacerPanel3;
    private JPanel summaryPanel4;
    private JPanel summarySpacerPanel4;
    private JLabel initRvaBalLabel;
    private JdbTextField initRvaBalField;
    private JLabel curRvaBalLabel;
    private JdbTextField curRvaBalField;
    private JLabel endRvaBalLabel;
    private JdbTextField endRvaBalField;
    private JLabel rvaValLabel;
    private JdbTextField rvaValField;
    private JdbTextField curPyaBalField;
    private JLabel initPyaBalLabel;
    private JdbTextField initPyaBalField;
    private JLabel curPyaBalLabel;
    private JdbTextField endPyaBalField;
    private JLabel endPyaBalLabel;
    private JdbTextField pyaValField;
    private JLabel pyaValLabel;
    private JPanel txSouthPanel;
    private JPanel shieldModePanel;
    private JCheckBox balanceCheck;
    private JCheckBox pendingCheck;
    private JCheckBox accreditCheck;
    private JCheckBox freezeCheck;
    private JCheckBox counterPairCheck;
    /**
     * User-defined shield conditions. TxDataSetRowFilterListener requires shieldPanel.match to be
     * true for a row in addition to the check-box test, so these conditions narrow the list
     * further and cannot widen it.
     */
    private DataSetFilterPanel shieldPanel;
    private JPanel toolBarSpacerPanel;
    /**
     * True until the hook of the first open runs, whatever the permission outcome. This makes
     * internalFrameOpened start the initial load at most once per frame.
     */
    private boolean initialLoadPending = true;
    /**
     * One worker serves the initial load and every refresh. Each use sets a fresh worker and hook
     * before start, and each hook clears itself first, so the hook of one task is not left in
     * place for the next.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    /**
     * Both flags default to true and are overwritten by checkPermissions on the worker thread. The
     * open hook reads them only after work has returned.
     */
    private boolean billSelfPermitted = true;
    private boolean billPartnerPermitted = true;
    /**
     * Read once in applyInitialData from CURRENT_ACCOUNT_BILL_REPORT_DS. A null or empty value
     * keeps the detailIndex from the report file.
     */
    private String reportDataSetName;
    /**
     * True means own bills and false means partner bills. It selects the service interface, the
     * permission checked on open, the permission name given to the unit picker, and which
     * documents a double click opens. This class only reads it, so it stays at the Java default of
     * false unless a subclass sets it.
     */
    protected boolean billOfSelf;
    /**
     * Copied from FINANCE.SUPERVISING at the start of the constructor. It gates the monitored-book
     * fetch, the combo entries beyond item 0 and the visibility of the three toolbar controls.
     */
    private boolean supervisingEnabled = true;
    private JLabel mtrdAbLabel;
    /**
     * Each item is a CodeValue whose code is a BigDecimal UNIT_ID, or null for item 0. The
     * listeners and RefreshAction cast the code to BigDecimal, so any item added here must keep
     * that type.
     */
    private JComboBox mtrdAbCombo;
    private JButton mtrdAbButton;

    /**
     * The FINANCE.SUPERVISING attribute is read first because jbInit, fetchInitialData and
     * applyInitialData all branch on it.
     */
    public BaseCurrentAccountBillFrame() {
        supervisingEnabled = AttributeChecker.isEnabled("FINANCE.SUPERVISING");
        // These bounds matter only until pack below, which replaces the size with the preferred
        // size of the laid-out content.
        this.setBounds(0, 0, 800, 400);
        try {
            // Exceptions from building the UI are only printed. The lines below then run against
            // whatever fields jbInit managed to create.
            jbInit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // This must come after jbInit, which creates shieldPanel and names it txShieldPanel. The
        // config key uses this base class name, not getClass, so every subclass shares one saved
        // configuration: the class name with '/' for '.', then '#', then the panel name.
        shieldPanel.loadConfig(txShieldDataSet, BaseCurrentAccountBillFrame.
                               class.getName().replace('.', '/') +
                               '#' + shieldPanel.getName());
        // This listener is registered after loadConfig. It reads txTable.getDataSet each time it
        // fires, so it follows whichever set the counter-pair box has bound at that moment.
        shieldPanel.addFilterListener(new DataSetFilterPanel.FilterListener() {
            public void filter(ReadRow row) {
                // A change to the shield conditions refilters the set the table is showing,
                // through TxDataSetRowFilterListener.
                txTable.getDataSet().refilter();
            }
        });
        // Without supervising there is no monitored book to choose, so its controls are hidden,
        // and item 0 with a null code stays the only combo entry.
        if (!supervisingEnabled) {
            mtrdAbLabel.setVisible(false);
            mtrdAbCombo.setVisible(false);
            mtrdAbButton.setVisible(false);
        }
        // pack sizes the frame from the preferred sizes, including the two scroll panes whose
        // sizes jbInit derives from the table row heights.
        this.pack();
        // A subclass override of showStatus runs here, before any data has been loaded and before
        // the criteria row exists.
        showStatus();
    }

    /**
     * This runs on the worker thread and only fetches data. applyInitialData loads it into the
     * data sets later on the UI side. The array slots are fixed: 0 is BOOLEAN, then DOC_TYPE,
     * CA_VAL_FORM, CA_TX_TYPE, CA_TX_KIND and CA_TYPE, and 6 holds the monitored books.
     */
    private Object fetchInitialData() throws Exception {
        // Seven slots: six code tables and the monitored-book list. The order is shared with
        // applyInitialData, which reads them by index.
        RecordSet[] records = new RecordSet[7];
        records[0] = SysCodeHelper.getRecordSet("BOOLEAN");
        records[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
        records[2] = SysCodeHelper.getRecordSet("CA_VAL_FORM");
        records[3] = SysCodeHelper.getRecordSet("CA_TX_TYPE");
        records[4] = SysCodeHelper.getRecordSet("CA_TX_KIND");
        records[5] = SysCodeHelper.getRecordSet("CA_TYPE");
        // Slot 6 is filled only when supervising is enabled, and otherwise stays null.
        // applyInitialData reads it only under the same flag.
        if (supervisingEnabled) {
            // Both out-values travel in VariantHolder objects. The record-set holder is given an
            // empty TransientRecordSet before the call, the same pattern the bill calls use.
            VariantHolder vhExceptionMessage = new VariantHolder();
            VariantHolder vhMonitoredAccountBookRecordSet = new VariantHolder();
            vhMonitoredAccountBookRecordSet.value = new TransientRecordSet();
            // The stub is created on the default consumer's current session, as every server stub
            // in this class is.
            MonitoredAccountBook ab = new RMIProxy(
                    Consumer.getDefaultConsumer().getSession()).newStub(
                    MonitoredAccountBook.class);
            // list takes null as its first argument here and reports failure through its boolean
            // result and the message holder, not by throwing.
            if (!ab.list(null, vhMonitoredAccountBookRecordSet,
                         vhExceptionMessage)) {
                // A false return from list becomes an exception with the server message, which
                // ends the initial load.
                throw new RemoteException( (String) vhExceptionMessage.value);
            }
            records[6] = (RecordSet)vhMonitoredAccountBookRecordSet.value;
        }
        // The array goes back through the worker to the open hook, which passes it to
        // applyInitialData only when the permission check for this bill kind passes.
        return records;
    }

    /**
     * The slot indexes must match fetchInitialData. BOOLEAN codes feed isMemoDataSet.
     */
    private void applyInitialData(Object data) {
        // This runs on the UI side after the initial task, and it assumes the exact array shape
        // from fetchInitialData, including slot 6 whenever supervising is on.
        RecordSet[] records = (RecordSet[]) data;
        DataSetHelper.loadFromRecordSet(isMemoDataSet, records[0]);
        DataSetHelper.loadFromRecordSet(docTypeDataSet, records[1]);
        DataSetHelper.loadFromRecordSet(caValFormDataSet, records[2]);
        DataSetHelper.loadFromRecordSet(caTxTypeDataSet, records[3]);
        DataSetHelper.loadFromRecordSet(caTxKindDataSet, records[4]);
        DataSetHelper.loadFromRecordSet(caTypeDataSet, records[5]);
        // The four shield check boxes take their captions from the CA_VAL_FORM descriptions for
        // BL, PG, AC and FZ. A missing code leaves that box's text unchanged.
        DataRow matchingCode = new DataRow(caValFormDataSet, "CODE");
        // matchingCode is reused. Only its CODE value changes between the four lookups.
        matchingCode.setString("CODE", "BL");
        // A successful locate moves the cursor of caValFormDataSet to the matching row, so the
        // getString that follows reads that row's DESCRIPTION.
        if (caValFormDataSet.locate(matchingCode, 32)) {
            balanceCheck.setText(caValFormDataSet.getString("DESCRIPTION"));
        }
        matchingCode.setString("CODE", "PG");
        if (caValFormDataSet.locate(matchingCode, 32)) {
            pendingCheck.setText(caValFormDataSet.getString("DESCRIPTION"));
        }
        matchingCode.setString("CODE", "AC");
        if (caValFormDataSet.locate(matchingCode, 32)) {
            accreditCheck.setText(caValFormDataSet.getString("DESCRIPTION"));
        }
        matchingCode.setString("CODE", "FZ");
        if (caValFormDataSet.locate(matchingCode, 32)) {
            freezeCheck.setText(caValFormDataSet.getString("DESCRIPTION"));
        }
        // An extra row with an empty CODE gives the type combo a blank choice, so the criteria can
        // leave CA_TYPE empty.
        caTypeDataSet.insertRow(true);
        caTypeDataSet.setString("CODE", "");
        // The blank row is posted at once, so the set is not left in the middle of an insert when
        // the code that follows uses it.
        caTypeDataSet.post();

        Vector items = new Vector();
        // Item 0 has a null code and means no monitored book. Every listener and the refresh path
        // treat a null code as "use the plain bill and the session OWNER_ID".
        items.add(new CodeValue(null, ""));
        if (supervisingEnabled) {
            // Each book item uses its UNIT_ID as the code and shows "UNIT_CODE UNIT_NAME", for
            // example "A01 North Store".
            for (int i = 0; i < records[6].recordCount(); i++) {
                items.add(new CodeValue(records[6].getRecord(i).getField(
                        "UNIT_ID").
                                        getNumber(),
                                        records[6].getRecord(i).getField(
                        "UNIT_CODE").getString() + " "
                                        + records[6].getRecord(i).getField(
                        "UNIT_NAME").getString()));
            }
        }
        // Replacing the whole model discards any earlier items. Book codes are BigDecimal values
        // taken with getNumber, which is the type the listeners cast to.
        mtrdAbCombo.setModel(new DefaultComboBoxModel(items));
        // Index 0 is the null-code item, so the frame starts on the plain bill with the session's
        // OWNER_ID.
        mtrdAbCombo.setSelectedIndex(0);

        // The unit number field's document uses the column's character case and precision, so
        // typed input is cased and limited to the column's length.
        unitNumField.setDocument(new DBPlainDocument(criteriaDataSet.
                getColumn("CA_UNIT_NUM").
                getCharacterCase(),
                criteriaDataSet.getColumn("CA_UNIT_NUM").
                getPrecision()));
        // The fourth summary tab and the RVA and PYA daily columns are shown only when
        // FINANCE.ARAP is enabled and the DEFERRED_CURRENT_ACCOUNTING_ENABLED parameter is true.
        if (AttributeChecker.isEnabled("FINANCE.ARAP") &&
            BoolStr.getBoolean(SysParameterHelper.getValue(
                "DEFERRED_CURRENT_ACCOUNTING_ENABLED"))) {
            // Visibility is set by column name, so these calls rely on the daily set having
            // RVA_VAL, RVA_BAL, PYA_VAL and PYA_BAL, which jbInit creates from the CBL and CA
            // models.
            dailyDataSet.getColumn("RVA_VAL").setVisible(1);
            dailyDataSet.getColumn("RVA_BAL").setVisible(1);
            dailyDataSet.getColumn("PYA_VAL").setVisible(1);
            dailyDataSet.getColumn("PYA_BAL").setVisible(1);
        } else {
            // indexOfComponent finds the tab wherever it sits, so the removal does not depend on
            // tab order.
            summaryTabbedPane.removeTabAt(summaryTabbedPane.indexOfComponent(
                    summaryPanel4));
            dailyDataSet.getColumn("RVA_VAL").setVisible(0);
            dailyDataSet.getColumn("PYA_VAL").setVisible(0);
            dailyDataSet.getColumn("RVA_BAL").setVisible(0);
            dailyDataSet.getColumn("PYA_BAL").setVisible(0);
            // Without deferred accounting, pending (PG) rows are hidden by default, unlike the
            // constructor default where the box is ticked.
            pendingCheck.setSelected(false);
        }
        // This is read once per frame, so a later change to the parameter takes effect only in a
        // frame opened afterwards.
        reportDataSetName = SysParameterHelper.getValue(
                "CURRENT_ACCOUNT_BILL_REPORT_DS");
        // buildReportAction returns the listener that PrintAction forwards to. The builder below
        // supplies the report parameters and the data source.
        printAction.printListener = Report.buildReportAction(printButton,
                "com/jalratro/crosslink/finance/currentaccounting/client/reports/BaseCurrentAccountBill",
                new Report.Builder() {
            public void build(String reportFile, VariantHolder<HashMap<String, Object>> reportData,
                              VariantHolder<Object> beanDataSource) {
                // The report parameters come from the current summary row, so printing before a
                // refresh gives empty values.
                reportData.value = Report.buildParametersFromRow(summaryDataSet,
                        null);
                // The detail set comes from the report file's detailIndex property. A non-empty
                // CURRENT_ACCOUNT_BILL_REPORT_DS parameter overrides it: TRANSACTION (in any case)
                // means 2, and any other value means 1. Index 2 prints txDataSet, and every other
                // value prints dailyDataSet. Integer.parseInt throws if the property is missing or
                // not a number.
                int detailIndex = Integer.parseInt(ReportBuilder.getProperty(
                        "CBL", reportFile,
                        "detailIndex"));
                if (reportDataSetName != null &&
                    reportDataSetName.length() > 0) {
                    // For example, a parameter value of transaction gives 2 and prints txDataSet,
                    // while DAILY gives 1 and prints dailyDataSet, whatever detailIndex the report
                    // file holds.
                    detailIndex = (reportDataSetName.equalsIgnoreCase(
                            "TRANSACTION")) ? 2 : 1;
                }
                beanDataSource.value = (detailIndex ==
                                        2) ? txDataSet : dailyDataSet;
            }
        });

        // The single criteria row is created only after the code tables are loaded, and both dates
        // default to today, so a first refresh covers one day.
        criteriaDataSet.insertRow(false);
        // The current instant from java.util.Date is wrapped as a java.sql.Date for the date
        // column.
        criteriaDataSet.setDate("FROM_DATE",
                                new Date(new java.util.Date().getTime()));
        // Copying the value just stored, instead of taking the time again, keeps both dates equal
        // even when the two calls straddle midnight.
        criteriaDataSet.setDate("TO_DATE", criteriaDataSet.getDate("FROM_DATE"));
    }

    /**
     * Both checks share one exclusion holder, so its value after the call comes from the partner
     * check.
     */
    private void checkPermissions() throws Exception {
        VariantHolder vhExclusion = new VariantHolder();
        // This runs on the worker thread inside the open task. Its results replace the default
        // true values of both flags.
        billSelfPermitted = SysUserPaHelper.validate(null,
                "CURRENT_ACCOUNT_BILL",
                Global.UNKNOWN_ID, vhExclusion);
        // The partner check runs whatever billOfSelf is. The open hook then looks only at the flag
        // for this frame's bill kind.
        billPartnerPermitted = SysUserPaHelper.validate(null,
                "PARTNER_CURRENT_ACCOUNT_BILL",
                Global.UNKNOWN_ID, vhExclusion);
    }

    /**
     * This does nothing here and is called after every data change, so a subclass can update its
     * status display.
     */
    protected void showStatus() {
    }

    /**
     * Code-table data sets are created before the transaction data sets because their pick lists
     * refer to them.
     */
    private void jbInit() throws Exception {
        // The code-table sets start empty. jbInit attaches them to pick lists straight away, and
        // applyInitialData fills them later.
        isMemoDataSet = new StorageDataSet();
        summaryDataSet = new StorageDataSet();
        docTypeDataSet = new StorageDataSet();
        caValFormDataSet = new StorageDataSet();
        caTxTypeDataSet = new StorageDataSet();
        caTxKindDataSet = new StorageDataSet();
        {
            // The braces limit column1 to column52 to this block, so each data set below can reuse
            // the same local names.
            Column column1 = new Column();
            column1.setModel("CA_UNIT.CA_UNIT_NUM");
            Column column2 = new Column();
            column2.setModel("CA_UNIT.CA_UNIT_NAME");
            Column column3 = new Column();
            column3.setModel("CA_TX.FSCL_DATE");
            column3.setColumnName("FROM_DATE");
            Column column4 = new Column();
            column4.setModel("CA_TX.FSCL_DATE");
            column4.setColumnName("TO_DATE");
            Column column5 = new Column();
            // From here on, each summary column matches a read-only field in one of the summary
            // tabs. The fields bind by the name after the dot, such as INIT_DB_BAL.
            column5.setModel("CBL.INIT_DB_BAL");
            Column column6 = new Column();
            column6.setModel("CBL.INIT_CR_BAL");
            Column column7 = new Column();
            column7.setModel("CBL.INIT_DB_MEMO_BAL");
            Column column8 = new Column();
            column8.setModel("CBL.INIT_CR_MEMO_BAL");
            Column column9 = new Column();
            column9.setModel("CBL.INIT_DB_ACC_BAL");
            Column column10 = new Column();
            column10.setModel("CBL.INIT_DB_FRZ_BAL");
            Column column11 = new Column();
            column11.setModel("CBL.INIT_CR_ACC_BAL");
            Column column12 = new Column();
            column12.setModel("CBL.INIT_CR_FRZ_BAL");
            Column column13 = new Column();
            column13.setModel("CBL.END_DB_BAL");
            Column column14 = new Column();
            column14.setModel("CBL.END_CR_BAL");
            Column column15 = new Column();
            column15.setModel("CBL.END_DB_MEMO_BAL");
            Column column16 = new Column();
            column16.setModel("CBL.END_CR_MEMO_BAL");
            Column column17 = new Column();
            column17.setModel("CBL.END_DB_ACC_BAL");
            Column column18 = new Column();
            column18.setModel("CBL.END_DB_FRZ_BAL");
            Column column19 = new Column();
            column19.setModel("CBL.END_CR_ACC_BAL");
            Column column20 = new Column();
            column20.setModel("CBL.END_CR_FRZ_BAL");
            Column column21 = new Column();
            column21.setModel("CBL.CUR_DB_BAL");
            Column column22 = new Column();
            column22.setModel("CBL.CUR_CR_BAL");
            Column column23 = new Column();
            column23.setModel("CBL.CUR_DB_MEMO_BAL");
            Column column24 = new Column();
            column24.setModel("CBL.CUR_CR_MEMO_BAL");
            Column column25 = new Column();
            column25.setModel("CBL.CUR_DB_ACC_BAL");
            Column column26 = new Column();
            column26.setModel("CBL.CUR_DB_FRZ_BAL");
            Column column27 = new Column();
            column27.setModel("CBL.CUR_CR_ACC_BAL");
            Column column28 = new Column();
            column28.setModel("CBL.CUR_CR_FRZ_BAL");
            Column column29 = new Column();
            column29.setModel("CBL.RV_VAL");
            Column column30 = new Column();
            column30.setModel("CBL.DV_VAL");
            Column column31 = new Column();
            column31.setModel("CBL.RI_VAL");
            Column column32 = new Column();
            column32.setModel("CBL.RO_VAL");
            Column column33 = new Column();
            column33.setModel("CBL.SI_VAL");
            Column column34 = new Column();
            column34.setModel("CBL.SO_VAL");
            Column column35 = new Column();
            column35.setModel("CBL.FI_VAL");
            Column column36 = new Column();
            column36.setModel("CBL.FO_VAL");
            Column column37 = new Column();
            column37.setModel("CBL.OI_VAL");
            Column column38 = new Column();
            column38.setModel("CBL.OO_VAL");
            Column column39 = new Column();
            column39.setModel("CBL.DB_ACC_VAL");
            Column column40 = new Column();
            column40.setModel("CBL.DB_FRZ_VAL");
            Column column41 = new Column();
            column41.setModel("CBL.CR_ACC_VAL");
            Column column42 = new Column();
            column42.setModel("CBL.CR_FRZ_VAL");
            Column column43 = new Column();
            column43.setModel("CBL.DB_MEMO_VAL");
            Column column44 = new Column();
            column44.setModel("CBL.CR_MEMO_VAL");
            Column column45 = new Column();
            column45.setModel("CBL.INIT_RVA_BAL");
            Column column46 = new Column();
            column46.setModel("CBL.END_RVA_BAL");
            Column column47 = new Column();
            column47.setModel("CBL.INIT_PYA_BAL");
            Column column48 = new Column();
            column48.setModel("CBL.END_PYA_BAL");
            Column column49 = new Column();
            column49.setModel("CBL.CUR_RVA_BAL");
            Column column50 = new Column();
            column50.setModel("CBL.CUR_PYA_BAL");
            Column column51 = new Column();
            column51.setModel("CBL.RVA_VAL");
            Column column52 = new Column();
            column52.setModel("CBL.PYA_VAL");
            // The summary holds one row. Its column names come from the models, except FROM_DATE
            // and TO_DATE, which are renamed because both use CA_TX.FSCL_DATE.
            summaryDataSet.setColumns(new Column[] {
                                      column1, column2, column3, column4,
                                      column5, column6, column7, column8, column9,
                                      column10, column11, column12, column13,
                                      column14, column15, column16, column17,
                                      column18, column19, column20, column21,
                                      column22, column23, column24, column25,
                                      column26, column27, column28, column29,
                                      column30, column31, column32, column33,
                                      column34, column35, column36, column37,
                                      column38, column39, column40, column41,
                                      column42, column43, column44, column45,
                                      column46, column47, column48, column49,
                                      column50, column51, column52});
            // The set opens empty and gets its row from the refresh hook. The unit validate
            // listener also writes the unit number and name into it.
            summaryDataSet.open();
        }
        dailyDataSet = new StorageDataSet();
        // The daily and transaction sets are read-only views of server results.
        dailyDataSet.setEditable(false);
        {
            // Each daily row pairs a fiscal date with the same period-value columns as the
            // summary, plus DB, CR, RVA and PYA balance columns from the CA model.
            Column column1 = new Column();
            column1.setModel("CA_TX.FSCL_DATE");
            Column column2 = new Column();
            column2.setModel("CBL.RV_VAL");
            Column column3 = new Column();
            column3.setModel("CBL.DV_VAL");
            Column column4 = new Column();
            column4.setModel("CBL.RI_VAL");
            Column column5 = new Column();
            column5.setModel("CBL.RO_VAL");
            Column column6 = new Column();
            column6.setModel("CBL.SI_VAL");
            Column column7 = new Column();
            column7.setModel("CBL.SO_VAL");
            Column column8 = new Column();
            column8.setModel("CBL.FI_VAL");
            Column column9 = new Column();
            column9.setModel("CBL.FO_VAL");
            Column column10 = new Column();
            column10.setModel("CBL.OI_VAL");
            Column column11 = new Column();
            column11.setModel("CBL.OO_VAL");
            Column column12 = new Column();
            column12.setModel("CA.DB_BAL");
            Column column13 = new Column();
            column13.setModel("CA.CR_BAL");
            Column column14 = new Column();
            // These RVA and PYA columns are the ones applyInitialData shows or hides by name.
            column14.setModel("CBL.RVA_VAL");
            Column column15 = new Column();
            column15.setModel("CA.RVA_BAL");
            Column column16 = new Column();
            column16.setModel("CBL.PYA_VAL");
            Column column17 = new Column();
            column17.setModel("CA.PYA_BAL");
            dailyDataSet.setColumns(new Column[] {
                                    column1, column2, column3, column4, column5,
                                    column6, column7, column8, column9, column10,
                                    column11, column12, column13, column14,
                                    column15, column16, column17});
            dailyDataSet.open();
        }
        // Each *_DESC column is a pick list filled from a code table, keyed by the hidden code
        // column next to it. The visible text therefore depends on the code tables being loaded
        // first.
        txDataSet = new StorageDataSet();
        // The filter listener reads the check boxes and shieldPanel, which are created later in
        // jbInit. The set has no rows until the first refresh, so no row reaches the filter before
        // those components exist.
        txDataSet.addRowFilterListener(new TxDataSetRowFilterListener());
        txDataSet.setEditable(false);
        {
            Column column1 = new Column();
            column1.setVisible(0);
            column1.setModel("CA_TX.UNIT_ID");
            Column column2 = new Column();
            column2.setVisible(0);
            column2.setModel("CA_TX.CA_TX_ID");
            Column column3 = new Column();
            column3.setVisible(1);
            column3.setModel("CA_TX.FSCL_DATE");
            Column column4 = new Column();
            column4.setVisible(1);
            column4.setModel("CA_TX.TX_TIME");
            Column column5 = new Column();
            column5.setVisible(0);
            column5.setModel("CA_TX.CA_ID");
            Column column6 = new Column();
            column6.setVisible(0);
            column6.setModel("CA.CA_UNIT_ID");
            Column column7 = new Column();
            column7.setModel("CA_UNIT.CA_UNIT_NUM");
            Column column8 = new Column();
            column8.setModel("CA_UNIT.CA_UNIT_NAME");
            Column column9 = new Column();
            column9.setVisible(0);
            column9.setModel("CA_TX.DOC_TYPE");
            // The descriptor maps CODE in docTypeDataSet to this row's DOC_TYPE and shows
            // DESCRIPTION, so column10 gives the text for column9's code. The same pattern repeats
            // below for CA_TX_TYPE, CA_TX_KIND, CA_VAL_FORM and IS_MEMO.
            Column column10 = new Column();
            column10.setPickList(new PickListDescriptor(docTypeDataSet,
                    new String[] {"CODE"},
                    new String[] {"DESCRIPTION"},
                    new String[] {"DOC_TYPE"},
                    "DESCRIPTION", true));
            column10.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
            Column column11 = new Column();
            column11.setVisible(0);
            // DOC_UNIT_ID and DOC_NUM form the key that TxTableMouseListener passes to
            // DocHelper.showByKey.
            column11.setModel("CA_TX.DOC_UNIT_ID");
            Column column12 = new Column();
            // DOC_NUM, together with DOC_TYPE, also identifies the document when the refresh hook
            // looks for cancelling pairs.
            column12.setModel("CA_TX.DOC_NUM");
            Column column13 = new Column();
            column13.setVisible(0);
            column13.setModel("CA_TX.CA_TX_TYPE");
            Column column14 = new Column();
            column14.setPickList(new PickListDescriptor(caTxTypeDataSet,
                    new String[] {"CODE"},
                    new String[] {"DESCRIPTION"},
                    new String[] {"CA_TX_TYPE"},
                    "DESCRIPTION", true));
            column14.setModel("SYS_CODE_DESC.CA_TX_TYPE_DESC");
            Column column15 = new Column();
            column15.setVisible(0);
            column15.setModel("CA_TX.CA_TX_KIND");
            Column column16 = new Column();
            column16.setPickList(new PickListDescriptor(caTxKindDataSet,
                    new String[] {"CODE"},
                    new String[] {"DESCRIPTION"},
                    new String[] {"CA_TX_KIND"},
                    "DESCRIPTION", true));
            column16.setModel("SYS_CODE_DESC.CA_TX_KIND_DESC");
            Column column17 = new Column();
            column17.setVisible(0);
            // The row filter tests these CA_VAL_FORM codes, not their descriptions, so the check
            // boxes keep working whatever their caption texts are.
            column17.setModel("CA_TX.CA_VAL_FORM");
            Column column18 = new Column();
            column18.setPickList(new PickListDescriptor(caValFormDataSet,
                    new String[] {"CODE"},
                    new String[] {"DESCRIPTION"},
                    new String[] {"CA_VAL_FORM"},
                    "DESCRIPTION", true));
            column18.setModel("SYS_CODE_DESC.CA_VAL_FORM_DESC");
            Column column19 = new Column();
            column19.setVisible(0);
            column19.setModel("CA_TX.IS_MEMO");
            Column column20 = new Column();
            column20.setPickList(new PickListDescriptor(isMemoDataSet,
                    new String[] {"CODE"},
                    new String[] {"DESCRIPTION"},
                    new String[] {"IS_MEMO"},
                    "DESCRIPTION", true));
            column20.setModel("SYS_CODE_DESC.IS_MEMO_DESC");
            // DB_VAL and CR_VAL are the amounts the pair removal compares, each against the same
            // side of the other record.
            Column column21 = new Column();
            column21.setModel("CA_TX.DB_VAL");
            Column column22 = new Column();
            column22.setModel("CA_TX.CR_VAL");
            Column column23 = new Column();
            column23.setModel("CA_TX.REMARKS");
            txDataSet.setColumns(new Column[] {column1, column2, column3, column4,
                                 column5, column6, column7, column8,
                                 column9, column10, column11, column12,
                                 column13, column14, column15, column16,
                                 column17, column18, column19, column20,
                                 column21, column22, column23});
            txDataSet.open();
        }
        // This has the same columns as txDataSet so the table can switch between the two without
        // changing its layout.
        txShieldDataSet = new StorageDataSet();
        // This is a separate instance of the same filter class. It reads the same check boxes and
        // shield panel as the instance on txDataSet.
        txShieldDataSet.addRowFilterListener(new TxDataSetRowFilterListener());
        txShieldDataSet.setEditable(false);
        {
            Column column1 = new Column();
            column1.setVisible(0);
            column1.setModel("CA_TX.UNIT_ID");
            Column column2 = new Column();
            column2.setVisible(0);
            column2.setModel("CA_TX.CA_TX_ID");
            Column column3 = new Column();
            column3.setVisible(1);
            column3.setModel("CA_TX.FSCL_DATE");
            Column column4 = new Column();
            column4.setVisible(1);
            column4.setModel("CA_TX.TX_TIME");
            Column column5 = new Column();
            column5.setVisible(0);
            column5.setModel("CA_TX.CA_ID");
            Column column6 = new Column();
            column6.setVisible(0);
            column6.setModel("CA.CA_UNIT_ID");
            Column column7 = new Column();
            column7.setModel("CA_UNIT.CA_UNIT_NUM");
            Column column8 = new Column();
            column8.setModel("CA_UNIT.CA_UNIT_NAME");
            Column column9 = new Column();
            column9.setVisible(0);
            column9.setModel("CA_TX.DOC_TYPE");
            Column column10 = new Column();
            column10.setPickList(new PickListDescriptor(docTypeDataSet,
                    new String[] {"CODE"},
                    new String[] {"DESCRIPTION"},
                    new String[] {"DOC_TYPE"},
                    "DESCRIPTION", true));
            column10.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
            Column column11 = new Column();
            column11.setVisible(0);
            column11.setModel("CA_TX.DOC_UNIT_ID");
            Column column12 = new Column();
            column12.setModel("CA_TX.DOC_NUM");
            Column column13 = new Column();
            column13.setVisible(0);
            column13.setModel("CA_TX.CA_TX_TYPE");
            Column column14 = new Column();
            column14.setPickList(new PickListDescriptor(caTxTypeDataSet,
                    new String[] {"CODE"},
                    new String[] {"DESCRIPTION"},
                    new String[] {"CA_TX_TYPE"},
                    "DESCRIPTION", true));
            column14.setModel("SYS_CODE_DESC.CA_TX_TYPE_DESC");
            Column column15 = new Column();
            column15.setVisible(0);
            column15.setModel("CA_TX.CA_TX_KIND");
            Column column16 = new Column();
            column16.setPickList(new PickListDescriptor(caTxKindDataSet,
                    new String[] {"CODE"},
                    new String[] {"DESCRIPTION"},
                    new String[] {"CA_TX_KIND"},
                    "DESCRIPTION", true));
            column16.setModel("SYS_CODE_DESC.CA_TX_KIND_DESC");
            Column column17 = new Column();
            column17.setVisible(0);
            column17.setModel("CA_TX.CA_VAL_FORM");
            Column column18 = new Column();
            column18.setPickList(new PickListDescriptor(caValFormDataSet,
                    new String[] {"CODE"},
                    new String[] {"DESCRIPTION"},
                    new String[] {"CA_VAL_FORM"},
                    "DESCRIPTION", true));
            column18.setModel("SYS_CODE_DESC.CA_VAL_FORM_DESC");
            Column column19 = new Column();
            column19.setVisible(0);
            column19.setModel("CA_TX.IS_MEMO");
            Column column20 = new Column();
            column20.setPickList(new PickListDescriptor(isMemoDataSet,
                    new String[] {"CODE"},
                    new String[] {"DESCRIPTION"},
                    new String[] {"IS_MEMO"},
                    "DESCRIPTION", true));
            column20.setModel("SYS_CODE_DESC.IS_MEMO_DESC");
            Column column21 = new Column();
            column21.setModel("CA_TX.DB_VAL");
            Column column22 = new Column();
            column22.setModel("CA_TX.CR_VAL");
            Column column23 = new Column();
            column23.setModel("CA_TX.REMARKS");
            txShieldDataSet.setColumns(new Column[] {column1, column2, column3,
                                       column4, column5, column6,
                                       column7, column8, column9,
                                       column10, column11, column12,
                                       column13, column14, column15,
                                       column16, column17, column18,
                                       column19, column20, column21,
                                       column22, column23});
            txShieldDataSet.open();
        }
        // caTypeDataSet is created before criteriaDataSet because the CA_TYPE_DESC pick list
        // refers to it.
        caTypeDataSet = new StorageDataSet();
        criteriaDataSet = new StorageDataSet();
        {
            // No control is bound to CA_UNIT_ID. Only the CA_UNIT_NUM validate listener sets it,
            // and that listener and the book-combo listener clear it.
            Column column1 = new Column();
            column1.setModel("CA.CA_UNIT_ID");
            Column column2 = new Column();
            // The custom-edit listener serves the find button. The change listener validates typed
            // numbers and fills CA_UNIT_ID.
            column2.addColumnCustomEditListener(new
                    OptionDataSetCaUnitNumColumnCustomEditListener());
            column2.addColumnChangeListener(new
                                            OptionDataSetCaUnitNumColumnChangeListener());
            column2.setModel("CA_UNIT.CA_UNIT_NUM");
            Column column3 = new Column();
            // CA_TYPE is the code passed to the bill service. The combo edits it through the
            // description column below.
            column3.setModel("CA.CA_TYPE");
            Column column4 = new Column();
            // The combo binds to CA_TYPE_DESC. This descriptor writes the matching CODE into
            // CA_TYPE when a description is chosen, and the blank-code row gives an empty type.
            column4.setPickList(new PickListDescriptor(caTypeDataSet,
                    new String[] {"CODE"},
                    new String[] {"DESCRIPTION"},
                    new String[] {"CA_TYPE"},
                    "DESCRIPTION", true));
            column4.setModel("SYS_CODE_DESC.CA_TYPE_DESC");
            Column column5 = new Column();
            // These two columns get the names FROM_DATE and TO_DATE, which the pickers,
            // applyInitialData and RefreshAction all use.
            column5.setModel("FSCL_PERD.FROM_DATE");
            Column column6 = new Column();
            column6.setModel("FSCL_PERD.TO_DATE");
            criteriaDataSet.setColumns(new Column[] {column1, column2, column3,
                                       column4, column5, column6});
            // The set opens with no row. applyInitialData inserts its single criteria row once the
            // code tables are loaded.
            criteriaDataSet.open();
        }
        this.getContentPane().setLayout(new BorderLayout());
        // Closing goes through internalFrameClosing, which interrupts the worker before disposing.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // One listener handles the opened, closing and closed events for this frame.
        this.addInternalFrameListener(new ThisInternalFrameListener());
        this.setResizable(true);
        this.setMaximizable(true);
        this.setIconifiable(true);
        this.setClosable(true);

        // This is a placeholder title. Subclasses are expected to set their own.
        this.setTitle("Ancestor");
        // The toolbar holds close, refresh and print, then a spacer, then the monitored-book
        // label, combo and find button.
        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        this.getContentPane().add(toolBar, BorderLayout.NORTH);
        closeButton = new JButton();
        closeButton.setAction(closeAction);
        // setAction copies the action's name onto the button. Clearing the text leaves an
        // icon-only button, with the action's SHORT_DESCRIPTION as its tooltip. The same is done
        // for refresh and print.
        closeButton.setText("");
        toolBar.add(closeButton);
        toolBar.addSeparator();
        refreshButton = new JButton();
        refreshButton.setAction(refreshAction);
        refreshButton.setText("");
        toolBar.add(refreshButton);
        toolBar.addSeparator();
        printButton = new JButton();
        printButton.setAction(printAction);
        printButton.setText("");
        toolBar.add(printButton);
        toolBar.addSeparator();
        toolBarSpacerPanel = new JPanel();
        toolBar.add(toolBarSpacerPanel);
        toolBarSpacerPanel.setLayout(new BorderLayout(0, 0));
        mtrdAbLabel = new JLabel();
        toolBar.add(mtrdAbLabel);
        mtrdAbLabel.setText(DataModel.getDefault().getLabel("MTRD_AB"));
        mtrdAbCombo = new JComboBox();
        toolBar.add(mtrdAbCombo);
        // The prototype fixes the combo's width at 20 characters, so long book names do not
        // stretch the toolbar.
        mtrdAbCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 20));
        // Any change of selection reaches this listener, whether by hand, through the find button
        // or from code.
        mtrdAbCombo.addItemListener(new MtrdAbComboItemListener());
        mtrdAbButton = new JButton();
        toolBar.add(mtrdAbButton);
        // The find button opens the monitored-book picker and then moves the combo to the chosen
        // book.
        mtrdAbButton.addActionListener(new MtrdAbButtonActionListener());
        mtrdAbButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));

        // The nesting is as follows: centerPanel holds mainPanel, and mainPanel has queryPanel at
        // the top, the data tabs in the middle and the summary tabs at the bottom. queryPanel
        // holds the options above the unit info.
        centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        this.getContentPane().add(centerPanel, BorderLayout.CENTER);
        queryPanel = new JPanel();
        queryPanel.setLayout(new BorderLayout());
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        centerPanel.add(mainPanel, BorderLayout.CENTER);
        mainPanel.add(queryPanel, BorderLayout.NORTH);
        optionPanel = new JPanel();

        GridBagLayout gridBagLayout1 = new GridBagLayout();
        // Row 0 holds the controls, and row 1 is a 5-pixel gap below them.
        gridBagLayout1.rowHeights = new int[] {0, 5};
        // The 5-pixel columns are gaps. Labels sit in columns 1, 4, 7 and 10 and fields in the
        // columns after them.
        gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        optionPanel.setLayout(gridBagLayout1);
        optionPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("OPTION"), 0, 0, null, null));
        queryPanel.add(optionPanel, BorderLayout.NORTH);
        unitNumLabel = new JLabel();
        // This caption colour marks the unit number, from-date and to-date labels, the same three
        // fields RefreshAction requires before it calls the server.
        unitNumLabel.setForeground(SystemColor.activeCaption);
        optionPanel.add(unitNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        unitNumLabel.setText(DataModel.getDefault().getLabel("CA_UNIT.CA_UNIT_NUM"));
        unitNumPanel = new JPanel();
        unitNumPanel.setLayout(new BorderLayout());
        optionPanel.add(unitNumPanel, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The default document set here is replaced in applyInitialData by one that applies the
        // column's character case and length.
        unitNumField = new JdbTextField();
        unitNumField.setColumns(10);
        unitNumField.setDataSet(criteriaDataSet);
        unitNumField.setColumnName("CA_UNIT_NUM");
        unitNumPanel.add(unitNumField);
        // The button binds to the same CA_UNIT_NUM column as the text field beside it, so both
        // edit the one criteria value.
        unitFindButton = new JdbButton();
        unitFindButton.setDataSet(criteriaDataSet);
        unitFindButton.setColumnName("CA_UNIT_NUM");
        unitFindButton.setMargin(new Insets(0, 0, 0, 0));
        unitFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));

        unitNumPanel.add(unitFindButton, BorderLayout.EAST);
        caTypeLabel = new JLabel();
        caTypeLabel.setText(DataModel.getDefault().getLabel("CA.CA_TYPE"));
        optionPanel.add(caTypeLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        caTypeCombo = new JdbComboBox();
        caTypeCombo.setDataSet(criteriaDataSet);
        // The combo binds to the description column, not to CA_TYPE itself, and the pick list
        // turns the choice into a code.
        caTypeCombo.setColumnName("CA_TYPE_DESC");
        // A prototype of 8 characters fixes the preferred width, whatever the lengths of the
        // descriptions.
        caTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));

        optionPanel.add(caTypeCombo, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        fromDateLabel = new JLabel();
        fromDateLabel.setForeground(SystemColor.activeCaption);
        fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
        optionPanel.add(fromDateLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fromDatePicker = new JdbDatePicker();
        // Both pickers edit the criteria row directly. RefreshAction checks only that each date is
        // non-null and does not compare them.
        fromDatePicker.setDataSet(criteriaDataSet);
        fromDatePicker.setColumnName("FROM_DATE");
        optionPanel.add(fromDatePicker, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        toDateLabel = new JLabel();
        toDateLabel.setForeground(SystemColor.activeCaption);
        toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
        optionPanel.add(toDateLabel, new GridBagConstraints(10, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        toDatePicker = new JdbDatePicker();
        toDatePicker.setDataSet(criteriaDataSet);
        toDatePicker.setColumnName("TO_DATE");
        optionPanel.add(toDatePicker, new GridBagConstraints(11, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        unitInfoPanel = new JPanel();

        // This uses the same scheme as the option grid: labels in columns 1 and 4, fields in
        // columns 2 and 5, and 5-pixel gaps between them.
        GridBagLayout gridBagLayout2 = new GridBagLayout();
        gridBagLayout2.rowHeights = new int[] {0, 5};
        gridBagLayout2.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
        unitInfoPanel.setLayout(gridBagLayout2);
        unitInfoPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),new Object[] {DataModel.getDefault().getCaption("CA_UNIT")}), 0, 0, null, null));
        queryPanel.add(unitInfoPanel, BorderLayout.SOUTH);
        infoUnitNumLabel = new JLabel();
        infoUnitNumLabel.setText(DataModel.getDefault().getLabel("CA_UNIT.CA_UNIT_NUM"));
        unitInfoPanel.add(infoUnitNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // A read-only mirror of CA_UNIT_NUM in summaryDataSet. It is also the component that a
        // rejected unit number is reported against.
        infoUnitNumField = new JdbTextField();
        infoUnitNumField.setEditable(false);
        infoUnitNumField.setDataSet(summaryDataSet);
        infoUnitNumField.setColumnName("CA_UNIT_NUM");
        infoUnitNumField.setColumns(10);
        unitInfoPanel.add(infoUnitNumField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        infoUnitNameLabel = new JLabel();
        infoUnitNameLabel.setText(DataModel.getDefault().getLabel("CA_UNIT.CA_UNIT_NAME"));
        unitInfoPanel.add(infoUnitNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        infoUnitNameField = new JdbTextField();
        infoUnitNameField.setEditable(false);
        infoUnitNameField.setDataSet(summaryDataSet);
        infoUnitNameField.setColumnName("CA_UNIT_NAME");
        infoUnitNameField.setColumns(30);
        unitInfoPanel.add(infoUnitNameField, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        unitInfoSpacerPanel = new JPanel();
        // The spacer takes the extra width, so the two fields keep their set sizes.
        unitInfoPanel.add(unitInfoSpacerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        dataTabbedPane = new JTabbedPane();
        mainPanel.add(dataTabbedPane, BorderLayout.CENTER);
        dailyPanel = new JPanel();
        dailyPanel.setLayout(new BorderLayout());
        // Tab 0 holds the daily table and tab 1 holds the transaction list.
        dataTabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("GROUP_BY"), new Object[] {DataModel.getDefault().getCaption("DATE")}), null, dailyPanel, null);
        dailyScrollPane = new TableScrollPane();
        dailyPanel.add(dailyScrollPane);
        dailyTable = new JdbTable();
        dailyTable.setName("dailyTable");
        // The daily table is bound once and never rebound. It shows whatever dailyDataSet holds
        // after each refresh.
        dailyTable.setDataSet(dailyDataSet);
        dailyScrollPane.setViewportView(dailyTable);
        // The preferred size scales with row height: 42 rows wide and 12 rows high, or 10 rows
        // high for the transaction table.
        dailyScrollPane.setPreferredSize(new Dimension(dailyTable.getRowHeight()*42, dailyTable.getRowHeight()*12));
        txListPanel = new JPanel();
        txListPanel.setLayout(new BorderLayout());
        dataTabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("TX_LIST_OF"), new Object[] {DataModel.getDefault().getCaption("TRANSACTION")}), null, txListPanel, null);
        txScrollPane = new TableScrollPane();
        txListPanel.add(txScrollPane);
        txTable = new JdbTable();
        txTable.setName("txTable");
        // The mouse listener reads txTable.getDataSet, so a double click works on either
        // transaction set.
        txTable.addMouseListener(new TxTableMouseListener());
        // The table starts on txDataSet, which matches the counter-pair box being unticked.
        txTable.setDataSet(txDataSet);
        txScrollPane.setViewportView(txTable);
        txScrollPane.setPreferredSize(new Dimension(txTable.getRowHeight()*42, txTable.getRowHeight()*10));
        txSouthPanel = new JPanel();
        txSouthPanel.setLayout(new BorderLayout());
        txListPanel.add(txSouthPanel, BorderLayout.SOUTH);
        shieldModePanel = new JPanel();
        shieldModePanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_MODE"), 0, 0, null, null));
        shieldModePanel.setLayout(new FlowLayout());
        txSouthPanel.add(shieldModePanel, BorderLayout.WEST);
        balanceCheck = new JCheckBox();
        // The listener is attached before setSelected(true), so that call already runs a refilter
        // on the table's set. The set has no rows yet, so no row is tested. The same happens for
        // pendingCheck.
        balanceCheck.addItemListener(new TxCaValFormBalanceCheckItemListener());
        shieldModePanel.add(balanceCheck);
        // BL and PG rows show by default, and AC and FZ rows are hidden until ticked.
        balanceCheck.setSelected(true);
        pendingCheck = new JCheckBox();
        pendingCheck.addItemListener(new TxCaValFormPendingCheckItemListener());
        shieldModePanel.add(pendingCheck);
        pendingCheck.setSelected(true);
        accreditCheck = new JCheckBox();
        accreditCheck.addItemListener(new TxCaValFormAccreditCheckItemListener());
        shieldModePanel.add(accreditCheck);
        freezeCheck = new JCheckBox();
        freezeCheck.addItemListener(new TxCaValFormFreezeCheckItemListener());
        shieldModePanel.add(freezeCheck);
        counterPairCheck = new JCheckBox();
        // Unlike the four value-form boxes, this box does not refilter. It swaps the data set
        // bound to the table.
        counterPairCheck.addItemListener(new ShieldCounterPairCheckItemListener());
        // When this box is ticked, the table shows txShieldDataSet, which has cancelling pairs
        // removed.
        counterPairCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("HIDE_OBJECT"), new Object[] {DataModel.getDefault().getCaption("BALANCE_OUT")}));
        shieldModePanel.add(counterPairCheck);
        shieldPanel = new DataSetFilterPanel();
        // This name is part of the config key built in the constructor, so renaming the panel
        // would detach it from its saved configuration.
        shieldPanel.setName("txShieldPanel");
        shieldPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SHIELD_CONDITIONS"), 0, 0, null, null));
        txSouthPanel.add(shieldPanel, BorderLayout.CENTER);
        summaryTabbedPane = new JTabbedPane();
        mainPanel.add(summaryTabbedPane, BorderLayout.SOUTH);
        summaryPanel1 = new JPanel();

        GridBagLayout gridBagLayout3 = new GridBagLayout();
        // Rows 1, 3, 5 and 7 hold fields with 5-pixel gaps between them. With four label and field
        // pairs per row, this tab shows sixteen values.
        gridBagLayout3.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5};
        gridBagLayout3.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        summaryPanel1.setLayout(gridBagLayout3);
        summaryTabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_1_OF"), new Object[] {DataModel.getDefault().getCaption("SUMMARY")}), null, summaryPanel1, null);
        initDbBalLabel = new JLabel();
        // The label text is the INITIAL_VALUE pattern filled with the DB_BAL caption. The
        // CURRENT_VALUE and END_VALUE patterns label the other two balances in the same way.
        initDbBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("INITIAL_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.DB_BAL")}));
        summaryPanel1.add(initDbBalLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        // Every summary field is read-only, 8 columns wide and bound to summaryDataSet by column
        // name.
        initDbBalField = new JdbTextField();
        initDbBalField.setEditable(false);
        initDbBalField.setColumns(8);
        initDbBalField.setDataSet(summaryDataSet);
        initDbBalField.setColumnName("INIT_DB_BAL");
        summaryPanel1.add(initDbBalField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        curDbBalLabel = new JLabel();
        curDbBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("CURRENT_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.DB_BAL")}));
        summaryPanel1.add(curDbBalLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        curDbBalField = new JdbTextField();
        curDbBalField.setEditable(false);
        curDbBalField.setColumns(8);
        curDbBalField.setDataSet(summaryDataSet);
        curDbBalField.setColumnName("CUR_DB_BAL");
        summaryPanel1.add(curDbBalField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        endDbBalLabel = new JLabel();
        endDbBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("END_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.DB_BAL")}));
        summaryPanel1.add(endDbBalLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        endDbBalField = new JdbTextField();
        endDbBalField.setEditable(false);
        endDbBalField.setColumns(8);
        endDbBalField.setDataSet(summaryDataSet);
        endDbBalField.setColumnName("END_DB_BAL");
        summaryPanel1.add(endDbBalField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The fourth pair of row 1 starts the credit group, which continues on row 3.
        initCrBalLabel = new JLabel();
        initCrBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("INITIAL_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.CR_BAL")}));
        summaryPanel1.add(initCrBalLabel, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        initCrBalField = new JdbTextField();
        initCrBalField.setEditable(false);
        initCrBalField.setColumns(8);
        initCrBalField.setDataSet(summaryDataSet);
        initCrBalField.setColumnName("INIT_CR_BAL");
        summaryPanel1.add(initCrBalField, new GridBagConstraints(11, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        curCrBalLabel = new JLabel();
        curCrBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("CURRENT_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.CR_BAL")}));
        summaryPanel1.add(curCrBalLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        curCrBalField = new JdbTextField();
        curCrBalField.setEditable(false);
        curCrBalField.setColumns(8);
        curCrBalField.setDataSet(summaryDataSet);
        curCrBalField.setColumnName("CUR_CR_BAL");
        summaryPanel1.add(curCrBalField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        endCrBalLabel = new JLabel();
        endCrBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("END_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.CR_BAL")}));
        summaryPanel1.add(endCrBalLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        endCrBalField = new JdbTextField();
        endCrBalField.setEditable(false);
        endCrBalField.setColumns(8);
        endCrBalField.setDataSet(summaryDataSet);
        endCrBalField.setColumnName("END_CR_BAL");
        summaryPanel1.add(endCrBalField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Period values use their own labels directly instead of a pattern.
        rvValLabel = new JLabel();
        rvValLabel.setText(DataModel.getDefault().getLabel("CBL.RV_VAL"));
        summaryPanel1.add(rvValLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        rvValField = new JdbTextField();
        rvValField.setEditable(false);
        rvValField.setColumns(8);
        rvValField.setDataSet(summaryDataSet);
        rvValField.setColumnName("RV_VAL");
        summaryPanel1.add(rvValField, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        dvValLabel = new JLabel();
        dvValLabel.setText(DataModel.getDefault().getLabel("CBL.DV_VAL"));
        summaryPanel1.add(dvValLabel, new GridBagConstraints(10, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        dvValField = new JdbTextField();
        dvValField.setEditable(false);
        dvValField.setColumns(8);
        dvValField.setDataSet(summaryDataSet);
        dvValField.setColumnName("DV_VAL");
        summaryPanel1.add(dvValField, new GridBagConstraints(11, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Row 5 carries on with RI, RO, SI and SO, and row 7 holds FI, FO, OI and OO.
        riValLabel = new JLabel();
        riValLabel.setText(DataModel.getDefault().getLabel("CBL.RI_VAL"));
        summaryPanel1.add(riValLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        riValField = new JdbTextField();
        riValField.setEditable(false);
        riValField.setColumns(8);
        riValField.setDataSet(summaryDataSet);
        riValField.setColumnName("RI_VAL");
        summaryPanel1.add(riValField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        roValLabel = new JLabel();
        roValLabel.setText(DataModel.getDefault().getLabel("CBL.RO_VAL"));
        summaryPanel1.add(roValLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        roValField = new JdbTextField();
        roValField.setEditable(false);
        roValField.setColumns(8);
        roValField.setDataSet(summaryDataSet);
        roValField.setColumnName("RO_VAL");
        summaryPanel1.add(roValField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        siValLabel = new JLabel();
        siValLabel.setText(DataModel.getDefault().getLabel("CBL.SI_VAL"));
        summaryPanel1.add(siValLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        siValField = new JdbTextField();
        siValField.setEditable(false);
        siValField.setColumns(8);
        siValField.setDataSet(summaryDataSet);
        siValField.setColumnName("SI_VAL");
        summaryPanel1.add(siValField, new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        soValLabel = new JLabel();
        soValLabel.setText(DataModel.getDefault().getLabel("CBL.SO_VAL"));
        summaryPanel1.add(soValLabel, new GridBagConstraints(10, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        soValField = new JdbTextField();
        soValField.setEditable(false);
        soValField.setColumns(8);
        soValField.setDataSet(summaryDataSet);
        soValField.setColumnName("SO_VAL");
        summaryPanel1.add(soValField, new GridBagConstraints(11, 5, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        fiValLabel = new JLabel();
        fiValLabel.setText(DataModel.getDefault().getLabel("CBL.FI_VAL"));
        summaryPanel1.add(fiValLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        fiValField = new JdbTextField();
        fiValField.setEditable(false);
        fiValField.setColumns(8);
        fiValField.setDataSet(summaryDataSet);
        fiValField.setColumnName("FI_VAL");
        summaryPanel1.add(fiValField, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        foValLabel = new JLabel();
        foValLabel.setText(DataModel.getDefault().getLabel("CBL.FO_VAL"));
        summaryPanel1.add(foValLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        foValField = new JdbTextField();
        foValField.setEditable(false);
        foValField.setColumns(8);
        foValField.setDataSet(summaryDataSet);
        foValField.setColumnName("FO_VAL");
        summaryPanel1.add(foValField, new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        oiValLabel = new JLabel();
        oiValLabel.setText(DataModel.getDefault().getLabel("CBL.OI_VAL"));
        summaryPanel1.add(oiValLabel, new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        oiValField = new JdbTextField();
        oiValField.setEditable(false);
        oiValField.setColumns(8);
        oiValField.setDataSet(summaryDataSet);
        oiValField.setColumnName("OI_VAL");
        summaryPanel1.add(oiValField, new GridBagConstraints(8, 7, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        ooValLabel = new JLabel();
        ooValLabel.setText(DataModel.getDefault().getLabel("CBL.OO_VAL"));
        summaryPanel1.add(ooValLabel, new GridBagConstraints(10, 7, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        ooValField = new JdbTextField();
        ooValField.setEditable(false);
        ooValField.setColumns(8);
        ooValField.setDataSet(summaryDataSet);
        ooValField.setColumnName("OO_VAL");
        summaryPanel1.add(ooValField, new GridBagConstraints(11, 7, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        summarySpacerPanel1 = new JPanel();
        // The spacer takes all the extra space, so the fields stay packed at the top.
        summaryPanel1.add(summarySpacerPanel1, new GridBagConstraints(1, 8, 11, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        summaryPanel2 = new JPanel();

        // Each row of this tab shows one balance kind: the initial, current and end balance, then
        // the period value. Rows 1, 3, 5 and 7 hold the DB_ACC, DB_FRZ, CR_ACC and CR_FRZ groups.
        GridBagLayout gridBagLayout4 = new GridBagLayout();
        gridBagLayout4.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5};
        gridBagLayout4.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        summaryPanel2.setLayout(gridBagLayout4);
        summaryTabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_2_OF"), new Object[] {DataModel.getDefault().getCaption("SUMMARY")}), null, summaryPanel2, null);
        initDbAccBalLabel = new JLabel();
        initDbAccBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("INITIAL_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.DB_ACC_BAL")}));
        summaryPanel2.add(initDbAccBalLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        initDbAccBalField = new JdbTextField();
        initDbAccBalField.setEditable(false);
        initDbAccBalField.setColumns(8);
        initDbAccBalField.setDataSet(summaryDataSet);
        initDbAccBalField.setColumnName("INIT_DB_ACC_BAL");
        summaryPanel2.add(initDbAccBalField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        curDbAccBalLabel = new JLabel();
        curDbAccBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("CURRENT_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.DB_ACC_BAL")}));
        summaryPanel2.add(curDbAccBalLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        curDbAccBalField = new JdbTextField();
        curDbAccBalField.setEditable(false);
        curDbAccBalField.setColumns(8);
        curDbAccBalField.setDataSet(summaryDataSet);
        curDbAccBalField.setColumnName("CUR_DB_ACC_BAL");
        summaryPanel2.add(curDbAccBalField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        endDbAccBalLabel = new JLabel();
        endDbAccBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("END_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.DB_ACC_BAL")}));
        summaryPanel2.add(endDbAccBalLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        endDbAccBalField = new JdbTextField();
        endDbAccBalField.setEditable(false);
        endDbAccBalField.setColumns(8);
        endDbAccBalField.setDataSet(summaryDataSet);
        endDbAccBalField.setColumnName("END_DB_ACC_BAL");
        summaryPanel2.add(endDbAccBalField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        dbAccValLabel = new JLabel();
        dbAccValLabel.setText(DataModel.getDefault().getLabel("CBL.DB_ACC_VAL"));
        summaryPanel2.add(dbAccValLabel, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        dbAccValField = new JdbTextField();
        dbAccValField.setEditable(false);
        dbAccValField.setColumns(8);
        dbAccValField.setDataSet(summaryDataSet);
        dbAccValField.setColumnName("DB_ACC_VAL");
        summaryPanel2.add(dbAccValField, new GridBagConstraints(11, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Row 3 holds the DB_FRZ group.
        initDbFrzBalLabel = new JLabel();
        initDbFrzBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("INITIAL_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.DB_FRZ_BAL")}));
        summaryPanel2.add(initDbFrzBalLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        initDbFrzBalField = new JdbTextField();
        initDbFrzBalField.setEditable(false);
        initDbFrzBalField.setColumns(8);
        initDbFrzBalField.setDataSet(summaryDataSet);
        initDbFrzBalField.setColumnName("INIT_DB_FRZ_BAL");
        summaryPanel2.add(initDbFrzBalField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        curDbFrzBalLabel = new JLabel();
        curDbFrzBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("CURRENT_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.DB_FRZ_BAL")}));
        summaryPanel2.add(curDbFrzBalLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        curDbFrzBalField = new JdbTextField();
        curDbFrzBalField.setEditable(false);
        curDbFrzBalField.setColumns(8);
        curDbFrzBalField.setDataSet(summaryDataSet);
        curDbFrzBalField.setColumnName("CUR_DB_FRZ_BAL");
        summaryPanel2.add(curDbFrzBalField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        endDbFrzBalLabel = new JLabel();
        endDbFrzBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("END_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.DB_FRZ_BAL")}));
        summaryPanel2.add(endDbFrzBalLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        endDbFrzBalField = new JdbTextField();
        endDbFrzBalField.setEditable(false);
        endDbFrzBalField.setColumns(8);
        endDbFrzBalField.setDataSet(summaryDataSet);
        endDbFrzBalField.setColumnName("END_DB_FRZ_BAL");
        summaryPanel2.add(endDbFrzBalField, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        dbFrzValLabel = new JLabel();
        dbFrzValLabel.setText(DataModel.getDefault().getLabel("CBL.DB_FRZ_VAL"));
        summaryPanel2.add(dbFrzValLabel, new GridBagConstraints(10, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        dbFrzValField = new JdbTextField();
        dbFrzValField.setEditable(false);
        dbFrzValField.setColumns(8);
        dbFrzValField.setDataSet(summaryDataSet);
        dbFrzValField.setColumnName("DB_FRZ_VAL");
        summaryPanel2.add(dbFrzValField, new GridBagConstraints(11, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Row 5 holds the CR_ACC group.
        initCrAccBalLabel = new JLabel();
        initCrAccBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("INITIAL_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.CR_ACC_BAL")}));
        summaryPanel2.add(initCrAccBalLabel, new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        initCrAccBalField = new JdbTextField();
        initCrAccBalField.setEditable(false);
        initCrAccBalField.setColumns(8);
        initCrAccBalField.setDataSet(summaryDataSet);
        initCrAccBalField.setColumnName("INIT_CR_ACC_BAL");
        summaryPanel2.add(initCrAccBalField, new GridBagConstraints(2, 5, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        curCrAccBalLabel = new JLabel();
        curCrAccBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("CURRENT_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.CR_ACC_BAL")}));
        summaryPanel2.add(curCrAccBalLabel, new GridBagConstraints(4, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        curCrAccBalField = new JdbTextField();
        curCrAccBalField.setEditable(false);
        curCrAccBalField.setColumns(8);
        curCrAccBalField.setDataSet(summaryDataSet);
        curCrAccBalField.setColumnName("CUR_CR_ACC_BAL");
        summaryPanel2.add(curCrAccBalField, new GridBagConstraints(5, 5, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        endCrAccBalLabel = new JLabel();
        endCrAccBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("END_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.CR_ACC_BAL")}));
        summaryPanel2.add(endCrAccBalLabel, new GridBagConstraints(7, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        endCrAccBalField = new JdbTextField();
        endCrAccBalField.setEditable(false);
        endCrAccBalField.setColumns(8);
        endCrAccBalField.setDataSet(summaryDataSet);
        endCrAccBalField.setColumnName("END_CR_ACC_BAL");
        summaryPanel2.add(endCrAccBalField, new GridBagConstraints(8, 5, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        crAccValLabel = new JLabel();
        crAccValLabel.setText(DataModel.getDefault().getLabel("CBL.CR_ACC_VAL"));
        summaryPanel2.add(crAccValLabel, new GridBagConstraints(10, 5, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        crAccValField = new JdbTextField();
        crAccValField.setEditable(false);
        crAccValField.setColumns(8);
        crAccValField.setDataSet(summaryDataSet);
        crAccValField.setColumnName("CR_ACC_VAL");
        summaryPanel2.add(crAccValField, new GridBagConstraints(11, 5, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Row 7 holds the CR_FRZ group.
        initCrFrzBalLabel = new JLabel();
        initCrFrzBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("INITIAL_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.CR_FRZ_BAL")}));
        summaryPanel2.add(initCrFrzBalLabel, new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        initCrFrzBalField = new JdbTextField();
        initCrFrzBalField.setEditable(false);
        initCrFrzBalField.setColumns(8);
        initCrFrzBalField.setDataSet(summaryDataSet);
        initCrFrzBalField.setColumnName("INIT_CR_FRZ_BAL");
        summaryPanel2.add(initCrFrzBalField, new GridBagConstraints(2, 7, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        curCrFrzBalLabel = new JLabel();
        curCrFrzBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("CURRENT_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.CR_FRZ_BAL")}));
        summaryPanel2.add(curCrFrzBalLabel, new GridBagConstraints(4, 7, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        curCrFrzBalField = new JdbTextField();
        curCrFrzBalField.setEditable(false);
        curCrFrzBalField.setColumns(8);
        curCrFrzBalField.setDataSet(summaryDataSet);
        curCrFrzBalField.setColumnName("CUR_CR_FRZ_BAL");
        summaryPanel2.add(curCrFrzBalField, new GridBagConstraints(5, 7, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        endCrFrzBalLabel = new JLabel();
        endCrFrzBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("END_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.CR_FRZ_BAL")}));
        summaryPanel2.add(endCrFrzBalLabel, new GridBagConstraints(7, 7, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        endCrFrzBalField = new JdbTextField();
        endCrFrzBalField.setEditable(false);
        endCrFrzBalField.setColumns(8);
        endCrFrzBalField.setDataSet(summaryDataSet);
        endCrFrzBalField.setColumnName("END_CR_FRZ_BAL");
        summaryPanel2.add(endCrFrzBalField, new GridBagConstraints(8, 7, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        crFrzValLabel = new JLabel();
        crFrzValLabel.setText(DataModel.getDefault().getLabel("CBL.CR_FRZ_VAL"));
        summaryPanel2.add(crFrzValLabel, new GridBagConstraints(10, 7, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        crFrzValField = new JdbTextField();
        crFrzValField.setEditable(false);
        crFrzValField.setColumns(8);
        crFrzValField.setDataSet(summaryDataSet);
        crFrzValField.setColumnName("CR_FRZ_VAL");
        summaryPanel2.add(crFrzValField, new GridBagConstraints(11, 7, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        summarySpacerPanel2 = new JPanel();
        // The spacer plays the same role as on the first tab.
        summaryPanel2.add(summarySpacerPanel2, new GridBagConstraints(1, 8, 11, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        summaryPanel3 = new JPanel();

        GridBagLayout gridBagLayout5 = new GridBagLayout();
        // Only two field rows are used here, so the spacer sits in row 4. GridBagLayout row
        // heights are minimums, and the spacer's weight lets that row grow.
        gridBagLayout5.rowHeights = new int[] {5, 0, 5, 0, 5};
        gridBagLayout5.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        summaryPanel3.setLayout(gridBagLayout5);
        summaryTabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_3_OF"), new Object[] {DataModel.getDefault().getCaption("SUMMARY")}), null, summaryPanel3, null);
        // Row 1 holds the debit memo group and row 3 the credit memo group. Each has initial,
        // current and end balances plus the memo value.
        initDbMemoBalLabel = new JLabel();
        initDbMemoBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("INITIAL_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.DB_MEMO_BAL")}));
        summaryPanel3.add(initDbMemoBalLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        initDbMemoBalField = new JdbTextField();
        initDbMemoBalField.setEditable(false);
        initDbMemoBalField.setColumns(8);
        initDbMemoBalField.setDataSet(summaryDataSet);
        initDbMemoBalField.setColumnName("INIT_DB_MEMO_BAL");
        summaryPanel3.add(initDbMemoBalField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        curDbMemoBalLabel = new JLabel();
        curDbMemoBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("CURRENT_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.DB_MEMO_BAL")}));
        summaryPanel3.add(curDbMemoBalLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        curDbMemoBalField = new JdbTextField();
        curDbMemoBalField.setEditable(false);
        curDbMemoBalField.setColumns(8);
        curDbMemoBalField.setDataSet(summaryDataSet);
        curDbMemoBalField.setColumnName("CUR_DB_MEMO_BAL");
        summaryPanel3.add(curDbMemoBalField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        endDbMemoBalLabel = new JLabel();
        endDbMemoBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("END_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.DB_MEMO_BAL")}));
        summaryPanel3.add(endDbMemoBalLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        endDbMemoBalField = new JdbTextField();
        endDbMemoBalField.setEditable(false);
        endDbMemoBalField.setColumns(8);
        endDbMemoBalField.setDataSet(summaryDataSet);
        endDbMemoBalField.setColumnName("END_DB_MEMO_BAL");
        summaryPanel3.add(endDbMemoBalField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        dbMemoValLabel = new JLabel();
        dbMemoValLabel.setText(DataModel.getDefault().getLabel("CBL.DB_MEMO_VAL"));
        summaryPanel3.add(dbMemoValLabel, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        dbMemoValField = new JdbTextField();
        dbMemoValField.setEditable(false);
        dbMemoValField.setColumns(8);
        dbMemoValField.setDataSet(summaryDataSet);
        dbMemoValField.setColumnName("DB_MEMO_VAL");
        summaryPanel3.add(dbMemoValField, new GridBagConstraints(11, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        initCrMemoBalLabel = new JLabel();
        initCrMemoBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("INITIAL_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.CR_MEMO_BAL")}));
        summaryPanel3.add(initCrMemoBalLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        initCrMemoBalField = new JdbTextField();
        initCrMemoBalField.setEditable(false);
        initCrMemoBalField.setColumns(8);
        initCrMemoBalField.setDataSet(summaryDataSet);
        initCrMemoBalField.setColumnName("INIT_CR_MEMO_BAL");
        summaryPanel3.add(initCrMemoBalField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        curCrMemoBalLabel = new JLabel();
        curCrMemoBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("CURRENT_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.CR_MEMO_BAL")}));
        summaryPanel3.add(curCrMemoBalLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        curCrMemoBalField = new JdbTextField();
        curCrMemoBalField.setEditable(false);
        curCrMemoBalField.setColumns(8);
        curCrMemoBalField.setDataSet(summaryDataSet);
        curCrMemoBalField.setColumnName("CUR_CR_MEMO_BAL");
        summaryPanel3.add(curCrMemoBalField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        endCrMemoBalLabel = new JLabel();
        endCrMemoBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("END_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.CR_MEMO_BAL")}));
        summaryPanel3.add(endCrMemoBalLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        endCrMemoBalField = new JdbTextField();
        endCrMemoBalField.setEditable(false);
        endCrMemoBalField.setColumns(8);
        endCrMemoBalField.setDataSet(summaryDataSet);
        endCrMemoBalField.setColumnName("END_CR_MEMO_BAL");
        summaryPanel3.add(endCrMemoBalField, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        crMemoValLabel = new JLabel();
        crMemoValLabel.setText(DataModel.getDefault().getLabel("CBL.CR_MEMO_VAL"));
        summaryPanel3.add(crMemoValLabel, new GridBagConstraints(10, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        crMemoValField = new JdbTextField();
        crMemoValField.setEditable(false);
        crMemoValField.setColumns(8);
        crMemoValField.setDataSet(summaryDataSet);
        crMemoValField.setColumnName("CR_MEMO_VAL");
        summaryPanel3.add(crMemoValField, new GridBagConstraints(11, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        summarySpacerPanel3 = new JPanel();
        summaryPanel3.add(summarySpacerPanel3, new GridBagConstraints(1, 4, 11, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        summaryPanel4 = new JPanel();

        // The layout mirrors the memo tab, with the RVA group on row 1 and the PYA group on row 3.
        GridBagLayout gridBagLayout6 = new GridBagLayout();
        gridBagLayout6.rowHeights = new int[] {5, 0, 5, 0, 5, 0, 5, 0, 5};
        gridBagLayout6.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        summaryPanel4.setLayout(gridBagLayout6);
        // Tab 4 may be removed later by applyInitialData when deferred accounting is off.
        summaryTabbedPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption("INFO_4_OF"), new Object[] {DataModel.getDefault().getCaption("SUMMARY")}), null, summaryPanel4, null);
        initRvaBalLabel = new JLabel();
        initRvaBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("INITIAL_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.RVA_BAL")}));
        summaryPanel4.add(initRvaBalLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        initRvaBalField = new JdbTextField();
        initRvaBalField.setEditable(false);
        initRvaBalField.setColumns(8);
        initRvaBalField.setDataSet(summaryDataSet);
        initRvaBalField.setColumnName("INIT_RVA_BAL");
        summaryPanel4.add(initRvaBalField, new GridBagConstraints(2, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        curRvaBalLabel = new JLabel();
        curRvaBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("CURRENT_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.RVA_BAL")}));
        summaryPanel4.add(curRvaBalLabel, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        curRvaBalField = new JdbTextField();
        curRvaBalField.setEditable(false);
        curRvaBalField.setColumns(8);
        curRvaBalField.setDataSet(summaryDataSet);
        curRvaBalField.setColumnName("CUR_RVA_BAL");
        summaryPanel4.add(curRvaBalField, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        endRvaBalLabel = new JLabel();
        endRvaBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("END_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.RVA_BAL")}));
        summaryPanel4.add(endRvaBalLabel, new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        endRvaBalField = new JdbTextField();
        endRvaBalField.setEditable(false);
        endRvaBalField.setColumns(8);
        endRvaBalField.setDataSet(summaryDataSet);
        endRvaBalField.setColumnName("END_RVA_BAL");
        summaryPanel4.add(endRvaBalField, new GridBagConstraints(8, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        rvaValLabel = new JLabel();
        rvaValLabel.setText(DataModel.getDefault().getLabel("CBL.RVA_VAL"));
        summaryPanel4.add(rvaValLabel, new GridBagConstraints(10, 1, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        rvaValField = new JdbTextField();
        rvaValField.setEditable(false);
        rvaValField.setColumns(8);
        rvaValField.setDataSet(summaryDataSet);
        rvaValField.setColumnName("RVA_VAL");
        summaryPanel4.add(rvaValField, new GridBagConstraints(11, 1, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // Row 3 holds the PYA initial, current and end balances and PYA_VAL.
        initPyaBalLabel = new JLabel();
        initPyaBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("INITIAL_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.PYA_BAL")}));
        summaryPanel4.add(initPyaBalLabel, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        initPyaBalField = new JdbTextField();
        initPyaBalField.setEditable(false);
        initPyaBalField.setColumns(8);
        initPyaBalField.setDataSet(summaryDataSet);
        initPyaBalField.setColumnName("INIT_PYA_BAL");
        summaryPanel4.add(initPyaBalField, new GridBagConstraints(2, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        curPyaBalLabel = new JLabel();
        curPyaBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("CURRENT_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.PYA_BAL")}));
        summaryPanel4.add(curPyaBalLabel, new GridBagConstraints(4, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        curPyaBalField = new JdbTextField();
        curPyaBalField.setEditable(false);
        curPyaBalField.setColumns(8);
        curPyaBalField.setDataSet(summaryDataSet);
        curPyaBalField.setColumnName("CUR_PYA_BAL");
        summaryPanel4.add(curPyaBalField, new GridBagConstraints(5, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        endPyaBalLabel = new JLabel();
        endPyaBalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("END_VALUE"), new Object[] {DataModel.getDefault().getCaption("CA.PYA_BAL")}));
        summaryPanel4.add(endPyaBalLabel, new GridBagConstraints(7, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        endPyaBalField = new JdbTextField();
        endPyaBalField.setEditable(false);
        endPyaBalField.setColumns(8);
        endPyaBalField.setDataSet(summaryDataSet);
        endPyaBalField.setColumnName("END_PYA_BAL");
        summaryPanel4.add(endPyaBalField, new GridBagConstraints(8, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        pyaValLabel = new JLabel();
        pyaValLabel.setText(DataModel.getDefault().getLabel("CBL.PYA_VAL"));
        summaryPanel4.add(pyaValLabel, new GridBagConstraints(10, 3, 1, 1, 0.0, 0.0
            ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        pyaValField = new JdbTextField();
        pyaValField.setEditable(false);
        pyaValField.setColumns(8);
        pyaValField.setDataSet(summaryDataSet);
        pyaValField.setColumnName("PYA_VAL");
        summaryPanel4.add(pyaValField, new GridBagConstraints(11, 3, 1, 1, 1.0, 0.0
            ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        summarySpacerPanel4 = new JPanel();
        summaryPanel4.add(summarySpacerPanel4, new GridBagConstraints(1, 4, 11, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // On first open the worker's progress display is attached here. It sits outside the
        // toolbar and center panel, which the worker blocks.
        southPanel = new JPanel();
        southPanel.setLayout(new BorderLayout());
        this.getContentPane().add(southPanel, BorderLayout.SOUTH);
    }

    /**
     * Closing runs the frame's default close action, which leads to internalFrameClosing.
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            // The name is the CLOSE caption, which the button later clears, so the caption
            // survives only as the tooltip set below.
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            // Icons are loaded only at run time, so a GUI designer can create the action without
            // the resources.
            if (!Beans.isDesignTime())
                this.putValue(SMALL_ICON,
                        new ImageIcon(this.getClass().getClassLoader().getResource(
                             "com/jalratro/workbench/resources/buttons/close.png")));
            this.putValue(SHORT_DESCRIPTION,
                          DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent actionEvent) {
            // With DO_NOTHING_ON_CLOSE, the default close action only notifies listeners, so the
            // dispose happens in internalFrameClosing.
            doDefaultCloseAction();
        }
    }

    /**
     * This lets the user pick a monitored account book from a dialog and selects the matching
     * combo item.
     */
    private class MtrdAbButtonActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            RecordSet rs;
            // Only the first selected record is used.
            if ((rs = new MonitoredAccountBookFrame().select(BaseCurrentAccountBillFrame.this, null, false)) != null) {
                // For example, with items [none, 7, 12] and a selected UNIT_ID of 12, the loop
                // skips item 0, passes item 1 and stops at index 2.
                BigDecimal tgtUnitId = rs.getRecord(0).getField("UNIT_ID").getNumber();
                int tgtIdx = 0;
                for (int i = 0; i < mtrdAbCombo.getItemCount(); i++) {
                    // Item 0 has a null code and is skipped. The BigDecimal compareTo ignores
                    // scale, so 5 matches 5.0. When no item matches, tgtIdx stays 0, which means
                    // no monitored book.
                    if (((CodeValue)mtrdAbCombo.getItemAt(i)).code != null &&
                        ((BigDecimal)((CodeValue)mtrdAbCombo.getItemAt(i)).code).
                        compareTo(tgtUnitId) == 0) {
                        tgtIdx = i;
                        break;
                    }
                }
                // A change of selection fires MtrdAbComboItemListener, which clears the unit and
                // the results. Selecting the index that is already selected does not fire it.
                mtrdAbCombo.setSelectedIndex(tgtIdx);
            } else
            mtrdAbCombo.setSelectedIndex(0);
        }
    }

    /**
     * The unit number is resolved against the owner of the selected book, so changing the book
     * clears the unit and all results to keep them from mixing across owners.
     */
    private class MtrdAbComboItemListener implements ItemListener {
        /**
         * Swing sends one DESELECTED and one SELECTED event per change, so this body runs twice.
         * Clearing twice has the same effect as clearing once.
         */
        public void itemStateChanged(ItemEvent e) {
            // The unit id and number are cleared together, so refresh reports a missing unit until
            // one is chosen for the new owner.
            criteriaDataSet.setAssignedNull("CA_UNIT_ID");
            criteriaDataSet.setAssignedNull("CA_UNIT_NUM");
            // Emptying summaryDataSet also blanks the unit info fields bound to it.
            summaryDataSet.empty();
            dailyDataSet.empty();
            txDataSet.empty();
            // This gives a subclass the chance to show the cleared state.
            showStatus();
        }
    }

    /**
     * This resolves a typed unit number to a unit and fills CA_UNIT_ID plus the unit number and
     * name shown in the summary.
     */
    private class OptionDataSetCaUnitNumColumnChangeListener extends
            ColumnChangeAdapter {
        /**
         * This runs when CA_UNIT_NUM is about to change, with the new value in value and
         * criteriaDataSet as dataSet. Throwing rejects the new value and keeps the old one.
         */
        public void validate(DataSet dataSet, Column column, Variant value) {
            // An empty entry becomes null and clears the unit id and the shown number and name.
            // RefreshAction then refuses to run until a unit is entered.
            if (value.getString().length() == 0) {
                value.setNull(1);
                // The id is cleared together with the number, so RefreshAction never sends an id
                // left over from an earlier unit.
                dataSet.setAssignedNull("CA_UNIT_ID");
                dataSet.setAssignedNull("CA_UNIT_NUM");
                summaryDataSet.setAssignedNull("CA_UNIT_NUM");
                summaryDataSet.setAssignedNull("CA_UNIT_NAME");
            } else {
                BigDecimal mtrdAbNum;
                // The selected monitored book's unit id is the owner used for the lookup. With no
                // book, or the blank item, the session's OWNER_ID is used instead. The same rule
                // appears in the custom-edit listener and should stay in step with it.
                if (mtrdAbCombo.getSelectedItem() != null && ((BigDecimal)(((CodeValue)mtrdAbCombo.getSelectedItem()).code)) != null) {
                    mtrdAbNum = (BigDecimal)(((CodeValue)mtrdAbCombo.getSelectedItem()).code);
                } else {
                    // OWNER_ID from the consumer's environment is cast to BigDecimal, the same
                    // type the combo codes use.
                    mtrdAbNum = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
                }

                VariantHolder vhUnitRecordSet = new VariantHolder();
                vhUnitRecordSet.value = new TransientRecordSet();
                VariantHolder vhExceptionMessage = new VariantHolder();
                try {
                    // The lookup is scoped to mtrdAbNum, so the same number can resolve to
                    // different units under different owners. That is why the combo listener
                    // clears the unit when the book changes.
                    if (!SysUnitHelper.get(mtrdAbNum, value.toString(), null,
                                           true, BaseCurrentAccountBillFrame.this,
                                           vhUnitRecordSet, vhExceptionMessage)) {
                        throw new Exception( (String) vhExceptionMessage.value);
                    }
                    RecordSet rsPtUnit = (RecordSet) vhUnitRecordSet.value;
                    // The stored value is replaced by the UNIT_NUM the server returns, so the
                    // field keeps the canonical number rather than what was typed. Only the first
                    // returned record is used.
                    value.setString(rsPtUnit.getRecord(0).getField("UNIT_NUM").
                                    getString());
                    // CA_UNIT_ID is written only after a successful lookup, so it belongs to the
                    // number the lookup accepted.
                    dataSet.setBigDecimal("CA_UNIT_ID",
                                          rsPtUnit.getRecord(0).getField("UNIT_ID").
                                          getNumber());
                    // These values let the unit info panel show the unit before any refresh. The
                    // next refresh empties and reloads the whole summary.
                    summaryDataSet.setString("CA_UNIT_NAME",
                                             rsPtUnit.getRecord(0).getField(
                            "UNIT_NAME")
                                             .getString());
                    summaryDataSet.setString("CA_UNIT_NUM",
                                             rsPtUnit.getRecord(0).getField(
                            "UNIT_NUM")
                                             .getString());
                } catch (Exception e) {
                    // Any lookup failure is rethrown as a DataAwareException with the server
                    // message, which rejects the edit and ties the error to the column and field.
                    throw new DataAwareException(1004, e.getMessage(),
                                                 column, infoUnitNumField);
                }
            }
        }
    }

    /**
     * The find button opens a unit picker scoped to the same owner rule as validate. The picker is
     * limited to PT units and to the bill kind's permission name.
     */
    private class OptionDataSetCaUnitNumColumnCustomEditListener implements
            ColumnCustomEditListener {
        public Variant customEdit(DataSet dataSet, Column column) {
            RecordSet rsQcd = new TransientRecordSet();
            BigDecimal ownerId;
            if (mtrdAbCombo.getSelectedItem() != null && ((BigDecimal)(((CodeValue)mtrdAbCombo.getSelectedItem()).code)) != null) {
                ownerId = (BigDecimal)(((CodeValue)mtrdAbCombo.getSelectedItem()).code);
            } else {
                ownerId = (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID");
            }
            // The permission name follows billOfSelf, so own bills and partner bills offer
            // different unit sets.
            RecordSet rs = SysOwnerUnitSelectDialog.
                           select(BaseCurrentAccountBillFrame.this, ownerId, "PT",
                                  null, false, true,
                                  (billOfSelf) ?
                                  "CURRENT_ACCOUNT_BILL" :
                                  "PARTNER_CURRENT_ACCOUNT_BILL");
            if (rs != null) {
                Variant value = new Variant(Variant.STRING);
                // Only the number is returned. The column change listener then runs validate on
                // it, which fills the id and name.
                value.setString(rs.getRecord(0).getField("UNIT_NUM").getString());
                return value;
            } else {
                // Returning null when the dialog is cancelled leaves the column value unchanged.
                return null;
            }
        }
    }

    /**
     * Forwards print clicks to the listener that applyInitialData builds. The action itself
     * carries only the caption, icon and tooltip.
     */
    private class PrintAction extends AbstractAction {
        /**
         * This stays null until applyInitialData builds the report action, so printing before the
         * initial load does nothing.
         */
        private ActionListener printListener = null;

        PrintAction() {
            super(DataModel.getDefault().getCaption("PRINT"), null);
            if (!Beans.isDesignTime())
                this.putValue(SMALL_ICON,
                        new ImageIcon(this.getClass().getClassLoader().getResource(
                             "com/jalratro/workbench/resources/buttons/print.png")));
            this.putValue(SHORT_DESCRIPTION,
                          DataModel.getDefault().getCaption("PRINT"));
        }

        public void actionPerformed(ActionEvent actionEvent) {
            if (printListener != null) {
                printListener.actionPerformed(actionEvent);
            }
        }
    }

    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);
            if (!Beans.isDesignTime())
                this.putValue(SMALL_ICON,
                        new ImageIcon(this.getClass().getClassLoader().getResource(
                             "com/jalratro/workbench/resources/buttons/refresh.png")));
            this.putValue(SHORT_DESCRIPTION,
                          DataModel.getDefault().getCaption("REFRESH"));
        }

        /**
         * Unit, FROM_DATE and TO_DATE are checked in that order, and only the first missing one is
         * reported. No server call is made until all three are set. The dates are not compared
         * with each other here.
         */
        public void actionPerformed(ActionEvent actionEvent) {
            // CA_UNIT_NUM is null when empty, because validate turns an empty entry into null and
            // the book combo clears it.
            if (criteriaDataSet.isNull("CA_UNIT_NUM")) {
                // The message names the column's own caption. The date checks below use DataModel
                // captions instead.
                JOptionPane.showMessageDialog(BaseCurrentAccountBillFrame.this,
                                              MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                        new Object[] {criteriaDataSet.getColumn("CA_UNIT_NUM").
                        getCaption()}),
                                              getTitle(),
                                              0);
                return;
            }
            if (criteriaDataSet.isNull("FROM_DATE")) {
                JOptionPane.showMessageDialog(BaseCurrentAccountBillFrame.this,
                                              MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                        new Object[] {DataModel.getDefault().getCaption(
                        "FROM_DATE")}),
                                              getTitle(),
                                              0);
                return;
            }
            if (criteriaDataSet.isNull("TO_DATE")) {
                JOptionPane.showMessageDialog(BaseCurrentAccountBillFrame.this,
                                              MessageFormat.format(DataModel.
                        getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                        new Object[] {DataModel.getDefault().getCaption(
                        "TO_DATE")}),
                                              getTitle(),
                                              0);
                return;
            }
            // The server calls run in the worker, and the data sets are touched only in the hook
            // below.
            wireWorker.setWorker(new WireWorker.Worker() {
                // This runs off the UI thread. It returns the three filled record sets or throws,
                // and it reads the criteria row when the worker runs, not when the button was
                // pressed.
                public Object work() throws Throwable {
                    Object resultData = null;
                    // Only the dates go into the conditions map, under the keys FROM_DATE and
                    // TO_DATE. The unit id and type are passed as separate arguments.
                    HashMap conditions = new HashMap();

                    // CA_UNIT_ID is set only by the validate listener, so it matches the last unit
                    // number that was accepted.
                    BigDecimal caUnitId = criteriaDataSet.
                                          getBigDecimal("CA_UNIT_ID");
                    // CA_TYPE is passed as it was read. Choosing the blank row added in
                    // applyInitialData gives an empty type code.
                    String caType = criteriaDataSet.getString("CA_TYPE");
                    // The dates are passed as java.util.Date copies built from the millisecond
                    // value of the sql Date columns.
                    conditions.put("FROM_DATE",
                                   new java.util.Date(criteriaDataSet.getDate("FROM_DATE").getTime()));
                    conditions.put("TO_DATE",
                                   new java.util.Date(criteriaDataSet.getDate("TO_DATE").getTime()));
                    VariantHolder vhBillRecordSets = new VariantHolder();
                    VariantHolder vhExceptionMessage = new VariantHolder();
                    // The three empty record sets are placeholders that the server fills in the
                    // order summary, daily, transactions.
                    vhBillRecordSets.value = new RecordSet[] {
                            new TransientRecordSet(),
                            new TransientRecordSet(), new TransientRecordSet()};

                    // billOfSelf picks the own-account service or the partner service. Inside
                    // each, a selected monitored book with a non-null code routes to billMonitored
                    // with that book's unit id, and otherwise to the plain bill call. A false
                    // return turns the server message into a RemoteException.
                    if (billOfSelf) {
                        // The own-bill stub is created anew for each refresh on the default
                        // consumer's session.
                        CurrentAccountBill bill = new RMIProxy(Consumer.
                                getDefaultConsumer().getSession()).newStub(
                                CurrentAccountBill.class);
                        if(mtrdAbCombo.getSelectedItem() != null && (BigDecimal)(((CodeValue)mtrdAbCombo.getSelectedItem()).code) != null ) {
                        if (!bill.billMonitored((BigDecimal)(((CodeValue)mtrdAbCombo.getSelectedItem()).code), caUnitId, caType, conditions,
                                      vhBillRecordSets, vhExceptionMessage)) {
                         throw new RemoteException(( String) vhExceptionMessage.value);
                    }
                   } else {
                        // The plain call takes no owner argument, unlike billMonitored.
                        if (!bill.bill(caUnitId, caType, conditions,
                                      vhBillRecordSets, vhExceptionMessage)) {
                         throw new RemoteException(( String) vhExceptionMessage.value);
                  }
                   }
                    } else {
                        PartnerCurrentAccountBill bill = new RMIProxy(
                                Consumer.getDefaultConsumer().getSession()).
                                newStub(PartnerCurrentAccountBill.class);
                          if(mtrdAbCombo.getSelectedItem() != null && (BigDecimal)(((CodeValue)mtrdAbCombo.getSelectedItem()).code) != null) {
                        if (!bill.billMonitored((BigDecimal)(((CodeValue)mtrdAbCombo.getSelectedItem()).code), caUnitId, caType, conditions,
                                      vhBillRecordSets, vhExceptionMessage)) {
                         throw new RemoteException(( String) vhExceptionMessage.value);
                    }
                   } else {
                        if (!bill.bill(caUnitId, caType, conditions,
                                      vhBillRecordSets, vhExceptionMessage)) {
                         throw new RemoteException(( String) vhExceptionMessage.value);
                  }
                    }
                    }
                    // The holder now carries the array the server filled, and the hook reads it by
                    // index.
                    resultData = vhBillRecordSets.value;
                    return resultData;
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    // The hook clears itself on the first call, so the shared wireWorker does not
                    // rerun this loader when it is reused for the next task.
                    wireWorker.setHook(null);
                    if (result != null) {
                        // Every result set is emptied before loading, so a refresh replaces the
                        // old results instead of appending to them. When the worker returns null,
                        // the previous results stay on screen.
                        summaryDataSet.empty();
                        dailyDataSet.empty();
                        txDataSet.empty();
                        txShieldDataSet.empty();
                        // The summary and daily sets take their record sets exactly as returned.
                        DataSetHelper.loadFromRecordSet(summaryDataSet,
                                ( (RecordSet[]) result)[0]);
                        DataSetHelper.loadFromRecordSet(dailyDataSet,
                                ( (RecordSet[]) result)[1]);
                        // The server fills three record sets in a fixed order: 0 is the summary, 1
                        // is the daily rows, and 2 is the transactions. The indexes here must
                        // match that order.
                        RecordSet rsCaTx = ((RecordSet[])result)[2];
                        // txDataSet is loaded before the pair removal below, which edits rsCaTx in
                        // place. So txDataSet keeps every transaction, and txShieldDataSet later
                        // gets the reduced record set.
                        DataSetHelper.loadFromRecordSet(txDataSet, rsCaTx);

                        // Remove pairs of transactions of the same document that cancel each other out
                        int i1 = 0;
                        int recordCount = rsCaTx.recordCount();
                        // For example, take A (DB_VAL 100), B (DB_VAL 50) and C (DB_VAL -100),
                        // where A and C share DOC_TYPE and DOC_NUM. At i1 = 0, C matches at i2 =
                        // 2, so both are deleted, recordCount drops from 3 to 1 and i1 stays 0. B
                        // has no partner, so i1 becomes 1 and the loop ends with only B left.
                        while (i1 < recordCount) {
                            // The first record's fields are read once per outer pass. After a
                            // deletion they are read again, from the record that moved into slot
                            // i1.
                            String docType1 = rsCaTx.getRecord(i1).getField("DOC_TYPE").getString();
                            String docNum1 = rsCaTx.getRecord(i1).getField("DOC_NUM").getString();
                            BigDecimal docDbVal1 = rsCaTx.getRecord(i1).getField("DB_VAL").getNumber();
                            BigDecimal docCrVal1 = rsCaTx.getRecord(i1).getField("CR_VAL").getNumber();
                            // This is set when a partner is found, and it decides below whether
                            // the bound shrinks or the index advances.
                            boolean refAndDel = false;
                            // Only later records are searched, so each pair is found from its
                            // earlier member.
                            for (int i2 = i1 + 1; i2 < recordCount; i2++) {
                                String docType2 = rsCaTx.getRecord(i2).getField("DOC_TYPE").getString();
                                String docNum2 = rsCaTx.getRecord(i2).getField("DOC_NUM").getString();
                                BigDecimal docDbVal2 = rsCaTx.getRecord(i2).getField("DB_VAL").getNumber();
                                BigDecimal docCrVal2 = rsCaTx.getRecord(i2).getField("CR_VAL").getNumber();
                                // A pair needs the same DOC_TYPE and DOC_NUM and a nonzero amount
                                // on one side that is exactly negated on the same side of the
                                // other record. For example, DB_VAL 100 and DB_VAL -100 on one
                                // document cancel. DB_VAL 100 against CR_VAL 100 does not.
                                // compareTo ignores scale, so 100.00 matches -100. A null
                                // DOC_TYPE, DOC_NUM, DB_VAL or CR_VAL on the first record would
                                // throw here.
                                if (docType1.equals(docType2) &&
                                    docNum1.equals(docNum2) &&
                                    ( (docDbVal1.
                                       compareTo(BigDecimal.ZERO) != 0 &&
                                       docDbVal1.compareTo(docDbVal2.negate()) ==
                                       0) ||
                                     (docCrVal1.compareTo(BigDecimal.ZERO) != 0 &&
                                      docCrVal1.compareTo(docCrVal2.negate()) ==
                                      0))) {
                                    // Deleting i1 first shifts every later record down by one, so
                                    // the partner that was at i2 now sits at i2 - 1. Deleting the
                                    // higher index first would let both deletes use their original
                                    // indexes. For example, with rows [A, B, C] and a pair at 0
                                    // and 2, delete(0) leaves [B, C], and the partner C is now at
                                    // index 1.
                                    rsCaTx.delete(i1);
                                    rsCaTx.delete(i2 - 1);
                                    refAndDel = true;
                                    break;
                                }
                            }
                            if (refAndDel) {
                                // Both members of the pair are gone, so the bound shrinks by two.
                                // i1 is not advanced, because the record that moved into slot i1
                                // has not been checked yet.
                                recordCount -= 2;
                            } else {
                                // No partner was found for this record, so it stays and the scan
                                // moves on. Each record is paired at most once, and the earliest
                                // later match wins.
                                i1++;
                            }
                        }

                        // txShieldDataSet is the list with cancelling pairs removed. The
                        // counter-pair check box switches the table to it.
                        DataSetHelper.loadFromRecordSet(txShieldDataSet,rsCaTx);

                        // The cursors move to the first row so the bound tables and fields show
                        // the top of the new data.
                        dailyDataSet.first();
                        txDataSet.first();
                        // The status update runs only when a result arrived.
                        showStatus();
                    }
                }
            });
            // start runs work on the worker, and the hook set above receives its return value.
            wireWorker.start();
        }
    }

    private class ShieldCounterPairCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // Unbinding and then rebinding makes the table drop its columns and state from the
            // previous data set before it shows the other one. When the box is ticked, the table
            // shows the list without cancelling pairs.
            if (counterPairCheck.isSelected()) {
                txTable.setDataSet(null);
                txTable.setDataSet(txShieldDataSet);
            } else {
                // Unticking goes back to the full list with every transaction. Neither set is
                // reloaded, because both were filled by the last refresh.
                txTable.setDataSet(null);
                txTable.setDataSet(txDataSet);
            }
        }
    }

    /**
     * The first opening runs the initial load in the background. Later openings do nothing because
     * of initialLoadPending.
     */
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        /**
         * JInternalFrame sends the opened event when the frame is first shown. The flag also
         * guards any further call.
         */
        public void internalFrameOpened(InternalFrameEvent e) {
            if (!initialLoadPending) {
                return;
            }
            // Attaching ties the worker's progress display to southPanel and lets it block the
            // toolbar and center panel while a task runs.
            wireWorker.attachDesktop(BaseCurrentAccountBillFrame.this.getTitle(),
                                     3,
                                     southPanel,
                                     new Component[] {toolBar, centerPanel});
            // The worker only fetches and checks. It touches no Swing component and no data set,
            // and those are updated in the hook.
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    // Code tables are fetched before permissions. An exception from either ends
                    // the task before the hook applies anything.
                    Object initialData = fetchInitialData();
                    // checkPermissions writes the two permission fields, and the hook reads them
                    // after work returns.
                    checkPermissions();
                    return initialData;
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    wireWorker.setHook(null);
                    // The flag is cleared before the permission check, so a denied frame does not
                    // retry the load.
                    initialLoadPending = false;
                    // Each bill kind has its own permission. When the one for this frame's kind is
                    // missing, the frame closes before any data is applied, so applyInitialData
                    // never runs.
                    if ((billOfSelf && !billSelfPermitted) ||
                        (!billOfSelf && !billPartnerPermitted)) {
                        // Firing INTERNAL_FRAME_CLOSING reaches internalFrameClosing in this same
                        // listener, which interrupts the worker and disposes the frame.
                        fireInternalFrameEvent(InternalFrameEvent.
                                               INTERNAL_FRAME_CLOSING);
                        return;
                    }
                    // Only a permitted frame gets its code tables, book list, criteria row and
                    // report action set up.
                    applyInitialData(result);
                }
            });
            wireWorker.start();
        }

        public void internalFrameClosing(InternalFrameEvent e) {
            // The worker is interrupted before dispose, so a running load or refresh does not
            // deliver its result to a disposed frame.
            wireWorker.interrupt();
            // dispose removes the frame, and internalFrameClosed then runs the toolbar cleanup.
            dispose();
        }

        public void internalFrameClosed(InternalFrameEvent e) {
            // If the toolbar has been dragged out into its own window, that window is disposed
            // too, so it does not outlive the frame.
            Container c = toolBar.getTopLevelAncestor();
            if (c instanceof Window) {
                ( (Window) c).dispose();
            }
        }
    }

    private class TxCaValFormAccreditCheckItemListener implements ItemListener {
        public void itemStateChanged(ItemEvent e) {
            // The table's current data set is refiltered, which may be txDataSet or
            // txShieldDataSet depending on the counter-pair box. The other set is refiltered when
            // it is bound again.
            txTable.getDataSet().refilter();
        }
    }

    private class TxCaValFormBalanceCheckItemListener implements ItemListener {
        /**
         * The filter reads all four boxes for every row, so each box only needs to trigger a
         * refilter.
         */
        public void itemStateChanged(ItemEvent e) {
            txTable.getDataSet().refilter();
        }
    }

    private class TxCaValFormFreezeCheckItemListener implements ItemListener {
        /**
         * This is the same refilter as for the other boxes. Ticking it lets FZ rows through.
         */
        public void itemStateChanged(ItemEvent e) {
            txTable.getDataSet().refilter();
        }
    }

    private class TxCaValFormPendingCheckItemListener implements ItemListener {
        /**
         * This is the same refilter, here for PG rows. applyInitialData may untick this box, and
         * that runs this listener as well.
         */
        public void itemStateChanged(ItemEvent e) {
            txTable.getDataSet().refilter();
        }
    }

    /**
     * The same listener class filters both txDataSet and txShieldDataSet, so the check boxes and
     * shield conditions apply to whichever set the table is showing.
     */
    private class TxDataSetRowFilterListener implements RowFilterListener {
        public void filterRow(ReadRow row, RowFilterResponse response) {
            // CA_VAL_FORM is the code, not the description shown in the table.
            String caValForm = row.getString("CA_VAL_FORM");
            // && binds tighter than ||, so a row passes when its CA_VAL_FORM matches one of the
            // ticked check boxes, and it must also match the shield conditions. A row whose form
            // is none of BL, PG, AC or FZ is always hidden. A null CA_VAL_FORM would throw at
            // equals.
            if ( (balanceCheck.isSelected() && caValForm.equals("BL") ||
                  pendingCheck.isSelected() && caValForm.equals("PG") ||
                  accreditCheck.isSelected() && caValForm.equals("AC") ||
                  freezeCheck.isSelected() && caValForm.equals("FZ")) &&
                shieldPanel.match(row)) {
                // For example, with only BL and AC ticked, a PG row is ignored, while a BL row is
                // added only if shieldPanel.match also returns true.
                response.add();
            } else {
                response.ignore();
            }
        }
    }

    private class TxTableMouseListener extends MouseAdapter {
        public void mouseClicked(MouseEvent e) {
            // The local name shadows the txDataSet field. It refers to the set the table shows at
            // this moment, which may be txShieldDataSet.
            DataSet txDataSet = txTable.getDataSet();

            // DOC_TYPE is read before the row count is checked, so it comes from whatever row the
            // cursor is on when the click lands.
            String docType = txDataSet.getString("DOC_TYPE");

            // The condition parses as billOfSelf || (!billOfSelf && GDN) || GRN. So an own bill
            // opens any document type, and a partner bill opens only GDN or GRN documents. It
            // needs a double click and at least one row.
            if (e.getClickCount() >= 2 && txDataSet.getRowCount() > 0 &&
                ((billOfSelf) ||
                 (!billOfSelf && docType.equals("GDN") ||
                  docType.equals("GRN")))) {
                // The document is opened by its key: the issuing unit id and the document number
                // of the current row.
                DocHelper.showByKey(BaseCurrentAccountBillFrame.this,
                                    docType,
                                    new Object[] {
                                    txDataSet.getBigDecimal("DOC_UNIT_ID"),
                                    txDataSet.getString("DOC_NUM")
                });
            }
        }
    }
}
