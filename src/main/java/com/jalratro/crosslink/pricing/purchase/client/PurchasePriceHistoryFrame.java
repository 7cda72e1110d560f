/*
 * Shows a read-only list of purchase price history rows fetched from the remote
 * PurchasePriceHistory service. initUi defines the data set's columns. Each code column is paired
 * with a description column that is looked up through a pick list against one of five lookup data
 * sets. prepareData fetches six code record sets, and prepared loads five of them into those
 * lookup data sets and fills the business-type and price-scope combos. listEntity then reads the
 * combos and the date pickers to build the remote query, so the combos must be filled first or
 * their values are left out of the query. Two listeners add behaviour: a price-scope change
 * switches the filter schema and the vendor columns, and a double-click opens the matching
 * document.
 */
package com.jalratro.crosslink.pricing.purchase.client;

import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.pricing.purchase.intf.PurchasePriceHistory;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.CodeValue;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.swing.JDatePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Every insert, modify and delete permission is turned off in checkPrivileges, and the edit
 * buttons are hidden in initUi, so the frame only views and filters rows.
 */
public class PurchasePriceHistoryFrame extends SingleDataSetFrame {
  private JPanel fillerPanel;
  /**
   * Filled in prepared with CodeValue items from the PRC_SCP codes, defaulting to code D; its
   * selection feeds the query map and drives PrcScpFilterComboItemListener.
   */
  private JComboBox prcScpCombo;
  private JLabel prcScpLabel;
  private JLabel fromDateLabel;
  private JDatePicker fromDatePicker;
  private JLabel toDateLabel;
  private JDatePicker toDatePicker;
  private JLabel xpTypeLabel;
  /**
   * Filled in prepared from the XP_TYPE codes, defaulting to code SP; its selected code is sent as
   * the XP_TYPE query value.
   */
  private JComboBox xpTypeCombo;
  /**
   * 特殊报价
   */
  private StorageDataSet specOfrDataSet;
  /**
   * 价格政策
   */
  private StorageDataSet prcPlcyDataSet;
  /**
   * 价格范围
   */
  private StorageDataSet prcScpDataSet;
  /**
   * 版本
   */
  private StorageDataSet editionDataSet;
  /**
   * 价格操作
   */
  private StorageDataSet prcOprDataSet;

  /**
   * setBounds gives a starting size, but pack() at the end resizes the frame to the preferred
   * sizes set in initUi. An exception in initUi is only printed, so the frame is still built,
   * possibly with fewer components.
   */
  public PurchasePriceHistoryFrame() {
    super();

    this.setBounds(0, 0, 800, 600);

    try {
      initUi();
    } catch (Exception e) {
      e.printStackTrace();
    }

    this.pack();
  }

  /**
   * Builds columns, filter controls and toolbar state once; the lookup data sets it creates stay
   * empty until prepared loads them.
   */
  private void initUi() {
    // These are created before any column because the pick list descriptors below hold references
    // to them.
    this.specOfrDataSet = new StorageDataSet();
    this.prcPlcyDataSet = new StorageDataSet();
    this.prcScpDataSet = new StorageDataSet();
    this.editionDataSet = new StorageDataSet();
    this.prcOprDataSet = new StorageDataSet();

    Column venderIdColumn = new Column();
    // Columns are set to visibility 0 or left unset here; PrcScpFilterComboItemListener later
    // switches VENDER_NUM, VENDER_NAME and PRC_SCP_DESC between 0 and 1.
    venderIdColumn.setVisible(0);
    venderIdColumn.setModel("VENDER.VENDER_ID");
    Column venderNumColumn = new Column();
    venderNumColumn.setVisible(0);
    venderNumColumn.setModel("VENDER.VENDER_NUM");
    Column venderNameColumn = new Column();
    venderNameColumn.setVisible(0);
    venderNameColumn.setModel("VENDER.VENDER_NAME");

    Column vendeeIdColumn = new Column();
    vendeeIdColumn.setVisible(0);
    vendeeIdColumn.setModel("VENDEE.VENDEE_ID");

    Column prodClsIdColumn = new Column();
    prodClsIdColumn.setVisible(0);
    prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
    Column prodClsCodeColumn = new Column();
    prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
    Column prodNameColumn = new Column();
    prodNameColumn.setModel("PROD_CLS.PROD_NAME");
    Column editionColumn = new Column();
    editionColumn.setModel("PROD_CLS.EDITION");
    editionColumn.setVisible(0);
    Column editionDescColumn = new Column();
    editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
    // Matches the lookup set's CODE against this row's EDITION value and shows the matching
    // DESCRIPTION; the lookup only finds entries once prepared has loaded editionDataSet.
    editionDescColumn.setPickList(new PickListDescriptor(this.editionDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "EDITION" }, "DESCRIPTION", true));
    editionDescColumn.setVisible(0);
    Column unitIdColumn = new Column();
    unitIdColumn.setVisible(0);
    unitIdColumn.setModel("XPL_H.UNIT_ID");
    Column unitCodeColumn = new Column();
    unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
    Column unitNameColumn = new Column();
    unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");
    Column xpnNumColumn = new Column();
    xpnNumColumn.setModel("XPL_H.XPN_NUM");
    Column prcOprColumn = new Column();
    prcOprColumn.setModel("XPL_H.PRC_OPR");
    prcOprColumn.setVisible(0);
    Column prcOprDescColumn = new Column();
    prcOprDescColumn.setModel("SYS_CODE_DESC.PRC_OPR_DESC");
    prcOprDescColumn.setPickList(new PickListDescriptor(this.prcOprDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PRC_OPR" }, "DESCRIPTION", true));
    Column execTimeColumn = new Column();
    execTimeColumn.setModel("XPL_H.EXEC_TIME");
    Column prcScpColumn = new Column();
    prcScpColumn.setVisible(0);
    prcScpColumn.setModel("PPN.PRC_SCP");
    Column prcScpDescColumn = new Column();
    prcScpDescColumn.setVisible(0);
    // The same CODE-to-DESCRIPTION lookup pattern, here keyed on the row's PRC_SCP value against
    // prcScpDataSet.
    prcScpDescColumn.setPickList(new PickListDescriptor(this.prcScpDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PRC_SCP" }, "DESCRIPTION", true));
    prcScpDescColumn.setModel("SYS_CODE_DESC.PRC_SCP_DESC");
    Column prcPlcyColumn = new Column();
    prcPlcyColumn.setVisible(0);
    prcPlcyColumn.setModel("XPL_H.PRC_PLCY");
    Column prcPlcyDescColumn = new Column();
    prcPlcyDescColumn.setPickList(new PickListDescriptor(this.prcPlcyDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "PRC_PLCY" }, "DESCRIPTION", true));
    prcPlcyDescColumn.setModel("SYS_CODE_DESC.PRC_PLCY_DESC");
    Column unitPriceColumn = new Column();
    unitPriceColumn.setModel("XPL_H.UNIT_PRICE");
    Column discRateColumn = new Column();
    discRateColumn.setModel("XPL_H.DISC_RATE");
    Column taxRateColumn = new Column();
    taxRateColumn.setModel("XPL_H.TAX_RATE");
    Column fnlPriceColumn = new Column();
    fnlPriceColumn.setModel("XPL_H.FNL_PRICE");
    Column specOfrColumn = new Column();
    specOfrColumn.setVisible(0);
    specOfrColumn.setModel("XPL_H.SPEC_OFR");
    Column specOfrDescColumn = new Column();
    // specOfrDataSet is loaded from the BOOLEAN codes in prepared, so the special-offer
    // description comes from the boolean code table.
    specOfrDescColumn.setPickList(new PickListDescriptor(this.specOfrDataSet,
        new String[] { "CODE" }, new String[] { "DESCRIPTION" },
        new String[] { "SPEC_OFR" }, "DESCRIPTION", true));
    specOfrDescColumn.setModel("SYS_CODE_DESC.SPEC_OFR_DESC");
    Column expdDateColumn = new Column();
    expdDateColumn.setModel("XPL_H.EXPD_DATE");

    // The array order is the order of the data set's columns.
    this.dataSet.setColumns(new Column[] { venderIdColumn, venderNumColumn,
        venderNameColumn, vendeeIdColumn, prodClsIdColumn, prodClsCodeColumn,
        prodNameColumn, editionColumn, editionDescColumn, unitIdColumn,
        unitCodeColumn, unitNameColumn, xpnNumColumn, prcOprColumn,
        prcOprDescColumn, execTimeColumn, prcScpColumn, prcScpDescColumn,
        prcPlcyColumn, prcPlcyDescColumn, unitPriceColumn, discRateColumn,
        taxRateColumn, fnlPriceColumn, specOfrColumn, specOfrDescColumn,
        expdDateColumn });

    // The size scales with row height: with 20-pixel rows the pane asks for 760 by 360 pixels.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable
        .getRowHeight() * 38, this.listTable.getRowHeight() * 18));

    // The PURCHASE_PRICE caption is substituted into the HISTORY_OF caption pattern's first
    // placeholder.
    this.setTitle(MessageFormat.format(
        DataModel.getDefault().getCaption("HISTORY_OF"),
        DataModel.getDefault().getCaption("PURCHASE_PRICE")));

    GridBagLayout filterModePanelLayout = new GridBagLayout();
    // Columns 0, 3 and 6 are 5-pixel spacers around two label/field pairs (columns 1-2 and 4-5).
    // Row 1 is a 5-pixel gap between the two control rows, and row 3 holds the filler.
    filterModePanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
    filterModePanelLayout.rowHeights = new int[] { 0, 5, 0, 5 };
    this.filterModePanel.setLayout(filterModePanelLayout);

    this.xpTypeLabel = new JLabel();
    this.filterModePanel.add(this.xpTypeLabel, new GridBagConstraints(1, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.xpTypeLabel.setText(DataModel.getDefault().getLabel("XPL_H.XP_TYPE"));

    this.xpTypeCombo = new JComboBox();
    // The prototype value of 8 'A' characters fixes the combo's width, whatever the length of the
    // descriptions.
    this.xpTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
        8));
    this.filterModePanel.add(this.xpTypeCombo, new GridBagConstraints(2, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    this.prcScpLabel = new JLabel();
    this.prcScpLabel.setText(DataModel.getDefault().getLabel("PPN.PRC_SCP"));
    this.filterModePanel.add(this.prcScpLabel, new GridBagConstraints(4, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.prcScpCombo = new JComboBox();
    this.prcScpCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
        10));
    // The listener is attached before prepared fills the model, so a default selected there by
    // setSelectedIndex also reaches the listener whenever it changes the selection.
    this.prcScpCombo.addItemListener(new PrcScpFilterComboItemListener());
    this.filterModePanel.add(this.prcScpCombo, new GridBagConstraints(5, 0, 1,
        1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    this.fromDateLabel = new JLabel();
    this.filterModePanel.add(this.fromDateLabel, new GridBagConstraints(1, 2,
        1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));

    this.fromDatePicker = new JDatePicker();
    // Only the two date pickers have weightx 1.0, so they take up all the extra horizontal width.
    this.filterModePanel.add(this.fromDatePicker, new GridBagConstraints(2, 2,
        1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    this.toDateLabel = new JLabel();
    this.filterModePanel.add(this.toDateLabel, new GridBagConstraints(4, 2, 1,
        1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));

    this.toDatePicker = new JDatePicker();
    this.filterModePanel.add(this.toDatePicker, new GridBagConstraints(5, 2, 1,
        1, 1.0, 0.0, GridBagConstraints.CENTER,
        GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // These are hidden to match the privileges, which checkPrivileges sets to false.
    this.newButton.setVisible(false);
    this.deleteButton.setVisible(false);
    this.saveButton.setVisible(false);
    this.cancelButton.setVisible(false);
    // This hides whichever toolbar component sits immediately after refreshButton.
    this.mainToolBar.getComponent(
        this.mainToolBar.getComponentIndex(this.refreshButton) + 1).setVisible(
        false);

    // The filler has weighty 1.0 and takes all the extra height, which keeps both control rows at
    // the top of the panel.
    this.fillerPanel = new JPanel();
    BorderLayout fillerPanelLayout = new BorderLayout();
    this.fillerPanel.setLayout(fillerPanelLayout);
    this.filterModePanel.add(this.fillerPanel, new GridBagConstraints(1, 3, 1,
        1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    this.listTable.addMouseListener(new ListTableMouseListener());
  }

  /**
   * The position of each record set in this array is what prepared relies on: index 0 BOOLEAN
   * through index 5 PRC_OPR.
   */
  protected Object prepareData() throws Exception {
    return new RecordSet[] {
        // 0-布尔代码
        SysCodeHelper.getRecordSet("BOOLEAN"),
        // 1-价格政策
        SysCodeHelper.getRecordSet("PRC_PLCY"),
        // 2-价格范围
        SysCodeHelper.getRecordSet("PRC_SCP"),
        // 3-业务类型
        SysCodeHelper.getRecordSet("XP_TYPE"),
        // 4-版本
        SysCodeHelper.getRecordSet("EDITION"),
        // 5-价格操作
        SysCodeHelper.getRecordSet("PRC_OPR") };
  }

  /**
   * Casts the six-element array built by prepareData. Index 3 (XP_TYPE) feeds only the combo and
   * gets no lookup data set.
   */
  protected void prepared(Object preparedData) throws Exception {
    RecordSet[] recordSets = (RecordSet[]) preparedData;
    // 0-布尔代码
    DataSetHelper.loadFromRecordSet(this.specOfrDataSet, recordSets[0]);
    // 1-价格政策
    DataSetHelper.loadFromRecordSet(this.prcPlcyDataSet, recordSets[1]);
    // 2-价格范围
    DataSetHelper.loadFromRecordSet(this.prcScpDataSet, recordSets[2]);
    // 3-业务类型在后面单独处理
    // 4-版本
    DataSetHelper.loadFromRecordSet(this.editionDataSet, recordSets[4]);
    // 5-价格操作
    DataSetHelper.loadFromRecordSet(this.prcOprDataSet, recordSets[5]);

    // 填充价格范围下拉列表
    RecordSet tmp1 = recordSets[2];
    // idx records where code D appears; if D is absent it stays -1 and the model keeps its own
    // first-item default. For codes [U, D] it becomes 1. If D appeared more than once, the last
    // one would win.
    int idx = -1;
    Vector<CodeValue> items1 = new Vector<CodeValue>();
    for (int ii = 0; ii < tmp1.recordCount(); ii++) {
      String code = tmp1.getRecord(ii).getField("CODE").getString();
      items1.add(new CodeValue(code, tmp1.getRecord(ii).getField("DESCRIPTION")
          .getString()));
      if (code.equals("D"))
        idx = ii;
    }
    // Each CodeValue keeps the code for the query, and the combo shows the CodeValue items
    // themselves.
    this.prcScpCombo.setModel(new DefaultComboBoxModel(items1));
    // 设定默认值
    if (idx >= 0)
      this.prcScpCombo.setSelectedIndex(idx);

    // 填充业务类型下拉列表
    tmp1 = recordSets[3];
    // idx is reused for the XP_TYPE search, which looks for code SP the same way the price-scope
    // search looked for D.
    idx = -1;
    Vector<CodeValue> items2 = new Vector<CodeValue>();
    for (int ii = 0; ii < tmp1.recordCount(); ii++) {
      String code = tmp1.getRecord(ii).getField("CODE").getString();
      items2.add(new CodeValue(code, tmp1.getRecord(ii).getField("DESCRIPTION")
          .getString()));
      if (code.equals("SP"))
        idx = ii;
    }
    this.xpTypeCombo.setModel(new DefaultComboBoxModel(items2));
    // 设定默认值
    if (idx >= 0)
      this.xpTypeCombo.setSelectedIndex(idx);

    // Puts the privilege name into the filter panel's variables under PRIV_VENDER, on top of
    // whatever that map already holds.
    this.dataSetFilterPanel.getVariables().put("PRIV_VENDER", "PURCHASE_PRICE_HISTORY_VIEW");
  }

  /**
   * Only the view right is checked remotely, and the result decides canView; the other three
   * rights are fixed at false.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder rtnMsgHolder = new VariantHolder();
    this.canView = SysUserPaHelper.validate(null, "PURCHASE_PRICE_HISTORY_VIEW", Global.UNKNOWN_ID, rtnMsgHolder);
    this.canInsert = false;
    this.canModify = false;
    this.canDelete = false;
  }

  /**
   * Builds the query map from the combo codes and the dates. A combo with no selection is left out
   * of the map. An empty date picker falls back to the current moment, so with both empty,
   * FROM_DATE and TO_DATE both hold the current time. On success the service's result in
   * listHolder is returned; on failure the message in rtnMsgHolder becomes a RemoteException.
   */
  protected Object listEntity(Object conditions) throws Exception {
    VariantHolder rtnMsgHolder = new VariantHolder();

    VariantHolder listHolder = new VariantHolder();
    // listHolder is preset to an empty TransientRecordSet before the remote call fills it.
    listHolder.value = new TransientRecordSet();

    HashMap<String, Object> qryMap = new HashMap<String, Object>();
    if (this.xpTypeCombo.getSelectedItem() != null)
      qryMap.put("XP_TYPE", ((CodeValue) this.xpTypeCombo.getSelectedItem()).code.toString());
    if (this.prcScpCombo.getSelectedItem() != null)
      qryMap.put("PRC_SCP", ((CodeValue) this.prcScpCombo.getSelectedItem()).code.toString());

    Date today = new Date();
    Date fromDate = this.fromDatePicker.getDate() == null ? today : this.fromDatePicker.getDate();
    Date toDate = this.toDatePicker.getDate() == null ? today : this.toDatePicker.getDate();
    qryMap.put("FROM_DATE", fromDate);
    qryMap.put("TO_DATE", toDate);

    // A new proxy stub is built from the default consumer's session on every listing.
    if ((new RMIProxy(Consumer
        .getDefaultConsumer().getSession())).newStub(PurchasePriceHistory.class)
        .list(qryMap, conditions, listHolder, rtnMsgHolder))
      return listHolder.value;
    else
      throw new RemoteException((String) rtnMsgHolder.value);
  }

  /**
   * Adds pickers to the PROD_CLS_CODE and UNIT_CODE conditions, then rebuilds the sort list from
   * the data set's columns, skipping omitSortItems.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(this.conditionItems,
        new String[] { "PROD_CLS_CODE", "UNIT_CODE" },
        new ConditionValuePickable() {
          // pick returns true only when a dialog returned records; it then stores them in
          // valuesHolder. A cancelled dialog or any other item name leaves the holder untouched
          // and returns false.
          public boolean pick(ConditionItem item,
              VariantHolder<Object> valuesHolder) {
            Object selectedValues = null;

            String itemName = item.name;
            // The session's OWNER_ID limits the unit dialog, while the product class dialog gets
            // no owner argument.
            BigDecimal ownerId = (BigDecimal) Consumer
                .getDefaultConsumer().getEnv("OWNER_ID");
            RecordSet prodClsRs;
            RecordSet sysUnitRs;

            if (itemName.equals("PROD_CLS_CODE")) {
              if ((prodClsRs = ProductClassSelectDialog.select(
                  PurchasePriceHistoryFrame.this, null, true, false)) != null) {
                // One selected record yields a plain String code; several yield a String array, so
                // 3 picked classes give a 3-element array.
                int count = prodClsRs.recordCount();
                if (count > 1) { // 返回产品类别代码数组
                  String[] values = new String[count];
                  for (int idx = 0; idx < count; ++idx)
                    values[idx] = prodClsRs.getRecord(idx).getField(
                        "PROD_CLS_CODE").getString();
                  selectedValues = values;
                } else {
                  selectedValues = prodClsRs.getRecord(0).getField(
                      "PROD_CLS_CODE").getString();
                }

              }
            } else if (itemName.equals("UNIT_CODE")) {
              if ((sysUnitRs = SysOwnerUnitSelectDialog
                  .select(PurchasePriceHistoryFrame.this, ownerId, null, true,
                      true)) != null) {
                // The unit branch follows the same rule: one record gives a String and several
                // give a String array of UNIT_CODE values.
                int count = sysUnitRs.recordCount();
                if (count > 1) { // 返回机构代码数组
                  String[] values = new String[count];
                  for (int idx = 0; idx < count; ++idx)
                    values[idx] = sysUnitRs.getRecord(idx).getField(
                        "UNIT_CODE").getString();
                  selectedValues = values;
                } else {
                  selectedValues = sysUnitRs.getRecord(0).getField("UNIT_CODE")
                      .getString();
                }
              }
            }

            if (selectedValues != null)
              valuesHolder.value = selectedValues;

            if (selectedValues != null)
              return true;
            else
              return false;
          }
        });
    // The list is cleared first so repeated calls do not add the items twice.
    this.sortItems.clear();
    SortItemsHelper.load(this.sortItems, this.dataSet, this.omitSortItems);
    this.sortListPanel.setItems(this.sortItems);
  }

  /**
   * 列表表格双击事件监听器
   */
  private class ListTableMouseListener extends MouseAdapter {
    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.MouseAdapter#mouseClicked(java.awt.event.MouseEvent)
     */
    public void mouseClicked(MouseEvent evt) {
      // Acts only on a click count of 2 or more, and only when the data set has rows, so there is
      // a current row to read.
      if (evt.getClickCount() >= 2 && PurchasePriceHistoryFrame.this.dataSet.getRowCount() > 0) {
        // Opens the PPN document only for rows whose UNIT_ID equals the session's OWNER_ID and
        // that have a non-empty XPN_NUM. BigDecimal.equals also compares scale, so 1.0 and 1.00
        // would not match.
        if (PurchasePriceHistoryFrame.this.dataSet.getBigDecimal("UNIT_ID").equals(
            Consumer.getDefaultConsumer().getEnv("OWNER_ID"))
            && PurchasePriceHistoryFrame.this.dataSet.getString("XPN_NUM").length() > 0) {
          // The key order of UNIT_ID then XPN_NUM is the order passed to DocHelper.showByKey for
          // "PPN".
          Object[] keys = new Object[] { 
              PurchasePriceHistoryFrame.this.dataSet.getBigDecimal("UNIT_ID"),
              PurchasePriceHistoryFrame.this.dataSet.getString("XPN_NUM") };
          DocHelper.showByKey(
              PurchasePriceHistoryFrame.this, "PPN", keys);
        }
      }
    }
  }

  /**
   * 价格范围过滤下拉框项目切换事件监听器
   */
  private class PrcScpFilterComboItemListener implements ItemListener {
    /*
     * (non-Javadoc)
     * 
     * @see java.awt.event.ItemListener#itemStateChanged(java.awt.event.ItemEvent)
     */
    public void itemStateChanged(ItemEvent e) {
      // This reads the combo's current selection rather than the event's item. Swing sends a
      // deselect and a select event for each change, so the body runs twice per change with the
      // same result. The code must be a String for the cast to succeed.
      String prcScpCode = (String) ((CodeValue)PurchasePriceHistoryFrame.this.prcScpCombo
          .getSelectedItem()).code;
      // Scope D, the default chosen in prepared, uses the DEFAULT filter schema and sets the three
      // vendor/scope columns to 0. Any other scope uses the UNIT schema and sets them to 1.
      if (prcScpCode.equals("D")) {
        PurchasePriceHistoryFrame.this.dataSetFilterPanel.setSchema("DEFAULT");
        PurchasePriceHistoryFrame.this.dataSet.getColumn("VENDER_NUM").setVisible(0);
        PurchasePriceHistoryFrame.this.dataSet.getColumn("VENDER_NAME").setVisible(0);
        PurchasePriceHistoryFrame.this.dataSet.getColumn("PRC_SCP_DESC").setVisible(0);
      } else {
        PurchasePriceHistoryFrame.this.dataSetFilterPanel.setSchema("UNIT");
        PurchasePriceHistoryFrame.this.dataSet.getColumn("VENDER_NUM").setVisible(1);
        PurchasePriceHistoryFrame.this.dataSet.getColumn("VENDER_NAME").setVisible(1);
        PurchasePriceHistoryFrame.this.dataSet.getColumn("PRC_SCP_DESC").setVisible(1);
      }
      // The sort items are rebuilt after the visibility change, from the data set's updated
      // columns.
      PurchasePriceHistoryFrame.this.sortItems.clear();
      SortItemsHelper.load(PurchasePriceHistoryFrame.this.sortItems,
          PurchasePriceHistoryFrame.this.dataSet,
          PurchasePriceHistoryFrame.this.omitSortItems);
      PurchasePriceHistoryFrame.this.sortListPanel
          .setItems(PurchasePriceHistoryFrame.this.sortItems);
      // Detaching and reattaching the data set makes the table take up the changed columns.
      PurchasePriceHistoryFrame.this.listTable
          .setDataSet(null);
      PurchasePriceHistoryFrame.this.listTable
          .setDataSet(PurchasePriceHistoryFrame.this.dataSet);
    }

  }
}
