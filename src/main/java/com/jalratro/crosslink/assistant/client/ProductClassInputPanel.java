/*
 * Provides a Swing input bar for picking a product class by code and a quantity, and passing the
 * matching records to a listener. The panel holds a floatable JToolBar that contains the form, so
 * visibility and focus calls go to the toolbar, its floating window or the code field. Enter in
 * the code field moves to the quantity spinner, or submits if the quantity is locked. Submit looks
 * the code up through ProductClassHelper.getEr and writes the spinner value into each returned
 * record before calling `listener`. Hot keys for open, submit and cancel come from a system
 * parameter and fall back to F2, F9 and ESC. Errors go to `exceptionListener` when it is set,
 * otherwise to a dialog that can freeze input until the continue box is ticked.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.product.document.client.ProductClassHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

/**
 * The action fields declared at the bottom are created by field initializers, which run before the
 * constructor body, so initComponents can already attach submitAction and continueAction to
 * buttons.
 */
public class ProductClassInputPanel extends JPanel {

    public ProductClassInputPanel() {
        super();
        this.setBounds(0, 0, 800, 200);
        initComponents();
        // Key events reach the focused text field inside the spinner editor, not the JSpinner
        // itself, so the spinner's key listeners (the QtySpinnerKeyListener added in
        // initComponents) are copied onto that text field; otherwise Enter in the spinner would
        // not submit.
        if (this.quantitySpinner.getEditor() instanceof JSpinner.NumberEditor) {
            KeyListener[] keyListeners = this.quantitySpinner.getKeyListeners();
            for (KeyListener keyListener : keyListeners) {
                ((JSpinner.NumberEditor) this.quantitySpinner.getEditor())
                        .getTextField().addKeyListener(keyListener);
            }
        }
        
        // These defaults apply only in a GUI designer, where Beans.isDesignTime() is true and
        // system parameters are not read.
        boolean defaultAccumulative = true;
        boolean defaultOverwrite = false;
        
        if (!Beans.isDesignTime()) {
            this.beepEnabled = BoolStr.getBoolean(SysParameterHelper.getValue(
                    "INPUT_BEEP_ENABLED"));
            defaultAccumulative = BoolStr.getBoolean(SysParameterHelper
                    .getValue("PRODUCT_INPUT_DEFAULT_ACCUMULATIVE"));
            defaultOverwrite = BoolStr.getBoolean(SysParameterHelper
                    .getValue("PRODUCT_INPUT_DEFAULT_OVERWRITE"));
        }
        
        // Selecting accumulative fires AccumulativeCheckItemListener, which hides the overwrite
        // box; for example, a true default hides overwrite from the start.
        this.accumulativeCheck.setSelected(defaultAccumulative);
        this.overwriteCheck.setSelected(defaultOverwrite);
        
        // The box starts unselected, so this is a real state change: QtyLockedCheckItemListener
        // runs and disables the spinner, and by default the quantity stays at 1 until unlocked.
        this.lockedCheck.setSelected(true);

        if (!Beans.isDesignTime()) {
            // The parameter holds ';'-separated "name=spec" entries, for example "OP=X;SB=Y" gives
            // {OP: X, SB: Y}. If a name appears twice, the later entry wins because of
            // HashMap.put.
            String keys = SysParameterHelper
                    .getValue("PRODUCT_CLASS_INPUT_HOT_KEYS");
            Map<String, String> keyMap = new HashMap<String, String>();

            if (keys != null) {
                for (String key : keys.split(";")) {
                    if (key.length() == 0) {
                        continue;
                    }
                    // Entries with no '=' or ending in '=' are dropped, so "SB=" leaves SB
                    // unconfigured and it falls back to its default below. An entry beginning with
                    // '=' is stored under the empty name and matches no action.
                    if (key.indexOf('=') < 0 || key.indexOf('=') == key.length() - 1) {
                        continue;
                    }
                    keyMap.put(key.substring(0, key.indexOf('=')), key.substring(key
                            .indexOf('=') + 1));
                }
            }
            
            // The three arrays are parallel by index: OP opens (floats) the bar, SB submits and ES
            // cancels (docks); each default key is used only when nothing is configured for that
            // name.
            String[] actionKeys = new String[] { "OP", "SB", "ES", };
            String[] defaultKeys = new String[] { "F2", "F9", "ESC" };
            Action[] actions = new Action[] { openAction, submitAction,
                    cancelAction };

            for (int i = 0; i < actionKeys.length; i++) {
                String actionKey = actionKeys[i];
                String keySpec = keyMap.get(actionKey);
                KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(keySpec);

                // A configured spec that buildKeyStroke cannot turn into a stroke gives that
                // action no hot key at all, with no fallback; only an absent entry falls back to
                // the default.
                if (keyStroke == null) {
                    if (keySpec != null) {
                        continue;
                    }

                    String defaultKeySpec = defaultKeys[i];

                    if (defaultKeySpec == null) {
                        continue;
                    }
                    
                    keyStroke = KeyStrokeHelper
                            .buildKeyStroke(defaultKeySpec);
                }
                
                // Both maps are filled only here and for the same name, so they always hold the
                // same key set, which the binding loop below depends on.
                this.keyStrokes.put(actionKey, keyStroke);

                this.actions.put(actionKey, actions[i]);
            }

            // WHEN_ANCESTOR_OF_FOCUSED_COMPONENT on the toolbar makes the keys work while any
            // field inside it has focus, whether the toolbar is docked or floating.
            InputMap inputMap = toolBar.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            ActionMap actionMap = toolBar.getActionMap();
            
            for (String actionKey : this.actions.keySet()) {
                inputMap.put(this.keyStrokes.get(actionKey), actionKey);
                actionMap.put(actionKey, this.actions.get(actionKey));
            }
        }
    }
    
    /**
     * After a successful submit, focus goes to this component instead of back to the code field;
     * null keeps focus on the code field.
     */
    public void setNextComponent(JComponent nextComponent) {
        this.nextComponent = nextComponent;
    }
    
    /**
     * When true and no exceptionListener is set, a failed submit disables entry until the user
     * ticks the continue box.
     */
    public boolean isFreezeAtWrong() {
        return freezeAtWrong;
    }
    
    public void setFreezeAtWrong(boolean freezeAtWrong) {
        this.freezeAtWrong = freezeAtWrong;
    }
    
    /**
     * A floating JToolBar is moved into its own window, so a parent other than this panel means
     * the toolbar is floating.
     */
    public boolean isFloating() {
        if (this.toolBar != null && this.toolBar.getParent() != this) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * The XOR makes this do nothing when the requested state is already in effect.
     */
    public void setFloating(boolean floating) {
        if (isFloating() ^ floating) {
            if (floating) {
                // Floating is done by simulating a mouse drag with Robot: press at the toolbar's
                // screen origin, drag 10 pixels up and left (clamped at 0), release, then put the
                // pointer back. Any failure, such as a toolbar not on screen, is printed and the
                // toolbar stays docked.
                try {
                    Robot robot = new Robot();
                    Point mouseOld = MouseInfo.getPointerInfo().getLocation();
                    Point toolBarPoint = this.toolBar.getLocationOnScreen();
                    robot.mouseMove(toolBarPoint.x, toolBarPoint.y);
                    robot.mousePress(InputEvent.BUTTON1_MASK);
                    robot.mouseMove(Math.max(toolBarPoint.x - 10, 0), Math
                            .max(toolBarPoint.y - 10, 0));
                    robot.mouseRelease(InputEvent.BUTTON1_MASK);
                    robot.mouseMove(mouseOld.x, mouseOld.y);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Docking relies on the floating window's closing handling to return the toolbar,
                // so a WINDOW_CLOSING event is sent instead of disposing the window.
                if (this.toolBar.getParent() != this) {
                    Container frame = this.toolBar.getTopLevelAncestor();
                    
                    if (frame != null && frame instanceof Window) {
                        ((Window) frame).dispatchEvent(new WindowEvent(
                                (Window) frame, WindowEvent.WINDOW_CLOSING));
                    }
                    
                    // Focus is requested later on the event queue so it runs after the toolbar has
                    // been put back into this panel.
                    SwingUtilities.invokeLater(new Runnable() {

                        @Override
                        public void run() {
                            codeField.requestFocusInWindow();
                        }
                        
                    });
                }
            }
        }
    }

    /**
     * Visibility follows the toolbar or its floating window rather than this panel. toolBar is
     * null only before initComponents has created it, and then the normal JPanel answer is used.
     */
    @Override
    public boolean isVisible() {
        if (this.toolBar != null) {
            if (this.isFloating()) {
                return ((Window) this.toolBar.getTopLevelAncestor()).isVisible();
            } else {
                return this.toolBar.isVisible();
            }
        } else {
            return super.isVisible();
        }
    }

    /**
     * Hiding while floating hides the floating window but leaves the toolbar floating, so showing
     * it again brings back the same window.
     */
    @Override
    public void setVisible(boolean visible) {
        if (this.toolBar != null) {
            if (this.isFloating()) {
                ((Window) this.toolBar.getTopLevelAncestor()).setVisible(
                        visible);
            } else {
                this.toolBar.setVisible(visible);
            }
        } else {
            super.setVisible(visible);
        }
    }

    /**
     * When true, submitting an empty code calls listener.input(null); when false, it only
     * refocuses the code field.
     */
    public void setEmptyAcceptable(boolean acceptable) {
        this.emptyAcceptable = acceptable;
    }

    /**
     * All three focus overrides send focus to the code field, so callers focusing the panel land
     * where typing starts.
     */
    @Override
    public void requestFocus() {
        this.codeField.requestFocus();
    }

    @Override
    public boolean requestFocus(boolean temporary) {
        return this.codeField.requestFocus(temporary);
    }

    @Override
    public boolean requestFocusInWindow() {
        return this.codeField.requestFocusInWindow();
    }

    /**
     * Builds the hierarchy panel, then toolBar, then formPanel, with the form laid out as one
     * GridBag row.
     */
    private void initComponents() {
        this.setLayout(new BorderLayout());

        // Disposes the floating window if this panel leaves the component hierarchy while the
        // toolbar floats.
        this.addAncestorListener(new ThisAncestorListener());

        // The toolbar name set here is read back by toolBar.getName() as the title of the error
        // dialog in SubmitAction.
        this.toolBar = new JToolBar(MessageFormat.format(
                DataModel.getDefault().getCaption(
                        "INPUTTER_OF"), DataModel.getDefault().getCaption(
                        "PROD_CLS")));
        this.toolBar.addAncestorListener(new MainToolBarAncestorListener());
        this.add(toolBar, BorderLayout.CENTER);

        this.formPanel = new JPanel();
        this.formPanel.setBorder(new TitledBorder(null, MessageFormat.format(
                DataModel.getDefault().getCaption(
                "INPUTTER_OF"), DataModel.getDefault().getCaption(
                "PROD_CLS")), TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION, null, null));
        this.toolBar.add(formPanel);

        GridBagLayout formPanelLayout = new GridBagLayout();
        // Columns 0, 3, 11 and 13 stay empty and act as 5-pixel gaps; components sit in columns 1,
        // 2, 4 to 10 and 12.
        formPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 0,
                5, 0, 5, 0, 5 };
        formPanelLayout.rowHeights = new int[] { 0, 5 };
        this.formPanel.setLayout(formPanelLayout);

        this.codeLabel = new JLabel();
        this.codeLabel.setText(DataModel.getDefault().getLabel(
                "PRODUCT.PROD_CLS_CODE"));
        this.formPanel.add(this.codeLabel, new GridBagConstraints(1, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        this.codePanel = new JPanel();
        this.codePanel.setLayout(new BorderLayout());
        this.formPanel.add(this.codePanel, new GridBagConstraints(2, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.codeField = new JTextField();
        this.codeField.setColumns(10);
        // The document stores typed text in upper case, so codes are looked up in upper case
        // whatever the keyboard state.
        this.codeField.setDocument(new DBPlainDocument(
                CharacterCase.upperCase, -1));
        this.codeField.addKeyListener(new ProdClsCodeFieldKeyListener());
        this.codePanel.add(this.codeField);

        this.findButton = new JButton();
        this.findButton.addActionListener(new ProdClsCodeButtonActionListener());
        this.codePanel.add(this.findButton, BorderLayout.AFTER_LINE_ENDS);
        this.findButton.setMargin(new Insets(0, 0, 0, 0));
        this.findButton.setIcon(new ImageIcon(ProductClassInputPanel.class
                .getClassLoader().getResource(
                        "com/jalratro/workbench/resources/buttons/find.png")));

        this.quantityLabel = new JLabel();
        this.quantityLabel.setText(DataModel.getDefault().getLabel(
                "QUANTITY"));
        this.formPanel.add(this.quantityLabel, new GridBagConstraints(4, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // The model starts at 1 with step 1 and no bounds; setQuantityRange can add bounds later.
        this.quantityModel = new SpinnerNumberModel(BigDecimal.ONE, null, null,
                BigDecimal.ONE) {

            @Override
            public Object getNextValue() {
                return step(true);
            }

            @Override
            public Object getPreviousValue() {
                return step(false);
            }

            // Stepping is done in BigDecimal so fractional values add exactly, and any Number
            // value works because it is converted via toString. Out-of-range results return null,
            // which the spinner treats as "no next value". Example: value 2.5, step 1, maximum 3
            // gives 3.5, which is above 3, so the value stays 2.5.
            private Object step(boolean up) {
                BigDecimal value = new BigDecimal(getValue().toString());
                BigDecimal stepSize = new BigDecimal(getStepSize().toString());
                BigDecimal newValue = up ? value.add(stepSize) : value.subtract(stepSize);
                Comparable maximum = getMaximum();
                Comparable minimum = getMinimum();
                if (maximum != null && maximum.compareTo(newValue) < 0) {
                    return null;
                }
                if (minimum != null && minimum.compareTo(newValue) > 0) {
                    return null;
                }
                return newValue;
            }

        };
        this.quantitySpinner = new JSpinner(this.quantityModel);
        this.quantitySpinner.addKeyListener(new QtySpinnerKeyListener());
        this.formPanel.add(this.quantitySpinner, new GridBagConstraints(5, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        ((JSpinner.DefaultEditor) this.quantitySpinner.getEditor())
                .getTextField().setColumns(3);
        // The editor column width is set before this; the value is then set to 1 explicitly.
        this.quantitySpinner.setValue(BigDecimal.ONE);

        this.lockedCheck = new JCheckBox(DataModel.getDefault().getCaption(
                "LOCKED"));
        // Keeps the spinner enabled only while the box is clear, so a locked quantity cannot be
        // edited.
        this.lockedCheck.addItemListener(new QtyLockedCheckItemListener());
        this.formPanel.add(this.lockedCheck, new GridBagConstraints(6, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.SOUTH,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.accumulativeCheck = new JCheckBox();
        this.accumulativeCheck
                .addItemListener(new AccumulativeCheckItemListener());
        this.accumulativeCheck.setText(DataModel.getDefault().getCaption(
                "ACCUMULATIVE"));
        this.formPanel.add(this.accumulativeCheck, new GridBagConstraints(7, 0,
                1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.overwriteCheck = new JCheckBox();
        this.overwriteCheck.setText(DataModel.getDefault().getCaption(
                "OVERWRITE"));
        this.formPanel.add(this.overwriteCheck, new GridBagConstraints(8, 0, 1,
                1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.spacerPanel = new JPanel();
        this.spacerPanel.setLayout(new BorderLayout());
        // weightx 1.0 makes this empty panel take all spare width, pushing the continue box and
        // submit button to the right end.
        this.formPanel.add(this.spacerPanel, new GridBagConstraints(9, 0, 1, 1,
                1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        // The continue box stays hidden until a failed submit freezes input while freezeAtWrong is
        // set.
        this.continueCheck = new JCheckBox();
        this.continueCheck.setAction(this.continueAction);
        this.continueCheck.setVisible(false);
        this.formPanel.add(this.continueCheck, new GridBagConstraints(10, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));

        this.submitButton = new JButton();
        this.submitButton.setAction(submitAction);
        this.formPanel.add(this.submitButton, new GridBagConstraints(12, 0, 1, 1,
                0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Sets both the toolbar name, which titles error dialogs, and the visible border caption.
     */
    public void setTitle(String title) {
        this.toolBar.setName(title);
        if (this.formPanel.getBorder() instanceof TitledBorder) {
            ((TitledBorder) this.formPanel.getBorder()).setTitle(title);
        }
    }

    /**
     * The condition is passed only to ProductClassSelectDialog.selectEr from the find button, not
     * to the lookup on submit.
     */
    public void setBound(ConditionTree bound) {
        this.bound = bound;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantitySpinner.setValue(quantity);
    }

    /**
     * Maximum comes first, and null means unbounded. The bounds only apply when stepping through
     * the model's BigDecimal step method.
     */
    public void setQuantityRange(BigDecimal maximum, BigDecimal minimum) {
        this.quantityModel.setMaximum(maximum);
        this.quantityModel.setMinimum(minimum);
    }

    /**
     * Goes through the box so its item listener also enables or disables the spinner.
     */
    public void setQuantityLocked(boolean quantityLocked) {
        this.lockedCheck.setSelected(quantityLocked);
    }

    /**
     * The locked box is hidden together with the spinner; the spinner's value is still used on
     * submit.
     */
    public void setQuantityVisible(boolean quantityVisible) {
        this.quantityLabel.setVisible(quantityVisible);
        this.quantitySpinner.setVisible(quantityVisible);
        this.lockedCheck.setVisible(quantityVisible);
    }

    public boolean isAccumulative() {
        return this.accumulativeCheck.isSelected();
    }

    public void setAccumulative(boolean accumulative) {
        this.accumulativeCheck.setSelected(accumulative);
    }

    public void setAccumulativeVisible(boolean accumulativeVisible) {
        this.accumulativeCheck.setVisible(accumulativeVisible);
    }

    public boolean isOverwrite() {
        return this.overwriteCheck.isSelected();
    }

    /**
     * The overwrite box is shown only while accumulative is clear, but its selection is kept and
     * returned by isOverwrite even while hidden.
     */
    public void setOverwrite(boolean overwrite) {
        this.overwriteCheck.setSelected(overwrite);
    }

    public void setOverwriteVisible(boolean overwriteVisible) {
        this.overwriteCheck.setVisible(overwriteVisible);
    }

    /**
     * The name and value are passed unchanged to ProductClassHelper.getEr on submit and to
     * ProductClassSelectDialog.selectEr from the find button.
     */
    public void setExternalRestriction(String externalRestrictionName,
            Object externalRestrictionValue) {
        this.externalRestrictionName = externalRestrictionName;
        this.externalRestrictionValue = externalRestrictionValue;
    }

    /**
     * When the toolbar is docked in this panel and gains or loses an ancestor, the window is
     * revalidated on a later event so the layout takes the change into account.
     */
    private class MainToolBarAncestorListener implements AncestorListener {

        @Override
        public void ancestorAdded(AncestorEvent event) {
            if (toolBar.getParent() == ProductClassInputPanel.this) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        Container topLevelAncestor = ProductClassInputPanel.this
                                .getTopLevelAncestor();

                        if (topLevelAncestor != null) {
                            topLevelAncestor.validate();
                        }
                    }

                });
            }
        }

        @Override
        public void ancestorMoved(AncestorEvent event) {
        }

        @Override
        public void ancestorRemoved(AncestorEvent event) {
            if (toolBar.getParent() == ProductClassInputPanel.this) {
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        Container topLevelAncestor = ProductClassInputPanel.this
                                .getTopLevelAncestor();

                        if (topLevelAncestor != null) {
                            topLevelAncestor.validate();
                        }
                    }

                });
            }
        }

    }

    /**
     * Bound to ES (ESC by default); docks a floating toolbar and returns focus to the code field.
     */
    private class CancelAction extends AbstractAction {

        CancelAction() {
            super(DataModel.getDefault().getCaption(
                    "CANCEL"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setFloating(false);
        }

    }

    private class SubmitAction extends AbstractAction {

        SubmitAction() {
            super(DataModel.getDefault().getCaption(
                    "SUBMIT"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The trimmed text is written back so the field shows exactly the code that is looked
            // up.
            codeField.setText(codeField.getText().trim());

            String prodClsCode = codeField.getText();

            try {
                // An empty code never reaches the lookup: it either reports null to the listener
                // or just refocuses the field.
                if (prodClsCode.length() == 0) {
                    if (emptyAcceptable) {
                        if (listener != null) {
                            listener.input(null);
                        }

                        return;
                    } else {
                        codeField.requestFocusInWindow();
                    }

                    return;
                }

                // getEr fills the holders: on true, the first element of the record set array
                // holds the matches; on false, the message holder holds the text that becomes the
                // exception below.
                VariantHolder refRecordSetH = new VariantHolder();
                refRecordSetH.value = new RecordSet[] { new TransientRecordSet() };
                VariantHolder messageH = new VariantHolder();
                RecordFormat prodClsRecordFormat = new RecordFormat("@");
                RecordSet prodClsRecordSet = new TransientRecordSet();

                if (ProductClassHelper.getEr(externalRestrictionName,
                        externalRestrictionValue, prodClsCode, true,
                        ProductClassInputPanel.this, refRecordSetH, messageH)) {
                    RecordSet refRecordSet = ((RecordSet[]) refRecordSetH.value)[0];
                    // A clone of the fetched format gets an extra quantity field, and the fetched
                    // records are loaded into prodClsRecordSet under that wider format.
                    RecordFormat appendedRecordFormat = (RecordFormat) refRecordSet
                            .getFormat().clone();
                    appendedRecordFormat
                            .appendField(new RecordFieldFormat("TFN_DTL.QTY"));
                    prodClsRecordSet.clear(appendedRecordFormat);
                    RecordSetHelper.loadFromRecordSet(prodClsRecordSet,
                            refRecordSet);

                    // commitEdit turns typed but uncommitted spinner text into the value;
                    // unparsable text throws, and the catch below reports it. A locked (disabled)
                    // spinner keeps its current value.
                    if (quantitySpinner.isEnabled()) {
                        quantitySpinner.commitEdit();
                    }

                    BigDecimal quantity = new BigDecimal(quantitySpinner
                            .getValue().toString());

                    // Every matched record gets the same quantity: for example, quantity 3 with
                    // two matches sets QTY to 3 on both.
                    for (int i = 0, recordCount = prodClsRecordSet
                            .recordCount(); i < recordCount; i++) {
                        Record record = prodClsRecordSet.getRecord(i);

                        record.getField("QTY").setNumber(quantity);
                    }

                    // The code field is cleared only when a listener took the records; without one
                    // the code stays in the field.
                    if (listener != null) {
                        listener.input(prodClsRecordSet);
                        codeField.setText("");
                    }

                    if (nextComponent != null) {
                        nextComponent.requestFocusInWindow();
                    } else {
                        codeField.requestFocusInWindow();
                    }

                    if (beepEnabled) {
                        Toolkit.getDefaultToolkit().beep();
                    }

                    return;
                } else {
                    // Selecting the wrong code lets the next typing replace it; the throw sends
                    // the message to the shared handler below.
                    codeField.requestFocusInWindow();
                    codeField.selectAll();

                    throw new Exception((String) messageH.value);
                }
            } catch (Exception e1) {
                // With an exceptionListener set, the error goes only to it: no dialog and no
                // freeze, whatever freezeAtWrong says.
                if (exceptionListener == null) {
                    JOptionPane
                            .showMessageDialog(
                                    ProductClassInputPanel.this
                                            .getTopLevelAncestor(), e1
                                            .getMessage(), toolBar.getName(),
                                    JOptionPane.ERROR_MESSAGE);

                    // Freezing disables the code field and submit (including its hot key) and
                    // moves focus to the continue box, which is cleared first so ticking it fires
                    // ContinueAction.
                    if (freezeAtWrong) {
                        codeField.setEnabled(false);
                        submitAction.setEnabled(false);
                        continueCheck.setSelected(false);
                        continueCheck.setVisible(true);
                        continueCheck.requestFocusInWindow();
                    }
                } else {
                    exceptionListener.onException(e1);
                }
            }
        }

    }

    /**
     * Attached to the continue box, so ticking the box undoes the freeze from SubmitAction.
     */
    private class ContinueAction extends AbstractAction {

        ContinueAction() {
            super(DataModel.getDefault().getCaption(
                    "CONTINUE"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Ignores activations while the box is hidden, that is, when no freeze is active.
            if (!continueCheck.isVisible()) {
                return;
            }

            codeField.setEnabled(true);
            submitAction.setEnabled(true);
            continueCheck.setVisible(false);
            codeField.requestFocusInWindow();
        }

    }

    /**
     * Bound to OP (F2 by default); floats the toolbar into its own window.
     */
    private class OpenAction extends AbstractAction {

        OpenAction() {
            super(DataModel.getDefault().getCaption(
                    "OPEN"), null);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            setFloating(true);
        }

    }

    /**
     * Looks up a quantity for a product class id by scanning a DataSet row by row. Key and
     * quantity columns default to PROD_CLS_ID and QTY when passed as null.
     */
    public static class DefaultQuantityLoader implements QuantityLoadable {

        private DataSet dataSet;
        private String keyField;
        private String quantityField;
        private String[] keyFields;
        private Object[] keyValues;

        public DefaultQuantityLoader(DataSet dataSet, String keyField,
                String quantityField, String[] keyFields, Object[] keyValues) {
            this.dataSet = dataSet;
            if (keyField == null) {
                this.keyField = "PROD_CLS_ID";
            } else {
                this.keyField = keyField;
            }
            if (quantityField == null) {
                this.quantityField = "QTY";
            } else {
                this.quantityField = quantityField;
            }
            // keyFields and keyValues are parallel arrays; keyValues needs at least as many
            // entries as keyFields. A null keyFields means no extra filter.
            this.keyFields = keyFields;
            this.keyValues = keyValues;
        }

        public DefaultQuantityLoader(DataSet dataSet, String keyField,
                String quantityField) {
            this(dataSet, keyField, quantityField, null, null);
        }

        @Override
        public BigDecimal load(BigDecimal prodClsId) {
            BigDecimal quantity = null;
            Variant prodClsIdV = new Variant();

            for (int i = 0, rowCount = dataSet.getRowCount(); i < rowCount; i++) {
                if (keyFields != null) {
                    boolean seekable = true;
                    Variant tempV = new Variant();

                    for (int j = 0; j < keyFields.length; j++) {
                        String keyField = keyFields[j];
                        Object keyValue = keyValues[j];

                        dataSet.getVariant(keyField, i, tempV);

                        // A filter column passes when both values are null, or both are non-null
                        // and equal. Comparable values are compared with compareTo, others with
                        // equals. One null side fails the row, so with keyValues {5}, a row whose
                        // column is null is skipped.
                        if (keyValue != null || !tempV.isNull()) {
                            if (keyValue != null && !tempV.isNull()) {
                                if (keyValue instanceof Comparable) {
                                    int compareResult = ((Comparable) keyValue)
                                            .compareTo(tempV.getAsObject());

                                    if (compareResult != 0) {
                                        seekable = false;
                                    }
                                } else {
                                    seekable = keyValue.equals(tempV
                                            .getAsObject());
                                }
                            } else {
                                seekable = false;
                            }

                            if (!seekable) {
                                break;
                            }
                        }
                    }

                    if (!seekable) {
                        continue;
                    }
                }

                dataSet.getVariant(keyField, i, prodClsIdV);

                // compareTo rather than equals ignores BigDecimal scale, so a stored 1.00 matches
                // a requested 1.
                if (prodClsIdV.getBigDecimal().compareTo(prodClsId) == 0) {
                    Variant quantityV = new Variant();

                    dataSet.getVariant(quantityField, i, quantityV);

                    return quantityV.isNull() ? null : quantityV
                            .getBigDecimal();
                }
            }

            return quantity;
        }

    }

    /**
     * DefaultQuantityLoader returns null when no row matches or the stored quantity is null.
     */
    public static interface QuantityLoadable {

        public BigDecimal load(BigDecimal prodClsId);

    }

    /**
     * Opens the selection dialog owned by the nearest Window or JInternalFrame above this panel,
     * or by the topmost ancestor if neither exists.
     */
    private class ProdClsCodeButtonActionListener implements ActionListener {

        @Override
        public void actionPerformed(ActionEvent e) {
            Component t = ProductClassInputPanel.this;

            while (!(t instanceof Window) && !(t instanceof JInternalFrame)
                    && t.getParent() != null) {
                t = t.getParent();
            }

            RecordSet records = null;

            // Only a non-null result fills the code field, with the first record's PROD_CLS_CODE;
            // picking does not submit, so the user still confirms with Enter or submit.
            if ((records = ProductClassSelectDialog.selectEr(t,
                    externalRestrictionName, externalRestrictionValue, bound,
                    false, false)) != null) {
                selectedRecord = records.getRecord(0);
                codeField.setText(selectedRecord.getField("PROD_CLS_CODE")
                        .getString());
            }

            codeField.requestFocusInWindow();
        }

    }

    private class ProdClsCodeFieldKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            // With an editable quantity, Enter moves focus to the spinner's text field, and its
            // text is selected on a later event, once focus has arrived, so typing replaces it.
            // With a locked quantity, Enter submits at once.
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                if (quantitySpinner.isEnabled()) {
                    if (quantitySpinner.getEditor() instanceof JSpinner.NumberEditor) {
                        ((JSpinner.NumberEditor) quantitySpinner.getEditor())
                                .getTextField().requestFocusInWindow();
                        SwingUtilities.invokeLater(new Runnable() {

                            @Override
                            public void run() {
                                ((JSpinner.NumberEditor) quantitySpinner
                                        .getEditor()).getTextField().selectAll();
                            }

                        });
                    }
                    // The beep here marks a move to the quantity field, not a completed submit.
                    if (beepEnabled) {
                        Toolkit.getDefaultToolkit().beep();
                    }
                } else {
                    submitButton.doClick();
                }
            }
        }

    }

    /**
     * Registered on the spinner and copied to its editor's text field in the constructor, so Enter
     * while editing the quantity submits.
     */
    private class QtySpinnerKeyListener extends KeyAdapter {

        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                submitButton.doClick();
            }
        }

    }

    private class QtyLockedCheckItemListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            // Checked means locked, so the spinner is enabled only when the box is clear.
            quantitySpinner.setEnabled(!lockedCheck.isSelected());
        }

    }

    private class AccumulativeCheckItemListener implements ItemListener {

        @Override
        public void itemStateChanged(ItemEvent e) {
            // Overwrite is offered only while accumulative is clear.
            overwriteCheck.setVisible(!accumulativeCheck.isSelected());
        }

    }

    /**
     * When this panel is removed while the toolbar floats, the floating window has no owner to
     * dock into, so it is disposed.
     */
    private class ThisAncestorListener implements AncestorListener {

        @Override
        public void ancestorAdded(AncestorEvent event) {
        }

        @Override
        public void ancestorMoved(AncestorEvent event) {
        }

        @Override
        public void ancestorRemoved(AncestorEvent event) {
            if (toolBar.getParent() != ProductClassInputPanel.this) {
                Container topLevelAncestor = toolBar.getTopLevelAncestor();

                if (topLevelAncestor instanceof Window) {
                    ((Window) topLevelAncestor).dispose();
                }
            }
        }

    }

    private OpenAction openAction = new OpenAction();
    private SubmitAction submitAction = new SubmitAction();
    private ContinueAction continueAction = new ContinueAction();
    private CancelAction cancelAction = new CancelAction();
    private JPanel formPanel;
    private JToolBar toolBar;
    private JLabel codeLabel;
    private JTextField codeField;
    private JButton findButton;
    private JLabel quantityLabel;
    private JSpinner quantitySpinner;
    private JPanel spacerPanel;
    private JCheckBox accumulativeCheck;
    private JButton submitButton;
    private JPanel codePanel;
    private SpinnerNumberModel quantityModel;
    private JCheckBox lockedCheck;
    private JCheckBox continueCheck;
    private JCheckBox overwriteCheck;
    /**
     * Last record picked in the select dialog; only its code is copied into the field.
     */
    private Record selectedRecord;
    private ConditionTree bound;
    private JComponent nextComponent = null;
    private boolean emptyAcceptable = false;
    private boolean freezeAtWrong = false;
    /**
     * Read from INPUT_BEEP_ENABLED in the constructor; when true, a beep follows a successful
     * submit and each Enter that moves to the quantity field.
     */
    private boolean beepEnabled = false;
    /**
     * Both maps are keyed by the action names OP, SB and ES and filled together in the
     * constructor.
     */
    private HashMap<String, KeyStroke> keyStrokes = new HashMap<String, KeyStroke>();
    private HashMap<String, Action> actions = new HashMap<String, Action>();
    
    private String externalRestrictionName = null;
    private Object externalRestrictionValue = null;

    /**
     * listener gets the matched records, or null for an accepted empty code; exceptionListener,
     * when set, replaces the error dialog and freeze.
     */
    public ProductClassInputListener listener = null;
    public InputExceptionListener exceptionListener = null;
    public QuantityLoadable quantityLoader = null;

}
