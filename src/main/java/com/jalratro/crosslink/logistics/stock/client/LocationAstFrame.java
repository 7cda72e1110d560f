/*
 * A read-only stock query frame that lists AssortedStock location rows from the server and
 * reshapes them through a TdDataSet so spec values spread across the grid as columns. It also
 * shows a toggleable side list of pending documents for the selected row. The constructor lays out
 * the grid, the filter checkboxes and a summary footer. prepareData then fetches lookup record
 * sets and system parameters, prepared loads them and configures the reshaping, and listEntity
 * fetches the rows. The company, lower-unit, monitored-warehouse and fiscal-warehouse checkboxes
 * drive both the mode bitmask sent to the server and the variables of the inherited filter panel.
 */
package com.jalratro.crosslink.logistics.stock.client;

import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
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
import com.jalratro.crosslink.logistics.stock.intf.AssortedStock;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SatHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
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
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.util.PatternedCodeTable;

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
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

public class LocationAstFrame extends SingleDataSetFrame {

	/**
	 * Toggles the pending side panel. It is kept as a field because pendingButton is bound to this
	 * one instance.
	 */
	private LocationAstFrame.PendingAction pendingAction =
		new LocationAstFrame.PendingAction();
	/**
	 * Reads the pending rows for the current grid row. Java runs field initializers in textual
	 * order, so this must stay above recordSetProvider, which receives it.
	 */
	private LocationAstFrame.PendingBean pendingBean = new LocationAstFrame.PendingBean();
	/**
	 * Supplies pendingDataSet through pendingBean using the frame's worker. prepared enables it
	 * only after the lookup data sets are loaded.
	 */
	private RecordSetProvider recordSetProvider = new RecordSetProvider(pendingBean, worker);
	private JCheckBox fiscalWarehouseCheck;
	private JPanel filterSubPanel;
	private JCheckBox companyCheck;
	private JCheckBox lowerUnitCheck;
	private JCheckBox warehouseMonitoredCheck;
	private JButton pendingButton;
	private JPanel inletStatusPanel;
	private JLabel rowCountTitleLabel;
	private JLabel rowCountLabel;
	private TableScrollPane inletScrollPane;
	private JdbTable pendingTable;

	private TdDataSet tdDataSet;
	private StorageDataSet brandDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet docTypeDataSet;
	private StorageDataSet stkTypeDataSet;
	private StorageDataSet pendingDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet satDataSet;
	private StorageDataSet prodCatDataSet;
	private StorageDataSet seasonDataSet;
	private JCheckBox summaryCheck;
	private JCheckBox bulkSatCheck;
	private JLabel stkOnHandTitleLabel;
	private JdbTextField ttlStkOnHandField;
	private JLabel qtyExpdTitleLabel;
	private JdbTextField ttlQtyExpdField;
	private JLabel qtyCmtdTitleLabel;
	private JdbTextField ttlQtyCmtdField;

	/**
	 * Set from the ASSORTED_STOCK_UNIT_VISIBLE parameter. When false, prepared hides the BXI_UNIT
	 * code and name columns.
	 */
	private boolean assortedUnitVisible = false;
	/**
	 * The STK entry of PRODUCT_BXI_DISPLAY_MODE, or "" when that entry is absent. It is never
	 * null, so the equalsIgnoreCase calls in prepared are safe to make. "N" or "B" shows SAT_NAME,
	 * and "N" alone drops the "#" from the QTY value spec.
	 */
	private String bxiDisplayMode = "";
	/**
	 * A raw ";"-separated list of NAME=VALUE pairs. prepared reads only its PROD_CLS entry, into
	 * prodClsFilter.
	 */
	private String stockQueryProperty;
	/**
	 * A "+"-separated list of extra product-class column names taken from stockQueryProperty. It
	 * is null when no PROD_CLS entry exists.
	 */
	private String prodClsFilter;
	/**
	 * The ";"-joined columns attached to the PROD_CLS_CODE key of tdDataSet. prepared appends the
	 * base list, and DocProductClassColumnsExtender may append more, before the key spec is built
	 * from it.
	 */
	private StringBuffer headerFieldList = new StringBuffer();

	//Construct the frame
	public LocationAstFrame() {
		// Gives an initial size before layout. The pack call at the end then resizes the frame to
		// its components' preferred sizes.
		setBounds(0, 0, 800, 600);

		// A failure while building is only printed. The frame is still packed and returned,
		// possibly with part of its components missing.
		try  {
			buildComponents();
		} catch(Exception e) {
			e.printStackTrace();
		}

		pack();
	}

	/**
	 * Defines the grid and pending columns and their pick lists, then wires the extra panels and
	 * checkboxes into the inherited layout. Every pick list points at a lookup data set that stays
	 * empty until prepared loads it.
	 */
	private void buildComponents() throws Exception {
		// data set
		brandDataSet = new StorageDataSet();
		colorDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		docTypeDataSet = new StorageDataSet();
		stkTypeDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		seasonDataSet = new StorageDataSet();
		satDataSet = new StorageDataSet();
		prodCatDataSet = new StorageDataSet();
		// Columns are bound by model name. Many are id columns hidden with setVisible(0) whose
		// display partner is filled by a pick list or by the load-row listener.
		Column column1 = new Column();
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
		column4.setModel("LOC_AST.WAREH_ID");
		Column column5 = new Column();
		column5.setModel("WAREH.WAREH_NUM");
		Column column6 = new Column();
		column6.setModel("WAREH.WAREH_NAME");
		Column column7 = new Column();
		column7.setVisible(0);
		column7.setModel("LOC_AST.LOC_ID");
		Column column8 = new Column();
		column8.setModel("WAREH_LOC.LOC_NUM");
		Column column9 = new Column();
		column9.setModel("WAREH_LOC.LOC_NAME");
		column9.setVisible(0);
		Column column10 = new Column();
		column10.setVisible(0);
		column10.setModel("LOC_AST.PROD_CLS_ID");
		Column column11 = new Column();
		column11.setModel("PROD_CLS.PROD_CLS_CODE");
		Column column12 = new Column();
		column12.setModel("PROD_CLS.PROD_NAME");
		Column column13 = new Column();
		column13.setVisible(0);
		column13.setModel("PROD_CAT.PROD_CAT_ID");
		Column column14 = new Column();
		column14.setModel("PROD_CAT.PROD_CAT_NAME");
		// The display name is looked up in prodCatDataSet by matching PROD_CAT_ID. The same
		// pattern repeats for brand, color, edition, season, sat and spec.
		column14.setPickList(new PickListDescriptor(prodCatDataSet, new String[] { "PROD_CAT_ID" }, new String[] { "PROD_CAT_NAME" }, new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
		Column column15 = new Column();
		column15.setVisible(0);
		column15.setModel("PROD_CLS.BRAND_ID");
		Column column16 = new Column();
		column16.setModel("BRAND.BRAND_NAME");
		column16.setPickList(new PickListDescriptor(brandDataSet, new String[] { "BRAND_ID" }, new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" }, "BRAND_NAME", true));
		Column column17 = new Column();
		column17.setVisible(0);
		column17.setModel("COLOR.COLOR_ID");
		Column column18 = new Column();
		column18.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_CODE" }, new String[] { "COLOR_ID" }, "COLOR_CODE", true));
		column18.setModel("COLOR.COLOR_CODE");
		Column column19 = new Column();
		column19.setPickList(new PickListDescriptor(colorDataSet, new String[] { "COLOR_ID" }, new String[] { "COLOR_NAME" }, new String[] { "COLOR_ID" }, "COLOR_NAME", true));
		column19.setModel("COLOR.COLOR_NAME");
		Column column20 = new Column();
		column20.setModel("PROD_CLS.EDITION");
		column20.setVisible(0);
		Column column21 = new Column();
		column21.setModel("SYS_CODE_DESC.EDITION_DESC");
		column21.setPickList(new PickListDescriptor(editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true));
		Column column22 = new Column();
		column22.setModel("PROD_CLS.YEAR_VAL");
		Column column23 = new Column();
		column23.setModel("PROD_CLS.SEASON");
		column23.setVisible(0);
		Column column24 = new Column();
		column24.setCalcType(3);
		column24.setPickList(new PickListDescriptor(seasonDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "SEASON" }, "DESCRIPTION", true));
		column24.setModel("SYS_CODE_DESC.SEASON_DESC");
		Column column25 = new Column();
		column25.setVisible(0);
		column25.setModel("LOC_AST.SAT_ID");
		Column column26 = new Column();
		column26.setModel("SAT.SAT_NUM");
		Column column27 = new Column();
		column27.setModel("SAT.SAT_NAME");
		column27.setPickList(new PickListDescriptor(satDataSet, new String[] { "SAT_ID" }, new String[] { "SAT_NAME" }, new String[] { "SAT_ID" }, "SAT_NAME", true));
		column27.setEditable(false);
		column27.setVisible(0);
		Column column28 = new Column();
		column28.setModel("SPEC.SPEC_ID");
		// Renamed with a BLK_ prefix so these bulk-spec columns do not clash with the SPEC_ID and
		// SPEC_NUM columns used as the expanded key. The load-row listener fills them directly.
		column28.setColumnName("BLK_SPEC_ID");
		column28.setVisible(0);
		Column column29 = new Column();
		column29.setModel("SPEC.SPEC_NUM");
		column29.setColumnName("BLK_SPEC_NUM");
		column29.setVisible(0);
		Column column30 = new Column();
		column30.setModel("SPEC.SPEC_NAME");
		column30.setColumnName("BLK_SPEC_NAME");
		column30.setEditable(false);
		// The destination is BLK_SPEC_ID, the renamed column above, not SPEC_ID.
		column30.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NAME" }, new String[] { "BLK_SPEC_ID" }, "SPEC_NAME", true));
		column30.setVisible(0);
		Column column31 = new Column();
		column31.setModel("BXI_UNIT.BXI_UNIT_CODE");
		Column column32 = new Column();
		column32.setModel("BXI_UNIT.BXI_UNIT_NAME");
		Column column33 = new Column();
		column33.setVisible(0);
		column33.setModel("LOC_AST.UNIT_QTY");
		Column column34 = new Column();
		column34.setVisible(0);
		column34.setModel("LOC_AST.EGN_STR");
		Column column35 = new Column();
		column35.setModel("LOC_AST.STK_ON_HAND");
		Column column36 = new Column();
		column36.setModel("LOC_AST.STK_ON_HAND");
		column36.setVisible(0);
		// A second hidden copy of STK_ON_HAND, renamed TTL_STK_ON_HAND, that carries a sum
		// aggregate over STK_ON_HAND. ttlStkOnHandField is bound to it by that name. The QTY_EXPD
		// and QTY_CMTD copies below follow the same pattern.
		column36.setAgg(new AggDescriptor(null, "STK_ON_HAND", new SumAggOperator()));
		column36.setCalcType(2);
		column36.setColumnName("TTL_STK_ON_HAND");
		Column column37 = new Column();
		column37.setModel("LOC_AST.QTY_EXPD");
		Column column38 = new Column();
		column38.setModel("LOC_AST.QTY_EXPD");
		column38.setVisible(0);
		column38.setAgg(new AggDescriptor(null, "QTY_EXPD", new SumAggOperator()));
		column38.setCalcType(2);
		column38.setColumnName("TTL_QTY_EXPD");
		Column column39 = new Column();
		column39.setModel("LOC_AST.QTY_CMTD");
		Column column40 = new Column();
		column40.setModel("LOC_AST.QTY_CMTD");
		column40.setVisible(0);
		column40.setAgg(new AggDescriptor(null, "QTY_CMTD", new SumAggOperator()));
		column40.setCalcType(2);
		column40.setColumnName("TTL_QTY_CMTD");
		Column column41 = new Column();
		column41.setVisible(0);
		column41.setModel("PROD_CLS.SPEC_ID");
		Column column42 = new Column();
		column42.setCalcType(3);
		column42.setPickList(new PickListDescriptor(specDataSet, new String[] { "SPEC_ID" }, new String[] { "SPEC_NUM" }, new String[] { "SPEC_ID" }, "SPEC_NUM", true));
		column42.setModel("SPEC.SPEC_NUM");
		Column column43 = new Column();
		column43.setModel("EGN_TBL_DTL.QTY");
		// The array order sets the data set's column order, which differs from the creation order.
		// For example, YEAR_VAL and the season columns come right after BRAND_NAME.
		dataSet.setColumns(new Column[] { column1, column2, column3, column4, column5, column6, column7, column8, column9, column10, column11, column12, column13, column14, column15, column16, column22, column23, column24, column17, column18, column19, column20, column21, column25, column26, column27, column31, column32, column33, column28, column29, column30, column34, column41, column42, column35, column36, column37, column38, column39, column40, column43 });
		dataSet.open();
		pendingDataSet = new StorageDataSet();
		// The provider is set before the columns and open, so later refresh calls on
		// pendingDataSet go through pendingBean.
		pendingDataSet.setProvider(recordSetProvider);
		Column column44 = new Column();
		column44.setVisible(0);
		column44.setModel("LOC_STK_PG.STK_TYPE");
		Column column45 = new Column();
		column45.setPickList(new PickListDescriptor(stkTypeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "STK_TYPE" }, "DESCRIPTION", true));
		column45.setModel("SYS_CODE_DESC.STK_TYPE_DESC");
		Column column46 = new Column();
		column46.setVisible(0);
		column46.setModel("LOC_STK_PG.DOC_TYPE");
		Column column47 = new Column();
		column47.setPickList(new PickListDescriptor(docTypeDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "DOC_TYPE" }, "DESCRIPTION", true));
		column47.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
		Column column48 = new Column();
		column48.setVisible(0);
		column48.setModel("LOC_STK_PG.DOC_UNIT_ID");
		Column column49 = new Column();
		column49.setModel("DOC_UNIT.DOC_UNIT_CODE");
		Column column50 = new Column();
		column50.setModel("DOC_UNIT.DOC_UNIT_NAME");
		Column column51 = new Column();
		column51.setModel("LOC_STK_PG.DOC_NUM");
		Column column52 = new Column();
		column52.setVisible(0);
		column52.setModel("SAT.SAT_ID");
		Column column53 = new Column();
		column53.setModel("SAT.SAT_NUM");
		Column column54 = new Column();
		column54.setModel("LOC_AST.UNIT_QTY");
		Column column55 = new Column();
		column55.setModel("LOC_STK_PG.QTY");
		pendingDataSet.setColumns(new Column[] { column44, column45, column46, column47, column48, column49, column50, column51, column52, column53, column54, column55 });
		pendingDataSet.open();

		// The list area is sized in row heights: 40 rows wide by 17 rows tall.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 40,
				listTable.getRowHeight() * 17));
		
		// 主窗体样式设置
		inletPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
		inletPanel.setLayout(new BorderLayout());

		// 框架的标题
		this.setTitle(DataModel.getDefault().getCaption("LOC_AST"));
		
		// 搜索控制面板样式设置
		GridBagLayout gridBagLayout4 = new GridBagLayout();
		// The 5-pixel outer columns and rows act as margins. The checkboxes sit in grid columns 1
		// and 2 of rows 0 and 2, and filterSubPanel sits in row 3.
		gridBagLayout4.columnWidths = new int[] {5, 0, 0, 5};
		gridBagLayout4.rowHeights = new int[] {0, 5, 0, 5};
		filterModePanel.setLayout(gridBagLayout4);
		
		// 本公司封装区
		companyCheck = new JCheckBox();
		// The company checkbox shares the lower-unit listener. All four filter checkboxes simply
		// rebuild the filter variables.
		companyCheck.addActionListener(new LowerUnitCheckActionListener());
		// Company is on by default, so the first updateUnitTypeFilter call yields UNIT_TYPE "WH"
		// in the NORMAL schema.
		companyCheck.setSelected(true);
		filterModePanel.add(companyCheck, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		companyCheck.setText(DataModel.getDefault().getCaption("COMPANY")); // 本公司
		
		// 下级单位
		lowerUnitCheck = new JCheckBox();
		lowerUnitCheck.addActionListener(new LowerUnitCheckActionListener());
		filterModePanel.add(lowerUnitCheck, new GridBagConstraints(2, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT")); // 下级单位
		
		// 待清单按钮
		pendingButton = new JButton();
		pendingButton.setAction(pendingAction);
		// Clears the caption taken from the action, so the toolbar shows the action's icon, and
		// its tooltip on hover.
		pendingButton.setText("");
		mainToolBar.add(pendingButton);
		
		// 待清单统计面板
		inletStatusPanel = new JPanel();
		inletPanel.add(inletStatusPanel, BorderLayout.SOUTH);
		FlowLayout flowLayout1 = new FlowLayout();
		flowLayout1.setAlignment(FlowLayout.RIGHT);
		inletStatusPanel.setLayout(flowLayout1);
		
		// 待清单统计-行数
		rowCountTitleLabel = new JLabel();
		rowCountTitleLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT")); // 行数
		inletStatusPanel.add(rowCountTitleLabel);
		rowCountLabel = new JLabel();
		rowCountLabel.setText("0");
		inletStatusPanel.add(rowCountLabel);
		
		// 待清单滚动区
		inletScrollPane = new TableScrollPane();
		inletPanel.add(inletScrollPane);
		pendingTable = new JdbTable();
		pendingTable.setEditable(false);
		pendingTable.setName("pendingTable");
		pendingTable.setDataSet(pendingDataSet);
		inletScrollPane.setPreferredSize(new Dimension(pendingTable.getRowHeight() * 5,
				pendingTable.getRowHeight() * 17));
		inletScrollPane.setViewportView(pendingTable);
		
		
		// The list table shows tdDataSet rather than dataSet itself. The listener is added before
		// setDataSet so every row it loads passes through BxiTdDataSetLoadRowListener.
		tdDataSet = new TdDataSet();
		tdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
		tdDataSet.setDataSet(dataSet);
		listTable.setDataSet(tdDataSet);
		
		newButton.setVisible(false);
		deleteButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		// Hides the toolbar component that immediately follows the refresh button, together with
		// the new, delete, save and cancel buttons.
		mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton) + 1).setVisible(false);
		
		// 监控仓单选
		warehouseMonitoredCheck = new JCheckBox();
		warehouseMonitoredCheck.addActionListener(new WarehouseMoniteredCheckActionListener());
		filterModePanel.add(warehouseMonitoredCheck, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		warehouseMonitoredCheck.setText(DataModel.getDefault().getCaption("MTRD_WAREH"));
		
		fiscalWarehouseCheck = new JCheckBox();
		fiscalWarehouseCheck.addActionListener(new FiscalWarehouseCheckActionListener());
		fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption("FISCAL_WAREHOUSE"));
		filterModePanel.add(fiscalWarehouseCheck, new GridBagConstraints(2, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// An empty BorderLayout panel placed in row 3 of the filter mode panel, with vertical
		// weight 1.0.
		filterSubPanel = new JPanel();
		filterSubPanel.setLayout(new BorderLayout());
		filterModePanel.add(filterSubPanel, new GridBagConstraints(1, 3, 1, 1, 0.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
		bulkSatCheck = new JCheckBox();
		bulkSatCheck.setText(DataModel.getDefault().getCaption("BULK_SAT")); // 散捆
		bulkSatCheck.addActionListener(new BulkSatCheckActionListener());
		mainToolBar.add(bulkSatCheck);
		mainToolBar.addSeparator();
		
		summaryCheck = new JCheckBox();
		summaryCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
				DataModel.getDefault().getCaption("SUMMARY")));
		// Starts unselected to match the hidden footer. The listener toggles visibility rather
		// than reading the selection, so the two only stay in step while nothing else shows or
		// hides the footer.
		summaryCheck.setSelected(false);
		summaryCheck.addActionListener(new SummaryCheckActionListener());
		mainToolBar.add(summaryCheck);
		
		// Hidden until summaryCheck is ticked.
		listFooterPanel.setVisible(false);
		GridBagLayout gridBagLayout3 = new GridBagLayout();
		// Ten columns: 5-pixel gaps at 0, 3 and 6, label/field pairs at 1–2, 4–5 and 7–8, and a
		// 150-pixel tail at 9.
		gridBagLayout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 150};
		gridBagLayout3.rowHeights = new int[] { 0, 5};
		listFooterPanel.setLayout(gridBagLayout3);
		listFooterPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"),
				DataModel.getDefault().getCaption("SUMMARY")), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		
		stkOnHandTitleLabel = new JLabel();
		stkOnHandTitleLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
				DataModel.getDefault().getCaption("LOC_AST.STK_ON_HAND")));
		listFooterPanel.add(stkOnHandTitleLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlStkOnHandField = new JdbTextField();
		ttlStkOnHandField.setEditable(false);
		ttlStkOnHandField.setColumns(12);
		ttlStkOnHandField.setDataSet(dataSet);
		// Bound to dataSet, not tdDataSet, so the total reflects the sum aggregate on the
		// underlying rows.
		ttlStkOnHandField.setColumnName("TTL_STK_ON_HAND");
		listFooterPanel.add(ttlStkOnHandField, new GridBagConstraints(2, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		qtyExpdTitleLabel = new JLabel();
		qtyExpdTitleLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
				DataModel.getDefault().getCaption("LOC_AST.QTY_EXPD")));
		listFooterPanel.add(qtyExpdTitleLabel, new GridBagConstraints(4, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlQtyExpdField = new JdbTextField();
		ttlQtyExpdField.setEditable(false);
		ttlQtyExpdField.setColumns(12);
		ttlQtyExpdField.setDataSet(dataSet);
		ttlQtyExpdField.setColumnName("TTL_QTY_EXPD");
		listFooterPanel.add(ttlQtyExpdField, new GridBagConstraints(5, 0, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		qtyCmtdTitleLabel = new JLabel();
		qtyCmtdTitleLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"),
				DataModel.getDefault().getCaption("LOC_AST.QTY_CMTD")));
		listFooterPanel.add(qtyCmtdTitleLabel, new GridBagConstraints(7, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlQtyCmtdField = new JdbTextField();
		ttlQtyCmtdField.setEditable(false);
		ttlQtyCmtdField.setColumns(12);
		ttlQtyCmtdField.setDataSet(dataSet);
		ttlQtyCmtdField.setColumnName("TTL_QTY_CMTD");
		listFooterPanel.add(ttlQtyCmtdField, new GridBagConstraints(8, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Gathers everything prepared needs into a 12-slot array. Slots 5–7 hold spec values, spec
	 * captions and the default spec number, and every other slot holds a RecordSet. prepared reads
	 * them back by index, so the two methods must keep the same slot numbers.
	 */
	protected Object prepareData() throws Exception {
		entityClass = AssortedStock.class;
		// Slots: 0 color, 1 spec, 2 season, 3 document type, 4 stock type, 5 spec values, 6 spec
		// captions, 7 default spec number, 8 edition, 9 brand, 10 sat, 11 product category.
		Object[] data = new Object[12];
		
		//读取色品数据集
		RecordSet colorRecordSet = ColorHelper.getRecordSet();
		data[0] = colorRecordSet;		
		
		// 读取规格数据集
		RecordSet specRecordSet = SpecHelper.getRecordSet();
		data[1] = specRecordSet;	
				
		//读取季节字典数据集
		RecordSet seasonRecordSet = SysCodeHelper.getRecordSet("SEASON");
		data[2] = seasonRecordSet;
				
		//读取单据类型字典数据集
		RecordSet docRecordSet = SysCodeHelper.getRecordSet("DOC_TYPE");
		data[3] = docRecordSet;
				
		//读取库存类型字典数据集
		RecordSet stkTypeRecordSet = SysCodeHelper.getRecordSet("STK_TYPE");
		data[4] = stkTypeRecordSet;
				
		// 读取矩阵规格数据集
		ArrayList<Variant> specValues = SpecHelper.getSpecValues();
		data[5] = specValues;
				
		// 读取规格标题
		HashMap<Variant, String> specCaptions = SpecHelper.getSpecCaptions();
		data[6] = specCaptions;
				
		//读取默认规格编号
		Variant defaultSpecNumber = SpecHelper.getDefaultSpecNumber();
		data[7] = defaultSpecNumber;
		
		//读取版本字典数据集
		RecordSet editionRecordSet = SysCodeHelper.getRecordSet("EDITION");
		data[8] = editionRecordSet;

		//读取品牌数据集
		RecordSet brandRecordSet = BrandHelper.getRecordSet();
		data[9] = brandRecordSet;
		
		//读取等级数据集
		RecordSet satRecordSet = SatHelper.getRecordSet();
		data[10] = satRecordSet;
		
		// 读取类别数据集
		RecordSet prodCatRecordSet = ProductCategoryHelper.getRecordSet();
		data[11] = prodCatRecordSet;

		//设置不需要初始化查询条件的字段
		omitConditionItems = new String[] { "QTY" };
		// Sorting reuses the same array, so QTY is left out of both the condition items and the
		// sort items.
		omitSortItems = omitConditionItems;
		
		// Assigns frame fields as a side effect. prepared relies on these three values having been
		// read here first.
		assortedUnitVisible = BoolStr.getBoolean(
				SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_VISIBLE"));
		
		// Picks the STK entry from the patterned parameter value.
		bxiDisplayMode = new PatternedCodeTable(SysParameterHelper.getValue(
				"PRODUCT_BXI_DISPLAY_MODE")).get(new String[] { "STK" }, null);
		// Normalises a missing entry to "" so later string comparisons never see null.
		if (bxiDisplayMode == null)
			bxiDisplayMode = "";
		
		stockQueryProperty = SysParameterHelper.getValue("STOCK_QUERY_PROPERTY_FIELDS");
		
		return data;
	}

	protected void prepared(Object parameter) throws Exception {
		// Expects the array built by prepareData. Slots 5–7 are used further down for the expanded
		// spec key.
		Object[] data = (Object[]) parameter;
		
		// 加载色品数据集
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) data[0]);
		
		// 加载规格数据集
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) data[1]);
				
		//加载季节字典数据集
		DataSetHelper.loadFromRecordSet(seasonDataSet, (RecordSet) data[2]);
				
		//加载单据类型字典数据集
		DataSetHelper.loadFromRecordSet(docTypeDataSet, (RecordSet) data[3]);
				
		//加载库存类型字典数据集
		DataSetHelper.loadFromRecordSet(stkTypeDataSet, (RecordSet) data[4]);
		
		//加载版本字典数据集
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) data[8]);
		
		//加载等级数据集
		DataSetHelper.loadFromRecordSet(satDataSet, (RecordSet) data[10]);
		// 加载类别数据集
		DataSetHelper.loadFromRecordSet(this.prodCatDataSet, (RecordSet) data[11]);
		
        // Example: "PROD_CLS=A+B;X=Y" sets prodClsFilter to "A+B". Entries with no "=" are
        // skipped. Only the text between the first and second "=" is kept. If PROD_CLS appears
        // twice, the last one wins.
        if (stockQueryProperty != null && stockQueryProperty.length() > 0) {
        	String[] properties = stockQueryProperty.split(";");
        	for (String property : properties) {
        		String[] namevalue = property.split("=");
        		if (namevalue.length >= 2) {
        			if (namevalue[0].equalsIgnoreCase("PROD_CLS")) {
        				prodClsFilter = namevalue[1];
        			}
        		}
        	}
        }
		// The base header list for the PROD_CLS_CODE key. It must be complete, including any
		// extender additions, before setKeyColumns reads it below.
		headerFieldList.append("PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;BRAND_ID;BRAND_NAME;"
				+ "YEAR_VAL;SEASON;SEASON_DESC;BXI_UNIT_CODE;BXI_UNIT_NAME;"
				+ "PROD_CAT_ID;PROD_CAT_NAME");
		// Adds the filter's product-class columns to dataSet and to headerFieldList.
		if (prodClsFilter != null && prodClsFilter.length() > 0) {
			DocProductClassColumnsExtender.extend(prodClsFilter, dataSet, headerFieldList, "PROD_CAT_NAME");
		}
		// 明细表规格表头的组织
		listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		listTable
				.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		listTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		
		// SAT_NAME starts hidden and is shown only in display modes "N" and "B".
		if (bxiDisplayMode.equalsIgnoreCase("N")
				|| bxiDisplayMode.equalsIgnoreCase("B")) {
			dataSet.getColumn("SAT_NAME").setVisible(1);
		}
		
		// Any mode other than "N", including the empty default, counts as the key system.
		boolean keySystem = !bxiDisplayMode.equalsIgnoreCase("N");
		
		// Each entry names a key column followed by companion columns. The PROD_CLS_CODE entry
		// takes headerFieldList as built above. SPEC_NUM is tied to SPEC_GRP_ID, which the list
		// table also uses as its header group column.
		tdDataSet.setKeyColumns(new String[] {
				"WAREH_NUM=UNIT_CODE;UNIT_NAME;WAREH_ID;WAREH_NAME",
				"LOC_NUM=LOC_ID;LOC_NAME",
				"PROD_CLS_CODE:*=" + headerFieldList.toString(),
				"COLOR_CODE=COLOR_ID;COLOR_NAME",
				"EDITION=EDITION_DESC",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
				"*=STK_ON_HAND;QTY_EXPD;QTY_CMTD", });
		// Example: with mode "B" the spec is "QTY=#S". With mode "N" it is "QTY=S".
		tdDataSet.setValueColumns(new String[] {
				new StringBuilder("QTY=").append(keySystem ? "#" : "")
						.append("S").toString() });
		tdDataSet.setEnabledValueColumns(new String[] { "QTY" });
		tdDataSet.setExpandedKeyValues((ArrayList<Variant>) data[5]);
		tdDataSet.setExpandedKeyCaptions((HashMap<Variant, String>) data[6]);
		tdDataSet.setExpandedKeyName("SPEC_NUM");
		tdDataSet.setDefaultExpandedKeyValue((Variant) data[7]);

		// 待清单数据集加载
		recordSetProvider.setEnabled(true);

		// 加载品牌数据集
		DataSetHelper.loadFromRecordSet(brandDataSet, (RecordSet) data[9]);

		// 加载仓库/厂商筛选器的变量
		dataSetFilterPanel.getVariables().put(
				"PRIV_VENDEE", "LOCATION_AST_VIEW");
		dataSetFilterPanel.getVariables().put(
				"PRIV_WAREH", "LOCATION_AST_VIEW");
		
		// Initialises the filter panel variables from the checkboxes' starting state. With only
		// company ticked, that gives schema NORMAL, MODE "O" and UNIT_TYPE "WH".
		updateUnitTypeFilter();
		
		if (!assortedUnitVisible) {
			dataSet.getColumn("BXI_UNIT_CODE").setVisible(0);
			dataSet.getColumn("BXI_UNIT_NAME").setVisible(0);
		}
		
        // For each extra product-class column, shows the column that displays it: either the
        // column itself or the picker column whose single destination is that column.
        if (prodClsFilter != null && prodClsFilter.length() > 0) {
			for (String prodColunm : prodClsFilter.split("\\+")) {
				String pcColumnName = prodColunm;
				// Example: "PROD_CAT_ID@2{...}" becomes level 2 and column PROD_CAT_ID_2. Without
				// both braces, everything after "@" must be digits, or parseInt throws and stops
				// prepared.
				if (pcColumnName.startsWith("PROD_CAT_ID@")) {
					int end = pcColumnName.contains("{")
							&& pcColumnName.contains("}") ? pcColumnName.indexOf("{")
							: pcColumnName.length();
					int level = Integer.parseInt(pcColumnName
							.substring(pcColumnName.indexOf("@") + 1, end));
					pcColumnName = "PROD_CAT_ID_" + level;
				}
				// A name that dataSet does not have is skipped silently.
				Column column = dataSet.hasColumn(pcColumnName);
				if (column != null) {
					// Scans all columns, so if several pick lists target the same column, the last
					// one found is the one shown.
					for (int i = 0; i < dataSet.getColumnCount(); ++i) {
						Column c = dataSet.getColumn(i);
						if (c.getPickList() != null
								&& c.getPickList().getDestinationColumns().length == 1
								&& c.getPickList().getDestinationColumns()[0]
										.equals(pcColumnName)) {
							column = c;
						}
					}
					column.setVisible(1);
				}
			}
		}
	}

	/**
	 * Builds a bitmask from the checkboxes and asks the server for the location rows. Any failure
	 * reported by the server is turned into a RemoteException carrying its message.
	 */
	protected Object listEntity(Object params) throws Exception {
		// When nothing is ticked, company is forced on, both for this call and in the UI.
		if (!companyCheck.isSelected() &&
				!lowerUnitCheck.isSelected() &&
				!warehouseMonitoredCheck.isSelected() &&
				!fiscalWarehouseCheck.isSelected()) {
			companyCheck.setSelected(true);
		}
		// Bits: company 1, lower unit 2, monitored warehouse 4, fiscal warehouse 8. Example:
		// company plus fiscal gives 9.
		int mode = 0;
		if (companyCheck.isSelected()) mode |= 1;
		if (lowerUnitCheck.isSelected()) mode |= 2;
		if (warehouseMonitoredCheck.isSelected()) mode |= 4;
		if (fiscalWarehouseCheck.isSelected()) mode |= 8;
		VariantHolder data = new VariantHolder();
		data.value = new TransientRecordSet();
		VariantHolder outMsg = new VariantHolder();
		AssortedStock entity = new RMIProxy(Consumer
				.getDefaultConsumer().getSession()).newStub(AssortedStock.class);
		// The bulk-sat checkbox selects the listLocation overload that takes an extra true flag.
		if (bulkSatCheck.isSelected()) {
			if (!entity.listLocation(mode, params, true, data, outMsg)) {
				throw new RemoteException((String) outMsg.value);
			}
		} else {
			if (!entity.listLocation(mode, params, data, outMsg)) {
				throw new RemoteException((String) outMsg.value);
			}
		}
		return data.value;
	}
	
	/**
	 * Returns true without doing anything when the pending panel is hidden. Otherwise it starts a
	 * refresh of pendingDataSet and returns false.
	 */
	protected boolean listInlet() {
		if (!inletPanel.isVisible())
			return true;
		
		// 启动异步执行待清单数据查询
		worker.setCleaner(new WireWorker.Cleaner() {
            // A one-shot cleaner: it removes itself before calling showStatus, so later worker
            // jobs do not trigger this status update again.
            public void clean() {
                worker.setCleaner(null);
                showStatus();
            }
		});
		pendingDataSet.refresh();
		
		return false;
	}
	
	/**
	 * Empties the pending rows only. The main grid is untouched.
	 */
	protected void clearInlet() {
		pendingDataSet.empty();
	}
	
	/**
	 * Shows the current pending row count, for example "0" after clearInlet.
	 */
	protected void showInletStatus() {
		rowCountLabel.setText(pendingDataSet.getRowCount() + "");
	}

	/**
	 * Shared by the company and lower-unit checkboxes. Any change just rebuilds the filter panel
	 * variables.
	 */
	private class LowerUnitCheckActionListener implements java.awt.event.ActionListener {
		public void actionPerformed(ActionEvent e) {
			updateUnitTypeFilter();
		}
	}

	/**
	 * 监控仓按钮的监听器
	 * 
	 */
	private class WarehouseMoniteredCheckActionListener implements
			java.awt.event.ActionListener {
		public void actionPerformed(ActionEvent e) {
			updateUnitTypeFilter();
		}
	}

	private class FiscalWarehouseCheckActionListener implements
			java.awt.event.ActionListener {
		public void actionPerformed(final ActionEvent e) {
			updateUnitTypeFilter();
		}
	}

	/**
	 * Runs for every row loaded into tdDataSet. It fills the spec-related columns and sets or
	 * clears the bulk-spec columns, so no row keeps another row's values.
	 */
	private class BxiTdDataSetLoadRowListener implements LoadRowListener {

		/**
		 * Rows with SAT_ID equal to Global.UNKNOWN_ID are treated as bulk. PendingBean uses the
		 * same test, so the two must stay in step.
		 */
		public void loadRow(int row, ReadWriteRow dataRow) {
				
			String eigenString = dataRow.getString("EGN_STR");
			
			// 填入色品.规格.规格编号.规格名称
			SpecHelper.fillInEigenString(eigenString, dataRow,
					"QTY", true);
			
			// 填入散捆规格ID和编号
			if (!dataRow.isNull("SAT_ID") && dataRow.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0) {
				// Assumes EGN_STR starts with a numeric spec id before the first "=". For example,
				// "15=..." gives BLK_SPEC_ID 15, whose SPEC_NUM is then looked up through
				// SpecHelper.
				BigDecimal bigDecimal = new BigDecimal(eigenString.split("=")[0]);
				dataRow.setBigDecimal("BLK_SPEC_ID", bigDecimal);
				dataRow.setString("BLK_SPEC_NUM", SpecHelper.getBySpecId(bigDecimal).getField("SPEC_NUM").getString());
			} else {
				// Non-bulk rows, and rows with a null SAT_ID, get explicit nulls in both bulk-spec
				// columns.
				dataRow.setAssignedNull("BLK_SPEC_ID");
				dataRow.setAssignedNull("BLK_SPEC_NUM");
			}
		}
	}
	
	/**
	 * Turns the checkboxes into filter panel variables. Unit types are joined with ";" in the
	 * fixed order WH, MW, SW. Example: company plus fiscal gives "WH;SW", and nothing ticked gives
	 * "WH".
	 */
	private void updateUnitTypeFilter() {
		String unitType = "";
		// In this first branch unitType is still empty, so no separator is added.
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
		if (unitType.length() == 0)
			unitType = "WH";

		// In LOWER mode, "VE" is added in front of the visible types only. For example, "WH"
		// becomes "VE;WH", while the selectable types stay "WH". UNIT_TYPE is cleared.
		if (lowerUnitCheck.isSelected()) {
			dataSetFilterPanel.setSchema("LOWER");
			dataSetFilterPanel.getVariables().put("UNIT_TYPE", null);
			dataSetFilterPanel.getVariables().put("MODE", "L");
			dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", 
					"VE".concat(";").concat(unitType));
			dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", unitType);
		} else {
			// In NORMAL mode, the type list goes into UNIT_TYPE and the two LOWER-only variables
			// are cleared, so nothing left over from the lower mode remains.
			dataSetFilterPanel.setSchema("NORMAL");
			dataSetFilterPanel.getVariables().put("MODE", "O");
			dataSetFilterPanel.getVariables().put("UNIT_TYPE", unitType);
			dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", null);
			dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", null);
		}
	}
	
    /**
     * Viewing depends on the LOCATION_AST_VIEW privilege, checked against Global.UNKNOWN_ID.
     */
    protected void checkPrivileges() throws Exception {
    	VariantHolder outMsg = new VariantHolder();
        canView = SysUserPaHelper.validate(null, "LOCATION_AST_VIEW", Global.UNKNOWN_ID, outMsg);
        // Insert, modify and delete are always denied, which matches the hidden new, delete, save
        // and cancel buttons.
        canInsert = false;
        canModify = false;
        canDelete = false;
    }
    
    protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(
				conditionItems,
				new String[] { "WAREH_NUM", "UNIT_CODE", "PROD_CLS_CODE" },
				new ConditionValuePickable() {
					// Opens a selection dialog that matches the condition item. It returns false,
					// leaving value untouched, when the dialog gives null or the item is not one
					// of the three.
					public boolean pick(ConditionItem item, VariantHolder<Object> value) {
						Object result = null;
						// The warehouse dialog is scoped to the session's OWNER_ID and the "WH"
						// type under the WAREHOUSE_AST_VIEW privilege. It fills the condition from
						// the UNIT_NUM field.
						if (item.name.equals("WAREH_NUM")) {
							RecordSet rs = SysOwnerUnitSelectDialog.select(
									LocationAstFrame.this, (BigDecimal) Consumer
											.getDefaultConsumer().getEnv("OWNER_ID"),
									"WH", null, true, true, "WAREHOUSE_AST_VIEW");
							if (rs != null) {
								// Several selected records produce a String array, and one record
								// produces a plain String.
								if (rs.recordCount() > 1) {
									result = new String[rs.recordCount()];
									for (int i = 0; i < rs.recordCount(); ++i) {
										((String[]) result)[i] = rs.getRecord(i)
												.getField("UNIT_NUM").getString();
									}
								} else {
									result = rs.getRecord(0).getField("UNIT_NUM")
											.getString();
								}
							}
						} else if (item.name.equals("UNIT_CODE")) {
							RecordSet rs = SysUnitSelectDialog.select(
									LocationAstFrame.this,
									null, true, false);
							if (rs != null) {
								if (rs.recordCount() > 1) {
									result = new String[rs.recordCount()];
									for (int i = 0; i < rs.recordCount(); ++i) {
										((String[]) result)[i] = rs.getRecord(i)
												.getField("UNIT_CODE").getString();
									}
								} else {
									result = rs.getRecord(0).getField("UNIT_CODE")
											.getString();
								}
							}
						} else if (item.name.equals("PROD_CLS_CODE")) {
							RecordSet rs = ProductClassSelectDialog.
									select(LocationAstFrame.this, 
											null, true, false);
							if (rs != null) {
								if (rs.recordCount() > 1) {
									result = new String[rs.recordCount()];
									for (int i = 0; i < rs.recordCount(); ++i) {
										((String[]) result)[i] = rs.getRecord(i)
												.getField("PROD_CLS_CODE").getString();
									}
								} else {
									result = rs.getRecord(0).getField("PROD_CLS_CODE")
											.getString();
								}
							}
						}
						// value is written only when something was picked.
						if (result != null)
							value.value = result;
						return result != null;
					}
				});
	}    
	/**
	 * Shows or hides the pending panel as the right side of mainPane and keeps the button's
	 * selected state in step.
	 */
	private class PendingAction extends AbstractAction {
		PendingAction() {
			super(DataModel.getDefault().getCaption("PENDING"), null);
			// The icon is loaded only outside design time. The caption doubles as the tooltip.
			if (!Beans.isDesignTime()) {
				final URL res = getClass().getClassLoader().getResource(
						"com/jalratro/workbench/resources/buttons/parameter.png");
				putValue(Action.SMALL_ICON, new ImageIcon(res));
			}
			putValue(Action.SHORT_DESCRIPTION, DataModel.getDefault().getCaption("PENDING"));
		}
		public void actionPerformed(ActionEvent e) {
			inletPanel.setVisible(!inletPanel.isVisible());
			pendingButton.setSelected(inletPanel.isVisible());
			// Clears the right side first, so hiding removes the panel and showing re-inserts it.
			mainPane.setRightComponent(null);
			if (inletPanel.isVisible())
				mainPane.setRightComponent(inletPanel);
			pack();
			// Loads the pending rows when the panel has just been shown. When it has just been
			// hidden, listInlet returns at once.
			listInlet();
		}
	}
	
	/**
	 * Shows or hides the bulk-spec number and name columns to match the checkbox.
	 */
	private class BulkSatCheckActionListener implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			dataSet.getColumn("BLK_SPEC_NUM").setVisible(bulkSatCheck.isSelected() ? 1 : 0);
			dataSet.getColumn("BLK_SPEC_NAME").setVisible(bulkSatCheck.isSelected() ? 1 : 0);
			// Detaches the table and the transformed view and reattaches them in the same order as
			// buildComponents, so the changed visibility takes effect in the grid.
			listTable.setDataSet(null);
			tdDataSet.setDataSet(null);
			tdDataSet.setDataSet(dataSet);
			listTable.setDataSet(tdDataSet);
		}
		
	}
	
	private class SummaryCheckActionListener implements
			java.awt.event.ActionListener {
		/**
		 * Toggles the footer whatever the checkbox state, relying on both starting in step.
		 */
		public void actionPerformed(ActionEvent e) {
			// 显示统计面板
			listFooterPanel.setVisible(!listFooterPanel.isVisible());
		}
	}

	/**
	 * Supplies pendingDataSet's rows through recordSetProvider. The query is built from dataSet's
	 * current row, so the result follows whichever row is current when the refresh runs.
	 */
	private class PendingBean implements RecordSetReader {

		/**
		 * Throws RemoteException with the server's message when listLocationPending reports
		 * failure.
		 */
		public RecordSet read() throws RemoteException {
			VariantHolder data = new VariantHolder();
			data.value = new TransientRecordSet();
			VariantHolder outMsg = new VariantHolder();
			AssortedStock entity = new RMIProxy(Consumer
					.getDefaultConsumer().getSession())
					.newStub(AssortedStock.class);
			// The bulk flag passed last uses the same UNKNOWN_ID test on SAT_ID as the load-row
			// listener.
			if (!entity.listLocationPending(dataSet.getBigDecimal("WAREH_ID"), dataSet
					.getBigDecimal("PROD_CLS_ID"), dataSet.getBigDecimal("COLOR_ID"), dataSet
					.getString("EDITION"), dataSet.getString("EGN_STR"), dataSet.getBigDecimal("LOC_ID"),
					!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(Global.UNKNOWN_ID) == 0, data, outMsg)) {
				throw new RemoteException((String) outMsg.value);
			}
			return (RecordSet) data.value;
		}
	}
}
