/*
 * Provides an internal window for assigning sub work procedures to product classes: a filterable
 * product-class list on the left and, on the right, the procedures assigned to the current class
 * above the ones still available. On first open a background worker fetches every sub work
 * procedure into allSwpSet and checks the view, add and delete permissions. Refresh then loads
 * product classes, and moving to a class fetches its assigned procedures; that load rebuilds the
 * available list as all procedures minus the assigned ones. New and Delete move the current row
 * between the two lists, which sets a modified flag that enables Save and Cancel and makes closing
 * ask first. Every remote call shares one VisibleWireWorker: each caller installs its worker and
 * hook before start, and each hook clears itself afterwards.
 */
package com.jalratro.crosslink.manufacture.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ExceptionEvent;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.NavigationEvent;
import com.borland.dx.dataset.NavigationListener;
import com.borland.dx.dataset.ProviderHelp;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.jalratro.crosslink.manufacture.config.intf.SubWorkProcedure;
import com.jalratro.crosslink.manufacture.document.intf.ProductSubWorkProcedure;
import com.jalratro.crosslink.product.document.intf.ProductClass;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetExceptionAdapter;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

public class ProductSubWorkProcedureFrame extends FunctionFrame {
    /**
     * Procedures not yet assigned to the current product class, rebuilt from allSwpSet whenever
     * selectedSwpSet loads; New removes its current row and Delete adds one back.
     */
    private StorageDataSet availableSwpSet;
    /**
     * Procedures assigned to the current product class; its edit listener is what sets modified,
     * and its insert and delete switches stay off except inside NewAction and DeleteAction.
     */
    private StorageDataSet selectedSwpSet;
    /**
     * Every sub work procedure the server lists, filled by the opening worker and read only when
     * availableSwpSet is rebuilt.
     */
    private StorageDataSet allSwpSet;
    /**
     * Product classes from the last Refresh; moving its cursor reloads both detail lists for the
     * row reached.
     */
    private StorageDataSet prodClsSet;
    private JdbTable availableSwpTable;
    private JPanel bottomPanel;
    private TableScrollPane availableSwpScroll;
    private JPanel availablePanel;
    private JButton deleteButton;
    private JButton newButton;
    private JPanel selectedButtonPanel;
    private JdbTable selectedSwpTable;
    private TableScrollPane selectedSwpScroll;
    private JPanel selectedPanel;
    private JSplitPane detailSplit;
    private JButton cancelButton;
    private JButton saveButton;
    private JToolBar detailToolBar;
    private JPanel detailPanel;
    private JdbTable listTable;
    private TableScrollPane listScroll;
    private JPanel listPanel;
    private DataSetFilterPanel filterPanel;
    private JSplitPane leftSplit;
    private JSplitPane mainSplit;
    private JButton refreshButton;
    private JToggleButton filterToggle;
    private JButton closeButton;
    private JToolBar toolBar;

    /**
     * Set by any insert, delete or change in selectedSwpSet and cleared by loads, successful saves
     * and Cancel; it decides which of Refresh, Save and Cancel are enabled and whether closing
     * asks to save.
     */
    private boolean modified = false;
    /**
     * When true, New, Delete and product-class navigation return at once.
     */
    private boolean busy = false;
    /**
     * Permission flags filled by validatePermissions in the opening worker; they stay false until
     * then, so New and Delete remain disabled before that check completes.
     */
    private boolean canView = false;
    private boolean canAdd = false;
    private boolean canDelete = false;
    /**
     * The single worker for all remote calls; whoever starts it installs its own worker and hook
     * first.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    protected ConditionTree filterTree = new ConditionTree();
    /**
     * Cleared by the opening hook so the load and permission check in internalFrameOpened run only
     * once.
     */
    private boolean firstOpen = true;
    /**
     * Each action is bound to a button in initComponents; updateControls switches their enabled
     * state and the buttons follow it.
     */
    private CloseAction closeAction = new CloseAction();
    private FilterAction filterAction = new FilterAction();
    private RefreshAction refreshAction = new RefreshAction();
    private SaveAction saveAction = new SaveAction();
    private CancelAction cancelAction = new CancelAction();
    private NewAction newAction = new NewAction();
    private DeleteAction deleteAction = new DeleteAction();

    /**
     * 构建一个ProductSubWorkProcedureFrame对象。
     */
    public ProductSubWorkProcedureFrame() {
        // Initial bounds only; pack() at the end resizes the frame to its components' preferred
        // sizes.
        this.setBounds(0, 0, 600, 400);
        try {
            // Failures while building the UI are printed rather than thrown, so construction goes
            // on; the filter setup below needs filterPanel to have been created.
            this.initComponents();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // The filter settings are stored under the class name with dots replaced by slashes, then
        // "#", then the panel name. For this frame that gives
        // "com/jalratro/crosslink/manufacture/document/client/ProductSubWorkProcedureFrame#filterPanel".
        this.filterPanel.loadConfig(this.prodClsSet, this.getClass().getName().replace('.', '/') + "#"
                + this.filterPanel.getName());
        this.pack();
    }

    /**
     * Runs inside the opening worker: asks the SubWorkProcedure service for every procedure,
     * passing no filter, and returns the filled record set, or throws RemoteException carrying the
     * server's operation description when the call reports failure.
     */
    private Object listSwps() throws RemoteException {
        VariantHolder operationDesc = new VariantHolder();
        VariantHolder responseData = new VariantHolder();
        // The response holder is pre-filled with an empty record set for the stub to fill.
        responseData.value = new TransientRecordSet();

        SubWorkProcedure stub;
        stub = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                .newStub(SubWorkProcedure.class);

        if (!stub.list(null, responseData, operationDesc)) {
            throw new RemoteException((String) operationDesc.value);
        }

        return (RecordSet) responseData.value;
    }

    /**
     * Called from the opening hook with the worker's result; the cast expects the RecordSet that
     * listSwps returns.
     */
    private void loadSwps(Object data) {
        DataSetHelper.loadFromRecordSet(this.allSwpSet, (RecordSet) data);
    }

    /**
     * Called in the opening worker after listSwps, with Global.UNKNOWN_ID and no first argument;
     * view decides whether the frame stays open, add and delete decide whether New and Delete can
     * be enabled.
     */
    private void validatePermissions() throws Exception {
        VariantHolder msg = new VariantHolder();

        this.canView = SysUserPaHelper.validate(null, "PRODUCT_SUB_WORK_PROCEDURE_VIEW", Global.UNKNOWN_ID, msg);
        this.canAdd = SysUserPaHelper.validate(null, "PRODUCT_SUB_WORK_PROCEDURE_ADD", Global.UNKNOWN_ID, msg);
        this.canDelete = SysUserPaHelper.validate(null, "PRODUCT_SUB_WORK_PROCEDURE_DELETE", Global.UNKNOWN_ID, msg);
    }

    private void updateControls() {
        // Off the event dispatch thread nothing changes, and the controls keep their previous
        // state.
        if (!SwingUtilities.isEventDispatchThread()) {
            return;
        }

        // In each pair of setEnabled calls below the second decides the final state: Refresh only
        // while nothing is unsaved, Save and Cancel only while something is.
        this.refreshAction.setEnabled(this.modified);
        this.refreshAction.setEnabled(!this.modified);

        // New needs the add permission and at least one available procedure, Delete the delete
        // permission and at least one assigned one; canAdd true with 0 available rows leaves New
        // disabled.
        boolean canNew = this.canAdd && this.availableSwpSet.getRowCount() > 0;
        boolean canDelete = this.canDelete && this.selectedSwpSet.getRowCount() > 0;

        // The assigned table is editable only while at least one product class is listed.
        this.selectedSwpTable.setEditable(!this.prodClsSet.isEmpty());
        this.newAction.setEnabled(!canNew);
        this.newAction.setEnabled(canNew);
        this.deleteAction.setEnabled(!canDelete);
        this.deleteAction.setEnabled(canDelete);
        this.saveAction.setEnabled(!this.modified);
        this.saveAction.setEnabled(this.modified);
        this.cancelAction.setEnabled(!this.modified);
        this.cancelAction.setEnabled(this.modified);
    }

    //Component initialization ====================================================
    private void initComponents() throws Exception {
        //prodClsSet========================================================
        this.prodClsSet = new StorageDataSet();
        // The listener is added before open, so every later cursor move, including the one Refresh
        // triggers, reloads the detail lists.
        this.prodClsSet.addNavigationListener(this.new ProdClsDataSetNavigationListener());

        
        Column column;
        column = new Column();
        column.setModel("PROD_CLS.PROD_CLS_ID");
        // The ID column is hidden but kept; the navigation listener and the save worker read
        // PROD_CLS_ID from it.
        column.setVisible(0);

        Column column1;
        column1 = new Column();
        column1.setModel("PROD_CLS.PROD_CLS_CODE");

        Column column2;
        column2 = new Column();
        column2.setModel("PROD_CLS.PROD_NAME");

        this.prodClsSet.setColumns(new Column[] {column, column1, column2});
        this.prodClsSet.open();

        //selectedSwpSet============================================================================
        this.selectedSwpSet = new StorageDataSet();
        // Insert and delete stay off so the table cannot add or remove rows itself; NewAction and
        // DeleteAction switch them on only around their own call.
        this.selectedSwpSet.setEnableDelete(false);
        this.selectedSwpSet.setEnableInsert(false);
        // The store, load and edit listeners keep modified and availableSwpSet in step with this
        // set.
        this.selectedSwpSet.addStoreListener(this.new SwpDataSetStoreListener());
        this.selectedSwpSet.addLoadListener(this.new SwpDataSetLoadListener());
        this.selectedSwpSet.addEditListener(this.new SwpDataSetEditListener());

        Column column12;
        column12 = new Column();
        column12.setModel("SWP.SWP_ID");
        // SWP_ID is hidden, yet it is the key the load listener locates on and the value New and
        // Delete copy between the lists.
        column12.setVisible(0);

        Column column13;
        column13 = new Column();
        column13.setModel("SWP.SWP_NUM");

        Column column14;
        column14 = new Column();
        column14.setModel("SWP.SWP_NAME");
        
        Column column15;
        column15 = new Column();
        // Only this set has the default work point column; availableSwpSet holds just ID, number
        // and name.
        column15.setModel("SWP.DFLT_WORK_PNT");
        
        this.selectedSwpSet
                .setColumns(new Column[] {column12, column13, column14, column15});
        this.selectedSwpSet.open();

        //availableSwpSet======================================================================================
        this.availableSwpSet = new StorageDataSet();

        Column column16;
        column16 = new Column();
        column16.setModel("SWP.SWP_ID");
        column16.setVisible(0);

        Column column17;
        column17 = new Column();
        column17.setModel("SWP.SWP_NUM");

        Column column18;
        column18 = new Column();
        column18.setModel("SWP.SWP_NAME");

        this.availableSwpSet.setColumns(new Column[] {column16, column17, column18});
        this.availableSwpSet.open();

        //allSwpSet===========================================================================================
        this.allSwpSet = new StorageDataSet();

        //this:
        this.setTitle(DataModel.getDefault().getCaption("PROD_SWP"));
        // This listener runs the first load on open, the unsaved-changes prompt on closing and the
        // cleanup on close.
        this.addInternalFrameListener(this.new ThisInternalFrameListener());
        this.setIconifiable(true);
        this.setClosable(true);
        this.setResizable(true);
        this.setMaximizable(true);

        //toolBar:
        this.toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        this.getContentPane().add(this.toolBar, BorderLayout.NORTH);

        //closeButton:
        this.closeButton = new JButton();
        this.closeButton.setAction(this.closeAction);
        // Clearing the text after setAction leaves only the action's icon, with the caption still
        // shown as the tooltip from SHORT_DESCRIPTION.
        this.closeButton.setText("");
        this.toolBar.add(this.closeButton);
        this.toolBar.addSeparator();

        //filterToggle:
        this.filterToggle = new JToggleButton();
        // Starts selected to match the filter panel, which is visible at first; FilterAction keeps
        // the two in step.
        this.filterToggle.setSelected(true);
        this.filterToggle.setAction(this.filterAction);
        this.filterToggle.setText("");
        this.toolBar.add(this.filterToggle);

        //refreshButton:
        this.refreshButton = new JButton();
        this.refreshButton.setAction(this.refreshAction);
        this.refreshButton.setText("");
        this.toolBar.add(this.refreshButton);

        //mainSplit:
        this.mainSplit = new JSplitPane();
        // The left side receives 40% of any extra width and the detail side 60%.
        this.mainSplit.setResizeWeight(0.4D);
        this.getContentPane().add(this.mainSplit, BorderLayout.CENTER);

        //leftSplit:
        this.leftSplit = new JSplitPane();
        // In a vertical split, setLeftComponent and setRightComponent place the top and bottom
        // parts: filter conditions above, product-class list below.
        this.leftSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
        this.mainSplit.setLeftComponent(this.leftSplit);

        //filterPanel:
        this.filterPanel = new DataSetFilterPanel();
        this.filterPanel.setName("filterPanel");
        this.filterPanel.setBorder(new TitledBorder(null,
                DataModel.getDefault().getCaption("FILTER_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                null, null));
        this.leftSplit.setLeftComponent(this.filterPanel);

        //listPanel:
        this.listPanel = new JPanel();
        this.listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        this.listPanel.setLayout(new BorderLayout());
        this.leftSplit.setRightComponent(this.listPanel);

        //listScroll:
        this.listScroll = new TableScrollPane();
        this.listPanel.add(this.listScroll, BorderLayout.CENTER);

        //listTable:
        this.listTable = new JdbTable();
        this.listTable.setName("listTable");
        // Read-only; choosing a row here only moves prodClsSet's cursor.
        this.listTable.setEditable(false);
        this.listTable.setDataSet(this.prodClsSet);
        // Preferred size is counted in rows: with a row height of 16 the list asks for 160 by 240
        // pixels.
        this.listScroll.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 10,
                this.listTable.getRowHeight() * 15));
        this.listScroll.setViewportView(this.listTable);

        //detailPanel:
        this.detailPanel = new JPanel();
        this.detailPanel.setLayout(new BorderLayout());
        this.mainSplit.setRightComponent(this.detailPanel);

        //detailToolBar:
        this.detailToolBar = new JToolBar(MessageFormat.format(DataModel.getDefault().getCaption("TOOL_BAR_OF"),
                DataModel.getDefault().getCaption("DETAIL")));
        this.detailPanel.add(this.detailToolBar, BorderLayout.NORTH);

        //saveButton:
        this.saveButton = new JButton();
        this.saveButton.setAction(this.saveAction);
        this.saveButton.setText("");
        this.detailToolBar.add(this.saveButton);

        //cancelButton:
        this.cancelButton = new JButton();
        this.cancelButton.setAction(this.cancelAction);
        this.cancelButton.setText("");
        this.detailToolBar.add(this.cancelButton);

        //detailSplit:
        this.detailSplit = new JSplitPane();
        // The assigned and available lists share extra height equally.
        this.detailSplit.setResizeWeight(0.5D);
        this.detailSplit.setOrientation(JSplitPane.VERTICAL_SPLIT);
        this.detailPanel.add(this.detailSplit, BorderLayout.CENTER);

        //selectedPanel:
        this.selectedPanel = new JPanel();
        this.selectedPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("SELECTED_LIST"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        this.selectedPanel.setLayout(new BorderLayout());
        this.detailSplit.setLeftComponent(this.selectedPanel);

        //selectedSwpScroll:
        this.selectedSwpScroll = new TableScrollPane();
        // With no constraint BorderLayout puts the scroll pane in the centre, above the button
        // panel added to the south.
        this.selectedPanel.add(this.selectedSwpScroll);

        //selectedSwpTable:
        this.selectedSwpTable = new JdbTable();
        this.selectedSwpTable.setName("swpTable");
        // Left editable, unlike the other two tables, within the limit updateControls sets.
        this.selectedSwpTable.setDataSet(this.selectedSwpSet);
        this.selectedSwpScroll.setPreferredSize(new Dimension(this.selectedSwpTable.getRowHeight() * 20,
                this.selectedSwpTable.getRowHeight() * 5));
        this.selectedSwpScroll.setViewportView(this.selectedSwpTable);

        //selectedButtonPanel:
        this.selectedButtonPanel = new JPanel();
        FlowLayout flowLayout = new FlowLayout();
        // Buttons sit right-aligned under the assigned list.
        flowLayout.setAlignment(FlowLayout.RIGHT);
        this.selectedButtonPanel.setLayout(flowLayout);
        this.selectedPanel.add(this.selectedButtonPanel, BorderLayout.SOUTH);

        //newButton:
        this.newButton = new JButton();
        // New and Delete keep their caption text, as their actions set no icon.
        this.newButton.setAction(this.newAction);
        this.selectedButtonPanel.add(this.newButton);

        //deleteButton:
        this.deleteButton = new JButton();
        this.deleteButton.setAction(this.deleteAction);
        this.selectedButtonPanel.add(this.deleteButton);

        //availablePanel:
        this.availablePanel = new JPanel();
        this.availablePanel.setBorder(new TitledBorder(null,
                DataModel.getDefault().getCaption("SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                null, null));
        this.availablePanel.setLayout(new BorderLayout());
        this.detailSplit.setRightComponent(this.availablePanel);

        //availableSwpScroll:
        this.availableSwpScroll = new TableScrollPane();
        this.availablePanel.add(this.availableSwpScroll, BorderLayout.CENTER);

        //availableSwpTable:
        this.availableSwpTable = new JdbTable();
        this.availableSwpTable.setName("swpAvailableTable");
        // Read-only; New copies from its current row.
        this.availableSwpTable.setEditable(false);
        this.availableSwpTable.setDataSet(this.availableSwpSet);
        // Same 20-by-5 row sizing as the assigned list.
        this.availableSwpScroll.setPreferredSize(new Dimension(this.selectedSwpTable.getRowHeight() * 20,
                this.availableSwpTable.getRowHeight() * 5));
        this.availableSwpScroll.setViewportView(this.availableSwpTable);

        //bottomPanel:
        this.bottomPanel = new JPanel();
        this.bottomPanel.setLayout(new BorderLayout());
        // bottomPanel is handed to the wire worker when the frame first opens.
        this.getContentPane().add(this.bottomPanel, BorderLayout.SOUTH);
    }
    //
    //Component initialization end ================================================

    //event handlers ==============================================================
    private class ThisInternalFrameListener extends InternalFrameAdapter {
        /**
         * One-time startup: attaches the wire worker to this frame, registers the data sets for
         * exception reporting, and starts a worker that loads all procedures and checks
         * permissions.
         */
        public void internalFrameOpened(InternalFrameEvent evt) {
            if (!ProductSubWorkProcedureFrame.this.firstOpen) {
                return;
            }

            // Besides the title, the worker receives bottomPanel and the toolbar and main split.
            ProductSubWorkProcedureFrame.this.wireWorker.attachDesktop(
                    ProductSubWorkProcedureFrame.this.getTitle(),
                    3, ProductSubWorkProcedureFrame.this.bottomPanel,
                    new Component[] {ProductSubWorkProcedureFrame.this.toolBar,
                            ProductSubWorkProcedureFrame.this.mainSplit
                    });

            // Registered so data-set errors are reported against this frame; internalFrameClosed
            // deregisters the same three sets.
            DataSetExceptionAdapter.getDefaultAdapter().registerDataSets(new DataSet[] {
                    ProductSubWorkProcedureFrame.this.prodClsSet,
                    ProductSubWorkProcedureFrame.this.selectedSwpSet, ProductSubWorkProcedureFrame.this.availableSwpSet
            }, ProductSubWorkProcedureFrame.this);

            // Success path: clears all three callbacks so workers later started by Refresh,
            // navigation or Save do not inherit them, then stores the procedures and either closes
            // for lack of view permission or updates the controls.
            class ThisHook implements WireWorker.Hook {
                public void hook(Object result) {
                    ProductSubWorkProcedureFrame.this.wireWorker.setHook(null);
                    ProductSubWorkProcedureFrame.this.wireWorker.setCorrector(null);
                    ProductSubWorkProcedureFrame.this.wireWorker.setResumer(null);

                    ProductSubWorkProcedureFrame.this.firstOpen = false;

                    // Loaded before the permission check, so allSwpSet is filled even when the
                    // frame then closes.
                    ProductSubWorkProcedureFrame.this.loadSwps(result);

                    if (!ProductSubWorkProcedureFrame.this.canView) {
                        // Fires closing rather than disposing directly; with nothing modified the
                        // closing handler disposes the frame.
                        ProductSubWorkProcedureFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                        return;
                    }

                    ProductSubWorkProcedureFrame.this.updateControls();
                }
            }

            ProductSubWorkProcedureFrame.this.wireWorker.setHook(new ThisHook());
            // When the opening work fails the frame closes, after clearing the callbacks the same
            // way the hook does.
            ProductSubWorkProcedureFrame.this.wireWorker.setCorrector(new WireWorker.Corrector() {
                public void correct(Throwable t) {
                    ProductSubWorkProcedureFrame.this.wireWorker.setHook(null);
                    ProductSubWorkProcedureFrame.this.wireWorker.setCorrector(null);
                    ProductSubWorkProcedureFrame.this.wireWorker.setResumer(null);

                    ProductSubWorkProcedureFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            // The resumer path likewise clears the callbacks and closes the frame.
            ProductSubWorkProcedureFrame.this.wireWorker.setResumer(new WireWorker.Resumer() {
                public void resume() {
                    ProductSubWorkProcedureFrame.this.wireWorker.setHook(null);
                    ProductSubWorkProcedureFrame.this.wireWorker.setCorrector(null);
                    ProductSubWorkProcedureFrame.this.wireWorker.setResumer(null);

                    ProductSubWorkProcedureFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            // Both remote steps run in this worker: first the procedure list, then the permission
            // checks, with the list returned as the hook's result.
            ProductSubWorkProcedureFrame.this.wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    Object data = ProductSubWorkProcedureFrame.this.listSwps();
                    ProductSubWorkProcedureFrame.this.validatePermissions();
                    return data;
                }
            });
            ProductSubWorkProcedureFrame.this.wireWorker.start();
        }

        /**
         * Every close request ends here, including CloseAction and the startup paths. With unsaved
         * changes Yes saves first, No discards and closes, Cancel stays open; with none the
         * running worker is interrupted and the frame disposed.
         */
        public void internalFrameClosing(InternalFrameEvent evt) {
            if (ProductSubWorkProcedureFrame.this.modified) {
                switch (JOptionPane.showConfirmDialog(ProductSubWorkProcedureFrame.this,
                        DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                        ProductSubWorkProcedureFrame.this.getTitle(), JOptionPane.YES_NO_CANCEL_OPTION,
                        JOptionPane.QUESTION_MESSAGE)) {
                    case JOptionPane.YES_OPTION:
                        // The cleaner disposes the frame only if modified has been cleared, which
                        // the save hook does after a successful flush; otherwise the frame stays
                        // open with its changes.
                        ProductSubWorkProcedureFrame.this.wireWorker.setCleaner(new WireWorker.Cleaner() {
                            public void clean() {
                                ProductSubWorkProcedureFrame.this.wireWorker.setCleaner(null);

                                if (!ProductSubWorkProcedureFrame.this.modified) {
                                    ProductSubWorkProcedureFrame.this.dispose();
                                }
                            }
                        });

                        // Runs the same code as the Save button, passing the action's own command
                        // string.
                        ProductSubWorkProcedureFrame.this.saveAction.actionPerformed(new ActionEvent(
                                ProductSubWorkProcedureFrame.this.saveAction, 0,
                                (String) ProductSubWorkProcedureFrame.this.saveAction.getValue(Action.ACTION_COMMAND_KEY)));

                        break;
                    case JOptionPane.NO_OPTION:
                        // Interrupts any running worker, then disposes, dropping the unsaved
                        // changes.
                        ProductSubWorkProcedureFrame.this.wireWorker.interrupt();
                        ProductSubWorkProcedureFrame.this.dispose();

                        break;
                    case JOptionPane.CANCEL_OPTION:

                    /* DO NOTHING */
                        break;
                    // Any other answer, such as closing the dialog, is treated like Cancel.
                    default:
                        break;
                }
            } else {
                ProductSubWorkProcedureFrame.this.wireWorker.interrupt();
                ProductSubWorkProcedureFrame.this.dispose();
            }
        }

        public void internalFrameClosed(InternalFrameEvent evt) {
            // A toolbar floated out of the frame sits in its own window, which is disposed here
            // together with the frame.
            Container container = ProductSubWorkProcedureFrame.this.toolBar.getTopLevelAncestor();

            if (container instanceof Window) {
                ((Window) container).dispose();
            }

            container = ProductSubWorkProcedureFrame.this.detailToolBar.getTopLevelAncestor();

            if (container instanceof Window) {
                ((Window) container).dispose();
            }

            DataSetExceptionAdapter.getDefaultAdapter().deregisterDataSets(new DataSet[] {
                    ProductSubWorkProcedureFrame.this.prodClsSet,
                    ProductSubWorkProcedureFrame.this.selectedSwpSet, ProductSubWorkProcedureFrame.this.availableSwpSet
            });
        }
    }

    private class FilterAction extends AbstractAction {
        public FilterAction() {
            super(DataModel.getDefault().getCaption("FILTER"), null);

            // Icons are loaded only outside design time, from the workbench button resources on
            // the class path.
            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON,
                        new ImageIcon(this.getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/filter.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("FILTER"));
        }

        public void actionPerformed(ActionEvent evt) {
            // Toggles the filter panel and keeps the toggle button's selection matching its
            // visibility.
            ProductSubWorkProcedureFrame.this.filterPanel.setVisible(!ProductSubWorkProcedureFrame.this.filterPanel
                    .isVisible());
            ProductSubWorkProcedureFrame.this.filterToggle.setSelected(ProductSubWorkProcedureFrame.this.filterPanel
                    .isVisible());
            // Removing and re-adding the top component makes the vertical split lay itself out
            // again for the panel's new visibility.
            ProductSubWorkProcedureFrame.this.leftSplit.setTopComponent(null);
            ProductSubWorkProcedureFrame.this.leftSplit.setTopComponent(ProductSubWorkProcedureFrame.this.filterPanel);
        }
    }

    private class RefreshAction extends AbstractAction {
        public RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON,
                        new ImageIcon(this.getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/refresh.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
        }

        /**
         * Lists the product classes matching the current filter and reloads prodClsSet; the first
         * row then drives the detail load.
         */
        public void actionPerformed(ActionEvent evt) {
            HashMap request = new HashMap();
            // The request map carries the filter tree under the key filter for ProductClass.list.
            request.put("filter", ProductSubWorkProcedureFrame.this.filterPanel.buildFilterTree());

            // Ignored while another worker is running, so an ongoing load or save is not replaced.
            if (!ProductSubWorkProcedureFrame.this.wireWorker.isIdle()) {
                return;
            }

            // Holds the request built at click time; a failed list call throws RemoteException
            // with the server's description.
            class ProdClsListWorker implements WireWorker.Worker {
                private Object request;

                public ProdClsListWorker(Object request) {
                    this.request = request;
                }

                public Object work() throws Throwable {
                    VariantHolder operationDesc = new VariantHolder();
                    VariantHolder responseData = new VariantHolder();
                    responseData.value = new TransientRecordSet();

                    ProductClass stub;
                    stub = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                            .newStub(ProductClass.class);

                    if (!stub.list(this.request, responseData, operationDesc)) {
                        throw new RemoteException((String) operationDesc.value);
                    }

                    return responseData.value;
                }
            }

            ProductSubWorkProcedureFrame.this.wireWorker.setWorker(new ProdClsListWorker(request));

            class ThisHook implements WireWorker.Hook {
                public void hook(Object result) {
                    ProductSubWorkProcedureFrame.this.wireWorker.setHook(null);

                    // Emptied before loading so rows from an earlier refresh do not remain.
                    ProductSubWorkProcedureFrame.this.prodClsSet.empty();
                    DataSetHelper.loadFromRecordSet(ProductSubWorkProcedureFrame.this.prodClsSet, (RecordSet) result);
                    // modified is cleared because the detail lists are about to be reloaded for
                    // the new first row.
                    ProductSubWorkProcedureFrame.this.modified = false;
                    
                    if (!ProductSubWorkProcedureFrame.this.prodClsSet.isEmpty()) {
                        // Moving to the first row fires ProdClsDataSetNavigationListener, which
                        // loads that class's procedures and updates the controls; the move waits
                        // until this hook has returned.
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                ProductSubWorkProcedureFrame.this.prodClsSet.first();
                            }
                        });
                    } else {
                        // With no classes no navigation follows, so the controls are updated here.
                        updateControls();
                    }
                }
            }

            ProductSubWorkProcedureFrame.this.wireWorker.setHook(new ThisHook());
            ProductSubWorkProcedureFrame.this.wireWorker.start();
        }
    }

    private class NewAction extends AbstractAction {
        public NewAction() {
            super(DataModel.getDefault().getCaption("NEW"), null);
        }

        /**
         * Moves the current available procedure into the assigned list: inserts a row copying ID,
         * number and name, with work point 0 and a sequence number from its position, then deletes
         * the source row.
         */
        public void actionPerformed(ActionEvent evt) {
            if (!ProductSubWorkProcedureFrame.this.selectedSwpSet.isOpen() || ProductSubWorkProcedureFrame.this.busy) {
                return;
            }

            try {
                ProductSubWorkProcedureFrame.this.selectedSwpSet.setEnableInsert(true);

                ProductSubWorkProcedureFrame.this.selectedSwpSet.insertRow(false);
                ProductSubWorkProcedureFrame.this.selectedSwpSet.setBigDecimal("SWP_ID",
                        ProductSubWorkProcedureFrame.this.availableSwpSet.getBigDecimal("SWP_ID"));
                ProductSubWorkProcedureFrame.this.selectedSwpSet.setString("SWP_NUM",
                        ProductSubWorkProcedureFrame.this.availableSwpSet.getString("SWP_NUM"));
                ProductSubWorkProcedureFrame.this.selectedSwpSet.setString("SWP_NAME",
                        ProductSubWorkProcedureFrame.this.availableSwpSet.getString("SWP_NAME"));
                ProductSubWorkProcedureFrame.this.selectedSwpSet.setBigDecimal("WORK_PNT", BigDecimal.ZERO); 
                // getRow() is the zero-based position of the new row, so a row at position 3 gets
                // SEQ_NUM 4.
                ProductSubWorkProcedureFrame.this.selectedSwpSet.setBigDecimal("SEQ_NUM",
                        new BigDecimal(ProductSubWorkProcedureFrame.this.selectedSwpSet.getRow() + 1));
                ProductSubWorkProcedureFrame.this.selectedSwpSet.post();
                
                ProductSubWorkProcedureFrame.this.selectedSwpSet.setEnableInsert(false);

                // Removing the source row keeps the moved procedure from showing in both lists.
                ProductSubWorkProcedureFrame.this.availableSwpSet.deleteRow();
            } catch (DataSetException ex) {
                // Errors go to the registered DataSetException listeners with the assigned table
                // as the component; with none registered the exception propagates.
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(ProductSubWorkProcedureFrame.this.selectedSwpSet,
                                    ProductSubWorkProcedureFrame.this.selectedSwpTable, ex));
                } else {
                    throw ex;
                }
            }
        }
    }

    private class SaveAction extends AbstractAction {
        public SaveAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON,
                        new ImageIcon(this.getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/save.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
        }

        public void actionPerformed(ActionEvent evt) {
            try {
                // Posts any row still being edited; if that fails the error is reported and
                // nothing is sent to the server.
                ProductSubWorkProcedureFrame.this.selectedSwpSet.post();
            } catch (DataSetException ex) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(ProductSubWorkProcedureFrame.this.selectedSwpSet, null, ex));
                } else {
                    throw ex;
                }

                return;
            }

            // Sends the assigned list's changes for the current product class in one flush call.
            class FlushWorker implements WireWorker.Worker {
                public Object work() throws Throwable {
                	// The class ID is read from prodClsSet's current row when the worker runs.
                	BigDecimal PROD_CLS_ID = ProductSubWorkProcedureFrame.this.prodClsSet
                    .getBigDecimal("PROD_CLS_ID");
                	
                    DeltaRecordSet swpRecords = new DeltaRecordSet();
                    DataSetHelper.saveToDeltaRecordSet(ProductSubWorkProcedureFrame.this.selectedSwpSet,
                            swpRecords, true, false);

                    VariantHolder operationDesc = new VariantHolder();

                    ProductSubWorkProcedure stub;
                    stub = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                            .newStub(ProductSubWorkProcedure.class);

                    // The server receives the class ID and the delta; a false return becomes a
                    // RemoteException carrying its description.
                    if (!stub.flush(PROD_CLS_ID, swpRecords, operationDesc)) {
                        throw new RemoteException((String) operationDesc.value);
                    }

                    return null;
                }
            }

            ProductSubWorkProcedureFrame.this.wireWorker.setWorker(new FlushWorker());

            // After a successful flush both lists' changes are marked resolved and merged, so the
            // saved state becomes the baseline that Cancel's reset returns to.
            class ThisHook implements WireWorker.Hook {
                public void hook(Object result) {
                    ProductSubWorkProcedureFrame.this.wireWorker.setHook(null);
                    ProductSubWorkProcedureFrame.this.wireWorker.setCorrector(null);
                    ProductSubWorkProcedureFrame.this.wireWorker.setResumer(null);

                    ProductSubWorkProcedureFrame.this.selectedSwpSet.resetPendingStatus(true);
                    ProviderHelp.endResolution(ProductSubWorkProcedureFrame.this.selectedSwpSet);
                    ProductSubWorkProcedureFrame.this.selectedSwpSet.mergeChanges(false);

                    ProductSubWorkProcedureFrame.this.availableSwpSet.resetPendingStatus(true);
                    ProviderHelp.endResolution(ProductSubWorkProcedureFrame.this.availableSwpSet);
                    ProductSubWorkProcedureFrame.this.availableSwpSet.mergeChanges(false);

                    modified = false;
                    updateControls();
                }
            }

            ProductSubWorkProcedureFrame.this.wireWorker.setHook(new ThisHook());
            ProductSubWorkProcedureFrame.this.wireWorker.start();
        }
    }

    private class DeleteAction extends AbstractAction {
        public DeleteAction() {
            super(DataModel.getDefault().getCaption("DELETE"), null);
        }

        /**
         * Reverse of NewAction: copies the current assigned procedure's ID, number and name back
         * into availableSwpSet, then deletes it from the assigned list with delete enabled only
         * around that call.
         */
        public void actionPerformed(ActionEvent evt) {
            // Does nothing on an empty assigned list, as there is no current row to move.
            if (!ProductSubWorkProcedureFrame.this.selectedSwpSet.isOpen() || ProductSubWorkProcedureFrame.this.selectedSwpSet.isEmpty() || ProductSubWorkProcedureFrame.this.busy) {
                return;
            }

            try {
                // The returned row carries no default work point, since availableSwpSet has no
                // such column.
                ProductSubWorkProcedureFrame.this.availableSwpSet.insertRow(false);
                ProductSubWorkProcedureFrame.this.availableSwpSet.setBigDecimal("SWP_ID",
                        ProductSubWorkProcedureFrame.this.selectedSwpSet.getBigDecimal("SWP_ID"));
                ProductSubWorkProcedureFrame.this.availableSwpSet.setString("SWP_NUM",
                        ProductSubWorkProcedureFrame.this.selectedSwpSet.getString("SWP_NUM"));
                ProductSubWorkProcedureFrame.this.availableSwpSet.setString("SWP_NAME",
                        ProductSubWorkProcedureFrame.this.selectedSwpSet.getString("SWP_NAME"));
                ProductSubWorkProcedureFrame.this.availableSwpSet.post();

                ProductSubWorkProcedureFrame.this.selectedSwpSet.setEnableDelete(true);
                ProductSubWorkProcedureFrame.this.selectedSwpSet.deleteRow();
                ProductSubWorkProcedureFrame.this.selectedSwpSet.setEnableDelete(false);
            } catch (DataSetException ex) {
                if (DataSetException.getExceptionListeners() != null) {
                    DataSetException.getExceptionListeners().dispatch(
                            new ExceptionEvent(ProductSubWorkProcedureFrame.this.selectedSwpSet,
                                    ProductSubWorkProcedureFrame.this.selectedSwpTable, ex));
                } else {
                    throw ex;
                }
            }
        }
    }

    private class CancelAction extends AbstractAction {
        public CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON,
                        new ImageIcon(this.getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/cancel.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
        }

        /**
         * Discards the current edit and rolls both lists back to their last merged state, the one
         * left by the last load or successful save.
         */
        public void actionPerformed(ActionEvent evt) {
            ProductSubWorkProcedureFrame.this.selectedSwpSet.cancel();
            ProductSubWorkProcedureFrame.this.selectedSwpSet.reset();
            ProductSubWorkProcedureFrame.this.availableSwpSet.reset();

            modified = false;
            updateControls();
        }
    }

    private class CloseAction extends AbstractAction {
        public CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);

            if (!Beans.isDesignTime()) {
                this.putValue(Action.SMALL_ICON,
                        new ImageIcon(this.getClass().getClassLoader().getResource(
                                "com/jalratro/workbench/resources/buttons/close.png")));
            }

            this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent evt) {
            // Goes through internalFrameClosing, so unsaved changes still prompt.
            ProductSubWorkProcedureFrame.this.fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    private class ProdClsDataSetNavigationListener implements NavigationListener {
        /**
         * Reloads the detail lists for the product class now under the cursor.
         */
        public void navigated(NavigationEvent evt) {
            // An empty class list returns before anything is cleared, leaving the detail lists as
            // they were.
            if (ProductSubWorkProcedureFrame.this.busy || ProductSubWorkProcedureFrame.this.prodClsSet.isEmpty()) {
                return;
            }

            // Both lists are cleared first, so a class with no usable ID shows empty lists.
            ProductSubWorkProcedureFrame.this.selectedSwpSet.empty();
            ProductSubWorkProcedureFrame.this.availableSwpSet.empty();

            BigDecimal PROD_CLS_ID = ProductSubWorkProcedureFrame.this.prodClsSet
                    .getBigDecimal("PROD_CLS_ID");

            // A null or negative ID stops here before any remote call; for example -1 leaves both
            // lists empty.
            if ((PROD_CLS_ID == null) || (PROD_CLS_ID.longValue() < 0l)) {
                return;
            }

            // Holds the ID taken at navigation time, so later cursor moves do not change the class
            // this worker asks for.
            class SwpListWorker implements WireWorker.Worker {
                private Object prodClsId;

                public SwpListWorker(Object prodClsId) {
                    this.prodClsId = prodClsId;
                }

                public Object work() throws Throwable {
                    BigDecimal PROD_CLS_ID = (BigDecimal) this.prodClsId;

                    VariantHolder operationDesc = new VariantHolder();
                    VariantHolder responseData = new VariantHolder();
                    responseData.value = new TransientRecordSet();

                    ProductSubWorkProcedure stub;
                    stub = new RMIProxy(Consumer.getDefaultConsumer().getSession())
                            .newStub(ProductSubWorkProcedure.class);

                    if (!stub.list(PROD_CLS_ID, responseData, operationDesc)) {
                        throw new RemoteException((String) operationDesc.value);
                    }

                    return responseData.value;
                }
            }

            ProductSubWorkProcedureFrame.this.wireWorker.setWorker(new SwpListWorker(PROD_CLS_ID));

            class ThisHook implements WireWorker.Hook {
                public void hook(Object result) {
                    ProductSubWorkProcedureFrame.this.wireWorker.setHook(null);

                    // Loading selectedSwpSet fires SwpDataSetLoadListener, which rebuilds
                    // availableSwpSet; a null result leaves both lists empty.
                    if (result != null) {
                        ProductSubWorkProcedureFrame.this.selectedSwpSet.empty();
                        DataSetHelper.loadFromRecordSet(ProductSubWorkProcedureFrame.this.selectedSwpSet,
                                (RecordSet) result);
                        modified = false;
                        updateControls();
                    }
                }
            }

            ProductSubWorkProcedureFrame.this.wireWorker.setHook(new ThisHook());
            ProductSubWorkProcedureFrame.this.wireWorker.start();
        }
    }

    private class SwpDataSetStoreListener implements StoreListener {
        /**
         * A store event on selectedSwpSet counts as no unsaved changes.
         */
        public void dataStored(StoreEvent evt) {
        	modified = false;
            updateControls();
        }
    }

    private class SwpDataSetLoadListener implements LoadListener {
        /**
         * Rebuilds availableSwpSet as every procedure in allSwpSet whose SWP_ID is not in
         * selectedSwpSet: with all = {1, 2, 3} and selected = {2}, available becomes {1, 3}.
         */
        public void dataLoaded(LoadEvent evt) {
            // Events on both sets are off during the rebuild, so the locate calls and inserts do
            // not notify listeners or bound tables row by row.
            ProductSubWorkProcedureFrame.this.selectedSwpSet.enableDataSetEvents(false);
            ProductSubWorkProcedureFrame.this.availableSwpSet.enableDataSetEvents(false);

            try {
                ProductSubWorkProcedureFrame.this.availableSwpSet.empty();

                // A DataRow holding only SWP_ID serves as the search value for locate.
                DataRow dataRow = new DataRow(ProductSubWorkProcedureFrame.this.selectedSwpSet,
                        "SWP_ID");

                for (ProductSubWorkProcedureFrame.this.allSwpSet
                        .first(); ProductSubWorkProcedureFrame.this.allSwpSet.inBounds(); ProductSubWorkProcedureFrame.this.allSwpSet
                        .next()) {
                    dataRow.setBigDecimal("SWP_ID", ProductSubWorkProcedureFrame.this.allSwpSet
                            .getBigDecimal("SWP_ID"));

                    // locate moves selectedSwpSet's cursor; the deferred step below sets it to the
                    // last row again.
                    if (!ProductSubWorkProcedureFrame.this.selectedSwpSet.locate(dataRow, Locate.FIRST)) {
                        ProductSubWorkProcedureFrame.this.availableSwpSet.insertRow(false);
                        ProductSubWorkProcedureFrame.this.availableSwpSet.setBigDecimal("SWP_ID",
                                ProductSubWorkProcedureFrame.this.allSwpSet.getBigDecimal("SWP_ID"));
                        ProductSubWorkProcedureFrame.this.availableSwpSet.setString("SWP_NUM",
                                ProductSubWorkProcedureFrame.this.allSwpSet.getString("SWP_NUM"));
                        ProductSubWorkProcedureFrame.this.availableSwpSet.setString("SWP_NAME",
                                ProductSubWorkProcedureFrame.this.allSwpSet.getString("SWP_NAME"));
                        ProductSubWorkProcedureFrame.this.availableSwpSet.post();
                    }
                }

                // Merging makes the rebuilt rows the baseline, so they are not pending changes and
                // Cancel's reset restores them.
                ProductSubWorkProcedureFrame.this.availableSwpSet.mergeChanges(true);
            } finally {
                // Re-enabled in finally so a failure during the rebuild does not leave both sets
                // without events.
                ProductSubWorkProcedureFrame.this.selectedSwpSet.enableDataSetEvents(true);
                ProductSubWorkProcedureFrame.this.availableSwpSet.enableDataSetEvents(true);
            }

            modified = false;
            updateControls();

            // Cursor moves wait until events are back on: the assigned list goes to its last row,
            // the available list to its first.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    if (!ProductSubWorkProcedureFrame.this.selectedSwpSet.isEmpty()) {
                        ProductSubWorkProcedureFrame.this.selectedSwpSet.last();
                    }

                    if (!ProductSubWorkProcedureFrame.this.availableSwpSet.isEmpty()) {
                        ProductSubWorkProcedureFrame.this.availableSwpSet.first();
                    }
                }
            });
        }
    }

    /**
     * Attached only to selectedSwpSet: any insert, delete or change there marks the frame modified
     * and refreshes the buttons.
     */
    private class SwpDataSetEditListener extends EditAdapter {
        public SwpDataSetEditListener() {
        	
        }

        public void inserted(DataSet dataSet) {
        	modified = true;
            updateControls();
        }

        public void deleted(DataSet dataSet) {
        	modified = true;
            updateControls();
        }

        /**
         * modifying fires as an edit begins, so Save and Cancel enable before the row is posted.
         */
        public void modifying(DataSet dataSet) {
        	modified = true;
            updateControls();
        }
    }
}
