/*
 * Shows a read-only list of boxed stock history per warehouse location, as of a chosen time base,
 * fetched from the remote BoxedStockHistory service. prepareData fetches the BOOLEAN and TIME_BASE
 * code sets, and prepared loads them into the boolean pick-list dataset and the time-base combo
 * before setting the filter panel's privilege and unit-type variables. The four unit-type check
 * boxes drive two things: refreshUnitTypeFilter rewrites the filter panel's variables, and
 * listEntity packs the same boxes into a bit mask for the remote call. listEntity also reads
 * whichever date picker matches the time base and throws the service's message when the call
 * fails. A footer with summed totals for stock on hand and history quantity is shown or hidden by
 * the summary check box.
 */
package com.jalratro.crosslink.logistics.stock.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.logistics.stock.intf.BoxedStockHistory;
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
import com.jalratro.swing.JDateTimePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class LocationBstHistoryFrame extends SingleDataSetFrame {
  private JPanel spacerPanel;
  private JCheckBox fiscalWarehouseCheck;
  private JCheckBox companyCheck;
  private JCheckBox lowerUnitCheck;
  private JCheckBox monitoredWarehouseCheck;
  private JLabel timeBaseLabel;
  private JComboBox timeBaseCombo;
  private JLabel txTimeLabel;
  private JDateTimePicker txTimePicker;
  private JLabel fiscalDateLabel;
  private JDatePicker fiscalDatePicker;
  private JPanel unitTypePanel;
  private StorageDataSet booleanDataSet;
  private JCheckBox summaryCheck;
  private JLabel stkOnHandLabel;
  private JdbTextField ttlStkOnHandField;
  private JLabel qtyHistLabel;
  private JdbTextField ttlQtyHistField;

  /**
   * Builds a semicolon-separated list of unit-type codes in the fixed order company, monitored
   * warehouse, fiscal warehouse. For example, company plus fiscal warehouse gives "WH;SW". The
   * lower-unit box adds no code; it only chooses between the two variable sets below.
   */
  private void refreshUnitTypeFilter() {
    String unitTypes = "";
    if (companyCheck.isSelected()) {
      if (unitTypes.length() > 0) {
        unitTypes += ';';
      }
      unitTypes += "WH";
    }
    if (monitoredWarehouseCheck.isSelected()) {
      if (unitTypes.length() > 0) {
        unitTypes += ';';
      }
      unitTypes += "MW";
    }
    if (fiscalWarehouseCheck.isSelected()) {
      if (unitTypes.length() > 0) {
        unitTypes += ';';
      }
      unitTypes += "SW";
    }
    // With no type box checked, the list falls back to "WH", the same value the company box alone
    // gives.
    if (unitTypes.length() == 0) {
      unitTypes = "WH";
    }

    // In lower mode, UNIT_TYPE is cleared and the list moves to the visible and selectable
    // variables. The visible list gets "VE" in front, so "WH;SW" becomes "VE;WH;SW", while the
    // selectable list stays "WH;SW".
    if (lowerUnitCheck.isSelected()) {
      dataSetFilterPanel.setSchema("LOWER");
      dataSetFilterPanel.getVariables().put("UNIT_TYPE", null);
      dataSetFilterPanel.getVariables().put("MODE", "L");
      dataSetFilterPanel.getVariables()
          .put("VISIBLE_UNIT_TYPE", "VE".concat(";").concat(unitTypes));
      dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", unitTypes);
    }
    else {
      // Normal mode puts the list in UNIT_TYPE and nulls the two lower-mode variables, so values
      // left over from an earlier lower-mode call do not carry into this schema.
      dataSetFilterPanel.setSchema("NORMAL");
      dataSetFilterPanel.getVariables().put("MODE", "O");
      dataSetFilterPanel.getVariables().put("UNIT_TYPE", unitTypes);
      dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", null);
      dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", null);
    }
  }

  public LocationBstHistoryFrame() {
    this.setBounds(0, 0, 800, 600);
    // An exception from initComponents is only printed, so the frame still opens, possibly with
    // parts of its layout missing.
    try {
      this.initComponents();
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }
    // The frame only views data, so all editing rights are switched off here; checkPrivileges
    // switches them off again.
    this.canInsert = false;
    this.canModify = false;
    this.canDelete = false;

    this.pack();
  }

  private void initComponents() {
    this.booleanDataSet = new StorageDataSet();

    final Column columnUnitCode = new Column();
    columnUnitCode.setModel("SYS_UNIT.UNIT_CODE");
    columnUnitCode.setVisible(0);

    final Column columnUnitName = new Column();
    columnUnitName.setModel("SYS_UNIT.UNIT_NAME");
    columnUnitName.setVisible(0);

    final Column columnVendeeCode = new Column();
    columnVendeeCode.setModel("VENDEE.VENDEE_CODE");
    columnVendeeCode.setVisible(0);

    final Column columnWarehId = new Column();
    columnWarehId.setVisible(0);
    columnWarehId.setModel("LOC_BST.WAREH_ID");

    final Column columnWarehNum = new Column();
    columnWarehNum.setModel("WAREH.WAREH_NUM");

    final Column columnWarehName = new Column();
    columnWarehName.setModel("WAREH.WAREH_NAME");

    final Column columnBoxCode = new Column();
    columnBoxCode.setModel("LOC_BST.BOX_CODE");

    final Column columnLocId = new Column();
    columnLocId.setVisible(0);
    columnLocId.setModel("LOC_BST.LOC_ID");

    final Column columnLocNum = new Column();
    columnLocNum.setModel("WAREH_LOC.LOC_NUM");

    final Column columnLocName = new Column();
    columnLocName.setModel("WAREH_LOC.LOC_NAME");
    columnLocName.setVisible(0);

    final Column columnBxiEnabled = new Column();
    columnBxiEnabled.setVisible(0);
    columnBxiEnabled.setModel("LOC_BST.BXI_ENABLED");

    // The description column looks up BXI_ENABLED against CODE in booleanDataSet and shows its
    // DESCRIPTION. booleanDataSet stays empty until prepared loads the BOOLEAN code set, so
    // descriptions appear only after that.
    final Column columnBxiEnabledDesc = new Column();
    final PickListDescriptor bxiEnabledDesc = new PickListDescriptor(booleanDataSet,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"BXI_ENABLED"}, "DESCRIPTION", true);
    columnBxiEnabledDesc.setPickList(bxiEnabledDesc);
    columnBxiEnabledDesc.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

    final Column columnStkOnHand = new Column();
    columnStkOnHand.setModel("LOC_BST.STK_ON_HAND");

    // TTL_STK_ON_HAND repeats the STK_ON_HAND model but carries a sum aggregate over STK_ON_HAND
    // with no grouping columns, giving one running total for the whole dataset. The footer field
    // binds to it by this column name.
    final Column columnTtlStkOnHand = new Column();
    columnTtlStkOnHand.setModel("LOC_BST.STK_ON_HAND");
    columnTtlStkOnHand.setVisible(0);
    final AggDescriptor descTtlStkOnHand = new AggDescriptor(null, "STK_ON_HAND",
        new SumAggOperator());
    columnTtlStkOnHand.setAgg(descTtlStkOnHand);
    columnTtlStkOnHand.setCalcType(2);
    columnTtlStkOnHand.setColumnName("TTL_STK_ON_HAND");

    final Column columnQtyHist = new Column();
    columnQtyHist.setModel("LOC_BST.QTY_HIST");

    // TTL_QTY_HIST is built the same way as TTL_STK_ON_HAND, summing QTY_HIST; ttlQtyHistField
    // binds to it by name.
    final Column columnTtlQtyHist = new Column();
    columnTtlQtyHist.setModel("LOC_BST.QTY_HIST");
    columnTtlQtyHist.setVisible(0);
    final AggDescriptor descTtlQtyHist = new AggDescriptor(null, "QTY_HIST",
        new SumAggOperator());
    columnTtlQtyHist.setAgg(descTtlQtyHist);
    columnTtlQtyHist.setCalcType(2);
    columnTtlQtyHist.setColumnName("TTL_QTY_HIST");

    final Column columnBoxTtlQty = new Column();
    columnBoxTtlQty.setModel("BOX.TTL_QTY");

    // The two TTL_ columns must stay in this array, because the footer text fields find them by
    // column name.
    this.dataSet.setColumns(
        new Column[] {columnUnitCode, columnUnitName, columnVendeeCode, columnWarehId, columnWarehNum,
        columnWarehName, columnLocId, columnLocNum, columnLocName, columnBoxCode, columnBxiEnabled,
        columnBxiEnabledDesc, columnStkOnHand, columnTtlStkOnHand, columnQtyHist, columnTtlQtyHist,
        columnBoxTtlQty});

    // The table is sized in row heights: with a 16-pixel row, the preferred size is 640 by 272
    // pixels.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 40,
        this.listTable.getRowHeight() * 17));

    this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("HISTORY_OF"),
        DataModel.getDefault().getCaption("LOC_BST")));

    // The mode panel uses 5-pixel edge columns around two label/control pairs. Row 0 holds the
    // time base and date controls, row 2 holds the unit-type boxes and row 3 holds the spacer.
    final GridBagLayout modePanelLayout = new GridBagLayout();
    modePanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    modePanelLayout.rowHeights = new int[] {0, 5, 0, 5};
    this.filterModePanel.setLayout(modePanelLayout);

    this.unitTypePanel = new JPanel();

    final GridBagLayout layout1 = new GridBagLayout();
    layout1.columnWidths = new int[] {0, 0, 0, 0, 7};
    this.unitTypePanel.setLayout(layout1);

    filterModePanel.add(this.unitTypePanel, new GridBagConstraints(1, 2, 5, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // The company box shares the lower-unit listener class; every type-box listener makes the same
    // refreshUnitTypeFilter call. The box starts checked, so the first filter uses "WH".
    this.companyCheck = new JCheckBox();
    this.companyCheck.addActionListener(new LowerUnitCheckActionListener());
    this.companyCheck.setSelected(true);
    this.unitTypePanel.add(this.companyCheck, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));

    this.lowerUnitCheck = new JCheckBox();
    this.lowerUnitCheck.addActionListener(new LowerUnitCheckActionListener());
    this.unitTypePanel.add(this.lowerUnitCheck, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));

    this.monitoredWarehouseCheck = new JCheckBox();
    this.monitoredWarehouseCheck.addActionListener(new WarehouseMoniteredCheckActionListener());
    this.unitTypePanel.add(this.monitoredWarehouseCheck, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.monitoredWarehouseCheck.setText(DataModel.getDefault().getCaption("MTRD_WAREH"));

    this.fiscalWarehouseCheck = new JCheckBox();
    this.fiscalWarehouseCheck.addActionListener(new FiscalWarehouseCheckActionListener());
    this.fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption("FISCAL_WAREHOUSE"));
    this.unitTypePanel.add(this.fiscalWarehouseCheck, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.timeBaseLabel = new JLabel();
    this.filterModePanel.add(this.timeBaseLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.timeBaseLabel.setText(
        DataModel.getDefault().getLabel("SYS_CODE_DESC.TIME_BASE_DESC"));

    this.timeBaseCombo = new JComboBox();
    // An eight-character prototype value fixes the combo's preferred width, whatever descriptions
    // it is later given.
    this.timeBaseCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    this.timeBaseCombo.addItemListener(new TimeBaseComboItemListener());
    this.filterModePanel.add(this.timeBaseCombo, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // The transaction-time and fiscal-date controls share one cell; only one is visible at a time.
    this.txTimeLabel = new JLabel();
    this.filterModePanel.add(this.txTimeLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.txTimeLabel.setText(
        DataModel.getDefault().getLabel("LOC_BST_TX.TX_TIME"));

    this.txTimePicker = new JDateTimePicker();
    this.filterModePanel.add(this.txTimePicker, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
        0, 0));

    // The fiscal-date pair sits in the same cells, 4 and 5 of row 0, as the transaction-time pair.
    // TimeBaseComboItemListener decides which pair is visible.
    this.fiscalDateLabel = new JLabel();
    this.filterModePanel.add(this.fiscalDateLabel, new GridBagConstraints(4, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));
    this.fiscalDateLabel.setText(
        DataModel.getDefault().getLabel("LOC_BST_TX.FSCL_DATE"));

    this.fiscalDatePicker = new JDatePicker();
    this.filterModePanel.add(this.fiscalDatePicker, new GridBagConstraints(5, 0, 1, 1,
        0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));

    // The list is read-only, so the buttons for creating, deleting, saving and cancelling edits
    // are hidden.
    this.newButton.setVisible(false);
    this.deleteButton.setVisible(false);
    this.saveButton.setVisible(false);
    this.cancelButton.setVisible(false);

    // Hide the toolbar component that follows the refresh button.
    final Component moreTools = this.mainToolBar
        .getComponent(this.mainToolBar.getComponentIndex(this.refreshButton) + 1);
    moreTools.setVisible(false);

    // The summary box starts unchecked to match the footer, which is hidden below. Its listener
    // toggles the footer without reading the box's state, so the two stay in step only because
    // they start in step.
    this.summaryCheck = new JCheckBox();
    this.summaryCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
        DataModel.getDefault().getCaption("SUMMARY")));
    this.summaryCheck.setSelected(false);
    this.summaryCheck.addActionListener(new SummaryCheckActionListener());
    this.mainToolBar.add(this.summaryCheck);

    this.listFooterPanel.setVisible(false);

    // The 320-pixel last column pads the footer on the right, so the two total fields do not
    // stretch across the whole width.
    final GridBagLayout layout = new GridBagLayout();
    layout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 320};
    layout.rowHeights = new int[] {0, 5};
    this.listFooterPanel.setLayout(layout);

    this.listFooterPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
            DataModel.getDefault().getCaption("SUMMARY")), TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null, null));

    this.stkOnHandLabel = new JLabel();
    this.stkOnHandLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
        DataModel.getDefault().getCaption("LOC_BST.STK_ON_HAND")));
    this.listFooterPanel.add(this.stkOnHandLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // The field is read-only and bound to TTL_STK_ON_HAND, so it shows the aggregate sum and
    // refreshes with the dataset.
    this.ttlStkOnHandField = new JdbTextField();
    this.ttlStkOnHandField.setEditable(false);
    this.ttlStkOnHandField.setColumns(12);
    this.ttlStkOnHandField.setDataSet(this.dataSet);
    this.ttlStkOnHandField.setColumnName("TTL_STK_ON_HAND");
    this.listFooterPanel.add(this.ttlStkOnHandField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.qtyHistLabel = new JLabel();
    this.qtyHistLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
        DataModel.getDefault().getCaption("LOC_BST.QTY_HIST")));
    this.listFooterPanel.add(this.qtyHistLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    this.ttlQtyHistField = new JdbTextField();
    this.ttlQtyHistField.setEditable(false);
    this.ttlQtyHistField.setColumns(12);
    this.ttlQtyHistField.setDataSet(this.dataSet);
    this.ttlQtyHistField.setColumnName("TTL_QTY_HIST");
    this.listFooterPanel.add(this.ttlQtyHistField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // The spacer in row 3 has vertical weight 1.0 and takes up the extra height, which keeps the
    // filter rows above it packed at the top.
    this.spacerPanel = new JPanel();
    this.spacerPanel.setLayout(new BorderLayout());
    this.filterModePanel.add(this.spacerPanel, new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0,
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * The positions in the returned array are a contract with prepared: index 0 must hold BOOLEAN
   * and index 1 TIME_BASE.
   */
  protected Object prepareData() throws Exception {
    this.entityClass = BoxedStockHistory.class;

    final RecordSet[] recordSets = new RecordSet[2];

    recordSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    recordSets[1] = SysCodeHelper.getRecordSet("TIME_BASE");

    // BXI_ENABLED_DESC is a lookup column, so it is left out of both conditions and sorting; the
    // two settings share one array.
    this.omitConditionItems = new String[] {"BXI_ENABLED_DESC"};
    this.omitSortItems = this.omitConditionItems;

    return recordSets;
  }

  /**
   * Expects result to be the two-element array built by prepareData.
   */
  protected void prepared(Object result) throws Exception {
    final RecordSet[] recordSets = (RecordSet[]) result;
    DataSetHelper.loadFromRecordSet(this.booleanDataSet, recordSets[0]);

    // Copies each TIME_BASE record into a CodeValue and remembers the index of FSCL_DATE. For
    // codes [TX_TIME, FSCL_DATE], selectedIndex becomes 1. Without a FSCL_DATE code it stays 0;
    // with duplicates, the last one wins.
    final Vector itemVector = new Vector();
    int selectedIndex = 0;
    for (int i = 0; i < recordSets[1].recordCount(); i++) {
      if (recordSets[1].getRecord(i).getField("CODE").getString().equals("FSCL_DATE")) {
        selectedIndex = i;
      }
      itemVector.add(new CodeValue(
          recordSets[1].getRecord(i).getField("CODE").getString(),
          recordSets[1].getRecord(i).getField("DESCRIPTION").getString()));
    }
    this.timeBaseCombo.setModel(new DefaultComboBoxModel(itemVector));
    // An empty TIME_BASE code set leaves the model empty, and setSelectedIndex(0) then throws
    // IllegalArgumentException.
    this.timeBaseCombo.setSelectedIndex(selectedIndex);
    // A model built from a non-empty vector already selects its first item, so selecting index 0
    // fires no item event. Calling the listener directly makes sure the date controls match the
    // selection either way.
    if (this.timeBaseCombo.getSelectedItem() != null) {
      this.new TimeBaseComboItemListener()
          .itemStateChanged(new ItemEvent(this.timeBaseCombo, ItemEvent.ITEM_STATE_CHANGED,
          this.timeBaseCombo.getSelectedItem(), ItemEvent.SELECTED));
    }
    // Both privilege variables name the same view privilege that checkPrivileges tests.
    this.dataSetFilterPanel.getVariables().put("PRIV_VENDEE", "LOCATION_BST_HISTORY_VIEW");
    this.dataSetFilterPanel.getVariables().put("PRIV_WAREH", "LOCATION_BST_HISTORY_VIEW");
    // Applies the starting check-box state (company only) to the filter panel before any listing.
    this.refreshUnitTypeFilter();
  }

  protected Object listEntity(Object param) throws Exception {
    // With no box checked, company is checked again so the mask is never 0. setSelected fires no
    // action event, so the filter variables are not refreshed here; refreshUnitTypeFilter's own
    // fallback already gives "WH" for this case.
    if (!this.companyCheck.isSelected() && !this.lowerUnitCheck.isSelected()
        && !this.monitoredWarehouseCheck.isSelected() && !this.fiscalWarehouseCheck.isSelected()) {
      this.companyCheck.setSelected(true);
    }
    // Bit flags of the selected unit types.
    int unitTypeMask = 0;
    // Company adds 1, lower unit 2, monitored warehouse 4 and fiscal warehouse 8. For example,
    // company plus fiscal warehouse gives 9.
    if (this.companyCheck.isSelected()) {
      unitTypeMask |= 1;
    }
    if (this.lowerUnitCheck.isSelected()) {
      unitTypeMask |= 2;
    }
    if (this.monitoredWarehouseCheck.isSelected()) {
      unitTypeMask |= 4;
    }
    if (this.fiscalWarehouseCheck.isSelected()) {
      unitTypeMask |= 8;
    }
    // Assumes the combo has a selected CodeValue, which prepared sets up.
    final String timeBaseCode = ((CodeValue) this.timeBaseCombo.getSelectedItem()).code.toString();
    // TX_TIME reads the date-time picker and FSCL_DATE reads the date-only picker. Any other
    // time-base code sends a null time.
    Date bstTime = null;
    if (timeBaseCode.equals("TX_TIME")) {
      bstTime = this.txTimePicker.getDateTime();
    }
    else if (timeBaseCode.equals("FSCL_DATE")) {
      bstTime = this.fiscalDatePicker.getDate();
    }

    // list starts as an empty TransientRecordSet, and the service fills it. On failure, message
    // receives the text used for the thrown exception.
    final VariantHolder list = new VariantHolder();
    list.value = new TransientRecordSet();
    final VariantHolder message = new VariantHolder();

    // A new stub is made on the default consumer's session for each listing.
    BoxedStockHistory boxedStockHistory = new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(BoxedStockHistory.class);
    // A false return becomes a RemoteException carrying the service's message; otherwise the
    // filled record set is returned.
    if (!boxedStockHistory.listLocation(timeBaseCode, bstTime, unitTypeMask, param, list, message)) {
      throw new RemoteException((String) message.value);
    }

    return list.value;
  }

  protected void checkPrivileges() throws Exception {
    final VariantHolder reason = new VariantHolder();
    // Viewing depends only on the LOCATION_BST_HISTORY_VIEW privilege, checked with no unit and
    // Global.UNKNOWN_ID.
    this.canView = SysUserPaHelper
        .validate((BigDecimal) null, "LOCATION_BST_HISTORY_VIEW", Global.UNKNOWN_ID, reason);
    // Editing stays off whatever the privilege check says.
    this.canInsert = false;
    this.canModify = false;
    this.canDelete = false;
  }

  /**
   * Both WAREH_NUM and UNIT_CODE conditions get a picker that opens a selection dialog and writes
   * the chosen codes into the condition value.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(this.conditionItems,
        new String[] {"WAREH_NUM", "UNIT_CODE"}, new ConditionValuePickable() {

      public boolean pick(ConditionItem item, VariantHolder<Object> targetValue) {
        Object value = null;
        if (item.name.equals("WAREH_NUM")) {
          // Warehouses are picked from the owner's WH units under the view privilege. More than
          // one selected row gives a String array of UNIT_NUM; a single row gives a plain String.
          RecordSet rs = null;
          if ((rs = SysOwnerUnitSelectDialog
              .select(LocationBstHistoryFrame.this, (BigDecimal) Consumer
                  .getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, true, true,
              "LOCATION_BST_HISTORY_VIEW")) != null) {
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
        else {
          if (item.name.equals("UNIT_CODE")) {
            RecordSet rs = null;
            // Units are picked from SysUnitSelectDialog. Several rows become a String array of
            // UNIT_CODE, and one row becomes a single String.
            if ((rs = SysUnitSelectDialog.select(LocationBstHistoryFrame.this, null, true, false)) != null) {
              if (rs.recordCount() > 1) {
                value = new String[rs.recordCount()];
                for (int i = 0; i < rs.recordCount(); i++) {
                  ((String[]) value)[i] = rs.getRecord(i).getField(
                      "UNIT_CODE").getString();
                }
              }
              else {
                value = rs.getRecord(0).getField("UNIT_CODE").getString();
              }
            }
          }
        }
        // When the dialog returns null, targetValue is left as it was and false is returned, so
        // the existing condition value survives.
        if (value != null) {
          targetValue.value = value;
        }
        return value != null;
      }
    });
  }
  /**
   * Shows the transaction-time controls only for TX_TIME; any other code, including FSCL_DATE,
   * shows the fiscal-date controls. It reads the current selection instead of the event, so
   * deselect and select events give the same result.
   */
  private class TimeBaseComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      final boolean bx = ((CodeValue) LocationBstHistoryFrame.this.timeBaseCombo.getSelectedItem()).code.toString().equals(
          "TX_TIME");
      LocationBstHistoryFrame.this.txTimeLabel.setVisible(bx);
      LocationBstHistoryFrame.this.txTimePicker.setVisible(bx);
      LocationBstHistoryFrame.this.fiscalDateLabel.setVisible(!bx);
      LocationBstHistoryFrame.this.fiscalDatePicker.setVisible(!bx);
    }
  }

  /**
   * Flips the footer's visibility on every click without reading the box's state.
   */
  private class SummaryCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      LocationBstHistoryFrame.this.listFooterPanel
          .setVisible(!LocationBstHistoryFrame.this.listFooterPanel.isVisible());
    }
  }

  /**
   * Like the other type-box listeners, this one recomputes the filter variables from all four
   * boxes.
   */
  private class WarehouseMoniteredCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      LocationBstHistoryFrame.this.refreshUnitTypeFilter();
    }
  }

  /**
   * Also attached to the company box, so both that box and the lower-unit box refresh the filter
   * the same way.
   */
  private class LowerUnitCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      LocationBstHistoryFrame.this.refreshUnitTypeFilter();
    }
  }

  /**
   * The fiscal-warehouse box adds or removes "SW" through the same refresh.
   */
  private class FiscalWarehouseCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      LocationBstHistoryFrame.this.refreshUnitTypeFilter();
    }
  }
}
