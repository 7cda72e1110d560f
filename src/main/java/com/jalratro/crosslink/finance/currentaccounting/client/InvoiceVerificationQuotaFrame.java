/*
 * Shows a read-only list of invoice verification quota rows and, on demand, a side table of usage
 * entries for the selected row. prepareData reads a default day count and two code lists, and
 * prepared loads those lists into the pick-list datasets and enables the detail action. When a
 * date filter is built, initializeFilter uses the day count to preset its range. The toggle action
 * shows or hides the inlet panel. Refreshing usedQuotaSet goes through IvvQtaUsedBean.read, which
 * asks the server for entries keyed by the current main row. Double-clicking either table opens
 * the related document.
 */
package com.jalratro.crosslink.finance.currentaccounting.client;

import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Calendar;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * Insert, modify and delete are turned off and their buttons hidden, so only viewing and usage
 * listing remain.
 */
public class InvoiceVerificationQuotaFrame extends SingleDataSetFrame {

    /**
     * Filled from the BOOLEAN code list in prepared; it turns the hidden CLOSED code into the text
     * shown by column12.
     */
    private StorageDataSet closedCodes;

    /**
     * Filled from the DR_TYPE code list in prepared; it gives column4 its description text.
     */
    private StorageDataSet drTypeCodes;

    /**
     * Holds the usage rows for the current main row; the rows are fetched through
     * usedQuotaProvider and cannot be edited.
     */
    private StorageDataSet usedQuotaSet;

    private JToggleButton detailToggle;

    private JPanel listPanel;

    private JPanel statusPanel;

    private JLabel rowCountLabel;

    private JLabel rowCountValueLabel;

    private com.borland.dbswing.TableScrollPane tableScrollPane;

    private com.borland.dbswing.JdbTable usedQuotaTable;

    private IvvQtaUsedAction usedAction = new IvvQtaUsedAction();

    private IvvQtaUsedBean usedBean = new IvvQtaUsedBean();

    /**
     * Reads through usedBean on the inherited worker; it stays unused until prepared enables it.
     */
    private RecordSetProvider usedQuotaProvider = new RecordSetProvider(usedBean, worker);

    /**
     * Set to true in checkPrivileges and used to enable usedAction.
     */
    private boolean canListUsed;

    /**
     * A value of -1 or less means no default date range; it stays -1 if the parameter cannot be
     * read.
     */
    private int defaultDays = -1;

    /**
     * Default constructor
     */
    public InvoiceVerificationQuotaFrame() {
        setBounds(0, 0, 600, 400);
        // Build errors are only printed, so the frame is still packed and shown with whatever was
        // built.
        try {
            buildComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        pack();
    }

    private void buildComponents() throws Exception {
        // row set
        closedCodes = new StorageDataSet();
        drTypeCodes = new StorageDataSet();

        // The hidden key columns stay in the row set because IvvQtaUsedBean and
        // ListTableMouseListener read UNIT_ID, STB_UNIT_ID, STB_NUM and DR_TYPE from the current
        // row.
        Column column0 = new Column();
        column0.setVisible(0);
        column0.setModel("IVV_QTA.UNIT_ID");

        Column column1 = new Column();
        column1.setVisible(0);
        column1.setModel("IVV_QTA.STB_UNIT_ID");

        Column column2 = new Column();
        column2.setModel("IVV_QTA.STB_NUM");

        Column column3 = new Column();
        column3.setVisible(0);
        column3.setModel("STB.DR_TYPE");

        Column column4 = new Column();
        // The pick list matches this row's DR_TYPE against CODE in drTypeCodes and shows the
        // matching DESCRIPTION.
        column4.setPickList(new PickListDescriptor(drTypeCodes, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"DR_TYPE"}, "DESCRIPTION", true));
        column4.setModel("SYS_CODE_DESC.DR_TYPE_DESC");

        Column column5 = new Column();
        column5.setVisible(0);
        column5.setModel("CA.CA_UNIT_ID");

        Column column6 = new Column();
        column6.setModel("CA_UNIT.CA_UNIT_NUM");

        Column column7 = new Column();
        column7.setModel("CA_UNIT.CA_UNIT_NAME");

        Column column8 = new Column();
        column8.setModel("IVV_QTA.INV_QTA");

        Column column9 = new Column();
        column9.setModel("IVV_QTA.USED_QTA");

        Column column10 = new Column();
        column10.setModel("IVV_QTA.NET_QTA");

        Column column11 = new Column();
        column11.setVisible(0);
        column11.setModel("IVV_QTA.CLOSED");

        Column column12 = new Column();
        column12.setPickList(new PickListDescriptor(closedCodes, new String[]{"CODE"}, new String[]{"DESCRIPTION"},
                new String[]{"CLOSED"}, "DESCRIPTION", true));
        column12.setModel("SYS_CODE_DESC.CLOSED_DESC");

        Column column13 = new Column();
        column13.setModel("STB.FSCL_DATE");
        column13.setVisible(0);

        dataSet.setColumns(new Column[]{column0, column1, column2, column3, column4, column5, column6, column7,
                column8, column9, column10, column11, column12, column13});

        usedQuotaSet = new StorageDataSet();

        // Only IVV_NUM and VAL are visible; UNIT_ID and IVV_NUM are still read by the double-click
        // listener to open the document.
        Column usedColumn0 = new Column();
        usedColumn0.setVisible(0);
        usedColumn0.setModel("IVV_QTA_USED.UNIT_ID");

        Column usedColumn1 = new Column();
        usedColumn1.setVisible(0);
        usedColumn1.setModel("IVV_QTA_USED.STB_UNIT_ID");

        Column usedColumn2 = new Column();
        usedColumn2.setVisible(0);
        usedColumn2.setModel("IVV_QTA_USED.STB_NUM");

        Column usedColumn3 = new Column();
        usedColumn3.setModel("IVV_QTA_USED.IVV_NUM");

        Column usedColumn4 = new Column();
        usedColumn4.setModel("IVV_QTA_USED.VAL");

        usedQuotaSet.setProvider(usedQuotaProvider);
        usedQuotaSet.setEditable(false);
        usedQuotaSet.setColumns(new Column[]{usedColumn0, usedColumn1, usedColumn2, usedColumn3, usedColumn4});

        setTitle(DataModel.getDefault().getCaption("IVV_QTA"));

        inletPanel.setBorder(new javax.swing.border.TitledBorder(null, DataModel.getDefault().getCaption("IVV_QTA_USED"), 0, 0, null, null));
        // The list area is sized in row heights: 30 rows wide and 16 rows tall.
        listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 30, listTable.getRowHeight() * 16));

        detailToggle = new JToggleButton();
        detailToggle.setAction(usedAction);
        // setAction copies the action name onto the button as text; clearing it afterwards leaves
        // only the icon.
        detailToggle.setText("");
        mainToolBar.add(detailToggle);

        listPanel = new JPanel();
        listPanel.setBorder(new javax.swing.border.TitledBorder(null,
                java.text.MessageFormat.format(DataModel.getDefault().getCaption("LIST_OF"), DataModel.getDefault().getCaption("IVV_QTA")), 0, 0, null, null));
        listPanel.setLayout(new BorderLayout());
        inletPanel.setLayout(new BorderLayout());
        inletPanel.add(listPanel, "Center");
        inletPanel.add(listPanel);

        statusPanel = new JPanel();
        inletPanel.add(statusPanel, "South");
        java.awt.FlowLayout flowLayout = new java.awt.FlowLayout();
        // A value of 2 is FlowLayout.RIGHT, so the row count sits at the right edge.
        flowLayout.setAlignment(2);
        statusPanel.setLayout(flowLayout);

        rowCountLabel = new JLabel();
        rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        statusPanel.add(rowCountLabel);

        rowCountValueLabel = new JLabel();
        rowCountValueLabel.setText("0");
        statusPanel.add(rowCountValueLabel);

        tableScrollPane = new TableScrollPane();
        // It is added without a constraint, so BorderLayout puts it in the center region.
        inletPanel.add(tableScrollPane);

        usedQuotaTable = new com.borland.dbswing.JdbTable();
        usedQuotaTable.addMouseListener(new com.jalratro.crosslink.finance.currentaccounting.client.InvoiceVerificationQuotaFrame.IvvQtaUsedTableMouseListener());
        usedQuotaTable.setName("ivvQtaUsedTable");
        usedQuotaTable.setDataSet(usedQuotaSet);
        tableScrollPane.setPreferredSize(new Dimension(usedQuotaTable.getRowHeight() * 10, usedQuotaTable.getRowHeight() * 15));
        tableScrollPane.setViewportView(usedQuotaTable);

        // disable save function
        newButton.setVisible(false);
        saveButton.setVisible(false);
        deleteButton.setVisible(false);
        cancelButton.setVisible(false);
        // The toolbar item right after cancelButton is hidden along with the editing buttons.
        mainToolBar.getComponentAtIndex(mainToolBar.getComponentIndex(cancelButton) + 1).setVisible(false);

        // default is invisible
        if (!java.beans.Beans.isDesignTime()) {
            // The usage panel starts hidden and appears only through usedAction.
            inletPanel.setVisible(false);
        }
    }

    protected Object prepareData() throws Exception {
        entityClass = com.jalratro.crosslink.finance.currentaccounting.intf.InvoiceVerificationQuota.class;
        keyColumns = new String[]{};
        try {
            // A missing or non-numeric parameter throws here and is swallowed, which leaves
            // defaultDays at -1 and skips the default filter.
            defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception ex) {
            // do nothing
        }
        // The array order matters: prepared loads index 0 into closedCodes and index 1 into
        // drTypeCodes.
        return new RecordSet[]{SysCodeHelper.getRecordSet("BOOLEAN"), SysCodeHelper.getRecordSet("DR_TYPE")};
    }

    protected void prepared(Object result) throws Exception {
        usedAction.setEnabled(canListUsed);
        // The provider is enabled only after preparation, so usedQuotaSet cannot fetch data before
        // the code lists and privileges exist.
        usedQuotaProvider.setEnabled(true);
        listTable.addMouseListener(new ListTableMouseListener());
        RecordSet[] rs = (RecordSet[]) result;
        DataSetHelper.loadFromRecordSet(closedCodes, rs[0]);
        DataSetHelper.loadFromRecordSet(drTypeCodes, rs[1]);
    }

    protected void checkPrivileges() throws Exception {
        VariantHolder messageHolder = new VariantHolder();
        // Only the view privilege is checked on the server; every edit flag is forced false and
        // canListUsed is always granted.
        canView = SysUserPaHelper.validate(null, "INVOICE_VERIFICATION_QUOTA_VIEW",
                com.jalratro.crosslink.types.Global.UNKNOWN_ID, messageHolder);
        canInsert = false;
        canModify = false;
        canDelete = false;
        canListUsed = true;
    }

    protected void initializeFilter(final com.borland.dx.dataset.DataSet filter) {
        // For example, with defaultDays 7 on the 10th, TO_DATE becomes the 10th and FROM_DATE the
        // 4th, a seven-day range that includes both ends. FROM_DATE is still taken from today even
        // when the filter has no TO_DATE column.
        if (defaultDays > 0) {
            java.util.Calendar ca = java.util.Calendar.getInstance();
            String colToDate = "FSCL_DATE#TO_DATE";
            if (filter.hasColumn(colToDate) != null) {
                filter.setDate(colToDate, new java.sql.Date(ca.getTimeInMillis()));
            }
            String colFromDate = "FSCL_DATE#FROM_DATE";
            if (filter.hasColumn(colFromDate) != null) {
                ca.add(Calendar.DATE, -(defaultDays - 1));
                filter.setDate(colFromDate, new java.sql.Date(ca.getTimeInMillis()));
            }
        }
    }

    protected void clearInlet() {
        // Usage rows are dropped so that no stale entries stay on screen for another main row.
        usedQuotaSet.empty();
    }

    protected boolean listInlet() {
        // The cleaner runs when the worker finishes. It removes itself so it fires once, then
        // calls showStatus so the row count reflects the newly loaded rows.
        worker.setCleaner(new WireWorker.Cleaner() {
            public void clean() {
                worker.setCleaner(null);
                showStatus();
            }
        });
        usedQuotaSet.refresh();
        return false;
    }

    protected void showInletStatus() {
        usedAction.setEnabled(canListUsed);
        // The usage table is disabled while the main record has unsaved changes.
        tableScrollPane.setEnabled(!isModified());
        // The label shows the number of usage rows currently loaded.
        rowCountValueLabel.setText(Integer.toString(usedQuotaSet.getRowCount()));
    }

    private class IvvQtaUsedAction extends javax.swing.AbstractAction {

        IvvQtaUsedAction() {
            super(java.text.MessageFormat.format(DataModel.getDefault().getCaption("DETAIL_OF"), DataModel.getDefault().getCaption("BALANCE_OUT")), null);
            if (!java.beans.Beans.isDesignTime()) {
                putValue("SmallIcon", new ImageIcon(getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/detail.png")));
            }
            putValue("ShortDescription", java.text.MessageFormat.format(DataModel.getDefault().getCaption("DETAIL_OF"),
                    DataModel.getDefault().getCaption("BALANCE_OUT")));
        }

        public void actionPerformed(ActionEvent e) {
            inletPanel.setVisible(!inletPanel.isVisible());
            // The button state is set from the panel's actual visibility, which keeps the two in
            // step when the action is triggered without a button click.
            detailToggle.setSelected(inletPanel.isVisible());
            // The right side is cleared first and refilled only when the panel is visible; pack
            // then resizes the window to fit.
            mainPane.setRightComponent(null);
            if (inletPanel.isVisible()) {
                mainPane.setRightComponent(inletPanel);
            }
            pack();
        }
    }

    private class IvvQtaUsedBean implements RecordSetReader {

        /**
         * Sends the current main row's UNIT_ID, STB_UNIT_ID and STB_NUM to listUsed. If the call
         * returns false, the server's message is thrown as a RemoteException; on success the inlet
         * is marked unmodified and the filled record set is returned.
         */
        public RecordSet read() throws InterruptedException, RemoteException {
            VariantHolder listHolder = new VariantHolder();
            listHolder.value = new TransientRecordSet();
            VariantHolder messageHolder = new VariantHolder();
            if (!new RMIProxy(
                    Consumer.getDefaultConsumer().getSession()).newStub(
                    com.jalratro.crosslink.finance.currentaccounting.intf.InvoiceVerificationQuota.class).listUsed(new Object[]{
                        dataSet.getBigDecimal("UNIT_ID"), dataSet.getBigDecimal("STB_UNIT_ID"), dataSet.getString("STB_NUM")},
                    listHolder, messageHolder)) {
                throw new RemoteException((String) messageHolder.value);
            }
            setInletModified(false);
            return (RecordSet) listHolder.value;
        }
    }

    private class IvvQtaUsedTableMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // A double-click opens the IVV document keyed by the selected usage row's UNIT_ID and
            // IVV_NUM.
            if (e.getClickCount() >= 2) {
                if (dataSet.getRowCount() > 0) {
                    DocHelper.showByKey(InvoiceVerificationQuotaFrame.this, "IVV",
                            new Object[]{usedQuotaSet.getBigDecimal("UNIT_ID"), usedQuotaSet.getString("IVV_NUM")});
                }
            }
        }
    }

    private class ListTableMouseListener extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            if (listTable.getRowCount() > 0 && e.getClickCount() >= 2) {
                // The current row's DR_TYPE chooses the document: "D" opens a GDN, and any other
                // value opens a GRN. Either way the document is keyed by STB_UNIT_ID and STB_NUM.
                DocHelper.showByKey(InvoiceVerificationQuotaFrame.this, dataSet.getString("DR_TYPE").equals("D") ? "GDN" : "GRN",
                        new Object[]{dataSet.getBigDecimal("STB_UNIT_ID"), dataSet.getString("STB_NUM")});
            }
        }
    }
}
