/*
 * Provides an internal frame where a user looks up one customer card by number and closes it on
 * the server, for the shop bound to this machine's cash register. When the frame first opens, a
 * background task finds that shop and fetches the card-type, card-status and unit-hierarchy lookup
 * sets, and its hook loads them into picklist datasets and shows the shop. Searching fetches the
 * card through the Card stub, rejects any status other than A or I, and loads the record into
 * cardDataSet, which feeds the read-only bound fields and enables abolishing. Abolishing asks for
 * confirmation, calls close with the shop id, then clears the form. All remote work runs on one
 * shared VisibleWireWorker, whose worker and hook are replaced before each start.
 */
package com.jalratro.crosslink.customer.card.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.assistant.client.CardReadDialog;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * The frame owns every dataset and field it shows, and its inner actions and listeners reach them
 * through the enclosing instance. Remote calls run in worker bodies, and results reach the UI only
 * through worker hooks.
 */
public class CardCloseFrame extends FunctionFrame {

  /**
   * The three actions are created with the fields, before the constructor runs, so initComponents
   * can attach them to the toolbar buttons. The key listener calls searchAction directly.
   */
  private CloseAction closeAction = new CloseAction();
  private SearchAction searchAction = new SearchAction();
  private AbolishAction abolishAction = new AbolishAction();
  private JPanel statusPanel;
  private JLabel cardNumLabel;
  private JButton abolishButton;
  private JButton searchButton;
  private JButton closeButton;
  private JToolBar toolBar;
  /**
   * Holds at most the one card loaded by the last search. updateAbolishEnabled reads its row count
   * to decide whether closing is allowed.
   */
  private StorageDataSet cardDataSet;
  /**
   * The three lookup datasets stay empty until applyLookupData loads them. They are the sources
   * for the picklist columns of cardDataSet.
   */
  private StorageDataSet cardTypeDataSet;
  private StorageDataSet unitHierDataSet;
  private StorageDataSet cardStatusDataSet;
  private JTextField cardNumField;
  private JPanel overviewPanel;
  private JPanel mainPanel;
  /**
   * Makes the lookup load run once. It turns false only in the success hook, so a failed first
   * open never clears it, and that path closes the frame anyway.
   */
  private boolean firstOpen = true;
  private Record cardRecord = null;
  /**
   * One worker serves the lookup load, the search and the abolish. Each task sets its own worker
   * body and hook just before start, so the last setter wins.
   */
  private VisibleWireWorker worker = new VisibleWireWorker();
  private JLabel custNumLabel;
  private JdbTextField custNumField;
  private JLabel custNameLabel;
  private JdbTextField custNameField;
  private JLabel cardStatusLabel;
  private JLabel daSnLabel;
  private JdbTextField daSnField;
  private JLabel cardTypeLabel;
  private JLabel expdDateLabel;
  private JdbTextField expdDateField;
  private JPanel searchPanel;
  private JPanel searchFillerPanel;
  private JPanel overviewFillerPanel;
  private JPanel shopPanel;
  private JLabel shopNumLabel;
  private JTextField shopNumField;
  private JLabel shopNameLabel;
  private JTextField shopNameField;
  private JdbTextField cardTypeField;
  private JdbTextField cardStatusField;
  /**
   * ownerId, shopId, shopNum and shopName are written by fetchLookupData on the worker thread. The
   * hook reads the shop number and name, and the abolish task reads shopId as CLS_SHOP_ID.
   */
  private BigDecimal ownerId = null;
  private BigDecimal shopId = null;
  private String shopNum;
  private String shopName;
  private JLabel unitHierLabel;
  private JdbTextField unitHierField;
  /**
   * The bundle is named after this class's package plus ".Res". The search uses it for the
   * MSG_CARD_HAS_NOT_BEEN_PUBLISHED text.
   */
  private static ResourceBundle resources = ResourceBundle.getBundle(CardCloseFrame.class
    .getPackage().getName() + ".Res");

  /**
   * Any exception from building the components is only printed, so the frame still opens. pack
   * then sizes it from the preferred sizes rather than the 600x400 bounds.
   */
  public CardCloseFrame() {
    this.setBounds(0, 0, 600, 400);

    try {
      this.initComponents();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    pack();
  }

  /**
   * Runs on the worker thread and makes two remote calls in order, because the shop lookup needs
   * the SHOP_ID that the cash register lookup returns. A false result from either call becomes an
   * Exception carrying the server message. The return value is the three record sets that
   * applyLookupData unpacks.
   */
  private Object fetchLookupData() throws Exception {
    ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");

    CashRegister cashRegisterStub = new RMIProxy(Consumer
      .getDefaultConsumer().getSession()).newStub(CashRegister.class);
    VariantHolder schemaHolder = new VariantHolder();
    VariantHolder messageHolder = new VariantHolder();
    schemaHolder.value = new TransientRecordSet();
    // The key is machine id, owner id, and the current user id only when
    // CASHIER_SHOP_EMPLOYEE_BINDING is true; otherwise the third element is null.
    if (!cashRegisterStub
      .get(
        new Object[] {
          (String)Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
          (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
          BoolStr.getBoolean(
            SysParameterHelper
              .getValue("CASHIER_SHOP_EMPLOYEE_BINDING"))
            ? Consumer.getDefaultConsumer().getEnv("USER_ID")
            : null }, schemaHolder, messageHolder)) {
      throw new Exception((String) messageHolder.value);
    }
    // The code assumes the reply holds at least one record and takes SHOP_ID from the first.
    shopId = ((RecordSet) schemaHolder.value).getRecord(0).getField("SHOP_ID")
      .getNumber();

    Shop shopStub = new RMIProxy(Consumer.getDefaultConsumer()
      .getSession()).newStub(Shop.class);
    // The shop call fills an array of four record sets. Only the first slot gets a
    // TransientRecordSet, and only that slot is read below.
    schemaHolder.value = new RecordSet[] { new TransientRecordSet(), null, null,
      null };
    if (!shopStub.get(new Object[] { shopId, ownerId },
      schemaHolder, messageHolder)) {
      throw new Exception((String) messageHolder.value);
    }
    Record shopRec = ((RecordSet[]) schemaHolder.value)[0].getRecord(0);
    shopNum = shopRec.getField("SHOP_NUM").getString();
    shopName = shopRec.getField("SHOP_NAME").getString();

    // The order matters: applyLookupData expects card types at index 0, card statuses at 1 and the
    // unit hierarchy scope for this owner and shop at 2.
    return new RecordSet[] {
      SysCodeHelper.getRecordSet("CARD_TYPE"),
      SysCodeHelper.getRecordSet("CARD_STATUS"),
      CustomerServiceScopeHelper.getRecordSet(ownerId, shopId, null) };
  }

  /**
   * Runs in the hook on the UI side after fetchLookupData succeeds, so the fields it touches are
   * updated from the event thread.
   */
  private void applyLookupData(Object data) {
    RecordSet[] r = (RecordSet[]) data;
    DataSetHelper.loadFromRecordSet(cardTypeDataSet, r[0]);
    DataSetHelper.loadFromRecordSet(cardStatusDataSet, r[1]);
    DataSetHelper.loadFromRecordSet(unitHierDataSet, r[2]);
    shopNumField.setText(shopNum);
    shopNameField.setText(shopName);
    // Swaps in a new document built from the CARD_NUM column's character case and precision. Any
    // text typed before the lookups arrived is dropped with the old document.
    cardNumField.setDocument(new DBPlainDocument(cardDataSet.getColumn("CARD_NUM")
      .getCharacterCase(), cardDataSet.getColumn("CARD_NUM").getPrecision()));

    // The focus request is deferred with invokeLater so it runs after the current event handling
    // finishes.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        cardNumField.requestFocusInWindow();
      }
    });
  }

  /**
   * Abolishing is allowed only while a card row is loaded. This runs after the lookup load, after
   * a search loads a result, and after a close clears the dataset.
   */
  private void updateAbolishEnabled() {
    if (cardDataSet.getRowCount() > 0) {
      abolishAction.setEnabled(true);
    }
    else {
      abolishAction.setEnabled(false);
    }
  }

  /**
   * Builds the card dataset with its column models and picklists, then lays out the toolbar, the
   * shop panel, the search panel and the overview panel. The dataset must be opened before the
   * bound fields attach to it.
   */
  private void initComponents() throws Exception {
    this.cardTypeDataSet = new StorageDataSet();
    this.unitHierDataSet = new StorageDataSet();
    this.cardStatusDataSet = new StorageDataSet();
    this.cardDataSet = new StorageDataSet();
    Column crdNum = new Column();
    Column crdCustId = new Column();
    Column custNum = new Column();
    Column custName = new Column();
    Column crdOwnerId = new Column();
    Column custUnHrId = new Column();
    Column custUnHrName = new Column();
    Column crdDaId = new Column();
    Column daSn = new Column();
    Column crdCdType = new Column();
    Column crdTypDesc = new Column();
    Column crdExDate = new Column();
    Column crdStatus = new Column();
    Column crdStatusDcp = new Column();
    this.addInternalFrameListener(new ThisInternalFrameListener());
    this.getContentPane().setLayout(new BorderLayout());
    this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    crdNum.setHeaderForeground(SystemColor.activeCaption);
    crdNum.setModel("CARD.CARD_NUM");
    // setVisible(0) marks the id and code columns as hidden. They are kept because the picklist
    // description columns match on them.
    crdCustId.setVisible(0);
    crdCustId.setModel("CARD.CUST_ID");
    custNum.setModel("CUST.CUST_NUM");
    custName.setModel("CUST.CUST_NAME");
    crdOwnerId.setVisible(0);
    crdOwnerId.setModel("CARD.OWNER_ID");
    custUnHrId.setVisible(0);
    custUnHrId.setModel("CUST.UNIT_HIER_ID");
    // The unit hierarchy name is looked up by matching the card's UNIT_HIER_ID against
    // unitHierDataSet and showing its UNIT_HIER_NAME.
    custUnHrName.setPickList(new PickListDescriptor(this.unitHierDataSet, new String[] {
      "UNIT_HIER_ID"}, new String[] {"UNIT_HIER_NAME"}, new String[] {
      "UNIT_HIER_ID"}, "UNIT_HIER_NAME", true));
    custUnHrName.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
    crdDaId.setVisible(0);
    crdDaId.setModel("CARD.DA_ID");
    daSn.setModel("DA.DA_SN");
    crdCdType.setVisible(0);
    crdCdType.setModel("CARD.CARD_TYPE");
    // Card type and status descriptions follow the same pattern. CARD_TYPE or CARD_STATUS is
    // matched against the CODE column of the lookup set, and its DESCRIPTION is shown.
    crdTypDesc.setPickList(new PickListDescriptor(this.cardTypeDataSet, new String[] {
      "CODE"}, new String[] {"DESCRIPTION"}, new String[] {
      "CARD_TYPE"}, "DESCRIPTION", true));
    crdTypDesc.setModel("SYS_CODE_DESC.CARD_TYPE_DESC");
    crdExDate.setModel("CARD.EXPD_DATE");
    crdStatus.setVisible(0);
    crdStatus.setModel("CARD.CARD_STATUS");
    crdStatusDcp.setHeaderForeground(SystemColor.activeCaption);
    crdStatusDcp.setPickList(new PickListDescriptor(this.cardStatusDataSet, new String[] {
      "CODE"}, new String[] {"DESCRIPTION"}, new String[] {
      "CARD_STATUS"}, "DESCRIPTION", true));
    crdStatusDcp.setModel("SYS_CODE_DESC.CARD_STATUS_DESC");
    // The bound fields below use names such as CUST_NUM, UNIT_HIER_NAME and CARD_TYPE_DESC, which
    // match the part after the dot in these model strings.
    this.cardDataSet.setColumns(new Column[] {crdNum, crdCustId,
      custNum, custName, crdOwnerId, custUnHrId, custUnHrName, crdDaId,
      daSn, crdCdType, crdTypDesc, crdExDate, crdStatus, crdStatusDcp});
    this.cardDataSet.open();
    this.setResizable(true);
    this.setMaximizable(true);
    this.setIconifiable(true);
    this.setClosable(true);
    // The title comes from the DESTROY_OF pattern filled with the CARD caption. The same title
    // heads every dialog this frame shows.
    this.setTitle(MessageFormat.format(
      DataModel.getDefault().getCaption("DESTROY_OF"),
      DataModel.getDefault().getCaption("CARD")));
    this.toolBar = new JToolBar(DataModel.getDefault().getCaption(
      "TOOL_BAR"));
    this.getContentPane().add(this.toolBar, BorderLayout.NORTH);
    this.closeButton = new JButton();
    this.closeButton.setAction(this.closeAction);
    // Clearing the text after setAction leaves icon-only buttons. The action's SHORT_DESCRIPTION
    // still serves as the tooltip.
    this.closeButton.setText("");
    this.toolBar.add(this.closeButton);
    this.toolBar.addSeparator();
    this.searchButton = new JButton();
    this.searchButton.setAction(this.searchAction);
    this.searchButton.setText("");
    this.toolBar.add(this.searchButton);
    this.toolBar.addSeparator();
    this.abolishButton = new JButton();
    this.abolishButton.setAction(this.abolishAction);
    this.abolishButton.setText("");
    this.toolBar.add(this.abolishButton);
    this.mainPanel = new JPanel();
    this.mainPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.mainPanel, BorderLayout.CENTER);
    this.shopPanel = new JPanel();
    GridBagLayout shopLayout = new GridBagLayout();
    // The zero-size entries hold the label and field pairs; the 5-pixel entries are margins and
    // gaps. Columns 1-2 hold the shop number and columns 4-5 the shop name, with a 5-pixel gap row
    // below.
    shopLayout.rowHeights = new int[] {0, 5};
    shopLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    this.shopPanel.setLayout(shopLayout);
    this.shopPanel.setBorder(new TitledBorder(null,
      MessageFormat.format(
        DataModel.getDefault().getCaption("INFO_OF"),
        DataModel.getDefault().getCaption("SHOP")),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
        null, null));
    this.mainPanel.add(this.shopPanel, BorderLayout.NORTH);
    // This center panel stacks the search panel on top of the card overview.
    JPanel redu = new JPanel();
    redu.setLayout(new BorderLayout());
    this.mainPanel.add(redu, BorderLayout.CENTER);

    this.shopNumLabel = new JLabel();
    this.shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
    this.shopPanel.add(this.shopNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    this.shopNumField = new JTextField();
    this.shopNumField.setEditable(false);
    this.shopNumField.setColumns(10);
    this.shopPanel.add(this.shopNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    this.shopNameLabel = new JLabel();
    this.shopNameLabel
      .setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
    this.shopPanel.add(this.shopNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    this.shopNameField = new JTextField();
    this.shopNameField.setEditable(false);
    this.shopNameField.setColumns(20);
    this.shopPanel.add(this.shopNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));

    this.searchPanel = new JPanel();
    GridBagLayout searchLayout = new GridBagLayout();
    searchLayout.rowHeights = new int[] {0, 5};
    // Column 3 holds a filler with weightx 1.0, which takes the spare width so the card number
    // field keeps its own width.
    searchLayout.columnWidths = new int[] {5, 0, 0, 5};
    this.searchPanel.setLayout(searchLayout);
    this.searchPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
      .getCaption("SEARCH_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
      TitledBorder.DEFAULT_POSITION, null, null));
    redu.add(this.searchPanel, BorderLayout.NORTH);
    this.cardNumLabel = new JLabel();
    this.cardNumLabel.setForeground(SystemColor.activeCaption);
    this.searchPanel.add(this.cardNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    this.cardNumLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_NUM"));
    this.cardNumField = new JTextField();
    // The key listener makes Enter start a search, or open the card reader when the field is
    // empty.
    this.cardNumField.addKeyListener(new CardNumFieldKeyListener());
    this.cardNumField.setColumns(10);
    this.searchPanel.add(this.cardNumField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    this.searchFillerPanel = new JPanel();
    this.searchPanel.add(this.searchFillerPanel, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));

    this.overviewPanel = new JPanel();
    GridBagLayout overviewLayout = new GridBagLayout();
    // Even rows 0, 2, 4 and 6 hold the label and field pairs, and odd rows are 5-pixel gaps. The
    // left pair uses columns 1-2 and the right pair columns 4-5, as in the shop panel.
    overviewLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5};
    overviewLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    this.overviewPanel.setLayout(overviewLayout);
    this.overviewPanel.setBorder(new TitledBorder(null,
    		MessageFormat.format(
          DataModel.getDefault().getCaption("OVERVIEW_OF"),
          DataModel.getDefault().getCaption("CARD")),
            TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION, null, null));
    redu.add(this.overviewPanel, BorderLayout.CENTER);
    this.unitHierLabel = new JLabel();
    this.unitHierLabel.setText(DataModel.getDefault().getLabel(
      "SYS_UNIT_HIER"));
    this.overviewPanel.add(this.unitHierLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    // Every overview field is read-only and bound to cardDataSet, so it shows the loaded card's
    // row and goes blank when the dataset is emptied.
    this.unitHierField = new JdbTextField();
    this.unitHierField.setEditable(false);
    this.unitHierField.setDataSet(this.cardDataSet);
    this.unitHierField.setColumnName("UNIT_HIER_NAME");
    this.overviewPanel.add(this.unitHierField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    this.custNumLabel = new JLabel();
    this.custNumLabel.setText(DataModel.getDefault().getLabel(
      "CUST.CUST_NUM"));
    this.overviewPanel.add(this.custNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    this.custNumField = new JdbTextField();
    this.custNumField.setEditable(false);
    this.custNumField.setDataSet(this.cardDataSet);
    this.custNumField.setColumnName("CUST_NUM");
    this.custNumField.setColumns(10);
    this.overviewPanel.add(this.custNumField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    this.custNameLabel = new JLabel();
    this.custNameLabel.setText(DataModel.getDefault().getLabel(
      "CUST.CUST_NAME"));
    this.overviewPanel.add(this.custNameLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    this.custNameField = new JdbTextField();
    this.custNameField.setEditable(false);
    this.custNameField.setDataSet(this.cardDataSet);
    this.custNameField.setColumnName("CUST_NAME");
    this.custNameField.setColumns(15);
    this.overviewPanel.add(this.custNameField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    this.cardTypeLabel = new JLabel();
    this.cardTypeLabel.setText(DataModel.getDefault().getLabel(
      "CARD.CARD_TYPE"));
    this.overviewPanel.add(this.cardTypeLabel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    this.cardTypeField = new JdbTextField();
    this.cardTypeField.setEditable(false);
    this.cardTypeField.setDataSet(this.cardDataSet);
    this.cardTypeField.setColumnName("CARD_TYPE_DESC");
    this.overviewPanel.add(this.cardTypeField, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    this.daSnLabel = new JLabel();
    this.daSnLabel.setText(DataModel.getDefault().getLabel("DA.DA_SN"));
    this.overviewPanel.add(this.daSnLabel, new GridBagConstraints(4, 4, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    this.daSnField = new JdbTextField();
    this.daSnField.setEditable(false);
    this.daSnField.setDataSet(this.cardDataSet);
    this.daSnField.setColumnName("DA_SN");
    this.overviewPanel.add(this.daSnField, new GridBagConstraints(5, 4, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    this.expdDateLabel = new JLabel();
    this.expdDateLabel.setText(DataModel.getDefault()
      .getLabel("CARD.EXPD_DATE"));
    this.overviewPanel.add(this.expdDateLabel, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    this.expdDateField = new JdbTextField();
    this.expdDateField.setEditable(false);
    this.expdDateField.setDataSet(this.cardDataSet);
    this.expdDateField.setColumnName("EXPD_DATE");
    this.overviewPanel.add(this.expdDateField, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    this.cardStatusLabel = new JLabel();
    this.cardStatusLabel.setText(DataModel.getDefault().getLabel(
      "CARD.CARD_STATUS"));
    this.overviewPanel.add(this.cardStatusLabel, new GridBagConstraints(4, 6, 1, 1, 0.0, 0.0,
      GridBagConstraints.WEST, GridBagConstraints.NONE,
      new Insets(0, 0, 0, 0), 0, 0));
    this.cardStatusField = new JdbTextField();
    this.cardStatusField.setEditable(false);
    this.cardStatusField.setDataSet(this.cardDataSet);
    this.cardStatusField.setColumnName("CARD_STATUS_DESC");
    this.overviewPanel.add(this.cardStatusField, new GridBagConstraints(5, 6, 1, 1, 0.0, 0.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));
    this.overviewFillerPanel = new JPanel();
    this.overviewFillerPanel.setPreferredSize(new Dimension(0, this.custNumLabel.getPreferredSize().width));
    // The filler spans four columns at row 7 with weighty 1.0, so it takes the spare height and
    // keeps the field rows at the top.
    this.overviewPanel.add(this.overviewFillerPanel, new GridBagConstraints(1, 7, 4, 1, 1.0, 1.0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
      new Insets(0, 0, 0, 0), 0, 0));

    // The status panel stays empty here. It is handed to the worker in attachDesktop together with
    // the toolbar and main panel.
    this.statusPanel = new JPanel();
    this.statusPanel.setLayout(new BorderLayout());
    this.getContentPane().add(this.statusPanel, BorderLayout.SOUTH);

  }

  /**
   * Because the frame uses DO_NOTHING_ON_CLOSE, doDefaultCloseAction only fires the closing event.
   * The real shutdown happens in internalFrameClosing.
   */
  private class CloseAction extends AbstractAction {

    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);

      // The icon is loaded only outside design time, so a visual builder can build the action
      // without the resource.
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
          .getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/close.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel
        .getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent e) {
      doDefaultCloseAction();
    }

  }

  /**
   * Validates the entered number, fetches the card in the background and loads it into
   * cardDataSet.
   */
  private class SearchAction extends AbstractAction {

    SearchAction() {
      super(DataModel.getDefault().getCaption("SEARCH"), null);

      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass()
          .getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/find.png")));
      }

      putValue(Action.SHORT_DESCRIPTION, DataModel
        .getDefault().getCaption("SEARCH"));
    }

    public void actionPerformed(ActionEvent e) {
    	// A blank or all-space number shows the required-field error and starts no remote call.
    	if(cardNumField.getText().trim().length()==0){
    	      JOptionPane.showMessageDialog(CardCloseFrame.this,
    	    	        MessageFormat.format(
    	    	          DataModel
    	    	            .getDefault()
    	    	            .getSentence("MSG_FIELD_IS_REQUIRED"),
    	    	          DataModel
    	    	            .getDefault()
    	    	            .getCaption("CARD.CARD_NUM")),
    	    	        CardCloseFrame.this.getTitle(),
    	    	        javax.swing.JOptionPane.ERROR_MESSAGE);
    	    	      return;
    	    	    }
      worker.setWorker(new WireWorker.Worker() {

        public Object work() throws Throwable {
          Card cardStub = new RMIProxy(Consumer.getDefaultConsumer()
            .getSession()).newStub(Card.class);

          VariantHolder schemaHolder = new VariantHolder();
          schemaHolder.value = new TransientRecordSet();
          // The number is read and trimmed again inside the worker. For example, " 123 " is looked
          // up as "123".
          String c = cardNumField.getText().trim();
          VariantHolder messageHolder = new VariantHolder();
          if (!cardStub
            .get(c, schemaHolder, messageHolder)) {
            throw new RemoteException((String) messageHolder.value);
          }
          // The code assumes the reply holds at least one record; the status check uses the first.
          cardRecord = ((RecordSet) schemaHolder.value)
            .getRecord(0);

          // 已查询 检查卡状态
          String status = cardRecord
            .getField("CARD_STATUS").getString();
          if (!status.equals("A") && !status.equals("I")) {
            throw new RemoteException(MessageFormat
              .format(resources
                .getString(
                  "MSG_CARD_HAS_NOT_BEEN_PUBLISHED"),
                c.toString()));
          }

          // The whole record set is returned, not just the checked record, so the hook can load it
          // directly.
          return schemaHolder.value;
        }
      });
      worker.setHook(new WireWorker.Hook() {

        public void hook(Object result) {
          // The hook removes itself first, so it fires only for this run.
          worker.setHook(null);
          if (result != null) {
          // The previous card is emptied before loading, so the dataset only ever holds the latest
          // result.
          cardDataSet.empty();
            DataSetHelper.loadFromRecordSet(cardDataSet,
              (RecordSet) result);
            cardDataSet.mergeChanges(true);
            updateAbolishEnabled();
          }
        }
      });
      worker.start();
    	}

  }

  /**
   * Closes the currently loaded card after the user confirms. It is enabled only while cardDataSet
   * has a row.
   */
  private class AbolishAction extends AbstractAction {

    AbolishAction() {
      super(MessageFormat.format(DataModel.getDefault().getCaption(
        "DESTROY_OF"), ""), null);
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader()
          .getResource("com/jalratro/crosslink/customer/card/client/resources/buttons/abolish.png")));
      }
      putValue(Action.SHORT_DESCRIPTION, MessageFormat.format(DataModel.getDefault().getCaption(
        "DESTROY_OF"), ""));
    }

    public void actionPerformed(ActionEvent e) {

      // 弹出确认框
      if (JOptionPane.showConfirmDialog(
    		  CardCloseFrame.this,
        MessageFormat.format(DataModel.getDefault().getSentence(
          "MSG_ABOLISH_OBJECT_PROMPT"), DataModel.getDefault().getCaption(
          "CARD")), CardCloseFrame.this.getTitle(), javax.swing.JOptionPane.YES_NO_OPTION,
        javax.swing.JOptionPane.QUESTION_MESSAGE) != javax.swing.JOptionPane.YES_OPTION) {
        return;
      }
      worker.setWorker(new WireWorker.Worker() {

        public Object work() throws Throwable {
          Card cardStub = new RMIProxy(Consumer.getDefaultConsumer()
            .getSession()).newStub(Card.class);

          // The card number comes from cardDataSet's current row, not from the text field, so
          // editing the field after a search does not change which card is closed.
          String cardNum = cardDataSet.getString("CARD_NUM");
          VariantHolder messageHolder = new VariantHolder();
          Map param = new HashMap();
          	// CLS_SHOP_ID is the shop found during the lookup load. The abolish button is disabled
          	// until that load finishes, so shopId is set by then.
          	param.put("CLS_SHOP_ID", shopId);
          if (!cardStub.close(cardNum,
         (HashMap) param, messageHolder)) {
            throw new RemoteException((String) messageHolder.value);
          }

          return null;
        }
      });

      worker.setHook(new WireWorker.Hook() {

        // On success the form is reset: the number field and the card dataset are cleared, and
        // abolishing is disabled again until the next search.
        public void hook(Object result) {

          JOptionPane.showMessageDialog(CardCloseFrame.this, DataModel
            .getDefault().getSentence("MSG_DONE"),
            CardCloseFrame.this.getTitle(), javax.swing.JOptionPane.INFORMATION_MESSAGE);
          cardNumField.setText("");
          cardDataSet.empty();
          updateAbolishEnabled();
        }
      });
      worker.start();
    }

  }

  /**
   * Enter in the card number field either reads a card through CardReadDialog, when the field is
   * empty, or searches directly.
   */
  private class CardNumFieldKeyListener extends KeyAdapter {

    public void keyTyped(KeyEvent e) {
      if (e.getKeyChar() == '\n') {
        // The dialog is opened only when the field is completely empty. If it returns no record,
        // the field stays empty and no search starts.
        if (cardNumField.getText().length() == 0) {
          Record r = null;
          if ((r = CardReadDialog.read(CardCloseFrame.this, false, true, true,
            true)) != null) {
            cardNumField.setText(r.getField("CARD_NUM").getString());
          }
        }

        // The length check is untrimmed, so a field holding only spaces still calls the search,
        // which then shows the required-field message.
        if (cardNumField.getText().length() > 0) {
          searchAction.actionPerformed(null);
        }
      }
    }

  }

  private class ThisInternalFrameListener extends InternalFrameAdapter {

    /**
     * Starts the one-time lookup load. The hook, corrector and resumer set here are meant only for
     * this run.
     */
    public void internalFrameOpened(InternalFrameEvent e) {
      if (!firstOpen) {
        return;
      }
      // Ties the worker to this frame's title, status panel, toolbar and main panel before the
      // first task starts.
      worker.attachDesktop(CardCloseFrame.this.getTitle(),
        3, statusPanel, new Component[] {toolBar, mainPanel});
      worker.setWorker(new WireWorker.Worker() {

        public Object work() throws Exception {
          return fetchLookupData();
        }
      });
      worker.setHook(new WireWorker.Hook() {

        public void hook(Object result) {
          // The hook, corrector and resumer are cleared so that later search and abolish runs do
          // not close the frame or reload lookups.
          worker.setHook(null);
          worker.setCorrector(null);
          worker.setResumer(null);

          // firstOpen is cleared before the data is applied, so a reopening event never starts a
          // second load.
          firstOpen = false;
          applyLookupData(result);
          updateAbolishEnabled();
        }
      });
      // If the lookup load fails, or the worker calls its resumer, a closing event is fired. That
      // lands in internalFrameClosing, so the frame does not stay open without its shop and
      // lookups.
      worker.setCorrector(new WireWorker.Corrector() {

        public void correct(Throwable e) {
          CardCloseFrame.this
            .fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      worker.setResumer(new WireWorker.Resumer() {

        public void resume() {
          CardCloseFrame.this
            .fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      worker.start();
    }

    public void internalFrameClosing(InternalFrameEvent e) {
      // The running task is interrupted before dispose, so a pending lookup, search or close is
      // not left tied to a disposed frame.
      worker.interrupt();
      CardCloseFrame.this.dispose();
    }

    public void internalFrameClosed(InternalFrameEvent e) {
      // If the toolbar's top-level ancestor is a Window, for example the floating window Swing
      // creates when a JToolBar is dragged out, that window is disposed along with this frame.
      Container c = toolBar.getTopLevelAncestor();
      if (c instanceof Window) {
        ((Window) c).dispose();
      }
    }

  }

}
