/*
 * A modal dialog that lets the user pick one or more area records from a tree, with the areas
 * fetched through a remote Area stub for one area type at a time. The static select method creates
 * the dialog under the nearest Dialog or Frame, sets the starting type and the selection mode, and
 * blocks until the dialog is disposed. It then returns whatever SelectAction stored in
 * selectedRecords. Opening the window starts loadAreas, whose background work fetches the type
 * list and the type's areas, and whose hook refills the type combo and rebuilds the tree through
 * populateTree. The find, mark-all and select actions share the tree, nodeMap, areaRecords and
 * findCriteria, so the tree must be rebuilt before they act on newly loaded data.
 */
package com.jalratro.crosslink.config.client;

import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.config.intf.Area;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.CheckTreeManager;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * 区域选择对话框。
 */
public class AreaSelectDialog extends JDialog {
    // Actions
    private Action refreshAction = new RefreshAction();
    private Action selectAction = new SelectAction();
    private Action cancelAction = new CancelAction();
    private Action markAllAction = new MarkAllAction();
    private Action findAction = new FindAction();
    private Action findNextAction = new FindNextAction();
    // Components
    private JPanel mainPanel;

    private JPanel filterPanel;

    private JLabel areaTypeLabel;

    private JComboBox areaTypeCombo;

    private JPanel spacerPanel;

    private JButton refreshButton;

    private JPanel areaDetailPanel;

    private JScrollPane treeScrollPane;

    private JTree areaTree;

    private JPanel buttonPanel;

    private JButton selectButton;

    private JButton cancelButton;

    private JPanel buttonSpacer;

    private JButton markAllButton;

    private JButton findButton;

    private JButton findNextButton;

    private JPanel bottomPanel;

    // Models
    private RecordSet typeRecords = null;
    /**
     * Detail records of the current area type, replaced only when a load returns a set.
     * FindNextAction scans it by record index, so its order is the search order, and SelectAction
     * copies records out of it.
     */
    private RecordSet areaRecords = null;

    // Workers
    private VisibleWireWorker visibleWorker = new VisibleWireWorker();

    // Others
    private String defaultAreaType = null;

    /**
     * Set by select() after construction but before the window opens, so the first load and
     * populateTree already see the final value.
     */
    private boolean multiSelect = false; // 是否允许多选。默认false为单选。

    /**
     * Raised by the load hook while it sets the combo index itself, so AreaTypeComboItemListener
     * does not start a second load for that change.
     */
    private boolean updatingCombo = false; // 是否正在改变明细列表下拉框的值。

    /**
     * Created only by select() and only when multiSelect is true; MarkAllAction and SelectAction
     * use it only in that mode.
     */
    private CheckTreeManager checkTreeManager = null; // 树控件管理器

    // Output
    private RecordSet selectedRecords = null; // 选中的区域记录

    // Finding
    private String[] findCriteria = null;

    /**
     * 要维护和快速检索【区域代码】与其节点之间的关系。
     */
    private HashMap<String, DefaultMutableTreeNode> nodeMap = new HashMap<String, DefaultMutableTreeNode>();

    /**
     * Construct an <code>AreaSelectDialog</code>.
     */
    public AreaSelectDialog() {
        initialize();
    }

    /**
     * Construct an <code>AreaSelectDialog</code> with a dialog owner.
     */
    public AreaSelectDialog(Dialog owner) {
        super(owner);
        initialize();
    }

    /**
     * Construct an <code>AreaSelectDialog</code> with a frame owner.
     */
    public AreaSelectDialog(Frame owner) {
        super(owner);
        initialize();
    }

    /**
     * Builds the widgets, gives the tree an empty model and binds the five hot keys. The first
     * data load is deferred to windowOpened, so that it runs after the dialog is shown.
     */
    private void initialize() {
        // Exceptions from building the widgets are printed, and construction continues.
        try {
            buildComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null root means the tree shows nothing until populateTree installs a real model; the
        // true flag makes a node's leaf status follow its allowsChildren setting.
        areaTree.setModel(new DefaultTreeModel(null, true));
        
        pack();

        // DEFAULT_HOT_KEYS is a semicolon list of CODE=KEYSTROKE pairs, split at the first '='.
        // For example, "SL=F8;FD=" yields only SL mapped to F8, because entries that are empty,
        // lack '=' or end with '=' are skipped.
        String hotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
        HashMap<String, String> hotKeyMap = new HashMap<String, String>();
        if (hotKeys.length() > 0) {
            for (String s : hotKeys.split(";")) {
                if (s.length() == 0
                        || s.indexOf('=') < 0
                        || s.indexOf('=') == s.length() - 1) {
                    continue;
                }

                int p = s.indexOf('=');

                hotKeyMap.put(s.substring(0, p), s.substring(p + 1));
            }
        }

        // Three parallel arrays, matched by index: the action-map key, its built-in keystroke and
        // the action it runs.
        String[] defaultHotKeys = new String[] { "SL", "ES", "MA", "FD", "FN" };
        String[] defaultKeyStrokes = new String[] { "F9", "ESC", "CTRL+A",
                "CTRL+F", "F3" };
        Action[] actions = new Action[] { selectAction, cancelAction,
                markAllAction, findAction, findNextAction };

        // Bindings go on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they fire
        // while focus is anywhere inside the dialog's content.
        InputMap im = ((JComponent) getContentPane())
                .getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap am = ((JComponent) getContentPane()).getActionMap();
        for (int i = 0; i < defaultHotKeys.length; i++) {
            String hotKey = defaultHotKeys[i];

            String keyStroke = hotKeyMap.get(hotKey);
            KeyStroke ks = KeyStrokeHelper.buildKeyStroke(keyStroke);
            // When no keystroke is built, an absent entry falls back to the built-in default,
            // while a present but unusable entry leaves that action with no hot key.
            if (ks == null) {
                if (keyStroke != null) {
                    continue;
                } else {
                    ks = KeyStrokeHelper.buildKeyStroke(defaultKeyStrokes[i]);
                }
            }

            im.put(ks, hotKey);
            am.put(hotKey, actions[i]);
        }

        // 注册帮助热键到根面板上
        HelpManager.getDefault().registerHelpKey(getRootPane(),
                this.getClass().getName());

        // Replaces the packed size with a fixed 500 by 500; select() later moves the dialog with
        // setLocationRelativeTo.
        setBounds(0, 0, 500, 500);
        
        // Pressing Enter in the dialog triggers Refresh, not Select.
        getRootPane().setDefaultButton(refreshButton);

        // The load waits for windowOpened, which runs after select() has set defaultAreaType and
        // multiSelect; loading in the constructor would use their initial values instead.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowOpened(WindowEvent e) {
                visibleWorker.attachDesktop(AreaSelectDialog.this.getTitle(),
                        3, bottomPanel,
                        new Component[] { mainPanel, buttonPanel });

                // reload is true, so the type list and the combo are filled as well as the tree.
                loadAreas(true);
            }
        });
    }

    /**
     * Creates and lays out the widgets: the filter row and the area tree in mainPanel at the
     * center, the command buttons to the east and bottomPanel to the south. All captions come from
     * DataModel.
     */
    private void buildComponents() throws Exception {

        //
        // AreaSelectDialog
        //
        setModal(true);
        // The title is the SELECT_OF pattern with the AREA caption filled into its placeholder.
        setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"), DataModel.getDefault().getCaption("AREA")));

        //
        // mainPanel
        //
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout());
        getContentPane().add(mainPanel, BorderLayout.CENTER);

        //
        // filterPanel
        //
        filterPanel = new JPanel();
        GridBagLayout filterPanelLayout = new GridBagLayout();
        // Columns 0, 3 and 5 give 5-pixel gaps around the label, combo, spacer and refresh button;
        // the spacer's weightx of 1.0 pushes the button to the right edge.
        filterPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5 };
        filterPanelLayout.rowHeights = new int[] { 0, 5 };
        filterPanel.setLayout(filterPanelLayout);
        filterPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("FILTER_CONDITIONS"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
        mainPanel.add(filterPanel, BorderLayout.NORTH);

        //
        // areaTypeLabel
        //
        areaTypeLabel = new JLabel();
        areaTypeLabel.setText(DataModel.getDefault().getLabel("AREA.AREA_TYPE"));
        filterPanel.add(areaTypeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        //
        // areaTypeCombo
        //
        areaTypeCombo = new JComboBox();
        areaTypeCombo.addItemListener(new AreaTypeComboItemListener());
        // A prototype of fifteen 'A' characters fixes the combo's width, so it does not resize
        // with the item text.
        areaTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 15));
        filterPanel.add(areaTypeCombo, new GridBagConstraints(2, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        //
        // spacerPanel
        //
        spacerPanel = new JPanel();
        filterPanel.add(spacerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        //
        // refreshButton
        //
        refreshButton = new JButton();
        refreshButton.setAction(refreshAction);
        filterPanel.add(refreshButton, new GridBagConstraints(4, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        //
        // areaDetailPanel
        //
        areaDetailPanel = new JPanel();
        areaDetailPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("AREA_DTL"),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
        areaDetailPanel.setLayout(new BorderLayout());
        mainPanel.add(areaDetailPanel, BorderLayout.CENTER);

        //
        // treeScrollPane
        //
        treeScrollPane = new JScrollPane();
        areaDetailPanel.add(treeScrollPane, BorderLayout.CENTER);

        //
        // areaTree
        //
        areaTree = new JTree();
        areaTree.addMouseListener(new TreeMouseListener());
        areaTree.setVisibleRowCount(30);
        // The root is a placeholder with an empty code and label, so it is hidden and its children
        // appear as top-level rows.
        areaTree.setRootVisible(false);
        treeScrollPane.setViewportView(areaTree);

        //
        // buttonPanel
        //
        buttonPanel = new JPanel();
        GridBagLayout buttonPanelLayout = new GridBagLayout();
        buttonPanelLayout.columnWidths = new int[] { 5, 0, 5 };
        // Odd rows hold components and the 5-pixel rows are gaps. Row 4 has weighty 1.0, which
        // keeps Select and Cancel at the top and pushes Mark all, Find and Next to the bottom.
        buttonPanelLayout.rowHeights = new int[] { 5, 0, 5, 0, 0, 0, 5, 0, 5,
                0, 5 };
        buttonPanel.setLayout(buttonPanelLayout);
        getContentPane().add(buttonPanel, BorderLayout.EAST);

        //
        // selectButton
        //
        selectButton = new JButton();
        selectButton.setAction(selectAction);
        buttonPanel.add(selectButton, new GridBagConstraints(1, 1, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        //
        // cancelButton
        //
        cancelButton = new JButton();
        cancelButton.setAction(cancelAction);
        buttonPanel.add(cancelButton, new GridBagConstraints(1, 3, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        //
        // buttonSpacer
        //
        buttonSpacer = new JPanel();
        buttonPanel.add(buttonSpacer, new GridBagConstraints(1, 4, 1, 1, 0.0,
                1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        //
        // markAllButton
        //
        markAllButton = new JButton();
        markAllButton.setAction(markAllAction);
        buttonPanel.add(markAllButton, new GridBagConstraints(1, 5, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        //
        // findButton
        //
        findButton = new JButton();
        findButton.setAction(findAction);
        buttonPanel.add(findButton, new GridBagConstraints(1, 7, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        //
        // findNextButton
        //
        findNextButton = new JButton();
        findNextButton.setAction(findNextAction);
        buttonPanel.add(findNextButton, new GridBagConstraints(1, 9, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        //
        // bottomPanel
        //
        bottomPanel = new JPanel();
        bottomPanel.setLayout(new BorderLayout());
        getContentPane().add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
     * Runs the remote calls in the worker and applies the results in the hook. With reload true,
     * it also fetches all area types and chooses the type to show: the combo's current code if
     * that code is still in the list, otherwise defaultAreaType. With reload false, it uses the
     * combo's code as it stands and returns a null type set, so the hook leaves the combo alone.
     */
    private void loadAreas(final boolean reload) {
        visibleWorker.setWorker(new WireWorker.Worker() {
            public Object work() throws Throwable {
                VariantHolder results = new VariantHolder();
                VariantHolder message = new VariantHolder();
                Area area = new RMIProxy(Consumer.getDefaultConsumer()
                        .getSession()).newStub(Area.class);

                RecordSet typeRS = null; // 区域类型对应的表
                String areaType = areaTypeCombo.getSelectedItem() == null ? null
                        : (String) ((CodeValue) areaTypeCombo.getSelectedItem()).code; // 当前选中的区域类型
                if (reload) {
                    results.value = new TransientRecordSet();
                    // A false return from list turns the returned message into an exception, which
                    // ends the work.
                    if (!area.list(null, results, message)) {
                        throw new Exception((String) message.value);
                    }
                    typeRS = (RecordSet) results.value;

                    if (areaTypeCombo.getSelectedItem() != null
                            && typeRS.locate(
                                    0,
                                    "AREA_TYPE",
                                    (String) ((CodeValue) areaTypeCombo
                                            .getSelectedItem()).code, 0) >= 0) {
                        areaType = (String) ((CodeValue) areaTypeCombo
                                .getSelectedItem()).code;
                    } else {
                        areaType = defaultAreaType;
                    }
                }

                RecordSet resultRS = null;
                if (areaType != null && areaType.length() > 0) {
                    // get fills a two-element array, and only the second set, the area rows, is
                    // used.
                    results.value = new TransientRecordSet[] {
                            new TransientRecordSet(),
                            new TransientRecordSet() };
                    if (!area.get(areaType, results, message)) {
                        dispose();

                        throw new Exception((String) message.value);
                    }

                    resultRS = ((TransientRecordSet[]) results.value)[1];
                }

                // Index 0 is null unless reload was requested, and index 1 is null when no type
                // was chosen; the hook branches on these nulls.
                return new RecordSet[] { typeRS, resultRS };
            }
        });
        visibleWorker.setHook(new WireWorker.Hook() {
            public void hook(Object result) {
                visibleWorker.setHook(null);

                RecordSet typeRS = ((RecordSet[]) result)[0];
                RecordSet resultRS = ((RecordSet[]) result)[1];

                // 下拉框
                if (typeRS != null) {
                    typeRecords = typeRS; // 区域类型的结果集

                    // The type to restore is the current selection's code, or defaultAreaType when
                    // nothing is selected or the code is null.
                    String oldAreaType = null;
                    if (areaTypeCombo.getSelectedItem() != null) {
                        oldAreaType = (String) ((CodeValue) areaTypeCombo.getSelectedItem()).code;
                        if (oldAreaType == null) {
                            oldAreaType = defaultAreaType;
                        }
                    } else {
                        oldAreaType = defaultAreaType;
                    }

                    // Stays -1 when the old type is not in the new list, which leaves the combo
                    // with no selection.
                    int defaultIndex = -1;
                    Vector<CodeValue> items = new Vector<CodeValue>();
                    for (int i = 0; i < typeRecords.recordCount(); i++) {
                        CodeValue code = new CodeValue(
                                typeRecords.getRecord(i).getField("AREA_TYPE")
                                        .getString(), typeRecords.getRecord(i)
                                        .getField("DESCRIPTION").getString());
                        items.add(code);

                        if (oldAreaType != null
                                && code.code.equals(oldAreaType)) {
                            defaultIndex = i;
                        }
                    }

                    areaTypeCombo
                            .setModel(new DefaultComboBoxModel<CodeValue>(items));

                    // A new DefaultComboBoxModel preselects its first item, so the index is
                    // cleared first. defaultIndex is then applied while updatingCombo is true, so
                    // the SELECTED event does not start another load for areas this load already
                    // fetched.
                    areaTypeCombo.setSelectedIndex(-1);
                    updatingCombo = true;
                    try {
                        areaTypeCombo.setSelectedIndex(defaultIndex);
                    } finally {
                        updatingCombo = false;
                    }
                }

                // 明细区域树形结构
                try {
                    // The tree is always rebuilt, so a null resultRS gives an empty tree, while
                    // areaRecords keeps its previous value in that case.
                    populateTree(resultRS);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (resultRS != null) {
                    areaRecords = resultRS;
                }

                updateActions();
            }
        });
        visibleWorker.start();
    }

    /**
     * 模态区域选择。
     */
    public static RecordSet select(Component parent, String areaType, boolean multiSelect) {
        // The owner is parent itself when it is a Dialog or Frame; otherwise it is the nearest
        // Dialog or Frame ancestor, or there is no owner when none is found.
        AreaSelectDialog dialog = null;

        if (parent instanceof Dialog) {
            dialog = new AreaSelectDialog((Dialog) parent);
        } else if (parent instanceof Frame) {
            dialog = new AreaSelectDialog((Frame) parent);
        } else {
            Container animate = parent.getParent();
            while (animate != null && ((!(animate instanceof Dialog))
                    && (!(animate instanceof Frame)))) {
                animate = animate.getParent();
            }

            if (animate != null) {
                if (animate instanceof Dialog) {
                    dialog = new AreaSelectDialog((Dialog) animate);
                } else {
                    dialog = new AreaSelectDialog((Frame) animate);
                }
            } else {
                dialog = new AreaSelectDialog();
            }
        }
        dialog.setLocationRelativeTo(parent);
        dialog.defaultAreaType = areaType;
        // Set before setVisible so that the windowOpened load and populateTree see them; the check
        // tree manager is attached to the tree only in multi-select mode.
        dialog.multiSelect = multiSelect;
        if (multiSelect) {
            dialog.checkTreeManager = new CheckTreeManager(dialog.areaTree);
        }
        dialog.selectedRecords = null;
        // Blocks because the dialog is modal. It returns once SelectAction or CancelAction
        // disposes the dialog or the window is closed, and the result is null unless SelectAction
        // stored records.
        dialog.setVisible(true);

        return dialog.selectedRecords;
    }

    /**
     * Rebuilds the tree from rs in record order, refilling nodeMap with each attached node keyed
     * by area code. A row hangs under the node already mapped for its PARN_AREA_CODE, and a null
     * parent code means the hidden root, whose code is the empty string. So with rows A (no
     * parent), A1 (parent A) and B (no parent), the root gets A and B, and A gets A1; a parent
     * must come before its children to be found.
     */
    private void populateTree(RecordSet rs) throws Exception {

        nodeMap.clear();

        NodeInfo rootInfo = new NodeInfo();
        rootInfo.code = "";
        rootInfo.label = "";

        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(rootInfo,
                true);
        nodeMap.put(rootInfo.code, rootNode);

        areaTree.setModel(new DefaultTreeModel(rootNode, true));

        DefaultMutableTreeNode lastParentNode = rootNode;
        String lastParentCode = rootInfo.code;
        if (rs != null) {
            StorageDataSet ds = new StorageDataSet();
            DataSetHelper.loadFromRecordSet(ds, rs);

            ds.first();
            for (int i = 0; i < ds.getRowCount(); i++) {
                NodeInfo info = new NodeInfo();
                info.code = new String(ds.getString("AREA_CODE"));
                info.label = "[" + ds.getString("AREA_CODE") + "] "
                        + ds.getString("DESCRIPTION");

                String parentCode = new String(
                        (ds.isNull("PARN_AREA_CODE") == true) ? ""
                                : ds.getString("PARN_AREA_CODE"));

                // The parent node is looked up again whenever the row's parent code differs from
                // lastParentCode. That parent's path is then expanded so its children show as
                // visible rows.
                if (!parentCode.equals(lastParentCode)) {
                    lastParentNode = nodeMap.get(parentCode);
                    if (lastParentNode != null) {
                        areaTree
                                .expandPath(new TreePath(lastParentNode.getPath()));
                    }
                }

                if (lastParentNode == null) {
                    lastParentCode = "";
                } else {
                    DefaultMutableTreeNode node = new DefaultMutableTreeNode(
                            info, true);
                    // The node is inserted directly, without model events, which is why the model
                    // is reloaded after the loop.
                    lastParentNode.insert(node, lastParentNode.getChildCount());

                    nodeMap.put(info.code, node);

                    ds.next();
                }
            }

            ((DefaultTreeModel) areaTree.getModel()).reload();
            // Only single-select mode preselects the first row; in multi-select mode the tree
            // opens with nothing selected.
            if (!multiSelect && areaTree.getRowCount() > 0) {
                areaTree.setSelectionRow(0); // 指定默认的选定项
            }
        }

        updateActions();
    }

    /**
     * 对各Action进行设置
     */
    private void updateActions() {
        boolean hasSelected = true;
        // Row counts cover only expanded, visible rows. Mark all needs multi-select and rows, Find
        // needs rows, and Next also needs criteria from an earlier Find.
        boolean hasRows = areaTree.getRowCount() > 0;
        boolean canMarkAll = multiSelect && hasRows;
        boolean canSearch = hasRows;
        boolean canSearchNext = canSearch && findCriteria != null;
        selectAction.setEnabled(hasSelected);
        markAllAction.setEnabled(canMarkAll);
        findAction.setEnabled(canSearch);
        findNextAction.setEnabled(canSearchNext);
    }

    // action classes
    private class AreaTypeComboItemListener implements ItemListener {
        /**
         * Reacts only to SELECTED events, and only when the chosen code exists in typeRecords. It
         * loads with reload false, so only the tree is refreshed, and it does nothing while the
         * load hook itself is setting the index.
         */
        public void itemStateChanged(ItemEvent e) {
            if (e.getStateChange() != ItemEvent.SELECTED) {
                return;
            }

            if (typeRecords == null
                    || typeRecords.locate(
                            0,
                            "AREA_TYPE",
                            ((CodeValue) areaTypeCombo
                                    .getSelectedItem()).code, 0) < 0) {
                // cannot locate
            } else {
                if (!updatingCombo) {
                    loadAreas(false);
                }
            }
        }
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"),
                    null);
        }

        /**
         * Clearing the result makes select() return null; disposing then ends the modal wait.
         */
        public void actionPerformed(ActionEvent ev) {
            selectedRecords = null;
            dispose();
        }
    }

    private class FindAction extends AbstractAction {
        FindAction() {
            super(DataModel.getDefault().getCaption("SEARCH"),
                    null);
        }

        /**
         * The find dialog returns the criteria, or null when cancelled; a non-null result replaces
         * findCriteria for later Next presses.
         */
        public void actionPerformed(ActionEvent ev) {
            AreaFindDialog findDlg = new AreaFindDialog(AreaSelectDialog.this);
            String[] findCriteria = findDlg.find();
            if (findCriteria != null) {
                AreaSelectDialog.this.findCriteria = findCriteria;

                // 保留原有的选择
                TreePath selectedPath = areaTree.getSelectionPath();
                // With no selection, FindNextAction starts at record 0, so the first match in the
                // whole set is found.
                areaTree.setSelectionPath(null);

                findNextAction.actionPerformed(ev);

                // When nothing matched, the selection is still empty, so the earlier selection is
                // restored.
                if (areaTree.getSelectionPath() == null) {
                    areaTree.setSelectionPath(selectedPath);
                    updateActions();
                }
            }
        }
    }

    private class FindNextAction extends AbstractAction {
        FindNextAction() {
            super(DataModel.getDefault().getCaption("NEXT"),
                    null);
        }

        /**
         * Scans areaRecords, starting after the selected area's record, for the first record whose
         * findCriteria[0] field starts with findCriteria[1], then selects that area's node. There
         * is no wrap-around: if no later record matches, the selection stays as it was.
         */
        public void actionPerformed(ActionEvent e) {
            if (findCriteria == null) {
                return;
            }

            int startRow = 0; // default startPosition
            if (areaTree.getSelectionPath() != null) {
                NodeInfo info = (NodeInfo) ((DefaultMutableTreeNode) areaTree
                        .getSelectionPath().getLastPathComponent())
                        .getUserObject();

                int row = areaRecords.locate(0, "AREA_CODE", info.code, 0);
                if (row >= 0) {
                    // Skips any following records with the same code; for example, a selected code
                    // at record 4 that repeats at record 5 gives a startRow of 6.
                    int i = row + 1;
                    while ((i < areaRecords.recordCount())
                            && (areaRecords.getRecord(i).getField("AREA_CODE")
                                    .getString().equals(info.code))) {
                        i++;
                    }
                    startRow = i;
                }
            }

            int foundIndex = -1;
            for (int i = startRow; i < areaRecords.recordCount(); i++) {
                String fieldString = areaRecords.getRecord(i).getField(
                        findCriteria[0]).getString();

                // A case-sensitive prefix match: indexOf returns 0 only when the field starts with
                // the text, so "North" matches "Northeast" but not "Far North".
                if (fieldString.indexOf(findCriteria[1]) == 0) {
                    foundIndex = i;
                    break;
                }
            }

            if (foundIndex >= 0) {
                String code = areaRecords.getRecord(foundIndex)
                        .getField("AREA_CODE").getString();

                DefaultMutableTreeNode node = nodeMap.get(code);
                if (node != null) {
                    // In multi-select mode, when the node's first child carries the same code,
                    // that child is selected instead.
                    if (multiSelect
                            && node.getChildCount() > 0
                            && ((NodeInfo) ((DefaultMutableTreeNode) node
                                    .getFirstChild()).getUserObject()).code
                                    .equals(code)) {
                        node = (DefaultMutableTreeNode) node.getFirstChild();
                    }

                    areaTree.setSelectionPath(new TreePath(node.getPath()));
                }
            }
            updateActions();
        }
    }

    /**
     * The user object of every tree node. The tree displays toString, so each row reads as "[code]
     * description", and the hidden root has an empty label.
     */
    private class NodeInfo {
        private String code;

        private String label;

        @Override
        public String toString() {
            return label;
        }
    }

    private class MarkAllAction extends AbstractAction {
        MarkAllAction() {
            super(DataModel.getDefault().getCaption("SELECT_ALL"),
                    null);
        }

        public void actionPerformed(ActionEvent e) {
            if (!multiSelect || areaTree.getRowCount() <= 0) {
                return;
            }

            // The paths cover rows 0 to rowCount-1. With 10 visible rows, rows 0 to 9 are marked.
            // Only currently expanded, visible rows are counted.
            TreePath[] paths = new TreePath[areaTree.getRowCount()];
            for (int i = 0; i < areaTree.getRowCount(); i++) {
                paths[i] = areaTree.getPathForRow(i);
            }

            // The paths are added to the check manager's selection model, not to the tree's own
            // selection.
            checkTreeManager.getSelectionModel().addSelectionPaths(paths);
        }
    }

    private class RefreshAction extends AbstractAction {
        RefreshAction() {
            super(DataModel.getDefault().getCaption("REFRESH"),
                    null);
        }

        public void actionPerformed(ActionEvent ev) {
            // Reloads the type list as well as the tree, and keeps the current type if it is still
            // listed.
            loadAreas(true);
        }
    }

    private class SelectAction extends AbstractAction {
        SelectAction() {
            super(DataModel.getDefault().getCaption("SELECT"),
                    null);
        }

        /**
         * Requires a tree selection even in multi-select mode. It then takes the checked paths in
         * that mode, or the single selected path otherwise.
         */
        public void actionPerformed(ActionEvent ev) {
            if (areaTree.getSelectionCount() <= 0) {
                return;
            }

            TreePath[] paths = null;
            if (multiSelect) {
                paths = checkTreeManager.getSelectionPaths(2);
            } else {
                TreePath path = areaTree.getSelectionPath();
                if (path == null) {
                    paths = null;
                } else {
                    paths = new TreePath[] { path };
                }
            }

            if (paths == null || paths.length == 0) {
                return;
            }

            // The result takes the same format as areaRecords, and the first record matching each
            // chosen code is cloned into it.
            selectedRecords = new RecordSet(areaRecords.getFormat());
            selectedRecords.setTrace(false);
            for (TreePath path : paths) {
                NodeInfo info = (NodeInfo) ((DefaultMutableTreeNode) path
                        .getLastPathComponent()).getUserObject();

                int index = areaRecords.locate(0, "AREA_CODE", info.code, 0);
                if (index >= 0) {
                    selectedRecords.append((Record) areaRecords.getRecord(index)
                            .clone());
                }
            }

            // Closes only when at least one record was copied; otherwise the dialog stays open.
            if (selectedRecords.recordCount() > 0) {
                dispose();
            }

        }
    }

    private class TreeMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // A double-click acts only while Select is enabled. In single-select mode a branch
            // node is expanded, while a leaf, or any node in multi-select mode, clicks the Select
            // button.
            if (e.getClickCount() >= 2) {
                if (selectButton.isEnabled()) {
                    DefaultMutableTreeNode node = null;
                    if (!multiSelect) {
                        node = (DefaultMutableTreeNode) areaTree
                                .getSelectionPath().getLastPathComponent();
                    }

                    if (node != null && !node.isLeaf()) {
                        areaTree.expandPath(areaTree.getSelectionPath());
                    } else {
                        selectButton.doClick();
                    }
                }
            }
        }
    }
}
