/*
 * Card maintenance window. On first open, the shared VisibleWireWorker loads the shop bound to
 * this machine's cash register, the card type, card status and service-scope code sets, and a
 * card-number pattern table. SearchAction fetches the card whose number was typed or read into
 * cardSet, and updateButtonStates enables the card actions from that card's status. The freeze,
 * defreeze, replace and write actions each fill the single row of maintainDataSet with the card
 * number and an operation code (FZ, DF, CH or WR), send it to CardMaintainBill.add, then clear the
 * card so the next search starts fresh.
 */
package com.jalratro.crosslink.customer.card.client;

import com.borland.dbswing.DBPlainDocument;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.assistant.client.CardReadDialog;
import com.jalratro.crosslink.customer.card.intf.Card;
import com.jalratro.crosslink.customer.card.intf.CardMaintainBill;
import com.jalratro.crosslink.customer.document.client.CustomerServiceScopeHelper;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.crosslink.retail.document.intf.Shop;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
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
import com.jalratro.workbench.device.SynchronousOutputDevice;
import com.jalratro.workbench.device.SynchronousOutputDeviceFactory;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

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
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;

/**
 * Its actions share one wireWorker and one maintenance row; the fields below hold the controls,
 * the datasets bound to them, and the state loaded once on first open.
 */
public class CardMaintainFrame extends FunctionFrame {
  private CloseAction closeAction = new CloseAction();
  private SearchAction searchAction = new SearchAction();
  private FreezeAction freezeAction = new FreezeAction();
  private DefreezeAction defreezeAction = new DefreezeAction();
  private ReplaceAction replaceAction = new ReplaceAction();
  private WriteAction writeAction = new WriteAction();
  private JPanel bottomPanel;
  private JLabel cardNumLabel;
  private JButton replaceButton;
  private JButton defreezeButton;
  private JButton freezeButton;
  private JButton writeButton;
  private JButton searchButton;
  private JButton closeButton;
  private JToolBar toolBar;
  /**
   * Holds the card found by the last search; its row count decides whether the card actions are
   * enabled, and it is emptied after every completed action.
   */
  private StorageDataSet cardSet;
  /**
   * Pick-list source for the CARD_TYPE_DESC lookup column of cardSet, filled from the CARD_TYPE
   * code set in applyInitData.
   */
  private StorageDataSet cardTypeSet;
  /**
   * Pick-list source for UNIT_HIER_NAME, filled from the service-scope record set for this owner
   * and shop.
   */
  private StorageDataSet unitHierSet;
  /**
   * Holds the one row inserted in applyInitData; its shop columns are set once, and each action
   * overwrites CARD_NUM, CMT_TYPE and PROGRESS on it before posting.
   */
  private StorageDataSet maintainDataSet;
  /**
   * Pick-list source for CARD_STATUS_DESC, filled from the CARD_STATUS code set after
   * fetchInitData deletes records whose code is neither A nor I.
   */
  private StorageDataSet cardStatusSet;
  /**
   * A plain JTextField that is not bound to a dataset; SearchAction reads and trims its text, and
   * the action hooks clear it.
   */
  private JTextField cardNumField;
  private JPanel overviewPanel;
  private JPanel centerPanel;
  private JLabel custNumLabel;
  private JdbTextField custNumField;
  private JLabel custNameLabel;
  private JdbTextField custNameField;
  private JLabel cardStatusLabel;
  private JdbTextField cardTypeField;
  private JLabel daSnLabel;
  private JdbTextField daSnField;
  private JLabel cardTypeLabel;
  private JdbTextField cardStatusField;
  private JLabel expdDateLabel;
  private JdbTextField expdDateField;
  private JPanel searchPanel;
  private JPanel searchFillerPanel;
  private JPanel spacerPanel;
  private JLabel newCardNumLabel;
  /**
   * Bound to NEW_CARD_NUM of maintainDataSet, so a typed replacement number reaches the bill
   * through that row, not through ReplaceAction's worker.
   */
  private JdbTextField newCardNumField;
  private JPanel shopPanel;
  private JLabel shopNumLabel;
  private JdbTextField shopNumField;
  private JLabel shopNameLabel;
  private JdbTextField shopNameField;
  private JLabel unitHierLabel;
  private JdbTextField unitHierField;
  
  /**
   * Gets one item per writer, but only when CARD_WRITERS names more than one writer; WriteAction
   * shows it under the write button.
   */
  private JPopupMenu popupMenu = new JPopupMenu();
  /**
   * ownerId, shopId, shopNum and shopName are filled by fetchInitData; applyInitData copies shopId
   * and the shop number and name into maintainDataSet.
   */
  private BigDecimal ownerId;
  private BigDecimal shopId;
  private String shopNum;
  private String shopName;
  /**
   * Stays null when CARD_WRITERS is unset or blank; WriteAction uses its length to choose between
   * writing directly and showing the popup.
   */
  private String [] writerNames = null;
  /**
   * Maps each popup menu item to the writer name it shows, so WriteAction can recover the writer
   * from the event source.
   */
  private HashMap<Object, String> writerItems = new HashMap<>();
  /**
   * Only the initial-load hook clears this, so it stays true after a failed first load; the open
   * listener runs the load only while it is true.
   */
  private boolean firstOpen = true;
  private Record cardRecord = null;
  /**
   * Built in fetchInitData from CARD_NUMBER_TO_DA_TYPE_FORMULA; ReplaceAction compares the old and
   * new card numbers through it.
   */
  private PatternedCodeTable codeTable = null;
  /**
   * The initial load and every action share this one worker; each action replaces the worker and
   * hook before calling start.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Message texts come from the Res bundle in this class's package.
   */
  private static ResourceBundle bundle = ResourceBundle.getBundle(CardMaintainFrame.class
      .getPackage().getName()
      + ".Res");

  public CardMaintainFrame() {
    setBounds(0, 0, 600, 400);
    
    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }

    // pack resizes the frame to the preferred size of its layout, replacing the 600 by 400 set
    // above.
    this.pack();
  }
  
  /**
   * Runs as the initial-load worker. Reads the shop id from this machine's cash register record,
   * then that shop's number and name, and finally collects the three code record sets. Throws with
   * the server's message if either remote get returns false.
   */
  private Object fetchInitData() throws Exception {
    // ownerId comes from the session environment and is reused for the shop lookup and the
    // service-scope query.
    ownerId = (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID");
    
    CashRegister cashRegister = new RMIProxy(Consumer.getDefaultConsumer().getSession())
    .newStub(CashRegister.class);
    VariantHolder errorMessage = new VariantHolder();

    // The holder is preloaded with an empty TransientRecordSet for get to fill; the shop lookup
    // below reuses the same holder with a new value.
    VariantHolder outCashRegisterSet = new VariantHolder();
    outCashRegisterSet.value = new TransientRecordSet();
    // The key is the machine id, the owner id and, only when the CASHIER_SHOP_EMPLOYEE_BINDING
    // parameter is true, the current user id; otherwise null is passed in that slot.
    if (cashRegister.get(new Object[] {
        (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"),
        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
        (BoolStr.getBoolean(SysParameterHelper.getValue("CASHIER_SHOP_EMPLOYEE_BINDING")) ? Consumer
            .getDefaultConsumer().getEnv("USER_ID")
            : null), }, outCashRegisterSet, errorMessage)) {
      RecordSet cashRegisterSet = (RecordSet) outCashRegisterSet.value;

      // The shop id is taken from the first register record only.
      shopId = cashRegisterSet.getRecord(0).getField("SHOP_ID").getNumber();
    } else
      throw new Exception((String) errorMessage.value);

    Shop shop = new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(Shop.class);
    // Shop.get returns several record sets through the holder; only slot 0 is created and read
    // here, and its first record supplies the shop number and name.
    RecordSet shopSet[] = new RecordSet[4];
    shopSet[0] = new TransientRecordSet();

    outCashRegisterSet.value = shopSet;

    if (shop.get(new Object[] { shopId, ownerId }, outCashRegisterSet,
        errorMessage)) {
      RecordSet loadedShopSet[] = (RecordSet[]) outCashRegisterSet.value;
      Record shopRecord = loadedShopSet[0].getRecord(0);

      shopNum = shopRecord.getField("SHOP_NUM").getString();
      shopName = shopRecord.getField("SHOP_NAME").getString();
      
      RecordSet[] sets = new RecordSet[3];
      sets[0] = SysCodeHelper.getRecordSet("CARD_TYPE");
      sets[1] = SysCodeHelper.getRecordSet("CARD_STATUS");
      for (int i = 0; i < sets[1].recordCount(); i++) {
        Record r = sets[1].getRecord(i);
        if (!r.getField("CODE").getString().equals("A") &&
            !r.getField("CODE").getString().equals("I")) {
          sets[1].delete(i);
        }
      }
      // The service scope for this owner and shop becomes the source of the unit hierarchy pick
      // list.
      sets[2] = CustomerServiceScopeHelper.getRecordSet(ownerId, shopId, null);

      // The formula text comes from a system parameter; ReplaceAction later queries the table with
      // a one-element array that holds a card number.
      codeTable = new PatternedCodeTable(SysParameterHelper.getValue("CARD_NUMBER_TO_DA_TYPE_FORMULA"));
      
      // applyInitData depends on this order: it loads sets[0], sets[1] and sets[2] into the type,
      // status and unit hierarchy pick lists.
      return sets;
    } else
      throw new Exception((String) errorMessage.value);
  }

  /**
   * Runs in the initial-load hook with the array from fetchInitData. Fills the pick lists, creates
   * the one maintenance row, shapes card number input, builds the writer popup and moves focus to
   * the card number field.
   */
  private void applyInitData(Object obj) {
    RecordSet sets[] = (RecordSet[]) obj;

    DataSetHelper.loadFromRecordSet(cardTypeSet, sets[0]);
    DataSetHelper.loadFromRecordSet(cardStatusSet, sets[1]);
    DataSetHelper.loadFromRecordSet(unitHierSet, sets[2]);

    // Every bill is built from this single row; the shop values written next stay on it for the
    // life of the frame.
    maintainDataSet.insertRow(false);
    maintainDataSet.setBigDecimal("SHOP_ID", shopId);
    maintainDataSet.setString("SHOP_NUM", shopNum);
    maintainDataSet.setString("SHOP_NAME", shopName);

    // The card number field gets a DBPlainDocument built from the CARD_NUM column's character case
    // and precision, so typed numbers follow that column's definition.
    cardNumField.setDocument(new DBPlainDocument(
        cardSet.getColumn("CARD_NUM").getCharacterCase(), cardSet.getColumn(
            "CARD_NUM").getPrecision()));
    
    // CARD_WRITERS is a semicolon list. For example, "W1;W2" gives two writer names and two menu
    // items, while "W1" gives one name and no popup.
    String s = SysParameterHelper.getValue("CARD_WRITERS");
    if (s != null && s.trim().length() > 0) {
    	writerNames = s.split(";");
    	if (writerNames.length > 1) {
    	  JMenuItem item;
    	  
    	  for (int i = 0; i < writerNames.length; i++) {
    	    item = new JMenuItem();
    	    // Every item shares writeAction; its actionPerformed tells a menu item from the
    	    // toolbar button by the event source.
    	    item.setAction(this.writeAction);
    	    item.setText(writerNames[i]);
    	    popupMenu.add(item);
    	    writerItems.put(item, writerNames[i]);
    	  }
    	}
    }

    // The focus request is deferred so it runs after the current event handling has finished.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        cardNumField.requestFocusInWindow();
      }
    });
  }
  
  /**
   * Enables the card actions only when a card is loaded: freeze when its status is A, defreeze
   * when it is I, and replace and write for either. With no row, as after any completed action,
   * all four are disabled.
   */
  private void updateButtonStates() {
    if (this.cardSet.getRowCount() > 0) {
      String status = this.cardSet.getString("CARD_STATUS");

      // Each of the two actions is toggled and then set from the status, so in the end it is
      // enabled exactly when the status matches.
      this.freezeAction.setEnabled(!freezeAction.isEnabled());
      this.freezeAction.setEnabled(status.equals("A"));
      this.defreezeAction.setEnabled(!defreezeAction.isEnabled());
      this.defreezeAction.setEnabled(status.equals("I"));
      this.replaceAction.setEnabled(true);
      this.writeAction.setEnabled(true);
    } else {
      this.freezeAction.setEnabled(false);
      this.defreezeAction.setEnabled(false);
      this.replaceAction.setEnabled(false);
      this.writeAction.setEnabled(false);
    }
  }

  /**
   * Builds the columns of maintainDataSet and cardSet, then the toolbar and panels. It must run
   * before the initial load, because applyInitData writes into these datasets and fields.
   */
  private void initComponents() throws Exception {
    cardTypeSet = new StorageDataSet();
    unitHierSet = new StorageDataSet();
    cardStatusSet = new StorageDataSet();
    maintainDataSet = new StorageDataSet();
    
    Column column;
    
    //
    // CTB
    //
    column = new Column();
    // Each column is described by a model name of the form TABLE.COLUMN. Code below addresses
    // columns by the part after the dot, such as SHOP_NUM, and setVisible(0) marks columns not
    // meant to be shown.
    column.setVisible(0);
    column.setModel("CTB.UNIT_ID");
    Column ctbUnitIdColumn = column;
    
    column = new Column();
    column.setModel("CTB.CTB_NUM");
    Column ctbNumColumn = column;
    
    column = new Column();
    column.setModel("CTB.DOC_DATE");
    Column docDateColumn = column;
    
    column = new Column();
    column.setVisible(0);
    column.setModel("CTB.SHOP_ID");
    Column ctbShopIdColumn = column;
    
    column = new Column();
    column.setModel("SHOP.SHOP_NUM");
    Column shopNumColumn = column;
    
    column = new Column();
    column.setModel("SHOP.SHOP_NAME");
    Column shopNameColumn = column;

    column = new Column();
    column.setModel("CTB.CARD_NUM");
    Column ctbCardNumColumn = column;
    
    column = new Column();
    column.setModel("CTB.NEW_CARD_NUM");
    Column ctbNewCardNumColumn = column;
    
    column = new Column();
    column.setVisible(0);
    column.setModel("CTB.CMT_TYPE");
    Column cmtTypeColumn = column;
    
    column = new Column();
    column.setVisible(0);
    column.setModel("CTB.OPR_ID");
    Column oprIdColumn = column;
    
    column = new Column();
    column.setModel("OPR.OPR_NUM");
    Column oprNumColumn = column;
    
    column = new Column();
    column.setModel("OPR.OPR_NAME");
    Column oprNameColumn = column;
    
    column = new Column();
    column.setModel("CTB.OP_TIME");
    Column opTimeColumn = column;
    
    column = new Column();
    column.setVisible(0);
    column.setModel("CTB.EXTR_ID");
    Column extrIdColumn = column;
    
    column = new Column();
    column.setModel("EXTR.EXTR_NUM");
    Column extrNumColumn = column;
    
    column = new Column();
    column.setModel("EXTR.EXTR_NAME");
    Column extrNameColumn = column;
    
    column = new Column();
    column.setModel("CTB.EXEC_TIME");
    Column execTimeColumn = column;
    
    column = new Column();
    column.setVisible(0);
    column.setModel("CTB.EFFECTIVE");
    Column effectiveColumn = column;
    
    column = new Column();
    column.setVisible(0);
    column.setModel("CTB.PROGRESS");
    Column progressColumn = column;
    
    column = new Column();
    column.setVisible(0);
    column.setModel("CTB.CANCELLED");
    Column cancelledColumn = column;
    
    column = new Column();
    column.setModel("CTB.REMARKS");
    Column remarksColumn = column;
    
    // Each action posts a row with these columns and sends it as a delta to CardMaintainBill.add.
    maintainDataSet.setColumns(new Column [] {
        ctbUnitIdColumn,
        ctbNumColumn,
        docDateColumn,
        ctbShopIdColumn,
        shopNumColumn,
        shopNameColumn,
        ctbCardNumColumn,
        ctbNewCardNumColumn,
        cmtTypeColumn,
        oprIdColumn,
        oprNumColumn,
        oprNameColumn,
        opTimeColumn,
        extrIdColumn,
        extrNumColumn,
        extrNameColumn,
        execTimeColumn,
        effectiveColumn,
        progressColumn,
        cancelledColumn,
        remarksColumn,
    });
    // Opened here so that applyInitData can insert its row; cardSet is filled later by
    // loadFromRecordSet.
    maintainDataSet.open();
    
    //
    // CARD
    //
    cardSet = new StorageDataSet();
    
    column = new Column();
    column.setModel("CARD.CARD_NUM");
    Column cardNumColumn = column;
    
    column = new Column();
    column.setModel("CARD.CUST_ID");
    Column custIdColumn = column;
    
    column = new Column();
    column.setModel("CUST.CUST_NUM");
    Column custNumColumn = column;
    
    column = new Column();
    column.setModel("CUST.CUST_NAME");
    Column custNameColumn = column;
    
    column = new Column();
    column.setModel("CARD.OWNER_ID");
    Column ownerIdColumn = column;
    
    column = new Column();
    column.setModel("CUST.UNIT_HIER_ID");
    Column unitHierIdColumn = column;
    
    column = new Column();
    // Lookup column that shows UNIT_HIER_NAME from the unitHierSet row whose UNIT_HIER_ID matches
    // this card's UNIT_HIER_ID.
    column.setPickList(new PickListDescriptor(unitHierSet,
        new String[] { "UNIT_HIER_ID" }, new String[] { "UNIT_HIER_NAME" },
        new String[] { "UNIT_HIER_ID" }, "UNIT_HIER_NAME", true));
    column.setModel("SYS_UNIT_HIER.UNIT_HIER_NAME");
    Column unitHierNameColumn = column;
    
    column = new Column();
    column.setModel("CARD.DA_ID");
    Column daIdColumn = column;
    
    column = new Column();
    column.setModel("DA.DA_SN");
    Column daSnColumn = column;
    
    column = new Column();
    column.setModel("CARD.CARD_TYPE");
    Column cardTypeColumn = column;
    
    column = new Column();
    // Same lookup pattern: DESCRIPTION comes from cardTypeSet where CODE equals this row's
    // CARD_TYPE, and the overview shows this description rather than the code.
    column.setPickList(new PickListDescriptor(cardTypeSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "CARD_TYPE" }, "DESCRIPTION", true));
    column.setModel("SYS_CODE_DESC.CARD_TYPE_DESC");
    Column cardTypeDescColumn = column;
    
    column = new Column();
    column.setModel("CARD.EXPD_DATE");
    Column expdDateColumn = column;
    
    column = new Column();
    column.setModel("CARD.CARD_STATUS");
    Column cardStatusColumn = column;
    
    column = new Column();
    // The status description is looked up in cardStatusSet where CODE equals this row's
    // CARD_STATUS.
    column.setPickList(new PickListDescriptor(cardStatusSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "CARD_STATUS" }, "DESCRIPTION", true));
    column.setModel("SYS_CODE_DESC.CARD_STATUS_DESC");
    Column cardStatusDescColumn = column;
    
    column = new Column();
    column.setModel("CTB.NEW_CARD_NUM");
    Column cardOldCardNumColumn = column;
    
    cardSet.setColumns(new Column [] {
        cardNumColumn,
        custIdColumn,
        custNumColumn,
        custNameColumn,
        ownerIdColumn,
        unitHierIdColumn,
        unitHierNameColumn,
        daIdColumn,
        daSnColumn,
        cardTypeColumn,
        cardTypeDescColumn,
        expdDateColumn,
        cardStatusColumn,
        cardStatusDescColumn,
        cardOldCardNumColumn,
    });
    
    getContentPane().setLayout(new BorderLayout());
    // Closing is left to ThisInternalFrameListener, which interrupts the worker before disposing;
    // both the frame's close button and CloseAction end up there.
    setDefaultCloseOperation(JInternalFrame.DO_NOTHING_ON_CLOSE);
    addInternalFrameListener(new ThisInternalFrameListener());
    setResizable(true);
    setMaximizable(true);
    setIconifiable(true);
    setClosable(true);
    // The title is the MAINTENANCE_OF caption pattern with the CARD caption as its argument.
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
        "MAINTENANCE_OF"), DataModel.getDefault().getCaption("CARD")));

    // Tool bar
    toolBar = new JToolBar(DataModel.getDefault().getCaption("TOOL_BAR"));
    getContentPane().add(toolBar, "North");

    closeButton = new JButton();
    closeButton.setAction(closeAction);
    // Clearing the text leaves only the icon taken from the action, with its SHORT_DESCRIPTION as
    // the tooltip; the same holds for the buttons below.
    closeButton.setText(""); // clear the text from the button
    toolBar.add(closeButton);

    toolBar.addSeparator();

    searchButton = new JButton();
    searchButton.setAction(searchAction);
    searchButton.setText("");
    toolBar.add(searchButton);

    toolBar.addSeparator();

    freezeButton = new JButton();
    freezeButton.setAction(freezeAction);
    freezeButton.setText("");
    toolBar.add(freezeButton);

    defreezeButton = new JButton();
    defreezeButton.setAction(defreezeAction);
    defreezeButton.setText("");
    toolBar.add(defreezeButton);

    toolBar.addSeparator();

    replaceButton = new JButton();
    replaceButton.setAction(replaceAction);
    replaceButton.setText("");
    toolBar.add(replaceButton);

    toolBar.addSeparator();

    writeButton = new JButton();
    writeButton.setAction(writeAction);
    writeButton.setText("");
    toolBar.add(writeButton);

    // Center panel
    centerPanel = new JPanel();
    centerPanel.setLayout(new BorderLayout());
    getContentPane().add(centerPanel, "Center");

    // * Shop panel
    shopPanel = new JPanel();

    // Columns 0, 3 and 6 are 5-pixel margins and row 1 is a 5-pixel gap; labels go in columns 1
    // and 4 and fields in columns 2 and 5. searchPanel and overviewPanel use the same grid.
    GridBagLayout shopPanelGridBagLayout = new GridBagLayout();
    shopPanelGridBagLayout.rowHeights = new int[] { 0, 5 };
    shopPanelGridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    shopPanel.setLayout(shopPanelGridBagLayout);

    shopPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel
        .getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption(
        "SHOP")), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    centerPanel.add(shopPanel, "North");

    // * Panel holding the search conditions and the card overview
    JPanel northPanel = new JPanel();
    northPanel.setLayout(new BorderLayout());
    centerPanel.add(northPanel, "Center");

    shopNumLabel = new JLabel();
    shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
    shopPanel.add(shopNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    shopNumField = new JdbTextField();
    shopNumField.setEditable(false);
    shopNumField.setColumns(10);
    // Shop number and name are read-only views of the maintenance row's shop columns, which are
    // set in applyInitData.
    shopNumField.setDataSet(maintainDataSet);
    shopNumField.setColumnName("SHOP_NUM");
    shopPanel.add(shopNumField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    shopNameLabel = new JLabel();
    shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
    shopPanel.add(shopNameLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    shopNameField = new JdbTextField();
    shopNameField.setDataSet(maintainDataSet);
    shopNameField.setColumnName("SHOP_NAME");
    shopNameField.setEditable(false);
    shopNameField.setColumns(20);
    shopPanel.add(shopNameField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    // * * Search conditions panel
    searchPanel = new JPanel();

    GridBagLayout searchPanelGridBagLayout = new GridBagLayout();
    searchPanelGridBagLayout.rowHeights = new int[] { 0, 5 };
    searchPanelGridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    searchPanel.setLayout(searchPanelGridBagLayout);

    northPanel.add(searchPanel, "North");
    searchPanel.setBorder(new TitledBorder(null, DataModel.getDefault()
        .getCaption("SEARCH_CONDITIONS"), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));

    cardNumLabel = new JLabel();
    cardNumLabel.setForeground(SystemColor.activeCaption);
    searchPanel.add(cardNumLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));
    cardNumLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_NUM"));

    cardNumField = new JTextField();
    // Pressing Enter in this field runs a search, or reads a card first when the field is empty.
    cardNumField.addKeyListener(new CardNumFieldKeyListener());
    cardNumField.setColumns(10);
    searchPanel.add(cardNumField, new GridBagConstraints(2, 0, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    searchFillerPanel = new JPanel();
    // The filler spans four columns from column 4 with weight 1.0 and takes the spare width, so
    // the card number field keeps its own size.
    searchPanel.add(searchFillerPanel, new GridBagConstraints(4, 0, 4, 1, 1.0,
        0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(
            0, 0, 0, 0), 0, 0));

    // * * Card & customer overview panel
    overviewPanel = new JPanel();

    GridBagLayout overviewPanelGridBagLayout = new GridBagLayout();
    // Even rows hold content and odd rows are 5-pixel gaps, which gives content rows at 0, 2, 4, 6
    // and 8.
    overviewPanelGridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5,
        0, 5 };
    overviewPanelGridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    overviewPanel.setLayout(overviewPanelGridBagLayout);

    overviewPanel.setBorder(new TitledBorder(null, MessageFormat.format(
        DataModel.getDefault().getCaption("OVERVIEW_OF"), DataModel
            .getDefault().getCaption("CARD")),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
        null, null));
    northPanel.add(overviewPanel, "Center");

    // 1
    unitHierLabel = new JLabel();
    unitHierLabel.setText(DataModel.getDefault()
        .getLabel("SYS_UNIT_HIER"));
    overviewPanel.add(unitHierLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    unitHierField = new JdbTextField();
    unitHierField.setEditable(false);
    // The overview fields from here on are read-only views of cardSet, so loading or emptying it
    // refreshes them.
    unitHierField.setDataSet(cardSet);
    unitHierField.setColumnName("UNIT_HIER_NAME");
    overviewPanel.add(unitHierField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    // 2
    custNumLabel = new JLabel();
    custNumLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NUM"));
    overviewPanel.add(custNumLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    custNumField = new JdbTextField();
    custNumField.setEditable(false);
    custNumField.setDataSet(cardSet);
    custNumField.setColumnName("CUST_NUM");
    custNumField.setColumns(15);
    overviewPanel.add(custNumField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    custNameLabel = new JLabel();
    custNameLabel.setText(DataModel.getDefault().getLabel("CUST.CUST_NAME"));
    overviewPanel.add(custNameLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    custNameField = new JdbTextField();
    custNameField.setEditable(false);
    custNameField.setDataSet(cardSet);
    custNameField.setColumnName("CUST_NAME");
    custNameField.setColumns(15);
    overviewPanel.add(custNameField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    // 3
    cardTypeLabel = new JLabel();
    cardTypeLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_TYPE"));
    overviewPanel.add(cardTypeLabel, new GridBagConstraints(1, 4, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    cardTypeField = new JdbTextField();
    cardTypeField.setEditable(false);
    cardTypeField.setDataSet(cardSet);
    cardTypeField.setColumnName("CARD_TYPE_DESC");
    overviewPanel.add(cardTypeField, new GridBagConstraints(2, 4, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    daSnLabel = new JLabel();
    daSnLabel.setText(DataModel.getDefault().getLabel("DA.DA_SN"));
    overviewPanel.add(daSnLabel, new GridBagConstraints(4, 4, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    daSnField = new JdbTextField();
    daSnField.setEditable(false);
    daSnField.setDataSet(cardSet);
    daSnField.setColumnName("DA_SN");
    overviewPanel.add(daSnField, new GridBagConstraints(5, 4, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    // 4
    expdDateLabel = new JLabel();
    expdDateLabel.setText(DataModel.getDefault().getLabel("CARD.EXPD_DATE"));
    overviewPanel.add(expdDateLabel, new GridBagConstraints(1, 6, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    expdDateField = new JdbTextField();
    expdDateField.setEditable(false);
    expdDateField.setDataSet(cardSet);
    expdDateField.setColumnName("EXPD_DATE");
    overviewPanel.add(expdDateField, new GridBagConstraints(2, 6, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    cardStatusLabel = new JLabel();
    cardStatusLabel.setText(DataModel.getDefault().getLabel("CARD.CARD_STATUS"));
    overviewPanel.add(cardStatusLabel, new GridBagConstraints(4, 6, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    cardStatusField = new JdbTextField();
    cardStatusField.setEditable(false);
    cardStatusField.setDataSet(cardSet);
    cardStatusField.setColumnName("CARD_STATUS_DESC");
    overviewPanel.add(cardStatusField, new GridBagConstraints(5, 6, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    // 5
    spacerPanel = new JPanel();
    // The spacer's preferred height is taken from custNumLabel's preferred width; with weighty 1.0
    // in row 9, it takes the spare height below the fields.
    spacerPanel.setPreferredSize(new Dimension(0, custNumLabel
        .getPreferredSize().width));
    overviewPanel.add(spacerPanel, new GridBagConstraints(1, 9, 4, 1, 1.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    // 6
    newCardNumLabel = new JLabel();
    newCardNumLabel
        .setText(DataModel.getDefault().getLabel("CTB.NEW_CARD_NUM"));
    // The new card number sits in row 8, above the spacer, even though it is added after it.
    overviewPanel.add(newCardNumLabel, new GridBagConstraints(1, 8, 1, 1, 0, 0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
            0), 0, 0));

    newCardNumField = new JdbTextField();
    // Unlike the other overview fields this one is editable; ReplaceAction reads its text, and the
    // bill carries its value through the bound NEW_CARD_NUM column.
    newCardNumField.setDataSet(maintainDataSet);
    newCardNumField.setColumnName("NEW_CARD_NUM");
    overviewPanel.add(newCardNumField, new GridBagConstraints(2, 8, 1, 1, 0, 0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,
            0, 0, 0), 0, 0));

    // Bottom panel
    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    // On first open this panel is handed to wireWorker.attachDesktop.
    getContentPane().add(bottomPanel, "South");
  }
  
  private class CardNumFieldKeyListener extends KeyAdapter {
    public void keyTyped(KeyEvent e) {
      // Only the Enter character triggers anything.
      if (e.getKeyChar() == '\n') {
        Record cardNumRecord = null;
        
        // When the field is empty, CardReadDialog is opened and a non-null record's CARD_NUM fills
        // the field; a null record leaves the field empty, so no search runs.
        if (cardNumField.getText().length() == 0
            && (cardNumRecord = CardReadDialog.read(CardMaintainFrame.this,
                false, true, true, true)) != null) {
          cardNumField.setText(cardNumRecord.getField("CARD_NUM").getString());
        }
        
        if (cardNumField.getText().length() > 0) {
          // SearchAction is called directly with a null event; its actionPerformed does not read
          // the event.
          searchAction.actionPerformed(null);
        }
      }
    }
  }
  
  private class ThisInternalFrameListener extends InternalFrameAdapter {
    public void internalFrameOpened(InternalFrameEvent e) {
      // After a successful load, further open events do nothing.
      if (!firstOpen)
        return;

      // Attaches wireWorker to this frame's title, bottom panel, toolbar and center panel; every
      // later start in the actions reuses this attachment.
      wireWorker.attachDesktop(getTitle(), 3, bottomPanel, new Component[] {
          toolBar, centerPanel });
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          return fetchInitData();
        }
      });
      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          // Clearing the corrector and resumer matters because later actions set only a worker and
          // a hook; without this, a failing search or bill would fire the closing event below.
          wireWorker.setHook(null);
          wireWorker.setCorrector(null);
          wireWorker.setResumer(null);
          // firstOpen is cleared only here on success, so once a load has succeeded it never runs
          // again.
          firstOpen = false;
          applyInitData(result);
          updateButtonStates();
        }
      });
      wireWorker.setCorrector(new WireWorker.Corrector() {
        public void correct(Throwable t) {
          // Both the corrector and the resumer fire a closing event, so the frame closes instead
          // of staying open without shop and code data.
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.setResumer(new WireWorker.Resumer() {
        public void resume() {
          fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
        }
      });
      wireWorker.start();
    }

    public void internalFrameClosing(InternalFrameEvent e) {
      // Any running worker is stopped before the frame is disposed.
      wireWorker.interrupt();

      CardMaintainFrame.this.dispose();
    }

    public void internalFrameClosed(InternalFrameEvent e) {
      // If the toolbar's top-level ancestor is a Window, that window is disposed as well.
      Container parent = toolBar.getTopLevelAncestor();

      if (parent instanceof Window)
        ((Window) parent).dispose();
    }
  }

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
      // With DO_NOTHING_ON_CLOSE, doDefaultCloseAction only fires the closing event, which the
      // listener handles by interrupting the worker and disposing.
      doDefaultCloseAction();
    }

  }

  private class SearchAction extends AbstractAction {

    SearchAction() {
      super(DataModel.getDefault().getCaption("SEARCH"), null);

      // Icons are loaded only outside design time; the same check guards every action's icon.
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/find.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("SEARCH"));
    }

    /**
     * Checks the card number, then fetches that card in the worker and loads it into cardSet in
     * the hook.
     */
    public void actionPerformed(ActionEvent e) {
      // A blank number shows MSG_FIELD_IS_REQUIRED with the card number caption; 0 is passed as
      // the message type.
      if (cardNumField.getText().trim().length() == 0) {
        JOptionPane
        .showMessageDialog(CardMaintainFrame.this, MessageFormat
            .format(DataModel.getDefault().getSentence(
                "MSG_FIELD_IS_REQUIRED"), DataModel.getDefault()
                .getCaption("CARD.CARD_NUM")), getTitle(),
                0);
        return;
      }

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          Card card = new RMIProxy(Consumer.getDefaultConsumer()
              .getSession()).newStub(Card.class);
          VariantHolder outCardSet = new VariantHolder();
          outCardSet.value = new TransientRecordSet();
          // The text is read when the worker runs, trimmed, and used as the lookup key.
          String cardNum = cardNumField.getText().trim();
          VariantHolder errorMessage = new VariantHolder();

          // A false return becomes a RemoteException that carries the server's message.
          if (!card.get(cardNum, outCardSet, errorMessage))
          	throw new RemoteException((String) errorMessage.value);
            
          // Only the first returned record is checked; unless its status is A or I, the worker
          // throws with the not-published message built from the card number.
          cardRecord = ((RecordSet) outCardSet.value).getRecord(0);

          String cardStatus = cardRecord.getField("CARD_STATUS").getString();
          if (!cardStatus.equals("A") &&
              !cardStatus.equals("I"))
          	throw new RemoteException(MessageFormat.format(bundle.getString("MSG_CARD_HAS_NOT_BEEN_PUBLISHED"), cardNum.toString()));

          return outCardSet.value;
        }
      });

      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
          wireWorker.setHook(null);
          
          // A null result leaves the current card and the buttons unchanged.
          if (result != null) {
            // cardSet is emptied first so the previous card never stays beside the new one;
            // updateButtonStates then reads the new row's status.
            cardSet.empty();
            DataSetHelper.loadFromRecordSet(cardSet, (RecordSet) result);
            cardSet.mergeChanges(true);
            updateButtonStates();
          }
        }
      });

      wireWorker.start();
    }
  }

  /**
   * Enabled only for a loaded card whose status is A.
   */
  private class FreezeAction extends AbstractAction {

    FreezeAction() {
      super(DataModel.getDefault().getCaption("FREEZE"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/workbench/resources/buttons/suspend.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("FREEZE"));
    }

    /**
     * Posts any pending cardSet edit, then sends an FZ bill for the loaded card and clears the
     * screen when the hook runs.
     */
    public void actionPerformed(ActionEvent e) {
    	cardSet.post();
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          CardMaintainBill cardMaintainBill = new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(CardMaintainBill.class);
          VariantHolder errorMessage = new VariantHolder();

          // CARD_NUM, PROGRESS and CMT_TYPE are overwritten on the shared row so values from an
          // earlier action do not carry over; the post then puts them into the saved delta.
          maintainDataSet.setString("CARD_NUM", cardSet.getString("CARD_NUM"));
          maintainDataSet.setString("PROGRESS", "EX");
          maintainDataSet.setString("CMT_TYPE", "FZ");
          maintainDataSet.post();

          DeltaRecordSet deltaRecordSet = new DeltaRecordSet();
          // The posted row is converted into a delta record set for the server.
          DataSetHelper.saveToDeltaRecordSet(maintainDataSet, deltaRecordSet,
              false, false);

          VariantHolder outBillNumson = new VariantHolder();

          // A false return becomes an exception with the server's message; the returned bill value
          // decides whether MSG_DONE is shown.
          if (!cardMaintainBill.add(null, deltaRecordSet, new VariantHolder(),
              outBillNumson, errorMessage))
            throw new Exception((String) errorMessage.value);

          return outBillNumson.value;
        }
      });

      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
        	wireWorker.setHook(null);

        	if (result != null) {
        	  // 1 is passed as the message type for the completion notice.
        	  JOptionPane.showMessageDialog(
                CardMaintainFrame.this,
                DataModel.getDefault().getSentence("MSG_DONE"),
                getTitle(),
                1);
        	}

          // The card number is cleared, cardSet is emptied and DOC_DATE is reset on the
          // maintenance row; with no card row, updateButtonStates disables all four card actions.
          cardNumField.setText("");
          cardSet.empty();
          maintainDataSet.setAssignedNull("DOC_DATE");
          updateButtonStates();
        }
      });

      wireWorker.start();
    }
  }

  /**
   * Enabled only for a loaded card whose status is I.
   */
  private class DefreezeAction extends AbstractAction {

    DefreezeAction() {
      super(DataModel.getDefault().getCaption("DEFREEZE"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/crosslink/customer/card/client/resources/buttons/abolish.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("DEFREEZE"));
    }

    /**
     * Sends a DF bill for the loaded card in the same way as FreezeAction, then clears the screen.
     */
    public void actionPerformed(ActionEvent e) {
      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          CardMaintainBill cardMaintainBill = new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(CardMaintainBill.class);
          VariantHolder errorMessage = new VariantHolder();

          maintainDataSet.setString("CARD_NUM", cardSet.getString("CARD_NUM"));
          maintainDataSet.setString("CMT_TYPE", "DF");
          maintainDataSet.setString("PROGRESS", "EX");
          maintainDataSet.post();

          DeltaRecordSet deltaRecordSet = new DeltaRecordSet();
          DataSetHelper.saveToDeltaRecordSet(maintainDataSet, deltaRecordSet,
              false, false);

          VariantHolder outBillNumson = new VariantHolder();

          if (!cardMaintainBill.add(null, deltaRecordSet, new VariantHolder(),
              outBillNumson, errorMessage))
            throw new Exception((String) errorMessage.value);

          return outBillNumson.value;
        }
      });

      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
        	// MSG_DONE is shown only for a non-null bill value; the clearing below runs either
        	// way.
        	if (result != null) {
            JOptionPane.showMessageDialog(
                CardMaintainFrame.this,
                DataModel.getDefault().getSentence("MSG_DONE"),
                getTitle(),
                1);
        	}

          cardNumField.setText("");
          cardSet.empty();
          maintainDataSet.setAssignedNull("DOC_DATE");
          updateButtonStates();
        }
      });

      wireWorker.start();
    }

  }

  /**
   * Enabled for any loaded card.
   */
  private class ReplaceAction extends AbstractAction {

    ReplaceAction() {
      super(DataModel.getDefault().getCaption("REPLACE"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/crosslink/customer/card/client/resources/buttons/replace.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("REPLACE"));
    }

    /**
     * Requires a new card number and checks it against the old one with codeTable, then sends a CH
     * bill whose new number comes from the bound NEW_CARD_NUM column.
     */
    public void actionPerformed(ActionEvent e) {
      final String newCardNum = newCardNumField.getText().trim().toString();

      // A blank number shows MSG_FIELD_IS_REQUIRED, filled with the NEW_VALUE caption pattern
      // formatted around the card number caption.
      if (newCardNum == null || newCardNum.trim().length() == 0) {
        JOptionPane.showMessageDialog(
        		CardMaintainFrame.this,
        		MessageFormat.format(
            DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
            MessageFormat.format(
                DataModel.getDefault().getCaption("NEW_VALUE"),
                DataModel.getDefault().getCaption("CARD.CARD_NUM"))),
                title, 0);
        return;
      }
      
      // Both card numbers are run through the pattern table built from
      // CARD_NUMBER_TO_DA_TYPE_FORMULA, and a replacement is refused unless the old and new
      // numbers give the same result. The old number is read from the card loaded in
      // cardSet.
      String oldDAType = codeTable.get(new String[] {cardSet.getString("CARD_NUM")}, null),
          newDAType = codeTable.get(new String[] {newCardNum}, null);
      
      // A null lookup becomes an empty string. Two numbers that match no pattern therefore compare
      // equal and pass, while a number that matches beside one that does not is refused.
      oldDAType = oldDAType == null ? "" : oldDAType;
      newDAType = newDAType == null ? "" : newDAType;
      
      if (!oldDAType.equals(newDAType)) {
      	JOptionPane.showMessageDialog(CardMaintainFrame.this, bundle.getString("MSG_UNMATCHED_NEW_CARD_DA_TYPE"), title, 0);
      	return;
      }

      wireWorker.setWorker(new WireWorker.Worker() {
        public Object work() throws Throwable {
          CardMaintainBill cardMaintainBill = new RMIProxy(
              Consumer.getDefaultConsumer().getSession())
              .newStub(CardMaintainBill.class);
          VariantHolder errorMessage = new VariantHolder();

          maintainDataSet.setString("CARD_NUM", cardSet.getString("CARD_NUM"));
          // The new number is not set here; it is already in the row through newCardNumField.
          maintainDataSet.setString("CMT_TYPE", "CH");
          maintainDataSet.setString("PROGRESS", "EX");
          maintainDataSet.post();

          DeltaRecordSet deltaRecordSet = new DeltaRecordSet();
          DataSetHelper.saveToDeltaRecordSet(maintainDataSet, deltaRecordSet,
              false, false);

          VariantHolder outBillNumson = new VariantHolder();

          if (!cardMaintainBill.add(null, deltaRecordSet, new VariantHolder(),
              outBillNumson, errorMessage))
            throw new Exception((String) errorMessage.value);

          return outBillNumson.value;
        }
      });

      wireWorker.setHook(new WireWorker.Hook() {
        public void hook(Object result) {
        	JOptionPane.showMessageDialog(
        			CardMaintainFrame.this,
              DataModel.getDefault().getSentence("MSG_DONE"),
              getTitle(),
              1);

          cardNumField.setText("");
          cardSet.empty();
          maintainDataSet.setAssignedNull("DOC_DATE");
          // NEW_CARD_NUM is cleared as well, so the next replacement starts with an empty new
          // number field.
          maintainDataSet.setAssignedNull("NEW_CARD_NUM");
          updateButtonStates();
        }
      });

      wireWorker.start();
    }

  }

  /**
   * The write button and every writer menu item share this one action.
   */
  private class WriteAction extends AbstractAction {

    WriteAction() {
      super(DataModel.getDefault().getCaption("WRITE_IN"), null);

      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader()
            .getResource("com/jalratro/crosslink/customer/card/client/resources/buttons/write.png")));
      }

      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("WRITE_IN"));
    }

    /**
     * Chooses the writer, writes the card's id string to it, then records a WR bill. When the
     * button is pressed with several writers configured, it only shows the popup; the chosen menu
     * item then calls this method again.
     */
    public void actionPerformed(ActionEvent e) {
    	boolean finalAction = true;
    	String writerName = null;
  	  
    	// From the toolbar button, a single configured writer is used directly and several open
    	// the popup; any other source is looked up in writerItems.
    	if (e.getSource() == writeButton) {
      	if (writerNames != null && writerNames.length == 1) {
      		writerName = writerNames[0];
      	} else if (writerNames != null && writerNames.length > 1) {
      		finalAction = false;
      		popupMenu.show(writeButton, 0, writeButton.getHeight());
      	}
    	} else {
    		writerName = writerItems.get(e.getSource());
    	}
    	
    	// With no writer name, as when CARD_WRITERS is unset, nothing is written but the WR bill
    	// is still sent.
    	if (writerName != null && writerName.length() > 0) {
      	Card card = new RMIProxy(
						Consumer.getDefaultConsumer().getSession()).newStub(Card.class);    		
    		SynchronousOutputDevice outputDevice = null;
    		VariantHolder result = new VariantHolder();
    		VariantHolder errorMessage = new VariantHolder();
    		    		
      	try {
      		// The device lookup and the write run on the calling thread, not through wireWorker.
      		outputDevice = SynchronousOutputDeviceFactory.getDevice(writerName);
      		// getIdString turns the card number into the string sent to the device; a false return
      		// is raised as an exception.
      		if (!card.getIdString(cardSet.getString("CARD_NUM"), result, errorMessage)) {
      			throw new Exception((String)errorMessage.value);
      		} else {
      			outputDevice.write((String)result.value);
      		}
      	} catch (Exception e1) {
      		// Any failure is rethrown unchecked with only its message, so the WR bill below is not
      		// sent.
      		throw new RuntimeException(e1.getMessage());
      	}
    	}
    	
    	// finalAction is false only on the path that shows the popup.
    	if (finalAction) {
        wireWorker.setWorker(new WireWorker.Worker() {
          public Object work() throws Throwable {
            CardMaintainBill cardMaintainBill = new RMIProxy(
                Consumer.getDefaultConsumer().getSession())
                .newStub(CardMaintainBill.class);
            VariantHolder errorMessage = new VariantHolder();

            maintainDataSet.setString("CARD_NUM", cardSet
                .getString("CARD_NUM"));
            maintainDataSet.setString("CMT_TYPE", "WR");
            maintainDataSet.setString("PROGRESS", "EX");
            maintainDataSet.post();

            DeltaRecordSet deltaRecordSet = new DeltaRecordSet();
            DataSetHelper.saveToDeltaRecordSet(maintainDataSet, deltaRecordSet,
                false, false);

            VariantHolder outBillNumson = new VariantHolder();

            if (!cardMaintainBill.add(null, deltaRecordSet,
                new VariantHolder(), outBillNumson, errorMessage))
              throw new Exception((String) errorMessage.value);

            return outBillNumson.value;
          }
        });

        wireWorker.setHook(new WireWorker.Hook() {
          public void hook(Object result) {
            wireWorker.setHook(null);

            // Unlike the other action hooks, this one shows no MSG_DONE dialog before clearing the
            // card.
            cardNumField.setText("");
            cardSet.empty();
            maintainDataSet.setAssignedNull("DOC_DATE");
            updateButtonStates();
          }
        });

        wireWorker.start();
    	}
    }

  }

}
