/*
 * Modal Swing dialog that edits which SAT records are assigned to one unit, identified by unitId.
 * When the window opens, a background worker fetches the unit header, the full SAT list and the
 * user's permissions. A hook on the event thread then fills the header fields and the right-hand
 * selectable data set, enables the provider and refreshes the left-hand selected data set, whose
 * load listener strips already-assigned rows from the selectable set. The arrow actions move rows
 * between the two data sets, which marks the dialog dirty. Save resolves the selected set's
 * changes through SatBean. The dirty flag and the permission flags feed refreshControls, which
 * sets the enabled state of the toolbar actions and arrow buttons.
 */
package com.jalratro.crosslink.product.config.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.LoadEvent;
import com.borland.dx.dataset.LoadListener;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.StoreEvent;
import com.borland.dx.dataset.StoreListener;
import com.jalratro.crosslink.product.config.intf.Sat;
import com.jalratro.crosslink.product.config.intf.UnitSat;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.DeltaRecordSetResolver;
import com.jalratro.workbench.clientdataset.DeltaRecordSetWriter;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.document.intf.SysUnit;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.math.BigDecimal;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

/**
 * Owns two StorageDataSets that share the SAT_ID and SAT_NAME column models, so DataRow.copyTo can
 * move a row between them. Only selectedDataSet is bound to the remote provider and resolver.
 */
public class UnitSatDialog extends JDialog {


    /**
     * Stays true until the first applyData, so the provider is enabled and the selected set is
     * refreshed only once.
     */
    private boolean firstLoad = true;
    /**
     * Both flags are filled by loadPermissions on the worker thread before the hook runs. canView
     * decides whether the dialog stays open after loading, and canModify gates save, cancel and
     * the four arrow buttons.
     */
    private boolean canView;
    private boolean canModify;

    private CloseAction closeAction = new CloseAction();
    private RefreshAction refreshAction = new RefreshAction();
    private SaveAction saveAction = new SaveAction();
    private CancelAction cancelAction = new CancelAction();
    private SelectOneAction selectOneAction = new SelectOneAction();
    private SelectAllAction selectAllAction = new SelectAllAction();
    private DelOneAction delOneAction = new DelOneAction();
    private DelAllAction delAllAction = new DelAllAction();

    /**
     * Shared by the initial load, the provider's reads and the resolver's writes, so hooks set on
     * it affect whichever job finishes next; that is why the load hook clears itself.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();
    /**
     * Acts as both reader and writer for the selected set: the provider calls its read and the
     * resolver calls its write.
     */
    private SatBean satBean = new SatBean();
    private RecordSetProvider recordSetProvider = new RecordSetProvider(satBean, wireWorker);
    private DeltaRecordSetResolver deltaResolver = new DeltaRecordSetResolver(satBean, wireWorker);

    /**
     * Rows currently assigned to the unit. It is loaded through recordSetProvider, saved through
     * deltaResolver, and its edit, store and load listeners maintain the dirty flag.
     */
    private StorageDataSet selectedDataSet;
    private JToolBar toolBar;
    private JButton closeButton;
    private JButton refreshButton;
    private JButton saveButton;
    private AbstractButton cancelButton;
    private JPanel mainPanel;
    /**
     * The full SAT list minus the rows present in selectedDataSet. It is filled from the second
     * record set of loadData and then pruned by removeListedRows.
     */
    private StorageDataSet selectableDataSet;
    private JPanel infoPanel;
    private JLabel domainCodeLabel;
    private JTextField unitCodeField;
    private JLabel domainNameLabel;
    private JTextComponent unitNameField;
    private JTabbedPane tabbedPane;
    private JComponent selectedPanel;
    private JPanel satTabPanel;
    private TableScrollPane selectedScrollPane;
    private JdbTable selectedTable;
    private JPanel selectedStatusPanel;
    private JLabel selectedCaptionLabel;
    private JLabel selectedRowCountLabel;
    private JPanel buttonPanel;
    private JPanel selectablePanel;
    private AbstractButton selectOneButton;
    private JButton selectAllButton;
    private AbstractButton delOneButton;
    private JPanel bottomPanel;
    private JLabel selectableRowCountLabel;
    private JLabel selectableCaptionLabel;
    private Container selectableStatusPanel;
    private JScrollPane selectableScrollPane;

    /**
     * Set true by the edit listener when rows are added to or deleted from selectedDataSet, and
     * set false after a store, a load or CancelAction; handleClose prompts only while it is true.
     */
    private boolean dirty = false;
    /**
     * Given by the caller, then replaced in applyData by the UNIT_ID read from the loaded unit
     * record; SatBean sends it with every list and flush call.
     */
    private BigDecimal unitId = null;
    private JButton delAllButton;
    private JdbTable selectableTable;

    /**
     * Shared setup for all three constructors, run after unitId is assigned.
     */
    private void initialize() {
        try {
            buildLayout();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // pack must follow buildLayout so that the preferred sizes of the built components,
        // including the table viewports, determine the dialog size.
        pack();

        // Register help key:
        HelpManager.getDefault().registerHelpKey(getRootPane(), this.getClass().getName());

        // getTitle here returns the caption set inside buildLayout, so this call must stay after
        // buildLayout. The worker uses bottomPanel together with the toolbar and main panel given
        // in the array.
        wireWorker.attachDesktop(getTitle(), 3, bottomPanel,
                                 new Component[] { toolBar, mainPanel });
    }

    /**
     * Builds a dialog with no owner, which JDialog's no-argument constructor makes modeless,
     * unlike the two owner-taking constructors below, which pass modal=true.
     */
    public UnitSatDialog(BigDecimal unitId) {
        super();
        this.unitId = unitId;
        initialize();
    }

    public UnitSatDialog(Frame parent, BigDecimal unitId) {
        super(parent, true);
        this.unitId = unitId;
        initialize();
    }

    public UnitSatDialog(Dialog parent, BigDecimal unitId) {
        super(parent, true);
        this.unitId = unitId;
        initialize();
    }

    /**
     * Opens the dialog for a unit, choosing an owner so that the dialog is modal over the nearest
     * enclosing window. parent must be non-null, because the fallback branch calls
     * parent.getParent().
     */
    public static void execute(Component parent, Object unitId) {
        UnitSatDialog dialog = null;

        // The cast throws ClassCastException if unitId is not a BigDecimal; a null passes through
        // unchanged.
        BigDecimal $unitId = (BigDecimal)unitId;

        if (parent instanceof Dialog) {
            dialog = new UnitSatDialog((Dialog)parent, $unitId);
        }
        else if (parent instanceof Frame) {
            dialog = new UnitSatDialog((Frame)parent, $unitId);
        }
        else {
            // Climbs the container chain from a plain component until it reaches a Dialog or
            // Frame. For example, a button inside a panel inside a JFrame resolves to the JFrame,
            // because JFrame extends Frame.
            Container container = parent.getParent();
            while (container != null &&
                   !(container instanceof Dialog) && !(container instanceof Frame)) {
                container = container.getParent();
            }
            if (container != null) {
                if (container instanceof Dialog) {
                    dialog = new UnitSatDialog((Dialog)container, $unitId);
                }
                else {
                    dialog = new UnitSatDialog((Frame)container, $unitId);
                }
            }
            else {
                // No window was found above parent, so the dialog is created without an owner and
                // is modeless.
                dialog = new UnitSatDialog($unitId);
            }
        }

        // For the modal variants, setVisible(true) blocks the caller until the dialog is disposed.
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /**
     * Runs on the worker thread from windowOpened. It returns a two-element array holding the unit
     * header record set at index 0 and the full SAT list at index 1, which applyData expects in
     * that order.
     */
    private Object loadData() throws RemoteException {
        RecordSet[] recordSets = new RecordSet[2];

        VariantHolder errorHolder = new VariantHolder();

        // Load system unit:
        VariantHolder recordSetHolder = new VariantHolder();
        // The remote get fills the holder's value, so a TransientRecordSet is placed there first
        // as the container for the result.
        recordSetHolder.value = new TransientRecordSet();
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
              newStub(SysUnit.class).get(unitId, recordSetHolder, errorHolder)) {
            // A false return aborts the whole load, and the worker does not reach loadPermissions.
            // The message is whatever text the server placed in errorHolder.
            throw new RemoteException((String)errorHolder.value);
        }
        recordSets[0] = (RecordSet)recordSetHolder.value;

        // Load ALL sats:
        recordSetHolder = new VariantHolder();
        recordSetHolder.value = new TransientRecordSet();
        // Passing null to list requests the SAT list without a filter, and that list becomes the
        // source for the selectable set.
        if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Sat.class).
            list(null, recordSetHolder, errorHolder)) {
            throw new RemoteException((String)errorHolder.value);
        }
        recordSets[1] = (RecordSet)recordSetHolder.value;

        return recordSets;
    }

    /**
     * Runs in the load hook on the event thread and unpacks the array from loadData by position.
     */
    private void applyData(Object result) {
        // Apply system unit:
        RecordSet recordSet = ((RecordSet[])result)[0];
        // An empty header result means the unit was not found, so the dialog stops the worker and
        // closes itself.
        if (recordSet.recordCount() > 0) {
            unitId = recordSet.getRecord(0).getField("UNIT_ID").getNumber();
            unitCodeField.setText(recordSet.getRecord(0).getField("UNIT_CODE").
                                  getString());
            unitNameField.setText(recordSet.getRecord(0).getField("UNIT_NAME").
                                  getString());
        }
        else {
            wireWorker.interrupt();
            dispose();
        }

        // Apply ALL sats:
        recordSet = ((RecordSet[])result)[1];
        if (recordSet != null) {
            // Copies the full list into the selectable set; the already-assigned rows are removed
            // later, when the selected set finishes loading.
            DataSetHelper.loadFromRecordSet(selectableDataSet, recordSet, false, null);
        }

        // First load?
        if (firstLoad) {
            // Enable record set provider:
            recordSetProvider.setEnabled(true);

            // Refresh selected data set:
            selectedDataSet.refresh();

            // Enabling the provider and then refreshing triggers a read through SatBean. Its
            // completion fires SelSatDataSetLoadListener, which prunes the selectable set.
            firstLoad = false;
        }
    }

    /**
     * Deletes from removedRowsHolderDataSet every row whose SAT_ID appears in listedRowsDataSet.
     * For example, if the listed set holds SAT_IDs 3 and 7 and the holder holds 1, 3, 5 and 7, the
     * holder ends up with 1 and 5. An empty listed set leaves the holder unchanged.
     */
    private void removeListedRows(
            StorageDataSet removedRowsHolderDataSet, StorageDataSet listedRowsDataSet) {
        removedRowsHolderDataSet.cancel();
        removedRowsHolderDataSet.reset();

        // A DataRow scoped to the SAT_ID column alone, so locate matches on that single column and
        // ignores SAT_NAME.
        DataRow dataRow = new DataRow(removedRowsHolderDataSet, "SAT_ID");

        // Walks the listed set from its first row, leaving its cursor moved when the loop ends.
        listedRowsDataSet.first();
        for (int i = 0; i < listedRowsDataSet.getRowCount(); i++) {
            dataRow.setString("SAT_ID", listedRowsDataSet.getString("SAT_ID"));
            // Locate.FIRST searches from the start of the holder, so only the first matching row
            // is deleted for each listed row.
            if (removedRowsHolderDataSet.locate(dataRow, Locate.FIRST)) {
                removedRowsHolderDataSet.deleteRow();
            }
            listedRowsDataSet.next();
        }

        // Posts the deletions so that they are applied before the dialog or the counts read the
        // holder.
        removedRowsHolderDataSet.post();

    }

    /**
     * Moves the row under the cursor of fromDataSet to the end of toDataSet. Because
     * selectedDataSet is one side of every move, its edit listener sees an added or deleted event
     * and marks the dialog dirty.
     */
    private void moveOneRow(DataSet fromDataSet, DataSet toDataSet) {
        // Copy data row at current position to temporary data row:
        DataRow dataRow = new DataRow(fromDataSet);
        // Built from toDataSet's own columns, so copyTo transfers values by column name into the
        // destination layout.
        DataRow dataRow1 = new DataRow(toDataSet);

        // On an empty source nothing moves, and the method only posts both sets.
        if (fromDataSet.getRowCount() > 0) {
            fromDataSet.getDataRow(dataRow);

            // Copy temporary data row to the new row of the destination data set:
            dataRow.copyTo(dataRow1);
            toDataSet.addRow(dataRow1);
            // Puts the destination cursor on the row just added, which highlights it in the table.
            toDataSet.last();

            // Delete current row of the source data set:
            fromDataSet.deleteRow();
        }

        fromDataSet.post();
        toDataSet.post();
    }

    /**
     * Takes the row count before the loop because each moveOneRow deletes a row from the source.
     * The loop starts at the first row and makes rowCount calls to moveOneRow.
     */
    private void moveAllRows(DataSet fromDataSet, DataSet toDataSet) {
        // Get row count of the source data set:
        int rowCount = fromDataSet.getRowCount();
        if (rowCount > 0) {
            fromDataSet.first();
            for (int i = 0; i < rowCount; i++) {
                moveOneRow(fromDataSet, toDataSet);
                fromDataSet.next();
            }
        }

    }

    /**
     * Every change of the dirty flag immediately re-evaluates the enabled state of every control.
     */
    private void setDirty(boolean dirty) {
        this.dirty = dirty;
        refreshControls();
    }

    private boolean isDirty() {
        return dirty;
    }

    /**
     * Runs on the worker thread after loadData. The two checks query the UNIT_SAT_VIEW and
     * UNIT_SAT_MODIFY permissions.
     */
    private void loadPermissions() throws Exception {
        VariantHolder errorHolder = new VariantHolder();

        canView = SysUserPaHelper.validate(null, "UNIT_SAT_VIEW",
                                           Global.UNKNOWN_ID, errorHolder);
        canModify = SysUserPaHelper.validate(null, "UNIT_SAT_MODIFY",
                                             Global.UNKNOWN_ID, errorHolder);
    }

    /**
     * Each control receives two setEnabled calls, and the second one determines its final state.
     */
    private void refreshControls() {
        // The net result is that refresh is enabled only while there are no unsaved changes.
        refreshAction.setEnabled(isDirty() ? true : false);
        refreshAction.setEnabled(isDirty() ? false : true);
        // The net result is that save and cancel are enabled only when the dialog is dirty and
        // canModify is true. For example, dirty with canModify false leaves both disabled.
        saveAction.setEnabled(isDirty() ? (canModify ? false : true) : true);
        saveAction.setEnabled(isDirty() ? (canModify ? true : false) : false);
        cancelAction.setEnabled(isDirty() ? (canModify ? false : true) : true);
        cancelAction.setEnabled(isDirty() ? (canModify ? true : false) : false);
        selectOneButton.
                setEnabled(selectableDataSet.getRowCount() <= 0 ? true : (canModify ? false : true));
        selectAllButton.
                setEnabled(selectableDataSet.getRowCount() <= 0 ? true : (canModify ? false : true));
        delOneButton.
                setEnabled(selectedDataSet.getRowCount() <= 0 ? true : (canModify ? false : true));
        delAllButton.
                setEnabled(selectedDataSet.getRowCount() <= 0 ? true : (canModify ? false : true));
        // The net result is that each select button needs rows in the selectable set and each
        // delete button needs rows in the selected set, and both also need canModify.
        selectOneButton.
                setEnabled(selectableDataSet.getRowCount() > 0 ? (canModify ? true : false) : false);
        selectAllButton.
                setEnabled(selectableDataSet.getRowCount() > 0 ? (canModify ? true : false) : false);
        delOneButton.
                setEnabled(selectedDataSet.getRowCount() > 0 ? (canModify ? true : false) : false);
        delAllButton.
                setEnabled(selectedDataSet.getRowCount() > 0 ? (canModify ? true : false) : false);

        // Labels
        selectedRowCountLabel.
                setText(Integer.toString(selectedDataSet.getRowCount()));
        // Both counts are read on every refresh, so they follow each move, load, cancel and save.
        selectableRowCountLabel.
                setText(Integer.toString(selectableDataSet.getRowCount()));
    }

    /**
     * Shared by the Close action and the window-closing event, because the default close operation
     * is DO_NOTHING_ON_CLOSE.
     */
    private void handleClose() {
        if (isDirty()) {
            // Yes saves and then closes, No discards the changes and closes, and Cancel or
            // dismissing the prompt keeps the dialog open.
            switch (JOptionPane.showConfirmDialog(this, DataModel.getDefault().getSentence("MSG_EXIT_WITHOUT_SAVING_PROMPT"),
                                                  getTitle(), javax.swing.JOptionPane.YES_NO_CANCEL_OPTION, javax.swing.JOptionPane.QUESTION_MESSAGE)) {
            case javax.swing.JOptionPane.YES_OPTION:
                saveAction.actionPerformed(new ActionEvent(saveAction,
                                                           0,
                        (String)saveAction.getValue(AbstractAction.
                        ACTION_COMMAND_KEY)));
                // Dispose is deferred to a hook so that the dialog closes when the worker finishes
                // the save started above. The hook removes itself first, so it fires only once.
                wireWorker.setHook(new WireWorker.Hook() {
                    public void hook(Object result) {
                        wireWorker.setHook(null);
                        dispose();
                    }
                });
                break;

            case javax.swing.JOptionPane.NO_OPTION:
                // Stops any running worker job before disposing, so no hook runs against a
                // disposed dialog.
                wireWorker.interrupt();
                dispose();
                break;

            case javax.swing.JOptionPane.CANCEL_OPTION:
                break;

            default:
                break;
            }
        }
        else {
            wireWorker.interrupt();
            dispose();
        }
    }

    /**
     * Builds the data sets before any component, because the tables bind to them. It also sets the
     * title that initialize later passes to the worker.
     */
    private void buildLayout() throws Exception {
        selectedDataSet = new StorageDataSet();
        selectedDataSet.addEditListener(new SelSatDataSetEditListener());
        selectedDataSet.addStoreListener(new SelSatDataSetStoreListener());
        selectedDataSet.addLoadListener(new SelSatDataSetLoadListener());
        // The provider and resolver make selectedDataSet the remotely backed set, while
        // selectableDataSet is filled only by applyData and by row moves.
        selectedDataSet.setProvider(recordSetProvider);
        selectedDataSet.setResolver(deltaResolver);
        // Both columns of the selected set are non-editable, so the user changes the assignment
        // only through the arrow buttons and not by typing in the table.
        Column selectedSatIdColumn = new Column();
        selectedSatIdColumn.setModel("SAT.SAT_ID");
        selectedSatIdColumn.setEditable(false);
        Column selectedSatNameColumn = new Column();
        selectedSatNameColumn.setEditable(false);
        selectedSatNameColumn.setModel("SAT.SAT_NAME");
        selectedDataSet.
                setColumns(new Column[] { selectedSatIdColumn, selectedSatNameColumn });

        // Uses the same SAT.SAT_ID and SAT.SAT_NAME column models as the selected set, which
        // moveOneRow relies on when it copies rows between them.
        selectableDataSet = new StorageDataSet();
        Column selectableSatIdColumn = new Column();
        selectableSatIdColumn.setModel("SAT.SAT_ID");
        Column selectableSatNameColumn = new Column();
        selectableSatNameColumn.setModel("SAT.SAT_NAME");
        selectableDataSet.
                setColumns(new Column[] { selectableSatIdColumn, selectableSatNameColumn });
        selectableDataSet.setEditable(false);

        setTitle(DataModel.getDefault().getCaption("UNIT_SAT"));
        setResizable(true);
        // Closing via the window frame does nothing by itself; ThisDialogListener routes it to
        // handleClose, so the dirty prompt cannot be bypassed.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new ThisDialogListener());

        toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
        getContentPane().add(toolBar, BorderLayout.NORTH);

        closeButton = new JButton();
        toolBar.add(closeButton);

        closeButton.setAction(closeAction);
        // Setting the action also sets the button text, so the text is cleared afterwards to leave
        // an icon-only toolbar button; the same step follows for the other toolbar buttons.
        closeButton.setText("");
        toolBar.addSeparator();

        refreshButton = new JButton();
        toolBar.add(refreshButton);

        refreshButton.setAction(refreshAction);
        refreshButton.setText("");
        toolBar.addSeparator();

        saveButton = new JButton();
        toolBar.add(saveButton);

        saveButton.setAction(saveAction);
        saveButton.setText("");

        cancelButton = new JButton();
        toolBar.add(cancelButton);

        cancelButton.setAction(cancelAction);
        cancelButton.setText("");

        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        infoPanel = new JPanel();
        infoPanel.setBorder(new TitledBorder(
                null, DataModel.getDefault().getCaption("INFO"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        GridBagLayout layout1 = new GridBagLayout();
        // The zero-width columns hold the label and field pairs, and the 5-pixel columns act as
        // spacers at the edges and between the two pairs.
        layout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        layout1.rowHeights = new int[] { 0, 5 };
        infoPanel.setLayout(layout1);
        mainPanel.add(infoPanel, BorderLayout.NORTH);

        domainCodeLabel = new JLabel();
        infoPanel.add(domainCodeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        domainCodeLabel.setText(DataModel.getDefault().getLabel("SYS_DOMAIN.DOMAIN_CODE"));

        unitCodeField = new JTextField();
        infoPanel.add(unitCodeField, new GridBagConstraints(2, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        unitCodeField.setEditable(false);

        domainNameLabel = new JLabel();
        infoPanel.add(domainNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        domainNameLabel.setText(DataModel.getDefault().getLabel("SYS_DOMAIN.DOMAIN_NAME"));

        unitNameField = new JTextField();
        infoPanel.add(unitNameField, new GridBagConstraints(5, 0, 1, 1, 2.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        unitNameField.setEditable(false);

        tabbedPane = new JTabbedPane();
        mainPanel.add(tabbedPane, BorderLayout.CENTER);

        satTabPanel = new JPanel();
        GridBagLayout layout = new GridBagLayout();
        layout.columnWidths = new int[] { 0, 5 };
        layout.rowHeights = new int[] { 5, 0 };
        satTabPanel.setLayout(layout);
        tabbedPane.addTab(DataModel.getDefault().getCaption("SAT"), null,
                          satTabPanel, null);

        selectedPanel = new JPanel();
        selectedPanel.setBorder(new TitledBorder(
                null, DataModel.getDefault().getCaption("SELECTED_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        selectedPanel.setLayout(new BorderLayout());
        satTabPanel.add(selectedPanel, new GridBagConstraints(0, 0, 1, 1, 1.0,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        selectedScrollPane = new TableScrollPane();
        selectedPanel.add(selectedScrollPane, BorderLayout.CENTER);
        selectedTable = new JdbTable();
        selectedTable.setName("selSatTable");
        selectedTable.
                setPreferredScrollableViewportSize(new Dimension(8 *
                selectedTable.getRowHeight(), 10 * selectedTable.getRowHeight()));
        selectedTable.setDataSet(selectedDataSet);
        selectedScrollPane.setViewportView(selectedTable);

        selectedStatusPanel = new JPanel();
        FlowLayout flowLayout1 = new FlowLayout();
        flowLayout1.setAlignment(FlowLayout.RIGHT);
        selectedStatusPanel.setLayout(flowLayout1);
        selectedPanel.add(selectedStatusPanel, BorderLayout.SOUTH);

        selectedCaptionLabel = new JLabel();
        selectedStatusPanel.add(selectedCaptionLabel);
        selectedCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));

        selectedRowCountLabel = new JLabel();
        selectedStatusPanel.add(selectedRowCountLabel);
        selectedRowCountLabel.setText("0");

        buttonPanel = new JPanel();
        GridBagLayout layout2 = new GridBagLayout();
        layout2.columnWidths = new int[] { 5, 0, 5 };
        // The buttons sit in rows 0, 2, 4 and 6, with 5-pixel spacer rows between them.
        layout2.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0 };
        buttonPanel.setLayout(layout2);
        satTabPanel.add(buttonPanel, new GridBagConstraints(1, 0, 1, 1, 0.0,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        selectOneButton = new JButton();
        // The selected panel is in grid column 0, this button panel in column 1 and the selectable
        // panel in column 2, so the arrow captions point toward the destination list.
        buttonPanel.add(selectOneButton, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        selectOneButton.setAction(selectOneAction);

        selectAllButton = new JButton();
        buttonPanel.add(selectAllButton, new GridBagConstraints(1, 2, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        selectAllButton.setAction(selectAllAction);

        delOneButton = new JButton();
        buttonPanel.add(delOneButton, new GridBagConstraints(1, 4, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
                0, 0, 0, 0), 0, 0));
        delOneButton.setAction(delOneAction);

        delAllButton = new JButton();
        buttonPanel.add(delAllButton, new GridBagConstraints(1, 6, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        delAllButton.setAction(delAllAction);

        selectablePanel = new JPanel();
        selectablePanel.setBorder(new TitledBorder(
                null, DataModel.getDefault().getCaption("SELECTABLE_LIST"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        selectablePanel.setLayout(new BorderLayout());
        satTabPanel.add(selectablePanel, new GridBagConstraints(2, 0, 1, 1,
                1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        selectableScrollPane = new TableScrollPane();
        selectablePanel.add(selectableScrollPane, BorderLayout.CENTER);
        selectableTable = new JdbTable();
        selectableTable.setName("unselSatTable");
        selectableTable.
                setPreferredScrollableViewportSize(new Dimension(8 *
                selectableTable.getRowHeight(), 10 *
                 selectableTable.getRowHeight()));
        selectableTable.setDataSet(selectableDataSet);
        selectableScrollPane.setViewportView(selectableTable);

        selectableStatusPanel = new JPanel();
        FlowLayout layout4 = new FlowLayout();
        layout4.setAlignment(FlowLayout.RIGHT);
        selectableStatusPanel.setLayout(layout4);
        selectablePanel.add(selectableStatusPanel, BorderLayout.SOUTH);

        selectableCaptionLabel = new JLabel();
        selectableStatusPanel.add(selectableCaptionLabel);
        selectableCaptionLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));

        selectableRowCountLabel = new JLabel();
        selectableStatusPanel.add(selectableRowCountLabel);
        selectableRowCountLabel.setText("0");

        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        mainPanel.add(bottomPanel, BorderLayout.SOUTH);

    }

    /**
     * "<" moves the current selectable row into the selected list on the left.
     */
    private class SelectOneAction extends AbstractAction {
        SelectOneAction() {
            super("<", null);
        }

        public void actionPerformed(ActionEvent e) {
            moveOneRow(selectableDataSet, selectedDataSet);
        }
    }

    private class SelectAllAction extends AbstractAction {
        SelectAllAction() {
            super("<<", null);
        }

        public void actionPerformed(ActionEvent e) {
            moveAllRows(selectableDataSet, selectedDataSet);
        }
    }

    /**
     * ">" moves the current selected row back into the selectable list on the right.
     */
    private class DelOneAction extends AbstractAction {
        DelOneAction() {
            super(">", null);
        }

        public void actionPerformed(ActionEvent e) {
            moveOneRow(selectedDataSet, selectableDataSet);
        }
    }

    private class DelAllAction extends AbstractAction {
        DelAllAction() {
            super(">>", null);
        }

        public void actionPerformed(ActionEvent e) {
            moveAllRows(selectedDataSet, selectableDataSet);
        }
    }

    /**
     * Both events are also fired by moveOneRow, so any move involving the selected set marks the
     * dialog dirty.
     */
    private class SelSatDataSetEditListener extends EditAdapter {
        public void added(DataSet dataSet) {
            setDirty(true);
        }

        public void deleted(DataSet dataSet) {
            setDirty(true);
        }
    }

    /**
     * Discards the unsaved changes of the selected set and then re-prunes the selectable set
     * against what remains selected.
     */
    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
            // The icon resource is loaded only at run time and skipped inside a visual designer.
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(UnitSatDialog.class.getClassLoader().
                                       getResource(
                                               "com/jalratro/workbench/resources/buttons/cancel.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CANCEL"));
        }

        public void actionPerformed(ActionEvent e) {
            // Reset selected data set:
            selectedDataSet.cancel();
            selectedDataSet.reset();
            // Clears the per-row change status kept by the data set, so a later saveChanges has no
            // pending delta from the discarded edits.
            DataSetHelper.resetStatus(selectedDataSet);

            // Remove listed rows:
            removeListedRows(selectableDataSet, selectedDataSet);

            setDirty(false);
        }
    }

    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(UnitSatDialog.class.getClassLoader().
                                       getResource(
                                               "com/jalratro/workbench/resources/buttons/refresh.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REFRESH"));
        }

        public void actionPerformed(ActionEvent e) {
            // Reloads only the assigned rows through the provider, not the full SAT list. The load
            // listener then clears the dirty flag and prunes the selectable set again.
            selectedDataSet.refresh();
        }
    }

    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(UnitSatDialog.class.getClassLoader().
                                       getResource(
                                               "com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
        }

        public void actionPerformed(ActionEvent e) {
            handleClose();
        }
    }

    /**
     * Starts the load when the window first appears, so the dialog is visible while the worker
     * fetches the data.
     */
    private class ThisDialogListener extends WindowAdapter {
        @Override
        public void windowOpened(WindowEvent e) {
            // Runs off the event thread: the data is fetched first, then the permissions, and the
            // returned array is handed to the hook.
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    Object result = loadData();

                    loadPermissions();

                    return result;
                }
            });

            // The hook runs with the worker's result. It removes itself along with the corrector
            // and resumer, so later worker jobs such as refresh or save do not re-run this load
            // handling.
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object result) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);

                    boolean ok = true;

                    try {
                        applyData(result);
                    }
                    catch (Exception e) {
                        ok = false;
                        JOptionPane.showMessageDialog(UnitSatDialog.this,
                                                      ExceptionFormat.format(e),
                                                      getTitle(),
                                                      javax.swing.JOptionPane.ERROR_MESSAGE);
                    }

                    // The dialog closes if the user lacks view permission or if applying the data
                    // failed; otherwise the controls are enabled to match the permissions.
                    if (!canView || !ok) {
                        wireWorker.interrupt();
                        dispose();
                    }
                    else {
                        refreshControls();
                    }
                }
            });

            wireWorker.start();
        }

        @Override
        public void windowClosing(WindowEvent e) {
            handleClose();
        }
    }

    /**
     * Fired after saveChanges stores the delta, which returns the dialog to a clean state.
     */
    private class SelSatDataSetStoreListener implements StoreListener {
        public void dataStored(StoreEvent e) {
            setDirty(false);
        }
    }

    /**
     * saveChanges sends the delta of the selected set through deltaResolver to SatBean.write.
     */
    private class SaveAction extends AbstractAction {
        SaveAction() {
            super(DataModel.getDefault().getCaption("SAVE"), null);
            if (!Beans.isDesignTime()) {
                putValue(Action.SMALL_ICON,
                         new ImageIcon(UnitSatDialog.class.getClassLoader().
                                       getResource(
                                               "com/jalratro/workbench/resources/buttons/save.png")));
            }
            putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SAVE"));
        }

        public void actionPerformed(ActionEvent e) {
            selectedDataSet.saveChanges();
        }
    }

    /**
     * Fires after every provider load, both the first one from applyData and each refresh, and
     * keeps the selectable set free of rows that are already assigned.
     */
    private class SelSatDataSetLoadListener implements LoadListener {
        public void dataLoaded(LoadEvent e) {
            setDirty(false);

            removeListedRows(selectableDataSet, selectedDataSet);

            if (!selectableDataSet.isEmpty()) {
                // Go to first row:
                SwingUtilities.invokeLater(new Runnable() {
                    // Queued with invokeLater so that the cursor moves after the current load
                    // event has been handled.
                    public void run() {
                        selectableDataSet.first();
                    }
                });
            }
        }
    }

    /**
     * Performs the remote calls for the assigned rows of the current unitId. A false return from
     * the server call becomes a RemoteException that carries the server's error text.
     */
    private class SatBean implements RecordSetReader, DeltaRecordSetWriter {
        public RecordSet read() throws RemoteException {
            RecordSet result = null;

            VariantHolder recordSetHolder = new VariantHolder();
            recordSetHolder.value = new TransientRecordSet();

            VariantHolder errorHolder = new VariantHolder();

            // Lists only the SAT rows linked to unitId, so the provider fills the selected set
            // with the current assignment.
            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(UnitSat.class).
                list(unitId, recordSetHolder, errorHolder)) {
                throw new RemoteException((String)errorHolder.value);
            }
            result = (RecordSet)recordSetHolder.value;

            return result;
        }

        public DeltaRecordSet write(DeltaRecordSet deltaRecordSet)
                throws RemoteException {
            DeltaRecordSet result = null;

            VariantHolder deltaRecordSetHolder = new VariantHolder();
            deltaRecordSetHolder.value = new DeltaRecordSet();

            VariantHolder errorHolder = new VariantHolder();

            // Sends the collected inserts and deletes for unitId in a single flush call. The
            // holder initialized above receives the server's reply delta.
            if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(UnitSat.class).
                flush(unitId, deltaRecordSet, deltaRecordSetHolder, errorHolder)) {
                throw new RemoteException((String)errorHolder.value);
            }
            result = null;

            return result;
        }
    }


}
