/*
 * Asks modally for one field value, normally a document number, and returns it to the caller of
 * input. input chooses the nearest Dialog or Frame as owner, sets captions from the entity and
 * field names, shows the dialog, and after it is disposed returns the trimmed text. Cancel and
 * window close clear the text, so the caller gets an empty string. The find button fills the field
 * from a DocHelper selection. On each window open a VisibleWireWorker loads the hot-key system
 * parameter, and its hook turns it into keystrokes bound to confirm and cancel.
 */
package com.jalratro.crosslink.assistant.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dx.dataset.CharacterCase;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.RecordSet;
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
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.TitledBorder;

/**
 * 单据号输入对话框
 * 
 */
public class DocNumberInputDialog extends JDialog {
  private JPanel spacerPanel;
  /**
   * Created at field initialisation, before initialize runs, so layoutComponents and the keyboard
   * bindings can attach them.
   */
  private ConfirmAction confirmAction = new ConfirmAction();
  private CancelAction cancelAction = new CancelAction();
  private JLabel label;
  private JTextField inputField;
  private JButton findButton;
  private JButton cancelButton;
  private JButton confirmButton;
  private JPanel buttonPanel;
  private JPanel inputPanel;
  private String entityName;
  private String fieldName;
  private ConditionTree conditionTree;
  private String hotKeySpec;
  /**
   * Both maps are keyed by hot-key caption ("CF" for confirm, "ES" for cancel); bindKeys links
   * them through that caption.
   */
  private HashMap<String, KeyStroke> keyStrokes = new HashMap<String, KeyStroke>();
  private HashMap<String, Action> actions = new HashMap<String, Action>();
  private VisibleWireWorker wireWorker = new VisibleWireWorker();

  private void initialize() {
    layoutComponents();
    pack();
    HelpManager.getDefault().registerHelpKey(this.getRootPane(),
        getClass().getName());
    addWindowListener(new WindowListener());

    // KeyStrokes bound to button's actions
    confirmButton.registerKeyboardAction(confirmAction, KeyStroke.getKeyStroke(
        KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
    // Enter on the focused cancel button runs cancel, not confirm.
    cancelButton.registerKeyboardAction(cancelAction, KeyStroke.getKeyStroke(
        KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED);
  }

  public DocNumberInputDialog() {
    super();
    initialize();
  }

  /**
   * @param owner
   * @see JDialog#JDialog(Dialog)
   */
  public DocNumberInputDialog(Dialog owner) {
    super(owner);
    initialize();
  }

  /**
   * @param owner
   * @see JDialog#JDialog(Frame)
   */
  public DocNumberInputDialog(Frame owner) {
    super(owner);
    initialize();
  }

  private void layoutComponents() {
    // Being modal makes setVisible in input block until the dialog is disposed.
    setModal(true);
    inputPanel = new JPanel();
    inputPanel.setBorder(new TitledBorder(null
        , DataModel.getDefault().getCaption("INPUT"), TitledBorder.DEFAULT_JUSTIFICATION
        , TitledBorder.DEFAULT_POSITION, null, null));
    GridBagLayout gridbaglayout = new GridBagLayout();
    gridbaglayout.rowHeights = new int[] { 0, 5 };
    // The label sits in column 1, the text field in column 2 and the find button in column 3, with
    // 5-pixel gutters at each end.
    gridbaglayout.columnWidths = new int[] { 5, 0, 0, 0, 5 };
    inputPanel.setLayout(gridbaglayout);
    getContentPane().add(inputPanel, BorderLayout.CENTER);
    label = new JLabel();
    label.setText(DataModel.getDefault().getLabel("DOC.DOC_NUM"));
    inputPanel.add(label, new GridBagConstraints(1, 0, 1, 1, 0
        , 0, GridBagConstraints.CENTER, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    inputField = new JTextField();
    inputField.setColumns(10);
    inputPanel.add(inputField, new GridBagConstraints(2, 0, 1, 1, 1
        , 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(0, 0, 0, 0), 0, 0));
    findButton = new JButton();
    findButton.addActionListener(new DocNumButtonActionListener());
    findButton.setMargin(new Insets(0, 0, 0, 0));
    findButton.setIcon(new ImageIcon(DocNumberInputDialog.class
        .getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
    inputPanel.add(findButton, new GridBagConstraints(3, 0, 1, 1, 0
        , 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH
        , new Insets(0, 0, 0, 0), 0, 0));
    //占位面板
    spacerPanel = new JPanel();
    spacerPanel.setLayout(new BorderLayout());
    // The spacer takes row 1 under the field with weighty 1. Its preferred height is set to the
    // field's preferred width, which gives the dialog vertical room.
    inputPanel.add(spacerPanel, new GridBagConstraints(2, 1, 1, 1, 0.0, 1.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(0, 0, 0, 0), 0, 0));
    spacerPanel.setPreferredSize(new Dimension(0
        , inputField.getPreferredSize().width));
    buttonPanel = new JPanel();
    FlowLayout buttonPanelFlowLayout = new FlowLayout();
    buttonPanelFlowLayout.setAlignment(FlowLayout.RIGHT);
    buttonPanel.setLayout(buttonPanelFlowLayout);
    getContentPane().add(buttonPanel, BorderLayout.PAGE_END);
    confirmButton = new JButton();
    confirmButton.setAction(confirmAction);
    buttonPanel.add(confirmButton);
    cancelButton = new JButton();
    cancelButton.setAction(cancelAction);
    buttonPanel.add(cancelButton);
  }

  /**
   * 输入单据号
   * 
   * @param parent
   * @param entityName
   * @param fieldName
   * @param conditionTree
   * @return docNum 输入的单据号
   */
  public static String input(Component parent, String entityName
      , String fieldName, ConditionTree conditionTree) {
    DocNumberInputDialog dialog = null;

    // parent must not be null, since the fallback branch calls parent.getParent(). A parent that
    // is neither Dialog nor Frame is replaced by its nearest Dialog or Frame ancestor, and the
    // dialog has no owner when none exists.
    if (parent instanceof Dialog) {
      dialog = new DocNumberInputDialog((Dialog)parent);
    } else if (parent instanceof Frame) {
      dialog = new DocNumberInputDialog((Frame)parent);
    } else {
      Container container;

      for (container = parent.getParent(); container != null; container = container
          .getParent()) {
        if (container instanceof Dialog || container instanceof Frame) {
          break;
        }
      }

      if (container != null) {
        if (container instanceof Dialog) {
          dialog = new DocNumberInputDialog((Dialog)container);
        } else {
          dialog = new DocNumberInputDialog((Frame)container);
        }
      } else {
        dialog = new DocNumberInputDialog();
      }
    }

    dialog.setLocationRelativeTo(parent);
    // For entity "DOC" and field "DOC_NUM" the key is "DOC.DOC_NUM". It feeds the title through
    // the INPUTTER_OF pattern and replaces the label text set in layoutComponents.
    String fieldCaptionKey = entityName + "." + fieldName;
    dialog.setTitle(MessageFormat.format(DataModel.getDefault()
        .getCaption("INPUTTER_OF"), DataModel.getDefault().getCaption(
        fieldCaptionKey)));
    dialog.label.setText(DataModel.getDefault().getLabel(fieldCaptionKey));
    // Swaps in a document that upper-cases typed text, so the returned value is upper case.
    dialog.inputField.setDocument(new DBPlainDocument(
        CharacterCase.upperCase, 0));
    dialog.entityName = entityName;
    dialog.fieldName = fieldName;
    dialog.conditionTree = conditionTree;
    // Blocks until confirm, cancel or close disposes the dialog; the text read next is whatever
    // those actions left.
    dialog.setVisible(true);

    return dialog.inputField.getText().trim();
  }

  private class CancelAction extends AbstractAction {
    CancelAction() {
      super(DataModel.getDefault().getCaption("CANCEL"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      // Confirm never disposes on blank text, so an empty result from input means the dialog was
      // cancelled or closed.
      DocNumberInputDialog.this.inputField.setText("");
      DocNumberInputDialog.this.dispose();
    }
  }

  private class ConfirmAction extends AbstractAction {
    ConfirmAction() {
      super(DataModel.getDefault().getCaption("CONFIRM"), null);
    }

    public void actionPerformed(ActionEvent ae) {
      // Ignored while the hot-key worker is still busy.
      if (!wireWorker.isIdle())
        return;

      if (DocNumberInputDialog.this.inputField.getText().trim().length() == 0) {
        JOptionPane.showMessageDialog(DocNumberInputDialog.this, MessageFormat
            .format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED")
                , DataModel.getDefault().getCaption(entityName + "."
                    + fieldName)), DocNumberInputDialog.this.getTitle()
            , 0);
        DocNumberInputDialog.this.inputField.requestFocusInWindow();
      } else {
        DocNumberInputDialog.this.dispose();
      }
    }
  }

  private class DocNumButtonActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Only the first selected record is used. Its fieldName value overwrites the text, and an
      // empty or null selection leaves the text as it was.
      RecordSet recordSet = DocHelper.select(DocNumberInputDialog.this,
          entityName, conditionTree, false, false);

      if (recordSet != null && recordSet.recordCount() > 0)
        inputField
            .setText(recordSet.getRecord(0).getField(fieldName).getString());
    }
  }

  private class WindowListener extends WindowAdapter {
    @Override
    public void windowClosing(WindowEvent e) {
      // Closing the window counts as cancellation.
      cancelAction.actionPerformed(null);
    }

    @Override
    public void windowClosed(WindowEvent e) {
      // Runs after dispose, once the window has closed.
      unbindKeys();
    }

    @Override
    public void windowOpened(WindowEvent e) {
      // Set up on every open. The worker's result goes to the hook, so keys are bound only after
      // loadHotKeys has stored hotKeySpec.
      wireWorker.setWorker(new WireWorker.Worker() {
        @Override
        public Object work() throws Throwable {
          return loadHotKeys();
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        @Override
        public void hook(Object result) {
          applyHotKeys(result);
        }
      });
      wireWorker.start();
    }
  }

  /**
   * Parses "caption=keystroke" pairs separated by ';'. For "CF=F5;ES=", CF maps to F5, while "ES="
   * is skipped because '=' is its last character, so cancel falls back to ESC. The key is the text
   * before the first '=', and a repeated caption keeps its last value.
   */
  private void buildKeyStrokes() {
    HashMap<String, String> keyStrokeSpecs = new HashMap<String, String>(); // <Caption, KeyStroke>

    if (hotKeySpec != null) {
      for (String spec : hotKeySpec.split(";")) {
        if (spec.length() != 0 && spec.indexOf('=') >= 0
            && spec.indexOf('=') != spec.length() - 1) {
          int pos = spec.indexOf('=');
          keyStrokeSpecs.put(spec.substring(0, pos), spec.substring(pos + 1));
        }
      }
    }

    // The three arrays are parallel by index: caption, fallback keystroke spec, and the action it
    // triggers.
    String[] effectiveHotKeys = new String[] { "CF", "ES" };
    String[] defaultKeyStrokeSpecs = new String[] { "F9", "ESC" };
    Action[] targetActions = new Action[] { confirmAction, cancelAction };

    for (int i = 0; i < effectiveHotKeys.length; i++) {
      String caption = effectiveHotKeys[i];
      KeyStroke keyStroke = KeyStrokeHelper
          .buildKeyStroke(keyStrokeSpecs.get(caption));

      // Used when the configured spec is missing or buildKeyStroke returns null for it.
      if (keyStroke == null) {
        keyStroke = KeyStrokeHelper.buildKeyStroke(defaultKeyStrokeSpecs[i]);
      }

      keyStrokes.put(caption, keyStroke);
      actions.put(caption, targetActions[i]);
    }
  }

  private void bindKeys() {
    // WHEN_IN_FOCUSED_WINDOW makes the keys work whichever component has focus. The input map
    // sends keystroke to caption and the action map sends caption to action.
    InputMap inputMap = ((JComponent)getContentPane()).getInputMap(
        JComponent.WHEN_IN_FOCUSED_WINDOW);

    for (String caption : keyStrokes.keySet()) {
      inputMap.put(keyStrokes.get(caption), caption);
    }

    ActionMap actionMap = ((JComponent)getContentPane()).getActionMap();

    for (String caption : actions.keySet()) {
      actionMap.put(caption, actions.get(caption));
    }
  }

  private void unbindKeys() {
    ((JComponent)getContentPane()).getInputMap().clear();
  }

  private Object loadHotKeys() throws Exception {
    // Kept in a field for buildKeyStrokes; the null return is passed to the hook and ignored
    // there.
    hotKeySpec = SysParameterHelper.getValue("DOC_NUMBER_INPUT_HOT_KEYS");

    return null;
  }

  private void applyHotKeys(Object object) {
    // Keystrokes must be built before binding, because bindKeys reads only the two maps.
    buildKeyStrokes();
    bindKeys();
  }
}
