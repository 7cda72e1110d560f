/*
 * Maintains seller sales plans in a master-detail window: each master row is a plan with a shop, a
 * date range and totals, and each detail row is a seller with planned and finished quantity and
 * value. initComponents builds the column models, pick lists, aggregates and Swing layout, and
 * prepareData and prepared then load the code tables and parameters. Shop and seller numbers are
 * resolved by column listeners that share shopRecord and sellerRecord with the picker dialogs, so
 * a picked record needs no second lookup. The nine workflow menu actions all go through
 * invokeAction, which calls the matching remote SellerSalesPlan method for each selected plan and
 * reloads the returned records. The protected methods are the frame's hooks for validation,
 * status, privileges, filtering and printing.
 */
package com.jalratro.crosslink.retail.assess.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbDatePicker;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.CharacterCase;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.ColumnChangeAdapter;
import com.borland.dx.dataset.ColumnCustomEditListener;
import com.borland.dx.dataset.DataSet;
import com.borland.dx.dataset.EditAdapter;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.ReadRow;
import com.borland.dx.dataset.ReadWriteRow;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.Variant;
import com.jalratro.crosslink.assistant.client.DocPrintHelper;
import com.jalratro.crosslink.clientutil.ReportBuilder;
import com.jalratro.crosslink.retail.assess.intf.SellerSalesPlan;
import com.jalratro.crosslink.retail.document.client.ShopEmployeeSelectDialog;
import com.jalratro.crosslink.retail.document.intf.ShopSeller;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.client.Consumer;
import com.jalratro.econnect.client.WireWorker;
import com.jalratro.econnect.condutil.ConditionItem;
import com.jalratro.econnect.condutil.ConditionValuePickable;
import com.jalratro.econnect.dataformat.Record;
import com.jalratro.econnect.dataformat.RecordSet;
import com.jalratro.econnect.dataformat.TransientRecordSet;
import com.jalratro.econnect.dataformat.VariantHolder;
import com.jalratro.econnect.rmi.RMIProxy;
import com.jalratro.econnect.session.RemoteException;
import com.jalratro.workbench.clientdataset.ColumnRequiredException;
import com.jalratro.workbench.clientdataset.DataAwareException;
import com.jalratro.workbench.clientdataset.DataSetHelper;
import com.jalratro.workbench.clientutil.ConditionItemsHelper;
import com.jalratro.workbench.config.client.SysCodeHelper;
import com.jalratro.workbench.config.client.SysParameterHelper;
import com.jalratro.workbench.document.client.SysOwnerPersonnelSelectDialog;
import com.jalratro.workbench.document.client.SysOwnerUnitSelectDialog;
import com.jalratro.workbench.document.client.SysUnitHelper;
import com.jalratro.workbench.framebase.MasterDetailFrame;
import com.jalratro.workbench.security.client.SysUserPaHelper;
import com.jalratro.workbench.swing.JOptionPane;
import com.jalratro.workbench.types.BoolStr;
import com.jalratro.workbench.types.Global;
import com.jalratro.workbench.util.PatternedCodeTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.text.MessageFormat;
import java.util.Calendar;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class SellerSalesPlanFrame extends MasterDetailFrame {
	private JdbLabel checkerNameLabel;

	private JdbLabel operatorNumLabel;

	private JLabel totalQtyLabel;

	private JdbTextField totalQtyField;

	private JLabel totalValLabel;

	private JdbTextField totalValField;

	private JdbTextField docDateField;

	private JLabel docDateLabel;

	private JdbTextField sspNumField;

	private JLabel sspNumLabel;

	private JLabel fromDateLabel;

	private JdbDatePicker fromDatePicker;

	private JLabel toDateLabel;

	private JdbDatePicker toDatePicker;

	private JPanel basicInfoPanel;

	private JPanel remarksPanel;

	private JScrollPane remarksScrollPane;

	private JdbTextArea remarksArea = new JdbTextArea();

	private JdbTextField totalFinValField;

	private JdbTextField totalFinQtyField;

	private JLabel totalFinValLabel;

	private JLabel totalFinQtyLabel;

	private JdbTextField chkTimeField;

	private JLabel chkTimeLabel;

	private JdbTextField opTimeField;

	private JLabel opTimeLabel;

	private JdbLabel assessorNameLabel;

	private JdbTextField assessTimeField;

	private JLabel assessTimeLabel;

	private JLabel checkerLabel;

	private JdbLabel operatorNameLabel;

	private JLabel operatorLabel;

	private JPanel basicInfoFillerPanel;

	private JPanel footerInfoPanel;

	private JPanel progressPanel;

	private JdbLabel progressDescLabel;

	private JLabel cancelledLabel;

	private JLabel suspendedLabel;

	private JMenuItem abolishMenuItem;

	private JMenuItem resumeMenuItem;

	private JMenuItem suspendMenuItem;

	private JMenuItem uncheckMenuItem;

	private JMenuItem checkMenuItem;

	private JMenuItem redoMenuItem;

	private JMenuItem confirmMenuItem;

	private JPanel detailFooterInnerPanel;

	/**
	 * Code table behind the EFFECTIVE, SUSPENDED and CANCELLED description pick lists, filled in
	 * prepared() from the BOOLEAN code record set.
	 */
	private StorageDataSet effectiveCodes;

	/**
	 * Code table behind the PROGRESS_DESC pick list, filled in prepared() from the SSP_PROG code
	 * record set.
	 */
	private StorageDataSet progressCodes;

	private JLabel shopNumLabel;

	private JPanel shopNumPanel;

	private JdbTextField shopNumField;

	private JdbButton shopFindButton;

	private JLabel shopNameLabel;

	private JdbTextField shopNameField;

	private JLabel assessorLabel;

	private JLabel sspNameLabel;

	private JdbTextField sspNameField;

	private JMenuItem assessMenuItem;

	private JMenuItem unassessMenuItem;

	private JPanel footerFillerPanel;

	private JdbLabel footerTotalValLabel;

	private JLabel footerTotalValTitleLabel;

	private JdbLabel footerTotalQtyLabel;

	private JLabel footerTotalQtyTitleLabel;

	private JLabel detailTotalQtyLabel;

	private JdbLabel detailQtySumLabel;

	private JLabel detailTotalValLabel;

	private JdbLabel detailValSumLabel;

	private JPanel detailSummaryFillerPanel;

	// --------------------
	// Construction Methods
	// --------------------

	public SellerSalesPlanFrame() {
		// The size set here is only a starting bound; pack() below resizes the window to the
		// preferred sizes of its components, including the pane sizes derived from table row
		// heights in initComponents.
		setBounds(0, 0, 730, 660);

		// A failure while building components is only printed, so the window still opens with
		// whatever was built before the failing step.
		try {
			initComponents();
		} catch (Exception e) {
			e.printStackTrace();
		}

		pack();

		// Attached after the columns exist; each newly inserted plan row then gets the owner unit
		// from the session environment through MasterDataSetEditListener.
		masterDataSet.addEditListener(new MasterDataSetEditListener());
	}

	private void initComponents() throws Exception {
		// Both code tables start empty here and are loaded later by prepared(); the description
		// pick lists below read from them.
		effectiveCodes = new StorageDataSet();
		progressCodes = new StorageDataSet();
		// Master columns take their type and caption from model paths of the form TABLE.COLUMN;
		// SSP.* columns are the plan's own fields, while the SHOP, OPR, CHKR and ASSR columns hold
		// the number and name that belong to the id stored next to them.
		Column column_1_1 = new Column();
		column_1_1.setModel("SSP.UNIT_ID");
		column_1_1.setVisible(0);
		Column column_2_1 = new Column();
		column_2_1.setModel("SYS_UNIT.UNIT_CODE");
		column_2_1.setVisible(0);
		Column column_3_1 = new Column();
		column_3_1.setModel("SYS_UNIT.UNIT_NAME");
		column_3_1.setVisible(0);
		Column column_4_1 = new Column();
		column_4_1.setModel("SSP.SSP_NUM");
		Column column_5_1 = new Column();
		column_5_1.setModel("SSP.DOC_DATE");
		Column column_6_1 = new Column();
		column_6_1.setModel("SSP.SSP_NAME");
		Column column_7_1 = new Column();
		column_7_1.setModel("SSP.SHOP_ID");
		column_7_1.setVisible(0);
		Column column_8_1 = new Column();
		column_8_1.setModel("SHOP.SHOP_NUM");
		// Shop number input is resolved by MasterDataSetShopNumColumnChangeListener into SHOP_ID
		// and SHOP_NAME; the custom edit listener opens a unit picker whose choice is then
		// validated by that same listener.
		column_8_1
				.addColumnCustomEditListener(new MasterDataSetShopNumColumnCustomEditListener());
		column_8_1
				.addColumnChangeListener(new MasterDataSetShopNumColumnChangeListener());
		Column column_9_1 = new Column();
		column_9_1.setModel("SHOP.SHOP_NAME");
		Column column_10_1 = new Column();
		column_10_1.setModel("SSP.FROM_DATE");
		Column column_11_1 = new Column();
		column_11_1.setModel("SSP.TO_DATE");
		Column column_12_1 = new Column();
		column_12_1.setModel("SSP.TTL_QTY");
		Column column_13_1 = new Column();
		column_13_1.setModel("SSP.TTL_VAL");
		Column column_14_1 = new Column();
		column_14_1.setModel("SSP.TTL_FIN_QTY");
		Column column_15_1 = new Column();
		column_15_1.setModel("SSP.TTL_FIN_VAL");
		Column column_16_1 = new Column();
		column_16_1.setModel("SSP.OPR_ID");
		column_16_1.setVisible(0);
		Column column_17_1 = new Column();
		column_17_1.setModel("OPR.OPR_NUM");
		Column column_18_1 = new Column();
		column_18_1.setModel("OPR.OPR_NAME");
		Column column_19_1 = new Column();
		column_19_1.setModel("SSP.OP_TIME");
		Column column_20_1 = new Column();
		column_20_1.setModel("SSP.CHKR_ID");
		column_20_1.setVisible(0);
		Column column_21_1 = new Column();
		column_21_1.setModel("CHKR.CHKR_NUM");
		Column column_22_1 = new Column();
		column_22_1.setModel("CHKR.CHKR_NAME");
		Column column_23_1 = new Column();
		column_23_1.setModel("SSP.CHK_TIME");
		Column column_24_1 = new Column();
		column_24_1.setModel("SSP.ASSR_ID");
		column_24_1.setVisible(0);
		Column column_25_1 = new Column();
		column_25_1.setModel("ASSR.ASSR_NUM");
		Column column_26_1 = new Column();
		column_26_1.setModel("ASSR.ASSR_NAME");
		Column column_27_1 = new Column();
		column_27_1.setModel("SSP.AS_TIME");
		Column column_28_1 = new Column();
		column_28_1.setModel("SSP.EFFECTIVE");
		column_28_1.setVisible(0);
		Column column_29_1 = new Column();
		column_29_1.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");
		// The pick list shows in EFFECTIVE_DESC the DESCRIPTION of the effectiveCodes row whose
		// CODE equals this row's EFFECTIVE value; the same code table serves SUSPENDED and
		// CANCELLED below, while PROGRESS uses progressCodes.
		column_29_1.setPickList(new PickListDescriptor(
				effectiveCodes,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "EFFECTIVE" },
				"DESCRIPTION",
				true));
		Column column_30_1 = new Column();
		column_30_1.setModel("SSP.PROGRESS");
		column_30_1.setVisible(0);
		Column column_31_1 = new Column();
		column_31_1.setModel("SYS_CODE_DESC.PROGRESS_DESC");
		column_31_1.setPickList(new PickListDescriptor(
				progressCodes,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "PROGRESS" },
				"DESCRIPTION",
				true));
		Column column_32_1 = new Column();
		column_32_1.setModel("SSP.SUSPENDED");
		column_32_1.setVisible(0);
		Column column_33_1 = new Column();
		column_33_1.setModel("SYS_CODE_DESC.SUSPENDED_DESC");
		column_33_1.setPickList(new PickListDescriptor(
				effectiveCodes,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "SUSPENDED" },
				"DESCRIPTION",
				true));
		Column column_34_1 = new Column();
		column_34_1.setModel("SSP.CANCELLED");
		column_34_1.setVisible(0);
		Column column_35_1 = new Column();
		column_35_1.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		column_35_1.setPickList(new PickListDescriptor(
				effectiveCodes,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "CANCELLED" },
				"DESCRIPTION",
				true));
		Column column_36_1 = new Column();
		column_36_1.setModel("SSP.REMARKS");

		// Two extra aggregate columns sum TTL_QTY and TTL_VAL over all master rows, since the
		// AggDescriptor has no grouping columns; for example plans with TTL_QTY 10 and 15 give
		// TTL_QTY_SUM 25, which the footer label shows.
		Column column_12_1_1_2 = new Column();
		column_12_1_1_2.setModel("SSP.TTL_QTY");
		column_12_1_1_2.setColumnName("TTL_QTY_SUM");
		column_12_1_1_2.setAgg(new AggDescriptor(null, "TTL_QTY", 
				new SumAggOperator()));
		column_12_1_1_2.setCalcType(2);
		Column column_13_1_1_3 = new Column();
		column_13_1_1_3.setModel("SSP.TTL_VAL");
		column_13_1_1_3.setColumnName("TTL_VAL_SUM");
		column_13_1_1_3.setAgg(new AggDescriptor(null, "TTL_VAL", 
				new SumAggOperator()));
		column_13_1_1_3.setCalcType(2);
		masterDataSet.setColumns(new Column[] { column_1_1, column_2_1,
				column_3_1, column_4_1, column_5_1, column_6_1, column_7_1,
				column_8_1, column_9_1, column_10_1, column_11_1, column_12_1,
				column_13_1, column_14_1, column_15_1, column_16_1, column_17_1,
				column_18_1, column_19_1, column_20_1, column_21_1, column_22_1,
				column_23_1, column_24_1, column_25_1, column_26_1, column_27_1,
				column_28_1, column_29_1, column_30_1, column_31_1, column_32_1,
				column_33_1, column_34_1, column_35_1, column_36_1, 
				column_12_1_1_2, column_13_1_1_3});
		masterDataSet.open();
		Column column_0_2 = new Column();
		column_0_2.setModel("SSP_DTL.SELLER_ID");
		column_0_2.setVisible(0);
		Column column_1_2 = new Column();
		column_1_2.setModel("SELLER.SELLER_NUM");
		// SELLER_NUM is custom-editable: custom edit runs
		// DetailDataSetSellerNumColumnCustomEditListener to pick an employee of the plan's shop,
		// the column uses upper case, and the change listener turns the number into SELLER_ID and
		// SELLER_NAME.
		column_1_2.setCustomEditable(true);
		column_1_2.addColumnCustomEditListener(new DetailDataSetSellerNumColumnCustomEditListener());
		column_1_2.setCharacterCase(CharacterCase.upperCase);
		column_1_2.addColumnChangeListener(new DetailDataSetSellerNumColumnChangeListener());
		Column column_2_2 = new Column();
		column_2_2.setModel("SELLER.SELLER_NAME");
		column_2_2.setCustomEditable(true);
		Column column_3_2 = new Column();
		column_3_2.setModel("SSP_DTL.QTY");
		Column column_4_2 = new Column();
		column_4_2.setModel("SSP_DTL.VAL");
		Column column_5_2 = new Column();
		column_5_2.setModel("SSP_DTL.FIN_QTY");
		// Finished quantity and value are read-only in the grid, and nothing in this frame writes
		// them.
		column_5_2.setEditable(false);
		Column column_6_2 = new Column();
		column_6_2.setModel("SSP_DTL.FIN_VAL");
		column_6_2.setEditable(false);
		Column column_7_2 = new Column();
		column_7_2.setModel("SSP_DTL.REMARKS");

		// Detail aggregates sum VAL and QTY over the rows of detailDataSet into VAL_SUM and
		// QTY_SUM, which the summary labels under the detail table display.
		Column valSumColumn_2 = new Column();
		valSumColumn_2.setAgg(new AggDescriptor(null, "VAL", 
				new SumAggOperator()));
		valSumColumn_2.setCalcType(2);
		valSumColumn_2.setModel("HSP_DTL.VAL");
		valSumColumn_2.setColumnName("VAL_SUM");

		Column qtySumColumn_2 = new Column();
		qtySumColumn_2.setModel("HSP_DTL.QTY");
		qtySumColumn_2.setColumnName("QTY_SUM");
		qtySumColumn_2.setAgg(new AggDescriptor(null, "QTY", 
				new SumAggOperator()));
		qtySumColumn_2.setCalcType(2);

		detailDataSet.setColumns(new Column[] { column_0_2, column_1_2,
				column_2_2, column_3_2, column_4_2, column_5_2, column_6_2,
				column_7_2, qtySumColumn_2, valSumColumn_2 });
		detailDataSet.open();
		setTitle(DataModel.getDefault().getCaption("SSP"));
		// Pane sizes scale with the table row height; for example a row height of 16 gives the
		// list pane 192 by 160 pixels and the detail pane 400 by 208.
		this.listTablePane.setPreferredSize(new Dimension(this.listTable
				.getRowHeight() * 12, this.listTable.getRowHeight() * 10));
		this.detailTablePane.setPreferredSize(new Dimension(this.detailTable
				.getRowHeight() * 25, this.detailTable.getRowHeight() * 13));

		GridBagLayout gridbaglayout1 = new GridBagLayout();
		// Rows and columns of size 5 act as spacers, so controls sit in rows 0, 2 and 4 and in the
		// column pairs 1-2, 4-5 and 7-8; anchor 17 is WEST, 10 is CENTER, fill 2 is HORIZONTAL and
		// 0 is NONE.
		gridbaglayout1.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		gridbaglayout1.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		this.masterPanel.setLayout(gridbaglayout1);
		this.sspNumLabel = new JLabel();
		this.masterPanel.add(this.sspNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0D,
				0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.sspNumLabel.setText(DataModel.getDefault().getLabel("SSP.SSP_NUM"));
		this.sspNumField = new JdbTextField();
		this.sspNumField.setDataSet(masterDataSet);
		this.sspNumField.setEditable(false);
		this.sspNumField.setColumnName("SSP_NUM");
		this.sspNumField.setColumns(8);
		this.masterPanel.add(this.sspNumField, new GridBagConstraints(2, 0, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.sspNameLabel = new JLabel();
		this.sspNameLabel.setText(DataModel.getDefault().getLabel("SSP.SSP_NAME"));
		this.masterPanel.add(this.sspNameLabel, new GridBagConstraints(4, 0, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.sspNameField = new JdbTextField();
		this.sspNameField.setDataSet(masterDataSet);
		this.sspNameField.setColumnName("SSP_NAME");
		// A grid width of 4 stretches the name field from column 5 across the third label-field
		// pair to column 8.
		this.masterPanel.add(this.sspNameField, new GridBagConstraints(5, 0, 4, 1,
				1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.shopNumLabel = new JLabel();
		this.shopNumLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NUM"));
		this.shopNumLabel.setForeground(SystemColor.activeCaption);
		this.masterPanel.add(this.shopNumLabel, new GridBagConstraints(1, 2, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.shopNumPanel = new JPanel();
		this.shopNumPanel.setLayout(new BorderLayout());
		this.masterPanel.add(this.shopNumPanel, new GridBagConstraints(2, 2, 1,
				1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.shopNumField = new JdbTextField();
		this.shopNumField.setDataSet(masterDataSet);
		this.shopNumField.setColumnName("SHOP_NUM");
		this.shopNumPanel.add(this.shopNumField);
		this.shopFindButton = new JdbButton();
		this.shopFindButton.setDataSet(masterDataSet);
		this.shopFindButton.setColumnName("SHOP_NUM");
		this.shopFindButton.setMargin(new Insets(0, 0, 0, 0));
		this.shopFindButton.setIcon(new ImageIcon(this.getClass().getClassLoader()
				.getResource("com/jalratro/workbench/resources/buttons/" +
						"find.png")));
		this.shopNumPanel.add(this.shopFindButton, "East");
		this.shopNameLabel = new JLabel();
		this.shopNameLabel.setText(DataModel.getDefault().getLabel("SHOP.SHOP_NAME"));
		this.masterPanel.add(this.shopNameLabel, new GridBagConstraints(4, 2, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.shopNameField = new JdbTextField();
		this.shopNameField.setDataSet(masterDataSet);
		this.shopNameField.setColumnName("SHOP_NAME");
		this.shopNameField.setEditable(false);
		this.masterPanel.add(this.shopNameField, new GridBagConstraints(5, 2, 4,
				1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.fromDateLabel = new JLabel();
		this.fromDateLabel.setForeground(SystemColor.activeCaption);
		this.masterPanel.add(this.fromDateLabel, new GridBagConstraints(1, 4, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.fromDateLabel.setText(DataModel.getDefault().getLabel("SSP.FROM_DATE"));
		this.fromDatePicker = new JdbDatePicker();
		((JTextField)this.fromDatePicker.getTextEditor()).setColumns(6);
		this.masterPanel.add(this.fromDatePicker, new GridBagConstraints(2, 4,
				1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.fromDatePicker.setDataSet(masterDataSet);
		this.fromDatePicker.setColumnName("FROM_DATE");
		this.toDateLabel = new JLabel();
		this.toDateLabel.setForeground(SystemColor.activeCaption);
		this.masterPanel.add(this.toDateLabel, new GridBagConstraints(4, 4, 1, 1,
				0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.toDateLabel.setText(DataModel.getDefault().getLabel("SSP.TO_DATE"));
		this.toDatePicker = new JdbDatePicker();
		((JTextField)this.toDatePicker.getTextEditor()).setColumns(6);
		this.masterPanel.add(this.toDatePicker, new GridBagConstraints(5, 4, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.toDatePicker.setDataSet(masterDataSet);
		this.toDatePicker.setColumnName("TO_DATE");
		this.docDateLabel = new JLabel();
		this.masterPanel.add(this.docDateLabel, new GridBagConstraints(7, 4, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.docDateLabel.setText(DataModel.getDefault().getLabel("SSP.DOC_DATE"));
		this.docDateField = new JdbTextField();
		this.docDateField.setEditable(false);
		this.docDateField.setColumns(6);
		this.masterPanel.add(this.docDateField, new GridBagConstraints(8, 4, 1,
				1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.docDateField.setDataSet(masterDataSet);
		this.docDateField.setColumnName("DOC_DATE");
		this.docDateField.setColumns(8);
		this.basicInfoPanel = new JPanel();
		GridBagLayout gridbaglayout3 = new GridBagLayout();
		gridbaglayout3.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5 };
		gridbaglayout3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		this.basicInfoPanel.setLayout(gridbaglayout3);
		// Basic info and remarks become extra tabs of detailPane beside the detail table;
		// validateDetail switches back to detailPanel when a detail row fails.
		this.detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
				null, this.basicInfoPanel, null);
		this.totalQtyLabel = new JLabel();
		this.totalQtyLabel.setText(DataModel.getDefault().getLabel("SSP.TTL_QTY"));
		this.basicInfoPanel.add(this.totalQtyLabel, new GridBagConstraints(1, 1,
				1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.totalQtyField = new JdbTextField();
		this.totalQtyField.setDataSet(masterDataSet);
		this.totalQtyField.setColumnName("TTL_QTY");
		this.totalQtyField.setEditable(false);
		this.totalQtyField.setColumns(10);
		this.basicInfoPanel.add(this.totalQtyField, new GridBagConstraints(2, 1,
				1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.totalValLabel = new JLabel();
		this.totalValLabel.setText(DataModel.getDefault().getLabel("SSP.TTL_VAL"));
		this.basicInfoPanel.add(this.totalValLabel, new GridBagConstraints(4, 1,
				1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.totalValField = new JdbTextField();
		this.totalValField.setDataSet(masterDataSet);
		this.totalValField.setColumnName("TTL_VAL");
		this.totalValField.setEditable(false);
		this.totalValField.setColumns(8);
		this.basicInfoPanel.add(this.totalValField, new GridBagConstraints(5, 1,
				1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.totalFinQtyLabel = new JLabel();
		this.totalFinQtyLabel.setText(DataModel.getDefault().getLabel("SSP.TTL_FIN_QTY"));
		this.basicInfoPanel.add(this.totalFinQtyLabel, new GridBagConstraints(1,
				3, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.totalFinQtyField = new JdbTextField();
		this.totalFinQtyField.setDataSet(masterDataSet);
		this.totalFinQtyField.setColumnName("TTL_FIN_QTY");
		this.totalFinQtyField.setEditable(false);
		this.basicInfoPanel.add(this.totalFinQtyField, new GridBagConstraints(2,
				3, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.totalFinValLabel = new JLabel();
		this.totalFinValLabel.setText(DataModel.getDefault().getLabel("SSP.TTL_FIN_VAL"));
		this.basicInfoPanel.add(this.totalFinValLabel, new GridBagConstraints(4,
				3, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.totalFinValField = new JdbTextField();
		this.totalFinValField.setDataSet(masterDataSet);
		this.totalFinValField.setColumnName("TTL_FIN_VAL");
		this.totalFinValField.setEditable(false);
		this.basicInfoPanel.add(this.totalFinValField, new GridBagConstraints(5,
				3, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.opTimeLabel = new JLabel();
		this.opTimeLabel.setText(DataModel.getDefault().getLabel("SSP.OP_TIME"));
		this.basicInfoPanel.add(this.opTimeLabel, new GridBagConstraints(1, 5, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.opTimeField = new JdbTextField();
		this.opTimeField.setDataSet(masterDataSet);
		this.opTimeField.setColumnName("OP_TIME");
		this.opTimeField.setEditable(false);
		this.opTimeField.setColumns(10);
		this.basicInfoPanel.add(this.opTimeField, new GridBagConstraints(2, 5, 1,
				1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.chkTimeLabel = new JLabel();
		this.chkTimeLabel.setText(DataModel.getDefault().getLabel("SSP.CHK_TIME"));
		this.basicInfoPanel.add(this.chkTimeLabel, new GridBagConstraints(4, 5, 1,
				1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.chkTimeField = new JdbTextField();
		this.chkTimeField.setDataSet(masterDataSet);
		this.chkTimeField.setEditable(false);
		this.chkTimeField.setColumnName("CHK_TIME");
		this.chkTimeField.setColumns(10);
		this.basicInfoPanel.add(this.chkTimeField, new GridBagConstraints(5, 5, 1,
				1, 0.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.assessTimeLabel = new JLabel();
		this.assessTimeLabel.setText(DataModel.getDefault().getLabel("SSP.AS_TIME"));
		this.basicInfoPanel.add(this.assessTimeLabel, new GridBagConstraints(7,
				5, 1, 1, 0.0D, 0.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.assessTimeField = new JdbTextField();
		this.assessTimeField.setDataSet(masterDataSet);
		this.assessTimeField.setEditable(false);
		this.assessTimeField.setColumnName("AS_TIME");
		this.assessTimeField.setColumns(10);
		this.basicInfoPanel.add(this.assessTimeField, new GridBagConstraints(8,
				5, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
		this.basicInfoFillerPanel = new JPanel();
		// The filler spans all ten columns with weight 1 in both directions and fill BOTH, so it
		// takes the spare space and keeps the fields at the top of the tab.
		this.basicInfoPanel.add(this.basicInfoFillerPanel, new GridBagConstraints(
				0,
				6,
				10,
				1,
				1.0D,
				1.0D,
				10,
				1,
				new Insets(0, 0, 0, 0),
				0,
				0));
		this.remarksPanel = new JPanel();
		this.remarksPanel.setLayout(new BorderLayout());
		this.detailPane.addTab(DataModel.getDefault().getCaption("SSP.REMARKS"), null,
				this.remarksPanel, null);
		this.remarksScrollPane = new JScrollPane();
		this.remarksPanel.add(this.remarksScrollPane);
		this.remarksArea = new JdbTextArea();
		this.remarksArea.setDataSet(masterDataSet);
		this.remarksArea.setColumnName("REMARKS");
		this.remarksScrollPane.setViewportView(this.remarksArea);
		this.detailFooterInnerPanel = new JPanel();
		this.detailFooterInnerPanel.setLayout(new BorderLayout());
		this.detailFooterPanel.add(this.detailFooterInnerPanel, "North");
		this.confirmMenuItem = new JMenuItem();
		this.confirmMenuItem.setText(DataModel.getDefault().getCaption("CONFIRM"));
		// setAction copies the action's name into the item text, so every item shows its action's
		// caption; for the resume and abolish items setText runs after setAction and sets the same
		// caption again.
		this.confirmMenuItem.setAction(this.confirmAction);
		this.extOpMenu.add(this.confirmMenuItem);
		this.redoMenuItem = new JMenuItem();
		this.redoMenuItem.setText(DataModel.getDefault().getCaption("REDO"));
		this.redoMenuItem.setAction(this.redoAction);
		this.extOpMenu.add(this.redoMenuItem);
		this.extOpMenu.addSeparator();
		this.checkMenuItem = new JMenuItem();
		this.checkMenuItem.setText(DataModel.getDefault().getCaption("CHECK"));
		this.checkMenuItem.setAction(this.checkAction);
		this.extOpMenu.add(this.checkMenuItem);
		this.uncheckMenuItem = new JMenuItem();
		this.uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		this.uncheckMenuItem.setAction(this.uncheckAction);
		this.extOpMenu.add(this.uncheckMenuItem);
		this.extOpMenu.addSeparator();
		this.assessMenuItem = new JMenuItem();
		this.assessMenuItem.setText(DataModel.getDefault().getCaption("ASSESS"));
		this.assessMenuItem.setAction(this.assessAction);
		this.extOpMenu.add(this.assessMenuItem);
		this.unassessMenuItem = new JMenuItem();
		// The reverse-assess caption is built by formatting the REVERSE_ACTION pattern with the
		// ASSESS caption as its first argument.
		this.unassessMenuItem.setText(MessageFormat.format(DataModel.getDefault()
				.getCaption("REVERSE_ACTION"), DataModel.getDefault().getCaption(
				"ASSESS")));
		this.unassessMenuItem.setAction(this.unassessAction);
		this.extOpMenu.add(this.unassessMenuItem);
		this.extOpMenu.addSeparator();
		this.suspendMenuItem = new JMenuItem();
		this.suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		this.suspendMenuItem.setAction(this.suspendAction);
		this.extOpMenu.add(this.suspendMenuItem);
		this.resumeMenuItem = new JMenuItem();
		this.resumeMenuItem.setAction(this.resumeAction);
		this.resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		this.extOpMenu.add(this.resumeMenuItem);
		this.extOpMenu.addSeparator();
		this.abolishMenuItem = new JMenuItem();
		this.abolishMenuItem.setAction(this.abolishAction);
		this.abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		this.extOpMenu.add(this.abolishMenuItem);
		this.progressPanel = new JPanel();
		// The left footer shows the plan's progress description and two red markers; prepared()
		// hides the markers and showRowStatus shows each one when the current row is suspended or
		// cancelled.
		this.formFooterPanel.add(this.progressPanel, "West");
		this.progressDescLabel = new JdbLabel();
		this.progressPanel.add(this.progressDescLabel);
		this.progressDescLabel.setDataSet(masterDataSet);
		this.progressDescLabel.setColumnName("PROGRESS_DESC");
		this.suspendedLabel = new JLabel();
		this.suspendedLabel.setForeground(SystemColor.RED);
		this.progressPanel.add(this.suspendedLabel);
		this.suspendedLabel.setText(DataModel.getDefault().getCaption("SUSPEND"));
		this.cancelledLabel = new JLabel();
		this.cancelledLabel.setForeground(SystemColor.RED);
		this.progressPanel.add(this.cancelledLabel);
		this.cancelledLabel.setText(DataModel.getDefault().getCaption("CANCEL"));
		this.footerInfoPanel = new JPanel();
		GridBagLayout gridbaglayout2 = new GridBagLayout();
		gridbaglayout2.rowHeights = new int[] { 5, 0, 5 };
		// Footer columns run label, number, name with 5-pixel spacers between groups: operator at
		// columns 1, 2 and 4, checker at 6, 7 and 9, assessor at 11, 12 and 14.
		gridbaglayout2.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5,
				0, 5, 0, 0, 5, 0, 5 };
		this.footerInfoPanel.setLayout(gridbaglayout2);
		this.formFooterPanel.add(this.footerInfoPanel, "East");
		this.operatorLabel = new JLabel();
		this.footerInfoPanel.add(this.operatorLabel, new GridBagConstraints(1, 1, 1,
				1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.operatorLabel.setText(DataModel.getDefault().getLabel("OPR"));
		this.operatorNumLabel = new JdbLabel();
		this.operatorNumLabel.setDataSet(masterDataSet);
		this.operatorNumLabel.setColumnName("OPR_NUM");
		this.footerInfoPanel.add(this.operatorNumLabel, new GridBagConstraints(2,
				1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.operatorNameLabel = new JdbLabel();
		this.footerInfoPanel.add(this.operatorNameLabel, new GridBagConstraints(4,
				1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.operatorNameLabel.setDataSet(masterDataSet);
		this.operatorNameLabel.setColumnName("OPR_NAME");
		this.checkerLabel = new JLabel();
		this.footerInfoPanel.add(this.checkerLabel, new GridBagConstraints(6, 1,
				1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.checkerLabel.setText(DataModel.getDefault().getLabel("CHKR"));
		JdbLabel jdblabel = new JdbLabel();
		jdblabel.setDataSet(masterDataSet);
		jdblabel.setColumnName("CHKR_NUM");
		this.footerInfoPanel.add(jdblabel, new GridBagConstraints(7, 1, 1, 1,
				0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.checkerNameLabel = new JdbLabel();
		this.footerInfoPanel.add(this.checkerNameLabel, new GridBagConstraints(9,
				1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.checkerNameLabel.setDataSet(masterDataSet);
		this.checkerNameLabel.setColumnName("CHKR_NAME");
		this.assessorLabel = new JLabel();
		this.footerInfoPanel.add(this.assessorLabel, new GridBagConstraints(11,
				1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.assessorLabel.setText(DataModel.getDefault().getLabel("ASSR"));
		JdbLabel jdblabel1_1 = new JdbLabel();
		jdblabel1_1.setDataSet(masterDataSet);
		jdblabel1_1.setColumnName("ASSR_NUM");
		this.footerInfoPanel.add(jdblabel1_1, new GridBagConstraints(12, 1, 1,
				1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.assessorNameLabel = new JdbLabel();
		this.footerInfoPanel.add(this.assessorNameLabel, new GridBagConstraints(14,
				1, 1, 1, 0.0D, 0.0D, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
		this.assessorNameLabel.setDataSet(masterDataSet);
		this.assessorNameLabel.setColumnName("ASSR_NAME");
		GridBagLayout footerExtendedPanelLayout = new GridBagLayout();
		footerExtendedPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		footerExtendedPanel.setLayout(footerExtendedPanelLayout);
		footerTotalQtyTitleLabel = new JLabel();
		footerTotalQtyTitleLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		footerExtendedPanel.add(footerTotalQtyTitleLabel,
				new GridBagConstraints(1,0,1,1,0,0,10,0,new Insets(0,0,0,0),0,0));	
		footerTotalQtyLabel = new JdbLabel();
		// The label starts at 0 and, once bound, shows the master TTL_QTY_SUM aggregate; the total
		// value label beside it works the same way with TTL_VAL_SUM.
		footerTotalQtyLabel.setText("0");
		footerTotalQtyLabel.setDataSet(masterDataSet);
		footerTotalQtyLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(footerTotalQtyLabel,
				new GridBagConstraints(2,0,1,1,0,0,10,0,new Insets(0,0,0,0),0,0));		
		footerTotalValTitleLabel = new JLabel();
		footerTotalValTitleLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
		footerExtendedPanel.add(footerTotalValTitleLabel,
							new GridBagConstraints(4,0,1,1,0,0,10,0,new Insets(0,0,0,0),0,0));	
		footerTotalValLabel = new JdbLabel();
		footerTotalValLabel.setText("0");
		footerTotalValLabel.setDataSet(masterDataSet);
		footerTotalValLabel.setColumnName("TTL_VAL_SUM");
		footerExtendedPanel.add(footerTotalValLabel,
							new GridBagConstraints(5,0,1,1,0,0,10,0,new Insets(0,0,0,0),0,0));
		
		this.footerFillerPanel = new JPanel();

		// The filler in column 6 has horizontal weight 1, so extra width goes to it and the totals
		// stay at the left.
		footerExtendedPanel.add(footerFillerPanel,
				new GridBagConstraints(6,0,1,1, 1,0,10,0,new Insets(0,0,0,0),0,0));
		
		// The detail summary row uses the same layout as the master footer but binds to the detail
		// aggregates QTY_SUM and VAL_SUM.
		GridBagLayout detailSummaryPanelLayout = new GridBagLayout();
		detailSummaryPanelLayout.rowHeights = new int[] { 5, 0, 5 };
		detailSummaryPanelLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0,
				5, 0, 0, 5 };
		detailSummaryExtendedPanel.setLayout(detailSummaryPanelLayout);
		detailTotalQtyLabel = new JLabel();
		detailTotalQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		detailSummaryExtendedPanel.add(detailTotalQtyLabel,
				new GridBagConstraints(1,1,1,1,0,0,10,0,new Insets(0,0,0,0),0,0));	
		detailQtySumLabel = new JdbLabel();
		detailQtySumLabel.setDataSet(detailDataSet);
		detailQtySumLabel.setColumnName("QTY_SUM");
		detailSummaryExtendedPanel.add(detailQtySumLabel,
				new GridBagConstraints(2,1,1,1,0,0,10,0,new Insets(0,0,0,0),0,0));		
		detailTotalValLabel = new JLabel();
		detailTotalValLabel.setText(DataModel.getDefault().getLabel("TTL_VAL"));
		detailSummaryExtendedPanel.add(detailTotalValLabel,
							new GridBagConstraints(4,1,1,1,0,0,10,0,new Insets(0,0,0,0),0,0));	
		detailValSumLabel = new JdbLabel();
		detailValSumLabel.setText("0");
		detailValSumLabel.setDataSet(detailDataSet);
		detailValSumLabel.setColumnName("VAL_SUM");
		detailSummaryExtendedPanel.add(detailValSumLabel,
							new GridBagConstraints(5,1,1,1,0,0,10,0,new Insets(0,0,0,0),0,0));
		
		this.detailSummaryFillerPanel = new JPanel();

		detailSummaryExtendedPanel.add(detailSummaryFillerPanel,
				new GridBagConstraints(9,1,1,1, 1,0,10,0,new Insets(0,0,0,0),0,0));
	}

	/**
	 * Days covered by the default document-date filter; it stays -1 when the
	 * DEFAULT_DAYS_IN_DOC_FILTER parameter cannot be parsed, and initializeFilter then sets no
	 * dates.
	 */
	private int defaultDays = -1;

	/**
	 * Shop record handed from the picker dialog to the shop-number validator; a non-null value
	 * whose UNIT_NUM matches the entered number spares a remote lookup, and the validator clears
	 * it after use.
	 */
	private Record shopRecord = null;

	private class MasterDataSetShopNumColumnChangeListener extends
			ColumnChangeAdapter {
		public void validate(DataSet set, Column column, Variant value) {
			// An empty number clears the shop: the value becomes assigned null, and SHOP_ID and
			// SHOP_NAME are nulled as well.
			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				set.setAssignedNull("SHOP_ID");
				set.setAssignedNull("SHOP_NAME");
			} else {
				// A remote lookup runs unless shopRecord already holds this number; for example if
				// the picker just returned unit S01 and the value is S01 nothing is fetched, while
				// typing S02 calls SysUnitHelper.get with the plan's UNIT_ID and type SH.
				if (shopRecord == null
						|| !shopRecord.getField("UNIT_NUM").getString().equals(
								value.getString())) {
					VariantHolder recordsHolder = new VariantHolder();
					recordsHolder.value = new TransientRecordSet();
					VariantHolder messageHolder = new VariantHolder();

					try {
						if (SysUnitHelper.get(
								set.getBigDecimal("UNIT_ID"),
								value.toString(),
								"SH",
								true,
								SellerSalesPlanFrame.this,
								recordsHolder,
								messageHolder)) {
							// Only the first returned record is used; a false result turns the
							// helper's message into the exception text.
							shopRecord = ((RecordSet)recordsHolder.value).getRecord(0);
						} else {
							throw new Exception((String)messageHolder.value);
						}

						// Writing back the record's UNIT_NUM replaces the typed text with the
						// number as the lookup returned it.
						value.setString(shopRecord.getField("UNIT_NUM")
								.getString());
					} catch (Exception e) {
						// Any lookup failure becomes a DataAwareException of kind INVALID_VALUE
						// tied to the column and the shop number field, which rejects the value.
						throw new DataAwareException(DataAwareException.INVALID_VALUE,
								e.getMessage(), column, shopNumField);
					}
				}
				// On every successful path shopRecord is set at this point, so id and name come
				// from the picked or looked-up unit before the shared record is cleared for the
				// next edit.
				set.setBigDecimal("SHOP_ID", shopRecord.getField("UNIT_ID")
						.getNumber());
				set.setString("SHOP_NAME", shopRecord.getField("UNIT_NAME")
						.getString());
				shopRecord = null;
			}
		}
	}

	private class MasterDataSetShopNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		/**
		 * Opens the owner unit picker with the plan's UNIT_ID, type SH and the
		 * SELLER_SALES_PLAN_ADD code; the first chosen record is parked in shopRecord for the
		 * validator and its UNIT_NUM returned as the cell value, while a cancelled dialog returns
		 * null.
		 */
		public Variant customEdit(DataSet dataSet, Column column) {
			RecordSet recordSet;
			if ((recordSet = SysOwnerUnitSelectDialog
					.select(
							SellerSalesPlanFrame.this,
							dataSet.getBigDecimal("UNIT_ID"),
							"SH",
							null,
							false,
							true,
							"SELLER_SALES_PLAN_ADD")) != null) {
				shopRecord = recordSet.getRecord(0);
				Variant var = new Variant(Variant.STRING);
				var.setString(shopRecord.getField("UNIT_NUM").getString());

				return var;
			}

			return null;
		}
	}

	/**
	 * One instance per workflow action; the menu items are bound to these objects, and
	 * invokeAction chooses the remote method from the class of the instance it receives.
	 */
	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private CheckAction checkAction = new CheckAction();

	private UncheckAction uncheckAction = new UncheckAction();

	private AssessAction assessAction = new AssessAction();

	private UnassessAction unassessAction = new UnassessAction();

	private SuspendAction suspendAction = new SuspendAction();

	private ResumeAction resumeAction = new ResumeAction();

	private AbolishAction abolishAction = new AbolishAction();

	/**
	 * Each action class only supplies its caption and forwards to invokeAction, which maps the
	 * class to the remote method name.
	 */
	private class ConfirmAction extends AbstractAction {
		ConfirmAction() {
			super(DataModel.getDefault().getCaption("CONFIRM"), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(confirmAction);
		}
	}

	private class RedoAction extends AbstractAction {
		RedoAction() {
			super(DataModel.getDefault().getCaption("REDO"), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(redoAction);
		}
	}

	private class CheckAction extends AbstractAction {
		CheckAction() {
			super(DataModel.getDefault().getCaption("CHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(checkAction);
		}
	}

	private class UncheckAction extends AbstractAction {
		UncheckAction() {
			super(DataModel.getDefault().getCaption("UNCHECK"), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(uncheckAction);
		}
	}

	private class AssessAction extends AbstractAction {
		AssessAction() {
			super(DataModel.getDefault().getCaption("ASSESS"), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(assessAction);
		}
	}

	private class UnassessAction extends AbstractAction {
		UnassessAction() {
			super(MessageFormat.format(DataModel.getDefault().getCaption(
					"REVERSE_ACTION"), DataModel.getDefault().getCaption(
					"ASSESS")), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(unassessAction);
		}
	}

	private class SuspendAction extends AbstractAction {
		SuspendAction() {
			super(DataModel.getDefault().getCaption("SUSPEND"), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(suspendAction);
		}
	}

	private class ResumeAction extends AbstractAction {
		ResumeAction() {
			super(DataModel.getDefault().getCaption("RESUME"), null);
		}

		public void actionPerformed(ActionEvent e) {
			invokeAction(resumeAction);
		}
	}

	private class AbolishAction extends AbstractAction {
		AbolishAction() {
			super(DataModel.getDefault().getCaption("ABOLISH"), null);
		}

		public void actionPerformed(ActionEvent e) {
			// Abolishing asks for confirmation first; any answer other than YES, including closing
			// the dialog, leaves the plan untouched.
			if (JOptionPane.showConfirmDialog(
					SellerSalesPlanFrame.this,
					MessageFormat.format(DataModel.getDefault().getSentence(
							"MSG_ABOLISH_OBJECT_PROMPT"), DataModel
							.getDefault().getCaption("SSP")),
					SellerSalesPlanFrame.this.getTitle(),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE) != JOptionPane.YES_OPTION) {
				return;
			}

			invokeAction(abolishAction);
		}
	}

	// Calls the remote workflow method matching the action for every selected plan
	// and reloads the affected rows with the returned records.
	private void invokeAction(final Action action) {
		// Selected indexes and the current internal row are captured before the job starts, so
		// both the worker and the hook can return the cursor to where it was.
		final int[] selectedRows = listTable.getSelectedRows();
		final long currentInternalRow = masterDataSet.getInternalRow();
		// Internal row ids are collected only for multi-row selections; with one or no selected
		// row the array stays null and the single-row branch works on the current row.
		final long[] selectedInternalRows = selectedRows.length > 1 ? new long[selectedRows.length]
				: null;

		worker.setWorker(new WireWorker.Worker() {
			@SuppressWarnings("unchecked")
			public Object work() throws Throwable {
				// The method name comes from the action's class; for example an UnassessAction
				// leads to SellerSalesPlan.unassess(key, records, message), so one reflective path
				// serves all nine actions.
				String methodName = "";

				if (action instanceof ConfirmAction) {
					methodName = "confirm";
				} else if (action instanceof RedoAction) {
					methodName = "redo";
				} else if (action instanceof CheckAction) {
					methodName = "check";
				} else if (action instanceof UncheckAction) {
					methodName = "uncheck";
				} else if (action instanceof AssessAction) {
					methodName = "assess";
				} else if (action instanceof UnassessAction) {
					methodName = "unassess";
				} else if (action instanceof SuspendAction) {
					methodName = "suspend";
				} else if (action instanceof ResumeAction) {
					methodName = "resume";
				} else if (action instanceof AbolishAction) {
					methodName = "abolish";
				}

				// The lookup needs each named method to take (Object, VariantHolder,
				// VariantHolder); a name with no such method makes getMethod throw before any
				// remote call.
				Method method = SellerSalesPlan.class.getMethod(methodName,
						new Class[] { Object.class, VariantHolder.class,
								VariantHolder.class });
				VariantHolder messageHolder = new VariantHolder();
				VariantHolder recordsHolder = new VariantHolder();
				// Each job creates a fresh remote stub bound to the default consumer session.
				SellerSalesPlan SellerSalesPlan = new RMIProxy(
						Consumer.getDefaultConsumer().getSession())
						.newStub(SellerSalesPlan.class);

				// For several rows, dataset events are suspended and masterLoading is set while
				// the loop moves across rows; the finally block restores the original row, the
				// flag and events even when a remote call fails.
				if (selectedInternalRows != null) {
					boolean ml = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					Object[] result = new Object[selectedInternalRows.length];
					try {
						for (int i = 0; i < selectedInternalRows.length; i++) {
							// Each selected index is turned into an internal row id here so the
							// hook can find the same rows again when it reloads them.
							masterDataSet.goToRow(selectedRows[i]);
							selectedInternalRows[i] = masterDataSet
									.getInternalRow();
							// The holder is reset for every row to a two-slot array: a record set
							// and a null second slot, except for assess and unassess, where both
							// slots get record sets.
							recordsHolder.value = new TransientRecordSet[] {
									new TransientRecordSet(), null };
							if (action instanceof AssessAction
									|| action instanceof UnassessAction) {
								recordsHolder.value = new RecordSet[] {
										new TransientRecordSet(),
										new TransientRecordSet() };
							}
							// A false return stops the loop at that row and raises the server
							// message as a RemoteException, so rows later in the selection are not
							// processed.
							if (!(Boolean) method.invoke(SellerSalesPlan,
									new Object[] { buildKey(), recordsHolder,
											messageHolder })) {
								throw new RemoteException((String) messageHolder.value);
							}

							// result[i] pairs with selectedInternalRows[i]; the hook relies on
							// this order.
							result[i] = recordsHolder.value;
						}

						return result;
					} finally {
						masterDataSet.goToInternalRow(currentInternalRow);
						masterLoading = ml;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					// Single-row path: the holder gets the same shapes and the resulting
					// record-set pair itself is returned for the hook.
					recordsHolder.value = new TransientRecordSet[] {
							new TransientRecordSet(), null };
					if (action instanceof AssessAction
							|| action instanceof UnassessAction) {
						recordsHolder.value = new RecordSet[] {
								new TransientRecordSet(),
								new TransientRecordSet() };
					}
					if ((Boolean) method.invoke(SellerSalesPlan, new Object[] {
							buildKey(), recordsHolder, messageHolder })) {
						return recordsHolder.value;
					} else {
						throw new RemoteException((String) messageHolder.value);
					}
				}
			}
		});
		// The hook receives either an Object[] of record-set pairs for multi-row work or a single
		// pair, and passes each pair to loadEntity for its row.
		worker.setHook(new WireWorker.Hook() {
			public void hook(Object result) {
				// Cleared first so this hook is not left on the shared worker for a later job.
				worker.setHook(null);

				if (selectedInternalRows != null) {
					boolean ml = masterLoading;
					masterLoading = true;
					masterDataSet.enableDataSetEvents(false);
					try {
						for (int i = 0; i < selectedInternalRows.length; i++) {
							// Each internal row is revisited before loadEntity, so the returned
							// records replace that plan's row; the original row is restored
							// afterwards.
							masterDataSet.goToInternalRow(selectedInternalRows[i]);
							loadEntity(((RecordSet[])((Object[])result)[i]));
						}
					} finally {
						masterDataSet.goToInternalRow(currentInternalRow);
						masterLoading = ml;
						masterDataSet.enableDataSetEvents(true);
					}
				} else {
					loadEntity(((RecordSet[])result));
				}

				// Action states are recomputed once the reloaded progress and flags are in the
				// rows.
				showStatus();
			}
		});
		worker.start();
	}

	@SuppressWarnings("unchecked")
	protected Object prepareData() throws Exception {
		// Plans are keyed by owner unit and plan number, detail rows by seller.
		entityClass = SellerSalesPlan.class;
		keyColumns = new String[] { "UNIT_ID", "SSP_NUM" };
		detailKeyColumns.put(detailDataSet, new String[] { "SELLER_ID" });

		// Both code tables are fetched here and returned as a two-element array that prepared()
		// unpacks in the same order.
		RecordSet _booleans = SysCodeHelper.getRecordSet("BOOLEAN");
		RecordSet _sspProgs = SysCodeHelper.getRecordSet("SSP_PROG");

		// The plan-number field is registered together with the value for the SSP entry of the
		// DOC_NUMBER_EDITABLE parameter pattern table, read as a boolean through BoolStr.
		masterComponents.put(sspNumField,
				BoolStr.getBoolean(new PatternedCodeTable(SysParameterHelper
						.getValue("DOC_NUMBER_EDITABLE")).get(
						new String[] { "SSP" }, null)));

		try {
			// A parameter value of 7 sets defaultDays to 7; a missing or non-numeric value throws,
			// the exception is ignored and -1 remains.
			defaultDays = new Integer(SysParameterHelper.getValue("DEFAULT_DAYS_IN_DOC_FILTER"));
		} catch (Exception e) {
		}

		return new Object[] { _booleans, _sspProgs };
	}

	@SuppressWarnings("unchecked")
	protected void prepared(Object data) {
		Object[] result = (Object[]) data;

		DataSetHelper.loadFromRecordSet(effectiveCodes, (RecordSet) result[0]);
		DataSetHelper.loadFromRecordSet(progressCodes, (RecordSet) result[1]);

		// Both markers start hidden until showRowStatus evaluates a row.
		suspendedLabel.setVisible(false);
		cancelledLabel.setVisible(false);
	}

	protected void checkPrivileges() throws Exception {
		VariantHolder messageHolder = new VariantHolder();

		// Frame-wide privileges are checked with Global.UNKNOWN_ID rather than a shop; workflow
		// privileges are checked per shop in showRowStatus. The shared message holder is not read
		// here.
		canView = SysUserPaHelper.validate(null, "SELLER_SALES_PLAN_VIEW",
				Global.UNKNOWN_ID, messageHolder);
		canInsert = SysUserPaHelper.validate(null, "SELLER_SALES_PLAN_ADD",
				Global.UNKNOWN_ID, messageHolder);
		canModify = SysUserPaHelper.validate(null, "SELLER_SALES_PLAN_MODIFY",
				Global.UNKNOWN_ID, messageHolder);
		canDelete = SysUserPaHelper.validate(null, "SELLER_SALES_PLAN_DELETE",
				Global.UNKNOWN_ID, messageHolder);
	}

	protected void showStatus() {
		super.showStatus();

		// Nothing more happens while a new row is being edited or while rows exist; only an empty
		// list with no pending insert disables all nine workflow actions here.
		if (masterDataSet.isEditingNewRow() || !masterDataSet.isEmpty()) {
			return;
		}

		confirmAction.setEnabled(false);
		redoAction.setEnabled(false);
		checkAction.setEnabled(false);
		uncheckAction.setEnabled(false);
		assessAction.setEnabled(false);
		unassessAction.setEnabled(false);
		suspendAction.setEnabled(false);
		resumeAction.setEnabled(false);
		abolishAction.setEnabled(false);
	}

	protected boolean canModifyRow() {
		// Editing is allowed only in progress PG on a row neither suspended nor cancelled;
		// canDeleteRow below also accepts CN.
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		return progress.equals("PG") && !suspended && !cancelled;
	}

	protected boolean canDeleteRow() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		return (progress.equals("PG") || progress.equals("CN")) && !suspended
				&& !cancelled;
	}

	protected void showRowStatus() {
		String progress = masterDataSet.getString("PROGRESS");
		boolean suspended = BoolStr.getBoolean(masterDataSet
				.getString("SUSPENDED"));
		boolean cancelled = BoolStr.getBoolean(masterDataSet
				.getString("CANCELLED"));

		// The markers follow the current row only, also when several rows are selected.
		suspendedLabel.setVisible(suspended);
		cancelledLabel.setVisible(cancelled);

		boolean confirmEnabled = false;
		boolean redoEnabled = false;
		boolean checkEnabled = false;
		boolean uncheckEnabled = false;
		boolean assessEnabled = false;
		boolean unassessEnabled = false;
		boolean suspendEnabled = false;
		boolean resumeEnabled = false;
		boolean abolishEnabled = false;

		// With unsaved changes every action ends up disabled, because all nine flags keep their
		// false start value.
		if (!isModified()) {
			// Privileges are checked against the current row's SHOP_ID, in the multi-row loop as
			// well.
			BigDecimal shopId = masterDataSet.getBigDecimal("SHOP_ID");
			VariantHolder messageHolder = new VariantHolder();

			if (listTable.getSelectedRowCount() > 1) {
				boolean masterLoading = this.masterLoading;
				this.masterLoading = true;
				masterDataSet.enableDataSetEvents(false);
				// The current row index is saved so the finally block can put the cursor back
				// after the loop walks the selection with events off.
				int currentRow = masterDataSet.getRow();
				try {
					int[] selectedRows = listTable.getSelectedRows();
					confirmEnabled = true;
					redoEnabled = true;
					checkEnabled = true;
					uncheckEnabled = true;
					assessEnabled = true;
					unassessEnabled = true;
					suspendEnabled = true;
					resumeEnabled = true;
					abolishEnabled = true;

					// An action stays enabled only if it applies to every selected row.
					for (int row : selectedRows) {
						masterDataSet.goToRow(row);
						progress = masterDataSet.getString("PROGRESS");
						suspended = BoolStr.getBoolean(masterDataSet
								.getString("SUSPENDED"));
						cancelled = BoolStr.getBoolean(masterDataSet
								.getString("CANCELLED"));

						confirmEnabled &= progress.equals("PG") && !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"SELLER_SALES_PLAN_CONFIRM", shopId,
										messageHolder);
						redoEnabled &= progress.equals("CN") && !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"SELLER_SALES_PLAN_REDO", shopId,
										messageHolder);
						checkEnabled &= progress.equals("CN") && !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"SELLER_SALES_PLAN_CHECK", shopId,
										messageHolder);
						uncheckEnabled &= progress.equals("CK") && !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"SELLER_SALES_PLAN_UNCHECK", shopId,
										messageHolder);
						assessEnabled &= progress.equals("CK") && !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"SELLER_SALES_PLAN_CALCULATE", shopId,
										messageHolder);
						unassessEnabled &= progress.equals("AD") && !suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"SELLER_SALES_PLAN_UNCALCULATE", shopId,
										messageHolder);
						suspendEnabled &= !suspended
								&& !cancelled
								&& !progress.equals("AD")
								&& SysUserPaHelper.validate(null,
										"SELLER_SALES_PLAN_SUSPEND", shopId,
										messageHolder);
						resumeEnabled &= suspended
								&& !cancelled
								&& SysUserPaHelper.validate(null,
										"SELLER_SALES_PLAN_RESUME", shopId,
										messageHolder);
						abolishEnabled &= !suspended
								&& !cancelled
								&& (progress.equals("PG")
										|| progress.equals("CN") || progress
										.equals("CK"))
								&& SysUserPaHelper.validate(null,
										"SELLER_SALES_PLAN_ABOLISH", shopId,
										messageHolder);
					}
				} finally {
					masterDataSet.goToRow(currentRow);
					masterDataSet.enableDataSetEvents(true);
					this.masterLoading = masterLoading;
				}
			} else {
				// Single-row rules: confirm needs PG, redo and check need CN, uncheck and assess
				// need CK, unassess needs AD, suspend any progress but AD, resume a suspended row,
				// abolish PG, CN or CK; every action needs a row that is not cancelled, all but
				// resume one that is not suspended, and each its own privilege for the shop.
				confirmEnabled = progress.equals("PG") && !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"SELLER_SALES_PLAN_CONFIRM", shopId,
								messageHolder);
				redoEnabled = progress.equals("CN") && !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"SELLER_SALES_PLAN_REDO", shopId, messageHolder);
				checkEnabled = progress.equals("CN") && !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"SELLER_SALES_PLAN_CHECK", shopId,
								messageHolder);
				uncheckEnabled = progress.equals("CK") && !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"SELLER_SALES_PLAN_UNCHECK", shopId,
								messageHolder);
				assessEnabled = progress.equals("CK") && !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"SELLER_SALES_PLAN_CALCULATE", shopId,
								messageHolder);
				unassessEnabled = progress.equals("AD") && !suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"SELLER_SALES_PLAN_UNCALCULATE", shopId,
								messageHolder);
				suspendEnabled = !suspended
						&& !cancelled
						&& !progress.equals("AD")
						&& SysUserPaHelper.validate(null,
								"SELLER_SALES_PLAN_SUSPEND", shopId,
								messageHolder);
				resumeEnabled = suspended
						&& !cancelled
						&& SysUserPaHelper.validate(null,
								"SELLER_SALES_PLAN_RESUME", shopId,
								messageHolder);
				abolishEnabled = !suspended
						&& !cancelled
						&& (progress.equals("PG") || progress.equals("CN") || progress
								.equals("CK"))
						&& SysUserPaHelper.validate(null,
								"SELLER_SALES_PLAN_ABOLISH", shopId,
								messageHolder);
			}
		}

		// Each action is first set to the opposite value: AbstractAction fires an enabled property
		// change only when the value changes, so the toggle makes bound menu items receive an
		// event even when the final state equals the old one.
		confirmAction.setEnabled(!confirmEnabled);
		confirmAction.setEnabled(confirmEnabled);
		redoAction.setEnabled(!redoEnabled);
		redoAction.setEnabled(redoEnabled);
		checkAction.setEnabled(!checkEnabled);
		checkAction.setEnabled(checkEnabled);
		uncheckAction.setEnabled(!uncheckEnabled);
		uncheckAction.setEnabled(uncheckEnabled);
		assessAction.setEnabled(!assessEnabled);
		assessAction.setEnabled(assessEnabled);
		unassessAction.setEnabled(!unassessEnabled);
		unassessAction.setEnabled(unassessEnabled);
		suspendAction.setEnabled(!suspendEnabled);
		suspendAction.setEnabled(suspendEnabled);
		resumeAction.setEnabled(!resumeEnabled);
		resumeAction.setEnabled(resumeEnabled);
		abolishAction.setEnabled(!abolishEnabled);
		abolishAction.setEnabled(abolishEnabled);
	}

	protected void initializeFilter(DataSet filterDataSet) {
		// With defaultDays 7, TO_DATE becomes today and the calendar moves back 6 days for
		// FROM_DATE, a seven-day window that counts today; each date is set only when the filter
		// has that column.
		if (defaultDays > 0) {
			Calendar calendar = Calendar.getInstance();
			String columnName = "DOC_DATE#TO_DATE";
			if (filterDataSet.hasColumn(columnName) != null) {
				filterDataSet.setDate(columnName, new Date(calendar.getTimeInMillis()));
			}
			columnName = "DOC_DATE#FROM_DATE";
			if (filterDataSet.hasColumn(columnName) != null) {
				calendar.add(Calendar.DATE, -(defaultDays-1));
				filterDataSet.setDate(columnName, new Date(calendar.getTimeInMillis()));
			}
		}
	}

	protected void prepareReport() {
		VariantHolder messageHolder = new VariantHolder();

		// The print of this plan is registered under SSP with its unit and number; a refusal stops
		// report preparation with the server message as a RuntimeException.
		if (!DocPrintHelper.register("SSP", masterDataSet
				.getBigDecimal("UNIT_ID"), masterDataSet.getString("SSP_NUM"),
				messageHolder)) {
			throw new RuntimeException((String) messageHolder.value);
		}
	}

	protected Object buildReportDataSource(String printObjectCode) {
		// detailIndex in the report properties counts from 1, so a value of 1 selects
		// detailDataSets.get(0); a missing or non-numeric property makes parseInt throw.
		return detailDataSets.get(Integer.parseInt(ReportBuilder.getProperty(
				"SSP", printObjectCode, "detailIndex")) - 1);
	}

	protected void validateMaster(ReadWriteRow currentRow,
			ReadRow masterChangeDetail) throws Exception {
		// Checks run in the order shop, from date, to date, so each call reports only the first
		// missing field.
		if (currentRow.getString("SHOP_NUM").length() == 0) {
			throw new ColumnRequiredException(currentRow.getColumn("SHOP_NUM"),
					shopNameField);
		}

		if (currentRow.isNull("FROM_DATE")) {
			// Focus moves to the picker before throwing so the user lands on the empty date.
			fromDatePicker.requestFocusInWindow();
			throw new ColumnRequiredException(currentRow.getColumn("FROM_DATE"),
					fromDatePicker);
		}

		if (currentRow.isNull("TO_DATE")) {
			toDatePicker.requestFocusInWindow();
			throw new ColumnRequiredException(currentRow.getColumn("TO_DATE"),
					toDatePicker);
		}
	}

	protected void validateDetail(DataSet slaveDataSet,
			ReadWriteRow currentRow, ReadRow masterChangeDetail)
			throws Exception {
		// Only rows of detailDataSet are checked: a blank seller, then a null QTY, then a null VAL
		// is rejected, first bringing the detail tab to the front if basic info or remarks is
		// showing.
		if (slaveDataSet == detailDataSet) {
			if (currentRow.getString("SELLER_NUM").length() == 0) {
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}

				throw new ColumnRequiredException(currentRow
						.getColumn("SELLER_NUM"), detailTable);
			}
			
			if(currentRow.isNull("QTY")){
				
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(currentRow
						.getColumn("QTY"), detailTable);
				
			}
			
			if(currentRow.isNull("VAL")){
				
				if (detailPane.getSelectedComponent() != detailPanel) {
					detailPane.setSelectedComponent(detailPanel);
				}
				throw new ColumnRequiredException(currentRow
						.getColumn("VAL"), detailTable);
				
			}
		}
	}

	protected void prepareConditions() {
		// The SHOP_NUM, OPR_NUM, CHKR_NUM and ASSR_NUM conditions get a picker that supplies one
		// number as a String or several as a String array, and reports false when nothing is
		// picked.
		ConditionItemsHelper.bindPicker(conditionItems,
				new String[] { "SHOP_NUM", "OPR_NUM", "CHKR_NUM", "ASSR_NUM" },
				new ConditionValuePickable() {
					public boolean pick(ConditionItem conditionItem,
							VariantHolder<Object> valueHolder) {
						Object value = null;
						String name = conditionItem.name;
						// Pickers are scoped by the session's OWNER_ID, not by any plan row.
						BigDecimal unitId = (BigDecimal) Consumer
								.getDefaultConsumer().getEnv("OWNER_ID");

						if (name.equals("OPR_NUM")
								|| name.equals("ASSR_NUM")
								|| name.equals("CHKR_NUM")) {
							RecordSet recordSet;
							if ((recordSet = SysOwnerPersonnelSelectDialog
									.select(SellerSalesPlanFrame.this, unitId, "US", null, true, true)) != null) {
								int size = recordSet.recordCount();
								// Picking three people yields a three-element array of PRSNL_NUM
								// values; picking one yields the plain string.
								if (size > 1) {
									String[] nums = new String[size];
									for (int i = 0; i < size; i++) {
										nums[i] = recordSet.getRecord(i)
												.getField("PRSNL_NUM")
												.getString();
									}
									value = nums;
								} else {
									value = recordSet.getRecord(0)
											.getField("PRSNL_NUM").getString();
								}
							}
						} else if (name.equals("SHOP_NUM")) {
							RecordSet recordSet;
							if ((recordSet = SysOwnerUnitSelectDialog
									.select(SellerSalesPlanFrame.this, unitId,
											"SH", null,
											true, true)) != null) {
								int size = recordSet.recordCount();
								if (size > 1) {
									String[] nums = new String[size];
									for (int i = 0; i < size; i++) {
										nums[i] = recordSet.getRecord(i)
												.getField("UNIT_NUM")
												.getString();
									}
									value = nums;
								} else {
									value = recordSet.getRecord(0).getField(
											"UNIT_NUM").getString();
								}
							}
						}

						// The holder is written only when something was picked, so a cancelled
						// picker leaves it untouched.
						if (value != null) {
							valueHolder.value = value;
						}

						return value != null;
					}
				});
	}

	private class MasterDataSetEditListener extends EditAdapter {
		/**
		 * New plan rows take UNIT_ID, UNIT_CODE and UNIT_NAME from the session's OWNER_ID,
		 * OWNER_CODE and OWNER_NAME values; the shop lookup and picker later read that UNIT_ID.
		 */
		public void inserted(DataSet dataSet) {
			dataSet.setBigDecimal("UNIT_ID", (BigDecimal) Consumer
					.getDefaultConsumer().getEnv("OWNER_ID"));
			dataSet.setString("UNIT_CODE", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_CODE"));
			dataSet.setString("UNIT_NAME", (String) Consumer
					.getDefaultConsumer().getEnv("OWNER_NAME"));
		}
	}

	/**
	 * Employee record shared between the seller picker and the seller-number validator, with the
	 * same handoff as shopRecord but matched on EMPL_NUM.
	 */
	private Record sellerRecord;

	private class DetailDataSetSellerNumColumnChangeListener extends ColumnChangeAdapter {
		public void validate(DataSet dataSet, Column column, Variant value) {
			// Without a shop on the plan the message is shown and the method returns before any
			// lookup, so SELLER_ID and SELLER_NAME keep their values.
			if (masterDataSet.isNull("SHOP_ID")) {
				JOptionPane.showMessageDialog(
						SellerSalesPlanFrame.this,
						MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"), DataModel
								.getDefault().getCaption("SHOP")));
				return;
			}

			if (value.getString().length() == 0) {
				value.setNull(Variant.ASSIGNED_NULL);
				dataSet.setAssignedNull("SELLER_ID");
				dataSet.setAssignedNull("SELLER_NAME");
			} else {
				try {
					// ShopSeller.get resolves the typed number within the plan's SHOP_ID unless
					// the picker already supplied a record with that same EMPL_NUM.
					if (sellerRecord == null
							|| !sellerRecord.getField("EMPL_NUM").getString()
									.equals(value.getString())) {
						ShopSeller shopSeller = new RMIProxy(
								Consumer.getDefaultConsumer().getSession())
								.newStub(ShopSeller.class);
						VariantHolder recordsHolder = new VariantHolder();
						recordsHolder.value = new TransientRecordSet();
						VariantHolder messageHolder = new VariantHolder();

						if (shopSeller.get(masterDataSet
								.getBigDecimal("SHOP_ID"),
								value.getString(), recordsHolder, messageHolder)) {
							sellerRecord = ((RecordSet) recordsHolder.value)
									.getRecord(0);
						} else {
							throw new Exception((String) messageHolder.value);
						}
					}

					// The record's EMPL_ID and EMPL_NAME fill SELLER_ID and SELLER_NAME.
					dataSet.setBigDecimal("SELLER_ID", sellerRecord.getField(
							"EMPL_ID").getNumber());
					dataSet.setString("SELLER_NAME", sellerRecord.getField(
							"EMPL_NAME").getString());
				} catch (Exception e) {
					// Lookup failures reject the value as INVALID_VALUE with the server message.
					throw new DataAwareException(DataAwareException.INVALID_VALUE,
							e.getMessage(), column, listTable);
				}
			}

			// Cleared after both the empty case and a successful lookup, so the next edit starts
			// without a parked record.
			sellerRecord = null;
		}
	}

	private class DetailDataSetSellerNumColumnCustomEditListener implements
			ColumnCustomEditListener {
		public Variant customEdit(DataSet dataSet, Column column) {
			// The same shop precondition applies before the picker opens; without a shop the
			// method returns null and offers no value.
			if (masterDataSet.isNull("SHOP_ID")) {
				JOptionPane.showMessageDialog(
						SellerSalesPlanFrame.this,
						MessageFormat.format(DataModel.getDefault().getSentence(
								"MSG_FIELD_IS_REQUIRED"), DataModel
								.getDefault().getCaption("SHOP")));
				return null;
			}

			RecordSet recordSet;
			if ((recordSet = ShopEmployeeSelectDialog.select(SellerSalesPlanFrame.this,
					null, masterDataSet.getBigDecimal("SHOP_ID"), null, false, true)) != null) {
				// The first chosen employee becomes sellerRecord and its EMPL_NUM the cell value,
				// so when the change listener validates that value it finds the matching record
				// and skips the remote lookup.
				sellerRecord = recordSet.getRecord(0);
				Variant var = new Variant(Variant.STRING);

				var.setString(sellerRecord.getField("EMPL_NUM").getString());

				return var;
			}

			return null;
		}
	}
}
