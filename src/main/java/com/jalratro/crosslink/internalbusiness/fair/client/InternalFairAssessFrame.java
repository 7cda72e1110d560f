/*
 * Shows a read-only assessment of one trade fair for one participant unit: each row has shop and
 * order kinds, quantities and values, and optional totals appear in a footer. The user chooses the
 * fair in tfrDataSet and the participant in ptpDataSet. A number can be typed, and a column
 * validator checks it against remote services, or chosen in a picker, which returns the number and
 * caches the chosen record for that validator. prepareData reads the expectation-factor parameter
 * and four lookup record sets; prepared loads them and decides which classification columns are
 * visible; listEntity sends the fair number, unitId and factor list to the remote assess call. The
 * fields tfrRecord, unitRecord, unitHierId, unitId and prodCatRecord carry state between pickers,
 * validators and the list call. The participant lookup reads the fair number and unitHierId, so
 * the fair has to be settled first.
 */
package com.jalratro.crosslink.internalbusiness.fair.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.internalbusiness.fair.intf.InternalFairAssess;
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.condutil.ConditionJointNode;
import com.jalratro.econnect.condutil.ConditionLeafNode;
import com.jalratro.econnect.condutil.ConditionTree;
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
import com.jalratro.workbench.document.client.SysHierarchyUnitSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.framebase.SingleDataSetFrame;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The inherited dataSet is the result list and listTable displays it; the inherited edit buttons
 * are hidden because the list is not editable here.
 */
public class InternalFairAssessFrame extends SingleDataSetFrame {
	private JPanel tfrNumPanel;
	private JLabel tfrNumLabel;
	private JdbTextField tfrNumField;
	private JdbButton tfrNumButton;
	private JPanel tfrNamePanel;
	private JLabel tfrNameLabel;
	private JdbTextField tfrNameField;
	private JLabel ptpNumLabel;
	private JPanel ptpNumPanel;
	private JdbTextField ptpNumField;
	private JdbButton ptpNumButton;
	private JLabel ptpNameLabel;
	private JPanel ptpNamePanel;
	private JdbTextField ptpNameField;
	private JPanel spacerPanel;
	private JCheckBox summaryCheckBox;
	private JLabel shopKindsLabel;
	private JdbTextField shopKindsSumField;
	private JLabel shopQtyLabel;
	private JdbTextField shopQtySumField;
	private JLabel shopValLabel;
	private JdbTextField shopValSumField;
	private JLabel orderKindsLabel;
	private JdbTextField orderKindsSumField;
	private JLabel orderQtyLabel;
	private JdbTextField orderQtySumField;
	private JLabel orderValLabel;
	private JdbTextField orderValSumField;
	/**
	 * One-row input datasets behind the fair and participant fields. The text fields and find
	 * buttons bind to their number columns, so typed and picked values both pass through the
	 * column listeners added in buildComponents.
	 */
	private StorageDataSet tfrDataSet;
	private StorageDataSet ptpDataSet;
	/**
	 * Lookup datasets that prepared fills from the record sets returned by prepareData; the
	 * pick-list descriptors on the result columns read them to turn stored ids and codes into
	 * names and descriptions.
	 */
	private StorageDataSet prodCatDataSet;
	private StorageDataSet seasonDataSet;
	private StorageDataSet genderDataSet;
	private StorageDataSet mktGrdDataSet;
	/**
	 * Last fair record fetched by the number validator or chosen in the fair picker. The validator
	 * reuses it without a remote call when its TFR_NUM equals the trimmed new number, and sets it
	 * to null when a fetch or check fails.
	 */
	private Record tfrRecord = null;
	/**
	 * Record chosen in a participant unit dialog; null until one is chosen. The participant
	 * validator overwrites its UNIT_NAME with the PTP_NAME it finds.
	 */
	private Record unitRecord = null;
	/**
	 * UNIT_HIER_ID of the current fair, copied by the fair validator; when it is null or empty the
	 * participant picker opens the owner-unit dialog, otherwise the hierarchy-unit dialog.
	 */
	private String unitHierId = null;
	/**
	 * Participant id passed to the assess call. The picker sets it from UNIT_ID, then the
	 * participant validator replaces it with the PTP_ID of the matching participant; clearing the
	 * participant number leaves it unchanged.
	 */
	private BigDecimal unitId = null;
	/**
	 * Raw semicolon-separated TRADE_FAIR_EXPECTATION_FACTORS parameter, read in prepareData.
	 */
	private String expectationFactors;
	/**
	 * Parsed factor tokens; applyExpectationFactors appends to it, and listEntity sends it to the
	 * assess call as it stands.
	 */
	private ArrayList<String> expectationFactorList = new ArrayList<String>();

	/**
	 * Hand-off from the category picker to the category validator, which reuses it only if its
	 * PROD_CAT_ID equals the new value and then resets it to null.
	 */
	private Record prodCatRecord = null;
	/**
	 * True when a plain PROD_CAT_ID factor is present; showProdCat is true when either this or
	 * prodCatIdMasked is set, and controls both category columns.
	 */
	private boolean hasProdCatFactor = false;
	/**
	 * Set by a PROD_CAT_ID@n factor, with prodCatIdPrefixLen holding n, the number of leading id
	 * characters the category picker hands back.
	 */
	private boolean prodCatIdMasked = false;
	private boolean showProdCat = false;
	private int prodCatIdPrefixLen = 0;

	/**
	 * Any exception from buildComponents is printed and swallowed, so the frame is still packed
	 * with whatever components were built before the failure.
	 */
	public InternalFairAssessFrame() {
		super();
		try {
			buildComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}
		advancedFilterModeEnabled = false;
		pack();
		UIHelper.enableHyperlink(tfrNumLabel, true);

	}

	/**
	 * Defines the columns of the input datasets and the result dataset, wires their validators and
	 * pickers, and lays out the option row in titlePanel and the totals in listFooterPanel.
	 * applyExpectationFactors later looks these columns up by name, so the names set here must
	 * stay in step with it.
	 */
	private void buildComponents() throws Exception {
		newButton.setVisible(false);
		deleteButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		// Also hides the toolbar component that directly follows the refresh button, found by its
		// index.
		mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton) + 1).setVisible(false);

		tfrDataSet = new StorageDataSet();
		ptpDataSet = new StorageDataSet();
		prodCatDataSet = new StorageDataSet();
		seasonDataSet = new StorageDataSet();
		genderDataSet = new StorageDataSet();
		mktGrdDataSet = new StorageDataSet();

		// The INTERNAL_OBJECT caption is a pattern filled with the TFR caption, and that text in
		// turn fills the ASSESS_OF pattern to form the window title.
		String internalObjectCaption = MessageFormat.format(
				DataModel.getDefault().getCaption("INTERNAL_OBJECT"),
				DataModel.getDefault().getCaption("TFR"));

		setTitle(MessageFormat
				.format(DataModel.getDefault().getCaption("ASSESS_OF"),
						internalObjectCaption));

		// The change listener validates typed fair numbers against the server; the custom edit
		// listener backs the find button with a fair picker. Both share tfrRecord.
		Column tfrNum_col = new Column();
		tfrNum_col.addColumnChangeListener(new TfrDataSetTfrNumColumnChangeListener());
		tfrNum_col
				.addColumnCustomEditListener(new TfrDataSetTfrNumColumnCustomEditListener());
		tfrNum_col.setModel("TFR.TFR_NUM");

		Column tfrName_col = new Column();
		tfrName_col.setModel("TFR.TFR_NAME");

		tfrDataSet.setColumns(new Column[] { tfrNum_col, tfrName_col });

		tfrDataSet.open();

		Column tfrPtpId_col = new Column();
		tfrPtpId_col.setModel("TFR_PTP.PTP_ID");

		// The participant number gets the same pair of listeners: a picker that returns a unit
		// code, and a validator that resolves the code to a participant of the chosen fair.
		Column ptpNum_col = new Column();
		ptpNum_col.setModel("PARTICIPANT.PTP_NUM");
		ptpNum_col.addColumnChangeListener(new PtpDataSetPtpNameColumnCustomChangeListener());
		ptpNum_col.addColumnCustomEditListener(new PtpDataSetPtpNameColumnCustomEditListener());

		Column ptpName_col = new Column();
		ptpName_col.setModel("PARTICIPANT.PTP_NAME");

		ptpDataSet.setColumns(new Column[] { tfrPtpId_col, ptpNum_col,
				ptpName_col });

		ptpDataSet.open();

		// The category id can be chosen in the category picker and is checked by the category
		// validator, which also fills PROD_CAT_NAME.
		Column prodCat_col = new Column();
		prodCat_col.setModel("PROD_CLS.PROD_CAT_ID");
		prodCat_col
				.addColumnCustomEditListener(new DataSetProdCatIdColumnCustomEditListener());
		prodCat_col
				.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener());

		Column prodcat_Name_col = new Column();
		prodcat_Name_col.setModel("PROD_CAT.PROD_CAT_NAME");
		// The name is found by matching this row's PROD_CAT_ID against PROD_CAT_ID in
		// prodCatDataSet and showing PROD_CAT_NAME; the column itself is not editable.
		prodcat_Name_col.setPickList(new PickListDescriptor(prodCatDataSet,
				new String[] { "PROD_CAT_ID" },
				new String[] { "PROD_CAT_NAME" }, new String[] {
						"PROD_CAT_ID" }, "PROD_CAT_NAME", true));
		prodcat_Name_col.setEditable(false);

		// The raw GENDER, SEASON and MKT_GRD code columns are hidden; each matching description
		// column shows the text found by matching the code against CODE in its lookup dataset.
		Column prodGender_col = new Column();
		prodGender_col.setVisible(0);
		prodGender_col.setModel("PROD_CLS.GENDER");

		Column genderDesc_col = new Column();
		genderDesc_col.setPickList(new PickListDescriptor(genderDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "GENDER" }, "DESCRIPTION", true));
		genderDesc_col.setModel("SYS_CODE_DESC.GENDER_DESC");

		Column prodSeason_col = new Column();
		prodSeason_col.setVisible(0);
		prodSeason_col.setModel("PROD_CLS.SEASON");

		Column seasonDesc_col = new Column();
		seasonDesc_col.setPickList(new PickListDescriptor(seasonDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SEASON" }, "DESCRIPTION", true));
		seasonDesc_col.setModel("SYS_CODE_DESC.SEASON_DESC");

		Column seMktGrd_col = new Column();
		seMktGrd_col.setVisible(0);
		seMktGrd_col.setModel("TFR_PSE.MKT_GRD");

		Column mktGrdDesc_col = new Column();
		mktGrdDesc_col.setPickList(new PickListDescriptor(mktGrdDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "MKT_GRD" }, "DESCRIPTION", true));
		mktGrdDesc_col.setModel("SYS_CODE_DESC.MKT_GRD_DESC");

		Column shopkinds_col = new Column();
		shopkinds_col.setModel("TFR_IBE.SHOP_KINDS");

		Column shopQty_col = new Column();
		shopQty_col.setModel("TFR_IBE.SHOP_QTY");

		Column shopVal_col = new Column();
		shopVal_col.setModel("TFR_IBE.SHOP_VAL");

		Column orderKinds_col = new Column();
		orderKinds_col.setModel("TFR_IBE.ORD_KINDS");

		Column orderQty_col = new Column();
		orderQty_col.setModel("TFR_IBE.ORD_QTY");

		Column orderVal_col = new Column();
		orderVal_col.setModel("TFR_IBE.ORD_VAL");

		// Six total columns follow this pattern: each sums one amount column over every row, since
		// the descriptor lists no group-by columns, and a footer field displays the sum.
		Column ttlKINDSSum_col = new Column();
		ttlKINDSSum_col.setModel("TFR_IBE.SHOP_KINDS");
		ttlKINDSSum_col.setColumnName("TTL_KINDS_SUM");
		ttlKINDSSum_col.setAgg(new AggDescriptor(null, "SHOP_KINDS",
				new SumAggOperator()));
		ttlKINDSSum_col.setCalcType(2);

		Column ttlQtySum_col = new Column();
		ttlQtySum_col.setModel("TFR_IBE.SHOP_QTY");
		ttlQtySum_col.setColumnName("TTL_QTY_SUM");
		ttlQtySum_col.setAgg(new AggDescriptor(null, "SHOP_QTY",
				new SumAggOperator()));
		ttlQtySum_col.setCalcType(2);

		Column ttlValSum_col = new Column();
		ttlValSum_col.setModel("TFR_IBE.SHOP_VAL");
		ttlValSum_col.setColumnName("TTL_VAL_SUM");
		ttlValSum_col.setAgg(new AggDescriptor(null, "SHOP_VAL",
				new SumAggOperator()));
		ttlValSum_col.setCalcType(2);

		Column ttlOrderKINDSSum_col = new Column();
		ttlOrderKINDSSum_col.setModel("TFR_IBE.ORD_KINDS");
		ttlOrderKINDSSum_col.setColumnName("TTL_ORDER_KINDS_SUM");
		ttlOrderKINDSSum_col.setAgg(new AggDescriptor(null, "ORD_KINDS",
				new SumAggOperator()));
		ttlOrderKINDSSum_col
				.setCalcType(2);

		Column ttlOrderQtySum_col = new Column();
		ttlOrderQtySum_col.setModel("TFR_IBE.ORD_QTY");
		ttlOrderQtySum_col.setColumnName("TTL_ORDER_QTY_SUM");
		ttlOrderQtySum_col.setAgg(new AggDescriptor(null, "ORD_QTY",
				new SumAggOperator()));
		ttlOrderQtySum_col
				.setCalcType(2);

		Column ttlOrderValSum_col = new Column();
		ttlOrderValSum_col.setModel("TFR_IBE.ORD_VAL");
		ttlOrderValSum_col.setColumnName("TTL_ORDER_VAL_SUM");
		ttlOrderValSum_col.setAgg(new AggDescriptor(null, "ORD_VAL",
				new SumAggOperator()));
		ttlOrderValSum_col
				.setCalcType(2);

		// All twenty columns, totals included, belong to the result dataset that the assess call
		// fills; applyExpectationFactors finds the classification columns here by name.
		dataSet.setColumns(new Column[] { prodCat_col, prodcat_Name_col, prodGender_col,
				genderDesc_col, prodSeason_col, seasonDesc_col, seMktGrd_col,
				mktGrdDesc_col, shopkinds_col, shopQty_col, shopVal_col,
				orderKinds_col, orderQty_col, orderVal_col, ttlKINDSSum_col,
				ttlQtySum_col, ttlValSum_col, ttlOrderKINDSSum_col,
				ttlOrderQtySum_col, ttlOrderValSum_col });

		// The result list is view-only, which is why the inherited new, delete, save and cancel
		// buttons are hidden above.
		dataSet.setEditable(false);
		dataSet.open();

		// The check box starts unselected to match the hidden footer. Its listener flips the
		// footer's visibility rather than reading the box, so the two stay in step only while
		// nothing else changes the footer.
		summaryCheckBox = new JCheckBox();
		summaryCheckBox.addActionListener(new SummaryCheckActionListener());
		summaryCheckBox.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("INFO_OF"), DataModel.getDefault().getCaption(
				"SUMMARY")));
		summaryCheckBox.setSelected(false);

		mainToolBar.add(summaryCheckBox);

		titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		// Columns listed as 0 size to their contents and hold labels and fields in pairs at 1-2,
		// 4-5, 7-8 and 10-11, with 5-pixel gap columns between. The spacer at column 15 has the
		// only horizontal weight and takes the spare width, which keeps the inputs on the left.
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5,
				0, 0, 5, 0, 0, 5 };
		gridBagLayout1.rowHeights = new int[] { 0, 5 };
		titlePanel.setLayout(gridBagLayout1);
		tfrNumLabel = new JLabel();
		tfrNumLabel.setText(DataModel.getDefault()
				.getLabel("TFR.TFR_NUM"));
		titlePanel.add(tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		tfrNumPanel = new JPanel();
		tfrNumPanel.setLayout(new BorderLayout());
		titlePanel.add(tfrNumPanel, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		tfrNumField = new JdbTextField();
		tfrNumField.setColumns(12);
		tfrNumField.setDataSet(tfrDataSet);
		tfrNumField.setColumnName("TFR_NUM");
		// Double-clicking the fair number opens that fair in its own frame; see
		// TfrNumFilterFieldMouseListener.
		tfrNumField.addMouseListener(new TfrNumFilterFieldMouseListener());
		tfrNumPanel.add(tfrNumField);
		tfrNumButton = new JdbButton();
		tfrNumButton.setDataSet(tfrDataSet);
		tfrNumButton.setColumnName("TFR_NUM");
		tfrNumButton.setMargin(new Insets(0, 0, 0, 0));
		tfrNumButton
				.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		tfrNumPanel.add(tfrNumButton, BorderLayout.EAST);
		tfrNameLabel = new JLabel();
		tfrNameLabel
				.setText(DataModel.getDefault().getLabel(
						"TFR.TFR_NAME"));
		titlePanel.add(tfrNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		tfrNamePanel = new JPanel();
		tfrNamePanel.setLayout(new BorderLayout());
		titlePanel.add(tfrNamePanel, new GridBagConstraints(5, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		tfrNameField = new JdbTextField();
		tfrNameField.setColumns(12);
		tfrNameField.setEditable(false);
		tfrNameField.setDataSet(tfrDataSet);
		tfrNameField.setColumnName("TFR_NAME");
		tfrNamePanel.add(tfrNameField, BorderLayout.WEST);
		ptpNumLabel = new JLabel();
		ptpNumLabel.setText(DataModel.getDefault().getLabel("PARTICIPANT.PTP_NUM"));
		titlePanel.add(ptpNumLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ptpNumPanel = new JPanel();
		ptpNumPanel.setLayout(new BorderLayout());
		titlePanel.add(ptpNumPanel, new GridBagConstraints(8, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		ptpNumField = new JdbTextField();
		ptpNumField.setDataSet(ptpDataSet);
		ptpNumField.setColumnName("PTP_NUM");
		ptpNumField.setColumns(12);
		ptpNumPanel.add(ptpNumField);
		ptpNumButton = new JdbButton();
		ptpNumButton.setDataSet(ptpDataSet);
		ptpNumButton.setColumnName("PTP_NUM");
		ptpNumButton.setMargin(new Insets(0, 0, 0, 0));
		ptpNumButton
				.setIcon(new ImageIcon(
						getClass()
								.getClassLoader()
								.getResource(
										"com/jalratro/workbench/resources/buttons/find.png")));
		ptpNumPanel.add(ptpNumButton, BorderLayout.EAST);
		ptpNameLabel = new JLabel();
		ptpNameLabel.setText(DataModel.getDefault()
				.getLabel("PARTICIPANT.PTP_NAME"));
		titlePanel.add(ptpNameLabel, new GridBagConstraints(10, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		ptpNamePanel = new JPanel();
		ptpNamePanel.setLayout(new BorderLayout());
		ptpNameField = new JdbTextField();
		ptpNameField.setDataSet(ptpDataSet);
		ptpNameField.setColumnName("PTP_NAME");
		ptpNameField.setEditable(false);
		ptpNameField.setColumns(12);
		titlePanel.add(ptpNamePanel, new GridBagConstraints(11, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		ptpNamePanel.add(ptpNameField, BorderLayout.WEST);
		spacerPanel = new JPanel();
		titlePanel.add(spacerPanel, new GridBagConstraints(15, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		// Only footer rows 0 and 4 are used, shop totals on row 0 and order totals on row 4, with
		// the rows between sized by rowHeights.
		gridBagLayout2.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5 };
		gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5,
				0, 0, 5 };
		listFooterPanel.setBorder(new TitledBorder(null, MessageFormat.format(
				DataModel.getDefault().getCaption("INFO_OF"), DataModel
						.getDefault().getCaption("SUMMARY")),
				TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		listFooterPanel.setLayout(gridBagLayout2);
		// Hidden until the summary check box is first toggled.
		listFooterPanel.setVisible(false);
		shopKindsLabel = new JLabel();
		shopKindsLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.SHOP_KINDS")));
		listFooterPanel.add(shopKindsLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		shopKindsSumField = new JdbTextField();
		shopKindsSumField.setEditable(false);
		shopKindsSumField.setColumns(6);
		shopKindsSumField.setDataSet(dataSet);
		shopKindsSumField.setColumnName("TTL_KINDS_SUM");
		listFooterPanel.add(shopKindsSumField, new GridBagConstraints(2, 0, 1,
				1, 1.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		shopQtyLabel = new JLabel();
		shopQtyLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.SHOP_QTY")));
		listFooterPanel.add(shopQtyLabel, new GridBagConstraints(4, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		shopQtySumField = new JdbTextField();
		shopQtySumField.setEditable(false);
		shopQtySumField.setColumns(6);
		shopQtySumField.setDataSet(dataSet);
		shopQtySumField.setColumnName("TTL_QTY_SUM");
		listFooterPanel.add(shopQtySumField, new GridBagConstraints(5, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		shopValLabel = new JLabel();
		shopValLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.SHOP_VAL")));
		listFooterPanel.add(shopValLabel, new GridBagConstraints(7, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		shopValSumField = new JdbTextField();
		shopValSumField.setEditable(false);
		shopValSumField.setColumns(6);
		shopValSumField.setDataSet(dataSet);
		shopValSumField.setColumnName("TTL_VAL_SUM");
		listFooterPanel.add(shopValSumField, new GridBagConstraints(8, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		orderKindsLabel = new JLabel();
		orderKindsLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.ORD_KINDS")));
		listFooterPanel.add(orderKindsLabel, new GridBagConstraints(1, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		orderKindsSumField = new JdbTextField();
		orderKindsSumField.setEditable(false);
		orderKindsSumField.setColumns(6);
		orderKindsSumField.setDataSet(dataSet);
		orderKindsSumField.setColumnName("TTL_ORDER_KINDS_SUM");
		listFooterPanel.add(orderKindsSumField, new GridBagConstraints(2, 4, 1,
				1, 1.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		orderQtyLabel = new JLabel();
		orderQtyLabel
				.setText(MessageFormat.format(DataModel.getDefault().getLabel(
						"ADD_UP_OF"), DataModel.getDefault().getCaption(
						"TFR_IBE.ORD_QTY")));
		listFooterPanel.add(orderQtyLabel, new GridBagConstraints(4, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		orderQtySumField = new JdbTextField();
		orderQtySumField.setEditable(false);
		orderQtySumField.setColumns(6);
		orderQtySumField.setDataSet(dataSet);
		orderQtySumField.setColumnName("TTL_ORDER_QTY_SUM");
		listFooterPanel.add(orderQtySumField, new GridBagConstraints(5, 4, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		orderValLabel = new JLabel();
		orderValLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.ORD_VAL")));
		listFooterPanel.add(orderValLabel, new GridBagConstraints(7, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		orderValSumField = new JdbTextField();
		orderValSumField.setEditable(false);
		orderValSumField.setColumns(6);
		orderValSumField.setDataSet(dataSet);
		orderValSumField.setColumnName("TTL_ORDER_VAL_SUM");
		listFooterPanel.add(orderValSumField, new GridBagConstraints(8, 4, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	}

	/**
	 * Turns the factor parameter into flags and column visibility. For example,
	 * "PROD_CAT_ID@2{Series};GENDER" gives the list [PROD_CAT_ID@2{Series}, GENDER], sets
	 * prodCatIdPrefixLen to 2 and prodCatIdMasked, renames the category columns, shows the
	 * category and gender columns and hides season and market grade.
	 */
	private void applyExpectationFactors() {
		  if (expectationFactors != null && expectationFactors.length()>0){
			  // A null or empty parameter adds nothing, so every factor check below fails. Tokens
			  // are not trimmed, so "GENDER; SEASON" yields " SEASON", which matches no factor
			  // name.
			  String[] factorArr = expectationFactors.split(";");
		      for (String factor : factorArr){
		    	  expectationFactorList.add(factor);
		      }
		    }
		  String prodCatIdFactor = null;
		  // When several PROD_CAT_ID@ tokens appear, the last one sets the prefix length and the
		  // captions.
		  for (String factor : expectationFactorList){
			  if (factor.startsWith("PROD_CAT_ID@")){
				  prodCatIdFactor = factor;
				  // The length ends at the opening brace only when both braces are present;
				  // otherwise everything after "@" is parsed, so "PROD_CAT_ID@2{X" tries to parse
				  // "2{X" and a NumberFormatException leaves this method and prepared.
				  int endIdx = (factor.contains("{") && factor.contains("}"))?factor.indexOf("{"):factor.length();
				  prodCatIdPrefixLen = Integer.parseInt(factor.substring(factor.indexOf("@")+1, endIdx));
				  prodCatIdMasked = true;
			  }
			  else if (factor.equals("PROD_CAT_ID")){
				  hasProdCatFactor = true;
			  }
		  }
		  showProdCat = hasProdCatFactor || prodCatIdMasked;
		  if (prodCatIdMasked && prodCatIdFactor.contains("{") && prodCatIdFactor.contains("}")){
			  // This needs both braces; a masked factor without them keeps the default
			  // captions. With "PROD_CAT_ID@2{Series}", the columns are captioned "SeriesID"
			  // and "Series".
			  dataSet.getColumn("PROD_CAT_ID").setCaption(prodCatIdFactor.substring(prodCatIdFactor.indexOf("{")+1, prodCatIdFactor.indexOf("}"))+"ID");
			  dataSet.getColumn("PROD_CAT_NAME").setCaption(prodCatIdFactor.substring(prodCatIdFactor.indexOf("{")+1, prodCatIdFactor.indexOf("}")));
		  }
		  // Each description column is shown or hidden according to whether its exact factor name
		  // is in the list; GENDER, SEASON and MKT_GRD are compared whole, so a form such as
		  // "GENDER@2" does not count.
		  dataSet.getColumn("PROD_CAT_ID").setVisible(showProdCat?1:0);
		  dataSet.getColumn("PROD_CAT_NAME").setVisible(showProdCat?1:0);
		  dataSet.getColumn("GENDER_DESC").setVisible(expectationFactorList.contains("GENDER")?1:0);
		  dataSet.getColumn("SEASON_DESC").setVisible(expectationFactorList.contains("SEASON")?1:0);
		  dataSet.getColumn("MKT_GRD_DESC").setVisible(expectationFactorList.contains("MKT_GRD")?1:0);

		  // Detaching and reattaching the dataset makes listTable rebuild its columns from the
		  // changed visibility and captions.
		  listTable.setDataSet(null);
		  listTable.setDataSet(dataSet);		  
	}

	/**
	 * Reads the factor parameter and the four lookup record sets; prepared relies on the array
	 * order marked by the index comments.
	 */
	protected Object prepareData() throws Exception {
	   expectationFactors = SysParameterHelper.getValue("TRADE_FAIR_EXPECTATION_FACTORS");
	   return new RecordSet[]{SysCodeHelper
                .getRecordSet("MKT_GRD"), // 0
                ProductCategoryHelper.getRecordSet(), // 1
                SysCodeHelper
                        .getRecordSet("SEASON"), // 2
                SysCodeHelper
				.getRecordSet("GENDER") // 3						
			};
	}

	/**
	 * Loads each lookup dataset from the array slot prepareData put it in, then applies the
	 * factors, which depend on expectationFactors having been read in prepareData.
	 */
	protected void prepared(Object data) throws Exception {
		DataSetHelper.loadFromRecordSet(mktGrdDataSet, ((RecordSet[]) data)[0]);
		DataSetHelper.loadFromRecordSet(prodCatDataSet, ((RecordSet[]) data)[1]);
		DataSetHelper.loadFromRecordSet(seasonDataSet, ((RecordSet[]) data)[2]);
		DataSetHelper.loadFromRecordSet(genderDataSet, ((RecordSet[]) data)[3]);
		applyExpectationFactors();				
	}

	/**
	 * Runs the remote assessment for the fair number as it stands in the field, the current
	 * unitId, the factor list and the list filter. The result holder is preset to an empty
	 * TransientRecordSet for the call to fill; a false return means success.value carries the
	 * error text, which is rethrown as RemoteException.
	 */
	protected Object listEntity(Object filter) throws Exception {
		VariantHolder success = new VariantHolder();
		VariantHolder result = new VariantHolder();
		result.value = new TransientRecordSet();
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(InternalFairAssess.class).assess(
				tfrNumField.getText(), unitId, expectationFactorList, filter,
				result, success)) {
			throw new RemoteException((String) success.value);
		}		
		return result.value;
	}
	
	/**
	 * Both the fair and participant numbers are required: an empty one gets focus and a
	 * ColumnRequiredException is thrown, so no listing starts.
	 */
	@Override
	protected boolean beforeRefresh() {
		super.beforeRefresh();
		if (tfrNumField.getText().length() == 0) {
			tfrNumField.requestFocusInWindow();
			throw new ColumnRequiredException(tfrDataSet.getColumn("TFR_NUM"),
					tfrNumField);
		}
		if (ptpNumField.getText().length() == 0) {
			ptpNumField.requestFocusInWindow();
			throw new ColumnRequiredException(ptpDataSet.getColumn("PTP_NUM"),
					ptpNumField);
		}
		
		return true;
	}

	/**
	 * Validates a changed fair number. An empty value clears the name; otherwise the fair record
	 * is fetched through SalesFair.get unless tfrRecord already has that number, and the fair is
	 * rejected when CLOSED is "T" or CHECKED is "F". Throwing from validate refuses the new value.
	 */
	private class TfrDataSetTfrNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet source, Column column, Variant value)
				throws Exception {
			String newTfrNum = value.getString().trim();
			if (newTfrNum.length() == 0) {
				source.setAssignedNull("TFR_NAME");
			} else {
				// For example, after the picker chose fair F001, tfrRecord holds TFR_NUM F001, so
				// validating "F001 " (trimmed to F001) skips the remote call, while typing F002
				// fetches again.
				if (tfrRecord == null
						|| !tfrRecord.getField("TFR_NUM").getString().equals(
								newTfrNum)) {
					SalesFair fair = new RMIProxy(
							Consumer.getDefaultConsumer().getSession())
							.newStub(SalesFair.class);
					VariantHolder resultHolder = new VariantHolder();
					resultHolder.value = new TransientRecordSet();
					VariantHolder successHolder = new VariantHolder();
					try {
						if (!fair.get(newTfrNum, resultHolder, successHolder))
							throw new Exception((String) successHolder.value);
						tfrRecord = ((RecordSet) resultHolder.value)
								.getRecord(0);
						// Mirrors the picker's filter of CLOSED = F and CHECKED = T; a picked fair
						// is already cached and skips this whole block, so this check applies to
						// numbers that differ from the cached one.
						if (tfrRecord.getField("CLOSED").getString().equals("T") ||
						    tfrRecord.getField("CHECKED").getString().equals("F")) {
							throw new Exception(MessageFormat
									.format(
											DataModel.getDefault().getSentence(
													"MSG_DOC_IS_NOT_VALID"),
											DataModel.getDefault().getCaption(
													"TFR"), value.getString()));
						}						
					} catch (Exception e) {
						// Clearing the cache on any failure keeps a rejected or missing fair from
						// being reused by the next validation.
						tfrRecord = null;
						throw e;
					}
				}
				// Reached for cached and freshly fetched records alike, so the participant picker
				// sees the hierarchy of the fair last accepted here.
				unitHierId = tfrRecord.getField("UNIT_HIER_ID").getString();

				source.setString("TFR_NAME", tfrRecord.getField("TFR_NAME")
						.getString());
			}
		}
	}

	/**
	 * Validates a participant number within the current fair. The server lists participants of
	 * that fair whose PTP_NUM equals the value and whose PTP_TYPE is "SH", and the first match
	 * supplies unitId and PTP_NAME.
	 */
	private class PtpDataSetPtpNameColumnCustomChangeListener extends
			ColumnChangeAdapter {
		@Override
		public void validate(DataSet source, Column column, Variant value)
				throws Exception {
			String newPtpNum = value.getString().trim();
			// Reads the fair number from tfrDataSet, so the fair has to be entered first for the
			// lookup to be scoped to it.
			String tfrNum = tfrDataSet.getString("TFR_NUM");
			VariantHolder success = new VariantHolder();
			VariantHolder result = new VariantHolder();
			result.value = new TransientRecordSet();
			RecordSet rs = null;
			if (newPtpNum.length() == 0) {
				source.setAssignedNull("PTP_NAME");
			} else {
				ConditionTree condTree = new ConditionTree();
				condTree.setRoot(new ConditionJointNode("AND"));

				ConditionLeafNode leaf1 = new ConditionLeafNode("PTP_NUM",
						22, "=");
				leaf1.setString(newPtpNum);
				condTree.addChildLast(condTree.getRoot(), leaf1);

				ConditionLeafNode leaf2 = new ConditionLeafNode("PTP_TYPE",
						22, "=");
				leaf2.setString("SH");
				condTree.addChildLast(condTree.getRoot(), leaf2);
				HashMap filter = new HashMap();
				filter.put("filter", condTree);

				if (!new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(SalesFair.class)
						.listParticipant(tfrNum, filter, result, success)) {
					throw new Exception((String) success.value);
				}
				rs = (RecordSet) result.value;

				// No match rejects the value with MSG_DOC_DOES_NOT_EXIST, filled with the TFR_PTP
				// caption and the typed number.
				if (rs.recordCount() == 0) {
					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
							DataModel.getDefault().getCaption("TFR_PTP"), value
									.getString()));
				}
				// Only when a unit was chosen in a dialog: its UNIT_NAME is replaced by the
				// participant name found here.
				if (unitRecord != null) {
					unitRecord.getField("UNIT_NAME").setString(
							rs.getRecord(0).getField("PTP_NAME").getString());
				}

				// Overrides the unitId the picker set from UNIT_ID, so the assess call gets the
				// participant's PTP_ID.
				unitId = rs.getRecord(0).getField("PTP_ID").getNumber();
				source.setString("PTP_NAME", rs.getRecord(0).getField("PTP_NAME")
						.getString());
			}
		}
	}

	/**
	 * Participant picker. It picks the dialog by unitHierId, limits both dialogs to unit type
	 * "SH", records the chosen unit and its UNIT_ID, and returns UNIT_CODE as the new participant
	 * number for the participant validator to resolve. Returning null when the dialog yields
	 * nothing leaves the number unchanged.
	 */
	private class PtpDataSetPtpNameColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet source, Column column) {
			String parentCode = "";
			String unitType = "SH";
			RecordSet rs = null;
			// When the fair has no hierarchy, including before any fair has been validated, the
			// units come from the owner held in the consumer environment under OWNER_ID; otherwise
			// the hierarchy-unit dialog gets the same owner and "SH" in both type arrays.
			if (unitHierId == null || unitHierId.length() == 0) {
				rs = SysOwnerUnitSelectDialog.select(
						InternalFairAssessFrame.this,
						(BigDecimal) Consumer.getDefaultConsumer().getEnv(
								"OWNER_ID"), unitType, boundTree, false, true);
				if (rs != null) {
					unitRecord = rs.getRecord(0);
					unitId = new BigDecimal(unitRecord.getField("UNIT_ID")
							.getInt());
					Variant v = new Variant(16);
					InternalFairAssessFrame.this.unitRecord = rs.getRecord(0);
					v.setString(InternalFairAssessFrame.this.unitRecord.getField("UNIT_CODE").getString());
					return v;
				}
			} else {
				rs = SysHierarchyUnitSelectDialog.select(
						InternalFairAssessFrame.this,
						(BigDecimal) Consumer.getDefaultConsumer().getEnv(
								"OWNER_ID"), null, new String[] { unitType },
						new String[] { unitType }, false);
				if (rs != null) {
					unitRecord = rs.getRecord(0);
					unitId = new BigDecimal(unitRecord.getField("UNIT_ID")
							.getInt());
					Variant v = new Variant(16);
					v.setString(unitRecord.getField("UNIT_CODE").getString());
					return v;
				}
			}
			return null;
		}

	}

	/**
	 * Fair picker: opens a fair selection limited to CLOSED = F and CHECKED = T, caches the chosen
	 * record in tfrRecord and returns its TFR_NUM, so the fair validator finds the cached record
	 * and skips the server call.
	 */
	private class TfrDataSetTfrNumColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet source, Column column) {
			ConditionTree filter = new ConditionTree();
			filter.setRoot(new ConditionJointNode("AND"));
			ConditionLeafNode child1 = new ConditionLeafNode("CLOSED",
					22, "=");
			child1.setString("F");
			filter.addChildLast(filter.getRoot(), child1);
			ConditionLeafNode child2 = new ConditionLeafNode("CHECKED",
					22, "=");
			child2.setString("T");
			filter.addChildLast(filter.getRoot(), child2);
			RecordSet rs = null;
			InternalFairFrame tfrFrame = new InternalFairFrame();
			rs = tfrFrame.select(InternalFairAssessFrame.this, filter, false);
			if (rs != null) {
				tfrRecord = rs.getRecord(0);
				Variant v = new Variant(16);
				v.setString(tfrRecord.getField("TFR_NUM").getString());
				return v;
			}
			return null;
		}

	}

	/**
	 * A click count of two or more on the fair number field opens the entered fair with showByKey;
	 * an empty number does nothing.
	 */
	private class TfrNumFilterFieldMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent evt) {
			if (evt.getClickCount() >= 2) {
				if (!tfrDataSet.getString("TFR_NUM").equals("")) {
					InternalFairFrame tfrF=new InternalFairFrame();					
					tfrF
							.showByKey(InternalFairAssessFrame.this,
									tfrDataSet.getString("TFR_NUM"));
				}
			}
		}
	}	

	/**
	 * Validates a category id. An empty value or "*" clears the name; otherwise the id is resolved
	 * with ProductCategoryHelper.get unless prodCatRecord from the picker has the same id, and the
	 * record's id and name are written back.
	 */
	private class DataSetProdCatIdColumnChangeListener extends
			ColumnChangeAdapter {

		@Override
		public void validate(DataSet source, Column column, Variant value)
				throws Exception {
			if (value.getString().toString().length() == 0
					|| value.getString().equals("*")) {
				source.setAssignedNull("PROD_CAT_NAME");
			} else {
				// With masking the picker returns a prefix, for example "01" for record id "0102",
				// so the ids differ and ProductCategoryHelper.get("01") is called instead of the
				// picked record being reused.
				if (prodCatRecord == null
						|| !prodCatRecord.getField("PROD_CAT_ID").getString()
								.equals(value.getString())) {
					prodCatRecord = ProductCategoryHelper.get(value.getString());
				}
				// Writes the resolved PROD_CAT_ID back, so the column holds the id exactly as the
				// lookup returned it.
				source.setString("PROD_CAT_ID", prodCatRecord.getField("PROD_CAT_ID").getString());
				source.setString("PROD_CAT_NAME", prodCatRecord
						.getField("PROD_CAT_NAME").getString());
				// Reset after every use, so a later typed value is looked up rather than matched
				// against an earlier pick.
				prodCatRecord = null;
			}
		}

	}

	/**
	 * Category picker: opens the category selection, stores the chosen record for the validator
	 * and returns its id, shortened when masking is on.
	 */
	private class DataSetProdCatIdColumnCustomEditListener implements
			ColumnCustomEditListener {

		public Variant customEdit(DataSet source, Column column) {
			RecordSet rs = null;
			ProductCategoryFrame prodCatFrame = new ProductCategoryFrame();
			rs = prodCatFrame.select(InternalFairAssessFrame.this,
					true, false);
			if (rs != null) {
				prodCatRecord = rs.getRecord(0);
				Variant v = new Variant(16);
				// When masking is on, only the first prefixLen characters of the id are returned,
				// for example "0102" with length 2 gives "01". An id shorter than the prefix
				// length is returned whole.
				v.setString(prodCatIdMasked?rs.getRecord(0).getField("PROD_CAT_ID")
						.getString().substring(0, Math.min(prodCatIdPrefixLen, rs.getRecord(0)
						.getField("PROD_CAT_ID").getString().length())):rs.getRecord(0).getField("PROD_CAT_ID")
						.getString());
				return v;
			}
			return null;
		}
	}
	
	/**
	 * Flips the footer's visibility on each check box action, whatever the box's selected state.
	 */
	private class SummaryCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			listFooterPanel.setVisible(!listFooterPanel.isVisible());
		}
	}

}
