/*
 * Shows a modal dialog that lists the colors linked to one product class and hands the rows the
 * user picks back to the caller. The static select method builds the dialog under the nearest
 * Dialog or Frame owner, sets the product class and selection mode, then blocks in setVisible
 * until the dialog is disposed. On first open, a window listener starts a background worker:
 * fetchData reads the full color lookup and the linked colors through a remote service, and on
 * completion applyData loads them into the two data sets and the button states are refreshed.
 * SelectAction copies the selected table rows into selections before disposing, and select returns
 * that field.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataRow;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.document.intf.ProductColor;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.swing.JOptionPane;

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
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

/**
 * Modal picker listing the colors of one product class; select returns the chosen rows, or null
 * when the dialog is cancelled or closed.
 */
public class ColorInProductSelectDialog extends JDialog {
    /**
     * Set to false by the window listener on its first run, so the remote fetch is started at most
     * once per dialog instance.
     */
    private boolean firstOpen = true;
    /**
     * Configured and started in windowOpened; it calls fetchData through its worker and passes the
     * result to its hook, which calls applyData.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    /**
     * Written by select before the dialog is shown; updateButtonStates reads it to decide whether
     * Select All is enabled.
     */
    private boolean multiSelect = false;

    /**
     * Written only by SelectAction and read by select once the modal setVisible call returns; it
     * stays null unless Select completes.
     */
    protected RecordSet selections;

    /**
     * Read by fetchData, which runs after the window opens, so select must assign it before
     * setVisible or the filter is built from null.
     */
    private BigDecimal prodClsId;

    /**
     * Blocks until the dialog closes because it is modal; multiSelect chooses between single and
     * multiple row selection.
     */
    public static RecordSet select(Component owner,BigDecimal prodClsId, boolean multiSelect) {
        ColorInProductSelectDialog dialog;
        // Each branch picks the matching JDialog constructor, so the dialog is owned by a window
        // and stays in front of it.
        if (owner instanceof Dialog)
            dialog = new ColorInProductSelectDialog((Dialog) owner);
        else if (owner instanceof Frame)
            dialog = new ColorInProductSelectDialog((Frame) owner);
        else {
            // A component that is neither a Dialog nor a Frame is walked up its parents to find
            // one to own the dialog; with none found the dialog has no owner.
            Container c = owner.getParent();
            // For example, a button inside a panel inside a Frame stops at the Frame after two
            // steps up.
            while ((c != null)
                    && (!(c instanceof Dialog) && !(c instanceof Frame)))
                c = c.getParent();
            if (c != null) {
                if (c instanceof Dialog)
                    dialog = new ColorInProductSelectDialog((Dialog) c);
                else
                    dialog = new ColorInProductSelectDialog((Frame) c);
            } else
                dialog = new ColorInProductSelectDialog();
        }
        // Centres on the component the caller passed in, not on the owner window found by the walk
        // above.
        dialog.setLocationRelativeTo(owner);
        dialog.prodClsId = prodClsId;
        dialog.multiSelect = multiSelect;
        // The table's selection mode must match multiSelect, because SelectAction returns every
        // selected row.
        if(multiSelect)
        {
            dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }
        else
        {
            dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        // Cleared before showing so that closing without Select yields null.
        dialog.selections = null;
        // Because the dialog is modal, this call returns only after Cancel, Select or the window
        // close button disposes it.
        dialog.setVisible(true);
        // Either the rows copied by SelectAction, or null if the dialog closed any other way.
        return dialog.selections;
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Disposing without setting selections makes select return null.
            dispose();
        }
    }

    private CancelAction cancelAction = new CancelAction();

    private class SelectAllAction extends AbstractAction {
        SelectAllAction() {
            super(DataModel.getDefault().getCaption("SELECT_ALL"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Selects every table row; the action is enabled only in multi-select mode, so single
            // selection is not overridden through the button.
            listTable.selectAll();
        }
    }

    private SelectAllAction selectAllAction = new SelectAllAction();

    private class SelectAction extends AbstractAction {
        SelectAction() {
            super(DataModel.getDefault().getCaption("SELECT"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Nothing is returned when no row is selected; the dialog stays open.
            if (listTable.getSelectedRow() < 0)
                return;

            // The selection copies the list's metadata so each returned record keeps the same
            // columns as the table.
            RecordFormat format = new RecordFormat("@");
            // The format is rebuilt from listDataSet on each Select, so it follows whatever
            // columns initComponents defined.
            DataSetHelper.saveMetaToRecordFormat(listDataSet, format);
            selections = new RecordSet(format);
            selections.setTrace(false);
            // One DataRow buffer is reused; each pass copies its values into a new Record, so
            // appended records do not share state.
            DataRow row = new DataRow(listDataSet);
            // Selected indices are visited in table order; for example, selecting rows 0 and 2
            // appends two records in that order.
            for (int i : listTable.getSelectedRows()) {
                listTable.getDataSet().getDataRow(i, row);
                Record r = new Record(format);
                DataSetHelper.saveRowToRecord(row, r);
                selections.append(r);
            }

            // Disposing ends the modal wait in select, which then reads the selections just built.
            dispose();
        }
    }

    private SelectAction selectAction = new SelectAction();

    private JPanel southPanel;

    private JPanel spacerPanel;

    private JButton cancelButton;
    private StorageDataSet colorLookupSet;
    private StorageDataSet listDataSet;
    private JButton selectAllButton;
    private JdbTable listTable;
    private TableScrollPane scrollPane;
    private JButton selectButton;
    private JPanel listPanel;
    private JPanel buttonPanel;

    /**
     * Called after a fetch succeeds or fails; Select needs at least one selected row, whatever the
     * mode.
     */
    private void updateButtonStates() {
        boolean tableNotEmpty = listTable.getSelectedRowCount() > 0;
        // Select All is only offered in multi-select mode and when there are rows to select.
        boolean multiSelectEnabled = (multiSelect&&listDataSet.getRowCount()>0);

        selectAction.setEnabled(tableNotEmpty);
        selectAllAction.setEnabled(multiSelectEnabled);
    }

    /**
     * Builds the UI first because the bindings attach to the content pane and actions created
     * there.
     */
    private void initKeyBindings() {
        // The content pane and the Select and Cancel actions must exist before key strokes can be
        // mapped to them below.
        initComponents();
        // Sizes the window from the preferred sizes, including the row-height-based scroll pane
        // size.
        pack();

        // Calc key bindings.
        String defaultHotKeys = SysParameterHelper
                .getValue("DEFAULT_HOT_KEYS");
        // Maps parameter names such as SL to key stroke text.
        Map hotKeys = new HashMap();
        // The parameter is a semicolon-separated list of name=key pairs; pairs with no '=' or with
        // nothing after it are ignored.
        if (defaultHotKeys.length() > 0) {
            // Example: "SL=F5;ES=;X" yields SL mapped to F5, while "ES=" and "X" are skipped.
            for (String kv : defaultHotKeys.split(";")) {
                if (kv.length() == 0 || kv.indexOf('=') < 0
                        || kv.indexOf('=') == kv.length() - 1)
                    continue;
                // Splitting at the first '=' means "A=B=C" gives key A and value "B=C".
                int eq = kv.indexOf('=');
                String key = kv.substring(0, eq);
                String value = kv.substring(eq + 1);
                hotKeys.put(key, value);
            }
        }

        // SL and ES are the parameter names for Select and Cancel; F9 and ESC apply when the
        // parameter gives nothing for them.
        String[] actionNames = new String[] { "SL", "ES" };
        String[] defaultKeyStrokes = new String[] { "F9", "ESC" };
        Action[] actions = new Action[] { selectAction, cancelAction };
        // Keys mapped here fire while focus is anywhere inside the content pane, such as in the
        // table.
        InputMap inputMap = ((JComponent) getContentPane())
                .getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = ((JComponent) getContentPane()).getActionMap();
        for (int i = 0; i < actionNames.length; ++i) {
            String an = actionNames[i];
            String ks = (String) hotKeys.get(an);
            // When the parameter has no entry for this name, ks is null; if that produces no key
            // stroke, the default from defaultKeyStrokes is used.
            KeyStroke key = KeyStrokeHelper.buildKeyStroke(ks);
            if (key == null) {
                // A configured but invalid key stroke leaves the action unbound.
                if (ks != null)
                    continue;
                key = KeyStrokeHelper.buildKeyStroke(defaultKeyStrokes[i]);
            }
            // The action name is the shared key that links the input map entry to the action map
            // entry.
            inputMap.put(key, an);
            actionMap.put(an, actions[i]);
        }

        // Help is keyed by this class's fully qualified name.
        HelpManager.getDefault().registerHelpKey(this.getRootPane(),
                this.getClass().getName());
    }

    /**
     * Every constructor calls initKeyBindings, which also builds the components, so select can set
     * the table's selection mode right after construction.
     */
    public ColorInProductSelectDialog() {
        super();
        initKeyBindings();
    }

    public ColorInProductSelectDialog(Dialog owner) {
        super(owner);
        initKeyBindings();
    }

    public ColorInProductSelectDialog(Frame owner) {
        super(owner);
        initKeyBindings();
    }

    private void initComponents() {
        // Holds every color and serves only as the lookup source for the code and name columns;
        // applyData fills it from element 0 of the fetched data.
        this.colorLookupSet = new StorageDataSet();
        this.listDataSet = new StorageDataSet();
        Column column0 = new Column();
        // The id column is hidden; code and name columns are looked up from colorLookupSet by
        // COLOR_ID.
        column0.setVisible(0);
        column0.setModel("COLOR.COLOR_ID");
        Column column1 = new Column();
        column1.setPickList(new PickListDescriptor(colorLookupSet,
                new String[] { "COLOR_ID" },
                new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" },
                "COLOR_CODE", true));
        column1.setCalcType(3);
        column1.setModel("COLOR.COLOR_CODE");
        Column column2 = new Column();
        column2.setPickList(new PickListDescriptor(colorLookupSet,
                new String[] { "COLOR_ID" },
                new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" },
                "COLOR_NAME", true));
        column2.setCalcType(3);
        column2.setModel("COLOR.COLOR_NAME");
        // Columns are fixed in the order id, code, name, and SelectAction copies them in that
        // order into each returned record.
        listDataSet.setColumns(new Column[]{ column0, column1, column2 });
        // Opened empty here so the table can bind to it now; rows arrive later in applyData.
        listDataSet.open();
        {
            getContentPane().setLayout(new BorderLayout());
            // This listener starts the data load on the first open.
            addWindowListener(new ThisWindowListener());
            // Closing through the window's close button disposes the dialog and leaves selections
            // null, the same as Cancel.
            this
                    .setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
            setResizable(true);
            // Modality is what makes setVisible block inside select.
            setModal(true);
            setTitle(DataModel.getDefault().getCaption(
                    "COLOR_IN_PRODUCT_SELECT"));
            {
                buttonPanel = new JPanel();
                GridBagLayout buttonPanelLayout = new GridBagLayout();
                // Columns 0 and 2 and the even rows are 5-pixel gaps, so Select, Cancel and Select
                // All sit at grid rows 1, 3 and 5.
                buttonPanelLayout.columnWidths = new int[] { 5, 0, 5 };
                buttonPanelLayout.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5 };
                buttonPanel.setLayout(buttonPanelLayout);
                getContentPane().add(buttonPanel, BorderLayout.EAST);
                {
                    selectButton = new JButton();
                    selectButton.setAction(selectAction);
                    buttonPanel.add(selectButton, new GridBagConstraints(1, 1,
                            1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0,
                            0));
                }
                {
                    cancelButton = new JButton();
                    cancelButton.setAction(cancelAction);
                    buttonPanel.add(cancelButton, new GridBagConstraints(1, 3,
                            1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                            0));
                }
                {
                    spacerPanel = new JPanel();
                    // Its vertical weight of 1.0 takes up the spare height, pushing Select All to
                    // the bottom of the button column.
                    buttonPanel.add(spacerPanel, new GridBagConstraints(1, 4,
                            1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                            0));
                }
                {
                    selectAllButton = new JButton();
                    selectAllButton.setAction(selectAllAction);
                    buttonPanel.add(selectAllButton, new GridBagConstraints(1,
                            5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
                            0));
                }
            }
            {
                // Passed to wireWorker.attachDesktop as the only element of its component array.
                southPanel = new JPanel();
                southPanel.setLayout(new BorderLayout());
                getContentPane().add(southPanel, BorderLayout.SOUTH);
            }
            {
                listPanel = new JPanel();
                getContentPane().add(listPanel);
                listPanel
                        .setBorder(new TitledBorder(null, DataModel.getDefault()
                                .getCaption("LIST"),
                                TitledBorder.DEFAULT_JUSTIFICATION,
                                TitledBorder.DEFAULT_POSITION, null, null));
                listPanel.setLayout(new BorderLayout());
                {
                    scrollPane = new TableScrollPane();
                    listPanel.add(scrollPane);
                    {
                        listTable = new JdbTable();
                        listTable.setName("listTable");
                        listTable
                                .addMouseListener(new ListTableMouseListener());
                        listTable.setDataSet(listDataSet);
                        // Clicks only change the selection; a double click is handled by
                        // ListTableMouseListener.
                        listTable.setEditable(false);
                        // The viewport is sized from row height, about 15 rows wide and 10 rows
                        // tall.
                        scrollPane.setPreferredSize(new Dimension(
                                listTable.getRowHeight() * 15, listTable
                                        .getRowHeight() * 10));
                        scrollPane.setViewportView(listTable);
                    }
                }
            }
        }
    }

    /**
     * Runs off the event thread: element 0 is every color for lookup, element 1 the colors linked
     * to prodClsId.
     */
    private Object fetchData() throws Exception {
        // The result must keep this two-element layout, because applyData reads index 0 as the
        // lookup and index 1 as the list.
        RecordSet[] recordSet = new RecordSet[2];
        recordSet[0] = ColorHelper.getRecordSet();
        ConditionTree tree = new ConditionTree();
        tree.setRoot(new ConditionJointNode("AND"));
        // The single leaf under the AND root filters on PROD_CLS_ID equal to prodClsId.
        ConditionLeafNode cln = new ConditionLeafNode("PROD_CLS_ID",1,"=");
        cln.setNumber(prodClsId);
        tree.addChildLast(tree.getRoot(), cln);
        Map<String,ConditionTree> filter = new HashMap<String,ConditionTree>();
        // The service receives the condition tree under the key "filter".
        filter.put("filter",tree);
        
        VariantHolder recordHolder = new VariantHolder();
        // The holder starts with an empty TransientRecordSet, and its value is read back after the
        // call as the linked colors.
        recordHolder.value = new TransientRecordSet();
        VariantHolder messageHolder = new VariantHolder();
        // A new stub is created for each fetch from the session of the default consumer.
        ProductColor productColor = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(ProductColor.class);
        // A false result from the service becomes an exception so the worker reports the message
        // instead of applying data.
        if (!productColor.list(filter, recordHolder, messageHolder))
            throw new RemoteException((String) messageHolder.value);
        recordSet[1] = (RecordSet) recordHolder.value;
        return recordSet;
    }

    private void applyData(Object data) throws Exception {
        // The lookup set is loaded before the list so the calculated code and name columns
        // resolve.
        DataSetHelper.loadFromRecordSet(colorLookupSet, ((RecordSet[]) data)[0]);
        DataSetHelper.loadFromRecordSet(listDataSet, ((RecordSet[]) data)[1], true, null);
        if(!this.listDataSet.isEmpty())
        {
            // Moves the cursor to the first row only when data arrived, so an empty list is left
            // alone.
            listDataSet.first();
        }
    }

    private class ListTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Only a double click selects, and only when Select is enabled, which requires a
            // selected row.
            if (e.getClickCount() < 2)
                return;
            // doClick runs SelectAction, so a double click behaves exactly like pressing Select.
            if (selectButton.isEnabled())
                selectButton.doClick();
        }
    }

    private class ThisWindowListener extends WindowAdapter {
        @Override
        public void windowOpened(WindowEvent e) {
            // Loading happens once, on the first open, even if the window is reopened.
            if (!firstOpen)
                return;
            firstOpen = false;
            // The title and southPanel are handed to the worker before any handler is set.
            wireWorker.attachDesktop(getTitle(), 3,
                    getContentPane(), new Component[] { southPanel });
            wireWorker.setCorrector(new WireWorker.Corrector() {
                public void correct(Throwable cause) {
                    // Button states are refreshed after a failure so Select and Select All match
                    // whatever data is loaded.
                    updateButtonStates();
                }
            });
            wireWorker.setResumer(new WireWorker.Resumer() {
                public void resume() {
                    updateButtonStates();
                }
            });
            wireWorker.setHook(new WireWorker.Hook() {
                public void hook(Object data) {
                    try {
                        applyData(data);
                    } catch (Exception e) {
                        // An error while applying data is shown to the user, and the button states
                        // are still refreshed afterwards.
                        JOptionPane.showMessageDialog(ColorInProductSelectDialog.this, ExceptionFormat
                                .format(e), getTitle(),
                                0);
                    }
                    updateButtonStates();
                }
            });
            // The worker returns fetchData's two record sets, which the hook passes to applyData.
            wireWorker.setWorker(new WireWorker.Worker() {
                public Object work() throws Throwable {
                    return fetchData();
                }
            });
            // Started only after the corrector, resumer, hook and worker are set, so every outcome
            // reaches a handler.
            wireWorker.start();
        }

    }

}
