/*
 * Shows stock quantities per warehouse and product as a read-only list, with a side panel of
 * pending documents for the selected row. prepareData gathers lookup record sets and system
 * parameters into a twelve-slot array, and prepared unpacks that array by the same indices, so the
 * two must change together. prepared fills the lookup datasets and sets up tdDataSet, the pivot
 * view that listTable shows over dataSet. listEntity builds a bitmask from the four filter
 * checkboxes and calls AssortedStock.list. The pending panel refreshes through recordSetProvider
 * into PendingBean.read, which reads keys from dataSet's current row.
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
import com.jalratro.crosslink.client.DocHelper;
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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Builds on the dataSet, listTable, inletPanel, mainPane, mainToolBar, worker and
 * dataSetFilterPanel of SingleDataSetFrame, and fills its prepareData, prepared, listEntity,
 * listInlet and checkPrivileges hooks.
 */
public class WarehouseAstFrame extends SingleDataSetFrame {
	/**
	 * Created as a field so it exists before initComponents binds pendingButton to it.
	 */
	private PendingAction pendingAction = new PendingAction();

	private PendingBean pendingBean =  new PendingBean();

	/**
	 * Field initializers run in textual order, so pendingBean must stay declared above this line
	 * or the provider would receive null.
	 */
	private RecordSetProvider recordSetProvider = new RecordSetProvider(pendingBean, this.worker);

	/**
	 * One of four filter checkboxes. Each adds one bit to the mode in listEntity, and all but
	 * lowerUnitCheck add one unit-type code in updateUnitTypeFilter.
	 */
	private JCheckBox fiscalWarehouseCheck;

	private JLabel qtyAcblLabel;

	private JdbTextField ttlQtyAcblField;

	private JPanel bottomFilterPanel;

	/**
	 * Starts selected, and listEntity selects it again whenever all four filter boxes are cleared.
	 */
	private JCheckBox companyCheck;

	private JCheckBox lowerUnitCheck;

	private JCheckBox monitoredWarehouseCheck;
	private JButton pendingButton;

	private JPanel rowCountPanel;

	private JLabel rowCountLabel;

	private JLabel rowCountValue;

	private TableScrollPane pendingScrollPane;

	private JdbTable pendingTable;

	/**
	 * Pivot view over dataSet that listTable displays. Its key and value columns are set in
	 * prepared, and BxiTdDataSetLoadRowListener fills derived columns as its rows load.
	 */
	private TdDataSet tdDataSet;
	private StorageDataSet brandDataSet;
	private StorageDataSet colorDataSet;
	private StorageDataSet specDataSet;
	private StorageDataSet docTypeDataSet;
	private StorageDataSet stkTypeDataSet;
	/**
	 * Holds the pending documents for the current dataSet row. Rows arrive only when listInlet
	 * refreshes it through recordSetProvider.
	 */
	private StorageDataSet pendingDataSet;
	private StorageDataSet editionDataSet;
	private StorageDataSet satDataSet;
	private StorageDataSet productCategoryDataSet;

	private JCheckBox summaryCheck;
	private JCheckBox bulkSatCheck;
	private JLabel ttlStkOnHandLabel;
	private JdbTextField ttlStkOnHandField;
	private JLabel ttlQtyExpdLabel;
	private JdbTextField ttlQtyExpdField;
	private JLabel qtyInTranLabel;
	private JdbTextField ttlQtyInTranField;
	private JLabel qtyBkdLabel;
	private JdbTextField ttlQtyBkdField;
	private JLabel qtyCmtdLabel;
	private JdbTextField ttlQtyCmtdField;

	private StorageDataSet seasonDataSet;
	/**
	 * Read from the ASSORTED_STOCK_UNIT_VISIBLE parameter in prepareData. When false, prepared
	 * sets the BXI_UNIT columns' visibility to 0.
	 */
	private boolean bxiUnitVisible = false;
	/**
	 * Kept non-null: prepareData replaces a null lookup with the empty string so the
	 * equalsIgnoreCase calls in prepared never see null.
	 */
	private String bxiDisplayMode = "";

	/**
	 * Raw STOCK_QUERY_PROPERTY_FIELDS parameter, a semicolon list of key=value pairs parsed in
	 * prepared.
	 */
	private String queryPropertyFields;

	/**
	 * Value of the PROD_CLS entry from queryPropertyFields, or null when none is present. It is a
	 * plus-separated list of extra product fields that prepared makes visible.
	 */
	private String prodClsFilter;

	/**
	 * Semicolon list of the columns grouped under PROD_CLS_CODE in tdDataSet. It is built in
	 * prepared and may be extended by DocProductClassColumnsExtender.
	 */
	private StringBuffer productClassColumns = new StringBuffer() ;

    /**
     * The order here becomes dataSet's column order, which also decides which pick-list column
     * wins in the visibility scan at the end of prepared.
     */
    private ArrayList<Column>     columnList = new ArrayList<Column>();

	/**
	 * Construct this frame.
	 */
	public WarehouseAstFrame() {
		// The starting bounds only hold until pack below resizes the frame to the preferred sizes
		// set in initComponents, such as listTablePane's.
		this.setBounds(0, 0, 800, 600);
		try {
			initComponents();
		} catch (Exception e) {
			// A failure here is only printed, so the frame still opens with whatever components
			// were built before the exception.
			e.printStackTrace();
		}
		this.pack();
	}

	//META BEGIN
	private void initComponents() throws Exception {
		//controlConstruction begin
		//DataSet Instantiation
		brandDataSet = new StorageDataSet(); // BRAND
		// Lookup datasets are created first because the pick-list descriptors below refer to them.
		// They stay empty until prepared loads them.
		colorDataSet = new StorageDataSet(); // COLOR
		specDataSet = new StorageDataSet(); // SPEC
		docTypeDataSet = new StorageDataSet(); // DOC_TYPE
		stkTypeDataSet = new StorageDataSet(); // STK_TYPE
		editionDataSet = new StorageDataSet(); // EDITION
		seasonDataSet = new StorageDataSet(); // SEASON
		satDataSet = new StorageDataSet(); // SAT
		productCategoryDataSet = new StorageDataSet(); // PROD_CAT

		//Columns Instantiation
		// =========================BEGIN=========================
		// Column Definitions for Reference DataSet: SYS_UNIT
		// =======================================================
		Column unitCode = new Column();// UNIT_CODE
		// The model string links each column to a data-model entry. Several columns below share a
		// model and differ only in column name.
		unitCode.setModel("SYS_UNIT.UNIT_CODE");
		unitCode.setVisible(0);
		Column unitName = new Column();// UNIT_NAME
		unitName.setModel("SYS_UNIT.UNIT_NAME");
		unitName.setVisible(0);
		// =========================BEGIN=========================
		// Column Definitions for Reference DataSet: VENDEE
		// =======================================================
		Column vendeeCode = new Column();// VENDEE_CODE
		vendeeCode.setModel("VENDEE.VENDEE_CODE");
		vendeeCode.setVisible(0);
		// =========================BEGIN=========================
		// Column Definitions for Master DataSet: WAREH_AST
		// =======================================================
		Column warehId = new Column();// WAREH_ID
		warehId.setVisible(0);
		warehId.setModel("WAREH_AST.WAREH_ID");
		// =========================BEGIN=========================
		// Column Definitions for Master DataSet: WAREH
		// =======================================================
		Column warehNum = new Column();// WAREH_NUM
		warehNum.setModel("WAREH.WAREH_NUM");
		// =========================BEGIN=========================
		// Column Definitions for Master DataSet: WAREH
		// =======================================================
		Column warehName = new Column();// WAREH_NAME
		warehName.setModel("WAREH.WAREH_NAME");
		// =========================BEGIN=========================
		// Column Definitions for Master DataSet: WAREH_AST
		// =======================================================
		Column prodClsId = new Column();// PROD_CLS_ID
		prodClsId.setVisible(0);
		prodClsId.setModel("WAREH_AST.PROD_CLS_ID");
		// =========================BEGIN=========================
		// Column Definitions for Master DataSet: PROD_CLS
		// =======================================================
		Column prodClsCode = new Column();// PROD_CLS_CODE
		prodClsCode.setModel("PROD_CLS.PROD_CLS_CODE");
		// =========================BEGIN=========================
		// Column Definitions for Master DataSet: PROD_CLS
		// =======================================================
		Column prodName = new Column();// PROD_NAME
		prodName.setModel("PROD_CLS.PROD_NAME");

		Column prodCatId = new Column();// PROD_CAT_ID
		prodCatId.setVisible(0);
		prodCatId.setModel("PROD_CAT.PROD_CAT_ID");

		Column prodCatName = new Column();// PROD_CAT_NAME
		prodCatName.setModel("PROD_CAT.PROD_CAT_NAME");
		// The pick list takes PROD_CAT_NAME from productCategoryDataSet, matching its PROD_CAT_ID
		// with this row's PROD_CAT_ID.
		prodCatName.setPickList(new PickListDescriptor(productCategoryDataSet, new String[] {"PROD_CAT_ID"}, new String[] {"PROD_CAT_NAME"}, new String[] {"PROD_CAT_ID"}, "PROD_CAT_NAME", true));

		Column brandId = new Column();// BRAND_ID
		brandId.setVisible(0);
		brandId.setModel("PROD_CLS.BRAND_ID");
		// =========================BEGIN=========================
		// Column Definitions for Reference DataSet: BRAND
		// =======================================================
		Column brandName = new Column();// BRAND_NAME
		brandName.setModel("BRAND.BRAND_NAME");
		// Brand names resolve from brandDataSet, which prepared loads only after recordSetProvider
		// is enabled.
		brandName.setPickList(new PickListDescriptor(brandDataSet, new String[] {"BRAND_ID"}, new String[] {"BRAND_NAME"}, new String[] {"BRAND_ID"}, "BRAND_NAME", true));

		Column colorId = new Column();// COLOR_ID
		colorId.setVisible(0);
		colorId.setModel("COLOR.COLOR_ID");
		// =========================BEGIN=========================
		// Column Definitions for Reference DataSet: COLOR
		// =======================================================
		Column colorCode = new Column();// COLOR_CODE
		colorCode.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_CODE"}, new String[] {"COLOR_ID"}, "COLOR_CODE", true));
		colorCode.setModel("COLOR.COLOR_CODE");
		// =========================BEGIN=========================
		// Column Definitions for Reference DataSet: COLOR
		// =======================================================
		Column colorName = new Column();// COLOR_NAME
		// Both color code and color name pick lists write to the destination COLOR_ID. The
		// visibility scan in prepared lets the later one, COLOR_NAME, win for a COLOR_ID field.
		colorName.setPickList(new PickListDescriptor(colorDataSet, new String[] {"COLOR_ID"}, new String[] {"COLOR_NAME"}, new String[] {"COLOR_ID"}, "COLOR_NAME", true));
		colorName.setModel("COLOR.COLOR_NAME");
		Column edition = new Column();// EDITION
		edition.setModel("PROD_CLS.EDITION");
		edition.setVisible(0);
		// =========================BEGIN=========================
		// Column Definitions for Reference DataSet: SYS_CODE_DESC
		// =======================================================
		Column editionDesc = new Column();// EDITION_DESC
		editionDesc.setModel("SYS_CODE_DESC.EDITION_DESC");
		// The pick list maps SYS_CODE CODE to DESCRIPTION, matching against this row's EDITION
		// value.
		editionDesc.setPickList(new PickListDescriptor(editionDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"EDITION"}, "DESCRIPTION", true));
		Column yearVal = new Column();// YEAR_VAL
		yearVal.setModel("PROD_CLS.YEAR_VAL");
		Column season = new Column();// SEASON
		season.setModel("PROD_CLS.SEASON");
		season.setVisible(0);
		// =========================BEGIN=========================
		// Column Definitions for Reference DataSet: SYS_CODE_DESC
		// =======================================================
		Column seasonDesc = new Column();// SEASON_DESC
		seasonDesc.setCalcType(3);
		// Season descriptions resolve the same way from seasonDataSet against SEASON.
		seasonDesc.setPickList(new PickListDescriptor(seasonDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"SEASON"}, "DESCRIPTION", true));
		seasonDesc.setModel("SYS_CODE_DESC.SEASON_DESC");
		Column satId = new Column();// SAT_ID
		satId.setVisible(0);
		satId.setModel("WAREH_AST.SAT_ID");
		// =========================BEGIN=========================
		// Column Definitions for Reference DataSet: SAT
		// =======================================================
		Column satNum = new Column();// SAT_NUM
		satNum.setModel("SAT.SAT_NUM");
		// =========================BEGIN=========================
		// Column Definitions for Reference DataSet: SAT
		// =======================================================
		Column satName = new Column();// SAT_NAME
		satName.setModel("SAT.SAT_NAME");
		satName.setPickList(new PickListDescriptor(satDataSet, new String[] {"SAT_ID"}, new String[] {"SAT_NAME"}, new String[] {"SAT_ID"}, "SAT_NAME", true));
		// The satellite name shows only as a lookup. prepared sets its visibility to 1 when
		// bxiDisplayMode is N or B.
		satName.setEditable(false);
		satName.setVisible(0);
		Column blkSpecId = new Column();// BLK_SPEC_ID
		blkSpecId.setModel("SPEC.SPEC_ID");
		// The bulk spec columns share the SPEC model with specId and specNum, so they get distinct
		// column names to live in the same dataset. BxiTdDataSetLoadRowListener fills them.
		blkSpecId.setColumnName("BLK_SPEC_ID");
		blkSpecId.setVisible(0);
		Column blkSpecNum = new Column();// BLK_SPEC_NUM
		blkSpecNum.setModel("SPEC.SPEC_NUM");
		blkSpecNum.setColumnName("BLK_SPEC_NUM");
		blkSpecNum.setVisible(0);
		// =========================BEGIN=========================
		// Column Definitions for Reference DataSet: SPEC
		// =======================================================
		Column blkSpecName = new Column();// BLK_SPEC_NAME
		blkSpecName.setModel("SPEC.SPEC_NAME");
		blkSpecName.setColumnName("BLK_SPEC_NAME");
		blkSpecName.setEditable(false);
		// The pick list's destination is BLK_SPEC_ID, so the name follows the bulk spec parsed
		// from EGN_STR and not the pivot's SPEC_ID.
		blkSpecName.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NAME"}, new String[] {"BLK_SPEC_ID"}, "SPEC_NAME", true));
		blkSpecName.setVisible(0);
		Column bxiUnitCode = new Column();// BXI_UNIT_CODE
		bxiUnitCode.setModel("BXI_UNIT.BXI_UNIT_CODE");
		Column bxiUnitName = new Column();// BXI_UNIT_NAME
		bxiUnitName.setModel("BXI_UNIT.BXI_UNIT_NAME");
		Column unitQty = new Column();// UNIT_QTY
		unitQty.setVisible(0);
		unitQty.setModel("WAREH_AST.UNIT_QTY");
		Column egnStr = new Column();// EGN_STR
		egnStr.setVisible(0);
		egnStr.setModel("WAREH_AST.EGN_STR");
		Column stkOnHand = new Column();// STK_ON_HAND
		stkOnHand.setModel("WAREH_AST.STK_ON_HAND");
		Column ttlStkOnHand = new Column();// TTL_STK_ON_HAND
		ttlStkOnHand.setModel("WAREH_AST.STK_ON_HAND");
		ttlStkOnHand.setVisible(0);
		// Each TTL_ column repeats its detail column's model and adds a sum aggregate over that
		// detail column with no grouping columns. The footer fields bind to these by their TTL_
		// names.
		ttlStkOnHand.setAgg(new AggDescriptor
			(null, "STK_ON_HAND", new SumAggOperator()));
		ttlStkOnHand.setCalcType(2);
		ttlStkOnHand.setColumnName("TTL_STK_ON_HAND");
		Column qtyExpd = new Column();// QTY_EXPD
		qtyExpd.setModel("WAREH_AST.QTY_EXPD");
		Column ttlQtyExpd = new Column();// TTL_QTY_EXPD
		ttlQtyExpd.setModel("WAREH_AST.QTY_EXPD");
		ttlQtyExpd.setVisible(0);
		ttlQtyExpd.setAgg(new AggDescriptor
			(null, "QTY_EXPD", new SumAggOperator()));
		ttlQtyExpd.setCalcType(2);
		ttlQtyExpd.setColumnName("TTL_QTY_EXPD");
		Column qtyInTran = new Column();// QTY_IN_TRAN
		qtyInTran.setModel("WAREH_AST.QTY_IN_TRAN");
		Column ttlQtyInTran = new Column();// TTL_QTY_IN_TRAN
		ttlQtyInTran.setModel("WAREH_AST.QTY_IN_TRAN");
		ttlQtyInTran.setVisible(0);
		ttlQtyInTran.setAgg(new AggDescriptor
			(null, "QTY_IN_TRAN", new SumAggOperator()));
		ttlQtyInTran.setCalcType(2);
		ttlQtyInTran.setColumnName("TTL_QTY_IN_TRAN");
		Column qtyBkd = new Column();// QTY_BKD
		qtyBkd.setModel("WAREH_AST.QTY_BKD");
		Column ttlQtyBkd = new Column();// TTL_QTY_BKD
		ttlQtyBkd.setModel("WAREH_AST.QTY_BKD");
		ttlQtyBkd.setVisible(0);
		ttlQtyBkd.setAgg(new AggDescriptor
			(null, "QTY_BKD", new SumAggOperator()));
		ttlQtyBkd.setCalcType(2);
		ttlQtyBkd.setColumnName("TTL_QTY_BKD");
		Column qtyCmtd = new Column();// QTY_CMTD
		qtyCmtd.setModel("WAREH_AST.QTY_CMTD");
		Column ttlQtyCmtd = new Column();// TTL_QTY_CMTD
		ttlQtyCmtd.setModel("WAREH_AST.QTY_CMTD");
		ttlQtyCmtd.setVisible(0);
		ttlQtyCmtd.setAgg(new AggDescriptor
			(null, "QTY_CMTD", new SumAggOperator()));
		ttlQtyCmtd.setCalcType(2);
		ttlQtyCmtd.setColumnName("TTL_QTY_CMTD");
		Column qtyAcbl = new Column();// QTY_ACBL
		qtyAcbl.setModel("WAREH_AST.QTY_ACBL");
		Column ttlQtyAcbl = new Column();// TTL_QTY_ACBL
		ttlQtyAcbl.setModel("WAREH_AST.QTY_ACBL");
		ttlQtyAcbl.setVisible(0);
		ttlQtyAcbl.setAgg(new AggDescriptor
			(null, "QTY_ACBL", new SumAggOperator()));
		ttlQtyAcbl.setCalcType(2);
		ttlQtyAcbl.setColumnName("TTL_QTY_ACBL");
		Column specId = new Column();// SPEC_ID
		specId.setVisible(0);
		specId.setModel("SPEC.SPEC_ID");
		Column specNum = new Column();// SPEC_NUM
		// SPEC_NUM is the key tdDataSet expands into one column per spec value, as set up by
		// setExpandedKeyName in prepared.
		specNum.setPickList(new PickListDescriptor(specDataSet, new String[] {"SPEC_ID"}, new String[] {"SPEC_NUM"}, new String[] {"SPEC_ID"}, "SPEC_NUM", true));
		specNum.setVisible(0);
		specNum.setModel("SPEC.SPEC_NUM");
		Column qty = new Column();// QTY
		// QTY is the only value column in the pivot. prepareData leaves it out of both the
		// condition and sort items.
		qty.setModel("EGN_TBL_DTL.QTY");
		columnList.addAll(Arrays.asList(new Column[]{
			unitCode, unitName, vendeeCode, warehId,
			warehNum, warehName, prodClsId, prodClsCode,
			prodName, brandId, brandName, prodCatId, prodCatName, yearVal, season, seasonDesc, colorId, colorCode,
			colorName, edition, editionDesc, egnStr, satId, satNum, satName, bxiUnitCode, bxiUnitName, unitQty,
			blkSpecId, blkSpecNum, blkSpecName, specId, specNum, stkOnHand, ttlStkOnHand, qtyExpd, ttlQtyExpd,
			qtyInTran, ttlQtyInTran, qtyBkd, ttlQtyBkd, qtyCmtd, ttlQtyCmtd, qtyAcbl, ttlQtyAcbl, qty
		}));
		// dataSet must be opened with its columns before tdDataSet and the footer fields are bound
		// to it below.
		dataSet.setColumns(columnList.toArray(new Column[0] ));
		dataSet.open();

		//Pending Datasets Instantiation
		pendingDataSet =  new StorageDataSet();
		// The provider is attached before open, but it stays disabled until prepared enables it.
		// Rows load only on refresh.
		pendingDataSet.setProvider(recordSetProvider);

		//Columns Instantiation
		// =========================BEGIN=========================
		// Column Definitions for Master DataSet: WAREH_AST_PG
		// =======================================================
		Column stkType = new Column();// STK_TYPE
		stkType.setVisible(0);
		stkType.setModel("WAREH_AST_PG.STK_TYPE");
		// =========================BEGIN=========================
		// Column Definitions for Reference DataSet: SYS_CODE_DESC
		// =======================================================
		Column stkTypeDesc = new Column();// STK_TYPE_DESC
		// The stock type code from WAREH_AST_PG resolves to its SYS_CODE description through
		// stkTypeDataSet.
		stkTypeDesc.setPickList(new PickListDescriptor(stkTypeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"STK_TYPE"}, "DESCRIPTION", true));
		stkTypeDesc.setModel("SYS_CODE_DESC.STK_TYPE_DESC");
		// =========================BEGIN=========================
		// Column Definitions for Master DataSet: WAREH_AST_PG
		// =======================================================
		Column docType = new Column();// DOC_TYPE
		docType.setVisible(0);
		docType.setModel("WAREH_AST_PG.DOC_TYPE");
		// =========================BEGIN=========================
		// Column Definitions for Reference DataSet: SYS_CODE_DESC
		// =======================================================
		Column docTypeDesc = new Column();// DOC_TYPE_DESC
		// The document type resolves the same way through docTypeDataSet. The raw DOC_TYPE value
		// is still read directly by PendingTableMouseListener.
		docTypeDesc.setPickList(new PickListDescriptor(docTypeDataSet, new String[] {"CODE"}, new String[] {"DESCRIPTION"}, new String[] {"DOC_TYPE"}, "DESCRIPTION", true));
		docTypeDesc.setModel("SYS_CODE_DESC.DOC_TYPE_DESC");
		// =========================BEGIN=========================
		// Column Definitions for Master DataSet: WAREH_AST_PG
		// =======================================================
		Column docUnitId = new Column();// DOC_UNIT_ID
		docUnitId.setVisible(0);
		docUnitId.setModel("WAREH_AST_PG.DOC_UNIT_ID");
		// =========================BEGIN=========================
		// Column Definitions for Reference DataSet: DOC_UNIT
		// =======================================================
		Column docUnitCode = new Column();// DOC_UNIT_CODE
		docUnitCode.setModel("DOC_UNIT.DOC_UNIT_CODE");
		// =========================BEGIN=========================
		// Column Definitions for Reference DataSet: DOC_UNIT
		// =======================================================
		Column docUnitName = new Column();// DOC_UNIT_NAME
		docUnitName.setModel("DOC_UNIT.DOC_UNIT_NAME");
		// =========================BEGIN=========================
		// Column Definitions for Master DataSet: WAREH_AST_PG
		// =======================================================
		Column docNum = new Column();// DOC_NUM
		docNum.setModel("WAREH_AST_PG.DOC_NUM");
		// =========================BEGIN=========================
		// Column Definitions for Master DataSet: WAREH_AST_PG
		// =======================================================
		Column satId1 = new Column();// SAT_ID
		// These have Java names that differ from satId and unitQty, but the column names are the
		// same, SAT_ID and UNIT_QTY, inside pendingDataSet.
		satId1.setVisible(0);
		satId1.setModel("WAREH_AST_PG.SAT_ID");
		// =========================BEGIN=========================
		// Column Definitions for Reference DataSet: SAT
		// =======================================================
		Column satNum1 = new Column();// SAT_NUM
		satNum1.setModel("SAT.SAT_NUM");
		// =========================BEGIN=========================
		// Column Definitions for Master DataSet: WAREH_AST_PG
		// =======================================================
		Column unitQty1 = new Column();// UNIT_QTY
		unitQty1.setModel("WAREH_AST_PG.UNIT_QTY");
		// =========================BEGIN=========================
		// Column Definitions for Master DataSet: WAREH_AST_PG
		// =======================================================
		Column qty1 = new Column();// QTY
		qty1.setModel("WAREH_AST_PG.QTY");
		// =========================BEGIN=========================
		// Column Definitions for Master DataSet: WAREH_AST_PG
		// =======================================================
		Column estDate = new Column();// EST_DATE
		estDate.setModel("WAREH_AST_PG.EST_DATE");

		// PendingTableMouseListener reads DOC_TYPE, DOC_UNIT_ID and DOC_NUM by name, so these must
		// stay in the set.
		pendingDataSet.setColumns(new Column[] {
			stkType, stkTypeDesc, docType, docTypeDesc, docUnitId, docUnitCode, docUnitName, docNum, satId1, satNum1, unitQty1, qty1, estDate
		});
		pendingDataSet.open();

		// Sizes the list to 40 row heights wide by 17 tall. With a 16-pixel row height that is 640
		// by 272.
		listTablePane.setPreferredSize(new Dimension(
			listTable.getRowHeight() * 40,
			listTable.getRowHeight() * 17));
		inletPanel.setBorder(new BevelBorder(BevelBorder.LOWERED));

		//controlInitialization begin
		inletPanel.setLayout(new BorderLayout());
		this.setTitle(DataModel.getDefault().getCaption("WAREH_AST"));
		inletPanel.setLayout(new BorderLayout());
		// The pending panel is titled with the caption of WAREH_AST_PG, the model its columns come
		// from.
		inletPanel.setBorder(new TitledBorder(null, DataModel.getDefault().getCaption("WAREH_AST_PG"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout filterModePanelLayout0 = new GridBagLayout();
		// Columns 0 and 3 and rows 1 and 3 act as spacers. The checkboxes sit at columns 1 and 2
		// of rows 0 and 2.
		filterModePanelLayout0.columnWidths = new int[] {5, 5, 5, 5};
		filterModePanelLayout0.rowHeights = new int[] {0, 5, 0, 5};
		filterModePanel.setLayout(filterModePanelLayout0);

		companyCheck = new JCheckBox();
		// companyCheck reuses LowerUnitCheckActionListener. All four filter listeners just call
		// updateUnitTypeFilter.
		companyCheck.addActionListener(new LowerUnitCheckActionListener());
		companyCheck.setSelected(true);
		filterModePanel.add(companyCheck, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		companyCheck.setText(DataModel.getDefault().getCaption("COMPANY"));

		lowerUnitCheck = new JCheckBox();
		lowerUnitCheck.addActionListener(new LowerUnitCheckActionListener());
		filterModePanel.add(lowerUnitCheck, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		lowerUnitCheck.setText(DataModel.getDefault().getCaption("LOWER_UNIT"));
		pendingButton = new JButton();
		pendingButton.setAction(this.pendingAction);
		// The text is cleared after setAction so the toolbar button shows only the action's icon.
		// The caption stays as its tooltip.
		pendingButton.setText("");
		mainToolBar.add(pendingButton);
		rowCountPanel = new JPanel();
		inletPanel.add(rowCountPanel, "South");
		FlowLayout rowCountPanelLayout3 = new FlowLayout();
		rowCountPanelLayout3.setAlignment(FlowLayout.RIGHT);
		rowCountPanel.setLayout(rowCountPanelLayout3);
		rowCountLabel = new JLabel();
		rowCountLabel.setText(DataModel.getDefault().getLabel("ROW_COUNT"));
		rowCountPanel.add(rowCountLabel);
		rowCountValue = new JLabel();
		// This shows the pending row count, updated by showInletStatus.
		rowCountValue.setText("0");
		rowCountPanel.add(rowCountValue);
		pendingScrollPane = new TableScrollPane();
		inletPanel.add(pendingScrollPane);
		pendingTable = new JdbTable();
		pendingTable.setEditable(false);
		pendingTable.setName("pendingTable");
		pendingTable.setDataSet(pendingDataSet);
		// A double-click on a pending row opens the matching document.
		pendingTable.addMouseListener(new PendingTableMouseListener());
		pendingScrollPane.setPreferredSize(new Dimension(
			pendingTable.getRowHeight() * 5,
			pendingTable.getRowHeight() * 17));
		pendingScrollPane.setViewportView(pendingTable);
		this.tdDataSet = new TdDataSet();
		this.tdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
		this.tdDataSet.setDataSet(dataSet);
		// The list shows the pivot view, while the footer fields below bind straight to dataSet to
		// read its aggregate columns.
		listTable.setDataSet(tdDataSet);
		//controlInitialization end
		newButton.setVisible(false);
		deleteButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		// hide the toolbar component that follows the refresh button
		mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton) + 1).setVisible(false);

		monitoredWarehouseCheck = new JCheckBox();
		monitoredWarehouseCheck.addActionListener(new WarehouseMoniteredCheckActionListener());
		filterModePanel.add(monitoredWarehouseCheck, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		monitoredWarehouseCheck.setText(DataModel.getDefault().getCaption("MTRD_WAREH"));
		this.fiscalWarehouseCheck = new JCheckBox();
		this.fiscalWarehouseCheck.addActionListener(new FiscalWarehouseCheckActionListener());
		this.fiscalWarehouseCheck.setText(DataModel.getDefault().getCaption("FISCAL_WAREHOUSE"));
		filterModePanel.add(this.fiscalWarehouseCheck, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.bottomFilterPanel = new JPanel();
		this.bottomFilterPanel.setLayout(new BorderLayout());
		// The empty panel sits in row 3 with a vertical weight of 1.0, so it takes up the extra
		// height below the checkboxes.
		filterModePanel.add(this.bottomFilterPanel, new GridBagConstraints(1, 3, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		this.bulkSatCheck = new JCheckBox();
		this.bulkSatCheck.setText(DataModel.getDefault().getCaption("BULK_SAT"));
		this.bulkSatCheck.addActionListener(new BulkSatCheckActionListener());
		// Toggling this both changes which list overload listEntity calls and sets the visibility
		// of the bulk spec columns.
		this.mainToolBar.add(this.bulkSatCheck);

		this.mainToolBar.addSeparator();

		this.summaryCheck = new JCheckBox();
		this.summaryCheck.setText(MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SUMMARY")));
		this.summaryCheck.setSelected(false);
		this.summaryCheck.addActionListener(new SummaryCheckActionListener());
		this.mainToolBar.add(this.summaryCheck);
		// The totals footer starts hidden, and each click on summaryCheck flips it.
		this.listFooterPanel.setVisible(false);
		GridBagLayout listFooterPanelLayout = new GridBagLayout();
		listFooterPanelLayout.rowHeights = new int[] {0, 5, 0, 5};
		// There are three label-field pairs per row, at columns 1-2, 4-5 and 7-8, with 5-pixel
		// spacer columns at 0, 3, 6 and 9.
		listFooterPanelLayout.columnWidths = new int[] {5, 0, 0, 5, 0, 0, 5, 0, 0, 5};
		this.listFooterPanel.setBorder(new TitledBorder(null, MessageFormat.format(DataModel.getDefault().getCaption("INFO_OF"), DataModel.getDefault().getCaption("SUMMARY")), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		this.listFooterPanel.setLayout(listFooterPanelLayout);
		this.ttlStkOnHandLabel = new JLabel();
		this.ttlStkOnHandLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_AST.STK_ON_HAND")));
		this.listFooterPanel.add(this.ttlStkOnHandLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlStkOnHandField = new JdbTextField();
		this.ttlStkOnHandField.setEditable(false);
		this.ttlStkOnHandField.setColumns(6);
		this.ttlStkOnHandField.setDataSet(dataSet);
		this.ttlStkOnHandField.setColumnName("TTL_STK_ON_HAND");
		this.listFooterPanel.add(this.ttlStkOnHandField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyExpdLabel = new JLabel();
		this.ttlQtyExpdLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_AST.QTY_EXPD")));
		this.listFooterPanel.add(this.ttlQtyExpdLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyExpdField = new JdbTextField();
		this.ttlQtyExpdField.setEditable(false);
		this.ttlQtyExpdField.setColumns(6);
		this.ttlQtyExpdField.setDataSet(dataSet);
		this.ttlQtyExpdField.setColumnName("TTL_QTY_EXPD");
		this.listFooterPanel.add(this.ttlQtyExpdField, new GridBagConstraints(5, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.qtyInTranLabel = new JLabel();
		this.qtyInTranLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_AST.QTY_IN_TRAN")));
		this.listFooterPanel.add(this.qtyInTranLabel, new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyInTranField = new JdbTextField();
		this.ttlQtyInTranField.setEditable(false);
		this.ttlQtyInTranField.setColumns(6);
		this.ttlQtyInTranField.setDataSet(dataSet);
		this.ttlQtyInTranField.setColumnName("TTL_QTY_IN_TRAN");
		this.listFooterPanel.add(this.ttlQtyInTranField, new GridBagConstraints(8, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.qtyBkdLabel = new JLabel();
		this.qtyBkdLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_AST.QTY_BKD")));
		this.listFooterPanel.add(this.qtyBkdLabel, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyBkdField = new JdbTextField();
		this.ttlQtyBkdField.setEditable(false);
		this.ttlQtyBkdField.setColumns(6);
		this.ttlQtyBkdField.setDataSet(dataSet);
		this.ttlQtyBkdField.setColumnName("TTL_QTY_BKD");
		this.listFooterPanel.add(this.ttlQtyBkdField, new GridBagConstraints(2, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.qtyCmtdLabel = new JLabel();
		this.qtyCmtdLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_AST.QTY_CMTD")));
		this.listFooterPanel.add(this.qtyCmtdLabel, new GridBagConstraints(4, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		// The ACBL field is created before the CMTD field but placed at column 8, beside the ACBL
		// label at column 7. The CMTD field goes to column 5.
		this.ttlQtyAcblField = new JdbTextField();
		this.ttlQtyAcblField.setEditable(false);
		this.ttlQtyAcblField.setColumns(6);
		this.ttlQtyAcblField.setDataSet(dataSet);
		this.ttlQtyAcblField.setColumnName("TTL_QTY_ACBL");
		this.listFooterPanel.add(this.ttlQtyAcblField, new GridBagConstraints(8, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.ttlQtyCmtdField = new JdbTextField();
		this.ttlQtyCmtdField.setEditable(false);
		this.ttlQtyCmtdField.setColumns(6);
		this.ttlQtyCmtdField.setDataSet(dataSet);
		this.ttlQtyCmtdField.setColumnName("TTL_QTY_CMTD");
		this.listFooterPanel.add(this.ttlQtyCmtdField, new GridBagConstraints(5, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		this.qtyAcblLabel = new JLabel();
		this.qtyAcblLabel.setText(MessageFormat.format(DataModel.getDefault().getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption("WAREH_AST.QTY_ACBL")));
		this.listFooterPanel.add(this.qtyAcblLabel, new GridBagConstraints(7, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}
	//META END
	
	protected Object prepareData() throws Exception {
		//prepareData begin
		this.entityClass = AssortedStock.class;
		// The slot order is a contract with prepared. Slots 0 to 4 and 8, 10 and 11 load lookup
		// datasets, 5 to 7 configure tdDataSet's expanded SPEC_NUM key, and 9 loads brands.
		Object[] data = new Object[12];
		data[0] = ColorHelper.getRecordSet();
		data[1] = SpecHelper.getRecordSet();
		data[2] = SysCodeHelper.getRecordSet("SEASON");
		data[3] = SysCodeHelper.getRecordSet("DOC_TYPE");
		data[4] = SysCodeHelper.getRecordSet("STK_TYPE");
		data[5] = SpecHelper.getSpecValues();
		data[6] = SpecHelper.getSpecCaptions();
		data[7] = SpecHelper.getDefaultSpecNumber();
		data[8] = SysCodeHelper.getRecordSet("EDITION");
		data[9] = BrandHelper.getRecordSet();
		data[10] = SatHelper.getRecordSet();
		data[11] = ProductCategoryHelper.getRecordSet();
		// QTY is a pivot value, not a stored field, so it is kept out of both the condition items
		// and the sort items.
		this.omitConditionItems = new String[] { "QTY" };
		this.omitSortItems = this.omitConditionItems;

		this.bxiUnitVisible = BoolStr
			.getBoolean(SysParameterHelper.getValue("ASSORTED_STOCK_UNIT_VISIBLE"));
		// The PRODUCT_BXI_DISPLAY_MODE parameter is read as a patterned code table and looked up
		// with the key STK. A missing entry gives null.
		this.bxiDisplayMode = new PatternedCodeTable(SysParameterHelper
			.getValue("PRODUCT_BXI_DISPLAY_MODE")).get(
			new String[] { "STK" }, null);

		if (this.bxiDisplayMode == null) {
			this.bxiDisplayMode = "";
		}

		this.queryPropertyFields = SysParameterHelper.getValue("STOCK_QUERY_PROPERTY_FIELDS");
		return data;
		//prepareData end
	}
	
	protected void prepared(Object preparedData) throws Exception {
		//prepared begin
		Object[] data = (Object[])preparedData;
		// Slots 5, 6, 7 and 9 are consumed further down: 5 to 7 by tdDataSet, and 9 only after the
		// pending provider is enabled.
		DataSetHelper.loadFromRecordSet(this.colorDataSet, (RecordSet)data[0]);
		DataSetHelper.loadFromRecordSet(this.specDataSet, (RecordSet)data[1]);
		DataSetHelper.loadFromRecordSet(this.seasonDataSet, (RecordSet)data[2]);
		DataSetHelper.loadFromRecordSet(this.docTypeDataSet, (RecordSet)data[3]);
		DataSetHelper.loadFromRecordSet(this.stkTypeDataSet, (RecordSet)data[4]);
		DataSetHelper.loadFromRecordSet(this.editionDataSet, (RecordSet)data[8]);
		DataSetHelper.loadFromRecordSet(this.satDataSet, (RecordSet)data[10]);
		DataSetHelper.loadFromRecordSet(this.productCategoryDataSet, (RecordSet)data[11]);

		// For example, "A=x;PROD_CLS=BRAND_ID+PROD_CAT_ID@2" sets prodClsFilter to
		// "BRAND_ID+PROD_CAT_ID@2". Keys match without regard to case, and a later PROD_CLS entry
		// overwrites an earlier one.
		if (this.queryPropertyFields != null
			&& this.queryPropertyFields.length() > 0) {
			String[] fields = this.queryPropertyFields.split(";");

			for (String field : fields) {
				String[] entries = field.split("=");

				// Entries with no "=" are skipped. Only the text between the first and second "="
				// is kept.
				if (entries.length >= 2) {
					if (entries[0].equalsIgnoreCase("PROD_CLS"))
						this.prodClsFilter = entries[1];
				}
			}
		}

		// This list becomes the PROD_CLS_CODE group in tdDataSet's key columns, so every column
		// named here travels with the product class code.
		this.productClassColumns
			.append("PROD_CLS_ID;PROD_NAME;SPEC_GRP_ID;BRAND_ID;BRAND_NAME;YEAR_VAL;SEASON;SEASON_DESC;BXI_UNIT_CODE;BXI_UNIT_NAME");
		this.productClassColumns.append(";PROD_CAT_ID;PROD_CAT_NAME");

		// The extender runs only when a PROD_CLS filter exists, and it receives dataSet and
		// productClassColumns together with PROD_CAT_NAME.
		if (this.prodClsFilter != null && this.prodClsFilter.length() > 0) {
			DocProductClassColumnsExtender.extend(this.prodClsFilter,
				this.dataSet, this.productClassColumns, "PROD_CAT_NAME");
		}

		this.listTable.setMultiLineHeaderMode(SpecHelper.getSpecHeaderMode());
		this.listTable.setHeaderFixedLineCount(SpecHelper
			.getSpecHeaderFixedLineCount());
		this.listTable.setHeaderGroupMap(SpecHelper.getSpecGroupMap());
		// Header grouping relies on SPEC_GRP_ID, which the key columns below carry in both the
		// product class group and the SPEC_NUM key.
		this.listTable.setHeaderGroupColumnName("SPEC_GRP_ID");

		// Mode N or B shows SAT_NAME, and every mode except N compresses bulk. So N gives visible
		// and uncompressed, B gives visible and compressed, and "" gives not shown and compressed.
		boolean showBulk =
			(bxiDisplayMode.equalsIgnoreCase("N") ||
			bxiDisplayMode.equalsIgnoreCase("B"));

		if (showBulk)
			this.dataSet.getColumn("SAT_NAME").setVisible(1);

		boolean compressBulk = !this.bxiDisplayMode.equalsIgnoreCase("N");

		// Each key entry names a column and, after "=", the columns grouped with it. The final
		// "*=" entry lists the five stock quantities.
		tdDataSet
			.setKeyColumns(new String[] {
				"WAREH_NUM=UNIT_CODE;UNIT_NAME;WAREH_ID;WAREH_NAME",
				"PROD_CLS_CODE:*="
					+ this.productClassColumns.toString(),
				"COLOR_CODE=COLOR_ID;COLOR_NAME", "EDITION=EDITION_DESC",
				"EGN_STR=SAT_ID;SAT_NUM;SAT_NAME;UNIT_QTY;BLK_SPEC_ID;BLK_SPEC_NUM;BLK_SPEC_NAME",
				"SPEC_NUM::SPEC_GRP_ID=SPEC_ID",
				"*=STK_ON_HAND;QTY_EXPD;QTY_IN_TRAN;QTY_BKD;QTY_CMTD" });
		// This gives "QTY=#S" when compressBulk is true and "QTY=S" only for display mode N.
		tdDataSet
			.setValueColumns(new String[] { "QTY=" + (compressBulk ? "#" : "")
				+ "S" });
		tdDataSet.setEnabledValueColumns(new String[] { "QTY" });
		// The unchecked casts assume prepareData filled slots 5 to 7 with an ArrayList, a HashMap
		// and a Variant in that order.
		tdDataSet.setExpandedKeyValues((ArrayList)data[5]);
		tdDataSet.setExpandedKeyCaptions((HashMap)data[6]);
		tdDataSet.setExpandedKeyName("SPEC_NUM");
		tdDataSet.setDefaultExpandedKeyValue((Variant)data[7]);

		// Pending reads may start only from here on, after the master columns and pivot are
		// configured.
		this.recordSetProvider.setEnabled(true);
		DataSetHelper.loadFromRecordSet(this.brandDataSet,
			(RecordSet) data[9]);

		// The filter panel is scoped by the same WAREHOUSE_AST_VIEW privilege that checkPrivileges
		// checks and that the warehouse picker passes.
		this.dataSetFilterPanel.getVariables().put("PRIV_VENDEE", "WAREHOUSE_AST_VIEW");
		this.dataSetFilterPanel.getVariables().put("PRIV_WAREH", "WAREHOUSE_AST_VIEW");
		// This sets the filter panel's schema and unit-type variables from the initial checkbox
		// state, where only companyCheck is selected.
		this.updateUnitTypeFilter();

		if (!this.bxiUnitVisible) {
			this.dataSet.getColumn("BXI_UNIT_CODE").setVisible(
				0);
			this.dataSet.getColumn("BXI_UNIT_NAME").setVisible(
				0);
		}
		
		// Without a PROD_CLS filter no extra product field is made visible, so the method ends
		// here.
		if (prodClsFilter == null || prodClsFilter.length() <= 0)
			return;

		// Each plus-separated field is matched to a dataSet column. For example,
		// "BRAND_ID+PROD_CAT_ID@2" is checked as BRAND_ID and then PROD_CAT_ID_2.
		for (String field : prodClsFilter.split("\\+")) {
			int index = 0;

			// "PROD_CAT_ID@2{...}" and "PROD_CAT_ID@2" both become "PROD_CAT_ID_2". The number
			// runs from after "@" up to "{", or to the end when there is no braced part.
			if (field.startsWith("PROD_CAT_ID@")) {
				if (field.contains("{") && field.contains("}")) {
					index = field.indexOf("{");
				} else {
					index = field.length();
				}

				// A non-numeric part between "@" and the end or "{" makes parseInt throw
				// NumberFormatException, which leaves prepared.
				int num = Integer.parseInt(field.substring(field
					.indexOf("@") + 1, index));

				field = "PROD_CAT_ID_" + num;
			}

			// hasColumn returns the column or null. Unknown field names are skipped silently.
			Column filter = this.dataSet.hasColumn(field);

			if (filter != null) {
				// prefer the pick-list column that displays this field
				for (int i = 0; i < this.dataSet.getColumnCount(); i++) {
					Column column2 = this.dataSet.getColumn(i);

					// Every column whose pick list writes only to this field replaces the match,
					// so the last one in column order wins. BRAND_ID makes BRAND_NAME visible, and
					// COLOR_ID makes COLOR_NAME visible, not COLOR_CODE.
					if (column2.getPickList() != null
						&& column2.getPickList().getDestinationColumns().length == 1
						&& column2.getPickList().getDestinationColumns()[0]
							.equals(field)) {
						filter = column2;
					}
				}

				filter.setVisible(1);
			}
		}
		//prepared end
	}
	
	/**
	 * This returns the record set from the remote list call. Failures arrive as RemoteException
	 * carrying the server's message.
	 */
	protected Object listEntity(Object condition) throws Exception {
		//listEntity begin
		if (!(this.companyCheck.isSelected()
				|| this.lowerUnitCheck.isSelected()
				|| this.monitoredWarehouseCheck.isSelected()
				|| this.fiscalWarehouseCheck.isSelected())) {
				// If all four filter boxes are clear, companyCheck is selected again so the mode
				// is never 0. setSelected fires no action event, but updateUnitTypeFilter already
				// falls back to WH in that state.
				this.companyCheck.setSelected(true);
			}

			// The bits are company 1, lower unit 2, monitored 4 and fiscal 8. Company plus
			// monitored gives 5, and all four give 15.
			int mode = 0;

			if (this.companyCheck.isSelected()) {
				mode |= 1;
			}

			if (this.lowerUnitCheck.isSelected()) {
				mode |= 2;
			}

			if (this.monitoredWarehouseCheck.isSelected()) {
				mode |= 4;
			}

			if (this.fiscalWarehouseCheck.isSelected()) {
				mode |= 8;
			}
			
			VariantHolder result = new VariantHolder();

			// The holder starts with an empty record set, so that is what comes back if the call
			// leaves it untouched.
			result.value = new TransientRecordSet();

			VariantHolder message = new VariantHolder();
			// A new stub is made for each call from the session of the default consumer.
			AssortedStock bean = (new RMIProxy(
					Consumer.getDefaultConsumer().getSession()))
					.newStub(AssortedStock.class);

			// The bulk checkbox chooses the list overload with the extra true argument. Both
			// overloads report failure by returning false with text in message.
			if (this.bulkSatCheck.isSelected()) {
				if (!bean.list(mode, condition, true, result, message)) {
					throw new RemoteException((String) message.value);
				}
			} else {
				if (!bean.list(mode, condition, result, message)) {
					throw new RemoteException((String) message.value);
				}
			}

			return result.value;
		//listEntity end
	}
	
	/**
	 * When the pending panel is hidden this returns true and fetches nothing. Otherwise it starts
	 * a refresh and returns false.
	 */
	protected boolean listInlet() {
		//listInlet begin
		if(!inletPanel.isVisible())
		{
		  return true;
		}
		// The cleaner removes itself before calling showStatus, so it acts once, after the
		// worker's current job.
		worker.setCleaner(new WireWorker.Cleaner() {
		  
		  public void clean(){
		    worker.setCleaner(null);
		    showStatus();
		  }
		});
		// The refresh calls PendingBean.read through recordSetProvider, which reads keys from
		// whichever dataSet row is current at that moment.
		pendingDataSet.refresh();
		return false;
		//listInlet end
	}
	
	protected void clearInlet() {
		//clearInlet begin
		pendingDataSet.empty();
		//clearInlet end
	}
	
	protected void showInletStatus() {
		//showInletStatus begin
		rowCountValue.setText(pendingDataSet.getRowCount() + "");
		//showInletStatus end
	}
	
	/**
	 * This joins WH, MW and SW for company, monitored and fiscal with ";". For example, company
	 * plus fiscal gives "WH;SW", and none of the three gives "WH".
	 */
	private void updateUnitTypeFilter() {
		String filter = "";

		if (companyCheck.isSelected()) {
			if (filter.length() > 0)
				filter += ';';

			filter += "WH";
		}

		if (monitoredWarehouseCheck.isSelected()) {
			if (filter.length() > 0)
				filter += ';';

			filter += "MW";
		}

		if (fiscalWarehouseCheck.isSelected()) {
			if (filter.length() > 0)
				filter += ';';

			filter += "SW";
		}

		if (filter.length() == 0)
			filter = "WH";

		// In lower-unit mode the filter puts VE in front for visibility. With only lowerUnitCheck
		// selected, VISIBLE_UNIT_TYPE becomes "VE;WH" and SELECTABLE_UNIT_TYPE becomes "WH".
		if (lowerUnitCheck.isSelected()) {
			this.dataSetFilterPanel.setSchema("LOWER");
			this.dataSetFilterPanel.getVariables().put("UNIT_TYPE", null);
			this.dataSetFilterPanel.getVariables().put("MODE", "L");
			this.dataSetFilterPanel.getVariables().put(
				"VISIBLE_UNIT_TYPE", "VE" + ";" + filter);
			this.dataSetFilterPanel.getVariables().put(
				"SELECTABLE_UNIT_TYPE", filter);
		} else {
			// In normal mode the joined codes go into UNIT_TYPE, and the two lower-unit variables
			// are set to null so no earlier value lingers.
			this.dataSetFilterPanel.setSchema("NORMAL");
			this.dataSetFilterPanel.getVariables().put("MODE", "O");
			this.dataSetFilterPanel.getVariables().put("UNIT_TYPE", filter);
			this.dataSetFilterPanel.getVariables().put("VISIBLE_UNIT_TYPE",
				null);
			this.dataSetFilterPanel.getVariables().put("SELECTABLE_UNIT_TYPE",
				null);
		}
	}

	protected void checkPrivileges() throws Exception {
		//checkPrivileges begin
		VariantHolder message = new VariantHolder();

		// Only viewing depends on the user's privilege, and the message text from the check is not
		// used.
		canView = SysUserPaHelper.validate(null, "WAREHOUSE_AST_VIEW", Global.UNKNOWN_ID, message);
		// Insert, modify and delete are always refused, which matches the edit buttons hidden in
		// initComponents.
		canInsert = false;
		canModify = false;
		canDelete = false;
		//checkPrivileges end
	}
	
	protected void prepareConditions() {
		//prepareConditions begin
		ConditionItemsHelper.bindPicker(this.conditionItems, new String[] {
				"WAREH_NUM", "UNIT_CODE", "PROD_CLS_CODE" },
				new ConditionValuePickable() {

					// When one record is picked the value is a String, and when several are picked
					// it is a String array. A cancelled dialog leaves the value untouched and
					// returns false.
					public boolean pick(ConditionItem conditionItem,
							VariantHolder<Object> value) {
						Object result = null;

						if (conditionItem.name.equals("WAREH_NUM")) {
							// The warehouse picker is limited to WH units of the current OWNER_ID
							// under WAREHOUSE_AST_VIEW, and it returns UNIT_NUM values for the
							// WAREH_NUM condition.
							RecordSet recordSet = SysOwnerUnitSelectDialog
									.select(WarehouseAstFrame.this,
											(BigDecimal)Consumer.getDefaultConsumer().getEnv("OWNER_ID"),
											"WH",
											null, true, true,
											"WAREHOUSE_AST_VIEW");

							if (recordSet != null) {
								if (recordSet.recordCount() > 1) {
									result = new String[recordSet.recordCount()];

									for (int i = 0; i < recordSet.recordCount(); i++) {
										((String[]) result)[i] = recordSet
												.getRecord(i).getField(
														"UNIT_NUM").getString();
									}
								} else {
									result = recordSet.getRecord(0).getField(
											"UNIT_NUM").getString();
								}
							}
						} else if (conditionItem.name.equals("UNIT_CODE")) {
							RecordSet recordSet = SysUnitSelectDialog.select(
									WarehouseAstFrame.this, null, true, false);

							if (recordSet != null) {
								if (recordSet.recordCount() > 1) {
									result = new String[recordSet.recordCount()];

									for (int i = 0; i < recordSet.recordCount(); i++) {
										((String[]) result)[i] = recordSet
												.getRecord(i).getField(
														"UNIT_CODE").getString();
									}
								} else {
									result = recordSet.getRecord(0).getField(
											"UNIT_CODE").getString();
								}
							}
						} else if (conditionItem.name.equals("PROD_CLS_CODE")) {
							RecordSet recordSet = ProductClassSelectDialog
									.select(WarehouseAstFrame.this, null, true,
											false);

							if (recordSet != null) {
								if (recordSet.recordCount() > 1) {
									result = new String[recordSet.recordCount()];

									for (int i = 0; i < recordSet.recordCount(); i++) {
										((String[]) result)[i] = recordSet
												.getRecord(i).getField(
														"PROD_CLS_CODE")
												.getString();
									}
								} else {
									result = recordSet.getRecord(0).getField(
											"PROD_CLS_CODE").getString();
								}
							}
						}

						if (result != null) {
							value.value = result;
						}

						return (result != null);
					}
				});
		//prepareConditions end
	}
	
	//Events and Listeners Define
	private class LowerUnitCheckActionListener implements ActionListener {
		/**
		 * This is shared by companyCheck and lowerUnitCheck. Every filter checkbox re-derives the
		 * filter panel variables from all four boxes.
		 */
		public void actionPerformed(ActionEvent e) {
			//BEGIN actionPerformed
			updateUnitTypeFilter();
			//END actionPerformed
		}
	}

	private class FiscalWarehouseCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			updateUnitTypeFilter();
		}
	}

	private class WarehouseMoniteredCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			updateUnitTypeFilter();
		}
	}
	private class PendingAction extends AbstractAction {
		PendingAction() {
			super(DataModel.getDefault().getCaption("PENDING"), null);
			// The icon is loaded from the class path only at run time, not in a GUI designer.
			if(!Beans.isDesignTime()) {
				putValue(Action.SMALL_ICON, new ImageIcon(this.getClass().getClassLoader().getResource("com/jalratro/workbench/resources/buttons/parameter.png")));
			}
			putValue(Action.SHORT_DESCRIPTION,DataModel.getDefault().getCaption("PENDING"));
		}
		public void actionPerformed(ActionEvent e) {
			// This toggles the pending panel and keeps the toolbar button's selected state
			// matching its visibility.
			inletPanel.setVisible(!inletPanel.isVisible());
			pendingButton.setSelected(inletPanel.isVisible());
			// The right pane is cleared first and given back only when the panel is shown, so a
			// hidden panel takes up no split space.
			mainPane.setRightComponent(null);
			if(inletPanel.isVisible()) {
				mainPane.setRightComponent(inletPanel);
			}
			pack();
			// Opening the panel fetches pending rows at once for the current row. Closing it makes
			// listInlet return without fetching.
			listInlet();
		}
	}
	private class PendingTableMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Only a double-click on a non-empty pending set opens a document, using the current
			// pending row.
			if(e.getClickCount() >= 2 && pendingDataSet.getRowCount() > 0) {
				String docType = pendingDataSet.getString("DOC_TYPE");
				BigDecimal docUnitId = pendingDataSet.getBigDecimal("DOC_UNIT_ID");
				String docNum = pendingDataSet.getString("DOC_NUM");
				// When the document unit equals Global.GLOBAL_ID the key is DOC_NUM alone.
				// Otherwise it is the pair of unit id and DOC_NUM.
				DocHelper.showByKey(WarehouseAstFrame.this, docType, docUnitId.compareTo(Global.GLOBAL_ID) == 0 ? (Object)docNum : (Object)new Object[] {docUnitId, docNum});
			}
		}
	}
	/**
	 * This reads pending documents for the current dataSet row. recordSetProvider calls it when
	 * pendingDataSet is refreshed.
	 */
	private class PendingBean implements RecordSetReader {
		@Override
		public RecordSet read() throws RemoteException {
			VariantHolder recordSet = new VariantHolder();
			VariantHolder message = new VariantHolder();
			// The holder starts empty, so a successful call that sets nothing gives an empty
			// record set.
			recordSet.value = new TransientRecordSet();
			AssortedStock bean = (new RMIProxy(Consumer
					.getDefaultConsumer().getSession()))
					.newStub(AssortedStock.class);
			// The last flag is true only when SAT_ID is non-null and equals Global.UNKNOWN_ID, the
			// same test BxiTdDataSetLoadRowListener uses for bulk rows.
			if (!bean.listPending(dataSet.getBigDecimal("WAREH_ID"),
					dataSet.getBigDecimal("PROD_CLS_ID"),
					dataSet.getBigDecimal("COLOR_ID"),
					dataSet.getString("EDITION"),
					dataSet.getString("EGN_STR"),
					!dataSet.isNull("SAT_ID") && dataSet.getBigDecimal("SAT_ID").compareTo(
							Global.UNKNOWN_ID) == 0, recordSet, message))
				throw new RemoteException((String) message.value);
			return (RecordSet) recordSet.value;
		}
	}

	private class SummaryCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent ae) {
			// This flips the footer panel; the state of summaryCheck is never read.
			listFooterPanel.setVisible(!listFooterPanel.isVisible());
		}
	}

	private class BulkSatCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			// Both bulk spec columns get visibility 1 when bulkSatCheck is selected and 0 when it
			// is not.
			dataSet.getColumn("BLK_SPEC_NUM").setVisible(bulkSatCheck.isSelected() ? 1 : 0);
			dataSet.getColumn("BLK_SPEC_NAME").setVisible(bulkSatCheck.isSelected() ? 1 : 0);
			// The table is detached before tdDataSet drops its source and is bound again only
			// after tdDataSet points at dataSet, so the pivot is rebuilt against the changed
			// column visibility.
			listTable.setDataSet(null);
			tdDataSet.setDataSet(null);
			tdDataSet.setDataSet(dataSet);
			listTable.setDataSet(tdDataSet);
		}
	}
	/**
	 * This runs for each row tdDataSet loads, filling QTY and the bulk spec columns from the row's
	 * EGN_STR.
	 */
	private class BxiTdDataSetLoadRowListener implements LoadRowListener {

	    public void loadRow(int row, ReadWriteRow readWriteRow) {
	        String egnStr = readWriteRow.getString("EGN_STR");
	        // SpecHelper spreads the EGN_STR text into the row's QTY value before the bulk check
	        // below.
	        SpecHelper.fillInEigenString(egnStr, readWriteRow, "QTY", true);
	        // The bulk spec id is parsed only for rows whose SAT_ID equals Global.UNKNOWN_ID. Null
	        // or other SAT_IDs get null bulk columns.
	        if (!readWriteRow.isNull("SAT_ID") && readWriteRow.getBigDecimal("SAT_ID").compareTo(
	                Global.UNKNOWN_ID) == 0) {
	            // The text before the first "=" in EGN_STR must be numeric. "12=..." gives
	            // BLK_SPEC_ID 12, and its SPEC_NUM is looked up through SpecHelper.
	            BigDecimal blkSpecId = new BigDecimal(egnStr.split("=")[0]);
	            readWriteRow.setBigDecimal("BLK_SPEC_ID", blkSpecId);
	            readWriteRow.setString("BLK_SPEC_NUM", SpecHelper
	                    .getBySpecId(blkSpecId).getField("SPEC_NUM").getString());
	        } else {
	            // The nulls are set explicitly so that a value from an earlier row does not carry
	            // over into this one.
	            readWriteRow.setAssignedNull("BLK_SPEC_ID");
	            readWriteRow.setAssignedNull("BLK_SPEC_NUM");
	        }
	    }
	}

}
