/*
 * Shows a read-only, cross-tabbed list of warehouse stock on hand and quantity history by
 * warehouse, product class, color, edition, SAT and spec. The constructor builds the columns,
 * filter controls and summary footer. prepareData then fetches lookup record sets and system
 * parameters into a fixed-index array, and prepared loads that array into pick-list data sets, the
 * time-base combo and the TdDataSet key layout. The unit check boxes are encoded twice:
 * applyUnitTypeFilter writes code strings into the filter panel variables, and listEntity turns
 * the same boxes into bit flags for the AssortedStockHistory list call. A load-row listener
 * expands each loaded row's EGN_STR into EGN_QTY value columns.
 */
package com.jalratro.crosslink.logistics.stock.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.stock.intf.AssortedStockHistory;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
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
import com.jalratro.swing.JDateTimePicker;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * A form for displaying warehouse asset histories.
 */
public class WarehouseAstHistoryFrame extends SingleDataSetFrame {
  private JPanel footerSpacerPanel;
  private JCheckBox fiscalWarehouseCheck;
  private JPanel filterSpacerPanel;
  private JCheckBox companyCheck;
  private JCheckBox lowerUnitCheck;
  private JCheckBox monitoredWarehouseCheck;
  private JLabel timeBaseLabel;
  private JComboBox timeBaseCombo;
  private JLabel txTimeLabel;
  private JDateTimePicker txTimePicker;
  private JLabel fiscalDateLabel;
  private JDatePicker fiscalDatePicker;
  private JPanel checkBoxPanel;

  private JCheckBox summaryCheck;
  private JLabel stockOnHandLabel;
  private JdbTextField totalStockOnHandField;
  private JLabel qtyHistLabel;
  private JdbTextField totalQtyHistField;

  /**
   * Holds the SEASON code table that backs the SEASON_DESC pick list; it stays empty until
   * prepared loads it.
   */
  private StorageDataSet seasonDataSet;

  /**
   * Each of these lookup data sets backs one or more pick lists declared in initComponents and is
   * filled from prepareData's array in prepared, so pick-list displays are blank before that.
   */
  private StorageDataSet brandDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet satDataSet;
  /**
   * Wraps dataSet for the list table, which shows this cross-tab view rather than dataSet
   * directly; its key and value layout is set in prepared.
   */
  private TdDataSet historyTdDataSet;
  /**
   * Starts empty and is replaced in prepareData from the PRODUCT_BXI_DISPLAY_MODE parameter;
   * prepared compares it ignoring case with "N" and "B".
   */
  private String displayMode = "";
  /**
   * Raw STOCK_QUERY_PROPERTY_FIELDS parameter read in prepareData; it may be null, which prepared
   * checks before parsing it.
   */
  private String queryPropertyFields;
  /**
   * The value of the PROD_CLS entry in queryPropertyFields; it stays null when the parameter lacks
   * that entry.
   */
  private String prodClassFilter;

  /**
   * Collects the ';'-separated column names placed after "PROD_CLS_CODE:*=" in the key spec; it is
   * appended to in prepared and never cleared.
   */
  private StringBuffer extraColumnNames = new StringBuffer();

  /**
   * pack runs last, so the window ends at its components' preferred sizes rather than the 800 by
   * 600 bounds set first.
   */
  public WarehouseAstHistoryFrame() {
    setBounds(0, 0, 800, 600);
    try {
      // A failure here is only printed, and construction continues with whatever components were
      // built before it.
      initComponents();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    // The edit flags start off here and checkPrivileges sets them off again, so the frame never
    // allows insert, modify or delete.
    canInsert = false;
    canModify = false;
    canDelete = false;
    pack();
  }

  private void initComponents() throws Exception {
    // The lookup data sets are created before the columns because each PickListDescriptor below
    // takes its data set by reference.
    brandDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    seasonDataSet = new StorageDataSet();
    satDataSet = new StorageDataSet();
    Column COL_UNIT_NUM = new Column();
    COL_UNIT_NUM.setModel("SYS_UNIT.UNIT_CODE");
    COL_UNIT_NUM.setVisible(0);
    Column COL_UNIT_NAME = new Column();
    COL_UNIT_NAME.setModel("SYS_UNIT.UNIT_NAME");
    COL_UNIT_NAME.setVisible(0);
    Column COL_VENDEE_CODE = new Column();
    COL_VENDEE_CODE.setModel("VENDEE.VENDEE_CODE");
    COL_VENDEE_CODE.setVisible(0);
    Column COL_WAREH_ID = new Column();
    COL_WAREH_ID.setVisible(0);
    COL_WAREH_ID.setModel("WAREH_AST.WAREH_ID");
    Column COL_WAREH_NUM = new Column();
    COL_WAREH_NUM.setModel("WAREH.WAREH_NUM");
    Column COL_WAREH_NAME = new Column();
    COL_WAREH_NAME.setModel("WAREH.WAREH_NAME");
    Column COL_PROD_CLS_ID = new Column();
    COL_PROD_CLS_ID.setVisible(0);
    COL_PROD_CLS_ID.setModel("WAREH_AST.PROD_CLS_ID");
    Column COL_PROD_CLS_CODE = new Column();
    COL_PROD_CLS_CODE.setModel("PROD_CLS.PROD_CLS_CODE");
    Column COL_PROD_CLS_NAME = new Column();
    COL_PROD_CLS_NAME.setModel("PROD_CLS.PROD_NAME");
    Column COL_BRAND_ID = new Column();
    COL_BRAND_ID.setVisible(0);
    COL_BRAND_ID.setModel("PROD_CLS.BRAND_ID");
    Column COL_PROD_CAT_ID = new Column();
    COL_PROD_CAT_ID.setVisible(0);
    COL_PROD_CAT_ID.setModel("PROD_CAT.PROD_CAT_ID");
    Column COL_BRAND_NAME = new Column();
    COL_BRAND_NAME.setModel("BRAND.BRAND_NAME");
    // The pick list matches the row's BRAND_ID against BRAND_ID in brandDataSet and displays that
    // row's BRAND_NAME; its single destination column is BRAND_ID.
    COL_BRAND_NAME.setPickList(new PickListDescriptor(brandDataSet,
        new String[]{"BRAND_ID"},new String[]{"BRAND_NAME"},
        new String[]{"BRAND_ID"},"BRAND_NAME",true));
    Column COL_COLOR_ID = new Column();
    COL_COLOR_ID.setVisible(0);
    COL_COLOR_ID.setModel("COLOR.COLOR_ID");
    Column COL_COLOR_CODE = new Column();
    // COLOR_CODE and COLOR_NAME both look up colorDataSet through the row's COLOR_ID, so both
    // change together when the color changes.
    COL_COLOR_CODE.setPickList(new PickListDescriptor(colorDataSet,
        new String[]{"COLOR_ID"},new String[]{"COLOR_CODE"},
        new String[]{"COLOR_ID"},"COLOR_CODE",true));
    COL_COLOR_CODE.setModel("COLOR.COLOR_CODE");
    Column COL_COLOR_NAME = new Column();
    COL_COLOR_NAME.setPickList(new PickListDescriptor(colorDataSet,
        new String[]{"COLOR_ID"},new String[]{"COLOR_NAME"},
        new String[]{"COLOR_ID"},"COLOR_NAME",true));
    COL_COLOR_NAME.setModel("COLOR.COLOR_NAME");
    Column COL_EDITION_col = new Column();
    COL_EDITION_col.setModel("PROD_CLS.EDITION");
    COL_EDITION_col.setVisible(0);
    Column COL_EDITION_DESC = new Column();
    COL_EDITION_DESC.setModel("SYS_CODE_DESC.EDITION_DESC");
    // Looks up CODE in the EDITION code table through the row's EDITION column, which is the
    // hidden PROD_CLS.EDITION column above.
    COL_EDITION_DESC.setPickList(new PickListDescriptor(editionDataSet,
        new String[]{"CODE"},new String[]{"DESCRIPTION"},
        new String[]{"EDITION"},"DESCRIPTION",true));
    Column COL_YEAR_VAL = new Column();
    COL_YEAR_VAL.setModel("PROD_CLS.YEAR_VAL");
    Column COL_SEASON = new Column();
    COL_SEASON.setModel("PROD_CLS.SEASON");
    COL_SEASON.setVisible(0);
    Column COL_SEASON_DESC = new Column();
    COL_SEASON_DESC.setCalcType(3);
    // Uses the hidden SEASON column as its destination, matched against CODE in the SEASON code
    // table, and displays DESCRIPTION.
    COL_SEASON_DESC.setPickList(new PickListDescriptor(seasonDataSet,
        new String[]{"CODE"},new String[]{"DESCRIPTION"},
        new String[]{"SEASON"},"DESCRIPTION",true));
    COL_SEASON_DESC.setModel("SYS_CODE_DESC.SEASON_DESC");
    Column COL_SAT_ID = new Column();
    COL_SAT_ID.setVisible(0);
    COL_SAT_ID.setModel("WAREH_AST.SAT_ID");
    Column COL_SAT_NUM = new Column();
    COL_SAT_NUM.setModel("SAT.SAT_NUM");
    Column COL_SAT_NAME = new Column();
    COL_SAT_NAME.setModel("SAT.SAT_NAME");
    // Matched through SAT_ID into satDataSet; the column is read-only and starts hidden, and
    // prepared may make it visible depending on the display mode.
    COL_SAT_NAME.setPickList(new PickListDescriptor(satDataSet,
        new String[]{"SAT_ID"},new String[]{"SAT_NAME"},
        new String[]{"SAT_ID"},"SAT_NAME",true));
    COL_SAT_NAME.setEditable(false);
    COL_SAT_NAME.setVisible(0);
    Column COL_SPEC_ID = new Column();
    COL_SPEC_ID.setVisible(0);
    COL_SPEC_ID.setModel("PROD_CLS.SPEC_ID");
    Column COL_SPEC_CODE = new Column();
    // All three spec columns look up specDataSet through SPEC_ID, so the code, number and name
    // always come from the same spec record.
    COL_SPEC_CODE.setPickList(new PickListDescriptor(specDataSet,
        new String[]{"SPEC_ID"},new String[]{"SPEC_CODE"},
        new String[]{"SPEC_ID"},"SPEC_CODE",true));
    COL_SPEC_CODE.setVisible(0);
    COL_SPEC_CODE.setModel("SPEC.SPEC_CODE");
    Column COL_SPEC_NUM = new Column();
    COL_SPEC_NUM.setCalcType(3);
    COL_SPEC_NUM.setPickList(new PickListDescriptor(specDataSet,
        new String[]{"SPEC_ID"},new String[]{"SPEC_NUM"},
        new String[]{"SPEC_ID"},"SPEC_NUM",true));
    COL_SPEC_NUM.setModel("SPEC.SPEC_NUM");
    Column COL_SPEC_NAME = new Column();
    COL_SPEC_NAME.setCalcType(3);
    COL_SPEC_NAME.setPickList(new PickListDescriptor(specDataSet,
        new String[]{"SPEC_ID"},new String[]{"SPEC_NAME"},
        new String[]{"SPEC_ID"},"SPEC_NAME",true));
    COL_SPEC_NAME.setModel("SPEC.SPEC_NAME");
    // Hidden, but named in the EGN_STR key spec in prepared, so it travels with each EGN_STR key
    // value.
    Column COL_UNIT_QTY = new Column();
    COL_UNIT_QTY.setVisible(0);
    COL_UNIT_QTY.setModel("WAREH_AST.UNIT_QTY");
    // Filled on the client by the load-row listener, which is why prepareData omits it from server
    // conditions and sorts.
    Column COL_EGN_QTY = new Column();
    COL_EGN_QTY.setModel("EGN_TBL_DTL.QTY");
    // Renamed so the value column key "EGN_QTY" names this column rather than the model's QTY.
    COL_EGN_QTY.setColumnName("EGN_QTY");
    // Carries the encoded string that the load-row listener reads under the name EGN_STR and
    // splits into EGN_QTY.
    Column COL_ENG_STR1 = new Column();
    COL_ENG_STR1.setVisible(0);
    COL_ENG_STR1.setModel("WAREH_AST.EGN_STR");
    Column COL_STK_ON_HAND = new Column();
    COL_STK_ON_HAND.setModel("WAREH_AST.STK_ON_HAND");
    // Shares the STK_ON_HAND model but takes its own name below, so it can sit next to the real
    // STK_ON_HAND column and the footer field can bind to it by name.
    Column COL_TTL_STK_ON_HAND = new Column();
    COL_TTL_STK_ON_HAND.setModel("WAREH_AST.STK_ON_HAND");
    COL_TTL_STK_ON_HAND.setVisible(0);
    // Sums STK_ON_HAND over all rows into a hidden column shown by the summary footer field.
    COL_TTL_STK_ON_HAND.setAgg(new AggDescriptor(null,"STK_ON_HAND",
        new SumAggOperator()));
    COL_TTL_STK_ON_HAND.setCalcType(2);
    COL_TTL_STK_ON_HAND.setColumnName("TTL_STK_ON_HAND");
    // QTY_HIST sits in the same "*=" key spec as STK_ON_HAND in prepared.
    Column COL_QTY_HIST = new Column();
    COL_QTY_HIST.setModel("WAREH_AST.QTY_HIST");
    Column COL_TTL_QTY_HIST = new Column();
    COL_TTL_QTY_HIST.setModel("WAREH_AST.QTY_HIST");
    COL_TTL_QTY_HIST.setVisible(0);
    // Sums QTY_HIST over all rows for the footer total.
    COL_TTL_QTY_HIST.setAgg(new AggDescriptor(null,"QTY_HIST",
        new SumAggOperator()));
    COL_TTL_QTY_HIST.setCalcType(2);
    COL_TTL_QTY_HIST.setColumnName("TTL_QTY_HIST");
    // The array order sets the column order. Because prepared's final loop scans columns by index
    // and keeps the last match, the later pick-list column wins when several target one
    // destination; for COLOR_ID that is COLOR_NAME, and for SPEC_ID it is SPEC_NAME.
    dataSet.setColumns(new Column[]{
                       COL_UNIT_NUM, COL_UNIT_NAME,
                       COL_VENDEE_CODE, COL_WAREH_ID,
                       COL_WAREH_NUM, COL_WAREH_NAME, COL_PROD_CLS_ID,
                       COL_PROD_CLS_CODE, COL_PROD_CLS_NAME, 
                       COL_BRAND_ID, COL_BRAND_NAME,
                       COL_PROD_CAT_ID, 
                       COL_YEAR_VAL, COL_SEASON,
                       COL_SEASON_DESC, COL_COLOR_ID, COL_COLOR_CODE,
                       COL_COLOR_NAME, COL_EDITION_col, COL_EDITION_DESC,
                       COL_ENG_STR1, COL_SAT_ID, COL_SAT_NUM,
                       COL_SAT_NAME, COL_UNIT_QTY, COL_SPEC_ID,
                       COL_SPEC_CODE, COL_SPEC_NUM, COL_SPEC_NAME,
                       COL_STK_ON_HAND, COL_TTL_STK_ON_HAND, COL_QTY_HIST, 
                       COL_TTL_QTY_HIST, COL_EGN_QTY});
    // Opened here, before the TdDataSet and the footer fields below bind to it.
    dataSet.open();
     // Sized as 45 by 17 row heights, so the preferred table size scales with the row height of
     // the current font.
     listTablePane.setPreferredSize(new Dimension(
         listTable.getRowHeight()*45, listTable.getRowHeight()*17));

     // The HISTORY_OF caption is a MessageFormat pattern whose {0} receives the WAREH_AST caption.
     setTitle(MessageFormat.format(DataModel.getDefault().
         getCaption("HISTORY_OF"), new Object[]{DataModel.getDefault().
         getCaption("WAREH_AST")}));

    // The 5-pixel columns 0, 3 and 6 frame two label and control pairs in columns 1–2 and 4–5; the
    // 5-pixel rows 1 and 3 separate the time row, the check-box row and the spacer.
    GridBagLayout gridBagLayout7 = new GridBagLayout();
    gridBagLayout7.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
    gridBagLayout7.rowHeights = new int[]{0, 5, 0, 5};
    
    filterModePanel.setLayout(gridBagLayout7);
    
    // The check boxes get their own panel so they can sit side by side across grid columns 1 to 5
    // of the filter panel.
    checkBoxPanel = new JPanel();
    GridBagLayout gridBagLayout3 = new GridBagLayout();
    checkBoxPanel.setLayout(gridBagLayout3);
    filterModePanel.add(checkBoxPanel, new GridBagConstraints(1, 2, 5, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Company starts checked, so the first applyUnitTypeFilter call in prepared produces "WH" with
    // the NORMAL schema.
    companyCheck = new JCheckBox();
    companyCheck.addActionListener(new LowerUnitCheckActionListener());
    companyCheck.setSelected(true);
    checkBoxPanel.add(companyCheck, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));
    // The company and lower-unit boxes share this listener class, and each listener class here
    // calls the same applyUnitTypeFilter method.
    lowerUnitCheck = new JCheckBox();
    lowerUnitCheck.addActionListener(new LowerUnitCheckActionListener());
    checkBoxPanel.add(lowerUnitCheck, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));
    monitoredWarehouseCheck = new JCheckBox();
    monitoredWarehouseCheck.addActionListener(new WarehouseMoniteredCheckActionListener());
    checkBoxPanel.add(monitoredWarehouseCheck, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    monitoredWarehouseCheck.setText(DataModel.getDefault().getCaption("MTRD_WAREH"));
    fiscalWarehouseCheck = new JCheckBox();
    fiscalWarehouseCheck.addActionListener(new FiscalWarehouseCheckActionListener());
    fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption("FISCAL_WAREHOUSE"));
    checkBoxPanel.add(fiscalWarehouseCheck, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    timeBaseLabel = new JLabel();
    filterModePanel.add(timeBaseLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    timeBaseLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.TIME_BASE_DESC"));
    
    // The prototype of eight 'A' characters fixes the combo's width before prepared fills its
    // items.
    timeBaseCombo = new JComboBox();
    timeBaseCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
    // The listener switches between the transaction time pair and the fiscal date pair for the
    // chosen time base.
    timeBaseCombo.addItemListener(new TimeBaseComboItemListener());
    filterModePanel.add(timeBaseCombo, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    txTimeLabel = new JLabel();
    filterModePanel.add(txTimeLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    txTimeLabel.setText(DataModel.getDefault().getLabel("WAREH_AST_TX.TX_TIME"));
    
    // Read by listEntity only when the time base is TX_TIME.
    txTimePicker = new JDateTimePicker();
    filterModePanel.add(txTimePicker, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    // Shares the grid cell with the transaction time controls; only one pair is visible at a time
    fiscalDateLabel = new JLabel();
    filterModePanel.add(fiscalDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    fiscalDateLabel.setText(DataModel.getDefault().getLabel("WAREH_AST_TX.FSCL_DATE"));
    
    // Read by listEntity only when the time base is FSCL_DATE.
    fiscalDatePicker = new JDatePicker();
    filterModePanel.add(fiscalDatePicker, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    // The listener is added before the TdDataSet is linked to dataSet and the table, so it is in
    // place for every row the view loads.
    historyTdDataSet = new TdDataSet();
    historyTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    historyTdDataSet.setDataSet(dataSet);
    listTable.setDataSet(historyTdDataSet);
    // The edit buttons are hidden because the frame never allows insert, modify or delete.
    newButton.setVisible(false);
    deleteButton.setVisible(false);
    saveButton.setVisible(false);
    cancelButton.setVisible(false);
    // Hides the separator that follows the refresh button, since the edit buttons around it are
    // hidden.
    mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton)+1).setVisible(false);

    // Its weighty of 1.0 in row 3 takes up the spare height, which keeps the filter rows at the
    // top of the panel.
    filterSpacerPanel = new JPanel();
    filterSpacerPanel.setLayout(new BorderLayout());
    filterModePanel.add(filterSpacerPanel, new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // Starts unchecked to match the hidden footer; its listener toggles the footer rather than
    // reading the box.
    summaryCheck = new JCheckBox();
    summaryCheck.setText(MessageFormat.format(DataModel.getDefault().
        getCaption("INFO_OF"), new Object[]{DataModel.getDefault().
        getCaption("SUMMARY")}));
    summaryCheck.setSelected(false);
    summaryCheck.addActionListener(new SummaryCheckActionListener());
    mainToolBar.add(summaryCheck);
    
    // Hidden at first, so the totals show only after the summary box is checked.
    listFooterPanel.setVisible(false);
    // Column 6, which holds the spacer panel, has weightx 1.0 and takes the spare width, so the
    // two total pairs stay on the left.
    GridBagLayout gridBagLayout2 = new GridBagLayout();
    gridBagLayout2.rowHeights = new int[]{0, 5};
    gridBagLayout2.columnWidths = new int[]{5, 0, 0, 5, 0, 0, 5};
    listFooterPanel.setLayout(gridBagLayout2);
    
    footerSpacerPanel = new JPanel();
    listFooterPanel.add(footerSpacerPanel, new GridBagConstraints(6, 0, 1, 1, 1.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // The footer border uses the same INFO_OF and SUMMARY caption as the summary check box.
    listFooterPanel.setBorder(new TitledBorder(null,MessageFormat.format(DataModel.getDefault().
        getCaption("INFO_OF"), new Object[]{DataModel.getDefault().
        getCaption("SUMMARY")}), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

    stockOnHandLabel = new JLabel();
    // ADD_UP_OF is a pattern whose {0} receives the STK_ON_HAND caption.
    stockOnHandLabel.setText(MessageFormat.format(DataModel.getDefault().
        getLabel("ADD_UP_OF"), new Object[]{DataModel.getDefault().
        getCaption("WAREH_AST.STK_ON_HAND")}));
    listFooterPanel.add(stockOnHandLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    // Bound to the hidden aggregate column TTL_STK_ON_HAND and not editable, so it shows the sum
    // over all rows and not a value from the current row.
    totalStockOnHandField = new JdbTextField();
    totalStockOnHandField.setEditable(false);
    totalStockOnHandField.setColumns(12);
    totalStockOnHandField.setDataSet(dataSet);
    totalStockOnHandField.setColumnName("TTL_STK_ON_HAND");
    listFooterPanel.add(totalStockOnHandField, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    
    qtyHistLabel = new JLabel();
    qtyHistLabel.setText(MessageFormat.format(DataModel.getDefault().
        getLabel("ADD_UP_OF"), new Object[]{DataModel.getDefault().
        getCaption("WAREH_AST.QTY_HIST")}));
    listFooterPanel.add(qtyHistLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    
    // Bound to the TTL_QTY_HIST aggregate column in the same way as the stock field.
    totalQtyHistField = new JdbTextField();
    totalQtyHistField.setEditable(false);
    totalQtyHistField.setColumns(12);
    totalQtyHistField.setDataSet(dataSet);
    totalQtyHistField.setColumnName("TTL_QTY_HIST");
    listFooterPanel.add(totalQtyHistField, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0
        ,GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

  }

  /**
   * Each click rebuilds the filter panel's unit-type variables from the current state of all four
   * boxes.
   */
  private class LowerUnitCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      applyUnitTypeFilter();
    }
  }
  /**
   * Has the same effect as the other check-box listeners; it only calls applyUnitTypeFilter.
   */
  private class WarehouseMoniteredCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      applyUnitTypeFilter();
    }
  }
  /**
   * Has the same effect as the other check-box listeners; it only calls applyUnitTypeFilter.
   */
  private class FiscalWarehouseCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      applyUnitTypeFilter();
    }
  }
  /**
   * It reads the current selection rather than the event's item, so the deselect and select events
   * of one change leave the same final state. A null selection would fail on the cast, which is
   * why prepared guards its manual call.
   */
  private class TimeBaseComboItemListener implements ItemListener {
    public void itemStateChanged(ItemEvent e) {
      // Only TX_TIME shows the transaction time pair; any other code shows the fiscal date pair.
      boolean visible = ((CodeValue)timeBaseCombo.getSelectedItem())
          .code.toString().equals("TX_TIME");
      txTimeLabel.setVisible(visible);
      txTimePicker.setVisible(visible);
      fiscalDateLabel.setVisible(!visible);
      fiscalDatePicker.setVisible(!visible);
    }
  }
  /**
   * Bound to summaryCheck in initComponents.
   */
  private class SummaryCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      // Toggles rather than reads the check box, so the footer tracks the box only while both
      // start hidden and unchecked.
      listFooterPanel.setVisible(!listFooterPanel.isVisible());
    }
  }

  /**
   * Runs before prepared; the array positions are fixed and prepared reads them by index, so both
   * must change together.
   */
  protected Object prepareData() throws Exception {
    // Index layout: 0 color, 1 spec, 2 season, 3 time base, 4 spec values, 5 spec captions, 6
    // default spec number, 7 edition, 8 brand, 9 SAT.
    Object[] values = null;
    // This is the same interface that listEntity calls through the RMI stub.
    entityClass = AssortedStockHistory.class;
    values = new Object[10];
    values[0] = ColorHelper.getRecordSet();
    values[1] = SpecHelper.getRecordSet();

    values[2] = SysCodeHelper.getRecordSet("SEASON");
    values[3] = SysCodeHelper.getRecordSet("TIME_BASE");

    values[4] = SpecHelper.getSpecValues();
    values[5] = SpecHelper.getSpecCaptions();
    values[6] = SpecHelper.getDefaultSpecNumber();
    values[7] = SysCodeHelper.getRecordSet("EDITION");

    values[8] = BrandHelper.getRecordSet();
    values[9] = SatHelper.getRecordSet();
    // EGN_QTY is filled on the client from EGN_STR, so it cannot be used as a server condition or
    // sort item.
    omitConditionItems = new String[]{"EGN_QTY"};
    omitSortItems = omitConditionItems;
    // A missing display mode becomes empty, so later equalsIgnoreCase calls never see null and the
    // view is expanded without SAT name.
    displayMode = new PatternedCodeTable(SysParameterHelper.
        getValue("PRODUCT_BXI_DISPLAY_MODE")).get(new String[]{"STK"},null);
    if (displayMode == null) {
      displayMode = "";
    }
    // This may be null or empty, and prepared then skips the product class parsing and the column
    // extension.
    queryPropertyFields = SysParameterHelper.
        getValue("STOCK_QUERY_PROPERTY_FIELDS");
    return values;
  }

  /**
   * Loads lookup data sets that back the pick lists declared in initComponents.
   */
  protected void prepared(Object data) throws Exception {
    // The casts depend on prepareData's index layout; for example, if the record set at index 3
    // were not a RecordSet, the cast would throw ClassCastException and stop prepared.
    Object[] values = (Object[])data;
    RecordSet recordSet;
    // Color, spec, season, edition and SAT go into their pick-list data sets now; the brand set is
    // loaded further down, and index 3 builds the combo.
    recordSet = (RecordSet)values[0];
    DataSetHelper.loadFromRecordSet(colorDataSet,recordSet);
    recordSet = (RecordSet)values[1];
    DataSetHelper.loadFromRecordSet(specDataSet,recordSet);
    recordSet = (RecordSet)values[2];
    DataSetHelper.loadFromRecordSet(seasonDataSet,recordSet);
    recordSet = (RecordSet)values[7];
    DataSetHelper.loadFromRecordSet(editionDataSet,recordSet);
    recordSet = (RecordSet)values[9];
    DataSetHelper.loadFromRecordSet(satDataSet,recordSet);

    RecordSet timeBaseRecordSet = (RecordSet)values[3];
    Vector comboBoxItems = new Vector();
    int fiscalDateIndex = 0;
    // If several records have the code FSCL_DATE, the last one wins; for records TX_TIME,
    // FSCL_DATE the index becomes 1. With no such record the index stays 0.
    for (int i = 0; i < timeBaseRecordSet.recordCount(); i++) {
      if (timeBaseRecordSet.getRecord(i).getField("CODE").
          getString().equals("FSCL_DATE")) {
        fiscalDateIndex = i;
      }
      // Each item pairs the code, which listEntity and the combo listener compare, with the
      // description, which the combo shows.
      comboBoxItems.add(new CodeValue(timeBaseRecordSet.
          getRecord(i).getField("CODE").getString(),
                            timeBaseRecordSet.getRecord(i).
                            getField("DESCRIPTION").getString()));
    }
    timeBaseCombo.setModel(new DefaultComboBoxModel(comboBoxItems));


    recordSet = (RecordSet)values[8];
    DataSetHelper.loadFromRecordSet(brandDataSet,recordSet);
    // The parameter holds "TABLE=fields" entries separated by ';'
    if (queryPropertyFields != null && queryPropertyFields.length() > 0) {
      // For example, "PROD_CLS=A+B;OTHER=C" gives prodClassFilter "A+B". Entries without '=' are
      // skipped, a later PROD_CLS entry replaces an earlier one, and with "PROD_CLS=a=b" only "a"
      // is kept.
      String[] parts = queryPropertyFields.split(";");
      for (String part : parts) {
        String[] strings = part.split("=");
        if (strings.length >= 2) {
          if (strings[0].equalsIgnoreCase("PROD_CLS")) {
            prodClassFilter = strings[1];
          }
        }
      }
    }
    // The extender may append further names to this buffer, and the PROD_CLS_CODE key spec below
    // reads the result, so it must be filled before setKeyColumns.
    extraColumnNames.append("PROD_CLS_ID;").
          append("PROD_NAME;").
          append("SPEC_GRP_ID;").
          append("BRAND_ID;").
          append("BRAND_NAME;").
          append("YEAR_VAL;").
          append("SEASON;").
          append("SEASON_DESC");
    if (prodClassFilter != null && prodClassFilter.length() > 0) {
      // This runs only when a product class filter is present, and it gets both dataSet and the
      // name buffer, so both can grow before the key specs are set.
      DocProductClassColumnsExtender.extend(prodClassFilter, dataSet,
          extraColumnNames, "PROD_CAT_NAME");
    }
    // The spec header grouping uses SPEC_GRP_ID, the same column that groups the SPEC_NUM
    // expansion in the key specs below.
    listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    listTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    // Display mode "N" or "B" shows the SAT name column; every mode except "N" expands value
    // columns with "#".
    boolean isVertical =
        displayMode.equalsIgnoreCase("N") ||
        displayMode.equalsIgnoreCase("B");
    if (isVertical) {
      dataSet.getColumn("SAT_NAME").setVisible(1);
    }
    // For example, mode "B" shows SAT_NAME and expands, mode "N" shows SAT_NAME without expanding,
    // and an empty mode expands without SAT_NAME.
    boolean isExpand = ! displayMode.equalsIgnoreCase("N");

    // Key column specs for the cross-tab view; the SPEC_NUM entry is expanded into one column per
    // spec value, grouped by SPEC_GRP_ID, using values[4] to values[6].
    historyTdDataSet.setKeyColumns(new String[]{
        "WAREH_NUM=UNIT_CODE;UNIT_NAME;WAREH_ID;WAREH_NAME",
        "PROD_CLS_CODE:*=" + extraColumnNames.toString(),
        "COLOR_CODE=COLOR_ID;COLOR_NAME",
        "EDITION=EDITION_DESC",
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "*=STK_ON_HAND;QTY_HIST"});
    // For example, mode "B" gives "EGN_QTY=#S", and mode "N" gives "EGN_QTY=S".
    historyTdDataSet.setValueColumns(
        new String[]{"EGN_QTY=" + (isExpand ? "#" : "") + "S"});
    // EGN_QTY is the only value column listed here, matching the single value column spec above.
    historyTdDataSet.setEnabledValueColumns(new String[]{"EGN_QTY"});

    // These casts must match the types SpecHelper returned in prepareData at indexes 4 to 6; a
    // mismatch throws here.
    historyTdDataSet.setExpandedKeyValues((ArrayList)values[4]);
    historyTdDataSet.setExpandedKeyCaptions((HashMap)values[5]);
    historyTdDataSet.setExpandedKeyName("SPEC_NUM");
    historyTdDataSet.setDefaultExpandedKeyValue((Variant)values[6]);

    // Defaults to the FSCL_DATE entry, or to the first entry when the code table has none; if the
    // code table is empty the selection is null and the listener call is skipped.
    timeBaseCombo.setSelectedIndex(fiscalDateIndex);
    if (timeBaseCombo.getSelectedItem() != null) {
      // Invoked by hand because setSelectedIndex fires no item event when the index is already
      // selected, which would leave both date pairs visible.
      new TimeBaseComboItemListener().itemStateChanged(new ItemEvent(timeBaseCombo,
          ItemEvent.ITEM_STATE_CHANGED, timeBaseCombo.getSelectedItem(),
          ItemEvent.SELECTED));
    }
    // The same privilege code is used by checkPrivileges and by the warehouse pick dialog in
    // prepareConditions.
    dataSetFilterPanel.getVariables().put("PRIV_VENDEE",
                                          "WAREHOUSE_AST_HISTORY_VIEW");
    dataSetFilterPanel.getVariables().put("PRIV_WAREH",
                                          "WAREHOUSE_AST_HISTORY_VIEW");
    // Called once here so the filter panel schema and variables match the initial check boxes
    // before the user changes any of them.
    applyUnitTypeFilter();

    if (prodClassFilter != null && prodClassFilter.length() > 0) {
      // The product class filter is a '+'-separated list of column names or category entries.
      String[] subStrs = prodClassFilter.split("\\+");
      for (String subStr : subStrs) {
        // Entries without the PROD_CAT_ID@ prefix are taken as column names as written, and a name
        // with no matching column is skipped.
        String columnName = subStr;
        // "PROD_CAT_ID@<id>{...}" maps to the column "PROD_CAT_ID_<id>"
        if (subStr.startsWith("PROD_CAT_ID@")) {
          int rightIndex;
          // The id ends at the first '{' when both braces are present, otherwise at the end of the
          // entry; e.g. "PROD_CAT_ID@12{x}" gives 12 and column "PROD_CAT_ID_12". A non-numeric id
          // makes parseInt throw and aborts prepared.
          if (subStr.contains("{") && subStr.contains("}")) rightIndex = subStr.
              indexOf("{");
          else rightIndex = subStr.length();
          int leftIndex = subStr.indexOf("@");
          int prodCatId = Integer.parseInt(subStr.substring(leftIndex + 1,
              rightIndex));
          columnName = "PROD_CAT_ID_" + prodCatId;
        }
        // The lookup and the pick-list destination match below both use the derived columnName.
        Column column = dataSet.hasColumn(columnName);
        if (column != null) {
          // Picks the last column whose pick list writes only into columnName, so the visible
          // column is the display column rather than the hidden ID column; with no such column the
          // matched column itself is shown.
          for (int i = 0; i < dataSet.getColumnCount(); i++) {
            Column otherColumn = dataSet.getColumn(i);
            PickListDescriptor pickListDescriptor = otherColumn.getPickList();
            if (pickListDescriptor != null && pickListDescriptor.
                getDestinationColumns().length == 1 && otherColumn.
                getPickList().getDestinationColumns()[0].equals(columnName)) {
              column = otherColumn;
            }
          }
          column.setVisible(1);
        }
      }
    }
  }
  /**
   * Builds ';'-separated unit type codes, e.g. company and fiscal checked gives "WH;SW"; with none
   * checked it falls back to "WH". The lower-unit schema also shows "VE" units but keeps them
   * unselectable.
   */
  private void applyUnitTypeFilter() {
    // The lower-unit box is not part of this string; it only chooses between the LOWER and NORMAL
    // schemas below.
    String unitTypes = "";
    if (companyCheck.isSelected()) {
      if (unitTypes.length() > 0) {
        unitTypes += ";";
      }
      unitTypes += "WH";
    }
    if (monitoredWarehouseCheck.isSelected()) {
      if (unitTypes.length() > 0) {
        unitTypes += ";";
      }
      unitTypes += "MW";
    }
    if (fiscalWarehouseCheck.isSelected()) {
      if (unitTypes.length() > 0) {
        unitTypes += ";";
      }
      unitTypes += "SW";
    }
    if (unitTypes.length() == 0) {
      unitTypes = "WH";
    }
    // Each branch writes all four variables, so no value set by the other schema is left behind.
    // For example, lower unit with only monitored checked gives VISIBLE_UNIT_TYPE "VE;MW" and
    // SELECTABLE_UNIT_TYPE "MW".
    if (lowerUnitCheck.isSelected()) {
      dataSetFilterPanel.setSchema("LOWER");
      dataSetFilterPanel.getVariables().put("UNIT_TYPE", null);
      dataSetFilterPanel.getVariables().put("MODE", "L");
      dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE".concat(";").concat(unitTypes));
      dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", unitTypes);
    }
    else {
      // The NORMAL schema filters directly on UNIT_TYPE and clears the two lower-unit variables.
      dataSetFilterPanel.setSchema("NORMAL");
      dataSetFilterPanel.getVariables().put("MODE", "O");
      dataSetFilterPanel.getVariables().put("UNIT_TYPE", unitTypes);
      dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", null);
      dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", null);
    }
  }

  /**
   * With nothing checked the company box is forced on, so the server always gets at least flag 1;
   * e.g. lower unit and fiscal gives 2|8 = 10.
   */
  protected Object listEntity(Object conditions) throws Exception {
    // When all four boxes are off, applyUnitTypeFilter has already fallen back to "WH", so forcing
    // the company box on keeps the screen consistent with the filter panel variables.
    if (!companyCheck.isSelected() && !
        monitoredWarehouseCheck.isSelected() && !
        lowerUnitCheck.isSelected() && !
        fiscalWarehouseCheck.isSelected()) {
      companyCheck.setSelected(true);
    }
    // Bit flags: 1 company, 2 lower unit, 4 monitored warehouse, 8 fiscal warehouse
    int unitTypes = 0;
    if (companyCheck.isSelected()) {
      unitTypes |= 1;
    }
    if (lowerUnitCheck.isSelected()) {
      unitTypes |= 2;
    }
    if (monitoredWarehouseCheck.isSelected()) {
      unitTypes |= 4;
    }
    if (fiscalWarehouseCheck.isSelected()) {
      unitTypes |= 8;
    }
    // Throws if the combo is empty, since getSelectedItem would be null.
    String timeBase = ((CodeValue)timeBaseCombo.getSelectedItem())
      .code.toString();
    // time stays null unless one of the two known codes matches.
    Date time = null;
    // A time base other than TX_TIME or FSCL_DATE sends a null time.
    if (timeBase.equals("TX_TIME")) {
      // The transaction time picker gives date and time, while the fiscal picker below gives only
      // a date.
      time = txTimePicker.getDateTime();
    }
    else if (timeBase.equals("FSCL_DATE")) {
      time = fiscalDatePicker.getDate();
    }

    // The record set holder starts with an empty TransientRecordSet, and whatever the holder
    // contains after the call is the result returned to the base frame.
    VariantHolder recordSetHolder = new VariantHolder();
    recordSetHolder.value = new TransientRecordSet();
    VariantHolder messageHolder = new VariantHolder();
    // A false result carries the server message, which is rethrown as a RemoteException.
    if (! new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(AssortedStockHistory.class).list(
        timeBase,
        time,
        unitTypes,
        conditions,
        recordSetHolder,
        messageHolder
    )) {
      throw new RemoteException((String)messageHolder.value);
    }
    return recordSetHolder.value;
  }

  /**
   * The frame is read only: only view rights are checked and insert, modify and delete stay off.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder messageHolder = new VariantHolder();
    // canView takes the validation result for WAREHOUSE_AST_HISTORY_VIEW, checked with no extra
    // context and Global.UNKNOWN_ID.
    canView = SysUserPaHelper.validate(null,"WAREHOUSE_AST_HISTORY_VIEW",Global.
                                       UNKNOWN_ID, messageHolder);
    canInsert = false;
    canModify = false;
    canDelete = false;
  }

  /**
   * Each pick dialog returns a single code for one record and a String array for several; a
   * cancelled dialog returns false and leaves the condition unchanged.
   */
  protected void prepareConditions() {
    // Binds one picker to the WAREH_NUM, UNIT_CODE and PROD_CLS_CODE condition items and branches
    // on the item's name inside pick.
    ConditionItemsHelper.bindPicker(conditionItems,
      new String[] {"WAREH_NUM", "UNIT_CODE", "PROD_CLS_CODE"},
      new ConditionValuePickable() {
        public boolean pick(ConditionItem conditionItem, VariantHolder<Object> valueHolder) {
          Object value = null;
          if (conditionItem.name.equals("WAREH_NUM")) {
            // The warehouse dialog is limited to the session's OWNER_ID, unit type "WH" and the
            // view privilege code. It fills the WAREH_NUM condition from each record's UNIT_NUM
            // field; for example, three picked records give a String array of length 3.
            RecordSet sourceRecordSet =
                SysOwnerUnitSelectDialog.
                select(WarehouseAstHistoryFrame.this,
                       (BigDecimal)
                       Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH",
                       null, true, true, "WAREHOUSE_AST_HISTORY_VIEW");
            if (sourceRecordSet != null) {
              if (sourceRecordSet.recordCount() > 1) {
                value = new String[sourceRecordSet.recordCount()];
                for (int i = 0; i < sourceRecordSet.recordCount(); i++) {
                  ( (String[]) value)[i] = sourceRecordSet.getRecord(i).getField(
                      "UNIT_NUM").
                      getString();
                }
              }
              else {
                // Assumes a non-null record set has at least one record; an empty one would fail
                // on getRecord(0).
                value = sourceRecordSet.getRecord(0).getField("UNIT_NUM").
                    getString();
              }
            }
          }
          else
          if (conditionItem.name.equals("UNIT_CODE")) {
            // The condition value comes from each picked unit's UNIT_CODE field.
            RecordSet sourceRecordSet =
                SysUnitSelectDialog.select(WarehouseAstHistoryFrame.
                                           this, null,
                                           true, false);
            if (sourceRecordSet != null) {
              if (sourceRecordSet.recordCount() > 1) {
                value = new String[sourceRecordSet.recordCount()];
                for (int i = 0; i < sourceRecordSet.recordCount(); i++) {
                  ( (String[]) value)[i] = sourceRecordSet.getRecord(i).getField(
                      "UNIT_CODE").
                      getString();
                }
              }
              else {
                // As with the warehouse branch, this assumes a non-empty record set when only one
                // record is present.
                value = sourceRecordSet.getRecord(0).getField("UNIT_CODE").
                    getString();
              }
            }
          }
          else {
            if (conditionItem.name.equals("PROD_CLS_CODE")) {
              // Picked product classes supply their PROD_CLS_CODE values, either one String or an
              // array.
              RecordSet sourceRecordSet =
                  ProductClassSelectDialog.select(WarehouseAstHistoryFrame.this,
                      null, true, false);
              if (sourceRecordSet != null) {
                if (sourceRecordSet.recordCount() > 1) {
                  value = new String[sourceRecordSet.recordCount()];
                  for (int i = 0; i < sourceRecordSet.recordCount(); i++) {
                    ( (String[]) value)[i] = sourceRecordSet.getRecord(i).getField(
                        "PROD_CLS_CODE").
                        getString();
                  }
                }
                else {
                  value = sourceRecordSet.getRecord(0).getField("PROD_CLS_CODE").
                      getString();
                }
              }
            }
          }
          // The holder is written only when something was picked, so a cancelled dialog keeps the
          // earlier condition value.
          if (value != null) {
            valueHolder.value = value;
          }
          if (value != null) {
            return true;
          }
          else {
            return false;
          }
        }
      });
  }

  /**
   * Attached to historyTdDataSet in initComponents, so every row the cross-tab view loads passes
   * through it.
   */
  private class BxiTdDataSetLoadRowListener
      implements LoadRowListener {
   public void loadRow(int keyRow, ReadWriteRow targetRow) {
     // Splits each loaded row's EGN_STR into the EGN_QTY value columns.
     SpecHelper.fillInEigenString(targetRow.getString("EGN_STR"), targetRow, "EGN_QTY", true);
   }

  }
}
