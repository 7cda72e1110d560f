/*
 * A read-only history viewer for boxed warehouse stock, built on SingleDataSetFrame with insert,
 * modify and delete turned off. jbInit lays out the list columns, the filter controls (time base,
 * point in time, unit-type checkboxes) and a hidden footer with two summed totals. prepareData
 * returns the BOOLEAN and TIME_BASE code record sets, and prepared casts them back to fill the
 * pick-list dataset and the time-base combo before syncing the filter panel. Checkbox listeners
 * keep the filter panel's unit-type variables current through updateUnitTypeFilter. listEntity
 * turns the same checkboxes into a bit mask and asks the remote BoxedStockHistory service for the
 * rows.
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

public class WarehouseBstHistoryFrame extends SingleDataSetFrame {
  /**
   * Unit-type checkboxes must rebuild the filter panel variables on every click, because the panel
   * reads them when the user picks condition values.
   */
  private class WarehouseMoniteredCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      updateUnitTypeFilter();
    }
  }

  /**
   * The transaction-time and fiscal-date controls share grid cells (4,0) and (5,0), so exactly one
   * pair is shown. Code TX_TIME shows the date-time picker, and any other code shows the date-only
   * picker.
   */
  private class TimeBaseComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent evt) {
      boolean state = ((CodeValue) timeBaseCombo.getSelectedItem()).code.toString().equals("TX_TIME");

      txTimeLabel.setVisible(state);
      txTimePicker.setVisible(state);
      fiscalDateLabel.setVisible(!state);
      fiscalDatePicker.setVisible(!state);
    }
  }

  private class FiscalWarehouseCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      updateUnitTypeFilter();
    }
  }

  /**
   * Toggles the footer instead of reading the checkbox state, so it relies on jbInit starting both
   * in step: checkbox unselected and footer hidden.
   */
  private class SummaryCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      listFooterPanel.setVisible(!listFooterPanel.isVisible());
    }
  }

  /**
   * Attached to both companyCheck and lowerUnitCheck.
   */
  private class LowerUnitCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent evt) {
      updateUnitTypeFilter();
    }
  }

  /**
   * Exceptions from jbInit are only printed, so a layout failure still yields an open frame. The
   * three flags make the frame read-only, and pack runs last so sizes reflect the finished layout.
   */
  public WarehouseBstHistoryFrame() {
    super();
    setBounds(0, 0, 800, 600);

    try {
      jbInit();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    canInsert = false;
    canModify = false;
    canDelete = false;

    pack();
  }

  private void jbInit() {
    // Empty until prepared loads the BOOLEAN codes into it, and it serves as the lookup source for
    // the BXI_ENABLED description column.
    boolCodeSet = new StorageDataSet();

    Column column = new Column();

    // Columns set invisible with setVisible(0) are still fetched and available to filters and
    // lookups; they are just not shown in the table.
    column.setModel("SYS_UNIT.UNIT_CODE");
    column.setVisible(0);

    Column column2 = new Column();

    column2.setModel("SYS_UNIT.UNIT_NAME");
    column2.setVisible(0);

    Column column3 = new Column();

    column3.setModel("VENDEE.VENDEE_CODE");
    column3.setVisible(0);

    Column column4 = new Column();

    column4.setVisible(0);
    column4.setModel("WAREH_BST.WAREH_ID");

    Column column5 = new Column();

    column5.setModel("WAREH.WAREH_NUM");

    Column column6 = new Column();

    column6.setModel("WAREH.WAREH_NAME");

    Column column7 = new Column();

    column7.setModel("WAREH_BST.BOX_CODE");

    Column column8 = new Column();

    column8.setVisible(0);
    column8.setModel("WAREH_BST.BXI_ENABLED");

    Column column9 = new Column();

    // Matches this dataset's BXI_ENABLED against boolCodeSet's CODE and shows the matching
    // DESCRIPTION. Because the value is looked up rather than stored, prepareData drops it from
    // conditions and sorting.
    column9.setPickList(new PickListDescriptor(boolCodeSet, new String[] {"CODE", }, new String[] {"DESCRIPTION", },
                                               new String[] {"BXI_ENABLED", }, "DESCRIPTION", true));
    column9.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

    Column column10 = new Column();

    column10.setModel("WAREH_BST.STK_ON_HAND");

    Column column11 = new Column();

    // A second, hidden copy of STK_ON_HAND renamed TTL_STK_ON_HAND. Its aggregate has no grouping
    // columns, so it holds one sum over all rows, which stockTotalField displays in the footer.
    column11.setModel("WAREH_BST.STK_ON_HAND");
    column11.setVisible(0);
    column11.setAgg(new AggDescriptor(null, "STK_ON_HAND", new SumAggOperator()));
    column11.setCalcType(2);
    column11.setColumnName("TTL_STK_ON_HAND");

    Column column12 = new Column();

    column12.setModel("WAREH_BST.QTY_HIST");

    Column column13 = new Column();

    // Same pattern as TTL_STK_ON_HAND: a hidden column summing QTY_HIST over all rows, bound to
    // qtyTotalField.
    column13.setModel("WAREH_BST.QTY_HIST");
    column13.setVisible(0);
    column13.setAgg(new AggDescriptor(null, "QTY_HIST", new SumAggOperator()));
    column13.setCalcType(2);
    column13.setColumnName("TTL_QTY_HIST");

    Column column14 = new Column();

    column14.setModel("BOX.TTL_QTY");
    dataSet.setColumns(new Column[] {column, column2, column3, column4, column5, column6, column7, column8, column9, column10, column11, column12, column13, column14});
    // Sized in row-height units, so the table scales with the font: a 16-pixel row gives 640 by
    // 272 pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 40, listTable.getRowHeight() * 17));
    setTitle(MessageFormat.format(DataModel.getDefault().getCaption("HISTORY_OF"), DataModel.getDefault().getCaption("WAREH_BST")));

    GridBagLayout gridBagLayout1 = new GridBagLayout();

    // Columns 0, 3 and 6 are 5-pixel gutters, and row 1 is a 5-pixel spacer between the time
    // controls and the checkbox row.
    gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
    gridBagLayout1.rowHeights = new int[] {0, 5, 0, 5};
    filterModePanel.setLayout(gridBagLayout1);
    checkPanel = new JPanel();

    GridBagLayout gridBagLayout11 = new GridBagLayout();

    checkPanel.setLayout(gridBagLayout11);
    // The checkbox strip spans grid columns 1 to 5 on row 2, below the time-base controls.
    filterModePanel.add(checkPanel, new GridBagConstraints(1, 2, 5, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    companyCheck = new JCheckBox();
    companyCheck.addActionListener(new LowerUnitCheckActionListener());
    // Preselected so a fresh frame filters on ordinary warehouses (WH) without any user action.
    companyCheck.setSelected(true);
    checkPanel.add(companyCheck, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));
    lowerUnitCheck = new JCheckBox();
    lowerUnitCheck.addActionListener(new LowerUnitCheckActionListener());
    checkPanel.add(lowerUnitCheck, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));
    monitoredWarehCheck = new JCheckBox();
    monitoredWarehCheck.addActionListener(new WarehouseMoniteredCheckActionListener());
    checkPanel.add(monitoredWarehCheck, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    monitoredWarehCheck.setText(DataModel.getDefault().getCaption("MTRD_WAREH"));
    fiscalWarehouseCheck = new JCheckBox();
    fiscalWarehouseCheck.addActionListener(new FiscalWarehouseCheckActionListener());
    fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption("FISCAL_WAREHOUSE"));
    checkPanel.add(fiscalWarehouseCheck, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    txTimeLabel = new JLabel();
    filterModePanel.add(txTimeLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    txTimeLabel.setText(DataModel.getDefault().getLabel("WAREH_BST_TX.TX_TIME"));
    txTimePicker = new JDateTimePicker();
    filterModePanel.add(txTimePicker, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    timeBaseLabel = new JLabel();
    filterModePanel.add(timeBaseLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    timeBaseLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.TIME_BASE_DESC"));
    timeBaseCombo = new JComboBox();
    // Gives the combo a fixed width of eight characters so that long descriptions loaded later do
    // not stretch the layout.
    timeBaseCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    timeBaseCombo.addItemListener(new TimeBaseComboItemListener());
    filterModePanel.add(timeBaseCombo, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    fiscalDateLabel = new JLabel();
    filterModePanel.add(fiscalDateLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    fiscalDateLabel.setText(DataModel.getDefault().getLabel("WAREH_BST_TX.FSCL_DATE"));
    fiscalDatePicker = new JDatePicker();
    filterModePanel.add(fiscalDatePicker, new GridBagConstraints(5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    newButton.setVisible(false);
    deleteButton.setVisible(false);
    saveButton.setVisible(false);
    cancelButton.setVisible(false);

    // Hides whatever toolbar component directly follows refreshButton; this needs refreshButton
    // not to be the last component in mainToolBar.
    Component component = mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton) + 1);

    component.setVisible(false);
    bottomPanel = new JPanel();
    bottomPanel.setLayout(new BorderLayout());
    // An empty panel on row 3 with vertical weight 1 that takes up spare height, keeping the
    // filter rows packed at the top.
    filterModePanel.add(bottomPanel, new GridBagConstraints(1, 3, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    summaryCheck = new JCheckBox();
    summaryCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SUMMARY")));
    summaryCheck.setSelected(false);
    summaryCheck.addActionListener(new SummaryCheckActionListener());
    mainToolBar.add(summaryCheck);
    // Hidden at start to match summaryCheck being unselected; SummaryCheckActionListener toggles
    // it from here.
    listFooterPanel.setVisible(false);

    GridBagLayout gridBagLayout = new GridBagLayout();

    gridBagLayout.rowHeights = new int[] {0, 5};
    // The wide last column pushes the two total fields toward the left of the footer.
    gridBagLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 320};
    listFooterPanel.setLayout(gridBagLayout);
    listFooterPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SUMMARY")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
    stockTotalLabel = new JLabel();
    stockTotalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_BST.STK_ON_HAND")));
    listFooterPanel.add(stockTotalLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    stockTotalField = new JdbTextField();
    stockTotalField.setEditable(false);
    stockTotalField.setColumns(12);
    stockTotalField.setDataSet(dataSet);
    stockTotalField.setColumnName("TTL_STK_ON_HAND");
    listFooterPanel.add(stockTotalField, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    qtyTotalLabel = new JLabel();
    qtyTotalLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_BST.QTY_HIST")));
    listFooterPanel.add(qtyTotalLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    qtyTotalField = new JdbTextField();
    qtyTotalField.setEditable(false);
    qtyTotalField.setColumns(12);
    qtyTotalField.setDataSet(dataSet);
    qtyTotalField.setColumnName("TTL_QTY_HIST");
    listFooterPanel.add(qtyTotalField, new GridBagConstraints(5, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }

  protected Object prepareData() throws Exception {
    // The two code sets are returned in a fixed order; prepared reads index 0 as BOOLEAN and index
    // 1 as TIME_BASE.
    entityClass = BoxedStockHistory.class;

    RecordSet[] rss = new RecordSet[] {SysCodeHelper.getRecordSet("BOOLEAN"), SysCodeHelper.getRecordSet("TIME_BASE")};

    // The same array serves both lists, so a change to one applies to the other.
    omitConditionItems = new String[] {"BXI_ENABLED_DESC"};
    omitSortItems = omitConditionItems;

    return rss;
  }

  protected void prepared(Object data) throws Exception {
    RecordSet[] rss = (RecordSet[]) data;

    // Fills the pick-list source for the BXI_ENABLED description column.
    DataSetHelper.loadFromRecordSet(boolCodeSet, rss[0]);

    Vector v = new Vector();
    int sel = 0;

    // Selects the FSCL_DATE entry if present, otherwise index 0. With codes [TX_TIME, FSCL_DATE],
    // sel ends at 1. If a code repeats, the last match wins.
    for (int i = 0; i < rss[1].recordCount(); i++) {
      if (rss[1].getRecord(i).getField("CODE").getString().equals("FSCL_DATE"))
        sel = i;

      v.add(new CodeValue(rss[1].getRecord(i).getField("CODE").getString(),
                          rss[1].getRecord(i).getField("DESCRIPTION").getString()));
    }

    timeBaseCombo.setModel(new DefaultComboBoxModel(v));
    timeBaseCombo.setSelectedIndex(sel);

    // The listener is called directly because installing the model already selects the first item,
    // so setSelectedIndex(0) changes nothing and fires no event. Without this call, both picker
    // pairs would keep their initial visibility.
    if (timeBaseCombo.getSelectedItem() != null)
      new TimeBaseComboItemListener().itemStateChanged(new ItemEvent(timeBaseCombo, ItemEvent.ITEM_FIRST,
          timeBaseCombo.getSelectedItem(), ItemEvent.SELECTED));

    // Lookup dialogs in the filter panel are limited by the same privilege that checkPrivileges
    // validates.
    dataSetFilterPanel.getVariables().put("PRIV_VENDEE", "WAREHOUSE_BST_HISTORY_VIEW");
    dataSetFilterPanel.getVariables().put("PRIV_WAREH", "WAREHOUSE_BST_HISTORY_VIEW");

    // Brings the filter panel in line with the initial checkbox states, because no click has
    // happened yet.
    updateUnitTypeFilter();
  }

  /**
   * Builds a semicolon-separated unit-type list from the company (WH), monitored (MW) and fiscal
   * (SW) checkboxes, falling back to WH when none is ticked. For example, company plus fiscal
   * gives "WH;SW". lowerUnitCheck adds no code; it only picks the schema. The LOWER schema clears
   * UNIT_TYPE and sets visible and selectable types, with vendees (VE) visible but not selectable,
   * e.g. "VE;WH;MW". The NORMAL schema sets UNIT_TYPE and clears the other two.
   */
  private void updateUnitTypeFilter() {
    String unitTypeCode = "";

    if (companyCheck.isSelected()) {
      if (unitTypeCode.length() > 0)
        unitTypeCode += ';';

      unitTypeCode += "WH";
    }

    if (monitoredWarehCheck.isSelected()) {
      if (unitTypeCode.length() > 0)
        unitTypeCode += ';';

      unitTypeCode += "MW";
    }

    if (fiscalWarehouseCheck.isSelected()) {
      if (unitTypeCode.length() > 0)
        unitTypeCode += ';';

      unitTypeCode += "SW";
    }

    if (unitTypeCode.length() == 0)
      unitTypeCode = "WH";

    if (lowerUnitCheck.isSelected()) {
      dataSetFilterPanel.setSchema("LOWER");
      dataSetFilterPanel.getVariables().put("UNIT_TYPE", null);
      dataSetFilterPanel.getVariables().put("MODE", "L");
      dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE" + ";" + unitTypeCode);
      dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", unitTypeCode);
    } else {
      dataSetFilterPanel.setSchema("NORMAL");
      dataSetFilterPanel.getVariables().put("MODE", "O");
      dataSetFilterPanel.getVariables().put("UNIT_TYPE", unitTypeCode);
      dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", null);
      dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", null);
    }
  }

  protected Object listEntity(Object cond) throws Exception {
    // If all four boxes are clear, company is ticked again so the query never asks for no unit
    // types. setSelected fires no action event, so the filter panel is not rebuilt here.
    if (!companyCheck.isSelected() && !lowerUnitCheck.isSelected() && !monitoredWarehCheck.isSelected() &&
        !fiscalWarehouseCheck.isSelected())
      companyCheck.setSelected(true);

    // Bit flags: 1 company, 2 lower units, 4 monitored warehouses, 8 fiscal warehouses
    int unitType = 0;

    if (companyCheck.isSelected())
      unitType |= 1;

    if (lowerUnitCheck.isSelected())
      unitType |= 2;

    if (monitoredWarehCheck.isSelected())
      unitType |= 4;

    if (fiscalWarehouseCheck.isSelected())
      unitType |= 8;

    // Only TX_TIME and FSCL_DATE supply a time; any other code sends a null time to the service.
    String tb = ((CodeValue) timeBaseCombo.getSelectedItem()).code.toString();
    Date timeOnTx = null;
    
    if (tb.equals("TX_TIME"))
      timeOnTx = txTimePicker.getDateTime();
    else if (tb.equals("FSCL_DATE"))
      timeOnTx = fiscalDatePicker.getDate();

    // The result holder starts with an empty record set for the service to fill. A false return is
    // turned into a RemoteException carrying the service's message.
    VariantHolder resutlH = new VariantHolder(), messageH = new VariantHolder(); 

    resutlH.value = new TransientRecordSet();

    // Example: company plus monitored warehouses gives a mask of 1 | 4 = 5.
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(BoxedStockHistory.class).list(tb, timeOnTx, unitType, cond, resutlH, messageH))
      throw new RemoteException((String) messageH.value);

    return resutlH.value;
  }

  /**
   * Viewing depends on the WAREHOUSE_BST_HISTORY_VIEW privilege checked against Global.UNKNOWN_ID.
   * The message holder is not read, and the write flags are forced off again here as in the
   * constructor.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder messageH = new VariantHolder();

    canView = SysUserPaHelper.validate(null, "WAREHOUSE_BST_HISTORY_VIEW", Global.UNKNOWN_ID, messageH);
    canInsert = false;
    canModify = false;
    canDelete = false;
  }

  protected void prepareConditions() {
    // Adds pick dialogs to the WAREH_NUM and UNIT_CODE condition items.
    ConditionItemsHelper.bindPicker(conditionItems, new String[] {"WAREH_NUM", "UNIT_CODE", }, new ConditionValuePickable() {
      public boolean pick(ConditionItem ci, VariantHolder<Object> value) {
        Object result = null;
        RecordSet rs;

        if (ci.name.equals("WAREH_NUM")) {
          // Warehouse choices come from the owner-unit dialog, limited to type WH, the session's
          // OWNER_ID and the view privilege. Selecting several rows yields a String array of
          // UNIT_NUM values, and a single row yields one String.
          if ((rs = SysOwnerUnitSelectDialog.select(WarehouseBstHistoryFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, true, true, "WAREHOUSE_BST_HISTORY_VIEW")) != null) {
            if (rs.recordCount() > 1) {
              result = new String[rs.recordCount()];

              for (int i = 0; i < rs.recordCount(); i++)
                ((String[]) result)[i] = rs.getRecord(i).getField("UNIT_NUM").getString();
            } else
              result = rs.getRecord(0).getField("UNIT_NUM").getString();
          }
        } else if (ci.name.equals("UNIT_CODE")) {
          // The unit dialog returns UNIT_CODE values, shaped the same way as the warehouse branch:
          // an array for several rows, a String for one.
          if ((rs = SysUnitSelectDialog.select(WarehouseBstHistoryFrame.this, null, true, false)) != null) {
            if (rs.recordCount() > 1) {
              result = new String[rs.recordCount()];

              for (int i = 0; i < rs.recordCount(); i++)
                ((String[]) result)[i] = rs.getRecord(i).getField("UNIT_CODE").getString();
            } else
              result = rs.getRecord(0).getField("UNIT_CODE").getString();
          }
        }

        // When the dialog is cancelled, the condition value is left untouched and false tells the
        // caller nothing was picked.
        if (result != null)
          value.value = result;

        if (result != null)
          return true;
        else
          return false;
      }
    });
  }

  private StorageDataSet boolCodeSet;
  private JLabel stockTotalLabel;
  private JdbTextField stockTotalField;
  private JLabel qtyTotalLabel;
  private JdbTextField qtyTotalField;
  private JLabel txTimeLabel;
  private JDateTimePicker txTimePicker;
  private JLabel timeBaseLabel;
  /**
   * Items are CodeValue entries built in prepared; their code strings drive both picker visibility
   * and the time passed to listEntity.
   */
  private JComboBox timeBaseCombo;
  private JLabel fiscalDateLabel;
  private JDatePicker fiscalDatePicker;
  private JCheckBox companyCheck;
  private JCheckBox monitoredWarehCheck;
  private JPanel checkPanel;
  private JCheckBox lowerUnitCheck;
  private JCheckBox summaryCheck;
  private JPanel bottomPanel;
  private JCheckBox fiscalWarehouseCheck;
}
