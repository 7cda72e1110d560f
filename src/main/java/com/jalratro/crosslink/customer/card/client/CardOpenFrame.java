/*
 * Provides a desktop form for opening (creating) a card at the shop that the current machine
 * belongs to. On the first open, a background worker fetches the shop, the card type and status
 * code lists, the customer service scopes and several system parameters. Its hook loads these into
 * pick-list datasets and inserts the single row of cardDataSet, which every data-aware control on
 * the form edits. Column change listeners on the customer number and unit hierarchy keep the
 * owner, customer and deposit-account fields consistent with each other. The create action checks
 * the inputs, posts the row, resolves the deposit account remotely, calls Card.open on the same
 * worker and then clears the form. The static open(...) method must be used to show the frame,
 * because it sets unitHierId and custNum before the initial load reads them.
 */
package com.jalratro.crosslink.customer.card.client;

import com.jalratro.crosslink.assistant.client.CardReadDialog;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.client.CustomerSelectDialog;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.customer.document.intf.DepositAccount;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.desktop.Workbench;
import com.jalratro.workbench.device.AsynchronousInputDevice;
import com.jalratro.workbench.device.AsynchronousInputDeviceFactory;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The card open frame.
 */
public class CardOpenFrame extends FunctionFrame {
  /**
   * Messages from the Res bundle in this class's package; used for the out-of-range customer error
   * and the password mismatch error.
   */
  private static ResourceBundle resourceBundle = ResourceBundle
      .getBundle(CardOpenFrame.class.getPackage().getName() + ".Res");

  private javax.swing.JPanel spacerPanel;
  private javax.swing.JButton openButton;
  private javax.swing.JButton closeButton;
  private javax.swing.JToolBar toolBar;
  private javax.swing.JLabel custNumLabel;
  private javax.swing.JPanel southPanel;
  private javax.swing.JPanel overviewPanel;
  private com.borland.dx.dataset.StorageDataSet cardTypeDataSet;
  private com.borland.dx.dataset.StorageDataSet cardStatusDataSet;
  private com.borland.dx.dataset.StorageDataSet cardDataSet;
  private com.borland.dx.dataset.StorageDataSet unitHierDataSet;
  private javax.swing.JPanel custNumPanel;
  private com.borland.dbswing.JdbTextField custNumField;
  private com.borland.dbswing.JdbButton custFindButton;
  private javax.swing.JLabel custNameLabel;
  private com.borland.dbswing.JdbTextField custNameField;
  private javax.swing.JLabel cardNumLabel;
  private com.borland.dbswing.JdbTextField cardNumField;
  private javax.swing.JLabel daSnLabel;
  private com.borland.dbswing.JdbComboBox daSnCombo;
  private javax.swing.JLabel cardTypeLabel;
  private com.borland.dbswing.JdbComboBox cardTypeCombo;
  private javax.swing.JLabel expdDateLabel;
  private com.borland.dbswing.JdbDatePicker expdDatePicker;
  private javax.swing.JPasswordField cardPswdField;
  private javax.swing.JLabel cardPswdLabel;
  private javax.swing.JLabel cardPswd2Label;
  private javax.swing.JPasswordField cardPswd2Field;
  private javax.swing.JButton clearButton;
  /**
   * Guards internalFrameOpened so the initial load runs only until it succeeds; the load hook sets
   * it to false.
   */
  private boolean initialOpen = true;
  private javax.swing.JPanel centerPanel;
  private javax.swing.JPanel shopInfoPanel;
  private javax.swing.JLabel shopNumLabel;
  private javax.swing.JTextField shopNumField;
  private javax.swing.JLabel shopNameLabel;
  private javax.swing.JTextField shopNameField;
  private javax.swing.JLabel unitHierLabel;
  private com.borland.dbswing.JdbComboBox unitHierCombo;
  /**
   * Filled by fetchInitData together with shopId, shopNum and shopName; shopId later becomes
   * OPEN_SHOP_ID in the create request.
   */
  private BigDecimal ownerId;
  private BigDecimal shopId;
  private String shopNum;
  private String shopName;
  /**
   * The initial load and the create action share this one worker, and each replaces its worker and
   * hook before calling start().
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Value of the PASSWORD_KEYBOARD parameter; when it is non-empty, it is trimmed and used to
   * obtain an input device for the password fields.
   */
  private String passwordKeyboard;
  /**
   * Stays null when no device is configured or getDevice throws, and the focus listeners skip the
   * device in that case.
   */
  private AsynchronousInputDevice inputDevice = null;
  /**
   * Hand-over from the customer select dialog to the CUST_NUM validator, so a customer picked in
   * the dialog is not fetched a second time; the validator resets it to null after each use.
   */
  private Record custRecord;
  /**
   * Set by open(); when null, applyInitData takes the first scope in unitHierDataSet.
   */
  private String unitHierId = null;
  /**
   * Set by open(); when non-null, the customer is fixed: the customer controls are locked, and
   * Clear keeps the customer and resets only the card fields.
   */
  private String custNum = null;
  /**
   * From CARD_ANONYMOUS_ALLOWED; when false, a customer number is required before create.
   */
  private boolean anonymousAllowed = false;
  /**
   * From DA_BINDING_FORBIDDED_WHEN_CARD_OPEN; when true, the deposit-account combo is disabled and
   * no account list is loaded.
   */
  private boolean daBindingForbidden = false;

  /**
   * Worker body for the initial load: cash register, then shop, then code lists and parameters. It
   * returns three record sets in a fixed order and throws with the server's em.value message if
   * either remote get fails, which triggers the corrector that closes the frame.
   */
  private Object fetchInitData() throws Exception {
    ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    // Fetch shop ID
    CashRegister cashRegister = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
        .newStub(CashRegister.class);
    VariantHolder vh = new VariantHolder();
    VariantHolder em = new VariantHolder();
    vh.value = new TransientRecordSet();

    // The lookup key is machine id, owner id and the user id; the user id is passed only when
    // CASHIER_SHOP_EMPLOYEE_BINDING is true and is null otherwise.
    if (cashRegister.get(new Object[] { (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
        BoolStr.getBoolean(SysParameterHelper.getValue("CASHIER_SHOP_EMPLOYEE_BINDING"))
            ? Consumer.getDefaultConsumer().getEnv("USER_ID") : null },
        vh, em)) {
      // Only the first returned register record is used; its SHOP_ID drives the shop lookup below
      // and the OPEN_SHOP_ID of every card created here.
      shopId = ((RecordSet) vh.value).getRecord(0).getField("SHOP_ID").getNumber();
      Shop shop = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(Shop.class);
      // Shop.get fills an array of four record sets, but only slot 0 is prepared, and only its
      // first record is read for number and name.
      RecordSet[] recordSets = new RecordSet[4];
      recordSets[0] = new TransientRecordSet();
      vh.value = recordSets;
      if (shop.get(new Object[] { shopId, ownerId }, vh, em)) {
        Record r = ((RecordSet[]) vh.value)[0].getRecord(0);
        shopNum = r.getField("SHOP_NUM").getString();
        shopName = r.getField("SHOP_NAME").getString();
        // Card type
        RecordSet cardTypeRs = SysCodeHelper.getRecordSet("CARD_TYPE");
        // Card status
        RecordSet cardStatusRs = SysCodeHelper.getRecordSet("CARD_STATUS");
        // Unit hier
        RecordSet unitHierRs = CustomerServiceScopeHelper.getRecordSet(ownerId, shopId, null);
        // The order matters: applyInitData reads index 0 as card types, 1 as card statuses and 2
        // as unit hierarchies.
        RecordSet[] recordSets1 = new RecordSet[3];
        recordSets1[0] = cardTypeRs;
        recordSets1[1] = cardStatusRs;
        recordSets1[2] = unitHierRs;
        // These parameters are read here, inside the worker, so that applyInitData and the actions
        // only read the resulting fields.
        anonymousAllowed = BoolStr.getBoolean(SysParameterHelper.getValue("CARD_ANONYMOUS_ALLOWED"));
        daBindingForbidden = BoolStr
            .getBoolean(SysParameterHelper.getValue("DA_BINDING_FORBIDDED_WHEN_CARD_OPEN"));
        passwordKeyboard = SysParameterHelper.getValue("PASSWORD_KEYBOARD");

        return recordSets1;
      } else {
        throw new Exception((String) em.value);
      }
    } else {
      throw new Exception((String) em.value);
    }
  }

  /**
   * Load hook: fills the pick-list datasets, shows the shop, inserts the editable card row with
   * its defaults, attaches the password keyboard and places the focus.
   */
  private void applyInitData(Object o) {
    RecordSet[] v = (RecordSet[]) o;

    // The pick-list datasets must be filled before the row gets values, because the UNIT_HIER_ID
    // listener locates its value in unitHierDataSet.
    DataSetHelper.loadFromRecordSet(cardTypeDataSet, v[0]);
    DataSetHelper.loadFromRecordSet(cardStatusDataSet, v[1]);
    DataSetHelper.loadFromRecordSet(unitHierDataSet, v[2]);

    shopNumField.setText(shopNum);
    shopNameField.setText(shopName);

    // Creates the single row that all bound controls and both actions work on.
    cardDataSet.insertRow(false);

    // If open() passed no scope, the first loaded scope becomes the default; with an empty scope
    // list, UNIT_HIER_ID stays unset.
    if (unitHierId == null && !unitHierDataSet.isEmpty()) {
      unitHierId = unitHierDataSet.getString("UNIT_HIER_ID");
    }
    // Setting UNIT_HIER_ID fires MasterDataSetUnitHierColumnChangeListener, which sets OWNER_ID
    // and clears the customer, so CUST_NUM must be assigned after it, as here.
    if (unitHierId != null) {
      cardDataSet.setString("UNIT_HIER_ID", unitHierId);
    }
    if (custNum != null) {
      // Setting CUST_NUM fires the customer validator, which fetches the customer and fills
      // CUST_ID and CUST_NAME, or throws if the customer is outside the current owner and scope.
      cardDataSet.setString("CUST_NUM", custNum);
    }

    // Default card type code; Clear sets the same value again, and the type combo shows its
    // description through the pick list.
    cardDataSet.setString("CARD_TYPE", "M");

    // A failure while obtaining the device or adding the listener is only printed; the password
    // fields keep working from the keyboard.
    if (passwordKeyboard.length() > 0) {
      try {
        inputDevice = AsynchronousInputDeviceFactory.getDevice(passwordKeyboard.trim());

        // Device input replaces the text of whichever password field has focus and is dropped when
        // neither has focus.
        inputDevice.addInputListener(new AsynchronousInputDevice.InputListener() {
          @Override
          public void input(String input) {
            if (cardPswdField.hasFocus()) {
              cardPswdField.setText(input);
            } else if (cardPswd2Field.hasFocus()) {
              cardPswd2Field.setText(input);
            }
          }
        });
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    // The required-field highlight, the same colour given to the card number label, marks the
    // customer number as mandatory.
    if (!anonymousAllowed) {
      custNumLabel.setForeground(SystemColor.activeCaption);
    }
    if (daBindingForbidden) {
      // A disabled combo also makes the customer validator skip loadDepositAccounts.
      daSnCombo.setEnabled(false);
    }

    // The focus request is deferred so it runs after the current event handling. It goes to the
    // customer number when that field is editable (open() got no customer), otherwise to the card
    // number.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        if (custNumField.isEditable()) {
          custNumField.requestFocusInWindow();
        } else {
          cardNumField.requestFocusInWindow();
        }
      }
    });
  }

  /**
   * setBounds fixes the position at 0,0, and pack() then replaces the 600x400 size with the
   * layout's preferred size; a UI build failure is only printed.
   */
  public CardOpenFrame() {
    setBounds(0, 0, 600, 400);

    try {
      buildUi();
    } catch (Exception e) {
      e.printStackTrace();
    }

    pack();
  }

  /**
   * Defines the four datasets and the card row's columns, then lays out the toolbar, the shop
   * panel, the card overview panel and the south panel used by the worker.
   */
  private void buildUi() throws Exception {
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("CREATION_OF"),
        DataModel.getDefault().getCaption("CARD")));
    setClosable(true);
    setResizable(true);
    setIconifiable(true);
    setMaximizable(true);
    // Closing is left to ThisInternalFrameListener.internalFrameClosing, which interrupts the
    // worker before disposing the frame.
    setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
    addInternalFrameListener(new ThisInternalFrameListener());
    this.cardTypeDataSet = new com.borland.dx.dataset.StorageDataSet();
    this.unitHierDataSet = new com.borland.dx.dataset.StorageDataSet();
    this.cardStatusDataSet = new com.borland.dx.dataset.StorageDataSet();
    this.cardDataSet = new com.borland.dx.dataset.StorageDataSet();
    com.borland.dx.dataset.Column column = new com.borland.dx.dataset.Column();
    column.setModel("CARD.CARD_NUM");
    com.borland.dx.dataset.Column custIdCol = new com.borland.dx.dataset.Column();
    custIdCol.setVisible(0);
    custIdCol.setModel("CARD.CUST_ID");
    com.borland.dx.dataset.Column custNumCol = new com.borland.dx.dataset.Column();
    // The custom edit listener serves the find button with a customer search dialog; the change
    // listener validates every new customer number.
    custNumCol.addColumnCustomEditListener(new DataSetCustNumColumnCustomEditListener());
    custNumCol.addColumnChangeListener(new DataSetCustNumColumnChangeListener());
    custNumCol.setModel("CUST.CUST_NUM");
    com.borland.dx.dataset.Column nameCol = new com.borland.dx.dataset.Column();
    nameCol.setModel("CUST.CUST_NAME");
    com.borland.dx.dataset.Column unitHierIdCol = new com.borland.dx.dataset.Column();
    unitHierIdCol.setVisible(0);
    unitHierIdCol.setModel("CUST.UNIT_HIER_ID");
    // Any new UNIT_HIER_ID on the new row resets OWNER_ID and the customer fields.
    unitHierIdCol.addColumnChangeListener(new MasterDataSetUnitHierColumnChangeListener());
    com.borland.dx.dataset.Column unitHierNameCol = new com.borland.dx.dataset.Column();
    // Looks up UNIT_HIER_NAME from the unitHierDataSet row whose UNIT_HIER_ID matches the card
    // row's UNIT_HIER_ID; choosing a name in the combo writes that id back, which fires the unit
    // hierarchy listener.
    com.borland.dx.dataset.PickListDescriptor unitHierNameColColumnPickListDescriptor = new com.borland.dx.dataset.PickListDescriptor(
        unitHierDataSet, new String[] { "UNIT_HIER_ID" }, new String[] { "UNIT_HIER_NAME" },
        new String[] { "UNIT_HIER_ID" }, "UNIT_HIER_NAME", true);
    unitHierNameCol.setPickList(unitHierNameColColumnPickListDescriptor);
    unitHierNameCol.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
    com.borland.dx.dataset.Column ownerIdCol = new com.borland.dx.dataset.Column();
    ownerIdCol.setVisible(0);
    ownerIdCol.setModel("CARD.OWNER_ID");
    com.borland.dx.dataset.Column daIdCol = new com.borland.dx.dataset.Column();
    daIdCol.setVisible(0);
    daIdCol.setModel("CARD.DA_ID");
    com.borland.dx.dataset.Column daSnCol = new com.borland.dx.dataset.Column();
    daSnCol.setModel("DA.DA_SN");
    com.borland.dx.dataset.Column cardTypeCol = new com.borland.dx.dataset.Column();
    cardTypeCol.setVisible(0);
    cardTypeCol.setModel("CARD.CARD_TYPE");
    com.borland.dx.dataset.Column cardTypeNameCol = new com.borland.dx.dataset.Column();
    // The same pick-list scheme for the card type: CODE in cardTypeDataSet matches CARD_TYPE, and
    // DESCRIPTION is shown.
    com.borland.dx.dataset.PickListDescriptor cardTypeNameColColumnPickListDescriptor = new com.borland.dx.dataset.PickListDescriptor(
        cardTypeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CARD_TYPE" },
        "DESCRIPTION", true);
    cardTypeNameCol.setPickList(cardTypeNameColColumnPickListDescriptor);
    cardTypeNameCol.setModel("SYS_CODE_DESC.CARD_TYPE_DESC");
    com.borland.dx.dataset.Column openShopIdCol = new com.borland.dx.dataset.Column();
    openShopIdCol.setVisible(0);
    openShopIdCol.setModel("CARD.OPEN_SHOP_ID");
    com.borland.dx.dataset.Column openShopNumCol = new com.borland.dx.dataset.Column();
    openShopNumCol.setModel("OPEN_SHOP.OPEN_SHOP_NUM");
    com.borland.dx.dataset.Column openShopNameCol = new com.borland.dx.dataset.Column();
    openShopNameCol.setModel("OPEN_SHOP.OPEN_SHOP_NAME");
    com.borland.dx.dataset.Column cardPswdCol = new com.borland.dx.dataset.Column();
    cardPswdCol.setModel("CARD.CARD_PSWD");
    com.borland.dx.dataset.Column openDateCol = new com.borland.dx.dataset.Column();
    openDateCol.setModel("CARD.OPEN_DATE");
    com.borland.dx.dataset.Column expdDateCol = new com.borland.dx.dataset.Column();
    expdDateCol.setModel("CARD.EXPD_DATE");
    com.borland.dx.dataset.Column cardStatusCol = new com.borland.dx.dataset.Column();
    cardStatusCol.setVisible(0);
    cardStatusCol.setModel("CARD.CARD_STATUS");
    com.borland.dx.dataset.Column cardStatusNameCol = new com.borland.dx.dataset.Column();
    // The same pick-list scheme for the card status, against cardStatusDataSet.
    com.borland.dx.dataset.PickListDescriptor cardStatusNameColColumnPickListDescriptor = new com.borland.dx.dataset.PickListDescriptor(
        cardStatusDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "CARD_STATUS" },
        "DESCRIPTION", true);
    cardStatusNameCol.setPickList(cardStatusNameColColumnPickListDescriptor);
    cardStatusNameCol.setModel("SYS_CODE_DESC.CARD_STATUS_DESC");
    cardDataSet.setColumns(new com.borland.dx.dataset.Column[] { column, custIdCol, custNumCol, nameCol, unitHierIdCol,
        unitHierNameCol, ownerIdCol, daIdCol, daSnCol, cardTypeCol, cardTypeNameCol, openShopIdCol, openShopNumCol,
        openShopNameCol, cardPswdCol, openDateCol, expdDateCol, cardStatusCol, cardStatusNameCol });
    // The dataset must be open before applyInitData inserts the row.
    cardDataSet.open();
    toolBar = new javax.swing.JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(toolBar, java.awt.BorderLayout.NORTH);
    closeButton = new javax.swing.JButton();
    // Clearing the text after setAction leaves an icon-only button, while the action's short
    // description still serves as the tooltip; the other two buttons follow the same pattern.
    closeButton.setAction(closeAction);
    closeButton.setText("");
    toolBar.add(closeButton);
    toolBar.addSeparator();
    openButton = new javax.swing.JButton();
    openButton.setAction(openAction);
    openButton.setText("");
    toolBar.add(openButton);
    toolBar.addSeparator();
    clearButton = new javax.swing.JButton();
    clearButton.setAction(clearAction);
    clearButton.setText("");
    toolBar.add(clearButton);
    centerPanel = new javax.swing.JPanel();
    centerPanel.setLayout(new java.awt.BorderLayout());
    getContentPane().add(centerPanel, BorderLayout.CENTER);
    shopInfoPanel = new javax.swing.JPanel();
    java.awt.GridBagLayout shopInfoPanelLayout = new java.awt.GridBagLayout();
    // Zero entries size to their content and the 5-pixel entries act as gaps, so the components
    // sit in columns 1, 2, 4, 5, 7 and 8 with gaps between the groups.
    shopInfoPanelLayout.rowHeights = new int[] { 0, 5 };
    shopInfoPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
    shopInfoPanel.setLayout(shopInfoPanelLayout);
    shopInfoPanel.setBorder(
        new javax.swing.border.TitledBorder(null,
            MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
                DataModel.getDefault().getCaption("SHOP")),
            javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION,
            null, null));
    centerPanel.add(shopInfoPanel, java.awt.BorderLayout.NORTH);
    shopNumLabel = new javax.swing.JLabel();
    shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
    shopInfoPanel.add(shopNumLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST,
        java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    shopNumField = new javax.swing.JTextField();
    shopNumField.setEditable(false);
    shopNumField.setColumns(10);
    shopInfoPanel.add(shopNumField, new java.awt.GridBagConstraints(2, 0, 1, 1, 0, 0,
        java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    shopNameLabel = new javax.swing.JLabel();
    shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
    shopInfoPanel.add(shopNameLabel, new java.awt.GridBagConstraints(4, 0, 1, 1, 0, 0,
        java.awt.GridBagConstraints.WEST, java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    shopNameField = new javax.swing.JTextField();
    shopNameField.setEditable(false);
    shopNameField.setColumns(20);
    shopInfoPanel.add(shopNameField, new java.awt.GridBagConstraints(5, 0, 1, 1, 1, 0,
        java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    unitHierLabel = new javax.swing.JLabel();
    shopInfoPanel.add(unitHierLabel, new java.awt.GridBagConstraints(7, 0, 1, 1, 0, 0,
        java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    unitHierLabel.setText(DataModel.getDefault().getLabel("SYS_UNIT_HIER"));
    unitHierCombo = new com.borland.dbswing.JdbComboBox();
    // A prototype of ten 'A' characters fixes the combo's width regardless of how long the scope
    // names are.
    unitHierCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
    shopInfoPanel.add(unitHierCombo, new java.awt.GridBagConstraints(8, 0, 1, 1, 0, 0,
        java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Bound to the pick-list column UNIT_HIER_NAME, so a selection here changes UNIT_HIER_ID on
    // the card row.
    unitHierCombo.setDataSet(cardDataSet);
    unitHierCombo.setColumnName("UNIT_HIER_NAME");
    overviewPanel = new javax.swing.JPanel();
    overviewPanel.setBorder(new javax.swing.border.TitledBorder(null,
        MessageFormat.format(DataModel.getDefault().getCaption("OVERVIEW_OF"), DataModel.getDefault().getCaption("CARD")),
        javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION, javax.swing.border.TitledBorder.DEFAULT_POSITION, null,
        null));
    java.awt.GridBagLayout overviewPanelLayout = new java.awt.GridBagLayout();
    // Rows 0, 2, 4 and 6 hold the fields, odd rows are 5-pixel gaps, and row 7 holds the spacer.
    overviewPanelLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5 };
    overviewPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    overviewPanel.setLayout(overviewPanelLayout);
    centerPanel.add(overviewPanel, java.awt.BorderLayout.CENTER);
    custNumLabel = new javax.swing.JLabel();
    custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
    overviewPanel.add(custNumLabel, new java.awt.GridBagConstraints(1, 0, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST,
        java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    custNumPanel = new javax.swing.JPanel();
    custNumPanel.setLayout(new java.awt.BorderLayout());
    overviewPanel.add(custNumPanel, new java.awt.GridBagConstraints(2, 0, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    custNumField = new com.borland.dbswing.JdbTextField();
    custNumField.setDataSet(cardDataSet);
    custNumField.setColumnName("CUST_NUM");
    custNumField.setColumns(10);
    custNumPanel.add(custNumField);
    // Bound to CUST_NUM, the column that carries the custom edit listener which opens the customer
    // select dialog.
    custFindButton = new com.borland.dbswing.JdbButton();
    custFindButton.setDataSet(cardDataSet);
    custFindButton.setColumnName("CUST_NUM");
    custFindButton.setMargin(new Insets(0, 0, 0, 0));
    custFindButton.setIcon(new javax.swing.ImageIcon(
        getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/find.png")));
    custNumPanel.add(custFindButton, java.awt.BorderLayout.AFTER_LINE_ENDS);
    custNameLabel = new javax.swing.JLabel();
    custNameLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
    overviewPanel.add(custNameLabel, new java.awt.GridBagConstraints(4, 0, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST,
        java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    custNameField = new com.borland.dbswing.JdbTextField();
    custNameField.setEditable(false);
    custNameField.setDataSet(cardDataSet);
    custNameField.setColumnName("CUST_NAME");
    custNameField.setColumns(15);
    overviewPanel.add(custNameField, new java.awt.GridBagConstraints(5, 0, 1, 1, 1, 0, java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    cardNumLabel = new javax.swing.JLabel();
    cardNumLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_NUM"));
    // Marks the card number as required; OpenAction refuses to create a card without one.
    cardNumLabel.setForeground(java.awt.SystemColor.activeCaption);
    overviewPanel.add(cardNumLabel, new java.awt.GridBagConstraints(1, 2, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST,
        java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    cardNumField = new com.borland.dbswing.JdbTextField();
    // Pressing Enter in an empty card number field reads the number through the card reader
    // dialog.
    cardNumField.addKeyListener(new CardNumFieldKeyListener());
    cardNumField.setDataSet(cardDataSet);
    cardNumField.setColumnName("CARD_NUM");
    overviewPanel.add(cardNumField, new java.awt.GridBagConstraints(2, 2, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    daSnLabel = new javax.swing.JLabel();
    daSnLabel.setText(DataModel.getDefault().getLabel("DA.DA_SN"));
    overviewPanel.add(daSnLabel, new java.awt.GridBagConstraints(4, 2, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST,
        java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    daSnCombo = new com.borland.dbswing.JdbComboBox();
    daSnCombo.setDataSet(cardDataSet);
    daSnCombo.setColumnName("DA_SN");
    // The combo is editable, so a DA_SN can be typed as well as picked from the list that
    // loadDepositAccounts builds.
    daSnCombo.setEditable(true);
    daSnCombo.setPrototypeDisplayValue("");
    overviewPanel.add(daSnCombo, new java.awt.GridBagConstraints(5, 2, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    cardTypeLabel = new javax.swing.JLabel();
    cardTypeLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_TYPE"));
    overviewPanel.add(cardTypeLabel, new java.awt.GridBagConstraints(1, 4, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST,
        java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    cardTypeCombo = new com.borland.dbswing.JdbComboBox();
    cardTypeCombo.setDataSet(cardDataSet);
    cardTypeCombo.setColumnName("CARD_TYPE_DESC");
    cardTypeCombo.setPrototypeDisplayValue("");
    overviewPanel.add(cardTypeCombo, new java.awt.GridBagConstraints(2, 4, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    expdDateLabel = new javax.swing.JLabel();
    expdDateLabel.setText(DataModel.getDefault().getLabel("CARD.EXPD_DATE"));
    overviewPanel.add(expdDateLabel, new java.awt.GridBagConstraints(4, 4, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST,
        java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    expdDatePicker = new com.borland.dbswing.JdbDatePicker();
    expdDatePicker.setDataSet(cardDataSet);
    expdDatePicker.setColumnName("EXPD_DATE");
    overviewPanel.add(expdDatePicker, new java.awt.GridBagConstraints(5, 4, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    cardPswdLabel = new javax.swing.JLabel();
    cardPswdLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_PSWD"));
    overviewPanel.add(cardPswdLabel, new java.awt.GridBagConstraints(1, 6, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST,
        java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // The password fields are not bound to cardDataSet; OpenAction reads them directly, and Clear
    // empties them by hand.
    cardPswdField = new javax.swing.JPasswordField();
    cardPswdField.addFocusListener(new CardPswdFieldFocusListener());
    cardPswdField.setEchoChar('*');
    overviewPanel.add(cardPswdField, new java.awt.GridBagConstraints(2, 6, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    cardPswd2Label = new javax.swing.JLabel();
    cardPswd2Label.setText(MessageFormat.format(DataModel.getDefault().getCaption("REINPUT_OF"),
        DataModel.getDefault().getLabel("CARD.CARD_PSWD")));
    overviewPanel.add(cardPswd2Label, new java.awt.GridBagConstraints(4, 6, 1, 1, 0, 0, java.awt.GridBagConstraints.WEST,
        java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    cardPswd2Field = new javax.swing.JPasswordField();
    cardPswd2Field.addFocusListener(new CardPswd2FieldFocusListener());
    cardPswd2Field.setEchoChar('*');
    overviewPanel.add(cardPswd2Field, new java.awt.GridBagConstraints(5, 6, 1, 1, 0, 0, java.awt.GridBagConstraints.CENTER,
        java.awt.GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    spacerPanel = new javax.swing.JPanel();
    // The spacer's preferred height is the customer label's preferred width, and its weights of
    // 1.0 absorb extra space so the field rows stay packed at the top.
    spacerPanel.setPreferredSize(new Dimension(0, custNumLabel.getPreferredSize().width));
    spacerPanel.setLayout(new java.awt.BorderLayout());
    overviewPanel.add(spacerPanel, new java.awt.GridBagConstraints(2, 7, 4, 1, 1.0, 1.0, // weightx,
                                                                                      // weighty
        java.awt.GridBagConstraints.CENTER, java.awt.GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Passed to wireWorker.attachDesktop in internalFrameOpened.
    southPanel = new javax.swing.JPanel();
    southPanel.setLayout(new java.awt.BorderLayout());
    getContentPane().add(southPanel, BorderLayout.SOUTH);

  }

  /**
   * The entry point for showing the form. A non-null custNum locks the scope combo, the customer
   * field and the find button. Both values are stored before show(), because the first
   * internalFrameOpened starts the load whose hook reads them.
   */
  public static void open(String unitHierId, String custNum) {
    final CardOpenFrame frame = new CardOpenFrame();

    frame.unitHierId = unitHierId;
    frame.custNum = custNum;
    frame.unitHierCombo.setEnabled(custNum == null);
    frame.custNumField.setEditable(custNum == null);
    frame.custFindButton.setEnabled(custNum == null);
    Workbench.workArea.add(frame);
    frame.show();
  }

  /**
   * Replaces the combo items with a leading null entry (no account) followed by each DA_SN
   * returned for the customer. On failure, the exception is only printed and the previous items
   * remain, because removeAllItems runs only after a successful call.
   */
  private void loadDepositAccounts(BigDecimal custId, BigDecimal ownerId) {
    DepositAccount depositAccount = new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(DepositAccount.class);

    try {
      VariantHolder vh = new VariantHolder();
      vh.value = new TransientRecordSet();
      VariantHolder em = new VariantHolder();
      if (depositAccount.listByCustomer(custId, ownerId, vh, em)) {
        daSnCombo.removeAllItems();

        RecordSet rs = (RecordSet) vh.value;

        daSnCombo.addItem(null);
        for (int i = 0; i < rs.recordCount(); i++) {
          daSnCombo.addItem(rs.getRecord(i).getField("DA_SN").getNumber());
        }
      } else {
        throw new Exception((String) em.value);
      }
    } catch (Exception x) {
      x.printStackTrace();
    }
  }

  private ClearAction clearAction = new ClearAction();

  /**
   * Resets the form for the next card; OpenAction also runs it after each successful create.
   */
  private class ClearAction extends AbstractAction {
    ClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLEAR"));
    }

    public void actionPerformed(ActionEvent e) {
      // With a free customer choice, the whole row is emptied but a non-empty scope is restored;
      // setting it again fires the scope listener, which sets OWNER_ID again. With a fixed
      // customer, only the card number and expiry are cleared, so the customer and its accounts
      // stay.
      if (custNum == null) {
        String t = cardDataSet.getString("UNIT_HIER_ID");

        cardDataSet.empty();
        if (t.length() > 0) {
          cardDataSet.setString("UNIT_HIER_ID", t);
        }
        daSnCombo.removeAllItems();
      } else {
        cardDataSet.setAssignedNull("CARD_NUM");
        cardDataSet.setAssignedNull("EXPD_DATE");
      }
      // The default type and the unbound password fields have to be reset in both branches.
      cardDataSet.setString("CARD_TYPE", "M");
      cardPswdField.setText("");
      cardPswd2Field.setText("");
    }
  }

  /**
   * Runs when the find button edits CUST_NUM. It searches customers by the row's OWNER_ID and
   * UNIT_HIER_ID, using a value-less operator when the row has no scope. The chosen customer is
   * kept in custRecord and its number is returned; a cancelled dialog returns null.
   */
  private class DataSetCustNumColumnCustomEditListener implements com.borland.dx.dataset.ColumnCustomEditListener {
    @Override
    public com.borland.dx.dataset.Variant customEdit(com.borland.dx.dataset.DataSet dataSet,
        com.borland.dx.dataset.Column column) {
      ConditionTree condTree = new ConditionTree();

      condTree.setRoot(new ConditionJointNode("AND"));

      // The leaf compares OWNER_ID for equality with the row's owner; it is added as the first
      // child of the AND root.
      ConditionLeafNode leafNode = new ConditionLeafNode("OWNER_ID", 1, "=");
      leafNode.setNumber(dataSet.getBigDecimal("OWNER_ID"));
      condTree.addChildFirst(condTree.getRoot(), leafNode);

      ConditionLeafNode leafNode2;

      if (dataSet.isNull("UNIT_HIER_ID")) {
        leafNode2 = new ConditionLeafNode("UNIT_HIER_ID", 22, "ISN");
      } else {
        leafNode2 = new ConditionLeafNode("UNIT_HIER_ID", 22, "=");
        leafNode2.setString(dataSet.getString("UNIT_HIER_ID"));
      }
      condTree.addChildLast(condTree.getRoot(), leafNode2);

      RecordSet rs;

      if ((rs = CustomerSelectDialog.select(CardOpenFrame.this, condTree, false, false)) != null) {
        // Only the first selected record is used; keeping it lets the validator skip its own
        // remote fetch for this number.
        custRecord = rs.getRecord(0);

        com.borland.dx.dataset.Variant v = new com.borland.dx.dataset.Variant(com.borland.dx.dataset.Variant.STRING);

        v.setString(custRecord.getField("CUST_NUM").getString());

        return v;
      } else {
        return null;
      }
    }
  }

  /**
   * Validates a new customer number and keeps the dependent fields in step: it always drops the
   * chosen deposit account and either clears the customer or fetches and checks it.
   */
  private class DataSetCustNumColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {
    @Override
    public void validate(com.borland.dx.dataset.DataSet dataSet, com.borland.dx.dataset.Column column,
        com.borland.dx.dataset.Variant variant) {
      // The owner comes from the session environment unless the row already has an OWNER_ID, which
      // the scope listener sets.
      BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

      if (!dataSet.isNull("OWNER_ID")) {
        ownerId = dataSet.getBigDecimal("OWNER_ID");
      }

      // Any change of customer invalidates the previously chosen deposit account.
      dataSet.setAssignedNull("DA_ID");
      dataSet.setAssignedNull("DA_SN");
      // Blanking the number stores null instead of an empty string and clears the customer id,
      // name and account list.
      if (variant.getString().length() == 0) {
        variant.setNull(1);
        dataSet.setAssignedNull("CUST_ID");
        dataSet.setAssignedNull("CUST_NAME");
        daSnCombo.removeAllItems();
      } else {
        // The remote fetch is skipped only when the dialog has just supplied a record with this
        // exact number; a typed number always goes to the server.
        if (custRecord == null || !custRecord.getField("CUST_NUM").getString().equals(variant.getString())) {
          com.jalratro.crosslink.customer.document.intf.Customer customer = new com.jalratro.econnect.rmi.RMIProxy(
              Consumer.getDefaultConsumer().getSession()).newStub(com.jalratro.crosslink.customer.document.intf.Customer.class);
          VariantHolder vh = new VariantHolder();
          RecordSet[] recordSets = new RecordSet[4];
          recordSets[0] = new TransientRecordSet();
          vh.value = recordSets;
          VariantHolder em = new VariantHolder();

          try {
            if (customer.get(new Object[] { variant.getString(), ownerId }, vh, em)) {
              custRecord = ((RecordSet[]) vh.value)[0].getRecord(0);
              // The customer must match both the row's OWNER_ID and UNIT_HIER_ID. For example, a
              // customer in another scope is rejected with its number in the message. A row with a
              // null OWNER_ID also fails the equals test.
              if (!custRecord.getField("OWNER_ID").getNumber().equals(dataSet.getBigDecimal("OWNER_ID"))
                  || !custRecord.getField("UNIT_HIER_ID").getString().equals(dataSet.getString("UNIT_HIER_ID"))) {
                String custNum = custRecord.getField("CUST_NUM").getString();

                custRecord = null;
                throw new Exception(MessageFormat
                    .format(resourceBundle.getString("MSG_CUSTOMER_DOES_NOT_BELONG_TO_CURRENT_RANGE"), custNum));
              }
            } else {
              throw new Exception((String) em.value);
            }
          } catch (Exception e) {
            // Every failure, including the server's em.value message, is rethrown as a
            // DataAwareException that carries the message and this column.
            throw new DataAwareException(1004, e.getMessage(), column, null);
          }
        }
        dataSet.setBigDecimal("CUST_ID", custRecord.getField("CUST_ID").getNumber());
        dataSet.setString("CUST_NAME", custRecord.getField("CUST_NAME").getString());
        // Accounts are listed only while the combo is enabled, so daBindingForbidden suppresses
        // the remote call.
        if (daSnCombo.isEnabled()) {
          loadDepositAccounts(custRecord.getField("CUST_ID").getNumber(), ownerId);
        }
        // Reset so the next typed number does a fresh fetch instead of reusing this record.
        custRecord = null;
      }
    }
  }

  private CloseAction closeAction = new CloseAction();

  private class CloseAction extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/close.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      // Disposes the frame directly; whether internalFrameClosing, which interrupts the worker,
      // also runs is decided by FunctionFrame.
      dispose();
    }
  }

  /**
   * Derives the card row's owner from the chosen scope and clears the customer, since the customer
   * may not belong to the new scope.
   */
  private class MasterDataSetUnitHierColumnChangeListener extends com.borland.dx.dataset.ColumnChangeAdapter {
    @Override
    public void validate(com.borland.dx.dataset.DataSet dataSet, com.borland.dx.dataset.Column column,
        com.borland.dx.dataset.Variant variant) {
      // Only the newly inserted row being edited is handled; other rows are left untouched.
      if (!dataSet.isEditingNewRow()) {
        return;
      }

      // No scope: the value is stored as null and the owner falls back to the session's OWNER_ID.
      if (variant.getString().length() == 0) {
        variant.setNull(1);
        dataSet.setBigDecimal("OWNER_ID", (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"));
      } else {
        com.borland.dx.dataset.DataRow rowT;

        // Moves unitHierDataSet to the scope row with this id and copies that row's ROOT_UNIT_ID
        // into OWNER_ID.
        rowT = new com.borland.dx.dataset.DataRow(unitHierDataSet, "UNIT_HIER_ID");
        rowT.setString("UNIT_HIER_ID", variant.getString());
        unitHierDataSet.locate(rowT, com.borland.dx.dataset.Locate.FIRST);
        dataSet.setBigDecimal("OWNER_ID", unitHierDataSet.getBigDecimal("ROOT_UNIT_ID"));
      }
      // The customer fields are cleared so that a customer from the old scope cannot stay on the
      // row.
      dataSet.setAssignedNull("CUST_ID");
      dataSet.setAssignedNull("CUST_NUM");
      dataSet.setAssignedNull("CUST_NAME");
    }
  }

  /**
   * When Enter is pressed in an empty card number field, the card reader dialog is opened, and a
   * returned record fills the field with its CARD_NUM. A non-empty field and a cancelled dialog
   * leave the text as it is.
   */
  private class CardNumFieldKeyListener extends KeyAdapter {
    @Override
    public void keyTyped(KeyEvent e) {
      if (e.getKeyChar() == KeyEvent.VK_ENTER) {
        if (cardNumField.getText().length() == 0) {
          Record r = null;

          if ((r = CardReadDialog.read(CardOpenFrame.this, false, false, false, false)) != null) {
            cardNumField.setText(r.getField("CARD_NUM").getString());
          }
        }
      }
    }
  }

  private OpenAction openAction = new OpenAction();

  private class OpenAction extends AbstractAction {
    OpenAction() {
      super(DataModel.getDefault().getCaption("CREATE"), null);
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/run.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CREATE"));
    }

    public void actionPerformed(ActionEvent e) {
      // The checks run in order: customer (unless anonymous cards are allowed), card number, then
      // matching passwords. Each failure shows a message, focuses the field and returns before
      // anything is posted.
      if (!anonymousAllowed && custNumField.getText().toString().trim().length() == 0) {
        JOptionPane.showMessageDialog(CardOpenFrame.this,
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                DataModel.getDefault().getCaption("CUST.CUST_NUM")),
            title, JOptionPane.ERROR_MESSAGE);
        custNumField.requestFocusInWindow();
        return;
      }
      if (cardNumField.getText().toString().trim().length() == 0) {
        JOptionPane.showMessageDialog(CardOpenFrame.this,
            MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
                DataModel.getDefault().getCaption("CARD.CARD_NUM")),
            title, JOptionPane.ERROR_MESSAGE);
        cardNumField.requestFocusInWindow();
        return;
      }

      // Both entries are trimmed before they are compared, so "12 " and "12" match, and two empty
      // fields pass as an empty password.
      String password = new String(cardPswdField.getPassword()).trim();
      String newpassword = new String(cardPswd2Field.getPassword()).trim();

      if (!newpassword.equals(password)) {
        JOptionPane.showMessageDialog(CardOpenFrame.this,
            resourceBundle.getString("MSG_PLEASE_INPUT_NEW_PASSWORD_AGAIN"), title,
            JOptionPane.ERROR_MESSAGE);
        cardPswd2Field.requestFocusInWindow();
        return;
      }

      // Posting commits the pending control edits, so the worker reads final values from the row.
      cardDataSet.post();
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          // Resolves the deposit account id from the four combinations of customer and DA_SN, then
          // sends the card request. Server failures become RemoteException with the server's
          // message.
          BigDecimal daSn = cardDataSet.getBigDecimal("DA_SN");
          BigDecimal custId = cardDataSet.getBigDecimal("CUST_ID");
          BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
          if (!cardDataSet.isNull("OWNER_ID")) {
            ownerId = cardDataSet.getBigDecimal("OWNER_ID");
          }
          BigDecimal daId;

          // Customer and DA_SN both present: the account is looked up by customer, owner and
          // serial.
          if (!cardDataSet.isNull("CUST_ID") && !cardDataSet.isNull("DA_SN")) {
            com.jalratro.crosslink.customer.document.intf.DepositAccount da = new com.jalratro.econnect.rmi.RMIProxy(
                Consumer.getDefaultConsumer().getSession()).newStub(com.jalratro.crosslink.customer.document.intf.DepositAccount.class);
            VariantHolder vh = new VariantHolder();
            vh.value = new TransientRecordSet();
            VariantHolder em = new VariantHolder();

            if (da.get(new Object[] { custId, ownerId, daSn }, vh, em)) {
              daId = ((RecordSet) vh.value).getRecord(0).getField("DA_ID").getNumber();
            } else {
              throw new RemoteException((String) em.value);
            }
          } else {
            // Customer without DA_SN: the card is opened without an account.
            if (!cardDataSet.isNull("CUST_ID") && cardDataSet.isNull("DA_SN")) {
              daId = null;
            } else if (cardDataSet.isNull("CUST_ID") && !cardDataSet.isNull("DA_SN")) {
              com.jalratro.crosslink.customer.document.intf.DepositAccount da = new com.jalratro.econnect.rmi.RMIProxy(
                  Consumer.getDefaultConsumer().getSession()).newStub(com.jalratro.crosslink.customer.document.intf.DepositAccount.class);
              VariantHolder vh = new VariantHolder();
              vh.value = new TransientRecordSet();
              VariantHolder em = new VariantHolder();
              if (da.get(new Object[] { null, ownerId, daSn }, vh, em)) {
                daId = ((RecordSet) vh.value).getRecord(0).getField("DA_ID").getNumber();
              } else {
                throw new RemoteException((String) em.value);
              }
            } else {
              // Neither present: the card is opened without a customer or an account.
              custId = null;
              daId = null;
            }
          }

          Card card = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(Card.class);
          String cardNum = cardDataSet.getString("CARD_NUM");
          String cardType = cardDataSet.getString("CARD_TYPE");
          java.sql.Date expdDate = null;

          if (!cardDataSet.isNull("EXPD_DATE")) {
            expdDate = cardDataSet.getDate("EXPD_DATE");
          }
          // The second password field is read, which after the match check equals the first.
          String cardPswd = String.valueOf(cardPswd2Field.getPassword()).trim();
          BigDecimal openShopId = shopId;
          com.jalratro.econnect.dataformat.VariantHolder text = new com.jalratro.econnect.dataformat.VariantHolder();
          // Raw map of the card fields for Card.open; text.value carries the server's message when
          // the open fails.
          HashMap entry = new HashMap();

          entry.put("CARD_NUM", cardNum);
          entry.put("CUST_ID", custId);
          entry.put("OWNER_ID", ownerId);
          entry.put("DA_ID", daId);
          entry.put("CARD_TYPE", cardType);
          entry.put("EXPD_DATE", expdDate);
          entry.put("CARD_PSWD", cardPswd);
          entry.put("OPEN_SHOP_ID", openShopId);

          if (card.open(cardNum, entry, text)) {
            return null;
          } else {
            throw new RemoteException((String) text.value);
          }
        }
      });
      // Runs after a successful create: it removes itself, confirms the result, merges the posted
      // row changes and runs Clear for the next card.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object r) {
          wireWorker.setHook(null);

          JOptionPane.showMessageDialog(CardOpenFrame.this, DataModel.getDefault().getSentence("MSG_DONE"), getTitle(),
              JOptionPane.INFORMATION_MESSAGE);
          // Merges the posted changes into the dataset before Clear empties or resets the row.
          cardDataSet.mergeChanges(true);
          clearAction.actionPerformed(
              new ActionEvent(clearAction, 0, (String) clearAction.getValue(ACTION_COMMAND_KEY)));
        }
      });
      wireWorker.start();
    }
  }

  /**
   * The input device is open only while a password field has focus; moving from one password field
   * to the other closes it and then opens it again.
   */
  private class CardPswdFieldFocusListener extends FocusAdapter {
    public void focusGained(FocusEvent fe) {
      if (inputDevice != null) {
        try {
          inputDevice.open();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    public void focusLost(FocusEvent fe) {
      if (inputDevice != null) {
        try {
          inputDevice.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Same device handling as CardPswdFieldFocusListener, for the confirmation field.
   */
  private class CardPswd2FieldFocusListener extends FocusAdapter {
    public void focusGained(FocusEvent fe) {
      if (inputDevice != null) {
        try {
          inputDevice.open();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    public void focusLost(FocusEvent fe) {
      if (inputDevice != null) {
        try {
          inputDevice.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Drives the frame's life cycle: the one-time initial load on open, stopping the worker on
   * closing, and disposing a leftover toolbar window on closed.
   */
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    public void internalFrameOpened(InternalFrameEvent e) {
      // Later open events, after the load has succeeded, do nothing.
      if (!initialOpen) {
        return;
      }

      // Connects the worker to this frame's south panel and the two given components for as long
      // as the frame runs background work.
      wireWorker.attachDesktop(getTitle(), 3, southPanel,
          new Component[] { overviewPanel, toolBar });
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return fetchInitData();
        }
      });
      // On success, the hook also removes the corrector and resumer. Otherwise a later failed
      // create would run the closing handler and close the frame.
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          initialOpen = false;
          applyInitData(result);
        }
      });
      // Loading failed or was abandoned: close the frame
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable throwable) {
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      // Takes the same path as a failed load: the closing event interrupts the worker and disposes
      // the frame.
      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.start();
    }

    /**
     * Stops any running load or create before the frame is disposed.
     */
    public void internalFrameClosing(InternalFrameEvent e) {
      wireWorker.interrupt();
      CardOpenFrame.this.dispose();
    }

    /**
     * Disposes the toolbar's top-level Window, such as the window a floated JToolBar lives in, so
     * that it does not outlive the frame.
     */
    public void internalFrameClosed(InternalFrameEvent e) {
      Container c = toolBar.getTopLevelAncestor();

      if (c instanceof Window) {
        ((Window) c).dispose();
      }
    }
  }
}
