/*
 * Edits, for one trade fair, a grid of expectation rows keyed by shop, product category, gender,
 * season and market grade, and sends them to the remote InternalFairExpection service to list,
 * flush and split. prepareData fetches the code lists and two system parameters, prepared loads
 * the pick-list data sets, and applyParameters then reads the factor list to decide which key
 * columns are in use. Factors not in use hold "*", both in new rows (DataSetEditListener) and in
 * the list filter (buildFilter), so stored rows and queries line up. The fair number in tfrDataSet
 * is shared state: the list, flush and split calls all read it, and beforeSave refuses to save
 * without it. A summary mode, offered only when the split rule's key occurs among the factors,
 * changes new-row defaults and column editability, clears the grid, and enables the split action.
 */
package com.jalratro.crosslink.internalbusiness.fair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.DataSetException;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFair;
import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFairExpection;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.types.Global;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionNode;
import com.jalratro.econnect.condutil.ConditionTree;
import com.jalratro.econnect.dataformat.DeltaRecordSet;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.UIHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.SingleDataSetFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class InternalFairExpectationFrame extends SingleDataSetFrame {

	/**
	 * Pick-list sources for the category, season, gender and market-grade description columns;
	 * prepared fills them from the record sets that prepareData fetched.
	 */
	private StorageDataSet prodCatDataSet;
	private StorageDataSet seasonDataSet;
	private StorageDataSet genderDataSet;
	private StorageDataSet mktGrdDataSet;

	/**
	 * Single-row data set behind the fair number and name fields in the option panel; its TFR_NUM
	 * is the fair that the list, flush and split requests are sent for.
	 */
	private StorageDataSet tfrDataSet;
	private JdbTextField tfrNumField;
	private JLabel tfrNumLabel;
	private JPanel tfrNumPanel;
	private JPanel titleFillerPanel;
	private JLabel tfrNameLabel;
	private JdbTextField tfrNameField;
	private JdbButton findButton;
	private JButton splitButton;
	/**
	 * Mode switch, shown only when splitEnabled; its item listener swaps selectModel, clears the
	 * grid and adjusts column editability.
	 */
	private JCheckBox summaryModeCheck;
	private JLabel compKindsLabel;
	private JdbTextField ttlCompKindsField;
	private JLabel compQtyLabel;
	private JdbTextField ttlCompQtyField;
	private JLabel compValLabel;
	private JdbTextField ttlCompValField;
	private JLabel compRtoLabel;
	private JdbTextField ttlCompRtoField;
	private JLabel shopKindsLabel;
	private JdbTextField ttlShopKindsField;
	private JLabel shopQtyLabel;
	private JdbTextField ttlShopQtyField;
	private JLabel shopValLabel;
	private JdbTextField ttlShopValField;
	private JLabel shopRtoLabel;
	private JdbTextField ttlShopRtoField;
	/**
	 * Toolbar toggle for the totals footer; it changes only the panel's visibility, not the data.
	 */
	private JCheckBox summaryCheck;

	/**
	 * Last fair record fetched or picked; the TFR_NUM change listener reuses it when its TFR_NUM
	 * equals the entered number, which saves a server call.
	 */
	private Record tfrRecord = null;
	/**
	 * Category picked in the selector, passed from the custom edit listener to the change
	 * listener; the change listener reuses it only when its ID equals the stored value, and then
	 * clears it.
	 */
	private Record prodCatRecord = null;
	/**
	 * True when the factor list holds the plain PROD_CAT_ID entry.
	 */
	private boolean hasProdCatId = false;
	/**
	 * True when a PROD_CAT_ID@n factor was found; picked category IDs are then cut to
	 * prodCatPrefixLength characters.
	 */
	private boolean prodCatPrefixed = false;
	/**
	 * Category columns are used and filtered on when either form of the category factor is
	 * present.
	 */
	private boolean showProdCat = false;
	/**
	 * Set only when the split rule's key text occurs in the factors parameter; it gates the mode
	 * check box, the split button and the summary-mode defaults.
	 */
	private boolean splitEnabled = false;
	private int prodCatPrefixLength = 0;
	private String factorsParam;
	/**
	 * Raw split rule; the text before its first '=' becomes splitKey, so a non-empty rule must
	 * contain '='.
	 */
	private String splitRule;
	private String splitKey;
	/**
	 * Factors taken from the parameter after splitting on ';'; whether GENDER, SEASON and MKT_GRD
	 * are members decides if those columns are used or held at '*'.
	 */
	private ArrayList<String> factorList = new ArrayList<String>();
	private enum SelectModel {SUMMARY, DETAIL};
	/**
	 * Starts as DETAIL and is changed only by SummaryModelItemListener; inserted and buildFilter
	 * read it.
	 */
	private SelectModel selectModel = SelectModel.DETAIL;
	private SplitAction splitAction = new SplitAction();

	protected boolean isEntityFlushable() {
		return true;
	}

	// prepare data

	protected Object prepareData() throws Exception {
		// Together, the five columns identify a row, so one shop may appear once per combination
		// of category, gender, season and grade; a stored '*' counts as an ordinary value in that
		// combination.
		keyColumns = new String[] { "SHOP_ID", "PROD_CAT_ID", "GENDER",
				"SEASON", "MKT_GRD" };
		uniqueColumns = new String[] { "SHOP_ID", "PROD_CAT_ID", "GENDER",
				"SEASON", "MKT_GRD" };
		// The parameters are only read here; applyParameters parses them later because it needs
		// the columns and check box that initComponents built.
		factorsParam = SysParameterHelper
				.getValue("TRADE_FAIR_EXPECTATION_FACTORS");
		splitRule = SysParameterHelper
				.getValue("TRADE_FAIR_EXPECTATION_SPLIT_RULE");
		// Only indexes 0 to 3 are filled, and their order must match the casts in prepared: 0 is
		// market grade, 1 categories, 2 seasons and 3 genders.
		RecordSet[] sets = new RecordSet[5];
		sets[0] = SysCodeHelper.getRecordSet("MKT_GRD");
		sets[1] = ProductCategoryHelper.getRecordSet();
		sets[2] = SysCodeHelper.getRecordSet("SEASON");
		sets[3] = SysCodeHelper.getRecordSet("GENDER");
		return sets;
	}

	/**
	 * Unpacks the array from prepareData into the four pick-list data sets, and only then applies
	 * the parameters that depend on them.
	 */
	protected void prepared(Object data) {
		DataSetHelper.loadFromRecordSet(mktGrdDataSet,
				((RecordSet[]) data)[0]);
		DataSetHelper.loadFromRecordSet(prodCatDataSet,
				((RecordSet[]) data)[1]);
		DataSetHelper.loadFromRecordSet(seasonDataSet,
				((RecordSet[]) data)[2]);
		DataSetHelper.loadFromRecordSet(genderDataSet,
				((RecordSet[]) data)[3]);

		// Runs after the pick lists are loaded; it ends by rebinding the grid so its column
		// changes show.
		applyParameters();
	}

	// Constructor

	public InternalFairExpectationFrame() {
		try {
			// A failure while building components is only printed; pack and the hyperlink setup
			// still run on whatever was built.
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();
		UIHelper.enableHyperlink(tfrNumLabel, true);
	}

	// Initialize components

	private void initComponents() throws Exception {
		prodCatDataSet = new StorageDataSet();
		seasonDataSet = new StorageDataSet();
		genderDataSet = new StorageDataSet();
		mktGrdDataSet = new StorageDataSet();
		tfrDataSet = new StorageDataSet();
		// The fair number column reacts to typed values through its change listener and to the
		// selector through its custom edit listener; the two share tfrRecord.
		Column c_tfrNum = new Column();
		c_tfrNum.addColumnChangeListener(new TfrDataSetTfrNumColumnChangeListener());
		c_tfrNum.addColumnCustomEditListener(new TfrDataSetTfrNumColumnCustomEditListener());
		c_tfrNum.setModel("TFR.TFR_NUM");
		Column c_tfrName = new Column();
		c_tfrName.setModel("TFR.TFR_NAME");
		tfrDataSet.setColumns(new Column[] { c_tfrNum, c_tfrName });
		tfrDataSet.open();
		
		Column c_shopId = new Column();
		c_shopId.setVisible(0);
		c_shopId.setModel("TFR_IBE.SHOP_ID");
		// The shop number is the key the user types: its change listener resolves it into SHOP_ID
		// and SHOP_NAME, and its custom edit opens the unit selector.
		Column c_shopNum = new Column();
		c_shopNum.setHeaderForeground(SystemColor.activeCaption);
		c_shopNum.setCustomEditable(true);
		c_shopNum.addColumnChangeListener(new DataSetShopNumColumnChangeListener());
		c_shopNum.addColumnCustomEditListener(new DataSetShopNumColumnCustomEditListener());
		c_shopNum.setModel("SHOP.SHOP_NUM");
		Column c_shopName = new Column();
		c_shopName.setEditable(false);
		c_shopName.setModel("SHOP.SHOP_NAME");
		// The stored category ID comes from ProductCategoryFrame through the custom edit listener;
		// the change listener then fills PROD_CAT_NAME.
		Column c_prodCatId = new Column();
		c_prodCatId.setModel("PROD_CLS.PROD_CAT_ID");
		c_prodCatId.setCustomEditable(true);
		c_prodCatId.addColumnCustomEditListener(new DataSetProdCatIdColumnCustomEditListener());
		c_prodCatId.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener());
		c_prodCatId.setHeaderForeground(SystemColor.activeCaption);
		c_prodCatId.setVisible(0);
		Column c_prodCatName = new Column();
		c_prodCatName.setModel("PROD_CAT.PROD_CAT_NAME");
		// Lookup that shows PROD_CAT_NAME by matching the row's PROD_CAT_ID against the
		// PROD_CAT_ID column of prodCatDataSet.
		c_prodCatName
				.setPickList(new PickListDescriptor(prodCatDataSet,
						new String[] { "PROD_CAT_ID" },
						new String[] { "PROD_CAT_NAME" },
						new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
		c_prodCatName.setEditable(false);
		c_prodCatName.setVisible(0);
		Column c_gender = new Column();
		c_gender.setVisible(0);
		c_gender.setModel("PROD_CLS.GENDER");
		// Gender, season and market grade each pair a code column with a description column, whose
		// pick list maps CODE in its code set to the row's code column and shows DESCRIPTION.
		Column c_genderDesc = new Column();
		c_genderDesc
				.setPickList(new PickListDescriptor(genderDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "GENDER" }, "DESCRIPTION", true));
		c_genderDesc.setModel("SYS_CODE_DESC.GENDER_DESC");
		c_genderDesc.setHeaderForeground(SystemColor.activeCaption);
		c_genderDesc.setVisible(0);
		Column c_season = new Column();
		c_season.setVisible(0);
		c_season.setModel("PROD_CLS.SEASON");
		Column c_seasonDesc = new Column();
		c_seasonDesc
				.setPickList(new PickListDescriptor(seasonDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "SEASON" }, "DESCRIPTION", true));
		c_seasonDesc.setModel("SYS_CODE_DESC.SEASON_DESC");
		c_seasonDesc.setHeaderForeground(SystemColor.activeCaption);
		c_seasonDesc.setVisible(0);
		Column c_mkt_grd = new Column();
		c_mkt_grd.setVisible(0);
		c_mkt_grd.setModel("TFR_IBE.MKT_GRD");
		Column c_mkt_grd_desc = new Column();
		c_mkt_grd_desc.setHeaderForeground(SystemColor.activeCaption);
		c_mkt_grd_desc.setPickList(new PickListDescriptor(mktGrdDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "MKT_GRD" }, "DESCRIPTION", true));
		c_mkt_grd_desc.setModel("SYS_CODE_DESC.MKT_GRD_DESC");
		c_mkt_grd_desc.setVisible(0);
		// Each figure column has a TTL_ twin bound to the same model but renamed. The twin carries
		// a sum aggregate with no group columns, so it holds the total over all rows, and the
		// footer fields display these twins.
		Column c_comp_kinds = new Column();
		c_comp_kinds.setModel("TFR_IBE.COMP_KINDS");
		c_comp_kinds.setEditable(false);
		Column c_ttl_comp_kinds = new Column();
		c_ttl_comp_kinds.setModel("TFR_IBE.COMP_KINDS");
		c_ttl_comp_kinds.setColumnName("TTL_COMP_KINDS");
		c_ttl_comp_kinds.setAgg(new AggDescriptor(null, "COMP_KINDS",
				new SumAggOperator()));
		c_ttl_comp_kinds.setCalcType(2);
		Column c_comp_qty = new Column();
		c_comp_qty.setModel("TFR_IBE.COMP_QTY");
		c_comp_qty.setEditable(false);
		Column c_ttl_comp_qty = new Column();
		c_ttl_comp_qty.setModel("TFR_IBE.COMP_QTY");
		c_ttl_comp_qty.setColumnName("TTL_COMP_QTY");
		c_ttl_comp_qty.setAgg(new AggDescriptor(null, "COMP_QTY",
				new SumAggOperator()));
		c_ttl_comp_qty.setCalcType(2);
		Column c_comp_value = new Column();
		c_comp_value.setModel("TFR_IBE.COMP_VAL");
		c_comp_value.setEditable(false);
		Column c_ttl_comp_value = new Column();
		c_ttl_comp_value.setModel("TFR_IBE.COMP_VAL");
		c_ttl_comp_value.setColumnName("TTL_COMP_VAL");
		c_ttl_comp_value.setAgg(new AggDescriptor(null, "COMP_VAL",
				new SumAggOperator()));
		c_ttl_comp_value.setCalcType(2);
		// The COMP_ figures are read-only in this grid, while the SHOP_ figures below remain
		// editable.
		Column c_comp_price = new Column();
		c_comp_price.setModel("TFR_IBE.COMP_PRICE");
		c_comp_price.setEditable(false);
		Column c_comp_rto = new Column();
		c_comp_rto.setModel("TFR_IBE.COMP_RTO");
		c_comp_rto.setEditable(false);
		Column c_ttl_comp_rto = new Column();
		c_ttl_comp_rto.setModel("TFR_IBE.COMP_RTO");
		c_ttl_comp_rto.setColumnName("TTL_COMP_RTO");
		c_ttl_comp_rto.setAgg(new AggDescriptor(null, "COMP_RTO",
				new SumAggOperator()));
		c_ttl_comp_rto.setCalcType(2);
		Column c_shop_kinds = new Column();
		c_shop_kinds.setModel("TFR_IBE.SHOP_KINDS");
		Column c_ttl_shop_kinds = new Column();
		c_ttl_shop_kinds.setModel("TFR_IBE.SHOP_KINDS");
		c_ttl_shop_kinds.setColumnName("TTL_SHOP_KINDS");
		c_ttl_shop_kinds.setAgg(new AggDescriptor(null, "SHOP_KINDS",
				new SumAggOperator()));
		c_ttl_shop_kinds.setCalcType(2);
		Column c_shop_qty = new Column();
		c_shop_qty.setModel("TFR_IBE.SHOP_QTY");
		Column c_ttl_shop_qty = new Column();
		c_ttl_shop_qty.setModel("TFR_IBE.SHOP_QTY");
		c_ttl_shop_qty.setColumnName("TTL_SHOP_QTY");
		c_ttl_shop_qty.setAgg(new AggDescriptor(null, "SHOP_QTY",
				new SumAggOperator()));
		c_ttl_shop_qty.setCalcType(2);
		Column c_shop_value = new Column();
		c_shop_value.setModel("TFR_IBE.SHOP_VAL");
		Column c_ttl_shop_value = new Column();
		c_ttl_shop_value.setModel("TFR_IBE.SHOP_VAL");
		c_ttl_shop_value.setColumnName("TTL_SHOP_VAL");
		c_ttl_shop_value.setAgg(new AggDescriptor(null, "SHOP_VAL",
				new SumAggOperator()));
		c_ttl_shop_value.setCalcType(2);
		Column c_shop_price = new Column();
		c_shop_price.setModel("TFR_IBE.SHOP_PRICE");
		Column c_shop_rto = new Column();
		c_shop_rto.setModel("TFR_IBE.SHOP_RTO");
		Column c_ttl_shop_rto = new Column();
		c_ttl_shop_rto.setModel("TFR_IBE.SHOP_RTO");
		c_ttl_shop_rto.setColumnName("TTL_SHOP_RTO");
		c_ttl_shop_rto.setAgg(new AggDescriptor(null, "SHOP_RTO",
				new SumAggOperator()));
		c_ttl_shop_rto.setCalcType(2);
		dataSet.setColumns(new Column[] { c_shopId, c_shopNum, c_shopName,
				c_prodCatId, c_prodCatName, c_gender, c_genderDesc, c_season,
				c_seasonDesc, c_mkt_grd, c_mkt_grd_desc, c_comp_kinds,
				c_ttl_comp_kinds, c_comp_qty, c_ttl_comp_qty, c_comp_value,
				c_ttl_comp_value, c_comp_price, c_comp_rto, c_ttl_comp_rto,
				c_shop_kinds, c_ttl_shop_kinds, c_shop_qty, c_ttl_shop_qty,
				c_shop_value, c_ttl_shop_value, c_shop_price, c_shop_rto,
				c_ttl_shop_rto });
		// The edit listener fills the '*' defaults of each new row according to selectModel and
		// the configured factors.
		dataSet.addEditListener(new DataSetEditListener());
		dataSet.open();

		// The window title is the data model caption for TFR_IBE.
		setTitle(DataModel.getDefault().getCaption("TFR_IBE"));

		// Sizes the grid in row heights; with a 20-pixel row this gives 840 by 360 pixels.
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 42, listTable.getRowHeight() * 18));
		mainToolBar.addSeparator();
		splitButton = new JButton();
		splitButton.setAction(splitAction);
		// The button takes its icon, tooltip and enabled state from SplitAction, but its text is
		// cleared so it shows only the icon.
		splitButton.setText("");
		mainToolBar.add(splitButton);
		summaryCheck = new JCheckBox();
		summaryCheck.addActionListener(new SummaryCheckActionListener());
		// Caption built by inserting the SUMMARY caption into the INFO_OF pattern; the footer
		// border below uses the same text.
		summaryCheck.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("INFO_OF"), DataModel.getDefault().getCaption(
				"SUMMARY")));
		summaryCheck.setSelected(false);
		mainToolBar.add(summaryCheck);

		titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		GridBagLayout gbl_titlePanel = new GridBagLayout();
		// Minimum widths reserve 5-pixel spacer columns between the label/field pairs; the filler
		// at grid column 7 takes all spare width so the controls stay packed to the left.
		gbl_titlePanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		gbl_titlePanel.rowHeights = new int[] { 0, 5 };
		titlePanel.setLayout(gbl_titlePanel);
		tfrNumLabel = new JLabel();
		tfrNumLabel.setForeground(SystemColor.activeCaption);
		tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		titlePanel.add(tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		tfrNumPanel = new JPanel();
		tfrNumPanel.setLayout(new BorderLayout());
		titlePanel.add(tfrNumPanel, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		tfrNumField = new JdbTextField();
		tfrNumField.setDataSet(tfrDataSet);
		tfrNumField.setColumnName("TFR_NUM");
		tfrNumField.setColumns(8);
		// Two or more clicks on a non-empty number open that fair in its own frame.
		tfrNumField.addMouseListener(new TfrNumFilterFieldMouseListener());
		tfrNumPanel.add(tfrNumField);
		findButton = new JdbButton();
		findButton.setDataSet(tfrDataSet);
		findButton.setColumnName("TFR_NUM");
		findButton.setMargin(new Insets(0, 0, 0, 0));
		findButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		tfrNumPanel.add(findButton, BorderLayout.EAST);
		tfrNameLabel = new JLabel();
		tfrNameLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		titlePanel.add(tfrNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		tfrNameField = new JdbTextField();
		tfrNameField.setColumns(20);
		tfrNameField.setDataSet(tfrDataSet);
		tfrNameField.setColumnName("TFR_NAME");
		// The name is read-only here and is filled only by the number's change listener.
		tfrNameField.setEditable(false);
		titlePanel.add(tfrNameField, new GridBagConstraints(5, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		// Its visibility is set later by applyParameters, once splitEnabled is known.
		summaryModeCheck = new JCheckBox();
		summaryModeCheck.addItemListener(new SummaryModelItemListener());
		summaryModeCheck.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("MODE_OF"), DataModel.getDefault().getCaption(
				"SUMMARY")));
		titlePanel.add(summaryModeCheck, new GridBagConstraints(6, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		titleFillerPanel = new JPanel();
		titlePanel
				.add(titleFillerPanel, new GridBagConstraints(7, 0, 1, 1, 1.0,
						0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
						0, 0));

		// Two rows of four label/total pairs, competitor totals on grid row 0 and shop totals on
		// row 2, separated by 5-pixel spacer columns and a spacer row.
		GridBagLayout gbl_listFooterPanel = new GridBagLayout();
		gbl_listFooterPanel.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0,
				0, 5, 0, 0, 5 };
		gbl_listFooterPanel.rowHeights = new int[] { 0, 5, 0, 5 };
		listFooterPanel.setBorder(new TitledBorder(null, MessageFormat
				.format(
						DataModel.getDefault().getCaption("INFO_OF"),
						DataModel.getDefault().getCaption("SUMMARY")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		listFooterPanel.setLayout(gbl_listFooterPanel);
		// Hidden until summaryCheck toggles it.
		listFooterPanel.setVisible(false);

		compKindsLabel = new JLabel();
		compKindsLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.COMP_KINDS")));
		listFooterPanel.add(compKindsLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		// Each total field is read-only and shows one TTL_ aggregate column of the main data set.
		ttlCompKindsField = new JdbTextField();
		ttlCompKindsField.setEditable(false);
		ttlCompKindsField.setColumns(6);
		ttlCompKindsField.setDataSet(dataSet);
		ttlCompKindsField.setColumnName("TTL_COMP_KINDS");
		listFooterPanel.add(ttlCompKindsField, new GridBagConstraints(2, 0, 1,
				1, 1.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		compQtyLabel = new JLabel();
		compQtyLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.COMP_QTY")));
		listFooterPanel.add(compQtyLabel, new GridBagConstraints(4, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlCompQtyField = new JdbTextField();
		ttlCompQtyField.setEditable(false);
		ttlCompQtyField.setColumns(6);
		ttlCompQtyField.setDataSet(dataSet);
		ttlCompQtyField.setColumnName("TTL_COMP_QTY");
		listFooterPanel.add(ttlCompQtyField, new GridBagConstraints(5, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		compValLabel = new JLabel();
		compValLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.COMP_VAL")));
		listFooterPanel.add(compValLabel, new GridBagConstraints(7, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlCompValField = new JdbTextField();
		ttlCompValField.setEditable(false);
		ttlCompValField.setColumns(6);
		ttlCompValField.setDataSet(dataSet);
		ttlCompValField.setColumnName("TTL_COMP_VAL");
		listFooterPanel.add(ttlCompValField, new GridBagConstraints(8, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		compRtoLabel = new JLabel();
		compRtoLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.COMP_RTO")));
		listFooterPanel.add(compRtoLabel, new GridBagConstraints(10, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlCompRtoField = new JdbTextField();
		ttlCompRtoField.setEditable(false);
		ttlCompRtoField.setColumns(6);
		ttlCompRtoField.setDataSet(dataSet);
		ttlCompRtoField.setColumnName("TTL_COMP_RTO");
		listFooterPanel.add(ttlCompRtoField, new GridBagConstraints(11, 0, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		shopKindsLabel = new JLabel();
		shopKindsLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.SHOP_KINDS")));
		listFooterPanel.add(shopKindsLabel, new GridBagConstraints(1, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlShopKindsField = new JdbTextField();
		ttlShopKindsField.setEditable(false);
		ttlShopKindsField.setColumns(6);
		ttlShopKindsField.setDataSet(dataSet);
		ttlShopKindsField.setColumnName("TTL_SHOP_KINDS");
		listFooterPanel.add(ttlShopKindsField, new GridBagConstraints(2, 2, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		shopQtyLabel = new JLabel();
		shopQtyLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.SHOP_QTY")));
		listFooterPanel.add(shopQtyLabel, new GridBagConstraints(4, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlShopQtyField = new JdbTextField();
		ttlShopQtyField.setEditable(false);
		ttlShopQtyField.setColumns(6);
		ttlShopQtyField.setDataSet(dataSet);
		ttlShopQtyField.setColumnName("TTL_SHOP_QTY");
		listFooterPanel.add(ttlShopQtyField, new GridBagConstraints(5, 2, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		shopValLabel = new JLabel();
		shopValLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.SHOP_VAL")));
		listFooterPanel.add(shopValLabel, new GridBagConstraints(7, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlShopValField = new JdbTextField();
		ttlShopValField.setEditable(false);
		ttlShopValField.setColumns(6);
		ttlShopValField.setDataSet(dataSet);
		ttlShopValField.setColumnName("TTL_SHOP_VAL");
		listFooterPanel.add(ttlShopValField, new GridBagConstraints(8, 2, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		shopRtoLabel = new JLabel();
		shopRtoLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.SHOP_RTO")));
		listFooterPanel.add(shopRtoLabel, new GridBagConstraints(10, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ttlShopRtoField = new JdbTextField();
		ttlShopRtoField.setEditable(false);
		ttlShopRtoField.setColumns(6);
		ttlShopRtoField.setDataSet(dataSet);
		ttlShopRtoField.setColumnName("TTL_SHOP_RTO");
		listFooterPanel.add(ttlShopRtoField, new GridBagConstraints(11, 2, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
	}

	// Apply parameters

	private void applyParameters() {
		// Example: 'PROD_CAT_ID@3{Line};GENDER;SEASON' gives three factors; an absent or empty
		// parameter leaves the list empty, so every optional factor is treated as unused.
		if (factorsParam != null && factorsParam.length() > 0) {
			String[] factors = factorsParam.split(";");
			for (String factor : factors) {
				factorList.add(factor);
			}
		}

		String prodCatCaption = null;
		for (String factor : factorList) {
			// Prefixed form PROD_CAT_ID@n with an optional {caption} suffix; the digits run from
			// after '@' up to the '{', or to the end when there is no brace pair.
			if (factor.startsWith("PROD_CAT_ID@")) {
				int end = factor.contains("{") && factor.contains("}") ? factor
						.indexOf("{") : factor.length();
				// For 'PROD_CAT_ID@3{Line}' this parses '3'; any non-digit text in that range
				// throws NumberFormatException.
				prodCatPrefixLength = Integer.parseInt(factor.substring(factor
						.indexOf("@") + 1, end));
				prodCatCaption = factor;
				// The brace text replaces the caption only when the factor ends with '}'; without
				// braces the whole factor, such as 'PROD_CAT_ID@3', becomes the caption.
				if (prodCatCaption.contains("{")
						&& prodCatCaption.endsWith("}")) {
					prodCatCaption = prodCatCaption.substring(prodCatCaption
							.indexOf("{") + 1, prodCatCaption.length() - 1);
				}
				// A caption wrapped in '$' is treated as a key and resolved through the data
				// model; '$KEY$' looks up KEY.
				if (prodCatCaption.startsWith("$")
						&& prodCatCaption.endsWith("$")) {
					prodCatCaption = DataModel.getDefault().getCaption(
							prodCatCaption.substring(1, prodCatCaption
									.length() - 1));
				}
				prodCatPrefixed = true;
				// A prefixed factor is never also counted as the plain PROD_CAT_ID factor.
				continue;
			}

			if (factor.equals("PROD_CAT_ID")) {
				hasProdCatId = true;
			}
		}

		// With several category factors, the last prefixed one sets both the length and the
		// caption.
		showProdCat = hasProdCatId || prodCatPrefixed;
		if (prodCatPrefixed) {
			// With caption 'Line', the ID column reads 'LineID' and the name column reads 'Line'.
			dataSet.getColumn("PROD_CAT_ID").setCaption(
					prodCatCaption + "ID");
			dataSet.getColumn("PROD_CAT_NAME").setCaption(prodCatCaption);
		}

		if (splitRule != null && splitRule.length() > 0) {
			// For a rule beginning 'SEASON=', the key is 'SEASON'.
			splitKey = splitRule.substring(0, splitRule.indexOf("="));
			// This is a plain substring test on the raw parameter, so the key also matches inside
			// a longer factor; key PROD_CAT_ID matches 'PROD_CAT_ID@3'.
			if (factorsParam.contains(splitKey)) {
				splitEnabled = true;
			}
		}

		// Without a split both controls stay hidden, so the user cannot leave DETAIL mode.
		summaryModeCheck.setVisible(splitEnabled);
		splitButton.setVisible(splitEnabled);

		// Set to 1 when the factor is in use and 0 otherwise; the category columns follow
		// showProdCat, and the others follow their factor's presence in factorList.
		dataSet.getColumn("PROD_CAT_ID").setVisible(
				showProdCat ? 1 : 0);
		dataSet.getColumn("PROD_CAT_NAME").setVisible(
				showProdCat ? 1 : 0);
		dataSet.getColumn("GENDER_DESC").setVisible(
				factorList.contains("GENDER") ? 1 : 0);
		dataSet.getColumn("SEASON_DESC").setVisible(
				factorList.contains("SEASON") ? 1 : 0);
		dataSet.getColumn("MKT_GRD_DESC").setVisible(
				factorList.contains("MKT_GRD") ? 1 : 0);

		// Detaching and reattaching the data set makes the grid rebuild its columns from the
		// changed captions and visibility.
		listTable.setDataSet(null);
		listTable.setDataSet(dataSet);
	}

	// Show status

	@Override
	protected void showStatus() {
		super.showStatus();

		// When rows exist but nothing is selected, as after a reload, the grid selection is moved
		// to the data set's current row.
		if (dataSet.getRowCount() > 0 && listTable.getSelectedRow() == -1) {
			listTable.getSelectionModel().setSelectionInterval(
					dataSet.getRow(), dataSet.getRow());
		}

		// The mode cannot be switched during an edit, because switching empties the data set.
		summaryModeCheck.setEnabled(!dataSet.isEditing());
		// Splitting is offered only in summary mode, with modify rights, on a non-empty set and
		// not while a new row is being entered.
		if (dataSet.isEditingNewRow() || dataSet.isEmpty() || !canModify
				|| !summaryModeCheck.isSelected()) {
			splitAction.setEnabled(false);
		} else {
			splitAction.setEnabled(true);
		}
	}

	// Build filter

	protected void buildFilter() throws Exception {
		// Sets the leaf of each unused factor to '*' so the list query matches the '*' that
		// inserted stores in those columns.
		dataSetFilterPanel.buildFilterTree(filterTree);
		ArrayList nodes = filterTree.getNodes();
		for (int i = 0; i < nodes.size(); ++i) {
			ConditionNode node = (ConditionNode) nodes.get(i);
			if (node instanceof ConditionLeafNode) {
				ConditionLeafNode leafNode = (ConditionLeafNode) node;
				if (leafNode.name.equals("PROD_CAT_ID")) {
					if (!showProdCat) {
						leafNode.setString("*");
					}
				}
				if (leafNode.name.equals("GENDER")) {
					if (!factorList.contains("GENDER")) {
						leafNode.setString("*");
					}
				}
				if (leafNode.name.equals("MKT_GRD")) {
					if (!factorList.contains("MKT_GRD")) {
						leafNode.setString("*");
					}
					// In summary mode with MKT_GRD as the split key, the grade filter is forced to
					// '*', matching the rows that summary-mode insert creates.
					if (splitEnabled && splitKey.equals("MKT_GRD")) {
						if (selectModel.equals(SelectModel.SUMMARY)) {
							leafNode.setString("*");
						}
					}
				}
			}
		}
	}

	// Validate data

	protected void validateData(ReadWriteRow editRow, ReadRow readRow)
			throws Exception {
		// Each required key column is checked in turn and the first empty one throws, pointing the
		// grid at that column; a '*' value passes, so wildcard factors count as filled.
		if (editRow.getString("PROD_CAT_ID").length() == 0) {
			throw new ColumnRequiredException(editRow.getColumn("PROD_CAT_ID"),
					listTable);
		}
		if (editRow.getString("GENDER").length() == 0) {
			throw new ColumnRequiredException(editRow.getColumn("GENDER"),
					listTable);
		}
		if (editRow.getString("SEASON").length() == 0) {
			throw new ColumnRequiredException(editRow.getColumn("SEASON"),
					listTable);
		}
		if (editRow.getString("MKT_GRD").length() == 0) {
			throw new ColumnRequiredException(editRow.getColumn("MKT_GRD"),
					listTable);
		}
	}

	// List expecting data on server side

	protected Object listEntity(Object filter) throws Exception {
		// The server fills data with the rows and msg with an error text; a false return becomes a
		// RemoteException carrying that text.
		VariantHolder msg = new VariantHolder();

		VariantHolder data = new VariantHolder();
		data.value = new TransientRecordSet();

		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(InternalFairExpection.class).list(
				tfrDataSet.getString("TFR_NUM"), filter, data, msg)) {
			throw new RemoteException((String) msg.value);
		}

		return data.value;
	}

	// Flush data on server side

	protected Object flushEntity(Object data) throws Exception {
		// The delta record set is sent under the current fair number; on success the value the
		// server placed in key is returned.
		DeltaRecordSet dataXML = (DeltaRecordSet) data;
		VariantHolder key = new VariantHolder();
		VariantHolder msg = new VariantHolder();

		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(InternalFairExpection.class).flush(
				tfrDataSet.getString("TFR_NUM"), dataXML, key, msg)) {
			throw new RemoteException((String) msg.value);
		}
		return key.value;
	}

	// Save to server check

	protected boolean beforeSave() {
		// Saving is blocked while no fair is chosen, because the flush is sent under TFR_NUM;
		// focus moves to the number field so the user can fill it.
		String tfrNum = tfrDataSet.getString("TFR_NUM");
		if (tfrNum == null || tfrNum.trim().length() == 0) {
			JOptionPane.showMessageDialog(this, MessageFormat.format(
					DataModel.getDefault().getSentence("MSG_FIELD_IS_REQUIRED"),
					DataModel.getDefault().getCaption("TFR.TFR_NUM")), title,
					0);
			tfrNumField.requestFocusInWindow();
			return false;
		}
		return true;
	}

	// Class members

	private class SplitAction extends AbstractAction {

		/**
		 * Caption and tooltip both use the SPLITTED caption; the icon resource is loaded only when
		 * not in design time.
		 */
		public SplitAction() {
			super(DataModel.getDefault().getCaption("SPLITTED"), null);
			if (!Beans.isDesignTime()) {
				putValue(SMALL_ICON, new ImageIcon(getClass()
						.getClassLoader().getResource(
								"com/jalratro/workbench/resources/buttons/allocate.png")));
			}
			putValue(SHORT_DESCRIPTION, DataModel.getDefault().getCaption(
					"SPLITTED"));
		}

		public void actionPerformed(ActionEvent e) {
			// The worker saves the whole data set into a RecordSet and sends it to the server's
			// split call for the current fair; a false return fails the job with the server
			// message.
			worker.setWorker(new WireWorker.Worker() {

				public Object work() throws Throwable {
					RecordSet expectionData = new RecordSet();
					DataSetHelper.saveToRecordSet(dataSet, expectionData, true,
							null);
					VariantHolder msg = new VariantHolder();
					if (!new RMIProxy(Consumer
							.getDefaultConsumer().getSession()).newStub(
									InternalFairExpection.class).split(tfrDataSet
											.getString("TFR_NUM"), expectionData, msg)) {
										throw new Exception((String) msg.value);
									}
					return null;
				}
			});
			worker.setHook(new WireWorker.Hook() {

				public void hook(Object data) {
					// The hook removes itself first, so later jobs on the shared worker do not
					// show this done message.
					worker.setHook(null);

					JOptionPane.showMessageDialog(
							InternalFairExpectationFrame.this,
							DataModel.getDefault().getSentence("MSG_DONE"),
							getTitle(),
							1);
				}
			});

			worker.start();
		}
	}

	/**
	 * Opens the category selector and returns the ID to store, caching the picked record for the
	 * change listener.
	 */
	private class DataSetProdCatIdColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet result = new ProductCategoryFrame().select(
					InternalFairExpectationFrame.this, true, false);
			if (result != null) {
				prodCatRecord = result.getRecord(0);
				// With prefix length 2, picking 'AB123' stores 'AB', and picking 'A' stores 'A'.
				Variant value = new Variant(Variant.STRING);
				// In prefixed mode only the first prodCatPrefixLength characters of the chosen
				// category ID are stored. A shorter ID is stored whole.
				value.setString(prodCatPrefixed ? result.getRecord(0)
						.getField("PROD_CAT_ID").getString().substring(0,
								Math.min(prodCatPrefixLength, result.getRecord(0)
								.getField("PROD_CAT_ID").getString().length())) : result.getRecord(0)
						.getField("PROD_CAT_ID").getString());

				return value;
			}
			return null;
		}
	}

	/**
	 * Keeps PROD_CAT_NAME in step with the stored category ID.
	 */
	private class DataSetProdCatIdColumnChangeListener extends ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newData)
				throws Exception, DataSetException {
			// An empty value or '*' means no specific category, so only the name is cleared.
			if (newData.getString().toString().length() == 0
					|| newData.getString().equals("*")) {
				dataSet.setAssignedNull("PROD_CAT_NAME");
			} else {
				// A cached pick is reused only if its ID equals the stored value; in prefixed mode
				// a cut value such as 'AB' does not equal the picked 'AB123', so the category is
				// looked up by the stored text.
				if (prodCatRecord == null
						|| !prodCatRecord.getField("PROD_CAT_ID")
								.getString().equals(newData.getString())) {
					prodCatRecord = ProductCategoryHelper.get(newData
							.getString());
				}
				// PROD_CAT_ID is rewritten with the record's own ID, and the cache is then cleared
				// so the next change does its own lookup.
				dataSet.setString("PROD_CAT_ID", prodCatRecord
						.getField("PROD_CAT_ID").getString());
				dataSet.setString("PROD_CAT_NAME", prodCatRecord.getField(
						"PROD_CAT_NAME").getString());
				prodCatRecord = null;
			}
		}
	}

	/**
	 * Gives each new row its '*' defaults according to the current mode.
	 */
	private class DataSetEditListener extends EditAdapter {

		public void inserted(DataSet dataSet) {
			// In summary mode with a split, all four factor columns, including the split key,
			// start at '*', so a new row differs only by shop until a factor is edited.
			if (selectModel.equals(SelectModel.SUMMARY)) {
				if (splitEnabled && !splitKey.equals("PROD_CAT_ID")) {
					dataSet.setString("PROD_CAT_ID", "*");
				}
				if (splitEnabled && !splitKey.equals("GENDER")) {
					dataSet.setString("GENDER", "*");
				}
				if (splitEnabled && !splitKey.equals("SEASON")) {
					dataSet.setString("SEASON", "*");
				}
				if (splitEnabled && !splitKey.equals("MKT_GRD")) {
					dataSet.setString("MKT_GRD", "*");
				}
				
				dataSet.setString(splitKey, "*");
			} else if (selectModel.equals(SelectModel.DETAIL)) {
				if (!showProdCat) {
					dataSet.setString("PROD_CAT_ID", "*");
				}
				if (!factorList.contains("GENDER")) {
					dataSet.setString("GENDER", "*");
				}
				if (!factorList.contains("SEASON")) {
					dataSet.setString("SEASON", "*");
				}
				if (!factorList.contains("MKT_GRD")) {
					dataSet.setString("MKT_GRD", "*");
				}
			}
		}
	}

	/**
	 * Switches between summary and detail mode, resets the grid and updates the columns that
	 * depend on the mode.
	 */
	private class SummaryModelItemListener implements ItemListener {

        public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				splitButton.setVisible(true);
				selectModel = SelectModel.SUMMARY;
			} else if (e.getStateChange() == ItemEvent.DESELECTED) {
				splitButton.setVisible(false);
				selectModel = SelectModel.DETAIL;
			}

			// Loaded rows are discarded on each switch because the two modes use different
			// defaults, so the grid has to be listed again for the new mode.
			if (dataSet.rowCount() > 0) {
				dataSet.empty();
				dataSet.cancel();
				dataSet.reset();
			}

			// In summary mode the split key's column becomes read-only and loses the active header
			// colour; in detail mode all four factor columns are editable and keep that colour.
			if (splitEnabled) {
				dataSet
						.getColumn("PROD_CAT_ID")
						.setEditable(
								!selectModel.equals(SelectModel.SUMMARY)
										|| !splitKey.equals("PROD_CAT_ID"));
				dataSet
						.getColumn("PROD_CAT_ID")
						.setHeaderForeground(
								(selectModel.equals(SelectModel.SUMMARY) && splitKey
										.equals("PROD_CAT_ID")) ? null
										: SystemColor.activeCaption);
				dataSet
						.getColumn("GENDER_DESC")
						.setEditable(
								!selectModel.equals(SelectModel.SUMMARY)
										|| !splitKey.equals("GENDER"));
				dataSet
						.getColumn("GENDER_DESC")
						.setHeaderForeground(
								(selectModel.equals(SelectModel.SUMMARY) && splitKey
										.equals("GENDER")) ? null
										: SystemColor.activeCaption);
				dataSet
						.getColumn("SEASON_DESC")
						.setEditable(
								!selectModel.equals(SelectModel.SUMMARY)
										|| !splitKey.equals("SEASON"));
				dataSet
						.getColumn("SEASON_DESC")
						.setHeaderForeground(
								(selectModel.equals(SelectModel.SUMMARY) && splitKey
										.equals("SEASON")) ? null
										: SystemColor.activeCaption);
				dataSet
						.getColumn("MKT_GRD_DESC")
						.setEditable(
								!selectModel.equals(SelectModel.SUMMARY)
										|| !splitKey.equals("MKT_GRD"));
				dataSet
						.getColumn("MKT_GRD_DESC")
						.setHeaderForeground(
								(selectModel.equals(SelectModel.SUMMARY) && splitKey
										.equals("MKT_GRD")) ? null
										: SystemColor.activeCaption);
			}
			// The ratio columns are set to 1 in detail mode and 0 in summary mode.
			dataSet.getColumn("COMP_RTO").setVisible(
					!summaryModeCheck.isSelected() ? 1 : 0);
			dataSet.getColumn("SHOP_RTO").setVisible(
					!summaryModeCheck.isSelected() ? 1 : 0);

			listTable.setDataSet(null);
			listTable.setDataSet(dataSet);
			
			// Re-evaluates the split action's enabled state for the new mode.
			showStatus();
		}
	}

	private class SummaryCheckActionListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
			// Flips the footer's current visibility instead of reading the box's selected state.
			listFooterPanel
					.setVisible(!listFooterPanel
							.isVisible());
		}
	}

	/**
	 * Resolves a typed shop number into SHOP_ID and SHOP_NAME.
	 */
	private class DataSetShopNumColumnChangeListener extends ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newData)
				throws Exception {
			// A blank number clears the shop ID and name as well as the value itself.
			if (newData.getString().trim().length() == 0) {
				newData.setNull(1);
				dataSet.setAssignedNull("SHOP_ID");
				dataSet.setAssignedNull("SHOP_NAME");
			} else {
				// The number is looked up as a unit of type 'SH' under the session's OWNER_ID; on
				// success the typed text is replaced by the UNIT_NUM from the result.
				BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
						.getEnv("OWNER_ID");
				VariantHolder data = new VariantHolder();
				data.value = new TransientRecordSet();
				VariantHolder msg = new VariantHolder();
				try {
					if (SysUnitHelper.get(ownerId, newData.toString(), "SH",
							true, InternalFairExpectationFrame.this, data, msg)) {
						Record record = ((RecordSet) data.value).getRecord(0);
						newData.setString(record.getField("UNIT_NUM")
								.getString());
						dataSet.setBigDecimal("SHOP_ID", record.getField(
								"UNIT_ID").getNumber());
						dataSet.setString("SHOP_NAME", record.getField(
								"UNIT_NAME").getString());
					} else {
						// A lookup that returns false without throwing clears the ID and name but
						// keeps the typed number.
						dataSet.setAssignedNull("SHOP_ID");
						dataSet.setAssignedNull("SHOP_NAME");
					}

				} catch (Exception e) {
					// Any exception is rethrown carrying only the server message text, without the
					// original exception.
					throw new Exception((String) msg.value);
				}

			}
		}

	}

	private class DataSetShopNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			// Unit selector limited to type 'SH' for the session owner; the chosen UNIT_NUM then
			// goes through the change listener above, which fills SHOP_ID and SHOP_NAME.
			BigDecimal ownerId = (BigDecimal) Consumer.getDefaultConsumer()
					.getEnv("OWNER_ID");
			RecordSet result = SysOwnerUnitSelectDialog.select(
					InternalFairExpectationFrame.this, ownerId, "SH", null,
					false, true);
			if (result != null) {
				Variant value = new Variant(Variant.STRING);
				value.setString(result.getRecord(0).getField("UNIT_NUM")
						.getString());
				return value;
			}
			return null;
		}
	}

	/**
	 * Fills TFR_NAME for the entered fair number, fetching the fair record from the InternalFair
	 * service when it is not cached.
	 */
	private class TfrDataSetTfrNumColumnChangeListener extends ColumnChangeAdapter {

		public void validate(DataSet dataSet, Column column, Variant newData)
				throws Exception {
			// The number is trimmed before it is compared with the cache and sent to the server.
			String tfrNum = newData.getString().trim();
			if (tfrNum.length() == 0) {
				dataSet.setAssignedNull("TFR_NAME");
			} else {
				// The remote fetch is skipped when tfrRecord already holds this number, as after a
				// pick from the selector.
				if (tfrRecord == null
						|| !tfrRecord.getField("TFR_NUM").getString()
								.equals(tfrNum)) {

					InternalFair internalFair = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(InternalFair.class);
					VariantHolder data = new VariantHolder();
					data.value = new TransientRecordSet();
					VariantHolder msg = new VariantHolder();
					try {
						// A false return and any thrown exception both surface as an exception
						// carrying the server message.
						if (!internalFair.get(tfrNum, data, msg)) {
							throw new Exception((String) msg.value);
						}

						tfrRecord = ((RecordSet) data.value).getRecord(0);
					} catch (Exception e) {
						throw new Exception((String) msg.value);
					}
				}

				dataSet.setString("TFR_NAME", tfrRecord.getField("TFR_NAME")
						.getString());
			}
		}
	}

	private class TfrDataSetTfrNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet dataSet, Column column) {
			ConditionTree exFilter = new ConditionTree();
			exFilter.setRoot(new ConditionJointNode("AND"));
			// The selector offers only fairs whose CLOSED field equals 'F' and CHECKED field
			// equals 'T', joined by AND.
			ConditionLeafNode closed = new ConditionLeafNode("CLOSED",
					22, "=");
			closed.setString("F");
			exFilter.addChildLast(exFilter.getRoot(), closed);
			ConditionLeafNode confirmed = new ConditionLeafNode("CHECKED",
					22, "=");
			confirmed.setString("T");
			exFilter.addChildLast(exFilter.getRoot(), confirmed);
			RecordSet result;
			if ((result = new InternalFairFrame().select(
					InternalFairExpectationFrame.this, exFilter, false)) != null) {
				// Caching the pick lets the change listener fill TFR_NAME without a server call.
				tfrRecord = result.getRecord(0);
				Variant value = new Variant(Variant.STRING);
				value.setString(tfrRecord.getField("TFR_NUM").getString());

				return value;
			}
			return null;
		}
	}

	private class TfrNumFilterFieldMouseListener extends MouseAdapter {

		@Override
		public void mouseClicked(MouseEvent me) {
			// Two or more clicks open the fair in InternalFairFrame, but only when a number is
			// present.
			if (me.getClickCount() >= 2) {
				if (!tfrDataSet.getString("TFR_NUM").equals("")) {
					new InternalFairFrame()
							.showByKey(InternalFairExpectationFrame.this,
									tfrDataSet.getString("TFR_NUM"));
				}
			}
		}
	}
}
