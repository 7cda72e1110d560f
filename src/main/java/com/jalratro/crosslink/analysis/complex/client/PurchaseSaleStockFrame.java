/*
 * Query-only analysis frame that lists purchase, sale and stock measures over a date range. Rows
 * are grouped along a warehouse axis and a product axis and fetched from the remote
 * PurchaseSaleStock service. buildLayout fixes the dataset's columns, pairing each measure with a
 * hidden TTL_ sum that the four summary tabs show, and builds the filter controls and toolbar
 * boxes. prepareData fetches lookup record sets and two system parameters in one array; prepared
 * loads them into pick-list datasets and grouping combos, sets date defaults and selects the
 * default groupings. Every grouping, unit, holden or measure change ends in refreshColumns, which
 * empties the rows and recomputes visibility, spread keys and footer bindings, and listEntity then
 * validates the dates and sends the options to the server.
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
import com.jalratro.crosslink.analysis.complex.intf.PurchaseSaleStock;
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
import com.jalratro.workbench.types.BoolStr;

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
import javax.swing.JTabbedPane;
import javax.swing.border.BevelBorder;
import javax.swing.border.TitledBorder;

/**
 * The frame works on members it inherits rather than declares, among them dataSet, listTable,
 * listPane, listTablePane, dataSetFilterPanel, filterModePanel, inletPanel, listFooterPanel,
 * conditionItems, sortItems, sortListPanel, tdDataSet and the toolbar buttons. Its read-only
 * behaviour comes from checkPrivileges together with the editing buttons hidden in buildLayout.
 */
public class PurchaseSaleStockFrame extends SingleDataSetFrame {
	/**
	 * Adds ";SW" to the normal-mode UNIT_TYPE filter variable in applyUnitFilter and bit 8 to the
	 * unit type that listEntity sends. A click runs applyUnitFilter, which ends in refreshColumns
	 * and so also empties the listed rows.
	 */
	private JCheckBox fiscalWarehouseCheck;
	/**
	 * Occupies row 2 of the filter grid and holds the five unit check boxes side by side, with the
	 * minimum column widths set in buildLayout.
	 */
	private JPanel unitFilterPanel;
	/**
	 * Ticked from the start and forced back on by listEntity when no unit box is ticked. It
	 * contributes ";WH" to UNIT_TYPE and bit 1 to the server's unit type. Its click handler is an
	 * instance of the same listener class that lowerUnitCheck uses.
	 */
	private JCheckBox companyCheck;
	/**
	 * Switches the filter panel to the LOWER schema and adds bit 2 to the server's unit type.
	 * Under WAREHOUSE grouping, refreshColumns also keeps the company columns visible and adds a
	 * COMPANY_CODE key to the spread dataset while this box is ticked.
	 */
	private JCheckBox lowerUnitCheck;
	/**
	 * Contributes ";MW" to the normal-mode UNIT_TYPE variable and bit 4 to the unit type that
	 * listEntity sends.
	 */
	private JCheckBox warehouseMonitoredCheck;
	/**
	 * Controls all eighteen cost columns, ADJ_VAL and DIFF_COST included, and the enabled state of
	 * the cost tab. prepared disables it when cost viewing is restricted for the user, which
	 * leaves it unticked and therefore keeps those columns hidden.
	 */
	private JCheckBox costCheck;
	/**
	 * Controls the ten value columns and the enabled state of the value tab in refreshColumns.
	 */
	private JCheckBox valCheck;
	/**
	 * Controls the sixteen market-value columns and the enabled state of the market-value tab in
	 * refreshColumns.
	 */
	private JCheckBox mkvCheck;
	/**
	 * Its state is sent as EXCL_CMS with every query. It has no listener, so ticking it leaves the
	 * listed rows alone and only takes effect on the next query.
	 */
	private JCheckBox excludeCommissionCheck;
	private JLabel warehouseGroupLabel;
	/**
	 * Holds CodeValue entries whose first element has an empty code, followed by the WAREH_GRP_BY
	 * codes in record order. Its item listener calls refreshColumns, which reads the selected code
	 * to choose between the warehouse, company and fiscal unit columns.
	 */
	private JComboBox warehouseGroupCombo;
	private JLabel productGroupLabel;
	/**
	 * Same layout as the warehouse combo, filled from PROD_GRP_BY. Its code decides which product
	 * columns show, whether classification columns show, and whether spreading is offered, which
	 * happens only for PRODUCT.
	 */
	private JComboBox productGroupCombo;
	/**
	 * Defaults to the server date in prepared. listEntity rejects a null value and a value earlier
	 * than the from date.
	 */
	private JDatePicker toDatePicker;
	private JLabel toDateLabel;
	/**
	 * Defaults to the server date in prepared; listEntity requires it and sends it unchanged as
	 * FROM_DATE.
	 */
	private JDatePicker fromDatePicker;
	private JLabel fromDateLabel;
	/**
	 * Source of the COLOR_CODE and COLOR_NAME pick lists, matched on COLOR_ID. It is created in
	 * buildLayout and stays empty until prepared loads ds[0] into it.
	 */
	private StorageDataSet colorDataSet;
	/**
	 * Source of the BRAND_NAME pick list, matched on BRAND_ID, and loaded from ds[11] in prepared.
	 */
	private StorageDataSet brandDataSet;

	/**
	 * Layout failures are printed and the frame is still packed, so it opens with whatever was
	 * built.
	 */
	public PurchaseSaleStockFrame() {
		super();
		// set boundary
		setBounds(0, 0, 800, 600);
		try {
			// buildLayout runs inside the constructor, before any lookup data exists. The grouping
			// combos get no model here, so nothing built at this stage may trigger refreshColumns.
			buildLayout();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		pack();
	}

	/**
	 * Enabled only under the PRODUCT product grouping. Disabling it keeps its ticked state, so
	 * going back to PRODUCT brings spread mode back if the box is still ticked.
	 */
	private JCheckBox spreadedCheck;
	/**
	 * Spread view over dataSet that turns spec numbers into columns. Its value columns and
	 * expanded keys are set once in prepared, while its key columns are reset by every
	 * refreshColumns to match the current grouping.
	 */
	private TdDataSet spreadDataSet;
	/**
	 * Shows or hides the summary footer holding the four tabs of TTL_ totals; it never touches the
	 * rows or the column visibility.
	 */
	private JCheckBox summaryCheck;

	private JLabel initWarehStkLabel;

	/**
	 * Like every JdbTextField in this frame, it is read-only and bound by name to a TTL_ aggregate
	 * column of dataSet, so it shows the sum over all rows rather than the current row's value.
	 */
	private JdbTextField initWarehStkField;

	private JLabel initWarehCostLabel;

	private JdbTextField initWarehCostField;

	private JLabel initWarehMkvLabel;

	private JdbTextField initWarehMkvField;

	private JLabel endWarehStkLabel;

	private JdbTextField endWarehStkField;

	private JLabel endWarehCostLabel;

	private JdbTextField endWarehCostField;

	private JLabel endWarehMkvLabel;

	private JdbTextField endWarehMkvField;

	private JLabel curWarehStkLabel;

	private JdbTextField curWarehStkField;

	private JLabel curWarehCostLabel;

	private JdbTextField curWarehCostField;

	private JLabel curWarehMkvLabel;

	private JdbTextField curWarehMkvField;

	private JLabel puQtyLabel;

	private JdbTextField puQtyField;

	private JLabel puValLabel;

	private JdbTextField puValField;

	private JLabel puCostLabel;

	private JdbTextField puCostField;

	private JLabel puMkvLabel;

	private JdbTextField puMkvField;

	private JLabel prQtyLabel;

	private JdbTextField prQtyField;

	private JLabel prValLabel;

	private JdbTextField prValField;

	private JLabel prCostLabel;

	private JdbTextField prCostField;

	private JLabel prMkvLabel;

	private JdbTextField prMkvField;

	private JLabel srQtyLabel;

	private JdbTextField srQtyField;

	private JLabel srValLabel;

	private JdbTextField srValField;

	private JLabel srCostLabel;

	private JdbTextField srCostField;

	private JLabel srMkvLabel;

	private JdbTextField srMkvField;

	private JLabel slQtyLabel;

	private JdbTextField slQtyField;

	private JLabel slValLabel;

	private JdbTextField slValField;

	private JLabel slCostLabel;

	private JdbTextField slCostField;

	private JLabel slMkvLabel;

	private JdbTextField slMkvField;

	private JLabel rtQtyLabel;

	private JdbTextField rtQtyField;

	private JLabel rtValLabel;

	private JdbTextField rtValField;

	private JLabel rtCostLabel;

	private JdbTextField rtCostField;

	private JLabel rtMkvLabel;

	private JdbTextField rtMkvField;

	private JLabel tiQtyLabel;

	private JdbTextField tiQtyField;

	private JLabel tiValLabel;

	private JdbTextField tiValField;

	private JLabel tiCostLabel;

	private JdbTextField tiCostField;

	private JLabel tiMkvLabel;

	private JdbTextField tiMkvField;

	private JLabel toQtyLabel;

	private JdbTextField toQtyField;

	private JLabel toValLabel;

	private JdbTextField toValField;

	private JLabel toCostLabel;

	private JdbTextField toCostField;

	private JLabel toMkvLabel;

	private JdbTextField toMkvField;

	private JLabel plQtyLabel;

	private JdbTextField plQtyField;

	private JLabel plValLabel;

	private JdbTextField plValField;

	private JLabel plCostLabel;

	private JdbTextField plCostField;

	private JLabel plMkvLabel;

	private JdbTextField plMkvField;

	private JLabel othQtyLabel;

	private JdbTextField othQtyField;

	private JLabel othValLabel;

	private JdbTextField othValField;

	private JLabel othCostLabel;

	private JdbTextField othCostField;

	private JLabel othMkvLabel;

	private JdbTextField othMkvField;

	private JLabel adjValLabel;

	private JdbTextField adjValField;

	/**
	 * Source of the EDITION_DESC pick list, holding the EDITION system codes from ds[10] with
	 * their CODE and DESCRIPTION columns.
	 */
	private StorageDataSet editionDataSet;

	/**
	 * Shows or hides the holden measures in refreshColumns, and through their visibility decides
	 * which holden footer fields stay bound to dataSet.
	 */
	private JCheckBox hldnCheck;


	/**
	 * Each tab holds a grid of label and TTL_ field pairs. refreshColumns enables the value, cost
	 * and market-value tabs from the matching toolbar boxes and looks them up by panel with
	 * indexOfComponent.
	 */
	private JTabbedPane tabPane;

	private JPanel quantityPanel;

	private JPanel costPanel;

	private JPanel valuePanel;

	private JPanel mkvPanel;

	private JLabel initHldnStkLabel;

	/**
	 * One of the thirteen holden footer fields. refreshColumns binds each of them to dataSet only
	 * while its matching row column is visible and unbinds it otherwise.
	 */
	private JdbTextField initHldnStkField;

	private JLabel endHldnStkLabel;

	private JdbTextField endHldnStkField;

	private JLabel curHldnStkLabel;

	private JdbTextField curHldnStkField;

	private JLabel initHldnCostLabel;

	private JdbTextField initHldnCostField;

	private JLabel endHldnCostLabel;

	private JdbTextField endHldnCostField;

	private JLabel curHldnCostLabel;

	private JdbTextField curHldnCostField;

	private JLabel initHldnMkvLabel;

	private JdbTextField initHldnMkvField;

	private JLabel endHldnMkvLabel;

	private JdbTextField endHldnMkvField;

	private JLabel curHldnMkvLabel;

	private JdbTextField curHldnMkvField;

	private JLabel hldQtyLabel;

	private JdbTextField hldQtyField;

	private JLabel hldValLabel;

	private JdbTextField hldValField;

	private JLabel hldCostLabel;

	private JdbTextField hldCostField;

	private JLabel diffCostLabel;

	private JdbTextField diffCostField;

	private JLabel hldMkvLabel;

	private JdbTextField hldMkvField;

	/**
	 * Empty holder placed in row 3 of the filter grid with a vertical weight of 1.0, so it takes
	 * the spare height of filterModePanel; nothing is added to it in this frame.
	 */
	private JPanel filterHolderPanel;

	/**
	 * Loaded from the product category record set ds[12] in prepared.
	 */
	private StorageDataSet prodCatDataSet;

	/**
	 * Defines the dataset columns and builds the filter area, the toolbar check boxes and the four
	 * summary tabs. Each numeric measure has two columns. One is the visible row value. The other
	 * is a hidden copy renamed TTL_<name>, summing that column over all rows, and the footer text
	 * fields bind to it.
	 */
	private void buildLayout() throws Exception {
		// The lookup datasets are created before the columns because the pick-list descriptors
		// below keep references to them. They stay empty until prepared loads them.
		colorDataSet = new StorageDataSet();
		editionDataSet = new StorageDataSet();
		specDataSet = new StorageDataSet();
		brandDataSet = new StorageDataSet();
		prodCatDataSet = new StorageDataSet();

		// Each column takes a model name of the form TABLE.COLUMN, and the rest of the frame looks
		// columns up by the part after the dot, such as FSCL_UNIT_CODE or WAREH_NUM. setVisible(0)
		// keeps id columns out of the table while their values stay in the rows for keys and pick
		// lists.
		Column column1 = new Column();
		column1.setVisible(0);
		column1.setModel("STB.FSCL_UNIT_ID");
		Column column2 = new Column();
		column2.setModel("FSCL_UNIT.FSCL_UNIT_CODE");
		Column column3 = new Column();
		column3.setModel("FSCL_UNIT.FSCL_UNIT_NAME");
		Column column4 = new Column();
		column4.setVisible(0);
		column4.setModel("COMPANY.COMPANY_ID");
		Column column5 = new Column();
		column5.setModel("COMPANY.COMPANY_CODE");
		Column column6 = new Column();
		column6.setModel("COMPANY.COMPANY_NAME");
		// The warehouse id stays hidden; WAREH_NUM and WAREH_NAME below are the columns
		// refreshColumns shows or hides for warehouse grouping.
		Column column7 = new Column();
		column7.setVisible(0);
		column7.setModel("WAREH_STK.WAREH_ID");
		Column column8 = new Column();
		column8.setModel("WAREH.WAREH_NUM");
		Column column9 = new Column();
		column9.setModel("WAREH.WAREH_NAME");
		Column column10 = new Column();
		column10.setVisible(0);
		column10.setModel("PROD_CLS.PROD_CLS_ID");
		Column column11 = new Column();
		column11.setModel("PROD_CLS.PROD_CLS_CODE");
		Column column12 = new Column();
		column12.setVisible(0);
		// The product id stays hidden; products are shown through PROD_CODE and the class columns.
		column12.setModel("WAREH_STK.PROD_ID");
		Column column13 = new Column();
		column13.setModel("PRODUCT.PROD_CODE");
		Column column14 = new Column();
		// PROD_NAME is modelled on the class table and is one of the names passed to the spread
		// dataset through keyColumns.
		column14.setModel("PROD_CLS.PROD_NAME");
		Column column15 = new Column();
		column15.setVisible(0);
		column15.setModel("PROD_CAT.PROD_CAT_ID");
		Column column16 = new Column();
		column16.setModel("PROD_CAT.PROD_CAT_NAME");
		// BRAND_ID is the destination column of the BRAND_NAME pick list, so it must carry the
		// row's brand id for the name to resolve.
		Column column17 = new Column();
		column17.setVisible(0);
		column17.setModel("BRAND.BRAND_ID");
		Column column18 = new Column();
		column18.setModel("BRAND.BRAND_NAME");
		// The brand, color, spec and edition names are filled through pick lists from lookup
		// datasets loaded in prepared. Until those load, the names stay empty.
		column18.setPickList(new PickListDescriptor(brandDataSet,	new String[] {"BRAND_ID"}, new String[] {"BRAND_NAME"}, new String[] {"BRAND_ID"}, "BRAND_NAME", true));
		Column column19 = new Column();
		column19.setVisible(0);
		column19.setModel("COLOR.COLOR_ID");
		Column column20 = new Column();
		// The color code and name both use COLOR_ID as their single destination. The
		// classification loop in refreshColumns relies on such single-destination pick lists to
		// find the readable column belonging to an id.
		column20.setPickList(new PickListDescriptor(colorDataSet,	new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
		column20.setModel("COLOR.COLOR_CODE");
		Column column21 = new Column();
		column21.setPickList(new PickListDescriptor(colorDataSet,	new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
		column21.setModel("COLOR.COLOR_NAME");
		Column column22 = new Column();
		// SPEC_GRP_ID stays hidden but is named as the table's header group column in prepared and
		// appears among the spread key columns.
		column22.setModel("PROD_CLS.SPEC_GRP_ID");
		column22.setVisible(0);
		Column column23 = new Column();
		column23.setVisible(0);
		column23.setModel("SPEC.SPEC_ID");
		Column column24 = new Column();
		// SPEC_CODE and SPEC_NUM start hidden. refreshColumns later shows SPEC_NUM under PRODUCT
		// and PROD_SPEC grouping, while SPEC_CODE is in none of its lists and so stays hidden
		// throughout.
		column24.setModel("SPEC.SPEC_CODE");
		column24.setPickList(new PickListDescriptor(specDataSet,	new String[] {"SPEC_ID"}, new String[] {"SPEC_CODE"}, new String[] {"SPEC_ID"}, "SPEC_CODE", true));
		column24.setVisible(0);
		Column column25 = new Column();
		column25.setModel("SPEC.SPEC_NUM");
		column25.setPickList(new PickListDescriptor(specDataSet,	new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"}, "SPEC_NUM", true));
		column25.setVisible(0);
		Column column26 = new Column();
		column26.setPickList(new PickListDescriptor(specDataSet,	new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {"SPEC_ID"}, "SPEC_NAME", true));
		column26.setModel("SPEC.SPEC_NAME");
		Column column27 = new Column();
		// EDITION holds the raw code and stays hidden; EDITION_DESC shows its description through
		// the edition pick list below.
		column27.setModel("PRODUCT.EDITION");
		column27.setVisible(0);
		Column column28 = new Column();
		column28.setModel("SYS_CODE_DESC.EDITION_DESC");
		// The edition pick list matches the row's EDITION to the CODE of the EDITION system codes.
		column28.setPickList(new PickListDescriptor(editionDataSet,	new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION", true));
		// From here on each measure is a pair: the visible row column and, right after it, a
		// hidden copy summed over all rows. For example INIT_WAREH_STK values 3, 5 and 2 on three
		// rows give a TTL_INIT_WAREH_STK of 10, which the quantity tab shows.
		Column column29 = new Column();
		column29.setModel("PSS.INIT_WAREH_STK");
		Column column30 = new Column();
		column30.setModel("PSS.INIT_WAREH_STK");
		column30.setVisible(0);
		// The aggregate sums INIT_WAREH_STK over the whole dataset, with no group column (null),
		// and the TTL_ name keeps it apart from the row value. All later measure pairs follow this
		// pattern.
		column30.setAgg(new AggDescriptor(null, "INIT_WAREH_STK",new SumAggOperator()));
		column30.setCalcType(CalcType.AGGREGATE);
		column30.setColumnName("TTL_INIT_WAREH_STK");
		Column column31 = new Column();
		column31.setModel("PSS.INIT_WAREH_COST");
		Column column32 = new Column();
		column32.setModel("PSS.INIT_WAREH_COST");
		column32.setVisible(0);
		column32.setAgg(new AggDescriptor(null, "INIT_WAREH_COST",
				new SumAggOperator()));
		column32.setCalcType(CalcType.AGGREGATE);
		column32.setColumnName("TTL_INIT_WAREH_COST");
		Column column33 = new Column();
		column33.setModel("PSS.INIT_WAREH_MKV");
		Column column34 = new Column();
		column34.setModel("PSS.INIT_WAREH_MKV");
		column34.setVisible(0);
		column34.setAgg(new AggDescriptor(null, "INIT_WAREH_MKV",
				new SumAggOperator()));
		column34.setCalcType(CalcType.AGGREGATE);
		column34.setColumnName("TTL_INIT_WAREH_MKV");
		Column column35 = new Column();
		column35.setModel("PSS.INIT_HLDN_STK");
		Column column36 = new Column();
		column36.setModel("PSS.INIT_HLDN_STK");
		column36.setVisible(0);
		column36.setAgg(new AggDescriptor(null, "INIT_HLDN_STK",
				new SumAggOperator()));
		column36.setCalcType(CalcType.AGGREGATE);
		column36.setColumnName("TTL_INIT_HLDN_STK");
		Column column37 = new Column();
		column37.setModel("PSS.INIT_HLDN_COST");
		Column column38 = new Column();
		column38.setModel("PSS.INIT_HLDN_COST");
		column38.setVisible(0);
		column38.setAgg(new AggDescriptor(null, "INIT_HLDN_COST",
				new SumAggOperator()));
		column38.setCalcType(CalcType.AGGREGATE);
		column38.setColumnName("TTL_INIT_HLDN_COST");
		Column column39 = new Column();
		column39.setModel("PSS.INIT_HLDN_MKV");
		Column column40 = new Column();
		column40.setModel("PSS.INIT_HLDN_MKV");
		column40.setVisible(0);
		column40.setAgg(new AggDescriptor(null, "INIT_HLDN_MKV",
				new SumAggOperator()));
		column40.setCalcType(CalcType.AGGREGATE);
		column40.setColumnName("TTL_INIT_HLDN_MKV");
		Column column41 = new Column();
		column41.setModel("PSS.END_WAREH_STK");
		Column column42 = new Column();
		column42.setModel("PSS.END_WAREH_STK");
		column42.setVisible(0);
		column42.setAgg(new AggDescriptor(null, "END_WAREH_STK",
				new SumAggOperator()));
		column42.setCalcType(CalcType.AGGREGATE);
		column42.setColumnName("TTL_END_WAREH_STK");
		Column column43 = new Column();
		column43.setModel("PSS.END_WAREH_COST");
		Column column44 = new Column();
		column44.setModel("PSS.END_WAREH_COST");
		column44.setVisible(0);
		column44.setAgg(new AggDescriptor(null, "END_WAREH_COST",
				new SumAggOperator()));
		column44.setCalcType(CalcType.AGGREGATE);
		column44.setColumnName("TTL_END_WAREH_COST");
		Column column45 = new Column();
		column45.setModel("PSS.END_WAREH_MKV");
		Column column46 = new Column();
		column46.setModel("PSS.END_WAREH_MKV");
		column46.setVisible(0);
		column46.setAgg(new AggDescriptor(null, "END_WAREH_MKV",
				new SumAggOperator()));
		column46.setCalcType(CalcType.AGGREGATE);
		column46.setColumnName("TTL_END_WAREH_MKV");
		Column column47 = new Column();
		column47.setModel("PSS.END_HLDN_STK");
		Column column48 = new Column();
		column48.setModel("PSS.END_HLDN_STK");
		column48.setVisible(0);
		column48.setAgg(new AggDescriptor(null, "END_HLDN_STK",
				new SumAggOperator()));
		column48.setCalcType(CalcType.AGGREGATE);
		column48.setColumnName("TTL_END_HLDN_STK");
		Column column49 = new Column();
		column49.setModel("PSS.END_HLDN_COST");
		Column column50 = new Column();
		column50.setModel("PSS.END_HLDN_COST");
		column50.setVisible(0);
		column50.setAgg(new AggDescriptor(null, "END_HLDN_COST",
				new SumAggOperator()));
		column50.setCalcType(CalcType.AGGREGATE);
		column50.setColumnName("TTL_END_HLDN_COST");
		Column column51 = new Column();
		column51.setModel("PSS.END_HLDN_MKV");
		Column column52 = new Column();
		column52.setModel("PSS.END_HLDN_MKV");
		column52.setVisible(0);
		column52.setAgg(new AggDescriptor(null, "END_HLDN_MKV",
				new SumAggOperator()));
		column52.setCalcType(CalcType.AGGREGATE);
		column52.setColumnName("TTL_END_HLDN_MKV");
		Column column53 = new Column();
		column53.setModel("PSS.CUR_WAREH_STK");
		Column column54 = new Column();
		column54.setModel("PSS.CUR_WAREH_STK");
		column54.setVisible(0);
		column54.setAgg(new AggDescriptor(null, "CUR_WAREH_STK",
				new SumAggOperator()));
		column54.setCalcType(CalcType.AGGREGATE);
		column54.setColumnName("TTL_CUR_WAREH_STK");
		Column column55 = new Column();
		column55.setModel("PSS.CUR_WAREH_COST");
		Column column56 = new Column();
		column56.setModel("PSS.CUR_WAREH_COST");
		column56.setVisible(0);
		column56.setAgg(new AggDescriptor(null, "CUR_WAREH_COST",
				new SumAggOperator()));
		column56.setCalcType(CalcType.AGGREGATE);
		column56.setColumnName("TTL_CUR_WAREH_COST");
		Column column57 = new Column();
		column57.setModel("PSS.CUR_WAREH_MKV");
		Column column58 = new Column();
		column58.setModel("PSS.CUR_WAREH_MKV");
		column58.setVisible(0);
		column58.setAgg(new AggDescriptor(null, "CUR_WAREH_MKV",
				new SumAggOperator()));
		column58.setCalcType(CalcType.AGGREGATE);
		column58.setColumnName("TTL_CUR_WAREH_MKV");
		Column column59 = new Column();
		column59.setModel("PSS.CUR_HLDN_STK");
		Column column60 = new Column();
		column60.setModel("PSS.CUR_HLDN_STK");
		column60.setVisible(0);
		column60.setAgg(new AggDescriptor(null, "CUR_HLDN_STK",
				new SumAggOperator()));
		column60.setCalcType(CalcType.AGGREGATE);
		column60.setColumnName("TTL_CUR_HLDN_STK");
		Column column61 = new Column();
		column61.setModel("PSS.CUR_HLDN_COST");
		Column column62 = new Column();
		column62.setModel("PSS.CUR_HLDN_COST");
		column62.setVisible(0);
		column62.setAgg(new AggDescriptor(null, "CUR_HLDN_COST",
				new SumAggOperator()));
		column62.setCalcType(CalcType.AGGREGATE);
		column62.setColumnName("TTL_CUR_HLDN_COST");
		Column column63 = new Column();
		column63.setModel("PSS.CUR_HLDN_MKV");
		Column column64 = new Column();
		column64.setModel("PSS.CUR_HLDN_MKV");
		column64.setVisible(0);
		column64.setAgg(new AggDescriptor(null, "CUR_HLDN_MKV",
				new SumAggOperator()));
		column64.setCalcType(CalcType.AGGREGATE);
		column64.setColumnName("TTL_CUR_HLDN_MKV");
		Column column65 = new Column();
		column65.setModel("PSS.PU_QTY");
		Column column66 = new Column();
		column66.setModel("PSS.PU_QTY");
		column66.setVisible(0);
		column66.setAgg(new AggDescriptor(null, "PU_QTY", new SumAggOperator()));
		column66.setCalcType(CalcType.AGGREGATE);
		column66.setColumnName("TTL_PU_QTY");
		Column column67 = new Column();
		column67.setModel("PSS.PU_VAL");
		Column column68 = new Column();
		column68.setModel("PSS.PU_VAL");
		column68.setVisible(0);
		column68.setAgg(new AggDescriptor(null, "PU_VAL", new SumAggOperator()));
		column68.setCalcType(CalcType.AGGREGATE);
		column68.setColumnName("TTL_PU_VAL");
		Column column69 = new Column();
		column69.setModel("PSS.PU_COST");
		Column column70 = new Column();
		column70.setModel("PSS.PU_COST");
		column70.setVisible(0);
		column70.setAgg(new AggDescriptor(null, "PU_COST", new SumAggOperator()));
		column70.setCalcType(CalcType.AGGREGATE);
		column70.setColumnName("TTL_PU_COST");
		Column column71 = new Column();
		column71.setModel("PSS.PU_MKV");
		Column column72 = new Column();
		column72.setModel("PSS.PU_MKV");
		column72.setVisible(0);
		column72.setAgg(new AggDescriptor(null, "PU_MKV", new SumAggOperator()));
		column72.setCalcType(CalcType.AGGREGATE);
		column72.setColumnName("TTL_PU_MKV");
		Column column73 = new Column();
		column73.setModel("PSS.PR_QTY");
		Column column74 = new Column();
		column74.setModel("PSS.PR_QTY");
		column74.setVisible(0);
		column74.setAgg(new AggDescriptor(null, "PR_QTY", new SumAggOperator()));
		column74.setCalcType(CalcType.AGGREGATE);
		column74.setColumnName("TTL_PR_QTY");
		Column column75 = new Column();
		column75.setModel("PSS.PR_VAL");
		Column column76 = new Column();
		column76.setModel("PSS.PR_VAL");
		column76.setVisible(0);
		column76.setAgg(new AggDescriptor(null, "PR_VAL", new SumAggOperator()));
		column76.setCalcType(CalcType.AGGREGATE);
		column76.setColumnName("TTL_PR_VAL");
		Column column77 = new Column();
		column77.setModel("PSS.PR_COST");
		Column column78 = new Column();
		column78.setModel("PSS.PR_COST");
		column78.setVisible(0);
		column78.setAgg(new AggDescriptor(null, "PR_COST", new SumAggOperator()));
		column78.setCalcType(CalcType.AGGREGATE);
		column78.setColumnName("TTL_PR_COST");
		Column column79 = new Column();
		column79.setModel("PSS.PR_MKV");
		Column column80 = new Column();
		column80.setModel("PSS.PR_MKV");
		column80.setVisible(0);
		column80.setAgg(new AggDescriptor(null, "PR_MKV", new SumAggOperator()));
		column80.setCalcType(CalcType.AGGREGATE);
		column80.setColumnName("TTL_PR_MKV");
		Column column81 = new Column();
		column81.setModel("PSS.SL_QTY");
		Column column82 = new Column();
		column82.setModel("PSS.SL_QTY");
		column82.setVisible(0);
		column82.setAgg(new AggDescriptor(null, "SL_QTY", new SumAggOperator()));
		column82.setCalcType(CalcType.AGGREGATE);
		column82.setColumnName("TTL_SL_QTY");
		Column column83 = new Column();
		column83.setModel("PSS.SL_VAL");
		Column column84 = new Column();
		column84.setModel("PSS.SL_VAL");
		column84.setVisible(0);
		column84.setAgg(new AggDescriptor(null, "SL_VAL", new SumAggOperator()));
		column84.setCalcType(CalcType.AGGREGATE);
		column84.setColumnName("TTL_SL_VAL");
		Column column85 = new Column();
		column85.setModel("PSS.SL_COST");
		Column column86 = new Column();
		column86.setModel("PSS.SL_COST");
		column86.setVisible(0);
		column86.setAgg(new AggDescriptor(null, "SL_COST", new SumAggOperator()));
		column86.setCalcType(CalcType.AGGREGATE);
		column86.setColumnName("TTL_SL_COST");
		Column column87 = new Column();
		column87.setModel("PSS.SL_MKV");
		Column column88 = new Column();
		column88.setModel("PSS.SL_MKV");
		column88.setVisible(0);
		column88.setAgg(new AggDescriptor(null, "SL_MKV", new SumAggOperator()));
		column88.setCalcType(CalcType.AGGREGATE);
		column88.setColumnName("TTL_SL_MKV");
		Column column89 = new Column();
		column89.setModel("PSS.SR_QTY");
		Column column90 = new Column();
		column90.setModel("PSS.SR_QTY");
		column90.setVisible(0);
		column90.setAgg(new AggDescriptor(null, "SR_QTY", new SumAggOperator()));
		column90.setCalcType(CalcType.AGGREGATE);
		column90.setColumnName("TTL_SR_QTY");
		Column column91 = new Column();
		column91.setModel("PSS.SR_VAL");
		Column column92 = new Column();
		column92.setModel("PSS.SR_VAL");
		column92.setVisible(0);
		column92.setAgg(new AggDescriptor(null, "SR_VAL", new SumAggOperator()));
		column92.setCalcType(CalcType.AGGREGATE);
		column92.setColumnName("TTL_SR_VAL");
		Column column93 = new Column();
		column93.setModel("PSS.SR_COST");
		Column column94 = new Column();
		column94.setModel("PSS.SR_COST");
		column94.setVisible(0);
		column94.setAgg(new AggDescriptor(null, "SR_COST", new SumAggOperator()));
		column94.setCalcType(CalcType.AGGREGATE);
		column94.setColumnName("TTL_SR_COST");
		Column column95 = new Column();
		column95.setModel("PSS.SR_MKV");
		Column column96 = new Column();
		column96.setModel("PSS.SR_MKV");
		column96.setVisible(0);
		column96.setAgg(new AggDescriptor(null, "SR_MKV", new SumAggOperator()));
		column96.setCalcType(CalcType.AGGREGATE);
		column96.setColumnName("TTL_SR_MKV");
		Column column97 = new Column();
		column97.setModel("PSS.RT_QTY");
		Column column98 = new Column();
		column98.setModel("PSS.RT_QTY");
		column98.setVisible(0);
		column98.setAgg(new AggDescriptor(null, "RT_QTY", new SumAggOperator()));
		column98.setCalcType(CalcType.AGGREGATE);
		column98.setColumnName("TTL_RT_QTY");
		Column column99 = new Column();
		column99.setModel("PSS.RT_VAL");
		Column column100 = new Column();
		column100.setModel("PSS.RT_VAL");
		column100.setVisible(0);
		column100.setAgg(new AggDescriptor(null, "RT_VAL", new SumAggOperator()));
		column100.setCalcType(CalcType.AGGREGATE);
		column100.setColumnName("TTL_RT_VAL");
		Column column101 = new Column();
		column101.setModel("PSS.RT_COST");
		Column column102 = new Column();
		column102.setModel("PSS.RT_COST");
		column102.setVisible(0);
		column102.setAgg(new AggDescriptor(null, "RT_COST", new SumAggOperator()));
		column102.setCalcType(CalcType.AGGREGATE);
		column102.setColumnName("TTL_RT_COST");
		Column column103 = new Column();
		column103.setModel("PSS.RT_MKV");
		Column column104 = new Column();
		column104.setModel("PSS.RT_MKV");
		column104.setVisible(0);
		column104.setAgg(new AggDescriptor(null, "RT_MKV", new SumAggOperator()));
		column104.setCalcType(CalcType.AGGREGATE);
		column104.setColumnName("TTL_RT_MKV");
		Column column105 = new Column();
		column105.setModel("PSS.TI_QTY");
		Column column106 = new Column();
		column106.setModel("PSS.TI_QTY");
		column106.setVisible(0);
		column106.setAgg(new AggDescriptor(null, "TI_QTY", new SumAggOperator()));
		column106.setCalcType(CalcType.AGGREGATE);
		column106.setColumnName("TTL_TI_QTY");
		Column column107 = new Column();
		column107.setModel("PSS.TI_VAL");
		Column column108 = new Column();
		column108.setModel("PSS.TI_VAL");
		column108.setVisible(0);
		column108.setAgg(new AggDescriptor(null, "TI_VAL", new SumAggOperator()));
		column108.setCalcType(CalcType.AGGREGATE);
		column108.setColumnName("TTL_TI_VAL");
		Column column109 = new Column();
		column109.setModel("PSS.TI_COST");
		Column column110 = new Column();
		column110.setModel("PSS.TI_COST");
		column110.setVisible(0);
		column110.setAgg(new AggDescriptor(null, "TI_COST", new SumAggOperator()));
		column110.setCalcType(CalcType.AGGREGATE);
		column110.setColumnName("TTL_TI_COST");
		Column column111 = new Column();
		column111.setModel("PSS.TI_MKV");
		Column column112 = new Column();
		column112.setModel("PSS.TI_MKV");
		column112.setVisible(0);
		column112.setAgg(new AggDescriptor(null, "TI_MKV", new SumAggOperator()));
		column112.setCalcType(CalcType.AGGREGATE);
		column112.setColumnName("TTL_TI_MKV");
		Column column113 = new Column();
		column113.setModel("PSS.TO_QTY");
		Column column114 = new Column();
		column114.setModel("PSS.TO_QTY");
		column114.setVisible(0);
		column114.setAgg(new AggDescriptor(null, "TO_QTY", new SumAggOperator()));
		column114.setCalcType(CalcType.AGGREGATE);
		column114.setColumnName("TTL_TO_QTY");
		Column column115 = new Column();
		column115.setModel("PSS.TO_VAL");
		Column column116 = new Column();
		column116.setModel("PSS.TO_VAL");
		column116.setVisible(0);
		column116.setAgg(new AggDescriptor(null, "TO_VAL", new SumAggOperator()));
		column116.setCalcType(CalcType.AGGREGATE);
		column116.setColumnName("TTL_TO_VAL");
		Column column117 = new Column();
		column117.setModel("PSS.TO_COST");
		Column column118 = new Column();
		column118.setModel("PSS.TO_COST");
		column118.setVisible(0);
		column118.setAgg(new AggDescriptor(null, "TO_COST", new SumAggOperator()));
		column118.setCalcType(CalcType.AGGREGATE);
		column118.setColumnName("TTL_TO_COST");
		Column column119 = new Column();
		column119.setModel("PSS.TO_MKV");
		Column column120 = new Column();
		column120.setModel("PSS.TO_MKV");
		column120.setVisible(0);
		column120.setAgg(new AggDescriptor(null, "TO_MKV", new SumAggOperator()));
		column120.setCalcType(CalcType.AGGREGATE);
		column120.setColumnName("TTL_TO_MKV");
		Column column121 = new Column();
		column121.setModel("PSS.PL_QTY");
		Column column122 = new Column();
		column122.setModel("PSS.PL_QTY");
		column122.setVisible(0);
		column122.setAgg(new AggDescriptor(null, "PL_QTY", new SumAggOperator()));
		column122.setCalcType(CalcType.AGGREGATE);
		column122.setColumnName("TTL_PL_QTY");
		Column column123 = new Column();
		column123.setModel("PSS.PL_VAL");
		Column column124 = new Column();
		column124.setModel("PSS.PL_VAL");
		column124.setVisible(0);
		column124.setAgg(new AggDescriptor(null, "PL_VAL", new SumAggOperator()));
		column124.setCalcType(CalcType.AGGREGATE);
		column124.setColumnName("TTL_PL_VAL");
		Column column125 = new Column();
		column125.setModel("PSS.PL_COST");
		Column column126 = new Column();
		column126.setModel("PSS.PL_COST");
		column126.setVisible(0);
		column126.setAgg(new AggDescriptor(null, "PL_COST", new SumAggOperator()));
		column126.setCalcType(CalcType.AGGREGATE);
		column126.setColumnName("TTL_PL_COST");
		Column column127 = new Column();
		column127.setModel("PSS.PL_MKV");
		Column column128 = new Column();
		column128.setModel("PSS.PL_MKV");
		column128.setVisible(0);
		column128.setAgg(new AggDescriptor(null, "PL_MKV", new SumAggOperator()));
		column128.setCalcType(CalcType.AGGREGATE);
		column128.setColumnName("TTL_PL_MKV");
		Column column129 = new Column();
		column129.setModel("PSS.OTH_QTY");
		Column column130 = new Column();
		column130.setModel("PSS.OTH_QTY");
		column130.setVisible(0);
		column130.setAgg(new AggDescriptor(null, "OTH_QTY",
				new SumAggOperator()));
		column130.setCalcType(CalcType.AGGREGATE);
		column130.setColumnName("TTL_OTH_QTY");
		Column column131 = new Column();
		column131.setModel("PSS.OTH_VAL");
		Column column132 = new Column();
		column132.setModel("PSS.OTH_VAL");
		column132.setVisible(0);
		column132.setAgg(new AggDescriptor(null, "OTH_VAL",
				new SumAggOperator()));
		column132.setCalcType(CalcType.AGGREGATE);
		column132.setColumnName("TTL_OTH_VAL");
		Column column133 = new Column();
		column133.setModel("PSS.OTH_COST");
		Column column134 = new Column();
		column134.setModel("PSS.OTH_COST");
		column134.setVisible(0);
		column134.setAgg(new AggDescriptor(null, "OTH_COST",
				new SumAggOperator()));
		column134.setCalcType(CalcType.AGGREGATE);
		column134.setColumnName("TTL_OTH_COST");
		Column column135 = new Column();
		column135.setModel("PSS.OTH_MKV");
		Column column136 = new Column();
		column136.setModel("PSS.OTH_MKV");
		column136.setVisible(0);
		column136.setAgg(new AggDescriptor(null, "OTH_MKV",
				new SumAggOperator()));
		column136.setCalcType(CalcType.AGGREGATE);
		column136.setColumnName("TTL_OTH_MKV");
		Column column137 = new Column();
		column137.setModel("PSS.HLD_QTY");
		Column column138 = new Column();
		column138.setModel("PSS.HLD_QTY");
		column138.setVisible(0);
		column138.setAgg(new AggDescriptor(null, "HLD_QTY",
				new SumAggOperator()));
		column138.setCalcType(CalcType.AGGREGATE);
		column138.setColumnName("TTL_HLD_QTY");
		Column column139 = new Column();
		column139.setModel("PSS.HLD_VAL");
		Column column140 = new Column();
		column140.setModel("PSS.HLD_VAL");
		column140.setVisible(0);
		column140.setAgg(new AggDescriptor(null, "HLD_VAL",
				new SumAggOperator()));
		column140.setCalcType(CalcType.AGGREGATE);
		column140.setColumnName("TTL_HLD_VAL");
		Column column141 = new Column();
		column141.setModel("PSS.HLD_COST");
		Column column142 = new Column();
		column142.setModel("PSS.HLD_COST");
		column142.setVisible(0);
		column142.setAgg(new AggDescriptor(null, "HLD_COST",
				new SumAggOperator()));
		column142.setCalcType(CalcType.AGGREGATE);
		column142.setColumnName("TTL_HLD_COST");
		Column column143 = new Column();
		column143.setModel("PSS.HLD_MKV");
		Column column144 = new Column();
		column144.setModel("PSS.HLD_MKV");
		column144.setVisible(0);
		column144.setAgg(new AggDescriptor(null, "HLD_MKV",
				new SumAggOperator()));
		column144.setCalcType(CalcType.AGGREGATE);
		column144.setColumnName("TTL_HLD_MKV");
		Column column145 = new Column();
		column145.setModel("PSS.ADJ_VAL");
		Column column146 = new Column();
		column146.setModel("PSS.ADJ_VAL");
		column146.setVisible(0);
		column146.setAgg(new AggDescriptor(null, "ADJ_VAL",
				new SumAggOperator()));
		column146.setCalcType(CalcType.AGGREGATE);
		column146.setColumnName("TTL_ADJ_VAL");
		Column column147 = new Column();
		column147.setModel("PSS.DIFF_COST");
		Column column148 = new Column();
		column148.setModel("PSS.DIFF_COST");
		column148.setVisible(0);
		column148.setAgg(new AggDescriptor(null, "DIFF_COST",
				new SumAggOperator()));
		column148.setCalcType(CalcType.AGGREGATE);
		column148.setColumnName("TTL_DIFF_COST");
		// Columns are added in this order, so it is the dataset's column order. Brand comes before
		// product category here.
		columnList.addAll(Arrays.asList(column1, column2, column3, column4,
				column5, column6, column7, column8, column9, column10, column11,
				column12, column13, column14, column17, column18, column15, column16,
				column19, column20, column21, column22, column23, column24,
				column25, column26, column27, column28, column29, column30,
				column31, column32, column33, column34, column35, column36,
				column37, column38, column39, column40, column41, column42,
				column43, column44, column45, column46, column47, column48,
				column49, column50, column51, column52, column53, column54,
				column55, column56, column57, column58, column59, column60,
				column61, column62, column63, column64, column65, column66,
				column67, column68, column69, column70, column71, column72,
				column73, column74, column75, column76, column77, column78,
				column79, column80, column81, column82, column83, column84,
				column85, column86, column87, column88, column89, column90,
				column91, column92, column93, column94, column95, column96,
				column97, column98, column99, column100, column101, column102,
				column103, column104, column105, column106, column107, column108,
				column109, column110, column111, column112, column113, column114,
				column115, column116, column117, column118, column119, column120,
				column121, column122, column123, column124, column125, column126,
				column127, column128, column129, column130, column131, column132,
				column133, column134, column135, column136, column137, column138,
				column139, column140, column141, column142, column143, column144,
				column145, column146, column147, column148));
		// The columns must be set and the dataset opened before any text field below binds to a
		// TTL_ column by name.
		dataSet.setColumns(columnList.toArray(new Column[0]));
		dataSet.open();
		// The list area is sized in row heights, 40 wide by 16 tall, so it scales with the table
		// font.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight() * 40, listTable.getRowHeight() * 16));


		// The titled border set a few lines below replaces this bevel border, and the same
		// BorderLayout is set again there.
		inletPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));
		inletPanel.setLayout(new BorderLayout());

		// The ANALYSIS caption serves as a MessageFormat pattern whose first argument is the PSS
		// caption; QUERY_OF, GROUP_BY, SUMMARY_OF and the other combined captions below are built
		// the same way.
		setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"ANALYSIS"), DataModel.getDefault().getCaption("PSS")));
		inletPanel.setLayout(new BorderLayout());
		inletPanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("QUERY_OF"),
				DataModel.getDefault().getCaption("PSS")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		// The filter area is a four-column grid: row 0 holds the two dates, row 1 the two grouping
		// combos, row 2 the unit check boxes and row 3 the filter holder.
		GridBagLayout filterModePanelLayout = new GridBagLayout();
		filterModePanel.setLayout(filterModePanelLayout);

		fromDateLabel = new JLabel();
		filterModePanel.add(fromDateLabel, new GridBagConstraints(0, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
				new Insets(0, 5, 5, 0), 0, 0));
		fromDateLabel.setText(DataModel.getDefault().getLabel("FROM_DATE"));

		fromDatePicker = new JDatePicker();
		filterModePanel.add(fromDatePicker, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));

		toDateLabel = new JLabel();
		filterModePanel.add(toDateLabel, new GridBagConstraints(2, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));
		toDateLabel.setText(DataModel.getDefault().getLabel("TO_DATE"));

		toDatePicker = new JDatePicker();
		filterModePanel.add(toDatePicker, new GridBagConstraints(3, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));

		warehouseGroupLabel = new JLabel();
		filterModePanel.add(warehouseGroupLabel, new GridBagConstraints(0, 1,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
		warehouseGroupLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("GROUP_BY"), DataModel.getDefault().getCaption(
				"WAREH")));

		// The prototype value sizes the combo to ten 'A' characters, because the combo has no
		// items until prepared installs its model.
		warehouseGroupCombo = new JComboBox();
		warehouseGroupCombo
				.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		// These listeners fire as soon as prepared installs models and sets the indexes. Until
		// then the combos have no model, and refreshColumns must not be triggered.
		warehouseGroupCombo.addItemListener(new WareHouseGroupComboItemListener());

		filterModePanel.add(warehouseGroupCombo, new GridBagConstraints(1, 1,
				1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));

		productGroupLabel = new JLabel();
		filterModePanel.add(productGroupLabel, new GridBagConstraints(2, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));
		productGroupLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("GROUP_BY"), DataModel.getDefault().getCaption(
				"PRODUCT")));

		productGroupCombo = new JComboBox();
		productGroupCombo
				.setPrototypeDisplayValue(StringUtilities.stringOfChar('A', 10));
		productGroupCombo.addItemListener(new ProductFilterComboItemListener());


		filterModePanel.add(productGroupCombo, new GridBagConstraints(3, 1, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 5), 0, 0));

		// The unit panel spans all four grid columns of row 2 and anchors to the west, so the
		// check boxes stay together on the left.
		unitFilterPanel = new JPanel();
		GridBagLayout unitFilterPanelLayout = new GridBagLayout();
		unitFilterPanel.setLayout(unitFilterPanelLayout);
		filterModePanel.add(unitFilterPanel, new GridBagConstraints(0, 2, 4, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// Fixed minimum column widths for the five unit check boxes.
		unitFilterPanelLayout.columnWidths = new int[] { 5, 5, 5, 7, 5 };

		companyCheck = new JCheckBox();
		unitFilterPanel.add(companyCheck, new GridBagConstraints(0, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
		// Company is ticked by default, matching the fallback in listEntity when no unit box is
		// ticked.
		companyCheck.setSelected(true);
		companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));
		// Every unit box's click ends in applyUnitFilter; the company box simply reuses the
		// listener class named after the lower-unit box.
		companyCheck.addActionListener(new LowerUnitCheckActionListener());

		// Unticked by default. Ticking it switches the filter schema to LOWER at once through
		// applyUnitFilter and then refreshes the columns.
		lowerUnitCheck = new JCheckBox();
		unitFilterPanel.add(lowerUnitCheck, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 5, 0), 0, 0));
		lowerUnitCheck.setText(DataModel.getDefault()
				.getCaption("LOWER_UNIT"));
		lowerUnitCheck.addActionListener(new LowerUnitCheckActionListener());

		warehouseMonitoredCheck = new JCheckBox();
		unitFilterPanel.add(warehouseMonitoredCheck, new GridBagConstraints(2,
				0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
		warehouseMonitoredCheck.setText(DataModel.getDefault().getCaption(
				"MTRD_WAREH"));
		warehouseMonitoredCheck
				.addActionListener(new WarehouseMonitoredCheckActionListener());

		// The listener is attached before the text and placement; the order has no effect because
		// an action listener only runs when the box is clicked.
		fiscalWarehouseCheck = new JCheckBox();
		fiscalWarehouseCheck
				.addActionListener(new FiscalWarehouseCheckActionListener());
		fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption(
				"FISCAL_WAREHOUSE"));
		unitFilterPanel.add(fiscalWarehouseCheck, new GridBagConstraints(3, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

		// The caption combines EXCLUDE_OBJECT with COMMISSION_SALES through MessageFormat.
		excludeCommissionCheck = new JCheckBox();
		excludeCommissionCheck.setText(MessageFormat.format(DataModel
				.getDefault().getCaption("EXCLUDE_OBJECT"), DataModel
				.getDefault().getCaption("COMMISSION_SALES")));
		// Hidden until PSS_COMMISSION_CONTROL says otherwise in prepared.
		excludeCommissionCheck.setVisible(false);
		unitFilterPanel.add(excludeCommissionCheck, new GridBagConstraints(4, 0,
				1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));

		filterHolderPanel = new JPanel();
		filterHolderPanel.setLayout(new BorderLayout());
		filterModePanel.add(filterHolderPanel, new GridBagConstraints(0, 3, 1,
				1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0,
				0), 0, 0));

		// Editing buttons are hidden because this frame is read-only, see checkPrivileges.
		newButton.setVisible(false);
		deleteButton.setVisible(false);

		saveButton.setVisible(false);
		cancelButton.setVisible(false);

		// The toolbar component right after the cancel button is hidden as well, with the buttons
		// around it.
		mainToolBar.getComponent(mainToolBar
				.getComponentIndex(cancelButton) + 1).setVisible(false);

		// The spread dataset exists from construction, but it gets its value columns only in
		// prepared and its underlying dataset only in applySpreadMode.
		spreadDataSet = new TdDataSet();

		spreadedCheck = new JCheckBox();
		spreadedCheck.addActionListener(new SpreadedCheckActionListener());


		
		// Item listeners also run when setSelected changes the state in code. The box starts
		// unticked, so setSelected(false) changes nothing and fires no event here; the cost, value
		// and market-value boxes below rely on the same behaviour.
		hldnCheck = new JCheckBox();
		hldnCheck.addItemListener(new HldnCheckItemListener());
		hldnCheck.setText(DataModel.getDefault().getCaption("HOLDEN"));
		hldnCheck.setSelected(false);
		mainToolBar.add(hldnCheck);

		// The cost, value and market-value boxes all start unticked, so a fresh frame shows
		// quantities only and the first refreshColumns disables those three tabs.
		costCheck = new JCheckBox();
		costCheck.addItemListener(new CostCheckItemListener());
		mainToolBar.add(costCheck);
		costCheck.setSelected(false);
		costCheck.setText(DataModel.getDefault().getCaption("COST"));

		valCheck = new JCheckBox();
		valCheck.addItemListener(new ValCheckItemListener());
		mainToolBar.add(valCheck);
		valCheck.setSelected(false);
		valCheck.setText(DataModel.getDefault().getCaption("VALUE"));

		mkvCheck = new JCheckBox();
		mkvCheck.addItemListener(new MkvCheckItemListener());
		mainToolBar.add(mkvCheck);
		mkvCheck.setSelected(false);
		mkvCheck.setText(DataModel.getDefault().getCaption("MKV"));

		// The separator splits the measure boxes from the spread and summary boxes that follow.
		mainToolBar.addSeparator();

		spreadedCheck.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		spreadedCheck.setSelected(false);
		mainToolBar.add(spreadedCheck);

		// Uses an action listener, unlike the measure boxes' item listeners, so only a click
		// toggles the footer; setSelected called in code does not.
		summaryCheck = new JCheckBox();
		summaryCheck.addActionListener(new SummaryCheckActionListener());
		summaryCheck.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("INFO_OF"), DataModel.getDefault().getCaption(
				"SUMMARY")));
		summaryCheck.setSelected(false);
		mainToolBar.add(summaryCheck);

		// The summary footer starts hidden. The summary box toggles it, so the box and the panel
		// stay in step only while nothing else changes the panel's visibility.
		listFooterPanel.setVisible(false);
		listFooterPanel.setLayout(new BorderLayout(0, 0));

		// The tabs are added in the order quantity, value, cost, market value. Index 0 is the
		// quantity tab, which refreshColumns never disables.
		tabPane = new JTabbedPane(JTabbedPane.TOP);
		listFooterPanel.add(tabPane, BorderLayout.CENTER);

		// Rows 0 to 2 each hold five label and field pairs across columns 0 to 9, and row 3 holds
		// the holden quantity.
		quantityPanel = new JPanel();
		tabPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption(
				"SUMMARY_OF"), DataModel.getDefault().getCaption("QUANTITY")),
				null, quantityPanel, null);
		GridBagLayout quantityPanelLayout = new GridBagLayout();
		// The five row entries with a final Double.MIN_VALUE weight give the grid a last row that
		// absorbs spare height, so the filled rows keep their natural size.
		quantityPanelLayout.rowHeights = new int[] { 0, 0,
				0, 0, 0 };
		quantityPanelLayout.rowWeights = new double[] { 0.0, 0.0, 0.0,
				0.0, Double.MIN_VALUE };
		quantityPanel.setLayout(quantityPanelLayout);

		initWarehStkLabel = new JLabel();
		quantityPanel.add(initWarehStkLabel, new GridBagConstraints(0, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 0, 5), 0, 0));
		initWarehStkLabel.setText(DataModel.getDefault().getLabel(
				"PSS.INIT_WAREH_STK"));

		initWarehStkField = new JdbTextField();
		quantityPanel.add(initWarehStkField, new GridBagConstraints(1, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
		initWarehStkField.setEditable(false);
		initWarehStkField.setDataSet(dataSet);
		initWarehStkField.setColumnName("TTL_INIT_WAREH_STK");

		initHldnStkLabel = new JLabel();
		initHldnStkLabel.setText(DataModel.getDefault().getLabel(
				"PSS.INIT_HLDN_STK"));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		quantityPanel.add(initHldnStkLabel, gridBagConstraints);

		initHldnStkField = new JdbTextField();
		initHldnStkField.setEditable(false);
		initHldnStkField.setDataSet(dataSet);
		initHldnStkField.setColumnName("TTL_INIT_HLDN_STK");
		GridBagConstraints gridBagConstraints_1 = new GridBagConstraints();
		gridBagConstraints_1.weightx = 1.0;
		gridBagConstraints_1.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_1.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_1.gridx = 3;
		gridBagConstraints_1.gridy = 0;
		quantityPanel.add(initHldnStkField, gridBagConstraints_1);

		endWarehStkLabel = new JLabel();
		GridBagConstraints gridBagConstraints_2 = new GridBagConstraints();
		gridBagConstraints_2.anchor = GridBagConstraints.WEST;
		gridBagConstraints_2.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_2.gridwidth = 2;
		gridBagConstraints_2.gridx = 4;
		gridBagConstraints_2.gridy = 0;
		quantityPanel.add(endWarehStkLabel, gridBagConstraints_2);
		endWarehStkLabel.setText(DataModel.getDefault().getLabel(
				"PSS.END_WAREH_STK"));

		endWarehStkField = new JdbTextField();
		GridBagConstraints gridBagConstraints_3 = new GridBagConstraints();
		gridBagConstraints_3.weightx = 1.0;
		gridBagConstraints_3.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_3.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_3.gridx = 5;
		gridBagConstraints_3.gridy = 0;
		quantityPanel.add(endWarehStkField, gridBagConstraints_3);
		endWarehStkField.setEditable(false);
		endWarehStkField.setDataSet(dataSet);
		endWarehStkField.setColumnName("TTL_END_WAREH_STK");

		endHldnStkLabel = new JLabel();
		endHldnStkLabel.setText(DataModel.getDefault().getLabel(
				"PSS.END_HLDN_STK"));
		GridBagConstraints gridBagConstraints_4 = new GridBagConstraints();
		gridBagConstraints_4.anchor = GridBagConstraints.WEST;
		gridBagConstraints_4.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_4.gridx = 6;
		gridBagConstraints_4.gridy = 0;
		quantityPanel.add(endHldnStkLabel, gridBagConstraints_4);

		endHldnStkField = new JdbTextField();
		endHldnStkField.setEditable(false);
		endHldnStkField.setDataSet(dataSet);
		endHldnStkField.setColumnName("TTL_END_HLDN_STK");
		GridBagConstraints gridBagConstraints_5 = new GridBagConstraints();
		gridBagConstraints_5.weightx = 1.0;
		gridBagConstraints_5.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_5.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_5.gridx = 7;
		gridBagConstraints_5.gridy = 0;
		quantityPanel.add(endHldnStkField, gridBagConstraints_5);

		curWarehStkLabel = new JLabel();
		GridBagConstraints gridBagConstraints_6 = new GridBagConstraints();
		gridBagConstraints_6.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_6.anchor = GridBagConstraints.WEST;
		gridBagConstraints_6.gridx = 8;
		gridBagConstraints_6.gridy = 0;
		quantityPanel.add(curWarehStkLabel, gridBagConstraints_6);
		curWarehStkLabel.setText(DataModel.getDefault().getLabel(
				"PSS.CUR_WAREH_STK"));

		curWarehStkField = new JdbTextField();
		GridBagConstraints gridBagConstraints_7 = new GridBagConstraints();
		gridBagConstraints_7.weightx = 1.0;
		gridBagConstraints_7.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_7.insets = new Insets(5, 0, 0, 5);
		gridBagConstraints_7.gridx = 9;
		gridBagConstraints_7.gridy = 0;
		quantityPanel.add(curWarehStkField, gridBagConstraints_7);
		curWarehStkField.setEditable(false);
		curWarehStkField.setDataSet(dataSet);
		curWarehStkField.setColumnName("TTL_CUR_WAREH_STK");

		curHldnStkLabel = new JLabel();
		curHldnStkLabel.setText(DataModel.getDefault().getLabel(
				"PSS.CUR_HLDN_STK"));
		GridBagConstraints gridBagConstraints_8 = new GridBagConstraints();
		gridBagConstraints_8.insets = new Insets(5, 5, 0, 5);
		gridBagConstraints_8.anchor = GridBagConstraints.WEST;
		gridBagConstraints_8.gridx = 0;
		gridBagConstraints_8.gridy = 1;
		quantityPanel.add(curHldnStkLabel, gridBagConstraints_8);

		curHldnStkField = new JdbTextField();
		curHldnStkField.setEditable(false);
		curHldnStkField.setDataSet(dataSet);
		curHldnStkField.setColumnName("TTL_CUR_HLDN_STK");
		GridBagConstraints gridBagConstraints_9 = new GridBagConstraints();
		gridBagConstraints_9.weightx = 1.0;
		gridBagConstraints_9.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_9.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_9.gridx = 1;
		gridBagConstraints_9.gridy = 1;
		quantityPanel.add(curHldnStkField, gridBagConstraints_9);

		puQtyLabel = new JLabel();
		GridBagConstraints gridBagConstraints_10 = new GridBagConstraints();
		gridBagConstraints_10.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_10.anchor = GridBagConstraints.WEST;
		gridBagConstraints_10.gridx = 2;
		gridBagConstraints_10.gridy = 1;
		quantityPanel.add(puQtyLabel, gridBagConstraints_10);
		puQtyLabel.setText(DataModel.getDefault().getLabel("PSS.PU_QTY"));

		puQtyField = new JdbTextField();
		GridBagConstraints gridBagConstraints_11 = new GridBagConstraints();
		gridBagConstraints_11.weightx = 1.0;
		gridBagConstraints_11.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_11.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_11.gridx = 3;
		gridBagConstraints_11.gridy = 1;
		quantityPanel.add(puQtyField, gridBagConstraints_11);
		puQtyField.setEditable(false);
		puQtyField.setDataSet(dataSet);
		puQtyField.setColumnName("TTL_PU_QTY");

		prQtyLabel = new JLabel();
		GridBagConstraints gridBagConstraints_12 = new GridBagConstraints();
		gridBagConstraints_12.anchor = GridBagConstraints.WEST;
		gridBagConstraints_12.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_12.gridx = 4;
		gridBagConstraints_12.gridy = 1;
		quantityPanel.add(prQtyLabel, gridBagConstraints_12);
		prQtyLabel.setText(DataModel.getDefault().getLabel("PSS.PR_QTY"));

		prQtyField = new JdbTextField();
		GridBagConstraints gridBagConstraints_13 = new GridBagConstraints();
		gridBagConstraints_13.weightx = 1.0;
		gridBagConstraints_13.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_13.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_13.gridx = 5;
		gridBagConstraints_13.gridy = 1;
		quantityPanel.add(prQtyField, gridBagConstraints_13);
		prQtyField.setEditable(false);
		prQtyField.setDataSet(dataSet);
		prQtyField.setColumnName("TTL_PR_QTY");

		slQtyLabel = new JLabel();
		GridBagConstraints gridBagConstraints_14 = new GridBagConstraints();
		gridBagConstraints_14.anchor = GridBagConstraints.WEST;
		gridBagConstraints_14.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_14.gridx = 6;
		gridBagConstraints_14.gridy = 1;
		quantityPanel.add(slQtyLabel, gridBagConstraints_14);
		slQtyLabel.setText(DataModel.getDefault().getLabel("PSS.SL_QTY"));

		slQtyField = new JdbTextField();
		GridBagConstraints gridBagConstraints_15 = new GridBagConstraints();
		gridBagConstraints_15.weightx = 1.0;
		gridBagConstraints_15.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_15.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_15.gridx = 7;
		gridBagConstraints_15.gridy = 1;
		quantityPanel.add(slQtyField, gridBagConstraints_15);
		slQtyField.setEditable(false);
		slQtyField.setDataSet(dataSet);
		slQtyField.setColumnName("TTL_SL_QTY");

		srQtyLabel = new JLabel();
		GridBagConstraints gridBagConstraints_16 = new GridBagConstraints();
		gridBagConstraints_16.anchor = GridBagConstraints.WEST;
		gridBagConstraints_16.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_16.gridx = 8;
		gridBagConstraints_16.gridy = 1;
		quantityPanel.add(srQtyLabel, gridBagConstraints_16);
		srQtyLabel.setText(DataModel.getDefault().getLabel("PSS.SR_QTY"));

		srQtyField = new JdbTextField();
		GridBagConstraints gridBagConstraints_17 = new GridBagConstraints();
		gridBagConstraints_17.weightx = 1.0;
		gridBagConstraints_17.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_17.insets = new Insets(5, 0, 0, 5);
		gridBagConstraints_17.gridx = 9;
		gridBagConstraints_17.gridy = 1;
		quantityPanel.add(srQtyField, gridBagConstraints_17);
		srQtyField.setEditable(false);
		srQtyField.setDataSet(dataSet);
		srQtyField.setColumnName("TTL_SR_QTY");

		rtQtyLabel = new JLabel();
		GridBagConstraints gridBagConstraints_18 = new GridBagConstraints();
		gridBagConstraints_18.anchor = GridBagConstraints.WEST;
		gridBagConstraints_18.insets = new Insets(5, 5, 0, 5);
		gridBagConstraints_18.gridx = 0;
		gridBagConstraints_18.gridy = 2;
		quantityPanel.add(rtQtyLabel, gridBagConstraints_18);
		rtQtyLabel.setText(DataModel.getDefault().getLabel("PSS.RT_QTY"));

		rtQtyField = new JdbTextField();
		GridBagConstraints gridBagConstraints_19 = new GridBagConstraints();
		gridBagConstraints_19.weightx = 1.0;
		gridBagConstraints_19.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_19.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_19.gridx = 1;
		gridBagConstraints_19.gridy = 2;
		quantityPanel.add(rtQtyField, gridBagConstraints_19);
		rtQtyField.setEditable(false);
		rtQtyField.setDataSet(dataSet);
		rtQtyField.setColumnName("TTL_RT_QTY");

		tiQtyLabel = new JLabel();
		GridBagConstraints gridBagConstraints_20 = new GridBagConstraints();
		gridBagConstraints_20.anchor = GridBagConstraints.WEST;
		gridBagConstraints_20.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_20.gridx = 2;
		gridBagConstraints_20.gridy = 2;
		quantityPanel.add(tiQtyLabel, gridBagConstraints_20);
		tiQtyLabel.setText(DataModel.getDefault().getLabel("PSS.TI_QTY"));

		tiQtyField = new JdbTextField();
		GridBagConstraints gridBagConstraints_21 = new GridBagConstraints();
		gridBagConstraints_21.weightx = 1.0;
		gridBagConstraints_21.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_21.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_21.gridx = 3;
		gridBagConstraints_21.gridy = 2;
		quantityPanel.add(tiQtyField, gridBagConstraints_21);
		tiQtyField.setEditable(false);
		tiQtyField.setDataSet(dataSet);
		tiQtyField.setColumnName("TTL_TI_QTY");

		toQtyLabel = new JLabel();
		GridBagConstraints gridBagConstraints_22 = new GridBagConstraints();
		gridBagConstraints_22.anchor = GridBagConstraints.WEST;
		gridBagConstraints_22.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_22.gridx = 4;
		gridBagConstraints_22.gridy = 2;
		quantityPanel.add(toQtyLabel, gridBagConstraints_22);
		toQtyLabel.setText(DataModel.getDefault().getLabel("PSS.TO_QTY"));

		toQtyField = new JdbTextField();
		GridBagConstraints gridBagConstraints_23 = new GridBagConstraints();
		gridBagConstraints_23.weightx = 1.0;
		gridBagConstraints_23.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_23.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_23.gridx = 5;
		gridBagConstraints_23.gridy = 2;
		quantityPanel.add(toQtyField, gridBagConstraints_23);
		toQtyField.setEditable(false);
		toQtyField.setDataSet(dataSet);
		toQtyField.setColumnName("TTL_TO_QTY");

		plQtyLabel = new JLabel();
		GridBagConstraints gridBagConstraints_24 = new GridBagConstraints();
		gridBagConstraints_24.anchor = GridBagConstraints.WEST;
		gridBagConstraints_24.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_24.gridx = 6;
		gridBagConstraints_24.gridy = 2;
		quantityPanel.add(plQtyLabel, gridBagConstraints_24);
		plQtyLabel.setText(DataModel.getDefault().getLabel("PSS.PL_QTY"));

		plQtyField = new JdbTextField();
		GridBagConstraints gridBagConstraints_25 = new GridBagConstraints();
		gridBagConstraints_25.weightx = 1.0;
		gridBagConstraints_25.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_25.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_25.gridx = 7;
		gridBagConstraints_25.gridy = 2;
		quantityPanel.add(plQtyField, gridBagConstraints_25);
		plQtyField.setEditable(false);
		plQtyField.setDataSet(dataSet);
		plQtyField.setColumnName("TTL_PL_QTY");

		othQtyLabel = new JLabel();
		GridBagConstraints gridBagConstraints_26 = new GridBagConstraints();
		gridBagConstraints_26.anchor = GridBagConstraints.WEST;
		gridBagConstraints_26.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_26.gridx = 8;
		gridBagConstraints_26.gridy = 2;
		quantityPanel.add(othQtyLabel, gridBagConstraints_26);
		othQtyLabel.setText(DataModel.getDefault().getLabel("PSS.OTH_QTY"));

		othQtyField = new JdbTextField();
		GridBagConstraints gridBagConstraints_27 = new GridBagConstraints();
		gridBagConstraints_27.insets = new Insets(5, 0, 0, 5);
		gridBagConstraints_27.weightx = 1.0;
		gridBagConstraints_27.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_27.gridx = 9;
		gridBagConstraints_27.gridy = 2;
		quantityPanel.add(othQtyField, gridBagConstraints_27);
		othQtyField.setEditable(false);
		othQtyField.setDataSet(dataSet);
		othQtyField.setColumnName("TTL_OTH_QTY");

		hldQtyLabel = new JLabel();
		hldQtyLabel.setText(DataModel.getDefault().getLabel("PSS.HLD_QTY"));
		// The holden quantity label and field span two grid rows so they sit in the last, spare
		// row.
		quantityPanel.add(hldQtyLabel, new GridBagConstraints(0, 3, 1, 2, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 0), 0, 0));

		hldQtyField = new JdbTextField();
		hldQtyField.setEditable(false);
		hldQtyField.setDataSet(dataSet);
		hldQtyField.setColumnName("TTL_HLD_QTY");
		quantityPanel.add(hldQtyField, new GridBagConstraints(1, 3, 1, 2, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));

		// The value tab holds movement values only; there are no INIT_, END_ or CUR_ value
		// columns. Rows 0 and 1 hold five pairs each, with the holden value as the last pair of
		// row 1.
		valuePanel = new JPanel();
		tabPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption(
				"SUMMARY_OF"), DataModel.getDefault().getCaption("VALUE")),
				null, valuePanel, null);
		GridBagLayout valuePanelLayout = new GridBagLayout();
		// Three row entries give the two filled rows plus the same spare-height row used by the
		// quantity tab.
		valuePanelLayout.rowHeights = new int[] { 0, 0, 0 };
		valuePanelLayout.rowWeights = new double[] { 0.0, 0.0,
				Double.MIN_VALUE };
		valuePanel.setLayout(valuePanelLayout);

		puValLabel = new JLabel();
		GridBagConstraints gridBagConstraints_28 = new GridBagConstraints();
		gridBagConstraints_28.anchor = GridBagConstraints.WEST;
		gridBagConstraints_28.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_28.gridx = 0;
		gridBagConstraints_28.gridy = 0;
		valuePanel.add(puValLabel, gridBagConstraints_28);
		puValLabel.setText(DataModel.getDefault().getLabel("PSS.PU_VAL"));

		puValField = new JdbTextField();
		puValField.setColumnName("TTL_PU_VAL");
		GridBagConstraints gridBagConstraints_29 = new GridBagConstraints();
		gridBagConstraints_29.weightx = 1.0;
		gridBagConstraints_29.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_29.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_29.gridx = 1;
		gridBagConstraints_29.gridy = 0;
		valuePanel.add(puValField, gridBagConstraints_29);
		puValField.setEditable(false);
		puValField.setDataSet(dataSet);

		prValLabel = new JLabel();
		GridBagConstraints gridBagConstraints_30 = new GridBagConstraints();
		gridBagConstraints_30.anchor = GridBagConstraints.WEST;
		gridBagConstraints_30.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_30.gridx = 2;
		gridBagConstraints_30.gridy = 0;
		valuePanel.add(prValLabel, gridBagConstraints_30);
		prValLabel.setText(DataModel.getDefault().getLabel("PSS.PR_VAL"));

		prValField = new JdbTextField();
		prValField.setColumnName("TTL_PR_VAL");
		GridBagConstraints gridBagConstraints_31 = new GridBagConstraints();
		gridBagConstraints_31.weightx = 1.0;
		gridBagConstraints_31.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_31.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_31.gridx = 3;
		gridBagConstraints_31.gridy = 0;
		valuePanel.add(prValField, gridBagConstraints_31);
		prValField.setEditable(false);
		prValField.setDataSet(dataSet);

		slValLabel = new JLabel();
		GridBagConstraints gridBagConstraints_32 = new GridBagConstraints();
		gridBagConstraints_32.anchor = GridBagConstraints.WEST;
		gridBagConstraints_32.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_32.gridx = 4;
		gridBagConstraints_32.gridy = 0;
		valuePanel.add(slValLabel, gridBagConstraints_32);
		slValLabel.setText(DataModel.getDefault().getLabel("PSS.SL_VAL"));

		slValField = new JdbTextField();
		slValField.setColumnName("TTL_SL_VAL");
		GridBagConstraints gridBagConstraints_33 = new GridBagConstraints();
		gridBagConstraints_33.weightx = 1.0;
		gridBagConstraints_33.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_33.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_33.gridx = 5;
		gridBagConstraints_33.gridy = 0;
		valuePanel.add(slValField, gridBagConstraints_33);
		slValField.setEditable(false);
		slValField.setDataSet(dataSet);

		srValLabel = new JLabel();
		GridBagConstraints gridBagConstraints_34 = new GridBagConstraints();
		gridBagConstraints_34.anchor = GridBagConstraints.WEST;
		gridBagConstraints_34.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_34.gridx = 6;
		gridBagConstraints_34.gridy = 0;
		valuePanel.add(srValLabel, gridBagConstraints_34);
		srValLabel.setText(DataModel.getDefault().getLabel("PSS.SR_VAL"));

		srValField = new JdbTextField();
		srValField.setColumnName("TTL_SR_VAL");
		GridBagConstraints gridBagConstraints_35 = new GridBagConstraints();
		gridBagConstraints_35.weightx = 1.0;
		gridBagConstraints_35.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_35.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_35.gridx = 7;
		gridBagConstraints_35.gridy = 0;
		valuePanel.add(srValField, gridBagConstraints_35);
		srValField.setEditable(false);
		srValField.setDataSet(dataSet);

		rtValLabel = new JLabel();
		GridBagConstraints gridBagConstraints_36 = new GridBagConstraints();
		gridBagConstraints_36.anchor = GridBagConstraints.WEST;
		gridBagConstraints_36.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_36.gridx = 8;
		gridBagConstraints_36.gridy = 0;
		valuePanel.add(rtValLabel, gridBagConstraints_36);
		rtValLabel.setText(DataModel.getDefault().getLabel("PSS.RT_VAL"));

		rtValField = new JdbTextField();
		rtValField.setColumnName("TTL_RT_VAL");
		GridBagConstraints gridBagConstraints_37 = new GridBagConstraints();
		gridBagConstraints_37.insets = new Insets(5, 0, 0, 5);
		gridBagConstraints_37.weightx = 1.0;
		gridBagConstraints_37.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_37.gridx = 9;
		gridBagConstraints_37.gridy = 0;
		valuePanel.add(rtValField, gridBagConstraints_37);
		rtValField.setEditable(false);
		rtValField.setDataSet(dataSet);

		tiValLabel = new JLabel();
		GridBagConstraints gridBagConstraints_38 = new GridBagConstraints();
		gridBagConstraints_38.anchor = GridBagConstraints.WEST;
		gridBagConstraints_38.insets = new Insets(5, 5, 5, 0);
		gridBagConstraints_38.gridx = 0;
		gridBagConstraints_38.gridy = 1;
		valuePanel.add(tiValLabel, gridBagConstraints_38);
		tiValLabel.setText(DataModel.getDefault().getLabel("PSS.TI_VAL"));

		tiValField = new JdbTextField();
		tiValField.setColumnName("TTL_TI_VAL");
		GridBagConstraints gridBagConstraints_39 = new GridBagConstraints();
		gridBagConstraints_39.weightx = 1.0;
		gridBagConstraints_39.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_39.insets = new Insets(5, 0, 5, 0);
		gridBagConstraints_39.gridx = 1;
		gridBagConstraints_39.gridy = 1;
		valuePanel.add(tiValField, gridBagConstraints_39);
		tiValField.setEditable(false);
		tiValField.setDataSet(dataSet);

		toValLabel = new JLabel();
		GridBagConstraints gridBagConstraints_40 = new GridBagConstraints();
		gridBagConstraints_40.anchor = GridBagConstraints.WEST;
		gridBagConstraints_40.insets = new Insets(5, 5, 5, 0);
		gridBagConstraints_40.gridx = 2;
		gridBagConstraints_40.gridy = 1;
		valuePanel.add(toValLabel, gridBagConstraints_40);
		toValLabel.setText(DataModel.getDefault().getLabel("PSS.TO_VAL"));

		toValField = new JdbTextField();
		toValField.setColumnName("TTL_TO_VAL");
		GridBagConstraints gridBagConstraints_41 = new GridBagConstraints();
		gridBagConstraints_41.weightx = 1.0;
		gridBagConstraints_41.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_41.insets = new Insets(5, 0, 5, 0);
		gridBagConstraints_41.gridx = 3;
		gridBagConstraints_41.gridy = 1;
		valuePanel.add(toValField, gridBagConstraints_41);
		toValField.setEditable(false);
		toValField.setDataSet(dataSet);

		plValLabel = new JLabel();
		GridBagConstraints gridBagConstraints_42 = new GridBagConstraints();
		gridBagConstraints_42.anchor = GridBagConstraints.WEST;
		gridBagConstraints_42.insets = new Insets(5, 5, 5, 0);
		gridBagConstraints_42.gridx = 4;
		gridBagConstraints_42.gridy = 1;
		valuePanel.add(plValLabel, gridBagConstraints_42);
		plValLabel.setText(DataModel.getDefault().getLabel("PSS.PL_VAL"));

		plValField = new JdbTextField();
		plValField.setColumnName("TTL_PL_VAL");
		GridBagConstraints gridBagConstraints_43 = new GridBagConstraints();
		gridBagConstraints_43.weightx = 1.0;
		gridBagConstraints_43.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_43.insets = new Insets(5, 0, 5, 0);
		gridBagConstraints_43.gridx = 5;
		gridBagConstraints_43.gridy = 1;
		valuePanel.add(plValField, gridBagConstraints_43);
		plValField.setEditable(false);
		plValField.setDataSet(dataSet);

		othValLabel = new JLabel();
		GridBagConstraints gridBagConstraints_44 = new GridBagConstraints();
		gridBagConstraints_44.anchor = GridBagConstraints.WEST;
		gridBagConstraints_44.insets = new Insets(5, 5, 5, 0);
		gridBagConstraints_44.gridx = 6;
		gridBagConstraints_44.gridy = 1;
		valuePanel.add(othValLabel, gridBagConstraints_44);
		othValLabel.setText(DataModel.getDefault().getLabel("PSS.OTH_VAL"));

		othValField = new JdbTextField();
		othValField.setColumnName("TTL_OTH_VAL");
		GridBagConstraints gridBagConstraints_45 = new GridBagConstraints();
		gridBagConstraints_45.weightx = 1.0;
		gridBagConstraints_45.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_45.insets = new Insets(5, 0, 5, 0);
		gridBagConstraints_45.gridx = 7;
		gridBagConstraints_45.gridy = 1;
		valuePanel.add(othValField, gridBagConstraints_45);
		othValField.setEditable(false);
		othValField.setDataSet(dataSet);

		hldValLabel = new JLabel();
		hldValLabel.setText(DataModel.getDefault().getLabel("PSS.HLD_VAL"));
		valuePanel.add(hldValLabel, new GridBagConstraints(8, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(5, 0, 5, 0), 0, 0));

		hldValField = new JdbTextField();
		hldValField.setEditable(false);
		hldValField.setDataSet(dataSet);
		hldValField.setColumnName("TTL_HLD_VAL");
		valuePanel.add(hldValField, new GridBagConstraints(9, 1, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 5), 0, 0));

		// Rows 0 to 2 follow the quantity layout. Row 3 holds the holden cost, ADJ_VAL and
		// DIFF_COST, the latter two being value-named columns that the cost box controls.
		costPanel = new JPanel();
		tabPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption(
				"SUMMARY_OF"), DataModel.getDefault().getCaption("COST")),
				null, costPanel, null);
		GridBagLayout costPanelLayout = new GridBagLayout();

		// The last row entry is 5 pixels high here, where the other tabs use 0.
		costPanelLayout.rowHeights = new int[] { 0, 0, 0, 0, 5 };
		costPanelLayout.rowWeights = new double[] { 0.0, 0.0, 0.0,
				0.0, Double.MIN_VALUE };
		costPanel.setLayout(costPanelLayout);

		initWarehCostLabel = new JLabel();
		GridBagConstraints gridBagConstraints_46 = new GridBagConstraints();
		gridBagConstraints_46.anchor = GridBagConstraints.WEST;
		gridBagConstraints_46.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_46.gridx = 0;
		gridBagConstraints_46.gridy = 0;
		costPanel.add(initWarehCostLabel, gridBagConstraints_46);
		initWarehCostLabel.setText(DataModel.getDefault().getLabel(
				"PSS.INIT_WAREH_COST"));

		initWarehCostField = new JdbTextField();
		initWarehCostField.setColumnName("TTL_INIT_WAREH_COST");
		GridBagConstraints gridBagConstraints_47 = new GridBagConstraints();
		gridBagConstraints_47.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_47.weightx = 1.0;
		gridBagConstraints_47.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_47.gridx = 1;
		gridBagConstraints_47.gridy = 0;
		costPanel.add(initWarehCostField, gridBagConstraints_47);
		initWarehCostField.setEditable(false);
		initWarehCostField.setDataSet(dataSet);

		initHldnCostLabel = new JLabel();
		initHldnCostLabel.setText(DataModel.getDefault().getLabel(
				"PSS.INIT_HLDN_COST"));
		GridBagConstraints gridBagConstraints_48 = new GridBagConstraints();
		gridBagConstraints_48.anchor = GridBagConstraints.WEST;
		gridBagConstraints_48.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_48.gridx = 2;
		gridBagConstraints_48.gridy = 0;
		costPanel.add(initHldnCostLabel, gridBagConstraints_48);

		initHldnCostField = new JdbTextField();
		initHldnCostField.setDataSet(dataSet);
		initHldnCostField.setColumnName("TTL_INIT_HLDN_COST");
		initHldnCostField.setEditable(false);
		GridBagConstraints gridBagConstraints_49 = new GridBagConstraints();
		gridBagConstraints_49.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_49.weightx = 1.0;
		gridBagConstraints_49.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_49.gridx = 3;
		gridBagConstraints_49.gridy = 0;
		costPanel.add(initHldnCostField, gridBagConstraints_49);

		endWarehCostLabel = new JLabel();
		GridBagConstraints gridBagConstraints_50 = new GridBagConstraints();
		gridBagConstraints_50.anchor = GridBagConstraints.WEST;
		gridBagConstraints_50.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_50.gridx = 4;
		gridBagConstraints_50.gridy = 0;
		costPanel.add(endWarehCostLabel, gridBagConstraints_50);
		endWarehCostLabel.setText(DataModel.getDefault().getLabel(
				"PSS.END_WAREH_COST"));

		endWarehCostField = new JdbTextField();
		endWarehCostField.setColumnName("TTL_END_WAREH_COST");
		GridBagConstraints gridBagConstraints_51 = new GridBagConstraints();
		gridBagConstraints_51.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_51.weightx = 1.0;
		gridBagConstraints_51.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_51.gridx = 5;
		gridBagConstraints_51.gridy = 0;
		costPanel.add(endWarehCostField, gridBagConstraints_51);
		endWarehCostField.setEditable(false);
		endWarehCostField.setDataSet(dataSet);

		endHldnCostLabel = new JLabel();
		endHldnCostLabel.setText(DataModel.getDefault().getLabel(
				"PSS.END_HLDN_COST"));
		GridBagConstraints gridBagConstraints_52 = new GridBagConstraints();
		gridBagConstraints_52.anchor = GridBagConstraints.WEST;
		gridBagConstraints_52.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_52.gridx = 6;
		gridBagConstraints_52.gridy = 0;
		costPanel.add(endHldnCostLabel, gridBagConstraints_52);

		endHldnCostField = new JdbTextField();
		endHldnCostField.setDataSet(dataSet);
		endHldnCostField.setColumnName("TTL_END_HLDN_COST");
		endHldnCostField.setEditable(false);
		GridBagConstraints gridBagConstraints_53 = new GridBagConstraints();
		gridBagConstraints_53.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_53.weightx = 1.0;
		gridBagConstraints_53.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_53.gridx = 7;
		gridBagConstraints_53.gridy = 0;
		costPanel.add(endHldnCostField, gridBagConstraints_53);

		curWarehCostLabel = new JLabel();
		GridBagConstraints gridBagConstraints_54 = new GridBagConstraints();
		gridBagConstraints_54.anchor = GridBagConstraints.WEST;
		gridBagConstraints_54.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_54.gridx = 8;
		gridBagConstraints_54.gridy = 0;
		costPanel.add(curWarehCostLabel, gridBagConstraints_54);
		curWarehCostLabel.setText(DataModel.getDefault().getLabel(
				"PSS.CUR_WAREH_COST"));

		curWarehCostField = new JdbTextField();
		curWarehCostField.setColumnName("TTL_CUR_WAREH_COST");
		GridBagConstraints gridBagConstraints_55 = new GridBagConstraints();
		gridBagConstraints_55.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_55.weightx = 1.0;
		gridBagConstraints_55.insets = new Insets(5, 0, 0, 5);
		gridBagConstraints_55.gridx = 9;
		gridBagConstraints_55.gridy = 0;
		costPanel.add(curWarehCostField, gridBagConstraints_55);
		curWarehCostField.setEditable(false);
		curWarehCostField.setDataSet(dataSet);

		curHldnCostLabel = new JLabel();
		curHldnCostLabel.setText(DataModel.getDefault().getLabel(
				"PSS.CUR_HLDN_COST"));
		GridBagConstraints gridBagConstraints_56 = new GridBagConstraints();
		gridBagConstraints_56.anchor = GridBagConstraints.WEST;
		gridBagConstraints_56.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_56.gridx = 0;
		gridBagConstraints_56.gridy = 1;
		costPanel.add(curHldnCostLabel, gridBagConstraints_56);

		curHldnCostField = new JdbTextField();
		curHldnCostField.setDataSet(dataSet);
		curHldnCostField.setColumnName("TTL_CUR_HLDN_COST");
		curHldnCostField.setEditable(false);
		GridBagConstraints gridBagConstraints_57 = new GridBagConstraints();
		gridBagConstraints_57.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_57.weightx = 1.0;
		gridBagConstraints_57.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_57.gridx = 1;
		gridBagConstraints_57.gridy = 1;
		costPanel.add(curHldnCostField, gridBagConstraints_57);

		puCostLabel = new JLabel();
		GridBagConstraints gridBagConstraints_58 = new GridBagConstraints();
		gridBagConstraints_58.anchor = GridBagConstraints.WEST;
		gridBagConstraints_58.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_58.gridx = 2;
		gridBagConstraints_58.gridy = 1;
		costPanel.add(puCostLabel, gridBagConstraints_58);
		puCostLabel.setText(DataModel.getDefault().getLabel("PSS.PU_COST"));

		puCostField = new JdbTextField();
		puCostField.setColumnName("TTL_PU_COST");
		GridBagConstraints gridBagConstraints_59 = new GridBagConstraints();
		gridBagConstraints_59.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_59.weightx = 1.0;
		gridBagConstraints_59.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_59.gridx = 3;
		gridBagConstraints_59.gridy = 1;
		costPanel.add(puCostField, gridBagConstraints_59);
		puCostField.setEditable(false);
		puCostField.setDataSet(dataSet);

		prCostLabel = new JLabel();
		GridBagConstraints gridBagConstraints_60 = new GridBagConstraints();
		gridBagConstraints_60.anchor = GridBagConstraints.WEST;
		gridBagConstraints_60.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_60.gridx = 4;
		gridBagConstraints_60.gridy = 1;
		costPanel.add(prCostLabel, gridBagConstraints_60);
		prCostLabel.setText(DataModel.getDefault().getLabel("PSS.PR_COST"));

		prCostField = new JdbTextField();
		prCostField.setColumnName("TTL_PR_COST");
		GridBagConstraints gridBagConstraints_61 = new GridBagConstraints();
		gridBagConstraints_61.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_61.weightx = 1.0;
		gridBagConstraints_61.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_61.gridx = 5;
		gridBagConstraints_61.gridy = 1;
		costPanel.add(prCostField, gridBagConstraints_61);
		prCostField.setEditable(false);
		prCostField.setDataSet(dataSet);

		slCostLabel = new JLabel();
		GridBagConstraints gridBagConstraints_62 = new GridBagConstraints();
		gridBagConstraints_62.anchor = GridBagConstraints.WEST;
		gridBagConstraints_62.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_62.gridx = 6;
		gridBagConstraints_62.gridy = 1;
		costPanel.add(slCostLabel, gridBagConstraints_62);
		slCostLabel.setText(DataModel.getDefault().getLabel("PSS.SL_COST"));

		slCostField = new JdbTextField();
		slCostField.setColumnName("TTL_SL_COST");
		GridBagConstraints gridBagConstraints_63 = new GridBagConstraints();
		gridBagConstraints_63.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_63.weightx = 1.0;
		gridBagConstraints_63.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_63.gridx = 7;
		gridBagConstraints_63.gridy = 1;
		costPanel.add(slCostField, gridBagConstraints_63);
		slCostField.setEditable(false);
		slCostField.setDataSet(dataSet);

		srCostLabel = new JLabel();
		GridBagConstraints gridBagConstraints_64 = new GridBagConstraints();
		gridBagConstraints_64.anchor = GridBagConstraints.WEST;
		gridBagConstraints_64.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_64.gridx = 8;
		gridBagConstraints_64.gridy = 1;
		costPanel.add(srCostLabel, gridBagConstraints_64);
		srCostLabel.setText(DataModel.getDefault().getLabel("PSS.SR_COST"));

		srCostField = new JdbTextField();
		srCostField.setColumnName("TTL_SR_COST");
		GridBagConstraints gridBagConstraints_65 = new GridBagConstraints();
		gridBagConstraints_65.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_65.weightx = 1.0;
		gridBagConstraints_65.insets = new Insets(5, 0, 0, 5);
		gridBagConstraints_65.gridx = 9;
		gridBagConstraints_65.gridy = 1;
		costPanel.add(srCostField, gridBagConstraints_65);
		srCostField.setEditable(false);
		srCostField.setDataSet(dataSet);

		rtCostLabel = new JLabel();
		GridBagConstraints gridBagConstraints_66 = new GridBagConstraints();
		gridBagConstraints_66.anchor = GridBagConstraints.WEST;
		gridBagConstraints_66.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_66.gridx = 0;
		gridBagConstraints_66.gridy = 2;
		costPanel.add(rtCostLabel, gridBagConstraints_66);
		rtCostLabel.setText(DataModel.getDefault().getLabel("PSS.RT_COST"));

		rtCostField = new JdbTextField();
		rtCostField.setColumnName("TTL_RT_COST");
		GridBagConstraints gridBagConstraints_67 = new GridBagConstraints();
		gridBagConstraints_67.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_67.weightx = 1.0;
		gridBagConstraints_67.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_67.gridx = 1;
		gridBagConstraints_67.gridy = 2;
		costPanel.add(rtCostField, gridBagConstraints_67);
		rtCostField.setEditable(false);
		rtCostField.setDataSet(dataSet);

		tiCostLabel = new JLabel();
		GridBagConstraints gridBagConstraints_68 = new GridBagConstraints();
		gridBagConstraints_68.anchor = GridBagConstraints.WEST;
		gridBagConstraints_68.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_68.gridx = 2;
		gridBagConstraints_68.gridy = 2;
		costPanel.add(tiCostLabel, gridBagConstraints_68);
		tiCostLabel.setText(DataModel.getDefault().getLabel("PSS.TI_COST"));

		tiCostField = new JdbTextField();
		tiCostField.setColumnName("TTL_TI_COST");
		GridBagConstraints gridBagConstraints_69 = new GridBagConstraints();
		gridBagConstraints_69.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_69.weightx = 1.0;
		gridBagConstraints_69.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_69.gridx = 3;
		gridBagConstraints_69.gridy = 2;
		costPanel.add(tiCostField, gridBagConstraints_69);
		tiCostField.setEditable(false);
		tiCostField.setDataSet(dataSet);

		toCostLabel = new JLabel();
		GridBagConstraints gridBagConstraints_70 = new GridBagConstraints();
		gridBagConstraints_70.anchor = GridBagConstraints.WEST;
		gridBagConstraints_70.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_70.gridx = 4;
		gridBagConstraints_70.gridy = 2;
		costPanel.add(toCostLabel, gridBagConstraints_70);
		toCostLabel.setText(DataModel.getDefault().getLabel("PSS.TO_COST"));

		toCostField = new JdbTextField();
		toCostField.setColumnName("TTL_TO_COST");
		GridBagConstraints gridBagConstraints_71 = new GridBagConstraints();
		gridBagConstraints_71.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_71.weightx = 1.0;
		gridBagConstraints_71.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_71.gridx = 5;
		gridBagConstraints_71.gridy = 2;
		costPanel.add(toCostField, gridBagConstraints_71);
		toCostField.setEditable(false);
		toCostField.setDataSet(dataSet);

		plCostLabel = new JLabel();
		GridBagConstraints gridBagConstraints_72 = new GridBagConstraints();
		gridBagConstraints_72.anchor = GridBagConstraints.WEST;
		gridBagConstraints_72.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_72.gridx = 6;
		gridBagConstraints_72.gridy = 2;
		costPanel.add(plCostLabel, gridBagConstraints_72);
		plCostLabel.setText(DataModel.getDefault().getLabel("PSS.PL_COST"));

		plCostField = new JdbTextField();
		plCostField.setColumnName("TTL_PL_COST");
		GridBagConstraints gridBagConstraints_73 = new GridBagConstraints();
		gridBagConstraints_73.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_73.weightx = 1.0;
		gridBagConstraints_73.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_73.gridx = 7;
		gridBagConstraints_73.gridy = 2;
		costPanel.add(plCostField, gridBagConstraints_73);
		plCostField.setEditable(false);
		plCostField.setDataSet(dataSet);

		othCostLabel = new JLabel();
		GridBagConstraints gridBagConstraints_74 = new GridBagConstraints();
		gridBagConstraints_74.anchor = GridBagConstraints.WEST;
		gridBagConstraints_74.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_74.gridx = 8;
		gridBagConstraints_74.gridy = 2;
		costPanel.add(othCostLabel, gridBagConstraints_74);
		othCostLabel.setText(DataModel.getDefault().getLabel("PSS.OTH_COST"));

		othCostField = new JdbTextField();
		othCostField.setColumnName("TTL_OTH_COST");
		GridBagConstraints gridBagConstraints_75 = new GridBagConstraints();
		gridBagConstraints_75.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_75.weightx = 1.0;
		gridBagConstraints_75.insets = new Insets(5, 0, 0, 5);
		gridBagConstraints_75.gridx = 9;
		gridBagConstraints_75.gridy = 2;
		costPanel.add(othCostField, gridBagConstraints_75);
		othCostField.setEditable(false);
		othCostField.setDataSet(dataSet);

		hldCostLabel = new JLabel();
		hldCostLabel.setText(DataModel.getDefault().getLabel("PSS.HLD_COST"));
		costPanel.add(hldCostLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 0), 0, 0));

		hldCostField = new JdbTextField();
		hldCostField.setDataSet(dataSet);
		hldCostField.setColumnName("TTL_HLD_COST");
		hldCostField.setEditable(false);
		costPanel.add(hldCostField, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));

		adjValLabel = new JLabel();
		GridBagConstraints gridBagConstraints_76 = new GridBagConstraints();
		gridBagConstraints_76.anchor = GridBagConstraints.WEST;
		gridBagConstraints_76.insets = new Insets(5, 5, 5, 0);
		gridBagConstraints_76.gridx = 2;
		gridBagConstraints_76.gridy = 3;
		costPanel.add(adjValLabel, gridBagConstraints_76);
		adjValLabel.setText(DataModel.getDefault().getLabel("PSS.ADJ_VAL"));

		adjValField = new JdbTextField();
		GridBagConstraints gridBagConstraints_77 = new GridBagConstraints();
		gridBagConstraints_77.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_77.weightx = 1.0;
		gridBagConstraints_77.insets = new Insets(5, 0, 5, 0);
		gridBagConstraints_77.gridx = 3;
		gridBagConstraints_77.gridy = 3;
		costPanel.add(adjValField, gridBagConstraints_77);
		adjValField.setEditable(false);
		adjValField.setColumnName("TTL_ADJ_VAL");
		adjValField.setDataSet(dataSet);

		diffCostLabel = new JLabel();
		diffCostLabel.setText(DataModel.getDefault().getLabel("PSS.DIFF_COST"));
		costPanel.add(diffCostLabel, new GridBagConstraints(4, 3, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 0), 0, 0));

		diffCostField = new JdbTextField();
		diffCostField.setDataSet(dataSet);
		diffCostField.setColumnName("TTL_DIFF_COST");
		diffCostField.setEditable(false);
		costPanel.add(diffCostField, new GridBagConstraints(5, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));

		// The market-value tab mirrors the quantity layout: rows 0 to 2 with five pairs each and
		// the holden market value alone in row 3.
		mkvPanel = new JPanel();
		tabPane.addTab(MessageFormat.format(DataModel.getDefault().getCaption(
				"SUMMARY_OF"), DataModel.getDefault().getCaption("MKV")), null,
				mkvPanel, null);
		GridBagLayout mkvPanelLayout = new GridBagLayout();
		mkvPanelLayout.rowHeights = new int[] { 0, 0, 0,
				0, 0 };
		mkvPanelLayout.rowWeights = new double[] { 0.0, 0.0, 0.0,
				0.0, Double.MIN_VALUE };
		mkvPanel.setLayout(mkvPanelLayout);

		initWarehMkvLabel = new JLabel();
		GridBagConstraints gridBagConstraints_78 = new GridBagConstraints();
		gridBagConstraints_78.anchor = GridBagConstraints.WEST;
		gridBagConstraints_78.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_78.gridx = 0;
		gridBagConstraints_78.gridy = 0;
		mkvPanel.add(initWarehMkvLabel, gridBagConstraints_78);
		initWarehMkvLabel.setText(DataModel.getDefault().getLabel(
				"PSS.INIT_WAREH_MKV"));

		initWarehMkvField = new JdbTextField();
		GridBagConstraints gridBagConstraints_79 = new GridBagConstraints();
		gridBagConstraints_79.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_79.weightx = 1.0;
		gridBagConstraints_79.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_79.gridx = 1;
		gridBagConstraints_79.gridy = 0;
		mkvPanel.add(initWarehMkvField, gridBagConstraints_79);
		initWarehMkvField.setEditable(false);
		initWarehMkvField.setDataSet(dataSet);
		initWarehMkvField.setColumnName("TTL_INIT_WAREH_MKV");

		initHldnMkvLabel = new JLabel();
		GridBagConstraints gridBagConstraints_80 = new GridBagConstraints();
		gridBagConstraints_80.anchor = GridBagConstraints.WEST;
		gridBagConstraints_80.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_80.gridx = 2;
		gridBagConstraints_80.gridy = 0;
		mkvPanel.add(initHldnMkvLabel, gridBagConstraints_80);
		initHldnMkvLabel.setText(DataModel.getDefault().getLabel(
				"PSS.INIT_HLDN_MKV"));

		initHldnMkvField = new JdbTextField();
		GridBagConstraints gridBagConstraints_81 = new GridBagConstraints();
		gridBagConstraints_81.weightx = 1.0;
		gridBagConstraints_81.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_81.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_81.gridx = 3;
		gridBagConstraints_81.gridy = 0;
		mkvPanel.add(initHldnMkvField, gridBagConstraints_81);
		initHldnMkvField.setEditable(false);
		initHldnMkvField.setDataSet(dataSet);
		initHldnMkvField.setColumnName("TTL_INIT_HLDN_MKV");

		endWarehMkvLabel = new JLabel();
		GridBagConstraints gridBagConstraints_82 = new GridBagConstraints();
		gridBagConstraints_82.anchor = GridBagConstraints.WEST;
		gridBagConstraints_82.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_82.gridx = 4;
		gridBagConstraints_82.gridy = 0;
		mkvPanel.add(endWarehMkvLabel, gridBagConstraints_82);
		endWarehMkvLabel.setText(DataModel.getDefault().getLabel(
				"PSS.END_WAREH_MKV"));

		endWarehMkvField = new JdbTextField();
		GridBagConstraints gridBagConstraints_83 = new GridBagConstraints();
		gridBagConstraints_83.weightx = 1.0;
		gridBagConstraints_83.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_83.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_83.gridx = 5;
		gridBagConstraints_83.gridy = 0;
		mkvPanel.add(endWarehMkvField, gridBagConstraints_83);
		endWarehMkvField.setEditable(false);
		endWarehMkvField.setDataSet(dataSet);
		endWarehMkvField.setColumnName("TTL_END_WAREH_MKV");

		endHldnMkvLabel = new JLabel();
		endHldnMkvLabel.setText(DataModel.getDefault().getLabel(
				"PSS.END_HLDN_MKV"));
		GridBagConstraints gridBagConstraints_84 = new GridBagConstraints();
		gridBagConstraints_84.anchor = GridBagConstraints.WEST;
		gridBagConstraints_84.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_84.gridx = 6;
		gridBagConstraints_84.gridy = 0;
		mkvPanel.add(endHldnMkvLabel, gridBagConstraints_84);

		endHldnMkvField = new JdbTextField();
		GridBagConstraints gridBagConstraints_85 = new GridBagConstraints();
		gridBagConstraints_85.weightx = 1.0;
		gridBagConstraints_85.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_85.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_85.gridx = 7;
		gridBagConstraints_85.gridy = 0;
		mkvPanel.add(endHldnMkvField, gridBagConstraints_85);
		endHldnMkvField.setEditable(false);
		endHldnMkvField.setDataSet(dataSet);
		endHldnMkvField.setColumnName("TTL_END_HLDN_MKV");

		curWarehMkvLabel = new JLabel();
		GridBagConstraints gridBagConstraints_86 = new GridBagConstraints();
		gridBagConstraints_86.anchor = GridBagConstraints.WEST;
		gridBagConstraints_86.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_86.gridx = 8;
		gridBagConstraints_86.gridy = 0;
		mkvPanel.add(curWarehMkvLabel, gridBagConstraints_86);
		// The label is looked up with getCaption rather than getLabel like its neighbours.
		curWarehMkvLabel.setText(DataModel.getDefault().getCaption(
				"PSS.CUR_WAREH_MKV"));

		curWarehMkvField = new JdbTextField();
		GridBagConstraints gridBagConstraints_87 = new GridBagConstraints();
		gridBagConstraints_87.insets = new Insets(5, 0, 0, 5);
		gridBagConstraints_87.weightx = 1.0;
		gridBagConstraints_87.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_87.gridx = 9;
		gridBagConstraints_87.gridy = 0;
		mkvPanel.add(curWarehMkvField, gridBagConstraints_87);
		curWarehMkvField.setEditable(false);
		curWarehMkvField.setDataSet(dataSet);
		curWarehMkvField.setColumnName("TTL_CUR_WAREH_MKV");

		curHldnMkvLabel = new JLabel();
		curHldnMkvLabel.setText(DataModel.getDefault().getLabel(
				"PSS.CUR_HLDN_MKV"));
		GridBagConstraints gridBagConstraints_88 = new GridBagConstraints();
		gridBagConstraints_88.anchor = GridBagConstraints.WEST;
		gridBagConstraints_88.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_88.gridx = 0;
		gridBagConstraints_88.gridy = 1;
		mkvPanel.add(curHldnMkvLabel, gridBagConstraints_88);

		curHldnMkvField = new JdbTextField();
		curHldnMkvField.setEditable(false);
		curHldnMkvField.setDataSet(dataSet);
		curHldnMkvField.setColumnName("TTL_CUR_HLDN_MKV");
		GridBagConstraints gridBagConstraints_89 = new GridBagConstraints();
		gridBagConstraints_89.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_89.weightx = 1.0;
		gridBagConstraints_89.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_89.gridx = 1;
		gridBagConstraints_89.gridy = 1;
		mkvPanel.add(curHldnMkvField, gridBagConstraints_89);

		puMkvLabel = new JLabel();
		GridBagConstraints gridBagConstraints_90 = new GridBagConstraints();
		gridBagConstraints_90.anchor = GridBagConstraints.WEST;
		gridBagConstraints_90.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_90.gridx = 2;
		gridBagConstraints_90.gridy = 1;
		mkvPanel.add(puMkvLabel, gridBagConstraints_90);
		puMkvLabel.setText(DataModel.getDefault().getLabel("PSS.PU_MKV"));

		puMkvField = new JdbTextField();
		GridBagConstraints gridBagConstraints_91 = new GridBagConstraints();
		gridBagConstraints_91.weightx = 1.0;
		gridBagConstraints_91.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_91.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_91.gridx = 3;
		gridBagConstraints_91.gridy = 1;
		mkvPanel.add(puMkvField, gridBagConstraints_91);
		puMkvField.setEditable(false);
		puMkvField.setColumnName("TTL_PU_MKV");
		puMkvField.setDataSet(dataSet);

		prMkvLabel = new JLabel();
		GridBagConstraints gridBagConstraints_92 = new GridBagConstraints();
		gridBagConstraints_92.anchor = GridBagConstraints.WEST;
		gridBagConstraints_92.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_92.gridx = 4;
		gridBagConstraints_92.gridy = 1;
		mkvPanel.add(prMkvLabel, gridBagConstraints_92);
		prMkvLabel.setText(DataModel.getDefault().getLabel("PSS.PR_MKV"));

		prMkvField = new JdbTextField();
		prMkvField.setColumnName("TTL_PR_MKV");
		GridBagConstraints gridBagConstraints_93 = new GridBagConstraints();
		gridBagConstraints_93.weightx = 1.0;
		gridBagConstraints_93.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_93.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_93.gridx = 5;
		gridBagConstraints_93.gridy = 1;
		mkvPanel.add(prMkvField, gridBagConstraints_93);
		prMkvField.setEditable(false);
		prMkvField.setDataSet(dataSet);

		slMkvLabel = new JLabel();
		GridBagConstraints gridBagConstraints_94 = new GridBagConstraints();
		gridBagConstraints_94.anchor = GridBagConstraints.WEST;
		gridBagConstraints_94.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_94.gridx = 6;
		gridBagConstraints_94.gridy = 1;
		mkvPanel.add(slMkvLabel, gridBagConstraints_94);
		// Like CUR_WAREH_MKV above, this label text comes from getCaption rather than getLabel.
		slMkvLabel.setText(DataModel.getDefault().getCaption("PSS.SL_MKV"));

		slMkvField = new JdbTextField();
		slMkvField.setColumnName("TTL_SL_MKV");
		GridBagConstraints gridBagConstraints_95 = new GridBagConstraints();
		gridBagConstraints_95.weightx = 1.0;
		gridBagConstraints_95.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_95.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_95.gridx = 7;
		gridBagConstraints_95.gridy = 1;
		mkvPanel.add(slMkvField, gridBagConstraints_95);
		slMkvField.setEditable(false);
		slMkvField.setDataSet(dataSet);

		srMkvLabel = new JLabel();
		GridBagConstraints gridBagConstraints_96 = new GridBagConstraints();
		gridBagConstraints_96.anchor = GridBagConstraints.WEST;
		gridBagConstraints_96.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_96.gridx = 8;
		gridBagConstraints_96.gridy = 1;
		mkvPanel.add(srMkvLabel, gridBagConstraints_96);
		srMkvLabel.setText(DataModel.getDefault().getLabel("PSS.SR_MKV"));

		srMkvField = new JdbTextField();
		srMkvField.setColumnName("TTL_SR_MKV");
		GridBagConstraints gridBagConstraints_97 = new GridBagConstraints();
		gridBagConstraints_97.insets = new Insets(5, 0, 0, 5);
		gridBagConstraints_97.weightx = 1.0;
		gridBagConstraints_97.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_97.gridx = 9;
		gridBagConstraints_97.gridy = 1;
		mkvPanel.add(srMkvField, gridBagConstraints_97);
		srMkvField.setEditable(false);
		srMkvField.setDataSet(dataSet);

		rtMkvLabel = new JLabel();
		GridBagConstraints gridBagConstraints_98 = new GridBagConstraints();
		gridBagConstraints_98.anchor = GridBagConstraints.WEST;
		gridBagConstraints_98.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_98.gridx = 0;
		gridBagConstraints_98.gridy = 2;
		mkvPanel.add(rtMkvLabel, gridBagConstraints_98);
		rtMkvLabel.setText(DataModel.getDefault().getLabel("PSS.RT_MKV"));

		rtMkvField = new JdbTextField();
		rtMkvField.setColumnName("TTL_RT_MKV");
		GridBagConstraints gridBagConstraints_99 = new GridBagConstraints();
		gridBagConstraints_99.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_99.weightx = 1.0;
		gridBagConstraints_99.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_99.gridx = 1;
		gridBagConstraints_99.gridy = 2;
		mkvPanel.add(rtMkvField, gridBagConstraints_99);
		rtMkvField.setEditable(false);
		rtMkvField.setDataSet(dataSet);

		tiMkvLabel = new JLabel();
		GridBagConstraints gridBagConstraints_100 = new GridBagConstraints();
		gridBagConstraints_100.anchor = GridBagConstraints.WEST;
		gridBagConstraints_100.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_100.gridx = 2;
		gridBagConstraints_100.gridy = 2;
		mkvPanel.add(tiMkvLabel, gridBagConstraints_100);
		tiMkvLabel.setText(DataModel.getDefault().getLabel("PSS.TI_MKV"));

		tiMkvField = new JdbTextField();
		tiMkvField.setColumnName("TTL_TI_MKV");
		GridBagConstraints gridBagConstraints_101 = new GridBagConstraints();
		gridBagConstraints_101.weightx = 1.0;
		gridBagConstraints_101.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_101.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_101.gridx = 3;
		gridBagConstraints_101.gridy = 2;
		mkvPanel.add(tiMkvField, gridBagConstraints_101);
		tiMkvField.setEditable(false);
		tiMkvField.setDataSet(dataSet);

		toMkvLabel = new JLabel();
		GridBagConstraints gridBagConstraints_102 = new GridBagConstraints();
		gridBagConstraints_102.anchor = GridBagConstraints.WEST;
		gridBagConstraints_102.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_102.gridx = 4;
		gridBagConstraints_102.gridy = 2;
		mkvPanel.add(toMkvLabel, gridBagConstraints_102);
		toMkvLabel.setText(DataModel.getDefault().getLabel("PSS.TO_MKV"));

		toMkvField = new JdbTextField();
		toMkvField.setColumnName("TTL_TO_MKV");
		GridBagConstraints gridBagConstraints_103 = new GridBagConstraints();
		gridBagConstraints_103.weightx = 1.0;
		gridBagConstraints_103.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_103.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_103.gridx = 5;
		gridBagConstraints_103.gridy = 2;
		mkvPanel.add(toMkvField, gridBagConstraints_103);
		toMkvField.setEditable(false);
		toMkvField.setDataSet(dataSet);

		plMkvLabel = new JLabel();
		GridBagConstraints gridBagConstraints_104 = new GridBagConstraints();
		gridBagConstraints_104.anchor = GridBagConstraints.WEST;
		gridBagConstraints_104.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_104.gridx = 6;
		gridBagConstraints_104.gridy = 2;
		mkvPanel.add(plMkvLabel, gridBagConstraints_104);
		plMkvLabel.setText(DataModel.getDefault().getLabel("PSS.PL_MKV"));

		plMkvField = new JdbTextField();
		plMkvField.setColumnName("TTL_PL_MKV");
		GridBagConstraints gridBagConstraints_105 = new GridBagConstraints();
		gridBagConstraints_105.weightx = 1.0;
		gridBagConstraints_105.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_105.insets = new Insets(5, 0, 0, 0);
		gridBagConstraints_105.gridx = 7;
		gridBagConstraints_105.gridy = 2;
		mkvPanel.add(plMkvField, gridBagConstraints_105);
		plMkvField.setEditable(false);
		plMkvField.setDataSet(dataSet);

		othMkvLabel = new JLabel();
		GridBagConstraints gridBagConstraints_106 = new GridBagConstraints();
		gridBagConstraints_106.anchor = GridBagConstraints.WEST;
		gridBagConstraints_106.insets = new Insets(5, 5, 0, 0);
		gridBagConstraints_106.gridx = 8;
		gridBagConstraints_106.gridy = 2;
		mkvPanel.add(othMkvLabel, gridBagConstraints_106);
		othMkvLabel.setText(DataModel.getDefault().getLabel("PSS.OTH_MKV"));

		othMkvField = new JdbTextField();
		othMkvField.setColumnName("TTL_OTH_MKV");
		GridBagConstraints gridBagConstraints_107 = new GridBagConstraints();
		gridBagConstraints_107.insets = new Insets(5, 0, 0, 5);
		gridBagConstraints_107.weightx = 1.0;
		gridBagConstraints_107.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints_107.gridx = 9;
		gridBagConstraints_107.gridy = 2;
		mkvPanel.add(othMkvField, gridBagConstraints_107);
		othMkvField.setEditable(false);
		othMkvField.setDataSet(dataSet);

		hldMkvLabel = new JLabel();
		hldMkvLabel.setText(DataModel.getDefault().getLabel("PSS.HLD_MKV"));
		mkvPanel.add(hldMkvLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(5, 5, 5, 0), 0, 0));

		hldMkvField = new JdbTextField();
		hldMkvField.setDataSet(dataSet);
		hldMkvField.setColumnName("TTL_HLD_MKV");
		hldMkvField.setEditable(false);
		mkvPanel.add(hldMkvField, new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0,
				GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(5, 0, 5, 0), 0, 0));
	}

	/**
	 * Switches the filter panel schema between lower-unit and normal mode and publishes the
	 * unit-type variables it uses. The columns are then refreshed, which also empties the current
	 * result.
	 */
	private void applyUnitFilter() {
		// Each branch puts only its own variables; neither removes what the other put, so after
		// switching modes the variable map can hold both sets.
		if (lowerUnitCheck.isSelected()) {
			// In lower-unit mode the company, monitored warehouse and fiscal warehouse boxes are
			// not read here. The LOWER schema fixes its own unit types.
			dataSetFilterPanel.setSchema("LOWER");
			dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE", "VE");
			dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE", "VE");
			dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE_WAREH", "VE;WH");
			dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE_WAREH", "WH");
		} else {
			// This branch runs only with lowerUnitCheck unticked and reads the company, monitored
			// warehouse and fiscal warehouse boxes into UNIT_TYPE.
			dataSetFilterPanel.setSchema("NORMAL");
			// The normal-mode unit type is "#" followed by one ";code" per ticked box. Company
			// plus monitored warehouse gives "#;WH;MW"; with no box ticked it stays "#".
			String unitType = "#";
			if (companyCheck.isSelected())
				unitType += ";WH";
			if (warehouseMonitoredCheck.isSelected())
				unitType += ";MW";
			if (fiscalWarehouseCheck.isSelected())
				unitType += ";SW";
			// With only the fiscal warehouse box ticked UNIT_TYPE is "#;SW"; with all three ticked
			// it is "#;WH;MW;SW".
			dataSetFilterPanel.getVariables().put("UNIT_TYPE", unitType);
		}

		// The filter panel may change height with the schema, so the split pane is resized to its
		// preferred sizes.
		listPane.resetToPreferredSizes();

		// refreshColumns is called even when only the unit choice changed, because under WAREHOUSE
		// grouping the lower-unit box changes the company columns and the spread keys.
		refreshColumns();
	}

	/**
	 * This frame only queries. View depends on the PURCHASE_SALE_STOCK_QUERY privilege, and
	 * insert, modify and delete are always off.
	 */
	protected void checkPrivileges() throws Exception {
		VariantHolder methodVh = new VariantHolder();
		// The same privilege name is also given to the filter panel as PRIV_VENDEE and PRIV_WAREH
		// in prepared, and to the warehouse picker in prepareConditions.
		canView = SysUserPaHelper.validate(null, "PURCHASE_SALE_STOCK_QUERY",
				Global.UNKNOWN_ID, methodVh);
		canInsert = false;
		canModify = false;
		canDelete = false;
	}

	/**
	 * Raw value of the PSS_PROPERTY_FIELDS parameter, a ';'-separated list of key=value entries;
	 * prepared reads only the PROD_CLS entry from it.
	 */
	private String propertyFields;
	/**
	 * The PROD_CLS value, a '+'-separated list of classification entries. It is handed to
	 * DocProductClassColumnsExtender.extend in prepared and parsed again by every refreshColumns.
	 * Null or empty means no classification columns are touched.
	 */
	private String prodClassParam;
	/**
	 * Key column names for the PROD_CLS_CODE spread key, holding
	 * "PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID" after prepared plus anything extend adds. Initialised at
	 * its declaration, it exists before the constructor body runs.
	 */
	private StringBuffer keyColumns = new StringBuffer();
	/**
	 * Collects the columns built in buildLayout. Field initialisers run before the constructor
	 * body, so the list exists when buildLayout fills it, and its order becomes the dataset's
	 * column order.
	 */
	private ArrayList<Column> columnList = new ArrayList<Column>();
	/**
	 * Raw PSS_COMMISSION_CONTROL value; prepared shows excludeCommissionCheck for "I" and also
	 * ticks it for "E".
	 */
	private String commissionControl;
	/**
	 * Source of the SPEC_CODE, SPEC_NUM and SPEC_NAME pick lists matched on SPEC_ID; created in
	 * buildLayout and loaded from ds[1] in prepared.
	 */
	private StorageDataSet specDataSet;

	/**
	 * Fetches all lookup data in one array, which prepared reads by position. Adding or moving an
	 * entry shifts the indexes read there. The two system parameters are also read here.
	 */
	protected Object prepareData() throws Exception {
		
		// entityClass names the same PurchaseSaleStock interface that listEntity calls. In the
		// array below, prepared reads index 0 colors, 1 specs, 2 warehouse grouping codes, 3
		// product grouping codes, 7 spec values, 8 spec captions, 9 the default spec number, 10
		// edition codes, 11 brands and 12 product categories.
		entityClass = PurchaseSaleStock.class;
		// Prepare data
		Object[] data = new Object[] { ColorHelper.getRecordSet(),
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
				ProductCategoryHelper.getRecordSet() };
		// Both parameters are read here alongside the other lookups and interpreted only in
		// prepared.
		propertyFields = SysParameterHelper.getValue("PSS_PROPERTY_FIELDS");
		commissionControl = SysParameterHelper.getValue("PSS_COMMISSION_CONTROL");
	
		// prepared casts its data argument back to Object[] and indexes it by the positions built
		// above.
		return data;
	}

	/**
	 * Loads the lookup data fetched by prepareData into datasets and combos, then sets the
	 * defaults. The indexes into ds must match the array order built in prepareData.
	 */
	protected void prepared(Object data) throws Exception {
		// A cast that fails at any index, for example after the array in prepareData is reordered,
		// throws ClassCastException and stops the rest of this setup, including the default
		// groupings.
		Object[] ds = (Object[]) data;

		
		// Load color data set
		DataSetHelper.loadFromRecordSet(colorDataSet, (RecordSet) ds[0]);
		// Spec rows feed the three spec pick lists, and category rows go to prodCatDataSet.
		DataSetHelper.loadFromRecordSet(specDataSet, (RecordSet) ds[1]);
		DataSetHelper.loadFromRecordSet(prodCatDataSet, (RecordSet) ds[12]);
		// Load warehouse group combo
		Vector optionVector = new Vector();
		// The first option has an empty code and text. refreshColumns treats "" as no warehouse
		// grouping and hides all unit columns, and listEntity sends "" to the server as it is.
		optionVector.add(new CodeValue("", ""));
		// warehDefIndex is a combo index, one higher than the record index because of the empty
		// first option; it is selected at the end of prepared.
		int warehDefIndex = 0;
		// If the codes hold no "WAREHOUSE" entry, warehDefIndex stays 0 and the empty option is
		// selected. With several matches, the last one wins.
		for (int i = 0; i < ((RecordSet) ds[2]).recordCount(); i++) {
			// Set warehouse group to the default value of function
			if (((RecordSet) ds[2]).getRecord(i).getField("CODE")
					.getString().equals("WAREHOUSE"))
				warehDefIndex = i + 1;
			// Each record becomes a CodeValue of CODE and DESCRIPTION. Because of the leading
			// empty option, record i sits at index i + 1: codes FISCAL_UNIT, WAREHOUSE,
			// WAREH_OWNER put WAREHOUSE at i = 1 and make warehDefIndex 2.
			optionVector.add(new CodeValue(((RecordSet) ds[2]).getRecord(i)
					.getField("CODE").getString(), ((RecordSet) ds[2])
					.getRecord(i).getField("DESCRIPTION").getString()));
		}
		// DefaultComboBoxModel selects the first element of a non-empty vector, so the empty
		// option is current until setSelectedIndex runs at the end of prepared.
		warehouseGroupCombo.setModel(new DefaultComboBoxModel(optionVector));
		// Load product group combo
		optionVector = new Vector();
		// A new vector is created rather than clearing the old one, because the warehouse model
		// built from the old vector keeps using it.
		optionVector.add(new CodeValue("", ""));
		int defIndex = 0;
		// Same layout as the warehouse combo. "PRODUCT" is the preferred default, found at
		// position i + 1.
		for (int i = 0; i < ((RecordSet) ds[3]).recordCount(); i++) {
			// Set product group to the default value of function
			if (((RecordSet) ds[3]).getRecord(i).getField("CODE")
					.getString().equals("PRODUCT"))
				defIndex = i + 1;
			// Same indexing as the warehouse combo: with product codes PROD_CLS, PRODUCT, BRAND,
			// PRODUCT is record 1 and defIndex becomes 2.
			optionVector.add(new CodeValue(((RecordSet) ds[3]).getRecord(i)
					.getField("CODE").getString(), ((RecordSet) ds[3])
					.getRecord(i).getField("DESCRIPTION").getString()));
		}
		productGroupCombo.setModel(new DefaultComboBoxModel(optionVector));
		
		// Find the product class property setting
		if (propertyFields != null && propertyFields.length() > 0) {
			// Example: "OTHER=1;PROD_CLS=PROD_CAT_ID@12+PROD_CAT_ID@15" splits into two entries,
			// and the second sets prodClassParam to "PROD_CAT_ID@12+PROD_CAT_ID@15". An entry
			// without '=' has a single part and is skipped.
			String[] properties = propertyFields.split(";");
			for (String property : properties) {
				String[] parts = property.split("=");
				// The key comparison ignores case, and a later PROD_CLS entry overrides an earlier
				// one.
				if (parts.length >= 2 && parts[0].equalsIgnoreCase("PROD_CLS")) {
					// Only parts[1] is kept, so a value that itself contains '=' is cut there:
					// "PROD_CLS=A=B" gives "A".
					prodClassParam = parts[1];
				}
			}
		}
		
		// keyColumns is a field appended to, not reset. It is built once per prepare, and extend
		// may add classification column names to it for the spread keys.
		keyColumns.append("PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID");
		
		if (prodClassParam != null && prodClassParam.length() > 0) {
			// extend is handed dataSet and keyColumns so the classification columns exist before
			// refreshColumns looks them up by name.
			DocProductClassColumnsExtender.extend(prodClassParam, dataSet, keyColumns, "PROD_CAT_NAME");
		}
		// set default from date and to date
		SysInformation sysInformation = new RMIProxy(
				Consumer.getDefaultConsumer().getSession())
				.newStub(SysInformation.class);
		// Both dates default to the server's current date, not the client clock, so an unedited
		// query covers one day.
		fromDatePicker.setDate(sysInformation.now());
		// now() is called once for each picker, so the two defaults come from two separate server
		// calls.
		toDatePicker.setDate(sysInformation.now());

		// The measure columns are kept out of the condition editor and the sort list. The same
		// array is reused for sorting below, so editing one list edits both.
		omitConditionItems = new String[] { "INIT_WAREH_STK",
				"INIT_WAREH_COST", "INIT_WAREH_MKV", "END_WAREH_STK",
				"END_WAREH_COST", "END_WAREH_MKV", "CUR_WAREH_STK",
				"CUR_WAREH_COST", "CUR_WAREH_MKV", "PU_QTY", "PU_VAL",
				"PU_COST", "PU_MKV", "SL_QTY", "SL_VAL", "SL_COST", "SL_MKV",
				"RT_QTY", "RT_VAL", "RT_COST", "RT_MKV", "TI_QTY", "TI_VAL",
				"TI_COST", "TI_MKV", "TO_QTY", "TO_VAL", "TO_COST", "TO_MKV",
				"PL_QTY", "PL_VAL", "PL_COST", "PL_MKV", "OTH_QTY", "OTH_VAL",
				"OTH_COST", "OTH_MKV", "ADJ_VAL", "DIFF_COST",};
		omitSortItems = omitConditionItems;
		listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		listTable.setHeaderFixedLineCount(SpecHelper.getSpecHeaderFixedLineCount());
		listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		listTable.setHeaderGroupColumnName("SPEC_GRP_ID");
		// Every measure, holden ones included, is summed when spec values are spread into columns.
		spreadDataSet.setValueColumns(new String[] { "INIT_WAREH_STK=#S",
				"INIT_WAREH_COST=#S", "INIT_WAREH_MKV=#S", 
				"INIT_HLDN_STK=#S", "INIT_HLDN_COST=#S",
				"INIT_HLDN_MKV=#S", "END_WAREH_STK=#S", "END_WAREH_COST=#S",
				"END_WAREH_MKV=#S", "END_HLDN_STK=#S", "END_HLDN_COST=#S",
				"END_HLDN_MKV=#S", "CUR_WAREH_STK=#S", "CUR_WAREH_COST=#S",
				"CUR_WAREH_MKV=#S", "CUR_HLDN_STK=#S", "CUR_HLDN_COST=#S",
				"CUR_HLDN_MKV=#S", "PU_QTY=#S", "PU_VAL=#S", "PU_COST=#S",
				"PU_MKV=#S", "PR_QTY=#S", "PR_VAL=#S", "PR_COST=#S",
				"PR_MKV=#S", "SL_QTY=#S", "SL_VAL=#S", "SL_COST=#S", "SL_MKV=#S",
				"SR_QTY=#S", "SR_VAL=#S", "SR_COST=#S", "SR_MKV=#S", "RT_QTY=#S",
				"RT_VAL=#S", "RT_COST=#S", "RT_MKV=#S", "TI_QTY=#S", "TI_VAL=#S",
				"TI_COST=#S", "TI_MKV=#S", "TO_QTY=#S", "TO_VAL=#S", "TO_COST=#S",
				"TO_MKV=#S", "PL_QTY=#S", "PL_VAL=#S", "PL_COST=#S", "PL_MKV=#S",
				"OTH_QTY=#S", "OTH_VAL=#S", "OTH_COST=#S", "OTH_MKV=#S",
				"HLD_QTY=#S", "HLD_VAL=#S", "HLD_COST=#S", "HLD_MKV=#S",
				"ADJ_VAL=#S", "DIFF_COST=#S", });
		// The enabled list repeats the same measure names without the suffix, so every value
		// column of the spread view is switched on.
		spreadDataSet.setEnabledValueColumns(new String[] { "INIT_WAREH_STK",
				"INIT_WAREH_COST", "INIT_WAREH_MKV", "INIT_HLDN_STK",
				"INIT_HLDN_COST", "INIT_HLDN_MKV", "END_WAREH_STK",
				"END_WAREH_COST", "END_WAREH_MKV", "END_HLDN_STK",
				"END_HLDN_COST", "END_HLDN_MKV", "CUR_WAREH_STK",
				"CUR_WAREH_COST", "CUR_WAREH_MKV", "CUR_HLDN_STK",
				"CUR_HLDN_COST", "CUR_HLDN_MKV", "PU_QTY", "PU_VAL", "PU_COST",
				"PU_MKV", "PR_QTY", "PR_VAL", "PR_COST", "PR_MKV", "SL_QTY",
				"SL_VAL", "SL_COST", "SL_MKV", "SR_QTY", "SR_VAL", "SR_COST",
				"SR_MKV", "RT_QTY", "RT_VAL", "RT_COST", "RT_MKV", "TI_QTY",
				"TI_VAL", "TI_COST", "TI_MKV", "TO_QTY", "TO_VAL", "TO_COST",
				"TO_MKV", "PL_QTY", "PL_VAL", "PL_COST", "PL_MKV", "OTH_QTY",
				"OTH_VAL", "OTH_COST", "OTH_MKV", "HLD_QTY", "HLD_VAL",
				"HLD_COST", "HLD_MKV", "ADJ_VAL", "DIFF_COST", });
		// These casts need ds[7] to be an ArrayList, ds[8] a HashMap and ds[9] a Variant, matching
		// the SpecHelper calls at those positions in prepareData.
		spreadDataSet.setExpandedKeyValues((ArrayList) ds[7]);
		spreadDataSet.setExpandedKeyCaptions((HashMap) ds[8]);
		// Spec numbers become the spread columns. Their values and captions come from ds[7] and
		// ds[8], with ds[9] for rows without a spec.
		spreadDataSet.setExpandedKeyName("SPEC_NUM");
		spreadDataSet.setDefaultExpandedKeyValue((Variant) ds[9]);
		
		// Load edition data set
		DataSetHelper.loadFromRecordSet(editionDataSet, (RecordSet) ds[10]);
		// Load brand data set
		DataSetHelper.loadFromRecordSet(brandDataSet, (RecordSet) ds[11]);
		// Cost viewing is cut only when DOC_STOCK_COST_VIEW_CONTROL is true and the user fails
		// DOC_STOCK_COST_VIEW. costCheck was left unticked in buildLayout, so disabling it keeps
		// every cost column hidden and the cost tab disabled.
		VariantHolder methodVh = new VariantHolder();
		
		// Privilege for cost view
		if (BoolStr.getBoolean(SysParameterHelper.getValue("DOC_STOCK_COST_VIEW_CONTROL"))
				&& !SysUserPaHelper.validate(null, "DOC_STOCK_COST_VIEW", Global.UNKNOWN_ID, methodVh))
			costCheck.setEnabled(false);
		
		// "I" only offers the exclude-commission box. "E" offers it already ticked. Any other
		// value or an empty setting keeps it hidden and unticked.
		if (commissionControl != null && commissionControl.length() > 0) {
			if (commissionControl.equals("I")) {
				excludeCommissionCheck.setVisible(true);
			} else if (commissionControl.equals("E")) {
				excludeCommissionCheck.setVisible(true);
				excludeCommissionCheck.setSelected(true);
			}
		}
		// record priv view
		dataSetFilterPanel.getVariables().put("PRIV_VENDEE",
				"PURCHASE_SALE_STOCK_QUERY");
		// Both variables carry the privilege used by checkPrivileges, and they are in place before
		// applyUnitFilter switches the schema below.
		dataSetFilterPanel.getVariables().put("PRIV_WAREH",
				"PURCHASE_SALE_STOCK_QUERY");
		// refreshColumns runs here, again inside applyUnitFilter, and again through the combo item
		// listeners when the default indexes are set below. The last run sees the final default
		// groupings.
		refreshColumns();

		// With the defaults, company ticked and lower unit off, this sets the NORMAL schema with
		// UNIT_TYPE "#;WH" and runs refreshColumns once more.
		applyUnitFilter();

		// Setting the indexes fires the item listeners, which call refreshColumns with the default
		// groupings.
		warehouseGroupCombo.setSelectedIndex(warehDefIndex);
		// The warehouse refresh above runs while the product combo still holds the empty option;
		// this one sees both defaults. Selecting the entry that is already current fires no item
		// event, so with no PRODUCT code defIndex 0 triggers nothing.
		productGroupCombo.setSelectedIndex(defIndex);
	}

	/**
	 * Attaches pickers to the class, warehouse and product conditions. The sort list is rebuilt
	 * from the current columns.
	 */
	protected void prepareConditions() {
		// Only these three condition names get a picker from this frame; the same callback serves
		// all three and branches on the item name.
		ConditionItemsHelper.bindPicker(conditionItems, new String[] {
				"PROD_CLS_CODE", "WAREH_NUM", "PROD_CODE" },
				new ConditionValuePickable() {
					// Opens the matching select dialog. Several picked records give a String[] of
					// codes, and a single record gives a String. The pick reports failure when the
					// dialog returns null or the item is not one of the three names, and the
					// condition value is left unchanged.
					public boolean pick(ConditionItem conditionItem,
							VariantHolder<Object> value) {
						// result stays null when a dialog returns null, which leaves value
						// untouched and makes pick return false.
						Object result = null;
						RecordSet recordSet = null;
						boolean success = true;
						if (conditionItem.name.equals("PROD_CLS_CODE")) {
							if ((recordSet = ProductClassSelectDialog.select(PurchaseSaleStockFrame.this,
									null, true, false)) != null) {
								// More than one record gives a String[] of codes; otherwise the
								// code of record 0 is returned as a plain String. Picking classes
								// A1 and B2 gives {"A1", "B2"}, and picking A1 alone gives "A1".
								if (recordSet.recordCount() > 1) {
									result = new String[recordSet.recordCount()];
									for (int i = 0; i < recordSet.recordCount(); i++)
										((String[]) result)[i] = recordSet
												.getRecord(i).getField(
														"PROD_CLS_CODE")
												.getString();
								} else {
									result = recordSet.getRecord(0)
											.getField("PROD_CLS_CODE")
											.getString();
								}
							}
						} else if (conditionItem.name.equals("PROD_CODE")) {
							// The product picker follows the same one-or-many rule, reading
							// PROD_CODE.
							if ((recordSet = ProductSelectDialog.select(PurchaseSaleStockFrame.this, null,
									true, false)) != null) {
								if (recordSet.recordCount() > 1) {
									result = new String[recordSet.recordCount()];
									for (int i = 0; i < recordSet.recordCount(); i++)
										((String[]) result)[i] = recordSet
												.getRecord(i).getField(
														"PROD_CODE")
												.getString();
								} else {
									result = recordSet.getRecord(0)
											.getField("PROD_CODE").getString();
								}
							}
						} else if (conditionItem.name.equals("WAREH_NUM")) { // warehouse
							// Warehouses are picked from the units of the current owner with type
							// "WH", under the same PURCHASE_SALE_STOCK_QUERY privilege as the
							// query.
							if ((recordSet = SysOwnerUnitSelectDialog.select(
									PurchaseSaleStockFrame.this,
									(BigDecimal) Consumer
											.getDefaultConsumer().getEnv(
													"OWNER_ID"),
									"WH", null, false, true,
									"PURCHASE_SALE_STOCK_QUERY")) != null) {
								// Warehouses are returned by their UNIT_NUM, which becomes the
								// WAREH_NUM condition value.
								if (recordSet.recordCount() > 1) {
									result = new String[recordSet.recordCount()];
									for (int i = 0; i < recordSet.recordCount(); i++)
										((String[]) result)[i] = recordSet
												.getRecord(i).getField(
														"UNIT_NUM").getString();
								} else {
									result = recordSet.getRecord(0).getField(
											"UNIT_NUM").getString();
								}
							}
						} else {
							success = false;
						}
						// Return result
						if (result != null)
							value.value = result;

						return success && result != null;
					}
				});

		// The sort list is rebuilt here as well as in refreshColumns, from the columns present at
		// this point.
		sortItems.clear();
		SortItemsHelper.load(sortItems, dataSet, omitSortItems);
		sortListPanel.setItems(sortItems);

	}

	/**
	 * Runs the remote query. It first validates the dates, then packs grouping, date and unit
	 * options. Any validation failure is thrown as an Exception whose message is shown to the
	 * user, and no remote call is made.
	 */
	protected Object listEntity(Object condition) throws Exception {
		// With no unit box ticked the query would have no unit type, so company is forced on. The
		// box is changed visibly, but the filter panel variables are not recomputed here.
		if (!companyCheck.isSelected() && !lowerUnitCheck.isSelected()
				&& !warehouseMonitoredCheck.isSelected()
				&& !fiscalWarehouseCheck.isSelected())
			companyCheck.setSelected(true);

		// The dates are read after the company fallback, so a failed date check below still leaves
		// companyCheck ticked.
		Date fromDate = fromDatePicker.getDate();
		Date toDate = toDatePicker.getDate();

		// A missing date moves focus to its picker before throwing, so the user lands on the field
		// named in the message.
		if (fromDate == null) {
			fromDatePicker.requestFocusInWindow();
			throw new Exception(MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel
					.getDefault().getCaption("FROM_DATE")));
		}

		if (toDate == null) {
			toDatePicker.requestFocusInWindow();
			throw new Exception(MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_FIELD_IS_REQUIRED"), DataModel
					.getDefault().getCaption("TO_DATE")));
		}

		// Equal dates are allowed. Only a from date later than the to date is rejected.
		if (fromDate.after(toDate)) {
			throw new Exception(MessageFormat.format(DataModel.getDefault()
					.getSentence("MSG_VALUE1_MUST_BE_NO_MORE_THAN_VALUE2"),
					DataModel.getDefault().getCaption("FROM_DATE"), DataModel
							.getDefault().getCaption("TO_DATE")));
		}

		// The codes sent to the server are the raw CodeValue codes. The empty first entry sends
		// "", meaning no grouping on that axis.
		String warehouseParam = ((CodeValue) warehouseGroupCombo
				.getSelectedItem()).code.toString();
		// Both casts need a selected CodeValue; after prepared each combo always has one, at worst
		// the empty first option.
		String productParm = ((CodeValue) productGroupCombo
				.getSelectedItem()).code.toString();


		// groupOptions carries the same grouping codes that refreshColumns used to choose the
		// visible columns, under the keys WAREHOUSE and PRODUCT.
		HashMap groupOptions = new HashMap();
		groupOptions.put("WAREHOUSE", warehouseParam);
		groupOptions.put("PRODUCT", productParm);
		// listOptions carries the two Date objects as picked and EXCL_CMS as a Boolean.
		HashMap listOptions = new HashMap();
		listOptions.put("FROM_DATE", fromDate);
		listOptions.put("TO_DATE", toDate);
		// EXCL_CMS is sent even while the box is hidden, in which case it is always false unless
		// prepared ticked it for the "E" setting.
		listOptions.put("EXCL_CMS", excludeCommissionCheck.isSelected());

		// Unit type bit flags: company, lower unit, monitored warehouse, fiscal warehouse
		int unitType = 0;

		// The unit type is a bit set: company 1, lower unit 2, monitored warehouse 4, fiscal
		// warehouse 8. Company plus fiscal warehouse sends 1 | 8 = 9, and all four send 15.
		if (companyCheck.isSelected())
			unitType |= 1;
		if (lowerUnitCheck.isSelected()) {
			unitType |= 2;
		}
		if (warehouseMonitoredCheck.isSelected())
			unitType |= 4;
		if (fiscalWarehouseCheck.isSelected())
			unitType |= 8;

		// The rows and the server message come back through these holders rather than through the
		// return value of list.
		VariantHolder dataVh = new VariantHolder();
		// The holder starts with an empty record set, so dataVh has a RecordSet value to return.
		dataVh.value = new TransientRecordSet();
		// messageVh is read only when list returns false, as the text of the RemoteException
		// thrown below.
		VariantHolder messageVh = new VariantHolder();

		// A false result from the server becomes a RemoteException carrying the server's message.
		// A true result returns the filled record set.
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(PurchaseSaleStock.class).list(
				unitType, groupOptions, listOptions, condition, dataVh,
				messageVh))
			throw new RemoteException((String) messageVh.value);

		// A value in dataVh that is not a RecordSet would fail this cast with ClassCastException.
		return (RecordSet) dataVh.value;
	}

	/**
	 * Rebuilds which columns are visible from the current grouping, unit and measure options, then
	 * reattaches the table. The table and the spread dataset are detached first, and the rows are
	 * emptied, so visibility is never changed on a dataset that is still shown. Every call
	 * therefore throws away the last query result. setModified(false) keeps the emptied set from
	 * counting as an unsaved edit.
	 */
	private void refreshColumns() {
		// Detach before touching column visibility; the table and the spread view are rebound at
		// the end by applySpreadMode.
		listTable.setDataSet(null);
		spreadDataSet.setDataSet(null);
		// The rows were fetched with the old grouping, so they may not fit the new column set;
		// they are dropped rather than shown half-hidden.
		dataSet.empty();
		setModified(false);
		// Both combos must already hold a model with a CodeValue selected. prepared installs them,
		// so this method must not run earlier, or getSelectedItem returns null.
		String warehouseParam = ((CodeValue) warehouseGroupCombo.getSelectedItem()).code.toString();
		String productParam = ((CodeValue) productGroupCombo.getSelectedItem()).code.toString();

		// Both lists start empty, so the fallback branch below only hides columns and shows none.
		String[] warehColumns = new String[0];
		String[] warehColumnsHide = new String[0];
		// The warehouse grouping codes come from the WAREH_GRP_BY system codes. Any code not
		// matched here, including the empty first entry, hides all warehouse, company and fiscal
		// unit columns.
		if (warehouseParam.equals("WAREHOUSE")) {
			// With lower units the company columns stay visible next to the warehouse, because
			// rows from several companies can appear together.
			if (lowerUnitCheck.isSelected()) {
				// Example: WAREHOUSE with lower unit ticked shows WAREH_NUM, WAREH_NAME,
				// COMPANY_CODE and COMPANY_NAME and hides the two fiscal unit columns.
				warehColumns = new String[] { "WAREH_NUM", "WAREH_NAME", "COMPANY_CODE",
						"COMPANY_NAME" };
				warehColumnsHide = new String[] { "FSCL_UNIT_CODE", "FSCL_UNIT_NAME" };
			} else {
				// Without lower units only the warehouse pair is shown; the company and fiscal
				// unit pairs are hidden.
				warehColumns = new String[] { "WAREH_NUM", "WAREH_NAME" };
				warehColumnsHide = new String[] { "FSCL_UNIT_CODE",
						"FSCL_UNIT_NAME", "COMPANY_CODE", "COMPANY_NAME" };
			}
		} else if (warehouseParam.equals("WAREH_OWNER")) {
			// Owner grouping shows the company pair and hides the warehouse and fiscal unit pairs.
			warehColumns = new String[] { "COMPANY_CODE", "COMPANY_NAME" };
			warehColumnsHide = new String[] { "FSCL_UNIT_CODE", "FSCL_UNIT_NAME",
					"WAREH_NUM", "WAREH_NAME" };

		} else if (warehouseParam.equals("FISCAL_UNIT")) {
			// Fiscal unit grouping shows only FSCL_UNIT_CODE and FSCL_UNIT_NAME.
			warehColumns = new String[] { "FSCL_UNIT_CODE", "FSCL_UNIT_NAME" };
			warehColumnsHide = new String[] { "COMPANY_CODE", "COMPANY_NAME",
					"WAREH_NUM", "WAREH_NAME" };
		} else {

			warehColumnsHide = new String[] {"FSCL_UNIT_CODE",
					"FSCL_UNIT_NAME", "WAREH_NUM", "WAREH_NAME", "COMPANY_CODE",
					"COMPANY_NAME" };
		}

		// warehouse column
		
		int i;
		
		// Unlike the product loops below, these loops call setVisible without a null check, so
		// every name in the warehouse lists must be a column of dataSet.
		for (String warehColumn : warehColumns) {
			dataSet.getColumn(warehColumn).setVisible(1);
		}
		for (String warehColumn : warehColumnsHide) {
			dataSet.getColumn(warehColumn).setVisible(0);
		}
	
		// product column
		
		String[] productColumns = new String[0];
		String[] productColumnsHide = new String[0];
		// The product grouping codes come from PROD_GRP_BY. Any code not listed here, such as the
		// empty option or a "PROD_CAT@n" code, hides every product column. A "PROD_CAT@n" code's
		// own category column is then re-shown by the classification block below.
		if (productParam.equals("PRODUCT")) {
			// PRODUCT shows all ten product columns down to color, spec and edition, and hides
			// none.
			productColumns = new String[] { "PROD_CLS_CODE",
					"PROD_CODE", "PROD_NAME", "BRAND_NAME",
					"PROD_CAT_NAME", "COLOR_CODE", "COLOR_NAME",
					"SPEC_NUM", "SPEC_NAME", "EDITION_DESC"};
			productColumnsHide = new String[] {};
		} else if (productParam.equals("PROD_CLS")) {
			// Class grouping keeps class, name, brand and category, and hides the per-product
			// code, color, spec and edition columns.
			productColumns = new String[] { "PROD_CLS_CODE", "PROD_NAME",
					"BRAND_NAME", "PROD_CAT_NAME" };
			productColumnsHide = new String[] { "PROD_CODE", "COLOR_CODE",
					"COLOR_NAME", "SPEC_NUM", "SPEC_NAME", "EDITION_DESC" };

		} else if (productParam.equals("PROD_CAT")) {
			// Category grouping shows only PROD_CAT_NAME and hides the other nine product columns.
			productColumns = new String[] { "PROD_CAT_NAME" };
			productColumnsHide = new String[] { "PROD_CLS_CODE", "PROD_CODE",
					"PROD_NAME", "BRAND_NAME", "COLOR_CODE", "COLOR_NAME",
					"SPEC_NUM", "SPEC_NAME", "EDITION_DESC" };

		} else if (productParam.equals("PROD_COLOR")) {
			// Color grouping adds the color pair to the class-level columns and hides product
			// code, spec and edition.
			productColumns = new String[] { "PROD_CLS_CODE",
					"PROD_NAME", "BRAND_NAME", "PROD_CAT_NAME", "COLOR_CODE",
					"COLOR_NAME" };
			productColumnsHide = new String[] { "PROD_CODE", "SPEC_NUM",
					"SPEC_NAME", "EDITION_DESC" };
		} else if (productParam.equals("PROD_SPEC")) {
			// Spec grouping adds SPEC_NUM and SPEC_NAME to the class-level columns in place of the
			// color pair.
			productColumns = new String[] { "PROD_CLS_CODE",
					"PROD_NAME", "BRAND_NAME", "PROD_CAT_NAME", "SPEC_NUM",
					"SPEC_NAME" };
			productColumnsHide = new String[] { "PROD_CODE", "COLOR_CODE",
					"COLOR_NAME", "EDITION_DESC" };
		} else if (productParam.equals("BRAND")) {
			// Brand grouping shows only BRAND_NAME.
			productColumns = new String[] { "BRAND_NAME"};
			productColumnsHide = new String[] { "PROD_CLS_CODE","PROD_NAME", "PROD_CAT_NAME",
					"PROD_CODE", "COLOR_CODE", "COLOR_NAME", "SPEC_NUM",
					"SPEC_NAME", "EDITION_DESC"};
		} else {
			productColumnsHide = new String[] {
			"PROD_CLS_CODE", "PROD_NAME", "BRAND_NAME",
			"PROD_CAT_NAME",
			"PROD_CODE",
			"COLOR_CODE", "COLOR_NAME", "SPEC_NUM", "SPEC_NAME", "EDITION_DESC" };
		}
		
		for (String productColumn : productColumns) {
			// The null checks let a column list name a column that the dataset may not hold.
			if (dataSet.getColumn(productColumn) != null) {
				dataSet.getColumn(productColumn).setVisible(1);
			}
		}
		
		// The hide loop runs after the show loop, so a name listed in both arrays would end
		// hidden; no branch above lists a name twice.
		for (String productColumn : productColumnsHide) {
			if (dataSet.getColumn(productColumn) != null) {
				dataSet.getColumn(productColumn).setVisible(0);
			}
		}
		
		// Product classification
		if (prodClassParam != null && prodClassParam.length() > 0) {
			// '+' is a regular-expression operator, so it is escaped.
			// "PROD_CAT_ID@12+PROD_CAT_ID@15" yields two entries, each handled separately below.
			String[] columns = prodClassParam.split("\\+");
			for (String column : columns) {
				
				// Classification columns are shown only when rows are grouped at product class
				// level or finer. Coarser groupings leave them hidden because the rows would mix
				// classes.
				boolean filter = (productParam.equals("PRODUCT") || productParam.equals("PROD_CLS") || productParam.equals("PROD_SPEC") || productParam.equals("PROD_COLOR"));

				// A category entry has the form "PROD_CAT_ID@<n>", optionally followed by a
				// "{...}" suffix. For "PROD_CAT_ID@12{x}", beginIndex is just after '@' and
				// endIndex is at '{', so cat = 12 and column becomes "PROD_CAT_ID_12". A part
				// between '@' and '{' that is not an integer makes parseInt throw
				// NumberFormatException out of refreshColumns.
				if (column.startsWith("PROD_CAT_ID@")) {
					int beginIndex = column.indexOf("@") + 1;
					int endIndex = !(column.contains("{") && column.contains("}")) ? column.length() : column.indexOf("{");
					int cat = Integer.parseInt(column.substring(beginIndex, endIndex));
					column = "PROD_CAT_ID_" + cat;
					
					// A category column is also shown when the grouping is exactly that category,
					// e.g. "PROD_CAT@12" for "PROD_CAT_ID_12".
					if (!filter) {
						filter = productParam.equals("PROD_CAT@" + cat);
					}
				}

				// The entry is skipped silently when the dataset has no column of that name.
				Column col = dataSet.hasColumn(column);
				if (col != null) {
					// Looks for the visible display column that a pick list fills into this id
					// column. A pick list whose single destination equals the rewritten name
					// replaces col, so the visibility is applied to the readable column rather
					// than the hidden id. If several match, the last one in column order wins.
					for (i = 0; i < dataSet.getColumnCount(); i++) {
						Column column0 = dataSet.getColumn(i);
						if (column0.getPickList() != null) {
							if (column0.getPickList().getDestinationColumns().length == 1 && column0.getPickList().getDestinationColumns()[0].equals(column)) {
								col = column0;
							}
						}
					}
					
					// Example: an entry COLOR_ID matches both COLOR_CODE and COLOR_NAME as their
					// single destination; COLOR_NAME comes later in column order, so only it is
					// set, to 1 under PRODUCT, PROD_CLS, PROD_SPEC or PROD_COLOR and to 0
					// otherwise, overriding the product lists above.
					col.setVisible(filter ? 1 : 0);
				}
				

			}
		}
		
		// Cost columns include ADJ_VAL and DIFF_COST, so those two follow the cost box, not the
		// value box. The matching footer tab is enabled or disabled together with them.
		String[] costColumns = { "INIT_WAREH_COST",
				"INIT_HLDN_COST", "END_WAREH_COST", "END_HLDN_COST",
				"CUR_WAREH_COST", "CUR_HLDN_COST", "PU_COST", "PR_COST",
				"SL_COST", "SR_COST", "RT_COST", "TI_COST", "TO_COST",
				"PL_COST", "OTH_COST", "HLD_COST", "ADJ_VAL", "DIFF_COST"};
		// The measure blocks run after the grouping blocks, so a measure column's visibility
		// depends only on its box, except for the holden columns that the holden block decides
		// afterwards.
		for (String costColumn : costColumns) {
			dataSet.getColumn(costColumn)
					.setVisible(costCheck.isSelected() ? 1 : 0);
		}
		// The footer tabs mirror the measure boxes. A tab for a hidden measure is disabled so its
		// totals cannot be read while the columns are off.
		tabPane.setEnabledAt(tabPane.indexOfComponent(costPanel), costCheck.isSelected());
		// value column
		String[] valColumns = { "PU_VAL", "PR_VAL","SL_VAL",  "SR_VAL", 
					"RT_VAL", "TI_VAL", "TO_VAL", "PL_VAL", "OTH_VAL",
					"HLD_VAL" };
		// The value list holds movement values only, so valCheck never affects the INIT_, END_ or
		// CUR_ columns.
		for (String valColumn : valColumns) {
			dataSet.getColumn(valColumn)
					.setVisible(valCheck.isSelected() ? 1 : 0);
		}
		tabPane.setEnabledAt(tabPane.indexOfComponent(valuePanel), valCheck.isSelected());
		// mkv column
		String[] mkvColumns = { 
				"INIT_WAREH_MKV", "INIT_HLDN_MKV", "END_WAREH_MKV",
				"END_HLDN_MKV", "CUR_WAREH_MKV", "CUR_HLDN_MKV", "PU_MKV",
				"PR_MKV", "SL_MKV", "SR_MKV", "RT_MKV", "TI_MKV", "TO_MKV",
				"PL_MKV", "OTH_MKV", "HLD_MKV"};
		for (String mkvColumn : mkvColumns) {
			dataSet.getColumn(mkvColumn)
					.setVisible(mkvCheck.isSelected() ? 1 : 0);
		}
		tabPane.setEnabledAt(tabPane.indexOfComponent(mkvPanel), mkvCheck.isSelected());
		
		// holden columns
		
		String[] undimColumns = new String[0];
		// Both lists start empty, so only one of the two loops below does any work on a given
		// call.
		String[] dimColumns = new String[0];
		// When holden is off, all holden measures are hidden, across quantity, cost, value and
		// market value. When it is on, only the holden quantities are forced visible. The holden
		// cost, value and market-value columns keep whatever the cost, value and market-value
		// blocks above set.
		if (hldnCheck.isSelected()) {
			undimColumns = new String[] { "INIT_HLDN_STK", "END_HLDN_STK", "CUR_HLDN_STK", "HLD_QTY"};
		} else {
			dimColumns =   new String[] { "INIT_HLDN_STK", "END_HLDN_STK", "CUR_HLDN_STK", "HLD_QTY", "INIT_HLDN_COST", "END_HLDN_COST",
					"CUR_HLDN_COST", "HLD_COST", "HLD_VAL","INIT_HLDN_MKV",  "END_HLDN_MKV", "CUR_HLDN_MKV", "HLD_MKV", };
		}
		// The holden block runs after the measure blocks, so hiding wins: with holden off and cost
		// on, INIT_HLDN_COST, HLD_COST and the other holden cost columns are still hidden.
		for (String undimColumn : undimColumns)
			dataSet.getColumn(undimColumn).setVisible(1);
		for (String dimColumn : dimColumns)
			dataSet.getColumn(dimColumn).setVisible(0);
		
		// A holden total field is bound to the dataset only while its column is visible. Otherwise
		// it is unbound and shows nothing, so hidden measures do not leak through the footer. This
		// must run after all visibility blocks above.
		initHldnStkField.setDataSet(dataSet.getColumn("INIT_HLDN_STK").getVisible() == 1 ? dataSet : null);
		endHldnStkField.setDataSet(dataSet.getColumn("END_HLDN_STK").getVisible() == 1 ? dataSet : null);
		curHldnStkField.setDataSet(dataSet.getColumn("CUR_HLDN_STK").getVisible() == 1 ? dataSet : null);
		hldQtyField.setDataSet(dataSet.getColumn("HLD_QTY").getVisible() == 1 ? dataSet : null);
		// Example: holden on and cost off leave INIT_HLDN_COST hidden by the cost block, so
		// initHldnCostField is unbound even though the holden box is ticked.
		initHldnCostField.setDataSet(dataSet.getColumn("INIT_HLDN_COST").getVisible() == 1 ? dataSet : null);
		endHldnCostField.setDataSet(dataSet.getColumn("END_HLDN_COST").getVisible() == 1 ? dataSet : null);
		curHldnCostField.setDataSet(dataSet.getColumn("CUR_HLDN_COST").getVisible() == 1 ? dataSet : null);
		hldCostField.setDataSet(dataSet.getColumn("HLD_COST").getVisible() == 1 ? dataSet : null);
		hldValField.setDataSet(dataSet.getColumn("HLD_VAL").getVisible() == 1 ? dataSet : null);
		initHldnMkvField.setDataSet(dataSet.getColumn("INIT_HLDN_MKV").getVisible() == 1 ? dataSet : null);
		endHldnMkvField.setDataSet(dataSet.getColumn("END_HLDN_MKV").getVisible() == 1 ? dataSet : null);
		curHldnMkvField.setDataSet(dataSet.getColumn("CUR_HLDN_MKV").getVisible() == 1 ? dataSet : null);
		hldMkvField.setDataSet(dataSet.getColumn("HLD_MKV").getVisible() == 1 ? dataSet : null);
		if (tabPane.isEnabledAt(tabPane.getSelectedIndex()))
			tabPane.setSelectedIndex(0);
		// The sort list is rebuilt because it is loaded from the dataset's columns and must follow
		// the new visibility. Measure columns are left out via omitSortItems.
		sortItems.clear();
		SortItemsHelper.load(sortItems, dataSet, omitSortItems);
		sortListPanel.setItems(sortItems);
		
		// Configure TD dataset keys

		if (productParam.equals("PRODUCT")) {
			// When extend adds nothing, the class key is
			// "PROD_CLS_CODE:*=PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID". The unit keys that follow
			// depend on the warehouse grouping, and with lower units ticked a COMPANY_CODE key
			// joins the warehouse key, matching the company columns shown above. Color, spec and
			// edition keys are always present.
			if (warehouseParam.equals("WAREHOUSE")) {
				if (lowerUnitCheck.isSelected())
					spreadDataSet.setKeyColumns(new String[] {
							"PROD_CLS_CODE:*=" + keyColumns.toString(), "WAREH_NUM:*=WAREH_NAME",
							"COMPANY_CODE:*=COMPANY_NAME",
							"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
							"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
							"EDITION:#*=EDITION_DESC" });
				else
					spreadDataSet.setKeyColumns(new String[] {
							"PROD_CLS_CODE:*=" + keyColumns.toString(), "WAREH_NUM:*=WAREH_NAME",
							"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
							"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
							"EDITION:#*=EDITION_DESC" });
			} else if (warehouseParam.equals("WAREH_OWNER")) {
				// Owner grouping keys the spread rows by company instead of by warehouse.
				spreadDataSet.setKeyColumns(new String[] {
						"PROD_CLS_CODE:*=" + keyColumns.toString(), "COMPANY_CODE:*=COMPANY_NAME",
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"EDITION:#*=EDITION_DESC" });
			} else {
				// Any other warehouse grouping, FISCAL_UNIT and the empty option included, gets no
				// unit key.
				spreadDataSet.setKeyColumns(new String[] { "PROD_CLS_CODE:*=" + keyColumns.toString(),
						"COLOR_CODE:#*=COLOR_ID;COLOR_NAME",
						"SPEC_NUM::SPEC_GRP_ID=SPEC_ID;SPEC_CODE;SPEC_NAME",
						"EDITION:#*=EDITION_DESC" });
			}
			
			// Spreading by spec number is offered only for product-level rows; every other product
			// grouping disables the box without unticking it.
			spreadedCheck.setEnabled(true);
		} else
			spreadedCheck.setEnabled(false);
		// Rebinds the table, which was detached at the top of this method.
		applySpreadMode(spreadedCheck.isEnabled()
				&& spreadedCheck.isSelected());
		// Re-navigating to the current row makes bound controls and the footer totals refresh
		// against the rebound dataset.
		listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
	}

	/**
	 * In spread mode the table shows spreadDataSet layered over dataSet, and the frame base class
	 * is told through tdDataSet. Otherwise tdDataSet is cleared so the base class works on the
	 * plain rows.
	 */
	private void applySpreadMode(boolean spreadMode) {
		if (spreadMode) {
			// The spread view is attached to dataSet only here; refreshColumns detaches it before
			// changing columns, and this call attaches it again afterwards.
			spreadDataSet.setDataSet(dataSet);
			tdDataSet = spreadDataSet;
			listTable.setDataSet(spreadDataSet);
		} else {
			// Clearing tdDataSet and binding the plain dataset leaves the spread view untouched in
			// this branch.
			tdDataSet = null;
			listTable.setDataSet(dataSet);
		}
		// The table is re-navigated after either rebind, so its current row and the bound footer
		// fields follow the new dataset.
		listTable.getDataSet().goToRow(listTable.getDataSet().getRow());
		showStatus();
	}

	/**
	 * Each cost, value, market-value or holden toggle calls refreshColumns. That method empties
	 * the dataset, so ticking any of these boxes discards the rows already listed and the user has
	 * to query again.
	 */
	private class CostCheckItemListener implements ItemListener {
		/**
		 * An item listener runs on every state change, including ones made in code through
		 * setSelected, and each run empties the rows.
		 */
		public void itemStateChanged(ItemEvent e) {
			refreshColumns();
		}
	}

	/**
	 * Action listeners run only for clicks, so unit boxes changed in code, such as companyCheck in
	 * listEntity, do not reapply the unit filter.
	 */
	private class FiscalWarehouseCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			applyUnitFilter();
		}
	}

	/**
	 * Holden changes go straight to refreshColumns and leave the filter schema and its variables
	 * as they are.
	 */
	private class HldnCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			refreshColumns();
		}
	}

	/**
	 * Shared by companyCheck and lowerUnitCheck; a click on either reapplies the whole unit filter
	 * and refreshes the columns.
	 */
	private class LowerUnitCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			applyUnitFilter();
		}
	}

	/**
	 * Same effect as the cost listener, for the market-value columns and tab.
	 */
	private class MkvCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			refreshColumns();
		}
	}

	/**
	 * A combo change fires one DESELECTED and one SELECTED event, so refreshColumns runs twice per
	 * selection; both runs see the same final selection.
	 */
	private class ProductFilterComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			refreshColumns();
		}
	}

	/**
	 * Spreading toggles at once without clearing rows. The other options go through
	 * refreshColumns, which does clear them.
	 */
	private class SpreadedCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// The box is disabled outside PRODUCT grouping, so a click, and therefore this switch,
			// can only happen while spreading is allowed.
			applySpreadMode(spreadedCheck.isSelected());
		}
	}

	/**
	 * Flips the footer's visibility rather than reading the box state.
	 */
	private class SummaryCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			listFooterPanel.setVisible(!listFooterPanel.isVisible());
		}
	}

	/**
	 * Same effect as the cost listener, for the value columns and tab.
	 */
	private class ValCheckItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			refreshColumns();
		}
	}

	/**
	 * Like the product combo, each selection runs refreshColumns twice, once for the deselected
	 * and once for the selected entry.
	 */
	private class WareHouseGroupComboItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			refreshColumns();
		}
	}

	/**
	 * A click on the monitored warehouse box reapplies the unit filter and so also empties the
	 * listed rows.
	 */
	private class WarehouseMonitoredCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			applyUnitFilter();
		}
	}

}
