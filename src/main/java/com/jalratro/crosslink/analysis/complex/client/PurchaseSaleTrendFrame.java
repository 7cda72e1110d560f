/*
 * Queries six quantity columns from the remote PurchaseSaleTrend service for a date range and a
 * chosen set of unit kinds, and shows the rows either as a flat table or spread into a tree. The
 * constructor builds the column set, mostly hidden, along with the filter and footer widgets.
 * prepareData() fetches lookup record sets, and prepared() unpacks them by position into pick-list
 * data sets, grouping combos, tree settings and default dates. The two grouping combos drive
 * refreshColumnVisibility(), which empties the rows and picks the visible columns and tree levels.
 * The four unit boxes feed both the filter panel variables and the bit mask that listEntity()
 * sends, while prodClassParam and keyColumnsBuffer are filled in prepared() and read on each later
 * refresh.
 */
package com.jalratro.crosslink.analysis.complex.client;

import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CalcType;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.analysis.complex.intf.PurchaseSaleTrend;
import com.jalratro.crosslink.clientutil.DocProductClassColumnsExtender;
import com.jalratro.crosslink.product.config.client.BrandHelper;
import com.jalratro.crosslink.product.config.client.ColorHelper;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.product.config.client.SpecHelper;
import com.jalratro.crosslink.product.document.client.ProductClassSelectDialog;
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
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.clientutil.SortItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.intf.SysInformation;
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
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

/**
 * A query-only frame: checkPrivileges() grants at most view rights and buildComponents() hides the
 * new, delete, save and cancel buttons, so rows only ever come from listEntity() and are never
 * written back.
 */
public class PurchaseSaleTrendFrame extends SingleDataSetFrame {
	/**
	 * The four unit boxes feed two places: updateUnitFilter() turns them into filter panel
	 * variables on every click, and listEntity() reads them again at query time to build the
	 * unitType bit mask.
	 */
	private JCheckBox fiscalWarehouseCheck;
	private JPanel checkPanel;

	private JCheckBox companyCheck;

	private JCheckBox lowerUnitCheck;
	private JCheckBox monitoredWarehouseCheck;

	private JLabel warehouseGroupLabel;
	/**
	 * Holds a blank entry followed by the WAREH_GRP_BY codes; the selected code is sent as the
	 * WAREHOUSE group-by and decides which unit column pair is visible.
	 */
	private JComboBox warehouseGroupCombo;
	private JLabel productGroupLabel;
	/**
	 * Holds a blank entry followed by the PROD_GRP_BY codes; the selected code is sent as the
	 * PRODUCT group-by and decides which product columns and tree levels apply.
	 */
	private JComboBox productGroupCombo;
	
	/**
	 * Both pickers are set to the server's current time in prepared(), and listEntity() refuses to
	 * query while either is empty.
	 */
	private JDatePicker toDatePicker;
	private JLabel toDateLabel;
	private JDatePicker fromDatePicker;
	private JLabel fromDateLabel;
	/**
	 * The color, brand, spec and edition data sets back the pick lists; they are created empty in
	 * buildComponents() and filled from the lookup record sets in prepared().
	 */
	private StorageDataSet colorDataSet;
	private StorageDataSet brandDataSet;
	private StorageDataSet specDataSet;
	private JCheckBox spreadCheck;
	/**
	 * Tree view over dataSet. It is attached only while switchDataSet(true) is in effect and is
	 * detached at the start of every grouping refresh; its key columns are reset whenever product
	 * grouping is PRODUCT.
	 */
	private TdDataSet treeDataSet;
	/**
	 * Toggles the visibility of listFooterPanel, which holds the six total fields.
	 */
	private JCheckBox summaryCheck;
	private JLabel ttlPpQtyLabel;
	/**
	 * Each footer field is bound to one TTL_* aggregate column of dataSet, so it shows the total
	 * over the loaded rows.
	 */
	private JdbTextField ttlPpQtyField;
	private JLabel ttlPuQtyLabel;
	private JdbTextField ttlPuQtyField;
	private JLabel ttlSlQtyLabel;
	private JdbTextField ttlSlQtyField;
	private JLabel ttlRtQtyLabel;
	private JdbTextField ttlRtQtyField;
	private JLabel ttlRpQtyRtLabel;
	private JdbTextField ttlRpQtyRtField;
	private JLabel ttlRsQtyRtLabel;
	private JdbTextField ttlRsQtyRtField;
	private StorageDataSet editionDataSet;
	private StorageDataSet categoryDataSet;
	private JPanel bottomPanel;
	
	/**
	 * Raw value of the PST_PROPERTY_FIELDS parameter, read in prepareData() and parsed in
	 * prepared().
	 */
	private String propertyFields;
	/**
	 * Value of the last PROD_CLS entry found in propertyFields, or null when there is none;
	 * refreshColumnVisibility() splits it on "+" into property entries.
	 */
	private String prodClassParam;
	/**
	 * Semicolon-separated column names that follow "PROD_CLS_CODE:*=" in the product class tree
	 * level. It is only ever appended to and never reset, so its contents assume that prepared()
	 * runs once.
	 */
	private StringBuffer keyColumnsBuffer = new StringBuffer();

	/**
	 * Holds the columns in the order they are handed to setColumns; it is used only to build that
	 * array.
	 */
	private ArrayList<Column> columnList = new ArrayList<Column>();

	/**
	 * Builds on the SingleDataSetFrame base, then adds this frame's columns, filter widgets,
	 * toolbar boxes and footer.
	 */
	public PurchaseSaleTrendFrame() {
		super();
		
		this.setBounds(0, 0, 800, 400);

		// Any exception from buildComponents() is only printed, so the frame still opens, possibly
		// with part of its columns or widgets missing.
		try {
			this.buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// pack() resizes the frame to its preferred size, which includes the list pane size set in
		// buildComponents(), in place of the 800 by 400 bounds set above.
		this.pack();
	}

	/**
	 * Defines the full column set, opens the data set and lays out the filter, toolbar and footer
	 * parts. Columns are identified by their model, and later lookups use the part after the dot,
	 * e.g. WAREH_NUM for "WAREH.WAREH_NUM"; only the TTL_* columns get an explicit name.
	 */
	private void buildComponents() throws Exception {
		// Created before any column so that the pick-list descriptors below can refer to them.
		this.colorDataSet = new StorageDataSet();
		this.editionDataSet = new StorageDataSet();
		this.specDataSet = new StorageDataSet();
		this.brandDataSet = new StorageDataSet();
		this.categoryDataSet = new StorageDataSet();

		// The fiscal unit, company and warehouse columns all start hidden;
		// refreshColumnVisibility() shows at most one code/name pair, according to the warehouse
		// grouping.
		Column stbFsclUnitId = new Column();
		stbFsclUnitId.setVisible(0);
		stbFsclUnitId.setModel("STB.FSCL_UNIT_ID");
		
		Column fsclUnitCode = new Column();
		fsclUnitCode.setVisible(0);
		fsclUnitCode.setModel("FSCL_UNIT.FSCL_UNIT_CODE");

		Column fsclUnitName = new Column();
		fsclUnitName.setVisible(0);
		fsclUnitName.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
		
		Column companyId = new Column();
		companyId.setVisible(0);
		companyId.setModel("COMPANY.COMPANY_ID");
		
		Column companyCode = new Column();
		companyCode.setVisible(0);
		companyCode.setModel("COMPANY.COMPANY_CODE");

		Column companyName = new Column();
		companyName.setVisible(0);
		companyName.setModel("COMPANY.COMPANY_NAME");

		Column warehouseId = new Column();
		warehouseId.setVisible(0);
		warehouseId.setModel("WAREH_STK.WAREH_ID");
		
		Column warehouseNum = new Column();
		warehouseNum.setVisible(0);
		warehouseNum.setModel("WAREH.WAREH_NUM");
		
		Column warehouseName = new Column();
		warehouseName.setVisible(0);
		warehouseName.setModel("WAREH.WAREH_NAME");

		// Product class, product, category and brand columns start hidden; the product grouping
		// decides which of the code and name columns appear.
		Column prodClsId = new Column();
		prodClsId.setVisible(0);
		prodClsId.setModel("PROD_CLS.PROD_CLS_ID");

		Column prodClsCode = new Column();
		prodClsCode.setVisible(0);
		prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");

		// The grouping branches in refreshColumnVisibility() never show this column or the other
		// id columns, such as WAREH_ID and COLOR_ID, so they stay hidden and serve as keys.
		Column prodId = new Column();
		prodId.setVisible(0);
		prodId.setModel("WAREH_STK.PROD_ID");
		
		Column prodCode = new Column();
		prodCode.setVisible(0);
		prodCode.setModel("PRODUCT.PROD_CODE");

		Column prodName = new Column();
		prodName.setVisible(0);
		prodName.setModel("PROD_CLS.PROD_NAME");

		Column categoryId = new Column();
		categoryId.setVisible(0);
		categoryId.setModel("PROD_CAT.PROD_CAT_ID");
		
		Column categoryName = new Column();
		categoryName.setVisible(0);
		categoryName.setModel("PROD_CAT.PROD_CAT_NAME");

		Column brandId = new Column();
		brandId.setVisible(0);
		brandId.setModel("BRAND.BRAND_ID");
		
		Column brandName = new Column();
		brandName.setVisible(0);
		brandName.setModel("BRAND.BRAND_NAME");
		// The brand, color and spec pick lists read from data sets that are still empty here;
		// prepared() fills them later, and lookups made before that find nothing.
		PickListDescriptor brandPld = new PickListDescriptor(
	            this.brandDataSet, new String[] { "BRAND_ID" },
	            new String[] { "BRAND_NAME" }, new String[] { "BRAND_ID" },
	            "BRAND_NAME", true);
	      brandName.setPickList(brandPld);
		
		Column colorId = new Column();
		colorId.setVisible(0);
		colorId.setModel("COLOR.COLOR_ID");
		
		// COLOR_CODE and COLOR_NAME both take their value from the colorDataSet row whose COLOR_ID
		// matches this row's COLOR_ID, so they follow COLOR_ID once the color lookup data is
		// loaded.
		Column colorCode = new Column();
		PickListDescriptor colorCodePld = new PickListDescriptor(this.colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true);
		colorCode.setPickList(colorCodePld);
		colorCode.setVisible(0);
		colorCode.setModel("COLOR.COLOR_CODE");

		Column colorName = new Column();		
		PickListDescriptor colorNamePld = new PickListDescriptor(this.colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true);
		colorName.setPickList(colorNamePld);
		colorName.setVisible(0);
		colorName.setModel("COLOR.COLOR_NAME");
		
		// SPEC_GRP_ID also serves as the table's header group column, set in prepared(), and it
		// appears in the SPEC_NUM tree key string.
		Column specGroupId = new Column();
		specGroupId.setModel("PROD_CLS.SPEC_GRP_ID");
		specGroupId.setVisible(0);
		
		Column specId = new Column();
		specId.setVisible(0);
		specId.setModel("SPEC.SPEC_ID");
		
		Column specCode = new Column();
		specCode.setModel("SPEC.SPEC_CODE");
		PickListDescriptor specCodePld = new PickListDescriptor(this.specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"}, new String[] {"SPEC_ID"}, "SPEC_CODE", true);
		specCode.setPickList(specCodePld);
		specCode.setVisible(0);
		
		// SPEC_NUM is set as the tree's expanded key name in prepared(); like SPEC_NAME, it is
		// shown only for the PRODUCT and PROD_SPEC groupings.
		Column specNum = new Column();
		specNum.setModel("SPEC.SPEC_NUM");
		PickListDescriptor specNumPld = new PickListDescriptor(this.specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"}, "SPEC_NUM", true);
		specNum.setPickList(specNumPld);
		specNum.setVisible(0);
		
		Column specName = new Column();
		specName.setVisible(0);
		PickListDescriptor specNamePld = new PickListDescriptor(this.specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {"SPEC_ID"}, "SPEC_NAME", true);
		specName.setPickList(specNamePld);		
		specName.setModel("SPEC.SPEC_NAME");	
		
		// EDITION holds the code and stays hidden; EDITION_DESC below shows its description and is
		// the column that product grouping toggles.
		Column edition = new Column();
		edition.setModel("PRODUCT.EDITION");
		edition.setVisible(0);

		Column editionDesc = new Column();
		editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
		// The pick list maps the data set's EDITION value onto CODE in the edition code set and
		// fills this column from DESCRIPTION, so the description appears only once editionDataSet
		// is loaded in prepared().
		PickListDescriptor editionDescPld = new PickListDescriptor(this.editionDataSet, new String[] { "CODE" }, new String[] { "DESCRIPTION" }, new String[] { "EDITION" }, "DESCRIPTION", true);
		editionDesc.setPickList(editionDescPld);
		
		// The six quantity columns are not hidden. They are summed into tree value columns and
		// left out of the condition and sort lists in prepared().
		Column ppQty = new Column();
		ppQty.setModel("PST.PP_QTY");

		Column ttlPpQty = new Column();
		ttlPpQty.setModel("PST.PP_QTY");
		ttlPpQty.setVisible(0);
		// Each TTL_* column reuses the model of its detail column but carries a sum aggregate over
		// that column with no group columns, so it holds the grand total of every loaded row and
		// feeds one footer field.
		AggDescriptor aggPpQty = new AggDescriptor(null, "PP_QTY", new SumAggOperator());
		ttlPpQty.setAgg(aggPpQty);
		// The calc type marks the column as aggregated rather than loaded; all six totals use the
		// same setting, so a new total column should copy this line along with the agg descriptor.
		ttlPpQty.setCalcType(CalcType.AGGREGATE);
		// An explicit name is needed because this column shares its model with PP_QTY; the footer
		// field finds it by this name.
		ttlPpQty.setColumnName("TTL_PP_QTY");

		Column puQty = new Column();
		puQty.setModel("PST.PU_QTY");

		Column ttlPuQty = new Column();
		ttlPuQty.setModel("PST.PU_QTY");
		ttlPuQty.setVisible(0);
		AggDescriptor aggPuQty = new AggDescriptor(null, "PU_QTY", new SumAggOperator());
		ttlPuQty.setAgg(aggPuQty);
		ttlPuQty.setCalcType(CalcType.AGGREGATE);
		ttlPuQty.setColumnName("TTL_PU_QTY");
		
		Column slQty = new Column();
		slQty.setModel("PST.SL_QTY");

		Column ttlSlQty = new Column();
		ttlSlQty.setModel("PST.SL_QTY");
		ttlSlQty.setVisible(0);
		AggDescriptor aggSlQty = new AggDescriptor(null, "SL_QTY", new SumAggOperator());
		ttlSlQty.setAgg(aggSlQty);
		ttlSlQty.setCalcType(CalcType.AGGREGATE);
		ttlSlQty.setColumnName("TTL_SL_QTY");

		Column rtQty = new Column();
		rtQty.setModel("PST.RT_QTY");

		Column ttlRtQty = new Column();
		ttlRtQty.setModel("PST.RT_QTY");
		ttlRtQty.setVisible(0);
		AggDescriptor aggRtQty = new AggDescriptor(null, "RT_QTY", new SumAggOperator());
		ttlRtQty.setAgg(aggRtQty);
		ttlRtQty.setCalcType(CalcType.AGGREGATE);
		ttlRtQty.setColumnName("TTL_RT_QTY");
		
		Column rpQtyRt = new Column();
		rpQtyRt.setModel("PST.RP_QTY_RT");

		Column ttlRpQtyRt = new Column();
		ttlRpQtyRt.setModel("PST.RP_QTY_RT");
		ttlRpQtyRt.setVisible(0);
		AggDescriptor aggRpQtyRt = new AggDescriptor(null, "RP_QTY_RT", new SumAggOperator());
		ttlRpQtyRt.setAgg(aggRpQtyRt);
		ttlRpQtyRt.setCalcType(CalcType.AGGREGATE);
		ttlRpQtyRt.setColumnName("TTL_RP_QTY_RT");

		Column rsQtyRt = new Column();
		rsQtyRt.setModel("PST.RS_QTY_RT");

		Column ttlRsQtyRt = new Column();
		ttlRsQtyRt.setModel("PST.RS_QTY_RT");
		ttlRsQtyRt.setVisible(0);
		AggDescriptor aggRsQtyRt = new AggDescriptor(null, "RS_QTY_RT", new SumAggOperator());
		ttlRsQtyRt.setAgg(aggRsQtyRt);
		ttlRsQtyRt.setCalcType(CalcType.AGGREGATE);
		ttlRsQtyRt.setColumnName("TTL_RS_QTY_RT");
		
		// Each TTL_* column sits straight after its detail column. The id and code columns come
		// before the quantities in the order they are handed to the data set.
		this.columnList.addAll(Arrays.asList(new Column[] {
				stbFsclUnitId, fsclUnitCode, fsclUnitName, companyId, companyCode, companyName, warehouseId, warehouseNum, warehouseName, 
				prodClsId, prodClsCode, prodId, prodCode, prodName, 
				brandId, brandName, categoryId, categoryName, colorId, colorCode, colorName, 
				specId, specGroupId, specCode, specNum, specName, edition, editionDesc, 
				ppQty, ttlPpQty, puQty, ttlPuQty, slQty, ttlSlQty, rtQty, ttlRtQty, rpQtyRt, ttlRpQtyRt, rsQtyRt, ttlRsQtyRt
		}));
		// Every column is fixed here in one call, so a column added to the list above exists only
		// if it sits in this array; the later lookups by name, such as WAREH_NUM or PROD_CAT_NAME,
		// throw if a column is missing.
		this.dataSet.setColumns(this.columnList.toArray(new Column[] {}));
		// The data set is opened once here. Later refreshes only empty it, so the columns stay as
		// defined above plus any that DocProductClassColumnsExtender adds in prepared().
		this.dataSet.open();
		
		// Sizes the list pane in row heights, 38 wide by 15 high; with a 16-pixel row this gives
		// 608 by 240 pixels.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable.getRowHeight() * 38, this.listTable.getRowHeight() * 15));
		this.inletPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));

		this.inletPanel.setLayout(new BorderLayout());
		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption("ANALYSIS"),
				DataModel.getDefault().getCaption("PST")));
		this.inletPanel.setLayout(new BorderLayout());
		this.inletPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("QUERY_OF"),
				DataModel.getDefault().getCaption("PSS")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		// Columns 0, 3 and 6 are 5-pixel gaps, with label and field pairs at 1-2 and 4-5. Rows 1,
		// 3 and 5 are 5-pixel gaps between the date row 0, the group row 2 and the checkbox row 4.
		GridBagLayout filterPanelLayout = new GridBagLayout();
		filterPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5};
		filterPanelLayout.rowHeights = new int[] {0, 5, 0, 5, 0, 5};
		this.filterModePanel.setLayout(filterPanelLayout);
		
		this.fromDateLabel = new JLabel();
		this.filterModePanel.add(this.fromDateLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
		this.fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));
		this.fromDatePicker = new JDatePicker();
		this.filterModePanel.add(this.fromDatePicker, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		this.toDateLabel = new JLabel();
		this.filterModePanel.add(this.toDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));
		this.toDatePicker = new JDatePicker();
		this.filterModePanel.add(this.toDatePicker, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		this.warehouseGroupLabel = new JLabel();
		this.filterModePanel.add(this.warehouseGroupLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.warehouseGroupLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"), DataModel.getDefault().getCaption("WAREH")));
		this.warehouseGroupCombo = new JComboBox();
		// The prototype value fixes the combo width at five characters instead of letting the
		// widest group description size it.
		this.warehouseGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 5));
		// JComboBox sends a deselect and a select ItemEvent for each change, so
		// refreshColumnVisibility() runs twice; both runs read the same current selection and give
		// the same result.
		this.warehouseGroupCombo.addItemListener(new WareHouseGroupComboItemListener());
		this.filterModePanel.add(this.warehouseGroupCombo, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		this.productGroupLabel = new JLabel();
		this.filterModePanel.add(this.productGroupLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.productGroupLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("GROUP_BY"), DataModel.getDefault().getCaption("PRODUCT")));
		this.productGroupCombo = new JComboBox();
		this.productGroupCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 6));
		this.productGroupCombo.addItemListener(new ProductFilterComboItemListener());
		this.filterModePanel.add(this.productGroupCombo, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		// The nested panel spans grid columns 1 to 6 of row 4 and holds the four unit boxes side
		// by side.
		this.checkPanel = new JPanel();
		GridBagLayout checkPanelLayout = new GridBagLayout();
		this.checkPanel.setLayout(checkPanelLayout);
		this.filterModePanel.add(this.checkPanel, new GridBagConstraints(1, 4, 6, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// Company starts ticked, so the initial UNIT_TYPE built in prepared() is "#;WH".
		this.companyCheck = new JCheckBox();
		this.companyCheck.setSelected(true);
		// Company and lower unit share a listener class; every unit box click ends in
		// updateUnitFilter().
		this.companyCheck.addActionListener(new LowerUnitCheckActionListener());
		this.checkPanel.add(this.companyCheck, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
		this.companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));

		this.lowerUnitCheck = new JCheckBox();
		this.lowerUnitCheck.addActionListener(new LowerUnitCheckActionListener());
		this.checkPanel.add(this.lowerUnitCheck, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));

		this.monitoredWarehouseCheck = new JCheckBox();
		this.monitoredWarehouseCheck.addActionListener(new WarehouseMonitoredCheckActionListener());
		this.checkPanel.add(this.monitoredWarehouseCheck, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
		this.monitoredWarehouseCheck.setText(DataModel.getDefault().getCaption("MTRD_WAREH"));

		this.fiscalWarehouseCheck = new JCheckBox();
		this.fiscalWarehouseCheck.addActionListener(new FiscalWarehouseCheckActionListener());
		this.fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption("FISCAL_WAREHOUSE"));
		this.checkPanel.add(this.fiscalWarehouseCheck, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		// Its vertical weight of 1.0 in row 5 takes up any extra height below the checkbox row.
		this.bottomPanel = new JPanel();
		this.bottomPanel.setLayout(new BorderLayout());
		this.filterModePanel.add(this.bottomPanel, new GridBagConstraints(0, 5, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		// The edit buttons are hidden to match the privileges, which never allow insert, modify or
		// delete.
		this.newButton.setVisible(false);
		this.deleteButton.setVisible(false);
		this.saveButton.setVisible(false);
		this.cancelButton.setVisible(false);
		// Hides the toolbar component straight after the cancel button as well, which relies on
		// that slot holding the separator that followed the hidden edit buttons.
		this.mainToolBar.getComponent(this.mainToolBar.getComponentIndex(this.cancelButton) + 1).setVisible(false);
		
		// Created here but configured only in prepared(), once the spec expansion data has
		// arrived.
		this.treeDataSet = new TdDataSet();
		
		// Starts unticked; refreshColumnVisibility() enables it only under PRODUCT grouping.
		this.spreadCheck = new JCheckBox();
		this.spreadCheck.addActionListener(new SpreadedCheckActionListener());
		this.spreadCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		this.spreadCheck.setSelected(false);		
		this.mainToolBar.add(this.spreadCheck);
		
		this.summaryCheck = new JCheckBox();
		this.summaryCheck.addActionListener(new SummaryCheckActionListener());
		this.summaryCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SUMMARY")));
		this.summaryCheck.setSelected(false);		
		this.mainToolBar.add(this.summaryCheck);
		
		// Starts hidden; each click on summaryCheck flips it.
		this.listFooterPanel.setVisible(false);
		// Label and field pairs sit at columns 1-2, 4-5, 7-8 and 10-11, with 5-pixel gaps at 0, 3,
		// 6, 9 and 12. Four totals go on row 0 and two on row 2.
		GridBagLayout listFooterPanelLayout = new GridBagLayout();
		listFooterPanelLayout.rowHeights = new int[] {0, 5, 0, 5};
		listFooterPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		this.listFooterPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SUMMARY") ), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.listFooterPanel.setLayout(listFooterPanelLayout);
	
		this.ttlPpQtyLabel = new JLabel();
		this.ttlPpQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("PST.PP_QTY")));
		this.listFooterPanel.add(this.ttlPpQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// Read-only and six characters wide. It is bound by column name, so the string must match
		// the setColumnName of the matching TTL_* column.
		this.ttlPpQtyField = new JdbTextField();
		this.ttlPpQtyField.setEditable(false);
		this.ttlPpQtyField.setColumns(6);
		this.ttlPpQtyField.setDataSet(this.dataSet);
		this.ttlPpQtyField.setColumnName("TTL_PP_QTY");
		this.listFooterPanel.add(this.ttlPpQtyField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
		
		this.ttlPuQtyLabel = new JLabel();
		this.ttlPuQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("PST.PU_QTY")));
		this.listFooterPanel.add(this.ttlPuQtyLabel, new GridBagConstraints(4, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlPuQtyField = new JdbTextField();
		this.ttlPuQtyField.setEditable(false);
		this.ttlPuQtyField.setColumns(6);
		this.ttlPuQtyField.setDataSet(this.dataSet);
		this.ttlPuQtyField.setColumnName("TTL_PU_QTY");
		this.listFooterPanel.add(this.ttlPuQtyField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
		
		this.ttlSlQtyLabel = new JLabel();
		this.ttlSlQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("PST.SL_QTY")));
		this.listFooterPanel.add(this.ttlSlQtyLabel, new GridBagConstraints(7, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlSlQtyField = new JdbTextField();
		this.ttlSlQtyField.setEditable(false);
		this.ttlSlQtyField.setColumns(6);
		this.ttlSlQtyField.setDataSet(this.dataSet);
		this.ttlSlQtyField.setColumnName("TTL_SL_QTY");
		this.listFooterPanel.add(this.ttlSlQtyField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
	
		this.ttlRtQtyLabel = new JLabel();
		this.ttlRtQtyLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("PST.RT_QTY")));
		this.listFooterPanel.add(this.ttlRtQtyLabel, new GridBagConstraints(10, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlRtQtyField = new JdbTextField();
		this.ttlRtQtyField.setEditable(false);
		this.ttlRtQtyField.setColumns(6);
		this.ttlRtQtyField.setDataSet(this.dataSet);
		this.ttlRtQtyField.setColumnName("TTL_RT_QTY");
		this.listFooterPanel.add(this.ttlRtQtyField, new GridBagConstraints(11, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));

		this.ttlRpQtyRtLabel = new JLabel();
		this.ttlRpQtyRtLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("PST.RP_QTY_RT")));
		this.listFooterPanel.add(this.ttlRpQtyRtLabel, new GridBagConstraints(1, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlRpQtyRtField = new JdbTextField();
		this.ttlRpQtyRtField.setEditable(false);
		this.ttlRpQtyRtField.setColumns(6);
		this.ttlRpQtyRtField.setDataSet(this.dataSet);
		this.ttlRpQtyRtField.setColumnName("TTL_RP_QTY_RT");
		this.listFooterPanel.add(this.ttlRpQtyRtField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
		
		this.ttlRsQtyRtLabel = new JLabel();
		this.ttlRsQtyRtLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("PST.RS_QTY_RT")));
		this.listFooterPanel.add(this.ttlRsQtyRtLabel, new GridBagConstraints(4, 2, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlRsQtyRtField = new JdbTextField();
		this.ttlRsQtyRtField.setEditable(false);
		this.ttlRsQtyRtField.setColumns(6);
		this.ttlRsQtyRtField.setDataSet(this.dataSet);
		this.ttlRsQtyRtField.setColumnName("TTL_RS_QTY_RT");
		this.listFooterPanel.add(this.ttlRsQtyRtField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0,0,0,0), 0, 0));
		
	}
	
	/**
	 * Sets up the filter panel for the unit checkboxes. In LOWER mode only the lower-unit box
	 * counts; otherwise UNIT_TYPE is built from "#" plus one code for each selected box, so with
	 * company and fiscal warehouse ticked it becomes "#;WH;SW" and with none ticked it stays "#".
	 */
	private void updateUnitFilter() {
		// The lower-unit box takes precedence: when it is ticked, only the LOWER schema variables
		// are set, and UNIT_TYPE keeps whatever value it was last given.
		if (this.lowerUnitCheck.isSelected()) {
			this.dataSetFilterPanel.setSchema("LOWER");
			// VE units are both shown and selectable. For the warehouse variant, "VE;WH" is shown
			// but only WH can be selected.
			this.dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE");
			this.dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "VE");
			this.dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE_WAREH", "VE".concat(";").concat("WH"));
			this.dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE_WAREH", "WH");
		
		} else {
			this.dataSetFilterPanel.setSchema("NORMAL");
			String unitTypePattern = "#";
			if (this.companyCheck.isSelected()) {
				unitTypePattern += ";";
				unitTypePattern += "WH";
			} 
			if (this.monitoredWarehouseCheck.isSelected()) {
				unitTypePattern += ";";
				unitTypePattern += "MW";
			}
			if (this.fiscalWarehouseCheck.isSelected()) {
				unitTypePattern += ";";
				unitTypePattern += "SW";
			}
			this.dataSetFilterPanel.getVariables().put("UNIT_TYPE", unitTypePattern);
		}
		// The variable set above can change which filter fields exist, so the split pane is
		// re-laid out to fit them.
		this.listPane.resetToPreferredSizes();
	}
	
	/**
	 * The view right comes from the PURCHASE_SALE_TREND_QUERY privilege, checked against
	 * Global.UNKNOWN_ID; insert, modify and delete are switched off unconditionally.
	 */
	@Override
	protected void checkPrivileges() throws Exception {
		VariantHolder result = new VariantHolder();
		this.canView = SysUserPaHelper.validate(null, "PURCHASE_SALE_TREND_QUERY", Global.UNKNOWN_ID, result);
		this.canInsert = false;
		this.canModify = false;
		this.canDelete = false;
	}

	/**
	 * Gathers every lookup through the helpers and returns them as one array for prepared(). It
	 * also sets the entity class and reads the property parameter.
	 */
	@Override
	protected Object prepareData() throws Exception {
		this.entityClass = PurchaseSaleTrend.class;
		// prepared() reads these entries by position (0 color, 1 spec, 2 and 3 the group-by codes,
		// 7 to 9 spec expansion data, 10 edition, 11 brand, 12 category), so entries must not be
		// reordered or removed; slot 4 is null and entries 5 and 6 are never read.
		Object[] datas = new Object[] {
				ColorHelper.getRecordSet(),
				SpecHelper.getRecordSet(),
				SysCodeHelper.getRecordSet("WAREH_GRP_BY"),
				SysCodeHelper.getRecordSet("PROD_GRP_BY"),
				null,
				BrandHelper.getRecordSet(),
				SysCodeHelper.getRecordSet("GENDER"),
				SpecHelper.getSpecValues(),
				SpecHelper.getSpecCaptions(),
				SpecHelper.getDefaultSpecNumber(),
				SysCodeHelper.getRecordSet("EDITION"),
				BrandHelper.getRecordSet(),
				ProductCategoryHelper.getRecordSet()
		};
		// PST_PROPERTY_FIELDS is a ";"-separated list of key=value pairs; prepared() uses only the
		// PROD_CLS entry.
		this.propertyFields = SysParameterHelper.getValue("PST_PROPERTY_FIELDS");
		return datas;
	}

	/**
	 * Unpacks the array from prepareData() and loads the lookup data sets. It builds both grouping
	 * combos and parses the property parameter, then lets the extender add product class columns.
	 * It sets both dates to server time and configures the table headers and the tree, then
	 * applies the default groupings.
	 */
	@Override
	protected void prepared(Object object) throws Exception {
		Object[] datas = (Object[]) object;
		
		// Loaded before any rows arrive, so the color and spec pick-list columns resolve as soon
		// as data does.
		DataSetHelper.loadFromRecordSet(this.colorDataSet,(RecordSet) datas[0]);
		DataSetHelper.loadFromRecordSet(this.specDataSet,(RecordSet) datas[1]);
		DataSetHelper.loadFromRecordSet(this.categoryDataSet,(RecordSet) datas[12]);
		
		Vector<CodeValue> warehouseGroupVector = new Vector<CodeValue>();
		// The blank first entry means no grouping for this level, which makes every group column
		// hidden in refreshColumnVisibility(); the real codes therefore start at index 1.
		warehouseGroupVector.add(new CodeValue("", ""));
		int warehouseGroupIndex = 0;
		// Each record's CODE becomes an item code and its DESCRIPTION the item text. For example,
		// codes [WAREH_OWNER, WAREHOUSE] give the items [blank, WAREH_OWNER, WAREHOUSE] and an
		// index of 2; if WAREHOUSE appears more than once, the last one wins.
		for (int i = 0; i < ((RecordSet) datas[2]).recordCount(); i++) {
			if (((RecordSet) datas[2]).getRecord(i).getField("CODE").getString().equals("WAREHOUSE")) {
				// The +1 skips the blank entry. If no WAREHOUSE code exists the index stays 0 and
				// the combo opens with no grouping.
				warehouseGroupIndex = i + 1;
			}
			warehouseGroupVector.add(new CodeValue(((RecordSet) datas[2]).getRecord(i).getField("CODE").getString(), ((RecordSet) datas[2]).getRecord(i).getField("DESCRIPTION").getString()));
		}
		this.warehouseGroupCombo.setModel(new DefaultComboBoxModel<CodeValue>(warehouseGroupVector));
		
		Vector<CodeValue> productGroupVector = new Vector<CodeValue>();
		productGroupVector.add(new CodeValue("", ""));
		int productGroupIndex = 0;
		// Same scheme for products: the index of the PRODUCT code plus one, or 0 when that code is
		// absent.
		for (int j = 0; j < ((RecordSet) datas[3]).recordCount(); j++) {
			if (((RecordSet) datas[3]).getRecord(j).getField("CODE").getString().equals("PRODUCT")) {
				productGroupIndex = j + 1;
			}
			productGroupVector.add(new CodeValue(((RecordSet) datas[3]).getRecord(j).getField("CODE").getString(), ((RecordSet) datas[3]).getRecord(j).getField("DESCRIPTION").getString()));
		}
		this.productGroupCombo.setModel(new DefaultComboBoxModel<CodeValue>(productGroupVector));
		
		// Only the last PROD_CLS=value entry is kept; entries that have no "=" are skipped.
		if (this.propertyFields != null) {
			if (this.propertyFields.length() > 0) {
				// The key is compared case-insensitively, and only entry[1] is kept, so a value
				// containing "=" is cut at its first "=". For example, "A=1;prod_cls=X+Y" gives
				// prodClassParam "X+Y".
				String[] propertyFieldArray = this.propertyFields.split(";");
				for(String propertyField: propertyFieldArray) {
					String[] entry = propertyField.split("=");
					if (entry.length >= 2) {
						if (entry[0].equalsIgnoreCase("PROD_CLS")) {
							this.prodClassParam = entry[1];
						}
					}
				}
			}
		}

		// These keys head the product tree level. DocProductClassColumnsExtender may add columns
		// for the product class properties and append their names here, so this runs before the
		// tree key columns are built from the buffer.
		this.keyColumnsBuffer.append("PROD_CLS_ID").append(";").append("PROD_NAME").append(";").append("SPEC_GRP_ID");
		
		if (this.prodClassParam != null) {
			if (this.prodClassParam.length() > 0) {
				DocProductClassColumnsExtender.extend(prodClassParam, this.dataSet, this.keyColumnsBuffer, "PROD_CAT_NAME");
			}
		}
		
		// The stub gives the server's time, so the default dates do not depend on the client
		// clock.
		SysInformation sysInformation = new RMIProxy(
				Consumer.getDefaultConsumer().getSession())
				.newStub(SysInformation.class);
		
		// Both pickers start at the same instant, so from and to are equal until the user changes
		// one of them.
		this.fromDatePicker.setDate(sysInformation.now());
		this.toDatePicker.setDate(sysInformation.now());
		
		// The quantity columns are measures rather than attributes, so they are left out of both
		// the condition list and the sort list.
		this.omitConditionItems = new String[] {"PP_QTY", "PU_QTY", "SL_QTY", "RT_QTY", "RP_QTY_RT", "RS_QTY_RT"};	
		// Both fields point to the same array, so the sort list skips the same six quantity
		// columns.
		this.omitSortItems = this.omitConditionItems;
		
		// Multi-line header settings come from SpecHelper, with the header groups formed by each
		// row's SPEC_GRP_ID.
		this.listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		this.listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());		
		this.listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		this.listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// The tree keys made here are a starting set; refreshColumnVisibility() replaces them
		// whenever product grouping is PRODUCT, using keyColumnsBuffer for the product class
		// level.
		this.treeDataSet.setKeyColumns(new String[] { 
				"PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID", 
				"WAREH_NUM:*=WAREH_NAME", 
				"COMPANY_CODE:*=COMPANY_NAME",
				"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", 
				"EDITION:#*=EDITION_DESC", 
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME" });
		// Each quantity becomes a tree value column tagged "#S", and the same six names are
		// enabled below.
		this.treeDataSet.setValueColumns(new String[] { "PP_QTY=#S", "PU_QTY=#S", "SL_QTY=#S", "RT_QTY=#S", "RP_QTY_RT=#S", "RS_QTY_RT=#S"});
		this.treeDataSet.setEnabledValueColumns(new String[] {"PP_QTY", "PU_QTY", "SL_QTY", "RT_QTY", "RP_QTY_RT", "RS_QTY_RT"});
		// Spec values, captions and the default spec number from datas[7] to datas[9] drive the
		// expansion on the SPEC_NUM key.
		this.treeDataSet.setExpandedKeyValues((ArrayList) datas[7]);
		this.treeDataSet.setExpandedKeyCaptions((HashMap) datas[8]);
		this.treeDataSet.setExpandedKeyName("SPEC_NUM");
		this.treeDataSet.setDefaultExpandedKeyValue((Variant) datas[9]);

		// editionDataSet feeds the EDITION_DESC pick list and brandDataSet feeds BRAND_NAME.
		DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet) datas[10]);
		DataSetHelper.loadFromRecordSet(this.brandDataSet, (RecordSet) datas[11]);

		// Passes the privilege name to the filter panel as a variable, alongside the unit type
		// variables.
		this.dataSetFilterPanel.getVariables().put("PRIV_PURCHASE_SALE_TREND_QUERY", "PURCHASE_SALE_TREND_QUERY");
		
		// Column visibility is set first and the combos are selected after it. Selecting an index
		// that differs from the current one fires the item listener, so refreshColumnVisibility()
		// runs again with the final grouping.
		this.refreshColumnVisibility();
		// Sets the schema and unit variables from the current box states; with only company ticked
		// this is NORMAL with UNIT_TYPE "#;WH".
		this.updateUnitFilter();
		
		this.warehouseGroupCombo.setSelectedIndex(warehouseGroupIndex);
		this.productGroupCombo.setSelectedIndex(productGroupIndex);
	}

	/**
	 * Binds picker dialogs to three condition items, then rebuilds the sort list from the dataSet
	 * columns, leaving out omitSortItems.
	 */
	@Override
	protected void prepareConditions() {
		ConditionItemsHelper.bindPicker(this.conditionItems, 
				new String[] {"PROD_CLS_CODE", "WAREH_NUM", "PROD_CODE"}, 
				new ConditionValuePickable() {
			
			// A multi-record selection yields a String[] of codes and a single record yields one
			// String; cancelling leaves the value untouched and returns false.
			public boolean pick(ConditionItem item, VariantHolder<Object> value) {
				Object pickedValue = null;
				
				// Each branch opens its own select dialog; a null record set means the dialog was
				// cancelled, and pickedValue stays null.
				if (item.name.equals("PROD_CLS_CODE")) {
					RecordSet prodClsRs;
					if ((prodClsRs = ProductClassSelectDialog.select(PurchaseSaleTrendFrame.this, null, true, false)) != null) {
						if (prodClsRs.recordCount() > 1) {
							pickedValue = new String[prodClsRs.recordCount()];
							for (int i = 0; i < prodClsRs.recordCount(); i++) {
								((String[]) pickedValue)[i] = prodClsRs.getRecord(i).getField("PROD_CLS_CODE").getString();
							}
						} else {
							pickedValue = prodClsRs.getRecord(0).getField("PROD_CLS_CODE").getString();
						}
					}
				} else if (item.name.equals("PROD_CODE")) {
					RecordSet prodRs;
					if ((prodRs = ProductSelectDialog.select(PurchaseSaleTrendFrame.this, null, true, false)) != null) {
						if (prodRs.recordCount() > 1) {
							pickedValue = new String[prodRs.recordCount()];
							for (int i = 0; i < prodRs.recordCount(); i++) {
								((String[]) pickedValue)[i] = prodRs.getRecord(i).getField("PROD_CODE").getString();
							}
						} else {
							pickedValue = prodRs.getRecord(0).getField("PROD_CODE").getString();
						}						
					}
				} else if (item.name.equals("WAREH_NUM")) {
					RecordSet ownerUnitRs;
					// Only warehouse units ("WH") of the current owner are offered, filtered by
					// the same privilege that this frame checks.
					if ((ownerUnitRs = SysOwnerUnitSelectDialog.select(PurchaseSaleTrendFrame.this, (BigDecimal) Consumer.getDefaultConsumer().getEnv("OWNER_ID"), "WH", null, false, true, "PURCHASE_SALE_TREND_QUERY")) != null) {
						if (ownerUnitRs.recordCount() > 1) {
							pickedValue = new String[ownerUnitRs.recordCount()];
							for (int i = 0; i < ownerUnitRs.recordCount(); i++) {
								((String[]) pickedValue)[i] = ownerUnitRs.getRecord(i).getField("UNIT_NUM").getString();
							}
						} else {
							pickedValue = ownerUnitRs.getRecord(0).getField("UNIT_NUM").getString();
						}
					}
				}
				
				if(pickedValue != null) {
					value.value = pickedValue;
				}
				
				if (pickedValue != null) {
					return true;
				}

				return false;
			}
		});
		
		// Cleared first so that items from an earlier column set do not remain in the list.
		this.sortItems.clear();
		SortItemsHelper.load(this.sortItems, this.dataSet, this.omitSortItems);
		this.sortListPanel.setItems(this.sortItems);
	}

	/**
	 * Checks both dates, then builds the group-by map, the period map and the unit bit mask. It
	 * passes them with argument, unchanged, to the remote list call and returns the record set the
	 * call fills.
	 */
	@Override
	protected Object listEntity(Object argument) throws Exception {
		// With no unit box ticked, company is forced on so the query always has a unit kind. This
		// runs after the filter variables were built, so UNIT_TYPE may not include WH until the
		// next checkbox change.
		if (!this.companyCheck.isSelected() && !this.lowerUnitCheck.isSelected() && !this.monitoredWarehouseCheck.isSelected() && !this.fiscalWarehouseCheck.isSelected()) {
			this.companyCheck.setSelected(true);
		}

		Date fromDate = this.fromDatePicker.getDate();
		Date toDate = this.toDatePicker.getDate();
		// The from date is checked first, so when both are empty only the from picker gets focus
		// and its message.
		if (fromDate == null) {
			this.fromDatePicker.requestFocusInWindow();
			throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("FROM_DATE")));
		} else if (toDate == null) {
			this.toDatePicker.requestFocusInWindow();
			throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"), DataModel.getDefault().getCaption("TO_DATE")));
		}
		
		// The blank combo entry sends an empty string code under its key.
		String warehouseGroupBy = ((CodeValue) this.warehouseGroupCombo.getSelectedItem()).code.toString();
		String productGroupBy = ((CodeValue) this.productGroupCombo.getSelectedItem()).code.toString();
		HashMap<String, String> groupByMap = new HashMap<String, String>();
		groupByMap.put("WAREHOUSE", warehouseGroupBy);
		groupByMap.put("PRODUCT", productGroupBy);
		
		HashMap<String, Date> periodMap = new HashMap<String, Date>();
		periodMap.put("FROM_DATE", fromDate);
		periodMap.put("TO_DATE", toDate);
		
		// bit flags of the unit kinds to include
		int unitType = 0;		
		// Each box sets its own bit: company 1, lower unit 2, monitored warehouse 4 and fiscal
		// warehouse 8. For example, company and fiscal warehouse ticked give 1 | 8 = 9.
		if (this.companyCheck.isSelected()) {
			unitType |= 1;
		}
		if (this.lowerUnitCheck.isSelected()) {
			unitType |= 2;
		} 
		if (this.monitoredWarehouseCheck.isSelected()) {
			unitType |= 4;
		}
		if (this.fiscalWarehouseCheck.isSelected()) {
			unitType |= 8;
		}

		// value starts as an empty TransientRecordSet and is read back after the call; message
		// receives the text used when the call returns false.
		VariantHolder value = new VariantHolder();
		value.value = new TransientRecordSet();
		VariantHolder message = new VariantHolder();
		// A false result from the service throws with its message, so the frame never receives a
		// partial record set.
		if (!new RMIProxy(Consumer.getDefaultConsumer().getSession()).newStub(PurchaseSaleTrend.class).
				list(unitType, groupByMap, periodMap, argument, value, message)) {
			throw new RemoteException((String) message.value);
		}
		return (RecordSet) value.value;
	}
	
	/**
	 * Called whenever a grouping combo changes. It detaches the table and tree and empties the
	 * data set first, because the loaded rows were grouped for the old setting and would not match
	 * the new visible columns.
	 */
	private void refreshColumnVisibility() {
		this.listTable.setDataSet(null);
		this.treeDataSet.setDataSet(null);
		this.dataSet.empty();
		// The modified flag is cleared so that emptying the rows does not count as a change.
		this.setModified(false);
		
		// On the first call from prepared(), both combos still hold their blank first entry,
		// because a DefaultComboBoxModel built from a non-empty Vector selects its first item, so
		// every group column is hidden.
		String warehouseGroupBy = ((CodeValue) this.warehouseGroupCombo.getSelectedItem()).code.toString();
		String productGroupBy = ((CodeValue) this.productGroupCombo.getSelectedItem()).code.toString();
		
		// Each warehouse grouping shows one unit column pair and hides the other two. Any other
		// code, including the blank one, hides all three pairs.
		if (warehouseGroupBy.equals("WAREHOUSE")) {
			this.dataSet.getColumn("WAREH_NUM").setVisible(1);
			this.dataSet.getColumn("WAREH_NAME").setVisible(1);
			this.dataSet.getColumn("COMPANY_CODE").setVisible(0);
			this.dataSet.getColumn("COMPANY_NAME").setVisible(0);
			this.dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			this.dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
		} else if (warehouseGroupBy.equals("WAREH_OWNER")) {
			this.dataSet.getColumn("COMPANY_CODE").setVisible(1);
			this.dataSet.getColumn("COMPANY_NAME").setVisible(1);
			this.dataSet.getColumn("WAREH_NUM").setVisible(0);
			this.dataSet.getColumn("WAREH_NAME").setVisible(0);
			this.dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			this.dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
		} else if (warehouseGroupBy.equals("FISCAL_UNIT")) {
			this.dataSet.getColumn("FSCL_UNIT_CODE").setVisible(1);
			this.dataSet.getColumn("FSCL_UNIT_NAME").setVisible(1);
			this.dataSet.getColumn("COMPANY_CODE").setVisible(0);
			this.dataSet.getColumn("COMPANY_NAME").setVisible(0);
			this.dataSet.getColumn("WAREH_NUM").setVisible(0);
			this.dataSet.getColumn("WAREH_NAME").setVisible(0);
		} else {
			this.dataSet.getColumn("COMPANY_CODE").setVisible(0);
			this.dataSet.getColumn("COMPANY_NAME").setVisible(0);
			this.dataSet.getColumn("WAREH_NUM").setVisible(0);
			this.dataSet.getColumn("WAREH_NAME").setVisible(0);
			this.dataSet.getColumn("FSCL_UNIT_CODE").setVisible(0);
			this.dataSet.getColumn("FSCL_UNIT_NAME").setVisible(0);
		}
		
		// PRODUCT shows every product attribute. PROD_CLS shows the class level, and PROD_COLOR or
		// PROD_SPEC add color or spec to it. PROD_CAT shows only the category and BRAND only the
		// brand; any other code hides them all.
		if (productGroupBy.equals("PRODUCT")) {
			this.dataSet.getColumn("PROD_CODE").setVisible(1);
			this.dataSet.getColumn("PROD_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			this.dataSet.getColumn("BRAND_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			this.dataSet.getColumn("COLOR_CODE").setVisible(1);
			this.dataSet.getColumn("COLOR_NAME").setVisible(1);
			this.dataSet.getColumn("SPEC_NUM").setVisible(1);
			this.dataSet.getColumn("SPEC_NAME").setVisible(1);
			this.dataSet.getColumn("EDITION_DESC").setVisible(1);
		} else if (productGroupBy.equals("PROD_CLS")) {
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			this.dataSet.getColumn("PROD_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			this.dataSet.getColumn("COLOR_CODE").setVisible(0);
			this.dataSet.getColumn("COLOR_NAME").setVisible(0);
			this.dataSet.getColumn("SPEC_NUM").setVisible(0);
			this.dataSet.getColumn("SPEC_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION_DESC").setVisible(0);
		} else if (productGroupBy.equals("PROD_CAT")) {
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_NAME").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(0);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			this.dataSet.getColumn("COLOR_CODE").setVisible(0);
			this.dataSet.getColumn("COLOR_NAME").setVisible(0);
			this.dataSet.getColumn("SPEC_NUM").setVisible(0);
			this.dataSet.getColumn("SPEC_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION_DESC").setVisible(0);
		} else if (productGroupBy.equals("PROD_COLOR")) {
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			this.dataSet.getColumn("PROD_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			this.dataSet.getColumn("COLOR_CODE").setVisible(1);
			this.dataSet.getColumn("COLOR_NAME").setVisible(1);
			this.dataSet.getColumn("SPEC_NUM").setVisible(0);
			this.dataSet.getColumn("SPEC_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION_DESC").setVisible(0);
		} else if (productGroupBy.equals("PROD_SPEC")) {
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(1);
			this.dataSet.getColumn("PROD_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(1);
			this.dataSet.getColumn("SPEC_NUM").setVisible(1);
			this.dataSet.getColumn("SPEC_NAME").setVisible(1);
			this.dataSet.getColumn("COLOR_CODE").setVisible(0);
			this.dataSet.getColumn("COLOR_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION_DESC").setVisible(0);
		} else if (productGroupBy.equals("BRAND")) {
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_NAME").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(1);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
			this.dataSet.getColumn("COLOR_CODE").setVisible(0);
			this.dataSet.getColumn("COLOR_NAME").setVisible(0);
			this.dataSet.getColumn("SPEC_NUM").setVisible(0);
			this.dataSet.getColumn("SPEC_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION_DESC").setVisible(0);
		} else {
			this.dataSet.getColumn("PROD_CLS_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_CODE").setVisible(0);
			this.dataSet.getColumn("PROD_NAME").setVisible(0);
			this.dataSet.getColumn("BRAND_NAME").setVisible(0);
			this.dataSet.getColumn("PROD_CAT_NAME").setVisible(0);
			this.dataSet.getColumn("COLOR_CODE").setVisible(0);
			this.dataSet.getColumn("COLOR_NAME").setVisible(0);
			this.dataSet.getColumn("SPEC_NUM").setVisible(0);
			this.dataSet.getColumn("SPEC_NAME").setVisible(0);
			this.dataSet.getColumn("EDITION_DESC").setVisible(0);
		}

		if (this.prodClassParam != null) {
			if (this.prodClassParam.length() > 0) {
				// prodClassParam is a "+"-separated list. An entry like "PROD_CAT_ID@12{...}"
				// becomes the key PROD_CAT_ID_12 and shows for product-level groupings or for
				// grouping "PROD_CAT@12"; any other entry shows only for product-level groupings.
				String[] propertyFieldArray = this.prodClassParam.split("\\+");
				for(String propertyField: propertyFieldArray) {
					int visible = 0;
					String originalPropertyField = propertyField;
					if (propertyField.startsWith("PROD_CAT_ID@")) {
						visible = 0;
						// The code between "{" and "}" is dropped only when both braces appear; a
						// lone "{" stays in the number text.
						int endIndex = propertyField.contains("{") && propertyField.contains("}") ? propertyField.indexOf("{") : propertyField.length();
						// The text between "@" and "{" (or the end of the entry) must be an
						// integer, otherwise parseInt throws and the refresh stops.
						int categoryId = Integer.parseInt(propertyField.substring(propertyField.indexOf("@") + 1, endIndex));
						propertyField = "PROD_CAT_ID" + "_" + categoryId;
						if (productGroupBy.equals("PRODUCT") || productGroupBy.equals("PROD_CLS") || productGroupBy.equals("PROD_SPEC") || productGroupBy.equals("PROD_COLOR") ||
								productGroupBy.equals("PROD_CAT" + "@" + categoryId)) {
							visible = 1;
						}
					} else {
						if (productGroupBy.equals("PRODUCT") || productGroupBy.equals("PROD_CLS") || productGroupBy.equals("PROD_SPEC") || productGroupBy.equals("PROD_COLOR")) {
							visible = 1;
						}
					}
					// hasColumn returns null for a name the data set lacks, so a property the
					// extender did not add is skipped.
					Column column = this.dataSet.hasColumn(propertyField);
					if (column != null) {
						// When a pick-list column writes to the derived key, that column is
						// toggled in place of the key column; if several do, the last one found
						// wins.
						for (int i =0; i < this.dataSet.getColumnCount(); i++) {
							Column column1 = this.dataSet.getColumn(i);
							if (column1.getPickList() != null) {
								if (column1.getPickList().getDestinationColumns().length == 1) {
									if (column1.getPickList().getDestinationColumns()[0].equals(propertyField)) {
										column = column1;
									}
								}	
							}
						}
						column.setVisible(visible != 0 ? 1 : 0);
					}
				}														
			}
		}
						
		// Reloaded after each visibility change, from the dataSet columns as they now stand.
		this.sortItems.clear();
		SortItemsHelper.load(this.sortItems, this.dataSet, this.omitSortItems);
		this.sortListPanel.setItems(this.sortItems);
		
		// Spreading out into the tree is offered only for PRODUCT grouping, and the tree levels
		// follow the warehouse grouping; FISCAL_UNIT adds no unit level.
		if (productGroupBy.equals("PRODUCT")) {
			if (warehouseGroupBy.equals("WAREHOUSE")) {
				// The levels run product class, then warehouse, color, spec and edition. With no
				// extender columns, the first key is
				// "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID".
				this.treeDataSet.setKeyColumns(new String[] { 
						"PROD_CLS_CODE:*=".concat(this.keyColumnsBuffer.toString()), 
						"WAREH_NUM:*=WAREH_NAME", 
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", 
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", 
						"EDITION:#*=EDITION_DESC"});
			} else if (warehouseGroupBy.equals("WAREH_OWNER")) {
				// Same levels as above, with the company level in place of the warehouse level.
				this.treeDataSet.setKeyColumns(new String[] { 
						"PROD_CLS_CODE:*=".concat(this.keyColumnsBuffer.toString()), 
						"COMPANY_CODE:*=COMPANY_NAME",
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", 
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", 
						"EDITION:#*=EDITION_DESC"});
			} else {
				// Neither FISCAL_UNIT nor any other warehouse code adds a unit level, so the tree
				// goes straight from product class to color.
				this.treeDataSet.setKeyColumns(new String[] { 
						"PROD_CLS_CODE:*=".concat(this.keyColumnsBuffer.toString()), 
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME", 
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME", 
						"EDITION:#*=EDITION_DESC"});
			}
			this.spreadCheck.setEnabled(true);
		} else {
			this.spreadCheck.setEnabled(false);
		}
		
		// The tree view is used only when spreading is both allowed and ticked, so a tick left
		// over from PRODUCT grouping is ignored under other groupings.
		this.switchDataSet(this.spreadCheck.isEnabled() && this.spreadCheck.isSelected());
		this.listTable.getDataSet().goToRow(this.listTable.getDataSet().getRow());
	}
	
	/**
	 * Toggles the table between the flat data set and the tree over it; tdDataSet is set to null
	 * in flat mode, and the current row is re-entered so the status reflects the new source.
	 */
	private void switchDataSet(boolean onOff) {
		if (onOff) {
			// The tree is attached to dataSet before the table is bound to the tree.
			this.treeDataSet.setDataSet(this.dataSet);
			this.tdDataSet = this.treeDataSet;
			this.listTable.setDataSet(this.treeDataSet);
		} else {
			this.tdDataSet = null;
			this.listTable.setDataSet(this.dataSet);
		}
		this.listTable.getDataSet().goToRow(this.listTable.getDataSet().getRow());
		this.showStatus();
	}

	/**
	 * Runs on both ItemEvents of a selection change; each run rebuilds the columns from the
	 * current selection.
	 */
	private class WareHouseGroupComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			refreshColumnVisibility();
		}
	}

	/**
	 * Shared by the company and lower-unit boxes. It only rebuilds the filter variables, because
	 * listEntity() reads the box states itself.
	 */
	private class LowerUnitCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			updateUnitFilter();
		}		
	}
	
	private class ProductFilterComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			refreshColumnVisibility();
		}
	}
	
	/**
	 * Only clickable while spreadCheck is enabled, which happens only under PRODUCT grouping; the
	 * new tick state is applied at once.
	 */
	private class SpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			switchDataSet(spreadCheck.isSelected());
		}
	}
	
	private class SummaryCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Only toggles the footer; the totals stay bound to the data set whether the footer is
			// shown or not.
			listFooterPanel.setVisible(!listFooterPanel.isVisible());
		}
	}
		
	/**
	 * Like the other unit boxes, it only refreshes the filter variables and the split pane layout.
	 */
	private class WarehouseMonitoredCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			updateUnitFilter();
		}		
	}	
	
	/**
	 * Same as the monitored warehouse listener; the fiscal warehouse box adds "SW" to UNIT_TYPE in
	 * NORMAL mode.
	 */
	private class FiscalWarehouseCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			updateUnitFilter();			
		}
	}	
}
