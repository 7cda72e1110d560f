/*
 * A read-only window that lists stock per warehouse location and box, with optional summed totals
 * and a side panel of pending documents for the selected row. initComponents defines the columns
 * of the inherited dataSet and of a separate pendingDataSet, whose provider calls the remote
 * BoxedStock listLocationPending with the current row's WAREH_ID, BOX_CODE and LOC_ID. prepareData
 * fetches three code tables, and prepared loads them into the pick-list data sets, enables the
 * pending provider and applies the filter variables. The four scope checkboxes drive two things:
 * the filter panel variables built in refreshUnitTypeFilter, and the bit mask that listEntity
 * sends to listLocation. Insert, modify and delete are switched off throughout.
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
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

/**
 * dataSet, worker, inletPanel, mainPane, the filter and footer panels and the toolbar buttons are
 * not declared here, so they come from SingleDataSetFrame; the overridden hooks below plug into
 * its list and inlet cycle.
 */
public class LocationBstFrame extends SingleDataSetFrame {
  /**
   * Created by a field initializer so it already exists when initComponents binds pendingButton to
   * it.
   */
  private PendingAction pendingAction = new PendingAction();

  /**
   * Toolbar action that shows or hides the pending-documents panel and reloads it when it is
   * shown.
   */
  private class PendingAction extends AbstractAction {
    PendingAction() {
      super(DataModel.getDefault().getCaption("PENDING"), null);
      // Beans.isDesignTime() is true inside a visual bean builder, and the icon resource lookup is
      // skipped in that case.
      if (!Beans.isDesignTime()) {
        putValue(SMALL_ICON, new ImageIcon(getClass().getClassLoader().getResource(
                "com/jalratro/workbench/resources/buttons/parameter.png")));
      }
      putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PENDING"));
    }

    public void actionPerformed(ActionEvent e) {
      inletPanel.setVisible(!inletPanel.isVisible());
      // Keeps the button's pressed state matching the panel's visibility after the toggle.
      pendingButton.setSelected(inletPanel.isVisible());
      // The right side is always cleared first and is set again only when the panel is visible, so
      // a hidden panel leaves the list alone in the split pane.
      mainPane.setRightComponent(null);
      if (inletPanel.isVisible()) {
        mainPane.setRightComponent(inletPanel);
      }
      // Repacks so the window size follows the panel being added or removed.
      pack();
      // When the panel has just been hidden, listInlet returns at once; otherwise it refreshes the
      // pending rows.
      listInlet();
    }
  }

  private JCheckBox fiscalWarehouseCheckBox;

  private JPanel filterFillPanel;

  private JCheckBox companyCheckBox;

  private JCheckBox lowerUnitCheckBox;

  private JCheckBox mtrdWarehCheckBox;

  private JButton pendingButton;

  private JPanel inletFooterPanel;

  private JLabel rowCountLabel;

  private JLabel rowCountValueLabel;

  /**
   * Reader that RecordSetProvider calls when pendingDataSet refreshes. The key values are read
   * from the current row of the main dataSet, so the pending list always belongs to whichever
   * location row is selected.
   */
  private class PendingBean implements RecordSetReader {
    @Override
    public RecordSet read() throws RemoteException {
      // _rs is seeded with an empty TransientRecordSet, and the method returns whatever the holder
      // contains after the remote call.
      VariantHolder _rs = new VariantHolder();
      _rs.value = new TransientRecordSet();
      VariantHolder _msg = new VariantHolder();
      // A false result from the server is turned into a RemoteException that carries the server's
      // message from _msg.
      if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
              .newStub(BoxedStock.class).listLocationPending(
                      dataSet.getBigDecimal("WAREH_ID"), dataSet.getString("BOX_CODE"),
                      dataSet.getBigDecimal("LOC_ID"), _rs, _msg)) {
        throw new RemoteException((String) _msg.value);
      }
      return (RecordSet) _rs.value;
    }
  }

  private TableScrollPane pendingScrollPane;

  private JdbTable pendingTable;

  private StorageDataSet booleanDataSet;

  private StorageDataSet docTypeDataSet;

  private StorageDataSet stkTypeDataSet;

  private StorageDataSet pendingDataSet;

  /**
   * The bean and provider are built by field initializers, which run after the superclass
   * constructor, so worker here is whatever the superclass has set by then.
   */
  private PendingBean pendingBean = new PendingBean();

  private RecordSetProvider pendingProvider = new RecordSetProvider(pendingBean, worker);

  /**
   * initComponents failures are only printed, so the frame is still built and may be missing parts
   * of its layout.
   */
  public LocationBstFrame() {
    setBounds(0, 0, 800, 600);
    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Editing flags are cleared here and again in checkPrivileges, so a later privilege check
    // cannot turn editing on.
    canInsert = false;
    canModify = false;
    canDelete = false;
    pack();
  }

  /**
   * Builds both data sets, then the filter checkboxes, the pending panel and the summary footer.
   * The data sets are opened before any widget is bound to them.
   */
  private void initComponents() throws Exception {
    booleanDataSet = new StorageDataSet();
    docTypeDataSet = new StorageDataSet();
    stkTypeDataSet = new StorageDataSet();
    {
      Column column = new Column();
      column.setModel("SYS_UNIT.UNIT_CODE");
      // setVisible(0) keeps a column in the data set but hides it from the table; ids and raw
      // codes are hidden this way.
      column.setVisible(0);
      Column column1 = new Column();
      column1.setModel("SYS_UNIT.UNIT_NAME");
      column1.setVisible(0);
      Column column2 = new Column();
      column2.setModel("VENDEE.VENDEE_CODE");
      column2.setVisible(0);
      Column column3 = new Column();
      column3.setVisible(0);
      column3.setModel("LOC_BST.WAREH_ID");
      Column column4 = new Column();
      column4.setModel("WAREH.WAREH_NUM");
      Column column5 = new Column();
      column5.setModel("WAREH.WAREH_NAME");
      Column column6 = new Column();
      column6.setModel("LOC_BST.BOX_CODE");
      Column column7 = new Column();
      column7.setVisible(0);
      column7.setModel("LOC_BST.LOC_ID");
      Column column8 = new Column();
      column8.setModel("WAREH_LOC.LOC_NUM");
      Column column9 = new Column();
      column9.setModel("WAREH_LOC.LOC_NAME");
      column9.setVisible(0);
      Column column10 = new Column();
      column10.setVisible(0);
      column10.setModel("LOC_BST.BXI_ENABLED");
      // Display column for BXI_ENABLED: the pick list finds the booleanDataSet row whose CODE
      // equals BXI_ENABLED and shows its DESCRIPTION.
      Column column11 = new Column();
      column11
              .setPickList(new PickListDescriptor(booleanDataSet,
                      new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                      new String[] { "BXI_ENABLED" }, "DESCRIPTION", true));
      column11.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");
      Column column12 = new Column();
      column12.setModel("LOC_BST.STK_ON_HAND");
      // Hidden second column on the same STK_ON_HAND model, carrying a sum aggregate and renamed
      // TTL_STK_ON_HAND so ttlStkOnHandField can bind to it; rows with 3, 5 and 2 on hand give 10.
      Column column13 = new Column();
      column13.setModel("LOC_BST.STK_ON_HAND");
      column13.setVisible(0);
      AggDescriptor aggDescriptor = new AggDescriptor(null, "STK_ON_HAND",
              new SumAggOperator());
      column13.setAgg(aggDescriptor);
      column13.setCalcType(2);
      column13.setColumnName("TTL_STK_ON_HAND");
      // QTY_EXPD and QTY_CMTD repeat the same pattern: a visible column plus a hidden summed copy
      // named TTL_QTY_EXPD or TTL_QTY_CMTD.
      Column column14 = new Column();
      column14.setModel("LOC_BST.QTY_EXPD");
      Column column15 = new Column();
      column15.setModel("LOC_BST.QTY_EXPD");
      column15.setVisible(0);
      AggDescriptor aggDescriptor1 = new AggDescriptor(null, "QTY_EXPD",
              new SumAggOperator());
      column15.setAgg(aggDescriptor1);
      column15.setCalcType(2);
      column15.setColumnName("TTL_QTY_EXPD");
      Column column16 = new Column();
      column16.setModel("LOC_BST.QTY_CMTD");
      Column column17 = new Column();
      column17.setModel("LOC_BST.QTY_CMTD");
      column17.setVisible(0);
      AggDescriptor aggDescriptor2 = new AggDescriptor(null, "QTY_CMTD",
              new SumAggOperator());
      column17.setAgg(aggDescriptor2);
      column17.setCalcType(2);
      column17.setColumnName("TTL_QTY_CMTD");
      Column column18 = new Column();
      column18.setModel("BOX.TTL_QTY");

      // The array order, not the creation order, sets the column order, so BOX_CODE (column6)
      // comes after the location columns.
      dataSet.setColumns(new Column[] { column, column1, column2, column3, column4,
          column5, column7, column8, column9, column6, column10, column11, column12,
          column13, column14, column15, column16, column17, column18 });
    }
    dataSet.open();
    {
      // Rows are not fetched directly; refreshing this data set calls pendingProvider, which reads
      // through PendingBean. Loading only happens after prepared calls setEnabled(true).
      pendingDataSet = new StorageDataSet();
      pendingDataSet.setProvider(pendingProvider);

      Column column = new Column();
      column.setVisible(0);
      column.setModel("LOC_BST_PG.STK_TYPE");
      // Display columns for STK_TYPE and DOC_TYPE look up their descriptions in stkTypeDataSet and
      // docTypeDataSet, which stay empty until prepared fills them.
      Column column1 = new Column();
      column1
              .setPickList(new PickListDescriptor(stkTypeDataSet,
                      new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                      new String[] { "STK_TYPE" }, "DESCRIPTION", true));
      column1.setModel("SYS_CODE_DESC.STK_TYPE_DESC");
      Column column2 = new Column();
      column2.setVisible(0);
      column2.setModel("LOC_BST_PG.DOC_TYPE");
      Column column3 = new Column();
      column3
              .setPickList(new PickListDescriptor(docTypeDataSet,
                      new String[] { "CODE" }, new String[] { "DESCRIPTION" },
                      new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
      column3.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
      Column column4 = new Column();
      column4.setVisible(0);
      column4.setModel("LOC_BST_PG.DOC_UNIT_ID");
      Column column5 = new Column();
      column5.setModel("DOC_UNIT.DOC_UNIT_CODE");
      Column column6 = new Column();
      column6.setModel("DOC_UNIT.DOC_UNIT_NAME");
      Column column7 = new Column();
      column7.setModel("LOC_BST_PG.DOC_NUM");
      Column column8 = new Column();
      column8.setModel("LOC_BST_PG.QTY");
      Column column9 = new Column();
      column9.setModel("LOC_BST_PG.EST_DATE");

      pendingDataSet.setColumns(new Column[] { column, column1, column2, column3,
          column4, column5, column6, column7, column8, column9 });
    }
    pendingDataSet.open();
    // Size follows the table's row height; at a row height of 16 the list asks for 640 by 272
    // pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 40,
            listTable.getRowHeight() * 17));
    inletPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
    inletPanel.setLayout(new BorderLayout());
    setTitle(DataModel.getDefault().getCaption("LOC_BST"));

    GridBagLayout gridBagLayout = new GridBagLayout();
    // Outer columns and rows of 5 pixels frame the checkboxes: rows 0 and 2 hold them, row 1 is a
    // gap, and row 3 holds a filler.
    gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5 };
    gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5 };
    filterModePanel.setLayout(gridBagLayout);

    companyCheckBox = new JCheckBox();
    // Company is checked by default, which gives refreshUnitTypeFilter the unit type WH and gives
    // listEntity mode bit 1.
    companyCheckBox.setSelected(true);
    filterModePanel.add(companyCheckBox, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
    companyCheckBox.setText(DataModel.getDefault().getCaption("COMPANY"));

    lowerUnitCheckBox = new JCheckBox();
    lowerUnitCheckBox.addActionListener(new LowerUnitCheckActionListener());
    filterModePanel.add(lowerUnitCheckBox, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
    lowerUnitCheckBox.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));

    pendingButton = new JButton();
    pendingButton.setAction(pendingAction);
    // The text is cleared so only the icon shows; the caption still appears as the action's
    // tooltip.
    pendingButton.setText("");
    mainToolBar.add(pendingButton);

    inletFooterPanel = new JPanel();
    inletPanel.add(inletFooterPanel, BorderLayout.SOUTH);
    FlowLayout flowLayout = new FlowLayout();
    flowLayout.setAlignment(FlowLayout.RIGHT);
    inletFooterPanel.setLayout(flowLayout);

    rowCountLabel = new JLabel();
    rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    inletFooterPanel.add(rowCountLabel);

    rowCountValueLabel = new JLabel();
    rowCountValueLabel.setText("0");
    inletFooterPanel.add(rowCountValueLabel);

    pendingScrollPane = new TableScrollPane();
    inletPanel.add(pendingScrollPane);

    pendingTable = new com.borland.dbswing.JdbTable();
    pendingTable.setEditable(false);
    pendingTable.setName("pendingTable");
    pendingTable.setDataSet(pendingDataSet);
    // Preferred width is five row heights; at 16 pixels this gives 80 by 272.
    pendingScrollPane.setPreferredSize(new Dimension(
            pendingTable.getRowHeight() * 5, pendingTable.getRowHeight() * 17));
    pendingScrollPane.setViewportView(pendingTable);

    // This frame never edits, so the edit buttons are hidden.
    newButton.setVisible(false);
    deleteButton.setVisible(false);
    saveButton.setVisible(false);
    cancelButton.setVisible(false);
    // Depends on the toolbar order set up by the superclass: whatever component follows
    // refreshButton is hidden as well.
    mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton) + 1)
            .setVisible(false);

    mtrdWarehCheckBox = new JCheckBox();
    mtrdWarehCheckBox.addActionListener(new WarehouseMoniteredCheckActionListener());
    filterModePanel.add(mtrdWarehCheckBox, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
            0, 0));
    mtrdWarehCheckBox.setText(DataModel.getDefault().getCaption("MTRD_WAREH"));

    fiscalWarehouseCheckBox = new JCheckBox();
    fiscalWarehouseCheckBox.addActionListener(new FiscalWarehouseCheckActionListener());
    fiscalWarehouseCheckBox.setText(DataModel.getDefault().getCaption(
            "FISCAL_WAREHOUSE"));
    filterModePanel.add(fiscalWarehouseCheckBox, new GridBagConstraints(2, 2, 1, 1,
            0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0,
                    0, 0), 0, 0));

    filterFillPanel = new JPanel();
    filterFillPanel.setLayout(new BorderLayout());
    // Weight y of 1.0 lets this empty panel take the spare height, which keeps the checkboxes at
    // the top.
    filterModePanel.add(filterFillPanel, new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
            0, 0));
    summaryCheckBox = new JCheckBox();
    summaryCheckBox
            .setText(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
                    DataModel.getDefault().getCaption("SUMMARY")));
    // Starts unchecked to match the footer, which is hidden below. The listener flips the footer
    // rather than reading the checkbox, so the two stay in step only because they start in
    // agreement.
    summaryCheckBox.setSelected(false);
    summaryCheckBox.addActionListener(new SummaryCheckActionListener());
    mainToolBar.add(summaryCheckBox);
    listFooterPanel.setVisible(false);

    GridBagLayout summaryGridBagLayout = new GridBagLayout();
    summaryGridBagLayout.rowHeights = new int[] { 0, 5 };
    // Three label and field pairs sit in columns 1-2, 4-5 and 7-8, with 5-pixel gaps at 0, 3 and 6
    // and a 150-pixel trailing column.
    summaryGridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 150 };

    listFooterPanel.setBorder(new TitledBorder(null, MessageFormat.format(
            DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault()
                    .getCaption("SUMMARY")), TitledBorder.DEFAULT_JUSTIFICATION,
            TitledBorder.DEFAULT_POSITION, null, null));
    listFooterPanel.setLayout(summaryGridBagLayout);

    stkOnHandLabel = new JLabel();
    stkOnHandLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
            "ADD_UP_OF"), DataModel.getDefault().getCaption("LOC_BST.STK_ON_HAND")));
    listFooterPanel.add(stkOnHandLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE,
            new Insets(0, 0, 0, 0), 0, 0));

    ttlStkOnHandField = new JdbTextField();
    ttlStkOnHandField.setEditable(false);
    ttlStkOnHandField.setColumns(6);
    // The totals fields are read-only views of the aggregate columns named in initComponents'
    // first block.
    ttlStkOnHandField.setDataSet(dataSet);
    ttlStkOnHandField.setColumnName("TTL_STK_ON_HAND");
    listFooterPanel.add(ttlStkOnHandField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    qtyExpdLabel = new JLabel();
    qtyExpdLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
            "ADD_UP_OF"), DataModel.getDefault().getCaption("LOC_BST.QTY_EXPD")));
    listFooterPanel.add(qtyExpdLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
            0));

    ttlQtyExpdField = new JdbTextField();
    ttlQtyExpdField.setEditable(false);
    ttlQtyExpdField.setColumns(6);
    ttlQtyExpdField.setDataSet(dataSet);
    ttlQtyExpdField.setColumnName("TTL_QTY_EXPD");
    listFooterPanel.add(ttlQtyExpdField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));

    qtyCmtdLabel = new JLabel();
    qtyCmtdLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
            "ADD_UP_OF"), DataModel.getDefault().getCaption("LOC_BST.QTY_CMTD")));
    listFooterPanel.add(qtyCmtdLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
            GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0,
            0));

    ttlQtyCmtdField = new JdbTextField();
    ttlQtyCmtdField.setEditable(false);
    ttlQtyCmtdField.setColumns(6);
    ttlQtyCmtdField.setDataSet(dataSet);
    ttlQtyCmtdField.setColumnName("TTL_QTY_CMTD");
    listFooterPanel.add(ttlQtyCmtdField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0,
            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
  }

  @Override
  protected Object prepareData() throws Exception {
    // The entity class is set before any listing call.
    entityClass = BoxedStock.class;

    // The array order must match the indices used in prepared: BOOLEAN, then DOC_TYPE, then
    // STK_TYPE.
    RecordSet[] recordSets = new RecordSet[3];
    recordSets[0] = SysCodeHelper.getRecordSet("BOOLEAN");
    recordSets[1] = SysCodeHelper.getRecordSet("DOC_TYPE");
    recordSets[2] = SysCodeHelper.getRecordSet("STK_TYPE");
    return recordSets;
  }

  @Override
  protected void prepared(Object pData) throws Exception {
    // Receives the array from prepareData.
    RecordSet[] recordSets = (RecordSet[]) pData;
    // Fills the pick-list sources so the description columns can resolve codes.
    DataSetHelper.loadFromRecordSet(booleanDataSet, recordSets[0]);
    DataSetHelper.loadFromRecordSet(docTypeDataSet, recordSets[1]);
    DataSetHelper.loadFromRecordSet(stkTypeDataSet, recordSets[2]);

    // Allows pendingDataSet refreshes to call PendingBean from this point on.
    pendingProvider.setEnabled(true);

    // Both filter privilege variables use the same LOCATION_BST_VIEW right that checkPrivileges
    // tests.
    dataSetFilterPanel.getVariables().put("PRIV_VENDEE", "LOCATION_BST_VIEW");
    dataSetFilterPanel.getVariables().put("PRIV_WAREH", "LOCATION_BST_VIEW");
    // Applies the checkboxes' initial state to the filter panel.
    refreshUnitTypeFilter();
  }

  /**
   * All three scope listeners only rebuild the filter variables; the list itself is reloaded
   * through the framework's own refresh.
   */
  private class LowerUnitCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      refreshUnitTypeFilter();
    }
  }

  private class WarehouseMoniteredCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      refreshUnitTypeFilter();
    }
  }

  private class FiscalWarehouseCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      refreshUnitTypeFilter();
    }
  }

  private JCheckBox summaryCheckBox;

  private JLabel stkOnHandLabel;

  private JdbTextField ttlStkOnHandField;

  private JLabel qtyExpdLabel;

  private JdbTextField ttlQtyExpdField;

  private JLabel qtyCmtdLabel;

  private JdbTextField ttlQtyCmtdField;

  /**
   * Shows or hides the totals footer. It toggles the footer instead of copying summaryCheckBox's
   * state.
   */
  private class SummaryCheckActionListener implements ActionListener {
    public void actionPerformed(ActionEvent e) {
      listFooterPanel.setVisible(!listFooterPanel.isVisible());
    }
  }

  /**
   * Builds a semicolon-separated unit type list from company (WH), monitored warehouse (MW) and
   * fiscal warehouse (SW), falling back to WH when none of them is checked. With company and
   * fiscal checked the list is "WH;SW".
   */
  private void refreshUnitTypeFilter() {
    String unitType = "";
    if (companyCheckBox.isSelected()) {
      if (unitType.length() > 0) {
        unitType += ";";
      }
      unitType += "WH";
    }

    if (mtrdWarehCheckBox.isSelected()) {
      if (unitType.length() > 0) {
        unitType += ";";
      }
      unitType += "MW";
    }

    if (fiscalWarehouseCheckBox.isSelected()) {
      if (unitType.length() > 0) {
        unitType += ";";
      }
      unitType += "SW";
    }

    if (unitType.length() == 0) {
      unitType = "WH";
    }

    // Lower-unit mode switches to the LOWER schema with mode L and clears UNIT_TYPE. VE is added
    // only to the visible list, so with company and fiscal checked the visible types are
    // "VE;WH;SW" and the selectable types are "WH;SW".
    if (lowerUnitCheckBox.isSelected()) {
      dataSetFilterPanel.setSchema("LOWER");
      dataSetFilterPanel.getVariables().put("UNIT_TYPE", null);
      dataSetFilterPanel.getVariables().put("MODE", "L");
      dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE" + ";" + unitType);
      dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", unitType);
    } else {
      // Normal mode puts the list into UNIT_TYPE and clears both lower-mode lists so no value is
      // left over from a previous lower-mode filter.
      dataSetFilterPanel.setSchema("NORMAL");
      dataSetFilterPanel.getVariables().put("MODE", "O");
      dataSetFilterPanel.getVariables().put("UNIT_TYPE", unitType);
      dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", null);
      dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", null);
    }
  }

  @Override
  protected Object listEntity(Object pEnt) throws Exception {
    // With nothing checked, company is checked again in the UI, so the call never sends a zero
    // mode.
    if (!companyCheckBox.isSelected() && !lowerUnitCheckBox.isSelected()
            && !mtrdWarehCheckBox.isSelected() && !fiscalWarehouseCheckBox.isSelected()) {
      companyCheckBox.setSelected(true);
    }
    // Bit mask: company 1, lower unit 2, monitored warehouse 4, fiscal warehouse 8. Company and
    // fiscal checked give 9; lower unit alone gives 2.
    int listMode = 0;
    if (companyCheckBox.isSelected()) {
      listMode |= 0x1;
    }
    if (lowerUnitCheckBox.isSelected()) {
      listMode |= 0x2;
    }
    if (mtrdWarehCheckBox.isSelected()) {
      listMode |= 0x4;
    }
    if (fiscalWarehouseCheckBox.isSelected()) {
      listMode |= 0x8;
    }
    VariantHolder _rs = new VariantHolder();
    _rs.value = new TransientRecordSet();
    VariantHolder _msg = new VariantHolder();
    // pEnt is the filter entity passed through from the framework. A false result raises the
    // server's message, and otherwise the filled record set is returned.
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(
            BoxedStock.class).listLocation(listMode, pEnt, _rs, _msg)) {
      throw new RemoteException((String) _msg.value);
    }
    return _rs.value;
  }

  @Override
  protected boolean listInlet() {
    // Returns true when the panel is hidden, without touching pendingDataSet.
    if (!inletPanel.isVisible()) {
      return true;
    }

    // The cleaner removes itself before calling showStatus, so it runs only once for this refresh.
    worker.setCleaner(new WireWorker.Cleaner() {
      @Override
      public void clean() {
        worker.setCleaner(null);
        showStatus();
      }
    });

    // This triggers pendingProvider, and through it PendingBean, using the current location row.
    // The method then returns false.
    pendingDataSet.refresh();
    return false;
  }

  @Override
  protected void clearInlet() {
    // Clears the pending rows, for example when the main list no longer has a matching selection.
    pendingDataSet.empty();
  }

  @Override
  protected void showInletStatus() {
    // Shows the number of pending rows currently held in pendingDataSet.
    rowCountValueLabel.setText(pendingDataSet.getRowCount() + "");
  }

  @Override
  protected void checkPrivileges() throws Exception {
    VariantHolder _priv = new VariantHolder();
    // Viewing depends on the LOCATION_BST_VIEW right, checked with Global.UNKNOWN_ID instead of a
    // specific record id.
    canView = SysUserPaHelper.validate(null, "LOCATION_BST_VIEW",
            Global.UNKNOWN_ID, _priv);
    canInsert = false;
    canModify = false;
    canDelete = false;
  }

  /**
   * Attaches selection dialogs to the WAREH_NUM and UNIT_CODE filter conditions. Several picked
   * rows give a String array, and one row gives a single String.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(conditionItems, new String[] { "WAREH_NUM",
        "UNIT_CODE" }, new ConditionValuePickable() {
      public boolean pick(ConditionItem item, VariantHolder<Object> value) {
        Object _value = null;
        RecordSet _rs = null;

        if (item.name.equals("WAREH_NUM")) {
          // Warehouses are limited to the owner in the session's OWNER_ID, unit type WH and the
          // LOCATION_BST_VIEW right; the second true appears to allow choosing several, since more
          // than one record is handled below.
          if ((_rs = SysOwnerUnitSelectDialog.select(LocationBstFrame.this,
                  (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH",
                  null, true, true, "LOCATION_BST_VIEW")) != null) {
            // Three picked warehouses give a String[3] of their UNIT_NUM values, and one pick
            // gives its UNIT_NUM alone.
            if (_rs.recordCount() > 1) {
              _value = new String[_rs.recordCount()];
              for (int i = 0; i < _rs.recordCount(); i++) {
                ((String[]) _value)[i] = _rs.getRecord(i).getField("UNIT_NUM")
                        .getString();
              }
            } else {
              _value = _rs.getRecord(0).getField("UNIT_NUM").getString();
            }
          }
        } else if (item.name.equals("UNIT_CODE")) {
          // Any unit may be picked; the codes are copied the same way as the warehouse numbers,
          // but from UNIT_CODE.
          if ((_rs = SysUnitSelectDialog.select(LocationBstFrame.this, null, true,
                  false)) != null) {
            if (_rs.recordCount() > 1) {
              _value = new String[_rs.recordCount()];
              for (int i = 0; i < _rs.recordCount(); i++) {
                ((String[]) _value)[i] = _rs.getRecord(i).getField("UNIT_CODE")
                        .getString();
              }
            } else {
              _value = _rs.getRecord(0).getField("UNIT_CODE").getString();
            }
          }
        }

        // The condition value is replaced only when something was picked, and the return value
        // tells the caller whether it was.
        if (_value != null) {
          value.value = _value;
        }

        if (_value != null) {
          return true;
        } else {
          return false;
        }
      }
    });
  }
}
