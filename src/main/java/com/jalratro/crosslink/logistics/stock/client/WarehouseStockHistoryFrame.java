/*
 * Shows a read-only grid of warehouse stock history fetched from the remote StockHistory service,
 * with optional spreading by spec number and summed totals in a footer. buildLayout defines every
 * grid column and filter widget; prepareData fetches the lookup record sets as one array, and
 * prepared reads that array by position to fill pick-list datasets, grouping combos, spread
 * settings and defaults. listEntity turns the check boxes and combos into a unit-type bitmask,
 * group-by map and time point, then calls the remote list method. Grouping combo changes run
 * applyGroupingColumns, which empties the data, re-toggles column visibility, sets spread keys and
 * rebinds the grid through switchListDataSet. The unit-type check boxes rewrite the filter panel's
 * variables through applyUnitTypeFilter.
 */
package com.jalratro.crosslink.logistics.stock.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.logistics.stock.intf.StockHistory;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductSelectDialog;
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
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;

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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/** 仓库在库历史 */
public class WarehouseStockHistoryFrame extends SingleDataSetFrame {

	/** 核算仓 */
	private JCheckBox fiscalWarehouseCheck;

	/** 筛选区底部面板 */
	private JPanel spreadPanel;

	/** 单位类型面板 */
	private JPanel unitTypePanel;
	
	/** 公司 */
	private JCheckBox companyCheck;
	
	/** 下级单位 */
	private JCheckBox lowerUnitCheck;
	
	/** 监控仓 */
	private JCheckBox mtrdWarehCheck;

	/** 分组仓库下拉标签 */
	private JLabel warehGroupLabel;
	
	/** 分组仓库下拉框 */
	private JComboBox warehGroupCombo;

	/** 分组商品下拉标签 */
	private JLabel prodGroupLabel;
	
	/** 分组商品下拉框 */
	private JComboBox prodGroupCombo;
	
	/** 查询时点下拉标签 */
	private JLabel timeBaseLabel;
	
	/** 查询时点下拉框 */
	private JComboBox timeBaseCombo;

	/** 交易时间标签 */
	private JLabel txTimeLabel;
	
	/** 交易时间 */
	private JDateTimePicker txTimePicker;

	/** 核算日期标签 */
	private JLabel fiscalDateLabel;
	
	/** 核算日期 */
	private JDatePicker fiscalDatePicker;
	
	/** 展开 */
	private JCheckBox spreadOutCheck;
	
	/** 展开表 */
	private TdDataSet spreadDataSet;
	
	/** 汇总 */
	private JCheckBox summaryCheck;
	
	/** 在库总量标签 */
	private JLabel stkOnHandLabel;
	
	/** 在库总量 */
	private JdbTextField stkOnHandField;
	
	/** 历史数量合计标签 */
	private JLabel qtyHistLabel;
	
	/** 历史数量合计 */
	private JdbTextField qtyHistField;
	
	/** 历史金额合计标签 */
	private JLabel valOnHandLabel;
	
	/** 历史金额合计 */
	private JdbTextField valOfHistField;
	
	/**
	 * Sits in the last footer column with horizontal weight 1, so it takes up the leftover width
	 * and keeps the total fields packed to the left.
	 */
	private JPanel footerFillerPanel;
	
	/** 商品基础属性列 */
	private String queryPropertyFields; 
	/**
	 * Holds the text after "PROD_CLS=" in the STOCK_QUERY_PROPERTY_FIELDS parameter;
	 * applyGroupingColumns splits it on "+" into property keys, and when several PROD_CLS entries
	 * exist the last one wins.
	 */
	private String prodClsProperty;
	/**
	 * Semicolon-separated column list that goes with PROD_CLS_CODE in the spread key columns; it
	 * is filled in prepared and may be lengthened there by DocProductClassColumnsExtender.
	 */
	private StringBuffer columnNames = new StringBuffer();
	/**
	 * Every column built in buildLayout, in the order the grid receives them; any new column must
	 * also be added to the list before setColumns.
	 */
	private ArrayList<Column> columnList = new ArrayList<>();
	
	/** 品牌 */
	private StorageDataSet brandDataSet;
	
	/** 颜色 */
	private StorageDataSet colorDataSet;
	
	/** 规格 */
	private StorageDataSet specDataSet;
	
	/** 季度 */
	private StorageDataSet seasonDataSet;
	
	/** 版别 */
	private StorageDataSet editionDataSet;
	
	/** 商品分类 */
	private StorageDataSet prodCatDataSet;
	
	/** 构造函数 */
	public WarehouseStockHistoryFrame() {

		// Only a starting size; pack at the end of the constructor resizes the frame to its
		// components' preferred sizes.
		setBounds(0, 0, 800, 600);

		// A layout failure is only printed, so construction goes on and the frame can still open
		// with whatever was built.
		try {

				buildLayout();

		} catch (Exception e) {

			e.printStackTrace();

		}

		/** 仓库在库历史不能录入、修改、删除 */
		
		canInsert = false;

		// checkPrivileges sets these three flags to false again, so the frame stays read-only
		// whatever the user's rights.
		canModify = false;

		canDelete = false;

		// The frame size comes from here, including the list pane's preferred size derived from
		// the table row height.
		pack();

	}

	/** 布局组件 */
	@SuppressWarnings("deprecation")
	private void buildLayout() {

		// The six lookup datasets start empty and are filled in prepared; they must exist before
		// the columns below, whose pick lists refer to them.
		brandDataSet = new StorageDataSet();
		
		colorDataSet = new StorageDataSet();
		
		specDataSet = new StorageDataSet();

		seasonDataSet = new StorageDataSet();
		
		editionDataSet = new StorageDataSet();
		
		prodCatDataSet = new StorageDataSet();

		// applyGroupingColumns fetches columns by the bare field name (for example WAREH_NUM), so
		// the field part of each model serves as the column name; that is why the total columns
		// further down, which reuse a model, set an explicit name. setVisible(0) hides a column
		// until grouping turns it on.
		Column fsclUnitCodeColumn = new Column();
		fsclUnitCodeColumn.setVisible(0);
		fsclUnitCodeColumn.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
		Column fsclUnitNameColumn = new Column();
		fsclUnitNameColumn.setVisible(0);
		fsclUnitNameColumn.setModel("FSCL_UNIT.FSCL_UNIT_NAME");

		Column unitCodeColumn = new Column();
		unitCodeColumn.setVisible(0);
		unitCodeColumn.setModel("SYS_UNIT.UNIT_CODE");
		Column unitNameColumn = new Column();
		unitNameColumn.setVisible(0);
		unitNameColumn.setModel("SYS_UNIT.UNIT_NAME");

		// Stays hidden; applyGroupingColumns never changes its visibility.
		Column vendeeCodeColumn = new Column();
		vendeeCodeColumn.setModel("VENDEE.VENDEE_CODE");
		vendeeCodeColumn.setVisible(0);

		Column warehIdColumn = new Column();
		warehIdColumn.setVisible(0);
		warehIdColumn.setModel("WAREH_STK.WAREH_ID");
		Column warehNumColumn = new Column();
		warehNumColumn.setVisible(0);
		warehNumColumn.setModel("WAREH.WAREH_NUM");
		Column warehNameColumn = new Column();
		warehNameColumn.setVisible(0);
		warehNameColumn.setModel("WAREH.WAREH_NAME");
		
		Column prodClsIdColumn = new Column();
		prodClsIdColumn.setVisible(0);
		prodClsIdColumn.setModel("PROD_CLS.PROD_CLS_ID");
		Column prodClsCodeColumn = new Column();
		prodClsCodeColumn.setVisible(0);
		prodClsCodeColumn.setModel("PROD_CLS.PROD_CLS_CODE");
		Column prodIdColumn = new Column();
		prodIdColumn.setVisible(0);
		prodIdColumn.setModel("WAREH_STK.PROD_ID");
		Column prodCodeColumn = new Column();
		prodCodeColumn.setVisible(0);
		prodCodeColumn.setModel("PRODUCT.PROD_CODE");
		Column prodNameColumn = new Column();
		prodNameColumn.setVisible(0);
		prodNameColumn.setModel("PROD_CLS.PROD_NAME");
		
		Column prodCatIdColumn = new Column();
		prodCatIdColumn.setVisible(0);
		prodCatIdColumn.setModel("PROD_CAT.PROD_CAT_ID");
		Column prodCatNameColumn = new Column();
		prodCatNameColumn.setVisible(0);
		prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
		// Lookup: the row's PROD_CAT_ID is matched against PROD_CAT_ID in prodCatDataSet and that
		// record's PROD_CAT_NAME is shown. applyGroupingColumns relies on the destination column
		// list here (a single PROD_CAT_ID) to find lookup columns for a property key.
		prodCatNameColumn.setPickList(new PickListDescriptor(prodCatDataSet, new String[] { "PROD_CAT_ID" },
				new String[] { "PROD_CAT_NAME" }, new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
		
		Column brandIdColumn = new Column();
		brandIdColumn.setVisible(0);
		brandIdColumn.setModel("BRAND.BRAND_ID");
		Column brandNameColumn = new Column();
		// No setVisible(0) here, so the brand name shows until applyGroupingColumns hides it.
		brandNameColumn.setModel("BRAND.BRAND_NAME");
		brandNameColumn.setPickList(new PickListDescriptor(brandDataSet, new String[] { "BRAND_ID" },
				new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" }, "BRAND_NAME", true));
		
		// Year and unit price are also visible by default and are toggled later by grouping.
		Column yearValColumn = new Column();
		yearValColumn.setModel("PROD_CLS.YEAR_VAL");
		
		Column seasonColumn = new Column();
		seasonColumn.setModel("PROD_CLS.SEASON");
		seasonColumn.setVisible(0);
		Column seasonDescColumn = new Column();
		// 查找列
		seasonDescColumn.setCalcType(3);
		// The row's SEASON code is looked up as CODE in seasonDataSet, loaded from the SEASON
		// system codes, and its DESCRIPTION is shown.
		seasonDescColumn.setPickList(new PickListDescriptor(seasonDataSet, new String[] { "CODE" },
				new String[] { "DESCRIPTION" }, new String[] { "SEASON" }, "DESCRIPTION", true));
		seasonDescColumn.setModel("SYS_CODE_DESC.SEASON_DESC");
		seasonDescColumn.setVisible(0);
		
		Column unitPriceColumn = new Column();
		unitPriceColumn.setModel("WAREH_STK.UNIT_PRICE");
		
		Column colorIdColumn = new Column();
		colorIdColumn.setVisible(0);
		colorIdColumn.setModel("COLOR.COLOR_ID");
		Column colorCodeColumn = new Column();
		// Color code and color name both look up colorDataSet through the row's COLOR_ID, so only
		// the id needs to come from the server.
		colorCodeColumn.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		colorCodeColumn.setVisible(0);
		colorCodeColumn.setModel("COLOR.COLOR_CODE");
		Column colorNameColumn = new Column();
		colorNameColumn.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" },
				new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		colorNameColumn.setVisible(0);
		colorNameColumn.setModel("COLOR.COLOR_NAME");
		
		// Stays hidden but is still needed: prepared uses it as the table's header group column,
		// and the spread keys group SPEC_NUM by it.
		Column specGrpIdColumn = new Column();
		specGrpIdColumn.setModel("PROD_CLS.SPEC_GRP_ID");
		specGrpIdColumn.setVisible(0);
		Column specIdColumn = new Column();
		specIdColumn.setVisible(0);
		specIdColumn.setModel("SPEC.SPEC_ID");
		Column specCodeColumn = new Column();
		specCodeColumn.setModel("SPEC.SPEC_CODE");
		// Spec code, number and name all resolve through SPEC_ID in specDataSet; SPEC_NUM is also
		// the expanded key name the spread dataset splits on.
		specCodeColumn.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_CODE" }, new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		specCodeColumn.setVisible(0);
		Column specNumColumn = new Column();
		specNumColumn.setModel("SPEC.SPEC_NUM");
		specNumColumn.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		specNumColumn.setVisible(0);
		Column specNameColumn = new Column();
		specNameColumn.setVisible(0);
		specNameColumn.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" },
				new String[] { "SPEC_NAME" }, new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		specNameColumn.setModel("SPEC.SPEC_NAME");
		
		Column editionColumn = new Column();
		editionColumn.setModel("PRODUCT.EDITION");
		editionColumn.setVisible(0);
		Column editionDescColumn = new Column();
		editionDescColumn.setModel("SYS_CODE_DESC.EDITION_DESC");
		// The row's EDITION code is looked up as CODE in editionDataSet, loaded from the EDITION
		// system codes.
		editionDescColumn.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" },
						new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
		editionDescColumn.setVisible(0);

		/** 在库数量及其合计(聚合列) */ 
		Column stkOnHandColumn = new Column();
		stkOnHandColumn.setModel("WAREH_STK.STK_ON_HAND");
		// Same model as the visible stock column but renamed TTL_STK_ON_HAND and given a sum
		// aggregate with no group columns, so it holds one total over every row; rows of 5, 3 and
		// 2 give 10. The footer field stkOnHandField shows it.
		Column ttlStkOnHandColumn = new Column();
		ttlStkOnHandColumn.setModel("WAREH_STK.STK_ON_HAND");
		ttlStkOnHandColumn.setVisible(0);
		ttlStkOnHandColumn.setAgg(new AggDescriptor(null, "STK_ON_HAND", new SumAggOperator()));
		ttlStkOnHandColumn.setCalcType(2);
		ttlStkOnHandColumn.setColumnName("TTL_STK_ON_HAND");
		
		/** 历史数量及其合计(聚合列) */ 
		Column qtyHistColumn = new Column();
		qtyHistColumn.setModel("WAREH_STK.QTY_HIST");
		// Total of QTY_HIST over all rows, shown by qtyHistField.
		Column ttlQtyHistColumn = new Column();
		ttlQtyHistColumn.setModel("WAREH_STK.QTY_HIST");
		ttlQtyHistColumn.setVisible(0);
		ttlQtyHistColumn.setAgg(new AggDescriptor(null, "QTY_HIST", new SumAggOperator()));
		ttlQtyHistColumn.setCalcType(2);
		ttlQtyHistColumn.setColumnName("TTL_QTY_HIST");
		
		/** 历史金额及其合计(聚合列) */
		Column valOfHistColumn = new Column();
		valOfHistColumn.setModel("WAREH_STK.VAL_OF_HIST");
		// Total of VAL_OF_HIST over all rows, shown by valOfHistField.
		Column ttlValOfHistColumn = new Column();
		ttlValOfHistColumn.setModel("WAREH_STK.VAL_OF_HIST");
		ttlValOfHistColumn.setVisible(0);
		ttlValOfHistColumn.setAgg(new AggDescriptor(null, "VAL_OF_HIST", new SumAggOperator()));
		ttlValOfHistColumn.setCalcType(2);
		ttlValOfHistColumn.setColumnName("TTL_VAL_OF_HIST");
		
		// This order becomes the dataSet's column order and so the grid's left-to-right order.
		columnList.addAll(Arrays.asList(new Column[] { 
				fsclUnitCodeColumn, fsclUnitNameColumn, unitCodeColumn, unitNameColumn, vendeeCodeColumn,
				warehIdColumn, warehNumColumn, warehNameColumn, 
				prodClsIdColumn, prodClsCodeColumn, prodIdColumn, prodCodeColumn, prodNameColumn,
				brandIdColumn, brandNameColumn, prodCatIdColumn, prodCatNameColumn, yearValColumn, 
				seasonColumn, seasonDescColumn, unitPriceColumn,
				colorIdColumn, colorCodeColumn, colorNameColumn, 
				specGrpIdColumn, specIdColumn, specCodeColumn, specNumColumn, specNameColumn, 
				editionColumn, editionDescColumn,
				stkOnHandColumn, ttlStkOnHandColumn, qtyHistColumn, ttlQtyHistColumn, valOfHistColumn, ttlValOfHistColumn
				}));

		// Columns have to be set before the dataSet is opened.
		dataSet.setColumns(columnList.toArray(new Column[] {}));	
		dataSet.open();

		// Sized in row heights so the list scales with the font; with a 20-pixel row the pane
		// prefers 900 by 340 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 45, listTable.getRowHeight() * 17));

		setTitle(MessageFormat.format(DataModel.getDefault().getCaption("HISTORY_OF"),
				DataModel.getDefault().getCaption("WAREH_STK")));

		// Columns 0, 3 and 6 are 5-pixel gaps; labels go in columns 1 and 4, editors in 2 and 5;
		// rows 1, 3 and 5 separate the filter rows.
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		filterModePanel.setLayout(gridBagLayout);
		warehGroupLabel = new JLabel();
		filterModePanel.add(warehGroupLabel,
				new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		warehGroupLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"),
				DataModel.getDefault().getCaption("WAREH")));
		warehGroupCombo = new JComboBox();
		// The eight-character prototype fixes the combo's preferred width whatever the item texts
		// are.
		warehGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		// Every selection change in this combo rebuilds column visibility and empties the loaded
		// rows.
		warehGroupCombo.addItemListener(new WarehouseGroupComboItemListener());
		filterModePanel.add(warehGroupCombo,
				new GridBagConstraints(2, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		prodGroupLabel = new JLabel();
		filterModePanel.add(prodGroupLabel,
				new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		prodGroupLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"),
				DataModel.getDefault().getCaption("PRODUCT")));
		prodGroupCombo = new JComboBox();
		prodGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		prodGroupCombo.addItemListener(new ProductFilterComboItemListener());
		filterModePanel.add(prodGroupCombo,
				new GridBagConstraints(5, 0, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		timeBaseLabel = new JLabel();
		filterModePanel.add(timeBaseLabel,
				new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		timeBaseLabel.setText(DataModel.getDefault().getLabel("SYS_CODE_DESC.TIME_BASE_DESC"));
		timeBaseCombo = new JComboBox();
		timeBaseCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 8));
		timeBaseCombo.addItemListener(new TimeBaseComboItemListener());
		filterModePanel.add(timeBaseCombo,
				new GridBagConstraints(2, 2, 1, 1, 1.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// Holds the unit-type check boxes and spans filter columns 1 to 5 on row 4.
		unitTypePanel = new JPanel();
		GridBagLayout gridBagLayout_3 = new GridBagLayout();
		gridBagLayout_3.columnWidths = new int[] { 0, 0, 0, 7 };
		unitTypePanel.setLayout(gridBagLayout_3);
		filterModePanel.add(unitTypePanel,
				new GridBagConstraints(1, 4, 5, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		companyCheck = new JCheckBox();
		// Shares the lower-unit listener; every unit-type box ends up in applyUnitTypeFilter, so
		// the listener class makes no difference.
		companyCheck.addActionListener(new LowerUnitCheckActionListener());
		// Starts checked, so the first filter setup in prepared uses unit type WH and the NORMAL
		// schema.
		companyCheck.setSelected(true);
		unitTypePanel.add(companyCheck,
				new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));

		lowerUnitCheck = new JCheckBox();
		lowerUnitCheck.addActionListener(new LowerUnitCheckActionListener());
		unitTypePanel.add(lowerUnitCheck, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));
		mtrdWarehCheck = new JCheckBox();
		mtrdWarehCheck.addActionListener(new WarehouseMoniteredCheckActionListener());
		unitTypePanel.add(mtrdWarehCheck, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		mtrdWarehCheck.setText(DataModel.getDefault().getCaption("MTRD_WAREH"));
		fiscalWarehouseCheck = new JCheckBox();
		fiscalWarehouseCheck.addActionListener(new FiscalWarehouseCheckActionListener());
		fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption("FISCAL_WAREHOUSE"));
		unitTypePanel.add(fiscalWarehouseCheck, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		txTimeLabel = new JLabel();
		filterModePanel.add(txTimeLabel,
				new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		txTimeLabel.setText(DataModel.getDefault().getLabel("WAREH_STK_TX.TX_TIME"));
		txTimePicker = new JDateTimePicker();
		filterModePanel.add(txTimePicker,
				new GridBagConstraints(5, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// Uses the same grid cells as the transaction-time label and picker;
		// TimeBaseComboItemListener shows exactly one of the two pairs.
		fiscalDateLabel = new JLabel();
		filterModePanel.add(fiscalDateLabel,
				new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		fiscalDateLabel.setText(DataModel.getDefault().getLabel("WAREH_STK_TX.FSCL_DATE"));
		fiscalDatePicker = new JDatePicker();
		filterModePanel.add(fiscalDatePicker,
				new GridBagConstraints(5, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// Editing buttons are hidden because the frame never allows insert, modify or delete.
		newButton.setVisible(false);
		deleteButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		// Hides whichever toolbar component directly follows the refresh button.
		mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton) + 1).setVisible(false);

		// Placed on row 5 with vertical weight 1, so this empty panel takes the extra height and
		// the filter rows stay at the top.
		spreadPanel = new JPanel();
		spreadPanel.setLayout(new BorderLayout());
		filterModePanel.add(spreadPanel,
				new GridBagConstraints(1, 5, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// Configured in prepared and attached to dataSet only when switchListDataSet is asked to
		// spread.
		spreadDataSet = new TdDataSet();
		
		spreadOutCheck = new JCheckBox();
		spreadOutCheck.addActionListener(new SpreadedCheckActionListener());
		spreadOutCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		spreadOutCheck.setSelected(false);
		// Enabled only while product grouping is PRODUCT; applyGroupingColumns sets its enabled
		// state.
		mainToolBar.add(spreadOutCheck);

		summaryCheck = new JCheckBox();
		summaryCheck.setText(
				MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SUMMARY")));
		summaryCheck.setSelected(false);
		summaryCheck.addActionListener(new SummaryCheckActionListener());
		mainToolBar.add(summaryCheck);
		
		// The totals footer starts hidden; SummaryCheckActionListener flips it on each click.
		listFooterPanel.setVisible(false);

		GridBagLayout gridBagLayout_1 = new GridBagLayout();
		gridBagLayout_1.rowHeights = new int[] { 0, 5 };
		// Columns 1-2, 4-5 and 7-8 hold the three label and field pairs, column 9 the filler, and
		// the rest are gaps.
		gridBagLayout_1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 5 };
		listFooterPanel.setLayout(gridBagLayout_1);
		listFooterPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SUMMARY")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		
		stkOnHandLabel = new JLabel();
		stkOnHandLabel.setText(
				MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_STK.STK_ON_HAND")));
		listFooterPanel.add(stkOnHandLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		stkOnHandField = new JdbTextField();
		stkOnHandField.setEditable(false);
		stkOnHandField.setColumns(8);
		// Bound to dataSet and not to the list table, so the totals come from the unspread rows
		// even while the grid shows spreadDataSet.
		stkOnHandField.setDataSet(dataSet);
		stkOnHandField.setColumnName("TTL_STK_ON_HAND");
		listFooterPanel.add(stkOnHandField, new GridBagConstraints(2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		qtyHistLabel = new JLabel();
		qtyHistLabel.setText(
				MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_STK.QTY_HIST")));
		listFooterPanel.add(qtyHistLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		qtyHistField = new JdbTextField();
		qtyHistField.setEditable(false);
		qtyHistField.setColumns(8);
		qtyHistField.setDataSet(dataSet);
		qtyHistField.setColumnName("TTL_QTY_HIST");
		listFooterPanel.add(qtyHistField, new GridBagConstraints(5, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		valOnHandLabel = new JLabel();
		valOnHandLabel.setText(
				MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_STK.VAL_ON_HAND")));
		listFooterPanel.add(valOnHandLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		valOfHistField = new JdbTextField();
		valOfHistField.setEditable(false);
		valOfHistField.setColumns(8);
		valOfHistField.setDataSet(dataSet);
		valOfHistField.setColumnName("TTL_VAL_OF_HIST");
		listFooterPanel.add(valOfHistField, new GridBagConstraints(8, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// The filler gives the footer's spare width to one column instead of stretching the total
		// fields.
		footerFillerPanel = new JPanel();
		listFooterPanel.add(footerFillerPanel, new GridBagConstraints(9, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	}

	/** 检验权限 */
	@Override
	protected void checkPrivileges() throws Exception {

		VariantHolder reason = new VariantHolder();
		
		// Viewing depends only on the WAREHOUSE_STOCK_HISTORY_VIEW privilege checked against
		// Global.UNKNOWN_ID.
		canView = SysUserPaHelper.validate(null, "WAREHOUSE_STOCK_HISTORY_VIEW", Global.UNKNOWN_ID, reason);

		// Edit rights are forced off whatever the privilege check returned.
		canInsert = false;
	
		canModify = false;
	
		canDelete = false;

	}

	/** 准备数据 */
	@Override
	protected Object prepareData() throws Exception {

		// Names the remote interface this frame queries; listEntity builds its stub from the same
		// class.
		entityClass = StockHistory.class;

		// Positions matter, because prepared reads this array by index: 0 colors, 1 specs, 2
		// warehouse group codes, 3 product group codes, 4 seasons, 5 time bases, 6 spec values, 7
		// spec captions, 8 default spec number, 9 editions, 10 brands, 11 product categories.
		Object[] data = new Object[] { 
				ColorHelper.getRecordSet(), SpecHelper.getRecordSet(),
				SysCodeHelper.getRecordSet("WAREH_GRP_BY"), SysCodeHelper.getRecordSet("PROD_GRP_BY"),
				SysCodeHelper.getRecordSet("SEASON"), SysCodeHelper.getRecordSet("TIME_BASE"),
				SpecHelper.getSpecValues(), SpecHelper.getSpecCaptions(), SpecHelper.getDefaultSpecNumber(),
				SysCodeHelper.getRecordSet("EDITION"), BrandHelper.getRecordSet(), ProductCategoryHelper.getRecordSet()
			};

		// A semicolon-separated list of TABLE=fields entries, parsed in prepared.
		queryPropertyFields = SysParameterHelper.getValue("STOCK_QUERY_PROPERTY_FIELDS");

		return data;

	}

	/** 加载已准备的数据 */
	@Override
	protected void prepared(Object object) throws Exception {

		Object[] objectArray = (Object[]) object;
		// Filling the lookup datasets lets the pick-list columns show names, codes and
		// descriptions.
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) objectArray[0]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) objectArray[1]);
		DataSetHelper.loadFromRecordSet(seasonDataSet, (RecordSet) objectArray[4]);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) objectArray[9]);
		DataSetHelper.loadFromRecordSet(prodCatDataSet, (RecordSet) objectArray[11]);

		// The blank first item stands for no warehouse grouping, which hides every warehouse and
		// unit column. Because of it the default index is the record index plus one: with
		// WAREHOUSE as the third record (i = 2), index 3 is selected.
		Vector warehGroupComboItems = new Vector();
		warehGroupComboItems.add(new CodeValue("", ""));
		int warehGroupComboSelectIndex = 0;
		for (int i = 0; i < ((RecordSet) objectArray[2]).recordCount(); i++) {
			// 默认按仓库
			if (((RecordSet) objectArray[2]).getRecord(i).getField("CODE").getString().equals("WAREHOUSE")) {
				warehGroupComboSelectIndex = i + 1;
			}
			warehGroupComboItems.add(new CodeValue(((RecordSet) objectArray[2]).getRecord(i).getField("CODE").getString(),
					((RecordSet) objectArray[2]).getRecord(i).getField("DESCRIPTION").getString()));
		}
		warehGroupCombo.setModel(new DefaultComboBoxModel<>(warehGroupComboItems));

		// Built the same way as the warehouse combo, with a blank entry, and defaulting to PRODUCT
		// when that code exists.
		Vector prodGroupComboItems = new Vector();
		prodGroupComboItems.add(new CodeValue("", ""));
		int prodGroupComboSelectIndex = 0;
		for (int i = 0; i < ((RecordSet) objectArray[3]).recordCount(); i++) {
			// 默认按商品
			if (((RecordSet) objectArray[3]).getRecord(i).getField("CODE").getString().equals("PRODUCT")) {
				prodGroupComboSelectIndex = i + 1;
			}
			prodGroupComboItems.add(new CodeValue(((RecordSet) objectArray[3]).getRecord(i).getField("CODE").getString(),
					((RecordSet) objectArray[3]).getRecord(i).getField("DESCRIPTION").getString()));
		}
		prodGroupCombo.setModel(new DefaultComboBoxModel<>(prodGroupComboItems));

		// No blank entry here, so the index equals the record index; without a FSCL_DATE code the
		// first time base is selected.
		Vector timeBaseComboItems = new Vector();
		int timeBaseComboSelectIndex = 0;
		for (int i = 0; i < ((RecordSet) objectArray[5]).recordCount(); i++) {
			// 默认按核算日期
			if (((RecordSet) objectArray[5]).getRecord(i).getField("CODE").getString().equals("FSCL_DATE")) {
				timeBaseComboSelectIndex = i;
			}
			timeBaseComboItems.add(new CodeValue(((RecordSet) objectArray[5]).getRecord(i).getField("CODE").getString(),
					((RecordSet) objectArray[5]).getRecord(i).getField("DESCRIPTION").getString()));
		}
		timeBaseCombo.setModel(new DefaultComboBoxModel<>(timeBaseComboItems));
		
		DataSetHelper.loadFromRecordSet(brandDataSet, (RecordSet) objectArray[10]);
		
		// Entries without "=" or whose left side is not PROD_CLS, in any letter case, are skipped.
		// For example "PRODUCT=A;PROD_CLS=B+C" leaves prodClsProperty as "B+C".
		if (queryPropertyFields != null && queryPropertyFields.length() > 0) {
			String[] queryFields = queryPropertyFields.split(";");
			for (String queryField : queryFields) {
				String[] split = queryField.split("=");
				if (split.length < 2 || !split[0].equalsIgnoreCase("PROD_CLS"))
					continue;

				prodClsProperty = split[1];
			}
		}
		// These columns go along with PROD_CLS_CODE in the spread keys; the extender may add the
		// property columns to both dataSet and this list.
		columnNames.append("PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;BRAND_ID;BRAND_NAME;PROD_CAT_ID;PROD_CAT_NAME;YEAR_VAL;SEASON;SEASON_DESC;UNIT_PRICE");
		if (prodClsProperty != null && prodClsProperty.length() > 0) {
			DocProductClassColumnsExtender.extend(prodClsProperty, dataSet, columnNames, "PROD_CAT_NAME");
		}

		// The header layout comes from the spec settings, with header groups keyed by each row's
		// SPEC_GRP_ID.
		listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Only stock on hand and history quantity are spread across SPEC_NUM values; the history
		// value column is not among the spread value columns.
		spreadDataSet.setValueColumns(new String[] { "STK_ON_HAND=#S", "QTY_HIST=#S" });
		spreadDataSet.setEnabledValueColumns(new String[] { "STK_ON_HAND", "QTY_HIST" });
		// The spread key values, captions and default come from slots 6, 7 and 8 of the prepared
		// array.
		spreadDataSet.setExpandedKeyValues((ArrayList) objectArray[6]);
		spreadDataSet.setExpandedKeyCaptions((HashMap) objectArray[7]);
		spreadDataSet.setExpandedKeyName("SPEC_NUM");
		spreadDataSet.setDefaultExpandedKeyValue((Variant) objectArray[8]);
		
		// Tells the filter panel which privilege applies when it offers vendees and warehouses.
		dataSetFilterPanel.getVariables().put("PRIV_VENDEE", "WAREHOUSE_STOCK_HISTORY_VIEW");
		dataSetFilterPanel.getVariables().put("PRIV_WAREH", "WAREHOUSE_STOCK_HISTORY_VIEW");
		
		// Sets the first filter schema and unit-type variables from the check boxes' starting
		// states.
		applyUnitTypeFilter();

		// A selection change fires the item listeners and so runs applyGroupingColumns; if the
		// chosen index is already selected, no event fires and the columns keep their buildLayout
		// visibility.
		warehGroupCombo.setSelectedIndex(warehGroupComboSelectIndex);
		prodGroupCombo.setSelectedIndex(prodGroupComboSelectIndex);

		// Calling the listener directly makes the picker visibility match the default time base
		// even when selecting the index fires no event, for instance index 0 after a new model has
		// already selected it; the null check covers an empty time-base list.
		timeBaseCombo.setSelectedIndex(timeBaseComboSelectIndex);
		if (timeBaseCombo.getSelectedItem() != null) {
			new TimeBaseComboItemListener().itemStateChanged(new ItemEvent(timeBaseCombo,
					ItemEvent.ITEM_STATE_CHANGED, timeBaseCombo.getSelectedItem(), ItemEvent.SELECTED));
		}

	}

	/** 按单位类型过滤 */
	private void applyUnitTypeFilter() {
		// Builds a semicolon-separated list: company gives WH, monitored warehouse MW, fiscal
		// warehouse SW; with company and fiscal checked the result is "WH;SW". The lower-unit box
		// adds no code and only switches the schema below.
		String unitType = "";
		if (companyCheck.isSelected()) {
			if (unitType.length() > 0) {
				unitType += ";";
			}
			unitType += "WH";
		}
		if (mtrdWarehCheck.isSelected()) {
			if (unitType.length() > 0) {
				unitType += ";";
			}
			unitType += "MW";
		}
		if (fiscalWarehouseCheck.isSelected()) {
			if (unitType.length() > 0) {
				unitType += ";";
			}
			unitType += "SW";
		}
		// With none of the three boxes checked the filter falls back to WH.
		if (unitType.length() == 0) {
			unitType = "WH";
		}
		if (lowerUnitCheck.isSelected()) {
			// In lower-unit mode UNIT_TYPE is cleared and the list moves into the selectable
			// types, with VE put ahead of it in the visible types, so "WH" becomes visible
			// "VE;WH".
			dataSetFilterPanel.setSchema("LOWER");
			dataSetFilterPanel.getVariables().put("UNIT_TYPE", null);
			dataSetFilterPanel.getVariables().put("MODE", "L");
			dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE".concat(";").concat(unitType));
			dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", unitType);
		} else {
			// In normal mode the list goes into UNIT_TYPE and the two lower-unit variables are
			// cleared.
			dataSetFilterPanel.setSchema("NORMAL");
			dataSetFilterPanel.getVariables().put("MODE", "O");
			dataSetFilterPanel.getVariables().put("UNIT_TYPE", unitType);
			dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", null);
			dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", null);
		}
	}

	/** 列表全部数据 */
	@Override
	protected Object listEntity(Object criteria) throws Exception {

		// 未勾选任何单位类型时,默认为公司
		if (!companyCheck.isSelected() && !lowerUnitCheck.isSelected() && !mtrdWarehCheck.isSelected() && !fiscalWarehouseCheck.isSelected()) {
			// With no box checked, company is checked here, so the bitmask below is never zero.
			companyCheck.setSelected(true);
		}
		
		// Bit flags: company 1, lower unit 2, monitored warehouse 4, fiscal warehouse 8; company
		// plus fiscal gives 9.
		int unitType = 0;

		if (companyCheck.isSelected()) 
			unitType |=  1;
		
		if (lowerUnitCheck.isSelected()) 
			unitType |=  2;
		
		if (mtrdWarehCheck.isSelected()) 
			unitType |=  4;
		
		if (fiscalWarehouseCheck.isSelected()) 
			unitType |=  8;
		
		// A blank combo item gives an empty code, which the server receives as that dimension's
		// grouping.
		String warehGroup = ((CodeValue) warehGroupCombo.getSelectedItem()).code.toString();
		String prodGroup = ((CodeValue) prodGroupCombo.getSelectedItem()).code.toString();

		HashMap<String, String> groupByOptions = new HashMap<String, String>();
		groupByOptions.put("WAREHOUSE", warehGroup);
		groupByOptions.put("PRODUCT", prodGroup);

		// Only TX_TIME and FSCL_DATE read a picker; any other time-base code sends a null time.
		String timeBase = ((CodeValue) timeBaseCombo.getSelectedItem()).code.toString();
		Date specifiedTime = null;
		if (timeBase.equals("TX_TIME")) {
			// 交易时间
			specifiedTime = txTimePicker.getDateTime();
		} else if (timeBase.equals("FSCL_DATE")) {
			// 核算日期
			specifiedTime = fiscalDatePicker.getDate();
		}

		// The holder starts with an empty TransientRecordSet, which the remote list call fills
		// with the result rows; reason receives the failure message.
		VariantHolder fsclDate = new VariantHolder();
		fsclDate.value = new TransientRecordSet();
		VariantHolder reason = new VariantHolder();
		//	查询仓库在库历史
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(StockHistory.class)
				.list(timeBase, specifiedTime, unitType, groupByOptions, criteria, fsclDate, reason)) {

			// A false result becomes a RemoteException carrying the server's message.
			throw new RemoteException((String) reason.value);

		}

		// The record set filled by the remote call is what the frame loads into its list.
		return fsclDate.value; // RecordSet
		
	}

	/** 分组处理 */
	private void applyGroupingColumns() {
		
		/** 先解除列表绑定并清空数据 */
		listTable.setDataSet(null);
		// The grid is unbound and the rows emptied, so a grouping change shows nothing until the
		// next query; setModified(false) clears the modified flag after the emptying.
		spreadDataSet.setDataSet(null);
		dataSet.empty();
		setModified(false);
		
		// The same codes are read again in listEntity, so the visible columns match the grouping
		// sent to the server.
		String warehGroup = ((CodeValue) warehGroupCombo.getSelectedItem()).code.toString();
		String prodGroup = ((CodeValue) prodGroupCombo.getSelectedItem()).code.toString();

		/** 按仓库分组方式确定仓库相关列的可见性 */
		if (warehGroup.equals("WAREHOUSE")) {
			// Each warehouse grouping shows exactly one pair of warehouse, owner-unit or
			// fiscal-unit columns; a blank or unknown code hides all six.
			dataSet.getColumn("WAREH_NUM").setVisible(1);
			dataSet.getColumn("WAREH_NAME").setVisible(1);
			dataSet.getColumn("UNIT_CODE").setVisible(0);
			dataSet.getColumn("UNIT_NAME").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
		} else if (warehGroup.equals("WAREH_OWNER")) {
			dataSet.getColumn("UNIT_CODE").setVisible(1);
			dataSet.getColumn("UNIT_NAME").setVisible(1);
			dataSet.getColumn("WAREH_NUM").setVisible(0);
			dataSet.getColumn("WAREH_NAME").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
		} else if (warehGroup.equals("FISCAL_UNIT")) {
			dataSet.getColumn("FSCL_UNIT_CODE").setVisible(1);
			dataSet.getColumn("FSCL_UNIT_NAME").setVisible(1);
			dataSet.getColumn("UNIT_CODE").setVisible(0);
			dataSet.getColumn("UNIT_NAME").setVisible(0);
			dataSet.getColumn("WAREH_NUM").setVisible(0);
			dataSet.getColumn("WAREH_NAME").setVisible(0);
		} else {
			dataSet.getColumn("UNIT_CODE").setVisible(0);
			dataSet.getColumn("UNIT_NAME").setVisible(0);
			dataSet.getColumn("WAREH_NUM").setVisible(0);
			dataSet.getColumn("WAREH_NAME").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
		}
		/** 按商品分组 */
		if (prodGroup.equals("PRODUCT")) {
			// Product grouping shows every product, color, spec and edition column.
			dataSet.getColumn("PROD_CODE").setVisible(1);
			dataSet.getColumn("PROD_NAME").setVisible(1);
			dataSet.getColumn("COLOR_CODE").setVisible(1);
			dataSet.getColumn("COLOR_NAME").setVisible(1);
			dataSet.getColumn("SPEC_NAME").setVisible(1);
			dataSet.getColumn("EDITION_DESC").setVisible(1);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("YEAR_VAL").setVisible(1);
			dataSet.getColumn("SEASON_DESC").setVisible(1);
			dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("UNIT_PRICE").setVisible(1);
		
		/** 按商品款分组 */
		} else if (prodGroup.equals("PROD_CLS")) {
			// Style grouping hides the product code, color and spec columns but keeps the
			// style-level ones.
			dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			dataSet.getColumn("PROD_NAME").setVisible(1);
			dataSet.getColumn("EDITION_DESC").setVisible(1);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("YEAR_VAL").setVisible(1);
			dataSet.getColumn("SEASON_DESC").setVisible(1);
			dataSet.getColumn("UNIT_PRICE").setVisible(1);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
		}else if (prodGroup.startsWith("PROD_CAT")) {
			// Matches every code that begins with PROD_CAT, including the PROD_CAT@ id codes the
			// property loop below also checks; only the category name stays visible.
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("PROD_NAME").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(0);
			dataSet.getColumn("YEAR_VAL").setVisible(0);
			dataSet.getColumn("SEASON_DESC").setVisible(0);
			dataSet.getColumn("UNIT_PRICE").setVisible(0);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
			dataSet.getColumn("EDITION_DESC").setVisible(0);
		/** 商品颜色分组 */
		} else if (prodGroup.equals("PROD_COLOR")) {
			// Color grouping keeps style and color columns and hides product code, edition and
			// spec.
			dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			dataSet.getColumn("PROD_NAME").setVisible(1);
			dataSet.getColumn("COLOR_CODE").setVisible(1);
			dataSet.getColumn("COLOR_NAME").setVisible(1);
			dataSet.getColumn("EDITION_DESC").setVisible(0);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("YEAR_VAL").setVisible(1);
			dataSet.getColumn("SEASON_DESC").setVisible(1);
			dataSet.getColumn("UNIT_PRICE").setVisible(1);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
		/** 商品规格分组 */
		} else if (prodGroup.equals("PROD_SPEC")) {
			// Spec grouping keeps style and spec name and hides product code, edition and color.
			dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			dataSet.getColumn("PROD_NAME").setVisible(1);
			dataSet.getColumn("SPEC_NAME").setVisible(1);
			dataSet.getColumn("EDITION_DESC").setVisible(0);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("YEAR_VAL").setVisible(1);
			dataSet.getColumn("SEASON_DESC").setVisible(1);
			dataSet.getColumn("UNIT_PRICE").setVisible(1);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
		} else if (prodGroup.equals("BRAND")) {
			// Brand grouping shows only the brand name among the product columns.
			dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
			dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("PROD_NAME").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(1);
			dataSet.getColumn("YEAR_VAL").setVisible(0);
			dataSet.getColumn("SEASON_DESC").setVisible(0);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
			dataSet.getColumn("EDITION_DESC").setVisible(0);
			dataSet.getColumn("UNIT_PRICE").setVisible(0);
		}else {
			/** 不按商品分组时，不显示商品相关列 */
			dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			// A blank or unknown product grouping hides every product column.
			dataSet.getColumn("PROD_CODE").setVisible(0);
			dataSet.getColumn("PROD_NAME").setVisible(0);
			dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
			dataSet.getColumn("BRAND_NAME").setVisible(0);
			dataSet.getColumn("YEAR_VAL").setVisible(0);
			dataSet.getColumn("SEASON_DESC").setVisible(0);
			dataSet.getColumn("UNIT_PRICE").setVisible(0);
			dataSet.getColumn("COLOR_CODE").setVisible(0);
			dataSet.getColumn("COLOR_NAME").setVisible(0);
			dataSet.getColumn("SPEC_NAME").setVisible(0);
			dataSet.getColumn("EDITION_DESC").setVisible(0);
		}
		
		// && binds tighter than ||, so a key is visible under PRODUCT grouping, or under PROD_CLS,
		// PROD_SPEC or PROD_COLOR when it does not start with "PRODUCT."; for instance "PRODUCT.X"
		// is hidden under PROD_CLS but shown under PRODUCT.
		if (prodClsProperty != null && prodClsProperty.length() > 0) {
			// "+" is a regex metacharacter, so it must be escaped to split the key list.
			String[] prodClsProperties = prodClsProperty.split("\\+");
			for (String key : prodClsProperties) {
				// 按商品分组时全部显示；按款、颜色、规格分组时不显示商品级属性
				boolean visible = prodGroup.equals("PRODUCT")
						|| (prodGroup.equals("PROD_CLS")
						|| prodGroup.equals("PROD_SPEC")
						|| prodGroup.equals("PROD_COLOR"))
						&& !key.startsWith("PRODUCT.");
				// Strips the table prefix: "PROD_CLS.Y" gives the field Y, and a key with no dot
				// is used whole.
				int pos = key.indexOf(".");
				String dataField = pos < 0 ? key : key.substring(pos + 1);
				// A category key such as "PROD_CAT_ID@12{x}" is cut before "{", giving id 12, so
				// key and field both become PROD_CAT_ID_12; it is also visible when the grouping
				// code is "PROD_CAT@12". A non-numeric id throws NumberFormatException.
				if (key.startsWith("PROD_CAT_ID@") ) {
					int length = (key.contains("{") && key.contains("}")) ? key.indexOf("{") : key.length();
					int prodCatId = Integer.parseInt(key.substring(key.indexOf("@") + 1, length));
					key = "PROD_CAT_ID_"+prodCatId;
					visible = visible || prodGroup.equals("PROD_CAT@" + prodCatId);
					dataField = "PROD_CAT_ID_"+prodCatId;
				}
				// Keys with no matching column are skipped.
				Column column = dataSet.hasColumn(dataField);
				if (column != null) {
					// Prefers the lookup column whose only destination column equals the key, so
					// the displayed name or code is toggled rather than the hidden id; if several
					// match, the last one wins.
					for (int i = 0; i < dataSet.getColumnCount(); i++) {
						Column column2 = dataSet.getColumn(i);
						if (column2.getPickList() != null && column2.getPickList().getDestinationColumns().length == 1 && column2.getPickList().getDestinationColumns()[0].equals(key)) {
							column = column2;
						}
					}
	
					column.setVisible(visible  ? 1 : 0);
				}
			}
		}
		
		/** 列表排序项 */
		sortItems.clear();

		// Sort choices are rebuilt from the dataSet's columns after the visibility changes,
		// leaving out omitSortItems.
		SortItemsHelper.load(sortItems, dataSet, omitSortItems);

		sortListPanel.setItems(sortItems);
		
		// Spread keys are set only for product grouping: warehouse grouping adds a
		// warehouse-number key, owner grouping a unit-code key, and other warehouse groupings
		// none, followed by style, color, edition and spec-number keys.
		if (prodGroup.equals("PRODUCT")) {
			if (warehGroup.equals("WAREHOUSE")) {
				spreadDataSet.setKeyColumns(new String[] {
						"WAREH_NUM=UNIT_CODE;UNIT_NAME;WAREH_ID;WAREH_NAME", 
						"PROD_CLS_CODE:*=".concat(columnNames.toString()),
						"COLOR_CODE=COLOR_ID;COLOR_NAME", "EDITION=EDITION_DESC", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
						});
			} else if (warehGroup.equals("WAREH_OWNER")) {
				spreadDataSet.setKeyColumns(new String[] {
						"UNIT_CODE=UNIT_NAME", 
						"PROD_CLS_CODE:*=".concat(columnNames.toString()), 
						"COLOR_CODE=COLOR_ID;COLOR_NAME", "EDITION=EDITION_DESC", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
						});
			} else {
				spreadDataSet.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*=".concat(columnNames.toString()), 
						"COLOR_CODE=COLOR_ID;COLOR_NAME", "EDITION=EDITION_DESC", "SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME"
						});
			}
			// Outside product grouping the spread box is disabled but keeps its checked state; the
			// condition below ignores it while disabled.
			spreadOutCheck.setEnabled(true);
		} else {
			spreadOutCheck.setEnabled(false);
		}
		
		switchListDataSet(spreadOutCheck.isEnabled() && spreadOutCheck.isSelected());
		
		listTable.getDataSet().goToRow(listTable.getDataSet().getRow());

	}

	/** 切换列表数据表 */
	private void switchListDataSet(boolean spread) {
		// Spread mode attaches spreadDataSet over dataSet and publishes it through tdDataSet;
		// otherwise tdDataSet is cleared and the grid shows dataSet directly.
		if (spread) {
			spreadDataSet.setDataSet(dataSet);
			tdDataSet = spreadDataSet;
			listTable.setDataSet(spreadDataSet);
		} else {
			tdDataSet = null;
			listTable.setDataSet(dataSet);
		}
		listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
		// Refreshes the status display for the dataset now in the grid.
		showStatus();
	}

	/** 准备查询界面 */
	@Override
	protected void prepareConditions() {

		// Adds pickers for the warehouse and product conditions; the picker returns a single
		// string for one chosen record or a string array for several, and false when the dialog
		// gives nothing back.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] { "WAREH_NUM", "PROD_CODE" }, new ConditionValuePickable() {

			@Override
			public boolean pick(ConditionItem conditionItem, VariantHolder<Object> value) {

				Object pickedValue = null;
				
				if (conditionItem.name.equals("WAREH_NUM")) {

					RecordSet recordSet = null;

					// The owner-unit dialog is limited to WH units of the session's OWNER_ID under
					// the view privilege, and the UNIT_NUM of each chosen record becomes the
					// condition value.
					if ((recordSet = SysOwnerUnitSelectDialog.select(WarehouseStockHistoryFrame.this, 
							(BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, true, true, "WAREHOUSE_STOCK_HISTORY_VIEW")) != null) {
							if (recordSet.recordCount() > 1) {
								pickedValue = new String[recordSet.recordCount()];
								for (int i = 0; i < recordSet.recordCount(); ++i) {
									((String[]) pickedValue)[i] = recordSet.getRecord(i).getField("UNIT_NUM").getString();
								}
							} else
								pickedValue = recordSet.getRecord(0).getField("UNIT_NUM").getString();
					}
				} else if (conditionItem.name.equals("PROD_CODE")) {

					RecordSet recordSet = null;

					// Chosen products supply their PROD_CODE values.
					if ((recordSet = ProductSelectDialog.select(WarehouseStockHistoryFrame.this, null, true, false)) != null) {
							if (recordSet.recordCount() > 1) {
								pickedValue = new String[recordSet.recordCount()];
								for (int i = 0; i < recordSet.recordCount(); ++i) {
									((String[]) pickedValue)[i] = recordSet.getRecord(i).getField("PROD_CODE").getString();
								}
							} else
								pickedValue = recordSet.getRecord(0).getField("PROD_CODE").getString();
					}
				}
				// Returning true tells the condition helper that value now holds the picked code
				// or codes.
				if (pickedValue != null) {

					value.value = pickedValue;

					return true;

				} else
					return false;

			}

		});
		// Sort choices are loaded from the dataSet's current columns when the query screen is
		// prepared.
		sortItems.clear();

		SortItemsHelper.load(sortItems, dataSet, omitSortItems);

		sortListPanel.setItems(sortItems);

	}
	
	/** 核算仓开关事件 */
	private class FiscalWarehouseCheckActionListener implements ActionListener {

		/**
		 * Toggling the fiscal-warehouse box rewrites the filter variables at once; the bitmask is
		 * only read at the next query.
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			
			applyUnitTypeFilter();
			
		}
		
	}

	/** 下级单位开关事件 */
	private class LowerUnitCheckActionListener implements ActionListener {

		/**
		 * Used by both the company and the lower-unit boxes.
		 */
		@Override
		public void actionPerformed(ActionEvent event) {

			applyUnitTypeFilter();

		}
		
	}
	
	/** 汇总信息开关事件 */
	private class SummaryCheckActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			// Flips the footer's current visibility instead of reading the box's checked state.
			listFooterPanel.setVisible(!listFooterPanel.isVisible());
		}

	}
	
	/** 监控仓开关事件 */
	private class WarehouseMoniteredCheckActionListener implements ActionListener {

		/**
		 * Toggling the monitored-warehouse box rewrites the filter variables the same way.
		 */
		@Override
		public void actionPerformed(ActionEvent event) {
			
			applyUnitTypeFilter();
			
		}
		
	}
	
	/** 仓库分组下拉事件 */
	private class WarehouseGroupComboItemListener implements ItemListener {

		/**
		 * A JComboBox sends a DESELECTED and a SELECTED event for one change, so the columns are
		 * rebuilt twice, each time emptying the rows.
		 */
		@Override
		public void itemStateChanged(ItemEvent event) {

			applyGroupingColumns();

		}

	}

	/** 商品分组下拉事件 */
	private class ProductFilterComboItemListener implements ItemListener {

		/**
		 * Product grouping changes also decide whether spreading is available.
		 */
		@Override
		public void itemStateChanged(ItemEvent event) {

			applyGroupingColumns();

		}

	}
	
	/** 查询时点下拉事件 */
	private class TimeBaseComboItemListener implements ItemListener {

		@Override
		public void itemStateChanged(ItemEvent event) {

			/** 按交易时间时显示交易时间，否则显示核算日期 */
			boolean timeSign = ((CodeValue) timeBaseCombo.getSelectedItem()).code.toString().equals("TX_TIME");
			txTimeLabel.setVisible(timeSign);
			txTimePicker.setVisible(timeSign);
			fiscalDateLabel.setVisible(!timeSign);
			fiscalDatePicker.setVisible(!timeSign);

		}

	}
	
	/** 展开表按钮事件 */
	private class SpreadedCheckActionListener implements ActionListener {

		/**
		 * Switches the grid at once without a new query, since spreadDataSet simply wraps the rows
		 * already in dataSet.
		 */
		@Override
		public void actionPerformed(ActionEvent e) {
			switchListDataSet(spreadOutCheck.isSelected());
		}

	}
	
}
