/*
 * Shows a modal list of candidate product specs from a RecordSet and returns the positions in that
 * RecordSet of the rows the user picks, or null on cancel or close. select chooses the owner
 * window, builds the dialog, hands it the RecordSet and blocks in setVisible until the dialog is
 * disposed. The RecordSet is copied into the table's StorageDataSet only when the window opens.
 * Color, edition and SAT display columns are resolved through pick lists over lookup datasets
 * loaded in init. SelectAction maps each selected table row back to the input by locating its four
 * key values, while CancelAction clears the result.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;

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
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.border.TitledBorder;

public class ProductBxiSimpleSelectDialog extends JDialog {

    /**
     * Title text comes from the Res bundle in this class's package.
     */
    private static final ResourceBundle resourceBundle = ResourceBundle
        .getBundle(ProductBxiSimpleSelectDialog.class.getPackage().getName()
            + ".Res");

    /**
     * Shared by the Select button, its hot key, Enter on the table and a double click, so all of
     * them behave alike.
     */
    private SelectAction selectAction = new SelectAction();
    private CancelAction cancelAction = new CancelAction();

    private final JPanel tablePanel = new JPanel();
    private final TableScrollPane scrollPane = new TableScrollPane();
    private final JdbTable table = new JdbTable();
    private final JPanel buttonPanel = new JPanel();
    private final JButton selectButton = new JButton();
    private final JButton cancelButton = new JButton();
    private final JPanel countPanel = new JPanel();
    private final JLabel rowCountLabel = new JLabel();
    private final JLabel rowCountValue = new JLabel();

    /**
     * Table model: holds a copy of recordSet's rows, reloaded each time the window opens.
     */
    private final StorageDataSet dataSet = new StorageDataSet();

    /**
     * Lookup sources for the pick-list columns; initComponents wires them first and init fills
     * them afterwards.
     */
    private final StorageDataSet colorDataSet = new StorageDataSet();
    private final StorageDataSet editionDataSet = new StorageDataSet();
    private final StorageDataSet satDataSet = new StorageDataSet();
    private final StorageDataSet specDataSet = new StorageDataSet();

    /**
     * Input set by select(); it must be assigned before the window opens, because windowOpened
     * loads from it.
     */
    private RecordSet recordSet = null;
    /**
     * Result read by select() after the modal dialog closes: null until Select succeeds, and set
     * back to null by Cancel.
     */
    private int[] selectedIndexes = null;

    public ProductBxiSimpleSelectDialog() {
        super();
        init();
    }

    public ProductBxiSimpleSelectDialog(Dialog owner) {
        super(owner);
        init();
    }

    public ProductBxiSimpleSelectDialog(Frame owner) {
        super(owner);
        init();
    }

    private void init() {
        initComponents();
        // Sizes the list to 20 row heights wide and 10 tall, e.g. a 16-pixel row gives 320 by 160
        // pixels, before pack() lays out the dialog.
        this.scrollPane.setPreferredSize(new Dimension(this.table
            .getRowHeight() * 20, this.table.getRowHeight() * 10));
        this.pack();

        // DEFAULT_HOT_KEYS is a ';'-separated list of command=shortcut pairs. Entries with no '='
        // or nothing after it are skipped, and each pair splits at its first '=', so "SL=F5;ES="
        // maps only SL to F5.
        String value = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
        HashMap<String, String> defaultHotKeys = new HashMap<String, String>();
        if (value.length() > 0) {
            for (String str : value.split(";")) {
                if (str.length() == 0
                    || str.indexOf('=') < 0
                    || str.indexOf('=') == str.length() - 1) {
                    continue;
                }
                int index = str.indexOf('=');
                defaultHotKeys.put(str.substring(0, index), str
                    .substring(index + 1));
            }
        }

        String[] commandKeys = new String[] { "SL", "ES" };
        String[] defaultShortcuts = new String[] { "F9", "ESC" };
        Action[] actions = new Action[] { this.selectAction, this.cancelAction };
        InputMap inputMap = ((JComponent) this.getContentPane())
            .getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = ((JComponent) this.getContentPane()).getActionMap();
        // A configured shortcut that builds to no KeyStroke leaves that command unbound; only an
        // absent entry falls back to F9 for Select or ESC for Cancel. Bindings sit on the content
        // pane, so they work while any child, such as the table, has focus.
        for (int i = 0; i < commandKeys.length; i++) {
            String commandKey = commandKeys[i];
            String shortcut = defaultHotKeys.get(commandKey);
            KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(shortcut);
            if (keyStroke == null) {
                if (shortcut != null) {
                    continue;
                }
                keyStroke = KeyStrokeHelper.buildKeyStroke(defaultShortcuts[i]);
            }
            inputMap.put(keyStroke, commandKey);
            actionMap.put(commandKey, actions[i]);
        }

        // Lookup data is loaded here, after the pick lists in initComponents already point at
        // these datasets.
        DataSetHelper.loadFromRecordSet(colorDataSet, ColorHelper.getRecordSet());
        DataSetHelper.loadFromRecordSet(editionDataSet, SysCodeHelper.getRecordSet("EDITION"));
        DataSetHelper.loadFromRecordSet(specDataSet, SpecHelper.getRecordSet());
        DataSetHelper.loadFromRecordSet(satDataSet, SatHelper.getRecordSet());

        // The list has no rows yet, so this shows 0; the real count is set when the window opens.
        this.rowCountValue.setText(Integer.toString(this.dataSet.getRowCount()));
    }

    /**
     * Returns the chosen indexes into input, or null when the user cancels or closes the window;
     * with multiSelect false at most one row can be selected. The call blocks until the modal
     * dialog is disposed.
     */
    public static int[] select(Component parent, RecordSet input,
        boolean multiSelect) {

        ProductBxiSimpleSelectDialog simpleSelectDialog = null;
        if (parent == null) {
            simpleSelectDialog = new ProductBxiSimpleSelectDialog();
        }
        else if (parent instanceof Dialog) {
            simpleSelectDialog = new ProductBxiSimpleSelectDialog((Dialog) parent);
        }
        else if (parent instanceof Frame) {
            simpleSelectDialog = new ProductBxiSimpleSelectDialog((Frame) parent);
        }
        else {
            // For any other component, the nearest enclosing Dialog or Frame becomes the owner;
            // with none found, the dialog is unowned.
            Container dialog = parent.getParent();
            while (dialog != null) {
                if (dialog instanceof Dialog || dialog instanceof Frame) {
                    break;
                }
                dialog = dialog.getParent();
            }
            if (dialog != null) {
                if (dialog instanceof Dialog) {
                    simpleSelectDialog = new ProductBxiSimpleSelectDialog(
                        (Dialog) dialog);
                }
                else {
                    simpleSelectDialog = new ProductBxiSimpleSelectDialog(
                        (Frame) dialog);
                }
            }
            else {
                simpleSelectDialog = new ProductBxiSimpleSelectDialog();
            }
        }

        simpleSelectDialog.recordSet = input;
        // A dialog's getParent() is its owner; with no owner, setLocationRelativeTo(null) centers
        // it on the screen.
        simpleSelectDialog.setLocationRelativeTo(simpleSelectDialog.getParent());

        if (multiSelect) {
            simpleSelectDialog.table
                .setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }
        else {
            simpleSelectDialog.table
                .setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        // Because the dialog is modal, this returns only after Select, Cancel or a window close
        // disposes it; windowOpened loads recordSet in between.
        simpleSelectDialog.setVisible(true);

        return simpleSelectDialog.selectedIndexes;
    }

    /**
     * Defines eleven table columns, each bound by model name to a TABLE.COLUMN field. PROD_CLS_ID,
     * COLOR_ID, EDITION, SAT_ID and SAT_NAME are hidden but kept; SelectAction reads the key
     * values from the first four.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {
        Column prodClsIdColumn = new Column();
        prodClsIdColumn.setVisible(0);
        prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");

        Column prodClsCodeColumn = new Column();
        prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");

        Column prodNameColumn = new Column();
        prodNameColumn.setModel("PROD_CLS.PROD_NAME");

        Column colorIdColumn = new Column();
        colorIdColumn.setVisible(0);
        colorIdColumn.setModel("COLOR.COLOR_ID");

        Column colorCodeColumn = new Column();
        // Shows COLOR_CODE from the colorDataSet row whose COLOR_ID matches this row's COLOR_ID;
        // the name column below uses the same match.
        colorCodeColumn.setPickList(new PickListDescriptor(
			this.colorDataSet,
			new String[]{"COLOR_ID"},
			new String[]{"COLOR_CODE"},
			new String[]{"COLOR_ID"},
			"COLOR_CODE",
			true
		));
		colorCodeColumn.setModel("COLOR.COLOR_CODE");

        Column colorNameColumn = new Column();
        colorNameColumn.setPickList(new PickListDescriptor(
			this.colorDataSet,
			new String[]{"COLOR_ID"},
			new String[]{"COLOR_NAME"},
			new String[]{"COLOR_ID"},
			"COLOR_NAME",
			true
		));
        colorNameColumn.setModel("COLOR.COLOR_NAME");

        Column editionColumn = new Column();
        editionColumn.setVisible(0);
        editionColumn.setModel("PROD_CLS.EDITION");

        Column editionDescColumn = new Column();
        // Edition text comes from the EDITION system codes, matching their CODE against this row's
        // EDITION.
        editionDescColumn.setPickList(new PickListDescriptor(
			this.editionDataSet,
			new String[]{"CODE"},
			new String[]{"DESCRIPTION"},
			new String[]{"EDITION"},
			"DESCRIPTION",
			true
		));
        editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");

        Column satIdColumn = new Column();
        satIdColumn.setModel("SAT.SAT_ID");
        satIdColumn.setVisible(0);

        Column satNumColumn = new Column();
        satNumColumn.setModel("SAT.SAT_NUM");
        // SAT number and name are looked up in satDataSet by SAT_ID.
        satNumColumn.setPickList(new PickListDescriptor(
			this.satDataSet,
			new String[]{"SAT_ID"},
			new String[]{"SAT_NUM"},
			new String[]{"SAT_ID"},
			"SAT_NUM",
			true
		));

        Column satNameColumn = new Column();
        satNameColumn.setModel("SAT.SAT_NAME");
        satNameColumn.setPickList(new PickListDescriptor(
			this.satDataSet,
			new String[]{"SAT_ID"},
			new String[]{"SAT_NAME"},
			new String[]{"SAT_ID"},
			"SAT_NAME",
			true
		));
        satNameColumn.setVisible(0);
		satNameColumn.setEditable(false);

        // Column order here is the order the table shows them in.
        this.dataSet.setColumns(new Column[] {
            prodClsIdColumn, prodClsCodeColumn, prodNameColumn, colorIdColumn,	colorCodeColumn, colorNameColumn,
            editionColumn, editionDescColumn,	satIdColumn, satNumColumn, satNameColumn
        });
        this.dataSet.open();

        this.addWindowListener(new ThisWindowListener());
        // A close through the window frame disposes without touching selectedIndexes, so select()
        // gets null unless Select already ran.
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setTitle(ProductBxiSimpleSelectDialog.resourceBundle
            .getString("PRODUCT_BXI_SIMPLE_SELECT"));
        // Modality is what makes setVisible(true) in select() wait for the user.
        this.setModal(true);
        this.tablePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
            .getCaption("LIST"), TitledBorder.LEADING,
            TitledBorder.TOP, null, null));
        this.getContentPane().add(this.tablePanel, BorderLayout.CENTER);

        BorderLayout tablePanelLayout = new BorderLayout();
        tablePanelLayout.setHgap(0);
        tablePanelLayout.setVgap(0);
        this.tablePanel.setLayout(tablePanelLayout);
        this.tablePanel.add(this.scrollPane);

        this.table.addKeyListener(new ListTableKeyListener());
        this.table.addMouseListener(new ListTableMouseListener());
        this.table.setEditable(false);
        this.table.setDataSet(this.dataSet);
        this.table.setName("listTable");
        this.scrollPane.setViewportView(this.table);
        this.tablePanel.add(this.countPanel, BorderLayout.SOUTH);
        GridBagLayout countPanelLayout = new GridBagLayout();
        // Five-pixel margin columns and rows surround the content; the weighted first column
        // pushes the count label and value to the right edge.
        countPanelLayout.columnWidths = new int[] { 5, 0, 0, 5 };
        countPanelLayout.rowHeights = new int[] { 5, 0, 5 };
        countPanelLayout.columnWeights = new double[] { 1.0, 0.0, 0.0, 0.0 };
        countPanelLayout.rowWeights = new double[] { 1.0, 0.0, 1.0 };
        this.countPanel.setLayout(countPanelLayout);
        this.rowCountLabel.setText(DataModel.getDefault().getLabel(
            "ROW_COUNT"));
        this.countPanel.add(this.rowCountLabel, new GridBagConstraints(1, 1, 1,
            1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.rowCountValue.setText("0");
        this.countPanel.add(this.rowCountValue, new GridBagConstraints(2, 1, 1,
            1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.getContentPane().add(this.buttonPanel, BorderLayout.EAST);
        GridBagLayout buttonPanelLayout = new GridBagLayout();
        buttonPanelLayout.columnWidths = new int[] { 0 };
        buttonPanelLayout.rowHeights = new int[] { 0, 0, 0 };
        buttonPanelLayout.columnWeights = new double[] { 1.0 };
        // The weighted last row takes the extra height, so the two buttons stay at the top.
        buttonPanelLayout.rowWeights = new double[] { 0.0, 0.0, 1.0 };
        this.buttonPanel.setLayout(buttonPanelLayout);
        this.selectButton.setAction(this.selectAction);
        this.buttonPanel.add(this.selectButton, new GridBagConstraints(0, 0, 1,
            1, 0.0, 0.0, GridBagConstraints.NORTH,
            GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 0, 5), 0, 0));
        this.cancelButton.setAction(this.cancelAction);
        this.buttonPanel.add(this.cancelButton, new GridBagConstraints(0, 1, 1,
            1, 0.0, 0.0, GridBagConstraints.NORTH,
            GridBagConstraints.HORIZONTAL,
            new Insets(5, 5, 0, 5), 0, 0));
    }

    private class ListTableKeyListener extends KeyAdapter {
        @Override
        public void keyPressed(KeyEvent e) {
            // Enter and Escape on the table go through the buttons, so they run the same actions
            // as a click.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                ProductBxiSimpleSelectDialog.this.selectButton.doClick();
            }
            else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                ProductBxiSimpleSelectDialog.this.cancelButton.doClick();
            }
        }
    }

    private class ListTableMouseListener extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Any click with a count of two or more selects.
            if (e.getClickCount() >= 2) {
                ProductBxiSimpleSelectDialog.this.selectButton.doClick();
            }
        }
    }

    private class ThisWindowListener extends WindowAdapter {
        @Override
        public void windowOpened(WindowEvent e) {
            // Reloads the table from recordSet on each open, then shows the real row count and
            // focuses the table so keys work at once.
            ProductBxiSimpleSelectDialog.this.dataSet.empty();
            DataSetHelper.loadFromRecordSet(
				ProductBxiSimpleSelectDialog.this.dataSet,
				ProductBxiSimpleSelectDialog.this.recordSet
			);
            ProductBxiSimpleSelectDialog.this.rowCountValue.setText(Integer
                .toString(ProductBxiSimpleSelectDialog.this.dataSet.getRowCount()));
            ProductBxiSimpleSelectDialog.this.table.requestFocusInWindow();
        }
    }

    private class SelectAction extends AbstractAction {
        SelectAction() {
            super(DataModel.getDefault().getCaption("SELECT"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // With nothing selected, the dialog stays open and the result is unchanged.
            if (ProductBxiSimpleSelectDialog.this.table.getSelectedRowCount() == 0) {
                return;
            }

            int[] rows = ProductBxiSimpleSelectDialog.this.table.getSelectedRows();
            ProductBxiSimpleSelectDialog.this.selectedIndexes = new int[rows.length];
            Variant v0 = new Variant();
            Variant v1 = new Variant();
            Variant v2 = new Variant();
            Variant v3 = new Variant();
            // Each selected table row is mapped back to its position in the input by locating the
            // row with the same four keys, passed as BigDecimal, BigDecimal, String and
            // BigDecimal.
            for (int i = 0; i < rows.length; i++) {
				ProductBxiSimpleSelectDialog.this.dataSet.getVariant("PROD_CLS_ID", rows[i], v0);
				ProductBxiSimpleSelectDialog.this.dataSet.getVariant("COLOR_ID", rows[i], v1);
				ProductBxiSimpleSelectDialog.this.dataSet.getVariant("EDITION", rows[i], v2);
                ProductBxiSimpleSelectDialog.this.dataSet.getVariant("SAT_ID", rows[i], v3);
                ProductBxiSimpleSelectDialog.this.selectedIndexes[i] = ProductBxiSimpleSelectDialog.this.recordSet
                    .locate(0,
                        new String[] { "PROD_CLS_ID", "COLOR_ID", "EDITION", "SAT_ID" },
                        new Object[]{v0.getBigDecimal(), v1.getBigDecimal(), v2.getString(), v3.getBigDecimal()},
                        0);
            }
            // Disposing ends the modal wait in select(), which then returns selectedIndexes.
            ProductBxiSimpleSelectDialog.this.dispose();
        }
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        public void actionPerformed(ActionEvent e) {
            // Clears any earlier result so select() returns null.
            ProductBxiSimpleSelectDialog.this.selectedIndexes = null;
            ProductBxiSimpleSelectDialog.this.dispose();
        }
    }
}
