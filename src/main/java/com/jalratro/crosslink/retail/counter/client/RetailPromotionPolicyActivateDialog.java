/*
 * Shows a modal prompt for an authorisation code and hands the typed code back to the caller. The
 * static activate method finds the nearest Dialog or Frame owner of the given component and builds
 * the dialog. It then shows either the keypad or the button row, and blocks until the window is
 * disposed. The confirm and cancel actions, their hot keys and the Enter key in the field all set
 * the shared authCode field before disposal. activate returns the entered text, or an empty string
 * when cancelled or closed. The keypad layout and the hot keys come from system parameters read in
 * initialize.
 */
package com.jalratro.crosslink.retail.counter.client;

import com.jalratro.econnect.DataModel;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientutil.HelpManager;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

public class RetailPromotionPolicyActivateDialog
    extends JDialog {

  // Business field(s) which may be used internally
  // Indicate if keypad is enabled
  private boolean keypadEnabled = false;
  // Keypad formula
  private String keypadFormula;

  // UI field(s)
  // Content panel
  private JPanel inputPanel;
  // Label for auth code field
  private JLabel authCodeLabel;
  // Auth code field
  private JPasswordField authCodeField;
  // Button panel
  private JPanel buttonPanel;
  // Confirm action
  private ConfirmAction confirmAction;
  // Confirm button
  private JButton confirmButton;
  // Cancel action
  private CancelAction cancelAction;
  // Cancel button
  private JButton cancelButton;
  // Keypad panel
  private KeypadPanel keypadPanel;

  // Business field(s) which authCode is returned
  private String authCode = "";

  /**
   * Each constructor runs initialize, so every instance reads the keypad formula and hot-key
   * parameters and registers its key bindings on creation.
   */
  public RetailPromotionPolicyActivateDialog() {
    super();
    initialize();
  }

  public RetailPromotionPolicyActivateDialog(Frame owner) {
    super(owner);
    initialize();
  }

  public RetailPromotionPolicyActivateDialog(Dialog owner) {
    super(owner);
    initialize();
  }

  private void initialize() {
    // Initialize action
    confirmAction = new ConfirmAction();
    cancelAction = new CancelAction();

    // Build user interface
    try {
      buildUi();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // Build keypad panel
    keypadFormula = SysParameterHelper.getValue(
        "RETAIL_PROMOTION_ACTIVATE_KEYPAD_FORMULA");
    // The keypad is built from the configured formula but starts hidden; activate decides later
    // whether it replaces the button row.
    keypadPanel.build(keypadFormula);
    keypadPanel.setVisible(false);

    // Pack to evaluate the minimum size of the dialog
    pack();

    // Register acceleration keys
    String hotKeys = SysParameterHelper.getValue(
        "RETAIL_PROMOTION_ACTIVATE_HOT_KEYS");
    // If hot keys are not defined for this dialog, go back to use default
    // ones
    if (hotKeys.length() == 0) {
      // The dialog-specific parameter wins; the shared default list is read only when the specific
      // one is empty.
      hotKeys = SysParameterHelper.getValue("DEFAULT_HOT_KEYS");
    }
    HashMap hotKeyMap = new HashMap();
    // The text is a semicolon-separated list of ACTION=stroke pairs, e.g. "CF=F10;ES=ESCAPE" maps
    // CF to F10 and ES to ESCAPE; entries with no '=' or ending in '=' (such as "ES" or "CF=") are
    // skipped.
    if (hotKeys.length() > 0) {
      String[] split = hotKeys.split(";");
      int len = split.length;
      for (int i = 0; i < len; i++) {
        String keyset = split[i];
        if (keyset.length() != 0 &&
            keyset.indexOf('=') >= 0 &&
            keyset.indexOf('=') != keyset.length() - 1) {
          hotKeyMap.put(keyset.substring(0, keyset.indexOf('=')),
                        keyset.substring(keyset.indexOf('=') + 1));
        }
      }
    }
    // keys, defaultKeys and actions are matched by index: CF pairs with F9 and confirm, ES with
    // ESC and cancel.
    String[] keys = {
        "CF", "ES"};
    String[] defaultKeys = {
        "F9", "ESC"};
    Action[] actions = {
        confirmAction, cancelAction};
    // Binding on the content pane with WHEN_ANCESTOR_OF_FOCUSED_COMPONENT lets the hot keys fire
    // while focus is in the field or on a button.
    InputMap inputMap = ( (JComponent) getContentPane()).getInputMap(JComponent.
        WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    ActionMap actionMap = ( (JComponent) getContentPane()).getActionMap();
    for (int i = 0; i < keys.length; i++) {
      String actionKey = keys[i];
      String keyStroke = (String) hotKeyMap.get(actionKey);
      KeyStroke stroke = KeyStrokeHelper.buildKeyStroke(keyStroke);
      // If text was configured but gives no stroke, that action gets no hot key at all; the F9/ESC
      // default applies only when nothing was configured for that action.
      if (stroke == null) {
        if (keyStroke != null)
          continue;
        else {
          stroke = KeyStrokeHelper.buildKeyStroke(defaultKeys[i]);
        }
      }
      inputMap.put(stroke, actionKey);
      actionMap.put(actionKey, actions[i]);
    }

    // Register help key
    HelpManager.getDefault().registerHelpKey(getRootPane(), getClass().getName());
  }

  public static String activate(Component relative,
                                HashMap<String, Object> parameterMap) {
    // Pre-build dialog
    RetailPromotionPolicyActivateDialog dialog = new
        RetailPromotionPolicyActivateDialog();

    // The ownerless instance is disposed and replaced; only the instance created below, bound to
    // an owner window, is shown.
    dialog.dispose();
    // Recreate the dialog to affiliate the OWNER window
    if (relative instanceof Dialog)
      dialog = new RetailPromotionPolicyActivateDialog( (Dialog) relative);
    else if (relative instanceof Frame)
      dialog = new RetailPromotionPolicyActivateDialog( (Frame) relative);
    else {
      // Walks up the parent chain to the first Dialog or Frame; if none is found the dialog is
      // created without an owner.
      Container container = relative.getParent();
      while (! (container == null || container instanceof Dialog ||
                container instanceof Frame)) {
        container = container.getParent();
      }
      if (container != null) {
        if (container instanceof Dialog) {
          dialog = new RetailPromotionPolicyActivateDialog( (Dialog) container);
        }
        else {
          dialog = new RetailPromotionPolicyActivateDialog( (Frame) container);
        }
      }
      else {
        dialog = new RetailPromotionPolicyActivateDialog();
      }
    }

    // Layout relative to given component and show
    dialog.setLocationRelativeTo(relative);
    // Extract keypad-related instructions and decide which panel to be shown
    Boolean keypadEnabledValue = null;
    if (parameterMap != null) {
      /**
       * <p>KEYPAD_ENABLED: A flag which indicate if keypad panel is enabled
       * after the user interface being built. If the flag is <code>true</code>
       * and a keypad formula is configured, keypad panel is visible, button
       * panel is invisible. A value of <code>null</code>, <code>false</code>
       * will result in the same layout of user interface.</p>
       */
      keypadEnabledValue = (Boolean) parameterMap.get("KEYPAD_ENABLED");
      // A missing map or a missing KEYPAD_ENABLED entry leaves the flag false.
      dialog.keypadEnabled = (keypadEnabledValue != null ?
                              keypadEnabledValue.booleanValue() : false);
    }
    // The keypad is shown only when the flag is true and a formula was configured; e.g.
    // KEYPAD_ENABLED=true with an empty formula resets the flag and shows the buttons.
    if (dialog.keypadEnabled == true &&
        dialog.keypadFormula.length() > 0) {
      dialog.buttonPanel.setVisible(false);
      dialog.keypadPanel.setVisible(true);
    }
    else {
      dialog.keypadEnabled = false;
      dialog.buttonPanel.setVisible(true);
      dialog.keypadPanel.setVisible(false);
    }

    // Pack dialog determining the minimum one to show
    dialog.pack();

    // The dialog is modal, so this call blocks until one of the actions or the window close
    // disposes it.
    dialog.setVisible(true);

    // Read after the modal wait ends, so it holds whatever the confirm or cancel action stored;
    // closing the window leaves the initial empty string.
    return dialog.authCode;
  }

  /**
   * Ui builder method
   */
  private void buildUi() {
    // The ACTIVATOR_OF caption is a MessageFormat pattern whose placeholder receives the TPP
    // caption.
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "ACTIVATOR_OF"), DataModel.getDefault().getCaption("TPP")));
    setModal(true);
    // Disposing on close ends the modal wait in activate without touching authCode.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

    inputPanel = new JPanel();
    inputPanel.setBorder(new TitledBorder(null,
                                          DataModel.getDefault().getCaption(
        "CONTENT"), TitledBorder.DEFAULT_JUSTIFICATION,
                                          TitledBorder.DEFAULT_POSITION, null,
                                          null));
    getContentPane().add(inputPanel, BorderLayout.CENTER);
    GridBagLayout inputPanelLayout = new GridBagLayout();
    // A zero weight keeps the label column at its preferred width, while the field column takes
    // all extra width.
    inputPanelLayout.rowWeights = new double[] {
        1.0};
    inputPanelLayout.columnWeights = new double[] {
        0.0, 1.0};
    inputPanel.setLayout(inputPanelLayout);

    authCodeLabel = new JLabel();
    authCodeLabel.setText(DataModel.getDefault().getLabel("AUTH_CODE"));
    inputPanel.add(authCodeLabel,
                   new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                          GridBagConstraints.EAST,
                                          GridBagConstraints.NONE,
                                          new Insets(0, 5, 5, 0), 0, 0));

    authCodeField = new JPasswordField();
    authCodeField.addKeyListener(new AuthCodeFieldKeyListener());
    inputPanel.add(authCodeField,
                   new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                          GridBagConstraints.CENTER,
                                          GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 5, 5), 0, 0));
    // Forty columns sets the field's preferred width, which the later pack calls use to size the
    // dialog.
    authCodeField.setColumns(40);

    buttonPanel = new JPanel();
    FlowLayout buttonPanelLayout = new FlowLayout();
    buttonPanelLayout.setAlignment(FlowLayout.RIGHT);
    buttonPanel.setLayout(buttonPanelLayout);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);

    confirmButton = new JButton();
    confirmButton.setAction(confirmAction);
    buttonPanel.add(confirmButton);

    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    buttonPanel.add(cancelButton);

    keypadPanel = new KeypadPanel();
    keypadPanel.setBorder(new TitledBorder(null,
                                           DataModel.getDefault().
                                           getCaption("KEYPAD"),
                                           TitledBorder.DEFAULT_JUSTIFICATION,
                                           TitledBorder.DEFAULT_POSITION, null,
                                           null));
    // Keypad (east) and buttons (south) occupy separate regions; activate toggles their visibility
    // and repacks so only one of them takes space.
    getContentPane().add(keypadPanel, BorderLayout.EAST);
  }

  /**
   * Confirm action
   */
  private class ConfirmAction
      extends AbstractAction {
    ConfirmAction() {
      super( DataModel.getDefault().getCaption("CONFIRM"),
            (Icon) null);
    }

    public void actionPerformed(ActionEvent e) {
      // An empty entry stores "" and keeps the dialog open, so confirm closes it only with a
      // non-empty code.
      authCode = new String(authCodeField.getPassword());
      if (authCode.length() > 0) {
        dispose();
      }
    }
  }

  /**
   * Cancel action
   */
  private class CancelAction
      extends AbstractAction {
    CancelAction() {
      super( DataModel.getDefault().getCaption("CANCEL"),
            (Icon) null);
    }

    public void actionPerformed(ActionEvent e) {
      // Cancel clears any code stored by an earlier confirm, so the caller always gets "" after
      // cancelling.
      authCode = "";
      dispose();
    }
  }

  /**
   * Auth code field key listener class
   */
  private class AuthCodeFieldKeyListener
      extends KeyAdapter {
    @Override
    public void keyPressed(KeyEvent e) {
      if (e.getKeyCode() == KeyEvent.VK_ENTER &&
          authCodeField.getPassword().length > 0) {
        // Enter with text present runs the same confirm action as the button; Enter on an empty
        // field does nothing.
        confirmButton.doClick();
      }
    }
  }
}
