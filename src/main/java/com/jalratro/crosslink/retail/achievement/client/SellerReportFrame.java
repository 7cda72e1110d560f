/*
 * Builds a read-only seller sales report window on top of a single-data-set list frame. It defines
 * the report's columns, including three hidden sums that feed bound labels in the footer, and adds
 * two check boxes that choose how the server groups rows. prepareData looks up the current cash
 * register's shop number and a default day count in fields, and initializeFilter copies them into
 * the filter's shop and fiscal-date fields. listEntity sends the check box states with the list
 * condition to a remote SellerReport stub and returns its record set. prepareConditions adds a
 * fiscal-date condition and binds pickers so shop, counter and seller numbers can be chosen from
 * selection dialogs.
 */
package com.jalratro.crosslink.retail.achievement.client;

import com.borland.dbswing.JdbLabel;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.retail.achievement.intf.SellerReport;
import com.jalratro.crosslink.retail.document.intf.CashRegister;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SellerReportFrame extends SingleDataSetFrame {
  /**
   * The three JLabel and JdbLabel pairs make up the footer: each plain label shows a caption, and
   * the matching JdbLabel is bound to a hidden aggregate column, so it shows the total for the
   * rows loaded.
   */
  private JLabel netQtyLabel;
  private JdbLabel netQtyTotalLabel;
  private JLabel netValLabel;
  private JdbLabel netValTotalLabel;
  private JLabel netDiscValLabel;
  private JdbLabel netDiscValTotalLabel;
  private JPanel footerFillerPanel;
  private JCheckBox groupBySellerCheckBox;
  private JCheckBox dateGroupCheckBox;

  /**
   * Parameter map reused for every list call; listEntity overwrites both of its keys each time, so
   * no flag from an earlier call is left behind.
   */
  private HashMap<String, String> listParams = new HashMap<String, String>();
  private JPanel filterSubPanel;
  /**
   * Shop number taken from the cash register lookup in prepareData; it stays empty when that
   * lookup returns false, and initializeFilter then writes the empty string into SHOP_NUM.
   */
  private String shopNum = "";
  /**
   * Number of days the default fiscal-date range covers; -1, or any value up to zero, leaves the
   * filter's date fields untouched.
   */
  private int defaultDays = -1;

  @Override
  protected void checkPrivileges() throws Exception {
    VariantHolder privGroupHolder = new VariantHolder();
    // Only the view right comes from the privilege check on SELLER_REPORT; insert, modify and
    // delete are always false, so the frame works as a read-only report.
    this.canView = SysUserPaHelper.validate( //
        null, //
        "SELLER_REPORT", //
        Global.UNKNOWN_ID, //
        privGroupHolder);
    this.canInsert = false;
    this.canModify = false;
    this.canDelete = false;
  }

  /**
   * Fills the filter from values prepareData stored, touching only columns the filter actually
   * has; the shop number is written even when no default day count is set.
   */
  protected void initializeFilter(DataSet filter) {
    if (this.defaultDays > 0) {
      Calendar today = Calendar.getInstance();
      String toColName = "FSCL_DATE#TO_DATE";
      if (filter.hasColumn(toColName) != null) {
        filter.setDate(toColName, new Date(today.getTimeInMillis()));
      }
      String fromColName = "FSCL_DATE#FROM_DATE";
      if (filter.hasColumn(fromColName) != null) {
        // The shift changes today in place, so it has to come after TO_DATE is written; moving
        // back defaultDays - 1 days keeps today in the range, e.g. with 7 days and today the 10th,
        // FROM_DATE becomes the 4th, seven days counting both ends.
        today.add(Calendar.DAY_OF_MONTH, -(this.defaultDays - 1));
        filter.setDate(fromColName, new Date(today.getTimeInMillis()));
      }
    }
    String snColName = "SHOP_NUM";
    if (filter.hasColumn(snColName) != null) {
      filter.setString(snColName, this.shopNum);
    }
  }

  public SellerReportFrame() {
    this.setBounds(0, 0, 730, 660);
    try {
      // A failure while building components is only printed; construction goes on and the frame
      // can open partly built.
      this.initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Columns named here are left out of the condition items, and the same array is reused for
    // sorting, so these quantity and value columns can be neither filtered nor sorted on.
    this.omitConditionItems = new String[] {
        "SELL_QTY", "SELL_VAL", //
        "RTN_QTY", "RTN_VAL", //
        "NET_QTY", "NET_VAL", //
        "TTL_NET_QTY_ADD_UP", "TTL_NET_VAL_ADD_UP", //
        "DISC_VAL"};
    this.omitSortItems = this.omitConditionItems;
    // pack resizes the window to its components' preferred sizes, replacing the width and height
    // given to setBounds above.
    this.pack();
  }

  private void initComponents() throws Exception {
    // The shop, counter and seller id columns are loaded but hidden with setVisible(0), while
    // their number and name columns stay shown.
    Column shopIdCol = new Column();
    shopIdCol.setModel("RLB.SHOP_ID");
    shopIdCol.setVisible(0);
    Column shopNumCol = new Column();
    shopNumCol.setModel("SHOP.SHOP_NUM");
    Column shopNameCol = new Column();
    shopNameCol.setModel("SHOP.SHOP_NAME");
    Column counterIdCol = new Column();
    counterIdCol.setModel("RLB.COUNTER_ID");
    counterIdCol.setVisible(0);
    Column counterNumCol = new Column();
    counterNumCol.setModel("COUNTER.COUNTER_NUM");
    Column counterNameCol = new Column();
    counterNameCol.setModel("COUNTER.COUNTER_NAME");
    Column sellerIdCol = new Column();
    sellerIdCol.setModel("RLB_DTL.SELLER_ID");
    sellerIdCol.setVisible(0);
    Column sellerNumCol = new Column();
    sellerNumCol.setModel("SELLER.SELLER_NUM");
    sellerNumCol.setVisible(1);
    Column sellerNameCol = new Column();
    sellerNameCol.setModel("SELLER.SELLER_NAME");
    sellerNameCol.setVisible(1);
    Column fsclDateCol = new Column();
    fsclDateCol.setModel("STB.FSCL_DATE");
    fsclDateCol.setVisible(1);
    Column sellQtyCol = new Column();
    sellQtyCol.setModel("SAV.SELL_QTY");
    Column sellValCol = new Column();
    sellValCol.setModel("SAV.SELL_VAL");
    Column sellDiscValCol = new Column();
    sellDiscValCol.setModel("SAV.SELL_DISC_VAL");
    Column rtnQtyCol = new Column();
    rtnQtyCol.setModel("SAV.RTN_QTY");
    Column rtnValCol = new Column();
    rtnValCol.setModel("SAV.RTN_VAL");
    Column rtnDiscValCol = new Column();
    rtnDiscValCol.setModel("SAV.RTN_DISC_VAL");
    Column netQtyCol = new Column();
    netQtyCol.setModel("SAV.NET_QTY");
    Column netValCol = new Column();
    netValCol.setModel("SAV.NET_VAL");
    Column netDiscValCol = new Column();
    netDiscValCol.setModel("SAV.NET_DISC_VAL");
    // Hidden aggregate column: with no grouping columns the sum runs over NET_QTY in every row,
    // giving one grand total at scale 4, where the two value sums below use scale 2. The footer's
    // JdbLabel binds to this column name, so a rename has to change both places.
    Column ttlNetQtyAddUpCol = new Column();
    ttlNetQtyAddUpCol.setVisible(0);
    ttlNetQtyAddUpCol.setAgg(new AggDescriptor( //
        null, //
        "NET_QTY", //
        new SumAggOperator()));
    ttlNetQtyAddUpCol.setCalcType(2);
    ttlNetQtyAddUpCol.setScale(4);
    ttlNetQtyAddUpCol.setPrecision(12);
    ttlNetQtyAddUpCol.setDataType(10);
    ttlNetQtyAddUpCol.setColumnName("TTL_NET_QTY_ADD_UP");
    ttlNetQtyAddUpCol.setCaption(MessageFormat.format( //
        DataModel.getDefault().getLabel("ADD_UP_OF"), //
        DataModel.getDefault().getCaption("SAV.NET_QTY")));
    Column ttlNetValAddUpCol = new Column();
    ttlNetValAddUpCol.setVisible(0);
    ttlNetValAddUpCol.setAgg(new AggDescriptor( //
        null, //
        "NET_VAL", //
        new SumAggOperator()));
    ttlNetValAddUpCol.setCalcType(2);
    ttlNetValAddUpCol.setScale(2);
    ttlNetValAddUpCol.setPrecision(12);
    ttlNetValAddUpCol.setDataType(10);
    ttlNetValAddUpCol.setColumnName("TTL_NET_VAL_ADD_UP");
    ttlNetValAddUpCol.setCaption(MessageFormat.format( //
        DataModel.getDefault().getCaption("ADD_UP_OF"), //
        DataModel.getDefault().getCaption("SAV.NET_VAL")));
    Column ttlNetDiscValAddUpCol = new Column();
    ttlNetDiscValAddUpCol.setVisible(0);
    ttlNetDiscValAddUpCol.setAgg(new AggDescriptor( //
        null, //
        "NET_DISC_VAL", //
        new SumAggOperator()));
    ttlNetDiscValAddUpCol.setCalcType(2);
    ttlNetDiscValAddUpCol.setScale(2);
    ttlNetDiscValAddUpCol.setPrecision(12);
    ttlNetDiscValAddUpCol.setDataType(10);
    ttlNetDiscValAddUpCol.setColumnName("TTL_NET_DISC_VAL_ADD_UP");
    ttlNetDiscValAddUpCol.setCaption(MessageFormat.format( //
        DataModel.getDefault().getCaption("ADD_UP_OF"), //
        DataModel.getDefault().getCaption("SAV.NET_DISC_VAL")));
    // Every column has to be in place before the date check box is selected below, because its
    // listener looks up FSCL_DATE in this data set.
    this.dataSet.setColumns((new Column[] {shopIdCol, shopNumCol,
        shopNameCol, counterIdCol, counterNumCol, counterNameCol, sellerIdCol,
        sellerNumCol, sellerNameCol, fsclDateCol, sellQtyCol, sellValCol,
        sellDiscValCol, rtnQtyCol, rtnValCol, rtnDiscValCol, netQtyCol,
        netValCol, netDiscValCol, ttlNetQtyAddUpCol, ttlNetValAddUpCol,
        ttlNetDiscValAddUpCol}));
    // Preferred list size scales with row height: with a row height of 16 pixels it is 560 wide by
    // 240 high.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable
        .getRowHeight() * 35, this.listTable.getRowHeight() * 15));

    // 窗口标题
    this.setTitle(DataModel.getDefault().getCaption("SELLER_REPORT"));

    // 过滤方式区的面板布局
    GridBagLayout filterModePanelLayout = new GridBagLayout();
    // Columns 0 and 2 and rows 1 and 3 are 5-pixel gaps; the two check boxes sit in column 1 at
    // rows 0 and 2.
    filterModePanelLayout.columnWidths = new int[] {5, 0, 5};
    filterModePanelLayout.rowHeights = new int[] {0, 5, 0, 5};
    this.filterModePanel.setLayout(filterModePanelLayout);
    this.groupBySellerCheckBox = new JCheckBox();
    this.groupBySellerCheckBox.setText(MessageFormat.format( //
        DataModel.getDefault().getCaption("EXPANDED_BY"), //
        DataModel.getDefault().getCaption("SHOP_SG")));
    this.filterModePanel.add(this.groupBySellerCheckBox, //
        new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.dateGroupCheckBox = new JCheckBox();
    this.dateGroupCheckBox.addItemListener(new DateGroupCheckItemListener());
    this.dateGroupCheckBox.setText(MessageFormat.format( //
        DataModel.getDefault().getCaption("GROUP_OF"), //
        DataModel.getDefault().getCaption("DATE")));
    // Selecting after the listener is attached fires itemStateChanged, which makes the FSCL_DATE
    // column visible from the start to match the checked box.
    this.dateGroupCheckBox.setSelected(true);
    this.filterModePanel.add(this.dateGroupCheckBox, //
        new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // 过滤方式区右下角的空面板
    this.filterSubPanel = new JPanel();
    // Placed at grid cell (3,3) with a vertical weight of 1.0, so this empty panel takes up spare
    // height in the filter mode panel.
    this.filterModePanel.add(this.filterSubPanel, //
        new GridBagConstraints(3, 3, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER,
            GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 5), 0, 0));
    this.filterSubPanel.setLayout(new BorderLayout(0, 0));

    // 统计区的面板布局
    GridBagLayout summaryPanelLayout = new GridBagLayout();
    // The 5-pixel columns separate the caption and total pairs at columns 1-2, 4-5 and 7-8; column
    // 9 holds the filler panel.
    summaryPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0,
        5, 0};
    summaryPanelLayout.rowHeights = new int[] {5, 0, 5};
    this.footerExtendedPanel.setLayout(summaryPanelLayout);

    // 统计区的数量内容
    this.netQtyLabel = new JLabel();
    this.footerExtendedPanel.add(this.netQtyLabel, //
        new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.netQtyLabel.setText(MessageFormat.format( //
        DataModel.getDefault().getLabel("ADD_UP_OF"), //
        DataModel.getDefault().getCaption("SAV.NET_QTY")));
    this.netQtyTotalLabel = new JdbLabel();
    this.netQtyTotalLabel.setDataSet(this.dataSet);
    this.netQtyTotalLabel.setColumnName("TTL_NET_QTY_ADD_UP");
    this.footerExtendedPanel.add(this.netQtyTotalLabel, //
        new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Text shown until the bound aggregate column supplies a value; the same holds for the other
    // two totals.
    this.netQtyTotalLabel.setText("0");

    // 统计区的金额内容
    this.netValLabel = new JLabel();
    this.footerExtendedPanel.add(this.netValLabel, //
        new GridBagConstraints(4, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.netValLabel.setText(MessageFormat.format( //
        DataModel.getDefault().getLabel("ADD_UP_OF"), //
        DataModel.getDefault().getCaption("SAV.NET_VAL")));
    this.netValTotalLabel = new JdbLabel();
    this.netValTotalLabel.setDataSet(this.dataSet);
    this.netValTotalLabel.setColumnName("TTL_NET_VAL_ADD_UP");
    this.footerExtendedPanel.add(this.netValTotalLabel, //
        new GridBagConstraints(5, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.netValTotalLabel.setText("0");

    // 统计区的优惠内容
    this.netDiscValLabel = new JLabel();
    this.footerExtendedPanel.add(this.netDiscValLabel, //
        new GridBagConstraints(7, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.netDiscValLabel.setText(MessageFormat.format( //
        DataModel.getDefault().getLabel("ADD_UP_OF"), //
        DataModel.getDefault().getCaption("SAV.NET_DISC_VAL")));
    this.netDiscValTotalLabel = new JdbLabel();
    this.netDiscValTotalLabel.setDataSet(this.dataSet);
    this.netDiscValTotalLabel.setColumnName("TTL_NET_DISC_VAL_ADD_UP");
    this.footerExtendedPanel.add(this.netDiscValTotalLabel, //
        new GridBagConstraints(8, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.netDiscValTotalLabel.setText("0");

    // 统计区末端填充，用于窗口展宽时用户不宜察觉地吞没所有空白面积
    this.footerFillerPanel = new JPanel();
    this.footerExtendedPanel.add(this.footerFillerPanel, //
        new GridBagConstraints(9, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
            GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // 隐藏主工具栏部分按钮
    this.newButton.setVisible(false);
    this.deleteButton.setVisible(false);
    this.saveButton.setVisible(false);
    this.cancelButton.setVisible(false);
    // Hides the component placed right after the refresh button, found by its index in the main
    // toolbar, so this depends on the toolbar's component order.
    this.mainToolBar.getComponent(this.mainToolBar
        .getComponentIndex(this.refreshButton) + 1).setVisible(false);
  }

  /**
   * Keeps the FSCL_DATE column's visibility in step with the date grouping check box; listEntity
   * sends the same box state to the server as DATE_GROUP, so hiding the column and dropping the
   * date grouping go together.
   */
  private class DateGroupCheckItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      if (!dateGroupCheckBox.isSelected()) {
        dataSet.getColumn("FSCL_DATE").setVisible(0);
      }
      else {
        dataSet.getColumn("FSCL_DATE").setVisible(1);
      }
    }
  }

  @Override
  protected Object listEntity(Object listCondition) throws Exception {
    VariantHolder rsHolder = new VariantHolder();
    rsHolder.value = new TransientRecordSet();
    VariantHolder messageHolder = new VariantHolder();

    SellerReport billLocate = (new RMIProxy( //
        Consumer.getDefaultConsumer().getSession())).newStub(SellerReport.class);

    // Both flags are read from the check boxes at list time, so toggling a box takes effect on the
    // next list call without other wiring.
    this.listParams.put("SELLER_GROUP_EXPANDED", //
        BoolStr.getString(this.groupBySellerCheckBox.isSelected()));
    this.listParams.put("DATE_GROUP", //
        BoolStr.getString(this.dateGroupCheckBox.isSelected()));
    if (!billLocate.list( //
        this.listParams, listCondition, rsHolder, messageHolder)) {
      // A false return from list means failure: the server's message left in messageHolder becomes
      // the text of the thrown RemoteException.
      throw new RemoteException((String) messageHolder.value);
    }

    return rsHolder.value;
  }

  protected Object prepareData() throws Exception {
    CashRegister cr = new RMIProxy( //
        Consumer.getDefaultConsumer().getSession()) //
        .newStub(CashRegister.class);
    VariantHolder rsHolder = new VariantHolder();
    VariantHolder messageHolder = new VariantHolder();
    rsHolder.value = new TransientRecordSet();

    // Looks up the cash register record keyed by this machine's MACHINE_ID and the OWNER_ID from
    // the client environment.
    boolean b = cr.get(new Object[] { //
        (String) Consumer.getDefaultConsumer().getEnv("MACHINE_ID"), //
        (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID")}, //
        rsHolder, //
        messageHolder);
    // Only the first record's SHOP_NUM is used; on a false return shopNum keeps its empty default.
    if (b) {
      this.shopNum = //
          ((RecordSet) rsHolder.value).getRecord(0).getField("SHOP_NUM") //
          .getString();
    }

    try {
      // A missing or non-numeric DEFAULT_DAYS_IN_DOC_FILTER value throws here, and the empty catch
      // leaves defaultDays at -1, so no default date range is applied.
      this.defaultDays = //
          new Integer(SysParameterHelper.getValue( //
              "DEFAULT_DAYS_IN_DOC_FILTER"));
    } catch (Exception e) {
    }

    // Results go into fields rather than the returned object, and prepared does not read its
    // argument.
    return null;
  }

  protected void prepared(Object preparedData) throws Exception {
    // Registers the privilege code SELLER_REPORT under the filter panel variable
    // PRIV_SELLER_REPORT.
    dataSetFilterPanel.getVariables().put("PRIV_SELLER_REPORT", //
        "SELLER_REPORT");
  }

  protected void prepareConditions() {
    // Adds a fiscal-date condition captioned from RLB.FSCL_DATE before the picker binding below.
    this.conditionItems.add(new ConditionItem( //
        "FSCL_DATE", //
        DataModel.getDefault().getCaption("RLB.FSCL_DATE"), //
        11, //
        0, //
        0, //
        10, //
        null));
    // Binds one picker to three condition items; the callback tells them apart by
    // conditionItem.name.
    ConditionItemsHelper.bindPicker( //
        this.conditionItems, //
        new String[] { //
            "SHOP_NUM", "COUNTER_NUM", "SELLER_NUM"}, //
        new ConditionValuePickable() {
          public boolean pick( //
              ConditionItem conditionItem, //
              VariantHolder<Object> valueHolder) {
            Object value = null;
            if (conditionItem.name.equals("SHOP_NUM") //
                || conditionItem.name.equals("COUNTER_NUM")) {
              // Shop and counter share the unit dialog; only the type code differs, SH for
              // SHOP_NUM and ST for COUNTER_NUM.
              RecordSet rs = SysOwnerUnitSelectDialog.select( //
                  SellerReportFrame.this, //
                  (BigDecimal) Consumer.getDefaultConsumer().getEnv( //
                      "OWNER_ID"), //
                  conditionItem.name.equals("SHOP_NUM") ? //
                      "SH"
                    : "ST",
                  null, //
                  true, //
                  true);
              if (rs != null) {
                // Several chosen records give a String array of UNIT_NUM values and one record
                // gives a single String, so the stored value can be either type.
                if (rs.recordCount() > 1) {
                  value = new String[rs.recordCount()];
                  for (int i = 0; i < rs.recordCount(); i++) {
                    ((String[]) value)[i] = rs.getRecord(i).getField("UNIT_NUM")
                        .getString();
                  }
                }
                else {
                  value = rs.getRecord(0).getField("UNIT_NUM").getString();
                }
              }
            }
            else if (conditionItem.name.equals("SELLER_NUM")) {
              // Sellers come from the personnel dialog with type code EM, and their PRSNL_NUM
              // values are collected the same way as unit numbers above.
              RecordSet rs = SysOwnerPersonnelSelectDialog.select( //
                  SellerReportFrame.this, //
                  (BigDecimal) Consumer.getDefaultConsumer().getEnv( //
                      "OWNER_ID"), //
                  "EM", //
                  null, //
                  true, //
                  false);
              if (rs != null) {
                if (rs.recordCount() > 1) {
                  value = new String[rs.recordCount()];
                  for (int i = 0; i < rs.recordCount(); i++) {
                    ((String[]) value)[i] = rs.getRecord(i)
                        .getField("PRSNL_NUM").getString();
                  }
                }
                else {
                  value = rs.getRecord(0).getField("PRSNL_NUM").getString();
                }
              }
            }
            // When the dialog returned null, the holder keeps its previous value and false is
            // returned; otherwise the picked value is stored and true returned.
            if (value != null) {
              valueHolder.value = value;
            }
            return value != null;
          }
        });
  }
}
