/*
 * A modal dialog that lets the user pick one or more warehouse locations from a read-only table
 * filled by a remote list call. The static select method builds the dialog under the nearest
 * Dialog or Frame, copies in the warehouse id, a bound condition and the selection mode, then
 * blocks in setVisible until the dialog is disposed or hidden. It returns the records built by the
 * select action, or null when the dialog closes without a selection. Refresh runs a background
 * worker that calls Location.list with the bound condition and the filter tree, and a hook loads
 * the rows. Action enablement is recomputed by updateActionStates after loads, finds, worker
 * failures and resumes, and keyboard shortcuts come from a system parameter with built-in
 * defaults.
 */
package com.jalratro.crosslink.logistics.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.Locate;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.logistics.document.intf.Location;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class LocationSelectDialog extends JDialog {

    private JPanel listPanel;

    private DataSetFilterPanel filterPanel;

    private JdbTable listTable;

    private TableScrollPane tableScrollPane;

    private JPanel southPanel;

    private JPanel buttonPanel;

    private JPanel centerPanel;

    private JButton findNextButton;

    private JButton findButton;

    private JPanel spacerPanel;

    private JButton markAllButton;

    private JButton cancelButton;

    private JButton selectButton;

    /**
     * Read-only storage with four columns modeled on location and zone fields; refresh empties and
     * reloads it, and the table, find and select actions all read from it.
     */
    private StorageDataSet dataSet;

    /**
     * Runs the remote list call; it is attached to the dialog's panels only in the window-opened
     * handler, and its idle state keeps a second refresh from starting while one is running.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    /**
     * Stays Global.UNKNOWN_ID until select overwrites it; it is sent with every list call.
     */
    private BigDecimal warehouseId = Global.UNKNOWN_ID;

    /**
     * Fixed restriction sent as "bound" with every refresh; select loads it from the caller's tree
     * through marshal and unmarshal rather than keeping the caller's reference.
     */
    private ConditionTree boundCondition = new ConditionTree();

    /**
     * Null until the select action runs; select returns it, so cancel or closing the window yields
     * null.
     */
    private RecordSet result = null;

    /**
     * Decides the table's selection mode and whether mark all can be enabled.
     */
    private boolean multiSelect = false;

    private boolean refreshOnOpen = false;

    /**
     * Search key from the last find; null when no find has run or the find dialog was cancelled,
     * which keeps find next disabled.
     */
    private DataRow foundRow = null;

    private RefreshAction refreshAction = new RefreshAction();

    private SelectAction selectAction = new SelectAction();

    private CancelAction cancelAction = new CancelAction();

    private MarkAllAction markAllAction = new MarkAllAction();

    private FindAction findAction = new FindAction();

    private FindNextAction findNextAction = new FindNextAction();

    public LocationSelectDialog() {
        super();

        initialize();
    }

    public LocationSelectDialog(Dialog owner) {
        super(owner);

        initialize();
    }

    public LocationSelectDialog(Frame owner) {
        super(owner);

        initialize();
    }

    /**
     * initComponents must run first because loadConfig needs dataSet and filterPanel; the config
     * key is the class name with dots turned into slashes plus "#filterPanel", e.g.
     * "com/jalratro/crosslink/logistics/document/client/LocationSelectDialog#filterPanel".
     */
    private void initialize() {
        setBounds(0, 0, 600, 600);
        initComponents();

        filterPanel.loadConfig(
            dataSet, LocationSelectDialog.class.getName().replace('.', '/') + "#"
            + filterPanel.getName());

        // Enter triggers a refresh only when the filter panel shows its refresh button; otherwise
        // no default button is set.
        if (filterPanel.getRefreshButton().isVisible()) {
            filterPanel.getRefreshButton().setAction(refreshAction);
            getRootPane().setDefaultButton(filterPanel.getRefreshButton());
        }

        pack();

        // The parameter holds semicolon-separated command=key pairs: "SL=F5;ES=;XX" maps SL to F5,
        // while "ES=" (nothing after '=') and "XX" (no '=') are skipped. A later pair for the same
        // command overwrites an earlier one.
        String hotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
        Map<Object, Object> hotKeyMap = new HashMap<Object, Object>();

        if (hotKeys.length() > 0) {
            String[] hotKeyArray = hotKeys.split(";");
            for (String hotKeySet : hotKeyArray) {
                if ((hotKeySet.length() == 0) ||
                        (hotKeySet.indexOf('=') < 0) ||
                        (hotKeySet.indexOf('=') == (hotKeySet.length() - 1))) {
                    continue;
                }

                int equalSign = hotKeySet.indexOf('=');
                String key = hotKeySet.substring(0, equalSign);
                String value = hotKeySet.substring(equalSign + 1);
                hotKeyMap.put(key, value);
            }
        }

        // 0 - command; 1 - default key; 2 - action
        Object[][] predefinedHotkeys = new Object[][] {
                { "SL", "F9", selectAction }, {
                "ES", "ESC", cancelAction }, {
                "MA", "CTRL+A", markAllAction }, {
                "FD", "CTRL+F", findAction }, {
                "FN", "F3", findNextAction }
            };

        // Bindings go on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT so the keys work
        // whichever child inside the dialog has focus.
        InputMap contentPaneInputMap = ( (JComponent) getContentPane()).getInputMap(
            JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap contentPaneActionMap = ( (JComponent) getContentPane()).getActionMap();
        for (int i = 0; i < predefinedHotkeys.length; i++) {
            String command = (String) predefinedHotkeys[i][0];
            String customKey = (String) hotKeyMap.get(command);
            KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(customKey);
            // When a configured entry yields no key stroke, the command stays unbound; the default
            // key is built only when the parameter had no entry for that command.
            if (keyStroke == null) {
                if (customKey != null) {
                    continue;
                }

                keyStroke = KeyStrokeHelper.buildKeyStroke( (String) predefinedHotkeys[i][1]);
            }

            contentPaneInputMap.put(keyStroke, command);
            contentPaneActionMap.put(command, (Action) predefinedHotkeys[i][2]);
        }

        HelpManager.getDefault().registerHelpKey(getRootPane(), this.getClass().getName());

        // The worker is attached here, once the window exists, with the title, the south panel and
        // the center and button panels. The corrector and resumer both re-run updateActionStates,
        // so actions match the table after a failed or resumed load.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent ev) {
                wireWorker.attachDesktop(
                    getTitle(), 3, southPanel,
                    new Component[] {centerPanel, buttonPanel});
                wireWorker.setCorrector(new WireWorker.Corrector() {
                    public void correct(Throwable ex) {
                        updateActionStates();
                    }
                });
                wireWorker.setResumer(new WireWorker.Resumer() {
                    public void resume() {
                        updateActionStates();
                    }
                });

                // The refresh is posted with invokeLater so it runs after this open event returns;
                // without refreshOnOpen only the action states are computed, leaving select, mark
                // all and find disabled on the empty table.
                if (refreshOnOpen) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            refreshAction.actionPerformed(new ActionEvent(
                                refreshAction, 0,
                                (String) refreshAction.getValue(Action.ACTION_COMMAND_KEY)));
                        }
                    });
                }
                else {
                    updateActionStates();
                }
            }
        });
    }

    /**
     * Example: multiSelect false, 12 rows, one selected, no find yet gives select on, mark all
     * off, find on, find next off. In this class it runs after loads, finds, worker failures and
     * resumes, not on each selection change, so SelectAction checks the selection again.
     */
    private void updateActionStates() {
        // Select action:
        boolean selectState = (listTable.getSelectedRowCount() > 0);

        // Mark all action:
        boolean markAllState = multiSelect && (dataSet.getRowCount() > 0);

        // Find action:
        boolean findState = (dataSet.getRowCount() > 0);

        // Find next action:
        boolean findNextState = findState && (foundRow != null);

        selectAction.setEnabled(selectState);
        markAllAction.setEnabled(markAllState);
        findAction.setEnabled(findState);
        findNextAction.setEnabled(findNextState);
    }

    /**
     * A Dialog or Frame owner is used directly. Any other component is walked up its parents to
     * the first Dialog or Frame, and with none found the dialog has no owner. The owner must be
     * non-null, because the else branch calls getParent on it.
     */
    public static RecordSet select(Component owner, BigDecimal warehouseId,
                                   ConditionTree boundCondition, boolean multiSelect,
                                   boolean refreshOnOpen) {
        LocationSelectDialog dialog;

        if (owner instanceof Dialog) {
            dialog = new LocationSelectDialog((Dialog) owner);
        }
        else if (owner instanceof Frame) {
            dialog = new LocationSelectDialog((Frame) owner);
        }
        else {
            Container ancestor = owner.getParent();
            while ( (ancestor != null) && !(ancestor instanceof Dialog) &&
                   !(ancestor instanceof Frame)) {
                ancestor = ancestor.getParent();
            }

            if (ancestor != null) {
                if (ancestor instanceof Dialog) {
                    dialog = new LocationSelectDialog((Dialog) ancestor);
                }
                else {
                    dialog = new LocationSelectDialog((Frame) ancestor);
                }
            }
            else {
                dialog = new LocationSelectDialog();
            }
        }

        dialog.setLocationRelativeTo(owner);

        dialog.warehouseId = warehouseId;
        // Exposes the warehouse id to the filter panel under the variable name "WAREH_ID".
        dialog.filterPanel.getVariables().put("WAREH_ID", warehouseId);

        // With a null bound condition the dialog keeps its own empty tree.
        if (boundCondition != null) {
            dialog.boundCondition.unmarshal(boundCondition.marshal());
        }

        dialog.multiSelect = multiSelect;
        if (multiSelect) {
            dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }
        else {
            dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        // Reset before showing so the return value reflects only this showing.
        dialog.result = null;

        dialog.refreshOnOpen = refreshOnOpen;

        // The dialog is modal, so this call does not return until dispose or hide; result is then
        // read.
        dialog.setVisible(true);

        return dialog.result;
    }

    /**
     * The data set gets its columns and is opened before the table is bound to it. The title comes
     * from the "SELECT_OF" caption used as a MessageFormat pattern with the "WAREH_LOC" caption as
     * its argument.
     */
    private void initComponents() {
        dataSet = new StorageDataSet();
        dataSet.setReadOnly(true);

        Column loc_num = new Column();
        loc_num.setModel("WAREH_LOC.LOC_NUM");

        Column loc_name = new Column();
        loc_name.setModel("WAREH_LOC.LOC_NAME");

        Column zone_num = new Column();
        zone_num.setModel("WAREH_ZONE.ZONE_NUM");

        Column zone_name = new Column();
        zone_name.setModel("WAREH_ZONE.ZONE_NAME");

        dataSet.setColumns(new Column[] {loc_num, loc_name, zone_num, zone_name});

        dataSet.open();

        this.setModal(true);
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"),
                                           DataModel.getDefault().getCaption("WAREH_LOC")));

        centerPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        getContentPane().add(centerPanel, BorderLayout.CENTER);

        filterPanel = new DataSetFilterPanel();
        filterPanel.setName("filterPanel");
        filterPanel.setBorder(new TitledBorder(null,
            DataModel.getDefault().getCaption("SEARCH_CONDITIONS"),
            TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        centerPanel.add(filterPanel, BorderLayout.PAGE_START);

        listPanel = new JPanel();
        listPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LIST"),
                                             TitledBorder.DEFAULT_JUSTIFICATION,
                                             TitledBorder.DEFAULT_POSITION, null, null));
        listPanel.setLayout(new BorderLayout());
        centerPanel.add(listPanel, BorderLayout.CENTER);

        tableScrollPane = new TableScrollPane();
        listPanel.add(tableScrollPane, BorderLayout.CENTER);

        listTable = new JdbTable();
        listTable.setName("listTable");
        listTable.addMouseListener(new ListTableMouseListener());
        listTable.setEditable(false);
        listTable.setDataSet(dataSet);
        // Sizes the list to about 20 by 15 row heights, e.g. a row height of 16 gives 320 by 240
        // pixels.
        tableScrollPane.setPreferredSize(new Dimension(listTable.getRowHeight() * 20,
            listTable.getRowHeight() * 15));
        tableScrollPane.setViewportView(listTable);

        // Columns 5,0,5 pad the buttons on both sides, and the 5-pixel rows leave gaps between
        // them. Select sits in row 1 and cancel in row 3; the spacer in row 4 has weighty 1.0 and
        // takes the extra height, pushing mark all, find and find next (rows 5, 7, 9) toward the
        // bottom.
        buttonPanel = new JPanel();
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        gridBagLayout1.columnWidths = new int[] {5, 0, 5};
        gridBagLayout1.rowHeights = new int[] {5, 0, 5, 5, 5, 5, 5, 5, 5, 5, 5};
        buttonPanel.setLayout(gridBagLayout1);
        getContentPane().add(buttonPanel, BorderLayout.EAST);

        selectButton = new JButton();
        selectButton.setAction(selectAction);
        buttonPanel.add(selectButton,
                        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        buttonPanel.add(cancelButton,
                        new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

        spacerPanel = new JPanel();
        buttonPanel.add(spacerPanel,
                        new GridBagConstraints(1, 4, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                                               GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
                                               0, 0));

        markAllButton = new JButton();
        markAllButton.setAction(markAllAction);
        buttonPanel.add(markAllButton,
                        new GridBagConstraints(1, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

        findButton = new JButton();
        findButton.setAction(findAction);
        buttonPanel.add(findButton,
                        new GridBagConstraints(1, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

        findNextButton = new JButton();
        findNextButton.setAction(findNextAction);
        buttonPanel.add(findNextButton,
                        new GridBagConstraints(1, 9, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

        // Left empty here; it is handed to the wire worker when the window opens.
        southPanel = new JPanel();
        southPanel.setLayout(new BorderLayout());
        getContentPane().add(southPanel, BorderLayout.SOUTH);

    }

    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"), null);
        }

        public void actionPerformed(ActionEvent evt) {
            // The table is cleared before the idle check, so it is emptied even when the check
            // below returns without starting a load.
            dataSet.empty();

            Map<String, Object> listCriteria = new HashMap<String, Object>();
            // The remote list receives both conditions under the keys "bound" and "filter".
            listCriteria.put("bound", boundCondition);
            listCriteria.put("filter", filterPanel.buildFilterTree());

            if (!wireWorker.isIdle()) {
                return;
            }

            // Creates a Location stub over the default consumer's session. A true return from list
            // yields the record set placed in resultHolder, which starts as an empty
            // TransientRecordSet; false raises a RemoteException carrying the text list put into
            // messageHolder.
            class ListWorker implements WireWorker.Worker {
                private Object params;

                public ListWorker(Object criteria) {
                    params = criteria;
                }

                public Object work() throws Throwable {
                    VariantHolder resultHolder = new VariantHolder();
                    resultHolder.value = new TransientRecordSet();
                    VariantHolder messageHolder = new VariantHolder();
                    Location location = new RMIProxy(Consumer.getDefaultConsumer().
                        getSession()).newStub(Location.class);

                    if (location.list(warehouseId, params, resultHolder, messageHolder)) {
                        return resultHolder.value;
                    }
                    else {
                        throw new RemoteException((String) messageHolder.value);
                    }
                }
            }

            wireWorker.setWorker(new ListWorker(listCriteria));

            // The hook clears itself first so it handles only the load it was set for. It fills
            // dataSet from the returned record set, moves to the first row when there is one, then
            // recomputes the actions.
            class ListHook implements WireWorker.Hook {
                public void hook(Object result) {
                    wireWorker.setHook(null);

                    DataSetHelper.loadFromRecordSet(dataSet, (RecordSet) result, true, null);
                    if (!dataSet.isEmpty()) {
                        dataSet.first();
                    }

                    updateActionStates();
                }
            }

            wireWorker.setHook(new ListHook());

            wireWorker.start();
        }
    }

    /**
     * A record format "@" is built from the data set's metadata. Each selected table index is read
     * through one reused DataRow and appended as a record, in the order getSelectedRows returns.
     * Single selection therefore yields one record, multiple selection one per selected row.
     */
    private class SelectAction extends AbstractAction {
        SelectAction() {
            super(DataModel.getDefault().getCaption("SELECT"), null);
        }

        public void actionPerformed(ActionEvent evt) {
            if (listTable.getSelectedRow() < 0) {
                return;
            }

            RecordFormat fmt = new RecordFormat("@");
            DataSetHelper.saveMetaToRecordFormat(dataSet, fmt);
            result = new RecordSet(fmt);
            result.setTrace(false);

            DataRow row = new DataRow(dataSet);
            for (int index : listTable.getSelectedRows()) {
                listTable.getDataSet().getDataRow(index, row);
                Record rec = new Record(fmt);
                DataSetHelper.saveRowToRecord(row, rec);
                result.append(rec);
            }

            // Disposing ends the modal wait, so select returns the record set built above.
            dispose();
        }
    }

    /**
     * Closes without touching result, which stays null, so the caller of select gets null.
     */
    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        public void actionPerformed(ActionEvent evt) {
            dispose();
        }
    }

    /**
     * Selects every row. updateActionStates enables this only in multi-select mode, where the
     * table accepts more than one row.
     */
    private class MarkAllAction extends AbstractAction {
        MarkAllAction() {
            super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
        }

        public void actionPerformed(ActionEvent evt) {
            listTable.selectAll();
        }
    }

    /**
     * The find dialog returns a column name and a text, or null when cancelled. foundRow holds
     * only that column, and locate searches from the first row with a partial, case-insensitive
     * match, e.g. LOC_NUM with "a1" matches "A100". A cancel clears foundRow, which disables find
     * next.
     */
    private class FindAction extends AbstractAction {
        FindAction() {
            super(DataModel.getDefault().getCaption("SEARCH"), null);
        }

        public void actionPerformed(ActionEvent evt) {
            String[] columnIdAndValue = new LocationFindDialog(LocationSelectDialog.this).find();

            if (columnIdAndValue != null) {
                foundRow = new DataRow(dataSet, columnIdAndValue[0]);
                foundRow.setString(columnIdAndValue[0], columnIdAndValue[1]);
                dataSet.locate(foundRow, Locate.FIRST | Locate.PARTIAL | Locate.CASE_INSENSITIVE);
            }
            else {
                foundRow = null;
            }

            updateActionStates();
        }
    }

    /**
     * Continues from the current row with the key of the last find. It needs a non-null foundRow,
     * and updateActionStates disables this action otherwise, which also stops its key binding.
     */
    private class FindNextAction extends AbstractAction {
        FindNextAction() {
            super(DataModel.getDefault().getCaption("NEXT"), null);
        }

        public void actionPerformed(ActionEvent evt) {
            dataSet.locate(foundRow, Locate.NEXT | Locate.PARTIAL | Locate.CASE_INSENSITIVE);
        }
    }

    /**
     * A double click goes through the select button, so it does nothing while the select action is
     * disabled.
     */
    private class ListTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent ev) {
            if( (ev.getClickCount() >= 2) && selectButton.isEnabled()) {
                selectButton.doClick();
            }
        }
    }
}
