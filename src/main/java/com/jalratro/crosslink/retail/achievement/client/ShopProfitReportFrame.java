/*
 * Builds a read-only shop profit report: a main list of sales, cost, receipt, payment and profit
 * figures fetched from the remote ShopProfitReport service, plus an optional detail panel with the
 * receipt and payment breakdown of the current row. prepareData gathers code lists, system
 * parameters and the local shop number into a seven-slot array, and prepared consumes the slots by
 * index to fill lookup data sets, the grouping and stock combos and the per-item columns.
 * initializeFilter seeds the date range and shop, and listEntity and listInlet send the same SHOP
 * and DATE_CHECKED context so list and detail agree. The config dialog replaces the mode fields
 * that every later list call sends. After each column visibility change, listTable is unbound and
 * bound again.
 */
package com.jalratro.crosslink.retail.achievement.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.retail.achievement.intf.ShopProfitReport;
import com.jalratro.crosslink.retail.config.client.PaymentModeHelper;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.clientutil.VisibleWireWorker;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Only canView can be true for this frame, because checkPrivileges sets insert, modify and delete
 * to false and buildLayout hides the matching toolbar buttons. Grouping, scope, date and stock
 * choices in the filter mode panel shape each list call. The toolbar check boxes switch between
 * the detail panel and the in-table item columns, and show or hide the totals footer.
 */
public class ShopProfitReportFrame extends SingleDataSetFrame {
  /**
   * Both actions are created as field initialisers, which run before the constructor calls
   * buildLayout, so the detail and config buttons can take them.
   */
  private RpAction rpAction = new RpAction();
  private ConfigAction configAction = new ConfigAction();
  /**
   * Holds a blank entry plus the BOOLEAN codes. The selected code goes to the server as
   * STOCK_ADOPTED.
   */
  private JComboBox stockAdoptedCombo;
  private JLabel stockAdoptedLabel;
  private JPanel outgoPanel;
  private JPanel incomePanel;
  private JLabel shopGroupLabel;
  /**
   * Holds a blank entry plus the SHOP_GRP_BY codes. The selected code is sent as the SHOP context
   * and decides which unit and shop columns are visible.
   */
  private JComboBox shopGroupCombo;
  /**
   * When ticked, FSCL_DATE is shown and DATE_CHECKED is sent as the true string of BoolStr.
   */
  private JCheckBox dateCheck;
  private JPanel checkPanel;
  /**
   * Scope boxes that become bits 1 and 2 of listMode in listEntity.
   */
  private JCheckBox companyCheck;
  private JCheckBox lowerUnitCheck;

  /**
   * Receipt breakdown of the current row, read-only. It is filled by the hook in listInlet and
   * emptied by clearInlet or before each reload.
   */
  private StorageDataSet incomeDataSet;
  /**
   * Payment breakdown of the current row, handled the same way as incomeDataSet.
   */
  private StorageDataSet outgoDataSet;
  private JButton detailButton;
  private JButton configButton;
  private TableScrollPane incomeScrollPane;
  private JdbTable incomeTable;
  private TableScrollPane outgoScrollPane;
  private JdbTable outgoTable;
  /**
   * Receipt item codes. They back the SR_ITEM description pick list and give one RCV_VAL$ column
   * per row.
   */
  private StorageDataSet srItemDataSet;
  /**
   * Payment item codes. They back the SP_ITEM description pick list and give one PAY_VAL$ column
   * per row.
   */
  private StorageDataSet spItemDataSet;
  /**
   * Receipt, delivery and payment mode code lists. They are loaded in prepared and only handed to
   * the config dialog.
   */
  private StorageDataSet rcvModeDataSet;
  private StorageDataSet delivModeDataSet;
  private StorageDataSet payModeDataSet;
  /**
   * Turns on single-table mode, which shows item columns in the main list in place of the detail
   * panel.
   */
  private JCheckBox singleTableCheck;
  /**
   * Toggles the totals footer. It starts unticked while the footer starts hidden, so box state and
   * footer visibility stay in step.
   */
  private JCheckBox summaryCheck;
  private JLabel sellValLabel;
  private JdbTextField sellValField;
  private JLabel sellCostLabel;
  private JdbTextField sellCostField;
  private JLabel costPlLabel;
  private JdbTextField costPlField;
  private JLabel grsPfLabel;
  private JdbTextField grsPfField;
  private JLabel rcvValLabel;
  private JdbTextField rcvValField;
  private JLabel payValLabel;
  private JdbTextField payValField;
  private JLabel edslValLabel;
  private JdbTextField edslValField;
  private JLabel netPfLabel;
  private JdbTextField netPfField;

  /**
   * One worker is reused for every detail load. listInlet registers a cleaner, worker and hook on
   * it before each start.
   */
  private VisibleWireWorker wireWorker = new VisibleWireWorker();
  /**
   * Starts from the INCOME_UNRELATED_PAY_MODES parameter and is replaced by the config dialog. A
   * non-blank value makes EDSL_VAL visible, and the value is sent with every list call.
   */
  private String unrelatedPayModes;
  /**
   * Receipt and delivery mode lists chosen in the config dialog and sent as RCV_PROFIT_MODES and
   * DELIV_PROFIT_MODES.
   */
  private ArrayList<String> rcvProfitModes;
  private ArrayList<String> delivProfitModes;
  
  /**
   * Shop number of this machine's cash register, used to prefill the SHOP_NUM filter. It stays ""
   * if the lookup finds nothing.
   */
  private String shopNum = "";
  /**
   * Day count for the default date range. -1 means no default range is applied.
   */
  private int defaultDays = -1;

  /**
   * Gathers everything prepared needs and returns it as an array. The slot order is a contract
   * with prepared: 0 grouping codes, 1 receipt items, 2 payment items, 3 receipt modes, 4 delivery
   * modes, 5 payment modes, 6 BOOLEAN codes. As side effects it also sets unrelatedPayModes,
   * shopNum and defaultDays.
   */
  protected Object prepareData() throws Exception {
    this.entityClass = ShopProfitReport.class;
    RecordSet[] result = new RecordSet[7];

    result[0] = SysCodeHelper.getRecordSet("SHOP_GRP_BY");
    result[1] = SysCodeHelper.getRecordSet("SR_ITEM");
    result[2] = SysCodeHelper.getRecordSet("SP_ITEM");
    result[3] = SysCodeHelper.getRecordSet("RCV_MODE");
    result[4] = SysCodeHelper.getRecordSet("DELIV_MODE");
    result[5] = PaymentModeHelper.getRecordSet();
    result[6] = SysCodeHelper.getRecordSet("BOOLEAN");
    unrelatedPayModes = SysParameterHelper.getValue("INCOME_UNRELATED_PAY_MODES");
    
    // The register is looked up by the MACHINE_ID and OWNER_ID values from the consumer
    // environment. The lookup result arrives in extra.
    CashRegister cashRegister = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(CashRegister.class);
    VariantHolder extra = new VariantHolder();
    VariantHolder sessData = new VariantHolder();
    extra.value = new TransientRecordSet();
    // If the cash register lookup returns false, shopNum stays "" and the SHOP_NUM filter is left
    // empty. When it returns true, the code reads record 0, so the result holds at least one row.
    if (cashRegister.get(new Object[] {(String)Consumer.getDefaultConsumer().getEnv("MACHINE_ID"), (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID")}, extra, sessData)) {
      shopNum = ((RecordSet)extra.value).getRecord(0).getField("SHOP_NUM").getString();
    }
    
    // A missing or non-numeric parameter leaves defaultDays at -1, and initializeFilter then skips
    // the default date range.
    try {
      defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
    }
    return result;
  }
  
  /**
   * Slots 1 to 5 are loaded before the item column loops because those loops walk srItemDataSet
   * and spItemDataSet. Slot 0 is never loaded into a data set; it only feeds the grouping combo.
   */
  protected void prepared(Object data) {
    RecordSet[] result = (RecordSet[])data;

    // The rows go into the data set instances created in buildLayout. The pick list descriptors
    // hold those same instances, so they see the new codes.
    DataSetHelper.loadFromRecordSet(srItemDataSet, result[1]);
    DataSetHelper.loadFromRecordSet(spItemDataSet, result[2]);
    DataSetHelper.loadFromRecordSet(rcvModeDataSet, result[3]);
    DataSetHelper.loadFromRecordSet(delivModeDataSet, result[4]);
    DataSetHelper.loadFromRecordSet(payModeDataSet, result[5]);

    Vector<CodeValue> v = new Vector<CodeValue>();

    // The blank first entry is a real choice: its code "" is sent as the SHOP grouping, and the
    // grouping listener then hides all unit and shop columns.
    v.add(new CodeValue("", ""));

    // Defaults to 0, the blank entry. Example: if SHOP is the third grouping code (record 2), the
    // index becomes 3.
    int shopGrpBy = 0;
    for (int i = 0; i < result[0].recordCount(); i ++) {
      if (result[0].getRecord(i).getField("CODE").getString().
                          equals("SHOP")) {
        // The combo model has a blank entry at index 0, so the SHOP code found at record i sits at
        // combo index i + 1. If no SHOP code exists, selection stays at 0, the blank entry.
        shopGrpBy = i + 1;
      }
      v.add(new CodeValue(result[0].getRecord(i).getField("CODE").getString(),
                          result[0].getRecord(i).getField("DESCRIPTION").getString()));
    }
    // The model starts on its first item. If shopGrpBy differs from 0, the following
    // setSelectedIndex changes the selection and fires ShopGroupComboItemListener, which sets
    // column visibility for the SHOP grouping.
    this.shopGroupCombo.setModel(new DefaultComboBoxModel<CodeValue>(v));
    this.shopGroupCombo.setSelectedIndex(shopGrpBy);
    
    Vector<CodeValue> v2 = new Vector<CodeValue>();
    // As with the grouping combo, index 0 is a blank entry; its empty code is passed to the server
    // as STOCK_ADOPTED by default.
    v2.add(new CodeValue("", ""));
    for (int i = 0; i < result[6].recordCount(); i ++) {
      v2.add(new CodeValue(result[6].getRecord(i).getField("CODE").getString(),
          result[6].getRecord(i).getField("DESCRIPTION").getString()));
    }    
    // Index 0 is already selected, so no item event follows here.
    this.stockAdoptedCombo.setModel(new DefaultComboBoxModel<CodeValue>(v2));
    this.stockAdoptedCombo.setSelectedIndex(0);

    // These are the report measures. They are left out of filter conditions and sort items, and
    // the same array is shared by both.
    omitConditionItems = new String[] {"SELL_VAL", "SELL_COST", "COST_PL", "GRS_PF", "RCV_VAL", "PAY_VAL", "NET_PF"};
    omitSortItems = omitConditionItems;
    
    // EDSL_VAL is visible only when unrelatedPayModes holds more than blanks. ConfigAction applies
    // the same rule after the dialog.
    if (this.unrelatedPayModes != null && this.unrelatedPayModes.trim().length() > 0) {
      this.dataSet.getColumn("EDSL_VAL").setVisible(1);
      // The table is unbound and bound again so it rebuilds its columns after a visibility change.
      // Setting visibility alone does not reach a table that is already bound. The same pairing is
      // used after every column visibility change below.
      this.listTable.setDataSet(null);
      this.listTable.setDataSet(this.dataSet);
    } else {
      this.dataSet.getColumn("EDSL_VAL").setVisible(0);
      this.listTable.setDataSet(null);
      this.listTable.setDataSet(this.dataSet);
    }
    
    // One hidden column is added per receipt item, named "RCV_VAL$" plus the item code. The
    // single-table listener finds these columns by that prefix, so the name format must stay in
    // step with it. Duplicate codes would give duplicate column names.
    this.srItemDataSet.first();
    // The loop counts rowCount steps from the first row, moving the cursor with next, so every
    // item row gives exactly one column.
    for (int i = 0; i < this.srItemDataSet.rowCount(); i ++) {
      Column column = new Column();
      column.setModel("SRP_RCV.RCV_VAL");
      column.setColumnName("RCV_VAL$" + this.srItemDataSet.getString("CODE"));
      // Example: a receipt item described as "Rent" gets the caption "Rent+".
      column.setCaption(this.srItemDataSet.getString("DESCRIPTION") + "+");
      column.setVisible(0);
      this.dataSet.addColumn(column);
      this.srItemDataSet.next();
    }
    
    // Payment item columns follow the same scheme with the prefix "PAY_VAL$" and a "-" caption
    // suffix, against "+" for receipts.
    this.spItemDataSet.first();
    for (int i = 0; i < this.spItemDataSet.rowCount(); i ++) {
      Column column = new Column();
      column.setModel("SRP_PAY.PAY_VAL");
      // Example: payment item code X1 gives the column PAY_VAL$X1, hidden until single-table mode
      // is on.
      column.setColumnName("PAY_VAL$" + this.spItemDataSet.getString("CODE"));
      column.setCaption(this.spItemDataSet.getString("DESCRIPTION") + "-");
      column.setVisible(0);
      this.dataSet.addColumn(column);
      this.spItemDataSet.next();
    }
 
    // COST_PL is visible only when REGISTER_BY_WAREHOUSE_WHEN_COST_CHANGED reads as true through
    // BoolStr.
    String aValue = SysParameterHelper.getValue("REGISTER_BY_WAREHOUSE_WHEN_COST_CHANGED");
    if (BoolStr.getBoolean(aValue)) {
      this.dataSet.getColumn("COST_PL").setVisible(1);
    } else {
      this.dataSet.getColumn("COST_PL").setVisible(0);
    }
  }
  
  /**
   * Builds the scope bits, flags map and grouping context from the current widgets, calls list on
   * the service and returns the filled record set. A false return becomes a RemoteException
   * carrying the message the service put in sessData.
   */
  protected Object listEntity(Object condition) throws Exception {
    // If neither scope box is ticked, company scope is forced on so listMode is never 0.
    if (!this.companyCheck.isSelected() && !this.lowerUnitCheck.isSelected()) {
      // This ticks the box on screen too, so the user sees the scope that was actually used.
      this.companyCheck.setSelected(true);
    }
    
    VariantHolder result = new VariantHolder();
    result.value = new TransientRecordSet();
    VariantHolder sessData = new VariantHolder();

    ShopProfitReport shopProfitReport = (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(ShopProfitReport.class);
    
    // bit 1: company, bit 2: lower units
    int listMode = 0;
    if (this.companyCheck.isSelected()) {
      listMode |= 1;
    }
    if (this.lowerUnitCheck.isSelected()) {
      listMode |= 2;
    }
    
    HashMap<String,Object> flags = new HashMap<String,Object>();
    // These lists stay null until the config dialog has returned once, so the server receives null
    // modes on the first listing.
    flags.put("RCV_PROFIT_MODES", this.rcvProfitModes);
    flags.put("DELIV_PROFIT_MODES", this.delivProfitModes);
    flags.put("INCOME_UNRELATED_PAY_MODES", this.unrelatedPayModes);
    // With the blank entry selected this sends "".
    flags.put("STOCK_ADOPTED", ((CodeValue)this.stockAdoptedCombo.getSelectedItem()).code);
    // Mirrors the single-table box, the same state that shows the RCV_VAL$ and PAY_VAL$ columns.
    flags.put("RP_EXPANDED", BoolStr.getString(this.singleTableCheck.isSelected()));

    // Relies on a selected item, which prepared always sets. With the blank entry the code is "".
    String shopGrpBy = ((CodeValue)this.shopGroupCombo.
                        getSelectedItem()).code.toString();
    String dateChecked = BoolStr.getString(this.dateCheck.isSelected());
    
    HashMap<String,Object> context = new HashMap<String,Object>();
    // The same two keys, built the same way, are sent by listInlet, so a change here must be made
    // there too.
    context.put("SHOP", shopGrpBy);
    context.put("DATE_CHECKED", dateChecked);
    
    if (!shopProfitReport.
        list(listMode, flags, context, condition, result, sessData)) {
      throw new RemoteException((String)sessData.value);      
    }
    return result.value;
  }

  /**
   * Loads the receipt and payment breakdown for the current list row on a background worker. The
   * return value false tells the base frame that the inlet is filled asynchronously, not
   * synchronously.
   */
  protected boolean listInlet() {
    // The cleaner runs when the worker finishes, so the status line is refreshed even when work
    // throws and the hook is not reached.
    this.wireWorker.setCleaner(new WireWorker.Cleaner() {
      public void clean() {
          // The cleaner, hook, corrector and resumer are cleared after use, so each start() must
          // register a fresh set.
          wireWorker.setCleaner(null);
          showStatus();
      }
    });
    // The remote detail call runs inside the worker. Its array result goes to the hook.
    this.wireWorker.setWorker(new WireWorker.Worker() {
      public Object work() throws Throwable {
        VariantHolder sessData = new VariantHolder();
        // Slot 0 holds receipts and slot 1 holds payments. The hook reads them in that order.
        RecordSet[] records = new RecordSet[2];
        VariantHolder receiptRecords = new VariantHolder();
        receiptRecords.value = new TransientRecordSet();
        VariantHolder paymentRecords = new VariantHolder();
        paymentRecords.value = new TransientRecordSet();

        ShopProfitReport shopProfitReport = (new RMIProxy(Consumer.getDefaultConsumer().getSession()))
            .newStub(ShopProfitReport.class);

        // The grouping and date flag are read again at run time, matching what listEntity sends
        // for the current list.
        String shopGrpBy = ((CodeValue)shopGroupCombo.
                            getSelectedItem()).code.toString();
        String dateChecked = BoolStr.getString(dateCheck.isSelected());
        
        HashMap<String,Object> context = new HashMap<String,Object>();
        context.put("SHOP", shopGrpBy);
        context.put("DATE_CHECKED", dateChecked);
        
        // The detail key is the current row's unit, shop and fiscal date. These values are read on
        // the worker thread from whichever row is current at that moment.
        BigDecimal unitId = dataSet.getBigDecimal("UNIT_ID");
        BigDecimal shopId = dataSet.getBigDecimal("SHOP_ID");
        Date fsclDate = dataSet.getDate("FSCL_DATE");

        Object[] rlbKey = new Object[] {unitId, shopId, fsclDate};
        
        HashMap<String,Object> condition = new HashMap<String,Object>();
        // Sending the filter panel's current tree limits the detail to the same filter conditions
        // as the list.
        condition.put("filter", dataSetFilterPanel.buildFilterTree());

        // listRp fills both holders. A false return carries its message in sessData and is raised
        // as a RemoteException from the worker.
        if (!shopProfitReport.listRp(context, rlbKey, condition, 
            receiptRecords, paymentRecords, sessData)) {
          throw new RemoteException((String)sessData.value);
        }

        records[0] = (RecordSet)receiptRecords.value;
        records[1] = (RecordSet)paymentRecords.value;
        return records;
      }
    });
    // The hook runs only when the work succeeded and receives the array returned by work.
    this.wireWorker.setHook(new WireWorker.Hook() {
      public void hook(Object result) {
        wireWorker.setHook(null);
        wireWorker.setCorrector(null);
        wireWorker.setResumer(null);
        // Both tables are emptied before loading so that rows from the previous record do not
        // remain.
        incomeDataSet.empty();
        outgoDataSet.empty();

        RecordSet receiptRecords = ((RecordSet[])result)[0];
        RecordSet paymentRecords = ((RecordSet[])result)[1];
        DataSetHelper.loadFromRecordSet(incomeDataSet, receiptRecords);
        DataSetHelper.loadFromRecordSet(outgoDataSet, paymentRecords);
        // showStatus runs here and again in the cleaner, so it is called twice on success.
        showStatus();
      }
    });
    this.wireWorker.start();
    return false;
  }

  /**
   * Empties both detail tables, the same step the hook takes before loading new rows.
   */
  protected void clearInlet() {
    this.incomeDataSet.empty();
    this.outgoDataSet.empty();
  }
  
  protected void checkPrivileges() throws Exception {
    // 检查用户对实体的访问权限
    VariantHolder sessData = new VariantHolder();

    // canView comes from the permission check on the SHOP_PROFIT_REPORT code. Any message from the
    // check lands in sessData and is not read here.
    this.canView = SysUserPaHelper.
        validate(null,
        "SHOP_PROFIT_REPORT",
        Global.UNKNOWN_ID,
        sessData);
    this.canInsert = false;
    this.canModify = false;
    this.canDelete = false;
  }
  
  /**
   * Seeds the filter's value data set. Each value is set only when the current filter schema has
   * that column, so schemas without date or shop fields are left untouched.
   */
  protected void initializeFilter(DataSet listValueDS) {
    if (defaultDays > 0) {
      // A single calendar set to now serves both dates. TO_DATE must be taken before the calendar
      // is shifted back.
      Calendar calendar = Calendar.getInstance();
      String columnName = "FSCL_DATE#TO_DATE";
      // hasColumn returns null when the filter schema has no such column, and in that case nothing
      // is set.
      if (listValueDS.hasColumn(columnName) != null) {
        listValueDS.setDate(columnName, new Date(calendar.getTimeInMillis()));
      }
      
      columnName = "FSCL_DATE#FROM_DATE";
      if (listValueDS.hasColumn(columnName) != null) {
        // FROM_DATE is set back defaultDays - 1 days from today so the range counts both ends:
        // with defaultDays = 7 and today the 10th, FROM is the 4th and TO is the 10th. This relies
        // on TO_DATE above having been set from the same calendar before the shift.
        calendar.add(Calendar.DAY_OF_MONTH, -(defaultDays - 1));
        listValueDS.setDate(columnName, new Date(calendar.getTimeInMillis()));
      }
    }

    // Prefills the shop filter with the register's shop number, or "" when none was found.
    if (listValueDS.hasColumn("SHOP_NUM") != null) {
      listValueDS.setString("SHOP_NUM", shopNum);
    }
  }
  
  /**
   * Attaches a picker dialog to the SHOP_NUM condition and rebuilds the sort list from the data
   * set, leaving out the measure columns.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems,
        new String[]{"SHOP_NUM"},
        new ConditionValuePickable() {
          public boolean pick(ConditionItem conditionItem,
                              VariantHolder<Object> extra) {
            Object value = null;

            if (conditionItem.name.equals("SHOP_NUM")) {
              // Opens the owner-unit selection dialog for the current OWNER_ID. It returns null
              // when nothing is chosen.
              RecordSet records = SysOwnerUnitSelectDialog.select(ShopProfitReportFrame.
                  this, (BigDecimal) Consumer.getDefaultConsumer().getEnv(
                  "OWNER_ID"), "SH", null, true, true);

              if (records != null) {
                // A multi-selection is passed on as a String array, and a single selection as a
                // plain String. When nothing is picked, extra.value is left untouched and pick
                // returns false.
                if (records.recordCount() > 1) {
                  value = new String[records.recordCount()];

                  for (int i = 0; i < records.recordCount(); i++) {
                    ( (String[]) value)[i] = records.getRecord(i).getField(
                        "UNIT_NUM").getString();
                  }
                } else {
                  // Exactly one selected row gives a plain String.
                  value = records.getRecord(0).getField("UNIT_NUM").getString();
                }
              }
            }

            if (value != null) {
              extra.value = value;
            }

            return value != null;
          }
        });
    // Sort items are cleared and reloaded from dataSet, then handed to the sort panel. The
    // grouping and date listeners repeat these three steps.
    this.sortItems.clear();
    SortItemsHelper.load(this.sortItems, this.dataSet, this.omitSortItems);
    this.sortListPanel.setItems(this.sortItems);
  }

  /**
   * setBounds fixes the position, and pack then sizes the frame from the preferred sizes set in
   * buildLayout. If buildLayout throws, the stack trace is printed and the partly built frame is
   * still packed.
   */
  public ShopProfitReportFrame() {
    this.setBounds(0, 0, 730, 660);

    try {
      this.buildLayout();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    this.pack();
  }

  /**
   * Creates the lookup and detail data sets, defines the main list columns, and then lays out the
   * filter mode panel, toolbar, detail panels and totals footer. The lookup data sets must exist
   * before the pick list descriptors that reference them.
   */
  private void buildLayout() throws Exception {
    // The lookup sets are created empty here and filled later in prepared.
    this.srItemDataSet = new StorageDataSet();
    this.spItemDataSet = new StorageDataSet();
    this.rcvModeDataSet = new StorageDataSet();
    this.delivModeDataSet = new StorageDataSet();
    this.payModeDataSet = new StorageDataSet();
    
    this.incomeDataSet = new StorageDataSet();
    this.incomeDataSet.setEditable(false);
    
    // Hidden code column. The pick list below matches it against CODE in srItemDataSet.
    Column column0 = new Column();
    column0.setModel("SRP_RCV.SR_ITEM");
    column0.setVisible(0);
    
    Column column1 = new Column();
    column1.setModel("SYS_CODE_DESC.SR_ITEM_DESC");
    // Shows DESCRIPTION from srItemDataSet for the row whose CODE equals this row's SR_ITEM.
    column1.setPickList(new PickListDescriptor(srItemDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"SR_ITEM"},
        "DESCRIPTION",
        true));

    // Amount column renamed SR_VAL and captioned with the INCOME text.
    Column column2 = new Column();
    column2.setModel("COL_MDL.VAL");
    column2.setColumnName("SR_VAL");
    column2.setCaption(DataModel.getDefault().getCaption("INCOME"));

    // Columns are set before open, so the table bound later sees the full structure.
    this.incomeDataSet.setColumns(new Column[] {column0, column1, column2});
    this.incomeDataSet.open();
    
    this.outgoDataSet = new StorageDataSet();
    this.outgoDataSet.setEditable(false);
    
    Column column3 = new Column();
    column3.setModel("SRP_PAY.SP_ITEM");
    column3.setVisible(0);

    Column column4 = new Column();
    column4.setModel("SYS_CODE_DESC.SP_ITEM_DESC");
    // Same lookup scheme as the receipt side, matching SP_ITEM against CODE in spItemDataSet.
    column4.setPickList(new PickListDescriptor(spItemDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"SP_ITEM"},
        "DESCRIPTION",
        true));

    Column column5 = new Column();
    column5.setModel("COL_MDL.VAL");
    column5.setColumnName("SP_VAL");
    column5.setCaption(DataModel.getDefault().getCaption("OUTGO"));
    
    this.outgoDataSet.setColumns(new Column[] {column3, column4, column5});
    this.outgoDataSet.open();

    // UNIT_ID, SHOP_ID and FSCL_DATE form the key that listInlet sends for the detail. The unit
    // and shop code and name columns are switched by ShopGroupComboItemListener.
    Column column21 = new Column();
    column21.setVisible(0);
    column21.setModel("SYS_UNIT.UNIT_ID");
    
    Column column22 = new Column();
    column22.setVisible(0);
    column22.setModel("SYS_UNIT.UNIT_CODE");

    Column column23 = new Column();
    column23.setVisible(0);
    column23.setModel("SYS_UNIT.UNIT_NAME");

    Column column24 = new Column();
    column24.setModel("RLB.SHOP_ID");
    column24.setVisible(0);
    
    Column column25 = new Column();
    column25.setModel("SHOP.SHOP_NUM");
    column25.setVisible(0);
    
    Column column26 = new Column();
    column26.setModel("SHOP.SHOP_NAME");
    column26.setVisible(0);

    // INPUT_CODE starts visible. The grouping listener hides it when neither SHOP nor SHOP_OWNER
    // is chosen.
    Column column27 = new Column();
    column27.setModel("SYS_UNIT.INPUT_CODE");

    Column column28 = new Column();
    // Hidden until the date check box is ticked.
    column28.setModel("RLB.FSCL_DATE");
    column28.setVisible(0);

    // The visible measure columns come in pairs with a hidden TTL_ total. Their names are listed
    // in omitConditionItems in prepared.
    Column column31 = new Column();
    column31.setModel("SPF.SELL_VAL");

    Column column32 = new Column();
    column32.setModel("SPF.SELL_VAL");
    column32.setVisible(0);
    column32.setAgg(new AggDescriptor(null, "SELL_VAL", new SumAggOperator()));
    // Every TTL_ column is a hidden aggregate that sums its base column over the whole data set.
    // The footer text fields are bound to these columns by name.
    column32.setCalcType(2);
    column32.setColumnName("TTL_SELL_VAL");

    Column column33 = new Column();
    column33.setModel("SPF.SELL_COST");

    Column column34 = new Column();
    column34.setModel("SPF.SELL_COST");
    column34.setVisible(0);
    column34.setAgg(new AggDescriptor(null, "SELL_COST", new SumAggOperator()));
    column34.setCalcType(2);
    column34.setColumnName("TTL_SELL_COST");

    Column column35 = new Column();
    column35.setModel("SPF.COST_PL");

    Column column36 = new Column();
    column36.setModel("SPF.COST_PL");
    column36.setVisible(0);
    column36.setAgg(new AggDescriptor(null, "COST_PL", new SumAggOperator()));
    column36.setCalcType(2);
    column36.setColumnName("TTL_COST_PL");

    Column column37 = new Column();
    column37.setModel("SPF.GRS_PF");

    Column column38 = new Column();
    column38.setModel("SPF.GRS_PF");
    column38.setVisible(0);
    column38.setAgg(new AggDescriptor(null, "GRS_PF", new SumAggOperator()));
    column38.setCalcType(2);
    column38.setColumnName("TTL_GRS_PF");

    Column column39 = new Column();
    column39.setModel("SPF.RCV_VAL");

    Column column40 = new Column();
    column40.setModel("SPF.RCV_VAL");
    column40.setVisible(0);
    column40.setAgg(new AggDescriptor(null, "RCV_VAL", new SumAggOperator()));
    column40.setCalcType(2);
    column40.setColumnName("TTL_RCV_VAL");

    Column column41 = new Column();
    column41.setModel("SPF.PAY_VAL");

    Column column42 = new Column();
    column42.setModel("SPF.PAY_VAL");
    column42.setVisible(0);
    column42.setAgg(new AggDescriptor(null, "PAY_VAL", new SumAggOperator()));
    column42.setCalcType(2);
    column42.setColumnName("TTL_PAY_VAL");

    // Visibility of EDSL_VAL is decided later by prepared and ConfigAction from unrelatedPayModes.
    Column column43 = new Column();
    column43.setModel("SPF.EDSL_VAL");

    Column column44 = new Column();
    column44.setModel("SPF.EDSL_VAL");
    column44.setVisible(0);
    column44.setAgg(new AggDescriptor(null, "EDSL_VAL", new SumAggOperator()));
    column44.setCalcType(2);
    column44.setColumnName("TTL_EDSL_VAL");
    
    Column column45 = new Column();
    column45.setModel("SPF.NET_PF");

    Column column46 = new Column();
    column46.setModel("SPF.NET_PF");
    column46.setVisible(0);
    column46.setAgg(new AggDescriptor(null, "NET_PF", new SumAggOperator()));
    column46.setCalcType(2);
    column46.setColumnName("TTL_NET_PF");
    
    // The base measure columns are listed before the TTL_ aggregates because each aggregate refers
    // to its base column by name.
    this.dataSet.setColumns(new Column[] {column21, column22, column23, column24, column25, column26, 
            column27, column28, column31, column33, column35, column37, column39, column41, column43, column45,
            column32, column34, column36, column38, column40, column42, column44, column46});

    this.setTitle(DataModel.getDefault().getCaption("SHOP_PROFIT_REPORT"));

    // 设置列表表格面板的尺寸
    this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 30, this.listTable.getRowHeight() * 18));

    // Grid of two content rows (0 and 2) separated by 5-pixel rows. Columns 0, 3 and 6 are 5-pixel
    // spacers, so the controls sit in columns 1–2 and 4–5.
    this.filterModePanel.setLayout(new GridBagLayout());
    ((GridBagLayout) this.filterModePanel.getLayout()).rowHeights =
        new int[] {
        0, 5, 0, 5};
    ((GridBagLayout) this.filterModePanel.getLayout()).columnWidths = new int[] {
        5, 0, 0, 5, 0, 0, 5};
    // The income panel takes the centre and the outgo panel the south edge.
    this.inletPanel.setLayout(new BorderLayout());
    
    this.shopGroupLabel = new JLabel();
    this.filterModePanel.add(this.shopGroupLabel,
                             new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.shopGroupLabel.setText(
        MessageFormat.format(DataModel.getDefault().getLabel("GROUP_OF"),
         new Object[] {DataModel.getDefault().getCaption("SHOP")}));
    this.shopGroupCombo = new JComboBox<CodeValue>();
    // The prototype value of ten 'A' characters sets the combo's width no matter how long the
    // codes are.
    this.shopGroupCombo.setPrototypeDisplayValue(StringUtilities.
        stringOfChar('A', 10));
    this.shopGroupCombo.addItemListener(new ShopGroupComboItemListener());
    this.filterModePanel.add(this.shopGroupCombo,
                             new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // Sits in row 2 across columns 1 and 2, under the grouping combo, and holds the two scope
    // boxes.
    this.checkPanel = new JPanel();
    this.checkPanel.setLayout(new GridBagLayout());
    ((GridBagLayout)this.checkPanel.getLayout()).columnWidths = new int[] {5, 5, 5, 7, 5, 5};
    this.filterModePanel.add(this.checkPanel, new GridBagConstraints(1, 2, 2, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.companyCheck = new JCheckBox();
    // Company scope is on at start, so the first list call uses listMode 1.
    this.companyCheck.setSelected(true);
    this.checkPanel.add(this.companyCheck, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));

    this.lowerUnitCheck = new JCheckBox();
    // Changing this box switches the filter schema between NORMAL and LOWER.
    this.lowerUnitCheck.addItemListener(new LowerUnitCheckItemListener());
    this.checkPanel.add(this.lowerUnitCheck, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));

    this.dateCheck = new JCheckBox();
    this.dateCheck.setText(
        MessageFormat.format(DataModel.getDefault().getCaption("GROUP_OF"),
                             new Object[] {DataModel.getDefault().
                             getCaption("DATE")}));
    this.dateCheck.addItemListener(new DateCheckItemListener());
    // The date check sits in row 0 across columns 4 and 5, above the stock adopted controls.
    this.filterModePanel.add(this.dateCheck,
                             new GridBagConstraints(4, 0, 2, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.detailButton = new JButton();
    // setAction copies the action's text, icon and tooltip. Clearing the text afterwards leaves
    // only the icon.
    this.detailButton.setAction(this.rpAction);
    this.detailButton.setText("");
    this.mainToolBar.add(detailButton);
    this.mainToolBar.addSeparator();
    
    this.configButton = new JButton();
    this.configButton.setAction(this.configAction);
    this.configButton.setText("");
    this.mainToolBar.add(this.configButton);
    
    this.incomePanel = new JPanel();
    this.incomePanel.setBorder(new TitledBorder(null, 
                                                MessageFormat.format(DataModel.
        getDefault().getCaption("LIST_OF"),
        new Object[] {DataModel.getDefault().getCaption("INCOME")}),
                                                TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION,
        null, null));
    this.incomePanel.setLayout(new BorderLayout());
    // With no constraint, BorderLayout places the income panel in the centre.
    inletPanel.add(this.incomePanel);
    this.incomeScrollPane = new TableScrollPane();
    this.incomePanel.add(this.incomeScrollPane);
    this.incomeTable = new JdbTable();
    // The tables get fixed names so they can be told apart by name.
    this.incomeTable.setName("receiptTable");
    this.incomeTable.setDataSet(this.incomeDataSet);
    this.incomeScrollPane.setViewportView(this.incomeTable);
    this.incomeScrollPane.setPreferredSize(new Dimension(this.
        incomeTable.getRowHeight() * 10, this.incomeTable.getRowHeight() * 10));

    this.outgoPanel = new JPanel();
    this.outgoPanel.setBorder(new TitledBorder(null, 
                                           MessageFormat.format(DataModel.
        getDefault().getCaption("LIST_OF"),
        new Object[] {DataModel.getDefault().getCaption("OUTGO")}),
                                           TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    this.outgoPanel.setLayout(new BorderLayout());
    inletPanel.add(this.outgoPanel, BorderLayout.SOUTH);
    this.outgoScrollPane = new TableScrollPane();
    this.outgoPanel.add(this.outgoScrollPane);
    this.outgoTable = new JdbTable();
    this.outgoTable.setName("paymentTable");
    this.outgoTable.setDataSet(this.outgoDataSet);
    this.outgoScrollPane.setViewportView(this.outgoTable);
    this.outgoScrollPane.setPreferredSize(new Dimension(this.outgoTable.getRowHeight() * 10,
                                                        this.outgoTable.getRowHeight() * 10));
    
    // Edit actions are disabled and their buttons hidden, in line with the privileges that allow
    // only viewing.
    this.newAction.setEnabled(false);
    this.newButton.setVisible(false);
    this.saveAction.setEnabled(false);
    this.saveButton.setVisible(false);
    this.cancelAction.setEnabled(false);
    this.cancelButton.setVisible(false);
    this.deleteAction.setEnabled(false);
    this.deleteButton.setVisible(false);
    // Hides the separator that sits right after the cancel button, so no empty gap is left once
    // the edit buttons are hidden.
    this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.cancelButton) + 1).setVisible(false);
    // Starts a new toolbar group for the two mode check boxes.
    this.mainToolBar.addSeparator();
    
    this.singleTableCheck = new JCheckBox();
    this.singleTableCheck.addActionListener(new SingleTableCheckActionListener());
    this.singleTableCheck.setText(MessageFormat.
                                  format(DataModel.getDefault().getCaption("INFO_OF"),
        new Object[] {DataModel.getDefault().getCaption("SINGLE_TABLE_MODE")}));
    this.singleTableCheck.setSelected(false);
    this.mainToolBar.add(this.singleTableCheck);
    
    this.summaryCheck = new JCheckBox();
    this.summaryCheck.addActionListener(new SummaryCheckActionListener());
    this.summaryCheck.setText(MessageFormat.
                                  format(DataModel.getDefault().getCaption("INFO_OF"),
        new Object[] {DataModel.getDefault().getCaption("SUMMARY")}));
    this.summaryCheck.setSelected(false);
    this.mainToolBar.add(this.summaryCheck);
    
    // Hidden until the summary box is ticked.
    this.listFooterPanel.setVisible(false);
    this.listFooterPanel.setLayout(new GridBagLayout());
    ((GridBagLayout)this.listFooterPanel.getLayout()).rowHeights = new int[] {0, 5, 0, 5};
    ((GridBagLayout)this.listFooterPanel.getLayout()).columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    this.listFooterPanel.setBorder(new TitledBorder(null,
                                   MessageFormat.format(
                                       DataModel.getDefault().getCaption(
        "INFO_OF"),
        new Object[] {DataModel.getDefault().getCaption("SUMMARY")}),
                                   TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));
    
    this.sellValLabel = new JLabel();
    this.sellValLabel.setText(MessageFormat.
                              format(DataModel.getDefault().getLabel("ADD_UP_OF"),
        new Object[] {DataModel.getDefault().getCaption("SPF.SELL_VAL")}));
    this.listFooterPanel.add(this.sellValLabel,new GridBagConstraints(1, 0, 1,
        1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    
    // Each footer field is read-only and bound to one TTL_ aggregate of dataSet, so it shows the
    // sum over all loaded rows.
    this.sellValField = new JdbTextField();
    this.sellValField.setEditable(false);
    this.sellValField.setColumns(6);
    this.sellValField.setDataSet(this.dataSet);
    this.sellValField.setColumnName("TTL_SELL_VAL");
    this.listFooterPanel.add(this.sellValField,new GridBagConstraints(2, 0, 1,
        1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(0, 0, 0, 0), 0, 0));

    this.sellCostLabel = new JLabel();
    this.sellCostLabel.setText(MessageFormat.
                              format(DataModel.getDefault().getLabel("ADD_UP_OF"),
        new Object[] {DataModel.getDefault().getCaption("SPF.SELL_COST")}));
    this.listFooterPanel.add(this.sellCostLabel,new GridBagConstraints(4, 0, 1,
        1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    
    this.sellCostField = new JdbTextField();
    this.sellCostField.setEditable(false);
    this.sellCostField.setColumns(6);
    this.sellCostField.setDataSet(this.dataSet);
    this.sellCostField.setColumnName("TTL_SELL_COST");
    this.listFooterPanel.add(this.sellCostField,new GridBagConstraints(5, 0, 1,
        1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(0, 0, 0, 0), 0, 0));

    this.costPlLabel = new JLabel();
    this.costPlLabel.setText(MessageFormat.
                              format(DataModel.getDefault().getLabel("ADD_UP_OF"),
        new Object[] {DataModel.getDefault().getCaption("SPF.COST_PL")}));
    this.listFooterPanel.add(this.costPlLabel,new GridBagConstraints(7, 0, 1,
        1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    
    this.costPlField = new JdbTextField();
    this.costPlField.setEditable(false);
    this.costPlField.setColumns(6);
    this.costPlField.setDataSet(this.dataSet);
    this.costPlField.setColumnName("TTL_COST_PL");
    this.listFooterPanel.add(this.costPlField,new GridBagConstraints(8, 0, 1,
        1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(0, 0, 0, 0), 0, 0));

    this.grsPfLabel = new JLabel();
    this.grsPfLabel.setText(MessageFormat.
                            format(DataModel.getDefault().getLabel("ADD_UP_OF"),
        new Object[] {DataModel.getDefault().getCaption("SPF.GRS_PF")}));
    this.listFooterPanel.add(this.grsPfLabel,new GridBagConstraints(10, 0, 1,
        1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    
    this.grsPfField = new JdbTextField();
    this.grsPfField.setEditable(false);
    this.grsPfField.setColumns(6);
    this.grsPfField.setDataSet(this.dataSet);
    this.grsPfField.setColumnName("TTL_GRS_PF");
    this.listFooterPanel.add(this.grsPfField,new GridBagConstraints(11, 0, 1,
        1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(0, 0, 0, 0), 0, 0));

    this.rcvValLabel = new JLabel();
    this.rcvValLabel.setText(MessageFormat.
                              format(DataModel.getDefault().getLabel("ADD_UP_OF"),
        new Object[] {DataModel.getDefault().getCaption("SPF.RCV_VAL")}));
    // The second footer row holds the receipt, payment, EDSL and net profit totals.
    this.listFooterPanel.add(this.rcvValLabel,new GridBagConstraints(1, 2, 1,
        1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    
    this.rcvValField = new JdbTextField();
    this.rcvValField.setEditable(false);
    this.rcvValField.setColumns(6);
    this.rcvValField.setDataSet(this.dataSet);
    this.rcvValField.setColumnName("TTL_RCV_VAL");
    this.listFooterPanel.add(this.rcvValField,new GridBagConstraints(2, 2, 1,
        1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(0, 0, 0, 0), 0, 0));

    this.payValLabel = new JLabel();
    this.payValLabel.setText(MessageFormat.
                              format(DataModel.getDefault().getLabel("ADD_UP_OF"),
        new Object[] {DataModel.getDefault().getCaption("SPF.PAY_VAL")}));
    this.listFooterPanel.add(this.payValLabel,new GridBagConstraints(4, 2, 1,
        1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    
    this.payValField = new JdbTextField();
    this.payValField.setEditable(false);
    this.payValField.setColumns(6);
    this.payValField.setDataSet(this.dataSet);
    this.payValField.setColumnName("TTL_PAY_VAL");
    this.listFooterPanel.add(this.payValField,new GridBagConstraints(5, 2, 1,
        1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(0, 0, 0, 0), 0, 0));

    this.edslValLabel = new JLabel();
    this.edslValLabel.setText(MessageFormat.
                              format(DataModel.getDefault().getLabel("ADD_UP_OF"),
        new Object[] {DataModel.getDefault().getCaption("SPF.EDSL_VAL")}));
    this.listFooterPanel.add(this.edslValLabel,new GridBagConstraints(7, 2, 1,
        1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    
    this.edslValField = new JdbTextField();
    this.edslValField.setEditable(false);
    this.edslValField.setColumns(6);
    this.edslValField.setDataSet(this.dataSet);
    this.edslValField.setColumnName("TTL_EDSL_VAL");
    this.listFooterPanel.add(this.edslValField,new GridBagConstraints(8, 2, 1,
        1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(0, 0, 0, 0), 0, 0));

    this.netPfLabel = new JLabel();
    this.netPfLabel.setText(MessageFormat.
                              format(DataModel.getDefault().getLabel("ADD_UP_OF"),
        new Object[] {DataModel.getDefault().getCaption("SPF.NET_PF")}));
    this.listFooterPanel.add(this.netPfLabel,new GridBagConstraints(10, 2, 1,
        1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    
    this.netPfField = new JdbTextField();
    this.netPfField.setEditable(false);
    this.netPfField.setColumns(6);
    this.netPfField.setDataSet(this.dataSet);
    this.netPfField.setColumnName("TTL_NET_PF");
    this.listFooterPanel.add(this.netPfField,new GridBagConstraints(11, 2, 1,
        1, 1.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(0, 0, 0, 0), 0, 0));
    
    // The stock adopted label and combo fill row 2, columns 4 and 5.
    this.stockAdoptedLabel = new JLabel();
    this.filterModePanel.add(this.stockAdoptedLabel, new GridBagConstraints(4,
        2, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE
        , new Insets(0, 0, 0, 0), 0, 0));
    this.stockAdoptedLabel.setText(DataModel.getDefault().getLabel("WAREH.STK_ADOPTED"));
    this.stockAdoptedCombo = new JComboBox<CodeValue>();
    // A two-character prototype keeps this combo narrow.
    this.stockAdoptedCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 2));
    this.filterModePanel.add(this.stockAdoptedCombo, new GridBagConstraints(5,
        2, 1, 1, 0.0, 0.0
        , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL
        , new Insets(0, 0, 0, 0), 0, 0));
  }
  
  /**
   * Toolbar action that shows or hides the detail panel. It is disabled while single-table mode is
   * on.
   */
  private class RpAction extends AbstractAction {
    RpAction() {
      super(DataModel.getDefault().getCaption("DETAIL"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().
            getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/parameter.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().
                    getCaption("DETAIL"));
    }

    public void actionPerformed(ActionEvent e) {
      // Toggles the detail panel. The split pane's right side is cleared first and only refilled
      // when the panel is shown.
      inletPanel.setVisible(!inletPanel.isVisible());
      // The button's selected state records whether the panel was last shown.
      // SingleTableCheckActionListener restores the panel from it.
      detailButton.setSelected(inletPanel.isVisible());
      mainPane.setRightComponent(null);
      if (inletPanel.isVisible()) {
        mainPane.setRightComponent(inletPanel);
      }
      // showInletStatus and pack run after the split pane changes, so the status and frame size
      // match the new layout.
      ShopProfitReportFrame.this.showInletStatus();
      ShopProfitReportFrame.this.pack();
    }
  }
  
  /**
   * Adjusts visible key columns for the chosen grouping, rebuilds the sort list and discards
   * loaded rows. A selection change delivers both a deselect and a select event, and each event
   * runs this body against the current selection.
   */
  private class ShopGroupComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      String shopGrpBy = ((CodeValue)shopGroupCombo.
            getSelectedItem()).code.toString();
      // SHOP shows shop number, shop name and input code. SHOP_OWNER shows unit code, unit name
      // and input code. Any other code, the blank entry included, hides all five.
      if (shopGrpBy.equals("SHOP")) {
        dataSet.getColumn("UNIT_CODE").setVisible(0);
        dataSet.getColumn("UNIT_NAME").setVisible(0);
        dataSet.getColumn("SHOP_NUM").setVisible(1);
        dataSet.getColumn("SHOP_NAME").setVisible(1);
        dataSet.getColumn("INPUT_CODE").setVisible(1);
      } else if (shopGrpBy.equals("SHOP_OWNER")) {
        dataSet.getColumn("UNIT_CODE").setVisible(1);
        dataSet.getColumn("UNIT_NAME").setVisible(1);
        dataSet.getColumn("SHOP_NUM").setVisible(0);
        dataSet.getColumn("SHOP_NAME").setVisible(0);
        dataSet.getColumn("INPUT_CODE").setVisible(1);
      } else {
        dataSet.getColumn("UNIT_CODE").setVisible(0);
        dataSet.getColumn("UNIT_NAME").setVisible(0);
        dataSet.getColumn("SHOP_NUM").setVisible(0);
        dataSet.getColumn("SHOP_NAME").setVisible(0);
        dataSet.getColumn("INPUT_CODE").setVisible(0);
      }
      // Sort items are rebuilt from the data set after the visibility change.
      sortItems.clear();
      SortItemsHelper.load(sortItems, dataSet,
                            omitSortItems);

      sortListPanel.setItems(sortItems);
      
      // Changing the grouping empties the loaded rows and clears the modified flag, because the
      // existing rows were grouped the old way and must be listed again.
      dataSet.empty();
      setModified(false);
      listTable.setDataSet(null);
      listTable.setDataSet(dataSet);
    }
  }
  
  /**
   * Switches the filter panel between the NORMAL and LOWER schemas, setting the filter variables
   * used for unit selection.
   */
  private class LowerUnitCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Both branches set the same privilege variable. Only the lower-unit branch also restricts
      // unit types and switches to the LOWER filter schema.
      if (!lowerUnitCheck.isSelected()) {
        dataSetFilterPanel.getVariables().put("PRIV_SHOP_PROFIT_REPORT", "SHOP_PROFIT_REPORT");
        dataSetFilterPanel.setSchema("NORMAL");
      } else {
        // Before switching to LOWER, the unit hierarchy variable is cleared, VE and SH types are
        // made visible, and only SH is made selectable.
        dataSetFilterPanel.getVariables().put("UNIT_HIER_ID", null);
        dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE;SH");
        dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "SH");
        dataSetFilterPanel.getVariables().put("PRIV_SHOP_PROFIT_REPORT", "SHOP_PROFIT_REPORT");
        dataSetFilterPanel.setSchema("LOWER");
      }
    }
  }
  
  /**
   * Shows FSCL_DATE when the date box is ticked and rebuilds the sort list. Unlike the grouping
   * listener, it keeps the loaded rows.
   */
  private class DateCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      if (Boolean.valueOf(dateCheck.isSelected())) {
        dataSet.getColumn("FSCL_DATE").setVisible(1);
      } else {
        dataSet.getColumn("FSCL_DATE").setVisible(0);
      }
      sortItems.clear();
      SortItemsHelper.load(sortItems, dataSet,
                            omitSortItems);

      sortListPanel.setItems(sortItems);
      listTable.setDataSet(null);
      listTable.setDataSet(dataSet);
    }
  }

  /**
   * Opens the profit configuration dialog and stores its mode choices for later list calls.
   */
  private class ConfigAction extends AbstractAction {
    ConfigAction() {
      super(DataModel.getDefault().getCaption("CONFIG"), null);

      if (!Beans.isDesignTime()) {
        this.putValue(Action.SMALL_ICON, new ImageIcon(getClass().
            getClassLoader().getResource(
          "com/jalratro/workbench/resources/buttons/config.png")));
      }

      this.putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("CONFIG"));
    }

    public void actionPerformed(ActionEvent e) {
      // The dialog gets the three mode code lists and the current unrelatedPayModes.
      Object[] result = ShopProfitConfigDialog.config(ShopProfitReportFrame.this, 
          rcvModeDataSet, delivModeDataSet, payModeDataSet, unrelatedPayModes);
      if (result != null) {
        // The dialog result holds receipt modes, delivery modes and unrelated payment modes at
        // indexes 0 to 2. A null result means the dialog was cancelled and nothing changes.
        rcvProfitModes = (ArrayList)result[0];
        delivProfitModes = (ArrayList)result[1];
        unrelatedPayModes = (String)result[2];
        
        // Same EDSL_VAL visibility rule as in prepared, applied to the value the dialog returned.
        if (unrelatedPayModes != null && unrelatedPayModes.trim().length() > 0) {
          dataSet.getColumn("EDSL_VAL").setVisible(1);
          listTable.setDataSet(null);
          listTable.setDataSet(dataSet);
        } else {
          dataSet.getColumn("EDSL_VAL").setVisible(0);          
          listTable.setDataSet(null);
          listTable.setDataSet(dataSet);
        }
      }
    }
  }

  /**
   * Switches between detail-panel mode and single-table mode. In either direction it flips
   * visibility of every RCV_VAL$ and PAY_VAL$ column.
   */
  private class SingleTableCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent ae) {
      // Single-table mode shows the per-item RCV_VAL$ and PAY_VAL$ columns in the main list. It
      // also disables the detail panel. When the mode is turned off, the panel returns to whatever
      // the detail button last showed.
      if (singleTableCheck.isSelected()) {
        ShopProfitReportFrame.this.rpAction.setEnabled(false);
        inletPanel.setVisible(false);
        mainPane.setRightComponent(null);
        // Every column is scanned by name prefix, so the count of item columns made in prepared
        // does not matter.
        for (int i = 0; i < dataSet.columnCount(); i ++) {
          String columnName = dataSet.getColumn(i).getColumnName();
          if (columnName.startsWith("RCV_VAL$") || columnName.startsWith("PAY_VAL$")) {
             dataSet.getColumn(i).setVisible(1);             
          }
        }
      } else {
        ShopProfitReportFrame.this.rpAction.setEnabled(true);
        // Example: if the detail button was selected before single-table mode was turned on, the
        // panel comes back. Otherwise it stays hidden.
        inletPanel.setVisible(detailButton.isSelected());
        mainPane.setRightComponent(null);
        if (inletPanel.isVisible()) {
          mainPane.setRightComponent(inletPanel);
        }
        for (int i = 0; i < dataSet.columnCount(); i ++) {
          String columnName = dataSet.getColumn(i).getColumnName();
          if (columnName.startsWith("RCV_VAL$") || columnName.startsWith("PAY_VAL$")) {
             dataSet.getColumn(i).setVisible(0);             
          }
        }
      }
      
      // A single rebind after either branch lets the table pick up the changed item column
      // visibility.
      listTable.setDataSet(null);
      listTable.setDataSet(dataSet);
    }
  }
  
  /**
   * Toggles the totals footer. It flips the panel rather than reading the box, so the two stay
   * matched only from their shared hidden and unticked start.
   */
  private class SummaryCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent ae) {
      listFooterPanel.setVisible(!listFooterPanel.isVisible());
    }
  }
}
