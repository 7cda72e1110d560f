package com.jalratro.crosslink.retail.order.client;
import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnAware;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataChangeAdapter;
import com.borland.dx.dataset.DataChangeEvent;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetAware;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.client.SysPersonnelHelper;
import com.jalratro.crosslink.product.document.client.ProductHelper;
import com.jalratro.crosslink.retail.document.client.ShopEmployeeSelectDialog;
import com.jalratro.crosslink.retail.document.intf.ShopSeller;
import com.jalratro.crosslink.retail.order.intf.CustomerOrder;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.client.KeypadPanel;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.device.CashDrawer;
import com.jalratro.workbench.framebase.FunctionFrame;
import com.jalratro.workbench.swing.JOptionPane;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class CustomerSubscribeFrame
    extends FunctionFrame {
  private DetailPriceAction detailPriceAction = new DetailPriceAction();
  private ExecuteAction executeAction = new ExecuteAction();
  private ReprintLastAction reprintLastAction = new ReprintLastAction();
  private ClearCustomerAction clearCustomerAction = new ClearCustomerAction();
  private DetailDeleteAction detailDeleteAction = new DetailDeleteAction();
  private DetailClearAction detailClearAction = new DetailClearAction();
  private DetailRemarkAction detailRemarkAction = new DetailRemarkAction();
  private JPanel detailPanel;
  private JTextField shopNumField;
  private JPanel buttonPanel;
  private JPanel basicPanel;
  private JdbComboBox rccComboBox;
  private JdbComboBox enableCombo;
  private JdbButton fchShopNumButton;
  private JdbTextField custNumField2;
  private JLabel custLabel;
  private JdbTextField freightField;
  private JdbTextField custNumField;
  private JdbLabel custPstdLabel;
  private JPanel detailPanel2;
  private JLabel countLabel;
  private JButton actionButton;
  private JdbTable detailTable;
  private JTabbedPane tabbedPane;
  private StorageDataSet detailDataSet;
  private StorageDataSet extraDataSet;
  private StorageDataSet masterDataSet;
  private StorageDataSet rccDataSet;
  private KeypadPanel keypadPanel;

  private BigDecimal unitId;
  private BigDecimal shopId;
  private String shopNum;
  private String shopName;
  private String custType;

  private Record sellerRecord = null;
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  private Record prodRecord = null;
  private String lastDocNumber = null;
  private Date fiscalDate2;
  private String lookupKey = "";
  private String customerNum;
  private RecordSet recordSet = null;
  private boolean keypadEnabled = false;
  private boolean canApprove = false;
  private CashDrawer cashDrawer = null;
  private boolean fillingFromCard = false;
  private String highlightFields;
  private String pendingText = "";
  private String ownerCode;
  private HashMap<DataSetAware, Boolean> awareComponentMap = new HashMap<DataSetAware, Boolean> ();
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle(
      CustomerSubscribeFrame.class.getPackage().getName() + ".Res");

  /**
   * Fetches an order on the wire worker, loads it into the three data sets only long enough to
   * print it, then clears the form again.
   */
  private void loadOrder(final String orderNo) {
    wireWorker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        CustomerOrder customerOrder = (CustomerOrder) new RMIProxy(Consumer.
            getDefaultConsumer().getSession()).newStub(CustomerOrder.class);
        com.jalratro.econnect.dataformat.VariantHolder msg = new
            com.jalratro.econnect.dataformat.VariantHolder();
        com.jalratro.econnect.dataformat.VariantHolder recordSetArray =
            new com.jalratro.econnect.dataformat.VariantHolder();
        // The call fills an array of four record sets; index 0 goes to the master, 1 to the detail
        // and 3 to the extra data set, while index 2 is not loaded here.
        recordSetArray.value = new RecordSet[] {new TransientRecordSet(),
            new TransientRecordSet(), new TransientRecordSet(),
            new TransientRecordSet()};

        // A false return carries the server's message in msg, which is rethrown so the wire worker
        // reports it and the hook gets no result.
        if (!customerOrder.get(orderNo, recordSetArray, msg)) {
          throw new Exception( (String) msg.value);
        }
        return recordSetArray.value;
      }
    });

    wireWorker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        // The hook is removed before anything else so it fires for this load only and later jobs
        // on the shared worker do not reprint.
        wireWorker.setHook(null);

        if (result != null) {
          clearData();

          // Any pending master edit is cancelled so the load does not post a half-edited row.
          masterDataSet.cancel();
          DataSetHelper.loadFromRecordSet(masterDataSet,
                                          ( (RecordSet[]) result)[0]);
          DataSetHelper.loadFromRecordSet(detailDataSet,
                                          ( (RecordSet[]) result)[1]);
          DataSetHelper.loadFromRecordSet(extraDataSet,
                                          ( (RecordSet[]) result)[3]);

          printCustomerOrder();

          // Clearing again after printing leaves the frame ready for a new order instead of
          // showing the printed one.
          clearData();
        }

        refreshActions();
      }
    });

    wireWorker.start();
  }

  /**
   * Resets all three data sets to a single blank master row. fillingFromCard stays true for the
   * whole reset so the edit and column listeners skip validation and totals; the finally block
   * restores it even if a step throws.
   */
  private void clearData() {
    try {
      fillingFromCard = true;

      masterDataSet.empty();
      masterDataSet.reset();
      detailDataSet.empty();
      detailDataSet.reset();
      extraDataSet.empty();

      fillMaster();

      refreshActions();
    }
    finally {
      fillingFromCard = false;
    }
  }

  /**
   * The master always needs exactly one row; an empty data set gets one before the shop and fiscal
   * date fields are set on it. fiscalDate2 must be set beforehand, since its time is read without
   * a null check.
   */
  private void fillMaster() {
    // 行数为0时，插入一行数据
    if (masterDataSet.rowCount() == 0) {
      masterDataSet.insertRow(false);
    }

    masterDataSet.setBigDecimal("UNIT_ID", unitId);
    masterDataSet.setBigDecimal("SHOP_ID", shopId);
    masterDataSet.setString("SHOP_NUM", shopNum);
    masterDataSet.setString("SHOP_NAME", shopName);
    masterDataSet.setDate("FSCL_DATE", new java.sql.Date(fiscalDate2.getTime()));

    // The first receipt channel is preselected only when the channel list has rows; an empty list
    // leaves the combo untouched.
    if (rccDataSet.rowCount() > 0) {
      rccComboBox.setSelectedIndex(0);
    }

    custLabel.setForeground(null);
    custNumField2.setEditable(false);
    fchShopNumButton.setEnabled(false);
    enableCombo.setEnabled(true);
    freightField.setEditable(false);
  }

  /**
   * Execute needs both a master row and at least one detail row. Delete, clear and remark follow
   * the detail row count, and price editing also needs canApprove.
   */
  private void refreshActions() {
    boolean working = (masterDataSet.getRowCount() > 0) &&
        (detailDataSet.getRowCount() > 0);
    executeAction.setEnabled(working);
    if (detailDataSet.getRowCount() > 0) {
      detailDeleteAction.setEnabled(detailDataSet.getRowCount() > 0 ||
                                    detailDataSet.isEditingNewRow());
      detailClearAction.setEnabled(detailDeleteAction.isEnabled());
      detailRemarkAction.setEnabled(true);
    }
    else {
      detailDeleteAction.setEnabled(false);
      detailClearAction.setEnabled(false);
      detailRemarkAction.setEnabled(false);
    }

    reprintLastAction.setEnabled(lastDocNumber != null);
    detailPriceAction.setEnabled(canApprove &&
                                 (detailDataSet.getRowCount() > 0 ||
                                  detailDataSet.isEditingNewRow()));
    clearCustomerAction.setEnabled(!masterDataSet.isNull("CUST_ID"));
    // A closed detail data set shows a count of 0 instead of asking it for rows.
    if (detailDataSet.isOpen()) {
      countLabel.setText(Integer.toString(detailDataSet.getRowCount()));
    }
    else {
      countLabel.setText("0");
    }
  }

  /**
   * Checks a detail row before it is added or posted. Each missing field switches to the detail
   * tab first so the required-column error can focus the table.
   */
  private void prepareRow(ReadWriteRow row,
                          ReadRow oldRow) throws Exception {
    // PROD_CODE is tested for an empty string rather than null, so a blank code is rejected as
    // well.
    if (row.getString("PROD_CODE").length() == 0) {
      if (tabbedPane.getSelectedComponent() != detailPanel2) {
        tabbedPane.setSelectedComponent(detailPanel2);
      }
      throw new ColumnRequiredException(row.getColumn("PROD_CODE"),
                                        detailTable);
    }

    if (row.isNull("UNIT_PRICE")) {
      if (tabbedPane.getSelectedComponent() != detailPanel2) {
        tabbedPane.setSelectedComponent(detailPanel2);
      }
      throw new ColumnRequiredException(row.getColumn("UNIT_PRICE"),
                                        detailTable);
    }

    if (row.isNull("DISC_RATE")) {
      if (tabbedPane.getSelectedComponent() != detailPanel2) {
        tabbedPane.setSelectedComponent(detailPanel2);
      }
      throw new ColumnRequiredException(row.getColumn("DISC_RATE"),
                                        detailTable);
    }

    if (row.isNull("QTY")) {
      if (tabbedPane.getSelectedComponent() != detailPanel2) {
        tabbedPane.setSelectedComponent(detailPanel2);
      }
      throw new ColumnRequiredException(row.getColumn("QTY"), detailTable);
    }

    // New lines are numbered from the data set's MAX_LINE_NUM and MAX_ROW_NUM plus one; with a
    // maximum of 4 the new row gets 5. Rows that already have a number keep it.
    if (row.isNull("LINE_NUM")) {
      row.setBigDecimal("LINE_NUM",
                        detailDataSet.getBigDecimal("MAX_LINE_NUM").add(new
          BigDecimal(1)));
    }
    if (row.isNull("ROW_NUM")) {
      row.setBigDecimal("ROW_NUM",
                        detailDataSet.getBigDecimal("MAX_ROW_NUM").add(BigDecimal.ONE));
    }

    // The current price, discount, final price, quantity and value are copied into the INIT_
    // columns on every add or post, so these always match the row as last saved.
    row.setBigDecimal("INIT_UNIT_PRICE", row.getBigDecimal("UNIT_PRICE"));
    row.setBigDecimal("INIT_DISC_RATE", row.getBigDecimal("DISC_RATE"));
    row.setBigDecimal("INIT_FNL_PRICE", row.getBigDecimal("FNL_PRICE"));
    row.setBigDecimal("INIT_QTY", row.getBigDecimal("QTY"));
    row.setBigDecimal("INIT_VAL", row.getBigDecimal("VAL"));
  }

  /**
   * Checks the master row before it is posted. Each failure selects the basic tab so the error can
   * focus the right field.
   */
  private void validateRow(ReadWriteRow row,
                           ReadRow oldRow) throws Exception {
    // The counter number is required only for the customer type "ML".
    if (custType.equals("ML") && row.isNull("COUNTER_NUM")) {
      if (tabbedPane.getSelectedComponent() != basicPanel) {
        tabbedPane.setSelectedComponent(basicPanel);
      }
      throw new ColumnRequiredException(row.getColumn("COUNTER_NUM"));
    }
    if (row.getString("RCC_ID").length() == 0) {
      if (tabbedPane.getSelectedComponent() != basicPanel) {
        tabbedPane.setSelectedComponent(basicPanel);
      }
      throw new ColumnRequiredException(row.getColumn("RCC_ID"), rccComboBox);
    }

    // ALLOC_INVD, CIV_REQD and FREE_PSTG default to "T" when left empty.
    if (row.getString("ALLOC_INVD").length() == 0) {
      row.setString("ALLOC_INVD", "T");
    }
    if (row.isNull("CIV_REQD")) {
      row.setString("CIV_REQD", "T");
    }
    if (row.isNull("FREE_PSTG")) {
      row.setString("FREE_PSTG", "T");
    }

    // With free postage the freight is nulled; otherwise a freight value is required.
    if (row.getString("FREE_PSTG").equals("T")) {
      row.setAssignedNull("FREIGHT");
    }
    else if (row.isNull("FREIGHT")) {
      if (tabbedPane.getSelectedComponent() != basicPanel) {
        tabbedPane.setSelectedComponent(basicPanel);
      }
      throw new ColumnRequiredException(row.getColumn("FREIGHT"), freightField);
    }

    // When DELIV_WAY is "S" and no fetch shop is given, the order's own shop is used.
    if (!row.isNull("DELIV_WAY") && row.getString("DELIV_WAY").equals("S") &&
        row.isNull("FCH_SHOP_NUM")) {
      row.setString("FCH_SHOP_NUM", row.getString("SHOP_NUM"));
    }

    // highlightFields lists extra required master columns separated by ";". Empty names and names
    // that are not master columns are skipped; a null value or a blank string counts as missing.
    if (highlightFields != null && highlightFields.length() > 0) {
      for (String name : highlightFields.split(";")) {
        if (name.length() != 0 && masterDataSet.hasColumn(name) != null) {
          if (masterDataSet.isNull(name) ||
              (masterDataSet.getColumn(name).getDataType() == com.borland
               .dx.dataset.Variant.STRING &&
               masterDataSet.getString(name).trim().equals(""))) {
            Component focusComponent = null;
            // The first bound component whose column name matches becomes the focus target, and
            // the tab that contains it is selected before the error is thrown. With no matching
            // component the error is thrown without a focus target.
            for (DataSetAware component : awareComponentMap.keySet()) {
              if (component instanceof ColumnAware) {
                if ( ( (ColumnAware) component).getColumnName() != null &&
                    ( (ColumnAware) component).getColumnName().equals(name)) {
                  if (component instanceof Component) {
                    focusComponent = (Component) component;
                    break;
                  }
                }
              }
            }

            if (focusComponent != null) {
              for (Component c : tabbedPane.getComponents()) {
                if (c instanceof Container &&
                    ( (Container) c).isAncestorOf(focusComponent)) {
                  tabbedPane.setSelectedComponent(c);
                  break;
                }
              }
            }

            throw new ColumnRequiredException(row.getColumn(name),
                focusComponent);
          }
        }
      }
    }
  }

  private void lookupProduct(String key) {
    try {
      com.jalratro.econnect.dataformat.VariantHolder msg = new
          com.jalratro.econnect.dataformat.VariantHolder();
      msg.value = new TransientRecordSet();
      com.jalratro.econnect.dataformat.VariantHolder flag = new
          com.jalratro.econnect.dataformat.VariantHolder();

      // lookupKey is appended to the key typed by the user. On failure the message comes back in
      // flag, not msg.
      if (!ProductHelper.getByNumber(key + lookupKey,
                                     false, null, msg, flag)) {
        throw new Exception( (String) flag.value);
      }

      prodRecord = ( (RecordSet) msg.value).getRecord(0);
    }
    catch (Exception e) {
      // Checked failures are rewrapped as unchecked ones with the same message, so callers need no
      // throws clause.
      throw new RuntimeException(e.getMessage());
    }
  }

  private class ClearCustomerAction
      extends AbstractAction {
    ClearCustomerAction() {
      super(resourceBundle.getString("ACT_CLEAR_CUSTOMER"), null);

      putValue(SMALL_ICON,
               new ImageIcon(getClass().getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/clear.png")));
      putValue(SHORT_DESCRIPTION, resourceBundle.getString(
          "ACT_B_CLEAR_CUSTOMER"));
    }

    public void actionPerformed(ActionEvent ev) {
      if (!wireWorker.isIdle()) {
        return;
      }

      // With detail lines present the user must confirm; any answer other than yes leaves the
      // customer as it is.
      if (detailDataSet.getRowCount() > 0 &&
          JOptionPane.showConfirmDialog(CustomerSubscribeFrame.this,
                                        resourceBundle.getString(
          "MSG_CLEAR_CUSTOMER_PROMPT"), getTitle(),
                                        JOptionPane.YES_NO_OPTION,
                                        JOptionPane.QUESTION_MESSAGE) != 0) {
        return;
      }

      // Nulling the card and both customer ids comes before loadCustomer and applyUnitPrices so
      // both see no customer.
      masterDataSet.setAssignedNull("CARD_NUM");
      masterDataSet.setAssignedNull("CUST_ID");
      masterDataSet.setAssignedNull("CUST_OWNER_ID");

      loadCustomer();
      applyUnitPrices();

      refreshActions();
    }
  }

  private class CloseAction
      extends AbstractAction {
    CloseAction() {
      super(DataModel.getDefault().getCaption("CLOSE"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(SMALL_ICON,
                      new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/close.png")));
      }
      this.putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLOSE"));
    }

    public void actionPerformed(ActionEvent ev) {
      doDefaultCloseAction();
    }
  }

  private class CustNumMouseListener
      extends MouseAdapter {
    public void mouseClicked(MouseEvent ev) {
      // Only a double click on a loaded customer opens its personnel record, keyed by customer id
      // and owner id.
      if (ev.getClickCount() >= 2) {
        if (masterDataSet.getRowCount() > 0 &&
            !masterDataSet.isNull("CUST_ID")) {
          SysPersonnelHelper.showByKey(CustomerSubscribeFrame.this, "CU",
                                       new Object[] {
                                       masterDataSet.getBigDecimal("CUST_ID"),
                                       masterDataSet.getBigDecimal(
                                       "CUST_OWNER_ID")});
        }
      }
    }
  }

  private class DataPaneChangeListener implements ChangeListener {
    public void stateChanged(ChangeEvent ev) {
      // Totals are not recalculated while the form is being reset.
      if (fillingFromCard) {
        return;
      }

      recalcTotals();
    }
  }

  private class DetailClearAction
      extends AbstractAction {
    DetailClearAction() {
      super(DataModel.getDefault().getCaption("CLEAR_LINES"), null);
      if (!Beans.isDesignTime()) {
        this.putValue(SMALL_ICON,
                      new ImageIcon(getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/clearDetail.png")));
      }
      this.putValue(SHORT_DESCRIPTION,
                    DataModel.getDefault().getCaption("CLEAR_LINES"));
    }

    public void actionPerformed(ActionEvent ev) {
      detailDataSet.deleteAllRows();
      refreshActions();
      recalcTotals();
    }
  }

  private class DetailDataSetDataChangeListener
      extends DataChangeAdapter {
    public void dataChanged(DataChangeEvent ev) {
      // Change events with ids 1, 2, 3 and 5 are ignored; every other id refreshes the actions and
      // row count.
      if (ev.getID() == 1 ||
          ev.getID() == 2 ||
          ev.getID() == 3 ||
          ev.getID() == 5) {
        return;
      }
      refreshActions();
    }
  }

  private class DetailDataSetEditListener
      extends EditAdapter {
    /**
     * Adding and posting detail rows are checked by prepareRow unless the form is being reset.
     */
    public void adding(DataSet ds, ReadWriteRow row) throws Exception {
      if (fillingFromCard) {
        return ;
      }

      prepareRow(ds, row);
    }

    public void modifying(DataSet ds) {
      if (fillingFromCard) {
        return ;
      }

      // 刷新界面更新 操作按钮 和 整单汇总信息
      refreshActions();
    }

    public void updating(DataSet ds, ReadWriteRow newRow,
                         ReadRow oldRow) throws Exception {

      if (fillingFromCard) {
        return ;
      }
      prepareRow(ds, newRow);
    }
  }

  private class DetailDataSetSellerNumColumnChangeListener
      extends ColumnChangeAdapter {
    public void validate(DataSet dataSet, Column col, Variant newVal) throws
        Exception {

      if (fillingFromCard) {
        return ;
      }

      // An empty seller number clears the seller id and name instead of looking anything up.
      String num = newVal.getString();

      if (num.length() == 0) {
        dataSet.setAssignedNull("SELLER_ID");
        dataSet.setAssignedNull("SELLER_NAME");
      }
      else {
        BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");

        // A record already picked in the select dialog is reused when its number matches, which
        // saves a server call.
        if (sellerRecord == null ||
            !sellerRecord.getField("EMPL_NUM").getString().equals(num)) {
          com.jalratro.econnect.dataformat.VariantHolder msg = new
              com.jalratro.econnect.dataformat.VariantHolder();
          com.jalratro.econnect.dataformat.VariantHolder flag = new
              com.jalratro.econnect.dataformat.VariantHolder();
          msg.value = new TransientRecordSet();

          ShopSeller shopClerk = (ShopSeller) new RMIProxy(Consumer.
              getDefaultConsumer().getSession()).newStub(ShopSeller.class);

          // The number is first tried as typed, then with ownerCode prefixed; only when both fail
          // is the server message thrown, which rejects the new value.
          boolean rs = shopClerk.get(shopId, newVal.getString(), msg, flag);
          if (!rs) {
            rs = shopClerk.get(shopId, ownerCode
                               + newVal.getString(), msg, flag);
          }
          if (!rs) {
            throw new Exception( (String) flag.value);
          }

          sellerRecord = ( (RecordSet) msg.value).getRecord(0);
        }

        dataSet.setBigDecimal("SELLER_ID",
                              sellerRecord.getField("EMPL_ID").getNumber());
        dataSet.setString("SELLER_NAME",
                          sellerRecord.getField("EMPL_NAME").getString());
        // The cached record is dropped after use, so the next validation goes back to the server
        // unless the dialog sets it again.
        sellerRecord = null;
      }
    }
  }

  private class DetailDataSetSellerNumColumnCustomEditListener
      implements ColumnCustomEditListener {
    public Variant customEdit(DataSet dataSet, Column col) {
      BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");
      // A missing or zero shop id clears the seller, reports the shop number as required and moves
      // focus to the shop field, returning null so the value is not changed.
      if (shopId == null || shopId.intValue() == 0) {
        dataSet.setAssignedNull("SELLER_ID");
        dataSet.setAssignedNull("SELLER_NAME");
        JOptionPane.showMessageDialog(CustomerSubscribeFrame.this,
                                      MessageFormat.format(DataModel.getDefault().
            getSentence("MSG_FIELD_IS_REQUIRED"),
                             DataModel.getDefault().getCaption("SHOP.SHOP_NUM")),
                                      getTitle(), JOptionPane.ERROR_MESSAGE);
        shopNumField.requestFocusInWindow();
        return null;
      }

      RecordSet result;
      // The chosen employee is kept in sellerRecord so the validate listener can skip the server
      // lookup for the returned number; a cancelled dialog returns null.
      if ( (result = ShopEmployeeSelectDialog.select(CustomerSubscribeFrame.
          this,
          null, shopId, null, false, true)) != null) {
        sellerRecord = result.getRecord(0);
        Variant var = new Variant(Variant.STRING);
        var.setString(sellerRecord.getField("EMPL_NUM").getString());
        return var;
      }
      else {
        return null;
      }
    }
  }
}
