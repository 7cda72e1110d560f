/*
 * Lets the user choose a document type, a report, an optional shop unit and a document number,
 * then display that document or print the chosen report locally or on a remote machine. On first
 * open, a background worker reads the favorite-types parameter, the DOC_TYPE codes and the user's
 * DOC_CENTER permission, and a hook then fills the type combo on the Swing side or closes the
 * frame. Choosing a type reads that type's report list file from the class path, which rebuilds
 * reportEntries and the report combo side by side, and enables the unit input only for shop-keyed
 * types. Focus-lost listeners resolve typed unit and machine text through server lookups into
 * unitId, unitNum and machineId, and the display and print actions validate input and then build
 * the key {owner or unit id, document number}.
 */
package com.jalratro.crosslink.business.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.util.ExceptionFormat;
import com.jalratro.workbench.clientutil.Report;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.reportservice.intf.SysReportDispatcher;
import com.jalratro.workbench.security.client.SysMachineFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.security.intf.SysMachine;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

/**
 * The inner actions and listeners all read and write this frame's fields, so the frame's state is
 * shared among them. Instance field initializers run before the constructor body, so closeAction,
 * displayAction and printAction already exist when initComponents attaches them to buttons, even
 * though they are declared further down.
 */
public class DocCenterFrame extends FunctionFrame {
    public DocCenterFrame() {
        super();
        setResizable(true);
        setMaximizable(true);
        setIconifiable(true);
        setClosable(true);
        // The listener is registered before the components are built, and its first
        // internalFrameOpened call starts the background load that fills the doc type combo.
        addInternalFrameListener(new ThisInternalFrameListener());
        // Builds the toolbar and the content grid and wires every listener, so the fields used by
        // the lines below are laid out by the time they run.
        initComponents();
        // The spacer's height is set to the doc number field's preferred width, which reserves
        // vertical room in the content panel.
        spacerPanel.setPreferredSize(new Dimension(0,
                docNumField.getPreferredSize().width));
        // These documents upper-case all typed input, so machine IDs, unit numbers and doc numbers
        // are compared and sent in upper case.
        machineIdField.setDocument(new DBPlainDocument(CharacterCase.upperCase,
                0));
        unitNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase,
                0));
        docNumField.setDocument(new DBPlainDocument(CharacterCase.upperCase,
                0));
        // Sizes the frame from its children's preferred sizes, which are only final once the
        // spacer size and the upper-casing documents have been set above.
        pack();
    }

    /**
     * A parameter value of "*" means every doc type is shown. Any other value is treated as a
     * ';'-separated list, and a trailing ';' is appended so each code can be matched as "code;".
     * For example, "SO;PO" becomes "SO;PO;", and "SO;" is then found in it. Note that this is a
     * substring test, so a code that ends another listed code also matches. If the parameter is
     * empty, the result is ";", which matches no code.
     */
    private Object fetchInitialData() throws Exception {
        // Runs on the worker thread inside work(), so any exception thrown here leaves work()
        // before checkPermission is reached.
        favoriteDocTypes = SysParameterHelper
                .getValue("DOC_CENTER_FAVORITE_DOC_TYPES");
        if (favoriteDocTypes.equals("*")) {
            favoriteDocTypes = "";
        } else {
            favoriteDocTypes = favoriteDocTypes + ';';
        }

        // The one-element array is the worker's result, and populateDocTypes casts it back and
        // reads element 0 as the DOC_TYPE record set.
        return new Object[] { SysCodeHelper.getRecordSet("DOC_TYPE") };
    }

    /**
     * Runs in the worker hook with the array built by fetchInitialData, and relies on
     * favoriteDocTypes having already been normalised there. Each admitted record becomes a
     * CodeValue that pairs its CODE with its DESCRIPTION, and the records keep their record set
     * order.
     */
    private void populateDocTypes(Object results) throws Exception {
        Object[] resultArray = (Object[]) results;
        Vector docTypes = new Vector();
        RecordSet rs = (RecordSet) resultArray[0];
        for (int i = 0; i < rs.recordCount(); i++) {
            String doc_type = rs.getRecord(i).getField("CODE").getString();
            // An empty favorites string, the "*" case, admits every code.
            if (favoriteDocTypes.length() <= 0
                    || favoriteDocTypes.indexOf(doc_type + ';') >= 0) {
                docTypes.add(new CodeValue(doc_type, rs.getRecord(i)
                        .getField("DESCRIPTION").getString()));
            }
        }
        // A fresh model replaces any earlier list, so types appended by the doc type button on an
        // earlier load do not survive a reload.
        docTypeCombo.setModel(new DefaultComboBoxModel(docTypes));
        // No type is preselected, which means no item event fires here and the report list stays
        // empty until the user picks a type.
        docTypeCombo.setSelectedIndex(-1);
    }

    /**
     * Runs on the worker thread after fetchInitialData, and its result is only read later by the
     * hook. The message box passed to validate is not examined afterwards.
     */
    private void checkPermission() throws Exception {
        VariantHolder utilBox = new VariantHolder();
        authorized = SysUserPaHelper.validate(null, "DOC_CENTER", Global.UNKNOWN_ID,
                utilBox);
    }

    /**
     * Each check shows a "required" message and focuses the offending control. The unit and
     * machine checks apply only when those inputs are active.
     */
    private boolean validateInput() {
        // The checks run in a fixed order of doc type, report, unit, doc number and machine, so
        // only the first missing value is reported and focused on each attempt.
        if (docTypeCombo.getSelectedIndex() < 0) {
            JOptionPane
                    .showMessageDialog(this, MessageFormat.format(DataModel
                            .getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                            DataModel.getDefault().getCaption("DOC.DOC_TYPE")),
                            getTitle(), JOptionPane.ERROR_MESSAGE);
            docTypeCombo.requestFocusInWindow();
            return false;
        }
        if (reportCombo.getSelectedIndex() < 0) {
            JOptionPane
                    .showMessageDialog(this, MessageFormat.format(DataModel
                            .getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                            DataModel.getDefault().getCaption("REPORT")),
                            getTitle(), JOptionPane.ERROR_MESSAGE);
            reportCombo.requestFocusInWindow();
            return false;
        }
        // A disabled unit field means the selected type is not shop-keyed, so an empty unit is
        // accepted for those types.
        if (unitNumField.isEnabled()
                && unitNumField.getText().trim().length() == 0) {
            JOptionPane
                    .showMessageDialog(this, MessageFormat.format(DataModel
                            .getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                            DataModel.getDefault().getCaption(
                                    "SYS_UNIT_OWNER.UNIT_NUM")), getTitle(),
                            JOptionPane.ERROR_MESSAGE);
            unitNumField.requestFocusInWindow();
            return false;
        }
        // Trimming means a number made only of spaces counts as empty.
        if (docNumField.getText().trim().length() == 0) {
            JOptionPane
                    .showMessageDialog(this, MessageFormat.format(DataModel
                            .getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                            DataModel.getDefault().getCaption("DOC.DOC_NUM")),
                            getTitle(), JOptionPane.ERROR_MESSAGE);
            docNumField.requestFocusInWindow();
            return false;
        }
        // Only the presence of text is checked here. Whether the text names a known machine is
        // left to the focus-lost lookup.
        if (remotePrintCheckBox.isSelected()
                && machineIdField.getText().trim().length() == 0) {
            JOptionPane
                    .showMessageDialog(this, MessageFormat.format(DataModel
                            .getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                            DataModel.getDefault().getCaption(
                                    "SYS_MACHINE.MACH_ID")), getTitle(),
                            JOptionPane.ERROR_MESSAGE);
            machineIdField.requestFocusInWindow();
            return false;
        }
        // Returning true lets the display or print action go on to read the selected CodeValue and
        // the report entry without further null checks.
        return true;
    }

    /**
     * The name given to the JToolBar is used as the title of its window when the toolbar is
     * dragged out to float.
     */
    private final javax.swing.JToolBar toolBar = new javax.swing.JToolBar(
            DataModel.getDefault().getCaption("TOOL_BAR"));

    private final javax.swing.JButton closeButton = new javax.swing.JButton();

    private final javax.swing.JButton displayButton = new javax.swing.JButton();

    private final javax.swing.JButton printButton = new javax.swing.JButton();

    private final javax.swing.JCheckBox remotePrintCheckBox = new javax.swing.JCheckBox();

    private final javax.swing.JPanel machinePanel = new javax.swing.JPanel();

    private final javax.swing.JPanel machineSpacerPanel = new javax.swing.JPanel();

    private final javax.swing.JLabel machineIdLabel = new javax.swing.JLabel();

    private final javax.swing.JTextField machineIdField = new javax.swing.JTextField();

    private final javax.swing.JButton machineIdButton = new javax.swing.JButton();

    private final javax.swing.JPanel contentPanel = new javax.swing.JPanel();

    private final javax.swing.JLabel docTypeLabel = new javax.swing.JLabel();

    private final javax.swing.JPanel docTypePanel = new javax.swing.JPanel();

    private final javax.swing.JComboBox docTypeCombo = new javax.swing.JComboBox();

    private final javax.swing.JButton docTypeButton = new javax.swing.JButton();

    private final javax.swing.JLabel reportLabel = new javax.swing.JLabel();

    private final javax.swing.JComboBox reportCombo = new javax.swing.JComboBox();

    private final javax.swing.JLabel unitNumLabel = new javax.swing.JLabel();

    private final javax.swing.JPanel unitNumPanel = new javax.swing.JPanel();

    private final javax.swing.JTextField unitNumField = new javax.swing.JTextField();

    private final javax.swing.JButton unitNumButton = new javax.swing.JButton();

    private final javax.swing.JLabel docNumLabel = new javax.swing.JLabel();

    private final javax.swing.JPanel docNumPanel = new javax.swing.JPanel();

    private final javax.swing.JTextField docNumField = new javax.swing.JTextField();

    private final javax.swing.JButton docNumButton = new javax.swing.JButton();

    private final javax.swing.JPanel spacerPanel = new javax.swing.JPanel();

    private final javax.swing.JPanel southPanel = new javax.swing.JPanel();

    private void initComponents() {
        this.setTitle(DataModel.getDefault().getCaption("DOC_CENTER"));
        this.getContentPane().add(toolBar, BorderLayout.NORTH);
        // setAction copies the action's name, icon and tooltip onto the button. Clearing the text
        // straight after leaves an icon-only button whose tooltip still comes from
        // SHORT_DESCRIPTION.
        closeButton.setAction(closeAction);
        closeButton.setText("");
        toolBar.add(closeButton);
        toolBar.addSeparator();
        displayButton.setAction(displayAction);
        displayButton.setText("");
        toolBar.add(displayButton);
        toolBar.addSeparator();
        printButton.setAction(printAction);
        printButton.setText("");
        toolBar.add(printButton);
        toolBar.addSeparator();
        remotePrintCheckBox
                .addItemListener(new RemotePrintCheckItemListener());
        toolBar.add(remotePrintCheckBox);
        remotePrintCheckBox.setText(DataModel.getDefault().getCaption(
                "REMOTE_PRINT"));
        // The machine panel sits in the toolbar beside the remote-print check box, so the machine
        // inputs appear next to the control that enables them.
        toolBar.add(machinePanel);
        GridBagLayout gridBagLayout = new GridBagLayout();
        // Column 0 is a spacer with weightx 1.0, so it takes up all spare width and keeps the
        // label, field and find button together at their preferred widths.
        gridBagLayout.columnWidths = new int[] { 5, 0, 0, 0 };
        machinePanel.setLayout(gridBagLayout);
        machinePanel.add(machineSpacerPanel, new GridBagConstraints(0, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        machineSpacerPanel.setLayout(new BorderLayout(0, 0));
        machineIdLabel.setText(DataModel.getDefault().getLabel(
                "SYS_MACHINE.MACH_ID"));
        machinePanel.add(machineIdLabel, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 0, 0));
        machineIdField.addFocusListener(new MachineIdFieldFocusListener());
        // The machine field and its find button stay disabled until remote print is checked, and
        // RemotePrintCheckItemListener toggles both of them.
        machineIdField.setEnabled(false);
        machineIdField.setColumns(20);
        machinePanel.add(machineIdField, new GridBagConstraints(2, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 0, 0));
        machineIdButton.addActionListener(new MachineIdButtonActionListener());
        machineIdButton.setMargin(new Insets(0, 0, 0, 0));
        machineIdButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
        machineIdButton.setEnabled(false);
        machinePanel.add(machineIdButton, new GridBagConstraints(3, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        contentPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
                .getCaption("CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        this.getContentPane().add(contentPanel, BorderLayout.CENTER);
        GridBagLayout gridBagLayout1 = new GridBagLayout();
        // Columns 0, 3 and 6 are 5-pixel gutters, labels go in columns 1 and 4, and inputs go in
        // columns 2 and 5. Row 0 holds doc type and report, row 1 is a gap, row 2 holds unit and
        // doc number, and row 3 holds the spacer.
        gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
        gridBagLayout1.rowHeights = new int[] { 0, 5, 0, 5 };
        contentPanel.setLayout(gridBagLayout1);
        docTypeLabel.setText(DataModel.getDefault()
                .getLabel("DOC.DOC_TYPE"));
        contentPanel.add(docTypeLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        contentPanel.add(docTypePanel, new GridBagConstraints(2, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        docTypePanel.setLayout(new BorderLayout(0, 0));
        docTypeCombo.addItemListener(new DocTypeComboItemListener());
        // An empty prototype keeps the combo's preferred width from following its longest item, so
        // the width comes from the grid cell instead.
        docTypeCombo.setPrototypeDisplayValue("");
        docTypePanel.add(docTypeCombo);
        docTypeButton
                .addActionListener(new DocTypeButtonActionListener());
        docTypeButton.setMargin(new Insets(0, 0, 0, 0));
        docTypeButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
        docTypePanel.add(docTypeButton, BorderLayout.EAST);
        reportLabel.setText(DataModel.getDefault().getLabel("REPORT"));
        contentPanel.add(reportLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        reportCombo.setPrototypeDisplayValue("");
        contentPanel.add(reportCombo, new GridBagConstraints(5, 0, 1, 1, 0.0,
                0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        unitNumLabel.setText(DataModel.getDefault().getLabel(
                "SYS_UNIT_OWNER.UNIT_NUM"));
        contentPanel.add(unitNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // The unit and doc number cells both have weightx 1.0, so the two input columns share any
        // extra width equally.
        contentPanel.add(unitNumPanel, new GridBagConstraints(2, 2, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        unitNumPanel.setLayout(new BorderLayout(0, 0));
        unitNumField.addFocusListener(new DocUnitNumFieldFocusListener());
        // The unit field and its button start disabled, and the doc type listener enables them
        // only for the shop-keyed types.
        unitNumField.setEnabled(false);
        unitNumField.setColumns(15);
        unitNumPanel.add(unitNumField);
        unitNumButton.addActionListener(new DocUnitNumButtonActionListener());
        unitNumButton.setEnabled(false);
        unitNumButton.setMargin(new Insets(0, 0, 0, 0));
        unitNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
        unitNumPanel.add(unitNumButton, BorderLayout.EAST);
        contentPanel.add(docNumPanel, new GridBagConstraints(5, 2, 1, 1, 1.0,
                0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));
        docNumPanel.setLayout(new BorderLayout(0, 0));
        docNumField.setColumns(15);
        docNumPanel.add(docNumField, BorderLayout.CENTER);
        docNumButton.addActionListener(new DocNumButtonActionListener());
        docNumButton.setMargin(new Insets(0, 0, 0, 0));
        docNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
                .getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));
        docNumPanel.add(docNumButton, BorderLayout.EAST);
        docNumLabel.setText(DataModel.getDefault().getLabel("DOC.DOC_NUM"));
        contentPanel.add(docNumLabel, new GridBagConstraints(4, 2, 1, 1, 0.0,
                0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        // With weighty 1.0 the spacer row takes up all spare height, which pins the two input rows
        // to the top of the content panel.
        contentPanel.add(spacerPanel, new GridBagConstraints(1, 3, 1, 1, 0.0,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
        spacerPanel.setLayout(new BorderLayout(0, 0));
        // southPanel stays empty here. It is handed to the worker's attachDesktop on first open
        // together with the toolbar and content panel.
        this.getContentPane().add(southPanel, BorderLayout.SOUTH);
        southPanel.setLayout(new BorderLayout(0, 0));
    }

    private CloseAction closeAction = new CloseAction();

    private DisplayAction displayAction = new DisplayAction();

    private PrintAction printAction = new PrintAction();

    /**
     * One worker serves the whole frame. Its hook, corrector and resumer are set before each run
     * and cleared by whichever callback fires.
     */
    private VisibleWireWorker wireWorker = new VisibleWireWorker();

    /**
     * Only the hook clears this flag. If the corrector or resumer closes the frame first, the flag
     * stays true.
     */
    private boolean firstOpen = true;

    /**
     * Written by checkPermission on the worker thread and read in the hook afterwards. It stays
     * false if fetchInitialData throws, because checkPermission then never runs.
     */
    private boolean authorized = false;

    /**
     * After fetchInitialData it is either empty, which admits every type, or a ';'-terminated list
     * of codes.
     */
    private String favoriteDocTypes = "";

    /**
     * unitId and unitNum are set together by the unit button or the unit focus lookup, and unitId
     * is the first key element whenever the unit field is enabled.
     */
    private BigDecimal unitId = null;

    /**
     * Compared with the trimmed field text on focus loss, so the server lookup is skipped when the
     * text still matches the last resolved unit.
     */
    private String unitNum = null;

    /**
     * The last machine ID verified by lookup or picked from the machine dialog, used to skip
     * repeat lookups on focus loss.
     */
    private String machineId = null;

    /**
     * The list file base name returned by ReportBuilder for the selected type, without locale
     * suffix or ".rpl" extension. It is reset to null when loading the list fails.
     */
    private String reportFileName = null;

    /**
     * Index i here always matches item i of reportCombo's model, because each entry and its
     * display name are added in the same step.
     */
    private ArrayList<HashMap<String, String>> reportEntries = new ArrayList<HashMap<String, String>>();

    /**
     * Loaded once for the class, and supplies the message for a print job that no report station
     * took.
     */
    private static ResourceBundle messages = ResourceBundle
            .getBundle("com.jalratro.crosslink.business.client.Res");

    /**
     * Closing goes through INTERNAL_FRAME_CLOSING, so it follows the same interrupt-and-dispose
     * path as closing the frame from its title bar.
     */
    private class CloseAction extends AbstractAction {
        CloseAction() {
            super(DataModel.getDefault().getCaption("CLOSE"),
                    null);
            // Skips loading the icon resource when running inside a design tool.
            if (!java.beans.Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/close.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("CLOSE"));
        }

        public void actionPerformed(java.awt.event.ActionEvent e) {
            DocCenterFrame.this
                    .fireInternalFrameEvent(javax.swing.event.InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
    }

    /**
     * Shows the document identified by the selected type and the key, using DocHelper.showByKey
     * with this frame as parent.
     */
    private class DisplayAction extends AbstractAction {
        DisplayAction() {
            super(DataModel.getDefault().getCaption("DISPLAY"),
                    null);
            if (!java.beans.Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/detail.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
                    "DISPLAY"));
        }

        /**
         * After validation, the selected item is a CodeValue, and its code is the DOC_TYPE CODE
         * taken from the record set.
         */
        public void actionPerformed(java.awt.event.ActionEvent e) {
            if (!validateInput()) {
                return;
            }
            // The key is {owner or unit id, document number}. When the unit field is enabled,
            // unitId is used as it stands and may be null if the unit text was never resolved.
            DocHelper.showByKey(
                    DocCenterFrame.this,
                    (String) ((CodeValue) docTypeCombo.getSelectedItem()).code,
                    new Object[] {
                            unitNumField.isEnabled() ? unitId
                                    : (BigDecimal) Consumer
                                            .getDefaultConsumer().getEnv(
                                                    "OWNER_ID"),
                            docNumField.getText().trim() });
        }
    }

    /**
     * Prints the selected report for the keyed document, either locally through ReportBuilder or
     * remotely through a dispatcher stub. Errors from either path are shown in a message box
     * rather than thrown.
     */
    private class PrintAction extends AbstractAction {
        PrintAction() {
            super(DataModel.getDefault().getCaption("PRINT"),
                    null);
            if (!java.beans.Beans.isDesignTime()) {
                putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
                        .getResource(
                                "com/jalratro/workbench/resources/buttons/print.png")));
            }
            putValue(SHORT_DESCRIPTION, DataModel.getDefault()
                    .getCaption("PRINT"));
        }

        public void actionPerformed(java.awt.event.ActionEvent e) {
            if (!validateInput()) {
                return;
            }
            // reportEntries and the reportCombo model are rebuilt together, so the same index
            // addresses both. validateInput has already ensured that a report is selected.
            HashMap reportEntry = (HashMap) reportEntries.get(reportCombo
                    .getSelectedIndex());
            // The key below is built the same way as in DisplayAction, so a document that displays
            // correctly is printed with the same key.
            String docType = (String) ((CodeValue) docTypeCombo
                    .getSelectedItem()).code;
            Object[] keys = new Object[] {
                    unitNumField.isEnabled() ? unitId
                            : (BigDecimal) Consumer.getDefaultConsumer()
                                    .getEnv("OWNER_ID"),
                    docNumField.getText().trim() };
            // The options map carries the doc type as "objectType" and the report number as
            // "reportIndex" to whichever print path is used.
            HashMap options = new HashMap();
            options.put("objectType", docType);
            // The combo position is only a fallback. Every entry added by the doc type listener
            // carries its own "reportIndex", counted over all lines of the list file. That number
            // can be larger than the combo position when nameless lines were skipped, and it is
            // the value sent to the builder or the dispatcher.
            int reportIndex = reportCombo.getSelectedIndex();
            if (reportEntry.containsKey("reportIndex")) {
                reportIndex = Integer.parseInt((String) reportEntry
                        .get("reportIndex"));
            }
            // Worked example: for a list file whose lines are "name=A", "caption=X" and "name=B",
            // the second line has no name and is skipped. The combo then shows A at position 0 and
            // B at position 1, but B's entry holds reportIndex "2", so choosing B sends 2.
            options.put("reportIndex", reportIndex);
            // Remote printing hands the job to the dispatcher for the entered machine. A task id
            // of zero or less means no report station took the job, and this is reported as an
            // error.
            if (remotePrintCheckBox.isSelected()) {
                // A fresh stub is created for each print over the current consumer session.
                SysReportDispatcher dispatcher = new com.jalratro.econnect.rmi.RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(SysReportDispatcher.class);
                com.jalratro.econnect.dataformat.VariantHolder taskIdBox = new com.jalratro.econnect.dataformat.VariantHolder();
                com.jalratro.econnect.dataformat.VariantHolder utilBox = new com.jalratro.econnect.dataformat.VariantHolder();

                try {
                    // The machine ID is taken straight from the field text, not from the verified
                    // machineId.
                    if (!dispatcher.dispatch(machineIdField.getText(), "KEY",
                            options, keys, false, taskIdBox, utilBox)) {
                        // A false return from dispatch carries its reason in utilBox, and that
                        // text becomes the error message.
                        throw new Exception((String) utilBox.value);
                    }
                    // The dispatcher's own failure message arrives in utilBox.
                    if (((Integer) taskIdBox.value).intValue() <= 0) {
                        throw new Exception(messages
                                .getString("MSG_NO_REPORT_STATION_REACHED"));
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(DocCenterFrame.this,
                            ex.getMessage(), getTitle(),
                            JOptionPane.ERROR_MESSAGE);
                }
            } else {
                // Local printing builds a job from the key and options and runs it with the raw
                // entry map parsed from the list file.
                try {
                    ReportBuilder.defaultInstance.build(keys, options).run(
                            reportEntry);
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(DocCenterFrame.this,
                            ex.getMessage(), getTitle(),
                            JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Drives the frame's life cycle: a one-time background load when the frame opens, and cleanup
     * on closing and closed.
     */
    private class ThisInternalFrameListener
            extends
                javax.swing.event.InternalFrameAdapter {
        @Override
        public void internalFrameOpened(
                javax.swing.event.InternalFrameEvent e) {
            // The guard keeps a second open event from starting another load once the first run
            // has completed.
            if (!firstOpen) {
                return;
            }
            // All setup runs only on the first open. fetchInitialData and checkPermission both run
            // on the worker thread, and the hook then fills the combo with their results.
            wireWorker.attachDesktop(getTitle(), 3,
                    southPanel, new Component[] { toolBar, contentPanel });
            wireWorker.setHook(new WireWorker.Hook() {
                @Override
                public void hook(Object results) {
                    // Clearing all three callbacks first means that none of them can fire again
                    // for this run.
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    // Set before populating, so the load is not repeated even if populating fails
                    // and the frame then closes.
                    firstOpen = false;
                    boolean continued = true;
                    try {
                        // Runs in the hook with the worker's result array, after fetchInitialData
                        // and checkPermission have both finished.
                        populateDocTypes(results);
                    } catch (Exception ex) {
                        continued = false;
                        JOptionPane.showMessageDialog(DocCenterFrame.this,
                                ExceptionFormat.format(ex), getTitle(),
                                JOptionPane.ERROR_MESSAGE);
                    }
                    // The frame closes if the user lacks DOC_CENTER permission or if the doc type
                    // list could not be loaded.
                    if (!authorized || !continued) {
                        fireInternalFrameEvent(javax.swing.event.InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                    }
                }
            });
            // Given a Throwable, it clears the callbacks and closes the frame. It shows no message
            // of its own.
            wireWorker.setCorrector(new WireWorker.Corrector() {
                @Override
                public void correct(Throwable t) {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    fireInternalFrameEvent(javax.swing.event.InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            // The resumer likewise clears the callbacks and closes the frame, so no path leaves
            // the frame open without a loaded combo.
            wireWorker.setResumer(new WireWorker.Resumer() {
                @Override
                public void resume() {
                    wireWorker.setHook(null);
                    wireWorker.setCorrector(null);
                    wireWorker.setResumer(null);
                    fireInternalFrameEvent(javax.swing.event.InternalFrameEvent.INTERNAL_FRAME_CLOSING);
                }
            });
            // fetchInitialData runs before checkPermission. If fetching throws, the permission
            // check is skipped and authorized stays false.
            wireWorker.setWorker(new WireWorker.Worker() {
                @Override
                public Object work() throws Throwable {
                    Object results = fetchInitialData();

                    checkPermission();
                    return results;
                }
            });
            // Everything set above (desktop, hook, corrector, resumer and worker) has to be in
            // place before the run starts.
            wireWorker.start();
        }

        /**
         * Reached after dispose in internalFrameClosing has closed the frame.
         */
        @Override
        public void internalFrameClosed(javax.swing.event.InternalFrameEvent e) {
            Container top = toolBar.getTopLevelAncestor();

            if (top instanceof Window) {
                ((Window) top).dispose();
            }
        }

        @Override
        public void internalFrameClosing(javax.swing.event.InternalFrameEvent e) {
            // Interrupting before dispose stops the background run of a frame that is closing
            // mid-load.
            wireWorker.interrupt();
            dispose();
        }
    }

    /**
     * Reloads the report list and resets the unit and number inputs each time a doc type becomes
     * selected.
     */
    private class DocTypeComboItemListener implements java.awt.event.ItemListener {
        private DocTypeComboItemListener() {
            super();
        }

        public void itemStateChanged(java.awt.event.ItemEvent e) {
            // Each change of selection also fires DESELECTED for the old item, and that event is
            // ignored here.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                String docType = (String) ((CodeValue) e.getItem()).code;
                // Entries and names are appended together further down, so even a file that fails
                // partway leaves reportEntries and the new combo model the same length.
                reportEntries.clear();
                Vector reportNames = new Vector();
                try {
                    reportFileName = ReportBuilder.defaultListFileGetter
                            .getListFile(docType);
                    // Example: with base name "X" and locale de_DE, "X_de_DE.rpl" is tried first
                    // and "X.rpl" second, both as class path resources through Report's class
                    // loader.
                    String localeString = Locale.getDefault().toString();
                    String defName = reportFileName + ".rpl";
                    String localizedName = reportFileName + "_" + localeString
                            + ".rpl";
                    InputStream input = Report.class.getClassLoader()
                            .getResourceAsStream(localizedName);
                    if (input == null) {
                        input = Report.class.getClassLoader()
                                .getResourceAsStream(defName);
                    }
                    // With no file found in either form, the report list is left empty and no
                    // error is shown.
                    if (input != null) {
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(input));
                        String line;
                        // Counts every line read, blank and nameless ones included, and this count
                        // becomes each entry's reportIndex.
                        int lastIndex = 0;
                        while ((line = reader.readLine()) != null) {
                            HashMap reportEntry = new HashMap();
                            // Example: "name=A; caption=Copy A" gives {name=A, caption=Copy A}.
                            // Only the first '=' splits a pair, so "k=a=b" maps k to "a=b", and a
                            // later duplicate key replaces the earlier value.
                            for (String pair : line.split(";")) {
                                pair = pair.trim();
                                if (pair.length() == 0) {
                                    continue;
                                }
                                int equalIndex = pair.indexOf('=');
                                // A pair with no '=' or with '=' as its first character has no key
                                // and is dropped.
                                if (equalIndex > 0) {
                                    reportEntry.put(
                                            pair.substring(0, equalIndex)
                                                    .trim(),
                                            pair.substring(equalIndex + 1)
                                                    .trim());
                                }
                            }
                            String name = (String) reportEntry.get("name");
                            String caption = (String) reportEntry.get("caption");
                            // Stored after parsing, so a "reportIndex" pair written in the file
                            // itself is overwritten by the line count.
                            reportEntry.put("reportIndex",
                                    Integer.toString(lastIndex++));
                            // The caption is shown when present, otherwise the name. Entries with
                            // no name are never listed.
                            String showningName = (caption == null
                                    || caption.length() == 0) ? name : caption;
                            if (name != null && name.length() > 0) {
                                reportEntries.add(reportEntry);
                                reportNames.add(showningName);
                            }
                        }
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(DocCenterFrame.this,
                            ex.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
                    reportFileName = null;
                    // Clearing the type selection makes validateInput reject display and print
                    // until a type loads cleanly.
                    docTypeCombo.setSelectedIndex(-1);
                }
                // Any names read before a failure still become the report list.
                reportCombo.setModel(new DefaultComboBoxModel(reportNames));
                // When at least one report exists, the first is preselected. Otherwise reportCombo
                // stays unselected and validateInput rejects the action.
                if (reportCombo.getModel().getSize() > 0) {
                    reportCombo.setSelectedIndex(0);
                }
                // These doc types are keyed by shop as well as by document number. For them only,
                // the unit field is enabled and its resolved unitId becomes the first key. Every
                // other type uses the session's OWNER_ID. The same list is repeated in
                // DocNumButtonActionListener, so the two must be kept in step.
                boolean shopSetupRequired = docType.equals("PEB")
                        || docType.equals("GCB") || docType.equals("DPB")
                        || docType.equals("RLB") || docType.equals("SCV")
                        || docType.equals("CDR") || docType.equals("CSG")
                        || docType.equals("MKF") || docType.equals("CRA")
                        || docType.equals("FRN");
                // The unit inputs are enabled only for types that need a shop. For every other
                // type, validation skips the unit and the owner ID is used as the key.
                unitNumField.setEnabled(shopSetupRequired);
                unitNumButton.setEnabled(shopSetupRequired);
                // Both fields are cleared on every type change, because a unit or number entered
                // for the previous type does not identify a document of the new one.
                unitNumField.setText("");
                docNumField.setText("");
            }
        }
    }

    /**
     * Keeps the machine inputs in step with the remote-print check box.
     */
    private class RemotePrintCheckItemListener
            implements
                java.awt.event.ItemListener {
        public void itemStateChanged(java.awt.event.ItemEvent e) {
            // Turning remote print off disables and clears the machine field. The machineId value
            // kept from an earlier lookup is left unchanged.
            boolean enabled = remotePrintCheckBox.isSelected();
            machineIdField.setEnabled(enabled);
            machineIdButton.setEnabled(enabled);
            if (!enabled) {
                machineIdField.setText("");
            }
        }
    }

    /**
     * Opens the machine picker, and the first record of a non-null result supplies the machine ID.
     */
    private class MachineIdButtonActionListener
            implements
                java.awt.event.ActionListener {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            RecordSet result;

            if ((result = new SysMachineFrame().select(DocCenterFrame.this,
                    null, true, true)) != null) {
                // Setting machineId together with the text means the next focus loss finds them
                // equal and skips the server lookup.
                machineId = result.getRecord(0).getField("MACH_ID").getString();
                machineIdField.setText(machineId);
            }
        }
    }

    /**
     * Offers a document picker for the selected type and copies the chosen document's number into
     * the number field.
     */
    private class DocNumButtonActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            // With no type selected there is nothing to search, so the click is ignored.
            if (docTypeCombo.getSelectedIndex() < 0) {
                return;
            }
            String docType = (String) ((CodeValue) docTypeCombo
                    .getSelectedItem()).code;
            // The shop number is taken as typed and trimmed, whether or not it was resolved to a
            // unitId.
            String shopNum = unitNumField.getText().trim();
            ConditionTree conditionTree = null;
            // The doc number lookup is filtered by shop only when a shop number is entered and the
            // type is one of the shop-keyed types.
            if (shopNum.length() > 0
                    && (docType.equals("PEB") || docType.equals("GCB")
                            || docType.equals("DPB") || docType.equals("RLB")
                            || docType.equals("SCV") || docType.equals("CDR")
                            || docType.equals("CSG") || docType.equals("MKF")
                            || docType.equals("CRA") || docType.equals("FRN"))) {
                ConditionLeafNode conditionLeaf = new ConditionLeafNode(
                        "SHOP_NUM", 22, "=");

                conditionLeaf.setString(shopNum);
                conditionTree = new ConditionTree(conditionLeaf);
            }
            // A null condition tree is passed for types that are not shop-keyed or when no shop
            // number was entered.
            RecordSet rs = DocHelper.select(DocCenterFrame.this, docType,
                    conditionTree, false, false);
            if (rs != null && rs.recordCount() > 0) {
                // The doc number column is named after the doc type, for example "PEB_NUM".
                docNumField.setText(rs.getRecord(0).getField(
                        docType + "_NUM").getString());
            }
        }

    }

    /**
     * Opens the full DOC_TYPE code picker and selects the chosen type in the combo.
     */
    private class DocTypeButtonActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            RecordSet rs = SysCodeHelper.select(DocCenterFrame.this,
                    "DOC_TYPE", false);
            if (rs != null && rs.recordCount() > 0) {
                // Only the first selected record is used.
                String type = rs.getRecord(0).getField("CODE").getString();
                int index = -1;
                for (int i = 0; i < docTypeCombo.getModel().getSize(); i++) {
                    if (((CodeValue) docTypeCombo.getModel().getElementAt(i)).code
                            .equals(type)) {
                        index = i;
                        break;
                    }
                }
                // A type picked from the full code list may be absent from the favorites-filtered
                // combo. In that case it is appended so it can still be selected.
                if (index < 0) {
                    ((DefaultComboBoxModel) docTypeCombo.getModel())
                            .addElement(new CodeValue(type, rs.getRecord(0)
                                    .getField("DESCRIPTION").getString()));
                    index = docTypeCombo.getModel().getSize() - 1;
                }
                // When the index differs from the current selection, this fires the doc type
                // listener, which reloads reports and clears the unit and number fields.
                docTypeCombo.setSelectedIndex(index);
            }
        }

    }

    /**
     * Verifies typed machine text against the server when focus leaves the machine field.
     */
    private class MachineIdFieldFocusListener
            extends
                java.awt.event.FocusAdapter {
        @Override
        public void focusLost(java.awt.event.FocusEvent e) {
            // A disabled field means remote print is off, so there is nothing to verify.
            if (!machineIdField.isEnabled()) {
                return;
            }
            // Writing the trimmed text back means the comparison and any later dispatch both use
            // text without surrounding spaces.
            String text = machineIdField.getText().trim();
            machineIdField.setText(text);
            if (text.length() == 0) {
                machineId = null;
            } else if (machineId == null || !text.equals(machineId)) {
                SysMachine sysMachine = new com.jalratro.econnect.rmi.RMIProxy(
                        Consumer.getDefaultConsumer().getSession())
                        .newStub(SysMachine.class);
                VariantHolder machineBox = new VariantHolder();
                // The holder is given an empty record set before the call, and that record set
                // receives the lookup result.
                machineBox.value = new TransientRecordSet();
                VariantHolder utilBox = new VariantHolder();
                try {
                    if (!sysMachine.get(text, machineBox, utilBox)) {
                        // The server's reason for a failed lookup arrives in utilBox.
                        throw new Exception((String) utilBox.value);
                    }
                    machineId = text;
                } catch (Exception ex) {
                    // The field is blanked while the error dialog is up, and the text is restored
                    // afterwards so the user can correct it.
                    machineIdField.setText("");
                    JOptionPane.showMessageDialog(DocCenterFrame.this,
                            ex.getMessage(), getTitle(),
                            JOptionPane.ERROR_MESSAGE);
                    // Deferring until after the current focus change lets the refocus and
                    // selection hold instead of being overridden by that change.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            machineIdField.requestFocusInWindow();
                            machineIdField.setText(text);
                            machineIdField.selectAll();
                        }
                    });
                }
            }
        }
    }

    /**
     * Opens the unit picker for shop-type units under the session owner and stores the chosen
     * unit.
     */
    private class DocUnitNumButtonActionListener
            implements
                java.awt.event.ActionListener {
        public void actionPerformed(java.awt.event.ActionEvent e) {
            RecordSet result;
            // Only units of type "SH" under the session's OWNER_ID are offered. The first selected
            // record supplies both unitId and unitNum.
            if ((result = SysOwnerUnitSelectDialog.select(DocCenterFrame.this,
                    (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                            "OWNER_ID"), "SH", null, false, true)) != null
                    && result.recordCount() > 0) {
                unitId = result.getRecord(0).getField("UNIT_ID").getNumber();
                unitNum = result.getRecord(0).getField("UNIT_NUM").getString();
                unitNumField.setText(unitNum);
            }
        }
    }

    /**
     * Resolves typed unit text to a shop unit under the session owner when focus leaves the unit
     * field.
     */
    private class DocUnitNumFieldFocusListener
            extends
                java.awt.event.FocusAdapter {
        @Override
        public void focusLost(java.awt.event.FocusEvent e) {
            // A disabled unit field means the selected type takes the owner ID as key, so no
            // lookup is needed.
            if (!unitNumField.isEnabled()) {
                return;
            }
            String text = unitNumField.getText().trim();
            unitNumField.setText(text);
            // An empty field clears both values, so a later display or print passes a null unitId
            // only if validation has been bypassed.
            if (text.length() == 0) {
                unitId = null;
                unitNum = null;
            } else if (unitNum == null || !text.equals(unitNum)) {
                VariantHolder rsBox = new VariantHolder();
                rsBox.value = new TransientRecordSet();
                VariantHolder utilBox = new VariantHolder();
                try {
                    if (!SysUnitHelper.get((BigDecimal) Consumer
                            .getDefaultConsumer().getEnv("OWNER_ID"), text,
                            "SH", true, DocCenterFrame.this, rsBox, utilBox)) {
                        throw new Exception((String) utilBox.value);
                    }
                    // Both values come from the first returned record, in the same way as the unit
                    // picker sets them.
                    unitId = ((RecordSet) rsBox.value).getRecord(0).getField(
                            "UNIT_ID").getNumber();
                    unitNum = ((RecordSet) rsBox.value).getRecord(0).getField(
                            "UNIT_NUM").getString();
                } catch (Exception ex) {
                    // On failure the text is blanked during the dialog and then restored and
                    // selected, in the same way as the machine field handles a failed lookup.
                    unitNumField.setText("");
                    JOptionPane.showMessageDialog(DocCenterFrame.this,
                            ex.getMessage(), getTitle(),
                            JOptionPane.ERROR_MESSAGE);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            unitNumField.requestFocusInWindow();
                            unitNumField.setText(text);
                            unitNumField.selectAll();
                        }
                    });
                }
            }
        }
    }
}
