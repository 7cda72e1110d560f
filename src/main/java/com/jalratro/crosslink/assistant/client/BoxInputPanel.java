/*
 * Swing panel where a box code is typed or scanned, looked up through a remote Box stub, and
 * handed to a BoxInputListener as records whose BOX field is set to +1 or -1. The widgets sit on a
 * floatable tool bar inside the panel. Enter in the code field clicks the submit button, and
 * configurable hot keys on the tool bar float it (open), submit, or dock it again (cancel). A
 * failed submit goes either to an InputExceptionListener or to a message dialog, which can lock
 * input until the continue check box is ticked. Visibility and focus calls on the panel are
 * redirected to the tool bar, its floating window, or the code field.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.crosslink.logistics.box.intf.Box;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.RecordSetHelper;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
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
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

public class BoxInputPanel extends JPanel {
    /**
     * Enter is forwarded to the submit button rather than to the action directly, so keyboard
     * submits follow the button's enabled state, including the lock after a failed submit.
     */
    private class BoxCodeFieldKeyListener extends KeyAdapter {
        /*
         * (non-Javadoc)
         *
         * @see java.awt.event.KeyAdapter#keyPressed(java.awt.event.KeyEvent)
         */
        public void keyPressed(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                BoxInputPanel.this.submitButton.doClick();
            }
        }
    }

    /**
     * Bound to the ES hot key (ESC by default); it docks a floating tool bar, and does nothing
     * when the tool bar is already docked because setFloating only acts on a change.
     */
    private class CancelAction extends AbstractAction {
        CancelAction() {
            super(DataModel.getDefault().getCaption("CANCEL"), null);
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
         * )
         */
        public void actionPerformed(ActionEvent arg0) {
            BoxInputPanel.this.setFloating(false);
        }
    }

    /**
     * Action of the continue check box that SubmitAction shows after a failure when freezeAtWrong
     * is set; ticking it re-enables the code field and the submit action, then hides the box
     * again.
     */
    private class ContinueAction extends AbstractAction {
        ContinueAction() {
            super(DataModel.getDefault().getCaption("CONTINUE"), null);
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
         * )
         */
        public void actionPerformed(ActionEvent e) {
            // The visibility test keeps the action inert unless an input lock is actually in
            // progress.
            if (!BoxInputPanel.this.continueCheckBox.isVisible())
                return;

            BoxInputPanel.this.boxCodeField.setEnabled(true);
            BoxInputPanel.this.submitAction.setEnabled(true);
            BoxInputPanel.this.continueCheckBox.setVisible(false);
            BoxInputPanel.this.boxCodeField.requestFocusInWindow();
        }
    }

    /**
     * While the tool bar sits docked in this panel, any change to its ancestors triggers a
     * revalidation of the top-level container, so the layout picks up the new size.
     */
    private class MainToolBarAncestorListener implements AncestorListener {
        /*
         * (non-Javadoc)
         *
         * @see javax.swing.event.AncestorListener#ancestorAdded(javax.swing.event.
         * AncestorEvent)
         */
        public void ancestorAdded(AncestorEvent event) {
            if (BoxInputPanel.this.toolBar.getParent() == BoxInputPanel.this) {
                // Deferred to the event queue so validation runs after the hierarchy change has
                // finished.
                SwingUtilities.invokeLater(new Runnable() {
                    /*
                     * (non-Javadoc)
                     *
                     * @see java.lang.Runnable#run()
                     */
                    public void run() {
                        // getTopLevelAncestor here is the panel's, not the tool bar's; it is null
                        // while the panel is not in a window, and then nothing is validated.
                        Container parent = getTopLevelAncestor();
                        if (parent != null)
                            parent.validate();
                    }
                });
            }
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.event.AncestorListener#ancestorMoved(javax.swing.event.
         * AncestorEvent)
         */
        public void ancestorMoved(AncestorEvent event) {
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * javax.swing.event.AncestorListener#ancestorRemoved(javax.swing.event.
         * AncestorEvent)
         */
        public void ancestorRemoved(AncestorEvent event) {
            // Same deferred revalidation, run when an ancestor is removed.
            if (BoxInputPanel.this.toolBar.getParent() == BoxInputPanel.this) {
                SwingUtilities.invokeLater(new Runnable() {
                    /*
                     * (non-Javadoc)
                     *
                     * @see java.lang.Runnable#run()
                     */
                    public void run() {
                        Container parent = getTopLevelAncestor();
                        if (parent != null)
                            parent.validate();
                    }
                });
            }
        }
    }

    /**
     * Bound to the OP hot key (F2 by default); it floats the tool bar into its own window.
     */
    private class OpenAction extends AbstractAction {
        OpenAction() {
            super(DataModel.getDefault().getCaption("OPEN"), null);
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
         * )
         */
        public void actionPerformed(ActionEvent arg0) {
            BoxInputPanel.this.setFloating(true);
        }
    }

    /**
     * Looks up the entered box code and passes the result to the listener. An empty field either
     * reports null to the listener (when emptyAcceptable is set) or only refocuses the field.
     * Every exception is caught at the end, including one thrown by the listener itself.
     */
    private class SubmitAction extends AbstractAction {
        SubmitAction() {
            super(DataModel.getDefault().getCaption("SUBMIT"), null);
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent
         * )
         */
        public void actionPerformed(ActionEvent event) {
            try {
                // The trimmed text is written back, so the field shows exactly the code that is
                // looked up.
                BoxInputPanel.this.boxCodeField.setText(BoxInputPanel.this.boxCodeField.getText().trim());
                String boxCode = BoxInputPanel.this.boxCodeField.getText();
                if (boxCode.length() == 0) {
                    if (BoxInputPanel.this.emptyAcceptable) {
                        if (BoxInputPanel.this.listener != null) {
                            BoxInputPanel.this.listener.input(null);
                        }
                    } else {
                        BoxInputPanel.this.boxCodeField.requestFocusInWindow();
                    }

                    return;
                }

                // A new remote stub for the Box interface is built on each submit from the default
                // consumer's session.
                Box box = ((new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Box.class));
                VariantHolder boxesHolder = new VariantHolder();
                // box.get receives a three-slot array whose first slot already holds an empty
                // TransientRecordSet; after a true return, slot 0 is read as the found boxes.
                boxesHolder.value = new RecordSet[] { new TransientRecordSet(), null, null };
                VariantHolder messageHolder = new VariantHolder();
                // A false return means the lookup failed, and messageHolder carries the text used
                // for the exception thrown below.
                if (box.get(boxCode, boxesHolder, messageHolder)) {
                    RecordSet boxes = ((RecordSet[]) boxesHolder.value)[0];
                    // The format is cloned before COL_MDL.BOX is appended, so the extra field goes
                    // on the copy; the rows are then loaded into a new record set built on that
                    // format.
                    RecordFormat format = (RecordFormat) boxes.getFormat().clone();
                    format.appendField(new RecordFieldFormat("COL_MDL.BOX"));

                    RecordSet input = new RecordSet(format);
                    RecordSetHelper.loadFromRecordSet(input, boxes);

                    // Every row gets BOX = -1 when the negative check box is ticked, otherwise +1;
                    // for example, three rows with the box ticked yield three records with BOX -1.
                    // The check box is read directly, not through isNegative().
                    BigDecimal box_ = BoxInputPanel.this.negativeCheckBox.isSelected() ? BigDecimal.ONE.negate()
                            : BigDecimal.ONE;
                    for (int i = 0; i < input.recordCount(); i++) {
                        input.getRecord(i).getField("BOX").setNumber(box_);
                    }
                    if (BoxInputPanel.this.listener != null)
                        BoxInputPanel.this.listener.input(input);

                    // After a successful hand-off the field is cleared, and focus moves to
                    // nextComponent if one is set, otherwise back to the field for the next code.
                    BoxInputPanel.this.boxCodeField.setText("");
                    if (BoxInputPanel.this.nextComponent != null)
                        BoxInputPanel.this.nextComponent.requestFocusInWindow();
                    else
                        BoxInputPanel.this.boxCodeField.requestFocusInWindow();

                    // The beep sounds only on success and depends on the INPUT_BEEP_ENABLED
                    // parameter read in the constructor.
                    if (BoxInputPanel.this.beepEnabled)
                        Toolkit.getDefaultToolkit().beep();
                } else {
                    // On failure, focus returns to the field with its text selected, so the next
                    // input replaces it; the thrown message then reaches the catch below.
                    BoxInputPanel.this.boxCodeField.requestFocusInWindow();
                    BoxInputPanel.this.boxCodeField.selectAll();
                    throw new Exception((String) messageHolder.value);
                }
            } catch (Exception e) {
                // With no exception listener, the message is shown in a dialog titled with the
                // tool bar's name, which is the constructor caption or the last setTitle value.
                if (BoxInputPanel.this.exceptionListener == null) {
                    JOptionPane.showMessageDialog(getTopLevelAncestor(), e.getMessage(), toolBar.getName(), 0);

                    // With freezeAtWrong, the field and the submit action are disabled, and the
                    // unticked continue check box is shown and focused, so the operator must
                    // acknowledge the error before entering another code.
                    if (BoxInputPanel.this.freezeAtWrong) {
                        BoxInputPanel.this.boxCodeField.setEnabled(false);
                        BoxInputPanel.this.submitAction.setEnabled(false);

                        BoxInputPanel.this.continueCheckBox.setSelected(false);
                        BoxInputPanel.this.continueCheckBox.setVisible(true);
                        BoxInputPanel.this.continueCheckBox.requestFocusInWindow();
                    }
                } else
                    BoxInputPanel.this.exceptionListener.onException(e);
            }
        }
    }

    /**
     * When the panel leaves its hierarchy while the tool bar is floating, this disposes the tool
     * bar's floating window, which lies outside the panel's hierarchy.
     */
    private class ThisAncestorListener implements AncestorListener {
        /*
         * (non-Javadoc)
         *
         * @see javax.swing.event.AncestorListener#ancestorAdded(javax.swing.event.
         * AncestorEvent)
         */
        public void ancestorAdded(AncestorEvent event) {
        }

        /*
         * (non-Javadoc)
         *
         * @see javax.swing.event.AncestorListener#ancestorMoved(javax.swing.event.
         * AncestorEvent)
         */
        public void ancestorMoved(AncestorEvent event) {
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * javax.swing.event.AncestorListener#ancestorRemoved(javax.swing.event.
         * AncestorEvent)
         */
        public void ancestorRemoved(AncestorEvent event) {
            // The tool bar's parent differs from this panel only while it floats.
            if (BoxInputPanel.this.toolBar.getParent() != BoxInputPanel.this) {
                Container parent = BoxInputPanel.this.toolBar.getTopLevelAncestor();
                if (parent != null && parent instanceof Window) {
                    ((Window) parent).dispose();
                }
            }
        }
    }

    /**
     * Hot key codes (OP, SB, ES) mapped to their key strokes and their actions; the constructor
     * fills both maps with the same keys, and a code missing from one is missing from both.
     */
    private HashMap<String, KeyStroke> hotKeyStrokes = new HashMap<>();
    private HashMap<String, Action> hotKeyActions = new HashMap<>();

    private JPanel contentPanel;

    private JToolBar toolBar;

    private JPanel spacerPanel;

    private JButton submitButton;

    private JCheckBox negativeCheckBox;

    private JTextField boxCodeField;

    private JLabel boxCodeLabel;

    private JCheckBox continueCheckBox;
    /**
     * When true, submitting an empty field calls the listener with null instead of only refocusing
     * the field.
     */
    private boolean emptyAcceptable = false;

    /**
     * When false, the negative check box is disabled and isNegative reports false.
     */
    private boolean negativeSwitchable = true;

    /**
     * Component that receives focus after a successful submit; null keeps focus in the code field.
     */
    private JComponent nextComponent = null;

    /**
     * Turns on the lock-until-continue handling after a failed submit that is shown in a dialog.
     */
    private boolean freezeAtWrong = false;

    /**
     * Set from INPUT_BEEP_ENABLED at construction, outside design time.
     */
    private boolean beepEnabled = false;

    /**
     * Receives each successful lookup; null means results are dropped.
     */
    public BoxInputListener listener;

    /**
     * When set, it receives submit failures in place of the dialog and the lock handling.
     */
    public InputExceptionListener exceptionListener;

    /**
     * The actions are field initialisers, so they exist before the constructor body runs
     * buildLayout and the hot key setup that use them.
     */
    private OpenAction openAction = new OpenAction();

    private SubmitAction submitAction = new SubmitAction();

    private CancelAction cancelAction = new CancelAction();

    private ContinueAction continueAction = new ContinueAction();

    /**
     * Builds the widgets and forces upper-case input; outside design time it also reads the beep
     * flag and the hot key setup from system parameters.
     */
    public BoxInputPanel() {
        super();

        this.buildLayout();

        // Makes everything typed into the code field upper case.
        this.boxCodeField.setDocument(new DBPlainDocument(CharacterCase.upperCase, -1));

        // Beans.isDesignTime is true inside a GUI builder, and the parameter lookups are skipped
        // there.
        if (!Beans.isDesignTime()) {
            this.beepEnabled = BoolStr.getBoolean(SysParameterHelper.getValue("INPUT_BEEP_ENABLED"));

            // Hot keys are configured as "KEY=STROKE" pairs separated by ';'
            String hotkeys = SysParameterHelper.getValue("BOX_INPUT_HOT_KEYS");
            HashMap<String, String> hotkeyMap = new HashMap<>();
            if (hotkeys != null)
                for (String hotkey : hotkeys.split(";")) {
                    // Entries that are empty, lack '=', or end in '=' are skipped, so "SB=F10;OP="
                    // keeps only SB mapped to F10; the first '=' splits key from stroke, and a
                    // later duplicate key overwrites an earlier one.
                    if (hotkey.length() == 0 || hotkey.indexOf('=') < 0 || hotkey.indexOf('=') == hotkey.length() - 1)
                        continue;

                    hotkeyMap.put(hotkey.substring(0, hotkey.indexOf('=')), hotkey.substring(hotkey.indexOf('=') + 1));
                }

            // Parallel arrays: index i pairs a hot key code with its default stroke and its
            // action.
            String[] hotkeyKeys = { "OP", "SB", "ES" };
            String[] defaultHotKeyStrokes = { "F2", "F9", "ESC" };
            Action[] defaultHotKeyActions = { this.openAction, this.submitAction, this.cancelAction };

            for (int i = 0; i < hotkeyKeys.length; i++) {
                String hotKey = hotkeyKeys[i];

                String hotKeyStroke = hotkeyMap.get(hotKey);
                KeyStroke keyStroke = KeyStrokeHelper.buildKeyStroke(hotKeyStroke);
                // If configured text yields no key stroke, that hot key stays unbound; only when
                // there is no configured text is the default stroke tried.
                if (keyStroke == null) {
                    if (hotKeyStroke != null)
                        continue;

                    if ((hotKeyStroke = defaultHotKeyStrokes[i]) == null)
                        continue;

                    keyStroke = KeyStrokeHelper.buildKeyStroke(hotKeyStroke);
                }

                this.hotKeyStrokes.put(hotKey, keyStroke);
                this.hotKeyActions.put(hotKey, defaultHotKeyActions[i]);
            }

            // Bindings go on the tool bar with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so they fire
            // while focus is anywhere inside the tool bar, docked or floating.
            InputMap inputMap = this.toolBar.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            ActionMap actionMap = this.toolBar.getActionMap();
            Iterator<String> it = this.hotKeyActions.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();

                inputMap.put(this.hotKeyStrokes.get(key), key);
                actionMap.put(key, this.hotKeyActions.get(key));
            }

        }
    }

    /**
     * The tool bar name also titles the error dialog; the border title changes only while the
     * content panel still has a TitledBorder.
     */
    public void setTitle(String title) {
        this.toolBar.setName(title);
        if (this.contentPanel.getBorder() instanceof TitledBorder)
            ((TitledBorder) this.contentPanel.getBorder()).setTitle(title);
    }

    public void setNextComponent(JComponent nextComponent) {
        this.nextComponent = nextComponent;
    }

    public boolean isFreezeAtWrong() {
        return this.freezeAtWrong;
    }

    public void setFreezeAtWrong(boolean freezeAtWrong) {
        this.freezeAtWrong = freezeAtWrong;
    }

    /**
     * The tool bar counts as floating once its parent is no longer this panel; toolBar is null
     * until buildLayout runs, and the panel then counts as docked.
     */
    public boolean isFloating() {
        if (this.toolBar != null && this.toolBar.getParent() != this)
            return true;
        else
            return false;
    }

    /**
     * Acts only when the requested state differs from the current one (the XOR). Floating is
     * produced by a synthetic mouse drag, and docking closes the floating window.
     */
    public void setFloating(boolean floating) {
        if (this.isFloating() ^ floating) {
            if (floating) {
                // Simulate dragging the tool bar out of the panel to make it float
                try {
                    // Presses at the tool bar's top-left screen point, drags 10 px up and left
                    // (clamped at 0), releases, and restores the pointer; a tool bar at (200,300)
                    // is dragged to (190,290). Exceptions, such as a platform without Robot
                    // support, are only printed.
                    Robot robot = new Robot();

                    Point mPos = MouseInfo.getPointerInfo().getLocation();
                    Point tPos = this.toolBar.getLocationOnScreen();

                    robot.mouseMove(tPos.x, tPos.y);
                    robot.mousePress(InputEvent.BUTTON1_MASK);
                    robot.mouseMove(Math.max(tPos.x - 10, 0), Math.max(tPos.y - 10, 0));
                    robot.mouseRelease(InputEvent.BUTTON1_MASK);
                    robot.mouseMove(mPos.x, mPos.y);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (this.toolBar.getParent() != this) {
                Container parent = this.toolBar.getTopLevelAncestor();
                if (parent != null && parent instanceof Window) {
                    Window window = (Window) parent;
                    // A WINDOW_CLOSING event is dispatched rather than hiding the window, so the
                    // floating window's own close handling runs.
                    window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING));
                }

                // Focus is requested later so the request runs after the tool bar is back in the
                // panel.
                SwingUtilities.invokeLater(new Runnable() {
                    /*
                     * (non-Javadoc)
                     *
                     * @see java.lang.Runnable#run()
                     */
                    public void run() {
                        BoxInputPanel.this.boxCodeField.requestFocusInWindow();
                    }
                });
            }
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.Component#isVisible()
     */
    public boolean isVisible() {
        // Reports the visibility the operator actually sees: the floating window, the docked tool
        // bar, or the panel itself before the tool bar exists.
        if (this.toolBar != null)
            if (this.isFloating()) {
                return ((Window) this.toolBar.getTopLevelAncestor()).isVisible();
            } else
                return this.toolBar.isVisible();
        else
            return super.isVisible();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.Component#setVisible(boolean)
     */
    public void setVisible(boolean b) {
        // Mirrors isVisible, so hiding while floating hides the window but leaves the tool bar
        // floating.
        if (this.toolBar != null) {
            if (this.isFloating()) {
                ((Window) this.toolBar.getTopLevelAncestor()).setVisible(b);
            } else
                this.toolBar.setVisible(b);
        } else
            super.setVisible(b);
    }

    public void setEmptyAcceptable(boolean emptyAcceptable) {
        this.emptyAcceptable = emptyAcceptable;
    }

    public void setNegativeVisible(boolean visible) {
        this.negativeCheckBox.setVisible(visible);
    }

    /**
     * Reports false whenever switching is off, whatever the check box shows.
     */
    public boolean isNegative() {
        if (this.negativeSwitchable)
            return this.negativeCheckBox.isSelected();
        else
            return false;
    }

    /**
     * Ignored while the negative setting is not switchable.
     */
    public void setNegative(boolean negative) {
        if (this.negativeSwitchable)
            this.negativeCheckBox.setSelected(negative);
    }

    public void setNegativeSwitchable(boolean negativeSwitchable) {
        this.negativeSwitchable = negativeSwitchable;
        this.negativeCheckBox.setEnabled(this.negativeSwitchable);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.Component#requestFocus()
     */
    public void requestFocus() {
        // Focus requests on the panel are redirected to the code field, so callers land on the
        // input.
        this.boxCodeField.requestFocus();
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.Component#requestFocus(boolean)
     */
    public boolean requestFocus(boolean temporary) {
        return this.boxCodeField.requestFocus(temporary);
    }

    /*
     * (non-Javadoc)
     *
     * @see java.awt.Component#requestFocusInWindow()
     */
    public boolean requestFocusInWindow() {
        return this.boxCodeField.requestFocusInWindow();
    }

    /**
     * Builds the nesting panel, tool bar, then titled content panel, laid out in one GridBag row:
     * label in column 1, field in 2, negative box in 4, spacer in 5, continue box in 6 and submit
     * button in 8.
     */
    private void buildLayout() {
        this.setLayout(new BorderLayout());
        this.addAncestorListener(new ThisAncestorListener());

        // The tool bar name and the border title both use the INPUTTER_OF caption formatted with
        // the BOX caption.
        this.toolBar = new JToolBar(
                MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("BOX")));
        this.toolBar.addAncestorListener(new MainToolBarAncestorListener());
        this.add(this.toolBar, BorderLayout.CENTER);

        this.contentPanel = new JPanel();
        this.toolBar.add(this.contentPanel);
        GridBagLayout contentPanelLayout = new GridBagLayout();
        // Minimum widths of 5 on columns 0, 3, 5, 7 and 9, and heights of 5 on rows 0 and 2, act
        // as gaps; 0 lets a cell size to its content.
        contentPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 5, 0, 5 };
        contentPanelLayout.rowHeights = new int[] { 5, 0, 5 };
        this.contentPanel.setLayout(contentPanelLayout);
        this.contentPanel.setBorder(new TitledBorder(null,
                MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption("BOX")),
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

        this.boxCodeLabel = new JLabel();
        this.boxCodeLabel.setText(DataModel.getDefault().getLabel("BOX.BOX_CODE"));
        this.contentPanel.add(this.boxCodeLabel, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.boxCodeField = new JTextField();
        this.contentPanel.add(this.boxCodeField, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        this.boxCodeField.addKeyListener(new BoxCodeFieldKeyListener());
        this.boxCodeField.setColumns(10);

        this.negativeCheckBox = new JCheckBox();
        this.negativeCheckBox.setText(DataModel.getDefault().getCaption("NEGATIVE"));
        this.contentPanel.add(this.negativeCheckBox, new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.spacerPanel = new JPanel();
        this.spacerPanel.setLayout(new BorderLayout());
        // The spacer column is the only one with weightx 1.0, so it takes all extra width and
        // pushes the continue box and the submit button to the right.
        this.contentPanel.add(this.spacerPanel, new GridBagConstraints(5, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        this.continueCheckBox = new JCheckBox();
        this.continueCheckBox.setAction(this.continueAction);
        // Hidden until a failed submit locks input.
        this.continueCheckBox.setVisible(false);
        this.contentPanel.add(this.continueCheckBox, new GridBagConstraints(6, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        this.submitButton = new JButton();
        // The button carries submitAction, so disabling that action also disables the button and
        // the Enter shortcut.
        this.submitButton.setAction(this.submitAction);
        this.contentPanel.add(this.submitButton, new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    }
}
