/*
 * Builds a read-only list window for pending located stock: the rows come from the remote
 * AssortedStockPending.listLocation call and are shown through a TdDataSet that spreads spec
 * values into header columns. prepareData fetches the lookup record sets and two system
 * parameters, and returns an 11-slot array that prepared unpacks by position into the pick-list
 * datasets and the pivot settings. Four unit checkboxes shape the filter panel's schema through
 * applyUnitFilterSchema, and listEntity turns them into the flag bits sent to the server. A
 * toolbar checkbox toggles a footer that shows the sum of QTY.
 */
package com.jalratro.crosslink.logistics.stock.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.LoadRowListener;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.stock.intf.AssortedStock;
import com.jalratro.crosslink.logistics.stock.intf.AssortedStockPending;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.panelbase.DataSetFilterPanel;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * Relies on inherited members such as dataSet, listTable, dataSetFilterPanel, listFooterPanel and
 * the toolbar buttons. Insert, modify and delete are forced off in the constructor and again in
 * checkPrivileges.
 */
public class LocationAstPendingFrame extends SingleDataSetFrame {
  /**
   * Wraps dataSet and is what listTable displays. Its key, value and expanded-key settings are
   * only set in prepared, after the spec lookups have arrived.
   */
  private TdDataSet tdListDataSet;

  /**
   * Each of these four checkboxes feeds two places: the unit-type list in applyUnitFilterSchema
   * and one flag bit in listEntity.
   */
  private JCheckBox companyCheck;
  private JCheckBox lowerUnitCheck;
  private JCheckBox warehouseMonitoredCheck;
  private JCheckBox fiscalWarehouseCheck;
  private JPanel checkBoxPanel;
  private JPanel fillerPanel;
  private JCheckBox summaryCheck;
  private JLabel sumLabel;
  private JdbTextField totalQtyField;

  /**
   * Pick-list source for BRAND_NAME. It stays empty until prepared loads ret[9] into it.
   */
  private StorageDataSet brandDataSet; //品牌

  /**
   * Kept non-null (prepareData resets a missing value to ""), because prepared calls
   * equalsIgnoreCase on it directly.
   */
  private String displayMode = ""; //显示模式
  /**
   * A ';'-joined column list that prepared builds and may extend with product-class columns. It
   * becomes the right-hand side of the PROD_CLS_CODE key spec.
   */
  private StringBuffer headerColumnNames = new StringBuffer();

  /**
   * Segments are separated by ';' and split at '='. For example,
   * "PROD_CLS=PROD_CAT_ID@3+BRAND_ID;X=Y" yields prodClassParam "PROD_CAT_ID@3+BRAND_ID", and the
   * other segments are ignored.
   */
  private String queryPropertyFields; //查询配置
  /**
   * A '+'-separated list of column names. An entry may be written as "PROD_CAT_ID@n" or
   * "PROD_CAT_ID@n{...}", and prepared rewrites these to "PROD_CAT_ID_n".
   */
  private String prodClassParam; //品系分类

  /**
   * These storage datasets are created empty in jbInit so the pick lists can reference them.
   * prepared fills them from the record sets fetched in prepareData.
   */
  private StorageDataSet colorDataSet; //颜色
  private StorageDataSet specDataSet; //规格
  private StorageDataSet docTypeDataSet; //单据类型
  private StorageDataSet stkTypeDataSet; //库存状态
  private StorageDataSet editionDataSet; //版别
  private StorageDataSet satDataSet; //产地
  private StorageDataSet seasonDataSet; //季节


  /**
   * jbInit failures are only printed, so the frame is still constructed even if the column or
   * layout setup fails partway.
   */
  public LocationAstPendingFrame() {
    this.setBounds(0, 0, 900, 800);
    try {
      jbInit();
    }
    catch (Exception exception) {
      exception.printStackTrace();
    }
    //禁用增删改权限
    super.canInsert = false;
    super.canModify = false;
    super.canDelete = false;

    // pack() resizes the frame from the preferred sizes of its contents, such as the listTablePane
    // size set in jbInit, so the setBounds size is replaced.
    pack();
  }

  /**
   * Declares every list column by model key, attaches pick lists to the still-empty lookup
   * datasets, opens dataSet and lays out the filter, toolbar and footer widgets. The lookup rows
   * only arrive later in prepared.
   */
  private void jbInit() throws Exception {

    //保存数据集
    brandDataSet = new StorageDataSet();
    colorDataSet = new StorageDataSet();
    specDataSet = new StorageDataSet();
    docTypeDataSet = new StorageDataSet();
    stkTypeDataSet = new StorageDataSet();
    editionDataSet = new StorageDataSet();
    seasonDataSet = new StorageDataSet();
    satDataSet = new StorageDataSet();

    //UNIT_CODE
    Column unitCode = new Column();
    unitCode.setModel("SYS_UNIT.UNIT_CODE");
    unitCode.setVisible(0);
    //UNIT_NAME
    Column unitName = new Column();
    unitName.setModel("SYS_UNIT.UNIT_NAME");
    unitName.setVisible(0);

    //VENDEE_CODE
    Column vendeeCode = new Column();
    vendeeCode.setModel("VENDEE.VENDEE_CODE");
    vendeeCode.setVisible(0);

    //WAREH_ID
    Column warehId = new Column();
    warehId.setVisible(0);
    warehId.setModel("LOC_AST_PG.WAREH_ID");

    //WAREH_NUM
    Column warehNum = new Column();
    warehNum.setModel("WAREH.WAREH_NUM");

    //WAREH_NAME
    Column warehName = new Column();
    warehName.setModel("WAREH.WAREH_NAME");

    //EGN_STR
    Column egnStr = new Column();
    egnStr.setVisible(0);
    egnStr.setModel("LOC_AST_PG.EGN_STR");

    //LOC_ID
    Column locId = new Column();
    locId.setVisible(0);
    locId.setModel("LOC_AST_PG.LOC_ID");

    //LOC_NUM
    Column locNum = new Column();
    locNum.setModel("WAREH_LOC.LOC_NUM");

    //LOC_NAME
    Column locName = new Column();
    locName.setModel("WAREH_LOC.LOC_NAME");
    locName.setVisible(0);

    //PROD_CLS_ID
    Column prodClsId = new Column();
    prodClsId.setVisible(0);
    prodClsId.setModel("LOC_AST_PG.PROD_CLS_ID");

    //PROD_CLS_CODE
    Column prodClsCode = new Column();
    prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

    //PROD_NAME
    Column prodName = new Column();
    prodName.setModel("PROD_CLS.PROD_NAME");

    //PROD_CAT_ID
    Column prodCatId = new Column();
    prodCatId.setVisible(0);
    prodCatId.setModel("PROD_CAT.PROD_CAT_ID");

    //BRAND_ID
    Column brandId = new Column();
    brandId.setVisible(0);
    brandId.setModel("PROD_CLS.BRAND_ID");

    //BRAND_NAME
    Column brandName = new Column();
    brandName.setModel("BRAND.BRAND_NAME");
    // BRAND_ID in brandDataSet is matched against this row's BRAND_ID, and BRAND_NAME is shown.
    // The single destination column is the shape that the column search at the end of prepared
    // looks for.
    brandName.setPickList(new PickListDescriptor(brandDataSet,
        new String[] {"BRAND_ID"},
        new String[] {"BRAND_NAME"},
        new String[] {"BRAND_ID"},
        "BRAND_NAME", true));

    //COLOR_ID
    Column colorId = new Column();
    colorId.setVisible(0);
    colorId.setModel("COLOR.COLOR_ID");

    //COLOR_CODE
    Column colorCode = new Column();
    // COLOR_CODE and COLOR_NAME both look up colorDataSet by the row's COLOR_ID, so each color row
    // supplies both values.
    colorCode.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_CODE"},
        new String[] {"COLOR_ID"},
        "COLOR_CODE", true));
    colorCode.setModel("COLOR.COLOR_CODE");

    //COLOR_NAME
    Column colorName = new Column();
    colorName.setPickList(new PickListDescriptor(colorDataSet,
        new String[] {"COLOR_ID"},
        new String[] {"COLOR_NAME"},
        new String[] {"COLOR_ID"},
        "COLOR_NAME", true));
    colorName.setModel("COLOR.COLOR_NAME");

    //EDITION
    Column edition = new Column();
    edition.setModel("PROD_CLS.EDITION");
    edition.setVisible(0);

    //EDITION_DESC
    Column editionDesc = new Column();
    editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
    // Matches the CODE column of editionDataSet, loaded from the EDITION system codes, against
    // this row's EDITION and shows its DESCRIPTION.
    editionDesc.setPickList(new PickListDescriptor(editionDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"EDITION"},
        "DESCRIPTION", true));

    //YEAR_VAL
    Column yearVal = new Column();
    yearVal.setModel("PROD_CLS.YEAR_VAL");

    //SEASON
    Column season = new Column();
    season.setModel("PROD_CLS.SEASON");
    season.setVisible(0);

    //SEASON_DESC
    Column seasonDesc = new Column();
    seasonDesc.setCalcType(3);
    // Same CODE/DESCRIPTION lookup as the edition, but against the SEASON system codes and keyed
    // on the row's SEASON.
    seasonDesc.setPickList(new PickListDescriptor(seasonDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"SEASON"},
        "DESCRIPTION", true));
    seasonDesc.setModel("SYS_CODE_DESC.SEASON_DESC");

    //SPEC_ID
    Column specId = new Column();
    specId.setVisible(0);
    specId.setModel("PROD_CLS.SPEC_ID");

    //SPEC_CODE
    Column specCode = new Column();
    // All three spec text columns resolve through specDataSet by the row's SPEC_ID.
    specCode.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_CODE"},
        new String[] {"SPEC_ID"},
        "SPEC_CODE", true));
    specCode.setVisible(0);
    specCode.setModel("SPEC.SPEC_CODE");

    //SPEC_NUM
    Column specNum = new Column();
    specNum.setCalcType(3);
    specNum.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NUM"},
        new String[] {"SPEC_ID"},
        "SPEC_NUM", true));
    specNum.setModel("SPEC.SPEC_NUM");

    //SPEC_NAME
    Column specName = new Column();
    specName.setCalcType(3);
    specName.setPickList(new PickListDescriptor(specDataSet,
        new String[] {"SPEC_ID"},
        new String[] {"SPEC_NAME"},
        new String[] {"SPEC_ID"},
        "SPEC_NAME", true));
    specName.setModel("SPEC.SPEC_NAME");

    //SAT_ID
    Column satId = new Column();
    satId.setVisible(0);
    satId.setModel("SAT.SAT_ID");

    //SAT_NUM
    Column satNum = new Column();
    satNum.setModel("SAT.SAT_NUM");

    //SAT_NAME
    Column satName = new Column();
    satName.setModel("SAT.SAT_NAME");
    satName.setPickList(new PickListDescriptor(satDataSet,
        new String[] {"SAT_ID"},
        new String[] {"SAT_NAME"},
        new String[] {"SAT_ID"},
        "SAT_NAME", true));
    // Read-only. prepared makes it visible only when the display mode is "N" or "B".
    satName.setEditable(false);
    satName.setVisible(0);

    //UNIT_QTY
    Column unitQty = new Column();
    unitQty.setModel("LOC_AST_PG.UNIT_QTY");
    unitQty.setVisible(0);

    //STK_TYPE
    Column stkType = new Column();
    stkType.setModel("LOC_AST_PG.STK_TYPE");
    stkType.setVisible(0);

    //STK_TYPE_DESC
    Column stkTypeDesc = new Column();
    // Looks up STK_TYPE among the STK_TYPE system codes. The filter-panel copy of this pick list
    // later loses its "OH" row in prepared.
    stkTypeDesc.setPickList(new PickListDescriptor(stkTypeDataSet,
        new String[] {"CODE"},
        new String[] {"DESCRIPTION"},
        new String[] {"STK_TYPE"},
        "DESCRIPTION", true));
    stkTypeDesc.setCalcType(3);
    stkTypeDesc.setModel("SYS_CODE_DESC.STK_TYPE_DESC");

    //QTY
    Column qty = new Column();
    qty.setModel("LOC_AST_PG.QTY");

    //TTL_QTY
    Column totalQty = new Column();
    // Shares QTY's model but is renamed TTL_QTY and carries a sum aggregate over QTY with no
    // grouping columns, so it sums the whole dataset. For rows with QTY 3, 5 and 2, totalQtyField
    // shows 10.
    totalQty.setModel("LOC_AST_PG.QTY");
    totalQty.setVisible(0);
    totalQty.
        setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
    totalQty.setCalcType(2);
    totalQty.setColumnName("TTL_QTY");

    //EGN_QTY
    Column egnQty = new Column();
    // Renamed EGN_QTY. The load-row listener fills it from EGN_STR, prepareData excludes it from
    // conditions and sorting, and prepared makes it the only enabled value column.
    egnQty.setModel("EGN_TBL_DTL.QTY");
    egnQty.setColumnName("EGN_QTY");

    //添加列到数据集
    dataSet.setColumns(new Column[] {unitCode, unitName, vendeeCode,
                       warehId,
                       warehNum,
                       warehName,
                       locId,
                       locNum,
                       locName,
                       prodClsId,
                       prodClsCode,
                       prodName,
                       brandId,
                       brandName,
                       prodCatId,
                       yearVal,
                       season,
                       seasonDesc,
                       colorId,
                       colorCode,
                       colorName,
                       edition,
                       editionDesc,
                       egnStr,
                       satId,
                       satNum,
                       satName,
                       unitQty,
                       specId,
                       specCode,
                       specNum,
                       specName,
                       stkType,
                       stkTypeDesc,
                       qty,
                       totalQty, egnQty});
    // Opened before any lookup rows exist; the pick lists resolve once prepared fills their
    // datasets.
    dataSet.open();

    // Sized in row heights: with a row height of 20 the pane prefers 800 by 340 pixels.
    listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() *
        40, listTable.getRowHeight() * 17));
    setTitle(DataModel.getDefault().getCaption("LOC_AST_PG"));

    //过滤面板设置布局
    GridBagLayout gridBagLayout1 = new GridBagLayout();
    // The 5-pixel outer columns frame column 1. That column holds checkBoxPanel at row 1 and
    // fillerPanel at row 2, and the filler's weighty of 1.0 takes the spare height so the
    // checkboxes stay at the top.
    gridBagLayout1.columnWidths = new int[] {5, 0, 0, 5};
    gridBagLayout1.rowHeights = new int[] {0, 5};
    filterModePanel.setLayout(gridBagLayout1);

    // unit check panel
    {
      checkBoxPanel = new JPanel();
      GridBagLayout layout = new GridBagLayout();
      // Row 1 is a 5-pixel gap between the company/lower-unit pair in row 0 and the
      // monitored/fiscal pair in row 2.
      layout.rowHeights = new int[] {0, 5, 0};
      checkBoxPanel.setLayout(layout);
      filterModePanel.add(checkBoxPanel,
                          new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                                                 GridBagConstraints.WEST,
                                                 GridBagConstraints.NONE,
                                                 new Insets(0, 0, 0, 0), 0, 0));

      //公司
      companyCheck = new JCheckBox();
      // All the unit checkboxes use listeners that just call applyUnitFilterSchema, so the
      // listener class name does not matter.
      companyCheck.addActionListener(new LowerUnitCheckActionListener());
      checkBoxPanel.add(companyCheck, new GridBagConstraints(0, 0, 1, 1, 0.0,
          0.0
          , GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
      // Selected by default, so the first schema applied in prepared includes "WH".
      companyCheck.setSelected(true);
      companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));

      //下属单位
      lowerUnitCheck = new JCheckBox();
      lowerUnitCheck.addActionListener(new LowerUnitCheckActionListener());
      checkBoxPanel.add(lowerUnitCheck, new GridBagConstraints(1, 0, 1, 1, 0.0,
          0.0
          , GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
      lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));

      //受控仓
      warehouseMonitoredCheck = new JCheckBox();
      warehouseMonitoredCheck.addActionListener(new
          WarehouseMoniteredCheckActionListener());
      checkBoxPanel.add(warehouseMonitoredCheck,
                        new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
      warehouseMonitoredCheck.setText(DataModel.getDefault().getCaption(
          "MTRD_WAREH"));

      //财务仓
      fiscalWarehouseCheck = new JCheckBox();
      fiscalWarehouseCheck.addActionListener(new
          FiscalWarehouseCheckActionListener());
      fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption(
          "FISCAL_WAREHOUSE"));
      checkBoxPanel.add(fiscalWarehouseCheck,
                        new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0,
                                               GridBagConstraints.WEST,
                                               GridBagConstraints.NONE,
                                               new Insets(0, 0, 0, 0), 0, 0));
    }

    //设置表格数据集
    tdListDataSet = new TdDataSet();
    // Registered before the wrapper is bound and shown, so every row it loads gets EGN_QTY filled
    // from EGN_STR.
    tdListDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
    tdListDataSet.setDataSet(dataSet);
    listTable.setDataSet(tdListDataSet);

    //隐藏工具栏的按钮
    newButton.setVisible(false);
    deleteButton.setVisible(false);
    saveButton.setVisible(false);
    cancelButton.setVisible(false);
    //隐藏刷新按钮后的组件
    mainToolBar.getComponent(mainToolBar.
        getComponentIndex(refreshButton) + 1).setVisible(false);

    fillerPanel = new JPanel();
    fillerPanel.setLayout(new BorderLayout());
    filterModePanel.add(fillerPanel, new GridBagConstraints(1, 2, 1, 1, 0.0,
        1.0
        , GridBagConstraints.CENTER, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    //显示统计信息复选框
    summaryCheck = new JCheckBox();
    summaryCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption(
        "INFO_OF"),
        DataModel.getDefault().getCaption("SUMMARY")));
    summaryCheck.setSelected(false);
    summaryCheck.addActionListener(new SummaryCheckActionListener());
    mainToolBar.add(summaryCheck);

    //初始化统计面板
    listFooterPanel.setVisible(false);
    GridBagLayout layout = new GridBagLayout();
    layout.rowHeights = new int[] {0, 5};
    layout.columnWidths = new int[] {5, 0, 0, 500};
    listFooterPanel.setLayout(layout);
    listFooterPanel.setBorder(new TitledBorder(null,
        MessageFormat.format(DataModel.getDefault().getCaption(
        "INFO_OF"),
        DataModel.getDefault().getCaption("SUMMARY")),
        TitledBorder.DEFAULT_JUSTIFICATION,
        TitledBorder.DEFAULT_POSITION, null,
        null));

    //汇总数量
    sumLabel = new JLabel();
    sumLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
        "ADD_UP_OF"),
        DataModel.getDefault().getCaption("LOC_AST_PG.QTY")));
    listFooterPanel.add(sumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
        , GridBagConstraints.WEST, GridBagConstraints.NONE,
        new Insets(0, 0, 0, 0), 0, 0));

    // Read-only and bound to the TTL_QTY aggregate column of dataSet, not to the pivoted wrapper.
    totalQtyField = new JdbTextField();
    totalQtyField.setEditable(false);
    totalQtyField.setColumns(12);
    totalQtyField.setDataSet(dataSet);
    totalQtyField.setColumnName("TTL_QTY");
    listFooterPanel.add(totalQtyField,
                        new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0,
                                               GridBagConstraints.CENTER,
                                               GridBagConstraints.HORIZONTAL,
                                               new Insets(0, 0, 0, 0), 0, 0));

  }

  /**
   * 准备跟服务器对接的数据
   * @return Object
   * @throws Exception
   */
  protected Object prepareData() throws Exception {
    // Runs before prepared. The array built here is unpacked by prepared strictly by index, so any
    // change in slot order or slot type must be matched there.
    entityClass = AssortedStock.class;
    Object[] ret = new Object[11];
    ret[0] = ColorHelper.getRecordSet(); //颜色
    ret[1] = SpecHelper.getRecordSet(); //规格
    ret[2] = SysCodeHelper.getRecordSet("SEASON");
    ret[3] = SysCodeHelper.getRecordSet("DOC_TYPE");
    ret[4] = SysCodeHelper.getRecordSet("STK_TYPE");
    // Slots 5 to 7 are later cast to ArrayList, HashMap and Variant for the spec expansion, so
    // these helpers must keep returning those types or prepared fails with a ClassCastException.
    ret[5] = SpecHelper.getSpecValues(); //规格值
    ret[6] = SpecHelper.getSpecCaptions(); //规格标题
    ret[7] = SpecHelper.getDefaultSpecNumber();
    ret[8] = SysCodeHelper.getRecordSet("EDITION"); //版别
    ret[9] = BrandHelper.getRecordSet(); //品牌
    ret[10] = SatHelper.getRecordSet(); //产地
    // EGN_QTY is filled per row on the client from EGN_STR, so it is kept out of both condition
    // and sort items.
    omitConditionItems = new String[] {"EGN_QTY"};
    omitSortItems = omitConditionItems;

    // Reads the entry for key "STK" from the display-mode parameter table, with null as the
    // fallback.
    displayMode =
        new PatternedCodeTable(SysParameterHelper.getValue(
            "PRODUCT_BXI_DISPLAY_MODE")).
        get(new String[] {"STK"}, null);
    if (displayMode == null) {
      displayMode = "";
    }

    // Stored raw; prepared parses it.
    queryPropertyFields = SysParameterHelper.getValue(
        "STOCK_QUERY_PROPERTY_FIELDS");

    return ret;
  }

  /**
   * Unpacks the prepareData array into the lookup datasets and applies the query configuration. It
   * then configures the pivot columns of tdListDataSet and adjusts the filter panel, and finally
   * makes the configured product-class columns visible.
   */
  protected void prepared(Object data) throws Exception {
    Object[] ret = (Object[]) data;
    DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) ret[0]);
    DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) ret[1]);
    DataSetHelper.loadFromRecordSet(seasonDataSet, (RecordSet) ret[2]);
    DataSetHelper.loadFromRecordSet(docTypeDataSet, (RecordSet) ret[3]);
    RecordSet stkTypeRs = (RecordSet) ret[4];
    DataSetHelper.loadFromRecordSet(stkTypeDataSet, stkTypeRs);
    DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) ret[8]);
    DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) ret[10]); //产地

    //载入查询配置
    if (queryPropertyFields != null && queryPropertyFields.length() > 0) {
      //解析查询配置
      String[] chunks = queryPropertyFields.split(";");
      for (String chunk : chunks) {
        String[] fields = chunk.split("=");
        // Segments without '=' are skipped. If several segments start with PROD_CLS, the last one
        // wins.
        if (fields.length >= 2) {
          if (fields[0].equalsIgnoreCase("PROD_CLS")) {
            prodClassParam = fields[1];
          }
        }
      }
    }

    // Base list of product-level columns grouped under PROD_CLS_CODE. It must be complete before
    // setKeyColumns reads it below.
    headerColumnNames.append(
        "PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;BRAND_ID;BRAND_NAME;YEAR_VAL;SEASON;SEASON_DESC");
    if (prodClassParam != null && prodClassParam.length() > 0) {
      //查询配置中增加品系字段
      DocProductClassColumnsExtender.extend(prodClassParam, dataSet, headerColumnNames,
                                            "PROD_CAT_NAME");
    }

    listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
    listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());

    // Header cells are grouped by each row's SPEC_GRP_ID using the group map from SpecHelper.
    listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
    listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

    //解析显示模式
    boolean showSatName = displayMode.equalsIgnoreCase("N") ||
        displayMode.equalsIgnoreCase("B");
    boolean hashPrefix = !displayMode.equalsIgnoreCase("N");
    if (showSatName) {
      dataSet.getColumn("SAT_NAME").setVisible(1);
    }

    // Each entry names a key column before '=' and the ';'-separated columns that go with it
    // after. The product entry takes the header list built above, and SPEC_NUM is tied to
    // SPEC_GRP_ID, the name the header grouping also uses.
    tdListDataSet.
        setKeyColumns(new String[] {
        "WAREH_NUM=UNIT_CODE;UNIT_NAME;WAREH_ID;WAREH_NAME",
        "LOC_NUM=LOC_ID;LOC_NAME",
        "PROD_CLS_CODE:*=" + headerColumnNames.toString(),
        "COLOR_CODE=COLOR_ID;COLOR_NAME",
        "EDITION=EDITION_DESC",
        "EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY",
        "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
        "STK_TYPE=STK_TYPE_DESC",
        "*=QTY"});
    // Gives "EGN_QTY=#S", or "EGN_QTY=S" when the display mode is "N".
    tdListDataSet.setValueColumns(new String[] {"EGN_QTY=" + (hashPrefix ? "#" : "") + "S"});
    tdListDataSet.setEnabledValueColumns(new String[] {"EGN_QTY"});

    // Expanded keys are the SPEC_NUM values and captions fetched in prepareData slots 5 and 6,
    // with slot 7 as the default value.
    tdListDataSet.setExpandedKeyValues( (ArrayList) ret[5]);
    tdListDataSet.setExpandedKeyCaptions( (HashMap) ret[6]);
    tdListDataSet.setExpandedKeyName("SPEC_NUM");
    tdListDataSet.setDefaultExpandedKeyValue( (Variant) ret[7]);

    DataSetHelper.loadFromRecordSet(brandDataSet, (RecordSet) ret[9]);

    //过滤面板中不提供OH库存状态
    dataSetFilterPanel.adjuster = new DataSetFilterPanel.Adjuster() {
      public void adjust(DataSet loadedDataSet) {
        //删除OH库存状态
        Column stkGrpCol = loadedDataSet.hasColumn("STK_TYPE$DESC");
        if (stkGrpCol != null) {
          DataSet stkDs = stkGrpCol.getPickList().getPickListDataSet();
          // Walks backwards so that deleting a row does not shift rows not yet visited.
          for (int i = stkDs.rowCount() - 1; i >= 0; i--) {
            stkDs.goToRow(i);
            if (stkDs.getString("CODE").equals("OH")) {
              stkDs.deleteRow();
            }
          }
        }
      }
    };
    // Called after the adjuster is assigned, so the removal of "OH" takes effect.
    dataSetFilterPanel.adjustFilter();

    //设置过滤
    //过滤条件类别
    dataSetFilterPanel.getVariables().put("PRIV_VENDEE", "LOCATION_AST_PENDING_VIEW");
    dataSetFilterPanel.getVariables().put("PRIV_WAREH", "LOCATION_AST_PENDING_VIEW");
    // Applies the schema for the checkboxes' initial states, with company selected, so the panel
    // starts in NORMAL mode with UNIT_TYPE "WH".
    applyUnitFilterSchema();

    //品系分类
    if (prodClassParam != null && prodClassParam.length() > 0) {
      //解析
      String[] chunks = prodClassParam.split("\\+");

      for (String chunk : chunks) {
        //品类字段
        int catId = 0;
        // For example, "PROD_CAT_ID@7{x}" ends at '{', giving catId 7 and chunk "PROD_CAT_ID_7",
        // while "PROD_CAT_ID@12" gives 12. A non-numeric id throws NumberFormatException out of
        // prepared.
        if (chunk.startsWith("PROD_CAT_ID@")) {
          int endIndex;
          if (chunk.contains("{") && chunk.contains("}")) {
            endIndex = chunk.indexOf("{");
          }
          else {
            endIndex = chunk.length();
          }
          catId = Integer.parseInt(chunk.substring(chunk.indexOf("@") + 1, endIndex));
          chunk = "PROD_CAT_ID" + "_" + catId;
        }
        // The lookup and the pick-list match below both use the rewritten name, so a category
        // column is replaced by the column whose single destination column is "PROD_CAT_ID_n".
        Column column = dataSet.hasColumn(chunk);
        if (column != null) {
          //显示关联字段
          for (int i = 0; i < dataSet.getColumnCount(); i++) {
            Column fk = dataSet.getColumn(i);
            if (fk.getPickList() != null &&
                fk.getPickList().getDestinationColumns().length == 1 &&
                fk.getPickList().getDestinationColumns()[0].equals(chunk)) {
              column = fk;
            }
          }
          column.setVisible(1);
        }
      }
    }
  }

  /**
   * Joins the selected types in the fixed order WH, MW, SW and uses "WH" when none is selected.
   * With company and fiscal checked the result is "WH;SW". The lower-unit box adds no type; it
   * only switches between the LOWER and NORMAL schemas.
   */
  private void applyUnitFilterSchema() {
    String unitTypes = "";
    if (companyCheck.isSelected()) {
      if (unitTypes.length() > 0) {
        unitTypes += ';';
      }
      unitTypes += "WH";
    }
    if (warehouseMonitoredCheck.isSelected()) {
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
    if (unitTypes.length() == 0) {
      unitTypes = "WH";
    }
    if (lowerUnitCheck.isSelected()) {
      dataSetFilterPanel.setSchema("LOWER");
      // Putting null clears values left over from the NORMAL branch. With "WH;SW",
      // VISIBLE_UNIT_TYPE becomes "VE;WH;SW" and SELECTABLE_UNIT_TYPE "WH;SW".
      dataSetFilterPanel.getVariables().put("UNIT_TYPE", null);
      dataSetFilterPanel.getVariables().put("MODE", "L");
      dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE" + ";" + unitTypes);
      dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", unitTypes);
    }
    else {
      dataSetFilterPanel.setSchema("NORMAL");
      // Likewise clears the LOWER branch's variables, so only UNIT_TYPE carries the selection
      // here.
      dataSetFilterPanel.getVariables().put("MODE", "O");
      dataSetFilterPanel.getVariables().put("UNIT_TYPE", unitTypes);
      dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", null);
      dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", null);
    }
  }

  /**
   * Only view access depends on the LOCATION_AST_PENDING_VIEW privilege check. The three edit
   * rights are written as false after it, whatever was set before.
   */
  protected void checkPrivileges() throws Exception {
    VariantHolder oAlterable = new VariantHolder();

    super.canView =
        SysUserPaHelper.validate(null,
                                 "LOCATION_AST_PENDING_VIEW",
                                 Global.UNKNOWN_ID,
                                 oAlterable);

    //禁用增删改权限
    super.canInsert = false;
    super.canModify = false;
    super.canDelete = false;
  }

  /**
   * If all four boxes are clear, it re-selects company so at least one bit is sent. The filter
   * schema already falls back to WH in that case.
   */
  protected Object listEntity(Object condition) throws Exception {
    if (!companyCheck.isSelected() && !lowerUnitCheck.isSelected() &&
        !warehouseMonitoredCheck.isSelected() &&
        !fiscalWarehouseCheck.isSelected()) {
      companyCheck.setSelected(true);
    }
    // Bits 1, 2, 4 and 8 stand for company, lower unit, monitored and fiscal. Company plus
    // monitored gives 5, and lower unit plus fiscal gives 10.
    int flags = 0;
    if (companyCheck.isSelected()) {
      flags |= 0x0001;
    }
    if (lowerUnitCheck.isSelected()) {
      flags |= 0x0002;
    }
    if (warehouseMonitoredCheck.isSelected()) {
      flags |= 0x0004;
    }
    if (fiscalWarehouseCheck.isSelected()) {
      flags |= 0x0008;
    }

    VariantHolder oData = new VariantHolder();
    oData.value = new TransientRecordSet();
    VariantHolder oErrorCode = new VariantHolder();
    // A false return raises RemoteException with the message held in oErrorCode. On success the
    // method returns whatever oData holds, which starts as an empty TransientRecordSet.
    if (! (new RMIProxy(Consumer.getDefaultConsumer().getSession())).newStub(
        AssortedStockPending.class).listLocation(
        flags, condition, oData, oErrorCode)) {
      throw new RemoteException( (String) oErrorCode.value);
    }

    return oData.value;
  }

  /**
   * Attaches one picker to the WAREH_NUM, UNIT_CODE and PROD_CLS_CODE conditions. Each opens its
   * own selection dialog; several picks become a String[] and a single pick becomes a String.
   */
  protected void prepareConditions() {
    ConditionItemsHelper.bindPicker(this.conditionItems,
                                    new String[] {"WAREH_NUM", "UNIT_CODE",
                                    "PROD_CLS_CODE"},
                                    new ConditionValuePickable() {
      public boolean pick(ConditionItem conditionItem,
                          VariantHolder<Object> valHolder) {
        Object val = null;
        if (conditionItem.name.equals("WAREH_NUM")) { //仓库

          // The warehouse dialog is limited to the session's OWNER_ID and type "WH" under the view
          // privilege. Its UNIT_NUM field supplies the WAREH_NUM condition value.
          RecordSet selRs = SysOwnerUnitSelectDialog.select(
              LocationAstPendingFrame.this, (BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, true, true, "LOCATION_AST_PENDING_VIEW");
          if (selRs != null) {
            if (selRs.recordCount() > 1) {
              String[] vals = new String[selRs.recordCount()];
              for (int i = 0; i < selRs.recordCount(); i++) {
                vals[i] = selRs.getRecord(i).getField("UNIT_NUM").
                    getString();
              }
              val = vals;
            }
            else {
              val = selRs.getRecord(0).getField("UNIT_NUM").
                  getString();
            }
          }
        }
        else if (conditionItem.name.equals("UNIT_CODE")) { //往来单位

          // The counterpart dialog supplies the UNIT_CODE field as the condition value.
          RecordSet selRs = SysUnitSelectDialog.select(
              LocationAstPendingFrame.this, null, true, false);
          if (selRs != null) {
            if (selRs.recordCount() > 1) {
              String[] vals = new String[selRs.recordCount()];
              for (int i = 0; i < selRs.recordCount(); i++) {
                vals[i] = selRs.getRecord(i).getField("UNIT_CODE").
                    getString();
              }
              val = vals;
            }
            else {
              val = selRs.getRecord(0).getField("UNIT_CODE").
                  getString();
            }
          }
        }
        else if (conditionItem.name.equals("PROD_CLS_CODE")) { //品系代码
          // The product-class dialog supplies the PROD_CLS_CODE field.
          RecordSet selRs = ProductClassSelectDialog.select(
              LocationAstPendingFrame.this, null, true, false);
          if (selRs != null) {
            if (selRs.recordCount() > 1) {
              String[] vals = new String[selRs.recordCount()];
              for (int i = 0; i < selRs.recordCount(); i++) {
                vals[i] = selRs.getRecord(i).getField("PROD_CLS_CODE").
                    getString();
              }
              val = vals;
            }
            else {
              val = selRs.getRecord(0).getField("PROD_CLS_CODE").
                  getString();
            }
          }
        }
        // A null dialog result leaves valHolder unchanged and makes pick return false. Only an
        // actual pick writes a value and returns true.
        if (val != null) {
          valHolder.value = val;
        }
        if (val != null) {
          return true;
        }
        else {
          return false;
        }
      }
    });
  }

  /**
   * For each row loaded into tdListDataSet, SpecHelper spreads the row's EGN_STR into its EGN_QTY
   * column, which is why EGN_QTY has no server field.
   */
  private class BxiTdDataSetLoadRowListener
      implements LoadRowListener {
    public void loadRow(int rowNum, ReadWriteRow row) {
      //根据EGN_STR填充EGN_QTY
      SpecHelper.fillInEigenString(row.getString("EGN_STR"), row,
                                   "EGN_QTY", true);
    }
  }

  /**
   * The three unit listener classes behave the same: every change to a box rebuilds the filter
   * schema from all four boxes.
   */
  private class LowerUnitCheckActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent arg0) {
      applyUnitFilterSchema();
    }
  }

  private class WarehouseMoniteredCheckActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent arg0) {
      applyUnitFilterSchema();
    }
  }

  private class FiscalWarehouseCheckActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent arg0) {
      applyUnitFilterSchema();
    }
  }

  /**
   * Flips the footer's current visibility rather than copying summaryCheck's state.
   */
  private class SummaryCheckActionListener
      implements ActionListener {
    public void actionPerformed(ActionEvent arg0) {
      listFooterPanel.setVisible(!listFooterPanel.isVisible());
    }
  }
}
