/*
 * Builds a query window in which the user picks a trade fair and a participant, asks the remote
 * SalesFairAssess service for assessment rows, and shows them in the inherited list table. A
 * footer can show column totals. prepareData fetches the factor parameter and four code lists, and
 * prepared loads the lists into pick-list data sets before configureColumns turns the factors into
 * column visibility. beforeRefresh insists on both inputs before listEntity calls assess.
 * Listeners on the one-row fair and participant data sets fill the name fields and the shared
 * tfrRecord, unitHierId, unitRecord and unitId, so the fair should be set before the participant.
 */
package com.jalratro.crosslink.sales.fair.client;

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
import com.jalratro.crosslink.product.config.client.ProductCategoryFrame;
import com.jalratro.crosslink.product.config.client.ProductCategoryHelper;
import com.jalratro.crosslink.sales.fair.intf.SalesFair;
import com.jalratro.crosslink.sales.fair.intf.SalesFairAssess;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

/**
 * Works on inherited members such as dataSet, listTable, titlePanel, listFooterPanel, mainToolBar,
 * keyColumns and boundTree; dataSet holds the assessment rows and is the only data set bound to
 * the list.
 */
public class SalesFairAssessFrame extends SingleDataSetFrame {
	private JPanel tfrNumPanel;
	private JLabel tfrNumLabel;
	private JdbTextField tfrNumField;
	private JdbButton tfrNumButton;
	private JLabel tfrNameLabel;
	private JdbTextField tfrNameField;
	private JLabel ptpNumLabel;
	private JPanel ptpNumPanel;
	private JdbTextField ptpNumField;
	private JdbButton ptpNumButton;
	private JLabel ptpNameLabel;
	private JdbTextField ptpNameField;
	private JCheckBox summaryCheckBox;
	private JLabel typeLabel;
	private JRadioButton salesRadioButton;
	private JRadioButton innerRadioButton;
	private JLabel compKindsLabel;
	private JdbTextField ttlKindsField;
	private JLabel compQtyLabel;
	private JdbTextField ttlQtyField;
	private JLabel compValLabel;
	private JdbTextField ttlValField;
	private JLabel vdrKindsLabel;
	private JdbTextField ttlVdrKindsField;
	private JLabel vdrQtyLabel;
	private JdbTextField ttlVdrQtyField;
	private JLabel vdrValLabel;
	private JdbTextField ttlVdrValField;
	private JLabel ordKindsLabel;
	private JdbTextField ttlOrdKindsField;
	private JLabel ordQtyLabel;
	private JdbTextField ttlOrdQtyField;
	private JLabel ordValLabel;
	private JdbTextField ttlOrdValField;
	/**
	 * One-row holder for the fair number and name typed in the option panel; listEntity reads the
	 * number field's text rather than this data set.
	 */
	private StorageDataSet tfrDataSet;
	/**
	 * One-row holder for the participant fields; PTP_NUM edits are checked by
	 * PtpDataSetPtpNameColumnCustomChangeListener, which fills PTP_NAME.
	 */
	private StorageDataSet ptpDataSet;
	/**
	 * Lookup data sets behind the pick lists of dataSet; they are created in initComponents but
	 * only filled in prepared, in the order prepareData returns them.
	 */
	private StorageDataSet prodCatDataSet;
	private StorageDataSet seasonDataSet;
	private StorageDataSet genderDataSet;
	private StorageDataSet mktGrdDataSet;
    /**
     * Last fair record, set by the fair picker or fetched during validation; validation reuses it
     * only while its TFR_NUM equals the typed number, and sets it to null on any failure.
     */
    private Record tfrRecord = null;
	/**
	 * Unit picked in a participant dialog; it stays null when the number is typed, and when set,
	 * validation copies the participant name into its UNIT_NAME.
	 */
	private Record unitRecord = null;
	/**
	 * Hierarchy id read from the validated fair; when non-empty the participant picker opens
	 * SysHierarchyUnitSelectDialog, otherwise SysOwnerUnitSelectDialog.
	 */
	private String unitHierId = null;
	/**
	 * Participant id sent to assess; the picker sets it from UNIT_ID and validation then
	 * overwrites it with the matching PTP_ID.
	 */
	private BigDecimal unitId = null;
	/**
	 * Raw semicolon-separated factor list from the TRADE_FAIR_EXPECTATION_FACTORS parameter, set
	 * in prepareData.
	 */
	private String expectationFactors;
	private ArrayList<String> factors = new ArrayList<String>();
	private Record prodCatRecord = null;
	/**
	 * Set by configureColumns: whether a plain PROD_CAT_ID factor or a PROD_CAT_ID@n factor
	 * exists, and whether either makes the category columns visible; prodCatIdLength holds that n.
	 */
	private boolean hasProdCatIdFactor = false;
	private boolean prodCatIdPrefixed = false;
	private boolean prodCatVisible = false;
	private int prodCatIdLength = 0;
	

	/**
	 * A failure while building the components is printed and not rethrown.
	 */
	public SalesFairAssessFrame() {
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Selecting fires SalesExpectationRadioItemListener, which sets the sales column
		// visibility and the VENDEE_ID key columns before the frame is packed.
		salesRadioButton.setSelected(true);
		
		// Set to simple filter mode:
		this.advancedFilterModeEnabled = false;
		this.pack();
		// Marks the fair label as a link; the fair itself opens on a double-click in the number
		// field.
		UIHelper.enableHyperlink(tfrNumLabel, true);
	}

	/**
	 * Builds, in order, the one-row fair and participant sets, the list columns with their pick
	 * lists and sum columns, the option row in titlePanel and the totals grid in listFooterPanel.
	 * The fair, participant and list data sets are opened here; the lookup sets stay closed until
	 * prepared loads them.
	 */
	private void initComponents() throws Exception {
		// Hide unnecessary fixed buttons:
		newButton.setVisible(false);
		deleteButton.setVisible(false);
		saveButton.setVisible(false);
		cancelButton.setVisible(false);
		// Hides the toolbar component that sits right after refreshButton; it is found by index,
		// so this depends on that order in the toolbar.
		mainToolBar.getComponent(mainToolBar.getComponentIndex(refreshButton)
				+ 1).setVisible(false);

		tfrDataSet = new StorageDataSet();
		ptpDataSet = new StorageDataSet();
		prodCatDataSet = new StorageDataSet();
		seasonDataSet = new StorageDataSet();
		genderDataSet = new StorageDataSet();
		mktGrdDataSet = new StorageDataSet();

		this.setTitle(MessageFormat.format(DataModel.getDefault().getCaption(
				"ASSESS_OF"), DataModel.getDefault().getCaption("TFR")));

		// Its change listener checks the fair and fills TFR_NAME; its custom edit listener opens
		// the fair picker.
		Column tfrNumColumn = new Column();
		tfrNumColumn.addColumnChangeListener(new TfrDataSetTfrNumColumnChangeListener());
		tfrNumColumn.addColumnCustomEditListener(new TfrDataSetTfrNumColumnCustomEditListener());
		tfrNumColumn.setModel("TFR.TFR_NUM");
		Column tfrNameColumn = new Column();
		tfrNameColumn.setModel("TFR.TFR_NAME");

		// Opened straight away so the bound text fields and button have a row to edit.
		tfrDataSet.setColumns(new Column[] { tfrNumColumn, tfrNameColumn });
		tfrDataSet.open();

		Column ptpIdColumn = new Column();
		ptpIdColumn.setModel("TFR_PTP.PTP_ID");
		Column ptpNumColumn = new Column();
		ptpNumColumn.setModel("PARTICIPANT.PTP_NUM");
		// Despite the PtpName in their names, both listeners act on the participant number column.
		ptpNumColumn.addColumnChangeListener(new PtpDataSetPtpNameColumnCustomChangeListener());
		ptpNumColumn.addColumnCustomEditListener(new PtpDataSetPtpNameColumnCustomEditListener());
		Column ptpNameColumn = new Column();
		ptpNameColumn.setModel("PARTICIPANT.PTP_NAME");

		ptpDataSet
				.setColumns(new Column[] { ptpIdColumn, ptpNumColumn, ptpNameColumn});
		ptpDataSet.open();

		// Edited through the category picker; validation then writes PROD_CAT_ID and PROD_CAT_NAME
		// from the chosen or fetched record.
		Column prodCatIdColumn = new Column();
		prodCatIdColumn.setModel("PROD_CLS.PROD_CAT_ID");
		prodCatIdColumn
				.addColumnCustomEditListener(new DataSetProdCatIdColumnCustomEditListener());
		prodCatIdColumn
				.addColumnChangeListener(new DataSetProdCatIdColumnChangeListener());
		
		Column prodCatNameColumn = new Column();
		prodCatNameColumn.setModel("PROD_CAT.PROD_CAT_NAME");
		// PROD_CAT_NAME is looked up in prodCatDataSet by matching this row's PROD_CAT_ID, and it
		// cannot be edited directly.
		prodCatNameColumn.setPickList(new PickListDescriptor(prodCatDataSet,
				new String[] { "PROD_CAT_ID" },
				new String[] { "PROD_CAT_NAME" },
				new String[] { "PROD_CAT_ID" }, "PROD_CAT_NAME", true));
		prodCatNameColumn.setEditable(false);
		
		// Hidden columns:
		Column genderHiddenColumn = new Column();
		// Each hidden code column pairs with a shown description column that looks the code up by
		// CODE in its code list; the pick list's target names GENDER, SEASON and MKT_GRD tie each
		// pair together.
		genderHiddenColumn.setVisible(0);
		genderHiddenColumn.setModel("PROD_CLS.GENDER");
		
		// Shown columns:
		Column genderDescColumn = new Column();
		genderDescColumn.setPickList(new PickListDescriptor(genderDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "GENDER" }, "DESCRIPTION", true));
		genderDescColumn.setModel("SYS_CODE_DESC.GENDER_DESC");

		// Hidden columns:
		Column seasonHiddenColumn = new Column();
		seasonHiddenColumn.setVisible(0);
		seasonHiddenColumn.setModel("PROD_CLS.SEASON");
		
		// Shown columns:
		Column seasonDescColumn = new Column();
		seasonDescColumn.setPickList(new PickListDescriptor(seasonDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "SEASON" }, "DESCRIPTION", true));
		seasonDescColumn.setModel("SYS_CODE_DESC.SEASON_DESC");
		
		// Hidden columns:
		Column mktGrdHiddenColumn = new Column();
		mktGrdHiddenColumn.setVisible(0);
		mktGrdHiddenColumn.setModel("TFR_PSE.MKT_GRD");
		
		// Shown columns:
		Column mktGrdDescColumn = new Column();
		mktGrdDescColumn.setPickList(new PickListDescriptor(mktGrdDataSet,
				new String[] { "CODE" }, new String[] { "DESCRIPTION" },
				new String[] { "MKT_GRD" }, "DESCRIPTION", true));
		mktGrdDescColumn.setModel("SYS_CODE_DESC.MKT_GRD_DESC");

		// Per-row figures: COMP_* show for internal business and VDR_* for purchase and sale, as
		// switched by the radio listeners, while ORD_* show in both.
		Column compKindsColumn = new Column();
		compKindsColumn.setModel("TFR_IBE.COMP_KINDS");
		Column compQtyColumn = new Column();
		compQtyColumn.setModel("TFR_IBE.COMP_QTY");
		Column compValColumn = new Column();
		compValColumn.setModel("TFR_IBE.COMP_VAL");
		Column vdrKindsColumn = new Column();
		vdrKindsColumn.setModel("TFR_PSE.VDR_KINDS");
		Column vdrQtyColumn = new Column();
		vdrQtyColumn.setModel("TFR_PSE.VDR_QTY");
		Column vdrValColumn = new Column();
		vdrValColumn.setModel("TFR_PSE.VDR_VAL");
		Column ordKindsColumn = new Column();
		ordKindsColumn.setModel("TFR_IBE.ORD_KINDS");
		Column ordQtyColumn = new Column();
		ordQtyColumn.setModel("TFR_IBE.ORD_QTY");
		Column ordValColumn = new Column();
		ordValColumn.setModel("TFR_IBE.ORD_VAL");

		// Each TTL_*_SUM column sums one detail column over the rows with no group columns and
		// feeds one footer field. The model and the summed column can differ: TTL_KINDS_SUM takes
		// its model from VDR_KINDS but sums COMP_KINDS.
		Column ttlVdrKindsSumColumn = new Column();
		ttlVdrKindsSumColumn.setModel("TFR_PSE.VDR_KINDS");
		ttlVdrKindsSumColumn.setColumnName("TTL_VDR_KINDS_SUM");
		ttlVdrKindsSumColumn.setAgg(new AggDescriptor(null, "VDR_KINDS",
				new SumAggOperator()));
		ttlVdrKindsSumColumn.setCalcType(2);
		Column ttlVdrQtySumColumn = new Column();
		ttlVdrQtySumColumn.setModel("TFR_PSE.VDR_QTY");
		ttlVdrQtySumColumn.setColumnName("TTL_VDR_QTY_SUM");
		ttlVdrQtySumColumn.setAgg(new AggDescriptor(null, "VDR_QTY",
				new SumAggOperator()));
		ttlVdrQtySumColumn.setCalcType(2);
		Column ttlVdrValSumColumn = new Column();
		ttlVdrValSumColumn.setModel("TFR_PSE.VDR_VAL");
		ttlVdrValSumColumn.setColumnName("TTL_VDR_VAL_SUM");
		ttlVdrValSumColumn.setAgg(new AggDescriptor(null, "VDR_VAL",
				new SumAggOperator()));
		ttlVdrValSumColumn.setCalcType(2);
		Column ttlKindsSumColumn = new Column();
		ttlKindsSumColumn.setModel("TFR_PSE.VDR_KINDS");
		ttlKindsSumColumn.setColumnName("TTL_KINDS_SUM");
		ttlKindsSumColumn.setAgg(new AggDescriptor(null, "COMP_KINDS",
				new SumAggOperator()));
		ttlKindsSumColumn.setCalcType(2);
		Column ttlQtySumColumn = new Column();
		ttlQtySumColumn.setModel("TFR_PSE.VDR_QTY");
		ttlQtySumColumn.setColumnName("TTL_QTY_SUM");
		ttlQtySumColumn.setAgg(new AggDescriptor(null, "COMP_QTY",
				new SumAggOperator()));
		ttlQtySumColumn.setCalcType(2);
		Column ttlValSumColumn = new Column();
		ttlValSumColumn.setModel("TFR_PSE.VDR_VAL");
		ttlValSumColumn.setColumnName("TTL_VAL_SUM");
		ttlValSumColumn.setAgg(new AggDescriptor(null, "COMP_VAL",
				new SumAggOperator()));
		ttlValSumColumn.setCalcType(2);
		Column ttlOrdKindsSumColumn = new Column();
		ttlOrdKindsSumColumn.setModel("TFR_IBE.ORD_KINDS");
		ttlOrdKindsSumColumn.setColumnName("TTL_ORDER_KINDS_SUM");
		ttlOrdKindsSumColumn.setAgg(new AggDescriptor(null, "ORD_KINDS",
				new SumAggOperator()));
		ttlOrdKindsSumColumn.setCalcType(2);
		Column ttlOrdQtySumColumn = new Column();
		ttlOrdQtySumColumn.setModel("TFR_IBE.ORD_QTY");
		ttlOrdQtySumColumn.setColumnName("TTL_ORDER_QTY_SUM");
		ttlOrdQtySumColumn.setAgg(new AggDescriptor(null, "ORD_QTY",
				new SumAggOperator()));
		ttlOrdQtySumColumn.setCalcType(2);
		Column ttlOrdValSumColumn = new Column();
		ttlOrdValSumColumn.setModel("TFR_IBE.ORD_VAL");
		ttlOrdValSumColumn.setColumnName("TTL_ORDER_VAL_SUM");
		ttlOrdValSumColumn.setAgg(new AggDescriptor(null, "ORD_VAL",
				new SumAggOperator()));
		ttlOrdValSumColumn.setCalcType(2);

		// Other code looks these columns up by names such as PROD_CAT_ID, GENDER_DESC, COMP_KINDS
		// and TTL_KINDS_SUM, so those names must stay in step with the models set above.
		dataSet.setColumns(new Column[] {prodCatIdColumn, prodCatNameColumn, genderHiddenColumn,
				genderDescColumn, seasonHiddenColumn, seasonDescColumn, mktGrdHiddenColumn, mktGrdDescColumn, 
				compKindsColumn, compQtyColumn, compValColumn, vdrKindsColumn, vdrQtyColumn, vdrValColumn,
				ordKindsColumn, ordQtyColumn, ordValColumn, ttlVdrKindsSumColumn,
				ttlVdrQtySumColumn, ttlVdrValSumColumn, ttlKindsSumColumn,
				ttlQtySumColumn, ttlValSumColumn, ttlOrdKindsSumColumn,
				ttlOrdQtySumColumn, ttlOrdValSumColumn });
		
		// Rows only arrive through listEntity; the user cannot edit the list.
		dataSet.setEditable(false);
		dataSet.open();
		
		// Summary Check Box in Tool Bar
		summaryCheckBox = new JCheckBox();
		// The check box toggles listFooterPanel; both start off, which keeps them in step because
		// the listener flips visibility rather than reading the box.
		summaryCheckBox.addActionListener(new SummaryCheckActionListener());
		summaryCheckBox.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("INFO_OF"), DataModel.getDefault().getCaption(
				"SUMMARY")));
		summaryCheckBox.setSelected(false);
		mainToolBar.add(summaryCheckBox);

		// Title Panel
		titlePanel.setBorder(new TitledBorder(null, DataModel.getDefault()
				.getCaption("OPTION"), TitledBorder.DEFAULT_JUSTIFICATION,
				TitledBorder.DEFAULT_POSITION, null, null));
		// Spacer columns of 5 pixels separate the label and field pairs: fair number at grid
		// columns 1 and 2, fair name at 4 and 5, type at 7 to 9, participant number at 11 and 12,
		// and participant name at 14 and 15.
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		gridBagLayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 0,
				5, 0, 0, 5, 0, 0, 5 };
		gridBagLayout2.rowHeights = new int[] { 0, 5 };
		titlePanel.setLayout(gridBagLayout2);

		tfrNumLabel = new JLabel();
		tfrNumLabel.setText(DataModel.getDefault().getLabel("TFR.TFR_NUM"));
		titlePanel.add(tfrNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		tfrNumPanel = new JPanel();
		tfrNumPanel.setLayout(new BorderLayout());
		titlePanel.add(tfrNumPanel, new GridBagConstraints(2, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// Double-clicking this field opens the chosen fair in SalesFairFrame.
		tfrNumField = new JdbTextField();
		tfrNumField.setColumns(8);
		tfrNumField.setDataSet(tfrDataSet);
		tfrNumField.setColumnName("TFR_NUM");
		tfrNumField.addMouseListener(new TfrNumFilterFieldMouseListener());
		tfrNumPanel.add(tfrNumField);

		// Bound to TFR_NUM like the field beside it; that column's custom edit listener provides
		// the fair picker.
		tfrNumButton = new JdbButton();
		tfrNumButton.setDataSet(tfrDataSet);
		tfrNumButton.setColumnName("TFR_NUM");
		tfrNumButton.setMargin(new Insets(0, 0, 0, 0));
		tfrNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		tfrNumPanel.add(tfrNumButton, BorderLayout.EAST);

		tfrNameLabel = new JLabel();
		tfrNameLabel
				.setText(DataModel.getDefault().getLabel("TFR.TFR_NAME"));
		titlePanel.add(tfrNameLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		tfrNameField = new JdbTextField();
		tfrNameField.setColumns(12);
		// Read-only; TfrDataSetTfrNumColumnChangeListener writes TFR_NAME after checking the
		// number.
		tfrNameField.setEditable(false);
		tfrNameField.setDataSet(tfrDataSet);
		tfrNameField.setColumnName("TFR_NAME");
		titlePanel.add(tfrNameField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		typeLabel = new JLabel();
		titlePanel.add(typeLabel,
				new GridBagConstraints(7, 0, 1, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));
		typeLabel.setText(DataModel.getDefault().getLabel("TYPE"));

		// The group keeps at most one type button selected, and the constructor selects sales; the
		// selected button decides the participant type, VE or SH, that both participant listeners
		// use.
		ButtonGroup group = new ButtonGroup();

		salesRadioButton = new JRadioButton();
		titlePanel.add(salesRadioButton, new GridBagConstraints(8, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		salesRadioButton
				.addItemListener(new SalesExpectationRadioItemListener());
		group.add(salesRadioButton);
		salesRadioButton.setText(DataModel.getDefault().getCaption(
				"PURCHASE_AND_SALE"));

		innerRadioButton = new JRadioButton();
		titlePanel.add(innerRadioButton, new GridBagConstraints(9, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		innerRadioButton
				.addItemListener(new InnerExpectationRadioItemListener());
		group.add(innerRadioButton);
		innerRadioButton.setText(DataModel.getDefault().getCaption(
				"INTERNAL_BUSINESS"));

		ptpNumLabel = new JLabel();
		ptpNumLabel.setText(DataModel.getDefault().getLabel(
				"PARTICIPANT.PTP_NUM"));
		titlePanel.add(ptpNumLabel, new GridBagConstraints(11, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ptpNumPanel = new JPanel();
		ptpNumPanel.setLayout(new BorderLayout());
		titlePanel.add(ptpNumPanel, new GridBagConstraints(12, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// A value typed here or picked with the button beside it goes through PTP_NUM validation,
		// which also sets unitId.
		ptpNumField = new JdbTextField();
		ptpNumField.setDataSet(ptpDataSet);
		ptpNumField.setColumnName("PTP_NUM");
		ptpNumField.setColumns(10);
		ptpNumPanel.add(ptpNumField);

		ptpNumButton = new JdbButton();
		ptpNumButton.setDataSet(ptpDataSet);
		ptpNumButton.setColumnName("PTP_NUM");
		ptpNumButton.setMargin(new Insets(0, 0, 0, 0));
		ptpNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		ptpNumPanel.add(ptpNumButton, BorderLayout.EAST);

		ptpNameLabel = new JLabel();
		ptpNameLabel.setText(DataModel.getDefault().getLabel(
				"PARTICIPANT.PTP_NAME"));
		titlePanel.add(ptpNameLabel, new GridBagConstraints(14, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ptpNameField = new JdbTextField();
		ptpNameField.setDataSet(ptpDataSet);
		ptpNameField.setColumnName("PTP_NAME");
		// Read-only; filled by participant validation.
		ptpNameField.setEditable(false);
		ptpNameField.setColumns(12);
		titlePanel.add(ptpNameField, new GridBagConstraints(15, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// Summary Panel
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		// Footer grid with totals at rows 0, 2 and 4 and label and field pairs at grid columns 1
		// and 2, 4 and 5, and 7 and 8, each gap 5 pixels wide.
		gridBagLayout1.rowHeights = new int[] { 0, 5, 0, 5, 0, 5, 0, 5 };
		gridBagLayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5,
				0, 0, 5 };
		listFooterPanel
				.setBorder(new TitledBorder(null, MessageFormat.format(
						DataModel.getDefault().getCaption("INFO_OF"),
						DataModel.getDefault().getCaption("SUMMARY")),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
		listFooterPanel.setLayout(gridBagLayout1);
		// Starts hidden to match the unchecked summary box.
		listFooterPanel.setVisible(false);

		compKindsLabel = new JLabel();
		compKindsLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.COMP_KINDS")));
		listFooterPanel.add(compKindsLabel, new GridBagConstraints(1, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// Each footer field is read-only and bound to a sum column of dataSet, so it follows the
		// rows that listEntity loads.
		ttlKindsField = new JdbTextField();
		ttlKindsField.setEditable(false);
		ttlKindsField.setColumns(6);
		ttlKindsField.setDataSet(dataSet);
		ttlKindsField.setColumnName("TTL_KINDS_SUM");
		listFooterPanel.add(ttlKindsField, new GridBagConstraints(2, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		compQtyLabel = new JLabel();
		compQtyLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.COMP_QTY")));
		listFooterPanel.add(compQtyLabel, new GridBagConstraints(4, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlQtyField = new JdbTextField();
		ttlQtyField.setEditable(false);
		ttlQtyField.setColumns(6);
		ttlQtyField.setDataSet(dataSet);
		ttlQtyField.setColumnName("TTL_QTY_SUM");
		listFooterPanel.add(ttlQtyField, new GridBagConstraints(5, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		compValLabel = new JLabel();
		compValLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.COMP_VAL")));
		listFooterPanel.add(compValLabel, new GridBagConstraints(7, 0, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlValField = new JdbTextField();
		ttlValField.setEditable(false);
		ttlValField.setColumns(6);
		ttlValField.setDataSet(dataSet);
		ttlValField.setColumnName("TTL_VAL_SUM");
		listFooterPanel.add(ttlValField, new GridBagConstraints(8, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		vdrKindsLabel = new JLabel();
		vdrKindsLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_PSE.VDR_KINDS")));
		listFooterPanel.add(vdrKindsLabel, new GridBagConstraints(1, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlVdrKindsField = new JdbTextField();
		ttlVdrKindsField.setEditable(false);
		ttlVdrKindsField.setColumns(6);
		ttlVdrKindsField.setDataSet(dataSet);
		ttlVdrKindsField.setColumnName("TTL_VDR_KINDS_SUM");
		listFooterPanel.add(ttlVdrKindsField, new GridBagConstraints(2, 2, 1, 1,
				1.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		vdrQtyLabel = new JLabel();
		vdrQtyLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_PSE.VDR_QTY")));
		listFooterPanel.add(vdrQtyLabel, new GridBagConstraints(4, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlVdrQtyField = new JdbTextField();
		ttlVdrQtyField.setEditable(false);
		ttlVdrQtyField.setColumns(6);
		ttlVdrQtyField.setDataSet(dataSet);
		ttlVdrQtyField.setColumnName("TTL_VDR_QTY_SUM");
		listFooterPanel.add(ttlVdrQtyField, new GridBagConstraints(5, 2, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		vdrValLabel = new JLabel();
		vdrValLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_PSE.VDR_VAL")));
		listFooterPanel.add(vdrValLabel, new GridBagConstraints(7, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlVdrValField = new JdbTextField();
		ttlVdrValField.setEditable(false);
		ttlVdrValField.setColumns(6);
		ttlVdrValField.setDataSet(dataSet);
		ttlVdrValField.setColumnName("TTL_VDR_VAL_SUM");
		listFooterPanel.add(ttlVdrValField, new GridBagConstraints(8, 2, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		ordKindsLabel = new JLabel();
		ordKindsLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.ORD_KINDS")));
		listFooterPanel.add(ordKindsLabel, new GridBagConstraints(1, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlOrdKindsField = new JdbTextField();
		ttlOrdKindsField.setEditable(false);
		ttlOrdKindsField.setColumns(6);
		ttlOrdKindsField.setDataSet(dataSet);
		ttlOrdKindsField.setColumnName("TTL_ORDER_KINDS_SUM");
		listFooterPanel.add(ttlOrdKindsField, new GridBagConstraints(2, 4, 1, 1,
				1.0, 0.0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		ordQtyLabel = new JLabel();
		ordQtyLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.ORD_QTY")));
		listFooterPanel.add(ordQtyLabel, new GridBagConstraints(4, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlOrdQtyField = new JdbTextField();
		ttlOrdQtyField.setEditable(false);
		ttlOrdQtyField.setColumns(6);
		ttlOrdQtyField.setDataSet(dataSet);
		ttlOrdQtyField.setColumnName("TTL_ORDER_QTY_SUM");
		listFooterPanel.add(ttlOrdQtyField, new GridBagConstraints(5, 4, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		ordValLabel = new JLabel();
		ordValLabel.setText(MessageFormat.format(DataModel.getDefault()
				.getLabel("ADD_UP_OF"), DataModel.getDefault().getCaption(
				"TFR_IBE.ORD_VAL")));
		listFooterPanel.add(ordValLabel, new GridBagConstraints(7, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		ttlOrdValField = new JdbTextField();
		ttlOrdValField.setEditable(false);
		ttlOrdValField.setColumns(6);
		ttlOrdValField.setDataSet(dataSet);
		ttlOrdValField.setColumnName("TTL_ORDER_VAL_SUM");
		listFooterPanel.add(ttlOrdValField, new GridBagConstraints(8, 4, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

	}
	
	/**
	 * Configure columns
	 */
	private void configureColumns() {
		// A null or empty parameter leaves the list empty, and then every factor-driven column
		// below is hidden.
		if (expectationFactors != null && expectationFactors.length() > 0) {
			String[] factsArray = this.expectationFactors.split(";");
			for (String fact : factsArray) {
				factors.add(fact);
			}
		}

		String prodCatIdCaption = null;

		// A factor PROD_CAT_ID@n{caption} sets both the id length and the category caption. For
		// PROD_CAT_ID@2{$X$}, '@' is at 11 and '{' at 13, so the text between them gives length 2.
		// The braces hold $X$, and the dollar signs turn it into the caption looked up for X.
		for (String fact : factors) {
			if (fact.startsWith("PROD_CAT_ID@")) {
				// Without both braces the number runs to the end of the factor: PROD_CAT_ID@3
				// gives 3, and the caption stays the whole factor text. A non-numeric length
				// throws NumberFormatException out of the method.
				int suffixPos = fact.length();
				if (fact.contains("{") && fact.contains("}")) {
					suffixPos = fact.indexOf("{");
				}

				this.prodCatIdLength = Integer.parseInt(fact.substring(fact
						.indexOf("@") + 1, suffixPos));
				prodCatIdCaption = fact;
				// The caption is unwrapped only when the factor ends with '}', so any text after
				// the closing brace leaves the whole factor as the caption.
				if (prodCatIdCaption.contains("{")
						&& prodCatIdCaption.endsWith("}")) {
					prodCatIdCaption = prodCatIdCaption.substring(prodCatIdCaption
							.indexOf("{") + 1, prodCatIdCaption.length() - 1);
				}

				if (prodCatIdCaption.startsWith("$")
						&& prodCatIdCaption.endsWith("$")) {
					prodCatIdCaption = DataModel.getDefault().getCaption(
							prodCatIdCaption.substring(1, prodCatIdCaption.length() - 1));
				}

				// When several prefixed factors appear, the last one sets the length and the
				// caption.
				this.prodCatIdPrefixed = true;
			} else if (fact.equals("PROD_CAT_ID")) {
				// Only an exact PROD_CAT_ID entry counts here; GENDER, SEASON and MKT_GRD are
				// matched exactly by the contains checks below.
				this.hasProdCatIdFactor = true;
			}
		}

		this.prodCatVisible = this.hasProdCatIdFactor || this.prodCatIdPrefixed;
		if (this.prodCatIdPrefixed) {
			// The id column gets the caption with ID appended, and the name column gets the plain
			// caption.
			this.dataSet.getColumn("PROD_CAT_ID").setCaption(prodCatIdCaption + "ID");
			this.dataSet.getColumn("PROD_CAT_NAME").setCaption(prodCatIdCaption);
		}

		this.dataSet.getColumn("PROD_CAT_ID").setVisible(this.prodCatVisible ? 1 : 0);
		this.dataSet.getColumn("PROD_CAT_NAME").setVisible(
				this.prodCatVisible ? 1 : 0);

		// Each description column shows only when its exact factor name is in the list.
		this.dataSet.getColumn("GENDER_DESC").setVisible(
				factors.contains("GENDER") ? 1 : 0);
		this.dataSet.getColumn("SEASON_DESC").setVisible(
				factors.contains("SEASON") ? 1 : 0);
		this.dataSet.getColumn("MKT_GRD_DESC").setVisible(
				factors.contains("MKT_GRD") ? 1 : 0);

		// Setting the table's data set to null and back makes it pick up the new captions and
		// visibility.
		this.listTable.setDataSet(null);
		this.listTable.setDataSet(this.dataSet);
	}
	
	protected Object prepareData() throws Exception {
		// Read here so that configureColumns, called from prepared, has the factors.
		this.expectationFactors = SysParameterHelper
				.getValue("TRADE_FAIR_EXPECTATION_FACTORS");

		// The array order is a contract with prepared: market grade, product category, season,
		// gender.
		return new RecordSet[] {
				SysCodeHelper.getRecordSet("MKT_GRD"),
				ProductCategoryHelper.getRecordSet(),
				SysCodeHelper.getRecordSet("SEASON"),
				SysCodeHelper.getRecordSet("GENDER") };
	}

	protected void prepared(Object data) throws Exception {
		// These indexes must match the order built in prepareData; a swap would attach codes to
		// the wrong pick list.
		DataSetHelper.loadFromRecordSet(this.mktGrdDataSet, ((RecordSet[]) data)[0]);
		DataSetHelper.loadFromRecordSet(this.prodCatDataSet, ((RecordSet[]) data)[1]);
		DataSetHelper.loadFromRecordSet(this.seasonDataSet, ((RecordSet[]) data)[2]);
		DataSetHelper.loadFromRecordSet(this.genderDataSet, ((RecordSet[]) data)[3]);

		// Runs after the lookups are loaded and uses the expectationFactors read in prepareData.
		this.configureColumns();
	}

	@SuppressWarnings("unchecked")
	protected Object listEntity(Object criteria) throws Exception {
		// The holders are out-parameters: assess fills resultRecordSet, which starts as an empty
		// TransientRecordSet, and when it returns false its errorCode text becomes a
		// RemoteException.
		VariantHolder errorCode = new VariantHolder();
		VariantHolder resultRecordSet = new VariantHolder();
		resultRecordSet.value = new TransientRecordSet();
		
		// Sends the fair number as typed in the field, the unitId from participant validation or
		// the picker, the parsed factors and the given criteria.
		if (!new RMIProxy(Consumer.getDefaultConsumer()
				.getSession()).newStub(SalesFairAssess.class).assess(
				this.tfrNumField.getText(), this.unitId, this.factors, criteria, resultRecordSet,
				errorCode)) {
			throw new RemoteException((String) errorCode.value);
		}

		return resultRecordSet.value;
	}
	
    @Override
	protected boolean beforeRefresh(){
    	// The base result is ignored; this method either returns true or throws.
    	super.beforeRefresh();

		// Checks the fair first and then the participant, moving focus to the first empty field
		// before throwing ColumnRequiredException for its column.
		if (this.tfrNumField.getText().length() == 0) {
			this.tfrNumField.requestFocusInWindow();
			throw new ColumnRequiredException(this.tfrDataSet.getColumn("TFR_NUM"),
					this.tfrNumField);
		}

		if (this.ptpNumField.getText().length() == 0) {
			this.ptpNumField.requestFocusInWindow();
			throw new ColumnRequiredException(this.ptpDataSet.getColumn("PTP_NUM"),
					this.ptpNumField);
		}
		return true;
    }
    
    private class SummaryCheckActionListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			listFooterPanel.setVisible(!listFooterPanel.isVisible());
		}
	}
    
    /**
     * Acts only on SELECTED events, so a switch runs just the listener of the newly chosen button,
     * and the deselected one ignores its event.
     */
    private class InnerExpectationRadioItemListener implements ItemListener {
    	public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				// Rows of the previous type are dropped before the columns change; empty, cancel
				// and reset run only when rows exist.
				if (dataSet.rowCount() > 0) {
					dataSet.empty();
					dataSet.cancel();
					dataSet.reset();
				}

				// isInnerBusiness is always the negation of isSalesBusiness; with this button
				// selected it is true, so the COMP_* columns show and the VDR_* columns hide.
				boolean isSalesBusiness = salesRadioButton.isSelected() && !innerRadioButton.isSelected()
										? true : false;
				boolean isInnerBusiness = salesRadioButton.isSelected() && !innerRadioButton.isSelected()
										? false : true;

				dataSet.getColumn("COMP_KINDS").setVisible(isInnerBusiness ? 1 : 0);
				dataSet.getColumn("COMP_QTY").setVisible(isInnerBusiness ? 1 : 0);
				dataSet.getColumn("COMP_VAL").setVisible(isInnerBusiness ? 1 : 0);

				dataSet.getColumn("VDR_KINDS").setVisible(isSalesBusiness ? 1 : 0);
				dataSet.getColumn("VDR_QTY").setVisible(isSalesBusiness ? 1 : 0);
				dataSet.getColumn("VDR_VAL").setVisible(isSalesBusiness ? 1 : 0);

				listTable.setDataSet(null);
				listTable.setDataSet(dataSet);

				// SHOP_ID leads the key for internal business; keyColumns must be set before
				// buildUniqueIndex is called.
				keyColumns = new String[] { "SHOP_ID", "PROD_CAT_ID", "GENDER", 
						"SEASON", "MKT_GRD" };
				buildUniqueIndex();
				
				// Filter items are rebuilt only in advanced mode, which the constructor switches
				// off.
				if (advancedFilterModeEnabled) {
					buildAdvancedFilterItems();
				}
			}
		}
	}

    /**
     * Counterpart of the inner listener for purchase and sale: the VDR_* columns show, the COMP_*
     * columns hide, and VENDEE_ID leads the key.
     */
    private class SalesExpectationRadioItemListener implements ItemListener {
		public void itemStateChanged(ItemEvent e) {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				if (dataSet.rowCount() > 0) {
					dataSet.empty();
					dataSet.cancel();
					dataSet.reset();
				}

				boolean isSalesBusiness = salesRadioButton.isSelected() && !innerRadioButton.isSelected()
										? true : false;
				boolean isInnerBusiness = salesRadioButton.isSelected() && !innerRadioButton.isSelected()
										? false : true;

				dataSet.getColumn("COMP_KINDS").setVisible(isInnerBusiness ? 1 : 0);
				dataSet.getColumn("COMP_QTY").setVisible(isInnerBusiness ? 1 : 0);
				dataSet.getColumn("COMP_VAL").setVisible(isInnerBusiness ? 1 : 0);

				dataSet.getColumn("VDR_KINDS").setVisible(isSalesBusiness ? 1 : 0);
				dataSet.getColumn("VDR_QTY").setVisible(isSalesBusiness ? 1 : 0);
				dataSet.getColumn("VDR_VAL").setVisible(isSalesBusiness ? 1 : 0);

				listTable.setDataSet(null);
				listTable.setDataSet(dataSet);

				keyColumns = new String[] { "VENDEE_ID", "PROD_CAT_ID", "GENDER", 
											"SEASON", "MKT_GRD" };
				buildUniqueIndex();
				
				// The open checks matter because this listener also fires from the constructor,
				// before the lookup data sets are loaded and opened.
				if (advancedFilterModeEnabled 
						&& dataSet.isOpen()
						&& prodCatDataSet.isOpen()
						&& genderDataSet.isOpen()
						&& seasonDataSet.isOpen()
						&& mktGrdDataSet.isOpen()) {
					buildAdvancedFilterItems();
				}
			}
		}
	}
    
    private class DataSetProdCatIdColumnCustomEditListener implements ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet prodCatRecordSet;

			// Opens the category picker and keeps its first record in prodCatRecord for
			// validation; returns null when select gives null.
			if ((prodCatRecordSet = new ProductCategoryFrame().select(
					SalesFairAssessFrame.this, true, false)) != null) {
				prodCatRecord = prodCatRecordSet.getRecord(0);
				// With prodCatIdLength 2, a picked id ABC1 becomes AB; the validator then finds AB
				// unequal to the kept record's id ABC1 and fetches category AB by itself.
				Variant result = new Variant(16);
				// With prefixed categories, the picked id is cut to prodCatIdLength characters. An
				// id shorter than that length is kept whole.
				result.setString(prodCatIdPrefixed ? prodCatRecordSet.getRecord(0)
						.getField("PROD_CAT_ID").getString().substring(0, 
								Math.min(prodCatIdLength, prodCatRecordSet.getRecord(0)
								.getField("PROD_CAT_ID").getString().length())) : prodCatRecordSet.getRecord(0)
						.getField("PROD_CAT_ID").getString());
				return result;
			} else {
				return null;
			}
		}
	}
    
    private class DataSetProdCatIdColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant value)
				throws Exception {
			// An empty value or the wildcard * clears the name and leaves prodCatRecord as it was.
			if (value.getString().toString().length() == 0 || value.getString().equals("*")) {
				ds.setAssignedNull("PROD_CAT_NAME");
			} else {
				// The kept record is used only if its id equals the value; otherwise
				// ProductCategoryHelper fetches the category for the value.
				if (prodCatRecord == null
						|| !prodCatRecord.getField("PROD_CAT_ID").getString()
								.equals(value.getString())) {
					prodCatRecord = ProductCategoryHelper.get(value.getString());
				}
				
				// Both columns are rewritten from the record, and prodCatRecord is then cleared so
				// the next edit starts from the picker or a fresh fetch.
				ds.setString("PROD_CAT_ID", prodCatRecord.getField("PROD_CAT_ID")
						.getString());
				ds.setString("PROD_CAT_NAME", prodCatRecord.getField("PROD_CAT_NAME")
						.getString());
				
				prodCatRecord = null;
			}
		}
	}
    
    private class PtpDataSetPtpNameColumnCustomChangeListener extends
	    ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant value)
				throws Exception {
			// The number is trimmed, and the fair number comes from tfrDataSet, so participants
			// are searched within the current fair.
			String ptpNum = value.getString().trim();
			String tfrNum = tfrDataSet.getString("TFR_NUM");

			VariantHolder errorHolder = new VariantHolder();
			VariantHolder dsHolder = new VariantHolder();
			dsHolder.value = new TransientRecordSet();

			// An empty number clears PTP_NAME but keeps the previous unitId.
			if (ptpNum.length() == 0) {
				ds.setAssignedNull("PTP_NAME");
			} else {
				// The filter combines, with AND, PTP_NUM equal to the typed number and PTP_TYPE
				// equal to VE for purchase and sale or SH for internal business.
				ConditionTree conditionTree = new ConditionTree();
				conditionTree.setRoot(new ConditionJointNode("AND"));

				ConditionLeafNode numNode = new ConditionLeafNode("PTP_NUM", 22, "=");
				numNode.setString(ptpNum);
				conditionTree.addChildLast(conditionTree.getRoot(), numNode);

				ConditionLeafNode ptpTypeNode = new ConditionLeafNode("PTP_TYPE", 22, "=");
				if (salesRadioButton.isSelected()) {
					ptpTypeNode.setString("VE");
				} else if (innerRadioButton.isSelected()) {
					ptpTypeNode.setString("SH");
				}

				conditionTree.addChildLast(conditionTree.getRoot(), ptpTypeNode);

				HashMap<String, Object> filter = new HashMap<String, Object>();
				filter.put("filter", conditionTree);

				// A false return carries its message in errorHolder; an empty result raises the
				// does-not-exist message with the TFR_PTP caption and the raw value.
				if (!new RMIProxy(Consumer.getDefaultConsumer()
						.getSession()).newStub(SalesFair.class).listParticipant(
						tfrNum, filter, dsHolder, errorHolder)) {
					throw new Exception((String) errorHolder.value);
				}

				RecordSet recSet = (RecordSet) dsHolder.value;

				if (recSet.recordCount() == 0) {
					throw new Exception(MessageFormat.format(DataModel
							.getDefault().getSentence("MSG_DOC_DOES_NOT_EXIST"),
							DataModel.getDefault().getCaption("TFR_PTP"), value
									.getString()));
				}

				// The unit record is only set when the participant was picked in the dialog
				if (unitRecord != null) {
					unitRecord.getField("UNIT_NAME").setString(recSet.getRecord(0)
							.getField("PTP_NAME").getString());
				}

				// The first matching row supplies unitId and the name, replacing any id set by the
				// picker.
				unitId = recSet.getRecord(0).getField("PTP_ID").getNumber();
				ds.setString("PTP_NAME", recSet.getRecord(0).getField("PTP_NAME")
						.getString());
			}
		}
	}
    
    private class PtpDataSetPtpNameColumnCustomEditListener implements
    ColumnCustomEditListener {
		public Variant customEdit(DataSet ds, Column column) {
			RecordSet unitRecordSet;
			
			// Same type choice as validation; with neither button selected the type stays empty.
			String ptpType = "";
			if (salesRadioButton.isSelected()) {
				ptpType = "VE";
			} else if (innerRadioButton.isSelected()) {
				ptpType = "SH";
			}
			
			// unitHierId comes from the validated fair, so which dialog opens depends on setting
			// the fair first. Both dialogs are limited to the OWNER_ID from the consumer
			// environment and to the one type.
			if (unitHierId != null && unitHierId.length() != 0) {
				if ((unitRecordSet = SysHierarchyUnitSelectDialog.select(
						SalesFairAssessFrame.this, (BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID"),
						unitHierId, new String[] { ptpType }, 
						new String[] { ptpType }, false)) != null) {
					unitRecord = unitRecordSet.getRecord(0);
					// unitId is built from UNIT_ID read as an int, and the returned UNIT_CODE
					// becomes the number that the change listener then looks up.
					unitId = new BigDecimal(unitRecord.getField("UNIT_ID").getInt());
					Variant result = new Variant(16);
					result.setString(unitRecord.getField("UNIT_CODE").getString());
					
					return result;
				}
			} else {
				// Without a hierarchy id the owner-unit dialog is used, bounded by the inherited
				// boundTree.
				if ((unitRecordSet = SysOwnerUnitSelectDialog.select(
						SalesFairAssessFrame.this, (BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID"),
								ptpType, boundTree, false, true)) != null) {
					unitRecord = unitRecordSet.getRecord(0);
					unitId = new BigDecimal(unitRecord.getField("UNIT_ID").getInt());
					Variant result = new Variant(16);
					unitRecord = unitRecordSet.getRecord(0);
					result.setString(unitRecord.getField("UNIT_CODE").getString());
					return result;
				}
			}

			// Reached when the chosen dialog's select gives null.
			return null;
		}
	}
    
    private class TfrNumFilterFieldMouseListener extends MouseAdapter {
		@Override
		public void mouseClicked(MouseEvent e) {
			// Needs at least two clicks and a non-empty TFR_NUM in tfrDataSet; the fair then opens
			// in SalesFairFrame by that key.
			if (e.getClickCount() >= 2
					&& !tfrDataSet.getString("TFR_NUM").equals("")) {
				new SalesFairFrame().showByKey(SalesFairAssessFrame.this,
						tfrDataSet.getString("TFR_NUM"));
			}
		}
	}
    
    private class TfrDataSetTfrNumColumnCustomEditListener implements ColumnCustomEditListener {
		@SuppressWarnings("unchecked")
		public Variant customEdit(DataSet ds, Column column) {
			// The picker lists only fairs with CLOSED F and CHECKED T, the same rule the change
			// listener applies to typed numbers.
			ConditionTree tfrWithdrawConditionTree = new ConditionTree();
			tfrWithdrawConditionTree.setRoot(new ConditionJointNode("AND"));

			ConditionLeafNode closedNode = new ConditionLeafNode("CLOSED",
					22, "=");
			closedNode.setString("F");
			tfrWithdrawConditionTree.addChildLast(tfrWithdrawConditionTree
					.getRoot(), closedNode);
			
			ConditionLeafNode checkedNode = new ConditionLeafNode("CHECKED",
					22, "=");
			checkedNode.setString("T");
			tfrWithdrawConditionTree.addChildLast(tfrWithdrawConditionTree
					.getRoot(), checkedNode);
			
			RecordSet tfrWithdrawRecordSet;
			if ((tfrWithdrawRecordSet = new SalesFairFrame().select(
					SalesFairAssessFrame.this, tfrWithdrawConditionTree, false)) != null) {
				// Keeping the record lets validation skip the remote fetch when the returned
				// number matches.
				tfrRecord = tfrWithdrawRecordSet.getRecord(0);
				Variant resultVariant = new Variant(16);
				resultVariant.setString(tfrRecord.getField("TFR_NUM").getString());
				return resultVariant;
			}

			return null;
		}
	}
    
    private class TfrDataSetTfrNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet ds, Column column, Variant value)
				throws Exception {
			String tfrNumValue = value.getString().trim();
			// An empty number clears TFR_NAME, while tfrRecord and unitHierId keep their old
			// values.
			if (tfrNumValue.length() == 0) {
				ds.setAssignedNull("TFR_NAME");
			} else {
				// Fetches only when no record is kept or its number differs, as after typing a
				// number by hand.
				if (tfrRecord == null
						|| !tfrRecord.getField("TFR_NUM").getString().equals(
								tfrNumValue)) {
					SalesFair businessEntity = new RMIProxy(Consumer.getDefaultConsumer().getSession())
							.newStub(SalesFair.class);
					VariantHolder dsHolder = new VariantHolder();
					dsHolder.value = new TransientRecordSet();
					VariantHolder errorHolder = new VariantHolder();

					try {
						if (!businessEntity.get(tfrNumValue, dsHolder, errorHolder)) {
							throw new Exception((String) errorHolder.value);
						} else {
							// Only the first record of the result is read.
							tfrRecord = ((RecordSet) dsHolder.value).getRecord(0);

							// Only open and checked fairs are valid
							if (tfrRecord.getField("CLOSED").getString().equals("T")
								|| tfrRecord.getField("CHECKED").getString().equals("F")) {
								throw new Exception(MessageFormat.format(DataModel.getDefault().getSentence(
										"MSG_DOC_IS_NOT_VALID"), DataModel.getDefault().getCaption("TFR"), value.getString()));
								
							}
						}
					} catch (Exception e) {
						// Every failure, the closed or unchecked case included, drops the cached
						// record so the next try fetches again, and is rethrown as a plain
						// Exception with the same message.
						tfrRecord = null;
						throw new Exception(e.getMessage());
					}
				}
				
				// Reached only with an accepted record; its UNIT_HIER_ID decides which dialog the
				// participant picker opens.
				unitHierId = tfrRecord.getField("UNIT_HIER_ID").getString();
				ds.setString("TFR_NAME", tfrRecord.getField("TFR_NAME").getString());
			}
		}
	}

}
