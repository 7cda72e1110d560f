/*
 * Shows a read-only, grouped list of pending warehouse stock quantities and lets the user narrow
 * it by unit type. initComponents builds the column layout and empty lookup data sets. prepareData
 * fetches lookup record sets and configuration values; prepared loads them, configures the
 * grouping TdDataSet that the table displays, and seeds the filter panel. The unit-type check
 * boxes feed two paths: applyUnitTypeFilter turns them into filter-panel variables, and listEntity
 * turns them into a bit mask sent with the remote list call. A load-row listener fills EGN_QTY
 * from each row's EGN_STR, and a summary toggle shows a footer with the summed quantity.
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
 * Editing is switched off in both the constructor and checkPrivileges, and the new, delete, save
 * and cancel buttons are hidden, so the frame only views data.
 */
public class WarehouseAstPendingFrame extends SingleDataSetFrame {
	private JPanel lowerPanel;

	private JCheckBox fiscalWarehouseCheck;

	private JPanel checkPanel;

	private JCheckBox companyCheck;

	private JCheckBox lowerUnitCheck;

	private JCheckBox warehouseMonitoredCheck;

	private JCheckBox summaryCheck;

	private JLabel sumLabel;

	private JdbTextField totalQtyField;

	/**
	 * Lookup data sets behind the pick-list columns. They are created empty in initComponents and
	 * filled only in prepared, so descriptions in the table resolve only after prepared has run.
	 */
	private StorageDataSet seasonDataSet;

	/**
	 * Grouping view wrapped around dataSet; listTable is bound to this view rather than to dataSet
	 * itself.
	 */
	private TdDataSet treeDataSet;

	private StorageDataSet brandDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet specDataSet;

	private StorageDataSet docTypeDataSet;
	private StorageDataSet stkTypeDataSet;

	private StorageDataSet editionDataSet;
	private StorageDataSet satDataSet;

	/**
	 * Display mode read in prepareData from PRODUCT_BXI_DISPLAY_MODE under key STK. It is forced
	 * to non-null so the equalsIgnoreCase checks in prepared cannot throw; N and B show SAT_NAME,
	 * and N also drops the '#' from the EGN_QTY value spec.
	 */
	private String displayMode = "";
	/**
	 * Raw STOCK_QUERY_PROPERTY_FIELDS value, read as ';'-separated NAME=VALUE groups in prepared;
	 * only the PROD_CLS group is kept, in prodClsParam.
	 */
	private String queryPropertyFields;
	private String prodClsParam;
	/**
	 * Columns carried with the product key of the tree data set. prepared appends the base list,
	 * and the extender may append product-class property columns after it.
	 */
	private StringBuffer extraColumnNames = new StringBuffer();

	public WarehouseAstPendingFrame() {
		// 尺寸
		setBounds(0, 0, 800, 600);

		// 窗体初始化
		try {
			// A failure here is only printed, so construction continues and the frame still opens.
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// 权限
		canInsert = false;
		canModify = false;
		canDelete = false;

		// 内容
		pack();
	}

	// / @FormInitBegin
	private void initComponents() throws Exception {
		// Created before the columns because the pick-list descriptors below hold these
		// references.
		brandDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		docTypeDataSet = new StorageDataSet();
		stkTypeDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		seasonDataSet = new StorageDataSet();
		satDataSet = new StorageDataSet();

		// <BuildField>column
		Column unitCode = new Column();
		unitCode.setModel("SYS_UNIT.UNIT_CODE");
		unitCode.setVisible(0);
		Column unitName = new Column();
		unitName.setModel("SYS_UNIT.UNIT_NAME");
		unitName.setVisible(0);
		Column vendeeCode = new Column();
		vendeeCode.setModel("VENDEE.VENDEE_CODE");
		vendeeCode.setVisible(0);

		// 仓库
		Column warehId = new Column();
		warehId.setVisible(0);
		warehId.setModel("WAREH_AST_PG.WAREH_ID");
		Column warehNum = new Column();
		warehNum.setModel("WAREH.WAREH_NUM");
		Column warehName = new Column();
		warehName.setModel("WAREH.WAREH_NAME");

		// 产品
		Column prodClsId = new Column();
		prodClsId.setVisible(0);
		prodClsId.setModel("WAREH_AST_PG.PROD_CLS_ID");
		Column prodClsCode = new Column();
		prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
		Column prodName = new Column();
		prodName.setModel("PROD_CLS.PROD_NAME");
		Column prodCat = new Column();
		prodCat.setVisible(0);
		prodCat.setModel("PROD_CAT.PROD_CAT_ID");
		Column brandId = new Column();
		brandId.setVisible(0);
		brandId.setModel("PROD_CLS.BRAND_ID");
		Column brandName = new Column();
		brandName.setModel("BRAND.BRAND_NAME");
		// Resolves BRAND_NAME by matching this row's BRAND_ID against BRAND_ID in brandDataSet.
		// Nothing shows until prepared loads that set.
		brandName.setPickList(new PickListDescriptor(brandDataSet,
				new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" },
				new String[] { "BRAND_ID" }, "BRAND_NAME", true));

		// 颜色
		Column colorId = new Column();
		colorId.setVisible(0);
		colorId.setModel("COLOR.COLOR_ID");
		Column colorCode = new Column();
		colorCode.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		colorCode.setModel("COLOR.COLOR_CODE");
		Column colorName = new Column();
		colorName.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		colorName.setModel("COLOR.COLOR_NAME");

		// 版号
		Column edition = new Column();
		edition.setModel("PROD_CLS.EDITION");
		edition.setVisible(0);

		Column editionDesc = new Column();
		editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
		// Shows DESCRIPTION from the row in editionDataSet whose CODE equals this row's EDITION.
		// The season and stock-type descriptions below follow the same pattern.
		editionDesc.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "EDITION" }, "DESCRIPTION", true));

		Column yearVal = new Column();
		yearVal.setModel("PROD_CLS.YEAR_VAL");

		// 季节
		Column season = new Column();
		season.setModel("PROD_CLS.SEASON");
		season.setVisible(0);
		Column seasonDesc = new Column();
		seasonDesc.setCalcType(3);
		seasonDesc.setPickList(new PickListDescriptor(seasonDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SEASON" }, "DESCRIPTION", true));
		seasonDesc.setModel("SYS_CODE_DESC.SEASON_DESC");

		Column satId = new Column();
		satId.setVisible(0);
		satId.setModel("WAREH_AST_PG.SAT_ID");

		Column satNum = new Column();
		satNum.setModel("SAT.SAT_NUM");

		Column satName = new Column();
		satName.setModel("SAT.SAT_NAME");
		satName.setPickList(new PickListDescriptor(satDataSet,
				new String[] { "SAT_ID" }, new String[] { "SAT_NAME" },
				new String[] { "SAT_ID" }, "SAT_NAME", true));
		// Hidden by default; prepared makes it visible when the display mode is N or B.
		satName.setEditable(false);
		satName.setVisible(0);

		Column unitQty = new Column();
		unitQty.setVisible(0);
		unitQty.setModel("WAREH_AST_PG.UNIT_QTY");

		Column egnStr = new Column();
		egnStr.setVisible(0);
		egnStr.setModel("WAREH_AST.EGN_STR");

		Column stkType = new Column();
		stkType.setModel("LOC_AST_PG.STK_TYPE");
		stkType.setVisible(0);
		Column stkTypeDesc = new Column();
		stkTypeDesc.setPickList(new PickListDescriptor(stkTypeDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "STK_TYPE" }, "DESCRIPTION", true));
		stkTypeDesc.setCalcType(3);
		stkTypeDesc.setModel("SYS_CODE_DESC.STK_TYPE_DESC");

		Column docType = new Column();
		docType.setModel("WAREH_AST_PG.DOC_TYPE");
		docType.setVisible(0);

		Column docUnitId = new Column();
		docUnitId.setModel("WAREH_AST_PG.DOC_UNIT_ID");
		docUnitId.setVisible(0);

		Column docNum = new Column();
		docNum.setModel("WAREH_AST_PG.DOC_NUM");
		docNum.setVisible(0);

		Column egnQty = new Column();
		egnQty.setModel("EGN_TBL_DTL.QTY");
		// A distinct name is needed because the options, the value-column spec, the
		// omitted-condition list and the load-row listener all refer to EGN_QTY.
		egnQty.setColumnName("EGN_QTY");

		Column specId = new Column();
		specId.setVisible(0);
		specId.setModel("SPEC.SPEC_ID");

		Column specCode = new Column();
		specCode.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" }, "SPEC_CODE", true));
		specCode.setVisible(0);
		specCode.setModel("SPEC.SPEC_CODE");

		Column specNum = new Column();
		specNum.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		specNum.setVisible(0);
		specNum.setModel("SPEC.SPEC_NUM");

		Column specName = new Column();
		specName.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" }, "SPEC_NAME", true));
		specName.setModel("SPEC.SPEC_NAME");

		// 库存数量
		Column qty = new Column();
		qty.setModel("WAREH_AST_PG.QTY");

		// 总和
		Column ttl = new Column();
		// Same model as qty, but renamed TTL_QTY and given a sum aggregate over QTY. The footer
		// text field shows this total.
		ttl.setModel("WAREH_AST_PG.QTY");
		ttl.setVisible(0);
		ttl.setAgg(new AggDescriptor(null, "QTY", new SumAggOperator()));
		ttl.setCalcType(2);
		ttl.setColumnName("TTL_QTY");

		// Every column name used later by prepared, the tree key specs, the footer field and the
		// listener must be one of these or one added by the extender. Otherwise hasColumn returns
		// null, or getColumn fails.
		dataSet.setColumns(new Column[] { unitCode, unitName, vendeeCode,
				warehId, warehNum, warehName, prodClsId, prodClsCode, prodName,
				brandId, brandName, prodCat, 
				yearVal, season, seasonDesc
		, colorId, colorCode, colorName, edition
				, editionDesc, egnStr, satId, satNum, satName, unitQty,
				specId, specCode, specNum, specName, stkType, stkTypeDesc, docType, docUnitId, docNum, qty, ttl,egnQty,
		});
		// </BuildField>

		dataSet.open();

		// Sized in rows, not pixels: a row height of 20 gives a preferred size of 800 by 340.
		listTablePane.setPreferredSize(new Dimension(listTable
				.getRowHeight() * 40, listTable.getRowHeight() * 17));

		setTitle(DataModel.getDefault().getCaption("WAREH_AST_PG"));

		// <editor-fold defaultstate="collapsed" desc=" CustomPanel ">
		GridBagLayout lay = new GridBagLayout();
		// Columns of width 5 on each side and a row of height 5 below leave a margin around the
		// check-box panel.
		lay.columnWidths = new int[] {5, 0, 5};
		lay.rowHeights = new int[] {0, 5};
		filterModePanel.setLayout(lay);

		checkPanel = new JPanel();
		GridBagLayout layCheck = new GridBagLayout();
		layCheck.rowHeights = new int[] {0, 5, 0};
		checkPanel.setLayout(layCheck);
		filterModePanel.add(checkPanel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		companyCheck = new JCheckBox();
		// Each unit-type box has its own listener class, but every one of them calls
		// applyUnitTypeFilter. The company and lower-unit boxes share one class.
		companyCheck.addActionListener(new LowerUnitCheckActionListener());
		checkPanel.add(companyCheck, new GridBagConstraints(0, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// Starting with company selected makes the first applyUnitTypeFilter produce unit type WH.
		companyCheck.setSelected(true);
		companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));

		lowerUnitCheck = new JCheckBox();
		lowerUnitCheck.addActionListener(new LowerUnitCheckActionListener());
		checkPanel.add(lowerUnitCheck, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));

		warehouseMonitoredCheck = new JCheckBox();
		warehouseMonitoredCheck
				.addActionListener(new WarehouseMoniteredCheckActionListener());
		checkPanel.add(warehouseMonitoredCheck, new GridBagConstraints(0, 2, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		warehouseMonitoredCheck.setText(DataModel.getDefault().getCaption(
				"MTRD_WAREH"));

		fiscalWarehouseCheck = new JCheckBox();
		fiscalWarehouseCheck
				.addActionListener(new FiscalWarehouseCheckActionListener());
		fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption(
				"FISCAL_WAREHOUSE"));
		checkPanel.add(fiscalWarehouseCheck, new GridBagConstraints(1, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// The listener is registered before the tree is attached to dataSet, so rows loaded
		// through it get EGN_QTY filled in.
		treeDataSet = new TdDataSet();
		treeDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
		treeDataSet.setDataSet(dataSet);
		listTable.setDataSet(treeDataSet);
		newButton.setVisible(false);
		deleteButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		// Hides the toolbar component placed right after the refresh button, counted by index.
		int index = mainToolBar.getComponentIndex(refreshButton);
		mainToolBar.getComponent(index + 1).setVisible(false);

		summaryCheck = new JCheckBox();
		summaryCheck.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("INFO_OF"), DataModel.getDefault().getCaption(
				"SUMMARY")));
		summaryCheck.setSelected(false);
		summaryCheck.addActionListener(new SummaryCheckActionListener());
		mainToolBar.add(summaryCheck);
		// The footer starts hidden; summaryCheck toggles it without reloading data.
		listFooterPanel.setVisible(false);

		GridBagLayout lay1 = new GridBagLayout();
		lay1.rowHeights = new int[] {0, 5};
		lay1.columnWidths = new int[] {5, 0, 0, 500};
		listFooterPanel.setLayout(lay1);
		listFooterPanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("INFO_OF"), DataModel
						.getDefault().getCaption("SUMMARY")), 0, 0, null, null));

		sumLabel = new JLabel();
		sumLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel(
				"ADD_UP_OF"), DataModel.getDefault().getCaption(
				"WAREH_AST_PG.QTY")));
		listFooterPanel.add(sumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		totalQtyField = new JdbTextField();
		totalQtyField.setEditable(false);
		totalQtyField.setColumns(12);
		totalQtyField.setDataSet(dataSet);
		// Bound to the aggregate column, so the field shows the sum of QTY and not the current
		// row's value.
		totalQtyField.setColumnName("TTL_QTY");
		listFooterPanel.add(totalQtyField, new GridBagConstraints(2, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		lowerPanel = new JPanel();
		lowerPanel.setLayout(new BorderLayout());
		filterModePanel.add(lowerPanel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// </editor-fold>
	}

	// / @FormInitEnd
	protected Object prepareData() throws Exception {
		entityClass = AssortedStock.class;

		// Slot layout shared with prepared, which reads the same indexes: 0-4 and 8-10 are lookup
		// record sets, and 5-7 are spec expansion values, captions and the default spec number.
		// Changing an index here needs the same change there.
		Object obj[] = new Object[11];
		obj[0] = ColorHelper.getRecordSet();
		obj[1] = SpecHelper.getRecordSet();
		obj[2] = SysCodeHelper.getRecordSet("SEASON");
		obj[3] = SysCodeHelper.getRecordSet("DOC_TYPE");
		obj[4] = SysCodeHelper.getRecordSet("STK_TYPE");
		obj[5] = SpecHelper.getSpecValues();
		obj[6] = SpecHelper.getSpecCaptions();
		obj[7] = SpecHelper.getDefaultSpecNumber();
		obj[8] = SysCodeHelper.getRecordSet("EDITION");
		obj[9] = BrandHelper.getRecordSet();
		obj[10] = SatHelper.getRecordSet();

		// 禁止过滤和排序的项
		omitConditionItems = new String[] {"EGN_QTY",};
		// Shares the same array, so EGN_QTY is excluded from both filtering and sorting.
		omitSortItems = omitConditionItems;

		// 判断显示模式
		displayMode = new PatternedCodeTable(SysParameterHelper
				.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(
				new String[] {"STK"}, null);

		// Covers both an absent parameter and a missing STK entry.
		if (displayMode == null) {
			// 未配置
			displayMode = "";
		}

		queryPropertyFields = SysParameterHelper
				.getValue("STOCK_QUERY_PROPERTY_FIELDS");

		return obj;
	}

	/**
	 * Prepared.
	 * 
	 * @param result
	 *            the result
	 * @throws Exception
	 *             the exception
	 */
	protected void prepared(Object result) throws Exception {
		// Casts assume the slot types written by prepareData; a wrong index throws
		// ClassCastException.
		Object obj[] = (Object[]) result;
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) obj[0]);
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) obj[1]);
		DataSetHelper.loadFromRecordSet(seasonDataSet, (RecordSet) obj[2]);
		// docTypeDataSet is loaded here even though no column in this frame uses it as a pick
		// list.
		DataSetHelper.loadFromRecordSet(docTypeDataSet, (RecordSet) obj[3]);
		RecordSet types = (RecordSet) obj[4];
		DataSetHelper.loadFromRecordSet(stkTypeDataSet, types);
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) obj[8]);
		DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) obj[10]);
		
		DataSetHelper.loadFromRecordSet(brandDataSet, (RecordSet) obj[9]);
		// Example: "X=1;PROD_CLS=COLOR+PROD_CAT_ID@12{a}" gives prodClsParam
		// "COLOR+PROD_CAT_ID@12{a}". If several PROD_CLS groups appear, the last one wins.
		if (queryPropertyFields != null && queryPropertyFields.length() > 0) {
			// 检索属性字段

			String[] fieldGroups = queryPropertyFields.split(";");

			for (String group : fieldGroups) {
				String fields[] = group.split("=");
				// Groups without '=' are skipped. For "PROD_CLS=A=B" only A is kept, because split
				// returns three parts.
				if (fields.length >= 2) {
					if (fields[0].equalsIgnoreCase("PROD_CLS")) {
						// 产品特征字段
						prodClsParam = fields[1];
					}
				}
			}
		}
		// Base columns that go with each product key. Appended rather than set, so the extender
		// can add to the same buffer.
		extraColumnNames.append("PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;BRAND_ID;BRAND_NAME;YEAR_VAL;SEASON;SEASON_DESC");
		// Only runs when a PROD_CLS group was configured; the extender may add columns to dataSet
		// and names to extraColumnNames.
		if (prodClsParam != null && prodClsParam.length() > 0) {
			DocProductClassColumnsExtender.extend(prodClsParam, dataSet,
					extraColumnNames, "PROD_CAT_NAME");
		}

		listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		listTable.setHeaderFixedLineCount(SpecHelper
				.getSpecHeaderFixedLineCount());
		listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// With mode N or B the sales-level name column is shown; any other value, including the
		// empty default, leaves it hidden.
		boolean salesLevel = displayMode.equalsIgnoreCase("N")
				|| displayMode.equalsIgnoreCase("B");
		if (salesLevel) {
			dataSet.getColumn("SAT_NAME").setVisible(1);
		}
		// s is true for every mode except N, which makes the value spec "EGN_QTY=#S"; mode N gives
		// "EGN_QTY=S".
		boolean s = !displayMode.equalsIgnoreCase("N");
		// The product entry is built from extraColumnNames at this point, so the extender must
		// already have run. SPEC_NUM is the key that setExpandedKeyName marks below.
		treeDataSet.setKeyColumns(new String[] {
				"WAREH_NUM=UNIT_CODE;UNIT_NAME;WAREH_ID;WAREH_NAME",
				"PROD_CLS_CODE:*="+extraColumnNames.toString(),
				"COLOR_CODE=COLOR_ID;COLOR_NAME",
				"EDITION=EDITION_DESC",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME","STK_TYPE=STK_TYPE_DESC", "*=QTY"});
		treeDataSet.setValueColumns(new String[] {"EGN_QTY="+(s?"#":"")+"S"});
		treeDataSet.setEnabledValueColumns(new String[] {"EGN_QTY"});
		// Slots 5-7 come from SpecHelper. They are typed by cast only, so they must be a list, a
		// map and a Variant.
		treeDataSet.setExpandedKeyValues((ArrayList) obj[5]);
		treeDataSet.setExpandedKeyCaptions((HashMap) obj[6]);
		treeDataSet.setExpandedKeyName("SPEC_NUM");
		treeDataSet.setDefaultExpandedKeyValue((Variant) obj[7]);

		// Runs when the filter panel builds its data set. It removes the OH code from the
		// stock-type pick list offered in the filter, if that column is present.
		dataSetFilterPanel.adjuster = new DataSetFilterPanel.Adjuster() {
			public void adjust(DataSet ds) {
				Column stkColumn = ds.hasColumn("STK_TYPE$DESC");
				if (stkColumn != null) {
					DataSet stkDsInFilter = stkColumn.getPickList()
							.getPickListDataSet();
					// Walks backward so deleting a row does not shift the rows still to be
					// visited.
					for (int i = stkDsInFilter.rowCount() - 1; i >= 0; i--) {
						stkDsInFilter.goToRow(i);
						if (stkDsInFilter.getString("CODE").equals("OH")) {
							stkDsInFilter.deleteRow();
						}
					}
				}
			}
		};
		// The adjuster is installed first so it applies when the filter is adjusted. The unit-type
		// variables are then set from the current check boxes, so the first query matches the
		// boxes.
		dataSetFilterPanel.adjustFilter();
		dataSetFilterPanel.getVariables().put("PRIV_VENDEE",
				"WAREHOUSE_AST_PENDING_VIEW");
		dataSetFilterPanel.getVariables().put("PRIV_WAREH",
				"WAREHOUSE_AST_PENDING_VIEW");
		applyUnitTypeFilter();

		if (prodClsParam != null && prodClsParam.length() > 0) {
			// 配置了需要检索的产品分类属性字段

			String[] lineStrs = prodClsParam.split("\\+");
			for (String lineStr : lineStrs) {
				String fieldName = lineStr;
				if (fieldName.startsWith("PROD_CAT_ID@")) {
					// (含有分类)
					int parenPos;
					// The category id ends at '{' only when both braces are present.
					// "PROD_CAT_ID@12{a}" gives 12, and "PROD_CAT_ID@7" gives 7 because the end is
					// the string length.
					if (fieldName.contains("{")
							&& fieldName.contains("}")) {
						parenPos = fieldName.indexOf("{");
					} else {
						parenPos = fieldName.length();
					}
					// A non-numeric id makes parseInt throw NumberFormatException, which aborts
					// prepared.
					int prodCatId = Integer.parseInt(fieldName.substring(
							fieldName.indexOf("@") + 1, parenPos));

					// 列名
					fieldName = "PROD_CAT_ID_" + prodCatId;

				}
				// The lookup uses the derived name. When found, a pick-list column whose single
				// destination is that name takes its place, so the visible description column is
				// shown instead of the id.
				Column column = dataSet.hasColumn(fieldName);
				if (column != null) {
					// 配置的属性是产品相关字段
					for (int i = 0; i < dataSet.getColumnCount(); i++) {
						// 查注册列，该列对应的下拉表需要返回字段名
						Column column2 = dataSet.getColumn(i);
						// If several pick-list columns write to this field, the last one found
						// wins.
						if (column2.getPickList() != null
								&& column2.getPickList()
										.getDestinationColumns().length == 1
								&& column2.getPickList()
										.getDestinationColumns()[0]
										.equals(fieldName)) {
							// 只有一个返回字段
							column = column2;
						}
					}
					// The column is made visible only when the field exists in dataSet; unknown
					// names are ignored.
					column.setVisible(1);
				}
			}
		}

	}

	// / @EventHandlerBegin
	private class WarehouseMoniteredCheckActionListener implements
			ActionListener {
		public void actionPerformed(ActionEvent ae) {
			applyUnitTypeFilter();
		}
	}

	private class FiscalWarehouseCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			applyUnitTypeFilter();
		}
	}

	private class LowerUnitCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			applyUnitTypeFilter();
		}
	}

	private class SummaryCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			// Toggles the current visibility, so the footer follows the check box only while the
			// two stay in step, starting from hidden and unchecked.
			listFooterPanel.setVisible(!listFooterPanel.isVisible());
		}
	}

	// / @EventHandlerEnd

	private void applyUnitTypeFilter() {
		// Builds a ';'-joined list from the checked boxes: company plus fiscal gives "WH;SW", and
		// all three give "WH;MW;SW". The lower-unit box is not part of this list.
		String unitType = "";
		if (companyCheck.isSelected()) {
			if (unitType.length() > 0)
				unitType += ';';

			unitType += "WH";
		}
		if (warehouseMonitoredCheck.isSelected()) {
			if (unitType.length() > 0)
				unitType += ';';
			unitType += "MW";
		}
		if (fiscalWarehouseCheck.isSelected()) {
			if (unitType.length() > 0)
				unitType += ';';
			unitType += "SW";
		}
		// With no unit-type box checked, the company type WH is used.
		if (unitType.length() == 0) {
			unitType = "WH";
		}

		// Lower-unit mode clears UNIT_TYPE and passes the list as selectable types, adding VE to
		// the visible types: with only company checked, VISIBLE_UNIT_TYPE is "VE;WH".
		if (lowerUnitCheck.isSelected()) {
			dataSetFilterPanel.setSchema("LOWER");
			dataSetFilterPanel.getVariables().put("UNIT_TYPE", null);
			dataSetFilterPanel.getVariables().put("MODE", "L");
			dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE",
					"VE".concat(";").concat(unitType));
			dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE",
					unitType);
		} else {
			// Normal mode passes the list as UNIT_TYPE and clears the two lower-mode variables, so
			// values left by lower mode do not carry over.
			dataSetFilterPanel.setSchema("NORMAL");
			dataSetFilterPanel.getVariables().put("MODE", "O");
			dataSetFilterPanel.getVariables().put("UNIT_TYPE", unitType);
			dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", null);
			dataSetFilterPanel.getVariables()
					.put("SELECTABLE_UNIT_TYPE", null);
		}
	}

	// / @PermissionBegin VARS
	/**
	 * Check privileges.
	 * 
	 * @throws Exception
	 *             the exception
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder permitBatches = new VariantHolder();

		// Viewing needs WAREHOUSE_AST_PENDING_VIEW, checked with Global.UNKNOWN_ID. The other
		// three rights are forced off whatever the result.
		this.canView = SysUserPaHelper.validate(null,
				"WAREHOUSE_AST_PENDING_VIEW", Global.UNKNOWN_ID, permitBatches);

		// 此界面不允许修改数据
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;
	}

	// / @PermissionEnd VARS

	protected Object listEntity(Object obj) throws Exception {
		// With nothing checked, company is selected, so the mask below is never zero.
		if (!(companyCheck.isSelected() || lowerUnitCheck.isSelected()
				|| warehouseMonitoredCheck.isSelected() || fiscalWarehouseCheck
				.isSelected())) {
			// 未定选定，默认选择公司
			companyCheck.setSelected(true);
		}

		// One bit per box: company 1, lower unit 2, monitored 4, fiscal 8. Company plus monitored
		// sends 5, and all four send 15.
		int unitTypes = 0;
		if (companyCheck.isSelected()) {
			unitTypes |= 1;
		}
		if (lowerUnitCheck.isSelected()) {
			unitTypes |= 1 << 1;
		}
		if (warehouseMonitoredCheck.isSelected()) {
			unitTypes |= 1 << 2;
		}
		if (fiscalWarehouseCheck.isSelected()) {
			unitTypes |= 1 << 3;
		}

		VariantHolder vhResult = new VariantHolder();
		// Pre-seeded with an empty record set before the remote call.
		vhResult.value = new TransientRecordSet();
		VariantHolder vhMessage = new VariantHolder();

		// A new stub is created on the current session for each list call.
		AssortedStockPending assorted = new RMIProxy(
				Consumer.getDefaultConsumer().getSession())
				.newStub(AssortedStockPending.class);

		// A false return turns the server's message into a RemoteException, so the framework sees
		// a failed load rather than an empty list.
		if (!assorted.list(unitTypes, obj, vhResult, vhMessage)) {

			throw new RemoteException((String) vhMessage.value);
		}

		return vhResult.value;
	}

	protected void prepareConditions() {
		// 仓库、单位、产品条件值经用户选择
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"WAREH_NUM", "UNIT_CODE", "PROD_CLS_CODE" },
				new ConditionValuePickable() {
					// Opens the selection dialog that matches the condition name. Several chosen
					// records give a String array, and one record gives a single String.
					public boolean pick(ConditionItem conditionItem,
							VariantHolder<Object> selectedValue) {

						Object value = null;
						if (conditionItem.name.equals("WAREH_NUM")) {
							RecordSet rs;
							// Warehouses are picked among units of type WH under the session's
							// OWNER_ID, limited by the same view privilege code as the list.
							if ((rs = SysOwnerUnitSelectDialog.select(
									WarehouseAstPendingFrame.this, (BigDecimal) Consumer.getDefaultConsumer()
											.getEnv("OWNER_ID"), "WH", null,
									true, true, "WAREHOUSE_AST_PENDING_VIEW")) != null) {

								if (rs.recordCount() > 1) {
									value = new String[rs.recordCount()];
									for (int i = 0; i < rs.recordCount(); i++) {
										((String[]) value)[i] = rs.getRecord(i)
												.getField("UNIT_NUM")
												.getString();
									}
								} else {

									value = rs.getRecord(0).getField("UNIT_NUM")
											.getString();
								}
							}
						} else if (conditionItem.name.equals("UNIT_CODE")) {
							RecordSet rs;
							if ((rs = SysUnitSelectDialog.select(
									WarehouseAstPendingFrame.this, null, true,
									false)) != null) {
								if (rs.recordCount() > 1) {
									value = new String[rs.recordCount()];
									for (int i = 0; i < rs.recordCount(); i++) {
										((String[]) value)[i] = rs.getRecord(i)
												.getField("UNIT_CODE")
												.getString();
									}
								} else {
									value = rs.getRecord(0).getField(
											"UNIT_CODE").getString();
								}
							}
						} else if (conditionItem.name.equals("PROD_CLS_CODE")) {
							RecordSet rs;
							if ((rs = ProductClassSelectDialog.select(
									WarehouseAstPendingFrame.this, null, true,
									false)) != null) {
								if (rs.recordCount() > 1) {
									value = new String[rs.recordCount()];
									for (int i = 0; i < rs.recordCount(); i++) {
										((String[]) value)[i] = rs.getRecord(i)
												.getField("PROD_CLS_CODE")
												.getString();
									}
								} else {
									value = rs.getRecord(0).getField(
											"PROD_CLS_CODE").getString();
								}
							}
						}
						// A cancelled dialog, or a condition name not handled above, leaves value
						// null and reports that nothing was picked.
						if (value != null) {
							selectedValue.value = value;
							return true;
						} else {
							return false;
						}
					}

				});
	}

	/**
	 * Called for each row the tree data set loads.
	 */
	private class BxiTdDataSetLoadRowListener implements LoadRowListener {
		public void loadRow(int aRow, ReadWriteRow row) {
			// Expands the row's EGN_STR into the EGN_QTY column of the same row through
			// SpecHelper.
			SpecHelper.fillInEigenString(row.getString("EGN_STR"), row,
					"EGN_QTY", true);
		}
	}
}
