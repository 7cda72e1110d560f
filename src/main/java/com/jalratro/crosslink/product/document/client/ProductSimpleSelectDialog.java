/*
 * Shows a product RecordSet in a modal, read-only table and returns the positions, within that
 * record set, of the rows the user picks. The static select method builds the dialog under the
 * nearest Dialog or Frame, stores the record set, sets single or multiple selection and then
 * blocks in setVisible until the dialog is disposed. The table's data set is filled only when the
 * window opens, from the stored record set. Color, edition and spec lookup data sets, loaded
 * during construction, feed pick-list columns that show codes and names for the hidden id columns.
 * The select path maps each chosen row's PROD_ID back to a record-set index, while cancel or
 * closing the window leaves the result null.
 */
package com.jalratro.crosslink.product.document.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.awt.BorderLayout;
import java.awt.Component;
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
import java.text.MessageFormat;
import java.util.HashMap;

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

/**
 * 用于简单选择产品的对话框.
 * 
 */
public class ProductSimpleSelectDialog extends JDialog {
    /** 选取动作 */
    private SelectAction selectAction = new SelectAction();

    /** 取消动作 */
    private CancelAction cancelAction = new CancelAction();

    /** 表格面板 */
    private final JPanel listPanel = new JPanel();

    /** 表格滚动面板 */
    private final TableScrollPane tableScrollPane = new TableScrollPane();
    /** 表格 */
    private final JdbTable listTable = new JdbTable();

    /** 按钮面板 */
    private final JPanel buttonPanel = new JPanel();

    /** 选取按钮 */
    private final JButton selectButton = new JButton();

    /** 取消按钮 */
    private final JButton cancelButton = new JButton();

    /** 数量面板 */
    private final JPanel countPanel = new JPanel();

    /** 数量标签 */
    private final JLabel rowCountLabel = new JLabel();

    /** 数量值标签 */
    private final JLabel rowCountValueLabel = new JLabel();

    /** 数据集 */
    private final StorageDataSet dataSet = new StorageDataSet();

    /** 颜色 */
    private final StorageDataSet colorDataSet = new StorageDataSet();

    /** 版本 */
    private final StorageDataSet editionDataSet = new StorageDataSet();

    /** 规格 */
    private final StorageDataSet specDataSet = new StorageDataSet();

    /** 内部记录集对象 */
    private RecordSet recordSet = null;

    /** 选中索引 */
    private int[] selectedIndexes = null;

    /**
     * 新实例化一个产品简单选取对话框.
     */
    public ProductSimpleSelectDialog() {
        // Each constructor ends in initialize, so components, key bindings and lookup data are
        // ready before select assigns the record set.
        super();
        this.initialize();
    }

    /**
     * 新实例化一个产品简单选取对话框.
     *
     * @param owner 父对话框
     */
    public ProductSimpleSelectDialog(Dialog owner) {
        super(owner);
        this.initialize();
    }

    /**
     * 新实例化一个产品简单选取对话框.
     *
     * @param owner 父框架
     */
    public ProductSimpleSelectDialog(Frame owner) {
        super(owner);
        this.initialize();
    }

    /**
     * 构造时初始化相关信息.
     */
    private void initialize() {
        // initComponents must run first, because the sizing below measures the table's row height
        // and pack needs the components in place.
        this.initComponents();
        // The viewport is sized in row heights, 20 wide by 10 tall; a row height of 16 gives 320
        // by 160 pixels, and pack then fits the dialog around it.
        this.tableScrollPane
                .setPreferredSize(new Dimension(this.listTable.getRowHeight() * 20, this.listTable.getRowHeight() * 10));
        this.pack();

        // The value is a semicolon-separated list of name=key entries; "SL=F5;ES=F12" maps SL to
        // F5 and ES to F12. length() is called on it directly, so a null value would throw here.
        String hotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
        HashMap<String, String> hotKeyMap = new HashMap<String, String>();

        if (hotKeys.length() > 0) {
            String[] hotKeySet = hotKeys.split(";");

            for (String hotKey : hotKeySet) {
                // Entries are skipped when empty, without '=', or ending in '=' such as "SL=".
                // Splitting at the first '=' turns "SL=A=B" into SL mapped to "A=B", and a
                // repeated name keeps its last value.
                if (hotKey.length() == 0 || hotKey.indexOf('=') < 0 || hotKey.indexOf('=') == hotKey.length() - 1) {
                    continue;
                }

                int index = hotKey.indexOf('=');
                hotKeyMap.put(hotKey.substring(0, index), hotKey.substring(index + 1));
            }
        }

        // These three arrays are parallel by index: SL pairs with the F9 default and the select
        // action, ES with ESC and the cancel action.
        String[] keys = new String[] { "SL", "ES" };
        String[] defKeys = new String[] { "F9", "ESC" };
        Action[] actions = new Action[] { this.selectAction, this.cancelAction };

        // Binding on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the keys fire
        // while focus is anywhere inside the dialog, including the table.
        InputMap inputMap = ((JComponent) this.getContentPane()).getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        ActionMap actionMap = ((JComponent) this.getContentPane()).getActionMap();

        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String hotKey = hotKeyMap.get(key);
            KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(hotKey);

            // A configured entry that yields no keystroke leaves that action with no key binding
            // at all; the default key is used only when no entry was configured for that name.
            if (keyStroke == null) {
                if (hotKey != null) {
                    continue;
                }

                keyStroke = KeyStrokeHelper.buildKeyStroke(defKeys[i]);
            }

            // The input map links the keystroke to the action name and the action map links that
            // name to the action, so both puts are needed for the key to work.
            inputMap.put(keyStroke, key);
            actionMap.put(key, actions[i]);
        }

        // The pick-list descriptors built in initComponents hold these same data set objects,
        // which are filled here so codes and names can be resolved when product rows arrive.
        DataSetHelper.loadFromRecordSet(this.colorDataSet, ColorHelper.getRecordSet());
        DataSetHelper.loadFromRecordSet(this.editionDataSet, SysCodeHelper.getRecordSet("EDITION"));
        DataSetHelper.loadFromRecordSet(this.specDataSet, SpecHelper.getRecordSet());
    }

    /**
     * 选取产品.
     *
     * @param associatedComponent 挂靠组件
     * @param prodRecords 记录
     * @param multiSelect 是否多选
     * @return 选中索引
     */
    public static int[] select(Component associatedComponent, RecordSet prodRecords, boolean multiSelect) {
        // The owner decides which JDialog constructor is used: a null component gives an ownerless
        // dialog, and a Dialog or Frame is used as the owner directly.
        ProductSimpleSelectDialog dialog = null;

        if (associatedComponent == null) {
            dialog = new ProductSimpleSelectDialog();
        } else if (associatedComponent instanceof Dialog) {
            dialog = new ProductSimpleSelectDialog((Dialog) associatedComponent);
        } else if (associatedComponent instanceof Frame) {
            dialog = new ProductSimpleSelectDialog((Frame) associatedComponent);
        } else {
            // Walks up the parent chain to the first Dialog or Frame; a text field inside a panel
            // inside a JFrame gets that JFrame as owner, and a chain with neither gives an
            // ownerless dialog.
            Component myParent = associatedComponent.getParent();

            while (myParent != null && !(myParent instanceof Dialog) && !(myParent instanceof Frame)) {
                myParent = myParent.getParent();
            }

            if (myParent != null) {
                if (myParent instanceof Dialog) {
                    dialog = new ProductSimpleSelectDialog((Dialog) myParent);
                } else {
                    dialog = new ProductSimpleSelectDialog((Frame) myParent);
                }
            } else {
                dialog = new ProductSimpleSelectDialog();
            }
        }

        // The record set has to be set before setVisible, because the window-opened listener reads
        // it to fill the table.
        dialog.recordSet = prodRecords;
        dialog.setLocationRelativeTo(dialog.getParent());

        // Single selection limits the returned array to at most one index; multiple-interval
        // selection allows any number of rows.
        if (multiSelect) {
            dialog.listTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            dialog.listTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        // The dialog is modal, so setVisible blocks until it is disposed. The return is null after
        // cancel or after closing the window, and otherwise has one entry per selected row.
        dialog.setVisible(true);
        return dialog.selectedIndexes;
    }

    /**
     * 初始化界面相关信息.
     */
    private void initComponents() {
        // setVisible(0) hides a column from the table while keeping its value in the data set; the
        // hidden id columns are what the pick lists and the select action read.
        Column PRODUCT_PROD_ID = new Column();
        PRODUCT_PROD_ID.setVisible(0);
        PRODUCT_PROD_ID.setModel("PRODUCT.PROD_ID");

        Column PRODUCT_PROD_CODE = new Column();
        PRODUCT_PROD_CODE.setModel("PRODUCT.PROD_CODE");

        Column PRODUCT_PROD_CLS_ID = new Column();
        PRODUCT_PROD_CLS_ID.setVisible(0);
        PRODUCT_PROD_CLS_ID.setModel("PROD_CLS.PROD_CLS_ID");

        Column PRODUCT_PROD_CLS_CODE = new Column();
        PRODUCT_PROD_CLS_CODE.setModel("PROD_CLS.PROD_CLS_CODE");
        PRODUCT_PROD_CLS_CODE.setVisible(0);

        Column PRODUCT_PROD_CLS_NAME = new Column();
        PRODUCT_PROD_CLS_NAME.setModel("PROD_CLS.PROD_NAME");

        Column PRODUCT_COLOR_ID = new Column();
        PRODUCT_COLOR_ID.setVisible(0);
        PRODUCT_COLOR_ID.setModel("PRODUCT.COLOR_ID");

        Column COLOR_COLOR_CODE = new Column();
        // The pick list matches the row's COLOR_ID against COLOR_ID in colorDataSet and shows
        // COLOR_CODE; the next column does the same for COLOR_NAME.
        COLOR_COLOR_CODE.setPickList(new PickListDescriptor(this.colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
                new String[] { "COLOR_ID" }, "COLOR_CODE", true));
        COLOR_COLOR_CODE.setModel("COLOR.COLOR_CODE");

        Column COLOR_COLOR_NAME = new Column();
        COLOR_COLOR_NAME.setPickList(new PickListDescriptor(this.colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
                new String[] { "COLOR_ID" }, "COLOR_NAME", true));
        COLOR_COLOR_NAME.setModel("COLOR.COLOR_NAME");

        Column PRODUCT_EDITION = new Column();
        PRODUCT_EDITION.setVisible(0);
        PRODUCT_EDITION.setModel("PRODUCT.EDITION");

        Column SYS_CODE_DESC_EDITION_DESC = new Column();
        // The edition description is found by matching the row's EDITION against CODE in the
        // edition data set, which was loaded from the EDITION system code.
        SYS_CODE_DESC_EDITION_DESC.setPickList(new PickListDescriptor(this.editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                new String[] { "EDITION" }, "DESCRIPTION", true));
        SYS_CODE_DESC_EDITION_DESC.setModel("SYS_CODE_DESC.EDITION_DESC");

        Column PRODUCT_SPEC_ID = new Column();
        PRODUCT_SPEC_ID.setVisible(0);
        PRODUCT_SPEC_ID.setModel("PRODUCT.SPEC_ID");

        Column SPEC_SPEC_CODE = new Column();
        // The three spec columns share specDataSet and the SPEC_ID link; of these only the spec
        // name stays visible.
        SPEC_SPEC_CODE.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
                new String[] { "SPEC_ID" }, "SPEC_CODE", true));
        SPEC_SPEC_CODE.setVisible(0);
        SPEC_SPEC_CODE.setModel("SPEC.SPEC_CODE");

        Column SPEC_SPEC_NUM = new Column();
        SPEC_SPEC_NUM.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
                new String[] { "SPEC_ID" }, "SPEC_NUM", true));
        SPEC_SPEC_NUM.setVisible(0);
        SPEC_SPEC_NUM.setModel("SPEC.SPEC_NUM");

        Column SPEC_SPEC_NAME = new Column();
        SPEC_SPEC_NAME.setPickList(new PickListDescriptor(this.specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
                new String[] { "SPEC_ID" }, "SPEC_NAME", true));
        SPEC_SPEC_NAME.setModel("SPEC.SPEC_NAME");

        Column PRODUCT_INNER_BC = new Column();
        PRODUCT_INNER_BC.setModel("PRODUCT.INNER_BC");

        Column PRODUCT_INTL_BC = new Column();
        PRODUCT_INTL_BC.setModel("PRODUCT.INTL_BC");

        // The column array fixes the table's column order; PROD_ID must stay in the set because
        // SelectAction reads it by name. The set is opened before rows are loaded.
        this.dataSet.setColumns(new com.borland.dx.dataset.Column[] { PRODUCT_PROD_ID, PRODUCT_PROD_CODE, PRODUCT_PROD_CLS_ID,
                PRODUCT_PROD_CLS_CODE, PRODUCT_PROD_CLS_NAME, PRODUCT_COLOR_ID, COLOR_COLOR_CODE, COLOR_COLOR_NAME, PRODUCT_EDITION,
                SYS_CODE_DESC_EDITION_DESC, PRODUCT_SPEC_ID, SPEC_SPEC_CODE, SPEC_SPEC_NUM, SPEC_SPEC_NAME, PRODUCT_INNER_BC, PRODUCT_INTL_BC });
        this.dataSet.open();

        // Rows are loaded in the window listener rather than here, because the record set is
        // assigned by select after construction.
        this.addWindowListener(new ProductSimpleSelectDialog.ThisWindowListener());
        // Closing through the window frame disposes the dialog without running either action, so
        // select returns whatever selectedIndexes already holds, null on a fresh dialog.
        this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("SELECT_OF"), DataModel.getDefault().getCaption("PRODUCT")));
        this.setModal(true);
        this.listPanel.setBorder(
                new TitledBorder(null, DataModel.getDefault().getCaption("LIST"), TitledBorder.LEADING, TitledBorder.TOP, null, null));
        this.getContentPane().add(this.listPanel, BorderLayout.CENTER);
        this.listPanel.setLayout(new BorderLayout(0, 0));
        this.listPanel.add(this.tableScrollPane);
        // Enter and Esc in the table trigger the buttons with doClick, so they run the same select
        // and cancel actions as the buttons.
        this.listTable.addKeyListener(new ProductSimpleSelectDialog.ListTableKeyListener());
        this.listTable.addMouseListener(new ProductSimpleSelectDialog.ListTableMouseListener());
        this.listTable.setEditable(false);
        this.listTable.setDataSet(this.dataSet);
        this.listTable.setName("listTable");
        this.tableScrollPane.setViewportView(this.listTable);
        this.listPanel.add(this.countPanel, BorderLayout.SOUTH);

        // The count panel uses 5-pixel spacer columns and rows. The weighted first column pushes
        // the label and value to the right, and the weighted top and bottom rows center them
        // vertically.
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5 };
        gridBagLayout1.rowHeights = new int[] { 5, 0, 5 };
        gridBagLayout1.columnWeights = new double[] { 1.0D, 0.0D, 0.0D, 0.0D };
        gridBagLayout1.rowWeights = new double[] { 1.0D, 0.0D, 1.0D };
        this.countPanel.setLayout(gridBagLayout1);
        this.rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        this.countPanel.add(this.rowCountLabel, new GridBagConstraints(1, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.rowCountValueLabel.setText("0");
        this.countPanel.add(this.rowCountValueLabel, new GridBagConstraints(2, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.getContentPane().add(this.buttonPanel, BorderLayout.EAST);

        // The third row takes all extra height, keeping the two buttons together at the top of the
        // panel.
        GridBagLayout gridBagLayout5 = new GridBagLayout();
        gridBagLayout5.columnWidths = new int[] { 0 };
        gridBagLayout5.rowHeights = new int[] { 0, 0, 0 };
        gridBagLayout5.columnWeights = new double[] { 1.0D };
        gridBagLayout5.rowWeights = new double[] { 0.0D, 0.0D, 1.0D };
        this.buttonPanel.setLayout(gridBagLayout5);
        this.selectButton.setAction(this.selectAction);
        this.buttonPanel.add(this.selectButton, new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
        this.cancelButton.setAction(this.cancelAction);
        this.buttonPanel.add(this.cancelButton, new GridBagConstraints(0, 1, 1, 1, 0.0D, 0.0D, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
    }

    /**
     * 取消选取产品行为对应的Action.
     */
    private class CancelAction extends AbstractAction {
        /**
         * 新实例化一个CancelAction对象.
         */
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        /**
         * 动作触发事件.
         *
         * @param evt the evt
         */
        @Override
		public void actionPerformed(ActionEvent evt) {
            // Clearing selectedIndexes before dispose makes select return null, which tells the
            // caller nothing was chosen.
            ProductSimpleSelectDialog.this.selectedIndexes = null;
            ProductSimpleSelectDialog.this.dispose();
        }
    }

    /**
     * 列表键盘监听器.
     */
    private class ListTableKeyListener extends KeyAdapter {
        /**
         * 动作触发.
         *
         * @param evt the evt
         */
        @Override
		public void keyPressed(KeyEvent evt) {
            // Enter clicks the select button and Esc clicks the cancel button.
            if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
                // 回车键执行选取动作
                ProductSimpleSelectDialog.this.selectButton.doClick();
            } else if (evt.getKeyCode() == KeyEvent.VK_ESCAPE) {
                // ESC键执行取消动作
                ProductSimpleSelectDialog.this.cancelButton.doClick();
            }
        }
    }

    /**
     * 列表鼠标监听器.
     */
    private class ListTableMouseListener extends MouseAdapter {
        /**
         * 动作触发.
         *
         * @param evt the evt
         */
        @Override
		public void mouseClicked(MouseEvent evt) {
            // Any click count of two or more selects. The first click of the double-click has
            // already set the table selection that the select action reads.
            if (evt.getClickCount() >= 2) {
                // 双击执行选取动作
                ProductSimpleSelectDialog.this.selectButton.doClick();
            }
        }
    }

    /**
     * 选取产品行为对应的Action.
     */
    private class SelectAction extends AbstractAction {
        /**
         * 新实例化一个SelectAction对象.
         */
        SelectAction() {
            super(DataModel.getDefault().getCaption("SELECT"), null);
        }

        /**
         * 动作触发事件.
         *
         * @param evt the evt
         */
        @Override
		public void actionPerformed(ActionEvent evt) {
            // With nothing selected, the action returns and the dialog stays open, so a
            // double-click on empty space does not close it.
            if (ProductSimpleSelectDialog.this.listTable.getSelectedRowCount() == 0) {
                return;
            }

            // For selected rows {1, 3} the result has length 2, and entry i holds recordSet.locate
            // for the PROD_ID read from table row rows[i].
            int[] rows = ProductSimpleSelectDialog.this.listTable.getSelectedRows();
            ProductSimpleSelectDialog.this.selectedIndexes = new int[rows.length];

            // One Variant is reused for every row; getVariant overwrites it each time, and
            // getBigDecimal requires PROD_ID to hold a numeric value.
            Variant id = new Variant();

            for (int i = 0; i < rows.length; i++) {
                ProductSimpleSelectDialog.this.dataSet.getVariant("PROD_ID", rows[i], id);
                ProductSimpleSelectDialog.this.selectedIndexes[i] = ProductSimpleSelectDialog.this.recordSet.locate(0, "PROD_ID", id.getBigDecimal(),
                        0);
            }

            ProductSimpleSelectDialog.this.dispose();
        }
    }

    /**
     * 产品选取界面监听器.
     */
    private class ThisWindowListener extends WindowAdapter {
        /**
         * 事件触发处理.
         *
         * @param evt the evt
         */
        @Override
		public void windowOpened(WindowEvent evt) {
            // The data set is emptied before loading, so the table holds only the records from the
            // stored record set.
            ProductSimpleSelectDialog.this.dataSet.empty();
            DataSetHelper.loadFromRecordSet(ProductSimpleSelectDialog.this.dataSet, ProductSimpleSelectDialog.this.recordSet);
            // The count label shows the number of loaded rows. Focus then moves to the table so
            // Enter and Esc reach its key listener at once.
            ProductSimpleSelectDialog.this.rowCountValueLabel.setText(Integer.toString(ProductSimpleSelectDialog.this.dataSet.getRowCount()));
            ProductSimpleSelectDialog.this.listTable.requestFocusInWindow();
        }
    }
}
