package com.jalratro.crosslink.sales.order.client;

import com.borland.dbswing.JdbButton;
import com.borland.dbswing.JdbComboBox;
import com.borland.dbswing.JdbLabel;
import com.borland.dbswing.JdbTable;
import com.borland.dbswing.JdbTextArea;
import com.borland.dbswing.JdbTextField;
import com.borland.dbswing.TableScrollPane;
import com.borland.dx.dataset.AggDescriptor;
import com.borland.dx.dataset.Column;
import com.borland.dx.dataset.MaxAggOperator;
import com.borland.dx.dataset.PickListDescriptor;
import com.borland.dx.dataset.StorageDataSet;
import com.borland.dx.dataset.SumAggOperator;
import com.borland.dx.dataset.TdDataSet;
import com.jalratro.crosslink.assistant.client.ProductBxiInputPanel;
import com.jalratro.crosslink.assistant.client.ProductInputPanel;
import com.jalratro.crosslink.assistant.client.PssInfoPanel;
import com.jalratro.econnect.DataModel;
import com.jalratro.econnect.util.StringUtilities;
import com.jalratro.workbench.framebase.MasterDetailFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;
import java.text.MessageFormat;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

/**
 * Master-detail form for one note: a master record, a detail grid of product lines, and a box-item
 * grid edited through a TdDataSet view. All columns, panels, tabs and menu items are built in
 * buildComponents().
 */
public class VenderComplimentaryNoteFrame extends MasterDetailFrame {

	private JdbTextField ttlRcvBoxField;

	private JLabel ttlRcvBoxLabel;

	private JdbTextField ttlDelivValField;

	private JdbTextField ttlDelivBoxField;

	private JLabel ttlDelivBoxLabel;

	private JdbTextField totalDelivValueField;

	private JLabel ttlRcvValLabel;

	private JdbTextField ttlRcvQtyField;

	private JLabel ttlRcvQtyLabel;

	private JdbTextField ttlDelivQtyField;

	private JLabel ttlDelivQtyLabel;

	private JLabel ttlDelivValLabel;

	private JdbTextField ttlValField;

	private JdbTextField ttlBoxField;

	private JLabel ttlBoxCaptionLabel;

	private JdbTextField ttlQtyField;

	private JLabel ttlQtyLabel;

	private JPanel basicFillerPanel;

	private JLabel totalValLabel;

	private JPanel delivAddrPanel;

	private JdbButton delivAddrButton;

	private JdbTextField delivAddrField;

	private JLabel delivAddrLabel;

	private JdbTextField delivPstdField;

	private JLabel delivPstdLabel;

	private JdbComboBox delivMthdCombo;

	private JLabel delivMthdLabel;

	private JLabel delivPvnLabel;

	private JdbTextField delivPvnField;

	private JLabel delivCtyLabel;

	private JdbTextField delivCtyField;

	private JLabel delivDistLabel;

	private JdbTextField delivDistField;

	private JLabel rcvrNameLabel;

	private JdbTextField rcvrNameField;

	private JLabel rcvrTelNumLabel;

	private JdbTextField rcvrTelNumField;

	private JdbComboBox drDiffJgdCombo;

	private JLabel drDiffJgdLabel;

	private JdbTextField vdrFsclUnitNameField;

	private JLabel vdrFsclUnitNameLabel;

	private JdbTextField vdrFsclUnitCodeField;

	private JLabel vdrFsclUnitCodeLabel;

	private JdbTextField vdeFsclUnitNameField;

	private JLabel vdeFsclUnitNameLabel;

	private JdbTextField vdeFsclUnitCodeField;

	private JLabel vdeFsclUnitCodeLabel;

	private JPanel basicInfoPanel;

	private JdbTextField cprAutoChkDescField;

	private JLabel cprAutoChkLabel;

	private JdbTextField cprAutoGenDescField;

	private JLabel cprAutoGenLabel;

	private JdbLabel bxiTtlBoxValue;

	private JLabel bxiTtlBoxLabel;

	private JLabel lineCountValLabel;

	private JLabel lineCountLabel;

	private JPanel bxiCountPanel;

	private JPanel bxiTotalsPanel;

	private JPanel bxiSouthPanel;

	private JdbTable bxiTable;

	private TableScrollPane bxiTableScrollPane;

	private JButton bxiClearButton;

	private JButton bxiDeleteButton;

	private JButton bxiNewButton;

	private JButton batchLineButton;

	private JToolBar bxiToolBar;

	private JPanel bxiPanel;

	private JdbComboBox bxiEnabledCombo;

	private JLabel bxiEnabledLabel;

	private JdbTextField vendeeNameField;

	private JLabel vendeeNameLabel;

	private JdbButton vendeeNumButton;

	private JdbTextField vendeeNumField;

	private JPanel lookupPanel;

	private JLabel vendeeNumLabel;

	private JdbTextField cpnNumField;

	private JLabel cpnNumLabel2;

	private JdbLabel chkrNameLabel;

	private JdbLabel oprCodeLabel;

	private JPanel footerOprPanel;

	private JPanel statusPanel;

	private JdbLabel progressDescLabel;

	private JLabel cancelledLabel;

	private JLabel statusLabel;

	private JMenuItem abolishMenuItem;

	private JMenuItem resumeMenuItem;

	private JMenuItem suspendMenuItem;

	private JMenuItem uncheckMenuItem;

	private JMenuItem checkMenuItem2;

	private JMenuItem redoMenuItem2;

	private JMenuItem confirmMenuItem2;

	private JButton detailToolButton;

	private ProductInputPanel productInputPanel;

	private PssInfoPanel pssInfoPanel;

	private JPanel detailFooterNorthPanel;

	private JdbTextArea descArea;

	private JScrollPane descScrollPane;

	private JPanel descPanel;

	private ProductBxiInputPanel bxiInputPanel;

	private JCheckBox spreadCheckBox;

	private JCheckBox detailAssisInputCheckBox;

	private JCheckBox detailAssisInfoCheckBox;

	private JPanel bxiNorthPanel;

	private JCheckBox bxiAssisInputCheckBox;

	private JLabel chkrLabel;

	private JdbLabel oprNameLabel;

	private JLabel oprLabel;

	private JdbLabel valSumLabel;

	private JLabel detailTtlValLabel;

	private JdbLabel qtySumLabel;

	private JLabel detailTtlQtyLabel;

	private JdbComboBox cprTypeCombo;

	private JLabel cprTypeLabel;

	private JdbTextField docDateField;

	private JLabel docDateLabel;

	private JdbTextField noteNoField;

	private JLabel cpnNumLabel;

	private JPanel otherInfoPanel;

	private JPanel sidePanel;

	private JdbTextField chkTimeField;

	private JLabel chkTimeLabel;

	private JdbTextField opTimeField;

	private JLabel opTimeLabel;

	private JLabel cpeGenLabel;

	private JdbTextField cpeGenDescField;

	private JdbTextField cpeAutoChkDescField;

	private JLabel cpeAutoChkLabel;

	private JdbTextField cpeAutoGenDescField;

	private JLabel cpeAutoGenLabel;

	private JPanel otherFillerPanel;

	private JdbTextField vdeInvdDescField;

	private JLabel vdeInvdLabel;

	private JdbTextField rcvWarehNameField;

	private JLabel rcvWarehNameLabel;

	private JdbButton rcvWarehNumButton;

	private JdbTextField rcvWarehNumField;

	private JPanel rcvWarehPanel;

	private JLabel rcvWarehNumLabel;

	private JdbTextField delivWarehNameField;

	private JLabel delivWarehNameLabel;

	private JdbButton delivWarehNumButton;

	private JdbTextField delivWarehField;

	private JPanel delivWarehNumPanel;

	private JLabel delivWarehLabel;

	private JPanel footPanel;

	private JdbLabel footValValueLabel;

	private JLabel footCaption;

	private JdbLabel footQtyValueLabel;

	private JLabel footQtyLabel;

	private JLabel bxiTtlQtyLabel;

	private JdbLabel bxiTtlQtyValue;

	private JLabel bxiTtlValLabel;

	private JdbLabel bxiTtlValValue;

	private StorageDataSet specDataSet;

	private StorageDataSet colorDataSet;

	private StorageDataSet progressDataSet;

	private StorageDataSet drDiffJgdDataSet;

	private StorageDataSet codeDataSet;

	private StorageDataSet cprTypeDataSet;

	private StorageDataSet codeSet;

	private StorageDataSet auditSet;

	private TdDataSet bxiTdDataSet;

	private TdDataSet detailTdDataSet;

	private StorageDataSet editionDataSet;

	private StorageDataSet satDataSet;

	private ConfirmAction confirmAction = new ConfirmAction();

	private RedoAction redoAction = new RedoAction();

	private JPanel controlInfoPanel;

	/**
	 * Builds every data set column and control. Column lists must be complete and open() called
	 * before controls are bound, because each control refers to its column by name.
	 */
	private void buildComponents() throws Exception {

		// Lookup data sets for the pick lists
		codeSet = new StorageDataSet();
		
		cprTypeDataSet = new StorageDataSet();

		codeDataSet = new StorageDataSet();

		drDiffJgdDataSet = new StorageDataSet();
		
		progressDataSet = new StorageDataSet();
		
		editionDataSet = new StorageDataSet();
		
		satDataSet = new StorageDataSet();

		// Create master data set columns
		Column column_1 = new Column();
		// Hidden id columns carry the key values, and a visible code or name column next to them
		// shows what the user sees.
		column_1.setVisible(0);
		column_1.setModel("CPR.UNIT_ID");

		Column column_2 = new Column();
		column_2.setVisible(0);
		column_2.setModel("SYS_UNIT.UNIT_CODE");

		Column column_3 = new Column();
		column_3.setVisible(0);
		column_3.setModel("SYS_UNIT.UNIT_NAME");

		Column column_1_ = new Column();
		column_1_.setModel("CPR.CPR_NUM");

		Column column_4 = new Column();
		column_4.setModel("CPN.DOC_DATE");

		Column column_5 = new Column();
		// Changing the type code fires a listener, so any dependent fields follow the type the
		// user picks.
		column_5
				.addColumnChangeListener(new MasterDataSetSlcTypeColumnChangeListener());
		column_5.setVisible(0);
		column_5.setModel("CPR.CPR_TYPE");

		Column column_6 = new Column();
		// Pick list: the CPR_TYPE in cprTypeDataSet is matched to this row's CPR_TYPE, and its
		// DESCRIPTION is shown. The final true makes the lookup enforce that the value exists in
		// the lookup set.
		column_6.setPickList(new PickListDescriptor(cprTypeDataSet,
				new String[] { "CPR_TYPE" }, new String[] {
						"DESCRIPTION" },
				new String[] { "CPR_TYPE" },
				"DESCRIPTION", true));
		column_6.setModel("CPR_TYPE.CPR_TYPE_DESC");

		Column column_7 = new Column();
		column_7.setVisible(0);
		column_7.setModel("CPN.CPN_TYPE");
		
		Column column_2_ = new Column();
		column_2_.setModel("CPN.CPN_NUM");
		
		Column column_0_ = new Column();
		column_0_.setVisible(0);
		column_0_.setModel("CPN.VENDEE_ID");

		Column column_3_ = new Column();
		// Custom-editable: the lookup button and the custom-edit listener open a selector. The
		// change listener then fills VENDEE_ID and VENDEE_NAME from the chosen number.
		column_3_.setCustomEditable(true);
		column_3_.setModel("VENDEE.VENDEE_NUM");
		column_3_
				.addColumnCustomEditListener(new MasterDataSetVendeeNumColumnCustomEditListener());
		column_3_
				.addColumnChangeListener(new MasterDataSetVendeeNumColumnChangeListener());

		Column column_4_ = new Column();
		column_4_.setModel("VENDEE.VENDEE_NAME");

		Column column_8 = new Column();
		column_8.setVisible(0);
		column_8.setModel("CPN.VDE_FSCL_UNIT_ID");

		Column column_9 = new Column();
		column_9.setCustomEditable(true);
		column_9.setModel("VDE_FSCL_UNIT.VDE_FSCL_UNIT_CODE");

		Column column_10 = new Column();
		column_10.setModel("VDE_FSCL_UNIT.VDE_FSCL_UNIT_NAME");

		Column column_1_0_ = new Column();
		column_1_0_.setVisible(0);
		column_1_0_.setModel("CPN.VDR_INVD");

		Column column_11 = new Column();
		column_11.setVisible(0);
		column_11.setModel("CPN.VDE_INVD");

		Column column_12 = new Column();
		// codeDataSet is shared by many pick lists. Each one maps the same CODE key onto a
		// different code column of this row, so one set must hold every code those columns can
		// take.
		column_12.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] {
						"VDE_INVD" },
				"DESCRIPTION", true));
		column_12.setModel("SYS_CODE_DESC.VDE_INVD_DESC");

		Column column_1_9_ = new Column();
		column_1_9_.setVisible(0);
		column_1_9_.setModel("CPN.RCV_WAREH_ID");

		Column column_1_1_ = new Column();
		column_1_1_.setCustomEditable(true);
		column_1_1_
				.addColumnCustomEditListener(new MasterDataSetRcvWarehNumColumnCustomEditListener());
		column_1_1_
				.addColumnChangeListener(new MasterDataSetRcvWarehNumColumnChangeListener());
		column_1_1_.setModel("RCV_WAREH.RCV_WAREH_NUM");

		Column column_1_1_1 = new Column();
		column_1_1_1.setModel("RCV_WAREH.RCV_WAREH_NAME");

		Column column_1_2_ = new Column();
		column_1_2_.setVisible(0);
		column_1_2_.setModel("CPN.CPE_AUTO_GEN");

		Column column_1_2_1 = new Column();
		column_1_2_1.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] {
						"CPE_AUTO_GEN" },
				"DESCRIPTION", true));
		column_1_2_1.setModel("SYS_CODE_DESC.CPE_AUTO_GEN_DESC");

		Column column_1_3_ = new Column();
		column_1_3_.setVisible(0);
		column_1_3_.setModel("CPN.CPE_AUTO_CHK");

		Column column_1_4_ = new Column();
		column_1_4_.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] {
						"CPE_AUTO_CHK" },
				"DESCRIPTION", true));
		// Calc type 3 is the lookup kind, so this description is resolved through the pick list
		// and is not stored.
		column_1_4_.setCalcType(3);
		column_1_4_.setModel("SYS_CODE_DESC.CPE_AUTO_CHK_DESC");

		Column column_1_5_ = new Column();
		column_1_5_.setVisible(0);
		column_1_5_.setModel("CPN.CPE_GEN");

		Column column_1_6_ = new Column();
		column_1_6_
				.setPickList(new PickListDescriptor(codeDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "CPE_GEN" },
						"DESCRIPTION", true));
		column_1_6_.setCalcType(3);
		column_1_6_.setModel("SYS_CODE_DESC.CPE_GEN_DESC");

		Column column_1_6_1 = new Column();
		column_1_6_1.setVisible(0);
		column_1_6_1.setModel("CPN.VDR_FSCL_UNIT_ID");

		Column column_1_6_2 = new Column();
		column_1_6_2.setCustomEditable(true);
		column_1_6_2.setModel("VDR_FSCL_UNIT.VDR_FSCL_UNIT_CODE");

		Column column_1_7_ = new Column();
		column_1_7_.setModel("VDR_FSCL_UNIT.VDR_FSCL_UNIT_NAME");

		Column column_1_8_ = new Column();
		column_1_8_.setVisible(0);
		column_1_8_.setModel("CPN.DELIV_WAREH_ID");

		Column column_1_9_1 = new Column();
		column_1_9_1.setCustomEditable(true);
		column_1_9_1
				.addColumnCustomEditListener(new MasterDataSetDelivWarehNumColumnCustomEditListener());
		column_1_9_1
				.addColumnChangeListener(new MasterDataSetDelivWarehNumColumnChangeListener());
		column_1_9_1.setModel("DELIV_WAREH.DELIV_WAREH_NUM");

		Column column_2_0_ = new Column();
		column_2_0_.setModel("DELIV_WAREH.DELIV_WAREH_NAME");

		Column column_1_7 = new Column();
		column_1_7.setVisible(0);
		column_1_7.setModel("CPN.CPR_AUTO_GEN");

		Column column_1_8 = new Column();
		column_1_8.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] {
						"CPR_AUTO_GEN" },
				"DESCRIPTION", true));
		column_1_8.setModel("SYS_CODE_DESC.CPR_AUTO_GEN_DESC");

		Column column_1_9 = new Column();
		column_1_9.setVisible(0);
		column_1_9.setModel("CPN.CPR_AUTO_CHK");

		Column column_0_0_ = new Column();
		column_0_0_.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] {
						"CPR_AUTO_CHK" },
				"DESCRIPTION", true));
		column_0_0_.setModel("SYS_CODE_DESC.CPR_AUTO_CHK_DESC");

		Column column_1_0_1 = new Column();
		column_1_0_1.setVisible(0);
		column_1_0_1.setModel("CPN.DR_DIFF_JGD");

		Column column_1_1_2 = new Column();
		// Uses its own lookup set instead of codeDataSet, so its codes are kept apart from the
		// shared ones.
		column_1_1_2.setPickList(new PickListDescriptor(drDiffJgdDataSet,
				new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] {
						"DR_DIFF_JGD" },
				"DESCRIPTION", true));
		column_1_1_2.setModel("SYS_CODE_DESC.DR_DIFF_JGD_DESC");

		Column column_1_2_2 = new Column();
		column_1_2_2.setVisible(0);
		column_1_2_2.setModel("CPN.DELIV_MTHD");

		Column column_1_3_2 = new Column();
		// codeSet is separate from codeDataSet. Delivery-method codes come only from codeSet.
		column_1_3_2.setPickList(new PickListDescriptor(codeSet,
				new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] {
						"DELIV_MTHD" },
				"DESCRIPTION", true));
		column_1_3_2.setModel("SYS_CODE_DESC.DELIV_MTHD_DESC");

		Column column_1_4_2 = new Column();
		column_1_4_2.setModel("CPN.DELIV_PSTD");

		Column column_1_5_2 = new Column();
		column_1_5_2.setModel("CPN.DELIV_PVN");

		Column column_1_6_3 = new Column();
		column_1_6_3.setModel("CPN.DELIV_CTY");

		Column column_1_7_2 = new Column();
		column_1_7_2.setModel("CPN.DELIV_DIST");

		Column column_1_8_2 = new Column();
		column_1_8_2.setModel("CPN.DELIV_ADDR");
		column_1_8_2.addColumnCustomEditListener(new MasterDataSetDelivAddrColumnCustomEditListener());

		Column column_1_9_2 = new Column();
		column_1_9_2.setModel("CPN.RCVR_NAME");

		Column column_1_9_3 = new Column();
		column_1_9_3.setModel("CPN.RCVR_TEL_NUM");

		Column column_2_0_2 = new Column();
		// Switching box-item mode on or off fires a listener. Box-item rows and totals depend on
		// this flag.
		column_2_0_2
				.addColumnChangeListener(new MasterDataSetBxiEnabledColumnChangeListener());
		column_2_0_2.setModel("CPN.BXI_ENABLED");

		Column column_2_1_ = new Column();
		column_2_1_
				.setPickList(new PickListDescriptor(codeDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "BXI_ENABLED" },
						"DESCRIPTION", true));
		column_2_1_.setModel("SYS_CODE_DESC.BXI_ENABLED_DESC");

		Column column_1_0_2 = new Column();
		column_1_0_2.setModel("CPN.TTL_QTY");

		Column column_2_2_ = new Column();
		column_2_2_.setModel("CPN.TTL_BOX");

		Column column_1_1_3 = new Column();
		column_1_1_3.setModel("CPN.TTL_VAL");

		Column column_1_2_3 = new Column();
		column_1_2_3.setModel("CPN.TTL_DELIV_QTY");

		Column column_1_3_3 = new Column();
		column_1_3_3.setModel("CPN.TTL_DELIV_BOX");

		Column column_1_4_3 = new Column();
		column_1_4_3.setModel("CPN.TTL_DELIV_VAL");

		Column column_1_5_3 = new Column();
		column_1_5_3.setModel("CPN.TTL_RCV_QTY");

		Column column_1_6_4 = new Column();
		column_1_6_4.setModel("CPN.TTL_RCV_BOX");

		Column column_1_7_3 = new Column();
		column_1_7_3.setModel("CPN.TTL_RCV_VAL");

		Column column_1_8_3 = new Column();
		column_1_8_3.setVisible(0);
		column_1_8_3.setModel("CPN.OPR_ID");

		Column column_1_9_4 = new Column();
		column_1_9_4.setModel("OPR.OPR_CODE");

		Column column_2_0_3 = new Column();
		column_2_0_3.setModel("OPR.OPR_NAME");

		Column column_5_ = new Column();
		column_5_.setModel("CPN.OP_TIME");

		Column column_1_1_4 = new Column();
		column_1_1_4.setVisible(0);
		column_1_1_4.setModel("CPR.CHKR_ID");

		Column column_1_2_4 = new Column();
		column_1_2_4.setModel("CHKR.CHKR_NUM");

		Column column_1_3_4 = new Column();
		column_1_3_4.setModel("CHKR.CHKR_NAME");

		Column column_8_ = new Column();
		column_8_.setModel("CPR.CHK_TIME");

		Column column_1_4_4 = new Column();
		column_1_4_4.setVisible(0);
		column_1_4_4.setModel("CPN.EFFECTIVE");

		Column column_1_5_4 = new Column();
		column_1_5_4
				.setPickList(new PickListDescriptor(codeDataSet,
						new String[] { "CODE" },
						new String[] { "DESCRIPTION" },
						new String[] { "EFFECTIVE" },
						"DESCRIPTION", true));
		column_1_5_4.setModel("SYS_CODE_DESC.EFFECTIVE_DESC");

		Column column_1_6_5 = new Column();
		column_1_6_5.setVisible(0);
		column_1_6_5.setModel("CPN.PROGRESS");

		Column column_1_7_4 = new Column();
		column_1_7_4.setPickList(new PickListDescriptor(progressDataSet,
				new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] {
						"PROGRESS" },
				"DESCRIPTION", true));
		column_1_7_4.setModel("SYS_CODE_DESC.PROGRESS_DESC");

		Column column_1_8_4 = new Column();
		column_1_8_4.setVisible(0);
		column_1_8_4.setModel("CPR.SUSPENDED");

		Column column_1_9_5 = new Column();
		column_1_9_5.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] {
						"SUSPENDED" },
				"DESCRIPTION", true));
		column_1_9_5.setModel("SYS_CODE_DESC.SUSPENDED_DESC");

		Column column_2_0_4 = new Column();
		column_2_0_4.setVisible(0);
		column_2_0_4.setModel("CPN.CANCELLED");

		Column column_8_0_ = new Column();
		column_8_0_.setPickList(new PickListDescriptor(codeDataSet,
				new String[] { "CODE" }, new String[] {
						"DESCRIPTION" }, new String[] {
						"CANCELLED" },
				"DESCRIPTION", true));
		column_8_0_.setModel("SYS_CODE_DESC.CANCELLED_DESC");
		
		Column column_9_ = new Column();	
		column_9_.setModel("CPN.REMARKS");

		// The aggregate column reuses the TTL_QTY model but is renamed TTL_QTY_SUM, so it does not
		// clash with the stored TTL_QTY column. A null group means the sum covers every master
		// row, and the footer shows it.
		Column column_2_1_1 = new Column();
		column_2_1_1.setModel("CPN.TTL_QTY");
		column_2_1_1.setColumnName("TTL_QTY_SUM");
		column_2_1_1.setAgg(new AggDescriptor(null, "TTL_QTY",
				new SumAggOperator()));
		// Calc type 2 marks an aggregated column, recomputed when rows change, not entered.
		column_2_1_1.setCalcType(2);

		Column column_2_2_2 = new Column();
		column_2_2_2.setModel("CPN.TTL_VAL");
		column_2_2_2.setColumnName("TTL_VAL_SUM");
		column_2_2_2.setAgg(new AggDescriptor(null, "TTL_VAL",
				new SumAggOperator()));
		column_2_2_2.setCalcType(2);

		// Every column built above must appear here. A column left out is never part of the data
		// set, and a control bound to its name finds nothing.
		masterDataSet.setColumns(new Column[] { column_1, column_2, column_3,
				column_1_, column_4, column_5, column_6, column_7, column_2_, column_0_,
				column_3_, column_4_, column_8, column_9, column_10,
				column_1_8_, column_1_9_1, column_2_0_, column_1_6_1, column_1_6_2,
				column_1_7_, column_1_9_, column_1_1_, column_1_1_1, column_1_0_,
				column_11, column_12, column_1_7, column_1_8, column_1_9,
				column_0_0_, column_1_2_, column_1_2_1, column_1_3_, column_1_4_,
				column_1_5_, column_1_6_, column_1_0_1, column_1_1_2,
				column_1_2_2, column_1_3_2, column_1_4_2, column_1_5_2,
				column_1_6_3, column_1_7_2, column_1_8_2, column_1_9_2, column_1_9_3,
				column_2_0_2, column_2_1_, column_1_0_2, column_2_2_, column_1_1_3,
				column_1_2_3, column_1_3_3, column_1_4_3, column_1_5_3,
				column_1_6_4, column_1_7_3, column_1_8_3, column_1_9_4, column_2_0_3,
				column_5_, column_1_1_4, column_1_2_4, column_1_3_4, column_8_,
				column_1_4_4, column_1_5_4, column_1_6_5, column_1_7_4,
				column_1_8_4, column_1_9_5, column_2_0_4, column_8_0_, column_9_, column_2_1_1, column_2_2_2 });
		// The data set must be opened before the table and field bindings below are made.
		masterDataSet.open();

		// Get caption from data model
		setTitle(DataModel.getDefault().getCaption("CPR"));

		// Preferred sizes of the list and detail tables
		listTablePane.setPreferredSize(new Dimension(listTable.getRowHeight()
				* 12, listTable.getRowHeight() * 10));
		detailTablePane.setPreferredSize(new Dimension(detailTable.getRowHeight()
				* 32, detailTable.getRowHeight() * 13));

		// Create detail data set columns
		colorDataSet = new StorageDataSet();

		specDataSet = new StorageDataSet();

		Column column_0_1_ = new Column();
		column_0_1_.setVisible(0);
		column_0_1_.setModel("CPN_DTL.PROD_ID");

		Column column_1_10_ = new Column();	
		column_1_10_.setCustomEditable(true);
		// Entering a product code goes through the custom editor, and the change listener fills
		// PROD_ID, colour, spec and class data.
		column_1_10_
				.addColumnCustomEditListener(new DetailDataSetProdCodeColumnCustomEditListener());
		column_1_10_
				.addColumnChangeListener(new DetailDataSetProdCodeColumnChangeListener());
		column_1_10_.setModel("PRODUCT.PROD_CODE");

		Column column_1_0_3 = new Column();
		column_1_0_3.setVisible(0);
		column_1_0_3.setModel("PROD_CLS.PROD_CLS_ID");

		Column column_8_1_ = new Column();
		column_8_1_.setCustomEditable(true);
		column_8_1_
				.addColumnCustomEditListener(new DetailDataSetProdClsCodeColumnCustomEditListener());
		column_8_1_
				.addColumnChangeListener(new DetailDataSetProdClsCodeColumnChangeListener());
		column_8_1_.setVisible(0);
		column_8_1_.setModel("PROD_CLS.PROD_CLS_CODE");

		Column column_9_0_ = new Column();
		column_9_0_.setEditable(false);
		column_9_0_.setModel("PROD_CLS.PROD_NAME");

		Column column_0_2_ = new Column();
		column_0_2_.setVisible(0);
		column_0_2_.setModel("PROD_CLS.SPEC_GRP_ID");

		Column column_1_1_5 = new Column();
		column_1_1_5.setVisible(0);
		column_1_1_5.setModel("PROD_CLS.QTY_DIGIT");

		Column column_2_3_ = new Column();
		// A change of colour id fires a listener, which keeps the code and name pick lists in line
		// with it.
		column_2_3_
				.addColumnChangeListener(new DetailDataSetColorIdColumnChangeListener());
		column_2_3_.setVisible(0);
		column_2_3_.setModel("PRODUCT.COLOR_ID");

		Column column_3_0_1 = new Column();
		column_3_0_1.setCustomEditable(true);
		column_3_0_1
				.addColumnCustomEditListener(new DetailDataSetColorCodeColumnCustomEditListener());
		column_3_0_1.setVisible(0);
		// Colour code and name are both looked up from colorDataSet by COLOR_ID. The id column is
		// the one that is stored, and these two only display.
		column_3_0_1.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" },
				new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" },
				"COLOR_CODE", true));
		column_3_0_1.setModel("COLOR.COLOR_CODE");

		Column column_4_0_ = new Column();
		column_4_0_.setEditable(false);
		column_4_0_.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" },
				new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" },
				"COLOR_NAME", true));
		column_4_0_.setModel("COLOR.COLOR_NAME");

		Column column_5_0_ = new Column();
		column_5_0_.setVisible(0);
		column_5_0_.setModel("PRODUCT.SPEC_ID");

		Column column_6_ = new Column();
		column_6_.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" },
				new String[] { "SPEC_CODE" },
				new String[] { "SPEC_ID" },
				"SPEC_CODE", true));
		column_6_.setWidth(6);
		column_6_.setVisible(0);
		column_6_.setModel("SPEC.SPEC_CODE");

		Column column_7_ = new Column();
		column_7_.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" },
				new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" },
				"SPEC_NUM", true));
		column_7_.setVisible(0);
		column_7_.setModel("SPEC.SPEC_NUM");

		Column column_8_2_ = new Column();
		column_8_2_.setEditable(false);
		column_8_2_.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" },
				new String[] { "SPEC_NAME" },
				new String[] { "SPEC_ID" },
				"SPEC_NAME", true));
		column_8_2_.setModel("SPEC.SPEC_NAME");

		Column column_2_4_ = new Column();
		column_2_4_.setModel("PRODUCT.EDITION");
		column_2_4_.setCustomEditable(true);
		column_2_4_
				.addColumnCustomEditListener(new DetailDataSetEditionColumnCustomEditListener());
		column_2_4_.setVisible(0);

		Column column_3_0_ = new Column();
		column_3_0_.setModel("SYS_CODE_DESC.EDITION_DESC");
		column_3_0_.setEditable(false);
		column_3_0_.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "EDITION" },
				"DESCRIPTION", true));		
				
		Column column_9_1_ = new Column();
		column_9_1_.setVisible(0);
		column_9_1_.setModel("CPN_DTL.LINE_NUM");
		
		Column column_2_5_ = new Column();
		column_2_5_.setModel("CPN_DTL.ROW_NUM");
		column_2_5_.setVisible(0);

		Column column_2_6_ = new Column();
		// Unit price, discount rate, final price and quantity each have a change listener. Editing
		// any one of them recomputes the others and VAL, so VAL itself is read-only.
		column_2_6_.addColumnChangeListener(new DetailDataSetUnitPriceColumnChangeListener());
		column_2_6_.setModel("CPN_DTL.UNIT_PRICE");

		Column column_2_7_ = new Column();
		column_2_7_.addColumnChangeListener(new DetailDataSetDiscRateColumnChangeListener());
		column_2_7_.setModel("CPN_DTL.DISC_RATE");

		Column column_2_8_ = new Column();
		column_2_8_.addColumnChangeListener(new DetailDataSetFnlPriceColumnChangeListener());
		column_2_8_.setModel("CPN_DTL.FNL_PRICE");

		Column column_2_9_ = new Column();
		column_2_9_.addColumnChangeListener(new DetailDataSetQtyColumnChangeListener());
		column_2_9_.setModel("CPN_DTL.QTY");

		Column column_3_1_ = new Column();
		column_3_1_.setEditable(false);
		column_3_1_.setModel("CPN_DTL.VAL");
		
		// Delivered and received quantities and values are shown only and are not entered on this
		// form.
		Column column_3_2_ = new Column();
		column_3_2_.setEditable(false);
		column_3_2_.setModel("CPN_DTL.DELIV_QTY");
		
		Column column_3_3_ = new Column();
		column_3_3_.setEditable(false);
		column_3_3_.setModel("CPN_DTL.DELIV_VAL");
		
		Column column_3_4_ = new Column();
		column_3_4_.setEditable(false);
		column_3_4_.setModel("CPN_DTL.RCV_QTY");
		
		Column column_3_5_ = new Column();
		column_3_5_.setEditable(false);
		column_3_5_.setModel("CPN_DTL.RCV_VAL");
			
		Column column_9_2_ = new Column();
		column_9_2_.setModel("CPN_DTL.REMARKS");
		
		Column column_2_0_5 = new Column();
		column_2_0_5.setVisible(0);
		// Running maximum of LINE_NUM over all detail rows, for example 7 when lines 1 to 7 exist.
		// A new line can then take the maximum plus one.
		column_2_0_5.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		column_2_0_5.setCalcType(2);
		column_2_0_5.setScale(0);
		column_2_0_5.setPrecision(6);
		// Explicit numeric type, precision and scale are set because this column has no model to
		// take them from.
		column_2_0_5.setDataType(10);
		column_2_0_5.setColumnName("MAX_LINE_NUM");
				
		Column column_3_6_ = new Column();
		column_3_6_.setVisible(0);
		column_3_6_.setAgg(new AggDescriptor(null, "ROW_NUM", new MaxAggOperator()));
		column_3_6_.setCalcType(2);
		column_3_6_.setScale(0);
		column_3_6_.setPrecision(6);
		column_3_6_.setDataType(10);
		column_3_6_.setColumnName("MAX_ROW_NUM");			
			
		// VAL_SUM and QTY_SUM feed the detail summary labels. They are renamed so they sit beside
		// the stored VAL and QTY columns.
		Column column_3_7_ = new Column();
		column_3_7_.setAgg(new AggDescriptor(null, "VAL",
				new SumAggOperator()));
		column_3_7_.setCalcType(2);	
		column_3_7_.setModel("CPN_DTL.VAL");
		column_3_7_.setColumnName("VAL_SUM");
				
		Column column_3_8_ = new Column();
		column_3_8_.setModel("CPN_DTL.QTY");
		column_3_8_.setColumnName("QTY_SUM");
		column_3_8_.setAgg(new AggDescriptor(null, "QTY",
				new SumAggOperator()));
		column_3_8_.setCalcType(2);		
				
		// As with the master set, every detail column must be listed here before open().
		detailDataSet.setColumns(new Column[] { column_0_1_, column_1_10_, column_1_0_3, column_8_1_, column_9_0_, column_0_2_,
				column_1_1_5, column_2_3_, column_3_0_1, column_4_0_, column_5_0_, column_6_, column_7_,
				column_8_2_, column_2_4_, column_3_0_, column_9_1_, column_2_5_, column_2_6_, column_2_7_, column_2_8_,
				column_2_9_, column_3_1_, column_3_2_, column_3_3_, column_3_4_, column_3_5_,
				column_9_2_, column_2_0_5, column_3_6_, column_3_7_, column_3_8_});
		detailDataSet.open();
		// The navigation listener is added after open(), so it reacts only to user moves and not
		// to the initial load.
		detailDataSet.addNavigationListener(new DetailDataSetNavigationListener());

		// Create box item data set columns

		auditSet = new StorageDataSet();

		Column column_0_3_ = new Column();
		column_0_3_.setVisible(0);
		column_0_3_.setModel("PRODUCT.PROD_ID");

		Column column_1_2_5 = new Column();
		column_1_2_5
				.addColumnChangeListener(new BxiDataSetProdCodeColumnChangeListener());
		column_1_2_5.setCustomEditable(true);
		column_1_2_5.setModel("PRODUCT.PROD_CODE");

		Column column_2_0_6 = new Column();
		column_2_0_6.setVisible(0);
		column_2_0_6.setModel("PROD_CLS.PROD_CLS_ID");

		Column column_3_9_ = new Column();
		column_3_9_.setCustomEditable(true);
		column_3_9_
				.addColumnCustomEditListener(new BxiDataSetProdClsCodeColumnCustomEditListener());
		column_3_9_
				.addColumnChangeListener(new BxiDataSetProdClsCodeColumnChangeListener());
		column_3_9_.setModel("PROD_CLS.PROD_CLS_CODE");

		Column column_4_1_ = new Column();
		column_4_1_.setEditable(false);
		column_4_1_.setModel("PROD_CLS.PROD_NAME");

		Column column_5_1_ = new Column();
		column_5_1_.setVisible(0);
		column_5_1_.setModel("PROD_CLS.SPEC_GRP_ID");

		Column column_6_0_ = new Column();
		column_6_0_.setVisible(0);
		column_6_0_.setModel("PROD_CLS.QTY_DIGIT");

		Column column_6_1_ = new Column();
		column_6_1_
				.addColumnChangeListener(new BxiDataSetColorIdColumnChangeListener());
		column_6_1_.setModel("PRODUCT.COLOR_ID");
		column_6_1_.setVisible(0);

		Column column_7_0_ = new Column();
		column_7_0_.setCustomEditable(true);
		column_7_0_
				.addColumnCustomEditListener(new BxiDataSetColorCodeColumnCustomEditListener());
		column_7_0_.setVisible(0);
		column_7_0_.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" },
				new String[] { "COLOR_CODE" },
				new String[] { "COLOR_ID" },
				"COLOR_CODE", true));
		column_7_0_.setModel("COLOR.COLOR_CODE");

		Column column_8_3_ = new Column();
		column_8_3_.setPickList(new PickListDescriptor(colorDataSet,
				new String[] { "COLOR_ID" },
				new String[] { "COLOR_NAME" },
				new String[] { "COLOR_ID" },
				"COLOR_NAME", true));
		column_8_3_.setModel("COLOR.COLOR_NAME");
		column_8_3_.setEditable(false);

		Column column_9_3_ = new Column();
		column_9_3_.setModel("PROD_CLS.EDITION");
		column_9_3_.setCustomEditable(true);
		column_9_3_
				.addColumnCustomEditListener(new BxiDataSetEditionColumnCustomEditListener());
		column_9_3_.setVisible(0);

		Column column_4_2_ = new Column();
		column_4_2_.setModel("SYS_CODE_DESC.EDITION_DESC");
		column_4_2_.setEditable(false);
		column_4_2_.setPickList(new PickListDescriptor(editionDataSet,
				new String[] { "CODE" },
				new String[] { "DESCRIPTION" },
				new String[] { "EDITION" },
				"DESCRIPTION", true));

		Column column_2_1_2 = new Column();
		column_2_1_2.setVisible(0);
		// EGN_STR is hidden and carries per-row data that is not entered directly in the grid.
		column_2_1_2.setModel("CPN_BXI.EGN_STR");
		
		Column column_1_3_5 = new Column();
		column_1_3_5.setVisible(0);
		column_1_3_5.setModel("CPN_BXI.SAT_ID");

		Column column_9_4_ = new Column();
		column_9_4_.setModel("SAT.SAT_NUM");

		Column column_1_4_5 = new Column();
		column_1_4_5.setModel("SAT.SAT_NAME");
		column_1_4_5.setPickList(new PickListDescriptor(satDataSet,
				new String[] { "SAT_ID" },
				new String[] { "SAT_NAME" },
				new String[] { "SAT_ID" },
				"SAT_NAME", true));
		column_1_4_5.setEditable(false);
		column_1_4_5.setVisible(0);
		
		// Renamed with a BLK_ prefix, so these columns do not collide with the row's own SPEC_ID
		// and SPEC_NUM below.
		Column column_2_2_3 = new Column();
		column_2_2_3.setModel("SPEC.SPEC_ID");
		column_2_2_3.setColumnName("BLK_SPEC_ID");
		column_2_2_3.setVisible(0);

		Column column_5_2_ = new Column();
		column_5_2_.setModel("SPEC.SPEC_NUM");
		column_5_2_.setColumnName("BLK_SPEC_NUM");
		column_5_2_.setCustomEditable(true);
		column_5_2_
				.addColumnCustomEditListener(new BxiDataSetBlkSpecNumColumnCustomEditListener());
		column_5_2_.setVisible(0);

		Column column_7_1_ = new Column();
		column_7_1_.setModel("SPEC.SPEC_NAME");
		column_7_1_.setColumnName("BLK_SPEC_NAME");
		column_7_1_.setEditable(false);
		// The spec name is looked up by BLK_SPEC_ID rather than SPEC_ID, so it follows the renamed
		// column.
		column_7_1_.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" },
				new String[] { "SPEC_NAME" },
				new String[] { "BLK_SPEC_ID" },
				"SPEC_NAME", true));
		column_7_1_.setVisible(0);

		Column column_1_5_6 = new Column();
		column_1_5_6.setEditable(false);
		column_1_5_6.setModel("BXI_UNIT.BXI_UNIT_CODE");

		Column column_7_2_ = new Column();
		column_7_2_.setEditable(false);
		column_7_2_.setModel("BXI_UNIT.BXI_UNIT_NAME");

		Column column_2_2_4 = new Column();
		column_2_2_4.setModel("CPN_BXI.UNIT_QTY");
		column_2_2_4.setVisible(0);

		Column column_2_3_1 = new Column();
		column_2_3_1.addColumnChangeListener(new BxiDataSetUnitPriceColumnChangeListener());
		column_2_3_1.setModel("CPN_DTL.UNIT_PRICE");	

		Column column_5_3_ = new Column();
		column_5_3_.addColumnChangeListener(new BxiDataSetDiscRateColumnChangeListener());
		column_5_3_.setModel("CPN_DTL.DISC_RATE");

		Column column_6_2_ = new Column();
		column_6_2_.addColumnChangeListener(new BxiDataSetFnlPriceColumnChangeListener());
		column_6_2_.setModel("CPN_DTL.FNL_PRICE");

		Column column_1_6_6 = new Column();
		column_1_6_6.setModel("CPN_BXI.BOX");

		Column column_9_5_ = new Column();
		column_9_5_.setModel("CPN_DTL.QTY");
		column_9_5_.setColumnName("BOX_QTY");
		column_9_5_.setEditable(false);
		// Calc type 1 means the value is computed per row by a calc listener, not stored. BOX_QTY
		// and BOX_VAL are the per-box figures the sums below add up.
		column_9_5_.setCalcType(1);

		Column column_2_4_1 = new Column();
		column_2_4_1.setModel("CPN_DTL.VAL");
		column_2_4_1.setColumnName("BOX_VAL");
		column_2_4_1.setEditable(false);
		column_2_4_1.setCalcType(1);

		Column column_3_1_1 = new Column();
		column_3_1_1.setVisible(0);
		column_3_1_1.setModel("PRODUCT.SPEC_ID");

		Column column_0_4_ = new Column();
		column_0_4_.setPickList(new PickListDescriptor(specDataSet,
				new String[] { "SPEC_ID" },
				new String[] { "SPEC_NUM" },
				new String[] { "SPEC_ID" },
				"SPEC_NUM", true));
		column_0_4_.setWidth(6);
		column_0_4_.setVisible(0);
		column_0_4_.setModel("SPEC.SPEC_NUM");

		Column column_1_7_5 = new Column();
		// Quantity edits in the box grid fire a listener that recomputes the derived box quantity
		// and value.
		column_1_7_5
				.addColumnChangeListener(new BxiDataSetQtyColumnChangeListener());
		column_1_7_5.setModel("EGN_TBL_DTL.QTY");

		Column column_2_5_1 = new Column();
		column_2_5_1.setEditable(false);
		column_2_5_1.setModel("CPN_DTL.VAL");
		
		Column column_2_6_1 = new Column();
		column_2_6_1.setEditable(false);
		column_2_6_1.setModel("CPN_BXI.DELIV_BOX");
		
		Column column_2_7_1 = new Column();
		column_2_7_1.setModel("CPN_DTL.DELIV_QTY");
		column_2_7_1.setColumnName("DELIV_BOX_QTY");
		column_2_7_1.setEditable(false);
		column_2_7_1.setCalcType(1);
		
		Column column_2_8_1 = new Column();
		column_2_8_1.setModel("CPN_DTL.DELIV_VAL");
		column_2_8_1.setColumnName("DELIV_BOX_VAL");
		column_2_8_1.setEditable(false);
		column_2_8_1.setCalcType(1);
		
		Column column_2_9_1 = new Column();
		column_2_9_1.setEditable(false);
		column_2_9_1.setModel("CPN_DTL.DELIV_VAL");
		
		Column column_3_2_1 = new Column();
		column_3_2_1.setModel("CPN_BXI.REMARKS");
		
		Column column_3_3_1 = new Column();
		column_3_3_1.setVisible(0);
		column_3_3_1.setScale(0);
		column_3_3_1.setPrecision(10);
		column_3_3_1.setDataType(10);
		// LINE_NUM has no model. It is a plain integer column given precision 10 and scale 0,
		// tying each box row to a detail line.
		column_3_3_1.setColumnName("LINE_NUM");
		
		Column column_3_4_1 = new Column();
		column_3_4_1.setVisible(0);
		column_3_4_1.setAgg(new AggDescriptor(null, "LINE_NUM", new MaxAggOperator()));
		column_3_4_1.setCalcType(2);
		column_3_4_1.setScale(0);
		column_3_4_1.setPrecision(6);
		column_3_4_1.setDataType(10);
		column_3_4_1.setColumnName("MAX_LINE_NUM");
		
		Column column_3_5_1 = new Column();
		column_3_5_1.setVisible(0);
		column_3_5_1.setModel("CPN_BXI.BOX");
		// Sums over all box rows, for example three rows of 2, 1 and 4 boxes give a BOX_SUM of 7.
		// They are hidden and read for the totals under the box grid.
		column_3_5_1.setColumnName("BOX_SUM");
		column_3_5_1.setAgg(new AggDescriptor(null, "BOX",
				new SumAggOperator()));
		column_3_5_1.setCalcType(2);
		
		Column column_3_6_1 = new Column();
		column_3_6_1.setVisible(0);
		column_3_6_1.setModel("CPN_DTL.QTY");
		column_3_6_1.setColumnName("BOX_QTY_SUM");
		column_3_6_1.setAgg(new AggDescriptor(null, "BOX_QTY",
				new SumAggOperator()));
		column_3_6_1.setCalcType(2);
		
		Column column_3_7_1 = new Column();
		column_3_7_1.setVisible(0);
		column_3_7_1.setModel("CPN_DTL.VAL");
		column_3_7_1.setColumnName("BOX_VAL_SUM");
		column_3_7_1.setAgg(new AggDescriptor(null, "BOX_VAL",
				new SumAggOperator()));
		column_3_7_1.setCalcType(2);		
		
		// The column list must be complete before open(), as bxiTdDataSet wraps this set and reads
		// its columns.
		auditSet.setColumns(new Column[] { column_0_3_, column_1_2_5, column_2_0_6,
				column_3_9_, column_4_1_, column_5_1_, column_6_0_, column_6_1_,
				column_7_0_, column_8_3_, column_9_3_, column_4_2_, column_2_1_2,
				column_2_2_3, column_5_2_, column_7_1_, column_1_5_6, column_7_2_,
				column_2_2_4, column_2_3_1, column_5_3_, column_6_2_, column_1_3_5,
				column_9_4_, column_1_4_5, column_3_1_1, column_0_4_, column_1_7_5,
				column_2_5_1, column_1_6_6, column_9_5_, column_2_4_1, column_2_6_1, column_2_7_1, column_2_8_1,
				column_3_2_1, column_3_3_1, column_3_4_1, column_3_5_1, column_3_6_1, column_3_7_1});
		auditSet.open();

		//create panel controls
		GridBagLayout gridBagLayout_9 = new GridBagLayout();
		// Rows and columns of 5 act as spacers between labels and fields in this grid. Zero-width
		// entries size to their content.
		gridBagLayout_9.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout_9.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		detailSummaryExtendedPanel.setLayout(gridBagLayout_9);

		formFooterPanel.setLayout(new BorderLayout());

		// A resize weight of 0 gives extra height to the lower pane and keeps the form pane at its
		// preferred size.
		formPane.setResizeWeight(0.0);

		// masterPanel
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		// Only even-numbered rows hold controls, and odd rows are 5-pixel gaps.
		gridBagLayout.rowHeights = new int[] { 0, 5, 0, 5, 0, 5 };
		masterPanel.setLayout(gridBagLayout);

		// cpnNumLabel
		cpnNumLabel = new JLabel();
		cpnNumLabel.setText(DataModel.getDefault().getLabel(
				"CPR.CPR_NUM"));
		masterPanel.add(cpnNumLabel, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// noteNoField
		noteNoField = new JdbTextField();
		noteNoField.setDataSet(masterDataSet);
		noteNoField.setEditable(false);
		noteNoField.setColumnName("CPR_NUM");
		noteNoField.setColumns(8);
		masterPanel.add(noteNoField, new GridBagConstraints(2, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// docDateLabel
		docDateLabel = new JLabel();
		docDateLabel.setText(DataModel.getDefault().getLabel(
				"CPN.DOC_DATE"));
		masterPanel.add(docDateLabel, new GridBagConstraints(4, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// docDateField
		docDateField = new JdbTextField();
		docDateField.setDataSet(masterDataSet);
		docDateField.setColumnName("DOC_DATE");
		docDateField.setEditable(false);
		docDateField.setColumns(8);
		masterPanel.add(docDateField, new GridBagConstraints(5, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// cprTypeLabel
		cprTypeLabel = new JLabel();
		// The active-caption colour marks labels whose fields drive other values.
		cprTypeLabel.setForeground(SystemColor.activeCaption);
		cprTypeLabel.setText(DataModel.getDefault().getLabel(
				"CPR.CPR_TYPE"));
		masterPanel.add(cprTypeLabel, new GridBagConstraints(7, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// cprTypeCombo
		cprTypeCombo = new JdbComboBox();
		cprTypeCombo.setDataSet(masterDataSet);
		cprTypeCombo.setColumnName("CPR_TYPE_DESC");
		// The prototype of eight letters fixes the combo width, so it does not resize with each
		// description.
		cprTypeCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar('A',
				8));
		masterPanel.add(cprTypeCombo, new GridBagConstraints(8, 0, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// vendeeNumLabel
		vendeeNumLabel = new JLabel();
		vendeeNumLabel.setForeground(SystemColor.activeCaption);
		vendeeNumLabel.setText(DataModel.getDefault().getLabel(
				"VENDEE.VENDEE_NUM"));
		masterPanel.add(vendeeNumLabel, new GridBagConstraints(1, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// lookupPanel
		lookupPanel = new JPanel();
		lookupPanel.setLayout(new BorderLayout());
		masterPanel.add(lookupPanel, new GridBagConstraints(2, 2, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// vendeeNumField
		vendeeNumField = new JdbTextField();
		vendeeNumField.setDataSet(masterDataSet);
		vendeeNumField.setColumnName("VENDEE_NUM");
		vendeeNumField.setColumns(8);
		lookupPanel.add(vendeeNumField, BorderLayout.CENTER);

		// vendeeNumButton
		vendeeNumButton = new JdbButton();
		vendeeNumButton.setDataSet(masterDataSet);
		vendeeNumButton.setColumnName("VENDEE_NUM");
		vendeeNumButton.setMargin(new Insets(0, 0, 0, 0));
		// The icon is loaded from the classpath. If the resource is missing, getResource returns
		// null and the ImageIcon constructor fails.
		vendeeNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		lookupPanel.add(vendeeNumButton, BorderLayout.EAST);

		// vendeeNameLabel
		vendeeNameLabel = new JLabel();
		vendeeNameLabel.setText(DataModel.getDefault().getLabel(
				"VENDEE.VENDEE_NAME"));
		masterPanel.add(vendeeNameLabel, new GridBagConstraints(4, 2, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// vendeeNameField
		vendeeNameField = new JdbTextField();
		vendeeNameField.setColumns(16);
		vendeeNameField.setEditable(false);
		vendeeNameField.setDataSet(masterDataSet);
		vendeeNameField.setColumnName("VENDEE_NAME");
		// The name field spans four grid columns, from 5 to 8, to line up with the right edge of
		// the row above.
		masterPanel.add(vendeeNameField, new GridBagConstraints(5, 2, 4, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// delivWarehLabel
		delivWarehLabel = new JLabel();
		delivWarehLabel.setText(DataModel.getDefault().getLabel(
				"DELIV_WAREH.DELIV_WAREH_NUM"));
		masterPanel.add(delivWarehLabel, new GridBagConstraints(1, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// delivWarehNumPanel
		delivWarehNumPanel = new JPanel();
		delivWarehNumPanel.setLayout(new BorderLayout());
		masterPanel.add(delivWarehNumPanel, new GridBagConstraints(2, 4, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// delivWarehField
		delivWarehField = new JdbTextField();
		delivWarehField.setDataSet(masterDataSet);
		delivWarehField.setColumnName("DELIV_WAREH_NUM");
		delivWarehField.setColumns(8);
		delivWarehNumPanel.add(delivWarehField);

		// delivWarehNumButton
		delivWarehNumButton = new JdbButton();
		delivWarehNumButton.setDataSet(masterDataSet);
		delivWarehNumButton.setColumnName("DELIV_WAREH_NUM");
		delivWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
		delivWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		delivWarehNumPanel.add(delivWarehNumButton, BorderLayout.EAST);

		// delivWarehNameLabel
		delivWarehNameLabel = new JLabel();
		delivWarehNameLabel.setText(DataModel.getDefault().getLabel(
				"DELIV_WAREH.DELIV_WAREH_NAME"));
		masterPanel.add(delivWarehNameLabel, new GridBagConstraints(4, 4, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// delivWarehNameField
		delivWarehNameField = new JdbTextField();
		delivWarehNameField.setColumns(16);
		delivWarehNameField.setDataSet(masterDataSet);
		delivWarehNameField.setColumnName("DELIV_WAREH_NAME");
		delivWarehNameField.setEditable(false);
		masterPanel.add(delivWarehNameField, new GridBagConstraints(5, 4, 4, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));


		//detail Summary
		detailTtlQtyLabel = new JLabel();
		detailTtlQtyLabel.setText(DataModel.getDefault().getLabel("CPN.TTL_QTY"));
		detailSummaryExtendedPanel.add(detailTtlQtyLabel, new GridBagConstraints(1, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// Bound to the QTY_SUM aggregate, so the label updates as detail rows change.
		qtySumLabel = new JdbLabel();
		qtySumLabel.setDataSet(detailDataSet);
		qtySumLabel.setColumnName("QTY_SUM");
		detailSummaryExtendedPanel.add(qtySumLabel,
				new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE,
						new Insets(0, 0, 0, 0), 0, 0));	
		
		detailTtlValLabel = new JLabel();
		detailTtlValLabel.setText(DataModel.getDefault().getLabel("CPN.TTL_VAL"));
		detailSummaryExtendedPanel.add(detailTtlValLabel, new GridBagConstraints(4, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));	
				
		//valSumLabel
		valSumLabel = new JdbLabel();
		valSumLabel.setDataSet(detailDataSet);
		valSumLabel.setColumnName("VAL_SUM");
		detailSummaryExtendedPanel.add(valSumLabel, new GridBagConstraints(5, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
		//sidePanel
		sidePanel = new JPanel();
		detailSummaryExtendedPanel.add(sidePanel, new GridBagConstraints(8, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		detailToolBar.addSeparator();
		
		// detailToolButton
		detailToolButton = new JButton();
		detailToolButton.setAction(detailImportAction);
		// The text is cleared after setAction, so the button shows only the action's icon.
		detailToolButton.setText("");
		detailToolBar.add(detailToolButton);

		detailToolBar.addSeparator();		
		
		// detailAssisInfoCheckBox
		detailAssisInfoCheckBox = new JCheckBox();
		detailAssisInfoCheckBox
				.addItemListener(new DetailAssisInfoCheckItemListener());
		detailAssisInfoCheckBox.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INFO"));
		detailToolBar.add(detailAssisInfoCheckBox);
		
		// detailAssisInputCheckBox
		detailAssisInputCheckBox = new JCheckBox();
		detailAssisInputCheckBox
				.addItemListener(new DetailAssisInputCheckItemListener());
		detailAssisInputCheckBox.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INPUT"));
		detailToolBar.add(detailAssisInputCheckBox);

		// spreadCheckBox
		spreadCheckBox = new JCheckBox();
		spreadCheckBox.setText(DataModel.getDefault().getCaption("SPREAD_OUT"));
		// This uses an action listener rather than an item listener, so it reacts only to user
		// clicks and not to setSelected calls made in code.
		spreadCheckBox
				.addActionListener(new DetailSpreadedCheckActionListener());
		detailToolBar.add(spreadCheckBox);
		
		// box item panel
		bxiPanel = new JPanel();
		bxiPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption(
				"BXI_INFO"), null, bxiPanel, null);

		// bxiToolBar
		bxiToolBar = new JToolBar(MessageFormat.format(
				DataModel.getDefault().getCaption("TOOL_BAR_OF"), DataModel
						.getDefault().getCaption("BXI")));
		bxiPanel.add(bxiToolBar, BorderLayout.NORTH);

		// bxiNewButton
		bxiNewButton = new JButton();
		bxiNewButton.setAction(bxiNewAction);
		bxiNewButton.setText("");
		bxiToolBar.add(bxiNewButton);

		batchLineButton = new JButton();
		batchLineButton.setAction(batchLineAction);
		batchLineButton.setText("");
		bxiToolBar.add(batchLineButton);
		
		// bxiDeleteButton
		bxiDeleteButton = new JButton();
		bxiDeleteButton.setAction(bxiDeleteAction);
		bxiDeleteButton.setText("");
		bxiToolBar.add(bxiDeleteButton);

		// bxiClearButton
		bxiClearButton = new JButton();
		bxiClearButton.setAction(bxiClearAction);
		bxiClearButton.setText("");
		bxiToolBar.add(bxiClearButton);

		bxiToolBar.addSeparator();

		// bxiAssisInputCheckBox
		bxiAssisInputCheckBox = new JCheckBox();
		bxiAssisInputCheckBox
				.addItemListener(new BxiAssisInputCheckItemListener());
		bxiAssisInputCheckBox.setText(DataModel.getDefault().getCaption(
				"ASSISTANCE_INPUT"));
		bxiToolBar.add(bxiAssisInputCheckBox);

		// bxiTableScrollPane
		bxiTableScrollPane = new TableScrollPane();
		bxiPanel.add(bxiTableScrollPane);

		// bxiTable and its data sets
		bxiTable = new JdbTable();
		bxiTable.setName("bxiTable");
		// Listeners are attached before setDataSet, so the first load already passes through the
		// load-row and store hooks.
		detailTdDataSet = new TdDataSet();
		detailTdDataSet.addNavigationListener(new DetailTdDataSetNavigationListener());
		detailTdDataSet.addKeysValidateListener(new DetailTdDataSetTdKeysValidateListener());
		bxiTdDataSet = new TdDataSet();
		// bxiTdDataSet is a view over auditSet. Its load-row and store listeners move values
		// between the view and the underlying rows, and key validation checks each row before it
		// is accepted.
		bxiTdDataSet.addColumnChangeListener(new BxiTdDataSetColumnChangeListener());
		bxiTdDataSet.addKeysValidateListener(new BxiTdDataSetTdKeysValidateListener());
		bxiTdDataSet.addLoadRowListener(new BxiTdDataSetLoadRowListener());
		bxiTdDataSet.addStoreListener(new BxiTdDataSetStoreListener());
		bxiTdDataSet.setDataSet(auditSet);
		
		bxiTableScrollPane.setViewportView(bxiTable);
		// Sized in row heights, like the detail table. A 16-pixel row gives 512 by 208 pixels.
		bxiTableScrollPane.setPreferredSize(new Dimension(bxiTable.getRowHeight()
				* 32, bxiTable.getRowHeight() * 13));
		bxiTable.setDataSet(bxiTdDataSet);

		// bxiSouthPanel
		bxiSouthPanel = new JPanel();
		bxiSouthPanel.setLayout(new BorderLayout());
		bxiPanel.add(bxiSouthPanel, BorderLayout.SOUTH);
		
		//bxiTotalsPanel
		bxiTotalsPanel = new JPanel();
		GridBagLayout gridBagLayout_3 = new GridBagLayout();
		gridBagLayout_3.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout_3.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		bxiTotalsPanel.setLayout(gridBagLayout_3);
		bxiSouthPanel.add(bxiTotalsPanel, BorderLayout.WEST);	
		
		//bxiTtlBoxLabel
		bxiTtlBoxLabel = new JLabel();
		bxiTotalsPanel.add(bxiTtlBoxLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		bxiTtlBoxLabel.setText(DataModel.getDefault().getLabel("CPN.TTL_BOX"));
		
		//bxiTtlBoxValue
		bxiTtlBoxValue = new JdbLabel();
		// These labels have a data set but no column name, so they show the text set here until
		// code elsewhere updates them.
		bxiTtlBoxValue.setDataSet(bxiTdDataSet);
		bxiTotalsPanel.add(bxiTtlBoxValue, new GridBagConstraints(2, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));	
		bxiTtlBoxValue.setText("0");
		
		//bxiTtlQtyLabel
		bxiTtlQtyLabel = new JLabel();
		bxiTtlQtyLabel.setText(DataModel.getDefault().getLabel("CPN.TTL_QTY"));
		bxiTotalsPanel.add(bxiTtlQtyLabel, new GridBagConstraints(4, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		
		//bxiTtlQtyValue
		bxiTtlQtyValue = new JdbLabel();
		bxiTtlQtyValue.setDataSet(bxiTdDataSet);
		bxiTotalsPanel.add(bxiTtlQtyValue, new GridBagConstraints(5, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		bxiTtlQtyValue.setText("0");

		//bxiTtlValLabel
		bxiTtlValLabel = new JLabel();
		bxiTtlValLabel.setText(DataModel.getDefault().getLabel("CPN.TTL_VAL"));
		bxiTotalsPanel.add(bxiTtlValLabel, new GridBagConstraints(7, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		
		//bxiTtlValValue
		bxiTtlValValue = new JdbLabel();
		bxiTtlValValue.setDataSet(bxiTdDataSet);
		bxiTotalsPanel.add(bxiTtlValValue, new GridBagConstraints(8, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));	
		bxiTtlValValue.setText("0");
		
		//bxiCountPanel
		bxiCountPanel = new JPanel();
		GridBagLayout gridBagLayout_4 = new GridBagLayout();	
		gridBagLayout_4.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout_4.columnWidths = new int[] { 5, 0, 0, 5 };
		bxiCountPanel.setLayout(gridBagLayout_4);
		bxiSouthPanel.add(bxiCountPanel, BorderLayout.EAST);
		
		//lineCountLabel
		lineCountLabel = new JLabel();
		lineCountLabel.setText(DataModel.getDefault().getLabel("LINE_COUNT"));
		bxiCountPanel.add(lineCountLabel, new GridBagConstraints(1, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));						
		
		//lineCountValLabel
		lineCountValLabel = new JLabel();		
		// Starts at 0. The box row count is set elsewhere, since this is a plain JLabel.
		lineCountValLabel.setText("0");
		bxiCountPanel.add(lineCountValLabel, new GridBagConstraints(2, 1, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		
		basicInfoPanel = new JPanel();
		GridBagLayout gridBagLayout_1 = new GridBagLayout();
		gridBagLayout_1.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		gridBagLayout_1.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		basicInfoPanel.setLayout(gridBagLayout_1);
		detailPane.addTab(DataModel.getDefault().getCaption("BASIC_INFO"),
				null, basicInfoPanel, null);

		// rcvWarehNumLabel
		rcvWarehNumLabel = new JLabel();
		rcvWarehNumLabel.setText(DataModel.getDefault().getLabel(
				"RCV_WAREH.RCV_WAREH_NUM"));
		basicInfoPanel.add(rcvWarehNumLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// rcvWarehPanel
		rcvWarehPanel = new JPanel();
		rcvWarehPanel.setLayout(new BorderLayout());
		basicInfoPanel.add(rcvWarehPanel, new GridBagConstraints(2, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// rcvWarehNumField
		rcvWarehNumField = new JdbTextField();
		rcvWarehNumField.setColumns(8);		
		rcvWarehNumField.setDataSet(masterDataSet);
		rcvWarehNumField.setColumnName("RCV_WAREH_NUM");
		rcvWarehPanel.add(rcvWarehNumField);

		// rcvWarehNumButton
		rcvWarehNumButton = new JdbButton();
		rcvWarehNumButton.setDataSet(masterDataSet);
		rcvWarehNumButton.setColumnName("RCV_WAREH_NUM");
		rcvWarehNumButton.setMargin(new Insets(0, 0, 0, 0));
		rcvWarehNumButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));
		rcvWarehPanel.add(rcvWarehNumButton, BorderLayout.EAST);

		// rcvWarehNameLabel
		rcvWarehNameLabel = new JLabel();
		rcvWarehNameLabel.setText(DataModel.getDefault().getLabel(
				"RCV_WAREH.RCV_WAREH_NAME"));
		basicInfoPanel.add(rcvWarehNameLabel, new GridBagConstraints(4, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// rcvWarehNameField
		rcvWarehNameField = new JdbTextField();
		rcvWarehNameField.setColumns(24);
		rcvWarehNameField.setDataSet(masterDataSet);
		rcvWarehNameField.setColumnName("RCV_WAREH_NAME");
		rcvWarehNameField.setEditable(false);
		basicInfoPanel.add(rcvWarehNameField, new GridBagConstraints(5, 1, 4, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ttlQtyLabel
		ttlQtyLabel = new JLabel();
		ttlQtyLabel.setText(DataModel.getDefault().getLabel(
				"CPN.TTL_QTY"));
		basicInfoPanel.add(ttlQtyLabel, new GridBagConstraints(1, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// ttlQtyField
		ttlQtyField = new JdbTextField();
		ttlQtyField.setColumns(8);
		ttlQtyField.setEditable(false);
		ttlQtyField.setDataSet(masterDataSet);
		ttlQtyField.setColumnName("TTL_QTY");
		basicInfoPanel.add(ttlQtyField, new GridBagConstraints(2, 3, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// ttlBoxCaptionLabel
		ttlBoxCaptionLabel = new JLabel();
		ttlBoxCaptionLabel.setText(DataModel.getDefault().getLabel(
				"CPN.TTL_BOX"));
		basicInfoPanel.add(ttlBoxCaptionLabel, new GridBagConstraints(4, 3, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// ttlBoxField
		ttlBoxField = new JdbTextField();
		ttlBoxField.setColumns(8);
		ttlBoxField.setEditable(false);
		ttlBoxField.setDataSet(masterDataSet);
		ttlBoxField.setColumnName("TTL_BOX");
		basicInfoPanel.add(ttlBoxField, new GridBagConstraints(5, 3, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// totalValLabel
		totalValLabel = new JLabel();
		// The text is a fixed literal, not taken from the data model like the other labels.
		totalValLabel.setText("总金额：");
		basicInfoPanel.add(totalValLabel, new GridBagConstraints(7, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// ttlValField
		ttlValField = new JdbTextField();
		ttlValField.setEditable(false);
		ttlValField.setDataSet(masterDataSet);
		ttlValField.setColumnName("TTL_VAL");
		ttlValField.setColumns(8);
		basicInfoPanel.add(ttlValField, new GridBagConstraints(8, 3, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// ttlDelivQtyLabel
		ttlDelivQtyLabel = new JLabel();
		ttlDelivQtyLabel.setText("发货总数量：");
		basicInfoPanel.add(ttlDelivQtyLabel, new GridBagConstraints(1, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// ttlDelivQtyField
		ttlDelivQtyField = new JdbTextField();
		ttlDelivQtyField.setColumns(8);
		ttlDelivQtyField.setEditable(false);
		ttlDelivQtyField.setDataSet(masterDataSet);
		ttlDelivQtyField.setColumnName("TTL_DELIV_QTY");
		basicInfoPanel.add(ttlDelivQtyField, new GridBagConstraints(2, 5, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ttlDelivBoxLabel
		ttlDelivBoxLabel = new JLabel();
		ttlDelivBoxLabel.setText("发货总箱数：");
		basicInfoPanel.add(ttlDelivBoxLabel, new GridBagConstraints(4, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// ttlDelivBoxField
		ttlDelivBoxField = new JdbTextField();
		ttlDelivBoxField.setColumns(8);
		ttlDelivBoxField.setEditable(false);
		ttlDelivBoxField.setDataSet(masterDataSet);
		ttlDelivBoxField.setColumnName("TTL_DELIV_BOX");
		basicInfoPanel.add(ttlDelivBoxField, new GridBagConstraints(5, 5, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ttlDelivValLabel
		ttlDelivValLabel = new JLabel();
		ttlDelivValLabel.setText(DataModel.getDefault().getLabel(
				"CPN.TTL_DELIV_VAL"));
		basicInfoPanel.add(ttlDelivValLabel, new GridBagConstraints(7, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// ttlDelivValField
		ttlDelivValField = new JdbTextField();
		ttlDelivValField.setColumns(8);
		ttlDelivValField.setEditable(false);
		ttlDelivValField.setDataSet(masterDataSet);
		ttlDelivValField.setColumnName("TTL_DELIV_VAL");
		basicInfoPanel.add(ttlDelivValField, new GridBagConstraints(8, 5, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ttlRcvQtyLabel
		ttlRcvQtyLabel = new JLabel();
		ttlRcvQtyLabel.setText(DataModel.getDefault().getLabel(
				"CPN.TTL_RCV_QTY"));
		basicInfoPanel.add(ttlRcvQtyLabel, new GridBagConstraints(1, 7, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// ttlRcvQtyField
		ttlRcvQtyField = new JdbTextField();
		ttlRcvQtyField.setColumns(8);
		ttlRcvQtyField.setEditable(false);
		ttlRcvQtyField.setDataSet(masterDataSet);
		ttlRcvQtyField.setColumnName("TTL_RCV_QTY");
		basicInfoPanel.add(ttlRcvQtyField, new GridBagConstraints(2, 7, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ttlRcvBoxLabel
		ttlRcvBoxLabel = new JLabel();
		ttlRcvBoxLabel.setText(DataModel.getDefault().getLabel(
				"CPN.TTL_RCV_BOX"));
		basicInfoPanel.add(ttlRcvBoxLabel, new GridBagConstraints(4, 7, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// ttlRcvBoxField
		ttlRcvBoxField = new JdbTextField();
		ttlRcvBoxField.setColumns(8);
		ttlRcvBoxField.setEditable(false);
		ttlRcvBoxField.setDataSet(masterDataSet);
		ttlRcvBoxField.setColumnName("TTL_RCV_BOX");
		basicInfoPanel.add(ttlRcvBoxField, new GridBagConstraints(5, 7, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// ttlRcvValLabel
		ttlRcvValLabel = new JLabel();
		ttlRcvValLabel.setText(DataModel.getDefault().getLabel(
				"CPN.TTL_RCV_VAL"));
		basicInfoPanel.add(ttlRcvValLabel, new GridBagConstraints(7, 7, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// totalDelivValueField
		totalDelivValueField = new JdbTextField();
		totalDelivValueField.setColumns(8);
		totalDelivValueField.setEditable(false);
		totalDelivValueField.setDataSet(masterDataSet);
		// This field shows the TTL_RCV_VAL column.
		totalDelivValueField.setColumnName("TTL_RCV_VAL");
		basicInfoPanel.add(totalDelivValueField, new GridBagConstraints(8, 7, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// opTimeLabel
		opTimeLabel = new JLabel();
		opTimeLabel.setText(DataModel.getDefault().getLabel(
				"CPN.OP_TIME"));
		basicInfoPanel.add(opTimeLabel, new GridBagConstraints(1, 9, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// opTimeField
		opTimeField = new JdbTextField();
		opTimeField.setColumns(8);
		opTimeField.setDataSet(masterDataSet);
		opTimeField.setColumnName("OP_TIME");
		opTimeField.setEditable(false);
		basicInfoPanel.add(opTimeField, new GridBagConstraints(2, 9, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// chkTimeLabel
		chkTimeLabel = new JLabel();
		chkTimeLabel.setText(DataModel.getDefault().getLabel(
				"CPR.CHK_TIME"));
		basicInfoPanel.add(chkTimeLabel, new GridBagConstraints(4, 9, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// chkTimeField
		chkTimeField = new JdbTextField();
		chkTimeField.setColumns(8);
		chkTimeField.setDataSet(masterDataSet);
		chkTimeField.setEditable(false);
		chkTimeField.setColumnName("CHK_TIME");
		basicInfoPanel.add(chkTimeField, new GridBagConstraints(5, 9, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// basicFillerPanel
		basicFillerPanel = new JPanel();
		// The filler takes a vertical weight of 1, so it absorbs spare height and keeps the fields
		// packed at the top.
		basicInfoPanel.add(basicFillerPanel, new GridBagConstraints(1, 10, 8,
				1, 0.0, 1.0, GridBagConstraints.WEST,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		controlInfoPanel = new JPanel();
		GridBagLayout gridBagLayout_2 = new GridBagLayout();
		gridBagLayout_2.rowHeights = new int[] { 5, 5, 5, 5, 5, 5, 5 };
		gridBagLayout_2
				.columnWidths = new int[] { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
		controlInfoPanel.setLayout(gridBagLayout_2);
		detailPane.addTab(DataModel.getDefault().getCaption("CONTROL_INFO"),
				null, controlInfoPanel, null);

		// bxiEnabledLabel
		bxiEnabledLabel = new JLabel();
		bxiEnabledLabel.setForeground(SystemColor.activeCaption);
		bxiEnabledLabel.setText(DataModel.getDefault().getLabel(
				"CPN.BXI_ENABLED"));
		controlInfoPanel.add(bxiEnabledLabel, new GridBagConstraints(1, 1, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// bxiEnabledCombo
		bxiEnabledCombo = new JdbComboBox();
		bxiEnabledCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 8));
		bxiEnabledCombo.setDataSet(masterDataSet);
		bxiEnabledCombo.setColumnName("BXI_ENABLED_DESC");
		controlInfoPanel.add(bxiEnabledCombo, new GridBagConstraints(2, 1, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		// drDiffJgdLabel
		drDiffJgdLabel = new JLabel();
		drDiffJgdLabel.setText(DataModel.getDefault().getLabel(
				"CPN.DR_DIFF_JGD"));
		drDiffJgdLabel.setForeground(SystemColor.activeCaption);
		controlInfoPanel.add(drDiffJgdLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// drDiffJgdCombo
		drDiffJgdCombo = new JdbComboBox();
		drDiffJgdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 8));
		drDiffJgdCombo.setDataSet(masterDataSet);
		drDiffJgdCombo.setColumnName("DR_DIFF_JGD_DESC");
		controlInfoPanel.add(drDiffJgdCombo, new GridBagConstraints(5, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		
		// cpnNumLabel2
		cpnNumLabel2 = new JLabel();
		cpnNumLabel2.setText(DataModel.getDefault().getLabel("CPN.CPN_NUM"));
		controlInfoPanel.add(cpnNumLabel2, new GridBagConstraints(7, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		
		cpnNumField = new JdbTextField();
		cpnNumField.setColumns(8);
		cpnNumField.setDataSet(masterDataSet);
		cpnNumField.setEditable(false);
		cpnNumField.setColumnName("CPN_NUM");
		controlInfoPanel.add(cpnNumField, new GridBagConstraints(8, 1, 1, 1, 1.0,
				0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(0, 0, 0, 0), 0, 0));

		// cpeAutoGenLabel
		cpeAutoGenLabel = new JLabel();
		cpeAutoGenLabel.setText(DataModel.getDefault().getLabel(
				"CPN.CPE_AUTO_GEN"));
		controlInfoPanel.add(cpeAutoGenLabel, new GridBagConstraints(1, 3, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// cpeAutoGenDescField
		cpeAutoGenDescField = new JdbTextField();
		cpeAutoGenDescField.setColumns(8);
		cpeAutoGenDescField.setDataSet(masterDataSet);
		cpeAutoGenDescField.setColumnName("CPE_AUTO_GEN_DESC");
		cpeAutoGenDescField.setEditable(false);
		controlInfoPanel.add(cpeAutoGenDescField, new GridBagConstraints(2, 3,
				1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// cpeAutoChkLabel
		cpeAutoChkLabel = new JLabel();
		cpeAutoChkLabel.setText(DataModel.getDefault().getLabel(
				"CPN.CPE_AUTO_CHK"));
		controlInfoPanel.add(cpeAutoChkLabel, new GridBagConstraints(4, 3, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// cpeAutoChkDescField
		cpeAutoChkDescField = new JdbTextField();
		cpeAutoChkDescField.setColumns(8);
		cpeAutoChkDescField.setDataSet(masterDataSet);
		cpeAutoChkDescField.setColumnName("CPE_AUTO_CHK_DESC");
		cpeAutoChkDescField.setEditable(false);
		controlInfoPanel.add(cpeAutoChkDescField, new GridBagConstraints(5, 3,
				1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// cpeGenLabel
		cpeGenLabel = new JLabel();
		cpeGenLabel.setText(DataModel.getDefault().getLabel(
				"CPN.CPE_GEN"));
		controlInfoPanel.add(cpeGenLabel, new GridBagConstraints(7, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// cpeGenDescField
		cpeGenDescField = new JdbTextField();
		cpeGenDescField.setColumns(8);
		cpeGenDescField.setEditable(false);
		cpeGenDescField.setDataSet(masterDataSet);
		cpeGenDescField.setColumnName("CPE_GEN_DESC");
		controlInfoPanel.add(cpeGenDescField, new GridBagConstraints(8, 3, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// cprAutoGenLabel
		cprAutoGenLabel = new JLabel();
		cprAutoGenLabel.setText(DataModel.getDefault().getLabel(
				"CPN.CPR_AUTO_GEN"));
		controlInfoPanel.add(cprAutoGenLabel, new GridBagConstraints(1, 5, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// cprAutoGenDescField
		cprAutoGenDescField = new JdbTextField();
		cprAutoGenDescField.setColumns(8);
		cprAutoGenDescField.setEditable(false);
		cprAutoGenDescField.setDataSet(masterDataSet);
		cprAutoGenDescField.setColumnName("CPR_AUTO_GEN_DESC");
		controlInfoPanel.add(cprAutoGenDescField, new GridBagConstraints(2, 5,
				1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// cprAutoChkLabel
		cprAutoChkLabel = new JLabel();
		cprAutoChkLabel.setText(DataModel.getDefault().getLabel(
				"CPN.CPR_AUTO_CHK"));
		controlInfoPanel.add(cprAutoChkLabel, new GridBagConstraints(4, 5, 1,
				1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// cprAutoChkDescField
		cprAutoChkDescField = new JdbTextField();
		cprAutoChkDescField.setColumns(8);
		cprAutoChkDescField.setEditable(false);
		cprAutoChkDescField.setDataSet(masterDataSet);
		cprAutoChkDescField.setColumnName("CPR_AUTO_CHK_DESC");
		controlInfoPanel.add(cprAutoChkDescField, new GridBagConstraints(5, 5,
				1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// vdeInvdLabel
		vdeInvdLabel = new JLabel();
		vdeInvdLabel.setText(DataModel.getDefault().getLabel(
				"CPN.VDE_INVD"));
		controlInfoPanel.add(vdeInvdLabel, new GridBagConstraints(7, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// vdeInvdDescField
		vdeInvdDescField = new JdbTextField();
		vdeInvdDescField.setDataSet(masterDataSet);
		vdeInvdDescField.setEditable(false);
		vdeInvdDescField.setColumns(8);
		vdeInvdDescField.setColumnName("VDE_INVD_DESC");
		controlInfoPanel.add(vdeInvdDescField, new GridBagConstraints(8, 5, 1,
				1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// panelB
		panelB = new JPanel();
		controlInfoPanel.add(panelB, new GridBagConstraints(1, 6, 10, 1, 1.0,
				1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));

		otherInfoPanel = new JPanel();
		GridBagLayout gridBagLayout_8 = new GridBagLayout();
		// Column weights of 1.0 on field columns 2, 5 and 8 share extra width among the three
		// field columns.
		gridBagLayout_8.columnWeights = new double[] { 0.0, 0.0, 1.0, 0.0, 0.0,
				1.0, 0.0, 0.0, 1.0, 0.0 };
		gridBagLayout_8.rowHeights = new int[] { 5, 0, 5, 0, 5, 0, 5, 0, 5, 0,
				5, 0, 5 };
		gridBagLayout_8
				.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5, 0, 0, 5 };
		otherInfoPanel.setLayout(gridBagLayout_8);
		detailPane.addTab(DataModel.getDefault().getCaption("OTHER_INFO"),
				null, otherInfoPanel, null);

		// delivMthdLabel
		delivMthdLabel = new JLabel();
		delivMthdLabel.setText(DataModel.getDefault().getLabel(
				"CPN.DELIV_MTHD"));
		otherInfoPanel.add(delivMthdLabel, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// delivMthdCombo
		delivMthdCombo = new JdbComboBox();
		delivMthdCombo.setPrototypeDisplayValue(StringUtilities.stringOfChar(
				'A', 8));
		delivMthdCombo.setDataSet(masterDataSet);
		delivMthdCombo.setColumnName("DELIV_MTHD_DESC");
		otherInfoPanel.add(delivMthdCombo, new GridBagConstraints(2, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// delivPstdLabel
		delivPstdLabel = new JLabel();
		delivPstdLabel.setText(DataModel.getDefault().getLabel(
				"CPN.DELIV_PSTD"));
		otherInfoPanel.add(delivPstdLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// delivPstdField
		delivPstdField = new JdbTextField();
		delivPstdField.setColumns(8);
		delivPstdField.setDataSet(masterDataSet);
		delivPstdField.setColumnName("DELIV_PSTD");
		otherInfoPanel.add(delivPstdField, new GridBagConstraints(5, 1, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// delivPvnLabel
		delivPvnLabel = new JLabel();
		delivPvnLabel.setText(DataModel.getDefault().getLabel(
				"CPN.DELIV_PVN"));
		otherInfoPanel.add(delivPvnLabel, new GridBagConstraints(1, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// delivPvnField
		delivPvnField = new JdbTextField();
		delivPvnField.setColumns(8);
		delivPvnField.setDataSet(masterDataSet);
		delivPvnField.setColumnName("DELIV_PVN");
		otherInfoPanel.add(delivPvnField, new GridBagConstraints(2, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// delivCtyLabel
		delivCtyLabel = new JLabel();
		delivCtyLabel.setText(DataModel.getDefault().getLabel(
				"CPN.DELIV_CTY"));
		otherInfoPanel.add(delivCtyLabel, new GridBagConstraints(4, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// delivCtyField
		delivCtyField = new JdbTextField();
		delivCtyField.setColumns(8);
		delivCtyField.setDataSet(masterDataSet);
		delivCtyField.setColumnName("DELIV_CTY");
		otherInfoPanel.add(delivCtyField, new GridBagConstraints(5, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// delivDistLabel
		delivDistLabel = new JLabel();
		delivDistLabel.setText(DataModel.getDefault().getLabel(
				"CPN.DELIV_DIST"));
		otherInfoPanel.add(delivDistLabel, new GridBagConstraints(7, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// delivDistField
		delivDistField = new JdbTextField();
		delivDistField.setColumns(8);
		delivDistField.setDataSet(masterDataSet);
		delivDistField.setColumnName("DELIV_DIST");
		otherInfoPanel.add(delivDistField, new GridBagConstraints(8, 3, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// delivAddrLabel
		delivAddrLabel = new JLabel();
		delivAddrLabel.setText(DataModel.getDefault().getLabel(
				"CPN.DELIV_ADDR"));
		otherInfoPanel.add(delivAddrLabel, new GridBagConstraints(1, 5, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// delivAddrPanel
		delivAddrPanel = new JPanel();
		delivAddrPanel.setLayout(new BorderLayout());
		otherInfoPanel.add(delivAddrPanel, new GridBagConstraints(2, 5, 7, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// delivAddrField
		delivAddrField = new JdbTextField();
		delivAddrField.setColumns(32);
		delivAddrField.setDataSet(masterDataSet);
		delivAddrField.setColumnName("DELIV_ADDR");
		delivAddrPanel.add(delivAddrField, BorderLayout.CENTER);

		// delivAddrButton
		delivAddrButton = new JdbButton();
		delivAddrButton.setMargin(new Insets(0, 0, 0, 0));
		delivAddrButton.setIcon(new ImageIcon(getClass().getClassLoader()
				.getResource(
						"com/jalratro/workbench/resources/buttons/find.png")));		
		delivAddrButton.setColumnName("DELIV_ADDR");
		delivAddrButton.setDataSet(masterDataSet);
		
		delivAddrPanel.add(delivAddrButton, BorderLayout.EAST);

		// rcvrNameLabel
		rcvrNameLabel = new JLabel();
		rcvrNameLabel.setText(DataModel.getDefault().getLabel(
				"CPN.RCVR_NAME"));
		otherInfoPanel.add(rcvrNameLabel, new GridBagConstraints(1, 7, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// rcvrNameField
		rcvrNameField = new JdbTextField();
		rcvrNameField.setColumns(8);
		rcvrNameField.setDataSet(masterDataSet);
		rcvrNameField.setColumnName("RCVR_NAME");
		otherInfoPanel.add(rcvrNameField, new GridBagConstraints(2, 7, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// rcvrTelNumLabel
		rcvrTelNumLabel = new JLabel();
		rcvrTelNumLabel.setText(DataModel.getDefault().getLabel(
				"CPN.RCVR_TEL_NUM"));
		otherInfoPanel.add(rcvrTelNumLabel, new GridBagConstraints(4, 7, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		// rcvrTelNumField
		rcvrTelNumField = new JdbTextField();
		rcvrTelNumField.setColumns(8);
		rcvrTelNumField.setDataSet(masterDataSet);
		rcvrTelNumField.setColumnName("RCVR_TEL_NUM");
		otherInfoPanel.add(rcvrTelNumField, new GridBagConstraints(5, 7, 1, 1,
				0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// vdeFsclUnitCodeLabel
		vdeFsclUnitCodeLabel = new JLabel();
		vdeFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel(
				"VDE_FSCL_UNIT.VDE_FSCL_UNIT_CODE"));
		otherInfoPanel.add(vdeFsclUnitCodeLabel, new GridBagConstraints(1, 9,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// vdeFsclUnitCodeField
		vdeFsclUnitCodeField = new JdbTextField();
		vdeFsclUnitCodeField.setColumns(8);
		vdeFsclUnitCodeField.setEditable(false);
		vdeFsclUnitCodeField.setDataSet(masterDataSet);
		vdeFsclUnitCodeField.setColumnName("VDE_FSCL_UNIT_CODE");
		otherInfoPanel.add(vdeFsclUnitCodeField, new GridBagConstraints(2, 9,
				1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// vdeFsclUnitNameLabel
		vdeFsclUnitNameLabel = new JLabel();
		vdeFsclUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"VDE_FSCL_UNIT.VDE_FSCL_UNIT_NAME"));
		otherInfoPanel.add(vdeFsclUnitNameLabel, new GridBagConstraints(4, 9,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// vdeFsclUnitNameField
		vdeFsclUnitNameField = new JdbTextField();
		vdeFsclUnitNameField.setColumns(24);
		vdeFsclUnitNameField.setEditable(false);
		vdeFsclUnitNameField.setDataSet(masterDataSet);
		vdeFsclUnitNameField.setColumnName("VDE_FSCL_UNIT_NAME");
		otherInfoPanel.add(vdeFsclUnitNameField, new GridBagConstraints(5, 9,
				4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// vdrFsclUnitCodeLabel
		vdrFsclUnitCodeLabel = new JLabel();
		vdrFsclUnitCodeLabel.setText(DataModel.getDefault().getLabel(
				"VDR_FSCL_UNIT.VDR_FSCL_UNIT_CODE"));
		otherInfoPanel.add(vdrFsclUnitCodeLabel, new GridBagConstraints(1, 11,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// vdrFsclUnitCodeField
		vdrFsclUnitCodeField = new JdbTextField();
		vdrFsclUnitCodeField.setColumns(8);
		vdrFsclUnitCodeField.setEditable(false);
		vdrFsclUnitCodeField.setDataSet(masterDataSet);
		vdrFsclUnitCodeField.setColumnName("VDR_FSCL_UNIT_CODE");
		otherInfoPanel.add(vdrFsclUnitCodeField, new GridBagConstraints(2, 11,
				1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// vdrFsclUnitNameLabel
		vdrFsclUnitNameLabel = new JLabel();
		vdrFsclUnitNameLabel.setText(DataModel.getDefault().getLabel(
				"VDR_FSCL_UNIT.VDR_FSCL_UNIT_NAME"));
		otherInfoPanel.add(vdrFsclUnitNameLabel, new GridBagConstraints(4, 11,
				1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// vdrFsclUnitNameField
		vdrFsclUnitNameField = new JdbTextField();
		vdrFsclUnitNameField.setColumns(24);
		vdrFsclUnitNameField.setEditable(false);
		vdrFsclUnitNameField.setDataSet(masterDataSet);
		vdrFsclUnitNameField.setColumnName("VDR_FSCL_UNIT_NAME");
		otherInfoPanel.add(vdrFsclUnitNameField, new GridBagConstraints(5, 11,
				4, 1, 1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

		// otherFillerPanel
		otherFillerPanel = new JPanel();
		// This filler also has a vertical weight of 1, which keeps the other-info fields at the
		// top.
		otherInfoPanel.add(otherFillerPanel, new GridBagConstraints(1, 12, 6,
				1, 0.0, 1.0, GridBagConstraints.NORTH,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// descPanel
		descPanel = new JPanel();
		descPanel.setLayout(new BorderLayout());
		detailPane.addTab(DataModel.getDefault().getCaption(
				"CPN.REMARKS"), null, descPanel, null);

		// descScrollPane
		descScrollPane = new JScrollPane();
		descPanel.add(descScrollPane);

		// descArea
		descArea = new JdbTextArea();
		descArea.setDataSet(masterDataSet);
		descArea.setColumnName("REMARKS");
		descScrollPane.setViewportView(descArea);

		detailFooterNorthPanel = new JPanel();
		detailFooterNorthPanel.setLayout(new BorderLayout());
		detailFooterPanel.add(detailFooterNorthPanel, BorderLayout.NORTH);
		
		pssInfoPanel = new PssInfoPanel();
		detailFooterNorthPanel.add(pssInfoPanel, BorderLayout.NORTH);
		// The assist panels start hidden, and the assist check boxes show or hide them.
		pssInfoPanel.setVisible(false);

		productInputPanel = new ProductInputPanel();
		detailFooterNorthPanel.add(productInputPanel, BorderLayout.SOUTH);
		productInputPanel.setVisible(false);
		
		// bxiNorthPanel
		bxiNorthPanel = new JPanel();
		bxiNorthPanel.setLayout(new BorderLayout());
		bxiSouthPanel.add(bxiNorthPanel, BorderLayout.NORTH);

		bxiInputPanel = new ProductBxiInputPanel();		
		bxiNorthPanel.add(bxiInputPanel, BorderLayout.SOUTH);
		bxiInputPanel.setVisible(false);
		
		confirmMenuItem2 = new JMenuItem();
		confirmMenuItem2.setText(DataModel.getDefault().getCaption("CONFIRM"));
		// setAction replaces the text set just before with the action's name, so the caption comes
		// from the action.
		confirmMenuItem2.setAction(confirmAction);
		extOpMenu.add(confirmMenuItem2);
		
		redoMenuItem2 = new JMenuItem();
		redoMenuItem2.setText(DataModel.getDefault().getCaption("REDO"));
		redoMenuItem2.setAction(redoAction);
		extOpMenu.add(redoMenuItem2);
		
		extOpMenu.addSeparator();
		
		checkMenuItem2 = new JMenuItem();
		checkMenuItem2.setText(DataModel.getDefault().getCaption("CHECK"));
		checkMenuItem2.setAction(checkAction);
		extOpMenu.add(checkMenuItem2);
		
		uncheckMenuItem = new JMenuItem();
		uncheckMenuItem.setText(DataModel.getDefault().getCaption("UNCHECK"));
		uncheckMenuItem.setAction(uncheckAction);
		extOpMenu.add(uncheckMenuItem);
		
		extOpMenu.addSeparator();

		suspendMenuItem = new JMenuItem();
		suspendMenuItem.setText(DataModel.getDefault().getCaption("SUSPEND"));
		suspendMenuItem.setAction(suspendAction);
		extOpMenu.add(suspendMenuItem);

		resumeMenuItem = new JMenuItem();
		// Here the action is set first, so the explicit text that follows is the one that stays.
		resumeMenuItem.setAction(resumeAction);
		resumeMenuItem.setText(DataModel.getDefault().getCaption("RESUME"));
		extOpMenu.add(resumeMenuItem);
		
		extOpMenu.addSeparator();
		
		abolishMenuItem = new JMenuItem();
		abolishMenuItem.setAction(abolishAction);
		abolishMenuItem.setText(DataModel.getDefault().getCaption("ABOLISH"));
		extOpMenu.add(abolishMenuItem);

		statusPanel = new JPanel();
		formFooterPanel.add(statusPanel, BorderLayout.WEST);

		progressDescLabel = new JdbLabel();
		statusPanel.add(progressDescLabel);
		progressDescLabel.setDataSet(masterDataSet);
		progressDescLabel.setColumnName("PROGRESS_DESC");

		statusLabel = new JLabel();
		// The suspended and cancelled labels are always added. Whether they are visible is decided
		// elsewhere from the record state.
		statusLabel.setForeground(SystemColor.RED);
		statusLabel.setText(DataModel.getDefault().getCaption("SUSPENDED"));
		statusPanel.add(statusLabel);

		cancelledLabel = new JLabel();
		cancelledLabel.setForeground(SystemColor.RED);
		cancelledLabel.setText(DataModel.getDefault().getCaption("CANCELLED"));
		statusPanel.add(cancelledLabel);

		footerOprPanel = new JPanel();
		GridBagLayout gridBagLayout_7 = new GridBagLayout();
		gridBagLayout_7.rowHeights = new int[] { 5, 0, 5 };
		gridBagLayout_7
				.columnWidths = new int[] { 5, 0, 0, 5, 0, 5, 0, 0, 5, 0, 5 };
		footerOprPanel.setLayout(gridBagLayout_7);
		formFooterPanel.add(footerOprPanel, BorderLayout.EAST);

		oprLabel = new JLabel();
		footerOprPanel.add(oprLabel, new GridBagConstraints(1, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprLabel.setText(DataModel.getDefault().getLabel("OPR"));

		oprCodeLabel = new JdbLabel();
		oprCodeLabel.setDataSet(masterDataSet);
		oprCodeLabel.setColumnName("OPR_CODE");
		footerOprPanel.add(oprCodeLabel, new GridBagConstraints(2, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		oprNameLabel = new JdbLabel();
		footerOprPanel.add(oprNameLabel, new GridBagConstraints(4, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		oprNameLabel.setDataSet(masterDataSet);
		oprNameLabel.setColumnName("OPR_NAME");

		chkrLabel = new JLabel();
		footerOprPanel.add(chkrLabel, new GridBagConstraints(6, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		chkrLabel.setText(DataModel.getDefault().getLabel("CHKR"));

		// This label is local and not kept as a field, since nothing else refers to it.
		JdbLabel jdbLabel1 = new JdbLabel();
		jdbLabel1.setDataSet(masterDataSet);
		jdbLabel1.setColumnName("CHKR_NUM");
		footerOprPanel.add(jdbLabel1, new GridBagConstraints(7, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));

		chkrNameLabel = new JdbLabel();
		footerOprPanel.add(chkrNameLabel, new GridBagConstraints(9, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		chkrNameLabel.setDataSet(masterDataSet);
		chkrNameLabel.setColumnName("CHKR_NAME");

		GridBagLayout gridBagLayout_6 = new GridBagLayout();
		gridBagLayout_6.columnWidths = new int[] { 5, 0, 0, 5, 0, 0, 5 };
		footerExtendedPanel.setLayout(gridBagLayout_6);

		footQtyLabel = new JLabel();
		footQtyLabel.setText(DataModel.getDefault().getLabel("TTL_QTY"));
		footerExtendedPanel.add(footQtyLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		footQtyValueLabel = new JdbLabel();
		footQtyValueLabel.setText("0");
		footQtyValueLabel.setDataSet(masterDataSet);
		// Shows the master-level aggregate, summed over all master rows, not the current record
		// alone.
		footQtyValueLabel.setColumnName("TTL_QTY_SUM");
		footerExtendedPanel.add(footQtyValueLabel, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		footCaption = new JLabel();
		footCaption.setText(DataModel.getDefault().getLabel("TTL_VAL"));
		footerExtendedPanel.add(footCaption, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		footValValueLabel = new JdbLabel();
		footValValueLabel.setText("0");
		footValValueLabel.setDataSet(masterDataSet);
		footValValueLabel.setColumnName("TTL_VAL_SUM");
		footerExtendedPanel.add(footValValueLabel,
				new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));		
		
		footPanel = new JPanel();
		// The weighted panel at the end takes the spare width, so the totals stay to the left.
		footerExtendedPanel.add(footPanel, new GridBagConstraints(6, 0, 1, 1,
				1.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));			
	}
}
