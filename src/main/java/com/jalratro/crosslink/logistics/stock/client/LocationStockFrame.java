/*
 * Shows stock per warehouse location, fetched from the remote Stock service, with a side panel
 * that lists pending documents for the selected row. prepareData fetches the lookup record sets
 * and prepared loads them into the pick-list data sets; prepared then fills the grouping combo and
 * configures the spread view. Each combo selection runs applyProductFilter, which rebinds the list
 * table, sets which columns show for that grouping, and picks either the plain data set or the
 * spread view. listEntity builds the query from the unit check boxes and the grouping code.
 * PendingBean reads the pending list for the current row of the plain data set whenever the inlet
 * panel is shown.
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
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.stock.intf.Stock;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
import com.jalratro.crosslink.types.Global;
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
import com.jalratro.workbench.clientdataset.RecordSetProvider;
import com.jalratro.workbench.clientdataset.RecordSetReader;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.Beans;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

/**
 * Fills the dataSet, listTable, worker, inletPanel, filterModePanel, toolbar and filter panel it
 * inherits from SingleDataSetFrame; checkPrivileges and the hidden edit buttons leave it
 * view-only.
 */
public class LocationStockFrame extends SingleDataSetFrame {
  /**
   * Toggles the pending inlet from the toolbar button; updatePendingAction enables it only in
   * PRODUCT grouping without the spread view.
   */
  private PendingAction pendingAction = new PendingAction();
  private PendingBean pendingBean = new PendingBean();
  /**
   * Field initializers run in declaration order after the superclass constructor, so pendingBean
   * must stay declared above this field and worker must already be set when super() returns; the
   * provider is pendingDataSet's source and is given PendingBean as its reader.
   */
  private RecordSetProvider recordSetProvider = new RecordSetProvider(
      this.pendingBean, this.worker);
  /**
   * The four unit check boxes feed both the bit range sent by listEntity and the filter-panel
   * variables written by updateUnitTypeFilter.
   */
  private JCheckBox fiscalWarehouseCheck;
  private JButton pendingButton;
  private JPanel spacerPanel;
  private JPanel checkBoxPanel;
  private JCheckBox companyCheck;
  private JCheckBox lowerUnitCheck;
  private JCheckBox warehouseMonitoredCheck;
  private JLabel groupByLabel;
  private JComboBox productFilterCombo;
  private JPanel southPanel;
  private JLabel rowCountLabel;
  private JLabel rowCountValueLabel;
  private TableScrollPane pendingScrollPane;
  private JdbTable pendingTable;
  /**
   * Lookup data sets are created empty in initComponents so the pick lists can reference them at
   * once; prepared fills them from the server data.
   */
  private StorageDataSet brandDataSet;
  private StorageDataSet colorDataSet;
  private StorageDataSet specDataSet;
  private StorageDataSet docTypeDataSet;
  private StorageDataSet stockTypeDataSet;
  
  /**
   * Holds the pending documents of the selected stock row; it is bound to pendingTable and loaded
   * only through recordSetProvider.
   */
  private StorageDataSet pendingDataSet;
  private StorageDataSet editionDataSet;
  private StorageDataSet seasonDataSet;
  private StorageDataSet productCategoryDataSet;
  private JCheckBox spreadCheck;
  /**
   * Pivoted view over dataSet; prepared configures it, and applySpreadMode attaches it only while
   * spread mode is on.
   */
  private TdDataSet spreadDataSet;
  private JCheckBox summaryCheck;
  private JLabel stkOnHandLabel;
  private JdbTextField stkOnHandField;
  private JLabel qtyExpdLabel;
  private JdbTextField qtyExpdField;
  private JLabel qtyCmtdLabel;
  private JdbTextField qtyCmtdField;
  private JLabel qtyAstLabel;
  private JdbTextField qtyAstField;
  private JLabel qtyBxdLabel;
  private JdbTextField qtyBxdField;
  private JLabel qtyPckdLabel;
  private JdbTextField qtyPckdField;
  /**
   * Every column of the main data set, in the order they are added; converted to the array passed
   * to dataSet.setColumns.
   */
  private ArrayList<Column> columnList = new ArrayList<Column>();
  /**
   * Raw STOCK_QUERY_PROPERTY_FIELDS parameter, read in prepareData and parsed in prepared.
   */
  private String queryPropertyFields;
  /**
   * Value of the last PROD_CLS=... entry in queryPropertyFields; its '+'-separated parts name the
   * extra product class columns whose visibility applyProductFilter manages.
   */
  private String productClassParam;
  /**
   * Semicolon list of the columns carried with PROD_CLS_CODE in the spread key; prepared builds it
   * and may extend it before setKeyColumns reads it.
   */
  private StringBuffer columnNames = new StringBuffer();

  /**
   * Fixed 800x600 bounds, then pack; a failure in initComponents is only printed, so the frame
   * still opens, possibly partly built.
   */
  public LocationStockFrame() {
    setBounds(0, 0, 800, 600);
    try {
      initComponents();
    } catch (Exception e) {
      e.printStackTrace();
    }
    pack();
  }

  /**
   * Builds the columns of both data sets and the whole layout before any server data arrives, so
   * every pick list points at an empty lookup set until prepared loads it.
   */
  private void initComponents() throws Exception {
    this.brandDataSet = new StorageDataSet();
    this.colorDataSet = new StorageDataSet();
    this.specDataSet = new StorageDataSet();
    this.docTypeDataSet = new StorageDataSet();
    this.stockTypeDataSet = new StorageDataSet();
    this.editionDataSet = new StorageDataSet();
    this.seasonDataSet = new StorageDataSet();
    this.productCategoryDataSet = new StorageDataSet();
    
    // Column names used later, such as PROD_CODE or WAREH_ID, are not set here and must follow
    // from the model strings; only the TTL_ totals set a name explicitly.
    Column unitCodeCol = new Column();
    unitCodeCol.setVisible(0);
    unitCodeCol.setModel("SYS_UNIT.UNIT_CODE");
    
    Column unitNameCol = new Column();
    unitNameCol.setVisible(0);
    unitNameCol.setModel("SYS_UNIT.UNIT_NAME");
    
    Column vendeeCodeCol = new Column();
    vendeeCodeCol.setModel("VENDEE.VENDEE_CODE");
    vendeeCodeCol.setVisible(0);
    
    Column wareIDCol = new Column();
    wareIDCol.setVisible(0);
    wareIDCol.setModel("LOC_STK.WAREH_ID");

    Column wareNumCol = new Column();
    wareNumCol.setModel("WAREH.WAREH_NUM");

    Column wareNameCol = new Column();
    wareNameCol.setModel("WAREH.WAREH_NAME");

    Column locIDCol = new Column();
    locIDCol.setVisible(0);
    locIDCol.setModel("LOC_STK.LOC_ID");

    Column locNumCol = new Column();
    locNumCol.setModel("WAREH_LOC.LOC_NUM");

    Column locNameCol = new Column();
    locNameCol.setModel("WAREH_LOC.LOC_NAME");
    locNameCol.setVisible(0);

    Column prodClsIDCol = new Column();
    prodClsIDCol.setVisible(0);
    prodClsIDCol.setModel("PROD_CLS.PROD_CLS_ID");

    Column prodClsCodeCol = new Column();
    prodClsCodeCol.setVisible(0);
    prodClsCodeCol.setModel("PROD_CLS.PROD_CLS_CODE");

    Column prodIDCol = new Column();
    prodIDCol.setVisible(0);
    prodIDCol.setModel("LOC_STK.PROD_ID");

    Column prodCodeCol = new Column();
    prodCodeCol.setVisible(0);
    prodCodeCol.setModel("PRODUCT.PROD_CODE");

    Column prodNameCol = new Column();
    prodNameCol.setVisible(0);
    prodNameCol.setModel("PROD_CLS.PROD_NAME");

    Column brandIDCol = new Column();
    brandIDCol.setVisible(0);
    brandIDCol.setModel("BRAND.BRAND_ID");

    Column brandNameCol = new Column();
    brandNameCol.setModel("BRAND.BRAND_NAME");
    // Brand pick list: matches BRAND_ID in brandDataSet against this row's BRAND_ID and shows
    // BRAND_NAME.
    brandNameCol.setPickList(new PickListDescriptor(brandDataSet,new String[]{"BRAND_ID"},new String[]{"BRAND_NAME"},new String[]{"BRAND_ID"},"BRAND_NAME", true));

    Column prodCatIDCol = new Column();
    prodCatIDCol.setVisible(0);
    prodCatIDCol.setModel("PROD_CAT.PROD_CAT_ID");

    Column prodcatNameCol = new Column();
    prodcatNameCol.setVisible(0);
    prodcatNameCol.setModel("PROD_CAT.PROD_CAT_NAME");
    // Category name is looked up the same way, from productCategoryDataSet on PROD_CAT_ID.
    prodcatNameCol.setPickList(new PickListDescriptor(productCategoryDataSet, new String[]{"PROD_CAT_ID"}, new String[]{"PROD_CAT_NAME"}, new String[]{"PROD_CAT_ID"}, "PROD_CAT_NAME", true));
    
    Column yearValCol = new Column();
    yearValCol.setModel("PROD_CLS.YEAR_VAL");

    Column seasonCol = new Column();
    seasonCol.setModel("PROD_CLS.SEASON");
    seasonCol.setVisible(0);

    Column seasonDescCol = new Column();
    seasonDescCol.setCalcType(3);
    // Season description is looked up from seasonDataSet by matching its CODE to this row's
    // SEASON; edition, stock type and document type descriptions below follow the same pattern.
    seasonDescCol.setPickList(new PickListDescriptor(seasonDataSet,new String[]{"CODE"},new String[]{"DESCRIPTION"},new String[]{"SEASON"},"DESCRIPTION", true));
    seasonDescCol.setModel("SYS_CODE_DESC.SEASON_DESC");
    
    Column colorIDCol = new Column();
    colorIDCol.setVisible(0);
    colorIDCol.setModel("COLOR.COLOR_ID");

    Column colorCodeCol = new Column();
    // Color code and color name share colorDataSet and the single destination COLOR_ID; the
    // pick-list scan in applyProductFilter checks exactly this destination array.
    colorCodeCol.setPickList(new PickListDescriptor(colorDataSet,new String[]{"COLOR_ID"},new String[]{"COLOR_CODE"},new String[]{"COLOR_ID"},"COLOR_CODE", true));
    colorCodeCol.setModel("COLOR.COLOR_CODE");
    colorCodeCol.setVisible(0);

    Column colorNameCol = new Column();
    colorNameCol.setPickList(new PickListDescriptor(colorDataSet,new String[]{"COLOR_ID"},new String[]{"COLOR_NAME"},new String[]{"COLOR_ID"},"COLOR_NAME", true));
    colorNameCol.setModel("COLOR.COLOR_NAME");
    colorNameCol.setVisible(0);

    Column specGrpIDCol = new Column();
    specGrpIDCol.setModel("PROD_CLS.SPEC_GRP_ID");
    specGrpIDCol.setVisible(0);

    Column specIDCol = new Column();
    specIDCol.setVisible(0);
    specIDCol.setModel("SPEC.SPEC_ID");

    Column specCodeCol = new Column();
    specCodeCol.setModel("SPEC.SPEC_CODE");
    // The three spec pick lists all key on SPEC_ID in specDataSet and give code, number and name.
    specCodeCol.setPickList(new PickListDescriptor(specDataSet,new String[]{"SPEC_ID"},new String[]{"SPEC_CODE"},new String[]{"SPEC_ID"},"SPEC_CODE", true));
    specCodeCol.setVisible(0);

    Column specNumCol = new Column();
    specNumCol.setModel("SPEC.SPEC_NUM");
    specNumCol.setPickList(new PickListDescriptor(specDataSet,new String[]{"SPEC_ID"},new String[]{"SPEC_NUM"},new String[]{"SPEC_ID"},"SPEC_NUM", true));
    specNumCol.setVisible(0);

    Column specNameCol = new Column();
    specNameCol.setVisible(0);
    specNameCol.setCalcType(3);
    specNameCol.setPickList(new PickListDescriptor(specDataSet,new String[]{"SPEC_ID"},new String[]{"SPEC_NAME"},new String[]{"SPEC_ID"},"SPEC_NAME", true));
    specNameCol.setModel("SPEC.SPEC_NAME");

    Column editionCol = new Column();
    editionCol.setModel("PRODUCT.EDITION");
    editionCol.setVisible(0);
    
    Column editionDescCol = new Column();
    editionDescCol.setModel("SYS_CODE_DESC.EDITION_DESC");
    editionDescCol.setPickList(new PickListDescriptor(editionDataSet,new String[]{"CODE"},new String[]{"DESCRIPTION"},new String[]{"EDITION"},"DESCRIPTION", true));
    editionDescCol.setVisible(0);
    
    Column stkOnHandCol = new Column();
    stkOnHandCol.setModel("LOC_STK.STK_ON_HAND");

    Column ttlStkOnHandCol = new Column();
    ttlStkOnHandCol.setModel("LOC_STK.STK_ON_HAND");
    ttlStkOnHandCol.setVisible(0);
    // Total column: SumAggOperator adds STK_ON_HAND over the whole data set, since no group
    // columns are given, and stkOnHandField binds to it by the name set below; the five TTL_
    // columns that follow repeat this for their quantities.
    ttlStkOnHandCol.setAgg(new AggDescriptor(null, "STK_ON_HAND", new SumAggOperator()));
    ttlStkOnHandCol.setCalcType(2);
    ttlStkOnHandCol.setColumnName("TTL_STK_ON_HAND");

    Column qtyExpdCol = new Column();
    qtyExpdCol.setModel("LOC_STK.QTY_EXPD");

    Column ttlQtyExpdCol = new Column();
    ttlQtyExpdCol.setModel("LOC_STK.QTY_EXPD");
    ttlQtyExpdCol.setVisible(0);
    ttlQtyExpdCol.setAgg(new AggDescriptor(null, "QTY_EXPD", new SumAggOperator()));
    ttlQtyExpdCol.setCalcType(2);
    ttlQtyExpdCol.setColumnName("TTL_QTY_EXPD");

    Column qtyCmtdCol = new Column();
    qtyCmtdCol.setModel("LOC_STK.QTY_CMTD");

    Column ttlQtyCmtdCol = new Column();
    ttlQtyCmtdCol.setModel("LOC_STK.QTY_CMTD");
    ttlQtyCmtdCol.setVisible(0);
    ttlQtyCmtdCol.setAgg(new AggDescriptor(null, "QTY_CMTD", new SumAggOperator()));
    ttlQtyCmtdCol.setCalcType(2);
    ttlQtyCmtdCol.setColumnName("TTL_QTY_CMTD");

    Column qtyAstCol = new Column();
    qtyAstCol.setModel("LOC_STK.QTY_AST");

    Column ttlQtyAstCol = new Column();
    ttlQtyAstCol.setModel("LOC_STK.QTY_AST");
    ttlQtyAstCol.setVisible(0);
    ttlQtyAstCol.setAgg(new AggDescriptor(null, "QTY_AST", new SumAggOperator()));
    ttlQtyAstCol.setCalcType(2);
    ttlQtyAstCol.setColumnName("TTL_QTY_AST");

    Column qtyBxdCol = new Column();
    qtyBxdCol.setModel("LOC_STK.QTY_BXD");

    Column ttlQtyBxdCol = new Column();
    ttlQtyBxdCol.setModel("LOC_STK.QTY_BXD");
    ttlQtyBxdCol.setVisible(0);
    ttlQtyBxdCol.setAgg(new AggDescriptor(null, "QTY_BXD", new SumAggOperator()));
    ttlQtyBxdCol.setCalcType(2);
    ttlQtyBxdCol.setColumnName("TTL_QTY_BXD");

    Column qtyPckdCol = new Column();
    qtyPckdCol.setModel("LOC_STK.QTY_PCKD");

    Column ttlQtyPckdCol = new Column();
    ttlQtyPckdCol.setModel("LOC_STK.QTY_PCKD");
    ttlQtyPckdCol.setVisible(0);
    ttlQtyPckdCol.setAgg(new AggDescriptor(null, "QTY_PCKD", new SumAggOperator()));
    ttlQtyPckdCol.setCalcType(2);
    ttlQtyPckdCol.setColumnName("TTL_QTY_PCKD");
    // This order is the column order of dataSet; the hidden columns still carry IDs, pick-list
    // keys and the spread key's companion columns.
    this.columnList.addAll(
      Arrays.asList(new Column[]{
        unitCodeCol, unitNameCol, vendeeCodeCol, wareIDCol, wareNumCol, wareNameCol, locIDCol, locNumCol, locNameCol, 
        prodClsIDCol, prodClsCodeCol, prodIDCol, prodCodeCol, prodNameCol, 
        brandIDCol, brandNameCol, 
        prodCatIDCol, prodcatNameCol,
        yearValCol, seasonCol, seasonDescCol,
        colorIDCol, colorCodeCol, colorNameCol,
        specGrpIDCol, 
        specIDCol, specCodeCol, specNumCol, specNameCol,
        editionCol, editionDescCol,
        stkOnHandCol, ttlStkOnHandCol, qtyExpdCol, ttlQtyExpdCol, qtyCmtdCol, ttlQtyCmtdCol, 
        qtyAstCol, ttlQtyAstCol, qtyBxdCol, ttlQtyBxdCol, qtyPckdCol, ttlQtyPckdCol
    }));

    // Columns are set before open so the data set is created with this structure.
    this.dataSet.setColumns(this.columnList.toArray(new Column[0]));
    this.dataSet.open();

    // pendingDataSet gets its rows through recordSetProvider, and so from PendingBean, rather than
    // being loaded directly.
    this.pendingDataSet = new StorageDataSet();
    this.pendingDataSet.setProvider(this.recordSetProvider);
    Column stkTypeCol = new Column();
    stkTypeCol.setVisible(0);
    stkTypeCol.setModel("LOC_STK_PG.STK_TYPE");
    
    Column stkTypeDescCol = new Column();
    // Stock type and document type descriptions come from stockTypeDataSet and docTypeDataSet,
    // matched on CODE.
    stkTypeDescCol.setPickList(new PickListDescriptor(stockTypeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"STK_TYPE"},"DESCRIPTION", true));
    stkTypeDescCol.setModel("SYS_CODE_DESC.STK_TYPE_DESC");
    
    Column docTypeCol = new Column();
    docTypeCol.setVisible(0);
    docTypeCol.setModel("LOC_STK_PG.DOC_TYPE");
    
    Column docTypeDescCol = new Column();
    docTypeDescCol.setPickList(new PickListDescriptor(docTypeDataSet, new String[]{"CODE"}, new String[]{"DESCRIPTION"}, new String[]{"DOC_TYPE"},"DESCRIPTION", true));
    docTypeDescCol.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
    
    Column docUnitIDCol = new Column();
    docUnitIDCol.setVisible(0);
    docUnitIDCol.setModel("LOC_STK_PG.DOC_UNIT_ID");
    
    Column docUnitCodeCol = new Column();
    docUnitCodeCol.setModel("DOC_UNIT.DOC_UNIT_CODE");
    
    Column docUnitNameCol = new Column();
    docUnitNameCol.setModel("DOC_UNIT.DOC_UNIT_NAME");
    
    Column docNumCol = new Column();
    docNumCol.setModel("LOC_STK_PG.DOC_NUM");
    
    Column pdQtyCol = new Column();
    pdQtyCol.setModel("LOC_STK_PG.QTY");
    
    this.pendingDataSet.setColumns(new Column[] { 
      stkTypeCol, stkTypeDescCol, 
      docTypeCol, docTypeDescCol,
      docUnitIDCol, docUnitCodeCol, docUnitNameCol, 
      docNumCol, pdQtyCol 
    });
    // Opened empty; rows come only when listInlet refreshes it.
    this.pendingDataSet.open();
    // Size scales with row height, 40 rows wide by 17 tall, so the list follows the table font.
    this.listTablePane.setPreferredSize(new Dimension(this.listTable
        .getRowHeight() * 40, this.listTable.getRowHeight() * 17));

    this.inletPanel.setBorder(new BevelBorder(1));
    this.inletPanel.setLayout(new BorderLayout());

    setTitle(DataModel.getDefault().getCaption("LOC_STK"));

    this.inletPanel.setLayout(new BorderLayout());
    this.inletPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("LOC_STK_PG"), 
          TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, 
          null, null));
    GridBagLayout filterModePanelLayout = new GridBagLayout();
    // Columns 0 and 3 and rows 1 and 3 are 5-pixel spacers; the label and combo sit on row 0, and
    // the check box panel spans columns 1 and 2 on row 2.
    filterModePanelLayout.columnWidths = new int[] {5, 0, 0, 5};
    filterModePanelLayout.rowHeights = new int[] {0, 5, 0, 5};
    this.filterModePanel.setLayout(filterModePanelLayout);

    this.groupByLabel = new JLabel();
    this.filterModePanel.add(this.groupByLabel, 
      new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Label text is the GROUP_BY pattern with the PRODUCT caption filled in.
    this.groupByLabel.setText(MessageFormat.format(
      DataModel.getDefault().getLabel("GROUP_BY"),
      new Object[] { DataModel.getDefault().getCaption("PRODUCT") }));

    this.productFilterCombo = new JComboBox();
    // A prototype of eight 'A' characters fixes the combo's preferred width, whatever its items
    // are.
    this.productFilterCombo.setPrototypeDisplayValue(StringUtilities
        .stringOfChar('A', 8));
    // Every selection change rebuilds the list layout through applyProductFilter.
    this.productFilterCombo.addItemListener(new ProductFilterComboItemListener());
    this.filterModePanel.add(this.productFilterCombo, 
      new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.checkBoxPanel = new JPanel();
    GridBagLayout checkBoxPanelLayout = new GridBagLayout();
    this.checkBoxPanel.setLayout(checkBoxPanelLayout);
    this.filterModePanel.add(this.checkBoxPanel, 
      new GridBagConstraints(1, 2, 2, 1, 1.0D, 0.0D, 
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    // Company starts selected, which matches the default used by listEntity and
    // updateUnitTypeFilter when nothing is checked; clicking it reruns updateUnitTypeFilter.
    this.companyCheck = new JCheckBox();
    this.companyCheck.addActionListener(new LowerUnitCheckActionListener());
    this.companyCheck.setSelected(true);
    this.checkBoxPanel.add(this.companyCheck, 
      new GridBagConstraints(0, 0, 1, 1, 0.0D, 0.0D, 
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));

    // Lower unit switches the filter panel to the LOWER schema in updateUnitTypeFilter and adds
    // bit 2 in listEntity.
    this.lowerUnitCheck = new JCheckBox();
    this.lowerUnitCheck.addActionListener(new LowerUnitCheckActionListener());
    this.checkBoxPanel.add(this.lowerUnitCheck, 
      new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));

    // Monitored warehouses add "MW" to the unit-type list and bit 4 to the query range.
    this.warehouseMonitoredCheck = new JCheckBox();
    this.warehouseMonitoredCheck.addActionListener(new WarehouseMoniteredCheckActionListener());
    this.checkBoxPanel.add(this.warehouseMonitoredCheck, 
      new GridBagConstraints(2, 0, 1, 1, 0.0D, 0.0D, 
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.warehouseMonitoredCheck.setText(DataModel.getDefault().getCaption("MTRD_WAREH"));

    // Fiscal warehouses add "SW" to the unit-type list and bit 8 to the query range.
    this.fiscalWarehouseCheck = new JCheckBox();
    this.fiscalWarehouseCheck.addActionListener(new FiscalWarehouseCheckActionListener());
    this.fiscalWarehouseCheck.addActionListener(new FiscalWarehouseCheckActionListener());
    this.fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption("FISCAL_WAREHOUSE"));
    this.checkBoxPanel.add(this.fiscalWarehouseCheck, 
      new GridBagConstraints(3, 0, 1, 1, 0.0D, 0.0D, 
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Icon-only toolbar button: setAction copies the action's caption onto the button, so the text
    // is cleared afterwards.
    this.pendingButton = new JButton();
    this.pendingButton.setAction(this.pendingAction);
    this.pendingButton.setText("");
    this.mainToolBar.add(this.pendingButton);

    this.southPanel = new JPanel();
    this.inletPanel.add(this.southPanel, "South");
    FlowLayout southPanelLayout = new FlowLayout();
    southPanelLayout.setAlignment(2);
    this.southPanel.setLayout(southPanelLayout);

    this.rowCountLabel = new JLabel();
    this.rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
    this.southPanel.add(this.rowCountLabel);

    this.rowCountValueLabel = new JLabel();
    // showInletStatus replaces this with the pending row count.
    this.rowCountValueLabel.setText("0");
    this.southPanel.add(this.rowCountValueLabel);
    this.pendingScrollPane = new TableScrollPane();
    this.inletPanel.add(this.pendingScrollPane);

    this.pendingTable = new JdbTable();
    // Read-only list of pending documents for the selected stock row.
    this.pendingTable.setEditable(false);
    this.pendingTable.setName("pendingTable");
    this.pendingTable.setDataSet(this.pendingDataSet);
    // 5 rows wide by 17 rows tall, scaled by the pending table's row height.
    this.pendingScrollPane.setPreferredSize(new Dimension(
        this.pendingTable.getRowHeight() * 5, this.pendingTable
            .getRowHeight() * 17));
    this.pendingScrollPane.setViewportView(this.pendingTable);

    // The frame only views stock, so the edit buttons are hidden; checkPrivileges also denies
    // insert, modify and delete.
    this.newButton.setVisible(false);
    this.deleteButton.setVisible(false);
    this.saveButton.setVisible(false);
    this.cancelButton.setVisible(false);

    // Also hides the toolbar component that comes right after refreshButton.
    this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.refreshButton) + 1).setVisible(false);

    this.spacerPanel = new JPanel();
    this.spacerPanel.setLayout(new BorderLayout());
    // This spacer sits in row 3 with vertical weight 1 and takes up extra height, which keeps the
    // filter controls at the top.
    this.filterModePanel.add(this.spacerPanel, 
      new GridBagConstraints(2, 3, 1, 1, 0.0D, 1.0D, 
        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    // Created here but left unconfigured until prepared has the spec values and captions.
    this.spreadDataSet = new TdDataSet();

    // The spread view works only in PRODUCT grouping; applyProductFilter enables this check box
    // and applySpreadMode does the switch.
    this.spreadCheck = new JCheckBox();
    this.spreadCheck.addActionListener(new SpreadedCheckActionListener());
    this.spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
    this.spreadCheck.setSelected(false);
    this.mainToolBar.add(this.spreadCheck);

    // Toggles the totals footer; the footer and this check box both start off.
    this.summaryCheck = new JCheckBox();
    this.summaryCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), 
          new Object[] { DataModel.getDefault().getCaption("SUMMARY") }));
    this.summaryCheck.setSelected(false);
    this.summaryCheck.addActionListener(new SummaryCheckActionListener());
    this.mainToolBar.add(this.summaryCheck);
    // Footer grid: 5-pixel spacer columns separate the label and field pairs, with four pairs on
    // row 0 and two on row 2.
    this.listFooterPanel.setVisible(false);
    GridBagLayout listFooterPanelLayout = new GridBagLayout();
    listFooterPanelLayout.rowHeights = new int[] {0, 5, 0, 5};
    listFooterPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
    this.listFooterPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), 
          new Object[] { DataModel.getDefault().getCaption("SUMMARY") }), 
          TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, 
          null, null));
    this.listFooterPanel.setLayout(listFooterPanelLayout);

    this.stkOnHandLabel = new JLabel();
    // Each label is the ADD_UP_OF pattern with the column caption; each field shows a TTL_
    // aggregate column of dataSet, not of the spread view.
    this.stkOnHandLabel.setText(MessageFormat.format(
      DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[] { 
        DataModel.getDefault().getCaption("LOC_STK.STK_ON_HAND") }));
    this.listFooterPanel.add(this.stkOnHandLabel, 
      new GridBagConstraints(1, 0, 1, 1, 0.0D, 0.0D, 
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.stkOnHandField = new JdbTextField();
    this.stkOnHandField.setEditable(false);
    this.stkOnHandField.setColumns(6);
    this.stkOnHandField.setDataSet(this.dataSet);
    this.stkOnHandField.setColumnName("TTL_STK_ON_HAND");
    this.listFooterPanel.add(this.stkOnHandField, 
      new GridBagConstraints(2, 0, 1, 1, 1.0D, 0.0D, 
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.qtyExpdLabel = new JLabel();
    this.qtyExpdLabel.setText(MessageFormat.format(
      DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[] { 
        DataModel.getDefault().getCaption("LOC_STK.QTY_EXPD") }));
    this.listFooterPanel.add(this.qtyExpdLabel, 
      new GridBagConstraints(4, 0, 1, 1, 0.0D, 0.0D, 
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.qtyExpdField = new JdbTextField();
    this.qtyExpdField.setEditable(false);
    this.qtyExpdField.setColumns(6);
    this.qtyExpdField.setDataSet(this.dataSet);
    this.qtyExpdField.setColumnName("TTL_QTY_EXPD");
    this.listFooterPanel.add(this.qtyExpdField, 
      new GridBagConstraints(5, 0, 1, 1, 1.0D, 0.0D, 
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.qtyCmtdLabel = new JLabel();
    this.qtyCmtdLabel.setText(MessageFormat.format(
      DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[] { 
        DataModel.getDefault().getCaption("LOC_STK.QTY_CMTD") }));
    this.listFooterPanel.add(this.qtyCmtdLabel, 
      new GridBagConstraints(7, 0, 1, 1, 0.0D, 0.0D, 
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.qtyCmtdField = new JdbTextField();
    this.qtyCmtdField.setEditable(false);
    this.qtyCmtdField.setColumns(6);
    this.qtyCmtdField.setDataSet(this.dataSet);
    this.qtyCmtdField.setColumnName("TTL_QTY_CMTD");
    this.listFooterPanel.add(this.qtyCmtdField, 
      new GridBagConstraints(8, 0, 1, 1, 1.0D, 0.0D, 
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.qtyAstLabel = new JLabel();
    this.qtyAstLabel.setText(MessageFormat.format(
      DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[] { 
        DataModel.getDefault().getCaption("LOC_STK.QTY_AST") }));
    this.listFooterPanel.add(this.qtyAstLabel, 
      new GridBagConstraints(10, 0, 1, 1, 0.0D, 0.0D, 
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.qtyAstField = new JdbTextField();
    this.qtyAstField.setEditable(false);
    this.qtyAstField.setColumns(6);
    this.qtyAstField.setDataSet(this.dataSet);
    this.qtyAstField.setColumnName("TTL_QTY_AST");
    this.listFooterPanel.add(this.qtyAstField, 
      new GridBagConstraints(11, 0, 1, 1, 1.0D, 0.0D, 
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.qtyBxdLabel = new JLabel();
    this.qtyBxdLabel.setText(MessageFormat.format(
      DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[] { 
        DataModel.getDefault().getCaption("LOC_STK.QTY_BXD") }));
    this.listFooterPanel.add(this.qtyBxdLabel, 
      new GridBagConstraints(1, 2, 1, 1, 0.0D, 0.0D, 
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.qtyBxdField = new JdbTextField();
    this.qtyBxdField.setEditable(false);
    this.qtyBxdField.setColumns(6);
    this.qtyBxdField.setDataSet(this.dataSet);
    this.qtyBxdField.setColumnName("TTL_QTY_BXD");
    this.listFooterPanel.add(this.qtyBxdField, 
      new GridBagConstraints(2, 2, 1, 1, 1.0D, 0.0D, 
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

    this.qtyPckdLabel = new JLabel();
    this.qtyPckdLabel.setText(MessageFormat.format(
      DataModel.getDefault().getLabel("ADD_UP_OF"), new Object[] { 
        DataModel.getDefault().getCaption("LOC_STK.QTY_PCKD") }));
    this.listFooterPanel.add(this.qtyPckdLabel, 
      new GridBagConstraints(4, 2, 1, 1, 0.0D, 0.0D, 
        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    this.qtyPckdField = new JdbTextField();
    this.qtyPckdField.setEditable(false);
    this.qtyPckdField.setColumns(6);
    this.qtyPckdField.setDataSet(this.dataSet);
    this.qtyPckdField.setColumnName("TTL_QTY_PCKD");
    this.listFooterPanel.add(this.qtyPckdField, 
      new GridBagConstraints(5, 2, 1, 1, 1.0D, 0.0D, 
        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
  }

  /**
   * Only the view right is checked, against LOCATION_STOCK_VIEW with Global.UNKNOWN_ID; insert,
   * modify and delete are always false, so the frame is read-only.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder error = new VariantHolder();
    this.canView = SysUserPaHelper
        .validate(null, "LOCATION_STOCK_VIEW", 
          Global.UNKNOWN_ID, error);
    this.canInsert = false;
    this.canModify = false;
    this.canDelete = false;
  }

  /**
   * Fetches the lookup data as one positional array; prepared reads it by index, so entries must
   * keep this order.
   */
  protected Object prepareData() throws Exception {
    this.entityClass = Stock.class;
    Object[] data = new Object[] {
       ColorHelper.getRecordSet(), 
      SpecHelper.getRecordSet(), 
      SysCodeHelper.getRecordSet("WAREH_GRP_BY"), 
      SysCodeHelper.getRecordSet("PROD_GRP_BY"), 
      SysCodeHelper.getRecordSet("DOC_TYPE"), 
      SysCodeHelper.getRecordSet("STK_TYPE"), 
      SpecHelper.getSpecValues(), 
      SpecHelper.getSpecCaptions(), 
      SpecHelper.getDefaultSpecNumber(),
      SysCodeHelper.getRecordSet("EDITION"),
      BrandHelper.getRecordSet(),
      SysCodeHelper.getRecordSet("SEASON"),
      ProductCategoryHelper.getRecordSet()
    };
    // Optional system parameter; null or empty means no extra product class columns.
    this.queryPropertyFields = SysParameterHelper.getValue("STOCK_QUERY_PROPERTY_FIELDS");
    return data;
  }

  /**
   * Takes the array from prepareData. It fills the lookup sets, builds the grouping combo, parses
   * the extra product class columns, configures the spread view and finally selects the PRODUCT
   * grouping.
   */
  protected void prepared(Object prpdData) throws Exception {
    Object[] dataArray = (Object[]) prpdData;

    DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet) dataArray[0]);
    DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet) dataArray[1]);
    DataSetHelper.loadFromRecordSet(this.docTypeDataSet, (RecordSet) dataArray[4]);
    DataSetHelper.loadFromRecordSet(this.stockTypeDataSet, (RecordSet) dataArray[5]);
    DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet) dataArray[9]);
    DataSetHelper.loadFromRecordSet(this.seasonDataSet, (RecordSet) dataArray[11]);
    DataSetHelper.loadFromRecordSet(this.productCategoryDataSet, (RecordSet) dataArray[12]);
    
    Vector<CodeValue> codeVector = new Vector<CodeValue>();
    
    // Blank first entry, so combo positions are record positions plus one.
    codeVector.add(new CodeValue("", ""));
    // Stays 0, the blank entry, if no PROD_GRP_BY code equals PRODUCT; for example, PRODUCT as the
    // third record (i = 2) gives index 3, and if several records match, the last one wins.
    int productIndex = 0;
    for (int i = 0; i < ((RecordSet) dataArray[3]).recordCount(); i++) {
      if (((RecordSet) dataArray[3]).getRecord(i).getField("CODE").getString()
          .equals("PRODUCT")) {
        productIndex = i + 1;
      }
      codeVector.add(new CodeValue(
        ((RecordSet) dataArray[3]).getRecord(i).getField("CODE").getString(), 
        ((RecordSet) dataArray[3]).getRecord(i).getField("DESCRIPTION")
            .getString()));
    }
    this.productFilterCombo.setModel(new DefaultComboBoxModel(codeVector));
    
    DataSetHelper.loadFromRecordSet(this.brandDataSet, (RecordSet) dataArray[10]);
    
    // Parses KEY=VALUE entries separated by ';'; for example, "PROD_CLS=A+B;X=Y" sets
    // productClassParam to "A+B". The key match ignores case, entries without '=' are skipped, and
    // anything after a second '=' is dropped.
    if ((this.queryPropertyFields != null)
        && (this.queryPropertyFields.length() > 0)) {
      for (String fields : this.queryPropertyFields.split(";")) {
        String[] fs = fields.split("=");
        if ((fs.length >= 2) && (fs[0].equalsIgnoreCase("PROD_CLS"))) {
          this.productClassParam = fs[1];
        }
      }
    }
    
    // Base companion columns for PROD_CLS_CODE in the spread key; the extender gets both dataSet
    // and columnNames, so any columns it adds must be in place before setKeyColumns reads
    // columnNames below.
    this.columnNames.append("PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;YEAR_VAL;SEASON;SEASON_DESC");
    if ((this.productClassParam != null) && (this.productClassParam.length() > 0)) {
      DocProductClassColumnsExtender.extend(this.productClassParam, this.dataSet, this.columnNames, "PROD_CAT_NAME");
    }

    // Spec headers are grouped by SPEC_GRP_ID using the mode, line count and map SpecHelper
    // provides.
    this.listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    this.listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
    this.listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    this.listTable.setHeaderGroupColumnName("SPEC_GRP_ID");
    // Key specs for the spread view; the PROD_CLS_CODE entry embeds columnNames, so it includes
    // any columns the extender added.
    this.spreadDataSet.setKeyColumns(new String[] { 
      "WAREH_NUM=UNIT_CODE;UNIT_NAME;WAREH_ID;WAREH_NAME", 
      "LOC_NUM=LOC_ID;LOC_NAME", 
      "PROD_CLS_CODE:*=" + this.columnNames.toString(), 
      "COLOR_CODE=COLOR_ID;COLOR_NAME", 
      "EDITION=EDITION_DESC",
      "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME" });

    // The six quantity columns are the spread values, and all six are enabled.
    this.spreadDataSet.setValueColumns(new String[] { 
      "STK_ON_HAND=#S", 
      "QTY_EXPD=#S", 
      "QTY_CMTD=#S", 
      "QTY_AST=#S", 
      "QTY_BXD=#S", 
      "QTY_PCKD=#S" });

    this.spreadDataSet.setEnabledValueColumns(new String[] { 
      "STK_ON_HAND", 
      "QTY_EXPD", 
      "QTY_CMTD", 
      "QTY_AST", 
      "QTY_BXD", 
      "QTY_PCKD" });
    // The spread expands SPEC_NUM using the spec values, captions and default from positions 6 to
    // 8 of the prepareData array.
    this.spreadDataSet.setExpandedKeyValues((ArrayList) dataArray[6]);
    this.spreadDataSet.setExpandedKeyCaptions((HashMap) dataArray[7]);
    this.spreadDataSet.setExpandedKeyName("SPEC_NUM");
    this.spreadDataSet.setDefaultExpandedKeyValue((Variant) dataArray[8]);

    // The pending provider is enabled only after all lookups are loaded.
    this.recordSetProvider.setEnabled(true);

    this.dataSetFilterPanel.getVariables().put("PRIV_VENDEE", "LOCATION_STOCK_VIEW");
    this.dataSetFilterPanel.getVariables().put("PRIV_WAREH", "LOCATION_STOCK_VIEW");

    // Filter variables are set before the grouping is chosen; selecting PRODUCT then reaches
    // applyProductFilter through the combo listener when the index actually changes.
    updateUnitTypeFilter();
    this.productFilterCombo.setSelectedIndex(productIndex);
  }

  /**
   * Builds the query and calls Stock.listLocation remotely, passing tag through unchanged.
   */
  protected Object listEntity(Object tag) throws Exception {
    // If no unit type is checked, company is checked again, so the range is never 0.
    if ((!this.companyCheck.isSelected()) &&
      (!this.lowerUnitCheck.isSelected()) &&
      (!this.warehouseMonitoredCheck.isSelected())&&
      (!this.fiscalWarehouseCheck.isSelected())) {
      this.companyCheck.setSelected(true);
    }
    // Bits: company 1, lower units 2, monitored 4, fiscal 8; for example, company plus monitored
    // gives 1|4 = 5.
    int unitRange = 0;
    if (this.companyCheck.isSelected()) {
      unitRange |= 1;
    }
    if (this.lowerUnitCheck.isSelected()) {
      unitRange |= 2;
    }
    if (this.warehouseMonitoredCheck.isSelected()) {
      unitRange |= 4;
    }
    if (this.fiscalWarehouseCheck.isSelected()) {
        unitRange |= 8;
    }
    if (this.fiscalWarehouseCheck.isSelected()) {
        unitRange |= 8;
    }
    // Grouping code from the combo, sent under the key PRODUCT; the blank entry sends "".
    String groupBy = ((CodeValue) this.productFilterCombo.getSelectedItem()).code
        .toString();
    HashMap<String, String> px = new HashMap<String, String>();
    px.put("PRODUCT", groupBy);

    // The holder starts with an empty TransientRecordSet, and whatever it holds after the call is
    // returned; a false result raises RemoteException with the server's error text.
    VariantHolder stockRS = new VariantHolder();
    stockRS.value = new TransientRecordSet();
    VariantHolder error = new VariantHolder();
    if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
        .newStub(Stock.class).listLocation(unitRange, px, tag, stockRS, 
          error)) {
      throw new RemoteException((String) error.value);
    }
    return stockRS.value;
  }

  /**
   * Returns true at once while the inlet is hidden. Otherwise it installs a one-shot cleaner on
   * the worker that removes itself and calls showStatus, starts the pending refresh and returns
   * false.
   */
  protected boolean listInlet() {
    if (!this.inletPanel.isVisible()) {
      return true;
    }
    this.worker.setCleaner(new WireWorker.Cleaner() {
      public void clean() {
        LocationStockFrame.this.worker.setCleaner(null);
        LocationStockFrame.this.showStatus();
      }
    });
    this.pendingDataSet.refresh();

    return false;
  }

  /**
   * Drops the pending rows without fetching anything.
   */
  protected void clearInlet() {
    this.pendingDataSet.empty();
  }

  /**
   * Row count shown under the pending table.
   */
  protected void showInletStatus() {
    this.rowCountValueLabel.setText(String.valueOf(this.pendingDataSet.getRowCount()));
  }

  /**
   * Rebuilds the list for the selected grouping code. The table and spread view are detached and
   * dataSet is emptied first, so old rows never appear under the new column layout; modified is
   * cleared because those rows were discarded.
   */
  private void applyProductFilter() {
    this.listTable.setDataSet(null);
    this.spreadDataSet.setDataSet(null);
    this.dataSet.empty();
    setModified(false);

    String groupBy = ((CodeValue) this.productFilterCombo.getSelectedItem()).code
        .toString();
    
    // PRODUCT shows all eleven product columns; PROD_CLS hides product code, color and spec; any
    // code starting with PROD_CAT keeps only the category name; PROD_COLOR keeps color but hides
    // spec and edition; PROD_SPEC keeps spec but hides color and edition; BRAND keeps only brand;
    // any other code, including the blank entry, hides all eleven.
    if (groupBy.equals("PRODUCT")) {
      this.dataSet.getColumn("PROD_CODE").setVisible(1);
      this.dataSet.getColumn("PROD_NAME").setVisible(1);
      this.dataSet.getColumn("COLOR_CODE").setVisible(1);
      this.dataSet.getColumn("COLOR_NAME").setVisible(1);
      this.dataSet.getColumn("SPEC_NAME").setVisible(1);
      this.dataSet.getColumn("EDITION_DESC").setVisible(1);
      this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
      this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
      this.dataSet.getColumn("BRAND_NAME").setVisible(1);
      this.dataSet.getColumn("YEAR_VAL").setVisible(1);
      this.dataSet.getColumn("SEASON_DESC").setVisible(1);
    } else if (groupBy.equals("PROD_CLS")) {
      this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
      this.dataSet.getColumn("PROD_NAME").setVisible(1);
      this.dataSet.getColumn("EDITION_DESC").setVisible(1);
      this.dataSet.getColumn("PROD_CODE").setVisible(0);
      this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
      this.dataSet.getColumn("COLOR_CODE").setVisible(0);
      this.dataSet.getColumn("COLOR_NAME").setVisible(0);
      this.dataSet.getColumn("SPEC_NAME").setVisible(0);
      this.dataSet.getColumn("BRAND_NAME").setVisible(1);
      this.dataSet.getColumn("YEAR_VAL").setVisible(1);
      this.dataSet.getColumn("SEASON_DESC").setVisible(1);
      
    } else if (groupBy.startsWith("PROD_CAT")) {
      this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
      this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
      this.dataSet.getColumn("PROD_CODE").setVisible(0);
      this.dataSet.getColumn("PROD_NAME").setVisible(0);
      this.dataSet.getColumn("COLOR_CODE").setVisible(0);
      this.dataSet.getColumn("COLOR_NAME").setVisible(0);
      this.dataSet.getColumn("SPEC_NAME").setVisible(0);
      this.dataSet.getColumn("EDITION_DESC").setVisible(0);
      this.dataSet.getColumn("BRAND_NAME").setVisible(0);
      this.dataSet.getColumn("YEAR_VAL").setVisible(0);
      this.dataSet.getColumn("SEASON_DESC").setVisible(0);
    } else if (groupBy.equals("PROD_COLOR")) {
      this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
      this.dataSet.getColumn("PROD_NAME").setVisible(1);
      this.dataSet.getColumn("COLOR_CODE").setVisible(1);
      this.dataSet.getColumn("COLOR_NAME").setVisible(1);
      this.dataSet.getColumn("EDITION_DESC").setVisible(0);
      this.dataSet.getColumn("PROD_CODE").setVisible(0);
      this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
      this.dataSet.getColumn("SPEC_NAME").setVisible(0);
      this.dataSet.getColumn("BRAND_NAME").setVisible(1);
      this.dataSet.getColumn("YEAR_VAL").setVisible(1);
      this.dataSet.getColumn("SEASON_DESC").setVisible(1);
    } else if (groupBy.equals("PROD_SPEC")) {
      this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
      this.dataSet.getColumn("PROD_NAME").setVisible(1);
      this.dataSet.getColumn("SPEC_NAME").setVisible(1);
      this.dataSet.getColumn("EDITION_DESC").setVisible(0);
      this.dataSet.getColumn("PROD_CODE").setVisible(0);
      this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
      this.dataSet.getColumn("COLOR_CODE").setVisible(0);
      this.dataSet.getColumn("COLOR_NAME").setVisible(0);
      this.dataSet.getColumn("BRAND_NAME").setVisible(1);
      this.dataSet.getColumn("YEAR_VAL").setVisible(1);
      this.dataSet.getColumn("SEASON_DESC").setVisible(1);
    } else if (groupBy.equals("BRAND")) {
      this.dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
      this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
      this.dataSet.getColumn("PROD_CODE").setVisible(0);
      this.dataSet.getColumn("PROD_NAME").setVisible(0);
      this.dataSet.getColumn("COLOR_CODE").setVisible(0);
      this.dataSet.getColumn("COLOR_NAME").setVisible(0);
      this.dataSet.getColumn("SPEC_NAME").setVisible(0);
      this.dataSet.getColumn("EDITION_DESC").setVisible(0);
      this.dataSet.getColumn("BRAND_NAME").setVisible(1);
      this.dataSet.getColumn("YEAR_VAL").setVisible(0);
      this.dataSet.getColumn("SEASON_DESC").setVisible(0);
    } else {
      this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
      this.dataSet.getColumn("PROD_CODE").setVisible(0);
      this.dataSet.getColumn("PROD_NAME").setVisible(0);
      this.dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
      this.dataSet.getColumn("COLOR_CODE").setVisible(0);
      this.dataSet.getColumn("COLOR_NAME").setVisible(0);
      this.dataSet.getColumn("SPEC_NAME").setVisible(0);
      this.dataSet.getColumn("EDITION_DESC").setVisible(0);
      this.dataSet.getColumn("BRAND_NAME").setVisible(0);
      this.dataSet.getColumn("YEAR_VAL").setVisible(0);
      this.dataSet.getColumn("SEASON_DESC").setVisible(0);
    }
    
    // Extra product class columns from productClassParam, split on '+'; each is shown or hidden on
    // its own.
    if((this.productClassParam != null) && (this.productClassParam.length() > 0)) {
        String[] cols = this.productClassParam.split("\\+");
        for(String col : cols){
           // By operator precedence, a column is visible for PRODUCT always, and for PROD_CLS,
           // PROD_SPEC or PROD_COLOR only when it does not start with "PRODUCT.".
           boolean visible = false;
            // product-level properties only show when grouping by product
            if (groupBy.equals("PRODUCT")
                || (groupBy.equals("PROD_CLS")
                || groupBy.equals("PROD_SPEC")
                || groupBy.equals("PROD_COLOR"))
                   && !col.startsWith("PRODUCT.")) {
              visible = true;
            }
            Column prodClsCol = null;
            int i = col.indexOf(".");
            // The destination column is the part after the first '.', so "PROD_CLS.X" gives "X";
            // an entry without a dot is used whole.
            String destinationColumn = i < 0 ? col : col.substring(i + 1);
            // A category-level entry such as "PROD_CAT_ID@2{...}" takes 2 from between '@' and
            // '{', or the end of the entry, and becomes column PROD_CAT_ID_2, which is also shown
            // under grouping PROD_CAT@2. A non-numeric level throws NumberFormatException.
            if (col.startsWith("PROD_CAT_ID@")) {
                int epos = col.contains("{") && col.contains("}") ? col.indexOf("{") : col.length();
                int parameter = Integer.parseInt(col.substring(col.indexOf("@") + 1, epos));
                col = "PROD_CAT_ID_".concat(String.valueOf(parameter));
                visible = (visible) || (groupBy.equals("PROD_CAT@".concat(String.valueOf(parameter))));
                destinationColumn = "PROD_CAT_ID_".concat(String.valueOf(parameter));
            }
            // Entries with no matching column in dataSet are skipped. Otherwise, any column whose
            // pick list has exactly one destination equal to col takes the flag instead, with the
            // last match winning, so the lookup display column is shown or hidden rather than its
            // key.
            prodClsCol = this.dataSet.hasColumn(destinationColumn);
            if(prodClsCol != null){
                for(int ci = 0; ci < this.dataSet.getColumnCount(); ++ci){
                      Column column = this.dataSet.getColumn(ci);
                      if(column.getPickList() != null){
                           if(column.getPickList().getDestinationColumns().length == 1 
                             && column.getPickList().getDestinationColumns()[0].equals(col)){
                               prodClsCol = column;
                           }
                      }
               }        
               prodClsCol.setVisible(visible ? 1 : 0);
            } 
        }
    }

    // Sort choices are reloaded from dataSet after its column visibility has changed.
    this.sortItems.clear();
    SortItemsHelper.load(this.sortItems, this.dataSet, this.omitSortItems);
    this.sortListPanel.setItems(this.sortItems);

    // A disabled spread check box keeps its selection, but the condition below ignores it outside
    // PRODUCT.
    if (groupBy.equals("PRODUCT"))
      this.spreadCheck.setEnabled(true);
    else {
      this.spreadCheck.setEnabled(false);
    }
    applySpreadMode(this.spreadCheck.isEnabled() && this.spreadCheck.isSelected());

    // Runs after the spread decision because it reads spreadCheck.
    updatePendingAction();

    // Moves to the current row of whichever data set the table shows now.
    this.listTable.getDataSet().goToRow(this.listTable.getDataSet().getRow());
  }

  /**
   * Switches the table between dataSet and the spread view; the inherited tdDataSet holds the
   * spread view only while it is active.
   */
  private void applySpreadMode(boolean spread) {
    if (spread) {
      this.spreadDataSet.setDataSet(this.dataSet);
      this.tdDataSet = this.spreadDataSet;
      this.listTable.setDataSet(this.spreadDataSet);
    } else {
      this.tdDataSet = null;
      this.listTable.setDataSet(this.dataSet);
    }

    this.listTable.getDataSet().goToRow(this.listTable.getDataSet().getRow());
    showStatus();
  }

  /**
   * PendingBean reads its IDs from dataSet's current row, and the action is enabled only for
   * PRODUCT without spread; in any other case it is disabled and the inlet is hidden.
   */
  private void updatePendingAction() {
    if ((((CodeValue) this.productFilterCombo.getSelectedItem()).code.toString().equals("PRODUCT"))
        && (!this.spreadCheck.isSelected()))
      this.pendingAction.setEnabled(true);
    else {
      this.pendingAction.setEnabled(false);
      this.inletPanel.setVisible(false);
    }
  }

  /**
   * Builds a ';'-separated list of unit type codes (company WH, monitored MW, fiscal SW) and falls
   * back to WH when the list is empty; for example, company plus fiscal gives "WH;SW". The lower
   * unit check adds no code but picks the schema.
   */
  private void updateUnitTypeFilter() {
        String unitTypes = "";
        if(this.companyCheck.isSelected()) {
          if(unitTypes.length() > 0) {
            unitTypes += ';';
          }
          unitTypes += "WH";
        }
        if(this.warehouseMonitoredCheck.isSelected()) {
          if(unitTypes.length() > 0) {
            unitTypes += ';';
          }
          unitTypes += "MW";
        }
        if(this.fiscalWarehouseCheck.isSelected()) {
          if(unitTypes.length() > 0) {
            unitTypes += ';';
          }
          unitTypes += "SW";
        }
        if(unitTypes.length() == 0) {
          unitTypes = "WH";
        }

        // LOWER schema clears UNIT_TYPE and prepends VE to the visible list, so "WH;SW" becomes
        // "VE;WH;SW" visible and "WH;SW" selectable; NORMAL sets UNIT_TYPE and clears the other
        // two. Each branch writes all four keys, so no value from the other mode is left behind.
        if(this.lowerUnitCheck.isSelected()) {
          this.dataSetFilterPanel.setSchema("LOWER");
          this.dataSetFilterPanel.getVariables().put("UNIT_TYPE", null);
          this.dataSetFilterPanel.getVariables().put("MODE", "L");
          this.dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE" + ";" + unitTypes);
          this.dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", unitTypes);
        }
        else {
          this.dataSetFilterPanel.setSchema("NORMAL");
          this.dataSetFilterPanel.getVariables().put("MODE", "O");
          this.dataSetFilterPanel.getVariables().put("UNIT_TYPE", unitTypes);
          this.dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", null);
          this.dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", null);
        }
  }

  /**
   * Only the PROD_CODE condition gets a picker, backed by ProductSelectDialog with multiple
   * selection passed as true.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(this.conditionItems, new String[] { "PROD_CODE" }, new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem, VariantHolder<Object> value) {
        Object conditionValue = null;
        if (conditionItem.name.equals("PROD_CODE")) {
          // A null dialog result leaves value untouched and returns false.
          RecordSet prodCodeRS = ProductSelectDialog.select(LocationStockFrame.this, null, true, false);
          if (prodCodeRS != null) {
            // Several selected products become a String[] of codes in dialog order; a single
            // product becomes a plain String.
            if (prodCodeRS.recordCount() > 1) {
              conditionValue = new String[prodCodeRS.recordCount()];
              for (int i = 0; i < prodCodeRS.recordCount(); i++) {
                ((String[]) conditionValue)[i] = prodCodeRS.getRecord(i).getField("PROD_CODE")
                    .getString();
              }
            }
            else {
              conditionValue = prodCodeRS.getRecord(0).getField("PROD_CODE").getString();
            }
          }
        }
        if (conditionValue != null) {
          value.value = conditionValue;
        }
        if (conditionValue != null) {
          return true;
        }
        return false;
      }
    });
    // Sort choices are also loaded here from dataSet's current columns.
    this.sortItems.clear();
    SortItemsHelper.load(this.sortItems, this.dataSet, this.omitSortItems);
    this.sortListPanel.setItems(this.sortItems);
  }

  /**
   * Unit check box listeners only rerun updateUnitTypeFilter; the query range itself is rebuilt in
   * listEntity at the next listing.
   */
  private class WarehouseMoniteredCheckActionListener implements ActionListener {
    private WarehouseMoniteredCheckActionListener() {
    }

    public void actionPerformed(ActionEvent e) {
      LocationStockFrame.this.updateUnitTypeFilter();
    }
  }

  /**
   * Same as the other unit listeners: it rewrites the filter-panel variables.
   */
  private class FiscalWarehouseCheckActionListener implements ActionListener {
	    private FiscalWarehouseCheckActionListener() {
	    }

	    public void actionPerformed(ActionEvent e) {
	      LocationStockFrame.this.updateUnitTypeFilter();
	    }
  }
  
  /**
   * Used by both the company and the lower unit check boxes.
   */
  private class LowerUnitCheckActionListener implements ActionListener {
    private LowerUnitCheckActionListener() {
    }

    public void actionPerformed(ActionEvent e) {
      LocationStockFrame.this.updateUnitTypeFilter();
    }
  }

  /**
   * Updates the pending action before switching views, so the inlet is hidden as soon as spread is
   * turned on.
   */
  private class SpreadedCheckActionListener implements ActionListener {
    private SpreadedCheckActionListener() {
    }

    public void actionPerformed(ActionEvent e) {
      LocationStockFrame.this.updatePendingAction();
      LocationStockFrame.this.applySpreadMode(LocationStockFrame.this.spreadCheck.isSelected());
    }
  }

  /**
   * Swing combo boxes send one item event for the item left and one for the item chosen; both
   * calls read the new selection, so the filter runs twice with the same result.
   */
  private class ProductFilterComboItemListener implements ItemListener {
    private ProductFilterComboItemListener() {
    }

    public void itemStateChanged(ItemEvent e) {
      LocationStockFrame.this.applyProductFilter();
    }
  }

  /**
   * Flips the footer's current visibility on each click.
   */
  private class SummaryCheckActionListener implements ActionListener {
    private SummaryCheckActionListener() {
    }

    public void actionPerformed(ActionEvent e) {
      LocationStockFrame.this.listFooterPanel.setVisible(!LocationStockFrame.this.listFooterPanel.isVisible());
    }
  }

  /**
   * Reader behind recordSetProvider: queries pending documents for WAREH_ID, PROD_ID and LOC_ID of
   * dataSet's current row, and raises RemoteException with the server's error text when the call
   * returns false.
   */
  private class PendingBean implements RecordSetReader {
    private PendingBean() {
    }

    public RecordSet read() throws RemoteException {
      VariantHolder pendingRS = new VariantHolder();
      pendingRS.value = new TransientRecordSet();
      VariantHolder error = new VariantHolder();
      if (!new RMIProxy(Consumer.getDefaultConsumer().getSession())
          .newStub(Stock.class).listLocationPending(
            LocationStockFrame.this.dataSet.getBigDecimal("WAREH_ID"), 
            LocationStockFrame.this.dataSet.getBigDecimal("PROD_ID"), 
            LocationStockFrame.this.dataSet.getBigDecimal("LOC_ID"), pendingRS, error)) {
        throw new RemoteException((String) error.value);
      }
      return (RecordSet) pendingRS.value;
    }
  }

  /**
   * The PENDING caption serves as both the action name and its tooltip.
   */
  private class PendingAction extends AbstractAction {
    PendingAction() {
      super(DataModel.getDefault().getCaption("PENDING"), null);
      // The icon resource is loaded only at run time, not while the frame is open in a GUI
      // builder.
      if (!Beans.isDesignTime()) {
        putValue("SmallIcon", new ImageIcon(getClass().getClassLoader()
            .getResource(
                "com/jalratro/workbench/resources/buttons/parameter.png")));
      }
      putValue("ShortDescription", DataModel.getDefault().getCaption("PENDING"));
    }

    /**
     * Keeps the button's selected state matched to the inlet's visibility after each toggle.
     */
    public void actionPerformed(ActionEvent e) {
      LocationStockFrame.this.inletPanel.setVisible(!LocationStockFrame.this.inletPanel.isVisible())
        ;
      LocationStockFrame.this.pendingButton.setSelected(LocationStockFrame.this.inletPanel.isVisible())
        ;

      // The right pane is cleared, then set to the inlet only when it is visible; pack resizes the
      // frame, and listInlet loads pending rows or returns at once if the inlet is hidden.
      LocationStockFrame.this.mainPane.setRightComponent(null);
      if (LocationStockFrame.this.inletPanel.isVisible()) {
        LocationStockFrame.this.mainPane.setRightComponent(LocationStockFrame.this.inletPanel);
      }

      LocationStockFrame.this.pack();
      LocationStockFrame.this.listInlet();
    }
  }
}
