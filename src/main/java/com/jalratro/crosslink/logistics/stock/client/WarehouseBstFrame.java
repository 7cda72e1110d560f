/*
 * Shows a browser window of stock rows, one per warehouse and box code, listed remotely through
 * the BoxedStock stub, with insert, modify and delete turned off. prepareData fetches three code
 * record sets, and prepared loads them into lookup data sets that fill the description columns,
 * then enables the pending provider and seeds the filter panel variables. Four check boxes drive
 * two things: the filter panel variables, set in updateUnitFilter, and the bit mask sent with each
 * list call, built in listEntity. A toolbar action toggles a side panel whose data set reads
 * pending documents for the current main row, and a summary check box toggles a footer of column
 * totals.
 */
package com.jalratro.crosslink.logistics.stock.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.jalratro.crosslink.client.DocHelper;
import com.jalratro.crosslink.logistics.stock.intf.BoxedStock;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

/**
 * List frame built on SingleDataSetFrame: the base class owns dataSet, the toolbar, the filter
 * panel and the inlet and footer panels, and calls the protected hooks overridden here.
 */
public class WarehouseBstFrame extends SingleDataSetFrame {
  /**
   * Bound to pendingButton, so it toggles the pending panel from the toolbar.
   */
  private PendingAction pendingAction = new PendingAction();
  /**
   * Supplies the rows of pendingDataSet when that data set refreshes.
   */
  private PendingBean pendingBean = new PendingBean();
  /**
   * Field initialisers run after the superclass constructor, so this takes whatever worker the
   * base class holds by then; prepared switches it on with setEnabled(true) once the lookup codes
   * are loaded.
   */
  private RecordSetProvider pendingProvider =
      new RecordSetProvider(this.pendingBean, this.worker);

  private JCheckBox fiscalWarehouseCheck;
  private JPanel filterFillPanel;
  private JCheckBox companyCheck;
  private JCheckBox lowerUnitCheck;
  private JCheckBox monitoredWarehouseCheck;
  private JButton pendingButton;
  private JPanel rowCountPanel;
  private JLabel rowCountCaption;
  private JLabel rowCountValue;
  private TableScrollPane pendingScrollPane;
  private JdbTable pendingTable;
  /**
   * Lookup data sets for the pick-list columns; they stay empty until prepared fills them from the
   * record sets fetched in prepareData.
   */
  private StorageDataSet booleanCodes;
  private StorageDataSet docTypeCodes;
  private StorageDataSet stkTypeCodes;
  /**
   * Holds the pending documents of the selected main row and is filled through pendingProvider.
   */
  private StorageDataSet pendingDataSet;
  /**
   * Its action listener toggles listFooterPanel, which holds the five TTL_ total fields.
   */
  private JCheckBox summaryCheck;
  private JLabel sumOnHandCaption;
  private JdbTextField sumOnHandField;
  private JLabel sumExpdCaption;
  private JdbTextField sumExpdField;
  private JLabel sumInTranCaption;
  private JdbTextField sumInTranField;
  private JLabel sumBkdCaption;
  private JdbTextField sumBkdField;
  private JLabel sumCmtdCaption;
  private JdbTextField sumCmtdField;

  /**
   * Builds the layout, turns off insert, modify and delete, and sizes the window; an exception
   * from buildUi is only printed, and construction goes on.
   */
  public WarehouseBstFrame() {

    setBounds(0, 0, 800, 600);
    try {
      buildUi();
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    // checkPrivileges sets the same three flags to false again, so they stay off after privileges
    // are checked.
    this.canInsert = false;
    this.canModify = false;
    this.canDelete = false;

    // Runs after buildUi so that the preferred sizes set there decide the packed size.
    this.pack();
  }

  /**
   * Defines the columns of both data sets and builds every panel, toolbar item and footer field;
   * the footer fields bind by column name to the aggregate columns made here.
   */
  private void buildUi() throws Exception {
    booleanCodes = new StorageDataSet();
    docTypeCodes = new StorageDataSet();
    stkTypeCodes = new StorageDataSet();

    // dataSet
    Column column1 = new Column();
    // Column list for the main data set; the columns hidden with setVisible(0) stay in each row,
    // so WAREH_ID can still be read by PendingBean.
    column1.setModel("SYS_UNIT.UNIT_CODE");
    column1.setVisible(0);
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
    // Lookup column: matches CODE in booleanCodes against this row's BXI_ENABLED and shows the
    // matching DESCRIPTION.
    column9.setPickList(new PickListDescriptor(booleanCodes,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"BXI_ENABLED"}, "DESCRIPTION", true));
    column9.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
    Column column10 = new Column();
    column10.setModel("WAREH_BST.STK_ON_HAND");
    // Second column on the same model, renamed TTL_STK_ON_HAND and hidden; its AggDescriptor has
    // no group columns, so it keeps one sum of STK_ON_HAND over every row, e.g. rows of 10, 5 and
    // 7 give 22, shown by sumOnHandField.
    Column column11 = new Column();
    column11.setModel("WAREH_BST.STK_ON_HAND");
    column11.setVisible(0);
    column11.setAgg(new AggDescriptor(null, "STK_ON_HAND", new SumAggOperator()));
    column11.setCalcType(2);
    column11.setColumnName("TTL_STK_ON_HAND");
    // The same pattern repeats for QTY_EXPD, QTY_IN_TRAN, QTY_BKD and QTY_CMTD, each with a hidden
    // TTL_ sum column that a footer field binds to.
    Column column12 = new Column();
    column12.setModel("WAREH_BST.QTY_EXPD");
    Column column13 = new Column();
    column13.setModel("WAREH_BST.QTY_EXPD");
    column13.setVisible(0);
    column13.setAgg(new AggDescriptor(null, "QTY_EXPD", new SumAggOperator()));
    column13.setCalcType(2);
    column13.setColumnName("TTL_QTY_EXPD");
    Column column14 = new Column();
    column14.setModel("WAREH_BST.QTY_IN_TRAN");
    Column column15 = new Column();
    column15.setModel("WAREH_BST.QTY_IN_TRAN");
    column15.setVisible(0);
    column15.setAgg(new AggDescriptor(null, "QTY_IN_TRAN", new SumAggOperator()));
    column15.setCalcType(2);
    column15.setColumnName("TTL_QTY_IN_TRAN");
    Column column16 = new Column();
    column16.setModel("WAREH_BST.QTY_BKD");
    Column column17 = new Column();
    column17.setModel("WAREH_BST.QTY_BKD");
    column17.setVisible(0);
    column17.setAgg(new AggDescriptor(null, "QTY_BKD", new SumAggOperator()));
    column17.setCalcType(2);
    column17.setColumnName("TTL_QTY_BKD");
    Column column18 = new Column();
    column18.setModel("WAREH_BST.QTY_CMTD");
    Column column19 = new Column();
    column19.setModel("WAREH_BST.QTY_CMTD");
    column19.setVisible(0);
    column19.setAgg(new AggDescriptor(null, "QTY_CMTD", new SumAggOperator()));
    column19.setCalcType(2);
    column19.setColumnName("TTL_QTY_CMTD");
    Column column20 = new Column();
    column20.setModel("BOX.TTL_QTY");
    this.dataSet.setColumns(new Column[] {column1, column2, column3, column4,
                            column5, column6, column7, column8, column9, column10, column11,
                            column12, column13, column14, column15, column16, column17,
                            column18, column19, column20});
    // Opened here with no rows; the base class fills it from the result of listEntity.
    this.dataSet.open();

    // pendingDataSet
    pendingDataSet = new StorageDataSet();
    // A refresh of pendingDataSet asks this provider for rows, which calls PendingBean.read.
    pendingDataSet.setProvider(this.pendingProvider);
    Column column21 = new Column();
    column21.setVisible(0);
    column21.setModel("WAREH_BST_PG.STK_TYPE");
    Column column22 = new Column();
    // Shows the STK_TYPE description from stkTypeCodes; column24 does the same for DOC_TYPE from
    // docTypeCodes.
    column22.setPickList(new PickListDescriptor(stkTypeCodes,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"STK_TYPE"}, "DESCRIPTION", true));
    column22.setModel("SYS_CODE_DESC.STK_TYPE_DESC");
    Column column23 = new Column();
    column23.setVisible(0);
    column23.setModel("WAREH_BST_PG.DOC_TYPE");
    Column column24 = new Column();
    column24.setPickList(new PickListDescriptor(docTypeCodes,
        new String[] {"CODE"}, new String[] {"DESCRIPTION"},
        new String[] {"DOC_TYPE"}, "DESCRIPTION", true));
    column24.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
    Column column25 = new Column();
    column25.setVisible(0);
    column25.setModel("WAREH_BST_PG.DOC_UNIT_ID");
    Column column26 = new Column();
    column26.setModel("DOC_UNIT.DOC_UNIT_CODE");
    Column column27 = new Column();
    column27.setModel("DOC_UNIT.DOC_UNIT_NAME");
    Column column28 = new Column();
    column28.setModel("WAREH_BST_PG.DOC_NUM");
    Column column29 = new Column();
    column29.setModel("WAREH_BST_PG.QTY");
    Column column30 = new Column();
    column30.setModel("WAREH_BST_PG.EST_DATE");
    pendingDataSet.setColumns(new Column[] {column21, column22, column23,
                              column24, column25, column26, column27, column28,
                              column29, column30});
    pendingDataSet.open();

    // Sized in rows of the list table: 40 row heights wide and 17 high.
    listTablePane.setPreferredSize(
        new Dimension(listTable.getRowHeight() * 40,
                      listTable.getRowHeight() * 17));

    inletPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
    inletPanel.setLayout(new BorderLayout());

    setTitle(DataModel.getDefault().getCaption("WAREH_BST"));

    inletPanel.setLayout(new BorderLayout());
    // Replaces the bevel border set just above, so the inlet panel shows a titled border with the
    // WAREH_BST_PG caption.
    inletPanel.setBorder(new TitledBorder(null,
                                          DataModel.getDefault().getCaption(
        "WAREH_BST_PG"), TitledBorder.DEFAULT_JUSTIFICATION,
                                          TitledBorder.DEFAULT_POSITION, null, null));
    {
      GridBagLayout filterModePanelLayout = new GridBagLayout();
      // The 5-wide columns at both ends pad the row; the four check boxes sit in grid columns 1 to
      // 4.
      filterModePanelLayout.columnWidths = new int[] {5, 0, 0, 0, 0, 5};
      filterModePanelLayout.rowHeights = new int[] {0, 5};
      filterModePanel.setLayout(filterModePanelLayout);
      {
        companyCheck = new JCheckBox();
        companyCheck.setSelected(true);
        // Every check box listener here only calls updateUnitFilter, so it does not matter which
        // listener class a box gets.
        companyCheck.addActionListener(new LowerUnitCheckActionListener());
        filterModePanel.add(companyCheck, new GridBagConstraints(1, 0, 1, 1, 0.0,
            0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
        companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));
      }
      {
        lowerUnitCheck = new JCheckBox();
        lowerUnitCheck.addActionListener(new LowerUnitCheckActionListener());
        filterModePanel.add(lowerUnitCheck, new GridBagConstraints(2, 0, 1,
            1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
        lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));
      }
    }
    pendingButton = new JButton();
    pendingButton.setAction(this.pendingAction);
    // Clears the caption the action would show, so the button shows only the icon.
    pendingButton.setText("");
    this.mainToolBar.add(pendingButton);
    {
      rowCountPanel = new JPanel();
      // The south strip shows the pending row count, which showInletStatus writes into
      // rowCountValue.
      inletPanel.add(rowCountPanel, BorderLayout.SOUTH);
      FlowLayout rowCountPanelLayout = new FlowLayout();
      rowCountPanelLayout.setAlignment(FlowLayout.RIGHT);
      rowCountPanel.setLayout(rowCountPanelLayout);
      {
        rowCountCaption = new JLabel();
        rowCountCaption.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
        rowCountPanel.add(rowCountCaption);
      }
      {
        rowCountValue = new JLabel();
        rowCountValue.setText("0");
        rowCountPanel.add(rowCountValue);
      }
    }
    {
      pendingScrollPane = new TableScrollPane();
      inletPanel.add(pendingScrollPane);
      {
        pendingTable = new JdbTable();
        pendingTable.setEditable(false);
        pendingTable.setName("pendingTable");
        pendingTable.setDataSet(pendingDataSet);
        // A double-click opens the document of the current pending row.
        pendingTable.addMouseListener(new PendingTableMouseListener());
        pendingScrollPane.setPreferredSize(
            new Dimension(pendingTable.getRowHeight() * 5,
                          pendingTable.getRowHeight() * 17));
        pendingScrollPane.setViewportView(pendingTable);
      }
    }
    this.newButton.setVisible(false);
    this.deleteButton.setVisible(false);
    this.saveButton.setVisible(false);
    this.cancelButton.setVisible(false);

    // Hides the toolbar item placed right after the refresh button.
    this.mainToolBar.getComponent(
        (this.mainToolBar.getComponentIndex(this.refreshButton) + 1)).setVisible(
        false);
    monitoredWarehouseCheck = new JCheckBox();
    monitoredWarehouseCheck.addActionListener(new
        WarehouseMoniteredCheckActionListener());
    filterModePanel.add(monitoredWarehouseCheck, new GridBagConstraints(3, 0, 1,
        1, 0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
        new Insets(0, 0, 0, 0), 0, 0));
    monitoredWarehouseCheck.setText(DataModel.getDefault().getCaption(
        "MTRD_WAREH"));
    fiscalWarehouseCheck = new JCheckBox();
    fiscalWarehouseCheck.addActionListener(new
                                           FiscalWarehouseCheckActionListener());
    fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption(
        "FISCAL_WAREHOUSE"));
    filterModePanel.add(fiscalWarehouseCheck, new GridBagConstraints(4, 0, 1, 1,
        0.0, 0.0,
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
        0, 0));
    // Empty filler in row 1 with a vertical weight of 1.0; it takes the spare height, so the check
    // boxes stay at the top.
    filterFillPanel = new JPanel();
    filterFillPanel.setLayout(new BorderLayout());
    filterModePanel.add(filterFillPanel, new GridBagConstraints(1, 1, 1, 1, 0.0,
        1.0, GridBagConstraints.CENTER,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    summaryCheck = new JCheckBox();
    summaryCheck.setText(MessageFormat.format(
        DataModel.getDefault().getCaption(
            "INFO_OF"),

        new Object[] {
        DataModel.getDefault().
        getCaption(
            "SUMMARY")}));
    // Starts unchecked, matching the hidden footer; the listener flips the footer rather than
    // reading this state.
    summaryCheck.setSelected(false);
    summaryCheck.addActionListener(new SummaryCheckActionListener());
    this.mainToolBar.add(summaryCheck);

    listFooterPanel.setVisible(false);
    GridBagLayout listFooterPanelLayout = new GridBagLayout();
    listFooterPanelLayout.rowHeights = new int[] {0, 5};
    // The 5-wide columns are gaps; the caption and field pairs sit in columns 1-2, 4-5, 7-8, 10-11
    // and 13-14.
    listFooterPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5,
                                         0, 0, 5, 0, 0, 5};
    listFooterPanel.setBorder(new TitledBorder(null,
        MessageFormat.format(
                             DataModel.getDefault().
                             getCaption("INFO_OF"),
                             new Object[] {
                             DataModel.getDefault().getCaption("SUMMARY")}),
        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION,
        null, null));
    listFooterPanel.setLayout(listFooterPanelLayout);
    {
      sumOnHandCaption = new JLabel();
      // Caption built from the ADD_UP_OF label with the column caption filled into its
      // placeholder.
      sumOnHandCaption.setText(MessageFormat.format(DataModel.getDefault().
          getLabel("ADD_UP_OF"),
          new Object[] {DataModel.getDefault().getCaption(
          "WAREH_BST.STK_ON_HAND")}));
      listFooterPanel.add(sumOnHandCaption, new GridBagConstraints(1, 0, 1, 1,
          0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
          0), 0, 0));
    }
    {
      sumOnHandField = new JdbTextField();
      sumOnHandField.setEditable(false);
      sumOnHandField.setColumns(6);
      sumOnHandField.setDataSet(this.dataSet);
      // Shows the aggregate TTL_STK_ON_HAND column, so the value follows the sum over the main
      // data set.
      sumOnHandField.setColumnName("TTL_STK_ON_HAND");
      listFooterPanel.add(sumOnHandField, new GridBagConstraints(2, 0, 1, 1,
          1.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
    }
    {
      sumExpdCaption = new JLabel();
      sumExpdCaption.setText(MessageFormat.format(DataModel.getDefault().
          getLabel("ADD_UP_OF"),
          new Object[] {DataModel.getDefault().getCaption(
          "WAREH_BST.QTY_EXPD")}));
      listFooterPanel.add(sumExpdCaption, new GridBagConstraints(4, 0, 1, 1,
          0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0,
          0), 0, 0));
    }
    {
      sumExpdField = new JdbTextField();
      sumExpdField.setEditable(false);
      sumExpdField.setColumns(6);
      sumExpdField.setDataSet(this.dataSet);
      sumExpdField.setColumnName("TTL_QTY_EXPD");
      listFooterPanel.add(sumExpdField, new GridBagConstraints(5, 0, 1, 1, 1.0,
          0.0, GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }
    {
      sumInTranCaption = new JLabel();
      sumInTranCaption.setText(MessageFormat.format(DataModel.getDefault().
          getLabel("ADD_UP_OF"),
          new Object[] {DataModel.getDefault().getCaption(
          "WAREH_BST.QTY_IN_TRAN")}));
      listFooterPanel.add(sumInTranCaption, new GridBagConstraints(7, 0, 1, 1,
          0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
          0, 0));
    }
    {
      sumInTranField = new JdbTextField();
      sumInTranField.setEditable(false);
      sumInTranField.setColumns(6);
      sumInTranField.setDataSet(this.dataSet);
      sumInTranField.setColumnName("TTL_QTY_IN_TRAN");
      listFooterPanel.add(sumInTranField, new GridBagConstraints(8, 0, 1, 1,
          1.0, 0.0,
          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
          new Insets(0, 0, 0, 0), 0, 0));
    }
    {
      sumBkdCaption = new JLabel();
      sumBkdCaption.setText(MessageFormat.format(DataModel.getDefault().
          getLabel("ADD_UP_OF"),
          new Object[] {DataModel.getDefault().getCaption(
          "WAREH_BST.QTY_BKD")}));
      listFooterPanel.add(sumBkdCaption, new GridBagConstraints(10, 0, 1, 1, 0.0,
          0.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
          0, 0));
    }
    {
      sumBkdField = new JdbTextField();
      sumBkdField.setEditable(false);
      sumBkdField.setColumns(6);
      sumBkdField.setDataSet(this.dataSet);
      sumBkdField.setColumnName("TTL_QTY_BKD");
      listFooterPanel.add(sumBkdField, new GridBagConstraints(11, 0, 1, 1, 1.0,
          0.0, GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }
    {
      // Added before its caption, but the grid coordinates (14 for the field, 13 for the caption)
      // still put the caption first.
      sumCmtdField = new JdbTextField();
      sumCmtdField.setEditable(false);
      sumCmtdField.setColumns(6);
      sumCmtdField.setDataSet(this.dataSet);
      sumCmtdField.setColumnName("TTL_QTY_CMTD");
      listFooterPanel.add(sumCmtdField, new GridBagConstraints(14, 0, 1, 1, 1.0,
          0.0, GridBagConstraints.CENTER,
          GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }
    {
      sumCmtdCaption = new JLabel();
      sumCmtdCaption.setText(MessageFormat.format(DataModel.getDefault().
          getLabel("ADD_UP_OF"),
          new Object[] {DataModel.getDefault().getCaption(
          "WAREH_BST.QTY_CMTD")}));
      listFooterPanel.add(sumCmtdCaption, new GridBagConstraints(13, 0, 1, 1,
          0.0, 0.0,
          GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
          0, 0));
    }
  }

  /**
   * Runs before prepared; the order of the three record sets fixes the indexes prepared reads.
   */
  protected Object prepareData() throws Exception {
    // Sets which entity interface the base frame works with.
    this.entityClass = BoxedStock.class;

    return new RecordSet[] {
        SysCodeHelper.getRecordSet("BOOLEAN"),
        SysCodeHelper.getRecordSet("DOC_TYPE"),
        SysCodeHelper.getRecordSet("STK_TYPE")
    };
  }

  /**
   * Receives the array from prepareData: index 0 boolean codes, 1 document types, 2 stock types.
   */
  protected void prepared(Object data) throws Exception {
    RecordSet[] recordSets = (RecordSet[])data;
    DataSetHelper.loadFromRecordSet(this.booleanCodes, recordSets[0]);
    DataSetHelper.loadFromRecordSet(this.docTypeCodes, recordSets[1]);
    DataSetHelper.loadFromRecordSet(this.stkTypeCodes, recordSets[2]);
    // Enabled only after the lookups are loaded, so pending rows fetched from now on have their
    // descriptions ready.
    this.pendingProvider.setEnabled(true);

    // Both filter variables name the WAREHOUSE_BST_VIEW privilege, the one checkPrivileges tests.
    this.dataSetFilterPanel.getVariables().put("PRIV_VENDEE",
                                               "WAREHOUSE_BST_VIEW");
    this.dataSetFilterPanel.getVariables().put("PRIV_WAREH",
                                               "WAREHOUSE_BST_VIEW");
    // Brings the filter variables in line with the initial check boxes: only company is selected,
    // so the filter gets UNIT_TYPE "WH" in NORMAL schema.
    updateUnitFilter();
  }

  /**
   * Lists the stock rows remotely with the bit mask of the selected check boxes and the filter
   * condition; if no box is selected, company is selected first so the mask is never 0. Example:
   * company and fiscal selected give 1 | 8 = 9.
   */
  protected Object listEntity(Object condition) throws Exception {
    if (!this.companyCheck.isSelected() && !this.lowerUnitCheck.isSelected() &&
        !this.monitoredWarehouseCheck.isSelected() &&
        !this.fiscalWarehouseCheck.isSelected()) {
      this.companyCheck.setSelected(true);
    }

    // Bit flags: 1 company, 2 lower units, 4 monitored, 8 fiscal warehouses
    int enabledFilter = 0;
    if (this.companyCheck.isSelected()) {
      enabledFilter |= 1;
    }
    if (this.lowerUnitCheck.isSelected()) {
      enabledFilter |= 2;
    }
    if (this.monitoredWarehouseCheck.isSelected()) {
      enabledFilter |= 4;
    }
    if (this.fiscalWarehouseCheck.isSelected()) {
      enabledFilter |= 8;
    }

    // The stub writes the result rows and the error code into these holders.
    VariantHolder records = new VariantHolder();
    records.value = new TransientRecordSet();
    VariantHolder errCode = new VariantHolder();

    if (! new RMIProxy(Consumer.getDefaultConsumer().getSession()).
           newStub(BoxedStock.class).list(enabledFilter, condition,
                                           records, errCode)) {
      // A false return from the stub turns the error code into a RemoteException.
      throw new RemoteException( (String)errCode.value);
    }

    return records.value;
  }

  /**
   * Returns true at once while the inlet panel is hidden; otherwise it reloads the pending rows
   * and returns false.
   */
  protected boolean listInlet() {
    if (!this.inletPanel.isVisible()) {
      return true;
    }

    // The cleaner removes itself and then calls showStatus, so it runs only once, after this
    // refresh.
    this.worker.setCleaner(new WireWorker.Cleaner() {
      public void clean() {
        WarehouseBstFrame.this.worker.setCleaner(null);

        showStatus();
      }
    });

    this.pendingDataSet.refresh();

    return false;
  }

  /**
   * Clears the pending rows without touching the main list.
   */
  protected void clearInlet() {
    this.pendingDataSet.empty();
  }

  /**
   * Shows the pending row count in the south strip of the inlet panel.
   */
  protected void showInletStatus() {
    this.rowCountValue.setText(String.valueOf(this.pendingDataSet.getRowCount()));
  }

  /**
   * Joins a token for each selected company, monitored or fiscal box with ';', falling back to
   * "WH" when none is selected; e.g. company and fiscal give "WH;SW". The lower-unit box adds no
   * token and instead picks the schema and the variables.
   */
  private void updateUnitFilter() {
    String unitTypes = "";

    if (this.companyCheck.isSelected()) {
      if (unitTypes.length() > 0) {
        unitTypes += ';';
      }
      unitTypes += "WH";
    }

    if (this.monitoredWarehouseCheck.isSelected()) {
      if (unitTypes.length() > 0) {
        unitTypes += ';';
      }
      unitTypes += "MW";
    }

    if (this.fiscalWarehouseCheck.isSelected()) {
      if (unitTypes.length() > 0) {
        unitTypes += ';';
      }
      unitTypes += "SW";
    }

    if (unitTypes.length() == 0) {
      unitTypes = "WH";
    }

    // LOWER schema: UNIT_TYPE is cleared, and the types go into VISIBLE_UNIT_TYPE with "VE" in
    // front (e.g. "VE;WH;SW") and into SELECTABLE_UNIT_TYPE without it.
    if (this.lowerUnitCheck.isSelected()) {
      this.dataSetFilterPanel.setSchema("LOWER");
      this.dataSetFilterPanel.getVariables().put("UNIT_TYPE", null);
      this.dataSetFilterPanel.getVariables().put("MODE", "L");
      this.dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE",
                                                 "VE" + ';' + unitTypes);
      this.dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE",
                                                 unitTypes);
    }
    else {
      // NORMAL schema: the types go into UNIT_TYPE, and the two LOWER-only variables are set to
      // null so values from an earlier LOWER pass are replaced.
      this.dataSetFilterPanel.setSchema("NORMAL");
      this.dataSetFilterPanel.getVariables().put("MODE", "O");
      this.dataSetFilterPanel.getVariables().put("UNIT_TYPE",
                                                 unitTypes);
      this.dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", null);
      this.dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", null);
    }
  }

  /**
   * Viewing depends on the WAREHOUSE_BST_VIEW privilege, checked against Global.UNKNOWN_ID;
   * insert, modify and delete are always off.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder errCode = new VariantHolder();
    this.canView = SysUserPaHelper.validate(null, "WAREHOUSE_BST_VIEW",
                                            Global.UNKNOWN_ID, errCode);

    this.canInsert = false;
    this.canModify = false;
    this.canDelete = false;
  }

  /**
   * Adds pickers to the WAREH_NUM and UNIT_CODE conditions; each opens a selection dialog and
   * returns one code as a String or several as a String[].
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(this.conditionItems,
                                    new String[] {"WAREH_NUM", "UNIT_CODE"},
                                    new
                                    ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem, VariantHolder<Object> dest) {
        Object value = null;
        RecordSet unitRs;

        if (conditionItem.name.equals("WAREH_NUM")) {
          // Selects owner units for the OWNER_ID from the consumer environment, limited to "WH"
          // and the WAREHOUSE_BST_VIEW privilege; the result supplies UNIT_NUM values.
          unitRs = SysOwnerUnitSelectDialog.
              select(WarehouseBstFrame.this,
                     (BigDecimal)Consumer.getDefaultConsumer().getEnv(
                         "OWNER_ID"),
                     "WH", null, true, true, "WAREHOUSE_BST_VIEW");
          if (unitRs != null) {
            // Several records give a String[] in record order, e.g. three selected units give
            // three numbers; a single record gives a plain String.
            if (unitRs.recordCount() > 1) {
              value = new String[unitRs.recordCount()];

              for (int i = 0; i < unitRs.recordCount(); ++i) {
                ((String[])value)[i] = unitRs.getRecord(i).getField("UNIT_NUM").
                    getString();
              }
            }
            else {
              value = unitRs.getRecord(0).getField("UNIT_NUM").
                  getString();
            }
          }
        }
        else if (conditionItem.name.equals("UNIT_CODE")) {
          // Any unit may be chosen here; the result supplies UNIT_CODE values.
          unitRs = SysUnitSelectDialog.select(WarehouseBstFrame.this,
                                              null, true, false);
          if (unitRs != null) {
            if (unitRs.recordCount() > 1) {
              value = new String[unitRs.recordCount()];

              for (int i = 0; i < unitRs.recordCount(); ++i) {
                ((String[])value)[i] = unitRs.getRecord(i).getField("UNIT_CODE").
                    getString();
              }
            }
            else {
              value = unitRs.getRecord(0).getField("UNIT_CODE").
                  getString();
            }
          }
        }

        // A cancelled dialog leaves value null, so dest keeps its old value and pick returns
        // false.
        if (value != null) {
          dest.value = value;
        }

        return value != null;
      }
    });
  }

  /**
   * Toolbar action that shows or hides the pending panel.
   */
  private class PendingAction extends AbstractAction {
    PendingAction() {
      super(DataModel.getDefault().getCaption("PENDING"), null);

      // At design time the icon resource is not loaded; only the caption and tooltip are set.
      if (!Beans.isDesignTime()) {
        putValue(Action.SMALL_ICON,
                 new ImageIcon(this.getClass().getClassLoader().getResource(
            "com/jalratro/workbench/resources/buttons/parameter.png")));
      }
      putValue(Action.SHORT_DESCRIPTION,
               DataModel.getDefault().getCaption("PENDING"));
    }

    /**
     * Flips the inlet panel, marks the button to match, and puts the panel into the split pane's
     * right side only while it is visible, then packs and reloads the pending rows.
     */
    public void actionPerformed(ActionEvent e) {
      WarehouseBstFrame.this.inletPanel.setVisible(!
          WarehouseBstFrame.this.inletPanel.
          isVisible());
      WarehouseBstFrame.this.pendingButton.setSelected(
          WarehouseBstFrame.this.inletPanel.isVisible());

      // The right side is cleared first, so a hidden panel leaves that side empty.
      WarehouseBstFrame.this.mainPane.setRightComponent(null);
      if (WarehouseBstFrame.this.inletPanel.isVisible()) {
        WarehouseBstFrame.this.mainPane.setRightComponent(
            WarehouseBstFrame.this.inletPanel);
      }

      WarehouseBstFrame.this.pack();

      // After hiding, listInlet returns early; after showing, it loads the rows for the current
      // main row.
      listInlet();
    }
  }

  /**
   * Toggles the footer of totals; it flips the current visibility and does not read the box state.
   */
  private class SummaryCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      WarehouseBstFrame.this.listFooterPanel.
          setVisible(!WarehouseBstFrame.this.listFooterPanel.
                     isVisible());
    }
  }

  /**
   * Opens the document of the current pending row on a double-click, once there is at least one
   * row.
   */
  private class PendingTableMouseListener extends MouseAdapter {
    @Override
    public void mouseClicked(MouseEvent e) {
      if ((e.getClickCount() >= 2) &&
          (WarehouseBstFrame.this.pendingDataSet.getRowCount() > 0)) {
        String docType = WarehouseBstFrame.this.pendingDataSet.getString(
            "DOC_TYPE");
        BigDecimal docUnitId = WarehouseBstFrame.this.pendingDataSet.getBigDecimal(
            "DOC_UNIT_ID");
        String docNum = WarehouseBstFrame.this.pendingDataSet.getString(
            "DOC_NUM");

        Object docKey;
        // A DOC_UNIT_ID equal to Global.GLOBAL_ID gives the document number alone as the key; any
        // other unit gives the pair {unit id, number}.
        if (docUnitId.compareTo(Global.GLOBAL_ID) == 0) {
          docKey = docNum;
        }
        else {
          docKey = new Object[] {docUnitId, docNum};
        }

        DocHelper.showByKey(WarehouseBstFrame.this, docType, docKey);
      }
    }
  }

  /**
   * Reads the pending rows for the WAREH_ID and BOX_CODE of the current main row at the moment of
   * the refresh, so the panel shows the row that was selected when it loaded.
   */
  private class PendingBean implements RecordSetReader {
    public RecordSet read() throws RemoteException {
      VariantHolder records = new VariantHolder();
      records.value = new TransientRecordSet();
      VariantHolder errCode = new VariantHolder();

      if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).
          newStub(
              BoxedStock.class).
          listPending(WarehouseBstFrame.this.dataSet.getBigDecimal("WAREH_ID"),
                      WarehouseBstFrame.this.dataSet.getString("BOX_CODE"),
                      records, errCode)) {
        // A false return from the stub is turned into a RemoteException carrying the error code
        // text.
        throw new RemoteException( (String)errCode.value);
      }

      return (RecordSet)records.value;
    }

  }

  /**
   * Changing the fiscal box recomputes the filter variables; the list itself is not reloaded here.
   */
  private class FiscalWarehouseCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      updateUnitFilter();
    }
  }

  /**
   * Bound to both the company and the lower-unit boxes.
   */
  private class LowerUnitCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      updateUnitFilter();
    }
  }

  /**
   * Changing the monitored box recomputes the filter variables like the other boxes.
   */
  private class WarehouseMoniteredCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      updateUnitFilter();
    }
  }
}
