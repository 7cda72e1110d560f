/*
 * Modal dialog that takes a card number from readers or typing, optionally looks the card up
 * through remote entity stubs and checks its password, and hands back one flat Record. read
 * creates the dialog, copies options and flags, lays it out and blocks in setVisible until confirm
 * or cancel disposes it. A verified read runs confirm, search, then lookUp on the worker, then
 * show in its hook; a second confirm validates the password and calls accept, which builds the
 * result. loaded is the state shared by these steps: any edit of the number clears it through
 * forget, so a changed number has to be looked up again.
 */
package com.jalratro.crosslink.assistant.client;

import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.intf.Customer;
import com.jalratro.crosslink.customer.document.intf.DepositAccount;
import com.jalratro.crosslink.customer.document.intf.ElectronicGiftCoupon;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordFieldFormat;
import com.jalratro.econnect.dataformat.RecordFormat;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.plant.EntityMonoReadable;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.client.FloatingKeypad;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientutil.KeyStrokeHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.device.AsynchronousInputDevice;
import com.jalratro.workbench.device.AsynchronousInputDeviceFactory;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.DefaultTableModel;

/**
 * Reads a membership card: its number from a card reader (system parameter CARD_READERS) or typed
 * in, and the password from the password keyboard (PASSWORD_KEYBOARD) or typed in.
 * <p>
 * Flags of read(...): pswdRequired asks for the password and checks it; cardVerify resolves the
 * number (a scanned id string gives the card key) and requires the card to exist; custShown shows
 * the card's customer with the points available; daShown shows the card's deposit account with
 * its balances. Options: CARD_NUM (starting number), MANUAL_INPUT_FORBIDDEN (only readers fill
 * the number), KEYPAD_ENABLED, CUST_UNIT_HIER_RS / DA_UNIT_HIER_RS (the unit hierarchies the
 * customer / deposit account must belong to; a record without hierarchy must be the session
 * owner's), BRAND_SELECTABLE with BRAND_LIST "id;id" and BRAND_VALUES "id=value;..." (points to use
 * per brand), EGC_SELECTABLE (electronic gift coupons to use).
 * <p>
 * The returned record holds CARD_NUM, CARD_PSWD, CUST_ID, CUST_OWNER_ID, CUST_NUM, CUST_NAME,
 * PNT_AVL, BRAND_PNT_LIST ("id=points;..."), DA_ID, BALANCE, EGC_BAL, MIN_BAL, MAX_PAY_CNT,
 * PAY_CNT and EGC_SN_LIST ("sn=par value;..."); amounts of a missing customer or account are 0.
 * Null means cancelled.
 */
public class CardReadDialog extends JDialog {
  /**
   * Texts of this package's Res bundle for the card-not-found and out-of-range messages.
   */
  private static ResourceBundle resources = ResourceBundle.getBundle(
      CardReadDialog.class.getPackage().getName() + ".Res");

  /**
   * Name and kind of each result field in this order; accept makes an N field a number of 20
   * digits with 4 decimals and an S field a string of up to 200.
   */
  private static final String[][] resultFields = {{"CARD_NUM", "S"}, {"CARD_PSWD", "S"},
      {"CUST_ID", "N"}, {"CUST_OWNER_ID", "N"}, {"CUST_NUM", "S"}, {"CUST_NAME", "S"},
      {"PNT_AVL", "N"}, {"BRAND_PNT_LIST", "S"}, {"DA_ID", "N"}, {"BALANCE", "N"},
      {"EGC_BAL", "N"}, {"MIN_BAL", "N"}, {"MAX_PAY_CNT", "N"}, {"PAY_CNT", "N"},
      {"EGC_SN_LIST", "S"}};

  /**
   * Flags set by read before arrange; they decide the rows laid out and the steps confirm runs.
   */
  private boolean pswdRequired;
  private boolean cardVerify;
  private boolean custShown;
  private boolean daShown;
  /**
   * The caller's options copied entry by entry; arrange, window opening, lookUp and show read
   * them.
   */
  private HashMap<String, Object> options = new HashMap<String, Object>();

  /**
   * Password fields so the number can be hidden; setUpDialog shows it as plain text unless
   * CARD_READ_DIALOG_CARD_NUMBER_SHIELDED is on.
   */
  private JPasswordField cardNumField = new JPasswordField(20);
  private JPasswordField cardPswdField = new JPasswordField(20);
  private JLabel cardPswdLabel = new JLabel(DataModel.getDefault().getLabel("CARD.CARD_PSWD"));
  private JPanel inputPanel = new JPanel(new GridBagLayout());
  private JPanel southPanel = new JPanel(new BorderLayout());
  private JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
  private KeypadPanel keypadPanel = new KeypadPanel();
  /**
   * Read-only fields keyed by the model name after the dot, e.g. PNT_AVL; show picks the customer
   * or the account record by this key.
   */
  private HashMap<String, JTextField> infoFields = new HashMap<String, JTextField>();
  /**
   * Created only when brand or coupon selection is on and null otherwise, which lookUp, show,
   * forget and accept all test.
   */
  private DefaultTableModel brandModel;
  private DefaultTableModel egcModel;
  /**
   * Every table shown, so accept can end a cell edit still in progress before reading the models.
   */
  private ArrayList<JTable> tables = new ArrayList<JTable>();
  private JButton confirmButton = new JButton();

  private Action confirmAction = new AbstractAction(DataModel.getDefault().getCaption("CONFIRM")) {
    public void actionPerformed(ActionEvent e) {
      confirm();
    }
  };
  private Action cancelAction = new AbstractAction(DataModel.getDefault().getCaption("CANCEL")) {
    public void actionPerformed(ActionEvent e) {
      // A null result tells the caller of read that the dialog was cancelled.
      result = null;
      dispose();
    }
  };
  private Action homeAction = new AbstractAction(DataModel.getDefault().getCaption("HOME")) {
    public void actionPerformed(ActionEvent e) {
      cardNumField.requestFocusInWindow();
    }
  };

  /**
   * Runs the remote calls of search and of the password check; while it is not idle confirm does
   * nothing, so a reader firing during a lookup is dropped.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  /**
   * Readers stay open for the dialog's whole life; the password device only while the password
   * field has focus.
   */
  private ArrayList<AsynchronousInputDevice> readers = new ArrayList<AsynchronousInputDevice>();
  private AsynchronousInputDevice passwordDevice;
  /**
   * Floating keypad state from before this dialog was activated, restored when it deactivates.
   */
  private boolean floatingKeypadWas;

  /** The card found for the number now in the field: {key, card, customer, brands, account}. */
  private Object[] loaded;
  /**
   * Stays null until accept; read returns it once the modal dialog has closed.
   */
  private Record result;

  public CardReadDialog() {
    setUpDialog();
  }

  public CardReadDialog(Dialog owner) {
    super(owner);
    setUpDialog();
  }

  public CardReadDialog(Frame owner) {
    super(owner);
    setUpDialog();
  }

  public static Record read(Component invoker, boolean pswdRequired, boolean cardVerify,
      boolean custShown, boolean daShown) {
    return read(invoker, null, pswdRequired, cardVerify, custShown, daShown);
  }

  public static Record read(Component invoker, HashMap<String, Object> options,
      boolean pswdRequired, boolean cardVerify, boolean custShown, boolean daShown) {
    Component parent = invoker;
    // Climbs to the nearest Dialog or Frame so the modal dialog gets an owner; with none found it
    // is created without one.
    while (parent != null && !(parent instanceof Dialog) && !(parent instanceof Frame)) {
      parent = parent.getParent();
    }
    CardReadDialog dialog = parent instanceof Dialog ? new CardReadDialog((Dialog) parent)
        : parent instanceof Frame ? new CardReadDialog((Frame) parent) : new CardReadDialog();

    // Options and flags must be in place before arrange, which reads them to build the rows.
    if (options != null) {
      dialog.options.putAll(options);
    }
    dialog.pswdRequired = pswdRequired;
    dialog.cardVerify = cardVerify;
    dialog.custShown = custShown;
    dialog.daShown = daShown;
    dialog.arrange();
    dialog.setLocationRelativeTo(invoker);
    // Modal, so this blocks until accept or cancel disposes the dialog, and result is read only
    // afterwards.
    dialog.setVisible(true);
    return dialog.result;
  }

  private void setUpDialog() {
    setModal(true);
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("INPUTTER_OF"),
        DataModel.getDefault().getCaption("CARD")));
    getContentPane().add(inputPanel, BorderLayout.CENTER);
    getContentPane().add(southPanel, BorderLayout.SOUTH);
    getContentPane().add(keypadPanel, BorderLayout.EAST);
    confirmButton.setAction(confirmAction);
    buttonPanel.add(confirmButton);
    buttonPanel.add(new JButton(cancelAction));
    southPanel.add(buttonPanel, BorderLayout.EAST);
    worker.attachDesktop(getTitle(), 3, southPanel, new Component[] {inputPanel, buttonPanel});

    if (!BoolStr.getBoolean(SysParameterHelper.getValue("CARD_READ_DIALOG_CARD_NUMBER_SHIELDED"))) {
      cardNumField.setEchoChar((char) 0);
    }
    cardNumField.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        // Enter in the number field runs the same confirm step as the button.
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          confirm();
        }
      }
    });
    // Another number makes the card found before invalid.
    cardNumField.getDocument().addDocumentListener(new DocumentListener() {
      // setText fires document events too, so reader input and show also reach forget.
      public void insertUpdate(DocumentEvent e) {
        forget();
      }

      public void removeUpdate(DocumentEvent e) {
        forget();
      }

      // Attribute changes leave the number as it was.
      public void changedUpdate(DocumentEvent e) {
      }
    });
    cardPswdField.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (e.getKeyCode() == KeyEvent.VK_ENTER) {
          confirm();
        }
      }
    });
    // The password keyboard is listened to only while the password field has the focus.
    cardPswdField.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent e) {
        switchDevice(passwordDevice, true);
      }

      public void focusLost(FocusEvent e) {
        switchDevice(passwordDevice, false);
      }
    });
    addWindowListener(new WindowAdapter() {
      public void windowOpened(WindowEvent e) {
        // Devices open once the window shows; a preset CARD_NUM is filled in and, with
        // verification, looked up at once.
        openDevices();
        String cardNum = (String) options.get("CARD_NUM");
        if (cardNum != null && cardNum.length() > 0) {
          cardNumField.setText(cardNum);
          if (cardVerify) {
            search();
          }
        }
      }

      public void windowActivated(WindowEvent e) {
        // The floating keypad is off while this dialog shows its own keypad panel, and returns to
        // its earlier state on deactivation.
        floatingKeypadWas = FloatingKeypad.isEnabled();
        FloatingKeypad.setEnabled(floatingKeypadWas && !keypadPanel.isVisible());
      }

      public void windowDeactivated(WindowEvent e) {
        FloatingKeypad.setEnabled(floatingKeypadWas);
      }

      public void windowClosed(WindowEvent e) {
        // Closing releases every reader and the password device whether open or not; switchDevice
        // skips a null device.
        for (AsynchronousInputDevice reader : readers) {
          switchDevice(reader, false);
        }
        switchDevice(passwordDevice, false);
      }
    });
    setUpHotKeys();
  }

  /** Hot keys "CF" (confirm, F9), "ES" (cancel, ESC) and "HM" (card number, F7). */
  private void setUpHotKeys() {
    HashMap<String, String> settings = new HashMap<String, String>();
    // Settings look like CF=F10;ES=ESC; an entry counts only with text on both sides of '=', and a
    // later duplicate overrides an earlier one.
    for (String setting : SysParameterHelper.getValue("CARD_READ_DIALOG_HOT_KEYS").split(";")) {
      int i = setting.indexOf('=');
      if (i > 0 && i < setting.length() - 1) {
        settings.put(setting.substring(0, i), setting.substring(i + 1));
      }
    }
    String[] keys = {"CF", "ES", "HM"};
    String[] defaults = {"F9", "ESC", "F7"};
    Action[] actions = {confirmAction, cancelAction, homeAction};
    JComponent content = (JComponent) getContentPane();
    for (int i = 0; i < keys.length; i++) {
      // A configured key that does not parse leaves the action without a hot key.
      String setting = settings.containsKey(keys[i]) ? settings.get(keys[i]) : defaults[i];
      if (KeyStrokeHelper.buildKeyStroke(setting) != null) {
        // Bound in the content pane's when-in-focused-window map, so the keys work whichever field
        // has focus.
        content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
            KeyStrokeHelper.buildKeyStroke(setting), keys[i]);
        content.getActionMap().put(keys[i], actions[i]);
      }
    }
  }

  /** Lays the dialog out for the flags and options of this read. */
  private void arrange() {
    int row = 0;
    // Rows are numbered in the order added, with the number row first.
    addRow(row++, new JLabel(DataModel.getDefault().getLabel("CARD.CARD_NUM")), cardNumField);
    // With manual input forbidden the field is read-only and only readers change it, through
    // setText.
    cardNumField.setEditable(!Boolean.TRUE.equals(options.get("MANUAL_INPUT_FORBIDDEN")));
    if (pswdRequired) {
      addRow(row++, cardPswdLabel, cardPswdField);
    }
    if (custShown) {
      for (String model : new String[] {"CUST.CUST_NUM", "CUST.CUST_NAME", "CUST.PNT_AVL"}) {
        row = addInfoRow(row, model);
      }
      if (Boolean.TRUE.equals(options.get("BRAND_SELECTABLE"))) {
        brandModel = new DefaultTableModel(new String[] {
            DataModel.getDefault().getCaption("BRAND.BRAND_ID"),
            DataModel.getDefault().getCaption("BRAND.BRAND_NAME"),
            DataModel.getDefault().getCaption("RLB.TTL_VAL"),
            DataModel.getDefault().getCaption("CUST_BRAND.PNT_AVL"),
            DataModel.getDefault().getCaption("BPB_DTL.PNT_ENC")}, 0) {
          public boolean isCellEditable(int r, int c) {
            // Only the points-to-use column is editable; accept reads it.
            return c == 4;
          }
        };
        addTable(row++, brandModel);
      }
    }
    if (daShown) {
      for (String model : new String[] {"DA.BALANCE", "DA.MIN_BAL", "DA.EGC_BAL"}) {
        row = addInfoRow(row, model);
      }
      if (Boolean.TRUE.equals(options.get("EGC_SELECTABLE"))) {
        egcModel = new DefaultTableModel(new String[] {"",
            DataModel.getDefault().getCaption("EGC.EGC_SN"),
            DataModel.getDefault().getCaption("EGC.PAR_VAL"),
            DataModel.getDefault().getCaption("EGC.EXPD_DATE")}, 0) {
          public boolean isCellEditable(int r, int c) {
            // Only the check column can be edited; the others show the coupon.
            return c == 0;
          }

          public Class<?> getColumnClass(int c) {
            // The first column reports Boolean so the table draws and edits it as a check box.
            return c == 0 ? Boolean.class : Object.class;
          }
        };
        addTable(row++, egcModel);
      }
    }
    String keypadFormula = SysParameterHelper.getValue("CARD_READ_DIALOG_KEYPAD_FORMULA");
    // The keypad panel needs both the option and a non-empty CARD_READ_DIALOG_KEYPAD_FORMULA.
    keypadPanel.setVisible(Boolean.TRUE.equals(options.get("KEYPAD_ENABLED"))
        && keypadFormula.length() > 0);
    if (keypadPanel.isVisible()) {
      keypadPanel.build(keypadFormula);
    }
    // Packed after all rows are added so the dialog fits the layout chosen for this read.
    pack();
  }

  private void addRow(int row, JComponent label, JComponent field) {
    inputPanel.add(label, new GridBagConstraints(0, row, 1, 1, 0, 0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(2, 5, 2, 5), 0, 0));
    inputPanel.add(field, new GridBagConstraints(1, row, 1, 1, 1, 0, GridBagConstraints.WEST,
        GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 5), 0, 0));
  }

  private int addInfoRow(int row, String model) {
    JTextField field = new JTextField(20);
    field.setEditable(false);
    field.setFocusable(false);
    // Key is the part after the dot, e.g. CUST.CUST_NUM gives CUST_NUM.
    infoFields.put(model.substring(model.indexOf('.') + 1), field);
    addRow(row, new JLabel(DataModel.getDefault().getLabel(model)), field);
    return row + 1;
  }

  private void addTable(int row, DefaultTableModel model) {
    JTable table = new JTable(model);
    tables.add(table);
    JScrollPane pane = new JScrollPane(table);
    pane.setPreferredSize(new Dimension(360, 110));
    // Tables span both grid columns and take the extra height (weighty 1).
    inputPanel.add(pane, new GridBagConstraints(0, row, 2, 1, 1, 1, GridBagConstraints.CENTER,
        GridBagConstraints.BOTH, new Insets(2, 5, 2, 5), 0, 0));
  }

  /** Card readers fill the number and look the card up; a later card replaces it. */
  private void openDevices() {
    // CARD_READERS is a ;-separated list of device ids; blank ids are skipped, and a device that
    // fails is reported while the rest are still tried.
    for (String id : SysParameterHelper.getValue("CARD_READERS").split(";")) {
      if (id.trim().length() == 0) {
        continue;
      }
      try {
        AsynchronousInputDevice reader = AsynchronousInputDeviceFactory.getDevice(id.trim());
        reader.addInputListener(new AsynchronousInputDevice.InputListener() {
          public void input(final String text) {
            if (text != null && text.trim().length() > 0) {
              // Input is moved onto the Swing event thread before touching the fields; setting the
              // text clears any loaded card, so confirm then looks up the new one.
              SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                  cardNumField.setText(text.trim());
                  cardNumField.requestFocusInWindow();
                  confirm();
                }
              });
            }
          }
        });
        readers.add(reader);
        switchDevice(reader, true);
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(),
            JOptionPane.ERROR_MESSAGE);
      }
    }
    String keyboard = SysParameterHelper.getValue("PASSWORD_KEYBOARD").trim();
    // The password device is created only when a password is asked for; the focus listener opens
    // it, not this method.
    if (pswdRequired && keyboard.length() > 0) {
      try {
        passwordDevice = AsynchronousInputDeviceFactory.getDevice(keyboard);
        passwordDevice.addInputListener(new AsynchronousInputDevice.InputListener() {
          public void input(final String text) {
            // Keyboard input replaces the password and confirms; with no card loaded yet that
            // confirm only runs the lookup.
            SwingUtilities.invokeLater(new Runnable() {
              public void run() {
                cardPswdField.setText(text);
                confirm();
              }
            });
          }
        });
      } catch (Exception ex) {
        JOptionPane.showMessageDialog(this, ex.getMessage(), getTitle(),
            JOptionPane.ERROR_MESSAGE);
      }
    }
  }

  private static void switchDevice(AsynchronousInputDevice device, boolean open) {
    if (device == null) {
      return;
    }
    // Open and close failures are only printed, so a faulty device does not stop the dialog.
    try {
      if (open) {
        device.open();
      } else {
        device.close();
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private void forget() {
    // Nothing to clear before a card is loaded; this also makes the forget caused by show's own
    // setText harmless.
    if (loaded == null) {
      return;
    }
    loaded = null;
    for (JTextField field : infoFields.values()) {
      field.setText("");
    }
    for (DefaultTableModel model : new DefaultTableModel[] {brandModel, egcModel}) {
      if (model != null) {
        model.setRowCount(0);
      }
    }
  }

  private String cardNum() {
    // Trimmed, so spaces around the number are ignored and a number of only spaces counts as
    // empty.
    return new String(cardNumField.getPassword()).trim();
  }

  /**
   * Without verification the typed number is taken as it is. Otherwise the first confirm looks
   * the card up and shows it; the next one checks the password and takes it.
   */
  private void confirm() {
    // Ignored while a lookup or password check is still running.
    if (!worker.isIdle()) {
      return;
    }
    if (cardNum().length() == 0) {
      JOptionPane.showMessageDialog(this, MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
          .getCaption("CARD.CARD_NUM")), getTitle(), JOptionPane.ERROR_MESSAGE);
      cardNumField.requestFocusInWindow();
      return;
    }
    if (!cardVerify) {
      // Without verification only the number is returned; the other slots are empty and accept
      // fills zero amounts.
      accept(new Object[] {cardNum(), null, null, null, null});
    } else if (loaded == null) {
      // First confirm for this number: look it up and show it, and the user confirms again to take
      // it.
      search();
    } else if (pswdRequired && cardPswdField.getPassword().length == 0
        && !cardPswdField.hasFocus()) {
      // Empty password with focus elsewhere: focus moves there instead of checking, and a confirm
      // from the password field itself checks even an empty password.
      cardPswdField.requestFocusInWindow();
    } else {
      // Key and password are read now, before the worker starts.
      final String key = (String) loaded[0];
      final String pswd = new String(cardPswdField.getPassword());
      worker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          VariantHolder<String> message = new VariantHolder<String>();
          // Without pswdRequired the worker has nothing to check and returns at once.
          if (pswdRequired && !stub(Card.class).validatePassword(key, pswd, message)) {
            throw new Exception(message.value);
          }
          return null;
        }
      });
      worker.setHook(new WireWorker.Hook() {
        public void hook(Object nothing) {
          accept(loaded);
        }
      });
      worker.start();
    }
  }

  /** Looks the card up, with its customer and deposit account when they are shown. */
  private void search() {
    // The number is read here, before the worker runs lookUp.
    final String idString = cardNum();
    worker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        return lookUp(idString);
      }
    });
    worker.setHook(new WireWorker.Hook() {
      public void hook(Object found) {
        show((Object[]) found);
      }
    });
    worker.start();
  }

  private Object[] lookUp(String idString) throws Exception {
    VariantHolder<Object> holder = new VariantHolder<Object>();
    VariantHolder<String> message = new VariantHolder<String>();
    Card card = stub(Card.class);
    // The scanned or typed text is turned into the card key; an unknown card throws with the
    // server's message.
    if (!card.getKeyFromIdString(idString, holder, message)) {
      throw new Exception(message.value);
    }
    String key = (String) holder.value;
    Record cardRecord = first(fetch(card, key, new TransientRecordSet()));
    // Slots: key, card record, customer record, brand points set, account record, coupon set.
    Object[] found = {key, cardRecord, null, null, null, null};

    BigDecimal custId = cardRecord.getField("CUST_ID").getNumber();
    RecordSet custScope = (RecordSet) options.get("CUST_UNIT_HIER_RS");
    // GLOBAL_ID counts as no customer. The customer is fetched by id and card owner id into four
    // sets: slot 0 gets the customer, slot 3 the brand points only when the brand table exists,
    // and slots 1 and 2 are not asked for.
    if (custShown && custId != null && custId.compareTo(Global.GLOBAL_ID) != 0) {
      RecordSet[] sets = (RecordSet[]) fetch(stub(Customer.class), new Object[] {custId,
          cardRecord.getField("OWNER_ID").getNumber()}, new RecordSet[] {
          new TransientRecordSet(), null, null,
          brandModel == null ? null : new TransientRecordSet()});
      found[2] = first(sets);
      found[3] = sets[3];
      checkScope((Record) found[2], custScope, key, "MSG_CARD_CUST_EXCEEDS_SERVICE_RANGE");
    } else if (custShown && custScope != null) {
      throw new Exception(MessageFormat.format(resources.getString("MSG_CARD_CUST_NOT_FOUND"), key));
    }

    RecordSet daScope = (RecordSet) options.get("DA_UNIT_HIER_RS");
    // A card without deposit account skips the account and coupons, and with a scope required that
    // is an error.
    if (daShown && !cardRecord.getField("DA_ID").isNull()) {
      BigDecimal daId = cardRecord.getField("DA_ID").getNumber();
      found[4] = first(fetch(stub(DepositAccount.class), daId, new TransientRecordSet()));
      checkScope((Record) found[4], daScope, key, "MSG_CARD_DA_EXCEEDS_SERVICE_RANGE");
      if (egcModel != null) {
        holder.value = new TransientRecordSet();
        // Coupons are listed only when the coupon table exists.
        if (!stub(ElectronicGiftCoupon.class).listByDepositAccount(daId, holder, message)) {
          throw new Exception(message.value);
        }
        found[5] = holder.value;
      }
    } else if (daShown && daScope != null) {
      throw new Exception(MessageFormat.format(resources.getString("MSG_CARD_DA_NOT_FOUND"), key));
    }
    return found;
  }

  /** A record with a unit hierarchy must be in the scope; one without must be the owner's. */
  private static void checkScope(Record record, RecordSet scope, String cardNum, String messageKey)
      throws Exception {
    if (scope == null) {
      return;
    }
    String unitHierId = record.getField("UNIT_HIER_ID").getString();
    // && binds tighter than ||, giving two failing cases: a record without hierarchy whose owner
    // is, say, 5 while the session owner is 7, and a record whose hierarchy id is absent from the
    // scope set.
    if (unitHierId.length() == 0 && record.getField("OWNER_ID").getNumber().compareTo(
        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")) != 0
        || unitHierId.length() > 0 && scope.locate(0, "UNIT_HIER_ID", unitHierId, 0) < 0) {
      throw new Exception(MessageFormat.format(resources.getString(messageKey), cardNum));
    }
  }

  private void show(Object[] found) {
    // The field shows the key returned in place of the read text; this fires forget, so loaded
    // must be set after it, not before.
    cardNumField.setText((String) found[0]);
    loaded = found;
    Record customer = (Record) found[2];
    Record account = (Record) found[4];
    for (String name : infoFields.keySet()) {
      // Info keys starting CUST and PNT_AVL come from the customer, the rest (BALANCE, MIN_BAL,
      // EGC_BAL) from the account; a missing record leaves the field blank.
      Record source = name.startsWith("CUST") || name.equals("PNT_AVL") ? customer : account;
      infoFields.get(name).setText(source == null ? "" : source.getField(name).getString());
    }
    if (brandModel != null && customer != null) {
      RecordSet brands = (RecordSet) found[3];
      HashMap<String, String> values = pairs((String) options.get("BRAND_VALUES"));
      String brandList = (String) options.get("BRAND_LIST");
      // One row per BRAND_LIST id in that order, with its value from BRAND_VALUES and the
      // customer's available points for that brand, 0 when the brand set has none; points to use
      // start blank.
      for (String brandId : (brandList == null ? "" : brandList).split(";")) {
        if (brandId.length() == 0) {
          continue;
        }
        int i = brands.locate(0, "BRAND_ID", brandId, 0);
        String name = brandId;
        // A brand that cannot be looked up keeps its id as the name.
        try {
          name = BrandHelper.getByBrandId(brandId).getField("BRAND_NAME").getString();
        } catch (RuntimeException ex) {
        }
        brandModel.addRow(new Object[] {brandId, name, values.get(brandId),
            i < 0 ? BigDecimal.ZERO : brands.getRecord(i).getField("PNT_AVL").getNumber(), ""});
      }
    }
    if (egcModel != null && found[5] != null) {
      RecordSet egcs = (RecordSet) found[5];
      for (int i = 0; i < egcs.recordCount(); i++) {
        Record egc = egcs.getRecord(i);
        // Only usable coupons are listed, all unchecked.
        if (BoolStr.getBoolean(egc.getField("USABLE").getString())) {
          egcModel.addRow(new Object[] {Boolean.FALSE, egc.getField("EGC_SN").getNumber(),
              egc.getField("PAR_VAL").getNumber(), egc.getField("EXPD_DATE").getDate()});
        }
      }
    }
    // Focus goes to where the next confirm will come from: the password field or the confirm
    // button.
    if (pswdRequired) {
      cardPswdField.requestFocusInWindow();
    } else {
      confirmButton.requestFocusInWindow();
    }
  }

  private void accept(Object[] found) {
    // A value still being edited in a cell is not in the model yet; stopping the edit commits it
    // first.
    for (JTable table : tables) {
      if (table.isEditing()) {
        table.getCellEditor().stopCellEditing();
      }
    }
    String brandPoints;
    try {
      // Test and value column 4, key column 0: e.g. 30 points for B1 gives B1=30; blank or 0 is
      // skipped, and a negative or non-numeric entry stops here with a message and leaves the
      // dialog open.
      brandPoints = selected(brandModel, 4, 0, 4);
    } catch (NumberFormatException ex) {
      JOptionPane.showMessageDialog(this, MessageFormat.format(DataModel.getDefault()
          .getSentence("MSG_INVALID_OBJECT"), DataModel.getDefault().getCaption(
          "BPB_DTL.PNT_ENC"), ex.getMessage()), getTitle(), JOptionPane.ERROR_MESSAGE);
      return;
    }
    RecordFormat format = new RecordFormat("@");
    for (String[] field : resultFields) {
      // Numbers get 20 digits with 4 decimals, strings 200 characters.
      format.appendField(new RecordFieldFormat(field[0], field[0], field[1].equals("N") ? RecordFieldFormat.NUMBER : RecordFieldFormat.STRING,
          field[1].equals("N") ? 20 : 200, field[1].equals("N") ? 4 : 0));
    }
    Record record = new Record(format);
    record.getField("CARD_NUM").setString((String) found[0]);
    if (pswdRequired) {
      record.getField("CARD_PSWD").setString(new String(cardPswdField.getPassword()));
    }
    Record card = (Record) found[1];
    // card is null on an unverified read, so the customer and account ids are not filled.
    if (card != null) {
      record.getField("CUST_ID").setNumber(card.getField("CUST_ID").getNumber());
      record.getField("CUST_OWNER_ID").setNumber(card.getField("OWNER_ID").getNumber());
      record.getField("CUST_NUM").setString(card.getField("CUST_NUM").getString());
      record.getField("CUST_NAME").setString(card.getField("CUST_NAME").getString());
      record.getField("DA_ID").setNumber(card.getField("DA_ID").getNumber());
    }
    copyAmounts(record, (Record) found[2], "PNT_AVL");
    copyAmounts(record, (Record) found[4], "BALANCE", "EGC_BAL", "MIN_BAL", "MAX_PAY_CNT",
        "PAY_CNT");
    record.getField("BRAND_PNT_LIST").setString(brandPoints);
    // Checked coupons as serial=par value, e.g. 1001=50.00;1002=20.00.
    record.getField("EGC_SN_LIST").setString(selected(egcModel, 0, 1, 2));
    result = record;
    dispose();
  }

  private static void copyAmounts(Record target, Record source, String... names) {
    for (String name : names) {
      // A missing record or empty amount gives 0, so the result never carries a null amount.
      BigDecimal value = source == null ? null : source.getField(name).getNumber();
      target.getField(name).setNumber(value == null ? BigDecimal.ZERO : value);
    }
  }

  /**
   * "key=value;..." of the table's chosen rows: the rows whose test column holds TRUE or a
   * positive number, with the key and value columns given.
   */
  private static String selected(DefaultTableModel model, int test, int key, int value) {
    StringBuilder sb = new StringBuilder();
    // A null model, i.e. a table not shown, yields an empty string.
    for (int i = 0; model != null && i < model.getRowCount(); i++) {
      Object mark = model.getValueAt(i, test);
      // String marks are parsed: a positive number counts as chosen, 0 or blank does not, and a
      // negative or non-numeric text such as -5 or abc throws with that text.
      if (mark instanceof String && ((String) mark).trim().length() > 0) {
        BigDecimal points;
        try {
          points = new BigDecimal(((String) mark).trim());
        } catch (NumberFormatException ex) {
          points = BigDecimal.ONE.negate();
        }
        if (points.signum() < 0) {
          throw new NumberFormatException(mark.toString());
        }
        mark = points.signum() > 0;
      }
      if (Boolean.TRUE.equals(mark)) {
        Object amount = model.getValueAt(i, value);
        sb.append(sb.length() > 0 ? ";" : "").append(model.getValueAt(i, key)).append('=')
            .append(amount instanceof BigDecimal ? ((BigDecimal) amount).toPlainString()
                : amount.toString().trim());
      }
    }
    return sb.toString();
  }

  private static HashMap<String, String> pairs(String text) {
    HashMap<String, String> map = new HashMap<String, String>();
    // Example: B1=100;B2=50 gives B1 -> 100 and B2 -> 50; entries without '=' or with nothing
    // before it are skipped, and a repeated key keeps its last value.
    for (String pair : (text == null ? "" : text).split(";")) {
      int i = pair.indexOf('=');
      if (i > 0) {
        map.put(pair.substring(0, i), pair.substring(i + 1));
      }
    }
    return map;
  }

  private static <T> T stub(Class<T> intf) {
    // A new proxy on the default consumer's session for each call.
    return intf.cast(new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(intf));
  }

  /** What an entity's get(...) delivers for sets (a record set or an array of them). */
  private static Object fetch(EntityMonoReadable entity, Object key, Object sets)
      throws Exception {
    // The holder starts with the sets to fill and comes back with what get delivered; false from
    // get becomes an exception carrying its message.
    VariantHolder<Object> holder = new VariantHolder<Object>(sets);
    VariantHolder<String> message = new VariantHolder<String>();
    if (!entity.get(key, holder, message)) {
      throw new Exception(message.value);
    }
    return holder.value;
  }

  private static Record first(Object sets) {
    // Record 0 of the set, or of the first set of an array, as lookUp asks only for single
    // records.
    return (sets instanceof RecordSet[] ? ((RecordSet[]) sets)[0] : (RecordSet) sets)
        .getRecord(0);
  }
}
