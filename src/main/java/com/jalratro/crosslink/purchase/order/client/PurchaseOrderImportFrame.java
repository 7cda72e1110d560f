/*
 * Shows a searchable list of candidate records, turns the selected ones into purchase orders
 * through a remote PurchaseOrder service, and lists the purchase order numbers it creates. Opening
 * the frame runs a background start-up job on the shared VisibleWireWorker that reads a default
 * day span and checks add permission; the frame closes if either fails or permission is refused.
 * Refresh, import and the start-up job all reuse that one worker, and each run installs its own
 * callbacks. Its hook, corrector and resumer clear all three callbacks before doing anything else,
 * so a later run cannot fire them. Moving rows from the candidate data set to the result data set
 * is done on the completion side, after which refreshControls updates the buttons and the row
 * count.
 */
package com.jalratro.crosslink.purchase.order.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.purchase.order.intf.PurchaseOrder;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Internal frame that holds two in-memory data sets: candidates loaded by the filter, and purchase
 * order numbers produced by import.
 */
public class PurchaseOrderImportFrame extends FunctionFrame {
    private JButton detailButton;

    private JPanel buttonPanel;

    /**
     * Holds one PUO_NUM row per confirmed import; the detail action reads the row under its
     * cursor.
     */
    private StorageDataSet resultDataSet;

    private JdbTable resultTable;

    private TableScrollPane resultScrollPane;

    private JPanel resultPanel;

    /**
     * Filled by the refresh hook from the remote record set; imported rows are deleted from it by
     * the import cleaner.
     */
    private StorageDataSet candidateDataSet;

    private JLabel rowCountValueLabel;

    private JLabel rowCountLabel;

    private JdbTable candidateTable;

    private TableScrollPane candidateScrollPane;

    private JPanel candidatePanel;

    private DataSetFilterPanel filterPanel;

    private JPanel centerPanel;

    private JPanel rowCountPanel;

    private JPanel bottomFillPanel;

    private JPanel bottomPanel;

    private JButton importButton;

    private JButton refreshButton;

    private JButton closeButton;

    private JToolBar toolBar;

    private CloseAction closeAction = new CloseAction();

    private RefreshAction refreshAction = new RefreshAction();

    private ImportAction importAction = new ImportAction();

    private ShowSloAction showSloAction = new ShowSloAction();

    /**
     * Shared by the start-up job, refresh and import; refresh returns early when it is busy, and
     * closing interrupts it.
     */
    private VisibleWireWorker worker = new VisibleWireWorker();

    /**
     * Written by checkAddPermission on the worker thread and read by the start-up hook; it starts
     * true, so the frame stays open unless the check returns false.
     */
    private boolean addPermitted = true;

    /**
     * Day span for the document date filter; it stays -1 when the system parameter is missing or
     * unreadable, and then initializeFilter sets no dates.
     */
    private int defaultDays = -1;

    /**
     * Builds the UI, restores the saved filter layout, and hooks the open, close and selection
     * events that drive the rest of the frame.
     */
    public PurchaseOrderImportFrame() {
        super();
        this.setBounds(0, 0, 600, 400);
        this.buildComponents();
        // These gaps can only be set after buildComponents, because that is where filterPanel is
        // created.
        this.filterPanel.topGap = 0;
        this.filterPanel.bottomGap = 1;
        this.filterPanel.leftGap = 1;
        this.filterPanel.rightGap = 1;
        this.filterPanel.addLayoutListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
            }
        });
        // The config key is the class name with slashes plus the panel name, for example
        // "com/jalratro/crosslink/purchase/order/client/PurchaseOrderImportFrame#dataSetFilterPanel".
        this.filterPanel.loadConfig(this.candidateDataSet, this.getClass().getName().replace('.', '/') + "#" + this.filterPanel.getName());
        // Sizes the frame to the preferred sizes from buildComponents, which replaces the 600x400
        // bounds set above.
        this.pack();
        this.addInternalFrameListener(new InternalFrameAdapter() {
            @Override
            @SuppressWarnings("deprecation")
            public void internalFrameOpened(InternalFrameEvent e) {
                // Ties the worker's progress display to this frame and the bottom fill panel, and
                // passes in the toolbar and candidate table.
                PurchaseOrderImportFrame.this.worker.attachDesktop(PurchaseOrderImportFrame.this.getTitle(), 3, PurchaseOrderImportFrame.this.bottomFillPanel, new Component[] { PurchaseOrderImportFrame.this.toolBar,
                        PurchaseOrderImportFrame.this.candidateScrollPane });
                // Runs after the start-up job succeeds; result is whatever loadDefaultDays
                // returned, which is always null.
                PurchaseOrderImportFrame.this.worker.setHook(new WireWorker.Hook() {
                    public void hook(Object result) {
                        PurchaseOrderImportFrame.this.worker.setHook(null);
                        PurchaseOrderImportFrame.this.worker.setCorrector(null);
                        PurchaseOrderImportFrame.this.worker.setResumer(null);

                        // suc turns false if building the filter throws; the frame then closes
                        // even when adding is permitted.
                        boolean suc = true;

                        try {
                            PurchaseOrderImportFrame.this.handleResult(result);
                            // The filter initializer is installed only here, after defaultDays is
                            // known, so the default date range uses the loaded parameter.
                            PurchaseOrderImportFrame.this.filterPanel.initializer = new DataSetFilterPanel.Initializer() {
                                public void initialize(DataSet dataSet) {
                                    PurchaseOrderImportFrame.this.initializeFilter(dataSet);
                                }

                            };
                            PurchaseOrderImportFrame.this.filterPanel.initializeFilter();
                        } catch (Exception e) {
                            suc = false;
                            JOptionPane.showMessageDialog(PurchaseOrderImportFrame.this, ExceptionFormat.format(e), PurchaseOrderImportFrame.this.getTitle(), JOptionPane.ERROR_MESSAGE);
                        }
                        // A refused PURCHASE_ORDER_ADD check closes the frame;
                        // fireInternalFrameEvent sends it through internalFrameClosing below.
                        if (PurchaseOrderImportFrame.this.addPermitted && suc) {
                            PurchaseOrderImportFrame.this.refreshControls();
                        } else {
                            //close
                            PurchaseOrderImportFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                        }
                    }
                });
                // A failed start-up job (permission lookup throwing) closes the frame without
                // showing a message here.
                PurchaseOrderImportFrame.this.worker.setCorrector(new WireWorker.Corrector() {
                    public void correct(Throwable ex) {
                        PurchaseOrderImportFrame.this.worker.setHook(null);
                        PurchaseOrderImportFrame.this.worker.setCorrector(null);
                        PurchaseOrderImportFrame.this.worker.setResumer(null);

                        //close
                        PurchaseOrderImportFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    }
                });
                // The resumer path also closes the frame, so the frame only stays open after a
                // successful hook.
                PurchaseOrderImportFrame.this.worker.setResumer(new WireWorker.Resumer() {
                    public void resume() {
                        PurchaseOrderImportFrame.this.worker.setHook(null);
                        PurchaseOrderImportFrame.this.worker.setCorrector(null);
                        PurchaseOrderImportFrame.this.worker.setResumer(null);

                        //close
                        PurchaseOrderImportFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    }
                });
                // Runs off the event thread; the day span is loaded first, then permission is
                // checked, and the null from loadDefaultDays is handed to the hook.
                PurchaseOrderImportFrame.this.worker.setWorker(new WireWorker.Worker() {
                    public Object work() throws Throwable {
                        Object result = PurchaseOrderImportFrame.this.loadDefaultDays();
                        PurchaseOrderImportFrame.this.checkAddPermission();
                        return result;
                    }
                });
                PurchaseOrderImportFrame.this.worker.start();
            }

            @Override
            public void internalFrameClosing(InternalFrameEvent e) {
                // The default close operation is DO_NOTHING_ON_CLOSE, so this handler does every
                // close, including the Close button and the start-up failure paths: it stops any
                // running job, then disposes the frame.
                PurchaseOrderImportFrame.this.worker.interrupt();

                PurchaseOrderImportFrame.this.dispose();
            }

            @Override
            public void internalFrameClosed(InternalFrameEvent e) {
                // When the frame's components sit inside their own top-level Window rather than a
                // desktop, that window is disposed with the frame.
                Container containerTop = PurchaseOrderImportFrame.this.toolBar.getTopLevelAncestor();

                if (containerTop instanceof Window) {
                    ((Window) containerTop).dispose();
                }
            }
        });
        // Re-evaluates the import button whenever the candidate selection changes, because import
        // needs at least one selected row.
        this.candidateTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                PurchaseOrderImportFrame.this.refreshControls();
            }
        });
    }

    /**
     * Reads DEFAULT_DAYS_IN_DOC_FILTER; a missing value or one that will not parse as an integer
     * is swallowed, so defaultDays keeps its previous value.
     */
    private Object loadDefaultDays() throws Exception {
        try {
            this.defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
        } catch (Exception e) {
            // keep the default when the parameter is missing or invalid
        }
        return null;
    }

    private void handleResult(Object result) throws Exception {
    }

    /**
     * Sets the filter's date range to the last defaultDays days, ending today; either column is
     * skipped if the filter data set does not have it.
     */
    protected void initializeFilter(DataSet dataSet) {
        // Zero or negative days, including the -1 default, leave both dates untouched.
        if (this.defaultDays > 0) {
            Calendar toDate = Calendar.getInstance();
            final String toKey = "DOC_DATE#TO_DATE";

            if (dataSet.hasColumn(toKey) != null) {
                dataSet.setDate(toKey, new java.sql.Date(toDate.getTimeInMillis()));//to today
            }

            final String fromKey = "DOC_DATE#FROM_DATE";

            if (dataSet.hasColumn(fromKey) != null) {
                // The range includes today, so it goes back defaultDays - 1 days; for example,
                // with 7 days and today being the 10th, the from date is the 4th.
                toDate.add(Calendar.DATE, -(this.defaultDays - 1));
                dataSet.setDate(fromKey, new java.sql.Date(toDate.getTimeInMillis()));//to today minus several days
            }
        }
    }

    /**
     * Asks the security helper whether the current user may add purchase orders; the permission
     * info holder is filled but not read afterwards.
     */
    private void checkAddPermission() throws Exception {
        VariantHolder permissionInfo = new VariantHolder();
        this.addPermitted = SysUserPaHelper.validate(null, "PURCHASE_ORDER_ADD", Global.UNKNOWN_ID, permissionInfo);
    }

    /**
     * Keeps the import and detail buttons and the row count label in step with both data sets; it
     * is called after every load, import, failure and selection change.
     */
    private void refreshControls() {
        // A closed candidate set shows zero rows and disables import, whatever the table selection
        // is.
        if (this.candidateDataSet.isOpen()) {
            this.importAction.setEnabled(this.candidateTable.getSelectedRowCount() > 0);
            this.rowCountValueLabel.setText(Integer.toString(this.candidateDataSet.getRowCount()));
        } else {
            this.importAction.setEnabled(false);
            this.rowCountValueLabel.setText("0");
        }

        // The detail action ends up enabled only when the result set is open and has at least one
        // row.
        final boolean hasResult = this.resultDataSet.isOpen() && this.resultDataSet.getRowCount() > 0;

        this.showSloAction.setEnabled(!hasResult);
        this.showSloAction.setEnabled(hasResult);
    }

    /**
     * Creates both data sets with their column models, and lays out the toolbar, filter, candidate
     * and result panels and the row count.
     */
    private void buildComponents() {
        this.candidateDataSet = new StorageDataSet();

        Column psoNumColumn = new Column();
        psoNumColumn.setModel("PSO.PSO_NUM");

        Column docDateColumn = new Column();
        docDateColumn.setModel("PSO.DOC_DATE");

        Column venderIdColumn = new Column();
        // The vendor and both warehouse id columns are hidden from the table.
        venderIdColumn.setVisible(0);
        venderIdColumn.setModel("PSC.VENDER_ID");

        Column venderNumColumn = new Column();
        venderNumColumn.setModel("VENDER.VENDER_NUM");

        Column venderNameColumn = new Column();
        venderNameColumn.setModel("VENDER.VENDER_NAME");

        Column rcvWarehIdColumn = new Column();
        rcvWarehIdColumn.setVisible(0);
        rcvWarehIdColumn.setModel("PSO.RCV_WAREH_ID");

        Column rcvWarehNumColumn = new Column();
        rcvWarehNumColumn.setModel("RCV_WAREH.RCV_WAREH_NUM");

        Column rcvWarehNameColumn = new Column();
        rcvWarehNameColumn.setModel("RCV_WAREH.RCV_WAREH_NAME");

        Column delivWarehIdColumn = new Column();
        delivWarehIdColumn.setVisible(0);
        delivWarehIdColumn.setModel("PSO.DELIV_WAREH_ID");

        Column delivWarehNumColumn = new Column();
        delivWarehNumColumn.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

        Column delivWarehNameColumn = new Column();
        delivWarehNameColumn.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

        Column ttlQtyColumn = new Column();
        ttlQtyColumn.setModel("PSO.TTL_QTY");

        Column ttlBoxColumn = new Column();
        ttlBoxColumn.setModel("PSO.TTL_BOX");

        Column ttlValColumn = new Column();
        ttlValColumn.setModel("PSO.TTL_VAL");

        Column ttlTaxColumn = new Column();
        ttlTaxColumn.setModel("PSO.TTL_TAX");

        Column ttlMkvColumn = new Column();
        ttlMkvColumn.setModel("PSO.TTL_MKV");

        Column remarksColumn = new Column();
        remarksColumn.setModel("PSO.REMARKS");

        this.candidateDataSet.setColumns(new Column[] { psoNumColumn, docDateColumn, venderIdColumn, venderNumColumn, venderNameColumn, rcvWarehIdColumn, rcvWarehNumColumn, rcvWarehNameColumn, delivWarehIdColumn, delivWarehNumColumn, delivWarehNameColumn, ttlQtyColumn,
                ttlBoxColumn, ttlValColumn, ttlTaxColumn, ttlMkvColumn, remarksColumn });
        // Both sets are opened empty here, so refreshControls can read them before any data is
        // loaded.
        this.candidateDataSet.open();

        this.resultDataSet = new StorageDataSet();

        Column puoNumColumn = new Column();
        puoNumColumn.setModel("PUO.PUO_NUM");

        this.resultDataSet.setColumns(new Column[] { puoNumColumn });
        this.resultDataSet.open();

        // The title and captions are localized through DataModel; the title fills the IMPORTER_OF
        // pattern with the PUO caption.
        this.setTitle(MessageFormat.format((DataModel.getDefault().getCaption("IMPORTER_OF")), new Object[] { DataModel.getDefault().getCaption("PUO") }));
        this.setDefaultCloseOperation(javax.swing.JInternalFrame.DO_NOTHING_ON_CLOSE);
        this.setClosable(true);
        this.setResizable(true);
        this.setIconifiable(true);
        this.setMaximizable(true);

        this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        this.getContentPane().add(this.toolBar, BorderLayout.NORTH);

        // Each toolbar button takes its icon and tooltip from its action, and its text is then
        // cleared so only the icon shows.
        this.closeButton = new JButton();
        this.closeButton.setAction(this.closeAction);
        this.closeButton.setText("");
        this.toolBar.add(this.closeButton);

        this.toolBar.addSeparator();

        this.refreshButton = new JButton();
        this.refreshButton.setAction(this.refreshAction);
        this.refreshButton.setText("");
        this.toolBar.add(this.refreshButton);

        this.toolBar.addSeparator();

        this.importButton = new JButton();
        this.importButton.setAction(this.importAction);
        this.importButton.setText("");
        this.toolBar.add(this.importButton);

        this.bottomPanel = new JPanel();
        this.bottomPanel.setLayout(new BorderLayout());
        this.getContentPane().add(this.bottomPanel, BorderLayout.PAGE_END);

        // The worker attaches its progress display to this panel when the frame opens.
        this.bottomFillPanel = new JPanel();
        this.bottomPanel.add(this.bottomFillPanel);

        this.rowCountPanel = new JPanel();

        GridBagLayout gridBagLayout = new GridBagLayout();
        // Rows and columns of 5 pixels frame the label pair, which sits at grid cell (1,1) and
        // (2,1).
        gridBagLayout.rowHeights = new int[] { 5, 0, 5 };
        gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };

        this.rowCountPanel.setLayout(gridBagLayout);
        this.bottomPanel.add(this.rowCountPanel, BorderLayout.EAST);

        this.rowCountLabel = new JLabel();
        this.rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        this.rowCountPanel.add(this.rowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.rowCountValueLabel = new JLabel();
        this.rowCountValueLabel.setText("0");
        this.rowCountPanel.add(this.rowCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.centerPanel = new JPanel();
        this.centerPanel.setLayout(new BorderLayout());
        this.getContentPane().add(this.centerPanel, BorderLayout.CENTER);

        // Its name is part of the key that loadConfig uses to restore the saved filter layout.
        this.filterPanel = new DataSetFilterPanel();
        this.filterPanel.setName("dataSetFilterPanel");
        this.filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("FILTER_OPTION"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        this.centerPanel.add(this.filterPanel, BorderLayout.PAGE_START);

        this.candidatePanel = new JPanel();
        this.candidatePanel.setLayout(new BorderLayout());
        this.candidatePanel.setBorder(new TitledBorder(null, MessageFormat.format((DataModel.getDefault().getCaption("LIST_OF")), new Object[] { DataModel.getDefault().getCaption("CANDIDATE") }), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                null, null));
        this.centerPanel.add(this.candidatePanel, BorderLayout.CENTER);

        this.candidateScrollPane = new TableScrollPane();
        this.candidatePanel.add(this.candidateScrollPane);

        this.candidateTable = new JdbTable();
        this.candidateTable.setName("listTable");
        this.candidateTable.setEditable(false);
        this.candidateTable.setDataSet(this.candidateDataSet);
        this.candidateScrollPane.setViewportView(this.candidateTable);
        // Preferred size is 30 rows' height wide by 18 high; the result table below is 6 by 18, so
        // the candidate list takes most of the width.
        this.candidateScrollPane.setPreferredSize(new Dimension(this.candidateTable.getRowHeight() * 30, this.candidateTable.getRowHeight() * 18));

        this.resultPanel = new JPanel();
        this.resultPanel.setLayout(new BorderLayout());
        this.resultPanel.setBorder(new TitledBorder(null, MessageFormat.format((DataModel.getDefault().getCaption("LIST_OF")), new Object[] { DataModel.getDefault().getCaption("RESULT") }), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        this.centerPanel.add(this.resultPanel, BorderLayout.EAST);

        this.resultScrollPane = new TableScrollPane();
        this.resultPanel.add(this.resultScrollPane, BorderLayout.CENTER);

        this.resultTable = new JdbTable();
        this.resultTable.setName("resultTable");
        this.resultTable.setEditable(false);
        this.resultTable.setDataSet(this.resultDataSet);
        this.resultScrollPane.setViewportView(this.resultTable);
        this.resultScrollPane.setPreferredSize(new Dimension(this.resultTable.getRowHeight() * 6, this.resultTable.getRowHeight() * 18));

        this.buttonPanel = new JPanel();
        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.RIGHT);
        this.buttonPanel.setLayout(flowLayout);
        this.resultPanel.add(this.buttonPanel, BorderLayout.SOUTH);

        // The detail button keeps its text from the action, which has no icon.
        this.detailButton = new JButton();
        this.detailButton.setAction(this.showSloAction);
        this.buttonPanel.add(this.detailButton);
    }//buildComponents()

    /** Inner Class */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/close.png")));
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        /**
         * Goes through the same closing handler as the frame's close box.
         */
        public void actionPerformed(ActionEvent e) {
            PurchaseOrderImportFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }//inner class CloseAction

    /** Inner Class */
    private class ImportAction extends AbstractAction {
        ImportAction() {
            super(DataModel.getDefault().getCaption("IMPORT"), null);
            this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/import.png")));
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("IMPORT"));
        }

        /**
         * Confirms each selected candidate on the worker thread, then moves the confirmed ones
         * from the candidate list to the result list in the cleaner.
         */
        public void actionPerformed(ActionEvent e) {
            // Maps each selected PSO_NUM to its new PUO_NUM; the value stays null until that
            // number is confirmed, and duplicate numbers collapse into one key.
            final Map<String, String> results = new HashMap<String, String>();

            // With nothing selected the action does nothing, even though refreshControls normally
            // keeps it disabled in that case.
            if (PurchaseOrderImportFrame.this.candidateTable.getSelectedRow() < 0) {
                return;
            }

            final DataRow candidateRow = new DataRow(PurchaseOrderImportFrame.this.candidateDataSet);

            // Selected table rows are read as data set row indexes, and each is copied into one
            // reused DataRow.
            for (int rowIndex : PurchaseOrderImportFrame.this.candidateTable.getSelectedRows()) {
                PurchaseOrderImportFrame.this.candidateTable.getDataSet().getDataRow(rowIndex, candidateRow);
                results.put(candidateRow.getString("PSO_NUM"), null);
            }
            // Only the worker and cleaner are set; the hook, corrector and resumer are still
            // cleared from the previous run, so they do not fire for an import.
            PurchaseOrderImportFrame.this.worker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    VariantHolder result = new VariantHolder();
                    VariantHolder amsg = new VariantHolder();
                    // A fresh remote stub is made from the current session for each run.
                    PurchaseOrder purchaseOrder = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchaseOrder.class);

                    for (String psoNum : results.keySet()) {
                        // The first failed confirmation throws with the server's message, stopping
                        // the loop; later numbers stay mapped to null.
                        if (!purchaseOrder.confirmCandidate(psoNum, result, amsg)) {
                            throw new RemoteException((String) amsg.value);
                        }
                        // The service returns an array in result.value, and the created purchase
                        // order number is read from index 1.
                        final String puoNum = new String((String) ((Object[]) result.value)[1]);
                        results.put(psoNum, puoNum);
                    }

                    return null;
                }
            });
            // The cleaner removes itself first, so a later refresh does not rerun this row move.
            PurchaseOrderImportFrame.this.worker.setCleaner(new WireWorker.Cleaner() {
                public void clean() {
                    PurchaseOrderImportFrame.this.worker.setCleaner(null);

                    // This DataRow holds only PSO_NUM and is used as a locate key.
                    final DataRow candidateRow = new DataRow(PurchaseOrderImportFrame.this.candidateDataSet, new String[] { "PSO_NUM" });

                    for (String psoNum : results.keySet()) {
                        // Only numbers that were confirmed are moved; null entries from an
                        // interrupted or failed loop stay in the candidate list.
                        if (results.get(psoNum) != null) {
                            candidateRow.setString("PSO_NUM", psoNum);
                            // The candidate row is deleted only if it is still there, but its
                            // purchase order number is added to the results either way.
                            if (PurchaseOrderImportFrame.this.candidateDataSet.locate(candidateRow, Locate.FIRST)) {
                                PurchaseOrderImportFrame.this.candidateDataSet.deleteRow();
                            }
                            PurchaseOrderImportFrame.this.resultDataSet.insertRow(false);
                            PurchaseOrderImportFrame.this.resultDataSet.setString("PUO_NUM", results.get(psoNum));
                            PurchaseOrderImportFrame.this.resultDataSet.post();
                        }
                    }
                    // Updates the row count and enables the detail button now that results may
                    // exist.
                    PurchaseOrderImportFrame.this.refreshControls();
                }
            });
            PurchaseOrderImportFrame.this.worker.start();
        }
    }//inner class ImportAction

    /** Inner Class */
    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);
            this.putValue(SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/refresh.png")));
            this.putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
        }

        /**
         * Clears both lists, then reloads candidates that match the current filter in the
         * background.
         */
        public void actionPerformed(ActionEvent e) {
            PurchaseOrderImportFrame.this.candidateDataSet.empty();
            PurchaseOrderImportFrame.this.resultDataSet.empty();//clean

            final Map<String, Object> params = new HashMap<String, Object>();

            // The filter tree is built on the event thread before the worker starts, so later
            // edits to the filter do not affect this request.
            params.put("filter", PurchaseOrderImportFrame.this.filterPanel.buildFilterTree());
            // A second refresh while a job runs returns here, after both lists have already been
            // emptied.
            if (!PurchaseOrderImportFrame.this.worker.isIdle()) {
                return;
            }

            // Local classes keep the worker, hook, corrector and resumer for this refresh
            // together; each reuses the frame's single worker.
            class FilterWorker implements WireWorker.Worker {
                private Object params;

                public FilterWorker(Object params) {
                    this.params = params;
                }

                public Object work() throws Throwable {
                    VariantHolder result = new VariantHolder();
                    // The call fills this empty TransientRecordSet, and the hook casts the
                    // returned value to RecordSet.
                    result.value = new TransientRecordSet();

                    VariantHolder amsg = new VariantHolder(); // Additional message
                    PurchaseOrder purchaseOrder = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchaseOrder.class);

                    if (!purchaseOrder.listCandidate(this.params, result, amsg)) { // list candidates matching the filter
                        throw new RemoteException((String) amsg.value);
                    }
                    // The filled record set is passed to FilterHook as its result.
                    return result.value;
                }
            }
            PurchaseOrderImportFrame.this.worker.setWorker(new FilterWorker(params));

            // On success it loads the record set into the candidate data set on the completion
            // side and moves the cursor to the first row.
            class FilterHook implements WireWorker.Hook {
                public void hook(Object result) {
                    PurchaseOrderImportFrame.this.worker.setHook(null);
                    PurchaseOrderImportFrame.this.worker.setCorrector(null);
                    PurchaseOrderImportFrame.this.worker.setResumer(null);

                    DataSetHelper.loadFromRecordSet(PurchaseOrderImportFrame.this.candidateDataSet, (RecordSet) result);
                    PurchaseOrderImportFrame.this.candidateDataSet.first();
                    PurchaseOrderImportFrame.this.refreshControls();
                }
            }
            PurchaseOrderImportFrame.this.worker.setHook(new FilterHook());

            // On failure or cancel, the corrector and resumer only clear the callbacks and refresh
            // the controls, so the candidate list stays empty after a failed refresh.
            class FilterCorrector implements WireWorker.Corrector {
                public void correct(Throwable throwable) {
                    PurchaseOrderImportFrame.this.worker.setHook(null);
                    PurchaseOrderImportFrame.this.worker.setCorrector(null);
                    PurchaseOrderImportFrame.this.worker.setResumer(null);

                    PurchaseOrderImportFrame.this.refreshControls();
                }
            }
            PurchaseOrderImportFrame.this.worker.setCorrector(new FilterCorrector());

            class FilterResumer implements WireWorker.Resumer {
                public void resume() {
                    PurchaseOrderImportFrame.this.worker.setHook(null);
                    PurchaseOrderImportFrame.this.worker.setCorrector(null);
                    PurchaseOrderImportFrame.this.worker.setResumer(null);

                    PurchaseOrderImportFrame.this.refreshControls();
                }
            }
            PurchaseOrderImportFrame.this.worker.setResumer(new FilterResumer());
            // Starting after all four callbacks are set means none of them can be missing when the
            // job finishes.
            PurchaseOrderImportFrame.this.worker.start();
        }
    }//inner class RefreshAction

    /** Inner Class */
    private class ShowSloAction extends AbstractAction {
        /**
         * Its label comes from the DETAIL popup text and it has no icon; refreshControls decides
         * when it is enabled.
         */
        ShowSloAction() {
            super(DataModel.getDefault().getPopUp("DETAIL"), null);
        }

        /**
         * Opens a purchase order frame filtered to the PUO_NUM of the result row the cursor is on,
         * not necessarily the row highlighted in the table.
         */
        public void actionPerformed(ActionEvent e) {
            if (PurchaseOrderImportFrame.this.resultDataSet.isEmpty()) {
                return;
            }
            final PurchaseOrderFrame purchaseOrderFrame = new PurchaseOrderFrame();
            final ConditionTree conditionTree = new ConditionTree();
            // A single leaf node for string equality on PUO_NUM is the whole condition tree, so
            // the opened frame lists at most the orders with that number.
            final ConditionLeafNode puoNumcondition = new ConditionLeafNode("PUO_NUM", RecordFieldFormat.STRING, "=");

            puoNumcondition.setString(PurchaseOrderImportFrame.this.resultDataSet.getString("PUO_NUM"));
            conditionTree.setRoot(puoNumcondition);
            // The new frame is shown with this frame as its owner and the condition tree as its
            // initial filter.
            purchaseOrderFrame.show(PurchaseOrderImportFrame.this, conditionTree);
        }
    }//inner class ShowSloAction
}//class PurchaseOrderImportFrame
