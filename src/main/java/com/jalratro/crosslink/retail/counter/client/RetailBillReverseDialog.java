/*
 * Shows a modal dialog in which the counter operator picks one RetailBill (the RLB columns) to
 * reverse, and returns the picked bill's shop, number and remarks to the caller. The static show
 * method builds the dialog and reads the caller's parameters. It either loads a given record as a
 * fixed bill or leaves the RLB_NUM field open for typing or searching, then blocks until
 * ConfirmAction or CancelAction disposes the window. A one-row StorageDataSet is the shared state:
 * every data-aware field is bound to it. Two listeners on its RLB_NUM column fill it, either from
 * RetailBillSelectDialog or from a server lookup through an RMI stub. Hot keys come from a system
 * parameter, are turned into key strokes and actions by buildHotKeyHints, and are bound or unbound
 * each time the window is activated or deactivated.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.retail.counter.intf.RetailBill;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * RetailBillReverse dialog.
 */
@SuppressWarnings("serial")
public class RetailBillReverseDialog extends JDialog {

    /**
     * One-row in-memory data set that holds the bill header. All info fields, the find button and
     * the remarks area name their columns in it ("RLB_NUM", "FSCL_DATE", "REMARKS" and so on), and
     * show() reads the result from it.
     */
    private StorageDataSet dataSet;
    private JdbTextField rlbNumField;
    private JdbTextField docDateField;
    private JLabel fsclDateLabel;
    private JdbTextField fsclDateField;
    private JdbTextField custNumField;
    private JdbTextField ttlQtyField;
    private JdbTextField ttlValField;
    private JdbTextArea remarksArea;
    private JPanel rlbNumPanel;
    private JPanel infoPanel;
    private JScrollPane remarksScrollPane;
    private JPanel remarksPanel;
    private JButton confirmButton;
    private JPanel buttonPanel;
    private JdbButton findButton;
    private JPanel hintPanel;
    private JLabel keyLabel;
    private JLabel descriptionLabel;
    private JCheckBox hintCheckBox;
    private JPanel hintFillerPanel;
    private JLabel docDateLabel;
    private JLabel rlbNumLabel;
    private JLabel custNumLabel;
    private JLabel ttlQtyLabel;
    private JLabel ttlValLabel;
    private KeypadPanel keypadPanel;
    private JButton cancelButton;

    /**
     * Set to true only by ConfirmAction. show() returns null unless it is true after the modal
     * wait ends.
     */
    private boolean confirmed = false;
    /**
     * Value of a system parameter. When it equals "M" (case ignored), ConfirmAction will not close
     * the dialog while REMARKS is empty.
     */
    private String explanation = "";
    /**
     * Last bill record taken from the selector or fetched from the server. The column validator
     * reuses it when the typed number matches its RLB_NUM, so a number picked in the finder is not
     * fetched a second time.
     */
    private Record selectedRecord = null;
    /**
     * Filter passed unchanged to RetailBillSelectDialog.select. It comes from the "BOUND"
     * parameter.
     */
    private ConditionTree boundCondition = null;
    /**
     * From the "SHOP_ID" parameter. It decides SHOP_RANGE "S" or "C" in the finder and is the
     * first key given to the server lookup.
     */
    private BigDecimal shopId = null;
    /**
     * From the "DOC_DATE" parameter. When it is set and differs from the bill's FSCL_DATE, the
     * fiscal date is painted red.
     */
    private Date docDate = null;

    /**
     * The four action objects are shared by the buttons, the hot-key maps and the hint text. Field
     * initializers run before the constructor body, so they exist by the time initialize() calls
     * buildHotKeyHints().
     */
    private HomeAction homeAction = new HomeAction();
    private HintSwitchAction hintSwitchAction = new HintSwitchAction();
    private ConfirmAction confirmAction = new ConfirmAction();
    private CancelAction cancelAction = new CancelAction();
    /**
     * Raw hot-key spec of ";"-separated NAME=KEY entries, parsed by buildHotKeyHints.
     */
    private String hotKeys;
    /**
     * Both maps use the same short names ("HM", "CF", "ES", "^T"). bindKeys uses each name as the
     * link between an InputMap entry and an ActionMap entry.
     */
    private HashMap<String, KeyStroke> keyStrokes = new HashMap<String, KeyStroke>();
    private HashMap<String, Action> actions = new HashMap<String, Action>();
    /**
     * Asked for through the "KEYPAD_ENABLED" parameter. show() forces it back to false when no
     * keypad formula is configured, and the finder passes it on to the selector.
     */
    private boolean keypadEnabled = false;
    /**
     * Layout spec handed to KeypadPanel.build. show() tests its length to decide whether keypad
     * mode can be used.
     */
    private String keypadFormula;
    /**
     * Global FloatingKeypad state saved when the window is activated and restored when it is
     * deactivated.
     */
    private boolean floatingKeypadEnabled = false;

    /**
     * Each constructor only chooses the owner window (none, a Dialog or a Frame) and then runs the
     * same initialize().
     */
    public RetailBillReverseDialog() {
        initialize();
    }

    public RetailBillReverseDialog(Dialog parent) {
        super(parent);
        initialize();
    }

    public RetailBillReverseDialog(Frame parent) {
        super(parent);
        initialize();
    }

    /**
     * Order matters here. buildLayout creates the labels, keypad panel and buttons that the later
     * steps touch, and hotKeys must be loaded before buildHotKeyHints fills the maps that bindKeys
     * reads.
     */
    private void initialize() {
        // Only a starting size. pack() below and again in show() resize the dialog to its
        // preferred layout.
        setBounds(0, 0, 700, 400);

        try {
            buildLayout();
        } catch (Exception e) {
            e.printStackTrace();
        }

        hotKeys = SysParameterHelper.getValue("RETAIL_BILL_REVERSE_HOT_KEYS");
        buildHotKeyHints();
        bindKeys();

        keypadFormula = SysParameterHelper.getValue(
            "RETAIL_BILL_REVERSE_KEYPAD_FORMULA");
        // The keypad is always built but starts hidden. show() alone decides whether it appears.
        keypadPanel.build(keypadFormula);
        keypadPanel.setVisible(false);

        pack();

        // Load parameters
        explanation = SysParameterHelper.getValue(
            "RETAIL_BILL_REVERSE_EXPLAINATION");

        // Register on line help key
        HelpManager.getDefault().registerHelpKey(
            getRootPane(), getClass().getName());

        // Makes Enter activate whichever of the two buttons has focus, besides the button's usual
        // key.
        confirmButton.registerKeyboardAction(confirmAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            JComponent.WHEN_FOCUSED);
        cancelButton.registerKeyboardAction(cancelAction,
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
            JComponent.WHEN_FOCUSED);

        // This listener binds hot keys and adjusts the floating keypad each time the window gains
        // or loses activation.
        addWindowListener(new ThisWindowListener());
    }

    /**
     * Builds the one-row data set and the content grid. The info panel is at (0,0) and the remarks
     * panel at (0,1). The hint panel and keypad panel sit in columns 1 and 2, each spanning both
     * rows. The button panel fills row 2 across all three columns.
     */
    private void buildLayout() throws Exception {
        dataSet = new StorageDataSet();

        Column rlbShopIdColumn = new Column();

        rlbShopIdColumn.setModel("RLB.SHOP_ID");

        Column rlbNumColumn = new Column();

        rlbNumColumn.setModel("RLB.RLB_NUM");
        // These two listeners drive the RLB_NUM column. The change listener checks a typed number
        // against the server, and the custom edit listener runs the bill finder.
        rlbNumColumn.addColumnChangeListener(new RlbDataSetRlbNumColumnChangeListener());
        rlbNumColumn.addColumnCustomEditListener(new RlbDataSetRlbNumColumnCustomEditListener());

        Column rlbDocDateColumn = new Column();

        rlbDocDateColumn.setModel("RLB.DOC_DATE");

        Column rlbFsclDateColumn = new Column();

        rlbFsclDateColumn.setModel("RLB.FSCL_DATE");

        Column custNumColumn = new Column();

        custNumColumn.setModel("CUST.CUST_NUM");

        Column rlbTtlQtyColumn = new Column();

        rlbTtlQtyColumn.setModel("RLB.TTL_QTY");

        Column rlbTtlValColumn = new Column();

        rlbTtlValColumn.setModel("RLB.TTL_VAL");

        Column rlbRemarksColumn = new Column();

        rlbRemarksColumn.setModel("RLB.REMARKS");

        dataSet.setColumns(new Column[] {rlbShopIdColumn, rlbNumColumn,
                           rlbDocDateColumn, rlbFsclDateColumn, custNumColumn,
                           rlbTtlQtyColumn, rlbTtlValColumn, rlbRemarksColumn});
        // The data set is opened before any data-aware component is bound to it.
        dataSet.open();
        // Modal, so the setVisible(true) call in show() blocks until the dialog is disposed.
        setModal(true);
        setTitle(DataModel.getDefault().getCaption("REVERSE"));

        GridBagLayout gbl_fullpanel = new GridBagLayout();

        getContentPane().setLayout(gbl_fullpanel);
        this.infoPanel = new JPanel();
        getContentPane().add(this.infoPanel, new GridBagConstraints(0, 0,
                1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        GridBagLayout gbl_infoPanel = new GridBagLayout();

        // Columns 0, 3, 6 and 9 are 5-pixel gaps. They separate three label/field pairs at columns
        // 1-2, 4-5 and 7-8. Rows 1 and 3 are gaps under info rows 0 and 2.
        gbl_infoPanel.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
        gbl_infoPanel.rowHeights = new int[] {0, 5, 0, 5};
        this.infoPanel.setLayout(gbl_infoPanel);

        TitledBorder titledBorder1 = new TitledBorder(null, null,
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                null, null);

        // The panel title is built from the "INFO_OF" caption pattern, with the "RLB" caption as
        // its only argument.
        titledBorder1.setTitle(MessageFormat.format(DataModel.getDefault().
                                                    getCaption("INFO_OF"),
                new Object[] {
                DataModel.getDefault().getCaption("RLB")
        }));
        this.infoPanel.setBorder(titledBorder1);
        this.rlbNumLabel = new JLabel();
        this.rlbNumLabel.setText(DataModel.getDefault().getLabel(
                "RLB.RLB_NUM"));
        this.infoPanel.add(this.rlbNumLabel, new GridBagConstraints(1,
                0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.docDateLabel = new JLabel();
        this.docDateLabel.setText(DataModel.getDefault().getLabel(
                "RLB.DOC_DATE"));
        this.infoPanel.add(this.docDateLabel, new GridBagConstraints(4,
                0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.docDateField = new JdbTextField();
        this.docDateField.setDataSet(dataSet);
        this.docDateField.setColumnName("DOC_DATE");
        // Every info field is read-only. These fields are filled only by loading a bill record,
        // never typed into.
        this.docDateField.setEditable(false);
        this.infoPanel.add(this.docDateField, new GridBagConstraints(5,
                0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.docDateField.setColumns(10);
        this.fsclDateLabel = new JLabel();
        this.fsclDateLabel.setText(DataModel.getDefault().getLabel(
                "RLB.FSCL_DATE"));
        this.infoPanel.add(this.fsclDateLabel, new GridBagConstraints(7,
                0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.fsclDateField = new JdbTextField();
        this.fsclDateField.setDataSet(dataSet);
        this.fsclDateField.setColumnName("FSCL_DATE");
        this.fsclDateField.setEditable(false);
        this.fsclDateField.setColumns(10);
        this.infoPanel.add(this.fsclDateField, new GridBagConstraints(8,
                0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        // Holds the bill number field in the center with the find button to its east, so the two
        // share grid cell (2,0).
        this.rlbNumPanel = new JPanel();
        this.infoPanel.add(this.rlbNumPanel, new GridBagConstraints(2,
                0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.rlbNumPanel.setLayout(new BorderLayout(0, 0));
        this.rlbNumField = new JdbTextField();
        this.rlbNumPanel.add(this.rlbNumField);
        this.rlbNumField.setDataSet(dataSet);
        this.rlbNumField.setColumnName("RLB_NUM");
        // Starts read-only. show() makes it editable only when no record is passed in, and both
        // RLB_NUM listeners do nothing while it is read-only.
        this.rlbNumField.setEditable(false);
        this.rlbNumField.setColumns(10);
        // The button is bound to the RLB_NUM column, which carries the custom edit listener that
        // opens the bill selector.
        this.findButton = new JdbButton();
        this.findButton.setDataSet(dataSet);
        this.findButton.setColumnName("RLB_NUM");
        this.findButton.setMargin(new Insets(0, 0, 0, 0));
        this.findButton.setIcon(new ImageIcon(getClass()
                                              .getClassLoader()
                                              .getResource(
                "com/jalratro/workbench/resources/buttons/find.png")));
        this.rlbNumPanel.add(this.findButton, BorderLayout.EAST);

        this.custNumLabel = new JLabel();
        this.custNumLabel.setText(DataModel.getDefault().getLabel(
                "CUST.CUST_NUM"));
        this.infoPanel.add(this.custNumLabel, new GridBagConstraints(1,
                2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.custNumField = new JdbTextField();
        this.custNumField.setDataSet(dataSet);
        this.custNumField.setColumnName("CUST_NUM");
        this.custNumField.setEditable(false);
        this.infoPanel.add(this.custNumField, new GridBagConstraints(2,
                2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.custNumField.setColumns(10);
        this.ttlQtyLabel = new JLabel();
        this.ttlQtyLabel.setText(DataModel.getDefault().getLabel(
                "RLB.TTL_QTY"));
        this.infoPanel.add(this.ttlQtyLabel, new GridBagConstraints(4,
                2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.ttlQtyField = new JdbTextField();
        this.ttlQtyField.setDataSet(dataSet);
        this.ttlQtyField.setColumnName("TTL_QTY");
        this.ttlQtyField.setEditable(false);
        this.ttlQtyField.setColumns(10);
        this.infoPanel.add(this.ttlQtyField, new GridBagConstraints(5,
                2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));
        this.ttlValLabel = new JLabel();
        this.ttlValLabel.setText(DataModel.getDefault().getLabel(
                "RLB.TTL_VAL"));
        this.infoPanel.add(this.ttlValLabel, new GridBagConstraints(7,
                2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        this.ttlValField = new JdbTextField();
        this.ttlValField.setDataSet(dataSet);
        this.ttlValField.setColumnName("TTL_VAL");
        this.ttlValField.setEditable(false);
        this.ttlValField.setColumns(10);
        this.infoPanel.add(this.ttlValField, new GridBagConstraints(8,
                2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        this.hintPanel = new JPanel();

        GridBagLayout gbl_hintPanel = new GridBagLayout();

        // Four 5-pixel columns. The key and description labels sit in columns 1 and 2, next to
        // each other.
        gbl_hintPanel.columnWidths = new int[] {5, 5, 5, 5};
        this.hintPanel.setLayout(gbl_hintPanel);

        TitledBorder titledBorder2 = new TitledBorder(null,
                DataModel.getDefault()
                .getCaption("PROMPT"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION,
                null, null);

        this.hintPanel.setBorder(titledBorder2);
        // Spans rows 0 and 1 with vertical weight, so the hint column grows to the dialog's full
        // height.
        this.getContentPane().add(this.hintPanel, new GridBagConstraints(1,
                0, 1, 2, 0.0, 1.0
                , GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        // The key label and the description label receive parallel HTML lists from
        // buildHotKeyHints, one "<BR>" line per hot key, so each key lines up with its
        // description.
        this.keyLabel = new JLabel();
        this.hintPanel.add(this.keyLabel, new GridBagConstraints(1, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        this.descriptionLabel = new JLabel();
        this.hintPanel.add(this.descriptionLabel,
                           new GridBagConstraints(2, 0,
                                                  1, 1,
                                                  0.0, 0.0,
                                                  GridBagConstraints.WEST,
                                                  GridBagConstraints.BOTH,
                                                  new Insets(0, 0, 0, 0),
                                                  0, 0));
        // This empty panel has vertical weight 1, so it takes the leftover height and pushes both
        // hint labels to the top.
        this.hintFillerPanel = new JPanel();
        this.hintPanel.add(this.hintFillerPanel,
                           new GridBagConstraints(1, 1,
                                                  2, 1,
                                                  0.0, 1.0,
                                                  GridBagConstraints.CENTER,
                                                  GridBagConstraints.NONE,
                                                  new Insets(0, 0, 0, 0),
                                                  0, 0));
        this.keypadPanel = new KeypadPanel();

        TitledBorder titledBorder3 = new TitledBorder(null,
                DataModel.getDefault().getCaption("KEYPAD"),
                TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null);

        this.keypadPanel.setBorder(titledBorder3);
        getContentPane().add(this.keypadPanel,
                             new GridBagConstraints(2,
                                                    0,
                                                    1,
                                                    2,
                                                    0.0,
                                                    0.0,
                                                    GridBagConstraints.CENTER,
                                                    GridBagConstraints.BOTH,
                                                    new Insets(0, 0, 0, 0), 0,
                                                    0));
        this.remarksPanel = new JPanel();

        TitledBorder titledBorder4 = new TitledBorder(null,
                DataModel.getDefault()
                .getCaption("RLB.REMARKS"),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
                null, null);

        this.remarksPanel.setBorder(titledBorder4);
        // The only editable area apart from the bill number. Its weights of 1.0 in both directions
        // give it any extra space in the dialog.
        getContentPane().add(this.remarksPanel, new GridBagConstraints(0,
                1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        this.remarksPanel.setLayout(new BorderLayout(0, 0));
        this.remarksScrollPane = new JScrollPane();
        this.remarksPanel.add(this.remarksScrollPane);
        this.remarksArea = new JdbTextArea();
        this.remarksArea.setDataSet(dataSet);
        this.remarksArea.setColumnName("REMARKS");
        this.remarksArea.setRows(5);
        this.remarksScrollPane.setViewportView(this.remarksArea);
        this.buttonPanel = new JPanel();
        this.getContentPane().add(this.buttonPanel, new GridBagConstraints(0,
                2, 3, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        FlowLayout flowLayout1 = new FlowLayout();

        flowLayout1.setAlignment(FlowLayout.RIGHT);
        this.buttonPanel.setLayout(flowLayout1);
        this.hintCheckBox = new JCheckBox();
        // The checkbox starts selected, so in non-keypad mode the hint panel is shown until the
        // operator turns it off.
        this.hintCheckBox.setSelected(true);
        this.hintCheckBox.setAction(hintSwitchAction);
        this.buttonPanel.add(this.hintCheckBox);
        this.confirmButton = new JButton();
        this.confirmButton.setAction(confirmAction);
        this.buttonPanel.add(this.confirmButton);
        this.cancelButton = new JButton();
        this.cancelButton.setAction(cancelAction);
        this.buttonPanel.add(this.cancelButton);
    }

    /**
     * Opens the dialog and blocks until it closes. It returns a map with SHOP_ID, RLB_NUM and
     * REMARKS when the user confirmed, and null otherwise. A non-null record fixes the bill; a
     * null record lets the user type or find a number.
     */
    public static HashMap<String, Object> show(
        Component parent, Record record, HashMap<String, Object> parameter) {
        RetailBillReverseDialog dialog;

        if (parent instanceof Dialog) {
            dialog = new RetailBillReverseDialog((Dialog) parent);
        } else if (parent instanceof Frame) {
            dialog = new RetailBillReverseDialog((Frame) parent);
        } else {
            // When the parent is neither a Dialog nor a Frame, walks up its containers to the
            // nearest one. For example, a button inside a Frame's panel yields that Frame. With no
            // such ancestor, the dialog is created without an owner.
            Container p;

            for (p = parent.getParent();
                    p != null &&
                    !((p instanceof Dialog) || (p instanceof Frame));
                    p = p.getParent()) {
                ;
            }

            if (p != null) {
                if (p instanceof Dialog) {
                    dialog = new RetailBillReverseDialog((Dialog) p);
                } else {
                    dialog = new RetailBillReverseDialog((Frame) p);
                }
            } else {
                dialog = new RetailBillReverseDialog();
            }
        }

        // Clears any rows, then inserts one fresh row for the bound fields to show and edit.
        dialog.dataSet.empty();
        dialog.dataSet.insertRow(false);

        // Handle Parameters
        if (parameter != null) {
            dialog.shopId = (BigDecimal) parameter.get("SHOP_ID");
            dialog.docDate = (Date) parameter.get("DOC_DATE");
            dialog.boundCondition = (ConditionTree) parameter.get("BOUND");

            Boolean keypadEnabled = (Boolean) parameter.get("KEYPAD_ENABLED");

            dialog.keypadEnabled = (keypadEnabled != null) ? keypadEnabled.
                                   booleanValue() : false;
        }

        // Keypad mode needs both the flag and a non-empty formula. In that mode the button panel
        // and hint panel are hidden and the hint toggle is disabled. Otherwise the flag is
        // cleared, so the finder never asks the selector for a keypad the dialog does not show.
        if (dialog.keypadEnabled && dialog.keypadFormula.length() > 0) {
            dialog.buttonPanel.setVisible(false);
            dialog.hintPanel.setVisible(false);
            dialog.hintSwitchAction.setEnabled(false);
            dialog.keypadPanel.setVisible(true);
        } else {
            dialog.keypadEnabled = false;
            dialog.buttonPanel.setVisible(true);
            dialog.hintSwitchAction.setEnabled(true);
            dialog.hintPanel.setVisible(dialog.hintCheckBox.isSelected());
            dialog.keypadPanel.setVisible(false);
        }

        // With a record, the bill is fixed. The number field is locked and the finder is hidden.
        // The record is loaded into the row and posted, and Confirm is enabled right away.
        if (record != null) {
            dialog.rlbNumField.setEditable(false);
            dialog.findButton.setVisible(false);

            DataSetHelper.loadRowFromRecord(dialog.dataSet, record);
            dialog.dataSet.post();
            dialog.confirmAction.setEnabled(true);

            // The fiscal date turns red only when a DOC_DATE was given and differs. For example,
            // DOC_DATE set to one day and a bill with FSCL_DATE on the day before gives red; a
            // missing DOC_DATE always gives normal text.
            if (dialog.docDate == null ||
                dialog.dataSet.getDate("FSCL_DATE").compareTo(dialog.docDate) ==
                0) {
                dialog.fsclDateField.setForeground(SystemColor.textText);
            } else {
                dialog.fsclDateField.setForeground(Color.RED);
            }
        } else {
            // With no record, Confirm stays disabled until the RLB_NUM validator loads a bill.
            dialog.rlbNumField.setEditable(true);
            dialog.findButton.setVisible(true);
            dialog.confirmAction.setEnabled(false);
        }

        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        // Returns after ConfirmAction or CancelAction calls dispose(), or after the window is
        // closed.
        dialog.setVisible(true); // Will be blocked here

        HashMap<String, Object> result = null; // Back from modal state

        // The values are read from the data set row, so they reflect the last loaded bill and the
        // remarks as typed.
        if (dialog.confirmed) {
            result = new HashMap<String, Object>();
            result.put("SHOP_ID", dialog.dataSet.getBigDecimal("SHOP_ID"));
            result.put("RLB_NUM", dialog.dataSet.getString("RLB_NUM"));
            result.put("REMARKS", dialog.dataSet.getString("REMARKS"));
        }

        return result;
    }

    /**
     * Parses hotKeys into name-to-key overrides and walks the four known names. It fills
     * keyStrokes and actions, and writes the HTML hint labels. An entry with no "=" or with "="
     * last is skipped, and a repeated name keeps its last value. For example, "CF=F10;HM=" gives
     * Confirm on F10, while Home falls back to its default F7.
     */
    private void buildHotKeyHints() {
        HashMap<String,String> keymap = new HashMap<String,String>();

        if (hotKeys != null) {
            for (String entry : hotKeys.split(";")) {
                if (entry.length() == 0) {
                    continue;
                }

                if ((entry.indexOf('=') < 0) ||
                        (entry.indexOf('=') == entry.length() - 1)) {
                    continue;
                }

                int p = entry.indexOf('=');

                keymap.put(entry.substring(0, p), entry.substring(p + 1));
            }
        }

        String[] names = {"HM", "CF", "ES", "^T"};
        String[] kdefs = {"F7", "F9", "ESC", null};
        Action[] funcs = {homeAction, confirmAction, cancelAction, hintSwitchAction};
        StringBuffer keyHints = new StringBuffer();
        StringBuffer descriptionHints = new StringBuffer();

        keyHints.append("<HTML>");
        descriptionHints.append("<HTML>");

        for (int i = 0; i < names.length; i++) {
            String name = names[i];
            String kdef = keymap.get(name);
            KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(kdef);

            // The override is missing or could not be turned into a key stroke. A given but
            // unparsable override drops the action from the hot keys entirely. A missing override
            // uses the default key, and "^T" has no default, so it is bound only when configured.
            if (keyStroke == null) {
                if (kdef != null) {
                    continue;
                }

                kdef = kdefs[i];

                if (kdef == null) {
                    continue;
                }

                keyStroke = KeyStrokeHelper.buildKeyStroke(kdef);
            }

            // Both labels get one line per bound action, in the same order, so the key and
            // description columns stay aligned.
            keyHints.append(kdef + DataModel.getDefault().promptSymbol +
                            "<BR>");
            descriptionHints.append(funcs[i].getValue(Action.
                    SHORT_DESCRIPTION) + "<BR>");
            // Only actions that reached this point get a key stroke, so bindKeys binds exactly the
            // keys shown in the hints.
            keyStrokes.put(name, keyStroke);
            actions.put(name, funcs[i]);
        }

        keyHints.append("</HTML>");
        descriptionHints.append("</HTML>");
        descriptionLabel.setText(descriptionHints.toString());
        keyLabel.setText(keyHints.toString());

    }

    // Inner Class RlbDataSetRlbNumColumnCustomEditListener
    private class RlbDataSetRlbNumColumnCustomEditListener
            implements ColumnCustomEditListener {
        /**
         * Runs the bill finder. It returns null, meaning no change, while the number field is
         * locked or when the selector returns nothing. Otherwise it returns the first selected
         * bill's RLB_NUM and caches that record, so the validator that follows reuses it.
         */
        public Variant customEdit(DataSet dataSet, Column column) {
            if (!RetailBillReverseDialog.this.rlbNumField.isEditable()) {
                return null;
            }

            HashMap<String, Object> parameter = new HashMap<String, Object>();

            parameter.put("KEYPAD_ENABLED",
                          RetailBillReverseDialog.this.keypadEnabled);

            // With a known shop, the selector gets it as the default shop and range "S". Without
            // one, it gets range "C".
            if (RetailBillReverseDialog.this.shopId != null) {
                parameter.put("DFLT_SHOP_ID", RetailBillReverseDialog.this.shopId);
                parameter.put("SHOP_RANGE", "S");
            } else {
                parameter.put("SHOP_RANGE", "C");
            }

            RecordSet selected = RetailBillSelectDialog.
                                 select(RetailBillReverseDialog.this, parameter,
                    RetailBillReverseDialog.this.boundCondition, false, false);

            if ((selected != null) && (selected.recordCount() > 0)) {
                RetailBillReverseDialog.this.selectedRecord = selected.getRecord(0);

                Variant value = new Variant();

                value.setString(RetailBillReverseDialog.this.selectedRecord.
                        getField("RLB_NUM").
                        getString());

                return value;
            }

            return null;
        }
    }

    // Inner Class ThisWindowListener
    private class ThisWindowListener extends WindowAdapter {
        /**
         * Saves the global floating keypad state and turns it off while the embedded keypad is
         * shown. It then rebinds the hot keys, because deactivation cleared them.
         */
        @Override
        public void windowActivated(WindowEvent e) {
            floatingKeypadEnabled = FloatingKeypad.isEnabled();
            FloatingKeypad.setEnabled(floatingKeypadEnabled &&
                                      !keypadPanel.isVisible());
            bindKeys();
        }

        @Override
        public void windowDeactivated(WindowEvent e) {
            // Gives the floating keypad back its saved state for whichever window becomes active
            // next.
            FloatingKeypad.setEnabled(floatingKeypadEnabled);
            unbindKeys();
        }

        @Override
        public void windowClosed(WindowEvent e) {
            unbindKeys();
        }
    }

    // Inner Class RlbDataSetRlbNumColumnChangeListener
    private class RlbDataSetRlbNumColumnChangeListener extends ColumnChangeAdapter {
        /**
         * Runs before a new RLB_NUM value is accepted. Throwing here makes the data set reject the
         * value, so an unknown number is refused with the server's message. It does nothing while
         * the field is locked or the value is unchanged.
         */
        public void validate(DataSet dataSet, Column column, Variant value)
                throws Exception {
            if (!RetailBillReverseDialog.this.rlbNumField.isEditable() ||
                value.getString().equals(dataSet.getString("RLB_NUM"))) {
                return;
            }

            // An empty number clears the data set and disables Confirm. This is deferred with
            // invokeLater until the current column change has finished.
            if (value.getString().length() == 0) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        RetailBillReverseDialog.this.dataSet.empty();
                        RetailBillReverseDialog.this.confirmAction.setEnabled(false);
                    }
                });

                return;
            }

            // Goes to the server only when no cached record matches the typed number. The call
            // asks RetailBill.get for the shop and number, with a five-slot RecordSet array whose
            // slot 0 is pre-filled to receive the bill.
            if ((RetailBillReverseDialog.this.selectedRecord == null) ||
                    !RetailBillReverseDialog.this.selectedRecord.getField(
                    "RLB_NUM").getString().equals(value.
                    getString())) {
                RetailBill proxy = new RMIProxy(Consumer.
                        getDefaultConsumer().getSession()).
                        newStub(RetailBill.class);
                VariantHolder include = new VariantHolder();
                VariantHolder message = new VariantHolder();
                RecordSet[] recordSets = new RecordSet[5];

                recordSets[0] = new TransientRecordSet();
                include.value = recordSets;

                // A false result carries its reason in message.value, which becomes the exception
                // text.
                if (!proxy.get(new Object[] {
                               RetailBillReverseDialog.this.shopId,
                               value.getString()}, include, message)) {
                    throw new Exception((String) message.value);
                }

                RetailBillReverseDialog.this.selectedRecord =
                        ((RecordSet[]) include.value)[0].getRecord(0);
            }

            // Copies the bill into the row and enables Confirm. It then colours the fiscal date
            // with the same DOC_DATE rule that show() uses.
            DataSetHelper.loadRowFromRecord(dataSet,
                                            RetailBillReverseDialog.this.
                                            selectedRecord);
            RetailBillReverseDialog.this.confirmAction.setEnabled(true);

            if ((RetailBillReverseDialog.this.docDate == null) ||
                    (RetailBillReverseDialog.this.dataSet.getDate(
                            "FSCL_DATE").compareTo(RetailBillReverseDialog.this.docDate)
                     == 0)) {
                RetailBillReverseDialog.this.fsclDateField.
                        setForeground(SystemColor.textText);
            } else {
                RetailBillReverseDialog.this.fsclDateField.setForeground(Color.
                        RED);
            }
        }
    }

    // Inner Class HintSwitchAction
    private class HintSwitchAction extends AbstractAction {
        HintSwitchAction() {
            super(DataModel.getDefault().getCaption("PROMPT"), null);
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("PROMPT"));
        }

        /**
         * Reads the checkbox's current state instead of toggling it, then repacks so the dialog
         * resizes around the shown or hidden hint panel.
         */
        public void actionPerformed(ActionEvent e) {
            RetailBillReverseDialog.this.hintPanel.setVisible(
                    RetailBillReverseDialog.this.hintCheckBox.isSelected());
            RetailBillReverseDialog.this.pack();
        }
    }

    // Inner Class ConfirmAction
    private class ConfirmAction extends AbstractAction {
        ConfirmAction() {
            super(DataModel.getDefault().getCaption("CONFIRM"), null);
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("CONFIRM"));
        }

        /**
         * Order of checks: when explanation is "M" and the remarks are empty, a message is shown
         * and the dialog stays open. An empty bill number returns silently. Otherwise it marks the
         * dialog confirmed and disposes it, which ends the wait in show().
         */
        public void actionPerformed(ActionEvent e) {
            if ((RetailBillReverseDialog.this.dataSet.getString("REMARKS").
                    length() == 0) &&
                    RetailBillReverseDialog.this.explanation.equalsIgnoreCase(
                            "M")) {
                JOptionPane.showConfirmDialog(
                    RetailBillReverseDialog.this,
                    MessageFormat.format(DataModel.getDefault().getSentence(
                    "MSG_FIELD_IS_REQUIRED"), new Object[]{
                        DataModel.getDefault().getCaption("RLB.REMARKS")
                    }));

                return;
            }

            if (RetailBillReverseDialog.this.dataSet.getString("RLB_NUM").
                length() == 0) {
                return;
            }

            RetailBillReverseDialog.this.confirmed = true;
            RetailBillReverseDialog.this.dispose();
        }
    }

    private class HomeAction extends AbstractAction {
        HomeAction() {
            super(DataModel.getDefault().getCaption("HOME"), null);
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("HOME"));
        }

        /**
         * Moves focus to the bill number and selects its text, so typing replaces the whole
         * number.
         */
        public void actionPerformed(ActionEvent e) {
            rlbNumField.requestFocusInWindow();
            rlbNumField.selectAll();
        }
    }

    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
            putValue(Action.SHORT_DESCRIPTION,
                     DataModel.getDefault().getCaption("CANCEL"));
        }

        /**
         * Clears the flag so show() returns null, then disposes the dialog to end its modal wait.
         */
        public void actionPerformed(ActionEvent e) {
            confirmed = false;
            dispose();
        }
    }

    /**
     * Puts each hot key into the content pane's WHEN_IN_FOCUSED_WINDOW input map under its short
     * name, and each action under the same name. The keys then work whichever child has focus.
     * Calling it again only overwrites the same entries.
     */
    private void bindKeys() {
        InputMap inputMap = ((JComponent) getContentPane()).
                            getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

        Object[] keyNames = keyStrokes.keySet().toArray();

        for (Object keyName : keyNames) {
            inputMap.put(keyStrokes.get(keyName), keyName);
        }

        ActionMap actionMap = ((JComponent) getContentPane()).
                              getActionMap();
        Object[] actionNames = actions.keySet().toArray();

        for (Object actionName : actionNames) {
            actionMap.put(actionName, actions.get(actionName));
        }
    }

    /**
     * Called on deactivation and close. It clears only the map returned by the content pane's
     * no-argument getInputMap(), and leaves the action map as bindKeys filled it.
     */
    private void unbindKeys() {
        ((JComponent) getContentPane()).getInputMap().clear();
    }
}
